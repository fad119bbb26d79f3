/*
 * Converts a work form auto-fill spec between a server JSON object, a ContentValues row and a
 * Cursor row. The server's workFormAutoFillId becomes the row's _id and is read back from column
 * 0. Three Boolean flags are written with AppUtils.putBoolean, and fromCursor reads them back by
 * parsing the column text with Boolean.parseBoolean. The read order is _id, form_spec_unique_id,
 * enable, action_spec_id, section_auto_fill, deleted, which matches the order of the writes.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillSpecDto implements Serializable {

    private Long workFormAutoFillId;
    private String formSpecUniqueId;
    private Boolean enable;
    private Long workActionSpecId;
    private Boolean sectionAutoFill;
    private Boolean deleted;

    /**
     * Any of the three Boolean fields may end up null if AppUtils.getBoolean returns null for its
     * key.
     */
    public static WorkFormAutoFillSpecDto fromJson(JSONObject json, Context context) {
        WorkFormAutoFillSpecDto workFormAutoFillSpecDto = new WorkFormAutoFillSpecDto();
        workFormAutoFillSpecDto.workFormAutoFillId = AppUtils.getLong(json, "workFormAutoFillId");
        workFormAutoFillSpecDto.formSpecUniqueId = AppUtils.getString(json, "formSpecUniqueId");
        workFormAutoFillSpecDto.enable = AppUtils.getBoolean(json, "enable");
        workFormAutoFillSpecDto.workActionSpecId = AppUtils.getLong(json, "workActionSpecId");
        workFormAutoFillSpecDto.sectionAutoFill = AppUtils.getBoolean(json, "sectionAutoFill");
        workFormAutoFillSpecDto.deleted = AppUtils.getBoolean(json, "deleted");
        return workFormAutoFillSpecDto;
    }

    public Long getWorkFormAutoFillId() {
        return workFormAutoFillId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public ContentValues toContentValues(ContentValues initialValues) {
        if (initialValues == null) {
            initialValues = new ContentValues();
        }

        if (workFormAutoFillId != null) {
            // The id goes through AppUtils.putLong here, whereas the other model classes put _id
            // directly, and it is skipped entirely when the id is null.
            AppUtils.putLong(initialValues, "_id", workFormAutoFillId);
        }
        AppUtils.putString(initialValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(initialValues, "enable", enable);
        AppUtils.putLong(initialValues, "action_spec_id", workActionSpecId);
        AppUtils.putBoolean(initialValues, "section_auto_fill", sectionAutoFill);
        AppUtils.putBoolean(initialValues, "deleted", deleted);

        return initialValues;
    }

    public void fromCursor(Cursor cursor) {
        workFormAutoFillId = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecUniqueId = cursor.getString(1);
        // Boolean.parseBoolean returns true only for the text "true", ignoring case; every other
        // text, including "1", gives false, while a NULL column gives null.
        enable = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
        workActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        // Both section_auto_fill and deleted follow the same text-parsing rule as enable.
        sectionAutoFill = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
    }

    @Override
    public String toString() {
        return "WorkFormAutoFillSpecDto [id=" + workFormAutoFillId + ", formSpecUniqueId=" + formSpecUniqueId + ", enable=" + enable + ", actionSpecId=" + workActionSpecId +
                ", sectionAutoFill=" + sectionAutoFill + ", deleted =" + deleted + "]";
    }

    /**
     * This returns the same value as getWorkFormAutoFillId, and loadFromCursor below is an alias
     * of fromCursor.
     */
    public Long getId() {
        return workFormAutoFillId;
    }

    public void loadFromCursor(Cursor cursor) {
        fromCursor(cursor);
    }
}
