/*
 * Maps a form attached to a work item, holding the mapping's own local and server ids, the work's
 * and the form's ids in both forms, and flags such as dirty and followUpWork. fromJson merges a
 * server response into the stored mapping, found by server id first and then by client id, and
 * clears dirty. toContentValues stores only the local work and form ids. fromCursor rebuilds the
 * remote work and form ids through WorksDao and FormRepository. toJson sends each id in its server
 * form when known and in its client form otherwise.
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
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkAttachmentsFormMappingDto implements Serializable {

    /**
     * Local row id, written as "_id" and sent as "clientWorkFormMapId" until the server id is
     * known.
     */
    private Long clientWorkFormMapId;
    private Long remoteFormId;
    private Long remoteWorkId;
    private Long localWorkId;
    private Long localFormId;
    private Long remoteId;
    private Boolean dirty;
    private Date localCreationTime;
    private Boolean followUpWork;
    private Boolean copiedForTool;
    private Long autoCreateWorkFormConfigurationId;
    /**
     * Static and shared by all instances; fromJson reassigns it on every call, while fromCursor
     * calls FormRepository.getInstance itself.
     */
    public static FormRepository database;

    public Long getClientWorkFormMapId() {
        return clientWorkFormMapId;
    }

    public Long getLocalFormId() {
        return localFormId;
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

    public void setClientWorkFormMapId(Long clientWorkFormMapId) {
        this.clientWorkFormMapId = clientWorkFormMapId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setFollowUpWork(Boolean followUpWork) {
        this.followUpWork = followUpWork;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }


    @Override
    public String toString() {
        return "WorkAttachmentsFormMappingDto [id=" + clientWorkFormMapId + ", remoteFormId=" + remoteFormId + ", remoteWorkId=" + remoteWorkId + ", localWorkId=" + localWorkId + ", localFormId=" + localFormId + ", remoteId=" + remoteId + ", dirty=" + dirty + ", localCreationTime=" + localCreationTime + ", followUpWork=" + followUpWork + ", copiedForTool=" + copiedForTool + ", autoCreateWorkFormConfigurationId=" + autoCreateWorkFormConfigurationId + "]";
    }

    /**
     * getLong throws JSONException when "workFormMapId" is missing or not numeric, so a response
     * without the server id fails as a whole.
     */
    public static WorkAttachmentsFormMappingDto fromJson(JSONObject response, Context context) throws JSONException {
        database = FormRepository.getInstance(context);

        long remoteId = response.getLong("workFormMapId");
        WorkAttachmentFormMappingDao mappingDao = WorkAttachmentFormMappingDao.getInstance(context);
        // The stored mapping is sought by server id first, then by the client id echoed in the
        // response, and a new object is made only when both miss. For example, if server id 501 is
        // not stored yet and the response carries client id 7, row 7 is reused and gets remoteId
        // 501.
        WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto = mappingDao.getByRemoteId(remoteId);
        Long clientWorkFormMapId = AppUtils.readLong(response, "clientWorkFormMapId");
        if (workAttachmentsFormMappingDto == null && clientWorkFormMapId != null) {
            workAttachmentsFormMappingDto = mappingDao.getById(clientWorkFormMapId);
        }
        if (workAttachmentsFormMappingDto == null) {
            workAttachmentsFormMappingDto = new WorkAttachmentsFormMappingDto();
        }
        workAttachmentsFormMappingDto.dirty = false;
        workAttachmentsFormMappingDto.remoteFormId = AppUtils.readLong(response, "formId");
        workAttachmentsFormMappingDto.remoteWorkId = AppUtils.readLong(response, "workId");

        // The stored local work id is replaced by the response's "clientWorkId".
        workAttachmentsFormMappingDto.localWorkId = AppUtils.readLong(response, "clientWorkId");
        // The local form id comes from FormRepository when the server form id maps to a stored
        // form, and from "clientFormId" otherwise. For example, formId 88 stored locally as 3
        // gives 3; an unknown 88 falls back to clientFormId.
        if (workAttachmentsFormMappingDto.remoteFormId != null) {
            Long localFormId = database.getIdByRemoteId(workAttachmentsFormMappingDto.remoteFormId);
            if (localFormId != null) {
                workAttachmentsFormMappingDto.localFormId = localFormId;
            } else {
                workAttachmentsFormMappingDto.localFormId = AppUtils.readLong(response, "clientFormId");
            }
        } else {
            workAttachmentsFormMappingDto.localFormId = AppUtils.readLong(response, "clientFormId");
        }
        // Keeps the id of a stored row; only a new row takes the client id the response carries.
        if (workAttachmentsFormMappingDto.clientWorkFormMapId == null) {
            workAttachmentsFormMappingDto.clientWorkFormMapId = clientWorkFormMapId;
        }
        // Same value as the remoteId read with getLong above, now stored on the object.
        workAttachmentsFormMappingDto.remoteId = AppUtils.readLong(response, "workFormMapId");
        workAttachmentsFormMappingDto.followUpWork = AppUtils.readBoolean(response, "followUpWork");
        workAttachmentsFormMappingDto.dirty = false;
        workAttachmentsFormMappingDto.copiedForTool = AppUtils.readBoolean(response, "copiedForTool");
        workAttachmentsFormMappingDto.autoCreateWorkFormConfigurationId = AppUtils.readLong(response, "autoCreateWorkFormConfigurationId");
        return workAttachmentsFormMappingDto;
    }

    /**
     * Only local work and form ids are stored; the remote ones are not columns here and fromCursor
     * works them out again. The column names must match the table exactly as spelled.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (clientWorkFormMapId != null) values.put("_id", clientWorkFormMapId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_work_id", localWorkId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putBoolean(values, "follow_up_work", followUpWork);
        AppUtils.putBoolean(values, "copied_for_tool", copiedForTool);
        AppUtils.putLong(values, "auto_create_work_form_configuation_id", autoCreateWorkFormConfigurationId);
        return values;
    }

    /**
     * Each id is sent in its server form when known and in its client form otherwise. For example,
     * a work with no remote id and local id 15 is sent as "clientWorkId": 15.
     */
    public JSONObject toJson(Context context) {
        JSONObject result = new JSONObject();
        try {
            if (remoteId == null) {
                result.put("clientWorkFormMapId", clientWorkFormMapId);
            } else {
                result.put("workFormMapId", remoteId);
            }
            if (remoteWorkId != null) {
                result.put("workId", remoteWorkId);
            } else {
                AppUtils.putJsonLong(result, "clientWorkId", localWorkId);
            }
            if (remoteFormId != null) {
                result.put("formId", remoteFormId);
            } else {
                AppUtils.putJsonLong(result, "clientFormId", localFormId);
            }
            AppUtils.putJsonBoolean(result, "followUpWork", followUpWork);
            AppUtils.putJsonBoolean(result, "copiedForTool", copiedForTool);
            AppUtils.putJsonLong(result, "autoCreateWorkFormConfigurationId", autoCreateWorkFormConfigurationId);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Column order is local id, remote id, local work id, local form id, dirty, creation time,
     * follow-up flag, copied flag and configuration id. Each row costs two extra lookups to fill
     * the remote form and work ids.
     */
    public void fromCursor(Cursor c, Context context) {
        clientWorkFormMapId = (c.isNull(0) ? null : c.getLong(0));
        remoteId = (c.isNull(1) ? null : c.getLong(1));
        localFormId = (c.isNull(3) ? null : c.getLong(3));
        remoteFormId = FormRepository.getInstance(context).getRemoteId(localFormId);

        localWorkId = (c.isNull(2) ? null : c.getLong(2));
        remoteWorkId = WorksDao.getInstance(context).getRemoteIdById(localWorkId);

        // The boolean columns are read as text through Boolean.parseBoolean, so only "true" (in
        // any case) gives true.
        dirty = (c.isNull(4) ? null : Boolean.parseBoolean(c.getString(4)));
        localCreationTime = (c.isNull(5) ? null : DateUtils2.parseDate(c.getString(5)));
        followUpWork = (c.isNull(6) ? null : Boolean.parseBoolean(c.getString(6)));
        copiedForTool = (c.isNull(7) ? null : Boolean.parseBoolean(c.getString(7)));
        autoCreateWorkFormConfigurationId = (c.isNull(8) ? null : c.getLong(8));
    }
}
