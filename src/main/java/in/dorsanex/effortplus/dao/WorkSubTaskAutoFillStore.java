/*
 * Keeps the auto-fill configurations that link a parent work spec to a subtask work spec in
 * work_to_subTask_autoFill_configuration, through a lazily created singleton. Rows have a local
 * _id and a remote_id: deletion and existsByRemoteId use remote_id, while save() and existsById
 * use _id. getConfigurations reads every configuration for one parent and subtask pair.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;

import java.util.ArrayList;

public class WorkSubTaskAutoFillStore {
    private static WorkSubTaskAutoFillStore instance;
    private Context context;

    private WorkSubTaskAutoFillStore(Context context) {
        this.context = context;
    }

    /**
     * Stores only the first context it receives.
     */
    public static WorkSubTaskAutoFillStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSubTaskAutoFillStore(context);
        }

        return instance;
    }

    /**
     * Deletes all rows with the given remote id. It is synchronized together with save() on the
     * same instance.
     */
    public synchronized void deleteByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String sql = "DELETE FROM work_to_subTask_autoFill_configuration WHERE remote_id = " + remoteId;
        db.execSql(sql);
    }

    /**
     * Returns null when the pair has no configurations. A null subTaskId turns the filter into "=
     * null", which is never true in SQL, so nothing is found.
     */
    public ArrayList<WorkToSubTaskAutoFillConfiguration> getConfigurations(Long parentWorkSpecId, Long subTaskId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<WorkToSubTaskAutoFillConfiguration> configurationArrayList = null;
        try {
            String sql = "SELECT * "
                    + " FROM work_to_subTask_autoFill_configuration"
                    + " WHERE " +
                    "parent_work_spec_id" + " = " + "'" + parentWorkSpecId + "'"
                    + " AND subtask_work_spec_id = " + subTaskId;

            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                configurationArrayList = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkToSubTaskAutoFillConfiguration configuration = new WorkToSubTaskAutoFillConfiguration();
                configuration.readFromCursor(cursor);
                configurationArrayList.add(configuration);
            }
        } catch (Throwable e) {
            // errors are passed on to the caller
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return configurationArrayList;
    }

    public synchronized void save(WorkToSubTaskAutoFillConfiguration configuration) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        // Updates when the object has a local id that still exists. Otherwise it inserts and
        // copies the new _id back, so a stale local id leads to a fresh row with a new id.
        if (configuration.getLocalId() != null && existsById(configuration.getLocalId())) {
            db.update("work_to_subTask_autoFill_configuration", configuration.toContentValues(null), "_id = "
                    + configuration.getLocalId(), null);
        } else {
            long localId = db.insert("work_to_subTask_autoFill_configuration", null, configuration.toContentValues(null));
            configuration.setLocalId(localId);
        }
    }

    public boolean existsById(long workToSubTaskAutoFillConfigId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        long count = 0;

        try {
            // COUNT always returns one row, so getLong(0) is safe to read even when the id is
            // absent.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_to_subTask_autoFill_configuration WHERE _id = " + workToSubTaskAutoFillConfigId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Same count check as existsById, but matched on remote_id. More than one row with the same
     * remote id still gives true.
     */
    public boolean existsByRemoteId(long workToSubTaskAutoFillConfigId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        long count = 0;

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_to_subTask_autoFill_configuration WHERE remote_id = " + workToSubTaskAutoFillConfigId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }
}
