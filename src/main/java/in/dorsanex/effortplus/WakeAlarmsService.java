/*
 * Runs as a sticky foreground service that holds a wake lock and a background thread. About once a
 * minute the thread reads stored timestamps from SettingsStore. It restarts location tracking,
 * requests a sync, or starts the track upload when each one has been idle longer than its
 * configured interval. Each onStartCommand replaces the thread and the wake lock. onDestroy
 * releases the lock and interrupts the thread, which ends its loop through InterruptedException.
 */
package in.dorsanex.effortplus;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;

import java.util.Date;

public class WakeAlarmsService extends Service{

    /**
     * Pair returned by acquireWakeLock and released as a unit through releaseWakeLock.
     */
    Pair<PowerManager.WakeLock, PowerManager.WakeLock> wakeLockPair;
    WakeThread wakeThread;
    SettingsStore preferences;

    /**
     * Loops until it is interrupted or any other exception or throwable escapes; every exit only
     * logs, so the service then keeps running with no worker thread.
     */
    public class WakeThread extends Thread {
        public void run() {
            super.run();
            try {
                while (true) {
                    EffortApplication.logDebug("wakeservice", "lock held = " + wakeLockPair.first.isHeld());
                    long trackFrequency = preferences.getLongOr("trackFrequency", 600000L);
                    Date alarmTime = preferences.getDate("lastAlarmTime", null);

                    // With the default 600000 ms, an alarm last recorded 11 minutes ago triggers a
                    // restart, while one recorded 9 minutes ago does nothing.
                    if (alarmTime != null && System.currentTimeMillis() - alarmTime.getTime() > trackFrequency) {
                        EffortApplication.logDebug("wakeservice", "restart in service");
                        EffortApplication.restartTracking();
                        Intent localAlarmIntent = new Intent("ACTION_TRACK_ALARM");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localAlarmIntent);
                    } else if (alarmTime == null) {
                        EffortApplication.logDebug("wakeservice", "restart in service because alarm time is null");
                        EffortApplication.restartTracking();
                        Intent localAlarmIntent = new Intent("ACTION_TRACK_ALARM");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localAlarmIntent);
                    }
                    // When no sync attempt is stored, the default is the current time, so the
                    // elapsed time is near zero and no sync is requested.
                    Date lastSyncTime = DateUtils2.parseDate(preferences.getStringOr("last_attempted_sync_time", DateUtils2.nowString()));
                    // Request a sync if none was attempted within two sync intervals.
                    if (lastSyncTime != null && (System.currentTimeMillis() - lastSyncTime.getTime() >
                            2L * EffortApplication.computeSyncInterval(AppUtils.getSyncFrequency(getApplicationContext())))) {
                        EffortApplication.requestSync();
                        Intent localAlarmIntent = new Intent("ACTION_SYNC_ALARM");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localAlarmIntent);
                    }
                    Date lastUpdateTime = preferences.getDate("lastUpdateToCloud", null);
                    Date currentTime = new Date();
                    // A last update time in the future is treated as no update at all.
                    if((lastUpdateTime == null) || (currentTime.before(lastUpdateTime))){
                        lastUpdateTime = null;
                    }
                    // A null or future update time becomes 0, so the elapsed time exceeds any
                    // delta and an upload always starts.
                    long lastSyncTimeMilli = lastUpdateTime == null ? 0 : lastUpdateTime.getTime();
                    // In low battery mode the default upload interval is one hour instead of 10
                    // minutes.
                    long delta = (preferences.getBoolean("lowBatteryMode", false))?
                            preferences.getLongOr("trackLowBatteryUploadFrequency", 3600000L):
                            preferences.getLongOr("trackUploadFrequency", 600000L);
                    if (System.currentTimeMillis() - lastSyncTimeMilli > delta) {
                        Intent intent = new Intent(getApplicationContext(), SendTracksService.class);
                        SendTracksService.startSync(getApplicationContext(), intent);
                    }
                    // Only the thread named in onStartCommand sleeps; an interrupt during the
                    // sleep, or one left pending from earlier, throws InterruptedException and
                    // ends the loop.
                    if ("wakeService".equals(Thread.currentThread().getName())) {
                        Thread.sleep(1 * 60 * 1000);
                    }
                }
            } catch (InterruptedException e) {
                EffortApplication.logDebug("wakeservice", " service killed by interruption");
            } catch (Exception e) {
                EffortApplication.logDebug("wakeservice", " service killed by other reasons");
            } catch (Throwable e) {
                EffortApplication.logDebug("wakeservice", "Caught throwable: " + e.toString());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EffortApplication.logDebug("wakeservice", " service destroyed");
        // Releases the lock taken in onStartCommand; the thread reference is cleared after the
        // interrupt.
        EffortApplication.releaseWakeLock(wakeLockPair);
        try {
            if (wakeThread != null) {
                wakeThread.interrupt();
                wakeThread = null;
            }
        } catch (SecurityException e) {
            EffortApplication.logDebug("wakeservice", "thread interrupted security exception");
        } catch (Exception e) {
            EffortApplication.logDebug("wakeservice", "thread interrupted exception");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !AppUtils.isNotificationChannelReady(this)) {
            startForeground(19,
                    AppUtils.buildForegroundNotification(getApplicationContext()));
        }

        preferences = SettingsStore.getInstance(getApplicationContext());

        // Id 19 names the ongoing notification; calling again with the same id updates the same
        // notification.
        startForeground(19,
                AppUtils.buildForegroundNotification(getApplicationContext()));

        // Each start command stops the previous thread and releases the previous lock, then
        // acquires a new lock and starts a new thread.
        if (wakeThread != null) {
            // Interrupting only signals the old thread; it finishes its current pass and exits at
            // its next sleep.
            wakeThread.interrupt();
        }
        if (wakeLockPair != null) {
            EffortApplication.releaseWakeLock(wakeLockPair);
        }
        // Acquired before the new thread starts, so wakeLockPair is set when the loop first logs
        // it.
        wakeLockPair = EffortApplication.acquireWakeLock(getApplicationContext());
        wakeThread = new WakeThread();
        wakeThread.setName("wakeService");
        wakeThread.start();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }
}
