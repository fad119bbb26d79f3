/*
 * Models one customer check-in/check-out visit and converts it between three forms: server JSON
 * (fromJson, toJson), SQLite rows (toContentValues, loadFromCursor) and fields changed through
 * setters. fromJson merges a server record into the local row found by remote id, or else by the
 * client-side id the server echoes back, so a reply updates the existing row instead of adding a
 * second one. When fromJson accepts the server's check-out data it clears the dirty flag; when the
 * row holds a check-out the server lacks, it sets the flag and keeps the local data. toJson looks
 * up the visit's latest location records and the customer's remote id, so both JSON methods need a
 * Context with database access.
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
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.LocationsDao;

/**
 * Fields hold nullable wrapper types so that missing JSON keys and NULL columns can stay null,
 * except where loadFromCursor puts in a default.
 */
public class CheckInCheckOutLocation implements Serializable {

    protected Date checkInTime;
    protected Date checkOutTime;
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * Row id of the local table; toJson sends it as clientSideId while remoteId is still null, and
     * it is the key used to look up the visit's location records.
     */
    private Long localId;
    /**
     * Server id; fromJson sets it on every merge, and toJson sends it as "id" once it is non-null.
     */
    private Long remoteId;
    private Long checkInLocationId;
    private Long checkInReasonId;
    private String checkInReason;
    private Long checkOutLocationId;
    /**
     * Set by fromJson: true when a local check-out is not yet on the server, false when the
     * server's check-out data was taken.
     */
    private Boolean dirty;
    private Long customerId;
    /**
     * Customer row id in the local table, resolved from customerId in fromJson and turned back
     * into a remote id in toJson.
     */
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
    private Boolean checkOutWithoutMandatoryActivities;
    private String checkOutWithoutMandatoryActReason;
    /**
     * toJson compares this to 1 to decide whether checkOutTime goes to the check-out location's
     * JSON; loadFromCursor turns a NULL column into 0.
     */
    private Integer autoCheckOutAtMidnight;

