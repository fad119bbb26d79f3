/*
 * Holds one configurable customer field's settings and moves them between three forms: a server
 * JSON object (fromJson), a ContentValues row for the local database (toContentValues) and a
 * Cursor row read back by position (readFromCursor). The server's field id doubles as the local
 * row's _ID. The display order is not read from JSON but computed from that id. The flags are
 * nullable Integers, so a value the server leaves out can stay null through every step.
 */
package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.Utils;

public class CustomerFieldConfig2 implements Serializable {
    /**
     * Holds 25 ids: 1 through 24, then 26.
     */
    public final static int[] FIELD_IDS = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26};

    private Integer customerFieldId;
    private String fieldLabel;
    private Integer visibilityCheck;
    private Integer uniqueCheck;
    private Integer mandatoryCheck;
    private Integer validateOrder;
    private Integer visibilityOnCheckin;

    public static CustomerFieldConfig2 fromJson(JSONObject responseJson, Context context) {
        CustomerFieldConfig2 customerFieldConfig = new CustomerFieldConfig2();
        customerFieldConfig.customerFieldId = AppUtils.getIntegerFromJson(responseJson, "customerFieldId");
        customerFieldConfig.fieldLabel = AppUtils.getStringFromJson(responseJson, "fieldLabel");
        customerFieldConfig.visibilityCheck = AppUtils.getIntegerFromJson(responseJson, "visibilityCheck");
        customerFieldConfig.uniqueCheck = AppUtils.getIntegerFromJson(responseJson, "uniqueCheck");
        customerFieldConfig.mandatoryCheck = AppUtils.getIntegerFromJson(responseJson, "mandatoryCheck");
        // Must run after customerFieldId is assigned, because Utils.getCustomerFieldOrder is keyed
        // by that id; any order value in the JSON is ignored.
        customerFieldConfig.validateOrder = Utils.getCustomerFieldOrder(customerFieldConfig.customerFieldId);
        customerFieldConfig.visibilityOnCheckin = AppUtils.getIntegerFromJson(responseJson, "visibilityOnCheckin");
        return customerFieldConfig;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }

        // The field id becomes the row's _ID only when present; with a null id no _ID entry is
        // added.
        if (null != customerFieldId) {
            contentValues.put(_ID, customerFieldId);
        }
        AppUtils.putString(contentValues, "field_label", fieldLabel);
        AppUtils.putInteger(contentValues, "visible", visibilityCheck);
        AppUtils.putInteger(contentValues, "is_unique", uniqueCheck);
        AppUtils.putInteger(contentValues, "required", mandatoryCheck);
        AppUtils.putInteger(contentValues, "validate_order", validateOrder);
        AppUtils.putInteger(contentValues, "visibility_on_check_in_summary_field", visibilityOnCheckin);

        return contentValues;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public Integer getCustomerFieldId() {
        return customerFieldId;
    }

    public Integer getVisibilityCheck() {
        return visibilityCheck;
    }

    /**
     * Reads by column position, so the query's projection must list _ID, label, visible,
     * is_unique, required, validate_order and the check-in summary flag in that order. Integer
     * columns are null-checked first because getInt would turn SQL NULL into 0.
     */
    public void readFromCursor(Cursor cursor) {
        customerFieldId = cursor.isNull(0) ? null : cursor.getInt(0);
        fieldLabel = cursor.getString(1);
        visibilityCheck = cursor.isNull(2) ? null : cursor.getInt(2);
        uniqueCheck = cursor.isNull(3) ? null : cursor.getInt(3);
        mandatoryCheck = cursor.isNull(4) ? null : cursor.getInt(4);
        validateOrder = cursor.isNull(5) ? null : cursor.getInt(5);
        visibilityOnCheckin = cursor.isNull(6) ? null : cursor.getInt(6);
    }

    @Override
    public String toString() {
        return "CustomerFieldConfig{" +
                "id=" + customerFieldId +
                ", fieldLabel='" + fieldLabel + '\'' +
                ", visible=" + visibilityCheck +
                ", unique=" + uniqueCheck +
                ", required=" + mandatoryCheck +
                ", order=" + validateOrder +
                ", summaryFieldCheckInVisibility=" + visibilityOnCheckin +
                '}';
    }

    /**
     * Second name for readFromCursor; it fills this object in place from the cursor's current row.
     */
    public void loadFromCursor(Cursor cursor) {
        readFromCursor(cursor);
    }
}
