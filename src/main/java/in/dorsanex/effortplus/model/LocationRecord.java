/*
 * Holds one captured location, with its gps, network and fused readings and the device state
 * around them, and moves it between server JSON, the locations table and the tracking SMS text.
 * One provider choice drives every derived read: accuracy, fix time, the android Location, the SMS
 * body and toString all take the same provider that supplies the coordinates, and none of them
 * mixes providers. During a capture, the per-provider on and finalized flags decide what is still
 * awaited, and the skip setters end the wait for a provider without giving it a reading. Many
 * setters are aliases that write one shared field, so purpose, forId and deviceInfo each hold
 * whatever the last such call wrote.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * One row of the locations table: a location captured for a purpose (tracking, check-in, a form,
 * start or stop of work...) and tied to the record it was captured for through forId. The gps,
 * network and fused readings are kept side by side; the coordinates read through getLatitude and
 * getLongitude come from gps first, then fused, then network. The first 53 columns are those of
 * TrackedLocation, in its order, so both read the same projection by position.
 */
public class LocationRecord implements Serializable {
    /**
     * Local row id in the _id column; it also goes up as clientId in toJson and appears as the
     * third field of the SMS text.
     */
    private Long localId;
    /**
     * Besides setPurpose, six alias setters write this field, setStatus and setSyncStatus among
     * them; there is no separate status field, so the last of these calls wins.
     */
    private Integer purpose;
    /**
     * Whole-capture flag: setCaptureRequested(true) clears it, while setCompleted and
     * setLocationFinalized write it directly.
     */
    private Boolean locationFinalized;
    private Boolean gpsOn;
    /**
     * Set directly, or to true by setGpsSkipped; once true, isGpsRequired is false whatever gpsOn
     * says.
     */
    private Boolean gpsFinalized;
    private Boolean gpsCached;
    private Date gpsFixTime;
    /**
     * Accuracy, speed and bearing are floats here but doubles in JSON, so each trip through JSON
     * narrows or widens them.
     */
    private Float gpsAccuracy;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double gpsAltitude;
    private Float gpsSpeed;
    private Float gpsBearing;
    private Boolean networkOn;
    private Boolean networkFinalized;
    private Boolean networkCached;
    private Date networkFixTime;
    private Float networkAccuracy;
    private Double networkLatitude;
    private Double networkLongitude;
    /**
     * Only cellId decides hasCellInfo; the other cell fields can be set without it.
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
    /**
     * Local id of the record this location was captured for; ten setters besides setForId write
     * it, and one record can point at only one.
     */
    private Long forId;
    /**
     * Not read from JSON, so a record from fromJson has it null; setSynced stores its inverse
     * here.
     */
    private Boolean dirty;
    private Boolean smsProcessState;
    private Date localCreationTime;
    private Date localModificationTime;
    private Boolean freshFix;
    /**
     * Server id of this location; fromJson fills it from "id" unless a non-null "remoteLocationId"
     * is present.
     */
    private Long remoteLocationId;
    private Integer reasonForTracking;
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
    private Boolean mockLocation;
    private Integer trackType;
    private Boolean locationOff;
    /**
     * setConnectivityAvailable and setConnectivityUnavailable write 1 and 2 here, and each one
     * clears only the value it writes.
     */
    private Integer connectivityStatus;
    private String deviceStatus;
    private Integer networkType;
    /**
     * Stored in and read from the table, but neither read from nor sent in JSON.
     */
    private Boolean valid;
    private Boolean marked;
    /**
     * Written by setDeviceInfo or setDeviceDetails; sent in JSON but not read from it.
     */
    private String deviceInfo;

