/*
 * Holds one per-field setting for a work spec: the form field unique id it applies to, whether its
 * unique check is enabled, and who last modified it and when. fromJson builds it from server JSON,
 * toContentValues stores it, and fromCursor reads it back from a six-column row. The getters
 * expose the id, the work spec id and the field unique id.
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

public class WorkFieldsUniqueConfiguration implements Serializable {
    private Long id;
    private Long workSpecId;
    private String formFieldUniqueId;
    private Boolean uniqueCheckEnabled;
    private Long modifiedBy;
    private Date modifiedTime;

    /**
     * The JSON key uniqueCheck fills uniqueCheckEnabled. SneakyThrows lets a ParseException from
     * DateParser.parse escape without a throws clause, while JSONException stays declared.
     */
    @SneakyThrows(ParseException.class)
    public static WorkFieldsUniqueConfiguration fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkFieldsUniqueConfiguration pojo = new WorkFieldsUniqueConfiguration();
        pojo.id = AppUtils.readLong(jsonObject, "id");
        pojo.workSpecId = AppUtils.readLong(jsonObject, "workSpecId");
        pojo.formFieldUniqueId = AppUtils.readString(jsonObject, "formFieldUniqueId");
        pojo.uniqueCheckEnabled = AppUtils.readBoolean(jsonObject, "uniqueCheck");
        pojo.modifiedBy = AppUtils.readLong(jsonObject, "modifiedBy");

        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves modifiedTime null instead of reaching getString.
        if (!jsonObject.isNull("modifiedTime"))
            pojo.modifiedTime = DateParser.parse(jsonObject.getString("modifiedTime"));

        return pojo;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        // _id is put only when the id is known; otherwise the key is left out. modifiedTime is
        // stored under the column remote_modification_time.
        if (id != null) {
            contentValues.put("_id", id);
        }
        AppUtils.putLong(contentValues, "work_spec_id", workSpecId);
        AppUtils.putString(contentValues, "field_unique_id", formFieldUniqueId);
        AppUtils.putBoolean(contentValues, "unique_check_enabled", uniqueCheckEnabled);
        AppUtils.putLong(contentValues, "modifiedBY", modifiedBy);
        AppUtils.putDate(contentValues, "remote_modification_time", modifiedTime);
        return contentValues;
    }

    public String getFormFieldUniqueId() {
        return formFieldUniqueId;
    }

    public Long getId() {
        return id;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /**
     * Reads six columns by position in the order id, workSpecId, formFieldUniqueId,
     * uniqueCheckEnabled, modifiedBy and modifiedTime. The query must select them in that order,
     * with the cursor already on a row.
     */
    public void fromCursor(Cursor cursor) {
        int columnIndex = 0;
        this.id = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.workSpecId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.formFieldUniqueId = cursor.getString(columnIndex);
        columnIndex++;

        // The enabled flag is parsed from the column text, so only "true" in any letter case
        // yields true. Every other non-null value yields false.
        this.uniqueCheckEnabled = cursor.isNull(columnIndex) ? null : Boolean.parseBoolean(cursor.getString(columnIndex));
        columnIndex++;

        this.modifiedBy = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.modifiedTime = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
    }

    @Override
    public String toString() {
        return "WorkFieldsUniqueConfiguration{" +
                "id=" + id +
                ", workSpecId=" + workSpecId +
                ", formFieldUniqueId='" + formFieldUniqueId + '\'' +
                ", uniqueCheckEnabled=" + uniqueCheckEnabled +
                ", modifiedBy=" + modifiedBy +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
