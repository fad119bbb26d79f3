/*
 * Stores and reads per-section auto-fill settings in the form_auto_fill_section_configuration
 * table. Rows are keyed by a work form auto-fill id plus a section spec unique id, and deletion
 * also matches a source action spec id. One lazily created instance keeps the first Context passed
 * to getInstance and fetches DatabaseManager on every call. Writes go through the shared database
 * handle and reads through getDatabase. Every read closes its cursor in a finally block, so
 * callers receive only values or model objects, and getSpec simply forwards to
 * getSectionConfiguration.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormAutoFillSectionDao {
    private Context context;
    private static FormAutoFillSectionDao instance;

    private FormAutoFillSectionDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is built on the first call and kept, so the Context passed to any later call is
     * ignored.
     */
    public static FormAutoFillSectionDao getInstance(Context context) {
        if (instance == null)
            instance = new FormAutoFillSectionDao(context);

        return instance;
    }

    /**
     * Removes every section row for the auto-fill id and returns the row count SQLite reports as
     * deleted. The id is concatenated into the clause, so a null id becomes
     * "work_form_auto_fill_id = null", which matches no row.
     */
    public int deleteByWorkFormAutoFillId(Long workFormAutoFillId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        return databaseManager.getSharedDatabase().delete("form_auto_fill_section_configuration", "work_form_auto_fill_id = " + workFormAutoFillId, null);
    }

    /**
     * Only the section unique id is bound as an argument; the auto-fill id and source action id
     * are concatenated. A row is removed only when all three match.
     */
    public void deleteSectionConfiguration(WorkFormAutoFillSpec workFormAutoFillSpec) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        databaseManager.getSharedDatabase().delete("form_auto_fill_section_configuration",
                "section_spec_unique_id = ? AND work_form_auto_fill_id = " + workFormAutoFillSpec.getWorkFormAutoFillId()
                        + " AND source_action_spec_id = " + workFormAutoFillSpec.getSourceActionSpecId(),
                new String[]{String.valueOf(workFormAutoFillSpec.getSectionSpecUniqueId())});
    }

    /**
     * Returns null when no row matches; if several rows match, only the first is loaded.
     */
    public WorkFormAutoFillSpec getSectionConfiguration(long workFormAutoFillId, String sectionSpecId) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        WorkFormAutoFillSpec workFormAutoFillSpec = null;
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().query("form_auto_fill_section_configuration", EffortProvider.FormAutoFillSectionConfigurations.ALL_COLUMNS,
                    "work_form_auto_fill_id = ? AND section_spec_unique_id = ?", new String[]{workFormAutoFillId + "", sectionSpecId}, null, null, null);

            if (cursor.moveToNext()) {
                workFormAutoFillSpec = new WorkFormAutoFillSpec();
                workFormAutoFillSpec.loadFromCursor(cursor);
            }
            return workFormAutoFillSpec;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the add_section_instance text for the auto-fill id. The loop body returns on its first
     * pass, so only the first row decides: false when it holds "true" in any letter case, and true
     * when there is no row or its text is anything else.
     */
    public boolean canAddSectionInstance(Long workFormAutoFillId) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().rawQuery(
                    "SELECT add_section_instance FROM form_auto_fill_section_configuration WHERE work_form_auto_fill_id = '"
                            + workFormAutoFillId + "'", null);
            while (cursor.moveToNext() && cursor.getString(0).equalsIgnoreCase("true"))
                return false;
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Applies the same first-row rule as canAddSectionInstance to the delete_section_instance
     * column.
     */
    public boolean canDeleteSectionInstance(Long workFormAutoFillId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().rawQuery(
                    "SELECT delete_section_instance FROM form_auto_fill_section_configuration WHERE work_form_auto_fill_id = '"
                            + workFormAutoFillId + "'", null);
            while (cursor.moveToNext() && cursor.getString(0).equalsIgnoreCase("true"))
                return false;
            return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * COUNT(*) always yields one row, so count is set whenever the query runs; any count of one or
     * more gives true.
     */
    public boolean hasSectionConfiguration(String sectionSpecId, Long workFormAutoFillId) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;
        int count = 0;


        try {
            cursor = databaseManager.getDatabase().rawQuery(
                    "SELECT COUNT(*) FROM form_auto_fill_section_configuration WHERE section_spec_unique_id = ? AND work_form_auto_fill_id = '"
                            + workFormAutoFillId + "'", new String[]{String.valueOf(sectionSpecId)});
            if (cursor.moveToNext())
                count = cursor.getInt(0);

            return count > 0 ? true : false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Works as insert-or-update. With CONFLICT_IGNORE, insertWithOnConflict returns -1 when a
     * constraint blocks the row, and the existing row carrying the spec's configuration id is then
     * overwritten with the same values.
     */
    public synchronized void saveSectionConfiguration(WorkFormAutoFillSpec workFormAutoFillSpec) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cv = workFormAutoFillSpec.toContentValues(null);
        long id = db.insertWithOnConflict("form_auto_fill_section_configuration", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            // A fresh insert can land on a different _id than the spec carries. For example, a
            // spec id of 5 and a new row 12 means the values are also written over row 5.
            if (!AppUtils.isEqual(workFormAutoFillSpec.getFormAutoFillSectionConfigurationId(), id)) {
                db.update("form_auto_fill_section_configuration", cv, "_id = " + workFormAutoFillSpec.getFormAutoFillSectionConfigurationId(), null);
            }
        } else {
            db.update("form_auto_fill_section_configuration", cv, "_id = " + workFormAutoFillSpec.getFormAutoFillSectionConfigurationId(), null);
        }
    }

    public WorkFormAutoFillSpec getSpec(long workFormAutoFillId, String sectionSpecId) {
        return getSectionConfiguration(workFormAutoFillId, sectionSpecId);
    }
}
