/*
 * Carries one record of a tool call made while working on a work item: the request and response
 * text, client request and response times, server timestamps, a status code and a dirty flag.
 * Records arrive from the server through fromJson, are written to the database with
 * toContentValues and come back through readFromCursor. The setters let a caller build or change a
 * record before it is stored. fromJson always sets dirty to false, and a caller can set it to true
 * with setDirty.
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

public class ToolHistoryDto implements Serializable {

    /**
     * Local row id; fromJson takes it from the server key "clientSideId", not from the server's
     * own id.
     */
    private Long localId;
    private Long toolHistoryId;
    private Long mobileAppToolId;
    private Long workSpecId;
    private Long workId;
    private Long clientSideWorkId;
    private String request;
    private String response;
    private Date clientRequestTime;
    private Date clientResponseTime;
    private Date serverCreatedTime;
    private Date serverModifiedTime;
    /**
     * Boxed, so it can be null after a NULL column is read, even though setDirty accepts only a
     * primitive.
     */
    private Boolean dirty;
    private Long applicationId;
    /**
     * Status code, stored in the "process_tool" column.
     */
    private Integer toolStatus;
    /**
     * Filled from the JSON key "empId" and stored in the "created_by" column.
     */
    private Long employeeId;

    /**
     * toolHistoryId holds the server id, and localId holds the client-side id found in the JSON.
     * dirty is set to false whatever the JSON contains, so a record from the server always starts
     * clean.
     */
    public static ToolHistoryDto fromJson(JSONObject jsonObject, Context context) {
        ToolHistoryDto toolHistoryDto = new ToolHistoryDto();
        toolHistoryDto.localId = AppUtils.getJsonLong(jsonObject, "clientSideId");
        toolHistoryDto.toolHistoryId = AppUtils.getJsonLong(jsonObject, "toolHistoryId");
        toolHistoryDto.mobileAppToolId = AppUtils.getJsonLong(jsonObject, "mobileAppToolId");
        toolHistoryDto.workSpecId = AppUtils.getJsonLong(jsonObject, "workSpecId");
        toolHistoryDto.workId = AppUtils.getJsonLong(jsonObject, "workId");
        toolHistoryDto.clientSideWorkId = AppUtils.getJsonLong(jsonObject, "clientSideWorkId");
        toolHistoryDto.request = AppUtils.getJsonString(jsonObject, "request");
        toolHistoryDto.response = AppUtils.getJsonString(jsonObject, "response");
        toolHistoryDto.clientRequestTime = AppUtils.getJsonDate(jsonObject, "clientRequestTime");
        toolHistoryDto.clientResponseTime = AppUtils.getJsonDate(jsonObject, "clientResponseTime");
        toolHistoryDto.serverCreatedTime = AppUtils.getJsonDate(jsonObject, "serverCreatedTime");
        toolHistoryDto.serverModifiedTime = AppUtils.getJsonDate(jsonObject, "serverModifiedTime");
        toolHistoryDto.dirty = false;
        toolHistoryDto.applicationId = AppUtils.getJsonLong(jsonObject, "applicationId");
        toolHistoryDto.toolStatus = AppUtils.getJsonInteger(jsonObject, "toolStatus");
        toolHistoryDto.employeeId = AppUtils.getJsonLong(jsonObject, "empId");
        return toolHistoryDto;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    /**
     * Fills the supplied values, or a new instance when null, and returns it. Three keys differ
     * from the field names: clientSideWorkId goes to "client_side_id", toolStatus to
     * "process_tool" and employeeId to "created_by", so queries must use these column names.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        // Leaves "_id" out when no local id is known.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "tool_history_id", toolHistoryId);
        AppUtils.putLong(values, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "work_id", workId);
        AppUtils.putLong(values, "client_side_id", clientSideWorkId);
        AppUtils.putString(values, "request", request);
        AppUtils.putString(values, "response", response);
        AppUtils.putDate(values, "client_request_time", clientRequestTime);
        AppUtils.putDate(values, "client_response_time", clientResponseTime);
        AppUtils.putDate(values, "server_created_time", serverCreatedTime);
        AppUtils.putDate(values, "server_modified_time", serverModifiedTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "application_id", applicationId);
        AppUtils.putInteger(values, "process_tool", toolStatus);
        AppUtils.putLong(values, "created_by", employeeId);
        return values;
    }
    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getMobileAppToolId() {
        return mobileAppToolId;
    }

    public Integer getToolStatus() {
        return toolStatus;
    }

    public String getResponse() {
        return response;
    }

    public Date getServerModifiedTime() {
        return serverModifiedTime;
    }

    public Long getToolHistoryId() {
        return toolHistoryId;
    }

    public Long getWorkId() {
        return workId;
    }

    public Boolean getDirty() {
        return dirty;
    }

    /**
     * Reads by position: 0 is the row id, 1 to 5 are the ids, 6 and 7 are request and response, 8
     * to 11 are the four times, 12 is dirty, 14 is the application id, 15 the status and 16 the
     * employee id. The query's column order must match this exactly, or fields are filled from the
     * wrong columns.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        toolHistoryId = cursor.isNull(1) ? null : cursor.getLong(1);
        mobileAppToolId = cursor.isNull(2) ? null : cursor.getLong(2);
        workSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        workId = cursor.isNull(4) ? null : cursor.getLong(4);
        clientSideWorkId = cursor.isNull(5) ? null : cursor.getLong(5);
        request = cursor.getString(6);
        response = cursor.getString(7);
        // Times come back as text and are parsed by DateUtils2.parseDate.
        clientRequestTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        clientResponseTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        serverCreatedTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        serverModifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        // Boolean.parseBoolean gives true only for the text "true" in any letter case, so "TRUE"
        // reads as true and "1" reads as false.
        dirty = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        // column 13 is not read
        applicationId = cursor.isNull(14) ? null : cursor.getLong(14);
        toolStatus = cursor.isNull(15) ? null : cursor.getInt(15);
        employeeId = cursor.isNull(16) ? null : cursor.getLong(16);
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }

    public void setClientRequestTime(Date clientRequestTime) {
        this.clientRequestTime = clientRequestTime;
    }

    public void setClientResponseTime(Date clientResponseTime) {
        this.clientResponseTime = clientResponseTime;
    }

    public void setClientSideWorkId(Long clientSideWorkId) {
        this.clientSideWorkId = clientSideWorkId;
    }

    /**
     * The primitive argument is boxed, so after this call getDirty does not return null.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setMobileAppToolId(Long mobileAppToolId) {
        this.mobileAppToolId = mobileAppToolId;
    }

    public void setToolStatus(Integer toolStatus) {
        this.toolStatus = toolStatus;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    @Override
    public String toString() {
        // The labels id, clientSideId, processTool and createdBy follow the column names rather
        // than the field names localId, clientSideWorkId, toolStatus and employeeId.
        return "ToolHistoryDto{" +
                "id=" + localId +
                ", toolHistoryId=" + toolHistoryId +
                ", mobileAppToolId=" + mobileAppToolId +
                ", workSpecId=" + workSpecId +
                ", workId=" + workId +
                ", clientSideId=" + clientSideWorkId +
                ", request='" + request + '\'' +
                ", response='" + response + '\'' +
                ", clientRequestTime=" + clientRequestTime +
                ", clientResponseTime=" + clientResponseTime +
                ", serverCreatedTime=" + serverCreatedTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", applicationId=" + applicationId +
                ", processTool=" + toolStatus +
                ", createdBy=" + employeeId +
                '}';
    }
}
