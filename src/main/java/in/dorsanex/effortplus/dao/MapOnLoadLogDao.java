/*
 * Stores EmployeeMap records in map_on_load_logs, where a NULL remote_id marks a log not yet
 * synced. getUnsyncedLogs loads those rows, and save and upsert write one record and assign its
 * local id. deleteById removes a log together with its neighbouring-cell rows and records the
 * deletion through AppUtils.logDeletion. queryRemoteId and getRemoteId read from the works table
 * instead.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class MapOnLoadLogDao {

    private static MapOnLoadLogDao instance;
    private Context context;

    public MapOnLoadLogDao(Context context) {
        this.context = context;
    }

    public static MapOnLoadLogDao getInstance(Context context) {
        if (instance == null) {
            instance = new MapOnLoadLogDao(context);
        }
        return instance;
    }

    public synchronized void deleteById(long localId, DatabaseWrapper db) {
        // The cell rows whose location id is this log's local id are removed first, on the same db
        // passed in.
        NeighboringCellInfoDao.getInstance(context).deleteByLocationId(localId, db);

        // The remote id is read from map_on_load_logs before the row is deleted.
        Long remoteId = null;
        Cursor cursor = db.rawQuery("SELECT remote_id FROM map_on_load_logs WHERE _id = ?", new String[]{"" + localId});
        try {
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                remoteId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        int count = db.delete("map_on_load_logs", "_id = " + localId, null);
        // The deletion is logged only when a row was actually removed; remoteId stays null for a
        // log that was never synced.
        if (count > 0) {
            AppUtils.logDeletion(context, "MapOnLoadLogs Deletion", localId, remoteId, "deleting synced mapOnLoadLogs");
        }

    }
    public Long queryRemoteId(DatabaseWrapper db, Long workId) {

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT remote_id FROM works WHERE _id = " + workId,
                    null);
            // Null comes back both when no works row has that _id and when its remote_id is NULL.
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);

        } finally {
            if (cursor != null) cursor.close();
        }
    }
    public Long getRemoteId(Long workId) {
        return queryRemoteId(DatabaseManager.getInstance(context).getDatabase(), workId);
    }

    public ArrayList<EmployeeMap> getUnsyncedLogs() {
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<EmployeeMap> unsyncedLogs = new ArrayList<EmployeeMap>();
        EmployeeMap employeeMap;

        try {
            // Only rows without a remote id are read, and each becomes an EmployeeMap through
            // fromCursor; when there are none, the result is an empty list, not null.
            cursor = sdb.query("map_on_load_logs", EffortProvider.MapOnLoadLogs.ALL_COLUMNS, "remote_id IS  NULL",
                    null /* selection arguments */, null /* do not group rows */, null /* do not filter by row groups */, null);
            while (cursor.moveToNext()) {
                employeeMap = new EmployeeMap();
                employeeMap.fromCursor(cursor);
                unsyncedLogs.add(employeeMap);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unsyncedLogs;
    }

    public boolean existsById(long localId) {
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = sdb.rawQuery("SELECT COUNT(_id) AS count FROM map_on_load_logs WHERE _id = " + localId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void upsert(DatabaseWrapper sdb, EmployeeMap employeeMap) {


        // The existence check runs on DatabaseManager's database rather than the sdb passed in; a
        // null or unknown local id leads to an insert.
        if ((employeeMap.getLocalId() != null) && existsById(employeeMap.getLocalId())) {
            sdb.update("map_on_load_logs",
                    employeeMap.toContentValues(null), "_id = " + employeeMap.getLocalId(), null);
        } else {
            // The new row id is written back to the record, so a later save updates this row
            // instead of inserting another.
            long localId = sdb.insert("map_on_load_logs", null, employeeMap.toContentValues(null));
            employeeMap.setLocalId(localId);
        }
    }

    public synchronized void save(EmployeeMap employeeMap) {
        upsert(DatabaseManager.getInstance(context).getSharedDatabase(), employeeMap);
    }
}
