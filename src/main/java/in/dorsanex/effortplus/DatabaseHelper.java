/*
 * Gives access to the app's SQLite database in two ways: a lazily created singleton helper whose
 * read and write connections come from DatabaseManager, and a static read-only handle opened
 * straight from the AppUtils database path. The static handle is reopened whenever it is null or
 * has been closed. close() only clears the singleton reference and closes no connection, and the
 * create and upgrade callbacks do nothing, so this helper never builds tables itself.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    public static SQLiteDatabase database;
    private final Context context;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }
    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            // Opened read-only; NO_LOCALIZED_COLLATORS skips setting up the locale-specific
            // collator for this handle.
            database = SQLiteDatabase.openDatabase(AppUtils.getDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return database;
    }
    @Override
    public void close() {
        instance = null;
    }
    public DatabaseHelper(Context context) {
        // Declares schema version 1 on the same path the static handle opens.
        super(context, AppUtils.getDatabasePath(context), null, 1);
        this.context = context;
    }

    /**
     * The app's database for reads and for writes, as DatabaseManager shares it.
     */
    public DatabaseWrapper getReadableConnection() {
        return DatabaseManager.getInstance(context).getDatabase();
    }

    public DatabaseWrapper getWritableConnection() {
        return DatabaseManager.getInstance(context).getSharedDatabase();
    }

    public void onCreate(SQLiteDatabase db) {
        //nothing to create
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //not in use
    }
}
