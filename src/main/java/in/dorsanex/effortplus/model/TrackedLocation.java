/*
 * Holds one tracked location sample: readings from three position sources (gps, fused, network)
 * plus cell, battery, connectivity and bookkeeping fields. An instance is filled either from a
 * database row by readFromCursor, which reads columns by fixed position, or from a LocationRecord
 * by copyFrom. Both loaders end by calling selectCoordinates, so the selected latitude and
 * longitude match the loaded readings. toContentValues writes the readings back under snake_case
 * keys. getLatitude, getLongitude and getTime then expose one position and one time, chosen in the
 * same gps, fused, network order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

public class TrackedLocation implements Serializable {

    /**
     * Row id. It is written as _id only when non-null, and it is read from cursor column 0.
     */
    private Long locationId;
    private Integer purpose;
    private Boolean locationFinalized;
    /**
     * gpsOn through gpsBearing form the gps reading, stored under gps_* keys and read from cursor
     * columns 3 to 12.
     */
    private Boolean gpsOn;
    private Boolean gpsFinalized;
    private Boolean gpsCached;
    private Date gpsFixTime;
    private Float gpsAccuracy;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double gpsAltitude;
    private Float gpsSpeed;
    private Float gpsBearing;
    /**
     * networkOn through networkLongitude form the network reading, read from columns 13 to 19.
     * Unlike gps and fused, it has no altitude, speed or bearing.
     */
    private Boolean networkOn;
    private Boolean networkFinalized;
    private Boolean networkCached;
    private Date networkFixTime;
    private Float networkAccuracy;
    private Double networkLatitude;
    private Double networkLongitude;
    /**
     * Cell, signal and battery values, read from columns 20 to 26. They are nullable Integers, so
     * an absent reading stays null instead of becoming 0.
     */
    private Integer cellId;
    private Integer cellLac;
    private Integer cellPsc;
    private Integer cellMcc;
    private Integer cellMnc;
    private Integer signalStrength;
    private Integer batteryLevel;
    private Boolean connected;
    private Boolean wifiConnected;
    private Long forId;
    private Boolean dirty;
    /**
     * FALSE only for a new instance. readFromCursor and copyFrom overwrite it, so after a load it
     * can be null.
     */
    private Boolean smsProcessState = Boolean.FALSE;
    private Date localCreationTime;
    private Date localModificationTime;
    /**
     * Like smsProcessState, it is FALSE only until a load replaces it, possibly with null.
     */
    private Boolean freshFix = Boolean.FALSE;
    private Long remoteLocationId;
    private Integer reasonForTracking;
    /**
     * fusedOn through fusedBearing form the fused reading, read from columns 37 to 46.
     */
    private Boolean fusedOn;
    private Boolean fusedFinalized;
    private Boolean fusedCached;
    private Date fusedFixTime;
    private Float fusedAccuracy;
    private Double fusedLatitude;
    private Double fusedLongitude;
    private Double fusedAltitude;
    private Float fusedSpeed;
    private Float fusedBearing;
    private Boolean enhanced;
    private Long empId;
    private String address;
    private Long reasonForStartWork;
    private Integer airplaneMode;
    private Integer empLocationProvider;

    /**
     * Of the two loaders, only copyFrom sets it. toContentValues writes it under the key
     * mockLocation exactly as spelled.
     */
    private Boolean mockLocation;

    /*
    * The selected latitude and longitude are picked from the gps, fused or network coordinates;
    * they are not written to the content values.
    * */
    private Double selectedLatitude;
    private Double selectedLongitude;

    // Prefers gps coordinates, then fused, then network.
    private void selectCoordinates() {
        // A source counts only when both of its coordinates are present. For example, gpsLatitude
        // 12.9 with gpsLongitude null, and fused 12.8/77.6, selects 12.8/77.6.
        if (gpsLatitude != null && gpsLongitude != null) {
            this.selectedLatitude = gpsLatitude;
            this.selectedLongitude = gpsLongitude;
        } else if (fusedLatitude != null && fusedLongitude != null) {
            this.selectedLatitude = fusedLatitude;
            this.selectedLongitude = fusedLongitude;
        } else if (networkLatitude != null && networkLongitude != null) {
            this.selectedLatitude = networkLatitude;
            this.selectedLongitude = networkLongitude;
        } else {
            // With no complete pair, the selection is cleared so coordinates from an earlier load
            // on this instance do not linger.
            this.selectedLatitude = null;
            this.selectedLongitude = null;
        }
    }

    /**
     * Fills baseValues in place, or a new object when it is null, and returns it. The selected
     * coordinates are not written; they are rebuilt from the stored gps, fused and network columns
     * on the next readFromCursor.
     */
    public ContentValues toContentValues(ContentValues baseValues) {
        ContentValues values = baseValues;
        if (values == null)
            values = new ContentValues();
        // _id is skipped when locationId is null, so any _id already in baseValues is kept.
        if (locationId != null)
            values.put("_id", locationId);
        AppUtils.putInteger(values, "purpose", purpose);
        AppUtils.putBoolean(values, "location_finalized", locationFinalized);
        AppUtils.putBoolean(values, "gps_on", gpsOn);
        AppUtils.putBoolean(values, "gps_finalized", gpsFinalized);
        AppUtils.putBoolean(values, "gps_cached", gpsCached);
        AppUtils.putDate(values, "gps_fix_time", gpsFixTime);
        AppUtils.putFloat(values, "gps_accuracy", gpsAccuracy);
        AppUtils.putDouble(values, "gps_latitude", gpsLatitude);
        AppUtils.putDouble(values, "gps_longitude", gpsLongitude);
        AppUtils.putDouble(values, "gps_altitude", gpsAltitude);
        AppUtils.putFloat(values, "gps_speed", gpsSpeed);
        AppUtils.putFloat(values, "gps_bearing", gpsBearing);
        AppUtils.putBoolean(values, "network_on", networkOn);
        AppUtils.putBoolean(values, "network_finalized", networkFinalized);
        AppUtils.putBoolean(values, "network_cached", networkCached);
        AppUtils.putDate(values, "network_fix_time", networkFixTime);
        AppUtils.putFloat(values, "network_accuracy", networkAccuracy);
        AppUtils.putDouble(values, "network_latitude", networkLatitude);
        AppUtils.putDouble(values, "network_longitude", networkLongitude);
        AppUtils.putInteger(values, "cell_id", cellId);
        AppUtils.putInteger(values, "cell_lac", cellLac);
        AppUtils.putInteger(values, "cell_psc", cellPsc);
        AppUtils.putInteger(values, "cell_mcc", cellMcc);
        AppUtils.putInteger(values, "cell_mnc", cellMnc);
        AppUtils.putInteger(values, "signal_strength", signalStrength);
        AppUtils.putInteger(values, "battery_level", batteryLevel);
        AppUtils.putBoolean(values, "connected", connected);
        AppUtils.putBoolean(values, "wifi_connected", wifiConnected);
        AppUtils.putLong(values, "for_id", forId);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "sms_process_state", smsProcessState);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putBoolean(values, "fresh_fix", freshFix);
        AppUtils.putLong(values, "remote_location_id", remoteLocationId);
        AppUtils.putInteger(values, "reason_for_tracking", reasonForTracking);
        AppUtils.putBoolean(values, "fused_on", fusedOn);
        AppUtils.putBoolean(values, "fused_finalized", fusedFinalized);
        AppUtils.putBoolean(values, "fused_cached", fusedCached);
        AppUtils.putDate(values, "fused_fix_time", fusedFixTime);
        AppUtils.putFloat(values, "fused_accuracy", fusedAccuracy);
        AppUtils.putDouble(values, "fused_latitude", fusedLatitude);
        AppUtils.putDouble(values, "fused_longitude", fusedLongitude);
        AppUtils.putDouble(values, "fused_altitude", fusedAltitude);
        AppUtils.putFloat(values, "fused_speed", fusedSpeed);
        AppUtils.putFloat(values, "fused_bearing", fusedBearing);
        AppUtils.putBoolean(values, "enhanced", enhanced);
        AppUtils.putLong(values, "emp_id", empId);
        AppUtils.putString(values, "address", address);
        AppUtils.putLong(values, "reason_for_start_work", reasonForStartWork);
        AppUtils.putInteger(values, "airplane_mode", airplaneMode);
        AppUtils.putInteger(values, "emp_location_provider", empLocationProvider);
        AppUtils.putBoolean(values, "mockLocation", mockLocation);
        return values;
    }

    /**
     * Reflects the readings as of the last readFromCursor or copyFrom call; the setters below do
     * not change it.
     */
    public Double getSelectedLatitude() {
        return selectedLatitude;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Long getLocationId() {
        return locationId;
    }

    public Double getSelectedLongitude() {
        return selectedLongitude;
    }

    /**
     * Reads by column index, so the query feeding this cursor must list its columns in exactly
     * this order, from 0 (_id) through 52 (emp_location_provider). A reordered or shorter
     * projection shifts every later field. Each nullable field becomes null when its column is SQL
     * NULL.
     */
    public void readFromCursor(Cursor c) {
        locationId = c.isNull(0) ? null : c.getLong(0);
        purpose = c.isNull(1) ? null : c.getInt(1);
        // Booleans are stored as text. Boolean.parseBoolean gives TRUE only for "true" in any
        // letter case, so any other non-null text, such as "1", reads as FALSE.
        locationFinalized = c.isNull(2) ? null : Boolean.parseBoolean(c.getString(2));

        gpsOn = c.isNull(3) ? null : Boolean.parseBoolean(c.getString(3));
        gpsFinalized = c.isNull(4) ? null : Boolean.parseBoolean(c.getString(4));
        gpsCached = c.isNull(5) ? null : Boolean.parseBoolean(c.getString(5));
        // Dates are stored as text and turned back into Date by DateUtils2.parseDate.
        gpsFixTime = c.isNull(6) ? null : DateUtils2.parseDate(c.getString(6));
        gpsAccuracy = c.isNull(7) ? null : c.getFloat(7);
        gpsLatitude = c.isNull(8) ? null : c.getDouble(8);
        gpsLongitude = c.isNull(9) ? null : c.getDouble(9);
        gpsAltitude = c.isNull(10) ? null : c.getDouble(10);
        gpsSpeed = c.isNull(11) ? null : c.getFloat(11);
        gpsBearing = c.isNull(12) ? null : c.getFloat(12);

        networkOn = c.isNull(13) ? null : Boolean.parseBoolean(c.getString(13));
        networkFinalized = c.isNull(14) ? null : Boolean.parseBoolean(c.getString(14));
        networkCached = c.isNull(15) ? null : Boolean.parseBoolean(c.getString(15));
        networkFixTime = c.isNull(16) ? null : DateUtils2.parseDate(c.getString(16));
        networkAccuracy = c.isNull(17) ? null : c.getFloat(17);
        networkLatitude = c.isNull(18) ? null : c.getDouble(18);
        networkLongitude = c.isNull(19) ? null : c.getDouble(19);

        cellId = c.isNull(20) ? null : c.getInt(20);
        cellLac = c.isNull(21) ? null : c.getInt(21);
        cellPsc = c.isNull(22) ? null : c.getInt(22);
        cellMcc = c.isNull(23) ? null : c.getInt(23);
        cellMnc = c.isNull(24) ? null : c.getInt(24);
        signalStrength = c.isNull(25) ? null : c.getInt(25);
        batteryLevel = c.isNull(26) ? null : c.getInt(26);

        connected = c.isNull(27) ? null : Boolean.parseBoolean(c.getString(27));
        wifiConnected = c.isNull(28) ? null : Boolean.parseBoolean(c.getString(28));

        forId = c.isNull(29) ? null : c.getLong(29);
        dirty = c.isNull(30) ? null : Boolean.parseBoolean(c.getString(30));
        smsProcessState = c.isNull(31) ? null : Boolean.parseBoolean(c.getString(31));
        localCreationTime = c.isNull(32) ? null : DateUtils2.parseDate(c.getString(32));
        localModificationTime = c.isNull(33) ? null : DateUtils2.parseDate(c.getString(33));
        freshFix = c.isNull(34) ? null : Boolean.parseBoolean(c.getString(34));
        remoteLocationId = c.isNull(35) ? null : c.getLong(35);
        reasonForTracking = c.isNull(36) ? null : c.getInt(36);
        fusedOn = c.isNull(37) ? null : Boolean.parseBoolean(c.getString(37));
        fusedFinalized = c.isNull(38) ? null : Boolean.parseBoolean(c.getString(38));
        fusedCached = c.isNull(39) ? null : Boolean.parseBoolean(c.getString(39));
        fusedFixTime = c.isNull(40) ? null : DateUtils2.parseDate(c.getString(40));
        fusedAccuracy = c.isNull(41) ? null : c.getFloat(41);
        fusedLatitude = c.isNull(42) ? null : c.getDouble(42);
        fusedLongitude = c.isNull(43) ? null : c.getDouble(43);
        fusedAltitude = c.isNull(44) ? null : c.getDouble(44);
        fusedSpeed = c.isNull(45) ? null : c.getFloat(45);
        fusedBearing = c.isNull(46) ? null : c.getFloat(46);
        enhanced = c.isNull(47) ? null : Boolean.parseBoolean(c.getString(47));
        empId = c.isNull(48) ? null : c.getLong(48);
        address = c.getString(49);
        reasonForStartWork = c.isNull(50) ? null : c.getLong(50);
        airplaneMode = c.isNull(51) ? null : c.getInt(51);
        empLocationProvider = c.isNull(52) ? null : c.getInt(52);
        // Must run after every coordinate field is set; otherwise the selection would use values
        // left from before this row.
        selectCoordinates();
    }

    /**
     * Copies the readings field by field from locationRecord. The selected coordinates are then
     * derived again rather than copied.
     */
    public void copyFrom(LocationRecord locationRecord) {
        locationId = locationRecord.getLocationId();
        purpose = locationRecord.getPurpose();
        locationFinalized = locationRecord.getLocationFinalized();

        gpsOn = locationRecord.getGpsOn();
        gpsFinalized = locationRecord.getGpsFinalized();
        gpsCached = locationRecord.getGpsCached();
        gpsFixTime = locationRecord.getGpsFixTime();
        gpsAccuracy = locationRecord.getGpsAccuracy();
        gpsLatitude = locationRecord.getGpsLatitude();
        gpsLongitude = locationRecord.getGpsLongitude();
        gpsAltitude = locationRecord.getGpsAltitude();
        gpsSpeed = locationRecord.getGpsSpeed();
        gpsBearing = locationRecord.getGpsBearing();

        networkOn = locationRecord.getNetworkOn();
        networkFinalized = locationRecord.getNetworkFinalized();
        networkCached = locationRecord.getNetworkCached();
        networkFixTime = locationRecord.getNetworkFixTime();
        networkAccuracy = locationRecord.getNetworkAccuracy();
        networkLatitude = locationRecord.getNetworkLatitude();
        networkLongitude = locationRecord.getNetworkLongitude();

        cellId = locationRecord.getCellId();
        cellLac = locationRecord.getCellLac();
        cellPsc = locationRecord.getCellPsc();
        cellMcc = locationRecord.getCellMcc();
        cellMnc = locationRecord.getCellMnc();
        signalStrength = locationRecord.getSignalStrength();
        batteryLevel = locationRecord.getBatteryLevel();

        connected = locationRecord.getConnected();
        wifiConnected = locationRecord.getWifiConnected();

        forId = locationRecord.getForId();
        dirty = locationRecord.getDirty();
        smsProcessState = locationRecord.getSmsProcessState();
        locationRecord.getGpsStatus();
        localCreationTime = locationRecord.getLocalCreationTime();
        localModificationTime = locationRecord.getLocalModificationTime();
        freshFix = locationRecord.getFreshFix();
        remoteLocationId = locationRecord.getRemoteLocationId();
        reasonForTracking = locationRecord.getReasonForTracking();

        fusedOn = locationRecord.getFusedOn();
        fusedFinalized = locationRecord.getFusedFinalized();
        fusedCached = locationRecord.getFusedCached();
        fusedFixTime = locationRecord.getFusedFixTime();
        fusedAccuracy = locationRecord.getFusedAccuracy();
        fusedLatitude = locationRecord.getFusedLatitude();
        fusedLongitude = locationRecord.getFusedLongitude();
        fusedAltitude = locationRecord.getFusedAltitude();
        fusedSpeed = locationRecord.getFusedSpeed();
        fusedBearing = locationRecord.getFusedBearing();

        enhanced = locationRecord.getEnhanced();
        empId = locationRecord.getEmpId();
        address = locationRecord.getAddress();
        reasonForStartWork = locationRecord.getReasonForStartWork();
        airplaneMode = locationRecord.getAirplaneMode();
        empLocationProvider = locationRecord.getEmpLocationProvider();

        mockLocation = locationRecord.getMockLocation();
        // Runs last, for the same reason as in readFromCursor.
        selectCoordinates();
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public void setLocalModificationTime(Date createdTime) {
        this.localModificationTime = createdTime;
    }

    /**
     * Returns the coordinate picked by selectCoordinates, not any single source. It is null when
     * no source has both coordinates.
     */
    public Double getLatitude() {
        return selectedLatitude;
    }

    public Double getLongitude() {
        return selectedLongitude;
    }

    /**
     * Fix time of the source the selected coordinates came from (gps, then fused, then network);
     * the local creation time when that source has no fix time.
     */
    public Date getTime() {
        // Walks the same gps, fused, network order as selectCoordinates, so the time belongs to
        // the position getLatitude and getLongitude return. Changing one order without the other
        // makes them disagree.
        Date time = null;
        if (gpsLatitude != null && gpsLongitude != null) {
            time = gpsFixTime;
        } else if (fusedLatitude != null && fusedLongitude != null) {
            time = fusedFixTime;
        } else if (networkLatitude != null && networkLongitude != null) {
            time = networkFixTime;
        }
        // Example: the gps pair is null and fused is 12.8/77.6 with fusedFixTime null. time stays
        // null, so localCreationTime is returned. With no complete pair at all, the result is also
        // localCreationTime, which may itself be null.
        return time != null ? time : localCreationTime;
    }
}
