/*
 * Holds one parameter of a quick link, both as sent by the server and as kept in a local table.
 * fromJson copies the server fields, including the remote id but never a local id; setLocalId
 * supplies the local id once it is known. toContentValues writes the fields as columns, and
 * fromCursor reads them back from a row whose twelve columns must come in its fixed order. The
 * getters expose the name, data type, manual flag and value, required and send-external flags, and
 * field spec id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class QuickLinkParameter implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long quickLinkId;
    private String parameterName;
    private Integer fieldDataType;
    private Integer fieldType;
    private Boolean required;
    private Boolean deleted;
    private Boolean sendExternalId;
    private Boolean manual;
    private String manualValue;
    private String fieldSpecUniqueId;

    /**
     * Returns null for a null object. Every field is read through the AppUtils helpers, and
     * localId is left null.
     */
    public static QuickLinkParameter fromJson(JSONObject jsonObject,
            Context context) {
        QuickLinkParameter result = null;

        if (jsonObject != null) {
            result = new QuickLinkParameter();
            result.remoteId = AppUtils.getJsonLong(jsonObject, "id");
            result.quickLinkId = AppUtils.getJsonLong(jsonObject, "quickLinkId");
            result.parameterName = AppUtils.getJsonString(jsonObject, "parameterName");
            result.fieldDataType = AppUtils.getJsonInteger(jsonObject, "fieldDataType");
            result.fieldType = AppUtils.getJsonInteger(jsonObject, "fieldType");
            result.fieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "fieldSpecUniqueId");
            result.required = AppUtils.getJsonBoolean(jsonObject, "required");
            result.deleted = AppUtils.getJsonBoolean(jsonObject, "deleted");
            result.sendExternalId = AppUtils.getJsonBoolean(jsonObject, "sendExternalId");
            result.manual = AppUtils.getJsonBoolean(jsonObject, "manual");
            result.manualValue = AppUtils.getJsonString(jsonObject, "manualValue");
        }
        return result;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // The _id column is written only when a local id is set, so a record built from JSON
        // without a call to setLocalId carries no _id.
        if (this.localId != null) {
            contentValues.put("_id", this.localId);
        }

        AppUtils.putLong(contentValues, "remote_id", this.remoteId);

        AppUtils.putLong(contentValues, "quick_link_id", this.quickLinkId);

        AppUtils.putString(contentValues, "parameter_name", this.parameterName);

        AppUtils.putInteger(contentValues, "field_datatype", this.fieldDataType);

        AppUtils.putInteger(contentValues, "field_type", this.fieldType);

        AppUtils.putString(contentValues, "field_spec_unique_id", this.fieldSpecUniqueId);

        AppUtils.putBoolean(contentValues, "required", this.required);

        AppUtils.putBoolean(contentValues, "deleted", this.deleted);

        // The sendExternalId field is stored in the send_external_values column, so a query for it
        // must use that column name.
        AppUtils.putBoolean(contentValues, "send_external_values", this.sendExternalId);

        AppUtils.putBoolean(contentValues, "manual", this.manual);

        AppUtils.putString(contentValues, "manual_value", this.manualValue);

        return contentValues;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Boolean getManual() {
        return manual;
    }

    public String getManualValue() {
        return manualValue;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Boolean getRequired() {
        return required;
    }

    public Boolean getSendExternalId() {
        return sendExternalId;
    }

    /**
     * Columns are read by position: 0 is the local id, 1 the remote id, 2 the quick link id, 3 the
     * name, 4 the data type, 5 the field type, 6 the field spec id, 7 to 10 the required, deleted,
     * send-external and manual flags, and 11 the manual value.
     */
    public void fromCursor(Cursor c) {
        this.localId = (c.isNull(0)) ?
                (null) : (c.getLong(0));
        this.remoteId = (c.isNull(1)) ?
                (null) : (c.getLong(1));
        this.quickLinkId = (c.isNull(2)) ?
                (null) : (c.getLong(2));
        // Text columns are read directly, so SQL NULL in them stays null.
        this.parameterName = c.getString(3);
        this.fieldDataType = (c.isNull(4)) ? (null) : (c.getInt(4));
        this.fieldType = (c.isNull(5)) ? (null) : (c.getInt(5));
        this.fieldSpecUniqueId = c.getString(6);
        // Flags are stored as text: "true" in any letter case parses as true, any other text as
        // false, and SQL NULL stays null.
        this.required = (c.isNull(7)) ?
                (null) : (Boolean.parseBoolean(c.getString(7)));
        this.deleted = (c.isNull(8)) ?
                (null) : (Boolean.parseBoolean(c.getString(8)));
        this.sendExternalId = (c.isNull(9)) ?
                (null) : (Boolean.parseBoolean(c.getString(9)));
        this.manual = (c.isNull(10)) ?
                (null) : (Boolean.parseBoolean(c.getString(10)));
        this.manualValue = c.getString(11);
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        // The output labels the class QuickLinkConfigurationParameters and shows sendExternalId as
        // sendExternalValues, so any text matching this output must use these labels.
        return "QuickLinkConfigurationParameters{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", quickLinkId=" + quickLinkId +
                ", parameterName='" + parameterName + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", fieldType=" + fieldType +
                ", required=" + required +
                ", deleted=" + deleted +
                ", sendExternalValues=" + sendExternalId +
                ", isManual=" + manual +
                ", manualValue='" + manualValue + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                '}';
    }
}
