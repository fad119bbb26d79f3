/*
 * Holds one condition that governs visibility within a workflow entity mapping, both as received
 * from the server and as stored locally. fromJson builds it from JSON with a default conjunction,
 * and toContentValues writes it under snake_case columns. readFromCursor refills it from a query
 * row by position, in the order local id, remote id, map id, section flag, target expression,
 * value ids, value, data type, condition, visibility type, conjunction and form spec unique id.
 * Getters exist for condition, conjunction, data type, section flag, target expression, value and
 * visibility type. valueIds, workflowEntityMapId and formSpecUniqueId have no getters and are only
 * stored and printed.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFlowEntityVisibilityConditions implements Serializable {
    /**
     * Null for objects made by fromJson; only readFromCursor assigns it, and toContentValues
     * includes it as BaseColumns._ID only when it is set.
     */
    private Long localId;
    private Long remoteId;
    private Long workflowEntityMapId;
    private Boolean sectionField;
    private String targetFieldExpression;
    private String valueIds;
    private String value;
    private Integer fieldDataType;
    private Integer condition;
    private Integer visibilityType;
    private Integer conjunction;
    private String formSpecUniqueId;

    /**
     * Returns null for a null JSON object; every other object it returns has a non-null
     * conjunction.
     */
    public static WorkFlowEntityVisibilityConditions fromJson(JSONObject json, Context context) {
        if(json == null) return null;
        WorkFlowEntityVisibilityConditions conditions = new WorkFlowEntityVisibilityConditions();
        conditions.remoteId = AppUtils.optLong(json, "id");
        conditions.workflowEntityMapId = AppUtils.optLong(json, "workflowEntityMapId");
        conditions.sectionField = AppUtils.optBoolean(json, "sectionField");
        conditions.targetFieldExpression = AppUtils.optString(json, "targetFieldExpression");
        conditions.valueIds = AppUtils.optString(json, "valueIds");
        conditions.value = AppUtils.optString(json, "value");
        conditions.fieldDataType = AppUtils.optInteger(json, "fieldDataType");
        conditions.condition = AppUtils.optInteger(json, "condition");
        conditions.visibilityType = AppUtils.optInteger(json, "visibilityType");
        conditions.conjunction = AppUtils.optInteger(json, "conjunction");
        // Conjunction defaults to 1 when the server omits it
        if(conditions.conjunction == null)conditions.conjunction = 1;
        conditions.formSpecUniqueId = AppUtils.optString(json, "formSpecUniqueId");
        return conditions;
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    /**
     * Extends the given ContentValues, or a new one when null is passed. The column names here,
     * such as is_section_field and field_datatype, differ from the JSON keys and must match the
     * local table.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put(BaseColumns._ID, localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "work_flow_entity_map_id", workflowEntityMapId);
        AppUtils.putBoolean(values,"is_section_field", sectionField);
        AppUtils.putString(values,"target_field_expression", targetFieldExpression);
        AppUtils.putString(values,"value_ids", valueIds);
        AppUtils.putString(values,"value", value);
        AppUtils.putInteger(values,"field_datatype", fieldDataType);
        AppUtils.putInteger(values,"condition", condition);
        AppUtils.putInteger(values,"visibility_type", visibilityType);
        AppUtils.putInteger(values,"conjunction", conjunction);
        AppUtils.putString(values,"form_spec_unique_id", formSpecUniqueId);
        return values;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Boolean getSectionField() {
        return sectionField;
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
     * Reads by index, not by column name, so the query must select exactly this column order. Any
     * null column becomes a null field.
     */
    public void readFromCursor(Cursor cursor){
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workflowEntityMapId = cursor.isNull(2) ? null : cursor.getLong(2);
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; other
        // stored text such as "1" reads as false.
        sectionField = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        targetFieldExpression = cursor.isNull(4) ? null : cursor.getString(4);
        valueIds = cursor.isNull(5) ? null : cursor.getString(5);
        value = cursor.isNull(6) ? null : cursor.getString(6);
        fieldDataType = cursor.isNull(7) ? null : cursor.getInt(7);
        condition = cursor.isNull(8) ? null : cursor.getInt(8);
        visibilityType = cursor.isNull(9) ? null : cursor.getInt(9);
        // Unlike fromJson, no default of 1 is applied here, so a row stored with a null
        // conjunction reads back as null and getConjunction can return null.
        conjunction = cursor.isNull(10) ? null : cursor.getInt(10);
        formSpecUniqueId = cursor.isNull(11) ? null : cursor.getString(11);
    }

    @Override
    public String toString() {
        return "WorkFlowEntityVisibilityConditions{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workflowEntityMapId=" + workflowEntityMapId +
                ", sectionField=" + sectionField +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", valueIds='" + valueIds + '\'' +
                ", value='" + value + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", condition=" + condition +
                ", visibilityType=" + visibilityType +
                ", conjunction=" + conjunction +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                '}';
    }
}
