/*
 * Stores the request parameters of mobile app tools: deleteRequestParams clears all parameter rows
 * of one tool, and saveRequestParam inserts a row or, on conflict or a row-id mismatch, overwrites
 * the row with the parameter's id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppToolRequestParam;

public class MobileAppToolRequestParamDao {

    private static MobileAppToolRequestParamDao instance;

    private Context context;

    private MobileAppToolRequestParamDao(final Context context) {
        this.context = context;
    }

    ;

    /**
     * The first Context passed here is the one every later call uses.
     */
    public static MobileAppToolRequestParamDao getInstance(final Context context) {
        if (instance == null) {
            instance = new MobileAppToolRequestParamDao(context);
        }
        return instance;
    }

    /**
     * The tool id is written into the DELETE as a numeric literal; a tool with no rows leaves the
     * table unchanged.
     */
    public void deleteRequestParams(long mobileAppToolId) {
        DatabaseManager.getInstance(context).getDatabase().execSql("DELETE FROM " +
                "mobile_app_tool_request_params" +
                " WHERE "
                + "mobile_app_tool_id"
                + " = " + mobileAppToolId);
    }

    /**
     * When the insert is ignored (-1) or returns a row id other than getId(), the row whose _id
     * equals getId() receives the same values. Being synchronized, two saves on this instance
     * never interleave.
     */
    public synchronized void saveRequestParam(MobileAppToolRequestParam requestParam) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = requestParam.toContentValues(null);
        long rowId = database.insertWithOnConflict(
                "mobile_app_tool_request_params",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        if (rowId == -1 || (requestParam.getId() != null && !AppUtils.areEqual(requestParam.getId(), rowId))) {
            //This means, there is already a record existing with the same id, and we need to update it.
            database.update(
                    "mobile_app_tool_request_params",
                    values,
                    "_id = " + requestParam.getId(),
                    null
            );
        }
    }
}
