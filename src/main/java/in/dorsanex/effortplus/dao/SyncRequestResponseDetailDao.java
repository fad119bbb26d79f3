/*
 * Writes rows of sync_request_response_details on the shared database. upsert updates the row with
 * a given local id, or inserts a new row when that id is -1, and insert is the shorthand for the
 * second case.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class SyncRequestResponseDetailDao {

    private static SyncRequestResponseDetailDao instance;
    private Context context;

    private SyncRequestResponseDetailDao(Context context) {
        this.context = context;
    }

    public static SyncRequestResponseDetailDao getInstance(Context context) {
        if (instance == null) {
            instance = new SyncRequestResponseDetailDao(context);
        }
        return instance;
    }

    public synchronized long upsert(long requestResponseLocalId, ContentValues contentValues) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        // upsert(5, v) updates row 5 and returns -1, while upsert(-1, v) returns the id that
        // db.insert gives the new row.
        if (requestResponseLocalId != -1) {
            db.update("sync_request_response_details", contentValues, "_id = " + requestResponseLocalId, null);
            return -1;

        } else {
            return db.insert("sync_request_response_details", null, contentValues);
        }
    }

    public long insert(ContentValues contentValues) {
        return upsert(-1, contentValues);
    }

}
