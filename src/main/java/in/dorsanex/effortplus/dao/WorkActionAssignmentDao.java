/*
 * Manages work_action_assignments rows, which tie a work and one of its action specs to an
 * employee, together with a local _id and an optional server assignment_id. Boolean columns are
 * stored as the text 'true' or 'false', and rejected may also be NULL, so each query states how
 * NULL is treated. Reads use getDatabase or a wrapper passed in by the caller, while writes use
 * the shared database or the passed wrapper. saveAssignmentTo first tries an insert that ignores
 * conflicts, then falls back to updating by local id or by assignment id, guarded by the last sync
 * time. countModifiedWorks counts works changed since a sync for the user's subordinate employees,
 * and several short methods just forward to the main ones.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WorkActionAssignmentDao {

    private static WorkActionAssignmentDao instance;

    /**
     * Assigned from SettingsStore on each countModifiedWorks call; the other methods fetch their
     * own settings object.
     */
    private SettingsStore preferences;


    private Context context;

    private WorkActionAssignmentDao(Context context) {

        this.context = context;
    }

    public static WorkActionAssignmentDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionAssignmentDao(context);
        }
        return instance;
    }

    /**
     * A soft delete: the row is kept with deleted = 'true', matched by the server assignment_id
     * rather than the local _id, so hasDeletedOrRejected and findAnyLatest can still see it.
     */
    public synchronized void markAssignmentDeleted(Long actionId, String employeeId, DatabaseWrapper recentDatabase) {
        recentDatabase.execSql("UPDATE work_action_assignments SET deleted = 'true' WHERE assignment_id = " + actionId);
    }

    /**
     * Uses the shared database; rows with dirty = 'true' survive, so local changes not yet sent
     * are not lost.
     */
    public synchronized void deleteForWork(Long workId) {
        deleteSyncedForWork(workId, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    public synchronized void deleteSyncedForWork(Long workId, DatabaseWrapper database) {
        database.execSql("DELETE FROM work_action_assignments WHERE " +
                "work_id = " + workId + " AND dirty = 'false'");
    }

    /**
     * employeeIds is a ready comma-separated id list placed inside IN(...). Rows whose rejected
     * value is NULL count as not rejected, and one spec id appears once per matching row.
     */
    public ArrayList<Long> getActionSpecIds(DatabaseWrapper database, String employeeIds, Work work) {
        ArrayList<Long> actionSpecIds = new ArrayList<Long>();
        String deleteConstraint = "deleted = 'false' AND (rejected = 'false' OR rejected IS NULL)";

        String selection = "emp_id IN "
                + "(" + employeeIds + ") AND "
                + "work_id = " + work.getLocalId() + " AND "
                + deleteConstraint;
        String[] columns = {"work_action_spec_id"};
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", columns, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIds;
    }

    /**
     * Like getActionSpecIds, but limited to the user's own employeeId setting and to action specs
     * for which WorkStatusHistoryDao finds no status yet on this work. If specs 4 and 5 are
     * assigned and spec 4 already has a status, only 5 is returned.
     */
    public ArrayList<Long> getUnlinkedActionSpecIds(Work work ) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore preferences = SettingsStore.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao =WorkStatusHistoryDao.getInstance(context);
        ArrayList<Long> actionSpecIds = new ArrayList<Long>();
        String deleteConstraint = "deleted = 'false' AND (rejected = 'false' OR rejected IS NULL)";

        String selection = "emp_id IN (" + preferences.getLong("employeeId") + ") AND "
                + "work_id = " + work.getLocalId() + " AND "
                + deleteConstraint;
        String[] columns = {"work_action_spec_id"};
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", columns, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                // only actions that have no status recorded yet for this work
                if (workStatusHistoryDao.findLatestByWorkActionDefault(work.getLocalId(), cursor.getLong(0)) == null) {
                    actionSpecIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIds;
    }

    /**
     * The result is the number of distinct works that are not completed or rejected and were
     * changed locally after lastSyncTime. The first half of the UNION takes works assigned to the
     * user's subordinates whose work spec has no live action with action_assignment_enabled. The
     * second takes works of specs that do enable assignment and that hold an assignment for a
     * subordinate on either the start action or a next action of the current status. UNION drops
     * duplicate ids, so a work found by both halves counts once.
     */
    public int countModifiedWorks(Date lastSyncTime) {
        preferences = SettingsStore.getInstance(context);
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String timeOfLastSync = DateUtils2.formatDateTime(lastSyncTime);
        // Falls back to an empty id list when the setting is missing, and the list is placed into
        // both IN clauses.
        String employeeUnderIds = preferences.getStringOr("employeeUnderId", "");
        int count = 0;
        try {
            //@formatter:off

            String sqlQuery =
                    "SELECT DISTINCT w._id FROM works w " +
                            "JOIN work_statuses ws ON w._id = ws.local_work_id " +
                            "AND ws.completed='false' " +
                            "AND w.rejected='false' " +
                            "AND w.local_modified_time > '" + timeOfLastSync + "' " +

                    "WHERE  w.assigned_to in(" + employeeUnderIds + ") AND w.work_spec_id in  " +
                            "(SELECT DISTINCT wsp._id FROM work_specs wsp " +
                            "JOIN work_action_specs was on wsp._id = was.work_spec_id " +
                            "AND wsp.deleted= 'false'  Where wsp._id NOT IN " +
                            "(SELECT DISTINCT wsp._id FROM work_specs wsp " +
                            "JOIN work_action_specs was on wsp._id = was.work_spec_id " +
                            "AND wsp.deleted= 'false'  AND was.deleted= 'false'  AND was.action_assignment_enabled='true')) " +

                    "UNION " +

                    "SELECT DISTINCT w._id FROM works w " +
                            "JOIN work_statuses ws ON w._id = ws.local_work_id " +
                            "AND ws.completed='false' " +
                            "AND w.rejected='false' " +
                            "AND w.local_modified_time > '" + timeOfLastSync + "' " +
                    "LEFT OUTER JOIN work_next_action_specs nas ON ws.action_spec_id = nas.action_id " +
                    "JOIN work_action_specs was on (w.work_spec_id = was.work_spec_id AND was.start_state='true') " +
                    "JOIN work_action_assignments waa on waa.work_id = w._id " +
                            "AND (nas.next_action_id= waa.work_action_spec_id OR was._id= waa.work_action_spec_id) " +

                            "WHERE waa.emp_id in(" + employeeUnderIds + ") " +
                            "AND w.work_spec_id in  " +
                            "(SELECT DISTINCT wsp._id FROM work_specs wsp " +
                            "JOIN work_action_specs was on wsp._id = was.work_spec_id " +
                            "AND wsp.deleted= 'false'  " +
                            "AND was.deleted= 'false'  " +
                            "AND was.action_assignment_enabled='true')";
            //@formatter:on

            cursor = database.rawQuery(sqlQuery, null);
            cursor.moveToNext();
            // getCount gives the number of result rows, one per distinct work id; the move before
            // it does not affect the count.
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }


    public ArrayList<WorkActionAssignment> getAssignmentsForWork(Long workId, DatabaseWrapper database) {
        ArrayList<WorkActionAssignment> workActionAssignments = new ArrayList<WorkActionAssignment>();
        new HashMap<String, String[]>();

        // Excludes deleted rows but treats a NULL rejected value as not rejected.
        String selection = "work_id = " + workId + " AND deleted = 'false' AND (rejected IS NULL OR rejected = 'false')";
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionAssignment workActionSpec = new WorkActionAssignment();
                workActionSpec.fillFromCursor(cursor);
                workActionAssignments.add(workActionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionAssignments;
    }

    /**
     * Returns the emp_id of the first non-deleted row for the action spec and work, whether or not
     * it was rejected, or null when there is none. With no ORDER BY, the choice among several rows
     * is up to SQLite.
     */
    public Long getAssignedEmployeeId(Long actionId, Long workId) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        WorksDao worksDao = WorksDao.getInstance(context);
        String selection = "work_id = " + workId + "";
        Cursor cursor = null;
        try {
            String selectConstraint = "work_action_spec_id = " + actionId + " AND "
                    + selection + " AND deleted = 'false'";
            String[] selectColumns = {"emp_id"};
            cursor = database.query("work_action_assignments", selectColumns, selectConstraint, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Unlike getAssignmentsForWork, this needs rejected = 'false' exactly, so rows whose rejected
     * value is NULL are left out.
     */
    public ArrayList<WorkActionAssignment> getActiveAssignmentsForWork(Long workId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        ArrayList<WorkActionAssignment> workActionAssignments = new ArrayList<WorkActionAssignment>();
        WorksDao worksDao = WorksDao.getInstance(context);
        String selection = "work_id = " + workId + "";
        Cursor cursor = null;
        try {
            String selectConstraint = selection + " AND deleted = 'false' AND rejected = 'false'";
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selectConstraint, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionAssignment assignment = new WorkActionAssignment();
                assignment.fillFromCursor(cursor);
                workActionAssignments.add(assignment);
            }
            return workActionAssignments;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     * Only dirty rows whose action spec is among the manual action ids, and whose modified time is
     * at or before lastSyncTime, are picked up for sending.
     */
    public List<WorkActionAssignment> getDirtyAssignments(String lastSyncTime) {
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionAssignment> assignments = null;
        Cursor cursor = null;
        try {
            String manualActionIds = workActionSpecDao.getManualActionIds();
            String selection =
                    "local_modified_time<='" + lastSyncTime + "' " +
                            "AND dirty = 'true' AND work_action_spec_id IN(" + manualActionIds + ")";
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, null);
            // The list is created only for a non-empty cursor; with zero rows the loop below never
            // runs, so nothing is added to the null list.
            if (cursor.getCount() > 0) {
                assignments = new ArrayList<WorkActionAssignment>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkActionAssignment assignment = new WorkActionAssignment();
                assignment.fillFromCursor(cursor);
                assignments.add(assignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assignments;
    }

    /**
     * Ordering by _id descending makes the first row the most recently inserted non-deleted
     * assignment for the action spec and work; returns null when there is none.
     */
    public WorkActionAssignment findLatestActive(DatabaseWrapper database, Long actionSpecId, Long workId, Long workStatusId) {
        WorkActionAssignment workActionAssignment = null;
        String workIdCondition = " AND work_id = " + workId;
        String selection = "work_action_spec_id = " + actionSpecId + workIdCondition + " AND deleted = 'false'";
        String timeOrder = "_id DESC";

        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, timeOrder);
            if (cursor.moveToNext()) {
                workActionAssignment = new WorkActionAssignment();
                workActionAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionAssignment;
    }

    public WorkActionAssignment findLatestActiveDefault(Long actionSpecId, Long workId, Long workStatusId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        return findLatestActive(database, actionSpecId , workId, workStatusId );
    }

    /**
     * Same lookup as findLatestActive but without the deleted filter, so a soft-deleted row can be
     * returned.
     */
    public WorkActionAssignment findAnyLatest(Long actionSpecId, Long workId, Long workStatusId) {
        DatabaseWrapper database  = DatabaseManager.getInstance(context).getDatabase();
        WorkActionAssignment workActionAssignment = null;
        String workIdCondition = " AND work_id = " + workId;
        String selection = "work_action_spec_id = " + actionSpecId + workIdCondition;
        String timeOrder = "_id DESC";

        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, timeOrder);
            if (cursor.moveToNext()) {
                workActionAssignment = new WorkActionAssignment();
                workActionAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionAssignment;
    }

    /**
     * Looks up by the local row _id and returns null when absent.
     */
    public WorkActionAssignment findById(Long id) {
        WorkActionAssignment workActionAssignment = null;
        DatabaseWrapper database  = DatabaseManager.getInstance(context).getDatabase();
        String selection = "_id = " + id;
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                workActionAssignment = new WorkActionAssignment();
                workActionAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionAssignment;
    }

    /**
     * Looks up by the server assignment_id rather than the local _id; returns null when absent.
     */
    public WorkActionAssignment findByAssignmentId(Long assignmentId) {
        WorkActionAssignment workActionAssignment = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String selection = "assignment_id = " + assignmentId;
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignmentColumns.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                workActionAssignment = new WorkActionAssignment();
                workActionAssignment.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionAssignment;
    }

    public boolean hasDirtyForWork(long workId) {
        boolean exists = false;
        DatabaseWrapper database  = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The first matching _id is tested for being greater than 0, so any dirty, non-deleted
            // row for the work with a positive id gives true.
            cursor = database.query("work_action_assignments", new String[]{"_id"}, "work_id = " + workId + " AND deleted = 'false' AND dirty = 'true'", null, null, null, null);
            if (cursor.moveToNext()) {
                exists = cursor.getLong(0) > 0;
            }
        } finally {
            if(cursor!= null){
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Counts non-deleted, non-rejected assignments of this spec on the work for the listed
     * employees, but only for specs not set to assign to the work-field employee (flag 'false' or
     * NULL). When the spec has action assignment enabled, only rows that already carry a server
     * assignment_id count. For example, a local-only row with a NULL assignment_id gives false for
     * such a spec.
     */
    public boolean hasAssignedEmployees(DatabaseWrapper database, Long workId, WorkActionSpec spec, String employeeUnderIds ) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            String sqlQuery =
                    "SELECT COUNT(*) FROM work_action_assignments waa " +
                            "JOIN work_action_specs was ON waa.work_action_spec_id = was._id " +
                            "WHERE ( was.assign_to_work_field_emp = 'false' OR was.assign_to_work_field_emp IS NULL ) " +
                            "AND waa.work_id = " + workId + " AND waa.deleted = 'false' AND waa.emp_id IN(" + employeeUnderIds + ") " +
                            "AND (waa.rejected IS NULL OR waa.rejected = 'false') " + "AND waa.work_action_spec_id = " + spec.getId() + ((spec.getActionAssignmentEnabled() == true) ? " AND waa.assignment_id IS NOT NULL " : "");
            cursor = database.rawQuery(sqlQuery, null);
            cursor.moveToNext();
            if (cursor.getInt(0) > 0) {
                exists = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Only rows known to the server (assignment_id not NULL) are considered; true when one of them
     * for the work and action spec is deleted or rejected.
     */
    public boolean hasDeletedOrRejected(DatabaseWrapper recentDatabase, long workId, long actionSpecId) {
        boolean hasDeletedOrRejected = false;
        Cursor cursor = null;
        try {
            //@formatter:off
            String sql =
                    "assignment_id IS NOT NULL AND " +
                            "work_id = " + workId + " AND " +
                            "work_action_spec_id = " + actionSpecId + " AND " +
                            "(deleted = 'true' OR rejected = 'true')";
            //@formatter:on

            cursor = recentDatabase.query("work_action_assignments", new String[]{"_id"}, sql, null, null, null, null);
            if (cursor.moveToNext()) {
                hasDeletedOrRejected = cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasDeletedOrRejected;
    }

    /**
     * Writes through the shared database; the outcome codes are those of saveAssignmentTo.
     */
    public synchronized int saveAssignment(WorkActionAssignment workActionAssignment, String lastSyncTime) {

        Date lastSyncModifiedTime = new Date();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        return saveAssignmentTo(database, workActionAssignment, lastSyncTime);
    }

    /**
     * Returns 1 for a fresh insert, otherwise the number of rows the update changed, and 0 when no
     * update path applies. When lastSyncTime is given, updates only touch rows last modified
     * before it, so a row edited locally after that sync is left alone and 0 comes back.
     */
    public synchronized int saveAssignmentTo(DatabaseWrapper database, WorkActionAssignment workActionAssignment, String lastSyncTime) {
        Date localModifiedTime = new Date();
        String modifiedByOtherParty = "";
        if ( !TextUtils.isEmpty(lastSyncTime)){
            modifiedByOtherParty = " AND local_modified_time < '" + lastSyncTime + "'";
        }
        // Both times are set to now before building the values, so an inserted row starts with
        // equal created and modified times.
        workActionAssignment.setLocalCreatedTime(localModifiedTime);
        workActionAssignment.setLocalModifiedTime(localModifiedTime);

        ContentValues values = workActionAssignment.toContentValues(null);

        // With CONFLICT_IGNORE a row that would break a constraint is skipped, and -1 tells the
        // code below that no new row was written.
        long id = database.insertWithOnConflict("work_action_assignments", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // An insert counts as success only when the model had no local id or the new row id equals
        // it; the new id is then copied back into the model.
        if (id != -1 && (workActionAssignment.getLocalId() == null || AppUtils.isEqual(workActionAssignment.getLocalId(), id))) {
            workActionAssignment.setLocalId(id);
            EffortApplication.logDebug("WorkActionAssignment", workActionAssignment.toString());
            return 1;
        }

        // The existence check and the read of the old row go through getDatabase, while the update
        // itself goes through the passed wrapper.
        if (workActionAssignment.getLocalId() != null && existsById(workActionAssignment.getLocalId())) {
            WorkActionAssignment assignment = findById(workActionAssignment.getLocalId());
            workActionAssignment.setLocalModifiedTime(new Date());
            // The original created time is carried over, so an update changes only the modified
            // time and the data.
            workActionAssignment.setLocalCreatedTime(assignment.getLocalCreatedTime());
            int updates = database.update("work_action_assignments", workActionAssignment.toContentValues(null), "_id = " + workActionAssignment.getLocalId() + modifiedByOtherParty, null);
            if (updates == 1) {
                EffortApplication.logDebug("Updated WorkActionAssignment", workActionAssignment.toString());
            }
            return updates;
        }
        // Reached when there is no local id or no row for it; the server assignment_id is then the
        // match key.
        if (workActionAssignment.getAssignmentId() != null && existsByAssignmentId(workActionAssignment.getAssignmentId())) {
            WorkActionAssignment assignment = findByAssignmentId(workActionAssignment.getAssignmentId());
            workActionAssignment.setLocalModifiedTime(new Date());
            workActionAssignment.setLocalCreatedTime(assignment.getLocalCreatedTime());
            int updates = database.update("work_action_assignments", workActionAssignment.toContentValues(null), "assignment_id = " + workActionAssignment.getAssignmentId() + modifiedByOtherParty, null);
            if (updates == 1) {
                EffortApplication.logDebug("Updated WorkActionAssignment", workActionAssignment.toString());
            }
            return updates;
        }

        return 0;
    }

    public boolean existsByAssignmentId(Long assignmentId) {
        DatabaseWrapper database  = DatabaseManager.getInstance(context).getDatabase();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_action_assignments " +
                    "WHERE assignment_id = " + assignmentId, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Checks by local _id using a COUNT query, which always returns one row.
     */
    public boolean existsById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_action_assignments " +
                    "WHERE _id = " + id, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Forwards to findLatestActiveDefault on the default database.
     */
    public WorkActionAssignment findLink(Long actionSpecId, Long workId, Long workStatusId) {
        return findLatestActiveDefault(actionSpecId, workId, workStatusId);
    }

    /**
     * Forwards to findLatestActive using the caller's database.
     */
    public WorkActionAssignment getAssignment(DatabaseWrapper database, Long actionSpecId, Long workId, Long workStatusId) {
        return findLatestActive(database, actionSpecId, workId, workStatusId);
    }

    /**
     * Forwards to getAssignmentsForWork on the default database.
     */
    public ArrayList<WorkActionAssignment> getAssignments(Long workId) {
        return getAssignmentsForWork(workId, DatabaseManager.getInstance(context).getDatabase());
    }

    /**
     * Forwards to saveAssignment, which writes through the shared database.
     */
    public synchronized int saveLink(WorkActionAssignment workActionAssignment, String lastSyncTime) {
        return saveAssignment(workActionAssignment, lastSyncTime);
    }

    /**
     * Forwards to countModifiedWorks.
     */
    public int countNewAssignments(Date lastSyncTime) {
        return countModifiedWorks(lastSyncTime);
    }
}
