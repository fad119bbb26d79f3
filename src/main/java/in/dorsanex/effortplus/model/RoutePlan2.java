/*
 * Moves an assigned route between server JSON, a ContentValues row and a Cursor row, and exposes
 * its fields through getters and setters, several of them second names for the same field.
 * fromJson looks the server id up in AssignedRouteStore, so parsing needs a Context and reads the
 * database. The result carries the local id of any route already stored under that server id.
 * parseRoute checks the four date strings first and only then calls fromJson. toContentValues
 * writes twenty-one columns and populateFrom reads them back by index in that order, so the two
 * must change together.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.AssignedRouteStore;

/**
 * A route plan assigned to the employee for some days, stored in assigned_routes: the plan it
 * comes from, its customers (the server's ids as sent, and the local ids of customers added on
 * the device), its dates and whether it was completed or rejected. A recurring route names its
 * parent route. Columns are read by position in the order of toContentValues.
 */
public class RoutePlan2 implements Serializable {
    /**
     * The row id in assigned_routes; getId and getLocalId both return it, never the server id.
     */
    private Long localId;
    private Long remoteId;
    private Long planId;
    private String routeName;
    private Long duration;
    private Long minCustomers;
    private Date startDate;
    private Date endDate;
    private Long status;
    /**
     * The customer list as the server sent it; addedCustomerIds holds those added on the device,
     * and the two are kept in separate columns.
     */
    private String customerIds;
    private String addedCustomerIds;
    private Date completionTime;
    private Long recurringParentId;
    private Boolean rejected;
    private Date rejectedAt;
    private Long androidEventId;
    private Boolean dirty;
    /**
     * Set from the caller's flag in fromJson, not from the JSON.
     */
    private Boolean cached;
    private Boolean deleted;
    private Date creationTime;
    private Date modificationTime;

    /**
     * Builds an assigned route from server JSON; cached says whether the route is kept on the
     * device. The local id is that of the stored route with the same server id.
     */
    public static RoutePlan2 fromJson(JSONObject jsonObject, Context context, boolean cached) {
        RoutePlan2 plan = new RoutePlan2();
        plan.remoteId = AppUtils.optLong(jsonObject, "assignedRouteId");
        // The lookup only runs when the JSON has a server id; with none the local id stays null
        // and toContentValues writes no _id.
        if (plan.remoteId != null) {
            plan.localId = AssignedRouteStore.getInstance(context).findLocalIdByRemoteId(plan.remoteId);
        }
        plan.planId = AppUtils.optLong(jsonObject, "routePlanId");
        plan.routeName = AppUtils.optString(jsonObject, "routeName");
        plan.duration = AppUtils.optLong(jsonObject, "duration");
        plan.minCustomers = AppUtils.optLong(jsonObject, "minCustomersToComplete");
        plan.startDate = AppUtils.optDate(jsonObject, "startDate");
        plan.endDate = AppUtils.optDate(jsonObject, "endDate");
        plan.status = AppUtils.optLong(jsonObject, "status");
        plan.customerIds = AppUtils.optString(jsonObject, "customerIds");
        plan.completionTime = AppUtils.optDate(jsonObject, "completionTime");
        plan.recurringParentId = AppUtils.optLong(jsonObject, "recurringParentId");
        plan.rejected = AppUtils.optBoolean(jsonObject, "rejected");
        plan.rejectedAt = AppUtils.optDate(jsonObject, "rejectedTime");
        // Fields the server does not send stay null here: the added customers, the android event
        // id, dirty and the two local times.
        plan.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        plan.cached = cached;
        return plan;
    }

