/*
 * Maps a history record between a JSON object and a ContentValues row. fromJson copies seven JSON
 * keys into the fields, and toContentValues writes them back under column names that partly differ
 * from those keys: historyId goes to _id, historyType to type and identifier to title. Only the id
 * and type have getters, and toString shows identifier under the label title.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class CustomEntityHistory implements Serializable {
    private Long historyId;
    private Long historyType;
    private Date createdTime;
    private Date modifiedTime;
    private Date startTime;
    private Date endTime;
    private String identifier;

    /**
     * Each field is filled by an AppUtils getter whose key matches the field name, so a JSON key
     * renamed by the sender must be renamed here too.
     */
    public static CustomEntityHistory fromJson(JSONObject jo, Context c) {
        CustomEntityHistory customEntityHistory = new CustomEntityHistory();
        customEntityHistory.historyId = AppUtils.getJsonLong(jo, "historyId");
        customEntityHistory.identifier = AppUtils.getJsonString(jo, "identifier");
        customEntityHistory.historyType = AppUtils.getJsonLong(jo, "historyType");
        customEntityHistory.createdTime = AppUtils.getJsonDate(jo, "createdTime");
        customEntityHistory.modifiedTime = AppUtils.getJsonDate(jo, "modifiedTime");
        customEntityHistory.startTime = AppUtils.getJsonDate(jo, "startTime");
        customEntityHistory.endTime = AppUtils.getJsonDate(jo, "endTime");

        return customEntityHistory;
    }

    /**
     * Writes into baseValues itself when one is given, so the caller's object is changed and
     * returned; a null baseValues gets a new ContentValues. Keys the caller already put in
     * baseValues under other names stay alongside these seven.
     */
    public ContentValues toContentValues(ContentValues baseValues) {
        ContentValues values = baseValues;
        if (values == null)
            values = new ContentValues();

        AppUtils.putLong(values, "_id", historyId);
        AppUtils.putLong(values, "type", historyType);
        AppUtils.putString(values, "title", identifier);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);

        return values;
    }

    public Long getHistoryId() {
        return historyId;
    }

    public Long getHistoryType() {
        return historyType;
    }

    @Override
    public String toString() {
        return "CustomEntityHistory{" +
                "historyId=" + historyId +
                ", historyType=" + historyType +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", title='" + identifier + '\'' +
                '}';
    }
}
