/*
 * Maps one request parameter of a mobile app tool from server JSON into a ContentValues row. Each
 * parameter links a tool id to a parameter name, its text and a field spec unique id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("serial")
public class MobileAppToolRequestParam implements Serializable {

    private Long id;
    private Long mobileAppToolId;
    private String paramName;
    private String paramText;
    private String fieldSpecUniqueId;


    public static MobileAppToolRequestParam fromJson(JSONObject jobj, Context context) {
        MobileAppToolRequestParam dto = new MobileAppToolRequestParam();

        // The JSON key for the id starts with a capital letter, unlike the other keys. JSON keys
        // are case-sensitive, so this spelling must match the payload exactly.
        dto.id = AppUtils.optLong(jobj, "MobileAppToolRequestParamId");
        dto.mobileAppToolId = AppUtils.optLong(jobj, "mobileAppToolId");
        dto.paramName = AppUtils.optString(jobj, "paramName");
        dto.paramText = AppUtils.optString(jobj, "paramText");
        dto.fieldSpecUniqueId = AppUtils.optString(jobj, "fieldSpecUniqueId");

        return dto;
    }

    /**
     * Reuses the passed ContentValues when it is non-null and returns the instance written to.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();

        // The id is stored as _id only when present, so a parameter without an id produces values
        // with no _id key.
        if (id != null) {
            values.put("_id", id);
        }

        AppUtils.putLong(values, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putString(values, "param_name", paramName);
        AppUtils.putString(values, "param_text", paramText);
        AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);

        return values;
    }


    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MobileAppToolRequestParam{");
        sb.append("id=").append(id);
        sb.append(", mobileAppToolId=").append(mobileAppToolId);
        sb.append(", paramName='").append(paramName).append('\'');
        sb.append(", paramText='").append(paramText).append('\'');
        sb.append(", fieldSpecUniqueId='").append(fieldSpecUniqueId).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
