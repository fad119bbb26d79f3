/*
 * Stores the conditions that link a work action spec to its next action spec in
 * work_next_action_spec_conditions. Conditions are deleted by work spec and read by action and
 * next-action spec pair. Each operation has a With variant that takes the caller's database, and
 * the plain form fetches one from DatabaseManager: shared for deletes and save, plain for reads.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;

import java.util.ArrayList;

public class WorkNextActionSpecConditionDao {

    private Context context;
    private static WorkNextActionSpecConditionDao instance = null;

    private WorkNextActionSpecConditionDao(Context context) {
        this.context = context;
    }

    public static WorkNextActionSpecConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkNextActionSpecConditionDao(context);
        }
        return instance;
    }

    /**
     * Takes a comma-separated id string. For example, "4,7" deletes the conditions of work specs 4
     * and 7.
     */
    public synchronized void deleteByWorkSpecIds(String workSpecIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByWorkSpecIdsWith(workSpecIds, db);
    }

    public synchronized void deleteByWorkSpecIdsWith(String workSpecIds, DatabaseWrapper db) {
        db.delete("work_next_action_spec_conditions",
                "work_spec_id IN (" + workSpecIds + ")",
                null);
    }

    public ArrayList<WorkNextActionSpecConditionsDto2> findByActionAndNextSpec(
            long actionSpecId, long actionNextSpecId
    ) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findByActionAndNextSpecWith(db, actionSpecId, actionNextSpecId);
    }

    /**
     * Returns every column of the rows matching both ids, or an empty list when none match.
     */
    public ArrayList<WorkNextActionSpecConditionsDto2> findByActionAndNextSpecWith(
            DatabaseWrapper db, long actionSpecId, long actionNextSpecId
    ) {
        ArrayList<WorkNextActionSpecConditionsDto2> actionConditions = new ArrayList<WorkNextActionSpecConditionsDto2>();
        Cursor cursor = null;

        try {

            cursor = db.rawQuery("SELECT * FROM work_next_action_spec_conditions " +
                    "WHERE action_spec_id = " + actionSpecId + " " +
                    "AND next_action_spec_id = " + actionNextSpecId, null);

            while (cursor.moveToNext()) {
                WorkNextActionSpecConditionsDto2 actionCondition = new WorkNextActionSpecConditionsDto2();
                actionCondition.load(cursor);
                actionConditions.add(actionCondition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actionConditions;
    }

    /**
     * Inserts the condition, or updates the stored row when the insert is
     * ignored because a row with the same id exists. SQLite errors are ignored.
     */
    public synchronized void save(WorkNextActionSpecConditionsDto2 condition) {

        try {
            DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

            ContentValues cv = condition.getContentValues(null);

            long newRowId = localDb.insertWithOnConflict(
                    "work_next_action_spec_conditions", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            // The insert counts as done when a row was created and either the condition had no id
            // or the new row id matches it.
            if (newRowId != -1 && (condition.getId() == null ||
                    AppUtils.longsEqual(condition.getId(), newRowId))) {
                //the insert is successful
                return;
            }

            //the insert is failed. update is desired.
            localDb.update("work_next_action_spec_conditions", cv,
                    "_id = " + condition.getId(), null);
        } catch(SQLiteException e) {
        }
    }
}
