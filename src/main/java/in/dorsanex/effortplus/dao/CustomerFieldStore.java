/*
 * Reads and writes customer field configuration rows in the customer_fields_configurations table
 * through the shared DatabaseHelper connections. Each read runs one query, turns every cursor row
 * into a CustomerFieldConfig2 through loadFromCursor, and closes the cursor in a finally block.
 * The filters differ: by customer type through a join with the check-in configuration table, by
 * the check-in summary flag, by the required flag, or by the unique flag. Writes are a plain
 * insert per object and a full-table delete. The read methods do not agree on the empty case: some
 * return an empty list and others return null.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerFieldStore {

    /**
     * Created by the first getInstance call and reused after that, so only the context passed on
     * that first call is ever used.
     */
    private static CustomerFieldStore instance;
    private Context context;

    private CustomerFieldStore(Context context) {
        this.context = context;
    }

    public static CustomerFieldStore getInstance(Context context) {
        if(instance == null) {
            instance = new CustomerFieldStore(context);
        }
        return instance;
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public synchronized void deleteAll() {
        DatabaseWrapper writableDatabase = DatabaseHelper.getInstance(context).getWritableConnection();
        writableDatabase.delete("customer_fields_configurations", null, null);
    }

    /**
     * Rows come back ordered by _id, and the result is an empty list rather than null when the
     * table has no rows.
     */
    public List<CustomerFieldConfig2>getAll(){
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<CustomerFieldConfig2> customerFields = new ArrayList<CustomerFieldConfig2>();
        try {
            cursor= db.query("customer_fields_configurations",
                    EffortProvider.CustomerFieldsConfigurations.PROJECTION,
                    null, null, null, null, "_id");
            if (cursor.getCount() > 0) {
                customerFields = new ArrayList<CustomerFieldConfig2>();
            }
            while (cursor.moveToNext()) {
                CustomerFieldConfig2 customerField = new CustomerFieldConfig2();
                customerField.loadFromCursor(cursor);
                customerFields.add(customerField);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerFields;
    }

    /**
     * The id is concatenated into the SQL, so a null customerTypeId yields "customer_type_id =
     * null", which matches no row and gives an empty list. Only fields marked visible = 1 are
     * returned.
     */
    public List<CustomerFieldConfig2>getForCustomerType(Long customerTypeId){
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<CustomerFieldConfig2> customerFields = new ArrayList<CustomerFieldConfig2>();
        try {
            // SELECT * over the join puts the columns of both tables into the cursor, not only the
            // field configuration columns.
            cursor= db.rawQuery("SELECT * FROM customer_fields_configurations"
                    + " JOIN customer_type_wise_check_in_configurations"
                    + " ON customer_fields_configurations._id"
                    + " = customer_type_wise_check_in_configurations.customer_field_id"
                    + " WHERE customer_type_wise_check_in_configurations.customer_type_id"
                    + " = "+ customerTypeId+" AND customer_fields_configurations.visible"
                    + " = 1", null);
            if (cursor.getCount() > 0) {
                customerFields = new ArrayList<CustomerFieldConfig2>();
            }
            while (cursor.moveToNext()) {
                CustomerFieldConfig2 customerField = new CustomerFieldConfig2();
                customerField.loadFromCursor(cursor);
                customerFields.add(customerField);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerFields;
    }

    /**
     * The query has no ORDER BY, so the row order is whatever SQLite returns. The result is an
     * empty list when nothing matches.
     */
    public List<CustomerFieldConfig2>getCheckInSummaryFields(){
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<CustomerFieldConfig2> customerFields = new ArrayList<CustomerFieldConfig2>();
        try {
            cursor= db.rawQuery("SELECT * FROM customer_fields_configurations"
                    + " WHERE visibility_on_check_in_summary_field"
                    + " = 1 AND visible = 1 ", null);
            if (cursor.getCount() > 0) {
                customerFields = new ArrayList<CustomerFieldConfig2>();
            }
            while (cursor.moveToNext()) {
                CustomerFieldConfig2 customerField = new CustomerFieldConfig2();
                customerField.loadFromCursor(cursor);
                customerFields.add(customerField);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerFields;
    }

    /**
     * Sorted by validate_order. Unlike getAll, this returns null, not an empty list, when no field
     * has required = 1, so callers must check for null.
     */
    public List<CustomerFieldConfig2>getRequiredFields(){
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<CustomerFieldConfig2> customerFields = null;
        try {
            cursor= db.query("customer_fields_configurations",
                    EffortProvider.CustomerFieldsConfigurations.PROJECTION,
                    "required = 1", null, null, null, "validate_order");
            if (cursor.getCount() > 0) {
                customerFields = new ArrayList<CustomerFieldConfig2>();
            }
            while (cursor.moveToNext()) {
                CustomerFieldConfig2 customerField = new CustomerFieldConfig2();
                customerField.loadFromCursor(cursor);
                customerFields.add(customerField);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerFields;
    }

    /**
     * Ordered by _id and, like getRequiredFields, returns null when no row has is_unique = 1.
     */
    public List<CustomerFieldConfig2>getUniqueFields(){
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<CustomerFieldConfig2> customerFields = null;
        try {
            cursor= db.query("customer_fields_configurations",
                    EffortProvider.CustomerFieldsConfigurations.PROJECTION,
                    "is_unique = 1", null, null, null, "_id");
            if (cursor.getCount() > 0) {
                customerFields = new ArrayList<CustomerFieldConfig2>();
            }
            while (cursor.moveToNext()) {
                CustomerFieldConfig2 customerField = new CustomerFieldConfig2();
                customerField.loadFromCursor(cursor);
                customerFields.add(customerField);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerFields;
    }

    /**
     * Counts the matching rows by stepping through the cursor and reports whether there was at
     * least one. It does not filter on visible, so a hidden field with the summary flag still
     * makes this true while getCheckInSummaryFields leaves it out.
     */
    public boolean hasCheckInSummaryField() {
        boolean hasCheckInSummaryField = false;
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor= db.query("customer_fields_configurations",
                    new String[]{"visibility_on_check_in_summary_field"},
                    "visibility_on_check_in_summary_field = 1",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                count++;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        if(count > 0){
            hasCheckInSummaryField = true;
        }
        return hasCheckInSummaryField;
    }

    /**
     * Plain insert with no conflict handling, so saving the same configuration twice relies on the
     * table's own constraints.
     */
    public synchronized void save(CustomerFieldConfig2 customerField) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        ContentValues values = customerField.toContentValues(null);
        db.insert("customer_fields_configurations", null, values);
    }
}
