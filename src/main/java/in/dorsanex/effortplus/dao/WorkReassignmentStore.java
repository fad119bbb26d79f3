/*
 * Keeps key/value rows in work_reassignment_group_ids, where each value is a comma-separated list
 * of numeric ids, and merges the ids of all rows into one list or string for readers. saveByKey
 * writes through getSharedDatabase and uses getIdByKey to decide whether an insert stands or the
 * rows for the key must be updated; reads use getDatabase. getEmployeeIds and getGroupIdsString
 * return the same merged string.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class WorkReassignmentStore {
    private static WorkReassignmentStore instance;
    private Context context;

    private WorkReassignmentStore(Context context) {
        this.context = context;
    }

    public static WorkReassignmentStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkReassignmentStore(context);
        }
        return instance;
    }

    /**
     * Runs on the handle the caller passes, not on one taken from DatabaseManager, and writes the
     * numeric key straight into the SQL.
     */
    public synchronized void deleteByKey(long key, DatabaseWrapper db) {
        db.execSql("DELETE FROM work_reassignment_group_ids WHERE key = " + key);
    }

    /**
     * Merges the ids of all rows in query order, so rows "3,5" and "9" give [3, 5, 9], and returns
     * an empty list rather than null when there are none. Empty or null values are skipped, but a
     * piece that is not a plain number, such as one with a space, makes Long.parseLong throw
     * NumberFormatException.
     */
    public List<Long> getGroupIds(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT value FROM work_reassignment_group_ids", null);
            while (c.moveToNext()) {
                String value = c.getString(0);
                if(!TextUtils.isEmpty(value)) {
                    // values are stored as comma-separated ids
                    for (String id : value.split(",")) {
                        list.add(Long.parseLong(id));
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Joins the merged ids with commas again; the result is the empty string when there are none.
     */
    public String getGroupIdsString(){
        return TextUtils.join(",", getGroupIds());
    }

    /**
     * Returns the _id of the first row for the key, or null when there is none.
     */
    public Long getIdByKey(String key) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT _id FROM work_reassignment_group_ids WHERE key = ?",
                    new String[]{"" + key});
            return c.moveToNext() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts the pair and ignores conflicts. If the insert stands and getIdByKey finds no row or
     * the same id, the method returns; otherwise every row with this key gets the new value.
     * Example: the key is already stored under id 2 and a new insert returns 5, so getIdByKey
     * gives 2 and the rows for the key are updated.
     */
    public synchronized void saveByKey(String key, String value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putString(values, "key", "" + key);
        AppUtils.putString(values, "value", "" + value);
        long id = db.insertWithOnConflict("work_reassignment_group_ids", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            Long existingId = getIdByKey(key);
            if (existingId == null || AppUtils.areEqual(existingId, id)) {
                return;
            }
        }
        // insert was ignored or hit another row: update the row for this key
        db.update("work_reassignment_group_ids", values, "key = ?",
                new String[]{key});
    }

    public String getEmployeeIds() {
        return getGroupIdsString();
    }
}
