/*
 * Holds one link between a job type and a state, with the flags that mark the state as default,
 * start or end for that type. It moves that link between server JSON, a ContentValues row and a
 * Cursor row. The server's mapping id becomes the row's _id. compareTo and the three long getters
 * turn a null id into 0, so a mapping without ids still sorts and compares without throwing.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Links a job type to one of its states, stored in type_state_mappings. Mappings order by id, so
 * two lists of the same mappings sort alike. Columns are read by position in the order of
 * toContentValues.
 */
public class TypeStateMapping implements Serializable, Comparable<TypeStateMapping> {
    private Long mappingId;
    private Long typeId;
    private Long stateId;
    private Boolean defaultState;
    private Boolean startState;
    private Boolean endState;
    private Integer displayOrder;
    private Boolean deleted;

    public static TypeStateMapping fromJson(JSONObject jsonObject, Context context) {
        TypeStateMapping typeStateMapping = new TypeStateMapping();
        typeStateMapping.mappingId = AppUtils.optLong(jsonObject, "mappingId");
        typeStateMapping.typeId = AppUtils.optLong(jsonObject, "jobTypeId");
        typeStateMapping.stateId = AppUtils.optLong(jsonObject, "jobStateId");
        typeStateMapping.defaultState = AppUtils.optBoolean(jsonObject, "defaultState");
        typeStateMapping.startState = AppUtils.optBoolean(jsonObject, "startState");
        typeStateMapping.endState = AppUtils.optBoolean(jsonObject, "endState");
        typeStateMapping.displayOrder = AppUtils.optInteger(jsonObject, "displayOrder");
        typeStateMapping.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        return typeStateMapping;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // Without a mapping id no _id is written.
        if (mappingId != null) values.put("_id", mappingId);
        AppUtils.putLong(values, "type_id", typeId);
        AppUtils.putLong(values, "state_id", stateId);
        AppUtils.putBoolean(values, "default_state", defaultState);
        AppUtils.putBoolean(values, "start_state", startState);
        AppUtils.putBoolean(values, "end_state", endState);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        // Eight columns, read by index in the order toContentValues writes them; boolean columns
        // are parsed from text, so only "true", in any case, reads as true.
        mappingId = cursor.isNull(0) ? null : cursor.getLong(0);
        typeId = cursor.isNull(1) ? null : cursor.getLong(1);
        stateId = cursor.isNull(2) ? null : cursor.getLong(2);
        defaultState = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        startState = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        endState = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        deleted = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
    }

    @Override
    public int compareTo(TypeStateMapping other) {
        // Orders by the numeric mapping id, with a null id counted as 0. Example: ids 5, null and
        // 3 sort as null, 3, 5, and a null id compares equal to an id of 0.
        return Long.compare(getMappingId(), other.getMappingId());
    }

    public long getMappingId() {
        // Returns 0 for a missing id, so a caller can't tell a missing id from a real 0; the type
        // and state getters below do the same.
        return mappingId == null ? 0 : mappingId;
    }

    public long getTypeId() {
        return typeId == null ? 0 : typeId;
    }

    public long getStateId() {
        return stateId == null ? 0 : stateId;
    }
}
