/*
 * Reads and writes work_flow_entity_mappings, which links a mapping entity id (joined to
 * form_specs.unique_id) to a workflow. The lookups by entity id only consider rows with checked =
 * 'true'. Two lookups take the DatabaseWrapper from the caller, so they run on whatever handle the
 * caller already holds, while the others open their own. saveOrUpdate tries a conflict-ignoring
 * insert first and otherwise updates the row matched on entity id, workflow id and entity type.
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
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowEntityMappingDao {

    private static WorkFlowEntityMappingDao instance;
    private Context context;

    private WorkFlowEntityMappingDao(Context context) {
        this.context = context;
    }

    public static WorkFlowEntityMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowEntityMappingDao(context);
        }
        return instance;
    }

    /**
     * Returns the work_flow_id of the first checked row flagged default_workflow = 1 for the
     * entity, or null when there is none. The entity id is bound as a parameter.
     */
    public Long getDefaultWorkFlowId(DatabaseWrapper db, String mappingEntityId){
        Cursor cursor = null;

        try {
            cursor = db.query("work_flow_entity_mappings", new String[]{"work_flow_id"},
                    "mapping_entity_id = ?"
                            + " AND default_workflow = 1"
                            + " AND checked = 'true'", new String[]{mappingEntityId}, null, null, null);

            if(cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Despite the name, this collects form_spec_id values. It picks forms that have a workflow
     * status row and whose spec is withdrawn = 'false' and visible, and whose mapped workflow spec
     * is not deleted.
     */
    public String getActiveWorkFlowIds(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> activeFormIds = new ArrayList<>();
        String activeFormSpecIdFld = "form_spec_id";

        try {
            // There is no DISTINCT, so a spec appears once per joined row. For example, two forms
            // of spec 4 plus one of spec 9 give "4,4,9".
            cursor = db.rawQuery(" SELECT f." + activeFormSpecIdFld + " FROM forms f JOIN work_flow_status w JOIN form_specs fs JOIN work_flow_entity_mappings wfem JOIN work_flow_specs wfs"
                    + " ON w.local_form_id = f._id AND f."+ activeFormSpecIdFld + " = fs._id AND fs.unique_id = wfem.mapping_entity_id AND wfem.work_flow_id = wfs._id"
                    + " WHERE fs.withdrawn = 'false' AND fs.visible = 'true' " + "AND wfs.deleted = 'false'", null);

            while(cursor.moveToNext()) {
                activeFormIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return (activeFormIds.size()) > 0 ? TextUtils.join(",",activeFormIds) : "";
    }

    /**
     * Builds a WorkFlowFormSpecMapping from the first checked row for the entity, or returns null
     * when there is none.
     */
    public WorkFlowFormSpecMapping getWorkFlowMapping(String mappingEntityId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_entity_mappings", EffortProvider.WorkFlowEntityMappings.ALL_COLUMNS,
                    "mapping_entity_id = ?"
                            + " AND checked = 'true'", new String[]{mappingEntityId}, null, null, null);
            if(cursor.moveToNext()) {
                WorkFlowFormSpecMapping workFlowFormSpecMapping = new WorkFlowFormSpecMapping();
                workFlowFormSpecMapping.readFromCursor(cursor);
                return workFlowFormSpecMapping;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Looks up the workflow id by the mapping's local _id on the caller's database. A null id
     * matches nothing and returns null.
     */
    public Long getWorkFlowIdById(DatabaseWrapper db, Long workFlowEntityMappingId){
        Cursor cursor = null;

        try {
            cursor = db.query("work_flow_entity_mappings",  new String[]{"work_flow_id"},
                    "_id = " + workFlowEntityMappingId, null, null, null, null);
            if(cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same filter as getWorkFlowMapping but returns only work_flow_id. With several checked rows,
     * no ORDER BY fixes which one comes first.
     */
    public Long getWorkFlowIdByEntityId(String mappingEntityId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_entity_mappings",  new String[]{"work_flow_id"},
                    "mapping_entity_id = ?"
                            + " AND checked = 'true'", new String[]{mappingEntityId}, null, null, null);
            if(cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public synchronized void saveOrUpdate(WorkFlowFormSpecMapping workFlowFormSpecMapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = workFlowFormSpecMapping.toContentValues(null);
        // Returns the new row id, or -1 when a constraint conflict made SQLite skip the insert.
        long count = db.insertWithOnConflict("work_flow_entity_mappings", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Treated as a new row when the insert produced an id and the DTO had no local id or had
        // that same id.
        if(count != -1 && (workFlowFormSpecMapping.getLocalId() == null || AppUtils.areEqual(workFlowFormSpecMapping.getLocalId(), count))){
            // inserted as a new row, nothing left to update
        }else{
            // The conflicting row is matched by entity id (a bound parameter) together with the
            // workflow id and entity type written into the SQL text. If no row matches all three,
            // nothing changes.
            db.update("work_flow_entity_mappings", values, "mapping_entity_id = ? AND "
                    + "work_flow_id = " + workFlowFormSpecMapping.getWorkflowId() + " AND "
                + "entity_type = " + workFlowFormSpecMapping.getEntityType(),
                    new String[]{String.valueOf(workFlowFormSpecMapping.getMappingEntityId())});
        }
    }
}
