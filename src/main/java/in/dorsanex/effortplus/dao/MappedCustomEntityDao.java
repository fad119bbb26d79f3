package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

/**
 * Data access object for handling {@code MappedCustomEntity}
 */
public class MappedCustomEntityDao {
    /**
     * Singleton that keeps the first context it receives. Later calls ignore their context
     * argument.
     */
    private static MappedCustomEntityDao instance;
    private Context context;

    private MappedCustomEntityDao(Context context) {
        this.context = context;
    }

    public static MappedCustomEntityDao getInstance(Context context) {
        if (instance == null) {
            instance = new MappedCustomEntityDao(context);
        }
        return instance;
    }

    /**
     * Fetch mapped custom entity ids
     *
     * @param customEntitySpecId custom entity spec id of the form under which to select custom entities
     * @return comma separated string of entity ids
     */
    public String getMappedIds(Long customEntitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // group_concat always returns one row, with NULL when no mappings match, so this
            // returns a string such as "3,8" or null.
            cursor = db.rawQuery("SELECT group_concat(_id) as mapped_ids "
                    + " FROM mapped_custom_entity_ids WHERE "
                    + "custom_entity_spec_id = " + customEntitySpecId, null);
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Save mapping to the database
     *
     * @param id                 mapped custom entity id
     * @param customEntitySpecId id of the form under which to select custom entities
     */
    public synchronized void saveMapping(Long id, Long customEntitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("custom_entity_spec_id", customEntitySpecId);
        // If the insert is rejected, for example because the _id already exists, the row is
        // updated instead, which can move it to a new spec id.
        long mapId = db.insertWithOnConflict("mapped_custom_entity_ids", null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (mapId != -1 && (id == null || AppUtils.areEqual(id, mapId))) {
            return;
        }
        db.update("mapped_custom_entity_ids", cv,
                "_id = " + id, null);
    }
}
