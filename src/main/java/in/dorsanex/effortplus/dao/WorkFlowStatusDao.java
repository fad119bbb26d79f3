/*
 * Manages workflow status rows in work_flow_status, each tied to a local form, and answers lookups
 * and counts over them. upsert is the central write. It resolves the local form id from a remote
 * id when needed, reuses the id and creation time of a row already stored for the form, deletes
 * that form's other rows, then inserts or updates and stamps modification times. getDirtyStatuses
 * joins forms and locations through queryWithForms to pick changed rows up to a cut-off time.
 * Count methods compare local creation and modification times with a date converted by
 * DateUtils2.toSqlDateTime.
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
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkFlowStatusDao {

    private Context context;

    private static WorkFlowStatusDao instance;

    private WorkFlowStatusDao(Context context) {
        this.context = context;
    }

    public static WorkFlowStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowStatusDao(context);
        }
        return instance;
    }

    /**
     * Location rows attach only when purpose = 4 and for_id is the status's form. The inner join
     * with forms leaves out statuses whose form row is missing.
     */
    private Cursor queryWithForms(String selection, String[] selectionArgs, String orderBy) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryHelper = new QueryHelper();

        String tables = "work_flow_status LEFT JOIN locations ON purpose = 4 AND for_id = work_flow_status.local_form_id JOIN forms ON forms._id = local_form_id";

        queryHelper.setTables(tables);

        // Prefixing each column with the table name keeps names such as _id and
        // local_creation_time from clashing with the joined tables.
        String [] projections = new String[EffortProvider.WorkFlowStatusColumns.PROJECTION.length];
        for (int i=0; i < EffortProvider.WorkFlowStatusColumns.PROJECTION.length; i++) {
            projections[i] = "work_flow_status." + EffortProvider.WorkFlowStatusColumns.PROJECTION[i];
        }
        // Grouping by work_flow_status._id folds several matching location rows into one row per
        // status.
        return queryHelper.query(db, projections,
                selection, selectionArgs, "work_flow_status._id", null, orderBy);
    }

    /**
     * Deletes the form's rows except the one whose _id is notLocalFormId. The dbLoggingEnabled
     * setting is switched to "true" only around the log call and is left "false" afterwards,
     * whatever its earlier value.
     */
    public void deleteDuplicates(long localFormId, long notLocalFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "DELETE FROM work_flow_status WHERE local_form_id = " + localFormId + " AND _id != " + notLocalFormId;
        db.execSql(query);

        SettingsStore settingsStore = SettingsStore.getInstance(context);
        settingsStore.setSetting("dbLoggingEnabled", "true");
        EffortApplication.logToDatabase(" deleting duplicate workflowStatus records with clientFormId and localId", ""+localFormId+","+notLocalFormId);
        settingsStore.setSetting("dbLoggingEnabled", "false");
    }

    /**
     * Deletes every status row of the form on the wrapper passed in.
     */
    public synchronized void deleteByLocalFormId(DatabaseWrapper database, long localFormId) {
        database.delete("work_flow_status", "local_form_id = " + localFormId, null);
    }

    /**
     * Returns the row with this _id, or null when there is none.
     */
    public WorkFlowStatus findById(long workFlowStatusId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkFlowStatus workFlowStatus = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_status", EffortProvider.WorkFlowStatusColumns.PROJECTION,
                    "_id = " + workFlowStatusId, null, null, null, null);
            if (cursor.moveToNext()) {
                workFlowStatus = new WorkFlowStatus();
                workFlowStatus.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFlowStatus;
    }

    /**
     * Returns the first status row of the form on the given wrapper, or null.
     */
    public WorkFlowStatus findByLocalFormId(DatabaseWrapper database, Long formID) {
        WorkFlowStatus workFlowStatus = null;
        Cursor cursor = null;
        try {
            cursor = database.query("work_flow_status", EffortProvider.WorkFlowStatusColumns.PROJECTION,
                    "local_form_id = " + formID, null, null, null, null);
            if (cursor.moveToNext()) {
                workFlowStatus = new WorkFlowStatus();
                workFlowStatus.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFlowStatus;
    }

    public WorkFlowStatus findByLocalFormIdFromDefaultDb(Long formID) {
        return findByLocalFormId(DatabaseManager.getInstance(context).getDatabase(), formID);
    }

    public WorkFlowStatus findByRemoteId(long workFlowStatusId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkFlowStatus workFlowStatus = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_status", EffortProvider.WorkFlowStatusColumns.PROJECTION,
                    "remote_id = " + workFlowStatusId, null, null, null, null);
            if (cursor.moveToNext()) {
                workFlowStatus = new WorkFlowStatus();
                workFlowStatus.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFlowStatus;
    }

    /**
     * Counts rows whose local creation time is strictly after the date.
     */
    public int countCreatedAfter(Date date) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String localModificationTimeSqlStr = DateUtils2.toSqlDateTime(date);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM work_flow_status WHERE local_creation_time > ?", new String[]{localModificationTimeSqlStr});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows created at or before the date and modified after it. For example, with 10:00, a
     * row created at 09:00 and modified at 11:00 is counted, and a row created at 10:30 is not.
     */
    public int countActiveAt(Date date) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String localModificationTimeSqlStr = DateUtils2.toSqlDateTime(date);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM work_flow_status WHERE local_creation_time <= ? AND local_modification_time > ?",
                    new String[]{localModificationTimeSqlStr, localModificationTimeSqlStr});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsById(long workFlowStatusId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_flow_status WHERE _id = " + workFlowStatusId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Whether any form of the work has a workflow status. */
    public boolean hasWorkFlow(Long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The work's forms are found through work_status_histories rows that carry this
            // local_work_id.
            cursor = db.rawQuery("SELECT COUNT(_id) FROM work_flow_status WHERE local_form_id IN"
                    + " (SELECT local_form_id FROM work_status_histories WHERE local_work_id = ?)",
                    new String[]{String.valueOf(localWorkId)});
            return cursor.moveToNext() && cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isFormReady(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // A form is ready when it has no status row, or its status is synced and executed (1) or skipped (3)
            cursor = db.rawQuery("SELECT COUNT(f._id) AS count FROM forms f LEFT JOIN work_flow_status wf ON f._id = wf.local_form_id WHERE ((f._id = "
                    + formId + " AND wf._id IS NULL ) OR (wf.local_form_id = " + formId
                    + " AND wf.dirty = 'false' AND (wf.status = 1 OR wf.status = 3)))", null);
            // The count covers both branches of the condition. For example, form 7 with a status
            // row where dirty is 'false' and status is 3 counts as ready, and with dirty 'true' it
            // does not.
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public int countDirty() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // A NULL temporary value counts as not temporary.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_flow_status WHERE (temporary = 'false' OR temporary IS NULL) AND dirty = 'true'", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<WorkFlowStatus> getDirtyStatuses(String finalizedTime) {
        Cursor cursor = null;
        List<WorkFlowStatus> statuses = null;

        try {
            // Selects dirty statuses created by the cut-off whose form is not a draft. The form
            // must have no location, or a location created by the cut-off with location_finalized
            // 'true' or null. With no location, the left join leaves both location values null,
            // which satisfies both tests. The result is null when nothing matches.
            String mySelection = "((locations.local_creation_time <= ?"
                    + " OR locations.local_creation_time IS NULL ) AND (location_finalized = 'true' OR location_finalized IS NULL)) AND work_flow_status.dirty = 'true' AND work_flow_status.local_creation_time<= ?"
                    + " AND (forms.draft='false' OR forms.draft IS NULL)";


            cursor = queryWithForms(mySelection,
                    new String[]{String.valueOf(finalizedTime), String.valueOf(finalizedTime)}, null);

        if(cursor.getCount() > 0) {
            statuses = new ArrayList<>(cursor.getCount());
        }
        while (cursor.moveToNext()) {
            WorkFlowStatus status = new WorkFlowStatus();
            status.readFromCursor(cursor, context);
            statuses.add(status);
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return statuses;
    }


    /**
     * Compares only remarks and status. Two nulls count as unchanged, and exactly one null counts
     * as changed.
     */
    public boolean hasChanged(WorkFlowStatus newWorkFlowStatus, WorkFlowStatus workFlowStatus) {
        if (newWorkFlowStatus == null && workFlowStatus == null) return false;
        if (newWorkFlowStatus == null || workFlowStatus == null) return true;

        return !TextUtils.equals(newWorkFlowStatus.getRemarks(), workFlowStatus.getRemarks())
            || !AppUtils.isEqual(newWorkFlowStatus.getStatus(), workFlowStatus.getStatus());
    }

    public synchronized void upsert(DatabaseWrapper database, WorkFlowStatus workFlowStatus, String finalizedTime) {
        Date now = new Date();
        String where = "";
        String[] whereArgs = null;
        // With a cut-off, the later update applies only if the stored row's
        // local_modification_time is before it, so rows modified after the cut-off keep their
        // values.
        if (!TextUtils.isEmpty(finalizedTime)) {
            where = " AND local_modification_time < ?";
            whereArgs = new String[]{finalizedTime};
        }
        // Looks up the local form id from the remote form id through FormRepository when only the
        // remote id is known.
        if(workFlowStatus.getLocalFormId() == null && workFlowStatus.getRemoteFormId() != null) {
            Long formId = FormRepository.getInstance(context).findIdByRemoteId(database, workFlowStatus.getRemoteFormId());
            workFlowStatus.setLocalFormId(formId);
        }
        // This lookup reads the default database from getDatabase, not the wrapper passed in.
        WorkFlowStatus existingRecord = findByLocalFormIdFromDefaultDb(workFlowStatus.getLocalFormId());
        if (existingRecord != null) {
            workFlowStatus.setId(existingRecord.getId());
            workFlowStatus.setLocalCreationTime(existingRecord.getLocalCreationTime());

            // Removes the form's other rows so that only the reused row remains for it.
            deleteDuplicates(workFlowStatus.getLocalFormId(), workFlowStatus.getId());
        } else {
            workFlowStatus.setLocalCreationTime(now);
        }
        workFlowStatus.setLocalModificationTime(now);
        ContentValues contentValues = workFlowStatus.toContentValues(null);
        // insertWithOnConflict returns -1 when a conflict makes it skip the insert. In that case,
        // or when the id differs from the new row id, the existing row is updated instead.
        long id = database.insertWithOnConflict("work_flow_status", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1L || (workFlowStatus.getId() != null && !AppUtils.isEqual(workFlowStatus.getId(), id))) {
            // The update runs only if a row with this id exists; otherwise nothing is written. The
            // modification time is stamped again when remarks or status differ from the stored
            // row.
            if (workFlowStatus.getId() != null && existsById(workFlowStatus.getId())) {
                WorkFlowStatus existingWorkFlowStatus = findById(workFlowStatus.getId());
                if (hasChanged(workFlowStatus, existingWorkFlowStatus)) {
                    now = new Date();
                    workFlowStatus.setLocalModificationTime(now);
                }
                if (workFlowStatus.getLocalCreationTime() == null) {
                    workFlowStatus.setLocalCreationTime(existingWorkFlowStatus.getLocalCreationTime());
                }
                contentValues = workFlowStatus.toContentValues(null);
                database.update("work_flow_status", contentValues, "_id = " + workFlowStatus.getId() + where, whereArgs);
            }
        } else {
            // For a fresh insert, the new row id is stored on the object for the caller.
            workFlowStatus.setId(id);
        }
    }

    /**
     * Runs upsert on the shared database.
     */
    public synchronized void save(WorkFlowStatus workFlowStatus, String finalizedTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        upsert(database, workFlowStatus, finalizedTime);
    }

    public int countNew(Date date) {
        return countCreatedAfter(date);
    }

    public int countUpdated(Date date) {
        return countActiveAt(date);
    }
}
