/*
 * Keeps stock_filters rows keyed by a form spec unique id. Deletes, existence checks and lookups
 * bind that id as a query argument. save inserts and, on a conflict or an id mismatch, updates the
 * row with the DTO's own _id. getSourceFieldSpecIds joins entity_field_specs to list the source
 * field spec ids of one entity spec as a comma-joined string, and getFieldSpecIds returns the same
 * thing.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.StockFilterDto;

import java.util.ArrayList;
import java.util.List;

public class StockFilterDao {
	private static StockFilterDao instance;
	private Context context;
	
	private StockFilterDao(Context context) {
		this.context = context;		
	}
	
	public static StockFilterDao getInstance(Context context) {
		if (instance == null) {
			instance = new StockFilterDao(context);
		}
		return instance;
	}
	
	public synchronized void deleteByFormSpecId(String formSpecUniqueId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		// String.valueOf turns a null id into the text "null", so a null argument matches rows
		// holding that text, not NULL rows.
		database.delete("stock_filters", "form_spec_unique_id = ?", new String[] { String.valueOf(formSpecUniqueId) });
	}
	
	public synchronized void save(StockFilterDto stockFilter) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = stockFilter.toContentValues(null);

	    long insertResult = database.insertWithOnConflict("stock_filters", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	    
	    // The update runs when the insert was ignored (-1) or gave a row id other than the DTO's
	    // id. With a null DTO id the clause "_id = null" matches nothing.
	    if (insertResult == -1 || (stockFilter.getId() != null && !(AppUtils.isSameId(stockFilter.getId(), insertResult)))) {
	    	database.update("stock_filters", values, "_id = " + stockFilter.getId(), null);		    
	    }
	}

    public boolean existsByFormSpecId(String formSpecUniqueId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("stock_filters", new String[] { "_id" },
                    "form_spec_unique_id = ?", new String[] { String.valueOf(formSpecUniqueId) }, null, null, null);
            // Any matching row is enough; the rows are not read.
            if (cursor.getCount() > 0) {
            	return true;
            }
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        return false;
	}
	
	public List<StockFilterDto> findByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<StockFilterDto> stockFilterAssocs = null;
        try {
            cursor = database.query(
                    "stock_filters", EffortProvider.StockFilters.ALL_COLUMNS,
                    "form_spec_unique_id = ?",
                    new String[] { String.valueOf(formSpecUniqueId) }, null, null, "_id DESC", "1");
            // With no match the list is never created and null is returned.
            if (cursor.getCount() > 0) {
            	stockFilterAssocs = new ArrayList<StockFilterDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
            	StockFilterDto stockFilterDto = new StockFilterDto();
                stockFilterDto.fillFromCursor(cursor);
                stockFilterAssocs.add(stockFilterDto);
            }
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        return stockFilterAssocs;
	}
	
	public String getSourceFieldSpecIds(Long entitySpecId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
	    Cursor c = null;  
	    ArrayList<String> sourceFieldSpecIds  = new ArrayList<String>();
		try {
		    c = database.rawQuery(
		        "SELECT sf.source_stock_list_field_spec_id FROM stock_filters sf "
				+ " JOIN entity_field_specs efs "
				+ " ON sf.source_stock_list_field_spec_id = efs._id where efs.entity_spec_id = " + entitySpecId, null);
		    while (c.moveToNext()) {
		    	sourceFieldSpecIds.add(c.getString(0));
		    }
		    // For example, ids "5" and "9" become "5,9". With no rows the result is an empty
		    // string.
		    return TextUtils.join(",", sourceFieldSpecIds);
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}
	}

	public String getFieldSpecIds(Long entitySpecId) {
		return getSourceFieldSpecIds(entitySpecId);
	}
}
