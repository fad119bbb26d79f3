/*
 * Holds a per-company plan setup that names a form and, inside it, the date field and the
 * work-hours and rest-hours field specs, each by unique id. fromJson fills it from a server
 * object, toContentValues turns it into a database row, and readCursor reads a row back by column
 * position. All three must agree on the same six values, or a saved plan will not come back
 * intact.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class MonthPlan implements Serializable {

    private Long id;
    private Long companyId;
    private String formUniqueId;
    private String dateFieldUniqueId;
    private String workHoursFieldSpecUniqueId;
    private String restHoursFieldSpecUniqueId;

    public static MonthPlan fromJson(JSONObject json, Context context) {
        // A null payload yields null rather than an empty plan, so callers must check the result.
        if (json == null) {
            return null;
        }
        MonthPlan monthPlan = new MonthPlan();
        monthPlan.id = AppUtils.getLong(json, "id");
        monthPlan.companyId = AppUtils.getLong(json, "companyId");
        monthPlan.formUniqueId = AppUtils.getString(json, "formUniqueId");
        monthPlan.dateFieldUniqueId = AppUtils.getString(json, "dateFieldUniqueId");
        monthPlan.workHoursFieldSpecUniqueId = AppUtils.getString(json, "workHoursFieldSpecUniqueId");
        monthPlan.restHoursFieldSpecUniqueId = AppUtils.getString(json, "restHoursFieldSpecUniqueId");
        return monthPlan;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The server's id goes into the id column unchanged, so the row keeps the same id the
        // server uses.
        AppUtils.putLong(values, "id", id);
        AppUtils.putLong(values, "company_id", companyId);
        // ContentValues is keyed by column name, so this put order does not have to match the
        // positional order readCursor depends on.
        AppUtils.putString(values, "date_field_unique_id", dateFieldUniqueId);
        AppUtils.putString(values, "form_unique_id", formUniqueId);
        AppUtils.putString(values, "work_hours_field_spec_unique_id", workHoursFieldSpecUniqueId);
        AppUtils.putString(values, "REST_HOURS_FIELD_SPEC_UNIQUE_ID", restHoursFieldSpecUniqueId);
        return values;
    }

    public String getDateFieldUniqueId() {
        return dateFieldUniqueId;
    }

    public void readCursor(Cursor cursor) {
        // Columns are read by position: 0 id, 1 company id, 2 form unique id, 3 date field, 4
        // work-hours spec, 5 rest-hours spec. i only counts the null checks and stays in step with
        // the literal indices.
        int i = 0;
        id = cursor.isNull(i++) ? null : cursor.getLong(0);
        companyId = cursor.isNull(i++) ? null : cursor.getLong(1);
        formUniqueId = cursor.isNull(i++) ? null : cursor.getString(2);
        dateFieldUniqueId = cursor.isNull(i++) ? null : cursor.getString(3);
        workHoursFieldSpecUniqueId = cursor.isNull(i++) ? null : cursor.getString(4);
        restHoursFieldSpecUniqueId = cursor.isNull(i++) ? null : cursor.getString(5);
    }

    @Override
    public String toString() {
        return "MonthPlan{" +
                "id=" + id +
                ", companyId=" + companyId +
                ", formUniqueId=" + formUniqueId +
                ", dateFieldUniqueId=" + dateFieldUniqueId +
                ", workHoursFieldSpecUniqueId=" + workHoursFieldSpecUniqueId +
                ", restHoursFieldSpecUniqueId=" + restHoursFieldSpecUniqueId +
                '}';
    }
}
