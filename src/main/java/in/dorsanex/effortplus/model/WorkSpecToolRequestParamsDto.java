/*
 * Stores one request parameter of a work spec tool configuration: it is built from server JSON,
 * written to a local row and read back from a cursor. The server's id is used as the local _id, so
 * the JSON, ContentValues and Cursor paths all refer to the same key. Booleans are written with
 * putBooleanInValues and read back by parsing the column's text.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.putBooleanInValues;
import static in.dorsanex.effortplus.AppUtils.putLongInValues;
import static in.dorsanex.effortplus.AppUtils.putStringInValues;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecToolRequestParamsDto implements Serializable {

    private Long id;
    private Long workSpecToolConfigId;
    private Long actionSpecId;
    private String fieldSpecUniqueId;
    private Long sourceFieldType;
    private Long valueType;
    private Boolean required;
    private String errorMessage;
    private Boolean conditionBased;
    private Boolean isSectionField;

    /**
     * Always builds a new object and does no lookup. Fields missing from the JSON are left to
     * whatever the AppUtils getters return, and nothing is checked for being required.
     */
    public static WorkSpecToolRequestParamsDto fromJson(JSONObject jsonReceived, Context context) {
        WorkSpecToolRequestParamsDto requestParamsDto = new WorkSpecToolRequestParamsDto();
        requestParamsDto.id                   = AppUtils.getLongFromJson(jsonReceived, "id");
        requestParamsDto.workSpecToolConfigId = AppUtils.getLongFromJson(jsonReceived, "workSpecToolConfigId");
        requestParamsDto.actionSpecId         = AppUtils.getLongFromJson(jsonReceived, "actionSpecId");
        requestParamsDto.fieldSpecUniqueId    = AppUtils.getStringFromJson(jsonReceived, "fieldSpecUniqueId");
        requestParamsDto.sourceFieldType      = AppUtils.getLongFromJson(jsonReceived, "sourceFieldType");
        requestParamsDto.valueType            = AppUtils.getLongFromJson(jsonReceived, "valueType");
        requestParamsDto.required             = AppUtils.getBooleanFromJson(jsonReceived, "required");
        requestParamsDto.errorMessage         = AppUtils.getStringFromJson(jsonReceived, "errorMessage");
        requestParamsDto.conditionBased       = AppUtils.getBooleanFromJson(jsonReceived, "conditionBased");
        // The JSON key "sectionField" fills isSectionField, which is stored under the column
        // is_section_field.
        requestParamsDto.isSectionField       = AppUtils.getBooleanFromJson(jsonReceived, "sectionField");
        return requestParamsDto;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The server id becomes the row's _id, so saving the same parameter again uses the same
        // key. When id is null, the column is left out and the database assigns one.
        if (id != null)
            values.put("_id", id);
        putLongInValues(values, "work_spec_tool_config_id", workSpecToolConfigId);
        putLongInValues(values, "action_spec_id", actionSpecId);
        putStringInValues(values, "field_spec_unique_id", fieldSpecUniqueId);
        putLongInValues(values, "source_field_type", sourceFieldType);
        putLongInValues(values, "value_type", valueType);
        putBooleanInValues(values, "required", required);
        putStringInValues(values, "error_message", errorMessage);
        putBooleanInValues(values, "condition_based", conditionBased);
        putBooleanInValues(values, "is_section_field", isSectionField);
        return values;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Long getId() {
        return id;
    }

    public Boolean getSectionField() {
        return isSectionField;
    }

    public Long getSourceFieldType() {
        return sourceFieldType;
    }

    /**
     * Column indices follow the key order of toContentValues: 0 _id, 1 config id, 2 action spec
     * id, 3 field spec unique id, 4 source field type, 5 value type, 6 required, 7 error message,
     * 8 condition based, 9 section field.
     */
    public void fromCursor(Cursor cursor){
            id = cursor.isNull(0)?null:cursor.getLong(0);
            workSpecToolConfigId = cursor.isNull(1)?null:cursor.getLong(1);
            actionSpecId = cursor.isNull(2)?null:cursor.getLong(2);
            // The two text columns are read without an isNull check, unlike the numeric and
            // boolean columns around them.
            fieldSpecUniqueId = cursor.getString(3);
            sourceFieldType = cursor.isNull(4)?null:cursor.getLong(4);
            valueType = cursor.isNull(5)?null:cursor.getLong(5);
            // Boolean columns are stored as text; only "true", in any letter case, becomes true,
            // and NULL stays null.
            required = cursor.isNull(6)?null:Boolean.parseBoolean(cursor.getString(6));
            errorMessage = cursor.getString(7);
            conditionBased = cursor.isNull(8)?null:Boolean.parseBoolean(cursor.getString(8));
            isSectionField = cursor.isNull(9)?null:Boolean.parseBoolean(cursor.getString(9));
    }

    @Override
    public String toString() {
        return "WorkSpecToolRequestParamsDto{" +
                "id=" + id +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", actionSpecId=" + actionSpecId +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                ", sourceFieldType=" + sourceFieldType +
                ", valueType=" + valueType +
                ", required=" + required +
                ", errorMessage='" + errorMessage + '\'' +
                ", conditionBased=" + conditionBased +
                ", isSectionField=" + isSectionField +
                '}';
    }
}
