package in.dorsanex.effortplus;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.iid.FirebaseInstanceId;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CleanUpEventDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobStageStatusStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.NetworkStatusDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SyncFailureDao;
import in.dorsanex.effortplus.dao.SyncRequestResponseDetailDao;
import in.dorsanex.effortplus.dao.SyncResponseDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Message2;
import in.dorsanex.effortplus.model.NetworkStatus;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncService extends Worker {
    public static boolean sendEnabled = true;
    public static String syncMsg = "Oops! Something went wrong, please sync again.";
    public static boolean isFullSync = false;
    public static final okhttp3.MediaType JSON
            = okhttp3.MediaType.parse("application/json; charset=utf-8");

    public boolean manualSync;
    private static boolean started = false;
    private SettingsStore settingsStore;
    private CustomerRepository checkInDao;
    private JobsDao jobsDao;
    private DayPlannerDao dayPlannerDao;
    private InvitationDao invitationDao;
    private NoteStore noteStore;
    private LeaveStore leaveStore;
    private FormRepository formRepository;
    private ArticleDao articleDao;
    private NamedLocationStore namedLocationStore;
    private MessageDao messageDao;
    private AssignedRouteStore assignedRouteStore;
    private WorkFlowStatusDao workFlowStatusDao;
    private WorksDao workDao;
    private LocationsDao locationsDao;
    private NetworkStatusDao networkStatusDao;
    private WorkActionAssignmentDao workActionAssignmentDao;
    private CleanUpEventDao cleanUpEventDao;
    private SyncResponseDao syncResponseDao;
    private QuickLinkDao quickLinkDao;
    private SyncFailureDao syncFailureDao;
    private Handler handler;
    private String code = null;
    private String description = null;
    private String smsc = null;
    private String deviceCode = null;
    private String remoteThemeColor;
    private Date someTimeAgo;
    private int onFrequency;
    private int offFrequency;
    private String locationProvider;
    private boolean stopTracks;
    public static String TAG = "SyncService";
    private boolean syncBlocked;
    private int assignedRoutesUpdated;

    public SyncService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean processEmployeeSession(EmployeeSession employeeSession) {
        if (employeeSession == null) {
            return false;
        }

        if (!TextUtils.isEmpty(employeeSession.getEmpId())) {
            if (!TextUtils.isEmpty(settingsStore.getString("employeeId")) && !settingsStore.getString("employeeId").equals(employeeSession.getEmpId())) {
                syncMsg = "Sync failed: Trying to login using different employee";
                return false;
            }
            settingsStore.setSetting("isEmployeeInactive", "false");
            if (employeeSession.getEmpId() != null) {
                settingsStore.setSetting("employeeId", employeeSession.getEmpId());
            } else {
                settingsStore.setSetting("employeeId", "");
            }

            settingsStore.setSetting("employeeName", employeeSession.getEmpFirstName());
            if (employeeSession.getRank() != null) {
                settingsStore.setSetting("employeeRank", employeeSession.getRank());
            } else {
                settingsStore.setSetting("employeeRank", "");
            }

            if (employeeSession.getEmpNo() != null) {
                settingsStore.setSetting("employeeNum", employeeSession.getEmpNo());
            } else {
                settingsStore.setSetting("employeeNum", "");
            }

            if (employeeSession.getEffortToken() != null) {
                settingsStore.setSetting("effortToken", employeeSession.getEffortToken());
            } else {
                settingsStore.setSetting("effortToken", "");
            }
            if (getInputData().getBoolean("login", false)) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("loginInitSuccess"));
            } else {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("initDone"));
            }
            return true;
        } else {
            syncMsg = "Sync failed, unexpected response from cloud.";
            if ("4001".equals(employeeSession.getCode()) || "4034".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed due to an unknown error. Please contact technical support.";
            } else if ("4018".equals(employeeSession.getCode())) {
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
                smsc = employeeSession.getSmsc();
                syncMsg = "Sync failed: " + description;
            } else if ("4019".equals(employeeSession.getCode())) {
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
                syncMsg = "Sync failed: " + description;
            } else if ("4020".equals(employeeSession.getCode())) {
                AppUtils.clearSessionData(getApplicationContext());
                SettingsStore.getInstance(getApplicationContext()).getSettingsCache().clear();
                AppUtils.resetAppState(getApplicationContext());
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
                syncMsg = "You are no longer authorized to use " + getApplicationContext().getResources().getString(R.string.app_name) + " . Exiting.";
            } else if ("4028".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed: " + employeeSession.getDescription();
                code = employeeSession.getCode();
            } else if ("4039".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed: " + employeeSession.getDescription();
            } else if ("4090".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed: " + employeeSession.getDescription();
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
            } else if ("5020".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed: " + employeeSession.getDescription();
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
            } else if ("4031".equals(employeeSession.getCode())) {
                syncMsg = "Sync failed: " + employeeSession.getDescription();
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
            } else {
                code = employeeSession.getCode();
                description = employeeSession.getDescription();
                syncMsg = "Sync failed: " + description;
            }

            if ("4028".equals(employeeSession.getCode())) {
                settingsStore.setSetting("isEmployeeInactive", "true");
            } else {
                settingsStore.setSetting("isEmployeeInactive", "false");
            }
            return false;
        }
    }

    private EmployeeSession requestInit(boolean override) {
        try {
            String requestUrl = buildInitUrl(override);
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            okhttp3.OkHttpClient client = AppUtils.createHttpClient(getApplicationContext());
            String responseJson = null;
            JSONObject postData = new JSONObject();
            postData.put("code", settingsStore.getString("code"));
            if (AppUtils.isEncryptionEnabled()) {
                postData.put("encryptionKey", AppUtils.encryptWithPublicKey(AppUtils.getDeviceSecret(getApplicationContext()).getBytes("UTF-8"),
                        "" +
                                "" +
                                "", AppUtils.transformation));
            }
            String jsonString = postData.toString();
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonString);
            requestUrl = AppUtils.signRequestUrl(requestUrl, jsonString);
            apiResponseDao.saveResponse("init_request_url", requestUrl);
            okhttp3.Request request;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(okhttp3.HttpUrl.parse(requestUrl));
            request = requestBuilder.build();
            okhttp3.Response response = client.newCall(request).execute();
            responseJson = response.body().string();
            apiResponseDao.saveResponse("init_response_json", responseJson);
            return EmployeeSession.parse(responseJson);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            if (e instanceof SSLException) {
                syncMsg = "ssl certification expired";
                code = "1001";
            }

        } catch (Throwable throwable) {
        }

        return null;
    }

    private EmployeeSession requestLoginInit(boolean override, String username, String password) {
        try {
            String requestUrl = buildLoginUrl(override);
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            String responseJson = null;
            JSONObject postData = new JSONObject();
            postData.put("code", settingsStore.getString("code"));
            if (AppUtils.isEncryptionEnabled()) {
                postData.put("encryptionKey", AppUtils.encryptWithPublicKey(AppUtils.getDeviceSecret(getApplicationContext()).getBytes("UTF-8"),
                        "" +
                                "" +
                                "", AppUtils.transformation));
            }
            postData.put("username", username);
            postData.put("password", password);
            String jsonString = postData.toString();
            okhttp3.OkHttpClient client = AppUtils.createHttpClient(getApplicationContext());
            okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(requestUrl).newBuilder();
            urlBuilder.addQueryParameter("override", "1");
            requestUrl = urlBuilder.build().toString();
            requestUrl = AppUtils.signRequestUrl(requestUrl, jsonString);
            apiResponseDao.saveResponse("init_request_url", requestUrl);
            jsonString = "" + jsonString;
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonString);

            okhttp3.Request request;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(requestUrl);
            request = requestBuilder.build();
            okhttp3.Response response = client.newCall(request).execute();
            responseJson = response.body().string();
            apiResponseDao.saveResponse("init_response_json", responseJson);
            return EmployeeSession.parse(responseJson);
        } catch (Throwable e) {
        }
        return null;
    }

    private EmployeeSession requestOtpInit(boolean override, String empPhone, String activationCode) {
        try {
            String requestUrl = buildOtpUrl(override);
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            okhttp3.OkHttpClient client = AppUtils.createHttpClient(getApplicationContext());
            String responseJson = null;
            JSONObject postData = new JSONObject();
            postData.put("code", settingsStore.getString("code"));
            if (AppUtils.isEncryptionEnabled()) {
                postData.put("encryptionKey", AppUtils.encryptWithPublicKey(AppUtils.getDeviceSecret(getApplicationContext()).getBytes("UTF-8"),
                        "" +
                                "" +
                                "", AppUtils.transformation));
            }
            postData.put("empPhone", empPhone);
            postData.put("activationcode", activationCode);
            String jsonString = postData.toString();
            String bodyString = "" + jsonString;
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, bodyString);
            okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(requestUrl).newBuilder();
            if (override) {
                urlBuilder.addQueryParameter("override", "1");
            }
            requestUrl = urlBuilder.build().toString();
            requestUrl = AppUtils.signRequestUrl(requestUrl, jsonString);
            apiResponseDao.saveResponse("init_request_url", requestUrl);
            okhttp3.Request request;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(requestUrl);
            request = requestBuilder.build();
            okhttp3.Response response = client.newCall(request).execute();
            responseJson = response.body().string();
            apiResponseDao.saveResponse("init_response_json", responseJson);
            return EmployeeSession.parse(responseJson);
        } catch (Throwable e) {
        }
        return null;
    }


    private void initStores(Context context) {
        settingsStore = SettingsStore.getInstance(getApplicationContext());
        ApiResponseDao.getInstance(context);

        jobsDao = JobsDao.getInstance(context);
        dayPlannerDao = DayPlannerDao.getInstance(context);
        JobStageStatusStore.getInstance(context);
        JobHistoryDao.getInstance(context);

        invitationDao = InvitationDao.getInstance(context);
        checkInDao = CustomerRepository.getInstance(context);
        noteStore = NoteStore.getInstance(context);
        leaveStore = LeaveStore.getInstance(context);
        formRepository = FormRepository.getInstance(context);
        articleDao = ArticleDao.getInstance(context);
        namedLocationStore = NamedLocationStore.getInstance(context);
        messageDao = MessageDao.getInstance(context);
        assignedRouteStore = AssignedRouteStore.getInstance(context);
        workFlowStatusDao = WorkFlowStatusDao.getInstance(context);
        workDao = WorksDao.getInstance(context);
        MqttMessagesDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(context);
        networkStatusDao = NetworkStatusDao.getInstance(context);
        workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        cleanUpEventDao = CleanUpEventDao.getInstance(context);
        FormCleanUpRuleDao.getInstance(context);
        syncResponseDao = SyncResponseDao.getInstance(context);
        quickLinkDao = QuickLinkDao.getInstance(context);
        syncFailureDao = SyncFailureDao.getInstance(getApplicationContext());
        MapOnLoadLogDao.getInstance(getApplicationContext());
    }

    public static boolean isSyncRunning() {
        Future<List<WorkInfo>> work = WorkManager.getInstance()
                .getWorkInfosByTag(TAG);
        try {
            List<WorkInfo> info = work.get();
            if (info != null && !info.isEmpty() && info.get(0).getState() == WorkInfo.State.RUNNING) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return started;
    }

    private void afterSuccessfulSync(SyncModules modules) {
        String remoteSyncTimeFlagForForceSync = settingsStore.getStringOr("remoteSyncTimeFlagForFourceSync", "");
        String firstSyncTimeAfterInstalled = settingsStore.getStringOr("firstSyncTimeAfterInstalled", "");
        String firstSyncTimeAfterUpgrade = settingsStore.getStringOr("firstSyncTimeAfterUpgrade", "");

        if (isFullSync == true && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.recordSyncReason(getApplicationContext(), "fullSync", 21);
        }
        if (remoteSyncTimeFlagForForceSync.equals("") && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.recordSyncReason(getApplicationContext(), "forceSync", 22);
        }

        if (firstSyncTimeAfterUpgrade.equals("") && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.recordSyncReason(getApplicationContext(), "firstSyncAfterUpdate", 20);
        }
        if (firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.recordSyncReason(getApplicationContext(), "firstSyncAfterInstallation", 19);
        }

        AppUtils.cancelNotification(getApplicationContext(), 9);
        AppUtils.cancelNotification(getApplicationContext(), 16);

        syncFailureDao.clearFailures();
        if (AppUtils.countPendingItems(getApplicationContext(), false) <= 0) {
            AppUtils.cancelNotification(getApplicationContext(), 24);
        }
        this.settingsStore.setSetting("employeeHomeLocationDirty", "false");
        boolean isServiceTrackingEnabled = settingsStore.getBoolean("trackOn", true);
        boolean isLocationEnabled = AppUtils.isLocationEnabled(getApplicationContext());
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.WORK_INVITATION_RECEIVER"));
        int newOnFrequency = settingsStore.getInt("workOnSyncFrequency", 5 * 60 * 1000);
        int newOffFrequency = settingsStore.getInt("workOffSyncFrequency", 30 * 60 * 1000);
        if (isLocationEnabled != isServiceTrackingEnabled || newOnFrequency != onFrequency || newOffFrequency != offFrequency) {
            EffortApplication.restartSyncAlarms();
            settingsStore.setSetting("trackOn", "" + isLocationEnabled);
        }
        String newLocationProvider = settingsStore.getString("locationProvider");
        boolean stopTracks = settingsStore.getBoolean("stopTracksCapturing", false);
        // location updated or toggled
        if (!TextUtils.equals(locationProvider, newLocationProvider) || stopTracks != this.stopTracks) {
            EffortApplication.restartLocationTracking();
        }
        jobsDao.deleteRecurringJobs();
        workDao.deleteRecurringChildren("Deleting because its a recurring work");
        assignedRouteStore.deleteRecurringInstances("Deleting because its a recurring job");
        workDao.deleteDeletedWorks("Deleting works which are deleted from web");
        List<Long> unsetActionableIds = workDao.getUnsetActionableIds();
        if (!unsetActionableIds.isEmpty()) {
            workDao.refreshWorks(unsetActionableIds);
        }
        List<Long> unsetRelevanceIds = workDao.getUnsetRelevanceIds();
        if (!unsetRelevanceIds.isEmpty()) {
            workDao.refreshWorkEntries(unsetRelevanceIds);
        }
        Set<Long> changedWorkIds = new HashSet<>();
        workDao.collectIdsCreatedSince(someTimeAgo, changedWorkIds);
        workDao.collectModifiedSince(someTimeAgo, changedWorkIds);
        workDao.collectStatusIdsCreatedSince(someTimeAgo, changedWorkIds);
        workDao.collectStatusIdsModifiedRange(someTimeAgo, changedWorkIds);
        for (Long workId : changedWorkIds) {
            workDao.updateInvitationFlags(workId);
        }
        String pendingInvitationIds = workDao.getPendingInvitationIds();
        workDao.cleanUpFinishedWorks("Deleting unwanted work after sync", pendingInvitationIds);
        HashMap<Long, String> allWorkidMap = workDao.buildWorkMap();
        workDao.cleanAssignedSearchWorks("Deleting uninterested work after sync", allWorkidMap, null);
        workDao.cleanSearchWorks("Deleting uninterested shared works after sync", allWorkidMap, null);
        this.quickLinkDao.deleteMarkedAsDeleted();
        jobsDao.updateTreeDirty();
        formRepository.updateTreeDirtyFlags();
        assignedRouteStore.refreshTreeDirty();
        workDao.updateTreeDirty();
        AppUtils.clearCachedFormData(getApplicationContext());
        AppUtils.scheduleAlarms(getApplicationContext());
        if (!settingsStore.getStringOr("invitationsNotAcceptedByMe", "").isEmpty()) {
            AppUtils.notifyPendingInvitations(getApplicationContext());
        }
        Long checkedInCustomerid = settingsStore.getLong("checkInCustomer");
        if (checkedInCustomerid != null && this.checkInDao.isDeleted(checkedInCustomerid)) {
            settingsStore.setSetting("checkInCustomer", "");
            settingsStore.setSetting("checkInCustomerTime", "");
        }
        Long checkInWorkid = settingsStore.getLongOr("checkInWork", 0L);
        if (checkInWorkid != null && checkInWorkid > 0 && workDao.isRejectedOrCompleted(checkInWorkid)) {
            AppUtils.clearCheckIn(getApplicationContext(), null, false, true);
        }
        this.cleanUpEventDao.deleteSynced();
        AppUtils.refreshNotifications(getApplicationContext());
        if (!settingsStore.getStringOr("invitationsNotAcceptedByMe", "").isEmpty()) {
            settingsStore.setSetting("invitationsNotAcceptedByMe", "");
        }
        List<Long> archivedWorkids = this.syncResponseDao.getRemovedIds();
        if (archivedWorkids != null && archivedWorkids.size() > 0) {
            AppUtils.cancelWorkReminders(archivedWorkids, getApplicationContext());
            AppUtils.deleteWorkRecords(archivedWorkids, getApplicationContext());
            syncResponseDao.clearPendingIds();
        }

        if (isFullSync) {
            settingsStore.setSetting("lastSuccessfulFullSyncTime", "" + System.currentTimeMillis());
        }

        Boolean isSkipUpdateConditionBasedUponVersionUpgradeForWorkspec = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .getBoolean("keySkipUpdateConditionBasedUponVersionUpgradeForWorkspec", false);

        if (isFullSync == true && isSkipUpdateConditionBasedUponVersionUpgradeForWorkspec == true) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("keySkipUpdateConditionBasedUponVersionUpgradeForWorkspec", false);
            editor.apply();
        }
        isFullSync = false;
        SendTracksService.sendEnabled = true;
        BackgroundSmsSendService.enabled = true;
        AppUtils.refreshSyncPreferences(getApplicationContext());
        AppUtils.scheduleNextSync(getApplicationContext());
    }

    private synchronized String syncWithServer() {

        settingsStore.flushPendingValues();
        if (AppUtils.isSyncBlocked(getApplicationContext())) {
            return null;
        }

        if (!manualSync) {
            int pendingItemCount = AppUtils.countPendingItems(getApplicationContext(), false);
            if (settingsStore.getBoolean("stopAutoSync", false) && pendingItemCount <= 0) {
                syncBlocked = false;
                return null;
            }
        }

        try {
            AppUtils.startNetworkMonitor(getApplicationContext(), handler);

            if (!manualSync && !AppUtils.isInternetReachable(getApplicationContext())) {
                AppUtils.showErrorMessage(getApplicationContext(), "No active internet connection found. Please make sure you are connected to cellular network and your mobile data is turned on.");
                syncBlocked = false;
                return null;
            }

            boolean dbExists = AppUtils.fileExists(AppUtils.getDatabasePath(getApplicationContext()));
            boolean dbZipExists = AppUtils.fileExists(AppUtils.getDatabaseBasePath(getApplicationContext()) + ".zip");

            if (isFullSync) {
                if (settingsStore.getInt("sendAllMappedCustomersInSync", 0) != 1) {
                    checkInDao.deleteUnmappedCustomers();
                    checkInDao.deleteCustomerMappings();
                }
                CustomerRepository.getInstance(getApplicationContext()).reset();
            }

            boolean success;
            if (!dbExists || !dbZipExists) {
                String effortDb = AppUtils.getDefaultDatabaseName(getApplicationContext());
                AppUtils.setActiveDatabaseName(getApplicationContext(), effortDb);
                settingsStore.setSetting("sync_percentage", "-1");
                settingsStore.setSetting("sync_process_message", "");
                success = true;
            } else {
                success = processSyncData(null);
            }

            if (!success) {
                return syncMsg;
            }

            locationsDao.purgeOldLocations();
            AppUtils.prepareSyncState(getApplicationContext());
            AppUtils.refreshWidgets(getApplicationContext());
            AppUtils.clearSyncProgress(getApplicationContext());
            BackgroundSmsSendService.enqueueSend(getApplicationContext(), new Intent(getApplicationContext(), BackgroundSmsSendService.class));
            onFrequency = settingsStore.getInt("workOnSyncFrequency", 5 * 60 * 1000);
            offFrequency = settingsStore.getInt("workOffSyncFrequency", 30 * 60 * 1000);
            locationProvider = settingsStore.getString("locationProvider");
            stopTracks = settingsStore.getBoolean("stopTracksCapturing", false);
            remoteThemeColor = settingsStore.getStringOr("remoteThemeColor", "Default");
            syncMsg = "Oops! Something went wrong, please sync again";
            String url = buildSyncUrl();

            AppUtils.showSyncProgress("Initiating Sync...", getApplicationContext(), false);

            okhttp3.OkHttpClient client = AppUtils.createHttpClient(getApplicationContext());
            SyncModules syncModules = new SyncModules(getApplicationContext());

            String json = null;
            boolean fetch = settingsStore.getBoolean("fetchFromCloudFromSettingsTriggered", false);
            if (fetch) {
                json = syncModules.buildFetchPayload();
            } else {
                json = syncModules.buildSyncPayload();
            }

            url = AppUtils.signRequestUrl(url, json);
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            apiResponseDao.saveResponse("sync_request_url", url);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, json);
            okhttp3.Request request;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(okhttp3.HttpUrl.parse(url));

            requestBuilder.header("Accept-Encoding", "identity");
            request = requestBuilder.build();
            apiResponseDao.saveResponse("sync_request_json", json);

            saveLastAttemptedSyncTime();

            okhttp3.Response response = client.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                finalizeNetworkStatus();

                //Sqlite Sync
                if (TextUtils.equals("SQLITE", response.header("type"))) {

                    String hugeResponseCode = response.header("hugeSyncResponseCode");

                    if (TextUtils.equals("9910", hugeResponseCode)) {
                        settingsStore.setSetting("hugeResponseInsync", "true");
                    } else {
                        settingsStore.setSetting("hugeResponseInsync", "false");
                    }
                    AppUtils.showSyncProgress("Downloading data...", getApplicationContext(), false);
                    if (AppUtils.downloadSqliteData(getApplicationContext(), response)) {
                        AppUtils.showSyncProgress("Download finished...", getApplicationContext(), false);
                        if (fetch) {
                            processSyncData(null);
                        } else {
                            processSyncData(syncModules);
                        }
                    }

                    // Map sync
                } else {
                    int statusCode = 0;
                    AppUtils.showSyncProgress("Processing...", getApplicationContext(), false);
                    String responseJson = response.body().string();
                    JSONObject jsonObject = (JSONObject) new JSONTokener(responseJson).nextValue();

                    if (jsonObject.has("code"))
                        statusCode = (Integer) jsonObject.get("code");

                    apiResponseDao.saveResponse("sync_response_json", responseJson);
                    SyncCounter syncCounter = new SyncCounter(getApplicationContext());
                    success = syncCounter.isSuccess(responseJson);
                    if (!success) {
                        syncFailureDao.recordSyncFailureForModules(getApplicationContext(), statusCode);
                    }
                    syncCounter.recordResponse(getApplicationContext(), responseJson, response.request().url().queryParameter("syncRequestId"));
                    if (!success) {
                        processEmployeeSession(EmployeeSession.parse(responseJson));
                    }
                    if (success) {
                        settingsStore.setSetting("isEmployeeInactive", "false");
                        syncMsg = "Synced successfully.";
                        afterSuccessfulSync(syncModules);

                        settingsStore.setSetting("localSyncTime", DateUtils2.format(syncCounter.getLocalSyncTime()));
                        settingsStore.setSetting("remoteSyncTime", DateUtils2.format(syncCounter.getServerTime()));
                        settingsStore.setSetting("remoteSyncTimeFlagForFourceSync", DateUtils2.format(syncCounter.getServerTime()));
                        settingsStore.setSetting("firstSyncTimeAfterInstalled", "firstSyncDoneAfterInstallation");
                        settingsStore.setSetting("firstSyncTimeAfterUpgrade", "firstSyncDoneAfterUpgrade");
                        settingsStore.setSetting("serverCurrentTime", DateUtils2.format(syncCounter.getServerTime()));
                        settingsStore.setSetting("supportMultiLanguage", syncCounter.getLanguageSupport());
                        settingsStore.setSetting("enableAggressiveSyncWhenWebHasChanges", "false");
                        AppUtils.saveSyncTimestamps(settingsStore, syncCounter.getServerTime(), getApplicationContext());
                        AppUtils.scheduleNextSync(getApplicationContext());
                    }
                }
            } else {
                syncFailureDao.recordSyncFailureForModules(getApplicationContext(), response.code());
                SyncCounter syncCounter = new SyncCounter(getApplicationContext());
                syncCounter.recordError(getApplicationContext(), response.request().url().queryParameter("syncRequestId"), String.valueOf(response.code()));
                syncMsg = "Sync failed, unexpected response from cloud.";
                response.close();
            }

            AppUtils.refreshAppWidgets(EffortApplication.getInstance().getApplicationContext());

        } catch (final MalformedURLException e) {
            syncMsg = "Sync failed, due to bad URL.";
        } catch (IOException e) {
            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));
            EffortApplication.recordException("IOExceptionCaught", sw.toString());

            if (e instanceof SSLException) {
                syncMsg = "Certificate has been expired,please contact acme support team <" + "+910000000000" + ">";
                code = "1001";
            } else {
                checkNetworkStatus();
                Intent errorIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");

                errorIntent.putExtra("error", getApplicationContext().getResources().getString(R.string.network_not_available));
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(errorIntent);
                syncMsg = "Sync failed, due to network error.";

                boolean wifiConnected = AppUtils.isWifiConnected(getApplicationContext());
                boolean shouldShowMobileDataNotification = wifiConnected || AppUtils.isLocationEnabled(getApplicationContext());
                if (shouldShowMobileDataNotification) {
                    AppUtils.showErrorMessage(getApplicationContext(), "No active internet connection found. Please make sure you are connected to cellular network and your mobile data is turned on.");
                } else {
                    if (!shouldShowMobileDataNotification) {
                        String time = settingsStore.getString("localSyncTime");
                        boolean isLastSyncOldOrNotDone = true;
                        if (time != null) {
                            long diff = System.currentTimeMillis() - DateUtils2.parse(settingsStore.getString("localSyncTime")).getTime();
                            if (diff <= AlarmManager.INTERVAL_HOUR / 2) {
                                isLastSyncOldOrNotDone = false;
                            }
                        }
                        long lastCallTime = settingsStore.getLongOr("lastMobileDataNotificationShownAtMillis", 0L);
                        boolean isMobileDataErrorNotificationShownInLast30mins = true;
                        if (settingsStore.getLong("lastMobileDataNotificationShownAtMillis") != null) {
                            if (System.currentTimeMillis() - lastCallTime <= AlarmManager.INTERVAL_HOUR / 2) {
                                isMobileDataErrorNotificationShownInLast30mins = false;
                            }
                        }

                        if (isMobileDataErrorNotificationShownInLast30mins && isLastSyncOldOrNotDone) {
                            AppUtils.showErrorMessage(getApplicationContext(), "No active internet connection found. Please make sure you are connected to cellular network and your mobile data is turned on.");
                            settingsStore.setSetting("lastMobileDataNotificationShownAtMillis", "" + System.currentTimeMillis());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));
            EffortApplication.recordException("JsonExceptionCaught", sw.toString());
        } catch (SQLiteException e) {
            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));
            EffortApplication.recordException("SqliteExceptionCaught", sw.toString());

            EffortApplication.logError("SyncService", "SQLiteException: unable to open database");
            syncMsg = "Sync failed, due to database exception.";
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));
            EffortApplication.recordException("ThrowableExceptionCaught", sw.toString());

            EffortApplication.logWarning("SyncService", "Caught throwable in perform sync: " + e.toString());
        } finally {
            AppUtils.clearSyncStatus(getApplicationContext());
            AppUtils.clearSyncMessage(getApplicationContext());

            int pendingItemCount = AppUtils.countPendingItems(getApplicationContext(), false);
            if (settingsStore.getBoolean("agressiveSyncForPendingItems", false)) {
                boolean oldEnableAggressiveSync = settingsStore.getBoolean("enableAggressiveSync", false);
                if (pendingItemCount > 0) {
                    settingsStore.setSetting("enableAggressiveSync", "true");
                } else {
                    settingsStore.setSetting("enableAggressiveSync", "false");
                }

                if ((oldEnableAggressiveSync && !settingsStore.getBoolean("enableAggressiveSync", false)) || (!oldEnableAggressiveSync && settingsStore.getBoolean("enableAggressiveSync", false))) {
                    EffortApplication.restartSyncAlarms();
                }
            }

            boolean enableAggressiveSyncWeb = settingsStore.getBoolean("enableAggressiveSyncWeb", false);
            boolean enableAggressiveSyncWhenWebHasChanges = settingsStore.getBoolean("enableAggressiveSyncWhenWebHasChanges", false);

            if ((pendingItemCount <= 0 && !enableAggressiveSyncWhenWebHasChanges)) {
                settingsStore.setSetting("enableAggressiveSyncWeb", "false");
            } else {
                settingsStore.setSetting("enableAggressiveSyncWeb", "true");
            }

            if ((enableAggressiveSyncWeb && !settingsStore.getBoolean("enableAggressiveSyncWeb", false)
                    || (!enableAggressiveSyncWeb && settingsStore.getBoolean("enableAggressiveSyncWeb", false)))) {
                EffortApplication.restartSyncAlarms();
            }

            Intent sendtracksIntent = new Intent(getApplicationContext(), SendTracksService.class);
            sendtracksIntent.putExtra("manualSync", manualSync);
            SendTracksService.startSync(getApplicationContext(), sendtracksIntent);

            settingsStore.setSetting("sync_percentage", "-1");
            settingsStore.setSetting("sync_process_message", "");

            String newRemoteThemeColor = settingsStore.getStringOr("remoteThemeColor", "Default");

            if (remoteThemeColor != null && newRemoteThemeColor != null && !remoteThemeColor.equalsIgnoreCase(newRemoteThemeColor)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Applying new Theme. Please wait...", Toast.LENGTH_LONG).show();
                        EffortApplication.getInstance().applyTheme();

                        Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        System.gc();
                        getApplicationContext().startActivity(i);
                    }
                });
            }
        }

        settingsStore.flushPendingValues();
        checkInDao.updateCustomerStatus();
        checkInDao.cleanUp();

        if (manualSync && syncFailureDao.getExceptionsDataLogCount() > settingsStore.getInt("setExceptionCount", 200)) {
            syncMsg = "There seems to be more sync exceptions, please send the debug info.";
        }
        return syncMsg;
    }

    private synchronized boolean processSyncData(SyncModules syncModules) {
        SyncCounter syncCounter = new SyncCounter(getApplicationContext());
        AppUtils.showSyncProgress("Processing..", getApplicationContext(), false);
        syncCounter.prepareCounter(getApplicationContext());
        SyncCounter.activeCounter = 0;

        boolean success = syncCounter.processSync(getApplicationContext(), syncModules);
        this.saveLastAttemptedSyncTime();
        AppUtils.clearSyncProgress(getApplicationContext());
        if (success) {
            settingsStore.setSetting("isEmployeeInactive", "false");
            syncMsg = "Synced successfully.";
            afterSuccessfulSync(syncModules);
            settingsStore.setSetting("localSyncTime", DateUtils2.format(syncCounter.getLocalSyncTime()));
            settingsStore.setSetting("remoteSyncTime", DateUtils2.format(syncCounter.getServerTime()));
            settingsStore.setSetting("remoteSyncTimeFlagForFourceSync", DateUtils2.format(syncCounter.getServerTime()));
            settingsStore.setSetting("firstSyncTimeAfterInstalled", "firstSyncDoneAfterInstallation");
            settingsStore.setSetting("firstSyncTimeAfterUpgrade", "firstSyncDoneAfterUpgrade");
            settingsStore.setSetting("serverCurrentTime", DateUtils2.format(syncCounter.getServerTime()));
            settingsStore.setSetting("supportMultiLanguage", syncCounter.getLanguageSupport());
            settingsStore.setSetting("enableAggressiveSyncWhenWebHasChanges", "false");

            try {
                AppUtils.saveSyncTimestamps(settingsStore, syncCounter.getServerTime(), getApplicationContext());
            } catch (JSONException e) {
            }
        }
        return success;
    }

    private void checkNetworkStatus() {
        NetworkStatus status = networkStatusDao.getLatestStatus();

        if (status == null && !AppUtils.isLocationEnabled(getApplicationContext())) {
            return;
        }
        boolean hasInternet = false;
        try {

            String trackUrl = getApplicationContext().getString(R.string.network_track_url);
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            apiResponseDao.saveResponse("network_status_request_url", trackUrl);

            okhttp3.OkHttpClient client = AppUtils.createHttpClient(getApplicationContext());

            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(trackUrl);
            okhttp3.Request request;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.url(url);
            request = requestBuilder.build();
            okhttp3.Response response = client.newCall(request).execute();
            String trackResponse = response.body().string();
            hasInternet = true;
            apiResponseDao.saveResponse("network_status_response_ur", trackResponse);
        } catch (Throwable t) {
        }

        if (!hasInternet) {
            status = networkStatusDao.getLatestStatus();

            if (status != null) {
                status.setEndTime(new Date());
            } else {
                status = new NetworkStatus();

                status.setStartTime(new Date());
                status.setEndTime(new Date());
                status.setFinalized(Boolean.FALSE);
            }
            networkStatusDao.saveNetworkStatus(status, null);
        } else {
            finalizeNetworkStatus();
        }
    }

    private void finalizeNetworkStatus() {
        NetworkStatus status = networkStatusDao.getLatestStatus();

        if (status != null) {
            status.setFinalized(Boolean.TRUE);
            networkStatusDao.saveNetworkStatus(status, null);
        }
    }

    private String buildSyncSummary(Date someTimeAgo) {
        int newJobs = jobsDao.countNewJobs(someTimeAgo);
        int updatedJobs = jobsDao.countUpdatedJobs(someTimeAgo);
        int newInvitations = invitationDao.countNewInvitations(someTimeAgo);
        int updatedInvitations = invitationDao.countUpdatedInvitations(someTimeAgo);
        int newJobStageStatuses = workFlowStatusDao.countNew(someTimeAgo);
        int updatedJobStageStatuses = workFlowStatusDao.countUpdated(someTimeAgo);
        int newMessages = messageDao.countNewMessages(someTimeAgo);
        int newKnowledge = articleDao.countNewArticles(someTimeAgo);
        int updatedKnowledge = articleDao.countUpdatedArticles(someTimeAgo);
        int newWorks = workDao.countNewWorks(someTimeAgo);
        int updatedWorks = workDao.countUpdatedWorks(someTimeAgo);
        int newDayPlans = dayPlannerDao.countNewDayPlans(someTimeAgo);
        int updatedDayPlans = dayPlannerDao.countUpdatedDayPlans(someTimeAgo);
        int newPendingApprovalStages = workActionAssignmentDao.countNewAssignments(someTimeAgo);
        boolean routeVisible = settingsStore.getBoolean("label_route_visibility", true);
        boolean viewRoute = settingsStore.getBoolean("viewRoute", true);
        int groupingDistance = this.assignedRoutesUpdated;
        int newRoutes = 0;
        int updatedRoutes = 0;
        if (routeVisible && viewRoute) {
            newRoutes = assignedRouteStore.countAssignedRoutes() - groupingDistance;
            updatedRoutes = assignedRouteStore.countUpdatedRoutes(someTimeAgo) - newRoutes;
        }
        int updatedKbArticles = settingsStore.getInt("kbUnreadCount", 0);
        settingsStore.setSetting("kbUnreadCount", "" + (newKnowledge + updatedKnowledge + updatedKbArticles));

        String job = settingsStore.getHtmlString("label_job_singular", "Job");
        String jobs = settingsStore.getHtmlString("label_job_plural", "Jobs");
        String knowledge = settingsStore.getHtmlString("label_knowledgeBase_singular", "KnowledgeBase");
        String work = settingsStore.getHtmlString("label_work_singular", "Work");
        String dayPlan = settingsStore.getHtmlString("label_day_plan_plural", "Day planner");

        if (newJobs <= 0 && updatedJobs <= 0 && newInvitations <= 0 && updatedInvitations <= 0 && newMessages <= 0 && newKnowledge <= 0
                && updatedKnowledge <= 0 && newJobStageStatuses <= 0 && updatedJobStageStatuses <= 0
                && newWorks <= 0 && updatedWorks <= 0 && newDayPlans <= 0 && updatedDayPlans <= 0
                && updatedRoutes <= 0 && newRoutes <= 0) {
            return null;
        }

        StringBuffer summary = new StringBuffer();

        if (newJobs > 0) {
            summary.append("\n" + newJobs);
            summary.append(" new " + jobs.toLowerCase() + " assigned.");
        }

        if (updatedJobs > 0) {
            summary.append(updatedJobs);
            summary.append(" " + jobs.toLowerCase() + " modified.");
        }

        if (newWorks > 0) {
            summary.append("\n" + newWorks);
            summary.append(" new " + work.toLowerCase() + " assigned.");
        }

        if (updatedWorks > 0) {
            summary.append(updatedWorks);
            summary.append(" " + work.toLowerCase() + " modified.");
        }

        if (newDayPlans > 0) {
            summary.append("\n" + newDayPlans);
            summary.append(" new " + dayPlan.toLowerCase() + " assigned.");
        }

        if (updatedDayPlans > 0) {
            summary.append(updatedDayPlans);
            summary.append(" " + dayPlan.toLowerCase() + " modified.");
        }

        if (newRoutes > 0) {
            summary.append("\n" + newRoutes);
            summary.append(" new route plan assigned.");
        }

        if (updatedRoutes > 0) {
            summary.append("\n" + updatedRoutes);
            summary.append(" route plan modified.");
        }

        if (newInvitations > 0) {
            summary.append("\n" + newInvitations);
            summary.append(" new " + job.toLowerCase() + " invitations assigned.");
        }

        if (updatedInvitations > 0) {
            summary.append(updatedInvitations);
            summary.append(" " + job.toLowerCase() + " invitations modified.");
        }

        if (newMessages > 0) {
            summary.append("\n" + newMessages);
            summary.append(" new messages: ");

            Message2 lastMessage = messageDao.getLatestMessage();

            if (lastMessage == null) {
                summary.append(".");
            } else {
                summary.append(". Latest message: " + lastMessage.getText());
            }
        }

        if (newKnowledge > 0) {
            summary.append("\n" + newKnowledge);
            summary.append(" new " + knowledge.toLowerCase() + " assigned.");
        }

        if (updatedKnowledge > 0) {
            summary.append(updatedKnowledge);
            summary.append(" " + knowledge.toLowerCase() + " modified.");
        }

        if (newJobStageStatuses > 0) {
            summary.append("\n" + newJobStageStatuses);
            summary.append(" new workflow status assigned.");
        }

        if (updatedJobStageStatuses > 0) {
            summary.append(updatedJobStageStatuses);
            summary.append(" workflow status modified.");
        }

        if (newPendingApprovalStages > 0) {
            summary.append(newPendingApprovalStages);
            summary.append(" new work action assigned.");
        }
        return summary.toString();
    }


    private String buildLoginUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getApplicationContext().getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/init/login");

        AppUtils.addDeviceParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        return builder.build().toString();
    }

    private String buildInitUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getApplicationContext().getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/init/");

        AppUtils.addDeviceParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        return builder.build().toString();
    }

    private String buildOtpUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getApplicationContext().getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/init/otp/");
        AppUtils.addDeviceParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        return builder.build().toString();
    }

    private String fetchFcmRegistrationId() {
        String fcmRegistrationId = FirebaseInstanceId.getInstance().getToken();
        if (fcmRegistrationId != null) {
            settingsStore.setSetting("fcm_registration_id", fcmRegistrationId);
        }
        if (TextUtils.isEmpty(fcmRegistrationId)) {
            return fcmRegistrationId;
        }

        String newAppVersion = AppUtils.getCurrentAppVersion(getApplicationContext());
        String oldAppVersion = settingsStore.getString("gcm_app_version");
        return !TextUtils.equals(newAppVersion, oldAppVersion) ? "" : fcmRegistrationId;
    }

    // returns sync URL
    private String buildSyncUrl() {
        String lastSyncTimeString = settingsStore.getString("remoteSyncTime");
        String lastSyncTime = null;
        if (!TextUtils.isEmpty(lastSyncTimeString)) {
            lastSyncTime = DateParser.toSyncFormat(lastSyncTimeString);
        }

        String syncReason;
        if (TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""))) {
            syncReason = "First sync";
        } else {
            if (!TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", "")) && isFullSync) {
                syncReason = "Full sync";
            } else {
                syncReason = "Normal sync";
            }
        }

        Uri.Builder builder = Uri.parse(getApplicationContext().getResources().getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/sync/compress/" + settingsStore.getString("employeeId"));

        AppUtils.addDeviceParams(getApplicationContext(), builder, false);
        if (lastSyncTime != null && !isFullSync) {
            builder.appendQueryParameter("syncTime", lastSyncTime);
        }

        builder.appendQueryParameter("isTimeZoneAware", "1");
        builder.appendQueryParameter("hasAutoComputeCapability", "1");
        builder.appendQueryParameter("approvalAware", "1");
        builder.appendQueryParameter("leaveApprovalAware", "1");
        builder.appendQueryParameter("stockAware", "1");

        int smallIconSize = AppUtils.getSmallIconSize(getApplicationContext());
        int largeIconSize = AppUtils.getLargeIconSize(getApplicationContext());
        builder.appendQueryParameter("iconWidthSmall", "" + smallIconSize);
        builder.appendQueryParameter("iconHeightSmall", "" + smallIconSize);
        builder.appendQueryParameter("iconWidthLarge", "" + largeIconSize);
        builder.appendQueryParameter("iconHeightLarge", "" + largeIconSize);
        builder.appendQueryParameter("unsyncedTrackCount", "" + locationsDao.countSmsPending());
        builder.appendQueryParameter("appId", "5");
        if (EffortApplication.getInstance().isKnoxEnabled()) {
            builder.appendQueryParameter("knoxEnabled", "true");
        }
        if (!TextUtils.isEmpty(syncReason)) {
            builder.appendQueryParameter("syncReason", syncReason);
        }
        builder.appendQueryParameter("syncSource", getInputData().getString("syncSource"));
        SyncRequestResponseDetailDao syncRequestResponseDetailDao = SyncRequestResponseDetailDao.getInstance(getApplicationContext());
        ContentValues syncRequestValues = new ContentValues();
        AppUtils.putValue(syncRequestValues, "req_time", DateUtils2.now());
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        AppUtils.putValue(syncRequestValues, "last_sync_time", settingsStore.getString("remoteSyncTime"));
        builder.appendQueryParameter("syncRequestId", "" + syncRequestResponseDetailDao.insert(syncRequestValues));
        return builder.build().toString();
    }

    public void performSync() {
        syncMsg = "Oops! Something went wrong, please sync again.";
        syncBlocked = true;
        code = null;
        description = null;
        smsc = null;

        try {
            if (!sendEnabled) {
                long syncDisabledTime = settingsStore.getLongOr("syncEnabledFlagTime", 0L);
                if (syncDisabledTime <= 0 || System.currentTimeMillis() - syncDisabledTime <= AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                    syncMsg = "Sync disabled.";
                    return;
                }
                sendEnabled = true;
            }

            boolean deviceSecured = AppUtils.isDeviceSecured(getApplicationContext());
            if (AppUtils.isRootSyncEnabled() && (deviceSecured || AppUtils.isRootAccessAllowed(getApplicationContext()))) {
                syncMsg = "Sync disabled for Rooted devices.";
                return;
            }
            if (AppUtils.isUserLoggedIn()) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                if (prefs.getString(OppLoginActivity.firstSyncDoneKey, "No").equalsIgnoreCase("yes") && prefs.getString(OppLoginActivity.otpValidatedKey, "No").equalsIgnoreCase("yes")) {
                    syncMsg = "Data can't be synced in this app";
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(OppLoginActivity.firstSyncDoneKey, "yes");
                editor.commit();
            }

            settingsStore.setSetting("syncStartedAtMillis", "" + System.currentTimeMillis());
            if (TextUtils.isEmpty(fetchFcmRegistrationId()) && !TextUtils.isEmpty(FirebaseInstanceId.getInstance().getToken())) {
                settingsStore.setSetting("fcm_registration_id", FirebaseInstanceId.getInstance().getToken());
            }
            assignedRoutesUpdated = AssignedRouteStore.getInstance(getApplicationContext()).countAssignedRoutes();
            Log.d("Sync Assigned Routes", "" + assignedRoutesUpdated);
            deviceCode = settingsStore.getString("code");
            if (TextUtils.isEmpty(deviceCode)) {
                try {
                    deviceCode = ((TelephonyManager) getApplicationContext().getSystemService("phone")).getDeviceId();
                } catch (SecurityException e) {
                    deviceCode = null;
                }
                if (TextUtils.isEmpty(deviceCode)) {
                    deviceCode = UUID.randomUUID().toString();
                }
                if (deviceCode != null) {
                    settingsStore.setSetting("code", deviceCode);
                }
            }

            if (TextUtils.isEmpty(settingsStore.getString("employeeId")) || getInputData().getBoolean("login", false)
                    || getInputData().getBoolean("isFromAuthReq", false)) {
                EmployeeSession employeeSession;
                if (!TextUtils.isEmpty(getInputData().getString("username")) && !TextUtils.isEmpty(getInputData().getString("password"))) {
                    employeeSession = requestLoginInit(getInputData().getBoolean("override", false), getInputData().getString("username"), getInputData().getString("password"));
                } else if (!TextUtils.isEmpty(getInputData().getString("empPhone"))
                        && !TextUtils.isEmpty(getInputData().getString("activationcode"))) {
                    employeeSession = requestOtpInit(getInputData().getBoolean("override", false), getInputData().getString("empPhone"), getInputData().getString("activationcode"));
                } else {
                    employeeSession = requestInit(getInputData().getBoolean("override", false));
                }
                if (employeeSession == null) {
                    if (syncMsg == null || "Oops! Something went wrong, please sync again.".equals(syncMsg)) {
                        syncMsg = "Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.";
                    }
                    if (EffortApplication.isAppInForeground()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), syncMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                if (!processEmployeeSession(employeeSession)) {
                    return;
                }
                if (!TextUtils.isEmpty(settingsStore.getString("employeeId"))) {
                    // Switch to an existing local database that already belongs to this employee
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                    String employeeId = settingsStore.getString("employeeId");
                    String databasesPath = getApplicationContext().getApplicationInfo().dataDir + "/databases/";
                    File databasesDir = new File(databasesPath);
                    File[] files = databasesDir.listFiles();
                    if (files != null) {
                        for (File dbFile : files) {
                            if (!dbFile.isDirectory() && dbFile.getName().endsWith(".sqlite")) {
                                DatabaseWrapper database = DatabaseFactory2.openNamedDatabase(getApplicationContext(), dbFile.getPath());
                                if (settingsStore.readLong(database, "employeeId") > 0L) {
                                    if (employeeId.equals("" + settingsStore.readLong(database, "employeeId"))
                                            && sharedPreferences != null
                                            && !dbFile.getPath().contains(sharedPreferences.getString("activeDB", ""))) {
                                        String effortToken = settingsStore.getString("effortToken");
                                        AppUtils.archiveDatabase(databasesDir, sharedPreferences.getString("activeDB", ""));
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.remove("activeDB");
                                        editor.putString("activeDB", dbFile.getPath());
                                        editor.putString("effortToken", effortToken);
                                        editor.commit();
                                        if (database != null) {
                                            database.close();
                                        }
                                        Intent provisionIntent = new Intent(getApplicationContext(), ProvisionActivity.class);
                                        provisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        provisionIntent.putExtra("isProvisionDone", true);
                                        getApplicationContext().startActivity(provisionIntent);
                                        System.exit(0);
                                    } else {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.remove("effortToken");
                                        editor.commit();
                                    }
                                }
                                if (database != null) {
                                    database.close();
                                }
                            }
                        }
                    }
                }
            }

            int attempt = 0;
            do {
                try {
                    if (attempt > 0) {
                        Intent uploadIntent = new Intent("in.dorsanex.effortplus.UPLOADING_FILES");
                        uploadIntent.putExtra("msg", "There are few more pending items, syncing again.");
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadIntent);
                    }
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                someTimeAgo = new Date();
                settingsStore.setSetting("localSyncStartTimeInMillis", "" + System.currentTimeMillis());
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                if (prefs != null && !prefs.getString("effortToken", "").isEmpty()) {
                    settingsStore.setSetting("effortToken", prefs.getString("effortToken", ""));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("effortToken");
                    editor.commit();
                }
                syncMsg = syncWithServer();
                if (!"Synced successfully.".equals(syncMsg)) {
                    break;
                }
                settingsStore.setSetting("fetchFromCloudFromSettingsTriggered", "false");
                attempt++;
            } while (sendEnabled && manualSync ? AppUtils.hasPendingItems(getApplicationContext(), true)
                    : checkInDao.hasDirtyCustomers() || jobsDao.hasDirtyJobs() || workDao.hasDirtyWorks()
                    || noteStore.hasDirtyNotes() || leaveStore.hasDirtyLeaves() || namedLocationStore.hasDirtyLocations());

            if (EffortApplication.isAppInForeground()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("Synced successfully.".equals(syncMsg)) {
                            String summary = buildSyncSummary(someTimeAgo);
                            String workflowSummary = buildWorkflowStatusSummary(someTimeAgo);
                            if (!TextUtils.isEmpty(workflowSummary)) {
                                AppUtils.showWorkflowNotification(getApplicationContext(), workflowSummary);
                            }
                            String pendingMessage;
                            if (AppUtils.countPendingItems(getApplicationContext(), true) <= 0) {
                                pendingMessage = "";
                            } else {
                                pendingMessage = "Partial Data Synced. Still has pending items to be synced, Please sync again!!";
                            }
                            if (TextUtils.isEmpty(summary)) {
                                summary = "";
                            }
                            if (!TextUtils.isEmpty(pendingMessage)) {
                                Toast.makeText(getApplicationContext(), pendingMessage + " " + summary, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), syncMsg + " " + summary, Toast.LENGTH_LONG).show();
                            }
                        } else if (syncBlocked) {
                            Toast.makeText(getApplicationContext(), syncMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if ("4020".equals(code) || "4018".equals(code)) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService("activity");
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            } else {
                String summary = buildSyncSummary(someTimeAgo);
                String workflowSummary = buildWorkflowStatusSummary(someTimeAgo);
                if (!TextUtils.isEmpty(workflowSummary)) {
                    AppUtils.showWorkflowNotification(getApplicationContext(), workflowSummary);
                }
                if (summary != null && !summary.equalsIgnoreCase(workflowSummary)) {
                    AppUtils.showSyncSummaryNotification(getApplicationContext(), summary);
                }
            }
        } finally {
            if (AppUtils.isRootSyncEnabled()) {
                SyncCounter.eventCounter = 0;
                DeviceEventStore deviceEventStore = DeviceEventStore.getInstance(getApplicationContext());
                deviceEventStore.flushPendingEvents();
            }

            if (getInputData().getBoolean("login", false)) {
                Intent i = new Intent("loginInitDone");
                i.putExtra("message", syncMsg);
                if (code != null) {
                    i.putExtra("code", code);
                    i.putExtra("description", description);
                    i.putExtra("smsc", smsc);
                }
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            } else if (EffortApplication.isAppInForeground() && code != null && code.equals("5020")) {
                sendEnabled = false;
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getApplicationContext().startActivity(loginIntent);
            } else if (EffortApplication.isAppInForeground() && code != null && code.equals("4090")) {
                Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                i.putExtra("auth_required", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                System.gc();
                getApplicationContext().startActivity(i);
            } else {
                Intent i = new Intent("in.dorsanex.effortplus.SYNC_DONE");
                i.putExtra("message", syncMsg);
                if (code != null) {
                    i.putExtra("code", code);
                    i.putExtra("description", description);
                    i.putExtra("smsc", smsc);
                }
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
            settingsStore.setSetting("syncStartedAtMillis", "");
        }
    }

    public void saveLastAttemptedSyncTime() {
        String now = DateUtils2.now();

        settingsStore.setSetting("last_attempted_sync_time", now);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public ListenableWorker.Result doWork() {
        handler = new Handler(Looper.getMainLooper());
        manualSync = getInputData().getBoolean("manualSync", false);
        isFullSync = getInputData().getBoolean("fullSync", false);

        initStores(getApplicationContext());
        if (!AppUtils.isActivityRunning(getApplicationContext(), "in.dorsanex.effortplus.SyncProgressActivity")
                && (!isSyncRunning() || !AppUtils.canStartBackgroundSync(getApplicationContext()))
                || SyncCounter.activeCounter == null) {
            setForegroundAsync(new ForegroundInfo(20, AppUtils.buildSyncNotification(getApplicationContext())));
            performSync();
            AppUtils.finishSyncNotifications(getApplicationContext());
            if (settingsStore.getBoolean("showActionableWorkNotification", true)) {
                AppUtils.showActionableNotification(getApplicationContext(), true);
            }
            return Result.success();
        }
        return Result.success();
    }


    public String buildWorkflowStatusSummary(Date someTimeAgo) {
        int approvalUpdates = workFlowStatusDao.countNew(someTimeAgo);
        int approvalCleared = workFlowStatusDao.countUpdated(someTimeAgo);
        StringBuffer message = new StringBuffer();
        if (approvalUpdates > 0) {
            message.append("New workflow status: ");
            message.append(approvalUpdates);
            message.append(". ");
        }
        if (approvalCleared > 0) {
            message.append("Modified workflow status: ");
            message.append(approvalCleared);
            message.append(".");
        }
        return message.toString();
    }
}
