/*
 * Holds one stored condition record: an action spec id, a next action spec id, a target field
 * expression, a value, a work spec id, and integer codes for field type, data type, condition,
 * conjunction and work-or-action source. fromJson reads it using the key names held in the static
 * fields. toContentValues writes it to columns, and fillFromCursor reads it back by column
 * position. getId, getConditionType, getConjunction, getFieldSpecUniqueId and getSource return the
 * same fields as the plainly named getters. getContentValues and load delegate to toContentValues
 * and fillFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkNextActionSpecConditionsDto2 implements Serializable {

    /**
     * JSON key names used by fromJson. The key id fills localId, value fills fieldValue, condition
     * fills fieldCondition and type fills workOrActionField.
     */
    private static String keyId = "id";
    private static String keyActionSpecId = "actionSpecId";
    private static String keyNextActionSpecId = "nextActionSpecId";
    private static String keyFieldType = "fieldType";
    private static String keyFieldDataType = "fieldDataType";
    private static String keyValue = "value";
    private static String keyConjunction = "conjunction";
    private static String keyCondition = "condition";
    private static String keyTargetFieldExpression = "targetFieldExpression";
    private static String keyWorkSpecId = "workSpecId";
    private static String keyType = "type";

    /**
     * Read from the JSON key id and written as _id only when non-null, so a record without one
     * leaves _id out of the row.
     */
    private Long localId;
    private Long actionSpecId;
    private Long nextActionSpecId;
    private Integer fieldType;
    private Integer fieldDataType;
    private String fieldValue;
    private String targetFieldExpression;
    private Integer fieldCondition;
    private Integer fieldConjunction;
    private Long workSpecId;
    private Integer workOrActionField;

    /**
     * A straight key-to-field copy with no lookups; the context argument takes no part in it.
     */
    public static WorkNextActionSpecConditionsDto2 fromJson(JSONObject jsonObject, Context context) {
        WorkNextActionSpecConditionsDto2 workNextActionSpecConditionsDto2 = new WorkNextActionSpecConditionsDto2();
        workNextActionSpecConditionsDto2.localId = AppUtils.optLong(jsonObject, keyId);
        workNextActionSpecConditionsDto2.actionSpecId = AppUtils.optLong(jsonObject, keyActionSpecId);
        workNextActionSpecConditionsDto2.nextActionSpecId = AppUtils.optLong(jsonObject, keyNextActionSpecId);
        workNextActionSpecConditionsDto2.fieldCondition = AppUtils.optInteger(jsonObject, keyCondition);
        workNextActionSpecConditionsDto2.fieldConjunction = AppUtils.optInteger(jsonObject, keyConjunction);
        workNextActionSpecConditionsDto2.fieldType = AppUtils.optInteger(jsonObject, keyFieldType);
        workNextActionSpecConditionsDto2.fieldDataType = AppUtils.optInteger(jsonObject, keyFieldDataType);
        workNextActionSpecConditionsDto2.fieldValue = AppUtils.optString(jsonObject, keyValue);
        workNextActionSpecConditionsDto2.targetFieldExpression = AppUtils.optString(jsonObject, keyTargetFieldExpression);
        workNextActionSpecConditionsDto2.workSpecId = AppUtils.optLong(jsonObject, keyWorkSpecId);
        workNextActionSpecConditionsDto2.workOrActionField = AppUtils.optInteger(jsonObject, keyType);
        return workNextActionSpecConditionsDto2;
    }

    /**
     * Reuses the passed ContentValues or creates one. Column names differ from field names:
     * fieldCondition goes to condition, fieldValue to value and workOrActionField to
     * work_or_action_field.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "action_spec_id", actionSpecId);
        AppUtils.putLong(contentValues, "next_action_spec_id", nextActionSpecId);
        AppUtils.putInteger(contentValues, "condition", fieldCondition);
        AppUtils.putInteger(contentValues, "conjunction", fieldConjunction);
        AppUtils.putInteger(contentValues, "field_data_type", fieldDataType);
        AppUtils.putInteger(contentValues, "field_type", fieldType);
        AppUtils.putString(contentValues, "value", fieldValue);
        AppUtils.putString(contentValues, "target_field_expression", targetFieldExpression);
        AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
        AppUtils.putInteger(contentValues, "work_or_action_field", workOrActionField);
        return contentValues;
    }

    public Integer getFieldCondition() {
        return fieldCondition;
    }

    public Integer getFieldConjunction() {
        return fieldConjunction;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public Integer getWorkOrActionField() {
        return workOrActionField;
    }

    /**
     * Positions don't follow the field order. The query must select _id, action_spec_id,
     * next_action_spec_id, field_type, target_field_expression, value, field_data_type, condition,
     * conjunction, work_spec_id and work_or_action_field as columns 0 to 10. For example, a row
     * whose column 3 holds 1 gives fieldType 1.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        actionSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        nextActionSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        fieldCondition = cursor.isNull(7) ? null : cursor.getInt(7);
        fieldConjunction = cursor.isNull(8) ? null : cursor.getInt(8);
        fieldDataType = cursor.isNull(6) ? null : cursor.getInt(6);
        fieldType = cursor.isNull(3) ? null : cursor.getInt(3);
        fieldValue = cursor.isNull(5) ? null : cursor.getString(5);
        targetFieldExpression = cursor.isNull(4) ? null : cursor.getString(4);
        workSpecId = cursor.isNull(9) ? null : cursor.getLong(9);
        workOrActionField = cursor.isNull(10) ? null : cursor.getInt(10);
    }

    @Override
    public String toString() {
        return "WorkNextActionSpecConditionsDto ["
                + "id=" + localId
                + ", actionSpecId=" + actionSpecId
                + ", nextActionSpecId=" + nextActionSpecId
                + ", fieldType=" + fieldType
                + ", fieldDataType=" + fieldDataType
                + ", fieldValue=" + fieldValue
                + ", targetFieldExpression=" + targetFieldExpression
                + ", fieldCondition=" + fieldCondition
                + ", fieldConjunction=" + fieldConjunction
                + ", workSpecId=" + workSpecId
                + ", workOrActionField=" + workOrActionField
                + "]";
    }

    public Long getId() {
        return localId;
    }

    /** 1 for a condition on a form field. */
    public Integer getConditionType() {
        // Returns fieldType, so the value read from column 3 or the JSON key fieldType is what
        // callers get as the condition type.
        return fieldType;
    }

    public Integer getConjunction() {
        return fieldConjunction;
    }

    public String getFieldSpecUniqueId() {
        // Returns targetFieldExpression, so the expression string is what callers use as the field
        // spec's unique id.
        return targetFieldExpression;
    }

    /** 1 when the field is on the work's own form. */
    public Integer getSource() {
        // Returns workOrActionField, which comes from the JSON key type and the
        // work_or_action_field column.
        return workOrActionField;
    }

    public ContentValues getContentValues(ContentValues contentValues) {
        // Same result as toContentValues, including _id being left out when localId is null.
        return toContentValues(contentValues);
    }

    public void load(Cursor cursor) {
        // Same column-position rules as fillFromCursor.
        fillFromCursor(cursor);
    }
}
