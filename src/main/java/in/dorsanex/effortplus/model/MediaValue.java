/*
 * Maps one row of form_files to an object and back. toContentValues builds the values for a write,
 * and loadFromCursor fills the fields from a row whose columns come in the same order, so the two
 * must change together, along with COLUMN_COUNT. In between, the form screens read and set fields
 * through many alias accessors. getStatusText and isDownloading work out the file's display state
 * from the status, the device path, the download flag and the progress.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * One media file of a form field, stored in the form_files table: the server's media id, the
 * file on the device and its transfer state. The screens name the same values in several ways:
 * the device file as local media path, local path, path or file path (storage location); the
 * server's media id as media id, remote id, remote url or cloud key; the download request as
 * requested, queued or checked; the progress as transfer percentage or download progress. Each
 * of those names reads and writes the one field below. Columns are read by position in the
 * order that toContentValues writes them, _id first.
 */
public class MediaValue implements Serializable {
    /**
     * Row id of the record, written as _id; getId and setId reach the same field.
     */
    private Long localId;
    private Long localFormId;
    private Long remoteFormId;
    private Long fieldSpecId;
    private String fieldSpecUniqueId;
    private Long mediaId;
    private String localMediaPath;
    private String mimeType;
    private Long fileSize;
    private String fileName;
    private String thumbnailPath;
    /**
     * Holds null, true or false; getStatusText and isDownloading both treat null as not requested.
     */
    private Boolean downloadRequested;
    /**
     * Shown with a percent sign while a download runs; a null value is shown as 0.
     */
    private Integer transferPercentage;
    private Boolean uploadRequested;
    private Boolean staticField;
    /**
     * Any non-empty text here takes precedence over every label that getStatusText would otherwise
     * work out.
     */
    private String status;
    private Date localCreationTime;
    private Date localModificationTime;
    /** Kept on the record while the form holds it; these are not stored in form_files. */
    private transient Boolean captured;
    /**
     * As transient fields, captured, orientation and localAvailable come back null after Java
     * deserialization, whatever they held before.
     */
    private transient String orientation;
    private transient Boolean localAvailable;

    /** Number of columns that toContentValues writes; a subclass reads its own after these. */
    protected static final int COLUMN_COUNT = 18;

