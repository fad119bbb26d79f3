/*
 * Stores and reads check-in/check-out records in the custom_entity_check_in_check_out_locations
 * table, turning cursor rows into CustomEntityCheckInCheckOut objects with readFromCursor and
 * objects into rows with toContentValues. Lookups get their database from
 * DatabaseManager.getDatabase, while saveLocation writes through getSharedDatabase. Sync queries
 * go through queryWithLocations, which joins the locations table twice: as cil for check-in rows
 * and as col for check-out rows. Every method opens a cursor and closes it in a finally block, so
 * no cursor outlives the call. getInstance caches one instance in a static field.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.CustomEntityCheckInCheckOut;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for custom entity check-in/check-out location records.
 */
public class CheckInOutLocationDao2 {

    /**
     * Used on every call to reach DatabaseManager and, in saveLocation, CustomerRepository.
     */
    private Context context;
    private static CheckInOutLocationDao2 instance;

    public CheckInOutLocationDao2(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the instance with its context; later calls return that same object
     * and ignore the context they pass.
     */
    public static CheckInOutLocationDao2 getInstance(Context context) {
        if (instance == null) {
            instance = new CheckInOutLocationDao2(context);
        }
        return instance;
    }

    /**
     * Checks whether a record with the given remote id exists.
     */
    private boolean existsByRemoteId(Long remoteId) {
        // Stays false unless the count row shows at least one match.
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            // A null remoteId is concatenated as the text null, giving "remote_id = null", which
            // SQL never treats as true, so the count is 0 and the method returns false.
            String query = "SELECT COUNT(_id) AS count " +
                    "FROM custom_entity_check_in_check_out_locations " +
                    "WHERE remote_id = " + remoteId;
            c = db.rawQuery(query, null);
            // COUNT without GROUP BY always yields exactly one row, so moveToNext is not checked
            // before reading column 0.
            c.moveToNext();
            if (c.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Queries check-in/check-out records joined with their check-in (cil) and check-out (col) locations.
     */
    private Cursor queryWithLocations(String selection, String[] selectionArgs, String orderBy) {
        // The caller owns the returned cursor and must close it.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper qHelper = new QueryHelper();
        //@formatter:off
        qHelper.setTables("custom_entity_check_in_check_out_locations" +
                " LEFT JOIN locations cil ON custom_entity_check_in_check_out_locations._id = cil.for_id AND cil.purpose = 160" +
                " LEFT JOIN locations col ON custom_entity_check_in_check_out_locations._id = col.for_id AND col.purpose = 170");
        //@formatter:on

        String[] projection = new String[EffortProvider.CustomEntityCheckInCheckOutLocations.projection.length];
        // Each column is prefixed with the main table name, so that columns such as _id, which the
        // joined locations table also has, are not ambiguous; for example _id becomes
        // custom_entity_check_in_check_out_locations._id.
        for (int i = 0; i < EffortProvider.CustomEntityCheckInCheckOutLocations.projection.length; i++) {
            projection[i] = "custom_entity_check_in_check_out_locations." + EffortProvider.CustomEntityCheckInCheckOutLocations.projection[i];
        }
        // Several location rows can match one record's for_id and purpose, which would repeat that
        // record; DISTINCT over only the main table's columns collapses those repeats into one
        // row.
        qHelper.setDistinct(true);
        return qHelper.query(db, projection, selection, selectionArgs, null,
                null, orderBy);
    }

    /**
     * Open means checked in but not yet checked out. Sorting by _id descending makes the newest
     * open record win when there are several. Returns null when there is none.
     */
    public CustomEntityCheckInCheckOut findOpenByCustomerId(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor c = null;
        try {
            //@formatter:off
            c = db.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutLocations.projection,
                    "local_customer_id = " + customerId + " " +
                    "AND check_out_time IS NULL " +
                    "AND check_in_time IS NOT NULL",
                    null, null, null, "_id DESC");
            //@formatter:on
            if (c.moveToNext()) {
                CustomEntityCheckInCheckOut checkInCheckOut = new CustomEntityCheckInCheckOut();
                checkInCheckOut.readFromCursor(c);
                return checkInCheckOut;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null when no row has this local id.
     */
    public CustomEntityCheckInCheckOut findById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String where = "_id = " + id;
            c = db.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutLocations.projection, where, null, null,
                    null, null, null);
            if (c.moveToNext()) {
                CustomEntityCheckInCheckOut checkInCheckOut = new CustomEntityCheckInCheckOut();
                checkInCheckOut.readFromCursor(c);
                return checkInCheckOut;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the first row whose remote_id matches, or null; no ordering is given, so which row
     * comes first among duplicates is not fixed.
     */
    public CustomEntityCheckInCheckOut findByRemoteId(long rId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String where = "remote_id = " + rId;
            c = db.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutLocations.projection, where, null, null,
                    null, null);
            if (c.moveToNext()) {
                CustomEntityCheckInCheckOut checkInCheckOut = new CustomEntityCheckInCheckOut();
                checkInCheckOut.readFromCursor(c);
                return checkInCheckOut;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the newest local id for the given local customer id, or null if there is none.
     */
    public Long getLatestIdByCustomerId(DatabaseWrapper db, Long customerId) {
        // Uses the database passed in by the caller, not the one from DatabaseManager.
        Cursor c = null;
        try {
            String where = "local_customer_id = " + customerId;
            c = db.query("custom_entity_check_in_check_out_locations", new String[]{"_id"}, where,
                    null, null, null, "_id DESC");
            if (c.moveToNext()) {
                // Rows are sorted by _id descending, so the first row holds the largest local id
                // for the customer.
                Long id = c.getLong(0);
                return id;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null only when no row carries this remote id.
     */
    public Long getIdByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String query = "remote_id = " + remoteId;
            c = db.query("custom_entity_check_in_check_out_locations", new String[]{"_id"}, query,
                    null, null, null, null);
            if (c.moveToNext()) {
                Long id = c.getLong(0);
                return id;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null only when no row has this local id.
     */
    public Long getRemoteIdById(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String query = "_id = " + id;
            c = db.query("custom_entity_check_in_check_out_locations", new String[]{"remote_id"},
                    query, null, null, null, null);
            if (c.moveToNext()) {
                Long rId = c.getLong(0);
                return rId;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Retrieves the unsynced (new or dirty) records whose location modified time is not after the cutoff.
     * A record qualifies when it has a check-in time with a missing or finalized check-in location, and
     * either no check-out time or a missing or finalized check-out location.
     */
    public List<CustomEntityCheckInCheckOut> getUnsyncedLocations(String cutoffTimeInUTC) {
        // Stays empty when nothing qualifies; the method never returns null.
        List<CustomEntityCheckInCheckOut> list = new ArrayList<CustomEntityCheckInCheckOut>();
        Cursor c = null;
        try {
            // The cutoff is bound as a query argument. As an example, a dirty record with a
            // check-in time, a check-in location marked finalized 'true' and no check-out time
            // qualifies. If it has a check-out time whose col row has location_finalized 'false',
            // it is left out until that location is finalized. A missing cil or col row passes its
            // test.
            c = queryWithLocations(
                    "(custom_entity_check_in_check_out_locations.remote_id IS NULL OR custom_entity_check_in_check_out_locations.dirty = 'true') "
                            + "AND " + "location_modified_time" + "<=" + "? AND ("
                            + "check_in_time IS NOT NULL AND "
                            + "(cil._id IS NULL OR" + " cil.location_finalized"
                            + " = 'true') AND ("
                            + "check_out_time IS NULL OR ("
                            + "check_out_time IS NOT NULL AND ("
                            + "col._id IS NULL OR" + " col.location_finalized"
                            + " = 'true')))",
                    new String[]{String.valueOf(cutoffTimeInUTC)}, null);
            // Thanks to DISTINCT in queryWithLocations, each record appears once in the list even
            // if it has several matching location rows.
            while (c.moveToNext()) {
                CustomEntityCheckInCheckOut checkInCheckOut = new CustomEntityCheckInCheckOut();
                checkInCheckOut.readFromCursor(c);
                list.add(checkInCheckOut);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Counts the records that have no remote id or are dirty.
     */
    public int countUnsynced() {
        // Uses the same unsynced test as the first half of getUnsyncedLocations, but without the
        // cutoff or location checks.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String query = "SELECT COUNT(*) AS count " +
                    "FROM custom_entity_check_in_check_out_locations " +
                    "WHERE remote_id IS NULL " +
                    "OR dirty = 'true'";
            c = db.rawQuery(query, null);
            c.moveToNext();
            // COUNT(*) always returns one row, so reading column 0 right after moveToNext is
            // valid.
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @param id Local id of the checkin checkout object
     * @return true if the record has no check-in time and is dirty
     */
    public boolean isCheckInDirty(Long id) {
        // False both when the id does not exist and when the row has a check-in time or is not
        // dirty. For example, a row with _id 5, check_in_time NULL and dirty 'true' gives a count
        // of 1 and returns true.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String query = "SELECT COUNT(_id) " +
                    "FROM custom_entity_check_in_check_out_locations " +
                    "WHERE _id = " + id + " AND (" +
                    "check_in_time IS NULL" + " AND " +
                    "dirty" + "= 'true')";
            c = db.rawQuery(query, null);
            if (c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    return true;
                }
                return false;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * @param id Local id of the checkin checkout object
     * @return true if the record has no check-out time and is dirty
     */
    public boolean isCheckOutDirty(Long id) {
        // Mirrors isCheckInDirty, but tests check_out_time instead of check_in_time.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor c = null;
        try {
            String query = "SELECT COUNT(_id) " +
                    "FROM custom_entity_check_in_check_out_locations " +
                    "WHERE _id = " + id + " AND (" +
                    "check_out_time IS NULL" + " AND " +
                    "dirty" + "= 'true')";
            c = db.rawQuery(query, null);
            if (c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    return true;
                }
                return false;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Checks the record's joined locations: matches when the check-in location is not finalized,
     * or when it is finalized and the check-out location is dirty.
     *
     * @param id ID of the check-in-check-out entity
     * @return true/false
     */
    public boolean hasUnfinalizedLocation(Long id) {
        // In SQL, AND binds tighter than OR, so the group reads: cil.location_finalized is NULL,
        // or 'false', or ('true' and col.dirty = 'true'). The whole group is then ANDed with the
        // id. When the record has no check-in location row, the left join leaves
        // cil.location_finalized NULL, so it counts as unfinalized.
        Cursor c = null;
        try {
            c = queryWithLocations("(cil.location_finalized IS NULL OR cil.location_finalized = 'false' "
                    + " OR " + "cil.location_finalized = 'true' "
                    + " AND " + "col.dirty" + "='true')" + " AND custom_entity_check_in_check_out_locations._id = " + id,
                    null, null);
            // getCount runs the query to the end; any row, even one, makes the result true.
            if (c.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Only the main table's columns are tested here; the joins in queryWithLocations affect the
     * row shape, not which records match.
     */
    public boolean hasUnsyncedById(Long id) {
        Cursor c = null;
        try {
            c = queryWithLocations(
                    "(custom_entity_check_in_check_out_locations.remote_id IS NULL OR custom_entity_check_in_check_out_locations.dirty = 'true') "
                            + "AND custom_entity_check_in_check_out_locations._id = " + id,
                    null, null);
            if (c.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Same count approach as existsByRemoteId; saveLocation calls it to decide whether to update
     * by local id.
     */
    public boolean existsById(Long id) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            String query = "SELECT COUNT(_id) AS count " +
                    "FROM custom_entity_check_in_check_out_locations " +
                    "WHERE _id = " + id;
            c = db.rawQuery(query, null);
            c.moveToNext();
            if (c.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Inserts a new record, or updates the existing one matched by local or remote id.
     * When a cutoff is given, updates only apply to records modified before it.
     */
    public synchronized void saveLocation(CustomEntityCheckInCheckOut checkInCheckOut,
                                          String cutoffTimeInUTC) {
        // A null record is ignored and nothing is written.
        if (checkInCheckOut == null) {
            return;
        }

        String condition = "";
        String[] conditionArgs = null;
        // With a non-empty cutoff, updates below only touch rows whose stored
        // location_modified_time is earlier than the cutoff. An empty or null cutoff adds no
        // condition and leaves conditionArgs null.
        if (!TextUtils.isEmpty(cutoffTimeInUTC)) {
            //@formatter:off
            condition = " AND location_modified_time < ?";
            conditionArgs = new String[]{cutoffTimeInUTC};
            //@formatter:on
        }

        // Resolve the local customer id from the remote customer id
        CustomerRepository dao = CustomerRepository.getInstance(context);
        // The local customer id is looked up only when it is missing and a remote customer id is
        // present; an id that is already set is never overwritten.
        if (checkInCheckOut.getLocalCustomerId() == null && checkInCheckOut.getCustomerId() != null) {
            Long localCustomerId = dao.getCustomerIdByRemoteId(checkInCheckOut.getCustomerId());
            checkInCheckOut.setLocalCustomerId(localCustomerId);
        }

        // persist the object
        ContentValues cv;
        // Writes go through the shared database, while lookups such as existsById read through
        // getDatabase.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (checkInCheckOut.getLocalId() == null) {
            // A new record gets the same Date as both its created and modified time.
            Date curDate = new Date();
            checkInCheckOut.setLocationCreatedTime(curDate);
            checkInCheckOut.setLocationModifiedTime(curDate);

            cv = checkInCheckOut.toContentValues(null);
            // With CONFLICT_IGNORE, a constraint conflict skips the insert; an id of -1 is then
            // treated as nothing inserted, and control falls through to the update branches below.
            long id = db.insertWithOnConflict("custom_entity_check_in_check_out_locations", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // Inside this branch the local id was null, so any id other than -1 passes. For
            // example, an insert returning 42 sets local id 42 and returns without updating.
            if (id != -1L && (checkInCheckOut.getLocalId() == null || AppUtils.notEquals(checkInCheckOut.getLocalId(), id))) {
                checkInCheckOut.setLocalId(id);
                return;
            }
        }
        // Update order: first by local id if that row exists, otherwise by remote id if that row
        // exists; if neither matches, nothing is written.
        if (checkInCheckOut.getLocalId() != null && this.existsById(checkInCheckOut.getLocalId())) {
            // The modified time is refreshed before the content values are built, so the updated
            // row stores the new time while the cutoff condition tests the old stored one.
            checkInCheckOut.setLocationModifiedTime(new Date());
            cv = checkInCheckOut.toContentValues(null);
            db.update("custom_entity_check_in_check_out_locations", cv, "_id = "
                    + checkInCheckOut.getLocalId() + condition, conditionArgs);
        } else if (checkInCheckOut.getRemoteId() != null && this.existsByRemoteId(checkInCheckOut.getRemoteId())) {
            checkInCheckOut.setLocationModifiedTime(new Date());
            cv = checkInCheckOut.toContentValues(null);
            db.update("custom_entity_check_in_check_out_locations", cv, "remote_id = "
                    + checkInCheckOut.getRemoteId() + condition, conditionArgs);
        }
    }
}
