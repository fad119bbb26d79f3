/*
 * Carries one copy-configuration record from a JSON object into database column values: fromJson
 * fills the fields, and toContentValues writes them out.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class ApplicationCopyConfiguration implements Serializable {

    /**
     * Builds a new instance on each call and reads every field by key through the AppUtils opt
     * helpers, so the key strings here must match the JSON exactly, spelling included.
     */
    static public ApplicationCopyConfiguration fromJson(JSONObject json, Context context) {
        ApplicationCopyConfiguration applicationCopyConfiguration = new ApplicationCopyConfiguration();
        applicationCopyConfiguration.applicationCopyConfigId = AppUtils.optLong(json, "applicationCopyConfiguartionId");
        applicationCopyConfiguration.workSpecId = AppUtils.optLong(json, "workSpecId");
        applicationCopyConfiguration.copyConfigType = AppUtils.optInteger(json, "copyConfigType");
        applicationCopyConfiguration.specId = AppUtils.optString(json, "specId");
        applicationCopyConfiguration.deleted = AppUtils.optBoolean(json, "deleted");
        applicationCopyConfiguration.createdTime = AppUtils.optDate(json, "createdTime");
        return applicationCopyConfiguration;
    }

    private Long applicationCopyConfigId;
    private Long workSpecId;
    private Integer copyConfigType;
    private String specId;
    private Boolean deleted;
    private Date createdTime;


    /**
     * Passing null allocates a new ContentValues; passing an existing one adds these six columns
     * to it. The id goes into its own named column rather than into _id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        AppUtils.putLong(values, "application_copy_configuartion_id", applicationCopyConfigId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putInteger(values, "copy_config_type", copyConfigType);
        AppUtils.putString(values, "spec_id", specId);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "created_time", createdTime);
        return values;
    }

    public Long getApplicationCopyConfigId() {
        return applicationCopyConfigId;
    }
}
