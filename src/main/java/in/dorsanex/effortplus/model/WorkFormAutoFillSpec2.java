/*
 * Maps one auto-fill field link between server JSON, a ContentValues row and a Cursor. It holds
 * the target field's unique id, the source field's unique id, the parent section configuration,
 * the work auto-fill id and a pickAnother value. readCursor expects columns in the same order in
 * which toContentValues writes them.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillSpec2 implements Serializable {

	private Long localId;
	private Long formAutoFillSectionConfigurationId;
	private Long workFormAutoFillId;
	private String fieldSpecUniqueId;
	private String sourceFieldSpecUniqueId;
	private Integer pickAnother;

	/**
	 * There is no null check here, unlike QuickLinksConfiguration2.fromJson; each field is copied
	 * through AppUtils from the JSON key of the same name.
	 */
	public static WorkFormAutoFillSpec2 fromJson(JSONObject jsonObject,
			Context context) {

		WorkFormAutoFillSpec2 workFormAutoFillSpec2 = new WorkFormAutoFillSpec2();
		// The local id comes from the server key "formAutoFillSectionFieldsConfigurationId", so
		// the row's "_id" is that server id and not a value made on the device.
		workFormAutoFillSpec2.localId = AppUtils.getLong(jsonObject,
				"formAutoFillSectionFieldsConfigurationId");
		workFormAutoFillSpec2.formAutoFillSectionConfigurationId = AppUtils
				.getLong(jsonObject,
						"formAutoFillSectionConfigurationId");
		workFormAutoFillSpec2.workFormAutoFillId = AppUtils.getLong(jsonObject,
				"workFormAutoFillId");
		workFormAutoFillSpec2.fieldSpecUniqueId = AppUtils.getString(jsonObject,
				"fieldSpecUniqueId");
		workFormAutoFillSpec2.sourceFieldSpecUniqueId = AppUtils.getString(jsonObject,
				"sourceFieldSpecUniqueId");
		workFormAutoFillSpec2.pickAnother = AppUtils.getInteger(jsonObject,
				"pickAnother");

		return workFormAutoFillSpec2;
	}

	public ContentValues toContentValues(ContentValues values) {

		if (values == null)
			values = new ContentValues();
		if (localId != null)
			AppUtils.putLong(values, "_id", localId);

		AppUtils.putLong(values,
				"form_auto_fill_section_configuration_id",
				formAutoFillSectionConfigurationId);

		AppUtils.putLong(values,
				"work_form_auto_fill_id",
				workFormAutoFillId);

		AppUtils.putString(values,
				"field_spec_unique_id",
				fieldSpecUniqueId);

		AppUtils.putString(values,
				"source_field_spec_unique_id",
				sourceFieldSpecUniqueId);

		AppUtils.putInteger(values,
				"pick_another",
				pickAnother);

		return values;

	}

	public Long getLocalId() {
		return localId;
	}

	public Integer getPickAnother() {
		return pickAnother;
	}

	public String getSourceFieldSpecUniqueId() {
		return sourceFieldSpecUniqueId;
	}

	/**
	 * Positional read of six columns: _id, section configuration id, auto-fill id, field id,
	 * source field id and pickAnother, matching the order in toContentValues.
	 */
	public void readCursor(Cursor cursor) {
		localId = (cursor.isNull(0)) ? null : cursor.getLong(0);
		formAutoFillSectionConfigurationId = (cursor.isNull(1)) ? null : cursor
				.getLong(1);
		workFormAutoFillId = (cursor.isNull(2)) ? null : cursor.getLong(2);
		// The two unique-id strings are read without an isNull check; the numeric columns get one
		// so that NULL stays null.
		fieldSpecUniqueId = (cursor.getString(3));
		sourceFieldSpecUniqueId = cursor.getString(4);
		pickAnother = (cursor.isNull(5)) ? null : cursor.getInt(5);
	}

	@Override
	public String toString() {
		return "WorkFormAutoFillSpecDto [id=" + localId
				+ ", formAutoFillSectionConfigurationId="
				+ formAutoFillSectionConfigurationId + ", workFormAutoFillId="
				+ workFormAutoFillId + ", fieldSpecUniqueId="
				+ fieldSpecUniqueId + ", sourceFieldSpecUniqueId="
				+ sourceFieldSpecUniqueId + ", pickAnother=" + pickAnother
				+ "]";
	}

}
