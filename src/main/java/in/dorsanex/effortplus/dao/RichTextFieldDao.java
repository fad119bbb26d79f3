/*
 * Persists rich-text values for form section fields in rich_text_form_section_fields, one row per
 * local form id, section field spec and section instance. Saving first fills a missing local form
 * id from the remote form id through FormRepository, then updates the matching row or inserts a
 * new one. Reads return a row's local id, its rich-text section field id or the latest stored
 * value.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.RichTextFormSectionFieldsDto;

public class RichTextFieldDao {

    private static RichTextFieldDao instance;
    private FormRepository store;
    private Context context;

    /**
     * Lazily creates one shared instance with the first caller's context. The constructor is
     * public, so further instances can also be built.
     */
    public static RichTextFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new RichTextFieldDao(context);
        }
        return instance;
    }

    public RichTextFieldDao(Context context) {
        this.context = context;
        // FormRepository is fetched once here and later maps remote form ids to local ids during
        // upserts.
        this.store = FormRepository.getInstance(context);
        SectionFieldStore.getInstance(context);
    }

    private boolean hasRichTextField(Long localFormId, Long sectionFieldSpecId, Long sectionInstanceId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // getLong returns a primitive that gets boxed, so localId is never null. Any matching
            // row therefore returns true, and no row returns false.
            cursor = database.rawQuery("SELECT local_id FROM rich_text_form_section_fields WHERE local_form_id = " + localFormId +
                    " AND section_field_spec_id = " + sectionFieldSpecId +
                    " AND section_instance_id = " + sectionInstanceId, null);
            while (cursor.moveToNext()) {
                Long localId = cursor.getLong(0);
                return localId != null;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getLocalId(Long localFormId, Long sectionFieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // This ignores section_instance_id, so with several instances the local_id of
            // whichever row comes first is returned as text. Returns null when no row matches.
            cursor = database.rawQuery("SELECT local_id FROM rich_text_form_section_fields WHERE section_field_spec_id = " + sectionFieldSpecId +
                    " AND local_form_id = " + localFormId, null);
            while (cursor.moveToNext()) {
                return String.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getRichTextSectionFieldId(Long localFormId, Long sectionFieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            cursor = database.rawQuery("SELECT rich_text_section_field_id FROM rich_text_form_section_fields WHERE section_field_spec_id = " + sectionFieldSpecId +
                    " AND local_form_id = " + localFormId, null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public String getValue(Long localFormId, Long sectionFieldSpecId, Long sectionInstanceId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // Sorting by local_id descending with LIMIT 1 picks the row with the highest local_id
            // among duplicates. Returns an empty string rather than null when nothing is stored.
            cursor = database.rawQuery("SELECT value FROM rich_text_form_section_fields WHERE section_field_spec_id = " + sectionFieldSpecId +
                    " AND section_instance_id = " + sectionInstanceId + " AND local_form_id = " + localFormId +
                    " ORDER BY local_id DESC LIMIT 1", null);
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveRichTextField(RichTextFormSectionFieldsDto richTextFormSectionFieldsDto) {
        // Both this method and upsertRichTextField are synchronized on this instance, so the
        // nested call re-enters the lock already held.
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        upsertRichTextField(database, richTextFormSectionFieldsDto);
    }

    public synchronized void upsertRichTextField(DatabaseWrapper db, RichTextFormSectionFieldsDto richTextFormSectionFieldsDto) {
        // Resolve the local form id from the remote form id when only the latter is known.
        if (richTextFormSectionFieldsDto.getFormId() != null && richTextFormSectionFieldsDto.getLocalFormId() == null) {
            richTextFormSectionFieldsDto.setLocalFormId(this.store.getIdByRemoteId(richTextFormSectionFieldsDto.getFormId()));
        }
        // The values are built after the lookup, so any local form id set above is on the DTO
        // before it is converted.
        ContentValues values = richTextFormSectionFieldsDto.toContentValues(null);
        // Without both a local form id and an instance id nothing is written. For example, a DTO
        // whose remote form id resolves to null stays unsaved.
        if (richTextFormSectionFieldsDto.getLocalFormId() != null && richTextFormSectionFieldsDto.getInstanceId() != null) {
            if (richTextFormSectionFieldsDto.getLocalFormId() != null && hasRichTextField(richTextFormSectionFieldsDto.getLocalFormId(), richTextFormSectionFieldsDto.getSectionFieldSpecId(),
                    richTextFormSectionFieldsDto.getInstanceId())) {
                // The update uses the same three keys as hasRichTextField, so the existence check
                // and the write address the same rows.
                db.update("rich_text_form_section_fields", values, "local_form_id = " + richTextFormSectionFieldsDto.getLocalFormId() +
                        " AND section_field_spec_id = " + richTextFormSectionFieldsDto.getSectionFieldSpecId() +
                        " AND section_instance_id = " + richTextFormSectionFieldsDto.getInstanceId(), null);
            } else {
                db.insert("rich_text_form_section_fields", null, values);
            }
        }
    }

    /**
     * Returns the row's local_id as text, not the stored value, by delegating to getLocalId.
     */
    public String getLocalValue(Long localFormId, Long sectionFieldSpecId) {
        return getLocalId(localFormId, sectionFieldSpecId);
    }

    /**
     * Delegates to getValue with the instance id boxed, so it yields the latest stored value or an
     * empty string.
     */
    public String getRemoteValue(Long localFormId, Long sectionFieldSpecId, long sectionInstanceId) {
        return getValue(localFormId, sectionFieldSpecId, sectionInstanceId);
    }
}
