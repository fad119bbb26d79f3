/*
 * Holds one marked location and converts it between server JSON, a local database row and outgoing
 * JSON. fromJson asks MarkedLocationDao for a record already stored, so a server reply updates
 * that object instead of producing a second one. toContentValues writes the record to a row, and
 * fromCursor reads a row back by column position. toJson identifies the record by clientSideId
 * until a remote id has been assigned, and by id after that. The dirty flag is stored in the
 * database but neither JSON method reads or writes it.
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
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MarkedLocationDao;

public class MarkMyLocation implements Serializable{

    /**
     * Local row id, written as _id and sent as clientSideId while remoteId is null.
     */
    private Long localId;
    private Long remoteId;
    private Long locationId;
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    private Boolean dirty;

    /**
     * Throws JSONException when id is missing or not numeric, because getLong is used here rather
     * than an opt helper.
     */
    public static MarkMyLocation fromJson(JSONObject jsonObject, Context context)throws JSONException{
        Long remoteId = jsonObject.getLong("id");
        MarkMyLocation record = null;

        MarkedLocationDao markedLocationDao = MarkedLocationDao.getInstance(context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);

        // Reuse an existing row, matched by remote id first and then by client-side id
        record = markedLocationDao.findByRemoteId(remoteId);
        // clientSideId is read only when it is present and non-null, because getLong would throw
        // otherwise.
        if (record == null && ! jsonObject.isNull("clientSideId"))
            record = markedLocationDao.findById(jsonObject.getLong("clientSideId"));
        if(record==null)
            record = new MarkMyLocation();

        // A reused record keeps its localId and dirty value; only remoteId, locationId and the two
        // times are replaced. For example, a row found by clientSideId 7 keeps localId 7 and gains
        // the server id.
        record.remoteId = remoteId;
        record.locationId = AppUtils.optLongValue(jsonObject, "locationId");

        record.locationCreatedTime = AppUtils.optDateValue(jsonObject,"clientCreatedTime");
        record.locationModifiedTime = AppUtils.optDateValue(jsonObject,"clientModifiedTime");
        return record;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if(cv == null) {
            cv = new ContentValues();
        }
        if(localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putLongValue(cv, "remote_id", remoteId);
        AppUtils.putLongValue(cv, "loction_id", locationId);
        AppUtils.putDateValue(cv, "location_created_time", locationCreatedTime);
        AppUtils.putDateValue(cv, "location_modified_time", locationModifiedTime);
        AppUtils.putBooleanValue(cv, "dirty", dirty);

        return cv;
    }
    /**
     * Returns null instead of throwing when a JSONException occurs, so callers have to check the
     * result.
     */
    public JSONObject toJson(Context context){
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: remoteId null and localId 12 give {"clientSideId":12}; once the server has
            // assigned 340, the same record sends {"id":340} and no clientSideId.
            if (remoteId == null) {
                jsonObject.put("clientSideId", localId);
            } else {
                jsonObject.put("id",remoteId);
            }

            LocationsDao locationsDao = LocationsDao.getInstance(context);
            LocationRecord location = locationsDao.findLocation(localId);
            // The nested myLocation object is added only when the lookup finds a location.
            if (location != null)
                jsonObject.put("myLocation", location.toJson(context, 22, null));
            AppUtils.putJsonDate(jsonObject, "clientCreatedTime", locationCreatedTime);
            AppUtils.putJsonDate(jsonObject, "clientModifiedTime", locationModifiedTime);
            return jsonObject;
        }
        catch (JSONException e){
            return null;
        }
    }
    public Long getLocalId() {
        return localId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public Long getRemoteId() {
        return remoteId;
    }


    /**
     * Reads columns by position: 0 _id, 1 remote id, 2 location id, 3 and 4 the two times as date
     * strings, 5 dirty. The query projection must list the columns in that order.
     */
    public void fromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        locationId =  cursor.isNull(2) ? null : cursor.getLong(2);

        locationCreatedTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        locationModifiedTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a stored
        // 1 reads back as false.
        dirty = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocationCreatedTime(Date locationCreatedTime) {
        this.locationCreatedTime = locationCreatedTime;
    }

    public void setLocationModifiedTime(Date locationModifiedTime) {
        this.locationModifiedTime = locationModifiedTime;
    }

    @Override
    public String toString() {
        return "MarkMyLocation{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", startWorkLocationId=" + locationId +
                ", locationCreatedTime=" + locationCreatedTime +
                ", locationModifiedTime=" + locationModifiedTime +
                ", dirty=" + dirty +
                '}';
    }

    public Long getId() {
        return localId;
    }

    /** A marked location is new here and waits to be sent. */
    public void setMarked(boolean marked) {
        this.dirty = marked;
    }
}
