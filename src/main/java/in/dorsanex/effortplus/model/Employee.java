/*
 * Converts an employees row between server JSON, ContentValues and a Cursor, and turns its fields
 * into text for forms. fromJson sets only server fields; localId, formId, mediaPath,
 * transferPercentage, mediaMimeType and mediaSize stay null until they are set or loaded from a
 * stored row. loadFromCursor expects 21 columns with _id at position 0, which toContentValues
 * leaves out while localId is null. Many getters are aliases of one field: getId, getEmpId and
 * getEmployeeId all return empId, and getName, getEmpName, getEmployeeName and getDisplayName all
 * build the same name.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * An employee of the company, stored in the employees table. The employee's server id (emp_id)
 * is what other records name; the id is that server id, the local id the row key. The photo is
 * the media file at media_id, downloaded to media_path. Columns are read by position in the
 * order of toContentValues.
 */
public class Employee implements Serializable {
    /**
     * Employee fields that a form shows as captions under an employee field, by the numbers that
     * getFieldValue and the "E<n>" selectors use: 1 employee number, 2 first name, 3 last name,
     * 4 phone, 5 rank, 6 manager.
     */
    public static final int[] CAPTION_FIELD_IDS = {1, 2, 3, 4, 5, 6};

    /**
     * Written as _id only when non-null, so an employee from fromJson carries no row key until
     * setLocalId is called.
     */
    private Long localId;
    private Long empId;
    private String firstName;
    private String lastName;
    private String empNo;
    /**
     * Kept apart from phone: getCountryCode returns it, while caption field 4 gives only phone.
     */
    private String isdCode;
    private String phone;
    private Long formId;
    private Long companyId;
    private Long rank;
    private Boolean manager;
    private Long managerId;
    private String groupIds;
    /**
     * Server media id of the photo, also returned by getImageMediaId and getPhotoId; mediaPath,
     * mediaMimeType and mediaSize are never set by fromJson and come only from setImagePath,
     * setImageMimeType, setImageSize or a stored row.
     */
    private Long mediaId;
    private String mediaPath;
    private Integer transferPercentage;
    private Long roleId;
    private Double workLatitude;
    private Double workLongitude;
    private String mediaMimeType;
    private Long mediaSize;

    public static Employee fromJson(JSONObject jsonObject, Context context) {
        Employee employee = new Employee();
        employee.empId = AppUtils.optLong(jsonObject, "empId");
        employee.firstName = AppUtils.optString(jsonObject, "empFirstName");
        employee.lastName = AppUtils.optString(jsonObject, "empLastName");
        employee.empNo = AppUtils.optString(jsonObject, "empNo");
        employee.isdCode = AppUtils.optString(jsonObject, "empIsdCode");
        employee.phone = AppUtils.optString(jsonObject, "empPhone");
        employee.companyId = AppUtils.optLong(jsonObject, "companyId");
        employee.rank = AppUtils.optLong(jsonObject, "rank");
        employee.manager = AppUtils.optBoolean(jsonObject, "manager");
        employee.managerId = AppUtils.optLong(jsonObject, "managerId");
        employee.groupIds = AppUtils.optString(jsonObject, "employeeMappedGroupIds");
        employee.mediaId = AppUtils.optLong(jsonObject, "mediaId");
        employee.roleId = AppUtils.optLong(jsonObject, "roleId");
        employee.workLatitude = AppUtils.getJsonDouble(jsonObject, "workLatitude");
        employee.workLongitude = AppUtils.getJsonDouble(jsonObject, "workLongitude");
        return employee;
    }

