/*
 * Manages form_to_work_auto_fill_field_mapping_specs rows, which carry a form_auto_fill_id
 * together with work and form field spec unique ids. Rows are deleted in bulk by auto-fill id on a
 * wrapper the caller supplies, listed by auto-fill id, checked for any use of a field unique id,
 * and saved one at a time. The lazily created instance keeps its first Context. Reads go through
 * getDatabase, and the synchronized save writes through the shared database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormToWorkAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FormToWorkAutoFillMappingDao {

	private static FormToWorkAutoFillMappingDao instance;

	private Context context;

	private FormToWorkAutoFillMappingDao(Context context) {
		this.context = context;
	}

	public static FormToWorkAutoFillMappingDao getInstance(Context context) {
		if (instance == null) {
			instance = new FormToWorkAutoFillMappingDao(context);
		}
		return instance;
	}

	/**
	 * Uses the DatabaseWrapper passed in rather than fetching one, so the delete runs on whatever
	 * database the caller is already writing to; unlike save it is not synchronized.
	 */
	public void deleteByAutoFillId(long formToWorkAutoFillId, DatabaseWrapper databaseWrapper) {
		databaseWrapper.delete("form_to_work_auto_fill_field_mapping_specs", "form_auto_fill_id"
				+ " = " + formToWorkAutoFillId, null);
	}

	public ArrayList<FormToWorkAutoFillFieldMappingSpec> getByAutoFillId(long formToWorkAutoFillId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = databaseWrapper.query("form_to_work_auto_fill_field_mapping_specs",
					EffortProvider.FormToWorkAutoFillFieldMappingSpecs.ALL_COLUMNS,
					"form_auto_fill_id = " + formToWorkAutoFillId, null, null, null, null);
			// Stays null when no mapping has this auto-fill id, so callers must handle null rather
			// than an empty list.
			ArrayList<FormToWorkAutoFillFieldMappingSpec> formToWorkAutoFillFieldMappingSpecs = null;
			if (cursor.getCount() > 0) {
				formToWorkAutoFillFieldMappingSpecs = new ArrayList<FormToWorkAutoFillFieldMappingSpec>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				FormToWorkAutoFillFieldMappingSpec formToWorkAutoFillFieldMappingSpec = new FormToWorkAutoFillFieldMappingSpec();
				formToWorkAutoFillFieldMappingSpec.readFromCursor(cursor);
				formToWorkAutoFillFieldMappingSpecs.add(formToWorkAutoFillFieldMappingSpec);
			}
			return formToWorkAutoFillFieldMappingSpecs;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	public boolean existsByFieldUniqueId(String fieldUniqueId) {

		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// True when the id appears in either the work or the form field column of any row; all
			// columns are fetched although only the row count is used.
			cursor = databaseWrapper.query("form_to_work_auto_fill_field_mapping_specs",
					EffortProvider.FormToWorkAutoFillFieldMappingSpecs.ALL_COLUMNS,
					"work_field_spec_unique_id = ? OR form_field_spec_unique_id = ?",
					new String[] { String.valueOf(fieldUniqueId), String.valueOf(fieldUniqueId) },
					null, null, null);
			if (cursor.getCount() > 0) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized void save(FormToWorkAutoFillFieldMappingSpec formToWorkAutoFillFieldMappingSpec) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();

		ContentValues contentValues = formToWorkAutoFillFieldMappingSpec.toContentValues(null);
		long insertedRowId = databaseWrapper.insertWithOnConflict("form_to_work_auto_fill_field_mapping_specs", null,
				contentValues, SQLiteDatabase.CONFLICT_IGNORE);

		// Unlike the other DAOs' save, a null mapping id skips the id comparison. The update then
		// runs only when the insert returned -1, and its selection "_id = null" changes no row.
		if (insertedRowId == -1
				|| (formToWorkAutoFillFieldMappingSpec.getFormToWorkAutoFillFieldId() != null && !AppUtils.areEqual(
						formToWorkAutoFillFieldMappingSpec.getFormToWorkAutoFillFieldId(), insertedRowId))) {
			databaseWrapper.update("form_to_work_auto_fill_field_mapping_specs", contentValues,
					"_id = "
							+ formToWorkAutoFillFieldMappingSpec.getFormToWorkAutoFillFieldId(), null);
		}
	}

}
