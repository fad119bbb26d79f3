/*
 * Hands out DatabaseWrapper objects around SQLiteDatabase handles from DatabaseHolder, for either
 * the default database or one at a given path. Each open wraps the handle in a new wrapper built
 * with false, and releaseDatabase is the matching close.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.common.ZipExtractor;

public class DatabaseFactory2 {

    /**
     * The wrapper is always closed. DatabaseHolder forgets its shared handle only when
     * ZipExtractor.isSecure() returns false.
     */
    public static void releaseDatabase(DatabaseWrapper wrapper) {
        wrapper.close();

        if (!ZipExtractor.isSecure()) {
            DatabaseHolder.forgetDatabase();
        }
    }

    public static DatabaseWrapper openDatabase(Context context) {
        SQLiteDatabase database = DatabaseHolder.getDatabase(context);
        DatabaseWrapper wrapper = new DatabaseWrapper(false);
        wrapper.setDatabase(database);

        return wrapper;
    }

    /**
     * Works like openDatabase, but the handle comes from DatabaseHolder for the database at path.
     */
    public static DatabaseWrapper openNamedDatabase(Context context, String path) {
        SQLiteDatabase database = DatabaseHolder.getDatabaseAt(context, path);
        DatabaseWrapper wrapper = new DatabaseWrapper(false);
        wrapper.setDatabase(database);

        return wrapper;
    }
}
