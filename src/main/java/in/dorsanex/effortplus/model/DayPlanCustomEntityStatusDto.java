/*
 * Holds the completion state of one custom entity within one local day plan: the completed flag,
 * when it was completed, and when the status last changed. fromJson turns the server's remote
 * customEntityId into a local id through CustomEntityDao. It then reuses the stored status that
 * DayPlanEntityStatusDao finds for that day plan and entity, and overwrites its fields. toJson
 * does the reverse mapping and sends the remote entity id. toContentValues stores only local ids,
 * and fromCursor reads them back from columns 1 to 5.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.DayPlanEntityStatusDao;
import java.text.ParseException;
import lombok.SneakyThrows;

public class DayPlanCustomEntityStatusDto implements Serializable {

    private Long localDayPlanId;
    private Long localCustomEntityId;
    private Boolean completed;
    private Date completedTime;
    private Date customEntityStatusModifiedTime;

    @SneakyThrows(ParseException.class)
    public static DayPlanCustomEntityStatusDto fromJson(JSONObject json, Context context, Long localDayPlanId) throws JSONException {
        CustomEntityDao instance = CustomEntityDao.getInstance(context);
        // optLong yields 0 when "customEntityId" is missing or not a number, so the lookup then
        // runs with remote id 0; a null result means no local entity matched.
        Long localEntityId = instance.getLocalIdByRemoteId(json.optLong("customEntityId"));
        DayPlanEntityStatusDao dayPlanEntityStatusDao = DayPlanEntityStatusDao.getInstance(context);

        DayPlanCustomEntityStatusDto dayPlanEntityStatus = null;
        // The stored status is looked up only when both local ids are known; otherwise a fresh
        // object is filled.
        if (localDayPlanId != null && localEntityId != null) {
            dayPlanEntityStatus = dayPlanEntityStatusDao.findByDayPlanAndEntity(localDayPlanId, localEntityId);
        }

        if (dayPlanEntityStatus == null) {
            dayPlanEntityStatus = new DayPlanCustomEntityStatusDto();
        }
        // Both ids are set even on a stored object, so a null localEntityId from the lookup
        // replaces the stored one.
        dayPlanEntityStatus.localDayPlanId = localDayPlanId;
        dayPlanEntityStatus.localCustomEntityId = localEntityId;
        // optBoolean gives false when "completed" is absent, so a missing flag becomes false
        // rather than null.
        dayPlanEntityStatus.completed = json.optBoolean("completed");
        // isNull is true for both a missing key and JSON null, and in either case the current time
        // is used, so after fromJson the modified time is always set.
        if (!json.isNull("modifiedTime")) {
            dayPlanEntityStatus.customEntityStatusModifiedTime = DateParser.parse(json.getString("modifiedTime"));
        } else {
            dayPlanEntityStatus.customEntityStatusModifiedTime = new Date();
        }
        // completedTime is assigned only when the server sends one, so a stored object keeps its
        // earlier value otherwise.
        if (!json.isNull("completedTime")) {
            dayPlanEntityStatus.completedTime = DateParser.parse(json.getString("completedTime"));
        }
        return dayPlanEntityStatus;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) cv = new ContentValues();
        AppUtils.putLong(cv, "local_dayplan_id", localDayPlanId);
        AppUtils.putLong(cv, "local_custom_entity_id", localCustomEntityId);
        // fromCursor reads this column as a string and runs it through Boolean.parseBoolean, so
        // only the text "true" (in any case) comes back as true.
        AppUtils.putBoolean(cv, "completed", completed);
        AppUtils.putDate(cv, "completed_time", completedTime);
        AppUtils.putDate(cv, "completed_status_modifiedtime", customEntityStatusModifiedTime);
        return cv;
    }

    /**
     * completed and completedTime are left out when null, while the entity id and modified time
     * are always handed to the putJson helpers.
     */
    public JSONObject toJson(Context context) {

        JSONObject json = new JSONObject();
        try {
            CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);

            // The remote id is looked up on every call; for example, if local entity 12 maps to
            // server entity 340, "customEntityId" is sent as 340.
            Long remoteCustomEntityId = customEntityDao.getRemoteId(localCustomEntityId);

            if (completed != null) AppUtils.putJsonBoolean(json, "completed", completed);
            if (completedTime != null) AppUtils.putJsonDate(json, "completedTime", completedTime);
            AppUtils.putJsonLong(json, "customEntityId", remoteCustomEntityId);
            AppUtils.putJsonDate(json, "modifiedTime", customEntityStatusModifiedTime);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public Long getLocalCustomEntityId() {
        return localCustomEntityId;
    }

    public Long getLocalDayPlanId() {
        return localDayPlanId;
    }

    /**
     * Column 0 is skipped, and the day plan id, entity id, flag and the two times are read from
     * columns 1 to 5.
     */
    public void fromCursor(Cursor c) {
        localDayPlanId = (c.isNull(1) ? null : c.getLong(1));
        localCustomEntityId = (c.isNull(2) ? null : c.getLong(2));
        completed = (c.isNull(3) ? null : Boolean.parseBoolean(c.getString(3)));
        completedTime = (c.isNull(4) ? null : DateUtils2.parseDate(c.getString(4)));
        customEntityStatusModifiedTime = (c.isNull(5) ? null : DateUtils2.parseDate(c.getString(5)));
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public void setCustomEntityStatusModifiedTime(Date customEntityStatusModifiedTime) {
        this.customEntityStatusModifiedTime = customEntityStatusModifiedTime;
    }

    public void setLocalCustomEntityId(Long localCustomEntityId) {
        this.localCustomEntityId = localCustomEntityId;
    }

    public void setLocalDayPlanId(Long localDayPlanId) {
        this.localDayPlanId = localDayPlanId;
    }

    @Override
    public String toString() {
        return "DayPlanCustomEntityStatus{" +
                "localDayPlanId=" + localDayPlanId +
                ", localCustomEntityId=" + localCustomEntityId +
                ", completed=" + completed +
                ", completedTime=" + completedTime +
                ", customEntityStatusModifiedTime=" + customEntityStatusModifiedTime +
                '}';
    }
}
