/*
 * Handles a checkout alarm for a customer visit and, when the alarm's customer is still the
 * checked-in one, posts a notification with Snooze and CheckOut actions. onReceive first picks the
 * primary or secondary provider URI and stops if that provider is unavailable. It then compares
 * the alarm's "localCustomerId" extra with the "checkInCustomer" setting. The notification's
 * actions are broadcasts to CheckoutNotificationReceiver carrying the same extras plus an id and
 * an action name, and tapping its body opens HomeActivity.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class CheckOutAlarmReceiver extends BroadcastReceiver {

    /**
     * Never changed from 0, so each new checkout notification replaces the previous one, and the
     * "id" extra sent to CheckoutNotificationReceiver lets it cancel that same notification.
     */
    private int notificationId = 0;
    CustomerRepository customerRepository;

    @Override
    public void onReceive(Context context, Intent intent) {

        {

            boolean exists = AppUtils.isSecondaryDb();

            Uri appUri;
            if (exists) {
                appUri = EffortProvider.secondaryUri;
            } else {
                appUri = EffortProvider.primaryUri;
            }

            if (!AppUtils.isProviderAvailable(appUri, context))
                return;

            Bundle bundle = intent.getExtras();

            Long alarmLocalId = null;
            if (bundle.containsKey("localCustomerId")) {
                alarmLocalId = bundle.getLong("localCustomerId");
            }

            SettingsStore settings = SettingsStore.getInstance(context);

            Long checkedInCustomerId = settings.getLong("checkInCustomer");

            // Alarms for a customer other than the one currently checked in post nothing.
            if (AppUtils.isSameId(alarmLocalId, checkedInCustomerId)) {
                showCheckoutNotification(context, intent, bundle);
            }
        }

    }

    private void showCheckoutNotification(Context context, Intent intent, Bundle bundle) {
        boolean efforttaskrunning = AppUtils.isEffortTaskRunning(EffortApplication.appContext().getApplicationContext());

        String contentText;
        // Snooze Intent
        Intent snoozeIntent;
        Intent intentCheckout;
        PendingIntent pCheckoutIntent;
        PendingIntent pendingSnoozeIntent;

        SettingsStore settings = SettingsStore.getInstance(context);
        customerRepository=CustomerRepository.getInstance(context);


        // A user setting can switch these reminders off; an unset value counts as enabled.
        if (!settings.getBoolean("customerChecoutReminderNotification", true)) {
            return;
        }

        intentCheckout = new Intent(context.getApplicationContext(),
                CheckoutNotificationReceiver.class);
        intentCheckout.setData(intent.getData());
        // The same bundle is reused for both action intents. putExtras copies its current entries,
        // so the checkout intent keeps action "checkout" even after the bundle is changed to
        // "snooze" below.
        bundle.putInt("id", notificationId);
        bundle.putString("action", "checkout");
        intentCheckout.putExtras(bundle);

        // Request codes 1 and 2 keep the two broadcasts as separate PendingIntents, since both
        // intents share target and data and extras alone do not tell them apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        pCheckoutIntent = PendingIntent.getBroadcast(context, 1, intentCheckout, PendingIntent.FLAG_UPDATE_CURRENT);


        snoozeIntent = new Intent(context.getApplicationContext(),
                CheckoutNotificationReceiver.class);
        snoozeIntent.setData(intent.getData());
        bundle.putInt("id", notificationId);
        bundle.putString("action", "snooze");
        snoozeIntent.putExtras(bundle);
        pendingSnoozeIntent = PendingIntent.getBroadcast(context, 2, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Long checkedInCustomer = settings.getLong("checkInCustomer");

        // The text names the customer currently stored as checked in, read again from settings
        // rather than from the alarm extras.
        contentText = "CheckOut Customer " +
                customerRepository.getCustomerById(checkedInCustomer).getName();

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.setData(intent.getData());
        notificationIntent.putExtra("backgroundnotificationnavigation","customercheckinnotification");
        notificationIntent.putExtra("efforttaskrunning",efforttaskrunning);
        notificationIntent.putExtra("launchedFromNotification",true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        int smallIcon;
        if (AppUtils.usesCustomBrandIcon()) {
            smallIcon = R.drawable.kalpataru;
        } else {
            smallIcon = AppUtils.getNotificationIcon();
        }


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Notification channels exist only from API 26. Registering channel "117" again on later
        // alarms is allowed, and older versions build without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_HIGH;
                String channelId = "117";
            NotificationChannel channel = new NotificationChannel(channelId, "check_out_customer_notification", importance);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(context,channel.getId());
            builder.setChannelId(channelId);
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }

        // Auto-cancel removes the notification when its body is tapped; the two action buttons
        // instead reach CheckoutNotificationReceiver, which cancels it by id.
        builder.setAutoCancel(true);

        builder.setDefaults(
                Notification.DEFAULT_ALL);
        builder.setContentTitle("Checkout Customer");
        builder.setContentText(contentText);
        builder.setSmallIcon(smallIcon);
        builder.addAction(0, "Snooze", pendingSnoozeIntent);
        builder.addAction(0, "CheckOut", pCheckoutIntent);
        builder.setTicker(contentText);
        builder.setContentIntent(pendingIntent);
        builder.build();

        notificationManager.notify(notificationId, builder.build());
    }
}
