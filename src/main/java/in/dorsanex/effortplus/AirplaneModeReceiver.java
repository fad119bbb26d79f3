/*
 * Records airplane mode changes as device events. onReceive hands each broadcast to the static
 * handleAirplaneMode. That method checks that the app's content provider answers at the primary or
 * secondary URI, then starts the app session, reads the current airplane setting and saves a
 * DeviceEvent through the DeviceEventStore singleton.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.DeviceEventStore;

public class AirplaneModeReceiver extends BroadcastReceiver {

    public static void handleAirplaneMode(Context context, Intent intent) {
        boolean isEnabled = false;
        boolean providerAvailable = false;

        // Only one URI is probed, chosen by AppUtils.shouldUseSecondaryUri; if that URI is
        // unavailable, nothing is recorded.
        if (AppUtils.shouldUseSecondaryUri()) {
            if (AppUtils.isUriAvailable(EffortProvider.secondaryUri, context)) {
                providerAvailable = true;
            }
        } else if (AppUtils.isUriAvailable(EffortProvider.primaryUri, context)) {
            providerAvailable = true;
        }
        if (providerAvailable) {
            // Uses the application context, which outlives the context passed to the receiver.
            AppUtils.ensureSessionStarted(context.getApplicationContext());

            try {
                DeviceEvent event = new DeviceEvent();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    // The current value is read from settings rather than taken from the intent,
                    // and a missing setting counts as 0, which gives the off event.
                    isEnabled = (Settings.System.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
                } else {
                    isEnabled = (Settings.System.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
                }

                // event type 10: airplane mode on, 11: airplane mode off
                if (isEnabled) {
                    event.setEventType(10);
                } else {
                    event.setEventType(11);
                }
                DeviceEventStore deviceEventStore =
                        DeviceEventStore.getInstance(context.getApplicationContext());
                deviceEventStore.saveEvent(event);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        AirplaneModeReceiver.handleAirplaneMode(context, intent);
    }
}
