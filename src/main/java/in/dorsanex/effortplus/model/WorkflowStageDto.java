/*
 * Holds one workflow stage, with its id, name, owning workflow id and deleted flag. It is parsed
 * from JSON by fromJson, written as column values by toContentValues and reloaded from a row by
 * fillFromCursor. The stage id serves as the row's _id, so the same stage maps to the same row key
 * each time.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkflowStageDto implements Serializable {

    private Long stageId;
    private String stageName;
    private Long workflowId;
    private Boolean deleted;


    public static WorkflowStageDto fromJson(JSONObject jsonObject, Context context) {
        WorkflowStageDto workflowStageDto = new WorkflowStageDto();
        workflowStageDto.stageId = AppUtils.optLong(jsonObject, "stageId");
        workflowStageDto.stageName = AppUtils.optString(jsonObject, "stageName");
        workflowStageDto.workflowId = AppUtils.optLong(jsonObject, "workflowId");
        workflowStageDto.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        return workflowStageDto;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // The stage id is written as the row key every time, even when it is null.
        AppUtils.putLong(contentValues, "_id", stageId);
        AppUtils.putLong(contentValues, "work_flow_id", workflowId);
        AppUtils.putString(contentValues, "stage_name", stageName);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        return contentValues;
    }

    public Long getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }

    /**
     * Column order expected: 0 _id, 1 work_flow_id, 2 stage_name, 3 deleted.
     */
    public void fillFromCursor(Cursor cursor) {
        stageId = cursor.isNull(0) ? null : cursor.getLong(0);
        stageName = cursor.getString(2);
        workflowId = cursor.isNull(1) ? null : cursor.getLong(1);
        // The deleted flag is stored as text, and Boolean.parseBoolean reads only "true", in any
        // case, as true; a non-null value such as "1" becomes false.
        deleted = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
    }
}
