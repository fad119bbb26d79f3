package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class MqttMessagesDao {

    private static MqttMessagesDao instance;

    private Context context;

    private MqttMessagesDao(Context context) {
        this.context = context;
    }

    public static MqttMessagesDao getInstance(Context context) {
        if (instance == null) {
            instance = new MqttMessagesDao(context);
        }
        return instance;
    }

    // returns the comma separated ids of the other participants of all non-group chats
    public String getChatPartnerIds(Long loggedInEmployeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> employeeIds = new ArrayList<Long>();
        try {
            cursor = db.query("mqtt_messages",
                    new String[]{"source", "destination"}, "is_group_msg = 'false' OR is_group_msg IS NULL", null,
                    null,
                    null, null);
            // A null source or destination reads back as 0 from getLong and is added as "0" unless
            // the logged-in id is also 0.
            while (cursor.moveToNext()) {
                // only employee messages are loaded, groups are loaded separately
                // only the other person needs to be added, we need the non-loggedInUser
                Long source = cursor.getLong(0);
                Long destination = cursor.getLong(1);
                // Both ends are checked, so a message the employee sent to themself adds nothing.
                if (!AppUtils.areEqual(loggedInEmployeeId, source)) {
                    employeeIds.add(source);
                }
                if (!AppUtils.areEqual(loggedInEmployeeId, destination)) {
                    employeeIds.add(destination);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Duplicates are kept: one id is added once per message it appears in, so a partner with
        // three chats shows up three times. An empty result gives "".
        return TextUtils.join(",", employeeIds);
    }

    /**
     * Returns null, not an empty list, when nothing is pending. Rows that need an acknowledgement
     * come first, then oldest insert first.
     */
    public List<MqttMessageDto> getPendingMessages() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<MqttMessageDto> messages = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS, "(dirty = 'true' OR acknoledge_needed" +
                            " = 'true') AND payload IS NOT NULL AND payload != ''", null, null, null,
                    "acknoledge_needed DESC,_id ASC");
            // The list is only created when rows exist; the loop below never runs on an empty
            // cursor, so it is never hit with a null list.
            if (cursor.getCount() > 0) {
                messages = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MqttMessageDto messageDto = new MqttMessageDto();
                messageDto.populateFromCursor(cursor, context);
                messages.add(messageDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Returns mtimeStamp of the newest row by created_time, or null when there is none. The ids
     * are pasted into the SQL as quoted text.
     */
    public Long getLastMessageTime(String loggedInEmployeeId, boolean isGroupMessage, String chatPartnerIdOrGroupId) {
        // dont consider a group message to be a souce in a chat conversation for employee
        String groupFilter = (isGroupMessage ? " AND is_group_msg!='true'" : "");
        // Without a group, any message the employee sent or received matches, whatever
        // chatPartnerIdOrGroupId is.
        String whereClause = (!isGroupMessage ? "(source = '" + loggedInEmployeeId + "' OR destination = '" +
                loggedInEmployeeId + "')" : "(source = '" +
                chatPartnerIdOrGroupId + "' AND destination = '" + loggedInEmployeeId + "') OR (source = '" + loggedInEmployeeId + "' AND destination = '" +
                chatPartnerIdOrGroupId + "')")
                + groupFilter;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("mqtt_messages", new String[]{"mtimeStamp"},
                    whereClause, null, null, null, "created_time DESC", "1");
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
     * Same filter as getLastMessageTime; type 1 rows give the fixed text "Image" instead of their
     * payload.
     */
    public String getLastMessagePreview(String loggedInEmployeeId, boolean isGroupMessage,
                                        String chatPartnerIdOrGroupId) {
        // dont consider a group message to be a souce in a chat conversation for employee
        String groupFilter = (isGroupMessage ? " AND is_group_msg!='true'" : "");
        String whereClause = (!isGroupMessage ? "(source = '" + loggedInEmployeeId + "' OR destination = '" +
                loggedInEmployeeId + "')" : "(source = '" +
                chatPartnerIdOrGroupId + "' AND destination = '" + loggedInEmployeeId + "') OR (source = '" + loggedInEmployeeId + "' AND destination = '" +
                chatPartnerIdOrGroupId + "')")
                + groupFilter;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("mqtt_messages", new String[]{"payload", "type"},
                    whereClause, null, null, null, "created_time DESC", "1");
            if (cursor.moveToNext()) {
                // getInt returns 0 for a NULL type, so the null check never fires and a NULL type
                // falls through to the payload.
                Integer type = cursor.getInt(1);
                String payload = cursor.getString(0);
                if (type != null && type == 1) {
                    return "Image";
                }
                return payload;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first matching row or null. A null messageId becomes "_id = null", which matches
     * no row.
     */
    public MqttMessageDto getMessageById(Long messageId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS, "_id = " + messageId,
                            null, null, null, null);
            while (cursor.moveToNext()) {
                MqttMessageDto messageDto = new MqttMessageDto();
                messageDto.populateFromCursor(cursor, context);
                return messageDto;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first entry in cursor order; no ORDER BY is given, so the order is whatever the
     * database yields.
     */
    public MqttMessageDto getFirstMediaPendingDownload() {
        List<MqttMessageDto> messages = getMediaPendingDownload();
        if (messages != null && messages.size() > 0) {
            if (messages.size() > 0) {
                return messages.get(0);
            }
        }
        return null;
    }

    /**
     * isGroup is passed on but the upload query does not use it.
     */
    public MqttMessageDto getFirstMediaPendingUpload(boolean isGroup) {
        List<MqttMessageDto> messages = getMediaPendingUpload(isGroup);
        if (messages != null && messages.size() > 0) {
            if (messages.size() > 0) {
                return messages.get(0);
            }
        }
        return null;
    }

    /**
     * Media rows of type 1 whose payload is set but which have no local file yet, skipping ones
     * that failed five times or more. A NULL failure count never compares below 5, so such rows
     * are left out. Returns null when none match.
     */
    public List<MqttMessageDto> getMediaPendingDownload() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<MqttMessageDto> messages = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS,
                            "local_media_path IS NULL AND " +
                                    "payload IS NOT NULL AND " +
                                    "type == 1" + " AND " + "media_download_failure_count < 5",
                            null, null, null, null);
            if (cursor.getCount() > 0) {
                messages = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MqttMessageDto messageDto = new MqttMessageDto();
                messageDto.populateFromCursor(cursor, context);
                messages.add(messageDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Media rows of type 1 with a local file but no payload yet, for every chat. Returns null when
     * none match.
     */
    public List<MqttMessageDto> getMediaPendingUpload(boolean isGroup) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<MqttMessageDto> messages = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS,
                            "local_media_path IS NOT NULL AND " +
                                    "payload IS NULL AND " +
                                    "type == 1", null, null, null, null);
            if (cursor.getCount() > 0) {
                messages = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MqttMessageDto messageDto = new MqttMessageDto();
                messageDto.populateFromCursor(cursor, context);
                messages.add(messageDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Adds unread counts for every direct partner listed in the "employeeCanChatWith" preference,
     * then for every mapped group. Any exception, such as a non-numeric id in that list, is
     * swallowed and the count so far is returned.
     */
    public int getUnreadCount() {
        int count = 0;
        try {
            SettingsStore appPreferences = SettingsStore.getInstance(context);
            ChatGroupDao chatGroupDao = ChatGroupDao.getInstance(context);
            String who = appPreferences.getString("employeeCanChatWith");
            if (!TextUtils.isEmpty(who)) {
                String[] developerIds = who.split(",");
                if (developerIds != null && developerIds.length > 0) {
                    for (String developerId : developerIds) {
                        count = count + getUnreadCountFor(Long.parseLong(developerId), false);
                    }
                }
            }
            ArrayList<Long> developersChatGroupIds = chatGroupDao.getMappedChatGroupIds();
            if (developersChatGroupIds != null && developersChatGroupIds.size() > 0) {
                for (Long groupId : developersChatGroupIds) {
                    count = count + getUnreadCountFor(groupId, true);
                }
            }
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * Direct chats count unread rows in either direction between the employee and withId. Groups
     * count any unread row with the group id as source or destination.
     */
    public int getUnreadCountFor(Long withId, boolean isGroup) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String employeeId = SettingsStore.getInstance(context).getString("employeeId");
        String whereClause = (!isGroup ? "((source = '" + employeeId +
                "' AND destination = '" + withId + "') OR (source = '" +
                withId + "' AND destination = '" + employeeId + "')) AND read = 'false'" : "(source = '" +
                withId + "' OR destination = '" + withId + "') AND read = 'false'");
        try {
            cursor =
                    db.rawQuery("SELECT COUNT(_id) AS count FROM mqtt_messages WHERE " + whereClause, null);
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
     * Uses the context passed in, not the stored one, to reach the database; the filter matches
     * getMediaPendingDownload.
     */
    public boolean hasMediaPendingDownload(final Context context) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS,
                            "local_media_path IS NULL AND " +
                                    "payload IS NOT NULL AND " +
                                    "type == 1" + " AND " + "media_download_failure_count < 5",
                            null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * chatPartnerIdOrGroupId is not used, and the upload check ignores isGroupMessage, so the
     * answer covers all chats.
     */
    public boolean hasMediaPending(final Context context, Long chatPartnerIdOrGroupId, boolean isGroupMessage) {
        return hasMediaPendingDownload(context) || hasMediaPendingUpload(context, isGroupMessage);
    }

    public boolean hasMediaPendingUpload(final Context context, boolean isGroupMessage) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor =
                    db.query("mqtt_messages", EffortProvider.MqttMessages.ALL_COLUMNS,
                            "local_media_path IS NOT NULL AND " +
                                    "payload IS NULL AND " +
                                    "type == 1", null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Increase the media download failure count if failure happens.
     * Call it after the failure happens while media downloading.
     */
    public void incrementDownloadFailureCount(Long id, String url) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.execSql("UPDATE mqtt_messages SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = " + id + " AND payload = " + DatabaseUtils.sqlEscapeString(url));
    }

    /**
     * The ack key is pasted in unquoted. A null key gives "ack_key = null", which matches no row,
     * so the result is false.
     */
    public boolean existsByAckKey(Long ackKey) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) " +
                    "AS count FROM mqtt_messages WHERE ack_key = " + ackKey, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    exists = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * COUNT always returns one row, so reading column 0 after moveToNext is valid even when
     * nothing matches.
     */
    public boolean existsById(Long messageId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) " +
                    "AS count FROM mqtt_messages WHERE " +
                    "_id = " + messageId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsBySenderKey(Long senderKey) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) " +
                    "AS count FROM mqtt_messages WHERE " +
                    "senderkey = " + senderKey, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The id is checked first, then senderkey, and a new row is inserted only when neither
     * matches. Both paths write every column from toContentValues. Only an insert gives the
     * message its new id.
     */
    public synchronized void save(MqttMessageDto message) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = message.toContentValues(null);
        if (message.getId() != null && existsById(message.getId())) {
            db.update("mqtt_messages", values, "_id = " + message.getId(), null);
        } else if (message.getSenderKey() != null && existsBySenderKey(message.getSenderKey())) {
            // Every row with this sender key is updated, not just one.
            db.update("mqtt_messages", values, "senderkey = " + message.getSenderKey(), null);
        } else {
            Long id = db.insert("mqtt_messages", null, values);
            message.setId(id);
        }
    }

    public synchronized void updateAckKey(Long rowId, Long ackKey) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putLong(values, "ack_key", ackKey);
        int updated =
                db.update("mqtt_messages", values, "_id = " + rowId, null);
        Log.i("MqttMessagesDao", "updated: " + updated);
    }

    /**
     * All rows sharing the ack key are updated at once. Nothing changes if no row carries it.
     */
    public synchronized void updateStatusAndFlags(Long ackKey, int status, boolean ackNeeded, boolean isDirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putInt(values, "status", status);
        AppUtils.putBoolean(values, "acknoledge_needed", ackNeeded);
        AppUtils.putBoolean(values, "dirty", isDirty);
        db.update("mqtt_messages", values, "ack_key = " + ackKey, null);
    }

    public synchronized void updateDirtyAndAckNeeded(boolean dirty, Long ackKey, boolean ackNeeded) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "acknoledge_needed", ackNeeded);
        db.update("mqtt_messages", values, "ack_key = " + ackKey, null);
    }

    public synchronized void updateDirtyAndStatus(boolean dirty, Long ackKey, int status) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putInt(values, "status", status);
        db.update("mqtt_messages", values, "ack_key = " + ackKey, null);
    }

    /**
     * The boolean is stored as the text 'true' or 'false', matching the string comparisons used by
     * the read queries.
     */
    public synchronized void markAsRead(Long withId, boolean read, boolean isGroup) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String employeeId = SettingsStore.getInstance(context).getString("employeeId");
        String whereClause = (isGroup ? "(source = '" + withId + "' OR destination = '" + withId + "')" :
                "(source = '" + employeeId +
                        "' AND destination = '" + withId + "') OR (source = '" +
                        withId + "' AND destination = '" + employeeId + "')");

        String sql = "UPDATE mqtt_messages" +
                " SET read = '" + read + "' WHERE " + whereClause;
        db.execSql(sql);
    }

    /**
     * Payload is always written, even when it is null; dirty is changed only when the message
     * carries a value for it.
     */
    public synchronized void updateTransferProgress(MqttMessageDto message) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putInt(values, "transfer_percentage", message.getTransferPercentage());
        AppUtils.putString(values, "payload", message.getPayload());
        if (message.getDirty() != null) {
            AppUtils.putBoolean(values, "dirty", message.getDirty());
        }
        db.update("mqtt_messages", values, "_id = " + message.getId(), null);
    }

    public boolean hasGroupMessage(Long ackKey) {
        return existsByAckKey(ackKey);
    }

    public boolean hasMessage(Long ackKey) {
        return existsBySenderKey(ackKey);
    }

    public void insert(MqttMessageDto message) {
        save(message);
    }

    public void updateMessageStatus(boolean dirty, Long ackKey, int status) {
        updateDirtyAndStatus(dirty, ackKey, status);
    }

    public void updateReceiptStatus(boolean dirty, Long ackKey, boolean ackNeeded) {
        updateDirtyAndAckNeeded(dirty, ackKey, ackNeeded);
    }

    public void updateSendingStatus(Long ackKey, int status, boolean ackNeeded, boolean isDirty) {
        updateStatusAndFlags(ackKey, status, ackNeeded, isDirty);
    }
}
