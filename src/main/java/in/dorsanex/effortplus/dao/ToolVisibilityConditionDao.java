/*
 * Reads and deletes visibility conditions for work spec tools in
 * work_spec_tool_visibility_conditions. Reading filters on both the work spec id and the tool id
 * and maps each row through readFromCursor, while deleting filters on the tool id alone. Both use
 * the database from getDatabase, reached through the single lazily created instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolVisibilityCondition;

import java.util.ArrayList;
import java.util.List;

public class ToolVisibilityConditionDao {

    private Context context;

    private static ToolVisibilityConditionDao instance;

    private ToolVisibilityConditionDao(Context context) {
        this.context = context;
    }

    public static ToolVisibilityConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new ToolVisibilityConditionDao(context);
        }
        return instance;
    }

    /**
     * Removes every condition row of the tool across all work specs.
     */
    public void deleteByToolId(long toolId) {
        DatabaseManager.getInstance(context).getDatabase().execSql(
                "DELETE FROM work_spec_tool_visibility_conditions WHERE workSpecToolId = " + toolId);
    }

    /**
     * The ids are written into the SQL text, so a null Long becomes null. A comparison such as
     * workSpecId = null matches no row, so the result is then an empty list.
     */
    public List<WorkSpecToolVisibilityCondition> getToolVisibilityConditions(Long workSpecId, Long workSpecToolId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<WorkSpecToolVisibilityCondition> list = new ArrayList<>();
        try {
            cursor = database.rawQuery("SELECT *  " +
                            "FROM work_spec_tool_visibility_conditions" +
                            " WHERE workSpecId = " + workSpecId +
                            " AND workSpecToolId = " + workSpecToolId
                    , null);

            while (cursor.moveToNext()) {
                WorkSpecToolVisibilityCondition toolVisibilityCondition = new WorkSpecToolVisibilityCondition();
                toolVisibilityCondition.readFromCursor(cursor);
                list.add(toolVisibilityCondition);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }
}
