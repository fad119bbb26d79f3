/*
 * Receives the Snooze and CheckOut actions of the checkout notification. After the same
 * provider-availability check as the alarm receiver, "snooze" reschedules the checkout alarm and
 * "checkout" opens HomeActivity in a new task. In every case that passes the check, the
 * notification whose id came in the extras is then cancelled.
 */
package in.dorsanex.effortplus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;

public class CheckoutNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean exists = AppUtils.isSecondaryDb();

        Uri appUri;
        if (exists) {
            appUri = EffortProvider.secondaryUri;
        } else {
            appUri = EffortProvider.primaryUri;
        }

        if (!AppUtils.isProviderAvailable(appUri, context))
            return;

        SettingsStore settings = SettingsStore.getInstance(context);

        // An absent action leaves the empty string, so neither branch runs and only the cancel
        // below happens.
        String action = "";
        Long alarmLocalId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("action")) {
                action = intent.getStringExtra("action");
            }

            if (bundle.containsKey("localCustomerId")) {
                alarmLocalId = bundle.getLong("localCustomerId");
            }
        }

        if (TextUtils.equals(action, "snooze")) {
            // 5 × 60 × 1000 = 300000 ms, so the alarm for the same customer id fires again five
            // minutes from now.
            long INACTIVITY_TIME = 5 * 60 * 1000;
            AppUtils.scheduleCheckoutAlarm(context,System.currentTimeMillis() + INACTIVITY_TIME,alarmLocalId);
        } else if (TextUtils.equals(action, "checkout")) {

            settings.getLong("checkInCustomer");
            boolean efforttaskrunning = AppUtils.isEffortTaskRunning(EffortApplication.appContext().getApplicationContext());

            if (context != null) {
                Intent homeIntent = new Intent(context, HomeActivity.class);
                homeIntent.putExtra("launchedFromNotification",true);

                homeIntent.putExtra("backgroundnotificationnavigation","startWorkNotification");
                homeIntent.putExtra("efforttaskrunning",efforttaskrunning);

                // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver's context has no
                // activity task of its own.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeIntent);
            }
        }

        // Defaults to 0, the id CheckOutAlarmReceiver posts with, when no "id" extra is present.
        int notificationId = 0;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("id"))
            notificationId = intent.getExtras().getInt("id");
        Context appContext = context.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        return;
    }

}
