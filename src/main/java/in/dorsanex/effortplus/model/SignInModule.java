/*
 * Holds one sign-in module record and converts it between a server JSON object, database
 * ContentValues and a cursor row. fromJson and toContentValues rename fields along the way: the
 * JSON key "signInModuleType" goes to the "module_id" column, and "signInModuleId" goes to "_id".
 * fillFromCursor reads columns by position rather than by name. The cursor must therefore list id,
 * type, enabled flag, app id, created time, modified time and spec ids in that order.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getDate;
import static in.dorsanex.effortplus.AppUtils.getInteger;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.putBoolean;
import static in.dorsanex.effortplus.AppUtils.putDate;
import static in.dorsanex.effortplus.AppUtils.putInteger;
import static in.dorsanex.effortplus.AppUtils.putLong;
import static in.dorsanex.effortplus.AppUtils.putString;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class SignInModule implements Serializable {

    private Long moduleId;
    private Integer moduleType;
    private Integer appId;
    private boolean enabled;
    private Date createdTime;
    private Date modifiedTime;
    private String specUniqueIds;

    /**
     * Each field comes from its JSON key through the AppUtils getters. The spec unique ids stay as
     * a single string and are not split into separate values.
     */
    public static SignInModule fromJson(JSONObject jsonObject, Context context) {
        SignInModule signInModule = new SignInModule();
        signInModule.moduleId = getLong(jsonObject, "signInModuleId");
        signInModule.moduleType = getInteger(jsonObject, "signInModuleType");
        signInModule.enabled = getBoolean(jsonObject, "enabled");
        signInModule.appId = getInteger(jsonObject, "appId");
        signInModule.createdTime = getDate(jsonObject, "createdTime");
        signInModule.modifiedTime = getDate(jsonObject, "modifiedTime");
        signInModule.specUniqueIds = AppUtils.getString(jsonObject,"specUniqueIds");
        return signInModule;
    }

    /**
     * Fills the ContentValues passed in, so a caller can add to an existing set. When given null,
     * it creates a new one. Each field goes through an AppUtils put helper, which decides how null
     * values are stored.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        putLong(contentValues, "_id", moduleId);
        // The type value is stored under the column named "module_id". Reading it back in
        // fillFromCursor uses position 1 instead.
        putInteger(contentValues, "module_id", moduleType);
        putBoolean(contentValues,"is_enabled",enabled);
        putInteger(contentValues, "app_id", appId);
        putDate(contentValues, "created_time", createdTime);
        putDate(contentValues, "modified_time", modifiedTime);
        putString(contentValues,"spec_unique_ids",specUniqueIds);
        return contentValues;
    }

    public Integer getModuleType() {
        return moduleType;
    }

    public String getSpecUniqueIds() {
        return specUniqueIds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads by column position, so a change to the query's column order silently fills the wrong
     * fields.
     */
    public void fillFromCursor(Cursor cursor) {
        moduleId = cursor.getLong(0);
        moduleType = cursor.getInt(1);
        // The flag is stored as text and parsed with Boolean.parseBoolean. Only "true", in any
        // letter case, gives true. For example, "1" or a null column both give false.
        enabled = !cursor.isNull(2) ? Boolean.parseBoolean(cursor.getString(2)) : false;
        appId = cursor.getInt(3);
        // A null column leaves the date null. Otherwise the stored text is parsed by
        // DateUtils2.parseDate, and the same applies to the modified time below.
        createdTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        modifiedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        specUniqueIds = cursor.getString(6);
    }

    @Override
    public String toString() {
        return "SignInModule{" +
                "id=" + moduleId +
                ", moduleType=" + moduleType +
                ", appId=" + appId +
                ", isEnabled=" + enabled +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", specUniqueIds=" + specUniqueIds +
                '}';
    }

    /**
     * Returns the same value as isEnabled, so an enabled module counts as mandatory.
     */
    public boolean isMandatory() {
        return enabled;
    }
}
