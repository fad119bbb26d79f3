/*
 * Reads and writes the work_action_role_mappings table through one lazily created instance that
 * keeps the first Context it gets. Lookups use getDatabase, while the synchronized save writes
 * through getSharedDatabase, so saves on this instance run one at a time.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionRoleMapping;

public class WorkActionRoleMappingDao {

    public static final String TAG = "a6";

    private static WorkActionRoleMappingDao instance;

    private Context context;

    private WorkActionRoleMappingDao(Context context) {
        this.context = context;
    }

    /**
     * The null check is unsynchronized, and once the instance exists, later Context arguments are
     * ignored.
     */
    public static WorkActionRoleMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionRoleMappingDao(context);
        }
        return instance;
    }

    public WorkActionRoleMapping getByActionAndWorkSpec(Long actionSpecId, Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // ORDER BY _id DESC LIMIT 1 picks the newest match, and the loop returns on that first
            // row. A null id is concatenated as "= null", which matches no row, so the result is
            // null.
            cursor = db.rawQuery("SELECT * FROM work_action_role_mappings" +
                    " WHERE work_spec_id = " + workSpecId + " AND " +
                    "action_spec_id = " + actionSpecId + " ORDER BY " +
                    "_id DESC LIMIT 1 ", null);
            while (cursor.moveToNext()) {
                WorkActionRoleMapping mapping = new WorkActionRoleMapping();
                mapping.loadFromCursor(cursor);
                return mapping;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    synchronized public void save(WorkActionRoleMapping mapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = mapping.toContentValues(null);

        // CONFLICT_IGNORE skips a conflicting row instead of failing, and -1 reports that nothing
        // was inserted.
        long insertId = db.insertWithOnConflict("work_action_role_mappings", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // A save counts as new only if the insert took and the mapping had no id or got that id.
        // For example, mapping id 5 with insert result -1 falls through to updating row _id 5.
        if (insertId != -1
                && (mapping.getMappingId() == null || AppUtils.areEqual(mapping.getMappingId(),
                    insertId))) {
            Log.i(TAG, "Saving a new workActionRoleMapping.");
        } else {
            Log.i(TAG, "Updating the existing workActionRoleMapping: " + mapping.toString());
            db.update("work_action_role_mappings", values, "_id = " + mapping.getMappingId(), null);
        }
    }

}
