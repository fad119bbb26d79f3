/*
 * Persists job_form_mappings rows, which link a job to a form by local and remote ids, and answers
 * lookups on them. generateMappings builds new mappings from the job histories that carry forms.
 * reassignMappings copies an old job's mappings onto a new job. Both end in save, which fills
 * missing local job and form ids from their remote ids, stamps the creation time, and then inserts
 * or updates. getPendingMappings joins forms, jobs and locations to pick the dirty mappings that
 * have no remote id yet. Reads use getDatabase; writes use getSharedDatabase and are synchronized
 * on the singleton.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.JobFormMapping;
import in.dorsanex.effortplus.model.JobHistory;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobFormMappingDao {
    private static JobFormMappingDao instance;
    private Context context;

    private JobFormMappingDao(Context context) {
        this.context = context;
    }

    public static JobFormMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new JobFormMappingDao(context);
        }
        return instance;
    }

    /**
     * Builds the joined query used by getPendingMappings. Every projected column is prefixed with
     * job_form_mappings, so names that also occur in the joined tables, such as _id, resolve to
     * the mapping row. Locations are joined only where purpose = 4 and for_id is the mapping's
     * form. The caller must close the returned cursor.
     */
    private Cursor queryJoinedMappings(String selection, String[] selectionArgs,
        String sortOrder) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("job_form_mappings"
            + " LEFT JOIN locations ON purpose = 4 AND for_id = job_form_mappings.local_form_id"
            + " LEFT JOIN forms ON job_form_mappings.local_form_id = forms._id"
            + " LEFT JOIN jobs ON job_form_mappings.local_job_id = jobs._id");

        String[] projections = new String[EffortProvider.JobFormMappingColumns.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.JobFormMappingColumns.ALL_COLUMNS.length; i++) {
            projections[i] = "job_form_mappings."
                + EffortProvider.JobFormMappingColumns.ALL_COLUMNS[i];
        }

        Cursor c = queryHelper.query(db, projections, selection, selectionArgs, null, null,
            sortOrder);
        return c;
    }

    /**
     * Creates one dirty mapping for each job history that getWithForms returns for the remote job,
     * and links each to both the new local and the new remote job id. A null or empty history list
     * creates nothing.
     */
    public void generateMappings(long newLocalJobId, long newRemoteJobId) {
        JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
        List<JobHistory> jobHistories =
            jobHistoryDao.getWithForms(newRemoteJobId);
        if (jobHistories != null && jobHistories.size() > 0) {
            for (JobHistory jobHistory : jobHistories) {
                JobFormMapping jobFormMapping = new JobFormMapping();
                jobFormMapping.linkJob(jobHistory, newLocalJobId, newRemoteJobId);

                // getPendingMappings selects only rows with dirty = 'true'.
                jobFormMapping.setDirty(true);
                save(jobFormMapping);
            }
        }
    }

    /**
     * Copies each mapping of the old local job onto newJobId and records the old job as its local
     * parent.
     */
    public void reassignMappings(long newJobId, long oldLocalJobId) {
        List<JobFormMapping> jobFormMappings = getByJobId(oldLocalJobId);
        if (jobFormMappings != null && jobFormMappings.size() > 0) {
            for (JobFormMapping formMapping : jobFormMappings) {
                formMapping.setLocalJobId(newJobId);
                formMapping.setLocalParentJobId(oldLocalJobId);
                // With both ids cleared, save's update branch cannot match an existing row by _id
                // or remote_id, so the copy is kept only if the insert succeeds. The old job's
                // rows are not modified.
                formMapping.setLocalId(null);
                formMapping.setRemoteId(null);
                formMapping.setDirty(true);
                save(formMapping);
            }
        }
    }

    /**
     * Both ids are read before the delete, because the rows are gone afterwards, and they are used
     * only for the deletion log. When the job has several mappings, each lookup reports only the
     * first row its query returns.
     */
    public synchronized void deleteForJob(long jobId, String entity) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Long remoteId = getRemoteId(jobId);
        Long localId = getMappingId(jobId);

        int deletedRows = db.delete("job_form_mappings",
            "local_job_id = ?", new String[] {
                    jobId + ""
                });

        // Nothing is logged when no row matched.
        if (deletedRows > 0) {
            AppUtils.logDeletion(context, "Job form mappings Deletion", localId, remoteId,
                    entity);
        }
    }

    /**
     * Returns all mappings of a local job in unspecified order, or null when there are none.
     */
    public List<JobFormMapping> getByJobId(long jobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<JobFormMapping> jobFormMappings = null;
        try {
            c = db.query("job_form_mappings",
                EffortProvider.JobFormMappingColumns.ALL_COLUMNS, "local_job_id = "
                    + jobId, null, null, null, null);
            if (c.getCount() > 0) {
                jobFormMappings = new ArrayList<JobFormMapping>(c.getCount());
            }
            while (c.moveToNext()) {
                JobFormMapping jobFormMapping = new JobFormMapping();
                jobFormMapping.readCursor(c, context);
                jobFormMappings.add(jobFormMapping);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jobFormMappings;

    }

    /**
     * Returns the first mapping that matches both the local job and the local form, or null when
     * none matches.
     */
    public JobFormMapping getByJobAndForm(long jobId, long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        JobFormMapping jobFormMapping = null;
        try {
            c = db.query("job_form_mappings",
                EffortProvider.JobFormMappingColumns.ALL_COLUMNS, "local_job_id = "
                    + jobId
                    + " AND local_form_id = "
                    + formId, null, null, null, null);
            if (c.moveToNext()) {
                jobFormMapping = new JobFormMapping();
                jobFormMapping.readCursor(c, context);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jobFormMapping;

    }

    /**
     * Returns the _id of one mapping of the job, or null when none exists. A null localJobId
     * becomes "local_job_id = null" in the SQL and matches nothing.
     */
    public Long getMappingId(Long localJobId) {
        Long localId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery(
                    "SELECT _id FROM job_form_mappings WHERE local_job_id = "
                        + localJobId,
                    null);
            if (c.moveToNext() && !c.isNull(0)) {
                localId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return localId;
    }

    /**
     * Works like getMappingId but reads remote_id, so a row whose remote_id is NULL also yields
     * null.
     */
    public Long getRemoteId(Long localJobId) {
        Long remoteId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery(
                    "SELECT remote_id FROM job_form_mappings WHERE local_job_id = "
                        + localJobId,
                    null);
            if (c.moveToNext() && !c.isNull(0)) {
                remoteId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return remoteId;
    }

    /**
     * Selects mappings that have no remote id, are dirty, were created at or before datetime, and
     * whose joined job and form are both non-temporary. A joined location must be finalized or
     * have no flag, and must be modified no later than datetime. When no location joins, the LEFT
     * JOIN leaves its columns NULL and the IS NULL branches accept the row. Returns null when
     * nothing qualifies.
     */
    public List<JobFormMapping> getPendingMappings(String datetime) {

        List<JobFormMapping> jobFormMappings = null;
        Cursor c = null;
        try {
            String selection = "job_form_mappings.remote_id IS NULL"
                + " AND job_form_mappings.local_creation_time <= ?"
                + " AND ((locations.local_modification_time <= ?"
                + " OR locations.local_modification_time IS NULL )"
                + " AND (location_finalized = 'true' OR location_finalized IS NULL))"
                + " AND job_form_mappings.dirty = 'true'"
                + " AND jobs.temporary = 'false'"
                + " AND forms.temporary = 'false'";

            // datetime fills both ? placeholders in order: first the mapping's creation time
            // limit, then the location's modification time limit.
            c = queryJoinedMappings(selection, new String[] {
                datetime + "", datetime + ""
            }, null);
            if (c.getCount() > 0) {
                jobFormMappings = new ArrayList<JobFormMapping>(c.getCount());
            }
            while (c.moveToNext()) {
                JobFormMapping jobFormMapping = new JobFormMapping();
                jobFormMapping.readCursor(c, context);
                jobFormMappings.add(jobFormMapping);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jobFormMappings;

    }

    /**
     * Queries job_stage_statuses, not mappings. Returns true when at least one stage status row of
     * the local job has dirty = 'true'.
     */
    public boolean hasDirtyStages(Long localJobId) {
        boolean isDirtyStages = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery(
                    "SELECT COUNT(_id) FROM job_stage_statuses WHERE local_job_id = "
                        + localJobId
                        + " AND (dirty = 'true')",
                    null);
            if (c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    isDirtyStages = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return isDirtyStages;
    }

    /**
     * True when any mapping references this local form.
     */
    public boolean existsForForm(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery(
                    "SELECT COUNT(_id) AS count FROM job_form_mappings WHERE local_form_id = "
                        + formId,
                    null);
            // COUNT always yields exactly one row, so getLong can read it without checking what
            // moveToNext returned.
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery(
                    "SELECT COUNT(_id) AS count FROM job_form_mappings WHERE _id = " + id,
                    null);
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * COUNT(remote_id) skips NULLs, but the WHERE clause already requires a matching remote_id, so
     * it counts the matching rows.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                "SELECT COUNT(remote_id) AS count FROM job_form_mappings WHERE remote_id = "
                    + remoteId,
                null);
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Before writing, fills a missing local job id through JobsDao and a missing local form id
     * through FormRepository, in each case only when the remote id is known. The creation time is
     * set to now on every call, including calls that end up updating.
     */
    public synchronized void save(JobFormMapping jobFormMapping) {

        Date now = new Date();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        if (jobFormMapping.getLocalJobId() == null && jobFormMapping.getRemoteJobId() != null) {
            jobFormMapping.setLocalJobId(JobsDao
                .getInstance(context)
                .getLocalIdByRemoteId(jobFormMapping.getRemoteJobId()));
        }

        if (jobFormMapping.getRemoteFormId() != null && jobFormMapping.getLocalFormId() == null) {
            jobFormMapping.setLocalFormId(FormRepository
                .getInstance(context)
                .getIdByRemoteId(jobFormMapping.getRemoteFormId()));
        }

        jobFormMapping.setLocalCreationTime(now);

        long id = db.insertWithOnConflict(
            "job_form_mappings",
            null,
            jobFormMapping.toContentValues(null),
            SQLiteDatabase.CONFLICT_IGNORE);

        // The update path runs when the insert was ignored (-1), or when it created a row other
        // than the mapping's own local id. It targets the row by local id when that row exists,
        // otherwise by remote id. If neither matches, the values are not stored. For example, a
        // mapping with local id 12 whose insert returns -1 updates row 12.
        if (id == -1
            || (jobFormMapping.getLocalId() != null && !AppUtils
                .areEqual(jobFormMapping.getLocalId(), id))) {

            if (jobFormMapping.getLocalId() != null
                && existsById(jobFormMapping.getLocalId())) {
                db.update(
                    "job_form_mappings",
                    jobFormMapping.toContentValues(null),
                    "_id = " + jobFormMapping.getLocalId(),
                    null);
            }
            else if (jobFormMapping.getRemoteId() != null
                && existsByRemoteId(jobFormMapping.getRemoteId())) {
                db.update(
                    "job_form_mappings",
                    jobFormMapping.toContentValues(null),
                    "remote_id = " + jobFormMapping.getRemoteId(),
                    null);
            }

        }
        else {
            // Reached only by a fresh insert whose mapping had no local id or had that same id, so
            // the model takes the new row id.
            jobFormMapping.setLocalId(id);
        }

    }

}
