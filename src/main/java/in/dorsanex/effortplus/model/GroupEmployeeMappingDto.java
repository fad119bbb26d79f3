/*
 * Turns a server JSON record that links an employee to a chat group into a locally stored mapping
 * and back. fromJson merges the JSON into a mapping already held by ChatGroupEmployeeDao when one
 * matches. toContentValues writes the fields under column names for storage. readFromCursor
 * refills the fields from a query row by column position. The positions it expects are local id 0,
 * remote id 1, client group 2, group 3, employee 4, status 5, admin 6 and dirty 7, and they must
 * match the column order of the query that supplies the cursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;

public class GroupEmployeeMappingDto implements Serializable {
    private Long remoteId;
    private Long localId;
    private Long clientGroupId;
    private Long groupId;
    private Long employeeId;
    private int status;
    private Boolean isAdmin;
    private Boolean dirty;

    /**
     * Reusing a stored object keeps its localId and status, because neither is set from the JSON;
     * a new object starts with a null localId and status 0. dirty is cleared because the values
     * now match the server. getLong throws JSONException if clientSideId is present but not a
     * number.
     */
    public static GroupEmployeeMappingDto fromJson(JSONObject json, Context context) throws JSONException {
        Long remoteId = AppUtils.optLong(json, "id");
        ChatGroupEmployeeDao chatGroupEmployeeDao = ChatGroupEmployeeDao.getInstance(context);
        // Reuse a stored mapping, matched by remote id first and then by client-side id
        GroupEmployeeMappingDto groupEmployeeMappingDto = chatGroupEmployeeDao.getByRemoteId(remoteId);
        if (groupEmployeeMappingDto == null && !json.isNull("clientSideId")) {
            groupEmployeeMappingDto = chatGroupEmployeeDao.getById(json.getLong("clientSideId"));
        }
        if (groupEmployeeMappingDto == null) {
            groupEmployeeMappingDto = new GroupEmployeeMappingDto();
        }
        groupEmployeeMappingDto.remoteId = remoteId;
        groupEmployeeMappingDto.clientGroupId = AppUtils.optLong(json, "clientGroupId");
        groupEmployeeMappingDto.groupId = AppUtils.optLong(json, "empChatGroupId");
        groupEmployeeMappingDto.employeeId = AppUtils.optLong(json, "empId");
        groupEmployeeMappingDto.isAdmin = AppUtils.optBoolean(json, "admin");
        groupEmployeeMappingDto.dirty = false;
        return groupEmployeeMappingDto;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so callers can add columns
     * first. BaseColumns._ID is added only once localId is known.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put(BaseColumns._ID, localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "client_group_id", clientGroupId);
        AppUtils.putLong(values, "group_id", groupId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putBoolean(values, "is_admin", isAdmin);
        AppUtils.putBoolean(values, "dirty", dirty);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void readFromCursor(Cursor cursor, Context context) {
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        clientGroupId = cursor.isNull(2) ? null : cursor.getLong(2);
        groupId = cursor.isNull(3) ? null : cursor.getLong(3);
        employeeId = cursor.isNull(4) ? null : cursor.getLong(4);
        status = cursor.isNull(5) ? 0 : cursor.getInt(5);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
        // other stored text, such as "1", reads as false.
        isAdmin = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        dirty = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
    }

    @Override
    public String toString() {
        return "GroupEmployeeMappingDto [remoteId=" + remoteId + ", localId=" + localId + ", clientGroupId="
                + clientGroupId + ", groupId=" + groupId + ", employeeId=" + employeeId + ", status=" + status
                + ", isAdmin=" + isAdmin + ", dirty=" + dirty + "]";
    }
}
