/*
 * Holds one message from the server and moves it between three forms: the JSON the server sends, a
 * ContentValues row for writing and a Cursor row for reading back. fromJson fills only the
 * server's fields and marks the message unread and not dirty. The local id comes later, from the
 * cursor, and the local times come from the cursor or the two setters. toContentValues and
 * loadFromCursor must list the same nine columns in the same order, because the cursor is read by
 * index.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * A message from the company to the employee, stored in messages. Columns are read by position in
 * the order of toContentValues.
 */
public class Message2 implements Serializable {
    /**
     * Null until the message is read back from the database; fromJson never sets it, so a freshly
     * parsed message writes no _id.
     */
    private Long localId;
    private Long remoteId;
    private String text;
    private Boolean read;
    private Boolean deleted;
    private Boolean dirty;
    private Date remoteCreationTime;
    private Date localCreationTime;
    private Date localModificationTime;

    public static Message2 fromJson(JSONObject jsonObject, Context context) {
        Message2 message2 = new Message2();
        message2.remoteId = AppUtils.optLong(jsonObject, "messageId");
        message2.text = AppUtils.optString(jsonObject, "message");
        message2.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        message2.remoteCreationTime = AppUtils.optDate(jsonObject, "createdTime");
        // A message from the server starts unread and with no local change to send back.
        message2.read = false;
        message2.dirty = false;
        return message2;
    }

    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass a ContentValues to fill and reuse; with null a new one is made, and
        // either way the filled object is returned.
        if (values == null) values = new ContentValues();
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "message", text);
        AppUtils.putBoolean(values, "read", read);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "remote_creation_time", remoteCreationTime);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        text = cursor.getString(2);
        // Read as text and passed to Boolean.parseBoolean, so only the text "true", in any case,
        // gives true; any other non-null value gives false.
        read = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        deleted = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        dirty = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        remoteCreationTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        localCreationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        localModificationTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
    }

    public Long getLocalId() {
        return localId;
    }

    public String getText() {
        return text;
    }

    public Date getRemoteCreationTime() {
        return remoteCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
