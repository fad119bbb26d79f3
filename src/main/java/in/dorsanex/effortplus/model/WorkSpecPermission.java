/*
 * Represents one permission attached to a work spec and converts it from JSON and into database
 * ContentValues. Parsing has a database side effect. fromJson replaces the permission's stored
 * group ids through WorkSpecPermissionGroupDao, deleting the old rows for that permission id
 * before inserting the new group ids string. The group ids live in a static field shared by all
 * instances, which holds the value from the latest fromJson call.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getInteger;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putBoolean;
import static in.dorsanex.effortplus.AppUtils.putInteger;
import static in.dorsanex.effortplus.AppUtils.putLong;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.dao.WorkSpecPermissionGroupDao;

public class WorkSpecPermission implements Serializable {

    private Long permissionId;
    private Long workSpecId;
    private int permissionType;
    private boolean enabled;
    /**
     * Static, so each fromJson call overwrites it for every instance. It is not written by
     * toContentValues or shown in toString.
     */
    private static String groupIds;

    public static WorkSpecPermission fromJson(JSONObject jsonObject, Context context) {

        // The DAO is fetched before the null check, so it is obtained even when the method returns
        // null.
        WorkSpecPermissionGroupDao dao= WorkSpecPermissionGroupDao.getInstance(context);
        if (jsonObject == null) {
            return null;
        }
        WorkSpecPermission workSpecPermissionDto = new WorkSpecPermission();

        workSpecPermissionDto.permissionId = getLong(jsonObject, "permissionId");
        workSpecPermissionDto.workSpecId = getLong(jsonObject, "workSpecId");
        workSpecPermissionDto.permissionType = getInteger(jsonObject, "permissionType");
        // The JSON key and the column name are both "enable", without the trailing "d".
        workSpecPermissionDto.enabled = getBoolean(jsonObject, "enable");
        groupIds= getString(jsonObject,"groupIds");
        // The delete must come before the insert. Otherwise the old group rows for this permission
        // would remain alongside the new ones, or the fresh rows would be removed.
        dao.deleteByPermissionId(workSpecPermissionDto.permissionId);
        dao.insertGroupIds(groupIds, workSpecPermissionDto.permissionId);

        return workSpecPermissionDto;
    }

    /**
     * Writes only the four permission fields. The group ids are stored separately by the DAO
     * inside fromJson.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        putLong(contentValues, "permission_id", permissionId);
        putLong(contentValues, "work_spec_id", workSpecId);
        putInteger(contentValues, "permission_type", permissionType);
        putBoolean(contentValues, "enable", enabled);

        return contentValues;
    }

    public Long getPermissionId() {
        return permissionId;
    }

    @Override
    public String toString() {
        return "workSpecPermissionsDto{" +
                "permissionId=" + permissionId +
                ", workSpecId=" + workSpecId +
                ", permissionType=" + permissionType +
                ", enable=" + enabled +
                '}';
    }
}
