/*
 * Maps one customer field configuration between a server JSON object and a ContentValues row.
 * fromJson fills the customer type, field, form-field unique id and display order, and
 * toContentValues writes them under the local column names.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.optInteger;
import static in.dorsanex.effortplus.AppUtils.optString;
import static in.dorsanex.effortplus.AppUtils.putInteger;
import static in.dorsanex.effortplus.AppUtils.putString;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

public class CustomerFieldConfig implements Serializable {
    private Integer id;
    private Integer customerTypeId;
    private Integer customerFieldId;
    private String formFieldSpecUniqueId;
    private Integer displayOrder;

    /**
     * Never sets id, so an object built here leaves _id out of toContentValues. The Context
     * argument is not read.
     */
    public static CustomerFieldConfig fromJson(JSONObject dto, Context context) {
        CustomerFieldConfig customerFieldConfig = new CustomerFieldConfig();
        customerFieldConfig.customerTypeId = optInteger(dto, "customerTypeId");
        customerFieldConfig.customerFieldId = optInteger(dto, "customerFieldId");
        customerFieldConfig.formFieldSpecUniqueId = optString(dto, "formFieldSpecUniqueId");
        customerFieldConfig.displayOrder = optInteger(dto, "displayOrder");
        return customerFieldConfig;
    }

    /**
     * Reuses the caller's ContentValues when one is given, so values can be added to an existing
     * instance, and creates a new one for null. displayOrder is stored under the column
     * visibility_order.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();
        if (id != null)
            cv.put("_id", id);
        putInteger(cv, "customer_type_id", customerTypeId);
        putInteger(cv, "customer_field_id", customerFieldId);
        putString(cv, "form_field_spec_unique_id", formFieldSpecUniqueId);
        putInteger(cv, "visibility_order", displayOrder);
        return cv;
    }

    @Override
    public String toString() {
        return "CustomerFieldConfig{" +
                "id=" + id +
                ", customerTypeId=" + customerTypeId +
                "', customerFieldId=" + customerFieldId +
                ", formFieldSpecUniqueId=" + formFieldSpecUniqueId +
                ", order=" + displayOrder +
                '}';
    }
}
