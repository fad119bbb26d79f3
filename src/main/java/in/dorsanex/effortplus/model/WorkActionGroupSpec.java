/*
 * Holds a group of work actions that belongs to one work spec, with a name, a display order,
 * timestamps and a deleted flag. fromJson builds it from server JSON, and objects built this way
 * always start as not deleted. toContentValues writes a row with columns in the order id, name,
 * work spec id, created, modified, deleted, display order, and readFromCursor reads that same
 * layout back.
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
import java.text.ParseException;
import lombok.SneakyThrows;

@SuppressWarnings("serial")
public class WorkActionGroupSpec implements Serializable {
    public static final Long DEFAULT_GROUP_ID = Long.valueOf(-100);
    private Long groupId;
    private String groupName;
    private Long workSpecId;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean deleted;
    private Integer displayOrder;


    /**
     * SneakyThrows lets a ParseException from DateParser escape without being declared, while
     * JSONException stays declared. isNull is true for both a missing key and a JSON null, so a
     * timestamp is parsed only when it is actually present; otherwise the field stays null instead
     * of getString failing.
     */
    @SneakyThrows(ParseException.class)
    public static WorkActionGroupSpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkActionGroupSpec dto = new WorkActionGroupSpec();
        dto.groupId = AppUtils.optLong(jsonObject, "groupId");
        dto.groupName = AppUtils.optString(jsonObject, "groupName");
        dto.workSpecId = AppUtils.optLong(jsonObject, "workSpecId");
        if (!jsonObject.isNull("createdTime")) {
            dto.createdTime = DateParser.parse(jsonObject.getString("createdTime"));
        }
        if (!jsonObject.isNull("modifiedTime")) {
            dto.modifiedTime = DateParser.parse(jsonObject.getString("modifiedTime"));
        }
        // deleted is set to false whatever the payload holds; no JSON key is read for it.
        dto.deleted = Boolean.FALSE;
        dto.displayOrder = AppUtils.optInteger(jsonObject, "displayOrder");
        return dto;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();

        AppUtils.putLong(values, "_id", groupId);
        AppUtils.putString(values, "group_name", groupName);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putInteger(values, "display_order", displayOrder);

        return values;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Reads seven columns by position from the current row, but not in straight order. Any change
     * to the column layout must keep the index arithmetic below in step.
     */
    public void readFromCursor(Cursor cursor) {
        int index = 0;

        groupId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        // work spec id is in column 2, group name in column 1
        workSpecId = cursor.isNull(++index) ? null : cursor.getLong(index);
        // The pre-increment moved index to 2 for workSpecId, so stepping back to 1 picks up the
        // group name next.
        index--;

        groupName = cursor.getString(index);
        // Jumps from 1 past the already-read column 2 to column 3. From here the columns run 3 to
        // 6 as created time, modified time, deleted and display order.
        index += 2;

        createdTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;

        modifiedTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;

        deleted = cursor.isNull(index) ? null : Boolean.parseBoolean(cursor.getString(index));
        index++;

        displayOrder = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
    }


    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkActionGroupSpec{");
        sb.append("id=").append(groupId);
        sb.append(", name='").append(groupName).append('\'');
        sb.append(", workSpecId=").append(workSpecId);
        sb.append(", serverCreationTime=").append(createdTime);
        sb.append(", serverModificationTime=").append(modifiedTime);
        sb.append(", deleted=").append(deleted);
        sb.append(", displayOrder=").append(displayOrder);
        sb.append('}');
        return sb.toString();
    }

    public Long getId() {
        return groupId;
    }

    public String getName() {
        return groupName;
    }
}
