/*
 * Holds one condition of a work unassignment criteria: the field it tests, a section flag, a data
 * type, a condition code with its value and expression, an action count and a criteria type.
 * fromJson reads it from server JSON, toContentValues writes it to a table row, and readCursor
 * reads it back. The server's conditionId is stored in the "remote_id" column. localId is never
 * set from JSON and this class has no setter for it, so only readCursor fills it, and "_id" is
 * written only for objects read from the database.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkUnassignmentCondition implements Serializable {
    /**
     * conditionId is the server id, stored as "remote_id". workUnassignmentCriteriaId links the
     * condition to its criteria.
     */
    private Long localId, conditionId, workUnassignmentCriteriaId;
    private String fieldSpecUniqueId;
    private Boolean section;
    private Long fieldDataType;
    private Integer condition;
    private String fieldExpression;
    private String conditionValue;
    private Integer actionCount;
    private Integer criteriaType;

    /**
     * A null JSON object gives null. section falls back to the false default passed to
     * optBooleanWithDefault when the key is absent, while the other fields go through the plain
     * opt helpers.
     */
    public static WorkUnassignmentCondition fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) return null;
        WorkUnassignmentCondition workUnassignmentCondition = new WorkUnassignmentCondition();
        workUnassignmentCondition.conditionId = AppUtils.optLong(json, "conditionId");
        workUnassignmentCondition.fieldSpecUniqueId = AppUtils.optString(json, "fieldSpecUniqueId");
        workUnassignmentCondition.workUnassignmentCriteriaId = AppUtils.optLong(json, "workUnassignmentCriteriaId");
        workUnassignmentCondition.section = AppUtils.optBooleanWithDefault(json,"section",false);
        workUnassignmentCondition.fieldDataType = AppUtils.optLong(json, "fieldDataType");
        workUnassignmentCondition.condition = AppUtils.optInteger(json, "condition");
        workUnassignmentCondition.fieldExpression = AppUtils.optString(json, "fieldExpression");
        workUnassignmentCondition.conditionValue = AppUtils.optString(json, "conditionValue");
        workUnassignmentCondition.actionCount = AppUtils.optInteger(json, "actionCount");
        workUnassignmentCondition.criteriaType = AppUtils.optInteger(json, "criteriaType");
        return workUnassignmentCondition;
    }


    public Integer getActionCount() {
        return actionCount;
    }

    public Integer getCondition() {
        return condition;
    }

    public String getConditionValue() {
        return conditionValue;
    }

    /**
     * Column names must match the table exactly as written, including the mixed styles
     * "conditionValue" and "field_spec_uniqueId" beside the snake_case names. conditionId goes to
     * "remote_id", not to a column of its own name.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) values.put("_id", this.localId);
        AppUtils.putLong(values, "remote_id", this.conditionId);
        AppUtils.putLong(values, "work_unassignment_criteria_id", this.workUnassignmentCriteriaId);
        AppUtils.putBoolean(values,"section",this.section);
        AppUtils.putLong(values, "field_datatype", this.fieldDataType);
        AppUtils.putString(values, "field_expression", this.fieldExpression);
        AppUtils.putInteger(values, "condition", this.condition);
        AppUtils.putString(values, "conditionValue", this.conditionValue);
        AppUtils.putString(values,"field_spec_uniqueId",this.fieldSpecUniqueId);
        AppUtils.putInteger(values, "action_count", this.actionCount);
        AppUtils.putInteger(values, "criteria_type", this.criteriaType);

        return values;
    }

    public Integer getCriteriaType() {
        return criteriaType;
    }

    public Long getFieldDataType() {
        return fieldDataType;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Boolean getSection() {
        return section;
    }

    public Long getConditionId() {
        return conditionId;
    }

    /**
     * Columns are read by index, not in field order. The layout is 0 _id, 1 remote_id, 2 field
     * spec id, 3 criteria id, 4 expression, 5 section, 6 data type, 7 condition, 8 value, 9 action
     * count, 10 criteria type.
     */
    public void readCursor(Cursor cursor) {
        this.localId = (cursor.isNull(0) ? null : cursor.getLong(0));
        this.conditionId = (cursor.isNull(1) ? null : cursor.getLong(1));
        this.workUnassignmentCriteriaId = (cursor.isNull(3) ? null : cursor.getLong(3));
        this.condition = (cursor.isNull(7) ? null : cursor.getInt(7));
        this.conditionValue = (cursor.isNull(8) ? null : cursor.getString(8));
        this.fieldExpression = (cursor.isNull(4) ? null : cursor.getString(4));
        this.fieldSpecUniqueId = (cursor.isNull(2) ? null : cursor.getString(2));
        // section is read as text, so only "true", ignoring case, becomes true and any other
        // stored text gives false.
        this.section = (cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5)));
        this.fieldDataType = (cursor.isNull(6) ? null : cursor.getLong(6));
        this.actionCount = (cursor.isNull(9) ? null : cursor.getInt(9));
        this.criteriaType = (cursor.isNull(10) ? null : cursor.getInt(10));
    }
}
