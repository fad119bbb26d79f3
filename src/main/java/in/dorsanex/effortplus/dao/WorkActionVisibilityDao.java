/*
 * Manages rows of work_action_visibility_specs that link a work action spec to other action specs
 * within a work spec. Deletion and lookup filter on the spec id columns written into the SQL text.
 * save inserts a row, ignoring conflicts, and then updates the row with the DTO's id only when
 * exists confirms that row is present.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionSpecVisibility;

public class WorkActionVisibilityDao {
    
    private static WorkActionVisibilityDao instance;
    private Context context;

    private WorkActionVisibilityDao(Context context) {
        this.context = context;
    }

    public static WorkActionVisibilityDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilityDao(context);
        }

        return instance;
    }

    /**
     * Removes every row for the action spec, whatever its work spec.
     */
    public void deleteByActionSpecId(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.delete("work_action_visibility_specs", "work_action_spec_id = " + actionSpecId, null);
    }

    /**
     * Collects other_action_spec_id from rows matching both the work spec and the action spec,
     * using the caller's db; an empty list when none match.
     */
    public ArrayList<Long> findOtherActionSpecIds(DatabaseWrapper db, Long actionSpecId, Long workSpecId) {
        ArrayList<Long> otherActionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_specs", new String[]{"other_action_spec_id"},
                    "work_spec_id = " + workSpecId + " AND work_action_spec_id = " + actionSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                otherActionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null)
            cursor.close();
        }

        return otherActionSpecIds;
    }

    public synchronized void save(WorkActionSpecVisibility workActionSpecVisibility) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = workActionSpecVisibility.toContentValues(null);

        long id = db.insertWithOnConflict("work_action_visibility_specs", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Example: a DTO with id 5 whose insert conflicts gets -1; if row 5 exists it is updated,
        // otherwise nothing is written. A DTO with a null id whose insert conflicts is dropped,
        // because both checks need a non-null id.
        if (id == -1
                || (workActionSpecVisibility.getId() != null && !AppUtils.areEqual(workActionSpecVisibility.getId(), id))) {
            // The exists check means an update is issued only for a row that is present.
            if (workActionSpecVisibility.getId() != null && exists(workActionSpecVisibility.getId())) {
                db.update("work_action_visibility_specs", cv, "_id = " + workActionSpecVisibility.getId(), null);
            }
        }
    }

    /**
     * True when at least one row has this _id; COUNT always yields one row, so the false branch on
     * an empty cursor is a fallback.
     */
    public boolean exists(Long id) {
        boolean exists = false;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_action_visibility_specs WHERE _id = " + id, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            exists = cursor.getLong(0) > 0;
        } finally {
            if(cursor != null)
            cursor.close();
        }

        return exists;
    }
}
