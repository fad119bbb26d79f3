/*
 * Reads and writes rows of the custom_entity_spec table through a lazily created singleton. Each
 * read asks DatabaseManager for getDatabase(), opens a cursor and closes it in a finally block, so
 * a failed query still releases the cursor. Writes go through getSharedDatabase(). save() inserts
 * first, and falls back to exists() and an update when the insert is ignored or lands on a
 * different id. The home screen title query joins home_screen_icons, so a spec only shows up there
 * when it has a matching icon row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntitySpec;

import java.util.HashMap;

public class CustomEntitySpecStore {
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static CustomEntitySpecStore instance;
    private Context context;

    private CustomEntitySpecStore(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is stored; contexts passed on later calls are
     * ignored.
     */
    public static CustomEntitySpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntitySpecStore(context);
        }

        return instance;
    }

    public boolean exists(long customEntitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        long count = 0;

        try {
            // COUNT always yields exactly one row, even for an unknown id, so moveToNext and
            // getLong(0) below always have a row to read.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity_spec WHERE _id = " + customEntitySpecId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Builds an id-to-title map of specs that have a visible home screen icon of type 6 and allow
     * day plans. Iteration stops at the first row whose _id is null. Any exception is printed and
     * swallowed, so the caller can get a partial or empty map but never an exception or null.
     */
    public HashMap<Long, String> getCustomEntityTitles() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashMap<Long, String> customEntityTitles = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT ces._id, ces.title " +
                            "from custom_entity_spec ces " +
                            "JOIN home_screen_icons hsi " +
                            "ON ces._id = hsi.item_id " +
                            "WHERE type = 6" +
                            " AND visible = 'true' " +
                            "AND ces.custom_entity_spec_visibility != 'false' " +
                            "AND ces.day_plan_allowed = 'true'",
                    null);
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    break;
                }
                customEntityTitles.put(cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return customEntityTitles;
    }

    /**
     * Returns null when the id is unknown or the row is marked deleted = 'true'. Otherwise the
     * first row is loaded into a new CustomEntitySpec through loadFromCursor.
     */
    public CustomEntitySpec getSpec(Long customEntitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        CustomEntitySpec spec = null;

        try {
            cursor = db.rawQuery("SELECT * FROM custom_entity_spec WHERE _id = " + customEntitySpecId + " AND " + "deleted != 'true' ORDER BY _id LIMIT 1", null);

            if (cursor.moveToNext()) {
                spec = new CustomEntitySpec();
                spec.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return spec;
    }

    /**
     * Returns "" when no row has this id. It returns null when the row exists but mobile_layout is
     * NULL, because Cursor.getString gives null for a NULL column.
     */
    public String getMobileLayout( Long customEntitySpecId ) {
        DatabaseWrapper db = DatabaseManager.getInstance( context ).getDatabase();

        Cursor cursor = null;
        String mobileLayout = "";

        try {
            cursor = db.rawQuery("SELECT mobile_layout FROM custom_entity_spec WHERE _id = "
                                         + customEntitySpecId, null);
            if (cursor.moveToNext()) {
                mobileLayout = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return mobileLayout;
    }

    /**
     * Unlike exists(), this also requires custom_entity_spec_visibility != 'false'. A NULL
     * visibility therefore counts as not visible here, the same as in getCustomEntityTitles.
     */
    public boolean isVisible(long customEntitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        long count = 0;

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity_spec WHERE _id = " + customEntitySpecId + " AND custom_entity_spec_visibility != 'false'", null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Synchronized on the singleton, so two saves cannot interleave their insert and update steps.
     */
    public synchronized void save(CustomEntitySpec spec, String tableName) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = spec.toContentValues(null);
        // CONFLICT_IGNORE makes a clashing insert return -1 instead of throwing. That -1 is the
        // signal to switch to the update path.
        long rowId = db.insertWithOnConflict( "custom_entity_spec", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // The update runs only when the spec carries an id and a row with that id already exists.
        // A spec without an id whose insert was ignored is left unsaved.
        if (rowId == -1 || (spec.getCustomEntitySpecId() != null && !AppUtils.areEqual(spec.getCustomEntitySpecId(), rowId))) {
            // update

            if (spec.getCustomEntitySpecId() != null && exists(spec.getCustomEntitySpecId())) {
                db.update("custom_entity_spec", values, "_id = " + spec.getCustomEntitySpecId(), null);
            }
        } else {
            // A fresh insert hands the new rowid back to the caller's object, so later saves of
            // the same object take the update path.
            spec.setCustomEntitySpecId(rowId);
        }
    }

    /**
     * True when the spec with the given id removes blank lines.
     */
    public boolean hasBlankLineRemoval( long customEntitySpecId ) {
        DatabaseWrapper db = DatabaseManager.getInstance( context ).getDatabase();
        Cursor cursor = null;
        try {
            // The id is bound as a parameter here. For example, id 42 is passed as the string
            // "42".
            cursor = db.rawQuery( "SELECT COUNT(_id) AS count FROM custom_entity_spec " +
                                           "WHERE _id = ? AND remove_blank_lines = 'true'",
                                           new String[] { String.valueOf( customEntitySpecId ) } );

            if( cursor.moveToNext() ) {
                return cursor.getLong( 0 ) > 0;
            }
            // Only reached if the COUNT query returns no row at all.
            return false;
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }
}
