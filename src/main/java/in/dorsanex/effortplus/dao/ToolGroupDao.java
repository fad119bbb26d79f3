/*
 * Stores WorkSpecToolGroupsDto rows in work_spec_tool_groups and looks up a group's name. save
 * upserts, updating by the group's id when the insert is ignored or yields another row id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolGroupsDto;

public class ToolGroupDao {

    private Context context;
    private static ToolGroupDao instance;

    private ToolGroupDao(Context context) {
        this.context = context;
    }

    public static ToolGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new ToolGroupDao(context);
        }
        return instance;
    }

    /**
     * Matches on work_spec_tool_group_id, not _id. Returns the first row's group_name, or null
     * when no row matches.
     */
    public String getGroupName(Long toolGroupLocalId) {
        String query = "SELECT group_name FROM work_spec_tool_groups WHERE work_spec_tool_group_id = " + toolGroupLocalId;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts and ignores a conflict. When the insert is ignored, or when the new row id differs
     * from a non-null getId, the row whose _id equals getId is updated with the same values. A
     * null getId after an ignored insert matches no row.
     */
    public synchronized void save(WorkSpecToolGroupsDto workSpecToolGroups) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = workSpecToolGroups.toContentValues(null);
        localID = sharedDb.insertWithOnConflict("work_spec_tool_groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || (workSpecToolGroups.getId() != null && !AppUtils.isSameId(workSpecToolGroups.getId(), localID))) {
            sharedDb.update("work_spec_tool_groups", values, "_id = " + workSpecToolGroups.getId(), null);
        }
    }
}
