/*
 * Stores and reads the answers to form-section fields in the section_fields table and keeps them
 * linked to the rest of the local database. On save, saveFieldWith fills an Answer from its field
 * spec, turns remote ids into local row ids according to the field type, moves file-type values
 * into the section file store, and then inserts or updates the row. The lookups rebuild Answer
 * objects from cursors, matched by form, spec, unique id and section instance. Deletions write a
 * cleanup event in the same database handle whenever rows were removed. The stock helpers add up a
 * numeric target field across forms linked by a stock field, propagateValues copies one form's
 * answers into another form subject to ignore rules, and the migrate methods rewrite stored local
 * ids as remote ids.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.KeyValue;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A single instance is shared by all callers, and it keeps the Context it was first given for
 * every repository and DAO lookup.
 */
public class SectionFieldStore {

    /**
     * Created by the first getInstance call and reused for the life of the process.
     */
    private static SectionFieldStore instance;
    /**
     * Passed to every DAO getInstance call and to Answer.loadFromCursor, so all lookups use the
     * context captured at first creation.
     */
    private Context context;

    private SectionFieldStore(Context context) {

        this.context = context;
    }

    /**
     * Only the first call uses its context argument; later calls return the existing instance and
     * ignore the context they pass.
     */
    public static SectionFieldStore getInstance(Context context) {

        if (instance == null) {

            instance = new SectionFieldStore(context);
        }

        return instance;
    }

