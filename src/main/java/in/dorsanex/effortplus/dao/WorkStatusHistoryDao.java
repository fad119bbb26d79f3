/*
 * Reads and writes rows of the work_status_histories table through one shared instance created on
 * the first getInstance call. Each lookup, count or existence check builds an SQL selection, runs
 * it on the default database from DatabaseManager or on a DatabaseWrapper the caller passes in,
 * maps rows into WorkStatusHistoryDto through fromCursor, and closes the cursor in a finally
 * block. upsert is the write path for whole rows: it fills in local work and form ids from remote
 * ids, tries an insert that ignores conflicts, and otherwise updates the row matched by local id
 * or remote id. The delete methods remove the linked location rows (and, for a work, its forms)
 * before deleting the histories and logging the deletion. The sync queries join locations, forms
 * and form specs to choose the rows that are ready to upload.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.EffortProvider.HistoryColumns;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Kept as a single instance whose Context comes from the first getInstance call. Most methods open
 * the default database themselves, while the overloads that take a DatabaseWrapper run every step
 * on that handle instead.
 */
public class WorkStatusHistoryDao {
    /**
     * Created lazily by getInstance and then reused, so a Context passed to any later getInstance
     * call is ignored.
     */
    private static WorkStatusHistoryDao instance;
    /**
     * Used to reach DatabaseManager, SettingsStore and the other DAOs, and passed to every
     * fromCursor call.
     */
    private Context context;

    /**
     * Builds the FROM clause for the two sync queries. It left-joins locations as l1 by history id
     * and, when withForms is true, also forms, locations as l2 by form id, and form_specs, so the
     * caller's where clause can refer to those aliases. Only history columns are selected, and
     * grouping by the history _id folds the extra rows the joins can produce back into one row per
     * history.
     */
    private Cursor queryJoined(String whereClause, String[] params, String sortOrder, boolean withForms) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper qb = new QueryHelper();

        StringBuilder join = new StringBuilder();
        join.append("work_status_histories");
        // With a LEFT JOIN, a history that has no matching location still appears, and every l1
        // column is then NULL. This is why the sync selections accept IS NULL for l1 columns.
        join.append(" LEFT JOIN locations l1 ON l1.purpose = 13 AND l1.for_id = work_status_histories._id");
        // A caller whose selection mentions l2, forms or form_specs must pass true, or SQLite
        // rejects the unknown names. getUnsyncedNewForms passes false because its selection uses
        // only the history table and l1.
        if (withForms) {
            join.append(" LEFT JOIN forms");
            join.append(" ON forms._id = work_status_histories.local_form_id");
            join.append(" LEFT JOIN locations l2 ON l2.purpose = 4 AND l2.for_id = work_status_histories.local_form_id");
            join.append(" LEFT JOIn form_specs");
            join.append(" ON form_specs._id = forms.form_spec_id");
        }
        qb.setTables(join.toString());

        // Each name is prefixed with the table, for example "_id" becomes
        // "work_status_histories._id". Columns such as _id and remote_id also exist in the joined
        // tables, and without the prefix SQLite would report them as ambiguous.
        String[] qualifiedCols = new String[HistoryColumns.columns.length];
        for (int i = 0; i < HistoryColumns.columns.length; i++) {
            qualifiedCols[i] = "work_status_histories." + HistoryColumns.columns[i];
        }

