/*
 * Holds one data-source definition for a form spec (URL, method type and response content type)
 * and moves it between three forms. fromJson builds it from JSON, toContentValues turns it into a
 * row, and readFromCursor fills it from a query row. readFromCursor reads by position in the same
 * order toContentValues writes: _id, name, form_spec_unique_id, response_content_type, url,
 * method_type, deleted, section_spec_id. Any query feeding it must project the columns in that
 * order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormSpecDataSource implements Serializable {

    static public FormSpecDataSource fromJson(JSONObject json, Context context) {
        FormSpecDataSource formSpecDataSource = new FormSpecDataSource();
        formSpecDataSource.formSpecDataSourceId = AppUtils.optLong(json, "formSpecDataSourceId");
        formSpecDataSource.dataSourceName = AppUtils.optString(json, "dataSourceName");
        formSpecDataSource.formSpecUniqueId = AppUtils.optString(json, "formSpecUniqueId");
        formSpecDataSource.responseContentType = AppUtils.optString(json, "responseContentType");
        formSpecDataSource.url = AppUtils.optString(json, "url");
        formSpecDataSource.methodType = AppUtils.optString(json, "methodType");
        Boolean deleted = AppUtils.optBoolean(json, "deleted");
        // A missing or null deleted flag becomes false, so a JSON-built source always has a
        // non-null flag: null gives false, true gives true and false gives false.
        formSpecDataSource.deleted = deleted != null && deleted ? deleted.booleanValue() : false;
        formSpecDataSource.sectionSpecId = AppUtils.optLong(json, "sectionSpecId");
        return formSpecDataSource;
    }

    private Long formSpecDataSourceId;
    private String dataSourceName;
    private String formSpecUniqueId;
    private String responseContentType;
    private String url;
    private String methodType;
    private Boolean deleted;
    private Long sectionSpecId;

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id is put only when an id is known, so a source without one is written with no _id
        // entry.
        if (formSpecDataSourceId != null) {
            values.put("_id", formSpecDataSourceId);
        }
        AppUtils.putString(values, "name", dataSourceName);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(values, "response_content_type", responseContentType);
        AppUtils.putString(values, "url", url);
        AppUtils.putString(values, "method_type", methodType);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        return values;
    }

    public Long getFormSpecDataSourceId() {
        return formSpecDataSourceId;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public String getUrl() {
        return url;
    }

    public void readFromCursor(Cursor cursor) {
        // Each numeric column is checked with isNull first, so SQL NULL stays null instead of
        // being read as a number.
        formSpecDataSourceId = cursor.isNull(0) ? null : cursor.getLong(0);
        dataSourceName = cursor.getString(1);
        formSpecUniqueId = cursor.getString(2);
        responseContentType = cursor.getString(3);
        url = cursor.getString(4);
        methodType = cursor.getString(5);
        // The flag is read as text and parsed with Boolean.parseBoolean. Only "true" in any letter
        // case yields true, any other non-null text yields false, and NULL stays null.
        deleted = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        sectionSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
    }

    @Override
    public String toString() {
        return "FormSpecDataSource [id=" + formSpecDataSourceId + ", name=" + dataSourceName + ", formSpecUniqueId=" + formSpecUniqueId + ", responseContentType=" + responseContentType
                + ", url=" + url + ", methodType=" + methodType + ", deleted=" + deleted + ", sectionSpecId=" + sectionSpecId + "]";
    }

}