    /**
     * localId, forId, dirty, smsProcessState, localModificationTime, valid and deviceInfo are not
     * taken from the JSON, so they stay null until the caller sets them.
     */
    public static LocationRecord fromJson(JSONObject jsonObject, Context context) {
        LocationRecord record = new LocationRecord();
        record.remoteLocationId = AppUtils.optLong(jsonObject, "id");
        record.purpose = AppUtils.optInteger(jsonObject, "purpose");
        record.locationFinalized = AppUtils.optBoolean(jsonObject, "locationFinalized");
        record.gpsOn = AppUtils.optBoolean(jsonObject, "gpsOn");
        record.gpsFinalized = AppUtils.optBoolean(jsonObject, "gpsFinalized");
        record.gpsCached = AppUtils.optBoolean(jsonObject, "gpsCached");
        record.gpsFixTime = AppUtils.optDate(jsonObject, "gpsFixTime");
        // A double from getJsonDouble is narrowed to float, and a null stays null instead of
        // becoming 0.
        Double gpsAccuracyValue = AppUtils.getJsonDouble(jsonObject, "gpsAccuracy");
        record.gpsAccuracy = gpsAccuracyValue == null ? null : gpsAccuracyValue.floatValue();
        record.gpsLatitude = AppUtils.getJsonDouble(jsonObject, "gpsLatitude");
        record.gpsLongitude = AppUtils.getJsonDouble(jsonObject, "gpsLongitude");
        record.gpsAltitude = AppUtils.getJsonDouble(jsonObject, "gpsAltitude");
        Double gpsSpeedValue = AppUtils.getJsonDouble(jsonObject, "gpsSpeed");
        record.gpsSpeed = gpsSpeedValue == null ? null : gpsSpeedValue.floatValue();
        Double gpsBearingValue = AppUtils.getJsonDouble(jsonObject, "gpsBearing");
        record.gpsBearing = gpsBearingValue == null ? null : gpsBearingValue.floatValue();
        record.networkOn = AppUtils.optBoolean(jsonObject, "networkOn");
        record.networkFinalized = AppUtils.optBoolean(jsonObject, "networkFinalized");
        record.networkCached = AppUtils.optBoolean(jsonObject, "networkCached");
        record.networkFixTime = AppUtils.optDate(jsonObject, "networkFixTime");
        Double networkAccuracyValue = AppUtils.getJsonDouble(jsonObject, "networkAccuracy");
        record.networkAccuracy = networkAccuracyValue == null ? null : networkAccuracyValue.floatValue();
        record.networkLatitude = AppUtils.getJsonDouble(jsonObject, "networkLatitude");
        record.networkLongitude = AppUtils.getJsonDouble(jsonObject, "networkLongitude");
        record.cellId = AppUtils.optInteger(jsonObject, "cellId");
        record.cellLac = AppUtils.optInteger(jsonObject, "cellLac");
        record.cellPsc = AppUtils.optInteger(jsonObject, "cellPsc");
        record.cellMcc = AppUtils.optInteger(jsonObject, "cellMcc");
        record.cellMnc = AppUtils.optInteger(jsonObject, "cellMnc");
        record.signalStrength = AppUtils.optInteger(jsonObject, "signalStrength");
        record.batteryLevel = AppUtils.optInteger(jsonObject, "batteryLevel");
        record.connected = AppUtils.optBoolean(jsonObject, "connected");
        record.wifiConnected = AppUtils.optBoolean(jsonObject, "wifiConnected");
        record.freshFix = AppUtils.optBoolean(jsonObject, "freshFix");
        // JSONObject.isNull is true for a missing key and for an explicit null alike, so
        // "remoteLocationId" replaces the value read from "id" only when it holds a value.
        // Example: {"id": 5} gives 5, and {"id": 5, "remoteLocationId": 9} gives 9.
        record.remoteLocationId = jsonObject.isNull("remoteLocationId") ? record.remoteLocationId : AppUtils.optLong(jsonObject, "remoteLocationId");
        record.reasonForTracking = AppUtils.optInteger(jsonObject, "reasonForTracking");
        record.fusedOn = AppUtils.optBoolean(jsonObject, "fusedOn");
        record.fusedFinalized = AppUtils.optBoolean(jsonObject, "fusedFinalized");
        record.fusedCached = AppUtils.optBoolean(jsonObject, "fusedCached");
        record.fusedFixTime = AppUtils.optDate(jsonObject, "fusedFixTime");
        Double fusedAccuracyValue = AppUtils.getJsonDouble(jsonObject, "fusedAccuracy");
        record.fusedAccuracy = fusedAccuracyValue == null ? null : fusedAccuracyValue.floatValue();
        record.fusedLatitude = AppUtils.getJsonDouble(jsonObject, "fusedLatitude");
        record.fusedLongitude = AppUtils.getJsonDouble(jsonObject, "fusedLongitude");
        record.fusedAltitude = AppUtils.getJsonDouble(jsonObject, "fusedAltitude");
        Double fusedSpeedValue = AppUtils.getJsonDouble(jsonObject, "fusedSpeed");
        record.fusedSpeed = fusedSpeedValue == null ? null : fusedSpeedValue.floatValue();
        Double fusedBearingValue = AppUtils.getJsonDouble(jsonObject, "fusedBearing");
        record.fusedBearing = fusedBearingValue == null ? null : fusedBearingValue.floatValue();
        record.enhanced = AppUtils.optBoolean(jsonObject, "enhanced");
        record.empId = AppUtils.optLong(jsonObject, "empId");
        record.address = AppUtils.optString(jsonObject, "address");
        record.reasonForStartWork = AppUtils.optLong(jsonObject, "reasonForStartWork");
        record.airplaneMode = AppUtils.optInteger(jsonObject, "airplaneMode");
        record.empLocationProvider = AppUtils.optInteger(jsonObject, "empLocationProvider");
        record.mockLocation = AppUtils.optBoolean(jsonObject, "mockLocation");
        record.trackType = AppUtils.optInteger(jsonObject, "trackType");
        record.locationOff = AppUtils.optBoolean(jsonObject, "locationOff");
        record.connectivityStatus = AppUtils.optInteger(jsonObject, "connectivityStatus");
        record.deviceStatus = AppUtils.optString(jsonObject, "deviceStatus");
        record.networkType = AppUtils.optInteger(jsonObject, "networkType");
        record.marked = AppUtils.optBoolean(jsonObject, "marked");
        // The creation time comes from "clientTime", the key toJson writes, rather than from
        // "localCreationTime".
        record.localCreationTime = AppUtils.optDate(jsonObject, "clientTime");
        return record;
    }

