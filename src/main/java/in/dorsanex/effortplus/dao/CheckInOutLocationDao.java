/*
 * Reads and writes rows of the work_check_in_check_out_locations table, each tying a work id to
 * check-in and check-out times, and looks up the start and end coordinates for a row in the
 * locations table by for_id. Lookups use DatabaseManager's default database and turn each result
 * row into a WorkCheckInLocationDto through fromCursor, while save writes through the shared
 * database. A row counts as open while its check-out time is null, and the open row for a work is
 * the one with the highest _id. findUnsynced runs sync and finalization filters through the join
 * built in queryLocations to pick the rows ready for upload.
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
import in.dorsanex.effortplus.model.WorkCheckInLocationDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckInOutLocationDao {
    private static CheckInOutLocationDao instance;
    private Context context;

    public CheckInOutLocationDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built on the first call;
     * the public constructor can still create separate instances.
     */
    public static CheckInOutLocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new CheckInOutLocationDao(context);
        }
        return instance;
    }

    /**
     * COUNT always yields exactly one row, so moveToNext needs no check; the result is true when
     * at least one row carries this remote id.
     */
    private boolean hasRemoteId(Long remoteId) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = sharedDatabase.rawQuery("SELECT COUNT(_id) AS count FROM work_check_in_check_out_locations WHERE remote_id = " + remoteId, null);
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
     * Builds a DISTINCT query over the entry table left-joined to its check-in and check-out
     * location rows, so callers can filter on cil and col columns while getting back only the
     * entry table's own columns. Each column is prefixed with the table name because the joined
     * locations tables share names such as _id, and DISTINCT folds the duplicate rows that appear
     * when several location rows match one entry. The returned cursor is open and the caller must
     * close it.
     */
    private Cursor queryLocations(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryBuilder = new QueryHelper();
        // cil joins the check-in location (purpose 18), col the check-out location (purpose 19)
        String joinTables = "work_check_in_check_out_locations"
                + " LEFT JOIN locations cil ON work_check_in_check_out_locations._id = cil.for_id AND cil.purpose = 18"
                + " LEFT JOIN locations col ON work_check_in_check_out_locations._id = col.for_id AND col.purpose = 19";
        queryBuilder.setTables(joinTables);
        String[] dtoColumns = EffortProvider.WorkCheckInCheckOutLocations.COLUMNS;
        String[] columns = new String[dtoColumns.length];
        for (int i = 0; i < dtoColumns.length; i++) {
            columns[i] = "work_check_in_check_out_locations." + dtoColumns[i];
        }
        queryBuilder.setDistinct(true);
        return queryBuilder.query(database, columns, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the row with this local _id as a DTO, or null when none exists; the cursor is closed
     * on every path.
     */
    public WorkCheckInLocationDto findById(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query("work_check_in_check_out_locations",
                    EffortProvider.WorkCheckInCheckOutLocations.COLUMNS,
                    "_id = " + id,
                    null, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkCheckInLocationDto location = new WorkCheckInLocationDto();
                location.fromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public WorkCheckInLocationDto findOpen(Long workId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        return findOpenByWorkId(workId, database);
    }

    /**
     * Sorting by _id descending makes the newest entry that still has no check-out time the one
     * returned. For example, open rows 4 and 9 for one work yield row 9. Returns null when the
     * work has no open entry. The caller passes the database, while findOpen supplies the default
     * one.
     */
    public WorkCheckInLocationDto findOpenByWorkId(Long workId, DatabaseWrapper database) {
        Cursor cursor = null;
        try {
            cursor = database.query("work_check_in_check_out_locations",
                    EffortProvider.WorkCheckInCheckOutLocations.COLUMNS,
                    "work_id = " + workId
                            + " AND work_check_out_location_time IS NULL",
                    null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                WorkCheckInLocationDto location = new WorkCheckInLocationDto();
                location.fromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row with this remote id as a DTO, or null when none matches.
     */
    public WorkCheckInLocationDto findByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_check_in_check_out_locations",
                    EffortProvider.WorkCheckInCheckOutLocations.COLUMNS,
                    "remote_id = " + remoteId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                WorkCheckInLocationDto location = new WorkCheckInLocationDto();
                location.fromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<WorkCheckInLocationDto> findUnsynced(String beforeTime) {
        List<WorkCheckInLocationDto> locations = new ArrayList<>();

        // A row qualifies when it has never been uploaded or is marked dirty, was modified at or
        // before beforeTime, and has a check-in time whose check-in location is absent or
        // finalized. It must also be either still open or have a check-out location that is absent
        // or finalized. For example, a checked-out row whose check-out location exists but is not
        // yet finalized is held back until it is.
        String where = "(work_check_in_check_out_locations.remote_id IS NULL"
                + " OR work_check_in_check_out_locations.dirty = 'true')"
                + " AND local_modified_time<='" + beforeTime + "'"
                + " AND (work_check_in_location_time IS NOT NULL"
                + " AND (cil._id IS NULL OR cil.location_finalized = 'true')"
                + " AND (work_check_out_location_time IS NULL"
                + " OR (work_check_out_location_time IS NOT NULL"
                + " AND (col._id IS NULL OR col.location_finalized = 'true'))))";
        Cursor cursor = null;
        try {
            cursor = queryLocations(where, null, null);
            while (cursor.moveToNext()) {
                WorkCheckInLocationDto location = new WorkCheckInLocationDto();
                location.fromCursor(cursor);
                locations.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Uses the same open-entry rule as findOpenByWorkId but returns only the _id, or null when the
     * work has no open entry.
     */
    public Long findOpenId(DatabaseWrapper database, Long workId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM work_check_in_check_out_locations"
                    + " WHERE work_id = " + workId
                    + " and work_check_out_location_time is null" +
                    " order by _id desc", null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the id unchanged when a row with that _id exists, otherwise null.
     */
    public Long getIdIfExists(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM work_check_in_check_out_locations"
                            + " WHERE _id = " + id,
                    null);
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
     * Takes the newest check-in location row for this entry and joins its fused coordinates as
     * "latitude ,longitude", so 12.9 and 77.6 become "12.9 ,77.6". Returns null when there is no
     * such row or its latitude is null.
     */
    public String getStartLocation(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT fused_latitude, fused_longitude FROM locations"
                    + " WHERE for_id = " + id + " and purpose=18"
                    + " order by _id desc limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) == null)
                    return null;

                String latitude = cursor.getString(0);
                String longitude = cursor.getString(1);
                return latitude + " ," + longitude;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long getRemoteId(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_id FROM work_check_in_check_out_locations"
                    + " WHERE _id = " + id, null);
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
     * Works like getStartLocation but reads the newest check-out location row instead.
     */
    public String getEndLocation(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT fused_latitude, fused_longitude FROM locations"
                    + " WHERE for_id = " + id + " and purpose=19"
                    + " order by _id desc limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) == null)
                    return null;

                String latitude = cursor.getString(0);
                String longitude = cursor.getString(1);
                return latitude + " ," + longitude;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The limit is appended to the order clause, so only the newest row for the work comes back,
     * whether it is open or closed; the cursor stays open and the caller must close it.
     */
    public Cursor queryLatestByWorkId(long workId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        return database.query("work_check_in_check_out_locations",
                EffortProvider.WorkCheckInCheckOutLocations.COLUMNS,
                "work_id = " + workId,
                null, null, null, "_id DESC limit 1");
    }

    /**
     * COUNT always yields one row, so the unchecked moveToNext is enough to read it.
     */
    public boolean existsById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_check_in_check_out_locations"
                            + " WHERE _id = " + id,
                    null);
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
     * Inserts a new entry or updates a stored one, matching first by local id and then by remote
     * id. A non-empty beforeTime limits updates to rows whose stored local_modified_time is
     * earlier than it, so a row changed locally since then is left as it is. An empty or null
     * beforeTime updates without that limit, and inserts ignore beforeTime entirely.
     */
    public synchronized void save(WorkCheckInLocationDto location, String beforeTime) {
        if (location == null) {
            return;
        }
        String modifiedTimeCondition = !TextUtils.isEmpty(beforeTime)
                ? " AND local_modified_time < '" + beforeTime + "'" : "";
        CustomerRepository.getInstance(context);
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();

        // A DTO with no local id is inserted with both timestamps set to now, and on success the
        // new row id becomes its local id and save returns. An insert skipped on conflict returns
        // -1 and leaves the local id null, so only the remote-id update below can still write the
        // row.
        if (location.getLocalId() == null) {
            Date now = new Date();
            location.setLocalCreatedTime(now);
            location.setLocalModifiedTime(now);
            long locationId = sharedDatabase.insertWithOnConflict("work_check_in_check_out_locations", null,
                    location.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
            if (locationId != -1
                    && (location.getLocalId() == null || AppUtils.areEqual(location.getLocalId(), locationId))) {
                location.setLocalId(locationId);
                return;
            }
        }

        // Each update stamps a fresh local_modified_time before writing. When neither the local id
        // nor the remote id matches a stored row, nothing is written.
        if (location.getLocalId() != null && existsById(location.getLocalId())) {
            location.setLocalModifiedTime(new Date());
            sharedDatabase.update("work_check_in_check_out_locations", location.toContentValues(null),
                    "_id = " + location.getLocalId() + modifiedTimeCondition, null);
        } else if (location.getRemoteId() != null && hasRemoteId(location.getRemoteId())) {
            location.setLocalModifiedTime(new Date());
            sharedDatabase.update("work_check_in_check_out_locations", location.toContentValues(null),
                    "remote_id = " + location.getRemoteId() + modifiedTimeCondition, null);
        }
    }

    /**
     * Delegates to findById; getByRemoteId below likewise delegates to findByRemoteId.
     */
    public WorkCheckInLocationDto getByLocalId(long id) {
        return findById(id);
    }

    public WorkCheckInLocationDto getByRemoteId(long remoteId) {
        return findByRemoteId(remoteId);
    }
}
