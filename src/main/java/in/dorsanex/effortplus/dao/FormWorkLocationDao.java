/*
 * Maintains form_to_work_filled_location_mappings, which ties a local work id and a work history
 * id to a work-location field spec unique id. save first tries an insert that ignores conflicts,
 * and when that is refused it updates the row matching those three values. deleteMapping and
 * getAllMappings run on a database handle supplied by the caller, while save takes the shared
 * database and is synchronized.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormToWorkLocationMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FormWorkLocationDao {

    private static FormWorkLocationDao instance;
    private Context context;

    private FormWorkLocationDao(Context context) {
        this.context = context;
    }

    /**
     * After the first call the same object is returned and the context argument is ignored.
     */
    public static FormWorkLocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormWorkLocationDao(context);
        }
        return instance;
    }

    /**
     * Removes the mapping rows of one work history entry for one field spec unique id, which is
     * compared as quoted text.
     */
    public void deleteMapping(DatabaseWrapper db, Long localWorkHistoryId, String workLocationFieldSpecUniqueId) {
        String table = "form_to_work_filled_location_mappings";
        final String where = "local_work_history_id = " + localWorkHistoryId + " AND " +
                "work_location_field_spec_unique_id = '" + workLocationFieldSpecUniqueId + "'";
        db.delete(table, where, null);
    }

    /**
     * Returns the mappings in which all three key columns are set. When no rows match, the list is
     * never created and the method returns null, not an empty list.
     */
    public ArrayList<FormToWorkLocationMapping> getAllMappings(DatabaseWrapper db) {
        ArrayList<FormToWorkLocationMapping> formToWorkLocationMappings = null;
        Cursor cursor = null;
        final String selection = "local_Work_id IS NOT NULL AND " +
                "local_work_history_id IS NOT NULL AND " +
                "work_location_field_spec_unique_id IS NOT NULL";
        try {
            cursor = db.query(
                    "form_to_work_filled_location_mappings",
                    EffortProvider.FormToWorkLocationMappingCursor.ALL_COLUMNS,
                    selection,
                    null,
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0) {
                // The list is created with capacity for exactly the number of rows in the cursor.
                formToWorkLocationMappings = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormToWorkLocationMapping formToWorkLocationMapping = new FormToWorkLocationMapping();
                formToWorkLocationMapping.readFromCursor(cursor);
                formToWorkLocationMappings.add(formToWorkLocationMapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formToWorkLocationMappings;
    }

    /**
     * A successful insert returns at once. An ignored insert (-1) falls through to an update keyed
     * on the work id, the history id and the field spec id.
     */
    public synchronized void save(FormToWorkLocationMapping formToWorkLocationMapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = formToWorkLocationMapping.toContentValues(null);
        long id = db.insertWithOnConflict("form_to_work_filled_location_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            if (formToWorkLocationMapping.getLocalId() == null || AppUtils.isSameId(formToWorkLocationMapping.getLocalId(), id)) {
                return;
            }
        }
        // The field spec id is bound as an argument taken from the same ContentValues that were
        // just inserted, while the two numeric ids are written straight into the clause.
        String where = "local_Work_id = " + formToWorkLocationMapping.getLocalWorkId() + " AND local_work_history_id = " + formToWorkLocationMapping.getLocalWorkHistoryId()
                + " AND work_location_field_spec_unique_id = ?";
        db.update("form_to_work_filled_location_mappings", values, where,
                new String[]{values.getAsString("work_location_field_spec_unique_id")});
    }

    /**
     * Delegates to save, so it follows the same insert-then-update rule and lock.
     */
    public void saveMapping(FormToWorkLocationMapping formToWorkLocationMapping) {
        save(formToWorkLocationMapping);
    }
}
