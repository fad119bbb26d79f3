/*
 * Manages the job_histories table, whose rows link a local job and job state to an optional form,
 * customer and location, and carry a remote_id once synced. Writes run on the shared database
 * inside methods synchronized on the single instance. Deletions cascade by hand: purpose-3
 * locations go through LocationsDao and linked forms through FormRepository, and the remote id is
 * read first so AppUtils.logDeletion can record it. Sync selection goes through
 * queryWithLocations, which left-joins each history to its location and, optionally, to its form
 * and the form's location. saveJobHistory maps remote ids to local ones before its
 * insert-or-update.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.JobHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobHistoryDao {
    private Context context;
    /**
     * One shared instance, built lazily by getInstance; it keeps the Context of the first call and
     * ignores the ones passed later.
     */
    private static JobHistoryDao instance = null;

    private JobHistoryDao(Context context) {
        this.context = context;
    }

    public static JobHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new JobHistoryDao(context);
        }
        return instance;
    }

    /**
     * Builds the joined query used by both sync selectors. l1 is the location with purpose 3 whose
     * for_id is the history _id. With joinForms, forms is matched on local_form_id, and l2 is the
     * purpose-4 location whose for_id is that form id. Because these are LEFT JOINs, a missing
     * location or form yields NULL columns, which is why the callers' conditions accept IS NULL
     * alternatives.
     */
    private Cursor queryWithLocations(String selection, String[] selectionArgs,
                                      String orderBy, boolean joinForms) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        String tables = "job_histories LEFT JOIN locations l1" +
                        " ON l1.purpose = 3 AND l1.for_id = job_histories._id";
        if (joinForms) {
            tables = tables + " LEFT JOIN forms ON forms._id = job_histories.local_form_id" +
                     " LEFT JOIN locations l2 ON l2.purpose = 4 AND l2.for_id = job_histories.local_form_id";
        }
        queryHelper.setTables(tables);
        // Every column is qualified with job_histories, so the result holds only history columns,
        // and names such as _id and local_creation_time, which the joined tables also have, are
        // not ambiguous.
        String[] cols = new String[EffortProvider.JobHistories.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.JobHistories.ALL_COLUMNS.length; i++) {
            cols[i] = "job_histories." + EffortProvider.JobHistories.ALL_COLUMNS[i];
        }
        return queryHelper.query(db, cols, selection, selectionArgs,
                                 "job_histories._id", null, orderBy);
    }

    public synchronized void updateTemporary(long jobId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        // Stored as the text true or false, which is what the queries in this class compare
        // against with temporary = 'true' and temporary = 'false'.
        contentValues.put("temporary", String.valueOf(temporary));
        // Matches on local_job_id, so every history of the job is flagged, not a single row.
        db.update("job_histories", contentValues,
                  "local_job_id = " + jobId, null);
    }

    /**
     * The order of steps matters. getById must run before the delete to learn the linked form, and
     * the remote id is fetched before the delete because afterwards the row is gone. The deletion
     * is logged only if a row was actually removed, so deleting an id that is not stored leaves no
     * log entry.
     */
    public synchronized void deleteJobHistory(long id, String deleteSource) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        //cascade delete locations with purpose 3
        LocationsDao.getInstance(context).deleteByPurpose3(id);
        JobHistory jobHistory = getById(id);
        // getById returns null when the row is missing, and only histories with a linked form
        // trigger a form delete.
        if (jobHistory != null && jobHistory.getLocalFormId() != null) {
            FormRepository formRepository = FormRepository.getInstance(context);
            formRepository.deleteForm(jobHistory.getLocalFormId(), "Deleting Job History Forms");
        }
        Long remoteId = getRemoteIdById(id);
        int rowsEffected = db.delete("job_histories", "_id = ?",
                                     new String[]{ "" + id });
        if (rowsEffected > 0) {
            AppUtils.logDeletion(context, "Job history Deletion", id, remoteId, deleteSource);
        }
    }

    public synchronized void deleteByLocalJobId(long localJobId, String deleteSource) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("job_histories",
                              new String[]{ "_id" },
                              "local_job_id = " + localJobId, null, null,
                              null, null);
            // Each matching history is removed through deleteJobHistory, so its locations, form
            // and log entry are handled too; the nested call re-enters this instance's monitor,
            // which Java allows for the same thread.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                deleteJobHistory(id, deleteSource);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cleans up the locations of every history that references the form. The delete itself then
     * removes every row with this local_form_id. The ids for the log are read before the delete.
     */
    public synchronized void deleteByLocalFormId(long formId, String deleteSource) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // If several histories share the form, only the first row read here decides the form
        // delete; since its local_form_id equals formId, the form is deleted once.
        JobHistory history = getByLocalFormId(formId);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.query("job_histories", new String[]{ "_id" },
                              "local_form_id = ?", new String[]{ "" + formId }, null, null, null);
            while (cursor.moveToNext()) {
                locationsDao.deleteByPurpose3(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (history != null && history.getLocalFormId() != null) {
            FormRepository formRepository = FormRepository.getInstance(context);
            formRepository.deleteForm(history.getLocalFormId(),
                                      "Deleting the job history associated forms");
        }
        Long remoteId = getRemoteIdByLocalFormId(formId);
        // Both lookups take the first matching row, so when several histories share the form, all
        // of them are deleted but only one id and one remote id reach the log.
        Long jobHistoryId = getIdByLocalFormId(formId);
        int rowsEffected = db.delete("job_histories",
                                     "local_form_id = ?",
                                     new String[]{ "" + formId });
        if (rowsEffected > 0) {
            AppUtils.logDeletion(context, "Job history with local formId Deletion", jobHistoryId, remoteId, deleteSource);
        }
    }

    public synchronized void deleteTemporaryByJobId(long localJobId, String deleteSource) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;
        try {
            // Same cascade as deleteByLocalJobId, but limited to rows flagged temporary = 'true',
            // so the saved histories of the job are kept.
            cursor = db.query("job_histories",
                              new String[]{ "_id" },
                              "local_job_id = " + localJobId +
                              " AND temporary = 'true'", null, null,
                              null, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                deleteJobHistory(id, deleteSource);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * creationTime is compared as text with <=, so it must use the same text format as the stored
     * local_creation_time values for the tests to order by time. Returns null when nothing
     * matches.
     */
    public List<JobHistory> getSyncableWithForms(String creationTime) {
        Cursor cursor = null;
        ArrayList<JobHistory> jobHistories = null;
        try {
            // A history qualifies when it has no remote_id yet, is not temporary and was created
            // by the cutoff. Its own location (l1) and its form's location (l2) must each be
            // absent, or be both created by the cutoff and finalized. The form must not be a
            // draft, must already have a remote_id and must be created by the cutoff. The
            // forms.remote_id IS NOT NULL test drops histories without a form, which
            // getSyncableWithoutForms covers instead.
            cursor = queryWithLocations("job_histories.remote_id IS NULL AND " +
                                        "job_histories.temporary = 'false' AND " +
                                        "job_histories.local_creation_time<='" +
                                        creationTime + "' AND (( " +
                                        "l1.local_creation_time <='" + creationTime + "' OR  " +
                                        "l1.local_creation_time IS NULL ) AND (l1.location_finalized = 'true' OR " +
                                        "l1.location_finalized IS NULL)) AND (( " +
                                        "l2.local_creation_time <='" + creationTime + "' OR " +
                                        "l2.local_creation_time IS NULL ) AND (l2.location_finalized = 'true' OR " +
                                        "l2.location_finalized IS NULL)) AND (" +
                                        "forms.draft='false' OR forms.draft IS NULL) AND " +
                                        "forms.remote_id IS NOT NULL AND " +
                                        "forms.local_creation_time<='" + creationTime + "'", null, null, true);
            // The list exists only when rows were found, so an empty result comes back as null.
            if (cursor.getCount() > 0) {
                jobHistories = new ArrayList<JobHistory>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                JobHistory jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistories;
    }

    public List<JobHistory> getSyncableWithoutForms(String creationTime) {
        Cursor cursor = null;
        ArrayList<JobHistory> jobHistories = null;
        try {
            // Counterpart of getSyncableWithForms for histories whose local_form_id is NULL. The
            // same unsynced, non-temporary and cutoff checks apply, and only the history's own
            // location must be absent, or finalized and created by the cutoff, so the form joins
            // are skipped.
            cursor = queryWithLocations("job_histories.remote_id IS NULL AND " +
                                        "job_histories.temporary = 'false' AND " +
                                        "job_histories.local_creation_time<='" +
                                        creationTime + "' AND (( " +
                                        "l1.local_creation_time <='" + creationTime + "' OR " +
                                        "l1.local_creation_time IS NULL ) AND ( " +
                                        "l1.location_finalized = 'true' OR " +
                                        "l1.location_finalized IS NULL)) AND " +
                                        "job_histories.local_form_id IS NULL", null, null,
                                        false);
            // Returns null rather than an empty list when no history is ready.
            if (cursor.getCount() > 0) {
                jobHistories = new ArrayList<JobHistory>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                JobHistory jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistories;
    }

    public int countDraftFormsByState(long localJobId, int jobStateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            // The inner JOIN keeps only histories whose form row exists and is a draft, so a
            // history pointing to a form that is not stored is not counted; the result is the
            // number of rows the cursor holds.
            cursor = db.rawQuery("SELECT job_histories._id  FROM " +
                                 "job_histories JOIN forms ON " +
                                 "job_histories.local_form_id = forms._id WHERE " +
                                 "job_histories.local_job_id = " + localJobId + " AND " +
                                 "job_histories.job_state_id = " + jobStateId + " " +
                                 "AND " +
                                 "job_histories.local_form_id IS NOT NULL AND " +
                                 "forms.draft = 'true'", null);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int countDraftForms(long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            // Same count as countDraftFormsByState, taken across every state of the job;
            // getPendingCount reports this number.
            cursor = db.rawQuery("SELECT job_histories._id  FROM " +
                                 "job_histories JOIN forms ON " +
                                 "job_histories.local_form_id = forms._id WHERE " +
                                 "job_histories.local_job_id = " + localJobId + " AND " +
                                 "job_histories.local_form_id IS NOT NULL AND " +
                                 "forms.draft = 'true'", null);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int countWithFormByState(long localJobId, int jobStateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            // Unlike the draft counts, this does not consult the forms table: any history in the
            // state with a non-null local_form_id counts, draft or not.
            cursor = db.query("job_histories",
                              new String[]{ "_id" },
                              "local_job_id = " + localJobId + " AND " +
                              "job_state_id = " + jobStateId + " " +
                              "AND " +
                              "local_form_id IS NOT NULL", null, null, null,
                              null);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public List<JobHistory> getByJobAndState(long localJobId, int jobStateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<JobHistory> jobHistories = null;
        Cursor cursor = null;
        try {
            cursor = db.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS,
                              "local_job_id = " + localJobId + " AND " +
                              "job_state_id = " + jobStateId, null, null,
                              null, null);
            // No match returns null, not an empty list.
            if (cursor.getCount() > 0) {
                jobHistories = new ArrayList<JobHistory>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                JobHistory jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistories;
    }

    public JobHistory findByJobStateAndForm(long localJobId, int jobStateId, long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        JobHistory jobHistory = null;
        try {
            // Several histories can match; ordering by _id DESC with limit 1 returns the most
            // recently inserted one. For example, if rows 4 and 9 both match, row 9 is returned.
            // Returns null when none match.
            cursor = db.query("job_histories",
                                       EffortProvider.JobHistories.ALL_COLUMNS, "local_job_id = " + localJobId + " AND " +
                                                                                "job_state_id = " + jobStateId + " AND " +
                                                                                "local_form_id = " + formId, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistory;
    }

    public List<JobHistory> getWithForms(long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<JobHistory> jobHistories = null;
        Cursor cursor = null;
        try {
            cursor = db.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS,
                              "local_job_id = " + localJobId + " AND " +
                              "local_form_id IS NOT NULL ", null, null, null,
                              null);
            // Returns every history of the job with a local form id, without checking that the
            // form row still exists; returns null when there is none.
            if (cursor.getCount() > 0) {
                jobHistories = new ArrayList<JobHistory>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                JobHistory jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistories;
    }

    public JobHistory getByLocalFormId(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        JobHistory jobHistory = null;
        try {
            // There is no ORDER BY, so when several histories share the form, the row returned is
            // whichever one SQLite yields first.
            cursor = db.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS,
                              "local_form_id = " + formId, null, null, null,
                              null);
            if (cursor.moveToNext()) {
                jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistory;
    }

    public JobHistory getById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        JobHistory jobHistory = null;
        try {
            // Used by deleteJobHistory to find the linked form and by saveJobHistory to read the
            // stored creation time; returns null when the id is not stored.
            cursor = db.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS, "_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistory;
    }

    public JobHistory getByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        JobHistory jobHistory = null;
        try {
            // Used by saveJobHistory to read the stored creation time when the row is matched by
            // remote id.
            cursor = db.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS,
                              "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                jobHistory = new JobHistory();
                jobHistory.readFromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobHistory;
    }

    public Long getIdByLocalFormId(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM " +
                                 "job_histories WHERE " +
                                 "local_form_id = " + formId, null);
            // isNull is checked first because getLong reads a SQL NULL as 0; both a missing row
            // and a NULL value give null.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long getRemoteIdById(Long jobHistoryId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Called by deleteJobHistory before its delete, so the remote id survives for the
            // deletion log; returns null for a history that is unsynced or not stored.
            cursor = db.rawQuery("SELECT remote_id FROM " +
                                 "job_histories WHERE " +
                                 "_id = " + jobHistoryId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long getRemoteIdByLocalFormId(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Returns the first matching row's remote_id, or null when no row matches or the row
            // was never synced.
            cursor = db.rawQuery("SELECT remote_id FROM " +
                                 "job_histories WHERE " +
                                 "local_form_id = " + formId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public boolean hasJobHistories(long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Existence test by row count; selecting only _id keeps the query light.
            cursor = db.query("job_histories",
                                       new String[]{ "_id" },
                                       "local_job_id = " + localJobId,
                                       null, null, null, null, null);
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

    public boolean hasTemporaryHistories(long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT always returns exactly one row, even when nothing matches, so moveToNext needs
            // no check and column 0 holds the count.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                                 "job_histories WHERE " +
                                 "local_job_id = " + localJobId + " AND " +
                                 "temporary = 'true'", null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {//Contains temporary
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean hasUnsyncedHistories(Long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // A history counts as unsynced when it was never uploaded (no remote_id) or was
            // changed since upload (dirty = 'true'); either one is enough.
            cursor = db.rawQuery("SELECT COUNT(_id)" +
                                 " FROM job_histories" +
                                 " WHERE local_job_id = " + localJobId +
                                 " " + "AND (remote_id IS NULL OR " +
                                 "dirty = 'true')", null);
            if (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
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

    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Decides whether saveJobHistory takes its update-by-local-id branch.
            cursor = db.rawQuery("SELECT COUNT(_id) " +
                                 "AS count FROM job_histories" +
                                 " WHERE _id = " + id, null);

            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean existsByRemoteId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT(remote_id) skips NULLs, which the equality filter already excludes; one row is
            // always returned.
            cursor = db.rawQuery("SELECT COUNT(remote_id) " +
                                 "AS count FROM job_histories WHERE " +
                                 "remote_id = " + id, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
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
     * When only the remote customer, job or form id is set, the matching local id is looked up so
     * the stored row links to local records. The method then tries an insert and falls back to an
     * update.
     */
    public synchronized void saveJobHistory(JobHistory jobHistory) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        Date time = new Date();
        if (jobHistory.getLocalCustomerId() == null && jobHistory.getRemoteCustomerId() != null) {
            Long customerId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(jobHistory.getRemoteCustomerId());
            jobHistory.setLocalCustomerId(customerId);
        }
        if (jobHistory.getLocalJobId() == null && jobHistory.getRemoteJobId() != null) {
            JobsDao jobsDao = JobsDao.getInstance(context);
            jobHistory.setLocalJobId(jobsDao.getLocalIdByRemoteId(jobHistory.getRemoteJobId()));
        }
        if (jobHistory.getLocalFormId() == null && jobHistory.getRemoteFormId() != null) {
            FormRepository formRepository = FormRepository.getInstance(context);
            jobHistory.setLocalFormId(formRepository.getIdByRemoteId(jobHistory.getRemoteFormId()));
        }
        // Both times are stamped on every save; the update branches below restore the stored
        // creation time when one exists.
        jobHistory.setLocalCreationTime(time);
        jobHistory.setLocalModificationTime(time);
        ContentValues contentValues = jobHistory.toContentValues(null);
        // CONFLICT_IGNORE returns -1 instead of throwing when the row clashes with an existing
        // one.
        long id = database.insertWithOnConflict("job_histories", null,
                                                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // Success means a row was inserted and either the object had no id or the new id equals
        // it. For example, a new history with a null id that is inserted as row 57 gets id 57, and
        // the method returns.
        if (id != -1 && !(jobHistory.getId() != null && !AppUtils.areEqual(jobHistory.getId(), id))) {
            jobHistory.setId(id);
            return;
        }
        // Insert did not create this row: update the existing one by local id, else by remote id
        if (jobHistory.getId() != null && existsById(jobHistory.getId())) {
            JobHistory existingJobHistory = getById(jobHistory.getId());
            jobHistory.setLocalModificationTime(new Date());
            if (existingJobHistory.getLocalCreationTime() != null) {
                jobHistory.setLocalCreationTime(existingJobHistory.getLocalCreationTime());
            }
            // The ContentValues are rebuilt because both times changed after the first
            // toContentValues call, and the old values still carry the insert-time stamps.
            contentValues = jobHistory.toContentValues(null);
            database.update("job_histories", contentValues,
                            "_id = " + jobHistory.getId(), null);
        } else if (jobHistory.getRemoteId() != null && existsByRemoteId(jobHistory.getRemoteId())) {
            JobHistory existingJobHistory = getByRemoteId(jobHistory.getRemoteId());
            jobHistory.setLocalModificationTime(new Date());
            if (existingJobHistory.getLocalCreationTime() != null) {
                jobHistory.setLocalCreationTime(existingJobHistory.getLocalCreationTime());
            }
            contentValues = jobHistory.toContentValues(null);
            database.update("job_histories", contentValues,
                            "remote_id = " + jobHistory.getRemoteId(), null);
        }
    }

    public boolean hasHistory(long localJobId) {
        // Delegates to hasJobHistories: true when the job has any history row, temporary or not.
        return hasJobHistories(localJobId);
    }

    public int getPendingCount(Long localJobId) {
        // Pending here means histories of the job whose linked form is still a draft, as counted
        // by countDraftForms.
        return countDraftForms(localJobId);
    }
}
