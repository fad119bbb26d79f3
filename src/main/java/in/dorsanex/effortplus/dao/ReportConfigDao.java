/*
 * Keeps the mobile report configuration, read and written as a MonthPlan, in the
 * mobile_report_configurations table through a singleton. clear empties the table, getConfig maps
 * the first row it finds, and saveConfig only inserts. A configuration that conflicts with an
 * existing row is therefore dropped, and replacing it takes a clear before saveConfig.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MonthPlan;

public class ReportConfigDao {
    private static ReportConfigDao instance;

    private Context context;

    public static ReportConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new ReportConfigDao(context);
        }
        return instance;
    }

    private ReportConfigDao(Context context) {
        this.context = context;
    }

    public synchronized void clear() {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // A null where clause deletes every row.
        db.delete("mobile_report_configurations", null, null);
    }

    public MonthPlan getConfig() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        MonthPlan config = null;

        try {
            // No ordering is given, so with several rows it is unspecified which one is read.
            // Returns null on an empty table.
            c = db.rawQuery("SELECT * "
                    + " FROM mobile_report_configurations", null);
            if (c.moveToNext()) {
                config = new MonthPlan();
                config.readCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return config;
    }

    public synchronized void saveConfig(MonthPlan monthPlan) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        long id = -1;
        id = db.insertWithOnConflict("mobile_report_configurations",
            null,
            monthPlan.toContentValues(null),
            SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            // an existing row is not updated
        }

    }

}
