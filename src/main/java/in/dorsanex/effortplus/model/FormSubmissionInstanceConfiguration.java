/*
 * FormSubmissionInstanceConfiguration holds one form submission instance configuration received
 * from the server. It links an instance unique id to a closing form unique id, together with a
 * self-check flag, a failure message and audit fields. fromJson parses the JSON, and
 * toContentValues flattens the result into a row keyed by column name. This class has no cursor
 * reader, so it only supports writing to storage.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

public class FormSubmissionInstanceConfiguration implements Serializable {
    private Long id;

    private String title;

    private String formUniqueInstanceUniqueId;

    private String closeFormUniqueId;

    private boolean selfCheck;

    private String failureMessage;

    private Date createdTime;

    private Date modifiedTime;

    private Long createdBy;

    private Long modifiedBy;

    private Long companyId;

    private Boolean deleted;

    /**
     * Lombok's SneakyThrows rethrows a ParseException from DateParser without declaring it. A
     * malformed date string therefore escapes as an unchecked-looking ParseException, while a
     * wrong JSON type still surfaces as the declared JSONException from getString.
     */
    @SneakyThrows(ParseException.class)
    public static FormSubmissionInstanceConfiguration fromJson(JSONObject jsonObject,
                                                               Context context)
            throws JSONException {
        // A null input yields null rather than an empty object, so callers must check the result.
        if (jsonObject == null) return null;

        FormSubmissionInstanceConfiguration requestTrigger =
                new FormSubmissionInstanceConfiguration();

        requestTrigger.id = AppUtils.optLong(jsonObject, "formSubmissionInstanceConfigurationId");
        requestTrigger.title = AppUtils.optString(jsonObject, "title");
        requestTrigger.formUniqueInstanceUniqueId =
                AppUtils.optString(jsonObject, "formUniqueInstanceUniqueId");
        requestTrigger.closeFormUniqueId = AppUtils.optString(jsonObject, "closeFormUniqueId");
        // selfCheck and deleted go through Boolean.parseBoolean, which returns false for a missing
        // (null) string. For example, a missing "selfCheck" gives false, and "TRUE" gives true, so
        // neither field is ever null after parsing.
        requestTrigger.selfCheck = Boolean.parseBoolean(AppUtils.optString(jsonObject, "selfCheck"));
        requestTrigger.failureMessage = AppUtils.optString(jsonObject, "failureMessage");

        // JSONObject.isNull is true both for an absent key and for an explicit JSON null, so
        // either case leaves the date null and skips the parser.
        if (!jsonObject.isNull("createdTime"))
            requestTrigger.createdTime =
                    DateParser.parse(jsonObject.getString("createdTime"));
        if (!jsonObject.isNull("modifiedTime"))
            requestTrigger.modifiedTime =
                    DateParser.parse(jsonObject.getString("modifiedTime"));

        requestTrigger.createdBy = AppUtils.optLong(jsonObject, "createdBy");
        requestTrigger.modifiedBy = AppUtils.optLong(jsonObject, "modifiedBy");

        requestTrigger.companyId = AppUtils.optLong(jsonObject, "companyId");
        requestTrigger.deleted = Boolean.parseBoolean(AppUtils.optString(jsonObject, "deleted"));

        return requestTrigger;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();

        // The id is written under its own column name, not under _id as the other models write
        // theirs.
        AppUtils.putLong(contentValues, "form_submission_instance_configuration_id", id);
        AppUtils.putString(contentValues, "title", title);
        AppUtils.putString(contentValues, "form_unique_instance_unique_id",
                formUniqueInstanceUniqueId);
        AppUtils.putString(contentValues, "close_form_unique_id",
                closeFormUniqueId);
        // selfCheck is a primitive and is boxed here, so this column always receives true or
        // false.
        AppUtils.putBoolean(contentValues, "self_check", selfCheck);
        AppUtils.putString(contentValues, "failure_message",
                failureMessage);
        AppUtils.putDate(contentValues, "created_time",
                createdTime);
        AppUtils.putDate(contentValues, "modified_time",
                modifiedTime);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putLong(contentValues, "company_id", companyId);
        AppUtils.putBoolean(contentValues, "deleted", deleted);

        return contentValues;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "FormSubmissionInstanceConfiguration{" + "formSubmissionInstanceConfigurationId=" +
                id +
                ", title='" + title +
                ", formUniqueInstanceUniqueId='" + formUniqueInstanceUniqueId
                + ", closeFormUniqueId=" + closeFormUniqueId
                + ", selfCheck=" + selfCheck + ", failureMessage=" + failureMessage
                + ", createdTime=" + createdTime + ", modifiedTime=" + modifiedTime
                + ", createdBy='" + createdBy
                + ", modifiedBy='" + modifiedBy
                + ", companyId='" + companyId
                + ", deleted=" + deleted + '}';
    }
}
