/*
 * Looks up per-field copy settings stored in ignore_fields_for_application_copys, keyed by work
 * spec id and field spec unique id. Rows are told apart by copy_config_type: the parent-copy
 * lookup checks type 1, the child-copy lookup type 2 and the all-copies lookup type -1, while
 * getSqlComputation reads sql_computation whatever the type. save upserts a WorkSpecFieldConfig,
 * and the last four methods only forward to these lookups under other names.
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
import in.dorsanex.effortplus.model.WorkSpecFieldConfig;

public class IgnoredFieldDao {

    private static IgnoredFieldDao instance;

    private Context context;

    private IgnoredFieldDao(final Context context) {
        this.context = context;
    }

    ;

    /**
     * The first Context passed here is the one every later call uses.
     */
    public static IgnoredFieldDao getInstance(final Context context) {
        if (instance == null) {
            instance = new IgnoredFieldDao(context);
        }
        return instance;
    }

    /**
     * True when at least one type-1 row matches the work spec, with keyValue compared to
     * parent_spec_id and the field's unique id; the bind arguments follow the order of the two
     * placeholders. String.valueOf turns a null key into the text "null", so no null bind argument
     * reaches the query.
     */
    public boolean isIgnoredInParentCopy(Long workSpecId, String fieldSpecUniqueId, String keyValue) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean isIgnored = false;
        try {

            String query = "SELECT ignore_fields_for_application_copy_id"
                    + " FROM ignore_fields_for_application_copys"
                    + " WHERE work_spec_id =  " + workSpecId
                    + " AND copy_config_type = 1"
                    + " AND parent_spec_id = ?"
                    + " AND field_spec_unique_id = ?";

            cursor = database.rawQuery(query,
                    new String[]{String.valueOf(keyValue), String.valueOf(fieldSpecUniqueId)});
            if (cursor.getCount() > 0) {
                isIgnored = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isIgnored;
    }

    /**
     * Same lookup as isIgnoredInParentCopy, but for copy_config_type 2; keyValue is still matched
     * against parent_spec_id.
     */
    public boolean isIgnoredInChildCopy(Long workSpecId, String fieldSpecUniqueId, String keyValue) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean isIgnored = false;
        try {

            String query = "SELECT ignore_fields_for_application_copy_id"
                    + " FROM ignore_fields_for_application_copys"
                    + " WHERE work_spec_id =  " + workSpecId
                    + " AND copy_config_type = 2"
                    + " AND parent_spec_id = ?"
                    + " AND field_spec_unique_id = ?";

            cursor = database.rawQuery(query,
                    new String[]{String.valueOf(keyValue), String.valueOf(fieldSpecUniqueId)});
            if (cursor.getCount() > 0) {
                isIgnored = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isIgnored;
    }

    /**
     * Type -1 rows carry no parent spec condition, so only the work spec and the field unique id
     * are matched.
     */
    public boolean isIgnoredInAllCopies(Long workSpecId, String fieldSpecUniqueId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean isIgnored = false;
        try {

            String query = "SELECT ignore_fields_for_application_copy_id"
                    + " FROM ignore_fields_for_application_copys"
                    + " WHERE work_spec_id =  " + workSpecId
                    + " AND copy_config_type = -1"
                    + " AND field_spec_unique_id = ?";

            cursor = database.rawQuery(query, new String[]{String.valueOf(fieldSpecUniqueId)});
            if (cursor.getCount() > 0) {
                isIgnored = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isIgnored;
    }

    /**
     * Returns sql_computation from the first row for this work spec and field, whatever its
     * copy_config_type, or null when no row matches. With several rows, which one comes first is
     * not fixed, since the query has no ORDER BY.
     */
    public String getSqlComputation(Long workSpecId, String fieldSpecUniqueId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String sqlComputation = null;
        try {

            String query = "SELECT sql_computation"
                    + " FROM ignore_fields_for_application_copys"
                    + " WHERE work_spec_id =  " + workSpecId
                    + " AND field_spec_unique_id = ?";

            cursor = database.rawQuery(query, new String[]{String.valueOf(fieldSpecUniqueId)});
            if (cursor.moveToNext()) {
                sqlComputation = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sqlComputation;
    }

    @SuppressLint("LongLogTag" +
            "")
    public synchronized void save(WorkSpecFieldConfig fieldConfig) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = fieldConfig.toContentValues(null);
        long rowId = database.insertWithOnConflict(
                "ignore_fields_for_application_copys",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        if (rowId == -1 || (fieldConfig.getLocalId() != null && !AppUtils.areEqual(fieldConfig.getLocalId(), rowId))) {
            //This means, there is already a record existing with the same local_id, and we need to update it.
            database.update(
                    "ignore_fields_for_application_copys",
                    values,
                    "ignore_fields_for_application_copy_id"
                            + " = " + fieldConfig.getLocalId(),
                    null
            );
        }
    }

    public String getDefaultValue(Long workSpecId, String fieldSpecUniqueId) {
        return getSqlComputation(workSpecId, fieldSpecUniqueId);
    }

    public boolean isIgnoredForParent(Long workSpecId, String fieldSpecUniqueId, String keyValue) {
        return isIgnoredInParentCopy(workSpecId, fieldSpecUniqueId, keyValue);
    }

    public boolean isIgnoredForChild(Long workSpecId, String fieldSpecUniqueId, String keyValue) {
        return isIgnoredInChildCopy(workSpecId, fieldSpecUniqueId, keyValue);
    }

    public boolean isIgnoredOnSave(Long workSpecId, String fieldSpecUniqueId) {
        return isIgnoredInAllCopies(workSpecId, fieldSpecUniqueId);
    }
}
