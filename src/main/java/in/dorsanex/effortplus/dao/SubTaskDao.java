/*
 * Answers sub task questions for a work. It decides whether the signed-in employee may add or view
 * a sub task, lists sub tasks and employees that apply to a form, and picks which performing
 * employee can still be given a sub task work. Permission checks link rows of
 * work_sub_task_employee_permissions to fields of the local form whose local_value holds an
 * employees _id, and that employee to the emp_id stored in SettingsStore under "employeeId".
 * Queries are raw SQL with ids spliced into the text, and each cursor is closed in a finally
 * block. saveSubTask and existsByRemoteId together keep one work_sub_task row per remote id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.WorkSubTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubTaskDao {

    private static SubTaskDao instance;

    private Context context;

    private SubTaskDao(Context context) {
        this.context = context;
    }

    public static SubTaskDao getInstance(Context context) {
        if (instance == null)
            instance = new SubTaskDao(context);
        return instance;
    }

    public boolean hasAddPermission(Long id, Long serverId, Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        // The fallback is a single space, so with no stored id there is no employee to match and
        // false is returned.
        String employeeIdSettings = SettingsStore.getInstance(context).getString("employeeId", " ");
        if (employeeIdSettings.trim().isEmpty())
            return false;
        try {
            // A row matches only when the permission grants add_sub_task and names a field of this
            // form whose value is the local _id of the employee with the stored emp_id. Any one
            // such row gives true.
            cursor = db.rawQuery("SELECT * FROM work_sub_task_employee_permissions WHERE parent_work_spec_id = " + id +
                    " AND work_process_sub_task_spec_id = " + serverId + " AND add_sub_task = 'true'" + " AND work_emp_field_spec_unique_id IN " +
                    "(select field_spec_unique_id from fields where local_form_id = " + localFormId + " AND local_value = " + "(select _id from employees where emp_id = " + employeeIdSettings + "))", null);
            if (cursor.moveToNext())
                return true;

            return false;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public boolean hasViewPermission(Long id, Long serverId, Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        // This is the same guard on the stored employee id as in hasAddPermission, and it returns
        // false before any query runs.
        String employeeIdSettings = SettingsStore.getInstance(context).getString("employeeId", " ");
        if (employeeIdSettings.trim().isEmpty())
            return false;

        try {
            // Identical to the add check except that view_sub_task must be 'true'.
            cursor = db.rawQuery("SELECT * FROM work_sub_task_employee_permissions WHERE parent_work_spec_id = " + id +
                    " AND work_process_sub_task_spec_id = " + serverId + " AND view_sub_task = 'true'" + " AND work_emp_field_spec_unique_id IN " +
                    "(select field_spec_unique_id from fields where local_form_id = " + localFormId + " AND local_value = " + "(select _id from employees where emp_id = " + employeeIdSettings + "))", null);
            if (cursor.moveToNext())
                return true;
            return false;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<WorkSubTask> getSubTasks(long id, boolean isAddPermission) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<WorkSubTask> subTasks = null;
        // The flag only picks which permission column must be 'true'. The name is spliced into the
        // SQL, so it must stay one of these two fixed values.
        String plotColumnName = "view_sub_task";
        if (isAddPermission)
            plotColumnName = "add_sub_task";

        Cursor cursor = null;
        try {
            // The join keeps this parent spec's sub tasks that are not deleted, provided some
            // permission row for the same parent grants the chosen right. It does not tie a
            // permission row to a particular sub task or employee, and DISTINCT removes the
            // repeats that come from several permission rows.
            cursor = db.rawQuery("SELECT DISTINCT ws._id, ws.remote_id, ws.parent_work_spec_id, ws.sub_task_name, ws.sub_task_work_spec_id, ws.deleted FROM work_sub_task ws JOIN work_sub_task_employee_permissions we ON " +
                    "(ws.parent_work_spec_id = " + id + " AND we.parent_work_spec_id = " + id + ") " +
                    "AND ws.deleted = 'false'  AND we."+ plotColumnName + " = 'true'", null);
            // The list is created only when rows exist, so with no match the method returns null
            // rather than an empty list.
            if (cursor.getCount() > 0) {
                subTasks = new ArrayList<WorkSubTask>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkSubTask subTask = new WorkSubTask();
                subTask.readFromCursor(cursor);
                subTasks.add(subTask);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTasks;
    }

    public List<Employee> getEmployeesByFormId(Long formId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Employee> employeeList;

        Cursor cursor = null;
        try {
            // Employees come from fields of this local form whose local_value holds an employees
            // _id and whose field spec belongs to the form's spec. DISTINCT drops repeats of an
            // employee referenced by several fields, and the name is first and last name joined by
            // one space.
            cursor = db.rawQuery("select  distinct e._id, e.emp_id, e.emp_first_name || ' ' || e.emp_last_name from employees e join fields f on e._id = f.local_value join field_specs fs on f.field_spec_id = fs._id " +
                    " where fs.form_spec_id = (select forms.form_spec_id from forms where forms._id = " + formId + ") and f.local_form_id = " + formId, null);
            employeeList = new ArrayList<Employee>();
            while (cursor.moveToNext()) {
                Employee employee = new Employee();
                employee.setLocalId(cursor.getLong(0));
                employee.setEmployeeId(cursor.getLong(1));
                employee.setName(cursor.getString(2));
                employeeList.add(employee);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employeeList;
    }


    public List<Employee> getPerformingEmployees(Long formId, long id, long serverId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Employee> employeeList;
        Cursor cursor = null;

        try {
            // Picks employees referenced by type 15 fields of the form whose unique id has a
            // permission row for this parent spec and sub task spec with perform_mandate_sub_task
            // set to 'true'.
            cursor = db.rawQuery("select DISTINCT e._id, e.emp_id, e.emp_first_name || ' ' || e.emp_last_name from employees e where e._id IN (select f.local_value from fields f  JOIN field_specs fs ON f.field_spec_id = fs._id where f.local_form_id = " + formId +
                    " AND fs.type = 15  AND f.field_spec_unique_id IN (select work_emp_field_spec_unique_id from work_sub_task_employee_permissions where parent_work_spec_id = " + id + " AND work_process_sub_task_spec_id = " + serverId + " AND perform_mandate_sub_task = 'true' ) ORDER BY fs.display_order) ", null);

            employeeList = new ArrayList<Employee>();
            while (cursor.moveToNext()) {
                Employee employee = new Employee();
                employee.setLocalId(cursor.getLong(0));
                employee.setEmployeeId(cursor.getLong(1));
                employee.setName(cursor.getString(2));
                employeeList.add(employee);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employeeList;
    }


    public Employee findAssignableEmployee(List<Employee> performingEmployees, Long serverId, long parentWorkLocalId, List<Long> remoteEmployeeIds, Long parentWorkServerId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String hierarchy = SettingsStore.getInstance(context).getString("employeeUnderId", "");
        // employeeUnderId is read as a comma-separated list of ids. For example, "12,15" gives
        // ["12","15"], and an employee whose id is 15 matches through String.valueOf.
        List<String> hierarchyIds = Arrays.asList(hierarchy.split(","));
        String parentWorkStateMent = " AND sub_task_parent_work_local_id = " + parentWorkLocalId;

        // When the parent work has a server id, existing works are matched by that id; otherwise
        // the local parent id is used.
        if (parentWorkServerId != null)
            parentWorkStateMent = " AND sub_task_parent_work_id = " + parentWorkServerId;

        // Employees are checked in list order and the first eligible one is returned, so the order
        // of performingEmployees decides who gets the work.
        for (Employee employee : performingEmployees) {

            try {
                cursor = db.rawQuery("SELECT * FROM works WHERE work_process_sub_task_spec_id = " + serverId + " AND is_sub_task_work = 'true' " +
                        "AND assigned_to = " + employee.getId() + parentWorkStateMent, null);

                // Only employees without a sub task work under this parent yet are assignable
                if ((cursor.getCount() == 0) && !cursor.moveToFirst()) {
                    // A non-empty remote id list takes priority and replaces the hierarchy check
                    // entirely. The settings hierarchy is consulted only when that list is null or
                    // empty.
                    if (remoteEmployeeIds != null && remoteEmployeeIds.size() != 0) {
                        if (remoteEmployeeIds.contains(employee.getId()))
                            return employee;
                    } else if (hierarchyIds.contains(String.valueOf(employee.getId())))
                        return employee;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The result is null when every employee already has such a work or none passes the id
        // checks.
        return null;
    }

    public boolean hasSubTaskPermission(long id, boolean isAddPermission, Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String plotColumnName = "view_sub_task";
        String employeeIdSettings = SettingsStore.getInstance(context).getString("employeeId", " ");
        if (employeeIdSettings.trim().isEmpty())
            return false;

        if (isAddPermission)
            plotColumnName = "add_sub_task";

        try {
            // This is the same join as getSubTasks, further narrowed to permission rows whose
            // field in this form holds the signed-in employee.
            cursor = db.rawQuery("SELECT DISTINCT ws._id, ws.remote_id, ws.parent_work_spec_id, ws.sub_task_name, ws.sub_task_work_spec_id, ws.deleted FROM work_sub_task ws JOIN work_sub_task_employee_permissions we ON " +
                    "(ws.parent_work_spec_id = " + id + " AND we.parent_work_spec_id = " + id + ") " +
                    "AND ws.deleted = 'false'  AND we."+ plotColumnName + " = 'true'" + " AND work_emp_field_spec_unique_id IN " +
                    "(select field_spec_unique_id from fields where local_form_id = " + localFormId + " AND local_value = " + "(select _id from employees where emp_id = " + employeeIdSettings + "))", null);

            // The method returns true exactly when the query produced at least one row.
            if (cursor.getCount() <= 0) {
                return false;
            } else if (cursor.moveToNext())
                return true;
            else
                return false;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public boolean hasSubTasks(long id){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            // Counts works by sub_task_parent_work_id, the same column findAssignableEmployee
            // matches against a parent's server id. COUNT always yields one row.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id = " + id , null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveSubTask(WorkSubTask workSubTask) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        // A known remote id updates the existing row in place and leaves the object's local id as
        // it is. A null or unseen remote id inserts a row and stores its new local id on the
        // object.
        if (workSubTask.getRemoteId() != null && existsByRemoteId(workSubTask.getRemoteId())) {
            ContentValues values = workSubTask.toContentValues(null);
            db.update("work_sub_task", values, "remote_id = " + workSubTask.getRemoteId(), null);
        } else {
            ContentValues values = workSubTask.toContentValues(null);
            long id = db.insert("work_sub_task", null, values);
            workSubTask.setLocalId(id);
        }
    }

    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Counting rather than fetching rows means one row always comes back, with 0 when
            // nothing matches.
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM work_sub_task WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
