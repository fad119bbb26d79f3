/*
 * Carries one job note between a notes row and its callers. toContentValues writes the fields
 * under column names, and populateFromCursor reads them back by position 0 to 17 in that same
 * order, so the two must change together. Flags are read back by parsing the column's text with
 * Boolean.parseBoolean, so only "true" in any letter case reads as true. setUploaded stores its
 * argument inverted as the upload request.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * A note on a job, stored in notes: text, or a media file with its download and upload state.
 * The job is named by its local id, and by the server's job id when it came from the server.
 * Columns are read by position in the order of toContentValues.
 */
public class ArticleMediaRecord implements Serializable {
    private Long id;
    private Long remoteId;
    private Long localJobId;
    private Integer noteType;
    private String noteText;
    private Long mediaId;
    private String mimeType;
    private String localMediaPath;
    private Long fileSize;
    private Boolean downloadRequested;
    private Integer transferPercentage;
    /**
     * Holds the inverse of the uploaded flag passed to setUploaded.
     */
    private Boolean uploadRequested;
    private Boolean temporary;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;
    private Long jobRemoteId;
    private Long formerJobId;

    public ContentValues toContentValues(ContentValues values) {
        // With null a fresh set is made; otherwise the caller's set is filled and returned.
        if (values == null) values = new ContentValues();
        // "_id" is put only for a stored note, so an unsaved one names no row.
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_job_id", localJobId);
        AppUtils.putInteger(values, "note_type", noteType);
        AppUtils.putString(values, "note", noteText);
        AppUtils.putLong(values, "media_id", mediaId);
        AppUtils.putString(values, "mime_type", mimeType);
        AppUtils.putString(values, "local_media_path", localMediaPath);
        AppUtils.putLong(values, "file_size", fileSize);
        AppUtils.putBoolean(values, "download_requested", downloadRequested);
        AppUtils.putInteger(values, "transfer_percentage", transferPercentage);
        AppUtils.putBoolean(values, "upload_requested", uploadRequested);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putLong(values, "remote_job_id", jobRemoteId);
        AppUtils.putLong(values, "former_job_id", formerJobId);
        return values;
    }

    public void populateFromCursor(Cursor cursor, Context context) {
        // Each position must match the put order in toContentValues, from "_id" at 0 to
        // former_job_id at 17.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localJobId = cursor.isNull(2) ? null : cursor.getLong(2);
        noteType = cursor.isNull(3) ? null : cursor.getInt(3);
        noteText = cursor.getString(4);
        mediaId = cursor.isNull(5) ? null : cursor.getLong(5);
        mimeType = cursor.getString(6);
        localMediaPath = cursor.getString(7);
        fileSize = cursor.isNull(8) ? null : cursor.getLong(8);
        // Boolean.parseBoolean gives true only for the text "true" (any case), so any other
        // non-null text reads as false and SQL NULL stays null.
        downloadRequested = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        transferPercentage = cursor.isNull(10) ? null : cursor.getInt(10);
        uploadRequested = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        temporary = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        // Both times are stored as text and parsed by DateUtils2; a NULL column stays null.
        localCreationTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        localModificationTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        jobRemoteId = cursor.isNull(16) ? null : cursor.getLong(16);
        formerJobId = cursor.isNull(17) ? null : cursor.getLong(17);
    }

    public Long getId() {
        return id;
    }

    public Long getLocalId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Long getLocalJobId() {
        return localJobId;
    }

    public void setLocalJobId(Long localJobId) {
        this.localJobId = localJobId;
    }

    public Long getJobRemoteId() {
        return jobRemoteId;
    }

    public void setFormerJobId(Long formerJobId) {
        this.formerJobId = formerJobId;
    }

    public Integer getNoteType() {
        return noteType;
    }

    public String getNoteText() {
        return noteText;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public String getContentType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public String getMediaPath() {
        return localMediaPath;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setMediaSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Boolean getDownloadRequested() {
        return downloadRequested;
    }

    public void setDownloadRequested(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    /** An uploaded note needs no upload; null clears the request state. */
    public void setUploaded(Boolean uploaded) {
        // setUploaded(true) stores uploadRequested false, setUploaded(false) stores true, and null
        // stores null.
        this.uploadRequested = uploaded == null ? null : !uploaded;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    /**
     * Returns the Boolean as stored, so it can be null and callers must check before unboxing.
     */
    public Boolean isDirty() {
        return dirty;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
