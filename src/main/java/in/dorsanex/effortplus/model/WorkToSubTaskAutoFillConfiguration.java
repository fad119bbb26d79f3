/*
 * Carries one work-to-sub-task auto-fill record between three forms: a server JSON object, a
 * database row written as ContentValues, and a database Cursor read back by column position.
 * fromJson builds an instance from server keys, toContentValues turns it into column values, and
 * readFromCursor refills an instance from a query result. Two ids are kept apart: remoteId comes
 * from the JSON "id", while localId is the database _ID. The copy-from and copy-to unique ids are
 * plain strings.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class WorkToSubTaskAutoFillConfiguration implements Serializable {
    private String copyFromWorkFormFieldSpecUniqueId;
    private String copyToWorkFormFieldSpecUniqueId;
    private Long subTaskWorkSpecId;

    private Long remoteId;
    private Long companyId;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private Boolean pickAnother;
    private Long createdBy;
    private Date createdTime;

    /**
     * Never filled by fromJson; only setLocalId and readFromCursor set it, so a freshly parsed
     * record has no local id until it is stored or read back.
     */
    private Long localId;

    /**
     * Returns null for a null object; otherwise each field is read by its JSON key through
     * AppUtils, and localId stays null.
     */
    public static WorkToSubTaskAutoFillConfiguration fromJson(final JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        WorkToSubTaskAutoFillConfiguration workToSubTaskAutoFillConfiguration = new WorkToSubTaskAutoFillConfiguration();

        workToSubTaskAutoFillConfiguration.remoteId = AppUtils.optLong(jsonObject, "id");
        workToSubTaskAutoFillConfiguration.companyId = AppUtils.optLong(jsonObject, "companyId");

        workToSubTaskAutoFillConfiguration.parentWorkSpecId = AppUtils.optLong(jsonObject, "parentWorkSpecId");
        workToSubTaskAutoFillConfiguration.workProcessSubTaskSpecId = AppUtils.optLong(jsonObject, "workProcessSubTaskSpecId");
        workToSubTaskAutoFillConfiguration.subTaskWorkSpecId = AppUtils.optLong(jsonObject, "subTaskWorkSpecId");

        workToSubTaskAutoFillConfiguration.copyFromWorkFormFieldSpecUniqueId = AppUtils.optString(jsonObject, "copyFromWorkFormFieldSpecUniqueId");
        workToSubTaskAutoFillConfiguration.copyToWorkFormFieldSpecUniqueId = AppUtils.optString(jsonObject, "copyToWorkFormFieldSpecUniqueId");

        workToSubTaskAutoFillConfiguration.pickAnother = AppUtils.optBoolean(jsonObject, "pickAnother");

        workToSubTaskAutoFillConfiguration.createdBy = AppUtils.optLong(jsonObject, "createdBy");
        workToSubTaskAutoFillConfiguration.createdTime = AppUtils.optDate(jsonObject, "createdTime");

        return workToSubTaskAutoFillConfiguration;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so a caller can add these
     * columns to values it has already built; keys are the table's column names.
     */
    public ContentValues toContentValues(ContentValues dbValues) {
        if (dbValues == null) {
            dbValues = new ContentValues();
        }

        // _ID is written only when a local id is known, so a record parsed from JSON produces
        // values without an _ID entry.
        if(localId != null) {
            dbValues.put(BaseColumns._ID, localId);
        }

        AppUtils.putLong(dbValues, "remote_id", remoteId);
        AppUtils.putLong(dbValues, "company_id", companyId);


        AppUtils.putLong(dbValues, "parent_work_spec_id", parentWorkSpecId);
        AppUtils.putLong(dbValues, "work_process_subTask_spec_id", workProcessSubTaskSpecId);
        AppUtils.putLong(dbValues, "subtask_work_spec_id", subTaskWorkSpecId);

        AppUtils.putString(dbValues, "copy_from_work_form_fieldSpecUniqueId", copyFromWorkFormFieldSpecUniqueId);
        AppUtils.putString(dbValues, "copy_to_work_form_fieldSpecUniqueId", copyToWorkFormFieldSpecUniqueId);

        AppUtils.putBoolean(dbValues, "pick_another", pickAnother);

        AppUtils.putLong(dbValues, "created_by", createdBy);
        AppUtils.putDate(dbValues, "created_time", createdTime);

        return dbValues;
    }

    public String getCopyFromWorkFormFieldSpecUniqueId() {
        return copyFromWorkFormFieldSpecUniqueId;
    }

    public String getCopyToWorkFormFieldSpecUniqueId() {
        return copyToWorkFormFieldSpecUniqueId;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Reads by position, not by column name, so the query's projection must list exactly this
     * order: _ID, remote id, parent work spec, process sub-task spec, sub-task work spec, company,
     * copy-from id, copy-to id, pick-another, created-by, created-time. Company sits at index 5
     * here, after the three spec ids.
     */
    public void readFromCursor(Cursor c) {
        localId = c.isNull(0) ? null : c.getLong(0);

        remoteId = c.isNull(1) ? null : c.getLong(1);

        parentWorkSpecId = c.isNull(2) ? null : c.getLong(2);
        workProcessSubTaskSpecId = c.isNull(3) ? null : c.getLong(3);
        subTaskWorkSpecId = c.isNull(4) ? null : c.getLong(4);

        companyId = c.isNull(5) ? null : c.getLong(5);

        copyFromWorkFormFieldSpecUniqueId = c.isNull(6) ? null : c.getString(6);
        copyToWorkFormFieldSpecUniqueId = c.isNull(7) ? null : c.getString(7);

        // Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
        // non-null text, such as "1", gives false.
        pickAnother = c.isNull(8) ? null : Boolean.parseBoolean(c.getString(8));

        createdBy = c.isNull(9) ? null : c.getLong(9);

        // The created time is read as text and turned into a Date by DateUtils2.parseDate.
        createdTime = c.isNull(10) ? null : DateUtils2.parseDate(c.getString(10));
    }

    public void setLocalId(Long value) {
        localId = value;
    }

    /**
     * Lists every field, including localId, and quotes the two unique-id strings so that a null
     * can be told apart from an empty id.
     */
    @Override
    public String toString() {
        return "WorkToSubTaskAutoFillConfiguration{" +

                "localId=" + localId +

                ", remoteId=" + remoteId +
                ", companyId=" + companyId +

                ", parentWorkSpecId=" + parentWorkSpecId +
                ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
                ", subTaskWorkSpecId=" + subTaskWorkSpecId +

                ", pickAnother=" + pickAnother +

                ", copyFromWorkFormFieldSpecUniqueId='" + copyFromWorkFormFieldSpecUniqueId + '\'' +
                ", copyToWorkFormFieldSpecUniqueId='" + copyToWorkFormFieldSpecUniqueId + '\'' +

                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                '}';
    }
}
