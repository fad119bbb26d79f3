/*
 * Stores and queries per-action checkout settings in the enable_checkout_configuration table,
 * keyed by a work spec id and an action spec id pair. Reads go through DatabaseManager's
 * getDatabase and writes through getSharedDatabase. The save path first asks existsForActionSpec
 * whether the pair already has a row, then updates that row or inserts a new one. The two
 * has-methods answer flag questions for a pair with COUNT queries, and deleteAll empties the
 * table.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EnableCheckoutConfigForWorkActions;

public class CheckoutConfigurationDao {

    private Context context;
    /**
     * Created lazily by getInstance and kept for the life of the process, together with the
     * context it was built with.
     */
    private static CheckoutConfigurationDao instance;

    private CheckoutConfigurationDao(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is stored; later calls return the existing instance and ignore
     * their argument.
     */
    public static CheckoutConfigurationDao getInstance(Context context){
        if(instance == null){
            instance = new CheckoutConfigurationDao(context);
        }
        return instance;
    }




    /**
     * True only when at least one row for the pair has both checkout_mandate and
     * checkout_confirm_dialog set to 1; a row with the mandate but no confirm dialog gives false
     * here.
     */
    public boolean hasCheckoutMandateAndConfirm(long workSpecId, long actionSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM enable_checkout_configuration " +
                    "WHERE work_spec_id = " + workSpecId +
                    " AND action_spec_id = " + actionSpecId +
                    " AND checkout_mandate = 1 " +
                    " AND checkout_confirm_dialog = 1 " + "", null);
            // A COUNT query always returns exactly one row, so this move always lands on a row and
            // getLong(0) reads 0 when nothing matched.
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Same count as the method above but tests only the mandate flag, so a row with
     * checkout_confirm_dialog = 0 still gives true.
     */
    public boolean hasCheckoutMandate(long workSpecId, long actionSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM enable_checkout_configuration " +
                    "WHERE work_spec_id = " + workSpecId +
                    " AND action_spec_id = " + actionSpecId +
                    " AND checkout_mandate = 1 " + "", null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Upsert keyed by work_spec_id and action_spec_id. The update hits only the row for that
     * pair.
     */
    /**
     * Clears every stored configuration, so a sync can write the server's set afresh.
     */
    public synchronized void deleteAll() {
        // A null where clause removes every row in the table.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("enable_checkout_configuration", null, null);
    }

    public synchronized void saveCheckoutConfiguration(EnableCheckoutConfigForWorkActions enableCheckinConfigForWorkActions) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = enableCheckinConfigForWorkActions.toContentValues(null);
        // The work spec id is read back from the built values, so it is null when toContentValues
        // did not put the key.
        Long workSpecId = values.getAsLong("work_spec_id");
        // Both ids must be non-null before the existence query runs. For work spec 7 and action
        // spec 3 with a stored row, the update below matches only action_spec_id = 3 AND
        // work_spec_id = '7'.
        if (enableCheckinConfigForWorkActions.getWorkActionSpecId() != null && workSpecId != null && existsForActionSpec(workSpecId, enableCheckinConfigForWorkActions.getWorkActionSpecId())) {
            database.update("enable_checkout_configuration",
                    values, "action_spec_id = " + enableCheckinConfigForWorkActions.getWorkActionSpecId() + " AND work_spec_id = ?",
                    new String[]{String.valueOf(workSpecId)});
        } else {
            // Reached when either id is null or no row exists yet, so a configuration without ids
            // is always added as a new row.
            database.insert("enable_checkout_configuration", null, values);
        }
    }

    /**
     * Counts rows for an action spec of the work spec.
     */
    public boolean existsForActionSpec(long workSpecId, long actionSpecId) {
        // Unlike the two has-methods, the ids are passed as bound arguments rather than spliced
        // into the SQL text.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM enable_checkout_configuration " +
                    "WHERE work_spec_id = ? AND action_spec_id = ?",
                    new String[]{String.valueOf(workSpecId), String.valueOf(actionSpecId)});
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }
}
