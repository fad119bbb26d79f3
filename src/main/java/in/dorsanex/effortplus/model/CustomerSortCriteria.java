/*
 * Carries one sort rule for customer lists: a priority, an order type, and the form field or
 * expression to sort on, linked to a parent sort through customerSortId. Instances come from JSON
 * through fromJson, are stored with toContentValues under snake_case column names, and are loaded
 * back with readFromCursor. readFromCursor reads columns 0 to 9 in the same field order that
 * toContentValues writes them. The JSON keys are the camelCase field names and the column keys are
 * their snake_case forms, so renaming a field means renaming its key in each method.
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

public class CustomerSortCriteria implements Serializable{

    private Long id;
    private Long customerSortId;
    private Integer priority;
    private Integer orderType;
    private String formFieldUniqueId;
    private String formFieldExpression;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * Returns null for a null object, so an optional JSON child can be passed straight through;
     * otherwise each field is read by its key through the AppUtils helpers.
     */
    public static CustomerSortCriteria fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        CustomerSortCriteria customerSortCriteria = new CustomerSortCriteria();
        customerSortCriteria.id = AppUtils.getLong(jsonObject, "id");
        customerSortCriteria.customerSortId = AppUtils.getLong(jsonObject, "customerSortId");
        customerSortCriteria.priority = AppUtils.getInteger(jsonObject, "priority");
        customerSortCriteria.orderType = AppUtils.getInteger(jsonObject, "orderType");
        customerSortCriteria.formFieldUniqueId = AppUtils.getString(jsonObject, "formFieldUniqueId");
        customerSortCriteria.formFieldExpression = AppUtils.getString(jsonObject, "formFieldExpression");
        customerSortCriteria.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        customerSortCriteria.modifiedBy = AppUtils.getLong(jsonObject, "modifiedBy");
        customerSortCriteria.createdTime = AppUtils.getDate(jsonObject, "createdTime");
        customerSortCriteria.modifiedTime = AppUtils.getDate(jsonObject, "modifiedTime");
        return customerSortCriteria;
    }

    /**
     * Writes into the given ContentValues when one is passed, so a caller can add its own columns
     * first; when values is null it creates a new set. Either way the same set is returned, and id
     * goes under the _id key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "customer_sort_id", customerSortId);
        AppUtils.putInteger(values, "priority", priority);
        AppUtils.putInteger(values, "order_type", orderType);
        AppUtils.putString(values, "form_field_unique_id", formFieldUniqueId);
        AppUtils.putString(values, "form_field_expression", formFieldExpression);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public String getFormFieldExpression() {
        return formFieldExpression;
    }

    public String getFormFieldUniqueId() {
        return formFieldUniqueId;
    }

    public Long getId() {
        return id;
    }

    public Integer getOrderType() {
        return orderType;
    }

    /**
     * Expects the cursor on a row whose columns 0 to 9 hold id, customerSortId, priority,
     * orderType, the two form field strings, createdBy, modifiedBy and the two times; each null
     * column becomes a null field.
     */
    public void readFromCursor(Cursor cursor) {
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.customerSortId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.priority = cursor.isNull(2) ? null : cursor.getInt(2);
        this.orderType = cursor.isNull(3) ? null : cursor.getInt(3);
        this.formFieldUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        this.formFieldExpression = cursor.isNull(5) ? null : cursor.getString(5);
        this.createdBy = cursor.isNull(6) ? null : cursor.getLong(6);
        this.modifiedBy = cursor.isNull(7) ? null : cursor.getLong(7);
        // Times are stored as text and parsed back with DateUtils2.parseDate.
        this.createdTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        this.modifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));

    }

    /**
     * Prints id under the label localId.
     */
    @Override
    public String toString() {
        return "CustomerSortCriteria{" + "localId=" + id + ", customerSortId=" + customerSortId + ", priority=" + priority + ", orderType=" + orderType + ", formFieldUniqueId='" + formFieldUniqueId + '\'' + ", formFieldExpression='" + formFieldExpression + '\'' + ", createdBy=" + createdBy + ", modifiedBy=" + modifiedBy + ", createdTime=" + createdTime + ", modifiedTime=" + modifiedTime + '}';
    }
}
