/*
 * Models one condition attached to a work action spec: a target field expression compared against
 * a value using a condition code and a data type. A conjunction joins it to other conditions, and
 * an option lets the work be reassigned through a form field. fromJson reads it with the static
 * key names declared below, toContentValues writes it under database column names, and
 * readFromCursor reads it back from columns 0 to 10. The three mappings use different names for
 * the same data, so a new field needs a JSON key, a column name and a cursor index added together.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkNextActionSpecConditionsDto implements Serializable {

	private Long id;
	private Long workSpecId;
	private Long actionSpecId;
	private Boolean enableWorkReassignment;
	private String reassignFormFieldUniqueId;
	private Long conditionRule;
	private String conjunction;
	private String targetFieldExpression;
	private Integer fieldDataType;
	private String fieldValue;
	private Integer fieldCondition;

	/**
	 * JSON keys used by fromJson; actionSpecId is read from workActionSpecId, fieldValue from
	 * value, and fieldCondition from condition.
	 */
	private static String keyId = "id";
	private static String keyWorkSpecId = "workSpecId";
	private static String keyWorkActionSpecId = "workActionSpecId";
	private static String keyEnableWorkReassignment = "enableWorkReassignment";
	private static String keyReassignFormFieldUniqueId = "reassignFormFieldUniqueId";
	private static String keyConditionRule = "conditionRule";
	private static String keyConjunction = "conjunction";
	private static String keyTargetFieldExpression = "targetFieldExpression";
	private static String keyValue = "value";
	private static String keyFieldDataType = "fieldDataType";
	private static String keyCondition = "condition";

	/**
	 * Builds a new instance and fills each field through AppUtils using the key constants above.
	 */
	public static WorkNextActionSpecConditionsDto fromJson(JSONObject jsonObject, Context context) {
		WorkNextActionSpecConditionsDto nextActionSpecConditionsDto = new WorkNextActionSpecConditionsDto();

		nextActionSpecConditionsDto.id = AppUtils.getLong(jsonObject, keyId);
		nextActionSpecConditionsDto.workSpecId = AppUtils.getLong(jsonObject, keyWorkSpecId);
		nextActionSpecConditionsDto.actionSpecId = AppUtils.getLong(jsonObject, keyWorkActionSpecId);
		nextActionSpecConditionsDto.enableWorkReassignment = AppUtils.getBoolean(jsonObject, keyEnableWorkReassignment);
		nextActionSpecConditionsDto.reassignFormFieldUniqueId = AppUtils.getString(jsonObject, keyReassignFormFieldUniqueId);
		nextActionSpecConditionsDto.conditionRule = AppUtils.getLong(jsonObject, keyConditionRule);
		nextActionSpecConditionsDto.conjunction = AppUtils.getString(jsonObject, keyConjunction);
		nextActionSpecConditionsDto.targetFieldExpression = AppUtils.getString(jsonObject, keyTargetFieldExpression);
		nextActionSpecConditionsDto.fieldValue = AppUtils.getString(jsonObject, keyValue);
		nextActionSpecConditionsDto.fieldDataType = AppUtils.getInteger(jsonObject, keyFieldDataType);
		nextActionSpecConditionsDto.fieldCondition = AppUtils.getInteger(jsonObject, keyCondition);

		return nextActionSpecConditionsDto;
	}

	public Long getActionSpecId() {
		return actionSpecId;
	}

	public Long getConditionRule() {
		return conditionRule;
	}

	public String getConjunction() {
		return conjunction;
	}

	/**
	 * Reuses or creates the ContentValues and returns it; _id is added only when id is non-null,
	 * so without an id the set carries no _id entry.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		if (id != null) {
			values.put("_id", id);
		}
		AppUtils.putLong(values, "work_spec_id", workSpecId);
		AppUtils.putLong(values, "action_spec_id", actionSpecId);
		// The column keys here must match the table's column names character for character, as
		// enble_work_reassignment and conjuction show.
		AppUtils.putBoolean(values, "enble_work_reassignment", enableWorkReassignment);
		AppUtils.putString(values, "reassign_form_field_unique_id", reassignFormFieldUniqueId);
		AppUtils.putLong(values, "condition_rule", conditionRule);
		AppUtils.putString(values, "conjuction", conjunction);
		AppUtils.putString(values, "target_field_expression", targetFieldExpression);
		// fieldValue goes into the value column and fieldCondition into the condition column.
		AppUtils.putString(values, "value", fieldValue);
		AppUtils.putInteger(values, "field_data_type", fieldDataType);
		AppUtils.putInteger(values, "condition", fieldCondition);
		return values;
	}

	public Integer getFieldCondition() {
		return fieldCondition;
	}

	public Integer getFieldDataType() {
		return fieldDataType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public Long getId() {
		return id;
	}

	public String getReassignFormFieldUniqueId() {
		return reassignFormFieldUniqueId;
	}

	public String getTargetFieldExpression() {
		return targetFieldExpression;
	}

	/**
	 * Reads columns 0 to 10 of the current row, and a null column yields a null field. Column 8
	 * holds the value and column 9 the data type, so the two lines below read them out of field
	 * order.
	 */
	public void readFromCursor(Cursor cursor) {
		this.id = cursor.isNull(0) ? null : cursor.getLong(0);
		this.workSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
		this.actionSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
		// The reassignment flag is text parsed by Boolean.parseBoolean, which gives true only for
		// the text true in any letter case.
		this.enableWorkReassignment = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
		this.reassignFormFieldUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
		this.conditionRule = cursor.isNull(5) ? null : cursor.getLong(5);
		this.conjunction = cursor.isNull(6) ? null : cursor.getString(6);
		this.targetFieldExpression = cursor.isNull(7) ? null : cursor.getString(7);
		this.fieldDataType = cursor.isNull(9) ? null : cursor.getInt(9);
		this.fieldValue = cursor.isNull(8) ? null : cursor.getString(8);
		this.fieldCondition = cursor.isNull(10) ? null : cursor.getInt(10);
	}

	/**
	 * Prints the ids, the comparison parts and the reassignment settings; conjunction is not among
	 * them.
	 */
	@Override
	public String toString() {
		return "WorkNextActionSpecConditionsDto [id=" + id + ", actionSpecId=" + actionSpecId + ", fieldDataType="
		+ fieldDataType + ", fieldValue=" + fieldValue + ", targetFieldExpression=" + targetFieldExpression
		+ ", fieldCondition=" + fieldCondition + ", workSpecId=" + workSpecId + ", enableWorkReassignment="
		+ enableWorkReassignment + ", reassignFormFieldUniqueId=" + reassignFormFieldUniqueId + ", conditionRule="
		+ conditionRule + "]";
	}

}
