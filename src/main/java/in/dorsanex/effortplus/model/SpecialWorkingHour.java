/*
 * Builds one time slot of a special working day from a JSON object and that day's date string, and
 * writes it back out as ContentValues keyed by column name. fromJson fills id, title and the two
 * times, but never the parent day's id. That id arrives only through setSpecialWorkingDayId, so
 * callers set it between parsing and calling toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;

public class SpecialWorkingHour implements Serializable {
	private Long id;
	private Long specialWorkingDayId;
	private String title;
	private Date startTime;
	private Date endTime;

	/**
	 * A ParseException comes from DateParser when the joined date and time text is not in a form
	 * it accepts.
	 */
	public static SpecialWorkingHour fromJson(JSONObject hourJson, String date,
		Context context) throws ParseException, JSONException {
		SpecialWorkingHour specialWorkingHour = new SpecialWorkingHour();
		// Drop a trailing "Z" so the time of day can be appended to the date
		if (date != null && date.endsWith("Z")) {
			date = date.substring(0, date.length() - 1);
		}

		specialWorkingHour.id = AppUtils.getLong(hourJson, "id");
		specialWorkingHour.title = AppUtils.getString(hourJson, "title");
		if (date != null && !hourJson.isNull("startTime")) {
			// Joins the day's date and the slot's time of day, for example "2020-01-01" + "T" +
			// "09:00:00". A null or missing date or time leaves the field null.
			specialWorkingHour.startTime = DateParser.parse(date + "T"
				+ hourJson.getString("startTime"));
		}
		if (date != null && !hourJson.isNull("endTime")) {
			specialWorkingHour.endTime = DateParser.parse(date + "T"
				+ hourJson.getString("endTime"));
		}

		return specialWorkingHour;
	}

	/**
	 * Fills the given ContentValues, or a new one when null, and returns it. When id is null the
	 * _id key is left as it was in the passed instance, so a reused instance keeps any earlier
	 * _id.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		if (id != null) {
			values.put("_id", id);
		}
		// This is null unless setSpecialWorkingDayId was called, since fromJson never assigns it.
		AppUtils.putLong(values, "special_working_day_id", specialWorkingDayId);
		AppUtils.putString(values, "title", title);
		AppUtils.putDate(values, "start_time", startTime);
		AppUtils.putDate(values, "end_time", endTime);

		return values;
	}

	public void setSpecialWorkingDayId(Long specialWorkingDayId) {
		this.specialWorkingDayId = specialWorkingDayId;
	}

	@Override
	public String toString() {
		return "SpecialWorkingHour [id=" + id + ", specialWorkingDayId="
			+ specialWorkingDayId + ", title=" + title + ", startTime="
			+ startTime + ", endTime=" + endTime + "]";
	}

}
