/*
 * Carries one record of six Long ids from a server JSON object into a ContentValues row. The ids
 * are the record's own, the work spec's, a work action spec's, another action spec's, the
 * creator's and the modifier's. Each key is copied one-to-one to a snake_case column, and nothing
 * here validates or links the ids.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.optLong;
import static in.dorsanex.effortplus.AppUtils.putLong;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

public class WorkActionSpecVisibility implements Serializable {
    private Long id;
    private Long workSpecId;
    private Long workActionSpecId;
    private Long otherActionSpecId;
    private Long createdBy;
    private Long modifiedBy;

    /**
     * Reads every key through optLong, so this method declares no JSONException. The Context
     * argument is not used.
     */
    public static WorkActionSpecVisibility fromJson(JSONObject dto, Context context) {
        WorkActionSpecVisibility workActionSpecVisibilitySpecs = new WorkActionSpecVisibility();
        workActionSpecVisibilitySpecs.id = optLong(dto, "id");
        workActionSpecVisibilitySpecs.workSpecId = optLong(dto, "workSpecId");
        workActionSpecVisibilitySpecs.workActionSpecId = optLong(dto, "workActionSpecId");
        workActionSpecVisibilitySpecs.otherActionSpecId = optLong(dto, "otherActionSpecId");
        workActionSpecVisibilitySpecs.createdBy = optLong(dto, "createdBy");
        workActionSpecVisibilitySpecs.modifiedBy = optLong(dto, "modifiedBy");
        return workActionSpecVisibilitySpecs;
    }

    /**
     * Unlike CustomerFieldConfig and SectionSpec, _id is handed to putLong even when id is null,
     * so how a null id is stored rests on that helper. A supplied ContentValues is filled in place
     * and returned, and null is replaced by a new instance.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();
        putLong(cv, "_id", id);
        putLong(cv, "work_spec_id", workSpecId);
        putLong(cv, "work_action_spec_id", workActionSpecId);
        putLong(cv, "other_action_spec_id", otherActionSpecId);
        putLong(cv, "created_by", createdBy);
        putLong(cv, "modified_by", modifiedBy);
        return cv;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkActionSpecVisibilitySpecsDto{" +
                "id=" + id +
                ", workSpecId=" + workSpecId +
                ", workActionSpecId=" + workActionSpecId +
                ", otherActionSpecId=" + otherActionSpecId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                '}';
    }
}
