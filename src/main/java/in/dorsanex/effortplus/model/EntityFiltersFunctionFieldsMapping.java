/*
 * Carries one mapping that links a form function's parameter to a field and to a source
 * expression, each with its own type codes. fromJson reads the server's JSON keys into fields, and
 * toContentValues writes the same values under table column names that often differ from those
 * keys. The server's "id" is kept as remoteId, while localId never comes from JSON and is set only
 * through setLocalId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class EntityFiltersFunctionFieldsMapping implements Serializable {

    private Long localId;
    private Long remoteId;
    private String formSpecUniqueId;
    private String functionName;
    private String fieldExpression;
    private Integer fieldType;
    private Integer fieldDataType;
    private String paramName;
    private Integer paramDataType;
    private Integer sourceType;
    private String sourceFieldExpression;
    private Integer sourceDataType;
    private Date createdTime;
    private Long createdBy;


    /**
     * A null object yields null rather than an empty mapping, so callers must null-check the
     * result. Every field except localId is taken from the matching JSON key.
     */
    public static EntityFiltersFunctionFieldsMapping fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        EntityFiltersFunctionFieldsMapping mapping = new EntityFiltersFunctionFieldsMapping();
        // The server id goes into remoteId, not localId, so the server key and the local row key
        // stay separate.
        mapping.remoteId = AppUtils.getJsonLong(json, "id");
        mapping.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        mapping.functionName = AppUtils.getJsonString(json, "functionName");
        mapping.fieldExpression = AppUtils.getJsonString(json, "fieldExpression");
        mapping.fieldType = AppUtils.getJsonInteger(json, "fieldType");
        mapping.fieldDataType = AppUtils.getJsonInteger(json, "fieldDataType");
        mapping.paramName = AppUtils.getJsonString(json, "paramName");
        mapping.paramDataType = AppUtils.getJsonInteger(json, "paramDataType");
        mapping.sourceType = AppUtils.getJsonInteger(json, "sourceType");
        mapping.sourceFieldExpression = AppUtils.getJsonString(json, "sourceFieldExpression");
        mapping.sourceDataType = AppUtils.getJsonInteger(json, "sourceDataType");
        mapping.createdTime = AppUtils.getJsonDate(json, "createdTime");
        mapping.createdBy = AppUtils.getJsonLong(json, "createdBy");
        return mapping;
    }

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, and returns it. Each
     * column goes through an AppUtils put helper chosen by the field's type.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // "_id" is added only when localId is set. A mapping fresh from fromJson has no localId,
        // so inserting its values lets the table assign the key.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(values, "function_name", functionName);
        AppUtils.putString(values, "field_expression", fieldExpression);
        // The two integer codes are easy to swap. fieldType is stored in form_field_datatype and
        // fieldDataType in field_datatype, so exchanging these lines would mix up the two columns.
        AppUtils.putInteger(values, "form_field_datatype", fieldType);
        AppUtils.putInteger(values, "field_datatype", fieldDataType);
        // The JSON keys paramName and paramDataType map to the columns parameter_name and
        // parameter_datatype.
        AppUtils.putString(values, "parameter_name", paramName);
        AppUtils.putInteger(values, "parameter_datatype", paramDataType);
        AppUtils.putInteger(values, "source_type", sourceType);
        AppUtils.putString(values, "source_field_expression", sourceFieldExpression);
        AppUtils.putInteger(values, "source_data_type", sourceDataType);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putLong(values, "created_by", createdBy);
        return values;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * paramName is printed as "parameterName" and paramDataType under the exact label
     * "paramterDataType", so log output uses those labels instead of the field names.
     */
    @Override
    public String toString() {
        return "EntityFiltersFunctionFieldsMapping{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", functionName='" + functionName + '\'' +
                ", fieldExpression='" + fieldExpression + '\'' +
                ", fieldType=" + fieldType +
                ", fieldDataType=" + fieldDataType +
                ", parameterName='" + paramName + '\'' +
                ", paramterDataType=" + paramDataType +
                ", sourceType=" + sourceType +
                ", sourceFieldExpression='" + sourceFieldExpression + '\'' +
                ", sourceDataType=" + sourceDataType +
                ", createdTime=" + createdTime +
                ", createdBy=" + createdBy +
                '}';
    }
}
