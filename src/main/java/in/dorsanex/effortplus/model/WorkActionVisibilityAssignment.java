/*
 * Models one assignment tying a work action spec, a work item and an employee together, tracked by
 * both a local id and a server id. fromJson merges incoming server JSON into a record already
 * stored through WorkActionVisibilityDao2. It looks first by remote id and then by local id, so a
 * matched record keeps its localId and toContentValues writes that _id back. toJson does the
 * reverse for upload. It sends the remote id when known, otherwise the local id as "clientSideId",
 * and picks between workId and clientWorkId the same way. fillFromCursor expects the sixteen
 * columns in a fixed order.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getDate;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.putBoolean;
import static in.dorsanex.effortplus.AppUtils.putDate;
import static in.dorsanex.effortplus.AppUtils.putJsonBoolean;
import static in.dorsanex.effortplus.AppUtils.putJsonDate;
import static in.dorsanex.effortplus.AppUtils.putJsonLong;
import static in.dorsanex.effortplus.AppUtils.putLong;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao2;

public class WorkActionVisibilityAssignment implements Serializable {

    /**
     * Database row id. It stays null until set through setLocalId or fillFromCursor, and
     * toContentValues writes "_id" only when it is non-null.
     */
    private Long localId;
    /**
     * Server id. While it is null, toJson identifies the record by localId under "clientSideId"
     * instead.
     */
    private Long remoteId;
    private Long workSpecId;
    private Long workActionSpecId;
    private Long workId; // Remote Id of work
    private Long clientWorkId; // Local work id
    private Boolean deleted;
    private Long empId;
    private Long companyId;
    private Long modifiedBy;
    private Long createdBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * The two server timestamps come only from JSON or the cursor. They are stored locally but
     * never sent back in toJson.
     */
    private Date serverCreatedTime;
    private Date serverModifiedTime;
    /**
     * fromJson does not set this flag, so a merged record keeps whatever value it already had. It
     * is changed through setDirty or fillFromCursor and stored in the "dirty" column.
     */
    private Boolean dirty;

    /**
     * Returns null for null input. Otherwise it reuses a stored record when one matches, so every
     * JSON field below overwrites that record's values, while localId and dirty keep their stored
     * values.
     */
    public static WorkActionVisibilityAssignment fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        WorkActionVisibilityDao2 dao = WorkActionVisibilityDao2.getInstance(context);
        WorkActionVisibilityAssignment assignment = dao.getByRemoteId(getLong(jsonObject, "id"));

        if (assignment == null) {
            // A record created on the device may not have its remote id saved yet, so the first
            // lookup can miss it. The server's "clientSideId" then matches it by local id.
            assignment = dao.getByLocalId(getLong(jsonObject, "clientSideId"));
        }

        if (assignment == null) {
            // No stored match was found, so a fresh object is filled. Its localId stays null until
            // the database assigns one.
            assignment = new WorkActionVisibilityAssignment();
        }

        assignment.remoteId = getLong(jsonObject, "id");
        assignment.workSpecId = getLong(jsonObject, "workSpecId");
        assignment.workActionSpecId = getLong(jsonObject, "workActionSpecId");
        assignment.workId = getLong(jsonObject, "workId");
        assignment.clientWorkId = getLong(jsonObject, "clientWorkId");
        assignment.empId = getLong(jsonObject, "empId");
        assignment.companyId = getLong(jsonObject, "companyId");
        assignment.createdBy = getLong(jsonObject, "createdBy");
        assignment.modifiedBy = getLong(jsonObject, "modifiedBy");
        assignment.createdTime = getDate(jsonObject, "createdTime");
        assignment.modifiedTime = getDate(jsonObject, "modifiedTime");
        assignment.deleted = getBoolean(jsonObject, "deleted");
        assignment.serverCreatedTime = getDate(jsonObject, "serverCreatedTime");
        assignment.serverModifiedTime = getDate(jsonObject, "serverModifiedTime");

        return assignment;
    }

    /**
     * Reuses the given ContentValues or creates one when null. The clientWorkId field is written
     * to the "work_local_id" column.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        // Leaving "_id" out for a new record keeps a null key out of the values.
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        putLong(contentValues, "remote_id", remoteId);
        putLong(contentValues, "company_id", companyId);
        putLong(contentValues, "work_spec_id", workSpecId);
        putLong(contentValues, "work_action_spec_id", workActionSpecId);
        putLong(contentValues, "work_id", workId);
        putLong(contentValues, "work_local_id", clientWorkId);
        putLong(contentValues, "emp_id", empId);
        putLong(contentValues, "created_by", createdBy);
        putDate(contentValues, "created_time", createdTime);
        putLong(contentValues, "modified_by", modifiedBy);
        putDate(contentValues, "modified_time", modifiedTime);
        putBoolean(contentValues, "deleted", deleted);
        putDate(contentValues, "server_created_time", serverCreatedTime);
        putDate(contentValues, "server_modified_time", serverModifiedTime);
        putBoolean(contentValues, "dirty", dirty);

        return contentValues;
    }

    public Long getEmpId() {
        return empId;
    }

    /**
     * Builds the upload form of the record, or returns null if any put throws JSONException.
     */
    public JSONObject toJson(Context context) {
        JSONObject workActionSpecAssignmentsJsonObject = new JSONObject();
        try {
            // Exactly one identifier is sent. For example, remoteId=null and localId=7 gives
            // "clientSideId":7, while remoteId=90 gives "id":90 and the local id is not sent.
            if (remoteId == null)
                workActionSpecAssignmentsJsonObject.put("clientSideId", localId);
            else
                workActionSpecAssignmentsJsonObject.put("id", remoteId);

            putJsonLong(workActionSpecAssignmentsJsonObject, "workSpecId", workSpecId);
            putJsonLong(workActionSpecAssignmentsJsonObject, "workActionSpecId", workActionSpecId);
            // Only one work reference is sent. For example, workId=null and clientWorkId=42 gives
            // "clientWorkId":42, and a known workId suppresses clientWorkId.
            if (workId != null) {
                putJsonLong(workActionSpecAssignmentsJsonObject, "workId", workId);
            } else {
                putJsonLong(workActionSpecAssignmentsJsonObject, "clientWorkId", clientWorkId);
            }
            // companyId, the server timestamps and the dirty flag are not part of the upload.
            putJsonBoolean(workActionSpecAssignmentsJsonObject, "deleted", deleted);
            putJsonLong(workActionSpecAssignmentsJsonObject, "empId", empId);
            putJsonDate(workActionSpecAssignmentsJsonObject, "createdTime", createdTime);
            putJsonDate(workActionSpecAssignmentsJsonObject, "modifiedTime", modifiedTime);
            putJsonLong(workActionSpecAssignmentsJsonObject, "createdBy", createdBy);
            putJsonLong(workActionSpecAssignmentsJsonObject, "modifiedBy", modifiedBy);
        } catch (JSONException e) {
            return null;
        }
        return workActionSpecAssignmentsJsonObject;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getWorkId() {
        return workId;
    }

    /**
     * Columns are read strictly by position 0 to 15. Note that companyId sits at position 12,
     * after modifiedTime, unlike its place among the fields.
     */
    public void fillFromCursor(Cursor cursor) {
        // Every column null-checks before reading, so a null column yields a null field rather
        // than a default value.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        workActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        workId = cursor.isNull(4) ? null : cursor.getLong(4);
        clientWorkId = cursor.isNull(5) ? null : cursor.getLong(5);
        // Text is parsed with Boolean.parseBoolean, so any value other than "true", in any letter
        // case, becomes false. A null column becomes null.
        deleted = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        empId = cursor.isNull(7) ? null : cursor.getLong(7);
        createdBy = cursor.isNull(8) ? null : cursor.getLong(8);
        modifiedBy = cursor.isNull(9) ? null : cursor.getLong(9);
        // Non-null dates are parsed from text by DateUtils2.parseDate, and the same applies to the
        // three other date columns.
        createdTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        modifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        companyId = cursor.isNull(12) ? null : cursor.getLong(12);
        serverCreatedTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        serverModifiedTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        dirty = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setWorkActionSpecId(Long workActionSpecId) {
        this.workActionSpecId = workActionSpecId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setClientWorkId(Long clientWorkId) {
        this.clientWorkId = clientWorkId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    /**
     * The dirty flag is left out, and clientWorkId is printed under the label "workLocalId".
     */
    @Override
    public String toString() {
        return "WorkActionVisibilityAssignments{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", workActionSpecId=" + workActionSpecId +
                ", workId=" + workId +
                ", workLocalId=" + clientWorkId +
                ", deleted=" + deleted +
                ", empId=" + empId +
                ", companyId=" + companyId +
                ", modifiedBy=" + modifiedBy +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", serverCreatedTime=" + serverCreatedTime +
                ", serverModifiedTime=" + serverModifiedTime +
                '}';
    }

    /**
     * Sets the same field as setWorkId.
     */
    public void setRemoteWorkId(Long remoteWorkId) {
        this.workId = remoteWorkId;
    }

    /**
     * Sets the same field as setClientWorkId.
     */
    public void setLocalWorkId(Long localWorkId) {
        this.clientWorkId = localWorkId;
    }

    /**
     * Sets the same field as setEmpId.
     */
    public void setEmployeeId(Long employeeId) {
        this.empId = employeeId;
    }
}
