/*
 * Holds one check-in/check-out at a custom entity and converts it between server JSON, a local
 * database row and upload JSON. fromJson merges a server record into the stored copy found through
 * CheckInOutLocationDao2, and can keep a local check-out the server lacks. toContentValues writes
 * the row by column name, and readFromCursor reads it back by column position. toJson builds the
 * upload payload. It adds the latest location records from LocationsDao, which it finds by
 * localId, and resolves the customer's remote and spec ids through CustomEntityDao.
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
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.LocationsDao;

/**
 * Fields use wrapper types so that an absent JSON key or an empty column can stay null, apart from
 * zero or false. readFromCursor is the one exception: it defaults the two force flags to false.
 */
public class CustomEntityCheckInCheckOut implements Serializable {
    /**
     * Local row id, written as _id. toJson also sends it as clientSideId while remoteId is null.
     */
    private Long localId;
    /**
     * Server id. Once it is set, toJson sends it as id instead of clientSideId.
     */
    private Long remoteId;
    protected Date checkInTime;
    private Long checkInLocationId;
    private Long checkInReasonId;
    private String checkInReason;
    protected Date checkOutTime;
    private Long checkOutLocationId;
    /**
     * Sent to the server as clientCreatedTime and clientModifiedTime. fromJson never changes these
     * two times, so they come only from the setters or the stored row.
     */
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * fromJson sets this to true only when it keeps a local check-out the server lacks, and to
     * false whenever it takes the server's check-out fields.
     */
    private Boolean dirty;
    /**
     * Server id of the custom entity. localCustomerId is the same entity's local id; fromJson
     * derives the local id from this one, and toJson derives this one from the local id.
     */
    private Long customerId;
    private Long localCustomerId;
    private Boolean forceCheckIn;
    private Long checkOutReasonId;
    private String checkOutReason;
    private Integer checkOutBeforeMinTime;
    private Boolean autoCheckout;
    private Boolean forceCheckOut;
    private Double customerCheckinLat;
    private Double customerCheckinLon;
    private Double customerCheckoutLat;
    private Double customerCheckoutLon;
    private Long customEntitySpecId;

