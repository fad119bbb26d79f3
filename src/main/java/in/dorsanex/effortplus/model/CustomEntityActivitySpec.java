/*
 * Carries one custom entity activity spec from server JSON into a database row and back out of a
 * Cursor. Unlike the DTOs that look up stored records, fromJson always builds a fresh object. It
 * stores the server's activityId as the local id, so the row written by toContentValues uses that
 * id as its _id. toContentValues writes named columns, while fromCursor reads them back by fixed
 * position, so the query's column order must match the positions listed there.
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

public class CustomEntityActivitySpec implements Serializable {

    private Long localId;
    private String customEntityActivityName;
    private Long customEntitySpecId;
    private Long companyId;
    private Boolean deleted;
    private Boolean visibility;
    private String formSpecUniqueId;
    private Date createdTime;
    private Date modifiedTime;
    private Long createdBy;
    private Long modifiedBy;

    public static CustomEntityActivitySpec fromJson(final JSONObject json,final Context context){
        CustomEntityActivitySpec customEntityActivitySpec = new CustomEntityActivitySpec();
        // activityId goes straight into localId. Example: JSON with activityId 42 yields a row
        // whose _id is 42, with no separate remote id column.
        customEntityActivitySpec.localId = AppUtils.getNullableLong(json, "activityId");
        customEntityActivitySpec.customEntitySpecId = AppUtils.getNullableLong(json, "customEntitySpecId");
        customEntityActivitySpec.formSpecUniqueId = AppUtils.getNullableString(json, "formSpecUniqueId");
        customEntityActivitySpec.customEntityActivityName = AppUtils.getNullableString(json, "customEntityActivityName");
        customEntityActivitySpec.companyId = AppUtils.getNullableLong(json,"companyId");
        // deleted and visibility stay null when the JSON lacks them, and AppUtils.putBoolean
        // receives that null when the row is built.
        customEntityActivitySpec.deleted = AppUtils.getNullableBoolean(json, "deleted");
        customEntityActivitySpec.visibility = AppUtils.getNullableBoolean(json,"visibility");
        customEntityActivitySpec.createdTime = AppUtils.getNullableDate(json,"createdTime");
        customEntityActivitySpec.modifiedTime = AppUtils.getNullableDate(json,"modifiedTime");
        customEntityActivitySpec.createdBy = AppUtils.getNullableLong(json, "createdBy");
        customEntityActivitySpec.modifiedBy = AppUtils.getNullableLong(json, "modifiedBy");
        return customEntityActivitySpec;
    }

    /**
     * Fills the ContentValues passed in, or a new one when null, and returns it. The column names
     * here are the contract with the table that fromCursor later reads by position.
     */
    public ContentValues toContentValues(ContentValues contentValues){
        if(contentValues == null){
            contentValues = new ContentValues();
        }
        // _id is added only when the JSON supplied an activityId. Without one, the values carry no
        // _id column.
        if(localId != null){
            contentValues.put("_id",localId);
        }
        AppUtils.putString(
                contentValues,
                "custom_entity_activity_name",
                customEntityActivityName
        );
        AppUtils.putString(
                contentValues,
                "form_spec_unique_id",
                formSpecUniqueId
        );
        AppUtils.putBoolean(
                contentValues,
                "deleted",
                deleted
        );
        AppUtils.putLong(
                contentValues,
                "custom_entity_spec_id",
                customEntitySpecId
        );
        AppUtils.putLong(
                contentValues,
                "company_id",
                companyId
        );
        AppUtils.putBoolean(
                contentValues,
                "visibility",
                visibility
        );
        AppUtils.putLong(
                contentValues,
                "created_by",
                createdBy
        );
        AppUtils.putLong(
                contentValues,
                "modified_by",
                modifiedBy
        );
        AppUtils.putDate(
                contentValues,
                "created_time",
                createdTime
                );
        AppUtils.putDate(
                contentValues,
                "modified_time",
                modifiedTime);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Column positions expected: 0 id, 1 activity name, 2 form spec unique id, 3 deleted, 4 custom
     * entity spec id, 5 company id, 6 visibility, 7 created by, 8 modified by, 9 created time, 10
     * modified time.
     */
    public void fromCursor(final Cursor cursor){
        localId = cursor.isNull(0)?null:cursor.getLong(0);
        customEntityActivityName = cursor.getString(1);
        formSpecUniqueId = cursor.isNull(2)? null: cursor.getString(2);
        // Boolean columns are read as text: parseBoolean gives true only for "true" in any letter
        // case. A null column keeps the field null.
        deleted = cursor.isNull(3)? null: Boolean.parseBoolean(cursor.getString(3));
        customEntitySpecId = cursor.isNull(4)? null: cursor.getLong(4);
        // companyId, createdBy and modifiedBy are read with getLong and no isNull check, unlike
        // the nullable columns around them. The field takes whatever the cursor returns for that
        // column.
        companyId = cursor.getLong(5);
        visibility = cursor.isNull(6)? null: Boolean.parseBoolean(cursor.getString(6));
        createdBy = cursor.getLong(7);
        modifiedBy = cursor.getLong(8);
        // Dates are stored as strings and turned back into Date values by DateUtils2.parseDate. A
        // null column gives a null date.
        createdTime = cursor.isNull(9)? null : DateUtils2.parseDate(cursor.getString(9));
        modifiedTime = cursor.isNull(10)? null : DateUtils2.parseDate(cursor.getString(10));

    }

    @Override
    public String toString() {
        return "CustomEntityActivitySpec{" +
                "id=" + localId +
                ", customEntityActivityName='" + customEntityActivityName + '\'' +
                ", customEntitySpecId=" + customEntitySpecId +
                ", companyId=" + companyId +
                ", deleted=" + deleted +
                ", visibility=" + visibility +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                '}';
    }
}
