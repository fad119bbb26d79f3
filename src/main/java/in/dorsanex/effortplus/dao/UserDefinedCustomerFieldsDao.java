/*
 * Holds user-defined customer field configurations in user_defined_customer_fields_configurations,
 * one row per form field spec keyed by its form field id. save inserts or overwrites a row,
 * deleteAll clears the table, and isVisibleInCheckInSummary reads the check-in summary flag.
 * Writes are synchronized on getSharedDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormFieldSpec;

public class UserDefinedCustomerFieldsDao {
	private Context context;
	private static UserDefinedCustomerFieldsDao instance = null;

	private UserDefinedCustomerFieldsDao(Context context) {
		this.context=context;
	}
	public static UserDefinedCustomerFieldsDao getInstance(Context context) {
		if(instance==null) {
			instance = new UserDefinedCustomerFieldsDao(context);
		}
		return instance;
	}
	public synchronized void deleteAll() {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		// A null where clause removes every row.
		db.delete("user_defined_customer_fields_configurations", null, null);
	}
	/**
	 * Returns true when at least one configuration with this unique id has
	 * visibility_on_check_in_summary_field set to 1.
	 */
	public boolean isVisibleInCheckInSummary(String fieldSpecUniqueId, Long customerId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor idCursor = null;
		try {
			String descriptionQuery = "SELECT COUNT(_id) AS count FROM "
					+ "user_defined_customer_fields_configurations"
					+ " WHERE field_spec_unique_id = ? "
					+ " AND visibility_on_check_in_summary_field = 1";
			idCursor = db.rawQuery(descriptionQuery, new String[]{String.valueOf(fieldSpecUniqueId)});
			if (idCursor.moveToNext()) {
				return idCursor.getInt(0) > 0 ? true : false;
			} else {
				return false;
			}
		} finally {
			if (idCursor != null) {
				idCursor.close();
			}
		}
	}

	public synchronized void save(FormFieldSpec formFieldSpec) {
		DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

		ContentValues cv = formFieldSpec.getContentValues(null);

		long newRowId = localDb.insertWithOnConflict(
				"user_defined_customer_fields_configurations", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

		// The row id is the form field id narrowed to int and widened back to long, so 42 is
		// stored as _id 42. The insert counts as done only when the new row id equals that value.
		if (newRowId != -1 && AppUtils.longsEqual((long) formFieldSpec.getFormFieldId().intValue(),
				newRowId)) {
			//the insert is successful
			return;
		}

		//the insert is failed. update is desired.
		localDb.update("user_defined_customer_fields_configurations", cv,
				"_id = " + (long) formFieldSpec.getFormFieldId().intValue(), null);
	}
}
