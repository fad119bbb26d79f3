/*
 * Keeps one monthly plan record in step between server JSON, a local table row and its day-wise
 * detail rows. fromJson merges a server record into a stored plan when one is found by remote id
 * or by the "clientSideId" key, then clears the dirty flag. toContentValues and loadFromCursor
 * move the plan to and from a row. toJson builds the outgoing payload, naming the plan by its
 * remote id or, when none exists yet, by its local id, and nests the details stored under that
 * local id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.MonthPlanDayDetailStore;

public class MonthPlan2 implements Serializable {
    private Long localId;
    private Long remoteId;
    private Long companyId;
    private Long assignTo;
    private Long empId;
    private String monthAndYear;
    private Boolean dirty;
    private Integer status;
    private Date createdTime;
    private Date modifiedTime;
    private Long createdBy;
    private Long modifiedBy;
    private Boolean deleted;
    /**
     * Assigned from MonthPlanDayDetailStore.getInstance on every toJson call; nothing else in the
     * class reads it.
     */
    private MonthPlanDayDetailStore dayWiseDao;

    /**
     * The dao is obtained before the null check, so a usable context is needed even when json is
     * null. JSONException is declared because json.getLong throws it when "clientSideId" is
     * present but not a number.
     */
    public static MonthPlan2 fromJson(JSONObject json, Context context) throws JSONException {
        MonthPlanDao dao = MonthPlanDao.getInstance(context);
        if (json == null) {
            return null;
        }
        // The lookup runs in order: remote id first, then "clientSideId" as a local id, then a new
        // plan. For example, a reply with "id" 120 and "clientSideId" 7, when no row has remote id
        // 120 yet, finds local plan 7 and updates it instead of creating a second plan.
        MonthPlan2 plan = dao.getPlanByRemoteId(AppUtils.getJsonLong(json, "id"));
        if (plan == null && !json.isNull("clientSideId")) {
            plan = dao.getPlanById(json.getLong("clientSideId"));
        }
        if (plan == null) {
            plan = new MonthPlan2();
        }
        // The fields below are overwritten from the JSON. Fields not assigned here, such as
        // localId, keep what the found plan held, so toContentValues can target that same row.
        plan.remoteId = AppUtils.getJsonLong(json, "id");
        plan.assignTo = AppUtils.getJsonLong(json, "assignTo");
        plan.companyId = AppUtils.getJsonLong(json, "companyId");
        plan.empId = AppUtils.getJsonLong(json, "empId");
        plan.monthAndYear = AppUtils.getJsonString(json, "monthAndYear");
        plan.status = AppUtils.getJsonInteger(json, "status");
        plan.deleted = AppUtils.getJsonBoolean(json, "deleted");
        plan.createdBy = AppUtils.getJsonLong(json, "createdBy");
        plan.modifiedBy = AppUtils.getJsonLong(json, "modifiedBy");
        plan.createdTime = AppUtils.getJsonDate(json, "createdTime");
        plan.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        // A plan just taken from the server is marked not dirty, so it counts as matching the
        // server copy until a setDirty(true) call.
        plan.dirty = false;
        return plan;
    }

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, and returns it. "_id"
     * is added only when localId is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putLong(values, "assign_to", assignTo);
        AppUtils.putLong(values, "emp_id", empId);
        AppUtils.putString(values, "month_and_year", monthAndYear);
        // loadFromCursor reads "dirty" and "deleted" back as text with Boolean.parseBoolean, so
        // the stored form must read as "true" for the flag to come back true.
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    /**
     * Returns null when any JSONException occurs, so callers must handle a null payload as well as
     * a full one.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Exactly one key identifies the plan. An unsynced plan with localId 7 gives
            // {"clientSideId":7,...}. After the server assigns remoteId 120 it gives
            // {"id":120,...}, with no clientSideId.
            if (remoteId == null) {
                jsonObject.put("clientSideId", localId);
            }else {
                jsonObject.put("id", remoteId);
            }
            AppUtils.putJsonLong(jsonObject, "companyId", companyId);
            AppUtils.putJsonLong(jsonObject, "assignTo", assignTo);
            AppUtils.putJsonLong(jsonObject, "empId", empId);
            AppUtils.putJsonString(jsonObject, "monthAndYear", monthAndYear);
            AppUtils.putJsonInteger(jsonObject, "status", status);
            AppUtils.putJsonBoolean(jsonObject, "deleted", deleted);
            AppUtils.putJsonLong(jsonObject, "createdBy", createdBy);
            AppUtils.putJsonLong(jsonObject, "modifiedBy", modifiedBy);
            AppUtils.putJsonDate(jsonObject, "createdTime", createdTime);
            AppUtils.putJsonDate(jsonObject, "modifiedTime", modifiedTime);

            JSONArray jsonArray = new JSONArray();
            dayWiseDao = MonthPlanDayDetailStore.getInstance(context);
            // Day details are looked up by localId, not remoteId. A null list returns the object
            // without any details key.
            List<MonthPlanDayWiseDetails> detailsList = dayWiseDao.getDetailsByPlanId(localId);
            if (detailsList == null) return jsonObject;

            // The same array is put again on each pass, so the key ends up holding every detail.
            // The key is present only when at least one detail exists, so an empty list leaves it
            // out.
            for (MonthPlanDayWiseDetails details : detailsList) {
                jsonArray.put(details.toJson(context));
                jsonObject.put("monthPlanDayWiseDetailsList", jsonArray);
            }
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getMonthAndYear() {
        return monthAndYear;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Columns are read by position, 0 through 12, in the order _id, remote_id, company_id,
     * assign_to, emp_id, month_and_year, dirty, status, deleted, created_time, modified_time,
     * created_by, modified_by. The query's projection must use that order. Null columns give null,
     * except dirty and deleted, which default to false.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        companyId = cursor.isNull(2) ? null : cursor.getLong(2);
        assignTo = cursor.isNull(3) ? null : cursor.getLong(3);
        empId = cursor.isNull(4) ? null : cursor.getLong(4);
        monthAndYear = cursor.isNull(5) ? null : cursor.getString(5);
        // Boolean.parseBoolean gives true only for the text "true" in any case. Any other stored
        // text, such as "1", reads as false.
        dirty = cursor.isNull(6) ? false : Boolean.parseBoolean(cursor.getString(6));
        status = cursor.isNull(7) ? null : cursor.getInt(7);
        deleted = cursor.isNull(8) ? false : Boolean.parseBoolean(cursor.getString(8));
        createdTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        modifiedTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        createdBy = cursor.isNull(11) ? null : cursor.getLong(11);
        modifiedBy = cursor.isNull(12) ? null : cursor.getLong(12);
    }

    public void setAssignTo(Long assignTo) {
        this.assignTo = assignTo;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setMonthAndYear(String monthAndYear) {
        this.monthAndYear = monthAndYear;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "MonthPlan{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", companyId=" + companyId +
                ", assignTo=" + assignTo +
                ", empId=" + empId +
                ", monthAndYear=" + monthAndYear +
                ", dirty=" + dirty +
                ", status=" + status +
                ", deleted=" + deleted +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
