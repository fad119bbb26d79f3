/*
 * Keeps the records of files attached to form section fields in the section_files table, one row
 * per field, local form and section instance, and moves the file bytes between the server and
 * local storage. Saves go through upsertSectionFile, which updates by local id, then by field,
 * form and instance, and inserts only when neither matches. downloadMedia streams one file to
 * disk, re-reads its row about once a second to see whether the download is still requested,
 * broadcasts progress and saves the final path. The queue queries join forms so rows of temporary
 * or cancelled forms never appear as pending downloads or uploads. Writes use the shared database
 * and reads use getDatabase, both from DatabaseManager, and one lazily created instance holds the
 * Context every method uses.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single store per process; the synchronized methods all lock this one instance, so saves,
 * progress updates and removals do not interleave with each other.
 */
public class SectionFileStore {
    /**
     * Created by the first getInstance call and then reused for the rest of the process.
     */
    private static SectionFileStore instance;
    /**
     * The context passed to the first getInstance call; contexts passed later are ignored.
     */
    private Context context;

    private SectionFileStore(Context context){
        this.context = context;
    }

    /**
     * Returns the same instance on every call once it exists, so the context argument only matters
     * on the first call.
     */
    public static SectionFileStore getInstance(Context context) {
        if(instance == null) {
            instance = new SectionFileStore(context);
        }
        return instance;
    }

