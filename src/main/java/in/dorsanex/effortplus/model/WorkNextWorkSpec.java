/*
 * Links a work action to the work spec that follows it, carrying a link id, the action id, the
 * next spec id and a deleted flag from server JSON into ContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("serial")
public class WorkNextWorkSpec implements Serializable {

    private Long id;
    private Long actionId;
    private Long nextWorkSpecId;
    private Boolean deleted;


    public static WorkNextWorkSpec fromJson(JSONObject jobj, Context context) {
        WorkNextWorkSpec dto = new WorkNextWorkSpec();

        dto.id = AppUtils.optLong(jobj, "id");
        // The JSON key actionSpecId is stored as actionId and written to the action_id column.
        dto.actionId = AppUtils.optLong(jobj, "actionSpecId");
        dto.nextWorkSpecId = AppUtils.optLong(jobj, "nextWorkSpecId");
        // deleted keeps the Boolean exactly as optBoolean returns it. Unlike the flags in the
        // other classes, it gets no default of false, and toContentValues passes it on unchanged.
        dto.deleted = AppUtils.optBoolean(jobj, "deleted");

        return dto;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "action_id", actionId);
        AppUtils.putLong(values, "next_work_spec_id", nextWorkSpecId);
        AppUtils.putBoolean(values, "deleted", deleted);

        return values;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkNextWorkSpec [");
        sb.append("id=").append(id);
        sb.append(", actionId=").append(actionId);
        sb.append(", nextWorkSpecId=").append(nextWorkSpecId);
        sb.append(", deleted=").append(deleted);
        sb.append("]");
        return sb.toString();
    }

}
