/*
 * Carries one record of ids, audit user ids, timestamps and a deleted flag between a JSON payload
 * and Android ContentValues. fromJson reads each field from a camelCase JSON key through AppUtils
 * helpers, and toContentValues writes the same fields under snake_case column keys. No state is
 * shared beyond the instance fields, and no call order is required. An instance built with the
 * no-argument constructor has every field null.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Every field is a boxed type or Date, both of which are Serializable, so the whole object can be
 * serialized.
 */
public class EmployeeSignInTerritoriesMappingDto implements Serializable {
    private Long employeeSignInTerritoriesMappingId;
    private Long territoryId;
    private Long empId;
    private Long companyId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Boxed, so it stays null until set, which is distinct from false.
     */
    private Boolean deleted;

    public EmployeeSignInTerritoriesMappingDto() {
    }

    public static EmployeeSignInTerritoriesMappingDto fromJson(JSONObject jsonObject, Context context) {
        // Null input yields null rather than an empty object, so callers must check the result.
        if (jsonObject == null)
            return null;
        EmployeeSignInTerritoriesMappingDto employeeSignInTerritoriesMappingDto = new EmployeeSignInTerritoriesMappingDto();
        // Each key is read independently, and the AppUtils helper decides what a missing or
        // malformed key yields.
        employeeSignInTerritoriesMappingDto.employeeSignInTerritoriesMappingId = AppUtils.getLongValue(jsonObject, "employeeSignInTerritoriesMappingId");
        employeeSignInTerritoriesMappingDto.territoryId = AppUtils.getLongValue(jsonObject, "territoryId");
        employeeSignInTerritoriesMappingDto.empId = AppUtils.getLongValue(jsonObject, "empId");
        employeeSignInTerritoriesMappingDto.companyId = AppUtils.getLongValue(jsonObject, "companyId");
        employeeSignInTerritoriesMappingDto.createdBy = AppUtils.getLongValue(jsonObject, "createdBy");
        employeeSignInTerritoriesMappingDto.modifiedBy = AppUtils.getLongValue(jsonObject, "modifiedBy");
        employeeSignInTerritoriesMappingDto.createdTime = AppUtils.getDateValue(jsonObject, "createdTime");
        employeeSignInTerritoriesMappingDto.modifiedTime = AppUtils.getDateValue(jsonObject, "modifiedTime");
        employeeSignInTerritoriesMappingDto.deleted = AppUtils.getBooleanValue(jsonObject, "deleted");
        return employeeSignInTerritoriesMappingDto;
    }


    public ContentValues toContentValues(ContentValues contentValues) {
        // A null argument gets a fresh ContentValues, while a non-null one is filled in place and
        // returned, overwriting any same-named keys already in it.
        if (contentValues == null)
            contentValues = new ContentValues();

        // Each column key pairs with a JSON key in fromJson, for example territoryId with
        // territory_id, so renaming one side alone breaks the mapping.
        AppUtils.putLong(contentValues, "employee_sign_in_territories_mapping_id", employeeSignInTerritoriesMappingId);
        AppUtils.putLong(contentValues, "territory_id", territoryId);
        AppUtils.putLong(contentValues, "emp_id", empId);
        AppUtils.putLong(contentValues, "company_id", companyId);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        AppUtils.putBoolean(contentValues, "deleted", deleted);

        return contentValues;
    }

    public Long getEmployeeSignInTerritoriesMappingId() {
        return employeeSignInTerritoriesMappingId;
    }

    @Override
    public String toString() {
        return "EmployeeSignInTerritoriesMappingDto{" +
                "employeeSignInTerritoriesMappingId=" + employeeSignInTerritoriesMappingId +
                ", territoryId=" + territoryId +
                ", empId=" + empId +
                ", companyId=" + companyId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", deleted=" + deleted +
                '}';
    }

    /**
     * Returns the same value as getEmployeeSignInTerritoriesMappingId under a shorter name.
     */
    public Long getId() {
        return employeeSignInTerritoriesMappingId;
    }
}
