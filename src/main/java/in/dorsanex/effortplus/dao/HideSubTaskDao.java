/*
 * Reads and writes rows of hide_add_sub_task_configuration, where each row links a parent work
 * spec id and a sub-task spec id to an action spec id. Each method fetches the database from
 * DatabaseManager on every call. Reads use the default database and save writes through the shared
 * one. WHERE clauses are built by concatenating the given ids, so a null Long becomes the text
 * null, and a comparison such as = null matches no row. save relies on existsById to choose
 * between an update and an insert.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HideSubTaskConfig;

import java.util.ArrayList;
import java.util.List;

public class HideSubTaskDao {
    private Context context;

    private static HideSubTaskDao instance;

    private HideSubTaskDao(Context context) {
        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the life of the process, and contexts
     * passed on later calls are ignored.
     */
    public static HideSubTaskDao getInstance(Context context) {
        if (instance == null) instance = new HideSubTaskDao(context);
        return instance;
    }

    /**
     * The argument is pasted verbatim into the IN list, so it must already be comma-separated ids;
     * for example "4,7" deletes every row whose parent is 4 or 7. A null or empty argument returns
     * before any SQL runs.
     */
    public void deleteByParentIds(String parentWorkSpecIds) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        if (TextUtils.isEmpty(parentWorkSpecIds)) return;
        database.execSql("DELETE FROM hide_add_sub_task_configuration WHERE parent_work_spec_id IN(" + parentWorkSpecIds + " )");
    }

    /**
     * Collects action_spec_id from every row that matches both the parent and the sub-task, and
     * returns an empty list when none match.
     */
    public List<Long> getActionSpecIdsForSubTask(Long parentSpecId, Long subTaskSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        List<Long> actionSpecIds = new ArrayList<>();
        Cursor entityCursor = null;
        try {
            entityCursor = database.query("hide_add_sub_task_configuration",
                    new String[]{"action_spec_id"},
                    "parent_work_spec_id = " + parentSpecId + " AND work_process_sub_task_specId = " + subTaskSpecId,
                    null, null, null, null);
            // Column 0 is the only projected column, action_spec_id.
            while (entityCursor.moveToNext()) {
                actionSpecIds.add(entityCursor.getLong(0));
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return actionSpecIds;
    }

    /**
     * Same as getActionSpecIdsForSubTask but filters on the parent alone, so rows from all of its
     * sub-tasks are included and repeated action ids stay in the list.
     */
    public List<Long> getActionSpecIdsForParent(Long parentSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        List<Long> actionSpecIds = new ArrayList<>();
        Cursor entityCursor = null;
        try {
            entityCursor = database.query("hide_add_sub_task_configuration",
                    new String[]{"action_spec_id"},
                    "parent_work_spec_id = " + parentSpecId,
                    null, null, null, null);
            while (entityCursor.moveToNext()) {
                actionSpecIds.add(entityCursor.getLong(0));
            }
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return actionSpecIds;
    }

    public boolean existsById(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor entityCursor = null;
        boolean count = false;

        try {
            // COUNT returns exactly one row even when nothing matches, which is why the following
            // moveToNext result is not checked.
            entityCursor = database.rawQuery("SELECT COUNT(_id) AS count FROM hide_add_sub_task_configuration WHERE _id = " + id, null);
            entityCursor.moveToNext();
            long value = entityCursor.getLong(0);
            count = value > 0;
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return count;
    }

    public boolean existsForParentAndSubTask(Long parentSpecId, Long subTaskSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor entityCursor = null;
        boolean count = false;

        try {
            // The parent and sub-task pair is checked the same way as existsById, and the method
            // is true as soon as at least one row holds that pair.
            entityCursor = database.rawQuery("SELECT COUNT(_id) AS count FROM hide_add_sub_task_configuration WHERE parent_work_spec_id = " + parentSpecId + " AND work_process_sub_task_specId = " + subTaskSpecId, null);
            entityCursor.moveToNext();
            long value = entityCursor.getLong(0);
            count = value > 0;
        } finally {
            if (entityCursor != null) {
                entityCursor.close();
            }
        }
        return count;
    }

    // updates an existing configuration, otherwise inserts it and stores the new id
    public synchronized void save(HideSubTaskConfig configuration) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        // A null id, or an id with no row in the table, falls through to the insert.
        if (configuration.getId() != null && existsById(configuration.getId())) {
            database.update("hide_add_sub_task_configuration", configuration.toContentValues(null),
                    "_id = " + configuration.getId(), null);
            return;
        }
        Long newId = database.insert("hide_add_sub_task_configuration", null, configuration.toContentValues(null));
        // The new row id is written back, so saving the same object again takes the update branch.
        configuration.setId(newId);
    }
}
