/*
 * Holds one form group record and converts it between a server JSON object and database column
 * values. fromJson fills every field from JSON keys of the same names, and toContentValues writes
 * those fields into snake_case columns, putting the group id under _id. Within this class the
 * fields are set only by fromJson, and toString prints the group id under the label id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

public class FormsGroupingSpec implements Serializable {
    private Long groupId;
    private String groupName;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * SneakyThrows lets a ParseException from DateParser.parse leave this method without a throws
     * clause. A missing createdTime or modifiedTime key makes getString throw JSONException, so
     * both dates must be present in the JSON.
     */
    @SneakyThrows(ParseException.class)
    public static FormsGroupingSpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
        FormsGroupingSpec pojo = new FormsGroupingSpec();
        pojo.groupId = AppUtils.readLong(jsonObject, "groupId");
        pojo.groupName = AppUtils.readString(jsonObject, "groupName");
        pojo.createdBy = AppUtils.readLong(jsonObject, "createdBy");
        pojo.modifiedBy = AppUtils.readLong(jsonObject, "modifiedBy");
        pojo.createdTime = DateParser.parse(jsonObject.getString("createdTime"));
        pojo.modifiedTime = DateParser.parse(jsonObject.getString("modifiedTime"));

        return pojo;
    }

    /**
     * Fills the ContentValues the caller passes, or a new one when that is null, and returns the
     * same instance.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is put only when the group id is known; when it is null, the key is left out rather
        // than set to null.
        if (groupId != null) {
            contentValues.put("_id", groupId);
        }
        AppUtils.putString(contentValues, "group_name", groupName);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        return contentValues;
    }

    public Long getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return "FormsGroupingSpec{" +
                "id=" + groupId +
                ", groupName=" + groupName +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
