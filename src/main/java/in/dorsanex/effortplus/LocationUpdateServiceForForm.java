/*
 * Handles location fixes delivered as the "location" extra of queued work. For each fix it fills
 * in the pending unfinalized location records for that fix's provider and saves them. It then
 * tells waiting form screens through local broadcasts and starts a track sync. Before that it
 * shows or cancels a location-failure notification from the stored provider failure count. When no
 * unfinalized records remain for a provider, its receiver is stopped unless the
 * keepListeningForGpsUpdates setting is on. All fields are set at the start of onHandleWork, so
 * the helper methods rely on it having run first.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class LocationUpdateServiceForForm extends JobIntentService {
    private LocationsDao locationDao;
    private FormRepository formRepository;
    /**
     * Static, so it is shared by every instance in the process; 0 means no fix is being held back
     * by the 10-second window in onHandleWork.
     */
    public static long lastSkippedLocationTime = 0;
    private int providerFailureCount = 0;
    /**
     * Parsed from the "locationProvider" setting on each run and used only to look up the provider
     * failure count.
     */
    private int locationProvider;
    private SettingsStore prefs;
    private LocationManager locationManager;

    /**
     * The fixed job id 1000 is passed on every call, so all work for this service queues under
     * that one id.
     */
    static void enqueueLocationWork(Context context, Intent work) {
        Class<?> cls = LocationUpdateServiceForForm.class;
        JobIntentService.enqueueWork(context, cls, 1000, work);
    }

    /**
     * The fused, gps and network stop helpers differ only in which receiver they ask
     * LocationCaptureServiceForForm to stop. Each one leaves the receiver running while
     * keepListeningForGpsUpdates is true.
     */
    private void stopFusedReceiverIfIdle() {
        if (!prefs.getBoolean("keepListeningForGpsUpdates", false)) {
            EffortApplication.log("LocationUpdateService",
                    "Forcefully stopped fused receiver (no more locations to be updated).");
            LocationCaptureServiceForForm.stopFusedReceiverConditionally(getApplicationContext(), true);
        } else {
            EffortApplication.log("LocationUpdateService",
                    "Not stopping fused receiver because of keepListeningForGpsUpdates flag");
        }
    }

    private void stopGpsReceiverIfIdle() {
        if (!prefs.getBoolean("keepListeningForGpsUpdates", false)) {
            EffortApplication.log("LocationUpdateService",
                    "Forcefully stopped gps receiver (no more locations to be updated).");
            LocationCaptureServiceForForm.stopGpsReceiverConditionally(getApplicationContext(), true);
        } else {
            EffortApplication.log("LocationUpdateService",
                    "Not stopping gps receiver because of keepListeningForGpsUpdates flag");
        }
    }

    private void stopNetworkReceiverIfIdle() {
        if (!prefs.getBoolean("keepListeningForGpsUpdates", false)) {
            EffortApplication.log("LocationUpdateService",
                    "Forcefully stopped network receiver (no more locations to be updated).");
            LocationCaptureServiceForForm.stopNetworkReceiverConditionally(getApplicationContext(), true);
        } else {
            EffortApplication.log("LocationUpdateService",
                    "Not stopping network receiver because of keepListeningForGpsUpdates flag");
        }
    }

    /**
     * Looks up unfinalized fused records by the fix time and writes the fix into each one. Unlike
     * the gps and network variants, it saves each record inside the loop. A null lookup result
     * stops the fused receiver. An empty list does not stop it and is returned as it is.
     */
    private List<LocationRecord> updateFusedLocations(Location location, boolean providerFlag) {
        List<LocationRecord> records = locationDao.getUnfinalizedFusedLocations(DateUtils2.fromMillis(location.getTime()));
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                LocationRecord record = records.get(i);
                EffortApplication.log("LocationUpdateService",
                        "Updating location " + record.getLocalId() + " with received fused location.");
                // The same fix is applied to every matching record, so several pending records can
                // end up with one position.
                AppUtils.updateLocationRecord(record, location.getProvider(), location, false, true, getApplicationContext());
                record.setProviderFlag(providerFlag);
                locationDao.update(record);
                EffortApplication.log("LocationUpdateService", "Saved fused location: " + record.toString());
            }
        } else {
            EffortApplication.log("LocationUpdateService", "No unfinalized fused locations.");
            stopFusedReceiverIfIdle();
        }
        return records;
    }

    /**
     * Unlike the fused variant, this does not save the records; the caller saves them. A null
     * result stops the gps receiver unless keepListeningForGpsUpdates is set.
     */
    private List<LocationRecord> updateGpsLocations(Location location, boolean providerFlag) {
        List<LocationRecord> records = locationDao.getUnfinalizedGpsLocations(DateUtils2.fromMillis(location.getTime()));
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                LocationRecord record = records.get(i);
                EffortApplication.log("LocationUpdateService",
                        "Updating location " + record.getLocalId() + " with received gps location.");
                AppUtils.updateLocationRecord(record, location.getProvider(), location, false, true, getApplicationContext());
                record.setProviderFlag(providerFlag);
                EffortApplication.log("LocationUpdateService", "Saved gps location: " + record.toString());
            }
        } else {
            EffortApplication.log("LocationUpdateService", "No unfinalized gps locations.");
            stopGpsReceiverIfIdle();
        }
        return records;
    }

    /**
     * Works the same way as the gps variant: records are changed in memory and returned unsaved
     * for onHandleWork to persist. A null result stops the network receiver unless
     * keepListeningForGpsUpdates is set.
     */
    private List<LocationRecord> updateNetworkLocations(Location location, boolean providerFlag) {
        List<LocationRecord> records = locationDao.getUnfinalizedNetworkLocations(DateUtils2.fromMillis(location.getTime()));
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                LocationRecord record = records.get(i);
                EffortApplication.log("LocationUpdateService",
                        "Updating location " + record.getLocalId() + " with received network location.");
                AppUtils.updateLocationRecord(record, location.getProvider(), location, false, true, getApplicationContext());
                record.setProviderFlag(providerFlag);
                EffortApplication.log("LocationUpdateService", "Saved network location: " + record.toString());
            }
        } else {
            EffortApplication.log("LocationUpdateService", "No unfinalized network locations.");
            stopNetworkReceiverIfIdle();
        }
        return records;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // These are the app-level settings, checked separately from the system providers read just
        // below.
        boolean networkEnabled = AppUtils.isEnabled(EffortProvider.NETWORK_SETTING,
                getApplicationContext());
        boolean gpsEnabled = AppUtils.isEnabled(EffortProvider.GPS_SETTING,
                getApplicationContext());
        locationDao = in.dorsanex.effortplus.dao.LocationsDao.getInstance(getApplicationContext());
        prefs = SettingsStore.getInstance(getApplicationContext());
        formRepository = in.dorsanex.effortplus.dao.FormRepository.getInstance(getApplicationContext());
        // The setting is stored as a string and defaults to "3". Integer.parseInt throws
        // NumberFormatException if the stored value is not numeric.
        locationProvider = Integer.parseInt(prefs.getString("locationProvider", "3"));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The notification is updated only when the system gps or network provider is on. It runs
        // before the app-setting check, so it still happens when the fix is then ignored.
        if (isGpsProviderEnabled || isNetworkProviderEnabled) {
            providerFailureCount = locationDao.getProviderFailureCount(locationProvider);
            // Three or more recorded failures for the configured provider show the troubleshooting
            // notification; fewer cancel it.
            if (providerFailureCount >= 3) {
                String msg = getApplicationContext().getResources().
                        getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n"
                        + "1. Check if the location is getting captured in another app, like Google Maps. \n"
                        + "2. Turn off location services and turn it on\n"
                        + "3. Turn off location services and turn it on from outdoors\n"
                        + "4. Restart the device";
                AppUtils.showNotification(getApplicationContext(), msg);
            } else {
                AppUtils.cancelLocationNotification(getApplicationContext());
            }
        }
        // Both app settings must be enabled, or the fix is dropped without any record update.
        if (!networkEnabled || !gpsEnabled) {
            return;
        }
        if (intent != null && intent.hasExtra("location")) {
            Location location = (Location) intent.getParcelableExtra("location");
            if (location == null) {
                EffortApplication.log("LocationUpdateService", "Location is null.");
                return;
            }
            LocationRecord unfinalized=locationDao.getUnfinalizedLocation();
            // Only gps fixes are recorded with Utils.recordGpsFix. A JSONException there is
            // swallowed so the rest of the update still runs.
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                try {
                    Utils.recordGpsFix(prefs, new Date(location.getTime()), getApplicationContext());
                } catch (JSONException ignored) {
                }
            }

            boolean providerFlag = Utils.getProviderFlag(prefs, location.getProvider());
            // With no unfinalized record at all, the receiver for the fix's provider is stopped if
            // idle. The method returns before updateCurrentLocation, so the stored current
            // location is not refreshed.
            if (unfinalized == null) {
                if (LocationManager.FUSED_PROVIDER.equals(location.getProvider())) {
                    stopFusedReceiverIfIdle();
                } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    stopGpsReceiverIfIdle();
                } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    stopNetworkReceiverIfIdle();
                }
                return;
            }
            Date unfinalizedTime=unfinalized.getLocationTime();
            // Locations arriving within 10 seconds of the unfinalized record are skipped once; a
            // record captured without any fix has no time and skips nothing
            if(unfinalizedTime!=null&&unfinalizedTime.getTime()<=System.currentTimeMillis()&&(location.getTime() - unfinalizedTime.getTime())<10*1000){
                EffortApplication.log("LocationUpdateService", "Returning from this, Not updating");
                // If a fix is at least 10 s after the stored skip time but still inside the
                // record's window, neither branch returns and it is processed.
                if(lastSkippedLocationTime>0 && (location.getTime()-lastSkippedLocationTime)<10*1000){
                    return;
                }
                else if(lastSkippedLocationTime==0){
                    lastSkippedLocationTime=location.getTime();
                    return;
                }
            }
            // Reset after any processed fix so the next unfinalized record gets its own skip
            // window.
            lastSkippedLocationTime = 0;
            AppUtils.updateCurrentLocation(location, getApplicationContext());
            String nearByLatitude = prefs.getString("nearbyLatitude");
            String nearByLongitude = prefs.getString("nearbyLongitude");
            boolean nearByCustomerEnabled = prefs.getBoolean("nearByCustomer", false);
            // nearbyLatitude and nearbyLongitude are read before the flag check but are used only
            // when nearByCustomer is enabled.
            if (nearByCustomerEnabled) {
                Utils.checkNearbyCustomers(getApplicationContext(), nearByLatitude,
                        nearByLongitude, location.getLatitude(), location.getLongitude());
            }
            List<LocationRecord> updatedRecords = null;
            // A fix from any other provider leaves updatedRecords null. It then skips saving, the
            // finalized broadcast and the track sync, but can still trigger the nearby broadcast.
            if (LocationManager.FUSED_PROVIDER.equals(location.getProvider())) {
                updatedRecords = updateFusedLocations(location, providerFlag);
            } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                updatedRecords = updateGpsLocations(location, providerFlag);
            } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                updatedRecords = updateNetworkLocations(location, providerFlag);
            }

            // Gps and network records are saved only here, before the broadcast and track sync
            // below; fused records were already saved in updateFusedLocations and are saved again
            // here.
            if (updatedRecords != null) {
                for (final LocationRecord record : updatedRecords) {
                    locationDao.update(record);
                }
            }
            // The pending nearby fetch is answered with this fix's coordinates whether or not any
            // record was updated.
            if (locationDao.hasPendingNearbyFetch()) {
                Intent nearByIntent = new Intent("in.dorsanex.effortplus.FETCH_NEARBY_MANNUAL_DONE");
                nearByIntent.putExtra("latitude", location.getLatitude());
                nearByIntent.putExtra("longitude", location.getLongitude());
                (LocalBroadcastManager.getInstance(getApplicationContext())).sendBroadcast(nearByIntent);
            }
            // A non-empty list is required here, so an empty lookup result sends no broadcast and
            // starts no sync.
            if (updatedRecords != null && updatedRecords.size() > 0) {
                // Both branches send the same LOCATION_FINALIZED broadcast. A form waiting on
                // location is notified if either the repository reports a pending wait or
                // locationWaitProgressOpenInForm is true.
                if (formRepository.hasPendingLocationWait()) {
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("in.dorsanex.effortplus.LOCATION_FINALIZED"));
                } else if (prefs.getBoolean("locationWaitProgressOpenInForm", false)) {
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("in.dorsanex.effortplus.LOCATION_FINALIZED"));
                }
                // Track sync starts only after the updated records have been saved in the loop
                // above.
                Intent syncIntent = new Intent(this, SendTracksService.class);
                SendTracksService.startSync(getApplicationContext(), syncIntent);
            }
            // Unsynced non-track data is only logged here; no sync is started for it.
            if (locationDao.hasUnsyncedNonTracks()) {
                EffortApplication.log("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
            }
        }else{
            EffortApplication.log("LocationUpdateService", "Location missing.");
        }
    }
}
