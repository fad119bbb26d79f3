/*
 * Reads and writes work_next_work_specs, which maps an action to the work specs that may follow
 * it. getNextWorkSpecs joins the mapping to work_specs and builds a WorkSpec from each live row
 * for the given action. saveNextWorkSpec tries a conflict-ignoring insert and updates the existing
 * row by _id when the insert does not take.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkNextWorkSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkNextWorkSpecDao {

    private Context context;
    private static WorkNextWorkSpecDao instance;

    private WorkNextWorkSpecDao(Context context) {
        this.context = context;
    }

    public static WorkNextWorkSpecDao getInstance(Context context){
        if(instance == null){
            instance = new WorkNextWorkSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns the live work specs that follow the given action, in the order SQLite returns them,
     * and an empty list when there are none.
     */
    public List<WorkSpec> getNextWorkSpecs(long actionId) {

        DatabaseWrapper recentDatabase = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("work_next_work_specs nws JOIN work_specs ws ON " +
                " nws.next_work_spec_id =  ws._id");
        List<WorkSpec> workSpecs = new ArrayList<WorkSpec>();
        // Each column gets the ws. prefix because both joined tables share names such as deleted,
        // and the cursor must hold work spec values for readFromCursor.
        String[] columns = new String[EffortProvider.WorkSpecColumns.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkSpecColumns.ALL_COLUMNS.length; i++) {
            columns[i] = "ws." + EffortProvider.WorkSpecColumns.ALL_COLUMNS[i];
        }
        Cursor cursor = null;
        try {
            // The deleted filters apply to both tables, so a mapping to a deleted work spec is
            // skipped even when the mapping itself is live.
            String selection = "action_id = " + actionId + " AND nws.deleted = 'false' "
                    + " AND ws.deleted = 'false'";
            cursor = queryHelper.query(recentDatabase, columns, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.readFromCursor(cursor);
                workSpecs.add(workSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpecs;
    }

    public synchronized void saveNextWorkSpec(WorkNextWorkSpec workNextWorkSpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = workNextWorkSpec.toContentValues(null);
        long id = database.insertWithOnConflict("work_next_work_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // A successful insert is enough when the model had no id or the new row id equals it.
        if (id != -1 && ( workNextWorkSpec.getId() == null || AppUtils.isEqual(workNextWorkSpec.getId(), id))) {
            return;
        }
        // Updates the row keyed by the model's id. When that id is null the clause reads _id =
        // null, which matches no row in SQL, so nothing changes, and the update count is not used.
        int updates = database.update("work_next_work_specs", values, "_id = " + workNextWorkSpec.getId(), null);
    }
}
