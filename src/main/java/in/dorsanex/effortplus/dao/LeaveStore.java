/*
 * Stores leave records in the local SQLite "leaves" table and answers the counts, lookups and date
 * checks the app needs about them. Each leave has a local _id and, once known to the server, a
 * remote_id; the dirty and deleted text flags mark what still has to be sent back. cancelLeave and
 * upsertLeave write rows, while getPendingCreates, getPendingDeletionRemoteIds and getDirtyBefore
 * pick out the rows still to upload. Writes go through the shared database and most reads through
 * getDatabase, and every read closes its cursor in a finally block.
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
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.common.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeaveStore {

    /**
     * Created by the first getInstance call and kept for the life of the process, so the Context
     * passed then is the one every later query uses.
     */
    private static LeaveStore instance;
    private Context context;

    private LeaveStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static LeaveStore getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveStore(context);
        }
        return instance;
    }

    /**
     * Counts matching rows rather than fetching one, so a COUNT of zero gives false without any
     * null check.
     */
    public boolean existsWithRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns how many of the employee's leaves in leaves_view overlap the span from startTime to
     * endTime, skipping excludeLeaveId, rejected rows (status 2) and cancelled ones. Two ranges
     * overlap when each starts no later than the other ends.
     */
    public int countOverlapping(String startTime, String endTime, long excludeLeaveId, String empId, int fromHalfDay, int toHalfDay) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String originalstrtTime = " ? ";
        String originalendTime = " ? ";
        String startArg = startTime + " ";
        String endArg = endTime + " ";

        // A second-half start (fromHalfDay 2) moves the compared start forward twelve hours, so a
        // start at midnight is tested as noon of that day. A leave ending at that morning then no
        // longer counts as overlapping.
        if (fromHalfDay == 2) {
            originalstrtTime = "(datetime(? , '12 hours'))";
            startArg = String.valueOf(startTime);
        }

        // A first-half end (toHalfDay 1) moves the compared end back twelve hours, so only leaves
        // that start by noon of the previous day still overlap.
        if (toHalfDay == 1) {
            originalendTime = "(datetime(? , '-12 hours'))";
            endArg = String.valueOf(endTime);
        }

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(" SELECT COUNT ( _id )as count FROM leaves_view WHERE  ( (start_time <= " +
                    originalendTime + " AND end_time >= " + originalstrtTime + " ) AND status != 2 AND cancelled = 'false' AND  _id != " + excludeLeaveId + " AND emp_id = ? ) ",
                    new String[]{endArg, startArg, String.valueOf(empId)});
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("count"));
            }
            return cursor.getInt(cursor.getColumnIndex("count"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes a leave, either as a new row or over the stored one. It stamps both local times with
     * now, tries an insert that yields -1 on conflict, and otherwise updates by local id or,
     * failing that, by remote id. A non-empty lastModifiedTimeOnServer limits the update to rows
     * last changed locally before that time, so a newer local edit is not overwritten. If no
     * branch matches, nothing is written.
     */
    public synchronized void upsertLeave(Leave leave, String lastModifiedTimeOnServer) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String condition = "";
        String[] conditionArgs = null;
        // An empty or null time leaves condition empty and conditionArgs null, so the update has
        // no time guard.
        if (!android.text.TextUtils.isEmpty(lastModifiedTimeOnServer)) {
            condition = " AND local_modification_time < ?";
            conditionArgs = new String[]{lastModifiedTimeOnServer};
        }
        Date now = new Date();
        leave.setLocalCreationTime(now);
        leave.setLocalModificationTime(now);
        // insert is ignored on conflict; the existing row is updated instead
        long rowId = database.insertWithOnConflict("leaves", null, leave.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // A successful insert only counts when the leave had no id or the new row id equals it.
        // Otherwise the row is treated as already present and the update branches are tried.
        if (rowId != -1
                && (leave.getId() == null || AppUtils.isSameId(leave.getId(), rowId))) {
            leave.setId(rowId);
        } else if (leave.getId() != null && existsWithLocalId(leave.getId())) {
            leave.setLocalModificationTime(new Date());
            // The creation time is read back from the stored row so the update keeps the original
            // value and not the now set above. getPendingCreates and the other queries order by
            // this value.
            leave.setLocalCreationTime(getLocalCreationTime(leave.getId()));
            database.update("leaves", leave.toContentValues(null), "_id = " + leave.getId() + condition, conditionArgs);
        } else if (leave.getRemoteId() != null && existsWithRemoteId(leave.getRemoteId())) {
            leave.setLocalModificationTime(new Date());
            leave.setLocalCreationTime(getLocalCreationTimeByRemoteId(leave.getRemoteId()));
            database.update("leaves", leave.toContentValues(null), "remote_id = " + leave.getRemoteId() + condition, conditionArgs);
        }
    }


    /**
     * Marks the leave with this remote id deleted or not on the shared database and clears its
     * dirty flag, so the change is not queued for upload.
     */
    public void setLeaveDeleted(Long remoteId, boolean deleted) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        setLeaveDeletedIn(remoteId, deleted, database);
    }

    public void setLeaveDeletedIn(Long remoteId, boolean deleted, DatabaseWrapper database) {
        // Concatenating the boolean yields the text 'true' or 'false', the same form the other
        // queries compare the deleted and dirty columns against.
        database.execSql("UPDATE leaves SET deleted = '" + deleted + "', dirty = 'false' WHERE remote_id = " + remoteId);
    }

    /**
     * Does nothing if no row has this id. A leave the server already knows is kept, flagged
     * cancelled, deleted and dirty, so getPendingDeletionRemoteIds reports it for the server. A
     * leave that exists only on this device is removed outright.
     */
    public synchronized void cancelLeave(long leaveId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();

        Leave leave = findById(leaveId);
        if (leave == null) {
            return;
        }

        if (leave.getRemoteId() != null) {// Leave already exists on the server, mark it cancelled and deleted
            leave.setCancelled(true);
            leave.setDeleted(true);
            leave.setDirty(true);
            // Null is passed so the update has no modification-time guard and always applies to
            // the existing row.
            upsertLeave(leave, null);
        } else {// this leave was created on the device only, we can delete it locally
            deleteLeaveRecord(leave.getId(), "deleting leave as it has no remote id and cancelled");
        }
    }


    public synchronized void deleteLeaveRecord(long leaveId, String reason) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        // The remote id is read before the delete because the row is gone afterwards. The deletion
        // is then recorded only if a row was actually removed.
        Long remoteId = getRemoteId(leaveId);
        int affectedRows = database.delete("leaves", "_id = ?", new String[]{leaveId + ""});
        if (affectedRows > 0) {
            AppUtils.recordDeletion(context, "Leaves Deletion", leaveId, remoteId, reason);
        }
    }

    /**
     * Lists unsent leaves (no remote_id, not deleted) created at or before maxTime, oldest first.
     * It returns null, not an empty list, when nothing matches.
     */
    public List<Leave> getPendingCreates(String maxTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Leave> leaves = null;
        try {
            cursor = database.query("leaves", EffortProvider.LeaveColumns.PROJECTION, "remote_id IS NULL AND deleted = 'false'  AND local_creation_time<=?", new String[]{String.valueOf(maxTime)}, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                leaves = new ArrayList<Leave>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Leave leave = new Leave();
                leave.fromCursor(cursor);
                leaves.add(leave);
            }
            return leaves;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gives the remote ids of leaves deleted locally but not yet reported (dirty and deleted),
     * last modified at or before the given time and ordered by creation time. It returns null when
     * nothing matches.
     */
    public List<Long> getPendingDeletionRemoteIds(String tillLocalModificationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> list = null;
        try {
            cursor = database.query("leaves", new String[]{"remote_id"}, "remote_id IS NOT NULL AND dirty = 'true' AND deleted = 'true' AND local_modification_time<=?", new String[]{String.valueOf(tillLocalModificationTime)}, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                list = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                long remoteId = cursor.getLong(0);
                list.add(remoteId);
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Tests in SQL whether date falls between datetime(startTime) and datetime(endTime), comparing
     * the text values. otherDate takes no part in the result. A null comparison, such as when
     * datetime cannot parse an argument, gives false.
     */
    public boolean isDateInRange(String otherDate, String date, String startTime, String endTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            String query = "SELECT ? >= datetime(?) AND ?<= datetime(?)";
            cursor = database.rawQuery(query, new String[]{String.valueOf(date), String.valueOf(startTime), String.valueOf(date), String.valueOf(endTime)});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches the given value against the local _id column and returns that row's from_half_day.
     * It returns null when there is no such row or the value is null.
     */
    public Integer getFromHalfDay(Long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore mSettings = SettingsStore.getInstance(context);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT from_half_day FROM leaves " +
                    "WHERE _id = " + remoteId + " AND from_half_day IS NOT NULL ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Expects the row to exist. The first column of the single-row result is the stored end_time
     * text.
     */
    public String getEndTime(long id){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT end_time FROM leaves WHERE _id = " + id;
            cursor = database.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row has this local id.
     */
    public Leave findById(long leaveId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            Leave leave = null;
            cursor = database.query("leaves", EffortProvider.LeaveColumns.PROJECTION, "_id = " + leaveId, null, null, null, null);
            if (cursor.moveToNext()) {
                leave = new Leave();
                leave.fromCursor(cursor);
            }
            return leave;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row has this remote id.
     */
    public Leave findByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            Leave leave = null;
            cursor = database.query("leaves", EffortProvider.LeaveColumns.PROJECTION, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                leave = new Leave();
                leave.fromCursor(cursor);
            }
            return leave;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts undeleted leaves of other employees that still have status 0, taking the current
     * employee id from SettingsStore.getEmployeeId. Rows with a null emp_id are excluded.
     */
    public int countOthersPending() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore mSettings = SettingsStore.getInstance(context);
        Long employeeId = mSettings.getEmployeeId();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves "
                    + "WHERE emp_id IS NOT NULL AND emp_id <> " + employeeId + " AND status = 0 AND deleted = 'false'", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Counts undeleted leaves of other employees whose status is neither 1 nor 2. Here the
     * employee id is read as a string setting and placed into the SQL as it is.
     */
    public int countOthersActive() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore mSettings = SettingsStore.getInstance(context);
        String employeeId = mSettings.getString("employeeId");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves "
                    + "WHERE emp_id IS NOT NULL AND emp_id != " + employeeId + " AND (status != 1 AND status != 2) AND deleted = 'false'", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * upsertLeave uses this to carry a row's first creation time across an update. The row must
     * exist, and DateUtils2 parses the stored text.
     */
    public Date getLocalCreationTime(long leaveId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM leaves WHERE _id = " + leaveId, null);
            cursor.moveToNext();
            return DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as getLocalCreationTime but looks the row up by remote_id, which is the key for the
     * update-by-remote-id branch of upsertLeave.
     */
    public Date getLocalCreationTimeByRemoteId(long leaveRemoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM leaves WHERE remote_id = " + leaveRemoteId, null);
            cursor.moveToNext();
            return DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns leaves known to the server with local edits not yet sent (dirty), changed at or
     * before maxTime, oldest first. No deleted filter is applied, so rows flagged by cancelLeave
     * also appear here. It returns null when nothing matches.
     */
    public List<Leave> getDirtyBefore(String maxTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Leave> leaves = null;
        try {
            cursor = database.query("leaves", EffortProvider.LeaveColumns.PROJECTION, "remote_id IS NOT NULL AND dirty = 'true' AND local_modification_time<=?", new String[]{String.valueOf(maxTime)}, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                leaves = new ArrayList<Leave>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Leave leave = new Leave();
                leave.fromCursor(cursor);
                leaves.add(leave);
            }
            return leaves;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the current employee's undeleted leaves whose status is neither 1 nor 2, the same
     * rule as countOthersActive applied to the employee's own rows.
     */
    public int countOwnActive() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore mSettings = SettingsStore.getInstance(context);
        String employeeId = mSettings.getString("employeeId");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves "
                    + "WHERE emp_id IS NOT NULL AND emp_id = " + employeeId + " AND (status != 1 AND status != 2) AND deleted = 'false'", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null both when the row is missing and when it has no remote_id yet, which is the
     * case for a leave created only on this device.
     */
    public Long getRemoteId(Long leaveId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_id FROM leaves WHERE _id = " + leaveId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the whole days a leave covers, counting both ends. A leave from one day's midnight
     * to midnight two days later gives 2 + 1 = 3, and CAST drops any fractional part. Only rows
     * with status 0 or 1 and the given local _id are counted; otherwise the result is 0.
     */
    public Long getDayCount(Long remoteId, String date, String secondDate, String
            startTime, String endTime, boolean clipEnd, boolean clipStart) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        String field = "CAST(( julianday(end_time) - julianday(start_time) + 1 ) as Integer ) as dateDiff ";
        String[] fieldArgs = null;

        // Only one flag set means only one side of the span is clipped. With clipStart alone,
        // startTime replaces start_time; with clipEnd alone, endTime replaces end_time. Both
        // flags or neither use the stored span.
        if (!clipEnd && clipStart) {
            field = "CAST(( julianday(end_time) - julianday(?) + 1 ) as Integer ) as dateDiff ";
            fieldArgs = new String[]{String.valueOf(startTime)};
        } else if (clipEnd && !clipStart) {
            field = "CAST(( julianday(?) - julianday(start_time) + 1 ) as Integer ) as dateDiff";
            fieldArgs = new String[]{String.valueOf(endTime)};
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT " + field + " FROM leaves " +
                    "WHERE ( _id = " + remoteId + ") AND ( status = 0 OR status = 1 ) ", fieldArgs);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return 0l;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Expects the row to exist. DateUtils2 parses the stored start_time text into a Date.
     */
    public Date getStartTime(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT start_time FROM leaves WHERE _id = " + id, null);
            cursor.moveToNext();
            return DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same query and argument order as isDateInRange. Only date is compared with the
     * span, and otherDate takes no part.
     */
    public boolean isDateInSpan(String date, String otherDate, String startTime, String endTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT ? >= datetime(?) AND ?<= datetime(?)";
            cursor = database.rawQuery(query, new String[]{String.valueOf(date), String.valueOf(startTime), String.valueOf(date), String.valueOf(endTime)});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counterpart of getFromHalfDay for to_half_day: it matches the value against the local _id
     * and returns null for a missing row or a null value.
     */
    public Integer getToHalfDay(Long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore mSettings = SettingsStore.getInstance(context);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT to_half_day FROM leaves " +
                    "WHERE _id = " + remoteId + " AND to_half_day IS NOT NULL ", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row flagged dirty, whatever its deleted or remote_id state.
     */
    public int countDirty() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves WHERE dirty = 'true' ", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the current employee has an undeleted leave with status 0 whose span includes
     * today, compared as text with DateUtils2.currentDate(). An unset employee id falls back to 0.
     */
    public boolean hasPendingLeaveToday() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            SettingsStore mSettings = SettingsStore.getInstance(context);
            Long employeeId = mSettings.getLongOr("employeeId", 0L);

            cursor = database.rawQuery("SELECT COUNT(_id) AS count" +
                    " FROM leaves" +
                    " WHERE (deleted IS NULL OR deleted = 'false') AND status = 0 AND '" + DateUtils2.currentDate() + "' >= start_time AND '" + DateUtils2.currentDate() + "' <= end_time AND emp_id = " + employeeId, null);

            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True if any leave was never uploaded (no remote_id) or was uploaded and then changed locally
     * (dirty).
     */
    public boolean hasUnsynced() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("leaves", new String[]{"COUNT(_id) as count"},
                    "remote_id IS NULL OR (remote_id IS NOT NULL AND dirty = 'true')", null, null, null, null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same check as hasPendingLeaveToday, but for status 1 leaves.
     */
    public boolean hasOngoingLeaveToday() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            SettingsStore mSettings = SettingsStore.getInstance(context);
            Long employeeId = mSettings.getLongOr("employeeId", 0L);

            cursor = database.rawQuery("SELECT COUNT(_id) AS count " + "FROM leaves WHERE (deleted IS NULL OR deleted = 'false') AND status = 1 AND '" + DateUtils2.currentDate() + "' >= start_time AND '" + DateUtils2.currentDate() + "' <= end_time AND emp_id = " + employeeId, null);

            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsWithLocalId(long leaveId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM leaves WHERE _id = " + leaveId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The three methods below are aliases that return the result of hasOngoingLeaveToday,
     * hasPendingLeaveToday and hasUnsynced.
     */
    public boolean hasActiveLeave() {
        return hasOngoingLeaveToday();
    }

    public boolean hasAppliedLeave() {
        return hasPendingLeaveToday();
    }

    public boolean hasDirtyLeaves() {
        return hasUnsynced();
    }
}
