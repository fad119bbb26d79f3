/*
 * Moves one form's workflow state between three shapes: a server JSON object (fromJson),
 * ContentValues for writing a row (toContentValues) and a cursor row (readFromCursor).
 * readFromCursor takes columns 0 to 25 by position, and
 * EffortProvider.WorkFlowStatusColumns.PROJECTION lists the same 26 names in the same order as
 * toContentValues, so a new column must go at the same index in all three. Several setter and
 * getter pairs reach one field under two names, so callers may use either.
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
 * The approval workflow state of one form, stored in work_flow_status: the workflow and stage it
 * is at, its status and remarks, who submitted it, and who may act on the current stage. A status
 * recorded on the device is dirty until the server confirms it. Columns are read by position in
 * the order of toContentValues.
 */
public class WorkFlowStatus implements Serializable {
    /**
     * Local row id; toContentValues writes it as _id only when it is set, so a new status leaves
     * the id to the database.
     */
    private Long id;
    /**
     * The server's id, taken from the JSON key "id".
     */
    private Long remoteId;
    /**
     * Never set by fromJson; the caller links the status to its local form through setFormId or
     * setLocalFormId.
     */
    private Long localFormId;
    private Long workFlowId;
    private Long stageId;
    /**
     * Numeric status code, returned by both getStatus and getStatusId and written by both setters.
     */
    private Long status;
    private String remarks;
    private Long createdBy;
    private String createdByName;
    private Date createdTime;
    /**
     * Filled only from a cursor; a status built by fromJson keeps it null.
     */
    private Boolean temporary;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;
    /**
     * The server form id, taken from the JSON key "formId" rather than a key named like the
     * column.
     */
    private Long remoteFormId;
    private String stageName;
    private String statusMessage;
    private Long approverId;
    private Integer approverType;
    private Long approverGroupId;
    private Long stageRank;
    private Long reviewerId;
    /**
     * Null when the value was never given; getActionsAllowed turns null into -1.
     */
    private Integer actionsAllowed;
    private Boolean workActionPerformed;
    private Long stageType;
    private Long nextStageId;

    /**
     * Maps each server key to its field through AppUtils helpers, and the keys differ from the
     * column names (workflowId goes to work_flow_id, formId to remote_form_id). The device-side
     * fields id, localFormId, temporary and both local times stay null, so the caller sets
     * localFormId before saving.
     */
    public static WorkFlowStatus fromJson(JSONObject jsonObject, Context context) {
        WorkFlowStatus status = new WorkFlowStatus();
        status.remoteId = AppUtils.optLong(jsonObject, "id");
        status.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        status.workFlowId = AppUtils.optLong(jsonObject, "workflowId");
        status.stageId = AppUtils.optLong(jsonObject, "stageId");
        status.stageName = AppUtils.optString(jsonObject, "stageName");
        status.status = AppUtils.optLong(jsonObject, "status");
        status.statusMessage = AppUtils.optString(jsonObject, "statusMessage");
        status.remarks = AppUtils.optString(jsonObject, "remarks");
        status.createdBy = AppUtils.optLong(jsonObject, "createdBy");
        status.createdByName = AppUtils.optString(jsonObject, "createdByName");
        status.createdTime = AppUtils.optDate(jsonObject, "createdTime");
        status.approverId = AppUtils.optLong(jsonObject, "approverId");
        status.approverType = AppUtils.optInteger(jsonObject, "approverType");
        status.approverGroupId = AppUtils.optLong(jsonObject, "approverGroupId");
        status.stageRank = AppUtils.optLong(jsonObject, "stageRank");
        status.reviewerId = AppUtils.optLong(jsonObject, "reviewerId");
        status.actionsAllowed = AppUtils.optInteger(jsonObject, "actionsAllowed");
        status.workActionPerformed = AppUtils.optBoolean(jsonObject, "workActionPerformed");
        status.stageType = AppUtils.optLong(jsonObject, "stageType");
        status.nextStageId = AppUtils.optLong(jsonObject, "nextStageId");
        // The values came from the server, so the status starts as already synced and
        // toContentValues writes dirty false.
        status.dirty = false;
        return status;
    }

