/*
 * Reads and writes rows of the customer_sort_specs table through one process-wide instance, built
 * on the first getInstance call and keeping the Context passed then. Reads use DatabaseManager's
 * getDatabase handle, while saveSpec writes through getSharedDatabase and calls exists to decide
 * whether an insert that failed or gave a different id should become an update. The lookups other
 * than exists return null, not an empty result, when no row matches.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerSortSpecDao {
    private static CustomerSortSpecDao instance;
    private Context context;

    private CustomerSortSpecDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static CustomerSortSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerSortSpecDao(context);
        }
        return instance;
    }

    /**
     * COUNT returns exactly one row, so moveToNext needs no check; the result is true when at
     * least one row has this _id.
     */
    public boolean exists(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM customer_sort_specs WHERE _id = " + id, null);
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Loads the full row into a new CustomerSort, or returns null when there is none; a null id
     * puts the text null into the where clause, and that matches no row.
     */
    public CustomerSort getSpecById(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("customer_sort_specs", EffortProvider.CustomerSortSpecs.ALL_COLUMNS,
                    "_id = " + id, null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            CustomerSort sortSpec = new CustomerSort();
            sortSpec.loadFromCursor(c);
            return sortSpec;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * is_default is compared with the text 'true', so a flag stored in any other form does not
     * match; if several rows match, the first row the query returns wins.
     */
    public Long getDefaultId() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("customer_sort_specs", new String[]{"_id"},
                    "is_default = 'true'", null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            return c.getLong(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null, not an empty list, when the table has no rows; the list is created only once
     * getCount shows rows, so the loop never adds to a null list.
     */
    public List<Integer> getIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Integer> list = null;
        Cursor c = null;
        try {
            c = db.query("customer_sort_specs",
                    new String[]{"_id"}, null, null, null, null, null);
            if (c.getCount() > 0) list = new ArrayList<Integer>();
            while (c.moveToNext()) {
                list.add(c.getInt(0));
            }
            return list;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Follows the same null-on-empty rule as getIds; names come in the order the query returns
     * them, with no sorting.
     */
    public List<String> getNames() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> list = null;
        Cursor c = null;
        try {
            c = db.query("customer_sort_specs",
                    new String[]{"name"}, null, null, null, null, null);
            if (c.getCount() > 0) list = new ArrayList<String>();
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
            return list;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Inserts the spec and ignores conflicts; if the insert was ignored (-1) or gave an id other
     * than the spec's local id, the row is updated in place, but only when that local id already
     * exists. Example: local id 4 exists and the insert returns -1, so row 4 is updated; a null
     * local id with an ignored insert leaves the table unchanged.
     */
    public synchronized void saveSpec(CustomerSort spec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        long newSpecId = db.insertWithOnConflict("customer_sort_specs",
                null, spec.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (newSpecId == -1 || (spec.getLocalId() != null && !AppUtils.areEqual(spec.getLocalId(),
                newSpecId))) {
            if (spec.getLocalId() != null && exists(spec.getLocalId())) {
                db.update("customer_sort_specs", spec.toContentValues(null),
                        "_id = " + spec.getLocalId(), null);
                return;
            }
        }
    }
}
