/*
 * Stores and lists the response parameter summaries of a mobile app tool in
 * mobile_app_tool_response_pram_summary, grouped by mobile_app_tool_id. getResponseParams returns
 * a tool's summaries ordered by summery_param_order and builds each one through the model's
 * loadFromCursor. save upserts a single summary, and deleteByToolId clears all of a tool's rows.
 * Deletes run through getDatabase, while save writes through getSharedDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppToolResponseParamSummary;

import java.util.ArrayList;
import java.util.List;

public class ToolResponseParamStore {
    private static ToolResponseParamStore instance;
    private Context context;

    private ToolResponseParamStore(Context context) {
        this.context = context;
    }

    public static ToolResponseParamStore getInstance(Context context) {
        if (instance == null) {
            instance = new ToolResponseParamStore(context);
        }
        return instance;
    }

    /**
     * Runs a raw DELETE through execSql, removing every summary row of the tool.
     */
    public void deleteByToolId(long mobileAppToolId) {
        DatabaseManager.getInstance(context).getDatabase().execSql("DELETE FROM mobile_app_tool_response_pram_summary" +
                " WHERE mobile_app_tool_id = " + mobileAppToolId);
    }


    /**
     * Returns the list of tool response params
     *
     * @param mobileAppFormId id of the mobile app tool
     * @return list of tool response params
     **/
    public List<MobileAppToolResponseParamSummary> getResponseParams(Long mobileAppFormId) {

        // Returns an empty list rather than null when the tool has no rows, so callers can iterate
        // without a check.
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            List<MobileAppToolResponseParamSummary> responseTableSummaryList = new ArrayList<>();

            cursor = db.rawQuery(
                    "SELECT * FROM mobile_app_tool_response_pram_summary WHERE " +
                            "mobile_app_tool_id = " + mobileAppFormId + " ORDER BY " +
                            "summery_param_order",
                    null
            );
            // Rows are added in query order, so the list keeps the summery_param_order sort.
            while (cursor.moveToNext()) {
                MobileAppToolResponseParamSummary responseTableSummary = new MobileAppToolResponseParamSummary();
                responseTableSummary.loadFromCursor(cursor);
                responseTableSummaryList.add(responseTableSummary);
            }
            return responseTableSummaryList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * CONFLICT_IGNORE turns a key clash into a -1 result instead of an exception. The update then
     * rewrites the row whose _id equals the summary id, so a summary sent again replaces its
     * stored copy.
     */
    public synchronized void save(MobileAppToolResponseParamSummary paramSummary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = paramSummary.toContentValues(null);
        long id = db.insertWithOnConflict(
                "mobile_app_tool_response_pram_summary",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        // Update the existing row when the insert was ignored or the row has a different id
        if (id == -1 || (paramSummary.getSummaryId() != null && !AppUtils.isEqual(paramSummary.getSummaryId(), id))) {
            db.update("mobile_app_tool_response_pram_summary",
                    values,
                    "_id = " + paramSummary.getSummaryId(),
                    null
            );
        }
    }

}
