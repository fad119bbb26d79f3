/*
 * Reads and writes rows of the localize_form_fields_configuration table, each mapped to a
 * LocalizeFormFieldsConfiguration through readFromCursor and toContentValues. Lookups go by form
 * spec id, field spec id and app id. save chooses between update and insert by asking exists
 * whether the object's local id is already in the table. One lazily created instance is shared and
 * keeps the context from the first getInstance call.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

public class LocalizeFormFieldDao {

    private Context context;
    private static LocalizeFormFieldDao instance;
    
    private LocalizeFormFieldDao(Context context) {
        this.context = context;
    }
    
    public static LocalizeFormFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizeFormFieldDao(context);
        }
        return instance;
    }
    
    public void deleteAll() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        db.execSql("DELETE FROM localize_form_fields_configuration");
    }
    
    /**
     * The two ids are bound as arguments, while appId is spliced into the SQL text. A null appId
     * gives "app_id = null", which matches no row, so the method returns null. A null form or
     * field id is bound as the text "null" by String.valueOf.
     */
    public LocalizeFormFieldsConfiguration getFieldConfiguration(String formUniqueId, String fieldUniqueId, Long appId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("localize_form_fields_configuration", EffortProvider.LocalizeFormFieldColumns.ALL_COLUMNS,
                    "formSpecUniqueId = ? AND fieldSpecUniqueId = ? AND app_id = " + appId,
                    new String[] { String.valueOf(formUniqueId), String.valueOf(fieldUniqueId) }, null, null, null);
            // Only the first matching row is read, because the return inside the loop ends it; the
            // finally block still closes the cursor.
            while (cursor.moveToNext()) {
                LocalizeFormFieldsConfiguration configuration = new LocalizeFormFieldsConfiguration();
                configuration.readFromCursor(cursor);
                return configuration;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    public boolean exists(long localId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM localize_form_fields_configuration WHERE _id = " + localId, null);
            c.moveToNext();
            long result = c.getLong(0);
            return result > 0 ? true : false;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    public synchronized void save(LocalizeFormFieldsConfiguration configuration) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getSharedDatabase();
        
        // A local id that no longer exists in the table is treated as new: the row is inserted and
        // the object's local id is overwritten with the new row id.
        if (configuration.getLocalId() != null && exists(configuration.getLocalId())) {
            db.update("localize_form_fields_configuration", configuration.toContentValues(null), "_id = " + configuration.getLocalId(), null);
        }
        else {
            long id = db.insert("localize_form_fields_configuration", null, configuration.toContentValues(null));
            configuration.setLocalId(id);
        }
    }

    public LocalizeFormFieldsConfiguration getLabel(String formUniqueId, String fieldUniqueId, Long appId) {
        return getFieldConfiguration(formUniqueId, fieldUniqueId, appId);
    }
}
