/*
 * Records one compressed media file for a quick link together with its local download state.
 * fromJson copies the server metadata and marks the item as wanted for download. Mime type, local
 * path, file size and transfer percentage are filled in later through setters. toContentValues
 * stores server and local fields together, and fromCursor restores an object from a database row
 * by column position.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class QuickLinksCompressedMedia implements Serializable {
    /**
     * Database row id; written as _id only when set, and filled only by fromCursor.
     */
    private Long localId;
    private Long quickLinksCompressedMediaId;
    private Long companyId;
    private Long appId;
    private Long mediaId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private String quickLinkId;
    /**
     * Height and width are kept as the strings received, with no numeric parsing.
     */
    private String imageHeight;
    private String imageWidth;
    private String imageCheckSum;
    private String mimeType;
    private String localMediaPath;
    /**
     * fromJson sets this to true for every parsed item; otherwise it changes only through
     * setDownloadRequested or fromCursor.
     */
    protected Boolean downloadRequested;
    protected Integer transferPercentage;
    /**
     * Never read from JSON; set by setFileSize, by setMediaSize (which writes the same field), or
     * by fromCursor.
     */
    private Long fileSize;

    /**
     * Returns null for a null object. The context argument is not read. localId, mimeType,
     * localMediaPath, fileSize and transferPercentage stay null, so a freshly parsed item carries
     * no local download data.
     */
    public static QuickLinksCompressedMedia fromJson(JSONObject jsonObject, Context context){
        if (jsonObject == null)
            return null;

        QuickLinksCompressedMedia quickLinksCompressedMedias = new QuickLinksCompressedMedia();

        quickLinksCompressedMedias.quickLinksCompressedMediaId = AppUtils.optLongValue(jsonObject, "quickLinksCompressedMediaId");
        quickLinksCompressedMedias.mediaId = AppUtils.optLongValue(jsonObject, "mediaId");

        quickLinksCompressedMedias.appId = AppUtils.optLongValue(jsonObject, "appId");
        quickLinksCompressedMedias.quickLinkId = AppUtils.optStringValue(jsonObject, "quickLinkId");
        quickLinksCompressedMedias.companyId = AppUtils.optLongValue(jsonObject, "companyId");

        quickLinksCompressedMedias.imageHeight = AppUtils.optStringValue(jsonObject, "imageHeight");
        quickLinksCompressedMedias.imageWidth = AppUtils.optStringValue(jsonObject, "imageWidth");
        quickLinksCompressedMedias.imageCheckSum = AppUtils.optStringValue(jsonObject, "imageCheckSum");

        // The creator is read from the key createBy, while the modifier comes from modifiedBy.
        quickLinksCompressedMedias.createdBy = AppUtils.optLongValue(jsonObject, "createBy");
        quickLinksCompressedMedias.modifiedBy = AppUtils.optLongValue(jsonObject, "modifiedBy");

        quickLinksCompressedMedias.createdTime = AppUtils.optDateValue(jsonObject, "createdTime");
        quickLinksCompressedMedias.modifiedTime = AppUtils.optDateValue(jsonObject, "modifiedTime");

        quickLinksCompressedMedias.setDownloadRequested(true);

        return quickLinksCompressedMedias;
    }

    /**
     * Fills the caller's ContentValues, or a new one when cv is null, and returns it. All 17 other
     * columns are passed to the put helpers on every call. _id is added only when localId is set,
     * so a parsed item that was never stored gets no id.
     */
    public ContentValues toContentValues(ContentValues cv){
        if(cv == null)
            cv = new ContentValues();
        if(localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putLongValue(cv, "quick_links_compressed_media_id", quickLinksCompressedMediaId);
        AppUtils.putLongValue(cv, "media_id", mediaId);
        AppUtils.putLongValue(cv, "app_id", appId);
        AppUtils.putStringValue(cv, "quick_link_id", quickLinkId);
        AppUtils.putLongValue(cv, "company_id", companyId);
        AppUtils.putStringValue(cv, "image_height", imageHeight);
        AppUtils.putStringValue(cv, "image_width", imageWidth);
        AppUtils.putStringValue(cv, "image_checksum", imageCheckSum);
        AppUtils.putLongValue(cv, "created_by", createdBy);
        AppUtils.putLongValue(cv, "modified_by", modifiedBy);
        AppUtils.putDateValue(cv, "created_time", createdTime);
        AppUtils.putDateValue(cv, "modified_time", modifiedTime);
        AppUtils.putLongValue(cv, "file_size", fileSize);
        AppUtils.putStringValue(cv, "mime_type", mimeType);
        AppUtils.putStringValue(cv, "local_media_path", localMediaPath);
        AppUtils.putBooleanValue(cv, "download_requested", downloadRequested);
        AppUtils.putIntegerValue(cv,"transfer_percentage",transferPercentage);
        return cv;
    }

    public Boolean getDownloadRequested() {
        return downloadRequested;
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

    public String getQuickLinkId() {
        return quickLinkId;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }
    /**
     * Expects at least 18 columns read by position. Position 0 is _id, and positions 1 to 17
     * follow the order in which toContentValues puts its columns, ending with file size, mime
     * type, local path, download flag and transfer percentage.
     */
    public void fromCursor(Cursor cursor) {

        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        quickLinksCompressedMediaId = cursor.isNull(1) ? null : cursor.getLong(1);
        mediaId = cursor.isNull(2) ? null : cursor.getLong(2);
        appId = cursor.isNull(3) ? null : cursor.getLong(3);
        quickLinkId = cursor.isNull(4) ? null : cursor.getString(4);
        companyId = cursor.isNull(5) ? null : cursor.getLong(5);
        imageHeight = cursor.isNull(6) ? null : cursor.getString(6);
        imageWidth = cursor.isNull(7) ? null : cursor.getString(7);
        imageCheckSum = cursor.isNull(8) ? null : cursor.getString(8);


        createdBy = cursor.isNull(9) ? null : cursor.getLong(9);
        modifiedBy = cursor.isNull(10) ? null : cursor.getLong(10);

        // Times are stored as text and parsed back through DateUtils2.
        createdTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        modifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));

        mimeType = cursor.isNull(14) ? null : cursor.getString(14);
        localMediaPath = cursor.isNull(15) ? null : cursor.getString(15);
        // Boolean.parseBoolean gives true only for the text true in any letter case, so a stored 1
        // or a blank value reads back as false.
        downloadRequested = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        transferPercentage = cursor.isNull(17) ? null : cursor.getInt(17);
        // File size sits at position 13, between modified time and mime type. Reading it last does
        // not change the result, because each column is read by its index.
        fileSize = cursor.isNull(13) ? null : cursor.getLong(13);


    }

    public void setDownloadRequested(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    @Override
    public String toString() {
        return "QuickLinksCompressedMedias{" +
                "localId=" + localId +
                ", quickLinksCompressedMediaId=" + quickLinksCompressedMediaId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", mediaId=" + mediaId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", quickLinkId='" + quickLinkId + '\'' +
                ", imageHeight='" + imageHeight + '\'' +
                ", imageWidth='" + imageWidth + '\'' +
                ", imageCheckSum='" + imageCheckSum + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", localMediaPath='" + localMediaPath + '\'' +
                ", downloadRequested=" + downloadRequested +
                ", transferPercentage=" + transferPercentage +
                ", fileSize=" + fileSize +
                '}';
    }

    /**
     * Alias for setFileSize: both write fileSize and therefore the file_size column.
     */
    public void setMediaSize(Long mediaSize) {
        this.fileSize = mediaSize;
    }
}
