/*
 * Holds one record that pairs a sign-in form spec and field with a sign-out form spec and field,
 * and moves it between three shapes: a server JSON object (fromJson), a row to write
 * (toContentValues) and a database row read back (readCursor). fromJson fills the server id but
 * never localId. localId comes only from readCursor or setLocalId, and toContentValues adds "_id"
 * only once it is set. readCursor relies on the table's columns coming in the fixed order 0 to 11,
 * matching the field order used in toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class AutoFillSignOutFromSignInForm implements Serializable {

    /**
     * localId is the local table's "_id" and is absent for objects built by fromJson. remoteId is
     * the server's "id", written to the "remote_id" column.
     */
    private Long localId, remoteId, companyId, appId, createdBy;
    private String signInFormSpecUniqueId, signInFieldSpecUniqueId, signOutFormSpecUniqueId, signOutFieldSpecUniqueId;
    private Date createdTime,modifiedTime;
    private Boolean canEdit;

    /**
     * A null JSON object gives null instead of an empty instance. Every other field is read
     * through the AppUtils opt helpers, and localId is left unset for the caller to assign.
     */
    public static AutoFillSignOutFromSignInForm fromJson(JSONObject json, Context context) {
        if (json == null) return null;
        AutoFillSignOutFromSignInForm autoFillSignOutFromSignInForm = new AutoFillSignOutFromSignInForm();
        autoFillSignOutFromSignInForm.remoteId = AppUtils.optLong(json, "id");
        autoFillSignOutFromSignInForm.companyId = AppUtils.optLong(json, "companyId");
        autoFillSignOutFromSignInForm.appId = AppUtils.optLong(json, "appId");
        autoFillSignOutFromSignInForm.signInFormSpecUniqueId = AppUtils.optString(json, "signInFormSpecUniqueId");
        autoFillSignOutFromSignInForm.signInFieldSpecUniqueId = AppUtils.optString(json, "signInFieldSpecUniqueId");
        autoFillSignOutFromSignInForm.signOutFormSpecUniqueId = AppUtils.optString(json, "signOutFormSpecUniqueId");
        autoFillSignOutFromSignInForm.signOutFieldSpecUniqueId = AppUtils.optString(json, "signOutFieldSpecUniqueId");
        autoFillSignOutFromSignInForm.createdBy = AppUtils.optLong(json, "createdBy");
        autoFillSignOutFromSignInForm.createdTime = AppUtils.optDate(json, "createdTime");
        autoFillSignOutFromSignInForm.modifiedTime = AppUtils.optDate(json, "modifiedTime");
        autoFillSignOutFromSignInForm.canEdit = AppUtils.optBoolean(json, "canEdit");

        return autoFillSignOutFromSignInForm;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so a caller can add its own
     * columns first. "_id" is skipped while localId is null, so an object parsed from JSON carries
     * no row id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) values.put("_id", this.localId);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putLong(values, "company_id", this.companyId);
        AppUtils.putLong(values, "app_id", this.appId);
        AppUtils.putString(values, "sign_in_formspec_unique_id", this.signInFormSpecUniqueId);
        AppUtils.putString(values, "sign_in_field_spec_unique_id", this.signInFieldSpecUniqueId);
        AppUtils.putString(values, "sign_out_formspec_unique_id", this.signOutFormSpecUniqueId);
        AppUtils.putString(values, "sign_out_field_spec_unique_id", this.signOutFieldSpecUniqueId);
        AppUtils.putLong(values, "created_by", this.createdBy);
        AppUtils.putDate(values, "created_time", this.createdTime);
        AppUtils.putDate(values, "modified_time", this.modifiedTime);
        AppUtils.putBoolean(values, "can_edit_value", this.canEdit);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getSignInFieldSpecUniqueId() {
        return signInFieldSpecUniqueId;
    }

    public String getSignInFormSpecUniqueId() {
        return signInFormSpecUniqueId;
    }

    public String getSignOutFieldSpecUniqueId() {
        return signOutFieldSpecUniqueId;
    }

    /**
     * Columns are read by position, so the query must select them in this order: _id, remote_id,
     * company_id, app_id, the four spec ids, created_by, created_time, modified_time,
     * can_edit_value.
     */
    public void readCursor(Cursor cursor) {
        this.localId = (cursor.isNull(0) ? null : cursor.getLong(0));
        this.remoteId = (cursor.isNull(1) ? null : cursor.getLong(1));
        this.companyId = (cursor.isNull(2) ? null : cursor.getLong(2));
        this.appId = (cursor.isNull(3) ? null : cursor.getLong(3));
        this.signInFormSpecUniqueId = (cursor.isNull(4) ? null : cursor.getString(4));
        this.signInFieldSpecUniqueId = (cursor.isNull(5) ? null : cursor.getString(5));
        this.signOutFormSpecUniqueId = (cursor.isNull(6) ? null : cursor.getString(6));
        this.signOutFieldSpecUniqueId = (cursor.isNull(7) ? null : cursor.getString(7));
        this.createdBy = (cursor.isNull(8) ? null : cursor.getLong(8));
        // Null date columns stay null instead of being passed to DateUtils2.parseDbDateTime.
        this.createdTime = (cursor.isNull(9) ? null : DateUtils2.parseDbDateTime(cursor.getString(9)));
        this.modifiedTime = (cursor.isNull(10) ? null : DateUtils2.parseDbDateTime(cursor.getString(10)));
        // Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
        // stored text, such as "1", reads back as false.
        this.canEdit = (cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11)));

    }

    /**
     * Once set, the id is written as "_id" by the next toContentValues call.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "AutoFillSignOutFromSignInForm{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", signInFormSpecUniqueId='" + signInFormSpecUniqueId + '\'' +
                ", signInFieldSpecUniqueId='" + signInFieldSpecUniqueId + '\'' +
                ", signOutFormSpecUniqueId='" + signOutFormSpecUniqueId + '\'' +
                ", signOutFieldSpecUniqueId='" + signOutFieldSpecUniqueId + '\'' +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", canEdit=" + canEdit +
                '}';
    }

    public Long getRemoteId() {
        return remoteId;
    }
}
