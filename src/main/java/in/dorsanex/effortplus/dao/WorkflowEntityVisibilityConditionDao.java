/*
 * Stores rows of workflow_entity_visibility_conditions, each linking a workflow entity map id to a
 * form spec unique id and carrying a remote_id. Lookups go from a form unique id to its map ids
 * through checked work_flow_entity_mappings, and then from a map id to its conditions. save
 * inserts a condition, or updates it by local id and then by remote id. The exists checks read
 * through DatabaseManager.getDatabase, while save writes through the shared database.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFlowEntityVisibilityConditions;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkflowEntityVisibilityConditionDao {

    private static WorkflowEntityVisibilityConditionDao instance;
    private Context context;

    private WorkflowEntityVisibilityConditionDao(Context context) {
        this.context = context;
    }

    public static WorkflowEntityVisibilityConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkflowEntityVisibilityConditionDao(context);
        }
        return instance;
    }

    public synchronized void deleteByFormSpecUniqueIds(String formSpecUniqueIds,DatabaseWrapper db) {
        // The argument is placed inside IN (...), so it must already be quoted and
        // comma-separated, such as 'A1','B2'. An empty string deletes nothing, and null throws at
        // isEmpty.
        if (formSpecUniqueIds.isEmpty()) {
            return;
        }
        db.delete("workflow_entity_visibility_conditions", "form_spec_unique_id IN (" + formSpecUniqueIds+")", null);
    }

    public List<WorkFlowEntityVisibilityConditions> getConditionsByMapId(DatabaseWrapper db, Long mapId) {
        List<WorkFlowEntityVisibilityConditions> workFlowEntityVisibilityConditions = null;
        Cursor cursor = null;
        try {
            cursor = db.query("workflow_entity_visibility_conditions", EffortProvider.WorkflowEntityVisibilityConditions.ALL_COLUMNS,
                    "work_flow_entity_map_id = " + mapId, null, null, null, null);

            // The list is only created when rows exist, so a map id with no conditions returns
            // null; each row is filled in by readFromCursor.
            if (cursor.getCount() > 0) {
                workFlowEntityVisibilityConditions = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkFlowEntityVisibilityConditions visibilityCondition =new WorkFlowEntityVisibilityConditions();
                visibilityCondition.readFromCursor(cursor);
                workFlowEntityVisibilityConditions.add(visibilityCondition);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return workFlowEntityVisibilityConditions;
    }

    public List<Long> getMapIdsByFormSpecUniqueId(DatabaseWrapper db, String formSpecUniqueId) {
        List<Long> workFlowEntityMapIds = null;
        Cursor cursor = null;
        try {


            // Mappings are joined to conditions where the mapping entity id equals the condition's
            // form unique id, keeping only checked mappings; DISTINCT leaves each map id once.
            cursor = db.rawQuery("SELECT DISTINCT(wf.work_flow_entity_map_id ) FROM work_flow_entity_mappings w"
                    + " JOIN workflow_entity_visibility_conditions wf ON w.mapping_entity_id = wf.form_spec_unique_id"
                    + " WHERE mapping_entity_id = ? AND w.checked = 'true'", new String[]{"" + formSpecUniqueId});

            // The list is sized by all rows, including the NULL ones skipped below.
            if (cursor.getCount() > 0) {
                workFlowEntityMapIds = new ArrayList<>(cursor.getCount());
            }

            // Rows with a NULL map id are skipped. The
            // method returns null when the query yields no rows.
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) continue;
                long mapId = cursor.getLong(0);
                workFlowEntityMapIds.add(mapId);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return workFlowEntityMapIds;
    }

    public synchronized void save(WorkFlowEntityVisibilityConditions workFlowEntityVisibilityConditions) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The insert runs first and ignores a conflict, which returns -1. A new row is accepted
        // when the object has no local id or the new id equals it.
        long localId = db.insertWithOnConflict("workflow_entity_visibility_conditions", null
                ,workFlowEntityVisibilityConditions.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (localId != -1 && ((workFlowEntityVisibilityConditions.getLocalId()==null)|| AppUtils.areEqual(workFlowEntityVisibilityConditions.getLocalId(), localId))) {
            return;
        }

        // On a conflict or a mismatched id, the row with the object's local id is updated if it
        // exists; otherwise the row with its remote id is updated. With local id 3 missing and
        // remote id 40 present, the row with remote_id 40 gets the values; if neither is present,
        // nothing is written.
        if (workFlowEntityVisibilityConditions.getLocalId() != null && existsById(workFlowEntityVisibilityConditions.getLocalId())) {
            db.update("workflow_entity_visibility_conditions",
                    workFlowEntityVisibilityConditions.toContentValues(null), "_id = " + workFlowEntityVisibilityConditions.getLocalId(), null);
            return;
        }

        if (workFlowEntityVisibilityConditions.getRemoteId() != null && existsByRemoteId(workFlowEntityVisibilityConditions.getRemoteId())) {
            db.update("workflow_entity_visibility_conditions",
                    workFlowEntityVisibilityConditions.toContentValues(null), "remote_id = " + workFlowEntityVisibilityConditions.getRemoteId(), null);
            return;
        }
    }

    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            // COUNT returns one row even when nothing matches, so the result of moveToNext is not
            // checked.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM workflow_entity_visibility_conditions WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM workflow_entity_visibility_conditions WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
