/*
 * Maps a chat group between server JSON, a database row and a Cursor. fromJson first looks for a
 * stored group through ChatGroupDao, by remote id and then by the client-side id, and only builds
 * a blank object when neither lookup finds one. Because of this, a known group keeps its local id,
 * and the next toContentValues call carries that id as _id. toContentValues writes named columns,
 * while fromCursor reads fixed positions. localModifiedTime is filled only from a cursor, never
 * from JSON.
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
import in.dorsanex.effortplus.dao.ChatGroupDao;

public class ChatGroupDto implements Serializable {

    private Long remoteId;
    private Long localId;
    private String name;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private String createdByName;
    private String modifiedByName;
    private int status;
    private Boolean dirty;
    private Date localModifiedTime;

    public static ChatGroupDto fromJson(JSONObject jsonObject, Context context) throws JSONException {
        // The remote id is read first because it is the main key for finding a stored copy of this
        // group.
        long remoteId = AppUtils.getNullableLong(jsonObject, "empChatGroupId");
        ChatGroupDao chatGroupDao = ChatGroupDao.getInstance(context);
        ChatGroupDto chatGroup = chatGroupDao.getChatGroupByRemoteId(remoteId);
        // Second lookup, by the client-side id. It runs only when the remote id matched nothing
        // and the JSON carries a non-null clientSideId.
        if (chatGroup == null && !jsonObject.isNull("clientSideId")) {
            long localId = jsonObject.getLong("clientSideId");
            chatGroup = chatGroupDao.getChatGroupByLocalId(localId);
        }
        if (chatGroup == null) {
            chatGroup = new ChatGroupDto();
        }
        // Every field below is overwritten from the JSON, whether the object was reused or created
        // here. localId and localModifiedTime are not touched, so a reused group keeps both.
        chatGroup.remoteId = remoteId;
        chatGroup.name = AppUtils.getNullableString(jsonObject, "empChatGroupName");
        chatGroup.createdBy = AppUtils.getNullableLong(jsonObject, "createdBy");
        chatGroup.modifiedBy = AppUtils.getNullableLong(jsonObject, "modifiedBy");
        chatGroup.createdTime = AppUtils.getNullableDate(jsonObject, "createdTime");
        chatGroup.modifiedTime = AppUtils.getNullableDate(jsonObject, "modifiedTime");
        chatGroup.createdByName = AppUtils.getNullableString(jsonObject, "createdByName");
        chatGroup.modifiedByName = AppUtils.getNullableString(jsonObject, "modifiedByName");
        // status is read with getInt rather than a nullable reader, because the field is a
        // primitive int.
        chatGroup.status = AppUtils.getInt(jsonObject, "status");
        chatGroup.dirty = AppUtils.getNullableBoolean(jsonObject, "dirty");
        return chatGroup;
    }

    /**
     * Fills the caller's ContentValues, or a new one when null is passed, and returns it. Callers
     * can therefore reuse one instance or chain the call.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is written only when a local id exists, so an object that has never been stored adds
        // no _id column.
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putLong(contentValues, "remote_id", remoteId);
        AppUtils.putString(contentValues, "name", name);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        AppUtils.putString(contentValues, "created_by_name", createdByName);
        AppUtils.putString(contentValues, "modified_by_name", modifiedByName);
        AppUtils.putInt(contentValues, "status", status);
        AppUtils.putBoolean(contentValues, "dirty", dirty);
        AppUtils.putDate(contentValues, "local_modified_time", localModifiedTime);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Expects columns in this order: 0 local id, 1 remote id, 2 name, 3 created by, 4 modified by,
     * 5 created time, 6 modified time, 7 created-by name, 8 modified-by name, 9 status, 10 dirty,
     * 11 local modified time.
     */
    public void fromCursor(final Cursor cursor, Context context) {
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        name = cursor.getString(2);
        createdBy = cursor.isNull(3) ? null : cursor.getLong(3);
        modifiedBy = cursor.isNull(4) ? null : cursor.getLong(4);
        createdTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        modifiedTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        createdByName = cursor.getString(7);
        modifiedByName = cursor.getString(8);
        // A null status column becomes 0 to fit the primitive field.
        status = cursor.isNull(9) ? 0 : cursor.getInt(9);
        // dirty is stored as text and parsed with Boolean.parseBoolean. "true" in any letter case
        // gives true, any other text gives false, and only a null column leaves the field null.
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        localModifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
    }

    @Override
    public String toString() {
        return "ChatGroupDto [remoteId=" + remoteId + ", localId=" + localId + ", name=" + name + ", createdBy="
                + createdBy + ", modifiedBy=" + modifiedBy + ", createdTime=" + createdTime + ", modifiedTime="
                + modifiedTime + ", createdByName=" + createdByName + ", modifiedByName=" + modifiedByName
                + ", status=" + status + ", dirty=" + dirty + ", localModifiedTime=" + localModifiedTime + "]";
    }

}
