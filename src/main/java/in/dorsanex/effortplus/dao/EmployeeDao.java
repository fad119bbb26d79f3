/*
 * Reads and writes the local SQLite employees table through one shared instance per process. Rows
 * carry two ids: the local row id in _id and the server employee id in emp_id. Lookups read
 * through DatabaseManager's getDatabase, and writes go through getSharedDatabase. save keeps each
 * employee's group links in EmployeeGroupDao in line with the row, and delete first removes the
 * employee's form through FormRepository. The pending-media queries, incrementFailureCount and
 * clearMediaPath all work on the media columns of the current employee, whose id comes from
 * SettingsStore.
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
import in.dorsanex.effortplus.FormController;
import in.dorsanex.effortplus.FormItem;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDao {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static EmployeeDao instance;

    /**
     * The context given by the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context context;

    private EmployeeDao(Context context) {
        this.context = context;
    }

    /**
     * Only the first call builds the instance, so the context it gets stays in use for every later
     * lookup.
     */
    public static EmployeeDao getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeDao(context);
        }
        return instance;
    }

    /**
     * Starts from the comma-separated ids in the "employeeUnderId" setting. If the form item names
     * groups and those groups give a non-empty id list, that list replaces the setting. The chosen
     * list is then run through getEmpIdsIn, so only ids that have a row in the employees table
     * come back. For example, a setting of "4,5,9" with no group pick and no row for 9 gives [4,
     * 5].
     */
    public static List<Long> getUnderEmployeeIds(FormController controller, FormItem formItem){
        List<Long> employeeIds = null;
        SettingsStore settingsStore = SettingsStore.getInstance(controller.getApplicationContext());
        EmployeeDao employeeDao = EmployeeDao.getInstance(controller.getApplicationContext());
        EmployeeGroupDao employeeGroupDao = EmployeeGroupDao.getInstance(controller.getApplicationContext());
        String pickEmployeeFromGroups = null;
        String employeeUnderIds = settingsStore.getString("employeeUnderId");
        if ((pickEmployeeFromGroups = formItem.getPickEmpsFromGroups()) != null) {
            String employeeIdsFromGroups = employeeGroupDao.getEmployeeIds(pickEmployeeFromGroups);
            if (employeeIdsFromGroups != null && !TextUtils.isEmpty(employeeIdsFromGroups)) {
                employeeUnderIds = employeeIdsFromGroups;
            }
        }
        employeeIds = employeeDao.getEmpIdsIn(employeeUnderIds);
        return employeeIds;
    }
    /**
     * Matches on the local row id. The names are joined in SQL, where concatenating a NULL gives
     * NULL, so a row that lacks either name part returns null. A missing row returns "".
     */
    public String getEmployeeFullName(long rowId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT emp_first_name || ' ' || emp_last_name FROM employees WHERE _id = " + rowId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches on _id, even though the parameter is called empId. IFNULL falls back to emp_id when
     * emp_no is NULL. The result is null for a null argument, a missing row, or both columns NULL.
     */
    public String getEmployeeNoOrId(String empId) {
        if (empId == null) {
            return null;
        }
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT IFNULL(emp_no , emp_id) FROM employees WHERE _id = ?";
        try {
            cursor = db.rawQuery(query, new String[]{empId});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up by server id. Compare getEmployeeNoByRowId, which looks up by local row id. Both
     * return null when there is no row or emp_no is NULL.
     */
    public String getEmployeeNoByEmpId(long empId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT emp_no FROM employees WHERE emp_id = " + empId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getEmployeeNoByRowId(long rowId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT emp_no FROM employees WHERE _id = " + rowId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins the ISD code and the number with no separator, skipping whichever is NULL. For
     * example, "91" and "98765" give "9198765". A missing row gives "", and so does a null empId,
     * because the clause becomes "emp_id = null", which matches no row.
     */
    public String getEmployeePhone(Long empId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("employees",
                    new String[]{"emp_isd_code", "emp_phone"},
                    "emp_id = " + empId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                String phone = "";
                if (!cursor.isNull(0)) {
                    phone = phone + cursor.getString(0);
                }
                if (!cursor.isNull(1)) {
                    phone = phone + cursor.getString(1);
                }
                return phone;
            } else {
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null only when no row matches. Unlike most getters here, a row whose rank is NULL is
     * read with getLong and is not checked with isNull first.
     */
    public Long getRank(long empId) {
        Long rank = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees",
                    new String[]{"rank"},
                    "emp_id = " + empId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                rank = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rank;
    }

    /** The server id of the employee's manager; null when the employee or the manager is unknown. */
    public Long getManagerId(Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The id is bound as a parameter, so a null empId binds the text "null", which matches
            // no row.
            cursor = db.rawQuery("SELECT manager_id FROM employees WHERE emp_id = ?", new String[]{String.valueOf(empId)});
            return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * If several rows share the emp_id, the loop leaves the last one loaded. The result is null
     * when none match.
     */
    public Employee getEmployeeByEmpId(Long empId) {
        Employee employee = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", EffortProvider.Employees.ALL_COLUMNS,
                    "emp_id = " + empId, null, null, null, null);
            while (cursor.moveToNext()) {
                employee = new Employee();
                employee.loadFromCursor(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return employee;
    }

    /**
     * Unlike getEmployeeByEmpId, this never returns null: a missing row yields a freshly
     * constructed Employee with nothing loaded from the cursor.
     */
    public Employee getEmployeeByRowId(Long rowId) {
        Employee employee = new Employee();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", EffortProvider.Employees.ALL_COLUMNS,
                    "_id = " + rowId, null, null, null, null);
            while (cursor.moveToNext()) {
                employee.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return employee;
    }

    public Long getRowIdByEmpId(Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryRowIdByEmpId(empId, db);
    }

    /**
     * Takes the database handle from the caller, so a caller that already holds one can use it.
     * Returns null when no row matches.
     */
    public Long queryRowIdByEmpId(Long empId, DatabaseWrapper db) {
        Cursor cursor = null;
        String query = "SELECT _id FROM employees WHERE emp_id = " + empId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first element of getPendingMediaEmployees, or null when that gives null or an
     * empty list.
     */
    public Employee getFirstPendingMediaEmployee() {
        List<Employee> employees = getPendingMediaEmployees();
        if (employees == null || employees.size() <= 0) {
            return null;
        }

        if (employees.size() > 0) {
            return employees.get(0);
        } else {
            return null;
        }
    }

    /**
     * Selects the current employee's row (the "employeeId" setting, 0 when unset) when it has a
     * nonzero media_id but no media_path yet and fewer than 5 recorded download failures. Returns
     * null, not an empty list, when nothing matches. Each incrementFailureCount call moves a row
     * toward the cut-off of 5.
     */
    public List<Employee> getPendingMediaEmployees() {
        List<Employee> employees = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        Long empId = settingsStore.getLongOr("employeeId", 0L);
        Cursor cursor = null;
        String where = "media_path IS NULL AND media_id IS NOT NULL AND media_id !=0 AND emp_id = " + empId
                + " AND media_download_failure_count < 5";
        try {
            cursor = db.query("employees", EffortProvider.Employees.ALL_COLUMNS,
                    where, null, null, null, null);
            if (cursor.getCount() > 0) {
                employees = new ArrayList<Employee>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Employee e = new Employee();
                e.loadFromCursor(cursor);
                employees.add(e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return employees;
    }

    public Long getEmpIdByRowId(long employeeRowId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryEmpIdByRowId(db, employeeRowId);
    }

    public Long queryEmpIdByRowId(DatabaseWrapper db, long employeeRowId) {
        Cursor cursor = null;
        String query = "SELECT emp_id FROM employees WHERE _id = " + employeeRowId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds "emp_id IN (...)" straight from the given comma-separated string and joins the first
     * names with commas. The names come back in the order SQLite returns them, not in the order of
     * the input ids.
     */
    public String getFirstNames(String employeeIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<String> names = new ArrayList<String>();
        String where = "emp_id IN (" + employeeIds + ")";
        try {
            cursor = db.query("employees", new String[]{"emp_first_name"}, where, null, null, null, null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", names);
    }

    /**
     * Uses the same filter as getPendingMediaEmployees but only counts rows. It reads settings and
     * the database through the context argument, not the stored one. Returns false when the
     * setting yields null.
     */
    public boolean hasPendingMedia(Context context) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        Long empId = settingsStore.getLongOr("employeeId", 0L);
        if (empId == null) {
            return false;
        }
        String where = "media_path IS NULL AND media_id IS NOT NULL AND media_id !=0 AND emp_id = " + empId
                + " AND media_download_failure_count < 5";

        try {
            cursor = db.query("employees", new String[]{"_id"}, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Raises the counter that the pending-media queries compare against 5, on every row with this
     * emp_id.
     */
    public void incrementFailureCount(Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String query = "UPDATE employees SET media_download_failure_count = media_download_failure_count + 1 WHERE emp_id = "
                + empId;
        db.execSql(query);
    }

    /**
     * Synchronized on the singleton, so saves run one at a time. With CONFLICT_IGNORE the insert
     * returns -1 when it hits a conflict, and then the method tries an update instead. The first
     * branch takes a new row when the employee had no local id or the new id equals it, and stores
     * that id back on the object. The group links are deleted and then rewritten, so groups the
     * employee has left do not stay linked.
     */
    public synchronized void save(Employee employee) {
        DatabaseWrapper db
                = DatabaseManager.getInstance(context).getSharedDatabase();
        EmployeeGroupDao employeeGroupDao = EmployeeGroupDao.getInstance(context);
        // Insert is skipped on conflict; an existing row is then updated by row id or employee id
        long id = db.insertWithOnConflict("employees", null, employee.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && (employee.getLocalId() == null || AppUtils.areEqual(employee.getLocalId(), id))) {
            employee.setLocalId(id);
            employeeGroupDao.deleteByEmployeeId(employee.getEmpId());
            if (employee.getGroupIds() != null) {
                employeeGroupDao.saveGroupIds(employee.getEmpId(), employee.getGroupIds());
            }
            return;
        } else if (employee.getLocalId() != null && existsRowId(employee.getLocalId())) {
            id = db.update("employees", employee.toContentValues(null),
                    "_id = " + employee.getLocalId(), null);
            if(id > 0){
                employeeGroupDao.deleteByEmployeeId(employee.getEmpId());
            }
            if (employee.getGroupIds() != null && id > 0) {

                employeeGroupDao.saveGroupIds(employee.getEmpId(), employee.getGroupIds());
            }
            return;
        } else if (employee.getEmpId() != null && existsEmpId(employee.getEmpId())) {
            id = db.update("employees", employee.toContentValues(null),
                    "emp_id = " + employee.getEmpId(), null);
            if(id > 0){
                employeeGroupDao.deleteByEmployeeId(employee.getEmpId());
            }
            if (employee.getGroupIds() != null && id > 0) {
                employeeGroupDao.saveGroupIds(employee.getEmpId(), employee.getGroupIds());
            }
            return;
        }
    }

    /**
     * Clears media_path only when a non-empty path is stored and the file no longer exists. A NULL
     * media_path makes the row match the pending-media queries again, so the media can be
     * downloaded again.
     */
    public synchronized void clearMediaPath() {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        Long rowId = settingsStore.getLong("employeeId");
        if (rowId == null) {
            return;
        }
        DatabaseWrapper db
                = DatabaseManager.getInstance(context).getSharedDatabase();
        // getMediaPath looks the value up by emp_id, and the update below matches on emp_id too.
        // Both use the same settings value.
        String mediaPath = getMediaPath(rowId);
        if (TextUtils.isEmpty(mediaPath)) {
            return;
        }
        if(AppUtils.fileExists(mediaPath)){
            return;
        }
        ContentValues cv = new ContentValues();
        AppUtils.putValueOrNull(cv, "media_path", null);
        db.update("employees", cv,
                "emp_id = " + rowId, null);
    }

    /**
     * Writes only transfer_percentage, on the row with the employee's local id. Other columns stay
     * as they are.
     */
    public synchronized void updateTransferPercentage(Employee employee) {
        DatabaseWrapper db
                = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = new ContentValues();
        AppUtils.putValue(cv, "transfer_percentage", employee.getTransferPercentage());
        db.update("employees", cv,
                "_id = " + employee.getLocalId(), null);
    }

    /**
     * The employee's form id is read before the row is deleted, because queryFormId finds nothing
     * once the row is gone. The remote form id is mapped to a local form id, with 0 when there is
     * none. That form is deleted in a cascade on the same shared database, and then every
     * employees row with this emp_id is deleted.
     */
    public synchronized void delete(long empId) {
        DatabaseWrapper db
                = DatabaseManager.getInstance(context).getSharedDatabase();
        FormRepository formRepository = FormRepository.getInstance(context);
        Long remoteFormId = queryFormId(db, empId);
        Long formId = formRepository.getIdByRemoteId(remoteFormId == null ? 0L : remoteFormId.longValue());
        if (formId != null) {
            formRepository.deleteFormCascade(formId, false, "deleting employee related form", db);
        }
        db.execSql("DELETE FROM employees WHERE emp_id = " + empId);
    }

    /**
     * Same lookup as queryRowIdByEmpId, but reads the id as text and does not check for NULL.
     * Returns null when no row matches.
     */
    public String getRowIdAsString(long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT _id FROM employees WHERE emp_id = " + empId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each input id must parse as a long, so a blank or non-numeric entry throws
     * NumberFormatException. The join links each employee to its form through emp_form_id and the
     * form's remote_id, then to that form's fields. It keeps employees whose field, for any of the
     * given spec ids, has a local_value equal to strategyLocalKey. An employee with several such
     * fields appears more than once in the matches, and removeAll drops every copy.
     */
    public String filterEmployeesByFieldValue(String employeeIdsString,
                                              List<Long> fieldSpecIds, long strategyLocalKey, int isExclude) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> allEmployeeIds = new ArrayList<Long>();
        String[] employeeIds = employeeIdsString.split(",");
        for (String empId : employeeIds) {
            allEmployeeIds.add(Long.valueOf(empId));
        }
        List<Long> employeeIdList = new ArrayList<Long>();
        String fieldSpecIdsString = TextUtils.join(",", fieldSpecIds);
        Cursor c = null;
        String sql = "SELECT e.emp_id FROM employees e JOIN forms f ON f.remote_id = e.emp_form_id"
                + " JOIN fields fs ON fs.local_form_id = f._id WHERE e.emp_id IN ("
                + employeeIdsString + ") AND fs.field_spec_id IN ("
                + fieldSpecIdsString
                + ") AND fs.local_value = " + strategyLocalKey;
        try {
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                employeeIdList.add(Long.valueOf(c.getLong(0)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String filteredEmployeeIds = "";
        if (employeeIdList.size() > 0) {
            // A nonzero isExclude returns every given id except those that matched. Zero returns
            // only the matches. If nothing matched, exclude gives every given id and include "".
            // For example, with ids "1,2,3" and only 2 matching, exclude gives "1,3" and include
            // gives "2".
            if (isExclude != 0) {
                allEmployeeIds.removeAll(employeeIdList);
                filteredEmployeeIds = TextUtils.join(",", allEmployeeIds);
            } else {
                filteredEmployeeIds = TextUtils.join(",", employeeIdList);
            }
        } else if (isExclude != 0) {
            filteredEmployeeIds = TextUtils.join(",", allEmployeeIds);
        }
        return filteredEmployeeIds;
    }

    public boolean isManager(long employeeRowId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryIsManager(db, employeeRowId);
    }

    /**
     * Matches emp_id, despite the parameter name, and needs the manager column to hold the text
     * 'true'. COUNT always returns exactly one row, so moveToNext is not checked before reading
     * it.
     */
    public boolean queryIsManager(DatabaseWrapper db, long employeeRowId) {
        boolean isManager = false;
        Cursor cursor = null;
        String query = "SELECT COUNT(_id) AS count FROM employees WHERE emp_id = " + employeeRowId
                + " AND manager = 'true' ";
        try {
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                isManager = true;
            }
            return isManager;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT yields one row even when nothing matches, so the count itself decides the answer. save
     * relies on this check before it updates by local id.
     */
    public boolean existsRowId(long rowId) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT COUNT(_id) AS count FROM employees WHERE _id = " + rowId;
        try {
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
            return exists;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same count-based check on the server id, used by save's last fallback.
     */
    public boolean existsEmpId(long empId) {
        boolean exists = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String query = "SELECT COUNT(_id) AS count FROM employees WHERE emp_id = " + empId;
        try {
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                exists = true;
            }
            return exists;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null only when no row matches. A NULL emp_id is not checked, unlike
     * queryEmpIdByRowId.
     */
    public Long findEmpIdByRowId(long rowId) {
        Long empId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_id"},
                    "_id = " + rowId, null, null, null, null);
            if (cursor.moveToNext()) {
                empId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empId;
    }

    /**
     * Returns the matching local row ids joined by commas, or "" when none match.
     */
    public String getRowIdsByEmpIds(String empIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> rowIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"_id"}, "emp_id IN( "
                    + empIds + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                rowIds.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowIds.size() > 0 ? TextUtils.join(",", rowIds) : "";
    }

    /**
     * Returns 0 when no row matches, so callers cannot tell a missing employee from a company id
     * of 0.
     */
    public long getCompanyId(long employeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"company_id"}, "emp_id = " + employeeId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Joins the names in Java, where a null part becomes the text "null": a first name "Asha" with
     * a NULL last name gives "Asha null". The result is null only when no row matches. Compare
     * getEmployeeFullName, which joins in SQL.
     */
    public String queryFullName(DatabaseWrapper db, Long empId) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_first_name", "emp_last_name"},
                    "emp_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(0) + " " + cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    public String getFullNameByEmpId(Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryFullName(db, empId);
    }

    /**
     * Same as queryFullName, but matches on the local row id, which this method's parameter
     * actually holds.
     */
    public String getFullNameByRowId(Long empId) {
        String name = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_first_name", "emp_last_name"},
                    "_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(0) + " " + cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the stored comma-separated group id string unchanged, or null when no row matches or
     * the column is NULL.
     */
    public String getMappedGroupIds(long employeeId) {
        String name = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"employee_mapped_group_ids"},
                    "emp_id = " + employeeId, null, null, null, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;

    }

    /**
     * Does the same lookup as findEmpIdByRowId.
     */
    public Long findEmpIdForRow(Long empRowId) {
        Long empId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_id"},
                    "_id = " + empRowId, null, null, null, null);
            if (cursor.moveToNext()) {
                empId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empId;
    }

    /**
     * Narrows a comma-separated id string to the ids that have a row. Each matching row adds one
     * entry, so an id repeated in the input appears once. The order follows SQLite, not the input.
     * Returns a new list each call, so callers may change it.
     */
    public List<Long> getEmpIdsIn(String empIds) {
        List<Long> empIdsList = new ArrayList<Long>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_id"},
                    "emp_id IN(" + empIds + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                empIdsList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empIdsList;
    }

    /**
     * DISTINCT collapses rows that share a server id, so each id appears once.
     */
    public List<Long> getAllEmpIds() {
        List<Long> empIdsList = new ArrayList<Long>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT emp_id FROM employees", null);
            while (cursor.moveToNext()) {
                empIdsList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empIdsList;
    }


    /**
     * Each entry of groupIds is used as an emp_id. For each mapped group of that employee, the
     * employee ids listed for that group in work_reassignment_group_ids are added. If a group has
     * no entry, the original id is added instead, and it is also added when the employee has no
     * mapped groups. For example, input "7" where employee 7 maps to "3,4", key 3 holds "10,11"
     * and key 4 is absent gives [10, 11, 7]. An id with no employee row adds nothing. Every part
     * must parse as a long, so spaces in the lists throw.
     */
    public List<Long> getReassignmentGroupEmpIds(String groupIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> empIdList = new ArrayList<Long>();
        Cursor empGroupIdsCursor = null;
        Cursor empIdCursor = null;
        try {
            for (String groupId : groupIds.split(",")) {
                String query = "SELECT employee_mapped_group_ids FROM employees WHERE emp_id =  "
                        + Long.parseLong(groupId);
                // The cursor variable is reused for each input id, so the previous cursor is
                // closed before it is replaced.
                if (empGroupIdsCursor != null) {
                    empGroupIdsCursor.close();
                }
                empGroupIdsCursor = db.rawQuery(query, null);
                while (empGroupIdsCursor.moveToNext()) {
                    if (empGroupIdsCursor.getString(0) != null) {
                        String empGroupIds = empGroupIdsCursor.getString(0);
                        for (String groupID : empGroupIds.split(",")) {
                            String queryEmps = "SELECT value FROM work_reassignment_group_ids WHERE key = "
                                    + Long.parseLong(groupID);
                            empIdCursor = db.rawQuery(queryEmps, null);
                            if (empIdCursor.moveToNext() && !empIdCursor.isNull(0)) {
                                String empIds = empIdCursor.getString(0);
                                for (String empId : empIds.split(",")) {
                                    empIdList.add(Long.valueOf(Long.parseLong(empId)));
                                }
                            } else {
                                empIdList.add(Long.parseLong(groupId));
                            }
                            // Each inner cursor is closed in the loop, because only the outer
                            // cursor is closed in the finally block.
                            empIdCursor.close();
                        }
                    } else {
                        empIdList.add(Long.parseLong(groupId));
                    }
                }
            }

        } finally {
            if (empGroupIdsCursor != null) {
                empGroupIdsCursor.close();
            }
        }
        return empIdList;

    }


    public List<Long> getVisibleEmpIds() {
        return getVisibleEmpIdsFor(null);
    }

    /**
     * Combines three id sources: the employees under the current user, the group ids from
     * WorkReassignmentStore, and, when groupIds is given and resolves to a non-empty list, the
     * employees of those groups. The combined list is run through getEmpIdsIn, which drops ids
     * with no row and returns each existing row once.
     */
    public List<Long> getVisibleEmpIdsFor(String groupIds) {
        WorkReassignmentStore reassignmentStore = WorkReassignmentStore.getInstance(context);
        EmployeeGroupDao employeeGroupDao = EmployeeGroupDao.getInstance(context);
        List<Long> groupIdsReassigned = reassignmentStore.getGroupIds();
        List<Long> myUnderIds = getUnderEmpIds();
        String employeeIdsFromGroups = null;
        if (groupIds != null) {
            employeeIdsFromGroups = employeeGroupDao.getEmployeeIds(groupIds);
            if (employeeIdsFromGroups == null || TextUtils.isEmpty(employeeIdsFromGroups)) {
                employeeIdsFromGroups = null;
            }
        }
        // This changes the list returned by getUnderEmpIds, which is a new list made for this
        // call.
        myUnderIds.addAll(groupIdsReassigned);

        List<Long> myEffectiveIds;
        if (employeeIdsFromGroups == null) {
            myEffectiveIds = myUnderIds;
        } else {
            myEffectiveIds = myUnderIds;
            myEffectiveIds.addAll(getEmpIdsIn(employeeIdsFromGroups));
        }

        String myEffectiveIdsString = TextUtils.join(",", myEffectiveIds);
        return getEmpIdsIn(myEffectiveIdsString);
    }

    /**
     * Reads the "employeeUnderId" setting and keeps only ids that have a row.
     */
    public List<Long> getUnderEmpIds(){
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String employeeUnderIds = settingsStore.getString("employeeUnderId");
        return getEmpIdsIn(employeeUnderIds);
    }

    /**
     * Returns null, not an empty list, when no row matches the comma-separated ids.
     */
    public List<Employee> getEmployeesIn(String empIds) {
        List<Employee> employees = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", EffortProvider.Employees.ALL_COLUMNS,
                    "emp_id IN(" + empIds + ")", null, null, null, null);
            if (cursor.getCount() > 0) {
                employees = new ArrayList<Employee>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Employee e = new Employee();
                e.loadFromCursor(cursor);
                employees.add(e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return employees;
    }

    /**
     * Returns null when no row matches or media_path is NULL. clearMediaPath depends on this
     * lookup.
     */
    public String getMediaPath(long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String where = "emp_id = " + empId;
        Cursor cursor = null;
        String mediaPath = null;
        try {
            cursor = db.query("employees", new String[]{"media_path"}, where, null, null, null, null);
            if (cursor.moveToNext()) {
                mediaPath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaPath;
    }

    /**
     * Returns the server id of the employee's form, or null when there is no row or the column is
     * NULL. delete uses it to find the form to remove.
     */
    public Long queryFormId(DatabaseWrapper db, long employeeId) {
        Long formId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_form_id"},
                    "emp_id = " + employeeId, null, null, null, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                formId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formId;
    }

    /**
     * Returns "" when no row matches, and null when the row's first name is NULL.
     */
    public String getFirstName(long employeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("employees", new String[]{"emp_first_name"},
                    "emp_id = " + employeeId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The methods from here to the end are single-call delegates to the lookups and writes above,
     * offered under other names.
     */
    public Employee getEmployee(long rowId) {
        return getEmployeeByRowId(rowId);
    }

    public Employee getEmployeeByRemoteId(Long empId) {
        return getEmployeeByEmpId(empId);
    }

    public String getEmployeeName(long rowId) {
        return getFullNameByRowId(rowId);
    }

    /**
     * Trims surrounding spaces before parsing. Returns null for a null or empty string, and throws
     * NumberFormatException for any other non-numeric text.
     */
    public String getEmployeeNameById(String empId) {
        return TextUtils.isEmpty(empId) ? null : getFullNameByEmpId(Long.valueOf(empId.trim()));
    }

    public Long getLocalId(Long empId) {
        return getRowIdByEmpId(empId);
    }

    public Long getRemoteId(long rowId) {
        return getEmpIdByRowId(rowId);
    }

    /**
     * Goes through the singleton, so the context passed in matters only if the instance does not
     * exist yet.
     */
    public static List<Long> getEmployeeIds(Context context) {
        return getInstance(context).getVisibleEmpIds();
    }

    public Employee findEmployee(long rowId) {
        return getEmployeeByRowId(rowId);
    }

    public Long getEmployeeIdByRemoteId(long empId) {
        return getRowIdByEmpId(empId);
    }

    public String getEmployeeNo(Long empId) {
        return getEmployeeNoByEmpId(empId);
    }

    public String getImagePathByEmpId(Long empId) {
        return getMediaPath(empId);
    }

    public String getNameByLocalId(long rowId) {
        return getEmployeeFullName(rowId);
    }

    public String getNameByRemoteId(long empId) {
        return getFullNameByEmpId(empId);
    }

    public Long queryRelatedId(DatabaseWrapper db, long rowId) {
        return queryEmpIdByRowId(db, rowId);
    }

    public Long queryRemoteFormId(DatabaseWrapper db, long empId) {
        return queryFormId(db, empId);
    }

    /**
     * The flag arrives as text: "0" keeps only the matching ids, and any other integer, such as
     * "1", keeps the ids that did not match. Non-numeric text throws NumberFormatException.
     */
    public String filterEmployeeIds(String employeeIdsString, List<Long> fieldSpecIds, long strategyLocalKey,
                                    String isExclude) {
        return filterEmployeesByFieldValue(employeeIdsString, fieldSpecIds, strategyLocalKey, Integer.parseInt(isExclude));
    }

    public Employee getById(Long rowId) {
        return getEmployeeByRowId(rowId);
    }

    public String getEmployeeName(DatabaseWrapper db, Long empId) {
        return queryFullName(db, empId);
    }

    public Long getIdByRemoteId(Long empId) {
        return getRowIdByEmpId(empId);
    }

    /**
     * Counts one more failed media download toward the cut-off of 5 used by the pending-media
     * queries.
     */
    public void incrementImageFailureCount(Long empId) {
        incrementFailureCount(empId);
    }

    /**
     * Saves only the employee's transfer_percentage, on the row with its local id.
     */
    public void updateProgress(Employee employee) {
        updateTransferPercentage(employee);
    }
}
