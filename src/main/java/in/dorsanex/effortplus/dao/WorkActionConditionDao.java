/*
 * Reads and writes work_external_action_spec_conditions, which hold the conditions of one action
 * spec. save and deleteByActionSpecId pass SQL errors on to the caller. save uses the same
 * insert-then-update-by-_id scheme as the other DAOs in this package. canPerformActionByCustomer
 * turns the stored text flag into a boolean.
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
import in.dorsanex.effortplus.model.WorkExternalActionConditions;

public class WorkActionConditionDao {
	private static WorkActionConditionDao instance;
	private Context context;
	
    private WorkActionConditionDao(Context context) {
    	this.context = context;
    }
    
    public static WorkActionConditionDao getInstance(Context context) {
    	if (instance == null) {
    		instance = new WorkActionConditionDao(context);
    	}
    	return instance;
    }
    
    /**
     * Returns the _id of the first matching row, or 0L when none exists, so callers test for 0,
     * not null.
     */
    public Long findIdByActionSpecId(long actionSpecId) {
    	DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
        	cursor = database.rawQuery("SELECT _id FROM work_external_action_spec_conditions"
        			+ " WHERE action_spec_id = " + actionSpecId, null);
            if (cursor.moveToNext()) {
            	return cursor.getLong(0);
            }            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }
    
    /**
     * Deletes the matching rows and returns how many were removed.
     */
    public int deleteByActionSpecId(Long actionSpecId) {
    	DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
    	try {
            return database.delete(
                    "work_external_action_spec_conditions",
                    "action_spec_id = " + actionSpecId, null);
        } catch (Throwable e) {
            throw e;
        }    	
    }
    
    /**
     * SQLite errors are passed on to the caller, so a failed save is never reported as done.
     */
    public synchronized void save(WorkExternalActionConditions externalActionConditions) {
    	try {
            DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
            ContentValues values = externalActionConditions.toContentValues(null);
            long insertResult = database.insertWithOnConflict("work_external_action_spec_conditions",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // The insert counts as done only when it produced a row and the DTO either had no id
            // or has the same id as the new row; every other case updates the row with the DTO's
            // id.
            if (insertResult != -1
                    && (externalActionConditions.getId() == null || AppUtils.isSameId(externalActionConditions.getId(),
                    insertResult))) {
                // do nothing
            } else {
                database.update("work_external_action_spec_conditions", values,
                        "_id = " + externalActionConditions.getId(), null);
            }
        } catch (SQLiteException e) {
            throw e;
        }
    }
    
    public boolean canPerformActionByCustomer(long actionSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT can_perform_action_by_customer FROM "
                    + "work_external_action_spec_conditions WHERE action_spec_id"
                    + " = " + actionSpecId, null);
            // True only when a row exists, its value is not NULL, and the text equals "true"
            // ignoring case, as Boolean.parseBoolean requires; only the first row is read.
            return cursor.moveToNext() && !cursor.isNull(0) && Boolean.parseBoolean(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        } 
    }
}
