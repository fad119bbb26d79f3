/*
 * Uploads pending location tracks from LocationsDao using the mode in the "trackBy" setting: a
 * JSON POST to the server's track service, SMS, or a server upload with an SMS fallback. startSync
 * enqueues the work. onHandleWork checks permission and the sync switches, queues background SMS
 * work and throttles automatic runs by the last upload time, then calls syncTracks in a loop while
 * SMS-pending records remain. A successful upload stores the server's new track frequency, clears
 * dirty flags, copies finalized records into TravelHistoryStore and stamps "lastUpdateToCloud".
 * prefs, trackStore and trackUploader are assigned in onHandleWork, so they must be set before any
 * other instance method runs.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateTimeUtils;
import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.TrackedLocation;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TravelHistoryStore;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SendTracksService extends androidx.core.app.JobIntentService {

    /**
     * Static gate checked at the start of onHandleWork. startSync sets it back to true on every
     * enqueue, so clearing it only blocks work until the next startSync.
     */
    public static boolean sendEnabled = true;
    public static final okhttp3.MediaType JSON_MEDIA_TYPE
            = okhttp3.MediaType.parse("application/json; charset=utf-8");
    /**
     * Read from the "manualSync" extra. A manual run skips the upload-frequency throttle and sends
     * a local "SyncTracks" broadcast after a successful upload.
     */
    private boolean manualSync;
    private SettingsStore prefs;
    private LocationsDao trackStore;
    private TravelHistoryStore trackUploader;

    /**
     * Helper method to enqueue work for this service.
     */
    static void startSync(Context context, Intent intent) {
        sendEnabled = true;
        JobIntentService.enqueueWork(context, SendTracksService.class, 1001, intent);
    }

    private String buildTracksUrl() {
        Uri.Builder builder;
        String encodedSyncTime = null;
        String remoteSyncTime = prefs.getString("remoteSyncTime");

        // Without a stored remoteSyncTime, the syncTime query parameter is left out entirely
        // rather than sent empty.
        if (!TextUtils.isEmpty(remoteSyncTime)) {
            encodedSyncTime = DateParser.toSyncFormat(remoteSyncTime);
        }

        builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // syncTracks has already returned early on an empty employeeId, so this segment is only
        // built for an employee that is set.
        String serviceName = "service/track/" + prefs.getString("employeeId");
        builder.appendEncodedPath(serviceName);
        AppUtils.appendAuthParams(getApplicationContext(), builder, false);
        if (encodedSyncTime != null) {
            builder.appendQueryParameter("syncTime", encodedSyncTime);
        }
        return builder.build().toString();
    }

    /**
     * Clears the dirty flag on the tracks just uploaded, saves finalized locations to travel
     * history, then removes finalized records that are no longer dirty.
     */
    private void handleSyncedTracks(List<LocationRecord> trackList) {

        // Only records in this upload lose their dirty flag. Records added to the store after
        // getPendingUploads stay dirty for the next pass.
        for (LocationRecord track : trackList) {
            trackStore.setLocationDirtyById(track.getId(), false);
        }

        // This query runs after the flags are cleared, so finalized records just uploaded are
        // included. They are copied into travel history before deleteFinalizedNotDirty removes
        // them; reversing the order would delete them unsaved.
        ArrayList<LocationRecord> finalizedLocations = trackStore.getFinalizedNotDirty();
        if (finalizedLocations != null && finalizedLocations.size() > 0) {
            for (LocationRecord locationRecord : finalizedLocations) {
                TrackedLocation trackedLocation = new TrackedLocation();
                trackedLocation.copyFrom(locationRecord);
                trackUploader.save(trackedLocation);
            }
        }
        trackStore.deleteFinalizedNotDirty();

        if (manualSync) {
            Intent trackIntent = new Intent("SyncTracks");
            LocalBroadcastManager.getInstance(this).sendBroadcast(trackIntent);
        }
    }

    /**
     * Returns whether the caller should keep going. SMS-only mode (trackBy 2) keeps the initial
     * true, while upload modes return the upload result. Any other trackBy value returns false.
     */
    private boolean syncTracks() {

        boolean hasServerSynced = true;
        int trackBy;

        if (TextUtils.isEmpty(prefs.getString("employeeId"))) {
            return false;
        }
        List<LocationRecord> trackList = trackStore.getPendingUploads();

        // Only a null result stops here. An empty list is not rejected and still goes through the
        // chosen mode.
        if (trackList == null) {
            return false;
        }

        // Defaults to 1, server upload only, when the setting is unset.
        trackBy = prefs.getInt("trackBy",
                1);

        switch (trackBy) {
            case 2:
                sendTracksBySms(trackList);
                break;

            case 3:
                hasServerSynced = uploadTracks(trackList);
                boolean canSendSms = AppUtils.canSendSms(getApplicationContext());
                if (!hasServerSynced) {
                    if (canSendSms) {
                        // Takes the later of the last SMS send and the last cloud upload. With
                        // freqBySms at its default of 720000 ms, a fallback SMS goes out only if
                        // that stamp is non-zero and at least 12 minutes have passed. For example,
                        // 15 minutes since the last activity sends one; 5 minutes does not.
                        long lastUpdateAt = DateTimeUtils.latestTimestamp(prefs.getString
                                        ("lastUpdateAtSmsSent"),
                                prefs.getString("lastUpdateToCloud"));
                        long elapsedTime = System.currentTimeMillis() - lastUpdateAt;
                        long freqBySms = prefs.getLongOr("smsTrackFreq",
                                720000L);
                        if (((lastUpdateAt != 0)) && (elapsedTime >= freqBySms)) {
                            sendLastTrackBySms();
                        }
                    }
                }
                break;
            case 1:
                hasServerSynced = uploadTracks(trackList);
                break;
            default:
                hasServerSynced = false;
                break;
        }
        return hasServerSynced;
    }

    /**
     * Sends only the newest dirty record returned by getLatestDirtyPurpose1, marked as
     * SMS-requested, rather than the whole pending list.
     */
    private void sendLastTrackBySms() {
        LocationRecord locationToSend = trackStore.getLatestDirtyPurpose1();
        locationToSend.setSmsRequested(true);
        sendTrackSms(locationToSend);
    }

    private void sendTrackSms(LocationRecord track) {

        String employeeId = prefs.getString("employeeId");
        String smsText = track.buildSmsBody(employeeId);

        Intent intent = new Intent(getApplicationContext(), SmsSentReceiver.class);
        // A per-record data URI keeps each PendingIntent distinct, since intents that differ only
        // in extras match and would share one PendingIntent. SmsSentReceiver gets the record back
        // through the "locationDto" extra.
        intent.setData(Uri.parse("content://in.dorsanex.effort.sms_sent/" + track.getId()));
        intent.putExtra("locationDto", track);
        PendingIntent sentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        String smsc = prefs.getString("smsc");
        // With no smsc number configured nothing is sent, yet lastUpdateAtSmsSent is still stamped
        // below.
        if (!TextUtils.isEmpty(smsc)) {
            AppUtils.sendSms(smsc, smsText, sentIntent);
        }

        prefs.setSetting("lastUpdateAtSmsSent", DateTimeUtils.now());
    }

    /**
     * Returns true only after a 200 response whose body is a JSON object containing "updateAfter".
     * Every other outcome, including any thrown error, returns false before handleSyncedTracks
     * runs, so the records stay dirty.
     */
    private boolean uploadTracks(List<LocationRecord> trackList) {

        try {
            String url;
            okhttp3.OkHttpClient client;
            okhttp3.Response response;
            String responseString;
            ApiResponseDao apiResponseDao;
            JSONObject postData;
            JSONArray tracksJSON;
            Object json;
            JSONObject responseObj = null;
            String code_id;

            url = buildTracksUrl();

            apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());

            client = AppUtils.getHttpClient(getBaseContext());

            tracksJSON = new JSONArray();

            for (LocationRecord locationDto : trackList) {
                tracksJSON.put(locationDto.toJson(getApplicationContext(), 1, null));
            }
            postData = new JSONObject();
            code_id = prefs.getString("code");

            try {
                postData.put("tracks", tracksJSON);
                postData.put("code", code_id);
                postData.put("effortToken", prefs.getString("effortToken"));
            } catch (JSONException ignored) {
                // won't happen
            }
            String rawRequest = postData.toString();

            apiResponseDao.saveResponse("tracks_request_json", rawRequest);
            // The request body and the final URL are recorded in ApiResponseDao. The URL is
            // rebuilt from the same payload that is also sent as the POST body.
            url = AppUtils.appendJsonToUrl(url, rawRequest);
            apiResponseDao.saveResponse("tracks_url", url);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, rawRequest);
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

            builder.post(body);
            builder.url(url);
            // Identity encoding asks the server to send the response uncompressed.
            builder.header("Accept-Encoding", "identity");
            response = client.newCall(builder.build()).execute();

            // The body is read before the status check, so a non-200 body is consumed but never
            // saved.
            responseString = response.body().string();

            if (response.code() != 200) {
                return false;
            }

            apiResponseDao.saveResponse("tracks_response_json", responseString);
            json = new JSONTokener(responseString).nextValue();
            if ((json == null) || !(json instanceof JSONObject)) {
                return false;
            }

            responseObj = (JSONObject) json;
            if (!responseObj.has("updateAfter")) {
                return false;
            }

            String oldTrackFrequency = prefs.getString("trackFrequency");
            String newTrackFrequency = responseObj.getString("updateAfter");
            // Only a changed value is written and triggers reloadTrackFrequency. Repeated
            // identical responses leave the setting alone.
            if (!TextUtils.equals(newTrackFrequency, oldTrackFrequency)) {
                prefs.setSetting("trackFrequency", newTrackFrequency);
                EffortApplication.reloadTrackFrequency();
            }

            handleSyncedTracks(trackList);

            // This stamp feeds both the throttle in onHandleWork and the SMS fallback timer in
            // syncTracks.
            prefs.setSetting("lastUpdateToCloud", DateTimeUtils.now());

            return true;

        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        } catch (Throwable e) {
            // IO and JSON failures return false silently. Anything else is logged before returning
            // false.
            String error_message = "Caught throwable: " + e.toString();
            EffortApplication.logError("SendTracksService", error_message);
            return false;
        }
    }

    private void sendTracksBySms(List<LocationRecord> trackList) {

        for (LocationRecord locationDto : trackList) {
            // Each record is marked as SMS-processed in the store before its SMS is queued.
            trackStore.setSmsProcessState(locationDto.getId(), true);
            sendTrackSms(locationDto);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Date lastUpload;
        long timeSinceLastUpload;

        boolean hasPermission = AppUtils.hasPermission(EffortProvider.PERMISSION, getApplicationContext());

        if (AppUtils.isSyncDisabled() || !sendEnabled || !hasPermission) {
            return;
        }

        manualSync = intent.getBooleanExtra("manualSync", false);

        Intent sendSmsIntent = new Intent(getApplicationContext(), BackgroundSmsSendService.class);
        // Background SMS work is enqueued on every permitted run, before the throttle and employee
        // checks.
        BackgroundSmsSendService.enqueueSend(getApplicationContext(), sendSmsIntent);

        if (!sendEnabled) {
            return;
        }

        prefs = SettingsStore.getInstance(getApplicationContext());

        trackStore = LocationsDao.getInstance(getApplicationContext());


        trackUploader = TravelHistoryStore.getInstance(getApplicationContext());

        if (!manualSync) {
            lastUpload = prefs.getDate("lastUpdateToCloud", null);


            Date now = new Date();
            // A missing stamp, or one in the future, counts as never uploaded. Elapsed time is
            // then measured from the epoch, so the throttle always passes.
            if (lastUpload == null || now.before(lastUpload)) {
                lastUpload = null;
            }

            timeSinceLastUpload = System.currentTimeMillis() - (lastUpload != null ? lastUpload.getTime() : 0);

            boolean lowBattery = prefs.getBoolean("lowBatteryMode", false);

            long trackFrequencySetting;
            // Low battery mode raises the default interval from 10 minutes to 1 hour. For example,
            // 20 minutes since the last upload flushes in normal mode but waits in low battery
            // mode.
            if (lowBattery) {
                trackFrequencySetting = prefs.getLongOr("trackLowBatteryUploadFrequency",
                        60 * 60 * 1000L);
            } else {
                trackFrequencySetting = prefs.getLongOr("trackUploadFrequency",
                        10 * 60 * 1000L);
            }

            // Only flush when enough time has elapsed, unless the store asks for an immediate upload.
            if (timeSinceLastUpload < trackFrequencySetting) {
                if (!trackStore.needsImmediateUpload()) {
                    return;
                }
            }
        }

        Long employeeId = prefs.getLong("employeeId");
        String remoteSyncTime = prefs.getString("remoteSyncTime");
        boolean stopTracksCapturing = prefs.getBoolean("stopTracksCapturing", false);

        // The run stops without an employee id or a remote sync time, or when track capturing is
        // switched off.
        if ((employeeId == null) || TextUtils.isEmpty(remoteSyncTime) || stopTracksCapturing) {
            return;
        }

        boolean keepPushing;

        // Repeats while the store reports SMS-pending records. A false result from syncTracks
        // breaks out. A thrown error is logged and the loop retries for as long as SMS work
        // remains.
        do {
            try {

                trackStore.finalizeTimedOut();

                keepPushing = syncTracks();
                if (!keepPushing) {
                    break;
                }
            } catch (Throwable throwable) {
                String error_message = "Caught throwable in doWork: " + throwable.toString();
                EffortApplication.logError("SendTracksService", error_message);
            }
        }
        while (trackStore.hasSmsPending());

    }
}
