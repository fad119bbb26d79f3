/*
 * Reads and writes rows of the data_source_request_params table, each tied to a form spec data
 * source id and a field spec unique id. A single lazily created instance keeps the Context it
 * first received and, on each call, fetches a DatabaseWrapper from DatabaseManager. Queries go
 * through getDatabase, while the delete and save go through getSharedDatabase and are synchronized
 * on the instance. Query methods map each cursor row into a DataSourceRequestParam or a long and
 * close the cursor in a finally block, even when reading throws.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRequestParamDao {

	private static DataSourceRequestParamDao instance;

	private Context context;

	private DataSourceRequestParamDao(Context context) {
		this.context = context;
	}

	/**
	 * Not synchronized; the first Context passed is kept, and later calls ignore their argument.
	 */
	public static DataSourceRequestParamDao getInstance(Context context) {
		if (instance == null) {
			instance = new DataSourceRequestParamDao(context);
		}
		return instance;
	}

	public synchronized void deleteByFormSpecIds(String formSpecDataSourceIds) {
		DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
		// The argument is placed verbatim inside IN (...), so it must already be a comma-separated
		// id list; for example "4,7" deletes every row whose form_spec_data_source_id is 4 or 7.
		sharedDatabase.delete("data_source_request_params",
				"form_spec_data_source_id  IN (" + formSpecDataSourceIds + ")", null);
	}

	public List<Long> getFormSpecDataSourceIds(String fieldSpecUniqueId) {

		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			String query = "SELECT DISTINCT form_spec_data_source_id FROM data_source_request_params"
					+ " where field_spec_unique_id = ?";
			cursor = databaseWrapper.rawQuery(query, new String[] { String.valueOf(fieldSpecUniqueId) });
			// Stays null when no row matches, so callers get null rather than an empty list; with
			// zero rows the loop never runs, so add is never called on null.
			List<Long> formSpecDataSourceIds = null;

			if (cursor.getCount() > 0) {
				formSpecDataSourceIds = new ArrayList<Long>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				formSpecDataSourceIds.add(cursor.getLong(0));
			}
			return formSpecDataSourceIds;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Always returns a list, empty when nothing matches, with rows in _id order; both values are
	 * bound as arguments rather than concatenated.
	 */
	public List<DataSourceRequestParam> findByFormSpecIdAndFieldUniqueId(long formSpecDataSourceId, String fieldSpecUniqueId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = databaseWrapper.query("data_source_request_params", EffortProvider.DataSourceRequestParams.ALL_COLUMNS,
					"form_spec_data_source_id = ? AND field_spec_unique_id = ?",
					new String[] { String.valueOf(formSpecDataSourceId), fieldSpecUniqueId }, null, null,
					"_id");

			List<DataSourceRequestParam> DataSourceRequestParam = new ArrayList<DataSourceRequestParam>();
			while (cursor.moveToNext()) {
				DataSourceRequestParam dataSource = new DataSourceRequestParam();
				dataSource.readFromCursor(cursor);
				DataSourceRequestParam.add(dataSource);
			}
			return DataSourceRequestParam;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<DataSourceRequestParam> findByFormSpecDataSourceId(Long formSpecDataSourceId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = databaseWrapper.query("data_source_request_params", EffortProvider.DataSourceRequestParams.ALL_COLUMNS,
					"form_spec_data_source_id = " + formSpecDataSourceId, null, null, null, "_id");

			// Unlike findByFormSpecIdAndFieldUniqueId, this returns null instead of an empty list
			// when no row matches.
			List<DataSourceRequestParam> DataSourceRequestParam = null;
			if (cursor.getCount() > 0) {
				DataSourceRequestParam = new ArrayList<DataSourceRequestParam>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				DataSourceRequestParam dataSource = new DataSourceRequestParam();
				dataSource.readFromCursor(cursor);
				DataSourceRequestParam.add(dataSource);
			}
			return DataSourceRequestParam;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Works as an upsert by id. When the ignored-conflict insert returns -1 (row skipped or
	 * failed), or AppUtils.areEqual finds that the returned row id differs from the model's id,
	 * the same values are written by update to the row whose _id is the model's id.
	 */
	public synchronized void save(DataSourceRequestParam dataSourceRequestParam) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();

		ContentValues contentValues = dataSourceRequestParam.toContentValues(null);
		long insertedRowId = databaseWrapper.insertWithOnConflict("data_source_request_params", null, contentValues,
				SQLiteDatabase.CONFLICT_IGNORE);

		if (insertedRowId == -1 || !AppUtils.areEqual(dataSourceRequestParam.getDataSourceRequestParamId(),
				insertedRowId)) {
			databaseWrapper.update("data_source_request_params", contentValues,
					"_id = " + dataSourceRequestParam.getDataSourceRequestParamId(),
					null);
		}
	}

}
