/*
 * Reads and writes rich text values in rich_text_form_fields, where each row is tied to a local
 * form id and a field spec id. save needs a local form id: when only the remote form id is set, it
 * asks FormRepository to resolve one. It then uses hasRichTextField to choose between updating the
 * existing rows and inserting a new one. Reads take the first matching row, except getValue, which
 * takes the row with the highest local_id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.RichTextFormField;

public class RichTextFieldStore {
    private static RichTextFieldStore instance;
    private Context context;
    /**
     * Used by save to turn a remote form id into a local one; obtained once when the store is
     * built.
     */
    private FormRepository localIdResolver;

    public RichTextFieldStore(Context context) {
        this.context = context;
        this.localIdResolver = FormRepository.getInstance(context);
    }

    public static RichTextFieldStore getInstance(Context context) {
        if (instance == null) {
            instance = new RichTextFieldStore(context);
        }
        return instance;
    }

    /**
     * True as soon as a first row exists for the pair; only the local_id column is read to decide.
     */
    private boolean hasRichTextField(Long localFormId, Long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            Long localId = null;

            cursor = db.rawQuery(
                    "SELECT local_id FROM rich_text_form_fields" +
                            " WHERE local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId,
                    null
            );

            if (cursor.moveToNext()) {
                localId = cursor.getLong(0);
            }

            if (localId != null) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the local_id of the first matching row as decimal text, so 42 becomes "42", or null
     * when no row matches.
     */
    public String getLocalId(Long assetLocalId, Long fieldspecLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            String localId = null;

            cursor = db.rawQuery(
                    "SELECT local_id FROM rich_text_form_fields" +
                            " WHERE field_spec_id = " + fieldspecLocalId + " AND local_form_id = " + assetLocalId,
                    null
            );

            if (cursor.moveToNext()) {
                localId = String.valueOf(cursor.getLong(0));
            }

            return localId;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null only when no row matches; otherwise the first matching row's rich_text_value_id is read
     * as a long.
     */
    public Long getRichTextValueId(Long assetLocalId, Long fieldspecLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            Long localId = null;

            cursor = db.rawQuery(
                    "SELECT rich_text_value_id FROM rich_text_form_fields" +
                            " WHERE field_spec_id = " + fieldspecLocalId + " AND local_form_id = " + assetLocalId,
                    null
            );

            if (cursor.moveToNext()) {
                localId = cursor.getLong(0);
            }

            return localId;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sorting by local_id descending and taking one row gives the most recently inserted value; an
     * empty string is returned when the pair has no row.
     */
    public String getValue(Long assetLocalId, Long fieldspecLocalId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            String value = "";

            cursor = db.rawQuery(
                    "SELECT value FROM rich_text_form_fields" +
                            " WHERE field_spec_id = " + fieldspecLocalId + " AND local_form_id = " + assetLocalId +
                            " ORDER BY local_id DESC LIMIT 1",
                    null
            );

            if (cursor.moveToNext()) {
                value = cursor.getString(0);
            }

            return value;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void save(DatabaseWrapper dbWrapper, RichTextFormField richTextFormField) {

        // Resolution runs only when the remote id is set and the local id is missing, and it
        // stores the result back on the object, so the caller's instance changes.
        if (richTextFormField.getFormId() != null && richTextFormField.getLocalFormId() == null) {
            richTextFormField.setLocalFormId(localIdResolver.getIdByRemoteId(richTextFormField.getFormId()));
        }

        ContentValues values = richTextFormField.toContentValues(null);

        // When resolution found no local id, the field is skipped and nothing is written.
        if (richTextFormField.getLocalFormId() != null) {

            // The update rewrites every row for this local form and field spec pair, so duplicate
            // rows all receive the same values.
            if (richTextFormField.getLocalFormId() != null && hasRichTextField(richTextFormField.getLocalFormId(), richTextFormField.getFieldSpecId())) {
                dbWrapper.update(
                        "rich_text_form_fields",
                        values,
                        "local_form_id = " + richTextFormField.getLocalFormId() + " AND " +
                                "field_spec_id = " + richTextFormField.getFieldSpecId(),
                        null
                );
            } else {

                dbWrapper.insert("rich_text_form_fields", null, values);
            }
        }
    }

    /**
     * Same as save, writing through the shared database.
     */
    public synchronized void saveDefault(RichTextFormField richTextFormField) {
        DatabaseWrapper dbWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        save(dbWrapper, richTextFormField);
    }

    /**
     * Returns what getLocalId returns: the row's local_id as text, or null.
     */
    public String getLocalValue(Long assetLocalId, Long fieldSpecLocalId) {
        return getLocalId(assetLocalId, fieldSpecLocalId);
    }

    /**
     * Returns what getValue returns: the newest stored value, or an empty string.
     */
    public String getRemoteValue(Long assetLocalId, Long fieldSpecLocalId) {
        return getValue(assetLocalId, fieldSpecLocalId);
    }
}
