/*
 * Manages follow-up settings, rows in work_spec_form_spec_follow_ups keyed by a form spec's unique
 * id, and the work spec a follow-up points to. Deleting a follow-up first asks
 * FollowUpFieldMappingStore to remove entries for that follow-up id and then removes the row.
 * deleteByFormSpecUniqueId reuses that path for each matching row. An enabled follow-up is one
 * whose enable column holds the text 'true'. Saves insert first and update when the insert is
 * ignored, under the instance lock.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkSpecFormSpecFollowUpDao {

	private static WorkSpecFormSpecFollowUpDao instance;
	
	private Context context;
	
	private WorkSpecFormSpecFollowUpDao(Context context){
		this.context = context;
	}
	
	public static WorkSpecFormSpecFollowUpDao getInstance(Context context){
		if(instance==null){
			instance = new WorkSpecFormSpecFollowUpDao(context);
		}
		return instance;
	}
	
	public void deleteById(Long id) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();
		// Mappings for the follow-up are removed before the follow-up row itself, through the
		// shared database.
		FollowUpFieldMappingStore.getInstance(context).deleteByFollowUpId(id);
		db.delete("work_spec_form_spec_follow_ups", "_id = ?", new String[] {"" + id});		
	}

	/**
	 * Collects matching ids from the non-shared database and calls deleteById for each while the
	 * cursor is still open, so each follow-up's mappings are removed too.
	 */
	public void deleteByFormSpecUniqueId(String formSpecUniqueId) {
		Cursor cursor = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
		try {
			String sql = "SELECT _id FROM work_spec_form_spec_follow_ups WHERE form_spec_unique_id = ?";
			cursor = db.rawQuery(sql, new String[] {String.valueOf(formSpecUniqueId)});
			while(cursor.moveToNext()){
				long id = cursor.getLong(0);
				deleteById(id);
			}
		}finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
	}

	/**
	 * When several enabled follow-ups match, each row replaces followUp, so the last one the
	 * cursor yields is returned. Returns null when none are enabled.
	 */
	public WorkSpecFormSpecFollowUpDto getEnabledFollowUp(String formSpecUniqueId) {
		WorkSpecFormSpecFollowUpDto followUp = null;
		Cursor cursor = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
		try {
			cursor = db.query("work_spec_form_spec_follow_ups", EffortProvider.WorkSpecFormSpecFollowUps.ALL_COLUMNS, "form_spec_unique_id = ? AND enable = 'true'", new String[] {String.valueOf(formSpecUniqueId)}, null, null, null);
			int count = cursor.getCount();
			if (count>0) {
				while(cursor.moveToNext()){
					followUp =  new WorkSpecFormSpecFollowUpDto();
					followUp.readFromCursor(cursor);
				}
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return followUp;
	}

	/**
	 * The inner SELECT is a scalar subquery, so SQLite uses only the first follow-up row's
	 * work_form_spec_unique_id. If there is no follow-up or no work spec with that unique id, the
	 * method returns null.
	 */
	public Long getWorkSpecId(String formSpecUniqueId){
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();

		Long workSpecId = null;
		Cursor cratedWorkSpecCursor = null;
		try {
			String sql = "SELECT _id FROM work_specs WHERE form_spec_unique_id = (SELECT work_form_spec_unique_id FROM work_spec_form_spec_follow_ups WHERE form_spec_unique_id = ?)";
			cratedWorkSpecCursor = db.rawQuery(sql, new String[] {String.valueOf(formSpecUniqueId)});
			if(cratedWorkSpecCursor.moveToNext()){
				workSpecId = cratedWorkSpecCursor.getLong(0);
			}
		} finally {
			if(cratedWorkSpecCursor!=null){
				cratedWorkSpecCursor.close();
			}
		}
		return workSpecId;
	}

	/**
	 * Uses the same filter as getEnabledFollowUp but only checks whether any row matches.
	 */
	public boolean hasEnabledFollowUp(String formSpecUniqueId) {
		Cursor cursor = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
		try {
			cursor = db.query("work_spec_form_spec_follow_ups", new String[] {"form_spec_unique_id"}, "form_spec_unique_id = ? AND enable = 'true'", new String[] {String.valueOf(formSpecUniqueId)}, null, null, null);
			int count = cursor.getCount();
			if (count>0) {
				return true;
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return false;
	}

	public synchronized void saveFollowUp(WorkSpecFormSpecFollowUpDto workSpecFormSpecFollowUpDto) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();
		ContentValues cv = workSpecFormSpecFollowUpDto.toContentValues(null);
		long recId = db.insertWithOnConflict("work_spec_form_spec_follow_ups", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// The insert was ignored because the row exists, so update it instead
		if (recId == -1 || (workSpecFormSpecFollowUpDto.getRecordId() != null && !AppUtils.areEqual(workSpecFormSpecFollowUpDto.getRecordId(), recId))) {
			String id = workSpecFormSpecFollowUpDto.getRecordId() + "";
			db.update("work_spec_form_spec_follow_ups", cv, "_id = " + id, null);
		}	
	}
}
