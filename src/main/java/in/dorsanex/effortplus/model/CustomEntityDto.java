/*
 * Holds one custom entity record as it moves between the local SQLite table and the server's JSON.
 * readCursor fills it from a query row and toContentValues writes it back. fromJson merges a
 * server object into the stored record, found by remote id or by client-side id. toJson builds the
 * upload payload, pulling the form's remote id and the entity's display fields from the
 * repositories. Local ids and times sit beside their remote counterparts, and dirty marks whether
 * the record matches the server.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.FormRepository;

public class CustomEntityDto implements Serializable {
    private Long localId;
    private Long remoteId;
    private Long customEntitySpecId;
    private Long remoteFormId;
    private Long clientFormId;
    private Date localCreationTime;
    private Date localModificationTime;
    private Date remoteCreationTime;
    private Date remoteModificationTime;
    private Boolean dirty;
    private Long formSpecId;
    private Integer deleted;

    public Long getClientFormId() {
        return clientFormId;
    }

    /**
     * Adds the fields to the given map and returns it, or to a new map when null is passed, so a
     * caller can pre-fill other columns. _id is put only when a local id exists, so a record
     * without one carries no _id column at all.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "custom_entity_spec_id", customEntitySpecId);
        AppUtils.putLong(values, "client_form_id", clientFormId);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putDate(values, "remote_creation_time", remoteCreationTime);
        AppUtils.putDate(values, "remote_modification_time", remoteModificationTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putInteger(values, "deleted", deleted);

        return values;
    }

    public Long getCustomEntitySpecId() {
        return customEntitySpecId;
    }

    /**
     * Builds the upload object, or returns null when the entity's form has no remote id yet or a
     * JSON error occurs, so callers must handle null. Before a remote id exists the local id is
     * sent as clientSideId; afterwards the remote id is sent as customEntityId.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (remoteId == null) {
                json.put("clientSideId", localId);
            } else {
                json.put("customEntityId", remoteId);
            }
            if (remoteFormId != null) {
                json.put("formId", remoteFormId);
            } else {
                // The form's remote id is resolved from clientFormId and stored in the field, so
                // this call also changes the object, and a later toContentValues writes the found
                // remote_form_id. Example: clientFormId 12 mapped to remote 340 sends formId 340,
                // while no mapping returns null before any further key is added.
                FormRepository formDao = FormRepository.getInstance(context);
                remoteFormId = formDao.getRemoteId(clientFormId);
                if (remoteFormId == null) {
                    return null;
                }
                AppUtils.putJsonLong(json, "formId", remoteFormId);
            }
            AppUtils.putJsonLong(json, "customEntitySpecId", customEntitySpecId);
            // Name, number, location and last activity are not fields of this object; they are
            // read from the DAO by local id at build time, and lastActivityTime is formatted
            // through DateParser.
            CustomEntityDao entityDao = CustomEntityDao.getInstance(context);
            AppUtils.putJsonInteger(json, "deleted", deleted);
            AppUtils.putJsonString(json, "customEntityName", entityDao.getTitle(localId));
            AppUtils.putJsonString(json, "customEntityNo", entityDao.getExternalId(localId));
            AppUtils.putJsonString(json, "customEntityLocation", entityDao.getLocation(localId));
            AppUtils.putJsonString(json, "lastActivityName", entityDao.getLastActivityName(localId));
            AppUtils.putJsonString(json, "lastActivityTime", DateParser.formatDate(entityDao.getLastActivityTime(localId)));
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Reads columns by position, so the query must select them in this order: id, remote id,
     * entity spec, client form, remote form, the four times, dirty, form spec, deleted. Null
     * columns become null fields and dates are parsed from text. dirty is also text read with
     * Boolean.parseBoolean, so only "true" in any letter case reads as true.
     */
    public void readCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        customEntitySpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        clientFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        remoteFormId = cursor.isNull(4) ? null : cursor.getLong(4);
        localCreationTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        localModificationTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        remoteCreationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        remoteModificationTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        dirty = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        formSpecId = cursor.isNull(10) ? null : cursor.getLong(10);
        deleted = cursor.isNull(11)? null : cursor.getInt(11);
    }

    public void setClientFormId(Long clientFormId) {
        this.clientFormId = clientFormId;
    }

    public void setCustomEntitySpecId(Long customEntitySpecId) {
        this.customEntitySpecId = customEntitySpecId;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public void setRemoteFormId(Long remoteFormId) {
        this.remoteFormId = remoteFormId;
    }

    /**
     * Merges a server object into the matching stored record: first looked up by customEntityId,
     * then by clientSideId when present, otherwise a new object is made. Only server-side fields
     * are overwritten, so a found record keeps its localId, clientFormId, formSpecId and local
     * times, and dirty is cleared to mark it as synced.
     */
    public static CustomEntityDto fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) {
            return null;
        }
        // getLong throws JSONException when customEntityId is missing or not a number, so every
        // non-null server object must carry it; a null json returns null above.
        long remoteId = json.getLong("customEntityId");
        CustomEntityDao dao = CustomEntityDao.getInstance(context);
        CustomEntityDto dto = dao.findEntityByRemoteId(remoteId);
        if (dto == null){
            if (!json.isNull("clientSideId")){
                dto = dao.findEntity(json.getLong("clientSideId"));
            }
        }
        if (dto == null) {
            dto = new CustomEntityDto();
        }
        dto.remoteId = AppUtils.getLongOrNull(json, "customEntityId");
        dto.customEntitySpecId = AppUtils.getLongOrNull(json, "customEntitySpecId");
        dto.remoteFormId = AppUtils.getLongOrNull(json, "formId");
        dto.remoteCreationTime = AppUtils.getDateOrNull(json, "createdTime");
        dto.remoteModificationTime = AppUtils.getDateOrNull(json, "modifiedTime");
        dto.dirty = false;
        dto.deleted = AppUtils.getIntegerOrNull(json, "deleted");
        return dto;
    }

    @Override
    public String toString() {
        return "CustomEntities{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", customEntitySpecId=" + customEntitySpecId +
                ", remoteFormId=" + remoteFormId +
                ", clientFormId=" + clientFormId +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", remoteCreationTime=" + remoteCreationTime +
                ", remoteModificationTime=" + remoteModificationTime +
                ", dirty=" + dirty +
                ", formSpecId=" + formSpecId +
                ", deleted=" + deleted +
                "}";
    }
}
