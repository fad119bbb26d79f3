/*
 * Keeps one tool_history row per application and mobile app tool, holding the tool's request and
 * response, its process_tool value, timing fields and a dirty flag. Rows are found by application
 * and tool id, by work id, by client side id, or by their own _id. Reads use DatabaseManager's
 * getDatabase wrapper, and writes run in synchronized methods on getSharedDatabase. save looks for
 * an existing row by application and tool first and updates it, otherwise inserts.
 * getIdByClientSideId asks WorksDao for a work's remote id before falling back to the client side
 * id.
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
import in.dorsanex.effortplus.model.ToolHistoryDto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolHistoryDao {

    private static ToolHistoryDao instance;

    private Context context;

    private ToolHistoryDao(Context mContext) {
        this.context = mContext;
    }

    public static ToolHistoryDao getInstance(Context mContext) {
        if (instance == null) {
            instance = new ToolHistoryDao(mContext);
        }
        return instance;
    }

    /**
     * Reads the first row for the application and tool into a ToolHistoryDto, or returns null.
     * save uses this to choose between update and insert.
     */
    public ToolHistoryDto findByAppAndToolId(Long applicationId, Long mobileAppToolId) {
        ToolHistoryDto toolHistory;
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT * FROM tool_history"
                            + " WHERE application_id = " + applicationId
                            + " AND mobile_app_tool_id = "
                            + mobileAppToolId,
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            toolHistory = new ToolHistoryDto();
            toolHistory.readFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return toolHistory;
    }

    /**
     * Counts the application's history rows whose tool row is not flagged deleted and whose
     * process_tool is 0 or 3, or is -2 or -1 on a tool of tool_type 4. Example: rows with 0, 3 and
     * -1 on a type-4 tool count 3, while -1 on another tool type is left out.
     */
    public int countProcessedTools(String applicationId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT COUNT(th._id)"
                            + " FROM tool_history AS th "
                            + " JOIN mobile_app_tools AS mt"
                            + " ON th.mobile_app_tool_id = mt._id"
                            + " AND (mt.deleted IS NULL OR mt.deleted = 'false') "
                            + " WHERE th.application_id = ?"
                            + " AND (th.process_tool IN (0,3)"
                            + " OR (th.process_tool IN (-2,-1)"
                            + " AND mt.tool_type = 4)) ",
                    new String[]{applicationId});
            // The count query gives one row, so the 0 return only covers an empty cursor.
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns process_tool of the first row for the application and tool, or null when none
     * matches. The tool id is compared against a quoted literal.
     */
    public Integer getProcessTool(Long applicationId, Long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT process_tool"
                            + " FROM tool_history"
                            + " WHERE application_id = " + applicationId
                            + " AND mobile_app_tool_id = '" + toolId + "'",
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads client_request_time for one row and rewrites it as yyyy-MM-dd HH:mm:ss in the US
     * locale. Returns null when the row is missing or the value is empty.
     */
    public String getClientRequestTime(Long historyId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT client_request_time"
                            + " FROM tool_history"
                            + " WHERE _id = " + historyId,
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            String clientRequestTimeStr = cursor.getString(0);
            if (TextUtils.isEmpty(clientRequestTimeStr)) {
                return null;
            }
            Date clientRequestTime = DateUtils2.parseDateTime(clientRequestTimeStr);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(clientRequestTime);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Like getClientRequestTime, but the output uses the format from AppUtils.getDateTimeFormat
     * for this context. Returns null for a missing row or an empty value.
     */
    public String getServerModifiedTime(Long applicationId, Long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT server_modified_time"
                            + " FROM tool_history"
                            + " WHERE application_id = " + applicationId
                            + " AND mobile_app_tool_id = " + toolId,
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            String serverModifiedTimeStr = cursor.getString(0);
            if (TextUtils.isEmpty(serverModifiedTimeStr)) {
                return null;
            }
            Date time = DateUtils2.parseDateTime(serverModifiedTimeStr);
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return AppUtils.getDateTimeFormat(context).format(time);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The application id is bound as an argument and the tool id is written into the SQL. Returns
     * null when no row matches.
     */
    public String getRequest(String applicationId, long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT request"
                            + " FROM tool_history"
                            + " WHERE application_id = ?"
                            + " AND mobile_app_tool_id = " + toolId,
                    new String[]{applicationId});
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same lookup as getRequest, reading the response column instead.
     */
    public String getResponse(String applicationId, long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT response"
                            + " FROM tool_history"
                            + " WHERE application_id = ?"
                            + " AND mobile_app_tool_id = " + toolId,
                    new String[]{applicationId});
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same query and result as findByAppAndToolId, with both ids written into the SQL.
     */
    public ToolHistoryDto getToolHistory(Long applicationId, Long toolId) {
        ToolHistoryDto toolHistory;
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT * FROM tool_history"
                            + " WHERE application_id = " + applicationId
                            + " AND mobile_app_tool_id = " + toolId,
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            toolHistory = new ToolHistoryDto();
            toolHistory.readFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return toolHistory;
    }

    /**
     * Binds the application id as a string and compares the tool id against a quoted literal.
     * Returns null when no row matches.
     */
    public ToolHistoryDto getToolHistoryByAppId(String applicationId, Long toolId) {
        ToolHistoryDto toolHistory;
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT * FROM tool_history"
                            + " WHERE application_id = ?"
                            + " AND mobile_app_tool_id = '" + toolId + "'",
                    new String[]{applicationId});
            if (!cursor.moveToNext()) {
                return null;
            }
            toolHistory = new ToolHistoryDto();
            toolHistory.readFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return toolHistory;
    }

    /**
     * Returns the _id of the first row for the work and tool, or null.
     */
    public Long getIdByWorkAndTool(Long workId, Long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT _id"
                            + " FROM tool_history"
                            + " WHERE work_id = " + workId
                            + " AND mobile_app_tool_id = " + toolId,
                    null
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public Long getIdByClientSideId(Long clientSideId, Long mobileAppToolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long id = null;
        try {
            // Prefer the row linked to the work's remote id, then fall back to the client side id
            Long workId = WorksDao.getInstance(context).getRemoteIdById(clientSideId);
            if (workId != null) {
                id = getIdByWorkAndTool(workId, mobileAppToolId);
            }
            // Reached when WorksDao had no remote id for the client side id or the work-based
            // search found nothing. The cursor is opened only here, which is why finally checks it
            // for null, and id stays null when both searches miss.
            if (id == null) {
                cursor = databaseHandler.rawQuery(
                        "SELECT _id"
                                + " FROM tool_history"
                                + " WHERE client_side_id = " + clientSideId
                                + " AND mobile_app_tool_id = " + mobileAppToolId,
                        null
                );
                if (cursor.moveToNext()) id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return id;
    }

    /**
     * Returns the _id of the first row for the bound application id and the tool, or null.
     */
    public Long getIdByAppAndTool(String applicationId, Long toolId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT _id"
                            + " FROM tool_history"
                            + " WHERE application_id = ?"
                            + " AND mobile_app_tool_id = " + toolId,
                    new String[]{applicationId});
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * True only when the row exists and its response is neither NULL nor empty.
     */
    public boolean hasResponse(Long historyId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT response"
                            + " FROM tool_history"
                            + " WHERE _id = " + historyId,
                    null);
            if (!cursor.moveToNext()) {
                return false;
            }
            String responseString = cursor.getString(0);
            return !TextUtils.isEmpty(responseString);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the local id of the row written. An existing row for the same application and tool
     * is overwritten in place and its stored local id returned; otherwise the values are inserted
     * with conflicts ignored.
     */
    public synchronized Long save(ToolHistoryDto toolHistory) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = toolHistory.toContentValues(null);
        ToolHistoryDto toolHistoryExisting = findByAppAndToolId(toolHistory.getApplicationId(), toolHistory.getMobileAppToolId());
        if (toolHistoryExisting != null) {
            databaseWrapper.update("tool_history", contentValues,
                    "application_id = " + toolHistory.getApplicationId()
                            + " AND mobile_app_tool_id = "
                            + toolHistory.getMobileAppToolId(),
                    null);
            return toolHistoryExisting.getLocalId();
        } else {
            long id = databaseWrapper.insertWithOnConflict("tool_history", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            // When the insert produced a row and the DTO had no local id or the same one, that id
            // is written back into the DTO. In any other case, including -1 for an ignored insert,
            // the returned id goes back unchanged and the DTO keeps its old id.
            if (id != -1 && (toolHistory.getLocalId() == null || AppUtils.isSameId(toolHistory.getLocalId(), id))) {
                toolHistory.setLocalId(id);
                return id;
            } else {
                return id;
            }
        }
    }

    /**
     * Stores the flag through AppUtils.putBoolean and returns the number of rows updated for this
     * _id.
     */
    public synchronized int setDirty(long historyId, boolean isDirty) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        AppUtils.putBoolean(contentValues, "dirty", isDirty);
        return databaseWrapper.update("tool_history", contentValues,
                "_id = " + historyId, null);
    }

    /**
     * Writes the process_tool value that getProcessTool and countProcessedTools read, and returns
     * the rows updated.
     */
    public synchronized int setProcessTool(long historyId, int processTool) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        AppUtils.putInt(contentValues, "process_tool", processTool);
        return databaseWrapper.update("tool_history", contentValues,
                "_id = " + historyId, null);
    }

}
