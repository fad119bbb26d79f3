/*
 * Counts, for each work spec, how many of its rows fall into each dashboard bucket and exposes the
 * totals through getters. buildMetrics stores the touched window in a static field and builds the
 * SQL columns from it once. It then queries each spec's field view with that spec's filter clause,
 * and readCounts turns the returned label and count rows into fields. Rows with both a start and
 * an end are scheduled works and the rest are leads; only lead buckets feed assigned. The static
 * window is shared by all callers, so the last value set is the one the next column build reads.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

public class DashboardWorkMetrics {

    /**
     * Days within which a lead's last action still counts as touched. buildMetrics sets it before
     * the columns are built; it starts at 7.
     */
    private static int touchedWindowDays = 7;

    // built on each call so that the current touchedWindowDays is used
    private static String[] buildMetricsColumns() {
        // The first column labels each row and the second counts it. Branches are tried in order,
        // so a completed work is never labelled overdue. Every branch ends in an ELSE label, so
        // the label is never null and the switch in readCounts never sees null. With a window of
        // 7, a lead last acted on 3 days ago is touched, while one acted on exactly 7 or 10 days
        // ago is unTouched because the date comparison is strict.
        return new String[]{"CASE WHEN starts IS NOT NULL AND ends IS NOT NULL THEN" +

            " (CASE WHEN completed IS NOT NULL AND completed = 'true' THEN 'completedWorks'" +
            " WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejectedWorks'" +
            " WHEN ends IS NOT NULL AND  datetime() > ends THEN 'overdue'" +
            " WHEN date(starts) > date('now') THEN 'futureWork'" +
            " WHEN date(starts) = date('now') THEN 'toDay'" +
            " ELSE 'inComplete' END) " +

            "ELSE " +

            "(CASE WHEN completed IS NOT NULL AND completed = 'true' THEN 'completedLeads'" +
            " WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejectedLeads'" +
            " WHEN last_work_action_performed_time IS NULL THEN 'unTouched'" +
            " WHEN date(last_work_action_performed_time) >  date('now', '-"+touchedWindowDays+" days') THEN 'touched'" +
            " ELSE 'unTouched' END) END " +
            " AS metrics ", " count(*) AS count "};
    }

    private Long workSpecId;
    private String workSpecTitle;
    private int assigned;
    private int touched;
    private int notTouched;

    private int completedWorks;
    private int rejectedWorks;
    private int completedLeads;
    private int rejectedLeads;


    private int inComplete;
    private int overdue;
    private int todayAssigned;


    private DashboardWorkMetrics() {
    }

    /**
     * Expects one row per label. A label that never appears leaves its field at 0, and a null
     * cursor leaves every count at 0, including the derived ones.
     */
    private void readCounts(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String metric = cursor.getString(0);
            switch (metric) {
                case "overdue":
                    overdue = cursor.getInt(1);
                    break;
                case "inComplete":
                    inComplete = cursor.getInt(1);
                    break;
                case "touched":
                    touched = cursor.getInt(1);
                    break;
                case "futureWork":
                    int futureAssigned = cursor.getInt(1);
                    break;
                case "toDay":
                    todayAssigned = cursor.getInt(1);
                    break;
                case "unTouched":
                    notTouched = cursor.getInt(1);
                    break;
                case "completedWorks":
                    completedWorks = cursor.getInt(1);
                    break;
                case "rejectedWorks":
                    rejectedWorks = cursor.getInt(1);
                    break;
                case "completedLeads":
                    completedLeads = cursor.getInt(1);
                    break;
                case "rejectedLeads":
                    rejectedLeads = cursor.getInt(1);
                    break;
            }
        }
        // Completed leads are folded into touched, and assigned is the sum of the lead buckets.
        // For example, touched 3, completedLeads 2, notTouched 4 and rejectedLeads 1 give touched
        // 5 and assigned 10. Work buckets such as overdue are not part of assigned.
        touched =touched+completedLeads;
        assigned =touched + notTouched+rejectedLeads;
    }

    /**
     * Returns null rather than an empty list for a null or empty spec list. Otherwise it returns
     * one entry per spec, in input order.
     */
    public static List<DashboardWorkMetrics> buildMetrics(Context context, List<WorkSpec> workSpecs, int touchedWindowDays) {
        if (workSpecs == null || workSpecs.isEmpty()) {
            return null;
        }
        // Must be assigned before buildMetricsColumns, which writes it into the SQL text.
        DashboardWorkMetrics.touchedWindowDays = touchedWindowDays;
        String[] metricsColumns = buildMetricsColumns();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String employeeUnderId = SettingsStore.getInstance(context).getString(
                "employeeUnderId");
        List<DashboardWorkMetrics> allMetrics = new ArrayList<>(workSpecs.size());
        WorksDao worksDao = WorksDao.getInstance(context);
        for (WorkSpec workSpec : workSpecs) {
            String view = DatabaseSchemaSetup.buildWorkFieldsViewQuery(workSpec.getId(), employeeUnderId);
            String selection = worksDao.buildWorkFilterClause(workSpec.getId(), true);
            // "1" is passed in the grouping position, so rows come back one per label of the first
            // column, each with its count. Each cursor is closed before the next spec is queried.
            Cursor cursor = database.query("(" + view + ") AS work_form_fields_view", metricsColumns, selection, null, "1", null, null, null);
            DashboardWorkMetrics metrics = new DashboardWorkMetrics();
            metrics.readCounts(cursor);
            if (cursor != null) {
                cursor.close();
            }
            // Id and title come from the spec after reading, so a spec with no matching rows still
            // carries them, with all counts at 0.
            metrics.setWorkSpecId(workSpec.getId());
            metrics.setWorkSpecTitle(workSpec.getName());
            allMetrics.add(metrics);
        }
        return allMetrics;
    }

    public int getAssigned() {
        return assigned;
    }

    public int getInComplete() {
        return inComplete;
    }

    public int getNotTouched() {
        return notTouched;
    }

    public int getOverdue() {
        return overdue;
    }

    public int getTodayAssigned() {
        return todayAssigned;
    }

    public int getTouched() {
        return touched;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public String getWorkSpecTitle() {
        return workSpecTitle;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setWorkSpecTitle(String name) {
        this.workSpecTitle = name;
    }

    @Override
    public String toString() {
        return "DashBoardWorkMetrics{" +
                "workSpecId=" + workSpecId +
                ", workSpecTitle='" + workSpecTitle + '\'' +
                ", assigned=" + assigned +
                ", touched=" + touched +
                ", notTouched=" + notTouched +
                ", completedWorks=" + completedWorks +
                ", rejectedWorks=" + rejectedWorks +
                ", completedLeads=" + completedLeads +
                ", rejectedLeads=" + rejectedLeads +
                ", overdue=" + overdue +
                ", todayAssigned=" + todayAssigned +
                ", inComplete=" + inComplete +
                '}';
    }
}
