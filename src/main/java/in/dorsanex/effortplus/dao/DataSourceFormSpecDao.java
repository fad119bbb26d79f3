/*
 * Reads and writes rows of data_source_form_specs, each keyed by _id and grouped under a form spec
 * unique id. Lookups by a form spec record id first turn that id into its unique id through
 * FormSpecDao, then run the unique-id queries here. Reads use the database from getDatabase, while
 * deletes and saves use getSharedDatabase and are synchronized on the one shared instance. The
 * list queries return null rather than an empty list when nothing matches, so callers must check
 * for null.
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
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceFormSpecDao {
	private static DataSourceFormSpecDao instance;
	private Context context;

	private DataSourceFormSpecDao(Context context) {
		this.context = context;
	}

	/**
	 * Created lazily on the first call; the context passed then is kept and the context of every
	 * later call is ignored.
	 */
	public static DataSourceFormSpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new DataSourceFormSpecDao(context);
		}

		return instance;
	}

	/**
	 * The string goes verbatim inside the IN list with no bind arguments, so it must already be a
	 * comma-separated list of numeric ids such as "3,7,9".
	 */
	public synchronized void deleteByIds(String commaSeperatedIds){
		DatabaseManager databaseManager = DatabaseManager.getInstance(context);
		DatabaseWrapper db = databaseManager.getSharedDatabase();
		db.delete("data_source_form_specs", "_id  IN ("+commaSeperatedIds+")", null);
	}

	public List<Long> findIdsByFormSpecUniqueId(String formSpecUniqueId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		List<Long> ids = null;
		try{
			cursor = db.query("data_source_form_specs", new String[]{"_id"}, "form_spec_unique_id = ?", new String[]{String.valueOf(formSpecUniqueId)}, null, null, "_id");
			// The list is allocated only when rows exist, so an unmatched unique id returns null
			// and the loop below never runs.
			if (cursor.getCount() > 0) {
				ids = new ArrayList<Long>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	public List<FormSpecDataSource> findByRecordId(Long recordId){
		// When the record id has no unique id (null or empty), null is returned without querying
		// this table; otherwise the result is that of findByFormSpecUniqueId.
		String formSpecUniqueId = FormSpecDao.getInstance(context).getUniqueId(recordId);
		if(!TextUtils.isEmpty(formSpecUniqueId)){
			return findByFormSpecUniqueId(formSpecUniqueId);
		}
		return null;
	}

	public List<FormSpecDataSource> findWithParamsByRecordId(Long recordId){
		String formSpecUniqueId = FormSpecDao.getInstance(context).getUniqueId(recordId);
		if(!TextUtils.isEmpty(formSpecUniqueId)){
			return findActiveWithParamsByUniqueId(formSpecUniqueId);
		}
		return null;
	}

	public FormSpecDataSource findById(long recordId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		FormSpecDataSource formSpecDataSource = null;

		try{
			// Only rows marked 'false' in deleted match; if several rows came back the loop would
			// keep the last one read, and with none the result stays null.
			cursor = db.query("data_source_form_specs", EffortProvider.DataSourceFormSpecs.ALL_COLUMNS, "_id = '" + recordId + "' AND deleted = 'false'", null, null, null, "_id");

			while (cursor.moveToNext()) {
				formSpecDataSource = new FormSpecDataSource();
				formSpecDataSource.readFromCursor(cursor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return formSpecDataSource;
	}

	public List<FormSpecDataSource> findByFormSpecUniqueId(String formSpecUniqueId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		List<FormSpecDataSource> formSpecDataSources = null;

		try{
			// Both the unique id and the deleted flag are bound as arguments, and rows come back
			// in _id order.
			cursor = db.query("data_source_form_specs", EffortProvider.DataSourceFormSpecs.ALL_COLUMNS, "form_spec_unique_id = ? AND deleted = ?", new String[]{formSpecUniqueId, "false"}, null, null, "_id");

			if (cursor.getCount() > 0) {
				formSpecDataSources = new ArrayList<FormSpecDataSource>(cursor.getCount());
			}

			while (cursor.moveToNext()) {
				FormSpecDataSource formSpecDataSource = new FormSpecDataSource();
				formSpecDataSource.readFromCursor(cursor);
				formSpecDataSources.add(formSpecDataSource);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return formSpecDataSources;
	}

	public List<FormSpecDataSource> findActiveWithParamsByUniqueId(String formSpecUniqueId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		List<FormSpecDataSource> formSpecDataSources = null;
		// column list prefixed with the "ds" table alias
		String columns = "";
		// Builds a comma-joined list without a trailing comma, e.g. columns a and b give
		// "ds.a,ds.b".
		for(int i=0; i<EffortProvider.DataSourceFormSpecs.ALL_COLUMNS.length; i++){
			columns = columns+"ds."+EffortProvider.DataSourceFormSpecs.ALL_COLUMNS[i];
			if(i != (EffortProvider.DataSourceFormSpecs.ALL_COLUMNS.length-1)){
				columns = columns+",";
			}
		}
		try{
			// The LEFT JOIN keeps a data source with no params (dp.is_static is then NULL) or with
			// at least one static param; one whose params are all non-static drops out. DISTINCT
			// collapses the repeated rows a data source with several static params would produce.
			String query = "SELECT DISTINCT " + columns + " FROM data_source_form_specs ds LEFT JOIN data_source_request_params dp ON ds._id = dp.form_spec_data_source_id " +
					"WHERE ds.deleted = 'false' AND (dp.is_static = 'true' OR dp.is_static IS NULL) AND ds.form_spec_unique_id = ?";
			cursor = db.rawQuery(query, new String[]{String.valueOf(formSpecUniqueId)});

			if (cursor.getCount() > 0) {
				formSpecDataSources = new ArrayList<FormSpecDataSource>(cursor.getCount());
			}

			while (cursor.moveToNext()) {
				FormSpecDataSource formSpecDataSource = new FormSpecDataSource();
				formSpecDataSource.readFromCursor(cursor);
				formSpecDataSources.add(formSpecDataSource);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return formSpecDataSources;
	}

	public boolean existsActiveByRecordId(Long recordId){
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		String formSpecUniqueId = FormSpecDao.getInstance(context).getUniqueId(recordId);
		try{
			// Unlike the other lookups, rows whose deleted flag is NULL also count as active.
			// COUNT always yields exactly one row, so moving to it and reading column 0 needs no
			// row check.
			String query = "SELECT COUNT(_id) AS count FROM data_source_form_specs WHERE form_spec_unique_id = ? AND (deleted = 'false' OR deleted IS NULL)";
			cursor = db.rawQuery(query, new String[]{String.valueOf(formSpecUniqueId)});
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

	public synchronized void save(FormSpecDataSource formSpecDataSource) {
		ContentValues values;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

		values = formSpecDataSource.toContentValues(null);
		// Trace: object id 9, insert returns 9, so nothing more is written; insert ignored (-1) or
		// a different id returned, so the row with _id 9 gets the same values by update.
		long localId = db.insertWithOnConflict("data_source_form_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);

		// the insert is ignored on conflict, so the existing row is updated instead
		if (localId != -1 && AppUtils.areEqual(formSpecDataSource.getFormSpecDataSourceId(), localId)) {
		} else {
			db.update("data_source_form_specs", values, "_id" + " = " + formSpecDataSource.getFormSpecDataSourceId(), null);
		}
	}

	/**
	 * Same result as findIdsByFormSpecUniqueId, including null when nothing matches.
	 */
	public List<Long> getFormSpecDataSourceIds(String formSpecUniqueId) {
		return findIdsByFormSpecUniqueId(formSpecUniqueId);
	}
}