    /**
     * Writes every column into the given ContentValues, or a new one when null; keys already
     * present are overwritten.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // _id is written only when localId is set, but readFromCursor still expects _id at
        // position 0 of any projection it reads.
        if (localId != null) values.put("_id", localId);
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
        // The key is mockLocation in camel case, unlike the snake_case keys around it; any rename
        // must match the column in the table.
        AppUtils.putBoolean(values, "mockLocation", mockLocation);
        AppUtils.putInteger(values, "track_type", trackType);
        AppUtils.putBoolean(values, "location_off", locationOff);
        AppUtils.putInteger(values, "connectivity_status", connectivityStatus);
        AppUtils.putString(values, "device_status", deviceStatus);
        AppUtils.putInteger(values, "network_type", networkType);
        AppUtils.putBoolean(values, "valid", valid);
        AppUtils.putBoolean(values, "marked", marked);
        AppUtils.putString(values, "device_info", deviceInfo);
        return values;
    }

    /** Reads the columns by position, in the order of toContentValues, _id first. */
    public void readFromCursor(Cursor cursor) {
        // Index n here is the n-th key put by toContentValues, with _id as 0; a column added out
        // of place shifts every later index and silently reads the wrong fields.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        purpose = cursor.isNull(1) ? null : cursor.getInt(1);
        // Boolean columns are parsed from text: only "true", in any letter case, reads as true,
        // and any other text, "1" included, reads as false.
        locationFinalized = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
        gpsOn = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        gpsFinalized = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        gpsCached = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        // Date columns are read back as text through DateUtils2.parseDate, so that parser has to
        // accept what AppUtils.putDate stores.
        gpsFixTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        gpsAccuracy = cursor.isNull(7) ? null : cursor.getFloat(7);
        gpsLatitude = cursor.isNull(8) ? null : cursor.getDouble(8);
        gpsLongitude = cursor.isNull(9) ? null : cursor.getDouble(9);
        gpsAltitude = cursor.isNull(10) ? null : cursor.getDouble(10);
        gpsSpeed = cursor.isNull(11) ? null : cursor.getFloat(11);
        gpsBearing = cursor.isNull(12) ? null : cursor.getFloat(12);
        networkOn = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        networkFinalized = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        networkCached = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
        networkFixTime = cursor.isNull(16) ? null : DateUtils2.parseDate(cursor.getString(16));
        networkAccuracy = cursor.isNull(17) ? null : cursor.getFloat(17);
        networkLatitude = cursor.isNull(18) ? null : cursor.getDouble(18);
        networkLongitude = cursor.isNull(19) ? null : cursor.getDouble(19);
        cellId = cursor.isNull(20) ? null : cursor.getInt(20);
        cellLac = cursor.isNull(21) ? null : cursor.getInt(21);
        cellPsc = cursor.isNull(22) ? null : cursor.getInt(22);
        cellMcc = cursor.isNull(23) ? null : cursor.getInt(23);
        cellMnc = cursor.isNull(24) ? null : cursor.getInt(24);
        signalStrength = cursor.isNull(25) ? null : cursor.getInt(25);
        batteryLevel = cursor.isNull(26) ? null : cursor.getInt(26);
        connected = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
        wifiConnected = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        forId = cursor.isNull(29) ? null : cursor.getLong(29);
        dirty = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        smsProcessState = cursor.isNull(31) ? null : Boolean.parseBoolean(cursor.getString(31));
        localCreationTime = cursor.isNull(32) ? null : DateUtils2.parseDate(cursor.getString(32));
        localModificationTime = cursor.isNull(33) ? null : DateUtils2.parseDate(cursor.getString(33));
        freshFix = cursor.isNull(34) ? null : Boolean.parseBoolean(cursor.getString(34));
        remoteLocationId = cursor.isNull(35) ? null : cursor.getLong(35);
        reasonForTracking = cursor.isNull(36) ? null : cursor.getInt(36);
        fusedOn = cursor.isNull(37) ? null : Boolean.parseBoolean(cursor.getString(37));
        fusedFinalized = cursor.isNull(38) ? null : Boolean.parseBoolean(cursor.getString(38));
        fusedCached = cursor.isNull(39) ? null : Boolean.parseBoolean(cursor.getString(39));
        fusedFixTime = cursor.isNull(40) ? null : DateUtils2.parseDate(cursor.getString(40));
        fusedAccuracy = cursor.isNull(41) ? null : cursor.getFloat(41);
        fusedLatitude = cursor.isNull(42) ? null : cursor.getDouble(42);
        fusedLongitude = cursor.isNull(43) ? null : cursor.getDouble(43);
        fusedAltitude = cursor.isNull(44) ? null : cursor.getDouble(44);
        fusedSpeed = cursor.isNull(45) ? null : cursor.getFloat(45);
        fusedBearing = cursor.isNull(46) ? null : cursor.getFloat(46);
        enhanced = cursor.isNull(47) ? null : Boolean.parseBoolean(cursor.getString(47));
        empId = cursor.isNull(48) ? null : cursor.getLong(48);
        // The three text columns, address, deviceStatus and deviceInfo, are taken straight from
        // getString without the isNull check the other columns have.
        address = cursor.getString(49);
        reasonForStartWork = cursor.isNull(50) ? null : cursor.getLong(50);
        airplaneMode = cursor.isNull(51) ? null : cursor.getInt(51);
        empLocationProvider = cursor.isNull(52) ? null : cursor.getInt(52);
        // mockLocation at 53 is the first column past the 53 the class comment says are shared, so
        // edits from here on touch only this class.
        mockLocation = cursor.isNull(53) ? null : Boolean.parseBoolean(cursor.getString(53));
        trackType = cursor.isNull(54) ? null : cursor.getInt(54);
        locationOff = cursor.isNull(55) ? null : Boolean.parseBoolean(cursor.getString(55));
        connectivityStatus = cursor.isNull(56) ? null : cursor.getInt(56);
        deviceStatus = cursor.getString(57);
        networkType = cursor.isNull(58) ? null : cursor.getInt(58);
        valid = cursor.isNull(59) ? null : Boolean.parseBoolean(cursor.getString(59));
        marked = cursor.isNull(60) ? null : Boolean.parseBoolean(cursor.getString(60));
        deviceInfo = cursor.getString(61);
    }

