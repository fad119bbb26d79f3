/*
 * Looks up and stores rows of form_submission_instance_configuration, where every lookup matches
 * only rows whose deleted column holds the text 'false'. Each lookup filters on one key column
 * (close_form_unique_id, form_unique_instance_unique_id or the configuration id), reads the first
 * matching row and closes its cursor in finally; no match gives 0, false or null. Writes go
 * through saveWith, an insert ignored on conflict followed by an update by configuration id, and
 * save supplies the database from DatabaseManager. The last five public methods forward to the
 * lookups under other names.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSubmissionInstanceConfiguration;

public class FormSubmissionInstanceConfigDao {
    private static FormSubmissionInstanceConfigDao instance;
    private Context context;

    /**
     * The constructor is public, so callers can build instances apart from the one getInstance
     * keeps.
     */
    public FormSubmissionInstanceConfigDao(Context context) {
        this.context = context;
    }

    public static FormSubmissionInstanceConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormSubmissionInstanceConfigDao(context);
        }
        return instance;
    }

    /**
     * Returns the configuration id of the first non-deleted row whose close_form_unique_id
     * matches, or 0 when none matches.
     */
    public long getIdByCloseFormUniqueId(String closeFormUniqueId) {
        long id = 0;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_submission_instance_configuration_id FROM form_submission_instance_configuration WHERE close_form_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(closeFormUniqueId)});
            if (!cursor.moveToNext()) {
                return 0;
            }
            id = cursor.getLong(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return id;
    }

    /**
     * Same as the lookup above but keyed on form_unique_instance_unique_id; 0 when no row matches.
     */
    public long getIdByInstanceUniqueId(String uniqueId) {
        long id = 0;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_submission_instance_configuration_id FROM form_submission_instance_configuration WHERE form_unique_instance_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(uniqueId)});
            if (!cursor.moveToNext()) {
                return 0;
            }
            id = cursor.getLong(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the failure_message of the non-deleted row with this configuration id, or null when
     * there is no such row or the message is null.
     */
    public String getFailureMessage(Long id) {
        String failureMessage = null;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            // The id is joined into the SQL text between quotes rather than bound as an argument,
            // so a null id becomes the text 'null'.
            cursor = db.rawQuery("SELECT failure_message FROM form_submission_instance_configuration WHERE form_submission_instance_configuration_id = '" +
                    id + "' AND deleted = 'false'", null);
            if (!cursor.moveToNext()) {
                return null;
            }
            failureMessage = cursor.getString(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return failureMessage;
    }

    /**
     * Maps a close_form_unique_id to the form_unique_instance_unique_id stored on the same row, or
     * null when no row matches.
     */
    public String getInstanceUniqueId(String uniqueId) {
        String instanceUniqueId = null;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_unique_instance_unique_id FROM form_submission_instance_configuration WHERE close_form_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(uniqueId)});
            if (!cursor.moveToNext()) {
                return null;
            }
            instanceUniqueId = cursor.getString(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return instanceUniqueId;
    }

    /**
     * True only when a matching non-deleted row exists and its id is not 0, so a row stored with
     * id 0 reads as absent, just as getIdByCloseFormUniqueId returning 0 does.
     */
    public boolean existsByCloseFormUniqueId(String closeFormUniqueId) {
        long id = 0;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_submission_instance_configuration_id FROM form_submission_instance_configuration WHERE close_form_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(closeFormUniqueId)});
            if (!cursor.moveToNext()) {
                return false;
            }
            id = cursor.getLong(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return id != 0;
    }

    /**
     * Same test as existsByCloseFormUniqueId, keyed on form_unique_instance_unique_id.
     */
    public boolean existsByInstanceUniqueId(String uniqueId) {
        long id = 0;

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_submission_instance_configuration_id FROM form_submission_instance_configuration WHERE form_unique_instance_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(uniqueId)});
            if (!cursor.moveToNext()) {
                return false;
            }
            id = cursor.getLong(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return id != 0;
    }

    /**
     * True only when self_check holds the text true in any letter case, such as TRUE; any other
     * text, or no matching row, gives false.
     */
    public boolean isSelfCheck(String uniqueInstanceUniqueId) {

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT self_check FROM form_submission_instance_configuration WHERE form_unique_instance_unique_id = ? AND deleted = 'false'",
                    new String[]{String.valueOf(uniqueInstanceUniqueId)});
            if (!cursor.moveToNext()) {
                return false;
            }

            return cursor.getString(0).equalsIgnoreCase("true") ? true : false;
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts the configuration, then, when the insert was ignored (-1) or AppUtils.areEqual
     * reports the returned row id differs from configuration.getId(), rewrites the row whose
     * form_submission_instance_configuration_id equals getId(). Example: a configuration with id
     * 30 that already exists gets -1 from the insert and row 30 is updated in place.
     */
    public synchronized void saveWith(DatabaseWrapper db, FormSubmissionInstanceConfiguration configuration) {
        ContentValues cv = configuration.toContentValues(null);

        long id = db.insertWithOnConflict("form_submission_instance_configuration", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || !AppUtils.areEqual(configuration.getId(), id)) {
            db.update("form_submission_instance_configuration", cv, "form_submission_instance_configuration_id = " + configuration.getId(), null);
        }
    }

    /**
     * Both save and saveWith lock this instance; Java monitors are reentrant, so the nested call
     * to saveWith proceeds on the lock already held.
     */
    public synchronized void save(FormSubmissionInstanceConfiguration configuration) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        saveWith(db, configuration);
    }

    /**
     * Same result as getIdByInstanceUniqueId: 0 when no row matches.
     */
    public long getConfigKey(String uniqueId) {
        return getIdByInstanceUniqueId(uniqueId);
    }

    /**
     * Same result as getIdByCloseFormUniqueId: 0 when no row matches.
     */
    public long getLinkedConfigKey(String closeFormUniqueId) {
        return getIdByCloseFormUniqueId(closeFormUniqueId);
    }

    /**
     * Returns the instance unique id linked to a close form id, or null.
     */
    public String getLinkedUniqueId(String closeFormUniqueId) {
        return getInstanceUniqueId(closeFormUniqueId);
    }

    /**
     * Returns the self_check flag unchanged.
     */
    public boolean isInstanceOpen(String uniqueInstanceUniqueId) {
        return isSelfCheck(uniqueInstanceUniqueId);
    }

    /**
     * Returns the row's failure_message, or null.
     */
    public String getAlertMessage(Long id) {
        return getFailureMessage(id);
    }
}
