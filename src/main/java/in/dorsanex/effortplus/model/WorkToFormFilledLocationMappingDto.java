/*
 * Records that a form filled by an action inside a local work item gets a location value, linking
 * a destination location field spec to a source location field spec. The record also holds the
 * source work history entry and a local creation time. Fields are set through the setters, saved
 * through toContentValues and read back through fillFromCursor, which expects the columns in the
 * same order that toContentValues lists its keys.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class WorkToFormFilledLocationMappingDto implements Serializable {
    private Long id;
    private Long localWorkId;
    private String destLocationFieldSpecUniqueId, sourceLocationFieldSpecUniqueId;
    private Long destActionLocalFormId;
    private Long localLocationId;
    private Date localCreatedTime;
    private Long localSourceWorkHistoryId;

    /**
     * Adds _id only when an id is set, so a record not yet stored is written without it; the other
     * keys are always passed to the AppUtils helpers, even when their value is null.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (id != null) {
            AppUtils.putLong(contentValues, "_id", id);
        }
        AppUtils.putLong(contentValues, "local_work_id", localWorkId);
        AppUtils.putString(contentValues, "dest_location_field_spec_unique_id", destLocationFieldSpecUniqueId);
        AppUtils.putString(contentValues, "source_location_field_spec_unique_id", sourceLocationFieldSpecUniqueId);
        AppUtils.putLong(contentValues, "dest_action_local_form_id", destActionLocalFormId);
        AppUtils.putDate(contentValues, "local_created_time", localCreatedTime);
        AppUtils.putLong(contentValues, "local_source_work_history_id", localSourceWorkHistoryId);
        return contentValues;
    }

    public Long getDestActionLocalFormId() {
        return destActionLocalFormId;
    }

    public Long getId() {
        return id;
    }

    public Long getLocalSourceWorkHistoryId() {
        return localSourceWorkHistoryId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    /**
     * Reads by position: 0 _id, 1 local work id, 2 destination field spec id, 3 source field spec
     * id, 4 destination action local form id, 5 creation time, 6 source work history id. The
     * creation time is read as text and must be in a form DateUtils2.parseDate accepts. Each null
     * column leaves its field null.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        localWorkId = cursor.isNull(1) ? null : cursor.getLong(1);
        destLocationFieldSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        sourceLocationFieldSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
        destActionLocalFormId = cursor.isNull(4) ? null : cursor.getLong(4);
        localCreatedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        localSourceWorkHistoryId = cursor.isNull(6) ? null : cursor.getLong(6);
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setDestLocationFieldSpecUniqueId(String destLocationFieldSpecUniqueId) {
        this.destLocationFieldSpecUniqueId = destLocationFieldSpecUniqueId;
    }

    public void setLocalSourceWorkHistoryId(Long localSourceWorkHistoryId) {
        this.localSourceWorkHistoryId = localSourceWorkHistoryId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    @Override
    public String toString() {
        return "WorkToFormFilledLocationMappingDto{" +
                "id=" + id +
                ", localWorkId=" + localWorkId +
                ", destLocationFieldSpecuniqueId='" + destLocationFieldSpecUniqueId + '\'' +
                ", sourceLocationFieldSpecuniqueId='" + sourceLocationFieldSpecUniqueId + '\'' +
                ", destActionLocalFormId=" + destActionLocalFormId +
                ", localLocationId=" + localLocationId +
                ", createdDate=" + localCreatedTime +
                ", localSourceWorkHistoryId=" + localSourceWorkHistoryId +
                '}';
    }
}
