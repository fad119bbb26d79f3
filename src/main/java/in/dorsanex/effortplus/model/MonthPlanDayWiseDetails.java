/*
 * Represents one day's entry of a month plan and converts it between a server JSON object, a
 * ContentValues row and a Cursor row. An entry is identified locally by localId and on the server
 * by remoteId. toJson sends one of these, while fromJson reads only the remote id, so an object
 * built from JSON has no localId and toContentValues then leaves out _id. The setters let a caller
 * build a new entry before it is first stored or sent.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class MonthPlanDayWiseDetails implements Serializable{
    private Long localId;
    private Long remoteId;
    private Long monthPlanLocalId;
    private Integer monthPlanId;
    private String date;
    private Integer type;
    private Long routePlanId;
    private Long empId;
    private String objective;
    private Date modifiedTime;

    /**
     * On any JSONException the partial object is discarded and null is returned, so callers must
     * check for null.
     */
    public JSONObject toJson(Context context){
        JSONObject json = new JSONObject();
        try {
            // An entry not yet known to the server is sent with its localId as clientSideId; once
            // remoteId is set, only id is sent and never both. Example: localId 7 with remoteId
            // null gives clientSideId 7, while remoteId 42 gives id 42 and no clientSideId.
            if(remoteId == null){
                json.put("clientSideId", localId);
            } else{
                json.put("id", remoteId);
            }
            // monthPlanId is written only when present; the other keys are handed to the AppUtils
            // helpers as they are.
            if(monthPlanId != null) {
                AppUtils.putJsonInteger(json, "monthPlanId", monthPlanId);
            }
            AppUtils.putJsonLong(json, "monthPlanLocalId", monthPlanLocalId);

            AppUtils.putJsonLong(json, "empId", empId);
            AppUtils.putJsonString(json, "date", date);
            AppUtils.putJsonInteger(json, "type", type);
            AppUtils.putJsonLong(json, "routePlanId", routePlanId);
            AppUtils.putJsonString(json, "objective", objective);
            AppUtils.putJsonDate(json, "modifiedTime", modifiedTime);


        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Returns null for null input rather than throwing. clientSideId is not read, so localId stays
     * null.
     */
    public static MonthPlanDayWiseDetails fromJson(JSONObject json, Context context){

        if(json == null){
            return null;
        }
        MonthPlanDayWiseDetails dayWiseDetails = new MonthPlanDayWiseDetails();

        dayWiseDetails.monthPlanLocalId = AppUtils.getNullableLong(json, "monthPlanLocalId");
        dayWiseDetails.remoteId = AppUtils.getNullableLong(json, "id");
        dayWiseDetails.monthPlanId = AppUtils.getNullableInteger(json, "monthPlanId");
        dayWiseDetails.date = AppUtils.getNullableString(json, "date");
        dayWiseDetails.type = AppUtils.getNullableInteger(json, "type");
        dayWiseDetails.routePlanId = AppUtils.getNullableLong(json, "routePlanId");
        dayWiseDetails.empId = AppUtils.getNullableLong(json, "empId");
        dayWiseDetails.objective = AppUtils.getNullableString(json, "objective");
        dayWiseDetails.modifiedTime = AppUtils.getNullableDate(json, "modifiedTime");

        return dayWiseDetails;
    }

    /**
     * Creates a ContentValues when null is passed. _id is set only when localId is known, so an
     * object without a localId produces no _id column.
     */
    public ContentValues toContentValues(ContentValues values){
        if(values == null){
            values = new ContentValues();
        }
        if(localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "month_plan_client_id", monthPlanLocalId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putInteger(values, "month_plan_id", monthPlanId);
        AppUtils.putString(values, "date", date);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putLong(values, "route_plan_id", routePlanId);
        AppUtils.putLong(values, "emp_id", empId);
        AppUtils.putString(values, "objective", objective);
        AppUtils.putDate(values, "modified_time", modifiedTime);

        return values;
    }

    public String getDate() {
        return date;
    }

    public Long getEmpId() {
        return empId;
    }

    public String getObjective() {
        return objective;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getRoutePlanId() {
        return routePlanId;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Reads by position, with column 1 the remote id, 2 the month plan id and 3 the month plan
     * local id; the query must keep that order. modifiedTime must be text that
     * DateUtils2.parseDate accepts.
     */
    public void loadFromCursor(Cursor cursor){
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        monthPlanLocalId = cursor.isNull(3) ? null : cursor.getLong(3);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        monthPlanId = cursor.isNull(2) ? null : cursor.getInt(2);
        date = cursor.isNull(4) ? null : cursor.getString(4);
        type = cursor.isNull(5) ? null : cursor.getInt(5);
        routePlanId = cursor.isNull(6) ? null : cursor.getLong(6);
        empId = cursor.isNull(7) ? null : cursor.getLong(7);
        objective = cursor.isNull(8) ? null : cursor.getString(8);
        modifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));



    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Takes a primitive long, so passing a null Long unboxes it and throws NullPointerException.
     * The same holds for setMonthPlanLocalId and setRoutePlanId.
     */
    public void setEmpId(long empId) {
        this.empId = empId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setMonthPlanLocalId(long monthPlanLocalId) {
        this.monthPlanLocalId = monthPlanLocalId;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public void setRoutePlanId(long routePlanId) {
        this.routePlanId = routePlanId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MonthPlanDayWiseDetails{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", monthPlanId=" + monthPlanId +
                ", date=" + date +
                ", type=" + type +
                ", routePlanId=" + routePlanId +
                ", empId=" + empId +
                ", objective='" + objective + '\'' +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
