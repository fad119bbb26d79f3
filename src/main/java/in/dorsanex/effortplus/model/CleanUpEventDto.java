/*
 * Carries one cleanup record for an event between three forms: a server JSON object, a local
 * database row as ContentValues, and a row read back from a Cursor. fromJson and fromCursor fill
 * the fields, and toContentValues and toJson write them out again. The record has a local id
 * (clientSideId) and a server id (remoteId), and it points at its event through both a local and a
 * remote event id. fromCursor reads by column position, so the cursor's columns must come in the
 * order it expects.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class CleanUpEventDto implements Serializable {

    /**
     * Local row id; it is written as the "_id" column and returned by getLocalId.
     */
    private Long clientSideId;
    private Long remoteId;
    private String eventName;
    private Long eventLocalId;
    private Long eventRemoteId;
    private Date deletedAt;

    public Long getLocalId() {
        return this.clientSideId;
    }

    private String comment;

    /**
     * Returns null for a null object; otherwise each field is read through the AppUtils helpers
     * under the server's key names, e.g. the local event id arrives as "eventClientSideId".
     */
    public static CleanUpEventDto fromJson(JSONObject json, Context context) {
        if (json == null) return null;
        CleanUpEventDto event = new CleanUpEventDto();
        event.clientSideId = AppUtils.readLong(json, "clientSideId");
        event.remoteId = AppUtils.readLong(json, "id");
        event.eventName = AppUtils.readString(json, "eventName");
        event.eventLocalId = AppUtils.readLong(json, "eventClientSideId");
        // eventRemoteId is read only when the key is present and not JSON null, so in either case
        // the field stays null and readLong is not called.
        if (!json.isNull("eventRemoteId")) {
            event.eventRemoteId = AppUtils.readLong(json, "eventRemoteId");
        }
        event.deletedAt = AppUtils.readDate(json, "deletedAt");
        event.comment = AppUtils.readString(json, "comment");
        return event;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) cv = new ContentValues();
        // "_id" is put only when a local id exists, so for a record not yet stored the key is left
        // out of cv.
        if (clientSideId != null) cv.put("_id", clientSideId);
        AppUtils.putLong(cv, "remote_id", remoteId);
        AppUtils.putString(cv, "event_name", eventName);
        AppUtils.putLong(cv, "event_local_id", eventLocalId);
        AppUtils.putLong(cv, "event_remote_id", eventRemoteId);
        AppUtils.putDate(cv, "deleted_at", deletedAt);
        AppUtils.putString(cv, "comment", comment);
        return cv;
    }

    /**
     * The record is identified to the server by "id" once remoteId is known, and by "clientSideId"
     * until then; clientSideId is also passed to putJsonLong further down, after this branch.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (remoteId == null) {
                json.put("clientSideId", clientSideId);
            } else {
                json.put("id", remoteId);
            }
            AppUtils.putJsonString(json, "eventName", eventName);
            AppUtils.putJsonLong(json, "eventClientSideId", eventLocalId);
            AppUtils.putJsonLong(json, "eventRemoteId", eventRemoteId);
            AppUtils.putJsonLong(json, "clientSideId", clientSideId);
            AppUtils.putJsonDate(json, "deletedAt", deletedAt);
            AppUtils.putJsonString(json, "comment", comment);
            return json;
        } catch (JSONException e) {
            // On a JSONException the caller gets null instead of a partly filled object.
            return null;
        }
    }

    /**
     * Expects the columns in this order: local id, remote id, event name, event local id, event
     * remote id, deleted time, comment; each SQL NULL becomes a null field.
     */
    public void fromCursor(Cursor c) {
        clientSideId = (c.isNull(0) ? null : c.getLong(0));
        remoteId = (c.isNull(1) ? null : c.getLong(1));
        eventName = (c.isNull(2) ? null : c.getString(2));
        eventLocalId = (c.isNull(3) ? null : c.getLong(3));
        eventRemoteId = (c.isNull(4) ? null : c.getLong(4));
        // The deleted time is stored as text and parsed back with DateUtils2.parseDate.
        deletedAt = (c.isNull(5) ? null : DateUtils2.parseDate(c.getString(5)));
        comment = (c.isNull(6) ? null : c.getString(6));
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setEventLocalId(Long eventLocalId) {
        this.eventLocalId = eventLocalId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventRemoteId(Long eventRemoteId) {
        this.eventRemoteId = eventRemoteId;
    }

    @Override
    public String toString() {
        return "CleanUpEvent{" +
                "localId=" + clientSideId +
                ", remoteId=" + remoteId +
                ", eventName=" + eventName +
                ", eventLocalId=" + eventLocalId +
                ", eventRemoteId=" + eventRemoteId +
                ", deletedAt=" + deletedAt +
                ", comment = " + comment +
                '}';
    }

    /**
     * This setter, setLocalFormId, setEntityId and setMessage write the same fields as
     * setEventName, setEventLocalId and setComment.
     */
    public void setEventType(String eventName) {
        this.eventName = eventName;
    }

    public void setLocalFormId(Long eventLocalId) {
        this.eventLocalId = eventLocalId;
    }

    public void setEntityId(Long eventLocalId) {
        this.eventLocalId = eventLocalId;
    }

    public void setMessage(String comment) {
        this.comment = comment;
    }
}
