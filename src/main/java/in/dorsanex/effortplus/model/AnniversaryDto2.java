/*
 * Holds one customer anniversary and converts it between server JSON (fromJson, toJson), a
 * database row (toContentValues) and a Cursor row (fromCursor). Local ids (clientSideId,
 * clientCustomerId) travel beside server ids (remoteId, customerId), so a record can be stored
 * before the server has assigned its ids. The dirty flag is set to false when a record is built
 * from JSON and is written to the database, but it never goes into JSON, so it stays a local
 * marker.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class AnniversaryDto2 implements Serializable {
    private Long clientSideId;
    private Long remoteId;
    private Long customerId;
    private Long entityId;
    /**
     * Year is boxed so it can be absent: a null year column reads back as null. Day and month are
     * plain ints and fall back to 0.
     */
    private Integer year;
    private int month;
    private int day;
    private Long createdBy;
    private String createdTime;
    private String clientCustomerId;
    private boolean notified;
    /**
     * Has three states: false after fromJson, null when the database column is null, otherwise
     * whatever setDirty or the stored text gave.
     */
    private Boolean dirty;

    public static AnniversaryDto2 fromJson(JSONObject jsonObject,
                                           Context context){
        AnniversaryDto2 anniversaryDto = new AnniversaryDto2();
        anniversaryDto.clientSideId = AppUtils.getJsonLong(jsonObject,"clientSideId");
        anniversaryDto.remoteId = AppUtils.getJsonLong(jsonObject,"id");
        anniversaryDto.customerId = AppUtils.getJsonLong(jsonObject,"customerId");
        anniversaryDto.clientCustomerId = AppUtils.getJsonString(jsonObject,"clientCustomerId");
        anniversaryDto.entityId = AppUtils.getJsonLong(jsonObject,"entityId");
        anniversaryDto.day = AppUtils.getJsonInteger(jsonObject,"day");
        anniversaryDto.month = AppUtils.getJsonInteger(jsonObject,"month");
        anniversaryDto.year = AppUtils.getJsonInteger(jsonObject,"year");
        anniversaryDto.notified = AppUtils.getJsonBoolean(jsonObject,"notified");
        anniversaryDto.createdTime = AppUtils.getJsonString(jsonObject,"createdTime");
        // A record just received from the server starts out not dirty.
        anniversaryDto.dirty = false;
        return anniversaryDto;
    }



    public Long getClientSideId() {
        return clientSideId;
    }



    /**
     * Fills the given ContentValues, or a new one when null is passed, so a caller can reuse one
     * instance across rows. Column names differ from the JSON keys; for example, day goes to
     * anniversary_day.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if(contentValues==null){
            contentValues = new ContentValues();
        }
        // _id is set only when a local id exists, so a record without one leaves the _id column
        // out of the values entirely.
        if(clientSideId!=null){
            contentValues.put("_id",clientSideId);
        }
        AppUtils.putLong(contentValues,"remote_id",remoteId);
        AppUtils.putString(contentValues,"local_customer_id",clientCustomerId);
        AppUtils.putLong(contentValues,"customer_remote_id",customerId);
        AppUtils.putLong(contentValues,"entity_id",entityId);
        AppUtils.putInteger(contentValues,"anniversary_day",day);
        AppUtils.putInteger(contentValues,"anniversary_month",month);
        AppUtils.putInteger(contentValues,"anniversary_year",year);
        AppUtils.putBoolean(contentValues,"is_notified",notified);
        AppUtils.putString(contentValues,"createdTime",createdTime);
        AppUtils.putBoolean(contentValues,"dirty",dirty);
        return contentValues;
    }

    public int getDay() {
        return day;
    }

    public Boolean getDirty()
    {
        return dirty;
    }

    public Long getEntityId() {
        return entityId;
    }


    public JSONObject toJson(Context context){
        JSONObject jsonObject = new JSONObject();
        try {
            // These two go through JSONObject.put directly, where a null value leaves the key out
            // under org.json rules.
            jsonObject.put("clientSideId",clientSideId);
            jsonObject.put("id",remoteId);
            // The server's customer id is preferred. Only a record whose customer has no remote id
            // yet sends clientCustomerId, so at most one of the two keys is added; with customerId
            // 42 the JSON gets customerId 42 and no clientCustomerId.
            if(customerId==null){
                AppUtils.putJsonString(jsonObject,"clientCustomerId",clientCustomerId);
            }else {
                AppUtils.putJsonLong(jsonObject,"customerId",customerId);
            }
            AppUtils.putJsonLong(jsonObject,"entityId",entityId);
            AppUtils.putJsonInteger(jsonObject,"day",day);
            AppUtils.putJsonInteger(jsonObject,"month",month);
            AppUtils.putJsonInteger(jsonObject,"year",year);
            AppUtils.putJsonBoolean(jsonObject,"notified",notified);
            AppUtils.putJsonString(jsonObject,"createdTime",createdTime);

            return jsonObject;
        } catch (JSONException e) {
            // A JSON error yields null rather than a partly filled object, so callers must check
            // the result.
            return null;
        }
    }

    public int getMonth() {
        return month;
    }

    public Integer getYear() {
        return year;
    }

    public boolean isNotified() {
        return notified;
    }

    /**
     * Columns are read by position, not by name, so the cursor's projection must list exactly this
     * order: local id, remote id, local customer id, remote customer id, entity id, day, month,
     * year, notified, created time, dirty.
     */
    public void fromCursor(Cursor cursor) {
        this.clientSideId = cursor.isNull(0)?null:cursor.getLong(0);
        this.remoteId = cursor.isNull(1)?null:cursor.getLong(1);
        this.clientCustomerId = cursor.isNull(2)?null:cursor.getString(2);
        this.customerId = cursor.isNull(3)?null:cursor.getLong(3);
        this.entityId = cursor.isNull(4)?null:cursor.getLong(4);
        // A null day or month column becomes 0 because those fields are primitive ints, while a
        // null year stays null.
        this.day = cursor.isNull(5)?0:cursor.getInt(5);
        this.month = cursor.isNull(6)?0:cursor.getInt(6);
        this.year = cursor.isNull(7)?null:cursor.getInt(7);
        // The flag is read as text. Boolean.parseBoolean gives true only for the word true,
        // ignoring case, so any other text reads as false, and a null column gives false too.
        this.notified = cursor.isNull(8)?false:Boolean.parseBoolean(cursor.getString(8));
        this.createdTime = cursor.isNull(9)?null:cursor.getString(9);
        // Unlike notified, a null dirty column stays null instead of becoming false.
        this.dirty = cursor.isNull(10)?null:Boolean.parseBoolean(cursor.getString(10));
    }

    public void setClientCustomerId(String clientCustomerId) {
        this.clientCustomerId = clientCustomerId;
    }

    public void setClientSideId(Long clientSideId) {
        this.clientSideId = clientSideId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }
    @Override
    public String toString() {
        return "AnniversaryDto{" +
                "id=" + remoteId +
                ", customerId=" + customerId +
                ", entityId=" + entityId +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", createdBy=" + createdBy +
                ", createdTime='" + createdTime + '\'' +
                ", clientSideId='" + clientSideId + '\'' +
                ", clientCustomerId='" + clientCustomerId + '\'' +
                ", notified=" + notified +
                ", dirty=" + dirty +
                '}';
    }
    public void setYear(Integer year) {
        this.year = year;
    }
}
