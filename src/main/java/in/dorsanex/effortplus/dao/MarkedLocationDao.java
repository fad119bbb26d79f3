/*
 * Manages the my_marked_locations table. It removes old synced rows, looks rows up by local or
 * remote id, finds dirty rows for upload, and provides an upsert that every save variant calls.
 * Deleting a row first removes its linked locations entry through LocationsDao with purpose 22. It
 * then reads the remote id, deletes the row, and logs the deletion only when a row was really
 * removed. The dirty flag is stored as the text 'true' or 'false', and the times are compared as
 * text. The write methods are synchronized on this instance and use the shared database unless a
 * caller passes one in.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MarkMyLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarkedLocationDao {
    private Context context;

    private static MarkedLocationDao instance;

    public MarkedLocationDao(Context context) {
        this.context = context;
    }

    public static MarkedLocationDao getInstance(Context context) {
        if (instance == null) instance = new MarkedLocationDao(context);
        return instance;
    }

    /**
     * Picks rows that are not dirty and whose created and modified times both sort below the text
     * from DateUtils2.getDateDaysAgo(3). Each row goes through deleteById, so its linked location
     * entry and its deletion log are handled too. The return value is the cursor's row count, read
     * after the loop.
     */
    public synchronized int deleteStale() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        String threeDaysAgo = DateUtils2.getDateDaysAgo(3);
        Cursor entityCursor = null;
        try {
            entityCursor = database.query("my_marked_locations", new String[]{"_id"},
                    "location_created_time < ?  AND dirty = ? AND location_modified_time < ? ",
                    new String[]{threeDaysAgo, "false", threeDaysAgo}, null, null, null);
            while (entityCursor.moveToNext()) {
                deleteById(entityCursor.getLong(0), "Deleting because cleaning in client side");
            }
            return entityCursor.getCount();
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
    }

    /**
     * The order matters. The linked locations entry is removed first, and the remote id is read
     * while the row still exists so it can go into the log. An id with no row still triggers the
     * locations delete, but because rowsDeleted is 0 nothing is logged.
     */
    public synchronized void deleteById(Long id, String deletionSource) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        LocationsDao.getInstance(context).deleteByPurposeAndId(22, id);
        Long remoteId = getRemoteId(id);
        int rowsDeleted = database.delete("my_marked_locations",
                "_id = ?", new String[]{"" + id});
        if (rowsDeleted > 0) {
            AppUtils.logDeletion(context, "My marked location deletion", id, remoteId, deletionSource);
        }
    }

    /**
     * Sorts location_created_time as text in descending order and returns the first value. The
     * result is null when the table is empty.
     */
    public String getLatestCreatedTime() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();

        Cursor entityCursor = null;
        try {
            entityCursor = database.query("my_marked_locations", new String[]{"location_created_time"},
                    null, null, null, null, "location_created_time DESC");
            if (entityCursor.moveToNext()) {
                return entityCursor.getString(0);
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }

        return null;
    }

    /**
     * Returns null when no row has this _id; otherwise fromCursor fills a new object from the
     * PROJECTION columns.
     */
    public MarkMyLocation findById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        MarkMyLocation markMyLocation = null;
        Cursor entityCursor = null;
        try {
            entityCursor = database.query("my_marked_locations", EffortProvider.MarkedLocationColumns.PROJECTION,
                    "_id = " + id,
                    null, null, null, null);
            if (entityCursor.moveToNext()) {
                markMyLocation = new MarkMyLocation();
                markMyLocation.fromCursor(entityCursor);
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return markMyLocation;
    }

    /**
     * Returns the first row with this remote id, or null. A null remoteId becomes remote_id =
     * null, which matches nothing.
     */
    public MarkMyLocation findByRemoteId(Long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        MarkMyLocation markMyLocation = null;
        Cursor entityCursor = null;
        try {
            entityCursor = database.query("my_marked_locations", EffortProvider.MarkedLocationColumns.PROJECTION, "remote_id = " + remoteId, null, null, null, null);
            if (entityCursor.moveToNext()) {
                markMyLocation = new MarkMyLocation();
                markMyLocation.fromCursor(entityCursor);
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return markMyLocation;
    }

    public Long getRemoteId(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor entityCursor = null;
        try {
            entityCursor = database.rawQuery("SELECT remote_id FROM my_marked_locations WHERE _id = " + id, null);
            // The isNull check keeps a NULL remote_id from being read as 0 by getLong, so a row
            // that has never synced gives null.
            if (!entityCursor.moveToNext() || entityCursor.isNull(0)) return null;
            return entityCursor.getLong(0);
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
    }

    /**
     * The inner join on locations.for_id leaves out marked locations with no locations row. A
     * marked location with several locations rows appears once for each. The date is compared as
     * text and includes equal times (<=).
     */
    public List<MarkMyLocation> getDirtyModifiedBefore(String date) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        List<MarkMyLocation> markMyLocations = new ArrayList<>();
        String query = "SELECT * FROM my_marked_locations m JOIN locations l ON l.for_id = m._id WHERE m.dirty = 'true' AND m.location_modified_time<=?";
        Cursor entityCursor = null;
        try {
            entityCursor = database.rawQuery(query, new String[]{String.valueOf(date)});
            while (entityCursor.moveToNext()) {
                MarkMyLocation markMyLocation = new MarkMyLocation();
                markMyLocation.fromCursor(entityCursor);
                markMyLocations.add(markMyLocation);
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return markMyLocations;
    }

    /**
     * Runs the same join and filter as getDirtyModifiedBefore, so for the same date it equals the
     * size of that list.
     */
    public int countDirtyModifiedBefore(String date) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();

        String query = "SELECT * FROM my_marked_locations m JOIN locations l ON l.for_id = m._id WHERE m.dirty = 'true' AND m.location_modified_time<=?";
        Cursor entityCursor = null;
        try {
            entityCursor = database.rawQuery(query, new String[]{String.valueOf(date)});
            return entityCursor.getCount();
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
    }

    public boolean existsById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor entityCursor = null;
        boolean exists = false;
        try {
            entityCursor = database.rawQuery("SELECT COUNT(_id) AS count FROM my_marked_locations WHERE _id = " + id, null);
            entityCursor.moveToNext();
            long value = entityCursor.getLong(0);
            exists = value > 0;
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return exists;
    }

    /**
     * Used only by upsert, to find a row by remote id when the local id is missing or has no row.
     */
    private boolean existsByRemoteId(Long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor entityCursor = null;
        boolean exists = false;
        try {
            entityCursor = database.rawQuery("SELECT COUNT(_id) AS count FROM my_marked_locations WHERE remote_id = " + remoteId, null);
            entityCursor.moveToNext();
            long value = entityCursor.getLong(0);
            exists = value > 0;
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return exists;
    }

    /**
     * Tries three paths in order. An object without a local id is stamped with created and
     * modified times of now and inserted with CONFLICT_IGNORE. Failing that, it updates by local
     * id, and failing that, by remote id. An object whose local id has no row and whose remote id
     * is null or unknown is not written at all.
     */
    public synchronized void upsert(DatabaseWrapper database, MarkMyLocation markMyLocation) {

        if (markMyLocation == null) return;

        if (markMyLocation.getLocalId() == null) {
            Date date = new Date();
            markMyLocation.setLocationCreatedTime(date);
            markMyLocation.setLocationModifiedTime(date);
            long id = database.insertWithOnConflict("my_marked_locations", null, markMyLocation.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

            // -1 means the insert was ignored because of a conflict. For example, a server record
            // with remote id 55 and no local id collides, skips the local-id branch because its
            // local id is still null, and updates the row whose remote_id is 55.
            if (id != -1) {
                if (markMyLocation.getLocalId() == null || AppUtils.isIdMatching(markMyLocation.getLocalId(), id)) {
                    markMyLocation.setLocalId(id);
                    return;
                }
            }
        }

        // For an existing row only the modified time is refreshed; the created time stays as the
        // object carries it.
        if (markMyLocation.getLocalId() != null && existsById(markMyLocation.getLocalId())) {
            markMyLocation.setLocationModifiedTime(new Date());
            database.update("my_marked_locations", markMyLocation.toContentValues(null), "_id = " + markMyLocation.getLocalId(), null);
            return;
        }

        if (markMyLocation.getRemoteId() != null && existsByRemoteId(markMyLocation.getRemoteId())) {
            markMyLocation.setLocationModifiedTime(new Date());
            database.update("my_marked_locations", markMyLocation.toContentValues(null), "remote_id = " + markMyLocation.getRemoteId(), null);
        }
    }


    /**
     * Writes through the shared database; all the logic is in upsert.
     */
    public synchronized void save(MarkMyLocation markMyLocation, String operation) {
        upsert(DatabaseManager.getInstance(this.context).getSharedDatabase(), markMyLocation);
    }

    /**
     * Writes to the given database. The existence checks inside upsert still read from
     * DatabaseManager's default database.
     */
    public synchronized void saveWithDatabase(MarkMyLocation markMyLocation, String operation, DatabaseWrapper database) {
        upsert(database, markMyLocation);
    }

    public String getLastCapturedTime() {
        return getLatestCreatedTime();
    }

    /**
     * Not synchronized itself, but it delegates to the synchronized saveWithDatabase.
     */
    public void save(MarkMyLocation markMyLocation, String operation, DatabaseWrapper database) {
        saveWithDatabase(markMyLocation, operation, database);
    }
}
