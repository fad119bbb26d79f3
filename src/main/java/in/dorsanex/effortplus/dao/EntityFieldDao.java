/*
 * Reads and writes rows of the entity_fields table, where each row holds one field value
 * (local_value and remote_value) of one entity, keyed by local_entity_id and field_spec_id. Most
 * reads join entities to keep rows with deleted = 'false'. They either turn an entity's field rows
 * into one row of named columns with GROUP_CONCAT over CASE field_spec_id, or self-join
 * entity_fields once per field they must match. Field spec ids come from a caller's HashMap keyed
 * by small integers or from EffortProvider.ColumnIds constants, where a form spec unique id or a
 * boolean flag picks an alternative constant set. Reads use DatabaseManager's getDatabase, while
 * the synchronized write paths end in upsertEntityField or a direct update or delete. The stock
 * helpers look up a product entity first, then run a stock-and-multiplier query that yields
 * converted quantities per stock entity.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores and queries entity_fields rows and field/entity lookup maps.
 */
public class EntityFieldDao {

    /**
     * Created lazily by getInstance and held in a static field, so each later getInstance call
     * returns this same object.
     */
    private static EntityFieldDao _instance;
    /**
     * Context from the first getInstance call. It is used to reach DatabaseManager, SettingsStore
     * and the other DAO singletons, and it is passed to AssignmentRecord.load.
     */
    private Context context;

    /**
     * Private, so instances are made only through getInstance.
     */
    private EntityFieldDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance only on the first call. The context passed on later calls is ignored,
     * so the instance keeps whichever context arrived first.
     */
    public static EntityFieldDao getInstance(Context context) {
        if (_instance == null)
            _instance = new EntityFieldDao(context);
        return _instance;
    }