    /**
     * Alias of readFromCursor, kept so both names read the same columns.
     */
    public void loadFromCursor(Cursor cursor) {
        readFromCursor(cursor);
    }

    /**
     * The location as sent to the server, under the given purpose; time is the client time of the
     * record, the creation time when null.
     */
    public JSONObject toJson(Context context, int purpose, Date time) {
        // The context argument is not read; every value comes from the fields except purpose and
        // time, which the caller passes in.
        JSONObject json = new JSONObject();
        try {
            // localId goes up as clientId, and null fields are handed to the AppUtils put helpers
            // unchanged.
            AppUtils.putJsonLong(json, "clientId", localId);
            // Example: with time null and a creation time C, clientTime is C; with time T given,
            // clientTime is T, and C still goes separately under localCreationTime.
            AppUtils.putJsonDate(json, "clientTime", time != null ? time : localCreationTime);
            // The purpose parameter shadows the field, so the JSON carries the purpose passed in,
            // not the stored one; the later json.put writes the same key with the same value.
            AppUtils.putJsonInteger(json, "purpose", purpose);
            AppUtils.putJsonBoolean(json, "locationFinalized", locationFinalized);
            AppUtils.putJsonBoolean(json, "gpsOn", gpsOn);
            AppUtils.putJsonBoolean(json, "gpsFinalized", gpsFinalized);
            AppUtils.putJsonBoolean(json, "gpsCached", gpsCached);
            AppUtils.putJsonDate(json, "gpsFixTime", gpsFixTime);
            // Float readings are widened to double, so a gpsAccuracy of 0.1f goes out as about
            // 0.10000000149 rather than 0.1.
            AppUtils.putJsonDouble(json, "gpsAccuracy", gpsAccuracy == null ? null : gpsAccuracy.doubleValue());
            AppUtils.putJsonDouble(json, "gpsLatitude", gpsLatitude);
            AppUtils.putJsonDouble(json, "gpsLongitude", gpsLongitude);
            AppUtils.putJsonDouble(json, "gpsAltitude", gpsAltitude);
            AppUtils.putJsonDouble(json, "gpsSpeed", gpsSpeed == null ? null : gpsSpeed.doubleValue());
            AppUtils.putJsonDouble(json, "gpsBearing", gpsBearing == null ? null : gpsBearing.doubleValue());
            AppUtils.putJsonBoolean(json, "networkOn", networkOn);
            AppUtils.putJsonBoolean(json, "networkFinalized", networkFinalized);
            AppUtils.putJsonBoolean(json, "networkCached", networkCached);
            AppUtils.putJsonDate(json, "networkFixTime", networkFixTime);
            AppUtils.putJsonDouble(json, "networkAccuracy", networkAccuracy == null ? null : networkAccuracy.doubleValue());
            AppUtils.putJsonDouble(json, "networkLatitude", networkLatitude);
            AppUtils.putJsonDouble(json, "networkLongitude", networkLongitude);
            AppUtils.putJsonInteger(json, "cellId", cellId);
            AppUtils.putJsonInteger(json, "cellLac", cellLac);
            AppUtils.putJsonInteger(json, "cellPsc", cellPsc);
            AppUtils.putJsonInteger(json, "cellMcc", cellMcc);
            AppUtils.putJsonInteger(json, "cellMnc", cellMnc);
            AppUtils.putJsonInteger(json, "signalStrength", signalStrength);
            AppUtils.putJsonInteger(json, "batteryLevel", batteryLevel);
            AppUtils.putJsonBoolean(json, "connected", connected);
            AppUtils.putJsonBoolean(json, "wifiConnected", wifiConnected);
            // Sent in addition to clientTime, so the server sees the creation time even when the
            // caller passes a different time.
            AppUtils.putJsonDate(json, "localCreationTime", localCreationTime);
            AppUtils.putJsonBoolean(json, "freshFix", freshFix);
            AppUtils.putJsonLong(json, "remoteLocationId", remoteLocationId);
            AppUtils.putJsonInteger(json, "reasonForTracking", reasonForTracking);
            AppUtils.putJsonBoolean(json, "fusedOn", fusedOn);
            AppUtils.putJsonBoolean(json, "fusedFinalized", fusedFinalized);
            AppUtils.putJsonBoolean(json, "fusedCached", fusedCached);
            AppUtils.putJsonDate(json, "fusedFixTime", fusedFixTime);
            AppUtils.putJsonDouble(json, "fusedAccuracy", fusedAccuracy == null ? null : fusedAccuracy.doubleValue());
            AppUtils.putJsonDouble(json, "fusedLatitude", fusedLatitude);
            AppUtils.putJsonDouble(json, "fusedLongitude", fusedLongitude);
            AppUtils.putJsonDouble(json, "fusedAltitude", fusedAltitude);
            AppUtils.putJsonDouble(json, "fusedSpeed", fusedSpeed == null ? null : fusedSpeed.doubleValue());
            AppUtils.putJsonDouble(json, "fusedBearing", fusedBearing == null ? null : fusedBearing.doubleValue());
            AppUtils.putJsonBoolean(json, "enhanced", enhanced);
            AppUtils.putJsonLong(json, "empId", empId);
            AppUtils.putJsonString(json, "address", address);
            AppUtils.putJsonLong(json, "reasonForStartWork", reasonForStartWork);
            AppUtils.putJsonInteger(json, "airplaneMode", airplaneMode);
            AppUtils.putJsonInteger(json, "empLocationProvider", empLocationProvider);
            AppUtils.putJsonBoolean(json, "mockLocation", mockLocation);
            AppUtils.putJsonInteger(json, "trackType", trackType);
            AppUtils.putJsonBoolean(json, "locationOff", locationOff);
            AppUtils.putJsonInteger(json, "connectivityStatus", connectivityStatus);
            AppUtils.putJsonString(json, "deviceStatus", deviceStatus);
            AppUtils.putJsonInteger(json, "networkType", networkType);
            AppUtils.putJsonBoolean(json, "marked", marked);
            AppUtils.putJsonString(json, "deviceInfo", deviceInfo);
            json.put("purpose", purpose);
        } catch (JSONException e) {
            // Any JSONException ends in null instead of a partial object, so callers must check
            // the result before sending it.
            return null;
        }
        return json;
    }

