/*
 * Holds the status of one work item (the action last performed, whether and when it completed, and
 * the check-in and form it used) and converts it between a database row, a server JSON object and
 * a content-values map. fromJson merges a downloaded status into the stored one, keeping an
 * unsynced local completion. toJson builds the upload payload and can decline by returning null.
 * readCursor rebuilds the object and looks up the remote work and form ids, which the row itself
 * does not hold. Local and remote ids are kept side by side so the remote one can be sent once
 * known, else the local one.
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
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import lombok.SneakyThrows;

public class WorkStatusDto implements Serializable {
    private Long localId;
    private Long localWorkId;
    private Long localFormId;
    private Long remoteWorkId;
    private Long remoteFormId;
    private Long remoteId;
    private Long workSpecId;
    private Date completionTime;
    private Boolean completed;
    private Long checkinId;
    private Boolean temporary;
    private Boolean dirty;
    private Long actionSpecId;
    private Date localCreationTime;
    private Date remoteCreationTime;
    private Date localModificationTime;
    private Date remoteModificationTime;
    private Boolean forcePerformWork;

    private Date startTime;


    @SneakyThrows
    public static WorkStatusDto fromJson(JSONObject json, Context context) {
        // The stored record is found by remote id first, then by clientWorkStatusId when given,
        // and otherwise a new object is made.
        long remoteId = json.getLong("workStatusId");
        WorkStatusStore workStatusStore = WorkStatusStore.getInstance(context);
        WorkStatusDto workStatusDto = workStatusStore.getByRemoteId(remoteId);
        Long clientSideId = AppUtils.getLongOrNull(json, "clientWorkStatusId");
        if (workStatusDto == null && clientSideId != null) {
            workStatusDto = workStatusStore.getById(clientSideId);
        }
        if (workStatusDto == null) {
            workStatusDto = new WorkStatusDto();
        }

        // From here on the server values replace the stored ones: the status is marked not
        // temporary and not dirty. When the server sends a client id, that id becomes the local
        // id, so toContentValues writes it as _id.
        workStatusDto.temporary = false;
        workStatusDto.dirty = false;
        if (clientSideId != null) {
            workStatusDto.localId = clientSideId;
        }
        workStatusDto.remoteId = remoteId;
        workStatusDto.workSpecId = AppUtils.getLongOrNull(json, "workSpecId");
        workStatusDto.actionSpecId = AppUtils.getLongOrNull(json, "workActionSpecId");

        workStatusDto.localWorkId = AppUtils.getLongOrNull(json, "clientWorkId");
        workStatusDto.remoteWorkId = AppUtils.getLongOrNull(json, "workId");
        workStatusDto.localFormId = AppUtils.getLongOrNull(json, "clientFormId");
        workStatusDto.remoteFormId = AppUtils.getLongOrNull(json, "formId");

        workStatusDto.completionTime = AppUtils.getDateOrNull(json, "completedTime");
        workStatusDto.completed = AppUtils.getBooleanOrNull(json, "completed");
        workStatusDto.remoteCreationTime = AppUtils.getDateOrNull(json, "createdTime");
        workStatusDto.remoteModificationTime = AppUtils.getDateOrNull(json, "modifiedTime");

        // The stored row is looked up again, by client id when the server sent one, else by remote
        // id, so its flags can be compared with the incoming copy.
        WorkStatusDto localWorkStatus = null;
        if (clientSideId != null) {
            localWorkStatus = workStatusStore.getById(clientSideId);
        } else if (remoteId != 00000) {
            localWorkStatus = workStatusStore.getByRemoteId(remoteId);
        }


        // A locally completed status that is not yet synced is not overwritten by an incomplete server copy
        if (localWorkStatus != null && localWorkStatus.getDirty() != null && localWorkStatus.getDirty() && localWorkStatus.getCompleted() != null && localWorkStatus.getCompleted()) {
            // Applies only when the server copy has completed null or false. Example: locally the
            // action was performed and marked completed but not yet uploaded (dirty true,
            // completed true), while the server still reports completed false. The action, form,
            // completion flag and time then come from the local row, and dirty goes back to true
            // so the completion stays pending upload.
            if (workStatusDto.completed == null || !workStatusDto.completed) {
                workStatusDto.setActionSpecId(localWorkStatus.getActionSpecId());
                workStatusDto.setLocalFormId(localWorkStatus.getLocalFormId());
                workStatusDto.setCompleted(localWorkStatus.getCompleted());
                workStatusDto.setCompletionTime(localWorkStatus.getCompletionTime());
                workStatusDto.setDirty(localWorkStatus.getDirty());
            }
        }


        // The server's check-in id is swapped for the local check-in id, which becomes null if no
        // local check-in has that remote id. When the key is absent the existing checkinId is
        // kept.
        CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
        Long remoteCheckId = AppUtils.getLongOrNull(json, "checkInId");
        if (remoteCheckId != null) {
            Long clientCheckInId = checkInLocationDao.getIdByRemoteId(remoteCheckId);
            workStatusDto.checkinId = clientCheckInId;
        }
        workStatusDto.forcePerformWork = AppUtils.getBooleanOrNull(json, "forcePerformWork");
        return workStatusDto;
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

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public Long getCheckinId() {
        return checkinId;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    /**
     * Writes the row columns. There is no column here for the remote work and form ids, since
     * readCursor derives them from the local ids. _id appears only when a local id exists. Remote
     * times go to created_time and modified_time, and local times to the local_ columns.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_work_id", localWorkId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putDate(values, "completion_time", completionTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putDate(values, "local_created_time", localCreationTime);
        AppUtils.putDate(values, "created_time", remoteCreationTime);
        AppUtils.putDate(values, "local_modified_time", localModificationTime);
        AppUtils.putDate(values, "modified_time", remoteModificationTime);
        AppUtils.putLong(values, "checkin_id", checkinId);
        AppUtils.putBoolean(values, "force_perform_work", forcePerformWork);
        return values;
    }

    public Boolean getDirty() {
        return dirty;
    }

    /**
     * Builds the upload object or returns null, either on a JSONException or when the work has a
     * local parent and is not a subtask, so callers must handle null. Remote ids are sent as
     * workId and formId when known, otherwise the client ids.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (remoteId == null) {
                json.put("clientWorkStatusId", localId);
            } else {
                json.put("workStatusId", remoteId);
            }

            WorksDao worksDao = WorksDao.getInstance(context);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // The record returned by getLatestPurpose90 for the work is nested under location when
            // one exists.
            LocationRecord locationRecord = locationsDao.getLatestPurpose90(localWorkId);
            if (locationRecord != null){
                json.put("location", locationRecord.toJson(context, 90, null));
            }

            if (worksDao.hasLocalParent(localWorkId) && !worksDao.isSubTask(localWorkId)){
                return null;
            }

            if (remoteWorkId != null) {
                json.put("workId", remoteWorkId);
            } else {
                AppUtils.putJsonLong(json, "clientWorkId", localWorkId);
            }
            if (remoteFormId != null) {
                json.put("formId", remoteFormId);
            } else {
                AppUtils.putJsonLong(json, "clientFormId", localFormId);
            }
            AppUtils.putJsonLong(json, "workSpecId", workSpecId);
            AppUtils.putJsonLong(json, "workActionSpecId", actionSpecId);
            AppUtils.putJsonBoolean(json, "completed", completed);
            AppUtils.putJsonDate(json, "completedTime", completionTime);
            // createdTime and modifiedTime are sent from the local times, while fromJson stores
            // the server's values for the same keys in the remote times.
            AppUtils.putJsonDate(json, "createdTime", localCreationTime);
            AppUtils.putJsonDate(json, "modifiedTime", localModificationTime);
            // The local check-in id is translated to the server's; no checkInId key is sent when
            // that check-in has no remote id yet.
            CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
            Long remoteCheckId = checkInLocationDao.getRemoteIdOf(checkinId);
            if (remoteCheckId != null) {
                AppUtils.putJsonLong(json, "checkInId", remoteCheckId);
            }
            // A missing flag is sent as false, so the key is always present.
            if (forcePerformWork != null) {
                AppUtils.putJsonBoolean(json, "forcePerformWork", forcePerformWork);
            } else {
                AppUtils.putJsonBoolean(json, "forcePerformWork", false);
            }
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getLocalId() {
        return localId;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public Long getLocalWorkId() {
        return localWorkId;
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

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Null counts as not completed.
     */
    public boolean isCompleted() {
        return completed == null ? false : completed;
    }

    /**
     * Reads columns by position: 0 id, 1 remote id, 2 local work, 3 local form, 4 work spec, 5
     * action spec, 6 completed, 7 completion time, 8 dirty, 9 temporary, 10 and 11 remote created
     * and modified, 12 and 13 local created and modified, 14 check-in, 15 force flag. Booleans are
     * text read with Boolean.parseBoolean, so only "true" in any letter case reads as true.
     */
    public void readCursor(Cursor cursor, Context context, DatabaseWrapper databaseWrapper) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        actionSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        localWorkId = cursor.isNull(2) ? null : cursor.getLong(2);

        // The remote work id is looked up by local work id; when a DatabaseWrapper is passed the
        // lookup goes through it, otherwise through getRemoteIdById.
        WorksDao worksDao = WorksDao.getInstance(context);
        if (databaseWrapper != null){
            remoteWorkId = worksDao.getRemoteId(databaseWrapper, localWorkId);
        }else{
            remoteWorkId = worksDao.getRemoteIdById(localWorkId);
        }

        localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        // The remote form id is resolved the same way from the local form id, choosing the lookup
        // by whether a DatabaseWrapper was given.
        FormRepository formRepository = FormRepository.getInstance(context);
        if (databaseWrapper != null){
            remoteFormId = formRepository.getRemoteIdInDb(localFormId, databaseWrapper);
        }else{
            remoteFormId = formRepository.getRemoteId(localFormId);
        }

        completed = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        completionTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        remoteCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        remoteModificationTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        temporary = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        dirty = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));

        checkinId = cursor.isNull(14) ? null : cursor.getLong(14);
        forcePerformWork = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
    }

    @Override
    public String toString() {
        return "WorkStatusDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localWorkId=" + localWorkId +
                ", localFormId=" + localFormId +
                ", workSpecId=" + workSpecId +
                ", actionSpecId=" + actionSpecId +
                ", startTime=" + startTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", completed=" + completed +
                ", completionTime=" + completionTime +
                ", remoteWorkId=" + remoteWorkId +
                ", remoteFormId=" + remoteFormId +
                ", remoteCreationTime=" + remoteCreationTime +
                ", remoteModificationTime=" + remoteModificationTime +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", checkinId=" + checkinId +
                ", forcePerformWork=" + forcePerformWork +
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

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setForcePerformWork(Boolean forcePerformWork) {
        this.forcePerformWork = forcePerformWork;
    }

    /**
     * Returns the local id, the same as getLocalId.
     */
    public Long getId() {
        return localId;
    }

    /**
     * Returns the local form id, not the remote one.
     */
    public Long getFormId() {
        return localFormId;
    }

    /** The status a work is in is the action last performed on it. */
    public Long getStatusId() {
        return actionSpecId;
    }

    public Date getCompletedTime() {
        return completionTime;
    }

    /**
     * Returns the local modification time, not the server's.
     */
    public Date getModifiedTime() {
        return localModificationTime;
    }

    public void setRemoteFormId(Long remoteFormId) {
        this.remoteFormId = remoteFormId;
    }
}
