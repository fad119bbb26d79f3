/*
 * Holds one filtering criterion for a custom entity and converts it between three forms: a server
 * JSON object, a ContentValues row for a local table, and a Cursor row read back from that table.
 * fromJson fills every field except the local id, which only readFromCursor sets. toContentValues
 * writes the id as "_id" when it is known, then the other twelve fields under their column names.
 * readFromCursor reads by position, not by name, in the same order toContentValues writes, so any
 * query feeding it must select those thirteen columns in exactly that order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Implements Serializable, so each field type (Long, Integer, String, boolean) must be
 * serializable too; a new field has to keep that true.
 */
public class CustomEntityFilteringCriteria implements Serializable {
    /**
     * Local row key from the "_id" column; it is null for an object built by fromJson, since only
     * readFromCursor assigns it.
     */
    private Long id;
    /**
     * Server id, read from the JSON key and written to the column both spelled
     * "customEntityFilteringCritiriaId".
     */
    private Long filteringId;
    private String value;
    private Integer type;
    private Integer condition;
    private Long fieldSpecId;
    private Long formSpecId;
    private String referenceFieldExpressionId;
    private String formFieldSpecUniqueId;
    private boolean editable;
    private Integer fieldType;
    private Integer formFieldType;
    private Long customEntitySpecId;

    /**
     * Builds a new criterion from a server object. The JSON keys are camelCase and several differ
     * from the column names used by toContentValues, e.g. "formSpecId" here becomes "form_spec_id"
     * there.
     */
    public static CustomEntityFilteringCriteria fromJson(JSONObject jsonObject, Context context) {
        CustomEntityFilteringCriteria criteria = new CustomEntityFilteringCriteria();
        criteria.filteringId = AppUtils.optLong(jsonObject, "customEntityFilteringCritiriaId");
        criteria.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        criteria.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        criteria.formFieldSpecUniqueId = AppUtils.optString(jsonObject, "formFieldSpecUniqueId");
        criteria.referenceFieldExpressionId = AppUtils.optString(jsonObject, "referenceFieldExpressionId");
        criteria.value = AppUtils.optString(jsonObject, "value");
        criteria.type = AppUtils.optInteger(jsonObject, "type");
        criteria.condition = AppUtils.optInteger(jsonObject, "condition");
        criteria.editable = AppUtils.optBoolean(jsonObject, "editable");
        criteria.fieldType = AppUtils.optInteger(jsonObject, "fieldType");
        criteria.formFieldType = AppUtils.optInteger(jsonObject, "formFieldType");
        criteria.customEntitySpecId = AppUtils.optLong(jsonObject, "customEntitySpecId");
        return criteria;
    }

    public Integer getCondition() {
        return condition;
    }

    /**
     * Fills the caller's ContentValues, or a new one when null, so one instance can be reused
     * across rows. Keys this method does not write are left as they were.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        // "_id" is written only when id is non-null, so when a ContentValues is reused for a new
        // row, any older "_id" has to be removed by the caller first.
        Long id = getId();
        if (id != null) {
            values.put("_id", id);
        }

        // Columns below follow the order readFromCursor reads them, from filteringId at position 1
        // to customEntitySpecId at 12; keep the two lists aligned when adding a field.
        AppUtils.putLong(values, "customEntityFilteringCritiriaId", filteringId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "form_field_spec_unique_id", formFieldSpecUniqueId);
        AppUtils.putString(values, "reference_field_expression_id", referenceFieldExpressionId);
        AppUtils.putString(values, "value", value);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putInteger(values, "fieldType", fieldType);
        AppUtils.putInteger(values, "formFieldType", formFieldType);
        AppUtils.putLong(values, "customEntitySpecId", customEntitySpecId);
        return values;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Long getId() {
        return id;
    }

    public String getReferenceFieldExpressionId() {
        return referenceFieldExpressionId;
    }

    public String getFormFieldSpecUniqueId() {
        return formFieldSpecUniqueId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads the cursor's current row by position: 0 is _id, 1 filteringId, 2 formSpecId, 3
     * fieldSpecId, 4 formFieldSpecUniqueId, 5 referenceFieldExpressionId, 6 value, 7 type, 8
     * condition, 9 editable, 10 fieldType, 11 formFieldType, 12 customEntitySpecId.
     */
    public void readFromCursor(Cursor cursor, Context context) {
        int columnIndex = 0;
        id = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        filteringId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        // formSpecId and fieldSpecId stay null when their column is null.
        formSpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        fieldSpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        formFieldSpecUniqueId = cursor.getString(columnIndex);
        columnIndex++;
        referenceFieldExpressionId = cursor.getString(columnIndex);
        columnIndex++;
        value = cursor.getString(columnIndex);
        columnIndex++;
        type = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        condition = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        // A null column gives false; otherwise the text must be "true" in any letter case for
        // editable to become true, so a column that reads back as "1" yields false.
        editable = cursor.isNull(columnIndex) ? false : Boolean.parseBoolean(cursor.getString(columnIndex));
        columnIndex++;
        fieldType = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        formFieldType = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
        columnIndex++;
        customEntitySpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The label for formFieldSpecUniqueId is "referenceFormFieldSpecUniqueId" and
        // customEntitySpecId prints as "customEntitySpecID", so log searches must use those
        // spellings.
        return "CustomEntityFilteringCriteria{" +
                "id=" + id +
                ", filteringId=" + filteringId +
                ", value='" + value + '\'' +
                ", type=" + type +
                ", condition=" + condition +
                ", fieldSpecId=" + fieldSpecId +
                ", formSpecId=" + formSpecId +
                ", referenceFieldExpressionId='" + referenceFieldExpressionId + '\'' +
                ", referenceFormFieldSpecUniqueId='" + formFieldSpecUniqueId + '\'' +
                ", editable=" + editable +
                ", fieldType=" + fieldType +
                ", formFieldType=" + formFieldType +
                ", customEntitySpecID=" + customEntitySpecId +
                '}';
    }
}
