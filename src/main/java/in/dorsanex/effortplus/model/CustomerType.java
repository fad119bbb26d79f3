package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * A customer type as sent by the server and kept in customer_types. Types order by id, then by
 * name, so two lists of the same types sort alike. The type's name is also what the filter marks
 * as checked, and the id is the id of its menu item.
 */
public class CustomerType implements Serializable, Comparable<CustomerType> {
    private int id;
    private String name;

    public static CustomerType fromJson(JSONObject jsonObject, Context context) {
        CustomerType customerType = new CustomerType();
        Integer id = AppUtils.optInteger(jsonObject, "customerTypeId");
        customerType.id = id == null ? 0 : id;
        customerType.name = AppUtils.optString(jsonObject, "customerTypeName");
        return customerType;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        values.put("_id", id);
        AppUtils.putString(values, "name", name);
        return values;
    }

    public void readFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
    }

    @Override
    public int compareTo(CustomerType other) {
        if (id != other.id) {
            return id < other.id ? -1 : 1;
        }
        if (name == null || other.name == null) {
            return name == null ? (other.name == null ? 0 : -1) : 1;
        }
        return name.compareTo(other.name);
    }

    public int getId() {
        return id;
    }

    public int getMenuItemId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTypeId() {
        return name;
    }
}
