/*
 * Saves and removes special working days in "special_working_days", together with their hours,
 * which SpecialWorkingHoursDao holds in its own table. Each removal deletes the hours before the
 * days, and each insert writes the day first so its new row id can become the foreign key of its
 * hours. The class is a singleton whose writes are synchronized.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SpecialWorkingDay;
import in.dorsanex.effortplus.model.SpecialWorkingHour;

public class SpecialWorkingDayRepository {
    private Context context;

    private static SpecialWorkingDayRepository instance;

    private SpecialWorkingDayRepository(Context context) {
        this.context = context;
    }

    public static SpecialWorkingDayRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SpecialWorkingDayRepository(context);
        }
        return instance;
    }

    /**
     * Deletes all hours first, then all days, so no hour row is left pointing at a missing day.
     */
    public synchronized void clearSpecialWorkingDays() {
        SpecialWorkingHoursDao.getInstance(context).deleteAll();
        DatabaseManager.getInstance(context).getSharedDatabase().delete("special_working_days", null, null);
    }

    public synchronized void deleteSpecialWorkingDay(long workingDayId) {
        SpecialWorkingHoursDao.getInstance(context).deleteByWorkingDayId(workingDayId);
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.execSql("DELETE FROM special_working_days WHERE _id = " + workingDayId);
    }

    /**
     * The row id returned by insert becomes the day's id and every hour's special working day id.
     * A null hours list stores the day alone.
     */
    public synchronized void insertSpecialWorkingDays(SpecialWorkingDay specialWorkingDay) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        long workingDayId = database.insert("special_working_days", null, specialWorkingDay.toContentValues(null));
        specialWorkingDay.setId(workingDayId);
        if (specialWorkingDay.getWorkingHours() != null) {
            SpecialWorkingHoursDao workingHoursDao = SpecialWorkingHoursDao.getInstance(context);
            for (SpecialWorkingHour workingHour : specialWorkingDay.getWorkingHours()) {
                workingHour.setSpecialWorkingDayId(workingDayId);
                workingHoursDao.insert(workingHour);
            }
        }
    }
}
