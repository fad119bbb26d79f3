/*
 * Queries and stores form submission instance dependency configuration items, linking a reference
 * form's unique id to a configuration id through a join of the configuration and item tables.
 * findConfigIdByReferenceFormId and hasDependency run the same join and differ only in what they
 * make of the first row, and getDependencyKey returns the first's result unchanged. Items are
 * written by an insert-then-update upsert that runs either on a caller-supplied database or,
 * through saveItem, on the one from getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSubmissionInstanceDependencyConfigItem;

public class FormSubmissionDependencyDao {

    private Context context;
    private static FormSubmissionDependencyDao instance;

    /**
     * Public, so instances can also be made apart from the shared one returned by getInstance.
     */
    public FormSubmissionDependencyDao(Context context) {
        this.context = context;
    }

    /**
     * Lazily created; the context of the first call is kept for every later call.
     */
    public static FormSubmissionDependencyDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormSubmissionDependencyDao(context);
        }
        return instance;
    }

    /**
     * Only the first joined row is read, and the query has no ORDER BY, so with several matching
     * configurations which id comes back is not fixed; null when none match.
     */
    public Long findConfigIdByReferenceFormId(String referenceFormId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor =  null;
        String rawQuery =  "SELECT form_submission_instance_configuration.form_submission_instance_configuration_id FROM form_submission_instance_configuration JOIN form_submission_instance_dependency_config_items ON form_submission_instance_configuration.form_submission_instance_configuration_id = form_submission_instance_dependency_config_items.form_submission_instance_configuration_id WHERE form_submission_instance_dependency_config_items.refernce_form_unique_id = ? AND deleted = 'false'";
        try {
            cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(referenceFormId)});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public boolean hasDependency(String referenceFormId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor =  null;
        String rawQuery =  "SELECT form_submission_instance_configuration.form_submission_instance_configuration_id FROM form_submission_instance_configuration JOIN form_submission_instance_dependency_config_items ON form_submission_instance_configuration.form_submission_instance_configuration_id = form_submission_instance_dependency_config_items.form_submission_instance_configuration_id WHERE form_submission_instance_dependency_config_items.refernce_form_unique_id = ? AND deleted = 'false'";
        try {
            cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(referenceFormId)});
            if (cursor.moveToNext()) {
                // True only when a matching row exists and its configuration id is non-zero; no
                // row gives false.
                return cursor.getLong(0) != 0;

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Trace: item id 8, insert returns 8, so nothing more is written; insert ignored (-1) or a
     * different id returned, so the row with item id 8 is updated with the same values.
     */
    public synchronized void upsertItem(DatabaseWrapper db, FormSubmissionInstanceDependencyConfigItem configItem) {
        ContentValues values = configItem.toContentValues(null);
        long localId = db.insertWithOnConflict("form_submission_instance_dependency_config_items", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (!(localId != -1 && (AppUtils.areEqual(configItem.getFormSubmissionInstanceDependencyConfigItemId(), localId)))) {
            db.update(
                    "form_submission_instance_dependency_config_items",
                    values,
                    "form_submission_instance_dependency_config_item_id = " +
                            configItem.getFormSubmissionInstanceDependencyConfigItemId(),
                    null);
        }
    }

    /**
     * Unlike the other saves in this package, this writes through getDatabase rather than
     * getSharedDatabase.
     */
    public synchronized void saveItem(FormSubmissionInstanceDependencyConfigItem configItem) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        upsertItem(db, configItem);
    }

    public Long getDependencyKey(String referenceFormId) {
        return findConfigIdByReferenceFormId(referenceFormId);
    }
}
