/*
 * Manages rows in follow_up_work_form_field_mappngs, which are linked to a follow-up through
 * work_spec_form_spec_follow_up_id. getFieldMappings uses a subquery to find the enabled follow-up
 * for a form spec unique id, then reads that follow-up's mappings into FieldSpec2 objects.
 * saveFieldMapping inserts a row and falls back to an update. deleteByFollowUpIdIn takes the
 * database wrapper as an argument, and deleteByFollowUpId passes it the shared one.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FollowUpFieldMappingStore {

    private static FollowUpFieldMappingStore instance;
    private Context context;

    private FollowUpFieldMappingStore(Context context) {
        this.context = context;
    }

    /**
     * The instance is created lazily, and the Context from the first call is kept for every later
     * call.
     */
    public static FollowUpFieldMappingStore getInstance(Context context) {
        if (instance == null) {
            instance = new FollowUpFieldMappingStore(context);
        }
        return instance;
    }

    public void deleteByFollowUpId(long followUpId) {
        deleteByFollowUpIdIn(followUpId, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    public void deleteByFollowUpIdIn(long localFollowupId, DatabaseWrapper db) {
        db.delete("follow_up_work_form_field_mappngs", "work_spec_form_spec_follow_up_id = " + localFollowupId, null);
    }

    public ArrayList<FieldSpec2> getFieldMappings(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String cols = "";
        // Joins the column names with ", " and leaves no separator after the last one. For
        // example, columns a, b, c give "a, b, c".
        for (int i = 0; i < EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS.length; ++i) {
            cols += EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS[i];
            cols += (i == EffortProvider.FollowUpWorkFormFieldMappings.ALL_COLUMNS.length - 1 ? "" : ", ");
        }
        ArrayList<FieldSpec2> fieldSpecs = null;
        try {
            // The scalar subquery compares against the first matching _id. If no enabled follow-up
            // matches, the comparison is with NULL and no rows are selected.
            cursor = db.rawQuery("SELECT " + cols + " FROM follow_up_work_form_field_mappngs WHERE work_spec_form_spec_follow_up_id = " +
                    "(SELECT _id FROM work_spec_form_spec_follow_ups WHERE form_spec_unique_id = ? AND enable = 'true')", new String[]{String.valueOf(formSpecUniqueId)});

            // The list is created only when rows exist, so an empty result returns null rather
            // than an empty list.
            if (cursor.getCount() > 0)
                fieldSpecs = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                FieldSpec2 fieldSpec2 = new FieldSpec2();
                fieldSpec2.readCursor(cursor);
                fieldSpecs.add(fieldSpec2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecs;
    }

    public synchronized void saveFieldMapping(FieldSpec2 fieldSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = fieldSpec.toContentValues(null);
        // With CONFLICT_IGNORE, a conflicting row is not inserted and the call returns -1.
        long ret = db.insertWithOnConflict("follow_up_work_form_field_mappngs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The method updates when the insert was ignored or landed at a different _id than the
        // object's local id. For example, with local id 7 and a result of -1, row _id = 7 is
        // updated.
        if (ret == -1 || (fieldSpec.getLocalId() != null && !AppUtils.equalLongs(fieldSpec.getLocalId(), ret))) {
            db.update("follow_up_work_form_field_mappngs", values, "_id = " + fieldSpec.getLocalId(), null);
        }
    }

}
