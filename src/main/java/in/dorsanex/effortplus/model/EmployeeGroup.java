/*
 * Carries an employee group's id, name and type id from a JSON object into a ContentValues row
 * keyed by emp_group_id, emp_group_names and emp_group_type_ids.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class EmployeeGroup implements Serializable{

    private Long empGroupId;
    private String empGroupName;
    private Long empGroupTypeId;


    public static EmployeeGroup fromJson(JSONObject jo, Context c) {
        EmployeeGroup employeeGroup = new EmployeeGroup();
        employeeGroup.empGroupId = AppUtils.getJsonLong(jo, "empGroupId");
        employeeGroup.empGroupName = AppUtils.getJsonString(jo, "empGroupName");
        employeeGroup.empGroupTypeId = AppUtils.getJsonLong(jo, "empGroupTypeId");
        return employeeGroup;
    }

    /**
     * Fills baseValues in place when one is given, otherwise a new object. The id goes through a
     * plain put and is left out entirely when it is null, so an emp_group_id already in baseValues
     * survives. Name and type go through AppUtils helpers instead.
     */
    public ContentValues toContentValues(ContentValues baseValues) {
        ContentValues values = baseValues;
        if (values == null)
            values = new ContentValues();
        if (empGroupId != null)
            values.put("emp_group_id", empGroupId);
        AppUtils.putString(values, "emp_group_names", empGroupName);
        AppUtils.putLong(values, "emp_group_type_ids", empGroupTypeId);

        return values;
    }


    public Long getEmpGroupId() {
        return empGroupId;
    }

    @Override
    public String toString() {
        return "EmployeeGroups{" +
                "empGrpId=" + empGroupId +
                ", empGrpName='" + empGroupName + '\'' +
                ", empGroupTypeId=" + empGroupTypeId +
                '}';
    }
}
