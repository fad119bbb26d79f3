/*
 * Stores, reads and counts rows of the articles table for the Article model through one shared
 * instance per process. Reads go through DatabaseManager.getDatabase() and writes through
 * getSharedDatabase(). save() inserts first and, when that does not settle the row, uses exists(),
 * getById() and isChanged() to keep the stored local timestamps when nothing relevant changed. The
 * media download queue is spread over getPendingMediaDownloads(), getFirstPendingMediaDownload()
 * and hasPendingMediaDownload(), which select rows with fewer than 5 failures.
 * incrementMediaFailureCount() raises that failure count. List queries return null rather than an
 * empty list when no row matches.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleDao {

    private Context context;
    /**
     * Created on the first getInstance() call and reused after that, together with the context it
     * was given.
     */
    private static ArticleDao instance;

    private ArticleDao(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept, and later calls return the same object
     * whatever context they pass.
     */
    public static ArticleDao getInstance(Context context) {
        if (instance == null) {
            instance = new ArticleDao(context);
        }
        return instance;
    }

    /**
     * Both null means unchanged, and exactly one null means changed. Otherwise an article counts
     * as changed when its remote modification time or its title differs. For example, the same
     * title with a newer remote modification time gives true. TextUtils.equals treats two null
     * titles as equal.
     */
    private boolean isChanged(Article newArticle, Article oldArticle) {
        if (newArticle == null && oldArticle == null) {
            return false;
        }
        if (newArticle == null || oldArticle == null) {
            return true;
        }
        return !AppUtils.areEqual(newArticle.getRemoteModificationTime(), oldArticle.getRemoteModificationTime())
                || !TextUtils.equals(newArticle.getTitle(), oldArticle.getTitle());
    }

    /**
     * COUNT always yields exactly one row, so the single moveToNext() is enough to read the count.
     * A missing id reads 0 and gives false.
     */
    public boolean exists(long _id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        long articleCount = 0;

        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(_id) AS count"
                    + " FROM articles"
                    + " WHERE _id = " + _id;

            cursor = database.rawQuery(sql, null);

            cursor.moveToNext();

            articleCount = cursor.getLong(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (articleCount > 0);
    }

    /**
     * Convenience form that deletes through the shared database.
     */
    public synchronized void deleteById(long _id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        deleteById(_id, database);
    }

    /**
     * Lets the caller choose which database wrapper the delete runs on.
     */
    public synchronized void deleteById(long _id, DatabaseWrapper database) {
        database.delete("articles", "_id = " + _id, null);
    }

    /**
     * No condition is given, so every row is removed, the root row included.
     */
    public synchronized void deleteAll(DatabaseWrapper database) {
        database.delete("articles", null, null);
    }

    public synchronized void deleteNotIn(String idString) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        deleteNotIn(idString, database);
    }

    /**
     * idString is placed verbatim inside the IN list and is expected to be comma-separated ids.
     * For example, "3,7" deletes every child row except 3 and 7. Rows with a null parent_id are
     * never removed by this method.
     */
    public synchronized void deleteNotIn(String idString, DatabaseWrapper databaseWrapper) {
        databaseWrapper.delete("articles", "_id NOT IN (" + idString + ") AND "
                + "parent_id IS NOT NULL", null);
    }

    /**
     * Takes the head of getPendingMediaDownloads(), or returns null when that returns null because
     * nothing is pending. The query has no ORDER BY, so "first" is whichever row SQLite returns
     * first.
     */
    public Article getFirstPendingMediaDownload() {
        Article article = null;
        List<Article> articles = getPendingMediaDownloads();
        if (articles != null && articles.size() > 0) {
            if (articles.size() > 0) {
                article = articles.get(0);
            }
        }
        return article;
    }

    /**
     * Ids come back in ascending order. The list is only created when the cursor has rows, so an
     * empty table yields null rather than an empty list.
     */
    public List<Long> getAllIds() {
        List<Long> idList = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("articles", new String[]{"_id"},
                    "_id IS NOT NULL", null, null, null, "_id");

            if (cursor.getCount() > 0) {
                idList = new ArrayList<Long>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                idList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * Counts non-root, not-deleted rows whose local_creation_time is later than the given time.
     * The comparison is between the stored text and the string produced by DateUtils2.formatDate.
     * countNewArticles() delegates here.
     */
    public int countChildrenCreatedAfter(Date time) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        Cursor cursor = null;
        String timestamp = DateUtils2.formatDate(time);
        try {
            cursor = db.rawQuery("SELECT COUNT(_id)" +
                            " FROM articles" +
                            " WHERE parent_id IS NOT NULL" +
                            " AND deleted != 'true'"
                            + " AND local_creation_time > ?",
                    new String[]{timestamp});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows that already existed at the given time and were modified after it. With time T,
     * a row created at T-1 and modified at T+1 is counted, but a row created at T+1 is not.
     * Because of that, this count and countChildrenCreatedAfter() never include the same row.
     */
    public int countChildrenInRange(Date time) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        Cursor cursor = null;
        String timestamp = DateUtils2.formatDate(time);
        try {
            cursor = db.rawQuery("SELECT COUNT(_id)" +
                            " FROM articles" +
                            " WHERE parent_id IS NOT NULL" +
                            " AND deleted != 'true'"
                            + " AND local_creation_time <= ?"
                            + " AND local_modification_time > ?",
                    new String[]{timestamp, timestamp});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike the child counts, the root row (null parent_id) is included here.
     */
    public int countNotDeleted() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM articles"
                            + " WHERE deleted != 'true'",
                    null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only rows with is_secured = 'false' are counted. A null localPath becomes the text "null"
     * through String.valueOf, so it never matches a NULL local_media_path.
     */
    public boolean existsWithLocalPath(String localPath) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        long articleCount = 0;

        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(_id) AS count"
                    + " FROM articles"
                    + " WHERE local_media_path = ?" +
                    " AND is_secured = 'false'";

            cursor = database.rawQuery(sql, new String[]{String.valueOf(localPath)});

            cursor.moveToNext();

            articleCount = cursor.getLong(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (articleCount > 0);
    }

    /**
     * Returns null when no row has the id. Otherwise it fills a new Article from all columns of
     * the first matching row.
     */
    public Article getById(long _id) {
        Article article = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("articles", EffortProvider.Articles.ALL_COLUMNS,
                    "_id = " + _id, null, null, null, null);

            if (cursor.moveToNext()) {
                article = new Article();
                article.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return article;
    }

    /**
     * A row is pending when it has a media id, no local file yet, a requested download and fewer
     * than 5 recorded failures. For example, a row at 4 failures is still returned, but after
     * incrementMediaFailureCount() raises it to 5 it drops out. Returns null when nothing matches.
     */
    public List<Article> getPendingMediaDownloads() {
        List<Article> articles = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query("articles", EffortProvider.Articles.ALL_COLUMNS,
                    "local_media_path IS NULL" +
                            " AND media_id IS NOT NULL" +
                            " AND download_requested = 'true'" +
                            " AND media_download_failure_count" +
                            " < " + 5,
                    null, null, null, null);

            if (cursor.getCount() > 0) {
                articles = new ArrayList<Article>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Article article = new Article();
                article.readFromCursor(cursor);
                articles.add(article);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * Uses the same criteria as getPendingMediaDownloads(). A null id checks the whole table, and
     * a non-null id checks just that row. The database comes from the context argument, not the
     * stored one.
     */
    public boolean hasPendingMediaDownload(Context context, Long id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        Cursor cursor = null;

        try {
            String condition = "local_media_path IS NULL" +
                    " AND media_id IS NOT NULL" +
                    " AND download_requested = 'true'" +
                    (id == null ? "" : " AND _id = " + id) +
                    " AND media_download_failure_count" +
                    " < " + 5;

            cursor = database.query("articles", new String[]{"_id"},
                    condition, null, null, null, null);

            return cursor.getCount() > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the id of the row with the smallest remote_creation_time among those not fetched via
     * search, or null when there is none.
     */
    public Long getOldestUnsearchedId() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id" +
                    " FROM articles" +
                    " WHERE got_via_search = 'false'" +
                    " ORDER BY remote_creation_time" +
                    " LIMIT 1", null);

            if (cursor.moveToNext()) {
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
     * Returns 0L, not null, when no row has the given id.
     */
    public Long getParentId(Long _id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT parent_id" +
                    " FROM articles" +
                    " WHERE _id = " + _id, null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Picks the first not-deleted row without a parent, or 0L when none exists. There is no ORDER
     * BY, so if several such rows exist, any one of them may be returned.
     */
    public Long getRootId() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id" +
                            " FROM articles" +
                            " WHERE parent_id IS NULL"
                            + " AND deleted = 'false'",
                    null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Matching on both id and media id means a failure is not counted against a row whose media id
     * has changed since the download began.
     */
    public void incrementMediaFailureCount(Long id, Long mediaId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        String sql = "UPDATE " + "articles" +
                " SET media_download_failure_count" +
                " = media_download_failure_count + 1" +
                " WHERE _id = " + id +
                " AND media_id = " + mediaId;
        databaseWrapper.execSql(sql);
    }

    /**
     * Returns the stored text as it is, or null when the id is absent.
     */
    public String getRemoteCreationTime(Long id) {
        String remoteCreationTime;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_creation_time" +
                    " FROM articles" +
                    " WHERE _id = " + id, null);

            if (cursor.moveToNext()) {
                remoteCreationTime = cursor.getString(0);

                return remoteCreationTime;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Both local times are set to now before the values are built, so a fresh insert carries them.
     * On the fallback path, the stored modification time is restored unless isChanged() reports a
     * new title or remote modification time. For example, re-saving an unchanged synced article
     * keeps its old modification time, so countChildrenInRange() does not count it again. When the
     * article has no id and the insert is ignored, or has an id with no stored row, nothing is
     * written.
     */
    public synchronized void save(Article article) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();

        Date currentTime = new Date();
        article.setLocalCreationTime(currentTime);
        article.setLocalModificationTime(currentTime);
        ContentValues values = article.toContentValues(null);
        // an ignored insert or a different row id falls back to an update of the existing row
        long rowId = database.insertWithOnConflict("articles", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1 && (article.getId() == null || AppUtils.longEquals(article.getId(), rowId))) {
            return;
        }
        if (article.getId() != null && exists(article.getId())) {
            Article oldArticle = getById(article.getId());
            if (isChanged(article, oldArticle)) {
                article.setLocalModificationTime(new Date());
            } else {
                article.setLocalModificationTime(oldArticle.getLocalModificationTime());
            }
            // The existing row's creation time is kept when it has one.
            if (oldArticle.getLocalCreationTime() != null) {
                article.setLocalCreationTime(oldArticle.getLocalCreationTime());
            }
            database.update("articles", article.toContentValues(null), "_id"
                    + " = " + article.getId(), null);
        }
    }

    /**
     * Writes only the transfer_percentage column, leaving the rest of the row and its timestamps
     * as they are.
     */
    public synchronized void updateTransferPercentage(Article article) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();

        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "transfer_percentage", article.getTransferPercentage());

        database.update("articles", values, "_id = " + article.getId(), null);
    }

    /**
     * Same count as countChildrenCreatedAfter().
     */
    public int countNewArticles(Date time) {
        return countChildrenCreatedAfter(time);
    }

    /**
     * Same count as countChildrenInRange().
     */
    public int countUpdatedArticles(Date time) {
        return countChildrenInRange(time);
    }

    /**
     * Overwrites all columns from the model without touching the timestamps the way save() does.
     * The id is bound as an argument, so a null id becomes "null" and matches no row.
     */
    public void update(Article article) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.update("articles", article.toContentValues(null), "_id = ?",
                new String[]{String.valueOf(article.getId())});
    }
}
