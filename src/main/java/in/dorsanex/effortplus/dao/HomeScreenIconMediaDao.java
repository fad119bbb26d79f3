/*
 * Tracks downloadable home-screen icon images in home_screen_icon_medias: rows still waiting for
 * download, rows with a stored local file, a per-row failure count and a transfer percentage. A
 * row counts as pending when it has a media id, no local path, download_requested 'true' and fewer
 * than 5 failures. findPendingDownloads, findFirstPending and hasPendingDownloads share this
 * filter, and incrementFailureCount moves a row toward that limit. Lookups by home item and width
 * choose a local file, and deletes remove an item's other media variants. clearAll empties the
 * table and then calls an AppUtils hook.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HomeScreenIconMedia;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenIconMediaDao {

    private Context context;
    private static HomeScreenIconMediaDao instance;

    public static HomeScreenIconMediaDao getInstance(Context context) {
        if (instance == null) {
            instance = new HomeScreenIconMediaDao(context);
        }
        return instance;
    }

    private HomeScreenIconMediaDao(Context context) {
        this.context = context;
    }

    /**
     * Returns null, not an empty list, when no row is pending, so callers must check for null as
     * findFirstPending does.
     */
    public List<HomeScreenIconMedia> findPendingDownloads() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<HomeScreenIconMedia> homeScreenIconMedias = null;

        Cursor cursor = null;
        try {
            cursor = database.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMediaColumns.PROJECTION,
                    "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5", null, null, null, null);
            // The list is created only when rows exist, so the loop below runs only when the list
            // is non-null.
            if (cursor.getCount() > 0) {
                homeScreenIconMedias = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                HomeScreenIconMedia homeScreenIconMedia = new HomeScreenIconMedia();
                homeScreenIconMedia.loadFromCursor(cursor);
                homeScreenIconMedias.add(homeScreenIconMedia);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return homeScreenIconMedias;
    }

    /**
     * Returns the first row stored for the home item, or null when there is none.
     */
    public HomeScreenIconMedia findByHomeItemId(String homeItemId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        HomeScreenIconMedia homeScreenIconMedia = null;

        Cursor cursor = null;
        try {
            cursor = database.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMediaColumns.PROJECTION,
                    "home_item_id = ?", new String[]{String.valueOf(homeItemId)}, null, null, null);
            if (cursor.moveToNext()) {
                homeScreenIconMedia = new HomeScreenIconMedia();
                homeScreenIconMedia.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return homeScreenIconMedia;
    }

    /**
     * Rows whose file is already stored locally; null when there are none.
     */
    public List<HomeScreenIconMedia> findAllWithMedia() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<HomeScreenIconMedia> homeScreenIconMedias = null;

        Cursor cursor = null;
        try {
            cursor = database.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMediaColumns.PROJECTION,
                    "local_media_path IS NOT NULL AND media_id IS NOT NULL", null,null, null, null);
            if (cursor.getCount() > 0) {
                homeScreenIconMedias = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                HomeScreenIconMedia homeScreenIconMedia = new HomeScreenIconMedia();
                homeScreenIconMedia.loadFromCursor(cursor);
                homeScreenIconMedias.add(homeScreenIconMedia);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return homeScreenIconMedias;
    }

    /**
     * Returns the first pending row in query order, or null when the list is null or empty.
     */
    public HomeScreenIconMedia findFirstPending() {
        List<HomeScreenIconMedia> distinctMedias = findPendingDownloads();
        if (distinctMedias == null)
            return null;
        else if (distinctMedias.size() <= 0 ) {
            return null;
        } else if (distinctMedias.size() > 0) {
            return distinctMedias.get(0);
        }
        return null;
    }

    /**
     * Uses the same filter as findPendingDownloads but reads only _id and checks the row count.
     * The database manager is taken from the context argument, not from the field.
     */
    public boolean hasPendingDownloads(Context context) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("home_screen_icon_medias", new String[]{"_id"},
                    "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5",
                    null, null, null, null);
            return (cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one to the count of the row matching both _id and media_id. For example, a count of 4
     * becomes 5, and the row then no longer matches the pending filter.
     */
    public void incrementFailureCount(Long homeScreenIconMediaId, Long mediaId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String updateSql = "UPDATE home_screen_icon_medias SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = "
                + homeScreenIconMediaId + " AND media_id = " + mediaId;
        db.execSql(updateSql);
    }

    /**
     * Accepts a row stored for the exact width or for the -1 default width. When both exist,
     * whichever the query returns first is used. Returns null when neither has a local path.
     */
    public String getLocalMediaPath(String entityUniqueId, int iconWidth) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String localMediaPath = null;
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icon_medias", new String[]{"local_media_path"},
                    "home_item_id = ? AND local_media_path IS NOT NULL AND (width = " + iconWidth + " OR width = -1)",
                    new String[]{String.valueOf(entityUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                localMediaPath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localMediaPath;
    }

    public void deleteByHomeItemId(String entityUniqueId, DatabaseWrapper database) {
        String whereClause = "home_item_id = ?";
        database.delete("home_screen_icon_medias", whereClause, new String[]{String.valueOf(entityUniqueId)});
    }

    /**
     * Deletes the item's rows whose media_id differs from excludeMediaId. With a width other than
     * -1, only rows at that width or at -1 are removed. For example, item X, media 20 and width 96
     * deletes X's rows with another media id at width 96 or -1. With -1, rows of every width are
     * removed.
     */
    public void deleteByHomeItemAndMedia(String entityUniqueId, Long excludeMediaId, Integer excludeWidth, String excludeDensity, DatabaseWrapper database) {
        String whereClause;
        String excludeWidthSql = "";
        // -1 stands for the default width
        if (excludeWidth != -1) {
            excludeWidthSql = " AND (width = " + excludeWidth + " OR width = -1)";
        }
        whereClause = "home_item_id = ? AND media_id != " + excludeMediaId
                + excludeWidthSql;
        database.delete("home_screen_icon_medias", whereClause, new String[]{String.valueOf(entityUniqueId)});
    }

    /**
     * Deletes every row on the shared database before calling the AppUtils clear hook.
     */
    public void clearAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("home_screen_icon_medias", null, null);
        AppUtils.onHomeScreenIconMediasCleared(context);
    }

    /**
     * Insert-or-update keyed by getHomeScreenIconMediaId. An ignored insert (-1), or a known id
     * that differs from the new row id, leads to an update of the row with that id.
     */
    public synchronized void save(HomeScreenIconMedia homeScreenIconMedia) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = homeScreenIconMedia.toContentValues(null);
        long rowId = db.insertWithOnConflict("home_screen_icon_medias", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1L && (homeScreenIconMedia.getHomeScreenIconMediaId() == null || AppUtils.isEqual(homeScreenIconMedia.getHomeScreenIconMediaId(), rowId))) {
            return;
        }
        String whereClause = "_id = " + homeScreenIconMedia.getHomeScreenIconMediaId();
        db.update("home_screen_icon_medias", contentValues, whereClause, null);
    }

    /**
     * Writes only transfer_percentage and leaves the other columns of the row unchanged.
     */
    public synchronized void updateTransferPercentage(HomeScreenIconMedia homeScreenIconMedia) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putInteger(values, "transfer_percentage", homeScreenIconMedia.getTransferPercentage());
        String whereClause = "_id = ?";
        // The where clause is on _id and is bound with the media row id.
        db.update("home_screen_icon_medias", values, whereClause,
                new String[]{String.valueOf(homeScreenIconMedia.getHomeScreenIconMediaId())});
    }

    /**
     * Alias of updateTransferPercentage.
     */
    public void updateProgress(HomeScreenIconMedia homeScreenIconMedia) {
        updateTransferPercentage(homeScreenIconMedia);
    }
}
