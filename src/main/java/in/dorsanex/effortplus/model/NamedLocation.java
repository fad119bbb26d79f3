/*
 * Keeps a named place and moves it between server JSON, a ContentValues row and a Cursor row, and
 * back to JSON for upload. A place named on the device carries only its local id until the server
 * answers. toJson then sends that id as "clientSideId", and fromJson reads it back so the reply
 * can be matched to the stored row. The local flag comes from the caller of fromJson, not from the
 * JSON. getContentValues and readFromCursor share one column order, read by index.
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

/**
 * A named place (an office, a warehouse), stored in named_locations. A local location is one the
 * employee named on the device. Columns are read by position in the order of getContentValues.
 */
public class NamedLocation implements Serializable {
    private Long localId;
    private Long remoteId;
    private String name;
    private Double latitude;
    private Double longitude;
    /**
     * Whether the place was named on the device; set by the caller of fromJson and stored as
     * is_local.
     */
    private Boolean local;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    public static NamedLocation fromJson(JSONObject jsonObject, Context context, boolean local) {
        NamedLocation namedLocation = new NamedLocation();
        // a location named on this device comes back with its local id
        namedLocation.localId = AppUtils.optLong(jsonObject, "clientSideId");
        namedLocation.remoteId = AppUtils.optLong(jsonObject, "id");
        namedLocation.name = AppUtils.optString(jsonObject, "name");
        namedLocation.latitude = AppUtils.getJsonDouble(jsonObject, "latitude");
        namedLocation.longitude = AppUtils.getJsonDouble(jsonObject, "longitude");
        namedLocation.local = local;
        // A place as the server sends it has no local change waiting to go up.
        namedLocation.dirty = false;
        return namedLocation;
    }

    /**
     * The location as the sync sends it up: its server id once it has one, else its local id as
     * "clientSideId", which the server echoes back.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // At most one id key is written. Example: local id 7 and no server id gives
        // "clientSideId": 7; once the server id 120 is known, "id": 120 is sent and the local id
        // is left out. With neither id, JSONObject.put with a null value writes no key at all.
        if (remoteId != null) {
            json.put("id", remoteId);
        } else {
            json.put("clientSideId", localId);
        }
        AppUtils.putJsonString(json, "name", name);
        AppUtils.putJsonDouble(json, "latitude", latitude);
        AppUtils.putJsonDouble(json, "longitude", longitude);
        return json;
    }

    public ContentValues getContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // Without a local id no _id is written, so the row's id is not set from here.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "name", name);
        AppUtils.putDouble(values, "latitude", latitude);
        AppUtils.putDouble(values, "longitude", longitude);
        AppUtils.putBoolean(values, "is_local", local);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        name = cursor.getString(2);
        latitude = cursor.isNull(3) ? null : cursor.getDouble(3);
        longitude = cursor.isNull(4) ? null : cursor.getDouble(4);
        // Only the text "true", in any case, reads as true through Boolean.parseBoolean; any other
        // non-null text reads as false.
        local = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        localCreationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        localModificationTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
