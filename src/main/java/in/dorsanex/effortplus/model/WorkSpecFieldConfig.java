/*
 * Maps one field configuration of a work spec between server JSON and a ContentValues row. It
 * carries the spec id, config type, parent spec id, field unique id, section and deleted flags,
 * created time and an SQL computation string. No cursor reader is defined here, so only the
 * JSON-to-row direction is covered.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecFieldConfig implements Serializable {

	private Long localId;
	private Long workSpecId;
	private Integer configType;
	private String parentSpecId;
	private String fieldSpecUniqueId;
	private Boolean sectionField;
	private Boolean deleted;
	private Date createdTime;
	private String sqlComputation;

	public static WorkSpecFieldConfig fromJson(JSONObject jsonObject,
			Context context) {
		WorkSpecFieldConfig ignoreFieldsForApplicationCopy = new WorkSpecFieldConfig();

		// localId is filled from the server key "ignoreFieldsForApplicationCopyId", not from any
		// local row id.
		ignoreFieldsForApplicationCopy.localId = AppUtils.getLong(jsonObject, "ignoreFieldsForApplicationCopyId");
		ignoreFieldsForApplicationCopy.workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
		ignoreFieldsForApplicationCopy.configType = AppUtils.getInteger(jsonObject, "configType");
		ignoreFieldsForApplicationCopy.parentSpecId = AppUtils.getString(jsonObject, "parentSpecId");
		ignoreFieldsForApplicationCopy.fieldSpecUniqueId = AppUtils.getString(jsonObject, "fieldSpecUniqueId");
		ignoreFieldsForApplicationCopy.sectionField = AppUtils.getBoolean(jsonObject, "sectionField");
		ignoreFieldsForApplicationCopy.deleted = AppUtils.getBoolean(jsonObject, "deleted");
		ignoreFieldsForApplicationCopy.createdTime = AppUtils.getDate(jsonObject, "createdTime");
		ignoreFieldsForApplicationCopy.sqlComputation = AppUtils.getString(jsonObject, "sqlComputation");
		return ignoreFieldsForApplicationCopy;
	}

	public ContentValues toContentValues(ContentValues values) {
		if (values == null)
			values = new ContentValues();
		// Unlike the other models, the id goes to "ignore_fields_for_application_copy_id" and not
		// to "_id", and it is passed to putLong even when null.
		AppUtils.putLong(values, "ignore_fields_for_application_copy_id", localId);
		AppUtils.putLong(values, "work_spec_id", workSpecId);
		// The JSON key "configType" is stored under the column "copy_config_type", so the JSON key
		// and the column name differ here.
		AppUtils.putInteger(values, "copy_config_type", configType);
		AppUtils.putString(values, "parent_spec_id", parentSpecId);
		AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);
		AppUtils.putBoolean(values, "section_field", sectionField);
		AppUtils.putBoolean(values, "deleted", deleted);
		AppUtils.putDate(values, "created_time", createdTime);
		AppUtils.putString(values, "sql_computation", sqlComputation);
		return values;
	}

	public Long getLocalId() {
		return localId;
	}

}
