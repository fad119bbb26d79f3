/*
 * Looks up and saves auto-fill specs for work forms in work_form_auto_fill_specs. Boolean columns
 * are compared as the text values 'true' and 'false'. The lookups choose between rows with
 * section_auto_fill 'true' and rows with 'false', always require enable 'true' and deleted
 * 'false', and the two DTO lookups take the row with the highest _id. The save inserts, then
 * updates the row with the DTO id unless the insert created it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFormAutoFillSpecStore {

    private static WorkFormAutoFillSpecStore instance;

    private Context context;

    private WorkFormAutoFillSpecStore(Context context) {
        this.context = context;
    }

    public static WorkFormAutoFillSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFormAutoFillSpecStore(context);
        }
        return instance;
    }

    /**
     * Matches rows with section_auto_fill 'true'. Ordering by _id DESC and reading only the first
     * row means the newest matching spec wins. For example, with ids 4 and 9 both matching, id 9
     * is returned. The result is null when nothing matches.
     */
    public WorkFormAutoFillSpecDto findEnabledAutoFill(String formSpecUniqueId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        WorkFormAutoFillSpecDto workFormAutoFillSpec = null;
        try {
            cursor = db.query("work_form_auto_fill_specs",
                    EffortProvider.WorkFormAutoFillSpecs.PROJECTION,
                    "form_spec_unique_id = ? AND action_spec_id = ? AND enable = ? AND section_auto_fill = ? AND deleted = ?",
                    new String[]{formSpecUniqueId, actionSpecId + "", "true", "true", "false"}, null, null, "_id DESC", "");
            if (cursor.moveToNext()) {
                workFormAutoFillSpec = new WorkFormAutoFillSpecDto();
                workFormAutoFillSpec.loadFromCursor(cursor);
            }
        } catch (Exception e) {
            // lookup errors are ignored; whatever was read is returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFormAutoFillSpec;
    }

    /**
     * Same filters as findEnabledAutoFill except that section_auto_fill must be 'false'. Unlike
     * that method it has no catch block, so query exceptions reach the caller.
     */
    public WorkFormAutoFillSpecDto findAutoFillForSection(String formSpecUniqueId, long actionItemSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        WorkFormAutoFillSpecDto workFormAutoFillSpec = null;
        try {
            cursor = db.query("work_form_auto_fill_specs",
                    EffortProvider.WorkFormAutoFillSpecs.PROJECTION,
                    "form_spec_unique_id = ? AND action_spec_id = ? AND enable = ? AND section_auto_fill = ? AND deleted = ?",
                    new String[]{formSpecUniqueId, actionItemSpecId + "", "true", "false", "false"}, null, null, "_id DESC", "");
            if (cursor.moveToNext()) {
                workFormAutoFillSpec = new WorkFormAutoFillSpecDto();
                workFormAutoFillSpec.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFormAutoFillSpec;
    }

    /**
     * Filters only on action spec, enable, deleted and section_auto_fill, not on the form spec.
     * With no ORDER BY, when several rows match, which _id comes first is not fixed. Returns null
     * when no row matches.
     */
    public Long findIdByActionSpec(Long actionSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_form_auto_fill_specs WHERE action_spec_id=" + actionSpecId
                    + " AND enable = 'true' AND deleted = 'false' AND section_auto_fill = 'true'", null);
            // Returning from inside the try still runs the finally block, so the cursor is closed
            // on both paths.
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Upsert keyed by _id: an ignored insert (-1), or a new row id that AppUtils.isSameId does not
     * match to the DTO id, leads to an update of the row whose _id equals the DTO id.
     */
    public synchronized void save(WorkFormAutoFillSpecDto workFormAutoFillSpec) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        ContentValues values = workFormAutoFillSpec.toContentValues(null);
        long result = db.insertWithOnConflict("work_form_auto_fill_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // update the existing row unless the insert just created it
        if (result != -1
                && AppUtils.isSameId(workFormAutoFillSpec.getId(), result)) {
            return;
        }
        db.update("work_form_auto_fill_specs", values, "_id = " +
                workFormAutoFillSpec.getId(), null);
    }
}
