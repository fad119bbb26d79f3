/*
 * Holds one activity definition as received from the server and as kept in a local table. fromJson
 * fills the fields from a JSON object, toContentValues writes them into ContentValues under column
 * names, and readFromCursor reads them back from a cursor row whose columns come in the same order
 * toContentValues writes them, starting at column 0. On the JSON side, boolean flags fall back to
 * false when absent. The getters expose only the ids that tie the activity to its form spec.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("serial")
public class ActivitySpec implements Serializable {

    private Long activityId;
    private String activityName;
    private Long formSpecId;
    private Boolean deleted;
    private String customerTypeIds;
    private String mandatoryCustomerTypeIds;
    private boolean visible;
    private String formSpecUniqueId;
    private boolean mappedToEmpGrp;
    private boolean visibleToEmpGroup;


    /**
     * Builds a new instance on each call. The JSON keys differ from the column names used later:
     * for example, activityVisibility becomes visible and isDeleted becomes deleted.
     */
    public static ActivitySpec fromJson(JSONObject jsonObject, Context context) {
        ActivitySpec dto = new ActivitySpec();
        dto.activityId = AppUtils.optLong(jsonObject, "activityId");
        dto.activityName = AppUtils.optString(jsonObject, "activityName");
        dto.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        Long deletedLong = AppUtils.optLong(jsonObject, "isDeleted");
        // isDeleted arrives as a number, and only 1 and 3 count as deleted. A value of 0 or 2, or
        // a missing key, gives false, so deleted is never null after this method.
        dto.deleted = deletedLong != null && (deletedLong == 3 || deletedLong == 1);
        dto.customerTypeIds = AppUtils.optString(jsonObject, "customerTypeIds");
        Boolean visibility = AppUtils.optBoolean(jsonObject, "activityVisibility");
        // The Boolean from optBoolean is checked for null before unboxing, so an absent
        // activityVisibility means not visible. The two employee-group flags below follow the same
        // rule.
        dto.visible = visibility == null ? false : visibility;
        dto.formSpecUniqueId = AppUtils.optString(jsonObject, "formSpecUniqueId");
        Boolean mappedToEmpGrp = AppUtils.optBoolean(jsonObject, "mappedToEmpGrp");
        dto.mappedToEmpGrp = mappedToEmpGrp == null ? false : mappedToEmpGrp;
        Boolean visibleToEmpGroup = AppUtils.optBoolean(jsonObject, "visibleToEmpGroup");
        dto.visibleToEmpGroup = visibleToEmpGroup != null ? visibleToEmpGroup : false;
        dto.mandatoryCustomerTypeIds = AppUtils.optString(jsonObject, "mandatoryCustomerTypeIds");
        return dto;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, and returns the instance it
     * wrote to. The key order here is the column order readFromCursor depends on.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();

        AppUtils.putLong(values, "_id", activityId);
        AppUtils.putString(values, "name", activityName);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putString(values, "customer_type_ids", customerTypeIds);
        AppUtils.putBoolean(values, "visible", visible);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(values, "mapped_to_employee_group", mappedToEmpGrp);
        AppUtils.putBoolean(values, "visible_to_employee_group", visibleToEmpGroup);
        AppUtils.putString(values, "mandatory_customer_type_ids", mandatoryCustomerTypeIds);

        return values;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getActivityId() {
        return activityId;
    }

    /**
     * Reads the columns by position from the cursor's current row, so the row must hold the ten
     * columns in exactly this order. Inserting a column in the middle shifts every later field.
     * The cursor must already be positioned on a row.
     */
    public void readFromCursor(Cursor cursor) {
        int index = 0;

        activityId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        activityName = cursor.getString(index);
        index++;

        formSpecId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        // Stored flags are read back as text and parsed with Boolean.parseBoolean, so only a
        // case-insensitive "true" gives true. A NULL column leaves deleted null, while the three
        // primitive flags fall back to false.
        deleted = cursor.isNull(index) ? null : Boolean.parseBoolean(cursor.getString(index));
        index++;

        customerTypeIds = cursor.getString(index);
        index++;

        visible = cursor.isNull(index) ? false : Boolean.parseBoolean(cursor.getString(index));
        index++;

        formSpecUniqueId = cursor.getString(index);
        index++;

        mappedToEmpGrp = cursor.isNull(index) ? false : Boolean.parseBoolean(cursor.getString(index));
        index++;

        visibleToEmpGroup = cursor.isNull(index) ? false : Boolean.parseBoolean(cursor.getString(index));
        index++;

        mandatoryCustomerTypeIds = cursor.getString(index);
        index++;

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActivitySpec{");
        sb.append("id=").append(activityId);
        sb.append(", name='").append(activityName).append('\'');
        sb.append(", formSpecId=").append(formSpecId);
        sb.append(", deleted=").append(deleted);
        sb.append(", customerTypeIds='").append(customerTypeIds).append('\'');
        sb.append(", mandatoryCustomerTypeIds='").append(mandatoryCustomerTypeIds).append('\'');
        sb.append(", visibleForFormActivities=").append(visible);
        sb.append(", formSpecUniqueId='").append(formSpecUniqueId).append('\'');
        sb.append(", isMappedToEmpGrp=").append(mappedToEmpGrp);
        sb.append(", isVisibleToEmpGrp=").append(visibleToEmpGroup);
        sb.append('}');
        return sb.toString();
    }

}
