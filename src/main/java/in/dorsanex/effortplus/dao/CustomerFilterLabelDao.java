/*
 * Stores and reads customer filter labels in the customer_filter_labels table through one shared
 * instance. Reads use DatabaseManager's getDatabase, while save uses getSharedDatabase and first
 * calls exists to choose between updating and inserting. Only save is synchronized.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.CustomerFilterLabels;

import java.util.ArrayList;
import java.util.List;

public class CustomerFilterLabelDao {
	private Context context;
	/**
	 * The instance keeps the context passed by the first caller of getInstance, and later contexts
	 * are ignored.
	 */
	private static CustomerFilterLabelDao instance = null;

	private CustomerFilterLabelDao(Context context) {
		this.context = context;
	}

	public static CustomerFilterLabelDao getInstance(Context context) {
		if (instance == null) {
			instance = new CustomerFilterLabelDao(context);
		}
		return instance;
	}
	/**
	 * Counts the rows with this local _id. COUNT returns one row even when nothing matches, so
	 * moveToNext always lands on it, and any count above zero means the row is present.
	 */
	public boolean exists(long id) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM customer_filter_labels "
					+ "WHERE _id = " + id, null);
			cursor.moveToNext();
			long count = cursor.getLong(0);
			boolean exists = false;
			if (count > 0) {
				exists = true;
			}

			return exists;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void deleteAll() {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		db.execSql("DELETE FROM customer_filter_labels");
	}
	public List<CustomerFilterLabels> findAll() {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		List<CustomerFilterLabels> filterLabels = new ArrayList<CustomerFilterLabels>();
		Cursor cursor = null;
		try {
			// Rows come back sorted by display_order, so the list keeps the configured label
			// order.
			cursor = db.query("customer_filter_labels",
					EffortProvider.CustomerFilterLabelColumns.ALL_COLUMNS,
					null /* selection */,
					null /* selectionArgs*/,
					null /* groupBy */,
					null /* having */,
					"display_order"
			);
			while (cursor.moveToNext()) {

				CustomerFilterLabels customerFilterLabels = new CustomerFilterLabels();
				customerFilterLabels.load(cursor);
				filterLabels.add(customerFilterLabels);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// An empty table gives null rather than an empty list, so callers must check for null.
		return filterLabels.size() != 0 ? filterLabels: null;
	}

	public synchronized void save(CustomerFilterLabels filterLabels) {
		DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

		// A null local id, or one with no stored row, takes the insert branch.
		if(filterLabels.getLocalId() != null && exists(filterLabels.getLocalId())) {
			localDb.update("customer_filter_labels", filterLabels.getContentValues(null),
					"_id = " + filterLabels.getLocalId(), null);
		}else {
			long resourceId = localDb.insert("customer_filter_labels", null, filterLabels.getContentValues(null));
			// Writing the new row id back means a later save of the same object updates that row
			// instead of inserting again.
			filterLabels.setLocalId(resourceId);
		}
	}
}
