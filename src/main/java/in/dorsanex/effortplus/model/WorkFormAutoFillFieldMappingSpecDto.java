/*
 * Carries one auto-fill field mapping through three forms. parse builds it from a server JSON
 * object, toContentValues turns it into a database row, and load fills it back from a Cursor by
 * column position. isEditable reads the stored editable code and treats an unset value as
 * editable.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillFieldMappingSpecDto implements Serializable {

	private Long id;
	private Long formAutoFillId;
	private String formFieldSpecUniqueId;
	private String workFieldSpecUniqueId;
	private Integer type;
	private Integer editable;
	private Integer sourceType;
	private String sourceSpecUniqueId;
	private Long sourceSpecId;

	public static WorkFormAutoFillFieldMappingSpecDto parse(JSONObject object, Context context) {
		WorkFormAutoFillFieldMappingSpecDto spec = new WorkFormAutoFillFieldMappingSpecDto();
		spec.id = AppUtils.getLong(object, "workFormAutoFillFieldId");
		spec.formAutoFillId = AppUtils.getLong(object, "workFormAutoFillId");
		spec.formFieldSpecUniqueId = AppUtils.getString(object, "fieldSpecUniqueId");
		spec.workFieldSpecUniqueId = AppUtils.getString(object, "workFieldSpecUniqueId");
		spec.type = AppUtils.getInteger(object, "fieldType");
		// optInt gives 0 when the key is missing or not numeric. editable is therefore never null
		// after parse, and isEditable returns false unless the JSON holds 1.
		spec.editable = object.optInt("pickAnother");
		spec.sourceType = AppUtils.getInteger(object, "sourceType");
		spec.sourceSpecUniqueId = AppUtils.getString(object, "sourceSpecUniqueId");
		spec.sourceSpecId = AppUtils.getLong(object, "sourceSpecId");
		return spec;
	}

	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// _id is added only when an id is known. Every other key is always handed to AppUtils.
		if (id != null) {
			AppUtils.putLong(values, "_id", id);
		}
		AppUtils.putLong(values, "form_auto_fill_id", formAutoFillId);
		AppUtils.putString(values, "form_field_spec_unique_id", formFieldSpecUniqueId);
		AppUtils.putString(values, "work_field_spec_unique_id", workFieldSpecUniqueId);
		AppUtils.putInteger(values, "field_type", type);
		// The key text has to match the table's column name exactly, so changing either one alone
		// breaks the mapping.
		AppUtils.putInteger(values, "ediatble", editable);
		AppUtils.putInteger(values, "source_type", sourceType);
		AppUtils.putString(values, "source_spec_unique_id", sourceSpecUniqueId);
		AppUtils.putLong(values, "source_spec_id", sourceSpecId);
		return values;
	}

	public Integer getEditable() {
		return editable;
	}

	public String getFormFieldSpecUniqueId() {
		return formFieldSpecUniqueId;
	}

	public Long getId() {
		return id;
	}

	public Long getSourceSpecId() {
		return sourceSpecId;
	}

	public String getSourceSpecUniqueId() {
		return sourceSpecUniqueId;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public String getWorkFieldSpecUniqueId() {
		return workFieldSpecUniqueId;
	}

	// Editable when unset or set to 1.
	public boolean isEditable() {
		// Null gives true, 1 gives true, and 0 or 2 give false.
		if (editable == null) {
			return true;
		}
		return editable.intValue() == 1;
	}

	public void load(Cursor cursor) {
		// Columns are read by position: 0 id, 1 formAutoFillId, 2 workFieldSpecUniqueId, 3
		// formFieldSpecUniqueId, 4 type, 5 editable, 6 sourceType, 7 sourceSpecUniqueId and 8
		// sourceSpecId. The query's projection must return columns in exactly this order.
		id = cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
		formAutoFillId = cursor.isNull(1) ? null : Long.valueOf(cursor.getLong(1));
		formFieldSpecUniqueId = cursor.getString(3);
		workFieldSpecUniqueId = cursor.getString(2);
		type = cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4));
		editable = cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5));
		sourceType = cursor.isNull(6) ? null : Integer.valueOf(cursor.getInt(6));
		sourceSpecUniqueId = cursor.getString(7);
		sourceSpecId = !cursor.isNull(8) ? Long.valueOf(cursor.getLong(8)) : null;
	}

	@Override
	public String toString() {
		return "WorkFormAutoFillFieldMappingSpecDto{id=" + id + ", formAutoFillId=" + formAutoFillId
				+ ", formFieldSpecUniqueId='" + formFieldSpecUniqueId + "', workFieldSpecUniqueId='"
				+ workFieldSpecUniqueId + "', type=" + type + ", editable=" + editable + ", sourceType=" + sourceType
				+ ", sourceSpecUniqueId='" + sourceSpecUniqueId + "', sourceSpecId=" + sourceSpecId + "}";
	}
}
