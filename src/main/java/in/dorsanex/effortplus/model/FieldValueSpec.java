/*
 * Holds one value of a field spec: fromJson builds a fresh object whose local id is the server's
 * valueId, and toContentValues turns it into a row.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FieldValueSpec implements Serializable {

    private Long localId;
    private Long fieldSpecId;
    private String value;

    public static FieldValueSpec fromJson(final JSONObject json, Context context) {
        FieldValueSpec fieldValueSpec = new FieldValueSpec();
        // The server's valueId is used directly as the local id, so the stored row's _id equals
        // it.
        fieldValueSpec.localId = AppUtils.getNullableLong(json, "valueId");
        fieldValueSpec.fieldSpecId = AppUtils.getNullableLong(json, "fieldSpecId");
        fieldValueSpec.value = AppUtils.getNullableString(json, "value");
        return fieldValueSpec;
    }

    /**
     * Fills the given ContentValues or a new one, adds _id only when a local id exists, and
     * returns the instance.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "field_spec_id", fieldSpecId);
        AppUtils.putString(contentValues, "value", value);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    @Override
    public String toString() {
        return "FieldValueSpec [id=" + localId + ", fieldSpecId=" + fieldSpecId + ", value=" + value + "]";
    }

}
