/*
 * Stores and reads the territory ids mapped to an employee for sign-in. Rows are written either on
 * a connection the caller supplies or on the helper's writable connection. Each write inserts
 * first and falls back to an update keyed by the mapping id. Reads skip rows whose deleted column
 * holds the text 'false'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.EmployeeSignInTerritoriesMappingDto;

import java.util.ArrayList;
import java.util.List;

public class EmployeeSignInTerritoryStore {
    private static EmployeeSignInTerritoryStore instance;

    private Context context;

    /**
     * The constructor is public, unlike the private constructors of the other stores, so callers
     * can build instances outside the getInstance singleton.
     */
    public EmployeeSignInTerritoryStore(Context context) {
        this.context = context;
    }

    public static EmployeeSignInTerritoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeSignInTerritoryStore(context);
        }
        return instance;
    }

    /**
     * Returns null, not an empty list, when the employee has no mapping with deleted = 'false'. A
     * null empId becomes "emp_id = null" in the SQL and matches nothing, so that also returns
     * null.
     */
    public List<Integer> getTerritoryIds(Long empId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<Integer> territoryIds = null;
        try {
            cursor = db.rawQuery("SELECT territory_id"
                            + " FROM employee_sign_in_territories_mapping"
                            + " WHERE emp_id = " + empId + " AND "
                            + "deleted = 'false'", null);
            if (cursor.getCount() > 0) {
                territoryIds = new ArrayList<Integer>();
            }
            while (cursor.moveToNext()) {
                Integer territoryId = cursor.getInt(0);
                territoryIds.add(territoryId);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return territoryIds;
    }

    /**
     * Works on the connection passed in instead of fetching one. A result of -1 means the insert
     * added no row. For example, when a row with the same key already exists, the insert is
     * ignored and the row whose employee_sign_in_territories_mapping_id equals the DTO id is
     * overwritten with the new values.
     */
    public synchronized void saveWithConnection(DatabaseWrapper db, EmployeeSignInTerritoriesMappingDto territoriesMapping) {
        ContentValues values = territoriesMapping.toContentValues(null);
        long result = db.insertWithOnConflict("employee_sign_in_territories_mapping", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // update the existing row unless the insert just created it
        if (result != -1
                && AppUtils.isSameId(territoriesMapping.getId(), result)) {
            return;
        }
        db.update("employee_sign_in_territories_mapping", values, "employee_sign_in_territories_mapping_id = " + territoriesMapping.getId(), null);
    }

    /**
     * Convenience wrapper that supplies the helper's writable connection to saveWithConnection.
     */
    public synchronized void save(EmployeeSignInTerritoriesMappingDto territoriesMapping) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        saveWithConnection(db, territoriesMapping);
    }
}
