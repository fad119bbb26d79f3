/*
 * Converts customer filter label records between three forms: a server JSON object, a
 * ContentValues row for writing, and a Cursor row for reading. fromJson builds a fresh instance
 * from the JSON keys. toContentValues writes the fields under snake_case columns, except the two
 * unique-id columns, which keep their camelCase names. fromCursor reads the fields back by column
 * position, so any query feeding it must select the columns in that order. localId never comes
 * from JSON; it is set only by setLocalId or fromCursor, and getContentValues and load simply
 * delegate to the write and read methods.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class CustomerFilterLabels implements Serializable {

    private Long localId;
    private Long companyId;
    private Integer visible;
    private Integer displayOrder;
    private Date createdTime;
    private Date modifiedTime;
    private String filterLabel;
    private Integer labelType;
    /**
     * Unlike the boxed fields, filterId is a primitive and cannot hold null, so a missing value is
     * represented as 0.
     */
    private long filterId;
    private String formSpecUniqueId;
    private String fieldSpecUniqueId;

    public CustomerFilterLabels() {
    }

    public static CustomerFilterLabels fromJson(JSONObject json, Context context) {
        // A null payload yields null rather than an empty object, so callers must check the
        // result.
        if(json == null){
            return null;
        }
        CustomerFilterLabels customerFilterLabels = new CustomerFilterLabels();
        customerFilterLabels.companyId = AppUtils.getLong(json, "companyId");
        customerFilterLabels.visible = AppUtils.getInteger(json, "visible");
        customerFilterLabels.displayOrder = AppUtils.getInteger(json, "displayOrder");
        customerFilterLabels.createdTime = AppUtils.getDate(json, "createdTime");
        customerFilterLabels.modifiedTime = AppUtils.getDate(json, "modifiedTime");
        customerFilterLabels.filterLabel = AppUtils.getString(json, "filterLabel");
        customerFilterLabels.labelType = AppUtils.getInteger(json, "labelType");
        customerFilterLabels.filterId = AppUtils.getLong(json, "filterId");
        customerFilterLabels.fieldSpecUniqueId = AppUtils.getString(json, "fieldSpecUniqueId");
        customerFilterLabels.formSpecUniqueId = AppUtils.getString(json, "formSpecUniqueId");

        return customerFilterLabels;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long id) {
        this.localId = id;
    }

    public Integer getVisible() {
        return visible;
    }

    public Integer getLabelType() {
        return labelType;
    }

    public long getFilterId() {
        return filterId;
    }

    public ContentValues toContentValues(ContentValues initialValues) {
        // When a ContentValues is passed in, the columns are added to it, which lets a caller
        // merge them with values it already set.
        if (initialValues == null) {
            initialValues = new ContentValues();
        }

        // The _id entry is written only for an object that already has a local id, such as one
        // loaded through fromCursor, so a freshly parsed label carries no key.
        if (localId != null) {
            initialValues.put("_id", localId);
        }

        AppUtils.putLong(initialValues, "company_id", companyId);
        AppUtils.putInteger(initialValues, "visible", visible);
        AppUtils.putInteger(initialValues, "display_order", displayOrder);
        AppUtils.putDate(initialValues, "created_time", createdTime);
        AppUtils.putDate(initialValues, "modified_time", modifiedTime);
        AppUtils.putString(initialValues, "filter_label", filterLabel);
        AppUtils.putInteger(initialValues, "label_type", labelType);
        AppUtils.putLong(initialValues, "filter_id", filterId);
        AppUtils.putString(initialValues, "fieldSpecUniqueId", fieldSpecUniqueId);
        AppUtils.putString(initialValues, "formSpecUniqueId", formSpecUniqueId);

        return initialValues;
    }

    public void fromCursor(Cursor cursor) {
        // Reads are positional: index 0 is _id, 1 company_id, 2 visible, 3 display_order, 4 and 5
        // the two times, 6 filter_label, 7 label_type, 8 filter_id, 9 fieldSpecUniqueId and 10
        // formSpecUniqueId, matching the order toContentValues uses. A projection in any other
        // order would silently put values into the wrong fields.
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.companyId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.visible = cursor.isNull(2) ? null : cursor.getInt(2);
        this.displayOrder = cursor.isNull(3) ? null : cursor.getInt(3);
        // Dates come back as text and are parsed with DateUtils2.parse, so the stored text must be
        // in a form that parser accepts.
        this.createdTime = cursor.isNull(4) ? null : DateUtils2.parse(cursor.getString(4));
        this.modifiedTime = cursor.isNull(5) ? null : DateUtils2.parse(cursor.getString(5));
        this.filterLabel = cursor.isNull(6) ? null : cursor.getString(6);
        this.labelType = cursor.isNull(7) ? null : cursor.getInt(7);
        // A NULL filter_id becomes 0L because the field is a primitive long.
        this.filterId = cursor.isNull(8) ? 0L : cursor.getLong(8);
        this.fieldSpecUniqueId = cursor.isNull(9) ? null : cursor.getString(9);
        this.formSpecUniqueId = cursor.isNull(10) ? null : cursor.getString(10);
    }

    @Override
    public String toString() {
        return "CustomerFilterLabels{" +
                "companyId=" + companyId +
                ", visible=" + visible +
                ", displayOrder=" + displayOrder +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", filterLabel='" + filterLabel + '\'' +
                ", labelType=" + labelType +
                ", filterId=" + filterId +
                ", localId=" + localId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                '}';
    }

    /**
     * This is an alias of toContentValues with identical behaviour, and load below is likewise an
     * alias of fromCursor.
     */
    public ContentValues getContentValues(ContentValues initialValues) {
        return toContentValues(initialValues);
    }

    public void load(Cursor cursor) {
        fromCursor(cursor);
    }
}
