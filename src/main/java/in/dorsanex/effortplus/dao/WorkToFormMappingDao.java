/*
 * Stores mappings in work_to_form_filled_location_mappings, each linking a work, a source work
 * history entry and a destination location field of a form action. findBySourceHistoryId loads the
 * complete mappings for one source history id. save inserts with conflicts ignored and otherwise
 * updates rows by local work id and destination action form id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkToFormFilledLocationMappingDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class WorkToFormMappingDao {

    private Context context;
    private static WorkToFormMappingDao instance;

    public static WorkToFormMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkToFormMappingDao(context);
        }
        return instance;
    }

    private WorkToFormMappingDao(Context context) {
        this.context = context;
    }

    /**
     * Only rows with non-null local_work_id, local_source_work_history_id and
     * dest_location_field_spec_unique_id are read. The result is null, not an empty list, when
     * none match.
     */
    public ArrayList<WorkToFormFilledLocationMappingDto> findBySourceHistoryId(Long localSourceWorkHistoryId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<WorkToFormFilledLocationMappingDto> mappings = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_to_form_filled_location_mappings", EffortProvider.WorkToFormFilledLocationMappingColumns.PROJECTION,
                    "local_work_id IS NOT NULL AND local_source_work_history_id IS NOT NULL AND dest_location_field_spec_unique_id IS NOT NULL AND local_source_work_history_id = "
                    + localSourceWorkHistoryId, null, null, null, null);
            if (cursor.getCount() > 0) {
                mappings = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkToFormFilledLocationMappingDto mapping = new WorkToFormFilledLocationMappingDto();
                mapping.fillFromCursor(cursor);
                mappings.add(mapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mappings;
    }

    public synchronized void save(WorkToFormFilledLocationMappingDto mapping) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = mapping.toContentValues(null);
        long rowId = db.insertWithOnConflict("work_to_form_filled_location_mappings", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Returns early when a new row was inserted and the mapping had no id or that id equals
        // the new row id.
        if (rowId != -1L && (mapping.getId() == null || AppUtils.isEqual(mapping.getId(), rowId))) {
            return;
        }
        // The update matches on the work and destination form pair rather than on _id, so every
        // row sharing that pair is updated. For example, local work 10 with destination form 22
        // updates all rows having local_work_id = 10 and dest_action_local_form_id = 22.
        String whereClause = "local_work_id = " + mapping.getLocalWorkId()
                + " AND dest_action_local_form_id = " + mapping.getDestActionLocalFormId();
        db.update("work_to_form_filled_location_mappings", contentValues, whereClause, null);
    }

}
