/*
 * Stores tracked locations in travel_history_locations through a lazily created singleton. save()
 * stamps creation and modification times, and deleteStale() later prunes rows by that modification
 * time. getLocationsBetween merges stored history with rows from the locations table that are
 * still marked dirty, giving one time-ordered route. exists() and getCreationTime() support save()
 * when it decides between update and insert.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TrackedLocation;

import java.util.ArrayList;
import java.util.Date;

public class TravelHistoryStore {
    private static TravelHistoryStore instance;
    private Context context;

    private TravelHistoryStore(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept.
     */
    public static TravelHistoryStore getInstance(final Context context) {
        if (instance == null) {
            instance = new TravelHistoryStore(context);
        }

        return instance;
    }

    /**
     * Deletes rows whose local_modification_time sorts before the timestamp returned by
     * DateUtils2.getPastTimestamp(3), and returns the number of rows removed. The comparison is
     * between strings, so stored times must use the same text format as that timestamp.
     */
    public long deleteStale() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        return db.delete("travel_history_locations", "local_modification_time < '" + DateUtils2.getPastTimestamp(3) + "'", null);
    }

    /**
     * Expects a row with this id to exist, since the result of moveToNext is not checked. save()
     * calls it only after exists() has confirmed the row.
     */
    public Date getCreationTime(long locationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT local_creation_time FROM travel_history_locations WHERE _id = " + locationId, null);
            cursor.moveToNext();
            return DateUtils2.parseDateTime(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<TrackedLocation> getLocationsBetween(String startTime, String endTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<TrackedLocation> trackedLocations = new ArrayList<>();

        Cursor cursor = null;

        try {
            // travel history locations plus the not yet synced ones from the locations table
            cursor = db.rawQuery("SELECT * FROM travel_history_locations WHERE ((fused_latitude IS NOT NULL AND fused_longitude IS NOT NULL) " +
                                             "OR (gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL) " +
                                             "OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL)) " +
                                             "AND local_creation_time > ? AND local_creation_time < ? AND " +
                                             "purpose = 1 " +
                                    "UNION " +
                                    "SELECT * FROM locations" +
                                        " WHERE ((fused_latitude IS NOT NULL AND  fused_longitude IS NOT NULL) OR (gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL) " +
                                             "OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL)) " +
                                             "AND local_creation_time > ? AND local_creation_time < ? AND " +
                                             "dirty = 'true' AND purpose = 1 " +
                                    "ORDER BY local_creation_time",
                    new String[]{String.valueOf(startTime), String.valueOf(endTime), String.valueOf(startTime), String.valueOf(endTime)});

            while (cursor.moveToNext()) {
                TrackedLocation trackedLocation = new TrackedLocation();
                trackedLocation.readFromCursor(cursor);
                trackedLocations.add(trackedLocation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return trackedLocations;
    }

    public synchronized void save(TrackedLocation trackedLocation) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        // Update path: the modification time is always refreshed. A missing creation time is
        // restored from the stored row, so an update never clears it.
        if (trackedLocation.getLocationId() != null && exists(trackedLocation.getLocationId())) {
            trackedLocation.setLocalModificationTime(new java.util.Date());
            if (trackedLocation.getLocalCreationTime() == null) {
                trackedLocation.setLocalCreationTime(getCreationTime(trackedLocation.getLocationId()));
            }

            db.update("travel_history_locations", trackedLocation.toContentValues(null), "_id = "
                    + trackedLocation.getLocationId(), null);
        } else {
            // Insert path: a new location without a creation time gets the same instant for both
            // creation and modification. The generated _id is then copied back to the object.
            Date now = new Date();
            if (trackedLocation.getLocalCreationTime() == null) {
                trackedLocation.setLocalCreationTime(now);
            }
            trackedLocation.setLocalModificationTime(now);
            long newLocationId = db.insert("travel_history_locations", null, trackedLocation.toContentValues(null));
            trackedLocation.setLocationId(newLocationId);
        }
    }

    public boolean exists(long localLocationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        long count = 0;

        try {
            // COUNT returns one row even when nothing matches, so reading column 0 after
            // moveToNext is always possible.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM travel_history_locations WHERE _id = " + localLocationId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Alias for getLocationsBetween with the same exclusive, text-compared bounds.
     */
    public ArrayList<TrackedLocation> getLocations(String startTime, String endTime) {
        return getLocationsBetween(startTime, endTime);
    }
}
