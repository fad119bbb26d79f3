/*
 * Keeps the work_spec_customer_call_apis table through one lazily created instance that holds its
 * first Context. save upserts keyed on work_spec_id: it asks existsByWorkSpecId whether a row is
 * there, then either updates or inserts. getByWorkSpecId reads a record back, and
 * deleteByWorkSpecIds clears several specs in one statement. Writes use getSharedDatabase and are
 * synchronized; reads use getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecCustomerCallApis;

public class WorkSpecCustomerCallApiDao {

    private static WorkSpecCustomerCallApiDao instance;

    private Context context;

    private WorkSpecCustomerCallApiDao(Context context) {
        this.context = context;
    }

    public static WorkSpecCustomerCallApiDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecCustomerCallApiDao(context);
        }
        return instance;
    }

    public void deleteByWorkSpecIds(String workSpecIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // Null or empty input returns before any SQL runs.
        if (TextUtils.isEmpty(workSpecIds)) return;

        // The caller's comma-separated list goes verbatim inside IN(...). For example, "4,7" gives
        // WHERE work_spec_id IN(4,7 ).
        String sql = "DELETE FROM work_spec_customer_call_apis" +
                " WHERE work_spec_id" +
                " IN(" + workSpecIds + " )";
        db.execSql(sql);
    }

    public WorkSpecCustomerCallApis getByWorkSpecId(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkSpecCustomerCallApis customerCallApi = null;
        try {
            cursor = db.rawQuery("SELECT * FROM work_spec_customer_call_apis"
                    + " WHERE work_spec_id"
                    + " = " + workSpecId, null);
            // Each matching row overwrites the previous result, so the last row the cursor returns
            // wins. With no rows, the result stays null.
            while (cursor.moveToNext()) {
                WorkSpecCustomerCallApis workSpecCustomerCallApis = new WorkSpecCustomerCallApis();
                workSpecCustomerCallApis.loadFromCursor(cursor);
                customerCallApi = workSpecCustomerCallApis;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerCallApi;
    }

    public synchronized void save(WorkSpecCustomerCallApis model) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // A null workSpecId skips the check, whose parameter is a primitive long, and inserts.
        // Otherwise any existing rows for the id are updated in place.
        if (model.getWorkSpecId() != null && existsByWorkSpecId(model.getWorkSpecId())) {
            db.update("work_spec_customer_call_apis", model.toContentValues(null),
                    "work_spec_id = " + model.getWorkSpecId(), null);
        } else {
            db.insert("work_spec_customer_call_apis", null, model.toContentValues(null));
        }
    }

    public boolean existsByWorkSpecId(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor =
                    db.rawQuery("SELECT COUNT(work_spec_id)" +
                            " AS count FROM work_spec_customer_call_apis WHERE " +
                            "work_spec_id = " + workSpecId, null);
            // COUNT always returns exactly one row, so moveToNext needs no check and getLong(0) is
            // 0 when nothing matches.
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