    /**
     * Merges one server record into the matching stored object, or into a new one, and returns it
     * without saving it. It returns null for a record with no clientSideId, so callers must skip
     * nulls. getLong throws JSONException when id is missing or is not a number.
     */
    public static CustomEntityCheckInCheckOut fromJson(JSONObject json,
                                                       Context context) throws JSONException {
        if (json.isNull("clientSideId")) {
            return null;
        }
        long remoteId = json.getLong("id");
        CustomEntityCheckInCheckOut checkInCheckOut = null;
        CheckInOutLocationDao2 customEntityCheckInCheckOutDao = CheckInOutLocationDao2
                .getInstance(context);
        // Looking up by server id first means a record that was synced before is updated in place.
        // Only when that fails does it fall back to the local row whose id the JSON gives as
        // clientSideId.
        checkInCheckOut = customEntityCheckInCheckOutDao
                .findByRemoteId(remoteId);
        if (checkInCheckOut == null && !json.isNull("clientSideId")) {
            checkInCheckOut = customEntityCheckInCheckOutDao
                    .findById(json.getLong("clientSideId"));
        }
        // With no stored match, a fresh object is used. Its localId stays null, so toContentValues
        // will put no _id for it.
        if (checkInCheckOut == null) {
            checkInCheckOut = new CustomEntityCheckInCheckOut();
        }

        // Check-in fields are always replaced from the JSON. Fields the JSON does not carry, such
        // as localId and the two location times, keep the values of the stored object.
        checkInCheckOut.remoteId = remoteId;
        checkInCheckOut.checkInTime = AppUtils.getDateFromJson(json,
                "checkInLocationTime");
        checkInCheckOut.checkInLocationId = AppUtils
                .getLongFromJson(json, "checkInLocationId");
        checkInCheckOut.checkInReasonId = AppUtils
                .getLongFromJson(json, "checkInReasonId");
        checkInCheckOut.checkInReason = AppUtils
                .getStringFromJson(json, "checkInReason");
        checkInCheckOut.serverCreationTime = AppUtils
                .getDateFromJson(json, "serverCreationTime");
        checkInCheckOut.serverModifiedTime = AppUtils
                .getDateFromJson(json, "serverModifiedTime");
        checkInCheckOut.customerId = AppUtils.getLongFromJson(
                json, "customEntityId");
        checkInCheckOut.forceCheckIn = AppUtils.getBooleanFromJson(
                json, "forcedCheckInCheckout");
        checkInCheckOut.customerCheckinLat = AppUtils
                .getDoubleFromJson(json, "checkInCustomEntityLat");
        checkInCheckOut.customerCheckinLon = AppUtils
                .getDoubleFromJson(json, "checkInCustomEntityLng");
        checkInCheckOut.customEntitySpecId = AppUtils.getLongFromJson(json, "customEntitySpecId");
        // a local check-out the server doesn't have yet stays and is marked dirty
        if (checkInCheckOut.checkOutTime != null
                && null == AppUtils.getDateFromJson(json,
                "checkOutLocationTime")) {
            // Example: a stored object has checkOutTime set, and the server JSON yields no
            // checkOutLocationTime. Every check-out field, including the reason, the location id
            // and the coordinates, keeps its local value, and the object is flagged dirty.
            checkInCheckOut.dirty = true;
        } else {
            // In every other case the server's check-out fields win. This includes the case where
            // neither side has a check-out; all check-out fields are then taken from the JSON and
            // the object is marked clean.
            checkInCheckOut.checkOutTime = AppUtils.getDateFromJson(json,
                    "checkOutLocationTime");
            checkInCheckOut.checkOutLocationId = AppUtils.getLongFromJson(json, "checkOutLocationId");
            checkInCheckOut.checkOutReasonId = AppUtils
                    .getLongFromJson(json, "checkOutReasonId");
            checkInCheckOut.checkOutReason = AppUtils
                    .getStringFromJson(json, "checkOutReason");
            checkInCheckOut.checkOutBeforeMinTime = AppUtils.getIntegerFromJson(json,
                    "checkOutBeforeMinTime");
            checkInCheckOut.autoCheckout = AppUtils.getBooleanFromJson(json,
                    "autoCheckOut");
            checkInCheckOut.forceCheckOut = AppUtils.getBooleanFromJson(json,
                    "forcedCheckout");
            checkInCheckOut.customerCheckoutLat = AppUtils
                    .getDoubleFromJson(json, "checkOutCustomEntityLat");
            checkInCheckOut.customerCheckoutLon = AppUtils
                    .getDoubleFromJson(json, "checkOutCustomEntityLng");
            checkInCheckOut.dirty = false;
        }
        CustomEntityDao customerDao = CustomEntityDao
                .getInstance(context);
        // localCustomerId is refreshed only when the JSON names a customer. Without
        // customEntityId, a reused object keeps its previous local value and a new one keeps null.
        if (checkInCheckOut.customerId != null) {
            checkInCheckOut.localCustomerId = customerDao
                    .getLocalIdByRemoteId(checkInCheckOut.customerId);
        }
        return checkInCheckOut;
    }

    public void setForceCheckIn(Boolean forceCheckIn) {
        this.forceCheckIn = forceCheckIn;
    }

    public void setForceCheckOut(Boolean forceCheckOut) {
        this.forceCheckOut = forceCheckOut;
    }

    /**
     * When this is non-null, toJson overwrites customerId and customEntitySpecId from the customer
     * row, so setting it is enough for an upload to name the customer.
     */
    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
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

    public Long getCheckInLocationId() {
        return checkInLocationId;
    }

