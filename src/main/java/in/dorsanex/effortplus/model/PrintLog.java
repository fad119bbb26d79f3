/*
 * Records one print attempt: the local form printed, the print status, the printer MAC address,
 * the error code, the creator and the time. Setters fill it on the device, toContentValues stores
 * it, fromCursor reloads it from a query row, and toJson builds the upload payload. The log keeps
 * both a localId and a remoteId. toJson sends the server id once it is known and the local id
 * before that, and returns a payload only after FormRepository can supply a remote id for the
 * printed form.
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
import in.dorsanex.effortplus.dao.FormRepository;

public class PrintLog implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long localFormId;
    private Integer printStatus;
    private String printerMacAddress;
    private String printerErrorCode;
    private Long createdBy;
    private Date createdTime;

    /**
     * _id is put only when localId is set, so a new log leaves that key out. The other seven
     * fields go through the AppUtils helpers. The given ContentValues is reused, or a new one is
     * created when it is null, and that instance is returned.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "remote_id", remoteId);
        AppUtils.putLong(contentValues, "local_form_id", localFormId);
        AppUtils.putInteger(contentValues, "print_status", printStatus);
        AppUtils.putString(contentValues, "printer_mac_address", printerMacAddress);
        AppUtils.putString(contentValues, "printer_error_code", printerErrorCode);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);

        return contentValues;
    }

    /**
     * Returns null in two cases: the form has no server id, or a JSONException occurs. Callers
     * must treat null as nothing to send.
     */
    public JSONObject toJson(Context context) {
        JSONObject printLogJson = new JSONObject();

        try {
            // Exactly one identifier is sent. A log not yet known to the server carries localId as
            // clientPrintLogId, and after that only id carries remoteId. For example, remoteId
            // null and localId 12 gives clientPrintLogId 12 and no id key.
            if (remoteId == null) {
                printLogJson.put("clientPrintLogId", localId);
            } else {
                printLogJson.put("id", remoteId);
            }
            // A log whose form has not been synced yet cannot be sent
            Long formId = FormRepository.getInstance(context).getRemoteId(localFormId);
            if (formId == null) {
                return null;
            }
            AppUtils.putJsonLong(printLogJson, "formId", formId);
            AppUtils.putJsonInteger(printLogJson, "printStatus", printStatus);
            AppUtils.putJsonString(printLogJson, "printerMacAddress", printerMacAddress);
            AppUtils.putJsonString(printLogJson, "printerErrorCode", printerErrorCode);
            AppUtils.putJsonLong(printLogJson, "createdBy", createdBy);
            AppUtils.putJsonDate(printLogJson, "createdTime", createdTime);
        } catch (JSONException e) {
            return null;
        }

        return printLogJson;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * The cursor must already be positioned on a row. The first three values are read by position
     * from columns 0, 1 and 2 as localId, remoteId and localFormId, with SQL NULL becoming null.
     */
    public void fromCursor(Cursor cursor) {
        int columnIndex = 0;
        this.localId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.remoteId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.localFormId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;

        this.printStatus = cursor.isNull(5) ? null : cursor.getInt(5);
        columnIndex++;

        this.printerMacAddress = cursor.getString(3);
        columnIndex++;

        this.printerErrorCode = cursor.getString(4);
        columnIndex++;

        this.createdTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
        columnIndex++;

        this.createdBy = cursor.isNull(7) ? null : cursor.getLong(columnIndex);
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setPrintStatus(Integer printStatus) {
        this.printStatus = printStatus;
    }

    public void setPrinterErrorCode(String printerErrorCode) {
        this.printerErrorCode = printerErrorCode;
    }

    public void setPrinterMacAddress(String printerMacAddress) {
        this.printerMacAddress = printerMacAddress;
    }

    @Override
    public String toString() {
        return "PrintLog{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localFormId=" + localFormId +
                ", printStatus=" + printStatus +
                ", printerMacAddress='" + printerMacAddress + '\'' +
                ", printerErrorCode='" + printerErrorCode + '\'' +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                '}';
    }

    /**
     * setEmployeeId, setPrinterAddress and setPrinterResponse write the same fields as
     * setCreatedBy, setPrinterMacAddress and setPrinterErrorCode. If both setters of a pair are
     * called, whichever ran last wins.
     */
    public void setEmployeeId(Long employeeId) {
        this.createdBy = employeeId;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerMacAddress = printerAddress;
    }

    public void setPrinterResponse(String printerResponse) {
        this.printerErrorCode = printerResponse;
    }
}