    /**
     * Same as toJson, under another name.
     */
    public JSONObject toJsonObject(Context context, int purpose, Date time) {
        return toJson(context, purpose, time);
    }

    /** Text of the tracking SMS: employee id, time, coordinates, accuracy and battery level. */
    public String buildSmsBody(String employeeId) {
        // The time is the fix time of the provider that supplies the coordinates. A null value
        // leaves its field empty, so the text always has eight comma-separated fields. Example:
        // employee "42", localId 7, fix at 1000 ms, gps 12.5/77.25, no accuracy, battery 80 gives
        // "TRACK,42,7,1000,12.5,77.25,,80". A null localId is written as the text null, because
        // plain string concatenation is used for it.
        Date time = getLocationTime();
        return "TRACK," + employeeId + "," + localId + "," + (time == null ? "" : time.getTime()) + ","
                + (getLatitude() == null ? "" : getLatitude()) + "," + (getLongitude() == null ? "" : getLongitude()) + ","
                + (getAccuracy() == null ? "" : getAccuracy()) + "," + (batteryLevel == null ? "" : batteryLevel);
    }

    /**
     * Both coordinates must be present; a lone latitude does not count as a gps location.
     */
    public boolean hasGpsLocation() {
        return gpsLatitude != null && gpsLongitude != null;
    }

    public boolean hasNetworkLocation() {
        return networkLatitude != null && networkLongitude != null;
    }

    public boolean hasFusedLocation() {
        return fusedLatitude != null && fusedLongitude != null;
    }

    /**
     * True when any of the three providers has both coordinates; the order of the checks here does
     * not affect which one the getters choose.
     */
    public boolean hasLocation() {
        return hasGpsLocation() || hasFusedLocation() || hasNetworkLocation();
    }

    /**
     * Cell info is judged by cellId alone.
     */
    public boolean hasCellInfo() {
        return cellId != null;
    }

    /**
     * Boxed form of hasLocation, which is never null.
     */
    public Boolean isLocationCaptured() {
        return hasLocation();
    }

    public Double getLatitude() {
        // Example: a gps latitude without a gps longitude fails hasGpsLocation, so with fused
        // coordinates present the fused latitude is returned.
        return hasGpsLocation() ? gpsLatitude : hasFusedLocation() ? fusedLatitude : hasNetworkLocation() ? networkLatitude : null;
    }

    public Double getLongitude() {
        return hasGpsLocation() ? gpsLongitude : hasFusedLocation() ? fusedLongitude : hasNetworkLocation() ? networkLongitude : null;
    }

    public Float getAccuracy() {
        // Accuracy follows the chosen provider and does not fall through: gps coordinates with a
        // null gpsAccuracy give null here, even when fusedAccuracy is set.
        return hasGpsLocation() ? gpsAccuracy : hasFusedLocation() ? fusedAccuracy : hasNetworkLocation() ? networkAccuracy : null;
    }

    /** Fix time of the reading that getLatitude uses. */
    public Date getLocationTime() {
        return hasGpsLocation() ? gpsFixTime : hasFusedLocation() ? fusedFixTime : hasNetworkLocation() ? networkFixTime : null;
    }

    /** A location set by hand, such as a marked location, is kept as a gps reading. */
    public void setLatitude(double latitude) {
        // Both setLatitude and setLongitude have to be called before hasGpsLocation is true; after
        // that, this position wins over any fused or network reading.
        this.gpsLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.gpsLongitude = longitude;
    }

    public void setAccuracy(float accuracy) {
        this.gpsAccuracy = accuracy;
    }

    /** The chosen reading as an android Location, or null when nothing was captured. */
    public Location toLocation() {
        if (!hasLocation()) {
            return null;
        }
        // The provider name follows the same choice as the coordinates: GPS_PROVIDER, the literal
        // "fused", or NETWORK_PROVIDER.
        Location location = new Location(hasGpsLocation() ? LocationManager.GPS_PROVIDER
                : hasFusedLocation() ? "fused" : LocationManager.NETWORK_PROVIDER);
        // hasLocation has already confirmed that the chosen provider has both coordinates, so
        // neither value can be null here.
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        // A null accuracy or fix time leaves that property of the Location unset.
        if (getAccuracy() != null) location.setAccuracy(getAccuracy());
        if (getLocationTime() != null) location.setTime(getLocationTime().getTime());
        return location;
    }

