/*
 * Posts a work-invitation notification at most once per hour when pending invitations exist. It
 * returns early when the works module is off, when a sync is running with the app in the
 * foreground, or when work listing is off.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkInvitationReceiver extends BroadcastReceiver {
    SettingsStore appPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!AppUtils.isModuleEnabled(EffortProvider.WORKS_MODULE, context)) return;
        // App is open. No need to notifications
        if (SyncService.isSyncRunning() && AppUtils.isAppInForeground(context.getApplicationContext())) {
            return;
        }

        appPreferences = SettingsStore.getInstance(context);
        if (!AppUtils.isWorkListingEnabled(context)) {
            return; // work listing is disabled in app. Hence no work invitations will be pulled.. So, don't check for count
        }
        Long lastNotificationTime = appPreferences.getLongOr("workInvitationLastNotificationTime", 0L);
        long interval = System.currentTimeMillis() - lastNotificationTime;
        // The limit is 60*60*1000 = 3,600,000 ms: last=1,000,000 and now=2,000,000 give 1,000,000
        // and return, while the default 0 lets the first run through.
        if (interval < 60 * 60 * 1000) return;
        // Stored before counting, so the hour restarts even when no invitations are found.
        appPreferences.setSetting("workInvitationLastNotificationTime", "" + System.currentTimeMillis());

        WorksDao workRepository = WorksDao.getInstance(context);
        Integer workCount = workRepository.countPendingInvitations();

        // A null count is treated like zero.
        if (workCount != null && workCount > 0) {
            AppUtils.showWorkInvitationNotification(EffortApplication.getInstance().getApplicationContext());
        }
    }
}
