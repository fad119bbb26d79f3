package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.WorksDao;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One run of applying a sync response, and the progress counters that the response handlers
 * (SyncResponseDao) advance while they replay the downloaded tables.
 */
public class SyncCounter {

    // Rows replayed so far in this run, under the names the handlers use.
    public static int processedCount;
    public static int count;
    public static int syncedRecordCount;
    public static int syncedCount;
    public static int syncProgress;
    public static int recordCount;
    public static int processedRecordCount;
    /** Device events flushed with the sync. */
    public static int eventCounter;
    /** Null until the first sync of this process has started processing. */
    public static Integer activeCounter;
    /** Specs of works that became actionable while a response was applied. */
    public static Set<Long> pendingWorkIds = new HashSet<>();

    private final Context context;
    private Date localSyncTime;
    private Date serverTime;
    private String languageSupport;

    public SyncCounter(Context context) {
        this.context = context;
    }

    /**
     * Starts a run: every counter back to zero and the local time of this sync taken now.
     */
    public void prepareCounter(Context context) {
        processedCount = 0;
        count = 0;
        syncedRecordCount = 0;
        syncedCount = 0;
        syncProgress = 0;
        recordCount = 0;
        processedRecordCount = 0;
        pendingWorkIds.clear();
        localSyncTime = new Date();
    }

    /**
     * Applies a downloaded sync database: its tables are replayed into the local one. The server
     * time of the sync is the moment the run started, as the download carries none.
     */
    public boolean processSync(Context context, SyncModules syncModules) {
        if (localSyncTime == null) {
            prepareCounter(context);
        }
        boolean applied = new DatabaseUpgrader(context).upgradeDatabase(context);
        if (applied) {
            serverTime = localSyncTime;
        }
        return applied;
    }

    /**
     * A sync response succeeded unless it carries a "code" other than 0 or 200; text that is not
     * a JSON object is no success.
     */
    public boolean isSuccess(String responseJson) {
        try {
            JSONObject json = new JSONObject(responseJson);
            if (json.isNull("code")) {
                return true;
            }
            int code = json.getInt("code");
            return code == 0 || code == 200;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Takes the server's time ("serverTime") and the language setting ("supportMultiLanguage")
     * from a sync response and keeps which request it answered.
     */
    public void recordResponse(Context context, String responseJson, String syncRequestId) {
        if (localSyncTime == null) {
            localSyncTime = new Date();
        }
        try {
            JSONObject json = new JSONObject(responseJson);
            Date time = json.isNull("serverTime") ? null : DateUtils2.parse(json.getString("serverTime"));
            serverTime = time != null ? time : localSyncTime;
            languageSupport = json.isNull("supportMultiLanguage") ? null : json.getString("supportMultiLanguage");
        } catch (JSONException e) {
            serverTime = localSyncTime;
        }
        ApiResponseDao.getInstance(context).saveResponse("sync_response_request_id",
                syncRequestId == null ? "" : syncRequestId);
    }

    /**
     * Keeps which request failed and with what code.
     */
    public void recordError(Context context, String syncRequestId, String errorCode) {
        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(context);
        apiResponseDao.saveResponse("sync_error_request_id", syncRequestId == null ? "" : syncRequestId);
        apiResponseDao.saveResponse("sync_error_code", errorCode == null ? "" : errorCode);
    }

    /**
     * Recomputes the actionable and relevant flags of the given works; true when there were any.
     */
    public boolean updateActionableAndRelevantFlags(Set<Long> workIds) {
        if (workIds == null || workIds.isEmpty()) {
            return false;
        }
        WorksDao.getInstance(context).updateActionableList(new ArrayList<>(workIds),
                DatabaseManager.getInstance(context).getSharedDatabase());
        return true;
    }

    public Date getLocalSyncTime() {
        return localSyncTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public String getLanguageSupport() {
        return languageSupport;
    }
}
