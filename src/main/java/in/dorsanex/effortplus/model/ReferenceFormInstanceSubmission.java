/*
 * Links a form submission status to a reference form, with a created time, a client created time,
 * a client code and a client side id. The record converts to and from server JSON (fromJson,
 * toJson), to a ContentValues row and back from a Cursor row read by position. Every id and date
 * is a nullable boxed value, so absent data stays null through each conversion.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class ReferenceFormInstanceSubmission implements Serializable {
    /**
     * Written to its own reference_form_instance_submission_id column; toContentValues adds no _ID
     * entry.
     */
    private Long referenceFormInstanceSubmissionId;
    private Long formSubmissionInstanceStatusId;
    private Long referenceFormId;
    private Date createdTime;
    private Date clientCreatedTime;
    private String clientCode;
    private Long clientSideId;

    /**
     * Returns null for a null object; declares JSONException because json.getString is used for
     * the two dates.
     */
    public static ReferenceFormInstanceSubmission fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) {
            return null;
        }

        ReferenceFormInstanceSubmission referenceFormInstanceSubmission = new ReferenceFormInstanceSubmission();
        referenceFormInstanceSubmission.referenceFormInstanceSubmissionId = AppUtils.getLongFromJson(json, "referenceFormInstanceSubmissionId");
        referenceFormInstanceSubmission.formSubmissionInstanceStatusId = AppUtils.getLongFromJson(json, "formSubmissionInstanceStatusId");
        referenceFormInstanceSubmission.referenceFormId = AppUtils.getLongFromJson(json, "referenceFormId");
        // isNull is true both for a missing key and for an explicit JSON null, so the date stays
        // null in either case and getString is never called on an absent key.
        if (!json.isNull("createdTime")) {
            referenceFormInstanceSubmission.createdTime = DateUtils2.parse(json.getString("createdTime"));
        }

        if (!json.isNull("clientCreatedTime"))
            referenceFormInstanceSubmission.clientCreatedTime = DateUtils2.parse(json.getString("clientCreatedTime"));
        referenceFormInstanceSubmission.clientCode = AppUtils.getStringFromJson(json, "clientCode");
        referenceFormInstanceSubmission.clientSideId = AppUtils.getLongFromJson(json, "clientSideId");
        return referenceFormInstanceSubmission;
    }

    /**
     * Reuses the given ContentValues or creates one; each id goes to its own named column through
     * putLong.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }
        AppUtils.putLong(contentValues, "reference_form_instance_submission_id", referenceFormInstanceSubmissionId);
        AppUtils.putLong(contentValues, "form_submission_instance_status_id", formSubmissionInstanceStatusId);
        AppUtils.putLong(contentValues, "reference_form_id", referenceFormId);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "client_created_time", clientCreatedTime);
        AppUtils.putString(contentValues, "client_code", clientCode);
        return contentValues;
    }

    /**
     * Builds a fresh JSONObject from the fields; if any put throws JSONException the method
     * returns null, so callers never get a partly built object.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            AppUtils.putJsonLong(json, "referenceFormInstanceSubmissionId", referenceFormInstanceSubmissionId);
            AppUtils.putJsonLong(json, "formSubmissionInstanceStatusId", formSubmissionInstanceStatusId);
            AppUtils.putJsonLong(json, "referenceFormId", referenceFormId);
            AppUtils.putJsonDate(json, "createdTime", this.createdTime);
            AppUtils.putJsonDate(json, "clientCreatedTime", clientCreatedTime);
            AppUtils.putJsonString(json, "clientCode", clientCode);
            AppUtils.putJsonLong(json, "clientSideId", clientSideId);

        } catch (JSONException e) {
            return null;
        }

        return json;
    }

    /**
     * Local dates are parsed with DateUtils; fromJson reads the server's format with
     * DateUtils2.parse.
     */
    public void readFromCursor(Cursor cursor) {
        // The projection must put reference_form_instance_submission_id first and follow the order
        // toContentValues writes, with the client side id in column 6; every column is
        // null-checked so SQL NULL stays null.
        referenceFormInstanceSubmissionId = cursor.isNull(0) ? null : cursor.getLong(0);
        formSubmissionInstanceStatusId = cursor.isNull(1) ? null : cursor.getLong(1);
        referenceFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        // A non-null date column is handed to DateUtils.parseDate as text, so it must be in that
        // parser's format.
        createdTime = cursor.isNull(3) ? null : DateUtils.parseDate(cursor.getString(3));
        clientCreatedTime = cursor.isNull(4) ? null : DateUtils.parseDate(cursor.getString(4));
        clientCode = cursor.isNull(5) ? null : cursor.getString(5);
        clientSideId = cursor.isNull(6) ? null : cursor.getLong(6);
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setClientCreatedTime(Date clientCreatedTime) {
        this.clientCreatedTime = clientCreatedTime;
    }

    /**
     * Takes a primitive long, so this setter cannot store null.
     */
    public void setFormSubmissionInstanceStatusId(long formSubmissionInstanceStatusId) {
        this.formSubmissionInstanceStatusId = formSubmissionInstanceStatusId;
    }

    public void setReferenceFormId(Long referenceFormId) {
        this.referenceFormId = referenceFormId;
    }

    @Override
    public String toString() {
        return "ReferenceFormInstanceSubmissions{" +
                "referenceFormInstanceSubmissionId=" + referenceFormInstanceSubmissionId +
                ", formSubmissionInstanceStatusId=" + formSubmissionInstanceStatusId +
                ", referenceFormId=" + referenceFormId +
                ", createdTime=" + createdTime +
                ", clientCreatedTime=" + clientCreatedTime +
                ", clientCode=" + clientCode +
                ", clientSideId=" + clientSideId +
                '}';
    }

    public ContentValues getContentValues(ContentValues contentValues) {
        // Second name for toContentValues, with the same reuse-or-create behaviour.
        return toContentValues(contentValues);
    }

    public void load(Cursor cursor) {
        // Second name for readFromCursor.
        readFromCursor(cursor);
    }
}
