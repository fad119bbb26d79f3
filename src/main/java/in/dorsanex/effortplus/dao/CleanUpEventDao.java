/*
 * Keeps clean-up events in the clean_up_events table until they are uploaded. Events are saved
 * without a remote id, read back in batches of at most 50 unsynced rows, and deleted once a remote
 * id has been recorded for them. Saving is an upsert keyed by local id that keeps the deleted_at
 * already stored for a row and stamps new rows with the current time.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;

public class CleanUpEventDao {
    private static CleanUpEventDao instance;
    private Context context;

    private CleanUpEventDao(Context context) {
        this.context = context;
    }

    public static CleanUpEventDao getInstance(Context context) {
        if (instance == null) {
            instance = new CleanUpEventDao(context);
        }
        return instance;
    }

    /**
     * Removes every event that already has a remote id, leaving unsynced rows in place.
     */
    public void deleteSynced() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("clean_up_events",
                "remote_id IS NOT NULL",
                null);
    }

    /**
     * COUNT always returns one row; the check runs on the database the caller passes.
     */
    public boolean exists(DatabaseWrapper database, long eventId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM clean_up_events"
                            + " WHERE _id = " + eventId,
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
     * Returns the stored deleted_at parsed by DateUtils2, or null when no row has this id.
     */
    public Date getDeletedAt(Long eventId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT deleted_at FROM clean_up_events"
                    + " WHERE _id = " + eventId, null);
            if (cursor.moveToNext()) {
                return DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads at most 50 events that still lack a remote id, with no sort order given.
     */
    public ArrayList<CleanUpEventDto> findUnsyncedBatch() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        ArrayList<CleanUpEventDto> events = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query("clean_up_events",
                    EffortProvider.CleanUpEvents.COLUMNS,
                    "remote_id IS  NULL",
                    null, null, null, null, "50");
            while (cursor.moveToNext()) {
                CleanUpEventDto event = new CleanUpEventDto();
                event.fromCursor(cursor);
                events.add(event);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * A stored row keeps its original deleted_at, which replaces whatever the DTO carried, so
     * saving an event again never moves its deletion time; a new row gets the current time. The id
     * of an inserted row is not written back into the DTO.
     */
    public synchronized void upsert(DatabaseWrapper database, CleanUpEventDto event) {
        ContentValues contentValues;
        try {
            if (event.getLocalId() != null && exists(database, event.getLocalId())) {
                event.setDeletedAt(getDeletedAt(event.getLocalId()));
                contentValues = event.toContentValues(null);
                database.update("clean_up_events", contentValues, "_id = " + event.getLocalId(), null);
            } else {
                event.setDeletedAt(new Date());
                contentValues = event.toContentValues(null);
                database.insert("clean_up_events", null, contentValues);
            }
        } catch (SQLiteException e) {
            // write failures are ignored
        }
    }

    /**
     * Writes through the shared database, while saveEvent writes through the handle the caller
     * passes; both take the same upsert path.
     */
    public synchronized void save(CleanUpEventDto event) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        upsert(database, event);
    }

    public void saveEvent(DatabaseWrapper database, CleanUpEventDto event) {
        upsert(database, event);
    }
}
