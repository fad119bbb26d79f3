/*
 * Reads and writes day plans in the local SQLite "day_planners" table, with their per-customer
 * visit statuses and filters, and reports counts and customer-id lists for today, a given date or
 * a date range. Each plan row has a local `_id`, an optional `remote_id`, a `date` string,
 * comma-separated `local_customer_ids` and `local_custom_entity_ids`, and text flags `dirty` and
 * `deleted` that hold 'true' or 'false'. Writes are synchronized and go through the shared
 * database, while reads use the plain database handle. Plans are usually soft-deleted by setting
 * `deleted`, and hard-deleted by the cleanup and delete methods.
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
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance per process, reached through getInstance, so every caller shares the same Context.
 */
public class DayPlannerDao {
    private Context context;
    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static DayPlannerDao instance;

    private DayPlannerDao(Context context) {
        this.context = context;
    }

    /**
     * Keeps the Context from the first call only; contexts passed on later calls are ignored.
     */
    public static DayPlannerDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlannerDao(context);
        }
        return instance;
    }


    /**
     * Returns the active plan whose date equals today's formatted date, or null if there is none.
     */
    public DayPlanner getTodayDayPlanner() {
        DayPlanner dayPlanner = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String todayDate = AppUtils.formatDate(Calendar.getInstance().getTime());
        Cursor cursor = null;
        try {
            // Sorted by `_id` ascending, so the oldest matching row wins. getTodayCustomerIds
            // sorts descending and so may read a different row when today has several plans.
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
                    "date = '" + todayDate + "' AND deleted != 'true'", null, null, null, "_id");
            if (cursor.moveToNext()) {
                dayPlanner = new DayPlanner();
                dayPlanner.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dayPlanner;
    }

    /**
     * Counts today's non-deleted plans whose customer-id list contains the id as text.
     */
    public boolean isCustomerPlannedToday(long customerId) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String todayDate = AppUtils.formatDate(Calendar.getInstance().getTime());
        Cursor cursor = null;
        try {
            // The LIKE test matches any substring of the stored list, so id 12 also matches a list
            // such as "5,123". The ORDER BY has no effect on a single COUNT row.
            cursor = db.rawQuery("SELECT COUNT(_id)" +
                    " FROM day_planners" +
                    " WHERE date = '" + todayDate + "' " +
                    "AND deleted != 'true' " +
                    "AND local_customer_ids" +
                    " LIKE '%" + customerId + "%' " +
                    "ORDER BY _id DESC", null);
            if (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    exists = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Counts every row, including soft-deleted and dirty ones, so one deleted plan is enough to
     * return true.
     */
    public boolean hasAnyDayPlanner() {
        boolean has = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                    " FROM day_planners", null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    has = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    /**
     * The date is bound as an argument and compared as a string, so it must use the same format as
     * the stored `date` column.
     */
    public boolean hasDayPlannerForDate(String date) {
        boolean has = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM day_planners WHERE date = ? AND deleted != 'true'", new String[]{date});
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    has = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    /**
     * Inserts the plan, or updates an existing row by remote id or by local id if the insert is
     * ignored. When oldLocalModifiedTime is non-empty, an update applies only if the stored row is
     * older than that time, so a newer local edit is not overwritten.
     */
    public synchronized void saveDayPlanner(DayPlanner dayPlanner, String oldLocalModifiedTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Appended to the WHERE clause of both update branches below, with its single argument in
        // dirtyCheckArgs.
        String dirtyCheck = "";
        String[] dirtyCheckArgs = null;
        if (!TextUtils.isEmpty(oldLocalModifiedTime)) {
            dirtyCheck = " AND local_modified_time < ?";
            dirtyCheckArgs = new String[]{oldLocalModifiedTime};
        }
        // Both local times are set to now before building the insert values; the update branches
        // later restore the stored creation time.
        Date now = new Date();
        dayPlanner.setLocalCreatedTime(now);
        dayPlanner.setLocalModifiedTime(now);

        // With CONFLICT_IGNORE a constraint clash returns -1 instead of throwing, which sends
        // control to the update branches.
        long localId = db.insertWithOnConflict("day_planners", null, dayPlanner.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The insert counts as new only if it succeeded and the plan had no local id, or its local
        // id equals the id SQLite just assigned.
        if (localId != -1 && (dayPlanner.getLocalId() == null || AppUtils.isSameId(dayPlanner.getLocalId(), localId))) {
            dayPlanner.setLocalId(localId);
            AppUtils.syncDayPlanner(context.getContentResolver(), dayPlanner);
        } else if (dayPlanner.getRemoteId() != null && existsRemotely(dayPlanner.getRemoteId())) {
            // Keeps the creation time from the stored row, so the now value set above only lasts
            // for the failed insert.
            dayPlanner.setLocalCreatedTime(getDayPlannerByRemoteId(dayPlanner.getRemoteId()).getLocalCreatedTime());
            // Missing remote times default to the local ones; for example a plan without remote
            // times ends up with remote created time equal to its stored local created time.
            if (null == dayPlanner.getRemoteCreatedTime()) {
                dayPlanner.setRemoteCreatedTime(dayPlanner.getLocalCreatedTime());
            }
            if (null == dayPlanner.getRemoteModifiedTime()) {
                dayPlanner.setRemoteModifiedTime(dayPlanner.getLocalModifiedTime());
            }
            AppUtils.syncDayPlanner(context.getContentResolver(), dayPlanner);
            // The remote id is concatenated into the clause, and only the dirtyCheck part uses a
            // bound argument.
            db.update("day_planners", dayPlanner.toContentValues(null), "remote_id = " + dayPlanner.getRemoteId() + dirtyCheck, dirtyCheckArgs);
        } else if (dayPlanner.getLocalId() != null && existsLocally(dayPlanner.getLocalId())) {
            dayPlanner.setLocalCreatedTime(getDayPlannerById(dayPlanner.getLocalId()).getLocalCreatedTime());
            if (null == dayPlanner.getRemoteCreatedTime()) {
                dayPlanner.setRemoteCreatedTime(dayPlanner.getLocalCreatedTime());
            }
            if (null == dayPlanner.getRemoteModifiedTime()) {
                dayPlanner.setRemoteModifiedTime(dayPlanner.getLocalModifiedTime());
            }
            AppUtils.syncDayPlanner(context.getContentResolver(), dayPlanner);
            // Same steps as the remote-id branch, but the row is chosen by `_id`.
            db.update("day_planners", dayPlanner.toContentValues(null), "_id = " + dayPlanner.getLocalId() + dirtyCheck, dirtyCheckArgs);
        }
    }

    /**
     * Stores the event id as text in `android_event_id`, without touching `dirty` or
     * `local_modified_time`.
     */
    public synchronized void setAndroidEventId(long dayPlanLocalId, Long androidEventId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("android_event_id", "" + androidEventId);
        db.update("day_planners", values, "_id = " + dayPlanLocalId, null);
    }

    /**
     * Replaces the custom-entity id list and sets `dirty` as given, stamping `local_modified_time`
     * with now.
     */
    public synchronized void updateLocalCustomEntityIds(long dayPlanId, String localCustomEntityIds, boolean dirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putDate(values, "local_modified_time", new Date());
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putString(values, "local_custom_entity_ids", localCustomEntityIds);
        db.update("day_planners", values, "_id = " + dayPlanId, null);
    }

    /**
     * Replaces the customer id list and sets `dirty` as given, stamping `local_modified_time` with
     * now so sync queries see the change.
     */
    public synchronized void updateLocalCustomerIds(long dayPlanId, String localCustomerIds, boolean dirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putDate(values, "local_modified_time", new Date());
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putString(values, "local_customer_ids", localCustomerIds);
        db.update("day_planners", values, "_id = " + dayPlanId, null);
    }

    /**
     * Soft delete: the row stays and only the `deleted` and `dirty` flags and the modified time
     * change. The same method can restore a plan by passing deleted as false.
     */
    public synchronized void markDayPlannerDeleted(DayPlanner dayPlanner, boolean deleted, boolean dirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The device calendar event is removed only when deleting and only if the plan has an
        // event id; restoring does not recreate it.
        if (deleted && dayPlanner.getAndroidEventId() != null) {
            AppUtils.deleteCalendarEvent(context.getContentResolver(), dayPlanner.getAndroidEventId());
        }
        ContentValues values = new ContentValues();
        AppUtils.putDate(values, "local_modified_time", new Date());
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        db.update("day_planners", values, "_id = " + dayPlanner.getLocalId(), null);
    }

    /**
     * Sets only the `dirty` flag, but it still bumps `local_modified_time`, which affects the
     * timestamp filters in getDirtyDayPlanners and countLocallyActiveOn.
     */
    public synchronized void setDirty(long dayPlanLocalId, boolean dirty) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putDate(values, "local_modified_time", new Date());
        AppUtils.putBoolean(values, "dirty", dirty);
        db.update("day_planners", values, "_id = " + dayPlanLocalId, null);
    }

    /**
     * Hard-deletes every non-dirty plan dated before a cutoff, together with its customer statuses
     * and filters, and returns how many rows the query found.
     */
    public synchronized int cleanUpOldDayPlanners() {
        int noOfRows = 0;
        // The default of 168 hours gives a seven-day window.
        int cleanUpBasedOnHours = SettingsStore.getInstance(context).getInt("cleanUpDayPlannersBasedOnHours", 168);
        // For example, with 168 hours a run on the 10th yields a cutoff on the 3rd, and plans
        // dated the 2nd or earlier are removed because the comparison is strict.
        String dateBeforeHours = DateUtils2.toDateString(AppUtils.getDateHoursAgo(cleanUpBasedOnHours));

        Long localDayPlannerId = null;
        DayPlanFilterDao dayPlanFilterDao = DayPlanFilterDao.getInstance(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Dirty rows are skipped, so unsynced changes are never purged here; soft-deleted rows are
        // included.
        Cursor cursor = db.query("day_planners", new String[]{"_id"},
                "date < '" + dateBeforeHours + "'" + " AND dirty = 'false'", null, null, null, null);
        while (cursor.moveToNext()) {
            localDayPlannerId = cursor.getLong(0);
            deleteDayPlanner(localDayPlannerId, "Cleaning old day planners");
            if (dayPlanFilterDao.existsByDayPlanId(localDayPlannerId)) {
                dayPlanFilterDao.deleteByDayPlanId(localDayPlannerId);
            }
        }

        // The count is taken from the cursor after the loop, so it equals the number of rows
        // visited.
        noOfRows = cursor.getCount();

        if (cursor != null) {
            cursor.close();
        }

        return noOfRows;
    }

    /**
     * Matches any row with that `_id`, deleted or not.
     */
    public boolean existsLocally(long dayPlannerLocalId) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM day_planners WHERE _id = " + dayPlannerLocalId, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    exists = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Matches any row with that remote id, deleted or not.
     */
    public boolean existsRemotely(long dayPlannerRemoteId) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM day_planners WHERE remote_id = " + dayPlannerRemoteId, null);
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    exists = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Deletes the day plan's customer statuses first, then the day plan itself.
     * The deletion is logged only when customer statuses were removed.
     */
    public synchronized void deleteDayPlanner(Long dayPlanLocalId, String reason) {
        // A null id returns before any read or delete.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (dayPlanLocalId == null) {
            return;
        }
        DayPlanner dayPlanner = getDayPlannerById(dayPlanLocalId);

        // Statuses go first, and their row count decides whether the deletion is logged.
        int rows = db.delete("day_plan_customer_status", "local_dayplan_id = " + dayPlanLocalId, null);
        // Read before the plan row is removed, because afterwards the remote id could no longer be
        // looked up.
        Long remoteDayPlanId = getRemoteId(dayPlanLocalId);
        // Filters are not removed here; cleanUpOldDayPlanners removes them separately.
        db.delete("day_planners", "_id = " + dayPlanLocalId, null);
        if (rows > 0) {
            AppUtils.logDayPlanDeletion(context, "Day plan Deletion", dayPlanLocalId, remoteDayPlanId, reason);
        }
    }

    /**
     * Writes only `deleted_customer_ids`, leaving `dirty` and `local_modified_time` unchanged,
     * unlike the other update methods.
     */
    public synchronized void updateDeletedCustomerIds(long dayPlanId, String deletedCustIdString, boolean deleted) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        AppUtils.putString(values, "deleted_customer_ids", deletedCustIdString);
        db.update("day_planners", values, "_id = " + dayPlanId, null);
    }

    /**
     * Counts non-deleted plans created locally after the timestamp; a NULL `deleted` counts as not
     * deleted.
     */
    public int countNewDayPlanners(Date timestamp) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String timestampStr = DateUtils2.toTimestamp(timestamp);
        Cursor cursor = null;
        try {
            String sql = "SELECT COUNT(_id)" +
                    " FROM day_planners" +
                    " WHERE (deleted = 'false' OR deleted IS NULL) " +
                    "AND local_created_time > ?";
            cursor = db.rawQuery(sql, new String[]{timestampStr});
            // A COUNT query always returns exactly one row, so the result is read without checking
            // moveToNext.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins the active customer ids of every plan, deleted plans included, into one
     * comma-separated string, or returns "" if there are none.
     */
    public String getAllCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        List<String> customerIdsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // No WHERE clause, so every row is read.
            cursor = db.query("day_planners", new String[]{"local_customer_ids"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String customerIds = cursor.getString(0);
                if (!TextUtils.isEmpty(customerIds)) {
                    // Each plan's list is narrowed by the repository; lists that end up empty are
                    // dropped so the join gets no empty segments.
                    String activeCustomerIds = customerRepository.getActiveCustomerIds(customerIds);
                    if (!TextUtils.isEmpty(activeCustomerIds)) {
                        customerIdsList.add(activeCustomerIds);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An id found in several plans appears once per plan, since nothing removes duplicates.
        return customerIdsList.size() > 0 ? TextUtils.join(",", customerIdsList) : "";
    }

    /**
     * Returns the customer-id list of the newest active plan for the given calendar day, or "" if
     * there is none. A NULL column value is returned as null.
     */
    public String getCustomerIdsForDate(Calendar date) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String dateString = AppUtils.formatDate(date.getTime());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_customer_ids" +
                    " FROM day_planners" +
                    " WHERE date = '" + dateString + "' " +
                    "AND deleted != 'true' " +
                    "ORDER BY _id DESC", null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Returns 0, not null, when no row has that remote id, so callers must treat 0 as not found.
     */
    public long getLocalIdByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("day_planners", new String[]{"_id"}, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Builds today's summary with the keys "allDayPlanCustomersCount" and "visitedCustomersCount";
     * the map stays empty if there is no active plan today.
     */
    public Map<String, Integer> getDayPlanSummaries() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Map<String, Integer> dayPlans = new HashMap<>();
        try {
            // The SQLite date() function gives the current date in UTC as yyyy-MM-dd, not the
            // device's local date. Grouping by plan gives one row per plan, with the count of
            // distinct completed status rows.
            cursor = db.rawQuery("select d.local_customer_ids, count(distinct dcs._id) as vistsCompletedCount, " +
                    " d.date from day_planners d " +
                    " left join day_plan_customer_status dcs on " +
                    " dcs.local_dayplan_id = d._id " +
                    " AND dcs.completed = 'true'" +
                    "  LEFT JOIN customers ON " +
                    "dcs.local_customer_id = customers._id " +
                    "AND customers.deleted = 'false'" +
                    " WHERE " + " d.date = date() AND d.deleted != 'true' group by d._id", null);
            while (cursor.moveToNext()) {
                String customerIds = cursor.getString(0);
                if (!TextUtils.isEmpty(customerIds)) {
                    // Counts ids by splitting on commas: "4,7,9" gives 3. split never returns
                    // null, so the else branch always runs.
                    String[] allCustomerCountSplit = customerIds.split(",");
                    if (allCustomerCountSplit == null) {
                        dayPlans.put("allDayPlanCustomersCount", 0);
                    } else {
                        dayPlans.put("allDayPlanCustomersCount", allCustomerCountSplit.length);
                    }
                }
                // Each row overwrites both keys, so with several plans today the last row read
                // wins.
                dayPlans.put("visitedCustomersCount", cursor.getInt(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dayPlans;
    }

    /**
     * Returns the id of an active plan on that date, or null. With no ORDER BY, the row chosen is
     * whichever SQLite returns first; getLatestIdByDate picks the highest id.
     */
    public Long getIdByDate(String date) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT _id FROM day_planners WHERE date = ? AND deleted != 'true'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{date});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts the active custom entities listed on a plan, or 0 if the plan or its list is missing.
     */
    public int countCustomEntities(long dayPlannerLocalId) {
        int count = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);

        Cursor cursor = null;
        try {

            cursor = db.query("day_planners", new String[]{"local_custom_entity_ids"}, "_id = " + dayPlannerLocalId, null, null, null, null);

            if (cursor.moveToNext()) {
                String entityIds = cursor.getString(0);
                if (!TextUtils.isEmpty(entityIds)) {
                    String activeEntityIds = customEntityDao.getActiveIdsAsString(entityIds);
                    // Splitting an empty string yields one empty element, so the split length
                    // alone would report 1.
                    String[] allEntityIds = activeEntityIds.split(",");
                    // This emptiness check turns that case into 0; otherwise "3,8" gives a count
                    // of 2.
                    if (activeEntityIds != null && !TextUtils.isEmpty(activeEntityIds)) {
                        count = allEntityIds.length;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts the active customers listed on a plan, deleted or not, with the same empty-list
     * handling as countCustomEntities.
     */
    public int countCustomers(long dayPlannerLocalId) {
        int count = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.query("day_planners", new String[]{"local_customer_ids"}, "_id = " + dayPlannerLocalId, null, null, null, null);

            if (cursor.moveToNext()) {
                String allCustIds = cursor.getString(0);
                if (!TextUtils.isEmpty(allCustIds)) {
                    String custIds = customerRepository.getActiveCustomerIds(allCustIds);
                    String[] allCustomerCount = custIds.split(",");
                    // Splitting "" gives length 1, so an empty active list must be checked
                    // separately to keep the count at 0.
                    if (allCustomerCount != null && !TextUtils.isEmpty(custIds)) {
                        count = allCustomerCount.length;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null when the plan is missing, soft-deleted or has a NULL date.
     */
    public Date getDate(Long dayPlanLocalId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Date date = null;
        try {
            cursor = db.query("day_planners", new String[]{"date"}, "_id = " + dayPlanLocalId + " AND deleted != 'true'", null, null, null, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                date = AppUtils.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return date;
    }

    /**
     * Returns the full row, including soft-deleted plans, or null if no row has that id.
     */
    public DayPlanner getDayPlannerById(Long dayPlanLocalId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "_id = " + dayPlanLocalId, null, null, null, null);
            if (cursor.moveToNext()) {
                DayPlanner dayPlanner = new DayPlanner();
                dayPlanner.fillFromCursor(cursor);
                return dayPlanner;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row with that remote id, including soft-deleted plans, or null.
     */
    public DayPlanner getDayPlannerByRemoteId(long remoteDayPlanId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "remote_id = " + remoteDayPlanId, null, null, null, null);
            if (cursor.moveToNext()) {
                DayPlanner dayPlanner = new DayPlanner();
                dayPlanner.fillFromCursor(cursor);
                return dayPlanner;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the raw stored list without filtering out inactive customers; null if the plan is
     * missing or the column is NULL.
     */
    public String getCustomerIds(long dayPlanId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "day_planners",
                    new String[]{"local_customer_ids"},
                    "_id = " + dayPlanId, null, null, null, null
            );
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns dirty plans modified at or before the timestamp, oldest modification first, for
     * sending to the server.
     */
    public List<DayPlanner> getDirtyDayPlanners(String timestamp) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<DayPlanner> dayPlanners = null;
        try {
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
                    "dirty = 'true' AND local_modified_time <= ?", new String[]{timestamp}, null, null, "local_modified_time");
            // The list is created only when rows exist, so the method returns null rather than an
            // empty list when nothing matches.
            if (cursor.getCount() > 0)
                dayPlanners = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DayPlanner dayPlanner = new DayPlanner();
                dayPlanner.fillFromCursor(cursor);
                dayPlanners.add(dayPlanner);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dayPlanners;
    }

    /**
     * Same filter as getDirtyDayPlanners, but returns only the row count.
     */
    public int countDirtyDayPlanners(String timestamp) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
                    "dirty = 'true' AND local_modified_time <= ?", new String[]{timestamp}, null, null, "local_modified_time");

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects the distinct customer ids from plans dated from today through thirty days ahead,
     * both ends inclusive, deleted plans included.
     */
    public HashSet<String> getCustomerIdsNext30Days() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        HashSet<String> customerIdsList = new HashSet<>();
        try {
            // group_concat is an aggregate, so the query yields exactly one row that holds all
            // lists joined with commas.
            cursor = db.rawQuery("SELECT group_concat(d.local_customer_ids) FROM " +
                    "day_planners d WHERE d.local_customer_ids IS NOT NULL AND d.date BETWEEN date('now') AND date('now', '30 days')", null);

            while (cursor.moveToNext()) {
                // With no matching plans the aggregate is NULL, and the empty set is returned at
                // once.
                if (cursor.isNull(0)) {
                    return customerIdsList;
                }
                String custIdStr = cursor.getString(0);
                String[] custIdStrArray = custIdStr.split(",");
                if (custIdStrArray != null) {
                    for (String id : custIdStrArray) {
                        // The HashSet drops ids repeated across plans; ids are not trimmed, so "
                        // 5" and "5" stay distinct.
                        customerIdsList.add(id);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIdsList;
    }

    /**
     * Returns the highest `_id` among active plans on that date, or null.
     */
    public Long getLatestIdByDate(String date) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM day_planners WHERE date = ? AND deleted !='true'  ORDER BY _id DESC", new String[]{date});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks for an active local plan on the JSON object's date that has no remote id yet; returns
     * null if the JSON has no date, is flagged deleted, or no such row exists.
     */
    public DayPlanner getDayPlannerFromJson(JSONObject dayPlannerJSON) {
        String date = AppUtils.getJsonString(dayPlannerJSON, "date");
        // The deleted flag is read twice because the helper can return null, and only an explicit
        // true rejects the object.
        if (date == null || (AppUtils.getJsonBoolean(dayPlannerJSON, "deleted") != null && AppUtils.getJsonBoolean(dayPlannerJSON, "deleted"))) {
            return null;
        }
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "date = ? AND deleted != 'true'", new String[]{date}, null, null, null);
            while (cursor.moveToNext()) {
                DayPlanner dayPlanner = new DayPlanner();
                dayPlanner.fillFromCursor(cursor);
                // Rows that already have a remote id are skipped, and the first row without one is
                // returned.
                if (dayPlanner.getRemoteId() == null) {
                    return dayPlanner;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts non-deleted plans created before the timestamp and modified after it, which excludes
     * plans created after it.
     */
    public int countLocallyActiveOn(Date timestamp) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String timestampStr = DateUtils2.toTimestamp(timestamp);
        Cursor cursor = null;
        try {
            // Both bounds are strict string comparisons, so a plan created or modified exactly at
            // the timestamp is not counted.
            String sql = "SELECT COUNT(_id)" +
                    " FROM day_planners" +
                    " WHERE (deleted = 'false' OR deleted IS NULL) " +
                    "AND local_created_time < '" + timestampStr + "' " +
                    "AND local_modified_time > '" + timestampStr + "'";
            cursor = db.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the remote id, or null when the row is missing or its remote id is NULL.
     */
    public Long getRemoteId(Long dayPlanLocalId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM day_planners WHERE _id = " + dayPlanLocalId, null);
            if (cursor.moveToNext()) {
                // Without the NULL check, getLong would return 0 for a NULL column.
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same as getCustomerIdsForDate with today's date: the newest active plan's list, or "".
     */
    public String getTodayCustomerIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String todayDate = AppUtils.formatDate(Calendar.getInstance().getTime());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_customer_ids" +
                    " FROM day_planners" +
                    " WHERE date = '" + todayDate + "' " +
                    "AND deleted != 'true' " +
                    "ORDER BY _id DESC", null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Alias for countNewDayPlanners.
     */
    public int countNewDayPlans(Date timestamp) {
        return countNewDayPlanners(timestamp);
    }

    /**
     * Alias for countLocallyActiveOn, so "updated" here means created before the timestamp and
     * modified after it.
     */
    public int countUpdatedDayPlans(Date timestamp) {
        return countLocallyActiveOn(timestamp);
    }

    /**
     * Delegates to DayPlanCustomerDao; nothing is read from day_planners here.
     */
    public DayplanCustomerStatus findByDayPlanAndCustomer(Long localDayplanId, Long localCustomerId) {
        return DayPlanCustomerDao.getInstance(context).findByDayPlanAndCustomer(localDayplanId, localCustomerId);
    }
}
