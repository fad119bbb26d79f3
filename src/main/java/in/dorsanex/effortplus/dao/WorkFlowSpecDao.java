/*
 * Finds workflow specs in work_flow_specs and reads them into FormSpec2 objects. A form spec
 * reaches its workflow in steps. Its local spec id becomes a unique id through FormSpecDao, or
 * through FormRepository in getByLocalId. WorkFlowEntityMappingDao then maps that unique id to a
 * workflow id, and the row with that id is read only if it is not deleted. Methods that take a
 * DatabaseWrapper use it for the spec lookup and the row read, but the mapping lookup gets no
 * database argument. save inserts or updates through the shared database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFlowSpecDao {
    private Context context;

    private static WorkFlowSpecDao instance;

    private WorkFlowSpecDao(Context context) {
        this.context = context;
    }

    public static WorkFlowSpecDao getInstance(Context context) {
        if (instance == null) instance = new WorkFlowSpecDao(context);
        return instance;
    }

    public FormSpec2 getBySpecId(long specId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        return getBySpecIdWithDatabase(database, specId);
    }

    /**
     * For example, spec id 40 is turned into its unique id, which getByRemoteUuid then resolves.
     * The result is null whenever the mapping has no workflow id or the row is missing or deleted.
     */
    public FormSpec2 getBySpecIdWithDatabase(DatabaseWrapper database, long specId) {
        String workFlowUniqueId = FormSpecDao.getInstance(this.context).getUniqueIdFromDb(database, specId);
        return getByRemoteUuid(database, workFlowUniqueId);
    }

    public FormSpec2 getByRemoteUuid(DatabaseWrapper database, String formSpecUniqueId) {
        Cursor specCursor = null;
        FormSpec2 workFlowSpec = null;
        Long workFlowId = WorkFlowEntityMappingDao.getInstance(this.context).getWorkFlowIdByEntityId(formSpecUniqueId);
        if (workFlowId == null) return null;
        try {
            // Unlike getById, this query leaves out deleted rows.
            specCursor = database.query("work_flow_specs", EffortProvider.WorkFlowSpecColumns.PROJECTION, "_id = '" + workFlowId + "' AND deleted = 'false'", null, null, null, null);
            if (!specCursor.moveToNext()) {
                return null;
            } else {
                workFlowSpec = new FormSpec2();
                workFlowSpec.fromCursor(specCursor);
            }
        } finally {
            if (specCursor != null) specCursor.close();
        }
        return workFlowSpec;
    }

    public FormSpec2 getByUuid(String formSpecUniqueId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        return getByRemoteUuid(database, formSpecUniqueId);
    }

    /**
     * Reads the row by _id without checking deleted, so it can return a deleted spec.
     */
    public FormSpec2 getById(DatabaseWrapper database, Long id) {
        FormSpec2 file = null;
        Cursor fileCursor = null;
        try {
            fileCursor = database.query("work_flow_specs", EffortProvider.WorkFlowSpecColumns.PROJECTION,
                    "_id = " + id, null, null, null, null);
            if (fileCursor.moveToNext()) {
                file = new FormSpec2();
                file.fromCursor(fileCursor);
            }
        } finally {
            if (fileCursor != null) fileCursor.close();
        }
        return file;
    }

    public FormSpec2 getByIdFromDefault(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        return getById(database, id);
    }

    public boolean canEditApprovalForm(Long specId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor specCursor = null;
        int count = 0;
        try {
            // True only when the row exists and can_edit_approval_form holds the text 'true';
            // COUNT always returns one row, so moveToNext is not checked.
            specCursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_flow_specs WHERE _id = " + specId
                    + " AND can_edit_approval_form = 'true'", null);
            specCursor.moveToNext();
            count = specCursor.getInt(0);
        } finally {
            if (specCursor != null) {
                specCursor.close();
            }
        }
        return count > 0;
    }

    public FormSpec2 getByLocalId(Long formSpecId) {
        FormRepository formRepository = FormRepository.getInstance(this.context);
        String specUniqueId = formRepository.getFormSpecUniqueId(formSpecId);
        // Returns null when FormRepository has no unique id for this local id.
        if (specUniqueId == null) return null;
        return getByUuid(specUniqueId);
    }

    public synchronized void save(FormSpec2 workFlowSpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues contentValues = workFlowSpec.toContentValues(null);
        // When the insert succeeds and the object's id is null or matches the new row id, nothing
        // more is done. Otherwise the row with the object's id is updated; a null id with an
        // ignored insert becomes _id = null, which updates no row.
        long id = database.insertWithOnConflict("work_flow_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            if (workFlowSpec.getId() == null || AppUtils.isIdMatching(workFlowSpec.getId(), id)) return;
        }
        database.update("work_flow_specs", contentValues, "_id = " + workFlowSpec.getId(), null);
    }

    /**
     * Another name for getByUuid, which reads from the default database.
     */
    public FormSpec2 getByFormSpecUniqueId(String formSpecUniqueId) {
        return getByUuid(formSpecUniqueId);
    }
}
