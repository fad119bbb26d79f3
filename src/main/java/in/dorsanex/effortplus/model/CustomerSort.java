/*
 * Holds one customer sort setting and moves it between three forms: a server JSON object read by
 * fromJson, a ContentValues row written by toContentValues, and a database cursor row read back by
 * loadFromCursor. The JSON keys, column names and cursor positions are three separate lists kept
 * in step by hand. Adding a field therefore means touching all three methods as well as toString.
 * Values stay boxed so a missing JSON key or a null column can stay null, except the two flags,
 * which the cursor path turns into false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class CustomerSort implements Serializable{
    private Long localId;
    private String name;
    private String formSpecUniqueId;
    private Boolean isDefault;
    private Integer companyId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean autoReset;
    private Integer period;
    private String customerSortCriteria;

    /**
     * Returns null for a null object rather than an empty sort, so callers must check the result;
     * otherwise each field goes through an AppUtils opt helper keyed by its JSON name.
     */
    public static CustomerSort fromJson(JSONObject jo, Context context) {
        if (jo == null) {
            return null;
        }
        CustomerSort dto = new CustomerSort();
        //Map json values to dto fields
        dto.localId = AppUtils.optLong(jo, "id");
        dto.name = AppUtils.optString(jo, "name");
        dto.formSpecUniqueId = AppUtils.optString(jo, "formSpecUniqueId");
        // The JSON key is defaultSet, while the field and the column are isDefault and is_default.
        dto.isDefault = AppUtils.optBoolean(jo, "defaultSet");
        dto.companyId = AppUtils.optInteger(jo, "companyId");
        dto.createdBy = AppUtils.optLong(jo, "createdBy");
        dto.modifiedBy = AppUtils.optLong(jo, "modifiedBy");
        dto.createdTime = AppUtils.optDate(jo, "createdTime");
        dto.modifiedTime = AppUtils.optDate(jo, "modifiedTime");
        dto.autoReset = AppUtils.optBoolean(jo, "autoReset");
        dto.period = AppUtils.optInteger(jo, "period");
        dto.customerSortCriteria = AppUtils.optString(jo, "customerSortCriteria");

        return dto;
    }

    public Boolean getAutoReset() {
        return autoReset;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so a caller can reuse one
     * instance across rows; that same instance is returned.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }

        AppUtils.putLong(cv, "_id", localId);
        AppUtils.putString(cv, "name", name);
        AppUtils.putString(cv, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(cv, "is_default", isDefault);
        AppUtils.putInteger(cv, "company_id", companyId);
        AppUtils.putLong(cv, "created_by", createdBy);
        AppUtils.putLong(cv, "modified_by", modifiedBy);
        AppUtils.putDate(cv, "created_time", createdTime);
        AppUtils.putDate(cv, "modified_time", modifiedTime);
        AppUtils.putBoolean(cv, "auto_reset", autoReset);
        AppUtils.putInteger(cv, "period", period);
        AppUtils.putString(cv, "customer_sort_criteria", customerSortCriteria);

        return cv;
    }

    public Long getLocalId() {
        return localId;
    }

    public Integer getPeriod() {
        return period;
    }

    /**
     * Reads columns by position, not by name, so the cursor's projection must list them in exactly
     * this order: _id, name, form_spec_unique_id, is_default, company_id, created_by, modified_by,
     * created_time, modified_time, auto_reset, period, customer_sort_criteria, the same order as
     * the keys in toContentValues.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        name = cursor.isNull(1) ? null : cursor.getString(1);
        formSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        // The flag is read as text. Boolean.parseBoolean gives true only for "true" in any letter
        // case, so stored text such as "1" loads as false. A null column also gives false rather
        // than null.
        isDefault = cursor.isNull(3) ? false : Boolean.parseBoolean(cursor.getString(3));
        companyId = cursor.isNull(4) ? null : cursor.getInt(4);
        createdBy = cursor.isNull(5) ? null : cursor.getLong(5);
        modifiedBy = cursor.isNull(6) ? null : cursor.getLong(6);
        // Dates are stored as text and turned back into Date objects by DateUtils2.parseDate.
        createdTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        modifiedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        autoReset = cursor.isNull(9) ? false : Boolean.parseBoolean(cursor.getString(9));
        period = cursor.isNull(10) ? null : cursor.getInt(10);
        customerSortCriteria = cursor.isNull(11) ? null : cursor.getString(11);
    }

    @Override
    public String toString() {
        return "CustomerSort{" +
                "localId=" + localId +
                ", name='" + name + '\'' +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", isDefault=" + isDefault +
                ", companyId=" + companyId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", autoReset=" + autoReset +
                ", period=" + period +
                ", customerSortCriteria='" + customerSortCriteria + '\'' +
                '}';
    }
}
