/*
 * Counts work records into status buckets with one grouped SQLite query over a work-form-fields
 * view that DatabaseSchemaSetup builds. A CASE expression gives each row one label. tallyMetrics
 * reads one row per label and then adds the rejected-and-actionable count into rejected and sums
 * the total. Instances come only from query, which closes the cursor once the counts are read.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsStore;

public class WorkMetrics {

    /**
     * Initialised at class load. The employee id in the CASE below is filled in on each query
     * from the current settings.
     */
    private static SettingsStore preferences = SettingsStore.getInstance((EffortApplication.getInstance().getApplicationContext()));
    /**
     * The CASE arms are tested in order, so a row that is both completed and rejected counts only
     * as completed. %s takes the current employee id, which sends rejected rows created by that
     * employee to their own bucket. An overdue row is one whose ends value is before datetime().
     */
    private static final String[] metricsColumns = {
            "(" +
                    "CASE " +
                    "WHEN completed IS NOT NULL AND completed = 'true' THEN 'completed' " +
                    "WHEN rejected IS NOT NULL AND rejected = 'true' AND created_by = %s THEN 'rejectedWorksActionableToMe'  " +
                    "WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejected' " +
                    "WHEN ends IS NOT NULL AND datetime() > ends THEN 'overdue' " +
                    "WHEN history_count IS NOT NULL AND history_count > 0 THEN 'inProgress' " +
                    "ELSE 'yetToStart' " +
                    "END) AS metrics ",
            " count(*) AS count "
    };

    private int total;
    private int completed;
    private int rejected;
    private int overdue;
    private int inProgress;
    private int yetToStart;
    private int rejectedActionable;

    private Cursor cursor;

    private WorkMetrics(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Each label's count is assigned, not added, so each label is expected once, and labels with
     * no rows stay 0. For example, completed 3, rejected 1 and rejectedWorksActionableToMe 2 give
     * rejected 3 and a total of 6 plus the other buckets. Unknown labels are ignored.
     */
    private void tallyMetrics() {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            switch (cursor.getString(0)) {
                case "completed":
                    completed = cursor.getInt(1);
                    break;
                case "rejected":
                    rejected = cursor.getInt(1);
                    break;
                case "overdue":
                    overdue = cursor.getInt(1);
                    break;
                case "inProgress":
                    inProgress = cursor.getInt(1);
                    break;
                case "yetToStart":
                    yetToStart = cursor.getInt(1);
                    break;
                case "rejectedWorksActionableToMe":
                    rejectedActionable = cursor.getInt(1);
                    break;
            }
        }
        rejected += rejectedActionable;
        total = completed + rejected + overdue + yetToStart + inProgress;
    }

    public static WorkMetrics query(Context context, Long createdBy, String selection, String[] selectionArgs) {
        // The format is applied to a copy so that the shared template keeps its %s for the next
        // call.
        String[] columns = metricsColumns.clone();
        columns[0] = String.format(columns[0], SettingsStore.getInstance(context).getEmployeeId());
        // Grouping by "1" groups on the first result column, the metrics label, so each label
        // comes back as one row with its count.
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(
                "(" + DatabaseSchemaSetup.buildWorkFormFieldsView(createdBy, SettingsStore.getInstance(context).getString("employeeUnderId")) + ") AS work_form_fields_view",
                columns, selection, selectionArgs, "1", null, null, null);
        WorkMetrics workMetrics = new WorkMetrics(cursor);
        workMetrics.tallyMetrics();
        // The cursor is closed once the counts are read, so the returned object only serves the
        // stored numbers.
        if (cursor != null) {
            cursor.close();
        }
        return workMetrics;
    }

    public int getCompleted() {
        return completed;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getOverdue() {
        return overdue;
    }

    public int getRejected() {
        return rejected;
    }

    public int getRejectedActionable(){
        return rejectedActionable;
    }

    public int getTotal() {
        return total;
    }

    public int getYetToStart() {
        return yetToStart;
    }

    @Override
    public String toString() {
        // The rejected figure here already includes the actionable rejections, which are not
        // listed on their own.
        return "WorkMetrics{" +
                "total=" + total +
                ", completed=" + completed +
                ", rejected=" + rejected +
                ", overdue=" + overdue +
                ", inProgress=" + inProgress +
                ", yetToStart=" + yetToStart +
                '}';
    }
}
