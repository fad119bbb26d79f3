/*
 * Describes one rule that ties a form field to a background colour through a dependency type, a
 * condition, values and two field expressions. fromJson builds the rule from server JSON,
 * toContentValues writes it as a table row, and readFromCursor loads it back from a row whose
 * fourteen columns start with the local row id. The server id is kept apart from the local id:
 * JSON supplies id, which goes to remote_id, while localId is set only by readFromCursor.
 * getFirstSelector and getSecondSelector return the same values as getFieldExpression1 and
 * getFieldExpression2.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("all")
public class FormFieldColorDependencyCriteria implements Serializable {


    /**
     * Local row id. fromJson never sets it, so it stays null for objects built from JSON.
     */
    private Long localId;
    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private Integer fieldType;
    private Integer dependencyType;
    private String targetFieldExpression;
    private String value;
    private String otherValue;
    private Integer fieldDataType;
    private Integer condition;
    private String backgroundColor;
    private String fieldExpression1;
    private String fieldExpression2;


    /**
     * Returns null for a null object rather than an empty instance, so a caller that passes null
     * must handle a null result. Integer fields are read with optInteger and the ids with optLong,
     * matching the field types.
     */
    public static FormFieldColorDependencyCriteria fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null)
            return null;

        FormFieldColorDependencyCriteria dependencyCriteria = new FormFieldColorDependencyCriteria();

        dependencyCriteria.id = AppUtils.optLong(jsonObject, "id");
        dependencyCriteria.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        dependencyCriteria.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        dependencyCriteria.fieldType = AppUtils.optInteger(jsonObject, "fieldType");
        dependencyCriteria.dependencyType = AppUtils.optInteger(jsonObject, "dependencyType");

        dependencyCriteria.targetFieldExpression = AppUtils.optString(jsonObject,
                "targetFieldExpression");
        dependencyCriteria.value = AppUtils.optString(jsonObject, "value");
        dependencyCriteria.otherValue = AppUtils.optString(jsonObject,
                "otherValue");
        dependencyCriteria.fieldDataType = AppUtils.optInteger(jsonObject,
                "fieldDataType");

        dependencyCriteria.condition = AppUtils.optInteger(jsonObject,
                "condition");

        dependencyCriteria.backgroundColor = AppUtils.optString(jsonObject,
                "backgroundColor");

        dependencyCriteria.fieldExpression1 = AppUtils.optString(jsonObject,
                "fieldExpression1");

        dependencyCriteria.fieldExpression2 = AppUtils.optString(jsonObject,
                "fieldExpression2");


        return dependencyCriteria;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Integer getCondition() {
        return condition;
    }

    /**
     * Reuses the passed ContentValues when it is non-null and returns it. After the optional _id,
     * the keys follow the column order readFromCursor expects.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();

        // _id is written only when a local id exists, so values built from a JSON-made object
        // carry no _id key at all. An object read back through readFromCursor keeps its row id.
        if (localId != null) {
            values.put("_id", localId);
        }

        AppUtils.putLong(values, "remote_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "field_type", fieldType);
        AppUtils.putInteger(values, "dependency_type", dependencyType);
        AppUtils.putString(values, "target_field_expression", targetFieldExpression);
        AppUtils.putString(values, "value", value);
        AppUtils.putString(values, "other_value", otherValue);
        AppUtils.putInteger(values, "field_data_type", fieldDataType);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putString(values, "background_color", backgroundColor);
        AppUtils.putString(values, "field_expression_1", fieldExpression1);
        AppUtils.putString(values, "field_expression_2", fieldExpression2);

        return values;
    }

    public Integer getDependencyType() {
        return dependencyType;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public String getFieldExpression1() {
        return fieldExpression1;
    }

    public String getFieldExpression2() {
        return fieldExpression2;
    }

    public Long getId() {
        return id;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getOtherValue() {
        return otherValue;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads fourteen columns by position from the current row: localId at 0, the remote id at 1,
     * then the remaining fields in the order toContentValues writes them, ending with
     * fieldExpression2 at 13. Every column is null-checked, so a NULL column becomes a null field
     * rather than whatever default the cursor getter would return.
     */
    public void readFromCursor(Cursor cursor) {
        int index = 0;

        localId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        id = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        formSpecId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        fieldSpecId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        fieldType = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        dependencyType = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        targetFieldExpression = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        value = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        otherValue = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        fieldDataType = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        condition = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        backgroundColor = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        fieldExpression1 = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        fieldExpression2 = cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FormFieldColorDependencyCriteria{, localId=");
        sb.append(localId);
        sb.append(", id=").append(id);
        sb.append(", formSpecId=").append(formSpecId);
        sb.append(", fieldSpecId=").append(fieldSpecId);
        sb.append(", fieldType=").append(fieldType);
        sb.append(", dependencyType=").append(dependencyType);
        sb.append(", targetFieldExpression='").append(targetFieldExpression).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", otherValue='").append(otherValue).append('\'');
        sb.append(", fieldDataType=").append(fieldDataType);
        sb.append(", condition=").append(condition);
        sb.append(", backgroundColor=").append(backgroundColor);
        sb.append(", fieldExpression1=").append(fieldExpression1);
        sb.append(", fieldExpression2=").append(fieldExpression2);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Same value as getFieldExpression1; both return fieldExpression1.
     */
    public String getFirstSelector() {
        return fieldExpression1;
    }

    /**
     * Same value as getFieldExpression2; both return fieldExpression2.
     */
    public String getSecondSelector() {
        return fieldExpression2;
    }
}
