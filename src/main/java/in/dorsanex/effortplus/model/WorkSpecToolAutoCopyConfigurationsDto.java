/*
 * Holds one auto-copy rule that names a source and a target field spec by unique id under a tool
 * configuration and an action spec, plus a value type. It converts that rule from a server JSON
 * object into a ContentValues row. The JSON "id" goes into the same field that toContentValues
 * writes as _id, so the server id becomes the row's primary key.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecToolAutoCopyConfigurationsDto implements Serializable {

    /**
     * Filled from the JSON "id" key and written as _id; it is also what getId returns.
     */
    private Long id;
    private Long workSpecToolAutoCopyConfigId;
    private Long workSpecToolConfigId;
    private Long actionSpecId;
    private String sourceFieldSpecUniqueId;
    private String targetFieldSpecUniqueId;
    private Long valueType;

    /**
     * Builds a new DTO by reading each key through an AppUtils getter, one per field; the context
     * is not used.
     */
    public static WorkSpecToolAutoCopyConfigurationsDto fromJson(JSONObject jsonObject, @SuppressWarnings("unused") Context context) {
        WorkSpecToolAutoCopyConfigurationsDto workSpecToolAutoCopyConfigurationsDto = new WorkSpecToolAutoCopyConfigurationsDto();
        workSpecToolAutoCopyConfigurationsDto.id = AppUtils.getJsonLong(jsonObject, "id");
        workSpecToolAutoCopyConfigurationsDto.workSpecToolAutoCopyConfigId = AppUtils.getJsonLong(jsonObject, "workSpecToolAutoCopyConfigId");
        workSpecToolAutoCopyConfigurationsDto.workSpecToolConfigId = AppUtils.getJsonLong(jsonObject, "workSpecToolConfigId");
        workSpecToolAutoCopyConfigurationsDto.actionSpecId = AppUtils.getJsonLong(jsonObject, "actionSpecId");
        workSpecToolAutoCopyConfigurationsDto.sourceFieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "sourceFieldSpecUniqueId");
        workSpecToolAutoCopyConfigurationsDto.targetFieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "targetFieldSpecUniqueId");
        workSpecToolAutoCopyConfigurationsDto.valueType = AppUtils.getJsonLong(jsonObject, "valueType");

        return workSpecToolAutoCopyConfigurationsDto;
    }

    /**
     * Fills the given ContentValues, or a new one when null, and returns it. _id is put only when
     * id is not null. The other six values are always passed to AppUtils, which decides how nulls
     * are stored.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (id != null) {
            contentValues.put("_id", id);
        }
        // The column key spells autocopy as one word, unlike the field name, and must match the
        // table's column exactly.
        AppUtils.putLong(contentValues, "work_spec_tool_autocopy_config_id", workSpecToolAutoCopyConfigId);
        AppUtils.putLong(contentValues, "work_spec_tool_config_id", workSpecToolConfigId);
        AppUtils.putLong(contentValues, "action_spec_id", actionSpecId);
        AppUtils.putString(contentValues, "source_field_spec_unique_id", sourceFieldSpecUniqueId);
        AppUtils.putString(contentValues, "target_field_spec_unique_id", targetFieldSpecUniqueId);
        AppUtils.putLong(contentValues, "value_type", valueType);

        return contentValues;
    }


    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkSpecToolAutoCopyConfigurationsDto{" +
                "id=" + id +
                ", workSpecToolAutoCopyConfigId=" + workSpecToolAutoCopyConfigId +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", actionSpecId=" + actionSpecId +
                ", sourceFieldSpecUniqueId='" + sourceFieldSpecUniqueId + '\'' +
                ", targetFieldSpecUniqueId='" + targetFieldSpecUniqueId + '\'' +
                ", valueType=" + valueType +
                '}';
    }
}
