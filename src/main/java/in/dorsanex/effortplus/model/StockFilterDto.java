/*
 * Holds one stock filter record of nine values and converts it three ways: from server JSON in
 * fromJson, to ContentValues for the local database in toContentValues, and back from a Cursor row
 * by fixed column position in fillFromCursor. The JSON keys, column names and cursor positions
 * must stay in step, because nothing checks them against each other. No field gets a default
 * value. The in-section flag is exposed as a boolean.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class StockFilterDto implements Serializable {
    private Long recordId;
    private String formSpecUniqueId;
    private Long formSpecId;
    private String stockFieldUniqueId;
    private Long sourceStockListFieldSpecId;
    private Integer stockFieldInSection;
    private Integer condition;
    private String targetFieldUniqueId;
    private Integer stockFormEnabled;


    /**
     * Returns null for null input. Two JSON keys differ from the field names:
     * stockFieldSpecUniqueId fills stockFieldUniqueId, and sourceStockFieldSpecId fills
     * sourceStockListFieldSpecId, so a rename on either side must keep these pairs.
     */
    public static StockFilterDto fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        } else {

            StockFilterDto stockFilterDto = new StockFilterDto();
            stockFilterDto.recordId = AppUtils.getLong(jsonObject, "id");
            stockFilterDto.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");
            stockFilterDto.formSpecId = AppUtils.getLong(jsonObject, "formSpecId");
            // Unlike the stock update type in the list update config, this value has no fallback;
            // whatever AppUtils.getInt yields for a missing key is stored.
            stockFilterDto.stockFormEnabled = AppUtils.getInt(jsonObject, "stockFormEnabled");
            stockFilterDto.stockFieldInSection = AppUtils.getInt(jsonObject, "isStockFieldInSection");
            stockFilterDto.condition = AppUtils.getInt(jsonObject, "condition");
            stockFilterDto.stockFieldUniqueId = AppUtils.getString(jsonObject, "stockFieldSpecUniqueId");
            stockFilterDto.sourceStockListFieldSpecId = AppUtils.getLong(jsonObject, "sourceStockFieldSpecId");
            stockFilterDto.targetFieldUniqueId = AppUtils.getString(jsonObject,"targetFieldUniqueId");

            return stockFilterDto;
        }
    }

    public Integer getCondition() {
        return condition;
    }

    /**
     * Reuses the caller's ContentValues when given and returns it, or creates one for null. The
     * column names must match the projection that fillFromCursor later reads by position.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // The _id key is written only when an id is known.
        if (recordId != null) {
            contentValues.put("_id", recordId);
        }
        AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(contentValues, "form_spec_id", formSpecId);
        AppUtils.putString(contentValues, "stock_field_unique_id", stockFieldUniqueId);
        AppUtils.putInt(contentValues, "condition", condition);
        AppUtils.putLong(contentValues, "source_stock_list_field_spec_id", sourceStockListFieldSpecId);
        AppUtils.putString(contentValues, "target_field_unique_id", targetFieldUniqueId);
        AppUtils.putInt(contentValues, "stock_field_in_section", stockFieldInSection);
        AppUtils.putInt(contentValues, "stock_form_enabled", stockFormEnabled);
        return contentValues;
    }

    public Long getId() {
        return recordId;
    }

    public Long getSourceStockListFieldSpecId() {
        return sourceStockListFieldSpecId;
    }

    public String getStockFieldUniqueId() {
        return stockFieldUniqueId;
    }

    public String getTargetFieldUniqueId() {
        return targetFieldUniqueId;
    }

    /**
     * Only a stored 1 counts: null, 0 or 2 give false.
     */
    public boolean isStockFieldInSection() {
        return stockFieldInSection != null && stockFieldInSection == 1;
    }

    /**
     * Reads by fixed position: _id at 0, form spec unique id at 1, form spec id at 2, stock field
     * unique id at 3, source stock list field spec id at 4, target field unique id at 5, condition
     * at 6, in-section flag at 7 and stock form enabled at 8. The query feeding this cursor must
     * project columns in exactly that order. Each isNull check keeps a SQL NULL as a Java null.
     */
    public void fillFromCursor(Cursor c) {
        this.recordId = c.isNull(0) ? null : c.getLong(0);
        this.formSpecUniqueId = c.isNull(1) ? null : c.getString(1);
        this.formSpecId = c.isNull(2) ? null : c.getLong(2);
        // Condition comes from column 6 ahead of columns 3 to 5; only the index per field matters,
        // not the order of the reads.
        this.condition = c.isNull(6) ? null : c.getInt(6);
        this.stockFieldUniqueId = c.isNull(3) ? null : c.getString(3);
        this.sourceStockListFieldSpecId = c.isNull(4) ? null : c.getLong(4);
        this.targetFieldUniqueId = c.isNull(5) ? null : c.getString(5);
        this.stockFieldInSection = c.isNull(7) ? null : c.getInt(7);
        this.stockFormEnabled = c.isNull(8) ? null : c.getInt(8);
    }

    @Override
    public String toString() {
        // The Integer condition is printed inside quotes, for example condition='2'.
        return "StockFilterDto{" +
                "id=" + recordId +
                ", stockFormEnabled=" + stockFormEnabled +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", formSpecId=" + formSpecId +
                ", stockFieldUniqueId='" + stockFieldUniqueId + '\'' +
                ", sourceStockListFieldSpecId=" + sourceStockListFieldSpecId +
                ", targetFieldUniqueId='" + targetFieldUniqueId + '\'' +
                ", condition='" + condition + '\'' +
                ", stockFieldInSection=" + stockFieldInSection +
                '}';
    }
}
