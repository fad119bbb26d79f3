/*
 * Reads and writes customer_status rows, each identified by the pair of local assigned route id
 * and customer id, through one lazily created instance that keeps the first Context it is given.
 * Reads use getDatabase(). Writes use getSharedDatabase() and are synchronized on that instance.
 * save fills in the local route id if it is missing, then updates the row for that route and
 * customer or inserts a new one. getDirty selects the changed statuses whose purpose 8 locations
 * are all ready by a cut-off time. The delete methods remove a status's purpose 8 locations before
 * the status row itself.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerStatusDao {

	/**
	 * Set on the first getInstance call and never replaced, so the Context passed to later calls
	 * is not used.
	 */
	private static CustomerStatusDao instance;
	private Context context;
	
	private CustomerStatusDao(Context context){
		this.context = context;
	}
	
	public static CustomerStatusDao getInstance(Context context){
		if(instance == null){
			instance = new CustomerStatusDao(context);
		}
		return instance;
	}

	// Customer status rows joined with the locations attached to them (purpose 8)
	private Cursor queryWithLocations(String selection, String[] selectionArgs, String orderBy){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

		QueryHelper qb = new QueryHelper();
		// The LEFT JOIN keeps statuses that have no location; their location columns come back
		// NULL, which getDirty's selection allows for.
		qb.setTables("customer_status LEFT JOIN locations ON customer_status._id = locations.for_id AND locations.purpose = 8");

		// Each column gets the table prefix so that a name also present in locations resolves to
		// customer_status.
		String[] tableColumns = new String[EffortProvider.CustomerStatusColumns.ALL_COLUMNS.length];
		for(int i=0; i < EffortProvider.CustomerStatusColumns.ALL_COLUMNS.length; i++){
			tableColumns[i] = "customer_status." + EffortProvider.CustomerStatusColumns.ALL_COLUMNS[i];
		}
		// A status with several matching locations yields several joined rows; DISTINCT over the
		// status-only columns folds them back into one row per status.
		qb.setDistinct(true);

		return qb.query(db, tableColumns, selection, selectionArgs, null, null, orderBy);

	}
	public synchronized void deleteById(long id) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		// The locations go first, so no purpose 8 location is left pointing at a status id that no
		// longer exists.
		LocationsDao.getInstance(context).deleteByPurpose8(id);
		db.delete("customer_status", "_id = " + id, null);
	}
	
	/**
	 * Each id is passed to deleteById so the status's locations are removed too. A null routeId
	 * gives "= null", which SQL never treats as true, so nothing is deleted.
	 */
	public synchronized void deleteByRouteId(Long routeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		Cursor c = null;
		try{
			String selection = "local_assigned_route_id = " + routeId;
			c = db.query("customer_status", new String[]{"_id"}, selection, null, null, null, null);
			while(c.moveToNext()){
				deleteById(c.getLong(0));
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Takes the customer first and the route second, the reverse of exists. Returns the first
	 * matching row, or null if none matches.
	 */
	public CustomerStatus findByRouteAndCustomer(Long customerId, long routeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		CustomerStatus customerStatus = null;
		try{
			String selection = "local_assigned_route_id = " + routeId + " AND customer_id = " + customerId;
			c = db.query("customer_status", EffortProvider.CustomerStatusColumns.ALL_COLUMNS, selection, null, null, null, null);
			if(c.moveToNext()){
				customerStatus = new CustomerStatus();
				customerStatus.loadFromCursor(c);
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
		return customerStatus;
	}
	
	/**
	 * Returns null when the status, its local route id or its customer id is null, and when no
	 * stored row matches that route and customer pair.
	 */
	public Long findId(CustomerStatus customerStatus){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		if(customerStatus == null || customerStatus.getLocalAssignedRouteId() == null || customerStatus.getCustomerId() == null){
			return null;
		}
		
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT _id");
			sb.append(" FROM customer_status");
			sb.append(" WHERE local_assigned_route_id = ").append(customerStatus.getLocalAssignedRouteId());
			sb.append(" AND customer_id = ").append(customerStatus.getCustomerId());
			c = db.rawQuery(sb.toString(), null);
			if(!c.moveToNext() || c.isNull(0)){
				return null;
			}
			return c.getLong(0);
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Counts the route's statuses whose status column holds the text 'true'.
	 */
	public int countCompleted(Long routeId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(_id)");
			sb.append(" FROM customer_status");
			sb.append(" WHERE local_assigned_route_id=").append(routeId);
			sb.append(" AND status = 'true'");
			
			c = db.rawQuery(sb.toString(), null);
			// COUNT always yields exactly one row, so reading it without checking moveToNext is
			// enough; the count is 0 when nothing matches.
			c.moveToNext();
			return c.getInt(0);
		} finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, when no status qualifies. Times are compared as text, so
	 * maxTime must use the same format as the stored columns.
	 */
	public List<CustomerStatus> getDirty(String maxTime){
		List<CustomerStatus> customerStatuses = null;
		Cursor c = null;
		try{
			String selection = "customer_status.dirty = 'true' AND customer_status.status_change_time<='" + maxTime + "'";
			// On the joined row, the location must have been created by maxTime and be finalized,
			// or be missing altogether, which shows up as NULL from the LEFT JOIN.
			selection += " AND ((locations.local_creation_time <='" + maxTime + "' OR locations.local_creation_time IS NULL ) " +
					" AND (location_finalized = 'true' OR location_finalized IS NULL))";
			// The NOT EXISTS check looks at every purpose 8 location of the status, not only the
			// joined one. A single location that is newer than maxTime, or not finalized, holds
			// the whole status back.
			selection += " AND NOT EXISTS (SELECT 1 FROM locations l WHERE l.for_id = customer_status._id AND l.purpose = 8" +
					" AND (l.local_creation_time > ? OR l.location_finalized <> 'true'))";
			// maxTime is bound to the one ? placeholder in the subquery; the other two uses are
			// concatenated into the selection.
			c = queryWithLocations(selection, new String[]{maxTime}, null);
			if(c.getCount() > 0){
				customerStatuses = new ArrayList<>(c.getCount());
			}
			while(c.moveToNext()){
				CustomerStatus customerStatus = new CustomerStatus();
				customerStatus.loadFromCursor(c);
				customerStatuses.add(customerStatus);
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
		return customerStatuses;
	}
	
	/**
	 * True as soon as at least one row exists for the route and customer pair.
	 */
	public boolean exists(Long routeId, long customerId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try{
			c = db.query("customer_status", EffortProvider.CustomerStatusColumns.ALL_COLUMNS, "local_assigned_route_id = " + routeId +  " AND customer_id = " + customerId, null, null, null, null);
			if(c.getCount() > 0){
				return true;
			}
		} finally{
			if(c != null){
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns 1 after an insert, or the update count. The count is 0 when the maxTime guard stops
	 * the update.
	 */
	public synchronized int save(CustomerStatus customerStatus, String maxTime){
		
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		String whereClause = "";
		// With maxTime set, the update only lands if the stored row was last modified locally
		// before maxTime. A row changed locally after that keeps its data.
		if(!TextUtils.isEmpty(maxTime)){
			whereClause = " AND local_modification_time < '" + maxTime + "'"; 
		}
		int rowsUpdated = 0;
		
		// A status that has only a remote route id gets its local id from AssignedRouteStore. If
		// that lookup gives null, the insert branch below is taken.
		if(customerStatus.getAssignedRouteId() != null && customerStatus.getLocalAssignedRouteId() == null){
			customerStatus.setLocalAssignedRouteId(AssignedRouteStore.getInstance(context).findLocalIdByRemoteId(customerStatus.getAssignedRouteId()));
		}
		
		if(customerStatus.getLocalAssignedRouteId() != null && exists(customerStatus.getLocalAssignedRouteId(), customerStatus.getCustomerId())){
			// The existing row's _id is copied onto the model so that the update targets that row.
			customerStatus.setId(findByRouteAndCustomer(customerStatus.getCustomerId(), customerStatus.getLocalAssignedRouteId()).getId());
			customerStatus.setLocalModificationTime(new Date());
			rowsUpdated = db.update("customer_status", customerStatus.toContentValues(null), "_id = " + customerStatus.getId() + whereClause, null);
			customerStatus.setId(findId(customerStatus));
		} else{
			customerStatus.setLocalModificationTime(new Date());
			// The new row id returned by insert becomes the model's id.
			customerStatus.setId(db.insert("customer_status", null, customerStatus.toContentValues(null)));
			rowsUpdated = 1;
		}
		return rowsUpdated;
	}
}
