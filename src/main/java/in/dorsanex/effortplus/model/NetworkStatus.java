/*
 * Tracks one interval with a start time, an end time and a finalized flag, keeping both a local
 * row id and a server id. It is parsed from server JSON, written to and read from a local table,
 * and serialised back to JSON for sending. getId, setId, getContentValues and loadFromCursor only
 * delegate to localId, toContentValues and readCursor, so both sets of names act on the same
 * state. Records not yet sent carry a null remoteId, and toJson then identifies them by localId as
 * "clientSideId".
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

public class NetworkStatus implements Serializable {

    private Long localId, remoteId;
    private Date startTime, endTime;
    private Boolean finalized;

    /**
     * "clientSideId", "id" and "endTime" are read with the throwing getters, so a missing key
     * raises JSONException. An unparseable endTime throws ParseException, rethrown unchecked by
     * Lombok's SneakyThrows. startTime is optional and goes through AppUtils.optDate.
     */
    @SneakyThrows(ParseException.class)
    public static NetworkStatus fromJson(JSONObject json, Context context) throws JSONException {
        NetworkStatus networkStatus = new NetworkStatus();
        // localId is taken from "clientSideId", which is the key toJson uses to send localId, so
        // the reply maps back to the same local row.
        networkStatus.setLocalId(json.getLong("clientSideId"));
        networkStatus.remoteId = json.getLong("id");
        networkStatus.startTime = AppUtils.optDate(json, "startTime");
        networkStatus.endTime = DateParser.parseDateTime(json.getString("endTime"));
        networkStatus.finalized = AppUtils.optBoolean(json, "finalized");
        return networkStatus;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) {
            values.put("_id", this.localId);
        }
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putDate(values, "start_time", this.startTime);
        AppUtils.putDate(values, "end_time", this.endTime);
        AppUtils.putBoolean(values, "finalized", this.finalized);
        return values;
    }

    /**
     * Sends exactly one identifier: "clientSideId" while remoteId is null, otherwise "id". Any
     * JSONException makes the whole result null instead of a partial object.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // Records not yet synced are identified by their local id
            if (remoteId == null) {
                json.put("clientSideId", this.localId);
            } else {
                json.put("id", this.remoteId);
            }
            AppUtils.putJsonDate(json, "startTime", this.startTime);
            AppUtils.putJsonDate(json, "endTime", this.endTime);
            // finalized goes out as an integer rather than a boolean, for example true as 1. It is
            // omitted when null.
            if (finalized != null) {
                AppUtils.putJsonInt(json, "finalized", finalized ? 1 : 0);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Columns are read by position: _id, remote_id, start_time, end_time, finalized. Null columns
     * stay null.
     */
    public void readCursor(Cursor cursor) {
        this.localId = (cursor.isNull(0) ? null : cursor.getLong(0));
        this.remoteId = (cursor.isNull(1) ? null : cursor.getLong(1));
        this.startTime = (cursor.isNull(2) ? null : DateUtils2.parseDbDateTime(cursor.getString(2)));
        this.endTime = (cursor.isNull(3) ? null : DateUtils2.parseDbDateTime(cursor.getString(3)));
        // Only the text "true", ignoring case, reads back as true; any other stored text gives
        // false.
        this.finalized = (cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4)));
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setFinalized(Boolean isFinalized) {
        this.finalized = isFinalized;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "NetWorkStatus{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", finalized=" + finalized +
                '}';
    }

    /**
     * Alias of getLocalId; it returns the local row id, not the server id.
     */
    public Long getId() {
        return localId;
    }

    public void setId(Long id) {
        this.localId = id;
    }

    public ContentValues getContentValues(ContentValues values) {
        return toContentValues(values);
    }

    public void loadFromCursor(Cursor cursor) {
        readCursor(cursor);
    }
}