    public ContentValues toContentValues(ContentValues values) {
        // Lets a caller fill a values object it already holds; a null argument gets a fresh one,
        // and the same object is returned either way.
        if (values == null) values = new ContentValues();
        // _id is put only when the record has a row id, so the values for a new record carry no
        // _id; the other seventeen keys go through AppUtils on every call.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putLong(values, "media_id", mediaId);
        AppUtils.putString(values, "local_media_path", localMediaPath);
        AppUtils.putString(values, "mime_type", mimeType);
        AppUtils.putLong(values, "file_size", fileSize);
        AppUtils.putString(values, "file_name", fileName);
        AppUtils.putString(values, "thumbnail_path", thumbnailPath);
        AppUtils.putBoolean(values, "download_requested", downloadRequested);
        AppUtils.putInteger(values, "transfer_percentage", transferPercentage);
        AppUtils.putBoolean(values, "upload_requested", uploadRequested);
        AppUtils.putBoolean(values, "static_field", staticField);
        AppUtils.putString(values, "status", status);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    /** Reads the columns in the order of toContentValues, 0 = _id up to 17 = local_modification_time. */
    public void loadFromCursor(Cursor cursor, Context context) {
        // The cursor must sit on a row whose projection lists the columns in exactly this order; a
        // projection without _id would shift every field by one. Each isNull check keeps an SQL
        // NULL as a null field rather than reading it as a number.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        localFormId = cursor.isNull(1) ? null : cursor.getLong(1);
        remoteFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        fieldSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        fieldSpecUniqueId = cursor.getString(4);
        mediaId = cursor.isNull(5) ? null : cursor.getLong(5);
        localMediaPath = cursor.getString(6);
        mimeType = cursor.getString(7);
        fileSize = cursor.isNull(8) ? null : cursor.getLong(8);
        fileName = cursor.getString(9);
        thumbnailPath = cursor.getString(10);
        // Boolean.parseBoolean yields true only for text equal to "true", ignoring case; any other
        // non-null text, such as "1", reads as false.
        downloadRequested = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        transferPercentage = cursor.isNull(12) ? null : cursor.getInt(12);
        uploadRequested = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        staticField = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        status = cursor.getString(15);
        // Both times are parsed by DateUtils2 from the stored text; a NULL column stays a null
        // Date.
        localCreationTime = cursor.isNull(16) ? null : DateUtils2.parseDate(cursor.getString(16));
        localModificationTime = cursor.isNull(17) ? null : DateUtils2.parseDate(cursor.getString(17));
    }

    /**
     * Text for the file's button: the stored status when there is one, "Tap to view" when the
     * file is on the device, the progress while a download runs, else "Tap to download".
     */
    public String getStatusText(Context context) {
        if (!TextUtils.isEmpty(status)) {
            return status;
        }
        // An empty or null path skips the file check. A path to a file that no longer exists falls
        // through to the download checks below.
        if (!TextUtils.isEmpty(localMediaPath) && new File(localMediaPath).exists()) {
            return "Tap to view";
        }
        // Reached only when there is no status and no file on the device. For example, a true flag
        // with transferPercentage 40 gives "Downloading 40%", and with transferPercentage null
        // gives "Downloading 0%".
        if (downloadRequested != null && downloadRequested) {
            return "Downloading " + (transferPercentage == null ? 0 : transferPercentage) + "%";
        }
        // Covers a download flag that is null or false.
        return "Tap to download";
    }

    /**
     * Returns exactly the text of getStatusText, so the button label and the status stay the same.
     */
    public String getActionLabel(Context context) {
        return getStatusText(context);
    }

    @Override
    public String toString() {
        // getSimpleName prints a subclass's own name. remoteFormId, fileName, thumbnailPath, the
        // upload and static flags, status and both times are left out.
        return getClass().getSimpleName() + " [localId=" + localId + ", localFormId=" + localFormId + ", fieldSpecId=" +
                fieldSpecId + ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", mediaId=" + mediaId + ", localMediaPath=" +
                localMediaPath + ", mimeType=" + mimeType + ", fileSize=" + fileSize + ", downloadRequested=" +
                downloadRequested + ", transferPercentage=" + transferPercentage + "]";
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setId(Long localId) {
        this.localId = localId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    /**
     * remoteFormId has no setter, so inside this class only loadFromCursor fills it.
     */
    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public void setFieldSpecUniqueId(String fieldSpecUniqueId) {
        this.fieldSpecUniqueId = fieldSpecUniqueId;
    }

    public void setUniqueId(String fieldSpecUniqueId) {
        this.fieldSpecUniqueId = fieldSpecUniqueId;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public Long getRemoteId() {
        return mediaId;
    }

    public void setRemoteId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public Long getRemoteMediaId() {
        return mediaId;
    }

    public void setRemoteMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    /** Server path of the file, from its media id; null when the server has no copy. */
    public String getRemoteUrl() {
        // For example, mediaId 42 gives "media/get/42".
        return mediaId == null ? null : "media/get/" + mediaId;
    }

    /**
     * Clearing the url drops the device copy, so the file is fetched again from the server; a url
     * names the media id in its last segment.
     */
    public void setRemoteUrl(String remoteUrl) {
        // A null url leaves mediaId as it was, so getRemoteUrl keeps returning the same path
        // afterwards.
        if (remoteUrl == null) {
            localMediaPath = null;
        } else {
            // The id is the text after the last slash: "media/get/42" has its last slash at index
            // 9, so substring(10) is "42" and mediaId becomes 42. Text with no slash is parsed
            // whole. Text after the slash that is not a whole number makes Long.valueOf throw
            // NumberFormatException, and mediaId stays as it was.
            mediaId = Long.valueOf(remoteUrl.substring(remoteUrl.lastIndexOf('/') + 1));
        }
    }

    public String getUrl() {
        return getRemoteUrl();
    }

    /**
     * getUrl, setUrl, getDownloadUrl and setDownloadUrl all pass through getRemoteUrl and
     * setRemoteUrl, so they share its null handling and its parsing.
     */
    public void setUrl(String remoteUrl) {
        setRemoteUrl(remoteUrl);
    }

    public String getDownloadUrl() {
        return getRemoteUrl();
    }

    public void setDownloadUrl(String remoteUrl) {
        setRemoteUrl(remoteUrl);
    }

    public Long getCloudKey() {
        return mediaId;
    }

    public void setCloudKey(Long mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Stores the server media id, the same field that setMediaId, setRemoteId and setCloudKey
     * write.
     */
    public void setValue(Long mediaId) {
        this.mediaId = mediaId;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getLocalPath() {
        return localMediaPath;
    }

    public void setLocalPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getPath() {
        return localMediaPath;
    }

    public void setPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getFilePath() {
        return localMediaPath;
    }

    public void setFilePath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getStorageLocation() {
        return localMediaPath;
    }

    public void setStorageLocation(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getContentType() {
        return mimeType;
    }

    public String getMediaType() {
        return mimeType;
    }

    public void setMediaType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMediaSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Boolean getDownloadRequested() {
        return downloadRequested;
    }

    public Boolean isDownloadRequested() {
        return downloadRequested;
    }

    public void setDownloadRequested(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Boolean getDownloadQueued() {
        return downloadRequested;
    }

    public Boolean isQueued() {
        return downloadRequested;
    }

    public void setDownloadQueued(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    /**
     * getChecked, getFlagged, getDownloadState, getDownloadStatus and getReadable also read
     * downloadRequested. Setting any of their setters therefore changes what getStatusText and
     * isDownloading report.
     */
    public Boolean getChecked() {
        return downloadRequested;
    }

    public void setChecked(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Boolean getFlagged() {
        return downloadRequested;
    }

    public void setFlagged(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Boolean getDownloadState() {
        return downloadRequested;
    }

    public void setDownloadState(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Boolean getDownloadStatus() {
        return downloadRequested;
    }

    public void setDownloadStatus(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Boolean getReadable() {
        return downloadRequested;
    }

    public void setReadable(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    /** A download runs while it is requested and the file is not on the device yet. */
    public Boolean isDownloading() {
        // Unlike getStatusText, this looks only at whether the path is empty, not whether the file
        // exists. A record whose path points to a deleted file, with the flag set, shows
        // "Downloading" text but returns false here. The result is never null.
        return downloadRequested != null && downloadRequested && TextUtils.isEmpty(localMediaPath);
    }

    public Boolean getDownloading() {
        return isDownloading();
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    /**
     * Same value as getTransferPercentage, null included.
     */
    public Integer getDownloadProgress() {
        return transferPercentage;
    }

    /**
     * Reads uploadRequested; setUploadStatus, setUploadRequested, setUploadPending and
     * setReadyForUpload all write that one field.
     */
    public Boolean getUploadStatus() {
        return uploadRequested;
    }

    public void setUploadStatus(Boolean uploadRequested) {
        this.uploadRequested = uploadRequested;
    }

    public void setUploadRequested(Boolean uploadRequested) {
        this.uploadRequested = uploadRequested;
    }

    public void setUploadPending(Boolean uploadRequested) {
        this.uploadRequested = uploadRequested;
    }

    public void setReadyForUpload(Boolean uploadRequested) {
        this.uploadRequested = uploadRequested;
    }

    /**
     * staticField has only this setter and is not read back here except through toContentValues,
     * as static_field.
     */
    public void setStatic(Boolean staticField) {
        this.staticField = staticField;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Date getCreatedAt() {
        return localCreationTime;
    }

    public void setCreatedAt(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    /**
     * setCreatedAt and setCaptureDate write the same creation time as setLocalCreationTime.
     */
    public void setCaptureDate(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setModifiedTime(long modifiedTime) {
        // Takes milliseconds since the epoch. A value of 0 gives a Date at the epoch start, never
        // null, so this setter cannot clear the time.
        this.localModificationTime = new Date(modifiedTime);
    }

    /** Whether the file was captured on the device rather than picked. */
    public void setCaptured(boolean captured) {
        // The primitive boxes to a non-null Boolean, so once set the field is null only again
        // after deserialization.
        this.captured = captured;
    }

    /** The orientation the image was captured in. */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /** Whether the file is present on the device. */
    public void setLocalAvailable(boolean localAvailable) {
        // Kept only in memory; getStatusText and isDownloading look at the path itself and never
        // read this flag.
        this.localAvailable = localAvailable;
    }
}
