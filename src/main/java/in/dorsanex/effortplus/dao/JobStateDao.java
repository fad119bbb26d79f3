/*
 * Reads and writes job states as ItemRecord2 models in job_states, through one lazily created
 * instance. Queries for one job type join type_state_mappings on state_id and skip rows whose
 * deleted column is not 'false'. The default start and end lookups pick the state flagged as both
 * default and start, or default and end. isDifferent tells whether two lists describe the same set
 * of states. save inserts a state, or updates it by id if it already exists.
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
import in.dorsanex.effortplus.model.ItemRecord2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobStateDao {

	private static JobStateDao instance;
	private Context context;
	
	private JobStateDao(Context context){
		this.context = context;
	}
	
	public static JobStateDao getInstance(Context context){
		if(instance == null){
			instance = new JobStateDao(context);
		}
		return instance;
	}
	
	// Compares both lists after sorting copies of them
	public boolean isDifferent(List<ItemRecord2> oldItemRecord2s, List<ItemRecord2> newItemRecord2s){
		// Two null lists count as equal, and a null list differs from any non-null one, even an
		// empty one.
		if(oldItemRecord2s == null && newItemRecord2s == null){
			return false;
		}
		if(oldItemRecord2s == null || newItemRecord2s == null){
			return true;
		}
		int numItems = oldItemRecord2s.size();
		if(numItems != newItemRecord2s.size()){
			return true;
		}
		
		List<ItemRecord2> oldItemRecord2sCopy = new ArrayList<ItemRecord2>(oldItemRecord2s);
		List<ItemRecord2> newItemRecord2sCopy = new ArrayList<ItemRecord2>(newItemRecord2s);
		Collections.sort(oldItemRecord2sCopy);
		Collections.sort(newItemRecord2sCopy);
		
		for(int i=0; i < numItems; i++){
			ItemRecord2 oldJobState = oldItemRecord2sCopy.get(i);
			ItemRecord2 newJobState = newItemRecord2sCopy.get(i);
			// Any single differing field, compared pairwise after sorting, makes the lists
			// different. The old name is dereferenced, so it must not be null.
			if(oldJobState.getId() != newJobState.getId() ||
					!oldJobState.getName().equals(newJobState.getName()) ||
					!AppUtils.areEqual(oldJobState.getFormSpecId(), newJobState.getFormSpecId()) ||
					!(oldJobState.isFormMandatory() == newJobState.isFormMandatory()) ||
					!(oldJobState.isSignatureRequired() == newJobState.isSignatureRequired()) ||
					!(oldJobState.isLocationRequired() == newJobState.isLocationRequired()) ||
					!(oldJobState.isCommentRequired() == newJobState.isCommentRequired()) ||
					!(oldJobState.isRevisitable() == newJobState.isRevisitable()) ||
					!(oldJobState.isCustomerNotified() == newJobState.isCustomerNotified()) ||
					!(oldJobState.isPhotoRequired() == newJobState.isPhotoRequired()) ||
					!(oldJobState.isVisible() == newJobState.isVisible())
			
					){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null rather than an empty list when the table is empty.
	 */
	public List<ItemRecord2> getAll(){
		List<ItemRecord2> ItemRecord2s = null;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			c = db.query("job_states", EffortProvider.JobStateColumns.ALL_COLUMNS, null, null, null, null, null);
			if(c.getCount() > 0){
				ItemRecord2s = new ArrayList<ItemRecord2>(c.getCount());
			}
			while(c.moveToNext()){
				ItemRecord2 ItemRecord2 = new ItemRecord2();
				ItemRecord2.loadFromCursor(c);
				ItemRecord2s.add(ItemRecord2);
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
		return ItemRecord2s;
	}
	
	/**
	 * Flags are stored as the text 'true' or 'false'. Returns the first matching id, or null when
	 * the type has no default end state.
	 */
	public Integer getDefaultEndStateId(int jobTypeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT job_states._id FROM job_states");
			sb.append(" JOIN type_state_mappings ON job_states._id = state_id");
			sb.append(" WHERE type_id = ").append(jobTypeId);
			sb.append(" AND end_state = 'true'");
			sb.append(" AND default_state = 'true'");
			sb.append(" AND deleted = 'false'");
			
			c = db.rawQuery(sb.toString(), null);
			if(!c.moveToNext()){
				return null;
			}
			return c.getInt(0);
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	public ItemRecord2 getById(int id){
		ItemRecord2 ItemRecord2 = null;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			c = db.query("job_states", EffortProvider.JobStateColumns.ALL_COLUMNS, "_id = " + id, null, null, null, null);
			if(!c.moveToNext()){
				return null;
			}
			ItemRecord2 = new ItemRecord2();
			ItemRecord2.loadFromCursor(c);
		} finally{
			if(c != null){
				c.close();
			}
		}
		return ItemRecord2;
	}
	
	/**
	 * Results follow display_order. A null jobTypeId leaves the selection empty, so every joined
	 * row comes back, deleted ones included, and a state mapped to several types appears once per
	 * mapping. Returns null when nothing matches.
	 */
	public List<ItemRecord2> getByType(Integer jobTypeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		QueryHelper qb = new QueryHelper();
		// Prefixing keeps the selected columns from job_states when type_state_mappings has a
		// column with the same name.
		String[] tableColumns = new String[EffortProvider.JobStateColumns.ALL_COLUMNS.length];
		for(int i=0; i < tableColumns.length; i++){
			tableColumns[i] = "job_states." + EffortProvider.JobStateColumns.ALL_COLUMNS[i];
		}

		List<ItemRecord2> ItemRecord2s = null;
		Cursor c = null;
		try{
			qb.setTables("job_states JOIN type_state_mappings ON job_states._id = state_id");
			String selection = "";
			if(jobTypeId != null){
				selection = "type_id = " + jobTypeId + " AND deleted = 'false'";
			}
			c = qb.query(db, tableColumns, selection, null, null, null, "display_order");
			if(c.getCount() > 0){
				ItemRecord2s = new ArrayList<>(c.getCount());
			}
			while(c.moveToNext()){
				ItemRecord2 ItemRecord2 = new ItemRecord2();
				ItemRecord2.loadFromCursor(c);
				ItemRecord2s.add(ItemRecord2);
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
		return ItemRecord2s;
	}
	
	public String getNameById(int jobStateId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			c = db.query("job_states", new String[]{"name"}, "_id = " + jobStateId, null, null, null, null);
			if(!c.moveToNext()){
				return null;
			}
			return c.getString(0);
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	public Integer getDefaultStartStateId(int jobTypeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT job_states._id FROM job_states");
			sb.append(" JOIN type_state_mappings ON job_states._id = state_id");
			sb.append(" WHERE type_id = ").append(jobTypeId);
			sb.append(" AND start_state = 'true'");
			sb.append(" AND default_state = 'true'");
			sb.append(" AND deleted = 'false'");
			
			c = db.rawQuery(sb.toString(), null);
			if(!c.moveToNext()){
				return null;
			}
			return c.getInt(0);
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	public synchronized void save(ItemRecord2 ItemRecord2){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = ItemRecord2.toContentValues(null);
		// Insert; if the row already exists the insert is ignored and the row is updated instead
		int id = (int) db.insertWithOnConflict("job_states", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if(id != -1 && ItemRecord2.getId() == id){
			return;
		}
		db.update("job_states", values, "_id = " + ItemRecord2.getId(), null);
	}

	/**
	 * jobTypeId is unboxed to an int, so a null argument throws NullPointerException.
	 */
	public Integer getInitialStateId(Integer jobTypeId) {
		return getDefaultStartStateId(jobTypeId);
	}
}
