/*
 * Reads and writes section specs in the section_specs table, plus one lookup in
 * section_field_specs. A single SectionSpecDao is kept, holding the first Context it was given.
 * Reads open a cursor from DatabaseManager.getDatabase() and close it in a finally block. They
 * return null, an empty list or no change when nothing matches. Writes go through
 * getSharedDatabase() and are synchronized on the instance, so saves and orientation updates made
 * through this DAO run one at a time.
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
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class SectionSpecDao {
	
	private static SectionSpecDao instance;
	
	private SectionSpecDao(Context context) {
		this.context = context;
	}

	private Context context;

	/**
	 * The Context from the first call is kept for the process; contexts passed on later calls are
	 * ignored.
	 */
	public static SectionSpecDao getInstance(Context context){
		if(instance == null){
			instance = new SectionSpecDao(context);
		}
		return instance;
	}
	
	/**
	 * Finds a field spec's row id by its unique id within one section. Returns null when there is
	 * no match. A null sectionSpecId turns the clause into "= null", which SQL never matches, so
	 * it also returns null.
	 */
	public Long getFieldSpecId(String id, Long sectionSpecId) {
		Cursor cur = null;
		Long result = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
	    	// The id goes through String.valueOf, so a null id is bound as the literal text
	    	// "null". Only the first matching row is read.
	    	cur = db.rawQuery("select _id from section_field_specs where unique_id = ? and section_spec_id = " + sectionSpecId, new String[] {String.valueOf(id)});
	    	if (cur.moveToNext()) {
	    		result = Long.parseLong(cur.getString(0));
	    	}
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	    return result;
	}

	/**
	 * Loads the full section spec row with this _id into a new SectionSpec, or returns null if no
	 * row has it.
	 */
	public SectionSpec getSectionSpec(long id) {
		Cursor cur = null;
		SectionSpec result = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
			cur = db.query("section_specs",			//table
							EffortProvider.SectionSpecs.ALL_COLUMNS,	//projection
							"_id = " + id,			//selection
							null,					//selectionArgs
							null,					//groupBy
							null,					//having
							null);					//sortOrder
	    	if (cur.moveToNext()) {
	    		result = new SectionSpec();
	    		result.readFromCursor(cur);
	    	}
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	    return result;
	}

	/**
	 * Does the same lookup as getFieldSpecId, but for a section within a form, and reads the _id
	 * directly as a long.
	 */
	public Long getSectionSpecId(String id, Long formSpecId) {
		Cursor cur = null;
		Long result = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
	    	cur = db.rawQuery("select _id from section_specs where section_spec_unique_id = ? and form_spec_id = " + formSpecId, new String[] {String.valueOf(id)});
	    	if (cur.moveToNext()) {
	    		result = cur.getLong(0);
	    	}
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	    return result;
	}

	/**
	 * Returns section_spec_unique_id for the row with this _id, or null if there is none.
	 */
	public String getUniqueId(long id) {
		Cursor cur = null;
		String result = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
			cur = db.query("section_specs",					//table
							new String[] {"section_spec_unique_id"}, //projection
							"_id = " + id,					//selection
							null,							//selectionArgs
							null,							//groupBy
							null,							//having
							null);							//sortOrder
	    	if (cur.moveToNext()) {
	    		result = cur.getString(0);
	    	}
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	    return result;
	}

	/**
	 * Returns all sections of a form ordered by display_order, so callers get them in display
	 * sequence. The list is empty, never null, when the form has no sections.
	 */
	public List<SectionSpec> getSectionSpecsForForm(long id) {
		Cursor cur = null;
		List<SectionSpec> result = new ArrayList<SectionSpec>();
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
			cur = db.query("section_specs",			//table
							EffortProvider.SectionSpecs.ALL_COLUMNS,	//projection
							"form_spec_id = " + id,	//selection
							null,					//selectionArgs
							null,					//groupBy
							null,					//having
							"display_order");		//sortOrder
	    	while (cur.moveToNext()) {
	    		SectionSpec sectionSpec = new SectionSpec();
	    		sectionSpec.readFromCursor(cur);
	    		result.add(sectionSpec);
	    	}
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	    return result;
	}

	/**
	 * Upserts a section spec. It tries an insert that SQLite ignores on a constraint conflict, and
	 * falls back to an update keyed on the spec's own id.
	 */
	public synchronized void saveSectionSpec(SectionSpec sectionSpec) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();
		ContentValues cv = sectionSpec.toContentValues(null);
		long recId = db.insertWithOnConflict("section_specs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// The insert was ignored because the row exists, so update it instead
		if (recId == -1 || !AppUtils.areEqual(sectionSpec.getSectionSpecId(), recId)) {
			String modifiedTime = null;
			String where;
			// Only overwrite rows that are older than this spec
			if(sectionSpec.getModifiedTime() != null){
				modifiedTime = DateUtils2.formatDateTime(sectionSpec.getModifiedTime());
				if(!TextUtils.isEmpty(modifiedTime)){
				where = " AND  ((server_modification_time IS NOT NULL AND server_modification_time < '" + modifiedTime + "' ) OR server_modification_time IS NULL)";
				}else{
				where = "";
				}
				
			}
			else{
				where = "";
			}
			String id = "" + sectionSpec.getSectionSpecId();
			// The same ContentValues used for the insert are written by the update.
			db.update("section_specs", cv, "_id = " + id + where, null);
		}
	}

	/**
	 * Reads selection_type_in_device for one section. The cursor is closed in finally even though
	 * the value is returned from inside the try.
	 */
	public int getSelectionType(long id) {
		Cursor cur = null;
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getDatabase();
	    try {
	    	cur = db.rawQuery("SELECT selection_type_in_device FROM section_specs WHERE _id = " + id, null);
	    	cur.moveToNext();
	    	return cur.getInt(0);
	    } finally {
		    if (cur != null) {
		    	cur.close();
		    }
	    }
	}

	/**
	 * Sets section_orientation_horizontal to the text 'true' or 'false' for every section id
	 * listed in section_field_specs. The count subquery is not tied to the outer row, so its
	 * condition is either met for all those sections or for none of them.
	 */
	public synchronized void updateOrientationHorizontal(Boolean isHorizontal) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();

		// rawQuery only compiles the statement, and SQLite runs it when the returned cursor is
		// first stepped, so the cursor is stepped once and then closed.
		Cursor cur = null;
		try {
			cur = db.rawQuery("update section_specs set section_orientation_horizontal='"+ isHorizontal + "' where _id IN(\n" +
				"select distinct section_spec_id from section_field_specs where 1<(select count(*) from section_field_specs where type NOT IN (1,8, 2, 16, 9, 10,  14, 7, 25, 15)))",null);
			cur.moveToFirst();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Stores the flag for one section as the string "true" or "false", the same text form
	 * updateOrientationHorizontal writes.
	 */
	public synchronized void setOrientationHorizontal(long id, boolean isHorizontal) {
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();
		ContentValues cv = new ContentValues();
		cv.put("section_orientation_horizontal", String.valueOf(isHorizontal));
		db.update("section_specs", cv, "_id = " + id, null);
	}
}
