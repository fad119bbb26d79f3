package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateTimeUtils;

/**
 * Counts of the works in work_form_fields_view that match a filter: all of them, the completed
 * and the rejected ones, and the overdue ones (neither completed nor rejected, ending before
 * today).
 */
public class AssignmentStatistics {

    private int total;
    private int completed;
    private int rejected;
    private int overdue;

    private AssignmentStatistics() {
    }

    /**
     * whereClause is a filter on the view, such as WorksDao.buildWorkFilterClause builds; its "?"
     * take selectionArgs. workSpecId is the spec the filter is for; it is already in the clause.
     */
    public static AssignmentStatistics create(Context context, Long workSpecId, String whereClause, String[] selectionArgs) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        AssignmentStatistics statistics = new AssignmentStatistics();
        String today = DateTimeUtils.getTodayString();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id),"
                    + " SUM(CASE WHEN completed = 'true' THEN 1 ELSE 0 END),"
                    + " SUM(CASE WHEN rejected = 'true' THEN 1 ELSE 0 END),"
                    + " SUM(CASE WHEN completed = 'false' AND rejected = 'false' AND ends < '" + today + "' THEN 1 ELSE 0 END)"
                    + " FROM work_form_fields_view"
                    + (whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause), selectionArgs);
            if (cursor.moveToNext()) {
                statistics.total = cursor.getInt(0);
                statistics.completed = cursor.isNull(1) ? 0 : cursor.getInt(1);
                statistics.rejected = cursor.isNull(2) ? 0 : cursor.getInt(2);
                statistics.overdue = cursor.isNull(3) ? 0 : cursor.getInt(3);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statistics;
    }

    public int getTotal() {
        return total;
    }

    public int getCompleted() {
        return completed;
    }

    public int getRejected() {
        return rejected;
    }

    public int getOverdue() {
        return overdue;
    }
}
