/*
 * Maps one work spec's customer-call settings between server JSON, a table row and a cursor: the
 * work spec id, a remote URL id, a service API string and the unique id of the phone-number field
 * spec. The record has no id of its own, so workSpecId is its only link to other data.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecCustomerCallApis implements Serializable {
    private Long workSpecId;
    private Integer remoteUrlId;
    private String serviceApi;
    private String phoneNoFieldSpecUniqueId;

    public static WorkSpecCustomerCallApis fromJson(JSONObject json, Context context) {
        WorkSpecCustomerCallApis spec = new WorkSpecCustomerCallApis();
        spec.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        spec.remoteUrlId = AppUtils.getJsonInteger(json, "remoteUrlId");
        spec.serviceApi = AppUtils.getJsonString(json, "serviceApi");
        spec.phoneNoFieldSpecUniqueId = AppUtils.getJsonString(json, "phoneNoFieldSpecUniqueId");

        return spec;
    }

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, and returns it. No
     * "_id" is written. The column name "phoneNum_fieldSpec_UniqueId" must match the table schema
     * exactly, including case.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "service_api", serviceApi);
        AppUtils.putInteger(values, "remote_url_id", remoteUrlId);
        AppUtils.putString(values, "phoneNum_fieldSpec_UniqueId", phoneNoFieldSpecUniqueId);
        return values;
    }

    public String getPhoneNoFieldSpecUniqueId() {
        return phoneNoFieldSpecUniqueId;
    }

    public Integer getRemoteUrlId() {
        return remoteUrlId;
    }

    public String getServiceApi() {
        return serviceApi;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Columns are read by position in the order toContentValues writes them: work_spec_id,
     * service_api, remote_url_id, then the phone field column. That order differs from the JSON
     * key order in fromJson. There is no isNull check, so the numeric fields get whatever
     * primitive the cursor returns, boxed.
     */
    public void loadFromCursor(Cursor cursor) {
        workSpecId = cursor.getLong(0);
        serviceApi = cursor.getString(1);
        remoteUrlId = cursor.getInt(2);
        phoneNoFieldSpecUniqueId = cursor.getString(3);
    }

    /**
     * remoteUrlId is printed as "remoteUrlID" and phoneNoFieldSpecUniqueId as
     * "phoneNumFieldSpecUniqueId", so log output uses those labels.
     */
    @Override
    public String toString() {
        return "WorkSpecCustomerCallApis{" +
                "workSpecId=" + workSpecId +
                ", remoteUrlID=" + remoteUrlId +
                ", serviceApi='" + serviceApi + "'" +
                ", phoneNumFieldSpecUniqueId='" + phoneNoFieldSpecUniqueId + "'"+
                '}';
    }
}