        // Grouping by the history _id makes the result one row per history: if two location rows
        // match the same history, the join yields two rows and the group returns one of them. No
        // HAVING clause is used, and sortOrder is passed straight through.
        return qb.query(db, qualifiedCols, whereClause, params, "work_status_histories._id", null, sortOrder);
    }

    /**
     * Lazy creation on first use. The context given the first time is the one this instance keeps
     * for its whole life.
     */
    public static WorkStatusHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusHistoryDao(context);
        }
        return instance;
    }

    private WorkStatusHistoryDao(Context context) {
        this.context = context;
    }

    /**
     * The id is concatenated into the selection, so a null argument becomes "local_form_id =
     * null", which matches no row in SQL, and the method returns null. With no ORDER BY, which row
     * comes back when several histories share a form is left to SQLite.
     */
    public WorkStatusHistoryDto findByLocalFormId(Long localFormId) {
        WorkStatusHistoryDto dto = null;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.query("work_status_histories", HistoryColumns.columns, "local_form_id = " + localFormId, null, null, null, null);
            // A new cursor sits before its first row, so a single moveToNext either reaches that
            // row or returns false on an empty result, leaving dto null.
            if (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
            }
            return dto;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All three ids must match, and the query runs on the caller's db rather than the default one.
     * A null id yields "= null" in the selection and hence no match and a null result.
     */
    public WorkStatusHistoryDto findByWorkFormAction(DatabaseWrapper db, Long localWorkId, Long actionSpecId, Long localFormId) {
        WorkStatusHistoryDto dto = null;
        Cursor cursor = null;

        try {
            cursor = db.query("work_status_histories", HistoryColumns.columns,
                    "local_work_id = " + localWorkId + "  AND local_form_id = " + localFormId + " AND action_spec_id = " + actionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
            }
            return dto;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup run on the default database from DatabaseManager.
     */
    public WorkStatusHistoryDto findByWorkFormActionDefault(Long localWorkId, Long actionSpecId, Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findByWorkFormAction(db, localWorkId, actionSpecId, localFormId);
    }

    /**
     * Before querying, it maps the local work id to its remote id through WorksDao and, if one
     * exists, back to a local id with getIdByRemoteSingle. That local id is then used instead of
     * the argument. Rows are ordered by _id descending, so the first row is the most recently
     * inserted history for the action.
     */
    public WorkStatusHistoryDto findLatestByWorkAction(DatabaseWrapper db, Long localWorkId, Long actionSpecId) {
        WorkStatusHistoryDto dto = null;
        Cursor cursor = null;

        WorksDao worksDao = WorksDao.getInstance(context);
        Long remoteWorkId = worksDao.getRemoteIdById(localWorkId);
        String workSelection = "local_work_id = ";
        // Example: local work 7 with remote id 900 gives "local_work_id = " plus
        // getIdByRemoteSingle(900); if work 7 has no remote id, the selection is "local_work_id =
        // 7".
        if (remoteWorkId != null) {
            workSelection += worksDao.getIdByRemoteSingle(remoteWorkId).longValue();
        } else {
            workSelection += localWorkId;
        }

        try {
            cursor = db.query("work_status_histories", HistoryColumns.columns,
                    workSelection + " AND action_spec_id = " + actionSpecId, null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
            }
            return dto;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public WorkStatusHistoryDto findLatestByWorkActionDefault(Long localWorkId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findLatestByWorkAction(db, localWorkId, actionSpecId);
    }

    /**
     * Returns the first row whose _id equals historyId on the given db, or null when there is none
     * or historyId is null.
     */
    public WorkStatusHistoryDto findById(DatabaseWrapper db, Long historyId) {
        WorkStatusHistoryDto dto = null;
        Cursor cursor = null;

        try {
            cursor = db.query("work_status_histories", HistoryColumns.columns, "_id = " + historyId, null, null, null, null);
            if (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
            }
            return dto;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public WorkStatusHistoryDto findByIdDefault(Long historyId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findById(db, historyId);
    }

    /**
     * Takes a primitive long, so callers cannot pass null; the lookup runs on the default
     * database.
     */
    public WorkStatusHistoryDto findByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findByRemoteIdWith(db, remoteId);
    }

    /**
     * Returns the first row with the given remote_id on the caller's db, or null. upsert uses it
     * to read the stored creation time before an update keyed by remote id.
     */
    public WorkStatusHistoryDto findByRemoteIdWith(DatabaseWrapper db, long remoteId) {
        WorkStatusHistoryDto dto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_status_histories", HistoryColumns.columns, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
            }
            return dto;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0L, not null, when no history references the form. A NULL local_work_id also reads
     * as 0 through Cursor.getLong, so callers cannot tell these two cases apart.
     */
    public Long getLocalWorkIdByFormId(Long localFormId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            Long localWorkId = 0L;
            cursor = db.query("work_status_histories", new String[]{"local_work_id"}, "local_form_id = " + localFormId, null, null, null, null);
            if (cursor.moveToNext()) {
                localWorkId = cursor.getLong(0);
            }
            return localWorkId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The argument is compared with local_form_id. The method returns true when at least one
     * history references that id.
     */
    public boolean hasFormHistories(long remoteFormId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("local_form_id");
            query.append(" = ");
            query.append(remoteFormId);

            cursor = db.rawQuery(query.toString(), null);
            // A COUNT aggregate always yields exactly one row, even when nothing matches. So the
            // unchecked moveToNext followed by getLong(0) reads a valid count of 0 or more.
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * employeeIds is a comma-separated list placed unchanged inside IN(...). For example, "5,9"
     * yields modified_by IN(5,9). The method returns true as soon as one matching history exists
     * for the work.
     */
    public boolean hasHistoriesModifiedBy(long localWorkId, String employeeIds) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("local_work_id");
            builder.append(" = ");
            builder.append(localWorkId);
            builder.append(" AND (");
            builder.append("modified_by");
            builder.append(" IN(");
            builder.append(employeeIds);
            builder.append(")");
            builder.append(" OR ");
            builder.append("modified_by");
            // Histories whose modified_by is NULL also match, so rows without a recorded modifier
            // count alongside those changed by the listed employees.
            builder.append(" IS  NULL ");
            builder.append(")");

            cursor = db.query("work_status_histories", new String[]{"_id"}, builder.toString(), null, null, null, null);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the histories of the action on the work whose form is not a draft. Because of the
     * LEFT JOIN, a history without a form, or whose form row is missing, has f.draft NULL and
     * counts as submitted. draft is compared as the text 'false', matching how the other queries
     * here read that column.
     */
    public boolean hasSubmittedForms(Long actionSpecId, Long localWorkId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("wsh");
            query.append(".");
            query.append("_id");
            query.append(") AS count");
            query.append(" FROM ");
            query.append("work_status_histories");
            query.append(" wsh LEFT JOIN  forms f ON wsh.");
            query.append("local_form_id");
            query.append(" = f.");
            query.append("_id");
            query.append(" WHERE ");
            query.append("wsh");
            query.append(".");
            query.append("action_spec_id");
            query.append(" = ");
            query.append(actionSpecId);
            query.append(" AND ");
            query.append("wsh");
            query.append(".");
            query.append("local_work_id");
            query.append(" = ");
            query.append(localWorkId);
            query.append(" AND (f.");
            query.append("draft");
            query.append(" IS NULL OR f.");
            query.append("draft");
            query.append(" = 'false')");

            cursor = db.rawQuery(query.toString(), null);
            // Kept as a guard even though the COUNT query always returns one row.
            if (cursor.moveToNext())
                return cursor.getInt(0) > 0;
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like hasSubmittedForms, but only the newest history of the action for the work counts: true
     * when it exists and its form, if any, is not a draft.
     */
    public boolean hasLatestSubmission(Long actionSpecId, Long localWorkId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            // Ordering by _id descending with LIMIT 1 keeps only the newest history. The ids are
            // bound as strings, so a null id becomes the text "null" and matches nothing.
            cursor = db.rawQuery("SELECT f.draft FROM work_status_histories wsh LEFT JOIN forms f ON wsh.local_form_id = f._id"
                            + " WHERE wsh.action_spec_id = ? AND wsh.local_work_id = ? ORDER BY wsh._id DESC LIMIT 1",
                    new String[]{String.valueOf(actionSpecId), String.valueOf(localWorkId)});
            // The check short-circuits: no row gives false. A NULL draft (no form joined) gives
            // true. Otherwise only the exact text "false" passes. For example, if the newest form
            // has draft 'true', the result is false even when older histories were submitted.
            return cursor.moveToNext() && (cursor.isNull(0) || "false".equals(cursor.getString(0)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the histories of the action on the work that are not invalidated, where
     * invalidate_work_history is 'false' or NULL, and compares that count with occurrence. For
     * example, two such rows with occurrence 3 give false, and with occurrence 2 give true. An
     * occurrence of 0 or less is always met.
     */
    public boolean hasValidHistoriesAtLeast(Long actionSpecId, Long localWorkId, int occurrence) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("local_work_id");
            query.append(" = ");
            query.append(localWorkId);
            query.append(" AND ");
            query.append("action_spec_id");
            query.append(" = ");
            query.append(actionSpecId);
            query.append(" AND (");
            query.append("invalidate_work_history");
            query.append(" = 'false' OR ");
            query.append("invalidate_work_history");
            query.append(" IS NULL )");

            cursor = db.rawQuery(query.toString(), null);
            if (cursor.moveToNext())
                return cursor.getLong(0) >= occurrence;
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Inserts the history, or updates the existing row matched by local id or remote id.
    public synchronized void upsert(DatabaseWrapper db, WorkStatusHistoryDto history) {
        // Current time, used as the creation time for the insert attempt; a newly inserted row
        // keeps it.
        Date inDate = new Date();
        // Local ids are filled from remote ids only when the local id is missing, and both lookups
        // run on the same db handle as the write.
        if (history.getLocalWorkId() == null && history.getRemoteWorkId() != null) {
            history.setLocalWorkId(WorksDao.getInstance(context).getLocalIdByRemoteId(db, history.getRemoteWorkId()));
        }
        if (history.getLocalFormId() == null && history.getRemoteFormId() != null) {
            history.setLocalFormId(FormRepository.getInstance(context).findIdByRemoteId(db, history.getRemoteFormId()));
        }
        // The caller's creation time is saved because it is about to be replaced by inDate for the
        // insert. It is restored only in the update branches below.
        Date givenCreationTime = history.getLocalCreationTime();
        history.setLocalCreationTime(inDate);

        // With CONFLICT_IGNORE, a constraint conflict makes SQLite skip the insert and return -1
        // instead of throwing. That -1 is what sends control to the update branches.
        long rowId = db.insertWithOnConflict("work_status_histories", null,
                history.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

        // The insert is accepted as this history's row when the dto had no id, or when the new row
        // id equals its id. For example, a dto with a null id inserted as row 42 gets local id 42.
        if (rowId != -1 && (history.getId() == null || AppUtils.isIdEqual(history.getId(), rowId))) {
            history.setLocalId(rowId);
        } else if (history.getLocalId() != null && existsById(db, history.getLocalId())) {
            history.setLocalCreationTime(givenCreationTime);
            WorkStatusHistoryDto existing = findById(db, history.getId());
            if (history.getLocalCreationTime() == null) {
                history.setLocalCreationTime(existing.getLocalCreationTime());
            }
            db.update("work_status_histories", history.toContentValues(null),
                    "_id = " + history.getLocalId(), null);
        } else if (history.getRemoteId() != null && existsByRemoteId(db, history.getRemoteId())) {
            history.setLocalCreationTime(givenCreationTime);
            WorkStatusHistoryDto existing = findByRemoteIdWith(db, history.getRemoteId());
            if (history.getLocalCreationTime() == null) {
                history.setLocalCreationTime(existing.getLocalCreationTime());
            }
            db.update("work_status_histories", history.toContentValues(null),
                    "remote_id = " + history.getRemoteId(), null);
        }
    }

    /**
     * Writes through the shared database handle, not the one getDatabase returns. Both save and
     * upsert synchronize on this single instance, so saves made through this DAO run one at a
     * time.
     */
    public synchronized void save(WorkStatusHistoryDto history) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        upsert(dbManager.getSharedDatabase(), history);
    }

    /**
     * Sets validity on every history of the work and action, and marks each of them dirty. This
     * makes getDirtyForSync and hasDirtyHistoriesIn report them again until they are synced.
     */
    public void updateValidity(Long localWorkId, Long actionSpecId, int validity) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        ContentValues values = new ContentValues();
        AppUtils.putInt(values, "validity", validity);
        AppUtils.putBoolean(values, "dirty", Boolean.TRUE);
        db.update("work_status_histories",
                values,
                "local_work_id = " + localWorkId
                        + " AND action_spec_id = " + actionSpecId,
                null);
    }

    /**
     * Sets the temporary flag on every history of the work.
     */
    public void updateSyncStatus(Long localWorkId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "temporary", temporary);
        // The work id is bound as a parameter, so a null Long becomes the text "null" and updates
        // no row.
        db.update("work_status_histories", values, "local_work_id = ?", new String[]{String.valueOf(localWorkId)});
    }

    /**
     * Same test as hasHistoriesModifiedBy, but keyed by form, run on the caller's db, and without
     * accepting a NULL modified_by. employeeIds is again inserted unchanged into IN(...).
     */
    public boolean hasFormHistoriesModifiedBy(DatabaseWrapper db, long localFormId, String employeeIds) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("local_form_id");
            query.append(" = ");
            query.append(localFormId);
            query.append(" AND ");
            query.append("modified_by");
            query.append(" IN(");
            query.append(employeeIds);
            query.append(")");

            cursor = db.query("work_status_histories",
                    new String[]{"_id"}, query.toString(), null, null, null, null);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the histories of the action on the work whose validity is 1 or NULL; a row with no
     * validity set counts as valid. hasValidHistories builds the same conditions in a different
     * order.
     */
    public boolean hasValidActionHistories(Long actionSpecId, Long localWorkId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            // String.valueOf on a null Long yields "null", so the comparison matches nothing and
            // the count is 0, giving false.
            String workId = String.valueOf(localWorkId);
            String actionId = String.valueOf(actionSpecId);

            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("local_work_id");
            query.append(" = ");
            query.append(workId);
            query.append(" AND ");
            query.append("action_spec_id");
            query.append(" = ");
            query.append(actionId);
            query.append(" AND (");
            query.append("validity");
            query.append(" = 1 OR ");
            query.append("validity");
            query.append(" IS NULL)");

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs on the caller's db. upsert uses it to decide whether a skipped insert should become an
     * update keyed by local id.
     */
    public boolean existsById(DatabaseWrapper db, long id) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("_id");
            query.append(" = " + id);

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same count, but matched on remote_id; upsert uses it for its last fallback.
     */
    public boolean existsByRemoteId(DatabaseWrapper db, long id) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("remote_id");
            query.append(" = " + id);

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the history of one form into a new history for another form and work. Both ids are
     * cleared so the upsert branches that match by local or remote id cannot select the old row.
     * Completion is reset, and creator and modifier are set to the employeeId setting. If the form
     * has no history, nothing happens.
     */
    public void resetForForm(Long localFormId, Long nextFormId, Long nextWorkId) {
        WorkStatusHistoryDto history = findByLocalFormId(localFormId);
        if (history == null) {
            return;
        }
        history.setLocalId(null);
        history.setRemoteId(null);
        history.setLocalFormId(nextFormId);
        history.setLocalWorkId(nextWorkId);
        history.setCompleted(Boolean.FALSE);
        history.setCompletionTime(null);
        history.setCreatedBy(SettingsStore.getInstance(context).getLong("employeeId"));
        history.setModifiedBy(SettingsStore.getInstance(context).getLong("employeeId"));
        save(history);
    }

    /**
     * Runs in this order: for each history of the form, the purpose-3 locations keyed by
     * local_form_id are removed; the history id and remote id are read; the histories are deleted;
     * and the deletion is logged only when at least one row went. The cursor is closed last.
     */
    public synchronized void deleteByFormId(long remoteFormId, String reason) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor historyCursor = db.query("work_status_histories", new String[]{"local_form_id"}, "local_form_id = " + remoteFormId, null, null, null, null);
        while (historyCursor.moveToNext()) {
            LocationsDao.getInstance(context).deleteByPurpose3(historyCursor.getLong(0));
        }
        // These lookups must run before the delete, since afterwards the rows are gone and both
        // would return null. They report the first matching history's remote_id and _id.
        Long remoteWorkId = getRemoteIdByFormId(remoteFormId);
        Long localWorkId = getIdByFormId(remoteFormId);
        int rows = db.delete("work_status_histories", "local_form_id = ?", new String[]{"" + remoteFormId});
        if (rows > 0) {
            AppUtils.logDeletion(context, "Work History with formId Deletion", localWorkId, remoteWorkId, reason);
        }
        if (historyCursor != null) {
            historyCursor.close();
        }
    }

    /**
     * Runs the work deletion on the shared database handle.
     */
    public synchronized void deleteByWorkId(long remoteWorkId, String reason) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByWorkIdWith(remoteWorkId, reason, db);
    }

    /**
     * All steps use the given db. First the purpose-13 locations of each history are removed, then
     * each history's form is deleted through FormRepository, then the first history's remote_id
     * and _id are captured, the histories are deleted, and the deletion is logged when rows were
     * removed. The argument is compared with local_work_id.
     */
    public synchronized void deleteByWorkIdWith(long remoteWorkId, String reason, DatabaseWrapper db) {
        Cursor historyCursor = db.query("work_status_histories", new String[]{BaseColumns._ID}, "local_work_id = " + remoteWorkId, null, null, null, null);
        while (historyCursor.moveToNext()) {
            LocationsDao.getInstance(context).deleteByPurpose13With(historyCursor.getLong(0), db);
        }
        // The list comes from queryHistoriesByWorkId, so the workActionName setting filter and
        // sort order apply to which forms are cascade-deleted here.
        List<WorkStatusHistoryDto> historyDtoList = queryHistoriesByWorkId(db, remoteWorkId);
        if (historyDtoList != null) {
            for (WorkStatusHistoryDto dto : historyDtoList) {
                if (dto != null && dto.getLocalFormId() != null) {
                    FormRepository.getInstance(context).deleteFormCascade(dto.getLocalFormId(), true, "Deleting the work status history associated form", db);
                }
            }
        }
        Long remoteId = getRemoteIdByWorkId(remoteWorkId, db);
        Long localID = getIdByWorkId(remoteWorkId, db);
        int rows = db.delete("work_status_histories", "local_work_id = ?", new String[]{"" + remoteWorkId});
        if (rows > 0) {
            AppUtils.logDeletionWith(context, "Work histories with work id deletion", localID, remoteId, reason, db);
        }
        if (historyCursor != null) {
            historyCursor.close();
        }
    }

    /**
     * Picks histories to upload. A row qualifies when it has no remote id or is dirty, is not
     * temporary, has a form, and was created no later than nowString. Its l1 and l2 locations, if
     * any, must be created by then and finalized. Its form must be non-draft, or a draft whose
     * spec allows draft sync, and must already have a remote id. The method returns null, not an
     * empty list, when nothing qualifies.
     */
    public List<WorkStatusHistoryDto> getDirtyForSync(String nowString) {
        Cursor cursor = null;
        CheckInOutLocationDao locationDao = CheckInOutLocationDao.getInstance(context);
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("work_status_histories.remote_id");
        builder.append(" IS NULL OR ");
        builder.append("work_status_histories.dirty");
        builder.append(" = 'true'");
        builder.append(")");
        builder.append(" AND ");
        builder.append("work_status_histories.temporary");
        builder.append(" = 'false'");
        builder.append(" AND ");
        builder.append("work_status_histories.local_form_id");
        builder.append(" IS NOT NULL");
        builder.append(" AND ");
        // Timestamps are compared as text against nowString. The order is chronological only when
        // the stored values and nowString use the same sortable format.
        builder.append("work_status_histories.local_created_time").append("<=").append("'").append(nowString).append("'");
        builder.append(" AND ");
        builder.append("((").append("l1.").append("local_creation_time").append(" <=").append("'").append(nowString).append("'");
        builder.append(" OR ").append("l1.").append("local_creation_time").append(" IS NULL ) ");
        builder.append(" AND (").append("l1.").append("location_finalized").append(" = 'true' OR ").append("l1.").append("location_finalized").append(" IS NULL)").append(")");
        builder.append(" AND ");
        builder.append("((").append("l2.").append("local_creation_time").append(" <=").append("'").append(nowString).append("'");
        builder.append(" OR ").append("l2.").append("local_creation_time").append(" IS NULL )");
        builder.append(" AND (").append("l2.").append("location_finalized").append(" = 'true' OR ").append("l2.").append("location_finalized").append(" IS NULL)").append(")");
        // Example: a form with draft 'true' passes only when its spec has draft_syncable 'true'. A
        // draft whose spec has draft_syncable 'false' or NULL is left for later.
        builder.append(" AND (").append("forms.").append("draft").append("=").append("'false'").append(" OR ").append("forms.").append("draft").append(" IS NULL").append(" OR ").append("(").append("forms.").append("draft").append("=").append("'true'").append(" AND ").append("form_specs").append(".").append("draft_syncable").append(" = 'true'");
        builder.append(")").append(")");
        // A history is sent only after its form has a remote id, that is, after the form itself
        // has synced.
        builder.append(" AND ").append("forms.").append("remote_id").append(" IS NOT NULL");

        List<WorkStatusHistoryDto> historyList = null;
        WorkStatusHistoryDto historyDto;
        try {
            // withForms must be true here because the selection refers to l2, forms and
            // form_specs.
            cursor = queryJoined(builder.toString(), null, null, true);
            // The list is allocated only when the cursor has rows. The loop runs only in that
            // case, so add never sees a null list.
            if (cursor.getCount() > 0) {
                historyList = new ArrayList<WorkStatusHistoryDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                historyDto = new WorkStatusHistoryDto();
                historyDto.fromCursor(cursor, context);
                // A history whose check-in location has not yet received a remote id is skipped,
                // and it qualifies again on a later call once that location has synced.
                if (historyDto.getWorkCheckInId() != null) {
                    if (locationDao.getRemoteId(historyDto.getWorkCheckInId()) == null) {
                        continue;
                    }
                }
                historyList.add(historyDto);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return historyList;
    }

    /**
     * Returns histories that have never been synced (remote_id NULL), are not temporary, were
     * created by nowString, have a ready l1 location or none, and have no form. Dirty rows that
     * already have a remote id are not included. The result is null when no row matches.
     */
    public List<WorkStatusHistoryDto> getUnsyncedNewForms(String nowString) {
        Cursor cursor = null;
        CheckInOutLocationDao locationDao = CheckInOutLocationDao.getInstance(context);
        StringBuilder builder = new StringBuilder();
        builder.append("work_status_histories.remote_id");
        builder.append(" IS NULL");
        builder.append(" AND ");
        builder.append("work_status_histories.temporary");
        builder.append(" = 'false'");
        builder.append(" AND ");
        builder.append("work_status_histories.local_created_time").append("<=").append("'").append(nowString).append("'");
        builder.append(" AND ");
        builder.append("((").append("l1.").append("local_creation_time").append(" <=").append("'").append(nowString).append("'");
        builder.append(" OR ").append("l1.").append("local_creation_time").append(" IS NULL ) ");
        builder.append(" AND (").append("l1.").append("location_finalized").append(" = 'true' OR ").append("l1.").append("location_finalized").append(" IS NULL)").append(")");
        builder.append(" AND ");
        builder.append("work_status_histories.local_form_id").append(" IS NULL");

        List<WorkStatusHistoryDto> historyList = null;
        WorkStatusHistoryDto historyDto;
        try {
            // No form tables are needed, so only the l1 location join is added.
            cursor = queryJoined(builder.toString(), null, null, false);
            if (cursor.getCount() > 0) {
                historyList = new ArrayList<WorkStatusHistoryDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                historyDto = new WorkStatusHistoryDto();
                historyDto.fromCursor(cursor, context);

                if (historyDto.getWorkCheckInId() != null) {
                    if (locationDao.getRemoteId(historyDto.getWorkCheckInId()) == null) {
                        continue;
                    }
                }
                historyList.add(historyDto);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return historyList;
    }

    /**
     * Collects local_form_id for every history of the work, in no set order. A NULL form id reads
     * as 0 through getLong, so the list can contain 0 entries.
     */
    public List<Long> getFormIdsByWorkId(Long workId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context).getStringFrom(db, "employeeUnderId");
        List<Long> formIds = new ArrayList<Long>();
        try {
            cursor = db.query("work_status_histories",
                    new String[]{"local_form_id"},
                    "local_work_id = " + workId, null, null, null, null);
            while (cursor.moveToNext()) {
                Long formId = cursor.getLong(0);
                formIds.add(formId);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return formIds;
    }

    /**
     * Runs queryHistoriesByWorkId on the default database.
     */
    public List<WorkStatusHistoryDto> getHistoriesByWorkId(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryHistoriesByWorkId(db, workId);
    }

    /**
     * Sorts by _id ascending unless the actionsHistoriesSortOrder setting is true. A non-empty
     * workActionName setting is inserted unchanged as an IN list; for example, "3,8" with work 12
     * gives "local_work_id = 12 AND action_spec_id IN (3,8 )". The result is a list, empty when
     * nothing matches.
     */
    public List<WorkStatusHistoryDto> queryHistoriesByWorkId(DatabaseWrapper db, long workId) {
        SettingsStore settings = SettingsStore.getInstance(context);
        boolean actionsHistoriesSortOrder = settings.getBoolean("actionsHistoriesSortOrder", false);
        Cursor cursor = null;
        WorkStatusHistoryDto dto;
        String workAction = settings.getStringOr("workActionName", "");
        List<WorkStatusHistoryDto> histories = new ArrayList<WorkStatusHistoryDto>();
        String sortOrder = "_id ASC ";
        if (actionsHistoriesSortOrder) {
            sortOrder = "_id DESC ";
        }
        String selection = "";
        if (!TextUtils.isEmpty(workAction)) {
            selection = " AND action_spec_id IN (" + workAction + " ) ";
        }
        try {
            cursor = db.query("work_status_histories",
                    HistoryColumns.columns,
                    "local_work_id = " + workId + selection, null, null, null, sortOrder);
            while (cursor.moveToNext()) {
                dto = new WorkStatusHistoryDto();
                dto.fromCursor(cursor, context);
                histories.add(dto);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return histories;
    }

    /**
     * Counts the histories of the action on the work whose validity is 1 or NULL and returns true
     * when there is at least one; a null id matches nothing.
     */
    public boolean hasValidHistories(Long actionSpecId, Long localWorkId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            String actionId = String.valueOf(actionSpecId);
            String workId = String.valueOf(localWorkId);

            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("action_spec_id");
            query.append(" = ");
            query.append(actionId);
            query.append(" AND ");
            query.append("local_work_id");
            query.append(" = ");
            query.append(workId);
            query.append(" AND (");
            query.append("validity");
            query.append(" = 1 OR ");
            query.append("validity");
            query.append(" IS NULL)");

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of history rows for the work, taken from the cursor's row count, or 0
     * when there are none.
     */
    public int countByWorkId(long workId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkStatusHistoryDto> histories = new ArrayList<WorkStatusHistoryDto>();
        try {
            cursor = db.query("work_status_histories",
                    new String[]{"_id"},
                    "local_work_id = " + workId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getCount();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Counts draft forms of the work, through their histories, while excluding some actions. A
     * history counts only if its _id is in hiddenActionIds, its form exists and is not marked
     * deleted, and its form has draft 'true'. Its action must also not be actionSpecId, any of
     * responseStatusActionIds, or the ids in notProvidedActionIds.
     */
    public int countDraftFormsExcluding(Long workId, Long actionSpecId, Set<Long> responseStatusActionIds, Set<Long> hiddenActionIds, String notProvidedActionIds) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection = String.valueOf(actionSpecId);

        if (responseStatusActionIds != null && !responseStatusActionIds.isEmpty()) {
            selection += "," + TextUtils.join(",", responseStatusActionIds);
        }
        // Example: actionSpecId 4, responseStatusActionIds {6,7} and notProvidedActionIds "9" give
        // " AND work_status_histories.action_spec_id NOT IN (4,6,7,9) ".
        selection = " AND work_status_histories.action_spec_id NOT IN (" + (TextUtils.isEmpty(notProvidedActionIds) ? selection : (selection + "," + notProvidedActionIds)) + ") ";
        // The joined values of hiddenActionIds are matched against the history _id, not against
        // action_spec_id.
        String formId = TextUtils.join(",", hiddenActionIds);
        try {
            // @formatter:off
            String query = "SELECT COUNT(work_status_histories._id) AS count" +
                    "  FROM work_status_histories" +
                    " JOIN forms ON " +
                    "work_status_histories.local_form_id" +
                    " = forms._id AND (forms.deleted IS NULL OR forms.deleted = 'false')"
                    + " " + " WHERE work_status_histories.local_work_id = " + workId +
                    " AND work_status_histories._id IN (" + formId + ") " + selection + " AND work_status_histories.local_form_id IS NOT NULL" +
                    " AND forms.draft = 'true'";
            // @formatter:on
            cursor = db.rawQuery(query, null);

            // COUNT yields one row, so this returns the count directly; the 0 below is a fallback.
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    /**
     * The inner JOIN drops histories without a matching form, and only forms with draft 'true' are
     * counted. Unlike countDraftFormsExcluding, forms marked deleted are included.
     */
    public int countDraftForms(long workId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            // @formatter:off
            String query = "SELECT work_status_histories._id" +
                    "  FROM work_status_histories" +
                    " JOIN forms ON " +
                    "work_status_histories.local_form_id" +
                    " = forms._id" +
                    " WHERE work_status_histories.local_work_id = " + workId +
                    " AND work_status_histories.local_form_id IS NOT NULL" +
                    " AND forms.draft = 'true'";
            // @formatter:on
            cursor = db.rawQuery(query, null);
            // The row count of the id-only result serves as the number of draft forms.
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes the newest history of the work by _id. It returns that history's local_form_id, 0 if
     * that column is NULL, or null if the work has no history.
     */
    public Long getLatestFormId(Long workId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("work_status_histories",
                    new String[]{"local_form_id"},
                    "local_work_id = " + workId, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Limited to histories of the action that have a form and have validity 3. The newest of these
     * supplies the form id, or null is returned when none exists.
     */
    public Long getLatestFormIdByValidity(Long workId, Long actionSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("work_status_histories",
                    new String[]{"local_form_id"},
                    "local_work_id = " + workId + "  AND action_spec_id = " + actionSpecId + " AND local_form_id IS NOT NULL AND validity = 3", null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * actionIds is a comma-separated list inserted unchanged into IN(...). The form id of the
     * newest matching history that has a form is returned.
     */
    public Long getLatestFormIdByActions(Long workId, String actionIds) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("work_status_histories",
                    new String[]{"local_form_id"},
                    "local_work_id = " + workId + "  AND action_spec_id IN (" + actionIds + ") AND local_form_id IS NOT NULL", null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Takes only the newest non-invalidated history of the work. It is returned only when its
     * modified_by is NULL or equals the current employee id. Otherwise the result is null, even if
     * older histories by this employee exist.
     */
    public WorkStatusHistoryDto getLatestHistoryForWork(Long localWorkId) {
        SettingsStore sharedPrefs = SettingsStore.getInstance(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long myEmpId = sharedPrefs.getEmployeeId();
        WorkStatusHistoryDto dto = null;

        try {

            cursor = db.query("work_status_histories",
                    HistoryColumns.columns,
                    "local_work_id = " + localWorkId + " AND " + "(invalidate_work_history = 'false' OR invalidate_work_history IS NULL )", null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                WorkStatusHistoryDto cursorDto = new WorkStatusHistoryDto();
                cursorDto.fromCursor(cursor, context);
                // The current employee id is read from SettingsStore before the query and compared
                // here with the stored modifier.
                if (cursorDto.getModifiedBy() == null || cursorDto.getModifiedBy().equals(myEmpId)) {
                    dto = cursorDto;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return dto;
    }

    /**
     * Returns the _id of the first history referencing the form, in no set order, or null when
     * there is none.
     */
    public Long getIdByFormId(Long formLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            //@formatter:off
            String query = "SELECT _id FROM " +
                    "work_status_histories" +
                    " WHERE local_form_id = " + formLocalId;
            //@formatter:on
            cursor = db.rawQuery(query, null);
            // Checking isNull keeps a NULL column from being read as 0, so callers get null
            // instead.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the _id of the first history of the work on the caller's db, or null;
     * deleteByWorkIdWith logs this value.
     */
    public Long getIdByWorkId(Long workLocalId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            //@formatter:off
            String query = "SELECT _id FROM " +
                    "work_status_histories" +
                    " WHERE local_work_id = " + workLocalId;
            //@formatter:on
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the remote_id of the first history referencing the form, or null when there is no
     * row or the row has not been synced.
     */
    public Long getRemoteIdByFormId(Long formLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            //@formatter:off
            String query = "SELECT remote_id FROM " +
                    "work_status_histories" +
                    " WHERE local_form_id = " + formLocalId;
            //@formatter:on
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the remote_id of the first history of the work on the caller's db, or null when the
     * history has not been synced or does not exist.
     */
    public Long getRemoteIdByWorkId(Long workLocalId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            //@formatter:off
            String query = "SELECT remote_id FROM " +
                    "work_status_histories" +
                    " WHERE local_work_id = " + workLocalId;
            //@formatter:on
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Runs hasDirtyHistoriesIn on the default database.
     */
    public boolean hasDirtyHistories(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return hasDirtyHistoriesIn(workId, db);
    }

    /**
     * A history counts as pending when it is marked dirty or has never received a remote id; the
     * method is true when the work has at least one such history.
     */
    public boolean hasDirtyHistoriesIn(long workId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(");
            query.append("_id");
            query.append(") AS count FROM ");
            query.append("work_status_histories");
            query.append(" WHERE ");
            query.append("local_work_id");
            query.append(" = ");
            query.append(workId);
            query.append(" AND ");
            query.append("(");
            query.append("dirty");
            query.append(" = 'true' OR ");
            query.append("remote_id");
            query.append(" IS NULL ");
            query.append(")");

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToNext();

            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prefers created_time and falls back to local_created_time when created_time is NULL or
     * empty, since TextUtils.isEmpty treats null as empty. Returns null when no history has this
     * id.
     */
    public String getCreatedTime(Long id) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context);
        EmployeeDao.getInstance(context);
        String dtoTime = null;
        try {
            cursor = db.query("work_status_histories", new String[]{"created_time", "local_created_time"},
                    "_id = " + id, null, null, null, null);

            if (cursor.moveToNext()) {
                dtoTime = cursor.getString(0);
                if (TextUtils.isEmpty(dtoTime)) {
                    dtoTime = cursor.getString(1);
                }
            }
            return dtoTime;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the row id that EmployeeDao.getRowIdByEmpId gives for the creator, not a name. If
     * there is no row, or created_by is 0 or NULL (which reads as 0), the employeeId setting is
     * used instead. For example, created_by 0 with setting 55 looks up 55.
     */
    public Long getCreatorName(Long id) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore sharedPrefs = SettingsStore.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        try {
            cursor = db.query("work_status_histories", new String[]{"created_by"},
                    "_id = " + id, null, null, null, null);
            Long dtoTime;
            if (cursor.moveToNext()) {
                dtoTime = cursor.getLong(0);
                if (dtoTime == null || dtoTime == 0) {
                    dtoTime = sharedPrefs.getLongOr("employeeId", 0L);
                }
            } else
                dtoTime = sharedPrefs.getLongOr("employeeId", 0L);
            return employeeDao.getRowIdByEmpId(dtoTime);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Delegates to getLatestFormIdByActions with the same list of action ids.
     */
    public Long getLatestFormIdForActions(long workId, String actionIds) {
        return getLatestFormIdByActions(workId, actionIds);
    }

    /**
     * Delegates to countDraftForms, so pending here means histories whose form is a draft.
     */
    public int getPendingCount(Long workId) {
        return countDraftForms(workId);
    }

    /**
     * Delegates to getLatestFormIdByValidity, so only histories with validity 3 are considered.
     */
    public Long getLatestFormIdForAction(long workId, Long actionSpecId) {
        return getLatestFormIdByValidity(workId, actionSpecId);
    }
}
