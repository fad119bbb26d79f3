/*
 * Links an action spec to a work spec with a rank. The mapping moves between server JSON, a
 * ContentValues row and a Cursor row.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkActionRoleMapping implements Serializable {
	private Long mappingId;
	private Long workSpecId;
	private Long actionSpecId;
	private Long rank;
	

	/**
	 * Null data gives a null mapping instead of an empty one.
	 */
	public static WorkActionRoleMapping fromJson(JSONObject data,
			Context context) {
		if (data == null) {
			return null;
		} else {
			WorkActionRoleMapping dto = new WorkActionRoleMapping();
			dto.mappingId = AppUtils.getJsonLong(data, "mappingId");
			dto.workSpecId = AppUtils.getJsonLong(data, "workSpecId");
			dto.actionSpecId = AppUtils.getJsonLong(data, "actionSpecId");
			dto.rank = AppUtils.getJsonLong(data, "rank");
			return dto;
		}
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// _id is written only for a known id. The other three columns use ContentValues.put
		// directly, which stores the key even when its value is null, so a missing spec id or rank
		// is written as NULL rather than left out.
		if (mappingId != null) {
			contentValues.put("_id", mappingId);
		}
		contentValues
				.put("work_spec_id",
						workSpecId);
		contentValues
				.put("action_spec_id",
						actionSpecId);
		contentValues.put("rank",
				rank);
		return contentValues;
	}


	public Long getMappingId() {
		return mappingId;
	}

	public Long getRank() {
		return rank;
	}
	
	/**
	 * Reads columns 0 to 3 as id, work spec, action spec and rank, so the query's projection must
	 * keep that order.
	 */
	public void loadFromCursor(Cursor cursor) {
		mappingId = cursor.isNull(0)? null : cursor.getLong(0);
		workSpecId = cursor.isNull(1)? null : cursor.getLong(1);
		actionSpecId = cursor.isNull(2)? null : cursor.getLong(2);
		rank = cursor.isNull(3)? null : cursor.getLong(3);
	}

	@Override
	public String toString() {
		return "WorkActionRoleMapping{" +
				"id=" + mappingId +
				", workSpecId=" + workSpecId +
				", actionSpecId=" + actionSpecId +
				", rank=" + rank +
				'}';
	}

}
