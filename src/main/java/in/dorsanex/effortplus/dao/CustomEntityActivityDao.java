/*
 * Reads and writes custom entity activity spec rows in the custom_entity_activity_specs table
 * through the database that DatabaseManager hands out. A single lazily created instance holds the
 * Context it uses to reach that database on each call. Reads turn each cursor row into a model
 * object with fromCursor. Writes build ContentValues with toContentValues and try an insert first,
 * falling back to an update keyed by the model's local id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntityActivitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomEntityActivityDao {

    private Context context;

    private static CustomEntityActivityDao instance;

    private CustomEntityActivityDao(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is the one kept; later calls return the same instance and
     * ignore their argument.
     */
    public static CustomEntityActivityDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntityActivityDao(context);
        }
        return instance;
    }

    /**
     * Returns every row whose form_spec_unique_id matches, in the order the query yields them, or
     * null rather than an empty list when no row matches, so callers must check for null.
     */
    public List<CustomEntityActivitySpec> getBySpecUniqueId(String formSpecUniqueId) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        List<CustomEntityActivitySpec> customEntityActivitySpecs = null;
        try {
            cursor = sharedDatabase.query("custom_entity_activity_specs", EffortProvider.CustomEntityActivitySpecs.ALL_COLUMNS,
                    "form_spec_unique_id = ?",
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, null);

            // The list is created only when rows exist; with zero rows the loop below never runs,
            // so the null list is returned untouched.
            if (cursor.getCount() > 0) {
                customEntityActivitySpecs = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                CustomEntityActivitySpec customEntityActivitySpec = new CustomEntityActivitySpec();
                customEntityActivitySpec.fromCursor(cursor);
                customEntityActivitySpecs.add(customEntityActivitySpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return customEntityActivitySpecs;

    }

    /**
     * CONFLICT_IGNORE makes insertWithOnConflict return -1 instead of throwing when the row
     * clashes with an existing key. The update then runs on -1, or when the model carries a local
     * id that differs from the new row id. Example: local id 5 and a clash give -1, so the row
     * with _id = 5 is overwritten with the same values.
     */
    public synchronized void save(CustomEntityActivitySpec customEntityActivitySpec) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();
        ContentValues contentValues = customEntityActivitySpec.toContentValues(null);
        long id = sharedDatabase.insertWithOnConflict("custom_entity_activity_specs", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || (customEntityActivitySpec.getLocalId() != null && !AppUtils.isEqual(customEntityActivitySpec.getLocalId(), id))) {
            sharedDatabase.update("custom_entity_activity_specs", contentValues,
                    "_id = " + customEntityActivitySpec.getLocalId(), null);
        }
    }

}
