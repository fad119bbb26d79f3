/*
 * Counts leaves by approval status with one grouped query over the leaves view, mapping each
 * status to approved, pending or rejected. query runs the SQL, then readCounts copies each
 * bucket's count into fields before the cursor is closed, so the getters work without the
 * database.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

public class LeavesMetrics {
    /**
     * Status 1, 0 and 2 map to approved, pending and rejected; null and any other code count as
     * pending.
     */
    private static final String[] METRICS_COLUMNS = {"(CASE WHEN status IS NOT NULL AND status = 1 THEN 'approved' " +
            "WHEN status IS NOT NULL AND status = 0 THEN 'pending' " +
            "WHEN status IS NOT NULL AND status = 2 THEN 'rejected' " +
            "ELSE 'pending' END) AS metrics ", " count(*) AS count "};

    private int total;
    private int approved;
    private int pending;
    private int rejected;

    private Cursor cursor;

    private LeavesMetrics(Cursor cursor) {
        this.cursor = cursor;
    }

    private void readCounts() {
        if (cursor == null) {
            return;
        }

        // Buckets with no rows stay 0, and the total is the sum of the three. Example: rows
        // approved 3 and pending 2 give a total of 5.
        while (cursor.moveToNext()) {
            switch (cursor.getString(0)) {
                case "approved":
                    approved = cursor.getInt(1);
                    break;

                case "pending":
                    pending = cursor.getInt(1);
                    break;

                case "rejected":
                    rejected = cursor.getInt(1);
                    break;
            }
        }

        total = approved + rejected + pending;
    }

    public static LeavesMetrics query(Context context, String selection, String[] selectionArgs) {
        String dbTable = "(" + DatabaseSchemaSetup.getLeavesViewQuery() + ") AS leaves_view";

        // A groupBy of "1" groups by the first result column, the status bucket, so each bucket
        // yields one count row.
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(dbTable, METRICS_COLUMNS,
                selection, selectionArgs, "1", null, null, null);

        LeavesMetrics metricsAttendance = new LeavesMetrics(cursor);
        metricsAttendance.readCounts();

        // The counts are already copied, so the cursor can be closed before the object is
        // returned.
        if (cursor != null) {
            cursor.close();
        }

        return metricsAttendance;
    }

    public int getApproved() {
        return approved;
    }

    public int getPending() {
        return pending;
    }

    public int getRejected() {
        return rejected;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "LeavesMetrics{" +
                "total=" + total +
                ", approved=" + approved +
                ", rejected=" + rejected +
                ", pending=" + pending +
                '}';
    }
}
