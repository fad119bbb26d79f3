/*
 * Stores one text value per key in effort_api_responses through a lazily created singleton that
 * keeps the context from its first getInstance call. Writes go through saveResponse, which takes
 * the shared database and hands it to upsertResponse; put and save are plain aliases of
 * saveResponse, and getResponseId reads back the row id for a key.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class ApiResponseDao {
    private static ApiResponseDao instance;
    private Context context;
    private ApiResponseDao(Context context) {
        this.context = context;
    }

    public static ApiResponseDao getInstance(Context context) {
        if (instance == null) {
            instance = new ApiResponseDao(context);
        }
        return instance;
    }

    /**
     * Returns the _id of the first row whose key matches, or null when none does; String.valueOf
     * turns a null key into the text "null", the same text the writes store for a null key.
     */
    public Long getResponseId(String key) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM effort_api_responses"
                    + " WHERE key = ?", new String[]{String.valueOf(key)});
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public synchronized void upsertResponse(DatabaseWrapper db, String key, String now) {
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "key", "" + key);
        AppUtils.putValue(cv, "value", "" + now);
        // With CONFLICT_IGNORE the insert returns -1 instead of throwing when a constraint rejects
        // the row, and control then falls through to the update by key.
        long id = db.insertWithOnConflict("effort_api_responses",
                null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            Long responseId = getResponseId(key);
            if (responseId == null || AppUtils.areEqual(responseId, id)) {
                return;
            }
        }
        db.update("effort_api_responses", cv,
                "key = ?", new String[] {key});
    }

    public synchronized void saveResponse(String key, String now) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        upsertResponse(db, key, now);
    }

    public void put(String key, String value) {
        saveResponse(key, value);
    }

    public void save(String key, String value) {
        saveResponse(key, value);
    }
}
