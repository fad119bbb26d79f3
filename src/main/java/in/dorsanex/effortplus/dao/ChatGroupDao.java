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
import in.dorsanex.effortplus.model.ChatGroupDto;

import java.util.ArrayList;

/**
 * Data access object for handling {@code ChatGroupDto}
 */
public class ChatGroupDao {
    /**
     * One instance per process, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static ChatGroupDao instance;
    private Context context;

    private ChatGroupDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument, so every caller shares the context passed first.
     * Creation is not synchronized.
     */
    public static ChatGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChatGroupDao(context);
        }
        return instance;
    }

    /**
     * Fetch remote ids of mapped chat groups
     *
     * @return list of mapped chat group ids
     */
    public ArrayList<Long> getMappedChatGroupIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<Long> longs = new ArrayList<>();
        try {
            String chatGroupsString = SettingsStore.getInstance(context).getString("mappedChatGroupIds");
            // The stored setting is pasted into the IN list as it stands, so it must already be a
            // comma separated list of numbers. Example: "12,15" becomes "remote_id IN (12,15)".
            cursor = db.query("chat_groups", new String[]{"remote_id"},
                    "remote_id IS NOT NULL AND remote_id IN (" + chatGroupsString + ")", null,
                    null, null, null);
            while (cursor.moveToNext()) {
                longs.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return longs;
    }

    /**
     * Fetch selection flags for chat group ids
     *
     * @return selection flags
     */
    public int[] getSelectionFlags() {
        // Joins the ids and splits them again only to count them. Example: [7, 12, 15] gives three
        // elements, so the result is {1, 1, 1}.
        String[] chatGroupIds = TextUtils.join(",", getEmployeeAndMappedChatGroupIds()).split(",");
        int length = chatGroupIds.length;
        int[] selectionFlags = new int[length];
        for (int i = 0; i < length; i++) {
            selectionFlags[i] = 1;
        }
        return selectionFlags;
    }

    /**
     * Fetch employee and mapped chat group ids
     *
     * @return chat group and employee ids that are mapped to current employee
     */
    public ArrayList<Long> getEmployeeAndMappedChatGroupIds() {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // The list returned here is a new list, so inserting into it below does not alter any
        // stored state.
        ArrayList<Long> chatGroupIds = getMappedChatGroupIds();
        // add current employee remote id
        chatGroupIds.add(0, settingsStore.getLong("employeeId"));
        return chatGroupIds;
    }

    /**
     * Fetch chat group ids
     *
     * @return employee and mapped chat group ids as strings
     */
    public String[] getChatGroupIdStrings() {
        return TextUtils.join(",", getEmployeeAndMappedChatGroupIds()).split(",");
    }

    /**
     * Fetch chat group name by passing remote id
     *
     * @param remoteId remote id of the chat group
     * @return name of the chat group
     */
    public String getChatGroupName(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // remoteId is concatenated into the SQL. A null argument becomes "remote_id = null",
            // which matches no row, so the method returns null.
            cursor = db.rawQuery("SELECT name FROM chat_groups WHERE remote_id = " + remoteId, null);
            // Only the first matching row is read. A row whose name is NULL also gives null.
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getString(0);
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
     * Fetch chat group by local id
     *
     * @param localId local id of the chat group
     * @return an instance of {@link ChatGroupDto}
     */
    public ChatGroupDto getChatGroupByLocalId(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ChatGroupDto chatGroupDto = null;
        try {
            cursor = db.query("chat_groups", EffortProvider.ChatGroups.ALL_COLUMNS,
                    "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                chatGroupDto = new ChatGroupDto();
                chatGroupDto.fromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatGroupDto;
    }

    /**
     * Fetch chat group by remote id
     *
     * @param remoteId remote id of the chat group
     * @return an instance of {@link ChatGroupDto}
     */
    public ChatGroupDto getChatGroupByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ChatGroupDto chatGroupDto = null;
        try {
            cursor = db.query("chat_groups", EffortProvider.ChatGroups.ALL_COLUMNS,
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                chatGroupDto = new ChatGroupDto();
                chatGroupDto.fromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatGroupDto;
    }

    /**
     * Fetch remote id of chat group by local id
     *
     * @param localId local id of the chat group
     * @return remote id of the chat group
     */
    public Long getRemoteIdByLocalId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // A null localId matches nothing, so the method returns null, the same result as for a
            // row whose remote_id is NULL.
            cursor = db.rawQuery("SELECT remote_id FROM chat_groups WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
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
     * Check if the chat group exists
     *
     * @param localId local id of the chat group
     * @return true if exists otherwise false
     */
    public boolean existsLocalId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM chat_groups WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Check if the chat group exists
     *
     * @param remoteId remote id of the chat group
     * @return true if exists otherwise false
     */
    public boolean existsRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT(remote_id) skips NULL values, so rows that have no remote id are never
            // counted.
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM chat_groups WHERE remote_id = " + remoteId,
                    null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Save chat group to the database
     *
     * @param chatGroupDto an instance of {@link ChatGroupDto}
     */
    public synchronized void saveChatGroup(ChatGroupDto chatGroupDto) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // First tries a plain insert. CONFLICT_IGNORE returns -1 when a constraint, such as a
        // duplicate key, rejects the row.
        ContentValues cv = chatGroupDto.toContentValues(null);
        long id = db.insertWithOnConflict("chat_groups",
                null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            // Stop when the insert succeeded and either no local id was given or the new row id
            // matches it. Otherwise fall through and update an existing row.
            if (chatGroupDto.getLocalId() == null || AppUtils.areEqual(chatGroupDto.getLocalId(), id)) {
                return;
            }
        }
        // Matching by local id takes precedence over matching by remote id.
        if ((chatGroupDto.getLocalId() != null) && existsLocalId(chatGroupDto.getLocalId())) {
            db.update("chat_groups", cv,
                    "_id = " + chatGroupDto.getLocalId(), null);
            return;
        }
        // If neither id matches an existing row, nothing more is written.
        if ((chatGroupDto.getRemoteId() != null) && existsRemoteId(chatGroupDto.getRemoteId())) {
            db.update("chat_groups", cv,
                    "remote_id = " + chatGroupDto.getRemoteId(), null);
            return;
        }
    }

    public String getGroupName(Long remoteId) {
        return getChatGroupName(remoteId);
    }
}
