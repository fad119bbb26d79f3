/*
 * Persists DataSourceResponseMapping rows in data_source_response_mappings, each linked to a data
 * source by form_spec_data_source_id. Rows are deleted in bulk by data source, read back in _id
 * order, and upserted one at a time by save, which keys updates on the mapping's local id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceResponseMappingDao {

    private Context context;
    private static DataSourceResponseMappingDao instance;

    private DataSourceResponseMappingDao(Context context) {
        this.context = context;
    }

    public static DataSourceResponseMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataSourceResponseMappingDao(context);
        }
        return instance;
    }

    /**
     * ids goes inside IN (...) as given, so it must be a comma-separated id list such as "4,8".
     * The delete uses the shared handle.
     */
    public synchronized void deleteByDataSourceIds(String ids) {
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        sharedDb.delete("data_source_response_mappings", "form_spec_data_source_id  IN (" + ids + ")", null);
    }

    /**
     * Sizes the list to the cursor's row count. Returns null rather than an empty list when no row
     * matches, so callers must check for null.
     */
    public List<DataSourceResponseMapping> getByDataSourceId(Long id) {
        List<DataSourceResponseMapping> mappings = null;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("data_source_response_mappings", EffortProvider.DataSourceResponseMappings.COLUMNS, "form_spec_data_source_id = " + id, null, null, null, "_id");
            int cursorSize = cursor.getCount();
            if(cursorSize > 0) {
                mappings = new ArrayList<DataSourceResponseMapping>(cursorSize);
            }
            while (cursor.moveToNext()) {
                DataSourceResponseMapping mapping = new DataSourceResponseMapping();
                mapping.readCursor(cursor);
                mappings.add(mapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mappings;
    }

    /**
     * Inserts and ignores a conflict. When the insert is ignored or returns a row id other than
     * getLocalId, the row whose _id equals getLocalId is updated instead. A null local id gives
     * "_id = null", which matches no row.
     */
    public synchronized void save(DataSourceResponseMapping mapping) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = mapping.toContentValues(null);
        localID = sharedDb.insertWithOnConflict("data_source_response_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || !AppUtils.isSameId(mapping.getLocalId(), localID)) {
            sharedDb.update("data_source_response_mappings", values, "_id = " + mapping.getLocalId(), null);
        }
    }
}
