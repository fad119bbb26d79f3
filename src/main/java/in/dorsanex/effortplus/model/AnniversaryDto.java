/*
 * Carries one anniversary record between server JSON and a ContentValues row. fromJson reads the
 * five fields from camelCase keys, and toContentValues writes them back under snake_case column
 * names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class AnniversaryDto implements Serializable {
	private Long anniversaryId;
	private Long entitySpecId;
	private Boolean visible;
	private String createdTime;
	private String modifiedTime;

	/**
	 * Each value comes straight from the AppUtils getters, and data is passed on without a null
	 * check, so what an absent key gives is decided by those helpers.
	 */
	public static AnniversaryDto fromJson(JSONObject data,
			Context context) {
		AnniversaryDto dto = new AnniversaryDto();
		dto.anniversaryId = AppUtils.getJsonLong(data, "id");
		dto.entitySpecId = AppUtils.getJsonLong(data, "entitySpecId");
		dto.visible = AppUtils.getJsonBoolean(data, "visible");
		dto.createdTime = AppUtils.getJsonString(data, "createdTime");
		dto.modifiedTime = AppUtils.getJsonString(data, "modifiedTime");
		return dto;
	}

	/**
	 * Fills the map it is given, or a new one when it is null, and returns it so calls can chain.
	 * The id goes under the column id, not _id as in JobDto and WorkActionRoleMapping.
	 */
	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		AppUtils.putLong(contentValues, "id",
				anniversaryId);
		AppUtils.putLong(
				contentValues,
				"entity_spec_id",
				entitySpecId);
		AppUtils.putBoolean(contentValues, "visible",
				visible);
		AppUtils.putString(contentValues, "created_time",
				createdTime);
		AppUtils.putString(contentValues, "modified_time",
				modifiedTime);
		return contentValues;
	}

	public Long getAnniversaryId() {
		return anniversaryId;
	}

	@Override
	public String toString() {
		return "AnniversaryDto{" +
				"id=" + anniversaryId +
				", customerId=" + entitySpecId +
				", entityId=" + visible +
				", year=" + createdTime +
				", month=" + modifiedTime +
				'}';
	}

    /** An anniversary type is a list record; its id is the record's id. */
    public void setEntityId(Long anniversaryId) {
        this.anniversaryId = anniversaryId;
    }
}
