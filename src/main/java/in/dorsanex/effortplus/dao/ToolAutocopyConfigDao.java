/*
 * Writes auto-copy configurations of work spec tools to work_spec_tool_autocopy_configurations
 * through one lazily created shared instance. deleteByConfigId() removes every configuration of a
 * tool config, and save() inserts one and updates by id when the insert does not take.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolAutoCopyConfigurationsDto;

public class ToolAutocopyConfigDao {
    private Context context;
    private static ToolAutocopyConfigDao instance;

    private ToolAutocopyConfigDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls get the same object and their context is not used.
     */
    public static ToolAutocopyConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new ToolAutocopyConfigDao(context);
        }
        return instance;
    }

    /**
     * Runs through getDatabase(), not the shared database used by save(), and removes all rows for
     * the tool config id.
     */
    public void deleteByConfigId(long workSpecToolConfigId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        database.execSql("DELETE FROM work_spec_tool_autocopy_configurations"
                + " WHERE work_spec_tool_config_id = "
                + workSpecToolConfigId);
    }

    public synchronized void save(WorkSpecToolAutoCopyConfigurationsDto autoCopyConfiguration) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();

        ContentValues values = autoCopyConfiguration.toContentValues(null);
        // an ignored insert or a different row id falls back to an update
        long rowId = database.insertWithOnConflict("work_spec_tool_autocopy_configurations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Unlike the other save methods, a config without an id and with a successful insert is
        // left as inserted. For example, id 8 with an ignored insert (-1) updates row 8, while a
        // null id with a new row id returns without an update.
        if (rowId == -1 || (autoCopyConfiguration.getId() != null && !AppUtils.longEquals(autoCopyConfiguration.getId(), rowId))) {
            database.update("work_spec_tool_autocopy_configurations", values, "_id"
                    + " = " + autoCopyConfiguration.getId(), null);
        }
    }
}