    /**
     * Copies every field into the given ContentValues, or into a new one when null is passed, and
     * returns that map, so a caller can add its own values first. _id is put only when localId is
     * set; other nulls go to AppUtils helpers, whose handling decides what is stored.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "remote_id",
                remoteId);
        AppUtils.putDate(contentValues, "check_in_time",
                checkInTime);
        AppUtils.putLong(contentValues, "check_in_loction_id",
                checkInLocationId);
        AppUtils.putLong(contentValues, "check_in_reason_id",
                checkInReasonId);
        AppUtils.putString(contentValues, "check_in_reason",
                checkInReason);
        AppUtils.putDate(contentValues, "check_out_time",
                checkOutTime);
        AppUtils.putLong(contentValues, "check_out_location_id",
                checkOutLocationId);
        AppUtils.putDate(contentValues, "location_created_time",
                locationCreatedTime);
        AppUtils.putDate(contentValues, "location_modified_time",
                locationModifiedTime);
        AppUtils.putDate(contentValues, "server_creation_time",
                serverCreationTime);
        AppUtils.putDate(contentValues, "server_modified_time",
                serverModifiedTime);
        AppUtils.putBoolean(contentValues, "dirty",
                dirty);
        AppUtils.putLong(contentValues, "customer_id",
                customerId);
        AppUtils.putLong(contentValues, "local_customer_id",
                localCustomerId);
        AppUtils.putBoolean(contentValues, "force_check_in",
                forceCheckIn);
        AppUtils.putLong(contentValues, "check_out_reason_id",
                checkOutReasonId);
        AppUtils.putString(contentValues, "check_out_reason",
                checkOutReason);
        AppUtils.putInteger(contentValues, "check_out_before_min_time",
                checkOutBeforeMinTime);
        AppUtils.putBoolean(contentValues, "auto_check_out",
                autoCheckout);
        AppUtils.putBoolean(contentValues, "force_check_out",
                forceCheckOut);
        AppUtils.putDouble(contentValues, "customer_check_in_lat",
                customerCheckinLat);
        AppUtils.putDouble(contentValues, "customer_check_in_lon",
                customerCheckinLon);
        AppUtils.putDouble(contentValues, "customer_check_out_lat",
                customerCheckoutLat);
        AppUtils.putDouble(contentValues, "customer_check_out_lon",
                customerCheckoutLon);
        AppUtils.putLong(contentValues, "custom_entity_spec_id",
                customEntitySpecId);
        return contentValues;
    }

    public Double getCustomerCheckinLat() {
        return customerCheckinLat;
    }

    public Double getCustomerCheckinLon() {
        return customerCheckinLon;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Boolean getForceCheckIn() {
        return forceCheckIn;
    }

    /**
     * Builds the upload payload. It returns null if any put throws JSONException, so callers must
     * treat null as a failed build. When localCustomerId is set, it also overwrites this object's
     * customerId and customEntitySpecId with values from CustomEntityDao.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // The two identifiers are exclusive. A record with no server id is sent with its local
            // id as clientSideId, and a synced one is sent only with id.
            if (remoteId == null) {
                json.put("clientSideId", localId);
            } else {
                json.put("id", remoteId);
            }
            CustomEntityDao customerDao = CustomEntityDao
                    .getInstance(context);
            LocationsDao locationDao = LocationsDao
                    .getInstance(context);
            // Both location lookups use localId. When either returns null, its nested object is
            // left out and only the flat check-in or check-out fields are sent.
            LocationRecord checkInLocation = locationDao
                    .getLatestPurpose160(localId);
            LocationRecord checkoutLocation = locationDao
                    .getLatestPurpose170(localId);
            if (checkInLocation != null) {
                json.put("checkInLocation", checkInLocation.toJson(
                        context, 160, null));
            }
            AppUtils.putJsonDate(json,
                    "checkInLocationTime", checkInTime);
            AppUtils.putJsonLong(json,
                    "checkInLocationId", checkInLocationId);
            AppUtils.putJsonLong(json,
                    "checkInReasonId", checkInReasonId);
            AppUtils.putJsonString(json, "checkInReason",
                    checkInReason);
            AppUtils.putJsonLong(json,
                    "checkInReasonId", checkInReasonId);
            AppUtils.putJsonDouble(json,
                    "checkInCustomEntityLat", customerCheckinLat);
            AppUtils.putJsonDouble(json,
                    "checkInCustomEntityLng", customerCheckinLon);
            if (checkoutLocation != null) {
                json.put("checkOutLocaton", checkoutLocation
                        .toJson(context, 170, null));
            }
            AppUtils.putJsonDate(json,
                    "checkOutLocationTime", checkOutTime);
            AppUtils.putJsonLong(json,
                    "checkOutLocationId", checkOutLocationId);
            AppUtils.putJsonLong(json,
                    "checkOutReasonId", checkOutReasonId);
            AppUtils.putJsonString(json, "checkOutReason",
                    checkOutReason);
            AppUtils.putJsonInteger(json,
                    "checkOutBeforeMinTime", checkOutBeforeMinTime);
            AppUtils.putJsonDate(json,
                    "clientCreatedTime", locationCreatedTime);
            AppUtils.putJsonDate(json,
                    "clientModifiedTime", locationModifiedTime);
            AppUtils.putJsonBoolean(json,
                    "autoCheckOut", autoCheckout);
            AppUtils.putJsonBoolean(json,
                    "forcedCheckout", forceCheckOut);
            AppUtils.putJsonDouble(json,
                    "checkOutCustomEntityLat", customerCheckoutLat);
            AppUtils.putJsonDouble(json,
                    "checkOutCustomEntityLng", customerCheckoutLon);
            // Re-resolving here picks up a server id or spec id the customer row has gained since
            // this record was merged or saved. The result is written back into this object's
            // fields as well as into the payload.
            if (localCustomerId != null) {
                customEntitySpecId = customerDao.getSpecId(localCustomerId);
                customerId = customerDao
                        .getRemoteId(localCustomerId);
            }
            // Example: localCustomerId 7 on a customer row with no remote id gives customerId
            // null. The payload then carries customEntityClientSideId 7 alongside customEntityId.
            // Once the customer has a remote id, customEntityClientSideId is no longer sent.
            if (customerId == null) {
                AppUtils.putJsonLong(json,
                        "customEntityClientSideId", localCustomerId);
            }
            AppUtils.putJsonLong(json,
                    "customEntityId", customerId);
            AppUtils.putJsonLong(json,
                    "customEntitySpecId", customEntitySpecId);
            AppUtils.putJsonBoolean(json,
                    "forcedCheckInCheckout", forceCheckIn);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Fills every field from the cursor's current row by position, so the query must return its
     * columns in exactly this order, with _id at 0. Date columns are read as text and must be in a
     * form DateUtils2.parseDate accepts.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        checkInTime = cursor.isNull(2) ? null : DateUtils2.parseDate(cursor.getString(2));
        checkInLocationId = cursor.isNull(3) ? null : cursor.getLong(3);
        checkInReasonId = cursor.isNull(4) ? null : cursor.getLong(4);
        checkInReason = cursor.isNull(5) ? null : cursor.getString(5);
        checkOutTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        checkOutLocationId = cursor.isNull(7) ? null : cursor.getLong(7);
        locationCreatedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        locationModifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor
                .getString(9));
        serverCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        serverModifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        // Boolean columns are read as text through Boolean.parseBoolean. Only the word true, in
        // any letter case, gives true; a stored 1 or any other text reads as false.
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor
                .getString(11));
        customerId = cursor.isNull(13) ? null : cursor.getLong(13);
        localCustomerId = cursor.isNull(14) ? null : cursor.getLong(14);
        // Unlike dirty and autoCheckout, the two force flags fall back to false rather than null
        // on an empty column. After a cursor read, getForceCheckIn therefore never returns null.
        forceCheckIn = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor
                .getString(15));
        checkOutReasonId = cursor.isNull(16) ? null : cursor.getLong(16);
        checkOutReason = cursor.isNull(17) ? null : cursor.getString(17);
        checkOutBeforeMinTime = cursor.isNull(18) ? null : cursor.getInt(18);
        autoCheckout = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor
                .getString(19));
        forceCheckOut = cursor.isNull(20) ? false : Boolean.parseBoolean(cursor
                .getString(20));
        customerCheckinLat = cursor.isNull(21) ? null : cursor.getDouble(21);
        customerCheckinLon = cursor.isNull(22) ? null : cursor.getDouble(22);
        customerCheckoutLat = cursor.isNull(23) ? null : cursor.getDouble(23);
        customerCheckoutLon = cursor.isNull(24) ? null : cursor.getDouble(24);
        customEntitySpecId = cursor.isNull(25) ? null : cursor.getLong(25);
    }

    public void setAutoCheckout(Boolean autoCheckout) {
        this.autoCheckout = autoCheckout;
    }

    public void setCheckInReason(String checkInReason) {
        this.checkInReason = checkInReason;
    }

    public void setCheckInReasonId(Long checkInReasonId) {
        this.checkInReasonId = checkInReasonId;
    }

    public void setCheckInTime(Date checkInTime) {
        this.checkInTime = checkInTime;
    }

    public void setCheckOutBeforeMinTime(Integer checkOutBeforeMinTime) {
        this.checkOutBeforeMinTime = checkOutBeforeMinTime;
    }

    public void setCheckOutReason(String checkOutReason) {
        this.checkOutReason = checkOutReason;
    }

    public void setCheckOutReasonId(Long checkOutReasonId) {
        this.checkOutReasonId = checkOutReasonId;
    }

    public void setCheckOutTime(Date checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public void setCustomerCheckinLat(Double customerCheckinLat) {
        this.customerCheckinLat = customerCheckinLat;
    }

    public void setCustomerCheckinLon(Double customerCheckinLon) {
        this.customerCheckinLon = customerCheckinLon;
    }

    public void setCustomerCheckoutLat(Double customerCheckoutLat) {
        this.customerCheckoutLat = customerCheckoutLat;
    }

    public void setCustomerCheckoutLon(Double customerCheckoutLon) {
        this.customerCheckoutLon = customerCheckoutLon;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Prints every field, with the two reason strings in quotes. The force flags are labelled
     * isForceCheckIn and isForceCheckOut rather than by their field names.
     */
    @Override
    public String toString() {
        return "CustomEntityCheckInCheckOut{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", checkInTime=" + checkInTime +
                ", checkInLocationId=" + checkInLocationId +
                ", checkInReasonId=" + checkInReasonId +
                ", checkInReason='" + checkInReason + '\'' +
                ", checkOutTime=" + checkOutTime +
                ", checkOutLocationId=" + checkOutLocationId +
                ", locationCreatedTime=" + locationCreatedTime +
                ", locationModifiedTime=" + locationModifiedTime +
                ", serverCreationTime=" + serverCreationTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", customerId=" + customerId +
                ", localCustomerId=" + localCustomerId +
                ", isForceCheckIn=" + forceCheckIn +
                ", checkOutReasonId=" + checkOutReasonId +
                ", checkOutReason='" + checkOutReason + '\'' +
                ", checkOutBeforeMinTime=" + checkOutBeforeMinTime +
                ", autoCheckout=" + autoCheckout +
                ", isForceCheckOut=" + forceCheckOut +
                ", customerCheckinLat=" + customerCheckinLat +
                ", customerCheckinLon=" + customerCheckinLon +
                ", customerCheckoutLat=" + customerCheckoutLat +
                ", customerCheckoutLon=" + customerCheckoutLon +
                ", customEntitySpecId=" + customEntitySpecId +
                '}';
    }
}
