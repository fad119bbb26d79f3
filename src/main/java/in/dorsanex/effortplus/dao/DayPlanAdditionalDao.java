/*
 * Reads and writes day_plan_additional_details rows, each addressed by the pair of day plan id and
 * customer id. save looks up that pair through getByDayPlanAndCustomer and updates the matching
 * rows, or inserts when the pair is new. Reads use getDatabase, while save uses getSharedDatabase
 * and is synchronized on the single instance.
 */
package in.dorsanex.effortplus.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DayPlanAdditionalDetails;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class DayPlanAdditionalDao {

    private Context context;
    private static DayPlanAdditionalDao instance;

    private DayPlanAdditionalDao(Context context) {
        this.context = context;
    }

    /**
     * After the first call the same object is returned and the context argument is ignored.
     */
    public static DayPlanAdditionalDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanAdditionalDao(context);
        }
        return instance;
    }

    /**
     * Returns every detail row of the day plan, or an empty list when there are none.
     */
    public ArrayList<DayPlanAdditionalDetails> getByDayPlan(long dayPlanId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<DayPlanAdditionalDetails> items = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = db.query("day_plan_additional_details",
                    EffortProvider.DayPlanAdditionalDetailsCursor.ALL_COLUMNS,
                    "day_plan_id = " + dayPlanId,
                    null,
                    null,
                    null,
                    null);
            while (cursor.moveToNext()){
                DayPlanAdditionalDetails details = new DayPlanAdditionalDetails();
                details.loadFromCursor(cursor);
                items.add(details);
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Only the first row for the pair is returned, or null when the pair has none.
     */
    public DayPlanAdditionalDetails getByDayPlanAndCustomer(Long customerId,Long dayPlanId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("day_plan_additional_details",
                    EffortProvider.DayPlanAdditionalDetailsCursor.ALL_COLUMNS,
                    "day_plan_id = " + dayPlanId
                    + " AND customer_id = " + customerId,
                    null,
                    null,
                    null,
                    null);
            if(cursor.moveToNext()){
                DayPlanAdditionalDetails details = new DayPlanAdditionalDetails();
                details.loadFromCursor(cursor);
                return details;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }
    @SuppressLint("LongLogTag")
    public synchronized void save(DayPlanAdditionalDetails details){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = details.toContentValues(null);
        CustomerRepository.getInstance(context);
        DayPlannerDao.getInstance(context);
        DayPlanAdditionalDetails existingDetails = getByDayPlanAndCustomer(details.getCustomerId(),details.getDayPlanId());
        if(existingDetails != null){
            // The update matches on the pair, so every row with this day plan and customer
            // receives the same values.
            String where = "day_plan_id = " + details.getDayPlanId()
                    + " AND customer_id = " + details.getCustomerId();
            db.update("day_plan_additional_details",values,where,null);
        }else{
            // With CONFLICT_IGNORE a clashing insert returns -1 and writes nothing, and no update
            // follows in that case.
            long id = db.insertWithOnConflict("day_plan_additional_details", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (id != -1) {
                if (details.getDayPlanAdditionalDetailId() == null || AppUtils.isSameId(details.getDayPlanAdditionalDetailId(), id)) {
                    return;
                }
            }
        }
    }
}
