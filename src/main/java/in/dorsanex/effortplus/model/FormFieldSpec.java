/*
 * Carries one link between a form spec and a field spec. fromJson turns a server JSON object into
 * fields, and toContentValues (or its alias getContentValues) turns those fields into database
 * columns. The two methods share only the instance fields, so the usual path is fromJson followed
 * by toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormFieldSpec implements Serializable {
    private Integer formFieldId;
    private String formSpecUniqueId;
    private String formFieldSpecUniqueId;
    private Long formSpecId;
    private Long fieldSpecId;
    private Integer validateOrder;
    private Integer visibilityOnCheckIn;

    /**
     * Builds a new record on each call; the context argument is not read.
     */
    public static FormFieldSpec fromJson(JSONObject jsonObject, Context context) {
        FormFieldSpec record = new FormFieldSpec();
        record.formFieldId = AppUtils.optIntegerValue(jsonObject,"id");
        record.formSpecUniqueId = AppUtils.optStringValue(jsonObject,"formSpecUniqueId");
        record.formFieldSpecUniqueId = AppUtils.optStringValue(jsonObject,"formFieldSpecUniqueId");
        record.formSpecId = AppUtils.optLongValue(jsonObject,"formSpecId");
        record.fieldSpecId = AppUtils.optLongValue(jsonObject,"fieldSpecId");
        // Validate order is derived from the field id
        record.validateOrder =AppUtils.toIntegerValue(record.formFieldId);
        // The key is spelled visibilityOnCheckin with a lowercase i, and toContentValues writes
        // the value to the visibility_on_check_in_summary_field column.
        record.visibilityOnCheckIn = AppUtils.optIntegerValue(jsonObject,"visibilityOnCheckin");
        return record;
    }

    /**
     * Fills the caller's ContentValues, or a new one when cv is null, and returns it. _id is put
     * only when formFieldId is set, so a null id leaves the key out instead of writing null.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if(cv == null)
            cv = new ContentValues();
        if(formFieldId != null)
            cv.put("_id",formFieldId);
        AppUtils.putStringValue(cv, "form_spec_unique_id",formSpecUniqueId);
        AppUtils.putStringValue(cv, "field_spec_unique_id",formFieldSpecUniqueId);
        AppUtils.putLongValue(cv, "form_spec_id",formSpecId);
        AppUtils.putLongValue(cv, "field_spec_id",  fieldSpecId);
        AppUtils.putIntegerValue(cv, "validate_order",  validateOrder);
        AppUtils.putIntegerValue(cv, "visibility_on_check_in_summary_field",visibilityOnCheckIn);
        return cv;
    }

    public Integer getFormFieldId() {
        return formFieldId;
    }

    public ContentValues getContentValues(ContentValues cv) {
        return toContentValues(cv);
    }
}
