/*
 * Tracks compressed media files attached to quick links in quick_links_compressed_medias, through
 * a lazily created singleton. A row counts as a pending download while it has a media_id but no
 * local_media_path, has download_requested = 'true', and has fewer than 5 recorded failures.
 * Callers pick work through getPendingDownloads or getFirstPendingDownload, and report failed
 * attempts through incrementFailureCount. Once local_media_path is saved, the row moves from the
 * pending queries to getLocalMediaPath and getMediasByAppId. Writes use getSharedDatabase(); reads
 * use getDatabase().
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
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkMediaStore {
    private static QuickLinkMediaStore instance;
    private Context context;

    private QuickLinkMediaStore(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the context given on the first call.
     */
    public static QuickLinkMediaStore getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkMediaStore(context);
        }

        return instance;
    }

    /**
     * Expects ids already joined by commas; for example, "3,7" produces IN(3,7 ). A null or empty
     * string returns before any SQL runs.
     */
    public void deleteForQuickLinks(String commaSeparatedQuickLinkIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        if (TextUtils.isEmpty(commaSeparatedQuickLinkIds)) {
            return;
        }

        String sql = "DELETE FROM quick_links_compressed_medias WHERE quick_link_id IN(" + commaSeparatedQuickLinkIds + " )";
        db.execSql(sql);
    }

    /**
     * Lists downloaded media for one app: rows with both a local path and a media id. Returns null
     * rather than an empty list when nothing matches, so callers must null-check.
     */
    public List<QuickLinksCompressedMedia> getMediasByAppId(Long appId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<QuickLinksCompressedMedia> mediaList = null;
        Cursor cursor = null;

        try {
            cursor = db.query("quick_links_compressed_medias", EffortProvider.QuickLinksCompressedMedias.ALL_COLUMNS,
                    "app_id = " + appId + " AND local_media_path IS NOT NULL AND media_id IS NOT NULL", null, null, null, null);

            if (cursor.getCount() > 0) {
                mediaList = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                QuickLinksCompressedMedia media = new QuickLinksCompressedMedia();
                media.fromCursor(cursor);
                mediaList.add(media);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Takes the first entry of getPendingDownloads. The query has no ORDER BY, so which pending
     * row comes first is not fixed.
     */
    public QuickLinksCompressedMedia getFirstPendingDownload() {
        List<QuickLinksCompressedMedia> mediaList = getPendingDownloads();

        if (mediaList == null || mediaList.size() <= 0 || mediaList.size() <= 0) {
            return null;
        }

        return mediaList.get(0);
    }

    public List<QuickLinksCompressedMedia> getPendingDownloads() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<QuickLinksCompressedMedia> mediaList = null;
        Cursor cursor = null;

        try {
            // The failure-count limit works with incrementFailureCount: after the fifth failed
            // attempt a row no longer matches and is never offered again.
            cursor = db.query("quick_links_compressed_medias", EffortProvider.QuickLinksCompressedMedias.ALL_COLUMNS,
                    "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5", null, null, null, null);

            // The list is created only when there are rows. With zero rows the loop below does not
            // run, and the method returns null.
            if (cursor.getCount() > 0) {
                mediaList = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                QuickLinksCompressedMedia media = new QuickLinksCompressedMedia();
                media.fromCursor(cursor);
                mediaList.add(media);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Loads the first row for the quick link id, or returns null. String.valueOf makes a null id
     * bind as the text "null".
     */
    public QuickLinksCompressedMedia getByQuickLinkId(String quickLinkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        QuickLinksCompressedMedia media = null;
        Cursor cursor = null;

        try {
            cursor = db.query("quick_links_compressed_medias", EffortProvider.QuickLinksCompressedMedias.ALL_COLUMNS,
                    "quick_link_id = ?", new String[]{String.valueOf(quickLinkId)}, null, null, null);
            if (cursor.moveToNext()) {
                media = new QuickLinksCompressedMedia();
                media.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return media;
    }

    /**
     * Finds a downloaded file whose image_width equals the requested size or is -1. For size 200,
     * rows with width 200 or -1 qualify, and the first one returned wins. Returns null if none has
     * a local path.
     */
    public String getLocalMediaPath(long quickLinkId, int size) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String localMap = null;
        Cursor cursor = null;

        try {
            cursor = db.query( "quick_links_compressed_medias", new String[] { "local_media_path" },
                    "quick_link_id = '" + quickLinkId + "' AND local_media_path IS NOT NULL AND (image_width = " + size + " OR image_width = -1)", null, null, null, null );

            if( cursor.moveToNext() ) {
                localMap = cursor.getString( 0 );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return localMap;
    }

    /**
     * Uses the same filter as getPendingDownloads, but fetches only _id and reports whether any
     * row matched. The context parameter, not the stored field, selects the DatabaseManager.
     */
    public boolean hasPendingDownloads( Context context ) {
        DatabaseWrapper db = DatabaseManager.getInstance( context ).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("quick_links_compressed_medias", new String[] { "_id" },
                    "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5", null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Bumps the counter only for the row matching both the local id and the media id. This drives
     * the 5-failure cutoff in the pending queries.
     */
    public void incrementFailureCount( Long localId, Long mediaId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String updateSql = "UPDATE quick_links_compressed_medias SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = " + localId + " AND media_id = " + mediaId;
        db.execSql(updateSql);
    }

    /**
     * Inserts, or on a conflict (-1) updates the row whose _id equals the media's local id. The
     * new rowid is not copied back into the object.
     */
    public synchronized void save(QuickLinksCompressedMedia media) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = media.toContentValues(null);
        long rowId = db.insertWithOnConflict("quick_links_compressed_medias", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);

        if (rowId == -1 || (media.getLocalId() != null && !AppUtils.areEqual(media.getLocalId(), rowId))) {
            // update
            db.update("quick_links_compressed_medias", values, "_id = " + media.getLocalId(), null);
        }
    }

    /**
     * Writes only transfer_percentage and leaves the other columns untouched. Because it matches
     * on quick_link_id, every row for that quick link gets the same percentage.
     */
    public synchronized void updateTransferPercentage(QuickLinksCompressedMedia media){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "transfer_percentage", media.getTransferPercentage());

        db.update("quick_links_compressed_medias", values, "quick_link_id = ?",
                new String[]{String.valueOf(media.getQuickLinkId())});
    }

    /**
     * Alias for updateTransferPercentage and shares its synchronized lock.
     */
    public void updateProgress(QuickLinksCompressedMedia media) {
        updateTransferPercentage(media);
    }
}
