/*
 * Represents one start-work/stop-work session on the device and keeps it in step with the server.
 * fromJson merges a server record into the matching local record, found by remote id and then by
 * the clientSideId the device sent earlier. It also converts form ids from remote to local and
 * recomputes the dirty flag from which start (purpose 50) and stop (purpose 60) locations exist
 * only locally. toJson does the reverse for upload: it chooses between id and clientSideId and
 * attaches the purpose 50 and 60 location records. toContentValues and readFromCursor store and
 * load the row by column name and by position.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;

public class StartWorkStopWorkLocation implements Serializable {
    /**
     * Local database row id; toJson sends it as clientSideId while remoteId is still null.
     */
    private Long localId;
    private Long remoteId;
    protected Date startWorkTime;
    private Long startWorkLocationId;
    private Long startWorkReasonId;
    private String startWorkReason;
    protected Date stopWorkTime;
    private Long stopWorkLocationId;
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * Whether the record still needs upload. fromJson recomputes it, setDirty and setUploaded set
     * it directly, and readFromCursor leaves it null for a NULL column.
     */
    private Boolean dirty;
    /**
     * When this is 1, toJson passes startWorkTime into the start location's JSON; toJson sends 0
     * when it is null but a start time exists.
     */
    private Integer autoStartWork;
    private Integer autoStopWork;
    private Long startWorkMediaId;
    private String localMediaPath;
    private Long signInFormId;
    private Long signOutFormId;

    /**
     * Throws JSONException when id is missing, because it uses getLong. A server record is matched
     * first by remote id and then by a non-null clientSideId, and a blank record is made only when
     * both miss. A matched record keeps localId, localMediaPath and any other field the JSON does
     * not overwrite.
     */
    public static StartWorkStopWorkLocation fromJson(JSONObject jsonObject, Context context) throws JSONException {
        long remoteId = jsonObject.getLong("id");
        StartWorkStopWorkDao dao = StartWorkStopWorkDao.getInstance(context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        StartWorkStopWorkLocation startWorkStopWorkLocation = dao.getByRemoteId(remoteId);
        if (startWorkStopWorkLocation == null && !jsonObject.isNull("clientSideId")) {
            startWorkStopWorkLocation = dao.getById(jsonObject.getLong("clientSideId"));
        }
        if (startWorkStopWorkLocation == null) {
            startWorkStopWorkLocation = new StartWorkStopWorkLocation();
        }

        startWorkStopWorkLocation.remoteId = remoteId;
        startWorkStopWorkLocation.startWorkTime = AppUtils.getJsonDate(jsonObject, "startWorkLocationTime");
        startWorkStopWorkLocation.startWorkLocationId = AppUtils.getJsonLong(jsonObject, "startWorkLocationId");
        startWorkStopWorkLocation.startWorkReasonId = AppUtils.getJsonLong(jsonObject, "startWorkReasonId");
        startWorkStopWorkLocation.startWorkReason = AppUtils.getJsonString(jsonObject, "startWorkReason");
        startWorkStopWorkLocation.locationCreatedTime = AppUtils.getJsonDate(jsonObject, "clientCreatedTime");
        startWorkStopWorkLocation.locationModifiedTime = AppUtils.getJsonDate(jsonObject, "clientModifiedTime");
        startWorkStopWorkLocation.serverCreationTime = AppUtils.getJsonDate(jsonObject, "serverCreationTime");
        startWorkStopWorkLocation.serverModifiedTime = AppUtils.getJsonDate(jsonObject, "serverModifiedTime");
        startWorkStopWorkLocation.autoStartWork = AppUtils.getJsonInteger(jsonObject, "autoStartWork");
        // Stop fields change only when the server sends a stop time. Otherwise a stop recorded
        // locally stays as it was, and the dirty check below relies on that.
        Date stopWorkLocationTime = AppUtils.getJsonDate(jsonObject, "stopWorkLocationTime");
        if (stopWorkLocationTime != null) {
            startWorkStopWorkLocation.stopWorkTime = stopWorkLocationTime;
            startWorkStopWorkLocation.stopWorkLocationId = AppUtils.getJsonLong(jsonObject, "stopWorkLocationId");
            startWorkStopWorkLocation.autoStopWork = AppUtils.getJsonInteger(jsonObject, "autoStopWork");
        }
        startWorkStopWorkLocation.startWorkMediaId = AppUtils.getJsonLong(jsonObject, "startWorkMediaId");
        // Still dirty when a local start (50) or stop (60) location is missing on the server side
        boolean hasUnsentStopLocation = false;
        boolean hasUnsentStartLocation = false;
        // Because of the else branch, the purpose 60 check runs only when the server already has a
        // start location id; when both ids are missing, only the purpose 50 check is made.
        if (AppUtils.getJsonLong(jsonObject, "startWorkLocationId") == null) {
            hasUnsentStartLocation = (locationsDao.hasPurposeForId(50, startWorkStopWorkLocation.getLocalId()));
        } else if (AppUtils.getJsonLong(jsonObject, "stopWorkLocationId") == null) {
            hasUnsentStopLocation = (locationsDao.hasPurposeForId(60, startWorkStopWorkLocation.getLocalId()));
        }
        // The last term is true when stopWorkTime is set locally but the server sent no stop time.
        // For example, a session stopped on the device that the server still shows as open stays
        // dirty. A server record carrying stopWorkLocationTime clears that term, but the record
        // can still be dirty from a location check above.
        startWorkStopWorkLocation.dirty = hasUnsentStartLocation || hasUnsentStopLocation || (!(startWorkStopWorkLocation.stopWorkTime == null || stopWorkLocationTime != null));
        // Server form ids are turned into local ids through the form repository; when the key is
        // absent, the previous local id is kept.
        if (AppUtils.getJsonLong(jsonObject, "signInFormId") != null)
            startWorkStopWorkLocation.signInFormId = formRepository.getIdByRemoteId(AppUtils.getJsonLong(jsonObject, "signInFormId"));
        if (AppUtils.getJsonLong(jsonObject, "signOutFormId") != null)
            startWorkStopWorkLocation.signOutFormId = formRepository.getIdByRemoteId(AppUtils.getJsonLong(jsonObject, "signOutFormId"));
        return startWorkStopWorkLocation;
    }

    public void setStartWorkReasonId(Long startWorkReasonId) {
        this.startWorkReasonId = startWorkReasonId;
    }

    public void setStartWorkTime(Date startWorkTime) {
        this.startWorkTime = startWorkTime;
    }

    public void setStopWorkTime(Date stopWorkTime) {
        this.stopWorkTime = stopWorkTime;
    }

    /**
     * _id and the sign-in and sign-out form ids are put only when set. An update built from these
     * values therefore leaves those stored columns unchanged instead of writing null.
     */
    public ContentValues toContentValues(final ContentValues contentValues) {
        ContentValues cv = contentValues;
        if (cv == null) cv = new ContentValues();
        if (localId != null) cv.put("_id", localId);
        AppUtils.putLong(cv, "remote_id", remoteId);
        AppUtils.putDate(cv, "start_work_time", startWorkTime);
        AppUtils.putLong(cv, "start_work_loction_id", startWorkLocationId);
        AppUtils.putLong(cv, "start_work_reason_id", startWorkReasonId);
        AppUtils.putString(cv, "start_work_reason", startWorkReason);
        AppUtils.putDate(cv, "stop_work_time", stopWorkTime);
        AppUtils.putLong(cv, "stop_work_location_id", stopWorkLocationId);
        AppUtils.putDate(cv, "location_created_time", locationCreatedTime);
        AppUtils.putDate(cv, "location_modified_time", locationModifiedTime);
        AppUtils.putDate(cv, "server_creation_time", serverCreationTime);
        AppUtils.putDate(cv, "server_modified_time", serverModifiedTime);
        AppUtils.putBoolean(cv, "dirty", dirty);
        AppUtils.putInteger(cv, "auto_start_work", autoStartWork);
        AppUtils.putInteger(cv, "auto_stop_work", autoStopWork);
        AppUtils.putLong(cv, "start_work_media_id", startWorkMediaId);
        AppUtils.putString(cv, "local_media_path", localMediaPath);
        if (signInFormId != null)
            AppUtils.putLong(cv, "sign_in_form_id", signInFormId);
        if (signOutFormId != null)
            AppUtils.putLong(cv, "sign_out_form_id", signOutFormId);
        return cv;
    }

    /**
     * Returns null if any JSONException occurs, so callers must handle a missing payload.
     */
    public JSONObject toJson(Context context) {
        final JSONObject json = new JSONObject();
        SettingsStore.getInstance(context);
        try {
            // A record not yet known to the server is identified by its local id; fromJson later
            // uses that clientSideId to match the reply to this row.
            if(remoteId == null){
                json.put("clientSideId", localId);
            }else {
                json.put("id", remoteId);
            }
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Both location lookups are keyed by localId, and each record is attached only when
            // one is found.
            LocationRecord startLocation = locationsDao.getLatestPurpose50(localId);
            LocationRecord stopLocation = locationsDao.getLatestPurpose60(localId);
            if (startLocation != null) {
                // For autoStartWork 1, the session start time is passed to the location's toJson;
                // for any other value, or null, null is passed.
                if (autoStartWork != null && autoStartWork == 1)
                    json.put("startWorkLocation", startLocation.toJson(context, 50,startWorkTime));
                else
                    json.put("startWorkLocation", startLocation.toJson(context, 50,null));
            }
            AppUtils.putJsonLong(json, "startWorkLocationId", startWorkLocationId);
            AppUtils.putJsonLong(json, "startWorkReasonId", startWorkReasonId);
            AppUtils.putJsonString(json, "startWorkReason", startWorkReason);
            AppUtils.putJsonDate(json, "startWorkLocationTime", startWorkTime);
            if (stopLocation != null) {
                if (autoStopWork != null && autoStopWork == 1)
                    json.put("stopWorkLocaton", stopLocation.toJson(context, 60,stopWorkTime));
                else
                    json.put("stopWorkLocaton", stopLocation.toJson(context, 60,null));
            }
            AppUtils.putJsonLong(json, "stopWorkLocationId", stopWorkLocationId);
            AppUtils.putJsonDate(json, "stopWorkLocationTime", stopWorkTime);
            AppUtils.putJsonDate(json, "clientCreatedTime", locationCreatedTime);
            AppUtils.putJsonDate(json, "clientModifiedTime", locationModifiedTime);
            // autoStartWork falls back to 0 when it is unset but a start time exists, and is left
            // out when both are null; autoStopWork below follows the same rule with the stop time.
            if (autoStartWork != null)
                AppUtils.putJsonInteger(json, "autoStartWork", autoStartWork);
            else if (startWorkTime != null)
                AppUtils.putJsonInteger(json, "autoStartWork", 0);
            if (autoStopWork != null)
                AppUtils.putJsonInteger(json, "autoStopWork", autoStopWork);
            else if (stopWorkTime != null)
                AppUtils.putJsonInteger(json, "autoStopWork", 0);
            AppUtils.putJsonLong(json, "startWorkMediaId", startWorkMediaId);
            FormRepository formRepository = FormRepository.getInstance(context);
            // Form ids are sent as server ids when the repository returns one; otherwise the local
            // id is sent as it is.
            if (formRepository.getRemoteId(signInFormId) != null)
                AppUtils.putJsonLong(json, "signInFormId", formRepository.getRemoteId(signInFormId));
            else
                AppUtils.putJsonLong(json, "signInFormId", signInFormId);
            if (formRepository.getRemoteId(signOutFormId) != null)
                AppUtils.putJsonLong(json, "signOutFormId", formRepository.getRemoteId(signOutFormId));
            else
                AppUtils.putJsonLong(json, "signOutFormId", signOutFormId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public Long getLocalId() {
        return localId;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getSignInFormId() {
        return signInFormId;
    }

    public Long getSignOutFormId() {
        return signOutFormId;
    }

    public Long getStartWorkLocationId() {
        return startWorkLocationId;
    }

    public Date getStartWorkTime() {
        return startWorkTime;
    }

    public Long getStopWorkLocationId() {
        return stopWorkLocationId;
    }

    public Date getStopWorkTime() {
        return stopWorkTime;
    }

    /**
     * Reads columns by fixed position 0 to 18, so the query projection must keep that order.
     * Column 11 feeds dirty and column 12 feeds serverModifiedTime. A NULL dirty column stays null
     * rather than becoming false.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        startWorkTime = cursor.isNull(2) ? null : DateUtils2.parse(cursor.getString(2));
        startWorkLocationId = cursor.isNull(3) ? null : cursor.getLong(3);
        startWorkReasonId = cursor.isNull(4) ? null : cursor.getLong(4);
        startWorkReason = cursor.isNull(5) ? null : cursor.getString(5);
        stopWorkTime = cursor.isNull(6) ? null : DateUtils2.parse(cursor.getString(6));
        stopWorkLocationId = cursor.isNull(7) ? null : cursor.getLong(7);
        locationCreatedTime = cursor.isNull(8) ? null : DateUtils2.parse(cursor.getString(8));
        locationModifiedTime = cursor.isNull(9) ? null : DateUtils2.parse(cursor.getString(9));
        serverCreationTime = cursor.isNull(10) ? null : DateUtils2.parse(cursor.getString(10));
        serverModifiedTime = cursor.isNull(12) ? null : DateUtils2.parse(cursor.getString(12));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        autoStartWork = cursor.isNull(13) ? null : cursor.getInt(13);
        autoStopWork = cursor.isNull(14) ? null : cursor.getInt(14);
        startWorkMediaId = cursor.isNull(15) ? null : cursor.getLong(15);
        localMediaPath = cursor.isNull(16) ? null : cursor.getString(16);
        signInFormId = cursor.isNull(17) ? null : cursor.getLong(17);
        signOutFormId = cursor.isNull(18) ? null : cursor.getLong(18);
    }

    public void setAutoStartWork(Integer autoStartWork) {
        this.autoStartWork = autoStartWork;
    }

    public void setAutoStopWork(Integer autoStopWork) {
        this.autoStopWork = autoStopWork;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public void setLocationCreatedTime(Date locationCreatedTime) {
        this.locationCreatedTime = locationCreatedTime;
    }

    @Override
    public String toString() {
        return "StartWorkStopWorkLocation{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", startWorkTime=" + startWorkTime +
                ", startWorkLocationId=" + startWorkLocationId +
                ", startWorkReasonId=" + startWorkReasonId +
                ", startWorkReason='" + startWorkReason + '\'' +
                ", stopWorkTime=" + stopWorkTime +
                ", stopWorkLocationId=" + stopWorkLocationId +
                ", locationCreatedTime=" + locationCreatedTime +
                ", locationModifiedTime=" + locationModifiedTime +
                ", serverCreationTime=" + serverCreationTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", autoStartWork=" + autoStartWork +
                ", autoStopWork=" + autoStopWork +
                ", startWorkMediaId=" + startWorkMediaId +
                ", localMediaPath='" + localMediaPath + '\'' +
                ", signInFormId='" + signInFormId + '\'' +
                ", signOutFormId='" + signOutFormId + '\'' +
                '}';
    }

    public void setLocationModifiedTime(Date locationModifiedTime) {
        this.locationModifiedTime = locationModifiedTime;
    }

    public void setServerModifiedTime(Date serverModifiedTime) {
        this.serverModifiedTime = serverModifiedTime;
    }

    public void setSignInFormId(Long signInFormId) {
        this.signInFormId = signInFormId;
    }

    public void setSignOutFormId(Long signOutFormId) {
        this.signOutFormId = signOutFormId;
    }

    public void setStartWorkMediaId(Long startWorkMediaId) {
        this.startWorkMediaId = startWorkMediaId;
    }

    public void setStartWorkReason(String startWorkReason) {
        this.startWorkReason = startWorkReason;
    }

    /**
     * Returns the same value as getLocalId; setStartTime, setMediaId and the other short-named
     * methods below likewise write the same fields as their longer-named counterparts.
     */
    public Long getId() {
        return localId;
    }

    public Date getStartTime() {
        return startWorkTime;
    }

    public void setStartTime(Date startTime) {
        this.startWorkTime = startTime;
    }

    public Date getStopTime() {
        return stopWorkTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopWorkTime = stopTime;
    }

    public void setMediaId(Long mediaId) {
        this.startWorkMediaId = mediaId;
    }

    public void setMediaPath(String mediaPath) {
        this.localMediaPath = mediaPath;
    }

    /** An uploaded selfie changes the record's media id, so the record is due for sync. */
    public void setUploaded(boolean uploaded) {
        // The flag is stored as given: passing true marks the record dirty and passing false
        // clears it.
        this.dirty = uploaded;
    }

    /**
     * The upload time becomes locationModifiedTime, which toJson sends as clientModifiedTime and
     * toContentValues stores as location_modified_time.
     */
    public void setUploadedTime(Date uploadedTime) {
        this.locationModifiedTime = uploadedTime;
    }
}
