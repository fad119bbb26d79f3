/*
 * Keeps one row per job and state in job_stage_statuses, holding the done, dirty and temporary
 * flags as the text 'true' or 'false', since every write goes through String.valueOf(boolean) and
 * every query compares with those strings. saveStatus is the only method that creates rows: it
 * checks for an existing row, then updates or inserts it. updateTemporaryFlag and
 * deleteTemporaryStatuses then promote or discard a job's temporary rows as a group. The read
 * methods answer yes/no questions or list dirty, non-temporary rows. Writes are synchronized on
 * the single shared instance and use the shared database; reads use getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobStageStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class JobStageStatusStore {

    /**
     * Lazily created on the first getInstance call and kept for the process; the Context passed on
     * that first call is the one every later call uses.
     */
    private static JobStageStatusStore instance = null;
    private Context context;

    private JobStageStatusStore(Context context) {
        this.context = context;
    }

    public static JobStageStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStageStatusStore(context);
        }
        return instance;
    }

    /**
     * Any row for the pair counts, whatever its done value; saveStatus uses this to choose between
     * update and insert.
     */
    private boolean isStageStatusPresent(long localJobId, int stateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("job_stage_statuses",
                    new String[]{"done"}, "local_job_id = " + localJobId + " AND state_id = " + stateId, null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void deleteTemporaryStatuses(long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("job_stage_statuses", "local_job_id = " + localJobId + " AND temporary = 'true'", null);
    }

    /**
     * Temporary rows are excluded even when dirty. Returns null, not an empty list, when nothing
     * matches, so callers must check for null.
     */
    public List<JobStageStatus> getDirtyStatusesBefore(String localCreationTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<JobStageStatus> statuses = null;
        try {
            cursor = db.query("job_stage_statuses",
                    EffortProvider.JobStageStatusColumns.projection, "dirty = 'true' AND temporary = 'false' AND local_creation_time <= ?", new String[]{String.valueOf(localCreationTime)},
                    null, null, null);
            if (cursor.getCount() > 0) {
                statuses = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    JobStageStatus status = new JobStageStatus();
                    status.loadFromCursor(cursor, context);
                    statuses.add(status);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statuses;
    }

    public boolean hasDoneStatus(long localJobId, int stateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("job_stage_statuses",
                    new String[]{"_id"}, "local_job_id = " + localJobId + " AND state_id = " + stateId + " AND done = 'true'", null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The LEFT JOIN keeps a job_states row even when this job has no status row for it, so an
     * optional state (mandatory_for_completion = 'false') counts as satisfied with no status at
     * all, while a mandatory state needs a row with done = 'true'. A stateId absent from
     * job_states yields no rows and so false.
     */
    public boolean isStateSatisfied(long localJobId, int stateId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT done FROM job_states LEFT JOIN job_stage_statuses ON job_states._id = state_id AND local_job_id = " + localJobId + " WHERE " + "job_states._id = " + stateId + " AND (mandatory_for_completion = 'false' OR done = 'true')", null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike getDirtyStatusesBefore, this counts temporary rows too. COUNT always returns one row,
     * so the false branch is reached only if the cursor is empty.
     */
    public boolean hasDirtyStatuses(Long localJobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM job_stage_statuses WHERE local_job_id = " + localJobId + " AND (dirty = 'true')", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When lastModifiedBefore is given, an existing row is updated only if its
     * local_modification_time is not later than that value; otherwise nothing changes and no error
     * is raised. The limit does not apply when a new row is inserted.
     */
    public synchronized void saveStatus(long localJobId, int stateId, boolean done, boolean dirty, boolean temporary, String lastModifiedBefore) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        boolean hasModifiedLimit = !TextUtils.isEmpty(lastModifiedBefore);
        String condition = hasModifiedLimit ?
                " AND local_modification_time <= ?" :
                "";
        String[] conditionArgs = hasModifiedLimit ? new String[]{lastModifiedBefore} : null;
        ContentValues values = new ContentValues();
        values.put("done", String.valueOf(done));
        values.put("dirty", String.valueOf(dirty));
        values.put("temporary", String.valueOf(temporary));
        // One timestamp serves as both modification and creation time on insert, so a new row has
        // equal values in both columns.
        String currentTimeInUIFormat = DateUtils2.now();
        values.put("local_modification_time", currentTimeInUIFormat);
        if (isStageStatusPresent(localJobId, stateId)) {
            db.update("job_stage_statuses", values, "local_job_id = " + localJobId + " AND state_id = " + stateId + condition, conditionArgs);
        } else {
            values.put("local_job_id", localJobId);
            values.put("state_id", stateId);
            values.put("local_creation_time", currentTimeInUIFormat);
            db.insert("job_stage_statuses", null, values);
        }
    }

    /**
     * Changes every status row of the job, whatever its state or done flag.
     */
    public synchronized void updateTemporaryFlag(Long localJobId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("temporary", String.valueOf(temporary));
        db.update("job_stage_statuses", values, "local_job_id = " + localJobId, null);
    }

}
