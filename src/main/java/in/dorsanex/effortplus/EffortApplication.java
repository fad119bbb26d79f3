package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The application: holds the process-wide state that screens, services and receivers share
 * (visibility of the app, the screen that was left last, the theme, the location clients) and
 * starts the alarms and location tracking that run in the background.
 */
public class EffortApplication extends Application {

    /** Outcome of validating one form field. */
    public enum ValidationResult {ValidWithData, ValidWithoutData, Invalid}

    private static final String TAG = "EffortApplication";
    private static EffortApplication instance;

    /** Theme chosen in ThemeSettingsActivity ("LocalThemeColor"); read by the theme colour lookups. */
    public static String theme = "Default";
    public static String themeName = theme;

    /** Client used by LocationCaptureServiceForForm for one-off fused fixes. */
    public static GoogleApiClient googleApiClient;
    private static LocationCallbacks locationApiCallbacks;

    private static boolean activityVisible;
    private static boolean chatScreenVisible;
    private static boolean mpinValidated;
    private static Activity currentActivity;
    private static Activity lastPausedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // WorkManager (SyncService) starts from androidx.startup's provider, which the host may
        // create after onCreate; the initializer runs once either way.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        applyTheme();
        restartSyncAlarms();
        restartWorkTimers();
        restartTracking();
    }

    public static EffortApplication getInstance() {
        return instance;
    }

    public static Context appContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    // ---- theme ----

    public void applyTheme() {
        theme = SettingsStore.getInstance(this).getStringOr("LocalThemeColor", "Default");
        themeName = theme;
    }

    /** Called after a new theme is saved, before the app restarts from the splash screen. */
    public void resetTheme() {
        applyTheme();
    }

    /**
     * The phone's current GSM signal strength in ASU (0-31, 99 unknown), which LocationCaptureActivity
     * stores on a captured location through AppUtils.toSignalStrength; -1 when the phone can't tell.
     */
    public int getSignalStrength() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return -1;
        }
        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        android.telephony.SignalStrength signalStrength = telephonyManager == null ? null : telephonyManager.getSignalStrength();
        return signalStrength == null ? -1 : signalStrength.getGsmSignalStrength();
    }

    // ---- which screen is in front ----

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityResumed(Activity activity) {
        currentActivity = activity;
        activityResumed();
    }

    public static void onActivityResumed() {
        activityResumed();
    }

    public static void onAppResumed() {
        activityResumed();
    }

    public static void resumeAppState() {
        activityResumed();
    }

    public static void markForeground() {
        activityResumed();
    }

    public static void resumeTracking() {
        activityResumed();
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void activityPaused(Activity activity) {
        lastPausedActivity = activity;
        if (currentActivity == activity) {
            currentActivity = null;
        }
        activityPaused();
    }

    /** The form spec id only tells the log which form was left. */
    public static void activityPaused(Activity activity, String formSpecId) {
        log(TAG, "Paused form " + formSpecId);
        activityPaused(activity);
    }

    public static void onActivityPaused(Activity activity) {
        activityPaused(activity);
    }

    public static void clearCurrentActivity(Activity activity) {
        activityPaused(activity);
    }

    public static void pauseTracking(Activity activity) {
        activityPaused(activity);
    }

    public static void onAppPaused() {
        activityPaused();
    }

    public static boolean isAppInForeground() {
        return activityVisible;
    }

    public static void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    public static void setChatScreenVisible(boolean visible) {
        chatScreenVisible = visible;
    }

    public static void setMpinValidated(boolean validated) {
        mpinValidated = validated;
    }

    public static void setPinValidated(boolean validated) {
        setMpinValidated(validated);
    }

    /**
     * Forgets the screen that was left last. Screens call this (under its several names) when
     * they come back from a picker, camera or dialog of their own, so that the return does not
     * count as the app coming back from the background.
     */
    public static void setLastPausedActivity(Activity activity) {
        lastPausedActivity = activity;
    }

    public static void setCurrentActivity(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setActivity(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setActiveScreen(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setCurrentScreen(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setCurrentEntity(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setCurrentObject(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setSelectedItem(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setSharedState(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setLaunchIntent(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setPendingAction(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setPendingItem(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setPendingLaunch(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setPendingRequest(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setActiveRequest(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void setCallback(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void prepareScreen(Activity activity) {
        setLastPausedActivity(activity);
    }

    public static void resetSession() {
        setLastPausedActivity(null);
    }

    // ---- logging ----

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        log(tag, message);
    }

    public static void logMessage(String tag, String message) {
        log(tag, message);
    }

    public static void M(String tag, String message) {
        log(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logMqtt(String tag, String message) {
        logInfo(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void recordException(String tag, String stackTrace) {
        logError(tag, stackTrace);
    }

    /**
     * Events go to the log, and also to the log file while "dbLoggingEnabled" is on (screens and
     * DAOs switch it on around the steps they want kept).
     */
    public static void logEvent(String tag, String message) {
        logInfo(tag, message);
        if (instance != null && SettingsStore.getInstance(instance).getBoolean("dbLoggingEnabled", false)) {
            logToFile(tag, message);
        }
    }

    public static void logToDb(String tag, String message) {
        logEvent(tag, message);
    }

    public static void logToDatabase(String tag, String message) {
        logEvent(tag, message);
    }

    public static void writeLog(String tag, String message) {
        logEvent(tag, message);
    }

    public static void logDeletion(String what, String details, DatabaseWrapper db) {
        logEvent("Deleting " + what, details);
    }

    /** Appends one timestamped line to files/effort.log. */
    public static synchronized void logToFile(String tag, String message) {
        logInfo(tag, message);
        if (instance == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(instance.getFilesDir(), "effort.log"), true)) {
            writer.write(new Date() + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Could not write the log file", e);
        }
    }

    // ---- sync ----

    /** Sync frequency in minutes, as AppUtils.getSyncFrequency gives it, in milliseconds. */
    public static long toSyncFrequencyMillis(int syncFrequencyMinutes) {
        return syncFrequencyMinutes * 60L * 1000L;
    }

    public static long computeSyncInterval(int syncFrequencyMinutes) {
        return toSyncFrequencyMillis(syncFrequencyMinutes);
    }

    public static void requestSync() {
        AppUtils.startSync(instance, "FromWakeAlarmsService");
    }

    /** (Re)schedules SyncAlarmReceiver at the current sync frequency. */
    public static void restartSyncAlarms() {
        PendingIntent alarm = PendingIntent.getBroadcast(instance, 0, new Intent(instance, SyncAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarm);
        long interval = computeSyncInterval(AppUtils.getSyncFrequency(instance));
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm);
    }

    /** While the employee is working, stops work at the end of the day; otherwise nothing is due. */
    public static void restartWorkTimers() {
        PendingIntent alarm = PendingIntent.getBroadcast(instance, 0, new Intent(instance, EndOfDayAlarmForStopworkReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarm);
        if (AppUtils.isWorking(instance)) {
            Calendar endOfDay = Calendar.getInstance();
            endOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endOfDay.set(Calendar.MINUTE, 59);
            endOfDay.set(Calendar.SECOND, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, endOfDay.getTimeInMillis(), alarm);
        }
    }

    public static Pair<PowerManager.WakeLock, PowerManager.WakeLock> acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "effort:cpu");
        PowerManager.WakeLock screenLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "effort:screen");
        cpuLock.acquire();
        return new Pair<>(cpuLock, screenLock);
    }

    public static void releaseWakeLock(Pair<PowerManager.WakeLock, PowerManager.WakeLock> wakeLocks) {
        if (wakeLocks == null) {
            return;
        }
        for (PowerManager.WakeLock lock : new PowerManager.WakeLock[]{wakeLocks.first, wakeLocks.second}) {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    // ---- location tracking ----

    /**
     * Tracks the employee's location while working: GpsTrackingConnection requests fused updates
     * for FusedTrackReceiver once its client connects.
     */
    public static synchronized void startTracking() {
        if (GpsTrackingConnection.locationClient == null) {
            GpsTrackingConnection connection = GpsTrackingConnection.getInstance(instance);
            GpsTrackingConnection.locationClient = new GoogleApiClient.Builder(instance)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connection)
                    .addOnConnectionFailedListener(connection)
                    .build();
        }
        if (AppUtils.isWorking(instance) && !GpsTrackingConnection.locationClient.isConnected()
                && !GpsTrackingConnection.locationClient.isConnecting()) {
            GpsTrackingConnection.locationClient.connect();
        }
    }

    public static synchronized void stopTracking() {
        GoogleApiClient client = GpsTrackingConnection.locationClient;
        if (client != null && client.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, trackingIntent());
            } catch (SecurityException e) {
                logError(TAG, "Could not stop tracking: " + e);
            }
            client.disconnect();
        }
    }

    /** Must match the PendingIntent GpsTrackingConnection registers, so that removal finds it. */
    private static PendingIntent trackingIntent() {
        return PendingIntent.getBroadcast(instance, 6, new Intent(instance, FusedTrackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void restartTracking() {
        stopTracking();
        startTracking();
    }

    public static void restartLocationTracking() {
        restartTracking();
    }

    /** The track frequency is read when updates are requested, so a new one needs a restart. */
    public static void reloadTrackFrequency() {
        restartTracking();
    }

    public static void startLocationSync() {
        startTracking();
    }

    public static void stopLocationSync() {
        stopTracking();
    }

    public static void onTrackerBound() {
        startTracking();
    }

    /**
     * Callbacks of googleApiClient: once connected it asks for fused fixes for FusedReceiver,
     * with the PendingIntent (request code 5, purpose extra) that LocationCaptureServiceForForm
     * removes again.
     */
    public static LocationCallbacks getLocationApiCallbacks() {
        if (locationApiCallbacks == null) {
            locationApiCallbacks = new LocationCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    onLocationReady();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    log(TAG, "Location client suspended: " + cause);
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    logWarning(TAG, "Location client failed: " + result);
                }

                @Override
                public void onResult(Result result) {
                    log(TAG, "Location request: " + result.getStatus());
                }

                @Override
                public void onLocationReady() {
                    Intent intent = new Intent(instance, FusedReceiver.class);
                    intent.putExtra(LocationCaptureServiceForForm.purposeExtra, true);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    LocationRequest request = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000L);
                    try {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
                        SettingsStore.getInstance(instance).setSetting("fusedReceiverOnSinceMillis", "" + System.currentTimeMillis());
                    } catch (SecurityException e) {
                        logError(TAG, "No location permission: " + e);
                    }
                }
            };
        }
        return locationApiCallbacks;
    }

    /** Why locations are tracked now, as the "trackReason" setting gives it; -1 when none is set. */
    public int getTrackReason() {
        return SettingsStore.getInstance(this).getInt("trackReason", -1);
    }

    public static void showTimeDriftWarning() {
        logWarning(TAG, "The device time differs from the location time by more than 15 minutes");
    }

    // ---- Knox ----

    /** Knox needs the Samsung Knox SDK on the device (API level above 0). */
    public boolean isKnoxSupported() {
        return com.samsung.android.knox.EnterpriseDeviceManager.getAPILevel() > 0;
    }

    public boolean isKnoxEnabled() {
        SettingsStore settings = SettingsStore.getInstance(this);
        return settings.getBoolean("enableKNOX", false) && settings.getBoolean("elmLicenseEnabled", false);
    }

    public void onLicenseEnabled() {
        SettingsStore.getInstance(this).setSetting("elmLicenseEnabled", "true");
    }

    public void disableKnox(Context context) {
        SettingsStore.getInstance(context).setSetting("elmLicenseEnabled", "false");
    }

    /** With the startup permissions granted, tracking can request locations. */
    public void onPermissionsGranted() {
        restartTracking();
    }
}
