/*
 * Holds one status record for a form submission instance and converts it between three forms: a
 * server JSON object, Android ContentValues for a local table row, and a database Cursor row.
 * fromJson and toJson use the same camelCase keys. toContentValues writes snake_case column names,
 * while populateFromCursor reads fixed column positions, so any query feeding it must select
 * columns in the order that method reads them. Dates from the server are parsed by DateParser, and
 * dates from the database by DateUtils2. The setters let callers fill in a locally created record
 * before it is stored or sent.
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

/**
 * Every field is a boxed type, String or Date, so any of them can be null, meaning the key was
 * absent or null in the JSON, or the column was NULL in the row.
 */
public class FormSubmissionInstanceStatus implements Serializable {

    private Long formSubmissionInstanceStatusId;
    private Long formSubmissionInstanceConfigurationId;
    private Long uniqueInstanceFormId;
    private Long empId;
    /**
     * Kept as a String in all three conversions and never parsed into a Date, so it passes through
     * as text exactly as received or stored.
     */
    private String formUniqueInstanceSubmissionDate;
    private Long closeFormId;
    private Integer status;
    private Long companyId;
    private Long clientSideId;
    private String clientCode;
    /**
     * The four timestamps are parsed from text on the way in, from server format in fromJson and
     * from stored format in populateFromCursor.
     */
    private Date createdTime;
    private Date modifiedTime;
    private Date clientCreatedTime;
    private Date clientModifiedTime;

    /**
     * Lombok's SneakyThrows lets a ParseException from DateParser.parseServerDate escape even
     * though only JSONException is declared, so a caller catching JSONException alone will not
     * catch a malformed date; the half-built object is then lost.
     */
    @SneakyThrows(ParseException.class)
    public static FormSubmissionInstanceStatus fromJson(JSONObject jsonObject, Context context)
            throws JSONException {
        // A null input returns null instead of throwing, so callers must check the result.
        if (jsonObject == null) {
            return null;
        }

        FormSubmissionInstanceStatus status = new FormSubmissionInstanceStatus();
        status.formSubmissionInstanceStatusId = AppUtils.getLongOrNull(jsonObject,
                "formSubmissionInstanceStatusId");
        status.formSubmissionInstanceConfigurationId = AppUtils.getLongOrNull(jsonObject,
                "formSubmissionInstanceConfigurationId");
        status.uniqueInstanceFormId = AppUtils.getLongOrNull(jsonObject, "uniqueInstanceFormId");
        status.empId = AppUtils.getLongOrNull(jsonObject, "empId");
        status.formUniqueInstanceSubmissionDate = AppUtils.getStringOrNull(jsonObject,
                "formUniqueInstanceSubmissionDate");
        status.closeFormId = AppUtils.getLongOrNull(jsonObject, "closeFormId");
        status.status = AppUtils.getIntegerOrNull(jsonObject, "status");
        status.companyId = AppUtils.getLongOrNull(jsonObject, "companyId");
        status.clientSideId = AppUtils.getLongOrNull(jsonObject, "clientSideId");
        status.clientCode = AppUtils.getStringOrNull(jsonObject, "clientCode");
        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
        // either case leaves the date null instead of trying to parse the text "null".
        if(!jsonObject.isNull("createdTime")) {
            status.createdTime = DateParser.parseServerDate(jsonObject.getString("createdTime"));
        }
        if(!jsonObject.isNull("modifiedTime")) {
            status.modifiedTime = DateParser.parseServerDate(jsonObject.getString("modifiedTime"));
        }
        if(!jsonObject.isNull("clientCreatedTime")) {
            status.clientCreatedTime = DateParser.parseServerDate(jsonObject.getString("clientCreatedTime"));
        }
        if(!jsonObject.isNull("clientModifiedTime")) {
            status.clientModifiedTime = DateParser.parseServerDate(jsonObject.getString("clientModifiedTime"));
        }
        return status;
    }

    public Long getClientSideId() {
        return clientSideId;
    }

