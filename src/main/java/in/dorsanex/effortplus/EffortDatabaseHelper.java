/*
 * Provides one shared SQLite helper whose database file name is chosen at run time rather than
 * fixed. getInstance settles the name first: it uses the stored "activeDB" preference if present,
 * else the last .sqlite file found in the app's databases folder, else a new timestamped name, and
 * writes the result back to preferences. Every readable or writable handle gets foreign keys and a
 * busy timeout set. Schema creation and upgrades are handed to DatabaseSchemaSetup through a
 * DatabaseWrapper.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;

/**
 * Database helper functions
 * 
 */
public class EffortDatabaseHelper extends SQLiteOpenHelper {

	private Context context;
	private static EffortDatabaseHelper instance;
	/**
	 * Static because the private constructor's super call reads it as the file name, so
	 * getInstance must set it before the helper is built.
	 */
	private static String activeDbName = "";

	private EffortDatabaseHelper(Context context) {
		// SQLiteOpenHelper compares this version with the one stored in the file and calls
		// onUpgrade when it is higher.
		super(context, activeDbName, null, AppUtils.getDatabaseVersion(context));
		this.context = context;
	}

	public static EffortDatabaseHelper getInstance(Context context) {
		final String ACTIVE_DB_EXTENSION = ".sqlite";
		SharedPreferences prefs = context.getSharedPreferences("myPreferences", 0);
		String lastActive = prefs.getString("activeDB", "");
		File[] entries;
		if (TextUtils.isEmpty(lastActive)) {

			String databaseFilePath = context.getApplicationInfo().dataDir + "/databases/";

			File databaseFile = new File(databaseFilePath);
			// listFiles returns null when the folder does not exist yet or cannot be read, which
			// sends control to the else branch below.
			entries = databaseFile.listFiles();

            if(entries != null) {
                for(File f : entries) {
                    // Directories are of no concern
                    if (f.isDirectory())
                        continue;

                    // If it's not a db then it's of no concern
                    if (f.getName().endsWith(ACTIVE_DB_EXTENSION)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Each match overwrites the stored name, so with several .sqlite files the
                        // last one listed wins, and listFiles gives no fixed order.
                        activeDbName = f.getPath();
                        editor.putString("activeDB", activeDbName);
                        editor.commit();
                    }
                }

                if (TextUtils.isEmpty(prefs.getString("activeDB", ""))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // No .sqlite file was found, so a fresh name such as "EFFORT_" plus the
                    // current milliseconds plus ".sqlite" is stored.
                    activeDbName = "EFFORT_" + System.currentTimeMillis()
                            + ACTIVE_DB_EXTENSION;
                    editor.putString("activeDB", activeDbName);
                    editor.commit();
                }

            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                activeDbName = "EFFORT_" + System.currentTimeMillis()
                        + ACTIVE_DB_EXTENSION;
                editor.putString("activeDB", activeDbName);
                editor.commit();
            }

		} else {
			activeDbName = prefs.getString("activeDB", "");
		}

		// Only the first call builds the helper; later calls still refresh activeDbName and the
		// preference but return the existing instance.
		if (instance == null) {
			instance = new EffortDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.execSQL("PRAGMA foreign_keys = ON");
		Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 60000" , null) ;
		try { cursor.moveToFirst(); } finally { cursor.close(); }
		return db;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.execSQL("PRAGMA foreign_keys = ON");
		Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 60000" , null) ;
		try { cursor.moveToFirst(); } finally { cursor.close(); }
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ItemEventListener schemaSetup = new DatabaseSchemaSetup(context);
		DatabaseWrapper dbWrapper = new DatabaseWrapper();
		dbWrapper.setDatabase(db);
		schemaSetup.onItemSelected(dbWrapper);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ItemEventListener schemaSetup = new DatabaseSchemaSetup(context);
		DatabaseWrapper dbWrapper = new DatabaseWrapper();
		dbWrapper.setDatabase(db);
		schemaSetup.onItemMoved(dbWrapper, oldVersion, newVersion);
	}
}
