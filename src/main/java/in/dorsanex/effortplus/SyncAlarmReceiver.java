/*
 * Decides on each alarm broadcast whether to start a sync. Nothing happens until login
 * initialisation is done on whichever provider is in use, and it returns early if the sync
 * progress screen is running or a sync is already active. For an inactive employee it syncs only
 * when more than 24 hours have passed since localSyncTime. Otherwise it syncs at once when there
 * is no recorded time, when messages are pending or when the frequency count is 0; if not, it
 * waits until that count times the sync frequency has elapsed. Any Throwable is logged and
 * swallowed, so the receiver never crashes.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;

public class SyncAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        EffortApplication.log("SyncAlarmReceiver", "SyncAlarmReceived");
        AppUtils.logReceiverCall(context,"SyncAlarmReceiver",false);

        boolean loginInitDone = false;

        if ( AppUtils.useSecondaryProvider() ) {
            loginInitDone = AppUtils.isLoginInitDone(EffortProvider.secondaryUri, context);
        } else {
            loginInitDone = AppUtils.isLoginInitDone(EffortProvider.primaryUri, context);
        }

        if (loginInitDone) {

            try {

                // A running sync blocks this alarm only when SyncService reports it and the
                // service check agrees.
                if (AppUtils.isActivityRunning(context, "in.dorsanex.effortplus.SyncProgressActivity")
                        || (SyncService.isSyncRunning() && AppUtils.isSyncServiceRunning(context.getApplicationContext()))) {
                    return;
                }

                SettingsStore settingsStore = SettingsStore.getInstance(context);

                boolean isPendingMessages = AppUtils.hasPendingMessages(context, true);
                String localSyncTime = settingsStore.getString("localSyncTime");

                if (settingsStore.getBoolean("isEmployeeInactive", false)) {

                    Date localSyncTimeDate = DateUtils2.parseDate(localSyncTime);

                    if (localSyncTimeDate != null) {
                        long localSyncTimeDateInMilli = localSyncTimeDate.getTime();
                        // 86400000 ms is 24 hours. A missing or unparseable time means no sync is
                        // started for an inactive employee.
                        if (System.currentTimeMillis() - localSyncTimeDateInMilli > 86400000L) {
                            AppUtils.startSync(context.getApplicationContext(), "SyncAlarmReceiverWhenEmpInActive");
                            EffortApplication.log("sync_log: ", "local sync time: " + localSyncTime);
                        }
                    }

                } else {

                    int numberOfSyncFrequenciesForSyncWhenNoSyncPending = settingsStore.getInt("numberOfSyncFrequenciesForSyncWhenNoSyncPending", 0);
                    // A count of 0, the default, makes every alarm start a sync.
                    if (TextUtils.isEmpty(localSyncTime) || isPendingMessages || numberOfSyncFrequenciesForSyncWhenNoSyncPending == 0) {

                        EffortApplication.log("sync_log: ", "local sync time: " + localSyncTime + ", pending items: " + isPendingMessages);
                        AppUtils.startSync(context.getApplicationContext(), "FromSyncAlarmReceiver");

                    } else {

                        long syncFrequencyInMilli = EffortApplication.toSyncFrequencyMillis(AppUtils.getSyncFrequency(context));

                        Date localSyncTimeDate = DateUtils2.parseDate(localSyncTime);
                        // If localSyncTime cannot be parsed, nothing is started and nothing is
                        // logged.
                        if (localSyncTimeDate != null) {

                            long localSyncTimeDateInMilli = localSyncTimeDate.getTime();
                            // For example, a count of 3 with a frequency converting to 900000 ms
                            // gives 2700000 ms, so a sync starts only once more than that has
                            // passed since the last local sync. The int is widened to long before
                            // multiplying.
                            if (System.currentTimeMillis() - localSyncTimeDateInMilli > (numberOfSyncFrequenciesForSyncWhenNoSyncPending * syncFrequencyInMilli)) {
                                AppUtils.startSync(context.getApplicationContext(), "SyncAlarmReceiverWhenSyncFreqMet");
                                EffortApplication.log("sync_log: ", "local sync time: " + localSyncTime + ", pending items: " + isPendingMessages);
                            } else {
                                EffortApplication.log("sync_log: ", "Skipping sync, because there are no pending items");
                            }

                        }
                    }

                }

                EffortApplication.log("sync_log: ", "onreceive() in sync alarm receiver");

            } catch ( Throwable e) {

                // Swallowing the Throwable here means a failed check only skips this alarm.
                EffortApplication.log("SyncAlarmReceiver", "Caught throwable: " + e.toString());

            }

        }
    }
}
