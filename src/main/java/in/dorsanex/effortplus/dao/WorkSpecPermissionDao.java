/*
 * Answers permission questions for a work spec, using work_spec_permissions joined to
 * work_spec_permission_group_ids, and saves permission rows. The per-type check matches a
 * permission's groups against the current employee's mapped groups in employee_mapped_groupIds,
 * using the employeeId setting. hasAnyPermission runs that check for four fixed types. Reads use
 * DatabaseManager's regular database, while savePermission writes through the shared one and calls
 * hasPermission before updating.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecPermission;

public class WorkSpecPermissionDao {

    private Context context;
    private static WorkSpecPermissionDao instance;

    private WorkSpecPermissionDao(Context context) {
        this.context = context;
    }

    public static WorkSpecPermissionDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecPermissionDao(context);
        }
        return instance;
    }

    /**
     * Checks types 2, 1, 3 and 4 in that order and stops at the first hit, so it issues between
     * one and four queries.
     */
    public boolean hasAnyPermission(long workSpecId) {
        return hasPermissionOfType(workSpecId, 2)
                || hasPermissionOfType(workSpecId, 1)
                || hasPermissionOfType(workSpecId, 3)
                || hasPermissionOfType(workSpecId, 4);
    }

    /**
     * Counts enabled permissions of this type on the work spec that are linked to at least one
     * group the current employee is mapped to. The employee id string from settings is placed
     * straight into the subquery. A permission linked to two matching groups is counted twice
     * through the join, which changes the count but not the result.
     */
    public boolean hasPermissionOfType(long workSpecId, int permissionType) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        boolean hasPermission = false;
        Cursor cursor = null;
        SettingsStore preferences = SettingsStore.getInstance(context);
        try {
            cursor = db.rawQuery("SELECT COUNT( WSP.permission_id) AS count " +
                    "FROM work_spec_permissions WSP " +
                    " JOIN work_spec_permission_group_ids WSPG "
                    + "ON WSP.permission_id = WSPG .permission_id "
                    + "WHERE WSP. work_spec_id = " + workSpecId
                    + " AND WSP.permission_type = " + permissionType
                    + " AND WSP.enable = 'true' "
                    + " AND WSPG.group_id IN (SELECT emp_mapped_group_ids "
                    + "FROM employee_mapped_groupIds WHERE emp_id = "
                    + preferences.getString("employeeId")
                    + ")", null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    hasPermission = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasPermission;
    }

    /**
     * True when any permission of the work spec has a non-NULL group link, whatever its type,
     * enable flag or employee.
     */
    public boolean hasPermissionGroups(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        boolean hasPermission = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT( WSP.permission_id) AS count " +
                    "FROM work_spec_permissions WSP " +
                    " JOIN work_spec_permission_group_ids WSPG "
                    + "ON WSP.permission_id = WSPG .permission_id "
                    + "WHERE WSP. work_spec_id = " + workSpecId
                    + " AND WSPG.group_id IS NOT NULL ", null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    hasPermission = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasPermission;
    }

    public synchronized void savePermission(WorkSpecPermission permission) {
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = permission.toContentValues(null);
        long rowId = sharedDb.insertWithOnConflict("work_spec_permissions", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // After an ignored insert or an id mismatch, the update runs only if the permission has an
        // id and hasPermission finds that id through the regular database; otherwise nothing more
        // is written.
        if (rowId == -1 || permission.getPermissionId() != null && !AppUtils.isSameId(permission.getPermissionId(), rowId)) {
            if (permission.getPermissionId() != null && hasPermission(permission.getPermissionId())) {
                sharedDb.update("work_spec_permissions", values, "permission_id = "
                        + permission.getPermissionId(), null);
            }
        }
    }

    /**
     * Counts rows with this permission id, so duplicate rows give the same result as a single row.
     */
    public boolean hasPermission(long permissionId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        boolean hasPermission = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(permission_id) AS count "
                    + "FROM work_spec_permissions WHERE permission_id = "
                    + permissionId, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    hasPermission = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasPermission;
    }
}
