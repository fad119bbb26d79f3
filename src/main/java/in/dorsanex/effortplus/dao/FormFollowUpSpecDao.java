/*
 * Stores follow-up job specs in form_follow_up_specs as JobDto objects, which are filled with
 * loadFromCursor and written with toContentValues. Reads look rows up by form_spec_unique_id. One
 * instance built by getInstance keeps the first Context; reads use getDatabase, while saveSpec
 * writes through getSharedDatabase under the instance lock.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormFollowUpSpecDao {
    private static FormFollowUpSpecDao instance;
    private Context context;

    private FormFollowUpSpecDao(Context context) {
        this.context = context;
    }

    public static FormFollowUpSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormFollowUpSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns null when no row matches; the unique id is bound as an argument, and the string
     * concatenation turns a null id into the text null.
     */
    public JobDto getByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        JobDto jobSpec = null;
        Cursor c = null;
        try {
            c = db.query("form_follow_up_specs", EffortProvider.FormFollowUpSpecs.ALL_COLUMNS,
                    "form_spec_unique_id = ?", new String[]{"" + formSpecUniqueId}, null, null,
                    null);
            if (c.getCount() > 0) {
                // the last matching row wins
                while (c.moveToNext()) {
                    jobSpec = new JobDto();
                    jobSpec.loadFromCursor(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jobSpec;
    }

    /**
     * Returns true only when a row for the id has has_form_follow_up stored as the text 'true'.
     */
    public boolean hasFollowUp(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("form_follow_up_specs",
                    new String[]{"form_spec_unique_id"},
                    "form_spec_unique_id = ?" +
                            " AND has_form_follow_up = 'true'",
                    new String[]{"" + formSpecUniqueId}, null, null, null);
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts and ignores conflicts. If the insert was ignored, or the DTO has a job id that
     * differs from the new row id, the row is updated by _id when a job id is set and by
     * form_spec_unique_id otherwise. Example: with a null job id and an insert that returns 7, the
     * else branch sets job id 7; with a null job id and an ignored insert, rows with the same
     * form_spec_unique_id are updated.
     */
    public synchronized void saveSpec(JobDto jobDto) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = jobDto.toContentValues(null);
        long newLocalId = db.insertWithOnConflict("form_follow_up_specs",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newLocalId == -1 || jobDto.getJobId() != null && !AppUtils.areEqual(jobDto.getJobId(),
                newLocalId)) {
            db.update("form_follow_up_specs", values,
                    jobDto.getJobId() != null ? "_id = " + jobDto.getJobId() : "form_spec_unique_id = ?",
                    jobDto.getJobId() != null ? null
                            : new String[]{values.getAsString("form_spec_unique_id")});
        } else {
            jobDto.setJobId(newLocalId);
        }
    }
}
