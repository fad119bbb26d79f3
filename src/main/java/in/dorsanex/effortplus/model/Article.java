/*
 * Article models a shared document or media item, carrying its server metadata along with its
 * on-device download state. fromJson builds an instance from a server JSON object, and ArticleDao
 * supplies the stored copy whose download state is kept. toContentValues writes the fields as a
 * column-keyed row, and readFromCursor reads them back by fixed column index. Both must agree on
 * the column layout. Server fields are replaced on every parse, while the local path, transfer
 * progress and download flag survive only when the media id is unchanged.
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
import in.dorsanex.effortplus.dao.ArticleDao;

public class Article implements Serializable {
    private Long articleId;

    private String title;

    private String description;

    private Long mediaId;

    private String mimeType;

    private String localMediaPath;

    private Boolean downloadRequested;

    private Integer transferPercentage;

    private Long fileSize;

    private String createdByName;

    private String modifiedByName;

    private Date remoteCreationTime;

    private Date remoteModificationTime;

    private Boolean gotViaSearch;

    private Long fileType;

    private String parentPath;

    private Long parentId;

    private Boolean secure;

    private Boolean deleted;

    private Date localCreationTime;

    private Date localModificationTime;

    /**
     * Builds an Article from server JSON, merging in local download state from the database copy
     * with the same id. The lookup happens before any other field is set, so the context must be
     * able to open ArticleDao. fileSize, gotViaSearch and both local times are never read from
     * JSON and stay null here, so callers fill them through the setters.
     */
    public static Article fromJson(JSONObject jsonObject, Context context) {
        Article article = new Article();

        article.articleId = AppUtils.optLong(jsonObject, "articleId");

        article.mediaId = AppUtils.optLong(jsonObject, "mediaId");

        // Without an id there is no stored row to match, so a new article starts with no local
        // path, progress or download flag.
        if (article.articleId != null) {
            Article storedArticle = ArticleDao.getInstance(context).getById(article.articleId);

            // The local file is only reused when it belongs to the same media. For example, stored
            // mediaId 7 with incoming mediaId 7 keeps the path and progress, but incoming mediaId
            // 8 drops them so the new media is fetched again.
            if (storedArticle != null && AppUtils.areEqual(article.mediaId, storedArticle.getMediaId())) {
                // same media as the stored copy: keep its local download state
                article.setLocalMediaPath(storedArticle.getLocalMediaPath());
                article.setTransferPercentage(storedArticle.getTransferPercentage());
                // getDownloadRequested turns a stored null into false, so after the copy this
                // field is never null.
                article.setDownloadRequested(storedArticle.getDownloadRequested());
            }
        }

        article.title = AppUtils.optString(jsonObject, "title");

        article.description = AppUtils.optString(jsonObject, "description");

        article.mimeType = AppUtils.optString(jsonObject, "mimeType");

        article.createdByName = AppUtils.optString(jsonObject, "createdByName");

        article.modifiedByName = AppUtils.optString(jsonObject, "modifiedByName");

        article.remoteCreationTime = AppUtils.optDate(jsonObject, "createdTime");

        article.remoteModificationTime = AppUtils.optDate(jsonObject, "modifiedTime");

        article.fileType = AppUtils.optLong(jsonObject, "fileType");

        article.parentPath = AppUtils.optString(jsonObject, "parentPath");

        article.parentId = AppUtils.optLong(jsonObject, "parentId");

        article.secure = AppUtils.optBoolean(jsonObject, "secure");

        article.deleted = AppUtils.optBoolean(jsonObject, "deleted");

        return article;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    /**
     * Fills the given ContentValues, or a new one if null is passed, so a caller can add its own
     * keys before or after. The key names are the column names that readFromCursor expects at the
     * indexes 0 to 20, in this same order.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();

        // The _id key is left out entirely when the article has no id, rather than being written
        // as null.
        if (articleId != null) contentValues.put("_id", articleId);
        AppUtils.putString(contentValues, "title", title);
        AppUtils.putString(contentValues, "description", description);
        AppUtils.putLong(contentValues, "media_id", mediaId);
        AppUtils.putString(contentValues, "mime_type", mimeType);
        AppUtils.putString(contentValues, "local_media_path", localMediaPath);
        AppUtils.putBoolean(contentValues, "download_requested", downloadRequested);
        AppUtils.putInteger(contentValues, "transfer_percentage", transferPercentage);
        AppUtils.putLong(contentValues, "file_size", fileSize);
        AppUtils.putString(contentValues, "created_by_name", createdByName);
        AppUtils.putString(contentValues, "modified_by_name", modifiedByName);
        AppUtils.putDate(contentValues, "remote_creation_time", remoteCreationTime);
        AppUtils.putDate(contentValues, "remote_modification_time", remoteModificationTime);
        AppUtils.putBoolean(contentValues, "got_via_search", gotViaSearch);
        AppUtils.putLong(contentValues, "file_type", fileType);
        AppUtils.putString(contentValues, "parent_path", parentPath);
        AppUtils.putLong(contentValues, "parent_id", parentId);
        AppUtils.putBoolean(contentValues, "is_secured", secure);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        AppUtils.putDate(contentValues, "local_creation_time", localCreationTime);
        AppUtils.putDate(contentValues, "local_modification_time", localModificationTime);

        return contentValues;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Defaults a missing flag to false so callers can unbox the result without a null check.
     */
    public Boolean getDownloadRequested() {
        return downloadRequested == null ? false : downloadRequested;
    }

    public Long getFileType() {
        return fileType;
    }

    public Long getId() {
        return articleId;
    }

    /**
     * Treats an unknown secure state as not secure.
     */
    public Boolean isSecure() {
        return secure == null ? false : secure;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public Date getRemoteCreationTime() {
        return remoteCreationTime;
    }

    public Date getRemoteModificationTime() {
        return remoteModificationTime;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    /**
     * Expects the cursor's columns in the order written by toContentValues: _id at 0 through
     * local_modification_time at 20. Any projection with a different order shifts every field.
     */
    public void readFromCursor(Cursor cursor) {
        articleId = cursor.isNull(0) ? null : cursor.getLong(0);
        title = cursor.getString(1);
        description = cursor.getString(2);
        mediaId = cursor.isNull(3) ? null : cursor.getLong(3);
        mimeType = cursor.getString(4);
        localMediaPath = cursor.getString(5);
        // Boolean columns are read as text, and Boolean.parseBoolean yields true only for "true"
        // in any letter case. Any other non-null text becomes false.
        downloadRequested = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        transferPercentage = cursor.isNull(7) ? null : cursor.getInt(7);
        fileSize = cursor.isNull(8) ? null : cursor.getLong(8);
        createdByName = cursor.getString(9);
        modifiedByName = cursor.getString(10);
        remoteCreationTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        remoteModificationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        gotViaSearch = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        // parent_path is at index 15 and file_type at 14; the order of these assignments has no
        // effect because each reads its own index.
        parentPath = cursor.getString(15);
        fileType = cursor.isNull(14) ? null : cursor.getLong(14);
        parentId = cursor.isNull(16) ? null : cursor.getLong(16);
        secure = cursor.isNull(17) ? null : Boolean.parseBoolean(cursor.getString(17));
        deleted = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        localCreationTime = cursor.isNull(19) ? null : DateUtils2.parseDate(cursor.getString(19));
        localModificationTime = cursor.isNull(20) ? null : DateUtils2.parseDate(cursor.getString(20));
    }

    @Override
    public String toString() {
        return "Article [id=" + articleId + ", title=" + title + ", description=" + description + ", mediaId=" + mediaId +
                ", mimeType=" + mimeType + ", localMediaPath=" + localMediaPath + ", downloadRequested=" + downloadRequested +
                ", transferPercentage=" + transferPercentage + ", fileSize=" + fileSize + ", createdByName=" + createdByName +
                ", modifiedByName=" + modifiedByName + ", remoteCreationTime=" + remoteCreationTime + ", remoteModificationTime=" +
                remoteModificationTime + ", gotViaSearch=" + gotViaSearch + ", fileType=" + fileType + ", parentPath=" + parentPath +
                ", parentId=" + parentId + ", isSecured=" + secure + ", deleted=" + deleted + ", localCreationTime=" +
                localCreationTime + ", localModificationTime=" + localModificationTime + "]";
    }

    public void setDownloadRequested(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setGotViaSearch(Boolean gotViaSearch) {
        this.gotViaSearch = gotViaSearch;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    /**
     * Returns the same articleId as getId.
     */
    public Long getLocalId() {
        return articleId;
    }

    public String getName() {
        return title;
    }

    /**
     * Writes the same field as setFileSize.
     */
    public void setMediaSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
