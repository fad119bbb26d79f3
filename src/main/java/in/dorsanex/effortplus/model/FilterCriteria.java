/*
 * Carries one list-filter criterion from server JSON into list_filtering_criterias and back, and
 * then through the form that resolves it. After readCursor, callers read the selector through any
 * of several getters that all return referenceFieldExpressionId. They write the resolved value
 * into value through setValue or setReferenceFieldValue and may set a displayValue. The value,
 * condition and list field spec id then serve the list query.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * One filtering criterion of a list field, stored in list_filtering_criterias: the list field
 * spec to compare, the condition code, and the form field (by its reference expression, a
 * selector such as "abc" or "abc_42") whose value is compared. The value is resolved on the form
 * before the list is queried. Columns are read by position in the order of toContentValues.
 */
public class FilterCriteria implements Serializable {
    private Long id;
    private String value;
    private Integer type;
    private Integer condition;
    private Long fieldSpecId;
    private Long formSpecId;
    private Long listFieldSpecId;
    private String referenceFieldExpressionId;
    private Long valueFormat;
    // resolved on the form, not stored
    private String displayValue;

    /**
     * Every JSON key has the field's own name, and displayValue is never read from JSON.
     */
    public static FilterCriteria fromJson(JSONObject jsonObject, Context context) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.id = AppUtils.optLong(jsonObject, "id");
        criteria.value = AppUtils.optString(jsonObject, "value");
        criteria.type = AppUtils.optInteger(jsonObject, "type");
        criteria.condition = AppUtils.optInteger(jsonObject, "condition");
        criteria.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        criteria.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        criteria.listFieldSpecId = AppUtils.optLong(jsonObject, "listFieldSpecId");
        criteria.referenceFieldExpressionId = AppUtils.optString(jsonObject, "referenceFieldExpressionId");
        criteria.valueFormat = AppUtils.optLong(jsonObject, "valueFormat");
        return criteria;
    }

    /**
     * displayValue is not written, so it is lost once a criterion is stored and read back. Writing
     * after the value has been resolved stores the resolved value, because the setters overwrite
     * value itself. _id is added only for a known id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putString(values, "value", value);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "list_field_spec_id", listFieldSpecId);
        AppUtils.putString(values, "reference_field_expression_id", referenceFieldExpressionId);
        AppUtils.putLong(values, "value_format", valueFormat);
        return values;
    }

    /**
     * Reads nine columns, 0 to 8, in the order toContentValues writes them, and leaves
     * displayValue as it was.
     */
    public void readCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        value = cursor.getString(1);
        type = cursor.isNull(2) ? null : cursor.getInt(2);
        condition = cursor.isNull(3) ? null : cursor.getInt(3);
        fieldSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        formSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        listFieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        referenceFieldExpressionId = cursor.getString(7);
        valueFormat = cursor.isNull(8) ? null : cursor.getLong(8);
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * setValue and setReferenceFieldValue both replace value, the same field the server's value
     * arrived in.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void setReferenceFieldValue(String value) {
        this.value = value;
    }

    public Integer getCondition() {
        return condition;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    /**
     * getFieldSpecId, getReferenceFieldSpecId and getTargetFieldSpecId all return fieldSpecId;
     * only getEntityFieldSpecId gives listFieldSpecId.
     */
    public Long getReferenceFieldSpecId() {
        return fieldSpecId;
    }

    public Long getTargetFieldSpecId() {
        return fieldSpecId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Long getEntityFieldSpecId() {
        return listFieldSpecId;
    }

    /**
     * getSelector, getValueSource, getSourceFieldKey, getFieldName and getReferenceFieldLabel all
     * return referenceFieldExpressionId under different names.
     */
    public String getSelector() {
        return referenceFieldExpressionId;
    }

    public String getValueSource() {
        return referenceFieldExpressionId;
    }

    public String getSourceFieldKey() {
        return referenceFieldExpressionId;
    }

    public String getFieldName() {
        return referenceFieldExpressionId;
    }

    public String getReferenceFieldLabel() {
        return referenceFieldExpressionId;
    }

    /** The record id in a reference expression of the form "selector_id", else null. */
    public Long getEntityId() {
        // An expression without an underscore holds no record id, so "abc" gives null here.
        if (referenceFieldExpressionId == null || !referenceFieldExpressionId.contains("_")) {
            return null;
        }
        try {
            // Takes the piece after the first underscore. "abc_42" gives 42 and "_42" also gives
            // 42. "a_b_7" takes "b", which fails to parse and gives null below.
            return Long.valueOf(referenceFieldExpressionId.split("_")[1]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long getValueFormat() {
        return valueFormat;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
