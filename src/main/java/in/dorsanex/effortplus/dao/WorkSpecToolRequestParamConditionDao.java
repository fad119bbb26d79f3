/*
 * Keeps the request-parameter conditions of work spec tool configs, as a singleton tied to the
 * first Context given. save() inserts a condition or overwrites it by its local id through the
 * shared database. deleteByConfigId removes all conditions of one tool config in a single SQL
 * statement.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolRequestParamConditionDto;

public class WorkSpecToolRequestParamConditionDao {

    private Context context;

    private static WorkSpecToolRequestParamConditionDao instance;

    private WorkSpecToolRequestParamConditionDao(Context context) {
        this.context = context;
    }

    public static WorkSpecToolRequestParamConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecToolRequestParamConditionDao(context);
        }
        return instance;
    }

    /**
     * Not synchronized, and it uses getDatabase() rather than the shared database that save()
     * uses.
     */
    public void deleteByConfigId(long toolConfigId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        database.execSql("DELETE FROM work_spec_tool_request_param_conditions " +
                "WHERE work_spec_tool_config_id = " + toolConfigId);
    }

    // Inserts the condition, or updates the existing row with the same local id.
    public synchronized void save(WorkSpecToolRequestParamConditionDto paramDTO) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = paramDTO.toContentValues(null);
        long clientId = database.insertWithOnConflict("work_spec_tool_request_param_conditions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An ignored insert, or one that produced a different row id, falls through to the update
        // by _id; if the local id is null the filter becomes _id = null and nothing is updated.
        if (clientId != -1 && (paramDTO.getLocalId() == null || AppUtils.isSameId(paramDTO.getLocalId(), clientId))) {
            return;
        }
        database.update("work_spec_tool_request_param_conditions", values, "_id = " + paramDTO.getLocalId(), null);
    }
}
