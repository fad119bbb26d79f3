/*
 * Handles location broadcasts for tracking: a delivered Location is saved through
 * AppUtils.saveLocation, while a broadcast whose location is null triggers a fresh request for
 * updates or, after repeated failures, an alert with steps for restoring location capture. It
 * needs both the general and the location permission sets and acts only on intents carrying a
 * "location" extra.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class NetworkTrackReceiver extends BroadcastReceiver {
    /**
     * These fields are filled during onReceive rather than at construction; preferences is
     * refreshed on every broadcast, the others only when the delivered location is null.
     */
    private SettingsStore preferences;
    private LocationManager locationManager;
    private int failedLocationAttempts = 0, locationProvider;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasFirstPermission = AppUtils.hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, context);
        boolean hasSecondPermission = AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        preferences = SettingsStore.getInstance(context);
        if (hasFirstPermission && hasSecondPermission) {
            EffortApplication.logDebug("NetworkTrackReceiver", "In onReceive.");

            try {
                if (intent.hasExtra("location")) {
                    // While a sync is running, the broadcast is dropped if
                    // AppUtils.shouldSkipTracking says so, and nothing is saved or requested.
                    if (SyncService.isSyncRunning() && AppUtils.shouldSkipTracking(context.getApplicationContext()))
                        return;
                    EffortApplication.logDebug("NetworkTrackReceiver", "Has location extra.");

                    Location wakeLocation = intent.getParcelableExtra("location");
                    EffortApplication.logDebug("wakeservice", "network track reciever " + wakeLocation);

                    if (wakeLocation == null) {
                        // The provider preference defaults to "3" and must parse as an integer; it
                        // selects which provider's failure count is read.
                        locationProvider = Integer.parseInt(preferences.getValueOrDefault("locationProvider", "3"));
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // With both GPS and network providers disabled, nothing is requested and
                        // no alert is shown; only the log below is written.
                        if (gpsEnabled || networkEnabled) {
                            failedLocationAttempts = locationsDao.getFailedAttemptCount(locationProvider);
                            // Three or more recorded failures show the alert instead of requesting
                            // updates again: 2 failures still request updates, 3 do not.
                            if (failedLocationAttempts >= 3) {
                                AppUtils.showLocationAlert(context, context.getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n" +
                                        "1. Check if the location is getting captured in another app, like Google Maps. \n" +
                                        "2. Turn off location services and turn it on\n" +
                                        "3. Turn off location services and turn it on from outdoors\n" +
                                        "4. Restart the device");
                            } else
                                AppUtils.requestLocationUpdates(context);
                        }

                        EffortApplication.logDebug("NetworkTrackReceiver", "Location is null. Not doing further processing.");
                    } else {
                        // The fix is saved with the true flag and the value 1; the unsynced check
                        // that follows only writes a log entry.
                        AppUtils.saveLocation(context.getApplicationContext(), wakeLocation, true, 1, null, null);

                        if (locationsDao.hasUnsyncedNonTracks())
                            EffortApplication.logDebug("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");

                    }
                }

            } catch (Throwable t) {
                EffortApplication.logDebug("NetworkTrackReceiver", "Caught throwable in thread: " + t.toString());
            }
        }
    }
}
