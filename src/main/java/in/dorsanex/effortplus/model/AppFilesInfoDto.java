/*
 * Holds size, path and creation and modification times for one media file, filled through setters,
 * and writes them into a ContentValues row under the media_path, file_size, created_time and
 * modified_time columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.effortplus.AppUtils;

public class AppFilesInfoDto implements Serializable {

    private Long localId;
    private String mediaPath;
    private Long fileSize;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, and returns it so one
     * object can be reused across several rows. localId has no setter here and starts null, so
     * "_id" is normally left out and the table picks the key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putString(values, "media_path", mediaPath);
        AppUtils.putLong(values, "file_size", fileSize);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * localId is printed under the label "id" and mediaPath under "localMediaPath", so log
     * searches must use those labels rather than the field names.
     */
    @Override
    public String toString() {
        return "AppFilesInfoDto{" +
                "id=" + localId +
                ", localMediaPath='" + mediaPath + '\'' +
                ", fileSize=" + fileSize +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
