/*
 * Stores workflow history rows in work_flow_histories through a lazily created singleton. Before
 * writing, it fills in a missing local employee id from the employee's remote id. Histories are
 * deleted per local form id on a database supplied by the caller.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFlowHistory;

public class WorkFlowHistoryDao {
    private static WorkFlowHistoryDao instance;
    private Context context;

    private WorkFlowHistoryDao(Context context) {
        this.context = context;
    }

    public static WorkFlowHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowHistoryDao(context);
        }
        return instance;
    }

    /**
     * Delete workFlowHistories with local form id
     *
     * @param localFormId id of the form
     * @param database    an instance of {@link DatabaseWrapper}
     */
    public void deleteByFormId(Long localFormId, DatabaseWrapper database) {
        database.delete("work_flow_histories",
                "local_form_id = " + localFormId, null);
    }

    public synchronized void saveWorkFlowHistory(WorkFlowHistory workFlowHistory) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // resolve the local employee id from the remote one when missing
        if (workFlowHistory.getEmployeeId() == null && workFlowHistory.getEmployeeRemoteId() != null) {
            EmployeeDao employeeDao = EmployeeDao.getInstance(context);
            workFlowHistory.setEmployeeId(employeeDao.getIdByRemoteId(workFlowHistory.getEmployeeRemoteId()));
        }
        // Values are built only after the employee id lookup above, so the resolved id can be part
        // of the written row.
        ContentValues cv = workFlowHistory.toContentValues(null);
        // An ignored insert returns -1 and leads to an update of the row whose _id equals the
        // history id; a successful insert stops here when the history has no id or the new row id
        // equals it.
        long _id = database.insertWithOnConflict("work_flow_histories",
                null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (_id != -1) {
            if (workFlowHistory.getId() == null || AppUtils.areEqual(workFlowHistory.getId(), _id)) {
                return;
            }
        }
        database.update("work_flow_histories", cv,
                "_id = " + workFlowHistory.getId(), null);
    }
}
