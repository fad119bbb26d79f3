/*
 * Keeps filter records for day plans in dayplan_filter, and finds, deletes and updates them by
 * day_plan_id. Reads use getDatabase while save uses getSharedDatabase, both from DatabaseManager.
 * save calls existsByDayPlanId before it updates, so the check and the update both run inside the
 * synchronized save. The single instance keeps the first Context it was given.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DayPlanFilterDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class DayPlanFilterDao {

    private Context context;

    private static DayPlanFilterDao instance;

    private DayPlanFilterDao(Context context) {
        this.context = context;
    }

    public static DayPlanFilterDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanFilterDao(context);
        }
        return instance;
    }

    /**
     * COUNT yields one row, so the else branch only covers an empty cursor. The result is true
     * when at least one filter row belongs to the plan.
     */
    public boolean existsByDayPlanId(long dayPlanId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(day_plan_id) AS count FROM dayplan_filter WHERE day_plan_id = " +
                    dayPlanId,
                    null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                boolean exists = false;
                if (count > 0) exists = true;
                return exists;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every filter row for the plan; no matching row is not an error.
     */
    public void deleteByDayPlanId(long dayPlanId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        try {
            database.delete("dayplan_filter",
                    "day_plan_id = " + dayPlanId,
                    null);
        } finally {
        }
    }

    /**
     * Builds the DTO from the first matching row, or returns null when none exists. If several
     * rows share the id, only one is read, and no ORDER BY fixes which one.
     */
    public DayPlanFilterDto getByDayPlanId(long dayPlanId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("dayplan_filter", EffortProvider.DayPlanFilter.ALL_COLUMNS,
                    "day_plan_id = " + dayPlanId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                DayPlanFilterDto dayPlanFilterDto = new DayPlanFilterDto();
                dayPlanFilterDto.fromCursor(cursor);
                return dayPlanFilterDto;
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The insert silently skips a conflicting row and returns -1. On a conflict, or when the DTO's
     * day plan id differs from the returned row id, the row for that day plan is updated only if
     * it already exists. Otherwise the DTO's day plan id is set to the returned id. Example: a DTO
     * with a null id inserted as row 12 gets dayPlanId 12.
     */
    public synchronized void save(DayPlanFilterDto dayPlanFilterDto) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = dayPlanFilterDto.toContentValues(null);
        long id = sharedDatabase.insertWithOnConflict("dayplan_filter", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || (dayPlanFilterDto.getDayPlanId() != null && !AppUtils.isEqual(dayPlanFilterDto.getDayPlanId(), id))) {
            if (dayPlanFilterDto.getDayPlanId() != null && existsByDayPlanId(dayPlanFilterDto.getDayPlanId())) {
                sharedDatabase.update("dayplan_filter", values,
                        "day_plan_id = " + dayPlanFilterDto.getDayPlanId(), null);
            }
        } else {
            dayPlanFilterDto.setDayPlanId(id);
        }
    }
}
