/*
 * Maps one record linking a form spec and a section field spec to a display label, with company id
 * and timestamps, from server JSON onto a database row through toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FieldBasedAutoSectionInstance implements Serializable {

    private Long localId;
    private String formSpecUniqueId;
    private String formSectionFieldSpecUniqueId;
    private String displayLabel;
    private Long companyId;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * The JSON "id" becomes localId and is later written as _id, so the local row key is the
     * server's id. Each field comes from the AppUtils helper for its type.
     */
    public static FieldBasedAutoSectionInstance fromJson(JSONObject json, Context context) {

        FieldBasedAutoSectionInstance fieldBasedAutoSectionInstance = new FieldBasedAutoSectionInstance();
        fieldBasedAutoSectionInstance.localId = AppUtils.jsonLong(json, "id");
        fieldBasedAutoSectionInstance.formSpecUniqueId = AppUtils.jsonString(json, "formSpecUniqueId");
        fieldBasedAutoSectionInstance.formSectionFieldSpecUniqueId = AppUtils.jsonString(json, "formSectionFieldSpecUniqueId");
        fieldBasedAutoSectionInstance.displayLabel = AppUtils.jsonString(json, "displayLabel");
        fieldBasedAutoSectionInstance.companyId = AppUtils.jsonLong(json, "companyId");
        fieldBasedAutoSectionInstance.createdTime = AppUtils.jsonDate(json, "createdTime");
        fieldBasedAutoSectionInstance.modifiedTime = AppUtils.jsonDate(json, "modifiedTime");
        return fieldBasedAutoSectionInstance;
    }

    /**
     * Adds to the given values, or a new ContentValues when null. _id goes through
     * AppUtils.putLong like every other field, with no separate null check as in the sibling
     * models.
     */
    public ContentValues toContentValues(ContentValues values) {

        if (values == null) {
            values = new ContentValues();
        }

        AppUtils.putLong(values, "_id", localId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(values, "form_section_field_spec_unique_id", formSectionFieldSpecUniqueId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putString(values, "display_label", displayLabel);
        return values;

    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Leaves out the created and modified times.
     */
    @Override
    public String toString() {
        return "FieldBasedAutoSectionInstance{" +
                "formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", formSectionFieldSpecUniqueId=" + formSectionFieldSpecUniqueId +
                ", displayLabel=" + displayLabel +
                ", companyId=" + companyId +
                ", id=" + localId +
                '}';
    }
}
