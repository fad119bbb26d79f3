/*
 * Holds one offline list update rule and moves it between three forms: server JSON parsed by
 * fromJson, a ContentValues row built by toContentValues for the local database, and a Cursor row
 * read back by fillFromCursor. The JSON keys, the snake_case column names and the cursor positions
 * each carry the same nine values, so adding or renaming a field means changing all three paths
 * together. Only the stock update type gets a fallback, and only while parsing JSON. The
 * in-section flag is kept as an Integer but exposed as a boolean.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class OfflineListUpdateConfigDto implements Serializable {
    private Long recordId;
    private String formSpecUniqueId;
    private Long companyId;
    private String listFieldSpecUniqueId;
    private Long sourceListFieldSpecId;
    /**
     * Filled from the JSON key isListFieldInSection and the list_field_in_section column; read it
     * through isListFieldInSection rather than comparing the Integer directly.
     */
    private Integer listFieldInSection;
    private Integer expression;
    private String targetFieldUniqueId;
    private Integer stockUpdateType;

    /**
     * Returns null for a null object, so callers must check the result. Otherwise each field is
     * copied from its camelCase key through the AppUtils readers, and their handling of absent
     * keys decides what a field holds.
     */
    public static OfflineListUpdateConfigDto fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        OfflineListUpdateConfigDto offlineListUpdateConfigDto = new OfflineListUpdateConfigDto();
        offlineListUpdateConfigDto.recordId = AppUtils.getLong(jsonObject, "id");
        offlineListUpdateConfigDto.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");
        offlineListUpdateConfigDto.sourceListFieldSpecId = AppUtils.getLong(jsonObject, "sourceListFieldSpecId");
        offlineListUpdateConfigDto.listFieldInSection = AppUtils.getInt(jsonObject, "isListFieldInSection");
        offlineListUpdateConfigDto.expression = AppUtils.getInt(jsonObject, "expression");
        offlineListUpdateConfigDto.listFieldSpecUniqueId = AppUtils.getString(jsonObject, "listFieldSpecUniqueId");
        offlineListUpdateConfigDto.targetFieldUniqueId = AppUtils.getString(jsonObject, "targetFieldUniqueId");
        offlineListUpdateConfigDto.companyId = AppUtils.getLong(jsonObject, "companyId");
        // JSONObject.isNull is true both when the key is absent and when it holds JSON null, so
        // either case falls back to 1; a present value such as 3 is kept as 3.
        if (!jsonObject.isNull("stockUpdateType")) {
            offlineListUpdateConfigDto.stockUpdateType = AppUtils.getInt(jsonObject, "stockUpdateType");
        } else {
            // default update type when the server sends none
            offlineListUpdateConfigDto.stockUpdateType = 1;
        }
        return offlineListUpdateConfigDto;
    }

    /**
     * Writes into the caller's ContentValues when one is given, so entries under other keys
     * survive, and returns that same instance. A null argument gets a fresh one.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // With a null recordId this adds no _id and leaves any _id already in the passed values
        // untouched.
        if (recordId != null) {
            contentValues.put("_id", recordId);
        }
        AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(contentValues, "source_list_field_spec_id", sourceListFieldSpecId);
        AppUtils.putInt(contentValues, "list_field_in_section", listFieldInSection);
        AppUtils.putInt(contentValues, "expression", expression);
        AppUtils.putString(contentValues, "target_field_unique_id", targetFieldUniqueId);
        AppUtils.putString(contentValues, "list_field_spec_unique_id", listFieldSpecUniqueId);
        AppUtils.putLong(contentValues, "company_id", companyId);
        AppUtils.putInt(contentValues, "stock_update_type", stockUpdateType);
        return contentValues;
    }

    public Integer getExpression() {
        return expression;
    }

    public Long getId() {
        return recordId;
    }

    public String getListFieldSpecUniqueId() {
        return listFieldSpecUniqueId;
    }

    public Long getSourceListFieldSpecId() {
        return sourceListFieldSpecId;
    }

    public Integer getStockUpdateType() {
        return stockUpdateType;
    }

    public String getTargetFieldUniqueId() {
        return targetFieldUniqueId;
    }

    /**
     * True only for exactly 1: null, 0 or 2 all give false, so a missing flag reads as not in a
     * section.
     */
    public boolean isListFieldInSection() {
        return listFieldInSection != null && listFieldInSection == 1;
    }

    public void fillFromCursor(Cursor c) {
        // Reads by fixed column position, not by name, so the query that produced the cursor must
        // return _id at 0, form spec unique id at 1, list field spec unique id at 2, source list
        // field spec id at 3, target field unique id at 4, expression at 5, the in-section flag at
        // 6, the company id at 7 and the stock update type at 8. Reordering the projection silently
        // mixes fields up.
        this.recordId = c.isNull(0) ? null : c.getLong(0);
        // Each column is tested with isNull first so that a SQL NULL stays a Java null instead of
        // becoming a primitive reading.
        this.formSpecUniqueId = c.isNull(1) ? null : c.getString(1);
        // Column 5 is read before column 2; the order of the reads has no effect because each
        // stands alone, and only the index used for each field matters.
        this.expression = c.isNull(5) ? null : c.getInt(5);
        this.listFieldSpecUniqueId = c.isNull(2) ? null : c.getString(2);
        this.sourceListFieldSpecId = c.isNull(3) ? null : c.getLong(3);
        this.targetFieldUniqueId = c.isNull(4) ? null : c.getString(4);
        this.listFieldInSection = c.isNull(6) ? null : c.getInt(6);
        this.companyId = c.isNull(7) ? null : c.getLong(7);
        this.stockUpdateType = c.isNull(8) ? null : c.getInt(8);
    }

    @Override
    public String toString() {
        // The Integer expression is printed inside quotes, for example expression='4', unlike the
        // other numeric fields.
        return "OfflineListUpdateConfigDto{" +
                "id=" + recordId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", companyId=" + companyId +
                ", listFieldSpecUniqueId='" + listFieldSpecUniqueId + '\'' +
                ", sourceListFieldSpecId=" + sourceListFieldSpecId +
                ", targetFieldUniqueId='" + targetFieldUniqueId + '\'' +
                ", expression='" + expression + '\'' +
                ", listFieldInSection=" + listFieldInSection +
                ", stockUpdateType=" + stockUpdateType +
                '}';
    }
}
