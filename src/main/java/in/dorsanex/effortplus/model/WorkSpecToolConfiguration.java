/*
 * Describes one tool configured on a work spec: its ids, group, display order, flags and an
 * attached media item. fromJson looks up the stored configuration with the same config id through
 * WorkSpecToolConfigStore and carries over the local path of a downloaded media file while the
 * media id is unchanged. fromJson therefore reads the local store as it parses. localId and
 * workSpecToolConfigId are both set from the server's config id, so the row's "_id" equals that
 * id. readCursor reads 15 columns in the same order toContentValues writes them.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;

public class WorkSpecToolConfiguration implements Serializable {
    private Long localId, workSpecToolConfigId, workSpecId, mobileAppToolId, workSpecToolGroupId, displayOrder, mediaId;
    /**
     * The created and modified times are kept as the raw strings from JSON and the database, and
     * are never parsed into dates.
     */
    private String createdTime, modifiedTime, localMediaPath;
    /**
     * fromJson does not set downloadInitiated, so it is null after parsing and gets a value only
     * from readCursor.
     */
    private Boolean async,deleted, mandatory, allowReInitiateOnSuccess,downloadInitiated;

    /**
     * Besides mapping JSON keys, this obtains the store for the given context so the existing row
     * can be consulted before returning.
     */
    public static WorkSpecToolConfiguration fromJson(JSONObject json, Context context) {
        WorkSpecToolConfigStore workSpecToolConfigStore = WorkSpecToolConfigStore.getInstance(context);
        WorkSpecToolConfiguration workSpecToolConfiguration = new WorkSpecToolConfiguration();
        // Both ids get the same JSON value, so "_id" and "work_spec_tool_config_id" hold the same
        // number in the stored row.
        workSpecToolConfiguration.localId = workSpecToolConfiguration.workSpecToolConfigId = AppUtils.optLong(json, "workSpecToolConfigId");
        workSpecToolConfiguration.workSpecId = AppUtils.optLong(json, "workSpecId");
        workSpecToolConfiguration.mobileAppToolId = AppUtils.optLong(json, "mobileAppToolId");
        workSpecToolConfiguration.workSpecToolGroupId = AppUtils.optLong(json, "workSpecToolGroupId");
        workSpecToolConfiguration.displayOrder = AppUtils.optLong(json, "displayOrder");
        workSpecToolConfiguration.createdTime = AppUtils.optString(json, "createdTime");
        workSpecToolConfiguration.modifiedTime = AppUtils.optString(json, "modifiedTime");
        workSpecToolConfiguration.async = AppUtils.optBoolean(json, "async");
        workSpecToolConfiguration.deleted = AppUtils.optBoolean(json, "deleted");
        workSpecToolConfiguration.allowReInitiateOnSuccess = AppUtils.optBoolean(json, "allowReInitiateOnSuccess");
        workSpecToolConfiguration.mandatory = AppUtils.optBoolean(json, "mandatory");
        workSpecToolConfiguration.mediaId = AppUtils.optLong(json, "mediaId");
        // Keep the already downloaded media file if the media has not changed
        WorkSpecToolConfiguration storedConfiguration = workSpecToolConfigStore.findByConfigId(workSpecToolConfiguration.workSpecToolConfigId);
        // With no stored row, or with media ids that AppUtils.areEqual reports as different,
        // localMediaPath stays null. For example, a stored mediaId of 7 with a saved path and an
        // incoming mediaId of 7 keep the path, while an incoming 8 leaves it null.
        if (storedConfiguration != null) {
            if (AppUtils.areEqual(storedConfiguration.getMediaId(), workSpecToolConfiguration.mediaId)) {
                workSpecToolConfiguration.setLocalMediaPath(storedConfiguration.getLocalMediaPath());
            }
        }
        return workSpecToolConfiguration;
    }

    public Boolean getAllowReInitiateOnSuccess() {
        return allowReInitiateOnSuccess;
    }

    public Boolean getAsync() {
        return async;
    }

    /**
     * Writes every field, including localMediaPath and downloadInitiated, which do not come from
     * the server JSON. "_id" is skipped while localId is null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if(values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) values.put("_id", this.localId);
        AppUtils.putLong(values, "work_spec_tool_config_id", this.workSpecToolConfigId);
        AppUtils.putLong(values, "work_spec_id", this.workSpecId);
        AppUtils.putLong(values, "mobile_app_tool_id", this.mobileAppToolId);
        AppUtils.putLong(values, "work_spec_tool_group_id", this.workSpecToolGroupId);
        AppUtils.putLong(values, "display_order", this.displayOrder);
        AppUtils.putString(values, "created_time", this.createdTime);
        AppUtils.putString(values, "modified_time", this.modifiedTime);
        AppUtils.putBoolean(values,"async",this.async);
        AppUtils.putBoolean(values,"deleted",this.deleted);
        AppUtils.putBoolean(values,"allow_reinitiate_on_success",this.allowReInitiateOnSuccess);
        AppUtils.putBoolean(values, "mandatory", this.mandatory);
        AppUtils.putLong(values, "media_id", this.mediaId);
        AppUtils.putString(values, "local_media_path", this.localMediaPath);
        AppUtils.putBoolean(values, "download_initiated", this.downloadInitiated);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public Long getMobileAppToolId() {
        return mobileAppToolId;
    }

    public Long getWorkSpecToolConfigId() {
        return workSpecToolConfigId;
    }

    public Long getWorkSpecToolGroupId() {
        return workSpecToolGroupId;
    }

    /**
     * Columns are read by position: _id, config id, work spec id, tool id, group id, display
     * order, created and modified time, async, deleted, allow_reinitiate_on_success, mandatory,
     * media id, local media path, download initiated.
     */
    public void readCursor(Cursor cursor) {
        this.localId = (cursor.isNull(0) ? null : cursor.getLong(0));
        this.workSpecToolConfigId = (cursor.isNull(1) ? null : cursor.getLong(1));
        this.workSpecId = (cursor.isNull(2) ? null : cursor.getLong(2));
        this.mobileAppToolId = (cursor.isNull(3) ? null : cursor.getLong(3));
        this.workSpecToolGroupId = (cursor.isNull(4) ? null : cursor.getLong(4));
        this.displayOrder = (cursor.isNull(5) ? null : cursor.getLong(5));
        this.createdTime = (cursor.getString(6));
        this.modifiedTime = (cursor.getString(7));
        // Boolean columns are read as text, and only "true", ignoring case, becomes true.
        this.async = (cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8)));
        this.deleted = (cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9)));
        this.allowReInitiateOnSuccess = (cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10)));
        this.mandatory = (cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11)));
        this.mediaId = (cursor.isNull(12) ? null : cursor.getLong(12));
        this.localMediaPath = (cursor.isNull(13) ? null : cursor.getString(13));
        this.downloadInitiated = (cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14)));
    }

    /**
     * fromJson uses this to copy the stored path onto a freshly parsed configuration.
     */
    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    @Override
    public String toString() {
        return "WorkSpecToolConfigurationsDto{" +
                "id=" + localId +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", workSpecId=" + workSpecId +
                ", mobileAppToolId=" + mobileAppToolId +
                ", workSpecToolGroupId=" + workSpecToolGroupId +
                ", displayOrder=" + displayOrder +
                ", createdTime='" + createdTime + '\'' +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", async=" + async +
                ", deleted=" + deleted +
                ", mandatory=" + mandatory +
                ", allowReInitiateOnSuccess=" + allowReInitiateOnSuccess +
                ", mediaId=" + mediaId +
                ", localMediaPath=" + localMediaPath +
                ", downloadInitiated=" + downloadInitiated +
                '}';
    }

    /** Not deleted; a missing flag counts as active. */
    public boolean isActive() {
        return deleted == null || !deleted;
    }
}
