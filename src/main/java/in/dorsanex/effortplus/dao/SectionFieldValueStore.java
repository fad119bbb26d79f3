/*
 * Looks up and stores the allowed values of a field spec in section_field_value_specs, where each
 * row ties a value string to a field_spec_id under its own local _id. The lookups go from id to
 * value, from value to id, from id to field spec, and from field spec to all its values. save
 * writes a FieldValueSpec keyed by its local id. getName, getChoiceId and getChoiceLabels are
 * aliases that pass straight through to those lookups.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.FieldValueSpec;

import java.util.ArrayList;
import java.util.List;

public class SectionFieldValueStore {

    private static SectionFieldValueStore instance = null;
    private Context context;

    private SectionFieldValueStore(Context context) {
        this.context = context;
    }

    public static SectionFieldValueStore getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldValueStore(context);
        }
        return instance;
    }

    /**
     * The single COUNT row is always present, so the count is read without checking moveToNext.
     */
    public boolean existsById(long localValueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM section_field_value_specs" +
                            " WHERE _id = " + localValueId,
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first matching row, or null when the pair is not found; both
     * arguments are bound as strings, so the field spec id is compared in its text form.
     */
    public Long findIdByFieldSpecAndValue(long fieldSpecId, String value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long valueId = null;
        try {
            cursor = db.query("section_field_value_specs",
                    new String[]{"_id"},
                    "field_spec_id = ? AND value = ?",
                    new String[]{fieldSpecId + "", value},
                    null,
                    null,
                    null
            );
            if (cursor.moveToNext()) {
                valueId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return valueId;
    }

    /**
     * Returns null both when no row has this id and when nothing matched, so callers cannot tell
     * those cases apart.
     */
    public Long getFieldSpecId(Long localValueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("section_field_value_specs",
                    new String[]{"field_spec_id"},
                    "_id = ?",
                    new String[]{localValueId + ""},
                    null,
                    null,
                    null
            );
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getValue(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("section_field_value_specs",
                    new String[]{"value"},
                    "_id = " + id,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Values come back in the order the query returns them, as no ORDER BY is given. The result is
     * null, not empty, when the field spec has no values.
     */
    public List<String> getValuesByFieldSpec(long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<String> values = null;
        try {
            cursor = db.query("section_field_value_specs",
                    new String[]{"value"},
                    "field_spec_id = " + fieldSpecId,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.getCount() > 0) {
                values = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    public synchronized void save(FieldValueSpec value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = value.toContentValues(null);
        // Insert if new; when the row already exists the insert is ignored and the row is updated instead
        long insertedId = db.insertWithOnConflict("section_field_value_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // CONFLICT_IGNORE returns -1 when the row already exists. If the row was inserted under an
        // id different from value.getLocalId(), the row with that id is updated as well.
        if (insertedId == -1 || !AppUtils.isSameValue(value.getLocalId(), insertedId)) {
            db.update("section_field_value_specs", values, "_id = " + value.getLocalId(), null);
        }
    }

    /**
     * Names here are the stored value strings themselves.
     */
    public String getName(long id) {
        return getValue(id);
    }

    public Long getChoiceId(Long fieldSpecId, String value) {
        return findIdByFieldSpecAndValue(fieldSpecId, value);
    }

    public List<String> getChoiceLabels(Long fieldSpecId) {
        return getValuesByFieldSpec(fieldSpecId);
    }
}
