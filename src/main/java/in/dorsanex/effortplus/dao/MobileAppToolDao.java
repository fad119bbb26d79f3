/*
 * Keeps rows of mobile_app_tools, where the deleted column acts as a soft-delete flag stored as
 * the text 'true' or 'false'. Lookups skip flagged rows and deleteDeletedTools removes them.
 * saveTool inserts or updates a row and reports the local id it ended up in.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.provider.EffortProvider;

public class MobileAppToolDao {

    private Context context;
    private static MobileAppToolDao instance;

    public static MobileAppToolDao getInstance(Context context) {
        if (instance == null) {
            instance = new MobileAppToolDao(context);
        }
        return instance;
    }

    private MobileAppToolDao(Context context) {
        this.context = context;
    }

    public void deleteDeletedTools() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        // Only rows whose deleted column is exactly the text 'true' are removed; NULL and 'false'
        // rows stay.
        database.execSql("DELETE FROM mobile_app_tools WHERE deleted = 'true'");
    }

    public MobileAppTool getToolById(Long id) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // A row whose deleted column is still NULL counts as live, as does 'false'.
            cursor = database.query("mobile_app_tools", EffortProvider.MobileAppTools.ALL_COLUMNS, "_id = " + id + " AND (deleted IS NULL OR deleted = 'false')", null, null, null, null);
            while (cursor.moveToNext()) {
                MobileAppTool mobileAppTool = new MobileAppTool();
                mobileAppTool.readFromCursor(cursor);
                return mobileAppTool;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized long saveTool(MobileAppTool mobileAppTool) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues values = mobileAppTool.toContentValues(null);
        // Returns the new row id when the insert created a row and the tool's id is null or
        // matches it. Otherwise it updates _id = tool id and returns that id if a row changed,
        // else 0. For example, tool id 5 hitting an existing row gives -1, updates _id = 5 and
        // returns 5. A null id after a failed insert builds _id = null, which matches nothing, so
        // 0 comes back.
        long newId = database.insertWithOnConflict("mobile_app_tools", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId != -1 && (mobileAppTool.getToolId() == null
                || AppUtils.isSameId(mobileAppTool.getToolId(), newId))) {
            return newId;
        } else {
            int affectedRows = database.update("mobile_app_tools", values, "_id = " + mobileAppTool.getToolId(), null);
            if (affectedRows > 0) {
                return mobileAppTool.getToolId();
            }
            return 0L;
        }
    }

    public MobileAppTool findById(long id) {
        return getToolById(id);
    }
}
