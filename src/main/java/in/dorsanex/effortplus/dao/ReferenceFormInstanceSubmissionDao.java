/*
 * Records reference form instance submissions in reference_form_instance_submission and lists
 * those created after a given time. insert uses getSharedDatabase, and insertWithDb lets a caller
 * supply its own database.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;

import java.util.ArrayList;

public class ReferenceFormInstanceSubmissionDao {

    private Context context;

    private static ReferenceFormInstanceSubmissionDao instance = null;

    /**
     * The constructor is public, so instances other than the shared one from getInstance can be
     * made.
     */
    public ReferenceFormInstanceSubmissionDao(Context context) {
        this.context = context;
    }

    public static ReferenceFormInstanceSubmissionDao getInstance(Context context) {
        if (instance == null) {
            instance = new ReferenceFormInstanceSubmissionDao(context);
        }

        return instance;
    }

    /**
     * Returns rows whose client_created_time sorts strictly after the given text, in no specified
     * order. No match returns an empty list.
     */
    public ArrayList<ReferenceFormInstanceSubmission> findSince(String lastSynchronizationTime) {

        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<ReferenceFormInstanceSubmission> submissions = new ArrayList<ReferenceFormInstanceSubmission>();
        Cursor cursor = null;
        try {
            // The time is compared as text, so it must use the same format as the stored column.
            String selection = "client_created_time > '" + lastSynchronizationTime + "'";

            cursor = localDb.query(
                    "reference_form_instance_submission",
                    EffortProvider.ReferenceFormSubmissionColumns.ALL_COLUMNS,
                    selection,
                    null, null, null,
                    null);


            while (cursor.moveToNext()) {
                ReferenceFormInstanceSubmission submission = new ReferenceFormInstanceSubmission();
                submission.load(cursor);
                submissions.add(submission);
            }

            return submissions;
        } finally {
            if (cursor != null) cursor.close();
        }


    }

    /**
     * Plain insert with no existence check, so each call adds a row if the table accepts it.
     */
    public synchronized void insertWithDb(DatabaseWrapper localDb, ReferenceFormInstanceSubmission submission) {
        localDb.insert("reference_form_instance_submission", null, submission.getContentValues(null));
    }

    public synchronized void insert(ReferenceFormInstanceSubmission submission) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();
        insertWithDb(localDb, submission);

    }
}
