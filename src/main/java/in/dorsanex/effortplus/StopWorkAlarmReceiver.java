/*
 * Posts a "did you forget to stop work" reminder when an alarm broadcast arrives, but only if work
 * tracking is enabled and the stored "working" flag is true. The notification carries two buttons,
 * Snooze and StopWork. Both are broadcast PendingIntents to StopWorkNotificationReceiver, told
 * apart by the "action" extra, and both carry the notification id so that receiver can cancel the
 * reminder. Tapping the body opens HomeActivity. The alarm intent's data URI is copied onto all
 * three intents.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat.Builder;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class StopWorkAlarmReceiver extends BroadcastReceiver {

    /**
     * Never changes from 0, so each reminder replaces the previous one. The same value is sent as
     * the "id" extra, which lets StopWorkNotificationReceiver cancel exactly this notification.
     */
    private int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the feature off, a leftover alarm does nothing.
        if (!AppUtils.isFeatureEnabled(EffortProvider.WORK_TRACKING_FEATURE, context)) {
            return;
        }
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        // Only remind the user while a work session is still running
        boolean working = settingsStore.getBoolean("working", false);
        if (working) {
            showStopWorkNotification(context, intent);
        }
    }

    private void showStopWorkNotification(Context context, Intent intent) {

        Intent stopWorkIntent = new Intent(context.getApplicationContext(), StopWorkNotificationReceiver.class);
        stopWorkIntent.setData(intent.getData());
        Bundle stopWorkBundle = new Bundle();
        stopWorkBundle.putInt("id", notificationId);
        stopWorkBundle.putString("action", "stopWork");
        stopWorkIntent.putExtras(stopWorkBundle);
        // Request codes 1 and 2 keep the two button PendingIntents apart. Both target the same
        // component with the same data, and extras do not count when PendingIntents are matched,
        // so with one code FLAG_UPDATE_CURRENT would let the later extras overwrite the earlier
        // ones. Both buttons would then send the same action.
        PendingIntent stopWorkPendingIntent  = PendingIntent.getBroadcast(
                context, 1, stopWorkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeWorkIntent = new Intent(context.getApplicationContext(), StopWorkNotificationReceiver.class);
        snoozeWorkIntent.setData(intent.getData());
        Bundle snoozeWorkBundle = new Bundle();
        snoozeWorkBundle.putInt("id", notificationId);
        snoozeWorkBundle.putString("action", "snooze");
        snoozeWorkIntent.putExtras(snoozeWorkBundle);
        PendingIntent snoozeWorkPendingIntent  = PendingIntent.getBroadcast(
                context, 2, snoozeWorkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent launchIntent = new Intent(context, HomeActivity.class);
        launchIntent.setData(intent.getData());
        launchIntent.putExtra("launchedFromNotification", true);
        // This is an activity PendingIntent, so request code 0 does not collide with the broadcast
        // ones.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int applicationIcon = AppUtils.useCustomIcon()? R.drawable.kalpataru :
                AppUtils.getNotificationIcon();
        String alertTitle = "Stop work Reminder";
        String alertText = "Did you forget to stop work ?";


        // The same ID must be used to create the channel and the builder, or the notification is
        // not shown on API 26 and above.
        String CHANNEL_ID = "118";

        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        Builder builder;
        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // adds no duplicate, so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, "stop_work_alarm", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(mChannel);



            builder = new Builder(context,CHANNEL_ID);
            builder.setChannelId(CHANNEL_ID);
        }else{
            builder = new Builder(context.getApplicationContext());

        }

        // Auto-cancel only applies to taps on the body. Taps on the action buttons leave the
        // notification up, so the receiver cancels it itself.
        builder.setAutoCancel(true);
        // -1 equals Notification.DEFAULT_ALL, meaning sound, vibration and lights. From API 26 the
        // channel's settings decide these instead.
        builder.setDefaults(-1);
        builder.setContentTitle(alertTitle);
        builder.setContentText(alertText);
        builder.setSmallIcon(applicationIcon);
        builder.addAction(0, "Snooze", snoozeWorkPendingIntent);
        builder.addAction(0, "StopWork", stopWorkPendingIntent);

        builder.setTicker(alertText);

        builder.setContentIntent(launchPendingIntent);

        Notification notification = builder.build();
        manager.notify(notificationId, notification);
    }
}
