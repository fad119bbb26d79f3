/*
 * Describes one visibility condition attached to a work action spec: which form field, sub task or
 * other action it checks, the operator and values it compares, and the effect when it holds.
 * fromJson builds it from JSON, toContentValues turns it into column values, and readFromCursor
 * fills it back from a query row by fixed column index. Several fields have two getters, one under
 * the stored name and one under a rule name; for example, getOperator returns condition and
 * getEffects returns visibilityType. Both getters in each pair read the same field.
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

public class WorkActionSpecVisibilityCondition implements Serializable {

    /**
     * Fills every field except createdTime and modifiedTime. Those stay null on a JSON-built
     * object and are set only by readFromCursor.
     */
    static public WorkActionSpecVisibilityCondition fromJson(JSONObject json, Context context) {
        WorkActionSpecVisibilityCondition workActionSpecVisibilityCondition = new WorkActionSpecVisibilityCondition();
        workActionSpecVisibilityCondition.recordId = AppUtils.optLong(json, "id");
        workActionSpecVisibilityCondition.workActionSpecId = AppUtils.optLong(json, "workActionSpecId");
        workActionSpecVisibilityCondition.workSpecId = AppUtils.optLong(json, "workSpecId");
        workActionSpecVisibilityCondition.conditionalWorkActionSpecId = AppUtils.optLong(json, "conditionalWorkActionSpecId");
        workActionSpecVisibilityCondition.workProcessSubTaskSpecId = AppUtils.optLong(json, "workProcessSubTaskSpecId");
        workActionSpecVisibilityCondition.fieldType = AppUtils.optInteger(json, "fieldType");
        workActionSpecVisibilityCondition.targetFieldExpression = AppUtils.optString(json, "targetFieldExpression");
        workActionSpecVisibilityCondition.valueIds = AppUtils.optString(json, "valueIds");
        workActionSpecVisibilityCondition.value = AppUtils.optString(json, "value");
        workActionSpecVisibilityCondition.fieldDataType = AppUtils.optInteger(json, "fieldDataType");
        workActionSpecVisibilityCondition.condition = AppUtils.optInteger(json, "condition");
        workActionSpecVisibilityCondition.visibilityType = AppUtils.optInteger(json, "visibilityType");
        workActionSpecVisibilityCondition.conjunction = AppUtils.optInteger(json, "conjunction");
        workActionSpecVisibilityCondition.operator2 = AppUtils.optInteger(json, "operator2");
        workActionSpecVisibilityCondition.value2 = AppUtils.optInteger(json, "value2");
        workActionSpecVisibilityCondition.errorMessage = AppUtils.optString(json, "errorMessage");
        workActionSpecVisibilityCondition.advancedDateCriteria = AppUtils.optInteger(json, "advancedDateCriteria");
        workActionSpecVisibilityCondition.conditionGroupId = AppUtils.optString(json, "conditionGroupId");
        workActionSpecVisibilityCondition.fieldConditionSourceActionSpecId = AppUtils.optLong(json, "fieldCondtionSourceActionSpecId");
        workActionSpecVisibilityCondition.considerDraftForm = AppUtils.optBoolean(json, "considerDraftForm");
        workActionSpecVisibilityCondition.allHistory = AppUtils.optBoolean(json, "allHistory");
        return workActionSpecVisibilityCondition;
    }

    private Integer advancedDateCriteria;
    private Integer condition;
    private String conditionGroupId;
    private Long conditionalWorkActionSpecId;
    private Integer conjunction;
    private Boolean considerDraftForm;
    // false: only the referenced action's latest history counts; true or null: any of its histories.
    private Boolean allHistory;
    private Date createdTime;
    private String errorMessage;
    private Long fieldConditionSourceActionSpecId;
    private Integer fieldDataType;
    private Integer fieldType;
    private Date modifiedTime;
    private Integer operator2;
    /**
     * Primary key; it is written as the _id column and read back from cursor index 0.
     */
    private Long recordId;
    private String targetFieldExpression;
    private String value;
    private Integer value2;
    private String valueIds;
    private Integer visibilityType;
    private Long workActionSpecId;
    private Long workProcessSubTaskSpecId;
    private Long workSpecId;

    public Integer getAdvancedDateCriteria() {
        return advancedDateCriteria;
    }

    public Integer getCondition() {
        return condition;
    }

    public String getConditionGroupId() {
        return conditionGroupId;
    }

    public Long getConditionalWorkActionSpecId() {
        return conditionalWorkActionSpecId;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    public Boolean getConsiderDraftForm() {
        return considerDraftForm;
    }

    /**
     * Accepts null and then allocates a new ContentValues; otherwise it adds the columns to the
     * caller's values, which lets a caller merge them with columns it already holds.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", recordId);
        AppUtils.putLong(values, "work_action_spec_id", workActionSpecId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "conditional_work_action_spec_id", conditionalWorkActionSpecId);
        AppUtils.putLong(values, "work_process_sub_task_spec_id", workProcessSubTaskSpecId);
        AppUtils.putInteger(values, "field_type", fieldType);
        AppUtils.putString(values, "target_field_expression", targetFieldExpression);
        AppUtils.putString(values, "value_ids", valueIds);
        AppUtils.putString(values, "value", value);
        AppUtils.putInteger(values, "field_data_type", fieldDataType);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putInteger(values, "visibility_type", visibilityType);
        AppUtils.putInteger(values, "conjunction", conjunction);
        // Both times come only from readFromCursor, so a record fresh from fromJson carries no
        // times here.
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putInteger(values, "oprator2", operator2);
        AppUtils.putInteger(values, "value2", value2);
        AppUtils.putString(values, "error_message", errorMessage);
        AppUtils.putInteger(values, "advanced_date_criteria", advancedDateCriteria);
        AppUtils.putString(values, "condition_group_id", conditionGroupId);
        AppUtils.putLong(values, "field_condition_source_action_spec_id", fieldConditionSourceActionSpecId);
        AppUtils.putBoolean(values, "consider_draft_form", considerDraftForm);
        AppUtils.putBoolean(values, "all_history", allHistory);
        return values;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getFieldConditionSourceActionSpecId() {
        return fieldConditionSourceActionSpecId;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Integer getOperator2() {
        return operator2;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    public Integer getValue2() {
        return value2;
    }

    public Integer getVisibilityType() {
        return visibilityType;
    }

    public Long getWorkProcessSubTaskSpecId() {
        return workProcessSubTaskSpecId;
    }

    /**
     * The indexes do not follow field order. The conditional action spec id and sub task spec id
     * sit at 17 and 18, after advanced date criteria at 16. Indexes 19 to 22 hold the group id,
     * source action spec id, draft flag and all-history flag. The query's projection must list
     * columns in exactly this positional order.
     */
    public void readFromCursor(Cursor cursor, Context context) {
        // Numeric columns are checked with isNull first, so SQL NULL stays null instead of being
        // read as a number.
        this.recordId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.workActionSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.conditionalWorkActionSpecId = cursor.isNull(17) ? null : cursor.getLong(17);
        this.workProcessSubTaskSpecId = cursor.isNull(18) ? null : cursor.getLong(18);
        this.fieldType = cursor.isNull(3) ? null : cursor.getInt(3);
        this.targetFieldExpression = cursor.getString(4);
        this.valueIds = cursor.getString(5);
        value = cursor.getString(6);
        this.fieldDataType = cursor.isNull(7) ? null : cursor.getInt(7);
        this.condition = cursor.isNull(8) ? null : cursor.getInt(8);
        this.visibilityType = cursor.isNull(9) ? null : cursor.getInt(9);
        this.conjunction = cursor.isNull(10) ? null : cursor.getInt(10);
        // Times are read as text and turned back into Date values by DateUtils2.parseDate.
        this.createdTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        this.modifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        this.operator2 = cursor.isNull(13) ? null : cursor.getInt(13);
        this.value2 = cursor.isNull(14) ? null : cursor.getInt(14);
        this.errorMessage = cursor.getString(15);
        this.advancedDateCriteria = cursor.isNull(16) ? null : cursor.getInt(16);
        this.conditionGroupId = cursor.getString(19);
        this.fieldConditionSourceActionSpecId = cursor.isNull(20) ? null : cursor.getLong(20);
        // Flags are read as text with Boolean.parseBoolean. Only "true" in any letter case gives
        // true, other text gives false, and NULL keeps the flag null; for allHistory, null counts
        // the same as true.
        this.considerDraftForm = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        this.allHistory = cursor.isNull(22) ? null : Boolean.parseBoolean(cursor.getString(22));
    }


    @Override
    public String toString() {
        return "WorkActionSpecVisibiltyCondition [id=" + recordId + ", workActionSpecId="
                + workActionSpecId + ", workSpecId=" + workSpecId
                +",conditionalWorkActionSpecId="+conditionalWorkActionSpecId+",workProcessSubTaskSpecId="+workProcessSubTaskSpecId
                +  ", fieldType=" + fieldType + ", targetFieldExpression="
                + targetFieldExpression + ", valueIds=" + valueIds + ", value="
                + value + ", fieldDataType=" + fieldDataType + ", condition="
                + condition + ", visibilityType=" + visibilityType
                + ", conjunction=" + conjunction + ", createdTime=" + createdTime
                 + ", modifiedTime=" + modifiedTime + ","
                 + " operator2 =" + operator2 +", value2 =" + value2+", errorMessage =" + errorMessage
                 +"advancedDateCriteria =" +advancedDateCriteria+",conditionGroupId="+conditionGroupId
                +",fieldConditionSourceActionSpecId="+fieldConditionSourceActionSpecId+",considerDraftForm="+considerDraftForm+ "]";
    }

    /** 1 reads a form field, 4 looks at sub tasks; otherwise the operator decides. */
    public Integer getConditionType() {
        return fieldType;
    }

    /** The action whose form a field condition reads; null or -1 reads the work's own form. */
    public Long getDependentActionSpecId() {
        return fieldConditionSourceActionSpecId;
    }

    /**
     * The target field is named by the string held in targetFieldExpression, the same value
     * getTargetFieldExpression returns.
     */
    public String getFieldSpecUniqueId() {
        return targetFieldExpression;
    }

    /**
     * Same value as getCondition; operator2 and value2 are separate fields with their own getters.
     */
    public Integer getOperator() {
        return condition;
    }

    /**
     * Returns conditionalWorkActionSpecId. getDependentActionSpecId returns a different field,
     * fieldConditionSourceActionSpecId, so the two ids must not be swapped.
     */
    public Long getReferenceActionSpecId() {
        return conditionalWorkActionSpecId;
    }

    /**
     * Same value as getWorkProcessSubTaskSpecId; per getConditionType, a condition of type 4 is
     * the one that looks at sub tasks.
     */
    public Long getSubTaskSpecId() {
        return workProcessSubTaskSpecId;
    }

    /**
     * Returns conditionGroupId under another name; the value is held as a String, not a number.
     */
    public String getGroupName() {
        return conditionGroupId;
    }

    /**
     * Returns the boxed flag, so callers must handle null as well as true and false.
     */
    public Boolean getAllHistory() {
        return allHistory;
    }

    /** The effect of a met condition, e.g. 1 show, 5 hide. */
    public Integer getEffects() {
        return visibilityType;
    }
}
