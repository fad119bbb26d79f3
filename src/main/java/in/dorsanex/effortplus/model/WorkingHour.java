/*
 * Converts one working-hour entry (id, day of week, title, start and end time) between a server
 * JSON object, a ContentValues row and a Cursor row. The id becomes the row's _id and is read back
 * from column 0. Times parsed from JSON go through DateParser, while times read from the database
 * go through DateUtils2.parse, after being written with AppUtils.putDate. The start and end times
 * are the only fields with setters, so callers can adjust them after loading. getContentValues and
 * load are aliases of toContentValues and fromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class WorkingHour implements Serializable {

    private Long workingHourId;
    private Integer dayOfWeek;
    private String title;
    private Date startTime;
    private Date endTime;

    public Long getWorkingHourId() {
        return workingHourId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * JSON parsing failures are not caught here; ParseException and JSONException propagate to the
     * caller.
     */
    public static WorkingHour fromJson(JSONObject jsonObject, Context context) throws ParseException, JSONException {
        WorkingHour workingHour = new WorkingHour();
        // The JSON uses the short keys id and day, rather than names matching the fields.
        workingHour.workingHourId = AppUtils.getLong(jsonObject, "id");
        workingHour.title = AppUtils.getString(jsonObject, "title");
        workingHour.dayOfWeek = AppUtils.getInteger(jsonObject, "day");
        // isNull is true for an absent key or a JSON null, so in either case the parse is skipped
        // and the time stays null instead of failing.
        if(!jsonObject.isNull("startTime")) workingHour.setStartTime(DateParser.parse(jsonObject.getString("startTime")));
        if(!jsonObject.isNull("endTime")) workingHour.setEndTime(DateParser.parse(jsonObject.getString("endTime")));
        return workingHour;
    }

    public ContentValues toContentValues(ContentValues initialValues){
        if (initialValues == null) {
            initialValues = new ContentValues();
        }

        // The _id entry is written only for an entry that has an id.
        if (workingHourId != null)
            initialValues.put("_id", workingHourId);

        AppUtils.putInteger(initialValues, "day_of_week", dayOfWeek);
        AppUtils.putString(initialValues, "title", title);
        AppUtils.putDate(initialValues, "start_time", startTime);
        AppUtils.putDate(initialValues, "end_time", endTime);

        return initialValues;

    }

    public void fromCursor(Cursor cursor) {
        // Reads are positional in the order _id, day_of_week, title, start_time, end_time, the
        // same order the writes use.
        this.workingHourId = cursor.isNull(0) ? null: cursor.getLong(0);
        this.dayOfWeek = cursor.isNull(1) ? null : cursor.getInt(1);
        this.title = cursor.getString(2);
        // A NULL column is passed to the setter as null; otherwise the stored text must be in a
        // form that DateUtils2.parse accepts.
        this.setStartTime(cursor.isNull(3) ? null : DateUtils2.parse(cursor.getString(3)));
        this.setEndTime(cursor.isNull(4) ? null : DateUtils2.parse(cursor.getString(4)));
    }

    @Override
    public String toString() {
        return "WorkingHour [id=" + workingHourId + ", dayOfWeek=" + dayOfWeek + ", title=" + title
                + ", startTime=" + startTime + ", endTime=" + endTime + "]";
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public ContentValues getContentValues(ContentValues initialValues) {
        return toContentValues(initialValues);
    }

    public void load(Cursor cursor) {
        fromCursor(cursor);
    }
}
