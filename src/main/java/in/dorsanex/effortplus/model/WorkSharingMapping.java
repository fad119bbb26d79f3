/*
 * Records that a work item is shared with an employee. It copies the server's id, workId and empId
 * into the columns _id, remote_work_id and remote_employee_id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSharingMapping implements Serializable {
	private Long localId;
	private Long remoteWorkId;
	private Long remoteEmployeeId;

	/**
	 * No null check is made on data; each value comes straight from the AppUtils getters.
	 */
	public static WorkSharingMapping fromJson(JSONObject data,
			Context context) {
		WorkSharingMapping dto = new WorkSharingMapping();
		dto.localId = AppUtils.getJsonLong(data, "id");
		dto.remoteWorkId = AppUtils.getJsonLong(data, "workId");
		dto.remoteEmployeeId = AppUtils.getJsonLong(data, "empId");
		return dto;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// Unlike JobDto and WorkActionRoleMapping, _id is always handed to AppUtils.putLong. What
		// ends up in the map for a null id therefore depends on that helper.
		AppUtils.putLong(contentValues, "_id", localId);
		AppUtils
				.putLong(
						contentValues,
						"remote_work_id",
						this.remoteWorkId);
		AppUtils
				.putLong(
						contentValues,
						"remote_employee_id",
						this.remoteEmployeeId);
		return contentValues;
	}

	public Long getLocalId() {
		return localId;
	}

	@Override
	public String toString() {
		return "WorkSharingMapping{" +
				"id=" + localId +
				", remoteWorkId=" + remoteWorkId +
				", remoteEmployeeId=" + remoteEmployeeId +
				'}';
	}

}
