/*
 * Holds one field label of a work spec: the item it labels, its default and custom names, display
 * order, item type and visibility, plus audit ids and times. fromJson builds it from a server
 * object, toContentValues writes it as a database row, and readFromCursor loads it back by fixed
 * column positions. Timestamps are parsed with DateParser from JSON and with DateUtils2 from the
 * database.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.optBoolean;
import static in.dorsanex.effortplus.AppUtils.optInteger;
import static in.dorsanex.effortplus.AppUtils.optLong;
import static in.dorsanex.effortplus.AppUtils.optString;
import static in.dorsanex.effortplus.AppUtils.putBoolean;
import static in.dorsanex.effortplus.AppUtils.putDate;
import static in.dorsanex.effortplus.AppUtils.putInteger;
import static in.dorsanex.effortplus.AppUtils.putLong;
import static in.dorsanex.effortplus.AppUtils.putString;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import java.text.ParseException;
import lombok.SneakyThrows;

public class WorkSpecFieldLabel implements Serializable {
    private Long id;
    private String itemId;
    private String labelName;
    private String customLabelName;
    /**
     * displayOrder and itemType are primitive ints, so they are never null and toContentValues
     * always writes a number for them.
     */
    private int displayOrder;
    private int itemType;
    private Boolean visible;
    private Long workSpecId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * id is read with getLong, so a missing or non-numeric id throws JSONException. A
     * ParseException from either date is rethrown unchecked by SneakyThrows.
     */
    @SneakyThrows(ParseException.class)
    public static WorkSpecFieldLabel fromJson(JSONObject dto, Context context) throws JSONException {
        WorkSpecFieldLabel workSpecFieldLabel = new WorkSpecFieldLabel();
        workSpecFieldLabel.id = dto.getLong("id");
        workSpecFieldLabel.itemId = optString(dto, "itemId");
        workSpecFieldLabel.labelName = optString(dto, "labelName");
        // The value comes from the key customeLabelName, spelled exactly so, and is stored in
        // custom_label_name.
        workSpecFieldLabel.customLabelName = optString(dto, "customeLabelName");
        workSpecFieldLabel.displayOrder = optInteger(dto, "displayOrder");
        workSpecFieldLabel.itemType = optInteger(dto, "itemType");
        // visible stays a Boolean so it can be absent, and readFromCursor also keeps a NULL column
        // as null.
        workSpecFieldLabel.visible = optBoolean(dto, "visible");
        workSpecFieldLabel.workSpecId = optLong(dto, "workSpecId");
        workSpecFieldLabel.createdBy = optLong(dto, "createdBy");
        workSpecFieldLabel.modifiedBy = optLong(dto, "modifiedBy");
        // An absent or null timestamp leaves its field null. A present one is parsed with
        // DateParser.
        if (!dto.isNull("createdTime")) {
            String stringDate = dto.getString("createdTime");
            Date createdTime = DateParser.parse(stringDate);
            workSpecFieldLabel.createdTime = createdTime;
        }
        if (!dto.isNull("modifiedTime")) {
            String stringDate = dto.getString("modifiedTime");
            Date modifiedTime = DateParser.parse(stringDate);
            workSpecFieldLabel.modifiedTime = modifiedTime;
        }
        return workSpecFieldLabel;
    }

    /**
     * A supplied ContentValues is filled in place and returned, and null is replaced by a new
     * instance. _id is always passed to putLong, and visible goes to the column visibility.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();

        putLong(cv, "_id", id);
        putString(cv, "item_id", itemId);
        putString(cv, "label_name", labelName);
        putString(cv, "custom_label_name", customLabelName);
        putInteger(cv, "display_order", displayOrder);
        putInteger(cv, "item_type", itemType);
        putBoolean(cv, "visibility", visible);
        putLong(cv, "work_spec_id", workSpecId);
        putLong(cv, "created_by", createdBy);
        putLong(cv, "modified_by", modifiedBy);
        putDate(cv, "created_time", createdTime);
        putDate(cv, "modified_time", modifiedTime);
        return cv;
    }

    public String getCustomLabelName() {
        return customLabelName;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public Long getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public String getLabelName() {
        return labelName;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Reads columns 0 to 11 by position, so the query must select them in the order read here.
     * Only visible and the two dates check for NULL. visible becomes true only for a
     * case-insensitive "true" text value, and the dates are parsed with DateUtils2.
     */
    public void readFromCursor(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.itemId = cursor.getString(1);
        this.labelName = cursor.getString(2);
        this.customLabelName = cursor.getString(3);
        this.displayOrder = cursor.getInt(4);
        this.itemType = cursor.getInt(5);
        this.visible = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        this.workSpecId = cursor.getLong(7);
        this.createdBy = cursor.getLong(8);
        this.modifiedBy = cursor.getLong(9);
        this.createdTime = cursor.isNull(10) ? null : DateUtils2.parse(cursor.getString(10));
        this.modifiedTime = cursor.isNull(11) ? null : DateUtils2.parse(cursor.getString(11));
    }

    @Override
    public String toString() {
        return "WorkSpecFieldLabelDto{" +
                "id=" + id +
                ", itemId='" + itemId + '\'' +
                ", labelName='" + labelName + '\'' +
                ", customLabelName='" + customLabelName + '\'' +
                ", displayOrder=" + displayOrder +
                ", itemType=" + itemType +
                ", visible=" + visible +
                ", workSpecId=" + workSpecId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
