/*
 * Describes one field visibility rule: a condition on a target field expression, a conjunction
 * joining it to other rules, a visibility type, and whether hidden fields are ignored. fromJson
 * builds it from server JSON and fills a default conjunction, toContentValues writes a local row,
 * and readFromCursor reads it back by position. The remaining accessors at the end return existing
 * fields under other names.
 */
package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class VisibilityCriteria implements Serializable {
    private String value;
    /**
     * Server id, read from the JSON key id and stored as remote_id; the local _ID is kept
     * separately in localId.
     */
    private Long remoteId;
    private Integer fieldType;
    /**
     * Condition code compared against the target field; passed through unchanged.
     */
    private Integer condition;
    private Long formSpecId;
    private Long fieldSpecId;
    private String targetFieldExpression;
    private Integer fieldDataType;
    private String valueIds;
    private Integer visibilityType;
    private Integer conjunction;
    /**
     * Local row id; fromJson does not set it, so only rules read from the cursor carry one and
     * write _ID back.
     */
    private Long localId;
    private Boolean ignoreHiddenFields;

    public static VisibilityCriteria fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        VisibilityCriteria visibilityCriteria = new VisibilityCriteria();
        visibilityCriteria.value = AppUtils.getStringFromJson(json, "value");
        visibilityCriteria.remoteId = AppUtils.getLongFromJson(json, "id");
        visibilityCriteria.fieldType = AppUtils.getIntegerFromJson(json, "fieldType");
        visibilityCriteria.condition = AppUtils.getIntegerFromJson(json, "condition");
        visibilityCriteria.formSpecId = AppUtils.getLongFromJson(json, "formSpecId");
        visibilityCriteria.fieldSpecId = AppUtils.getLongFromJson(json, "fieldSpecId");
        visibilityCriteria.targetFieldExpression = AppUtils.getStringFromJson(json, "targetFieldExpression");
        visibilityCriteria.fieldDataType = AppUtils.getIntegerFromJson(json, "fieldDataType");
        visibilityCriteria.valueIds = AppUtils.getStringFromJson(json, "valueIds");
        visibilityCriteria.visibilityType = AppUtils.getIntegerFromJson(json, "visibilityType");
        visibilityCriteria.conjunction = AppUtils.getIntegerFromJson(json, "conjunction");
        // When the JSON yields no conjunction, it becomes 1; this default applies on the JSON path
        // only.
        if (null == visibilityCriteria.conjunction)
            visibilityCriteria.conjunction = 1;
        visibilityCriteria.ignoreHiddenFields = AppUtils.getBooleanFromJson(json, "ignoreHiddenFields");
        return visibilityCriteria;
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    /**
     * Reuses the given ContentValues or creates one; _ID is added only when localId is set.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }
        if (null != localId) {
            contentValues.put(_ID, localId);
        }

        AppUtils.putString(contentValues, "value", value);
        AppUtils.putLong(contentValues, "remote_id", remoteId);
        AppUtils.putInteger(contentValues, "field_type", fieldType);
        AppUtils.putInteger(contentValues, "condition", condition);
        AppUtils.putLong(contentValues, "form_spec_id", formSpecId);
        AppUtils.putLong(contentValues, "field_spec_id", fieldSpecId);
        AppUtils.putString(contentValues, "target_field_expression", targetFieldExpression);
        AppUtils.putInteger(contentValues, "field_data_type", fieldDataType);
        AppUtils.putString(contentValues, "value_ids", valueIds);
        AppUtils.putInteger(contentValues, "visibility_type", visibilityType);
        AppUtils.putInteger(contentValues, "conjunction", conjunction);
        AppUtils.putBoolean(contentValues, "ignore_hidden_fields", ignoreHiddenFields);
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

    public boolean isIgnoreHiddenFields() {
        // Null-safe unboxing: a null flag reads as false instead of throwing.
        return null != ignoreHiddenFields && ignoreHiddenFields;
    }

    /**
     * The projection must put _ID first, then the columns in the order toContentValues writes
     * them. The flag in column 12 is parsed from text with Boolean.parseBoolean, so only "true" in
     * any letter case gives true.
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
        // A NULL conjunction column stays null here; the default of 1 from fromJson is not
        // reapplied.
        conjunction = cursor.isNull(11) ? null : cursor.getInt(11);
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

    /** The key of the field the rule depends on. */
    public String getFieldKey() {
        return targetFieldExpression;
    }

    public String getSelector() {
        // Same value as getFieldKey and getTargetFieldExpression.
        return targetFieldExpression;
    }

    /** The data type of the field the rule depends on. */
    public Integer getFieldType() {
        return fieldDataType;
    }

    public Integer getJoin() {
        // Returns the conjunction, which fromJson defaults to 1 when absent.
        return conjunction;
    }

    /** What a met rule does to the field: 1 hides it, 2 makes it read-only, 3 records the match. */
    public Integer getAction() {
        return visibilityType;
    }

    public Integer getDependencyType() {
        // Same value as getAction and getVisibilityType.
        return visibilityType;
    }

    /** Hidden fields are left out of the rule. */
    public boolean requiresVisibleField() {
        // Same null-safe check as isIgnoreHiddenFields.
        return ignoreHiddenFields != null && ignoreHiddenFields;
    }
}
