/*
 * Keeps work_action_employees_map, a table in which each key maps to an employee value string.
 * saveMapping inserts a pair and, when the insert is ignored or an earlier row already has the
 * key, rewrites every row with that key. getEmployeeIds joins all values stored under a local job
 * id with commas. Reads use getDatabase, and writes use getSharedDatabase and are synchronized on
 * the singleton.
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

/**
 * Stores the employee values mapped to a work action key.
 */
public class WorkActionEmployeeDao {

    private static WorkActionEmployeeDao instance;

    private Context context;

    private WorkActionEmployeeDao(Context context) {
        this.context = context;
    }

    public static WorkActionEmployeeDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionEmployeeDao(context);
        }
        return instance;
    }

    /**
     * The key goes into the statement as written and unquoted, unlike the bound ? that getIdByKey
     * and saveMapping use.
     */
    public synchronized void deleteByKey(String key) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        String query = "DELETE FROM work_action_employees_map"
            + " WHERE key = " + key;

        database.execSql(query);
    }

    /**
     * Collects the value of every row whose key equals the job id as text and joins them with
     * commas. For example, values "4,9" and "12" give "4,9,12". Returns an empty string when there
     * are none.
     */
    public String getEmployeeIds(Long localJobId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        settingsStore.getLong("employeeId");

        List<String> stringArrayList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String query = "SELECT value"
                + " FROM work_action_employees_map"
                + " WHERE key = '" + localJobId + "'";

            cursor = database.rawQuery(query, null);

            while (cursor.moveToNext()) {
                stringArrayList.add(cursor.getString(0));
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (stringArrayList.size() > 0) {
            return TextUtils.join(",", stringArrayList);
        }
        else {
            return "";
        }
    }

    /**
     * Returns the _id of the first row with this key, or null if there is none.
     */
    public Long getIdByKey(String key) {

        Long actionId = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            String query = "SELECT _id"
                + " FROM work_action_employees_map"
                + " WHERE key = ?";

            cursor = database.rawQuery(query, new String[] {
                key + ""
            });

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                actionId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actionId;
    }

    public synchronized void saveMapping(String key, String employees) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues actionEmployeeCv = new ContentValues();
        // Appending "" turns a null key or a null employees value into the text "null" before it
        // is stored.
        AppUtils.putValue(actionEmployeeCv, "key", key + "");
        AppUtils.putValue(actionEmployeeCv, "value", employees + "");

        long id = database.insertWithOnConflict("work_action_employees_map", null,
            actionEmployeeCv, SQLiteDatabase.CONFLICT_IGNORE);

        // After a successful insert, returns unless getIdByKey finds a different row with the same
        // key first. If the insert is ignored (-1), or an earlier row has the key, every row with
        // the key is updated. For example, two rows keyed "42" would both end up with the latest
        // employees string.
        if (id != -1) {

            Long localMappingId = getIdByKey(key);

            if (localMappingId == null || AppUtils.areEqual(localMappingId, id)) {
                return;
            }
        }

        database.update("work_action_employees_map", actionEmployeeCv,
            "key = ?", new String[] {
                key + ""
            });
    }
}
