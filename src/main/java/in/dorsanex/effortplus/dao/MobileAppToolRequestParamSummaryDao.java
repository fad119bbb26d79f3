/*
 * Stores and reads the request parameter summaries of a mobile app tool in
 * mobile_app_tool_request_param_summary, keyed by mobile_app_tool_id. save inserts first and falls
 * back to an update by _id when the insert is ignored. Reads and deleteByToolId use getDatabase,
 * and the synchronized save uses getSharedDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppToolRequestParamSummary;

import java.util.ArrayList;
import java.util.List;

public class MobileAppToolRequestParamSummaryDao {

    private Context context;
    private static MobileAppToolRequestParamSummaryDao instance = null;

    private MobileAppToolRequestParamSummaryDao(Context context) {
        this.context = context;
    }

    public static MobileAppToolRequestParamSummaryDao getInstance(Context context) {
        if (instance == null) {
            instance = new MobileAppToolRequestParamSummaryDao(context);
        }
        return instance;
    }


    /**
     * Removes every summary row of the tool in one statement.
     */
    public void deleteByToolId(long toolId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.execSql("DELETE FROM mobile_app_tool_request_param_summary " +
                "WHERE mobile_app_tool_id = " + toolId);
    }

    /**
     * Returns the tool's rows ordered by summery_param_order, or an empty list when the tool has
     * none.
     */
    public List<MobileAppToolRequestParamSummary> findByToolId(Long mobileAppToolId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<MobileAppToolRequestParamSummary> summaries = new ArrayList<MobileAppToolRequestParamSummary>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM mobile_app_tool_request_param_summary " +
                    "WHERE mobile_app_tool_id = " + mobileAppToolId + " " +
                    "ORDER BY summery_param_order",
                    null);

            while (cursor.moveToNext()) {

                MobileAppToolRequestParamSummary summary = new MobileAppToolRequestParamSummary();
                summary.load(cursor);
                summaries.add(summary);

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return summaries;
    }

    public synchronized void save(MobileAppToolRequestParamSummary summary) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

        // The same ContentValues feed both the insert and the fallback update, so both write
        // identical columns.
        ContentValues cv = summary.getContentValues(null);

        long newRowId = localDb.insertWithOnConflict(
                "mobile_app_tool_request_param_summary", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        // Success means a row was created and either the summary had no id or the new row id
        // matches it.
        if (newRowId != -1 && (summary.getId() == null ||
                AppUtils.longsEqual(summary.getId(), newRowId))) {
            //the insert is successful
            return;
        }

        //the insert is failed. update is desired.
        localDb.update("mobile_app_tool_request_param_summary", cv,
                "_id = " + summary.getId(), null);
    }
}