    public Location getLocation() {
        return toLocation();
    }

    /**
     * getLocationId, getId, getClientId and getLocalId all return localId.
     */
    public Long getLocationId() {
        return localId;
    }

    public Long getId() {
        return localId;
    }

    public Long getClientId() {
        return localId;
    }

    public void setId(Long localId) {
        this.localId = localId;
    }

    /**
     * setPurposeId, setRecordType, setSource, setStatus, setType and setSyncStatus all write
     * purpose, so a later call to any one of them replaces an earlier one.
     */
    public void setPurposeId(int purpose) {
        this.purpose = purpose;
    }

    public void setRecordType(int purpose) {
        this.purpose = purpose;
    }

    public void setSource(int purpose) {
        this.purpose = purpose;
    }

    public void setStatus(int purpose) {
        this.purpose = purpose;
    }

    public void setType(int purpose) {
        this.purpose = purpose;
    }

    public void setSyncStatus(int purpose) {
        this.purpose = purpose;
    }

    /**
     * getLocalFormId and getForId both read forId, which every one of the form, work, reference,
     * parent and marked-location setters below also writes.
     */
    public Long getLocalFormId() {
        return forId;
    }

    public void setLocalFormId(Long forId) {
        this.forId = forId;
    }

    public void setFormId(Long forId) {
        this.forId = forId;
    }

    public void setWorkId(Long forId) {
        this.forId = forId;
    }

    public void setLocalWorkId(Long forId) {
        this.forId = forId;
    }

    public void setWorkLocalId(Long forId) {
        this.forId = forId;
    }

    public void setReferenceId(Long forId) {
        this.forId = forId;
    }

    public void setParentId(Long forId) {
        this.forId = forId;
    }

    public void setStartStopWorkId(Long forId) {
        this.forId = forId;
    }

