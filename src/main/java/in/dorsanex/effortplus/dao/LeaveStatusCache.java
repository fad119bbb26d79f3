/*
 * Caches the leave_status table as a map from integer _id to name, loaded once on the first lookup
 * and kept for the life of the singleton. getLeaveStatusName triggers the load while the map is
 * still null and then reads from memory, so rows added to the table later are not seen.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class LeaveStatusCache {

    private static LeaveStatusCache instance;

    /**
     * Null until a load finishes; volatile, so a thread that sees it non-null also sees the filled
     * map.
     */
    private volatile SparseArray<String> leaveStatusNames;

    private Context context;

    private LeaveStatusCache(Context context) {
        this.context = context;
    }

    public static LeaveStatusCache getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveStatusCache(context);
        }

        return instance;
    }

    private synchronized void loadLeaveStatuses() {
        // A thread that waited for the lock finds the map already set and skips the query.
        if (leaveStatusNames != null) {
            return;
        }
        SparseArray<String> names = new SparseArray<>();

        Cursor cursor = null;

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("leave_status", new String[] {"_id", "name"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                // SparseArray.append also accepts ids out of order; a repeated id keeps the later
                // name.
                names.append(cursor.getInt(0), cursor.getString(1));
            }
            // Assigned only after every row is read, so a failing query leaves the field null and
            // the next lookup retries the load.
            leaveStatusNames = names;
        } finally {
            if(cursor != null)
            cursor.close();
        }
    }

    public String getLeaveStatusName(int leaveStatusId) {
        if (leaveStatusNames == null) {
            loadLeaveStatuses();
        }
        // Returns null for an id with no row.
        return leaveStatusNames.get(leaveStatusId);
    }
}
