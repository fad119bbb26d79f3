/*
 * Stores the rows of work_spec_tool_response_auto_copy_configuration through one shared instance.
 * save is synchronized and uses getSharedDatabase: it inserts, and when the insert is ignored or
 * gives a row id other than the DTO's local id, it updates the row with that local id. Rows can be
 * bulk-deleted by tool config id, and the distinct action spec ids for a mobile app tool id can be
 * listed.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecToolResponseAutoCopyConfigurationDto;

import java.util.ArrayList;

public class ToolResponseAutoCopyDao {
	private static ToolResponseAutoCopyDao instance;
	private Context context;
	
	private ToolResponseAutoCopyDao(Context context) {
		this.context = context;
	}
	
	public static ToolResponseAutoCopyDao getInstance(Context context) {
		if (instance == null) {
			instance = new ToolResponseAutoCopyDao(context);
		}
		return instance;
	}
	
	public void deleteByToolConfigId(long toolConfigId) {
		// Runs a raw DELETE with the id concatenated in, so every row of that tool config is
		// removed and no count is returned.
		DatabaseManager.getInstance(context).getDatabase().execSql("DELETE FROM "
				+ "work_spec_tool_response_auto_copy_configuration WHERE "
				+ "work_spec_tool_config_id = " + toolConfigId);
	}
	
	public synchronized void save(WorkSpecToolResponseAutoCopyConfigurationDto cfg) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = cfg.toContentValues(null);

        long insertResult = database.insertWithOnConflict("work_spec_tool_response_auto_copy_configuration", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);

        // A null local id after an ignored insert makes the update clause "_id = null", which
        // changes no row.
        if (insertResult == -1
                || (cfg.getLocalId() != null && !(AppUtils.isSameId(cfg.getLocalId(), insertResult)))) {
            database.update("work_spec_tool_response_auto_copy_configuration", values,
                    "_id = " + cfg.getLocalId(), null);
        }		
	}

	public ArrayList<Long> findActionSpecIdsByToolId(Long toolId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		ArrayList<Long> actionSpecIds = new ArrayList<Long>();
		try {
			// DISTINCT returns each action spec id once even when several rows share it. With no
			// rows the list is empty.
			cursor = database.rawQuery("SELECT DISTINCT action_spec_id FROM " 
					+ "work_spec_tool_response_auto_copy_configuration WHERE " 
					+ "mobile_app_tool_id = " + toolId, null);
			while (cursor.moveToNext()) {
				actionSpecIds.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return actionSpecIds;
	}
	
}
