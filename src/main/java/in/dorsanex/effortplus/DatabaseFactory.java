/*
 * Wraps the SQLiteDatabase that DatabaseHelper.getDatabase returns for the context in a new
 * DatabaseWrapper, built with false, on every call.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseFactory {
	public static DatabaseWrapper createDatabase(Context context) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		DatabaseWrapper dbSession = new DatabaseWrapper(false);
		dbSession.setDatabase(db);
		return dbSession;
	}
}