    /**
     * Fills the map it is given, or a new one when values is null, so a caller can add its own
     * columns to the same map before or after.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "work_flow_id", workFlowId);
        AppUtils.putLong(values, "stage_id", stageId);
        AppUtils.putLong(values, "status", status);
        AppUtils.putString(values, "remarks", remarks);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putString(values, "created_by_name", createdByName);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putString(values, "stage_name", stageName);
        AppUtils.putString(values, "status_message", statusMessage);
        AppUtils.putLong(values, "approver_id", approverId);
        AppUtils.putInteger(values, "approver_type", approverType);
        AppUtils.putLong(values, "approver_group_id", approverGroupId);
        AppUtils.putLong(values, "stage_rank", stageRank);
        AppUtils.putLong(values, "reviewer_id", reviewerId);
        AppUtils.putInteger(values, "actions_allowed", actionsAllowed);
        AppUtils.putBoolean(values, "work_action_performed", workActionPerformed);
        AppUtils.putLong(values, "stage_type", stageType);
        AppUtils.putLong(values, "next_stage_id", nextStageId);
        return values;
    }

    /**
     * Expects the cursor to sit on a row whose columns follow WorkFlowStatusColumns.PROJECTION.
     * Each numeric column is tested with isNull first, so a NULL stays null instead of being read
     * as 0. Text columns are read directly because getString gives null for NULL.
     */
    public void readFromCursor(Cursor cursor, Context context) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        workFlowId = cursor.isNull(3) ? null : cursor.getLong(3);
        stageId = cursor.isNull(4) ? null : cursor.getLong(4);
        status = cursor.isNull(5) ? null : cursor.getLong(5);
        remarks = cursor.getString(6);
        createdBy = cursor.isNull(7) ? null : cursor.getLong(7);
        createdByName = cursor.getString(8);
        // Dates are stored as text and parsed back by DateUtils2, so the stored text must be in
        // the format that DateUtils2 parses.
        createdTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        // Booleans are stored as text: "true" in any case gives true, and any other text gives
        // false, including "1".
        temporary = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        remoteFormId = cursor.isNull(14) ? null : cursor.getLong(14);
        stageName = cursor.getString(15);
        statusMessage = cursor.getString(16);
        approverId = cursor.isNull(17) ? null : cursor.getLong(17);
        // approver_type is read as an int to match the Integer field that putInteger writes.
        approverType = cursor.isNull(18) ? null : cursor.getInt(18);
        approverGroupId = cursor.isNull(19) ? null : cursor.getLong(19);
        stageRank = cursor.isNull(20) ? null : cursor.getLong(20);
        reviewerId = cursor.isNull(21) ? null : cursor.getLong(21);
        actionsAllowed = cursor.isNull(22) ? null : cursor.getInt(22);
        workActionPerformed = cursor.isNull(23) ? null : Boolean.parseBoolean(cursor.getString(23));
        stageType = cursor.isNull(24) ? null : cursor.getLong(24);
        nextStageId = cursor.isNull(25) ? null : cursor.getLong(25);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    /**
     * Writes the same field as setLocalFormId.
     */
    public void setFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    /**
     * Returns workFlowId; there is no separate spec id field.
     */
    public Long getWorkFlowSpecId() {
        return workFlowId;
    }

    public void setWorkflowId(Long workFlowId) {
        this.workFlowId = workFlowId;
    }

    public Long getStageId() {
        return stageId;
    }

    public void setStageId(Long stageId) {
        this.stageId = stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public Long getStatusId() {
        return status;
    }

    public void setStatusId(Long status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Writes remarks, the same field as setRemarks.
     */
    public void setNote(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns statusMessage, the field that both setStatusMessage and setMessage write.
     */
    public String getMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    /**
     * Writes createdBy, the submitter's id.
     */
    public void setEmployeeId(Long createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns createdByName, which setEmployeeName writes.
     */
    public String getSubmittedByName() {
        return createdByName;
    }

    public void setEmployeeName(String createdByName) {
        this.createdByName = createdByName;
    }

    public void setCreatedDate(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Writes createdTime, the same field as setCreatedDate.
     */
    public void setSubmittedDate(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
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

    public Long getApproverId() {
        return approverId;
    }

    public Integer getApproverType() {
        return approverType;
    }

    public Long getApproverGroupId() {
        return approverGroupId;
    }

    public Long getStageRank() {
        return stageRank;
    }

    public Long getReviewerId() {
        return reviewerId;
    }

    /** 1 when the current employee may approve and reject, 0 when not, -1 when not given (a row saved on the device). */
    public int getActionsAllowed() {
        // Unboxing a null Integer would throw, so the null check has to come before the value is
        // returned.
        return actionsAllowed != null ? actionsAllowed : -1;
    }

    public boolean isWorkActionPerformed() {
        // A null flag counts as false, so a row saved without the column reads as not performed.
        return workActionPerformed != null && workActionPerformed;
    }

    /** The type of the current stage as the server sends it (0, 2 and 3 are read by the form screen). */
    public Long getStageType() {
        return stageType;
    }

    /** The stage after the current one; null at the last stage. */
    public Long getNextStage() {
        return nextStageId;
    }

    public void setNextStage(Long nextStageId) {
        this.nextStageId = nextStageId;
    }
}
