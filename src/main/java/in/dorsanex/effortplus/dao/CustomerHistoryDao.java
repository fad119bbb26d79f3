/*
 * Keeps customer history rows in the customer_histories table, where each row is identified by an
 * _id and a numeric type. saveCustomerHistory calls existsByIdAndType to pick between updating the
 * matching row and inserting a new one. findFirstIdByType returns the lowest _id of a type, and
 * getLastRemoteId delegates to it. countCustomerHistories, and deleteOldHistories which delegates
 * to it, remove every row and report how many went.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerHistory;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CustomerHistoryDao {

    private Context context;
    private static CustomerHistoryDao instance;

    /**
     * Deletes all rows of customer_histories through the shared database and returns the number of
     * rows deleted, not a count of remaining rows.
     */
    public int countCustomerHistories() {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        int rowsAffected = sharedDatabase.delete("customer_histories", null, null);
        return rowsAffected;
    }

    private CustomerHistoryDao(Context context) {
        this.context = context;
    }

    /**
     * Returns one process-wide instance; the context of the first call is the one kept.
     */
    public static CustomerHistoryDao getInstance(Context context){
        if(instance == null){
            instance = new CustomerHistoryDao(context);
        }
        return instance;
    }

    public Long findFirstIdByType(int historyType) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            String sql = "type = " + historyType;
            // Ordered by _id ascending with a limit of 1, so this yields the smallest _id of the
            // type, or null when the type has no rows.
            cursor = database.query("customer_histories", new String[]{"_id"}, sql, null, null, null, "_id", "1");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    public boolean existsByIdAndType(long historyId, long historyType) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String sql = "_id = " + historyId + " AND type = " + historyType;
        Cursor cursor = null;
        int count = 0;
        try {
            // All columns are fetched, but only the row count is used; a match needs both the _id
            // and the type to agree.
            cursor = database.query("customer_histories", EffortProvider.CustomerHistoryColumns.ALL_COLUMNS, sql, null, null, null, null);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (count > 0);
    }



    public synchronized void saveCustomerHistory(CustomerHistory history) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // A history with a null id skips the lookup and is inserted. One with id 12 and type 2
        // that already exists updates only the row where _id = 12 AND type = 2.
        if (history.getHistoryId() != null && existsByIdAndType(history.getHistoryId(), history.getHistoryType())) {
            String selection = "_id = " + history.getHistoryId() + " AND type = " + history.getHistoryType();
            database.update("customer_histories", history.toContentValues(null), selection, null);
        } else {
            database.insert("customer_histories", null, history.toContentValues(null));
        }
    }

    /**
     * Delegates to countCustomerHistories, so it clears the whole table rather than only older
     * rows.
     */
    public int deleteOldHistories() {
        return countCustomerHistories();
    }

    /**
     * Returns the lowest local _id for the type via findFirstIdByType, null when none exist.
     */
    public Long getLastRemoteId(int historyType) {
        return findFirstIdByType(historyType);
    }
}
