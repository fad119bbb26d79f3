/*
 * Stores and reads the rows of the form_files table, each mapped to a MediaValue that ties one
 * media file to one field of one local form, and downloads a row's media from the server into a
 * local file. Read methods go through DatabaseManager.getDatabase, while writes use
 * getSharedDatabase or a DatabaseWrapper the caller passes in, so callers can fold them into their
 * own database work. The upload and download queue queries all go through queryFormFiles, which
 * joins forms to leave out cancelled forms. Download state lives in the download_requested,
 * transfer_percentage and media_download_failure_count columns. downloadMedia reloads the row
 * while streaming so that it can stop on cancellation, and finishes through saveFormFile, which
 * routes to upsertFormFile. One shared instance from getInstance holds the context, and many
 * methods synchronize on it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormFileRepository {
    /**
     * Every DatabaseManager lookup, DAO lookup and string resource in this class uses this
     * context, and it is the one handed to the first getInstance call.
     */
    private Context context;
    private static FormFileRepository instance;


    private FormFileRepository(Context context) {
        this.context = context;
    }


    /**
     * Creates the instance lazily on the first call. Later calls return that same object and
     * ignore their context argument, so the first context passed is kept for all later database
     * and file work. There is no locking around the null check.
     */
    public static FormFileRepository getInstance(Context context) {
        if(instance == null) {
            instance = new FormFileRepository(context);
        }
        return instance;
    }

    /**
     * Returns null, not an empty list, when no row matches. Otherwise it returns the finalized,
     * not-yet-uploaded files in queue order: upload_priority descending, then form_files._id.
     * getFirstFinalizedFormFile relies on that order to pick the next file.
     */
    public List<MediaValue> getFinalizedFormFiles(boolean highSpeedData) {
        Cursor cursor = null;
        List<MediaValue> formFiles = null;
        try {
            cursor = queryFinalizedUploads(null, highSpeedData);

            // The list is only created when rows exist. With zero rows the loop body never runs,
            // so the null list is never touched and null is returned.
            if(cursor.getCount() > 0) {
                formFiles = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                formFiles.add(formFile);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return formFiles;
    }

    /**
     * Takes the head of getPendingDownloadsForForm and returns null both when that list is null
     * (no rows) and when it is empty.
     */
    public MediaValue getFirstPendingDownloadForForm() {
        List<MediaValue> pendingDownloads = getPendingDownloadsForForm();
        if (pendingDownloads != null && pendingDownloads.size() > 0) {
            if (pendingDownloads.size() > 0) {
                return pendingDownloads.get(0);
            }
        }
        return null;
    }

    /**
     * Queries form_files directly, without the forms join or the failure-count cap that
     * queryPendingDownloads adds. Rows of cancelled forms and rows that have failed five times are
     * therefore still returned here. Returns null when nothing matches.
     */
    public List<MediaValue> getPendingDownloadsForForm()
    {
        List<MediaValue> formFiles = null;
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Long currentFormId = 123L;
        try { cursor = database.query(
                "form_files",
                EffortProvider.FormFileColumns.columns,
                "local_form_id = " + currentFormId
                        + " AND media_id IS NOT NULL" +
                        " AND local_media_path IS NULL" +
                        " AND download_requested  = 'true'",
                null, null, null, null);

            if(cursor.getCount() > 0) {
                formFiles = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                formFiles.add(formFile);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return formFiles;
    }

    /**
     * The loop overwrites formFile on each row, so when several rows match, the last one the
     * cursor yields is returned, and null when none match. It matches on the numeric
     * field_spec_id, whereas findFormFileByFieldSpec matches on field_spec_unique_id.
     */
    public MediaValue getFormFileByFieldSpec(Long fieldSpecId) {
        MediaValue formFile = null;
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Long currentFormId = 123L;
        try { cursor = database.query(
                "form_files",
                EffortProvider.FormFileColumns.columns,
                "local_form_id = " + currentFormId +
                        " AND field_spec_id = " + fieldSpecId, null, null, null, null);

            while (cursor.moveToNext()) {
                formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return formFile;
    }

    /**
     * Counts media rows not yet on the server: rows whose media_id is NULL or empty, or is -1 with
     * a local file present, belonging to forms that are not deleted, not drafts and have temporary
     * exactly 'false'. A NULL temporary fails the equality test, so such forms are not counted.
     * Example: a row with media_id -1 and a path counts; media_id -1 with no path does not.
     */
    public int countUnsyncedFormFiles() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        String query = "SELECT COUNT(ff._id) FROM form_files ff JOIN forms f" +
                " ON ff.local_form_id = f._id" +
                " WHERE (f.deleted = 'false'" +
                " OR f.deleted IS NULL)" +
                " AND (f. draft IS NULL" +
                " OR f.draft = 'false')" +
                " AND f.temporary = 'false'" +
                " AND (ff.media_id IS NULL" +
                " OR ff.media_id = ''" +
                " OR (ff.media_id = -1" +
                " AND ff.local_media_path IS NOT NULL))";

        Cursor cur = null;
        try {
            cur = database.rawQuery(query, null);
            // A COUNT query yields one row, so this normally falls through to read the count. The
            // zero return covers an empty cursor.
            if (!cur.moveToNext()) {
                return 0;
            }
            return cur.getInt(0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Shared base of the queue queries. The join drops files of forms whose cancelled flag is
     * 'true', while NULL or 'false' pass. The where, whereArgs and orderBy values are handed to
     * QueryHelper unchanged.
     */
    private Cursor queryFormFiles(String where, String[] whereArgs, String orderBy) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables(
                "form_files " +
                        "JOIN " +
                        "forms " +
                        "ON " +
                        "form_files.local_form_id = forms._id " +
                        "AND (forms.cancelled IS NULL OR forms.cancelled = 'false')");


        // Both joined tables have an _id column, so every projected column is qualified with
        // "form_files." to keep the cursor mapping to MediaValue.loadFromCursor unambiguous. For
        // the same reason, callers order by form_files._id.
        String[] projection = new String[EffortProvider.FormFileColumns.columns.length];
        for (int i = 0; i < projection.length; i++) {
            projection[i] = "form_files." + EffortProvider.FormFileColumns.columns[i];
        }

        return queryHelper.query(database, projection, where, whereArgs, null, null, orderBy);
    }

    /**
     * Rows qualify when they have a server media_id, no local file yet and download_requested
     * 'true'. A null formId spans all forms. The failure-count condition caps retries: after
     * incrementDownloadFailureCount has run five times for a row, the count reaches 5 and the row
     * drops out of this queue.
     */
    private Cursor queryPendingDownloads(Long formId) {
        String where = "local_media_path IS NULL AND " +
                "media_id IS NOT NULL AND " +
                "download_requested = 'true'";

        if (formId != null) {
            where += " AND local_form_id = " + formId;
        }

        where += " AND media_download_failure_count < 5";

        return queryFormFiles(where, null, "form_files._id");
    }

    /**
     * Rows qualify when they have a local file, have no media_id yet (not uploaded) and are not
     * finalized, where NULL counts as not finalized. Higher upload_priority comes first, and ties
     * go by insertion order of _id.
     */
    private Cursor queryPendingUploads(Long formId, boolean highSpeedData) {
        String where = "local_media_path IS NOT NULL AND " +
                "media_id IS NULL AND " +
                "(file_edit_finalized = 'false' OR file_edit_finalized IS NULL)";

        if (formId != null) {
            where += " AND local_form_id = " + formId;
        }

        // Without high-speed data, only files under 524288 bytes (512 KiB) qualify, unless the
        // user explicitly requested the upload. Example: a 600000-byte file with upload_requested
        // 'false' is skipped on a slow link, but is included once upload_requested is 'true' or
        // highSpeedData is true.
        if (!highSpeedData) {
            where += " AND (file_size < 524288 OR upload_requested = 'true')";
        }
        return queryFormFiles(where, null, "upload_priority DESC, form_files._id");
    }

    /**
     * Same filters and order as queryPendingUploads, except that file_edit_finalized must be
     * exactly 'true', so a NULL value never matches here.
     */
    private Cursor queryFinalizedUploads(Long formId, boolean highSpeedData) {
        String where = "local_media_path IS NOT NULL AND " +
                "media_id IS NULL AND " +
                "file_edit_finalized = 'true'";

        if (formId != null) {
            where += " AND local_form_id = " + formId;
        }

        if (!highSpeedData) {
            where += " AND (file_size < 524288 OR upload_requested = 'true')";
        }
        return queryFormFiles(where, null, "upload_priority DESC, form_files._id");
    }

    /**
     * Lists the pending-download queue across all forms, in form_files._id order. Returns null
     * rather than an empty list when the queue is empty.
     */
    public List<MediaValue> getPendingDownloads()
    {
        List<MediaValue> formFiles = null;
        Cursor cursor = null;
        try {
            cursor = queryPendingDownloads(null);
            if(cursor.getCount() > 0) {
                formFiles = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                formFiles.add(formFile);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return formFiles;
    }

    /**
     * Unlike the other list getters, this starts with an empty list, so it returns an empty list
     * instead of null when nothing is pending.
     */
    public List<MediaValue> getPendingUploads(boolean highSpeedData) {
        List<MediaValue> formFiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryPendingUploads(null, highSpeedData);

            while (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                formFiles.add(formFile);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return formFiles;
    }

    /**
     * Returns the oldest queued download by _id order, or null when the queue is null or empty.
     */
    public MediaValue getFirstPendingDownload() {
        List<MediaValue> pendingDownloads = getPendingDownloads();
        if (pendingDownloads != null && pendingDownloads.size() > 0) {
            if (pendingDownloads.size() > 0) {
                return pendingDownloads.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the highest-priority finalized upload for the given link speed, or null when there
     * is none.
     */
    public MediaValue getFirstFinalizedFormFile(boolean highSpeedData) {
        List<MediaValue> finalizedDownloads = getFinalizedFormFiles(highSpeedData);
        if (finalizedDownloads != null && finalizedDownloads.size() > 0) {
            if (finalizedDownloads.size() > 0) {
                return finalizedDownloads.get(0);
            }
        }
        return null;
    }

    /**
     * Downloads a row's media from the server into a local file and updates the caller's
     * MediaValue and its row. It returns false only on an IOException, after clearing the path and
     * deleting any partial file. It returns true both on success and when the download was
     * cancelled mid-transfer; the two are told apart by whether getLocalMediaPath is null
     * afterwards. The network call is synchronous and blocks the calling thread for the whole
     * transfer.
     */
    private boolean downloadMedia(MediaValue mediaValue) {
        String employeeId = SettingsStore.getInstance(context).
                getString("employeeId");
        Uri.Builder uriBuilder;
        String downloadUrl;
        // Builds the request as the server base URL plus media/get/{mediaId}/{employeeId}, then
        // AppUtils adds the common request parameters and prepares the final URL string.
        uriBuilder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon().appendEncodedPath("media/get/"
                + mediaValue.getMediaId() + "/"
                + employeeId);
        AppUtils.appendRequestParams(context, uriBuilder, true);
        downloadUrl = AppUtils.prepareUrl(uriBuilder.build().toString(), "");
        // Records the final URL through ApiResponseDao under this key before the request is sent.
        ApiResponseDao.getInstance(context).saveResponse("media_download_form_url", downloadUrl);

        OkHttpClient httpClient = AppUtils.getHttpClient(context);

        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.url(downloadUrl);


        Request httpRequest = httpRequestBuilder.build();

        FormFileRepository formFileRepository =
                FormFileRepository.getInstance(context);
        InputStream is = null;
        OutputStream os = null;

        String localFilePath = null;
        String mimeType = null;

        try {
            Response response = httpClient.newCall(httpRequest).execute();
            // A non-2xx status closes the response and throws. The catch block below then resets
            // the row just as for a network error.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected response code " + response.code());
            }

            is = response.body().byteStream();

            MediaType contentType = response.body().contentType();
            mimeType = contentType.type() + "/" + contentType.subtype();

            long totalFileSizeInBytes;
            totalFileSizeInBytes = response.body().contentLength();

            // The server may suggest a file name in this header. getName keeps only the last path
            // component, so "a/b/photo.jpg" becomes "photo.jpg", and "." and ".." are rejected.
            // The file therefore lands directly in the media folder. Without a usable name, the
            // path is built from the media id and the MIME subtype.
            String attachmentName = response.header("Content-FileName");
            if (attachmentName != null) {
                attachmentName = new File(attachmentName).getName();
            }
            if (attachmentName != null && !attachmentName.isEmpty()
                    && !".".equals(attachmentName) && !"..".equals(attachmentName)) {
                localFilePath = AppUtils.getMediaPathForFileName(context, attachmentName);
            } else localFilePath = AppUtils.getMediaPathForMediaId(context, mediaValue.getMediaId(), contentType.subtype());

            File localPathFile = new File(localFilePath);
            // Missing folders are created first. If creation fails, the FileOutputStream
            // constructor throws an IOException, which takes the reset-and-delete path in the
            // catch block.
            File parentFile = new File(localPathFile.getParent());
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            os = new FileOutputStream(localFilePath);

            int bytesRead;
            int totalBytesRead = 0;
            // Copies in 64 KiB chunks and keeps a running byte count for the progress percentage
            // and for the size fallback after the loop.
            byte[] buffer = new byte[0x10000];
            long lastTime = System.currentTimeMillis();
            boolean cancelled = false;
            while ((bytesRead = is.read(buffer, 0, 0x10000)) != -1) {
                totalBytesRead += bytesRead;
                os.write(buffer, 0, bytesRead);
                long thisTime = System.currentTimeMillis();
                long timeDiff = thisTime - lastTime;
                // The cancel check and progress reporting run at most about once per second rather
                // than once per chunk, so each second costs one read and one write on the database
                // plus one broadcast.
                if (timeDiff > 1000) {
                    // The row is reloaded from the database so that a cancel made elsewhere
                    // (download_requested cleared) is seen mid-transfer. A deleted row counts as
                    // cancelled. mediaValue stays the caller's object.
                    MediaValue storedValue = formFileRepository.getFormFileById(mediaValue.getLocalId());
                    if (storedValue == null || storedValue.getDownloadRequested() == null || !storedValue.getDownloadRequested()) {
                        cancelled = true;
                        break;
                    }
                    // The percentage is bytes read over Content-Length. For example, 3,000,000 of
                    // 12,000,000 bytes gives 25. When the length is unknown (contentLength returns
                    // -1), the percentage is reported as 0.
                    int perc = totalFileSizeInBytes > 0 ? (int) (((double) totalBytesRead * 100) / totalFileSizeInBytes) : 0;
                    mediaValue.setTransferPercentage(perc);
                    // Writes only transfer_percentage and media_id, so other columns that changed
                    // elsewhere during the download, such as download_requested, are not
                    // overwritten.
                    formFileRepository.updateDownloadProgress(mediaValue);
                    Intent intent = new Intent();
                    intent.setAction("download_progress");
                    intent.putExtra("localId", mediaValue.getLocalId());
                    intent.putExtra("fieldSpecId", mediaValue.getFieldSpecId());
                    intent.putExtra("percentage", perc);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    lastTime = System.currentTimeMillis();
                }
            }
            // On cancel, only the caller's object has its path set to null. The row is not saved
            // here and the catch-block cleanup does not run, and true is returned.
            if (cancelled) {//download is cancelled
                mediaValue.setLocalMediaPath(null);
                return true;
            }

            // This last broadcast sends whatever percentage the object last held, which is the
            // final one-second tick's value, or the caller's value if no tick ran. It is not
            // forced to 100.
            Intent intent = new Intent();
            intent.setAction("download_progress");
            intent.putExtra("localId", mediaValue.getLocalId());
            intent.putExtra("fieldSpecId", mediaValue.getFieldSpecId());
            intent.putExtra("percentage", mediaValue.getTransferPercentage());
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            mediaValue.setLocalMediaPath(localFilePath);
            // Falls back to the counted bytes when the server sent no Content-Length (-1).
            mediaValue.setFileSize(totalFileSizeInBytes < 0 ? (long) totalBytesRead : totalFileSizeInBytes);
            mediaValue.setMimeType(mimeType);
            // Clearing download_requested takes the row out of every pending-download query and
            // out of countDownloadRequested. Clearing the percentage marks the transfer as
            // finished.
            mediaValue.setDownloadRequested(null);
            mediaValue.setTransferPercentage(null);
            formFileRepository.saveFormFile(mediaValue);
            return true;

        } catch (IOException e) {
            // failed download: reset the record and drop the partial file
            mediaValue.setTransferPercentage(null);
            mediaValue.setLocalMediaPath(null);
            // download_requested is left as it was, so the row stays in the download queue. The
            // failure count is not changed here; incrementDownloadFailureCount is the separate
            // step that moves a row toward the five-failure cap.
            formFileRepository.saveFormFile(mediaValue);
            if (localFilePath != null) {
                new File(localFilePath).delete();
            }
            return false;
        } finally {
            // Closing the body's byte stream also releases the response. Errors while closing are
            // ignored so that they cannot replace the method's return value.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                } // do nothing
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Both _id and media_id must match, so if the row's media_id has changed since the caller read
     * it, nothing is incremented. A null mediaId yields "media_id = null", which SQL never treats
     * as true, so no row is updated.
     */
    public void incrementDownloadFailureCount(Long localId, Long mediaId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String sql = "UPDATE form_files" +
                " SET media_download_failure_count = media_download_failure_count + 1 "+
                "WHERE _id = " + localId + " AND media_id = " + mediaId;
        database.execSql(sql);
    }

    /**
     * True when the form has at least one file row whose media_id is NULL or empty, that is, a
     * file the server has not yet assigned an id to.
     */
    public synchronized boolean hasMissingMedia(Long localId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor c = null;
        int count = 0;
        try {
            String sql = "SELECT COUNT(_id) FROM form_files "+
                    "WHERE (media_id = '' OR media_id IS NULL) " +
                    "AND local_form_id = " + localId;
            c = database.rawQuery(sql, null);
            if (!c.moveToNext()) {
                return false;
            }
            count = c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count > 0;
    }

    /**
     * The path is bound as a query argument rather than concatenated. Returns true when some row
     * still references this path without a media_id, meaning the file is still awaiting upload.
     */
    public synchronized boolean isMediaPathPending(String mediaPath) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(*) FROM form_files " +
                    "WHERE local_media_path = ? AND media_id IS NULL";

            cursor = database.rawQuery(sql, new String[]{mediaPath});

            cursor.moveToNext();
            int count = cursor.getInt(0);

            return count > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Counts the form's rows with download_requested 'true', regardless of whether they are
     * already downloaded or have hit the failure cap. Returns 0 when the cursor is empty.
     */
    public int countDownloadRequested(Long currentFormId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "SELECT COUNT(_id) " +
                    "FROM form_files " +
                    "WHERE local_form_id = " + currentFormId + " AND download_requested = 'true'";
            cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Uses the cursor's row count from queryPendingDownloads, so cancelled forms and capped rows
     * are not counted. A null formId checks all forms.
     */
    public boolean hasPendingDownloads(Context context, Long formId) {
        Cursor cursor = null;
        try {
            cursor = queryPendingDownloads(formId);
            return cursor.getCount() > 0;
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    public boolean hasDownloadRequests(Context context, Long formId) {
        return countDownloadRequested(formId) > 0;
    }

    /**
     * uploadNow is passed as highSpeedData, so true lifts the 512 KiB limit and false keeps it.
     */
    public boolean hasFinalizedUploads(Context context, Long formId, boolean uploadNow) {
        Cursor cursor = null;
        try {
            cursor = queryFinalizedUploads(formId, uploadNow);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * The three checks run in order and stop at the first true, so the cheap COUNT query runs
     * first and the joined queue queries run only when it finds nothing.
     */
    public boolean hasPendingMedia(Context context, Long formId, boolean uploadNow) {
        return hasDownloadRequests(context, formId) ||
                hasPendingDownloads(context, formId) ||
                hasFinalizedUploads(context, formId, uploadNow);
    }

    public synchronized void saveFormFile(MediaValue formFile) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        upsertFormFile(database, formFile);
    }

    /**
     * Picks between three outcomes. If the row with this local id exists, it is updated by _id.
     * Otherwise, if a row already exists for the same field in the same form, that row is updated.
     * Otherwise a new row is inserted, and the generated id is written back into formFile.
     */
    public synchronized void upsertFormFile(DatabaseWrapper database, MediaValue formFile) {
        Date now = new Date();
        // findFormFileByFieldSpec matches on field_spec_unique_id, so the unique id is filled in
        // from FieldSpecDao first whenever only the numeric field spec id is known.
        if (formFile.getFieldSpecId() != null && TextUtils.isEmpty(formFile.getFieldSpecUniqueId())) {
            formFile.setFieldSpecUniqueId(FieldSpecDao.getInstance(context).getLabelById(formFile.getFieldSpecId()));
        }
        if (formFile.getLocalId() != null && existsFormFile(formFile.getLocalId())) {
            database.update("form_files", formFile.toContentValues(null), "_id = " + formFile.getLocalId(), null);
        } else {
            // The existing row is found through the field's unique id, but the update targets
            // field_spec_id and local_form_id. The two line up only while the stored numeric id
            // matches that label.
            MediaValue existingFormFileByFieldSpec = findFormFileByFieldSpec(formFile.getFieldSpecId(), formFile.getLocalFormId());
            if (existingFormFileByFieldSpec != null) {
                database.update("form_files", formFile.toContentValues(null),
                        "field_spec_id = " + formFile.getFieldSpecId() + " AND local_form_id = " + formFile.getLocalFormId(), null);
            } else {
                // Only new rows get a creation time. Updates keep whatever toContentValues writes
                // for that column.
                formFile.setLocalCreationTime(now);
                long localId = database.insert("form_files", null, formFile.toContentValues(null));
                formFile.setLocalId(localId);
            }
        }
    }

    /**
     * Stored as text; the queue queries compare it with 'true' and 'false', and treat NULL like
     * 'false'.
     */
    public void updateFileEditFinalized(Long localId, String finalized) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_edit_finalized", finalized);
        database.update("form_files", cv, "_id = " + localId, null);
    }

    public synchronized void updateDownloadProgress(MediaValue formFile) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        ContentValues cv = new ContentValues();
        AppUtils.putInteger(cv, "transfer_percentage", formFile.getTransferPercentage());
        AppUtils.putLong(cv, "media_id", formFile.getMediaId());
        database.update("form_files", cv, "_id = " + formFile.getLocalId(), null);
    }

    /**
     * Copies every media row of mediaFormId onto newFormId. For each file it first makes sure a
     * local copy exists, downloading it when there is a media id, and returns false at the first
     * file that cannot be obtained. Rows handled before that point are already saved under the new
     * form.
     */
    public boolean downloadMissingMedia(Long mediaFormId, Long newFormId) {
        List<MediaValue> formFiles;

        formFiles = getFormFilesForForm(
                mediaFormId);

        if (formFiles != null) {
            for (MediaValue formFile : formFiles) {
                if(!TextUtils.isEmpty(formFile.getLocalMediaPath())) {
                    File file = new File(formFile.getLocalMediaPath());
                    if (file.exists()) {
                    } else if(formFile.getMediaId() != null) {
                        if (!downloadMedia(formFile)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if(formFile.getMediaId() != null) {
                    // media id not null, file from our available
                    if (!downloadMedia(formFile)) {
                        return false;
                    }
                } else {
                    return false;
                }
                // With the local id cleared, upsertFormFile inserts a new row unless the new form
                // already has one for this field. With the media id cleared and a local path set,
                // the copy matches the pending-upload queries, so it is uploaded under the new
                // form.
                formFile.setLocalId(null);
                formFile.setMediaId(null);
                formFile.setLocalFormId(newFormId);
                formFile.setDownloadRequested(null);
                formFile.setTransferPercentage(null);
                saveFormFile(formFile);
            }
        }
        return true;
    }


    /**
     * Re-points the media rows of currentFormId to the field specs of mappingFormId, matching
     * fields by field_spec_unique_id. It does nothing when currentFormId is null or 0. Any
     * exception is logged and swallowed, and changes already made by earlier iterations stay
     * applied to db.
     */
    public void copyFieldsToNewSpec(DatabaseWrapper db, Long currentFormId, Long mappingFormId) {
        try {
            if(currentFormId == null || currentFormId == 0) return;
            FormSpecDao.getInstance(context);
            FormRepository formRepository = FormRepository.getInstance(context);
            FieldsDao fieldsDao = FieldsDao.getInstance(context);
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);

            formRepository.getFormSpecIdById(db, currentFormId);
            List<MediaValue> formFiles = queryFormFilesForForm(db, currentFormId);
            if (formFiles != null) {
                EffortApplication.log("Inside copyFieldsToNewSpec logging all formFiles", String.valueOf(formFiles));
                for (MediaValue formFile : formFiles) {
                    // When the mapping form has the field, the row gets the new spec id and its
                    // request flags cleared. When it does not, the row is deleted, although the
                    // file on disk is kept.
                    if(fieldsDao.hasFieldSpec(db, mappingFormId, formFile.getFieldSpecUniqueId())) {
                        Long newSpecId = fieldSpecDao.findIdByUniqueIdInForm(db, formFile.getFieldSpecUniqueId(), mappingFormId);
                        if(newSpecId != null) {
                            formFile.setFieldSpecId(newSpecId);
                            formFile.setLocalFormId(currentFormId);
                            formFile.setDownloadRequested(null);
                            formFile.setUploadRequested(null);
                            EffortApplication.log("FormFile before deletion", formFile.toString());
                            // The row is deleted before the upsert, so existsFormFile no longer
                            // finds the old _id. The upsert then normally inserts a fresh row for
                            // the new spec instead of updating one with a stale field_spec_id.
                            deleteFormFileInDb(db, formFile.getLocalId());
                            upsertFormFile(db, formFile);
                            EffortApplication.log("FormFile after save", formFile.toString());
                        }
                    } else {
                        EffortApplication.log("FormFile deletion with localId", String.valueOf(formFile.getLocalId()));
                        deleteFormFileInDb(db, formFile.getLocalId());
                    }
                }
            }
        } catch (Exception e) {
            EffortApplication.log("Exception on copyFieldsToNewSpec in formFiles", e.toString());
        }
    }

    /**
     * Removes only the database row. Any local file it pointed to stays on disk.
     */
    public synchronized void deleteFormFileInDb(DatabaseWrapper database, Long localId) {
        database.delete("form_files", "_id = " + localId, null);
    }

    public synchronized void deleteFormFile(Long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getSharedDatabase();
        deleteFormFileInDb(database, localId);
    }

    public synchronized void deleteFieldSpecFormFileInDb(DatabaseWrapper database, long fieldSpecId, long formId) {
        database.delete("form_files", "local_form_id = " + formId + " AND field_spec_id = " + fieldSpecId, null);
    }

    public synchronized void removeFieldMedia(long fieldSpecId, long formId, boolean deleteFile) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getSharedDatabase();
        removeFieldMediaInDb(database, fieldSpecId, formId, deleteFile);
    }

    /**
     * Finds the field's row through its unique id. With deleteFile set, the local file is also
     * removed, but only when its path starts with the app's media directory, so files stored
     * elsewhere are never deleted. The row itself is then removed by numeric field_spec_id.
     */
    public synchronized void removeFieldMediaInDb(DatabaseWrapper database, long fieldSpecId, long formId, boolean deleteFile) {
        MediaValue formFile = findFormFileByFieldSpec(fieldSpecId, formId);
        if (formFile == null) {
            return;
        }

        if (deleteFile) {
            if (!TextUtils.isEmpty(formFile.getLocalMediaPath()) &&
                    formFile.getLocalMediaPath().startsWith(AppUtils.getMediaDirectory())) {
                new File(formFile.getLocalMediaPath()).delete();
            }
        }
        database.delete("form_files", "local_form_id = " + formId + " AND field_spec_id = " + fieldSpecId, null);
    }

    public synchronized void deleteFieldSpecFormFile(long fieldSpecId, long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getSharedDatabase();
        deleteFieldSpecFormFileInDb(database, fieldSpecId, formId);
    }

    /**
     * Deletes the form's local files that lie inside the media directory, then all of its rows.
     * The list is read through getDatabase, while the rows are deleted through the database
     * argument.
     */
    public synchronized void removeFormFilesForForm(long formId, DatabaseWrapper database) {
        List<MediaValue> formFiles = getFormFilesForForm(formId);
        if (formFiles != null) {
            for (MediaValue formFile : formFiles) {
                if (!TextUtils.isEmpty(formFile.getLocalMediaPath()) &&
                        formFile.getLocalMediaPath().startsWith(AppUtils.getMediaDirectory())) {
                    new File(formFile.getLocalMediaPath()).delete();
                }
            }
        }
        database.delete("form_files", "local_form_id = " + formId, null);
    }

    /**
     * Returns true only when every row of the form ends with a local file. Missing files that have
     * a media id are downloaded on the spot as a side effect. It stops at the first row that has
     * neither a file nor a successful download, and also fails for a row with no path and no media
     * id. A form with no rows returns true.
     */
    public boolean allMediaAvailable(Long formId) {
        List<MediaValue> formFiles = getFormFilesForForm(formId);
        if (formFiles != null) {
            for (MediaValue formFile : formFiles) {
                if(!TextUtils.isEmpty(formFile.getLocalMediaPath())) {
                    File file = new File(formFile.getLocalMediaPath());
                    if(file.exists()) {
                        continue;
                    }
                    if(formFile.getMediaId() != null) {
                        if(downloadMedia(formFile)) {
                            continue;
                        }
                    }
                    return false;
                }
                if(formFile.getMediaId() != null) {
                    // local media path is null, but media id not null
                    // which means we need to download file
                    if(downloadMedia(formFile)) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Counts rows with this _id; used by upsertFormFile to choose between update and insert.
     */
    public boolean existsFormFile(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM form_files" +
                    " WHERE _id = " + localId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Translates the numeric spec id into its unique id label through FieldSpecDao and looks the
     * row up by that label within the form. Only the first matching row is returned, or null.
     */
    public MediaValue findFormFileByFieldSpec(long fieldSpecId, long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Cursor cursor = null;
        try {
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            String fieldSpecUniqueId = fieldSpecDao.getLabelById(fieldSpecId);
            cursor = database.query(
                    "form_files",
                    EffortProvider.FormFileColumns.columns,
                    "field_spec_unique_id = ? AND form_files.local_form_id = " + formId,
                    new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                return formFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as findFormFileByFieldSpec, but the caller already supplies the unique id, so
     * FieldSpecDao is not consulted.
     */
    public MediaValue findFormFileByUniqueId(String forFieldUniqueId, Long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "form_files",
                    EffortProvider.FormFileColumns.columns,
                    "field_spec_unique_id = ? AND form_files.local_form_id = " + formId,
                    new String[]{String.valueOf(forFieldUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                return formFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * With excludeMissingMedia set, only rows the server has already assigned a media_id are
     * counted.
     */
    public long countFormFiles(Long forFormId, boolean excludeMissingMedia) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM form_files WHERE local_form_id = " + forFormId;
            if (excludeMissingMedia) {
                query += " AND media_id IS NOT NULL";
            }
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // a failed count is reported as zero
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Also used by downloadMedia each second to see whether the download was cancelled; null means
     * no such row.
     */
    public MediaValue getFormFileById(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("form_files",
                    EffortProvider.FormFileColumns.columns,
                    "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                return formFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row holding this server media id, or null.
     */
    public MediaValue getFormFileByMediaId(long mediaId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "form_files",
                    EffortProvider.FormFileColumns.columns,
                    "media_id = " + mediaId, null, null, null, null);
            if (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                return formFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<MediaValue> getFormFilesForForm(long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        return queryFormFilesForForm(database, formId);
    }

    /**
     * Unlike queryFormFiles, this has no join with forms, so rows of cancelled forms are included.
     * Returns null when the form has no rows. The DatabaseWrapper argument lets
     * copyFieldsToNewSpec read through the same database it writes to.
     */
    public List<MediaValue> queryFormFilesForForm(DatabaseWrapper database, long formId) {
        List<MediaValue> formFiles = null;
        Cursor cursor = null;
        try {
            cursor = database.query("form_files", EffortProvider.FormFileColumns.columns, "local_form_id = " + formId, null, null, null, null);
            if (cursor.getCount() > 0) {
                formFiles = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MediaValue formFile = new MediaValue();
                formFile.loadFromCursor(cursor, context);
                formFiles.add(formFile);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formFiles;
    }

    /**
     * Dates are compared as quoted text against formCreationTime. A location with a NULL creation
     * time passes the time test, but location_finalized must still be 'true'. Returns null when
     * nothing matches.
     */
    public List<LocationRecord> getFormFilesWithLocations(String formCreationTime) {
        List<LocationRecord> locations = null;
        Cursor cursor = null;
        try {
            cursor = AppUtils.queryForType(
                    "form_files.media_id IS NOT NULL AND " +
                            "form_files.local_creation_time<=" + "'" + formCreationTime + "'" +
                            "AND ((locations.local_creation_time <=" + "'" + formCreationTime + "'" + " OR locations.local_creation_time IS NULL" +
                            " ) AND location_finalized = 'true')",
                    null, "form_files._id", context, 11);

            if (cursor.getCount() > 0) {
                locations = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.loadFromCursor(cursor);
                locations.add(locationRecord);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Returns null both when no row has this _id and when the row's media_id is NULL.
     */
    public Long getMediaId(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("form_files",
                    new String[]{"media_id"}, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    return null;
                }
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The form file that holds the given media; fieldId names the field that asks for it.
     */
    public MediaValue getMediaFile(Long fieldId, Long mediaId) {
        return getFormFileByMediaId(mediaId);
    }

    public MediaValue getById(Long localId) {
        return getFormFileById(localId);
    }

    /**
     * Goes through the unique-id translation in findFormFileByFieldSpec, not a numeric
     * field_spec_id match.
     */
    public MediaValue getMedia(Long fieldSpecId, Long formId) {
        return findFormFileByFieldSpec(fieldSpecId, formId);
    }

    public MediaValue getMediaByUniqueId(String fieldSpecUniqueId, Long formId) {
        return findFormFileByUniqueId(fieldSpecUniqueId, formId);
    }

    public void deleteMedia(Long fieldSpecId, Long formId) {
        deleteFieldSpecFormFile(fieldSpecId, formId);
    }

    /**
     * True while a not-yet-uploaded row still references the path.
     */
    public boolean isFileUsed(String mediaPath) {
        return isMediaPathPending(mediaPath);
    }

    public void saveMedia(MediaValue formFile) {
        saveFormFile(formFile);
    }

    public void updateProgress(MediaValue formFile) {
        updateDownloadProgress(formFile);
    }

    /**
     * The next finalized form file waiting for upload, or null when none is pending.
     */
    public MediaValue findPendingFile(Long userId) {
        // Passes true, so the 512 KiB size limit does not apply, and userId plays no part in the
        // query.
        return getFirstFinalizedFormFile(true);
    }
}
