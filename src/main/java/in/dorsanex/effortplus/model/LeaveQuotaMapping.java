/*
 * Carries one employee's quota figures for one leave type. fromJson reads them from the server's
 * JSON and toContentValues writes them as a database row. The local entity id has no JSON key and
 * is set through setLocalEntityId; toContentValues stores that local id and not the leave type's
 * server id, so it should be set before saving.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class LeaveQuotaMapping implements Serializable {
    /**
     * Server id of the leave type, read from the JSON key leaveType; getEntityId returns the same
     * value.
     */
    private Long leaveTypeId;
    private Long localEntityId;
    private Double usedQuota;
    private Long empId;
    private Double pendingDays;
    private Double empWiseLeaveQuota;

    /**
     * Example: {leaveType: 4, used: 1.5, quota: 12} gives usedQuota 1.5 and empWiseLeaveQuota 12.
     * empId and pendingDays take whatever the AppUtils getters return for absent keys.
     */
    public static LeaveQuotaMapping fromJson(JSONObject jsonObject, Context context) {
        LeaveQuotaMapping leaveQuotaMapping = new LeaveQuotaMapping();

        leaveQuotaMapping.leaveTypeId = AppUtils.getJsonLong(jsonObject, "leaveType");
        leaveQuotaMapping.usedQuota = AppUtils.getJsonDouble(jsonObject, "used");
        leaveQuotaMapping.empId = AppUtils.getJsonLong(jsonObject, "empId");
        leaveQuotaMapping.pendingDays = AppUtils.getJsonDouble(jsonObject, "pendingDays");
        leaveQuotaMapping.empWiseLeaveQuota = AppUtils.getJsonDouble(jsonObject, "quota");

        return leaveQuotaMapping;
    }

    /**
     * Writes five columns into the given ContentValues, or a new one when null, and returns it. A
     * null field is handed to AppUtils as it is.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        AppUtils.putLong(contentValues, "local_entity_id", localEntityId);
        AppUtils.putDouble(contentValues, "used_quota", usedQuota);
        AppUtils.putLong(contentValues, "emp_id", empId);
        AppUtils.putDouble(contentValues, "pending_days", pendingDays);
        AppUtils.putDouble(contentValues, "empwise_leave_quota", empWiseLeaveQuota);

        return contentValues;
    }

    public Long getEmpId() {
        return this.empId;
    }

    public Long getLocalEntityId() {
        return localEntityId;
    }

    public Long getLeaveTypeId() {
        return leaveTypeId;
    }

    public void setLocalEntityId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    @Override
    public String toString() {
        return "LeaveQuotaMapping{" +
                "remoteEntityId=" + leaveTypeId +
                ", localEntityId=" + localEntityId +
                ", usedQuota=" + usedQuota +
                ", empId=" + empId +
                ", pendingDays=" + pendingDays +
                ", empWiseLeaveQuota=" + empWiseLeaveQuota +
                '}';
    }

    /** The leave type is an entity; its server id. */
    public Long getEntityId() {
        return leaveTypeId;
    }

    /**
     * Same as toContentValues.
     */
    public ContentValues getContentValues(ContentValues contentValues) {
        return toContentValues(contentValues);
    }
}
