/*
 * Stores device events in the device_events table, writing them directly or holding them in a
 * static in-memory list while a sync runs. saveEvent picks one of three paths: it buffers the
 * event, updates an existing row while keeping that row's creation time, or inserts a new row.
 * flushPendingEvents later writes the buffered events inside one transaction and then empties the
 * list. The read methods look up rows by local id or select unsent rows, which are rows whose
 * remote_id is NULL. The write methods synchronize on the store object.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceEventStore {
    private static DeviceEventStore instance;
    /**
     * The list is shared across the class. saveEvent is the only method that adds to it, and
     * flushPendingEvents is the only method that empties it.
     */
    private static List<DeviceEvent> pendingEvents = new ArrayList<>();
    private Context context;

    private DeviceEventStore(Context context) {
        this.context = context;
    }

    /**
     * The instance is created lazily on the first call. It keeps the Context from that call, and
     * later context arguments are ignored.
     */
    public static DeviceEventStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceEventStore(context);
        }
        return instance;
    }

    private synchronized void insertEvent(DatabaseWrapper db, DeviceEvent deviceEvent) {
        // The creation time is stamped when the row is written. A buffered event therefore gets
        // the flush time, not the time saveEvent was called.
        deviceEvent.setCreationTime(new Date());
        db.insert("device_events", null, deviceEvent.toContentValues(null));
    }

    public synchronized void deleteEvent(long localId) {
        DatabaseManager.getInstance(context).getSharedDatabase()
                .delete("device_events", "_id = ?", new String[]{"" + localId});
    }

    public boolean eventExists(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT always returns exactly one row, so the result of moveToNext is not checked.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM device_events WHERE _id = " + localId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Date getCreationTime(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT creation_time FROM device_events WHERE _id = " + localId, null);
            // If no row has this id, the method returns null instead of a parsed date.
            if (!cursor.moveToNext()) {
                return null;
            } else {
                return DateUtils2.parseDateTime(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<DeviceEvent> getUnsentEvents() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<DeviceEvent> events = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The limit of "50" caps each batch. Callers must call again to reach further unsent
            // rows, so countUnsentEvents can report more rows than one call returns.
            cursor = db.query("device_events", EffortProvider.DeviceEvents.ALL_COLUMNS, "remote_id IS  NULL", null, null, null, null, "50");
            while (cursor.moveToNext()) {
                DeviceEvent deviceEvent = new DeviceEvent();
                deviceEvent.readCursor(cursor);
                events.add(deviceEvent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    public int countUnsentEvents() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("device_events", EffortProvider.DeviceEvents.ALL_COLUMNS, "remote_id IS  NULL", null, null, null, null, null);
            // getCount gives the number of matching rows without reading their columns, and no
            // limit applies.
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasEventType18() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM device_events WHERE event_type = 18", null);
            if (!cursor.moveToNext()) {
                return false;
            } else return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void flushPendingEvents() {
        // With nothing buffered, the method returns before opening a transaction.
        if (pendingEvents == null || pendingEvents.isEmpty()) return;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        try {
            for (DeviceEvent event : pendingEvents) {
                insertEvent(db, event);
            }
            // This line is reached only if every insert returned without throwing. endTransaction
            // in the finally block closes the transaction either way.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The list is cleared only after the transaction block completes normally. If an exception
        // escapes, the events stay buffered for the next flush.
        pendingEvents.clear();
    }


    public synchronized void saveEvent(DeviceEvent deviceEvent) {
        try {
            // An event is buffered only when all three conditions hold. Otherwise it is written at
            // once.
            if (AppUtils.isEventBufferingEnabled() && SyncService.isSyncRunning() && AppUtils.isEventBufferingRequired(context)) {
                // kept in memory until flushPendingEvents writes it
                pendingEvents.add(deviceEvent);
                return;
            }
            DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
            // The existing creation time is copied onto the event before the update, so resaving
            // never resets it. A local id with no matching row falls through to an insert.
            if (deviceEvent.getLocalId() != null && eventExists(deviceEvent.getLocalId())) {
                deviceEvent.setCreationTime(getCreationTime(deviceEvent.getLocalId()));
                db.update("device_events", deviceEvent.toContentValues(null), "_id = " + deviceEvent.getLocalId(), null);
            } else {
                insertEvent(db, deviceEvent);
            }
        } catch (SQLiteException e) {
        }
    }

}
