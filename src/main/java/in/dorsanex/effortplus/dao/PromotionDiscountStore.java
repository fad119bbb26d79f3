/*
 * Looks up and stores per-form-spec promotion and discount settings in
 * form_spec_promotions_and_discounts_configuration, plus a few helper reads from field_specs,
 * section_field_specs and promotion_and_discount_entity_spec_details. Each get...Master method
 * returns one master column for a form spec unique id, but only when that module's enable flag is
 * 'true'. The product price, product, stock, supplementary and unit conversion getters also
 * require the matching module type to be 1. save inserts or updates a configuration by its numeric
 * id, using existsById to pick the branch. Reads use getDatabase, writes use getSharedDatabase,
 * and the store is a singleton holding the first Context it was given.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpecPromotionsAndDiscountsConfigurationDto;

import java.util.HashMap;

public class PromotionDiscountStore {

	private Context context;
    private static PromotionDiscountStore instance = null;

    private PromotionDiscountStore(Context context) {
        this.context = context;
    }

    public static PromotionDiscountStore getInstance(Context context) {
        if(instance == null) instance = new PromotionDiscountStore(context);
        return instance;
    }

	// uniqueIds is placed into the IN clause as given
	public void deleteByUniqueId(String uniqueIds) {
		
		// Example: passing 'a1', 'b2' removes the configuration rows of both form specs. Because
		// the text goes straight into the IN list, the caller supplies any quoting the values
		// need.
		DatabaseManager dm = DatabaseManager.getInstance(context);
		DatabaseWrapper db = dm.getSharedDatabase();
		db.delete("form_spec_promotions_and_discounts_configuration", "form_spec_unique_id" + " IN (" + uniqueIds + ")", null);
	}
	
	/**
	 * A COUNT without GROUP BY yields exactly one row, so the loop reads it once. The result is
	 * true when at least one row for this form spec has any of the seven enable flags set to
	 * 'true'.
	 */
	public boolean hasEnabledConfiguration(String formSpecUniqueId) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		DatabaseWrapper sdb = db.getDatabase();
		Cursor cursor = null;
		long count = 0;
		boolean hasEnabledConfiguration = false;
		try {
			String query = "SELECT COUNT(form_spec_promotions_and_discount_configuration_id)" +
			" AS count FROM form_spec_promotions_and_discounts_configuration" +
			" WHERE form_spec_unique_id = ?" +
					" AND (" +
					"enable_discount = 'true'" +
					" OR enable_supplementary = 'true'" +
					" OR enable_stock_master = 'true'" +
					" OR enable_product = 'true'" +
					" OR enable_unit_conversion = 'true'" +
					" OR enable_product_price = 'true'" +
					" OR enable_promotion = 'true'" +
					")";

			// String.valueOf turns a null id into the text "null", which is then bound as the
			// argument.
			cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });

			while(cursor.moveToNext()) {
				count = cursor.getLong(0);
			}
			
			if(count > 0)
				hasEnabledConfiguration = true;
			else
				hasEnabledConfiguration = false;
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return hasEnabledConfiguration;
	}
	
	
	/**
	 * Counts rows whose id column equals the given value; save relies on this to choose between
	 * update and insert.
	 */
	public boolean existsById(long id) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        long count = 0;
        boolean exists = false;
        try {
            String query = "SELECT COUNT(id)" +
                    " AS count FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE id = " + id;

            cursor = sdb.rawQuery(query, null);

            while(cursor.moveToNext()) {
                count = cursor.getLong(0);
            }

            if(count > 0)
                exists = true;
            else
                exists = false;

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return exists;
	}
	
	/**
	 * Reads type_extra for the field identified by form spec id and selector, using only the first
	 * row. It returns null when no row matches or the column is null.
	 */
	public Long getTypeExtra(Long formSpecId, String selector) {
		Long typeExtra = null;
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
    	DatabaseWrapper db = dm.getDatabase();
    	Cursor cursor = null;
    	String query = "SELECT type_extra FROM field_specs WHERE form_spec_id = " + formSpecId + " AND selector = ?";
    	
    	try {
        	// selectors starting with "S" belong to section fields
        	if(selector.startsWith("S"))
        		query = "SELECT type_extra FROM section_field_specs WHERE form_spec_id = " + formSpecId + " AND selector = ?";
        	
        	// Example: selector "S4" is looked up in section_field_specs, and any other selector,
        	// such as "F4", in field_specs. The selector is bound as an argument, while the form
        	// spec id is concatenated into the text.
        	cursor = db.rawQuery(query, new String[] { selector });
        	if(cursor.moveToNext() && !cursor.isNull(0))
        		typeExtra = cursor.getLong(0);
    	} finally {
    		if(cursor != null)
        		cursor.close();
    	}
	    return typeExtra;
	}
	
	/**
	 * Returns discount_Master from the first row for this form spec whose enable_discount is
	 * 'true'. It returns an empty string when there is no such row or the value is null. Unlike
	 * five of the other master getters, it does not check a module type.
	 */
	public String getDiscountMaster(String formSpecUniqueId) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
    	DatabaseWrapper sdb = dm.getDatabase();
    	Cursor cursor = null;
		String discountMaster = "";
		try {
	    	String query = "SELECT discount_Master" +
							" FROM form_spec_promotions_and_discounts_configuration" +
							" WHERE form_spec_unique_id = ?" +
							" AND enable_discount = 'true'" + " ";
		
		cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
		if(cursor.moveToNext() && !cursor.isNull(0)) {
			discountMaster = cursor.getString(0);
		}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return discountMaster;
	}
	
	
	/**
	 * Collects the distinct (field spec type, field spec id) pairs of a non-deleted entity spec
	 * into a map keyed by type. If one type appears with two ids, whichever row comes later
	 * overwrites the earlier one, so each type keeps a single id. No matching rows give an empty
	 * map.
	 */
	public HashMap<Integer,Long> getEntityFieldSpecs(long entitySpecId, int entitySpecType) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
    	DatabaseWrapper db = dm.getDatabase();
    	String query = "SELECT DISTINCT promotion_and_discount_entity_field_spec_type" +
    			",promotion_and_discount_entity_field_spec_id" +
    					" FROM promotion_and_discount_entity_spec_details" +
    		" WHERE promotion_and_discount_entity_spec_id = " + entitySpecId +
    			" AND promotion_and_discount_entity_spec_type = " + entitySpecType +
    			" AND deleted = 'false'";
			Cursor cursor = db.rawQuery(query, null);
			HashMap<Integer,Long> specs = new HashMap<Integer, Long>();
	    	while(cursor.moveToNext()) {
			specs.put(cursor.getInt(0), cursor.getLong(1));  	
	    	}
	    	cursor.close();
		 return specs;
	}

    /**
     * Returns product_price_master only when product pricing is enabled and
     * product_price_module_type is 1; otherwise, or when the column is null, the result is an
     * empty string. The product, stock, supplementary and unit conversion getters below follow the
     * same pattern with their own flag and module type columns.
     */
    public String getProductPriceMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String productPriceMaster = "";
        try {
            String query = "SELECT product_price_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_product_price = 'true'" +
                    " AND product_price_module_type = 1";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                productPriceMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return productPriceMaster;
    }

    public String getProductMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String productMaster = "";
        try {
            String query = "SELECT product_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_product = 'true'" +
                    " AND product_module_type = 1";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                productMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return productMaster;
    }

    /**
     * Does the same lookup for promotion_master, but with no module type condition. When nothing
     * is found it returns null instead of an empty string.
     */
    public String getPromotionMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String promotionMaster = null;
        try {
            String query = "SELECT promotion_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_promotion = 'true'";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                promotionMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return promotionMaster;
    }

    /**
     * Requires enable_stock_master 'true' and stock_master_module_type 1, and gives an empty
     * string otherwise.
     */
    public String getStockMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String stockMaster = "";
        try {
            String query = "SELECT stock_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_stock_master = 'true'" +
                    " AND stock_master_module_type = 1";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                stockMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return stockMaster;
    }

    /**
     * Requires enable_supplementary 'true' and supplementary_module_type 1, and gives an empty
     * string otherwise.
     */
    public String getSupplementaryMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String supplementaryMaster = "";
        try {
            String query = "SELECT supplementary_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_supplementary = 'true'" +
                    " AND supplementary_module_type = 1";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                supplementaryMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return supplementaryMaster;
    }

    /**
     * Requires enable_unit_conversion 'true' and unit_conversion_module_type 1, and gives an empty
     * string otherwise.
     */
    public String getUnitConversionMaster(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sdb = dm.getDatabase();
        Cursor cursor = null;
        String unitConversionMaster = "";
        try {
            String query = "SELECT unit_conversion_master" +
                    " FROM form_spec_promotions_and_discounts_configuration" +
                    " WHERE form_spec_unique_id = ?" +
                    " AND enable_unit_conversion = 'true'" +
                    " AND unit_conversion_module_type = 1";

            cursor = sdb.rawQuery(query, new String[] { String.valueOf(formSpecUniqueId) });
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                unitConversionMaster = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return unitConversionMaster;
    }

	/**
	 * A DTO whose id is set and already stored is updated in place, keyed on that id. A DTO with a
	 * null id, or with an id not yet in the table, is inserted, and the value returned by insert
	 * is written back to it as its id.
	 */
	public synchronized void save(FormSpecPromotionsAndDiscountsConfigurationDto formSpecPromotionsAndDiscountsConfigurationDto) {

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        // existsById reads through getDatabase while the write goes through getSharedDatabase.
        // Because save is synchronized, two saves on this store cannot interleave the existence
        // check and the write.
        if(formSpecPromotionsAndDiscountsConfigurationDto.getId() != null && existsById(formSpecPromotionsAndDiscountsConfigurationDto.getId())) {
            ContentValues values = formSpecPromotionsAndDiscountsConfigurationDto.toContentValues(null);
            db.update("form_spec_promotions_and_discounts_configuration", values, "id = " + formSpecPromotionsAndDiscountsConfigurationDto.getId(), null);
        } else {
            ContentValues values = formSpecPromotionsAndDiscountsConfigurationDto.toContentValues(null);
            long id = db.insert("form_spec_promotions_and_discounts_configuration", null, values);
            formSpecPromotionsAndDiscountsConfigurationDto.setId(id);
        }
	}

    /**
     * Passes the boxed id to getEntityFieldSpecs, which takes a primitive long, so the id must not
     * be null.
     */
    public HashMap<Integer, Long> getEntityFieldSpecIds(Long entitySpecId, int entitySpecType) {
        return getEntityFieldSpecs(entitySpecId, entitySpecType);
    }

    /**
     * Returns whatever getPromotionMaster finds for this unique id, including null.
     */
    public String getFormSpecUniqueId(String formSpecUniqueId) {
        return getPromotionMaster(formSpecUniqueId);
    }

    /**
     * Delegates unchanged to getTypeExtra, with the same null results.
     */
    public Long getItemEntitySpecId(Long formSpecId, String selector) {
        return getTypeExtra(formSpecId, selector);
    }
}
