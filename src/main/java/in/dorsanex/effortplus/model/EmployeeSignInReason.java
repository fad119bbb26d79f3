/*
 * Carries one sign-in reason (id, reason text, colour code, colour name and media id) from a
 * server JSON object into ContentValues for storage. fromJson fills the five fields and
 * toContentValues writes them under snake_case keys. No cursor read exists, so an instance only
 * ever gets its values from JSON.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class EmployeeSignInReason implements Serializable {

    private Long employeeSignInReasonId;
    private String signInReason;
    private String colorCode;
    private Long mediaId;
    private String colorName;

    /**
     * Each field is read from the JSON key with the same name as the field, using the AppUtils
     * getter for its type.
     */
    public static EmployeeSignInReason fromJson(JSONObject jsonObject, Context context) {
        EmployeeSignInReason employeeSignInReason = new EmployeeSignInReason();
        employeeSignInReason.employeeSignInReasonId = AppUtils.getJsonLong(jsonObject, "employeeSignInReasonId");
        employeeSignInReason.signInReason = AppUtils.getJsonString(jsonObject, "signInReason");
        employeeSignInReason.colorCode = AppUtils.getJsonString(jsonObject, "colorCode");
        employeeSignInReason.mediaId = AppUtils.getJsonLong(jsonObject, "mediaId");
        employeeSignInReason.colorName = AppUtils.getJsonString(jsonObject, "colorName");
        return employeeSignInReason;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();
        AppUtils.putLong(contentValues, "employee_sign_in_reason_Id", employeeSignInReasonId);
        AppUtils.putString(contentValues, "sign_in_reason", signInReason);
        AppUtils.putString(contentValues, "color_code", colorCode);
        AppUtils.putLong(contentValues, "media_id", mediaId);
        AppUtils.putString(contentValues, "color_name", colorName);
        return contentValues;
    }

    public Long getEmployeeSignInReasonId() {
        return employeeSignInReasonId;
    }

    public String getSignInReason() {
        return signInReason;
    }

    @Override
    public String toString() {
        // The label reads "EmployeeSignInReasons", plural, not the class name.
        return "EmployeeSignInReasons{" +
                "employeeSignInReasonId=" + employeeSignInReasonId +
                ", signInReason='" + signInReason + '\'' +
                ", colorCode='" + colorCode + '\'' +
                ", mediaId=" + mediaId +
                ", colorName='" + colorName + '\'' +
                '}';
    }
}
