/*
 * Tracks the icon image for one home screen item together with its local download state. fromJson
 * takes the server's description of the media and marks it as requested for download. The local
 * path, transfer percentage and file size are filled afterwards through setters. toContentValues
 * and loadFromCursor move all eleven fields to and from a row in the same order, with the local id
 * stored as _id at index 0.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class HomeScreenIconMedia implements Serializable {
    /**
     * The local row id. fromJson never sets it and it has no setter, so it is null until
     * loadFromCursor reads it from index 0.
     */
    private Long homeScreenIconMediaId;
    private String homeItemId;
    private Long mediaId;
    private String checkSum;
    private String mimeType;
    private String localMediaPath;
    /**
     * These two are protected, unlike the other fields, so subclasses can read or set them
     * directly.
     */
    protected Boolean downloadRequested;
    protected Integer transferPercentage;
    private Long fileSize;
    private Integer width;
    private Integer height;

    /**
     * Several JSON keys differ from the field names: itemId fills homeItemId, imageCheckSum fills
     * checkSum, and imageWidth and imageHeight fill width and height.
     */
    public static HomeScreenIconMedia fromJson(JSONObject jsonObject,  Context context) {
        HomeScreenIconMedia homeScreenIconMedia = new HomeScreenIconMedia();
        homeScreenIconMedia.homeItemId = AppUtils.getJsonString(jsonObject, "itemId");
        homeScreenIconMedia.mediaId = AppUtils.getJsonLong(jsonObject, "mediaId");
        homeScreenIconMedia.checkSum = AppUtils.getJsonString(jsonObject, "imageCheckSum");
        homeScreenIconMedia.mimeType = AppUtils.getJsonString(jsonObject, "mimeType");
        homeScreenIconMedia.width = AppUtils.getJsonInteger(jsonObject ,"imageWidth");
        homeScreenIconMedia.height = AppUtils.getJsonInteger(jsonObject ,"imageHeight");
        // Every parsed icon starts with downloadRequested set to true. The local path, transfer
        // percentage and file size stay null.
        homeScreenIconMedia.downloadRequested = true;
        return homeScreenIconMedia;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is written only when a local id exists, so an object built from JSON adds no _id
        // key.
        if (homeScreenIconMediaId != null) {
            AppUtils.putLong(contentValues, "_id", homeScreenIconMediaId);
        }
        AppUtils.putString(contentValues, "home_item_id", homeItemId);
        AppUtils.putLong(contentValues, "media_id", mediaId);
        AppUtils.putString(contentValues, "check_sum", checkSum);
        AppUtils.putString(contentValues, "mime_type", mimeType);
        AppUtils.putString(contentValues, "local_media_path", localMediaPath);
        AppUtils.putBoolean(contentValues, "download_requested", downloadRequested);
        AppUtils.putInteger(contentValues, "transfer_percentage", transferPercentage);
        AppUtils.putLong(contentValues, "file_size", fileSize);
        AppUtils.putInteger(contentValues, "width", width);
        AppUtils.putInteger(contentValues, "height", height);
        return contentValues;
    }

    public Boolean getDownloadRequested() {
        return downloadRequested;
    }

    public String getHomeItemId() {
        return homeItemId;
    }

    public Long getHomeScreenIconMediaId() {
        return homeScreenIconMediaId;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public Integer getWidth() {
        return width;
    }

    /**
     * Reads columns 0 to 10 by position, in the same order as toContentValues writes its keys, so
     * the query has to return them in that order. The cursor must be on a row.
     */
    public void loadFromCursor(Cursor cursor) {
        homeScreenIconMediaId = cursor.isNull(0) ? null: cursor.getLong(0);
        homeItemId = cursor.isNull(1) ? null: cursor.getString(1);
        mediaId = cursor.isNull(2) ? null: cursor.getLong(2);
        checkSum = cursor.isNull(3) ? null: cursor.getString(3);
        mimeType = cursor.isNull(4) ? null: cursor.getString(4);
        localMediaPath = cursor.isNull(5) ? null: cursor.getString(5);
        // Parsed from text: only "true" in any letter case gives true. Any other text, such as
        // "1", gives false, and a NULL column gives null.
        downloadRequested = cursor.isNull(6) ? null: Boolean.parseBoolean(cursor.getString(6));
        transferPercentage = cursor.isNull(7) ? null: cursor.getInt(7);
        fileSize = cursor.isNull(8) ? null: cursor.getLong(8);
        width = cursor.isNull(9) ? null: cursor.getInt(9);
        height = cursor.isNull(10) ? null: cursor.getInt(10);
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
        return "HomeScreenIconMediasDto [" +
                "id" + "=" + homeScreenIconMediaId +
                ", " + "homeItemId" + "=" + homeItemId +
                ", " + "mediaId" + "=" + mediaId +
                ", " + "checkSum" + "=" + checkSum +
                ", " + "mimeType" + "=" + mimeType +
                ", " + "localMediaPath" + "=" + localMediaPath +
                ", " + "downloadRequested" + "=" + downloadRequested +
                ", " + "transferPercentage" + "=" + transferPercentage +
                ", " + "fileSize" + "=" + fileSize +
                ", " + "width" + "=" + width +
                ", " + "height" + "=" + height +
                "]";
    }

    /**
     * Same value as getHomeScreenIconMediaId.
     */
    public Long getLocalId() {
        return homeScreenIconMediaId;
    }

    /**
     * Sets the same fileSize field as setFileSize.
     */
    public void setMediaSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
