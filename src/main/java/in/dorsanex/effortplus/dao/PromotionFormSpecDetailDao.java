/*
 * Saves promotion-and-discount form spec details keyed by
 * promotion_and_discount_form_spec_detail_id. saveOrUpdate calls existsById to choose between
 * updating that row and inserting a new one. After an insert, the value returned by the insert is
 * stored on the DTO as its local id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.PromotionAndDiscountFormSpecDetails;

public class PromotionFormSpecDetailDao {
    private static PromotionFormSpecDetailDao instance;
    private Context context;

    private PromotionFormSpecDetailDao(Context context) {
        this.context = context;
    }

    public static PromotionFormSpecDetailDao getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionFormSpecDetailDao(context);
        }
        return instance;
    }

    /**
     * Counts the rows with this detail id. The single COUNT row is read directly from column 0.
     */
    public boolean existsById(long promotionFormSpecDetailId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(promotion_and_discount_form_spec_detail_id"
                    + ") AS count FROM promotions_and_discounts_form_spec_details"
                    + " WHERE "
                    + "promotion_and_discount_form_spec_detail_id = " + promotionFormSpecDetailId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates only when the DTO carries a detail id that already exists in the table. A null or
     * unknown id leads to an insert.
     */
    public synchronized void saveOrUpdate(PromotionAndDiscountFormSpecDetails promotionFormSpecDetails) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if(promotionFormSpecDetails.getPromotionAndDiscountFormSpecDetailId() != null && existsById(promotionFormSpecDetails.getPromotionAndDiscountFormSpecDetailId())){
            db.update("promotions_and_discounts_form_spec_details", promotionFormSpecDetails.toContentValues(null), "promotion_and_discount_form_spec_detail_id"
                    + " = " + promotionFormSpecDetails.getPromotionAndDiscountFormSpecDetailId(), null);
        } else {
            // Whatever the insert call returns is written back into the DTO's local id, so the
            // caller can see the row the detail landed in.
            promotionFormSpecDetails.setLocalId(db.insert(
                    "promotions_and_discounts_form_spec_details", null, promotionFormSpecDetails.toContentValues(null)));
        }
    }
}
