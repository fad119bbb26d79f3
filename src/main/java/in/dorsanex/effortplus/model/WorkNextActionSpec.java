/*
 * Links one action spec to the action spec that follows it, together with a rule name, a deleted
 * flag and a repetition type, and converts that link from JSON into a database row. fromJson reads
 * six keys and falls back to 1 for repetitionType through the Utils helper. toContentValues maps
 * id to _id and the two spec ids to action_id and next_action_id.
 */
package in.dorsanex.effortplus.model;

import in.dorsanex.effortplus.AppUtils;
import static in.dorsanex.effortplus.AppUtils.getBooleanFromJson;
import static in.dorsanex.effortplus.Utils.getIntegerFromJsonOrDefault;
import static in.dorsanex.effortplus.AppUtils.getLongFromJson;
import static in.dorsanex.effortplus.AppUtils.getStringFromJson;
import static in.dorsanex.effortplus.AppUtils.putBoolean;
import static in.dorsanex.effortplus.AppUtils.putInteger;
import static in.dorsanex.effortplus.AppUtils.putLong;
import static in.dorsanex.effortplus.AppUtils.putString;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkNextActionSpec implements Serializable {
    private Long id;
    private Long actionSpecId;
    private Long nextActionSpecId;
    /**
     * Boxed Boolean, so it can hold null as well as true and false.
     */
    private Boolean deleted;
    private String ruleName;
    private Integer repetitionType;

    public static WorkNextActionSpec fromJson(JSONObject json, Context context) throws JSONException {
        WorkNextActionSpec workNextActionSpec = new WorkNextActionSpec();
        workNextActionSpec.id = getLongFromJson(json, "id");
        workNextActionSpec.actionSpecId = getLongFromJson(json, "actionSpecId");
        workNextActionSpec.nextActionSpecId = getLongFromJson(json, "nextActionSpecId");
        workNextActionSpec.deleted = getBooleanFromJson(json, "deleted");
        workNextActionSpec.ruleName = getStringFromJson(json, "ruleName");
        // The only field read with a fallback value, 1, and through Utils rather than AppUtils.
        workNextActionSpec.repetitionType = getIntegerFromJsonOrDefault(json, "repetitionType", 1);
        return workNextActionSpec;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();
        // Unlike the other model classes, _id goes through putLong with no null check of its own,
        // so a null id is passed to the helper as is.
        putLong(cv, "_id", id);
        putLong(cv, "action_id", actionSpecId);
        putLong(cv, "next_action_id", nextActionSpecId);
        putBoolean(cv, "deleted", deleted);
        putString(cv, "rule_name", ruleName);
        putInteger(cv, "repetition_type", repetitionType);
        return cv;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkNextActionSpec [" + "id=" + id + ", actionId=" + actionSpecId + ", nextActionId=" + nextActionSpecId + ", deleted=" + deleted + ", ruleName=" + ruleName + ", repetitionType=" + repetitionType + "]";
    }
}
