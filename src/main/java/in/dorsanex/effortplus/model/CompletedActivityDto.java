/*
 * Moves one completed activity between server JSON, a completed_activities row and its callers.
 * fromJson fills the server ids (activity, form, route), the customer and the completion time, and
 * marks the record not dirty. The device's form and route ids are not in the JSON, so callers set
 * them through setClientFormId and setLocalRouteId. toContentValues and fillFromCursor share the
 * column order 0 to 8.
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
 * A customer activity completed during an assigned route, stored in completed_activities: the
 * activity's form and the route, each by local and by server id. Columns are read by position in
 * the order of toContentValues.
 */
public class CompletedActivityDto implements Serializable {
    private Long localId;
    private Long remoteActivityId;
    /**
     * The device's id for the activity's form, as opposed to formRemoteId.
     */
    private Long clientFormId;
    private Long localRouteId;
    private Long customerId;
    private Date completedTime;
    private Boolean dirty;
    private Long formRemoteId;
    private Long remoteRouteId;

    public static CompletedActivityDto fromJson(JSONObject jsonObject, Context context) {
        CompletedActivityDto completedActivityDto = new CompletedActivityDto();
        completedActivityDto.remoteActivityId = AppUtils.optLong(jsonObject, "activityId");
        completedActivityDto.formRemoteId = AppUtils.optLong(jsonObject, "formId");
        completedActivityDto.remoteRouteId = AppUtils.optLong(jsonObject, "assignedRouteId");
        completedActivityDto.customerId = AppUtils.optLong(jsonObject, "customerId");
        completedActivityDto.completedTime = AppUtils.optDate(jsonObject, "completedTime");
        // A record built from server data starts with dirty false.
        completedActivityDto.dirty = false;
        return completedActivityDto;
    }

    public ContentValues toContentValues(ContentValues values) {
        // With null a fresh set is made; otherwise the caller's set is filled and returned.
        if (values == null) values = new ContentValues();
        // "_id" is put only for a stored row.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_activity_id", remoteActivityId);
        AppUtils.putLong(values, "client_form_id", clientFormId);
        AppUtils.putLong(values, "local_assigned_route_id", localRouteId);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putDate(values, "activity_completed_time", completedTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "remote_form_id", formRemoteId);
        AppUtils.putLong(values, "remote_assigned_route_id", remoteRouteId);
        return values;
    }

    public void fillFromCursor(Cursor cursor, Context context) {
        // Positions 0 to 8 follow the put order in toContentValues.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteActivityId = cursor.isNull(1) ? null : cursor.getLong(1);
        clientFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        localRouteId = cursor.isNull(3) ? null : cursor.getLong(3);
        customerId = cursor.isNull(4) ? null : cursor.getLong(4);
        // The completion time is stored as text and parsed by DateUtils2.
        completedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        // The flag is stored as text; only "true" in any case reads as true, and NULL stays null.
        dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        formRemoteId = cursor.isNull(7) ? null : cursor.getLong(7);
        remoteRouteId = cursor.isNull(8) ? null : cursor.getLong(8);
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteActivityId() {
        return remoteActivityId;
    }

    public Long getClientFormId() {
        return clientFormId;
    }

    /**
     * Returns the device's form id, the same as getClientFormId.
     */
    public Long getFormId() {
        return clientFormId;
    }

    public void setClientFormId(Long clientFormId) {
        this.clientFormId = clientFormId;
    }

    public Long getFormRemoteId() {
        return formRemoteId;
    }

    public Long getLocalRouteId() {
        return localRouteId;
    }

    public void setLocalRouteId(Long localRouteId) {
        this.localRouteId = localRouteId;
    }

    public Long getRemoteRouteId() {
        return remoteRouteId;
    }
}
