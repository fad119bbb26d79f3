/*
 * Reads and writes rows of entity_section_field_value_specs keyed by _id, through a singleton that
 * keeps the first context it was given. getValue returns one row's value column, and save does an
 * insert-or-update: it tries an insert that is ignored on conflict, then rewrites the row with the
 * DTO's local id when that insert did not yield that id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValueSpec;

public class EntitySectionFieldValueDao {

    private static EntitySectionFieldValueDao instance;
    private Context context;

    private EntitySectionFieldValueDao(Context context) {
        this.context = context;
    }

    public static EntitySectionFieldValueDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntitySectionFieldValueDao(context);
        }

        return instance;
    }

    /**
     * Returns null both when no row has this id and when the row's value is null; only the first
     * matching row is read.
     */
    public String getValue(long id) {
        String value = null;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("entity_section_field_value_specs", new String[]{"value"}, "_id = " + id,
                    null, null, null, null);
            if(cursor.moveToNext()){
                value = cursor.getString(0);
            }
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return value;
    }

    public synchronized void save(FieldValueSpec entitySectionFieldValue) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = entitySectionFieldValue.toContentValues(null);

        long id = db.insertWithOnConflict("entity_section_field_value_specs", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Example: a DTO with local id 7 whose row already exists makes the insert return -1, so
        // row 7 is updated with the same values. If the insert instead returned a new id such as
        // 12, the update still targets _id 7.
        if (id == -1 || !AppUtils.areEqual(entitySectionFieldValue.getLocalId(), id)) {
            db.update("entity_section_field_value_specs", cv, "_id = " + entitySectionFieldValue.getLocalId(), null);
        }
    }
}
