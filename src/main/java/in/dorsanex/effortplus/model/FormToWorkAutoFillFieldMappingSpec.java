/*
 * Holds one mapping that links a form field spec to a work field spec for auto-fill, and moves it
 * between three shapes. fromJson builds it from a server JSON object. toContentValues flattens it
 * into ContentValues keyed by column name. readFromCursor refills an existing instance from a
 * query row by column position, so the projection used to read these rows must match the positions
 * that method expects.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormToWorkAutoFillFieldMappingSpec implements Serializable {
    private Long id;
    private Long formAutoFillId;
    private String formFieldSpecUniqueId;
    private String workFieldSpecUniqueId;
    private Integer type;
    private boolean allowNull;

    /**
     * Builds a fresh instance on each call. The JSON key formToWorkAutoFillFieldId becomes the id
     * and formToWorkAutoFillId becomes the parent auto-fill id, so the object carries the server's
     * identifiers as they are.
     */
    public static FormToWorkAutoFillFieldMappingSpec fromJson(JSONObject json, Context context) {
        FormToWorkAutoFillFieldMappingSpec spec = new FormToWorkAutoFillFieldMappingSpec();
        spec.id = AppUtils.getJsonLong(json, "formToWorkAutoFillFieldId");
        spec.formAutoFillId = AppUtils.getJsonLong(json, "formToWorkAutoFillId");
        spec.formFieldSpecUniqueId = AppUtils.getJsonString(json, "formFieldSpecUniqueId");
        spec.workFieldSpecUniqueId = AppUtils.getJsonString(json, "workFieldSpecUniqueId");
        spec.type = AppUtils.getJsonInteger(json, "fieldType");
        spec.allowNull = AppUtils.getJsonBoolean(json, "allowNull");
        return spec;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    /**
     * Fills the ContentValues that is passed in, or a new one when null is passed, so a caller can
     * add its own columns first. _id is written only when an id is set, so a mapping without an id
     * contributes no _id key at all.
     */
    public ContentValues toContentValues(final ContentValues contentValues) {
        ContentValues cv = contentValues;
        if (cv == null) {
            cv = new ContentValues();
        }
        if (id != null) AppUtils.putLong(cv, "_id", id);
        AppUtils.putLong(cv, "form_auto_fill_id", formAutoFillId);
        AppUtils.putString(cv, "form_field_spec_unique_id", formFieldSpecUniqueId);
        AppUtils.putString(cv, "work_field_spec_unique_id", workFieldSpecUniqueId);
        AppUtils.putInteger(cv, "field_type", type);
        AppUtils.putBoolean(cv, "allow_null", allowNull);
        return cv;
    }

    public String getFormFieldSpecUniqueId() {
        return formFieldSpecUniqueId;
    }

    public Long getFormToWorkAutoFillFieldId() {
        return id;
    }

    public String getWorkFieldSpecUniqueId() {
        return workFieldSpecUniqueId;
    }

    /**
     * Overwrites every field from the current cursor row. A NULL in column 5 gives allowNull
     * false, and so does any text other than true (in any letter case), through
     * Boolean.parseBoolean.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formAutoFillId = cursor.isNull(1) ? null : cursor.getLong(1);
        formFieldSpecUniqueId = cursor.getString(3);
        workFieldSpecUniqueId = cursor.getString(2);
        type = cursor.isNull(4) ? null : cursor.getInt(4);
        allowNull = cursor.isNull(5) ? false : Boolean.parseBoolean(cursor.getString(5));
    }

    @Override
    public String toString() {
        return "FormToWorkAutoFillFieldMappingSpecDto{" +
                "id=" + id +
                ", formAutoFillId=" + formAutoFillId +
                ", formFieldSpecUniqueId='" + formFieldSpecUniqueId + '\'' +
                ", workFieldSpecUniqueId='" + workFieldSpecUniqueId + '\'' +
                ", type=" + type +
                ", allowNull=" + allowNull +
                '}';
    }
}
