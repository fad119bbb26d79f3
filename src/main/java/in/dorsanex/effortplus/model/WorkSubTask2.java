/*
 * Holds the settings of one sub-task spec under a parent work spec, built from server JSON and
 * written to a local table as ContentValues. fromJson fills every field but localId, which only
 * setLocalId sets. toContentValues writes localId as _id when it is set, and the other thirteen
 * fields under snake_case column names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSubTask2 {
    /**
     * Local row key, written as "_id"; fromJson never sets it.
     */
    private Long localId;
    /**
     * Server id, taken from the JSON key "id".
     */
    private Long remoteId;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private String workEmpFieldSpecUniqueId;
    private Boolean canViewSubTask;
    private Boolean canAddSubTask;
    private Boolean performMandateSubTask;
    private Long createdBy;
    private Long modifiedBy;
    private String createdTime;
    private String modifiedTime;
    private String workEmpFieldSpecLabel;
    private String workSpecTitle;

    /**
     * Each permission flag comes from a key starting with "can" but is stored under a column
     * without it, e.g. canViewSubTask goes to view_sub_task.
     */
    public static WorkSubTask2 fromJson(JSONObject jsonObject, Context context) {
        WorkSubTask2 workSubTask2 =new WorkSubTask2();
        workSubTask2.remoteId = AppUtils.optLong(jsonObject,"id");
        workSubTask2.parentWorkSpecId=AppUtils.optLong(jsonObject,"parentWorkSpecId");
        workSubTask2.workProcessSubTaskSpecId=AppUtils.optLong(jsonObject,"workProcessSubTaskSpecId");
        workSubTask2.workEmpFieldSpecUniqueId=AppUtils.optString(jsonObject,"workEmpFieldSpecUniqueId");
        workSubTask2.canViewSubTask=AppUtils.optBoolean(jsonObject,"canViewSubTask");
        workSubTask2.canAddSubTask=AppUtils.optBoolean(jsonObject,"canAddSubTask");
        workSubTask2.performMandateSubTask=AppUtils.optBoolean(jsonObject,"performMandateSubTask");
        workSubTask2.createdBy=AppUtils.optLong(jsonObject,"createdBy");
        workSubTask2.modifiedBy=AppUtils.optLong(jsonObject,"modifiedBy");
        // Times are copied as raw strings; neither here nor in toContentValues are they parsed
        // into dates.
        workSubTask2.createdTime=AppUtils.optString(jsonObject,"createdTime");
        workSubTask2.modifiedTime=AppUtils.optString(jsonObject,"modifiedTime");
        workSubTask2.workEmpFieldSpecLabel=AppUtils.optString(jsonObject,"workEmpFieldSpecLabel");
        workSubTask2.workSpecTitle=AppUtils.optString(jsonObject,"workSpecTitle");
        return workSubTask2;
    }

    /**
     * Fills the given ContentValues or a new one. Since _id is written only when localId is set,
     * drop any earlier _id before reusing one for another row.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values==null){
            values = new ContentValues();
        }

        Long localId= this.localId;
        if (localId !=null){
            values.put("_id",localId);
        }

        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "parent_work_spec_id", parentWorkSpecId);
        AppUtils.putLong(values, "work_process_sub_task_spec_id", workProcessSubTaskSpecId);
        AppUtils.putString(values, "work_emp_field_spec_unique_id", workEmpFieldSpecUniqueId);
        AppUtils.putBoolean(values, "view_sub_task", canViewSubTask);
        AppUtils.putBoolean(values, "add_sub_task", canAddSubTask);
        AppUtils.putBoolean(values, "perform_mandate_sub_task", performMandateSubTask);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putString(values, "created_time", createdTime);
        AppUtils.putString(values, "modified_time", modifiedTime);
        AppUtils.putString(values, "work_emp_field_spec_label", workEmpFieldSpecLabel);
        AppUtils.putString(values, "work_spec_title", workSpecTitle);
        return values;
    }

    public Long getParentWorkSpecId() {
        return parentWorkSpecId;
    }

    public String getWorkEmpFieldSpecUniqueId() {
        return workEmpFieldSpecUniqueId;
    }

    public Long getWorkProcessSubTaskSpecId() {
        return workProcessSubTaskSpecId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        // Labels say viewSubTask and addSubTask, matching the columns rather than the fields, and
        // the prefix is "WorkSubTask"; workEmpFieldSpecLabel and workSpecTitle are not printed.
        return "WorkSubTask{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", parentWorkSpecId=" + parentWorkSpecId +
                ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
                ", workEmpFieldSpecUniqueId=" + workEmpFieldSpecUniqueId +
                ", viewSubTask='" + canViewSubTask + '\'' +
                ", addSubTask='" + canAddSubTask + '\'' +
                ", performMandateSubTask='" + performMandateSubTask + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", createdTime=" + createdTime +
                ", modifiedTime='" + modifiedTime + '\'' +
                '}';
    }
}
