/*
 * Manages the rows in work_attachments_form_mappings that link works to attached forms, as a
 * singleton tied to the first Context given. Reads use getDatabase(), while writes are
 * synchronized and use the shared database; the methods that take a DatabaseWrapper run on the
 * caller's database instead. save() fills missing local work and form ids from remote ids through
 * WorksDao and FormRepository, then inserts or updates the row. updateFormMapping re-points an
 * existing mapping and saves it again as dirty, getDirtyMappings picks rows for upload, and the
 * delete methods log each deletion through AppUtils.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkAttachmentFormMappingDao {

    private static WorkAttachmentFormMappingDao instance;
    private Context context;


    private WorkAttachmentFormMappingDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static WorkAttachmentFormMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkAttachmentFormMappingDao(context);
        }
        return instance;
    }

    /**
     * Selects every mapping column, each prefixed with the table name because the joined tables
     * also have columns such as _id and local_creation_time. The LEFT JOINs keep a mapping row
     * even when no joined row matches, leaving those columns null for the caller's selection to
     * test.
     */
    private Cursor queryMappings(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("work_attachments_form_mappings"
                + " LEFT JOIN locations ON purpose = 4 AND for_id = work_attachments_form_mappings.local_form_id"
                + " LEFT JOIN forms ON work_attachments_form_mappings.local_form_id = forms._id"
                + " LEFT JOIN works ON work_attachments_form_mappings.local_work_id = works._id");
        String[] projection = new String[EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS.length; i++) {
            projection[i] = "work_attachments_form_mappings." + EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS[i];
        }
        return queryHelper.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Resolves the remote work and form ids to local ids to find the mapping. It does nothing if no
     * mapping matches. The row keeps its local id, so save() updates it in place; clearing the
     * remote id and setting dirty makes it be sent again.
     */
    public void updateFormMapping(Long remoteWorkId, Long remoteFormId, Long localWorkId, Long localFormId) {
        Long mappedWorkId = WorksDao.getInstance(context).getLocalIdFromRemote(remoteWorkId);
        Long mappedFormId = FormRepository.getInstance(context).getIdByRemoteId(remoteFormId);
        if (mappedWorkId == null || mappedFormId == null) return;
        // When several mappings share the same work and form, this returns the one with the
        // highest _id.
        WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto = getByWorkAndForm(mappedWorkId, mappedFormId);
        if (workAttachmentsFormMappingDto == null) return;
        workAttachmentsFormMappingDto.setRemoteId(null);
        workAttachmentsFormMappingDto.setLocalWorkId(localWorkId);
        workAttachmentsFormMappingDto.setLocalFormId(localFormId);
        workAttachmentsFormMappingDto.setDirty(true);
        save(workAttachmentsFormMappingDto);
    }

    /**
     * Both ids are read before the delete because the rows are gone afterwards. If several rows
     * have this form, only the first one's ids are logged, and nothing is logged when no row
     * matched.
     */
    public synchronized void deleteByFormId(long localFormId, String reason) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        Long localId = getIdByFormId(localFormId);
        Long remoteId = getRemoteIdByFormId(localFormId);
        int recordsDeleted = database.delete("work_attachments_form_mappings", "local_form_id = ?", new String[]{localFormId + ""});
        if (recordsDeleted > 0) {
            AppUtils.logDeletion(context, "Work Attachment Form Mappings deletion", remoteId, localId, reason);
        }
    }

    public synchronized void deleteByWorkId(long workId, String reason) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByWorkIdUsing(workId, reason, database);
    }

    /**
     * Deletes each form attached to the work through FormRepository.deleteFormCascade on the same
     * database, then deletes the mapping rows, so both steps run on the caller's database. The
     * remote and local ids are read before the delete because they can't be read afterwards, and
     * the deletion is logged only when at least one row was removed.
     */
    public synchronized void deleteByWorkIdUsing(long workId, String reason, DatabaseWrapper database) {
        List<WorkAttachmentsFormMappingDto> mappings = getMappingsForWork(workId, database);
        if (mappings != null) {
            for (WorkAttachmentsFormMappingDto mapping : mappings) {
                if (mapping != null && mapping.getLocalFormId() != null) {
                    FormRepository.getInstance(context).deleteFormCascade(mapping.getLocalFormId(), true, "Deleting the work attachments associated form", database);
                }
            }
        }
        Long remoteId = getRemoteWorkId(workId, database);
        Long localId = getIdByWorkId(workId, database);
        int recordsDeleted = database.delete("work_attachments_form_mappings", "local_work_id = ?", new String[]{workId + ""});
        if (recordsDeleted > 0) {
            AppUtils.logDeletionWithDatabase(context, "Work Attachment Form Deletion", localId, remoteId, reason, database);
        }
    }

    /**
     * Boolean columns hold the text 'true' or 'false', so the test compares strings; the result is
     * true when any mapping of this form is marked as follow-up work.
     */
    public boolean hasFollowUpWork(long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings " +
                    "WHERE local_form_id = " + formId + " AND follow_up_work = 'true'", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns mappings ready to upload: no remote id yet, dirty, created no later than the limit,
     * on a non-temporary work and a non-temporary, non-draft form, and with any joined location
     * created by the limit and finalized. The same limit is bound to both placeholders. Returns
     * null, not an empty list, when nothing matches.
     */
    public List<WorkAttachmentsFormMappingDto> getDirtyMappings(String creationTimeLimit) {
        List<WorkAttachmentsFormMappingDto> fileAttachments = null;
        Cursor cursor = null;
        try {
            String limitArg = String.valueOf(creationTimeLimit);
            // The works and forms tests sit in WHERE, so a mapping whose work or form row is
            // missing gets NULL there and is left out despite the LEFT JOIN, while a missing
            // location passes through the IS NULL branches.
            cursor = queryMappings("work_attachments_form_mappings.remote_id IS NULL " +
                            "AND work_attachments_form_mappings.local_creation_time<=? " +
                            "AND ((locations.local_creation_time <=? OR locations.local_creation_time IS NULL ) " +
                            "AND (location_finalized = 'true' OR location_finalized IS NULL)) " +
                            "AND work_attachments_form_mappings.dirty = 'true' " +
                            "AND works.temporary = 'false' AND forms.temporary = 'false' AND (forms.draft='false' OR forms.draft IS NULL)",
                    new String[]{limitArg, limitArg}, null);
            // The list is created only when rows exist; with zero rows the loop below never runs,
            // so null is returned as it is.
            if (cursor.getCount() > 0) {
                fileAttachments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto dto = new WorkAttachmentsFormMappingDto();
                dto.fromCursor(cursor, context);
                fileAttachments.add(dto);
            }
            return fileAttachments;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Always returns a list, empty when the work has no mappings; a null work id is concatenated
     * as the text null, and local_work_id = null matches no row.
     */
    public ArrayList<Long> getFormIdsForWork(Long localWorkId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> formIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_form_id FROM work_attachments_form_mappings " +
                    "WHERE local_work_id = " + localWorkId, null);
            while (cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return formIds;
    }

    /**
     * Runs on the passed database so that deleteByWorkIdUsing reads on the same database it
     * deletes on; returns a list, never null, which is empty when no rows match.
     */
    public List<WorkAttachmentsFormMappingDto> getMappingsForWork(long localWorkId, DatabaseWrapper database) {
        Cursor cursor = null;
        List<WorkAttachmentsFormMappingDto> mappings = new ArrayList<>();
        try {
            cursor = database.query(
                    "work_attachments_form_mappings",
                    EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS,
                    "local_work_id = " + localWorkId,
                    null, null, null, null
            );
            while (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto mapping = new WorkAttachmentsFormMappingDto();
                mapping.fromCursor(cursor, context);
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
     * Counts the distinct forms attached to the work that are drafts and not deleted, where a NULL
     * deleted value counts as not deleted; returns 0 when the query yields no row.
     */
    public int countDraftForms(Long localWorkId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(DISTINCT local_form_id) FROM work_attachments_form_mappings wafm " +
                    " JOIN forms f ON wafm.local_form_id = f._id AND ( f.deleted IS NULL OR  f.deleted = 'false') " +
                    " WHERE local_work_id = " + localWorkId + " AND f.draft = 'true'", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the remote id of the first matching row in whatever order SQLite returns them, or
     * null when no row matches or its remote_id is NULL.
     */
    public Long getRemoteIdByFormId(Long localFormId) {
        Cursor cursor = null;
        Long remoteId = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = database.rawQuery("SELECT remote_id FROM work_attachments_form_mappings WHERE local_form_id = " + localFormId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                remoteId = cursor.getLong(0);
            }
            return remoteId;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Works like getIdByFormId but is keyed by work and reads through the caller's database, so
     * deleteByWorkIdUsing sees the same database it deletes on.
     */
    public Long getIdByWorkId(Long localWorkId, DatabaseWrapper database) {
        Cursor cursor = null;
        Long id = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM work_attachments_form_mappings WHERE local_work_id = " + localWorkId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                id = cursor.getLong(0);
            }
            return id;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public Long getIdByFormId(Long localFormId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long id = null;
        try {
            cursor = database.rawQuery("SELECT _id FROM work_attachments_form_mappings WHERE local_form_id = " + localFormId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                id = cursor.getLong(0);
            }
            return id;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Although it is keyed by work, this returns the mapping row's own remote_id, not the work's;
     * the result is null when there is no row or the column is NULL.
     */
    public Long getRemoteWorkId(Long localWorkId, DatabaseWrapper database) {
        Cursor cursor = null;
        Long remoteId = null;
        try {
            cursor = database.rawQuery("SELECT remote_id FROM work_attachments_form_mappings WHERE local_work_id = " + localWorkId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                remoteId = cursor.getLong(0);
            }
            return remoteId;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the mapping with this local _id, filled by fromCursor, or null when none exists.
     */
    public WorkAttachmentsFormMappingDto getById(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto = new WorkAttachmentsFormMappingDto();
                workAttachmentsFormMappingDto.fromCursor(cursor, context);
                return workAttachmentsFormMappingDto;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Looks up by remote_id; if several rows carry it, the first one returned is used, and null
     * means none.
     */
    public WorkAttachmentsFormMappingDto getByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto = new WorkAttachmentsFormMappingDto();
                workAttachmentsFormMappingDto.fromCursor(cursor, context);
                return workAttachmentsFormMappingDto;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public WorkAttachmentsFormMappingDto getByWorkAndForm(long localWorkId, long localFormId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "work_attachments_form_mappings",
                    EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS,
                    "local_work_id = " + localWorkId + " AND local_form_id = " + localFormId,
                    null, null, null, "_id DESC", "1"
            );
            if (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto = new WorkAttachmentsFormMappingDto();
                workAttachmentsFormMappingDto.fromCursor(cursor, context);
                return workAttachmentsFormMappingDto;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns one row per attached form, grouped by forms._id and ordered by the form's local
     * creation time. Each form is joined with its field spec marked identifier = 'true' and with
     * that field's value for the form. The columns are always
     * EffortProvider.WorkAttachmentForms.ALL_COLUMNS, and the filtering comes entirely from the
     * caller's selection and selectionArgs.
     */
    public Cursor queryFormsForWork(Long localWorkId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("work_attachments_form_mappings"
                + " LEFT JOIN forms ON work_attachments_form_mappings.local_form_id=forms._id"
                + " LEFT JOIN field_specs ON forms.form_spec_id = field_specs.form_spec_id AND identifier = 'true'"
                + " LEFT JOIN fields ON field_specs._id = fields.field_spec_id AND forms._id = fields.local_form_id");
        return queryHelper.query(database, EffortProvider.WorkAttachmentForms.ALL_COLUMNS, selection, selectionArgs, "forms._id", null, "forms.local_creation_time");
    }


    // Inserts the mapping; if the row already exists, updates it by local id or else by remote id.
    public synchronized void save(WorkAttachmentsFormMappingDto mappingDto) {
        Date now = new Date();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        if (mappingDto.getLocalWorkId() == null && mappingDto.getRemoteWorkId() != null) {
            mappingDto.setLocalWorkId(WorksDao.getInstance(context).getLocalIdFromRemote(mappingDto.getRemoteWorkId()));
        }

        if (mappingDto.getLocalFormId() == null && mappingDto.getRemoteFormId() != null) {
            mappingDto.setLocalFormId(FormRepository.getInstance(context).getIdByRemoteId(mappingDto.getRemoteFormId()));
        }

        // The creation time is set on the dto before the values are built, on every call, whether
        // the row ends up inserted or updated.
        mappingDto.setLocalCreationTime(now);
        ContentValues values = mappingDto.toContentValues(null);
        // With CONFLICT_IGNORE a clashing row is left untouched, and the code treats a result of
        // -1 as that case; otherwise clientId is the new row's id.
        long clientId = database.insertWithOnConflict("work_attachments_form_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // For example, a dto whose client id is 7 when row 7 already exists makes the insert
        // return -1, so existsById(7) is checked and row 7 is overwritten with these values; a dto
        // with neither id that inserts cleanly stops here. When an insert is ignored and neither
        // id matches an existing row, nothing is written.
        if (clientId != -1 && (mappingDto.getClientWorkFormMapId() == null || AppUtils.isSameId(mappingDto.getClientWorkFormMapId(), clientId))) {
            return;
        } else if (mappingDto.getClientWorkFormMapId() != null && existsById(mappingDto.getClientWorkFormMapId())) {
            database.update("work_attachments_form_mappings", values, "_id = " + mappingDto.getClientWorkFormMapId(), null);
            return;
        } else if (mappingDto.getRemoteId() != null && existsByRemoteId(mappingDto.getRemoteId())) {
            database.update("work_attachments_form_mappings", values, "remote_id = " + mappingDto.getRemoteId(), null);
            return;
        }
    }

    /**
     * COUNT always yields one row, so moveToNext is not checked here or in existsByRemoteId.
     */
    public boolean existsById(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings " +
                    "WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Unlike the other two exists checks, this one guards moveToNext; a null formId becomes
     * local_form_id = null, which counts nothing, so the method returns false.
     */
    public boolean existsByFormId(Long formId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings " +
                    "WHERE local_form_id = " + formId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings " +
                    "WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
