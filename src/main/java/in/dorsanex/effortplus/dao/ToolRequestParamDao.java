/*
 * Stores the request parameters of a work spec tool config, each row tied to one config id.
 * Parameters are read in two groups by source_field_type, one for types 1 and 2 and one for type
 * 4, and all parameters of a config can be deleted at once. save inserts a row and falls back to
 * updating by the DTO's id when the insert is ignored or lands on a different row id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolRequestParamsDto;

import java.util.ArrayList;
import java.util.List;

public class ToolRequestParamDao {
    private static ToolRequestParamDao instance;
    private Context context;

    private ToolRequestParamDao(Context context) {
        this.context = context;
    }

    public static ToolRequestParamDao getInstance(Context context) {
        if (instance == null) {
            instance = new ToolRequestParamDao(context);
        }
        return instance;
    }

    /**
     * Runs as raw SQL on the default database and removes every parameter of the given config.
     */
    public void deleteByConfigId(long configId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        database.execSql("DELETE FROM work_spec_tool_request_params"
                + " WHERE work_spec_tool_config_id = " + configId);
    }

    /**
     * Returns an empty list when the config has no matching rows; each row comes from SELECT * and
     * fills one DTO from the full column set.
     */
    public List<WorkSpecToolRequestParamsDto> findSourceParams(Long configId) {
        DatabaseWrapper readableDatabase = DatabaseManager.getInstance(context).getDatabase();
        List<WorkSpecToolRequestParamsDto> paramsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM work_spec_tool_request_params"
                    + " WHERE work_spec_tool_config_id"
                    + " = " + configId
                    + " AND source_field_type"
                    + " IN (1,2)", null);
            while (cursor.moveToNext()) {
                WorkSpecToolRequestParamsDto requestParam = new WorkSpecToolRequestParamsDto();
                requestParam.fromCursor(cursor);

                paramsList.add(requestParam);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paramsList;
    }

    /**
     * Works like findSourceParams but selects a single source field type.
     */
    public List<WorkSpecToolRequestParamsDto> findCustomParams(Long configId) {
        DatabaseWrapper readableDatabase = DatabaseManager.getInstance(context).getDatabase();
        List<WorkSpecToolRequestParamsDto> paramsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT * FROM work_spec_tool_request_params"
                    + " WHERE work_spec_tool_config_id"
                    + " = " + configId
                    + " AND source_field_type"
                    + " = '4'", null);
            while (cursor.moveToNext()) {
                WorkSpecToolRequestParamsDto requestParam = new WorkSpecToolRequestParamsDto();
                requestParam.fromCursor(cursor);

                paramsList.add(requestParam);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paramsList;
    }

    public synchronized void save(WorkSpecToolRequestParamsDto requestParam) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = requestParam.toContentValues(null);

        // Conflicts are ignored, so an insert that clashes with a stored row returns -1 and writes
        // nothing; the update then rewrites the row whose _id equals the DTO's id. The update also
        // runs when the insert succeeded under a row id different from the DTO's id, in which case
        // the row with the DTO's id is refreshed and the newly inserted row stays.
        long paramId = database.insertWithOnConflict("work_spec_tool_request_params", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (paramId == -1 || (requestParam.getId() != null && !AppUtils.areEqual(requestParam.getId(), paramId))) {
            database.update("work_spec_tool_request_params", contentValues, "_id = " + requestParam.getId(), null);
        }
    }
}
