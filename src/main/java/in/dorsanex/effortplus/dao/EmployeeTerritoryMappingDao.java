/*
 * Reads and writes employee-to-territory mappings in employee_territory_mapping.
 * buildEmployeeIdList splits a comma-separated id list into the ids already mapped to a territory
 * and those that are not, and filterEmployeeIds is a string-mode front for it. save calls
 * existsByMappingId to choose between update and insert. Reads use getDatabase, and the
 * synchronized save uses getSharedDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.TerritoriesMapping;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTerritoryMappingDao {
    private Context context;
    private static EmployeeTerritoryMappingDao instance = null;

    private EmployeeTerritoryMappingDao(Context context) {
        this.context = context;
    }

    public static EmployeeTerritoryMappingDao getInstance(Context context) {
        if(instance == null) {
            instance = new EmployeeTerritoryMappingDao(context);
        }
        return instance;
    }

    /**
     * Only rows with deleted = 'false' count as mapped. With selected "3,5,9" and only 5 mapped, a
     * non-zero setSate returns "3,9" and zero returns "5". Every part is parsed with Long.valueOf,
     * so a blank or non-numeric part throws NumberFormatException. The raw string is also placed
     * directly inside the IN list.
     */
    public String buildEmployeeIdList(String selectedEmpIds, long territoryId, int setSate) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> allSelectedEmpIds = new ArrayList<Long>();
        String collectedEmpIds;
        String[] ids = selectedEmpIds.split(",");
        for (String s : ids) {
            allSelectedEmpIds.add(Long.valueOf(s));
        }
        List<Long> dbEmpIds = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selection = "SELECT " +
                    "emp_id " +
                    "FROM employee_territory_mapping " +
                    "WHERE emp_id IN (" + selectedEmpIds + ") " +
                    "AND territory_id = " + territoryId + " " +
                    "AND deleted = 'false'";

            cursor = db.rawQuery(selection, null);

            while (cursor.moveToNext()) {
                // Mapped ids are collected in the order the query returns them, and that order
                // carries into the zero-mode result.
                dbEmpIds.add(cursor.getLong((0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // When nothing is mapped, every selected id is unmapped; the zero mode gives "".
        if (dbEmpIds.size() > 0) {
            if (setSate != 0) {
                // removeAll drops every occurrence, so a selected id listed twice is removed twice
                // when mapped.
                allSelectedEmpIds.removeAll(dbEmpIds);
                collectedEmpIds = TextUtils.join(",", allSelectedEmpIds);
            } else {
                collectedEmpIds = TextUtils.join(",", dbEmpIds);
            }

        } else {
            collectedEmpIds = setSate != 0 ? TextUtils.join(",", allSelectedEmpIds) : "";
        }

        return collectedEmpIds;
    }

    /**
     * Matches on territories_mapping_id, the mapping's own id column, not on the local _id.
     */
    public boolean existsByMappingId(long territoriesMappingId) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = localDb.rawQuery("SELECT COUNT(territories_mapping_id) AS count FROM employee_territory_mapping " +
                    "WHERE territories_mapping_id = " + territoriesMappingId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            boolean exists = false;
            if (count > 0) {
                exists = true;
            }

            return exists;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Returns the territory of the first matching row, whether or not it is marked deleted, or 0
     * when the employee has no row. The value is read with getInt.
     */
    public int findTerritoryIdByEmployee(long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT territory_id " +
                    "FROM employee_territory_mapping " +
                    "WHERE emp_id = " + empId, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }

            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /** The employee (the server's id, as the mappings keep it) is mapped to the territory. */
    public boolean isEmployeeLinked(Employee employee, int territoryId) {
        return employee != null && employee.getEmpId() != null
                && existsForEmployeeInTerritory(employee.getEmpId(), territoryId);
    }

    /**
     * Unlike buildEmployeeIdList, this count does not filter on deleted, so rows marked deleted
     * still make it true.
     */
    public boolean existsForEmployeeInTerritory(long empId, int territoryId) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = localDb.rawQuery("SELECT COUNT(_id) AS count FROM employee_territory_mapping " +
                    "WHERE emp_id = " + empId + " " +
                    "AND territory_id = " + territoryId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            boolean exists = false;
            if (count > 0) {
                exists = true;
            }

            return exists;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Checks for an existing row by mapping id and updates by local id, or by mapping id when there
     * is no local id. The mapping id is cut to
     * int before the check.
     */
    public synchronized void save(TerritoriesMapping territoriesMapping) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

        if((territoriesMapping.getLocalId() != null || territoriesMapping.getTerritoriesMappingId() != null)
                && existsByMappingId(territoriesMapping.getTerritoriesMappingId().intValue())) {
            if (territoriesMapping.getLocalId() != null) {
                localDb.update("employee_territory_mapping", territoriesMapping.getContentValues(null),
                        "_id = " + territoriesMapping.getLocalId(), null);
            } else {
                // With no local id, the row is matched on its mapping id, which is passed as a
                // bound argument.
                localDb.update("employee_territory_mapping", territoriesMapping.getContentValues(null),
                        "territories_mapping_id = ?", new String[]{String.valueOf(territoriesMapping.getTerritoriesMappingId())});
            }
        }else {
            long resourceId = localDb.insert("employee_territory_mapping", null, territoriesMapping.getContentValues(null));
            // The generated row id is kept as the local id so later saves take the update path by
            // _id.
            territoriesMapping.setLocalId(resourceId);
        }

    }

    /**
     * setState is parsed with Integer.parseInt. "0" selects the mapped ids, any other integer
     * selects the unmapped ones, and non-numeric text throws NumberFormatException.
     */
    public String filterEmployeeIds(String selectedEmpIds, long territoryId, String setState) {
        return buildEmployeeIdList(selectedEmpIds, territoryId, Integer.parseInt(setState));
    }
}
