/*
 * Stores and queries special working hour rows through a singleton bound to the first Context
 * passed in. Writes are synchronized and go through the shared database, while the check for
 * whether the current time falls inside any stored window reads through getDatabase(). Rows are
 * added one at a time with insert and cleared either all at once or for one working day.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SpecialWorkingHour;

public class SpecialWorkingHoursDao {

    private Context context;

    private static SpecialWorkingHoursDao instance;

    private SpecialWorkingHoursDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built by the first call.
     */
    public static SpecialWorkingHoursDao getInstance(Context context) {
        if (instance == null) {
            instance = new SpecialWorkingHoursDao(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("special_working_hours", null, null);
    }

    public synchronized void deleteByWorkingDayId(long specialWorkingDayId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("special_working_hours", "special_working_day_id = " + specialWorkingDayId, null);
    }

    /**
     * True when at least one row has start_time <= now <= end_time, with both ends inclusive; the
     * current time is embedded as a quoted literal and compared with the stored values inside
     * SQLite.
     */
    public boolean isWithinSpecialWorkingHours() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM special_working_hours " +
                    "WHERE '" + DateUtils2.getCurrentDbTime() + "' >= start_time AND '" + DateUtils2.getCurrentDbTime() + "' <= end_time", null);
            // COUNT always yields exactly one row, so the result of moving to it is not checked.
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void insert(SpecialWorkingHour specialWorkingHour) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.insert("special_working_hours", null, specialWorkingHour.toContentValues(null));
    }
}
