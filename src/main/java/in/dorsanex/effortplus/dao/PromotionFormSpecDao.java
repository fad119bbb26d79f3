/*
 * Reads and writes promotion form spec mapping details through a lazily created singleton that
 * keeps its first context. The two map queries join form spec details to mapping details on the
 * shared detail id and return field spec type mapped to field spec id. saveMappingDetail checks
 * existence with existsMappingDetail before choosing update or insert. deleteMappingDetails works
 * on a database handle passed in by the caller instead of fetching one itself.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.PromotionDetailMapping;

import java.util.HashMap;

public class PromotionFormSpecDao {
    private static PromotionFormSpecDao instance;
    private Context context;


    private PromotionFormSpecDao(Context context) {
        this.context = context;
    }

    public static PromotionFormSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionFormSpecDao(context);
        }
        return instance;
    }

    /**
     * Delete mapping details of details by their mapped detail id
     *
     * @param db                  an instance of {@link DatabaseWrapper}
     * @param promotionDetailsIds mapped details id
     */
    public void deleteMappingDetails(DatabaseWrapper db, Long promotionDetailsIds) {
        // Removes every mapping row tied to the given detail id; the value is concatenated into
        // the clause, so a null id gives "= null" and deletes nothing.
        db.delete("promotions_and_discounts_formSpec_mapping_details",
                "promotion_and_discount_form_spec_detail_id"
                        + " = " + promotionDetailsIds, null);
    }

    /**
     * Get promotion formSpec mapping entity as hashMap
     *
     * @param formSpecName    unique id of the formSpec
     * @param formSpecVersion type of the formSpec
     * @return formSpec as hashmap
     */
    public HashMap<Integer, String> getFieldSpecMap(String formSpecName, int formSpecVersion) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // Filters on the unique id bound as a parameter, on the spec type taken from
        // formSpecVersion, and on deleted stored as the text 'false', so rows flagged otherwise
        // are skipped.
        String sql = "SELECT p1.promotion_and_discount_form_field_spec_type"
                + " , p1.promotion_and_discount_form_field_spec_id"
                + " FROM promotions_and_discounts_form_spec_details p" +
                " JOIN promotions_and_discounts_formSpec_mapping_details p1" +
                " ON p.promotion_and_discount_form_spec_detail_id"
                + " = p1.promotion_and_discount_form_spec_detail_id"
                + " WHERE p.promotion_and_discount_form_spec_unique_id"
                + " = ?"
                + " AND p.promotion_and_discount_form_spec_type"
                + " = " + formSpecVersion
                + " AND p.deleted = 'false'";

        HashMap<Integer, String> fieldSpecMap = new HashMap<>();
        // String.valueOf passes a null formSpecName as the text "null", which is then matched as a
        // literal unique id.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(formSpecName)});
        while (cursor.moveToNext()) {
            // Keys the map by field spec type, so when two rows share a type, say 3 with ids "10"
            // then "11", put overwrites and only the one the cursor yields last is kept.
            fieldSpecMap.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        return fieldSpecMap;
    }

    /**
     * Get promotion Details by fieldSpec Type
     *
     * @param formSpecName    unique id of the formSpec
     * @param formSpecVersion type of the formSpec
     * @param fieldSpecType   type of fieldSpec
     * @return formSpec as hashmap
     */
    public HashMap<Integer, String> getFieldSpecMapByType(String formSpecName, int formSpecVersion,
                                                          int fieldSpecType) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // Same join and filters as getFieldSpecMap plus a match on field spec type; since every
        // returned row has that type as its key, the resulting map holds at most one entry.
        String sql = "SELECT p1.promotion_and_discount_form_field_spec_type"
                + " , p1.promotion_and_discount_form_field_spec_id"
                + " FROM promotions_and_discounts_form_spec_details p" +
                " JOIN promotions_and_discounts_formSpec_mapping_details p1" +
                " ON p.promotion_and_discount_form_spec_detail_id"
                + " = p1.promotion_and_discount_form_spec_detail_id"
                + " WHERE p.promotion_and_discount_form_spec_unique_id"
                + " = ?"
                + " AND p.promotion_and_discount_form_spec_type"
                + " = " + formSpecVersion
                + " AND p.deleted = 'false'"
                + " AND p1.promotion_and_discount_form_field_spec_type"
                + " = " + fieldSpecType;
        HashMap<Integer, String> fieldSpecMap = new HashMap<>();
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(formSpecName)});
        while (cursor.moveToNext()) {
            fieldSpecMap.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        return fieldSpecMap;
    }

    /**
     * Check whether details is exists or not in database
     *
     * @param promotionDetailId id of mapping detail
     * @return true if details exists detail otherwise false
     */
    public boolean existsMappingDetail(long promotionDetailId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT COUNT(id) AS count"
                + " FROM promotions_and_discounts_formSpec_mapping_details"
                + " WHERE id = " + promotionDetailId;
        Cursor cursor = null;
        long count;
        try {
            cursor = database.rawQuery(query, null);
            // COUNT always returns exactly one row, so the value is read without checking the
            // result of moveToNext.
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count > 0;
    }

    /**
     * Save details to database
     *
     * @param promotionDetailMapping an instance of {@link PromotionDetailMapping}
     */
    public synchronized void saveMappingDetail(PromotionDetailMapping promotionDetailMapping) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        // Updates by id when the id is set and a row already has it; a null id, or one not yet
        // stored, leads to a plain insert.
        if (promotionDetailMapping.getId() != null && existsMappingDetail(promotionDetailMapping.getId())) {
            database.update("promotions_and_discounts_formSpec_mapping_details",
                    promotionDetailMapping.toContentValues(null), "id"
                            + " = " + promotionDetailMapping.getId(), null);
        } else {
            database.insert("promotions_and_discounts_formSpec_mapping_details",
                    null, promotionDetailMapping.toContentValues(null));
        }
    }

    public HashMap<Integer, String> getFieldMap(String formSpecName, int formSpecVersion, int fieldSpecType) {
        return getFieldSpecMapByType(formSpecName, formSpecVersion, fieldSpecType);
    }
}
