/*
 * Holds one leave and converts it between three forms: the server's JSON (fromJson, toJson), the
 * values written to the leaves table (toContentValues), and the row read back from it (fromCursor
 * and its two aliases). The leave type is the only field translated along the way. It goes from
 * server id to local id when JSON is read and back when JSON is written, both through EntityDao,
 * which is why both JSON methods take a Context. Every field is boxed, so any of them may be null,
 * and each converter passes null through instead of putting a default in its place.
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
import in.dorsanex.effortplus.dao.EntityDao;

/**
 * A leave applied for by an employee, stored in leaves: the leave type, the days it covers (a
 * half day is marked on either end) and its approval status, 0 pending, 1 approved, 2 rejected.
 * Columns are read by position in the order of toContentValues.
 */
public class Leave implements Serializable {
    /**
     * Local row id, written as _id only when it is set, so the values of a leave without one carry
     * no _id key at all.
     */
    private Long id;
    private Long remoteId;
    private Long employeeId;
    private Long leaveTypeId;
    private Date fromDate;
    private Date toDate;
    /**
     * Half-day markers for the first and last day of the leave, stored as from_half_day and
     * to_half_day and sent under the same names as the fields.
     */
    private Integer fromTimeOfLeave;
    private Integer toTimeOfLeave;
    private Integer status;
    private Boolean cancelled;
    private Boolean deleted;
    /**
     * Set to false by fromJson and written to the table as is; it is never sent to the server.
     */
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    public static Leave fromJson(JSONObject jsonObject, Context context) {
        Leave leave = new Leave();
        // a leave applied for on this device comes back with its local id
        leave.id = AppUtils.optLong(jsonObject, "clientSideId");
        leave.remoteId = AppUtils.optLong(jsonObject, "leaveId");
        leave.employeeId = AppUtils.optLong(jsonObject, "empId");
        // the server names the leave type by its entity's server id, the device by the local one
        Long leaveType = AppUtils.optLong(jsonObject, "leaveTypeId");
        // A missing or null leave type in the JSON stays null with no lookup; otherwise the local
        // id that EntityDao finds for that server id is stored.
        leave.leaveTypeId = leaveType == null ? null : EntityDao.getInstance(context).findLocalIdByRemoteId(leaveType);
        leave.fromDate = AppUtils.optDate(jsonObject, "fromDate");
        leave.toDate = AppUtils.optDate(jsonObject, "toDate");
        leave.fromTimeOfLeave = AppUtils.optInteger(jsonObject, "fromTimeOfLeave");
        leave.toTimeOfLeave = AppUtils.optInteger(jsonObject, "toTimeOfLeave");
        leave.status = AppUtils.optInteger(jsonObject, "status");
        leave.cancelled = AppUtils.optBoolean(jsonObject, "cancelled");
        leave.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        // A leave built from server JSON starts out not dirty; its local creation and modification
        // times are not set here and stay null.
        leave.dirty = false;
        return leave;
    }

    /**
     * The leave as the sync sends it up: its server id once it has one, else its local id as
     * "clientSideId", which the server echoes back; the leave type by its entity's server id.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // Example: a leave with id 5 and no remoteId goes up as clientSideId 5; once it has
        // remoteId 900, only leaveId 900 is sent and the local id is not.
        if (remoteId != null) {
            json.put("leaveId", remoteId);
        } else {
            json.put("clientSideId", id);
        }
        AppUtils.putJsonLong(json, "empId", employeeId);
        AppUtils.putJsonLong(json, "leaveTypeId", leaveTypeId == null ? null : EntityDao.getInstance(context).getRemoteIdByLocalId(leaveTypeId));
        AppUtils.putJsonDate(json, "fromDate", fromDate);
        AppUtils.putJsonDate(json, "toDate", toDate);
        AppUtils.putJsonInteger(json, "fromTimeOfLeave", fromTimeOfLeave);
        AppUtils.putJsonInteger(json, "toTimeOfLeave", toTimeOfLeave);
        AppUtils.putJsonInteger(json, "status", status);
        AppUtils.putJsonBoolean(json, "cancelled", cancelled);
        AppUtils.putJsonBoolean(json, "deleted", deleted);
        return json;
    }

    public ContentValues toContentValues(ContentValues values) {
        // Passing an existing ContentValues adds to it and overwrites keys of the same name, so
        // the caller can reuse one object across rows.
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "emp_id", employeeId);
        AppUtils.putLong(values, "leave_type", leaveTypeId);
        // The from and to dates go to start_time and end_time, which fromCursor reads back at
        // positions 4 and 5.
        AppUtils.putDate(values, "start_time", fromDate);
        AppUtils.putDate(values, "end_time", toDate);
        AppUtils.putInteger(values, "from_half_day", fromTimeOfLeave);
        AppUtils.putInteger(values, "to_half_day", toTimeOfLeave);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putBoolean(values, "cancelled", cancelled);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    public void fromCursor(Cursor cursor) {
        // The cursor must already be on a row, and its projection must list these fourteen columns
        // in this exact order, _id first; a column added to toContentValues must be added here at
        // the same position.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        employeeId = cursor.isNull(2) ? null : cursor.getLong(2);
        leaveTypeId = cursor.isNull(3) ? null : cursor.getLong(3);
        fromDate = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        toDate = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        fromTimeOfLeave = cursor.isNull(6) ? null : cursor.getInt(6);
        toTimeOfLeave = cursor.isNull(7) ? null : cursor.getInt(7);
        status = cursor.isNull(8) ? null : cursor.getInt(8);
        // Boolean columns are read as text: Boolean.parseBoolean gives true only for "true" in any
        // letter case, so any other stored text, "1" included, reads as false.
        cancelled = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        deleted = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
    }

    /**
     * Both aliases only forward to fromCursor, so a change to the column order is made in one
     * place.
     */
    public void loadFromCursor(Cursor cursor) {
        fromCursor(cursor);
    }

    public void readFromCursor(Cursor cursor) {
        fromCursor(cursor);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getLeaveTypeId() {
        return leaveTypeId;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Integer getFromTimeOfLeave() {
        return fromTimeOfLeave;
    }

    public Integer getToTimeOfLeave() {
        return toTimeOfLeave;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * A null cancelled flag, as on a leave that never had one set, counts as not cancelled.
     */
    public boolean isCancelled() {
        return cancelled != null && cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setLeaveTypeId(Long leaveTypeId) {
        this.leaveTypeId = leaveTypeId;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setFromTimeOfLeave(Integer fromTimeOfLeave) {
        this.fromTimeOfLeave = fromTimeOfLeave;
    }

    public void setToTimeOfLeave(Integer toTimeOfLeave) {
        this.toTimeOfLeave = toTimeOfLeave;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
