/*
 * Holds one employee field filter and converts it between a server JSON object, a ContentValues
 * row and a Cursor row. fromJson returns null for a null object and otherwise fills every field
 * but id, which comes only from setId or readFromCursor. toContentValues writes _id when set, then
 * ten columns in the same order readFromCursor reads them by position, so a query feeding
 * readFromCursor must select _id followed by those columns in that order. getSelectedItems and
 * getEmpGroupId are second names for value and fieldOptionId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class EmployeeFieldFilter implements Serializable {
    private Long id;
    private String value;
    private Integer type;
    private Integer condition;
    private Long formSpecId;
    private Long fieldSpecId;
    private String referenceFieldExpressionId;
    private Long fieldOptionId;
    /**
     * A Long, unlike type and condition, which are Integer; stored in the filter_type column.
     */
    private Long filterType;
    private String employeeFieldExpression;
    private String employeeFieldSpecUniqueId;

    /**
     * Callers must handle a null result, which is returned when jsonObject is null. No id is taken
     * from the JSON, so the result has a null id until setId is called.
     */
    public static EmployeeFieldFilter fromJson(JSONObject jsonObject, Context context) {

        if (jsonObject == null) {
            return null;
        }
        EmployeeFieldFilter filter = new EmployeeFieldFilter();
        filter.value = AppUtils.optString(jsonObject, "value");
        filter.type = AppUtils.optInteger(jsonObject, "type");
        filter.condition = AppUtils.optInteger(jsonObject, "condition");
        filter.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        filter.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        filter.referenceFieldExpressionId = AppUtils.optString(jsonObject, "referenceFieldExpressionId");
        filter.fieldOptionId = AppUtils.optLong(jsonObject, "fieldOptionId");
        filter.filterType = AppUtils.optLong(jsonObject, "filterType");
        filter.employeeFieldExpression = AppUtils.optString(jsonObject, "employeeFieldExpression");
        filter.employeeFieldSpecUniqueId = AppUtils.optString(jsonObject, "employeeFieldSpecUniqueId");
        return filter;
    }

    public Integer getCondition() {
        return condition;
    }

    /**
     * Fills the given ContentValues or a new one. fieldOptionId is stored under
     * employee_field_option_id and employeeFieldSpecUniqueId under employee_field_spec_uniqueId,
     * so those column names do not follow the field names.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // When id is null no "_id" is written, so a reused ContentValues keeps any "_id" left from
        // an earlier row.
        Long id = this.id;
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putString(values, "value", value);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "reference_field_expression_id", referenceFieldExpressionId);
        AppUtils.putLong(values, "employee_field_option_id", fieldOptionId);
        AppUtils.putLong(values, "filter_type", filterType);
        AppUtils.putString(values, "employee_field_expression", employeeFieldExpression);
        AppUtils.putString(values, "employee_field_spec_uniqueId", employeeFieldSpecUniqueId);
        return values;
    }

    public String getEmployeeFieldSpecUniqueId() {
        return employeeFieldSpecUniqueId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Long getFilterType() {
        return filterType;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getReferenceFieldExpressionId() {
        return referenceFieldExpressionId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Every column, text ones included, is checked with isNull first, so a null column always
     * gives a null field. Positions: 0 _id, 1 value, 2 type, 3 condition, 4 formSpecId, 5
     * fieldSpecId, 6 referenceFieldExpressionId, 7 fieldOptionId, 8 filterType, 9
     * employeeFieldExpression, 10 employeeFieldSpecUniqueId.
     */
    public void readFromCursor(Cursor cursor) {
        int columnIndex = 0;
        id = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        value = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
        columnIndex++;
        type = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        condition = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        formSpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        fieldSpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        referenceFieldExpressionId = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
        columnIndex++;
        fieldOptionId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        filterType = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        employeeFieldExpression = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
        columnIndex++;
        employeeFieldSpecUniqueId = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Also changes what getSelectedItems returns, since both use the same field.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public Integer getType() {
        return type;
    }

    /** The selected items of the filter, as the comma separated ids held in its value. */
    public String getSelectedItems() {
        return value;
    }

    /** The employee group the filter picks employees from: its field option. */
    public Long getEmpGroupId() {
        // The same field that toContentValues stores as employee_field_option_id and fromJson
        // reads from "fieldOptionId".
        return fieldOptionId;
    }
}
