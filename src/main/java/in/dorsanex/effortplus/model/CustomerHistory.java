/*
 * Carries one customer history entry from server JSON into ContentValues for local storage.
 * fromJson copies the id, type, identifier and four timestamps, and toContentValues writes them
 * under column names; nothing here reads a row back from a cursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("serial")
public class CustomerHistory implements Serializable {

	private Long historyId;
	private Long historyType;
	private Date createdTime;
	private Date modifiedTime;
	private Date startTime;
	private Date endTime;
	private String identifier;
	
	/**
	 * Returns a new object on each call. The four dates are converted from their JSON values by
	 * AppUtils.optDate.
	 */
	public static CustomerHistory fromJson(JSONObject jobj, Context context) {
		CustomerHistory dto = new CustomerHistory();

		dto.historyId = AppUtils.optLong(jobj, "historyId");
		dto.identifier = AppUtils.optString(jobj, "identifier");
		dto.historyType = AppUtils.optLong(jobj, "historyType");
		dto.createdTime = AppUtils.optDate(jobj, "createdTime");
		dto.modifiedTime = AppUtils.optDate(jobj, "modifiedTime");
		dto.startTime = AppUtils.optDate(jobj, "startTime");
		dto.endTime = AppUtils.optDate(jobj, "endTime");

		return dto;
	}

	/**
	 * Reuses the passed ContentValues when one is given, otherwise creates one, and returns the
	 * instance written to.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null)
			values = new ContentValues();
		
		AppUtils.putLong(values, "_id", historyId);
		AppUtils.putLong(values, "type", historyType);
		// identifier is stored in the title column, which is why toString labels it title.
		AppUtils.putString(values, "title", identifier);
		AppUtils.putDate(values, "created_time", createdTime);
		AppUtils.putDate(values, "modified_time", modifiedTime);
		AppUtils.putDate(values, "start_time", startTime);
		AppUtils.putDate(values, "end_time", endTime);
		
		return values;
	}

	public Long getHistoryId() {
		return historyId;
	}

	public Long getHistoryType() {
		return historyType;
	}

	@Override
	public String toString() {
		return "CustomerHistoryDto ["
				+ "historyId=" + historyId
				+ ", historyType=" + historyType 
				+ ", createdTime=" + createdTime 
				+ ", modifiedTime=" + modifiedTime
				+ ", startTime=" + startTime 
				+ ", endTime=" + endTime 
				+ ", title=" + identifier + "]";
	}

}
