/*
 * Stores and queries per-customer-type check-in field configurations in
 * customer_type_wise_check_in_configurations through a singleton that keeps its first Context.
 * insert and deleteAll are synchronized and use getSharedDatabase, while the lookups use
 * getDatabase and close their cursor in finally. Each row ties a customer type to a field, named
 * either by customer_field_id or by form_field_spec_unique_id, together with a visibility_order.
 * The lookups return that order, and hasVisibleConfigs tests it against '0'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.CustomerFieldConfig;

public class CustomerTypeWiseConfigsDao {

    private static CustomerTypeWiseConfigsDao instance;
    private Context context;

    private CustomerTypeWiseConfigsDao(Context context) {
        this.context = context;
    }

    public static CustomerTypeWiseConfigsDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerTypeWiseConfigsDao(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        // dbLoggingEnabled is set to "true" only around the writeLog call and is left at "false"
        // afterwards, whatever it held before. The delete runs after the flag has been reset.
        SettingsStore appPrefs = SettingsStore.getInstance(context);
        appPrefs.setSetting("dbLoggingEnabled", "true");
        EffortApplication.writeLog("CustomerTypeWiseConfigs",
                "Deleting customer type configs");
        appPrefs.setSetting("dbLoggingEnabled", "false");
        db.delete("customer_type_wise_check_in_configurations",
                null, null);
    }

    /**
     * Returns the visibility_order of the first row matching the customer type and the unique id,
     * which is bound as a query argument. With no match it returns 0, the same value a stored
     * order of 0 would give.
     */
    public Long getVisibilityOrderByUniqueId(String uniqueId, long customerTypeId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String sql =
                    "SELECT visibility_order FROM customer_type_wise_check_in_configurations WHERE "
                            + "customer_type_id = " + customerTypeId
                            + " AND "
                            + "form_field_spec_unique_id = ?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(uniqueId)});
            if (cursor.moveToNext()) {
                return (cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0l;
    }

    /**
     * Same lookup as getVisibilityOrderByUniqueId but keyed on the numeric field id, with both
     * numbers concatenated into the SQL. Type 4 and field 9 give "... customer_type_id = 4 AND
     * customer_field_id = 9", and no match yields 0.
     */
    public Long getVisibilityOrderByFieldId(int customerField, long customerTypeId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String sql =
                    "SELECT visibility_order FROM customer_type_wise_check_in_configurations WHERE "
                            + "customer_type_id = " + customerTypeId
                            + " AND "
                            + "customer_field_id = " + customerField;
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return (cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0l;
    }

    public synchronized void insert(CustomerFieldConfig customerFieldConfig) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        ContentValues values = customerFieldConfig.toContentValues(null);
        db.insert("customer_type_wise_check_in_configurations", null, values);
    }

    /**
     * Counts this type's rows whose visibility_order is not '0' and returns true for a count of
     * one or more. A type with only order-0 rows, or no rows, gives false.
     */
    public boolean hasVisibleConfigs(long customerTypeId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor c = null;
        try {
            String sql = "SELECT COUNT (id) AS COUNT"
                    + " FROM customer_type_wise_check_in_configurations"
                    + " WHERE customer_type_id = " + customerTypeId
                    + " AND visibility_order != '0'";
            c = db.rawQuery(sql, null);
            if (c.moveToNext()) {
                long noOfRows = c.getLong(0);
                return noOfRows > 0;
            }
            return false;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
