/*
 * Singleton DAO over the app_files_info table: save turns a DTO into ContentValues and inserts it
 * as a new row, and deleteAll empties the table with one SQL statement. The first context passed
 * to getInstance is kept for every later call.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AppFilesInfoDto;

public class AppFilesInfoDao {
    private static AppFilesInfoDao instance;
    private Context context;

    private AppFilesInfoDao(Context context) {
        this.context = context;
    }

    public static AppFilesInfoDao getInstance(Context context) {
        if (instance == null) {
            instance = new AppFilesInfoDao(context);
        }

        return instance;
    }

    public void deleteAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.execSql("DELETE FROM app_files_info");
    }

    /**
     * Synchronized on the singleton, so two saves through this instance do not run at once;
     * deleteAll takes no lock. Each call adds a row and does not check for an existing one.
     */
    public synchronized void save(AppFilesInfoDto appFilesInfoDto) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        ContentValues cv = appFilesInfoDto.toContentValues(null);
        db.insert("app_files_info", null, cv);
    }
}
