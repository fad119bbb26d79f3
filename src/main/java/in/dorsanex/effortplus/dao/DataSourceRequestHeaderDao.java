/*
 * Keeps the HTTP request headers attached to form data sources in data_source_request_headers,
 * keyed by data source id and field spec unique id. A single lazily created instance serves all
 * callers. Reads return headers in _id order. save() inserts and falls back to an update by id,
 * and deleteByDataSourceIds() clears headers for several data sources at once.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRequestHeaderDao {
    private Context context;
    private static DataSourceRequestHeaderDao instance;

    private DataSourceRequestHeaderDao(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept, and every later call returns the same instance.
     */
    public static DataSourceRequestHeaderDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataSourceRequestHeaderDao(context);
        }
        return instance;
    }

    /**
     * The id list is spliced into the IN clause as given. For example, "4,9" removes every header
     * of data sources 4 and 9.
     */
    public synchronized void deleteByDataSourceIds(String dataSourceIdList) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        database.delete("data_source_request_headers", "form_spec_data_source_id" + " " +
                " IN (" + dataSourceIdList + ")", null);
    }

    /**
     * Both keys are bound as arguments. When nothing matches, the result is an empty list, never
     * null, unlike getHeadersByDataSourceId().
     */
    public List<DataSourceRequestHeader> getHeaders(long dataSourceId, String fieldId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();
        List<DataSourceRequestHeader> formSpecHeaders = new ArrayList<DataSourceRequestHeader>();
        Cursor cursor = null;
        try {
            cursor = database.query("data_source_request_headers", EffortProvider.DataSourceRequestHeaders.ALL_COLUMNS,
                    "form_spec_data_source_id = ? AND field_spec_unique_id = ?",
                    new String[]{String.valueOf(dataSourceId), fieldId}, null, null, "_id");

            while (cursor.moveToNext()) {
                DataSourceRequestHeader requestHader = new DataSourceRequestHeader();
                requestHader.readFromCursor(cursor);

                formSpecHeaders.add(requestHader);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecHeaders;
    }
    /**
     * Returns all headers of one data source across every field, or null when it has none, because
     * the list is only created for a non-empty cursor.
     */
    public List<DataSourceRequestHeader> getHeadersByDataSourceId(Long dataSourceId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getDatabase();

        List<DataSourceRequestHeader> formSpecHeaders = null;

        Cursor cursor = null;

        try {
            cursor = database.query("data_source_request_headers", EffortProvider.DataSourceRequestHeaders.ALL_COLUMNS,
                    "form_spec_data_source_id = " + dataSourceId,null, null, null, "_id");

            if (cursor.getCount() > 0) {
                formSpecHeaders = new ArrayList<DataSourceRequestHeader>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                DataSourceRequestHeader sections = new DataSourceRequestHeader();
                sections.readFromCursor(cursor);
                formSpecHeaders.add(sections);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecHeaders;
    }
    /**
     * The insert is ignored when the row already exists, so it then falls through to an update by
     * the header's id. A successful insert whose row id differs from getId() also runs that
     * update.
     */
    public synchronized void save(DataSourceRequestHeader requestHeader) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper database = databaseManager.getSharedDatabase();
        ContentValues values = requestHeader.toContentValues(null);
        long rowId = database.insertWithOnConflict("data_source_request_headers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1 && AppUtils.longEquals(requestHeader.getId(), rowId)) {
            return;
        }
        database.update("data_source_request_headers", values,
                "_id = " + requestHeader.getId(), null);
    }
}
