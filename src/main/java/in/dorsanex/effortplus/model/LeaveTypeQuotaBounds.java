/*
 * Carries one leave-type quota lower bound, read from a server JSON object and written out as
 * database column values. fromJson reads each field through AppUtils, mapping JSON key id to
 * localId and leaveTypeEntitySpecId to leaveEntitySpecId. toContentValues writes the same eight
 * fields back and puts localId under _id. setLocalId lets a caller replace the id after the object
 * is built.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class LeaveTypeQuotaBounds implements Serializable {
    private Long localId;
    private Long leaveEntitySpecId;
    private Long leaveTypeEntityId;
    private Double lowerBound;
    private Date modifiedTime;
    private Long modifiedBy;
    private Long deleted;
    private Long companyId;

    /**
     * A null JSON object yields null instead of an empty instance, so callers must check the
     * result before using it.
     */
    public static LeaveTypeQuotaBounds fromJson(JSONObject jsonObject, Context context) {

        if (jsonObject == null) return null;

        LeaveTypeQuotaBounds pojo = new LeaveTypeQuotaBounds();
        pojo.localId = AppUtils.readLong(jsonObject, "id");
        pojo.leaveEntitySpecId = AppUtils.readLong(jsonObject, "leaveTypeEntitySpecId");
        pojo.leaveTypeEntityId = AppUtils.readLong(jsonObject, "leaveTypeEntityId");
        pojo.lowerBound = AppUtils.readDouble(jsonObject, "lowerBound");
        pojo.modifiedTime = AppUtils.readDate(jsonObject, "modifiedTime");
        pojo.modifiedBy = AppUtils.readLong(jsonObject, "modifiedBy");
        pojo.deleted = AppUtils.readLong(jsonObject, "deleted");
        pojo.companyId = AppUtils.readLong(jsonObject, "companyId");

        return pojo;
    }

    /**
     * Reuses the given ContentValues or creates one when it is null, writes all eight fields
     * through the AppUtils helpers and returns that same instance. Unlike the other models, this
     * method does no null check on localId before passing it to putLong under _id.
     */
    public ContentValues toContentValues(ContentValues contentValues) {

        if (contentValues == null)
            contentValues = new ContentValues();

        AppUtils.putLong(contentValues, "_id", localId);
        AppUtils.putLong(contentValues, " leave_type_entity_spec_id", leaveEntitySpecId);
        AppUtils.putLong(contentValues, "leave_type_entity_id", leaveTypeEntityId);
        AppUtils.putDouble(contentValues, "  lower_bound", lowerBound);
        AppUtils.putDate(contentValues, " modified_time", modifiedTime);
        AppUtils.putLong(contentValues, " modified_by", modifiedBy);
        AppUtils.putLong(contentValues, "deleted", deleted);
        AppUtils.putLong(contentValues, "company_id", companyId);

        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "LeaveTypeQuotaBounds{" +
                "localId=" + localId +
                ", leaveEntitySpecId=" + leaveEntitySpecId +
                ", leaveTypeEntityId=" + leaveTypeEntityId +
                ", lowerBound=" + lowerBound +
                ", modifiedTime=" + modifiedTime +
                ", modifiedBy=" + modifiedBy +
                ", deleted=" + deleted +
                ", companyId=" + companyId +
                '}';
    }
}
