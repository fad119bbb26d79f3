/*
 * Stores assigned routes in the assigned_routes SQLite table through one shared instance. It turns
 * rows into RoutePlan2 objects with populateFrom and turns plans back into rows with
 * toContentValues. Most lookups read through getDatabase. Writes and deletes use getSharedDatabase
 * unless the caller passes a database handle in. Removing a route goes through purgeRoute, which
 * clears the route's completed activities, customer statuses and calendar event before it deletes
 * and logs the row. Sync state lives in the text flags dirty, tree_dirty and cached, each stored
 * as 'true' or 'false', and customer counts combine the locally added and remote customer id lists
 * through CustomerRepository.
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
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssignedRouteStore
{
	private Context context;
	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static AssignedRouteStore sharedInstance;

	private AssignedRouteStore( Context context )
	{
		this.context = context;

	}

	public static AssignedRouteStore getInstance( Context context )
	{
		if ( sharedInstance == null )
		{
			// The context given by the first caller is kept. Contexts passed on later calls are
			// ignored.
			sharedInstance = new AssignedRouteStore( context );
		}
		return sharedInstance;
	}

	/**
	 * The selection may refer to columns of locations because of the join. Only assigned_routes
	 * columns are returned, and each is prefixed so that names shared with locations are not
	 * ambiguous.
	 */
	private Cursor queryJoinedRoutes( String selection, String[] selectionArgs, String sortOrder )
	{
		DatabaseWrapper database;
		database = DatabaseManager.getInstance( this.context ).getDatabase();

		QueryHelper queryBuilder = new QueryHelper();

		// LEFT JOIN keeps routes that have no matching location row. For those routes every
		// locations column reads as NULL, so selections must allow for NULL.
		queryBuilder.setTables( "assigned_routes LEFT JOIN locations ON assigned_routes._id = locations.for_id AND locations.purpose = 10" );
		String[] columns = new String[ EffortProvider.AssignedRouteColumns.projection.length ];
		for ( int i = 0; i < EffortProvider.AssignedRouteColumns.projection.length; i++ )
		{
			columns[ i ] = "assigned_routes." + EffortProvider.AssignedRouteColumns.projection[ i ];
		}
		// DISTINCT stops a route that matches several location rows from appearing once per
		// location.
		queryBuilder.setDistinct( true );
		return queryBuilder.query( database, columns, selection, selectionArgs, null, null, sortOrder );
	}

	/**
	 * Returns the _id of the first row with this remote_id. It returns null when no row matches.
	 */
	public Long findLocalIdByRemoteId( Long remoteId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;

		try
		{
			// A null remoteId builds "remote_id = null", which in SQL matches no row, so the
			// method returns null.
			cursor = database.rawQuery( "SELECT _id FROM assigned_routes WHERE remote_id = " + remoteId, null );

			while ( cursor.moveToNext() )
			{
				return cursor.isNull( 0 ) ? null : cursor.getLong( 0 );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Uses the same filter as getUncachedRoutes but returns only the row count.
	 */
	public int countUncached()
	{
		Cursor cursor = null;
		try
		{
			cursor = DatabaseManager.getInstance( context ).getSharedDatabase().query( "assigned_routes", null,
				"status != 2 AND deleted != 'true' AND (cached != 'true' OR cached IS NULL)", null, null, null, null );
			return cursor.getCount();
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
	}

	/**
	 * Reverse of findLocalIdByRemoteId. It returns null when the row is missing or its remote_id
	 * is NULL.
	 */
	public Long findRemoteIdByLocalId( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;

		try
		{
			cursor = database.rawQuery( "SELECT remote_id FROM assigned_routes WHERE _id = " + localId, null );

			while ( cursor.moveToNext() )
			{
				return cursor.isNull( 0 ) ? null : cursor.getLong( 0 );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return null;
	}

	public Date getEndDate( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;

		try
		{
			cursor = database.rawQuery( "SELECT end_date FROM assigned_routes WHERE _id = " + localId, null );

			while ( cursor.moveToNext() )
			{
				// end_date is stored as text and parsed with DateUtils2. A NULL column gives null
				// without parsing.
				return cursor.isNull( 0 ) ? null : DateUtils2.parseDate( cursor.getString( 0 ) );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return null;
	}
	
	public String getRouteName( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;

		try
		{
			cursor = database.rawQuery( "SELECT route_name FROM assigned_routes WHERE _id = " + localId, null );

			while ( cursor.moveToNext() )
			{
				// There is no isNull check here. Cursor.getString already returns null for a NULL
				// column.
				return cursor.getString( 0 );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return null;
	}

	public Date getStartDate( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;

		try
		{
			cursor = database.rawQuery( "SELECT start_date FROM assigned_routes WHERE _id = " + localId, null );

			while ( cursor.moveToNext() )
			{
				return cursor.isNull( 0 ) ? null : DateUtils2.parseDate( cursor.getString( 0 ) );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns null, not an empty list, when no row matches, so callers must check for null. The
	 * list is created only when the count is positive, and the loop never runs otherwise.
	 */
	public List<RoutePlan2> getDirtyRoutesModifiedBefore( String before )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;
		List<RoutePlan2> routes = null;
		try
		{
			cursor = database.query( "assigned_routes", EffortProvider.AssignedRouteColumns.projection,
				"local_modification_time<='" + before + "' AND dirty = 'true'", null, null, null, null );
			if ( cursor.getCount() > 0 )
				routes = new ArrayList<RoutePlan2>( cursor.getCount() );
			RoutePlan2 route;
			while ( cursor.moveToNext() )
			{
				route = new RoutePlan2();
				route.populateFrom( cursor );
				routes.add( route );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		return routes;
	}

	public int countDirty()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;
		try
		{
			// tree_dirty is set by refreshTreeDirty. Child changes are counted only after that
			// method has run.
			cursor = database.rawQuery( "SELECT COUNT(_id) FROM assigned_routes WHERE dirty = 'true' OR tree_dirty = 'true' ", null );
			// COUNT always returns exactly one row, so moveToNext needs no check.
			cursor.moveToNext();
			return cursor.getInt( 0 );
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
	}

	/**
	 * Selects dirty routes that have no locally added customers and were modified at or before
	 * before. Each route's joined location must be absent, or be created by then and have
	 * location_finalized 'true' or NULL. Returns null when nothing matches.
	 */
	public List<RoutePlan2> getUnfinalizedDirtyRoutes( String before )
	{
		List<RoutePlan2> routesPlan = null;
		Cursor cursor = null;
		try
		{
			cursor = queryJoinedRoutes( "assigned_routes.dirty = 'true' AND local_added_customer_ids IS NULL AND assigned_routes.local_modification_time<='"
				+ before + "' AND ((locations.local_creation_time <='" + before
				+ "' OR locations.local_creation_time IS NULL ) AND (location_finalized = 'true' OR location_finalized IS NULL))", null, null );
			if ( cursor.getCount() > 0 )
				routesPlan = new ArrayList<RoutePlan2>( cursor.getCount() );
			RoutePlan2 inspection;
			while ( cursor.moveToNext() )
			{
				inspection = new RoutePlan2();
				inspection.populateFrom( cursor );
				routesPlan.add( inspection );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		return routesPlan;
	}

	/**
	 * A dirty row with no remote_id has not yet been given a server id.
	 */
	public boolean hasNewDirtyRoutes()
	{
		Cursor cursor = null;
		try
		{
			cursor = DatabaseManager.getInstance( context ).getDatabase()
				.query( "assigned_routes", EffortProvider.AssignedRouteColumns.projection, "dirty = 'true' AND remote_id IS NULL", null, null, null, null );
			return cursor.getCount() > 0 ? true : false;
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
	}

	/**
	 * For each distinct recurring_parent_id, finds the local route whose remote_id equals it and
	 * fully removes that route. The rows that hold the reference are not removed here.
	 */
	public void deleteRecurringInstances( String reason )
	{
		List<Long> recurringIds = getRecurringParentIds();

		if ( recurringIds != null )
		{
			for ( Long recurringId : recurringIds )
			{
				if ( recurringId != null )
				{
					Long localParentId = findLocalIdByRemoteId( recurringId );
					// Skips a parent that has no local row, and also one whose local id is 0.
					if ( localParentId == null || localParentId == 0 )
					{
						continue;
					}
					removeRoute( localParentId, reason );
				}
			}
		}
	}

	// Inserts the route; if it already exists, updates it by remote id or local id instead.
	public synchronized int saveRoute( RoutePlan2 plan, String minModificationTime )
	{
		// Both the insert and the updates below run on the shared database.
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getSharedDatabase();
		int updateCount = 0;

		// Stamped before the insert so that a newly inserted row carries the current time.
		plan.setModificationTime( new Date() );
		// With CONFLICT_IGNORE a constraint conflict makes the insert return -1 instead of
		// throwing. Control then falls through to the update branches.
		long insertLocalId = database.insertWithOnConflict( "assigned_routes", null, plan.toContentValues( null ),
			SQLiteDatabase.CONFLICT_IGNORE );

		// The insert counts as the save only when the plan had no local id, or when
		// AppUtils.matchesLocalId accepts the new row id. Otherwise the method goes on to the
		// update branches.
		if ( insertLocalId != -1L && ( plan.getLocalId() == null || AppUtils.matchesLocalId( plan.getLocalId(), insertLocalId ) ) )
		{
			plan.setLocalId( insertLocalId );
			// Cached routes are saved without a change notification. A null cached flag is treated
			// as not cached.
			if(plan.getCached() == null || !plan.getCached())
			{
				AppUtils.notifyRouteChanged( context.getContentResolver(), plan );
			}
			// Returns 1 for a successful insert.
			return 1;
		}

		// With a minimum time, an update applies only to a stored row whose
		// local_modification_time is older, so a newer stored row is left alone and the update
		// count is 0. With an empty value the update always applies.
		String minModTimeCondition = "";
		if ( !TextUtils.isEmpty( minModificationTime ) )
		{
			minModTimeCondition = " AND local_modification_time < '" + minModificationTime + "'";
		}

		// Restamps the time for the update when no minimum time guards it.
		if ( TextUtils.isEmpty( minModificationTime ) )
		{
			plan.setModificationTime( new Date() );
		}
		else if ( plan.getModificationTime() == null )
		{
			plan.setModificationTime( new Date() );
		}

		// A matching remote id takes precedence over the local id. The notification goes out
		// before the update even when the time guard leaves 0 rows changed.
		if ( plan.getRemoteId() != null && existsByRemoteId( plan.getRemoteId() ) )
		{
			if(plan.getCached() == null || !plan.getCached())
			{
				AppUtils.notifyRouteChanged( context.getContentResolver(), plan );
			}
			updateCount = database.update( "assigned_routes", plan.toContentValues( null ), "remote_id = "
				+ plan.getRemoteId() + minModTimeCondition, null );
		}
		else if ( plan.getLocalId() != null && existsByLocalId( plan.getLocalId() ) )
		{
			if(plan.getCached() == null || !plan.getCached())
			{
				AppUtils.notifyRouteChanged( context.getContentResolver(), plan );
			}
			updateCount = database.update( "assigned_routes", plan.toContentValues( null ), "_id = "
				+ plan.getLocalId() + minModTimeCondition, null );
		}
		// Stays 0 when no row matches either id, or when the time guard excluded the match.
		return updateCount;
	}

	/**
	 * Finds the stored copy by local id first, then by remote id. A null local id builds "_id =
	 * null", which matches nothing, so the remote id is tried.
	 */
	public synchronized int mergeRoute( RoutePlan2 plan, String minModificationTime )
	{
		RoutePlan2 assignedRoute = findRouteByLocalId( plan.getLocalId() );
		if ( assignedRoute == null && plan.getRemoteId() != null )
		{
			assignedRoute = findRouteByRemoteId( plan.getRemoteId() );
		}
		if ( assignedRoute != null )
		{
			// Only the completion time and dirty flag are taken from the incoming plan. All other
			// stored fields are saved back unchanged.
			assignedRoute.setCompletionTime( plan.getCompletionTime() );
			assignedRoute.setDirty( plan.getDirty() );
			return saveRoute( assignedRoute, minModificationTime );
		}
		else
		{
			// With no stored copy, the incoming plan is saved exactly as given.
			return saveRoute( plan, minModificationTime );
		}
	}

	public synchronized void setAndroidEventId( long routeId, Long eventId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getSharedDatabase();
		ContentValues values = new ContentValues();
		// The value is built by string concatenation, so a null eventId is stored as the text
		// "null".
		values.put( "android_event_id", "" + eventId );
		database.update( "assigned_routes", values, "_id = " + routeId, null );
	}

	/**
	 * Stamps the modification time and stores the dirty flag and the locally added customer ids.
	 * 
	 * @param routeId
	 * @param localAddedCustomerIds
	 * @param isLocalAddition value stored as the dirty flag
	 */
	public synchronized void updateLocalState( Long routeId, String localAddedCustomerIds, boolean isLocalAddition )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getSharedDatabase();
		ContentValues values = new ContentValues();

		AppUtils.putDate( values, "local_modification_time", new Date() );
		AppUtils.putBoolean( values, "dirty", isLocalAddition );
		AppUtils.putString( values, "local_added_customer_ids", localAddedCustomerIds );
		// Only these three columns change. The update keys on local _id alone.
		database.update( "assigned_routes", values, "_id = " + routeId, null );
	}

	public synchronized int updateRoute( RoutePlan2 route )
	{
		// Synchronized entry point that uses the shared database.
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getSharedDatabase();
		return updateRouteFields( route, database );
	}

	/**
	 * Writes only completion_time, dirty and cached to the row with the route's local id. It
	 * returns the number of rows updated, which is at most 1 because _id is unique. The caller
	 * supplies the database handle.
	 */
	public synchronized int updateRouteFields( RoutePlan2 route, DatabaseWrapper database )
	{
		int updateCount = 0;
		ContentValues values = new ContentValues();

		AppUtils.putDate( values, "completion_time", route.getCompletionTime() );
		AppUtils.putBoolean( values, "dirty", route.getDirty() );
		AppUtils.putBoolean( values, "cached", route.getCached() );
		updateCount = database.update( "assigned_routes", values, "_id = " + route.getLocalId(), null );

		return updateCount;
	}

	// Flags routes as tree-dirty when the route itself, one of its customer statuses
	// or one of its completed activities is dirty; all other routes are cleared.
	public synchronized void refreshTreeDirty()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getSharedDatabase();

		// A route qualifies through its own dirty flag, a dirty customer_status row, or a dirty
		// completed_activities row that points at it through local_assigned_route_id.
		String query = "SELECT assigned_routes._id FROM assigned_routes WHERE dirty = 'true' OR _id IN (SELECT local_assigned_route_id FROM customer_status WHERE customer_status.dirty = 'true') OR assigned_routes._id IN (SELECT local_assigned_route_id FROM completed_activities WHERE completed_activities.dirty = 'true')";

		Cursor cursor = database.rawQuery( query, null );
		if ( cursor.getCount() > 0 )
		{
			List<Long> ids = new ArrayList<Long>( cursor.getCount() );

			while ( cursor.moveToNext() )
			{
				ids.add( cursor.getLong( 0 ) );
			}

			// For example, ids 3 and 7 give "3,7". Together the two updates below set tree_dirty
			// on every row, either 'true' or 'false'.
			final String idsString = TextUtils.join( ",", ids );
			final String dirtyAssignedIdsUpdate = "UPDATE assigned_routes SET tree_dirty = 'true'  WHERE _id IN (" + idsString + ")";
			final String notDirtyAssignedIdsUpdate = "UPDATE assigned_routes SET tree_dirty = 'false'  WHERE _id NOT IN (" + idsString + ")";

			database.execSql( dirtyAssignedIdsUpdate );
			database.execSql( notDirtyAssignedIdsUpdate );
		}
		else
		{
			// With nothing dirty, every route is cleared in a single statement.
			database.execSql( "UPDATE assigned_routes SET tree_dirty = 'false'" );
		}
		cursor.close();
	}

	/**
	 * Same as removeRoute but not synchronized. It uses the shared database.
	 */
	public void deleteRoute( Long localId, String reason )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getSharedDatabase();
		purgeRoute( localId, reason, database );
	}

	/**
	 * The route is read through getDatabase, not the database passed in. If no row is found,
	 * nothing is deleted, logged or cleared.
	 */
	public void purgeRoute( Long localId, String reason, DatabaseWrapper database )
	{
		RoutePlan2 plan = findRouteByLocalId( localId );
		if ( plan == null )
		{
			return;
		}

		// Dependent rows are removed before the route row, so nothing is left pointing at a
		// missing route.
		CompletedActivityDao.getInstance( context ).deleteAllForRoute( localId );
		
		CustomerStatusDao.getInstance( context ).deleteByRouteId( localId );

		if ( plan.getAndroidEventId() != null )
		{
			// Removes the calendar event that setAndroidEventId linked to this route.
			AppUtils.deleteAndroidEvent( this.context.getContentResolver(), plan.getAndroidEventId() );
		}

		// Read before the delete, because once the row is gone this lookup would return null and
		// the log would lose the remote id.
		Long remoteId = findRemoteIdByLocalId( localId );

		// The deletion is logged only when a row was actually removed.
		if ( database.delete( "assigned_routes", "_id = ?", new String[] { "" + localId } ) > 0 )
		{
			AppUtils.logDeletion( this.context, "Assigned Routes Deletion", localId, remoteId, reason );
		}
	}

	public boolean existsByLocalId( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getDatabase();
		Cursor cursor = null;

		try
		{
			// COUNT returns one row even for a missing id, so the result is simply whether it is
			// above zero.
			cursor = database.rawQuery( "SELECT COUNT(_id) AS count FROM assigned_routes WHERE _id = " + localId, null );

			cursor.moveToNext();
			return cursor.getLong( 0 ) > 0 ? true : false;
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
	}

	public boolean existsByRemoteId( Long remoteId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getDatabase();
		Cursor cursor = null;

		try
		{
			// Same check as existsByLocalId, keyed on remote_id. A null id builds "= null", which
			// gives false.
			cursor = database.rawQuery( "SELECT COUNT(_id) AS count FROM assigned_routes WHERE remote_id = " + remoteId, null );

			cursor.moveToNext();
			return cursor.getLong( 0 ) > 0 ? true : false;
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
	}

	/**
	 * Deletes only the route row. Unlike purgeRoute it leaves dependent rows and the calendar
	 * event in place and writes no log.
	 */
	public synchronized void deleteById( DatabaseWrapper database, long routeId )
	{
		database.delete( 
			"assigned_routes", 
			"_id = ?", 
			new String[] { 
				"" + routeId 
			} 
		);
	}

	/**
	 * Synchronized full removal through purgeRoute on the shared database.
	 */
	public synchronized void removeRoute( Long localId, String reason )
	{
		purgeRoute( localId, reason, DatabaseManager.getInstance( this.context ).getSharedDatabase() );
	}

	public synchronized void purgeRouteUsing( Long localId, String reason, DatabaseWrapper database )
	{
		purgeRoute( localId, reason, database );
	}

	public synchronized void deleteRoutesOfPlan( Long planId, String reason )
	{
		// Ids are collected first, then each route is fully purged through deleteRoute.
		List<Long> routeIds = getRouteIdsOfPlan( planId );
		for ( Long routeId : routeIds )
		{
			deleteRoute( routeId, reason );
		}
	}

	/**
	 * Each cached route goes through the full purge. The return value is the number of ids
	 * selected, read from a cursor that was filled before the deletes ran.
	 */
	public synchronized int deleteCachedRoutes()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getSharedDatabase();

		Cursor cursor = database.query( "assigned_routes", new String[] { "_id" }, "cached = 'true'", null, null, null, null );

		while ( cursor.moveToNext() )
		{
			removeRoute( cursor.getLong( 0 ), "Deleting cached assigned routes" );
		}
		final int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public synchronized int deleteExpiredRoutes( String reason )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getSharedDatabase();

		String currentDate = DateUtils2.getCurrentDateString();

		// Selects routes whose end_date is before today, are not dirty, were last modified before
		// today and have status 2. All dates are compared as text. dirty = 'false' leaves out rows
		// whose dirty is NULL.
		Cursor cursor = database.query( "assigned_routes", new String[] { "_id" }, "end_date < '" + currentDate
			+ "'  AND dirty = 'false' AND local_modification_time < '" + currentDate + "' AND status = 2", null, null, null, null );

		while ( cursor.moveToNext() )
		{
			removeRoute( cursor.getLong( 0 ), reason );
		}
		// Counts the selected rows. A row that was already gone when removeRoute ran is still
		// counted.
		final int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public int countModifiedSince( Date minModificationTime )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		// Formatted with DateUtils2 so that the bound text has the same format as the stored
		// column.
		String minModTimeString = DateUtils2.formatDate( minModificationTime );
		Cursor cursor = null;
		try
		{
			// The comparison is strict, so a row stamped exactly at the given time is not counted.
			// deleted = 'false' leaves out rows whose deleted is NULL.
			cursor = database.rawQuery( "SELECT COUNT(_id) FROM assigned_routes WHERE deleted = 'false' AND local_modification_time > ?", new String[] {
				minModTimeString } );

			cursor.moveToNext();
			return cursor.getInt( 0 );
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
	}

	/**
	 * Reads route_plans, not assigned_routes. The caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor getMappedRoutePlansCursor()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		// The setting is inserted into an IN clause as stored, so it must be a comma-separated id
		// list.
		String mappedRoutePlans = SettingsStore.getInstance( context ).getString( "mappedRoutePlans" );

		String idsCondition;
		if ( !TextUtils.isEmpty( mappedRoutePlans ) )
			idsCondition = " AND _id IN (" + mappedRoutePlans + ")";
		else
			idsCondition = " AND _id IS NOT NULL ";

		return database.query(
			"route_plans", 
			EffortProvider.RoutePlanColumns.projection, 
			"deleted = 'false'" + idsCondition, 
			null, 
			null, 
			null, 
			null
		);
	}

	/**
	 * customerRemoteIds is inserted into the IN clause as given, so it must be comma-separated
	 * numbers. Grouping by _id returns each local customer once. An empty list is returned when
	 * nothing matches.
	 */
	public List<Long> getCustomerLocalIds( String customerRemoteIds )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		List<Long> customerIds = new ArrayList<Long>();
		Cursor cursor = null;
		try
		{
			cursor = database.query( "customers", new String[] { "_id" }, "remote_id IN (" + customerRemoteIds + ")",
				null, "_id", null, null );

			while ( cursor.moveToNext() )
			{
				customerIds.add( Long.valueOf( cursor.getLong( 0 ) ) );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		return customerIds;
	}

	public List<Long> getRecurringParentIds()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		List<Long> recurringParentIds = null;
		Cursor cursor = null;
		try
		{
			// Grouping makes each parent id appear once. The method returns null, not an empty
			// list, when no route has a parent.
			cursor = database.query( "assigned_routes", new String[] { "recurring_parent_id" },
				"recurring_parent_id IS NOT NULL", null, "recurring_parent_id", null, null );

			if ( cursor.getCount() > 0 )
				recurringParentIds = new ArrayList<Long>( cursor.getCount() );
			while ( cursor.moveToNext() )
			{
				recurringParentIds.add( cursor.getLong( 0 ) );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}

		return recurringParentIds;
	}

	public String getLocalAddedCustomerIds()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		CustomerRepository customerRepo = CustomerRepository.getInstance( context );
		List<String> ids = new ArrayList<String>();
		Cursor cursor = null;
		String customerIds = null;

		try
		{
			cursor = database.query( "assigned_routes", new String[] { "local_added_customer_ids" }, null, null, null, null,
				null );
			String customerLocalIds, localCustomerIds;
			while ( cursor.moveToNext() )
			{
				customerLocalIds = cursor.getString( 0 );
				if ( !TextUtils.isEmpty( customerLocalIds ) )
				{
					// Each route's stored list is filtered through
					// CustomerRepository.getActiveCustomerIds. Routes whose filtered result is
					// empty are skipped.
					localCustomerIds = customerRepo.getActiveCustomerIds( customerLocalIds );
					if ( !TextUtils.isEmpty( localCustomerIds ) )
						ids.add( localCustomerIds );
				}
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		// Duplicates across routes are kept. For example, filtered results "4,5" and "5" join to
		// "4,5,5". The method returns "" when there are none.
		if ( ids.size() > 0 )
			customerIds = TextUtils.join( ",", ids );
		else
			customerIds = "";

		return customerIds;
	}

	public String getRemoteCustomerIds()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		CustomerRepository customerRepo = CustomerRepository.getInstance( context );
		List<String> ids = new ArrayList<String>();
		Cursor cursor = null;
		String customerIds = null;
		try
		{

			// The column name remote_cutomer_ids matches the one used by countCustomersOfRoute.
			cursor = database.query( "assigned_routes", new String[] { "remote_cutomer_ids" }, null, null, null, null,
				null );
			String customerRemoteIds, localCustomerIds;
			while ( cursor.moveToNext() )
			{
				customerRemoteIds = cursor.getString( 0 );
				if ( !TextUtils.isEmpty( customerRemoteIds ) )
				{
					// Each stored remote id list is resolved through
					// CustomerRepository.getCustomerIdsByRemoteIds. The joined result holds what
					// the repository returns, not the raw stored ids.
					localCustomerIds = customerRepo.getCustomerIdsByRemoteIds( customerRemoteIds );
					if ( !TextUtils.isEmpty( localCustomerIds ) )
						ids.add( localCustomerIds );
				}
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}

		if ( ids.size() > 0 )
			customerIds = TextUtils.join( ",", ids );
		else
			customerIds = "";

		return customerIds;
	}

	/**
	 * Returns 0 when no route has this id. Otherwise it counts the active locally added customers
	 * plus the remote customers the repository resolves.
	 */
	public int countCustomersOfRoute( Long routeId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		CustomerRepository customerRepo = CustomerRepository.getInstance( context );
		int customersCount = 0;
		Cursor cursor = null;
		try
		{
			cursor = database.query( 
				"assigned_routes", 
				new String[] { 
					"local_added_customer_ids", 
					"remote_cutomer_ids" 
				}, 
				"_id = " + routeId, 
				null, 
				null, 
				null, 
				null
			);

			int countLocal, countRemote;
			String localAddedCutomers, remoteAddedCustomers, localCustomerIdsByRemote, customerIdsActive;
			String[] localCustomers, remoteCustomers;
			if ( cursor.moveToNext() )
			{
				localAddedCutomers = cursor.getString( 0 );
				countLocal = 0;
				if ( !TextUtils.isEmpty( localAddedCutomers ) )
				{
					customerIdsActive = customerRepo.getActiveCustomerIds( localAddedCutomers );
					localCustomers = customerIdsActive.split( "," );
					// "".split(",") gives one empty element, so the emptiness check stops an empty
					// result from counting as 1. For example, "4,9" counts 2.
					if ( localCustomers != null && !TextUtils.isEmpty( customerIdsActive ) )
						countLocal = localCustomers.length;
				}

				remoteAddedCustomers = cursor.getString( 1 );
				countRemote = 0;
				if ( !TextUtils.isEmpty( remoteAddedCustomers ) )
				{
					localCustomerIdsByRemote = customerRepo.getCustomerIdsByRemoteIds( remoteAddedCustomers );
					remoteCustomers = localCustomerIdsByRemote.split( "," );
					if ( remoteCustomers != null && !TextUtils.isEmpty( localCustomerIdsByRemote ) )
						countRemote = remoteCustomers.length;
				}
				// Customers in both lists are counted twice. The total is not deduplicated.
				customersCount = countRemote + countLocal;
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		return customersCount;
	}

	public List<Long> getRouteIdsOfPlan( Long planId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		List<Long> routeIds = new ArrayList<Long>();
		Cursor cursor = null;
		try
		{
			// Returns an empty list, never null, when the plan has no routes.
			cursor = database.rawQuery( "SELECT _id FROM assigned_routes WHERE route_plan_id=" + planId, null );
			while ( cursor.moveToNext() )
			{
				routeIds.add( cursor.getLong( 0 ) );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}

		return routeIds;
	}

	public RoutePlan2 readRouteByLocalId( DatabaseWrapper database, Long localId )
	{
		RoutePlan2 route = null;
		Cursor cursor = null;
		try
		{
			cursor = database
				.query( "assigned_routes", EffortProvider.AssignedRouteColumns.projection, "_id = " + localId, null, null, null, null );
			// Only the first matching row is read. The method returns null when there is none.
			if ( cursor.moveToNext() )
			{
				route = new RoutePlan2();
				route.populateFrom( cursor );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}
		return route;
	}

	/**
	 * Reads through the non-shared database handle.
	 */
	public RoutePlan2 findRouteByLocalId( Long localId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( this.context ).getDatabase();
		return readRouteByLocalId( database, localId );
	}

	/**
	 * Same as readRouteByLocalId but keyed on remote_id.
	 */
	public RoutePlan2 readRouteByRemoteId( DatabaseWrapper database, long remoteId )
	{
		RoutePlan2 route = null;
		Cursor cursor = null;

		try
		{
			cursor = database.query( "assigned_routes", EffortProvider.AssignedRouteColumns.projection, "remote_id = " + remoteId, null,
				null, null, null );
			if ( cursor.moveToNext() )
			{
				route = new RoutePlan2();
				route.populateFrom( cursor );
			}
		}
		finally
		{
			if ( cursor != null )
			{
				cursor.close();
			}
		}

		return route;
	}

	public RoutePlan2 findRouteByRemoteId( Long remoteId )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		return readRouteByRemoteId( database, remoteId );
	}

	/**
	 * Returns a two-element list with completed first and pending second, summed over uncached
	 * routes. It returns null when there are no uncached routes.
	 */
	public ArrayList<Integer> getCompletedAndPendingCounts()
	{
		ArrayList<Integer> countList = new ArrayList<Integer>();
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		CustomerStatusDao customerStatusDao = CustomerStatusDao.getInstance( context );
		ArrayList<RoutePlan2> uncachedRoutes = getUncachedRoutes();
		if ( uncachedRoutes != null && uncachedRoutes.size() > 0 )
		{
			Integer totalCustomers, totalCompleted, totalCompletedCount = 0, totalPendingCount = 0;
			for ( RoutePlan2 route : uncachedRoutes )
			{
				totalCustomers = countCustomersOfRoute( route.getLocalId() );
				totalCompleted = customerStatusDao.countCompleted( route.getLocalId() );
				totalCompletedCount = totalCompletedCount + totalCompleted;
				// Per route, pending is customers minus completed. For example, 5 customers with 2
				// completed adds 2 to completed and 3 to pending.
				totalPendingCount = totalPendingCount + ( totalCustomers - totalCompleted );
			}

			countList.add( totalCompletedCount );
			countList.add( totalPendingCount );
		}
		else
			countList = null;

		return countList;
	}

	public int countAllRoutes()
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;
		try
		{
			// A NullPointerException in this block returns 0 instead of propagating.
			cursor = database.rawQuery( "SELECT COUNT(*) FROM assigned_routes", new String[] {} );
			cursor.moveToNext();
			return cursor.getInt( 0 );
		}
		catch ( NullPointerException e )
		{
			return 0;
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
	}

	public int countCustomersByRemoteIds( String remoteIds )
	{
		DatabaseWrapper database = DatabaseManager.getInstance( context ).getDatabase();
		Cursor cursor = null;
		try
		{
			// remoteIds is inserted into the IN clause as given. Only customers not marked deleted
			// are counted.
			cursor = database.rawQuery( " SELECT COUNT( remote_id )  FROM customers WHERE remote_id IN ( " + remoteIds
				+ " ) AND deleted = 'false'", null );

			cursor.moveToNext();
			return cursor.getInt( 0 );
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
	}
	
	/**
	 * Same filter as countUncached. Unlike the other list methods, it returns an empty list, not
	 * null, when nothing matches.
	 */
	public ArrayList<RoutePlan2> getUncachedRoutes()
	{
		ArrayList<RoutePlan2> uncachedRoutes = new ArrayList<RoutePlan2> ();
		Cursor cursor = null;
		try
		{
			cursor = DatabaseManager.getInstance( context ).getSharedDatabase().query( "assigned_routes",
				null, "status != 2 AND deleted != 'true' AND (cached != 'true' OR cached IS NULL)", null, null, null, null );
			while ( cursor.moveToNext() )
			{
				RoutePlan2 tempPlan = new RoutePlan2();
				tempPlan.populateFrom( cursor );
				uncachedRoutes.add( tempPlan );
			}
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
		return uncachedRoutes;
	}

    public int countAssignedRoutes() {
        return countAllRoutes();
    }

    public int countUpdatedRoutes(Date minModificationTime) {
        return countModifiedSince(minModificationTime);
    }

    /**
     * Removes cached routes through deleteCachedRoutes. It does not select routes by age.
     */
    public int deleteOldRoutes() {
        return deleteCachedRoutes();
    }

    public RoutePlan2 getRoute(long localId) {
        return findRouteByLocalId(localId);
    }

    /**
     * Only recomputes tree_dirty flags through refreshTreeDirty.
     */
    public void refreshRoutes() {
        refreshTreeDirty();
    }
}
