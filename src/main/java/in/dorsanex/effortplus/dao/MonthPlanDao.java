/*
 * Reads and writes monthly plans in the month_plans table and their per-day rows in
 * month_plan_day_wise_details, through the database returned by DatabaseManager. Each query method
 * opens a cursor and either maps rows with the model's loadFromCursor or reads one column. It
 * closes the cursor in a finally block whether the query succeeds or throws. Lookups by month
 * match the month_and_year text exactly and report 0 or false when no plan exists, while the list
 * lookups return null rather than an empty list when nothing matches. savePlan calls hasPlanWithId
 * to choose between update and insert, and on update deletes the day rows linked to the plan by
 * its local or remote id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MonthPlan2;
import in.dorsanex.effortplus.model.MonthPlanDayWiseDetails;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance; the Context given to the first getInstance call is the one every later
 * caller uses.
 */
public class MonthPlanDao {
    private Context context;

    private static MonthPlanDao instance;

    private MonthPlanDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily without locking; once it exists, the context argument of later
     * calls is ignored.
     */
    public static MonthPlanDao getInstance(Context context) {
        if (instance == null) {
            instance = new MonthPlanDao(context);
        }
        return instance;
    }

    /**
     * Returns the plans whose dirty column holds the text 'true' and whose modified_time is at or
     * before lastFetchTime, ordered by modified_time so the oldest comes first; null, not an empty
     * list, when no row matches.
     */
    public List<MonthPlan2> getDirtyPlansModifiedBefore(String lastFetchTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<MonthPlan2> plans = null;
        try {
            c = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "dirty = 'true' AND modified_time <= ?",
                    new String[]{String.valueOf(lastFetchTime)}, null, null, "modified_time");
            // The list is created only when rows exist, so the loop below never runs against a
            // null list and an empty result stays null.
            if (c.getCount() > 0) {
                plans = new ArrayList<MonthPlan2>(c.getCount());
            }
            while (c.moveToNext()) {
                MonthPlan2 plan = new MonthPlan2();
                plan.loadFromCursor(c);
                plans.add(plan);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return plans;
    }

    /**
     * Local _id of the first plan stored under this month_and_year value, or 0 when there is none.
     */
    public long getPlanIdByMonth(String month) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id FROM month_plans WHERE month_and_year = ?",
                    new String[]{String.valueOf(month)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same lookup as getPlanIdByMonth but reads remote_id; also 0 when no row matches.
     */
    public long getRemotePlanIdByMonth(String month) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT remote_id FROM month_plans WHERE month_and_year = ?",
                    new String[]{String.valueOf(month)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Day rows tied to a plan through its local id in month_plan_client_id; null when there are
     * none.
     */
    public List<MonthPlanDayWiseDetails> getDayDetailsByClientPlanId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<MonthPlanDayWiseDetails> dayDetails = null;
        try {
            c = db.query("month_plan_day_wise_details", EffortProvider.MonthPlanDetails.ALL_COLUMNS,
                    "month_plan_client_id = " + id,
                    null, null, null, null);
            if (c.getCount() > 0) {
                dayDetails = new ArrayList<MonthPlanDayWiseDetails>(c.getCount());
            }
            while (c.moveToNext()) {
                MonthPlanDayWiseDetails planDayDetails = new MonthPlanDayWiseDetails();
                planDayDetails.loadFromCursor(c);
                dayDetails.add(planDayDetails);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return dayDetails;
    }

    /**
     * Same as getDayDetailsByClientPlanId but keyed by month_plan_id, the column savePlan clears
     * using the plan's remote id.
     */
    public List<MonthPlanDayWiseDetails> getDayDetailsByPlanId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<MonthPlanDayWiseDetails> dayDetails = null;
        try {
            c = db.query("month_plan_day_wise_details", EffortProvider.MonthPlanDetails.ALL_COLUMNS,
                    "month_plan_id = " + id,
                    null, null, null, null);
            if (c.getCount() > 0) {
                dayDetails = new ArrayList<MonthPlanDayWiseDetails>(c.getCount());
            }
            while (c.moveToNext()) {
                MonthPlanDayWiseDetails planDayDetails = new MonthPlanDayWiseDetails();
                planDayDetails.loadFromCursor(c);
                dayDetails.add(planDayDetails);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return dayDetails;
    }

    /**
     * Full plan for a local _id, or null when no row has it.
     */
    public MonthPlan2 getPlanById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "_id = " + id,
                    null, null, null, null);
            if (c.moveToNext()) {
                MonthPlan2 plan = new MonthPlan2();
                plan.loadFromCursor(c);
                return plan;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Full plan whose remote_id equals the argument, or null when none does.
     */
    public MonthPlan2 getPlanByRemoteId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "remote_id = " + id,
                    null, null, null, null);
            if (c.moveToNext()) {
                MonthPlan2 plan = new MonthPlan2();
                plan.loadFromCursor(c);
                return plan;
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Status of the month's plan as a number; 0 is returned both for a missing plan and for a
     * stored status of 0, so the two look the same to callers.
     */
    public long getStatusByMonth(String month) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT status FROM month_plans WHERE month_and_year = ?",
                    new String[]{String.valueOf(month)});
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A COUNT query returns exactly one row, so the unchecked moveToNext always lands on it; the
     * id is written into the SQL inside quotes.
     */
    public boolean hasDayDetailsForClientPlan(Long clientPlanId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM month_plan_day_wise_details WHERE "
                    + "month_plan_client_id = '" + clientPlanId + "'", null);
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns whether at least one plan row carries this month_and_year text; hasPlanInMonth runs
     * the identical query.
     */
    public boolean hasPlanForMonth(String month) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM month_plans WHERE month_and_year = ?",
                    new String[]{String.valueOf(month)});
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * savePlan relies on this count to decide whether a plan with a local id already has a row to
     * update.
     */
    public boolean hasPlanWithId(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM month_plans WHERE _id = " + id,
                    null);
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public boolean hasPlanInMonth(String monthAndYear) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM month_plans WHERE month_and_year = ?",
                    new String[]{String.valueOf(monthAndYear)});
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Synchronized so concurrent savePlan calls on this instance run the existence check and the
     * write one after another; the check reads through getDatabase while the writes go through
     * getSharedDatabase.
     */
    public synchronized void savePlan(MonthPlan2 plan) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (plan.getLocalId() != null && hasPlanWithId(plan.getLocalId())) {
            // Existing plan: update it and drop its old day-wise details
            db.update("month_plans", plan.toContentValues(null), "_id = " + plan.getLocalId(), null);
            // Day rows linked by local id are deleted, and when the plan has a remote id those
            // linked through month_plan_id are deleted too, so none of the old day rows remain
            // attached to the updated plan.
            db.delete("month_plan_day_wise_details", "month_plan_client_id = " + plan.getLocalId(), null);
            if (plan.getRemoteId() != null) {
                db.delete("month_plan_day_wise_details", "month_plan_id = " + plan.getRemoteId(), null);
            }
        } else {
            // A plan without a local id, or whose id has no row, is inserted and takes the
            // returned row id as its local id, so saving the same object again takes the update
            // path.
            plan.setLocalId(db.insert("month_plans", null, plan.toContentValues(null)));
        }
    }
}