    /**
     * Fills the supplied ContentValues, or a new one when it is null, so a caller can pre-populate
     * other columns and pass the same object in; that same object is returned.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        AppUtils.putLongValue(contentValues,
                "form_submission_instance_status_id",
                this.formSubmissionInstanceStatusId);
        AppUtils.putLongValue(contentValues,
                "form_submission_instance_configuration_id",
                this.formSubmissionInstanceConfigurationId);
        AppUtils.putLongValue(contentValues, "unique_instance_form_id",
                this.uniqueInstanceFormId);
        AppUtils.putLongValue(contentValues, "emp_id", this.empId);
        AppUtils.putStringValue(contentValues, "form_unique_instance_submission_date",
                this.formUniqueInstanceSubmissionDate);
        AppUtils.putLongValue(contentValues, "close_form_id", this.closeFormId);
        AppUtils.putIntegerValue(contentValues, "status", this.status);
        AppUtils.putLongValue(contentValues, "company_id", this.companyId);
        AppUtils.putStringValue(contentValues, "client_code", this.clientCode);
        AppUtils.putDateValue(contentValues, "created_time", this.createdTime);
        AppUtils.putDateValue(contentValues, "modified_time", this.modifiedTime);
        AppUtils.putDateValue(contentValues, "client_created_time", this.clientCreatedTime);
        AppUtils.putDateValue(contentValues, "client_modified_time", this.clientModifiedTime);
        return contentValues;
    }

    public Long getFormSubmissionInstanceStatusId() {
        return formSubmissionInstanceStatusId;
    }

    /**
     * Writes the same key names that fromJson reads. A JSONException from any single put abandons
     * the whole object and returns null, so callers get either every key or nothing and must
     * null-check the result.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            AppUtils.putJsonLong(jsonObject, "formSubmissionInstanceStatusId",
                    this.formSubmissionInstanceStatusId);
            AppUtils.putJsonLong(jsonObject, "formSubmissionInstanceConfigurationId",
                    this.formSubmissionInstanceConfigurationId);
            AppUtils.putJsonLong(jsonObject, "uniqueInstanceFormId", this.uniqueInstanceFormId);
            AppUtils.putJsonLong(jsonObject, "empId", this.empId);
            AppUtils.putJsonString(jsonObject, "formUniqueInstanceSubmissionDate",
                    this.formUniqueInstanceSubmissionDate);
            AppUtils.putJsonLong(jsonObject, "closeFormId", this.closeFormId);
            AppUtils.putJsonInteger(jsonObject, "status", this.status);
            AppUtils.putJsonLong(jsonObject, "companyId", this.companyId);
            AppUtils.putJsonLong(jsonObject, "clientSideId", this.clientSideId);
            AppUtils.putJsonString(jsonObject, "clientCode", this.clientCode);
            AppUtils.putJsonDate(jsonObject, "createdTime", this.createdTime);
            AppUtils.putJsonDate(jsonObject, "modifiedTime", this.modifiedTime);
            AppUtils.putJsonDate(jsonObject, "clientCreatedTime", this.clientCreatedTime);
            AppUtils.putJsonDate(jsonObject, "clientModifiedTime", this.clientModifiedTime);

        } catch (JSONException e) {
            // Ignoring it
            return null;
        }
        return jsonObject;
    }

    /**
     * Reads by column position, not by name: indexes 0 to 13 must follow the field order used
     * here, from the status id through clientModifiedTime. Each SQL NULL becomes a Java null, and
     * the four date columns are read as text and parsed by DateUtils2.parseStoredDate. The cursor
     * must already be positioned on a row, because this method never moves it.
     */
    public void populateFromCursor(Cursor cursor) {
        this.formSubmissionInstanceStatusId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSubmissionInstanceConfigurationId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.uniqueInstanceFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.empId = cursor.isNull(3) ? null : cursor.getLong(3);
        this.formUniqueInstanceSubmissionDate = cursor.isNull(4) ? null : cursor.getString(4);
        this.closeFormId = cursor.isNull(5) ? null : cursor.getLong(5);
        this.status = cursor.isNull(6) ? null : cursor.getInt(6);
        this.companyId = cursor.isNull(7) ? null : cursor.getLong(7);
        this.clientSideId = cursor.isNull(8) ? null : cursor.getLong(8);
        this.clientCode = cursor.isNull(9) ? null : cursor.getString(9);
        this.createdTime = cursor.isNull(10) ? null : DateUtils2.parseStoredDate(cursor.getString(10));
        this.modifiedTime = cursor.isNull(11) ? null : DateUtils2.parseStoredDate(cursor.getString(11));
        this.clientCreatedTime = cursor.isNull(12) ? null : DateUtils2.parseStoredDate(cursor.getString(12));
        this.clientModifiedTime = cursor.isNull(13) ? null : DateUtils2.parseStoredDate(cursor.getString(13));
    }

    /**
     * Setters exist only for fields a locally built record needs; the status id, clientSideId,
     * createdTime and modifiedTime have none and are filled only by fromJson or
     * populateFromCursor.
     */
    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setClientCreatedTime(Date clientCreatedTime) {
        this.clientCreatedTime = clientCreatedTime;
    }

    public void setClientModifiedTime(Date clientModifiedTime) {
        this.clientModifiedTime = clientModifiedTime;
    }

    public void setCloseFormId(Long closeFormId) {
        this.closeFormId = closeFormId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setFormSubmissionInstanceConfigurationId(Long formSubmissionInstanceConfigurationId) {
        this.formSubmissionInstanceConfigurationId = formSubmissionInstanceConfigurationId;
    }

    public void setFormUniqueInstanceSubmissionDate(String formUniqueInstanceSubmissionDate) {
        this.formUniqueInstanceSubmissionDate = formUniqueInstanceSubmissionDate;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUniqueInstanceFormId(Long uniqueInstanceFormId) {
        this.uniqueInstanceFormId = uniqueInstanceFormId;
    }

    /**
     * Null fields print as the word null, so this output is meant for reading and logging.
     */
    @Override
    public String toString() {
        return "FormSubmissionInstanceStatus{" +
                "formSubmissionInstanceStatusId=" + formSubmissionInstanceStatusId +
                ", formSubmissionInstanceConfigurationId=" + formSubmissionInstanceConfigurationId +
                ", uniqueInstanceFormId=" + uniqueInstanceFormId +
                ", empId=" + empId +
                ", formUniqueInstanceSubmissionDate=" + formUniqueInstanceSubmissionDate +
                ", closeFormId=" + closeFormId +
                ", status=" + status +
                ", companyId=" + companyId +
                ", clientSideId=" + clientSideId +
                ", clientCode=" + clientCode +
                ", companyId=" + companyId +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", clientCreatedTime=" + clientCreatedTime +
                ", clientModifiedTime=" + clientModifiedTime +
                '}';
    }
}
