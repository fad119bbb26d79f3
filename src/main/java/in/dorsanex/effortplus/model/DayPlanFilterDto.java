/*
 * Holds the filter settings of one day plan and moves them between a database row and this object:
 * toContentValues writes the four fields under fixed column keys, and fromCursor reads them back
 * by column position. Both flags are kept as nullable Boolean values, and when read back they are
 * parsed from the column's text.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.putBooleanInValues;
import static in.dorsanex.effortplus.AppUtils.putStringInValues;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class DayPlanFilterDto implements Serializable {

    private Long dayPlanId;
    private Boolean isFilterEnabled;
    private Boolean isCustomerFilter;
    private String customEntitySpecIds;

    /**
     * Fills the caller's ContentValues when one is passed and creates one otherwise, so several
     * DTOs can add to one shared set of values; the same instance is returned. day_plan_id is put
     * directly, so a null id is stored as null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put("day_plan_id", dayPlanId);
        putBooleanInValues(values, "filter_enabled", isFilterEnabled);
        putBooleanInValues(values, "filter_customers", isCustomerFilter);
        putStringInValues(values, "custom_entity_specs", customEntitySpecIds);
        return values;
    }

    public String getCustomEntitySpecIds() {
        return customEntitySpecIds;
    }

    public Boolean getCustomerFilter() {
        return isCustomerFilter;
    }

    public Long getDayPlanId() {
        return dayPlanId;
    }

    public Boolean getFilterEnabled() {
        return isFilterEnabled;
    }

    public void fromCursor(Cursor cursor){
            // Column positions must match the projection used by the caller: 0 day plan id, 1
            // filter enabled, 2 customer filter, 3 custom entity spec ids. A NULL column stays
            // null rather than becoming false.
            dayPlanId = cursor.isNull(0)?null:cursor.getLong(0);
            // Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
            // stored "1" is read back as false.
            isFilterEnabled = cursor.isNull(1)?null:Boolean.parseBoolean(cursor.getString(1));
            isCustomerFilter = cursor.isNull(2)?null:Boolean.parseBoolean(cursor.getString(2));
            customEntitySpecIds = cursor.getString(3);
    }

    public void setCustomEntitySpecIds(String customEntitySpecIds) {
        this.customEntitySpecIds = customEntitySpecIds;
    }

    public void setCustomerFilter(Boolean customerFilter) {
        isCustomerFilter = customerFilter;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setFilterEnabled(Boolean filterEnabled) {
        isFilterEnabled = filterEnabled;
    }

    @Override
    public String toString() {
        return "DayPlanFilterDto{" +
                "dayPlanId=" + dayPlanId +
                ", isFilterEnabled=" + isFilterEnabled +
                ", isCustomerFilter=" + isCustomerFilter +
                ", customEntitySpecIds='" + customEntitySpecIds + '\'' +
                '}';
    }
}
