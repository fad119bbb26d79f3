/*
 * Maintains work_attachment_specs, which links work specs to form specs by form spec unique id,
 * and lists the attachable form specs for a work spec. deleteAll and save use the DatabaseManager
 * transaction database. deleteByWorkSpecIds runs on a wrapper the caller supplies, so it works
 * inside whatever transaction that caller holds. getFormSpecs reads through the plain database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.WorkSpecAttachmentSpecDto;

import java.util.ArrayList;
import java.util.List;

public class WorkAttachmentDao {

    private static WorkAttachmentDao instance;

    private Context context;

    private WorkAttachmentDao(Context context) {
        this.context = context;
    }

    public static WorkAttachmentDao getInstance(Context context) {
        if (instance == null)
            instance = new WorkAttachmentDao(context);
        return instance;
    }

    public void deleteAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        db.delete("work_attachment_specs", null, null);
    }


    public void deleteByWorkSpecIds(String workSpecIds, DatabaseWrapper transactionDatabase) {
        DatabaseWrapper db = transactionDatabase;
        // workSpecIds is spliced into the IN list as it is, so it must be a comma-separated id
        // string such as "4,9".
        db.delete("work_attachment_specs", "work_spec_id IN (" + workSpecIds + ")", null);
    }


    public List<FormSpec> getFormSpecs(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<FormSpec> specs = null;
        Cursor cursor = null;
        try {
            // The self left join keeps, for each unique id, only the form_specs row with the
            // highest _id. For example, rows 3 and 7 sharing a unique id pair 3 with 7, so 3 is
            // dropped, while 7 finds no larger row and stays. Withdrawn and system-defined specs
            // are excluded, and a NULL is_system_defined counts as not system defined.
            cursor = db.rawQuery("SELECT * FROM form_specs fs join work_attachment_specs ws on fs.unique_id=ws.form_spec_unique_id " +
                    " LEFT JOIN form_specs"
                    + " fs2 ON ws.form_spec_unique_id = fs2.unique_id AND fs._id < fs2._id" + " WHERE ( fs2._id IS NULL AND fs."
                    + "withdrawn='false' AND (fs.is_system_defined != 1 OR fs."
                    + "is_system_defined IS NULL)) and ws.work_spec_id=" + workSpecId, null
            );
            // The method returns null when nothing matches, not an empty list.
            if (cursor.getCount() > 0) {
                specs = new ArrayList<FormSpec>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormSpec spec = new FormSpec();
                spec.fromCursor(cursor);
                specs.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return specs;
    }

    public synchronized void save(WorkSpecAttachmentSpecDto spec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        ContentValues values = spec.toContentValues(null);
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 instead of throwing when the new
        // row collides with an existing one.
        long questionId = db.insertWithOnConflict("work_attachment_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The row at spec.getId() is also rewritten when the insert succeeded under a different
        // id. For example, a spec id of 5 with a new row id of 9 leaves row 5 updated and row 9
        // inserted.
        if (questionId == -1 || (spec.getId() != null && !AppUtils.areEqual(spec.getId(), questionId))) {
            // Update the row in question
            db.update("work_attachment_specs", values, BaseColumns._ID + " = " + spec.getId(), null);
        }
    }

}
