/*
 * Handles location broadcasts that carry either a LocationResult or a location under the
 * "com.google.android.location.LOCATION" extra. A non-null location is saved through
 * AppUtils.saveLocation. A null one, while GPS or network location is enabled, counts recent
 * invalid locations for the configured provider and shows a troubleshooting notification at three
 * or more, otherwise cancels it. Updates are dropped while a sync runs and AppUtils says to skip
 * them, and every error is caught and logged.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class FusedTrackReceiver extends BroadcastReceiver {

    private SettingsStore settingsStore;
    private LocationManager locationManager;
    /**
     * Parsed from the "locationProvider" setting with a default of "3"; a non-numeric value throws
     * and ends up in the catch-all below.
     */
    private int locationProvider;
    private int failureCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        EffortApplication.log("FusedTrackReceiver", "In onReceive.");
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        settingsStore = SettingsStore.getInstance(context);
        // When both are present, the LocationResult's last location takes precedence over the
        // extra.
        if (intent.hasExtra("com.google.android.location.LOCATION") || LocationResult.hasResult(intent)) {
            try {
                if (SyncService.isSyncRunning()&&AppUtils.shouldSkipLocationUpdate(context.getApplicationContext())){
                    return;
                }
                EffortApplication.log("FusedTrackReceiver", "Has location extra.");
                Location location = LocationResult.hasResult(intent) ? LocationResult.extractResult(intent).getLastLocation()
                        : (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
                EffortApplication.log("wakeservice", "fused track reciever " + location + "");
                if (location == null) {
                    locationProvider = Integer.parseInt(settingsStore.getStringOr("locationProvider", "3"));
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // With both providers off, the notification is neither shown nor cancelled.
                    if(gpsIsEnabled || networkIsEnabled) {
                        failureCount = locationsDao.countRecentInvalidLocations(locationProvider);
                        // For example, two recent invalid locations cancel the notification, while
                        // three show it.
                        if(failureCount >= 3) {
                            String message =  context.getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n" +
                                    "1. Check if the location is getting captured in another app, like Google Maps. \n" +
                                    "2. Turn off location services and turn it on\n" +
                                    "3. Turn off location services and turn it on from outdoors\n" +
                                    "4. Restart the device";
                            AppUtils.showNotification(context, message);
                        }
                        else {
                            AppUtils.cancelLocationNotification(context);
                        }
                    }

                    EffortApplication.log("FusedTrackReceiver", "Location is null. Not doing further processing.");
                }
                else {
                    AppUtils.saveLocation(context.getApplicationContext(), location,true, 1, null, null);
                    // The pending-dirty check only produces a log line here.
                    boolean dirtyLocationExists = locationsDao.hasDirtyPending();
                    if(dirtyLocationExists) {
                        EffortApplication.log("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                    }
                }
            } catch (Throwable t) {
                EffortApplication.log("FusedTrackReceiver", "Caught throwable in thread: " + t.toString());
            }
        }
    }
}
