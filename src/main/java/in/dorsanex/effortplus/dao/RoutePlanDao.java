/*
 * Stores route plans in the route_plans table and derives display values from them, such as a
 * customer count and a duration label. save inserts and falls back to updating by route id.
 * deleteForPlan removes a plan together with its assigned routes and logs the deletion. Queries
 * read through getDatabase, while writes go through getSharedDatabase and are synchronized on the
 * singleton.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanDao {

    private static RoutePlanDao instance;
    private Context context;

    private RoutePlanDao(Context context) {
        this.context = context;
    }

    public static RoutePlanDao getInstance(Context context) {
        if (instance == null) {
            instance = new RoutePlanDao(context);
        }
        return instance;
    }

    /**
     * Assigned routes are removed and the deletion is logged only when the plan row was actually
     * deleted, so a missing plan leaves its assigned routes untouched. The plan id is logged as
     * both the local and the remote id.
     */
    public synchronized void deleteForPlan(Long routeId, String entity) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        int deleted = db.delete("route_plans",
            "_id = ?", new String[] {
                    routeId + ""
                });

        if (deleted > 0) {

            // Deleting assigned routes of route plan.
            AssignedRouteStore assignedRouteStore = AssignedRouteStore.getInstance(context);
            assignedRouteStore
                .deleteRoutesOfPlan(routeId, " Deleting assigned routes because route plan deleted");

            AppUtils.logDeletion(context, "Route plan Deletion", routeId, routeId,
                entity);

        }
    }

    /**
     * Counts customers by splitting the comma-separated customers column and wraps the count in
     * parentheses. For example, "11,12,15" gives "(3)", while a missing plan or a null or empty
     * column gives "(0)". Plans marked deleted are still counted.
     */
    public String getCustomerCount(Long routeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        String customerCount = "(0)";
        try {
            c = db.query("route_plans",
                new String[] {
                    "customers"
                }, "_id = " + routeId,
                null, null, null, null);

            if (c.moveToNext()) {

                String customers = c.getString(0);
                if (!TextUtils.isEmpty(customers)) {
                    // split drops trailing empty strings, so "11,12," still yields 2 entries.
                    String customerArr[] = customers.split(",");
                    if (customerArr != null) {
                        customerCount = "(" + customerArr.length + ")";
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return customerCount;
    }

    /**
     * Builds a day label from the duration column: 0 gives "0 days", 1 gives "1 day" and 3 gives
     * "3 days". When no plan matches, the label stays "(0)".
     */
    public String getDurationLabel(Long planId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        String planDuration = "(0)";
        try {
            c = db.query("route_plans",
                new String[] {
                    "duration"
                }, "_id = " + planId,
                null, null, null, null);

            if (c.moveToNext()) {

                Integer duration = c.getInt(0);

                if (duration == null || duration == 0) {
                    planDuration = (duration) + " days";
                }
                else {
                    planDuration = ((duration > 1) ? (duration + " days") : (duration + " day"));
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return planDuration;
    }

    /**
     * Returns the name only for a plan not marked deleted; otherwise returns null.
     */
    public String getPlanName(Long planId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        String planName = null;
        try {
            c = db.query("route_plans",
                new String[] {
                    "name"
                }, "_id IS NOT NULL" +
                    " AND _id = "
                    + planId +
                    " AND deleted ='false'",
                null, null, null, null);

            if (c.moveToNext()) {
                planName = c.getString(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return planName;
    }

    /**
     * Returns the plan with this _id whether or not it is marked deleted, or null when no such row
     * exists.
     */
    public RoutePlan getPlan(Long planId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        RoutePlan routePlan = null;
        try {
            c = db.query("route_plans",
                EffortProvider.RoutePlanColumns.ALL_COLUMNS, "_id = " + planId
                    + "", null, null, null, null);

            if (c.getCount() > 0) {
                routePlan = new RoutePlan();
            }
            if (c.moveToNext()) {
                routePlan = new RoutePlan();
                routePlan.readFromCursor(c);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return routePlan;
    }

    /**
     * Returns the raw customers column of a non-deleted plan as a single-element list, without
     * splitting the comma-separated value. Returns null when the plan is missing, deleted or has
     * no customers.
     */
    public List<String> getCustomerIds(Long planId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        List<String> customerIds = null;
        Cursor c = null;
        try {
            String query = " SELECT ( customers ) "
                + " FROM route_plans"
                + " WHERE route_plans . _id"
                + " = " + planId
                + " AND route_plans . customers"
                + " IS NOT NULL AND route_plans . "
                + "deleted = 'false' ";

            c = db.rawQuery(query, null);
            if (c.getCount() > 0) {
                customerIds = new ArrayList<String>(c.getCount());
            }

            if (c.moveToFirst()) {
                do {
                    String customer = c.getString(0);
                    customerIds.add(customer);
                }
                while (c.moveToNext());
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return customerIds;
    }

    /**
     * Counts plans marked deleted too, so save can update any existing row with the id.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery("SELECT COUNT(_id) AS count FROM "
                        + "route_plans WHERE "
                        + "_id = " + id,
                    null);
            c.moveToNext();
            long count = c.getLong(0);
            return (count > 0);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * When the insert succeeds and the plan had no route id, or had the new row id, the new id is
     * written back to the plan. Otherwise, for example when the insert is ignored for an existing
     * id 5, the row with the plan's route id is updated if it exists. A plan without a route id
     * whose insert is ignored is not stored.
     */
    public synchronized void save(RoutePlan plan) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        long id = -1;
        id = db.insertWithOnConflict("route_plans",
            null,
            plan.toContentValues(null),
            SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1
            && (plan.getRouteId() == null || AppUtils.areEqual(plan.getRouteId(), id))) {

            plan.setRouteId(id);
        }
        else {

            if (plan.getRouteId() != null) {

                if (existsById(plan.getRouteId())) {
                    db.update("route_plans",
                        plan.toContentValues(null),
                        "_id = " + plan.getRouteId(),
                        null);

                }
            }
        }
    }
}
