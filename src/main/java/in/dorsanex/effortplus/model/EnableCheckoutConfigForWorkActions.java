/*
 * Carries one checkout setting for a work action from a server JSON object into a ContentValues
 * row. fromJson copies the fields, and toContentValues writes them under the table's column names.
 * Three names change along the way: the JSON key enableAutoCheckOut ends up in the
 * checkout_mandate column, and enableConfirmationCheck ends up in checkout_confirm_dialog. The two
 * timestamps are kept as plain strings throughout and are never parsed into dates. The class has
 * no Cursor reader, so values flow only from JSON toward storage.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class EnableCheckoutConfigForWorkActions implements Serializable {

    private Long workActionSpecId;
    private Long workSpecId;
    private Long empId;
    private Long companyId;
    private String createdTime;
    private String modifiedTime;
    private Integer workCheckoutMandate;
    private Integer workCheckoutConfirmation;

    public EnableCheckoutConfigForWorkActions() {
    }

    /**
     * The json argument is passed straight to the AppUtils getters without a null check, and
     * context is not used.
     */
    public static EnableCheckoutConfigForWorkActions fromJson(JSONObject json, Context context) {

        EnableCheckoutConfigForWorkActions enableCheckoutConfigForWorkActions = new EnableCheckoutConfigForWorkActions();

        enableCheckoutConfigForWorkActions.workActionSpecId = AppUtils.getLong(json, "workActionSpecId");
        enableCheckoutConfigForWorkActions.workSpecId = AppUtils.getLong(json, "workSpecId");
        enableCheckoutConfigForWorkActions.empId = AppUtils.getLong(json, "empId");
        enableCheckoutConfigForWorkActions.companyId = AppUtils.getLong(json, "companyId");
        // The JSON key names differ from the field names here: enableAutoCheckOut fills
        // workCheckoutMandate, and enableConfirmationCheck fills workCheckoutConfirmation.
        enableCheckoutConfigForWorkActions.workCheckoutMandate = AppUtils.getInteger(json, "enableAutoCheckOut");
        enableCheckoutConfigForWorkActions.workCheckoutConfirmation = AppUtils.getInteger(json, "enableConfirmationCheck");
        // The times are stored exactly as the server sends them, so their format in the table is
        // whatever the server text is.
        enableCheckoutConfigForWorkActions.createdTime = AppUtils.getString(json, "createdTime");
        enableCheckoutConfigForWorkActions.modifiedTime = AppUtils.getString(json, "modifiedTime");

        return enableCheckoutConfigForWorkActions;
    }

    public ContentValues toContentValues(ContentValues initialValues) {

        // No _id is written; the row is identified only through the spec, employee and company id
        // columns.
        if (initialValues == null) initialValues = new ContentValues();
        AppUtils.putLong(initialValues, "action_spec_id", workActionSpecId);
        AppUtils.putLong(initialValues, "work_spec_id", workSpecId);
        AppUtils.putLong(initialValues, "emp_id", empId);
        AppUtils.putLong(initialValues, "company_id", companyId);
        AppUtils.putString(initialValues, "created_time", createdTime);
        AppUtils.putString(initialValues, "modified_time", modifiedTime);
        // The two flags keep their server values unchanged as Integer; there is no conversion to
        // boolean.
        AppUtils.putInteger(initialValues, "checkout_mandate", workCheckoutMandate);
        AppUtils.putInteger(initialValues, "checkout_confirm_dialog", workCheckoutConfirmation);

        return initialValues;

    }

    public Long getWorkActionSpecId() {
        return workActionSpecId;
    }

    // Leaves the stored id unchanged.
    public void setWorkActionSpecId(Long workActionSpecId) {
    }

    @Override
    public String toString() {
        return "EnableCheckoutConfigForWorkActions{" +
                "workActionSpecId=" + workActionSpecId +
                ", workSpecId=" + workSpecId +
                ", empId=" + empId +
                ", companyId=" + companyId +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", workCheckoutMandate=" + workCheckoutMandate +
                ", workCheckoutConfirmation=" + workCheckoutConfirmation +
                '}';
    }
}
