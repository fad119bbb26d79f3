/*
 * Carries one field validation rule between the server, the field_validation_criterias table and
 * its callers. fromJson copies the server's JSON keys into fourteen fields, toContentValues writes
 * them under snake-case column names, and fromCursor reads them back by position. The getters then
 * hand out the condition, the compare values and selectors, the combine type, the severity and the
 * message.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * A validation rule of a form field, stored in field_validation_criterias: the condition code, the
 * value or value id (or the selector of the field holding it) to compare with, an end value or
 * end selector for ranges, how the rules of one field combine (0 any, else all), the severity (2
 * only informs) and the message. Columns are read by position in the order of toContentValues.
 */
public class FieldValidationCriteria implements Serializable {
    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private Boolean sectionField;
    private Integer condition;
    private String numberOfDays;
    private String value;
    private Long valueId;
    private String selector;
    private String endValue;
    private String endSelector;
    private Integer combineType;
    private Integer severity;
    private String errorMessage;

    /**
     * The key isSectionField fills sectionField, and every other key has the field's own name.
     */
    public static FieldValidationCriteria fromJson(JSONObject jsonObject, Context context) {
        FieldValidationCriteria fieldValidationCriteria = new FieldValidationCriteria();
        fieldValidationCriteria.id = AppUtils.optLong(jsonObject, "id");
        fieldValidationCriteria.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        fieldValidationCriteria.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        fieldValidationCriteria.sectionField = AppUtils.optBoolean(jsonObject, "isSectionField");
        fieldValidationCriteria.condition = AppUtils.optInteger(jsonObject, "condition");
        fieldValidationCriteria.numberOfDays = AppUtils.optString(jsonObject, "numberOfDays");
        fieldValidationCriteria.value = AppUtils.optString(jsonObject, "value");
        fieldValidationCriteria.valueId = AppUtils.optLong(jsonObject, "valueId");
        fieldValidationCriteria.selector = AppUtils.optString(jsonObject, "selector");
        fieldValidationCriteria.endValue = AppUtils.optString(jsonObject, "endValue");
        fieldValidationCriteria.endSelector = AppUtils.optString(jsonObject, "endSelector");
        fieldValidationCriteria.combineType = AppUtils.optInteger(jsonObject, "combineType");
        fieldValidationCriteria.severity = AppUtils.optInteger(jsonObject, "severity");
        fieldValidationCriteria.errorMessage = AppUtils.optString(jsonObject, "errorMessage");
        return fieldValidationCriteria;
    }

    /**
     * Returns the passed ContentValues filled in, or a new one when null. When id is null no _id
     * is put, so an instance reused from an earlier row still carries that row's _id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putBoolean(values, "is_section_field", sectionField);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putString(values, "number_of_days", numberOfDays);
        AppUtils.putString(values, "value", value);
        AppUtils.putLong(values, "value_id", valueId);
        AppUtils.putString(values, "selector", selector);
        AppUtils.putString(values, "end_value", endValue);
        AppUtils.putString(values, "end_selector", endSelector);
        AppUtils.putInteger(values, "combine_type", combineType);
        AppUtils.putInteger(values, "severity", severity);
        AppUtils.putString(values, "error_message", errorMessage);
        return values;
    }

    /**
     * Each nullable number is guarded with isNull, so a null column stays null. sectionField is
     * true only when the column text is true in any case, so text such as 1 reads as false.
     * numberOfDays is read as text, the same way it is written. Column 4 is condition and column
     * 11 is the combine type, so swapping columns in the query would swap these codes without any
     * error.
     */
    public void fromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        sectionField = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        condition = cursor.isNull(4) ? null : cursor.getInt(4);
        numberOfDays = cursor.getString(5);
        value = cursor.getString(6);
        valueId = cursor.isNull(7) ? null : cursor.getLong(7);
        selector = cursor.getString(8);
        endValue = cursor.getString(9);
        endSelector = cursor.getString(10);
        combineType = cursor.isNull(11) ? null : cursor.getInt(11);
        severity = cursor.isNull(12) ? null : cursor.getInt(12);
        errorMessage = cursor.getString(13);
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the condition code; the rule has no separate type field.
     */
    public Integer getType() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public Long getValueId() {
        return valueId;
    }

    public String getSelector() {
        return selector;
    }

    public String getEndValue() {
        return endValue;
    }

    public String getEndSelector() {
        return endSelector;
    }

    /**
     * Maps a missing combine type to 0, so a rule stored without one combines with its field's
     * other rules the way 0 does. For example, a null column gives 0 and a stored 1 gives 1.
     */
    public int getCombineType() {
        return combineType == null ? 0 : combineType;
    }

    /**
     * May return null when the server sent no severity, unlike getCombineType, which falls back to
     * a default.
     */
    public Integer getSeverity() {
        return severity;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
