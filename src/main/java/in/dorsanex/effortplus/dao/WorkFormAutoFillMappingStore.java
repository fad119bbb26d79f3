/*
 * Stores the field mappings that belong to a form auto-fill configuration, in
 * work_form_auto_fill_field_mapping_specs, through a lazily created singleton. Mappings are
 * grouped by form_auto_fill_id: callers delete, list or look up one mapping within that group.
 * existsForFieldSpec checks whether a field unique id appears on either side of any mapping.
 * save() inserts, and on conflict updates by the mapping's id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpecDto;

import java.util.ArrayList;

public class WorkFormAutoFillMappingStore {
    private static WorkFormAutoFillMappingStore instance;
    private Context context;

    private WorkFormAutoFillMappingStore(Context context) {
        this.context = context;
    }

    /**
     * Retains only the first context supplied.
     */
    public static WorkFormAutoFillMappingStore getInstance(final Context context) {
        if (instance == null) {
            instance = new WorkFormAutoFillMappingStore(context);
        }

        return instance;
    }

    /**
     * Uses the shared database; the overload below lets a caller supply its own DatabaseWrapper
     * instead.
     */
    public void deleteByFormAutoFillId(long workFormAutoFillId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByFormAutoFillId(workFormAutoFillId, db);
    }

    /**
     * Removes every mapping of the given auto-fill id in one statement. Zero matches is not an
     * error.
     */
    public void deleteByFormAutoFillId(long workFormAutoFillId, DatabaseWrapper db) {
        db.delete("work_form_auto_fill_field_mapping_specs", "form_auto_fill_id = " + workFormAutoFillId, null);
    }

    /**
     * Looks up the single mapping for an auto-fill id and a form field unique id. The long is
     * turned into text by concatenating it with "", so id 12 binds as "12". Returns null when
     * nothing matches.
     */
    public WorkFormAutoFillFieldMappingSpecDto getMapping(long workFormAutoFillId, String formFieldUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        WorkFormAutoFillFieldMappingSpecDto mapping = null;

        try {
            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS, "form_auto_fill_id = ? AND " +
                    "form_field_spec_unique_id = ?", new String[]{workFormAutoFillId + "", formFieldUniqueId}, null, null, null);

            if (cursor.moveToNext()) {
                mapping = new WorkFormAutoFillFieldMappingSpecDto();
                mapping.load(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mapping;
    }

    /**
     * Returns null, not an empty list, when the auto-fill id has no mappings. The list is sized
     * exactly to the row count otherwise.
     */
    public ArrayList<WorkFormAutoFillFieldMappingSpecDto> getMappings(long workFormAutoFillId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        ArrayList<WorkFormAutoFillFieldMappingSpecDto> mappings = null;

        try {
            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS, "form_auto_fill_id = " + workFormAutoFillId, null, null, null, null);

            if (cursor.getCount() > 0) {
                mappings = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkFormAutoFillFieldMappingSpecDto mapping = new WorkFormAutoFillFieldMappingSpecDto();
                mapping.load(cursor);
                mappings.add(mapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mappings;
    }

    /**
     * True when the id appears as either the work-side or the form-side field id of any mapping,
     * in any auto-fill configuration.
     */
    public boolean existsForFieldSpec(String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS, "work_field_spec_unique_id = ? " +
                                      "OR form_field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId), String.valueOf(fieldSpecUniqueId)}, null, null, null);

            if (cursor.getCount() > 0) {
                return true;
            }

            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Synchronized so the insert and the fallback update of one save do not interleave with
     * another save.
     */
    public synchronized void save(WorkFormAutoFillFieldMappingSpecDto autoFillFieldMapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = autoFillFieldMapping.toContentValues(null);
        long rowId = db.insertWithOnConflict("work_form_auto_fill_field_mapping_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // The update targets _id = getId(). A mapping with a null id whose insert is ignored
        // therefore matches no row.
        if (rowId == -1 || (autoFillFieldMapping.getId() != null && !AppUtils.areEqual(autoFillFieldMapping.getId(), rowId))) {
            db.update("work_form_auto_fill_field_mapping_specs", values, "_id = " +
                    autoFillFieldMapping.getId(), null);
        }
    }
}
