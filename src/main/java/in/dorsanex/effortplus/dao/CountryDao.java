/*
 * Returns the names in the countries table through one shared instance. They are ordered by
 * display_order and then alphabetically by name among equal display orders. An empty table gives
 * an empty list, never null.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class CountryDao {
	private static CountryDao instance;
	private Context context;
	
	private CountryDao(Context context) {
		this.context = context;
	}
	
	/**
	 * The Context of the first call is kept; later arguments are ignored.
	 */
	public static CountryDao getInstance(Context context) {
		if (instance == null) {
			instance = new CountryDao(context);
		}
		return instance;
	}
	
	public List<String> getCountryNames() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<String> countryNames = new ArrayList<String>();
		Cursor cursor = null;
        try {
            cursor = database.query("countries", new String[] { "name" }, null, null, null, null, 
	        		"display_order, name");
	        while (cursor.moveToNext()) {
	            countryNames.add(cursor.getString(0));
	        }
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }        
        return countryNames;
	}
	
}
