/*
 * Describes one filter condition on a form field: a value, a type code, a condition code, and
 * references to the field spec, the form spec and a referenced field or expression. fromJson
 * builds it from JSON, toContentValues writes it to a local table, and readFromCursor reads it
 * back from columns 0 to 7. setValue lets the value be replaced after the object is loaded.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormFilteringCriteria implements Serializable {
	private Long id;
	private String value;
	private Integer type;
	private Integer condition;
	private Long fieldSpecId;
	private Long formSpecId;
	private String formFieldSpecUniqueId;
	private String referenceFieldExpressionId;

	/**
	 * id is not read from JSON, so an object built here has a null id until it is loaded from a
	 * cursor.
	 */
	public static FormFilteringCriteria fromJson(JSONObject jsonObject, Context context) {
		FormFilteringCriteria formSpecMobileCriteria = new FormFilteringCriteria();
		formSpecMobileCriteria.value = AppUtils.getString(jsonObject, "value");
		formSpecMobileCriteria.formSpecId = AppUtils.getLong(jsonObject, "formSpecId");
		formSpecMobileCriteria.type = AppUtils.getInteger(jsonObject, "type");
		formSpecMobileCriteria.condition = AppUtils.getInteger(jsonObject, "condition");
		formSpecMobileCriteria.fieldSpecId = AppUtils.getLong(jsonObject, "fieldSpecId");
		formSpecMobileCriteria.formFieldSpecUniqueId = AppUtils.getString(jsonObject, "formFieldSpecUniqueId");
		formSpecMobileCriteria.referenceFieldExpressionId = AppUtils.getString(jsonObject, "referenceFieldExpressionId");
		return formSpecMobileCriteria;
	}

	public Integer getCondition() {
		return condition;
	}

	/**
	 * Reuses the given ContentValues, or creates one when values is null, and returns it so the
	 * columns can be merged into a caller's set.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		if (id != null) {
			values.put("_id", id);
		}
		AppUtils.putLong(values, "_id", id);
		AppUtils.putString(values, "value", value);
		AppUtils.putInteger(values, "type", type);
		AppUtils.putInteger(values, "condition", condition);
		AppUtils.putLong(values, "field_spec_id", fieldSpecId);
		AppUtils.putLong(values, "form_spec_id", formSpecId);
		AppUtils.putString(values, "form_field_spec_unique_id", formFieldSpecUniqueId);
		AppUtils.putString(values, "reference_field_expression_id", referenceFieldExpressionId);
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

	/**
	 * Returns formFieldSpecUniqueId, which toString also prints under the label
	 * referenceFormFieldSpecUniqueId.
	 */
	public String getReferenceFormFieldSpecUniqueId() {
		return formFieldSpecUniqueId;
	}

	public Integer getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * fieldSpecId and formSpecId are checked with isNull, so a null column is read back
	 * as null.
	 */
	public void readFromCursor(Cursor cursor, Context context) {
		this.id = cursor.isNull(0) ? null : cursor.getLong(0);
		// value, formFieldSpecUniqueId and referenceFieldExpressionId are taken directly from
		// getString, with no isNull check.
		this.value = cursor.getString(1);
		this.type = cursor.isNull(2) ? null : cursor.getInt(2);
		this.condition = cursor.isNull(3) ? null : cursor.getInt(3);
		this.fieldSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
		this.formSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
		this.formFieldSpecUniqueId = cursor.getString(6);
		this.referenceFieldExpressionId = cursor.getString(7);
	}

	/**
	 * Overwrites the value that toContentValues later writes under the value column.
	 */
	public void setValue(String bindField) {
		this.value = bindField;
	}

	@Override
	public String toString() {
		return "FormFilteringCriteria [id=" + id + ", value=" + value + ", type=" + type + ", condition=" + condition + ", fieldSpecId=" + fieldSpecId + ", formSpecId=" + formSpecId + ", referenceFormFieldSpecUniqueId=" + formFieldSpecUniqueId + ", referenceFieldExpressionId=" + referenceFieldExpressionId + "]";
	}
}
