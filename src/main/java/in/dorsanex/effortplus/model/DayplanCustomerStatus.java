/*
 * Records whether one customer in a day plan has been completed and when, and moves that record
 * between server JSON, a local database row and back. fromJson turns the server's customer id into
 * a local one through CustomerRepository and reuses an existing DayPlanCustomerDao record for the
 * same day plan and customer when one exists. toContentValues and readFromCursor handle the local
 * row. toJson maps the local customer id back to the remote id before sending.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import java.text.ParseException;
import lombok.SneakyThrows;

public class DayplanCustomerStatus implements Serializable {
    private Long localDayplanId;
    private Long localCustomerId;
    private Boolean completed;
    private Date completedTime;
    private Date customerStatusModifiedTime;


    /**
     * Lombok's SneakyThrows lets a ParseException from DateParser.parseDate escape without being
     * declared, so a malformed date string ends the whole call.
     */
    @SneakyThrows(ParseException.class)
    public static DayplanCustomerStatus fromJson(JSONObject jsonDayplanCustomerStatus, Context context, Long localDayplanId) throws JSONException {
        // optLong gives 0 when the key is missing or not numeric, and that 0 is then passed to the
        // repository lookup.
        Long remoteCustomerId = jsonDayplanCustomerStatus.optLong("customerId");
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        Long localCustomerId = customerRepository.getCustomerIdByRemoteId(remoteCustomerId);
        DayPlanCustomerDao dayPlanCustomerDao = DayPlanCustomerDao.getInstance(context);
        DayplanCustomerStatus existingDayPlanCustomer = null;
        // The lookup needs both ids; if either is null a fresh object is built instead, e.g. a
        // null localDayplanId always yields a new instance.
        if (localDayplanId != null && localCustomerId != null) {
            existingDayPlanCustomer = dayPlanCustomerDao.findByDayPlanAndCustomer(localDayplanId, localCustomerId);
        }
        DayplanCustomerStatus dayplanCustomerStatus;
        if (existingDayPlanCustomer != null) {
            dayplanCustomerStatus = existingDayPlanCustomer;
        } else {
            dayplanCustomerStatus = new DayplanCustomerStatus();
        }
        // These overwrite the fields even on a reused record, and localCustomerId keeps whatever
        // the repository returned, null included.
        dayplanCustomerStatus.setLocalDayplanId(localDayplanId);
        dayplanCustomerStatus.setLocalCustomerId(localCustomerId);
        // optBoolean gives false when "completed" is absent, so a missing flag reads as not
        // completed.
        dayplanCustomerStatus.setCompleted(jsonDayplanCustomerStatus.optBoolean("completed"));
        // isNull is true both for an absent key and for JSON null, and in either case the current
        // time is used, so the modified time is always set.
        if (!jsonDayplanCustomerStatus.isNull("modifiedTime")) {
            dayplanCustomerStatus.setCustomerStatusModifiedTime(DateParser.parseDate(jsonDayplanCustomerStatus.getString("modifiedTime")));
        } else {
            dayplanCustomerStatus.setCustomerStatusModifiedTime(new Date());
        }
        // With no completedTime in the JSON, a reused record keeps its earlier completed time.
        if (!jsonDayplanCustomerStatus.isNull("completedTime")) {
            dayplanCustomerStatus.setCompletedTime(DateParser.parseDate(jsonDayplanCustomerStatus.getString("completedTime")));
        }
        return dayplanCustomerStatus;
    }

    public Boolean getCompleted() {
        return completed;
    }

    /**
     * The passed-in ContentValues is filled and returned, so a caller can add its own columns
     * first; null makes a new one.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        AppUtils.putLong(cv, "local_dayplan_id", localDayplanId);
        AppUtils.putLong(cv, "local_customer_id", localCustomerId);
        AppUtils.putBoolean(cv, "completed", completed);
        AppUtils.putDate(cv, "completed_time", completedTime);
        AppUtils.putDate(cv, "completed_status_modifiedtime", customerStatusModifiedTime);
        return cv;
    }

    /**
     * Returns null instead of a partial object if any JSONException is raised.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonDayplanCustomerStatus = new JSONObject();
        try {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            Long customerId = customerRepository.getRemoteIdOf(getLocalCustomerId());
            // "completed" and "completedTime" are left out when null, while "customerId" and
            // "modifiedTime" are always handed to AppUtils.
            if (completed != null)
                AppUtils.putJsonBoolean(jsonDayplanCustomerStatus, "completed", completed);
            if (completedTime != null)
                AppUtils.putJsonDate(jsonDayplanCustomerStatus, "completedTime", completedTime);

            AppUtils.putJsonLong(jsonDayplanCustomerStatus, "customerId", customerId);
            AppUtils.putJsonDate(jsonDayplanCustomerStatus, "modifiedTime", customerStatusModifiedTime);
        } catch (JSONException e) {
            return null;
        }
        return jsonDayplanCustomerStatus;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Long getLocalDayplanId() {
        return localDayplanId;
    }

    public void readFromCursor(Cursor cursor) {
        // column 0 is not read
        int i = 1;
        setLocalDayplanId(cursor.isNull(i) ? null : cursor.getLong(i));
        i++;
        setLocalCustomerId(cursor.isNull(i) ? null : cursor.getLong(i));
        i++;
        // Boolean.parseBoolean is true only for the text "true" in any letter case, so a stored
        // "1" reads as false.
        setCompleted(cursor.isNull(i) ? null : Boolean.parseBoolean(cursor.getString(i)));
        i++;
        // Columns 1 to 5 must be local day plan id, local customer id, completed, completed time
        // and modified time, in that order; dates are stored as text and parsed by DateUtils2.
        setCompletedTime(cursor.isNull(i) ? null : DateUtils2.parseDate(cursor.getString(i)));
        i++;
        setCustomerStatusModifiedTime(cursor.isNull(i) ? null : DateUtils2.parseDate(cursor.getString(i)));
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public void setCustomerStatusModifiedTime(Date customerStatusModifiedTime) {
        this.customerStatusModifiedTime = customerStatusModifiedTime;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public void setLocalDayplanId(Long localDayplanId) {
        this.localDayplanId = localDayplanId;
    }

    @Override
    public String toString() {
        return "DayplanCustomerStatus [localDayPlanId=" + localDayplanId + ", localCustomerId=" + localCustomerId + ", completed=" + completed
                + ", completedTime=" + completedTime + ", customerStatusModifiedTime=" + customerStatusModifiedTime + "]";
    }

}
