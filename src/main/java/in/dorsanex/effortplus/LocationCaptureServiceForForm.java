/*
 * Builds one location record for a form request, fills it with device, cell and provider state
 * plus the last stored fix, and broadcasts it inside the app. It also starts and stops the GPS,
 * network and fused location receivers. onStartCommand counts the start and launches a
 * TrackThread. That thread calls initHelpers, then trackLocation, which runs a chain of
 * early-return checks on settings and purpose, builds the record, adjusts the receivers and passes
 * the record to onLocationCaptured. The static synchronized start and stop helpers share on/off
 * flags in AppUtils and start timestamps in SettingsStore, so they cannot interleave across
 * threads.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.siemens.R;

import java.util.Date;

/**
 * Service that builds one LocationRecord for a form, fills it with cell, battery, connectivity and
 * last known fix data, and sends it as a local "in.dorsanex.effortplus.LOCATION_SAVE" broadcast. The
 * work runs on a TrackThread, and stopSelf is called when the last running TrackThread ends.
 */
public class LocationCaptureServiceForForm extends Service {
    /**
     * Set by initHelpers; in this class it is read only to count recent invalid locations in the
     * offline tracking branch of trackLocation.
     */
    private LocationsDao trackingConfig;
    /**
     * Looked up again inside trackLocation each time it is used, so it holds whatever the latest
     * capture fetched.
     */
    private LocationManager locationManager;
    /**
     * Set by initHelpers on the worker thread; trackLocation reads settings from it right away, so
     * initHelpers must run first.
     */
    private SettingsStore prefs;
    /**
     * Parsed from the string setting "locationProvider" with default "3"; used only in the offline
     * tracking branch.
     */
    private int locationProviderType;
    /**
     * Recent invalid-location count; three or more shows the capture failure notice, fewer clears
     * it.
     */
    private int locationFailures = 0;
    /**
     * Boolean extra key put on every receiver Intent built here; PendingIntent matching ignores
     * extras, so it does not affect which PendingIntent a stop call finds.
     */
    public static String purposeExtra = "purposeForm";


    /**
     * Both stores come from getInstance with the application context, so every capture thread gets
     * the same instances.
     */
    private void initHelpers() {
        prefs = SettingsStore.getInstance(getApplicationContext());
        trackingConfig = LocationsDao.getInstance(getApplicationContext());
    }

    /**
     * Forces a stop first if the stored start time is more than 180000 ms old; e.g. stored
     * 1,000,000 and now 1,200,000 gives 200,000 > 180,000. It then builds the shared
     * GoogleApiClient only if none exists. It makes no update request itself; it only makes sure a
     * connection is started.
     */
    private static synchronized void startFusedReceiver(Context context) {
        long fusedReceiverOnSince = SettingsStore.getInstance(context).getLongOr("fusedReceiverOnSinceMillis", 0);
        // A stored value of 0, the default when unset, skips the age check.
        if (fusedReceiverOnSince > 0 && System.currentTimeMillis() - fusedReceiverOnSince > 180000L) {
            EffortApplication.log("LocationCaptureService", "Forecefully stopping fused receiver as it has been running for more than three minutes.");
            stopFusedReceiverConditionally(context, true);
        }
        EffortApplication.log("LocationCaptureService", "Requesting fused location updates.");
        if (EffortApplication.googleApiClient == null) {
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(context);
            clientBuilder.addApi(LocationServices.API);
            clientBuilder.addConnectionCallbacks(EffortApplication.getLocationApiCallbacks());
            clientBuilder.addOnConnectionFailedListener(EffortApplication.getLocationApiCallbacks());
            EffortApplication.googleApiClient = clientBuilder.build();
        }
        // Connecting only when the client is neither connected nor connecting avoids a second
        // connect on a client that is already busy.
        if (EffortApplication.googleApiClient != null && !EffortApplication.googleApiClient.isConnected() && !EffortApplication.googleApiClient.isConnecting()) {
            EffortApplication.googleApiClient.connect();
        }
    }

