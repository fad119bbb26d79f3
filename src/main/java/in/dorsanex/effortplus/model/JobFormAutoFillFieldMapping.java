/*
 * Describes how one form field is filled from a job field: fieldSpecUniqueId names the form field,
 * jobFieldId names the source, and getSourceKey turns that id into the string key used for the
 * lookup. An instance is built from server JSON by fromJson, written to the database through
 * toContentValues, and read back by position in loadFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class JobFormAutoFillFieldMapping implements Serializable {
    private Long id;
    private Long formAutoFillId;
    private String fieldSpecUniqueId;
    private Integer jobFieldId;
    private Integer fieldType;
    private Integer editable;

    public static JobFormAutoFillFieldMapping fromJson(JSONObject jo, Context context) {
        JobFormAutoFillFieldMapping dto = new JobFormAutoFillFieldMapping();
        //Map json values to dto fields
        dto.id = AppUtils.optLong(jo, JobFormAutoFillFieldMapping.JSON_ID);
        dto.formAutoFillId = AppUtils.optLong(jo, JobFormAutoFillFieldMapping.JSON_FORM_AUTO_FILL_ID);
        dto.fieldSpecUniqueId = AppUtils.optString(jo, JobFormAutoFillFieldMapping.JSON_FIELD_SPEC_UNIQUE_ID);
        dto.jobFieldId = AppUtils.optInteger(jo, JobFormAutoFillFieldMapping.JSON_JOB_FIELD_ID);
        dto.fieldType = AppUtils.optInteger(jo, JobFormAutoFillFieldMapping.JSON_FIELD_TYPE);
        // editable is filled from the pickAnother key with the plain JSONObject optInt, which
        // yields 0 when the key is absent. Unlike the boxed fields, it is therefore never null
        // after this path.
        dto.editable = jo.optInt(JobFormAutoFillFieldMapping.JSON_PICK_ANOTHER);
        return dto;
    }
    //Keys for json
    private static final String JSON_ID = "id";
    private static final String JSON_FORM_AUTO_FILL_ID = "formAutoFillId";
    private static final String JSON_FIELD_SPEC_UNIQUE_ID = "fieldSpecUniqueId";
    private static final String JSON_JOB_FIELD_ID = "jobFieldId";
    private static final String JSON_FIELD_TYPE = "fieldType";
    private static final String JSON_PICK_ANOTHER = "pickAnother";

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }

        // The _id key is left out entirely when id is null, so the row then holds only the other
        // five columns.
        if (id != null) {
            AppUtils.putLong(cv, "_id", id);
        }
        AppUtils.putLong(cv, "form_auto_fill_id", formAutoFillId);
        AppUtils.putString(cv, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putInteger(cv, "job_field_id", jobFieldId);
        AppUtils.putInteger(cv, "field_type", fieldType);
        AppUtils.putInteger(cv, "editable", editable);

        return cv;
    }

    public Integer getEditable() {
        return editable;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Long getId() {
        return id;
    }

    public Integer getJobFieldId() {
        return jobFieldId;
    }

    /**
     * Columns are read by position in the same order as the keys in toContentValues: _id,
     * form_auto_fill_id, field_spec_unique_id, job_field_id, field_type, editable. Here editable
     * comes back null from a null column, unlike in fromJson.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formAutoFillId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldSpecUniqueId = cursor.getString(2);
        jobFieldId = cursor.isNull(3) ? null : cursor.getInt(3);
        fieldType = cursor.isNull(4) ? null : cursor.getInt(4);
        editable = cursor.isNull(5) ? null : cursor.getInt(5);

    }

    @Override
    public String toString() {
        return "JobFormAutoFillFieldMappingSpecDto [id=" + id + ", formAutoFillId=" + formAutoFillId + ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", jobFieldId=" + jobFieldId + ", type=" + fieldType + ", editable=" + editable + "]";
    }

    /** The job field the value is taken from, as the key the prefill code looks it up by. */
    public String getSourceKey() {
        // A jobFieldId of 42 gives "42". A null id gives null rather than the text "null" that
        // String.valueOf would produce for a null object.
        return jobFieldId == null ? null : String.valueOf(jobFieldId);
    }
}
