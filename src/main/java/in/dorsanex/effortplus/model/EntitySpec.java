/*
 * Holds one list definition as it moves between three forms: fromJson builds it from a server JSON
 * object, toContentValues turns it into a row for entity_specs, and readFromCursor fills it back
 * from a query row. All three share the ten fields and must agree on what each one means. Callers
 * see only the id and the title, through getId and getName.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * An entity spec (a list definition), stored in entity_specs. Columns are read by position in the
 * order of toContentValues.
 */
public class EntitySpec implements Serializable {
    private Long id;
    private String title;
    private Integer purpose;
    private Boolean withdrawn;
    private Boolean systemDefined;
    private Long skeletonEntitySpecId;
    private String mobileLayoutIdentifiers;
    private Boolean removeBlankLines;
    private Boolean listItem;
    private Boolean syncAll;

    /**
     * Maps JSON keys onto fields, and some keys have other names: entitySpecId fills id,
     * isSystemDefined fills systemDefined and isListItem fills listItem.
     */
    public static EntitySpec fromJson(JSONObject jsonObject, Context context) {
        EntitySpec entitySpec = new EntitySpec();
        entitySpec.id = AppUtils.optLong(jsonObject, "entitySpecId");
        entitySpec.title = AppUtils.optString(jsonObject, "title");
        entitySpec.purpose = AppUtils.optInteger(jsonObject, "purpose");
        entitySpec.withdrawn = AppUtils.optBoolean(jsonObject, "withdrawn");
        entitySpec.systemDefined = AppUtils.optBoolean(jsonObject, "isSystemDefined");
        entitySpec.skeletonEntitySpecId = AppUtils.optLong(jsonObject, "skeletonEntitySpecId");
        entitySpec.mobileLayoutIdentifiers = AppUtils.optString(jsonObject, "mobileLayoutIdentifiers");
        entitySpec.removeBlankLines = AppUtils.optBoolean(jsonObject, "removeBlankLines");
        entitySpec.listItem = AppUtils.optBoolean(jsonObject, "isListItem");
        entitySpec.syncAll = AppUtils.optBoolean(jsonObject, "syncAll");
        return entitySpec;
    }

    /**
     * Fills the given ContentValues, or a new one when null, and returns that same object, so one
     * instance can be reused across rows. _id is put only for a known id, so a reused instance
     * still holds an earlier row's _id when id is null. The syncAll column is named syncAll, not
     * in the snake case of the others, and the table must use that exact name.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putString(values, "title", title);
        AppUtils.putInteger(values, "purpose", purpose);
        AppUtils.putBoolean(values, "withdrawn", withdrawn);
        AppUtils.putBoolean(values, "is_system_defined", systemDefined);
        AppUtils.putLong(values, "skeleton_entity_spec_id", skeletonEntitySpecId);
        AppUtils.putString(values, "mobile_layout_identifiers", mobileLayoutIdentifiers);
        AppUtils.putBoolean(values, "remove_blank_lines", removeBlankLines);
        AppUtils.putBoolean(values, "is_list_item", listItem);
        AppUtils.putBoolean(values, "syncAll", syncAll);
        return values;
    }

    /**
     * Nullable numeric and boolean columns are checked with isNull first, so a null column stays
     * null rather than becoming a number or false. Booleans come from the column text through
     * Boolean.parseBoolean, which yields true only for the text true in any case, so a stored "1"
     * reads as false. Reordering the query's columns shifts every field.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        title = cursor.getString(1);
        purpose = cursor.isNull(2) ? null : cursor.getInt(2);
        withdrawn = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        systemDefined = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        skeletonEntitySpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        mobileLayoutIdentifiers = cursor.getString(6);
        removeBlankLines = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
        listItem = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        syncAll = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the title; the spec has no separate name field.
     */
    public String getName() {
        return title;
    }
}
