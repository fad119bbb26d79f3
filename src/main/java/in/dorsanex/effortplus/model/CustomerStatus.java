/*
 * Converts a customer_status row between server JSON, ContentValues and a Cursor. fromJson fills
 * only the customer, route, completed flag and change time. The row key, local route id, dirty
 * flag and local modification time stay null until the caller sets them through setId,
 * setLocalAssignedRouteId, setDirty and setLocalModificationTime. The cursor must carry _id at
 * position 0 and eight columns in all, even though toContentValues leaves _id out while id is
 * null.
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

/**
 * Whether a customer of an assigned route plan has been visited, stored in customer_status. The
 * route is named by its server id and, once known here, by its local id; the status column holds
 * the completed flag. Columns are read by position in the order of toContentValues.
 */
public class CustomerStatus implements Serializable {
    /**
     * Row key, returned by both getId and getLocalId; it is put as _id only when non-null, so a
     * status built by fromJson carries no key.
     */
    private Long id;
    private Long customerId;
    private Long assignedRouteId;
    private Long localAssignedRouteId;
    private Boolean completed;
    private Date statusChangeTime;
    private Boolean dirty;
    private Date localModificationTime;

    public static CustomerStatus fromJson(JSONObject jsonObject, Context context) {
        CustomerStatus status = new CustomerStatus();
        status.customerId = AppUtils.optLong(jsonObject, "customerId");
        status.assignedRouteId = AppUtils.optLong(jsonObject, "assignedRouteId");
        status.completed = AppUtils.optBoolean(jsonObject, "completed");
        status.statusChangeTime = AppUtils.optDate(jsonObject, "statusChangeTime");
        return status;
    }

    /**
     * Writes into the given ContentValues, or into a new one when values is null, and returns that
     * same object, so the caller can pass one instance in and keep filling it.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putLong(values, "assigned_route_id", assignedRouteId);
        AppUtils.putLong(values, "local_assigned_route_id", localAssignedRouteId);
        AppUtils.putBoolean(values, "status", completed);
        AppUtils.putDate(values, "status_change_time", statusChangeTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        customerId = cursor.isNull(1) ? null : cursor.getLong(1);
        assignedRouteId = cursor.isNull(2) ? null : cursor.getLong(2);
        localAssignedRouteId = cursor.isNull(3) ? null : cursor.getLong(3);
        // Boolean.parseBoolean is true only for the text "true" in any case and false for any
        // other text, so the completed and dirty flags read back true only when the stored column
        // reads that way; a NULL column stays null.
        completed = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        statusChangeTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        localModificationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
    }

    public Long getId() {
        return id;
    }

    public Long getLocalId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getAssignedRouteId() {
        return assignedRouteId;
    }

    public Long getLocalAssignedRouteId() {
        return localAssignedRouteId;
    }

    public void setLocalAssignedRouteId(Long localAssignedRouteId) {
        this.localAssignedRouteId = localAssignedRouteId;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
