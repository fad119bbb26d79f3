/*
 * Holds the settings for an external action on a work spec: whether the customer may perform it,
 * an expiry time limit, whether a new link may be regenerated, plus creator, modifier, time and
 * company fields. fromJson fills every field from a JSON object using the key names held in static
 * fields, and toContentValues writes the same fields to snake_case columns for the local database.
 * The server's externalActionConfigurationId becomes both the id field and the "_id" column.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkExternalActionConditions implements Serializable {
    /**
     * Read from "externalActionConfigurationId" in JSON and written as the "_id" column.
     */
    private Long id;
    /**
     * Read from the "workActionSpecId" key and stored in the "action_spec_id" column.
     */
    private Long actionSpecId;
    private Long workSpecId;
    private Boolean canPerformActionByCustomer;
    private Integer expiryTimeLimit;
    private Boolean canRegenerateNewLink;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Long companyId;

    /**
     * These strings are the server's JSON property names; fromJson reads each field by them, so
     * renaming one stops that field from being filled. They are static and shared by every
     * instance.
     */
    private static String externalActionConfigurationIdKey = "externalActionConfigurationId";
    private static String workActionSpecIdKey = "workActionSpecId";
    private static String workSpecIdKey = "workSpecId";
    private static String canPerformActionByCustomerKey = "canPerformActionByCustomer";
    private static String expiryTimeLimitKey = "expiryTimeLimit";
    private static String canRegenerateNewLinkKey = "canRegenerateNewLink";
    private static String createdByKey = "createdBy";
    private static String modifiedByKey = "modifiedBy";
    private static String createdTimeKey = "createdTime";
    private static String modifiedTimeKey = "modifiedTime";
    private static String companyIdKey = "companyId";

    /**
     * Each field comes from exactly one AppUtils getter keyed by the matching constant, with no
     * checks or defaults added here, so the object holds just what those getters return.
     */
    public static WorkExternalActionConditions fromJson(JSONObject object, Context context) {
        WorkExternalActionConditions workExternalActionConditions = new WorkExternalActionConditions();
        workExternalActionConditions.id = AppUtils.getLongOrNull(object, externalActionConfigurationIdKey);
        workExternalActionConditions.actionSpecId = AppUtils.getLongOrNull(object, workActionSpecIdKey);
        workExternalActionConditions.workSpecId = AppUtils.getLongOrNull(object, workSpecIdKey);
        workExternalActionConditions.canPerformActionByCustomer = AppUtils.getBooleanOrNull(object, canPerformActionByCustomerKey);
        workExternalActionConditions.expiryTimeLimit = AppUtils.getIntegerOrNull(object, expiryTimeLimitKey);
        workExternalActionConditions.canRegenerateNewLink = AppUtils.getBooleanOrNull(object, canRegenerateNewLinkKey);
        workExternalActionConditions.createdBy = AppUtils.getLongOrNull(object, createdByKey);
        workExternalActionConditions.modifiedBy = AppUtils.getLongOrNull(object, modifiedByKey);
        workExternalActionConditions.createdTime = AppUtils.getDateOrNull(object, createdTimeKey);
        workExternalActionConditions.modifiedTime = AppUtils.getDateOrNull(object, modifiedTimeKey);
        workExternalActionConditions.companyId = AppUtils.getLongOrNull(object, companyIdKey);
        return workExternalActionConditions;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    /**
     * Fills and returns the given ContentValues, or a new one when null is passed.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // "_id" is put only for a non-null id, so with a null id the values carry no "_id" entry
        // at all.
        if (id != null) {
            values.put("_id", id);
        }
        // The other columns are passed to the AppUtils helpers whether or not the field is null.
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putBoolean(values, "can_perform_action_by_customer", canPerformActionByCustomer);
        AppUtils.putInteger(values, "expiry_time_limit", expiryTimeLimit);
        AppUtils.putBoolean(values, "can_regenerate_new_link", canRegenerateNewLink);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putLong(values, "company_id", companyId);

        return values;
    }

    /**
     * The same value as the "_id" column written by toContentValues.
     */
    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkExternalActionConditions{" +
                "id=" + id +
                ", actionSpecId=" + actionSpecId +
                ", workSpecId=" + workSpecId +
                ", canPerformActionByCustomer=" + canPerformActionByCustomer +
                ", expiryTimeLimit=" + expiryTimeLimit +
                ", canRegenerateNewLink=" + canRegenerateNewLink +
                ", createdBy=" + createdBy +
                ", modifiedby=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", companyId=" + companyId +
                '}';
    }
}
