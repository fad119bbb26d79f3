/*
 * Holds one job-history row and converts it from server JSON and to and from the job_histories
 * table. fromJson reads only the server ids and the state; the local job, customer and form ids
 * and the times have setters, while the server id and the parent job id are filled only by
 * fromJson or a stored row. toContentValues and readFromCursor mirror each other column for
 * column, and no method here sends a history to the server.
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
 * One state change of a job, stored in job_histories: the state, the form filled for it and the
 * job, customer and parent job it belongs to, each by local and by server id. Columns are read
 * by position in the order of toContentValues.
 */
public class JobHistory implements Serializable {
    /**
     * Row id in job_histories, written as _id only when it is set.
     */
    private Long id;
    private Long remoteId;
    private Long localJobId;
    private Long remoteJobId;
    private Long jobStateId;
    private Long localCustomerId;
    private Long remoteCustomerId;
    private Long localFormId;
    private Long remoteFormId;
    private Long localParentJobId;
    private Boolean temporary;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    /**
     * Builds a history from one server JSON object, keyed by jobHistoryId; every local id, the
     * parent job id and both times stay null, and the history is marked neither temporary nor
     * dirty.
     */
    public static JobHistory fromJson(JSONObject jsonObject, Context context) {
        JobHistory jobHistory = new JobHistory();
        jobHistory.remoteId = AppUtils.optLong(jsonObject, "jobHistoryId");
        jobHistory.remoteJobId = AppUtils.optLong(jsonObject, "jobId");
        // The state is kept as a long here, while Job keeps its state id as an Integer.
        jobHistory.jobStateId = AppUtils.optLong(jsonObject, "jobStateId");
        jobHistory.remoteCustomerId = AppUtils.optLong(jsonObject, "customerId");
        jobHistory.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        jobHistory.temporary = false;
        jobHistory.dirty = false;
        return jobHistory;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // Leaving _id out when id is null keeps the insert from setting the row id.
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_job_id", localJobId);
        AppUtils.putLong(values, "remote_job_id", remoteJobId);
        AppUtils.putLong(values, "job_state_id", jobStateId);
        AppUtils.putLong(values, "local_customer_id", localCustomerId);
        AppUtils.putLong(values, "remote_customer_id", remoteCustomerId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putLong(values, "local_parent_job_id", localParentJobId);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    /**
     * Reads columns 0 to 13 by index in the order toContentValues writes its keys; NULL columns
     * become null, and flags are parsed as text, so only "true" in any case reads as true.
     */
    public void readFromCursor(Cursor cursor, Context context) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localJobId = cursor.isNull(2) ? null : cursor.getLong(2);
        remoteJobId = cursor.isNull(3) ? null : cursor.getLong(3);
        jobStateId = cursor.isNull(4) ? null : cursor.getLong(4);
        localCustomerId = cursor.isNull(5) ? null : cursor.getLong(5);
        remoteCustomerId = cursor.isNull(6) ? null : cursor.getLong(6);
        localFormId = cursor.isNull(7) ? null : cursor.getLong(7);
        remoteFormId = cursor.isNull(8) ? null : cursor.getLong(8);
        localParentJobId = cursor.isNull(9) ? null : cursor.getLong(9);
        temporary = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * No setter exists, so the server id comes only from fromJson or from a stored row.
     */
    public Long getRemoteId() {
        return remoteId;
    }

    public Long getLocalJobId() {
        return localJobId;
    }

    public void setLocalJobId(Long localJobId) {
        this.localJobId = localJobId;
    }

    public Long getRemoteJobId() {
        return remoteJobId;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public Long getRemoteCustomerId() {
        return remoteCustomerId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    /**
     * No setter exists, so this is non-null only after readFromCursor reads a stored
     * local_parent_job_id.
     */
    public Long getLocalParentJobId() {
        return localParentJobId;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
