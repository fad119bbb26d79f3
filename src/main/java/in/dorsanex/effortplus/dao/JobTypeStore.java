/*
 * Reads and writes the job_types table through DatabaseManager, turning rows into JobType objects
 * with loadFromCursor and back with toContentValues. Reads use getDatabase, while deleteAll,
 * insert and setChecked use getSharedDatabase and are synchronized on the single store instance.
 * Flags such as checked, deleted and has_follow_up_job are stored as the text 'true' or 'false',
 * so every filter compares against quoted strings. isChanged touches no table and only compares
 * two in-memory lists.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobTypeStore {

	private Context context;
	/**
	 * Created lazily by getInstance; the Context from the first call is kept, and contexts passed
	 * later are ignored.
	 */
	private static JobTypeStore instance = null;

	private JobTypeStore(Context context) {
		this.context = context;
	}

	public static JobTypeStore getInstance(Context context) {
		if(instance == null) instance = new JobTypeStore(context);
		return instance;
	}

	/**
	 * Returns false when both lists are null, and true when only one is null or the sizes differ;
	 * otherwise it compares the sorted lists position by position. Example: old [A, B] and new [B,
	 * A] with identical fields sort into the same order and give false, while a size of 2 against
	 * 3 returns true before any element is read.
	 */
	public boolean isChanged(List<JobType> oldJobTypes, List<JobType> newJobTypes) {
		if(oldJobTypes == null && newJobTypes == null) {
			return false;
		}

		if(oldJobTypes == null || newJobTypes == null) {
			return true;
		}

		int oldJobTypeCount = oldJobTypes.size();

		int newJobTypeCount = newJobTypes.size();
		if(oldJobTypeCount != newJobTypeCount) {
			return true;
		}
		// Sorting copies leaves the callers' lists untouched. Collections.sort needs JobType to be
		// Comparable, and putting both lists in the same order lets equal sets pair up element by
		// element.
		List<JobType> oldJobTypeList = new ArrayList<>(oldJobTypes);
		List<JobType> newJobTypeList = new ArrayList<>(newJobTypes);
		Collections.sort(oldJobTypeList);
		Collections.sort(newJobTypeList);
		for(int i = 0; i < oldJobTypeCount; i++) {
			JobType oldJobType = oldJobTypeList.get(i);
			JobType newJobType = newJobTypeList.get(i);

			// A single differing field among id, name, default type, description, code or
			// follow-up flag is enough to return true; the last three are compared through
			// AppUtils helpers instead of equals.
			if(oldJobType.getId() != newJobType.getId() ||
			!oldJobType.getName().equals(newJobType.getName()) ||
			oldJobType.getDefaultType() != newJobType.getDefaultType() ||
			!AppUtils.areEqual(oldJobType.getDescription(), newJobType.getDescription()) ||
			!AppUtils.areEqual(oldJobType.getCode(), newJobType.getCode()) ||
			!AppUtils.areSameValues(oldJobType.getHasFollowUpJob(), newJobType.getHasFollowUpJob())) {
				return true;
			}
		}

		return false;
	}
	
	public synchronized void deleteAll() {
      	DatabaseManager dm = DatabaseManager.getInstance(context);
      	DatabaseWrapper db = dm.getSharedDatabase();
  		db.delete("job_types", null, null);
	}
	
	public List<JobType> getAll() {
		List<JobType> jobTypes = new ArrayList<JobType>();
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    // UPPER(name) sorts case-insensitively, so 'apple' comes before 'Banana'. Unlike
		    // getActive, this also returns rows marked deleted.
		    cursor = db.query("job_types", EffortProvider.JobTypes.ALL_COLUMNS, null, null, null, null, "UPPER(name) ASC");
		    while (cursor.moveToNext()) {
		    	JobType jobType = new JobType();
		    	jobType.loadFromCursor(cursor);
		    	jobTypes.add(jobType);
		    }
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return jobTypes;
	}
	
	/**
	 * Builds a parenthesised, comma-separated list of the ids whose checked column is 'true'.
	 * Example: checked ids 3, 7 and 12 give (3, 7, 12), and no checked rows give ().
	 */
	public String getCheckedIdsClause() {
		StringBuffer checkedIds = new StringBuffer("(");
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    cursor = db.query("job_types", new String[] { "_id" }, "checked = 'true'", null, null, null, null);
		    int numberOfResults = cursor.getCount();
		    for (int i = 0; i < numberOfResults; i++) {
				cursor.moveToNext();
				checkedIds.append(cursor.getInt(0));
				if(i < numberOfResults - 1) {
					checkedIds.append(", ");
				}
			}
		    checkedIds.append(")");
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return checkedIds.toString();
	}
	
	public Integer getDefaultTypeId() {
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
	    	// Sorting by default_type descending, then by name, puts the row with the highest
	    	// default_type first, with ties broken by name. An empty table gives null, and the
	    	// finally block still closes the cursor after the early return.
	    	cursor = db.query("job_types", new String[] { "_id" }, null, null, null, null, "default_type DESC, name");
		    while(cursor.moveToNext()) {
		    	return cursor.getInt(0);
		    }
		    return null;
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	}

	public JobType getById(int jobTypeId) {
		JobType jobType = null;
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
	    	cursor = db.query("job_types", EffortProvider.JobTypes.ALL_COLUMNS, "_id = " + jobTypeId, null, null, null, null);
		    // If several rows match, the last one read is kept; if none match, the result stays
		    // null.
		    while(cursor.moveToNext()) {
		    	jobType = new JobType();
		    	jobType.loadFromCursor(cursor);
		    }
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return jobType;
	}

	public List<JobType> getActive() {
		List<JobType> jobTypes = new ArrayList<JobType>();
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    cursor = db.query("job_types", EffortProvider.JobTypes.ALL_COLUMNS, "deleted = 'false'", null, null, null, "UPPER(name) ASC");
		    while (cursor.moveToNext()) {
		    	JobType jobType = new JobType();
		    	jobType.loadFromCursor(cursor);
		    	jobTypes.add(jobType);
		    }
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return jobTypes;
	}
	
	public List<JobType> getActiveWithPlaceholder() {
		List<JobType> jobTypes = new ArrayList<JobType>();
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    cursor = db.query("job_types", EffortProvider.JobTypes.ALL_COLUMNS, "deleted = 'false'", null, null, null, "UPPER(name) ASC");
		    
		    // The placeholder sits at index 0 ahead of every real row, so the list holds one more
		    // entry than getActive returns. Only its id of -1 and its name are set.
		    JobType placeholder = new JobType();
		    placeholder.setId(-1);
		    placeholder.setName("Select");
		    jobTypes.add(placeholder);
		    
		    while (cursor.moveToNext()) {
		    	JobType jobType = new JobType();
		    	jobType.loadFromCursor(cursor);
		    	jobTypes.add(jobType);
		    }
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return jobTypes;
	}

	public String getNameById(int jobTypeId) {
		String name = null;
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    cursor = db.query("job_types", new String[] { "name" }, "_id = " + jobTypeId, null, null, null, null);
		    while(cursor.moveToNext()) {
		    	name = cursor.getString(0);
		    	break;
		    }
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	    return name;
	}
	
	public boolean hasFollowUpJob(int jobTypeId) {
		int count = 0;
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getDatabase();
	    Cursor cursor = null;
	    try {
		    // Returns true only when the id exists, its follow-up flag is 'true' and it is not
		    // deleted; any other id gives false.
		    cursor = db.query("job_types", new String[] { "_id" }, "_id = " + jobTypeId + " AND has_follow_up_job = 'true' AND deleted = 'false'", null, null, null, null);
		    count = cursor.getCount();
		    if(count > 0) {
		    	return true;
		    }
		    return false;
	    } finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
	}
	
	public synchronized void insert(JobType jobType) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        ContentValues jobTypeValues = jobType.toContentValues(null);
		db.insert("job_types", null, jobTypeValues);
	}
	
	/**
	 * Every row with this exact name is updated. The value is written as "true" or "false" to
	 * match the text comparison in getCheckedIdsClause.
	 */
	public synchronized void setChecked(String name, boolean checked) {		
		DatabaseManager dm = DatabaseManager.getInstance(context);
	    DatabaseWrapper db = dm.getSharedDatabase();
	    ContentValues values = new ContentValues();
	    values.put("checked", String.valueOf(checked));
	    db.update("job_types", values, "name = ?", new String[]{name});
	}

	/**
	 * The Integer is unboxed for getById, so callers must pass a non-null id.
	 */
	public JobType getJobType(Integer jobTypeId) {
		return getById(jobTypeId);
	}

	public List<JobType> getJobTypes() {
		return getActive();
	}

	public void updateChecked(String name, boolean checked) {
		setChecked(name, checked);
	}
}
