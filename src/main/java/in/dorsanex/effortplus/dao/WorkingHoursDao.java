/*
 * Stores the configured working-hour slots per weekday in working_hours and answers whether now
 * falls inside one. findByDayOfWeek merges a day's slots into one span, and findAllByDayOfWeek
 * returns each slot. Both shift times to today through AppUtils.adjustToToday before use. Days use
 * Calendar numbering, so Sunday is 1.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.WorkingHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkingHoursDao {
    private Context context;
    private static WorkingHoursDao instance = null;

    private WorkingHoursDao(Context context) {
        this.context = context;
    }

    public static WorkingHoursDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkingHoursDao(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();
        // A null where clause removes every slot.
        localDb.delete("working_hours", null, null);
    }

    /**
     * Merges all slots of the day into one span, from the earliest start to the latest end. For
     * example, 09:00–13:00 and 14:00–18:00 give 09:00–18:00, and the gap is not kept.
     */
    public WorkingHour findByDayOfWeek(int dayOfWeek) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkingHour workingHour = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT _ID, "
                            + "DAY_OF_WEEK,"
                            + "TITLE,"
                            + "MIN(start_time) AS start_time,"
                            + "MAX(end_time) AS end_time "
                            + "FROM working_hours"
                            + " WHERE day_of_week= " + dayOfWeek
                    , null);

            // An aggregate query without GROUP BY returns one row even when the day has no slots.
            // A WorkingHour is still built then, and the null checks below decide whether it is
            // shifted to today.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                workingHour = new WorkingHour();
                workingHour.load(cursor);

                if (workingHour.getDayOfWeek() != null && workingHour.getStartTime() != null && workingHour.getEndTime() != null) {
                    AppUtils.adjustToToday(workingHour);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return workingHour;
    }

    /**
     * Returns the day's slots ordered by start time, or null when the day has none.
     */
    public List<WorkingHour> findAllByDayOfWeek(int dayOfWeek) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        List<WorkingHour> output = null;
        Cursor cursor = null;
        try {
            cursor = localDb.query("working_hours",
                    EffortProvider.WorkingHoursColumns.ALL_COLUMNS,
                    "day_of_week = " + dayOfWeek,
                    null /* selectionArgs */,
                    null /* groupBy */,
                    null /* having */,
                    "start_time");

            if (cursor.getCount() > 0) {
                // The list is created only when rows exist. With zero rows the loop does not run,
                // so null is returned.
                output = new ArrayList<WorkingHour>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkingHour workingHour = new WorkingHour();
                workingHour.load(cursor);
                output.add(workingHour);
            }
            return output;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void save(WorkingHour workingHour) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        // Plain insert with no existence check, so each call adds a slot row if the table accepts
        // it.
        db.insert("working_hours", null, workingHour.getContentValues(null));
    }

    public boolean isWorkingNow() {
        Calendar calendar = Calendar.getInstance();
        //Sunday is 1 and Saturday is 7
        List<WorkingHour> workingHours = findAllByDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        if (workingHours != null) {
            for (WorkingHour wh : workingHours) {
                // Slot times are shifted to today before comparing them with the current time.
                AppUtils.adjustToToday(wh);
                // Both bounds are inclusive, so a time exactly at a slot's start or end counts as
                // working.
                if (calendar.getTimeInMillis() >= wh.getStartTime().getTime() &&
                        calendar.getTimeInMillis() <= wh.getEndTime().getTime()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as findByDayOfWeek, so it returns the merged span for the day.
     */
    public WorkingHour getForDay(int dayOfWeek) {
        return findByDayOfWeek(dayOfWeek);
    }
}
