/*
 * Carries one work status history entry between server JSON, a database row and JSON sent back to
 * the server. fromJson merges server data into a stored entry found by remote id or client id, and
 * clears the temporary and dirty flags. It also translates the server's check-in ids into local
 * ones through the check-in DAOs. toJson goes the other way: it prefers remote ids and falls back
 * to local ones, and resolves location, check-in and draft state through other DAOs. It returns
 * null when the entry must not be sent or JSON building fails. fromCursor reads fixed column
 * positions and looks up the remote work and form ids, so toJson after fromCursor can send server
 * ids.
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
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkStatusHistoryDto implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long workSpecId;
    /**
     * Both work status ids live only in memory. toContentValues does not write them and fromCursor
     * does not read them, so they are set only by fromJson and setLocalWorkStatusId.
     */
    private Long localWorkStatusId;
    private Long remoteWorkStatusId;
    private Long localWorkId;
    /**
     * Not stored in the row: fromCursor derives it from localWorkId through WorksDao.
     */
    private Long remoteWorkId;
    private Long actionSpecId;
    private Long localFormId;
    /**
     * Not stored in the row: fromCursor derives it from localFormId through FormRepository.
     */
    private Long remoteFormId;
    private Boolean completed;
    private Date completionTime;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date localCreationTime;
    private Boolean temporary;
    private Boolean dirty;
    /**
     * Local id of a check-in row. fromJson converts the server's checkInId into it, and toJson
     * converts it back.
     */
    private Long checkinId;
    private Boolean forcePerformWork;
    private Long workCheckInId;
    private Boolean invalidateHistory;
    /**
     * Defaults to 1 when the JSON has no validity or the cursor column is null.
     */
    private Integer historyValidity;
    private Boolean isDraft;

    public static WorkStatusHistoryDto fromJson(final JSONObject jsonObject, final Context context) throws JSONException {
        // Unlike the other keys, workStatusHistoryId is required: getLong throws JSONException
        // when it is missing, and that exception leaves fromJson.
        final long remoteId = jsonObject.getLong("workStatusHistoryId");
        final WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        // Lookup order: first by remote id, then by the client id, and only then a new object.
        WorkStatusHistoryDto workStatusHistory = workStatusHistoryDao.findByRemoteId(remoteId);
        final Long localIdString = AppUtils.getNullableLong(jsonObject, "clientWorkStatusHistoryId");
        if (workStatusHistory == null && localIdString != null) {
            workStatusHistory = workStatusHistoryDao.findByIdDefault(localIdString);
        }
        if (workStatusHistory == null) {
            workStatusHistory = new WorkStatusHistoryDto();
        }
        // A client id from the server replaces localId even on an entry found by remote id. When
        // the JSON has no client id, a reused entry keeps its own id.
        if (localIdString != null) {
            workStatusHistory.localId = localIdString;
        }
        // Server data resets both flags to false, whatever the stored entry held.
        workStatusHistory.temporary = workStatusHistory.dirty = false;
        workStatusHistory.remoteId = remoteId;
        workStatusHistory.localWorkStatusId = AppUtils.getNullableLong(jsonObject, "clientWorkStatusId");
        workStatusHistory.remoteWorkStatusId = AppUtils.getNullableLong(jsonObject, "workStatusId");
        workStatusHistory.localWorkId = AppUtils.getNullableLong(jsonObject, "clientWorkId");
        workStatusHistory.remoteWorkId = AppUtils.getNullableLong(jsonObject, "workId");
        workStatusHistory.localFormId = AppUtils.getNullableLong(jsonObject, "clientFormId");
        workStatusHistory.remoteFormId = AppUtils.getNullableLong(jsonObject, "formId");
        workStatusHistory.workSpecId = AppUtils.getNullableLong(jsonObject, "workSpecId");
        workStatusHistory.actionSpecId = AppUtils.getNullableLong(jsonObject, "workActionSpecId");
        workStatusHistory.completed = AppUtils.getNullableBoolean(jsonObject, "completed");
        workStatusHistory.completionTime = AppUtils.getNullableDate(jsonObject, "completedTime");
        workStatusHistory.createdBy = AppUtils.getNullableLong(jsonObject, "createdBy");
        workStatusHistory.modifiedBy = AppUtils.getNullableLong(jsonObject, "modifiedBy");
        // The key is read as spelled here. toJson writes the same key, but fills it from
        // localCreationTime rather than createdTime.
        workStatusHistory.createdTime = AppUtils.getNullableDate(jsonObject, "workStatuHistoryCreatedTime");
        final CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
        final Long remoteCheckInId = AppUtils.getNullableLong(jsonObject, "checkInId");
        // checkinId changes only when the JSON has a checkInId. It then becomes whatever local id
        // CheckInLocationDao maps it to. Otherwise a reused entry keeps its stored value.
        if (remoteCheckInId != null) {
            workStatusHistory.checkinId = checkInLocationDao.getIdByRemoteId(remoteCheckInId);
        }
        workStatusHistory.forcePerformWork = AppUtils.getNullableBoolean(jsonObject, "forcePerformWork");
        // Same pattern for the work check-in: the server id is mapped through
        // CheckInOutLocationDao.getIdIfExists, and the field is left as it was when the key is
        // absent.
        if (AppUtils.getNullableLong(jsonObject, "workCheckInId") != null) {
            final CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
            workStatusHistory.workCheckInId = checkInOutLocationDao.getIdIfExists(AppUtils.getNullableLong(jsonObject, "workCheckInId"));
        }
        // Missing keys fall back to false and 1, the same defaults fromCursor uses for null
        // columns.
        workStatusHistory.invalidateHistory = AppUtils.getBooleanOrDefault(jsonObject, "invalidateHistory", false);
        workStatusHistory.historyValidity = AppUtils.getIntOrDefault(jsonObject, "validity", 1);
        workStatusHistory.isDraft = AppUtils.getNullableBoolean(jsonObject, "isDraft");
        return workStatusHistory;
    }

    public void setForcePerformWork(Boolean forcePerformWork) {
        this.forcePerformWork = forcePerformWork;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setLocalWorkStatusId(Long localWorkStatusId) {
        this.localWorkStatusId = localWorkStatusId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setWorkCheckInId(Long workCheckInId) {
        this.workCheckInId = workCheckInId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    /**
     * Fills the given or a new ContentValues and returns it. Remote work and form ids and both
     * work status ids are not written here. _id is added only for a known local id.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "remote_id", remoteId);
        AppUtils.putLong(contentValues, "local_work_id", localWorkId);
        AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
        AppUtils.putLong(contentValues, "action_spec_id", actionSpecId);
        AppUtils.putLong(contentValues, "local_form_id", localFormId);
        AppUtils.putBoolean(contentValues, "completed", completed);
        AppUtils.putDate(contentValues, "completion_time", completionTime);
        AppUtils.putBoolean(contentValues, "dirty", dirty);
        AppUtils.putBoolean(contentValues, "temporary", temporary);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "local_created_time", localCreationTime);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putLong(contentValues, "checkin_id", checkinId);
        AppUtils.putBoolean(contentValues, "force_perform_work", forcePerformWork);
        AppUtils.putLong(contentValues, "work_checkin_id", workCheckInId);
        AppUtils.putBoolean(contentValues, "invalidate_work_history", invalidateHistory);
        AppUtils.putInt(contentValues, "validity", historyValidity);
        AppUtils.putBoolean(contentValues, "isDraft", isDraft);
        return contentValues;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns null in two cases: the entry belongs to a local work that has a local parent and is
     * not a sub-task, or a JSONException occurs. Callers must treat null as nothing to send.
     */
    public JSONObject toJson(final Context context) {
        final JSONObject json = new JSONObject();
        final FormRepository formRepository = FormRepository.getInstance(context);
        try {
            // Exactly one id is sent. Example: localId 7 with remoteId null gives
            // clientWorkStatusHistoryId 7; once a remote id 90 exists, only workStatusHistoryId 90
            // is sent.
            if (remoteId == null) {
                json.put("clientWorkStatusHistoryId", localId);
            } else {
                json.put("workStatusHistoryId", remoteId);
            }
            WorksDao worksDao = WorksDao.getInstance(context);
            // This check comes after the id is put, but the partly built JSON is dropped along
            // with the null return.
            if (worksDao.hasLocalParent(localWorkId) && !worksDao.isSubTask(localWorkId)) {
                return null;
            }
            // The remote work id is preferred; the local id is sent under the client key only when
            // no remote id is known.
            if (remoteWorkId != null) {
                json.put("workId", remoteWorkId);
            } else {
                AppUtils.putNullableLong(json, "clientWorkId", localWorkId);
            }
            // The same preference applies to the form id.
            if (remoteFormId != null) {
                json.put("formId", remoteFormId);
            } else {
                AppUtils.putNullableLong(json, "clientFormId", localFormId);
            }
            AppUtils.putNullableLong(json, "workSpecId", workSpecId);
            AppUtils.putNullableLong(json, "workActionSpecId", actionSpecId);
            AppUtils.putNullableBoolean(json, "completed", completed);
            AppUtils.putNullableDate(json, "completedTime", completionTime);
            // The created time sent is the local creation time. The createdTime field from the
            // server is not sent back.
            AppUtils.putNullableDate(json, "workStatuHistoryCreatedTime", localCreationTime);
            final LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Attaches the latest location record that LocationsDao returns for this entry's local
            // id. The same value 13 is passed on to the record's toJson.
            final LocationRecord locationRecord = locationsDao.getLatestPurpose13Default(localId);
            if (locationRecord != null) {
                json.put("location", locationRecord.toJson(context, 13, null));
            }
            final CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
            // A check-in is sent only when the local check-in row already has a remote id;
            // otherwise the key is left out.
            final Long remoteCheckInId = checkInLocationDao.getRemoteIdOf(checkinId);
            if (remoteCheckInId != null) {
                AppUtils.putNullableLong(json, "checkInId", remoteCheckInId);
            }
            // A null forcePerformWork is sent as false, so the key is always present.
            if (forcePerformWork != null) {
                AppUtils.putNullableBoolean(json, "forcePerformWork", forcePerformWork);
            } else {
                AppUtils.putNullableBoolean(json, "forcePerformWork", false);
            }
            // The work check-in follows the same rule: it is sent only when the local row maps to
            // a remote id.
            if (workCheckInId != null) {
                final CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
                final Long remoteCheckIn = checkInOutLocationDao.getRemoteId(workCheckInId);
                if (remoteCheckIn != null) {
                    AppUtils.putNullableLong(json, "workCheckInId", remoteCheckIn);
                }
            }
            AppUtils.putNullableInt(json, "validity", historyValidity);
            // isDraft is taken from FormRepository for the local form id, not from the isDraft
            // field.
            if (formRepository.isDraftById(this.localFormId)) {
                AppUtils.putNullableBoolean(json, "isDraft", true);
            } else {
                AppUtils.putNullableBoolean(json, "isDraft", false);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getId() {
        return localId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getRemoteWorkId() {
        return remoteWorkId;
    }

    public Long getWorkCheckInId() {
        return workCheckInId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Column positions expected: 0 id, 1 remote id, 2 local work id, 3 action spec id, 4 work spec
     * id, 5 local form id, 6 completed, 7 completion time, 8 dirty, 9 temporary, 10 created by, 11
     * modified by, 12 created time, 13 local created time, 14 check-in id, 15 force perform work,
     * 16 work check-in id, 17 invalidate history, 18 validity, 19 draft.
     */
    public void fromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        actionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        localWorkId = cursor.isNull(2) ? null : cursor.getLong(2);
        // Each row costs a WorksDao lookup, and the lookup receives localWorkId even when it is
        // null.
        remoteWorkId = WorksDao.getInstance(context).getRemoteIdById(localWorkId);
        localFormId = cursor.isNull(5) ? null : cursor.getLong(5);
        // The same per-row lookup is done for the form, through FormRepository.
        remoteFormId = FormRepository.getInstance(context).getRemoteId(localFormId);
        completed = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        completionTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        createdBy = cursor.isNull(10) ? null : cursor.getLong(10);
        modifiedBy = cursor.isNull(11) ? null : cursor.getLong(11);
        createdTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localCreationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        temporary = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        dirty = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        checkinId = cursor.isNull(14) ? null : cursor.getLong(14);
        forcePerformWork = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
        workCheckInId = cursor.isNull(16) ? null : cursor.getLong(16);
        // These three columns get defaults instead of null: invalidateHistory false,
        // historyValidity 1, isDraft false.
        invalidateHistory = cursor.isNull(17) ? false : Boolean.parseBoolean(cursor.getString(17));
        historyValidity = cursor.isNull(18) ? 1 : cursor.getInt(18);
        isDraft = cursor.isNull(19) ? false : Boolean.parseBoolean(cursor.getString(19));
    }

    @Override
    public String toString() {
        return "WorkStatusHistoryDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", localWorkStatusId=" + localWorkStatusId +
                ", remoteWorkStatusId=" + remoteWorkStatusId +
                ", localWorkId=" + localWorkId +
                ", remoteWorkId=" + remoteWorkId +
                ", actionSpecId=" + actionSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", completed=" + completed +
                ", completionTime=" + completionTime +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", localCreationTime=" + localCreationTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", checkinId=" + checkinId +
                ", forcePerformWork=" + forcePerformWork +
                ", workCheckInId=" + workCheckInId +
                ", invalidateHistory=" + invalidateHistory +
                ", historyValidity=" + historyValidity +
                ", isDraft=" + isDraft +
                '}';
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Returns the local form id, the same value as getLocalFormId and getLocalFormHistoryId.
     */
    public Long getFormId() {
        return localFormId;
    }

    /** The local id of the form saved with this history entry. */
    public Long getLocalFormHistoryId() {
        return localFormId;
    }

    /**
     * Returns the completion time, the same value as getCompletionTime.
     */
    public Date getStatusDate() {
        return completionTime;
    }

    public void setDraft(Boolean isDraft) {
        this.isDraft = isDraft;
    }
}
