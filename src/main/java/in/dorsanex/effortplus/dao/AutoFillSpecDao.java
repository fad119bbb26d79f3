/*
 * Reads and writes auto-fill spec rows in job_form_auto_fill_specs, keyed by a form spec unique id
 * and a state id. Lookups use the manager's regular database and return the first matching row as
 * a DTO. Saves go through the shared database as an insert that falls back to an update by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AutoFillSpecDao {

    private static AutoFillSpecDao instance;
    private Context context;

    private AutoFillSpecDao(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates one instance and keeps the context of the first caller; contexts passed on
     * later calls are ignored.
     */
    public static AutoFillSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillSpecDao(context);
        }
        return instance;
    }

    public JobFormAutoFillSpecDto getAutoFillSpec(String formSpecUniqueId, int stateId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            // The unique id is bound as an argument but stateId is written into the clause, so
            // ("F1", 3) filters on form_spec_unique_id = 'F1' AND state_id = 3. With no ORDER BY,
            // only whichever row comes first is read.
            cursor = database.query("job_form_auto_fill_specs", EffortProvider.JobFormAutoFillSpecs.ALL_COLUMNS,
                    "form_spec_unique_id = ? AND state_id = " + stateId,
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, null);
            while (cursor.moveToNext()) {
                JobFormAutoFillSpecDto jobFormAutoFillSpecDto = new JobFormAutoFillSpecDto();
                jobFormAutoFillSpecDto.readFromCursor(cursor);
                return jobFormAutoFillSpecDto;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveAutoFillSpec(JobFormAutoFillSpecDto jobFormAutoFillSpecDto) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues values = jobFormAutoFillSpecDto.toContentValues(null);
        // With conflicts ignored, -1 means no row was inserted. The method stops when a row was
        // inserted and its id matches the DTO's id per AppUtils.isSameId. Otherwise the same
        // values overwrite the row whose _id is the DTO's id, so id 7 updates _id = 7.
        long newId = database.insertWithOnConflict("job_form_auto_fill_specs",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId != -1 && AppUtils.isSameId(jobFormAutoFillSpecDto.getId(), newId)) {
            return;
        }
        database.update("job_form_auto_fill_specs", values, "_id = " + jobFormAutoFillSpecDto.getId(), null);
    }

    public JobFormAutoFillSpecDto getSpec(String formSpecUniqueId, int stateId) {
        return getAutoFillSpec(formSpecUniqueId, stateId);
    }
}
