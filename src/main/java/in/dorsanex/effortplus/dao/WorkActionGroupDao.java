/*
 * Reads and saves action group specifications in work_action_group_specs through the database from
 * DatabaseManager, with one instance shared by all callers. Reads skip rows marked deleted and
 * sort by display_order. Saving inserts a new row, or else updates the existing one only when its
 * stored modified_time is older or absent.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkActionGroupDao {
    private Context context;

    private static WorkActionGroupDao instance;

    private WorkActionGroupDao(Context context) {
        this.context = context;
    }

    /**
     * Created lazily without locking; the context from the first call is kept for every later
     * caller.
     */
    public static WorkActionGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionGroupDao(context);
        }
        return instance;
    }


    /**
     * groupIds is pasted verbatim inside IN (...), so it must read as a comma-separated id list
     * such as 3,7,12 for the SQL to parse; rows whose deleted column is NULL or the text 'false'
     * are kept, and no match gives an empty list.
     */
    public List<WorkActionGroupSpec> getActionGroupsByIds(String groupIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkActionGroupSpec> groupSpecs = new ArrayList<WorkActionGroupSpec>();

        String sql = "SELECT * FROM work_action_group_specs WHERE _id IN (" + groupIds + ")" +
                " AND (deleted IS NULL OR deleted = 'false') " +
                "ORDER BY display_order";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                WorkActionGroupSpec workActionGroupSpec = new WorkActionGroupSpec();
                workActionGroupSpec.readFromCursor(cursor);
                groupSpecs.add(workActionGroupSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupSpecs;
    }

    public synchronized void saveActionGroup(WorkActionGroupSpec actionGroupSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = actionGroupSpec.toContentValues(null);
        // Insert if new; otherwise update the existing row
        long id = db.insertWithOnConflict("work_action_group_specs", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // A fresh insert whose returned id equals the group id needs no update; any other outcome
        // falls through to the conditional update.
        if (id != -1 && AppUtils.areEqual(actionGroupSpec.getGroupId(), id)) return;

        // Only overwrite rows that are older than this spec
        String modifiedCheck;
        // With no modified time, or one that formats to an empty string, modifiedCheck stays empty
        // and the row is overwritten whatever its stored time; otherwise the stored text is
        // compared with the formatted string.
        if (actionGroupSpec.getModifiedTime() != null) {
            String modifiedTimeString = DateUtils2.formatForDatabase(actionGroupSpec.getModifiedTime());
            if (!TextUtils.isEmpty(modifiedTimeString)) {
                modifiedCheck = " AND  ((modified_time IS NOT NULL AND modified_time < '" + modifiedTimeString
                        + "') OR modified_time IS NULL)";
            } else {
                modifiedCheck = "";
            }
        } else {
            modifiedCheck = "";
        }
        // The group id serves as the row's _id, so an update whose time check fails changes
        // nothing and reports no error.
        db.update("work_action_group_specs", values,
                "_id = " + actionGroupSpec.getGroupId() + modifiedCheck, null);
    }
}
