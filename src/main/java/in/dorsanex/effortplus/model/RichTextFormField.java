/*
 * Holds the rich text value of one field in a filled form. It links the value to its form spec and
 * field spec, and to the form by both server id and local form id. fromJson reads the server-side
 * ids and the text; localFormId is set only through its setter, so a parsed object has none until
 * the caller supplies one. toContentValues writes all of this as a row and adds local_form_id only
 * when it is set.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class RichTextFormField implements Serializable {

    private Long richTextValueId;

    /**
     * A primitive long, so unlike the other ids it cannot be null and is 0 on a new instance until
     * assigned.
     */
    private long formSpecId;

    private Long fieldSpecId;

    private Long formId;

    private Long localFormId;

    private Long localId;

    private String value;

    public static RichTextFormField fromJson(JSONObject richTextJSONObject, Context context) {
        if (richTextJSONObject == null) {
            return null;
        }
        RichTextFormField richTextFormField = new RichTextFormField();
        richTextFormField.richTextValueId = AppUtils.getLongFromJson(richTextJSONObject, "richTextValueId");
        richTextFormField.formSpecId = AppUtils.getLongFromJson(richTextJSONObject, "formSpecId");
        richTextFormField.fieldSpecId = AppUtils.getLongFromJson(richTextJSONObject, "fieldSpecId");
        richTextFormField.formId = AppUtils.getLongFromJson(richTextJSONObject, "formId");
        richTextFormField.value = AppUtils.getStringFromJson(richTextJSONObject, "value");
        return richTextFormField;

    }

    /**
     * Fills cv, or a new ContentValues when cv is null; richTextValueId is stored as an ordinary
     * column rather than as _id.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }

        AppUtils.putLong(cv, "rich_text_value_id", richTextValueId);
        AppUtils.putLong(cv, "form_spec_id", formSpecId);
        AppUtils.putLong(cv, "field_spec_id", fieldSpecId);
        AppUtils.putLong(cv, "form_id", formId);
        // Uses a plain cv.put guarded by a null check, so a form without a local id leaves the
        // local_form_id column out of the row entirely.
        if (localFormId != null)
            cv.put("local_form_id", localFormId);
        AppUtils.putString(cv, "value", value);
        return cv;

    }

    public Long getFieldSpecId () {
        return fieldSpecId;
    }

    public Long getFormId () {
        return formId;
    }

    public Long getLocalFormId () {
        return localFormId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /**
     * Takes a primitive long to match the field, so a null cannot be passed here.
     */
    public void setFormSpecId(long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setRichTextValueId(Long richTextValueId) {
        this.richTextValueId = richTextValueId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RichTextFormFieldsDto{" +
                "localId=" + localId +
                ", richTextValueId=" + richTextValueId +
                ", formSpecId=" + formSpecId +
                ", fieldSpecId=" + fieldSpecId +
                ", formId=" + formId +
                ", localFormId=" + localFormId +
                ", value=" + value +
                '}';
    }
}
