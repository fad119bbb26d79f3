/*
 * Stores network status records in the network_status table and reads them back by their finalized
 * flag. Writes go through the shared database and are synchronized on the singleton, while reads
 * use getDatabase. saveNetworkStatus inserts first and, when the insert is ignored, falls back to
 * an update by _id after checking hasNetworkStatus. getPendingNetworkStatus and getLatestStatus
 * both return the first non-finalized row.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NetworkStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusDao {

    private static NetworkStatusDao instance;
    private Context appContext;

    private NetworkStatusDao(Context context) {
        this.appContext = context;
    }

    /**
     * Lazily creates the shared instance. Only the Context from the first call is kept.
     */
    public static NetworkStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStatusDao(context);
        }
        return instance;
    }

    public synchronized void deleteNetworkStatus(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getSharedDatabase();
        db.execSql("DELETE FROM network_status WHERE _id = " + id);
    }

    /**
     * Returns the first row whose finalized column is 'false' or NULL, or null when there is none.
     * With no ORDER BY, which pending row comes first is whatever order the query yields.
     */
    public NetworkStatus getPendingNetworkStatus() {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        NetworkStatus status = null;
        Cursor cursor = null;

        try {
            cursor =
                db.query(
                    "network_status",
                    EffortProvider.NetworkStatusColumns.ALL_COLUMNS,
                    "finalized = 'false' OR finalized IS NULL",
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToNext()) {
                status = new NetworkStatus();
                status.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * finalized is stored as the text 'true'. Returns null, not an empty list, when no finalized
     * rows exist.
     */
    public List<NetworkStatus> getFinalizedNetworkStatuses() {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        List<NetworkStatus> networkStatuses = null;
        Cursor cursor = null;

        try {
            cursor =
                db.query(
                    "network_status",
                    EffortProvider.NetworkStatusColumns.ALL_COLUMNS,
                    "finalized = 'true' ",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {
                networkStatuses = new ArrayList<NetworkStatus>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                NetworkStatus status = new NetworkStatus();
                status.loadFromCursor(cursor);
                networkStatuses.add(status);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return networkStatuses;
    }

    public boolean hasNetworkStatus(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getDatabase();
        Cursor cursor = null;
        try {
            cursor =
                db.rawQuery("SELECT COUNT(_id) AS count FROM network_status WHERE _id = "
                    + id, null);

            // COUNT always yields exactly one row, so column 0 can be read without checking
            // moveToNext.
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the status, ignoring a conflicting insert.
     */
    public synchronized void saveNetworkStatus(NetworkStatus status, String userPhoneUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(appContext).getSharedDatabase();
        long id =
            db.insertWithOnConflict(
                "network_status",
                null,
                status.getContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);
        // A successful insert stores the new row id on the object. An ignored insert with a known
        // id updates that row when it exists; otherwise nothing is written.
        if (id != -1
            && (status.getId() == null || AppUtils.areEqual(status.getId(), id))) {
            status.setId(id);
        } else if (status.getId() != null && hasNetworkStatus(status.getId())) {
            String whereClause = "_id = " + status.getId();
            db.update("network_status", status.getContentValues(null), whereClause, null);
        }
    }

    /**
     * Returns the pending (non-finalized) status, the same result as getPendingNetworkStatus.
     */
    public NetworkStatus getLatestStatus() {
        return getPendingNetworkStatus();
    }
}
