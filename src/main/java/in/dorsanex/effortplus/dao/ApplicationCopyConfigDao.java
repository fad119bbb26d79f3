/*
 * Answers two yes/no lookups against application_copy_configurations and saves rows into it. Both
 * lookups read through DatabaseManager's regular database and treat any matching row as a hit; one
 * checks copy_config_type 1 and the other type 2. Saving goes through the shared database: it
 * inserts first and falls back to an update by id. A single, lazily created instance keeps the
 * Context used to reach DatabaseManager.
 */
package in.dorsanex.effortplus.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ApplicationCopyConfiguration;

public class ApplicationCopyConfigDao {

    private Context context;
    private static ApplicationCopyConfigDao instance;

    private ApplicationCopyConfigDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; the Context from the first call is kept and the Context passed on later
     * calls is ignored.
     */
    public static ApplicationCopyConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationCopyConfigDao(context);
        }
        return instance;
    }

    /**
     * True when at least one row has this work spec, copy_config_type 1 and a spec_id equal to
     * specId, which is written into the SQL as quoted text. A null workSpecId turns the comparison
     * into work_spec_id = null, which SQL never treats as true.
     */
    public boolean hasFormCopyConfig(Long workSpecId, Long specId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean hasCopyConfig = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT application_copy_configuartion_id "
                    + "FROM application_copy_configurations WHERE work_spec_id =  " + workSpecId
                    + " AND copy_config_type = 1"
                    + " AND spec_id = '" + specId + "'", null);
            if (cursor.getCount() > 0) {
                hasCopyConfig = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasCopyConfig;
    }

    /**
     * Same check as hasFormCopyConfig but for copy_config_type 2, with specId bound as a query
     * argument instead of pasted into the text.
     */
    public boolean hasSpecCopyConfig(Long workSpecId, String specId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean hasCopyConfig = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT application_copy_configuartion_id "
                    + "FROM application_copy_configurations WHERE work_spec_id =  " + workSpecId
                    + " AND copy_config_type = 2"
                    + " AND spec_id = ?", new String[]{String.valueOf(specId)});
            if (cursor.getCount() > 0) {
                hasCopyConfig = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasCopyConfig;
    }

    @SuppressLint("LongLogTag")
    public synchronized void saveCopyConfig(ApplicationCopyConfiguration copyConfig) {
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = copyConfig.toContentValues(null);
        long rowId = sharedDb.insertWithOnConflict("application_copy_configurations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An update by id runs when the insert returns -1, or when it returns a row id that
        // isSameId says differs from the object's own id. Otherwise the fresh insert stands as
        // written.
        if (rowId == -1 || copyConfig.getApplicationCopyConfigId() != null && !AppUtils.isSameId(copyConfig.getApplicationCopyConfigId(), rowId)) {
            sharedDb.update("application_copy_configurations", values, "application_copy_configuartion_id = "
                    + copyConfig.getApplicationCopyConfigId(), null);
        }
    }
}
