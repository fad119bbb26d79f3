/*
 * Records one notification for a tool and converts it between server JSON, a ContentValues row and
 * a Cursor row. fromJson sets the server fields and marks the entry unread; status and
 * mobileAppToolId are not taken from the JSON and come only from their setters or the cursor, and
 * the local id comes from setId or readFromCursor. toContentValues writes _id when set, then ten
 * columns in the order readFromCursor reads them by position. Dates go out through
 * AppUtils.putDate and come back through DateUtils2.parseDate, so those two must agree on the text
 * form.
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

public class ToolsNotificationLog implements Serializable {
    private Long id;
    /**
     * Server id from the JSON key "notificationLogId", stored as remote_id; id is the separate
     * local row key.
     */
    private Long remoteId;
    private Long workId;
    private Long applicationNo;
    private Long mobileAppToolId;

    /**
     * Boxed so it can be null: readFromCursor keeps null for a null status column, whereas a null
     * read column becomes false.
     */
    private Boolean status;
    private Date createdTime;
    private boolean read;
    /**
     * A primitive, so a null notification_type column reads back as 0 rather than null.
     */
    private int notificationType;
    private String message;
    private Date modifiedTime;


    /**
     * read is set to false without looking at the JSON, so every entry built here starts unread.
     */
    public static ToolsNotificationLog fromJson(JSONObject jsonObject, Context context) {
        ToolsNotificationLog toolsNotificationLog = new ToolsNotificationLog();
        toolsNotificationLog.remoteId = AppUtils.optLong(jsonObject, "notificationLogId");
        toolsNotificationLog.workId = AppUtils.optLong(jsonObject, "workId");
        toolsNotificationLog.applicationNo = AppUtils.optLong(jsonObject, "applicationNo");
        toolsNotificationLog.notificationType = AppUtils.optInteger(jsonObject, "notificationType");
        toolsNotificationLog.message = AppUtils.optString(jsonObject, "message");
        toolsNotificationLog.createdTime = AppUtils.optDate(jsonObject, "createdTime");
        toolsNotificationLog.modifiedTime = AppUtils.optDate(jsonObject, "modifiedTime");
        toolsNotificationLog.read = false;
        return toolsNotificationLog;
    }

    public Long getApplicationNo() {
        return applicationNo;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // "_id" is written only when id is non-null; a reused ContentValues keeps any earlier
        // "_id".
        Long id = getId();
        if (id != null) {
            values.put("_id", id);
        }

        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "work_id", workId);
        // applicationNo goes to application_id and createdTime to local_created_time; these column
        // names differ from the field names.
        AppUtils.putLong(values, "application_id", applicationNo);
        AppUtils.putLong(values, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putBoolean(values, "status", status);
        AppUtils.putDate(values, "local_created_time", createdTime);
        AppUtils.putBoolean(values, "read", read);
        AppUtils.putInteger(values, "notification_type", notificationType);
        AppUtils.putString(values, "message", message);
        AppUtils.putDate(values, "modified_time", modifiedTime);

        return values;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Long getMobileAppToolId() {
        return mobileAppToolId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Positions: 0 _id, 1 remote_id, 2 work_id, 3 application_id, 4 mobile_app_tool_id, 5 status,
     * 6 local_created_time, 7 read, 8 notification_type, 9 message, 10 modified_time.
     */
    public void readFromCursor(Cursor cursor) {
        // Note the order, must match the order of columns in the query
        int columnIndex = 0;
        id = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        remoteId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        workId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        applicationNo = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        mobileAppToolId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
        columnIndex++;
        // Parsed from text: only "true" in any letter case gives true, so a column that reads back
        // as "1" gives false.
        status = cursor.isNull(columnIndex) ? null : Boolean.parseBoolean(cursor.getString(columnIndex));
        columnIndex++;
        createdTime = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
        columnIndex++;
        read = cursor.isNull(columnIndex) ? false : Boolean.parseBoolean(cursor.getString(columnIndex));
        columnIndex++;
        notificationType = cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
        columnIndex++;
        message = cursor.getString(columnIndex);
        columnIndex++;
        modifiedTime = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
    }

    public void setApplicationNo(Long applicationNo) {
        this.applicationNo = applicationNo;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMobileAppToolId(Long mobileAppToolId) {
        this.mobileAppToolId = mobileAppToolId;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Marks the entry read after fromJson set it unread; the change reaches the table only through
     * a later toContentValues write.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    @Override
    public String toString() {
        return "ToolsNotificationLog{" +
                "id=" + id +
                ", remoteId=" + remoteId +
                ", workId=" + workId +
                ", applicationNo=" + applicationNo +
                ", mobileAppToolId=" + mobileAppToolId +
                ", status=" + status +
                ", createdTime=" + createdTime +
                ", read=" + read +
                ", notificationType=" + notificationType +
                ", message='" + message + '\'' +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
