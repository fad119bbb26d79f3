/*
 * Models one customer time slot in a day plan and converts it between server JSON, SQLite
 * ContentValues and a Cursor row. fromJson builds a new object on each call without looking up an
 * existing row, so id stays null and toContentValues writes no _id for it. toJson maps customerId
 * to its remote id through CustomerRepository, but sends dayPlanId as stored, and leaves out
 * dayPlanAdditionalDetailId and id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;

public class DayPlanAdditionalDetails implements Serializable {

    private Long dayPlanAdditionalDetailId;
    private Long dayPlanId;
    private Long customerId;
    private String fromTime;
    private String toTime;
    /**
     * Local row id; only loadFromCursor sets it, and toContentValues writes it as _id when it is
     * non-null.
     */
    private Long id;

    /**
     * The JSON key is read as "dayplanAdditionalDetailId" with a lowercase p, unlike the field
     * name.
     */
    public static DayPlanAdditionalDetails fromJson(JSONObject json, Context context) {
        DayPlanAdditionalDetails dpAdditionalDetails = new DayPlanAdditionalDetails();

        dpAdditionalDetails.dayPlanAdditionalDetailId = AppUtils.getJsonLong(json, "dayplanAdditionalDetailId");
        dpAdditionalDetails.dayPlanId = AppUtils.getJsonLong(json, "dayPlanId");
        dpAdditionalDetails.customerId = AppUtils.getJsonLong(json, "customerId");
        dpAdditionalDetails.fromTime = AppUtils.getJsonString(json, "fromTime");
        dpAdditionalDetails.toTime = AppUtils.getJsonString(json, "toTime");

        return dpAdditionalDetails;
    }

    /**
     * Fills the given ContentValues (or a new one), and the caller may pass an instance to reuse;
     * the order of these columns in the table must match the indexes loadFromCursor reads.
     */
    public ContentValues toContentValues(ContentValues values) {
        if(values==null) values = new ContentValues();
        if(id != null) values.put("_id", id);
        AppUtils.putLong(values, "day_plan_additional_detail_id", dayPlanAdditionalDetailId);
        AppUtils.putLong(values, "day_plan_id", dayPlanId);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putString(values, "from_time", fromTime);
        AppUtils.putString(values, "to_time", toTime);
        return values;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getDayPlanAdditionalDetailId() {
        return dayPlanAdditionalDetailId;
    }

    public Long getDayPlanId() {
        return dayPlanId;
    }

    public String getFromTime() {
        return fromTime;
    }

    /**
     * Returns null if a put throws JSONException; the payload has only customer, plan and the two
     * time strings.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            DayPlannerDao.getInstance(context);
            // customerId is taken to be a local customer id here and sent as the remote id the
            // repository returns for it.
            Long remoteCustomerId = customerRepository.getRemoteIdOf(customerId);
            // The day plan id goes out as stored, with no remote-id lookup.
            Long remoteDayPlanId = this.dayPlanId;

            AppUtils.putJsonLong(json, "customerId", remoteCustomerId);
            AppUtils.putJsonLong(json, "dayPlanId", remoteDayPlanId);
            AppUtils.putJsonString(json, "fromTime", fromTime);
            AppUtils.putJsonString(json, "toTime", toTime);

        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public String getToTime() {
        return toTime;
    }

    /**
     * Reads by fixed column indexes 0 to 5, in the same order as the columns in toContentValues
     * with _id first; the time strings are copied as text without parsing.
     */
    public void loadFromCursor(Cursor cursor) {
        int column = 0;
        id = cursor.isNull(column++) ? null : cursor.getLong(0);
        dayPlanAdditionalDetailId = cursor.isNull(column++) ? null : cursor.getLong(1);
        dayPlanId = cursor.isNull(column++) ? null : cursor.getLong(2);
        customerId = cursor.isNull(column++) ? null : cursor.getLong(3);
        fromTime = cursor.getString(4);
        toTime = cursor.isNull(5)?null:cursor.getString(5);
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    @Override
    public String toString() {
        return "DayPlanAdditionalDetails{" +
                "dayPlanAdditionalDetailId=" + dayPlanAdditionalDetailId +
                ", dayPlanId=" + dayPlanId +
                ", customerId=" + customerId +
                ", fromTime='" + fromTime + '\'' +
                ", toTime='" + toTime + '\'' +
                ", id=" + id +
                '}';
    }
}
