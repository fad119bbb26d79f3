/*
 * Represents a route plan: a named list of customer ids with a duration, a minimum number of
 * customers to complete, and timestamps. fromJson turns server JSON into a plan and flattens the
 * customer id list into one comma-separated string. toContentValues writes the fields as a row,
 * and readFromCursor reads them back by position in the same column order. getDuration replaces a
 * missing duration with 0, while the other getters return the fields as stored.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

@SuppressWarnings("serial")
public class RoutePlan implements Serializable {

    private Long routeId;
    private String routeName;
    private String customers;
    private Long duration;
    private Long minCustomersToComplete;
    private Date createdTime;
    private Date modifiedTime;
    private boolean deleted;


    /**
     * Returns null for a null object, so callers get no instance rather than an empty plan.
     */
    public static RoutePlan fromJson(JSONObject jobj, Context context) {
        if (jobj == null) {
            return null;
        }

        RoutePlan dto = new RoutePlan();

        dto.routeId = AppUtils.optLong(jobj, "routeId");
        dto.routeName = AppUtils.optString(jobj, "routeName");
        // The id list is joined with commas; for example, [12, 40, 7] becomes "12,40,7". A null
        // list leaves customers null, and an empty list gives an empty string.
        List<Long> customerIds = AppUtils.optLongList(jobj, "routeCustomers");

        if (customerIds != null) {
            dto.customers = TextUtils.join(",", customerIds);
        }

        dto.deleted = AppUtils.optBoolean(jobj, "isDeleted");
        dto.duration = AppUtils.optLong(jobj, "duration");
        dto.minCustomersToComplete = AppUtils.optLong(jobj, "minCustomersToComplete");
        // The JSON key is creationTime, while the column it is written to is created_time.
        dto.createdTime = AppUtils.optDate(jobj, "creationTime");
        dto.modifiedTime = AppUtils.optDate(jobj, "modifiedTime");


        return dto;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();

        AppUtils.putLong(values, "_id", routeId);
        AppUtils.putString(values, "name", routeName);
        AppUtils.putString(values, "customers", customers);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putLong(values, "duration", duration);
        AppUtils.putLong(values, "min_customers_to_complete", minCustomersToComplete);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);

        return values;
    }

    public String getCustomers() {
        return customers;
    }

    /**
     * Unboxes with a default, so callers get 0 rather than null when no duration was received or
     * stored.
     */
    public long getDuration() {
        return duration == null ? 0 : duration;
    }

    public Long getRouteId() {
        return routeId;
    }

    public Long getMinCustomersToComplete() {
        return minCustomersToComplete;
    }

    public String getRouteName() {
        return routeName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Reads eight columns from the current row, starting at column 0, in the order toContentValues
     * writes them. deleted is parsed from its text form and is false for a NULL column. The two
     * dates are parsed from text by DateUtils2 and stay null for NULL.
     */
    public void readFromCursor(Cursor cursor) {
        int index = 0;
        routeId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        routeName = cursor.getString(index);
        index++;

        customers = cursor.getString(index);
        index++;

        deleted = !cursor.isNull(index) ? Boolean.parseBoolean(cursor.getString(index)) : false;
        index++;

        duration = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        minCustomersToComplete = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;

        createdTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;

        modifiedTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;

    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RoutePlan{");
        sb.append("id=").append(routeId);
        sb.append(", name='").append(routeName).append('\'');
        sb.append(", customers='").append(customers).append('\'');
        sb.append(", deleted=").append(deleted);
        sb.append(", duration=").append(duration);
        sb.append(", minCustomersToComplete=").append(minCustomersToComplete);
        sb.append(", createdTime=").append(createdTime);
        sb.append(", modifiedTime=").append(modifiedTime);
        sb.append('}');
        return sb.toString();
    }
}
