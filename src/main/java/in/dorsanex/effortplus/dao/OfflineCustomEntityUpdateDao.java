/*
 * Manages offline custom entity update configurations, kept per form spec unique id in
 * forms_specs_offline_custom_entity_update_configurations. Configurations can be listed or removed
 * as a group for one unique id, a stock update type read for it, and each configuration upserted
 * by its id. Writes go through getSharedDatabase and are synchronized on the single instance;
 * reads use getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class OfflineCustomEntityUpdateDao {
    private static OfflineCustomEntityUpdateDao instance;
    private Context context;

    private OfflineCustomEntityUpdateDao(Context context) {
        this.context = context;
    }

    /**
     * Lazily created; the context from the first call is kept for all later callers.
     */
    public static OfflineCustomEntityUpdateDao getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineCustomEntityUpdateDao(context);
        }

        return instance;
    }

    /**
     * Removes every configuration stored under that unique id, whatever their ids.
     */
    public synchronized void deleteByFormSpecId(String formSpecId){
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();
        db.delete("forms_specs_offline_custom_entity_update_configurations", "form_spec_unique_id = ?", new String[]{String.valueOf(formSpecId)});
    }

    public List<OfflineCustomEntityUpdateConfiguration> findByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<OfflineCustomEntityUpdateConfiguration> offlineCustomEntityUpdateConfiguration = null;

        try {
            // Rows are returned in id order; the last argument sets no row limit.
            cursor = db.query("forms_specs_offline_custom_entity_update_configurations", EffortProvider.OfflineCustomEntityUpdateConfigurations.ALL_COLUMNS, "form_spec_unique_id = ?", new String[]{String.valueOf(formSpecUniqueId)}, null, null, "id", null);


            // The list exists only when rows were found, so no match gives null rather than an
            // empty list.
            if (cursor.getCount() > 0) {
                offlineCustomEntityUpdateConfiguration = new ArrayList<OfflineCustomEntityUpdateConfiguration>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                OfflineCustomEntityUpdateConfiguration offlineCustomEntityUpdateConfig = new OfflineCustomEntityUpdateConfiguration();
                offlineCustomEntityUpdateConfig.readFromCursor(cursor);
                offlineCustomEntityUpdateConfiguration.add(offlineCustomEntityUpdateConfig);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return offlineCustomEntityUpdateConfiguration;
    }

    public int findStockUpdateType(String formSpecId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try{
            // Only the first row is read; no row, or a NULL stock_update_type, both give 0.
            String query = "SELECT stock_update_type FROM forms_specs_offline_custom_entity_update_configurations WHERE form_spec_unique_id = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(formSpecId)});
            if(cursor.moveToNext()){
                if(!cursor.isNull(0)){
                return cursor.getInt(0);
                }
            }
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return 0;
    }

    public synchronized void save(OfflineCustomEntityUpdateConfiguration customEntityUpdateConfiguration) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues values = customEntityUpdateConfiguration.toContentValues(null);
        // Trace: id null and insert returns 12, or id 5 and insert returns 5, so nothing more is
        // written; insert ignored (-1), or id 5 with another id returned, so the row with id 5 is
        // updated with the same values.
        long localId = db.insertWithOnConflict("forms_specs_offline_custom_entity_update_configurations", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (localId != -1 && (customEntityUpdateConfiguration.getId() == null || AppUtils.areEqual(customEntityUpdateConfiguration.getId(), localId))) {
        } else {
            db.update("forms_specs_offline_custom_entity_update_configurations", values, "id" + " = " + customEntityUpdateConfiguration.getId(), null);
        }
    }

    /**
     * Same result as findByFormSpecId, including null when nothing matches.
     */
    public List<OfflineCustomEntityUpdateConfiguration> getByFormSpecId(String formSpecUniqueId) {
        return findByFormSpecId(formSpecUniqueId);
    }
}
