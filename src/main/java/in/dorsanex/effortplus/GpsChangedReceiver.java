/*
 * Records changes in location-provider state as device events, and warns the user when GPS and
 * network location are both off. reportLocationState is static so it can run outside a broadcast,
 * and onReceive only delegates to it. The last reported on/off JSON is kept in settings under
 * "previousLocationProvider", so an event is saved only when the GPS/network combination actually
 * differs from the last one stored.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import org.json.JSONObject;

public class GpsChangedReceiver extends BroadcastReceiver {

	public static void reportLocationState(Context context, Intent intent) {

		boolean hasFineLocationPermission = AppUtils.hasPermission(
				EffortProvider.FINE_LOCATION_PERMISSION, context);
		boolean hasCoarseLocationPermission = AppUtils.hasPermission(
				EffortProvider.COARSE_LOCATION_PERMISSION, context);
		// Both fine and coarse permission must be granted; if either is missing, the method
		// returns before any event is built or any warning is shown.
		if (!hasFineLocationPermission || !hasCoarseLocationPermission) {
			return;
		}
		final DeviceEvent dEvent = new DeviceEvent();
		try {
			final LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			JSONObject locationProviderJson = new JSONObject();
			// Event type 4 is chosen only when both providers are off; any enabled provider
			// selects type 3 and dismisses the location warning.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !manager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				dEvent.setEventType(4);
				// Location Services are Disabled. Check tracking is enabled
				// then
				// show alert
				boolean trackingEnabled = AppUtils
						.isTrackingEnabled(context);
				if (trackingEnabled) {
					int empTrackTypeId = SettingsStore
							.getInstance(context).getInt(
									"empTrackTypeId", 2);
					boolean working = SettingsStore.getInstance(
							context).getBoolean("working", false);
					// For track types 1 and 3, the warning appears only while the "working" flag
					// is set; any other type, including the default 2, always warns when tracking
					// is enabled.
					if (empTrackTypeId == 3 || empTrackTypeId == 1) {
						if (working) {
							AppUtils.showMessage(context, context
									.getString(R.string.location_services_are_not_enabled_msg));
						}
					} else {
						// Other tracking types: show the alert
						// notification
						AppUtils.showMessage(context, context
								.getString(R.string.location_services_are_not_enabled_msg));
					}
				}
			} else {
				dEvent.setEventType(3);
				AppUtils
						.dismissLocationWarning(context);
			}
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// GPS is enabled
				AppUtils.putJsonValue(locationProviderJson, "gps",
						"on");
			} else {
				// GPS disabled
				AppUtils.putJsonValue(locationProviderJson, "gps",
						"off");
			}
			if (manager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Network is enabled
				AppUtils.putJsonValue(locationProviderJson,
						"network", "on");
			} else {
				// Network disabled
				AppUtils.putJsonValue(locationProviderJson,
						"network", "off");
			}
			String previousUpdate = SettingsStore.getInstance(context)
					.getStringOr(
							"previousLocationProvider", "");
			// The stored default is an empty string, so the first state seen always differs and is
			// saved. Example: stored {"gps":"on","network":"on"} and GPS switched off gives
			// {"gps":"off","network":"on"}; that differs, so the new string is stored and also
			// saved as the event data.
			if (!previousUpdate.equalsIgnoreCase(locationProviderJson
					.toString())) {
				SettingsStore.getInstance(context).setSetting(
						"previousLocationProvider",
						locationProviderJson.toString());
				dEvent.setEventData(""
						+ locationProviderJson.toString());
				DeviceEventStore.getInstance(context).saveEvent(dEvent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		reportLocationState(context, intent);
	}
}
