/*
 * Maps an employee to a territory: fromJson reads the server's mapping id, territory id, employee
 * id and deleted marker, and toContentValues writes them as a local row. The local row id is not
 * in the JSON; it is set only through setLocalId, and _ID is written only once it is.
 */
package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class TerritoriesMapping implements Serializable {
    private Long localId;
    /**
     * Server-side mapping id, stored in territories_mapping_id separately from the local _ID.
     */
    private Integer territoriesMappingId;
    private Integer territoryId;
    private Long empId;
    /**
     * The deleted marker is kept as text, read with getStringFromJson and written with putString,
     * not as a boolean.
     */
    private String deleted;

    public static TerritoriesMapping fromJson(JSONObject json, Context context) {
        // A null object yields null, not an empty mapping.
        if (json == null) {
            return null;
        }

        TerritoriesMapping territoriesMapping = new TerritoriesMapping();
        territoriesMapping.territoriesMappingId = AppUtils.getIntegerFromJson(json, "territoriesMappingId");
        territoriesMapping.territoryId = AppUtils.getIntegerFromJson(json, "territoryId");
        territoriesMapping.empId = AppUtils.getLongFromJson(json, "empId");
        territoriesMapping.deleted = AppUtils.getStringFromJson(json, "deleted");

        return territoriesMapping;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }
        if (null != localId) {
            contentValues.put(_ID, localId);
        }
        AppUtils.putInteger(contentValues, "territories_mapping_id", territoriesMappingId);
        AppUtils.putInteger(contentValues, "territory_id", territoryId);
        AppUtils.putLong(contentValues, "emp_id", empId);
        AppUtils.putString(contentValues, "deleted", deleted);

        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    public Integer getTerritoriesMappingId() {
        return territoriesMappingId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public ContentValues getContentValues(ContentValues contentValues) {
        // Second name for toContentValues.
        return toContentValues(contentValues);
    }
}
