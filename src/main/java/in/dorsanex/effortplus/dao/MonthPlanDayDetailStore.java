/*
 * Reads and writes the day-by-day rows of a month plan in month_plan_day_wise_details, using
 * remote_id as the key that decides between update and insert. getDetailsByPlanId lists one plan's
 * rows in _id order, hasRemoteId checks whether a server id is already stored, and save applies
 * the upsert. Like the other stores, a single lazily made instance holds the first Context it is
 * given.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MonthPlanDayWiseDetails;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class MonthPlanDayDetailStore {

    private static MonthPlanDayDetailStore instance = null;
    private Context context;

    private MonthPlanDayDetailStore(Context context) {
        this.context = context;
    }

    public static MonthPlanDayDetailStore getInstance(Context context) {
        if (instance == null) {
            instance = new MonthPlanDayDetailStore(context);
        }
        return instance;
    }

    /**
     * Returns null rather than an empty list when the plan has no rows. The loop never touches the
     * null list in that case because moveToNext is false straight away.
     */
    public List<MonthPlanDayWiseDetails> getDetailsByPlanId(long planId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<MonthPlanDayWiseDetails> result = null;
        try {
            cursor = db.query("month_plan_day_wise_details",
                    EffortProvider.MonthPlanDayWiseDetailColumns.projection,
                    "month_plan_client_id = " + planId, null, null, null, "_id");
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MonthPlanDayWiseDetails details = new MonthPlanDayWiseDetails();
                details.loadFromCursor(cursor);
                result.add(details);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean hasRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT always returns exactly one row, so the unchecked moveToNext and getLong(0)
            // read the count even for an unknown id.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM month_plan_day_wise_details" +
                            " WHERE remote_id = " + remoteId,
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A detail with no remote id is always inserted as a new row. Only the insert branch writes
     * the new local id back into the object; on update the object keeps whatever local id it had.
     */
    public synchronized void save(MonthPlanDayWiseDetails details) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (details.getRemoteId() != null && hasRemoteId(details.getRemoteId())) {
            db.update("month_plan_day_wise_details", details.toContentValues(null), "remote_id = " + details.getRemoteId(), null);
        } else {
            long detailId = db.insert("month_plan_day_wise_details", null, details.toContentValues(null));
            details.setLocalId(detailId);
        }
    }

}
