/*
 * Keeps visit records in the check_in_check_out_locations table, one row per visit, keyed by a
 * local _id and, once synced, a server remote_id. Reads use getDatabase, while save, deleteById
 * and deleteOldRecords use getSharedDatabase and are synchronized on the one instance. The
 * check-in and check-out positions are rows in locations, linked by for_id and purpose. For that
 * reason deleteById removes them with the visit, and the sync queries reach them through
 * queryJoinedLocations. save chooses between insert, update by local id and update by remote id.
 * deleteOldRecords prunes synced, clean, old rows but keeps the newest row of each customer.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.common.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class CheckInLocationDao {
    private Context context;
    /**
     * Holds whichever context was passed on the first getInstance call; later calls reuse it.
     */
    private static CheckInLocationDao instance;

    public CheckInLocationDao(Context context){
        this.context = context;
    }

    /**
     * After the first call the same object is returned and the context argument is ignored.
     */
    public static  CheckInLocationDao getInstance(Context context){
        if(instance == null){
            instance = new CheckInLocationDao(context);
        }
        return instance;
    }

    /**
     * Returns false only when the restriction setting is on, forcing is off, the customer has a
     * checked-out visit, and that check-out is no older than the configured wait. Example: a
     * setting of 15 gives 900000 ms, so a check-out made 10 minutes ago (600000 ms) gives false.
     */
    public boolean canCheckInAfterPreviousCheckOut(Long customerId){
        SettingsStore store = SettingsStore.getInstance(context);
        boolean canCheckIn = false;
        // The setting is multiplied by 60000, so it is read as minutes; the int product is widened
        // to long before multiplying by the stored value.
        long durationForRestrictingCheckIn = 60 * 1000 * store.getLongOr("durationForRestictingCheckIn",0L);
        boolean restrictCheckInBasedOnPreviousCheckOut = store.getBoolean("restrictCheckInBasedOnPreviousCheckOut",false);
        boolean allowForceCheckInBasedOnPreviousCheckOut = store.getBoolean("allowForceCheckInBasedOnPreviousCheckOut",false);
        CheckInCheckOutLocation checkInCheckOutLocation = getLatestCheckedOutByCustomer(customerId);
        // Any one of these lets the check-in through without looking at the check-out time.
        if(allowForceCheckInBasedOnPreviousCheckOut || checkInCheckOutLocation == null || !restrictCheckInBasedOnPreviousCheckOut){
            canCheckIn = true;
        }else{
            Date time = checkInCheckOutLocation.getCheckOutTime();
            Date date = new Date();
            // The comparison is strict, so a gap exactly equal to the wait still blocks the
            // check-in.
            if(date.getTime() - time.getTime() >durationForRestrictingCheckIn){
                canCheckIn = true;
            }
        }
        return canCheckIn;
    }

    /**
     * Returns how many rows matched the filter, and each of them is removed through deleteById. As
     * a result, their linked location rows are deleted and each deletion is logged as well.
     */
    public synchronized int deleteOldRecords() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // A row qualifies only if it is synced, not dirty, checked out and last modified before
        // the cutoff, and it is not the newest visit of its customer.
        String where = "remote_id IS NOT NULL AND check_out_time < ? "
                + " AND dirty = ?"
                + " AND location_modified_time < ?"
                + " AND check_out_time IS NOT NULL"
                + " AND _id NOT IN("+ getLatestIdsPerCustomer() +")";
        Cursor cursor = null;
        // The same cutoff string is bound to both the check-out and the modified-time comparisons,
        // and is compared as text against the stored values.
        String cutoffTime = DateUtils2.getPastDateTime(3);
        try {
            cursor = db.query(
                    "check_in_check_out_locations",
                    new String[]{
                            "_id"
                    },
                    where,
                    new String[]{
                            cutoffTime,
                            "false",
                            cutoffTime
                    },
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                Long localId = cursor.getLong(0);
                // Each row goes through deleteById instead of one bulk delete, so the location
                // rows for purposes 140 and 150 are also removed.
                deleteById(localId,"Deleting because Cleaning old records");
            }
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the linked check-in and check-out location rows first, then the visit row. A
     * deletion is logged only when a visit row was actually removed.
     */
    public  synchronized void deleteById(Long localId,String reason){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // 140 = check-in location, 150 = check-out location
        LocationsDao.getInstance(context).deleteByPurposeAndId(140, localId);
        LocationsDao.getInstance(context).deleteByPurposeAndId(150, localId);
        String tableName = "check_in_check_out_locations";
        final String where = "_id = ?";
        final String[] args = {"" + localId};
        // The remote id is read before the delete because afterwards the row no longer exists and
        // the log would get null.
        Long remoteId = getRemoteId(localId);
        int deleted = db.delete(tableName, where, args);
        if (deleted > 0) {
            AppUtils.logRecordDeletion(context, "Check in check out record deletion",localId, remoteId, reason);
        }
    }

    /**
     * Returns the newest (highest _id) visit of the customer that is checked in but not yet
     * checked out, or null. A null customerId produces "= null", which matches no row.
     */
    public CheckInCheckOutLocation getOpenRecordByCustomer(Long customerId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CheckInCheckOutLocation item;
        String where = "local_customer_id = " + customerId
                + " AND check_out_time IS NULL"
                + " AND check_in_time IS NOT NULL";
        Cursor cursor = null;
        try{
            cursor = db.query(
                    "check_in_check_out_locations",
                    EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS,
                    where,
                    null,
                    null,
                    null,
                    "_id DESC");
            // Only the first row of the descending order is used, so older open visits are
            // ignored.
            if(cursor.moveToNext()){
                item = new CheckInCheckOutLocation();
                item.loadFromCursor(cursor);
            }else{
                return null;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns the row with this local id, or null when none exists.
     */
    public CheckInCheckOutLocation getById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CheckInCheckOutLocation item;
        String where = "_id = " + id;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "check_in_check_out_locations",
                    EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS,
                    where,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) {
                item = new CheckInCheckOutLocation();
                item.loadFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * BETWEEN includes both ends and compares text, so the bounds must use the same format as the
     * stored check_in_time.
     */
    public int countCheckedInBetween(String startingTime,String endingTime){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String selectQuery = "SELECT"
                + " COUNT(*) AS count"
                + " FROM check_in_check_out_locations"
                + " WHERE check_in_time IS NOT NULL"
                + " AND check_in_time BETWEEN '" + startingTime + "' AND '" + endingTime + "'";
        try {
            cursor = db.rawQuery(selectQuery, null);
            // COUNT always yields one row, so moving to it is enough even when nothing matches.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes a comma-separated id list and returns, again comma-joined, only those ids that have at
     * least one visit. Example: given "4,7,9" where only 7 has visits, it returns "7". When none
     * match it returns an empty string.
     */
    public String getCustomerIdsIn(String localCustomerIds){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> localCustomerId = new ArrayList<>();
        String selectQuery = "SELECT DISTINCT(local_customer_id)"
                + " FROM check_in_check_out_locations"
                + " WHERE local_customer_id IN(" + localCustomerIds + ")";
        try {
            cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                localCustomerId.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localCustomerId.size()>0?TextUtils.join(",",localCustomerId):"";
    }

    /**
     * Returns the first row carrying this server id, or null.
     */
    public CheckInCheckOutLocation getByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CheckInCheckOutLocation item;
        String where = "remote_id = " + remoteId;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "check_in_check_out_locations",
                    EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS,
                    where,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) {
                item = new CheckInCheckOutLocation();
                item.loadFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns the customer's checked-out visit with the highest _id, or null. The order is by
     * insertion id, not by check_out_time.
     */
    public CheckInCheckOutLocation getLatestCheckedOutByCustomer(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        CheckInCheckOutLocation item;
        String where = "local_customer_id = " + customerId
        + " AND check_out_time IS NOT NULL";
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "check_in_check_out_locations",
                    EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS,
                    where,
                    null,
                    null,
                    null,
                    "_id DESC");
            if (cursor.moveToNext()) {
                item = new CheckInCheckOutLocation();
                item.loadFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Counts visits with a customer whose check_in_time lies between the local start of the
     * current month and the local time now. SQLite's datetime gives text like 2000-01-01 00:00:00,
     * so the stored times must sort in that form.
     */
    public int countCheckInsThisMonth(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String selectQuery = "SELECT"
                + " COUNT(_id) AS count"
                + " FROM check_in_check_out_locations"
                + " WHERE check_in_time IS NOT NULL"
                + " AND check_in_time" + " BETWEEN datetime('now','localtime','start of month')"
                + " AND  datetime('now','localtime')"
                + " AND local_customer_id IS NOT NULL";
        try {
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

    }

    /**
     * Uses the caller's database handle, so it can run on any connection the caller already holds.
     * It returns the newest visit id of the customer, whether open or closed, or null when the
     * customer has none.
     */
    public Long queryLatestIdByCustomer(DatabaseWrapper db, Long customerId) {
        Cursor cursor = null;
        String where = "local_customer_id = " + (customerId);
        try {
            cursor = db.query(
                    "check_in_check_out_locations",
                    new String[]{"_id"},
                    where,
                    null,
                    null,
                    null,
                    "_id DESC");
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
     * Same lookup as queryLatestIdByCustomer, run on the read database.
     */
    public Long getLatestIdByCustomer(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryLatestIdByCustomer(db, customerId);
    }

    /**
     * One _id per customer that exists in customers, joined into a comma-separated string. The
     * ORDER BY applies after grouping; MAX yields the highest _id of each group.
     */
    public String getLatestIdsPerCustomer(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> localIds = new ArrayList<>();
        String selectQuery = "SELECT MAX(check_in_check_out_locations._id)"
                + " FROM check_in_check_out_locations"
                + " JOIN customers"
                + " ON check_in_check_out_locations.local_customer_id = " + "customers._id"
                + " GROUP BY customers._id"
                + " ORDER BY check_in_check_out_locations._id DESC ";
        try{
            cursor = db.rawQuery(selectQuery,null);
            while (cursor.moveToNext()) {
                localIds.add(cursor.getLong(0));
            }
        }finally {
            if(cursor != null){
              cursor.close();
            }
        }
        return  localIds.size()>0?TextUtils.join(",",localIds):"";
    }

    /**
     * COUNT returns one row even for a missing id, so the result is read directly and tested for a
     * value above zero.
     */
    public boolean existsById(Long localId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        boolean exists = false;
        String query = "SELECT COUNT(_id) AS count"
                + " FROM check_in_check_out_locations"
                + " WHERE _id = " + localId;
        try{

            cursor = db.rawQuery(query,null);
            cursor.moveToNext();
            if(cursor.getLong(0)>0){
                exists = true;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns the local _id for a server id, or null when no row has it.
     */
    public Long getIdByRemoteId (Long remoteId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String where = "remote_id = " + remoteId;
        try{
            cursor = db.query(
                    "check_in_check_out_locations",
                    new String[]{"_id"},
                    where,
                    null,
                    null,
                    null,
                    null);
            if(cursor.moveToNext()){
                return cursor.getLong(0);
            }
        }finally {
            if(cursor != null){
              cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null both when the row is missing and when its remote_id is still NULL, that is,
     * when it has not been synced.
     */
    public Long getRemoteId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT remote_id"
                + " FROM check_in_check_out_locations"
                + " WHERE _id = " + localId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Unlike getRemoteId, this does not check isNull, so it returns null only when no row has this
     * _id.
     */
    public Long getRemoteIdOf(Long localId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String where = "_id = " + localId;
        try{
            cursor = db.query("check_in_check_out_locations",
                    new String[]{"remote_id"},
                    where,
                    null,
                    null,
                    null,
                    null);
            if(cursor.moveToNext()){
                return cursor.getLong(0);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Compares the stored UTC check-in time, turned to device local time, against today's local
     * date.
     */
    public HashSet<String> getCustomerIdsCheckedInToday(){
        HashSet<String> customerIds = new HashSet<>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT local_customer_id"
                + " FROM check_in_check_out_locations"
                + " WHERE check_in_time IS NOT NULL"
                + " AND date(check_in_time,'localtime')" + " = date('now','localtime')";
        try{
            cursor = db.rawQuery(query,null);
            while(cursor.moveToNext()){
                // A customer with several visits today is kept once because the set drops
                // duplicates.
                customerIds.add(cursor.getString(0));
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return customerIds;
    }

    /**
     * Writes a visit by one of three routes, tried in order: insert when the object has no local
     * id, else update by local id, else update by remote id. If none applies, nothing is written.
     */
    public synchronized void save(CheckInCheckOutLocation checkInCheckOutLocation,String modifiedTimeConstraint) {
        if (checkInCheckOutLocation == null) {
            return;
        }
        String locationModifiedTimeCondition = "";
        // When a constraint is given, an update only touches a row whose stored modified time is
        // older than it, so a newer local edit is left in place.
        if(!TextUtils.isEmpty(modifiedTimeConstraint)){
            locationModifiedTimeCondition = " AND location_modified_time < "+"'"+modifiedTimeConstraint+"'";
        }
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        // Fills the local customer id from the server customer id when only the latter is known.
        if (checkInCheckOutLocation.getLocalCustomerId() == null && checkInCheckOutLocation.getCustomerId() != null) {
            checkInCheckOutLocation.setLocalCustomerId(customerRepository.getCustomerIdByRemoteId(checkInCheckOutLocation.getCustomerId()));
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (checkInCheckOutLocation.getLocalId() == null) {
            Date currentTime = new Date();
            checkInCheckOutLocation.setLocationCreatedTime(currentTime);
            checkInCheckOutLocation.setLocationModifiedTime(currentTime);
            // With CONFLICT_IGNORE a conflicting insert returns -1 instead of throwing, and
            // control then falls through to the update routes.
            long id = db.insertWithOnConflict("check_in_check_out_locations", null, checkInCheckOutLocation.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
            if (id != -1) {
                // The local id was null on entry, so a successful insert always stores the new row
                // id on the object and returns.
                if (checkInCheckOutLocation.getLocalId() == null || AppUtils.isSameId(checkInCheckOutLocation.getLocalId(), id)) {
                    checkInCheckOutLocation.setLocalId(id);
                    return;
                }
            }
        }
        // A local id that is set but no longer in the table skips this route and tries the remote
        // id instead.
        if (checkInCheckOutLocation.getLocalId() != null && existsById(checkInCheckOutLocation.getLocalId())) {
            checkInCheckOutLocation.setLocationModifiedTime(new Date());
            String where = "_id = " + checkInCheckOutLocation.getLocalId() + locationModifiedTimeCondition;
            db.update("check_in_check_out_locations", checkInCheckOutLocation.toContentValues(null), where, null);
            return;
        }
        // This route updates by remote_id, which applies when a server record is saved that has no
        // matching local id or whose insert was ignored.
        if (checkInCheckOutLocation.getRemoteId() != null && existsByRemoteId(checkInCheckOutLocation.getRemoteId())) {
            checkInCheckOutLocation.setLocationModifiedTime(new Date());
            String where = "remote_id = " + checkInCheckOutLocation.getRemoteId() + locationModifiedTimeCondition;
            db.update("check_in_check_out_locations", checkInCheckOutLocation.toContentValues(null), where, null);
            return;
        }
    }

    /**
     * Selects rows that are unsynced or dirty and were modified at or before the given time, and
     * that have a check-in. Their check-in location must be absent or finalized, and so must the
     * check-out location when the visit is checked out. Example: a checked-out visit whose
     * check-out location has location_finalized 'false' is held back.
     */
    public List<CheckInCheckOutLocation> getUnsyncedLocations(String lastLocationModifiedTime) {
        List<CheckInCheckOutLocation> items = new ArrayList<CheckInCheckOutLocation>();
        Cursor cursor = null;
        try {
            String where = "(check_in_check_out_locations.remote_id IS NULL OR check_in_check_out_locations.dirty = 'true'"
                    + ") AND location_modified_time<=" + "'" +lastLocationModifiedTime +"'"
                        + " AND (check_in_time IS NOT NULL AND "
                        + "(cil._id IS NULL OR cil.location_finalized = 'true')"
                        + " AND (check_out_time IS NULL OR (check_out_time IS NOT NULL AND "+
                        "(col._id IS NULL OR col.location_finalized = 'true')"+
                        ")))";
            // The LEFT JOINs make cil and col NULL when no location row exists, which the cil._id
            // IS NULL and col._id IS NULL tests accept.
            cursor = queryJoinedLocations(where, null, null);
            while (cursor.moveToNext()) {
                CheckInCheckOutLocation item = new CheckInCheckOutLocation();
                item.loadFromCursor(cursor);
                items.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }
    /**
     * Builds the whole list just to count it, so it applies the same filters as
     * getUnsyncedLocations.
     */
    public int countUnsynced(String lastLocationModifiedTime) {
        return getUnsyncedLocations(lastLocationModifiedTime).size();
    }

    /**
     * Counts every unsynced or dirty row, with no time or location filter, so it can exceed
     * countUnsynced.
     */
    public int countPendingSync() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String selectQuery = "SELECT COUNT(*) AS count"
                + " FROM check_in_check_out_locations"
                + " WHERE remote_id IS NULL OR "
                + "dirty = 'true'";
        try {
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToNext();
            int countPendingSync = cursor.getInt(0);
            return countPendingSync;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only when the row exists, has no check_in_time and is dirty.
     */
    public boolean isPendingCheckIn(Long localCheckInId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT COUNT(_id)"
                + " FROM check_in_check_out_locations"
                + " WHERE _id = " + localCheckInId
                + " AND (check_in_time IS NULL"
                + " AND dirty= 'true')";

        try {
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return false;
            } else {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True only when the row exists, has no check_out_time and is dirty.
     */
    public boolean isPendingCheckOut(Long localCheckInId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT COUNT(_id)"
                + " FROM check_in_check_out_locations"
                + " WHERE _id = " + localCheckInId
                + " AND (check_out_time IS NULL"
                + " AND dirty= 'true')";

        try {
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return false;
            } else {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * AND binds tighter than OR, so this reads: check-in location not finalized (NULL or 'false'),
     * or check-in location finalized and check-out location dirty. With no check-in location row,
     * the LEFT JOIN gives NULL and the visit counts as pending.
     */
    public boolean isLocationPending(Long checkInCheckOutLocationId){
        Cursor cursor = null;
        try{
            String where = "(cil.location_finalized IS NULL OR cil.location_finalized = 'false' "+ " OR " + "cil.location_finalized = 'true' "
                    + " AND " + "col.dirty='true')"
                    + " AND check_in_check_out_locations._id = "+checkInCheckOutLocationId;
            cursor =queryJoinedLocations(where,null,null);
            if(cursor.getCount() > 0){
                return true;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when this visit has no remote id or is marked dirty.
     */
    public boolean isPendingSyncById(Long checkInCheckOutLocationId) {
        Cursor cursor = null;
        try {
            String where = "(check_in_check_out_locations.remote_id IS NULL OR "
                    + "check_in_check_out_locations.dirty = 'true')"
                    + " AND check_in_check_out_locations._id = "+checkInCheckOutLocationId;
            cursor = queryJoinedLocations(where, null, null);
            if (cursor.getCount() > 0) {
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
     * Joins each visit to its check-in (cil) and check-out (col) location rows. It returns a
     * cursor the caller must close.
     */
    private Cursor queryJoinedLocations(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // cil: check-in location (purpose 140), col: check-out location (purpose 150)
        String tablesList = "check_in_check_out_locations LEFT JOIN locations" +
                " cil ON check_in_check_out_locations._id = " + "cil.for_id AND cil.purpose = 140" +
                " LEFT JOIN locations col ON check_in_check_out_locations._id = " + "col.for_id AND col.purpose = 150";

        // Every column is qualified with the visit table name, because locations also has columns
        // such as _id that would otherwise be ambiguous after the join.
        String[] newProjection = new String[EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS.length; i++) {
            newProjection[i] = "check_in_check_out_locations." + EffortProvider.CheckInCheckOutLocationCursor.ALL_COLUMNS[i];
        }

        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables(tablesList);
        // DISTINCT collapses repeated visit rows when more than one location row matches the same
        // purpose.
        queryHelper.setDistinct(true);

        return queryHelper.query(
                db,
                newProjection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Used by save to decide whether the update by remote_id can apply.
     */
    private boolean existsByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        String selectQuery = "SELECT COUNT(_id) AS count"
                + " FROM check_in_check_out_locations"
                + " WHERE remote_id = " + remoteId;
        try {
            cursor = db.rawQuery(selectQuery, null);
            boolean result = false;

            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                result = true;
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs deleteOldRecords and returns its count of matched rows.
     */
    public int refreshLocations() {
        return deleteOldRecords();
    }
}
