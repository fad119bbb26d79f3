/*
 * Maps one per-field label localization record between three forms: server JSON through fromJson,
 * database values through toContentValues, and a positional Cursor row through readFromCursor.
 * Each record ties a form spec unique id and a field spec unique id to a default label and a
 * custom label, along with company, app and creator ids. The local row id is never taken from
 * JSON; it comes only from the cursor or from setLocalId.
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

public class LocalizeFormFieldsConfiguration implements Serializable {

    /**
     * Local database row id; it stays null until read from a cursor or passed to setLocalId, and
     * while it is null toContentValues leaves "_id" out.
     */
    private Long localId;
    private Long remoteId;
    private Long  companyId;
    private Long appId;
    private String formSpecUniqueId;
    private String fieldSpecUniqueId;
    private String customLabelName;
    private String labelName;
    private Long  createdBy;
    private Date createdTime;

    /**
     * Returns null for a null object; otherwise it copies every field except localId from the JSON
     * keys below, and the server "id" becomes remoteId.
     */
    public static LocalizeFormFieldsConfiguration fromJson(JSONObject jsonObject, Context context) {

        if (jsonObject == null) return null;
        LocalizeFormFieldsConfiguration localizeFormFieldsConfiguration = new LocalizeFormFieldsConfiguration();
        localizeFormFieldsConfiguration.remoteId = AppUtils.getJsonLong(jsonObject, "id");
        localizeFormFieldsConfiguration.appId = AppUtils.getJsonLong(jsonObject, "appId");
        localizeFormFieldsConfiguration.companyId = AppUtils.getJsonLong(jsonObject, "companyId");
        localizeFormFieldsConfiguration.formSpecUniqueId = AppUtils.getJsonString(jsonObject, "formSpecUniqueId");
        localizeFormFieldsConfiguration.fieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "fieldSpecUniqueId");
        localizeFormFieldsConfiguration.customLabelName = AppUtils.getJsonString(jsonObject, "customLabelName");
        localizeFormFieldsConfiguration.labelName = AppUtils.getJsonString(jsonObject, "labelName");
        localizeFormFieldsConfiguration.createdBy = AppUtils.getJsonLong(jsonObject, "createdBy");
        localizeFormFieldsConfiguration.createdTime = AppUtils.getJsonDate(jsonObject, "createdTime");
        return localizeFormFieldsConfiguration;
    }

    /**
     * Writes into the given values, or into a fresh ContentValues when null, and returns that same
     * instance so callers can add further keys; any entries already under these keys are replaced.
     */
    public ContentValues toContentValues(ContentValues values) {

        if (values == null) {
            values = new ContentValues();
        }

        // "_id" is written only when a local id exists, so a record built fresh from JSON produces
        // values without a row id.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "app_id", appId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putString(values, "formSpecUniqueId", formSpecUniqueId);
        AppUtils.putString(values, "fieldSpecUniqueId", fieldSpecUniqueId);
        AppUtils.putString(values, "custom_label_name", customLabelName);
        AppUtils.putString(values, "label_name", labelName);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putDate(values, "created_time", createdTime);
        return values;
    }

    public String getCustomLabelName() {
        return customLabelName;
    }

    public String getLabelName() {
        return labelName;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Reads by column position, so the query must return columns in this order: _id, remote id,
     * app id, company id, form spec id, field spec id, custom label, label, created by, created
     * time. Each column is null-checked, so SQL NULL becomes a Java null rather than 0.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        appId = cursor.isNull(2) ? null : cursor.getLong(2);
        companyId = cursor.isNull(3) ? null : cursor.getLong(3);
        formSpecUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        fieldSpecUniqueId = cursor.isNull(5) ? null : cursor.getString(5);
        customLabelName = cursor.isNull(6) ? null : cursor.getString(6);
        labelName = cursor.isNull(7) ? null : cursor.getString(7);
        createdBy = cursor.isNull(8) ? null : cursor.getLong(8);
        // The time is read back as text and parsed with DateUtils2.parseDate; a NULL column stays
        // null.
        createdTime = !cursor.isNull(9) ? DateUtils2.parseDate(cursor.getString(9)) : null;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "LocalizeFormFieldsConfiguration{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                ", customLabelName='" + customLabelName + '\'' +
                ", labelName='" + labelName + '\'' +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +

                '}';
    }
}
