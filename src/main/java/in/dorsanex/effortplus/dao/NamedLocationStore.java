/*
 * Keeps the "named_locations" table of named locations in step with a remote server through one
 * process-wide instance. Rows with no remote_id are unsynced, and rows flagged dirty = 'true' hold
 * local edits not yet sent. The list and count queries find rows to upload, and the remote-id
 * deletes and save apply changes coming back. Writes go through getSharedDatabase and reads
 * through getDatabase. The dirty and partial flags are stored as the text 'true', so every filter
 * compares against that literal.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NamedLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each public method opens its own cursor and closes it in a finally block, so no cursor outlives
 * the call.
 */
public class NamedLocationStore {
    /**
     * Lazily created on the first getInstance call; later callers get that same object whatever
     * context they pass.
     */
    private static NamedLocationStore instance = null;
    private Context context = null;

    private NamedLocationStore(Context context) {
        this.context = context;
    }

    /**
     * The context given on the first call is the one every later query uses.
     */
    public static NamedLocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new NamedLocationStore(context);
        }
        return instance;
    }

    public void removeByRemoteId(long id) {
        deleteByRemoteId(id, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    /**
     * The id is bound as a string parameter; a row whose remote_id does not match is left
     * untouched.
     */
    public void deleteByRemoteId(long id, DatabaseWrapper database) {
        String whereClause = "remote_id = ?";
        String[] whereParams = {"" + id};
        database.delete("named_locations", whereClause, whereParams);
    }

    /**
     * Removes every row flagged partial, matching the 'true' text that setPartial writes.
     */
    public void deletePartial() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String whereClause = "partial = 'true'";
        database.delete("named_locations", whereClause, null);
    }

    /**
     * Returns rows never given a remote id and created at or before creationTime, oldest first.
     * The cutoff is compared as text, so it must use the same format as the stored times. With no
     * matching rows the result is null, not an empty list.
     */
    public List<NamedLocation> listUnsyncedBefore(String creationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String whereClause = "remote_id IS NULL AND "
                + "local_creation_time"
                + "<=?";
        String[] whereParams = {String.valueOf(creationTime)};
        Cursor cursor = null;
        List<NamedLocation> namedLocations = null;
        try {
            cursor = database.query(
                    "named_locations",
                    EffortProvider.NamedLocations.ALL_COLUMNS, whereClause, whereParams, null,
                    null, "local_creation_time");
            // The list exists only when rows exist, so the loop below never runs against a null
            // list.
            if (cursor.getCount() > 0) {
                namedLocations = new ArrayList<NamedLocation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                NamedLocation namedLocation = new NamedLocation();
                namedLocation.readFromCursor(cursor);
                namedLocations.add(namedLocation);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return namedLocations;
    }

    /**
     * COUNT always yields one row, so moveToNext needs no check before reading column 0.
     */
    public int countAll() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql = "SELECT COUNT(_id) FROM named_locations";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Gives the remote ids of every synced row in creation order, or null when there are none.
     */
    public List<Long> listRemoteIds() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> remoteIds = null;
        String[] columns = {"remote_id"};
        String whereClause = "remote_id IS NOT NULL";
        try {
            cursor = database.query("named_locations", columns, whereClause, null, null,
                    null, "local_creation_time");
            if (cursor.getCount() > 0) {
                remoteIds = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return remoteIds;
    }

    /**
     * Yields null when no row has this local id. Otherwise the stored text is parsed by
     * DateUtils2.
     */
    public Date getCreationTimeById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT local_creation_time"
                + " FROM named_locations"
                + " WHERE _id = " + id;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return DateUtils2.parseDateTime(cursor.getString(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup keyed by remote_id. If several rows shared a remote id, only the first one the
     * cursor returns is used.
     */
    public Date getCreationTimeByRemoteId(Long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT local_creation_time"
                + " FROM named_locations"
                + " WHERE remote_id = " + remoteId;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return DateUtils2.parseDateTime(cursor.getString(0));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Yields null when no row has the id. Otherwise the first row is read into a new
     * NamedLocation.
     */
    public NamedLocation findById(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        NamedLocation namedLocation = null;
        String whereClause = "_id = " + id;
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "named_locations",
                    EffortProvider.NamedLocations.ALL_COLUMNS, whereClause, null, null, null,
                    null);
            if (cursor.moveToNext()) {
                namedLocation = new NamedLocation();
                namedLocation.readFromCursor(cursor);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return namedLocation;
    }

    /**
     * Yields null when no row has this remote id.
     */
    public NamedLocation findByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        NamedLocation namedLocation = null;
        String whereClause = "remote_id = " + remoteId;
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "named_locations",
                    EffortProvider.NamedLocations.ALL_COLUMNS, whereClause, null, null, null,
                    null);
            if (cursor.moveToNext()) {
                namedLocation = new NamedLocation();
                namedLocation.readFromCursor(cursor);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return namedLocation;
    }

    /**
     * Finds synced rows with pending local edits made at or before modificationTime. The filter is
     * on modification time, but results are sorted by creation time. As with listUnsyncedBefore,
     * no match gives null.
     */
    public List<NamedLocation> listDirtyBefore(String modificationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String whereClause = "remote_id IS NOT NULL AND "
                + "dirty = 'true' " +
                "AND local_modification_time"
                + "<=?";
        String[] whereParams = {String.valueOf(modificationTime)};
        Cursor cursor = null;
        List<NamedLocation> namedLocations = null;
        try {
            cursor = database.query(
                    "named_locations",
                    EffortProvider.NamedLocations.ALL_COLUMNS, whereClause, whereParams, null,
                    null, "local_creation_time");
            if (cursor.getCount() > 0) {
                namedLocations = new ArrayList<NamedLocation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                NamedLocation namedLocation = new NamedLocation();
                namedLocation.readFromCursor(cursor);
                namedLocations.add(namedLocation);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return namedLocations;
    }

    /**
     * Counts dirty rows whether or not they have a remote id yet.
     */
    public int countDirty() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql = "SELECT COUNT(_id) AS count FROM named_locations"
                + " WHERE dirty = 'true' ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one row is either unsynced (no remote id) or dirty.
     */
    public boolean hasUnsynced() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", new String[]{"COUNT(_id)"
                    + " as count"}, "remote_id IS NULL OR dirty = 'true'", null, null, null, null);
            cursor.moveToNext();
            return (cursor.getInt(0) > 0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT always returns one row, so this is 0 rather than an empty cursor when the id is
     * absent.
     */
    public boolean existsById(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql = "SELECT COUNT(_id) AS count FROM named_locations"
                + " WHERE _id = " + id;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT(remote_id) skips NULLs, but the WHERE already limits it to rows with this exact remote
     * id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql = "SELECT COUNT(remote_id) AS count FROM "
                + "named_locations"
                + " WHERE remote_id = "
                + remoteId;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    // Inserts the location; when the insert is ignored, updates the existing row by local or remote id
    public synchronized void save(NamedLocation namedLocation, String lastSyncTime) {
        // A non-empty lastSyncTime adds a guard to both update paths. For example, with
        // lastSyncTime "2020-01-02 10:00:00", a row stored with local_modification_time
        // "2020-01-02 11:00:00" is not overwritten. The comparison is on text, so both values must
        // share one format.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String condition = "";
        String[] conditionArgs = null;
        if (!TextUtils.isEmpty(lastSyncTime)) {
            condition += " AND local_modification_time < ?";
            conditionArgs = new String[]{lastSyncTime};
        }
        // Both times are set to now before the insert. On the update paths the creation time is
        // then swapped for the row's stored one.
        Date now = new Date();
        namedLocation.setLocalCreationTime(now);
        namedLocation.setLocalModificationTime(now);
        // CONFLICT_IGNORE makes the insert return -1 instead of failing when it collides with an
        // existing row.
        long localId = database.insertWithOnConflict("named_locations", null, namedLocation.getContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The new id is kept only if the caller had none or it equals the id just assigned. If the
        // insert succeeded but the caller already held a different local id, control falls through
        // to the update checks.
        if ((localId != -1) && ((namedLocation.getLocalId() == null) || (AppUtils.areEqual(namedLocation.getLocalId(), localId)))) {
            namedLocation.setLocalId(localId);
        } else if ((namedLocation.getLocalId() != null) && this.existsById(namedLocation.getLocalId())) {
            //for local update
            namedLocation.setLocalModificationTime(new Date());
            // Reloads the stored creation time so the update writes back the original value rather
            // than now. The object's fields are changed in place whichever branch runs.
            namedLocation.setLocalCreationTime(getCreationTimeById(namedLocation.getLocalId()));
            database.update("named_locations", namedLocation.getContentValues(null), "_id = "
                    + namedLocation.getLocalId() + condition, conditionArgs);
        } else if ((namedLocation.getRemoteId() != null) && this.existsByRemoteId(namedLocation.getRemoteId())) {
            //for remote update
            namedLocation.setLocalModificationTime(new Date());
            // This path runs only when the local id is null or names no existing row. If neither
            // id matches, nothing is written and the object keeps its two new times.
            namedLocation.setLocalCreationTime(getCreationTimeByRemoteId(namedLocation.getRemoteId()));
            database.update("named_locations", namedLocation.getContentValues(null), "remote_id = "
                    + namedLocation.getRemoteId() + condition, conditionArgs);
        }
    }

    /**
     * The boolean is written into the SQL as the text 'true' or 'false', which is what
     * deletePartial matches.
     */
    public synchronized void setPartial(boolean partial, long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.execSql("UPDATE named_locations SET partial = '"+partial+"' WHERE _id = "+id);
    }

    /**
     * Gives the same answer as hasUnsynced, so rows with no remote id count as dirty here too.
     */
    public boolean hasDirtyLocations() {
        return hasUnsynced();
    }
}
