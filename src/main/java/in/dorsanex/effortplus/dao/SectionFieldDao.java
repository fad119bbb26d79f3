/*
 * Looks up and saves field specifications stored in section_field_specs, finding them by local
 * _id, unique_id, selector, type or formula text within forms and sections. Id lookups go through
 * getFieldSpecById, which checks the cache first, calls loadFieldSpecById on a miss and stores
 * what it loads. getFieldWidth and getFieldText also read and fill that cache, while every other
 * query reads the table each time. Where several rows share a unique_id, the lookups that order by
 * _id DESC return the highest id. Missing rows give null in most lookups, 0L in the two type-based
 * id lookups, and false in the count checks.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton DAO for section_field_specs with an in-memory cache of specs by id. The cache is
 * filled by lookups, and saveFieldSpec drops the saved spec's cached entry.
 */
public class SectionFieldDao {
    private Context context;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why each get is preceded by a null
     * id check and each put by a null spec check; entries are removed only on saveFieldSpec's
     * update path.
     */
    private Map<Long, SectionFieldSpec> cache = new ConcurrentHashMap<Long, SectionFieldSpec>();

    private static SectionFieldDao instance;

    private SectionFieldDao(Context context) {
        this.context = context;
    }

    /**
     * Created lazily without locking; the context from the first call is kept for every later
     * caller.
     */
    public static SectionFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldDao(context);
        }
        return instance;
    }

    /**
     * For a spec whose local id is 42 and not yet stored, CONFLICT_IGNORE lets the insert succeed,
     * the returned 42 matches and the method returns before the cache is touched. If row 42
     * already exists the insert is ignored, the returned id does not match, and the row is
     * overwritten by the update below before its cached copy is evicted so the next
     * getFieldSpecById reloads it. With a null local id the update's condition reads _id = null,
     * which matches no row in SQL.
     */
    public synchronized void saveFieldSpec(SectionFieldSpec fieldSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = fieldSpec.toContentValues(null);
        // Insert if new; otherwise update the existing row
        long id = db.insertWithOnConflict("section_field_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && AppUtils.areEqual(fieldSpec.getLocalId(), id)) return;
        db.update("section_field_specs", values,
                "_id = " + fieldSpec.getLocalId(), null);
        Long localId = fieldSpec.getLocalId();
        if (localId != null) {
            cache.remove(localId);
        }
    }

    /**
     * True when no field of the section has a type outside the listed set, which includes a
     * section with no fields at all, since the count is then 0.
     */
    public boolean isSectionSimple(long sectionSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            // Counts the section's fields whose type is not in the listed types
            cursor = db.rawQuery("SELECT COUNT(*) FROM section_field_specs WHERE section_spec_id = " + sectionSpecId
                    + " AND type NOT IN(1, 8, 2, 16, 9, 10, 14, 7, 25, 4, 5, 15)", null);
            // A COUNT query returns one row, so the result rests on the count; the moveToNext
            // check only turns an absent row into false.
            return cursor.moveToNext() && cursor.getInt(0) <= 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any field of the form has remote_field set to 1.
     */
    public boolean hasRemoteFieldsInForm(long formSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM section_field_specs WHERE form_spec_id = " + formSpecId
                    + " AND remote_field = 1", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * First field in the form whose selector equals the text exactly; no order is given, so among
     * duplicates the row SQLite returns first is used.
     */
    public SectionFieldSpec getFieldSpecByFormAndSelector(long formSpecId, String selector) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
                    "form_spec_id = " + formSpecId + " AND selector = ?",
                    new String[]{String.valueOf(selector)}, null, null, null);
            if (cursor.moveToNext()) {
                SectionFieldSpec fieldSpec = new SectionFieldSpec();
                fieldSpec.populateFromCursor(cursor);
                return fieldSpec;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null id returns before the cache is touched because ConcurrentHashMap.get throws on null.
     * A cached spec is handed out as the same object on every call, so changes one caller makes to
     * it are seen by later callers until saveFieldSpec evicts it.
     */
    public SectionFieldSpec getFieldSpecById(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }
        SectionFieldSpec cachedFieldSpec = cache.get(fieldSpecId);
        if (cachedFieldSpec != null) {
            return cachedFieldSpec;
        }
        SectionFieldSpec fieldSpec = loadFieldSpecById(fieldSpecId);
        // Missing rows are not cached, so a later lookup for the same id queries the table again.
        if (fieldSpec != null) {
            cache.put(fieldSpecId, fieldSpec);
        }
        return fieldSpec;
    }

    /**
     * First field in the form whose formula contains formulaField as a substring, so a search for
     * F1 also matches a formula holding F12; any % or _ inside formulaField acts as a LIKE
     * wildcard, and SQLite's LIKE ignores ASCII case.
     */
    public SectionFieldSpec getFieldSpecByFormulaLike(long formSpecId, String formulaField) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
                    "form_spec_id = " + formSpecId + " AND formula LIKE ?",
                    new String[]{"%" + formulaField + "%"}, null, null, null);
            if (cursor.moveToNext()) {
                SectionFieldSpec fieldSpec = new SectionFieldSpec();
                fieldSpec.populateFromCursor(cursor);
                return fieldSpec;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Always queries the table and never reads or writes the cache; getFieldSpecById,
     * getFieldWidth and getFieldText call it on a miss.
     */
    public SectionFieldSpec loadFieldSpecById(long fieldSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
                    "_id = " + fieldSpecId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                SectionFieldSpec fieldSpec = new SectionFieldSpec();
                fieldSpec.populateFromCursor(cursor);
                return fieldSpec;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Id of the first field in the section with this type and exactly this type_extra text, or 0L
     * when none matches, so unlike the unique-id lookups it never returns null.
     */
    public Long getFieldSpecIdByTypeExtra(long sectionSpecId, int type, String typeExtra) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", new String[]{"_id"},
                    "section_spec_id = " + sectionSpecId + " AND type = " + type + " AND type_extra = ?",
                    new String[]{String.valueOf(typeExtra)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * The first field of the given type in the section of the form; 0L, never null, when none.
     */
    public Long getFieldSpecIdByType(long sectionSpecId, int type, long formSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            // All three values are bound as strings, and ordering by display_order makes the
            // earliest-displayed field win when several match.
            cursor = db.query("section_field_specs", new String[]{"_id"},
                    "section_spec_id = ? AND type = ? AND form_spec_id = ?",
                    new String[]{String.valueOf(sectionSpecId), String.valueOf(type), String.valueOf(formSpecId)},
                    null, null, "display_order");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Empty or null uniqueId returns null without a query; among rows sharing the unique_id the
     * highest _id is returned.
     */
    public Long getFieldSpecIdByUniqueId(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", new String[]{"_id"},
                    "unique_id = ?", new String[]{uniqueId}, null, null, "_id DESC");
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

    /**
     * fieldSpecId is matched against the unique_id column within the given form; an empty
     * fieldSpecId or a null formSpecId returns null without a query.
     */
    public Long getFieldSpecIdByUniqueIdAndForm(String fieldSpecId, Long formSpecId) {
        if (TextUtils.isEmpty(fieldSpecId) || formSpecId == null) {
            return null;
        }

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", new String[]{"_id"},
                    "unique_id = ? AND form_spec_id = " + formSpecId, new String[]{fieldSpecId}, null, null, null);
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

    /**
     * Fields of one section in display order; when mandatory is true only rows whose required
     * column holds the text 'true' are kept. Returns null, not an empty list, when nothing
     * matches.
     */
    public List<SectionFieldSpec> getFieldSpecsForSection(long formSpecId, long sectionId, boolean mandatory) {
        Cursor cursor = null;
        List<SectionFieldSpec> fields = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
                    "form_spec_id = " + formSpecId + " AND section_spec_id = " + sectionId +
                            ((mandatory) ? " AND required = 'true'" : ""),
                    null, null, null, "display_order");
            if (cursor.getCount() > 0) {
                fields = new ArrayList<SectionFieldSpec>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                SectionFieldSpec fieldSpec = new SectionFieldSpec();
                fieldSpec.populateFromCursor(cursor);
                fields.add(fieldSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fields;
    }

    /**
     * Unlike getFieldSpecByFormulaLike this returns every match, in no stated order, and an empty
     * list rather than null when none match.
     */
    public List<SectionFieldSpec> getFieldSpecsByFormulaLike(long formSpecId, String formulaField) {
        Cursor cursor = null;
        List<SectionFieldSpec> fields = new ArrayList<SectionFieldSpec>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
                    "form_spec_id = " + formSpecId + " AND formula LIKE ?",
                    new String[]{"%" + formulaField + "%"}, null, null, null);
            while (cursor.moveToNext()) {
                SectionFieldSpec fieldSpec = new SectionFieldSpec();
                fieldSpec.populateFromCursor(cursor);
                fields.add(fieldSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fields;
    }

    /**
     * field_type_extra_form of a field found by unique_id; unlike the label and selector lookups
     * no order is imposed among duplicates.
     */
    public String getFieldTypeExtraForm(String typeExtraUid) {
        if (TextUtils.isEmpty(typeExtraUid)) {
            return null;
        }

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs",
                    new String[]{"field_type_extra_form"},
                    "unique_id = ?", new String[]{typeExtraUid}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null both when no field with this id exists in the form and when its formula column
     * is NULL.
     */
    public String getFormulaById(Long id, Long formId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery("SELECT formula FROM section_field_specs WHERE form_spec_id = " + formId +
                            " AND _id = " + id, null
            );
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Label of the field with the highest _id carrying the unique id; String.valueOf turns a null
     * uniqueId into the text null, which is bound as the value to match.
     */
    public String getLabelByUniqueId(String uniqueId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs",
                    new String[]{"label"},
                    "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * section_spec_id of the field with the highest _id carrying the unique id; an empty or null
     * uniqueId returns null without a query.
     */
    public Long getSectionIdByUniqueId(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs",
                    new String[]{"section_spec_id"},
                    "unique_id = ?", new String[]{uniqueId}, null, null, "_id DESC");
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

    /**
     * Selector of the field with the highest _id carrying the unique id, with the same
     * String.valueOf handling of null as getLabelByUniqueId.
     */
    public String getSelectorByUniqueId(String uniqueId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("section_field_specs",
                    new String[]{"selector"},
                    "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the cached spec's getFieldType value, or -1 for a null or unknown id. A cached entry
     * with a null field type is reloaded and re-cached; a reloaded null field type gives -1.
     */
    public int getFieldWidth(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return -1;
        }
        SectionFieldSpec cachedFieldSpec = cache.get(fieldSpecId);
        if (cachedFieldSpec != null && cachedFieldSpec.getFieldType() != null) {
            return cachedFieldSpec.getFieldType();
        }
        SectionFieldSpec fieldSpec = loadFieldSpecById(fieldSpecId);
        if (fieldSpec != null) {
            // The reloaded spec replaces any cached copy, even when its field type is still null,
            // so such a spec is reloaded on every call.
            cache.put(fieldSpecId, fieldSpec);
            return fieldSpec.getFieldType() == null ? -1 : fieldSpec.getFieldType();
        }
        return -1;
    }

    /**
     * Returns the unique id, trusting the cache only when the cached spec has a non-null
     * getFieldType, the same test getFieldWidth applies; otherwise it reloads, re-caches and
     * returns the reloaded unique id, which may itself be null.
     */
    public String getFieldText(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }
        SectionFieldSpec cachedFieldSpec = cache.get(fieldSpecId);
        if (cachedFieldSpec != null && cachedFieldSpec.getFieldType() != null) {
            return cachedFieldSpec.getUniqueId();
        }
        SectionFieldSpec fieldSpec = loadFieldSpecById(fieldSpecId);
        if (fieldSpec != null) {
            cache.put(fieldSpecId, fieldSpec);
            return fieldSpec.getUniqueId();
        }
        return null;
    }


    /**
     * True when any field names this form uid in field_type_extra_form and has
     * update_form_as_processed set to 1.
     */
    public boolean hasProcessedFormByTypeExtra(String formUid) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM section_field_specs WHERE field_type_extra_form = ?"
                    + " AND update_form_as_processed = 1", new String[]{String.valueOf(formUid)});
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This and getSectionFieldSpec are plain aliases that share getFieldSpecById's cache and null
     * handling.
     */
    public SectionFieldSpec getFieldSpec(Long fieldSpecId) {
        return getFieldSpecById(fieldSpecId);
    }

    public SectionFieldSpec getSectionFieldSpec(Long fieldSpecId) {
        return getFieldSpecById(fieldSpecId);
    }

    /**
     * The type of the section field spec, or 0 when it is unknown.
     */
    public int getFieldType(Long fieldSpecId) {
        // Reads getType, a different value from the getFieldType result that getFieldWidth
        // returns.
        SectionFieldSpec fieldSpec = getFieldSpecById(fieldSpecId);
        return fieldSpec == null || fieldSpec.getType() == null ? 0 : fieldSpec.getType();
    }

    /**
     * null for a null id, an unknown id, or a spec without a unique id.
     */
    public String getUniqueId(Long fieldSpecId) {
        SectionFieldSpec fieldSpec = getFieldSpecById(fieldSpecId);
        return fieldSpec == null ? null : fieldSpec.getUniqueId();
    }
}
