/*
 * Reads and writes workflow stages in the work_flow_stage table through one shared instance that
 * keeps the first Context it gets. A lookup by workflow id can use the default read wrapper or one
 * passed in by the caller. save is synchronized; it inserts with conflicts ignored and falls back
 * to updating the row whose _id is the stage id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkflowStageDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFlowStageDao {

    private static WorkFlowStageDao instance;

    private Context context;

    private WorkFlowStageDao(Context context) {
        this.context = context;
    }

    public static WorkFlowStageDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowStageDao(context);
        }
        return instance;
    }

    /**
     * Runs findStageByWorkFlowId on the DatabaseManager read wrapper.
     */
    public WorkflowStageDto getStageByWorkFlowId(long workFlowId) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        return findStageByWorkFlowId(databaseHandler, workFlowId);
    }

    /**
     * Fills a WorkflowStageDto from the first row for the workflow id, using the provider's full
     * column list. Returns null when no stage matches.
     */
    public WorkflowStageDto findStageByWorkFlowId(DatabaseWrapper databaseWrapper, long workFlowId) {
        Cursor cursor = null;
        WorkflowStageDto workFlowStage = null;

        try {
            cursor = databaseWrapper.query("work_flow_stage", EffortProvider.WorkFlowStages.ALL_COLUMNS,
                    "work_flow_id = " + workFlowId, null, null, null, null);
            if (cursor.moveToNext()) {
                workFlowStage = new WorkflowStageDto();
                workFlowStage.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFlowStage;
    }

    public synchronized void save(WorkflowStageDto workFlowStage) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = workFlowStage.toContentValues(null);
        long id = databaseWrapper.insertWithOnConflict("work_flow_stage", null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE);

        // Insert was ignored or produced another id: update the existing row instead
        if (id == -1 || (workFlowStage.getStageId() != null && !AppUtils.isSameId(workFlowStage.getStageId(), id))) {
            // Example: stage id 5 whose insert returns -1 updates row 5, while an insert returning
            // 5 for stage id 5 skips the update.
            databaseWrapper.update("work_flow_stage", contentValues, "_id = " + workFlowStage.getStageId(), null);
        }
    }
}
