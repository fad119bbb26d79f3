/*
 * Converts an entities row between server JSON, ContentValues and a Cursor, and ties each server
 * record to its local row. fromJson resolves the local id first, so saving a record the device
 * already holds writes to its existing row through _id. Records built from the server are marked
 * not dirty. setDirty, setLocallyCreated and setLocal all set that same flag, and isDirty and
 * isLocallyModified both read it. loadFromCursor expects _id at position 0 and reads seventeen
 * columns, one fewer than toContentValues can write.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.EntityDao;

/**
 * One record of a list (an entity of an entity spec), stored in the entities table; its field
 * values live in entity_fields under its local id. The entity id is the local id, the server
 * entity id the remote one. Columns are read by position in the order of toContentValues.
 */
public class EntityRecord implements Serializable {
    /**
     * Row key in entities; fromJson fills it from the map or a stored row, and setEntityId and
     * setId both overwrite it.
     */
    private Long localId;
    private Long remoteId;
    private Long entitySpecId;
    private String externalId;
    private String title;
    private Long employeeId;
    private Long parentRecordId;
    private Integer status;
    private Boolean visible;
    /**
     * Set from the server's deleted key or through setDeleted and setActive, which write opposite
     * senses.
     */
    private Boolean deleted;
    private Boolean dirty;
    private Boolean selectedTag;
    private Boolean expiredLinks;
    /**
     * Local times are filled only through setters or a stored row; fromJson sets only the remote
     * ones, from createdTime and modifiedTime.
     */
    private Date localCreationTime;
    private Date localModificationTime;
    private Date remoteCreationTime;
    private Date remoteModificationTime;

    /**
     * Builds a record from server JSON. The local id is taken from localIds, the remote-to-local
     * id map filled during this sync, and else from the stored row with the same remote id.
     */
    public static EntityRecord fromJson(JSONObject jsonObject, Context context, HashMap<Long, Long> localIds, EntityDao entityDao) {
        EntityRecord record = new EntityRecord();
        record.remoteId = AppUtils.optLong(jsonObject, "entityId");
        // With no entityId in the JSON no lookup happens and localId stays null, so
        // toContentValues writes no _id.
        if (record.remoteId != null) {
            // A null map counts as a miss. With remote id 42 and a map holding 42 to 7, the local
            // id is 7 and the database is not touched.
            record.localId = localIds == null ? null : localIds.get(record.remoteId);
            if (record.localId == null) {
                // Reached only on a miss, so entityDao must be non-null whenever the map lacks the
                // id. With an empty map and a stored row of remote id 42 and local id 9, the
                // result is 9; with no stored row, localId stays null.
                EntityRecord stored = entityDao.getEntityRecordByRemoteId(record.remoteId);
                record.localId = stored == null ? null : stored.localId;
            }
        }
        record.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");
        record.externalId = AppUtils.optString(jsonObject, "externalId");
        record.title = AppUtils.optString(jsonObject, "title");
        record.employeeId = AppUtils.optLong(jsonObject, "employeeId");
        record.parentRecordId = AppUtils.optLong(jsonObject, "parentEntityId");
        record.status = AppUtils.optInteger(jsonObject, "status");
        record.visible = AppUtils.optBoolean(jsonObject, "visible");
        record.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        record.remoteCreationTime = AppUtils.optDate(jsonObject, "createdTime");
        record.remoteModificationTime = AppUtils.optDate(jsonObject, "modifiedTime");
        // The server copy holds no local changes; selectedTag, expiredLinks and both local times
        // are not set here and stay null.
        record.dirty = false;
        return record;
    }

    /**
     * Fills the given ContentValues, or a new one when values is null, and returns it; _id is put
     * only when localId is known.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putString(values, "externalId", externalId);
        AppUtils.putString(values, "title", title);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putLong(values, "parent_record_id", parentRecordId);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putBoolean(values, "visible", visible);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "selected_tag", selectedTag);
        AppUtils.putBoolean(values, "expired_links", expiredLinks);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putDate(values, "remote_creation_time", remoteCreationTime);
        AppUtils.putDate(values, "remote_modification_time", remoteModificationTime);
        // The title goes to both title and list_identifier. loadFromCursor stops at position 16,
        // so list_identifier is never read back and title comes only from position 4.
        AppUtils.putString(values, "list_identifier", title);
        return values;
    }

    public void loadFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        entitySpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        externalId = cursor.getString(3);
        title = cursor.getString(4);
        employeeId = cursor.isNull(5) ? null : cursor.getLong(5);
        parentRecordId = cursor.isNull(6) ? null : cursor.getLong(6);
        status = cursor.isNull(7) ? null : cursor.getInt(7);
        // parseBoolean is true only for the text "true" in any case, so each of the five flags
        // comes back true only when its stored column reads that way; a NULL column stays null.
        visible = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        deleted = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        selectedTag = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        expiredLinks = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        localCreationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        localModificationTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        remoteCreationTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        remoteModificationTime = cursor.isNull(16) ? null : DateUtils2.parseDate(cursor.getString(16));
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getEntityId() {
        return localId;
    }

    public void setEntityId(Long localId) {
        this.localId = localId;
    }

    public void setId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getServerEntityId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Long getEntitySpecId() {
        return entitySpecId;
    }

    public Long getSpecId() {
        return entitySpecId;
    }

    public void setEntitySpecId(Long entitySpecId) {
        this.entitySpecId = entitySpecId;
    }

    public void setReference(String externalId) {
        this.externalId = externalId;
    }

    public String getTagName() {
        return title;
    }

    public void setName(String title) {
        this.title = title;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setParentRecordId(Long parentRecordId) {
        this.parentRecordId = parentRecordId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setActive(boolean active) {
        // Stores the opposite of active: setActive(false) sets deleted to true and setActive(true)
        // sets it to false.
        this.deleted = !active;
    }

    public boolean isDirty() {
        // A null flag counts as false, so a record whose dirty was never set reads as clean.
        return dirty != null && dirty;
    }

    public boolean isLocallyModified() {
        return isDirty();
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocallyCreated(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocal(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean isSelectedTag() {
        // Returns Boolean but never null: a null selectedTag gives false.
        return selectedTag != null && selectedTag;
    }

    public void setSelected(Boolean selectedTag) {
        this.selectedTag = selectedTag;
    }

    public void setExpiredLinks(Boolean expiredLinks) {
        this.expiredLinks = expiredLinks;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public Date getRemoteCreationTime() {
        return remoteCreationTime;
    }

    public void setRemoteCreationTime(Date remoteCreationTime) {
        this.remoteCreationTime = remoteCreationTime;
    }
}
