/*
 * Reads and saves rows of leave_type_quota_bounds. findLowerBound gives the lower bound for a
 * leave type entity, defaulting to zero, and save chooses between update and insert by first
 * checking existsById on the object's local id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LeaveTypeQuotaBounds;

public class LeaveTypeQuotaBoundDao {
    private static LeaveTypeQuotaBoundDao instance;
    private Context context;

    private LeaveTypeQuotaBoundDao(Context context) {
        this.context = context;
    }
    /**
     * Lazily created; the first caller's context is kept for all later ones.
     */
    public static LeaveTypeQuotaBoundDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveTypeQuotaBoundDao(context);
        }
        return instance;
    }

    public Double findLowerBound(Long entityId){
        // Zero is the result when no non-deleted row exists for the entity.
        Double lowerBound = 0D;

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {

            // Only the first row is read, and there is no ORDER BY, so with several non-deleted
            // rows for one entity which bound is used is not fixed.
            String query = "SELECT   lower_bound "
                            + "FROM leave_type_quota_bounds "
                            + "WHERE leave_type_entity_id = "+ entityId+" "
                            + "AND deleted != 1 ";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                lowerBound = cursor.getDouble(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lowerBound;
    }

    public boolean existsById(long entityId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try{
            // COUNT always returns exactly one row, so the cursor is read without a row check.
            String query = "SELECT COUNT(_id) AS count FROM leave_type_quota_bounds WHERE _id = "+entityId;

            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    public synchronized void save(LeaveTypeQuotaBounds entity) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // A null local id always inserts; after an insert the new row id is written back to the
        // entity, so saving it again updates that row.
        if (entity.getLocalId() != null && existsById(entity.getLocalId())) {
            db.update("leave_type_quota_bounds", entity.toContentValues(null), "_id" + " = " + entity.getLocalId(), null);
        } else {
            long localId = db.insert("leave_type_quota_bounds", null, entity.toContentValues(null));
            entity.setLocalId(localId);
        }
    }

}
