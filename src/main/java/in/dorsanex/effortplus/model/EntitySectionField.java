/*
 * Converts an entity_section_fields row between server JSON, ContentValues and a Cursor. fromJson
 * fills the server ids, the remote value, the deleted flag and the spec unique id; localValue and
 * dateTimeValue come only from setLocalValue, setDateTimeValue or a stored row. The owning record
 * is named by the server entityId or, when the JSON has none, by the local entity id the caller
 * passes. readFromCursor expects twelve columns with _id at position 0, which toContentValues
 * omits while id is null.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * The value of one field in one section instance of a list record, stored in entity_section_fields
 * under the record's local id; the server names the record by its entity id. Like AssignmentRecord
 * it keeps a local value (local row ids for references) and the remote value. Columns are read
 * by position in the order of toContentValues.
 */
public class EntitySectionField implements Serializable {
    /**
     * Row key; fromJson never sets it, so a field built from JSON carries no _id until it is read
     * from a stored row.
     */
    private Long id;
    private Long localEntityId;
    private Long entitySpecId;
    private Long sectionSpecId;
    private Long sectionFieldSpecId;
    private Integer sectionInstanceId;
    private String localValue;
    private String remoteValue;
    private Boolean deleted;
    /**
     * Server entity id of the owning record, returned by both getEntityId and getFormId.
     */
    private Long entityId;
    private String sectionFieldSpecUniqueId;
    private Long dateTimeValue;

    public static EntitySectionField fromJson(JSONObject jsonObject, Context context, Long localEntityId) {
        EntitySectionField entitySectionField = new EntitySectionField();
        entitySectionField.entityId = AppUtils.optLong(jsonObject, "entityId");
        entitySectionField.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");
        entitySectionField.sectionSpecId = AppUtils.optLong(jsonObject, "sectionSpecId");
        entitySectionField.sectionFieldSpecId = AppUtils.optLong(jsonObject, "sectionFieldSpecId");
        entitySectionField.sectionInstanceId = AppUtils.optInteger(jsonObject, "instanceId");
        entitySectionField.remoteValue = AppUtils.optString(jsonObject, "fieldValue");
        entitySectionField.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        entitySectionField.sectionFieldSpecUniqueId = AppUtils.optString(jsonObject, "uniqueId");
        // The argument is used only when the JSON has no entityId; with one, localEntityId stays
        // null unless setLocalEntityId is called. For example, entityId 55 with argument 3 gives
        // entityId 55 and localEntityId null, while no entityId with argument 3 gives
        // localEntityId 3.
        if (entitySectionField.entityId == null) {
            entitySectionField.localEntityId = localEntityId;
        }
        return entitySectionField;
    }

    /**
     * Fills the given ContentValues, or a new one when values is null, and returns it; both ids of
     * the record, local_entity_id and entity_id, are written whichever is null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "local_entity_id", localEntityId);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putLong(values, "section_field_spec_id", sectionFieldSpecId);
        AppUtils.putInteger(values, "section_instance_id", sectionInstanceId);
        AppUtils.putString(values, "local_value", localValue);
        AppUtils.putString(values, "remote_value", remoteValue);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putString(values, "section_field_spec_unique_id", sectionFieldSpecUniqueId);
        AppUtils.putLong(values, "date_time_value", dateTimeValue);
        return values;
    }

    public void readFromCursor(Cursor cursor, Context context, SQLiteDatabase database) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        localEntityId = cursor.isNull(1) ? null : cursor.getLong(1);
        entitySpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        sectionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        sectionFieldSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        sectionInstanceId = cursor.isNull(5) ? null : cursor.getInt(5);
        // Both values are text read with getString, which yields null for a NULL column, so they
        // need no isNull check.
        localValue = cursor.getString(6);
        remoteValue = cursor.getString(7);
        // parseBoolean is true only for the text "true" in any case, so deleted comes back true
        // only when the stored column reads that way.
        deleted = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        entityId = cursor.isNull(9) ? null : cursor.getLong(9);
        sectionFieldSpecUniqueId = cursor.getString(10);
        dateTimeValue = cursor.isNull(11) ? null : cursor.getLong(11);
    }

    public Long getLocalId() {
        return id;
    }

    public Long getLocalEntityId() {
        return localEntityId;
    }

    public void setLocalEntityId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getFormId() {
        return entityId;
    }

    public Long getSectionFieldSpecId() {
        return sectionFieldSpecId;
    }

    public String getSectionFieldSpecUniqueId() {
        return sectionFieldSpecUniqueId;
    }

    public void setSectionFieldSpecUniqueId(String sectionFieldSpecUniqueId) {
        this.sectionFieldSpecUniqueId = sectionFieldSpecUniqueId;
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    public String getLocalValue() {
        return localValue;
    }

    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    public void setDateTimeValue(Long dateTimeValue) {
        this.dateTimeValue = dateTimeValue;
    }
}