    /**
     * Reuses an existing local record when one matches, so localId and the fields that are not in
     * the JSON survive the merge; throws JSONException if "id" is absent.
     */
    public static CheckInCheckOutLocation fromJson(JSONObject json, Context context) throws JSONException {
        long remoteId = json.getLong("id");
        CheckInLocationDao dao = CheckInLocationDao.getInstance(context);
        CheckInCheckOutLocation rec = dao.getByRemoteId(remoteId);
        // Covers the first reply to a record sent with clientSideId: a row saved with _id 7 and
        // sent as clientSideId 7 may come back as id 900; getByRemoteId(900) finds nothing yet,
        // getById(7) finds the row, and remoteId then becomes 900 on that same row.
        if (rec == null && !json.isNull("clientSideId")) {
            rec = dao.getById(json.getLong("clientSideId"));
        }
        if (rec == null) {
            // A new record has a null localId, so toContentValues writes no _id for it.
            rec = new CheckInCheckOutLocation();
        }
        // Check-in values come from the server on every merge, whatever the local copy held.
        rec.remoteId = remoteId;
        rec.checkInTime = AppUtils.getJsonDate(json, "checkInLocationTime");
        rec.checkInLocationId = AppUtils.getJsonLong(json, "checkInLocationId");
        rec.checkInReasonId = AppUtils.getJsonLong(json, "checkInReasonId");
        rec.checkInReason = AppUtils.getJsonString(json, "checkInReason");
        rec.serverCreationTime = AppUtils.getJsonDate(json, "serverCreationTime");
        rec.serverModifiedTime = AppUtils.getJsonDate(json, "serverModifiedTime");
        rec.customerId = AppUtils.getJsonLong(json, "customerId");
        rec.forceCheckIn = AppUtils.getJsonBoolean(json, "forcedCheckInCheckout");
        rec.customerCheckinLat = AppUtils.getJsonDouble(json, "checkInCustomerLat");
        rec.customerCheckinLon = AppUtils.getJsonDouble(json, "checkInCustomerLng");

        // A local check-out the server does not know yet is kept and marked for sync
        if (rec.checkOutTime != null && AppUtils.getJsonDate(json, "checkOutLocationTime") == null) {
            rec.setDirty(true);
        } else {
            rec.checkOutTime = AppUtils.getJsonDate(json, "checkOutLocationTime");
            rec.checkOutLocationId = AppUtils.getJsonLong(json, "checkOutLocationId");
            rec.checkOutReasonId = AppUtils.getJsonLong(json, "checkOutReasonId");
            rec.checkOutReason = AppUtils.getJsonString(json, "checkOutReason");
            rec.checkOutBeforeMinTime = AppUtils.getJsonInt(json, "checkOutBeforeMinTime");
            rec.autoCheckout = AppUtils.getJsonBoolean(json, "autoCheckOut");
            rec.forceCheckOut = AppUtils.getJsonBoolean(json, "forcedCheckout");
            rec.customerCheckoutLat = AppUtils.getJsonDouble(json, "checkOutCustomerLat");
            rec.customerCheckoutLon = AppUtils.getJsonDouble(json, "checkOutCustomerLng");
            rec.setDirty(false);
        }


        // If the server sends no customerId, localCustomerId keeps whatever value the matched
        // record already had.
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        if (rec.customerId != null) {
            rec.localCustomerId = customerRepository.getCustomerIdByRemoteId(rec.customerId);
        }

        return rec;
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

    public void setForceCheckOut(Boolean forceCheckOut) {
        this.forceCheckOut = forceCheckOut;
    }

    public void setForceCheckIn(Boolean forceCheckIn) {
        this.forceCheckIn = forceCheckIn;
    }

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

    public Date getCheckOutTime() {
        return checkOutTime;
    }

    /**
     * Fills the given ContentValues (or a new one) with column names as keys; the caller may pass
     * an instance to reuse. The column positions that loadFromCursor reads must stay in step with
     * the table these keys write.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // _id is only written for a record that already has a local row, so a new record adds no
        // _id value of its own.
        if (localId != null)
            values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putDate(values, "check_in_time", checkInTime);
        AppUtils.putLong(values, "check_in_loction_id", checkInLocationId);
        AppUtils.putLong(values, "check_in_reason_id", checkInReasonId);
        AppUtils.putString(values, "check_in_reason", checkInReason);
        AppUtils.putDate(values, "check_out_time", checkOutTime);
        AppUtils.putLong(values, "check_out_location_id", checkOutLocationId);
        AppUtils.putDate(values, "location_created_time", locationCreatedTime);
        AppUtils.putDate(values, "location_modified_time", locationModifiedTime);
        AppUtils.putDate(values, "server_creation_time", serverCreationTime);
        AppUtils.putDate(values, "server_modified_time", serverModifiedTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putLong(values, "local_customer_id", localCustomerId);
        AppUtils.putBoolean(values, "force_check_in", forceCheckIn);
        AppUtils.putLong(values, "check_out_reason_id", checkOutReasonId);
        AppUtils.putString(values, "check_out_reason", checkOutReason);
        AppUtils.putInt(values, "check_out_before_min_time", checkOutBeforeMinTime);
        AppUtils.putBoolean(values, "auto_check_out", autoCheckout);
        AppUtils.putBoolean(values, "force_check_out", forceCheckOut);
        AppUtils.putDouble(values, "customer_check_in_lat", customerCheckinLat);
        AppUtils.putDouble(values, "customer_check_in_lon", customerCheckinLon);
        AppUtils.putDouble(values, "customer_check_out_lat", customerCheckoutLat);
        AppUtils.putDouble(values, "customer_check_out_lon", customerCheckoutLon);
        AppUtils.putBoolean(values, "check_out_without_mandatory_activities", checkOutWithoutMandatoryActivities);
        AppUtils.putString(values, "check_out_reason_for_without_performing_mandatory_activities", checkOutWithoutMandatoryActReason);
        AppUtils.putInt(values, "auto_checkout_at_midnight", autoCheckOutAtMidnight);
        return values;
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
     * Builds the upload payload; returns null if any put throws JSONException, so callers must
     * check for null.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // Sends exactly one of the two ids: clientSideId until the server has assigned a
            // remoteId, then id, which is what fromJson matches on.
            if (remoteId == null)
                json.put("clientSideId", localId);
            else
                json.put("id", remoteId);
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Location records are looked up by this visit's localId with the two lookups given,
            // and each is serialized with the same number its lookup is named after.
            LocationRecord checkInLocationRecord = locationsDao.getLatestPurpose140(localId);
            LocationRecord checkOutLocationRecord = locationsDao.getLatestPurpose150(localId);
            if (checkInLocationRecord != null) {
                json.put("checkInLocation", checkInLocationRecord.toJson(context, 140, null));
            }

            AppUtils.putJsonDate(json, "checkInLocationTime", checkInTime);
            AppUtils.putJsonLong(json, "checkInLocationId", checkInLocationId);
            AppUtils.putJsonLong(json, "checkInReasonId", checkInReasonId);
            AppUtils.putJsonString(json, "checkInReason", checkInReason);
            AppUtils.putJsonLong(json, "checkInReasonId", checkInReasonId);
            AppUtils.putJsonDouble(json, "checkInCustomerLat", customerCheckinLat);
            AppUtils.putJsonDouble(json, "checkInCustomerLng", customerCheckinLon);


            if (checkOutLocationRecord != null) {
                // The null check comes first because the Integer can be null on a record built by
                // fromJson; only the value 1 passes checkOutTime through to the check-out
                // location's JSON.
                if (autoCheckOutAtMidnight != null && autoCheckOutAtMidnight == 1) {
                    json.put("checkOutLocaton", checkOutLocationRecord.toJson(context, 150, checkOutTime));
                } else {
                    json.put("checkOutLocaton", checkOutLocationRecord.toJson(context, 150, null));
                }
            }

            AppUtils.putJsonDate(json, "checkOutLocationTime", checkOutTime);
            AppUtils.putJsonLong(json, "checkOutLocationId", checkOutLocationId);
            AppUtils.putJsonLong(json, "checkOutReasonId", checkOutReasonId);
            AppUtils.putJsonString(json, "checkOutReason", checkOutReason);
            AppUtils.putJsonInt(json, "checkOutBeforeMinTime", checkOutBeforeMinTime);
            AppUtils.putJsonDate(json, "clientCreatedTime", locationCreatedTime);
            AppUtils.putJsonDate(json, "clientModifiedTime", locationModifiedTime);

            AppUtils.putJsonBoolean(json, "autoCheckOut", autoCheckout);
            AppUtils.putJsonBoolean(json, "forcedCheckout", forceCheckOut);
            AppUtils.putJsonDouble(json, "checkOutCustomerLat", customerCheckoutLat);
            AppUtils.putJsonDouble(json, "checkOutCustomerLng", customerCheckoutLon);
            // This also overwrites the customerId field with the remote id from the repository;
            // when localCustomerId is null, the stored customerId is sent unchanged.
            if (localCustomerId != null) {
                customerId = customerRepository.getRemoteIdOf(localCustomerId);
            }
            AppUtils.putJsonLong(json, "customerId", customerId);
            AppUtils.putJsonBoolean(json, "forcedCheckInCheckout", forceCheckIn);

            return json;

        } catch (JSONException e) {
            return null;
        }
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
     * Reads by fixed column index 0 to 27, so the cursor's projection must list the columns in
     * exactly this order; dates are parsed from their stored text.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        checkInTime = cursor.isNull(2) ? null : DateUtils2.parseDate(cursor.getString(2));
        checkInLocationId = cursor.isNull(3) ? null : cursor.getLong(3);
        checkInReasonId = cursor.isNull(4) ? null : cursor.getLong(4);
        checkInReason = cursor.isNull(5) ? null : cursor.getString(5);
        checkOutTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        checkOutLocationId = cursor.isNull(7) ? null : cursor.getLong(7);
        locationCreatedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        locationModifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        serverCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        serverModifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        // Booleans are stored as text, so Boolean.parseBoolean gives true only for "true" in any
        // case and false for any other text.
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        customerId = cursor.isNull(13) ? null : cursor.getLong(13);
        localCustomerId = cursor.isNull(14) ? null : cursor.getLong(14);
        // forceCheckIn, forceCheckOut and checkOutWithoutMandatoryActivities fall back to false on
        // NULL, while dirty and autoCheckout stay null.
        forceCheckIn = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        checkOutReasonId = cursor.isNull(16) ? null : cursor.getLong(16);
        checkOutReason = cursor.isNull(17) ? null : cursor.getString(17);
        checkOutBeforeMinTime = cursor.isNull(18) ? null : cursor.getInt(18);
        autoCheckout = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        forceCheckOut = cursor.isNull(20) ? false : Boolean.parseBoolean(cursor.getString(20));

        customerCheckinLat = cursor.isNull(21) ? null : cursor.getDouble(21);
        customerCheckinLon = cursor.isNull(22) ? null : cursor.getDouble(22);
        customerCheckoutLat = cursor.isNull(23) ? null : cursor.getDouble(23);
        customerCheckoutLon = cursor.isNull(24) ? null : cursor.getDouble(24);
        checkOutWithoutMandatoryActivities = cursor.isNull(25) ? false : Boolean.parseBoolean(cursor.getString(25));
        checkOutWithoutMandatoryActReason = cursor.isNull(26) ? null : cursor.getString(26);
        // NULL becomes 0, so toJson's comparison with 1 reads a missing value as not set.
        autoCheckOutAtMidnight = cursor.isNull(27) ? 0 : cursor.getInt(27);
    }

    public void setAutoCheckOutAtMidnight(Integer autoCheckOutAtMidnight) {
        this.autoCheckOutAtMidnight = autoCheckOutAtMidnight;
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

    @Override
    public String toString() {
        return "CheckInCheckOutLocation{" +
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
                ", isCheckOutWithoutPerformingMandatoryAct=" + checkOutWithoutMandatoryActivities +
                ", checkOutWithoutMandatoryActReason='" + checkOutWithoutMandatoryActReason + '\'' +
                ", autoCheckOutAtMidnight=" + autoCheckOutAtMidnight +
                '}';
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

    public void setCheckOutWithoutMandatoryActReason(String checkOutWithoutMandatoryActReason) {
        this.checkOutWithoutMandatoryActReason = checkOutWithoutMandatoryActReason;
    }

    public void setCheckOutWithoutMandatoryActivities(Boolean checkOutWithoutMandatoryActivities) {
        this.checkOutWithoutMandatoryActivities = checkOutWithoutMandatoryActivities;
    }

    public void setCustomerCheckinLat(Double customerCheckinLat) {
        this.customerCheckinLat = customerCheckinLat;
    }
}
