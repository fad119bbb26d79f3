/*
 * Reads and writes the allowed_entities_for_emp_details table through a process-wide singleton
 * that keeps the Context from its first getInstance call. deleteAll and save are synchronized on
 * that singleton, and only deleteAll goes through getSharedDatabase. getVisibleEntitySpecIds
 * flattens the visible rows into one string. save upserts one AnniversaryDto by first trying an
 * ignored insert and then falling back to an update.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AnniversaryDto;

import java.util.ArrayList;
import java.util.List;

public class AllowedEntitiesDao {

    private static AllowedEntitiesDao instance;
    private Context context;

    private AllowedEntitiesDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the same object and ignore their context argument.
     */
    public static AllowedEntitiesDao getInstance(Context context) {
        if (instance == null) {
            instance = new AllowedEntitiesDao(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        db.delete("allowed_entities_for_emp_details", null, null);
    }

    /**
     * Returns the entity_spec_id of each row whose visible column holds the text 'true', joined
     * with commas in cursor order. Rows 3 and 8 give "3,8", and no rows give an empty string.
     */
    public String getVisibleEntitySpecIds() {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        List<Long> allowedEntities = new ArrayList<Long>();
        try {
            cursor = db.query("allowed_entities_for_emp_details",
                    new String[]{"entity_spec_id"},
                    "visible = " + "'true'", null, null, null, null);
            while (cursor.moveToNext()) {
                allowedEntities.add(cursor.getLong(0));
            }
            return TextUtils.join(",", allowedEntities);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void save(AnniversaryDto anniversary) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        ContentValues values = anniversary.toContentValues(null);
        // An ignored insert, or one that did not land on the known id, becomes an update
        long id =
                db.insertWithOnConflict("allowed_entities_for_emp_details", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
        // The insert is final when it succeeded and either the DTO had no id or the new row id
        // equals that id. For example, a returned id of 7 for anniversary id 7 returns here, while
        // -1 (ignored) or 12 for id 7 goes on to update row _id = 7.
        if (id != -1 && (anniversary.getAnniversaryId() == null || AppUtils.areEqual(
                anniversary.getAnniversaryId(), id))) {
            return;
        }
        String whereClause = "_id = " + anniversary.getAnniversaryId();
        db.update("allowed_entities_for_emp_details", values, whereClause, null);
    }
}
