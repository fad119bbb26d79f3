package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.FontSpec;

/**
 * Data access object for handling {@code FontSpec}
 */
public class FontSpecDao {
    /**
     * Singleton that keeps the first context it receives.
     */
    private static FontSpecDao instance;
    private Context context;

    private FontSpecDao(Context context) {
        this.context = context;
    }

    public static FontSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FontSpecDao(context);
        }
        return instance;
    }

    /**
     * Check whether the font specification already exists or not
     *
     * @param id local id of the font specification
     * @return true if font specification exists otherwise false
     */
    public boolean existsFontSpec(Long id) {
        DatabaseWrapper dbHelper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM font_specs WHERE _id = ?";
            // String.valueOf turns a null id into the text "null", which matches no row.
            cursor = dbHelper.rawQuery(query, new String[]{String.valueOf(id)});
            while (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Fetch font specification by id
     *
     * @param id local id of the font specification
     * @return an instance of {@link FontSpec}
     */
    public FontSpec getFontSpec(Long id) {

        // A null id is answered without touching the database.
        if(id == null) {
            return null;
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        FontSpec fontSpec = null;
        try {
            cursor = db.query("font_specs", EffortProvider.FontSpecs.ALL_COLUMNS, "_id = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
            // Returns the first matching row. _id is expected to be unique.
            while (cursor.moveToNext()) {
                fontSpec = new FontSpec();
                fontSpec.fromCursor(cursor);
                return fontSpec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Save Font specification
     *
     * @param fontSpec instance of {@link FontSpec}
     */
    public synchronized void saveFontSpec(FontSpec fontSpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = fontSpec.toContentValues(null);
        // Updates when a row with this id already exists. Otherwise a new row is inserted,
        // including when the font id is null.
        if (fontSpec.getFontId() != null && existsFontSpec(fontSpec.getFontId())) {
            database.update("font_specs", cv,
                    "_id = ?", new String[]{String.valueOf(fontSpec.getFontId())});
        } else {
            database.insert("font_specs", null, cv);
        }

    }

}
