/*
 * Represents one territory record: name, radius, latitude, longitude, type, coordinate text,
 * deletion flag and a locally kept checked flag. fromJson builds it from server JSON and asks
 * TerritoryDao whether that territory id is checked, so the flag carries over when the server data
 * is read again. toContentValues stores all twelve fields, and fromCursor reads them back by
 * column position. setChecked and getChecked let callers change and read the flag in between.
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
import in.dorsanex.effortplus.dao.TerritoryDao;

public class TerritoriesDto implements Serializable {
    private Long territoryId;
    private String territoryName;
    private Long radius;
    private Double latitude;
    private Double longitude;
    private Long createdBy;
    protected Date createdTime;
    protected Date modifiedTime;
    private Boolean deleted;
    private Integer type;
    private String coordinates;
    private Boolean checked;

    /**
     * createdTime and modifiedTime are not read from the JSON, so they stay null on an object
     * built here. The coordinate text arrives under the key coOrdinates.
     */
    public static TerritoriesDto fromJson(JSONObject jsonObject, Context context) {
        TerritoriesDto pojo = new TerritoriesDto();
        TerritoryDao territoryDao = TerritoryDao.getInstance(context);
        pojo.territoryId = AppUtils.readLong(jsonObject, "territoryId");
        pojo.territoryName = AppUtils.readString(jsonObject, "territoryName");
        pojo.radius = AppUtils.readLong(jsonObject, "radius");
        pojo.latitude = AppUtils.readDouble(jsonObject, "latitude");
        pojo.longitude = AppUtils.readDouble(jsonObject, "longitude");
        pojo.createdBy = AppUtils.readLong(jsonObject, "createdBy");
        pojo.deleted = AppUtils.readBoolean(jsonObject, "deleted");
        pojo.type = AppUtils.readInteger(jsonObject, "type");
        pojo.coordinates = AppUtils.readString(jsonObject, "coOrdinates");
        // The checked state is kept locally, not sent by the server
        pojo.checked = territoryDao.isChecked(pojo.territoryId);
        return pojo;
    }

    /**
     * Reuses the given ContentValues or creates one when it is null. It writes all twelve fields
     * through AppUtils, with territoryId as _id and the checked flag included, and returns that
     * same instance.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putLong(contentValues, "_id", territoryId);
        AppUtils.putString(contentValues, "name", territoryName);
        AppUtils.putLong(contentValues, "radius", radius);
        AppUtils.putDouble(contentValues, "latitude", latitude);
        AppUtils.putDouble(contentValues, "longitude", longitude);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        AppUtils.putInteger(contentValues, "type", type);
        AppUtils.putString(contentValues, "coordinates", coordinates);
        AppUtils.putBoolean(contentValues, "checked", checked);
        return contentValues;
    }

    public Long getTerritoryId() {
        return territoryId;
    }

    public String getTerritoryName() {
        return territoryName;
    }

    public Boolean getChecked() {
        return checked;
    }

    /**
     * Reads columns strictly by position 0 to 11, in the order territoryId, territoryName, radius,
     * latitude, longitude, createdBy, createdTime, modifiedTime, deleted, type, coordinates and
     * checked. The query must select them in exactly that order, and the cursor must already be on
     * a row. Each SQL NULL becomes null.
     */
    public void fromCursor(Cursor cursor) {
        int columnIndex = 0;
        this.territoryId = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);

        columnIndex++;

        this.territoryName = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);

        columnIndex++;

        this.radius = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);

        columnIndex++;

        this.latitude = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);

        columnIndex++;

        this.longitude = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);

        columnIndex++;

        this.createdBy = cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);

        columnIndex++;

        // Both timestamps are stored as column text and turned back into dates with
        // DateUtils2.parseDate.
        this.createdTime = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));

        columnIndex++;

        this.modifiedTime = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));

        columnIndex++;

        // The deleted and checked flags are parsed from the column text with Boolean.parseBoolean,
        // which gives true only for "true" in any letter case. Any other text, such as "1", gives
        // false.
        this.deleted = cursor.isNull(columnIndex) ? null : Boolean.parseBoolean(cursor.getString(columnIndex));

        columnIndex++;

        this.type = cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);

        columnIndex++;

        this.coordinates = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);

        columnIndex++;

        this.checked = cursor.isNull(columnIndex) ? null : Boolean.parseBoolean(cursor.getString(columnIndex));
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "TerritoriesDto{" +
                "territoriesId=" + territoryId +
                ", territoryName='" + territoryName + '\'' +
                ", radius=" + radius +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", deleted=" + deleted +
                ", type=" + type +
                ", coordinates='" + coordinates + '\'' +
                ", checked=" + checked +
                '}';
    }
}
