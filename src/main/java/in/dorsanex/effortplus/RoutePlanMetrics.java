/*
 * Counts assigned routes by status with one query. buildQuery lists the routes with their count of
 * customer_status rows marked 'true'. load wraps that query as a subquery, classifies each route
 * and groups the routes by class. readCounts then copies each group's count into a field, and
 * available plans are those yet to start plus those in progress.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

public class RoutePlanMetrics {
    private int availableRoutePlans;
    private int completed;
    private int rejected;
    private int inProgress;
    private int yetToStart;

    /**
     * The CASE takes the first status that matches, so a rejected route counts as rejected even
     * with a completion time, and a completed route never counts as in progress.
     */
    private static final String[] columns = new String[]{
            "(CASE WHEN rejected IS NOT NULL AND rejected = 'true' " +
                    "THEN 'rejected' WHEN completion_time IS NOT NULL THEN 'completed' WHEN  completed_activities_count > 0 " +
                    "THEN 'inProgress' ELSE 'yetToStart' END) AS metrics ",
            " count(*) AS count ",
    };

    private RoutePlanMetrics() {
    }

    private void readCounts(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // A status that has no routes returns no row, so its counter stays 0.
        while (cursor.moveToNext()) {
            String status = cursor.getString(0);
            switch (status) {
                case "rejected":
                    rejected = cursor.getInt(1);
                    break;
                case "completed":
                    completed = cursor.getInt(1);
                    break;
                case "inProgress":
                    inProgress = cursor.getInt(1);
                    break;
                case "yetToStart":
                    yetToStart = cursor.getInt(1);
                    break;
            }
        }
        // For example, 3 routes yet to start and 2 in progress give 5 available.
        availableRoutePlans = yetToStart + inProgress;
    }

    public static RoutePlanMetrics load(Context context) {
        String query = buildQuery();
        // The parentheses and the routes_view alias let the inner SELECT serve as the table;
        // groupBy "1" groups by the first column, the metrics CASE, which gives one row per
        // status.
        query = '(' + query + ')';
        Cursor cursor = DatabaseManager.getInstance(context)
                .getDatabase()
                .query(query + " AS routes_view ", columns, null, null, "1", null, null, null);
        RoutePlanMetrics metrics = new RoutePlanMetrics();
        metrics.readCounts(cursor);
        // The cursor is closed after reading; a null cursor leaves every count at 0.
        if (cursor != null) {
            cursor.close();
        }
        return metrics;
    }

    public int getAvailableRoutePlans() {
        return availableRoutePlans;
    }

    public int getCompleted() {
        return completed;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getYetToStart() {
        return yetToStart;
    }

    @Override
    public String toString() {
        return "RoutePlanMetrics{" +
                "availableRoutePlans=" + availableRoutePlans +
                ", completed=" + completed +
                ", rejected=" + rejected +
                ", inProgress=" + inProgress +
                ", yetToStart=" + yetToStart +
                '}';
    }

    public static String buildQuery() {
        return "SELECT " +
                "r._id, r.route_name, r.duration, r.start_date, r.end_date, r.deleted, r.status, r.completion_time, r.remote_cutomer_ids, r.min_customers_to_complete, r.recurring_parent_id, r.rejected, r.rejected_time, r.remote_id, r.android_event_id, " +
                "COUNT (DISTINCT cs._id) AS completed_activities_count " +
                " FROM assigned_routes r " +
                "LEFT JOIN customer_status cs ON cs.local_assigned_route_id =  r._id AND cs.status = 'true' " +
                " WHERE (r.deleted != 'true' OR (cached = 'true' AND deleted != 'true')) GROUP BY r._id";
    }
}