    /**
     * Clears a receiver that has run for more than three minutes, then registers GPS updates only
     * when AppUtils.gpsReceiverOn is false. After a forced stop the flag is false again, so the
     * request below re-registers and writes a fresh start time.
     */
    private static synchronized void startGpsReceiver(Context context) {
        long gpsReceiverOnSince = SettingsStore.getInstance(context).getLongOr("gpsReceiverOnSinceMillis", 0);
        if (gpsReceiverOnSince > 0 && System.currentTimeMillis() - gpsReceiverOnSince > 180000L) {
            EffortApplication.log("LocationCaptureService", "Forecefully stopping GPS receiver as it has been running for more than three minutes.");
            stopGpsReceiverConditionally(context, true);
        }
        if (!AppUtils.gpsReceiverOn) {
            EffortApplication.log("LocationCaptureService", "Requesting gps location updates.");
            Intent serviceIntent = new Intent(context, GpsReceiver.class);
            serviceIntent.putExtra(purposeExtra, true);
            // Request code 1 and the GpsReceiver class must match stopGpsReceiver, because
            // removeUpdates finds the registration by an equal PendingIntent. FLAG_UPDATE_CURRENT
            // reuses an existing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // Updates at most every 5000 ms with a minimum distance of 0 m.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0, pendingIntent);
            } catch (SecurityException ex) {

            }
            // The flag stops repeat registrations. The timestamp is what the three-minute check at
            // the top compares against on the next call.
            AppUtils.gpsReceiverOn = true;
            // Stored as a decimal string; getLongOr reads it back as a long.
            SettingsStore.getInstance(context).setSetting("gpsReceiverOnSinceMillis", "" + System.currentTimeMillis());
        } else {
            EffortApplication.log("LocationCaptureService", "GPS receiver is already on.");
        }
    }

    /**
     * Same pattern as startGpsReceiver, but for the network provider, with its own flag, its own
     * timestamp key and request code 2.
     */
    private static synchronized void startNetworkReceiver(Context context) {
        long networkReceiverOnSince = SettingsStore.getInstance(context).getLongOr("networkReceiverOnSinceMillis", 0);
        if (networkReceiverOnSince > 0 && System.currentTimeMillis() - networkReceiverOnSince > 180000L) {
            EffortApplication.log("LocationCaptureService", "Forecefully stopping network receiver as it has been running for more than three minutes.");
            stopNetworkReceiverConditionally(context, true);
        }
        if (!AppUtils.networkReceiverOn) {
            EffortApplication.log("LocationCaptureService", "Requesting network location updates.");
            Intent serviceIntent = new Intent(context, NetworkReceiver.class);
            serviceIntent.putExtra(purposeExtra, true);
            // Request code 2 must match stopNetworkReceiver so that removeUpdates targets this
            // same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0, pendingIntent);
            } catch (SecurityException ex) {

            }
            AppUtils.networkReceiverOn = true;
            SettingsStore.getInstance(context).setSetting("networkReceiverOnSinceMillis", "" + System.currentTimeMillis());
        } else {
            EffortApplication.log("LocationCaptureService", "Network receiver is already on.");
        }
    }


    /**
     * Rebuilds the FusedReceiver PendingIntent with request code 5 to remove fused updates, then
     * disconnects. The client object is kept, so a later startFusedReceiver sees it idle and
     * reconnects it.
     */
    private static synchronized void stopFusedReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving fused location updates.");
        if (EffortApplication.googleApiClient != null) {
            Intent serviceIntent = new Intent(context, FusedReceiver.class);
            serviceIntent.putExtra(purposeExtra, true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(EffortApplication.googleApiClient, pendingIntent);
                EffortApplication.googleApiClient.disconnect();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * With forcefully false, fused updates stop only when LocationsDao reports no unfinalized
     * fused record. With true, they stop unconditionally.
     */
    static void stopFusedReceiverConditionally(Context context, boolean forcefully) {
        if (forcefully) {
            stopFusedReceiver(context);
        } else {
            // A static method has no instance fields, so the DAO is fetched from the context
            // passed in.
            LocationsDao db = LocationsDao.getInstance(context);
            if (!db.hasUnfinalizedFused()) {
                stopFusedReceiver(context);
            }
        }
    }

    /**
     * Rebuilds the same GpsReceiver PendingIntent with request code 1 so removeUpdates cancels the
     * registration made by startGpsReceiver. It then clears the flag so the next start registers
     * again.
     */
    private static synchronized void stopGpsReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving gps location updates.");
        Intent serviceIntent = new Intent(context, GpsReceiver.class);
        serviceIntent.putExtra(purposeExtra, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(pendingIntent);
        AppUtils.gpsReceiverOn = false;
    }

    /**
     * With forcefully false, GPS updates stop only when no unfinalized GPS record remains. With
     * true, they stop unconditionally.
     */
    static void stopGpsReceiverConditionally(Context context, boolean forcefully) {
        if (forcefully) {
            stopGpsReceiver(context);
        } else {
            LocationsDao db = LocationsDao.getInstance(context);
            if (!db.hasUnfinalizedGps()) {
                stopGpsReceiver(context);
            }
        }
    }

    /**
     * Counterpart of startNetworkReceiver: request code 2 and NetworkReceiver identify the
     * registration, and the flag is cleared afterwards.
     */
    private static synchronized void stopNetworkReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving network location updates.");
        Intent serviceIntent = new Intent(context, NetworkReceiver.class);
        serviceIntent.putExtra(purposeExtra, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(pendingIntent);
        AppUtils.networkReceiverOn = false;
    }

    /**
     * With forcefully false, network updates stop only when no unfinalized network record
     * remains. With true, they stop unconditionally.
     */
    static void stopNetworkReceiverConditionally(Context context, boolean forcefully) {
        if (forcefully) {
            stopNetworkReceiver(context);
        } else {
            LocationsDao db = LocationsDao.getInstance(context);
            if (!db.hasUnfinalizedNetwork()) {
                stopNetworkReceiver(context);
            }
        }
    }

    /**
     * Track a single location
     */
    protected void trackLocation(Intent intent) {
        EffortApplication.log("LocationCaptureService", "In performTrack.");
        Date currentTime;

        // Each early return below ends the capture without any broadcast, so the waiting form
        // receives nothing for that request.
        LocationRecord formLocation = new LocationRecord();

        boolean isEmployeeInactive = prefs.getBoolean("isEmployeeInactive", false);

        // A missing "purpose" extra counts as purpose 1.
        int purpose = intent.getIntExtra("purpose", 1);

        // Inactive employees are skipped only for purpose 1; other purposes go on.
        if (isEmployeeInactive && purpose == 1) {
            return;
        }

        if (!AppUtils.canCaptureLocation(this.getApplicationContext(), 5)) {
            return;
        }

        Long employeeId = prefs.getLong("employeeId");

        String remoteSyncTime = prefs.getString("remoteSyncTime");
        boolean stopTracksCapturing = prefs.getBoolean("stopTracksCapturing", false);

        // Capture needs a stored employee id and a non-empty remoteSyncTime. stopTracksCapturing
        // blocks only purposes 1 and 9.
        if (employeeId == null || TextUtils.isEmpty(remoteSyncTime)
                || (stopTracksCapturing && (purpose == 1 || purpose == 9))) {
            return;
        }

        if (AppUtils.isCaptureBlocked(this.getApplicationContext())) {
            return;
        }

        // In offline tracking mode a purpose 1 request only updates the failure notice and returns
        // without building or sending a record. With both providers off, the notice is neither
        // shown nor cleared.
        if (purpose == 1 && AppUtils.isOfflineTrackingMode(prefs)) {
            // A non-numeric stored value makes parseInt throw, which ends the thread;
            // TrackThread's finally block still runs the stop logic.
            locationProviderType = Integer.parseInt(prefs.getStringOr("locationProvider", "3"));
            locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
            boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if ((isGPSProviderEnabled || isNetworkProviderEnabled)) {
                locationFailures = this.trackingConfig.countRecentInvalidLocations(locationProviderType);
                // E.g. 3 recent invalid locations shows the failure notice; 2 clears it.
                if (locationFailures >= 3) {
                    String errMsg = this.getApplicationContext().getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device";
                    AppUtils.showLocationCaptureFailure(this.getApplicationContext(), errMsg);
                } else {
                    AppUtils.clearLocationCaptureFailure(this.getApplicationContext());
                }
            }

            long offlineTrackDuration = prefs.getLongOr("trackFrequency", 600000L);
            Date lastOfflineTrackTime = prefs.getDate("lastTrackTime", null);
            currentTime = new Date();
            if (lastOfflineTrackTime != null) {
                offlineTrackDuration = currentTime.getTime() - lastOfflineTrackTime.getTime();
            }
            return;
        }

        //check check in, checkout status here and allow tracking.

        boolean working = prefs.getBoolean("working", false);
        // A stored non-zero customer id means a check-in is active; the default 0 means none.
        Long checkInCustomer = prefs.getLongOr("checkInCustomer", 0);
        boolean checkInCustomerIsThere = false;
        if (checkInCustomer != null && checkInCustomer != 0) {
            checkInCustomerIsThere = true;
        }

        // Default track type 2. For type 3, the location-off alert needs working or a check-in.
        // For type 1 it also fires for the listed purposes. Any other type alerts only when
        // shouldAlertLocationOff agrees. Purpose 9 never alerts.
        int empTrackTypeId = prefs.getInt("empTrackTypeId", 2);
        if (empTrackTypeId == 3) {
            if (purpose != 9 && (working || checkInCustomerIsThere)) {
                if (!AppUtils.isLocationEnabled(this.getApplicationContext(), false)) {
                    AppUtils.showLocationServicesAlert(this.getApplicationContext(), this.getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                }
            }
        } else if (empTrackTypeId == 1) {
            if (working || checkInCustomerIsThere || purpose == 2 || purpose == 3 ||
                    purpose == 4 || purpose == 7 ||
                    purpose == 8 || purpose == 17 || purpose == 10 ||
                    purpose == 11 || purpose == 12 || purpose == 50
                    || purpose == 60 || purpose == 13 || purpose == 140 || purpose == 150
                    || working || purpose == 16) {
                if (purpose != 9) {
                    if (!AppUtils.isLocationEnabled(this.getApplicationContext(), false)) {
                        AppUtils.showLocationServicesAlert(this.getApplicationContext(), this.getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                    }
                }
            }
        } else {
            if (purpose != 9) {
                if (!AppUtils.isLocationEnabled(this.getApplicationContext(), false)) {
                    if (AppUtils.shouldAlertLocationOff(this.getApplicationContext())) {
                        AppUtils.showLocationServicesAlert(this.getApplicationContext(), this.getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                    }
                }
            }
        }


        // Second gate, separate from the alerts above. Type 3 goes on only for purposes 16, 17,
        // 50, 60, 140, 150 or while working or checked in; e.g. type 3, purpose 2, not working, no
        // check-in returns here. Type 1 has a longer list that includes 9. Other types are not
        // gated.
        if (empTrackTypeId == 3) {
            if (purpose != 16 && purpose != 50 &&
                    purpose != 60 && purpose != 140 && purpose != 150
                    && !working && !checkInCustomerIsThere
                    && purpose != 17) {
                return;
            }
        } else if (empTrackTypeId == 1) {
            if (purpose != 2 && purpose != 3 &&
                    purpose != 4 && purpose != 7
                    && purpose != 8 && purpose != 9 &&
                    purpose != 17 && purpose != 10
                    && purpose != 11 && purpose != 12
                    && purpose != 50 && purpose != 60 && purpose != 13
                    && purpose != 140 && purpose != 150
                    && !working && !checkInCustomerIsThere && purpose != 16) {
                return;
            }
        }

        formLocation.setPurpose(purpose);
        if (intent.hasExtra("reason_for_start_work")) {
            // Only a non-zero reason is copied; 0, including the default when the extra is absent,
            // leaves the field unset.
            Long reasonForStartWork = intent.getLongExtra("reason_for_start_work", 0);
            if (reasonForStartWork != 0) {
                formLocation.setReasonForStartWork(reasonForStartWork);
            }
        }
        // Every record starts as valid and not yet synced.
        formLocation.setValid(Boolean.TRUE);
        formLocation.setSynced(Boolean.FALSE);

        // For periodic purpose 1, a track type of -1 means the current time is not trackable.
        // Receivers are then asked to stop without force, so they stay on while unfinalized
        // records need them, and nothing is broadcast.
        if (purpose == 1) {
            int trackType = AppUtils.getTrackType(getApplicationContext());
            if (trackType == -1) {
                EffortApplication.log("LocationCaptureService", "Location capture requested at a non-trackable time.");
                if (AppUtils.isFusedProvider(prefs)) {
                    AppUtils.stopFusedUpdates(getApplicationContext(), false);
                    EffortApplication.log("LocationCaptureService", "Stopped fused receivers (non-forecefully) because it is non-trackable time.");
                } else {
                    AppUtils.stopGpsUpdates(getApplicationContext(), false);
                    AppUtils.stopNetworkUpdates(getApplicationContext(), false);
                    EffortApplication.log("LocationCaptureService", "Stopped both the receivers (non-forecefully) because it is non-trackable time.");
                }
                return;
            }
            formLocation.setTrackType(trackType);
        }

        // A for_id of 0, the default, leaves the field unset.
        long forId = intent.getLongExtra("for_id", 0);
        if (forId != 0) {
            formLocation.setForId(forId);
        }


        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A null or non-GSM cell location fails the instanceof test and leaves every cell field
        // unset.
        CellLocation currentLocation = tm.getCellLocation();

        if (currentLocation instanceof GsmCellLocation) {
            GsmCellLocation location = (GsmCellLocation) currentLocation;
            // The platform reports -1 for an unknown CID, LAC or PSC, so those values are not
            // stored.
            if (location.getCid() != -1) {
                formLocation.setCellId(location.getCid());
            }
            if (location.getLac() != -1) {
                formLocation.setLac(location.getLac());
            }
            if (Build.VERSION.SDK_INT >= 9) {
                if (location.getPsc() != -1)
                    formLocation.setPsc(location.getPsc());
            }
        }

        int appTrackReason = ((EffortApplication) getApplication()).getTrackReason();
        // -1 from the application means no track reason, so none is mapped.
        if (appTrackReason != -1) {
            formLocation.setTrackReason(AppUtils.mapTrackReason(appTrackReason));
        }

        int batteryLevel = AppUtils.getBatteryLevel(getApplicationContext());
        // -1 means the battery level could not be read.
        if (batteryLevel != -1) {
            formLocation.setBatteryLevel(batteryLevel);
        }

        String networkOperator = tm.getNetworkOperator();

        // The operator string is MCC (first three digits) followed by MNC; e.g. "31026" gives MCC
        // 310 and MNC 26. Strings of three or fewer characters, or with non-digits, are skipped,
        // so the parse cannot fail.
        if (networkOperator != null && networkOperator.length() > 3 && TextUtils.isDigitsOnly(networkOperator)) {
            formLocation.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
            formLocation.setMnc(Integer.parseInt(networkOperator.substring(3)));
        }

        formLocation.setConnectivityStatus(AppUtils.getConnectivityStatus(getApplicationContext()));

        formLocation.setDeviceStatus(AppUtils.getDeviceStatus(getApplicationContext()));

        // Now, let's get some location details.
        locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        // Each provider's on/off state is stored twice, as an enabled flag and a disabled flag.
        // The location flags are the OR of both providers.
        boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean isAnyProviderEnabled = isGPSProviderEnabled || isNetworkProviderEnabled;

        formLocation.setGpsEnabled(isGPSProviderEnabled);
        formLocation.setGpsDisabled(!isGPSProviderEnabled);

        formLocation.setNetworkEnabled(isNetworkProviderEnabled);
        formLocation.setNetworkDisabled(!(isNetworkProviderEnabled));

        formLocation.setLocationEnabled(isAnyProviderEnabled);
        formLocation.setLocationDisabled(!isAnyProviderEnabled);

        //to denote if location is off.
        formLocation.setLocationOff(formLocation.isGpsDisabled() && formLocation.isNetworkDisabled());

        // These overrides change only the disabled flags; the matching enabled flags and
        // locationOff keep their real values.
        if (AppUtils.isGpsOnlyProvider(prefs)) {
            formLocation.setNetworkDisabled(Boolean.TRUE);
        }

        if (AppUtils.isOfflineTrackingMode(prefs)) {
            formLocation.setGpsDisabled(Boolean.TRUE);
        }

        int airplaneMode;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            airplaneMode = Settings.System.getInt(getApplicationContext().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            airplaneMode = Settings.System.getInt(getApplicationContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }

        // Any value other than 1, including the default 0 when the setting is absent, is stored as
        // 0.
        if (airplaneMode == 1) {
            formLocation.setAirplaneMode(airplaneMode);
        } else {
            formLocation.setAirplaneMode(0);
        }
        //set locationProvider used for capturing location.
        int locationProvider = prefs.getInt("locationProvider", Integer.parseInt("3"));
        formLocation.setLocationProvider(locationProvider);

        // Fused modes use the stored last fused fix, but only if some provider is on. Otherwise
        // the stored GPS and network fixes are applied separately, each only if its own provider
        // is on, GPS first.
        if (AppUtils.isFusedProvider(prefs) || AppUtils.isAlternateFusedProvider(prefs)) {
            Location flpLocation = AppUtils.getLastFusedLocation(prefs);
            if (flpLocation != null && isAnyProviderEnabled) {
                AppUtils.applyLocation(formLocation, "fused", flpLocation, true, false, this.getApplicationContext());
            }
        } else {
            //get location using gps provider and network provider.
            Location gpsLocation = AppUtils.getLastGpsLocation(prefs);
            if (gpsLocation != null && isGPSProviderEnabled) {
                AppUtils.applyLocation(formLocation, LocationManager.GPS_PROVIDER, gpsLocation, true, false, this.getApplicationContext());
            }
            Location networkLocation = AppUtils.getLastNetworkLocation(prefs);
            if (networkLocation != null && isNetworkProviderEnabled) {
                AppUtils.applyLocation(formLocation, LocationManager.NETWORK_PROVIDER, networkLocation, true, false, this.getApplicationContext());
            }
        }

        //we shuould stop other receivers.
        if (AppUtils.isFusedProvider(prefs) || AppUtils.isAlternateFusedProvider(prefs)) {
            stopGpsReceiverConditionally(getApplicationContext(), true);
            EffortApplication.log("LocationCaptureService", "Forcefully stopped gps receiver as fused provider is being used.");
            stopNetworkReceiverConditionally(getApplicationContext(), true);
            EffortApplication.log("LocationCaptureService", "Forcefully stopped network receiver as fused provider is being used.");
            if (!isAnyProviderEnabled) {
                stopFusedReceiverConditionally(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped fused receiver as provider is off.");
            }
        } else {
            stopFusedReceiverConditionally(getApplicationContext(), true);
            EffortApplication.log("LocationCaptureService", "Forcefully stopped fused receiver as gps & cell provider is being used.");
            if (!isGPSProviderEnabled) {
                stopGpsReceiverConditionally(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped gps receiver as provider is off.");
            }
            if (!isNetworkProviderEnabled) {
                stopNetworkReceiverConditionally(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped network receiver as provider is off.");
            }
        }

        // With no stored fix applied, receivers matching the configured mode are started, and only
        // for providers that are on, so later captures can find a fresh fix. This record is still
        // sent without one.
        if (!formLocation.hasLocation()) {
            if (AppUtils.isFusedProvider(prefs) || AppUtils.isAlternateFusedProvider(prefs)) {
                startFusedReceiver(getApplicationContext());
                EffortApplication.log("LocationCaptureService", "Started fused receiver.");
            } else {
                if (isGPSProviderEnabled && (AppUtils.isGpsAndNetworkProvider(prefs) || AppUtils.isGpsOnlyProvider(prefs))) {
                    startGpsReceiver(getApplicationContext());
                    EffortApplication.log("LocationCaptureService", "Started gps receiver.");
                }
                if (isNetworkProviderEnabled && (AppUtils.isGpsAndNetworkProvider(prefs) || AppUtils.isNetworkOnlyProvider(prefs))) {
                    startNetworkReceiver(getApplicationContext());
                    EffortApplication.log("LocationCaptureService", "Started network receiver.");
                }
            }
        }


        // Reached on every path that passes the checks above, whether or not the record holds a
        // location.
        onLocationCaptured(formLocation);
    }

    /**
     * Hands the captured record on: the form waiting for it gets it in a local
     * "in.dorsanex.effortplus.LOCATION_SAVE" broadcast.
     */
    protected void onLocationCaptured(LocationRecord formLocation) {
        // send result
        Intent broadcastIntent = new Intent("in.dorsanex.effortplus.LOCATION_SAVE");
        // putExtra with a LocationRecord compiles only if the type is Parcelable or Serializable;
        // receivers read it under the key "formLocation".
        broadcastIntent.putExtra("formLocation", formLocation);
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Refers only to the most recently started thread; earlier ones keep running unreferenced.
     */
    private TrackThread trackThread;
    /**
     * Number of capture threads still running; guarded by this service's monitor and decremented
     * in TrackThread's finally block.
     */
    private int activeCaptures = 0;
    /**
     * stopSelf(int) stops the service only if this id is the latest start id. Since it is updated
     * under the same lock as the counter, the final stop uses the newest id.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later a service started from the background must call startForeground
        // promptly, so id 21 with a "Getting current location" notification is used when the app
        // is not in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!AppUtils.isAppInForeground(this)) {
                startForeground(21, AppUtils.buildForegroundNotification(getApplicationContext(), "Getting current location"));
            }
        }

        // Each start spawns a new thread and overwrites this field. Concurrent starts therefore
        // run in parallel, and the service stops only when the last running thread finishes.
        synchronized (this) {
            activeCaptures++;
            lastStartId = startId;
        }
        trackThread = new TrackThread(intent);
        trackThread.start();
        // If the process dies before stopSelf, the system restarts the service and redelivers the
        // last intent, so the intent passed to TrackThread is not null on restart.
        return START_REDELIVER_INTENT;
    }

    /**
     * One thread per start command, carrying that command's intent, so captures never block the
     * main thread.
     */
    class TrackThread extends Thread {

        final Intent intent;

        public TrackThread(Intent i) {
            super("TrackServiceThread");
            intent = i;
        }

        /**
         * initHelpers must run before trackLocation. The finally block stops the service once no
         * other capture is running, even if capture throws.
         */
        @Override
        public void run() {
            EffortApplication.log("LocationCaptureService", "In onHandleIntent.");
            try {
                initHelpers();
                trackLocation(intent);
            } finally {
                synchronized (LocationCaptureServiceForForm.this) {
                    // E.g. two starts raise the count to 2. The first thread to finish brings it
                    // to 1 and keeps the service. The second brings it to 0 and calls stopSelf
                    // with the later start id.
                    if (--activeCaptures == 0) {
                        EffortApplication.log("LocationCaptureService", "Calling stopSelf.");
                        stopSelf(lastStartId);
                    }
                }
            }
        }
    }
}
