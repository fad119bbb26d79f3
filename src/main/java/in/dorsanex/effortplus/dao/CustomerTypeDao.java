/*
 * Reads and writes the customer_types table through DatabaseManager, and most reads are narrowed
 * by two SettingsStore values. The first, "mappedCustomerTypes", is a comma-separated id list that
 * limits which rows are seen. The second, the "customer_type_filter" flag, works with countChecked
 * to choose between checked and unchecked rows. Several methods turn the matching ids into a
 * parenthesised SQL list such as "(3, 7, 9)" for use in other queries' IN clauses. The "checked"
 * column holds the text 'true' or 'false', which setChecked writes and the checked queries compare
 * against. Writes go through getSharedDatabase and are synchronized on the single instance, while
 * reads use getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerTypeDao {

    private static CustomerTypeDao instance;
    private Context context;

    private CustomerTypeDao(Context context) {
        this.context = context;

    }

    /**
     * Creates the single instance on first call and keeps that first context; the context passed
     * on any later call is ignored.
     */
    public static CustomerTypeDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerTypeDao(context);
        }
        return instance;
    }

    /**
     * Reports a difference when exactly one list is null, the sizes differ, or any pair at the
     * same position after sorting differs in id or name. Sorting works on copies in CustomerType's
     * natural order, so the callers' lists are not reordered. For example, server [(1,A),(2,B)]
     * and local [(2,B),(1,A)] sort the same and give false, while local (2,C) gives true.
     */
    public boolean differs(List<CustomerType> serverCustomerTypes, List<CustomerType> localCustomerTypes) {
        if (serverCustomerTypes == null && localCustomerTypes == null) {
            return false;
        } else if (serverCustomerTypes == null || localCustomerTypes == null) {
            return true;
        }
        int size = serverCustomerTypes.size();
        if (size != localCustomerTypes.size()) {
            return true;
        }
        List<CustomerType> sortedServerCustomerTypes = new ArrayList<CustomerType>(serverCustomerTypes);
        List<CustomerType> sortedLocalCustomerTypes = new ArrayList<CustomerType>(localCustomerTypes);
        Collections.sort(sortedServerCustomerTypes);
        Collections.sort(sortedLocalCustomerTypes);
        for (int i = 0; i < size; i++) {
            CustomerType serverCustomerType = sortedServerCustomerTypes.get(i);
            CustomerType localCustomerType = sortedLocalCustomerTypes.get(i);
            if (serverCustomerType.getId() != localCustomerType.getId()
                    || !serverCustomerType.getName().equals(localCustomerType.getName())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void deleteAll() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // A null where clause removes every row of the table.
        database.delete("customer_types", null, null);
    }

    public String getMappedIdsClause() {
        return buildIdsClause(true);
    }

    /**
     * Builds "(id, id, ...)" from customer_types ids. With useFilter true and a non-empty
     * mappedCustomerTypes setting, only those ids are included; otherwise every id is. A query
     * with no rows gives "()". For rows 3, 7 and 9 the loop appends "3, ", then "7, ", then "9"
     * with no separator after the last, giving "(3, 7, 9)".
     */
    public String buildIdsClause(boolean useFilter) {
        StringBuffer ids = new StringBuffer("(");
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor c = null;
        String where = null;
        // The setting text is spliced into the SQL as it stands, so it has to read as an id list
        // such as "4,5".
        String mappedCustomerTypes = SettingsStore.getInstance(context).getString("mappedCustomerTypes");
        if (useFilter && !TextUtils.isEmpty(mappedCustomerTypes)) {
            where = "_id IN (" + mappedCustomerTypes + ")";
        }
        try {
            c = database.query("customer_types",
                    new String[]{"_id"},
                    where,
                    null, null, null, null);
            int count = c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToNext();
                ids.append(c.getInt(0));
                if (i < count - 1) {
                    ids.append(", ");
                }
            }
            ids.append(")");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids.toString();


    }

    /**
     * Returns every customer type ordered by case-insensitive name, without applying the mapped id
     * setting.
     */
    public List<CustomerType> getAllCustomerTypes() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context);
        Cursor c = null;
        List<CustomerType> customertypes = null;
        try {
            c = database.query("customer_types", EffortProvider.CustomerTypes.ALL_COLUMNS,
                    null, null, null, null, "UPPER(name) ASC");
            // The list is only created when rows exist, so on an empty table the loop never runs
            // and the method returns null rather than an empty list.
            if (c.getCount() > 0) {
                customertypes = new ArrayList<CustomerType>(c.getCount());
            }
            while (c.moveToNext()) {
                CustomerType cty = new CustomerType();
                cty.readFromCursor(c);
                customertypes.add(cty);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customertypes;
    }

    /**
     * Works like buildIdsClause but always keeps only rows with checked = 'true', narrowed further
     * to the mapped ids when that setting is non-empty. With no matches it returns "()".
     */
    public String getCheckedIdsClause() {
        StringBuffer ids = new StringBuffer("(");
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore values = SettingsStore.getInstance(context);
        String mappedCustomerTypes = values.getString("mappedCustomerTypes");
        // For example, mapping "4,5" gives "checked = 'true' AND _id IN (4,5)", and an empty
        // mapping leaves only the checked test.
        String where = "checked = 'true'" + (TextUtils.isEmpty(mappedCustomerTypes) ? "" : (" AND _id IN (" + mappedCustomerTypes + ")"));
        Cursor c = null;
        try {
            c = database.query("customer_types",
                    new String[]{"_id"},
                    where,
                    null, null, null, null);
            int count = c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToNext();
                ids.append(c.getInt(0));
                if (i < count - 1) {
                    ids.append(", ");
                }
            }
            ids.append(")");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids.toString();
    }

    /**
     * With clauseType 0 the result is "(id)" when that id exists, or "()" when it doesn't. Any
     * other clauseType gives every other id, so ids 1, 2, 3 with id 2 give "(1, 3)".
     */
    public String getIdClause(int id, int clauseType) {
        StringBuffer ids = new StringBuffer("(");
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = database.query("customer_types",
                    new String[]{"_id"},
                    (clauseType == 0 ? "_id = " + id :
                            "_id != " + id),
                    null, null, null, null);
            int count = c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToNext();
                ids.append(c.getInt(0));
                if (i < count - 1) {
                    ids.append(", ");
                }
            }
            ids.append(")");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids.toString();
    }

    /**
     * Returns the ids that pass both settings. With customer_type_filter on, it keeps the checked
     * rows if any row is checked, otherwise the unchecked rows. It then keeps only ids in
     * mappedCustomerTypes when that setting is non-empty. With both settings off every id is
     * returned, and the list is empty, never null, when nothing matches.
     */
    public ArrayList<Integer> getFilteredIds() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        ArrayList<Integer> customerTypeIds = new ArrayList<Integer>();

        String customerTypeclause = "";
        String mappedClause = "";

        SettingsStore values = SettingsStore.getInstance(context);
        boolean customerTypeFilter = values.getBoolean("customer_type_filter", false);

        int checkedCustomerTypeCount = countChecked();
        String mappedCustomerTypes = values.getString("mappedCustomerTypes");

        if (customerTypeFilter) {

            // When the filter is on but no row is checked, the unchecked rows are selected, so the
            // selection falls back to them instead of matching nothing.
            if (checkedCustomerTypeCount != 0) {
                customerTypeclause = " WHERE checked = 'true'";
            } else {
                customerTypeclause = " WHERE checked = 'false'";
            }
        }
        // The mapped condition either starts the WHERE clause or is joined with AND, depending on
        // whether a checked condition was built. For example, filter on, nothing checked and
        // mapping "4,5" give "SELECT _id FROM customer_types WHERE checked = 'false' AND _id IN
        // (4,5)".
        if (!TextUtils.isEmpty(mappedCustomerTypes)) {
            mappedClause = TextUtils.isEmpty(customerTypeclause) ? " WHERE _id IN (" + mappedCustomerTypes + ")" : " AND _id IN (" + mappedCustomerTypes + ")";
        }

        try {
            c = database.rawQuery("SELECT _id FROM customer_types" + customerTypeclause + mappedClause, null);
            while (c != null && c.moveToNext()) {
                customerTypeIds.add(c.getInt(0));
                Log.e("customerTypeIds",String.valueOf(c.getInt(0)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return customerTypeIds;
    }

    /**
     * Returns full customer types ordered by case-insensitive name, limited to the mapped ids when
     * that setting is non-empty. Returns null when no row matches.
     */
    public List<CustomerType> getMappedCustomerTypes() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore values = SettingsStore.getInstance(context);
        String mappedCustomerTypes = values.getString("mappedCustomerTypes");
        String where = !TextUtils.isEmpty(mappedCustomerTypes) ? "_id IN (" + mappedCustomerTypes + ")" : "";
        Cursor c = null;
        List<CustomerType> customertypes = null;
        try {
            c = database.query("customer_types", EffortProvider.CustomerTypes.ALL_COLUMNS,
                    where, null, null, null, "UPPER(name) ASC");
            if (c.getCount() > 0) {
                customertypes = new ArrayList<CustomerType>(c.getCount());
            }
            while (c.moveToNext()) {
                CustomerType cty = new CustomerType();
                cty.readFromCursor(c);
                customertypes.add(cty);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customertypes;
    }

    /**
     * Makes the same selection as getFilteredIds but returns full CustomerType objects ordered by
     * case-insensitive name, or null when no row matches.
     */
    public List<CustomerType> getFilteredCustomerTypes() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<CustomerType> customerTypes = null;

        SettingsStore values = SettingsStore.getInstance(context);
        String mappedCustomerTypes = values.getString("mappedCustomerTypes");

        String customerCheckClause = "";
        String mappedClause = "";
        int checkedCount = countChecked();
        boolean customerTypeFilter = values.getBoolean("customer_type_filter", false);

        if (customerTypeFilter) {
            if (checkedCount != 0) {
                customerCheckClause = "checked = 'true'";
            } else {
                customerCheckClause = "checked = 'false'";
            }
        }
        if (!TextUtils.isEmpty(mappedCustomerTypes)) {
            // These fragments are passed as the query's selection, so they carry no WHERE prefix,
            // and AND is added only after a checked condition.
            mappedClause = TextUtils.isEmpty(customerCheckClause) ? "_id IN (" + mappedCustomerTypes + ")" : " AND _id IN (" + mappedCustomerTypes + ")";
        }

        try {
            c = database.query("customer_types",
                    EffortProvider.CustomerTypes.ALL_COLUMNS,
                    customerCheckClause + mappedClause, null, null, null, "UPPER(name) ASC");
            if (c.getCount() > 0) {
                customerTypes = new ArrayList<CustomerType>(c.getCount());
            }
            while (c.moveToNext()) {
                CustomerType cty = new CustomerType();
                cty.readFromCursor(c);
                customerTypes.add(cty);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customerTypes;
    }

    /**
     * Builds and runs the same query as getFilteredIds and returns the matching ids, or an empty
     * list.
     */
    public ArrayList<Integer> getMappedFilteredIds() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        ArrayList<Integer> customerTypeIds = new ArrayList<Integer>();

        String customerTypeclause = "";
        String mappedClause = "";

        SettingsStore values = SettingsStore.getInstance(context);
        String mappedCustomerTypes = values.getString("mappedCustomerTypes");
        int checkedCustomerTypeCount = countChecked();
        boolean customerTypeFilter = values.getBoolean("customer_type_filter", false);

        if (customerTypeFilter) {
            if (checkedCustomerTypeCount != 0) {
                customerTypeclause = " WHERE checked = 'true'";
            } else {
                customerTypeclause = " WHERE checked = 'false'";
            }
        }
        if (!TextUtils.isEmpty(mappedCustomerTypes)) {
            mappedClause = TextUtils.isEmpty(customerTypeclause) ? " WHERE _id IN (" + mappedCustomerTypes + ")" : " AND _id IN (" + mappedCustomerTypes + ")";
        }
        try {
            c = database.rawQuery("SELECT _id FROM customer_types" + customerTypeclause + mappedClause, null);
            while (c != null && c.moveToNext()) {
                customerTypeIds.add(c.getInt(0));
                Log.e("customerTypeIds",String.valueOf(c.getInt(0)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customerTypeIds;
    }

    /**
     * Matches the name exactly and returns the first matching id, or null when no row has that
     * name.
     */
    public Integer getIdByName(String customerTypeName) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = database.query("customer_types",
                    new String[]{"_id"},
                    "name = ?",
                    new String[]{customerTypeName},
                    null, null, null);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the name stored for the id, or null when no row has it.
     */
    public String getNameById(int customerTypeId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = database.query("customer_types",
                    new String[]{"name"},
                    "_id = " + customerTypeId,
                    null, null, null, null);
            if (c.moveToNext()) {
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the names of the mapped customer types, or of all types when the mapping setting is
     * empty. Names are sorted by the name column as stored, and the list is empty when there are
     * none.
     */
    public List<String> getNames() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<String> names = new ArrayList<String>();
        String mappedCustomerTypes = SettingsStore.getInstance(context).getString("mappedCustomerTypes");
        String where = TextUtils.isEmpty(mappedCustomerTypes) ? null : "_id IN (" + mappedCustomerTypes + ")";
        try {
            c = database.query("customer_types",
                    new String[]{"name"},
                    where,
                    null, null, null, "name");
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return names;
    }

    /**
     * Counts rows whose checked text is 'true'. The filtered lookups use this count to fall back
     * to unchecked rows when it is 0.
     */
    public int countChecked() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        int checkedCount = 0;
        try {
            c = database.rawQuery("SELECT COUNT(_id) FROM customer_types WHERE checked = 'true'", null);
            if (c.moveToNext()) checkedCount = c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return checkedCount;
    }

    /**
     * The returned list holds at most one id: the first checked row the query returns. That order
     * is unspecified because the query has no ORDER BY, and the list is empty when nothing is
     * checked.
     */
    public ArrayList<Integer> getFirstCheckedIds() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Integer> customerTypeIds = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT _id FROM customer_types WHERE checked = 'true'", null);
            if (c.moveToNext()) {
                customerTypeIds.add(c.getInt(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customerTypeIds;
    }

    /**
     * Returns true when at least one row has checked = 'true'.
     */
    public boolean hasChecked() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;

        try {
            c = database.query("customer_types",
                    new String[]{"_id"},
                    "checked = 'true'",
                    null,
                    null,
                    null,
                    null);
            if (c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Adds one row built from cty.toContentValues(null), holding the instance lock like the other
     * writes.
     */
    public synchronized void insertCustomerType(CustomerType cty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = cty.toContentValues(null);
        db.insert("customer_types", null, values);
    }

    /**
     * Writes checked as the text "true" or "false", the form the checked queries compare against,
     * on every row whose name equals ctGroup. No row changes when the name is absent.
     */
    public synchronized void setChecked(String ctGroup, boolean checked) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("checked", String.valueOf(checked));
        db.update("customer_types",
                values,
                "name = ?",
                new String[]{ctGroup});
    }

    /**
     * Returns the same result as getNameById.
     */
    public String getTypeName(int customerTypeId) {
        return getNameById(customerTypeId);
    }
}
