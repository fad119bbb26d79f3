/*
 * Keeps customer_tags rows that map tag ids to local customer ids, and derives comma-joined
 * customer and tag id lists, some wrapped in parentheses for IN clauses, from tag selections. One
 * lazily created instance keeps the Context from the first getInstance call. Reads use
 * getDatabase, while deleteCustomerTags and saveCustomerTag write through getSharedDatabase.
 * Day-based selection matches an entity's list_identifier against the calendar's upper-cased
 * medium weekday name in the device locale or its day-of-month number. applySelectedTagFilter
 * writes today's result into entities.selected_tag, which getSelectedTagIds then reads along with
 * tags selected directly.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerTag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This class includes all the operations on customer tag tables
 */
public class CustomerTagDao {
    /**
     * Kept from the first getInstance call; contexts passed to later calls are not stored.
     */
    private Context context;
    private static CustomerTagDao instance;

    private CustomerTagDao(Context context) {
        this.context = context;
    }

    /**
     * Every call after the first returns the same object, whatever context it is given.
     */
    public static CustomerTagDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerTagDao(context);
        }
        return instance;
    }

    /**
     * Method to check is customer tagged
     *
     * @param tagId           tag id of the customer
     * @param customerLocalId local id of the customer
     */
    public boolean isCustomerTagged(long tagId, Long customerLocalId) {

        // A null customerLocalId produces "= null", which never matches, so the result is false.
        boolean status = false;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(tag_id) AS count FROM customer_tags WHERE tag_id = " + tagId +
                    " AND local_customer_id = " + customerLocalId, null);
            // The return value of moveToNext is ignored because COUNT always yields one row.
            cursor.moveToNext();
            if (cursor.getLong(0) > 0)
                status = true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Method to delete customer tag mappings
     *
     * @param customerLocalId local customer id
     */
    public synchronized void deleteCustomerTags(Long customerLocalId) {
        // Tags are checked before the mappings are deleted, so this customer's own mapping is
        // still counted. A count of 1 means no other customer uses the tag, and the tag itself is
        // deleted through TagDao.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        TagDao tagDao = TagDao.getInstance(context);
        CustomerTagDao customerTagDao = CustomerTagDao.getInstance(context);
        List<Long> customerTags = getTagIdsForCustomer(customerLocalId);
        // getTagIdsForCustomer returns null when the customer has no tags, hence the null check.
        if (customerTags != null && customerTags.size() > 0) {
            for (Long tagId : customerTags) {
                if (customerTagDao.countCustomersForTag(tagId) <= 1) {
                    //this is the last customer mapped to this tag, delete tag also
                    tagDao.deleteTag(tagId);
                }
            }
        }
        // A null customerLocalId becomes "= null" here, so nothing is deleted.
        database.delete("customer_tags",
                "local_customer_id = " + customerLocalId, null);
    }

    /**
     * Method to count customer tag mappings
     *
     * @param tagId  tag id
     * @return tag count
     */
    private int countCustomersForTag(Long tagId) {
        // Counts every mapping row for the tag; returns 0 only when the cursor is empty.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("customer_tags",
                    new String[]{"COUNT(tag_id) as count"},
                    "tag_id = " + tagId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Method to get the remote ids of the list entities that are active - the ones scheduled for today and the
     * other list items the user selected.
     *
     * @return entity remote ids in parentheses
     */
    public String getActiveListEntityRemoteIds() {
        // Unites two sets of remote ids. The first holds system-defined entities of purpose 3
        // scheduled for today, for example identifier 'MON' or '15' on Monday the 15th in an
        // English locale. The second holds non-system entities of purpose 3 whose selected_tag is
        // 'true'. UNION removes duplicates. The result is "(...)" and becomes "()" when nothing
        // matches.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> entityRemoteIds = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int currentMonthDate = calendar.get(Calendar.DAY_OF_MONTH);

        String selectedListIdentifier = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_MEDIUM).toUpperCase(Locale.US);
        String SQL = "SELECT DISTINCT(e.remote_id) FROM entities"
                + " e JOIN entity_specs es ON es._id = e.entity_spec_id WHERE es." +
                "is_system_defined = 1 AND es." +
                "purpose=3" +
                " AND (e.list_identifier= '" + selectedListIdentifier + "' OR e." +
                "list_identifier= '" + currentMonthDate + "' ) ";

        SQL = SQL + "UNION " +
                "SELECT DISTINCT(e.remote_id) FROM entities e JOIN " +
                "entity_specs es ON es._id = e.entity_spec_id WHERE es." +
                "is_system_defined = 0 AND es.purpose=" +
                "3 AND " +
                "e.selected_tag= 'true'";

        try {
            cursor = database.rawQuery(SQL, null);
            while (cursor.moveToNext()) {
                entityRemoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ("(" + TextUtils.join(",", entityRemoteIds) + ")");
    }

    /**
     * Method to get the customer ids for the tags.
     *
     * @param calendar scheduled customers only.
     * @return local customer id string
     */
    public String getCustomerIdsForTagsFilter(String searchString, Calendar calendar, boolean forceFilter) {
        // Returns the comma-joined local customer ids of customers holding the tags picked by the
        // subquery below, or an empty string when there are none.
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);

        List<Long> customersIds = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        int currentMonthDate = calendar.get(Calendar.DAY_OF_MONTH);
        String selectedListIdentifier = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_MEDIUM).toUpperCase(Locale.US);

        String SQL;
        boolean filterBySchedule = appPreferences.getBoolean("autoFilterCustomersBasedOnTags", false);
        String mappedCustomerIds = appPreferences.getString("mappedCustomers");

        // forceFilter turns on schedule filtering and also limits the rows kept below to mapped
        // customers.
        if (forceFilter) { //filter always even though user disabled auto filtering in settings page

            filterBySchedule = true;
        }


        SQL = "SELECT DISTINCT(local_customer_id) FROM customer_tags" +
                " WHERE tag_id IN ( SELECT DISTINCT(t._id) FROM tags" +
                " t ";

        // A search string takes precedence over the schedule. Without either, the subquery selects
        // every tag, so every tagged customer is returned.
        if (!TextUtils.isEmpty(searchString)) {
            SQL = SQL + " WHERE t.tag_name LIKE ?";
        } else if (filterBySchedule) {
            //only the tags of list items scheduled for the given day
            SQL = SQL + " JOIN entities e ON t.entity_id = e.remote_id" +
                    " JOIN entity_specs es ON t.entity_spec_id = es._id" +
                    " WHERE ((t.is_list_item = 'true'" + " AND e.list_identifier = '" + selectedListIdentifier + "') " +
                    "OR (t.is_list_item = 'true'" + " AND e.list_identifier = '" + currentMonthDate + "'))";

        }
        // Closes the IN subquery opened above, whichever branch was taken.
        SQL += ")";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL,
                    TextUtils.isEmpty(searchString) ? null : new String[]{"%" + searchString + "%"});
            while (cursor.moveToNext()) {
                if (forceFilter) {
                    // An empty mappedCustomers setting puts no restriction on the result.
                    if (TextUtils.isEmpty(mappedCustomerIds)) {
                        customersIds.add(cursor.getLong(0));
                    } else {
                        Long localCustomerId = cursor.getLong(0);
                        Long remoteCustomerId = customerRepository.getRemoteIdOf(localCustomerId);
                        // A customer is kept only when the text of its remote id occurs somewhere
                        // in the mappedCustomers string.
                        if (mappedCustomerIds.contains("" + remoteCustomerId)) {
                            customersIds.add(localCustomerId);
                        }
                    }
                } else {
                    customersIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return TextUtils.join(",", customersIds);
    }

    /**
     * Method to get customer ids for tags
     *
     * @return local customer id string
     */
    public String getCustomerIdsForTags(String tagIds) {
        // Parses tagIds through toIdList, so only parsed numbers reach the SQL. Returns "(...)"
        // with distinct local customer ids, or "()" when none match.
        List<Long> customersIds = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String SQL = "SELECT DISTINCT(local_customer_id) FROM customer_tags" +
                " WHERE tag_id IN (" + toIdList(tagIds) + " )";
        try {
            cursor = database.rawQuery(SQL, null);
            while (cursor.moveToNext()) {
                customersIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return "(" + TextUtils.join(",", customersIds) + ")";
    }

    /**
     * Method to get customer ids for tags
     *
     * @return local customer ids WITHOUT PARENTHESES (
     */
    public String joinCustomerIdsForTags(String tagIds) {
        // Uses the same query as getCustomerIdsForTags, but returns the ids with no surrounding
        // parentheses, or an empty string when none match.
        List<Long> customersIds = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String SQL = "SELECT DISTINCT(local_customer_id) FROM customer_tags" +
                " WHERE tag_id IN (" + toIdList(tagIds) + " )";
        try {
            cursor = database.rawQuery(SQL, null);
            while (cursor.moveToNext()) {
                customersIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return TextUtils.join(",", customersIds);
    }

    /**
     * Method to get tagids for all selected tags either scheduled from my list or manually added
     *
     * @return tag ids separated by ,
     */
    public String getSelectedTagIds() {
        // Unites tags selected directly with the tags of selected entities whose deleted is
        // 'false'; an entity with NULL deleted does not match. Returns an empty string when
        // nothing matches.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> customerTagIds = null;

        String SQL = "SELECT _id FROM tags WHERE selected_tag = 'true'" +
                " UNION " +
                "SELECT " + "t._id FROM tags t JOIN entities e ON t.entity_id = " +
                " e.remote_id WHERE e.selected_tag = 'true'" +
                " AND e.deleted = 'false'";

        try {
            cursor = database.rawQuery(SQL, null);
            if (cursor.getCount() > 0) {
                customerTagIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                customerTagIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return customerTagIds != null ? TextUtils.join(",", customerTagIds) : "";
    }

    /**
     * Method to get tagids for a customer
     *
     * @return tag ids array
     */
    public List<Long> getTagIdsForCustomer(Long customerLocalId) {
        // Returns null rather than an empty list when the customer has no mappings.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> customerTagIds = null;
        try {
            cursor = database.query("customer_tags",
                    new String[]{"tag_id"},
                    "local_customer_id = " + customerLocalId,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                customerTagIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                customerTagIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return customerTagIds;
    }

    /**
     * Method to insert or update a customer tag mapping
     */
    public synchronized void saveCustomerTag(CustomerTag customerTag) {
        // Synchronized, so no other synchronized call on this instance runs between the existence
        // check and the write. When only the remote customer id is set, the local id is looked up
        // before building the values. The row is updated if the tag-customer pair exists;
        // otherwise it is inserted, and a null tag id always inserts.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        if (customerTag.getLocalCustomerId() == null && customerTag.getRemoteCustomerId() != null) {
            customerTag.setLocalCustomerId(customerRepository.getCustomerIdByRemoteId(customerTag.getRemoteCustomerId()));
        }
        ContentValues contentValues = customerTag.toContentValues(null);
        if (customerTag.getTagId() != null && isCustomerTagged(customerTag.getTagId(), customerTag.getLocalCustomerId())) {
            database.update("customer_tags",
                    contentValues,
                    "tag_id = " + customerTag.getTagId() +
                            " AND local_customer_id = " + customerTag.getLocalCustomerId(),
                    null);
        } else {
            database.insert("customer_tags", null, contentValues);

        }

    }


    /**
     * Splits on commas, trims each piece, skips empty pieces and parses the rest as longs, so " 4,
     * ,9" gives "4,9" and null gives "". A non-numeric piece makes Long.parseLong throw
     * NumberFormatException.
     */
    private static String toIdList(String ids) {
        List<Long> values = new ArrayList<>();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    values.add(Long.parseLong(trimmed));
                }
            }
        }
        return TextUtils.join(",", values);
    }

    /**
     * Runs only when the auto-filter setting is on. It marks today's active list entities as
     * selected and every other entity as unselected.
     */
    public void applySelectedTagFilter() {
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        boolean filterBySchedule = appPreferences.getBoolean("autoFilterCustomersBasedOnTags", false);
        if (filterBySchedule) {
            DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
            String selectedTagRemoteIds = getActiveListEntityRemoteIds();
            String SQL = "UPDATE entities SET selected_tag = 'true'" +
                    " WHERE remote_id IN " + selectedTagRemoteIds;
            String SQL2 = "UPDATE entities SET selected_tag = 'false'" +
                    " WHERE remote_id NOT IN " + selectedTagRemoteIds;
            // Both statements use the same id list, computed once, so together they set
            // selected_tag on every entity exactly once.
            database.execSql(SQL);
            database.execSql(SQL2);
        }
    }

    /**
     * Delegates to applySelectedTagFilter, so it does nothing while the auto-filter setting is
     * off.
     */
    public void refreshTags() {
        applySelectedTagFilter();
    }
}
