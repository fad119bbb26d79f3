/*
 * Stores promotion and discount entity spec details. save matches a row first by local _id and
 * then by remote id, and inserts a new row when neither matches. clearAll empties the table
 * through whichever database the caller passes.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.PromotionAndDiscountEntitySpecDto;

public class PromotionSpecDetailDao {
    private static PromotionSpecDetailDao instance;
    private Context context;

    private PromotionSpecDetailDao(Context context) {
        this.context = context;
    }

    public static PromotionSpecDetailDao getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionSpecDetailDao(context);
        }
        return instance;
    }

    public synchronized void clearAll(DatabaseWrapper database) {
        database.delete("promotion_and_discount_entity_spec_details", null, null);
    }

    /**
     * COUNT always returns one row, so moveToNext is not checked; the result is true when any row
     * has this _id.
     */
    public boolean existsById(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM promotion_and_discount_entity_spec_details"
                    + " WHERE _id = " + localId,
                    null);
            cursor.moveToNext();

            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts the rows that carry this remote id; save uses it for its second match.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(remote_id) AS count FROM promotion_and_discount_entity_spec_details"
                    + " WHERE remote_id = " + remoteId,
                    null);
            cursor.moveToNext();

            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Order matters here: a stored local id wins over a remote id, so a DTO carrying both updates
     * the local row. Only the insert path writes an id back into the DTO, using the row id the
     * insert returned.
     */
    public synchronized void save(PromotionAndDiscountEntitySpecDto spec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        if (spec.getLocalId() != null && existsById(spec.getLocalId())) {
            // This update filters on the column "_id", as existsById checks.
            database.update("promotion_and_discount_entity_spec_details", spec.toContentValues(null),
                    "_id = " + spec.getLocalId(), null);
        } else if (spec.getRemoteId() != null && existsByRemoteId(spec.getRemoteId())) {
            database.update("promotion_and_discount_entity_spec_details", spec.toContentValues(null),
                    "remote_id = " + spec.getRemoteId(), null);
        } else {
            long localId = database.insert("promotion_and_discount_entity_spec_details", null, spec.toContentValues(null));
            spec.setLocalId(localId);
        }
    }
}
