/*
 * Reads and writes rows of the form_submission_instance_status table through the database handles
 * that DatabaseManager provides, keyed by status id, client side id, configuration id and employee
 * id. The existence checks feed saveStatusWith, which picks an update by status id, then an update
 * by client side id, and otherwise an insert, in that order. Three lookups treat the row with the
 * highest client_side_id as the latest one for a configuration. Most ids are spliced into the SQL
 * text, so a null id becomes the literal null, and in SQL a comparison with = against null matches
 * no row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSubmissionInstanceStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for FormSubmissionInstanceStatus records.
 */
public class FormSubmissionStatusDao {

    /**
     * Lazily created shared instance; getInstance keeps the context of its first call and ignores
     * later ones, while the public constructor still allows separate instances.
     */
    private static FormSubmissionStatusDao instance;

    private Context context;

    public FormSubmissionStatusDao(Context context) {
        this.context = context;
    }

    public static FormSubmissionStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormSubmissionStatusDao(context);
        }
        return instance;
    }

    /**
     * Any matching row makes the result true: getLong returns a primitive long, so configId
     * becomes non-null once a row is read, whatever the column holds, and the loop just keeps the
     * last row's value. With a null clientSideId the WHERE becomes "client_side_id = null" and the
     * result is false.
     */
    public Boolean existsByClientSideId(Long clientSideId) {
        Long configId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT form_submission_instance_configuration_id FROM form_submission_instance_status" +
                            " WHERE client_side_id = " + clientSideId,
                    null);
            while (cursor.moveToNext()) {
                configId = cursor.getLong(0);
            }
            if (configId != null) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as existsByClientSideId, keyed on form_submission_instance_status_id; the
     * result is true as soon as one row is read.
     */
    public Boolean existsByStatusId(Long statusId) {
        Long configId = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT form_submission_instance_configuration_id FROM form_submission_instance_status" +
                            " WHERE form_submission_instance_status_id = " + statusId,
                    null);
            while (cursor.moveToNext()) {
                configId = cursor.getLong(0);
            }
            if (configId != null) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the most recent active status (status = 1) for the given configuration, or null.
     */
    public FormSubmissionInstanceStatus findActiveByConfigurationId(DatabaseWrapper db, Long configId) {
        FormSubmissionInstanceStatus instanceStatus = null;
        Cursor cursor = null;
        try {
            // Ordering by client_side_id descending with limit "1" keeps only the active row with
            // the highest client side id; for example, active rows with client side ids 4 and 9
            // yield the row with 9. The query runs on the caller's db rather than on one taken
            // from DatabaseManager.
            cursor = db.query("form_submission_instance_status",
                    EffortProvider.FormSubmissionInstanceStatuses.ALL_COLUMNS,
                    "form_submission_instance_configuration_id = " + configId + " AND status = 1",
                    null, null, null, "client_side_id DESC ", "1");
            if (cursor.moveToNext()) {
                instanceStatus = new FormSubmissionInstanceStatus();
                instanceStatus.populateFromCursor(cursor);
            }
            return instanceStatus;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike findActiveByConfigurationId, this ignores status: it returns the status id of the row
     * with the highest client_side_id for the configuration, or null when there are no rows, and
     * the loop returns on its first row.
     */
    public Long findLatestStatusId(Long configId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT form_submission_instance_status_id" +
                            " FROM form_submission_instance_status"
                            + " WHERE form_submission_instance_configuration_id = " + configId
                            + " ORDER BY client_side_id DESC LIMIT 1",
                    null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the unique instance form ids without a close form as a comma-separated list, or null if there are none.
     */
    public String getUnclosedFormIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            cursor = db.rawQuery("SELECT unique_instance_form_id" +
                            " FROM form_submission_instance_status" +
                            " WHERE close_form_id IS NULL",
                    null);
            // There is no DISTINCT, so rows that share a unique_instance_form_id each add it: ids
            // 5, 9 and 5 join to "5,9,5".
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            // An empty result returns null rather than an empty string.
            if (ids.size() > 0) {
                return TextUtils.join(",", ids);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns rows whose client_modified_time is greater than tsp, in table order. tsp is bound as
     * a string argument, and a null tsp becomes the text "null". When nothing matches, the result
     * is an empty list, not null.
     */
    public ArrayList<FormSubmissionInstanceStatus> getModifiedSince(String tsp) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<FormSubmissionInstanceStatus> instances = new ArrayList<FormSubmissionInstanceStatus>();
        try {
            cursor = db.query(
                    "form_submission_instance_status",
                    EffortProvider.FormSubmissionInstanceStatuses.ALL_COLUMNS,
                    "client_modified_time > ?",
                    new String[]{String.valueOf(tsp)}, null, null, null);
            while (cursor.moveToNext()) {
                FormSubmissionInstanceStatus instance = new FormSubmissionInstanceStatus();
                instance.populateFromCursor(cursor);
                instances.add(instance);
            }
            return instances;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks only at the employee's latest row for the configuration. With rows of client side ids
     * 3 (status 1) and 7 (status 0), the latest is 7, so the result is false. No row, or any
     * status other than 1, also gives false.
     */
    public boolean isActiveForEmployee(Long configId, Long empId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long status = null;
        try {
            cursor = db.rawQuery(
                    "SELECT status FROM form_submission_instance_status" +
                            " WHERE form_submission_instance_configuration_id = " + configId +
                            " AND emp_id = " + empId +
                            " ORDER BY client_side_id DESC LIMIT 1",
                    null);
            if (cursor.moveToNext()) {
                status = cursor.getLong(0);
            }
            // The null check has to come first, because status == 1L unboxes the Long and would
            // throw on null.
            if (status != null && status == 1L) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates the row matching the status id or the client side id, otherwise inserts a new row.
     */
    public synchronized void saveStatusWith(DatabaseWrapper db, FormSubmissionInstanceStatus instanceStatus) {
        // The values are built once and reused by whichever of the three writes runs.
        ContentValues values = instanceStatus.toContentValues(null);
        // The existence checks run their own queries through DatabaseManager's getDatabase rather
        // than through db. The status id is tried before the client side id, so an object carrying
        // both ids that match rows is updated by status id.
        if (instanceStatus.getFormSubmissionInstanceStatusId() != null && existsByStatusId(instanceStatus.getFormSubmissionInstanceStatusId())) {
            db.update("form_submission_instance_status", values, "form_submission_instance_status_id"
                    + " = " + instanceStatus.getFormSubmissionInstanceStatusId(), null);
        } else if (instanceStatus.getClientSideId() != null && existsByClientSideId(instanceStatus.getClientSideId())) {
            db.update("form_submission_instance_status", values, "client_side_id"
                    + " = " + instanceStatus.getClientSideId(), null);
        } else {
            // This branch is reached when neither id is set or neither one matches a row.
            db.insert("form_submission_instance_status", null, values);
        }
    }

    /**
     * Writes go to DatabaseManager's shared database. saveStatus and saveStatusWith both lock this
     * instance, so saves made through the same instance run one at a time.
     */
    public synchronized void saveStatus(FormSubmissionInstanceStatus instanceStatus) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        saveStatusWith(db, instanceStatus);
    }

    /**
     * Gives the same answer as isActiveForEmployee: true only when the employee's latest row for
     * the configuration has status 1.
     */
    public boolean hasSubmission(Long configId, Long empId) {
        return isActiveForEmployee(configId, empId);
    }
}
