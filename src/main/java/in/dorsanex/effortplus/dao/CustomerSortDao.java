/*
 * Reads and writes rows of the customer_sort_criterias table through a singleton created on the
 * first getInstance call and bound to that call's Context. Reads use DatabaseManager's
 * getDatabase, while writes use getSharedDatabase and are synchronized on the instance. save
 * inserts first and falls back to an update by _id only when the insert is ignored or returns a
 * different row id, using existsById to confirm that the target row is there.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerSortCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class CustomerSortDao {

    /**
     * Set by the first getInstance call; later calls return it and ignore their Context argument.
     */
    private static CustomerSortDao instance;

    private Context context;

    private CustomerSortDao(Context context) {
        this.context = context;
    }

    public static CustomerSortDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerSortDao(context);
        }
        return instance;
    }

    /**
     * COUNT always returns one row, so the result is true when at least one row has this _id and
     * false otherwise.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db
                .rawQuery("SELECT COUNT(_id) AS count FROM "
                        + "customer_sort_criterias WHERE "
                        + "_id = " + id,
                    null);
            if (c.moveToNext()) {
                long count = c.getLong(0);
                return (count > 0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Removes every criterion of one sort in a single statement. The id is concatenated into the
     * SQL, so a null id becomes "customer_sort_id = null", which matches no row.
     */
    public synchronized void deleteByCustomerSortId(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String query = "DELETE FROM customer_sort_criterias"
            + " WHERE customer_sort_id = " + id;
        database.execSql(query);
    }

    /**
     * Returns the sort's criteria in ascending priority order, or null rather than an empty list
     * when none match.
     */
    public ArrayList<CustomerSortCriteria> getCriteria(Long id) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        ArrayList<CustomerSortCriteria> sortCriterias = null;
        try {
            c = db.query("customer_sort_criterias",
                EffortProvider.CustomerSortCriteriaColumns.ALL_COLUMNS,
                "customer_sort_id = " + id,
                null, null, null, "priority");

            // The list is created only when rows exist. With zero rows the loop below never runs,
            // so null is returned.
            if (c.getCount() > 0) {
                sortCriterias = new ArrayList<CustomerSortCriteria>(c.getCount());
            }

            while (c.moveToNext()) {
                CustomerSortCriteria criteria = new CustomerSortCriteria();
                criteria.readFromCursor(c);
                sortCriterias.add(criteria);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return sortCriterias;
    }

    public synchronized void save(CustomerSortCriteria criteria) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        long id = -1;
        id = db.insertWithOnConflict("customer_sort_criterias",
            null,
            criteria.toContentValues(null),
            SQLiteDatabase.CONFLICT_IGNORE);

        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 when a constraint blocks the row.
        // A new row with no preset id, or one whose id equals the returned id, needs nothing more.
        // For example, a criterion with id 7 stored as row 7 returns here, while an ignored insert
        // for an existing id 7 falls through to update row 7.
        if (id != -1
            && (criteria.getId() == null || AppUtils.areEqual(criteria.getId(), id))) {
            return;
        }

        // An update happens only for a known id whose row already exists. If the insert of a
        // criterion without an id is ignored, the criterion is not stored.
        if (criteria.getId() != null) {
            if (existsById(criteria.getId())) {
                db.update("customer_sort_criterias",
                    criteria.toContentValues(null),
                    "_id = " + criteria.getId(),
                    null);
            }
        }
    }

}
