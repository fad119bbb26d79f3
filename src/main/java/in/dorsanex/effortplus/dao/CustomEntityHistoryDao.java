/*
 * Reads and writes rows of the custom_entity_histories table through the shared DatabaseManager.
 * Lookups use its plain database and writes use its transaction database. A single instance is
 * kept and reused, and the Context passed on the first getInstance call is the one every later
 * query uses. save relies on exists to choose between updating a row matched by both id and type
 * and inserting a new one.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntityHistory;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CustomEntityHistoryDao {

    private static CustomEntityHistoryDao instance;

    private Context context;

    private CustomEntityHistoryDao(Context context) {
        this.context = context;
    }

    public static CustomEntityHistoryDao getInstance(Context context) {
        if (instance == null)
            instance = new CustomEntityHistoryDao(context);
        return instance;
    }


    /**
     * Deletes all custom entity histories and returns the number of deleted rows.
     */
    public int count() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        return db.delete("custom_entity_histories", null, null);
    }

    public Long getIdByType(int type) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            // Ordering by _id with a limit of "1" yields the lowest id of that type. For example,
            // rows 4 and 9 of type 2 give 4, and no row of that type gives null.
            cursor = db.query("custom_entity_histories", new String[] { BaseColumns._ID },
                    "type = " + type, null, null, null, BaseColumns._ID, "1");
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public boolean exists(long id, long type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Only the row count is used, so the projection columns are never read.
            cursor = db.query("custom_entity_histories", EffortProvider.CustomEntityHistoryColumns.projection, BaseColumns._ID + " = " + id + " AND type = " + type, null, null, null, null);
            if(cursor.getCount() > 0) {
                return true;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    public synchronized void save(CustomEntityHistory history) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        ContentValues values;
        // An update needs both a non-null id and an existing row with the same type, so an id
        // unknown locally falls through to an insert. The generated id of an inserted row is not
        // written back to the history object, and the wrapper's transaction is neither marked
        // successful nor ended here.
        if (history.getHistoryId() != null && exists(history.getHistoryId(), history.getHistoryType())) {
            values = history.toContentValues(null);
            db.update("custom_entity_histories", values,
                    BaseColumns._ID + " = " + history.getHistoryId() + " AND type = " + history.getHistoryType(), null);
        } else {
            values = history.toContentValues(null);
            db.insert("custom_entity_histories", null, values);
        }
    }

}
