/*
 * Reads and writes employee group names in the employee_group_names table through one shared
 * instance that keeps the first Context it is given. Reads go through DatabaseManager's
 * getDatabase wrapper and writes through getSharedDatabase. save is synchronized, so concurrent
 * saves on that instance run one at a time. It tries an insert that ignores conflicts and falls
 * back to an update keyed by the group id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EmployeeGroup;

public class EmployeeGroupNameDao {

    private static EmployeeGroupNameDao instance;

    private Context context;

    private EmployeeGroupNameDao(Context context) {
        this.context = context;
    }

    public static EmployeeGroupNameDao getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeGroupNameDao(context);
        }
        return instance;
    }

    /**
     * Returns emp_group_names from the first matching row. It returns an empty string, not null,
     * when no row matches or the column is SQL NULL, so callers never have to check for null.
     */
    public String getGroupName(String employeeGroupId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT emp_group_names"
                            + " FROM employee_group_names"
                            + " WHERE emp_group_id"
                            + " = ?",
                    new String[]{employeeGroupId});
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void save(EmployeeGroup employeeGroup) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        EmployeeGroupNameDao employeeGroupNameDB = EmployeeGroupNameDao.getInstance(context);
        ContentValues cv = employeeGroup.toContentValues(null);
        // With CONFLICT_IGNORE the call returns -1 when the insert is skipped, otherwise the new
        // row id.
        long id = databaseWrapper.insertWithOnConflict("employee_group_names", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        // An update follows when the insert was skipped or produced a row id that
        // AppUtils.isSameId does not match to the group id. Example: group id 8 whose insert
        // returns -1 rewrites the row where emp_group_id = 8, while a returned 8 needs no update.
        if (id == -1 || (id != -1 && !AppUtils.isSameId(employeeGroup.getEmpGroupId(), id))) {
            databaseWrapper.update("employee_group_names", cv,
                    "emp_group_id = " + employeeGroup.getEmpGroupId(), null);
        }
    }

    /**
     * Delegates to getGroupName, so a missing name also gives an empty string here.
     */
    public String getName(String employeeGroupId) {
        return getGroupName(employeeGroupId);
    }
}
