package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.Utils;

/**
 * A visibility rule for a form field as sent by the server, stored as one local row.
 */
public class VisibilityCriteria implements Serializable {
    private String value;
    private Long remoteId;
    private Integer fieldType;
    private Integer condition;
    private Long formSpecId;
    private Long fieldSpecId;
    private String targetFieldExpression;
    private Integer fieldDataType;
    private String valueIds;
    private Integer visibilityType;
    private Integer conjunction;
    private Long localId;
    private Boolean ignoreHiddenFields;

    /**
     * A null JSON object gives null; the server id is read from the key id and kept as remoteId,
     * apart from the local row id.
     */
    public static VisibilityCriteria fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        VisibilityCriteria visibilityCriteria = new VisibilityCriteria();
        visibilityCriteria.value = Utils.getStringFromJson(json, "value");
        visibilityCriteria.remoteId = Utils.getLongFromJson(json, "id");
        visibilityCriteria.fieldType = Utils.getIntegerFromJson(json, "fieldType");
        visibilityCriteria.condition = Utils.getIntegerFromJson(json, "condition");
        visibilityCriteria.formSpecId = Utils.getLongFromJson(json, "formSpecId");
        visibilityCriteria.fieldSpecId = Utils.getLongFromJson(json, "fieldSpecId");
        visibilityCriteria.targetFieldExpression = Utils.getStringFromJson(json, "targetFieldExpression");
        visibilityCriteria.fieldDataType = Utils.getIntegerFromJson(json, "fieldDataType");
        visibilityCriteria.valueIds = Utils.getStringFromJson(json, "valueIds");
        visibilityCriteria.visibilityType = Utils.getIntegerFromJson(json, "visibilityType");
        visibilityCriteria.conjunction = Utils.getIntegerFromJson(json, "conjunction");
        // A missing or null conjunction defaults to 1, so every criterion built from JSON has one;
        // rows read from the cursor can still hold null.
        if (null == visibilityCriteria.conjunction)
            visibilityCriteria.conjunction = 1;
        visibilityCriteria.ignoreHiddenFields = Utils.getBooleanFromJson(json, "ignoreHiddenFields");
        return visibilityCriteria;
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    /**
     * Fills the given ContentValues or a new one when null; _ID is written only once a local id is
     * known, so criteria from JSON insert as new rows.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }
        if (null != localId) {
            contentValues.put(_ID, localId);
        }

        Utils.putString(contentValues, "value", value);
        Utils.putLong(contentValues, "remote_id", remoteId);
        Utils.putInteger(contentValues, "field_type", fieldType);
        Utils.putInteger(contentValues, "condition", condition);
        Utils.putLong(contentValues, "form_spec_id", formSpecId);
        Utils.putLong(contentValues, "field_spec_id", fieldSpecId);
        Utils.putString(contentValues, "target_field_expression", targetFieldExpression);
        Utils.putInteger(contentValues, "field_data_type", fieldDataType);
        Utils.putString(contentValues, "value_ids", valueIds);
        Utils.putInteger(contentValues, "visibility_type", visibilityType);
        Utils.putInteger(contentValues, "conjunction", conjunction);
        Utils.putBoolean(contentValues, "ignore_hidden_fields", ignoreHiddenFields);
        return contentValues;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    public Integer getVisibilityType() {
        return visibilityType;
    }

    /**
     * A null flag counts as false, so callers never have to unbox null.
     */
    public boolean isIgnoreHiddenFields() {
        return null != ignoreHiddenFields && ignoreHiddenFields;
    }

    /**
     * Columns are read by position 0 to 12 with the local id first; the projection must list them
     * in this order.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        value = cursor.isNull(1) ? null : cursor.getString(1);
        remoteId = cursor.isNull(2) ? null : cursor.getLong(2);
        fieldType = cursor.isNull(3) ? null : cursor.getInt(3);
        condition = cursor.isNull(4) ? null : cursor.getInt(4);
        formSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        fieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        targetFieldExpression = cursor.isNull(7) ? null : cursor.getString(7);
        fieldDataType = cursor.isNull(8) ? null : cursor.getInt(8);
        valueIds = cursor.isNull(9) ? null : cursor.getString(9);
        visibilityType = cursor.isNull(10) ? null : cursor.getInt(10);
        conjunction = cursor.isNull(11) ? null : cursor.getInt(11);
        // The flag is read back as text, so only the string "true", ignoring case, gives true; any
        // other stored text, including a numeric 1, gives false.
        ignoreHiddenFields = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
    }

    @Override
    public String toString() {
        return "VisibilityCriteria{" +
                "value='" + value + '\'' +
                ", id=" + remoteId +
                ", fieldType=" + fieldType +
                ", condition=" + condition +
                ", formSpecId=" + formSpecId +
                ", fieldSpecId=" + fieldSpecId +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", valueIds='" + valueIds + '\'' +
                ", visibilityType=" + visibilityType +
                ", conjunction=" + conjunction +
                ", localId=" + localId +
                ", ignoreHiddenFields=" + ignoreHiddenFields +
                '}';
    }
}