    /**
     * Changes the Answer passed in, in a fixed order: local form id, spec metadata, reference
     * resolution, file handling, then the write. The method is synchronized on the singleton, so
     * two saves through this store cannot interleave. A file-type answer without a local form id
     * returns early and nothing is written.
     */
    public synchronized void saveFieldWith(DatabaseWrapper db, Answer answer) {
        // The local form id must be known before the write, because the fallback update and the
        // file-store lookup below both key on local_form_id.
        if (answer.getRemoteFormId() != null && answer.getLocalFormId() == null){
            FormRepository repo = FormRepository.getInstance(context);
            Long formLocalId = repo.getLocalIdByRemoteId(answer.getRemoteFormId());
            answer.setLocalFormId(formLocalId);
        }
        SectionFieldDao fieldDao = SectionFieldDao.getInstance(context);
        // The type is read even when the spec id is null, because it decides both the
        // reference-resolution branch and the file branch further down.
        int fieldType = fieldDao.getFieldType(answer.getFieldSpecId());
        FieldSpec fieldSpec = null;
        if(answer.getFieldSpecId() != null){
            fieldSpec = fieldDao.getFieldSpec(answer.getFieldSpecId());
        }

        // The unique id is filled here so that the lookups by field_spec_unique_id, such as
        // findFieldBySpec, can find this row later.
        if (answer.getFieldSpecId() != null && TextUtils.isEmpty(answer.getFieldSpecUniqueId())){
            answer.setFieldSpecUniqueId(fieldDao.getUniqueId(answer.getFieldSpecId()));
        }

        // When the spec can't be loaded, the section, form spec, label, order, formula and
        // computed flag are all left as the caller set them.
        if (fieldSpec != null){
            answer.setSectionSpecId(fieldSpec.getSectionSpecId());
            answer.setType(fieldType);
            answer.setFormSpecId(fieldSpec.getFormSpecId());
            // The boolean computed flag is stored as the integer 1 or 0.
            if(fieldSpec.isComputed()) {
                answer.setComputed(1);
            } else {
                answer.setComputed(0);
            }
            // Runs before the reference resolution below, so the display value is built from the
            // local and remote values as they arrived.
            answer.setDisplayValue(getDisplayValue(answer, context));
            answer.setLabel(fieldSpec.getLabel());
            answer.setDisplayOrder(fieldSpec.getDisplayOrder());
            answer.setFormula(fieldSpec.getFormula());
        }

        // Resolve remote references to local ids
        if (TextUtils.isEmpty(answer.getLocalValue()) && !TextUtils.isEmpty(answer.getRemoteValue())) {
            // Runs only when the local value is empty and a remote value is present. In most
            // branches the remote value is cleared. When the id can't be resolved, both values are
            // set to null, so no foreign remote id is kept in the row.
            if (fieldType == 7) {
                // The remote value must parse as a long, or NumberFormatException escapes before
                // anything is saved. The resolved id is always stored, with no null check.
                long customerId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(Long.parseLong(answer.getRemoteValue()));
                answer.setLocalValue(customerId + "");
                answer.setRemoteValue(null);
            } else if (fieldType == 30) {
                String remoteValue = answer.getRemoteValue();
                // The whole remote value goes to the repository in one call. If the repository
                // returns null, the answer ends up with neither value.
                String customerArrayIds = CustomerRepository.getInstance(context).getLocalIdsByRemoteIds(remoteValue);
                if (customerArrayIds != null) {
                    answer.setLocalValue(customerArrayIds + "");
                    answer.setRemoteValue(null);
                } else {
                    answer.setLocalValue(null);
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 25) {
                FormRepository formRepo = FormRepository.getInstance(context);
                // The remote value names another form by its remote id and is replaced by that
                // form's local row id.
                Long processedForm = formRepo.getLocalIdByRemoteId(Long.parseLong(answer.getRemoteValue()));
                if (processedForm != null) {
                    answer.setLocalValue(processedForm + "");
                    answer.setRemoteValue(null);
                } else {
                    answer.setLocalValue(null);
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 14) {
                EntityDao entityDao = EntityDao.getInstance(context);
                // Maps a single remote entity id to its local row id.
                Long localId = entityDao.getLocalIdByRemoteId(Long.parseLong(answer.getRemoteValue()));
                if (localId != null) {
                    answer.setLocalValue(localId + "");
                    answer.setRemoteValue(null);
                } else {
                    answer.setLocalValue(null);
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 15) {
                // The remote value is an employee id, and getRowIdByEmpId maps it to the local
                // employee row id.
                Long localId = EmployeeDao.getInstance(context).getRowIdByEmpId(Long.parseLong(answer.getRemoteValue()));
                if (localId != null) {
                    answer.setLocalValue(localId + "");
                    answer.setRemoteValue(null);
                } else {
                    answer.setLocalValue(null);
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 17) {
                EntityDao entityDao = EntityDao.getInstance(context);
                String parentListRemoteIds = answer.getRemoteValue();
                String localEntityIds = null;
                // Handles a comma-separated list. Each piece is trimmed and mapped on its own, and
                // pieces with no local entity are dropped. For example, "5, 9" where 5 maps to 12
                // and 9 is unknown gives the local value "12". A non-numeric piece throws
                // NumberFormatException out of the method.
                if (parentListRemoteIds != null) {
                    String[] idList = (parentListRemoteIds).split(",");
                    ArrayList<String> localIds = new ArrayList<>();
                    for (int i = 0; i < idList.length; i++) {
                        idList[i] = idList[i].trim();
                        Long localId = entityDao.getLocalIdByRemoteId(Long.parseLong(idList[i]));
                        if (localId != null) {
                            localIds.add(localId + "");
                        }
                    }
                    localEntityIds = TextUtils.join(",", localIds);
                }
                // When no piece resolves, the join yields an empty string, and this check then
                // clears both values.
                if (!TextUtils.isEmpty(localEntityIds)) {
                    answer.setLocalValue(localEntityIds + "");
                    answer.setRemoteValue(null);
                } else {
                    answer.setLocalValue(null);
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 19) {
                // A date stays in the remote value in its normalized form, and the local value is
                // cleared.
                String remoteAnswer = answer.getRemoteValue();
                if (remoteAnswer != null) {
                    answer.setRemoteValue(DateUtils2.normalizeDate(remoteAnswer));
                    answer.setLocalValue(null);
                }
            } else if (fieldType == 6) {
                // Unlike the other branches, the result stays in the remote value: a comma list of
                // local choice ids, with the local value cleared.
                SectionFieldValueStore valueStore = SectionFieldValueStore.getInstance(context);
                answer.setLocalValue(null);
                String[] remoteAnswers = AppUtils.splitValues(answer.getRemoteValue());
                ArrayList<Long> localValues = new ArrayList<>();
                for (String remoteAnswer : remoteAnswers) {
                    // A piece that parses as a long and exists as a value id is kept as it is.
                    // Otherwise it is looked up as choice text under this field spec. For example,
                    // "3,Red" with value id 3 present and "Red" stored as id 8 gives "3,8". Pieces
                    // that match nothing are dropped.
                    Long localValue = AppUtils.parseLongOrNull(remoteAnswer);
                    if (localValue == null || !valueStore.existsById(localValue)) {
                        localValue = valueStore.findIdByFieldSpecAndValue(answer.getFieldSpecId(), remoteAnswer);
                    }
                    if (localValue != null) {
                        localValues.add(localValue);
                    }
                }
                // If no piece resolved, the remote value becomes null, so the answer is saved with
                // no selection.
                if (localValues.size() > 0) {
                    answer.setRemoteValue(TextUtils.join(",", localValues));
                } else {
                    answer.setRemoteValue(null);
                }
            } else if (fieldType == 32) {
               // Maps a single remote custom-entity id to its local row id, clearing both values
               // when there is no match.
               CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
               Long localId = customEntityDao.getLocalIdByRemoteId(Long.parseLong(answer.getRemoteValue()));
               if (localId != null) {
                   answer.setLocalValue(localId + "");
                   answer.setRemoteValue(null);
               } else {
                   answer.setLocalValue(null);
                   answer.setRemoteValue(null);
               }
            }
        }

        // File based field types keep their value in the section files table
        if ((fieldType == 12 || fieldType == 13
                    || fieldType == 22 || fieldType == 27
                    || fieldType == 33)&& !TextUtils.isEmpty(answer.getRemoteValue())) {

                // File values live in an Attachment row keyed by spec, local form and section
                // instance, not in section_fields.
                SectionFileStore fileStore = SectionFileStore.getInstance(context);
                // Without a local form id the attachment can't be keyed, so the method returns,
                // and the answer row itself is not written either.
                if(answer.getLocalFormId() == null){
                    return;
                }
                Attachment sectionFile = fileStore.findFieldValue(answer.getFieldSpecId(), answer.getLocalFormId(), answer.getSectionInstanceId());

                // The remote value must be numeric. The value -1 is handled separately below.
                long remoteFileId = Long.parseLong(answer.getRemoteValue());
                // A new attachment takes the remote file id with no local path.
                if (sectionFile == null) {
                    sectionFile = new Attachment();
                    sectionFile.setFieldSpecId(answer.getFieldSpecId());
                    sectionFile.setLocalFormId(answer.getLocalFormId());
                    sectionFile.setSectionInstanceId(answer.getSectionInstanceId());
                    sectionFile.setRemoteFileId(remoteFileId);
                    sectionFile.setLocalFilePath(null);
                } else {

                    // A different remote id replaces the stored one and clears the local path, so
                    // the old file is no longer tied to the attachment. For example, stored 40 and
                    // incoming 41 gives remote id 41 and path null. Incoming -1 over a stored
                    // positive id marks the form dirty and leaves the attachment as it was. An
                    // equal id changes nothing.
                    if (remoteFileId != -1 && !AppUtils.areEqual(sectionFile.getRemoteFileId(), remoteFileId)) {
                        sectionFile.setRemoteFileId(remoteFileId);
                        sectionFile.setLocalFilePath(null);
                    } else if (remoteFileId == -1 && sectionFile.getRemoteFileId() != null && sectionFile.getRemoteFileId() > 0) {
                        // The file was removed: mark the form as dirty.
                        FormRepository.getInstance(context).setDirty(answer.getLocalFormId(), true);
                    }
                }
                // Saved in every branch, including the case where nothing changed.
                fileStore.saveSectionFile(sectionFile);

                // Both values are cleared, so the section_fields row carries no file value and the
                // attachment row alone holds it.
                answer.setLocalValue(null);
                answer.setRemoteValue(null);
        }

        ContentValues values = answer.toContentValues(null);
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 when a constraint blocks the
        // insert instead of throwing. The follow-up update then writes the same values over the
        // row matched by spec, form and instance.
        long id = db.insertWithOnConflict("section_fields", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update also runs when the insert succeeded but produced a row id different from the
        // answer's existing id. In that case every row with the same spec, form and instance is
        // overwritten with these values.
        if (id == -1 || (answer.getId() != null && !AppUtils.areEqual(answer.getId(), id))) {
            db.update("section_fields", values, "field_spec_id = "
                    + answer.getFieldSpecId() + " AND local_form_id = "
                    + answer.getLocalFormId() + " AND section_instance_id = "
                    + answer.getSectionInstanceId(), null);
        }
    }

    /**
     * Uses the shared database handle. Callers that already hold a handle, for example inside a
     * transaction, should call saveFieldWith directly.
     */
    public void saveField(Answer answer) {

        saveFieldWith(DatabaseManager.getInstance(context).getSharedDatabase(), answer);
    }

    /**
     * Moves every field of one section instance of a form from instanceId to newInstanceId.
     */
    public void updateInstanceId(Integer instanceId, Integer newInstanceId, Long sectionSpecId, Long formLid) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        // Only section_instance_id is written, so every other column of the moved rows is kept.
        AppUtils.putInteger(values, "section_instance_id", newInstanceId);
        // The filter is limited to one section spec of one form, so the instance numbers of other
        // sections are left alone. For example, moving instance 2 to 1 renumbers only that
        // section's rows.
        db.update("section_fields", values, "section_instance_id = " + instanceId + " AND section_spec_id = " + sectionSpecId + " AND local_form_id = " + formLid, null);
    }

    /**
     * Matches on the spec's unique id rather than its row id, so an answer saved under another
     * spec that shares the unique id can be found. Only the first row the cursor returns is used,
     * whatever its instance.
     */
    public Answer findFieldBySpec(long formId, long fieldSpecId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            SectionFieldDao fieldDao = SectionFieldDao.getInstance(context);
            // The unique id is bound as a query argument, while the form id is written straight
            // into the selection text.
            String fieldSpecUniqueId = fieldDao.getUniqueId(fieldSpecId);
            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND field_spec_unique_id = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            // With no matching row, the method returns null.
            if (cursor.moveToNext()) {
                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);

                // A field with the same unique id but another spec only matches if the types agree
                if (answer.getFieldSpecId() != fieldSpecId) {
                    int fetchedFieldType = fieldDao.getFieldType(answer.getFieldSpecId());
                    int requiredFieldType = fieldDao.getFieldType(fieldSpecId);
                    if (fetchedFieldType != requiredFieldType) {
                        return null;
                    }
                }

                return answer;
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as findFieldBySpec, limited to one section instance.
     */
    public Answer findFieldBySpecAndInstance(long formId, long fieldSpecId, int instanceId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            SectionFieldDao fieldDao = SectionFieldDao.getInstance(context);
            String fieldSpecUniqueId = fieldDao.getUniqueId(fieldSpecId);
            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND field_spec_unique_id = ? AND section_instance_id = " + instanceId, new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);

                // As in findFieldBySpec, an answer saved under another spec is returned only when
                // both specs have the same field type.
                if (answer.getFieldSpecId() != fieldSpecId) {
                    int fetchedFieldType = fieldDao.getFieldType(answer.getFieldSpecId());
                    int requiredFieldType = fieldDao.getFieldType(fieldSpecId);
                    if (fetchedFieldType != requiredFieldType) {
                        return null;
                    }
                }

                return answer;
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike findFieldBySpec, this lookup does no field-type check and returns the first row for
     * the unique id in any instance.
     */
    public Answer findFieldByUniqueId(long formId, String fieldSpecUniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND field_spec_unique_id = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                return answer;
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The exact lookup used by getNumericValue and getValue: form, unique id and instance must all
     * match, and only the first row is returned.
     */
    public Answer findFieldByUniqueIdAndInstance(long formId, String fieldSpecUniqueId, int instanceId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND field_spec_unique_id = ? AND section_instance_id = " + instanceId, new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                return answer;
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes form_spec_id from the form's newest row (highest _id) and returns null when the form
     * has no section fields.
     */
    public Long getFormSpecId(long formId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long formSpecId = null;
        try {

            cursor = db.query("section_fields", new String[]{"form_spec_id"},
                    "local_form_id = " + formId, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                formSpecId = cursor.getLong(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formSpecId;
    }

    /**
     * Returns null rather than an empty list when the form has no rows, so callers such as
     * propagateValues must check for null. The list is presized to the row count.
     */
    public List<Answer> getFormFields(long formId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<Answer> sectionFields = null;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId, null, null, null, null);

            // The list exists only when the count is positive. The loop below adds nothing
            // otherwise, so the null list is never touched.
            sectionFields = (cursor.getCount() > 0) ? new ArrayList<Answer>(cursor.getCount()) : null;
            while (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                sectionFields.add(answer);
            }

            return sectionFields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list, never null, when there are no matches. Both arguments are bound as
     * query arguments.
     */
    public List<Answer> getFieldsBySpec(long formId, long fieldSpecId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<Answer> sectionFields = new ArrayList<>();
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = ? AND field_spec_id = ?", new String[]{String.valueOf(formId), String.valueOf(fieldSpecId)}, null, null, null);

            while (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                sectionFields.add(answer);
            }

            return sectionFields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Despite its name, the second argument is compared with section_spec_id, so this returns
     * every field of one section instance. It returns null when there are none.
     */
    public List<Answer> getInstanceFields(long formId, long fieldSpecId, int instanceId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND section_spec_id = " + fieldSpecId + " AND section_instance_id = " + instanceId, null, null, null, null);
            ArrayList<Answer> sectionFields = (cursor.getCount() > 0) ? new ArrayList<Answer>(cursor.getCount()) : null;
            while (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                sectionFields.add(answer);
            }

            return sectionFields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list, never null. A null formId is bound as the text "null" through
     * String.valueOf.
     */
    public List<Answer> getFieldsByUniqueId(Long formId, String fieldSpecUniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Answer> sectionFields = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id = ? AND field_spec_unique_id = ?", new String[]{String.valueOf(formId), String.valueOf(fieldSpecUniqueId)}, null, null, null);

            while (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                sectionFields.add(answer);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sectionFields;
    }

    /**
     * The argument is placed inside IN (...) exactly as given, so it must be a comma-separated
     * list of ids such as "4,7". The result is null when nothing matches.
     */
    public List<Answer> getFieldsOfForms(String localFormIds) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Answer> sectionFields;
        try {

            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "local_form_id IN (" + localFormIds + ")", null, null, null, null);
            sectionFields = (cursor.getCount() > 0) ? new ArrayList<Answer>(cursor.getCount()) : null;
            while (cursor.moveToNext()) {

                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, null);
                sectionFields.add(answer);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sectionFields;
    }

    /**
     * Deletes from entity_section_fields, not section_fields, by a comma-separated list of local
     * entity ids placed directly into the IN clause.
     */
    public synchronized void deleteEntityFields(String localEntityIds) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        db.delete("entity_section_fields", "local_entity_id IN (" + localEntityIds + ")", null);
    }

    /**
     * The third argument is named sectionSpecId but is passed on as deleteFieldWith's fieldSpecId,
     * so it is compared with field_spec_id.
     */
    public synchronized void deleteFieldLogged(long formId, long sectionSpecId, int sectionInstanceId, String className) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteFieldWith(db, formId, sectionSpecId, sectionInstanceId, className);
    }

    /**
     * Uses the shared handle, so the delete and its cleanup event go through the same database
     * object.
     */
    public synchronized void deleteFormFieldsLogged(long formId, String className) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteFormFieldsWith(db, formId, className);
    }

    /**
     * Deletes one field's rows in one section instance. A cleanup event is written through the
     * same handle only when at least one row was deleted. className is placed in the event comment
     * to record the caller.
     */
    public synchronized void deleteFieldWith(DatabaseWrapper db, long localFormId, long fieldSpecId, int sectionInstanceId, String className){
        EffortApplication.log("Deleting field with fieldSpeciD", localFormId+","+fieldSpecId+","+sectionInstanceId);
        int count =  db.delete("section_fields", "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId + " AND section_instance_id = " + sectionInstanceId, null);
        if(count > 0) {
            CleanUpEventDao eventDao = CleanUpEventDao.getInstance(context);

            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventName("Section Field deletion");
            cleanUpEventDto.setEventLocalId(localFormId);
            // The event's local and remote id fields both get the local form id.
            cleanUpEventDto.setEventRemoteId(localFormId);
            cleanUpEventDto.setComment(className + ",Section Field Deletion localFormId and fieldSPecId and instanceID " + localFormId+","+fieldSpecId+","+sectionInstanceId);
            eventDao.upsert(db, cleanUpEventDto);
        }
    }

    /**
     * Deletes every section field of the form and records one cleanup event if anything was
     * removed.
     */
    public synchronized void deleteFormFieldsWith(DatabaseWrapper db, Long localFormId, String className) {
        EffortApplication.log("Delete fields of localformId", String.valueOf(localFormId));
        int count = db.delete("section_fields", "local_form_id = " + localFormId, null);
        if(count > 0) {
            CleanUpEventDao eventDao = CleanUpEventDao.getInstance(context);

            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventName("Section Field deletion");
            cleanUpEventDto.setEventLocalId(localFormId);
            cleanUpEventDto.setEventRemoteId(localFormId);
            cleanUpEventDto.setComment(className + ",Section Field Deletion localFormId " + localFormId);
            eventDao.upsert(db, cleanUpEventDto);
        }
    }

    /**
     * Removes every instance numbered at or above minInstanceId for one section; the argument
     * named fieldSpecId is compared with section_spec_id. For example, with instances 1, 2 and 3
     * and a minimum of 2, instances 2 and 3 are removed and instance 1 is kept.
     */
    public synchronized void deleteFromInstance(DatabaseWrapper db, long localFormId, long fieldSpecId, int minInstanceId, String className) {
        int count = db.delete("section_fields", "local_form_id = ? AND section_spec_id = ? AND section_instance_id >= ?", new String[]{String.valueOf(localFormId), String.valueOf(fieldSpecId), String.valueOf(minInstanceId)});
        if(count > 0) {
            CleanUpEventDao eventDao = CleanUpEventDao.getInstance(context);

            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventName("Section Field deletion");
            cleanUpEventDto.setEventLocalId(localFormId);
            cleanUpEventDto.setEventRemoteId(localFormId);
            cleanUpEventDto.setComment(className + ",Section Field Deletion localFormId,sectionSpecId,minInstanceId " + localFormId+","+fieldSpecId+","+minInstanceId);
            eventDao.upsert(db, cleanUpEventDto);
        }

    }

    /**
     * Self-joins section_fields within each form. f0 is the stock field row whose local value
     * equals formId, and f1 is the target field row, which must have a remote value. Each result
     * pairs a form with f0's section instance, and DISTINCT collapses the duplicate pairs the join
     * produces. The forms must have stock_status 0, both calculation flags unset or 'false',
     * temporary 'false', the current employee as assignee or filler, and a workflow status that is
     * absent or outside -1 and 3.
     */
    public ArrayList<KeyValue> findCalculationRows(Long formId, StockFilterDto filter) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        ArrayList<KeyValue> ids = new ArrayList<>();

        StringBuilder query = new StringBuilder();
        // The employee id is appended directly to the SQL. The unique ids and formId are bound as
        // the three ? arguments, in that order.
        Long employeeId = SettingsStore.getInstance(context).getEmployeeId();
        String stockFieldUniqueId = filter.getStockFieldUniqueId();
        String targetFieldUniqueId = filter.getTargetFieldUniqueId();
        query.append("SELECT DISTINCT  f0.local_form_id, f0.section_instance_id FROM section_fields f0 JOIN section_fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id LEFT JOIN work_flow_status wfs ON forms._id = wfs.local_form_id WHERE f0.field_spec_unique_id = ? AND f1.field_spec_unique_id = ? AND f0.local_value = ? AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND (forms.is_calculation_completed IS NULL OR forms.is_calculation_completed = 'false') AND (forms.is_calculation_completed_for_ce IS NULL OR forms.is_calculation_completed_for_ce = 'false') AND forms.temporary = 'false' AND (assigned_to_id = ").append(employeeId).append(" OR filled_by_id = ").append(employeeId).append(") AND (wfs.status IS NULL OR wfs.status NOT IN(-1,3))");


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), new String[]{String.valueOf(stockFieldUniqueId), String.valueOf(targetFieldUniqueId), String.valueOf(formId)});
            while (cursor.moveToNext()) {
                KeyValue keyValue = new KeyValue();
                // The key is the matching form's local id and the value is the section instance
                // that holds the stock field. getNumericValue later reads the target field from
                // that same instance.
                keyValue.setKey(cursor.getLong(0));
                keyValue.setValue(cursor.getInt(1));
                ids.add(keyValue);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Uses the same join as findCalculationRows but matches the stock field against stockValue and
     * excludes formId itself. It has no calculation-flag or workflow-status filter.
     */
    public ArrayList<KeyValue> findLinkedRows(Long formId, Long stockValue, StockFilterDto filter) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        ArrayList<KeyValue> ids = new ArrayList<>();

        StringBuilder query = new StringBuilder();
        Long employeeId = SettingsStore.getInstance(context).getEmployeeId();
        String stockFieldUniqueId = filter.getStockFieldUniqueId();
        String targetFieldUniqueId = filter.getTargetFieldUniqueId();
        query.append("SELECT DISTINCT  f0.local_form_id, f0.section_instance_id FROM section_fields f0 JOIN section_fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id WHERE f0.field_spec_unique_id = ? AND f1.field_spec_unique_id = ? AND f0.local_value = ? AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND forms.temporary = 'false' AND  f0.local_form_id != ").append(formId).append(" AND (assigned_to_id = ").append(employeeId).append(" OR filled_by_id = ").append(employeeId).append(")");


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), new String[]{String.valueOf(stockFieldUniqueId), String.valueOf(targetFieldUniqueId), String.valueOf(stockValue)});
            while (cursor.moveToNext()) {
                KeyValue keyValue = new KeyValue();
                keyValue.setKey(cursor.getLong(0));
                keyValue.setValue(cursor.getInt(1));
                ids.add(keyValue);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Returns 0 when the field is missing or its remote value is empty. Otherwise the remote value
     * is parsed, so "12.5" gives 12.5 and non-numeric text throws NumberFormatException.
     */
    public Double getNumericValue(Long formId, int instanceId, String fieldUniqueId) {

        Answer answer = findFieldByUniqueIdAndInstance(formId, fieldUniqueId, instanceId);
        if (answer == null || TextUtils.isEmpty(answer.getRemoteValue())){
            return 0d;}

        return Double.parseDouble(answer.getRemoteValue());
    }

    /**
     * Adds the target field across every linked row. For example, rows holding 3 and 4.5 give 7.5,
     * and no rows give 0.
     */
    public Double sumLinkedValues(Long formId, Long stockValue, StockFilterDto filter) {
        ArrayList<KeyValue> ids = findLinkedRows(formId, stockValue, filter);
        Double total = 0d;

        for (KeyValue keyValue : ids) {
            total += getNumericValue(keyValue.getKey(), keyValue.getValue(), filter.getTargetFieldUniqueId());
        }

        return total;
    }

    /**
     * Same summation as sumLinkedValues over the rows found by findCalculationRows.
     */
    public Double sumCalculatedValues(Long formId, StockFilterDto filter) {

        ArrayList<KeyValue> ids = findCalculationRows(formId, filter);
        Double total = 0d;

        for (KeyValue keyValue : ids) {
            total += getNumericValue(keyValue.getKey(), keyValue.getValue(), filter.getTargetFieldUniqueId());
        }

        return total;
    }

    public Integer getInstanceIdForValue(long localFormId, long fieldSpecId, long localValue) {
        return getInstanceIdForValueWith(DatabaseManager.getInstance(context).getDatabase(), localFormId, fieldSpecId, localValue);
    }

    /**
     * Returns the instance of the first row whose local value equals the given number, or null if
     * none does. The query has no ordering, so with several matches the instance returned is not
     * fixed.
     */
    public Integer getInstanceIdForValueWith(DatabaseWrapper db, long localFormId, long fieldSpecId, long localValue) {
        Cursor cursor = db.rawQuery("SELECT section_instance_id FROM section_fields WHERE local_form_id = ? AND field_spec_id = ? AND local_value = ?",
                new String[]{String.valueOf(localFormId), String.valueOf(fieldSpecId), String.valueOf(localValue)});
        Integer instanceId = cursor.moveToNext() ? Integer.valueOf(cursor.getInt(0)) : null;
        cursor.close();
        return instanceId;
    }

    /**
     * COUNT(DISTINCT ...) returns one row, so the loop reads a single value. A form with no rows
     * for the section gives 0.
     */
    public int countInstances(Long localFormId, Long sectionSpecId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String queryString = "SELECT COUNT( DISTINCT section_instance_id) FROM section_fields WHERE local_form_id = " + localFormId + " AND section_spec_id = " + sectionSpecId;
        Cursor cursor = null;

        int instanceCount = 0;
        try {
            cursor = db.rawQuery(queryString, null);
            while (cursor.moveToNext()) {
                instanceCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return instanceCount;
    }

    /**
     * Distinct instance numbers of one section in ascending order. The argument named fieldSpecId
     * is compared with section_spec_id.
     */
    public List<Integer> getInstanceIds(long localFormId, long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String queryString = "SELECT DISTINCT section_instance_id FROM section_fields WHERE local_form_id = " + localFormId + " AND section_spec_id = " + fieldSpecId + " ORDER BY section_instance_id";
        Cursor cursor = null;
        List<Integer> instanceIds = new ArrayList<>();
        try {
            cursor = db.rawQuery(queryString, null);
            while (cursor.moveToNext()) {
                instanceIds.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return instanceIds;
    }

    /**
     * Copies each answer of fromFormId into toFormId unless an ignore rule excludes it. Each copy
     * goes through saveField, so it is enriched and resolved again. Nothing happens when the
     * source form has no fields.
     */
    public void propagateValues(Long fromFormId, Long toFormId, int personType, Long customerId, String trackerName) {

        ArrayList<Answer> answers = (ArrayList) getFormFields(fromFormId);
        if (answers == null) {
            return;
        }

        IgnoredFieldDao ignoredFieldDao = IgnoredFieldDao.getInstance(context);

        for (Answer answer : answers) {
            String uniqueId = answer.getFieldSpecUniqueId();
            // A per-customer SQL rule, when present, takes priority over the personType flags.
            String ignoreSql = ignoredFieldDao.getSqlComputation(customerId, uniqueId);
            boolean ignore = false;

            // personType 1, 2 and 3 select the all-copies, parent-copy and child-copy checks. Any
            // other value leaves ignore false, so the field is copied.
            if (TextUtils.isEmpty(ignoreSql)) {
                if (personType == 1) {
                    ignore = ignoredFieldDao.isIgnoredInAllCopies(customerId, uniqueId);
                } else if (personType == 2) {
                    ignore = ignoredFieldDao.isIgnoredInParentCopy(customerId, uniqueId, trackerName);
                } else if (personType == 3) {
                    ignore = ignoredFieldDao.isIgnoredInChildCopy(customerId, uniqueId, trackerName);
                }
            } else {
                // Placeholders are filled from the source form's values before the query runs. A
                // first value of "true" in any case, or "1", skips the field.
                ignoreSql = expandPlaceholders(ignoreSql, fromFormId, answer.getFormSpecId());
                String ignoreValue = DbQueryHelper.getInstance(context).queryFirstValue(ignoreSql);
                ignore = "true".equalsIgnoreCase(ignoreValue) || "1".equals(ignoreValue);

            }


            if(!ignore)
            {
                // The id is cleared, so saveFieldWith inserts a new row. The row is updated only
                // if the insert hits a constraint.
                answer.setId(null);
                answer.setLocalFormId(toFormId);
                saveField(answer);
            }
        }

    }

    /**
     * For every type-14 spec that has stored answers, sets local_value to the remote_id returned
     * by the subquery. When the subquery finds no entity, local_value becomes NULL. Returns the
     * number of specs processed.
     */
    public int migrateEntityReferences(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT f.field_spec_id FROM section_fields f JOIN section_field_specs fs ON f.field_spec_id = fs._id AND fs.type = 14", null);

            while (cursor.moveToNext()) {
                long entitySectionSpecId = cursor.getLong(0);
                db.execSQL("UPDATE section_fields SET local_value = (SELECT remote_id FROM entities WHERE _id = local_value AND field_spec_id = "
                        + entitySectionSpecId + ") WHERE field_spec_id = ?", new Object[]{entitySectionSpecId});
            }

            // getCount is read after the loop and gives the number of distinct specs, not the
            // number of rows changed.
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rewrites each row's comma list of local entity ids as remote ids, one row at a time. The raw
     * SQLiteDatabase handle is passed to loadFromCursor and to the entity DAO so that every read
     * uses this handle.
     */
    public void migrateChoiceReferences(long fieldSpecId, SQLiteDatabase db) {
        EntityDao entityDao = EntityDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.query("section_fields", EffortProvider.Columns.ALL_COLUMNS,
                    "field_spec_id = " + fieldSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                Answer answer = new Answer();
                answer.loadFromCursor(cursor, context, db);
                String localIds = answer.getLocalValue();
                localIds = entityDao.getRemoteIdsByLocalIds(db, localIds);
                // The converted list is written back as a quoted literal keyed by the row id.
                db.execSQL("UPDATE section_fields SET local_value = '" + localIds
                        + "' WHERE _id = " + answer.getId());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies migrateChoiceReferences to every type-17 spec that has stored answers and returns
     * how many specs were handled.
     */
    public int migrateListReferences(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT f.field_spec_id FROM section_fields f JOIN section_field_specs fs ON f.field_spec_id = fs._id AND fs.type = 17", null);

            while (cursor.moveToNext()) {
                long entityListSectionSpecId = cursor.getLong(0);

                migrateChoiceReferences(entityListSectionSpecId, db);
            }

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects, from both section_fields and fields, the local values of type-25 answers whose
     * spec has update_form_as_processed = 1. UNION removes duplicate values. The result is a
     * comma-joined string, and an empty string when nothing matches.
     */
    public String getProcessedLocalValues(Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String localValues = null;
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();

        try {
            cursor = db.rawQuery("SELECT local_value FROM section_fields JOIN section_field_specs ON section_fields.field_spec_id = section_field_specs._id WHERE section_fields.local_form_id = "
                    + localFormId
                    + " AND section_field_specs.type = 25 AND section_fields.local_value IS NOT NULL AND update_form_as_processed = 1 UNION SELECT local_value FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id WHERE fields.local_form_id = "
                    + localFormId
                    + " AND field_specs.type = 25 AND fields.local_value IS NOT NULL AND update_form_as_processed = 1", null);

            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }

            localValues = TextUtils.join(",", ids);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localValues;
    }

    /**
     * Builds a readable text for an answer. Types that hold a reference read the local value,
     * other types read the remote value, and anything unhandled falls back to the raw remote
     * value. Any RuntimeException raised while parsing or looking up returns an empty string.
     */
    public String getDisplayValue(Answer answer, Context context) {
        FormRepository formRepository = FormRepository.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);

        // Sets the answer's type from FieldSpecDao, replacing whatever type it had before.
        answer.setType(fieldSpecDao.getFieldType(answer.getFieldSpecId()));

        try {

            // When the local value is empty, types 7, 25, 15 and 14 skip their branch. Since none
            // of them is handled in the remote-value branch, they end at the final return of the
            // remote value.
            if (answer.getType() == 7 && !TextUtils.isEmpty(answer.getLocalValue())) {

                return customerRepository.getCustomerName(Long.parseLong(answer.getLocalValue()));
            } else if (answer.getType() == 25 && !TextUtils.isEmpty(answer.getLocalValue())) {

                return formRepository.getFormTitleById(Long.parseLong(answer.getLocalValue()));
            } else if (answer.getType() == 15 && !TextUtils.isEmpty(answer.getLocalValue())) {

                return employeeDao.getEmployeeFullName(Long.parseLong(answer.getLocalValue()));
            } else if (answer.getType() == 14 && !TextUtils.isEmpty(answer.getLocalValue())) {

                return entityDao.getEntityName(Long.parseLong(answer.getLocalValue()));
            } else if (answer.getType() == 17) {

                // Each comma-separated local id is trimmed, looked up and named, and the names are
                // joined with ", ". An empty local value returns null.
                String localIds = answer.getLocalValue();
                String entityListNames = null;
                if (!TextUtils.isEmpty(localIds)) {
                    String[] entityListIds = (localIds).split(",");
                    ArrayList<String> entityNames = new ArrayList<>();
                    for (int i = 0; i < entityListIds.length; i++) {
                        entityListIds[i] = entityListIds[i].trim();
                        String entityName = entityDao.getEntityName(Long.parseLong(entityListIds[i]));
                        entityNames.add(entityName);
                    }
                    entityListNames = TextUtils.join(", ", entityNames);
                }
                return entityListNames;
            } else if (answer.getType() == 12 || answer.getType() == 13) {

                // File types prefer the local value and otherwise return the remote value.
                if (!TextUtils.isEmpty(answer.getLocalValue())) {
                    return answer.getLocalValue();
                } else {
                    return answer.getRemoteValue();
                }
            } else if (!TextUtils.isEmpty(answer.getRemoteValue())) {
                if (answer.getType() == 3) {
                    // The number is parsed and then formatted with the context's number format.
                    return AppUtils.getNumberFormat(context).format(AppUtils.parseNumber(answer.getRemoteValue()));
                } else if (answer.getType() == 4) {
                    // parseBoolean gives true only for "true" in any case, so every other value
                    // shows as "No".
                    boolean boolAnswer = Boolean.parseBoolean(answer.getRemoteValue());
                    return boolAnswer ? "Yes" : "No";
                } else if (answer.getType() == 5) {

                    return fieldValueSpecDao.getValueById(Long.parseLong(answer.getRemoteValue()));
                } else if (answer.getType() == 6) {
                    // Each id in the comma list is mapped to its choice text, and the texts are
                    // joined with ", ". For example, ids mapping to Red and Blue give "Red, Blue".
                    String remoteAnswers = answer.getRemoteValue();
                    String selectedValues = null;
                    if (!TextUtils.isEmpty(remoteAnswers)) {
                        String[] choiceList = remoteAnswers.split(",");
                        ArrayList<String> remoteIds = new ArrayList<>();
                        for (int i = 0; i < choiceList.length; i++) {
                            choiceList[i] = choiceList[i].trim();
                            String value = fieldValueSpecDao.getValueById(Long.valueOf(Long.parseLong(choiceList[i])));
                            remoteIds.add(value);
                        }
                        selectedValues = TextUtils.join(", ", remoteIds);
                    }
                    return selectedValues;
                } else if (answer.getType() == 11) {
                    // Expects hours in characters 0 and 1 and minutes in characters 3 and 4, so
                    // "09:30" gives 9 and 30. A shorter string throws
                    // StringIndexOutOfBoundsException, which the catch below turns into "".
                    String timeStr = answer.getRemoteValue();
                    int hours = Integer.parseInt(timeStr.substring(0, 2));
                    int minutes = Integer.parseInt(timeStr.substring(3, 5));
                    return AppUtils.getTimeFormat(context).format(AppUtils.getTimeAsDate(hours, minutes));
                } else if (answer.getType() == 19) {
                    // The stored date is parsed and then shown in the context's date format.
                    Date d = DateUtils2.parseDate(answer.getRemoteValue());
                    return AppUtils.getDateFormat(context).format(d);
                } else if (answer.getType() == 24) {
                    // The remote value must parse as an int customer type id.
                    return customerTypeDao.getNameById(Integer.parseInt(answer.getRemoteValue()));
                } else if (answer.getType() == 28) {
                    return answer.getRemoteValue();
                }

            }

        } catch (RuntimeException e) {
            return "";
        }
        return answer.getRemoteValue();
    }

    /***
     * @param expression the sql expression to be expanded
     * @param formId     the form this evaluation is being done for
     * @param formSpecId the form spec of the form this evaluation is being done for
     * @return the expressions with any placeholder parameters evaluated
     */
    private String expandPlaceholders(String expression, Long formId, Long formSpecId) {

        // Tries the "~(|" and "|)#" delimiters first and falls back to "~(" and ")#" only when the
        // first style finds nothing, so one expression is expanded in one style only.
        String prefix = "~(|";
        String postfix = "|)#";
        String[] matches = AppUtils.extractBetween(expression, "~(|", "|)#");
        if (matches == null) {
            prefix = "~(";
            postfix = ")#";
            matches = AppUtils.extractBetween(expression, "~(", ")#");
        }
        if (matches != null) {
            for (String m : matches) {
                // Each placeholder names a field of the form. A missing field or null value is
                // replaced by an empty string. For example, "select a where b = ~(|F1|)#" with F1
                // holding 42 becomes "select a where b = 42".
                FormField field = FieldsDao.getInstance(context).getFieldWithFormattedValue(formId, m, formSpecId);
                String remoteValue = field == null || field.getRemoteValue() == null ? "" : field.getRemoteValue();
                expression = replacePlaceholder(expression, prefix + m + postfix, remoteValue);
            }
        }

        // An expression that isn't a SELECT keeps only the text after its first '=', so "x=1+2"
        // becomes "1+2". An expression with no '=' is returned unchanged.
        if (expression != null && !expression.toLowerCase(Locale.US).startsWith("select")) {

            int fixTo = expression.indexOf("=");
            if (fixTo != -1) {
                expression = expression.substring(fixTo + 1, expression.length());
            }
        }

        return expression;
    }

    /**
     * Replaces every occurrence of the placeholder and picks the quoting from the character just
     * before it. After a quote, the value goes in raw with that quote doubled, so O'Brien inside
     * '...' becomes O''Brien. A numeric value goes in trimmed, so " 7 " becomes 7. Anything else
     * goes through sqlEscapeString, so abc becomes 'abc' and an empty value becomes ''.
     */
    private static String replacePlaceholder(String expression, String placeholder, String value) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int index;
        while ((index = expression.indexOf(placeholder, from)) != -1) {
            result.append(expression, from, index);
            char before = index > 0 ? expression.charAt(index - 1) : ' ';
            if (before == '\'' || before == '"') {
                String quote = String.valueOf(before);
                result.append(value.replace(quote, quote + quote));
            } else if (isNumber(value)) {
                result.append(value.trim());
            } else {
                result.append(DatabaseUtils.sqlEscapeString(value));
            }
            // Scanning resumes after the placeholder, so an inserted value is never searched
            // again.
            from = index + placeholder.length();
        }
        // Adds the text after the last placeholder, or the whole expression when there was none.
        result.append(expression.substring(from));
        return result.toString();
    }

    /**
     * Accepts any text Double.parseDouble accepts, including surrounding whitespace and exponent
     * forms such as "1e3". Such values are then inserted without quotes.
     */
    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same as findFieldByUniqueIdAndInstance. A null instanceId throws NullPointerException when
     * it is unboxed.
     */
    public Answer getValue(Long formId, String fieldSpecUniqueId, Integer instanceId) {
        return findFieldByUniqueIdAndInstance(formId, fieldSpecUniqueId, instanceId);
    }
}
