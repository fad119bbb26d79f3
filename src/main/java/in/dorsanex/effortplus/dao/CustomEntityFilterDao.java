/*
 * Persists filtering criteria rows in custom_entity_filtering_criterias through a lazily created
 * singleton that keeps its first context. Criteria are read back by form spec, field spec and
 * type, written with an insert-then-update pattern, and removed in bulk per form spec. The write
 * methods are synchronized on the single instance, so they do not interleave with each other.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;

import java.util.ArrayList;

public class CustomEntityFilterDao {
    private static CustomEntityFilterDao instance;
    private Context context;

    private CustomEntityFilterDao(Context context) {
        this.context = context;
    }

    public static CustomEntityFilterDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntityFilterDao(context);
        }
        return instance;
    }

    /**
     * The id is concatenated into the statement, so a null formSpecId yields "form_spec_id =
     * null", which in SQL matches no row and deletes nothing.
     */
    public synchronized void deleteByFormSpec(Long formSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String sql = "DELETE FROM custom_entity_filtering_criterias"
                + " WHERE form_spec_id = " + formSpecId;
        database.execSql(sql);
    }

    public ArrayList<CustomEntityFilteringCriteria> getFilteringCriteria(long formSpecId, long fieldSpecId, int type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<CustomEntityFilteringCriteria> criterias = null;
        try {

            String selection = "form_spec_id = " + formSpecId
                    + " AND type = " + type
                    + " AND field_spec_id = " + fieldSpecId;

            cursor = db.query("custom_entity_filtering_criterias",
                    EffortProvider.CustomEntityFilteringCriterias.ALL_COLUMNS,
                    selection, null, null, null, null);
            // Returns null rather than an empty list when no row matches all three filters, so
            // callers must check for null.
            int count = cursor.getCount();
            if (count > 0) {
                criterias = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                CustomEntityFilteringCriteria criteria = new CustomEntityFilteringCriteria();
                criteria.readFromCursor(cursor, context);
                criterias.add(criteria);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return criterias;
    }

    public synchronized void saveFilteringCriteria(CustomEntityFilteringCriteria criteria) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = criteria.toContentValues(null);
        // A -1 result means the insert was ignored, and the row whose _id equals the criteria id
        // is updated instead; a new row ends the call when the criteria has no id or its id equals
        // the new row id.
        long _id = database.insertWithOnConflict("custom_entity_filtering_criterias",
                null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (_id != -1) {
            if (criteria.getId() == null || AppUtils.areEqual(criteria.getId(), _id)) {
                return;
            }
        }
        database.update("custom_entity_filtering_criterias", cv,
                "_id = " + criteria.getId(), null);
    }
}
