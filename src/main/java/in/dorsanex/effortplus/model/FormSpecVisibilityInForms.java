/*
 * Maps one visibility entry, which ties a form spec unique id to a company id and an app id with a
 * visible flag, from JSON into database column values. fromJson tolerates a null object, and
 * toContentValues writes the local id as the _id column.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormSpecVisibilityInForms implements Serializable {

    public static FormSpecVisibilityInForms fromJson(JSONObject jsonObject, Context context) {
        // A null object yields null instead of an empty instance, so callers must check the result
        // before using it.
        if (jsonObject == null) {
            return null;
        }
        FormSpecVisibilityInForms formSpecVisibilityInForms = new FormSpecVisibilityInForms();
        // The JSON id becomes the local id, which toContentValues later writes as _id.
        formSpecVisibilityInForms.setLocalId(AppUtils.optLong(jsonObject,"id"));
        formSpecVisibilityInForms.visible = AppUtils.optBoolean(jsonObject,"visible");
        formSpecVisibilityInForms.formSpecUniqueId = AppUtils.optString(jsonObject,"formSpecUniqueId");
        formSpecVisibilityInForms.companyId = AppUtils.optLong(jsonObject,"companyId");
        formSpecVisibilityInForms.appId = AppUtils.optLong(jsonObject,"appId");
        return formSpecVisibilityInForms;
    }

    private Long localId;
    private Boolean visible;
    private String formSpecUniqueId;
    private Long companyId;
    private Long appId;

    public ContentValues toContentValues(ContentValues values) {
        // Passing null allocates a new ContentValues; passing an existing one adds these five
        // columns to it.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(values, " visible", visible);
        AppUtils.putLong(values, "app_id", appId);
        AppUtils.putLong(values, "company_id", companyId);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }


    @Override
    public String toString() {
        return "FormSpecVisibilityInForms{" +
                "localId=" + localId +
                ", visible=" + visible +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", companyId=" + companyId +
                ", appId=" + appId +
                '}';
    }
}
