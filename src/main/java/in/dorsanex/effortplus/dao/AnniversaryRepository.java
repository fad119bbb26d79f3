/*
 * Reads and writes the anniversary_matters table through the DatabaseManager connection, for dated
 * entries keyed by customer (remote id or local id) and by entity. Lookup methods open a cursor,
 * copy rows into AnniversaryDto2 objects, counts or maps, and close the cursor in a finally block;
 * getReminderQuery only builds SQL text for a caller to run. Reminder queries compare the stored
 * day and month with today's calendar date, and union in form fields whose spec has
 * reminder_config_enabled set. Flags such as dirty, deleted and is_notified are stored as the
 * strings 'true' and 'false'. Writes use getSharedDatabase, while reads use getDatabase.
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
import in.dorsanex.effortplus.model.AnniversaryDto2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AnniversaryRepository {

    /**
     * Context used to reach DatabaseManager, SettingsStore and AppUtils; for the singleton it is
     * whichever context created the instance.
     */
    private Context context;
    private static AnniversaryRepository instance;

    public AnniversaryRepository(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call and keeps that first context; later calls return the
     * same object whatever context they pass.
     */
    public static AnniversaryRepository getInstance(final Context context) {
        if (AnniversaryRepository.instance == null) {
            AnniversaryRepository.instance = new AnniversaryRepository(context);
        }
        return AnniversaryRepository.instance;
    }

    /**
     * Reports whether a row with this _id exists. COUNT yields exactly one row even when nothing
     * matches, so column 0 of the first row holds the match count.
     */
    public boolean existsById(long id) {
        final DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM anniversary_matters WHERE _id = " + id, null);
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes every anniversary row of the customer with this remote id; a null argument becomes
     * the text null in the SQL, and = NULL matches no row.
     */
    public void deleteByCustomerRemoteId(Long remoteId) {
        DatabaseManager.getInstance(context).getDatabase().execSql("DELETE FROM anniversary_matters WHERE anniversary_matters.customer_remote_id = " + remoteId);
    }

    /**
     * Collects rows that have no remote_id or whose dirty flag is 'true', each filled by
     * AnniversaryDto2.fromCursor from the provider's column list. Returns null, not an empty list,
     * when nothing matches.
     */
    public ArrayList<AnniversaryDto2> getAllDirty() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query("anniversary_matters", EffortProvider.AnniversaryMatters.columns, "remote_id IS NULL "
                    + " OR dirty = 'true' ", null, null, null, null);
            ArrayList<AnniversaryDto2> anniversaryList = null;
            // The list is created only when rows exist; with zero rows the loop body never runs,
            // so the null list is never dereferenced.
            if (cursor.getCount() > 0) {
                anniversaryList = new ArrayList<AnniversaryDto2>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                AnniversaryDto2 anniversary = new AnniversaryDto2();
                anniversary.fromCursor(cursor);
                anniversaryList.add(anniversary);
            }
            return anniversaryList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the day, month, year and entity id of each dated entry of one customer, in a list
     * that is empty but never null when nothing matches. A non-null remote id takes precedence and
     * the local id is then ignored; rows with day or month 0 are left out.
     */
    public ArrayList<AnniversaryDto2> getDatesForCustomer(Long localId, Long remoteId) {
        ArrayList<AnniversaryDto2> anniversaryList = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql;
        if (remoteId != null) {
            sql = "SELECT " + "anniversary_matters.anniversary_day," +
                    "anniversary_matters.anniversary_month," +
                    "anniversary_matters.anniversary_year," +
                    "anniversary_matters.entity_id FROM anniversary_matters WHERE anniversary_matters.customer_remote_id = " + remoteId +
                    " AND anniversary_matters.anniversary_day <> 0 " +
                    " AND anniversary_matters.anniversary_month <> 0 ";
        } else {
            sql = "SELECT " + "anniversary_matters.anniversary_day," +
                    "anniversary_matters.anniversary_month," +
                    "anniversary_matters.anniversary_year," +
                    "anniversary_matters.entity_id FROM anniversary_matters WHERE anniversary_matters.local_customer_id = " + localId +
                    " AND anniversary_matters.anniversary_day <> 0 " +
                    " AND anniversary_matters.anniversary_month <> 0 ";
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {

                AnniversaryDto2 anniversary = new AnniversaryDto2();
                // Integer.parseInt throws if a column is NULL or not numeric. A date without a
                // year keeps a null year, as in fromCursor.
                anniversary.setDay(Integer.parseInt(cursor.getString(0)));
                anniversary.setMonth(Integer.parseInt(cursor.getString(1)));
                anniversary.setYear(cursor.isNull(2) ? null : Integer.parseInt(cursor.getString(2)));
                anniversary.setEntityId(Long.parseLong(cursor.getString(3)));
                anniversaryList.add(anniversary);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return anniversaryList;
    }

    /**
     * Counts today's un-notified entries per entity, matching month and day only, so any year
     * counts. Each entity's list_identifier maps to a one-entry map from entity id to count; if
     * two entity ids share a list_identifier, the later row replaces the earlier entry. Example:
     * three rows for entity 5 named birthday, dated today with is_notified 'false', give
     * {birthday={5=3}}.
     */
    public HashMap<String, HashMap<Long, Integer>> getUnnotifiedCounts() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        HashMap<String, HashMap<Long, Integer>> countsMap = new HashMap<String, HashMap<Long, Integer>>();
        Integer count;
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to match the 1 to 12 month stored in
        // anniversary_month.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentday = calendar.get(Calendar.DATE);

        // The date and notified conditions sit in the JOIN's ON clause; for an inner join this
        // filters the same as a WHERE clause would.
        String sql = "SELECT COUNT(anniversary_matters.entity_id), entities.list_identifier,anniversary_matters.entity_id FROM anniversary_matters "
                + "JOIN entities ON anniversary_matters.entity_id = entities._id AND anniversary_matters.anniversary_month = "
                + currentMonth
                + " AND anniversary_matters.anniversary_day = "
                + currentday
                + " AND anniversary_matters.is_notified = 'false' GROUP BY anniversary_matters.entity_id";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                String entityName = cursor.getString(1);
                Long entityId = cursor.getLong(2);
                HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
                counts.put(entityId, count);
                countsMap.put(entityName, counts);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countsMap;
    }

    /**
     * Builds the reminder-list SQL without running it: entries falling within seven days before or
     * after today, plus reminder-enabled form fields whose value lies in the DateUtils2 range,
     * ordered by month then day. Both parts return the same ten columns in the same order, as
     * UNION needs; field rows put local_form_id in _id, field_spec_id in customerId and the field
     * value in month.
     */
    public String getReminderQuery() {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String selectClause = null;
        String startDate = DateUtils2.getRangeStart(7);
        String endDate = DateUtils2.getRangeEnd(7);
        String customersFilter;
        Boolean mapCustomerToEmp = settingsStore.getBoolean("mapCustomerToEmp", false);
        // A non-empty filter limits entries to customers whose customers_view _id is in this comma
        // list; an empty one allows any customer present in customers_view.
        customersFilter = AppUtils.getCustomerIdsFilter(context);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDate = calendar.get(Calendar.DATE);

        Calendar lastWeekCalendar = Calendar.getInstance();
        // Seven days back and seven days forward give the window's ends; Calendar.add rolls the
        // month and year over as needed.
        lastWeekCalendar.add(Calendar.DATE, -7);
        int lastWeekMonth = lastWeekCalendar.get(Calendar.MONTH) + 1;
        int lastWeekDate = lastWeekCalendar.get(Calendar.DATE);


        Calendar nextWeekCalendar = Calendar.getInstance();
        nextWeekCalendar.add(Calendar.DATE, 7);
        int nextWeekMonth = nextWeekCalendar.get(Calendar.MONTH) + 1;
        int nextWeekDate = nextWeekCalendar.get(Calendar.DATE);

        // The two-week range around today spans two months
        if (lastWeekDate > nextWeekDate) {
            // Example: on 28 January the window runs from 21 January to 4 February, and 21 > 4
            // marks the crossing. Last week's month exceeds the current month only when the window
            // crosses a year end, e.g. on 3 January the start is 27 December, month 12 against 1.
            if (lastWeekMonth > currentMonth) {
                // The parentheses group the two alternatives, and inside them AND binds tighter
                // than OR. With a start of 27 December and an end of 10 January this keeps month
                // 12 days 27 to 31, or month 1 days 1 to 10.
                String selectAnniversaryClause = " SELECT _id AS _id, local_customer_id AS customerId, customer_remote_id AS remoteId, entity_id AS anniversaryTypeId, anniversary_day AS day, anniversary_month AS month, anniversary_year AS year, ( SELECT customers.name " +
                        "FROM customers WHERE customers.remote_id = customer_remote_id) AS cust_name, NULL AS workSpec_name, NULL AS remarks " +
                        "FROM anniversary_matters " +
                        "WHERE anniversary_matters.customer_remote_id IN(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +
                        " AND anniversary_matters.entity_id IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')" +
                        " AND (anniversary_month=" + lastWeekMonth + " AND anniversary_day BETWEEN " + lastWeekDate + " AND 31"
                        + " OR anniversary_month=" + nextWeekMonth + " AND anniversary_day BETWEEN 1 AND " + nextWeekDate + ")";
                if (!TextUtils.isEmpty(customersFilter)) {
                    selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( " + customersFilter + " ))";
                } else {
                    selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view )";
                }


                // remote_value is compared as text with BETWEEN, so the range bounds and stored
                // values must share a format that sorts in date order. The remarks subquery takes
                // the value of the field in the same form whose spec selector equals this field
                // spec's reminder_remarks_field.
                String selectNonAnniversaryClause1 = " UNION SELECT fields . local_form_id AS _id, fields.field_spec_id AS customerId, NULL AS remoteId, " +
                        "NULL AS anniversaryTypeId, NULL AS day, fields.remote_value AS month, NULL AS year, NULL AS cust_name, (SELECT work_specs.name FROM work_specs JOIN works ON " +
                        "works.work_spec_id = work_specs._id WHERE works.local_form_id = fields.local_form_id) AS workSpec_name, (SELECT ff.remote_value " +
                        "FROM fields ff JOIN field_specs fs1 ON fs1. _id = ff. field_spec_id JOIN field_specs fs2 ON fs2. _id = fields.field_spec_id " +
                        "WHERE ff. local_form_id = fields.local_form_id AND fs2.  reminder_remarks_field = fs1. selector ) AS remarks " +
                        "FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id AND field_specs.reminder_config_enabled = 1  " +
                        "WHERE remote_value BETWEEN '" + startDate + "' AND '" + endDate + "' ORDER BY anniversary_month , anniversary_day ASC ";

                selectClause = selectAnniversaryClause + selectNonAnniversaryClause1;
            } else {
                // Month-crossing query for a window within one year: on 28 January it keeps month
                // 1 days 21 to 31, or month 2 days 1 to 4.
                String selectAnniversaryClause = " SELECT _id AS _id, local_customer_id AS customerId, customer_remote_id AS remoteId, entity_id AS anniversaryTypeId, anniversary_day AS day, anniversary_month AS month, anniversary_year AS year, ( SELECT customers.name " +
                        "FROM customers WHERE customers.remote_id = customer_remote_id) AS cust_name, NULL AS workSpec_name, NULL AS remarks " +
                        "FROM anniversary_matters " +
                        "WHERE anniversary_matters.customer_remote_id IN(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +
                        " AND anniversary_matters.entity_id IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')" +
                        " AND (anniversary_month=" + lastWeekMonth + " AND anniversary_day BETWEEN " + lastWeekDate + " AND 31"
                        + " OR anniversary_month=" + nextWeekMonth + " AND anniversary_day BETWEEN 1 AND " + nextWeekDate + ")";
                if (!TextUtils.isEmpty(customersFilter)) {
                    selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( " + customersFilter + " ))";
                } else {
                    selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view ) ";
                }

                String selectNonAnniversaryClause1 = " UNION SELECT fields . local_form_id AS _id, fields.field_spec_id AS customerId, NULL AS remoteId, " +
                        "NULL AS anniversaryTypeId, NULL AS day, fields.remote_value AS month, NULL AS year, NULL AS cust_name, (SELECT work_specs.name FROM work_specs JOIN works ON " +
                        "works.work_spec_id = work_specs._id WHERE works.local_form_id = fields.local_form_id) AS workSpec_name, (SELECT ff.remote_value " +
                        "FROM fields ff JOIN field_specs fs1 ON fs1. _id = ff. field_spec_id JOIN field_specs fs2 ON fs2. _id = fields.field_spec_id " +
                        "WHERE ff. local_form_id = fields.local_form_id AND fs2.  reminder_remarks_field = fs1. selector ) AS remarks " +
                        "FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id AND field_specs.reminder_config_enabled = 1  " +
                        "WHERE remote_value BETWEEN '" + startDate + "' AND '" + endDate + "' ORDER BY anniversary_month , anniversary_day ASC ";
                selectClause = selectAnniversaryClause + selectNonAnniversaryClause1;
            }
        } else {
            // Window inside one month: on 15 March it keeps month 3 rows with a day from 8 to 22
            // inclusive.
            String selectAnniversaryClause = " SELECT _id AS _id, local_customer_id AS customerId, customer_remote_id AS remoteId, entity_id AS anniversaryTypeId, anniversary_day AS day, anniversary_month AS month, anniversary_year AS year, ( SELECT customers.name " +
                    "FROM customers WHERE customers.remote_id = customer_remote_id) AS cust_name, NULL AS workSpec_name, NULL AS remarks " +
                    "FROM anniversary_matters " +
                    "WHERE anniversary_matters.customer_remote_id IN(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +
                    " AND anniversary_matters.entity_id IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')" +
                    " AND anniversary_month=" + currentMonth + " AND anniversary_day BETWEEN " + lastWeekDate + " AND " + nextWeekDate;

            if (!TextUtils.isEmpty(customersFilter)) {
                selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( " + customersFilter + " )) ";
            } else {
                selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view) ";
            }

            String selectNonAnniversaryClause1 = " UNION SELECT fields . local_form_id AS _id, fields.field_spec_id AS customerId, NULL AS remoteId, " +
                    "NULL AS anniversaryTypeId, NULL AS day, fields.remote_value AS month, NULL AS year, NULL AS cust_name, (SELECT work_specs.name FROM work_specs JOIN works ON " +
                    "works.work_spec_id = work_specs._id WHERE works.local_form_id = fields.local_form_id) AS workSpec_name, (SELECT ff.remote_value " +
                    "FROM fields ff JOIN field_specs fs1 ON fs1. _id = ff. field_spec_id JOIN field_specs fs2 ON fs2. _id = fields.field_spec_id " +
                    "WHERE ff. local_form_id = fields.local_form_id AND fs2.  reminder_remarks_field = fs1. selector ) AS remarks " +
                    "FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id AND field_specs.reminder_config_enabled = 1  " +
                    "WHERE remote_value BETWEEN '" + startDate + "' AND '" + endDate + "' ORDER BY anniversary_month , anniversary_day ASC ";
            selectClause = selectAnniversaryClause + selectNonAnniversaryClause1;
        }
        System.out.println("Query = " + selectClause);
        return selectClause;
    }

    /**
     * Returns entityId when the customer has at least one row for that entity, otherwise null, so
     * callers can use it as an existence check. A remote id of null or 0 makes the lookup go by
     * local customer id instead.
     */
    public Long getEntityIdForCustomer(Long localId, Long remoteId, Long entityId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql;
        if (remoteId != null && remoteId != 0) {
            sql = "SELECT " + "anniversary_matters.entity_id FROM anniversary_matters WHERE anniversary_matters.customer_remote_id = " + remoteId +
                    " AND anniversary_matters.entity_id = " + entityId;
        } else {
            sql = "SELECT " + "anniversary_matters.entity_id FROM anniversary_matters WHERE anniversary_matters.local_customer_id = " + localId +
                    " AND anniversary_matters.entity_id = " + entityId;
        }
        Cursor cursor = null;
        Long entity = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                entity = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * Counts today's reminders: entries whose day, month and year all equal today, for undeleted
     * customers and entities within the customer filter, plus reminder-enabled form fields whose
     * value lies between DateUtils2.getToday and getRangeEndFrom(0). UNION drops duplicate ids, so
     * an id found in both parts counts once; ids are read into a list only to take its size.
     */
    public int countTodayReminders() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String customerIdsFilter = null;
        List<Long> resultList = new ArrayList<>();
        customerIdsFilter = AppUtils.getCustomerIdsFilter(context);

        String todayDate = DateUtils2.getToday();
        String finalDate = DateUtils2.getRangeEndFrom(0);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH) + 1;
        int currentDate = calendar.get(Calendar.DATE);

        String selectAnniversaryClause = " SELECT _id AS _id FROM anniversary_matters " +
                "WHERE anniversary_matters.customer_remote_id IN(SELECT customers.remote_id FROM customers WHERE customers.deleted = 'false')" +
                " AND anniversary_matters.entity_id IN(SELECT entities._id FROM entities WHERE entities.deleted = 'false')" +
                " AND anniversary_month=" + month + " AND anniversary_day = " + currentDate + " AND anniversary_year = " + currentYear;
        if (!TextUtils.isEmpty(customerIdsFilter)) {
            selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view WHERE _id IN ( " + customerIdsFilter + " ))";
        } else {
            selectAnniversaryClause += " AND anniversary_matters.customer_remote_id IN ( SELECT remote_id FROM customers_view )";
        }

        // This part reads only the id column, and its range starts at today rather than a week
        // back.
        String selectNonAnniversaryClause1 = " UNION SELECT fields . local_form_id AS _id FROM field_specs JOIN fields " +
                "ON field_specs._id = fields.field_spec_id AND field_specs.reminder_config_enabled = 1  " +
                "WHERE remote_value BETWEEN '" + todayDate + "' AND '" + finalDate + "'";

        String searchQuery = selectAnniversaryClause + selectNonAnniversaryClause1;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(searchQuery, null);
            while (cursor.moveToNext()) {
                resultList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList.size();
    }

    /**
     * Inserts the row with conflicts ignored, and records the new row id on the object when it had
     * no client-side id or AppUtils.isSameClientSideId accepts the new one. Otherwise, if the
     * object carries a client-side id whose row exists, that row is overwritten with the object's
     * values. Synchronized keeps two saves through this instance from interleaving these steps.
     */
    public synchronized void save(AnniversaryDto2 anniversary, String deleted) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // A result of -1 sends control to the update branch.
        long id = database.insertWithOnConflict("anniversary_matters", null, anniversary.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && (anniversary.getClientSideId() == null || AppUtils.isSameClientSideId(anniversary.getClientSideId(), id))) {
            // The new object got inserted, so set the client-side ID.
            anniversary.setClientSideId(id);
        } else {
            // If the object has no client-side id, or no row has that id, nothing is written and
            // the object is left unchanged.
            if (anniversary.getClientSideId() != null && existsById(anniversary.getClientSideId())) {
                // The row already exists, so update it with the given values.
                database.update("anniversary_matters", anniversary.toContentValues(null), "_id = " + anniversary.getClientSideId(), null);
                return;
            }
        }
    }

    /**
     * Writes day, month and year to every row of the customer for the given entity, with the dirty
     * column taken from the object through AppUtils.putValue. A remote id of null or 0 selects
     * rows by local customer id, as getEntityIdForCustomer does.
     */
    public void updateDates(AnniversaryDto2 anniversary, String dirty, Long localId, Long remoteId, Long entityId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("anniversary_day", anniversary.getDay());
        values.put("anniversary_year", anniversary.getYear());
        values.put("anniversary_month", anniversary.getMonth());
        AppUtils.putValue(values, "dirty", anniversary.getDirty());

        if (remoteId == null || remoteId == 0) {
            database.update("anniversary_matters", values, "local_customer_id = " + localId + " AND entity_id = " + entityId, null);
        } else {
            database.update("anniversary_matters", values, "customer_remote_id = " + remoteId + " AND entity_id = " + entityId, null);
        }
    }

    /**
     * Sets is_notified from the object on every row of this entity whose day and month are
     * today's, across all customers and years; these are the rows getUnnotifiedCounts counts.
     */
    public void updateNotified(Long entityId, AnniversaryDto2 anniversary) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentday = calendar.get(Calendar.DATE);

        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "is_notified", anniversary.isNotified());
        database.update("anniversary_matters", values, "entity_id = " + entityId + " AND anniversary_day = " + currentday + " AND anniversary_month = " + currentMonth, null);
    }
}
