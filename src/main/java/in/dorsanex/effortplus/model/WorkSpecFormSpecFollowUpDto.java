/*
 * Records a follow-up link between a form spec and a work form spec, naming a date field spec and
 * whether follow-up is enabled. It moves between JSON through fromJson, column values through
 * toContentValues, and a cursor row through readFromCursor. readFromCursor expects _id,
 * form_spec_unique_id, work_form_spec_unique_id, date_field_spec_unique_id and enable at indexes 0
 * to 4, the same order toContentValues writes.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecFormSpecFollowUpDto implements Serializable {

    static public WorkSpecFormSpecFollowUpDto fromJson(JSONObject json, Context context) {
        WorkSpecFormSpecFollowUpDto workSpecFormSpecFollowUpDto = new WorkSpecFormSpecFollowUpDto();
        // The record id comes from the workSpecFormSpecFollowUpId key, and toContentValues later
        // writes it as _id.
        workSpecFormSpecFollowUpDto.recordId = AppUtils.optLong(json, "workSpecFormSpecFollowUpId");
        workSpecFormSpecFollowUpDto.formSpecUniqueId = AppUtils.optString(json, "formSpecUniqueId");
        workSpecFormSpecFollowUpDto.workFormSpecUniqueId = AppUtils.optString(json, "workFormSpecUniqueId");
        workSpecFormSpecFollowUpDto.dateFieldSpecUniqueId = AppUtils.optString(json, "dateFieldSpecUniqueId");
        // The enabled flag is read from the workFormFollowUp key, not from a key named enabled.
        workSpecFormSpecFollowUpDto.enabled = AppUtils.optBoolean(json, "workFormFollowUp");
        return workSpecFormSpecFollowUpDto;
    }

    private String dateFieldSpecUniqueId;
    private Boolean enabled;
    private String formSpecUniqueId;
    private Long recordId;
    private String workFormSpecUniqueId;

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id is written only when the record has an id, so a record without one carries no _id
        // entry.
        if (recordId != null) {
            AppUtils.putLong(values, "_id", recordId);
        }
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(values, "work_form_spec_unique_id", workFormSpecUniqueId);
        AppUtils.putString(values, "date_field_spec_unique_id", dateFieldSpecUniqueId);
        // The flag's column is named enable, and readFromCursor reads it back at index 4.
        AppUtils.putBoolean(values, "enable", enabled);
        return values;
    }

    public String getDateFieldSpecUniqueId() {
        return dateFieldSpecUniqueId;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void readFromCursor(Cursor cursor) {
        // The id column is checked with isNull first, so SQL NULL stays null instead of being read
        // as a number.
        recordId = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecUniqueId = cursor.getString(1);
        workFormSpecUniqueId = cursor.getString(2);
        dateFieldSpecUniqueId = cursor.getString(3);
        // Read as text with Boolean.parseBoolean: only "true" in any letter case gives true, other
        // text gives false, and NULL keeps the flag null.
        enabled = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
    }

    @Override
    public String toString() {
        return "WorkSpecFormSpecFollowUpDto [id=" + recordId + ", formSpecUniqueId="
                + formSpecUniqueId + ", workFormSpecUniqueId="
                + workFormSpecUniqueId + ", dateFieldSpecUniqueId="
                + dateFieldSpecUniqueId + ", enable=" + enabled + "]";
    }
}
