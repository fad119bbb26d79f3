/*
 * Manages the criteria that unassign work in work_unassignment_criterias, keyed by remote_id.
 * Deleting by work specs first collects the matching remote ids, then removes their assignment
 * conditions through AssignmentCriteriaConditionDao, and only then removes the criteria rows, all
 * on the connection the caller passes in. Lookups return criteria for a given work spec and action
 * spec pair. A save inserts and, when the row was not newly created under its remote id, updates
 * the existing row only if one with that remote id is present.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.WorkUnassignmentCriteria;

import java.util.ArrayList;
import java.util.List;

public class WorkUnassignmentCriteriaStore {

    private static WorkUnassignmentCriteriaStore instance;

    private Context context;

    private WorkUnassignmentCriteriaStore(Context context) {
        this.context = context;
    }

    public static WorkUnassignmentCriteriaStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkUnassignmentCriteriaStore(context);
        }
        return instance;
    }

    /**
     * workSpecIds is placed directly into an IN clause, so it must be a comma-separated id list
     * such as "3,7". The remote ids are read on the readable connection, while both deletes run on
     * the db passed in.
     */
    public synchronized void deleteByWorkSpecs(String workSpecIds, DatabaseWrapper db) {
        DatabaseWrapper readableDatabase = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<Long> unassignmentCriteriaIds = new ArrayList<>();
        try {
            cursor = readableDatabase.query("work_unassignment_criterias",
                    new String[]{"remote_id"}, "work_spec_id IN (" + workSpecIds + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                unassignmentCriteriaIds.add(cursor.getLong(0));
            }
            // When no criteria match, neither delete runs, which keeps an empty IN () out of the
            // delete SQL.
            if (!unassignmentCriteriaIds.isEmpty()) {
                String joinedUnassignmentCriteriaIds = TextUtils.join(",", unassignmentCriteriaIds);
                // Conditions are removed before the criteria they belong to, using the same joined
                // id string, for example "11,12".
                AssignmentCriteriaConditionDao.getInstance(context).deleteByUnassignmentCriteriaIds(joinedUnassignmentCriteriaIds, db);
                deleteByRemoteIds(joinedUnassignmentCriteriaIds, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Expects a comma-separated id list, in the same form that deleteByWorkSpecs builds with
     * TextUtils.join.
     */
    public synchronized void deleteByRemoteIds(String workUnassignmentCriteriaIds, DatabaseWrapper db) {
        db.delete("work_unassignment_criterias",
                "remote_id IN (" + workUnassignmentCriteriaIds + ")", null);

    }

    /**
     * Returns an empty list when nothing matches. A null argument becomes "= null" in the SQL and
     * matches no row.
     */
    public List<WorkUnassignmentCriteria> findByWorkAndAction(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<WorkUnassignmentCriteria> list = new ArrayList<WorkUnassignmentCriteria>();
        try {
            cursor = db.query("work_unassignment_criterias", EffortProvider.WorkUnassignmentCriterias.PROJECTION,
                    "work_spec_id = " + workSpecId + " AND action_spec_id = " + actionSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkUnassignmentCriteria workUnassignmentCriteria = new WorkUnassignmentCriteria();
                workUnassignmentCriteria.loadFromCursor(cursor);
                list.add(workUnassignmentCriteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Example: a criteria with remote id 42 that already exists makes the ignored insert return
     * -1, so the row with remote_id = 42 is then updated. When the remote id is null and the
     * insert fails, nothing is written.
     */
    public synchronized void save(WorkUnassignmentCriteria workUnassignmentCriteria) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        ContentValues values = workUnassignmentCriteria.toContentValues(null);
        long result = db.insertWithOnConflict("work_unassignment_criterias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // update the existing row unless the insert just created it
        if (result != -1
                && (workUnassignmentCriteria.getRemoteId() == null || AppUtils.isSameId(workUnassignmentCriteria.getRemoteId(), result))) {
            return;
        }
        // The update runs only when a row with this remote id exists, which existsByRemoteId
        // checks in a separate read.
        if (workUnassignmentCriteria.getRemoteId() != null && existsByRemoteId(workUnassignmentCriteria.getRemoteId())) {
            db.update("work_unassignment_criterias", values,
                    "remote_id = "
                            + workUnassignmentCriteria.getRemoteId(), null);
        }
    }

    /**
     * COUNT returns one row even when no row matches, so the answer is whether that count is above
     * zero. For example, a count of 0 gives false.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM work_unassignment_criterias WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

}
