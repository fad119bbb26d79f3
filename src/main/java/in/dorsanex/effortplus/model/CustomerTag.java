/*
 * Links a tag to a customer and turns server JSON into a database row keyed by the local customer
 * id. fromJson resolves that local id through CustomerRepository at parse time, so the row holds
 * whatever local id the repository returns for the remote id at that moment.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;

/**
 * Read from JSON with "tagId" and "customerId"; the local customer id is
 * looked up from the remote one.
 */
public class CustomerTag implements Serializable {
    private Long tagId;
    private Long remoteCustomerId;
    private Long localCustomerId;

    public static CustomerTag fromJson(JSONObject jsonObject, Context context) {
        CustomerTag customerTag = new CustomerTag();
        customerTag.tagId = AppUtils.getJsonLong(jsonObject,"tagId");
        customerTag.remoteCustomerId = AppUtils.getJsonLong(jsonObject,"customerId");
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        // Without a remote customer id no lookup is made, and localCustomerId stays null.
        if(customerTag.remoteCustomerId!=null)
            customerTag.localCustomerId = customerRepository.getCustomerIdByRemoteId(customerTag.remoteCustomerId);
        return customerTag;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if(contentValues==null)
            contentValues = new ContentValues();
        // Only tag_id and local_customer_id go into the row; the remote customer id is kept in
        // memory but not written.
        contentValues.put("tag_id",tagId);
        AppUtils.putLong(contentValues,"local_customer_id", localCustomerId);
        return contentValues;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Long getRemoteCustomerId() {
        return remoteCustomerId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    @Override
    public String toString() {
        return "CustomerTag [tagId=" + tagId + ", localCustomerId=" + localCustomerId
                + ", remoteCustomerId=" + remoteCustomerId + "]";
    }
}
