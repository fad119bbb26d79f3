/*
 * Persists note records in the notes table and answers the sync layer's questions about which
 * notes need creating, updating, media upload or media download. saveNote is the central write: it
 * first tries an insert that ignores conflicts, and if that does not apply it updates the stored
 * row by local _id or by remote_id, merging timestamps and the remote id from the stored copy.
 * Writes are synchronized on the singleton and go through getSharedDatabase, while reads use
 * getDatabase. Selection queries come from queryNotes, whose inner join with jobs drops notes
 * without a job row, or from queryNotesWithLocations, whose left joins filter on the note's
 * purpose-2 location. Most list getters return null rather than an empty list when nothing
 * matches.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.ArticleMediaRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteStore {
    /**
     * The Context from the first getInstance call; later calls do not replace it.
     */
    private Context context;
    private static NoteStore instance;

    private NoteStore(Context context) {
        this.context = context;
    }

    public static NoteStore getInstance(Context context) {
        if (instance == null) {
            instance = new NoteStore(context);
        }

        return instance;
    }

    /**
     * Returns 1 after an insert, otherwise the number of rows updated. It returns 0 when no path
     * applies or the overwrite restriction blocks the update. The restriction, when non-empty,
     * lets an update through only if the stored local_modification_time sorts strictly before the
     * given string, so a row edited locally after that moment is left alone.
     */
    public synchronized int saveNote(ArticleMediaRecord note, String overwriteRestrictionLocalModificationTime) {
        int numUpdated = 0;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();

        String localModificationTimeRestrictMsg = "";

        if (!TextUtils.isEmpty(overwriteRestrictionLocalModificationTime)) {
            // The value is quoted into the SQL and compared as text, so it must use the same
            // format as the stored times.
            localModificationTimeRestrictMsg = " AND local_modification_time < '" + overwriteRestrictionLocalModificationTime + "'";
        }

        // Links a note that arrives with only a job remote id to the local job row before it is
        // stored. The lookup may still leave it null.
        if (note.getLocalJobId() == null && note.getJobRemoteId() != null) {
            JobsDao jobsDao = JobsDao.getInstance(context);
            note.setLocalJobId(jobsDao.getLocalIdByRemoteId(note.getJobRemoteId()));
        }

        // Both timestamps are set to now for the insert attempt; the update paths restore the
        // caller's values first, so the null checks below fall back to the stored row.
        Date now = new Date();
        // The caller's times are kept so the update branches can put them back after the insert
        // attempt overwrote them with now.
        Date givenCreationTime = note.getLocalCreationTime();
        Date givenModificationTime = note.getLocalModificationTime();
        note.setLocalCreationTime(now);
        note.setLocalModificationTime(now);
        // With CONFLICT_IGNORE, a row that violates a constraint is skipped instead of raising an
        // error, and the result is taken as -1.
        long rowId = databaseWrapper.insertWithOnConflict("notes", null,
                note.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

        // The insert counts only when the note had no id or the new row id matches it. For
        // example, a new note with a null id that gets row 17 ends with id 17, and the method
        // returns 1.
        if (rowId != -1 && (note.getId() == null || AppUtils.matchesId(note.getId(), rowId))) {
            note.setId(rowId);
            numUpdated = 1;
        } else if (note.getId() != null && hasNote(note.getId())) {
            note.setLocalCreationTime(givenCreationTime);
            note.setLocalModificationTime(givenModificationTime);
            ArticleMediaRecord oldNote = getNoteById(note.getId());
            // A caller that sends no creation time keeps the stored one.
            if (note.getLocalCreationTime() == null) {
                note.setLocalCreationTime(oldNote.getLocalCreationTime());
            }
            // A change to type, size, media path or text sets the modification time to now, even
            // over a time the caller supplied. With no change, the caller's time is used, or else
            // the stored one when the caller's is null.
            if (isNoteChanged(note, oldNote)) {
                note.setLocalModificationTime(new Date());
            }
            if (note.getLocalModificationTime() == null) {
                note.setLocalModificationTime(oldNote.getLocalModificationTime());
            }
            // A known remote id is carried over so an update without one does not erase the server
            // link.
            if (note.getRemoteId() == null && oldNote.getRemoteId() != null) {
                note.setRemoteId(oldNote.getRemoteId());
            }
            numUpdated = databaseWrapper.update("notes", note.toContentValues(null),
                    "_id = " + note.getId() + localModificationTimeRestrictMsg, null);

        } else if (note.getRemoteId() != null && hasNoteWithRemoteId(note.getRemoteId())) {
            note.setLocalCreationTime(givenCreationTime);
            note.setLocalModificationTime(givenModificationTime);
            ArticleMediaRecord oldNote = getNoteByRemoteId(note.getRemoteId());
            if (note.getLocalCreationTime() == null) {
                note.setLocalCreationTime(oldNote.getLocalCreationTime());
            }
            if (isNoteChanged(note, oldNote)) {
                note.setLocalModificationTime(new Date());
            }
            if (note.getLocalModificationTime() == null) {
                note.setLocalModificationTime(oldNote.getLocalModificationTime());
            }
            // Every row with this remote id is updated, subject to the same time restriction.
            numUpdated = databaseWrapper.update("notes", note.toContentValues(null),
                    "remote_id = " + note.getRemoteId() + localModificationTimeRestrictMsg, null);
        }
        return numUpdated;
    }

    /**
     * The flag is stored as the given text; the upload queries compare it with 'true', so this
     * moves a note between the unfinalized and finalized upload queues.
     */
    public synchronized void setFileEditFinalized(long noteId, String finalized) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("file_edit_finalized", finalized);
        databaseWrapper.update("notes", updateValues, "_id = " + noteId, null);
    }

    /**
     * Writes only transfer_percentage, media_id and dirty. The new modification time is stored
     * only when dirty is true, although the in-memory note gets it in every case.
     */
    public synchronized void updateTransferState(ArticleMediaRecord note) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        note.setLocalModificationTime(new Date());
        ContentValues updateValues = new ContentValues();
        AppUtils.putIntValue(updateValues, "transfer_percentage", note.getTransferPercentage());
        AppUtils.putLongValue(updateValues, "media_id", note.getMediaId());
        if (note.isDirty() != null) {
            AppUtils.putBooleanValue(updateValues, "dirty", note.isDirty());
            if (note.isDirty()) {
                AppUtils.putDateValue(updateValues, "local_modification_time", note.getLocalModificationTime());
            }
        }
        databaseWrapper.update("notes", updateValues, "_id = " + note.getId(), null);
    }

    /**
     * Clears download requests on every note before flagging this one, so uploads and downloads
     * are not requested at the same time. Setting upload_requested also lets a file of 524288
     * bytes or more pass the size filter of the upload queries.
     */
    public synchronized void requestUpload(long noteId) {
        resetDownloadRequests();

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("upload_requested", "true");

        // Uploads are ordered by priority descending, so the latest request goes first
        updateValues.put("upload_priority", Long.valueOf(System.currentTimeMillis()));

        databaseWrapper.update("notes", updateValues, "_id = " + noteId, null);
    }

    public synchronized void resetDownloadRequests() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("download_requested", "false");

        // A null where clause updates every row in the table.
        databaseWrapper.update("notes", updateValues, null, null);
    }

    /**
     * Copies rather than moves: each note of the former job is saved again with its id and remote
     * id cleared, so saveNote takes the insert path and creates a new row under jobId. The
     * original rows stay in place. The copies are marked temporary, which keeps them out of every
     * query that requires temporary = 'false', and they remember the former job.
     */
    public void moveNotesToJob(long jobId, long formerJobId) {
        List<ArticleMediaRecord> notes = getNotesForJob(formerJobId);
        if (notes != null && notes.size() > 0) {
            for (ArticleMediaRecord note : notes) {
                note.setFormerJobId(formerJobId);
                note.setLocalJobId(jobId);
                note.setId(null);
                note.setRemoteId(null);
                note.setTemporary(Boolean.TRUE);
                saveNote(note, null);
            }
        }
    }

    /**
     * deleteByPurpose2 runs with the note id before the note row goes. The remote id is read first
     * because it cannot be looked up once the row is deleted, and the deletion is logged only when
     * a row was actually removed.
     */
    public synchronized void deleteNote(long id, String reason) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        locationsDao.deleteByPurpose2(id);
        Long remoteId = getRemoteId(id);
        int rowsDeleted = databaseWrapper.delete("notes", "_id = " + id, null);
        if (rowsDeleted > 0) {
            AppUtils.logDeletion(context, "Notes Deletion", id, remoteId, reason);
        }
    }

    /**
     * Each deleteNote call re-enters the monitor already held here, which Java's synchronized
     * allows, while the cursor over the read handle stays open.
     */
    public synchronized void deleteNotesForJob(long jobId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();

        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query("notes", new String[]{"_id"},
                    "local_job_id = " + jobId, null, null, null, null);
            while (cursor.moveToNext()) {
                long noteId = cursor.getLong(0);
                deleteNote(noteId, "Deleting notes");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds notes never sent to the server that were created at or before the timestamp. The
     * note's location must either be absent or be finalized and created no later. The left join
     * yields one row per matching location, and the result is null when nothing matches.
     */
    public List<ArticleMediaRecord> getNewNotesBefore(String timestamp) {
        List<ArticleMediaRecord> newNotes = null;
        Cursor cursor = null;
        try {
            cursor = queryNotesWithLocations(
                    "notes.remote_id IS NULL" +
                            " AND notes.local_creation_time <='" + timestamp + "' AND notes.temporary = 'false'" +
                            " AND ((locations.local_creation_time <='" + timestamp + "' OR locations.local_creation_time IS NULL )" +
                            " AND (location_finalized = 'true' OR location_finalized IS NULL))",
                    null,
                    "notes.local_creation_time");
            // The list is created only when rows exist, so an empty result stays null and the loop
            // body never runs.
            if (cursor.getCount() > 0) newNotes = new ArrayList<ArticleMediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                ArticleMediaRecord newNote = new ArticleMediaRecord();
                newNote.populateFromCursor(cursor, context);
                newNotes.add(newNote);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newNotes;
    }

    /**
     * Reads the notes table directly with no join and no temporary filter, so temporary copies of
     * a job's notes are included. Returns null when the job has none.
     */
    public List<ArticleMediaRecord> getNotesForJob(long jobId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();

        Cursor cursor = null;
        List<ArticleMediaRecord> notes = null;
        try {
            cursor = databaseWrapper.query("notes", EffortProvider.NotesColumns.columns,
                    "local_job_id = " + jobId, null, null, null, null);
            if (cursor.getCount() > 0) notes = new ArrayList<ArticleMediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Finds notes already on the server that are dirty and were modified at or before the
     * timestamp, with the same location conditions as getNewNotesBefore but using modification
     * times. Returns null when none match.
     */
    public List<ArticleMediaRecord> getModifiedNotesBefore(String timeStamp) {
        List<ArticleMediaRecord> modifiedNotes = null;
        Cursor cursor = null;
        try {
            cursor = queryNotesWithLocations(
                    "notes.remote_id IS NOT NULL" +
                            " AND notes.local_modification_time <='" + timeStamp + "' AND notes.temporary = 'false' AND notes.dirty = 'true'" +
                            " AND ((locations.local_modification_time <='" + timeStamp + "' OR locations.local_modification_time IS NULL )" +
                            "  AND (location_finalized = 'true' OR location_finalized IS NULL))",
                    null,
                    "notes.local_creation_time");
            if (cursor.getCount() > 0) modifiedNotes = new ArrayList<ArticleMediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                ArticleMediaRecord modifiedNote = new ArticleMediaRecord();
                modifiedNote.populateFromCursor(cursor, context);
                modifiedNotes.add(modifiedNote);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return modifiedNotes;
    }

    /**
     * Returns the head of the download queue, which is the oldest note by local creation time, or
     * null.
     */
    public ArticleMediaRecord getFirstDownloadableNote() {
        List<ArticleMediaRecord> notes = getNotesToDownload();
        if (notes != null && notes.size() > 0 && notes.size() > 0) {
            return notes.get(0);
        }
        return null;
    }

    /**
     * Returns the head of the finalized upload queue: the highest upload_priority first, and among
     * equal priorities the oldest note.
     */
    public ArticleMediaRecord getFirstFinalizedNoteForUpload(boolean ignorePriorities) {
        List<ArticleMediaRecord> notes = getFinalizedNotesToUpload(ignorePriorities);
        if (notes != null && notes.size() > 0 && notes.size() > 0) {
            return notes.get(0);
        }
        return null;
    }

    public ArticleMediaRecord getNoteById(Long noteId) {
        // A null id returns null without querying.
        if (noteId == null) return null;
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query("notes", EffortProvider.NotesColumns.columns, "_id = " + noteId, null, null, null, null);
            if (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                return note;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When several rows share the remote id, the first row the cursor returns is used.
     */
    public ArticleMediaRecord getNoteByRemoteId(long remoteId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query("notes", EffortProvider.NotesColumns.columns, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                return note;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<ArticleMediaRecord> getNotesToDownload() {
        List<ArticleMediaRecord> notes = null;
        Cursor cursor = null;
        try {
            cursor = queryNotesToDownload(null);
            if (cursor.getCount() > 0) notes = new ArrayList<ArticleMediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Unlike the other list getters, this one returns an empty list rather than null when nothing
     * matches.
     */
    public List<ArticleMediaRecord> getNotesToUpload(boolean ignorePriorities) {
        List<ArticleMediaRecord> notes = new ArrayList<ArticleMediaRecord>();
        Cursor cursor = null;
        try {
            cursor = queryUnfinalizedNotes(null, ignorePriorities);
            while (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    public List<ArticleMediaRecord> getFinalizedNotesToUpload(boolean ignorePriorities) {
        List<ArticleMediaRecord> notes = null;
        Cursor cursor = null;
        try {
            cursor = queryFinalizedNotesToUpload(null, ignorePriorities);
            if (cursor.getCount() > 0) notes = new ArrayList<ArticleMediaRecord>(cursor.getCount());
            while (cursor.moveToNext()) {
                ArticleMediaRecord note = new ArticleMediaRecord();
                note.populateFromCursor(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    public Long getRemoteId(Long localId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT remote_id FROM notes WHERE _id = " +
                    localId,
                    null);
            // The isNull check keeps a NULL remote_id from being read by getLong as 0; such a row
            // gives null, as a missing row does.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * A null jobId checks the download queue across all jobs; otherwise only that job's notes
     * count.
     */
    public boolean hasPendingDownloads(Context context, Long jobId) {
        boolean hasDownloads = false;
        Cursor cursor = null;
        try {
            cursor = queryNotesToDownload(jobId);
            int hopesCount = cursor.getCount();
            hasDownloads = hopesCount > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasDownloads;
    }

    public boolean hasPendingUploads(Context context, Long jobId, boolean ignorePriorities) {
        return hasPendingDownloads(context, jobId) || hasFinalizedUploads(context, jobId, ignorePriorities);
    }

    /**
     * A null jobId checks every job; ignorePriorities drops the size-or-requested filter.
     */
    public boolean hasFinalizedUploads(Context context, Long jobId, boolean ignorePriorities) {
        boolean hasUploads = false;
        Cursor cursor = null;
        try {
            cursor = queryFinalizedNotesToUpload(jobId, ignorePriorities);
            int hopesCount = cursor.getCount();
            hasUploads = hopesCount > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasUploads;
    }

    /**
     * True when any non-temporary note whose location is absent or finalized is either not yet on
     * the server, or on the server, dirty and file-edit finalized. Unlike the time-bounded
     * getters, there is no timestamp limit.
     */
    public boolean hasUnsyncedNotes() {
        Cursor cursor = null;
        try {
            cursor = queryNotesWithLocations(
                    "notes.temporary = 'false'" +
                            " AND (location_finalized = 'true' OR location_finalized IS NULL)" +
                            " AND (" +
                            "notes.remote_id IS NULL" +
                            " OR (" +
                            "notes.remote_id IS NOT NULL AND notes.dirty = 'true'" +
                            " AND notes.file_edit_finalized = 'true'" +
                            ")" +
                            ")",
                    null, null);
            int hopesCount = cursor.getCount();
            return hopesCount > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The media_id condition means a failure recorded after the note's media changed does not
     * count against the new media. Once the count reaches 5, the note drops out of
     * queryNotesToDownload.
     */
    public void incrementDownloadFailureCount(Long noteId, Long mediaId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        databaseManager.getSharedDatabase().execSql("UPDATE notes"
                + " SET media_download_failure_count = media_download_failure_count + 1"
                + " WHERE _id = " + noteId + " AND media_id = " + mediaId);
    }

    /**
     * The path is bound as a parameter. COUNT(*) always yields exactly one row, so reading column
     * 0 after moveToNext works even when nothing matches.
     */
    public synchronized boolean hasUnuploadedMedia(String mediaPath) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(*) FROM notes WHERE local_media_path = ? " +
                    " AND media_id IS NULL", new String[]{mediaPath});
            cursor.moveToNext();
            int count = cursor.getInt(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasNotesForJob(long jobId) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) AS count FROM notes WHERE local_job_id = " + jobId, null);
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
     * Like hasNotesForJob and hasNoteWithRemoteId, this relies on COUNT returning a single row,
     * with 0 when no row matches.
     */
    public boolean hasNote(long noteId) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) AS count FROM notes WHERE _id = " + noteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasNoteWithRemoteId(long remoteId) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(remote_id) AS count FROM notes WHERE remote_id = " + remoteId, null);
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
     * Compares only type, file size, media path and text; job, times and transfer state are
     * ignored. Two nulls count as unchanged, and exactly one null counts as changed.
     */
    public boolean isNoteChanged(ArticleMediaRecord newNoteRecord, ArticleMediaRecord oldNoteRecord) {
        if (newNoteRecord == null && oldNoteRecord == null) return false;
        if (newNoteRecord == null || oldNoteRecord == null) return true;
        if (!AppUtils.areEqual(newNoteRecord.getNoteType(), oldNoteRecord.getNoteType())
                || !AppUtils.areEqual(newNoteRecord.getFileSize(), oldNoteRecord.getFileSize())
                || !TextUtils.equals(newNoteRecord.getMediaPath(), oldNoteRecord.getMediaPath())
                || !TextUtils.equals(newNoteRecord.getNoteText(), oldNoteRecord.getNoteText())) {
            return true;
        }
        return false;
    }

    /**
     * Selects notes whose media exists on the server (media_id set) but not locally, with
     * note_type other than 0, that were explicitly requested, are not temporary and have failed
     * fewer than 5 times. Oldest first.
     */
    private Cursor queryNotesToDownload(Long jobId) {
        String where = "local_media_path IS NULL"
                + " AND media_id IS NOT NULL"
                + " AND note_type != 0"
                + " AND download_requested = 'true'"
                + " AND notes.temporary = 'false'"
                + " AND media_download_failure_count < 5"
                + ((jobId == null) ? "" : (" AND local_job_id = " + jobId));
        return queryNotes(where, null, "notes.local_creation_time");
    }

    /**
     * Selects notes with a local file not yet uploaded whose file edit is not finalized. Unless
     * ignorePriorities is set, a file of 600000 bytes is left out until requestUpload sets
     * upload_requested, while one of 1000 bytes is included.
     */
    private Cursor queryUnfinalizedNotes(Long jobId, boolean ignorePriorities) {
        String where = "local_media_path IS NOT NULL"
                + " AND media_id IS NULL"
                + " AND note_type != 0"
                + " AND (file_edit_finalized = 'false'"
                + " OR file_edit_finalized IS NULL)"
                + " AND notes.temporary = 'false'"
                + ((jobId == null) ? "" : (" AND local_job_id = " + jobId))
                + (ignorePriorities ? "" : " AND (file_size < 524288 OR upload_requested = 'true')");
        return queryNotes(where, null, "upload_priority DESC, notes.local_creation_time");
    }

    /**
     * Same as queryUnfinalizedNotes except that file_edit_finalized must be 'true', which makes
     * these notes ready for upload.
     */
    private Cursor queryFinalizedNotesToUpload(Long jobId, boolean ignorePriorities) {
        String where = "local_media_path IS NOT NULL"
                + " AND media_id IS NULL"
                + " AND note_type != 0"
                + " AND file_edit_finalized = 'true'"
                + " AND notes.temporary = 'false'"
                + ((jobId == null) ? "" : (" AND local_job_id = " + jobId))
                + (ignorePriorities ? "" : " AND (file_size < 524288 OR upload_requested = 'true')");
        return queryNotes(where, null, "upload_priority DESC, notes.local_creation_time");
    }

    /**
     * The left joins keep notes that have no location or no job. In that case the location columns
     * are NULL, which the IS NULL alternatives in callers accept.
     */
    private Cursor queryNotesWithLocations(String where, String[] params, String orderBy) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        // Locations with purpose 2 belong to notes
        queryHelper.setTables("notes LEFT JOIN jobs ON notes.local_job_id = jobs._id"
                + " LEFT JOIN locations ON purpose = 2 AND for_id = notes._id");
        // Columns are prefixed with notes. because jobs and locations share names such as _id and
        // local_creation_time.
        String[] prefixedColumns = new String[EffortProvider.NotesColumns.columns.length];
        for (int i = 0; i < EffortProvider.NotesColumns.columns.length; i++) {
            prefixedColumns[i] = "notes." + EffortProvider.NotesColumns.columns[i];
        }
        return queryHelper.query(databaseWrapper, prefixedColumns, where, params, null, null, orderBy);
    }

    private Cursor queryNotes(String where, String[] params, String orderBy) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        // The inner join drops any note whose local_job_id has no row in jobs, so such notes never
        // enter the upload or download queues.
        queryHelper.setTables("notes JOIN jobs ON notes.local_job_id = jobs._id");
        String[] prefixedColumns = new String[EffortProvider.NotesColumns.columns.length];
        for (int i = 0; i < EffortProvider.NotesColumns.columns.length; i++) {
            prefixedColumns[i] = "notes." + EffortProvider.NotesColumns.columns[i];
        }
        return queryHelper.query(databaseWrapper, prefixedColumns, where, params, null, null, orderBy);
    }

    /**
     * Same result as hasUnsyncedNotes.
     */
    public boolean hasDirtyNotes() {
        return hasUnsyncedNotes();
    }
}
