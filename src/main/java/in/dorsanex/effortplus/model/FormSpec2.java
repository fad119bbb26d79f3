/*
 * Moves one approval workflow spec between server JSON, the work_flow_specs table and callers.
 * fromJson reads workflowId and workflowName into id and name, toContentValues writes the columns,
 * and fromCursor reads them back by position. The boolean getters turn the nullable stored flags
 * into plain answers, each with its own default for a missing value.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * An approval workflow spec, stored in work_flow_specs: the workflow that forms of a form spec go
 * through. canApprove says the submitter's manager approves, so such a workflow needs one;
 * canEditApprovalForm lets the reviewer edit the form. Columns are read by position in the order
 * of toContentValues.
 */
public class FormSpec2 implements Serializable {
    private Long id;
    private String name;
    private Long formSpecId;
    private Boolean canApprove;
    private Boolean canEditApprovalForm;
    private Boolean deleted;
    private Boolean multiInstance;

    public static FormSpec2 fromJson(JSONObject jsonObject, Context context) {
        FormSpec2 spec = new FormSpec2();
        spec.id = AppUtils.optLong(jsonObject, "workflowId");
        spec.name = AppUtils.optString(jsonObject, "workflowName");
        spec.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        spec.canApprove = AppUtils.optBoolean(jsonObject, "canApprove");
        spec.canEditApprovalForm = AppUtils.optBoolean(jsonObject, "canEditApprovalForm");
        spec.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        spec.multiInstance = AppUtils.optBoolean(jsonObject, "multiInstance");
        return spec;
    }

    /**
     * _id is put only for a known id, so a ContentValues reused from an earlier row keeps that
     * row's _id when id is null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putString(values, "name", name);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putBoolean(values, "can_approve", canApprove);
        AppUtils.putBoolean(values, "can_edit_approval_form", canEditApprovalForm);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "multi_instance", multiInstance);
        return values;
    }

    /**
     * Flags are true only when the column text is true in any case, through Boolean.parseBoolean.
     * A null column stays null, and the getters below decide what it means.
     */
    public void fromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        name = cursor.getString(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        canApprove = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        canEditApprovalForm = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        multiInstance = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the same value as getId.
     */
    public Long getWorkFlowId() {
        return id;
    }

    /**
     * A missing flag means the reviewer may not edit.
     */
    public boolean isEditAllowed() {
        return canEditApprovalForm != null && canEditApprovalForm;
    }

    /**
     * The spec is enabled unless deleted is set and true, so a null deleted counts as enabled.
     * This is the opposite default to the other flags.
     */
    public boolean isEnabled() {
        return deleted == null || !deleted;
    }

    public boolean isMultiInstance() {
        return multiInstance != null && multiInstance;
    }

    /**
     * Reads canApprove, so null or false means no manager is needed.
     */
    public boolean requiresManager() {
        return canApprove != null && canApprove;
    }
}
