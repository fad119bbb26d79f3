/*
 * Stores, looks up and cleans up customer rows in the local SQLite database, and builds the SQL
 * fragments used to filter and search them. Every method gets a DatabaseWrapper from
 * DatabaseManager on each call, usually getDatabase for reads and getSharedDatabase for most
 * writes, so the only state the class keeps is the Context passed to the first getInstance call.
 * Ids move between methods as comma-joined strings that are spliced into IN (...) clauses, so
 * those strings must be numeric lists. Sync and lifecycle state sits in text columns compared as
 * 'true' or 'false' (dirty, deleted, in_use, locked, visited). Cleanup runs
 * getProtectedCustomerIds, then deleteCustomersByIds, then deleteCustomer, and customers_view from
 * rebuildCustomersView must exist before getCustomerIdsForMyForms reads it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.FetchAddressIntentService;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CustomerRepository {

    /**
     * Context used for every DatabaseManager, SettingsStore and DAO lookup; it is set once by the
     * constructor and never replaced.
     */
    private Context context;
    /**
     * Lazily created shared repository returned by getInstance.
     */
    private static CustomerRepository instance;

    private CustomerRepository(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the repository. Later calls return that same object and ignore
     * their context argument, so the repository keeps the Context it was first built with. The
     * null check runs without any locking.
     */
    public static CustomerRepository getInstance(Context context) {

        if (instance == null) {
            instance = new CustomerRepository(context);
        }

        return instance;
    }

    // Doubles single quotes so that a value can be placed inside an SQL string literal.
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    /**
     * Returns the unique_id of the type 19 field linked to
     * EffortProvider.FieldSpecs.SKELETON_DATE_FIELD_SPEC_ID in the newest form spec that has
     * purpose 4 and is not withdrawn. The subquery sorts by _id descending and keeps one row, so
     * the highest spec id wins. Returns null when there is no such field or its unique_id is NULL.
     * getTodayCustomerIds, getCustomerIdsWithDateInLast30Days, getCustomerIdsInLastDays and
     * countRecentFields use this id to find the date value in the fields table.
     */
    private String getSkeletonFieldUniqueId() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String sql = "select field_specs.unique_id from field_specs where field_specs.form_spec_id =  (select form_specs._id from form_specs where form_specs.purpose = 4 and  form_specs.withdrawn = 'false' order by form_specs._id desc limit 1) and  field_specs.type = 19 and field_specs.skeleton_form_field_spec_id = "
                + EffortProvider.FieldSpecs.SKELETON_DATE_FIELD_SPEC_ID;
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Despite the parameter name, the list is matched against the local _id column. The result
     * keeps only ids that exist locally and are not flagged deleted, ordered by
     * local_creation_time. It is returned as a comma list, or as "" when nothing matches, which
     * callers can test with TextUtils.isEmpty.
     */
    public String getActiveCustomerIds(String remoteCustomerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection;

        selection = "_id IN (" + remoteCustomerIds + ") AND deleted = 'false'";

        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        String groupBy = "_id";
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection, null, groupBy, null, "local_creation_time");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return (ids.size() > 0) ? TextUtils.join(",", ids) : "";
    }

    /**
     * Writes remote_id and clears dirty in one statement. This takes the row out of both tests in
     * hasUnsyncedCustomers (remote_id IS NULL OR dirty = 'true') and out of getUnsyncedCustomers.
     */
    public synchronized void setRemoteId(long localCustomerId, long remoteCustomerId) {
        DatabaseManager.getInstance(context).getSharedDatabase().execSql(
                "UPDATE customers SET remote_id = " + remoteCustomerId + ", dirty = 'false' WHERE _id = " + localCustomerId);
    }

    /**
     * Turns a comma list of remote ids into the comma list of matching local ids of rows not
     * flagged deleted, oldest first. An empty match gives the empty string from TextUtils.join.
     */
    public String getCustomerIdsByRemoteIds(String remoteIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection;
        selection = "remote_id IN (" + remoteIds + ") AND deleted = 'false'";

        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        String groupBy = "_id";
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection, null, groupBy, null, "local_creation_time");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return (TextUtils.join(",", ids));
    }

    /**
     * Checks whether this customer has a check-out on the day held in the
     * monthPlanCustomerCheckout setting. The query also pins local_customer_id to the one id, so
     * the distinct count is only ever 0 or 1. The loop keeps the value of the last row it reads.
     */
    public int countCheckedOutCustomers(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        DateUtils2.getToday();
        String filterDate = SettingsStore.getInstance(context).getString("monthPlanCustomerCheckout");
        // The time suffix is appended and SQLite's date() then reduces the value back to its date
        // part. A setting of "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00", and date() returns
        // "yyyy-MM-dd" again. That is compared with the local-time date of check_out_time.
        filterDate = filterDate + " 00:00:00";
        String sql = "SELECT COUNT( DISTINCT local_customer_id) AS count FROM check_in_check_out_locations WHERE check_out_time IS NOT NULL AND date(check_out_time,'localtime') = date('"
                + filterDate
                + "') AND check_in_check_out_locations . local_customer_id IS NOT NULL AND check_in_check_out_locations . local_customer_id = "
                + customerId;


        int customerCount = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                customerCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return customerCount;
    }

    /**
     * Entry point that picks the shared database. Code that already holds a DatabaseWrapper can
     * call updateInUse with it directly so the write runs on that connection.
     */
    public synchronized void setInUse(long customerId, boolean inUse) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        updateInUse(database, customerId, inUse);
    }

    /**
     * The boolean is written in its text form, so in_use holds 'true' or 'false'.
     * getInUseCustomerIds and deleteUnusedUnmappedCustomers compare against exactly those values.
     */
    public synchronized void updateInUse(DatabaseWrapper database, long customerId,boolean inUse){
        database.execSql(
                "UPDATE customers SET in_use = '" + inUse + "' WHERE _id = " + customerId);
    }
    /**
     * Returns "" when no row has this id. getCustomerNameById returns null in the same case, so
     * choose the variant whose missing-row value the caller handles.
     */
    public String getCustomerName(long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"name"}, "_id = " + customerId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return "";
    }

    /**
     * Sets locked and locked_by together; locked_by is written even when isLocked is false. The
     * row is marked dirty, so getDirtyCustomersModifiedBefore and hasUnsyncedCustomers pick it up.
     * Both local_modification_time and lock_modification_time get the current time.
     * getFilteredCustomerIds hides rows locked by other employees, and hasLockedCustomers counts
     * rows locked by the current one.
     */
    public synchronized void lockCustomer(long customerId, boolean isLocked, long employeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("locked", String.valueOf(isLocked));
        values.put("locked_by", String.valueOf(employeeId));
        values.put("dirty", "true");
        AppUtils.putDate(values, "local_modification_time", new Date());
        AppUtils.putDate(values, "lock_modification_time", new Date());
        db.update("customers", values, "_id = " + customerId, null);

    }

    /**
     * Same lookup as getCustomerName, but keyed by remote_id. It returns "" when nothing matches,
     * and if several rows share the remote id, the first row the cursor yields wins.
     */
    public String getCustomerNameByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"name"}, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Sets visited = 'true' for every customer with a completed check-in in the current period of
     * customerSort (see getCheckInCustomerIds). When autoReset is on, a second statement sets all
     * other customers back to 'false', so visited then mirrors the period's check-ins exactly.
     * With a null customerSort the id list is empty and only the first statement runs.
     */
    public void markVisited(CustomerSort customerSort) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String idsString = "";
        if (customerSort != null) {
            idsString = getCheckInCustomerIds(customerSort.getPeriod());
        }
        // SQLite accepts an empty IN() and treats it as matching nothing, so with no check-ins
        // this update changes no rows.
        String updateQuery = "UPDATE customers SET visited = 'true' WHERE _id IN(" + idsString + ")";
        database.execSql(updateQuery);

        // With an empty id list, NOT IN() matches every row. An auto-reset sort with no check-ins
        // in its period therefore clears visited for all customers.
        if (customerSort != null && customerSort.getAutoReset() != null && customerSort.getAutoReset()) {
            updateQuery = "UPDATE customers SET visited = 'false' WHERE _id NOT IN(" + idsString + ")";
            database.execSql(updateQuery);
        }
    }

    /**
     * Like getCustomerIdsByRemoteIds, but it also returns deleted rows and has no ORDER BY, so the
     * order of the ids is not fixed.
     */
    public String getLocalIdsByRemoteIds(String remoteIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<String> customersIds = new ArrayList<>();
        Cursor cursor = null;

        String selectQuery = "SELECT _id FROM customers WHERE remote_id IN (" + remoteIds + ")";

        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                customersIds.add(cursor.getString(0));
            }
            return TextUtils.join(",", customersIds);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Clears customer_type_id on customers whose type is outside the given set, and stamps
     * local_modification_time with SQLite's datetime('now'). The argument goes directly after NOT
     * IN, and the closing parenthesis that follows belongs to the subquery. Callers must therefore
     * pass the list with its own parentheses: "(3,5)" gives "customer_type_id NOT IN (3,5))". Rows
     * whose type is already NULL are untouched, because NULL NOT IN (...) is not true. An empty
     * argument skips the update.
     */
    public synchronized void resetCustomerTypes(String customerTypeIds){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        if(!TextUtils.isEmpty(customerTypeIds)){

            String updateQuery = "UPDATE customers SET local_modification_time = (SELECT datetime('now')), customer_type_id = NULL where _id in ( SELECT _id from customers where customer_type_id NOT IN "
                    + customerTypeIds + ")";
            db.execSql(updateQuery);
        }
    }
    /**
     * Returns null, not "", for an unknown id. The id is written inside quotes, but the integer
     * affinity of _id still lets '5' match the stored 5. A null customerId becomes 'null' and
     * matches nothing.
     */
    public String getCustomerNameById(Long customerId) {
        String customerName = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"name"}, "_id = '" + customerId + "'", null, null, null, null);

            if (cursor.moveToNext()) {
                customerName = cursor.getString(0);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return customerName;
    }

    /**
     * Batch form of updateInUse. customerIds is a comma list of local ids placed in IN (...)
     * unchanged, and the caller supplies the DatabaseWrapper.
     */
    public synchronized void updateInUseByIds(DatabaseWrapper database,String customerIds, boolean inUse){
        database.execSql(
                "UPDATE customers SET in_use = '" + inUse + "' WHERE _id IN (" + customerIds + ")");
    }
    /**
     * Returns null when the row is missing or customerNo is NULL. findCustomerId(String) does the
     * reverse lookup.
     */
    public String getCustomerNo(long customerId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String customerNo = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT customerNo FROM customers WHERE _id = " + customerId, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                customerNo = cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customerNo;

    }

    /**
     * unlockReleasedCustomers uses this to clear in_use on many rows in one statement.
     */
    public synchronized void setInUseByIds(String customerIds, boolean inUse) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        updateInUseByIds(database, customerIds, inUse);
    }

    /**
     * Returns customer_type_id only when it is positive. A missing row or a stored value of 0 or
     * below gives null. getCustomerTypeIdString turns that null into a null String rather than the
     * text "null"; for example, type 7 becomes "7".
     */
    public Integer getCustomerTypeId(long customerId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Integer customerTypeId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"customer_type_id"}, "_id = " + customerId, null, null, null, null);

            if (cursor.moveToNext()) {
                customerTypeId = cursor.getInt(0);
                if (customerTypeId > 0) return customerTypeId;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;

    }

    /**
     * Soft delete: the rows stay in the table, and the deleted flag and local_modification_time
     * are updated. Most id queries in this class filter on deleted = 'false', so flagged rows drop
     * out of lists. Because the timestamp is refreshed to now, deleteCustomersByIds skips a row
     * flagged here for the next 24 hours.
     */
    public synchronized void setDeleted(String customerIds, boolean deleted) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", String.valueOf(deleted));
        values.put("local_modification_time", DateUtils2.formatDate(new Date()));

        database.update("customers", values, "_id IN (" + customerIds + ")", null);
    }

    /**
     * Changes the sync flag on every row that carries this remote id, not just the first one.
     */
    public synchronized void setDirtyByRemoteId(boolean dirty, long customerRemoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        String updateQuery = "UPDATE customers SET dirty = '" + dirty + "' WHERE remote_id = " + customerRemoteId;
        db.execSql(updateQuery);
    }

    public String getCustomerTypeIdString(Long customerId) {
        Integer typeId = getCustomerTypeId(customerId);
        return typeId == null ? null : String.valueOf(typeId);
    }

    /**
     * Loads the full row linked to a form through local_form_id and fills a new Customer with
     * populateFromCursor. Returns null when no customer points at that form; if several do, the
     * first row wins.
     */
    public Customer getCustomerByLocalFormId(long customerLocalFormId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Customer customer = null;
        Cursor cursor = null;
        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, "local_form_id = " + customerLocalFormId, null, null, null, null);

            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customer;
    }

    /**
     * Entry point on the shared database; updateDirtyByLocalFormIds does the write and accepts a
     * caller-supplied wrapper.
     */
    public synchronized void setDirtyByLocalFormIds(String localFormIds, boolean dirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        updateDirtyByLocalFormIds(localFormIds, dirty, db);
    }

    /**
     * The caller supplies the DatabaseWrapper so the read can share a connection with surrounding
     * work; getCustomerById passes the regular database. Returns null when no row has this _id. A
     * null customerId gives the clause "_id = null", which matches nothing.
     */
    public Customer loadCustomerById(DatabaseWrapper database,Long customerId){
        Customer customer = null;
        Cursor cursor = null;

        try {
            cursor = database.query("customers", EffortProvider.Customers.ALL_COLUMNS, "_id = " + customerId, null, null, null, null);

            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return  customer;
    }

    /**
     * localFormIds is a comma list placed in IN (...) as given; every customer linked to any of
     * those forms gets the flag.
     */
    public synchronized void updateDirtyByLocalFormIds(String localFormIds, boolean dirty,DatabaseWrapper db){

        ContentValues values = new ContentValues();
        values.put("dirty", String.valueOf(dirty));

        String whereClause = "local_form_id IN (" + localFormIds + ")";
        db.update("customers", values, whereClause, null);
    }

    /**
     * Reads through the regular database; use loadCustomerById to supply a different wrapper.
     */
    public Customer getCustomerById(Long customerId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        return loadCustomerById(db,customerId);
    }

    /**
     * Stores the distance in metres, as produced by Location.distanceBetween in the three
     * updateDistance methods. countNearbyCustomers and getNearbyCustomersCursor divide it by 1000
     * and compare the result with 5.0. The float is concatenated into the SQL, so Java's
     * Float.toString form (for example 1234.5 or 1.0E7) is what SQLite parses.
     */
    public synchronized void setDistance(float distance, long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String updateQuery = "UPDATE customers SET distance = " + distance + " WHERE _id = " + customerId;
        db.execSql(updateQuery);
    }

    /**
     * Returns null when no row has this remote id; if several do, the first row returned wins.
     */
    public Customer getCustomerByRemoteId(long customerRemoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Customer customer = null;
        Cursor cursor = null;
        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, "remote_id = " + customerRemoteId, null, null, null, null);

            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customer;
    }

    /**
     * Entry point on the shared database; updateLocalFormId performs the update with a
     * caller-supplied wrapper.
     */
    public synchronized void setLocalFormIdByRemoteId(Long localFormId, Long customerRemoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        updateLocalFormId(localFormId, customerRemoteId, db);
    }

    /**
     * The WHERE clause already requires both coordinates, so any returned row has a location. The
     * method then also requires the first column of EffortProvider.Customers.ALL_COLUMNS to be
     * positive. A missing row gives false.
     */
    public boolean hasLocation(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selection = "_id = " + customerId + " AND latitude IS NOT NULL AND longitude IS NOT NULL";

        Cursor cursor = null;
        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, selection, null, null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return false;

    }

    /**
     * Links every row with this remote id to the given local form. saveCustomer,
     * getCustomerByLocalFormId and getCustomerIdByLocalFormId rely on that link.
     */
    public synchronized void updateLocalFormId(Long localFormId, Long customerRemoteId, DatabaseWrapper db) {
        ContentValues values = new ContentValues();
        AppUtils.putLong(values, "local_form_id", localFormId);

        String selection = "remote_id = " + customerRemoteId;
        db.update("customers", values, selection, null);
    }

    /**
     * sortByColumn is placed in ORDER BY unquoted with ASC appended, so it must be a column name
     * of customers, such as distance for nearest-first lists. Rows lacking latitude or longitude
     * are left out. No match gives an empty list, not null.
     */
    public List<Customer> getCustomersWithLocationSorted(String filteredCustomerIds, String sortByColumn) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection;
        selection = "_id IN (" + filteredCustomerIds + ") AND latitude IS NOT NULL AND longitude IS NOT NULL";

        String sortBy = sortByColumn + " ASC";
        List<Customer> customers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, selection, null, null, null, sortBy);

            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.populateFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }

    /**
     * An empty argument sets skip_customer to 'false' everywhere. Otherwise the listed ids become
     * 'true' and every other row 'false', so the flag ends up matching exactly the given list.
     */
    public void setSkipCustomers(String customerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        if (TextUtils.isEmpty(customerIds)) {
            String updateQuery = "UPDATE customers SET skip_customer = 'false'";
            db.execSql(updateQuery);
        } else {
            String updateQuery = "UPDATE customers SET skip_customer = 'true' WHERE _id IN(" + customerIds + ")";
            db.execSql(updateQuery);

            updateQuery = "UPDATE customers SET skip_customer = 'false' WHERE _id NOT IN(" + customerIds + ")";
            db.execSql(updateQuery);
        }

    }

    /**
     * Returns the comma list of local ids of customers with at least one completed check-in in the
     * current period, or "" when there are none. Period 1 is today, 2 the week from Monday
     * 00:00:00 to Sunday 23:59:59, 3 the calendar month and 4 the calendar year, using AppUtils
     * helpers. The bounds are compared with check_in_time as text, which gives the right order
     * only when check_in_time is stored as "yyyy-MM-dd HH:mm:ss".
     */
    public String getCheckInCustomerIds(int period) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String customersIds = "";
        ArrayList<Long> customers = new ArrayList<>();
        Calendar cal = Calendar.getInstance();

        String startDate = null;
        String endDate = null;
        if (1 == period) {
            startDate = DateUtils2.formatDate(AppUtils.getStartOfDay());
            endDate = DateUtils2.formatDate(AppUtils.getEndOfDay());
        } else if (2 == period) {
            // withDayOfWeek stays within the current ISO week. Called on a Wednesday, startDate is
            // that week's Monday at 00:00:00 and endDate the following Sunday at 23:59:59.
            org.joda.time.LocalDateTime startOfWeek = new org.joda.time.LocalDateTime();
            startDate = startOfWeek.withDayOfWeek(1).withTime(0, 0, 0, 0).toString("yyyy-MM-dd HH:mm:ss");
            endDate = startOfWeek.withDayOfWeek(7).withTime(23, 59, 59, 0).toString("yyyy-MM-dd HH:mm:ss");
        } else if (3 == period) {
            cal.setTime(new Date());
            startDate = AppUtils.getStartOfMonth(cal);
            cal.setTime(new Date());
            endDate = AppUtils.getEndOfMonth(cal);
        } else if (4 == period) {
            cal.setTime(new Date());
            startDate = AppUtils.getStartOfYear(cal);
            cal.setTime(new Date());
            endDate = AppUtils.getEndOfYear(cal);
        }

        // Only finished visits count (check_out_time IS NOT NULL). GROUP BY customers._id yields
        // each customer once, however many visits fall inside the range.
        String selectQuery = "SELECT customers._id,check_in_check_out_locations._id FROM customers JOIN check_in_check_out_locations ON customers._id = check_in_check_out_locations.local_customer_id WHERE '"
                + startDate
                + "' <= check_in_check_out_locations.check_in_time AND check_in_check_out_locations.check_in_time <= '"
                + endDate
                + "' AND check_in_check_out_locations.check_out_time IS NOT NULL  GROUP BY customers._id ORDER BY check_in_check_out_locations._id DESC ";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        customersIds = (customers.size() > 0) ? TextUtils.join(",", customers) : "";
        return customersIds;
    }

    /**
     * Returns a fresh ArrayList of in-use, non-deleted ids. unlockReleasedCustomers modifies that
     * list in place with removeAll.
     */
    public List<Long> getInUseCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selection = "in_use = 'true' AND deleted = 'false'";

        List<Long> customerIds = new ArrayList<>();
        Cursor cursor = null;
        String groupBy = "_id";
        try {
          cursor = db.query("customers", new String[]{"_id"}, selection, null, groupBy, null, "local_creation_time");

            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return customerIds;
    }

    /**
     * Returns null when no customer points at this form, or when formId is null, since
     * "local_form_id = null" matches nothing.
     */
    public Long getCustomerIdByLocalFormId(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT _id FROM customers WHERE local_form_id = " + formId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns null for a missing row or a NULL local_form_id. deleteCustomer and
     * deleteDuplicateCustomer use this to find the form to cascade-delete.
     */
    public Long getLocalFormIdByCustomerId(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT local_form_id FROM customers WHERE _id = " + customerId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Lookup through the regular database; queryCustomerIdByRemoteId does the work with whichever
     * wrapper it is given.
     */
    public Long getCustomerIdByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryCustomerIdByRemoteId(remoteId, db);
    }

    /** The local id of the customer whose customer number is customerNo, or null. */
    public Long findCustomerId(String customerNo) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The customer number is bound as a selection argument, so quotes inside it need no
            // escaping.
            cursor = db.rawQuery("SELECT _id FROM customers WHERE customerNo = ?", new String[]{customerNo});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Takes the wrapper from the caller so it can run on that caller's connection. A null remoteId
     * gives "remote_id = null", which matches nothing, so null comes back.
     */
    public Long queryCustomerIdByRemoteId(Long remoteId,DatabaseWrapper db){
        String selectQuery = "SELECT _id FROM customers WHERE remote_id = " + remoteId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Selects customers that already have a remote id, carry local edits (dirty) and were last
     * modified at or before the given time string, oldest first. The comparison is textual, so
     * modifiedDateString must use the same format as local_modification_time.
     */
    public List<Customer> getDirtyCustomersModifiedBefore(String modifiedDateString) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        List<Customer> customers = null;
        String selection = "remote_id IS NOT NULL AND dirty = 'true' AND local_modification_time <= '" + modifiedDateString + "'";

        Cursor cursor = null;
        try {
            cursor = database.query("customers", EffortProvider.Customers.ALL_COLUMNS, selection, null, null, null, "local_creation_time");

            // The list is created only when the cursor has rows, so the method returns null, not
            // an empty list, when nothing qualifies; callers must check for null.
            if (cursor.getCount() > 0) {
                customers = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.populateFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }

    /**
     * Returns null when the row is missing or was never given a remote id, which is how
     * deleteCustomer detects an unsynced customer.
     */
    public Long getRemoteIdByCustomerId(DatabaseWrapper db,Long customerId) {

        String selectQuery = "SELECT remote_id FROM customers WHERE _id = " + customerId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Counts the rows locked by the current employee (the employeeId setting) and returns whether
     * that count is still below the lockCount setting. When lockCount is unset, the limit is
     * 2147483647. For example, with lockCount 3, two locked rows give true and three give false.
     */
    public boolean hasLockedCustomers() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        Long customerLimit = settingsStore.getLongOr("lockCount", 2147483647L);
        Long employeeId = settingsStore.getLong("employeeId");

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE locked = 'true' AND locked_by = " + employeeId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            // COUNT returns exactly one row, so this single moveToNext always lands on a row.
            cursor.moveToNext();

            long count = cursor.getLong(0);
            return count < customerLimit;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Lookup through the regular database; getRemoteIdByCustomerId does the query and returns null
     * for unsynced rows.
     */
    public Long getRemoteIdOf(Long customerId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return getRemoteIdByCustomerId(db,customerId);

    }

    /**
     * Recreates customers_view with one row per customer (GROUP BY c._id). Each row holds the
     * fixed customer columns plus one val_<field spec id> column for each field of the form spec
     * returned by getActiveIdByPurpose(4). A customer's field rows are turned into columns by
     * group_concat over a CASE on field_spec_unique_id, which keeps only the value of the matching
     * field. Because the column list depends on the current fields, the view has to be rebuilt
     * whenever those fields change.
     */
    public void rebuildCustomersView() {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        List<FieldSpec> fieldSpecs = fieldSpecDao.getFormFields(formSpecDao.getActiveIdByPurpose(4), false, false);
        StringBuilder customerViewInsert = new StringBuilder();
        customerViewInsert.append(" CREATE VIEW IF NOT EXISTS customers_view as SELECT ");
        // territory and territory_id come from correlated subqueries on territories, so a customer
        // without a territory gets NULL in both.
        customerViewInsert.append("c._id as _id,c.remote_id as remote_id,c.name as name,c.customer_type_id as customer_type_id,c.phone as phone,c.latitude as  latitude,c.longitude as longitude,c.street as street,c.area as area,c.city as city,c.state as state,c.country as country,c.landmark as landmark,c.pin_code as pin_code,c.pc_first_name as pc_first_name,c.pc_last_name  as pc_last_name,c.pc_title as pc_title,c.pc_phone as pc_phone,c.pc_email as pc_email,c.sc_first_name as sc_first_name,c.sc_last_name as sc_last_name,c.sc_title as sc_title,c.sc_phone as sc_phone,c.sc_email as sc_email,c.dirty as dirty,c.partial as partial,c.local_creation_time  as local_creation_time,c.local_modification_time as local_modification_time,c.distance as distance,c.in_use as in_use,c.deleted as deleted,c.customerNo as customerNo,c.local_form_id as local_form_id,c.locked as locked,c.locked_by as locked_by,c.lock_modification_time as lock_modification_time,c.favorite as favorite,c.from_near_by as from_near_by,c.district as district,c.parent_customer_id as parent_customer_id,c.parent as parent,(SELECT name FROM territories WHERE _id = c.territory_id) as territory,(SELECT _id FROM territories WHERE _id = c.territory_id) as territory_id,c.visited as visited,c.skip_customer as skip_customer");

        if (fieldSpecs != null && fieldSpecs.size() > 0) {
            for (FieldSpec fieldSpec : fieldSpecs) {
                int fieldType = fieldSpec.getFieldType();
                // The field type chooses which joined value fills the column. Type 5 takes
                // fvs.value from field_value_specs, type 7 the name of the customer c1 whose _id
                // equals the field's local_value, type 15 the employee's first name, type 14 the
                // entity's list_identifier, and any other type the raw remote_value. For example,
                // a type 7 spec with id 12 yields val_12 holding the linked customer's name.
                switch (fieldType) {
                    case 5:
                        String viewField = ", group_concat(CASE field_spec_unique_id WHEN '"
                                + fieldSpec.getUniqueId()
                                + "' THEN fvs.value ELSE NULL END) AS val_"
                                + fieldSpec.getId();
                        customerViewInsert.append(viewField);
                        break;
                    case 7:
                        viewField = ", group_concat(CASE field_spec_unique_id WHEN '"
                                + fieldSpec.getUniqueId()
                                + "' THEN c1.name ELSE NULL END) AS val_"
                                + fieldSpec.getId();

                        customerViewInsert.append(viewField);
                        break;
                    case 15:
                        viewField = ", group_concat(CASE field_spec_unique_id WHEN '"
                                + fieldSpec.getUniqueId()
                                + "' THEN em.emp_first_name ELSE NULL END) AS val_"
                                + fieldSpec.getId();
                        customerViewInsert.append(viewField);
                        break;
                    case 14:
                        viewField = ", group_concat(CASE field_spec_unique_id WHEN '"
                                + fieldSpec.getUniqueId()
                                + "' THEN e.list_identifier ELSE NULL END) AS val_"
                                + fieldSpec.getId();
                        customerViewInsert.append(viewField);
                        break;
                    default:
                        viewField = ", group_concat(CASE field_spec_unique_id WHEN '"
                                + fieldSpec.getUniqueId()
                                + "' THEN remote_value ELSE NULL END) AS val_"
                                + fieldSpec.getId();
                        customerViewInsert.append(viewField);
                }
            }
        }
          // Every join is a LEFT JOIN, so customers with no form or no field values still appear,
          // with NULL in their val_ columns.
          String joinQuery = " FROM customers c LEFT JOIN fields f ON c.local_form_id = f.local_form_id LEFT JOIN employees em ON f.local_value = em._id LEFT JOIN entities e ON f.local_value = e._id LEFT JOIN field_value_specs fvs ON f.remote_value = fvs._id LEFT JOIN customers c1 ON f.local_value = c1._id GROUP BY c._id";

        String viewSql = customerViewInsert.append(joinQuery).toString();

        // The old view is dropped first. Otherwise CREATE VIEW IF NOT EXISTS would keep a view
        // built for an older field list.
        db.execSql("DROP VIEW IF EXISTS customers_view");
        db.execSql(viewSql);
    }

    /**
     * Builds a WHERE fragment from every non-empty field of the sample customer, joining the
     * conditions with AND. When the fullTextCustomerSearch setting is on, each text field must
     * match exactly; otherwise it is a substring match with LIKE '%...%'. Values go through
     * escapeQuotes before they are quoted. Example with the setting off, name O'Neil and city
     * Lake: "name LIKE '%O''Neil%'  AND city LIKE '%Lake%' ". Returns null for a null sample and
     * "" when no field is set.
     */
    public String buildSearchWhereClause(Customer searchCustomer) {

        if (searchCustomer == null) return null;

        String whereClause = "";
        boolean fullTextSearchEnabled = SettingsStore.getInstance(context).getBoolean("fullTextCustomerSearch", false);

        if (!TextUtils.isEmpty(searchCustomer.getName())) {
            whereClause += fullTextSearchEnabled ? "name = '" + escapeQuotes(searchCustomer.getName()) + "' " : "name LIKE '%" + escapeQuotes(searchCustomer.getName()) + "%' ";
        }

        // The type id is numeric and compared with = in both modes, so the two branches produce
        // the same text.
        if (searchCustomer.getCustomerTypeId() != null) {

            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "customer_type_id = " + searchCustomer.getCustomerTypeId() + " ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "customer_type_id = " + searchCustomer.getCustomerTypeId() + " ";
            }
        }

        // From here on, each text field follows the same pattern. The AND separator is added only
        // when whereClause already has content, so the first condition has no leading AND.
        if (!TextUtils.isEmpty(searchCustomer.getPhone())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "phone = '" + escapeQuotes(searchCustomer.getPhone()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "phone LIKE '%" + escapeQuotes(searchCustomer.getPhone()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getStreet())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "street = '" + escapeQuotes(searchCustomer.getStreet()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "street LIKE '%" + escapeQuotes(searchCustomer.getStreet()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getArea())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "area = '" + escapeQuotes(searchCustomer.getArea()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "area LIKE '%" + escapeQuotes(searchCustomer.getArea()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getCity())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "city = '" + escapeQuotes(searchCustomer.getCity()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "city LIKE '%" + escapeQuotes(searchCustomer.getCity()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getState())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "state = '" + escapeQuotes(searchCustomer.getState()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "state LIKE '%" + escapeQuotes(searchCustomer.getState()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getDistrict())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "district = '" + escapeQuotes(searchCustomer.getDistrict()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "district LIKE '%" + escapeQuotes(searchCustomer.getDistrict()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getCountry())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "country = '" + escapeQuotes(searchCustomer.getCountry()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "country LIKE '%" + escapeQuotes(searchCustomer.getCountry()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPinCode())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pin_code = '" + escapeQuotes(searchCustomer.getPinCode()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pin_code LIKE '%" + escapeQuotes(searchCustomer.getPinCode()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getLandmark())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "landmark = '" + escapeQuotes(searchCustomer.getLandmark()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "landmark LIKE '%" + escapeQuotes(searchCustomer.getLandmark()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPcFirstName())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_first_name = '" + escapeQuotes(searchCustomer.getPcFirstName()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_first_name LIKE '%" + escapeQuotes(searchCustomer.getPcFirstName()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPcLastName())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_last_name = '" + escapeQuotes(searchCustomer.getPcLastName()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_last_name LIKE '%" + escapeQuotes(searchCustomer.getPcLastName()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPcTitle())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_title = '" + escapeQuotes(searchCustomer.getPcTitle()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_title LIKE '%" + escapeQuotes(searchCustomer.getPcTitle()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPcPhone())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_phone = '" + escapeQuotes(searchCustomer.getPcPhone()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_phone LIKE '%" + escapeQuotes(searchCustomer.getPcPhone()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getPcEmail())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_email = '" + escapeQuotes(searchCustomer.getPcEmail()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "pc_email LIKE '%" + escapeQuotes(searchCustomer.getPcEmail()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(searchCustomer.getScFirstName())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_first_name = '" + escapeQuotes(searchCustomer.getScFirstName()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_first_name LIKE '%" + escapeQuotes(searchCustomer.getScFirstName()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getScLastName())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_last_name = '" + escapeQuotes(searchCustomer.getScLastName()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_last_name LIKE '%" + escapeQuotes(searchCustomer.getScLastName()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getScTitle())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_title = '" + escapeQuotes(searchCustomer.getScTitle()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_title LIKE '%" + escapeQuotes(searchCustomer.getScTitle()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getScPhone())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_phone = '" + escapeQuotes(searchCustomer.getScPhone()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_phone LIKE '%" + escapeQuotes(searchCustomer.getScPhone()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(searchCustomer.getScEmail())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_email = '" + escapeQuotes(searchCustomer.getScEmail()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "sc_email LIKE '%" + escapeQuotes(searchCustomer.getScEmail()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(searchCustomer.getCustomerNo())) {
            if (fullTextSearchEnabled) {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "customerNo = '" + escapeQuotes(searchCustomer.getCustomerNo()) + "' ";
            } else {
                whereClause = whereClause + (TextUtils.isEmpty(whereClause) ? "" : " AND ") + "customerNo LIKE '%" + escapeQuotes(searchCustomer.getCustomerNo()) + "%' ";
            }
        }
        return whereClause;
    }

    public boolean hasCustomerWithLocalFormId(long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE local_form_id = " + localFormId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);

                return count > 0;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * Joins every non-empty field of the customer with ", " in a fixed order: name, phone, street,
     * area, city, state, district, country, pin code, landmark, then the primary and secondary
     * contact details and finally customerNo. Empty or null fields are skipped, so no double
     * commas appear. Example: name A, city B and pin code 123 give "A, B, 123". Returns null for a
     * null customer and "" when every field is empty.
     */
    public String buildAddressString(Customer customer) {

        if (customer == null) return null;
        String address = "";

        if (!TextUtils.isEmpty(customer.getName())) {
            address = TextUtils.isEmpty(address) ? customer.getName() : address + ", " + customer.getName();
        }
        if (!TextUtils.isEmpty(customer.getPhone())) {
            address = TextUtils.isEmpty(address) ? customer.getPhone() : address + ", " + customer.getPhone();
        }
        if (!TextUtils.isEmpty(customer.getStreet())) {
            address = TextUtils.isEmpty(address) ? customer.getStreet() : address + ", " + customer.getStreet();
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            address = TextUtils.isEmpty(address) ? customer.getArea() : address + ", " + customer.getArea();
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            address = TextUtils.isEmpty(address) ? customer.getCity() : address + ", " + customer.getCity();
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            address = TextUtils.isEmpty(address) ? customer.getState() : address + ", " + customer.getState();
        }
        if (!TextUtils.isEmpty(customer.getDistrict())) {
            address = TextUtils.isEmpty(address) ? customer.getDistrict() : address + ", " + customer.getDistrict();
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            address = TextUtils.isEmpty(address) ? customer.getCountry() : address + ", " + customer.getCountry();
        }
        if (!TextUtils.isEmpty(customer.getPinCode())) {
            address = TextUtils.isEmpty(address) ? customer.getPinCode() : address + ", " + customer.getPinCode();
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            address = TextUtils.isEmpty(address) ? customer.getLandmark() : address + ", " + customer.getLandmark();
        }
        if (!TextUtils.isEmpty(customer.getPcFirstName())) {
            address = TextUtils.isEmpty(address) ? customer.getPcFirstName() : address + ", " + customer.getPcFirstName();
        }
        if (!TextUtils.isEmpty(customer.getPcLastName())) {
            address = TextUtils.isEmpty(address) ? customer.getPcLastName() : address + ", " + customer.getPcLastName();
        }
        if (!TextUtils.isEmpty(customer.getPcTitle())) {
            address = TextUtils.isEmpty(address) ? customer.getPcTitle() : address + ", " + customer.getPcTitle();
        }
        if (!TextUtils.isEmpty(customer.getPcPhone())) {
            address = TextUtils.isEmpty(address) ? customer.getPcPhone() : address + ", " + customer.getPcPhone();
        }
        if (!TextUtils.isEmpty(customer.getPcEmail())) {
            address = TextUtils.isEmpty(address) ? customer.getPcEmail() : address + ", " + customer.getPcEmail();
        }
        if (!TextUtils.isEmpty(customer.getScFirstName())) {
            address = TextUtils.isEmpty(address) ? customer.getScFirstName() : address + ", " + customer.getScFirstName();
        }
        if (!TextUtils.isEmpty(customer.getScLastName())) {
            address = TextUtils.isEmpty(address) ? customer.getScLastName() : address + ", " + customer.getScLastName();
        }
        if (!TextUtils.isEmpty(customer.getScTitle())) {
            address = TextUtils.isEmpty(address) ? customer.getScTitle() : address + ", " + customer.getScTitle();
        }
        if (!TextUtils.isEmpty(customer.getScPhone())) {
            address = TextUtils.isEmpty(address) ? customer.getScPhone() : address + ", " + customer.getScPhone();
        }
        if (!TextUtils.isEmpty(customer.getScEmail())) {
            address = TextUtils.isEmpty(address) ? customer.getScEmail() : address + ", " + customer.getScEmail();
        }
        if (!TextUtils.isEmpty(customer.getCustomerNo())) {
            address = TextUtils.isEmpty(address) ? customer.getCustomerNo() : address + ", " + customer.getCustomerNo();
        }

        return address;
    }

    /**
     * saveCustomer uses this to decide whether an ignored insert can be turned into an update
     * keyed by _id. COUNT always yields one row to read.
     */
    public boolean existsCustomerId(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE _id = " + localId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);

            return count > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    /**
     * Reads customers_view, so rebuildCustomersView must already have created the view. Returns
     * the comma list of local ids of customers whose local_form_id is among
     * FieldsDao.getCustomerListFilteredFormIds, or "" when none match.
     */
    public String getCustomerIdsForMyForms(){


        List<Long> customerIds = new ArrayList<>();
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String fetchQuery = "SELECT _id FROM customers_view WHERE local_form_id IN ( " + fieldsDao.getCustomerListFilteredFormIds() + " ) ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(fetchQuery, null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return (TextUtils.join( ",", customerIds));
    }

    /**
     * saveCustomer's second update key: true when any row, deleted or not, carries this remote id.
     */
    public boolean existsRemoteId(long remoteId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(remote_id) AS count FROM customers WHERE remote_id = " + remoteId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);

            return count > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Counts customers whose stored distance, in metres, is at most 5 km; for example, 4200 passes
     * because 4200/1000 is below 5.0. Rows with a NULL distance never satisfy the comparison.
     */
    public int countNearbyCustomers() {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long mappedCustomersSetting = SettingsStore.getInstance(context).getLongOr("showCustomersMapped", 0L);

        String mappedFilter = "";

        if (AppUtils.matchesId(EffortProvider.CustomerMapping.MAPPED, mappedCustomersSetting)) {
            mappedFilter = " and _id in(" + AppUtils.getMappedCustomerIds(context) + ")";
        }

        // When the showCustomersMapped setting matches EffortProvider.CustomerMapping.MAPPED,
        // mappedFilter narrows the count to the ids from AppUtils.getMappedCustomerIds.
        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE distance/1000 <= 5.0" + mappedFilter;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            cursor.moveToNext();
            return cursor.getInt(0);

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Hard-deletes one customer and its linked form, and logs the deletion.
     */
    public void deleteCustomer(long customerId, String exceptionMessage){


        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        FormRepository formRepository = FormRepository.getInstance(context);

        Long customerRemoteId = getRemoteIdOf(customerId);

        // Customers without a remote id (null or 0) are left in place and nothing is logged, so
        // rows never synced survive every cleanup path that ends here.
        if(customerRemoteId == null || customerRemoteId == 0) return;

        // The form is removed first, through FormRepository.deleteFormCascade on the same shared
        // database, and only then the customer row.
        Long localFormId = getLocalFormIdByCustomerId(customerId);
        if(localFormId != null && localFormId > 0){
            formRepository.deleteFormCascade(localFormId,false,"deleting customer form because customer is deleted",db);
        }

        // The deletion is logged with exceptionMessage only when a row was actually removed.
        int rowDeleted = db.delete("customers", "_id = ?", new String[]{"" + customerId});
        if (rowDeleted > 0)
            AppUtils.logCustomerDeletion(context, "Customer Deletion", customerId,customerRemoteId, exceptionMessage);

    }

    /**
     * Collects the local ids, as strings, of customers whose form, among customerListFormIds, has
     * the skeleton date field set to today. date(remote_value) gives NULL for text SQLite cannot
     * read as a date, and such rows never match. date('now') is SQLite's UTC date.
     */
    public HashSet<String> getTodayCustomerIds(String customerListFormIds) {

        String dateUniqueId = getSkeletonFieldUniqueId();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashSet<String> customerIds = new HashSet<>();
        String query = "select distinct _id from customers where local_form_id in(select fields.local_form_id from fields where fields.field_spec_unique_id = '"
                + dateUniqueId + "' and remote_value is not null and fields.local_form_id in (" + customerListFormIds
                + ")  and date(remote_value) = date('now'))";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getString(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return customerIds;
    }

    /**
     * Removes every row that carries customerRemoteId, after cascade-deleting the form of the
     * local row found by getCustomerIdByRemoteId; the log entry names that local id.
     */
    public void deleteDuplicateCustomer(Long customerRemoteId){

        FormRepository formRepository = FormRepository.getInstance(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Long customerId = getCustomerIdByRemoteId(customerRemoteId);
        // A null or 0 remote id stops here before anything is deleted.
        if(customerRemoteId == null || customerRemoteId == 0) return;
        Long localFormId = getLocalFormIdByCustomerId(customerId);
        if(localFormId != null && localFormId > 0){
            formRepository.deleteFormCascade(localFormId,false,"deleting customer form because customer is deleted",db);
        }

        // When no local row had this remote id, the form lookup before returned null and this
        // delete removes nothing, so nothing is logged.
        int rowDeleted = db.delete("customers", "remote_id = ?", new String[]{"" + customerRemoteId});
        if (rowDeleted > 0)
            AppUtils.logCustomerDeletion(context, "Customer Deletion", customerId,customerRemoteId, "Duplicate customer record deletion");
    }

    /**
     * Counts only rows flagged dirty. hasUnsyncedCustomers also counts rows that lack a remote id.
     */
    public int countDirtyCustomers() {

        String selection = "dirty = 'true'";

        int count = 0;

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"COUNT(_id) as count"}, selection, null, null, null, null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    public void deleteUnusedCustomers(String customerIds) {
        deleteCustomersByIds(customerIds, "deleting unused and unmapped customer");
    }

    public String getUsedCustomerIdsJoined() {

        return TextUtils.join(",", getProtectedCustomerIds());
    }

    /**
     * Deletes, one at a time through deleteCustomer, those listed customers whose
     * local_modification_time is more than 24 hours old, so rows touched within the last day
     * survive. deleteCustomer then still skips rows without a remote id.
     */
    public void deleteCustomersByIds(String customerIds, String exceptionMessage) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        long currentTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. The cutoff is
        // formatted by DateUtils2.formatMillis and compared as text, so it must share the format
        // of local_modification_time.
        String localModificationTimeFilterDateString = DateUtils2.formatMillis(currentTime - (24 * 60 * 60 * 1000));
        String selectQuery = "SELECT _id FROM customers WHERE _id IN (" + customerIds + ") AND local_modification_time < '"
                + localModificationTimeFilterDateString + "'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                long customerId = cursor.getLong(0);
                deleteCustomer(customerId, exceptionMessage);
            }

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Gathers the local ids that must not be removed by the cleanup methods. They include
     * customers referenced by type 7 fields in fields and section_fields, day-planner customers,
     * the ids held by AssignedRouteStore, and active customers with check-in records from
     * CheckInLocationDao. A last branch adds customers linked to forms whose spec purpose is not
     * 4, restricted to remote ids of rows with parent_customer_id other than -1.
     */
    public List<Long> getProtectedCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        DayPlannerDao dayPlannerDao = DayPlannerDao.getInstance(context);

        AssignedRouteStore assignedRouteStore = AssignedRouteStore.getInstance(context);
        CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);

        List<Long> customerIds = new ArrayList<>();

        String allActiveCustomerIds = getAllActiveCustomerIds();
        String localCustomerIdsOfAssignedRoutes = assignedRouteStore.getLocalAddedCustomerIds();
        String remoteCustomerIdsOfAssignedRoutes = assignedRouteStore.getRemoteCustomerIds();
        String localCustomerIdsOfAttendance = checkInLocationDao.getCustomerIdsIn(allActiveCustomerIds);

        // Each optional source adds a UNION branch only when its list is non-empty, so an empty
        // list adds nothing to the query.
        String assignedRouteLocalIdsQuery = TextUtils.isEmpty(localCustomerIdsOfAssignedRoutes) ? "" : " UNION SELECT _id FROM customers WHERE _id IN(" + localCustomerIdsOfAssignedRoutes + ")";
        String assignedRouteRemoteIdsQuery = TextUtils.isEmpty(remoteCustomerIdsOfAssignedRoutes) ? "" : " UNION SELECT _id FROM customers WHERE _id IN(" + remoteCustomerIdsOfAssignedRoutes + ")";
        String attendanceLocalIdsQuery = TextUtils.isEmpty(localCustomerIdsOfAttendance) ? "" : " UNION SELECT _id FROM customers WHERE _id IN(" + localCustomerIdsOfAttendance + ")";

        // UNION removes duplicates across all branches. The first two branches return local_value
        // text as stored, and each value is later read with Long.parseLong, so a non-numeric
        // local_value in a type 7 field makes this method throw NumberFormatException.
        String query = "SELECT local_value FROM fields f JOIN field_specs fs ON fs._id = f.field_spec_id WHERE f.local_value IS NOT NULL AND f.local_value != '' AND fs.type = 7 UNION SELECT local_value FROM section_fields sf JOIN section_field_specs sfs ON sfs._id = sf.field_spec_id WHERE sf.local_value IS NOT NULL AND sf.local_value != '' AND sfs.type = 7 UNION SELECT _id FROM customers WHERE _id IN("
                + dayPlannerDao.getAllCustomerIds() + ")"
                + assignedRouteLocalIdsQuery
                + assignedRouteRemoteIdsQuery
                + attendanceLocalIdsQuery
                + " UNION SELECT c._id FROM customers c JOIN forms fo ON c.local_form_id = fo._id JOIN form_specs fs ON fs._id = fo.form_spec_id WHERE c.remote_id IN (SELECT remote_id FROM customers WHERE parent_customer_id!=-1 AND  fs.purpose != 4)";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                if(cursor.getString(0) != null){
                    customerIds.add(Long.parseLong(cursor.getString(0)));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return customerIds;
    }

    /**
     * Candidates are the rows outside getProtectedCustomerIds that are not dirty and not
     * favourite. deleteCustomersByIds then applies the 24-hour age test and deleteCustomer the
     * remote-id test, so only old, synced, unused rows are removed.
     */
    public void deleteUnmappedCustomers() {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> customers = new ArrayList<>();
        String customerIds = getUsedCustomerIdsJoined();
        customerIds = TextUtils.isEmpty(customerIds) ? "" : customerIds;
        // When the protected list is empty, NOT IN () excludes nothing and every clean,
        // non-favourite row becomes a candidate.
        String selectQuery = "SELECT _id FROM customers WHERE _id NOT IN (" + customerIds
                + ") AND dirty = 'false' AND (favorite IS NULL OR favorite = 'false')";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (customers.size() > 0) {
            deleteCustomersByIds(TextUtils.join(",", customers), "deleting unused mapped customer when send offline is false");
        }
    }

    /**
     * Same lookup as getSkeletonFieldUniqueId with the extra condition visible_for_client =
     * 'true'. Returns null when the field is missing or hidden.
     */
    public String getVisibleSkeletonFieldId(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String sql = "select field_specs.unique_id from field_specs where field_specs.form_spec_id =  (select form_specs._id from form_specs where form_specs.purpose = 4 and  form_specs.withdrawn = 'false' order by form_specs._id desc limit 1) and  field_specs.type = 19 and field_specs.skeleton_form_field_spec_id = "
                + EffortProvider.FieldSpecs.SKELETON_DATE_FIELD_SPEC_ID + " AND field_specs.visible_for_client = 'true'";
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Removes unused customers when customer mapping is in effect.
     */
    public void deleteUnusedUnmappedCustomers() {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        Long showCustomersMapped = settingsStore.getLongOr("showCustomersMapped", 0L);
        // When the showCustomersMapped setting matches EffortProvider.CustomerMapping.ALL, nothing
        // is deleted.
        if (AppUtils.matchesId(showCustomersMapped, EffortProvider.CustomerMapping.ALL)) {
            return;
        }

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> customers = new ArrayList<>();
        List<Long> mappedCustomerIds = getCustomerIdsByRemoteIdList(settingsStore.getString("mappedCustomers"));
        String mappedCustomers = TextUtils.join(",", mappedCustomerIds);
        String usedCustomers = getUsedCustomerIdsJoined();
        String customerIdsAgainstForms;
        // The excluded ids are the mapped ids plus the used ids, or whichever of the two is
        // non-empty. For example, mapped "4,9" and used "2" give "4,9,2". With both empty the list
        // is "", and NOT IN () excludes nothing.
        if (!TextUtils.isEmpty(usedCustomers)) {
            customerIdsAgainstForms = usedCustomers;
        } else if (!TextUtils.isEmpty(mappedCustomers)) {
            customerIdsAgainstForms = mappedCustomers;
        } else {
            customerIdsAgainstForms = "";
        }
        if (!TextUtils.isEmpty(usedCustomers) && !TextUtils.isEmpty(mappedCustomers)) {
            customerIdsAgainstForms = mappedCustomers + "," + usedCustomers;
        }

        // The inner JOIN on forms means customers without a linked local form are never
        // candidates. Both the customer and its form must be clean, and the customer must be
        // neither in use nor a favourite.
        String selectQuery = "SELECT customers._id FROM customers JOIN forms ON customers.local_form_id = forms._id WHERE customers._id NOT IN ("
                + customerIdsAgainstForms
                + ") AND customers.dirty = 'false' AND customers.in_use = 'false' AND forms.dirty = 'false' AND (customers.favorite IS NULL OR customers.favorite = 'false')";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // The order matters. Deleting first lets deleteCustomersByIds see the old
        // local_modification_time. If setDeleted ran first it would stamp the rows with the
        // current time, and the 24-hour test would then spare all of them. Rows that survive the
        // delete (recent or never synced) are then only flagged deleted.
        if (customers.size() > 0) {
            deleteUnusedCustomers(TextUtils.join(",", customers));
            setDeleted(TextUtils.join(",", customers), true);
        }
    }

    /**
     * Same as getTodayCustomerIds for dates from 30 days ago to today. BETWEEN is inclusive, so 31
     * calendar dates match.
     */
    public HashSet<String> getCustomerIdsWithDateInLast30Days(String customerListFormIds) {

        String dateUniqueId = getSkeletonFieldUniqueId();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashSet<String> customerIds = new HashSet<>();
        String query = "select _id from customers where local_form_id in(select distinct fields.local_form_id from fields where fields.field_spec_unique_id = '"
                + dateUniqueId + "' and remote_value is not null and fields.local_form_id in (" + customerListFormIds
                + ")  and date(remote_value) between date('now', '-30 days') and date('now'))";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getString(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return customerIds;
    }
    /**
     * Clears in_use on every in-use customer that is no longer protected. For example, in-use ids
     * {1, 2, 3} with protected ids {2} reset customers 1 and 3.
     */
    public void unlockReleasedCustomers(){
        List<Long> checkedOutCheckedInCustomerIds = getInUseCustomerIds();
        List<Long> usedCustomers = getProtectedCustomerIds();
        // removeAll changes the list that getInUseCustomerIds returned; nothing else holds a
        // reference to that list.
        checkedOutCheckedInCustomerIds.removeAll(usedCustomers);

        if (!checkedOutCheckedInCustomerIds.isEmpty()) {
            setInUseByIds(TextUtils.join(",", checkedOutCheckedInCustomerIds), false);
        }
    }
    /**
     * Generalises getCustomerIdsWithDateInLast30Days to any window length.
     */
    public HashSet<String> getCustomerIdsInLastDays(String customerListFormIds, int days) {

        String dateUniqueId = getSkeletonFieldUniqueId();

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashSet<String> customerIds = new HashSet<>();
        // days is written into the modifier text. days 7 gives date('now', '-7 days'), and with
        // the inclusive BETWEEN that covers eight calendar dates.
        String query = "SELECT _id FROM customers WHERE local_form_id IN(SELECT DISTINCT fields.local_form_id FROM fields WHERE fields.field_spec_unique_id = '"
                + dateUniqueId + "' AND remote_value IS NOT NULL AND fields.local_form_id IN(" + customerListFormIds
                + ") AND date(remote_value) BETWEEN  date('now', '-" + days + " days') and date('now'))";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getString(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return customerIds;
    }

    /**
     * Returns customers that were never synced (remote_id NULL), oldest first, limited to those
     * created at or before the given time string when one is passed. A null filter drops that
     * condition.
     */
    public List<Customer> getUnsyncedCustomers(String localCreationTimeFilterDateString) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Customer> customers = null;
        String selection = "remote_id IS NULL ";
        String creationDateSelection =  (localCreationTimeFilterDateString != null) ? " AND local_creation_time <= '" + localCreationTimeFilterDateString + "'" : "";
        selection += creationDateSelection;
        Cursor cursor = null;
        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, selection, null, null, null, "local_creation_time");

            // As in getDirtyCustomersModifiedBefore, the list exists only when rows were found, so
            // null means none.
            if (cursor.getCount() > 0) customers = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.populateFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return customers;
    }



    /**
     * Counts fields rows, not customers. Each field among the forms in formIds whose skeleton date
     * value lies within the last 30 days, both ends included, adds one. Returns 0 when nothing
     * matches.
     */
    public int countRecentFields(String formIds){

        String sql = "select count(*) from fields where fields.field_spec_unique_id = '"
                + getSkeletonFieldUniqueId() + "' and remote_value is not null and fields.local_form_id in (" + formIds
                + ")  and date(remote_value) between date('now', '-30 days') and date('now')";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        new HashMap<>();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }


        } finally {
            if (cursor != null) cursor.close();
        }

        return 0;
    }

    /**
     * Returns the comma list of ids not flagged deleted, or "". getProtectedCustomerIds passes it
     * to CheckInLocationDao.getCustomerIdsIn.
     */
    public String getAllActiveCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context);

        String selection = "deleted = 'false'";

        List<Long> customers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return (customers.size() > 0) ? TextUtils.join(",", customers) : "";
    }

    /**
     * Answers whether anything still has to go to the server. COUNT returns exactly one row, so
     * the single moveToNext always lands on it.
     */
    public boolean hasUnsyncedCustomers() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        // no remote id stored means it is not synced
        // dirty flag set means it has been updated locally, so the remote copy needs to be updated
        String selection = "remote_id IS NULL OR dirty = 'true'";

        Cursor cursor = null;
        try {
            cursor = db.query(
                    "customers", new String[]{"COUNT(_id) as count"},
                    selection, null, null, null, null
            );
            cursor.moveToNext();
            long count = cursor.getInt(0);
            return (count > 0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same 5 km and mapping filter as countNearbyCustomers, but it returns the open cursor over
     * full rows. The caller owns the cursor and must close it.
     */
    public Cursor getNearbyCustomersCursor() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long mappedCustomersSetting = SettingsStore.getInstance(context).getLongOr("showCustomersMapped", 0L);

        String mappedFilter = "";

        if (AppUtils.matchesId(EffortProvider.CustomerMapping.MAPPED, mappedCustomersSetting)) {
            mappedFilter = " and _id in(" + AppUtils.getMappedCustomerIds(context) + ")";
        }

        return db.query("customers", EffortProvider.Customers.ALL_COLUMNS,
                "distance/1000 <= 5.0" + mappedFilter, null, null, null, null);
    }

    /**
     * A null id returns false without querying. An unknown id also gives false, because its count
     * is 0.
     */
    public boolean isDeleted(Long customerId){

        if(customerId == null) return false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE _id = " + customerId + " AND deleted = 'true'";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * Keeps the listed ids that exist locally, deleted or not, ordered by creation time. Returns
     * an empty list, not null, when none match.
     */
    public List<Long> getCustomerIdsByIds(String localCustomerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection;
        selection = "_id IN (" + localCustomerIds + ")";
        String groupBy = "_id";
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection, null, groupBy, null, "local_creation_time");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return ids;

    }

    /**
     * Reports whether another customer already stores value in the column chosen by fieldType.
     * Type 1 checks name, 3 phone, 15 pc_email, 20 sc_email and 4 the latitude and longitude pair.
     * The remaining listed types map to the address parts, district and the contact name, title
     * and phone columns. Values are bound as selection arguments, so they are compared verbatim,
     * without quoting.
     */
    public boolean isDuplicate(String value, Integer fieldType, Long customerId) {
        boolean isDuplicate = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selection = "";
        String[] selectionArgs = new String[]{value};
        if (AppUtils.isFieldType(1, fieldType)) {
            selection = "name = ?";
        } else if (AppUtils.isFieldType(fieldType, 3)) {
            selection = "phone = ?";
        } else if (AppUtils.isFieldType(fieldType, 15)) {
            selection = "pc_email = ?";
        } else if (AppUtils.isFieldType(fieldType, 20)) {
            selection = "sc_email = ?";
        } else if (AppUtils.isFieldType(fieldType, 4)) {
            // A location value is split at the comma: "12.5, 77.1" binds "12.5" and "77.1" after
            // trimming. A value with no comma returns false without querying.
            String[] values = value.split(",");
            if (values != null && values.length > 1) {
                selectionArgs = new String[]{values[0].trim(), values[1].trim()};
                selection = "latitude = ? AND longitude = ?";
            } else {
                return false;
            }
        } else if (AppUtils.isFieldType(fieldType, 5)) {
            selection = "street = ?";
        } else if (AppUtils.isFieldType(fieldType, 6)) {
            selection = "area = ?";
        } else if (AppUtils.isFieldType(fieldType, 7)) {
            selection = "city = ?";
        } else if (AppUtils.isFieldType(fieldType, 8)) {
            selection = "landmark = ?";
        } else if (AppUtils.isFieldType(fieldType, 9)) {
            selection = "state = ?";
        } else if (AppUtils.isFieldType(fieldType, 10)) {
            selection = "country = ?";
        } else if (AppUtils.isFieldType(fieldType, 11)) {
            selection = "pin_code = ?";
        } else if (AppUtils.isFieldType(fieldType, 22)){
            selection = "district = ?";
        } else if (AppUtils.isFieldType(fieldType, 12)) {
            selection = "pc_first_name = ?";
        } else if (AppUtils.isFieldType(fieldType, 13)) {
            selection = "pc_last_name = ?";
        } else if (AppUtils.isFieldType(fieldType, 14)) {
            selection = "pc_title = ?";
        } else if (AppUtils.isFieldType(fieldType, 16)) {
            selection = "pc_phone = ?";
        } else if (AppUtils.isFieldType(fieldType, 17)) {
            selection = "sc_first_name = ?";
        } else if (AppUtils.isFieldType(fieldType, 18)) {
            selection = "sc_last_name = ?";
        }else if (AppUtils.isFieldType(fieldType, 19)) {
            selection = "sc_title = ?";
        }else if (AppUtils.isFieldType(fieldType, 21)) {
            selection = "sc_phone = ?";
        }

        Cursor cursor = null;
        try {
            // The record being checked is excluded through _id != customerId, so it never counts
            // as its own duplicate.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM customers WHERE " + selection + " AND _id != " + customerId, selectionArgs);
            cursor.moveToNext();
            long count = cursor.getLong(0);

            isDuplicate = count > 0;
        } finally {
            if (cursor != null) cursor.close();
        }

        return isDuplicate;
    }

    /**
     * Returns the local ids of customers with the listed remote ids, in the order those remote ids
     * appear in the input, deleted rows included. Each id gets a CASE branch numbered by its
     * position, and the rows are sorted by that number. Column 0 stays _id, and sortorder is used
     * only for sorting. A null argument skips the CASE and yields IN (null), which matches
     * nothing.
     */
    public List<Long> getCustomerIdsOrderedByRemoteIds(String remoteCustomerIds) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<Long> customerIds = new ArrayList<>();

        String columnNames = "_id";
        String orderBy=""; String orderByCase = "";
        if (remoteCustomerIds != null) {
            String[] ids = remoteCustomerIds.split(",");

            orderBy = (ids != null && ids.length > 0) ? " , ( case" : "";
            int index = 0;
            for (String id : ids) {
                ++index;
                // Example: "30,10,20" builds "case WHEN remote_id = 30 THEN 1 WHEN remote_id = 10
                // THEN 2 WHEN remote_id = 20 THEN 3 ELSE 0 END", so the ids return in the order
                // 30, 10, 20.
                orderBy += " WHEN remote_id = " + id
                        + " THEN " + index;
            }
            orderBy += (ids != null && ids.length > 0) ?  " ELSE 0 END ) as sortorder" : "";

            orderByCase = (ids != null && ids.length > 0) ? " ORDER BY sortorder " : "";
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT " + columnNames + orderBy
                    + " FROM customers WHERE remote_id IN (" + remoteCustomerIds
                    + ")" + orderByCase, null
            );
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customerIds;
    }

    /**
     * True when at least one non-deleted customer is marked favourite.
     */
    public boolean hasFavorites() {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) FROM customers WHERE favorite = 'true' AND deleted = 'false'";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToNext()) return cursor.getInt(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * Returns a list, possibly empty but not null, of local ids for the given remote ids,
     * including deleted rows. deleteUnusedUnmappedCustomers feeds it the mappedCustomers setting.
     */
    public List<Long> getCustomerIdsByRemoteIdList(String remoteCustomerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection;
        selection = "remote_id IN (" + remoteCustomerIds + ")";
        String groupBy = "_id";
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection, null, groupBy, null, "local_creation_time");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return ids;

    }

    /**
     * True when the row is locked by any employee; locked_by is not checked here.
     */
    public boolean isLocked(Long customerId){

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE _id = " + customerId + " AND locked = 'true'";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * Same position-based ordering as getCustomerIdsOrderedByRemoteIds, limited to rows not
     * flagged deleted.
     */
    public List<Long> getActiveCustomerIdsOrdered(String remoteCustomerIds) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<Long> customerIds = new ArrayList<>();

        String columnNames = "_id";
        String orderBy=""; String orderByCase = "";
        if (remoteCustomerIds != null) {
            String[] ids = remoteCustomerIds.split(",");

            orderBy = (ids != null && ids.length > 0) ? " , ( case" : "";
            int index = 0;
            for (String id : ids) {
                ++index;
                orderBy += " WHEN remote_id = " + id
                        + " THEN " + index;
            }
            orderBy += (ids != null && ids.length > 0) ?  " ELSE 0 END ) as sortorder" : "";

            orderByCase = (ids != null && ids.length > 0) ? " ORDER BY sortorder " : "";
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT " + columnNames + orderBy
                    + " FROM customers WHERE remote_id IN (" + remoteCustomerIds
                    + ") AND deleted = 'false' " +  orderByCase, null
            );
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customerIds;
    }

    /**
     * Calls getFilteredCustomerIds with no type filter and orClause 0. It returns true at the
     * first returned id for which AppUtils.matchesId(id, formSpecId) holds. A null or empty list
     * gives false.
     */
    public boolean hasMappedCustomer(long formSpecId) {
        List<Long> mappedCustomerIds = getFilteredCustomerIds(0, 0);
        boolean assigned = false;
        if (mappedCustomerIds != null && mappedCustomerIds.size() > 0) {
            for (Long mappedCustomerId : mappedCustomerIds) {
                if (AppUtils.matchesId(mappedCustomerId, formSpecId)) {
                    assigned = true;
                    break;
                }
            }
        }
        return assigned;
    }

    /**
     * Returns the distinct local form ids of the given customers as one comma string built by
     * group_concat, or null when none of them has a linked form.
     */
    public String getFormIdsForCustomers(String customerIds) {

        String query = "select group_concat(distinct forms._id) from forms join customers on forms._id = customers.local_form_id where customers._id in ("
                + customerIds + ")";


        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * True only when the row exists and its customer_type_id equals the given value; a NULL type
     * never matches.
     */
    public boolean isCustomerOfType(long customerId, int customerTypeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String selectQuery = "SELECT COUNT(_id) AS count FROM customers WHERE _id = " + customerId + " AND customer_type_id = " + customerTypeId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);

            return count > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the comma list of non-deleted customers in the territories from the
     * mappedTerritories setting. With the setting unset, the default "" turns the clause into IN
     * (), and the result is "".
     */
    public String getMappedTerritoryCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selectedTerritoryIds = SettingsStore.getInstance(context).getStringOr("mappedTerritories", "");
        List<Long> customerIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "customers", new String[]{"_id"},
                    "territory_id IN (" + selectedTerritoryIds + ") AND deleted = 'false'", null, "_id", null, "local_creation_time");
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return TextUtils.join(",", customerIds);
    }

    /**
     * When the day-plan sort has autoReset on, clears visited for all customers once per period of
     * that sort. The first run only records the current time in customerVisitedResetDate. Later
     * runs work out the start of the current period (day, Monday-based week, month or year for
     * periods 1 to 4). They reset when that start is after the recorded time, then record the new
     * time.
     */
    public void resetVisitedStatus(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        CustomerSortSpecDao customerSortSpecDao = CustomerSortSpecDao.getInstance(context);
        Long customerSortId = settingsStore.getLong("customerSortOrderForDayPlan");
        // The sort id comes from the customerSortOrderForDayPlan setting, falling back to
        // CustomerSortSpecDao's default. With neither available the method returns without
        // changes.
        if(customerSortId == null){
            if(customerSortSpecDao.getDefaultId() == null) return;
            else customerSortId = customerSortSpecDao.getDefaultId();
        }
        CustomerSort customerSort = customerSortSpecDao.getSpecById(customerSortId);
        if(customerSort != null && customerSort.getAutoReset() != null && customerSort.getAutoReset()){

            if(TextUtils.isEmpty(settingsStore.getString("customerVisitedResetDate")))
                settingsStore.setSetting("customerVisitedResetDate", DateUtils2.getCurrentDateTime());
            else{
                String startDate = null;
                Calendar cal = Calendar.getInstance();

                if(1 == customerSort.getPeriod()){
                    startDate = DateUtils2.formatDate(AppUtils.getStartOfDay());
                }else if(2 == customerSort.getPeriod()){
                    startDate = new org.joda.time.LocalDateTime().withDayOfWeek(1)
                            .withTime(0, 0, 0, 0)
                            .toString("yyyy-MM-dd HH:mm:ss");
                }else if(3 == customerSort.getPeriod()){
                    cal.setTime(new Date());
                    startDate = AppUtils.getStartOfMonth(cal);
                }else if(4 == customerSort.getPeriod()){
                    cal.setTime(new Date());
                    startDate = AppUtils.getStartOfYear(cal);
                }

                // Example with period 1: last reset yesterday at 15:00. Today's 00:00 is after it,
                // so visited is cleared and the reset time becomes now. A later call today finds
                // 00:00 not after that time and leaves visited alone.
                Date currDate = DateUtils2.parseDate(startDate);
                Date resetDate = DateUtils2.parseDate(settingsStore.getString("customerVisitedResetDate"));

                if(!TextUtils.isEmpty(startDate) && currDate.after(resetDate)){
                    String updateQuery = "UPDATE customers SET visited = 'false'";
                    db.execSql(updateQuery);
                    settingsStore.setSetting("customerVisitedResetDate", DateUtils2.getCurrentDateTime());
                }
            }
        }
    }

    /**
     * Returns the remote ids of all non-deleted synced customers, or null when there are none; see
     * getRemoteIdList.
     */
    public List<Long> getRemoteIds() {
        return getRemoteIdList(false);
    }

    /**
     * Inserts a customer or, when the insert does not create the expected row, updates an existing
     * one found by local id first and by remote id second. Returns 1 for an insert, the update
     * count otherwise (0 when the time filter blocks the update), and 1 when no existing row can
     * be found.
     */
    public synchronized int saveCustomer(DatabaseWrapper database, Customer customer,String localModificationFilterDateString) {

        // A customer that arrives with only a remote form id gets its local form id resolved
        // first, so the stored row links to the local form.
        if (customer.getLocalFormId() == null && customer.getRemoteFormId() != null) {
            customer.setLocalFormId(FormRepository.getInstance(context).getIdByRemoteId(customer.getRemoteFormId()));
        }

        Date nowString = new Date();

        customer.setCreatedTime(nowString);
        customer.setModifiedTime(nowString);



        // CONFLICT_IGNORE makes a clash on a unique key skip the insert instead of failing; the
        // code treats the resulting -1 as 'row already present'.
        long rowId = database.insertWithOnConflict("customers", null, customer.toContentValues(null),SQLiteDatabase.CONFLICT_IGNORE);

        // A successful insert counts as new only when the caller gave no local id or the new row
        // id equals the one given. In that case the generated id is written back into the
        // customer.
        if (rowId != -1 && (customer.getLocalId() == null || AppUtils.matchesId(customer.getLocalId(), rowId))) {
            customer.setLocalId(rowId);
            return 1;
        } else {
            String whereClause = "" ;
            // With a filter time, the update applies only if the stored row was last modified
            // before it, so a newer local edit is not overwritten.
            if(!TextUtils.isEmpty(localModificationFilterDateString )){
                whereClause =" AND local_modification_time < '" + localModificationFilterDateString + "'";
            }
            // On update, the creation time stored in the existing row is copied back, so re-saving
            // never resets local_creation_time.
            if (customer.getLocalId() != null && existsCustomerId(customer.getLocalId())) {
                Customer existingCustomer = getCustomerById(customer.getLocalId());
                customer.setModifiedTime(new Date());
                customer.setCreatedTime(existingCustomer.getCreatedTime());
                return database.update("customers", customer.toContentValues(null), "_id = " + customer.getLocalId() + whereClause, null);
            } else if (customer.getRemoteId() != null && existsRemoteId(customer.getRemoteId())) {
                Customer existingCustomer = getCustomerByRemoteId(customer.getRemoteId());
                customer.setModifiedTime(new Date());
                customer.setCreatedTime(existingCustomer.getCreatedTime());
                return database.update("customers", customer.toContentValues(null), "remote_id = " + customer.getRemoteId() + whereClause, null);
            } else {
                // Neither key matches an existing row: nothing more is written, and 1 is still
                // returned.
                return 1;
            }
        }
    }

    /**
     * Returns remote ids of non-deleted synced customers, oldest first, optionally only
     * favourites. The list is created only when rows exist, so an empty result is null.
     */
    public List<Long> getRemoteIdList(boolean favorites) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<Long> customers = null;
        String favoritesSelection = favorites ? " AND favorite = 'true'" : "";
        String selection = "remote_id IS NOT NULL AND deleted = 'false'"
                + favoritesSelection;

        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"remote_id"}, selection, null, null, null, "local_creation_time");

            if (cursor.getCount() > 0) customers = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }

    /**
     * Runs saveCustomer on the shared database. Both the saveCustomer(Customer, String) and
     * updateCustomer wrappers end here.
     */
    public int saveCustomerDefault(Customer customer, String localModificationFilterDateString) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        return saveCustomer(database,customer,localModificationFilterDateString);
    }

    /**
     * Returns the remote_id of each listed row, oldest first, or null when none of the ids exist.
     */
    public  List<Long> getRemoteIdsByIds(String customerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<Long> customers = null;
        String selection;
        selection = "_id IN (" + customerIds + ")";
        String groupBy = "_id";
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"remote_id"}, selection,
                    null, groupBy, null, "local_creation_time"
            );
            if (cursor.getCount() > 0) customers = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }

    /**
     * Recomputes the stored distance for every customer from the given position. When location is
     * null, it falls back to the lastknownLatitude and lastknownLongitude settings.
     */
    public void updateDistances(Location location) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore settingsStore = SettingsStore.getInstance(context);


        float[] result = new float[1];
        Cursor cursor = null;
        double startLatitude = 0.0;
        double startLongitude = 0.0;

        // startLatitude stays 0.0 when there is neither a Location nor both stored settings.
        if (location == null) {
            String currentLatitude = settingsStore.getString("lastknownLatitude");
            String currentLongitude = settingsStore.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(currentLatitude) && !TextUtils.isEmpty(currentLongitude)) {
                startLatitude = Double.parseDouble(currentLatitude);
                startLongitude = Double.parseDouble(currentLongitude);
            }
        } else {
            startLatitude = location.getLatitude();
            startLongitude = location.getLongitude();

        }

        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, null, null, null, null, "local_creation_time");
            while (cursor.moveToNext()) {

                Customer customer = new Customer();
                customer.populateFromCursor(cursor);
                // A distance is computed only when the customer has a latitude and a start
                // position is known. Without a start position, every customer goes to the address
                // branch below.
                if (customer.getLatitude() != null && startLatitude != 0.0) {
                    Location.distanceBetween(startLatitude, startLongitude, customer.getLatitude(), customer.getLongitude(), result);
                    setDistance(result[0], customer.getLocalId());
                } else {
                    // The customer is reloaded by id, and its area, city, state, country and pin
                    // code are joined with ", " into a text address.
                    Customer populatedCustomer = new CustomerRepository(context).getCustomerById(customer.getLocalId());
                    List<String> values = new ArrayList<>();
                    if (populatedCustomer != null) {
                        if (populatedCustomer.getArea() != null)
                            values.add(populatedCustomer.getArea());

                        if (populatedCustomer.getCity() != null)
                            values.add(populatedCustomer.getCity());
                        if (populatedCustomer.getState() != null)
                            values.add(populatedCustomer.getState());
                        if (populatedCustomer.getCountry() != null)
                            values.add(populatedCustomer.getCountry());
                        if (populatedCustomer.getPinCode() != null)
                            values.add(populatedCustomer.getPinCode());
                        String address = TextUtils.join(", ", values);
                        // A customer with none of those parts gives "" and is skipped, so no
                        // service call is made for it.
                        if (address.equals("") && address != null)
                            continue;
                        // The address, the customer id and the possibly null location go to
                        // FetchAddressIntentService under the action updateCustomerDistance. One
                        // service start is made per customer without coordinates.
                        Intent intent = FetchAddressIntentService.createLocationIntent(context, address, customer.getLocalId(), location);
                        intent.setAction("updateCustomerDistance");
                        context.startService(intent);
                    }
                }
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }

    /**
     * Keeps the listed remote ids that exist locally, oldest first, as a list, or null when none
     * exist.
     */
    public  List<Long> getRemoteIdsByRemoteIds(String customerIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<Long> customers = null;
        String selection;
        selection = "remote_id IN (" + customerIds + ")";
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"remote_id"}, selection,
                    null, "_id", null, "local_creation_time"
            );
            if (cursor.getCount() > 0) customers = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }

    /**
     * Recomputes the stored distance for every customer that has coordinates, between calls that
     * begin and end a transaction on the regular database.
     */
    public void updateDistancesAndCommit(Location location) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // The transaction begins before the start position is known, so both branches below must
        // end it.
        db.beginTransaction();
        SettingsStore settingsStore = SettingsStore.getInstance(context);


        float[] result = new float[1];
        Cursor cursor = null;
        double startLatitude = -1;
        double startLongitude = -1;

        if (location == null) {
            String currentLatitude = settingsStore.getString("lastknownLatitude");
            String currentLongitude = settingsStore.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(currentLatitude) && !TextUtils.isEmpty(currentLongitude)) {
                startLatitude = Double.parseDouble(currentLatitude);
                startLongitude = Double.parseDouble(currentLongitude);
            }
        } else {
            startLatitude = location.getLatitude();
            startLongitude = location.getLongitude();

        }

        // -1 marks 'no start position'. Without one, the transaction is marked successful and
        // ended at once with no updates, keeping beginTransaction and endTransaction paired.
        if(startLatitude != -1 && startLongitude != -1) {
            try {
                cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null, "local_creation_time");
                while (cursor.moveToNext()) {

                    Customer customer = new Customer();
                    customer.populateFromCursor(cursor);
                    // Only rows with both coordinates reach here. result[0] receives the distance
                    // in metres, and the array is reused for every row.
                    Location.distanceBetween(startLatitude, startLongitude, customer.getLatitude(), customer.getLongitude(), result);
                    setDistance(result[0], customer.getLocalId());
                }
                db.setTransactionSuccessful();

            } finally {
                if (cursor != null) cursor.close();

                db.endTransaction();
            }
        }else{
            db.setTransactionSuccessful();

            db.endTransaction();
        }

    }

    /**
     * Returns the local ids of customers that pass the current list filters, oldest first, or null
     * when none do. The selection starts from deleted = 'false' and adds a customer-type
     * condition, an optional tag condition, a lock condition (only when tag_filter is off) and a
     * mapping condition. All of these are read from SettingsStore and the tag and type DAOs on
     * every call. customerTypeId 0 means no type was picked.
     */
    public List<Long> getFilteredCustomerIds(int customerTypeId, int orClause) {

        boolean customerTypeFilterApplied = customerTypeId != 0;

        SettingsStore settingsStore = SettingsStore.getInstance(context);
        CustomerTagDao customerTagDao = CustomerTagDao.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        // A row passes the lock test when locked is NULL or 'false', or when the current employee
        // holds the lock.
        String lockSelection = " AND ((locked IS NULL OR locked = 'false') OR (locked = 'true' AND locked_by = "
                + settingsStore.getLong("employeeId") + "))";

        boolean autoFilterBasedOnTags = settingsStore.getBoolean("autoFilterCustomersBasedOnTags", false);
        boolean tagFilterEnabled = settingsStore.getBoolean("tag_filter", false);
        String tagSelectedIds = tagFilterEnabled ? customerTagDao.getSelectedTagIds() : null;
        boolean customerTypeMapEnabled = AppUtils.isCustomerTypeMapped(context);
        boolean showUnCategorizedCustomers = settingsStore.getBoolean("showUncategoryCustomers", true);
        String selection = "deleted = 'false'";

        if(tagFilterEnabled){

            String calendarFilter = customerTagDao.getCustomerIdsForTags(tagSelectedIds);
            selection += " AND (";
            // With a type picked, the clause comes from CustomerTypeDao.getIdClause, and orClause
            // 1 also admits untyped rows. With none picked, untyped rows pass when
            // showUncategoryCustomers is on (default true). After that, either the checked type
            // ids pass, when AppUtils.isCustomerTypeMapped, or the mapped type ids plus untyped
            // rows.
            selection += customerTypeFilterApplied ? "customer_type_id IN " + customerTypeDao.getIdClause(customerTypeId,orClause) + (orClause == 1 ? " OR customer_type_id IS NULL " : "") : (showUnCategorizedCustomers ? "customer_type_id IS NULL OR " : "") + "customer_type_id" + (customerTypeMapEnabled ? " IN " + customerTypeDao.getCheckedIdsClause() : " IS NULL OR customer_type_id IN " + customerTypeDao.getMappedIdsClause());
            // The result of getCustomerIdsForTags is placed after IN as returned, so it must
            // already carry its own parentheses. The else branch, by contrast, wraps its tag
            // filter itself.
            selection += ") AND _id IN " + calendarFilter;
        }else{
            String calendarFilter = autoFilterBasedOnTags ? customerTagDao.getCustomerIdsForTagsFilter(null, Calendar.getInstance(), false) : "";
            calendarFilter = "("+calendarFilter+")";
            // Here the tag-filter ids are wrapped in parentheses, and the lock condition joins the
            // selection. The tag condition is added only when autoFilterCustomersBasedOnTags is
            // on.
            selection = "(" + selection + lockSelection + " AND ((";
            selection += customerTypeFilterApplied ? "customer_type_id IN " + customerTypeDao.getIdClause(customerTypeId,orClause) + (orClause == 1 ? " OR customer_type_id IS NULL " : "") : (showUnCategorizedCustomers ? "customer_type_id IS NULL OR " : "") + "customer_type_id" + (customerTypeMapEnabled ? " IN " + customerTypeDao.getCheckedIdsClause() : " IS NULL OR customer_type_id IN " + customerTypeDao.getMappedIdsClause());
            selection += autoFilterBasedOnTags ? " AND _id IN " + calendarFilter : "";
            selection += ")))";
        }


        Long mappingMode = settingsStore.getLongOr("showCustomersMapped", 0L);

        boolean isMappedViaEmp = settingsStore.getBoolean("mapCustomerToEmp", false);

        String mappingIds = AppUtils.getMappedCustomerIds(context);
        String mappingEntity = settingsStore.getStringOr("customerMappingVia", "1");
        String mappedTerritories = settingsStore.getString("mappedTerritories");

        // Mapping via anything other than "1" with no mapped territories forces the mode to ALL.
        // That lifts the mapping restriction below whenever there are no mapped ids.
        mappingMode = (!"1".equalsIgnoreCase(mappingEntity) && TextUtils.isEmpty(mappedTerritories)) ? EffortProvider.CustomerMapping.ALL : mappingMode;


        // With no mapped ids and a mode other than MAPPED the list is not narrowed, and the clause
        // added for mapCustomerToEmp matches every row. Otherwise only mapped ids and favourites
        // pass, plus rows without a remote id when mapping goes through the employee. In MAPPED
        // mode with no mapped ids this becomes _id IN (), so only favourites, and unsynced rows in
        // employee mode, remain.
        if (TextUtils.isEmpty(mappingIds) && !AppUtils.matchesId(EffortProvider.CustomerMapping.MAPPED, mappingMode)) {
            selection += (isMappedViaEmp ? " AND (remote_id IS NULL OR remote_id IS NOT NULL)" : "");
        } else {
            selection += " AND ((" + (isMappedViaEmp ? "remote_id IS NULL OR " : " ") + "_id IN (" + mappingIds + ") OR favorite = 'true'))";
        }

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<Long> customers = null;
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"_id"}, selection
                    , null, null, null, "local_creation_time"
            );
            if (cursor.getCount() > 0) customers = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return customers;
    }


    /**
     * Recomputes the stored distance for one customer. It does nothing when the customer has no
     * coordinates.
     */
    public void updateDistanceForCustomer(Location location,Long customerId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore.getInstance(context);

        // A null location returns before any query; there is no fallback to stored settings here,
        // unlike updateDistances.
        if (location == null) return;

        float[] result = new float[1];
        Cursor cursor = null;
        double startLatitude = location.getLatitude();
        double startLongitude = location.getLongitude();

        try {
            cursor = db.query("customers", EffortProvider.Customers.ALL_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL AND _id = " + customerId, null, null, null, "local_creation_time");
            while (cursor.moveToNext()) {

                Customer customer = new Customer();
                customer.populateFromCursor(cursor);
                Location.distanceBetween(startLatitude, startLongitude, customer.getLatitude(), customer.getLongitude(), result);
                setDistance(result[0], customer.getLocalId());
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }

    /**
     * The methods from here on delegate straight to the methods above, so their results, including
     * null and "" cases, are those of the target method.
     */
    public Customer getCustomer(long customerId) {
        return getCustomerById(customerId);
    }

    public String getCustomerDisplayName(Long customerId) {
        return getCustomerNameById(customerId);
    }

    public Long findCustomerId(Long customerRemoteId) {
        return getCustomerIdByRemoteId(customerRemoteId);
    }

    public Long getLocalCustomerId(Long localFormId) {
        return getCustomerIdByLocalFormId(localFormId);
    }

    public void reset() {
        resetVisitedStatus();
    }

    public String buildAdvancedFilterQuery(Customer searchCustomer) {
        return buildSearchWhereClause(searchCustomer);
    }

    public String buildAdvancedAddressQuery(Customer customer) {
        return buildAddressString(customer);
    }

    public String findLocalId(String remoteIds) {
        return getLocalIdsByRemoteIds(remoteIds);
    }

    public Long getLocalId(long remoteId) {
        return getCustomerIdByRemoteId(remoteId);
    }

    public String getCustomerNameOf(long customerId) {
        return getCustomerName(customerId);
    }

    public String getNameByLocalId(long customerId) {
        return getCustomerName(customerId);
    }

    public String getNameByRemoteId(long remoteId) {
        return getCustomerNameByRemoteId(remoteId);
    }

    public List<Long> getCustomerIds() {
        return getRemoteIds();
    }

    public Cursor getCustomersCursor() {
        return getNearbyCustomersCursor();
    }

    public int getNearbyCustomerCount() {
        return countNearbyCustomers();
    }

    public void updateNearbyCustomers(Location location) {
        updateDistances(location);
    }

    public boolean hasDirtyCustomers() {
        return hasUnsyncedCustomers();
    }

    public boolean isCustomerLinked(long customerId, int customerTypeId) {
        return isCustomerOfType(customerId, customerTypeId);
    }

    /**
     * Goes through saveCustomerDefault, so an unknown customer is inserted and a known one is
     * updated.
     */
    public int saveCustomer(Customer customer, String localModificationFilterDateString) {
        return saveCustomerDefault(customer, localModificationFilterDateString);
    }

    /**
     * Uses the same insert-or-update path as saveCustomer, so calling it for a customer not yet
     * stored inserts the row.
     */
    public int updateCustomer(Customer customer, String localModificationFilterDateString) {
        return saveCustomerDefault(customer, localModificationFilterDateString);
    }

    public void updateLock(Long customerId, boolean isLocked, Long employeeId) {
        lockCustomer(customerId, isLocked, employeeId);
    }

    public String getListFilterIds() {
        return getCustomerIdsForMyForms();
    }

    public String getSkipKey() {
        return getCustomerIdsForMyForms();
    }

    public String getSkipReference(String customerIds) {
        return getFormIdsForCustomers(customerIds);
    }

    public HashSet<String> getSkippedCustomerIds(String customerListFormIds, int days) {
        return getCustomerIdsInLastDays(customerListFormIds, days);
    }

    public void markSkippedCustomers(String customerIds) {
        setSkipCustomers(customerIds);
    }

    public String getSkipCheckInfo() {
        return getVisibleSkeletonFieldId();
    }

    /**
     * Drops and recreates customers_view through rebuildCustomersView.
     */
    public void resetSearchState() {
        rebuildCustomersView();
    }

    /**
     * Deletes or flags unused customers through deleteUnusedUnmappedCustomers, and returns at once
     * when the mapping mode is ALL.
     */
    public void deleteCustomerMappings() {
        deleteUnusedUnmappedCustomers();
    }

    public void cleanUp() {
        unlockReleasedCustomers();
    }

    public void updateCustomerStatus() {
        resetVisitedStatus();
    }
}
