/*
 * Holds one approval step for a form and moves it between server JSON, a ContentValues row and a
 * Cursor row. From the JSON it takes the server's ids: the history id, the form id and the
 * employee id. The local ids (the row id, the local form id and the local employee id) are not in
 * the JSON and stay null after fromJson; setEmployeeId fills the local employee id.
 * toContentValues and readFromCursor share a fourteen-column order read by index, so the two must
 * change together.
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
 * One step in the approval history of a form, stored in work_flow_histories: who submitted it and
 * when, who approved or rejected it and when, the status, its message and the remarks. Columns
 * are read by position in the order of toContentValues.
 */
public class WorkFlowHistory implements Serializable {
    /**
     * The local row id; fromJson leaves it null, so a parsed entry writes no _id.
     */
    private Long id;
    private Long remoteId;
    private Long localFormId;
    private Long status;
    private String statusMessage;
    private Long submitterId;
    private String submitterName;
    private String approverName;
    private Date approvedOn;
    private Long employeeId;
    private Long employeeRemoteId;
    private String remarks;
    private Date submittedOn;
    private Long remoteFormId;

    public static WorkFlowHistory fromJson(JSONObject jsonObject, Context context) {
        WorkFlowHistory workFlowHistory = new WorkFlowHistory();
        workFlowHistory.remoteId = AppUtils.optLong(jsonObject, "id");
        // The JSON "formId" is the server's form id; the local form id stays null here.
        workFlowHistory.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        workFlowHistory.status = AppUtils.optLong(jsonObject, "status");
        workFlowHistory.statusMessage = AppUtils.optString(jsonObject, "statusMessage");
        workFlowHistory.submitterId = AppUtils.optLong(jsonObject, "submitterId");
        workFlowHistory.submitterName = AppUtils.optString(jsonObject, "submitterName");
        workFlowHistory.approverName = AppUtils.optString(jsonObject, "approverName");
        workFlowHistory.approvedOn = AppUtils.optDate(jsonObject, "approvedOn");
        // The JSON key "employeeId" holds the server's id and goes into employeeRemoteId, not into
        // employeeId, which is the local id.
        workFlowHistory.employeeRemoteId = AppUtils.optLong(jsonObject, "employeeId");
        workFlowHistory.remarks = AppUtils.optString(jsonObject, "remarks");
        workFlowHistory.submittedOn = AppUtils.optDate(jsonObject, "submittedOn");
        return workFlowHistory;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "status", status);
        AppUtils.putString(values, "status_message", statusMessage);
        // submitterId is stored as the server sent it; there is no local submitter id.
        AppUtils.putLong(values, "submitter_id", submitterId);
        AppUtils.putString(values, "submitter_name", submitterName);
        AppUtils.putString(values, "approver_name", approverName);
        AppUtils.putDate(values, "approved_on", approvedOn);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putLong(values, "employee_remote_id", employeeRemoteId);
        AppUtils.putString(values, "remarks", remarks);
        AppUtils.putDate(values, "submitted_on", submittedOn);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        return values;
    }

    public void readFromCursor(Cursor cursor) {
        // Column 0 is _id, then thirteen columns in the order toContentValues writes them;
        // remoteFormId is written last and so read last, at index 13.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        status = cursor.isNull(3) ? null : cursor.getLong(3);
        statusMessage = cursor.getString(4);
        submitterId = cursor.isNull(5) ? null : cursor.getLong(5);
        submitterName = cursor.getString(6);
        approverName = cursor.getString(7);
        // The two dates are read as text and parsed with DateUtils2.parseDate, so they must be
        // written in a form it can read back; a null column gives a null date.
        approvedOn = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        employeeId = cursor.isNull(9) ? null : cursor.getLong(9);
        employeeRemoteId = cursor.isNull(10) ? null : cursor.getLong(10);
        remarks = cursor.getString(11);
        submittedOn = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        remoteFormId = cursor.isNull(13) ? null : cursor.getLong(13);
    }

    public Long getId() {
        return id;
    }

    public Long getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Long getSubmitterId() {
        return submitterId;
    }

    public String getSubmitterName() {
        return submitterName;
    }

    public String getApproverName() {
        return approverName;
    }

    public Date getApprovedOn() {
        return approvedOn;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    /**
     * Sets the local employee id, which fromJson leaves null; employeeRemoteId stays as the server
     * sent it.
     */
    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getEmployeeRemoteId() {
        return employeeRemoteId;
    }

    public String getRemarks() {
        return remarks;
    }

    public Date getSubmittedOn() {
        return submittedOn;
    }
}
