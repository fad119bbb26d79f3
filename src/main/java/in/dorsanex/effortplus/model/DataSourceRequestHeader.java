/*
 * DataSourceRequestHeader models one header entry of a form spec data source request, linking a
 * header name and text to a field spec and entity spec. fromJson fills it from server JSON,
 * toContentValues turns it into a row keyed by column name, and readFromCursor reads that row back
 * by column index. The indexes 0 to 9 follow the key order that toContentValues writes.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class DataSourceRequestHeader implements Serializable {
    private Long id;

    private Long formSpecDataSourceId;

    private String headerName;

    private String headerText;

    private Boolean isListItem;

    private String fieldSpecUniqueId;

    private Long entityFieldSpecId;

    private Long entitySpecId;

    private Boolean isStatic;

    private Long fieldType;

    /**
     * The server sends the id under "dataSourceRequestHeaderId", and it is stored here as id.
     * Every other field comes from the JSON key of the same name.
     */
    public static DataSourceRequestHeader fromJson(JSONObject jsonObject, Context context) {
        DataSourceRequestHeader dsrh = new DataSourceRequestHeader();

        dsrh.id = AppUtils.optLong(jsonObject, "dataSourceRequestHeaderId");

        dsrh.formSpecDataSourceId = AppUtils.optLong(jsonObject, "formSpecDataSourceId");

        dsrh.headerName = AppUtils.optString(jsonObject, "headerName");

        dsrh.headerText = AppUtils.optString(jsonObject, "headerText");

        dsrh.isListItem = AppUtils.optBoolean(jsonObject, "isListItem");

        dsrh.fieldSpecUniqueId = AppUtils.optString(jsonObject, "fieldSpecUniqueId");

        dsrh.entityFieldSpecId = AppUtils.optLong(jsonObject, "entityFieldSpecId");

        dsrh.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");

        dsrh.isStatic = AppUtils.optBoolean(jsonObject, "isStatic");

        dsrh.fieldType = AppUtils.optLong(jsonObject, "fieldType");

        return dsrh;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();

        // When id is null, the _id key is left out instead of being written as null.
        if (id != null)
            contentValues.put("_id", id);
        AppUtils.putLong(contentValues, "form_spec_data_source_id", formSpecDataSourceId);
        AppUtils.putString(contentValues, "header_name", headerName);
        AppUtils.putString(contentValues, "header_text", headerText);
        AppUtils.putBoolean(contentValues, "is_list_item", isListItem);
        AppUtils.putString(contentValues, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putLong(contentValues, "entity_field_spec_id", entityFieldSpecId);
        AppUtils.putLong(contentValues, "entity_spec_id", entitySpecId);
        AppUtils.putBoolean(contentValues, "is_static", isStatic);
        AppUtils.putLong(contentValues, "field_type", fieldType);

        return contentValues;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderText() {
        return headerText;
    }

    public Long getId() {
        return id;
    }

    /**
     * A missing isStatic value counts as false, and the result is a primitive, so callers never
     * unbox null.
     */
    public boolean isStatic() {
        return isStatic != null && isStatic;
    }

    /**
     * Column layout: 0 _id, 1 form_spec_data_source_id, 2 header_name, 3 header_text, 4
     * is_list_item, 5 field_spec_unique_id, 6 entity_field_spec_id, 7 entity_spec_id, 8 is_static,
     * 9 field_type. Each field reads its own index, so the order of the assignments does not
     * matter.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecDataSourceId = cursor.isNull(1) ? null : cursor.getLong(1);
        headerText = cursor.getString(3);
        headerName = cursor.getString(2);
        // Text other than "true", in any letter case, parses as false, while a SQL null stays
        // null.
        isListItem = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        fieldSpecUniqueId = cursor.getString(5);
        entityFieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        entitySpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        fieldType = cursor.isNull(9) ? null : cursor.getLong(9);
        isStatic = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
    }

    @Override
    public String toString() {
        return "DataSourceRequestHeader [id=" + id + ", formSpecDataSourceId=" + formSpecDataSourceId +
                ", headerName=" + headerName + ", headerText=" + headerText + ", isListItem=" + isListItem +
                ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", entityFieldSpecId=" + entityFieldSpecId + ", entitySpecId=" + entitySpecId +
                ", isStatic=" + isStatic + ", fieldType=" + fieldType + "]";
    }
}
