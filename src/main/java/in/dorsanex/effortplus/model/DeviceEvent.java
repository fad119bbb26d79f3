/*
 * Holds one device event (its type, free-form data and creation time) for storage in the local
 * table and for upload as JSON. readCursor and toContentValues move it between database row and
 * object, and toJson builds the payload keyed by the local id.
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

public class DeviceEvent implements Serializable {
    private Long localId;
    private Long remoteId;
    private Date creationTime;
    private String eventData;
    private int eventType;

    /**
     * _id is written only when a local id exists; the event type is a primitive int, so it has no
     * null case and is 0 when never set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values ==null){
            values = new ContentValues();
        }
        if (localId != null){
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putInteger(values, "event_type", eventType);
        AppUtils.putString(values, "event_data", eventData);
        AppUtils.putDate(values, "creation_time", creationTime);
        return values;
    }

    /**
     * The payload carries the local id under clientEventId and never the remote id; a
     * JSONException makes the method return null.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (remoteId == null){
                json.put("clientEventId", localId);
            }
            AppUtils.putJsonDate(json, "createdTime", creationTime);
            AppUtils.putJsonString(json, "eventData", eventData);
            AppUtils.putJsonInteger(json, "eventType", eventType);
            AppUtils.putJsonLong(json, "clientEventId", localId);
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Column positions differ from field order: 0 id, 1 remote id, 2 event type, 3 creation time,
     * 4 event data. A null type column reads as 0.
     */
    public void readCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        creationTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        eventType = cursor.isNull(2) ? 0 : cursor.getInt(2);
        eventData = cursor.isNull(4) ? null : cursor.getString(4);
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String toString() {
        return "DeviceEvent{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localCreationTime=" + creationTime +
                ", eventData='" + eventData + '\'' +
                ", eventType=" + eventType +
                '}';
    }
}
