/*
 * Maps one key of a data source response, located by a value path, to a form field and its field
 * type. The record moves from JSON (fromJson) to a table row (toContentValues) and back
 * (readCursor). Unlike most models here, localId is taken straight from the server's
 * "dataSourceResponseMappingId", so "_id" holds the server id. Value paths are stored with "/"
 * separators, so a path read back from the cursor is already in that form.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class DataSourceResponseMapping implements Serializable {

    private Long localId, formSpecDataSourceId, fieldType;
    private String responseFieldKey, valuePath, fieldSpecUniqueId;

    /**
     * The json argument is passed to the AppUtils helpers without a null check.
     */
    public static DataSourceResponseMapping fromJson(JSONObject json, Context context) {
        DataSourceResponseMapping dataSourceResponseMapping = new DataSourceResponseMapping();
        dataSourceResponseMapping.localId = AppUtils.optLong(json, "dataSourceResponseMappingId");
        dataSourceResponseMapping.formSpecDataSourceId = AppUtils.optLong(json, "formSpecDataSourceId");
        dataSourceResponseMapping.responseFieldKey = AppUtils.optString(json, "responseFieldKey");
        String valuePath = AppUtils.optString(json, "valuePath");
        // TextUtils.isEmpty is true for both null and "", so a missing or empty path leaves
        // valuePath null. For example, "data.items.name" is stored as "data/items/name".
        if(!TextUtils.isEmpty(valuePath)) {
            // The value path is kept with "/" as separator instead of "."
            dataSourceResponseMapping.valuePath = valuePath.replace(".", "/");
        }
        dataSourceResponseMapping.fieldSpecUniqueId = AppUtils.optString(json, "fieldSpecUniqueId");
        dataSourceResponseMapping.fieldType = AppUtils.optLong(json, "fieldType");
        return dataSourceResponseMapping;
    }

    /**
     * Reuses the given ContentValues, or creates one when null is passed. "_id" is added only when
     * localId is present.
     */
    public ContentValues toContentValues(ContentValues values) {
        if(values == null) {
            values = new ContentValues();
        }
        if (this.localId != null)
            values.put("_id", this.localId);
        AppUtils.putLong(values, "form_spec_data_source_id", this.formSpecDataSourceId);
        AppUtils.putString(values, "response_field_key", this.responseFieldKey);
        AppUtils.putString(values, "value_path", this.valuePath);
        AppUtils.putString(values, "field_spec_unique_id", this.fieldSpecUniqueId);
        AppUtils.putLong(values, "field_type", this.fieldType);
        return values;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Long getFieldType() {
        return fieldType;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getValuePath() {
        return valuePath;
    }

    /**
     * Columns are read by position: _id, form_spec_data_source_id, response_field_key, value_path,
     * field_spec_unique_id, field_type. The three text columns are read without an isNull check.
     */
    public void readCursor(Cursor cursor) {
        this.localId = (cursor.isNull(0) ? null : cursor.getLong(0));
        this.formSpecDataSourceId = (cursor.isNull(1) ? null :  cursor.getLong(1));
        this.responseFieldKey = cursor.getString(2);
        this.valuePath = cursor.getString(3);
        this.fieldSpecUniqueId = cursor.getString(4);
        this.fieldType = cursor.isNull(5) ? null : cursor.getLong(5);
    }

    @Override
    public String toString() {
        return "DataSourceResponseMapping [id=" + localId + ", formSpecDataSourceId=" + formSpecDataSourceId
                + ", responseFieldKey=" + responseFieldKey + ", valuePath=" + valuePath + ", fieldSpecUniqueId="
                + fieldSpecUniqueId + ", fieldType=" + fieldType + "]";
    }
}
