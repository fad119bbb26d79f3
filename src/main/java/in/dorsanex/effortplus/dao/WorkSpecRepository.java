/*
 * Reads and writes rows of the work_specs table and keeps an in-memory map of WorkSpec objects
 * keyed by id. Most single-flag lookups query the database directly, while getWorkSpec and
 * getCachedWorkSpec check the map first and fill it from queryWorkSpec on a miss. Writes
 * (saveWorkSpec, hiding and showing, setShowOnlyActionable) go to the shared database and then
 * update the mapped objects so they match the row. Boolean columns hold the text 'true' or
 * 'false', so queries compare against those strings and readers use Boolean.parseBoolean. One
 * instance is created lazily through getInstance.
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
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkSpecRepository {
	/**
	 * Set once from the Context passed to the first getInstance call; contexts passed to later
	 * calls are not stored.
	 */
	private Context context;
	private static WorkSpecRepository instance;
    /**
     * A concurrent map because the reading methods are not synchronized while writers are. This
     * class only ever puts entries and never removes them. Flag readers such as
     * isShowOnlyActionable bypass the map and read the row.
     */
    private Map<Long, WorkSpec> workSpecCache = new ConcurrentHashMap<Long, WorkSpec>();

	private WorkSpecRepository(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so that two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized WorkSpecRepository getInstance(Context context) {
		if (instance == null) {
			instance = new WorkSpecRepository(context);
		}
		return instance;
	}

	/**
	 * The ids are joined into an IN list, for example [4, 7] becomes "(4,7)". Only ids already in
	 * the map get their cached visibility changed; the others pick up the new value when they are
	 * next loaded.
	 */
	public synchronized void hideWorkSpecs(List<Long> workSpecIds, DatabaseWrapper database) {
		String ids = "(" + TextUtils.join(",", workSpecIds) + ")";
		database.execSql("UPDATE work_specs SET visible = 'false'" +
				" WHERE _id IN " + ids);
        updateCachedVisibility(workSpecIds, false);
	}

	/**
	 * Loads the WorkSpec through the cache before writing. The boolean is concatenated into the
	 * SQL as the text true or false, matching the string form of the column. The same object is
	 * then changed and put back so cached reads see the new flag.
	 */
	public synchronized void setShowOnlyActionable(boolean showOnlyActionable, Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        WorkSpec workSpec = getWorkSpec(workSpecId);
        database.execSql("UPDATE work_specs SET show_only_actionable = '" + showOnlyActionable + "'" +
				" WHERE _id = " + workSpecId);
        workSpec.setShowOnlyActionable(showOnlyActionable);
        workSpecCache.put(workSpecId, workSpec);
	}

    /**
     * Ids with no cached entry are skipped. The put re-stores the same object that was changed in
     * place.
     */
    public void updateCachedVisibility(List<Long> workSpecIds, boolean visible) {
        for (Long workSpecId : workSpecIds) {
            WorkSpec workSpec = workSpecCache.get(workSpecId);
            if (workSpec != null) {
                workSpec.setVisible(visible);
                workSpecCache.put(workSpecId, workSpec);
            }
        }
    }

	/**
	 * Defaults to true when no row exists or the column is NULL, unlike the other flag readers in
	 * this class, which default to false.
	 */
	public boolean isWorkActionFlowMandatory(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT work_action_flow_mandatory FROM work_specs " +
							"WHERE _id = " + workSpecId, null);
			if (cursor.moveToNext() && !cursor.isNull(0)) {
				return Boolean.parseBoolean(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}

    /**
     * COUNT always yields exactly one row, so moveToNext succeeds even for an unknown id, and the
     * count is then 0.
     */
    public boolean exists(long workSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(
                context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT COUNT(_id) AS count FROM work_specs " +
                            "WHERE _id = " + workSpecId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * The count is 1 only when the row exists and the column is exactly 'true'; NULL or any other
	 * text gives 0 and so false.
	 */
	public boolean canModifyWhenSameUniqueKeyExists(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM work_specs " +
							"WHERE _id = " + workSpecId +
							" AND can_modify_work_when_same_unique_key_exists = 'true'",
					null);
			cursor.moveToNext();
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns false when the row is missing or the column is NULL.
	 */
	public boolean canRejectWorkActionInvitations(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT can_reject_work_action_invitations FROM work_specs " +
							"WHERE _id = " + workSpecId, null);
			if (cursor.moveToNext() && !cursor.isNull(0)) {
				return Boolean.parseBoolean(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Every id in ascending order, including rows marked deleted or hidden.
	 */
	public List<Long> getAllIds() {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		List<Long> workSpecIds = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = database.query("work_specs",
					new String[]{"_id"},
					null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				workSpecIds.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return workSpecIds;
	}

	/**
	 * A null projection selects every column. Only rows with deleted 'false' and visible 'true'
	 * are returned, ordered by id.
	 */
	public List<WorkSpec> getVisibleWorkSpecs() {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		List<WorkSpec> workSpecs = new ArrayList<WorkSpec>();
		Cursor cursor = null;
		try {
			cursor = database.query("work_specs",
					null,
					"deleted='false' AND visible = 'true'",
					null, null, null, "_id");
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

	/**
	 * Only work specs that have a visible home screen icon of type 4 are kept by the join. The
	 * results are sorted by icon display order and then by name.
	 */
	public List<WorkSpec> getHomeScreenWorkSpecs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<WorkSpec> workSpecs = new ArrayList<WorkSpec>();
		Cursor cursor = null;
		try {
			QueryHelper queryHelper = new QueryHelper();
			queryHelper.setTables("work_specs JOIN home_screen_icons" +
					" ON work_specs._id = home_screen_icons.item_id" +
					" AND home_screen_icons.type = 4" +
					" AND home_screen_icons.visible = 'true' ");
			// Every projected column is prefixed with work_specs. so that it refers to the work
			// spec table rather than a column of the same name in home_screen_icons.
			String[] columns = new String[EffortProvider.WorkSpecColumns.PROJECTION.length];
			for (int i = 0; i < EffortProvider.WorkSpecColumns.PROJECTION.length; i++) {
				columns[i] = "work_specs." + EffortProvider.WorkSpecColumns.PROJECTION[i];
			}
			// DISTINCT merges result rows that are identical in every selected work_specs column.
			queryHelper.setDistinct(true);
			cursor = queryHelper.query(database,
					columns,
					"work_specs.deleted = 'false' AND work_specs.visible = 'true'",
					null, null, null,
					"home_screen_icons.display_order, work_specs.name");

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

	/**
	 * When the id has no row, the value stays null. If there were several rows, the last one read
	 * would win.
	 */
	public String getAutoCompleteFieldSpecUniqueId(long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		String autoCompleteFieldSpecUniqueId = null;
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"select autoCompleteFieldSpecUniqueId from work_specs " +
									"where _id = " + workSpecId,
							null);
			while (cursor.moveToNext()) {
				autoCompleteFieldSpecUniqueId = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return autoCompleteFieldSpecUniqueId;
	}

	/**
	 * Returns 0 when there is no row for the id.
	 */
	public int getDefaultWorkSortFilter(long workSpecId) {
		int sortFilter = 0;
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor workSpecCursor = null;
		try {
			workSpecCursor = database.query(
					"work_specs",
					new String[]{"default_work_sort_filter"},
					"_id = " + workSpecId,
					null, null, null, null);
			if (workSpecCursor.moveToNext()) {
				sortFilter = workSpecCursor.getInt(0);
			}
		} finally {
			if (workSpecCursor != null) {
				workSpecCursor.close();
			}
		}
		return sortFilter;
	}

	/**
	 * Returns null when there is no row for the id.
	 */
	public String getDescription(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("work_specs",
					new String[] { "description" },
					"_id = " + workSpecId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public WorkSpec findByFormSpecUniqueId(String uniqueId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		WorkSpec workSpec = null;
		Cursor cursor = null;
		try {
			// Quotes are doubled so the id cannot break out of the SQL literal
			String escapedUniqueId = String.valueOf(uniqueId).replace("'", "''");
			// Only the first row with a matching form unique id and end_time_duration_enabled
			// 'true' is read.
			cursor = database.query("work_specs",
					EffortProvider.WorkSpecColumns.PROJECTION,
					"form_spec_unique_id = '" + escapedUniqueId + "'" +
							" AND end_time_duration_enabled = 'true'",
					null, null, null, null);
			if (cursor.moveToNext()) {
				workSpec = new WorkSpec();
				workSpec.readFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return workSpec;
	}

	/**
	 * The same single-row COUNT pattern as exists, with show_only_actionable = 'true' added as a
	 * condition.
	 */
	public boolean isShowOnlyActionable(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM work_specs " +
							"WHERE _id = " + workSpecId +
							" AND show_only_actionable = 'true'",
					null);
			cursor.moveToNext();
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Selects all columns and bypasses the cache. Returns null when the row is missing, deleted or
	 * hidden.
	 */
	public WorkSpec getActiveWorkSpec(Long workSpecId) {
		WorkSpec workSpec = null;
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			String rawQuery = "SELECT * FROM work_specs WHERE "
					+ "_id = " + workSpecId
					+ " AND deleted = 'false' AND "
					+ "visible = 'true'"
					+ " ORDER BY _id"
					+ " DESC LIMIT 1";
			cursor = database.rawQuery(rawQuery, null);
			if (cursor.moveToNext()) {
				workSpec = new WorkSpec();
				workSpec.readFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return workSpec;
	}

	/**
	 * Returns 0L, not null, when nothing matches.
	 */
	public Long getFormSpecId(Long workSpecId) {
		Long formSpecId = 0L;
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			// The subquery finds the work spec's form_spec_unique_id. The outer query takes the
			// form_specs row with the highest _id carrying that unique id. For example, if form
			// spec rows 12 and 30 share the unique id, the method returns 30.
			String rawQuery = "SELECT _id FROM form_specs WHERE "
					+ "form_specs.unique_id"
					+ " = (SELECT form_spec_unique_id FROM work_specs WHERE "
					+ "_id = " + workSpecId + ")"
					+ " ORDER BY _id"
					+ " DESC LIMIT 1";
			cursor = database.rawQuery(rawQuery, null);
			if (cursor.moveToNext()) {
				formSpecId = cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return formSpecId;
	}
	
	/**
	 * The work spec whose work form is the given form spec (any version of it), or null when the
	 * form spec is no work's form.
	 */
	public Long getWorkSpecIdByFormSpecId(Long formSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT work_specs._id FROM work_specs JOIN form_specs"
					+ " ON work_specs.form_spec_unique_id = form_specs.unique_id WHERE form_specs._id = ?",
					new String[]{String.valueOf(formSpecId)});
			// There is no ORDER BY, so if several work specs share the form's unique id, whichever
			// row SQLite returns first is used.
			return cursor.moveToNext() ? cursor.getLong(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Goes through the cache, so a name already cached is returned without a query.
	 */
	public String getWorkSpecName(Long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null ? workSpec.getName() : null;
    }

    /**
     * A cache hit is returned whatever allColumns asks for. An entry first loaded with the
     * narrower PROJECTION therefore also satisfies later full-column requests. Ids with no row are
     * not cached, so each later call queries again.
     */
    public WorkSpec getCachedWorkSpec(DatabaseWrapper database, Long workSpecId, boolean allColumns) {
        if (workSpecId == null) {
            return null;
        }
        WorkSpec workSpec = workSpecCache.get(workSpecId);
        if (workSpec != null) {
            return workSpec;
        }
        workSpec = queryWorkSpec(database, workSpecId, allColumns);
        if (workSpec != null) {
            workSpecCache.put(workSpecId, workSpec);
        }
        return workSpec;
    }

    /**
     * Uses the non-shared database and the narrower PROJECTION columns.
     */
    public WorkSpec getWorkSpec(Long workSpecId) {
        return getCachedWorkSpec(DatabaseManager.getInstance(context).getDatabase(),
                workSpecId, false);
    }

    /**
     * FULL_PROJECTION is used only when allColumns is true. Returns null when no row matches.
     */
    public WorkSpec queryWorkSpec(DatabaseWrapper database, Long workSpecId, boolean allColumns) {
        String[] columns = EffortProvider.WorkSpecColumns.PROJECTION;
        if (allColumns) {
            columns = EffortProvider.WorkSpecColumns.FULL_PROJECTION;
        }

        WorkSpec workSpec = null;
        Cursor cursor = null;
        try {
            cursor = database.query("work_specs",
                    columns, "_id = " + workSpecId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                workSpec = new WorkSpec();
                workSpec.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpec;
    }

	/**
	 * The count is 1 only when enable_assign_actions is exactly 'true'.
	 */
	public boolean canAssignActions(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(
				context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"SELECT COUNT(_id) AS count FROM work_specs WHERE _id = "
									+ workSpecId
									+ " AND enable_assign_actions = 'true'",
							null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * The loop keeps the last row's value. A missing row, or a value that is not 'true' ignoring
	 * case, leaves the result false.
	 */
	public boolean isAutoComplete(long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;
		boolean autoComplete = false;
		try {
			cursor = database.rawQuery(
					"select autoComplete from work_specs WHERE _id = " + workSpecId, 
					null);
			while (cursor.moveToNext())
				autoComplete = Boolean.parseBoolean(cursor.getString(0));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return autoComplete;

	}

	/**
	 * Returns false when the row is missing or the column is NULL.
	 */
	public boolean isWebprintOnMobileEnabled(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT enable_webprint_on_mobile" +
							" FROM work_specs WHERE " +
							"_id = " + workSpecId, null);
			if (cursor.moveToNext() && !cursor.isNull(0)) {
				return Boolean.parseBoolean(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Checks the capture_location column; isGpsTrackingEnabled answers through this method.
	 */
	public boolean isCaptureLocation(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM work_specs " +
							"WHERE _id = " + workSpecId +
							" AND capture_location = 'true'",
					null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Checks the can_reject_work column; canReject delegates here.
	 */
	public boolean canRejectWork(long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM work_specs " +
							"WHERE _id = " + workSpecId + " AND can_reject_work = 'true'",
					null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The count is 1 only when work_sharing is exactly 'true'.
	 */
	public boolean isWorkSharing(Long workSpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM work_specs " +
							"WHERE _id = " + workSpecId + " AND work_sharing = 'true'",
					null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Tries an insert first. With CONFLICT_IGNORE, an existing row makes insertWithOnConflict
	 * return -1 instead of throwing. In that case, or when the new id differs from the object's
	 * own id, the code falls through to an update of the row with the object's id.
	 */
	public synchronized void saveWorkSpec(WorkSpec workSpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues contentValues = workSpec.toContentValues(null);
        long insertId = database.insertWithOnConflict("work_specs", null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The object is cached under the new row id only when it had no id or its id equals that
        // row id.
        if (insertId != -1 && (workSpec.getId() == null || AppUtils.areEqual(workSpec.getId(), insertId))) {
            workSpecCache.put(insertId, workSpec);
            return;
        }

		// When this preference is true, the timestamp guard is dropped and the update overwrites
		// the row unconditionally.
		boolean skipUpdateCondition = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
				.getBoolean("keySkipUpdateConditionBasedUponVersionUpgradeForWorkspec", false);
		// Only overwrite rows that are older than the incoming server modification time
		String updateWhereClause = "";
		// The guard is a comparison of text against the value DateUtils2.formatDateTime produces.
		// For example, a stored time earlier than the incoming one lets the update run, while an
		// equal or later stored time matches no row. A NULL stored time always allows the update.
		if (!skipUpdateCondition && workSpec.getServerModificationTime() != null) {
			String serverModificationTime =
					DateUtils2.formatDateTime(workSpec.getServerModificationTime());
			if (!TextUtils.isEmpty(serverModificationTime)) {
				updateWhereClause = " AND " + " ((server_modification_time" +
						" IS NOT NULL" + " AND server_modification_time" +
						" < '" + serverModificationTime + "' ) " +
						"OR server_modification_time" +
						" IS NULL)";
			}
		} 
		int update = database.update("work_specs",
                contentValues,
                "_id = " + workSpec.getId() +
                        updateWhereClause, null);
        // When the guard blocks the update, the count is 0 and any existing cache entry is left
        // unchanged.
        if (update > 0) {
            workSpecCache.put(workSpec.getId(), workSpec);
        }
	}

	/**
	 * Uses the shared database, like the other writers in this class.
	 */
	public synchronized void hideWorkSpecs(List<Long> workSpecIds) {
		hideWorkSpecs(workSpecIds, DatabaseManager.getInstance(context).getSharedDatabase());
	}

	/**
	 * Performs exactly the same work as hideWorkSpecs(List).
	 */
	public synchronized void markWorkSpecsHidden(List<Long> workSpecIds) {
		hideWorkSpecs(workSpecIds, DatabaseManager.getInstance(context).getSharedDatabase());
	}

	/**
	 * Mirrors hideWorkSpecs: sets visible to 'true' for the listed ids and marks only the
	 * already-cached entries visible.
	 */
	public synchronized void showWorkSpecs(List<Long> workSpecIds, DatabaseWrapper database) {
		String ids = "(" + TextUtils.join(",", workSpecIds) + ")";
		database.execSql("UPDATE work_specs SET visible = 'true'" +
				" WHERE _id IN " + ids);
        updateCachedVisibility(workSpecIds, true);
	}

    /**
     * Delegates to canRejectWork.
     */
    public boolean canReject(long workSpecId) {
        return canRejectWork(workSpecId);
    }

    /**
     * Answers from the capture_location column via isCaptureLocation.
     */
    public boolean isGpsTrackingEnabled(long workSpecId) {
        return isCaptureLocation(workSpecId);
    }
}
