package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Maps a field of a follow-up work's form to a field of the form it follows up, by unique ids;
 * stored in follow_up_work_form_field_mappngs. The source is the form's field, the target the
 * work's. Columns are read by position in the order of toContentValues.
 */
public class FieldSpec2 implements Serializable {
    private Long id;
    private Long followUpId;
    private String workFieldSpecUniqueId;
    private String formFieldSpecUniqueId;
    /** Whether the form field stays editable once the work value is copied in; as the server sends it. */
    private Integer editable;

    public static FieldSpec2 fromJson(JSONObject jsonObject, Context context) {
        FieldSpec2 fieldSpec2 = new FieldSpec2();
        fieldSpec2.id = AppUtils.optLong(jsonObject, "id");
        fieldSpec2.followUpId = AppUtils.optLong(jsonObject, "workSpecFormSpecFollowUpId");
        fieldSpec2.workFieldSpecUniqueId = AppUtils.optString(jsonObject, "workFieldSpecUniqueId");
        fieldSpec2.formFieldSpecUniqueId = AppUtils.optString(jsonObject, "formFieldSpecUniqueId");
        fieldSpec2.editable = AppUtils.optInteger(jsonObject, "editable");
        return fieldSpec2;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "work_spec_form_spec_follow_up_id", followUpId);
        AppUtils.putString(values, "work_field_spec_unique_id", workFieldSpecUniqueId);
        AppUtils.putString(values, "form_field_spec_unique_id", formFieldSpecUniqueId);
        AppUtils.putInteger(values, "editable", editable);
        return values;
    }

    public void readCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        followUpId = cursor.isNull(1) ? null : cursor.getLong(1);
        workFieldSpecUniqueId = cursor.getString(2);
        formFieldSpecUniqueId = cursor.getString(3);
        editable = cursor.isNull(4) ? null : cursor.getInt(4);
    }

    public Long getLocalId() {
        return id;
    }

    public String getSourceFieldUniqueId() {
        return formFieldSpecUniqueId;
    }

    public String getTargetFieldUniqueId() {
        return workFieldSpecUniqueId;
    }

    public Integer getEditable() {
        return editable;
    }
}
