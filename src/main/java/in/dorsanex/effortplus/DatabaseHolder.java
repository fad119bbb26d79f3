package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds one process-wide database handle that is opened directly from a file path. The helper's
 * own create and upgrade hooks are never used.
 */
public class DatabaseHolder extends SQLiteOpenHelper {

    private static SQLiteDatabase database;

    private static SQLiteDatabase namedDatabase;

    protected DatabaseHolder() {
        super(null,null,0,null);
    }

    public static SQLiteDatabase getDatabase(final Context context) {

        // A closed handle is replaced by a newly opened one. Callers share this single instance,
        // so closing it affects them all.
        if(database==null || !database.isOpen()) {
            database= SQLiteDatabase.openDatabase(AppUtils.getDatabaseFilePath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return database;
        }

        return database;
    }

    /**
     * The shared handle is returned only when the path is the main database file; other paths get
     * their own handle, which is kept and reused while it stays open at that same path.
     */
    public static SQLiteDatabase getDatabaseAt(final Context context, final String path) {

        if(path.equals(AppUtils.getDatabaseFilePath(context))) {
            return getDatabase(context);
        }

        if(namedDatabase==null || !namedDatabase.isOpen() || !path.equals(namedDatabase.getPath())){
            namedDatabase= SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return namedDatabase;
        }

        return namedDatabase;
    }

    /**
     * Only drops the reference. The handle is not closed here.
     */
    public static void forgetDatabase() {
        database=null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
