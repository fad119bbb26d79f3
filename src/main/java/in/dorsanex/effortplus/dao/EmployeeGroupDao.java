/*
 * Stores employee-to-group links in employee_mapped_groupIds, one row per employee and group id,
 * and reads distinct group ids from employee_group_names. saveGroupIds splits a comma-separated
 * list into rows. The lookup methods turn comma lists into bound IN parameters through splitIds
 * and placeholders, and return the matching employee ids as one comma-joined string built by
 * group_concat. Several public methods only forward to another method here. Writes go to the
 * shared database and reads to the default one, both obtained from DatabaseManager.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeGroupDao {

    private Context context;
    /**
     * Lazily created singleton; the Context given on the first getInstance call is the one kept
     * for all later database access.
     */
    private static EmployeeGroupDao instance;

    private EmployeeGroupDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static EmployeeGroupDao getInstance(Context context) {
        if (instance == null)
            instance = new EmployeeGroupDao(context);
        return instance;
    }

    /**
     * Inserts only. Rows already stored for the employee stay in place, and deleteByEmployeeId is
     * the method here that removes them. Synchronized on this instance so concurrent saves do not
     * interleave their inserts.
     */
    public synchronized void saveGroupIds(Long employeeId, String groupIdString) {
        String[] ids = null;
        if (null != groupIdString) {
            // TextUtils.split gives "3,7" -> ["3","7"] and an empty string -> an empty array, so
            // no rows are written. Pieces are not trimmed here, unlike splitIds, so " 7" is stored
            // with its space.
            ids = TextUtils.split(groupIdString, ",");
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues groupValues = new ContentValues();
        // A null list returns before any insert is made.
        if (ids == null) {
            return;
        }

        // The one ContentValues object is reused, and both keys are overwritten on each pass. For
        // example, employee 12 with "3,7" inserts (12,"3") and then (12,"7").
        for (int i = 0; i < ids.length; i++) {
            AppUtils.putLong(groupValues, "emp_id", employeeId);
            AppUtils.putString(groupValues, "emp_mapped_group_ids", ids[i]);
            db.insert("employee_mapped_groupIds", null, groupValues);
        }
    }

    public ArrayList<Long> getAllGroupIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT emp_group_id FROM employee_group_names", null);
            // Reading stops at the first NULL emp_group_id, so only the ids returned before a null
            // are collected.
            while (cursor.moveToNext() && !cursor.isNull(0)) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return ids;
    }

    public String getEmployeeIds(String groupId) {
        return getEmployeeIdsByGroupIds(groupId);
    }

    /**
     * Splits the list and builds as many "?" as there are ids. For example, "4, 9" becomes args
     * ["4","9"] and "IN ( ?,? )". The result can repeat an employee who maps to more than one
     * listed group, e.g. "12,15,12", because the aggregate has no DISTINCT.
     */
    public String getEmployeeIdsByGroupIds(String groupId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] groupIds = splitIds(groupId);
            cursor = db.rawQuery("SELECT group_concat( emp_id ) FROM employee_mapped_groupIds WHERE emp_mapped_group_ids IN ( " + placeholders(groupIds.length) + " ) ", groupIds);
            // An aggregate query gives one row, and its value is NULL when no row matched, which
            // yields "".
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            } else {
                return "";
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps only employees from employeeIdsStr that map to groupId. groupId is written into the
     * SQL as a number, while employee ids are bound. For example, group 5 with "12,15", where only
     * 12 is mapped, returns "12". The result is "" when nothing matches.
     */
    public String getEmployeeIdsByGroupAndEmployees(long groupId, String employeeIdsStr) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] employeeIds = splitIds(employeeIdsStr);
            // group_concat returns a single row, so ids holds at most one string. A null result
            // is skipped.
            cursor = db.rawQuery("SELECT group_concat( emp_id ) FROM employee_mapped_groupIds WHERE emp_mapped_group_ids IN ( " + groupId + " ) AND emp_id IN (" + placeholders(employeeIds.length) + ")", employeeIds);
            while (cursor.moveToNext() && !cursor.isNull(0)) {
                ids.add(cursor.getString(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (ids.size() > 0) {
            return TextUtils.join(",", ids);
        } else {
            return "";
        }
    }



    /**
     * Trims each piece and drops empty ones. For example, " 4, ,9" gives ["4","9"], and null gives
     * an empty array.
     */
    private static String[] splitIds(String idList) {
        List<String> ids = new ArrayList<>();
        if (idList != null) {
            for (String id : TextUtils.split(idList, ",")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    ids.add(trimmed);
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Builds a comma-separated run of "?" markers, e.g. 3 -> "?,?,?" and 0 -> "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Removes every mapping row of the employee from the shared database.
     */
    public synchronized void deleteByEmployeeId(Long employeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("employee_mapped_groupIds", "emp_id = " + employeeId, null);
    }

    public String filterByActionSpec(long groupId, String employeeIdsStr) {
        return getEmployeeIdsByGroupAndEmployees(groupId, employeeIdsStr);
    }

    public ArrayList<Long> getActionSpecIds() {
        return getAllGroupIds();
    }

    public String getEmployeeIdsForGroups(String groupIds) {
        return getEmployeeIdsByGroupIds(groupIds);
    }
}
