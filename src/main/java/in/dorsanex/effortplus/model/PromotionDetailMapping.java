/*
 * Carries one promotion field mapping from server JSON into a ContentValues row and back out of a
 * Cursor row. The server's mapping id becomes the row's _id, so storing the same mapping again
 * targets the same id. toContentValues and readFromCursor share one six-column order, read by
 * index, with no local dirty flag or time columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Maps a field of a promotion and discount form spec to its role (the field spec type), stored in
 * promotions_and_discounts_formSpec_mapping_details under the server's id.
 */
public class PromotionDetailMapping implements Serializable {
    /**
     * The server's mapping id, used directly as the local _id; there is no separate local id.
     */
    private Long id;
    private Long detailId;
    private Integer fieldSpecType;
    private String fieldSpecId;
    private Long companyId;
    private Boolean deleted;

    public static PromotionDetailMapping fromJson(JSONObject jsonObject, Context context) {
        PromotionDetailMapping promotionDetailMapping = new PromotionDetailMapping();
        promotionDetailMapping.id = AppUtils.optLong(jsonObject, "promotionAndDiscountFormSpecMappingDetailId");
        promotionDetailMapping.detailId = AppUtils.optLong(jsonObject, "promotionAndDiscountFormSpecDetailId");
        promotionDetailMapping.fieldSpecType = AppUtils.optInteger(jsonObject, "promotionAndDiscountFormFieldSpecType");
        promotionDetailMapping.fieldSpecId = AppUtils.optString(jsonObject, "promotionAndDiscountFormFieldSpecId");
        promotionDetailMapping.companyId = AppUtils.optLong(jsonObject, "companyId");
        promotionDetailMapping.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        return promotionDetailMapping;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "promotion_and_discount_form_spec_detail_id", detailId);
        AppUtils.putInteger(values, "promotion_and_discount_form_field_spec_type", fieldSpecType);
        AppUtils.putString(values, "promotion_and_discount_form_field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "company_id", companyId);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public void readFromCursor(Cursor cursor) {
        // Column 0 must be _id, followed by the five columns in the order toContentValues writes
        // them; a null numeric column reads back as null rather than 0.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        detailId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldSpecType = cursor.isNull(2) ? null : cursor.getInt(2);
        fieldSpecId = cursor.getString(3);
        companyId = cursor.isNull(4) ? null : cursor.getLong(4);
        // The deleted column is read as text, so only "true", in any case, reads as true.
        deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
    }

    public Long getId() {
        return id;
    }
}
