/*
 * Persists FavouriteMappingsDto rows in favourite_mappings. Deletes and existence checks select
 * rows by item_id, and save updates by _id. save calls existsByItemId to decide whether an
 * existing row may be overwritten.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FavouriteMappingsDto;

import java.util.Date;

public class FavouriteMappingDao {
    private Context context;
    private static FavouriteMappingDao instance;

    private FavouriteMappingDao(Context context) {
        this.context = context;
    }

    public static FavouriteMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new FavouriteMappingDao(context);
        }
        return instance;
    }

    /**
     * Removes every row for the item, with the item id passed as a bound argument.
     */
    public synchronized void deleteByItemId(String itemId){
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        sharedDb.delete("favourite_mappings", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    /**
     * True when at least one row has this item id. The count defaults to 0 if the cursor is empty.
     */
    public boolean existsByItemId(String itemId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String query = "SELECT COUNT(item_id) AS count FROM favourite_mappings WHERE item_id = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(itemId)});
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Inserts and ignores a conflict. When the insert is ignored or the new row id differs from
     * getLocalId, the row whose _id equals getLocalId is rewritten. That happens only if the
     * mapping has a local id and some row already holds its item id. A mapping without a local id
     * is left as it was after an ignored insert.
     */
    public synchronized void save(FavouriteMappingsDto favouriteMapping) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        Date currentDate = new Date();
        ContentValues values = favouriteMapping.toContentValues(null);
        localID = sharedDb.insertWithOnConflict("favourite_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || (favouriteMapping.getLocalId() != null && !AppUtils.isSameId(favouriteMapping.getLocalId(), localID))) {
            if (favouriteMapping.getLocalId() != null && existsByItemId(favouriteMapping.getItemId())) {
                sharedDb.update("favourite_mappings", favouriteMapping.toContentValues(null), "_id = " + favouriteMapping.getLocalId(), null);
            }
        }
    }

}
