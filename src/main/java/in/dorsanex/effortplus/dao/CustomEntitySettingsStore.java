/*
 * Keeps key/value settings for each custom entity spec in the location_settings_for_customEntities
 * table, as rows that are only ever added or removed in bulk and never edited in place. Writes go
 * through the shared database handle and are synchronized on the single instance, while reads use
 * getDatabase and are not synchronized. getSettings folds every row for a spec into a map in _id
 * order, getSetting fetches the newest row for one key, and deleteSettings clears all rows for a
 * spec at once.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.HashMap;

public class CustomEntitySettingsStore {

    private static CustomEntitySettingsStore instance;
    /**
     * The Context from the first getInstance call; contexts passed to later calls are ignored, and
     * every method here uses it only to reach DatabaseManager.
     */
    private Context context;

    private CustomEntitySettingsStore(Context context) {
        this.context = context;
    }

    /**
     * The first caller decides which Context the singleton keeps; later calls return that same
     * instance whatever they pass.
     */
    public static CustomEntitySettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntitySettingsStore(context);
        }
        return instance;
    }

    /**
     * Removes every row for the spec, including the duplicate rows left by repeated putSetting
     * calls for one key.
     */
    public synchronized void deleteSettings(Long customEntitySpecId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();
        // The id is bound as its decimal text, so 42 becomes "42".
        databaseWrapper.delete("location_settings_for_customEntities", "custom_entity_spec_id = ?", new String[]{"" + customEntitySpecId});
    }

    /**
     * Never returns null: a spec with no rows gives an empty map.
     */
    public HashMap<String, String> getSettings(Long customEntitySpecId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        HashMap<String, String> settings = new HashMap<String, String>();

        Cursor cursor = null;
        try {
            // Rows come in ascending _id order, so a key stored twice is put into the map twice
            // and the later row wins. For example, putting radius=50 and then radius=80 yields
            // radius=80. A null id renders as "= null", which matches no row in SQL, so the map
            // comes back empty.
            cursor = databaseWrapper.rawQuery("SELECT key, value FROM location_settings_for_customEntities" +
                    " WHERE custom_entity_spec_id = " + customEntitySpecId
                    + " ORDER BY _id", null);

            while (cursor.moveToNext()) {
                settings.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return settings;
    }

    /**
     * Like getSettings, this returns the latest inserted value for the key, because
     * of ORDER BY _id DESC LIMIT 1. The result is null when the key is absent.
     */
    public String getSetting(Long customEntitySpecId, String key) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursor = null;

        try {
            cursor = databaseWrapper.rawQuery("SELECT value FROM location_settings_for_customEntities" +
                    " WHERE custom_entity_spec_id = " + customEntitySpecId
                    + " AND key = ? ORDER BY _id DESC LIMIT 1", new String[]{key});

            // LIMIT 1 means there is at most one row, so a single moveToNext is enough.
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Always inserts a new row and never replaces an existing one, so repeated puts for the same
     * key leave duplicates that getSettings and getSetting both resolve to the latest value.
     */
    public synchronized void putSetting(Long customEntitySpecId, String key, String value) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        // Inserts use the shared handle, the same one the delete goes through.
        DatabaseWrapper databaseWrapper = databaseManager.getSharedDatabase();

        ContentValues attributes = new ContentValues();
        AppUtils.putLongValue(attributes, "custom_entity_spec_id", customEntitySpecId);
        AppUtils.putStringValue(attributes, "key", key);
        AppUtils.putStringValue(attributes, "value", value);

        // The row id returned by insert is not used; callers learn nothing about whether the row
        // was written.
        databaseWrapper.insert("location_settings_for_customEntities", null, attributes);
    }

}
