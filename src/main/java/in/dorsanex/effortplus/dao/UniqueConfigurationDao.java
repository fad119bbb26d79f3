/*
 * Manages uniqueness settings for the fields of work specs in work_fields_unique_configurations.
 * The reads count or list only rows whose unique_check_enabled holds the text true, either per
 * work spec or per field unique id. The writes run synchronized on the shared database: one
 * removes all settings of a work spec, the other saves one setting by inserting first and then
 * updating by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class UniqueConfigurationDao {

    private Context context;

    private static UniqueConfigurationDao instance;

    private UniqueConfigurationDao(Context context) {
        this.context = context;
    }

    public static UniqueConfigurationDao getInstance(Context context) {
        if (instance == null) {
            instance = new UniqueConfigurationDao(context);
        }
        return instance;
    }

    /**
     * Returns how many rows were removed; 0 when the work spec had none.
     */
    public synchronized int deleteByWorkSpecId(long workSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        return database.delete("work_fields_unique_configurations",
                "work_spec_id = ?",
                new String[]{String.valueOf(workSpecId)});
    }

    /**
     * Boolean.TRUE is written into the clause as 'true', the same literal the two counts below
     * use. Results come back ordered by _id, and the list is empty when no setting is enabled.
     */
    public ArrayList<WorkFieldsUniqueConfiguration> getUniqueConfigsForWorkSpec(long workSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        ArrayList<WorkFieldsUniqueConfiguration> workFieldsUniqueConfigurationList = new ArrayList<>();

        try {
            cursor = database.query("work_fields_unique_configurations", EffortProvider.WorkFieldsUniqueConfigurations.ALL_COLUMNS,
                    "work_spec_id = " + workSpecId + " AND unique_check_enabled = '" + Boolean.TRUE + "'",
                    null, null, null, "_id");
            while (cursor.moveToNext()) {
                WorkFieldsUniqueConfiguration workFieldsUniqueConfiguration = new WorkFieldsUniqueConfiguration();
                workFieldsUniqueConfiguration.fromCursor(cursor);
                workFieldsUniqueConfigurationList.add(workFieldsUniqueConfiguration);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return workFieldsUniqueConfigurationList;

    }

    /**
     * True when at least one enabled setting exists for the field unique id, which is bound as an
     * argument.
     */
    public boolean hasUniqueCheckForFieldUniqueId(String fieldUniqueId) {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = database.rawQuery("SELECT COUNT(_id) FROM work_fields_unique_configurations" +
                    " WHERE field_unique_id = ? AND unique_check_enabled = 'true'",
                    new String[]{String.valueOf(fieldUniqueId)});


            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            } else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Same count keyed on the work spec id; a null id gives a count of 0, so the result is false.
     */
    public boolean hasUniqueCheckForWorkSpec(Long workSpecId) {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = database.rawQuery("SELECT COUNT(_id) FROM work_fields_unique_configurations" +
                    " WHERE work_spec_id = " + workSpecId +
                    " AND unique_check_enabled = 'true'", null);


            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            } else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * A conflicting insert returns -1. Then, or when the model's id differs from the new row id,
     * the row whose _id is the model's id is updated. Example: model id 4 clashing gives -1, so
     * row 4 is rewritten. With a null id the update targets _id = null and matches no row.
     */
    public synchronized void save(WorkFieldsUniqueConfiguration workFieldsUniqueConfiguration) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = workFieldsUniqueConfiguration.toContentValues(null);
        long id = database.insertWithOnConflict("work_fields_unique_configurations",
                null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);

        if (id == -1 || (workFieldsUniqueConfiguration.getId() != null && !AppUtils.isEqual(workFieldsUniqueConfiguration.getId(), id))) {
            database.update("work_fields_unique_configurations", contentValues,
                    "_id = " + workFieldsUniqueConfiguration.getId(),
                    null);
        }
    }
}
