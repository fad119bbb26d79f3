/*
 * Represents a holiday from the server and writes it to a local table. fromJson turns the single
 * date of the holiday into a start time and an end time covering that whole calendar day in the
 * device's default time zone. toContentValues stores the title, the description and both times,
 * and uses the id as the row key when it is known.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

public class Holiday implements Serializable {

    private Long id;
    private String title;
    private String description;
    private Date startTime;
    private Date endTime;

    @SneakyThrows(ParseException.class)
    public static Holiday fromJson(JSONObject json, Context context)
            throws JSONException {
        Holiday result;

        result = new Holiday();
        result.id = AppUtils.getJsonLong(json, "id");
        result.title = AppUtils.getJsonString(json, "title");
        // The server key is "desc", while the field and the column are named description.
        result.description = AppUtils.getJsonString(json, "desc");
        if (!json.isNull("date")) {
            Date date;

            date = DateParser.parseDate(
                    json.getString("date"));
            // The holiday spans the whole day of the given date.
            {
                Calendar calendar;
                Calendar startTime;
                Calendar endTime;

                // The parsed date is loaded into a calendar only to read its year, month and day
                // in the default time zone; its time of day is dropped.
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(
                        date.getTime());
                startTime = Calendar.getInstance();
                // clear() zeroes every field, milliseconds included, so the start is exactly
                // 00:00:00.000 and the end is 23:59:59.000 of that day.
                startTime.clear();
                startTime.set(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        0, 0, 0);
                endTime = Calendar.getInstance();
                endTime.clear();
                endTime.set(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        23, 59, 59);
                result.startTime = startTime.getTime();
                result.endTime = endTime.getTime();
            }
        }
        return result;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // The _id column is set only for a known id, so a null id leaves that column out of the
        // values.
        if (this.id != null) {
            contentValues.put("_id", this.id);
        }
        AppUtils.putString(contentValues, "title", this.title);
        AppUtils.putString(contentValues, "description",
                this.description);
        AppUtils.putDate(contentValues, "start_time",
                this.startTime);
        AppUtils.putDate(contentValues, "end_time", this.endTime);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Holiday [id=" + id + ", title=" + title + ", description="
                + description + ", startTime=" + startTime + ", endTime="
                + endTime + "]";
    }
}