    /**
     * Chooses one of three write paths. Example: a record with local id 7 whose row exists updates
     * row 7; a record with no local id whose field 3, form 10 and instance 0 already match row 12
     * adopts id 12 and updates that row; otherwise a new row is inserted.
     */
    public synchronized void upsertSectionFile(DatabaseWrapper db, Attachment sectionFile) {
        Date now = new Date();
        // Fills the field's unique id from the field text when only the numeric spec id is known,
        // so the record carries the value that findFieldValue matches rows on.
        if(sectionFile.getFieldSpecId() != null && TextUtils.isEmpty(sectionFile.getFieldSpecUniqueId())) {
            SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(context);
            String fieldSpecUniqueId = sectionFieldDao.getFieldText(sectionFile.getFieldSpecId());
            sectionFile.setFieldSpecUniqueId(fieldSpecUniqueId);
        }

        // A local id that no longer has a row in the table falls through to the field, form and
        // instance lookup instead of failing.
        if(sectionFile.getLocalId() != null && hasSectionFile(sectionFile.getLocalId())) {
            db.update("section_files", sectionFile.toContentValues(null), "_id = " +
                    sectionFile.getLocalId(), null);
        } else {
            // This lookup matches on the field's unique id, while the update below selects rows by
            // the numeric field_spec_id.
            MediaValue exSectionFile = findFieldValue(sectionFile.getFieldSpecId(), sectionFile.getLocalFormId(),
                    sectionFile.getSectionInstanceId());
            if(exSectionFile != null) {
                sectionFile.setLocalId(exSectionFile.getLocalId());
                db.update("section_files", sectionFile.toContentValues(null), "field_spec_id = " +
                        sectionFile.getFieldSpecId() + " AND local_form_id = " +
                        sectionFile.getLocalFormId() + " AND section_instance_id = " +
                        sectionFile.getSectionInstanceId(), null);
            } else {
                // The creation time is set only on this insert path; both update paths keep
                // whatever value the record already holds.
                sectionFile.setLocalCreationTime(now);
                long insertId = db.insert("section_files", null, sectionFile.toContentValues(null));
                // Writing the new row id back means the next save of the same object takes the
                // update-by-id path instead of inserting again.
                sectionFile.setLocalId(insertId);
            }
        }
    }
    /**
     * Saves on the shared database; upsertSectionFile is also synchronized, and because the lock
     * is reentrant the nested call does not block.
     */
    public synchronized void saveSectionFile(Attachment sectionFile) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getSharedDatabase();
        upsertSectionFile(dbWrapper, sectionFile);
    }

    /**
     * The value is stored as text; the upload queries compare it with 'true' and 'false', so
     * setting "true" moves the row from the pending-upload queue to the finalized-upload queue.
     */
    public void setFileEditFinalized(Long sectionFileId, String isFinalized) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("file_edit_finalized", isFinalized);
        dbWrapper.update("section_files", values, "_id = " + sectionFileId, null);
    }

    /**
     * Writes only the percentage and media id columns of the row with the record's local id,
     * leaving every other column untouched.
     */
    public synchronized void updateTransferProgress(MediaValue mediaValue) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putInteger(values, "transfer_percentage", mediaValue.getTransferPercentage());
        AppUtils.putLong(values, "media_id", mediaValue.getMediaId());
        dbWrapper.update("section_files", values, "_id = " +
                mediaValue.getLocalId(), null);
    }

    /**
     * Copies every file of one form onto a new form and downloads any that are missing locally
     * first. Returns true at once when the source form has no rows, because getByForm gives null
     * rather than an empty list. Returns false at the first file that cannot be made local; files
     * handled before it have already been copied to the new form.
     */
    public boolean downloadFormMedia(Long localFormId, Long newLocalFormId) {
        List<Attachment> sectionFiles = getByForm(localFormId);
        if(sectionFiles == null) {
            return true;
        }
        for(Attachment sectionFile : sectionFiles) {
            // A file counts as present only when its stored path exists on disk; a missing file or
            // an empty path needs a media id and a successful download, which also stores the path
            // on the object.
            if (!TextUtils.isEmpty(sectionFile.getLocalMediaPath())) {
                File file = new File(sectionFile.getLocalMediaPath());
                if (!file.exists()) {
                    if (sectionFile.getMediaId() == null || !downloadMedia(sectionFile)) {
                        return false;
                    }
                }
            } else if (sectionFile.getMediaId() == null || !downloadMedia(sectionFile)) {
                return false;
            }
            // Clearing the local id makes the save look up or insert a row for the new form
            // instead of overwriting the source row. Clearing the media id marks the copy as not
            // yet uploaded. The copy gets its own file, so removing either form leaves the other's.
            String copyPath = AppUtils.buildFilePath("_" + new File(sectionFile.getLocalMediaPath()).getName(), context);
            AppUtils.copyFile(context, sectionFile.getLocalMediaPath(), copyPath);
            sectionFile.setLocalMediaPath(copyPath);
            sectionFile.setLocalId(null);
            sectionFile.setMediaId(null);
            // Pointing the copy at the new form before saving makes upsert look up that form's
            // field and instance, so a row the new form already has for this field is updated
            // instead of a second one being added.
            sectionFile.setLocalFormId(newLocalFormId);
            // Clearing the request flag and percentage keeps the copy out of the pending-download
            // queue and drops any progress left over from the source row.
            sectionFile.setDownloadRequested(null);
            sectionFile.setTransferPercentage(null);
            saveSectionFile(sectionFile);
        }
        return true;
    }

    /**
     * Same removal as removeFieldValueFrom, run on the shared database.
     */
    public synchronized void removeFieldValue(long fieldSpecId, long localFormId, int sectionInstanceId, boolean deleteFile) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getSharedDatabase();
        removeFieldValueFrom(dbWrapper, fieldSpecId, localFormId, sectionInstanceId, deleteFile);
    }

    /**
     * Only files under the app's media folder are deleted from disk, so paths that point elsewhere
     * are left alone. The row delete matches the form, the field spec id and the section instance,
     * so other section instances of that field in the form are kept.
     */
    public synchronized void removeFieldValueFrom(DatabaseWrapper db, long fieldSpecId, long localFormId, int sectionInstanceId, boolean deleteFile) {
        // Looks the row up first, both to find the file path and to return without deleting
        // anything when the field holds no file.
        MediaValue sectionFile = findFieldValue(fieldSpecId, localFormId, sectionInstanceId);
        if(sectionFile == null) {
            return;
        }
        // With deleteFile false only the row is removed and the file stays on disk.
        if(deleteFile) {
            if (!TextUtils.isEmpty(sectionFile.getLocalMediaPath())
                    && sectionFile.getLocalMediaPath().startsWith(AppUtils.getMediaDirectoryPath())) {
                File file = new File(sectionFile.getLocalMediaPath());
                file.delete();
            }
        }
        // Only the section instance goes in as a bound argument; the form and field ids are
        // numbers concatenated into the clause.
        db.delete("section_files", "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId
                + " AND section_instance_id = ?", new String[]{String.valueOf(sectionInstanceId)});
    }

    /**
     * Deletes the files of every row of the form that lies under the media folder, then every row
     * of the form, using the database passed in by the caller.
     */
    public synchronized void removeFormSections(long localFormId, DatabaseWrapper db) {
        List<Attachment> sectionFiles = getByForm(localFormId);
        if(sectionFiles != null) {
            for (MediaValue formSection : sectionFiles) {
                if (!TextUtils.isEmpty(formSection.getLocalMediaPath())
                        && formSection.getLocalMediaPath().startsWith(AppUtils.getMediaDirectoryPath())) {
                    File file = new File(formSection.getLocalMediaPath());
                    file.delete();
                }
            }
        }
        // Runs even when the form has no rows, in which case nothing matches.
        db.delete("section_files", "local_form_id = " + localFormId, null);
    }

    /**
     * Applies the same presence check as downloadFormMedia without copying anything, and downloads
     * any missing file it can on the way. Returns true when the form has no rows, and false as
     * soon as one file has neither an existing local copy nor a media id that downloads
     * successfully.
     */
    public boolean isMediaReady(Long localFormId) {
        List<Attachment> sectionFiles = getByForm(localFormId);
        if(sectionFiles == null) {
            return true;
        }
        for(Attachment sectionFile : sectionFiles) {
            if (!TextUtils.isEmpty(sectionFile.getLocalMediaPath())) {
                File file = new File(sectionFile.getLocalMediaPath());
                if (!file.exists()) {
                    if (sectionFile.getMediaId() == null || !downloadMedia(sectionFile)) {
                        return false;
                    }
                }
            } else if (sectionFile.getMediaId() == null || !downloadMedia(sectionFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads one file by its media id into the media folder and saves the new path on the
     * record; returns false on failure or cancellation. The request runs synchronously, so this
     * must be called off the main thread.
     */
    private boolean downloadMedia(Attachment sectionFile) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String employeeId = settingsStore.getString("employeeId");
        // The URL is the server base URL plus media/get/<mediaId>/<employeeId>; for media id 42
        // and employee id E7 the path ends in media/get/42/E7, before the common parameters are
        // added.
        Uri.Builder media_url = Uri.parse(context.getString(R.string.server_base_url)).buildUpon();
        String mediaDown = "media/get/" + sectionFile.getMediaId() + "/" + employeeId;
        media_url.appendEncodedPath(mediaDown);
        AppUtils.addCommonParams(context, media_url, true);
        String getUrl = AppUtils.formatUrl(media_url.build().toString(), "");
        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(context);
        // Stores the final URL through ApiResponseDao under a fixed key.
        apiResponseDao.saveResponse("media_download_section_url", getUrl);

        okhttp3.Response response = null;
        OutputStream output = null;
        InputStream input = null;
        String filename = null;
        try {
            okhttp3.OkHttpClient client = AppUtils.getHttpClient(context);
            okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder();
            httpRequestBuilder.url(getUrl);
            okhttp3.Request request = httpRequestBuilder.build();
            SectionFileStore sectionFileStore = SectionFileStore.getInstance(context);

            response = client.newCall(request).execute();
            // A non-success status is turned into an IOException so it takes the same cleanup path
            // as a network error.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected response " + response.code());
            }
            input = response.body().byteStream();
            okhttp3.MediaType contentType = response.body().contentType();
            String mimetype = contentType.type() + "/" + contentType.subtype();
            long contentLength = response.body().contentLength();
            String filenameHeader = response.header("Content-FileName");
            // Only the last name part of the Content-FileName header is used, so a header of
            // a/b/report.pdf saves as report.pdf inside the media folder.
            String headerName = filenameHeader != null ? new File(filenameHeader).getName() : null;
            // An empty name, "." or ".." falls back to a name built from the media id and the
            // content subtype.
            if (headerName != null && !headerName.isEmpty()
                    && !".".equals(headerName) && !"..".equals(headerName)) {
                filename = AppUtils.getMediaPathFromFileName(context, headerName);
            } else {
                filename = AppUtils.getMediaPathFromMediaId(context, sectionFile.getMediaId(), contentType.subtype());
            }
            // Creates the target folder when it does not exist yet, since opening the output
            // stream requires the folder to be there.
            File filePath = new File(new File(filename).getParent());
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            output = new FileOutputStream(filename);

            // The file is copied in 64 KiB chunks and total counts the bytes written, which later
            // becomes the stored file size.
            byte data[] = new byte[65536];
            int count;
            long total = 0;
            int progress;
            long initialCurTime = System.currentTimeMillis();
            while ((count = input.read(data, 0, data.length)) != -1) {
                output.write(data, 0, count);
                total += count;
                long currentTime = System.currentTimeMillis();
                // Only when more than 1000 ms have passed since the download started does a chunk
                // lead to the request check and a progress update.
                if (currentTime-initialCurTime > 1000) {
                    Attachment storedFile = sectionFileStore.findById(sectionFile.getLocalId());
                    Boolean downloadRequested = storedFile.getDownloadRequested();
                    // The record is re-read from the database so that a cancel made elsewhere is
                    // seen. Once the transfer is no longer requested, the method returns false with
                    // nothing saved. The path is cleared only on the in-memory object, and the
                    // partly written file is deleted.
                    if(downloadRequested == null || !downloadRequested) {
                        // download no longer requested: stop without keeping the partial file path
                        sectionFile.setLocalMediaPath(null);
                        new File(filename).delete();
                        return false;
                    }
                    // OkHttp reports a length of -1 when the server sends none, so in that case no
                    // percentage is computed or broadcast, though the cancel check still runs.
                    if (contentLength > 0) {
                        // Percentage of bytes received so far: 300000 of 1200000 bytes gives 25.
                        progress = (int) ((double) (total * 100) / contentLength);
                        sectionFile.setTransferPercentage(progress);
                        // Persists the percentage (and the unchanged media id) so other readers of
                        // the row see progress.
                        sectionFileStore.updateTransferProgress(sectionFile);
                        // Local broadcast with action download_progress carrying the row id, field
                        // spec id and percentage, for receivers inside this app.
                        Intent intent = new Intent();
                        intent.setAction("download_progress");
                        intent.putExtra("localId", sectionFile.getLocalId());
                        intent.putExtra("fieldSpecId", sectionFile.getFieldSpecId());
                        intent.putExtra("percentage", progress);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
            // The closing broadcast repeats the percentage last set on the object, which is not
            // necessarily 100 and may be whatever the record held before the download if no
            // progress update ran.
            Intent intent = new Intent();
            intent.setAction("download_progress");
            intent.putExtra("localId", sectionFile.getLocalId());
            intent.putExtra("fieldSpecId", sectionFile.getFieldSpecId());
            intent.putExtra("percentage", sectionFile.getTransferPercentage());
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            sectionFile.setLocalMediaPath(filename);
            sectionFile.setFileSize(total);
            sectionFile.setMimeType(mimetype);

            // Clearing the request flag and storing a path takes the row out of
            // queryPendingDownloads, which needs a null path and download_requested = 'true'.
            sectionFile.setDownloadRequested(null);
            sectionFile.setTransferPercentage(null);

            // The record normally has a local id here, so the save takes the update-by-id path.
            sectionFileStore.saveSectionFile(sectionFile);
            return true;
        } catch (IOException e) {
            sectionFile.setTransferPercentage(null);
            sectionFile.setLocalMediaPath(null);
            saveSectionFile(sectionFile);
            if(filename != null) {
                File file = new File(filename);
                file.delete();
            }
        } finally {
            // Closing here also covers the early return after a cancel, where the output stream is
            // still open.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {}
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {}
            }
        }
        // Reached only after an IOException was handled above.
        return false;
    }

    /**
     * True when a row with this _id exists, found by counting matches.
     */
    public boolean hasSectionFile(long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.rawQuery("SELECT COUNT(_id) AS count FROM section_files WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolves the field spec id to its unique id text and returns the first row for that field,
     * form and section instance, or null when there is none.
     */
    public Attachment findFieldValue(long fieldSpecId, long localFormId, int sectionInstanceId) {
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(context);
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            String fieldUniqueId = sectionFieldDao.getFieldText(fieldSpecId);
            cursor = dbWrapper.query("section_files", EffortProvider.SectionFiles.ALL_COLUMNS,
                    "field_spec_unique_id = '" + fieldUniqueId + "' AND local_form_id = " +
                            localFormId + " AND section_instance_id = " +
                            sectionInstanceId, null, null, null, null);
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                return sectionFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts the form's rows, or only those that already have a media id when uploadedOnly is set.
     * Any exception while querying returns 0, the same answer as a form with no files.
     */
    public long countSectionFiles(Long localFormId, boolean uploadedOnly) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            String whereAnd = "";
            if(uploadedOnly) {
                whereAnd = " AND media_id IS NOT NULL";
            }
            cursor = dbWrapper.rawQuery("SELECT COUNT(_id) AS count FROM section_files WHERE local_form_id = " + localFormId + whereAnd, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch(Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the row with this _id loaded into a new record, or null when there is none.
     */
    public Attachment findById(long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("section_files", EffortProvider.SectionFiles.ALL_COLUMNS,
                    "_id = " + id, null, null, null, null);
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                return sectionFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row carrying this media id, or null when no row has it.
     */
    public Attachment findByMediaId(long mediaId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("section_files", EffortProvider.SectionFiles.ALL_COLUMNS,
                    "media_id = " + mediaId, null, null, null, null);
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                return sectionFile;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Lists location records for uploaded section files created at or before the given time whose
     * locations are finalized. Times are compared as text, so the argument must use the same
     * format as the stored columns. Returns null, not an empty list, when nothing matches.
     */
    public List<LocationRecord> findMediaWithLocations(String latestUploadedLocalCreationTime) {
        Cursor cursor = null;
        List<LocationRecord> locations = null;
        try {
            cursor = AppUtils.queryMediaWithLocations("section_files.media_id IS NOT NULL AND section_files.local_creation_time<='"
                    + latestUploadedLocalCreationTime + "' AND ((locations.local_creation_time <='"
                    + latestUploadedLocalCreationTime
                    + "' OR locations.local_modification_time IS NULL ) AND locations.location_finalized = 'true')",
                    null, "section_files._id", context, 12);
            if (cursor.getCount() > 0) {
                locations = new ArrayList<LocationRecord>(cursor.getCount());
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
     * Returns null both when no row has this id and when the row's media id is NULL, so callers
     * cannot tell those cases apart.
     */
    public Long getMediaId(long localFileId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("section_files", new String[]{"media_id"},
                    "_id = " + localFileId, null, null, null, null);
            if (cursor.moveToNext()) {
                if(cursor.isNull(0)) {
                    return null;
                } else {
                    return cursor.getLong(0);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The oldest pending download by row id, or null when the queue is empty.
     */
    public Attachment getFirstPendingDownload() {
        List<Attachment> pendingDownloads = getPendingDownloads();
        if(pendingDownloads != null && pendingDownloads.size() > 0) {
            if (pendingDownloads.size() > 0) {
                return pendingDownloads.get(0);
            }
        }
        return null;
    }

    /**
     * The finalized upload with the highest upload_priority, ties going to the lowest row id, or
     * null when none is waiting.
     */
    public Attachment getFirstFinalizedUpload(boolean largeFilesAllowed) {
        List<Attachment> finalizedUploads = getFinalizedUploads(largeFilesAllowed);
        if(finalizedUploads != null && finalizedUploads.size() > 0) {
            if (finalizedUploads.size() > 0) {
                return finalizedUploads.get(0);
            }
        }
        return null;
    }

    /**
     * Rows waiting for download across all forms, in row id order; returns null rather than an
     * empty list when there are none.
     */
    public List<Attachment> getPendingDownloads() {
        Cursor cursor = null;
        List<Attachment> sectionFileList = null;
        try {
            cursor = queryPendingDownloads(null);
            if(cursor.getCount() > 0) {
                sectionFileList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                sectionFileList.add(sectionFile);
            }
            return sectionFileList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike the other list methods this returns an empty list when nothing matches. Passing false
     * for uploadAll leaves out files of 512 KiB and larger unless their upload was requested.
     */
    public List<Attachment> getPendingUploads(boolean uploadAll) {
        Cursor cursor = null;
        List<Attachment> sectionFileList = new ArrayList<>();
        try {
            cursor = queryPendingUploads(null, uploadAll);
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                sectionFileList.add(sectionFile);
            }
            return sectionFileList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finalized uploads in priority order; returns null when there are none.
     */
    public List<Attachment> getFinalizedUploads(boolean uploadAll) {
        Cursor cursor = null;
        List<Attachment> sectionFileList = null;
        try {
            cursor = queryFinalizedUploads(null, uploadAll);
            if(cursor.getCount() > 0) {
                sectionFileList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                sectionFileList.add(sectionFile);
            }
            return sectionFileList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All rows of one form in table order; null when the form has no rows, which
     * downloadFormMedia, isMediaReady and removeFormSections each check for.
     */
    public List<Attachment> getByForm(long localFormId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        List<Attachment> sectionFileList = null;
        try {
            cursor = dbWrapper.query("section_files", EffortProvider.SectionFiles.ALL_COLUMNS,
                    "local_form_id = " + localFormId,
                    null, null, null, null);
            if(cursor.getCount() > 0) {
                sectionFileList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attachment sectionFile = new Attachment();
                sectionFile.load(cursor, context);
                sectionFileList.add(sectionFile);
            }
            return sectionFileList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts files of forms that are not deleted, not drafts and not temporary, where the file has
     * no media id or has media id -1 while a local path is set. deleted and draft treat NULL like
     * 'false', but temporary must be exactly 'false'.
     */
    public int countMissingMedia() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.rawQuery("SELECT COUNT(sf._id) FROM section_files sf JOIN forms f ON " +
                    "sf.local_form_id = f._id WHERE (f.deleted = 'false' OR f.deleted IS NULL) AND (f. " +
                    "draft IS NULL OR f.draft = 'false') AND f.temporary = 'false' AND (sf.media_id " +
                    "IS NULL OR sf.media_id = '' OR (sf.media_id = -1 AND sf.local_media_path " +
                    "IS NOT NULL))", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Uses the same conditions as the pending-download queue, narrowed to one form when
     * localFormId is not null.
     */
    public boolean hasPendingDownloads(Context context, Long localFormId) {
        Cursor cursor = null;
        try {
            cursor = queryPendingDownloads(localFormId);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the form has a pending download or a finalized upload waiting; the download check
     * runs first and short-circuits the upload query.
     */
    public boolean hasPendingTransfers(Context context, Long localFormId, boolean uploadAll) {
        return hasPendingDownloads(context, localFormId) || hasFinalizedUploads(context, localFormId, uploadAll);
    }

    /**
     * Uses the finalized-upload conditions, including the size limit when uploadAll is false.
     */
    public boolean hasFinalizedUploads(Context context, Long localFormId, boolean uploadAll) {
        Cursor cursor = null;
        try {
            cursor = queryFinalizedUploads(localFormId, uploadAll);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matching on both the row id and the media id means a row whose media id has changed is not
     * counted. Once the count reaches 5, for example going from 4 to 5, queryPendingDownloads
     * stops returning the row.
     */
    public void incrementDownloadFailure(Long localId, Long mediaId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getSharedDatabase();
        dbWrapper.execSql("UPDATE section_files SET media_download_failure_count = " +
                "media_download_failure_count + 1 WHERE _id = " + localId + " AND media_id = " + mediaId);
    }

    /**
     * A row is pending download when it has a media id but no local path, the download was
     * requested, and fewer than 5 attempts have failed.
     */
    private Cursor queryPendingDownloads(Long localFormId) {
        String whereClause = "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true'";
        if(localFormId != null) {
            whereClause += " AND local_form_id = " + localFormId;
        }
        whereClause += " AND media_download_failure_count < 5";
        return querySectionFiles(whereClause, null, "section_files._id");
    }

    /**
     * True when any row of the form has an empty or NULL media id, meaning at least one file has
     * not been uploaded yet.
     */
    public synchronized boolean hasUnsetMedia(Long localFormId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = dbWrapper.rawQuery("SELECT COUNT(_id) FROM section_files WHERE (media_id = '' OR " +
                    "media_id IS NULL) AND local_form_id = " + localFormId, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Pending uploads have a local file and no media id while the edit is not yet finalized.
     * Without allowLarge, only files under 524288 bytes (512 KiB) or with upload_requested set
     * qualify; a 600000-byte file without a request is held back.
     */
    private Cursor queryPendingUploads(Long localFormId, boolean allowLarge) {
        String whereClause = "local_media_path IS NOT NULL AND media_id IS NULL AND (file_edit_finalized = 'false' OR file_edit_finalized IS NULL)";
        if(localFormId != null) {
            whereClause += " AND local_form_id = " + localFormId;
        }
        if(!allowLarge) {
            whereClause += " AND (file_size < 524288 OR upload_requested = 'true')";
        }
        // Higher upload_priority comes first, and rows of equal priority keep row id order.
        return querySectionFiles(whereClause, null, "upload_priority DESC, section_files._id");
    }

    /**
     * Same conditions as queryPendingUploads except the edit must be finalized.
     */
    private Cursor queryFinalizedUploads(Long localFormId, boolean allowLarge) {
        String whereClause = "local_media_path IS NOT NULL AND media_id IS NULL AND file_edit_finalized = 'true'";
        if(localFormId != null) {
            whereClause += " AND local_form_id = " + localFormId;
        }
        if(!allowLarge) {
            whereClause += " AND (file_size < 524288 OR upload_requested = 'true')";
        }
        return querySectionFiles(whereClause, null, "upload_priority DESC, section_files._id");
    }

    /**
     * Every queue query goes through this join, so rows of temporary forms, and of forms marked
     * cancelled, are never returned.
     */
    private Cursor querySectionFiles(String whereClause, String[] selectionArgs, String sortOrder) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper dbWrapper = dbManager.getDatabase();
        QueryHelper qh = new QueryHelper();
        // A cancelled value of NULL counts as not cancelled, while temporary must be exactly
        // 'false' for the row to be kept.
        qh.setTables("section_files JOIN forms ON section_files.local_form_id = forms._id AND forms.temporary = 'false' AND (forms.cancelled IS NULL OR forms.cancelled = 'false')");
        String[] projection = new String[EffortProvider.SectionFiles.ALL_COLUMNS.length];
        // Each column is prefixed with section_files because forms also has an _id column, so
        // unqualified names could be ambiguous in the join.
        for(int i = 0; i < EffortProvider.SectionFiles.ALL_COLUMNS.length; i++) {
            projection[i] = "section_files." + EffortProvider.SectionFiles.ALL_COLUMNS[i];
        }
        return qh.query(dbWrapper, projection, whereClause, selectionArgs, null, null, sortOrder);
    }

    /**
     * Same lookup as findById; a null id fails when it is unboxed to long.
     */
    public Attachment getById(Long id) {
        return findById(id);
    }

    /**
     * Same write as updateTransferProgress: only the percentage and media id columns.
     */
    public void updateProgress(Attachment sectionFile) {
        updateTransferProgress(sectionFile);
    }

    /**
     * True while some section file points at this local file but has no media id yet.
     */
    public synchronized boolean isFileUsed(String mediaPath) {
        // The path is bound as an argument, so any characters in it are matched literally.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM section_files WHERE local_media_path = ? AND media_id IS NULL",
                    new String[]{mediaPath});
            // COUNT always returns one row, so moving to it and reading column 0 is enough.
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The next finalized section file waiting for upload, or null when none is pending.
     */
    public Attachment findPendingFile(Long userId) {
        // Looks across all forms with large files allowed, so the size limit does not apply.
        return getFirstFinalizedUpload(true);
    }

    /**
     * The section file that holds the given media; the field id and instance name the field that
     * asks for it.
     */
    public Attachment getMediaFile(Long fieldId, Long mediaId, Integer sectionInstanceId) {
        // Only the media id decides which row is returned; the first row carrying it wins.
        return findByMediaId(mediaId);
    }
}
