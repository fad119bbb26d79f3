/*
 * Reads and writes employee leave rows and per-employee leave quota rows in the local SQLite
 * database, fetching the database from DatabaseManager on every call. Most leave queries apply the
 * same base filter: status 0 or 1, external_status NULL or not 2, and deleted = 'false'. Day
 * counts are computed in SQL as a julianday difference plus one, cast to an integer and summed
 * over the matching rows. countLeaves, countHalfDayLeaves and getLeaveDaysInRange first ask
 * hasLeaveStartingBetween and hasLeaveEndingBetween how a leave sits in a range, then build a
 * case-specific clause. Quota rows are keyed by local_entity_id together with emp_id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.model.LeaveQuotaMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LeaveDao {

    private static LeaveDao instance;
    private Context appContext;

    private LeaveDao(Context context) {
        this.appContext = context;
    }

    /**
     * Lazily creates the single shared instance. The Context passed on the first call is kept, and
     * the Context passed on any later call is ignored.
     */
    public static LeaveDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveDao(context);
        }
        return instance;
    }

    /**
     * Returns the leaves of one type for one employee that fall in the window and pass the base
     * filter. Returns null, not an empty list, when no row matches.
     */
    public List<Leave> getLeaves(Long leaveType, Long empId, String fromTime, String toTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);
        // If both bounds are empty, the window becomes the current leave year. For current year Y,
        // that is "(Y-1)-12-31 18:30:00" to "Y-12-31 18:29:00". If only one bound is empty, both
        // are used exactly as given.
        if (TextUtils.isEmpty(fromTime) && TextUtils.isEmpty(toTime)) {
            fromTime = "" + (firstDayOfCurrentYear - 1) + "-12-31 18:30:00";
            toTime = "" + firstDayOfCurrentYear + "-12-31 18:29:00";
        }

        // A row matches when its start_time or its end_time lies in the window. BETWEEN compares
        // text here, so the bounds must use the same "yyyy-MM-dd HH:mm:ss" form as the stored
        // times, or the ordering is not chronological.
        String dateCondition = " AND" + " (((start_time BETWEEN '" + fromTime + "' AND '" + toTime + "') AND (end_time BETWEEN '" + fromTime + "' AND '"
            + toTime + "')) OR" + " (end_time BETWEEN '" + fromTime + "' AND '" + toTime + "') OR" + " (start_time BETWEEN '" + fromTime + "' AND '"
            + toTime + "'))";
        Cursor cursor = null;
        List<Leave> leaveList = null;
        try {
            cursor = db.query("leaves", EffortProvider.LeaveColumns.ALL_COLUMNS, "(status = 0 OR status = 1 ) " + dateCondition + " AND leave_type = "
                + leaveType + " AND emp_id = " + empId + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false'", null, null,
                null,
                null);
            // The list is only allocated when rows exist. With zero rows the loop body never runs,
            // and the method returns null.
            if (cursor.getCount() > 0) {
                leaveList = new ArrayList<Leave>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Leave leave = new Leave();
                leave.loadFromCursor(cursor);
                leaveList.add(leave);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return leaveList;
    }

    /**
     * Returns empwise_leave_quota from the first mapping row for this leave type and employee. A
     * missing mapping returns 0.0, so callers cannot tell it apart from a zero quota.
     */
    public double getEmpwiseLeaveQuota(long leaveTypeLocalId, Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("leave_quota_mappings", new String[] {"empwise_leave_quota"},
                "local_entity_id = " + leaveTypeLocalId + " AND emp_id = " + empId, null,
                null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getDouble(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0.0;
    }

    /**
     * Counts rows with _id = leaveId that pass the base filter, have both half-day flags set, and
     * meet a half-day condition. The range check runs up to three times per call, and each check
     * is a separate query.
     */
    public int countLeaves(Long leaveId, Long leaveType, Long empId, String fromDate, String todate) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        // Stays empty when the leave neither starts nor ends inside the range. In that case only
        // the base filter and the non-null half-day checks apply.
        String query = "";

        // When the leave lies fully inside the range, one of four from/to half-day pairs must
        // match: (0,1), (1,1), (2,0) or (2,2).
        if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromDate, todate) && hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            String halfDays = "AND (" + "(from_half_day = 0 " + " AND to_half_day = 1 ) OR " + " ( from_half_day = 1 AND to_half_day = 1 ) OR "
                + "(from_half_day = 2 AND to_half_day = 0 ) OR " + "(from_half_day = 2 AND to_half_day = 2 )" + "" + ")";
            query = query + halfDays;
        } else if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromDate, todate) && !hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            // The leave starts inside the range but ends after it, so only from_half_day is
            // tested.
            query = query + " AND from_half_day = 2 ";
        } else if (hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            // The leave ends inside the range but starts before it, so only to_half_day is tested.
            query = query + " AND to_half_day = 1 ";
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM leaves WHERE deleted = 'false' AND _id = " + leaveId + " AND leave_type = "
                + leaveType + " AND  emp_id = " + empId
                + " AND (status = 0 OR status = 1 ) AND (external_status IS NULL OR external_status !=2 ) AND from_half_day IS NOT NULL  AND to_half_day IS NOT NULL  "
                + query, null);

            // COUNT always yields exactly one row, so the result of moveToNext is not checked
            // before reading column 0.
            cursor.moveToNext();

            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Has the same structure as countLeaves. The difference is the fully-inside case, which
     * accepts only the pair from_half_day = 2 and to_half_day = 1. The other two branches are
     * identical.
     */
    public int countHalfDayLeaves(Long leaveId, Long leaveType, Long empId, String fromDate, String todate) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        String query = "";
        if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromDate, todate) && hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            String halfDays =
                "AND (" + "(from_half_day = 2 AND to_half_day = 1 ) " + "" + ")";
            query = query + halfDays;
        } else if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromDate, todate) && !hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            query = query + " AND from_half_day = 2 ";
        } else if (hasLeaveEndingBetween(leaveId, leaveType, empId, fromDate, todate)) {
            query = query + " AND to_half_day = 1 ";
        }

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM leaves WHERE deleted = 'false' AND _id = " + leaveId + " AND leave_type = "
                + leaveType + " AND  emp_id = " + empId
                + " AND (status = 0 OR status = 1 ) AND (external_status IS NULL OR external_status !=2 ) AND from_half_day IS NOT NULL  AND to_half_day IS NOT NULL  "
                + query, null);

            cursor.moveToNext();

            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns used_quota for the mapping, or null when no mapping exists. getEmpwiseLeaveQuota
     * returns 0.0 in that case instead, so callers must check for null before unboxing.
     */
    public Double getUsedQuota(long leaveTypeLocalId, Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("leave_quota_mappings", new String[] {"used_quota"},
                "local_entity_id = " + leaveTypeLocalId + " AND emp_id = " + empId,
                null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getDouble(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Sums, over the matching rows, the integer part of (end_time minus the leave-year start plus
     * one). For example, an end_time of "Y-01-05 18:30:00" is 5.0 days after "(Y-1)-12-31
     * 18:30:00", which gives 6.
     */
    public long getLeaveDaysSinceYearStart(Long leave, Long leavetype, String time, Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        String startDate = "" + (firstDayOfCurrentYear - 1) + "-12-31 18:30:00";
        String endDate = "" + firstDayOfCurrentYear + "-12-31 18:29:00";

        String dateDiffCalculation = "(SELECT CAST(( julianday(end_time ) - julianday('" + startDate + "')";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                "SELECT SUM( a.dateDiff ) as dateDiff FROM " + dateDiffCalculation
                    + " + 1 ) as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 )  AND _id = " + leave
                    + " AND leave_type = " + leavetype + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ", null);
            // SUM over zero rows returns NULL, and this check turns that into 0.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Sums, over the matching rows, the integer part of (leave-year end minus start_time plus
     * one). For example, a start_time of "Y-12-29 18:29:00" is 2.0 days before "Y-12-31 18:29:00",
     * which gives 3.
     */
    public long getLeaveDaysUntilYearEnd(Long leave, Long leavetype, String time, Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        // The leave year runs from 18:30 on December 31 of last year to 18:29 on December 31 of this year.
        String startDate = "" + (firstDayOfCurrentYear - 1) + "-12-31 18:30:00";
        String endDate = "" + firstDayOfCurrentYear + "-12-31 18:29:00";

        // CAST to INTEGER drops the fractional part, so a difference of 2.4 days plus one becomes
        // 3.
        String dateDiffCalculation = "(SELECT CAST(( julianday('" + endDate + "') - julianday(start_time)";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                "SELECT SUM( a.dateDiff ) as dateDiff FROM " + dateDiffCalculation
                    + " + 1 ) as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 )  AND _id = " + leave
                    + " AND leave_type = " + leavetype + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * The difference uses only fromTime and the leave-year end, not any row column. Each matching
     * row therefore adds the same value, and the result is that value times the row count.
     * leave_type is not filtered here.
     */
    public long getLeaveDaysFrom(Long leaveId, Long leaveType, Long empId, String fromTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        String startDate = "" + (firstDayOfCurrentYear - 1) + "-12-31 18:30:00";
        String endDate = "" + firstDayOfCurrentYear + "-12-31 18:29:00";

        String whereCondition = "";
        // A leaveId of 0 drops the _id filter, so every qualifying leave of the employee is
        // counted.
        if (leaveId != 0) {
            whereCondition = " AND _id = " + leaveId;
        }

        String dateDiffCalculation = "(SELECT CAST(( julianday('" + endDate + "') - julianday('" + fromTime + "')";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + dateDiffCalculation
                    + " + 1 ) as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + whereCondition
                    + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Mirrors getLeaveDaysFrom, using toTime minus the leave-year start. The per-row value is
     * likewise constant and multiplied by the number of matching rows.
     */
    public long getLeaveDaysTo(Long leaveId, Long leaveType, Long empId, String toTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        String startDate = "" + (firstDayOfCurrentYear - 1) + "-12-31 18:30:00";
        String endDate = "" + firstDayOfCurrentYear + "-12-31 18:29:00";

        String whereCondition = "";
        if (leaveId != 0) {
            whereCondition = " AND _id = " + leaveId;
        }

        String dateDiffCalculation = "(SELECT CAST(( julianday('" + toTime + "') - julianday('" + startDate + "')";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + dateDiffCalculation
                    + " + 1 ) as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + whereCondition
                    + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Returns the days of one leave that fall inside [fromTime, toTime]. The leave's own
     * start_time and end_time are clipped to the range bounds according to which ends lie inside
     * it.
     */
    public Long getLeaveDaysInRange(Long leaveId, Long leaveType, Long empId, String fromTime, String toTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();

        Calendar calendar = Calendar.getInstance();
        int firstDayOfCurrentYear = calendar.get(Calendar.YEAR);

        String whereCondition = "";
        String dateDiffCalculation = "";

        // Fully inside the range: end_time minus start_time plus one. For example, a leave from
        // day 3 09:00 to day 5 09:00 counts as 3 days.
        if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromTime, toTime) && hasLeaveEndingBetween(leaveId, leaveType, empId, fromTime, toTime)) {
            // The condition ends with a trailing "AND ", which the "_id = ..." term added in the
            // query completes.
            whereCondition = " AND (start_time BETWEEN '" + fromTime + "' AND '" + toTime + "') AND (end_time BETWEEN '" + fromTime + "' AND '" + toTime
                + "') AND  ";
            dateDiffCalculation = "(SELECT CAST(( julianday(end_time ) - julianday( start_time)";
        } else if (hasLeaveStartingBetween(leaveId, leaveType, empId, fromTime, toTime) && !hasLeaveEndingBetween(leaveId, leaveType, empId, fromTime, toTime)) {
            // Starts inside the range and ends after it: the range end is used in place of
            // end_time.
            whereCondition = " AND (start_time BETWEEN '" + fromTime + "' AND '" + toTime + "') AND  ";
            dateDiffCalculation = "(SELECT CAST(( julianday('" + toTime + "') - julianday(start_time)";
        } else if (hasLeaveEndingBetween(leaveId, leaveType, empId, fromTime, toTime)) {
            // Ends inside the range and starts before it: the range start is used in place of
            // start_time.
            whereCondition = " AND (end_time BETWEEN '" + fromTime + "' AND '" + toTime + "') AND  ";
            dateDiffCalculation = "(SELECT CAST(( julianday(end_time ) - julianday('" + fromTime + "')";
        } else {
            // Neither end lies in the range, so the method returns 0 without running the sum
            // query.
            return 0L;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM(a.dateDiff ) as dateDiff FROM " + dateDiffCalculation
                + " + 1 ) as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + whereCondition + "_id = "
                + leaveId + " AND leave_type = " + leaveType + " AND emp_id = " + empId
                + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0L;
    }

    /**
     * True when this leave of this type and employee has a start_time inside the range. No status,
     * external_status or deleted filter is applied here, unlike the count queries that call it.
     */
    public boolean hasLeaveStartingBetween(Long leaveId, Long leaveType, Long empId, String startTime, String endTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM leaves WHERE start_time BETWEEN '" + startTime
                    + "' AND '" + endTime + "' AND _id = " + leaveId + " AND leave_type = " + leaveType + " AND emp_id = " + empId, null);

            cursor.moveToNext();

            if (cursor.getLong(0) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as hasLeaveStartingBetween, but it tests end_time. It also applies no status or deleted
     * filter.
     */
    public boolean hasLeaveEndingBetween(Long leaveId, Long leaveType, Long empId, String startTime, String endTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM leaves WHERE end_time BETWEEN '" + startTime
                    + "' AND '"
                    + endTime + "' AND _id = " + leaveId + " AND leave_type = " + leaveType + " AND emp_id = " + empId, null);

            cursor.moveToNext();

            if (cursor.getLong(0) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one quota mapping exists for this leave type and employee.
     */
    public boolean hasQuotaMapping(long leaveTypeLocalId, long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(local_entity_id) AS count FROM leave_quota_mappings WHERE local_entity_id = " + leaveTypeLocalId
                + " AND emp_id = " + empId, null);

            if (!cursor.moveToNext()) {
                return false;
            }

            if (cursor.getLong(0) > 0) {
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
     * Inserts a quota mapping, or updates the existing row for the same local_entity_id and
     * emp_id. It is synchronized on the singleton and writes through the shared database.
     */
    public synchronized void saveQuotaMapping(LeaveQuotaMapping leaveQuotaMapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getSharedDatabase();
        // Fills in the local id from the entity id through EntityDao when only the server-side
        // entity id is set.
        if (leaveQuotaMapping.getLocalEntityId() == null && leaveQuotaMapping.getEntityId() != null) {
            leaveQuotaMapping.setLocalEntityId(EntityDao.getInstance(appContext).getLocalId(leaveQuotaMapping.getEntityId()));
        }
        // With CONFLICT_IGNORE, a conflicting insert is skipped and -1 is returned instead of an
        // error being thrown.
        long id =
            db.insertWithOnConflict("leave_quota_mappings", null, leaveQuotaMapping.getContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The call ends here when the insert succeeded and either there is no local id or the new
        // row id equals it.
        if (id != -1 && (leaveQuotaMapping.getLocalEntityId() == null || AppUtils.areEqual(leaveQuotaMapping.getLocalEntityId(), id))) {
            return;
        }
        // Any other case updates by local id and employee, provided such a row exists. If the
        // local id is still null after an ignored insert, nothing is written.
        if (leaveQuotaMapping.getLocalEntityId() != null && hasQuotaMapping(leaveQuotaMapping.getLocalEntityId(), leaveQuotaMapping.getEmpId())) {
            String whereClause =
                "local_entity_id = " + leaveQuotaMapping.getLocalEntityId() + " AND emp_id = " + leaveQuotaMapping.getEmpId();
            db.update("leave_quota_mappings", leaveQuotaMapping.getContentValues(null), whereClause, null);
        }
    }
}
