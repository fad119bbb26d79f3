/*
 * Stores and queries messages in the messages table, where read, deleted and dirty are kept as the
 * text 'true' or 'false' and the count queries treat NULL as false. Reads use DatabaseManager's
 * getDatabase wrapper, and each write runs in a synchronized method on getSharedDatabase. Deletion
 * happens in two stages: markDeleted and markDeletedByIds flag rows dirty and deleted,
 * getDirtyDeletedIds lists flagged rows up to a modification time, and deleteMessages then removes
 * rows by id. save inserts a new message or, when the insert does not stand, updates the existing
 * row and keeps its stored creation time.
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
import in.dorsanex.effortplus.model.Message2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDao {

    private static MessageDao instance;

    private Context context;

    private MessageDao(Context mContext) {
        this.context = mContext;
    }

    /**
     * The first caller's context is kept for the life of the process; the lazy check is
     * synchronized, so only one instance is ever built.
     */
    public static synchronized MessageDao getInstance(Context mContext) {
        if (instance == null) {
            instance = new MessageDao(mContext);
        }
        return instance;
    }

    /**
     * Runs deleteMessagesWith on the shared database wrapper; the other method lets a caller
     * supply a different wrapper.
     */
    public synchronized int deleteMessages(List<Long> messageIds) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        return deleteMessagesWith(messageIds, databaseWrapper);
    }

    /**
     * The ids are joined into an IN list, so [3, 7, 9] gives _id IN (3,7,9). Returns the number of
     * rows the wrapper reports as removed.
     */
    public synchronized int deleteMessagesWith(List<Long> messageIds, DatabaseWrapper databaseWrapper) {
        return databaseWrapper.delete("messages",
                "_id IN (" + TextUtils.join(",", messageIds) + ")",
                null);
    }

    /**
     * local_creation_time is compared as text against the DateUtils2-formatted date, so the result
     * depends on stored times using the same format. COUNT without GROUP BY yields exactly one
     * row, which is why moveToNext is not checked.
     */
    public int countCreatedAfter(Date date) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        String searchDate = DateUtils2.formatDateTime(date);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery(
                    "SELECT COUNT(_id) FROM messages WHERE local_creation_time > ?",
                    new String[]{searchDate});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts messages whose deleted flag is 'false' or NULL. The aggregate always gives one row,
     * so the unchecked moveToNext is enough.
     */
    public int countNotDeleted() {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT COUNT(_id) AS count FROM messages WHERE (deleted = 'false' OR deleted IS NULL)",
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
     * Returns ids of rows flagged both dirty and deleted whose local_modification_time is at or
     * before the given time, compared as text and ordered by local_creation_time ascending.
     */
    public List<Long> getDirtyDeletedIds(String maxModificationTime) {
        Cursor cursor = null;
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        List<Long> result = null;
        try {
            cursor = databaseWrapper.query("messages", new String[]{
                            "_id"},
                    "dirty = 'true' "
                            + "AND deleted = 'true' "
                            + "AND local_modification_time"
                            + "<= ?",
                    new String[]{String.valueOf(maxModificationTime)}, null, null, "local_creation_time");
            // result is created only when rows exist, so a query with no matches returns null
            // rather than an empty list.
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no message has this id, otherwise the stored text parsed by DateUtils2.
     * save uses this to carry the original creation time into an update.
     */
    public Date getCreationTime(Long id) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT local_creation_time"
                            + " FROM messages"
                            + " WHERE _id = " + id, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            String creationTimeStr = cursor.getString(0);
            return DateUtils2.parseDateTime(creationTimeStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the provider's full column list for one id into a new Message2, or returns null when
     * the id is absent.
     */
    public Message2 getById(long messageId) {
        Message2 message = null;
        Cursor cursor = null;
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = databaseWrapper.query("messages", EffortProvider.Messages.ALL_COLUMNS,
                    "_id = " + messageId, null, null, null, null);
            if (cursor.moveToNext()) {
                message = new Message2();
                message.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Sorts by remote_creation_time descending with a limit of 1 and returns the newest message by
     * that field. Returns null on an empty table.
     */
    public Message2 getLatest() {
        Message2 message = null;
        Cursor cursor = null;
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = databaseWrapper.query("messages", EffortProvider.Messages.ALL_COLUMNS, null, null, null, null,
                    "remote_creation_time DESC", "1");
            if (cursor.moveToNext()) {
                message = new Message2();
                message.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    public boolean isRead(Long id) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT read"
                            + " FROM messages"
                            + " WHERE _id"
                            + " = " + id, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            String isReadStr = cursor.getString(0);
            // Boolean.parseBoolean ignores case, so 'true' or 'TRUE' reads as read. An empty or
            // other value counts as unread, as does a missing row.
            return !TextUtils.isEmpty(isReadStr) && Boolean.parseBoolean(isReadStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts messages that are neither read nor deleted, treating NULL in either column as
     * 'false'.
     */
    public int countUnread() {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT COUNT(_id) AS count FROM messages WHERE (read = 'false' OR read IS NULL) AND (deleted = 'false' OR deleted IS NULL)",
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
     * Both local times are set to now before the first insert attempt. If the insert does not
     * stand, the row with the message's local id is updated instead, optionally guarded by
     * modificationTime.
     */
    public synchronized void save(Message2 message, String modificationTime) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        Date now = new Date();
        message.setLocalCreationTime(now);
        message.setLocalModificationTime(now);
        ContentValues contentValues = message.toContentValues(null);
        long id = databaseWrapper.insertWithOnConflict("messages", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The insert is kept when a row id came back and the message had no local id or the same
        // one. Example: an ignored insert returns -1 and row 12 is updated, while a returned 12
        // for local id 12 ends here.
        if (id != -1 && (message.getLocalId() == null || AppUtils.isSameId(message.getLocalId(), id))) {
            // recently inserted
            return;
        } else {
            String comparison = "";
            String[] comparisonArgs = null;
            // With a modificationTime, the update applies only if the stored
            // local_modification_time is older, so a newer stored edit is not overwritten. An
            // empty or null value updates unconditionally.
            if (!TextUtils.isEmpty(modificationTime)) {
                comparison = " AND local_modification_time < ?";
                comparisonArgs = new String[]{modificationTime};
            }

            now = new Date();
            message.setLocalModificationTime(now);
            // Replaces the creation time set above with the one already stored, so an update keeps
            // the original value. getCreationTime returns null when no row has that id.
            message.setLocalCreationTime(getCreationTime(message.getLocalId()));
            contentValues = message.toContentValues(null);
            databaseWrapper.update("messages", contentValues, "_id = " + message.getLocalId() + comparison, comparisonArgs);
        }
    }

    /**
     * Soft delete: the row is flagged dirty and deleted rather than removed, which lets
     * getDirtyDeletedIds find it later. Returns the number of rows updated.
     */
    public synchronized int markDeleted(long messageId) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", "true");
        contentValues.put("deleted", "true");
        return databaseWrapper.update("messages", contentValues, "_id = " + messageId, null);
    }

    /**
     * Same flags as markDeleted, applied to every id joined into the IN list.
     */
    public synchronized int markDeletedByIds(List<Long> messageIds) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", "true");
        contentValues.put("deleted", "true");
        return databaseWrapper.update("messages", contentValues,
                "_id IN (" + TextUtils.join(",", messageIds) + ")",
                null);
    }

    /**
     * Writes the text 'true' or 'false', the values isRead and countUnread compare against.
     */
    public synchronized void setRead(long messageId, boolean isRead) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", "" + isRead);
        databaseWrapper.update("messages", contentValues,
                "_id = " + messageId, null);
    }

    /**
     * Sets read on every row, deleted ones included, with raw SQL. The boolean concatenates to
     * 'true' or 'false' inside the quotes.
     */
    public synchronized void setAllRead(boolean isRead) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        String updateQuery = "UPDATE messages"
                + " SET read = '" + isRead + "'";
        databaseWrapper.execSql(updateQuery);
    }

    /**
     * Delegates to countCreatedAfter, counting by local_creation_time.
     */
    public int countNewMessages(Date date) {
        return countCreatedAfter(date);
    }

    /**
     * Delegates to getLatest, so the result is ordered by remote_creation_time.
     */
    public Message2 getLatestMessage() {
        return getLatest();
    }
}
