/*
 * Handles location-update broadcasts, saving each delivered fix and reacting to updates that carry
 * no location. On an empty update with a provider enabled, it counts recent invalid locations for
 * the configured provider. It then either requests a retry or, from three onward, shows a
 * troubleshooting message. Updates are dropped while a sync runs on a busy device, and any
 * Throwable is logged rather than propagated.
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

public class GpsTrackReceiver extends BroadcastReceiver {

	private SettingsStore prefs;
	private int noLocationCount = 0;
	private LocationManager locationManager;
	private int locationProvider;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean hasFineLocationPermission = AppUtils.hasPermission(
				EffortProvider.FINE_LOCATION_PERMISSION, context);
		boolean hasCoarseLocationPermission = AppUtils.hasPermission(
				EffortProvider.COARSE_LOCATION_PERMISSION, context);

		LocationsDao locationDao = LocationsDao
				.getInstance(context);
		prefs = SettingsStore.getInstance(context);
		// Both fine and coarse permission are required; without either, the broadcast is ignored.
		if (!hasFineLocationPermission || !hasCoarseLocationPermission) {
			return;
		}
		EffortApplication.log("GpsTrackReceiver", "In onReceive.");
		try {
			// Extract location from the receiver
			if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
				// Both conditions must hold to skip; a running sync alone, or a busy device alone,
				// still lets the fix be processed.
				if (SyncService.isSyncRunning()
						&& AppUtils.isDeviceBusy(context
								.getApplicationContext())) {
					return;
				}
				EffortApplication.log("GpsTrackReceiver",
						"Has location extra.");
				Location location = intent
						.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
				EffortApplication.log("wakeservice",
						"gps track reciever " + location);
				if (location == null) {
					// Report no location after 3 attempts
					locationProvider = Integer.parseInt(prefs.getStringOr(
							"locationProvider", "3"));
					locationManager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					boolean gpsLocation = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean networkLocation = locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					// With both providers off, nothing is shown or retried; the update is only
					// logged and dropped.
					if (gpsLocation || networkLocation) {
						noLocationCount = locationDao
								.countRecentInvalidLocations(locationProvider);
						// Example: two recent invalid locations give a retry request; a third or
						// later one gives the error message instead.
						if (noLocationCount >= 3) {
							AppUtils.showLocationError(
									context,
									context.getResources().getString(
											R.string.app_name)
											+ " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device");
						} else {
							AppUtils.requestLocationRetry(context);
						}
					}
					EffortApplication.log("GpsTrackReceiver",
							"Location is null. Not doing further processing.");
					return;
				}
				// Only non-null locations reach this save; every null case has already returned
				// above.
				AppUtils.saveLocation(context.getApplicationContext(), location, true,
						1, null, null);
				if (locationDao.hasDirtyPending()) {
					EffortApplication.log("sync_log: ",
							"SyncService calling from LocationUpdateService due to it has unsynced non tracks");
				}
			}
		} catch (Throwable t) {
			// Do not let uncaught exception crash the app
			EffortApplication.log("GpsTrackReceiver",
					"Caught throwable: " + t.toString());
		}
	}
}
