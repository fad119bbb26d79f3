/*
 * Keeps one status row per work in work_statuses, keyed by local_work_id, and tracks whether it
 * still needs uploading through its dirty, temporary and remote_id columns. Reads go through the
 * database from getDatabase(), while deletes, saves, setTemporary and refreshFormData write
 * through getSharedDatabase(). Saving runs through upsertWorkStatus: remote work and form ids are
 * first turned into local ids, an insert is tried, and if that is ignored or the row already has a
 * different id, the stored row is updated by local id or remote id instead. The modification time
 * moves forward only when hasChanged finds a difference. The two pending-upload queries feed sync
 * with dirty, non-temporary rows: plain statuses, and statuses tied to an already uploaded,
 * non-draft form.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkStatusStore {

    /**
     * Created by the first getInstance call and kept for the life of the process; its context is
     * the one that first call passed.
     */
    private static WorkStatusStore instance;
    private Context context;

    private WorkStatusStore(Context context) {
        this.context = context;
    }

    /**
     * Any context given after the first call is ignored, because the existing instance is returned
     * unchanged.
     */
    public static WorkStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusStore(context);
        }
        return instance;
    }

    /**
     * Copies the status of one work onto another work id as a fresh row. Clearing both ids makes
     * saveWorkStatus take the insert path. The copy is marked dirty so it is uploaded, and
     * completion is reset. If the source work has no status, nothing is written.
     */
    public void markWorkCompleted(Long localWorkId, Long newLocalWorkId, Long localFormId) {
        WorkStatusDto workStatusDto = getByLocalWorkId(localWorkId);
        if (workStatusDto == null)
            return;
        workStatusDto.setLocalId(null);
        workStatusDto.setRemoteId(null);
        workStatusDto.setLocalWorkId(newLocalWorkId);
        workStatusDto.setLocalFormId(localFormId);
        workStatusDto.setDirty(true);
        workStatusDto.setCompleted(false);
        workStatusDto.setCompletionTime(null);
        saveWorkStatus(workStatusDto, null);
    }

    /**
     * Same as deleteByLocalWorkIdIn, run against the shared database.
     */
    public synchronized void deleteByLocalWorkId(long localId, String source) {
        deleteByLocalWorkIdIn(localId, source, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    /**
     * Both ids are read before the delete, since the row is gone afterwards. The deletion is
     * logged only when at least one row was removed. If several rows match, the log gets the ids
     * of the first one.
     */
    public synchronized void deleteByLocalWorkIdIn(long localId, String source, DatabaseWrapper db) {
        Long remoteId = findRemoteIdByLocalWorkId(localId, db);
        Long localStatusId = findIdByLocalWorkId(localId, db);
        if (db.delete("work_statuses", "local_work_id = ?", new String[]{"" + localId}) > 0) {
            AppUtils.logDeletion(context, "Work status deletion", localStatusId, remoteId, source, db);
        }
    }

    /**
     * completed is stored as text, so only a case-insensitive "true" gives true. A missing row, a
     * NULL value or any other text gives false. A null id builds "= null", which matches no row,
     * so it also gives false.
     */
    public boolean isCompleted(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT completed FROM work_statuses WHERE local_work_id = " + localId, null);
            if (!cursor.moveToNext()) {
                return false;
            } else if (!cursor.isNull(0)) {
                return Boolean.parseBoolean(cursor.getString(0));
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first row for this work, or null when there is no row or the value is
     * NULL.
     */
    public Long findIdByLocalWorkId(Long localId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_statuses WHERE local_work_id = " +
                    localId, null);
            if (!cursor.moveToNext()) {
                return null;
            } else if (!cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the remote_id of the first row for this work, or null when the row is missing or has
     * not been uploaded yet.
     */
    public Long findRemoteIdByLocalWorkId(Long localId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM work_statuses WHERE local_work_id = " +
                    localId, null);
            if (!cursor.moveToNext()) {
                return null;
            } else if (!cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasUnsyncedWork(long workId) {
        return hasUnsyncedWorkIn(workId, DatabaseManager.getInstance(context).getDatabase());
    }

    /**
     * Counts rows for this work that are not temporary and are either dirty or were never uploaded
     * (no remote_id). COUNT always returns exactly one row, so moveToNext needs no check.
     */
    public boolean hasUnsyncedWorkIn(long workId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_statuses WHERE (temporary IS NULL OR temporary = 'false') AND local_work_id = " + workId + " AND (dirty = 'true' OR remote_id IS NULL )", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first status linked to this form, or null. Like the other single-row getters
     * except getByLocalWorkIdResolved, it passes a null db to readCursor.
     */
    public WorkStatusDto getByFormId(long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkStatusDto workStatusDto = null;
        try {
            cursor = db.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, "local_form_id = " + localFormId, null, null, null, null);
            if (cursor.moveToNext()) {
                workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatusDto;
    }

    /**
     * Looks up by the row's own _id; null when absent.
     */
    public WorkStatusDto getById(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkStatusDto workStatusDto = null;
        try {
            cursor = db.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatusDto;
    }

    /**
     * Looks up by the server-side id; null when absent.
     */
    public WorkStatusDto getByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkStatusDto workStatusDto = null;
        try {
            cursor = db.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatusDto;
    }

    public WorkStatusDto getByLocalWorkId(long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return getByLocalWorkIdResolved(db, localWorkId);
    }

    /**
     * Returns the work status for a local work id, using the db provided by the caller.
     */
    public WorkStatusDto getByLocalWorkIdResolved(DatabaseWrapper db, long localWorkId) {
        WorksDao worksDao = WorksDao.getInstance(context);
        WorkStatusDto workStatusDto = null;
        Cursor cursor = null;
        String whereClause = "";
        // get the remote id of the local work id, then look up the matching local work id
        Long remoteWorkId = worksDao.getRemoteId(db, localWorkId);
        if (remoteWorkId != null) {
            whereClause = "local_work_id = " + worksDao.getIdByRemote(db, remoteWorkId).longValue();
        } else
            whereClause = "local_work_id = " + localWorkId;
        try {
            cursor = db.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatusDto;
    }

    /**
     * Selects dirty, non-temporary statuses with no linked form whose local_modified_time is at or
     * before dateTime, oldest created first. The cutoff leaves out rows edited after sync started.
     * When nothing matches, the result is an empty list.
     */
    public List<WorkStatusDto> getPendingUploads(String dateTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<WorkStatusDto> workStatuses = new ArrayList<>();
        try {
            cursor = db.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, "(temporary IS NULL OR temporary = 'false' ) AND local_form_id IS NULL AND dirty = 'true' AND local_modified_time<=?", new String[]{String.valueOf(dateTime)}, null, null, "local_created_time");
            // The list is sized in advance from the row count, and only when there are rows.
            if (cursor.getCount() > 0)
                workStatuses = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                WorkStatusDto workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, null);
                workStatuses.add(workStatusDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatuses;
    }

    /**
     * Selects dirty, non-temporary statuses that are linked to a form. The form must not be a
     * draft and must already have a remote_id, so a status waits until its form has been uploaded.
     * The same time cutoff and ordering as getPendingUploads apply.
     */
    public List<WorkStatusDto> getPendingFormUploads(String dateTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<WorkStatusDto> workStatuses = new ArrayList<>();
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("work_statuses ws JOIN forms f ON  ws.local_form_id =  f._id");

        // The status columns are qualified with "ws." because the joined forms table also has
        // columns such as remote_id, and readCursor needs the status table's values.
        String[] cols = new String[EffortProvider.WorkStatuses.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkStatuses.ALL_COLUMNS.length; ++i) {
            cols[i] = "ws." + EffortProvider.WorkStatuses.ALL_COLUMNS[i];
        }
        try {
            cursor = queryHelper.query(db, cols, "(ws.temporary IS NULL OR ws.temporary = 'false' ) AND local_form_id IS NOT NULL AND ws.dirty = 'true' AND (draft = 'false' OR draft IS NULL) AND f.remote_id IS NOT NULL AND local_modified_time<=?", new String[]{String.valueOf(dateTime)}, null, null, "local_created_time");
            if (cursor.getCount() > 0)
                workStatuses = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                WorkStatusDto workStatusDto = new WorkStatusDto();
                workStatusDto.readCursor(cursor, context, null);
                workStatuses.add(workStatusDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workStatuses;
    }

    /**
     * dateTimeConstraint limits only the updates: a stored row is overwritten only if its
     * local_modified_time is earlier than the constraint. The insert is not limited by it. On
     * return after a successful insert, the DTO carries its new row id.
     */
    public synchronized void upsertWorkStatus(DatabaseWrapper db, WorkStatusDto workStatusDto, String dateTimeConstraint) {
        Date now = new Date();
        String whereClause = "";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(dateTimeConstraint)) {
            whereClause = " AND local_modified_time < ?";
            whereArgs = new String[]{dateTimeConstraint};
        }
        // Fill in local ids from their remote ids when the caller only knows the server ids. The
        // ids are written into the DTO that was passed in.
        if (workStatusDto.getLocalWorkId() == null && workStatusDto.getRemoteWorkId() != null)
            workStatusDto.setLocalWorkId(WorksDao.getInstance(context).getLocalIdFromRemote(workStatusDto.getRemoteWorkId()));
        if (workStatusDto.getLocalFormId() == null && workStatusDto.getRemoteFormId() != null)
            workStatusDto.setLocalFormId(FormRepository.getInstance(context).findIdByRemoteId(db, workStatusDto.getRemoteFormId()));
        // Both times are set to now before the insert. On the update path the caller's creation
        // time is restored, so the null check below can take the stored one.
        Date creationTime = workStatusDto.getLocalCreationTime();
        workStatusDto.setLocalCreationTime(now);
        workStatusDto.setLocalModificationTime(now);
        // insert first; if the row already exists, update it by local id or remote id
        long ret = db.insertWithOnConflict("work_statuses", null, workStatusDto.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The update path runs when the insert was ignored, or when the DTO already had a local id
        // other than the newly returned one.
        if (ret == -1 || (workStatusDto.getLocalId() != null && !AppUtils.equalLongs(workStatusDto.getLocalId(), ret))) {
            workStatusDto.setLocalCreationTime(creationTime);
            // Existence is checked, and the stored row read, through getDatabase() rather than db.
            // Update by local id comes first; remote id is the fallback. If neither id is found,
            // nothing is updated.
            if (workStatusDto.getLocalId() != null && existsById(workStatusDto.getLocalId())) {
                WorkStatusDto storedStatus = getById(workStatusDto.getLocalId());
                // Example: a re-save of row 12 with the same action spec, form, completed flag and
                // completion time keeps the stored modification time. That way an unchanged save
                // does not make the row look newer to the time cutoff.
                if (hasChanged(workStatusDto, storedStatus)) {
                    workStatusDto.setLocalModificationTime(new Date());
                } else {
                    workStatusDto.setLocalModificationTime(storedStatus.getLocalModificationTime());
                }
                if (workStatusDto.getLocalCreationTime() == null)
                    workStatusDto.setLocalCreationTime(storedStatus.getLocalCreationTime());
                db.update("work_statuses", workStatusDto.toContentValues(null), "_id = " + workStatusDto.getLocalId() + whereClause, whereArgs);
            } else if (workStatusDto.getRemoteId() != null && existsByRemoteId(workStatusDto.getRemoteId())) {
                WorkStatusDto storedStatus = getByRemoteId(workStatusDto.getRemoteId());
                if (hasChanged(workStatusDto, storedStatus)) {
                    workStatusDto.setLocalModificationTime(new Date());
                } else {
                    workStatusDto.setLocalModificationTime(storedStatus.getLocalModificationTime());
                }
                if (workStatusDto.getLocalCreationTime() == null)
                    workStatusDto.setLocalCreationTime(storedStatus.getLocalCreationTime());
                // Same merge as the local-id branch, but the row is matched by remote_id, for a
                // status known from the server that has no local id yet.
                db.update("work_statuses", workStatusDto.toContentValues(null), "remote_id = " + workStatusDto.getRemoteId() + whereClause, whereArgs);
            }
        } else
            workStatusDto.setLocalId(ret);
    }

    /**
     * Upserts on the shared database; see upsertWorkStatus for the constraint and update rules.
     */
    public synchronized void saveWorkStatus(WorkStatusDto workStatusDto, String dateTimeConstraint) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        upsertWorkStatus(db, workStatusDto, dateTimeConstraint);
    }

    /**
     * The flag is stored as the text "true" or "false", the form the queries above compare
     * against.
     */
    public synchronized void setTemporary(long localId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("temporary", String.valueOf(temporary));
        db.update("work_statuses", values, "_id = " + localId, null);
    }

    /**
     * Resets the action spec and form of the status linked to this form from its work's latest
     * history entry, or clears both when the work has no history. The row is written back by _id,
     * and dirty and the timestamps are left as readCursor loaded them.
     */
    public synchronized void refreshFormData(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        WorkStatusDto workStatusDto = WorkStatusStore.getInstance(context).getByFormId(formId);
        WorkStatusHistoryDao workHistoryDao = WorkStatusHistoryDao.getInstance(context);
        if (workStatusDto != null) {
            WorkStatusHistoryDto lastStatus = workHistoryDao.getLatestHistoryForWork(workStatusDto.getLocalWorkId());
            if (lastStatus != null) {
                workStatusDto.setActionSpecId(lastStatus.getActionSpecId());
                workStatusDto.setLocalFormId(lastStatus.getLocalFormId());
            } else {
                workStatusDto.setLocalFormId(null);
                workStatusDto.setActionSpecId(null);
            }
            db.update("work_statuses", workStatusDto.toContentValues(null), "_id = " + workStatusDto.getLocalId(), null);
        }
    }

    /**
     * COUNT always yields a row, so the result is simply whether any row has this _id.
     */
    public boolean existsById(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_statuses WHERE _id = " + localId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT(remote_id) skips NULLs, but the WHERE clause already requires a matching, non-null
     * remote_id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM work_statuses WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Compares only action spec, form, completed and completion time; other fields do not count as
     * a change. One null and one non-null status count as changed, and two nulls do not. For
     * example, the same action spec and form but completed false against true returns true.
     */
    boolean hasChanged(WorkStatusDto one, WorkStatusDto another) {
        if (one == null || another == null) {
            boolean bothNull = one == null && another == null;
            return !bothNull;
        }

        return !AppUtils.equalLongs(one.getActionSpecId(), another.getActionSpecId()) || !AppUtils.equalLongs(one.getLocalFormId(), another.getLocalFormId()) || !AppUtils.equalBooleans(one.getCompleted(), another.getCompleted()) || !AppUtils.equalDates(one.getCompletionTime(), another.getCompletionTime());
    }

    /**
     * Like getStatus, getCurrentStatus and getLatestStatus, this reads the same row as
     * getByLocalWorkId, including its remote-id mapping.
     */
    public WorkStatusDto getWorkStatus(long localWorkId) {
        return getByLocalWorkId(localWorkId);
    }

    /**
     * Same as queryStatus: reads through the caller's db.
     */
    public WorkStatusDto getWorkStatus(DatabaseWrapper db, long localWorkId) {
        return getByLocalWorkIdResolved(db, localWorkId);
    }

    public WorkStatusDto getStatus(long localWorkId) {
        return getByLocalWorkId(localWorkId);
    }

    /** None for a form opened without a work (a null id). */
    public WorkStatusDto find(Long localWorkId) {
        return localWorkId == null ? null : getByLocalWorkId(localWorkId);
    }

    public WorkStatusDto getCurrentStatus(long localWorkId) {
        return getByLocalWorkId(localWorkId);
    }

    public WorkStatusDto getLatestStatus(long localWorkId) {
        return getByLocalWorkId(localWorkId);
    }

    public WorkStatusDto queryStatus(DatabaseWrapper db, long localWorkId) {
        return getByLocalWorkIdResolved(db, localWorkId);
    }

    /**
     * Passes a nullable id straight to isCompleted, which returns false for null.
     */
    public boolean isWorkCompleted(Long localWorkId) {
        return isCompleted(localWorkId);
    }

    /**
     * Delegates to the synchronized saveWorkStatus on the shared database.
     */
    public void saveStatus(WorkStatusDto workStatusDto, String dateTimeConstraint) {
        saveWorkStatus(workStatusDto, dateTimeConstraint);
    }
}
