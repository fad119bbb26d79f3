/*
 * Records whether auto-fill is enabled for one form spec, identified by formSpecUniqueId and a
 * stateId. fromJson builds it, toContentValues stores it, and readFromCursor reloads it from
 * columns 0 to 3.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class JobFormAutoFillSpecDto implements Serializable {
	private Long id;
	private String formSpecUniqueId;
	private Boolean enable;
	Long stateId;

	public static JobFormAutoFillSpecDto fromJson(JSONObject jsonObject, Context context) {
		JobFormAutoFillSpecDto jobAutoFillSpecDto = new JobFormAutoFillSpecDto();
		jobAutoFillSpecDto.id = AppUtils.getLong(jsonObject, "id");
		jobAutoFillSpecDto.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");
		jobAutoFillSpecDto.enable = AppUtils.getBoolean(jsonObject, "enable");
		jobAutoFillSpecDto.stateId = AppUtils.getLong(jsonObject, "stateId");
		return jobAutoFillSpecDto;
	}

	/**
	 * _id is written only when id is set, so a row can be built without one; the other three
	 * columns are always passed to AppUtils.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		if (id != null) {
			AppUtils.putLong(values, "_id", id);
		}
		AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
		AppUtils.putBoolean(values, "enable", enable);
		AppUtils.putLong(values, "state_id", stateId);
		return values;
	}

	public Boolean getEnable() {
		return enable;
	}

	public Long getId() {
		return id;
	}

	public void readFromCursor(Cursor cursor) {
		this.id = cursor.isNull(0) ? null : cursor.getLong(0);
		this.formSpecUniqueId = cursor.getString(1);
		// enable is stored as text; Boolean.parseBoolean gives true only for the text true in any
		// letter case.
		this.enable = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
		this.stateId = cursor.isNull(3) ? null : cursor.getLong(3);
	}


	@Override
	public String toString() {
		return "JobFormAutoFillSpecDto [id=" + id + ", formSpecUniqueId=" + formSpecUniqueId + ", enable=" + enable
				 + ", stateId=" + stateId + "]";
	}
}
