/*
 * Converts a work spec tool group from its JSON form into ContentValues for storage. fromJson uses
 * the required workSpecToolGroupId as both the local id and the group id, so the two columns match
 * for parsed groups. The remaining fields are read through AppUtils getters. toContentValues
 * writes every field under a column-named key into the passed or a new ContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecToolGroupsDto implements Serializable {
	private Long id;
	private Long workSpecToolGroupId;
	private String groupName;
	private Long workSpecId;
	private Long displayOrder;
	private String createdTime;
	private String modifiedTime;

	public static WorkSpecToolGroupsDto fromJson(JSONObject json, Context context) throws JSONException {
		WorkSpecToolGroupsDto toolGroup = new WorkSpecToolGroupsDto();
		// Reads with JSONObject.getLong rather than AppUtils, so a missing or non-numeric
		// workSpecToolGroupId throws JSONException and no group is returned.
		long toolGroupId = json.getLong("workSpecToolGroupId");
		toolGroup.id = toolGroupId;
		toolGroup.workSpecToolGroupId = toolGroupId;
		toolGroup.groupName = AppUtils.getString(json, "groupName");
		toolGroup.workSpecId = AppUtils.getLong(json, "workSpecId");
		toolGroup.displayOrder = AppUtils.getLong(json, "displayOrder");
		// The timestamps stay as the raw JSON strings, with no parsing, and are stored as text
		// unchanged.
		toolGroup.createdTime = AppUtils.getString(json, "createdTime");
		toolGroup.modifiedTime = AppUtils.getString(json, "modifiedTime");
		return toolGroup;
	}

	public ContentValues toContentValues(ContentValues values) {
		ContentValues toolGroupCV = values;
		if (values == null) {
			toolGroupCV = new ContentValues();
		}
		// After fromJson, id is never null, so _id is always written for parsed groups. The check
		// matters only for instances built otherwise, whose reused values keep any earlier _id.
		if (this.id != null) {
			toolGroupCV.put("_id", this.id);
		}
		AppUtils.putLong(toolGroupCV, "work_spec_tool_group_id", this.workSpecToolGroupId);
		AppUtils.putString(toolGroupCV, "group_name", this.groupName);
		AppUtils.putLong(toolGroupCV, "work_spec_id", this.workSpecId);
		AppUtils.putLong(toolGroupCV, "display_order", this.displayOrder);
		AppUtils.putString(toolGroupCV, "created_time", this.createdTime);
		AppUtils.putString(toolGroupCV, "modified_time", this.modifiedTime);
		return toolGroupCV;
	}

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return "WorkSpecToolGroupsDto{" +
			"id=" + id +
			", workSpecToolGroupId=" + workSpecToolGroupId +
			", groupName='" + groupName + '\'' +
			", workSpecId=" + workSpecId +
			", displayOrder=" + displayOrder +
			", createdTime='" + createdTime + '\'' +
			", modifiedTime='" + modifiedTime + '\'' +
			'}';
	}
}