    public void setMarkedLocationId(Long forId) {
        this.forId = forId;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceDetails(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Long getEmployeeId() {
        return empId;
    }

    public void setTrackReason(Integer reasonForTracking) {
        this.reasonForTracking = reasonForTracking;
    }

    /**
     * A null fusedOn counts as off, so this Boolean is never null.
     */
    public Boolean isFusedOn() {
        return fusedOn != null && fusedOn;
    }

    public Boolean isNetworkOn() {
        return networkOn != null && networkOn;
    }

    public void setGpsEnabled(Boolean enabled) {
        this.gpsOn = enabled;
    }

    /**
     * The inverse of the argument is stored in gpsOn, and null stays null: setGpsDisabled(true)
     * leaves gpsOn false.
     */
    public void setGpsDisabled(Boolean disabled) {
        this.gpsOn = disabled == null ? null : !disabled;
    }

    public boolean isGpsDisabled() {
        // A gpsOn that was never set counts as disabled here, while getGpsOn still returns the
        // null.
        return gpsOn == null || !gpsOn;
    }

    public void setNetworkEnabled(Boolean enabled) {
        this.networkOn = enabled;
    }

    /**
     * Stores the inverse in networkOn the same way setGpsDisabled does for gps; null stays null.
     */
    public void setNetworkDisabled(Boolean disabled) {
        this.networkOn = disabled == null ? null : !disabled;
    }

    public boolean isNetworkDisabled() {
        return networkOn == null || !networkOn;
    }

    public void setLocationEnabled(Boolean enabled) {
        // Writes locationOff inverted: setLocationEnabled(true) stores false,
        // setLocationDisabled(true) stores true, and a null argument stores null.
        this.locationOff = enabled == null ? null : !enabled;
    }

    public void setLocationDisabled(Boolean disabled) {
        this.locationOff = disabled;
    }

    public Boolean getGpsProvider() {
        return gpsOn;
    }

    /** A provider is still awaited while it is on and its reading is not finalized. */
    public boolean isGpsRequired() {
        // Example: gpsOn true with gpsFinalized null gives true; after setGpsSkipped(true) it
        // gives false; with gpsOn null it is always false.
        return gpsOn != null && gpsOn && (gpsFinalized == null || !gpsFinalized);
    }

    public boolean isNetworkRequired() {
        return networkOn != null && networkOn && (networkFinalized == null || !networkFinalized);
    }

    public boolean isFusedRequired() {
        return fusedOn != null && fusedOn && (fusedFinalized == null || !fusedFinalized);
    }

    /** A skipped provider is finalized without a reading, so the capture stops waiting for it. */
    public void setGpsSkipped(boolean skipped) {
        // false does nothing, so this never undoes a finalize; use setGpsFinalized to clear the
        // flag.
        if (skipped) gpsFinalized = true;
    }

    public void setNetworkSkipped(boolean skipped) {
        if (skipped) networkFinalized = true;
    }

    public void setFusedSkipped(boolean skipped) {
        if (skipped) fusedFinalized = true;
    }

    public void setCompleted(Boolean completed) {
        this.locationFinalized = completed;
    }

    /** A capture request starts a fresh capture that is not finalized yet. */
    public void setCaptureRequested(boolean requested) {
        // false leaves locationFinalized as it was; only setCompleted or setLocationFinalized can
        // set it back.
        if (requested) locationFinalized = false;
    }

    public void setLac(Integer cellLac) {
        this.cellLac = cellLac;
    }

    public void setPsc(Integer cellPsc) {
        this.cellPsc = cellPsc;
    }

    public void setMcc(Integer cellMcc) {
        this.cellMcc = cellMcc;
    }

    public void setMnc(Integer cellMnc) {
        this.cellMnc = cellMnc;
    }

    public Integer getCarrierSignalStrength() {
        return signalStrength;
    }

    public void setConnectivityAvailable(boolean available) {
        // Example: with status 2, setConnectivityAvailable(false) keeps 2; with status 1 it clears
        // the status to null.
        if (available) {
            connectivityStatus = 1;
        } else if (connectivityStatus != null && connectivityStatus == 1) {
            connectivityStatus = null;
        }
    }

    public void setConnectivityUnavailable(boolean unavailable) {
        // Mirror of setConnectivityAvailable for the value 2: false clears the status only when it
        // is 2.
        if (unavailable) {
            connectivityStatus = 2;
        } else if (connectivityStatus != null && connectivityStatus == 2) {
            connectivityStatus = null;
        }
    }

    public void setLocationProvider(Integer empLocationProvider) {
        this.empLocationProvider = empLocationProvider;
    }

    public void setProvider(Integer empLocationProvider) {
        this.empLocationProvider = empLocationProvider;
    }

    public void setProviderFlag(Boolean enhanced) {
        this.enhanced = enhanced;
    }

    public void setSmsRequested(Boolean smsProcessState) {
        this.smsProcessState = smsProcessState;
    }

    public void setSynced(Boolean synced) {
        // Stores the inverse in dirty: setSynced(true) marks the record not dirty, and null stays
        // null.
        this.dirty = synced == null ? null : !synced;
    }

    public Date getFusedTime() {
        return fusedFixTime;
    }

    public Date getGpsTime() {
        return gpsFixTime;
    }

    public Date getNetworkTime() {
        return networkFixTime;
    }

    /** The gps status kept with the record: whether gps was on when it was captured. */
    public Boolean getGpsStatus() {
        return gpsOn;
    }

    @Override
    public String toString() {
        // The coordinates, accuracy and time shown are those of the chosen provider, not the raw
        // per-provider fields.
        return "LocationRecord [localId=" + localId + ", purpose=" + purpose + ", forId=" + forId + ", finalized="
                + locationFinalized + ", latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", accuracy="
                + getAccuracy() + ", time=" + getLocationTime() + ", dirty=" + dirty + "]";
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Integer getPurpose() {
        return purpose;
    }

    /**
     * Sets the same field as the six int alias setters, and accepts null where they cannot.
     */
    public void setPurpose(Integer purpose) {
        this.purpose = purpose;
    }

    public Boolean getLocationFinalized() {
        return locationFinalized;
    }

    public void setLocationFinalized(Boolean locationFinalized) {
        this.locationFinalized = locationFinalized;
    }

    public Boolean getGpsOn() {
        return gpsOn;
    }

    public void setGpsOn(Boolean gpsOn) {
        this.gpsOn = gpsOn;
    }

    public Boolean getGpsFinalized() {
        return gpsFinalized;
    }

    /**
     * Setting this to false makes gps awaited again when gpsOn is true.
     */
    public void setGpsFinalized(Boolean gpsFinalized) {
        this.gpsFinalized = gpsFinalized;
    }

    public Boolean getGpsCached() {
        return gpsCached;
    }

    public void setGpsCached(Boolean gpsCached) {
        this.gpsCached = gpsCached;
    }

    public Date getGpsFixTime() {
        return gpsFixTime;
    }

    public void setGpsFixTime(Date gpsFixTime) {
        this.gpsFixTime = gpsFixTime;
    }

    public Float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(Float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public Double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public Double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public Double getGpsAltitude() {
        return gpsAltitude;
    }

    public void setGpsAltitude(Double gpsAltitude) {
        this.gpsAltitude = gpsAltitude;
    }

    public Float getGpsSpeed() {
        return gpsSpeed;
    }

    public void setGpsSpeed(Float gpsSpeed) {
        this.gpsSpeed = gpsSpeed;
    }

    public Float getGpsBearing() {
        return gpsBearing;
    }

    public void setGpsBearing(Float gpsBearing) {
        this.gpsBearing = gpsBearing;
    }

    public Boolean getNetworkOn() {
        return networkOn;
    }

    public void setNetworkOn(Boolean networkOn) {
        this.networkOn = networkOn;
    }

    public Boolean getNetworkFinalized() {
        return networkFinalized;
    }

    public void setNetworkFinalized(Boolean networkFinalized) {
        this.networkFinalized = networkFinalized;
    }

    public Boolean getNetworkCached() {
        return networkCached;
    }

    public void setNetworkCached(Boolean networkCached) {
        this.networkCached = networkCached;
    }

    public Date getNetworkFixTime() {
        return networkFixTime;
    }

    public void setNetworkFixTime(Date networkFixTime) {
        this.networkFixTime = networkFixTime;
    }

    public Float getNetworkAccuracy() {
        return networkAccuracy;
    }

    public void setNetworkAccuracy(Float networkAccuracy) {
        this.networkAccuracy = networkAccuracy;
    }

    public Double getNetworkLatitude() {
        return networkLatitude;
    }

    public void setNetworkLatitude(Double networkLatitude) {
        this.networkLatitude = networkLatitude;
    }

    public Double getNetworkLongitude() {
        return networkLongitude;
    }

    public void setNetworkLongitude(Double networkLongitude) {
        this.networkLongitude = networkLongitude;
    }

    public Integer getCellId() {
        return cellId;
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public Integer getCellLac() {
        return cellLac;
    }

    public void setCellLac(Integer cellLac) {
        this.cellLac = cellLac;
    }

    public Integer getCellPsc() {
        return cellPsc;
    }

    public void setCellPsc(Integer cellPsc) {
        this.cellPsc = cellPsc;
    }

    public Integer getCellMcc() {
        return cellMcc;
    }

    public void setCellMcc(Integer cellMcc) {
        this.cellMcc = cellMcc;
    }

    public Integer getCellMnc() {
        return cellMnc;
    }

    public void setCellMnc(Integer cellMnc) {
        this.cellMnc = cellMnc;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Boolean getWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(Boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public Long getForId() {
        return forId;
    }

    /**
     * Same field that the alias setters above write.
     */
    public void setForId(Long forId) {
        this.forId = forId;
    }

    public Boolean getDirty() {
        return dirty;
    }

    /**
     * toContentValues writes this flag as is; setSynced is the inverted way to set it.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getSmsProcessState() {
        return smsProcessState;
    }

    public void setSmsProcessState(Boolean smsProcessState) {
        this.smsProcessState = smsProcessState;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public Boolean getFreshFix() {
        return freshFix;
    }

    public void setFreshFix(Boolean freshFix) {
        this.freshFix = freshFix;
    }

    public Long getRemoteLocationId() {
        return remoteLocationId;
    }

    public void setRemoteLocationId(Long remoteLocationId) {
        this.remoteLocationId = remoteLocationId;
    }

    public Integer getReasonForTracking() {
        return reasonForTracking;
    }

    public void setReasonForTracking(Integer reasonForTracking) {
        this.reasonForTracking = reasonForTracking;
    }

    public Boolean getFusedOn() {
        return fusedOn;
    }

    public void setFusedOn(Boolean fusedOn) {
        this.fusedOn = fusedOn;
    }

    public Boolean getFusedFinalized() {
        return fusedFinalized;
    }

    public void setFusedFinalized(Boolean fusedFinalized) {
        this.fusedFinalized = fusedFinalized;
    }

    public Boolean getFusedCached() {
        return fusedCached;
    }

    public void setFusedCached(Boolean fusedCached) {
        this.fusedCached = fusedCached;
    }

    public Date getFusedFixTime() {
        return fusedFixTime;
    }

    public void setFusedFixTime(Date fusedFixTime) {
        this.fusedFixTime = fusedFixTime;
    }

    public Float getFusedAccuracy() {
        return fusedAccuracy;
    }

    public void setFusedAccuracy(Float fusedAccuracy) {
        this.fusedAccuracy = fusedAccuracy;
    }

    public Double getFusedLatitude() {
        return fusedLatitude;
    }

    public void setFusedLatitude(Double fusedLatitude) {
        this.fusedLatitude = fusedLatitude;
    }

    public Double getFusedLongitude() {
        return fusedLongitude;
    }

    public void setFusedLongitude(Double fusedLongitude) {
        this.fusedLongitude = fusedLongitude;
    }

    public Double getFusedAltitude() {
        return fusedAltitude;
    }

    public void setFusedAltitude(Double fusedAltitude) {
        this.fusedAltitude = fusedAltitude;
    }

    public Float getFusedSpeed() {
        return fusedSpeed;
    }

    public void setFusedSpeed(Float fusedSpeed) {
        this.fusedSpeed = fusedSpeed;
    }

    public Float getFusedBearing() {
        return fusedBearing;
    }

    public void setFusedBearing(Float fusedBearing) {
        this.fusedBearing = fusedBearing;
    }

    public Boolean getEnhanced() {
        return enhanced;
    }

    public void setEnhanced(Boolean enhanced) {
        this.enhanced = enhanced;
    }

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getReasonForStartWork() {
        return reasonForStartWork;
    }

    public void setReasonForStartWork(Long reasonForStartWork) {
        this.reasonForStartWork = reasonForStartWork;
    }

    public Integer getAirplaneMode() {
        return airplaneMode;
    }

    public void setAirplaneMode(Integer airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    public Integer getEmpLocationProvider() {
        return empLocationProvider;
    }

    public void setEmpLocationProvider(Integer empLocationProvider) {
        this.empLocationProvider = empLocationProvider;
    }

    public Boolean getMockLocation() {
        return mockLocation;
    }

    public void setMockLocation(Boolean mockLocation) {
        this.mockLocation = mockLocation;
    }

    public Integer getTrackType() {
        return trackType;
    }

    public void setTrackType(Integer trackType) {
        this.trackType = trackType;
    }

    public Boolean getLocationOff() {
        return locationOff;
    }

    /**
     * Raw setter for the field that setLocationEnabled writes inverted.
     */
    public void setLocationOff(Boolean locationOff) {
        this.locationOff = locationOff;
    }

    public Integer getConnectivityStatus() {
        return connectivityStatus;
    }

    /**
     * Raw setter that bypasses the clearing rules of setConnectivityAvailable and
     * setConnectivityUnavailable.
     */
    public void setConnectivityStatus(Integer connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public Boolean getValid() {
        return valid;
    }

    /**
     * Only the table keeps this flag; a record sent through toJson and built again with fromJson
     * comes back with it null.
     */
    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public Boolean getMarked() {
        return marked;
    }

    /**
     * Read from and sent in JSON and kept in the table, unlike valid.
     */
    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

}
