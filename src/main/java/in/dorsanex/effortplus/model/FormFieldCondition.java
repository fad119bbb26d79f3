/*
 * Holds one condition attached to a form field spec and moves it between three shapes: a JSON
 * object read by fromJson, a ContentValues row built by toContentValues, and a Cursor row read by
 * readFromCursor. fromJson fills every field except localId, which is set only by readFromCursor
 * or setId. toContentValues includes _id only when that id is set, so a freshly parsed condition
 * yields a row with no key. readFromCursor reads columns by position, not by name, so the query
 * that produced the cursor must list them in the order that method expects.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormFieldCondition implements Serializable {

    /**
     * Row key; stays null after fromJson and is written as _id only once it has been set.
     */
    private Long localId;

    private String value;

    private Integer type;

    private Integer condition;

    private Long formSpecId;

    private Long fieldSpecId;

    private String referenceFieldExpressionId;

    private Long fieldOptionId;

    /**
     * Returns null for a null object; otherwise each of the seven JSON keys is read through
     * AppUtils into its matching field.
     */
    public static FormFieldCondition fromJson(JSONObject formFieldJSONObject, Context context) {
        if (formFieldJSONObject == null) {
            return null;
        }
        FormFieldCondition formFieldCondition = new FormFieldCondition();
        formFieldCondition.value = AppUtils.getStringFromJson(formFieldJSONObject, "value");
        formFieldCondition.type = AppUtils.getIntegerFromJson(formFieldJSONObject, "type");
        formFieldCondition.condition = AppUtils.getIntegerFromJson(formFieldJSONObject, "condition");
        formFieldCondition.formSpecId = AppUtils.getLongFromJson(formFieldJSONObject, "formSpecId");
        formFieldCondition.fieldSpecId = AppUtils.getLongFromJson(formFieldJSONObject, "fieldSpecId");
        formFieldCondition.referenceFieldExpressionId = AppUtils.getStringFromJson(formFieldJSONObject, "referenceFieldExpressionId");
        formFieldCondition.fieldOptionId = AppUtils.getLongFromJson(formFieldJSONObject, "fieldOptionId");
        return formFieldCondition;
    }

    public Integer getCondition() {
        return condition;
    }

    /**
     * Fills the given ContentValues, or a new one when cv is null, and returns it, so a caller can
     * reuse one instance across rows.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (this.localId != null) {
            cv.put("_id", this.localId);
        }
        AppUtils.putString(cv, "value", value);
        AppUtils.putInteger(cv, "type", type);
        AppUtils.putInteger(cv, "condition", condition);
        AppUtils.putLong(cv, "form_spec_id", formSpecId);
        AppUtils.putLong(cv, "field_spec_id", fieldSpecId);
        AppUtils.putString(cv, "reference_field_expression_id", referenceFieldExpressionId);
        // fieldOptionId is stored under customer_field_option_id, a column name not derived from
        // the field name.
        AppUtils.putLong(cv, "customer_field_option_id", fieldOptionId);
        return cv;
    }

    public Long getFieldSpecId() {
        return this.fieldSpecId;
    }

    public Long getId() {
        return localId;
    }

    public String getReferenceFieldExpressionId() {
        return referenceFieldExpressionId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Expects columns 0 to 7 in the order _id, value, type, condition, form spec id, field spec
     * id, reference expression id, field option id; each column is checked with isNull first so a
     * null column becomes a null field instead of a number or string.
     */
    public void readFromCursor(Cursor cursor) {
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.value = cursor.isNull(1) ? null : cursor.getString(1);
        this.type = cursor.isNull(2) ? null : cursor.getInt(2);
        this.condition = cursor.isNull(3) ? null : cursor.getInt(3);
        this.formSpecId = cursor.isNull(4) ? null :cursor.getLong(4);
        this.fieldSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        this.referenceFieldExpressionId = cursor.isNull(6) ? null : cursor.getString(6);
        this.fieldOptionId = cursor.isNull(7) ? null : cursor.getLong(7);
    }

    public void setId(Long localId) {
        this.localId = localId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
