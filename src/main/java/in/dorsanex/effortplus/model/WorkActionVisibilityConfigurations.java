/*
 * Holds one visibility rule that ties a work action spec to a work spec, with an expression string
 * and web and mobile flags, and carries it from a server JSON object into a ContentValues row.
 * fromJson fills every field except localId. The local key is assigned afterwards through
 * setLocalId, and only then does toContentValues write it as _id. The server's "id" is kept apart
 * as remoteId, so the local and server keys stay in separate columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkActionVisibilityConfigurations implements Serializable {

    /**
     * Local row key, written as _id; it stays null until setLocalId is called, which fromJson does
     * not do.
     */
    private Long localId;
    /**
     * Server-side id, read from the JSON "id" key and stored in the remote_id column.
     */
    private Long remoteId;
    private Long workSpecId;
    private Long workActionSpecId;
    private String actionName;
    private String workFieldEmpExpression;
    private Long companyId;
    private Long modifiedBy;
    private Long createdBy;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean web;
    private Boolean mobile;

    /**
     * Returns null for a null object. Otherwise each field is read by its JSON key through an
     * AppUtils getter, so a missing or mistyped key is handled by that helper, not here. The
     * context is not used.
     */
    public static WorkActionVisibilityConfigurations fromJson(JSONObject jsonObject, @SuppressWarnings("unused") Context context) {
        if (jsonObject == null) {
            return null;
        }
        WorkActionVisibilityConfigurations workActionVisibilityConfigurations = new WorkActionVisibilityConfigurations();
        workActionVisibilityConfigurations.remoteId = AppUtils.getJsonLong(jsonObject, "id");
        workActionVisibilityConfigurations.workSpecId = AppUtils.getJsonLong(jsonObject, "workSpecId");
        workActionVisibilityConfigurations.workActionSpecId = AppUtils.getJsonLong(jsonObject, "workActionSpecId");
        workActionVisibilityConfigurations.actionName = AppUtils.getJsonString(jsonObject, "actionName");
        workActionVisibilityConfigurations.companyId = AppUtils.getJsonLong(jsonObject, "companyId");
        workActionVisibilityConfigurations.createdBy = AppUtils.getJsonLong(jsonObject, "createdBy");
        // Dates are read with AppUtils.getJsonDate and written back with putDate, so those two
        // helpers decide the date format in each direction.
        workActionVisibilityConfigurations.createdTime = AppUtils.getJsonDate(jsonObject, "createdTime");
        workActionVisibilityConfigurations.modifiedBy = AppUtils.getJsonLong(jsonObject, "modifiedBy");
        workActionVisibilityConfigurations.modifiedTime = AppUtils.getJsonDate(jsonObject, "modifiedTime");
        workActionVisibilityConfigurations.mobile = AppUtils.getJsonBoolean(jsonObject, "mobile");
        workActionVisibilityConfigurations.web = AppUtils.getJsonBoolean(jsonObject, "web");
        workActionVisibilityConfigurations.workFieldEmpExpression = AppUtils.getJsonString(jsonObject, "workFieldEmpExpression");
        return workActionVisibilityConfigurations;
    }

    /**
     * Writes into the given ContentValues, or a new one when null, and returns it. JSON camelCase
     * keys map to snake_case column names; for example, workActionSpecId becomes
     * work_action_spec_id. _id is put only when localId is set.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "remote_id", remoteId);
        AppUtils.putLong(contentValues, "company_id", companyId);
        AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
        AppUtils.putLong(contentValues, "work_action_spec_id", workActionSpecId);
        AppUtils.putString(contentValues, "action_name", actionName);
        AppUtils.putString(contentValues, "work_field_emp_expression", workFieldEmpExpression);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        // The mobile and web flags go through AppUtils.putBoolean, so a null flag is stored
        // however that helper handles null.
        AppUtils.putBoolean(contentValues, "mobile", mobile);
        AppUtils.putBoolean(contentValues, "web", web);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "WorkActionVisibilityConfigurations{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", workActionSpecId=" + workActionSpecId +
                ", actionName='" + actionName + '\'' +
                ", workFieldEmpExpression='" + workFieldEmpExpression + '\'' +
                ", companyId=" + companyId +
                ", modifiedBy=" + modifiedBy +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", web=" + web +
                ", mobile=" + mobile +
                '}';
    }
}
