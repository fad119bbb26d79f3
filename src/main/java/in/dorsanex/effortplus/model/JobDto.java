/*
 * Maps a job definition between a server JSON object, a ContentValues row and a Cursor row.
 * fromJson fills the fields from camelCase keys and loadFromCursor fills them by fixed column
 * position, while toContentValues writes them out under column names. Most fields hold unique ids
 * of field specs rather than values.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class JobDto implements Serializable {
	private Long jobId;
	private String customerFieldSpecUniqueId;
	private Integer jobType;
	private String formSpecUniqueId;
	private String dateFieldSpecUniqueId;
	private String jobTitle;
	private String jobDescription;
	private Boolean formFollowUp;

	/**
	 * A null object yields null rather than an empty job, so callers must check the result.
	 */
	public static JobDto fromJson(JSONObject data, Context context) {
		if (data == null) {
			return null;
		} else {
			JobDto dto = new JobDto();
			dto.jobId = AppUtils.getJsonLong(data, "id");
			dto.customerFieldSpecUniqueId = AppUtils.getJsonString(data,
					"customer");
			dto.jobType = AppUtils.getJsonInteger(data, "jobType");
			dto.formSpecUniqueId = AppUtils.getJsonString(data,
					"formSpecUniqueId");
			dto.dateFieldSpecUniqueId = AppUtils.getJsonString(data,
					"dateFieldSpecUniqueId");
			dto.jobTitle = AppUtils.getJsonString(data, "jobTitle");
			dto.jobDescription = AppUtils.getJsonString(data, "jobDescription");
			dto.formFollowUp = AppUtils.getJsonBoolean(data, "formFollowUp");
			return dto;
		}
	}

	/**
	 * Fills the given map, or a new one when it is null, and returns it. Keys already in a reused
	 * map are replaced only where this method puts them.
	 */
	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// _id is written only when an id is known. With a null id the key is left out, and a map
		// reused from an earlier call keeps any _id it already held.
		if (jobId != null) {
			contentValues.put("_id", jobId);
		}

		AppUtils.putString(
				contentValues,
				"customer_field_spec_unique_id",
				customerFieldSpecUniqueId);
		AppUtils
				.putInteger(contentValues,
						"job_type",
						jobType);
		AppUtils.putString(contentValues,
				"form_spec_unique_id",
				formSpecUniqueId);
		AppUtils
				.putString(contentValues,
						"date_field_spec_unique_id",
						dateFieldSpecUniqueId);
		// The title and description, read from the keys jobTitle and jobDescription, are stored in
		// columns named as field spec unique ids.
		AppUtils.putString(
				contentValues,
				"job_title_field_spec_unique_id",
				jobTitle);
		AppUtils
				.putString(contentValues,
						"job_description_field_spec_unique_id",
						jobDescription);
		AppUtils.putBoolean(contentValues,
				"has_form_follow_up",
				formFollowUp);
		return contentValues;
	}

	public String getCustomerFieldSpecUniqueId() {
		return customerFieldSpecUniqueId;
	}

	public String getDateFieldSpecUniqueId() {
		return dateFieldSpecUniqueId;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public Integer getJobType() {
		return jobType;
	}

	public Long getJobId() {
		return jobId;
	}

	/**
	 * Reads columns 0 to 7 by position, so the projection must list id, customer, job type, form
	 * spec, date field, title, description and follow-up in that order. A NULL column leaves its
	 * field null.
	 */
	public void loadFromCursor(Cursor cursor) {
		jobId = cursor.isNull(0) ? null : cursor.getLong(0);
		customerFieldSpecUniqueId = cursor.isNull(1) ? null : cursor
				.getString(1);
		jobType = cursor.isNull(2) ? null : cursor.getInt(2);
		formSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
		dateFieldSpecUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
		jobTitle = cursor.isNull(5) ? null : cursor.getString(5);
		jobDescription = cursor.isNull(6) ? null : cursor.getString(6);
		// The follow-up flag is stored as text. Boolean.parseBoolean gives true only for "true" in
		// any case, so "TRUE" reads as true and "1" reads as false.
		formFollowUp = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor
				.getString(7));
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}
}
