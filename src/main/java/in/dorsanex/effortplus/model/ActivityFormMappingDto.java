/*
 * Holds one link between an activity and a form spec, built from a JSON object by fromJson and
 * turned into database column values by toContentValues. fromJson fills only id, activityId,
 * formSpecUniqueId and mapped. The two timestamps have no setter and are not read from JSON, so
 * within this class they are only passed on to toContentValues as they stand.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class ActivityFormMappingDto implements Serializable {

    private Long id;
    private Long activityId;
    private String formSpecUniqueId;
    private Boolean mapped;
    private Date createdTime;
    private Date modifiedTime;

    public Long getActivityId() {
        return activityId;
    }

    public static ActivityFormMappingDto fromJson(JSONObject jsonObject, Context context) {
        ActivityFormMappingDto activityFormMappingDto = new ActivityFormMappingDto();
        activityFormMappingDto.id = AppUtils.optLong(jsonObject, "id");
        activityFormMappingDto.activityId = AppUtils.optLong(jsonObject, "activityId");
        activityFormMappingDto.formSpecUniqueId = AppUtils.optString(jsonObject, "formSpecUniqueId");
        activityFormMappingDto.mapped = AppUtils.optBoolean(jsonObject, "mapped");
        return activityFormMappingDto;
    }

    /**
     * Writes into the caller's ContentValues when one is given, so other values already in it
     * stay; otherwise it starts a new one. The id always goes under the _id key here, whether or
     * not it is null, and both timestamps go through AppUtils.putDate.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "activity_id", activityId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(values, "is_mapped", mapped);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

}
