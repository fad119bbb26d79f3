/*
 * Holds one offline update configuration that ties a form spec, a custom entity field spec and a
 * target field to a condition code and a stock update type, and moves it between server JSON,
 * ContentValues and a cursor row. fromJson is the entry point for server data and never sets the
 * local id. So only instances read back through readFromCursor carry one, and only those write an
 * id key in toContentValues. The condition is read from the JSON key expression but stored under
 * the column condition, so both names hold the same value.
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

public class OfflineCustomEntityUpdateConfiguration implements Serializable {
    /**
     * Local row id, set only by readFromCursor from column 0.
     */
    private Long id;
    private Long offlineCustomEntityUpdateConfigurationId;
    private String formSpecUniqueId;
    private String customEntityFieldSpecUniqueId;
    private Long sourceCustomEntityFieldSpecId;
    private Boolean customEntityFieldInSection;
    /**
     * Integer code taken from the JSON key expression; it can be null, and getCondition cannot
     * unbox a null.
     */
    private Integer condition;
    private String targetFieldUniqueId;
    private Long companyId;
    private Date createdTime;
    private Date modifiedTime;
    private Integer stockUpdateType;

    /**
     * Returns null for a null object instead of throwing. Every other key is read through the
     * AppUtils helpers, so each field takes whatever those helpers yield for a missing key.
     */
    public static OfflineCustomEntityUpdateConfiguration fromJson(JSONObject jsonObject, Context context) {
        if(jsonObject == null) {
            return null;
        }
        OfflineCustomEntityUpdateConfiguration offlineCustomEntityUpdateConfiguration = new OfflineCustomEntityUpdateConfiguration();
        offlineCustomEntityUpdateConfiguration.offlineCustomEntityUpdateConfigurationId = AppUtils.getJsonLong(jsonObject, "offlineCustomEntityUpdateConfigurationId");
        offlineCustomEntityUpdateConfiguration.formSpecUniqueId = AppUtils.getJsonString(jsonObject, "formSpecUniqueId");
        offlineCustomEntityUpdateConfiguration.customEntityFieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "customEntityFieldSpecUniqueId");
        offlineCustomEntityUpdateConfiguration.sourceCustomEntityFieldSpecId = AppUtils.getJsonLong(jsonObject, "sourceCustomEntityFieldSpecId");
        offlineCustomEntityUpdateConfiguration.customEntityFieldInSection = AppUtils.getJsonBoolean(jsonObject, "customEntityFieldInSection");
        offlineCustomEntityUpdateConfiguration.condition = AppUtils.getJsonInteger(jsonObject, "expression");
        offlineCustomEntityUpdateConfiguration.targetFieldUniqueId = AppUtils.getJsonString(jsonObject, "targetFieldUniqueId");
        offlineCustomEntityUpdateConfiguration.companyId = AppUtils.getJsonLong(jsonObject, "companyId");
        offlineCustomEntityUpdateConfiguration.createdTime = AppUtils.getJsonDate(jsonObject, "createdTime");
        offlineCustomEntityUpdateConfiguration.modifiedTime = AppUtils.getJsonDate(jsonObject, "modifiedTime");
        offlineCustomEntityUpdateConfiguration.stockUpdateType = AppUtils.getJsonInteger(jsonObject, "stockUpdateType");
        return offlineCustomEntityUpdateConfiguration;
    }

    /**
     * Unboxes the Integer, so it throws NullPointerException when condition is null, as after a
     * NULL column 6 in readFromCursor. Callers must only use it once a condition is known to be
     * present.
     */
    public int getCondition() {
        return condition;
    }

    /**
     * Reuses the passed ContentValues or creates one for null. Unlike the other keys, id is put
     * straight into cv, only when set, and under the column name id rather than _id.
     */
    public ContentValues toContentValues(final ContentValues contentValues) {
        ContentValues cv = contentValues;
        if (cv == null) {
            cv = new ContentValues();
        }
        if (id != null) cv.put("id", id);
        AppUtils.putLong(cv, "offline_custom_entity_update_configuration_id", offlineCustomEntityUpdateConfigurationId);
        AppUtils.putString(cv, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(cv, "custom_entity_field_spec_unique_id", customEntityFieldSpecUniqueId);
        AppUtils.putLong(cv, "source_custom_entity_field_spec_id", sourceCustomEntityFieldSpecId);
        AppUtils.putBoolean(cv, "custom_entity_field_in_section", customEntityFieldInSection);
        AppUtils.putInteger(cv, "condition", condition);
        AppUtils.putString(cv, "target_field_unique_id", targetFieldUniqueId);
        AppUtils.putLong(cv, "company_id", companyId);
        AppUtils.putDate(cv, "created_time", createdTime);
        AppUtils.putDate(cv, "modified_time", modifiedTime);
        AppUtils.putInteger(cv, "stock_update_type", stockUpdateType);
        return cv;
    }

    /**
     * Returns the boxed flag. It can be null on a JSON-built instance but never after
     * readFromCursor, where a NULL column 5 becomes false.
     */
    public Boolean isCustomEntityFieldInSection() {
        return customEntityFieldInSection;
    }

    public String getCustomEntityFieldSpecUniqueId() {
        return customEntityFieldSpecUniqueId;
    }

    public Long getId() {
        return id;
    }

    public Long getSourceCustomEntityFieldSpecId() {
        return sourceCustomEntityFieldSpecId;
    }

    public Integer getStockUpdateType() {
        return stockUpdateType;
    }

    public String getTargetFieldUniqueId() {
        return targetFieldUniqueId;
    }

    /**
     * Reads columns 0 to 11 in the same order in which toContentValues writes its keys, so the
     * projection must list them in that order. Text dates go through DateUtils2.parse. The
     * in-section flag is true only for the text true in any letter case.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        offlineCustomEntityUpdateConfigurationId = cursor.isNull(1) ? null : cursor.getLong(1);
        formSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        customEntityFieldSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
        sourceCustomEntityFieldSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        customEntityFieldInSection = cursor.isNull(5) ? false : Boolean.parseBoolean(cursor.getString(5));
        condition = cursor.isNull(6) ? null : cursor.getInt(6);
        targetFieldUniqueId = cursor.isNull(7) ? null : cursor.getString(7);
        companyId = cursor.isNull(8) ? null : cursor.getLong(8);
        createdTime = cursor.isNull(9) ? null : DateUtils2.parse(cursor.getString(9));
        modifiedTime = cursor.isNull(10) ? null : DateUtils2.parse(cursor.getString(10));
        stockUpdateType = cursor.isNull(11) ? null : cursor.getInt(11);
    }

    @Override
    public String toString() {
        return "OfflineCustomEntityUpdateConfiguration{" +
                "id=" + id + "," +
                "offlineCustomEntityUpdateConfigurationId=" + offlineCustomEntityUpdateConfigurationId +
                ", formSpecUniqueId=" + formSpecUniqueId +
                ", customEntityFieldSpecUniqueId=" + customEntityFieldSpecUniqueId +
                ", sourceCustomEntityFieldSpecId='" + sourceCustomEntityFieldSpecId + '\'' +
                ", customEntityFieldInSection='" + customEntityFieldInSection + '\'' +
                ", condition='" + condition + '\'' +
                ", targetFieldUniqueId='" + targetFieldUniqueId + '\'' +
                ", companyId=" + companyId +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", stockUpdateType='" + stockUpdateType + '\'' +
                '}';
    }
}
