/*
 * Maps one attachment-spec link of a work spec from JSON into ContentValues. fromJson reads
 * workSpecId and formSpecUniqueId, and toContentValues writes those along with id under _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecAttachmentSpecDto implements Serializable {
	private Long id;
	private Long workSpecId;
	private String formSpecUniqueId;

	/**
	 * id is not read from the JSON, so after fromJson it stays null and getId returns null.
	 */
	public static WorkSpecAttachmentSpecDto fromJson(JSONObject jsonObject,
		Context context) {
		WorkSpecAttachmentSpecDto dto = new WorkSpecAttachmentSpecDto();
		dto.workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
		dto.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");

		return dto;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// Unlike the other models, this passes _id to AppUtils.putLong whatever its value, so a
		// null id is handled by putLong rather than skipped here.
		AppUtils.putLong(contentValues, "_id", id);
		AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
		AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
		return contentValues;
	}

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "WorkSpecAttachmentSpecDto [id=" + id + ", workSpecId="
			+ workSpecId + ", formSpecUniqueId=" + formSpecUniqueId + "]";
	}
}
