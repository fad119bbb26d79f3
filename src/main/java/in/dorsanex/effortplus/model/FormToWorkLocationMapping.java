/*
 * Records that a location filled on a work action's form is to be applied to a location field on
 * the work's own form, and converts that record to and from a database row. toContentValues writes
 * the columns, and readFromCursor reads them back by position in the same order, so the two
 * methods and the table layout must change together. Six setters are alternate names for the same
 * fields: setWorkId, setCreatedTime, setFromFormId, setToFormId, setFieldSpecUniqueId and
 * setWorkStatusHistoryId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class FormToWorkLocationMapping implements Serializable {

    /**
     * Row id; null until saved, and written as _id only when set.
     */
    private Long localId;
    private Long localWorkId;
    /**
     * Local id of the work's form that receives the location; setToFormId sets the same field.
     */
    private Long workLocalFormId;
    /**
     * Unique id of the location field spec on the work's form.
     */
    private String workLocationFieldSpecUniqueId;
    /**
     * Local id of the action's form where the location was filled; setFromFormId sets the same
     * field.
     */
    private Long workActionLocalFormId;
    private Long localLocationId;
    private Date createdDate;
    /**
     * Local work history row this mapping belongs to; setWorkStatusHistoryId sets the same field.
     */
    private Long localWorkHistoryId;

    /**
     * Fills the given ContentValues, or a new one if null, and returns it, putting _id only for an
     * existing row.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        if (localId != null) {
            AppUtils.putLong(values, "_id", localId);
        }

        AppUtils.putLong(values, "local_Work_id", localWorkId);
        AppUtils.putLong(values, "work_local_form_id", workLocalFormId);
        AppUtils.putString(values, "work_location_field_spec_unique_id", workLocationFieldSpecUniqueId);
        AppUtils.putLong(values, "work_action_local_form_id", workActionLocalFormId);
        // Stored through AppUtils.putDate and read back in readFromCursor as text parsed by
        // DateUtils2.parseDate, so the two formats must agree.
        AppUtils.putDate(values, "local_created_time", createdDate);
        AppUtils.putLong(values, "local_work_history_id", localWorkHistoryId);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getLocalWorkHistoryId() {
        return localWorkHistoryId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public Long getWorkLocalFormId() {
        return workLocalFormId;
    }

    public String getWorkLocationFieldSpecUniqueId() {
        return workLocationFieldSpecUniqueId;
    }

    /**
     * Columns 0 to 6 are read in the order toContentValues writes them, and each NULL column
     * becomes null rather than 0 or an empty string.
     */
    public void readFromCursor(Cursor cursor) {
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.localWorkId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.workLocalFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.workLocationFieldSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
        this.workActionLocalFormId = cursor.isNull(4) ? null : cursor.getLong(4);
        this.createdDate = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        this.localWorkHistoryId = cursor.isNull(6) ? null : cursor.getLong(6);
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setLocalWorkHistoryId(Long localWorkHistoryId) {
        this.localWorkHistoryId = localWorkHistoryId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setWorkActionLocalFormId(Long workActionLocalFormId) {
        this.workActionLocalFormId = workActionLocalFormId;
    }

    public void setWorkLocalFormId(Long workLocalFormId) {
        this.workLocalFormId = workLocalFormId;
    }

    public void setWorkLocationFieldSpecUniqueId(String workLocationFieldSpecUniqueId) {
        this.workLocationFieldSpecUniqueId = workLocationFieldSpecUniqueId;
    }

    @Override
    public String toString() {
        return "FormToWorkFilledLocationMappingDto{" +
                "id=" + localId +
                ", localWorkId=" + localWorkId +
                ", workLocalFormId=" + workLocalFormId +
                ", workLocationFieldSpecuniqueId='" + workLocationFieldSpecUniqueId + '\'' +
                ", workActionLocalFormId=" + workActionLocalFormId +
                ", localLocationId=" + localLocationId +
                ", createdDate=" + createdDate +
                ", localWorkHistoryId=" + localWorkHistoryId +
                '}';
    }

    public void setWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setCreatedTime(Date createdDate) {
        this.createdDate = createdDate;
    }

    /** The action's form the location was filled on. */
    public void setFromFormId(Long workActionLocalFormId) {
        this.workActionLocalFormId = workActionLocalFormId;
    }

    /** The work's form whose location field takes it. */
    public void setToFormId(Long workLocalFormId) {
        this.workLocalFormId = workLocalFormId;
    }

    public void setFieldSpecUniqueId(String workLocationFieldSpecUniqueId) {
        this.workLocationFieldSpecUniqueId = workLocationFieldSpecUniqueId;
    }

    public void setWorkStatusHistoryId(Long localWorkHistoryId) {
        this.localWorkHistoryId = localWorkHistoryId;
    }
}
