/*
 * Converts a form field group spec between a server JSON object, a ContentValues row and a Cursor
 * row. Unlike a separate local key, the server's formFieldGroupSpecId serves directly as the row's
 * _id, both when writing and when reading back at column 0. toContentValues and fromCursor use the
 * same column order: _id, expression, form_spec_id, print_template, page_id, field_label_error,
 * group_title, display_order. Reads are positional, so a query must select the columns in that
 * order. getId and loadFromCursor are aliases for the id getter and fromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormFieldGroupSpec implements Serializable {

    private Long formFieldGroupSpecId;
    private String expression;
    private Long formSpecId;
    private String printTemplate;
    private Integer pageId;
    private String fieldLabelError;
    private String groupTitle;
    private Integer displayOrder;

    /**
     * The json argument is used without a null check, and context is ignored.
     */
    public static FormFieldGroupSpec fromJson(JSONObject json, Context context) {
        FormFieldGroupSpec formFieldGroupSpec = new FormFieldGroupSpec();
        // The server id parsed here is later written as the row's _id, so JSON and database share
        // one key.
        formFieldGroupSpec.formFieldGroupSpecId = AppUtils.getLong(json, "formFieldGroupSpecId");
        formFieldGroupSpec.expression = AppUtils.getString(json, "expression");
        formFieldGroupSpec.formSpecId = AppUtils.getLong(json, "formSpecId");
        formFieldGroupSpec.printTemplate = AppUtils.getString(json, "printTemplate");
        formFieldGroupSpec.pageId = AppUtils.getInteger(json, "pageId");
        formFieldGroupSpec.fieldLabelError = AppUtils.getString(json, "fieldLabelError");
        formFieldGroupSpec.groupTitle = AppUtils.getString(json, "groupTitle");
        formFieldGroupSpec.displayOrder = AppUtils.getInteger(json, "displayOrder");

        return formFieldGroupSpec;
    }


    public Long getFormFieldGroupSpecId() {
        return formFieldGroupSpecId;
    }

    public String getExpression() {
        return expression;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public ContentValues toContentValues(ContentValues initialValues) {
        // Passing an existing ContentValues merges these columns into it; passing null starts an
        // empty one.
        if (initialValues == null) {
            initialValues = new ContentValues();
        }

        // The _id entry is included only when the spec has an id, so a spec without one produces a
        // row with no key value.
        if (formFieldGroupSpecId != null) {
            initialValues.put("_id", formFieldGroupSpecId);
        }
        AppUtils.putString(initialValues, "expression", expression);
        AppUtils.putLong(initialValues, "form_spec_id",formSpecId);
        AppUtils.putString(initialValues, "print_template",printTemplate);
        AppUtils.putInteger(initialValues, "page_id",pageId);
        AppUtils.putString(initialValues, "field_label_error",fieldLabelError);
        AppUtils.putString(initialValues, "group_title",groupTitle);
        AppUtils.putInteger(initialValues, "display_order",displayOrder);
        return initialValues;
    }

    public void fromCursor(Cursor cursor) {
        // Column 0 holds the _id written by toContentValues, so the loaded formFieldGroupSpecId is
        // the same server id.
        formFieldGroupSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        // Text columns are read directly with getString, while the numeric ones are guarded by
        // isNull so that NULL maps to a null box rather than 0.
        expression = cursor.getString(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        printTemplate = cursor.getString(3);
        pageId = cursor.isNull(4) ? null : cursor.getInt(4);
        fieldLabelError = cursor.getString(5);
        groupTitle = cursor.getString(6);
        displayOrder = cursor.isNull(7) ? null : cursor.getInt(7);

    }

    @Override
    public String toString() {
        return "FormFieldGroupSpec{" +
                "id=" + formFieldGroupSpecId +
                ", expression='" + expression + '\'' +
                ", formSpecId=" + formSpecId +
                ", printTemplate='" + printTemplate + '\'' +
                ", pageId=" + pageId +
                ", fieldLabelError='" + fieldLabelError + '\'' +
                ", groupTitle='" + groupTitle + '\'' +
                ", displayOrder=" + displayOrder +
                '}';
    }

    /**
     * This returns the same value as getFormFieldGroupSpecId.
     */
    public Long getId() {
        return formFieldGroupSpecId;
    }

    /**
     * This delegates to fromCursor, so it has the same positional column requirement.
     */
    public void loadFromCursor(Cursor cursor) {
        fromCursor(cursor);
    }
}