    // Converts each stock quantity of the product with the unit multiplier and collects it per stock entity.
    private HashMap<Long, Double> collectStockQuantities(Long entitySpecId, HashMap<Integer, Long> stockFieldSpecIds,
            Long entityFormSpecId, HashMap<Integer, Long> conversionFieldSpecIds, String stkEntityFieldSelection,
            String product, String uomName, boolean invEntFlg, DatabaseWrapper db, String empId, Cursor cursor,
            HashMap<Long, Double> dashQtyDetails, String stockProductId) {
        // Inner subquery that groups the stock entities of entitySpecId by local_entity_id and
        // turns their field rows into one row each. In every group the CASE passes only the value
        // of the one matching field, so GROUP_CONCAT yields that value. stockProd is the local
        // value under key 13, stockQuan the remote value under key 19, stockUOM the local value
        // under key 25 and emp the remote value under key 5. The string is left open; the query
        // below appends GROUP BY and the closing parenthesis.
        String stockQuery = "  FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(stockFieldSpecIds.get(13))
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(stockFieldSpecIds.get(19))
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(stockFieldSpecIds.get(25))
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(stockFieldSpecIds.get(5))
                + " THEN ef.remote_value ELSE NULL END ) AS emp , e.entity_spec_id AS specId FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + entitySpecId;
        // Filter for the multiplier subquery. The s, sf, sq and mul aliases are four field rows of
        // one conversion entity. The three placeholders require its key-13 field to equal product,
        // its key-8 field to equal uomName and its key-24 field to equal stkEntityFieldSelection,
        // while mul (key 11) supplies the multiplier as its remote value.
        String where = " AND s.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(13))
                + " AND s.local_value = ? AND sf.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(8))
                + " AND sf.local_value = ? AND sq.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(24))
                + " AND sq.local_value = ? AND mul.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(11));
        String select;
        // With invEntFlg the key-8 and key-24 fields trade places, so uomName is matched against
        // key 24 and stkEntityFieldSelection against key 8. The stock quantity is then multiplied
        // instead of divided.
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(13))
                    + " AND s.local_value = ? AND sf.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(24))
                    + " AND sf.local_value = ? AND sq.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(8))
                    + " AND sq.local_value = ? AND mul.field_spec_id = " + String.valueOf(conversionFieldSpecIds.get(11));
            // Example: a stock quantity of 12 with a multiplier of 6 gives 72 here.
            select = " SELECT stockId, (stockQuan * multiplier.Multiplier) AS stockQuan_multi,specId";
        } else {
            // Example: a stock quantity of 12 with a multiplier of 6 gives 2 here.
            select = " SELECT stockId, (stockQuan / multiplier.Multiplier) AS stockQuan_multi,specId";
        }
        // Starts from the cursor argument, for which callers in this class pass null. The finally
        // block therefore sees that argument only if rawQuery throws before the reassignment.
        Cursor quanCursor = cursor;
        try {
            // Cross-joins the grouped stock rows with the multiplier subquery and keeps those
            // whose stockProd equals stockProductId, whose spec is entitySpecId and whose emp
            // equals empId. Values bind in placeholder order: product, uomName and
            // stkEntityFieldSelection fill the conversion filters, then stockProductId and empId
            // fill the outer WHERE. String.valueOf turns a null argument into the text "null", so
            // rawQuery never receives a null bind value. If several conversion entities match, a
            // stock row comes back once per conversion row.
            quanCursor = db.rawQuery(select + stockQuery
                    + " GROUP BY ef.local_entity_id) As stock,(SELECT sf.local_value AS FromUnit,mul.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields mul ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = mul.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + entityFormSpecId + where + ") AS multiplier ) WHERE Stock.stockProd = ? AND Stock.specId = "
                    + entitySpecId + "  AND Stock.emp = ?",
                    new String[]{String.valueOf(product), String.valueOf(uomName), String.valueOf(stkEntityFieldSelection),
                            String.valueOf(stockProductId), String.valueOf(empId)});
            // Keyed by stock entity id, so a later row for the same stock entity overwrites the
            // earlier one. The converted quantity is read as text and parsed with Double.valueOf.
            while (quanCursor.moveToNext()) {
                dashQtyDetails.put(quanCursor.getLong(0), Double.valueOf(quanCursor.getString(1)));
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        // Returns the caller's map with the new entries added, not a new map.
        return dashQtyDetails;
    }

    /**
     * Same stock conversion as collectStockQuantities, but the stock spec, stock fields,
     * conversion spec and conversion fields all come from the unsuffixed EffortProvider.ColumnIds
     * constants instead of caller maps. getDiscountAmounts is its caller.
     */
    private HashMap<Long, Double> collectStockQuantitiesFromConfig(String stkEntityFieldSelection, String product,
            String uomName, boolean invEntFlg, DatabaseWrapper db, String empId, Cursor cursor,
            HashMap<Long, Double> dashQtyDetails, String stockProductId) {
        // The product, quantity, UOM and employee constants take the places of map keys 13, 19, 25
        // and 5 used by collectStockQuantities.
        Long stockEntitySpecId = EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID;
        String stockQuery = "  FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID)
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID)
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID)
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID)
                + " THEN ef.remote_value ELSE NULL END ) AS emp , e.entity_spec_id AS specId FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + stockEntitySpecId;
        // Without invEntFlg the from-unit field is matched with uomName and the to-unit field with
        // stkEntityFieldSelection. The multiplier comes from the multiplier field.
        Long productFieldId = EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID;
        Long fromUnitFieldId = EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID;
        Long toUnitFieldId = EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID;
        Long multiplierFieldId = EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID;
        String where = " AND s.field_spec_id = " + productFieldId + " AND s.local_value = ? AND sf.field_spec_id = "
                + fromUnitFieldId + " AND sf.local_value = ? AND sq.field_spec_id = " + toUnitFieldId
                + " AND sq.local_value = ? AND mul.field_spec_id = " + multiplierFieldId;
        String select;
        // The inverse swaps the two unit fields and multiplies. Example: quantity 3 with
        // multiplier 4 gives 12, where the plain direction divides 3 by 4.
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + productFieldId + " AND s.local_value = ? AND sf.field_spec_id = "
                    + toUnitFieldId + " AND sf.local_value = ? AND sq.field_spec_id = " + fromUnitFieldId
                    + " AND sq.local_value = ? AND mul.field_spec_id = " + multiplierFieldId;
            select = " SELECT stockId, (stockQuan * multiplier.Multiplier) AS stockQuan_multi,specId";
        } else {
            select = " SELECT stockId, (stockQuan / multiplier.Multiplier) AS stockQuan_multi,specId";
        }
        Cursor quanCursor = cursor;
        try {
            // Same statement shape and bind order as collectStockQuantities: product, uomName,
            // stkEntityFieldSelection, stockProductId, empId.
            quanCursor = db.rawQuery(select + stockQuery
                    + " GROUP BY ef.local_entity_id) As stock,(SELECT sf.local_value AS FromUnit,mul.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields mul ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = mul.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID + where
                    + ") AS multiplier ) WHERE Stock.stockProd = ? AND Stock.specId = " + stockEntitySpecId
                    + " AND Stock.emp = ?",
                    new String[]{String.valueOf(product), String.valueOf(uomName), String.valueOf(stkEntityFieldSelection),
                            String.valueOf(stockProductId), String.valueOf(empId)});
            // Each stock entity id maps to its converted quantity; a repeated id keeps the last
            // value read.
            while (quanCursor.moveToNext()) {
                dashQtyDetails.put(quanCursor.getLong(0), Double.valueOf(quanCursor.getString(1)));
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return dashQtyDetails;
    }

    /**
     * Variant of collectStockQuantitiesFromConfig that reads the _B ColumnIds constants for both
     * the stock and the conversion entities. getStockQuantityMap is its caller.
     */
    private HashMap<Long, Double> collectStockQuantitiesLegacy(String stkEntityFieldSelection, String product,
            String uomName, boolean invEntFlg, DatabaseWrapper db, String empId, Cursor cursor,
            HashMap<Long, Double> dashQtyDetails, String stockProductId) {
        // Stock spec and stock fields come from the _B constant set; the conversion query below
        // uses the matching _B conversion constants.
        Long stockEntitySpecId = EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID_B;
        String stockQuery = "  FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID_B)
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID_B)
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID_B)
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID_B)
                + " THEN ef.remote_value ELSE NULL END ) AS emp , e.entity_spec_id AS specId FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + stockEntitySpecId;
        Long productFieldId = EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID_B;
        Long fromUnitFieldId = EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID_B;
        Long toUnitFieldId = EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID_B;
        Long multiplierFieldId = EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID_B;
        String where = " AND s.field_spec_id = " + productFieldId + " AND s.local_value = ? AND sf.field_spec_id = "
                + fromUnitFieldId + " AND sf.local_value = ? AND sq.field_spec_id = " + toUnitFieldId
                + " AND sq.local_value = ? AND mul.field_spec_id = " + multiplierFieldId;
        String select;
        // The inverse direction again swaps the from-unit and to-unit filters and multiplies
        // instead of dividing.
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + productFieldId + " AND s.local_value = ? AND sf.field_spec_id = "
                    + toUnitFieldId + " AND sf.local_value = ? AND sq.field_spec_id = " + fromUnitFieldId
                    + " AND sq.local_value = ? AND mul.field_spec_id = " + multiplierFieldId;
            select = " SELECT stockId, (stockQuan * multiplier.Multiplier) AS stockQuan_multi,specId";
        } else {
            select = " SELECT stockId, (stockQuan / multiplier.Multiplier) AS stockQuan_multi,specId";
        }
        Cursor quanCursor = cursor;
        try {
            // The conversion spec is CONVERSION_ENTITY_SPEC_ID_B. Rows still have to match the
            // stock product id and employee id passed in, bound last in that order.
            quanCursor = db.rawQuery(select + stockQuery
                    + " GROUP BY ef.local_entity_id) As stock,(SELECT sf.local_value AS FromUnit,mul.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields mul ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = mul.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID_B + where
                    + ") AS multiplier ) WHERE Stock.stockProd = ? AND Stock.specId = " + stockEntitySpecId
                    + " AND Stock.emp = ?",
                    new String[]{String.valueOf(product), String.valueOf(uomName), String.valueOf(stkEntityFieldSelection),
                            String.valueOf(stockProductId), String.valueOf(empId)});
            while (quanCursor.moveToNext()) {
                dashQtyDetails.put(quanCursor.getLong(0), Double.valueOf(quanCursor.getString(1)));
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return dashQtyDetails;
    }

    /**
     * Returns the comma-joined ids of entities in separatedPromoLists whose product and quantity
     * range accept fromLocalValue and quantity. It returns null when the list is empty and "" when
     * nothing matches. Field spec ids come from the map under keys 9 (product), 7 (from quantity)
     * and 23 (to quantity).
     */
    public String findDiscountIds(HashMap<Integer, Long> entityFieldSpecIds, String fromQuan, String separatedPromoLists, String fromLocalValue, double quantity, String fromFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor discountCursor = null;
        String discount;

        final List<Long> discountList = new ArrayList<Long>();
        // The list is pasted into an IN clause, so it must be a comma-separated list of numeric
        // ids. Empty or null input returns null before any query runs.
        if (TextUtils.isEmpty(separatedPromoLists)) return null;
        String product = String.valueOf(entityFieldSpecIds.get(9));
        String fromQuantityStr = String.valueOf(entityFieldSpecIds.get(7));
        String toQuantity = String.valueOf(entityFieldSpecIds.get(23));

        // Completes the GROUP_CONCAT clause opened in the query text. Each entity yields one row
        // with Product, FromQuan and toQuan columns, and each column is NULL when the entity lacks
        // that field.
        String selectClause = product + " THEN local_value ELSE NULL END ) as Product, group_concat(case field_spec_id when " + fromQuantityStr + " THEN remote_value ELSE NULL END ) as FromQuan, group_concat(case field_spec_id when " + toQuantity + " THEN remote_value ELSE NULL END ) as toQuan FROM ";

        try {
            // The LEFT JOIN keeps entities that have no field rows; they get a NULL Product and no
            // range, so any positive quantity matches them. A missing from value becomes 0 and a
            // missing to value becomes 2147483647, the largest Java int. When DiscFromQuan is 0,
            // any quantity above 0 passes. Otherwise both bounds are cast to int and the quantity
            // must lie inside them, inclusive. Example: bounds "10" and "50" accept 25 and reject
            // 5. The quantity is written into the SQL as Java's double text, such as 25.0.
            discountCursor = db.rawQuery("SELECT _id, IFNULL(discounts.fromQuan, 0) AS DiscFromQuan,IFNULL(discounts.toQuan, 2147483647) AS DiscToQuan FROM (SELECT d. _id, group_concat(case field_spec_id when " + selectClause + "entities d LEFT JOIN entity_fields df ON d. _id = df. local_entity_id WHERE d. deleted = 'false' AND d. _id IN (" + separatedPromoLists + ") GROUP BY d. _id) AS discounts WHERE ((Product IS NULL OR (Product = ?)) AND (CASE WHEN  DiscFromQuan == 0 THEN " + quantity + " > 0 ELSE " + quantity + " BETWEEN CAST(DiscFromQuan AS int) AND CAST(DiscToQuan As Int) END))", new String[]{String.valueOf(fromLocalValue)});

            // Each matching entity contributes its _id once, because the inner query grouped rows
            // per entity.
            while (discountCursor.moveToNext()) {
                discountList.add(discountCursor.getLong(0));
            }

            // Ids 12 and 15 are joined as "12,15". No match gives "" rather than null, so callers
            // can tell no match from no input.
            if (discountList.size() > 0)

                discount = TextUtils.join(",", discountList);

            else
                discount = "";
        } finally {
            if (discountCursor != null) {
                discountCursor.close();
            }
        }

        return discount;
    }

    /**
     * Writes through the caller's database handle, passing no list for unresolved references; see
     * upsertEntityField.
     */
    public synchronized void saveEntityFieldWith(AssignmentRecord entityField, DatabaseWrapper db) {
        upsertEntityField(entityField, db, null);
    }

    /**
     * Applies the same filter as findDiscountIds, but the product and range field ids come from
     * the PROMOTION_* constants. formSpec chooses the _B or _C set and must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public String findDiscountIdsForSpec(String
                                                 formSpec, String
                                                 separatedPromoLists, String
                                                 fromLocalValue, double
                                                 quantity, String
                                                 fromFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor discountCursor = null;
        String discount;

        final List<Long> discountList = new ArrayList<Long>();
        // Checked before any constant is read. Empty input yields null, and an empty match yields
        // "".
        if (TextUtils.isEmpty(separatedPromoLists)) return null;

        String product = String.valueOf(EffortProvider.ColumnIds.PROMOTION_PRODUCT_FIELD_ID);
        String fromQuantityStr = String.valueOf(EffortProvider.ColumnIds.PROMOTION_FROM_QUANTITY_FIELD_ID);
        String toQuantity = String.valueOf(EffortProvider.ColumnIds.PROMOTION_TO_QUANTITY_FIELD_ID);

        // Default clause built from the unsuffixed constants. It is rebuilt below when formSpec
        // matches one of the two listed unique ids, because changing the ids alone would not
        // change a string already built.
        String selectClause = product + " THEN local_value ELSE NULL END ) as Product, group_concat(case field_spec_id when " + fromQuantityStr + " THEN remote_value ELSE NULL END ) as FromQuan, group_concat(case field_spec_id when " + toQuantity + " THEN remote_value ELSE NULL END ) as toQuan FROM ";

        // The ids compare case-insensitively. The first selects the _B constants and the second
        // the _C constants; any other value keeps the defaults.
        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            product = String.valueOf(EffortProvider.ColumnIds.PROMOTION_PRODUCT_FIELD_ID_B);
            fromQuantityStr = String.valueOf(EffortProvider.ColumnIds.PROMOTION_FROM_QUANTITY_FIELD_ID_B);
            toQuantity = String.valueOf(EffortProvider.ColumnIds.PROMOTION_TO_QUANTITY_FIELD_ID_B);
            selectClause = product + " THEN local_value ELSE NULL END ) as Product, group_concat(case field_spec_id when " + fromQuantityStr + " THEN remote_value ELSE NULL END ) as FromQuan, group_concat(case field_spec_id when " + toQuantity + " THEN remote_value ELSE NULL END ) as toQuan FROM ";
        } else if (formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            product = String.valueOf(EffortProvider.ColumnIds.PROMOTION_PRODUCT_FIELD_ID_C);
            fromQuantityStr = String.valueOf(EffortProvider.ColumnIds.PROMOTION_FROM_QUANTITY_FIELD_ID_C);
            toQuantity = String.valueOf(EffortProvider.ColumnIds.PROMOTION_TO_QUANTITY_FIELD_ID_C);
            selectClause = product + " THEN local_value ELSE NULL END ) as Product, group_concat(case field_spec_id when " + fromQuantityStr + " THEN remote_value ELSE NULL END ) as FromQuan, group_concat(case field_spec_id when " + toQuantity + " THEN remote_value ELSE NULL END ) as toQuan FROM ";
        }
        try {
            // Same statement as findDiscountIds. Absent from and to values become 0 and
            // 2147483647, and a from value of 0 accepts any positive quantity.
            discountCursor = db.rawQuery("SELECT _id, IFNULL(discounts.fromQuan, 0) AS DiscFromQuan,IFNULL(discounts.toQuan, 2147483647) AS DiscToQuan FROM (SELECT d. _id, group_concat(case field_spec_id when " + selectClause + "entities d LEFT JOIN entity_fields df ON d. _id = df. local_entity_id WHERE d. deleted = 'false' AND d. _id IN (" + separatedPromoLists + ") GROUP BY d. _id) AS discounts WHERE ((Product IS NULL OR (Product = ?)) AND (CASE WHEN  DiscFromQuan == 0 THEN " + quantity + " > 0 ELSE " + quantity + " BETWEEN CAST(DiscFromQuan AS int) AND CAST(DiscToQuan As Int) END))", new String[]{String.valueOf(fromLocalValue)});
            while (discountCursor.moveToNext()) {
                discountList.add(discountCursor.getLong(0));
            }
            // Ids are joined with commas, and "" marks that the listed entities were searched but
            // none matched.
            if (discountList.size() > 0)
                discount = TextUtils.join(",", discountList);
            else
                discount = "";
        } finally {
            if (discountCursor != null) {
                discountCursor.close();
            }
        }
        return discount;
    }

    /**
     * Inserts one entity field, or updates the existing row for the same field spec and entity.
     * Before writing, a field that carries only a remote value gets its local value from the local
     * id of the record it references, and the field spec's type picks the lookup. A type-14
     * reference that cannot be found yet is added to unresolvedField when a list is given.
     * Synchronized on this instance, as are the other write methods here.
     */
    public synchronized void upsertEntityField(AssignmentRecord entityField, DatabaseWrapper db, List<AssignmentRecord> unresolvedField) {
        EntityFieldSpecDao formInfo = EntityFieldSpecDao.getInstance(context);
        // The type comes from EntityFieldSpecDao and decides which table the remote id is looked
        // up in.
        int fieldType = formInfo.getType(entityField.getFieldSpecId());
        // Resolution runs only when the local value is empty and the remote value is not. A field
        // that already carries a local value is written as given.
        if (TextUtils.isEmpty(entityField.getLocalValue()) && !TextUtils.isEmpty(entityField.getRemoteValue())) {
            // Type 7: the remote value is parsed as a long and replaced by the local customer id
            // from CustomerRepository, using the same db handle. A non-numeric remote value throws
            // NumberFormatException here. The remote value is kept.
            if (fieldType == 7) {
                CustomerRepository customerDao = CustomerRepository.getInstance(context);
                entityField.setLocalValue("" + customerDao.queryCustomerIdByRemoteId(Long.parseLong(entityField.getRemoteValue()), db));

            } else if (fieldType == 15) {
                // Type 15 follows the same pattern, with the employee row id from EmployeeDao on
                // the same handle.
                EmployeeDao employeeFieldDao = EmployeeDao.getInstance(context);
                entityField.setLocalValue("" + employeeFieldDao.queryRowIdByEmpId(Long.parseLong(entityField.getRemoteValue()), db));
            } else if (fieldType == 14) {
                // Type 14: the remote value is another entity's remote id, which EntityDao maps to
                // its local id.
                EntityDao entityDao = EntityDao.getInstance(context);
                long entityId = Long.parseLong(entityField.getRemoteValue());
                Long rowEntityId = entityDao.getLocalIdByRemoteId(entityId);
                // When the entity is found, its local id replaces the reference and the remote
                // value is cleared, so the stored row holds only the local id.
                if (rowEntityId != null) {
                    entityField.setLocalValue(rowEntityId + "");
                    entityField.setRemoteValue(null);
                } else {
                    // When it is not found, the record goes to the caller's list for a later pass.
                    // It is still written below, with a null local value and the remote id kept.
                    if (unresolvedField != null) {
                        unresolvedField.add(entityField);
                    }
                    entityField.setLocalValue(null);
                }
            }
        }

        // Built after the lookups above, so the resolved local value is what gets stored.
        ContentValues values = entityField.toContentValues(null);
        // With CONFLICT_IGNORE, SQLite skips an insert that would violate a constraint and returns
        // -1 instead of throwing.
        long rowId = db.insertWithOnConflict("entity_fields", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An existing row (insert ignored or a different id) is updated in place instead.
        if (rowId != -1L && (entityField.getId() == null || AppUtils.areEqual(entityField.getId(), rowId))) {
            return;
        }
        // The update matches field_spec_id and local_entity_id rather than _id, so it reaches the
        // stored row for this field of this entity. Example: an ignored insert for field spec 300
        // of entity 42 updates the row whose field_spec_id is 300 and local_entity_id is 42.
        db.update("entity_fields", values, "field_spec_id = " + entityField.getFieldSpecId() + " AND local_entity_id = " + entityField.getLocalEntityId(), null);
    }

    /**
     * Narrows separatedItemsList to the entities whose link-type field (map key 21) points at a
     * record whose rule admits the selection. A remote value containing "all" admits the entity.
     * 'Table' admits it only if its item field (key 3) equals formSelection. 'Group' admits it
     * only if its group field (key 4) equals the group entity linked from the customer's form.
     * Returns ids as strings, or null for an empty list.
     */
    public List<String> findLinkedEntityIds(HashMap<Integer, Long> entityFieldSpecIds, String formSpec, String separatedItemsList, String formSelection) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        List<String> entityIdsList = new ArrayList<>();

        // Empty or null input returns null, not an empty list.
        if (TextUtils.isEmpty(separatedItemsList)) return null;

        // A null formSelection looks up customer id 0. Any other value must be a numeric string,
        // or Long.valueOf throws NumberFormatException.
        Customer customer = CustomerRepository.getInstance(context).getCustomerById(Long.valueOf(formSelection == null ? "0" : formSelection));

        String itemLinkTypeString = String.valueOf(entityFieldSpecIds.get(21));
        String itemString = String.valueOf(entityFieldSpecIds.get(3));
        String groupString = String.valueOf(entityFieldSpecIds.get(4));

        // formSelection is pasted into the 'Table' branch as raw SQL, so a null selection produces
        // "local_value = null". That is never true, and Table-linked entities drop out. LIKE
        // '%all%' ignores ASCII case in SQLite, while the 'Table' and 'Group' tests are exact. The
        // clause ends open; the query text adds the group comparison and the closing parts.
        String selectClause = "field_spec_id = " + itemLinkTypeString + " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%' THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + itemString + " AND local_value = " + formSelection + " AND local_entity_id = e0. local_entity_id) WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + groupString + " AND ";

        try {
            // e0 is the link-type field of each listed entity, and e1 is any field row of the
            // record its local value points at. One e0 row can therefore pair with several e1
            // rows, and DISTINCT removes the repeats. The ELSE NULL branch makes the equality
            // NULL, which excludes entities with any other rule. The group subquery takes the
            // first entity referenced by a field of the customer's form whose field spec
            // type_extra equals that entity's spec. A missing customer uses form id 0.
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0. local_entity_id FROM entity_fields e0 JOIN entity_fields e1 ON e0. local_value = e1. local_entity_id WHERE e0. local_entity_id IN(" + separatedItemsList + ") AND e0. " + selectClause + "local_value = ( SELECT en.local_entity_id FROM entity_fields en JOIN fields f ON en.local_entity_id = f.local_value JOIN  field_specs fe ON f.field_spec_id = fe._id WHERE f.local_form_id = " + (customer == null ? "0" : customer.getLocalFormId()) + " AND fe.type_extra = en.entity_spec_id ) AND local_entity_id = e0. local_entity_id)ELSE NULL END )", null);
            // Ids are read as strings here, while findEntityIdsByForm reads them as longs.
            while (itemIdCursor.moveToNext()) {
                entityIdsList.add(itemIdCursor.getString(0));
            }

        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return entityIdsList;
    }

    /**
     * Same write as upsertEntityField on the shared database, passing the caller's list for
     * references that cannot yet be resolved.
     */
    public synchronized void upsertEntityFieldDefault(AssignmentRecord entityField, List<AssignmentRecord> unresolvedField) {
        upsertEntityField(entityField, DatabaseManager.getInstance(context).getSharedDatabase(), unresolvedField);
    }

    /**
     * Same link-type filter as findLinkedEntityIds, with field ids from the PROMOTION_ITEM_*
     * constants instead of a caller map. formSpec picks the _B or _C set, keeps the defaults for
     * any other value, and must not be null.
     */
    public List<String> findLinkedEntityIdsByType(String formSpec, String separatedItemsList, String itemSelection) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        List<String> entityIdsList = new ArrayList<>();

        if (TextUtils.isEmpty(separatedItemsList)) return null;

        // As in findLinkedEntityIds, a null itemSelection falls back to customer id 0; any other
        // value must be numeric.
        Customer customer = CustomerRepository.getInstance(context).getCustomerById(Long.valueOf(itemSelection == null ? "0" : itemSelection));
        String selectClause = "";
        // Defaults, replaced together with selectClause below, because the clause embeds these
        // values when it is built.
        String itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_LINK_TYPE_FIELD_ID);
        String itemString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_FIELD_ID);
        String groupString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_GROUP_FIELD_ID);

        selectClause = "field_spec_id = " + itemLinkTypeString + " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%' THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + itemString + " AND local_value = " + itemSelection + " AND local_entity_id = e0. local_entity_id) WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + groupString + " AND ";
        // Each branch rebuilds selectClause, since reassigning the ids alone would leave the
        // string built with the defaults.
        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_LINK_TYPE_FIELD_ID_B);
            itemString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_FIELD_ID_B);
            groupString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_GROUP_FIELD_ID_B);

            selectClause = "field_spec_id = " + itemLinkTypeString + " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%' THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + itemString + " AND local_value = " + itemSelection + " AND local_entity_id = e0. local_entity_id) WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + groupString + " AND ";
        } else if (formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_LINK_TYPE_FIELD_ID_C);
            itemString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_FIELD_ID_C);
            groupString = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ITEM_GROUP_FIELD_ID_C);
            selectClause = "field_spec_id = " + itemLinkTypeString + " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%' THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + itemString + " AND local_value = " + itemSelection + " AND local_entity_id = e0. local_entity_id) WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields WHERE field_spec_id = " + groupString + " AND ";
        }

        try {
            // Same statement as findLinkedEntityIds. itemSelection takes the place of
            // formSelection in both the customer lookup and the Table branch.
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0. local_entity_id FROM entity_fields e0 JOIN entity_fields e1 ON e0. local_value = e1. local_entity_id WHERE e0. local_entity_id IN(" + separatedItemsList + ") AND e0. " + selectClause + "local_value = ( SELECT en.local_entity_id FROM entity_fields en JOIN fields f ON en.local_entity_id = f.local_value JOIN  field_specs fe ON f.field_spec_id = fe._id WHERE f.local_form_id = " + (customer == null ? "0" : customer.getLocalFormId()) + " AND fe.type_extra = en.entity_spec_id ) AND local_entity_id = e0. local_entity_id)ELSE NULL END )", null);

            while (itemIdCursor.moveToNext()) {
                entityIdsList.add(itemIdCursor.getString(0));
            }

        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return entityIdsList;
    }

    /**
     * Sets the local value of one entity_fields row, addressed by its _id, on the shared database.
     */
    public synchronized void updateLocalValue(Long id, String localValue) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        // String.valueOf on a null String returns the text "null", so a null argument stores that
        // text rather than SQL NULL.
        values.put("local_value", String.valueOf(localValue));
        db.update("entity_fields", values, "_id = " + id, null);
    }

    /**
     * Returns entity_fields _id values, the row key that updateLocalValue takes, for rows whose
     * remote value equals remoteValue and whose entity spec has a field spec of type 15.
     */
    public List<Long> findEntityIdsByRemoteValue(String remoteValue) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<Long> rowIds = new ArrayList<>();
        try {
            // The join is on entity_spec_id only. The row's own field spec therefore need not be
            // type 15, and a row is returned once for each type-15 spec in its entity spec.
            c = db.rawQuery("SELECT ef._id FROM entity_fields ef JOIN entity_field_specs efs ON ef.entity_spec_id = efs.entity_spec_id WHERE ef.remote_value = ? AND efs.type = 15", new String[]{String.valueOf(remoteValue)});
            while (c.moveToNext()) {
                Long id = c.getLong(0);
                rowIds.add(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowIds;
    }

    /**
     * Loads every field row of the listed entities. entityIds is pasted into the IN clause and
     * must be a comma-separated id list.
     */
    public List<AssignmentRecord> loadEntityFieldsByEntityIds(String entityIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<AssignmentRecord> list = null;
        try {
            cursor = db.query("entity_fields",
                    EffortProvider.EntityField.ALL_COLUMNS,
                    "local_entity_id IN (" + entityIds + ")",
                    null, null, null, null);
            // The list is created only when rows exist, so the method returns null, not an empty
            // list, when nothing matches.
            if (cursor.getCount() > 0)
                list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                AssignmentRecord map = new AssignmentRecord();
                map.load(cursor, context);
                list.add(map);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns the entity spec that owns the given field spec.
     */
    public Long getEntitySpecIdForFieldSpec(long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long entitySpecId = null;
        try {
            cursor = db.rawQuery("SELECT entity_spec_id FROM entity_field_specs WHERE _id = " + fieldSpecId, null);
            // The result of moveToNext is not checked, so the field spec must exist; reading
            // column 0 from an empty cursor throws.
            cursor.moveToNext();
            entitySpecId = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return entitySpecId;
    }

    /**
     * Returns the type column of the field spec, or 0 when no spec has that id.
     */
    public int getFieldSpecType(long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int type = 0;
        try {
            cursor = db.rawQuery("SELECT type FROM entity_field_specs WHERE _id = " + fieldSpecId, null);
            if (cursor.moveToNext()) {
                type = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * Same lookup as getEntityFieldFromDb on DatabaseManager's default database.
     */
    public AssignmentRecord getEntityField(long entityId, long fieldSpecId) {
        return getEntityFieldFromDb(DatabaseManager.getInstance(context).getDatabase(), entityId, fieldSpecId);
    }

    /**
     * Returns the first row for the entity and field spec pair, loaded into a new
     * AssignmentRecord, or null when none exists.
     */
    public AssignmentRecord getEntityFieldFromDb(DatabaseWrapper db, long entityId, long fieldSpecId) {
        Cursor efCursor = null;
        AssignmentRecord efrd = null;
        try {
            efCursor = db.query("entity_fields", EffortProvider.EntityField.ALL_COLUMNS,
                    "local_entity_id = " + entityId + " AND field_spec_id = " + fieldSpecId, null, null, null, null);
            if (efCursor.moveToNext()) {
                efrd = new AssignmentRecord();
                efrd.load(efCursor, context);
            }
        } finally {
            if (efCursor != null) {
                efCursor.close();
            }
        }
        return efrd;
    }

    /**
     * The entity's field whose spec has the given unique id, or null.
     */
    public AssignmentRecord getEntityField(long entityId, String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor efCursor = null;
        AssignmentRecord efrd = null;
        try {
            // The spec is found by unique_id through an IN subquery. If several specs share that
            // unique id, whichever matching row the cursor yields first is returned.
            efCursor = db.query("entity_fields", EffortProvider.EntityField.ALL_COLUMNS,
                    "local_entity_id = ? AND field_spec_id IN (SELECT _id FROM entity_field_specs WHERE unique_id = ?)",
                    new String[]{String.valueOf(entityId), fieldSpecUniqueId}, null, null, null);
            if (efCursor.moveToNext()) {
                efrd = new AssignmentRecord();
                efrd.load(efCursor, context);
            }
        } finally {
            if (efCursor != null) {
                efCursor.close();
            }
        }
        return efrd;
    }

    /**
     * Returns the id of the field spec with the given selector in entitySpecId, but only if some
     * entity_fields row already uses that spec. Otherwise it returns 0, never null.
     */
    public Long getFieldSpecIdBySelector(long entitySpecId, String selector) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor efCursor = null;
        Long fieldSpecId = null;
        try {
            // The join ties entity_fields both to the spec's entity spec and to its _id, so a spec
            // with no stored values yields no row.
            efCursor = db.rawQuery("SELECT ef. field_spec_id"
                    + " FROM entity_field_specs"
                    + " e JOIN entity_fields"
                    + " ef  ON e. entity_spec_id = ef. entity_spec_id"
                    + " AND e. _id"
                    + " = ef. field_spec_id"
                    + " WHERE e. entity_spec_id = " + entitySpecId
                    + " AND e. selector = ?", new String[]{String.valueOf(selector)});
            if (efCursor.moveToNext()) {
                fieldSpecId = efCursor.getLong(0);
            } else {
                // 0 rather than null means "not found", so callers must test for 0.
                fieldSpecId = 0L;
            }
        } finally {
            if (efCursor != null) {
                efCursor.close();
            }
        }
        return fieldSpecId;
    }

    /**
     * Same lookup as getEntityFieldFromDb on the given handle; null when the pair has no row.
     */
    public AssignmentRecord getEntityFieldWith(DatabaseWrapper db, long entityId, long fieldSpecId) {
        Cursor efCursor = null;
        AssignmentRecord efrd = null;
        try {
            efCursor = db.query("entity_fields", EffortProvider.EntityField.ALL_COLUMNS,
                    "local_entity_id = " + entityId + " AND field_spec_id = " + fieldSpecId, null, null, null, null);
            if (efCursor.moveToNext()) {
                efrd = new AssignmentRecord();
                efrd.load(efCursor, context);
            }
        } finally {
            if (efCursor != null) {
                efCursor.close();
            }
        }
        return efrd;
    }

    /**
     * Loads every field row of one entity, each as a new AssignmentRecord.
     */
    public List<AssignmentRecord> getEntityFieldsByEntity(long entityId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor efCursor = null;
        List<AssignmentRecord> efrdList = null;
        try {
            efCursor = db.query("entity_fields", EffortProvider.EntityField.ALL_COLUMNS,
                    "local_entity_id = " + entityId, null, null, null, null);
            // The list exists only when rows do, so an entity without fields gives null.
            if (efCursor.getCount() > 0)
                efrdList = new ArrayList<>(efCursor.getCount());
            while (efCursor.moveToNext()) {
                AssignmentRecord efrd = new AssignmentRecord();
                efrd.load(efCursor, context);
                efrdList.add(efrd);
            }
        } finally {
            if (efCursor != null) {
                efCursor.close();
            }
        }
        return efrdList;
    }

    /**
     * Returns the first non-deleted entity whose product field (map key 13) holds strProduct as
     * local value and whose UOM field (key 25) holds strUOM, or null. No entity spec filter
     * applies, so any entity carrying both field ids matches.
     */
    public Long findEntityIdByProductAndUom(HashMap<Integer, Long> entityFieldSpecIds, String strEmpID, String strProduct, String strUOM) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context);
        Long entID = null;

        String productEntity = String.valueOf(entityFieldSpecIds.get(13));
        String uomEntity = String.valueOf(entityFieldSpecIds.get(25));

        String where = "";

        where = " AND " + "e1.field_spec_id" + " = " + productEntity + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + uomEntity + " AND " + "e2.local_value" + " = ?";

        Cursor stockCursor = null;
        try {

            // e1 and e2 are two field rows of the same entity, tied through local_entity_id. The
            // ON clause sits on the last JOIN, but SQLite treats the chain as inner joins filtered
            // by it.
            stockCursor = db.rawQuery("SELECT e._id FROM entities e JOIN entity_fields" +
                    " e1 JOIN entity_fields e2 ON e._id = e1." + "local_entity_id" + " AND e1." + "local_entity_id" + " = e2." + "local_entity_id"
                    + " WHERE " + "e.deleted = 'false'" + where, new String[]{String.valueOf(strProduct), String.valueOf(strUOM)});
            // isNull is checked before getLong, which would otherwise read a NULL _id as 0.
            if (stockCursor.moveToNext() && !stockCursor.isNull(0)) {
                entID = stockCursor.getLong(0);
            }
        } finally {
            if (stockCursor != null) {
                stockCursor.close();
            }
        }
        return entID;
    }

    /**
     * Same product-and-UOM lookup, with field ids from the UOM_* constants chosen by formSpec. The
     * first listed id uses the unsuffixed pair and the second the _B pair. With any other formSpec
     * the statement has no field filter and no arguments, and it returns the first non-deleted
     * entity that has any field row.
     */
    public Long findEntityIdByFieldPair(String formSpec, String strProduct, String strUOM) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore.getInstance(context);
        Long entID = null;
        String where = "";
        String[] args = new String[0];

        if (formSpec.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            where = " AND " + "e1.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID + " AND " + "e2.local_value" + " = ?";
            args = new String[]{String.valueOf(strProduct), String.valueOf(strUOM)};
        } else if (formSpec.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            where = " AND " + "e1.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID_B + " AND " + "e2.local_value" + " = ?";
            args = new String[]{String.valueOf(strProduct), String.valueOf(strUOM)};
        }

        Cursor stockCursor = null;
        try {

            // args stays empty when neither id matched, which fits the statement because it then
            // has no placeholders.
            stockCursor = db.rawQuery("SELECT e._id FROM entities e JOIN entity_fields" +
                    " e1 JOIN entity_fields e2 ON e._id = e1." + "local_entity_id" + " AND e1." + "local_entity_id" + " = e2." + "local_entity_id"
                    + " WHERE " + "e.deleted = 'false'" + where, args);
            if (stockCursor.moveToNext() && !stockCursor.isNull(0)) {
                entID = stockCursor.getLong(0);
            }
        } finally {
            if (stockCursor != null) {
                stockCursor.close();
            }
        }
        return entID;
    }

    /**
     * For conversion entities of entitySpecId whose key-13 field is product and key-8 field is
     * uomName, returns the local value of each one's key-24 field. With invFlg the key-8 and
     * key-24 roles swap, so uomName is matched against key 24 and key-8 values are returned.
     */
    public List<String> findStockQuantityValues(Long entitySpecId, HashMap<Integer, Long> entityFieldSpecIds, String product, String uomName, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        List<String> itemsQuantity = new ArrayList<>();
        // An empty map returns an empty list without querying.
        if (entityFieldSpecIds.size() <= 0) return itemsQuantity;

        String productFilter = String.valueOf(entityFieldSpecIds.get(13));
        String uomFilter = String.valueOf(entityFieldSpecIds.get(8));
        String qtyFilter = String.valueOf(entityFieldSpecIds.get(24));

        String where = "";
        where = " AND " + "s.field_spec_id" + " = " + productFilter + " AND " + "s.local_value" + " = ?" + " AND " + "sf.field_spec_id" + " = " + uomFilter + " AND " + "sf.local_value" + " = ?" + " AND " + "sq.field_spec_id" + " = " + qtyFilter;

        // Only the sf and sq field ids swap; the product filter and the bind order stay the same.
        if (invFlg) {
            where = " AND " + "s.field_spec_id" + " = " + productFilter + " AND " + "s.local_value" + " = ?" + " AND " + "sf.field_spec_id" + " = " + qtyFilter + " AND " + "sf.local_value" + " = ?" + " AND " + "sq.field_spec_id" + " = " + uomFilter;
        }

        try {
            // s, sf and sq are three field rows of one conversion entity. Duplicates are kept, one
            // entry per matching entity.
            quanCursor = db.rawQuery(" SELECT sq.local_value FROM entities e JOIN entity_fields s " + "JOIN entity_fields sf " + "JOIN entity_fields sq ON e._id"
                    + " = s." + "local_entity_id" + " AND s." + "local_entity_id" + " = sf." + "local_entity_id" + " AND sf." + "local_entity_id" + " = sq." + "local_entity_id" + " WHERE e.deleted = 'false'"
                    + " AND " + "s.entity_spec_id" + " = " + entitySpecId + where, new String[]{String.valueOf(product), String.valueOf(uomName)});
            String quantity;
            while (quanCursor.moveToNext()) {
                quantity = quanCursor.getString(0);
                itemsQuantity.add(quantity);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return itemsQuantity;
    }

    /**
     * Unit values reachable from uomName for a product, read from conversion entities of
     * CONVERSION_ENTITY_SPEC_ID. The from-unit field is matched and to-unit values are returned,
     * or the reverse with invFlg. Example: an entity with from-unit "box" and to-unit "piece"
     * yields "piece" for "box", and with invFlg yields "box" for "piece".
     */
    public List<String> getStockLocalValuesByConfig(String product, String uomName, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        List<String> itemsQuantity = new ArrayList<>();

        String productFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID);
        String uomFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID);
        String qtyFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID);

        String where = "";
        where = " AND s.field_spec_id = " + productFilter + " AND s.local_value = ?" + " AND sf.field_spec_id = " + uomFilter + " AND sf.local_value = ?" + " AND sq.field_spec_id = " + qtyFilter;

        // The swap moves uomName's match onto the to-unit field and returns from-unit values
        // instead.
        if (invFlg) {
            where = " AND s.field_spec_id = " + productFilter + " AND s.local_value = ?" + " AND sf.field_spec_id = " + qtyFilter + " AND sf.local_value = ?" + " AND sq.field_spec_id = " + uomFilter;
        }

        try {
            quanCursor = db.rawQuery(" SELECT sq.local_value FROM entities e JOIN entity_fields s " + "JOIN entity_fields sf " + "JOIN entity_fields sq ON e._id"
                    + " = s." + "local_entity_id" + " AND s." + "local_entity_id" + " = sf." + "local_entity_id" + " AND sf." + "local_entity_id" + " = sq." + "local_entity_id" + " WHERE e.deleted = 'false'"
                    + " AND " + "s.entity_spec_id" + " = " + EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID + where, new String[]{String.valueOf(product), String.valueOf(uomName)});
            String quantity;
            while (quanCursor.moveToNext()) {
                quantity = quanCursor.getString(0);
                itemsQuantity.add(quantity);
            }


        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return itemsQuantity;
    }

    /**
     * Remote value of one field of one entity, or null when the row is missing or holds NULL.
     */
    public String getRemoteValue(long fieldId, String entityId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String quantity = null;

        try {
            quanCursor = db.rawQuery("SELECT remote_value"
                    + " FROM entity_fields"
                    + " WHERE field_spec_id = " + fieldId + " AND local_entity_id = ?", new String[]{String.valueOf(entityId)});
            if (quanCursor.moveToNext()) {
                quantity = quanCursor.getString(0);
            }


        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return quantity;
    }

    /**
     * Loads every field row of the listed entities and groups them into lists keyed by entity id.
     * Entities are ordered by the remote value of their key-10 field, descending, then by
     * list_identifier. The LinkedHashMap keeps keys in the order each entity first appears.
     * Returns null for an empty list.
     */
    public Map<Long, List<AssignmentRecord>> groupEntityFieldsByEntity(HashMap<Integer, Long> fieldSpecMap, String key, String separatedPromoLists) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Map<Long, List<AssignmentRecord>> resultList = new LinkedHashMap<>();
        // Empty input returns null, not an empty map; the list is pasted into the IN clause.
        if (TextUtils.isEmpty(separatedPromoLists)) return null;
        Long itemSpecId = fieldSpecMap.get(10);

        try {
            // The scalar subquery attaches the key-10 remote value to every row of its entity, so
            // the whole entity sorts by that value. SQLite sorts NULL lowest, so with DESC the
            // entities lacking that field come last.
            String sql = "SELECT e0.local_entity_id, e0.field_spec_id, e0.local_value, e0.remote_value, et.list_identifier, " +
                    "(SELECT remote_value FROM entity_fields WHERE field_spec_id = " + itemSpecId + " AND local_entity_id = e0.local_entity_id) AS mandatoryItem " +
                    "FROM entity_fields e0 " +
                    "JOIN entities et ON e0. local_entity_id = et. _id WHERE e0. local_entity_id IN(" + separatedPromoLists + ") " +
                    "ORDER BY mandatoryItem DESC ,et.list_identifier";
            cursor = db.rawQuery(sql, null);


            // Each row becomes a new AssignmentRecord holding only the five columns read here.
            while (cursor.moveToNext()) {
                AssignmentRecord entityField = new AssignmentRecord();
                entityField.setLocalEntityId(cursor.getLong(0));
                entityField.setFieldSpecId(cursor.getLong(1));
                entityField.setLocalValue(cursor.getString(2));
                entityField.setRemoteValue(cursor.getString(3));
                entityField.setListIdentifier(cursor.getString(4));

                Long entityID = entityField.getLocalEntityId();
                // Two entities with equal sort values may interleave their rows, so rows are
                // gathered by id rather than by position.
                List<AssignmentRecord> list = resultList.get(entityID);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(entityField);
                // Putting an existing key back does not move it, so the order of first appearance
                // survives.
                resultList.put(entityID, list);
            }


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Same grouping as groupEntityFieldsByEntity, except that the field whose remote value orders
     * the entities is a literal field spec id rather than a map entry.
     */
    public Map<Long, List<AssignmentRecord>> groupEntityFieldsByList(String formSpec, String separatedPromoLists) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Map<Long, List<AssignmentRecord>> resultList = new LinkedHashMap<>();
        if (TextUtils.isEmpty(separatedPromoLists)) return null;

        // Default literal, replaced by the second literal below for either listed unique id.
        String itemSpecId = "80903";


        // Either of the two listed ids switches to the second literal, and any other formSpec
        // keeps the first. formSpec must not be null.
        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff") || formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            itemSpecId = "89460";
        }
        try {
            String sql = "SELECT e0.local_entity_id, e0.field_spec_id, e0.local_value, e0.remote_value, et.list_identifier, " +
                    "(SELECT remote_value FROM entity_fields WHERE field_spec_id = " + itemSpecId + " AND local_entity_id = e0.local_entity_id) AS mandatoryItem " +
                    "FROM entity_fields e0 " +
                    "JOIN entities et ON e0. local_entity_id = et. _id WHERE e0. local_entity_id IN(" + separatedPromoLists + ") " +
                    "ORDER BY mandatoryItem DESC ,et.list_identifier";
            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                AssignmentRecord entityField = new AssignmentRecord();
                entityField.setLocalEntityId(cursor.getLong(0));
                entityField.setFieldSpecId(cursor.getLong(1));
                entityField.setLocalValue(cursor.getString(2));
                entityField.setRemoteValue(cursor.getString(3));
                entityField.setListIdentifier(cursor.getString(4));

                Long entityID = entityField.getLocalEntityId();
                List<AssignmentRecord> list = resultList.get(entityID);
                if (list == null) {
                    list = new ArrayList<>();
                }

                list.add(entityField);
                resultList.put(entityID, list);
            }


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Returns the comma-joined ids of non-deleted entities that have a field of fieldSpecId whose
     * local value is in entitySelection, or "" when none match. entitySelection is pasted into the
     * IN clause and must be a valid SQL list.
     */
    public String findEntityIdsByLocalValue(String entitySelection, String fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        final List<Long> itemsIdList = new ArrayList<Long>();
        try {
            // fieldSpecId is parsed with Long.parseLong while the SQL is built, so a non-numeric
            // value throws NumberFormatException before the query runs.
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0.local_entity_id FROM entity_fields e0 JOIN entities et ON e0. local_entity_id = et. _id WHERE et.deleted = 'false'  AND e0. field_spec_id = " + Long.parseLong(fieldSpecId) + " AND e0.local_value IN(" + entitySelection + ")", null);

            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }

            // get filtered item ID list
            if (itemsIdList.size() > 0) {
                // Returning from inside try still runs the finally block, so the cursor is closed
                // on both paths.
                return TextUtils.join(",", itemsIdList);

            } else {
                return "";
            }
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
    }

    /**
     * Finds entities that hold every given value: one SELECT per record, combined with INTERSECT,
     * keeps only the local_entity_id values present in all of them. Each SELECT filters on the
     * value alone, not on field_spec_id, so a value may come from any field of the entity.
     * Example: local values "A" and "B" give SELECT ... WHERE local_value = ? INTERSECT SELECT ...
     * WHERE local_value = ?, which returns ids holding both. INTERSECT also removes duplicate ids.
     */
    public ArrayList<Long> findEntityIdsMatchingFields(ArrayList<AssignmentRecord> entityFieldSpecRecords) {

        final ArrayList<Long> entityIdList = new ArrayList<Long>();

        String query = "";
        List<String> queryArgs = new ArrayList<>();
        if (entityFieldSpecRecords != null && entityFieldSpecRecords.size() > 0) {
            for (int i = 0; i < entityFieldSpecRecords.size(); i++) {
                String where = "";
                AssignmentRecord entityFieldValue = entityFieldSpecRecords.get(i);
                // Runs one getFieldSpecType query per record; the type only selects the type-19
                // branch.
                int type = getFieldSpecType(entityFieldValue.getFieldSpecId());

                // A non-empty local value is matched exactly and takes precedence over the remote
                // value.
                if (!TextUtils.isEmpty(entityFieldValue.getLocalValue())) {
                    where = where + (TextUtils.isEmpty(where) ? "" : " AND ") + "local_value = ? ";
                    queryArgs.add(entityFieldValue.getLocalValue());
                } else if (type == 19 && !TextUtils.isEmpty(entityFieldValue.getRemoteValue())) {
                    where = where + (TextUtils.isEmpty(where) ? "" : " AND ") + "remote_value LIKE ? ";
                    // Type-19 values are matched as a substring after "T" becomes a space and "Z"
                    // is removed; for example "10T20Z" is searched as "%10 20%".
                    queryArgs.add("%" + entityFieldValue.getRemoteValue().replace("T", " ").replace("Z", "") + "%");
                } else {
                    where = where + (TextUtils.isEmpty(where) ? "" : " AND ") + "remote_value LIKE ? ";
                    // Every other case matches the remote value as a substring. A null remote
                    // value is concatenated as the text "null".
                    queryArgs.add("%" + entityFieldValue.getRemoteValue() + "%");
                }
                // The first record starts the statement and each later one is appended with
                // INTERSECT. Its placeholder value was added to queryArgs in the same order.
                if (TextUtils.isEmpty(query)) {
                    query = query + "SELECT local_entity_id FROM entity_fields WHERE " + where;
                } else {
                    query = query + " INTERSECT SELECT local_entity_id FROM entity_fields WHERE " + where;
                }
            }
        }

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor entityCursor = null;
        try {
            // queryArgs holds one value per placeholder, in the order the SELECTs were appended.
            entityCursor = db.rawQuery(query, queryArgs.toArray(new String[0]));
            while (entityCursor.moveToNext()) {
                entityIdList.add(entityCursor.getLong(0));
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }

        return entityIdList;
    }

    /**
     * Resolves the item field of a promotion document and returns that field's local value for
     * entityID. It returns null when no field map or no row exists. The form spec unique id and
     * item entity spec come from PromotionDiscountStore, and the form's id comes from FormSpecDao.
     */
    public String getLocalValueForEntity(String promotionDocumentFileMasterUniqueID, String entityID) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        PromotionDiscountStore promoStore = PromotionDiscountStore.getInstance(context);

        FormSpecDao formDAO = FormSpecDao.getInstance(context);
        Long itemSpecId;
        String formSpec = promoStore.getFormSpecUniqueId(promotionDocumentFileMasterUniqueID);

        itemSpecId = promoStore.getItemEntitySpecId(formDAO.getByUniqueId(db, promotionDocumentFileMasterUniqueID).getId(), formSpec);
        // A null item spec becomes 0 before the field map is fetched.
        itemSpecId = itemSpecId == null ? 0L : itemSpecId;
        HashMap<Integer, Long> entityFieldSpecIds = new HashMap<>();
        // The map is fetched with the argument 6. Its key-9 entry names the item field read below,
        // and an empty map returns null.
        entityFieldSpecIds = promoStore.getEntityFieldSpecIds(itemSpecId, 6);
        if (entityFieldSpecIds.size() <= 0) return null;
        String itemFieldId = String.valueOf(entityFieldSpecIds.get(9));

        Cursor itemsCursor = null;
        String itemSelection;
        try {
            // Only the first row is read; no row returns null from inside try, and the cursor is
            // still closed.
            itemsCursor = db.rawQuery("SELECT local_value FROM entity_fields WHERE local_entity_id = ? AND field_spec_id = " + itemFieldId, new String[]{String.valueOf(entityID)});
            if (itemsCursor.moveToNext()) {
                itemSelection = itemsCursor.getString(0);

            } else {
                return null;
            }
        } finally {
            if (itemsCursor != null) {
                itemsCursor.close();
            }
        }

        return itemSelection;
    }

    /**
     * Converted stock quantities per stock entity for the current employee, using the _B constant
     * sets. The product entity is looked up first from product and strProduct, or from entityValue
     * when strProduct is empty. The result maps stock entity ids to converted quantities and is
     * empty when nothing matches.
     */
    public HashMap<Long, Double> getStockQuantityMap(String strProduct, boolean invFlg, String product, String entityValue, boolean invEntFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore pref = SettingsStore.getInstance(context);
        // The employee id comes from SettingsStore under "employeeId" and is matched against the
        // stock entity's employee field.
        String empId = pref.getString("employeeId");

        HashMap<Long, Double> dashQtyDetails = new HashMap<>();

        // Arguments map as follows: strProduct becomes the second conversion filter value, product
        // the conversion product, entityValue the uomName, and the looked-up id the stock product
        // filter. invFlg steers only the lookup, and invEntFlg chooses multiply or divide. A null
        // lookup result is bound as the text "null".
        collectStockQuantitiesLegacy(strProduct, product, entityValue, invEntFlg, db, empId, null,
                dashQtyDetails, findEntityIdForEmployee(invFlg, product, TextUtils.isEmpty(strProduct) ? entityValue : strProduct));

        return dashQtyDetails;
    }

    /**
     * Local value of one field of a non-deleted entity, or null when either is absent.
     */
    public String getLocalValueByEntity(String entityId, Long localFieldSpecId) {
        String entityIds = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemsCursor = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ef.local_value");
            sb.append(" FROM entities e JOIN entity_fields ef");
            sb.append(" ON e. _id = ef.local_entity_id");
            sb.append(" WHERE e.deleted = 'false'");
            sb.append(" AND ef. local_entity_id = ?");
            sb.append(" AND ef.field_spec_id = " + localFieldSpecId);


            itemsCursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(entityId)});
            if (itemsCursor.moveToNext()) {
                entityIds = itemsCursor.getString(0);
            }
        } finally {
            if (itemsCursor != null) {
                itemsCursor.close();
            }
        }

        return entityIds;
    }

    /**
     * Same flow as getStockQuantityMap, with every id from caller data. entityFieldSpecIds drives
     * the product lookup, promotionEntityFieldSpecIds and entitySpecId describe the stock
     * entities, and promotionFEntityFieldSpecIds and entityFormSpecId describe the conversion
     * entities.
     */
    public HashMap<Long, Double> getQuantityMapWithFields(HashMap<Integer, Long> entityFieldSpecIds, Long entitySpecId, HashMap<Integer, Long> promotionEntityFieldSpecIds, Long entityFormSpecId, HashMap<Integer, Long> promotionFEntityFieldSpecIds, String stkEntityFieldSelection, boolean invFlg, String product, String uomName, boolean invEntFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore pref = SettingsStore.getInstance(context);
        String empId = pref.getString("employeeId");

        HashMap<Long, Double> dashQtyDetails = new HashMap<>();

        // The lookup UOM is stkEntityFieldSelection, or uomName when that is empty. Its result
        // becomes the stock product filter.
        collectStockQuantities(entitySpecId, promotionEntityFieldSpecIds, entityFormSpecId, promotionFEntityFieldSpecIds, stkEntityFieldSelection, product, uomName,
                invEntFlg, db, empId, null, dashQtyDetails, findEntityIdByLocalValues(entityFieldSpecIds, invFlg, product, TextUtils.isEmpty(stkEntityFieldSelection) ? uomName : stkEntityFieldSelection));

        return dashQtyDetails;
    }

    /**
     * Returns the remote value of the key-11 field of the first non-deleted entity whose key-13,
     * key-8 and key-24 fields hold product, uomName and formId, or null. With invFlg, uomName is
     * matched against key 24 and formId against key 8. An empty map returns null.
     */
    public String findEntityRemoteValue(HashMap<Integer, Long> entityFieldSpecIds, String product, String uomName, String formId, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;
        if (entityFieldSpecIds.size() <= 0) return null;

        String productFilter = String.valueOf(entityFieldSpecIds.get(13));
        String uomFilter = String.valueOf(entityFieldSpecIds.get(8));
        String qtyFilter = String.valueOf(entityFieldSpecIds.get(24));
        String remoteId = String.valueOf(entityFieldSpecIds.get(11));

        String where = "";
        where = "e1." + "field_spec_id" + " = " + productFilter + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + uomFilter + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + qtyFilter + " AND " + "e3.local_value" + " = ?";
        // Only the e2 and e3 field ids swap; the bind order of product, uomName and formId stays
        // fixed.
        if (invFlg) {
            where = "e1." + "field_spec_id" + " = " + productFilter + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + qtyFilter + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + uomFilter + " AND " + "e3.local_value" + " = ?";
        }

        try {
            // e1 to e4 are four field rows of one entity, and e4 supplies the returned value.
            quanCursor = db.rawQuery("SELECT "
                            + "e4.remote_value"
                            + " FROM entities e JOIN entity_fields e1 "
                            + "JOIN entity_fields e2 " + "JOIN entity_fields"
                            + " e3 " + "JOIN entity_fields e4 "
                            + "ON e._id"
                            + " = e1." + "local_entity_id" + " AND e1." + "local_entity_id"
                            + " = e2." + "local_entity_id" + " AND e2." + "local_entity_id"
                            + " = e3. " + "local_entity_id" + " AND e3. " + "local_entity_id"
                            + " = e4. " + "local_entity_id" + " WHERE  e.deleted"
                            + " = 'false' AND " + where + " AND e4.field_spec_id"
                            + " = " + remoteId,
                    new String[]{String.valueOf(product), String.valueOf(uomName), String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                // A matching row whose e4 value is NULL still gives null.
                if (!quanCursor.isNull(0)) {
                    value = quanCursor.getString(0);
                }
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Converted stock quantities for the current employee from the unsuffixed ColumnIds constants.
     * The result is a stock-id-to-quantity map filled by collectStockQuantitiesFromConfig.
     */
    public HashMap<Long, Double> getDiscountAmounts(String stkEntityFieldSelection, boolean invFlg, String product, String uomName, boolean invEntFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore pref = SettingsStore.getInstance(context);
        String empId = pref.getString("employeeId");

        HashMap<Long, Double> dashQtyDetails = new HashMap<>();

        // The lookup UOM is stkEntityFieldSelection, or uomName when that is empty. invFlg picks
        // the UOM constant pair in findEntityIdForEmployee.
        collectStockQuantitiesFromConfig(stkEntityFieldSelection, product, uomName, invEntFlg, db, empId, null,
                dashQtyDetails, findEntityIdForEmployee(invFlg, product, TextUtils.isEmpty(stkEntityFieldSelection) ? uomName : stkEntityFieldSelection));

        return dashQtyDetails;
    }

    /**
     * Multiplier remote value of the first conversion entity (CONVERSION_* constants) whose
     * product, from-unit and to-unit fields hold strProduct, uomName and formId. With invFlg,
     * uomName is matched against the to-unit and formId against the from-unit. Null when nothing
     * matches.
     */
    public String getRemoteValueForPair(String strProduct, String uomName, String formId, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;
        String solutionProduct = String.valueOf(EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID);
        String decor = String.valueOf(EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID);
        String solutionUom = String.valueOf(EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID);
        String remoteId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID);

        String where = "";
        where = "e1." + "field_spec_id" + " = " + solutionProduct + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + decor + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + solutionUom + " AND " + "e3.local_value" + " = ?";
        // The swap changes only which unit field each placeholder meets; the multiplier field
        // stays e4.
        if (invFlg) {
            where = "e1." + "field_spec_id" + " = " + solutionProduct + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + solutionUom + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + decor + " AND " + "e3.local_value" + " = ?";
        }

        try {
            quanCursor = db.rawQuery("SELECT "
                            + "e4.remote_value"
                            + " FROM entities e JOIN entity_fields e1 "
                            + "JOIN entity_fields e2 " + "JOIN entity_fields"
                            + " e3 " + "JOIN entity_fields e4 "
                            + "ON e._id"
                            + " = e1." + "local_entity_id" + " AND e1." + "local_entity_id"
                            + " = e2." + "local_entity_id" + " AND e2." + "local_entity_id"
                            + " = e3. " + "local_entity_id" + " AND e3. " + "local_entity_id"
                            + " = e4. " + "local_entity_id" + " WHERE  e.deleted"
                            + " = 'false' AND " + where + " AND e4.field_spec_id"
                            + " = " + remoteId,
                    new String[]{String.valueOf(strProduct), String.valueOf(uomName), String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                if (!quanCursor.isNull(0)) {
                    value = quanCursor.getString(0);
                }
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Looks up the stock of one product in one UOM for the current employee within entitySpecId.
     * Returns a map with at most one entry, stock entity id to quantity; otherwise the map is
     * empty.
     */
    public HashMap<Long, Double> getStockQuantityForSpec(Long entitySpecId, HashMap<Integer, Long> entityFieldSpecIds, String product, String uomName, String empIdSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore pref = SettingsStore.getInstance(context);

        HashMap<Long, Double> dashQtyDetails = new HashMap<>();


        // Stock field ids come from map keys 13 (item), 5 (employee), 25 (UOM) and 19 (quantity).
        String itemFieldId = String.valueOf(entityFieldSpecIds.get(13));
        String empFieldId = String.valueOf(entityFieldSpecIds.get(5));
        String uomFieldId = String.valueOf(entityFieldSpecIds.get(25));
        String qtyFieldId = String.valueOf(entityFieldSpecIds.get(19));

        String where = "";
        where = " s." + "entity_spec_id" + " = " + entitySpecId + " AND " + "s." + "field_spec_id" + " = " + itemFieldId + " AND " + "s." + "local_value" + " = ?" + " AND(" + "sf." + "field_spec_id" + " = " + empFieldId + " AND " + "sf." + "remote_value" + " = ?) AND " + "sq." + "field_spec_id" + " = " + qtyFieldId + " AND " + "uom." + "field_spec_id" + " = " + uomFieldId + " AND " + "uom." + "local_value" + " = ?";
        // The employee id from settings is bound to the employee field's remote value.
        String empId = pref.getString("employeeId");

        Cursor quanCursor = null;
        try {
            // All four aliases are field rows of one stock entity, so sf.local_entity_id is that
            // entity's id. Bind order: product, employee id, uomName.
            quanCursor = db.rawQuery("SELECT " + "sf."
                            + "local_entity_id, sq.remote_value"
                            + " FROM entities stock JOIN entity_fields s "
                            + "JOIN entity_fields sf "
                            + "JOIN entity_fields sq "
                            + "JOIN entity_fields uom "
                            + "ON stock._id"
                            + " = s." + "local_entity_id" + " AND s." + "local_entity_id"
                            + " = sf." + "local_entity_id" + " AND sf." + "local_entity_id"
                            + " = sq." + "local_entity_id" + " AND sq." + "local_entity_id"
                            + " = uom." + "local_entity_id" + " WHERE stock.deleted"
                            + " = 'false' AND " + where,
                    new String[]{String.valueOf(product), String.valueOf(empId), String.valueOf(uomName)});
            // Only the first matching row is used. With none, the empty map is returned and the
            // finally block still closes the cursor.
            if (!quanCursor.moveToNext()) {
                return dashQtyDetails;
            }
            // The quantity is stored as remote text and parsed with Double.valueOf.
            dashQtyDetails.put(quanCursor.getLong(0), Double.valueOf(quanCursor.getString(1)));


        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return dashQtyDetails;
    }

    /**
     * Returns the multiplier from the _B conversion entities for one stock entity of the current
     * employee, or 0.0. The Stock subquery must yield a row with stockId equal to localEntityId
     * and the employee's id, or no row comes back.
     */
    public Double getMultiplierByProductForConfig(String product, String uomName, String salesQty, Long localEntityId, boolean invEntFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        Double multiplier = 0.00;
        SettingsStore prefs = SettingsStore.getInstance(context);
        String empId = prefs.getString("employeeId");

        // Groups the _B stock entities' fields per entity; only stockId and emp are read by the
        // outer WHERE.
        String stkEntityQuery = " SELECT multiplier.Multiplier FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID_B
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID_B
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID_B
                + " THEN ef.remote_value ELSE NULL END ) AS emp  ,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID_B
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID_B;

        Long mulItemId = EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID_B;
        Long mulUOMId = EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID_B;
        Long mulBaseQtyId = EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID_B;
        Long mulMulId = EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID_B;
        // The three conversion placeholders bind from uomName, salesQty and product, in that
        // order. uomName is therefore compared with the conversion product field, salesQty with
        // the from-unit field and product with the to-unit field.
        String where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulUOMId
                + " AND sf. local_value = ? AND sq.field_spec_id = " + mulBaseQtyId + " AND sq.local_value = ?"
                + " AND uom.field_spec_id = " + mulMulId;
        // With invEntFlg the from-unit and to-unit filters swap, so salesQty meets the to-unit
        // field and product the from-unit field.
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulBaseQtyId
                    + " AND sf. local_value = ? AND sq.field_spec_id = " + mulUOMId + " AND sq.local_value = ?"
                    + " AND uom.field_spec_id = " + mulMulId;
        }

        try {
            // The Stock and multiplier subqueries are cross-joined, so the first multiplier row is
            // returned when several conversion entities match. localEntityId is pasted in as a
            // number.
            quanCursor = db.rawQuery(stkEntityQuery
                    + " GROUP BY ef.local_entity_id) As Stock,(SELECT sq.local_value AS FromUnit,uom.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields uom ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = uom.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID_B + where + " ) AS multiplier ) WHERE Stock.stockId = " + localEntityId
                    + " AND Stock.emp = ?",
                    new String[]{String.valueOf(uomName), String.valueOf(salesQty), String.valueOf(product), String.valueOf(empId)});

            if (quanCursor.moveToNext()) {
                // Parsed from text. When no row matches, the 0.0 default is returned.
                multiplier = Double.valueOf(quanCursor.getString(0));
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return multiplier;
    }

    /**
     * Stock lookup like getStockQuantityForSpec, using the unsuffixed STOCK_* constants, or the _B
     * set when itemIDMasterID equals the listed unique id. fromLocalValue is the product value and
     * fromFlg the UOM value. Returns at most one entry.
     */
    public HashMap<Long, Double> getStockQuantityMapForSpec(String fromLocalValue, String fromFlg, String itemIDMasterID) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        SettingsStore pref = SettingsStore.getInstance(context);
        String empId = pref.getString("employeeId");

        HashMap<Long, Double> dashQtyDetails = new HashMap<>();


        String entitySpecId = String.valueOf(EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID);

        String itemFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID);
        String empFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID);
        String uomFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID);
        String qtyFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID);

        String where = "";
        where = " s." + "entity_spec_id" + " = " + entitySpecId + " AND " + "s." + "field_spec_id" + " = " + itemFieldId + " AND " + "s." + "local_value" + " = ?" + " AND(" + "sf." + "field_spec_id" + " = " + empFieldId + " AND " + "sf." + "remote_value" + " = ?) AND " + "sq." + "field_spec_id" + " = " + qtyFieldId + " AND " + "uom." + "field_spec_id" + " = " + uomFieldId + " AND " + "uom." + "local_value" + " = ?";

        // The comparison ignores case, and itemIDMasterID must not be null. where is rebuilt
        // because it already embeds the default ids.
        if (itemIDMasterID.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            entitySpecId = String.valueOf(EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID_B);

            itemFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID_B);
            empFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID_B);
            uomFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID_B);
            qtyFieldId = String.valueOf(EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID_B);

            where = " s." + "entity_spec_id" + " = " + entitySpecId + " AND " + "s." + "field_spec_id" + " = " + itemFieldId + " AND " + "s." + "local_value" + " = ?" + " AND(" + "sf." + "field_spec_id" + " = " + empFieldId + " AND " + "sf." + "remote_value" + " = ?) AND " + "sq." + "field_spec_id" + " = " + qtyFieldId + " AND " + "uom." + "field_spec_id" + " = " + uomFieldId + " AND " + "uom." + "local_value" + " = ?";
        }

        Cursor quanCursor = null;
        try {
            // Also filters stock.entity_spec_id, in addition to the s.entity_spec_id test inside
            // where. Bind order: fromLocalValue, employee id, fromFlg.
            quanCursor = db.rawQuery("SELECT " + "sf."
                            + "local_entity_id, sq.remote_value"
                            + " FROM entities stock JOIN entity_fields s "
                            + "JOIN entity_fields sf "
                            + "JOIN entity_fields sq "
                            + "JOIN entity_fields uom "
                            + "ON stock._id"
                            + " = s." + "local_entity_id" + " AND s." + "local_entity_id"
                            + " = sf." + "local_entity_id" + " AND sf." + "local_entity_id"
                            + " = sq." + "local_entity_id" + " AND sq." + "local_entity_id"
                            + " = uom." + "local_entity_id" + " WHERE stock.deleted"
                            + " = 'false' AND stock.entity_spec_id= " + entitySpecId + " AND " + where,
                    new String[]{String.valueOf(fromLocalValue), String.valueOf(empId), String.valueOf(fromFlg)});
            if (!quanCursor.moveToNext()) {
                return dashQtyDetails;
            }
            dashQtyDetails.put(quanCursor.getLong(0), Double.valueOf(quanCursor.getString(1)));


        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return dashQtyDetails;
    }

    /**
     * Multiplier lookup like getMultiplierByProductForConfig. Stock fields come from
     * entityFieldSpecIds (keys 13, 19, 5, 25) under entitySpecId, and conversion fields from
     * promotionEntityFieldSpecIds (keys 13, 8, 24, 11) under entityFormSpecId. Returns 0.0 when
     * nothing matches.
     */
    public Double getMultiplierForEntity(Long entitySpecId, HashMap<Integer, Long> entityFieldSpecIds, Long entityFormSpecId, HashMap<Integer, Long> promotionEntityFieldSpecIds, String product, String uomName, String salesQty, Long localEntityId, boolean invEntFlg
    ) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        Double multiplier = 0.00;
        SettingsStore prefs = SettingsStore.getInstance(context);
        String empId = prefs.getString("employeeId");

        String stkItemId = String.valueOf(entityFieldSpecIds.get(13));
        String stkQtyId = String.valueOf(entityFieldSpecIds.get(19));
        String stkEmpId = String.valueOf(entityFieldSpecIds.get(5));
        String stkUOMId = String.valueOf(entityFieldSpecIds.get(25));


        String mulItemId = String.valueOf(promotionEntityFieldSpecIds.get(13));

        String mulUOMId = String.valueOf(promotionEntityFieldSpecIds.get(8));
        String mulBaseQtyId = String.valueOf(promotionEntityFieldSpecIds.get(24));
        String mulMulId = String.valueOf(promotionEntityFieldSpecIds.get(11));

        String stkEntityQuery = " SELECT multiplier.Multiplier FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkItemId
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkQtyId
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkEmpId
                + " THEN ef.remote_value ELSE NULL END ) AS emp  ,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkUOMId
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + entitySpecId;

        String where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulUOMId
                + " AND sf. local_value = ? AND sq.field_spec_id = " + mulBaseQtyId + " AND sq.local_value = ?"
                + " AND uom.field_spec_id = " + mulMulId;
        // The inverse swaps the key-8 and key-24 filters, as in the other multiplier lookups.
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulBaseQtyId
                    + " AND sf. local_value = ? AND sq.field_spec_id = " + mulUOMId + " AND sq.local_value = ?"
                    + " AND uom.field_spec_id = " + mulMulId;
        }

        try {
            // Same bind order as the other multiplier lookups: uomName meets the product filter,
            // salesQty and product the two unit filters, then the employee id.
            quanCursor = db.rawQuery(stkEntityQuery
                    + " GROUP BY ef.local_entity_id) As Stock,(SELECT sq.local_value AS FromUnit,uom.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields uom ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = uom.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + entityFormSpecId + where + " ) AS multiplier ) WHERE Stock.stockId = " + localEntityId + " AND Stock.emp = ?",
                    new String[]{String.valueOf(uomName), String.valueOf(salesQty), String.valueOf(product), String.valueOf(empId)});

            if (quanCursor.moveToNext()) {
                multiplier = Double.valueOf(quanCursor.getString(0));
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }


        return multiplier;

    }

    /**
     * Removes every field row of the listed entities on the shared database. entityIds must be a
     * comma-separated id list.
     */
    public synchronized void deleteEntityFieldsByEntityIds(String entityIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("entity_fields", "local_entity_id IN (" + entityIds + ")", null);
    }


    /**
     * Multiplier lookup with the unsuffixed STOCK_* and CONVERSION_* constants; otherwise
     * identical to getMultiplierByProductForConfig. Returns 0.0 when nothing matches.
     */
    public Double getMultiplierByProduct(String product, String uomName, String salesQty, Long localEntityId, boolean invEntFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        Double multiplier = 0.00;
        SettingsStore prefs = SettingsStore.getInstance(context);
        String empId = prefs.getString("employeeId");

        String stkItemId = String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID);
        String stkEmpId = String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID);
        String stkUOMId = String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID);
        String stkQtyId = String.valueOf(EffortProvider.ColumnIds.STOCK_QUANTITY_FIELD_ID);


        String mulItemId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID);

        String mulUOMId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID);
        String mulBaseQtyId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID);
        String mulMulId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID);

        String stkEntitySpecId = String.valueOf(EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID);
        String formSpecId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID);


        String stkEntityQuery = " SELECT multiplier.Multiplier FROM ((SELECT ef.local_entity_id AS stockId, GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkItemId
                + " THEN ef.local_value ELSE NULL END ) AS stockProd,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkQtyId
                + " THEN ef.remote_value ELSE NULL END ) AS stockQuan,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkEmpId
                + " THEN ef.remote_value ELSE NULL END ) AS emp  ,GROUP_CONCAT(CASE ef.field_spec_id WHEN "
                + stkUOMId
                + " THEN ef.local_value ELSE NULL END ) AS stockUOM FROM entities e JOIN entity_fields ef ON e._id = ef.local_entity_id WHERE e.deleted = 'false' AND ef.entity_spec_id = "
                + stkEntitySpecId;

        String where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulUOMId
                + " AND sf. local_value = ? AND sq.field_spec_id = " + mulBaseQtyId + " AND sq.local_value = ?"
                + " AND uom.field_spec_id = " + mulMulId;
        if (invEntFlg) {
            where = " AND s.field_spec_id = " + mulItemId + " AND s.local_value = ? AND sf.field_spec_id = " + mulBaseQtyId
                    + " AND sf. local_value = ? AND sq.field_spec_id = " + mulUOMId + " AND sq.local_value = ?"
                    + " AND uom.field_spec_id = " + mulMulId;
        }

        try {
            // The conversion spec is CONVERSION_ENTITY_SPEC_ID, and the arguments bind in the same
            // order as the other multiplier lookups.
            quanCursor = db.rawQuery(stkEntityQuery
                    + " GROUP BY ef.local_entity_id) As Stock,(SELECT sq.local_value AS FromUnit,uom.remote_value AS Multiplier FROM entities e JOIN entity_fields s JOIN entity_fields sf JOIN entity_fields sq JOIN entity_fields uom ON e._id = s.local_entity_id AND s.local_entity_id = sf.local_entity_id AND sf.local_entity_id = sq.local_entity_id AND sq.local_entity_id = uom.local_entity_id WHERE e.deleted = 'false' AND s.entity_spec_id = "
                    + formSpecId + where + " ) AS multiplier ) WHERE Stock.stockId = " + localEntityId + " AND Stock.emp = ?",
                    new String[]{String.valueOf(uomName), String.valueOf(salesQty), String.valueOf(product), String.valueOf(empId)});

            if (quanCursor.moveToNext()) {
                multiplier = Double.valueOf(quanCursor.getString(0));

            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }
        return multiplier;

    }

    /**
     * Deletes the one field of an entity identified by the entity and field spec pair, using the
     * caller's handle.
     */
    public synchronized void deleteEntityField(DatabaseWrapper db, Long entityId, Long fieldSpecId) {
        db.delete("entity_fields", "local_entity_id = " + entityId + " AND field_spec_id = " + fieldSpecId, null);
    }

    /**
     * Local value of the key-13 field of entity formId. Returns "" when the map is empty or no row
     * exists, and null when the row's value is NULL.
     */
    public String getLocalValueOfField(HashMap<Integer, Long> entityFieldSpecIds, boolean invFlg, String formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = "";
        if (entityFieldSpecIds.size() <= 0) return value;

        Long localFieldId = entityFieldSpecIds.get(13);

        try {
            quanCursor = db.rawQuery("SELECT " + "local_value"
                            + " FROM entity_fields WHERE local_entity_id = ? AND field_spec_id = " + localFieldId,
                    new String[]{String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Same delete as deleteEntityField, on the shared database.
     */
    public synchronized void deleteEntityFieldWithDb(Long entityId, Long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteEntityField(db, entityId, fieldSpecId);
    }

    /**
     * Local value of the UOM product field of entity formId, or null when it is absent.
     */
    public String getFieldValueForEntity(boolean invFlg, String formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;

        String solutionUomId = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID);
        // invFlg switches to the _B form of the field.
        if (invFlg) {
            solutionUomId = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B);
        }

        try {
            quanCursor = db.rawQuery("SELECT local_value"
                            + " FROM entity_fields WHERE local_entity_id = ? AND field_spec_id = " + solutionUomId,
                    new String[]{String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Follows a reference: the field of entity formId with spec uomFieldSpecIds key 13 holds
     * another entity's id as its local value. The result is that entity's remote value under
     * entityFieldSpecIds key 2. Null when either step finds nothing.
     */
    public String getLinkedRemoteValue(HashMap<Integer, Long> entityFieldSpecIds, HashMap<Integer, Long> uomFieldSpecIds, boolean invFlg, String formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;

        String conversionType = String.valueOf(uomFieldSpecIds.get(13));
        String locationId = String.valueOf(entityFieldSpecIds.get(2));

        String where = "";
        where = "field_spec_id = " + conversionType + " AND e2.field_spec_id = " + locationId;

        try {
            // e1.local_value is compared with e2.local_entity_id, so the stored local value must
            // be the target entity's local id.
            quanCursor = db.rawQuery(" SELECT e2.remote_value FROM entity_fields e1 JOIN entity_fields"
                            + " e2 ON e1.local_value = e2.local_entity_id"
                            + " WHERE e1.local_entity_id = ? AND e1." + where,
                    new String[]{String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Id, as a string, of the first non-deleted entity whose key-13 field holds product and key-25
     * field holds uomName, or null. getQuantityMapWithFields uses it as the stock product filter.
     */
    public String findEntityIdByLocalValues(HashMap<Integer, Long> entityFieldSpecIds, boolean invFlg, String product, String uomName) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;

        String itemFilter = String.valueOf(entityFieldSpecIds.get(13));
        String uomFilter = String.valueOf(entityFieldSpecIds.get(25));

        String where = "";
        where = itemFilter + " AND e1.local_value = ? AND e2.field_spec_id = " + uomFilter;

        try {
            // where is spliced right after "e1.field_spec_id = ", so its first token completes
            // that condition. Bind order: product, uomName.
            quanCursor = db.rawQuery("SELECT e._id FROM entities e JOIN "
                            + "entity_fields e1 JOIN entity_fields e2 ON e._id = e1.local_entity_id"
                            + " AND e1.local_entity_id = e2.local_entity_id"
                            + " WHERE e.deleted = 'false' AND e1.field_spec_id = " + where + " AND e2.local_value = ?",
                    new String[]{String.valueOf(product), String.valueOf(uomName)});
            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Same reference lookup as getLinkedRemoteValue, using the UOM product field and the product
     * linked-value field constants.
     */
    public String getLinkedRemoteValueByFlag(boolean invFlg, String formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;
        String where = "";

        String conversionType = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID);
        String locationId = String.valueOf(EffortProvider.ColumnIds.PRODUCT_LINKED_VALUE_FIELD_ID);

        // invFlg switches both constants to their _B forms.
        if (invFlg) {
            conversionType = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B);
            locationId = String.valueOf(EffortProvider.ColumnIds.PRODUCT_LINKED_VALUE_FIELD_ID_B);
        }
        where = "field_spec_id = " + conversionType + " AND e2.field_spec_id = " + locationId;

        try {
            quanCursor = db.rawQuery(" SELECT e2.remote_value FROM entity_fields e1 JOIN entity_fields"
                            + " e2 ON e1.local_value = e2.local_entity_id"
                            + " WHERE e1.local_entity_id = ? AND e1." + where,
                    new String[]{String.valueOf(formId)});

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Id, as a string, of the first non-deleted entity whose UOM product field holds product and
     * UOM unit field holds uomName, or null. getStockQuantityMap and getDiscountAmounts use the
     * result as the stock product filter.
     */
    public String findEntityIdForEmployee(boolean invFlg, String product, String uomName) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = null;

        String itemFilter = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID);
        String locationFilter = String.valueOf(EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID);

        // invFlg switches both fields to the _B pair.
        if (invFlg) {
            itemFilter = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B);
            locationFilter = String.valueOf(EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID_B);
        }

        String where = "";
        where = itemFilter + " AND e1.local_value = ? AND e2.field_spec_id = " + locationFilter;

        try {
            // Only product and uomName are bound; the statement carries no employee condition.
            quanCursor = db.rawQuery("SELECT e._id FROM entities e JOIN "
                            + "entity_fields e1 JOIN entity_fields e2 ON e._id = e1.local_entity_id"
                            + " AND e1.local_entity_id = e2.local_entity_id"
                            + " WHERE e.deleted = 'false' AND e1.field_spec_id = " + where + " AND e2.local_value = ?",
                    new String[]{String.valueOf(product), String.valueOf(uomName)});
            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * _B counterpart of getStockLocalValuesByConfig: unit values reachable from uomName for a
     * product, with the direction reversed by invFlg.
     */
    public List<String> getStockLocalValues(String product, String uomName, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        List<String> itemsQuantity = new ArrayList<>();

        String productFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID_B);
        String uomFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID_B);
        String qtyFilter = String.valueOf(EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID_B);

        String where = "";
        where = " AND s.field_spec_id = " + productFilter + " AND s.local_value = ?" + " AND sf.field_spec_id = " + uomFilter + " AND sf.local_value = ?" + " AND sq.field_spec_id = " + qtyFilter;

        if (invFlg) {
            where = " AND s.field_spec_id = " + productFilter + " AND s.local_value = ?" + " AND sf.field_spec_id = " + qtyFilter + " AND sf.local_value = ?" + " AND sq.field_spec_id = " + uomFilter;
        }

        try {
            quanCursor = db.rawQuery(" SELECT sq.local_value FROM entities e JOIN entity_fields s " + "JOIN entity_fields sf " + "JOIN entity_fields sq ON e._id"
                    + " = s." + "local_entity_id" + " AND s." + "local_entity_id" + " = sf." + "local_entity_id" + " AND sf." + "local_entity_id" + " = sq." + "local_entity_id" + " WHERE e.deleted = 'false'"
                    + " AND " + "s.entity_spec_id" + " = " + EffortProvider.ColumnIds.CONVERSION_ENTITY_SPEC_ID_B + where, new String[]{String.valueOf(product), String.valueOf(uomName)});
            String quantity;
            while (quanCursor.moveToNext()) {
                quantity = quanCursor.getString(0);
                itemsQuantity.add(quantity);
            }


        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return itemsQuantity;
    }



    /**
     * Remote value of the given field of a non-deleted entity. Returns "" when absent and null
     * when the value is NULL.
     */
    public String getRemoteValueOfEntity(String entityId, Long quantityFormFileMasterid) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String quantity = "";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ef.remote_value");
        sql.append(" FROM entities e JOIN entity_fields ef");
        sql.append(" ON e._id = ef.local_entity_id");
        sql.append(" WHERE e.deleted = 'false'");
        sql.append(" AND e._id = ?");
        sql.append(" AND ef.field_spec_id = " + quantityFormFileMasterid);
        Cursor quanCursor = null;
        try {
            quanCursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(entityId)});
            if (quanCursor.moveToNext()) {
                quantity = quanCursor.getString(0);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return quantity;
    }

    /**
     * Multiplier remote value of the first _B conversion entity whose product, from-unit and
     * to-unit fields hold product, uomName and entityValue. With invFlg, uomName meets the to-unit
     * and entityValue the from-unit. Null when none.
     */
    public String getRemoteValueByThreeFields(String product, String uomName, String entityValue, boolean invFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockQty = null;
        String stk = null;
        String itemId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_PRODUCT_FIELD_ID_B);
        String uomId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_FROM_UNIT_FIELD_ID_B);
        String entityId = String.valueOf(EffortProvider.ColumnIds.CONVERSION_TO_UNIT_FIELD_ID_B);

        String where = "";
        where = "e1." + "field_spec_id" + " = " + itemId + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + uomId + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + entityId + " AND " + "e3.local_value" + " = ?";
        if (invFlg) {
            where = "e1." + "field_spec_id" + " = " + itemId + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + entityId + " AND " + "e2.local_value" + " = ?" + " AND " + "e3.field_spec_id" + " = " + uomId + " AND " + "e3.local_value" + " = ?";
        }

        try {
            stockQty = db.rawQuery("SELECT "
                            + "e4.remote_value"
                            + " FROM entities e JOIN entity_fields e1 "
                            + "JOIN entity_fields e2 " + "JOIN entity_fields"
                            + " e3 " + "JOIN entity_fields e4 "
                            + "ON e._id"
                            + " = e1." + "local_entity_id" + " AND e1." + "local_entity_id"
                            + " = e2." + "local_entity_id" + " AND e2." + "local_entity_id"
                            + " = e3. " + "local_entity_id" + " AND e3. " + "local_entity_id"
                            + " = e4. " + "local_entity_id" + " WHERE  e.deleted"
                            + " = 'false' AND " + where + " AND e4.field_spec_id"
                            + " = " + EffortProvider.ColumnIds.CONVERSION_MULTIPLIER_FIELD_ID_B,
                    new String[]{String.valueOf(product), String.valueOf(uomName), String.valueOf(entityValue)});

            if (stockQty.moveToNext()) {
                if (!stockQty.isNull(0)) {
                    stk = stockQty.getString(0);
                }
            }
        } finally {
            if (stockQty != null) {
                stockQty.close();
            }
        }

        return stk;
    }

    /**
     * Returns the remote-id field value of _B stock entities whose employee field holds the
     * current employee id, or "" when none.
     */
    public String getDistinctRemoteValue() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockQty = null;
        String stkId = "";
        SettingsStore pref = SettingsStore.getInstance(context);

        try {
            // The employee id is written into the SQL unquoted, so it must be numeric text. ORDER
            // BY e._id DESC makes the first row come from the highest-id matching entity.
            stockQty = db.rawQuery("SELECT distinct "
                            + "ef1.remote_value"
                            + " FROM entities e JOIN" + " "
                            + "entity_fields ef1 " + "JOIN entity_fields ef2"
                            + " " + "ON e._id = ef1." + "local_entity_id"
                            + " AND ef1." + "local_entity_id" + " = ef2." + "local_entity_id"
                            + " WHERE e.deleted = 'false'" + " AND e."
                            + "entity_spec_id = " + EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID_B
                            + " AND ef1.field_spec_id = "
                            + EffortProvider.ColumnIds.STOCK_REMOTE_ID_FIELD_ID_B + " AND"
                            + " (ef2.field_spec_id = " + EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID_B + " AND"
                            + " ef2.remote_value = " + pref.getEmployeeId() + ")"
                            + " ORDER BY e._id DESC ", null);

            // Only that first value is returned.
            if (stockQty.moveToNext()) {
                stkId = stockQty.getString(0);
            }
        } finally {
            if (stockQty != null) {
                stockQty.close();
            }
        }

        return stkId;
    }

    /**
     * Id of the stock entity of entitySpecId for product productFNo in UOM uomFNo held by the
     * current employee, or null. The field ids come from map keys 13, 5 and 25.
     */
    public Long findStockEntityId(Long entitySpecId, HashMap<Integer, Long> entityFieldSpecIds, String product, long productFNo, long uomFNo) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stkCursor = null;
        final SettingsStore pref = SettingsStore.getInstance(context);
        Long entID = null;
        String productFilter = String.valueOf(entityFieldSpecIds.get(13));
        String empFilter = String.valueOf(entityFieldSpecIds.get(5));
        String uomFilter = String.valueOf(entityFieldSpecIds.get(25));

        String where = "";

        where = "field_spec_id" + " = " + productFilter + " AND " + "stockEmp." + "field_spec_id" + " = " + empFilter + " AND " + "stockUOM." + "field_spec_id" + " = " + uomFilter + " WHERE " + "stock.deleted = 'false' AND " + "stock.entity_spec_id = " + entitySpecId;

        try {

            // where embeds " WHERE ...", so its field spec tests land in the ON clause. The
            // deleted and spec tests, plus the three value tests appended after it, form the
            // WHERE. productFNo and the employee id are quoted as text literals; only uomFNo is
            // bound.
            stkCursor = db.rawQuery("SELECT stock._id FROM entities stock" +
                    " JOIN entity_fields stockProd JOIN entity_fields stockEmp" +
                    " JOIN entity_fields stockUOM ON stock._id"
                    + " = " + "stockProd" + ".local_entity_id AND " + "stockProd" + ".local_entity_id"
                    + " = " + "stockEmp" + ".local_entity_id AND " + "stockEmp" + ".local_entity_id"
                    + " = " + "stockUOM" + ".local_entity_id"

                    + " AND " + "stockProd" + "." + where + " AND " + "stockProd" + "." + "local_value" + " = " + "'" + productFNo + "'" + " AND " + "stockEmp" + "." + "remote_value" + " = " + "'" + pref.getString("employeeId") + "'" + " AND " + "stockUOM" + "." + "local_value" + " = ?", new String[]{String.valueOf(uomFNo)});

            // The first matching stock entity is returned, unless its id is NULL.
            if (stkCursor.moveToNext()) {
                if (!stkCursor.isNull(0))
                    entID = stkCursor.getLong(0);
            }
        } finally {
            if (stkCursor != null) {
                stkCursor.close();
            }
        }
        return entID;
    }

    /**
     * Same lookup as findEntityIdByProductAndUom: the first non-deleted entity whose key-13 and
     * key-25 fields hold strProduct and strUOM, or null.
     */
    public Long findEntityIdByProductUom(HashMap<Integer, Long> entityFieldSpecIds, String strEmpID, String strProduct, String strUOM) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockCursor = null;
        Long entID = null;

        String productEntity = String.valueOf(entityFieldSpecIds.get(13));
        String uomEntity = String.valueOf(entityFieldSpecIds.get(25));

        String where = "";

        where = " AND " + "e1.field_spec_id" + " = " + productEntity + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + uomEntity + " AND " + "e2.local_value" + " = ?";


        try {

            stockCursor = db.rawQuery("SELECT e._id FROM entities e JOIN entity_fields" +
                    " e1 JOIN entity_fields e2 ON e._id = e1." + "local_entity_id" + " AND e1." + "local_entity_id" + " = e2." + "local_entity_id"
                    + " WHERE " + "e.deleted = 'false'" + where, new String[]{String.valueOf(strProduct), String.valueOf(strUOM)});
            if (stockCursor.moveToNext() && !stockCursor.isNull(0)) {
                entID = stockCursor.getLong(0);
            }
        } finally {
            if (stockCursor != null) {
                stockCursor.close();
            }
        }
        return entID;
    }

    /**
     * Same stock lookup as findStockEntityId, with the STOCK_* constants chosen by formSpec. The
     * first listed id uses the unsuffixed set and the second the _B set.
     */
    public Long findStockEntityIdByEmployee(String formSpec, long productFNo, long uomFNo) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stkCursor = null;
        final SettingsStore pref = SettingsStore.getInstance(context);
        Long entID = null;
        String productFilter = "";
        String empFilter = "";
        String uomFilter = "";
        String entitySpecId = "";

        String where = "";

        // formSpec must be one of the two ids. With any other value, where stays empty,
        // "stockProd." is followed directly by " AND", and rawQuery rejects the statement.
        if (formSpec.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            productFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID);
            empFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID);
            uomFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID);
            entitySpecId = String.valueOf(EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID);


            where = "field_spec_id" + " = " + productFilter + " AND " + "stockEmp." + "field_spec_id" + " = " + empFilter + " AND " + "stockUOM." + "field_spec_id" + " = " + uomFilter + " WHERE " + "stock.deleted = 'false' AND " + "stock.entity_spec_id = " + entitySpecId;
        } else if (formSpec.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            productFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_PRODUCT_FIELD_ID_B);
            empFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID_B);
            uomFilter = String.valueOf(EffortProvider.ColumnIds.STOCK_UOM_FIELD_ID_B);
            entitySpecId = String.valueOf(EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID_B);


            where = "field_spec_id" + " = " + productFilter + " AND " + "stockEmp." + "field_spec_id" + " = " + empFilter + " AND " + "stockUOM." + "field_spec_id" + " = " + uomFilter + " WHERE " + "stock.deleted = 'false' AND " + "stock.entity_spec_id = " + entitySpecId;
        }

        try {

            // Same splice as findStockEntityId: ON carries the field spec tests, and WHERE carries
            // deleted, spec and the three values.
            stkCursor = db.rawQuery("SELECT stock._id FROM entities stock" +
                    " JOIN entity_fields stockProd JOIN entity_fields stockEmp" +
                    " JOIN entity_fields stockUOM ON stock._id"
                    + " = " + "stockProd" + ".local_entity_id AND " + "stockProd" + ".local_entity_id"
                    + " = " + "stockEmp" + ".local_entity_id AND " + "stockEmp" + ".local_entity_id"
                    + " = " + "stockUOM" + ".local_entity_id"

                    + " AND " + "stockProd" + "." + where + " AND " + "stockProd" + "." + "local_value" + " = " + "'" + productFNo + "'" + " AND " + "stockEmp" + "." + "remote_value" + " = " + "'" + pref.getString("employeeId") + "'" + " AND " + "stockUOM" + "." + "local_value" + " = ?", new String[]{String.valueOf(uomFNo)});
            if (stkCursor.moveToNext() && !stkCursor.isNull(0)) {
                entID = stkCursor.getLong(0);
            }
        } finally {
            if (stkCursor != null) {
                stkCursor.close();
            }
        }
        return entID;
    }

    /**
     * Same as findEntityIdByFieldPair: an unlisted formSpec leaves the statement with no field
     * filter and no arguments.
     */
    public Long findEntityIdByFieldPairForSpec(String formSpec, String strProduct, String strUOM) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockCursor = null;
        Long entID = null;
        String where = "";
        String[] args = new String[0];

        if (formSpec.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            where = " AND " + "e1.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID + " AND " + "e2.local_value" + " = ?";
            args = new String[]{String.valueOf(strProduct), String.valueOf(strUOM)};
        } else if (formSpec.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            where = " AND " + "e1.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID_B + " AND " + "e2.local_value" + " = ?";
            args = new String[]{String.valueOf(strProduct), String.valueOf(strUOM)};
        }

        try {

            stockCursor = db.rawQuery("SELECT e._id FROM entities e JOIN entity_fields" +
                    " e1 JOIN entity_fields e2 ON e._id = e1." + "local_entity_id" + " AND e1." + "local_entity_id" + " = e2." + "local_entity_id"
                    + " WHERE " + "e.deleted = 'false'" + where, args);
            if (stockCursor.moveToNext() && !stockCursor.isNull(0)) {
                entID = stockCursor.getLong(0);
            }
        } finally {
            if (stockCursor != null) {
                stockCursor.close();
            }
        }
        return entID;
    }

    /**
     * Remote value of the key-20 field from entities of specUniqueId whose key-5 field holds the
     * current employee id, highest entity id first. Returns "" when none. The employee id is
     * pasted unquoted.
     */
    public String getDistinctRemoteValueByEntitySpec(Long specUniqueId, HashMap<Integer, Long> entityFieldSpecIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockQty = null;
        String stkId = "";
        SettingsStore pref = SettingsStore.getInstance(context);
        String searchId = String.valueOf(entityFieldSpecIds.get(20));
        String empId = String.valueOf(entityFieldSpecIds.get(5));

        try {
            stockQty = db.rawQuery("SELECT distinct "
                            + "ef1.remote_value"
                            + " FROM entities e JOIN" + " "
                            + "entity_fields ef1 " + "JOIN entity_fields ef2"
                            + " " + "ON e._id = ef1." + "local_entity_id"
                            + " AND ef1." + "local_entity_id" + " = ef2." + "local_entity_id"
                            + " WHERE e.deleted = 'false'" + " AND e."
                            + "entity_spec_id = " + specUniqueId
                            + " AND ef1.field_spec_id = "
                            + searchId + " AND"
                            + " (ef2.field_spec_id = " + empId + " AND"
                            + " ef2.remote_value = " + pref.getEmployeeId() + ")"
                            + " ORDER BY e._id DESC ", null);

            if (stockQty.moveToNext()) {
                stkId = stockQty.getString(0);
            }
        } finally {
            if (stockQty != null) {
                stockQty.close();
            }
        }

        return stkId;
    }

    /**
     * Local value of one field of one entity, with both ids pasted in as numbers; null when
     * absent.
     */
    public String getLocalValueByFieldAndEntity(long itemFieldSpecId, long fromEntityID) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quantityCursor = null;

        String stock = null;
        try {
            quantityCursor = db.rawQuery("SELECT "
                            + "local_value"
                            + " FROM entity_fields WHERE field_spec_id = " + itemFieldSpecId + " AND local_entity_id = " + fromEntityID,
                    null);

            if (quantityCursor.moveToNext()) {
                stock = quantityCursor.getString(0);

            }


        } finally {
            if (quantityCursor != null) {
                quantityCursor.close();
            }
        }
        return stock;
    }

    /**
     * Unsuffixed-constant counterpart of getDistinctRemoteValue; returns "" when no stock entity
     * of the current employee matches.
     */
    public String getDistinctRemoteValueForStock() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockQty = null;
        String stkId = "";
        SettingsStore pref = SettingsStore.getInstance(context);

        try {
            stockQty = db.rawQuery("SELECT distinct "
                            + "ef1.remote_value"
                            + " FROM entities e JOIN" + " "
                            + "entity_fields ef1 " + "JOIN entity_fields ef2"
                            + " " + "ON e._id = ef1." + "local_entity_id"
                            + " AND ef1." + "local_entity_id" + " = ef2." + "local_entity_id"
                            + " WHERE e.deleted = 'false'" + " AND e."
                            + "entity_spec_id = " + EffortProvider.ColumnIds.STOCK_ENTITY_SPEC_ID
                            + " AND ef1.field_spec_id = "
                            + EffortProvider.ColumnIds.STOCK_REMOTE_ID_FIELD_ID + " AND"
                            + " (ef2.field_spec_id = " + EffortProvider.ColumnIds.STOCK_EMPLOYEE_FIELD_ID + " AND"
                            + " ef2.remote_value = " + pref.getEmployeeId() + ")"
                            + " ORDER BY e._id DESC ", null);

            if (stockQty.moveToNext()) {
                stkId = stockQty.getString(0);
            }
        } finally {
            if (stockQty != null) {
                stockQty.close();
            }
        }

        return stkId;
    }

    // Amount rows (type 1) are applied before percentage rows (type 2) for each discount entity.
    public HashMap<Long, Double> computeDiscountedValues(HashMap<Integer, Long> promotionEntityFieldSpecIds, String fromServer, List<Long> discountIds, Double qty, String fromPrice) {
        // Runs on the shared database, unlike the other reads in this class.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String qtyDiscValueAmount = String.valueOf(promotionEntityFieldSpecIds.get(1));
        String percentageDiscValueAmount = String.valueOf(promotionEntityFieldSpecIds.get(12));
        String entityFieldQuery = "";
        // First half of a UNION: amount rows (map key 1) of the listed discounts tagged type 1,
        // then the start of the percentage rows (key 12) tagged type 2. The percentage half
        // receives its own IN filter from query.
        entityFieldQuery = "field_spec_id = " + qtyDiscValueAmount + " AND local_entity_id IN(" + TextUtils.join(",", discountIds) + ") UNION SELECT remote_value, 2 AS type , local_entity_id FROM entity_fields WHERE field_spec_id = " + percentageDiscValueAmount;
        // ORDER BY type applies to the whole UNION, so every amount row comes before any
        // percentage row. UNION drops identical rows, so the same amount stored twice on one
        // discount is applied once.
        String query = "SELECT remote_value, 1 AS type , local_entity_id FROM entity_fields WHERE " + entityFieldQuery + " AND local_entity_id IN(" + TextUtils.join(",", discountIds) + ") ORDER BY type";

        HashMap<Long, Double> discountItemsDetails = new HashMap<>();
        // Opened before try, so if rawQuery throws there is no cursor to close.
        Cursor itemsCursor = db.rawQuery(query, null);
        Double discountValue;
        int id;
        Long entityId;

        try {
            while (itemsCursor.moveToNext()) {
                discountValue = itemsCursor.getDouble(0);
                id = itemsCursor.getInt(1);
                entityId = itemsCursor.getLong(2);
                // Type 1: the first amount for a discount starts from qty minus fromPrice times
                // the amount, and each further amount for it subtracts the amount alone. Example:
                // qty 1000, fromPrice "2" and amount 50 give 900. fromPrice is parsed only on this
                // path, so a non-numeric value throws NumberFormatException only when an amount
                // row starts an entry.
                if (id == 1) {
                    // containsKey already implies a non-empty map. The test chooses between
                    // starting and continuing a discount's running value.
                    if (discountItemsDetails.size() > 0 && discountItemsDetails.containsKey(entityId))
                        discountItemsDetails.put(entityId, (discountItemsDetails.get(entityId) - discountValue.doubleValue()));
                    else
                        discountItemsDetails.put(entityId, ((qty - (Double.parseDouble(fromPrice) * discountValue.doubleValue()))));
                } else if (id == 2) {
                    // Type 2 takes the percentage off the running value, or off qty when no amount
                    // came first. Continuing the example, 10 percent turns 900 into 810, and a
                    // discount with only 10 percent turns qty 1000 into 900. Several percentages
                    // compound: 10 then 5 percent on 1000 gives 900, then 855.
                    if (discountItemsDetails.size() > 0 && discountItemsDetails.containsKey(entityId))
                        discountItemsDetails.put(entityId, (discountItemsDetails.get(entityId) - ((discountItemsDetails.get(entityId) * discountValue.doubleValue()) / 100)));
                    else
                        discountItemsDetails.put(entityId, (qty - ((qty * discountValue.doubleValue()) / 100)));
                }
            }
        } finally {
            itemsCursor.close();
        }
        return discountItemsDetails;
    }


    /**
     * Local value of the key-13 field of entity formId within formSpecId. Returns "" when the map
     * is empty or no row exists.
     */
    public String getLocalValueForForm(Long formSpecId, HashMap<Integer, Long> entityFieldSpecIds, boolean invFlg, Long formId) {
        if (entityFieldSpecIds.size() <= 0) return "";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        String value = "";
        String where = "";

        String formItemSpecId = String.valueOf(entityFieldSpecIds.get(13));

        where = formSpecId + " AND " + "field_spec_id" + " = " + formItemSpecId;

        try {
            // where begins with formSpecId, so the text reads "entity_spec_id = <spec> AND
            // field_spec_id = <field>". formId is pasted in as a number.
            quanCursor = db.rawQuery(" SELECT local_value FROM entity_fields"
                            + " WHERE entity_spec_id = " + where + " AND "
                            + "local_entity_id = " + formId,
                    null);

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Same discount arithmetic as computeDiscountedValues, with the DISCOUNT_AMOUNT and
     * DISCOUNT_PERCENTAGE constants. formSpecId picks the _B or _C pair and must not be null.
     * Amounts come first, then percentages, and the result maps discount id to discounted value.
     */
    public HashMap<Long, Double> computeDiscountedValuesByType(String formSpecId, List<Long> discountIds, Double qty, String fromPrice) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String qtyDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID);
        String percentageDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID);
        String entityFieldQuery = "";
        entityFieldQuery = "field_spec_id = " + qtyDiscValueAmount + " AND " + "local_entity_id IN(" + TextUtils.join(",", discountIds) + ") UNION SELECT remote_value, 2 AS type , local_entity_id FROM entity_fields WHERE field_spec_id = " + percentageDiscValueAmount;
        // The partial query is rebuilt in each branch, because it already embeds the default ids.
        if (formSpecId.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            qtyDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID_B);
            percentageDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID_B);
            entityFieldQuery = "field_spec_id = " + qtyDiscValueAmount + " AND " + "local_entity_id IN(" + TextUtils.join(",", discountIds) + ") UNION SELECT remote_value, 2 AS type , local_entity_id FROM entity_fields WHERE field_spec_id = " + percentageDiscValueAmount;
        } else if (formSpecId.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            qtyDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID_C);
            percentageDiscValueAmount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID_C);
            entityFieldQuery = "field_spec_id = " + qtyDiscValueAmount + " AND " + "local_entity_id IN(" + TextUtils.join(",", discountIds) + ") UNION SELECT remote_value, 2 AS type , local_entity_id FROM entity_fields WHERE field_spec_id = " + percentageDiscValueAmount;
        }
        // The second IN filter closes the percentage half of the UNION, and ORDER BY type again
        // puts all amount rows first.
        String query = "SELECT remote_value, 1 AS type , local_entity_id FROM entity_fields WHERE " + entityFieldQuery + " AND local_entity_id IN(" + TextUtils.join(",", discountIds) + ") ORDER BY type";

        HashMap<Long, Double> discountItemsDetails = new HashMap<>();
        Cursor itemsCursor = db.rawQuery(query, null);
        Double discountValue;
        int id;
        Long entityId;

        // Example: qty 200, fromPrice "1", an amount of 20 and 25 percent on one discount give 200
        // - 20 = 180, then 180 - 45 = 135.
        while (itemsCursor.moveToNext()) {
            discountValue = itemsCursor.getDouble(0);
            id = itemsCursor.getInt(1);
            entityId = itemsCursor.getLong(2);
            if (id == 1) {
                if (discountItemsDetails.size() > 0 && discountItemsDetails.containsKey(entityId))
                    discountItemsDetails.put(entityId, (discountItemsDetails.get(entityId) - discountValue.doubleValue()));
                else
                    discountItemsDetails.put(entityId, ((qty - (Double.parseDouble(fromPrice) * discountValue.doubleValue()))));
            } else if (id == 2) {
                if (discountItemsDetails.size() > 0 && discountItemsDetails.containsKey(entityId))
                    discountItemsDetails.put(entityId, (discountItemsDetails.get(entityId) - ((discountItemsDetails.get(entityId) * discountValue.doubleValue()) / 100)));
                else
                    discountItemsDetails.put(entityId, (qty - ((qty * discountValue.doubleValue()) / 100)));
            }
        }
        itemsCursor.close();
        return discountItemsDetails;
    }

    /**
     * Same lookup as findEntityIdByLocalValues, with item matched against key 13 and itemSelection
     * against key 25. It returns null first when the map is empty.
     */
    public String findEntityIdByLocalValue(HashMap<Integer, Long> entityFieldSpecIds, boolean invFlg, String item, String itemSelection) {
        if (entityFieldSpecIds.size() <= 0) return null;

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String value = null;
        Cursor quanCursor = null;


        String itemFieldId = String.valueOf(entityFieldSpecIds.get(13));
        String uomFieldId = String.valueOf(entityFieldSpecIds.get(25));

        String where = "";
        where = itemFieldId + " AND e1.local_value = ? AND e2.field_spec_id = " + uomFieldId;

        try {
            quanCursor = db.rawQuery(" SELECT e._id FROM entities e JOIN "
                            + "entity_fields e1 JOIN entity_fields e2 ON e. _id"
                            + " = e1.local_entity_id AND e1.local_entity_id"
                            + " = e2.local_entity_id WHERE e. deleted"
                            + " = 'false' AND e1.field_spec_id = " + where + " AND e2.local_value = ?",
                    new String[]{String.valueOf(item), String.valueOf(itemSelection)});

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }
        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }
        }

        return value;
    }

    /**
     * Comma-joined ids of non-deleted entities of stockDocSpecID whose key-17 field local value is
     * one of item. Returns "" when item is empty or nothing matches. item is pasted in as an SQL
     * list.
     */
    public String findEntityIdsBySpec(HashMap<Integer, Long> entityFieldSpecIds, Long stockDocSpecID, String entityValue, String item) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();

        String value = "";

        if (TextUtils.isEmpty(item)) return "";

        String itemSelection = "";
        itemSelection = "entity_spec_id = " + stockDocSpecID + " AND df.field_spec_id = " + String.valueOf(entityFieldSpecIds.get(17));

        Cursor itemIdCursor = null;
        try {
            // df.local_entity_id equals d._id through the join, so the ids are those of the
            // matching entities themselves.
            itemIdCursor = db.rawQuery("SELECT DISTINCT df.local_entity_id FROM entities d JOIN entity_fields df ON d._id = df.local_entity_id WHERE d.deleted = 'false' AND " + "d." + itemSelection + " AND df.local_value IN(" + item + ")", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
            // get filtered item ID list
            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }

        return value;
    }

    /**
     * Id, as a string, of the first non-deleted entity whose UOM product field holds strProduct
     * and UOM unit field holds strUOM, or null.
     */
    public String findEntityIdByFieldPairWithFlag(boolean invFlg, String strProduct, String strUOM) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor stockCursor = null;
        String entID = null;
        String where = "";

        String itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID);
        String groupString = String.valueOf(EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID);

        // invFlg switches both field ids to the _B pair.
        if (invFlg) {
            itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.UOM_PRODUCT_FIELD_ID_B);
            groupString = String.valueOf(EffortProvider.ColumnIds.UOM_UNIT_FIELD_ID_B);
        }

        where = " AND " + "e1.field_spec_id" + " = " + itemLinkTypeString + " AND " + "e1.local_value" + " = ?" + " AND " + "e2.field_spec_id" + " = " + groupString;

        try {

            stockCursor = db.rawQuery(" SELECT e._id FROM entities e JOIN "
                    + "entity_fields e1 JOIN entity_fields e2 ON e. _id"
                    + " = e1.local_entity_id AND e1.local_entity_id"
                    + " = e2.local_entity_id WHERE e. deleted"
                    + " = 'false'" + where + " AND e2.local_value = ?", new String[]{String.valueOf(strProduct), String.valueOf(strUOM)});
            if (stockCursor.moveToNext()) {
                entID = stockCursor.getString(0);
            }
        } finally {
            if (stockCursor != null) {
                stockCursor.close();
            }
        }
        return entID;
    }

    /**
     * Like findEntityIdsBySpec, using the DISCOUNT_ENTITY_SPEC_ID and DISCOUNT_DOC_NO_FIELD_ID
     * constants. formSpecId selects their _B or _C forms and must not be null.
     */
    public String findEntityIdsByLocalValueList(String formSpecId, String item) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();

        String value = "";

        if (TextUtils.isEmpty(item)) return "";

        String itemSelection = "";
        itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_ENTITY_SPEC_ID + " AND df.field_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_DOC_NO_FIELD_ID;
        if (formSpecId.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_ENTITY_SPEC_ID_B + " AND df.field_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_DOC_NO_FIELD_ID_B;
        } else if (formSpecId.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_ENTITY_SPEC_ID_C + " AND df.field_spec_id = " + EffortProvider.ColumnIds.DISCOUNT_DOC_NO_FIELD_ID_C;
        }

        Cursor itemIdCursor = null;
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT df.local_entity_id FROM entities d JOIN entity_fields df ON d._id = df.local_entity_id WHERE d.deleted = 'false' AND " + "d." + itemSelection + " AND df.local_value IN(" + item + ")", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
            // get filtered item ID list
            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }

        return value;
    }

    /**
     * Local value of the PROMOTION_LOOKUP field of entity formId within PROMOTION_ENTITY_SPEC_ID.
     * Returns "" when absent.
     */
    public String getLocalValueForEntitySpec(boolean invFlg, Long formId) {

        String value = "";
        String formDocNo = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ENTITY_SPEC_ID);
        String formDocField = String.valueOf(EffortProvider.ColumnIds.PROMOTION_LOOKUP_FIELD_ID);

        // invFlg switches both the spec and the field to their _B forms.
        if (invFlg) {
            formDocNo = String.valueOf(EffortProvider.ColumnIds.PROMOTION_ENTITY_SPEC_ID_B);
            formDocField = String.valueOf(EffortProvider.ColumnIds.PROMOTION_LOOKUP_FIELD_ID_B);
        }

        String where = "";
        where = formDocNo + " AND field_spec_id = " + formDocField;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor quanCursor = null;
        try {
            quanCursor = db.rawQuery(" SELECT local_value FROM entity_fields"
                            + " WHERE entity_spec_id = " + where + " AND "
                            + "local_entity_id = " + formId,
                    null);

            if (quanCursor.moveToNext()) {
                value = quanCursor.getString(0);
            }

        } finally {
            if (quanCursor != null) {
                quanCursor.close();
            }

        }

        return value;
    }

    /**
     * Like findDiscountIds, but it returns a list, requires each discount to carry an amount (key
     * 1) or a percentage (key 12), reads the product from key 13, and always applies the range
     * test. Returns null for an empty list.
     */
    public List<Long> findDiscountEntityIds(HashMap<Integer, Long> entityFieldSpecIds, String uid, String separatedPromoLists, String fromLocalValue, double quantity, String fromFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor discountCursor = null;
        final List<Long> discountList = new ArrayList<Long>();
        if (TextUtils.isEmpty(separatedPromoLists)) return null;
        String amount = String.valueOf(entityFieldSpecIds.get(1));
        String promotionPercentage = String.valueOf(entityFieldSpecIds.get(12));
        String uomName = String.valueOf(entityFieldSpecIds.get(13));
        String fromQuantityStr = String.valueOf(entityFieldSpecIds.get(7));
        String toQuantity = String.valueOf(entityFieldSpecIds.get(23));
        // The clause spans several strings. selectClause1 ends inside the last CASE, and the query
        // text adds " ELSE NULL END ) as toQuan" to close it.
        String selectClause1 = amount + " THEN remote_value ELSE NULL END ) as DiscAmount ";
        selectClause1 += ", group_concat(case field_spec_id when " + promotionPercentage + " THEN remote_value ELSE NULL END ) as DiscPercentage";
        selectClause1 += ", group_concat(case field_spec_id when " + uomName + " THEN local_value ELSE NULL END ) as Product";
        selectClause1 += ", group_concat(case field_spec_id when " + fromQuantityStr + " THEN remote_value ELSE NULL END ) as FromQuan";
        selectClause1 += ", group_concat(case field_spec_id when " + toQuantity + " THEN remote_value";

        try {
            // Missing bounds still become 0 and 2147483647. Without the 0 special case, the
            // inclusive BETWEEN also admits quantity 0, unlike findDiscountIds. Example: bounds
            // "5" and "10" admit 5 and 10 but not 10.5.
            discountCursor = db.rawQuery("SELECT _id, IFNULL(discounts.fromQuan, 0) AS DiscFromQuan," +
                            "IFNULL(discounts.toQuan, 2147483647) AS DiscToQuan " +
                            "FROM (SELECT d. _id, group_concat(case field_spec_id when " + selectClause1 + " ELSE NULL END ) as toQuan FROM " +
                            "entities d LEFT JOIN entity_fields df ON d. _id = df. local_entity_id " +
                            "WHERE d. deleted = 'false' AND d. _id IN (" + separatedPromoLists + ") " +
                            "GROUP BY d. _id) AS discounts WHERE " +
                            "((DiscAmount IS NOT NULL OR DiscPercentage IS NOT NULL) AND (Product IS NULL OR (Product = ?" +
                            ")) AND " + quantity + " BETWEEN CAST(DiscFromQuan AS int)" +
                            " AND CAST(DiscToQuan As Int))"
                    , new String[]{String.valueOf(fromLocalValue)});

            while (discountCursor.moveToNext()) {
                discountList.add(discountCursor.getLong(0));
            }
        } finally {
            if (discountCursor != null) {
                discountCursor.close();
            }
        }

        return discountList;
    }

    /**
     * Distinct ids from separatedEntityIds that have at least one field row and an entities row;
     * deleted entities are included. Returns null for empty input.
     */
    public List<Long> getDistinctEntityIds(String separatedEntityIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        final List<Long> itemsIdList = new ArrayList<Long>();
        if (TextUtils.isEmpty(separatedEntityIds)) return null;
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0.local_entity_id FROM entity_fields e0 JOIN entities et ON e0. local_entity_id = et. _id WHERE e0. local_entity_id IN(" + separatedEntityIds + ")", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return itemsIdList;
    }

    /**
     * Constant-based form of findDiscountEntityIds, with DISCOUNT_* field ids switched to _B or _C
     * by formSpec. It applies the same amount-or-percentage test and inclusive range test.
     */
    public List<Long> findDiscountEntityIdsByType(String formSpec, String discountIds, String fromLocalValue, double quantity, String fromFlg) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor discountCursor = null;
        final List<Long> discountList = new ArrayList<Long>();
        if (TextUtils.isEmpty(discountIds)) return null;
        String promotionPercentage = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID);
        String amount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID);
        String prodID = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PRODUCT_FIELD_ID);
        String fromQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_FROM_QUANTITY_FIELD_ID);
        String toQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_TO_QUANTITY_FIELD_ID);
        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            promotionPercentage = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID_B);
            amount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID_B);
            prodID = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PRODUCT_FIELD_ID_B);
            fromQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_FROM_QUANTITY_FIELD_ID_B);
            toQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_TO_QUANTITY_FIELD_ID_B);
        } else if (formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            promotionPercentage = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PERCENTAGE_FIELD_ID_C);
            amount = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_AMOUNT_FIELD_ID_C);
            prodID = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_PRODUCT_FIELD_ID_C);
            fromQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_FROM_QUANTITY_FIELD_ID_C);
            toQuantity = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_TO_QUANTITY_FIELD_ID_C);
        }
        String selectClause = amount + " THEN remote_value ELSE NULL END ) as DiscAmount ";
        selectClause += ", group_concat(case field_spec_id when " + promotionPercentage + " THEN remote_value ELSE NULL END ) as DiscPercentage";
        selectClause += ", group_concat(case field_spec_id when " + prodID + " THEN local_value ELSE NULL END ) as Product";
        selectClause += ", group_concat(case field_spec_id when " + fromQuantity + " THEN remote_value ELSE NULL END ) as FromQuan";
        selectClause += ", group_concat(case field_spec_id when " + toQuantity + " THEN remote_value";

        try {
            discountCursor = db.rawQuery("SELECT _id, IFNULL(discounts.fromQuan, 0) AS DiscFromQuan," +
                            "IFNULL(discounts.toQuan, 2147483647) AS DiscToQuan " +
                            "FROM (SELECT d. _id, group_concat(case field_spec_id when " + selectClause + " ELSE NULL END ) as toQuan FROM " +
                            "entities d LEFT JOIN entity_fields df ON d. _id = df. local_entity_id " +
                            "WHERE d. deleted = 'false' AND d. _id IN (" + discountIds + ") " +
                            "GROUP BY d. _id) AS discounts WHERE " +
                            "((DiscAmount IS NOT NULL OR DiscPercentage IS NOT NULL) AND (Product IS NULL OR (Product = ?" +
                            ")) AND " + quantity + " BETWEEN CAST(DiscFromQuan AS int)" +
                            " AND CAST(DiscToQuan As Int))"
                    , new String[]{String.valueOf(fromLocalValue)});

            while (discountCursor.moveToNext()) {
                discountList.add(discountCursor.getLong(0));
            }
        } finally {
            if (discountCursor != null) {
                discountCursor.close();
            }
        }

        return discountList;
    }

    /**
     * Same as findEntityIdsBySpec, with discountDocSpecId and key 17, selecting by itemSelection.
     * Returns "" when itemSelection or the map is empty.
     */
    public String findEntityIdsBySpecAndValues(HashMap<Integer, Long> entityFieldSpecIds, String separatedPromoLists, String itemSelection, Long discountDocSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();
        String value = "";

        if (TextUtils.isEmpty(itemSelection)) return "";
        if (entityFieldSpecIds.size() <= 0) return "";

        String selection = "";
        selection = "entity_spec_id = " + discountDocSpecId + " AND df.field_spec_id = " + String.valueOf(entityFieldSpecIds.get(17));

        Cursor itemIdCursor = null;
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT df.local_entity_id FROM entities d JOIN entity_fields df ON d._id = df.local_entity_id WHERE d.deleted = 'false' AND " + "d." + selection + " AND df.local_value IN(" + itemSelection + ")", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
            // get filtered item ID list
            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return value;
    }

    /**
     * List-of-longs form of findLinkedEntityIds for map keys 21, 3 and 4. Returns null when
     * separatedItemIds is null or empty.
     */
    public List<Long> findEntityIdsByForm(HashMap<Integer, Long> entityFieldSpecIds, String formSpecId, List<Long> separatedItemIds, String selectedForm) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        List<Long> itemsIdList = new ArrayList<>();

        if (separatedItemIds == null || separatedItemIds.size() == 0) return null;

        String itemLinkTypeString = String.valueOf(entityFieldSpecIds.get(21));
        String itemString = String.valueOf(entityFieldSpecIds.get(3));
        String groupString = String.valueOf(entityFieldSpecIds.get(4));

        final String selectClause = "field_spec_id = " + itemLinkTypeString +
                " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%'" +
                " THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id" +
                " FROM entity_fields WHERE field_spec_id = " +
                itemString + " AND local_value = " +
                selectedForm + " AND local_entity_id = e0. local_entity_id)" +
                " WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields" +
                " WHERE field_spec_id = " + groupString + " AND ";

        // selectedForm must be a numeric string here, because Long.valueOf has no null fallback as
        // in findLinkedEntityIds. It is also pasted raw into the Table branch.
        Customer customer = CustomerRepository.getInstance(context).getCustomerById(Long.valueOf(selectedForm));
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0. local_entity_id" +
                    " FROM entity_fields e0 JOIN entity_fields e1" +
                    " ON e0. local_value = e1. local_entity_id " +
                    "WHERE e0. local_entity_id IN(" +
                    TextUtils.join(",", separatedItemIds) +
                    ") AND e0. " + selectClause + "local_value = ( SELECT en." +
                    "local_entity_id FROM entity_fields" +
                    " en JOIN fields f ON en.local_entity_id" +
                    " = f.local_value JOIN  field_specs" +
                    " fe ON f.field_spec_id = fe._id" +
                    " WHERE f.local_form_id = " +
                    (customer == null ? "0" : customer.getLocalFormId()) + " AND fe.type_extra = en.entity_spec_id" +
                    " ) AND local_entity_id = e0. local_entity_id)ELSE NULL END )", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return itemsIdList;
    }

    /**
     * Promotion counterpart of findEntityIdsByLocalValueList, using PROMOTION_ENTITY_SPEC_ID and
     * PROMOTION_DOC_NO_FIELD_ID, or their _B or _C forms chosen by formSpec.
     */
    public String findEntityIdsBySpecLegacy(String formSpec, String item) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();

        String value = "";

        if (TextUtils.isEmpty(item)) return "";

        String itemSelection = "";
        itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.PROMOTION_ENTITY_SPEC_ID + " AND df.field_spec_id = " + EffortProvider.ColumnIds.PROMOTION_DOC_NO_FIELD_ID;
        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.PROMOTION_ENTITY_SPEC_ID_B + " AND df.field_spec_id = " + EffortProvider.ColumnIds.PROMOTION_DOC_NO_FIELD_ID_B;
        } else if (formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            itemSelection = "entity_spec_id = " + EffortProvider.ColumnIds.PROMOTION_ENTITY_SPEC_ID_C + " AND df.field_spec_id = " + EffortProvider.ColumnIds.PROMOTION_DOC_NO_FIELD_ID_C;
        }

        Cursor itemIdCursor = null;
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT df.local_entity_id FROM entities d JOIN entity_fields df ON d._id = df.local_entity_id WHERE d.deleted = 'false' AND " + "d." + itemSelection + " AND df.local_value IN(" + item + ")", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
            // get filtered item ID list
            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }

        return value;
    }

    /**
     * Constant-based form of findEntityIdsByForm, using the DISCOUNT_ITEM_* field ids switched to
     * _B or _C by formSpec.
     */
    public List<Long> findEntityIdsByFormType(String formSpec, List<Long> separatedItemIds, String selectedForm) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor itemIdCursor = null;
        List<Long> itemsIdList = new ArrayList<>();

        if (separatedItemIds == null || separatedItemIds.size() == 0) return null;

        String itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_LINK_TYPE_FIELD_ID);
        String itemString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_FIELD_ID);
        String groupString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_GROUP_FIELD_ID);

        String selectClause = "field_spec_id = " + itemLinkTypeString +
                " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%'" +
                " THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id" +
                " FROM entity_fields WHERE field_spec_id = " +
                itemString + " AND local_value = " +
                selectedForm + " AND local_entity_id = e0. local_entity_id)" +
                " WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields" +
                " WHERE field_spec_id = " + groupString + " AND ";

        if (formSpec.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_LINK_TYPE_FIELD_ID_B);
            itemString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_FIELD_ID_B);
            groupString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_GROUP_FIELD_ID_B);

            selectClause = "field_spec_id = " + itemLinkTypeString +
                    " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%'" +
                    " THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id" +
                    " FROM entity_fields WHERE field_spec_id = " +
                    itemString + " AND local_value = " +
                    selectedForm + " AND local_entity_id = e0. local_entity_id)" +
                    " WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields" +
                    " WHERE field_spec_id = " + groupString + " AND ";
        } else if (formSpec.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            itemLinkTypeString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_LINK_TYPE_FIELD_ID_C);
            itemString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_FIELD_ID_C);
            groupString = String.valueOf(EffortProvider.ColumnIds.DISCOUNT_ITEM_GROUP_FIELD_ID_C);

            selectClause = "field_spec_id = " + itemLinkTypeString +
                    " AND   e0. local_entity_id = ( CASE WHEN e1. remote_value LIKE '%all%'" +
                    " THEN e0. local_entity_id WHEN e1. remote_value = 'Table' THEN ( SELECT local_entity_id" +
                    " FROM entity_fields WHERE field_spec_id = " +
                    itemString + " AND local_value = " +
                    selectedForm + " AND local_entity_id = e0. local_entity_id)" +
                    " WHEN e1. remote_value = 'Group' THEN ( SELECT local_entity_id FROM entity_fields" +
                    " WHERE field_spec_id = " + groupString + " AND ";
        }

        // Same customer lookup as findEntityIdsByForm, so selectedForm must be numeric.
        Customer customer = CustomerRepository.getInstance(context).getCustomerById(Long.valueOf(selectedForm));
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT e0. local_entity_id" +
                    " FROM entity_fields e0 JOIN entity_fields e1" +
                    " ON e0. local_value = e1. local_entity_id " +
                    "WHERE e0. local_entity_id IN(" +
                    TextUtils.join(",", separatedItemIds) +
                    ") AND e0. " + selectClause + "local_value = ( SELECT en." +
                    "local_entity_id FROM entity_fields" +
                    " en JOIN fields f ON en.local_entity_id" +
                    " = f.local_value JOIN  field_specs" +
                    " fe ON f.field_spec_id = fe._id" +
                    " WHERE f.local_form_id = " +
                    (customer == null ? "0" : customer.getLocalFormId()) + " AND fe.type_extra = en.entity_spec_id" +
                    " ) AND local_entity_id = e0. local_entity_id)ELSE NULL END )", null);
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }
        return itemsIdList;
    }

    /**
     * Remote value of the key-23 field for entityID, with the field map resolved through the
     * promotion document as in getLocalValueForEntity. Returns null when the map is empty or no
     * row exists.
     */
    public String getRemoteValueForDiscount(String promotionDocumentFileMasterUniqueID, String entityID) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        PromotionDiscountStore promoStore = PromotionDiscountStore.getInstance(context);

        FormSpecDao formDAO = FormSpecDao.getInstance(context);

        Long itemSpecId;
        String formSpec = promoStore.getFormSpecUniqueId(promotionDocumentFileMasterUniqueID);
        itemSpecId = promoStore.getItemEntitySpecId(formDAO.getByUniqueId(db, promotionDocumentFileMasterUniqueID).getId(), formSpec);

        itemSpecId = itemSpecId == null ? 0L : itemSpecId;
        HashMap<Integer, Long> entityFieldSpecIds = new HashMap<>();

        entityFieldSpecIds = promoStore.getEntityFieldSpecIds(itemSpecId, 6);
        if (entityFieldSpecIds.size() <= 0) return null;
        Cursor entityFieldValueCursor = null;
        String entityFieldValue;
        // Begins with the key-23 field id, so it completes "field_spec_id = " in the statement;
        // the EXISTS subquery carries the second placeholder.
        String selectionTypeString = entityFieldSpecIds.get(23) + " AND EXISTS(SELECT COUNT(_id) FROM entity_fields " +
                "WHERE local_entity_id = ?" +
                " AND field_spec_id" +
                " = " + entityFieldSpecIds.get(7) + ")";

        try {
            // entityID is bound twice, once for each placeholder.
            entityFieldValueCursor = db.rawQuery("SELECT remote_value" +
                            " FROM entity_fields WHERE local_entity_id" +
                            " = ? AND field_spec_id" +
                            " = " + selectionTypeString
                    , new String[]{String.valueOf(entityID), String.valueOf(entityID)});

            if (entityFieldValueCursor.moveToNext()) {
                entityFieldValue = entityFieldValueCursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if (entityFieldValueCursor != null) {
                entityFieldValueCursor.close();
            }
        }
        return entityFieldValue;
    }

    /**
     * Comma-joined ids of entities of specUniqueId whose from field (key 22) and to field (key 6)
     * enclose currentDate, bounds included. Returns "" when none. entities is not joined, so the
     * deleted flag is not checked.
     */
    public String findEntityIdsInRange(HashMap<Integer, Long> entityFieldSpecIds, Long specUniqueId, String entitySelection, String currentDate) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();

        String value = "";

        String fromDate = String.valueOf(entityFieldSpecIds.get(22));
        String toDate = String.valueOf(entityFieldSpecIds.get(6));

        String where = "";
        where = "entity_spec_id = " + specUniqueId + " AND p.field_spec_id = " + fromDate + " AND pd.field_spec_id = " + toDate;

        Cursor itemIdCursor = null;
        try {
            // BETWEEN compares the bound text with the stored remote values in SQLite's ordering,
            // so currentDate must be written in the same form as those values.
            itemIdCursor = db.rawQuery("SELECT DISTINCT p.local_entity_id FROM entity_fields p JOIN entity_fields pd ON p.local_entity_id = pd.local_entity_id WHERE p." + where + " AND ? BETWEEN p.remote_value AND pd.remote_value", new String[]{String.valueOf(currentDate)});
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }
            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }

        return value;
    }

    /**
     * True when any listed entity has field fieldID with local value productId. itemIds is pasted
     * in as a comma-separated list and productId as a number.
     */
    public boolean hasFieldValue(String itemIds, long fieldID, long productId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean hasItem = false;
        String query = "SELECT COUNT(DISTINCT _id) FROM entity_fields " +
                "WHERE local_entity_id IN (" + itemIds + ") " +
                "AND field_spec_id = " + fieldID + " AND local_value = " + productId;

        try {
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                hasItem = cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasItem;
    }

    /**
     * Constant-based form of findEntityIdsInRange with the PERIOD_* ids; only the listed unique id
     * switches to the _C set.
     */
    public String findEntityIdsInRangeByType(String formSpecId, String currentDate) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        final List<Long> itemsIdList = new ArrayList<Long>();

        String value = "";
        String where = "";

        String entityID = String.valueOf(EffortProvider.ColumnIds.PERIOD_ENTITY_SPEC_ID);
        String fromDate = String.valueOf(EffortProvider.ColumnIds.PERIOD_FROM_DATE_FIELD_ID);
        String toDate = String.valueOf(EffortProvider.ColumnIds.PERIOD_TO_DATE_FIELD_ID);
        if (formSpecId.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
            entityID = String.valueOf(EffortProvider.ColumnIds.PERIOD_ENTITY_SPEC_ID_C);
            fromDate = String.valueOf(EffortProvider.ColumnIds.PERIOD_FROM_DATE_FIELD_ID_C);
            toDate = String.valueOf(EffortProvider.ColumnIds.PERIOD_TO_DATE_FIELD_ID_C);
        }
        where = "entity_spec_id = " + entityID + " AND p.field_spec_id = " + fromDate + " AND pd.field_spec_id = " + toDate;

        Cursor itemIdCursor = null;
        try {
            itemIdCursor = db.rawQuery("SELECT DISTINCT p.local_entity_id FROM entity_fields p JOIN entity_fields pd ON p.local_entity_id = pd.local_entity_id WHERE p." + where + " AND ? BETWEEN p.remote_value AND pd.remote_value", new String[]{String.valueOf(currentDate)});
            while (itemIdCursor.moveToNext()) {
                itemsIdList.add(itemIdCursor.getLong(0));
            }

            if (itemsIdList.size() > 0)
                value = TextUtils.join(",", itemsIdList);
        } finally {
            if (itemIdCursor != null) {
                itemIdCursor.close();
            }
        }

        return value;
    }

    /**
     * Shared-database write through upsertEntityField, with no list for unresolved references.
     */
    public synchronized void saveEntityFieldDefault(final AssignmentRecord entityField) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        upsertEntityField(entityField, db, null);
    }

    /**
     * Same as getEntityField(long, long).
     */
    public AssignmentRecord getField(long entityId, long fieldSpecId) {
        return getEntityField(entityId, fieldSpecId);
    }

    /**
     * Same as hasFieldValue: true when one of itemIds has fieldId holding parentId.
     */
    public boolean isEmployeeAllowed(String itemIds, long fieldId, long parentId) {
        return hasFieldValue(itemIds, fieldId, parentId);
    }

    /**
     * Same as saveEntityFieldWith on the caller's handle.
     */
    public synchronized void insertAssignment(AssignmentRecord entityField, DatabaseWrapper db) {
        saveEntityFieldWith(entityField, db);
    }

    /**
     * Same as getLocalValueOfField: the key-13 local value of entityId.
     */
    public String getEntityCode(HashMap<Integer, Long> entityFieldSpecIds, boolean invFlg, String entityId) {
        return getLocalValueOfField(entityFieldSpecIds, invFlg, entityId);
    }

    /**
     * Same as findEntityIdByProductUom, with code and lineNumber matched as the product and UOM
     * values.
     */
    public Long findEntityId(HashMap<Integer, Long> entityFieldSpecIds, String selector, String code, String lineNumber) {
        return findEntityIdByProductUom(entityFieldSpecIds, selector, code, lineNumber);
    }

    /**
     * Same as getDistinctRemoteValueByEntitySpec.
     */
    public String getDateValue(Long specUniqueId, HashMap<Integer, Long> entityFieldSpecIds) {
        return getDistinctRemoteValueByEntitySpec(specUniqueId, entityFieldSpecIds);
    }

    /**
     * Same as getRemoteValue: the remote value of fieldId for entityId.
     */
    public String getCommentValue(long fieldId, String entityId) {
        return getRemoteValue(fieldId, entityId);
    }

    /**
     * Same as getLinkedRemoteValue.
     */
    public String getUomValue(HashMap<Integer, Long> entityFieldSpecIds, HashMap<Integer, Long> uomFieldSpecIds,
                              boolean invFlg, String entityId) {
        return getLinkedRemoteValue(entityFieldSpecIds, uomFieldSpecIds, invFlg, entityId);
    }

    /**
     * Same as getLocalValueByFieldAndEntity.
     */
    public String getRemainingQuantity(long fieldSpecId, long entityId) {
        return getLocalValueByFieldAndEntity(fieldSpecId, entityId);
    }
}
