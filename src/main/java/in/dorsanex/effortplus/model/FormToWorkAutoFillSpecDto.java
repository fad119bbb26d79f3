/*
 * Links a form spec, named by its unique id, to a work action spec, with an enable flag. fromJson
 * reads the server object, toContentValues stores it, and fromCursor reads the row back by column
 * position. The server keys differ from the fields: "workActionFormSpecUniqueId" fills
 * formSpecUniqueId and "workActionSpecId" fills actionSpecId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormToWorkAutoFillSpecDto implements Serializable {

    private Long formToWorkAutoFillId;
    private String formSpecUniqueId;
    private Boolean enable;
    private Long actionSpecId;

    /**
     * There is no null check here: json goes straight to the AppUtils read helpers.
     */
    public static FormToWorkAutoFillSpecDto fromJson(JSONObject json, Context context) {
        FormToWorkAutoFillSpecDto formToWorkAutoFillSpecDto = new FormToWorkAutoFillSpecDto();
        formToWorkAutoFillSpecDto.formToWorkAutoFillId = AppUtils.readLong(json, "formToWorkAutoFillId");
        formToWorkAutoFillSpecDto.formSpecUniqueId = AppUtils.readString(json, "workActionFormSpecUniqueId");
        formToWorkAutoFillSpecDto.enable = AppUtils.readBoolean(json, "enable");
        formToWorkAutoFillSpecDto.actionSpecId = AppUtils.readLong(json, "workActionSpecId");
        return formToWorkAutoFillSpecDto;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) cv = new ContentValues();
        // The server's formToWorkAutoFillId is used as the local "_id", so the row's local and
        // server ids are the same; it is put only when present.
        if (formToWorkAutoFillId != null) AppUtils.putLong(cv, "_id", formToWorkAutoFillId);
        AppUtils.putString(cv, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(cv, "enable", enable);
        AppUtils.putLong(cv, "action_spec_id", actionSpecId);
        return cv;
    }

    public Boolean getEnable() {
        return enable;
    }

    public Long getFormToWorkAutoFillId() {
        return formToWorkAutoFillId;
    }

    public void fromCursor(Cursor c) {
        this.formToWorkAutoFillId = (c.isNull(0) ? null: c.getLong(0));
        // Read without an isNull check; Android's SQLite cursor returns null for a NULL text
        // column.
        this.formSpecUniqueId = c.getString(1);
        // The enable flag is stored as text and parsed with Boolean.parseBoolean, so only "true"
        // (in any case) reads back as true.
        this.enable = (c.isNull(2) ? null :Boolean.parseBoolean(c.getString(2)));
        this.actionSpecId =(c.isNull(3) ? null: c.getLong(3));
    }

    @Override
    public String toString() {
        return "FormToWorkAutoFillSpecDto [id=" + formToWorkAutoFillId + ", formSpecUniqueId=" + formSpecUniqueId + ", enable=" + enable
                + ", actionSpecId=" + actionSpecId + "]";
    }

}
