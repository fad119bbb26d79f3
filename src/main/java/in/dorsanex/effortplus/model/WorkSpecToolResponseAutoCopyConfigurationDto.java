package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Maps one auto-copy configuration from server JSON onto a database row: tool and config ids, a
 * response key path, the target action and field spec, a section flag and type codes.
 */
public class WorkSpecToolResponseAutoCopyConfigurationDto implements Serializable {

    private Long localId;
    private Long workSpecToolResponseAutoCopyConfigurationId;
    private Long workSpecToolConfigId;
    private Long mobileAppToolId;
    private String responseKeyPath;
    private Long actionSpecId;
    private String fieldSpecUniqueId;
    /**
     * Primitive, so it is never null, unlike the boxed fields.
     */
    private boolean isSectionField;
    private Long destinationFieldType;
    /**
     * Integer codes passed through unchanged from JSON to the row.
     */
    private Integer computeType;
    private Integer responseValueType;
    private String responseValueTypeExtra;

    /**
     * isSectionField is read from the JSON key "sectionField" and is false when that key is missing.
     * Any key missing from the JSON leaves its field as whatever AppUtils returns for that key.
     */
    public static WorkSpecToolResponseAutoCopyConfigurationDto fromJson(JSONObject data, Context context) {
        WorkSpecToolResponseAutoCopyConfigurationDto autoCopyConfigurationDto = new WorkSpecToolResponseAutoCopyConfigurationDto();
        // The JSON "id" becomes localId, which toContentValues writes as _id.
        autoCopyConfigurationDto.localId = AppUtils.jsonLong(data,"id");
        autoCopyConfigurationDto.workSpecToolResponseAutoCopyConfigurationId = AppUtils.jsonLong(data,"workSpecToolResponseAutoCopyConfigurationId");
        autoCopyConfigurationDto.workSpecToolConfigId = AppUtils.jsonLong(data,"workSpecToolConfigId");
        autoCopyConfigurationDto.mobileAppToolId = AppUtils.jsonLong(data,"mobileAppToolId");
        autoCopyConfigurationDto.responseKeyPath = AppUtils.jsonString(data,"responseKeyPath");
        autoCopyConfigurationDto.actionSpecId = AppUtils.jsonLong(data,"actionSpecId");
        autoCopyConfigurationDto.fieldSpecUniqueId = AppUtils.jsonString(data,"fieldSpecUniqueId");
        // optBoolean also accepts the string "true", so a value of "true" as text reads as true.
        autoCopyConfigurationDto.isSectionField = data.optBoolean("sectionField");
        autoCopyConfigurationDto.destinationFieldType = AppUtils.jsonLong(data,"destinationFieldType");
        autoCopyConfigurationDto.computeType = AppUtils.jsonInteger(data,"computeType");
        autoCopyConfigurationDto.responseValueType = AppUtils.jsonInteger(data,"responseValueType");
        autoCopyConfigurationDto.responseValueTypeExtra = AppUtils.jsonString(data,"responseValueTypeExtra");

        return autoCopyConfigurationDto;
    }

    /**
     * Adds to the given values, or a new ContentValues when null. _id is written only when localId
     * is known, so a DTO without one lets the database assign the key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "work_spec_tool_response_auto_copy_configuration_id", workSpecToolResponseAutoCopyConfigurationId);
        AppUtils.putLong(values, "work_spec_tool_config_id", workSpecToolConfigId);
        AppUtils.putLong(values, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putString(values, "response_key_path", responseKeyPath);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);
        // isSectionField is always written. Rows built from JSON store the value read by fromJson.
        AppUtils.putBoolean(values, "is_section_field", isSectionField);
        AppUtils.putLong(values, "destination_field_type", destinationFieldType);
        // The two Integer codes go through putInteger; destinationFieldType, a Long, goes through
        // putLong.
        AppUtils.putInteger(values, "compute_type", computeType);
        AppUtils.putInteger(values, "response_value_type", responseValueType);
        AppUtils.putString(values, "response_value_type_extra", responseValueTypeExtra);
        return values;
    }

    public Long getLocalId() {
        return this.localId;
    }

    /**
     * Lists every field, including the id shown as id.
     */
    @Override
    public String toString() {
        return "WorkSpecToolResponseAutoCopyConfigurationDto{" +
                "id=" + localId +
                ", workSpecToolResponseAutoCopyConfigurationId=" + workSpecToolResponseAutoCopyConfigurationId +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", mobileAppToolId=" + mobileAppToolId +
                ", responseKeyPath='" + responseKeyPath + '\'' +
                ", actionSpecId=" + actionSpecId +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                ", isSectionField=" + isSectionField +
                ", destinationFieldType=" + destinationFieldType +
                ", computeType=" + computeType +
                ", responseValueType=" + responseValueType +
                ", responseValueTypeExtra=" + responseValueTypeExtra +
                '}';
    }
}
