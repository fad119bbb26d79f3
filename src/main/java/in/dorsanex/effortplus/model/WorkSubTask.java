/*
 * Describes a sub-task of a parent work spec: its name, description, the sub-task work spec id it
 * points to, active and deleted flags, and audit fields. fromJson fills every field except localId
 * from server JSON, and toContentValues writes them all. readFromCursor sets only the two ids, the
 * parent id, the name and the sub-task work spec id, so on a new instance the other fields keep
 * their defaults: false for the flags and null for the rest.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSubTask implements Serializable {

    private Long localId;

    private Long remoteId;

    private Long parentWorkSpecId;

    /**
     * The flags are primitive booleans, so they are false until set and never null; fromJson
     * unboxes the values returned by AppUtils into them.
     */
    private boolean active;

    private String subTaskName;

    /**
     * Spelled "Desccription", matching both the JSON key and the column name used below.
     */
    private String subTaskDesccription;

    private String subTaskWorkSpecId;

    private Long createdBy;

    private Long modifiedBy;

    /**
     * The times stay as the raw JSON strings, are not parsed into Date, and are stored as text.
     */
    private String createdTime;

    private String modifiedTime;

    private boolean deleted;

    private boolean allowParentWorksToClient;


    /**
     * remoteId comes from the server key "workProcessSubTaskSpecId", not from "id".
     */
    public static WorkSubTask fromJson(JSONObject jsonObject, Context context) {
        WorkSubTask workSubTask = new WorkSubTask();
        workSubTask.remoteId = AppUtils.getJsonLong(jsonObject, "workProcessSubTaskSpecId");
        workSubTask.parentWorkSpecId = AppUtils.getJsonLong(jsonObject, "parentWorkSpecId");
        workSubTask.active = AppUtils.getJsonBoolean(jsonObject, "active");
        workSubTask.subTaskName = AppUtils.getJsonString(jsonObject, "subTaskName");
        workSubTask.subTaskDesccription = AppUtils.getJsonString(jsonObject, "subTaskDesccription");
        workSubTask.subTaskWorkSpecId = AppUtils.getJsonString(jsonObject, "subTaskWorkSpecId");
        workSubTask.createdBy = AppUtils.getJsonLong(jsonObject, "createdBy");
        workSubTask.modifiedBy = AppUtils.getJsonLong(jsonObject, "modifiedBy");
        workSubTask.createdTime = AppUtils.getJsonString(jsonObject, "createdTime");
        workSubTask.modifiedTime = AppUtils.getJsonString(jsonObject, "modifiedTime");
        workSubTask.deleted = AppUtils.getJsonBoolean(jsonObject, "deleted");
        workSubTask.allowParentWorksToClient = AppUtils.getJsonBoolean(jsonObject, "allowParentWorksToClient");

        return workSubTask;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "parent_work_spec_id", parentWorkSpecId);
        AppUtils.putBoolean(values, "active", active);
        AppUtils.putString(values, "sub_task_name", subTaskName);
        AppUtils.putString(values, "sub_task_desccription", subTaskDesccription);
        AppUtils.putString(values, "sub_task_work_spec_id", subTaskWorkSpecId);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putString(values, "created_time", createdTime);
        AppUtils.putString(values, "modified_time", modifiedTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        // allowParentWorksToClient is stored under the column "allow_parent_work_id".
        AppUtils.putBoolean(values, "allow_parent_work_id", allowParentWorksToClient);

        return values;
    }

    public Long getParentWorkSpecId() {
        return parentWorkSpecId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public String getSubTaskWorkSpecId() {
        return subTaskWorkSpecId;
    }

    /**
     * Reads by column name through getColumnIndex rather than by position, so the order of columns
     * in the query does not matter, but all five of these columns must be in the result.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.getLong(cursor.getColumnIndex("_id"));
        remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
        parentWorkSpecId = cursor.getLong(cursor.getColumnIndex("parent_work_spec_id"));
        subTaskName = cursor.getString(cursor.getColumnIndex("sub_task_name"));
        subTaskWorkSpecId = cursor.getString(cursor.getColumnIndex("sub_task_work_spec_id"));
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        // The allowParentWork label shows allowParentWorksToClient.
        return "WorkSubTask{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", parentWorkSpecId=" + parentWorkSpecId +
                ", active=" + active +
                ", subTaskName=" + subTaskName +
                ", subTaskDesccription=" + subTaskDesccription +
                ", subTaskWorkSpecId='" + subTaskWorkSpecId + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", createdTime=" + createdTime +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", deleted='" + deleted + '\'' +
                ", allowParentWork='" + allowParentWorksToClient + '\'' +
                '}';
    }
}
