/*
 * Maintains the end conditions of work action specs in work_action_spec_end_conditions through a
 * singleton holding its first Context. Conditions are deleted and read by work_action_spec_id. The
 * reader takes a DatabaseWrapper from the caller and builds each model with loadFromCursor, which
 * also receives the stored Context. save upserts one condition with an ignored insert, followed
 * when needed by an update on its local id, and logs which branch ran.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionSpecEndCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionSpecEndConditionsDao {

    private static WorkActionSpecEndConditionsDao instance;
    private Context context;

    private WorkActionSpecEndConditionsDao(Context context) {
        this.context = context;
    }

    public static WorkActionSpecEndConditionsDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionSpecEndConditionsDao(context);
        }
        return instance;
    }

    /**
     * Returns the number of rows removed, as the delete reports it. This method is not
     * synchronized and runs on getDatabase rather than the shared database.
     */
    public int deleteByWorkActionSpecId(Long workActionSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        String whereClause = "work_action_spec_id = " + workActionSpecId;
        return db.delete("work_action_spec_end_conditions", whereClause, null);
    }

    /**
     * Yields null when the spec has no conditions, otherwise one model per row in cursor order.
     */
    public List<WorkActionSpecEndCondition> findByWorkActionSpecId(DatabaseWrapper db,
            Long workActionSpecId) {
        Cursor cursor = null;
        List<WorkActionSpecEndCondition> resultList = null;
        try {
            String selection = "work_action_spec_id = " + workActionSpecId;
            cursor = db.query("work_action_spec_end_conditions",
                    EffortProvider.WorkActionSpecEndConditions.ALL_COLUMNS,
                    selection, null, null, null, null);
            if (cursor.getCount() > 0) {
                resultList = new ArrayList<WorkActionSpecEndCondition>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkActionSpecEndCondition workActionSpecEndCondition =
                        new WorkActionSpecEndCondition();
                // loadFromCursor is handed the stored context, unlike the readFromCursor calls
                // used for cell infos and field labels.
                workActionSpecEndCondition.loadFromCursor(cursor, context);
                resultList.add(workActionSpecEndCondition);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    public synchronized void save(WorkActionSpecEndCondition workActionSpecEndCondition) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        ContentValues values = workActionSpecEndCondition.toContentValues(null);
        // An ignored insert, or one that did not land on the known local id, becomes an update
        long id =
                db.insertWithOnConflict("work_action_spec_end_conditions", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
        // A new condition with no local id whose insert returns 14 takes this branch. One with
        // local id 9 whose insert is ignored (-1) falls through to an update of _id = 9.
        if (id != -1 && (workActionSpecEndCondition.getLocalId() == null || AppUtils.areEqual(
                workActionSpecEndCondition.getLocalId(), id))) {
            Log.i(WorkActionSpecEndConditionsDao.class.getSimpleName(),
                    "Saving a new workActionSpecEndCondition.");
        }
        else {
            Log.i(WorkActionSpecEndConditionsDao.class.getSimpleName(),
                    "Updating the existing workActionSpecEndCondition: "
                            + workActionSpecEndCondition.toString());
            String whereClause =
                    "_id = " + workActionSpecEndCondition.getLocalId();
            db.update("work_action_spec_end_conditions", values, whereClause, null);
        }
    }
}
