/*
 * Moves one hide-add-sub-task rule, made of four ids, between server JSON, the
 * hide_add_sub_task_configuration table and a cursor row. The row is read back by position in the
 * order toContentValues writes the values.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Hides the add-sub-task action of a work spec for an action, stored in
 * hide_add_sub_task_configuration.
 */
public class HideSubTaskConfig implements Serializable {
    private Long id;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private Long actionSpecId;

    public static HideSubTaskConfig fromJson(JSONObject jsonObject, Context context) {
        HideSubTaskConfig hideSubTaskConfig = new HideSubTaskConfig();
        hideSubTaskConfig.id = AppUtils.optLong(jsonObject, "id");
        hideSubTaskConfig.parentWorkSpecId = AppUtils.optLong(jsonObject, "parentWorkSpecId");
        hideSubTaskConfig.workProcessSubTaskSpecId = AppUtils.optLong(jsonObject, "workProcessSubTaskSpecId");
        hideSubTaskConfig.actionSpecId = AppUtils.optLong(jsonObject, "actionSpecId");
        return hideSubTaskConfig;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "parent_work_spec_id", parentWorkSpecId);
        // The column name mixes snake and camel case, and the table must use it exactly.
        AppUtils.putLong(values, "work_process_sub_task_specId", workProcessSubTaskSpecId);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        return values;
    }

    /**
     * Reads columns 0 to 3 as id, parent work spec, sub-task spec and action spec, each null when
     * its column is null.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        parentWorkSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        workProcessSubTaskSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        actionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
    }

    public Long getId() {
        return id;
    }

    /**
     * Lets a caller set the id, which toContentValues then writes as _id.
     */
    public void setId(Long id) {
        this.id = id;
    }
}
