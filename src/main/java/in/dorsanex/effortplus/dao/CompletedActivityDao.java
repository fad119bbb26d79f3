/*
 * Reads and writes the completed_activities table through one shared instance. Reads use
 * DatabaseManager's getDatabase. save and the two logged deletes use getSharedDatabase and are
 * synchronized on the instance. save first fills in missing local form and route ids from
 * FormRepository and AssignedRouteStore, then tries an insert and falls back to an update by local
 * id or remote activity id. findUnsynced joins forms and locations so that only finished,
 * non-draft activities with a settled location are returned for syncing. The logged deletes read
 * the row ids before deleting so they can pass them to AppUtils.logDeletion.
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
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.CompletedActivityDto;

import java.util.ArrayList;
import java.util.List;

public class CompletedActivityDao {
	/**
	 * Created on the first getInstance call; every later call returns this object and ignores its
	 * own Context argument.
	 */
	private static CompletedActivityDao instance;
	private Context context;

	private CompletedActivityDao(Context context) {
		this.context = context;
	}

	public static CompletedActivityDao getInstance(Context context) {
		if (instance == null) {
			instance = new CompletedActivityDao(context);
		}
		return instance;
	}

    /**
     * Selects only completed_activities columns from a join with locations and forms, applying the
     * caller's selection and order.
     */
    private Cursor queryJoinedActivities(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryBuilder = new QueryHelper();

        // The LEFT JOIN takes only location rows with purpose 4 whose for_id equals the activity's
        // form id, and it keeps activities that have no such row, whose location columns then read
        // as NULL. The plain JOIN drops activities whose client_form_id has no forms row.
        String tables = "completed_activities LEFT JOIN locations ON purpose = 4 AND "
                + "for_id = completed_activities.client_form_id JOIN forms"
                + " ON forms._id = completed_activities.client_form_id";

        queryBuilder.setTables(tables);

        // Each column gets the table prefix so that names shared with the joined tables are not
        // ambiguous; for example "_id" becomes "completed_activities._id".
        String[] fullColumns = new String[EffortProvider.CompletedActivities.ALL_COLUMNS.length];
        for (int columnIndex = 0; columnIndex < EffortProvider.CompletedActivities.ALL_COLUMNS.length; columnIndex++) {
            fullColumns[columnIndex] = "completed_activities."
                    + EffortProvider.CompletedActivities.ALL_COLUMNS[columnIndex];
        }

        // Grouping by the activity _id folds the extra rows that appear when several location rows
        // match one form, so each activity comes back once.
        return queryBuilder.query(database, fullColumns, selection, selectionArgs,
                "completed_activities._id", null, sortOrder);
    }

	/**
	 * Returns true when at least one row has this _id. The id is concatenated straight into the
	 * SQL.
	 */
	public boolean existsById(long activityId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM "
							+ "completed_activities WHERE "
							+ "_id = " + activityId,
					null);
			// COUNT always yields one row, so the test is on its value, not on whether a row
			// exists.
			if (cursor.moveToNext()) {
				if (cursor.getLong(0) > 0)
					return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Same as existsById, but the match is on remote_activity_id.
	 */
	public boolean existsByRemoteId(long remoteActivityId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;

		try {
			cursor = database
					.rawQuery("SELECT COUNT("
							+ "_id"
							+ ") AS count FROM completed_activities"
							+ " WHERE remote_activity_id"
							+ " = " + remoteActivityId, null);
			if (cursor.moveToNext()) {
				if (cursor.getLong(0) > 0)
					return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Calls deleteForRouteLogged once per matching row. The first call removes every row of the
	 * route, so only that call sees a positive delete count and writes a log entry. With no rows,
	 * nothing is deleted or logged, and a null id never matches because "= null" is never true in
	 * SQL.
	 */
	public void deleteAllForRoute(Long localAssignedRouteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("completed_activities",
					new String[] { "local_assigned_route_id" },
					"local_assigned_route_id = "
							+ localAssignedRouteId, null, null, null, null);
			while (cursor.moveToNext()) {
				deleteForRouteLogged(cursor.getLong(0), "Deleting completed activities");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The ids are read before the delete because the rows are gone afterwards. Each find method
	 * takes the first matching row, so a route with several activities logs a single id pair.
	 */
	public synchronized void deleteForRouteLogged(long localAssignedRouteId, String message) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		
		Long remoteId = findRemoteIdByRouteId(localAssignedRouteId);
		Long localId = findIdByRouteId(localAssignedRouteId);
				
		// A log entry is written only when the delete removed at least one row.
		if (database.delete("completed_activities", "local_assigned_route_id = "
				+ localAssignedRouteId, null) > 0) {
			AppUtils.logDeletion(context, "Completed Activities Deletion", localId, remoteId,
					message);
		}
	}

    /**
     * Same pattern as deleteForRouteLogged, but the rows are chosen by client_form_id and logged
     * under a different label.
     */
    public synchronized void deleteForCustomerLogged(long clientFormId, String message) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        Long remoteId = findRemoteIdByFormId(clientFormId);
        Long localId = findIdByFormId(clientFormId);
        if (database.delete("completed_activities", "client_form_id = "
                + clientFormId, null) > 0) {
            AppUtils
                    .logDeletion(context, "Customer Activity Deletion", localId, remoteId, message);
        }
    }

	/**
	 * returns completed activities throughout the app, that are not yet synced
	 */
	public List<CompletedActivityDto> findUnsynced(String registrationTime) {
		Cursor cursor = null;
		List<CompletedActivityDto> unSyncedActivities = null;
        try {
            // Keeps rows that have no remote id yet, were completed at or before registrationTime,
            // are marked dirty, and have a non-draft form. The location must either be absent or
            // be created by that time with location_finalized 'true' or unset.
            String selection = "completed_activities.remote_activity_id IS NULL AND "
                    + "completed_activities.activity_completed_time<=?"
                    + " AND ((locations.local_creation_time <=?"
                    + " OR locations.local_creation_time IS NULL )"
                    + "  AND ( location_finalized = 'true'"
                    + " OR location_finalized IS NULL))"
                    + " AND completed_activities.dirty = 'true'"
                    + " AND (forms.draft='false' OR forms.draft IS NULL)";
            // The same value binds both placeholders, first the completed time and then the
            // location creation time.
            String[] selectionArgs = new String[] { String.valueOf(registrationTime), String.valueOf(registrationTime) };
            cursor = queryJoinedActivities(selection, selectionArgs, null);
			// The list is created only when rows exist, so an empty result returns null rather
			// than an empty list, and callers must check for it.
			if (cursor.getCount() > 0) {
				unSyncedActivities = new ArrayList<CompletedActivityDto>(
						cursor.getCount());
			}
			while (cursor.moveToNext()) {
				CompletedActivityDto completedActivityDto = new CompletedActivityDto();
		        completedActivityDto.fillFromCursor(cursor, context);
				unSyncedActivities.add(completedActivityDto);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unSyncedActivities;
	}
	
	/**
	 * Counts the route/customer rows that have a form attached.
	 */
	public int countCompletedForRouteCustomer(Long localAssignedRouteId, Long localCustomerId) {

		SettingsStore.getInstance(context);
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM "
                            + "completed_activities WHERE "
                            + "local_assigned_route_id = "
                            + localAssignedRouteId + " AND "
                            + "customer_id = "
                            + localCustomerId + " AND "
                            + "client_form_id IS NOT NULL",
                    null);
            int count = 0;
            // COUNT(*) always gives one row, so the 0 fallback applies only if that row cannot be
            // read.
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
                return cursor.getInt(0);
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
	}

    /**
     * Returns a DTO filled from all provider columns, or null when no row has this _id.
     */
    public CompletedActivityDto findById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context)
                .getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("completed_activities",
                    EffortProvider.CompletedActivities.ALL_COLUMNS,
                    "_id = "
                            + id, null, null, null, null);
            // if there is more than one, the first one is taken
            if (cursor.moveToNext()) {
                CompletedActivityDto activityPendingDto = new CompletedActivityDto();
                activityPendingDto.fillFromCursor(cursor, context);
                return activityPendingDto;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

	/**
	 * Same as findById, but the match is on remote_activity_id.
	 */
	public CompletedActivityDto findByRemoteId(long remoteActivityId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("completed_activities",
					EffortProvider.CompletedActivities.ALL_COLUMNS,
					"remote_activity_id = "
							+ remoteActivityId, null, null, null, null);
			// if there is more than one, the first one is taken
			if (cursor.moveToNext()) {
				CompletedActivityDto activityPendingDto = new CompletedActivityDto();
				activityPendingDto.fillFromCursor(cursor, context);
				return activityPendingDto;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Counts submitted activities: the form's draft is 'false' or NULL. The inner join leaves out
	 * activities with no forms row.
	 */
	public int countSubmittedForRouteCustomer(Long localAssignedRouteId,
			Long localCustomerId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;
        try {
            String countSubmittedQuery = "SELECT COUNT(completed_activities._id)"
                    + " FROM completed_activities"
                    + " JOIN forms ON completed_activities"
                    + ".client_form_id = forms"
                    + "._id WHERE local_assigned_route_id"
                    + "=" + localAssignedRouteId + " AND "
                    + "customer_id="
                    + localCustomerId + " AND "
                    + "(draft = 'false' OR draft IS NULL)";
            cursor = database.rawQuery(countSubmittedQuery, null);
            // COUNT always returns exactly one row, so the moveToNext result is not needed.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Counts only draft = 'true'. Together with the submitted count this covers every joined row
	 * as long as draft holds only 'true', 'false' or NULL.
	 */
	public int countDraftForRouteCustomer(Long localAssignedRouteId,
			Long localCustomerId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;
        try {
            String countSubmittedQuery = "SELECT COUNT(completed_activities._id)"
                    + " FROM completed_activities"
                    + " JOIN forms ON completed_activities"
                    + ".client_form_id = forms"
                    + "._id WHERE local_assigned_route_id"
                    + "=" + localAssignedRouteId + " AND "
                    + "customer_id="
                    + localCustomerId + " AND "
                    + "draft = 'true'";
            cursor = database.rawQuery(countSubmittedQuery, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	public synchronized void save(CompletedActivityDto cad) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getSharedDatabase();
		// When only the server form id is known, the local form id is looked up first so the row
		// links to the local form.
		if(cad.getClientFormId() == null && cad.getFormRemoteId() != null) {
			cad.setClientFormId(FormRepository.getInstance(context).getIdByRemoteId(cad.getFormRemoteId()));
		}
		// In the same way, the local route id is resolved from the remote route id when it is
		// missing.
		if(cad.getRemoteRouteId() != null && cad.getLocalRouteId() == null) {
			cad.setLocalRouteId(AssignedRouteStore.getInstance(context).findLocalIdByRemoteId(cad.getRemoteRouteId()));
		}
		ContentValues values = cad.toContentValues(null);
		long insertResult = database.insertWithOnConflict(
				"completed_activities", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);

		// CONFLICT_IGNORE makes the insert return -1 when a constraint blocks it. A new row id
		// that differs from the DTO's local id also takes the update path; for example, local id 7
		// with insert result 12 updates row 7.
		if (insertResult == -1
				|| (cad.getLocalId() != null && !(AppUtils.isSameId(
						cad.getLocalId(), insertResult)))) {

			// An update by local id is tried first and an update by remote activity id second. If
			// neither row exists, nothing is written.
			if (cad.getLocalId() != null && this.existsById(cad.getLocalId())) {
			    database.update(
						"completed_activities",
						cad.toContentValues(null),
						"_id = "
								+ cad.getLocalId(), null);
			} else if (cad.getRemoteActivityId() != null
					&& this.existsByRemoteId(cad.getRemoteActivityId())) {

				database.update(
						"completed_activities",
						cad.toContentValues(null),
						"remote_activity_id"
								+ " = " + cad.getRemoteActivityId(), null);
			}

		} else {
			// A fresh insert stores its new row id in the DTO, so a later save of the same object
			// takes the update path.
			cad.setLocalId(insertResult);
		}		
	}
	
	/**
	 * Returns the remote id of the first row for the route, or null when no row exists or its
	 * remote id is NULL.
	 */
	public Long findRemoteIdByRouteId(Long localAssignedRouteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_activity_id FROM " 
                    + "completed_activities WHERE local_assigned_route_id" 
            		+ " = " + localAssignedRouteId, null);            
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);                
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Returns the local _id of the first row for the route, or null when no row exists.
	 */
	public Long findIdByRouteId(Long localAssignedRouteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM " 
                    + "completed_activities WHERE local_assigned_route_id" 
            		+ " = " + localAssignedRouteId, null);            
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);                
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Same as findRemoteIdByRouteId, but the rows are selected by client_form_id.
	 */
	public Long findRemoteIdByFormId(Long clientFormId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_activity_id FROM " 
                    + "completed_activities WHERE client_form_id" 
            		+ " = " + clientFormId, null);            
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);                
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Same as findIdByRouteId, but the rows are selected by client_form_id.
	 */
	public Long findIdByFormId(Long clientFormId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM " 
                    + "completed_activities WHERE client_form_id" 
            		+ " = " + clientFormId, null);            
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);                
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Returns null when no row matches. It may also return null when the stored time itself is
	 * NULL, since isNull is not checked here.
	 */
	public String findCompletedTimeByRemoteId(Long remoteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT activity_completed_time FROM " 
                    + "completed_activities WHERE remote_activity_id" 
            		+ " = " + remoteId, null);            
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

}
