/*
 * Parses a special working day and its list of working hours from JSON, building each hour with
 * SpecialWorkingHour.fromJson. toContentValues writes only id, title, description and date. The
 * working hours are not written by it and are reached through getWorkingHours. id is never read
 * from JSON here, so it stays null until setId is called.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;

public class SpecialWorkingDay implements Serializable {

    private Long id;
    private String title;
    private String description;
    private Date date;
    private List<SpecialWorkingHour> workingHours;

    /**
     * Throws ParseException if "date" does not parse and JSONException if "workingHours" is not an
     * array. A missing or null "workingHours" leaves the list null rather than empty.
     */
    public static SpecialWorkingDay fromJson(JSONObject json, Context context) throws ParseException, JSONException {
        SpecialWorkingDay specialWorkingDay = new SpecialWorkingDay();
        specialWorkingDay.id = AppUtils.optLong(json, "id");
        specialWorkingDay.title = AppUtils.optString(json,"title");
        specialWorkingDay.description = AppUtils.optString(json,"description");

        if(!json.isNull("date")) {
            // The date is optional here; every working hour below receives the raw "date" string,
            // or null when it is absent.
            specialWorkingDay.date = DateParser.parseDate(json.getString("date"));
        }

        if(!json.isNull("workingHours")) {
            JSONArray workingHoursArray = json.getJSONArray("workingHours");
            // The list is presized to the array length, since one hour is added per element.
            specialWorkingDay.workingHours = new ArrayList<>(workingHoursArray.length());
            for(int i=0; i<workingHoursArray.length(); i++) {
                // Each hour gets the day's raw "date" text, not the parsed Date. That text is read
                // again for every element.
                SpecialWorkingHour specialWorkingHour = SpecialWorkingHour.fromJson((JSONObject)workingHoursArray.get(i), AppUtils.optString(json, "date"), context);
                specialWorkingDay.workingHours.add(specialWorkingHour);
            }
        }
        return specialWorkingDay;
    }

    public ContentValues toContentValues(ContentValues values) {
        if(values == null) {
            values = new ContentValues();
        }
        // "_id" is written only after setId has assigned an id.
        if (this.id != null) values.put("_id", this.id);
        AppUtils.putString(values, "title", this.title);
        AppUtils.putString(values, "description", this.description);
        AppUtils.putDate(values, "date", this.date);
        return values;
    }

    public Long getId() {
        return id;
    }

    public List<SpecialWorkingHour> getWorkingHours() {
        return workingHours;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SpecialWorkingDay [id=" + id + ", title=" + title + ", description=" + description + ", date="
                + date + ", workingHours=" + workingHours + "]";
    }
}
