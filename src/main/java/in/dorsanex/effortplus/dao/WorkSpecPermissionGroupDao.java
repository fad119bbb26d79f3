/*
 * Stores the group ids attached to a permission as one row per id in
 * work_spec_permission_group_ids, and removes all of a permission's rows. insertGroupIds splits a
 * comma-separated string into rows; deleteByPermissionId clears them by permission_id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;

public class WorkSpecPermissionGroupDao {
    private static WorkSpecPermissionGroupDao instance;
    private Context context;

    private WorkSpecPermissionGroupDao(Context context) {
        this.context = context;
    }

    public static WorkSpecPermissionGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecPermissionGroupDao(context);
        }

        return instance;
    }

    public void deleteByPermissionId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.delete("work_spec_permission_group_ids", "permission_id = " + id, null);
    }

    /**
     * Example: "3,8" with permission 42 inserts two rows, (42, "3") and (42, "8"); a null or empty
     * string inserts nothing. Pieces are not trimmed, so "3, 8" stores " 8", and a repeated id
     * gives a repeated row.
     */
    public void insertGroupIds(String groupIds, Long permissionsId) {
        if (!TextUtils.isEmpty(groupIds)) {
            String arr[] = groupIds.split(",");
            DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
            for(String groupId: arr) {
                ContentValues cv = new ContentValues();
                AppUtils.putLong(cv, "permission_id", permissionsId);
                AppUtils.putString(cv, "group_id", groupId);
                db.insert("work_spec_permission_group_ids", null, cv);
            }
        }
    }
}
