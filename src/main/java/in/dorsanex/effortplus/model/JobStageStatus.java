/*
 * Holds one job-state flag and converts it from server JSON and to and from the job_stage_statuses
 * table. fromJson fills only the server job id, the state and done. The class has no setters, so
 * the local job id, the flags and the times are filled only by loadFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Whether a job has been through one state, stored in job_stage_statuses under the job's local
 * id; the server names the job by its id. Columns are read by position in the order of
 * toContentValues.
 */
public class JobStageStatus implements Serializable {
    private Long id;
    private Long localJobId;
    private Long stateId;
    private Boolean done;
    private Boolean temporary;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;
    private Long remoteJobId;

    public static JobStageStatus fromJson(JSONObject jsonObject, Context context) {
        JobStageStatus jobStageStatus = new JobStageStatus();
        jobStageStatus.remoteJobId = AppUtils.optLong(jsonObject, "jobId");
        jobStageStatus.stateId = AppUtils.optLong(jsonObject, "stateId");
        jobStageStatus.done = AppUtils.optBoolean(jsonObject, "done");
        return jobStageStatus;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "local_job_id", localJobId);
        AppUtils.putLong(values, "state_id", stateId);
        AppUtils.putBoolean(values, "done", done);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        // remote_job_id is written last, so loadFromCursor reads it at index 8, after the two
        // times.
        AppUtils.putLong(values, "remote_job_id", remoteJobId);
        return values;
    }

    public void loadFromCursor(Cursor cursor, Context context) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        localJobId = cursor.isNull(1) ? null : cursor.getLong(1);
        stateId = cursor.isNull(2) ? null : cursor.getLong(2);
        done = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        temporary = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        dirty = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        localCreationTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        localModificationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        remoteJobId = cursor.isNull(8) ? null : cursor.getLong(8);
    }

    /**
     * Returns the job's local id, not this row's own id, which has no getter.
     */
    public Long getLocalId() {
        return localJobId;
    }

    public Long getRemoteId() {
        return remoteJobId;
    }

    /**
     * Returns the state id under the name getStatus.
     */
    public Long getStatus() {
        return stateId;
    }

    /**
     * A null done counts as not done, so the result is never null.
     */
    public boolean isDone() {
        return done != null && done;
    }
}
