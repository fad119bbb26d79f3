/*
 * Keeps rows of offline_list_update_configurations, keyed by form spec unique id, and answers
 * lookups on them: the configurations of a form, its stock update type, and whether a form or
 * field appears in any row. Both writes, delete and save, use DatabaseManager's shared database
 * and are synchronized on the singleton, while reads use getDatabase. save tries an insert that
 * ignores conflicts and falls back to an update by the configuration's id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class OfflineListUpdateDao {

    private static OfflineListUpdateDao instance;
    private Context context;

    private OfflineListUpdateDao(Context context) {
        this.context = context;
    }

    public static OfflineListUpdateDao getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineListUpdateDao(context);
        }
        return instance;
    }

    /**
     * Removes every configuration of the form spec; a null id is bound as the text "null".
     */
    public synchronized void deleteByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("offline_list_update_configurations", "form_spec_unique_id = ?",
                new String[]{String.valueOf(formSpecUniqueId)});
    }

    /**
     * Rows come back ordered by _id. The result is null, not an empty list, when the form spec has
     * no configuration.
     */
    public List<OfflineListUpdateConfigDto> getByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<OfflineListUpdateConfigDto> offlineListUpdateConfigs = null;
        try {
            cursor = db.query("offline_list_update_configurations",
                    EffortProvider.OfflineListUpdateConfigurations.ALL_COLUMNS, "form_spec_unique_id = ?",
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, "_id", null);
            // The list is sized only when rows exist, so an empty cursor leaves the null result
            // and skips the loop.
            if (cursor.getCount() > 0) {
                offlineListUpdateConfigs = new ArrayList<OfflineListUpdateConfigDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                OfflineListUpdateConfigDto offlineListUpdateConfig = new OfflineListUpdateConfigDto();
                offlineListUpdateConfig.fillFromCursor(cursor);
                offlineListUpdateConfigs.add(offlineListUpdateConfig);
            }
            return offlineListUpdateConfigs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 when the form spec has no row or its stock_update_type is NULL. If several rows
     * match, the first one read wins, and there is no ORDER BY to fix which one that is.
     */
    public int getStockUpdateType(String formSpecId) {
        int stockUpdateType = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT stock_update_type" +
                    " FROM offline_list_update_configurations" +
                    " WHERE form_spec_unique_id = ?", new String[]{String.valueOf(formSpecId)});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                stockUpdateType = cursor.getInt(0);
            }
            return stockUpdateType;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The field counts when it is either the list field or the target field of any configuration,
     * and the same id is bound to both placeholders. COUNT always returns one row, so the loop
     * runs once.
     */
    public boolean hasListOrTargetField(String fieldUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM offline_list_update_configurations" +
                            " WHERE list_field_spec_unique_id" +
                            " = ? OR "
                            + "target_field_unique_id = ?",
                    new String[]{String.valueOf(fieldUniqueId), String.valueOf(fieldUniqueId)});
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0L) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one configuration belongs to the form spec; the COUNT query yields a
     * single row, so the loop runs once.
     */
    public boolean existsForFormSpec(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM offline_list_update_configurations" +
                            " WHERE form_spec_unique_id" +
                            " = ?", new String[]{String.valueOf(formSpecUniqueId)});
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0L) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the configuration, falling back to an update by id when the insert is ignored
     * or yields a row id other than the configuration's id.
     */
    public synchronized void save(OfflineListUpdateConfigDto offlineListUpdateConfig) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = offlineListUpdateConfig.toContentValues(null);
        // With CONFLICT_IGNORE, a clash on a unique or primary key makes insertWithOnConflict
        // return -1 instead of throwing.
        long rowId = db.insertWithOnConflict("offline_list_update_configurations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // && binds tighter than ||, so the update runs when the insert was ignored, or when it
        // added a row whose id differs from a non-null configuration id. For example, id 12 with a
        // returned row id 40 keeps the new row 40 and also updates row 12. If the insert was
        // ignored and the id is null, the WHERE becomes "_id = null" and updates nothing.
        if (rowId == -1 || offlineListUpdateConfig.getId() != null && !AppUtils.areEqual(offlineListUpdateConfig.getId(), rowId)) {
            db.update("offline_list_update_configurations", values, "_id"
                    + " = " + offlineListUpdateConfig.getId(), null);
        }
    }


}