    /** As fromJson, but a date that the server sends and that can't be read is an error. */
    public static RoutePlan2 parseRoute(JSONObject jsonObject, Context context, boolean cached) throws ParseException {
        // Each date string is parsed only to test it; the results are discarded and fromJson reads
        // the dates again. The first bad one throws ParseException before the store lookup in
        // fromJson runs, so no route is built.
        for (String key : new String[]{"startDate", "endDate", "completionTime", "rejectedTime"}) {
            DateParser.parse(AppUtils.optString(jsonObject, key));
        }
        return fromJson(jsonObject, context, cached);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // With no local id the _id column is left out, so the row's id is not set from here.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "route_plan_id", planId);
        AppUtils.putString(values, "route_name", routeName);
        AppUtils.putLong(values, "duration", duration);
        AppUtils.putLong(values, "min_customers_to_complete", minCustomers);
        AppUtils.putDate(values, "start_date", startDate);
        AppUtils.putDate(values, "end_date", endDate);
        AppUtils.putLong(values, "status", status);
        // Column 9 keeps the server's customer ids and column 10 the ones added on the device;
        // populateFrom reads them at those indexes.
        AppUtils.putString(values, "remote_cutomer_ids", customerIds);
        AppUtils.putString(values, "local_added_customer_ids", addedCustomerIds);
        AppUtils.putDate(values, "completion_time", completionTime);
        AppUtils.putLong(values, "recurring_parent_id", recurringParentId);
        AppUtils.putBoolean(values, "rejected", rejected);
        AppUtils.putDate(values, "rejected_time", rejectedAt);
        AppUtils.putLong(values, "android_event_id", androidEventId);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "cached", cached);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "local_creation_time", creationTime);
        AppUtils.putDate(values, "local_modification_time", modificationTime);
        return values;
    }

    public void populateFrom(Cursor cursor) {
        // Twenty-one columns are read by index, 0 to 20, in the order toContentValues writes them;
        // a reordered projection would put values into the wrong fields.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        planId = cursor.isNull(2) ? null : cursor.getLong(2);
        routeName = cursor.getString(3);
        duration = cursor.isNull(4) ? null : cursor.getLong(4);
        minCustomers = cursor.isNull(5) ? null : cursor.getLong(5);
        startDate = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        endDate = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        status = cursor.isNull(8) ? null : cursor.getLong(8);
        customerIds = cursor.getString(9);
        addedCustomerIds = cursor.getString(10);
        completionTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        recurringParentId = cursor.isNull(12) ? null : cursor.getLong(12);
        // Boolean columns are read as text, so only "true", in any case, parses as true.
        rejected = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        rejectedAt = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        androidEventId = cursor.isNull(15) ? null : cursor.getLong(15);
        dirty = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        cached = cursor.isNull(17) ? null : Boolean.parseBoolean(cursor.getString(17));
        deleted = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        creationTime = cursor.isNull(19) ? null : DateUtils2.parseDate(cursor.getString(19));
        modificationTime = cursor.isNull(20) ? null : DateUtils2.parseDate(cursor.getString(20));
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns the local id, as getLocalId does, not the server id.
     */
    public Long getId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getTitle() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getRequiredCount() {
        return minCustomers;
    }

    public void setMinCustomers(Long minCustomers) {
        this.minCustomers = minCustomers;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Another name for the start date; there is no separate assigned date field.
     */
    public Date getAssignedDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Another name for the end date.
     */
    public Date getEndTime() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public String getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(String customerIds) {
        this.customerIds = customerIds;
    }

    public void setCustomers(String customerIds) {
        this.customerIds = customerIds;
    }

    public String getAddedCustomerIds() {
        return addedCustomerIds;
    }

    /**
     * Returns the customers added on the device, not the server's customer ids.
     */
    public String getCustomerId() {
        return addedCustomerIds;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public Long getRecurringParentId() {
        return recurringParentId;
    }

    /**
     * getRecurringParentId, getRecurrenceId and getParentRouteId all return the same parent route
     * id.
     */
    public Long getRecurrenceId() {
        return recurringParentId;
    }

    public Long getParentRouteId() {
        return recurringParentId;
    }

    public void setParentRouteId(Long recurringParentId) {
        this.recurringParentId = recurringParentId;
    }

    public Boolean getRejected() {
        return rejected;
    }

    /**
     * Returns the Boolean itself, which is null when the stored column was null or it was never
     * set; unboxing it to boolean then throws NullPointerException.
     */
    public Boolean isRejected() {
        return rejected;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public Date getRejectedAt() {
        return rejectedAt;
    }

    public void setRejectedAt(Date rejectedAt) {
        this.rejectedAt = rejectedAt;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Sets the same dirty field as setDirty.
     */
    public void setModified(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getCached() {
        return cached;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    /** Only a route the server knows has details to fetch. */
    public boolean isFetchable() {
        return remoteId != null;
    }
}
