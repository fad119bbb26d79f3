/*
 * Maintains the holidays table through bulk and single deletes, a row count, an insert, and a
 * check of whether the current time falls inside any holiday period. Every write method takes the
 * transaction database and calls setTransactionSuccessful and endTransaction itself before
 * returning, so callers do not end these transactions. Reads use the plain database.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Holiday;

public class HolidayDao {

    private static HolidayDao instance;

    private Context context;

    private HolidayDao(Context context) {
        this.context = context;
    }

    public static HolidayDao getInstance(Context context) {
        if (instance == null)
            instance = new HolidayDao(context);
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        db.delete("holidays", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public synchronized void deleteById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        // The primitive id is spliced straight into the DELETE statement, and an id with no row
        // deletes nothing.
        db.execSql("DELETE FROM holidays WHERE " + BaseColumns._ID + " = " + id);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int count() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM holidays", null);
            // COUNT returns one row even for an empty table, giving 0.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public boolean hasHolidayToday() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Both bounds are inclusive and compared as quoted text. The check therefore holds
            // only if start_time and end_time are stored in the same format that
            // DateUtils2.getCurrentTime produces.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM holidays" + " WHERE " + "'" + DateUtils2.getCurrentTime() + "'" + " >= "
                    + "start_time AND " + "'" + DateUtils2.getCurrentTime() + "'" + " <= end_time", null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void insert(Holiday holiday) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        // The insert result is not checked, so the transaction is marked successful either way.
        db.insert("holidays", null, holiday.toContentValues(null));
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
