/*
 * Reads, deletes and upserts auto-fill field mappings in the
 * job_form_auto_fill_field_mapping_specs table. Rows are always filtered by form_auto_fill_id, and
 * single lookups also filter by field_spec_unique_id. One lazily created instance is shared, and
 * each method fetches its database from DatabaseManager on every call: reads use getDatabase,
 * while delete and save use getSharedDatabase. Rows become JobFormAutoFillFieldMapping objects
 * through the model's loadFromCursor and are written from its toContentValues.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class AutoFillMappingStore {
    /**
     * Created on the first getInstance call; the context given then is the one every later call
     * uses.
     */
    private static AutoFillMappingStore instance;
    private Context context;

    private AutoFillMappingStore(Context context){
        this.context=context;
    }

    public static AutoFillMappingStore getInstance(Context context){
        if(instance==null){
            instance=new AutoFillMappingStore(context);
        }
        return  instance;
    }

    /**
     * Removes every mapping row for the given auto-fill id; an id with no rows deletes nothing.
     */
    public void deleteByFormAutoFillId(long formAutoFillId) {
        DatabaseManager.getInstance(context).getSharedDatabase().delete(
                "job_form_auto_fill_field_mapping_specs",
                "form_auto_fill_id = " + formAutoFillId,
                null
        );
    }

    /**
     * Returns null, not an empty list, when no row matches, because the list is only created when
     * the cursor holds at least one row, so callers must check for null.
     */
    public ArrayList<JobFormAutoFillFieldMapping> getMappingsByFormAutoFillId(long formAutoFillId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            ArrayList<JobFormAutoFillFieldMapping> formAutoFillMappings = null;
            cursor = db.query(
                    "job_form_auto_fill_field_mapping_specs",
                    EffortProvider.AutoFillMappingColumns.ALL_COLUMNS,
                    "form_auto_fill_id = " + formAutoFillId,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.getCount() > 0) {
                formAutoFillMappings = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                JobFormAutoFillFieldMapping formAutoFillFieldMapping = new JobFormAutoFillFieldMapping();
                formAutoFillFieldMapping.loadFromCursor(cursor);
                formAutoFillMappings.add(formAutoFillFieldMapping);
            }

            return formAutoFillMappings;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * When several rows share the same auto-fill id and unique id, each row overwrites the
     * previous object, so the last one read is returned; the result is null when none match.
     */
    public JobFormAutoFillFieldMapping getMappingByFieldSpecUniqueId(long formAutoFillId, String fieldSpecUniqueId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            JobFormAutoFillFieldMapping formAutoFillFieldMapping = null;

            cursor = db.query(
                    "job_form_auto_fill_field_mapping_specs",
                    EffortProvider.AutoFillMappingColumns.ALL_COLUMNS,
                    "form_auto_fill_id = ? AND field_spec_unique_id = ?",
                    new String[]{
                            formAutoFillId + "",
                            fieldSpecUniqueId
                    },
                    null,
                    null,
                    null,
                    null
            );
            while (cursor.moveToNext()) {
                formAutoFillFieldMapping = new JobFormAutoFillFieldMapping();
                formAutoFillFieldMapping.loadFromCursor(cursor);
            }
            return formAutoFillFieldMapping;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Inserts with CONFLICT_IGNORE, so a row that clashes with an existing key yields -1 instead
     * of an exception, and the update below then rewrites, with the same values, the row whose _id
     * is the mapping's id.
     */
    public synchronized void save(JobFormAutoFillFieldMapping formAutoFillFieldMapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = formAutoFillFieldMapping.toContentValues(null);
        long id = db.insertWithOnConflict(
                "job_form_auto_fill_field_mapping_specs",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        // Update the existing row when the insert was ignored or the row has a different id
        if (id == -1 || (formAutoFillFieldMapping.getId() != null && !AppUtils.isEqual(formAutoFillFieldMapping.getId(), id))) {
            db.update(
                    "job_form_auto_fill_field_mapping_specs",
                    values,
                    "_id = " + formAutoFillFieldMapping.getId(),
                    null
            );
        }
    }

    /**
     * Same lookup as getMappingByFieldSpecUniqueId, with the same null result when nothing
     * matches.
     */
    public JobFormAutoFillFieldMapping getField(long formAutoFillId, String fieldSpecUniqueId) {
        return getMappingByFieldSpecUniqueId(formAutoFillId, fieldSpecUniqueId);
    }
}
