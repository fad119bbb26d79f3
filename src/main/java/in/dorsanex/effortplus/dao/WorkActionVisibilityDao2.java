/*
 * Records which work action specs each employee may see for a piece of work, in
 * work_action_visibility_assignments. A work is identified either by its remote work_id or by its
 * local work_local_id. One lazily created instance serves all callers. save() decides between
 * update and insert with existsByLocalId() and existsByRemoteId() and writes the new local id back
 * to the model. getActionSpecIds(), getUnsyncedBefore() and hasAssignment() only consider rows
 * with deleted = 'false'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignment;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionVisibilityDao2 {
    private Context context;
    private static WorkActionVisibilityDao2 instance;

    private WorkActionVisibilityDao2(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept, and later contexts are not used.
     */
    public static WorkActionVisibilityDao2 getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilityDao2(context);
        }
        return instance;
    }

    /**
     * Removes every assignment of one local work, deleted or not.
     */
    public void deleteByWorkLocalId(Long _id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        database.execSql("DELETE FROM work_action_visibility_assignments"
                + " WHERE work_local_id = "
                + _id);
    }

    /**
     * The remote work id is preferred. For example, remote 12 with local 3 filters on work_id =
     * 12. When both ids are null, no work filter is added, and the result covers every work of the
     * employee. empId is spliced into the SQL as given. Duplicates are possible because there is
     * no DISTINCT, and the result is empty, never null, when nothing matches.
     */
    public ArrayList<Long> getActionSpecIds(DatabaseWrapper database, String empId, Work workData) {
        ArrayList<Long> actionSpecIdList = new ArrayList<Long>();
        Long workId = workData.getRemoteId();
        Long workLocalId = workData.getLocalId();
        Cursor cursor = null;
        String where = "";
        if (workId != null) {
            where = " AND work_id = " + workId;
        } else if (workLocalId != null) {
            where = " AND work_local_id = " + workLocalId;
        }
        try {
            cursor = database.query("work_action_visibility_assignments", new String[]{"work_action_spec_id"},
                    "emp_id = " + empId + " AND deleted = 'false'" + where,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                actionSpecIdList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIdList;
    }

    /**
     * Returns assignments without a remote id whose created_time is at or before the given value,
     * compared as quoted text, oldest first. Returns null when there are none.
     */
    public List<WorkActionVisibilityAssignment> getUnsyncedBefore(String half) {

        List<WorkActionVisibilityAssignment> waVisibilityList = null;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_visibility_assignments", EffortProvider.WorkActionVisibilityAssignments.ALL_COLUMNS, "remote_id IS NULL AND deleted = 'false'" + " AND created_time<=" + "'" + half + "'", null, null, null, "created_time");

            if (cursor.getCount() > 0) {
                waVisibilityList = new ArrayList<WorkActionVisibilityAssignment>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkActionVisibilityAssignment workActionVisibilityAssignment = new WorkActionVisibilityAssignment();
                workActionVisibilityAssignment.fillFromCursor(cursor);
                waVisibilityList.add(workActionVisibilityAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return waVisibilityList;
    }

    /**
     * Returns null when no row has this local id.
     */
    public WorkActionVisibilityAssignment getByLocalId(Long _id) {
        WorkActionVisibilityAssignment containmentAssignment = null;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_visibility_assignments", EffortProvider.WorkActionVisibilityAssignments.ALL_COLUMNS, "_id" + " = " + _id, null, null, null, null);
            if (cursor.moveToNext()) {
                containmentAssignment = new WorkActionVisibilityAssignment();
                containmentAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return containmentAssignment;
    }

    /**
     * Only remote_id is matched, so with several rows sharing it, whichever row SQLite returns
     * first is used.
     */
    public WorkActionVisibilityAssignment getByRemoteId(Long _id) {
        WorkActionVisibilityAssignment containmentAssignment = null;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_visibility_assignments", EffortProvider.WorkActionVisibilityAssignments.ALL_COLUMNS, "remote_id" + " = " + _id, null, null, null, null);
            if (cursor.moveToNext()) {
                containmentAssignment = new WorkActionVisibilityAssignment();
                containmentAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return containmentAssignment;
    }

    /**
     * The local work id takes precedence here, the reverse of getActionSpecIds(). For example,
     * local 3 with remote 12 filters on work_local_id = 3. The count also requires matching work
     * spec and action spec ids and a row not marked deleted.
     */
    public boolean hasAssignment(long workSpecId, Work workData, long workActionSpecId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        long assignmentCount = 0;
        Long workLocalId = workData.getLocalId();
        Long workId = workData.getRemoteId();
        // the work id is checked only when the local id is null
        String localIdString = workLocalId == null ? " AND work_id = " + workId : " AND work_local_id = " + workLocalId;

        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(_id) AS count"
                    + " FROM work_action_visibility_assignments"
                    + " WHERE work_action_spec_id = " + workActionSpecId
                    + " AND work_spec_id = " + workSpecId
                    + " AND deleted = 'false'"
                    + localIdString;

            cursor = database.rawQuery(sql, null);

            if (!cursor.moveToNext()) {
                return false;
            }

            assignmentCount = cursor.getLong(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (assignmentCount > 0);
    }

    /**
     * Tries a match by local id first, then by remote id, and only then inserts and stores the new
     * row id as the model's local id. The remote-id existence check looks at the whole table, but
     * the update also requires matching work_id and emp_id. So a remote id that exists only for
     * another work or employee updates nothing and inserts nothing.
     */
    public synchronized void save(WorkActionVisibilityAssignment visibilityAssignment) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();

        Long _id;
        Long remoteId;
        long assignmentId;
        ContentValues values = visibilityAssignment.toContentValues(null);

        _id = visibilityAssignment.getLocalId();
        remoteId = visibilityAssignment.getRemoteId();

        if (_id != null && existsByLocalId(_id)) {
            database.update("work_action_visibility_assignments", values, "_id"
                    + " = " + visibilityAssignment.getLocalId(), null);
        } else if (remoteId != null && existsByRemoteId(remoteId)) {
            database.update("work_action_visibility_assignments", values,
                    "remote_id = " + visibilityAssignment.getRemoteId()
                            + " AND work_id = " + visibilityAssignment.getWorkId()
                            + " AND emp_id = " + visibilityAssignment.getEmpId()
                    , null);
        } else {
            assignmentId = database.insert("work_action_visibility_assignments", null, values);
            visibilityAssignment.setLocalId(assignmentId);
        }
    }

    /**
     * Counts rows with this _id regardless of the deleted flag. COUNT returns one row, so a single
     * moveToNext() suffices.
     */
    public boolean existsByLocalId(long _id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        long assignmentCount = 0;

        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(_id) AS count"
                    + " FROM work_action_visibility_assignments"
                    + " WHERE _id = " + _id;

            cursor = database.rawQuery(sql, null);

            cursor.moveToNext();

            assignmentCount = cursor.getLong(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (assignmentCount > 0);
    }

    /**
     * Counts rows with this remote_id regardless of work, employee or deleted flag. save() relies
     * on this to choose its update path.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        long assignmentCount = 0;

        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(_id) AS count"
                    + " FROM work_action_visibility_assignments"
                    + " WHERE remote_id = " + remoteId;

            cursor = database.rawQuery(sql, null);

            cursor.moveToNext();

            assignmentCount = cursor.getLong(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (assignmentCount > 0);
    }
}
