/*
 * Reads and writes visibility conditions in work_action_spec_visibility_conditions, each attached
 * to a work action spec. Conditions can be returned as a flat list, as a single error message or
 * as a map from condition group id to that group's conditions. The map can optionally be filtered
 * by visibility type. A single instance holds the first Context given. Reads use getDatabase() and
 * close their cursors in finally. saveCondition writes through getSharedDatabase() under the
 * instance lock, inserting first and updating when the insert is ignored or lands on another id.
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
import in.dorsanex.effortplus.model.WorkActionSpecVisibilityCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkActionSpecVisibilityConditionsDao {
	
	private static WorkActionSpecVisibilityConditionsDao instance; 
	
	private WorkActionSpecVisibilityConditionsDao(Context context){
		this.context = context;
	}
	private Context context;
	
	/**
	 * Only the first Context passed in is stored; later calls return the existing instance
	 * unchanged.
	 */
	public static WorkActionSpecVisibilityConditionsDao getInstance(Context context){
		if(instance==null){
			instance = new WorkActionSpecVisibilityConditionsDao(context);
		}
		return instance;
	}
	
	/**
	 * Removes every condition of the given work action spec in one statement, using the non-shared
	 * database handle.
	 */
	public void deleteByWorkActionSpecId(Long workActionSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		db.delete("work_action_spec_visibility_conditions", "work_action_spec_id = " + workActionSpecId, null);
	}

	/**
	 * Each row overwrites errorMsg, so the message from the last row the cursor yields is
	 * returned. With no sort order, which row comes last is left to SQLite. Returns null when
	 * there are no rows.
	 */
	public String getErrorMessage(Long workactionSpecId) {
		Cursor cursor = null;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		try {
			cursor = db.query("work_action_spec_visibility_conditions", new String[] {"error_message"}, "work_action_spec_id = " + workactionSpecId, null, null, null, null);
			String errorMsg = null;
			while(cursor.moveToNext()) {
				errorMsg = cursor.getString(0);
			}
			return errorMsg;
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns every condition of the spec as a list, empty when there are none. Each row is read
	 * with the Context, since readFromCursor takes it.
	 */
	public ArrayList<WorkActionSpecVisibilityCondition> getVisibilityConditions(long workActionSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		ArrayList<WorkActionSpecVisibilityCondition> workStatusVisibilityConditions;
		Cursor cur = null;
		try {
			String query = "SELECT * FROM work_action_spec_visibility_conditions WHERE work_action_spec_id = " + workActionSpecId;
			cur = db.rawQuery(query, null);
			workStatusVisibilityConditions = new ArrayList<WorkActionSpecVisibilityCondition>();
			while(cur.moveToNext()){
				WorkActionSpecVisibilityCondition workActionSpecVisibilityCondition  = new WorkActionSpecVisibilityCondition();
				workActionSpecVisibilityCondition.readFromCursor(cur, context);
				workStatusVisibilityConditions.add(workActionSpecVisibilityCondition);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return workStatusVisibilityConditions;
	}

	/**
	 * Takes the database as a parameter so callers can run the read on a handle they already hold.
	 * Rows come sorted by condition_group_id, and each is appended to its group's list, so lists
	 * keep cursor order. The HashMap itself has no key order.
	 */
	public Map<String, List<WorkActionSpecVisibilityCondition>> getConditionsByGroup(DatabaseWrapper db, Long workActionSpecId) {
		Map<String, List<WorkActionSpecVisibilityCondition>> groupedConditions = new HashMap<String, List<WorkActionSpecVisibilityCondition>>();
		Cursor cursor = null;
		try {
			cursor = db.query("work_action_spec_visibility_conditions", EffortProvider.WorkActionSpecVisibilityConditions.ALL_COLUMNS, "work_action_spec_id = " + workActionSpecId, null, null, null, "condition_group_id");
			while (cursor.moveToNext()) {
				WorkActionSpecVisibilityCondition condition = new WorkActionSpecVisibilityCondition();
				condition.readFromCursor(cursor, context);
				// The first row of a group creates its list. Putting the list back on every row is
				// harmless, because it is the same list object. A null group id is a valid HashMap
				// key, so such conditions form their own group.
				List<WorkActionSpecVisibilityCondition> conditionList = groupedConditions.get(condition.getConditionGroupId());
				if (conditionList == null) {
					conditionList = new ArrayList<WorkActionSpecVisibilityCondition>();
				}
				conditionList.add(condition);
				groupedConditions.put(condition.getConditionGroupId(), conditionList);
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return groupedConditions;
	}

	/**
	 * Convenience wrapper that supplies the default database to getConditionsByGroup.
	 */
	public Map<String, List<WorkActionSpecVisibilityCondition>> getGroupedConditions(Long workActionSpecId) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
		return getConditionsByGroup(db, workActionSpecId);
	}

	/**
	 * The selection filters on the given visibilityType.
	 */
	public Map<String, List<WorkActionSpecVisibilityCondition>> getGroupedConditionsOfType(Long workActionSpecId, int visibilityType) {
		// Builds groups the same way as getConditionsByGroup. Only the visibility_type filter is
		// added, and that value is bound as a selection argument.
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
		Map<String, List<WorkActionSpecVisibilityCondition>> groupedConditions = new HashMap<String, List<WorkActionSpecVisibilityCondition>>();
		Cursor cursor = null;
		try {
			String selection = "work_action_spec_id = " + workActionSpecId + " AND visibility_type = ?";
			cursor = db.query("work_action_spec_visibility_conditions", EffortProvider.WorkActionSpecVisibilityConditions.ALL_COLUMNS, selection, new String[]{String.valueOf(visibilityType)}, null, null, "condition_group_id");
			while (cursor.moveToNext()) {
				WorkActionSpecVisibilityCondition condition = new WorkActionSpecVisibilityCondition();
				condition.readFromCursor(cursor, context);
				List<WorkActionSpecVisibilityCondition> conditionList = groupedConditions.get(condition.getConditionGroupId());
				if (conditionList == null) {
					conditionList = new ArrayList<WorkActionSpecVisibilityCondition>();
				}
				conditionList.add(condition);
				groupedConditions.put(condition.getConditionGroupId(), conditionList);
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return groupedConditions;
	}

	
	/**
	 * COUNT(*) always yields one row, so the result is true exactly when at least one condition of
	 * visibility_type 5 exists for the spec.
	 */
	public boolean hasVisibilityType5Conditions(Long workActionSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			String query = "SELECT COUNT(*) FROM work_action_spec_visibility_conditions WHERE work_action_spec_id = " + workActionSpecId +" AND visibility_type = 5";
			cursor = db.rawQuery(query, null);
			if(cursor.moveToNext()){
				if(cursor.getInt(0)>0){
					return true;
				}
			}
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Upserts one condition. The update path runs only when the insert was ignored, or when the
	 * record id is set and differs from the returned rowid. If the insert was ignored and the
	 * record id is null, the where clause becomes "_id = null" and no row changes.
	 */
	public synchronized void saveCondition(WorkActionSpecVisibilityCondition condition) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues cv = condition.toContentValues(null);
		long recId = db.insertWithOnConflict("work_action_spec_visibility_conditions", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// The insert was ignored because the row exists, so update it instead
		if (recId == -1 || (condition.getRecordId() != null && !AppUtils.areEqual(condition.getRecordId(), recId))) {
			Log.i("WorkActionSpecVisibilityConditionsDao", "Updating the existing workActionSpecVisibilityCondition: " + condition.toString());
			String recordId = condition.getRecordId() + "";
			db.update("work_action_spec_visibility_conditions", cv, "_id = " + recordId, null);
			
		} else{
			Log.i("WorkActionSpecVisibilityConditionsDao", "Saving a new workActionSpecVisibilityCondition.");
		}
	}
	
	
}
