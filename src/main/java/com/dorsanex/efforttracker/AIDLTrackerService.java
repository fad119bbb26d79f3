/*
 * Bound service that another process binds to in order to push locations, ask about unsynced
 * tracks and the last sync time, start a sync, check whether tracking is allowed, or stop the
 * service. Each location arrives as a JSON string. parseLocation and readLocationFromJson rebuild
 * it into an Android Location, which is then handed to AppUtils.saveLocation. Every other call
 * forwards directly to AppUtils with the application context. Calls from another process run on
 * binder threads, not on the main thread.
 */
package com.dorsanex.efforttracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;

import org.json.JSONObject;

public class AIDLTrackerService extends Service {
    /**
     * This single stub instance is returned to every client by onBind. Its methods only log and
     * forward to AppUtils.
     */
    private final IAIDLTrackerService.Stub binder = new IAIDLTrackerService.Stub() {
        @Override
        public void sendLocation(String serializedLocation) {
            log("Location received in AIDLTrackerService!");
            log("Received location from tracker app: " + serializedLocation);
            // An empty string or unreadable JSON yields null here, and that null is still passed
            // on to saveLocation.
            Location location = parseLocation(serializedLocation);
            AppUtils.saveLocation(getApplicationContext(),
                    location, true, 1, null,null);
        }

        @Override
        public void exit() {
            log("Received exit command.");
            // stopSelf ends the started state, but Android keeps the service alive while clients
            // are still bound.
            stopSelf();
        }

        @Override
        public int getUnsyncedCount() {
            log("GetUnsyncedCount request in AIDLTrackerService!");
            return AppUtils.getUnsyncedTrackCount(getApplicationContext());
        }

        @Override
        public long getTracksLastSyncTime() {
            log("GetTracksLastSyncTime request in AIDLTrackerService!");
            return AppUtils.getTracksLastSyncTime(getApplicationContext());
        }

        @Override
        public void syncRecords() {
            log("SyncRecords request in AIDLTrackerService!");
            AppUtils.syncRecords(getApplicationContext());
        }

        @Override
        public String getLastSyncTimeString() {
            log("GetTracksLastSyncTime request in AIDLTrackerService!");
            return AppUtils.getTracksLastSyncTimeString(getApplicationContext());
        }

        @Override
        public boolean canTrack() {
            log("CanTrack status check request in AIDLTrackerService!");
            return AppUtils.canTrack(getApplicationContext());
        }

    };

    /**
     * Guards readLocationFromJson. Null or empty input returns null without parsing, and any
     * exception that escapes the reader is logged and turned into null.
     */
    private Location parseLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }

        try {
            return readLocationFromJson(location);
        } catch (Exception e) {
            log("Exception in convertion to location" + e);
            return null;
        }
    }

    /**
     * The JSON keys follow Location field names. The catch is inside this method, so a failure
     * after the Location is created returns it with only the fields set so far. A failure in the
     * JSONObject constructor returns null.
     */
    private Location readLocationFromJson(String location) {
        Location retLocation = null;
        try {
            JSONObject json = new JSONObject(location);

            String providerName = AppUtils.getJsonString(json, "mProvider");
            if (!TextUtils.isEmpty(providerName)) {
                retLocation = new Location(providerName);
            } else {
                // A missing or empty provider falls back to the network provider, so a Location
                // can still be built.
                retLocation = new Location(LocationManager.NETWORK_PROVIDER);
            }

            retLocation.setLatitude(AppUtils.getJsonDouble(json, "mLatitude"));
            retLocation.setLongitude(AppUtils.getJsonDouble(json, "mLongitude"));
            retLocation.setTime(AppUtils.getJsonLong(json, "mTime"));

            retLocation.setAltitude(AppUtils.getJsonDouble(json, "mAltitude"));

            // Accuracy, speed and bearing are optional. Each is read as a string and set only when
            // non-empty, so a missing key leaves that value unset; for example, no mSpeed means
            // hasSpeed() stays false. A non-numeric value such as "fast" makes parseFloat throw,
            // and the catch below handles it.
            String accuracy = AppUtils.getJsonString(json, "mAccuracy");
            if (!TextUtils.isEmpty(accuracy)) {
                retLocation.setAccuracy(Float.parseFloat(accuracy));
            }

            String speed = AppUtils.getJsonString(json, "mSpeed");
            if (!TextUtils.isEmpty(speed)) {
                retLocation.setSpeed(Float.parseFloat(speed));
            }

            String bearing = AppUtils.getJsonString(json, "mBearing");
            if (!TextUtils.isEmpty(bearing)) {
                retLocation.setBearing(Float.parseFloat(bearing));
            }

        } catch (Exception e) {
            log("Exception in readLocationFromJson" + e);
        }
        return retLocation;
    }

    // Logging is disabled.
    private void log(String message) {}

    @Override
    public IBinder onBind(Intent intent) {
        log("Received binding.");
        // The application is notified each time the system calls onBind, before the binder is
        // handed out.
        EffortApplication.onTrackerBound();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Received start command.");
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again with a null intent, which is ignored here.
        return START_STICKY;
    }
}
