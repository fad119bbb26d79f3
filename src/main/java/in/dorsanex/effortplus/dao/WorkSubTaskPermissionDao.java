/*
 * Saves a sub-task employee permission row by first deleting any row with the same parent work
 * spec id, sub-task spec id and employee field unique id, then inserting the new values. One
 * shared instance keeps the first Context it receives.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSubTask2;

public class WorkSubTaskPermissionDao {

    private static WorkSubTaskPermissionDao instance;

    private Context context;

    private WorkSubTaskPermissionDao(Context context) {
        this.context = context;
    }

    public static WorkSubTaskPermissionDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSubTaskPermissionDao(context);
        }
        return instance;
    }

    /**
     * Delete and insert run under the instance lock, so repeated saves for one key do not add rows
     * through this method. The new row id becomes the sub-task's local id.
     */
    public synchronized void savePermission(WorkSubTask2 workSubTask) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        databaseWrapper.delete("work_sub_task_employee_permissions",
                "parent_work_spec_id = " + workSubTask.getParentWorkSpecId()
                        + " AND work_process_sub_task_spec_id = "
                        + workSubTask.getWorkProcessSubTaskSpecId()
                        + " AND work_emp_field_spec_unique_id = ?",
                new String[]{String.valueOf(workSubTask.getWorkEmpFieldSpecUniqueId())});

        ContentValues localPermissionContentValue = workSubTask.toContentValues(null);
        long id =  databaseWrapper.insert("work_sub_task_employee_permissions", null, localPermissionContentValue);
        workSubTask.setLocalId(id);
    }
}
