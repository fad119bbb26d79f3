/*
 * Describes a condition on a request parameter of a work-spec tool configuration: the field it
 * checks (by spec unique id), the value compared, an integer condition code, and whether that
 * field sits in a section. fromJson reads every field from a JSON object, including the local id
 * under "_id". toContentValues writes them to columns of the same meaning. No cursor reader or
 * setters exist, so an instance is filled only from JSON.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecToolRequestParamConditionDto implements Serializable {

    private Long localId;
    private Long conditionId;
    private Long workSpecToolConfigId;
    private Long workSpecToolRequestParamId;
    private String conditionFieldSpecUniqueId;
    private String conditionFieldValue;
    private Integer condition;
    /**
     * A primitive, so it is never null: it defaults to false and toContentValues always has a
     * value to write.
     */
    private boolean isSectionField;


    public static WorkSpecToolRequestParamConditionDto fromJson(JSONObject json, Context context) {
        WorkSpecToolRequestParamConditionDto workSpecToolRequestParamCondition = new WorkSpecToolRequestParamConditionDto();
        // The local id is read from the key "_id", the same name as the table column, not from a
        // server-style key.
        workSpecToolRequestParamCondition.localId = AppUtils.readLong(json, "_id");
        workSpecToolRequestParamCondition.conditionId = AppUtils.readLong(json, "conditionId");
        workSpecToolRequestParamCondition.workSpecToolConfigId = AppUtils.readLong(json, "workSpecToolConfigId");
        workSpecToolRequestParamCondition.workSpecToolRequestParamId = AppUtils.readLong(json, "workSpecToolRequestParamId");
        workSpecToolRequestParamCondition.conditionFieldSpecUniqueId = AppUtils.readString(json, "conditionFieldSpecUniqueId");
        workSpecToolRequestParamCondition.conditionFieldValue = AppUtils.readString(json, "conditionFieldValue");
        // The condition is kept as an integer code and stored unchanged in the "condition" column.
        workSpecToolRequestParamCondition.condition = AppUtils.readInteger(json, "condition");
        workSpecToolRequestParamCondition.isSectionField = AppUtils.readBoolean(json, "sectionField");
        return workSpecToolRequestParamCondition;

    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) cv = new ContentValues();

        // "_id" is put only when a local id exists, so cv gets no id key when the JSON had none.
        if (localId != null) cv.put("_id", localId);
        AppUtils.putLong(cv, "condition_id", conditionId);
        AppUtils.putLong(cv, "work_spec_tool_config_id", workSpecToolConfigId);
        AppUtils.putLong(cv, "work_spec_tool_request_param_id", workSpecToolRequestParamId);
        AppUtils.putString(cv, "condition_field_spec_unique_id", conditionFieldSpecUniqueId);
        AppUtils.putString(cv, "condition_field_value", conditionFieldValue);
        AppUtils.putInteger(cv, "condition", condition);
        AppUtils.putBoolean(cv, "is_section_field", isSectionField);

        return cv;
    }

    public Long getLocalId() {
        return localId;
    }

    @Override
    public String toString() {
        return "WorkSpecToolRequestParamCondition{" +
                "id=" + localId +
                ", conditionId=" + conditionId +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", workSpecToolRequestParamId=" + workSpecToolRequestParamId +
                ", conditionFieldSpecUniqueId='" + conditionFieldSpecUniqueId + '\'' +
                ", conditionFieldValue='" + conditionFieldValue + '\'' +
                ", condition=" + condition +
                ", isSectionField=" + isSectionField +
                '}';
    }
}
