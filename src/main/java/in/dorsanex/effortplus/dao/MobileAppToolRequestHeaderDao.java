/*
 * Persists a mobile app tool's request headers in mobile_app_tool_request_headers, linked by the
 * tool's local id in mobile_app_tool_id. findByToolId loads them into a list, deleteByToolId
 * removes them with raw SQL, and save inserts with conflicts ignored and falls back to updating
 * the header's own _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppToolRequestHeader;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class MobileAppToolRequestHeaderDao {

    private Context context;
    private static MobileAppToolRequestHeaderDao instance;

    public static MobileAppToolRequestHeaderDao getInstance(Context context) {
        if(instance == null) {
            instance = new MobileAppToolRequestHeaderDao(context);
        }
        return instance;
    }

    private MobileAppToolRequestHeaderDao(Context context) {
        this.context = context;
    }

    public List<MobileAppToolRequestHeader> findByToolId(Long mobileAppToolId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // The list is never null; no matching rows give an empty list.
        List<MobileAppToolRequestHeader> requestHeaders = new ArrayList<>();
        Cursor c = null;
        try {
            // The filter uses mobile_app_tool_id, as deleteByToolId does.
            c = db.query("mobile_app_tool_request_headers", EffortProvider.MobileAppToolRequestHeaderColumns.PROJECTION, "mobile_app_tool_id = " + mobileAppToolId, null, null, null, null);
            while (c.moveToNext()) {
                MobileAppToolRequestHeader mobileAppToolRequestHeader = new MobileAppToolRequestHeader();
                mobileAppToolRequestHeader.fillFromCursor(c);
                requestHeaders.add(mobileAppToolRequestHeader);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return requestHeaders;
    }

    /**
     * Runs on the default database from getDatabase, while save writes through getSharedDatabase.
     */
    public void deleteByToolId(long localToolId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "DELETE FROM mobile_app_tool_request_headers WHERE mobile_app_tool_id = " + localToolId;
        db.execSql(query);
    }

    public synchronized void save(MobileAppToolRequestHeader requestHeader) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = requestHeader.toContentValues(null);
        long id = db.insertWithOnConflict("mobile_app_tool_request_headers", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The row is updated when the insert was ignored (-1), or when the header already has an
        // id that differs from the new row id. For example, header id 4 with an ignored insert
        // leads to an update of "_id = 4".
        if (id == -1L || (requestHeader.getRequestHeaderId() != null && !AppUtils.isEqual(requestHeader.getRequestHeaderId(), id))) {
            db.update("mobile_app_tool_request_headers", contentValues, "_id = " + requestHeader.getRequestHeaderId(), null);
        }
    }
}
