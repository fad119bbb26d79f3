/*
 * Handles the Snooze and StopWork buttons of the stop-work reminder. "snooze" schedules the alarm
 * again from the current time. "stopWork" closes the session whose id is stored under
 * "startWorkForId": it sets the stop time, saves the record, calls AppUtils.processStopWork and
 * clears the "working" flag. It can also check out the current customer, then tells HomeActivity
 * to refresh. After either branch the notification named by the "id" extra is cancelled, as long
 * as work tracking is enabled.
 */
package in.dorsanex.effortplus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;

import java.util.Date;

public class StopWorkNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!AppUtils.isFeatureEnabled(EffortProvider.WORK_TRACKING_FEATURE, context)) {
            return;
        }
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        StartWorkStopWorkDao startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(context) ;

        Bundle extras = intent.getExtras();
        // An intent without "action" matches neither branch, so only the cancel below runs.
        String action = "";
        if(extras != null && extras.containsKey("action"))
            action = intent.getStringExtra("action");

        if (TextUtils.equals(action, "snooze")) {
            long now = System.currentTimeMillis();
            AppUtils.scheduleStopWorkAlarm(context, now);
        } else if (TextUtils.equals(action, "stopWork")) {
            long lastStartWorkId = settingsStore.getLongOr("startWorkForId", 0L);
            StartWorkStopWorkLocation startWorkStopWorkLocation = startWorkStopWorkDao.findById(lastStartWorkId);
            // If no stored record is found, a blank one is created and saved with just the stop
            // time and the dirty flag.
            if (startWorkStopWorkLocation == null) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
            }
            startWorkStopWorkLocation.setDirty(true);
            Date now = new Date();
            startWorkStopWorkLocation.setStopWorkTime(now);
            startWorkStopWorkDao.saveStartWork(startWorkStopWorkLocation,null);
            // The local id is read after the save, so a newly created record passes along the id
            // it has after saving.
            AppUtils.processStopWork(context, 60, startWorkStopWorkLocation.getLocalId());
            // This flag is what StopWorkAlarmReceiver checks, so later alarms post no reminder.
            settingsStore.setSetting("working","false");

            Long customerId = settingsStore.getLong("checkInCustomer");

            // Checkout runs only when the setting is on and a customer id is stored.
            if (settingsStore.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                AppUtils.performCustomerAction(context, null, null, customerId, "checkout_action" , null, null, false, false);
            }
            // Local broadcast to HomeActivity so its screen refreshes.
            Intent homeActivityIntent = new Intent(HomeActivity.refreshHomeAction );
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(homeActivityIntent);

        }

        // Defaults to 0, the id StopWorkAlarmReceiver posts with, so the reminder is still
        // cancelled when the extra is missing.
        int id = 0;
        if(intent.getExtras() != null && intent.getExtras().containsKey("id"))
            id = intent.getExtras().getInt("id");
        NotificationManager manager = ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
        manager.cancel(id);
    }
}
