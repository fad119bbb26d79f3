/*
 * Stores sign-in module settings in sign_in_modules, one row per module id and app id pair.
 * findByModuleAndApp loads the row for a pair, and save uses it to decide between update and
 * insert, with the app id taken from the module's own content values. existsByModuleId checks a
 * module id across every app.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SignInModule;

public class SignInModuleDao {
	private static SignInModuleDao instance;
	private Context context;

	private SignInModuleDao(Context context) {
		this.context = context;
	}
	/**
	 * Lazily created; the context of the first call is kept for every later call.
	 */
	public static SignInModuleDao getInstance(Context context) {
		if (instance == null) {
			instance = new SignInModuleDao(context);
		}

		return instance;
	}
	/**
	 * Both values are concatenated into the SQL; if several rows match, the loop keeps the last
	 * one read, and none gives null.
	 */
	public SignInModule findByModuleAndApp(int moduleType, Long appType) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		SignInModule signInModule = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM sign_in_modules WHERE module_id = " + moduleType + " AND app_id = " + appType, null);
			while (cursor.moveToNext()) {
				signInModule = new SignInModule();
				signInModule.fillFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return signInModule;
	}
	/**
	 * Checks existence by module id and app id, so the update only overwrites the row for that
	 * module and app.
	 */
	public synchronized void save(SignInModule signInModule) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
		// The app id is whatever toContentValues puts under app_id, so lookup and update use the
		// same value the row will store.
		Long appId = signInModule.toContentValues(null).getAsLong("app_id");
		// A module with a null module type is always inserted, without an existence check.
		if (signInModule.getModuleType() != null && findByModuleAndApp(signInModule.getModuleType().intValue(), appId) != null) {
			db.update("sign_in_modules", signInModule.toContentValues(null), "module_id" + " = " + signInModule.getModuleType() + " AND app_id = ?", new String[]{String.valueOf(appId)});
		} else {
			db.insert("sign_in_modules", null, signInModule.toContentValues(null));
		}
	}
	public boolean existsByModuleId(long moduleId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// Counts rows for the module under any app id, unlike the pair lookup used by save.
			String query = "SELECT COUNT(_id) AS count FROM sign_in_modules WHERE module_id = " + moduleId;
			cursor = db.rawQuery(query, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public SignInModule getModule(int moduleType, Long appType) {
		return findByModuleAndApp(moduleType, appType);
	}
}
