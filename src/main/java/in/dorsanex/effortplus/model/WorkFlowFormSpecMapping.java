/*
 * Links a workflow to an entity, with an entity type, an enabled flag and a default-workflow
 * marker. fromJson fills a mapping from server JSON, toContentValues writes it for storage, and
 * readFromCursor rebuilds it from a row. The server "id" is used as both the local and the remote
 * id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFlowFormSpecMapping implements Serializable {

    private Long localId;
    private Long workflowId;
    private String mappingEntityId;
    private Long entityType;
    /**
     * Enabled flag. After fromJson it is never null, but readFromCursor can leave it null, which
     * isChecked treats as false.
     */
    private Boolean checked;
    private Long remoteId;
    private Integer defaultWorkFlow;

    /**
     * For example, {"id":7,"workflowId":3,"entityId":"A"} with no "isEnabled" key gives localId 7,
     * remoteId 7, workflowId 3, mappingEntityId "A" and checked true.
     */
    public static WorkFlowFormSpecMapping fromJson(JSONObject jsonObject, Context context) {
        WorkFlowFormSpecMapping workFlowFormSpecMapping = new WorkFlowFormSpecMapping();
        workFlowFormSpecMapping.localId = AppUtils.getJsonLong(jsonObject, "id");
        workFlowFormSpecMapping.workflowId = AppUtils.getJsonLong(jsonObject, "workflowId");
        workFlowFormSpecMapping.mappingEntityId = AppUtils.getJsonString(jsonObject, "entityId");
        workFlowFormSpecMapping.entityType = AppUtils.getJsonLong(jsonObject, "entityType");
        workFlowFormSpecMapping.checked = AppUtils.getJsonBoolean(jsonObject, "isEnabled");
        // a mapping without an explicit flag counts as enabled
        if (workFlowFormSpecMapping.checked == null) {
            workFlowFormSpecMapping.checked = true;
        }
        workFlowFormSpecMapping.remoteId = AppUtils.getJsonLong(jsonObject, "id");
        workFlowFormSpecMapping.defaultWorkFlow = AppUtils.getJsonInteger(jsonObject, "defaultWorkFlow");
        return workFlowFormSpecMapping;
    }

    public Boolean getChecked() {
        return checked;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // Unlike the other models, "_id" is always handed to AppUtils.putLong, even when localId
        // is null.
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "work_flow_id", workflowId);
        AppUtils.putString(values, "mapping_entity_id", mappingEntityId);
        AppUtils.putLong(values, "entity_type", entityType);
        AppUtils.putBoolean(values, "checked", checked);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putInteger(values, "default_workflow", defaultWorkFlow);
        return values;
    }

    public Long getEntityType() {
        return entityType;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getMappingEntityId() {
        return mappingEntityId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * Null-tolerant form of getChecked: null and false both give false.
     */
    public boolean isChecked() {
        return checked != null && checked;
    }

    /**
     * Reads by position in the order _id, workflow id, entity id, entity type, checked, remote id,
     * default workflow. Entity id and type are read without a null check, and Boolean.parseBoolean
     * gives true only for the text "true" in any letter case.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        workflowId = cursor.isNull(1) ? null : cursor.getLong(1);
        mappingEntityId = cursor.getString(2);
        entityType = cursor.getLong(3);
        checked = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        remoteId = cursor.isNull(5) ? null : cursor.getLong(5);
        defaultWorkFlow = cursor.isNull(6) ? null : cursor.getInt(6);
    }

    @Override
    public String toString() {
        return "WorkFlowFormSpecMapping [id=" + localId + ", workflowId=" + workflowId
                + ", mappingEntityId=" + mappingEntityId + ", entityType=" + entityType
                + ", checked=" + checked + ", remoteId=" + remoteId + ", defaultWorkFlow=" + defaultWorkFlow + "]";
    }
}
