/*
 * Manages day_plan_customer_status rows, each linking a day plan to one customer and that
 * customer's completion state. Reads use getDatabase. save is synchronized, uses
 * getSharedDatabase, and updates the row for the day plan/customer pair when one exists, otherwise
 * it inserts one. findByDayPlan leaves out rows whose customer CustomerRepository no longer
 * reports as existing.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;

import java.util.ArrayList;

public class DayPlanCustomerDao {
	private static DayPlanCustomerDao instance;
	private Context context;
	
	private DayPlanCustomerDao(Context context) {
		this.context = context;
	}
	
	public static DayPlanCustomerDao getInstance(Context context) {
		if (instance == null) {
			instance = new DayPlanCustomerDao(context);
		}
		return instance;
	}
	
	/**
	 * dayplanCustomersStrings is placed as-is inside NOT IN (...), so it must be a comma-separated
	 * id list such as "3,8". Only rows of this day plan whose customer is not in that list are
	 * removed.
	 */
	public void deleteExcludingCustomers(long localDayplanId, String dayplanCustomersStrings) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();        
        try {
        	database.delete(
                    "day_plan_customer_status",
                    "local_dayplan_id = " + localDayplanId + " AND " 
                    + "local_customer_id NOT IN (" + dayplanCustomersStrings + ")", null);
        } finally {
        }
	}
	
	/**
	 * Counts completed statuses whose customer row exists and has deleted = 'false'. For a status
	 * with no customer row the LEFT JOIN gives NULL, which fails that comparison, so such statuses
	 * are not counted.
	 */
	public int countCompletedCustomers(Long localDayplanId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String raw = "SELECT COUNT(day_plan_customer_status._id) AS "
        			+ "count" 
        			+ " FROM day_plan_customer_status" 
        			+ " LEFT JOIN customers ON "
                    + "local_customer_id = "
                    + "customers._id"
        			+ " WHERE local_dayplan_id = " + localDayplanId 
        			+ " AND completed = 'true'"
                    + " AND customers.deleted = 'false'";
            cursor = database.rawQuery(raw, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
	}
	
	/**
	 * Always returns a list, which is empty when nothing matches.
	 */
	public ArrayList<DayplanCustomerStatus> findByDayPlan(long dayplanId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<DayplanCustomerStatus> dayplanCustomerStatus = new ArrayList<DayplanCustomerStatus>();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        Cursor cursor = null;
        try {
        	String selection = "local_dayplan_id = "
					+ dayplanId + " AND local_customer_id IS NOT NULL";
        	cursor = database.query("day_plan_customer_status", EffortProvider.DayPlanCustomerStatuses.ALL_COLUMNS, 
        			selection, null, null, null, null);
            DayplanCustomerStatus customerStatus = null;
            while (cursor.moveToNext()) {
                // column 2 holds the local customer id
                Long localCustomerId = cursor.isNull(2)? 
                        0: cursor.getLong(2);
                // Rows whose customer fails this existence check are skipped instead of returned.
                if (customerRepository.existsCustomerId(localCustomerId)) {
                	customerStatus = new DayplanCustomerStatus();
                    customerStatus.readFromCursor(cursor);
                    dayplanCustomerStatus.add(customerStatus);
                }                    
            }           
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return dayplanCustomerStatus;
	}

	/**
	 * Returns null when the pair has no row.
	 */
	public DayplanCustomerStatus findByDayPlanAndCustomer(Long localDayplanId, Long
			localCustomerId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("day_plan_customer_status",
					EffortProvider.DayPlanCustomerStatuses.ALL_COLUMNS,
					"local_dayplan_id = "
							+ localDayplanId + " AND "
							+ "local_customer_id = "
							+ localCustomerId, null, null, null,
					null);
			// if there is more than one, the first one is taken
			if (cursor.moveToNext()) {
				DayplanCustomerStatus status = new DayplanCustomerStatus();
				status.readFromCursor(cursor);
				return status;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	/**
	 * True when at least one row exists for the day plan/customer pair.
	 */
	public boolean exists(Long localDayplanId, Long localCustomerId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = null;

		try {
			cursor = database
					.rawQuery("SELECT COUNT("
							+ "_id"
							+ ") AS count FROM day_plan_customer_status"
							+ " WHERE local_dayplan_id" 
							+ " = " + localDayplanId + " AND "
							+ "local_customer_id = " + localCustomerId, null);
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
	 * With a non-empty commitDate, the update only touches the row when its stored
	 * completed_status_modifiedtime is earlier than commitDate, so a newer stored change is kept.
	 */
	public synchronized void save(DayplanCustomerStatus dayplanCustomerStatus, String commitDate) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		String andDateString = "";
		String[] whereArgs = null;
		if (!TextUtils.isEmpty(commitDate)) {
			andDateString = " AND completed_status_modifiedtime < ?";
			whereArgs = new String[] { commitDate };
		}
		// A null day plan id skips the existence check and always inserts.
		if(dayplanCustomerStatus.getLocalDayplanId() != null && 
				exists(dayplanCustomerStatus.getLocalDayplanId(), dayplanCustomerStatus.getLocalCustomerId())) {
			// If the time condition excludes the row, zero rows change and no insert follows.
			database.update("day_plan_customer_status", dayplanCustomerStatus.toContentValues(null), 
					"local_dayplan_id = " + dayplanCustomerStatus.getLocalDayplanId()
					+ " AND local_customer_id = " + dayplanCustomerStatus.getLocalCustomerId() + andDateString, whereArgs);
		} else {
			database.insert("day_plan_customer_status", null, dayplanCustomerStatus.toContentValues(null));
		}
	}
	
}
