/*
 * Reads, inserts and deletes rows of form_auto_fill_section_fields_configuration, each mapped to a
 * WorkFormAutoFillSpec2. Deletes select rows by work_form_auto_fill_id, either on a
 * caller-supplied database wrapper or on the shared database. save first tries an insert that
 * ignores conflicts and falls back to updating the row with the object's local id.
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
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormAutoFillFieldDao {

    private Context context;
    private static FormAutoFillFieldDao instance;

    private FormAutoFillFieldDao(Context context) {
        this.context = context;
    }

    public static FormAutoFillFieldDao getInstance(Context context) {
        if (instance == null)
            instance = new FormAutoFillFieldDao(context);
        return instance;
    }

    /**
     * Works on the wrapper passed in, not on the shared database, and deletes every field row of
     * that auto-fill configuration.
     */
    public void deleteByAutoFillConfiguration(WorkFormAutoFillSpec autoFillConfiguration, DatabaseWrapper database) {
        String whereClause = "work_form_auto_fill_id = " + autoFillConfiguration.getWorkFormAutoFillId();
        database.delete("form_auto_fill_section_fields_configuration", whereClause, null);
    }

    /**
     * Returns the number of rows deleted, 0 when none matched.
     */
    public int deleteByConfigurationId(Long configurationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String whereClause = "work_form_auto_fill_id = " + configurationId;
        return db.delete("form_auto_fill_section_fields_configuration", whereClause, null);
    }

    /**
     * Matches on form_auto_fill_section_configuration_id and the field's unique id. The first
     * matching row is read into a new object, and the method returns null when none match.
     */
    public WorkFormAutoFillSpec2 findByConfigurationAndField(Long configurationId, String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkFormAutoFillSpec2 fieldConfiguration = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_auto_fill_section_fields_configuration", EffortProvider.FormAutoFillSectionFieldColumns.PROJECTION, "form_auto_fill_section_configuration_id = ? AND field_spec_unique_id = ?", new String[]{"" + configurationId, fieldSpecUniqueId}, null, null, null);
            if (cursor.moveToNext()) {
                fieldConfiguration = new WorkFormAutoFillSpec2();
                fieldConfiguration.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldConfiguration;
    }

    /**
     * insertWithOnConflict returns -1 when the insert is ignored on a conflict. The method returns
     * early when a new row was inserted and the object had no local id or that id equals the new
     * row id. Otherwise it updates the row with _id equal to the local id. For example, local id 8
     * whose insert is ignored leads to an update of _id = 8.
     */
    public synchronized void save(WorkFormAutoFillSpec2 fieldConfig) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = fieldConfig.toContentValues(null);
        long rowId = db.insertWithOnConflict("form_auto_fill_section_fields_configuration", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        String whereClause = null;
        if (rowId != -1L && (fieldConfig.getLocalId() == null || AppUtils.isEqual(fieldConfig.getLocalId(), rowId))) {
            return;
        }
        whereClause = "_id = " + fieldConfig.getLocalId();
        db.update("form_auto_fill_section_fields_configuration", contentValues, whereClause, null);
    }

    /**
     * Alias of findByConfigurationAndField.
     */
    public WorkFormAutoFillSpec2 getField(Long configurationId, String fieldSpecUniqueId) {
        return findByConfigurationAndField(configurationId, fieldSpecUniqueId);
    }
}
