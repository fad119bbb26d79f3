/*
 * Stores notification log entries for app tools in the tools_notification_logs table, choosing
 * which row to reuse by notification type. Type 1 entries are kept one per application and tool
 * pair, located through getLogIdByApplicationAndTool. Type 2 entries are matched by remote_id
 * through findByRemoteId, and entries of any other type are not written. setReadStatus then flags
 * a row by its local _id. One lazily created instance keeps the first Context it receives.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ToolsNotificationLog;

public class ToolsNotificationLogDao {
    private Context context;
    private static ToolsNotificationLogDao instance;

    private ToolsNotificationLogDao(Context context) {
        this.context = context;
    }

    public static ToolsNotificationLogDao getInstance(Context context) {
        if (instance == null)
            instance = new ToolsNotificationLogDao(context);

        return instance;
    }

    /**
     * Returns the _id of the first row for the application and tool pair, or null when none
     * exists. A null argument is concatenated as the text null, which matches no row.
     */
    private Long getLogIdByApplicationAndTool(Long applicationId, Long mobileAppToolId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT _id FROM tools_notification_logs WHERE application_id = " +
                    applicationId + " AND mobile_app_tool_id = " + mobileAppToolId, null);

            while (cursor.moveToNext())
                return cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null when no row has the remote id; otherwise the first such row is read into a new
     * log object.
     */
    private ToolsNotificationLog findByRemoteId(Long remoteId) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM tools_notification_logs WHERE remote_id = "
                    + remoteId, null);

            ToolsNotificationLog toolsNotificationLog;
            while (cursor.moveToNext()) {
                toolsNotificationLog = new ToolsNotificationLog();
                toolsNotificationLog.readFromCursor(cursor);
                return toolsNotificationLog;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void saveNotificationLog(ToolsNotificationLog notificationLog) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cv;
        long id;

        if (notificationLog.getNotificationType() == 1) {
            Long _id = getLogIdByApplicationAndTool(notificationLog.getApplicationNo(), notificationLog.getMobileAppToolId());
            if (_id != null) {
                // The existing row's _id is copied onto the log, so the update replaces that row
                // instead of adding a second row for the same pair.
                notificationLog.setId(_id);
                db.update("tools_notification_logs", notificationLog.toContentValues(null), "_id = " + notificationLog.getId(), null);
                return;
            } else {
                cv = notificationLog.toContentValues(null);
                // With CONFLICT_IGNORE, a constraint clash makes the insert return -1 and no row
                // is written.
                id = db.insertWithOnConflict("tools_notification_logs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1 && (notificationLog.getId() == null || AppUtils.isEqual(notificationLog.getId(), id))) {
                    return;
                }
            }
        } else if (notificationLog.getNotificationType() == 2) {
            ToolsNotificationLog toolsNotificationLog = findByRemoteId(notificationLog.getRemoteId());
            ContentValues contentValues = notificationLog.toContentValues(null);
            if (toolsNotificationLog != null) {
                // When the remote id is already stored, every row carrying it receives the new
                // values. Otherwise one row is inserted, and a constraint clash drops it silently.
                db.update("tools_notification_logs", contentValues,
                        "remote_id = " + notificationLog.getRemoteId(), null);
            } else {
                db.insertWithOnConflict("tools_notification_logs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    public void setReadStatus(Long id, boolean read) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cv = new ContentValues();
        // The flag is stored as the text "true" or "false" rather than as 1 or 0.
        AppUtils.putValue(cv, "read", String.valueOf(read));
        db.update("tools_notification_logs", cv, "_id = " + id, null);
    }
}
