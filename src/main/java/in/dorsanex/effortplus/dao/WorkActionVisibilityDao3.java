/*
 * Stores work action visibility configurations in work_action_visibility_configuration and checks
 * whether rows exist by work spec id, local _id or remote_id. save uses those checks to pick an
 * update by local id, an update by remote id, or an insert. It writes through the shared database,
 * while the checks read through getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionVisibilityConfigurations;

public class WorkActionVisibilityDao3 {

    /**
     * Lazily created shared instance holding the context of the first getInstance call.
     */
    private static WorkActionVisibilityDao3 instance;
    private Context context;

    private WorkActionVisibilityDao3(Context context) {
        this.context = context;
    }

    public static WorkActionVisibilityDao3 getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilityDao3(context);
        }
        return instance;
    }

    /**
     * True when any configuration has this work spec id. The id is spliced into the SQL as a
     * number, and COUNT yields one row, so the loop runs once.
     */
    public boolean existsForWorkSpec(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM work_action_visibility_configuration" +
                            " WHERE work_spec_id" +
                            " = " + workSpecId,
                    null);
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0L) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The local id is looked up against the _id column and the remote id against remote_id. The
     * local id is checked first, and an insert writes the new row id back as the local id. An
     * insert failure returns -1, and that value is stored.
     */
    public synchronized void save(WorkActionVisibilityConfigurations workActionVisibility) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The Long is checked for null before it is unboxed into existsById's long parameter,
        // where a null would throw.
        if (workActionVisibility.getLocalId() != null && existsById(workActionVisibility.getLocalId())) {
            db.update("work_action_visibility_configuration", workActionVisibility.toContentValues(null),
                    "_id = " + workActionVisibility.getLocalId(), null);
        } else if (workActionVisibility.getRemoteId() != null && existsByRemoteId(workActionVisibility.getRemoteId())) {
            // Matches remote_id against a bound string, so every row sharing that remote id is
            // updated.
            db.update("work_action_visibility_configuration", workActionVisibility.toContentValues(null),
                    "remote_id = ?", new String[]{String.valueOf(workActionVisibility.getRemoteId())});
        } else {
            // insert returns a primitive long, which is boxed into a Long here before setLocalId.
            Long id = db.insert("work_action_visibility_configuration", null,
                    workActionVisibility.toContentValues(null));
            workActionVisibility.setLocalId(id);
        }
    }

    /**
     * The remote id is bound as text, unlike existsById and existsForWorkSpec, which splice the
     * number into the SQL.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM work_action_visibility_configuration" +
                            " WHERE remote_id = ?",
                    new String[]{String.valueOf(remoteId)});
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0L) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The same COUNT check against the local _id; the result is true once one row matches.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM work_action_visibility_configuration" +
                            " WHERE _id" +
                            " = " + id,
                    null);
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0L) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
