package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseFactory {
	/**
	 * Each call wraps the helper's database in a new session created with false.
	 */
	public static DatabaseSession createDatabase(Context context) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		DatabaseSession dbSession = new DatabaseSession(false);
		dbSession.setDatabase(db);
		return dbSession;
	}
}
