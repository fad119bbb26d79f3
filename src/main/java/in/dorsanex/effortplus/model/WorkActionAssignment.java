/*
 * Represents the assignment of a work action to an employee and keeps it in step between server
 * JSON, the local database and the outgoing sync payload. fromJson turns the server's work id and
 * rejection form id into local ids. It then looks for a local assignment to update: first by
 * server id, then by client id, then the latest one for the action spec and work, and only then
 * builds a new one. toJson maps the local ids back to server ids and gives null when the work has
 * no server id. Every inbound copy clears the dirty flag, and setDirty or setSyncRequired sets it
 * again.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkActionAssignment implements Serializable {

    /**
     * Local row id: written as _id and sent to the server as clientSideId.
     */
    private Long localId;
    /**
     * Server id of the assignment; getRemoteId returns it, and toJson marks the action as
     * reassigned whenever it is set.
     */
    private Long assignmentId;
    /**
     * Always a local work id. fromJson and toJson translate it to and from the server's work id
     * through WorksDao.
     */
    private Long workId;
    private Long workActionSpecId;
    private Long workSpecId;
    private Long empId;
    private Long createdBy;
    private Long modifiedBy;
    /**
     * The server times go to the created_time and modified_time columns. The local times below go
     * to local_created_time and local_modified_time and travel in JSON as createdTime and
     * modifiedTime.
     */
    private Date serverCreatedTime;
    private Date serverModifiedTime;
    private Date localCreatedTime;
    private Date localModifiedTime;
    private Boolean deleted;
    /**
     * Set to false by fromJson, since the data came from the server; setDirty and setSyncRequired
     * both write this field.
     */
    private Boolean dirty;
    private Boolean rejected;
    private Date rejectedTime;
    private Long rejectedBy;
    /**
     * A local form id. fromJson and toJson translate it to and from the server's rejectionFormId
     * through FormRepository.
     */
    private Long rejectedFormId;
    /**
     * Not read by fromJson, not sent by toJson and not shown by toString. Only setCompleted and
     * fillFromCursor set it, and toContentValues stores it.
     */
    private Boolean completed;

    public WorkActionAssignment() {
    }

    /**
     * Returns null when the referenced work isn't stored locally, so the caller has to handle
     * assignments that can't be attached yet.
     */
    public static WorkActionAssignment fromJson(JSONObject json, Context context) {
        WorksDao worksDao = WorksDao.getInstance(context);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        Long workId = AppUtils.optLong(json, "workId");
        // Replaces the server work id with the local one. A null result means the work is unknown
        // here, and the assignment is dropped.
        workId = worksDao.getLocalIdFromRemote(workId);
        if (workId == null) {
            return null;
        }

        Long workActionSpecId = AppUtils.optLong(json, "workActionSpecId");
        WorkActionAssignment assignment = null;
        // The lookups run from the most specific to the least: server assignmentId, then the
        // clientSideId this device sent earlier (a local id), then the latest match. Each later
        // lookup runs only if the earlier ones found nothing.
        if (!json.isNull("assignmentId")) {
            Long assignmentId = AppUtils.optLong(json, "assignmentId");
            assignment = workActionAssignmentDao.findByAssignmentId(assignmentId);
        }
        if (assignment == null && !json.isNull("clientSideId")) {
            Long clientId = AppUtils.optLong(json, "clientSideId");
            assignment = workActionAssignmentDao.findById(clientId);
        }
        if (assignment == null) {
            // findAnyLatest receives both the local work id and the raw server work id from the
            // JSON.
            assignment = workActionAssignmentDao.findAnyLatest(workActionSpecId, workId, AppUtils.optLong(json, "workId"));
        }
        if (assignment == null) {
            assignment = new WorkActionAssignment();
        }

        // On a found assignment these fields are overwritten. localId and completed are not, so
        // they keep the stored row's values; on a new object they stay null.
        assignment.assignmentId = AppUtils.optLong(json, "assignmentId");
        assignment.workId = workId;
        assignment.workActionSpecId = AppUtils.optLong(json, "workActionSpecId");
        assignment.workSpecId = AppUtils.optLong(json, "workSpecId");
        assignment.empId = AppUtils.optLong(json, "empId");
        assignment.createdBy = AppUtils.optLong(json, "createdBy");
        assignment.modifiedBy = AppUtils.optLong(json, "modifiedBy");
        assignment.serverCreatedTime = AppUtils.optDate(json, "serverCreatedTime");
        assignment.serverModifiedTime = AppUtils.optDate(json, "serverModifiedTime");
        assignment.localCreatedTime = AppUtils.optDate(json, "createdTime");
        assignment.localModifiedTime = AppUtils.optDate(json, "modifiedTime");
        assignment.deleted = AppUtils.optBoolean(json, "deleted");
        assignment.rejected = AppUtils.optBoolean(json, "rejected");
        assignment.rejectedTime = AppUtils.optDate(json, "rejectedOn");
        assignment.rejectedBy = AppUtils.optLong(json, "rejectedBy");
        // Updated only when the key is present. Otherwise a found assignment keeps its earlier
        // local rejection form id.
        if (!json.isNull("rejectionFormId")) {
            assignment.rejectedFormId = formRepository.getIdByRemoteId(AppUtils.optLong(json, "rejectionFormId"));
        }
        assignment.dirty = false;
        return assignment;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    /**
     * Unlike the other models, this puts _id through putLong without a null check, so null
     * handling of _id rests on AppUtils.putLong. It also writes completed and dirty, which toJson
     * doesn't send.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putLong(contentValues, "_id", localId);
        AppUtils.putLong(contentValues, "assignment_id", assignmentId);
        AppUtils.putLong(contentValues, "work_id", workId);
        AppUtils.putLong(contentValues, "work_action_spec_id", workActionSpecId);
        AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
        AppUtils.putLong(contentValues, "emp_id", empId);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "created_time", serverCreatedTime);
        AppUtils.putDate(contentValues, "modified_time", serverModifiedTime);
        AppUtils.putDate(contentValues, "local_created_time", localCreatedTime);
        AppUtils.putDate(contentValues, "local_modified_time", localModifiedTime);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        AppUtils.putBoolean(contentValues, "dirty", dirty);
        AppUtils.putBoolean(contentValues, "rejected", rejected);
        AppUtils.putDate(contentValues, "rejected_time", rejectedTime);
        AppUtils.putLong(contentValues, "rejected_by", rejectedBy);
        AppUtils.putLong(contentValues, "rejected_form_id", rejectedFormId);
        AppUtils.putBoolean(contentValues, "completed", completed);

        return contentValues;
    }

    public Long getEmpId() {
        return empId;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the sync payload. It returns null when the work has no local or server id, and also
     * on a JSONException.
     */
    public JSONObject toJson(Context context){
        JSONObject json = new JSONObject();
        WorksDao worksDao = WorksDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);

        try {
            json.put("clientSideId", localId);
            AppUtils.putJsonLong(json, "assignmentId", assignmentId);
            // The work's server id is required. If the work has not been synced yet, the method
            // returns null before adding any other field.
            if (workId != null && worksDao.getRemoteIdById(workId) != null) {
                AppUtils.putJsonLong(json, "workId", worksDao.getRemoteIdById(workId));
            }else{
                return null;
            }
            AppUtils.putJsonLong(json, "workSpecId", workSpecId);
            AppUtils.putJsonLong(json, "workActionSpecId", workActionSpecId);
            AppUtils.putJsonLong(json, "empId", empId);
            AppUtils.putJsonLong(json, "createdBy", createdBy);
            AppUtils.putJsonLong(json, "modifiedBy", modifiedBy);
            AppUtils.putJsonDate(json, "serverCreatedTime", serverCreatedTime);
            AppUtils.putJsonDate(json, "serverModifiedTime", serverModifiedTime);
            AppUtils.putJsonDate(json, "createdTime", localCreatedTime);
            AppUtils.putJsonDate(json, "modifiedTime", localModifiedTime);
            AppUtils.putJsonBoolean(json, "deleted", deleted);
            // Sent only when the assignment already has a server id. Otherwise the key is left out
            // rather than sent as false.
            if (assignmentId != null) {
                AppUtils.putJsonBoolean(json, "thisActionReassigned", true);
            }
            AppUtils.putJsonBoolean(json, "rejected", rejected);
            AppUtils.putJsonDate(json, "rejectedOn", rejectedTime);
            AppUtils.putJsonLong(json, "rejectedBy", rejectedBy);
            // Only positive local form ids are mapped to a server id, so 0 or a negative value
            // leaves rejectionFormId out.
            if (rejectedFormId != null && rejectedFormId > 0) {
                AppUtils.putJsonLong(json, "rejectionFormId",  formRepository.getRemoteId(rejectedFormId));
            }
            return json;
        } catch (JSONException e) {

        }
        // Reached only after a JSONException; every other path returns inside the try.
        return null;
    }

    public Date getLocalCreatedTime() {
        return localCreatedTime;
    }

    public Boolean getRejected() {
        return rejected;
    }

    public Long getWorkActionSpecId() {
        return workActionSpecId;
    }

    public Long getWorkId() {
        return workId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Columns 0 to 18 must be selected in the order written by toContentValues; booleans are read
     * as text, so only the text "true", in any case, reads as true.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        assignmentId = cursor.isNull(1) ? null : cursor.getLong(1);
        workId = cursor.isNull(2) ? null : cursor.getLong(2);
        workActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        workSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        empId = cursor.isNull(5) ? null : cursor.getLong(5);
        createdBy = cursor.isNull(6) ? null : cursor.getLong(6);
        modifiedBy = cursor.isNull(7) ? null : cursor.getLong(7);
        // Dates are stored as text and parsed by DateUtils2.parseDate, the same way as in the
        // other date columns.
        serverCreatedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        serverModifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        localCreatedTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        localModifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        deleted = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        rejected = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        rejectedTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        rejectedBy = cursor.isNull(16) ? null : cursor.getLong(16);
        rejectedFormId = cursor.isNull(17) ? null : cursor.getLong(17);
        completed = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    @Override
    public String toString() {
        return "WorkActionAssignment{" +
                "id=" + localId +
                ", assignmentId=" + assignmentId +
                ", workId=" + workId +
                ", workActionSpecId=" + workActionSpecId +
                ", workSpecId=" + workSpecId +
                ", empId=" + empId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + serverCreatedTime +
                ", modifiedTime=" + serverModifiedTime +
                ", localCreatedTime=" + localCreatedTime +
                ", localModifiedTime=" + localModifiedTime +
                ", deleted=" + deleted +
                ", dirty=" + dirty +
                ", rejected=" + rejected +
                ", rejectedTime=" + rejectedTime +
                ", rejectedBy=" + rejectedBy +
                ", rejectedFormId=" + rejectedFormId +
                '}';
    }

    public void setRejectedBy(Long rejectedBy) {
        this.rejectedBy = rejectedBy;
    }

    public void setRejectedFormId(Long rejectedFormId) {
        this.rejectedFormId = rejectedFormId;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    public void setWorkActionSpecId(Long workActionSpecId) {
        this.workActionSpecId = workActionSpecId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    /**
     * The server id, the same value as assignmentId.
     */
    public Long getRemoteId() {
        return assignmentId;
    }

    public Long getEmployeeId() {
        return empId;
    }

    /**
     * Writes empId, as setEmpId does.
     */
    public void setEmployeeId(Long employeeId) {
        this.empId = employeeId;
    }

    /**
     * Writes workActionSpecId, as setWorkActionSpecId does.
     */
    public void setActionSpecId(Long actionSpecId) {
        this.workActionSpecId = actionSpecId;
    }

    /**
     * Writes the dirty field, as setDirty does, but takes a primitive, so it can't store null.
     */
    public void setSyncRequired(boolean syncRequired) {
        this.dirty = syncRequired;
    }

    /** The reason for a rejection is captured in the rejection form. */
    public void setRejectionReason(Long rejectedFormId) {
        this.rejectedFormId = rejectedFormId;
    }
}
