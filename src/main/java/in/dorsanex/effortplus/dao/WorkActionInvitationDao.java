/*
 * Reads and writes rows of the work_action_invitations table, mostly keyed by a work's local id,
 * and reports invitation states either as lists or as yes/no checks. Each query builds its WHERE
 * clause by concatenating the given ids into SQL and stores booleans as the text 'true' or
 * 'false'. Each query closes its cursor in a finally block. Reads use the database from
 * getDatabase(). Writes and deletes use getSharedDatabase() inside synchronized methods, so
 * writers on this one DAO object run one at a time. getVisibleInvitations combines
 * getPendingInvitations with the work's stored status and its candidate action specs to choose
 * which pending invitations to show.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single shared DAO reached through getInstance; the class has no other state than the Context.
 */
public class WorkActionInvitationDao {

    /**
     * Set by the first getInstance call and returned by every later call.
     */
    private static WorkActionInvitationDao instance;

    /**
     * Context of the first getInstance call; a later call that passes another Context still gets
     * the object holding this one.
     */
    private Context context;

    private WorkActionInvitationDao(Context context) {
        this.context = context;
    }

    public static WorkActionInvitationDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionInvitationDao(context);
        }
        return instance;
    }

    /**
     * Fetches the shared writable database and hands it to the overload below, which decides which
     * rows go.
     */
    public synchronized void deleteByLocalWorkId(Long localWorkId) {
        DatabaseWrapper dbWrite = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByLocalWorkId(localWorkId, dbWrite);
    }

    /**
     * Removes only the work's rows whose dirty flag is 'false', so rows marked dirty survive.
     * Taking the wrapper as an argument lets this run on a database the caller already holds.
     */
    public synchronized void deleteByLocalWorkId(Long localWorkId, DatabaseWrapper dbWrite) {
        dbWrite.execSql("DELETE FROM work_action_invitations"
                + " WHERE local_work_id"
                + " = " + localWorkId
                + " AND dirty = 'false'");
    }

    /**
     * Yields an empty list when no active, accepted, non-rejected row exists, a one-element list
     * when one exists and has no default assignment, and null otherwise. Callers must therefore
     * handle null as well as empty.
     */
    public List<WorkActionInvitation> getAcceptedInvitations(long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkActionAssignmentDao workActionLinkDao = WorkActionAssignmentDao.getInstance(context);
        List<WorkActionInvitation> invitations = new ArrayList<WorkActionInvitation>();
        String selection = "local_work_id = " + localWorkId + " AND "
                + "active = 'true'" + " AND "
                + "accepted = 'true'" + " AND "
                + "rejected = 'false'";
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            // Only the first accepted invitation is checked; null when it already has an active link.
            if (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                WorkActionAssignment activeDefaultLink = workActionLinkDao.findLatestActiveDefault(workActionInvitation.getWorkActionSpecId(), localWorkId, null);
                if (activeDefaultLink == null) {
                    invitations.add(workActionInvitation);
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitations;
    }

    /**
     * Invitations awaiting a reply: active, neither accepted nor rejected. They come back in
     * ascending created_time order, since ORDER BY without a direction sorts ascending in SQLite.
     */
    public List<WorkActionInvitation> getPendingInvitations(long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionInvitation> invitations = new ArrayList<WorkActionInvitation>();
        String selection = "local_work_id = " + localWorkId + " AND "
                + "active = 'true'" + " AND "
                + "accepted = 'false'" + " AND "
                + "rejected = 'false'";
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null,
                    "created_time");
            while (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                invitations.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitations;
    }

    /**
     * The WHERE clause pins local_work_id to the argument, so the result is either empty or a
     * one-element list holding localWorkId itself. It only tells whether the work has any
     * invitation row. A null argument produces "= null", which matches no row.
     */
    public List<Long> getDistinctWorkIds(Long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<Long>();
        String query = "SELECT DISTINCT local_work_id"
                + " FROM work_action_invitations"
                + " WHERE local_work_id"
                + " = " + localWorkId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                workIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Pending invitations whose spec is not restricted to actionable states. The query joins each
     * invitation to its work_action_specs row and keeps send_invitation_only_when_actionable =
     * 'false'. SELECT * returns the columns of both tables, and fillFromCursor reads from that
     * combined row.
     */
    public List<WorkActionInvitation> getNonActionableInvitations(long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionInvitation> workActionInvitations = new ArrayList<WorkActionInvitation>();
        String selection =
                "SELECT * FROM work_action_invitations"
                        + " JOIN work_action_specs"
                        + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                        + " WHERE local_work_id"
                        + " = " + localWorkId + " AND "
                        + "accepted = 'false'" + " AND "
                        + "active = 'true'" + " AND "
                        + "rejected = 'false'" + " AND "
                        + "send_invitation_only_when_actionable = 'false'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                workActionInvitations.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionInvitations;
    }

    /**
     * Counterpart of getNonActionableInvitations for specs flagged
     * send_invitation_only_when_actionable = 'true', limited to the spec ids in collect. collect
     * is pasted verbatim inside IN ( ... ), so it must be a comma-separated list of numeric ids
     * such as "4,9".
     */
    public List<WorkActionInvitation> getActionableInvitationsForSpecs(long localWorkId, String collect) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionInvitation> workActionInvitations = new ArrayList<WorkActionInvitation>();
        String query = "SELECT * FROM work_action_invitations"
                + " JOIN work_action_specs"
                + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                + " WHERE local_work_id"
                + " = " + localWorkId
                + " AND work_action_spec_id IN ( " + collect + " ) AND "
                + "accepted = 'false' AND "
                + "active = 'true' AND "
                + "rejected = 'false' AND "
                + "send_invitation_only_when_actionable = 'true'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                workActionInvitations.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionInvitations;
    }

    /**
     * Returns an empty list when work is null, when nothing is pending, when no status is stored,
     * when the status is completed, or when the work is rejected. Otherwise it returns the pending
     * invitations that pass the actionable filter below.
     */
    public List<WorkActionInvitation> getVisibleInvitations(Work work) {
        WorkStatusStore workStatusStore = WorkStatusStore.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        WorkNextActionStore workNextActionStore = WorkNextActionStore.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        WorksDao worksDao = WorksDao.getInstance(context);

        if (work == null) {
            return new ArrayList<WorkActionInvitation>();
        }
        List<WorkActionInvitation> workActionInvitationList = getPendingInvitations(work.getLocalId());
        if (workActionInvitationList.isEmpty()) {
            return workActionInvitationList;
        }
        WorkStatusDto currentWorkStatus = workStatusStore.getByLocalWorkId(work.getLocalId());
        if (currentWorkStatus != null && !currentWorkStatus.isCompleted() && !work.isRejected()) {
            Long currentActionSpecId = currentWorkStatus.getActionSpecId();
            List<WorkActionInvitation> actionableInvitations = new ArrayList<WorkActionInvitation>();
            List<WorkActionSpec> actionSpecs;
            // With no action recorded, the work is at its start, so the candidate specs are the
            // start-state specs of its work spec. Otherwise the candidates are the actions that
            // can follow the current action spec.
            if (currentActionSpecId == null) {
                actionSpecs = workActionSpecDao.getStartStateSpecs(work.getWorkSpecId());
            } else {
                actionSpecs = workNextActionStore.getNextActions(currentActionSpecId);
            }
            // Candidates are narrowed twice. The first pass keeps the tasks the current user may
            // see, given forms, fields and the current status. The second pass keeps those
            // actionable for that user.
            List<WorkActionSpec> filteredTasks = work.filterTasksForCurrentUser(context, formRepository, fieldsDao, currentWorkStatus, actionSpecs, work);
            List<WorkActionSpec> actionableTasks = work.filterActionableTasksForCurrentUser(work, worksDao, filteredTasks);
            // An unrestricted invitation always passes; a restricted one passes only when its spec
            // id is among actionableTasks. Example: pending invitations for spec 5 (restricted)
            // and spec 7 (unrestricted) with actionable tasks {5, 8} both pass. With actionable
            // tasks {8}, only spec 7 passes.
            for (WorkActionInvitation pendingInvitation : workActionInvitationList) {
                if (workActionSpecDao.isSendInvitationOnlyWhenActionable(pendingInvitation.getWorkActionSpecId())) {
                    for (WorkActionSpec actionSpec : actionableTasks) {
                        // AppUtils.areEqual compares the two ids rather than using ==, which on
                        // boxed Long values would compare references.
                        if (AppUtils.areEqual(actionSpec.getId(), pendingInvitation.getWorkActionSpecId())) {
                            actionableInvitations.add(pendingInvitation);
                        }
                    }

                } else {
                    actionableInvitations.add(pendingInvitation);
                }
            }
            return actionableInvitations;
        }
        return new ArrayList<WorkActionInvitation>();
    }

    /**
     * Every row of the work, whatever its state or dirty flag, read through the wrapper the caller
     * passes instead of fetching one here.
     */
    public ArrayList<WorkActionInvitation> getInvitationsForWork(Long localId, DatabaseWrapper dbRead) {
        ArrayList<WorkActionInvitation> invitations = new ArrayList<WorkActionInvitation>();
        String selection = "local_work_id = " + localId;
        Cursor cursor = null;
        try {
            cursor = dbRead.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                invitations.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitations;
    }

    /**
     * Despite the plural name, returns at most one row: the first active, rejected, unaccepted
     * invitation, or an empty list. With no ORDER BY, which matching row comes first is not fixed.
     */
    public List<WorkActionInvitation> getRejectedInvitations(long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionInvitation> invitations = new ArrayList<WorkActionInvitation>();
        String selection = "local_work_id = " + localWorkId + " AND "
                + "active = 'true'" + " AND "
                + "accepted = 'false'" + " AND "
                + "rejected = 'true'";
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                invitations.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitations;
    }

    /**
     * Dirty rows whose modified_time is at or before the given value. The comparison is textual,
     * so modifiedTime must use the stored column's string format for it to follow time order.
     * Returns null when no row matches, otherwise a list presized to the row count.
     */
    public List<WorkActionInvitation> getDirtyInvitationsModifiedBefore(String modifiedTime) {
        Cursor cursor = null;
        List<WorkActionInvitation> workActionInvitationList = null;
        try {
            DatabaseWrapper dbRead = DatabaseManager.getInstance(context).getDatabase();
            String selection = "modified_time<='"
                    + modifiedTime + "' AND dirty = 'true'";
            cursor = dbRead.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.getCount() > 0) {
                workActionInvitationList = new ArrayList<WorkActionInvitation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkActionInvitation workActionInvitation = new WorkActionInvitation();
                workActionInvitation.fillFromCursor(cursor);
                workActionInvitationList.add(workActionInvitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workActionInvitationList;
    }

    /**
     * Lookup by local primary key; null when no row has that id.
     */
    public WorkActionInvitation getInvitationById(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkActionInvitation invitation = null;
        try {
            String selection = "_id = " + id;
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                invitation = new WorkActionInvitation();
                invitation.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitation;
    }

    /**
     * Same lookup keyed by remote_id. If several rows share a remote id, whichever the query
     * returns first is used.
     */
    public WorkActionInvitation getInvitationByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkActionInvitation invitation = null;
        try {
            String selection = "remote_id = " + remoteId;
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                invitation = new WorkActionInvitation();
                invitation.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitation;
    }

    /**
     * Counts rows of work_form_fields_view for the work spec that satisfy one of two conditions.
     * Either invitation_state equals 1, is_invitation is 'true' and invitation_accepted is 0, or
     * fewer action invitations are accepted than active. Each counted row must also have
     * is_actionable_to_show_work_invitation = 'true' and completed = 'false'.
     */
    public int getPendingFieldCount(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query =
                "SELECT COUNT(_id) FROM work_form_fields_view"
                        + " WHERE work_spec_id = " + workSpecId
                        + " AND ((invitation_state = "
                        + "1 AND is_invitation = 'true'" + " AND "
                        + "invitation_accepted = 0) OR"
                        + " (accepted_action_invitations < "
                        + "active_action_invitations))"
                        + " AND is_actionable_to_show_work_invitation = 'true'"
                        + " AND completed = 'false'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            // COUNT without GROUP BY always produces exactly one row, so the cursor is read
            // without checking moveToNext.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any row links this work to this spec, in any state. A row whose _id is 0 or below
     * counts as absent.
     */
    public boolean hasInvitationForWorkAndSpec(DatabaseWrapper db, Long localWorkId, Long workActionSpecId) {
        Cursor cursor = null;
        try {
            String selection = "local_work_id = " + localWorkId + " AND "
                    + "work_action_spec_id = " + workActionSpecId;
            cursor = db.query("work_action_invitations", new String[]{"_id"}, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Uses the read database; the overload below takes the caller's wrapper instead.
     */
    public boolean hasUnsyncedInvitations(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return hasUnsyncedInvitations(localId, db);
    }

    /**
     * True when the work has any dirty row or any pending row (active, not accepted, not
     * rejected). Only the row count of the query is used.
     */
    public boolean hasUnsyncedInvitations(long localId, DatabaseWrapper db) {
        String selection = "local_work_id = " + localId + " AND ((dirty = 'true') OR ("
                + "active = 'true' AND "
                + "rejected = 'false' AND "
                + "accepted = 'false'))";
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitations.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when the work has an active row marked dirty; it applies the same _id > 0 test as
     * hasInvitationForWorkAndSpec.
     */
    public boolean hasDirtyActiveInvitation(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String selection = "local_work_id = " + workId
                    + " AND active = '"
                    + "true"
                    + "' AND dirty = '"
                    + "true" + "'";
            cursor = db.query("work_action_invitations", new String[]{"_id"}, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns 1 when the row is inserted, the update count when an existing row is updated, or 0
     * when neither happens. The insert uses CONFLICT_IGNORE, so a key or unique clash returns -1
     * instead of throwing.
     */
    public synchronized int saveInvitation(WorkActionInvitation workActionInvitation, String modifiedTimeEnd) {
        DatabaseWrapper dbWrite = DatabaseManager.getInstance(context).getSharedDatabase();
        String modifiedTimeString = "";
        // When modifiedTimeEnd is given, the update only touches a stored row whose modified_time
        // sorts before it. A row changed at or after that time is left alone, and the call returns
        // 0.
        if (!TextUtils.isEmpty(modifiedTimeEnd)) {
            modifiedTimeString = " AND modified_time"
                    + " < '" + modifiedTimeEnd + "'";
        }
        ContentValues values = workActionInvitation.toContentValues(null);
        long id = dbWrite.insertWithOnConflict("work_action_invitations", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update path runs when the insert was ignored, or when the model carried an id
        // different from the one SQLite assigned. Example: the model has id 12, the insert returns
        // -1 and row 12 exists. Its modified time is then set to now, and row 12 is updated.
        if (id == -1 ||
                (workActionInvitation.getId() != null && !AppUtils.areEqual(workActionInvitation.getId(), id))) {
            if (workActionInvitation.getId() != null && hasInvitation(workActionInvitation.getId())) {
                workActionInvitation.setModifiedTime(new Date());
                // The values are rebuilt after setModifiedTime, so the update writes the new time
                // rather than the one built for the insert.
                return dbWrite.update("work_action_invitations", workActionInvitation.toContentValues(null),
                        "_id = " + workActionInvitation.getId() + modifiedTimeString, null);
            }
            return 0;
        }
        // For a fresh insert, the model now carries its generated row id.
        workActionInvitation.setId(id);
        return 1;
    }

    /**
     * Only whether the list is empty matters. Row workId in works gets 'true' when the list has
     * items and 'false' when it is empty, because concatenating a Java boolean yields exactly
     * those strings.
     */
    public synchronized void updateActionableFlag(List<WorkActionInvitation> workActionInvitations, Long workId) {
        DatabaseWrapper dbWrite = DatabaseManager.getInstance(context).getSharedDatabase();
        dbWrite.execSql("UPDATE works"
                + " SET is_actionable_to_show_work_invitation"
                + " = '" + !workActionInvitations.isEmpty() + "'" + " WHERE "
                + "_id = " + workId);
    }

    /**
     * COUNT returns one row even for an unknown id, giving 0 and so false.
     */
    public boolean hasInvitation(long invitationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_action_invitations"
                    + " WHERE _id = " + invitationId;
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Single-spec, count-based form of getActionableInvitationsForSpecs. True when the work has a
     * pending invitation for this spec and the spec is flagged
     * send_invitation_only_when_actionable = 'true'.
     */
    public boolean hasActionableInvitationForSpec(long localWorkId, long workActionSpecId) {
        DatabaseWrapper dbRead = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT COUNT ( work_action_invitations . _id ) FROM work_action_invitations"
                + " JOIN work_action_specs"
                + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                + " WHERE local_work_id = " + localWorkId
                + " AND work_action_spec_id = " + workActionSpecId
                + " AND accepted = 'false' AND "
                + " active = 'true' "
                + " AND rejected = 'false'"
                + " AND send_invitation_only_when_actionable = 'true'";
        Cursor cursor = null;
        try {
            cursor = dbRead.rawQuery(query, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Forwards unchanged; actionSpecIds follows the same comma-separated id format as collect.
     */
    public List<WorkActionInvitation> getActionInvitations(Long localWorkId, String actionSpecIds) {
        return getActionableInvitationsForSpecs(localWorkId, actionSpecIds);
    }

    /**
     * Forwards unchanged to getInvitationById.
     */
    public WorkActionInvitation getInvitation(Long id) {
        return getInvitationById(id);
    }

    /**
     * Returns only pending invitations, not every row of the work; getInvitationsForWork returns
     * all rows.
     */
    public List<WorkActionInvitation> getWorkInvitations(Long localWorkId) {
        return getPendingInvitations(localWorkId);
    }
}
