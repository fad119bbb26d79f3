/*
 * Converts one list-record field value between server JSON, an entity_fields row and its callers.
 * fromJson fills only the remote value, and finds the stored record it belongs to through
 * EntityDao. toContentValues and load share the column order 0 to 7. getValue and setValue work on
 * the local value, getSecondaryValue and setTextValue on the remote one, and getName returns the
 * list identifier.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.EntityDao;

/**
 * One field value of a list record, stored in the entity_fields table under the record's local
 * id. The value is the local value (for reference fields a local row id); the secondary value is
 * the remote one. Columns are read by position in the order of toContentValues.
 */
public class AssignmentRecord implements Serializable {
    private Long id;
    private Long localEntityId;
    private Long entityId;
    private Long entitySpecId;
    private Long fieldSpecId;
    private String localValue;
    private String remoteValue;
    private String listIdentifier;

    /**
     * Builds a field value from server JSON. Its record is found by the remote entity id; a value
     * sent without one belongs to the record whose temporary id resolved to localEntityId.
     */
    public static AssignmentRecord fromJson(JSONObject jsonObject, Context context, Long localEntityId) {
        AssignmentRecord record = new AssignmentRecord();
        record.entityId = AppUtils.optLong(jsonObject, "entityId");
        // The caller's id is the default; a matching stored record replaces it below.
        record.localEntityId = localEntityId;
        // When the remote entity id matches a stored record, that record's local id wins. An
        // unknown remote id keeps the caller's id, and so does JSON with no entityId.
        if (record.entityId != null) {
            EntityRecord entity = EntityDao.getInstance(context).getEntityRecordByRemoteId(record.entityId);
            record.localEntityId = entity == null ? localEntityId : entity.getLocalId();
        }
        record.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");
        record.fieldSpecId = AppUtils.optLong(jsonObject, "fieldSpecId");
        // The server value fills only remoteValue. localValue stays null until a caller sets it.
        record.remoteValue = AppUtils.optString(jsonObject, "value");
        record.listIdentifier = AppUtils.optString(jsonObject, "listIdentifier");
        return record;
    }

    public ContentValues toContentValues(ContentValues values) {
        // With null a fresh set is made; otherwise the caller's set is filled and returned.
        if (values == null) values = new ContentValues();
        // "_id" is left out while id is null.
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "local_entity_id", localEntityId);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "local_value", localValue);
        AppUtils.putString(values, "remote_value", remoteValue);
        AppUtils.putString(values, "list_identifier", listIdentifier);
        return values;
    }

    public void load(Cursor cursor, Context context) {
        // Positions 0 to 7 follow the put order in toContentValues.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        localEntityId = cursor.isNull(1) ? null : cursor.getLong(1);
        entityId = cursor.isNull(2) ? null : cursor.getLong(2);
        entitySpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        fieldSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        localValue = cursor.getString(5);
        remoteValue = cursor.getString(6);
        listIdentifier = cursor.getString(7);
    }

    public Long getId() {
        return id;
    }

    public Long getLocalEntityId() {
        return localEntityId;
    }

    public void setLocalEntityId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    /**
     * Same field as setLocalEntityId.
     */
    public void setRecordId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntitySpecId(Long entitySpecId) {
        this.entitySpecId = entitySpecId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public String getLocalValue() {
        return localValue;
    }

    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public String getValue() {
        return localValue;
    }

    public void setValue(String localValue) {
        this.localValue = localValue;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    public void setRemoteValue(String remoteValue) {
        this.remoteValue = remoteValue;
    }

    public String getSecondaryValue() {
        return remoteValue;
    }

    public void setTextValue(String remoteValue) {
        this.remoteValue = remoteValue;
    }

    public String getName() {
        return listIdentifier;
    }

    public void setListIdentifier(String listIdentifier) {
        this.listIdentifier = listIdentifier;
    }
}