    /**
     * Fills the given ContentValues, or a new one when values is null, and returns it; every field
     * but localId is put through the AppUtils helpers, whatever its value.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "emp_id", empId);
        AppUtils.putString(values, "emp_first_name", firstName);
        AppUtils.putString(values, "emp_last_name", lastName);
        AppUtils.putString(values, "emp_no", empNo);
        AppUtils.putString(values, "emp_isd_code", isdCode);
        AppUtils.putString(values, "emp_phone", phone);
        AppUtils.putLong(values, "emp_form_id", formId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putLong(values, "rank", rank);
        AppUtils.putBoolean(values, "manager", manager);
        AppUtils.putLong(values, "manager_id", managerId);
        AppUtils.putString(values, "employee_mapped_group_ids", groupIds);
        AppUtils.putLong(values, "media_id", mediaId);
        AppUtils.putString(values, "media_path", mediaPath);
        AppUtils.putInteger(values, "transfer_percentage", transferPercentage);
        AppUtils.putLong(values, "role_id", roleId);
        AppUtils.putDouble(values, "work_latitude", workLatitude);
        AppUtils.putDouble(values, "work_longitude", workLongitude);
        AppUtils.putString(values, "media_mime_type", mediaMimeType);
        AppUtils.putLong(values, "media_size", mediaSize);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        // Text columns use getString directly, which yields null for a NULL column; numeric
        // columns check isNull first so a NULL stays null instead of becoming whatever getLong
        // returns for it.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        empId = cursor.isNull(1) ? null : cursor.getLong(1);
        firstName = cursor.getString(2);
        lastName = cursor.getString(3);
        empNo = cursor.getString(4);
        isdCode = cursor.getString(5);
        phone = cursor.getString(6);
        formId = cursor.isNull(7) ? null : cursor.getLong(7);
        companyId = cursor.isNull(8) ? null : cursor.getLong(8);
        rank = cursor.isNull(9) ? null : cursor.getLong(9);
        // parseBoolean is true only for the text "true" in any case, so the manager flag comes
        // back true only when the stored column reads that way.
        manager = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        managerId = cursor.isNull(11) ? null : cursor.getLong(11);
        groupIds = cursor.getString(12);
        mediaId = cursor.isNull(13) ? null : cursor.getLong(13);
        mediaPath = cursor.getString(14);
        transferPercentage = cursor.isNull(15) ? null : cursor.getInt(15);
        roleId = cursor.isNull(16) ? null : cursor.getLong(16);
        workLatitude = cursor.isNull(17) ? null : cursor.getDouble(17);
        workLongitude = cursor.isNull(18) ? null : cursor.getDouble(18);
        mediaMimeType = cursor.getString(19);
        mediaSize = cursor.isNull(20) ? null : cursor.getLong(20);
    }

    /** Employee field n as text, by the numbers of CAPTION_FIELD_IDS; null for any other number. */
    public String getFieldValue(int fieldNumber) {
        Object value;
        // Picks the field by number. For example, 5 with rank 3 gives "3", 6 with no manager id
        // gives null, and 7 or 0 fall to default and give null.
        switch (fieldNumber) {
            case 1: value = empNo; break;
            case 2: value = firstName; break;
            case 3: value = lastName; break;
            // Goes through getPhoneNumber, so the result is the phone alone, without the code from
            // getCountryCode.
            case 4: value = getPhoneNumber(); break;
            case 5: value = rank; break;
            case 6: value = managerId; break;
            default: value = null;
        }
        // The null check comes first because String.valueOf(Object) turns null into the text
        // "null"; numbers become their decimal digits.
        return value == null ? null : String.valueOf(value);
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getId() {
        return empId;
    }

    public Long getEmpId() {
        return empId;
    }

    public Long getEmployeeId() {
        return empId;
    }

    public void setEmployeeId(Long empId) {
        this.empId = empId;
    }

    /** First and last name, the part that is set when only one is. */
    public String getName() {
        // TextUtils.isEmpty is true for null and for an empty string alike. With the last name
        // empty, the first name is returned as is, even if it is also empty or null. With the
        // first name empty, the last name is returned. With both set they join with one space, so
        // "Ana" and "Rao" give "Ana Rao".
        if (TextUtils.isEmpty(lastName)) return firstName;
        if (TextUtils.isEmpty(firstName)) return lastName;
        return firstName + " " + lastName;
    }

    public String getEmpName() {
        return getName();
    }

    public String getEmployeeName() {
        return getName();
    }

    public String getDisplayName() {
        return getName();
    }

    public void setName(String name) {
        // Keeps the whole name in firstName and clears lastName, so getName then returns exactly
        // the text passed in, with no space added.
        this.firstName = name;
        this.lastName = null;
    }

    /** The employee number, which also keys the customer that stands for this employee. */
    public String getCustomerKey() {
        return empNo;
    }

    public String getCountryCode() {
        return isdCode;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public Long getClientFormId() {
        return formId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getRank() {
        return rank;
    }

    public Long getManagerId() {
        return managerId;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public Long getImageMediaId() {
        return mediaId;
    }

    public Long getPhotoId() {
        return mediaId;
    }

    public void setImagePath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getImageMimeType() {
        return mediaMimeType;
    }

    public void setImageMimeType(String mediaMimeType) {
        this.mediaMimeType = mediaMimeType;
    }

    public void setImageSize(Long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Double getWorkLatitude() {
        return workLatitude;
    }

    public Double getWorkLongitude() {
        return workLongitude;
    }

    public Double getLatitude() {
        return workLatitude;
    }

    public Double getLongitude() {
        return workLongitude;
    }
}
