/*
 * Holds one job type and converts it from server JSON and to and from the job_types table, where
 * the server's type id serves as the row id. Because the id, defaultType and deleted are
 * primitives, null JSON values for them fall back to 0 and false, while hasFollowUpJob and
 * followUpTypeId stay nullable. checked never comes from JSON; it is kept only in the table and
 * changed through setChecked.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * A job type, stored in job_types. Types order by id, so two lists of the same types sort alike;
 * checked is the job filter's mark on the type. Columns are read by position in the order of
 * toContentValues.
 */
public class JobType implements Serializable, Comparable<JobType> {
    private int id;
    private String name;
    private String code;
    private String description;
    private boolean defaultType;
    private Boolean hasFollowUpJob;
    private Integer followUpTypeId;
    private boolean deleted;
    private boolean checked;

    public static JobType fromJson(JSONObject jsonObject, Context context) {
        JobType jobType = new JobType();
        Integer id = AppUtils.optInteger(jsonObject, "jobTypeId");
        // A JSON object without a jobTypeId gives id 0.
        jobType.id = id == null ? 0 : id;
        jobType.name = AppUtils.optString(jsonObject, "name");
        jobType.code = AppUtils.optString(jsonObject, "code");
        jobType.description = AppUtils.optString(jsonObject, "description");
        Boolean defaultType = AppUtils.optBoolean(jsonObject, "defaultType");
        jobType.defaultType = defaultType != null && defaultType;
        jobType.hasFollowUpJob = AppUtils.optBoolean(jsonObject, "hasFollowUpJob");
        jobType.followUpTypeId = AppUtils.optInteger(jsonObject, "followUpJobTypeId");
        Boolean deleted = AppUtils.optBoolean(jsonObject, "deleted");
        jobType.deleted = deleted != null && deleted;
        return jobType;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // The id is a primitive, so _id is always written, unlike Job, which writes it only when
        // its local id is set.
        values.put("_id", id);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "code", code);
        AppUtils.putString(values, "description", description);
        AppUtils.putBoolean(values, "default_type", defaultType);
        AppUtils.putBoolean(values, "has_follow_up_job", hasFollowUpJob);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "checked", checked);
        AppUtils.putInteger(values, "follow_up_type_id", followUpTypeId);
        return values;
    }

    /**
     * Reads columns 0 to 8 by index. The three primitive flags use Boolean.parseBoolean, which
     * gives false for null or for any text other than "true" in any case, so a NULL column reads
     * as false; hasFollowUpJob and followUpTypeId check isNull and keep NULL as null.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        code = cursor.getString(2);
        description = cursor.getString(3);
        defaultType = Boolean.parseBoolean(cursor.getString(4));
        hasFollowUpJob = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        deleted = Boolean.parseBoolean(cursor.getString(6));
        checked = Boolean.parseBoolean(cursor.getString(7));
        followUpTypeId = cursor.isNull(8) ? null : cursor.getInt(8);
    }

    @Override
    public int compareTo(JobType other) {
        // Compares the ids directly rather than subtracting them, so no int overflow can flip the
        // sign; ids 3 and 7 give -1, and 7 and 7 give 0.
        return id < other.id ? -1 : id == other.id ? 0 : 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean getDefaultType() {
        return defaultType;
    }

    public Boolean getHasFollowUpJob() {
        return hasFollowUpJob;
    }

    /** The type that a follow-up job of a job of this type gets. */
    public Integer getFollowUpTypeId() {
        return followUpTypeId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
