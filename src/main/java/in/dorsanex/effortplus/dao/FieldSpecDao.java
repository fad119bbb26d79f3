/*
 * Reads and writes field specification rows in the local field_specs table, with a few lookups
 * that join visibility criteria, auto-fill mappings, entity specs, form specs and work specs. One
 * instance is created lazily from a Context. Most methods fetch the database from DatabaseManager;
 * methods that take a DatabaseWrapper run on the caller's database instead, and the one-argument
 * save uses the shared database. A typical lookup builds SQL by splicing numeric ids and quoting
 * strings through sqlString, runs one query, maps rows with FieldSpec.populateFromCursor and
 * closes the cursor in a finally block. A map keyed by field spec id caches whole FieldSpec
 * objects for three lookups, and saving a spec removes its id from that map so the next cached
 * read reloads it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldSpecDao {

    /**
     * Set on the first getInstance call and then kept, so the Context given first is the one every
     * later call uses.
     */
    private static FieldSpecDao instance;
    /**
     * Maps a field spec id to the FieldSpec last loaded for it. Cache misses in getFieldType,
     * getLabelById and getCachedFieldSpec fill it, and saveFieldSpec removes an id. Otherwise an
     * entry stays as loaded, except that getFieldType and getLabelById reload one whose type is
     * null.
     */
    private Map<Long, FieldSpec> entityCache = new ConcurrentHashMap<>();
    /**
     * Used to reach DatabaseManager and the other repositories and DAOs on each call.
     */
    private Context context;

    private FieldSpecDao(Context context) {
        this.context = context;
    }

    /**
     * After the first call the same instance comes back and the argument is ignored.
     */
    public static FieldSpecDao getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new FieldSpecDao(applicationContext);
        }
        return instance;
    }

    // Quoted SQL string literal; a null value becomes 'null' as plain concatenation would give
    private static String sqlString(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside, so O'Neil
        // becomes 'O''Neil' in the SQL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Fields of one group within one form, ordered by display_order. Both ids are spliced in as
     * text, so a null id gives "= null", which matches no row in SQL, and the result is an empty
     * list.
     */
    public List<FieldSpec> getFieldSpecsByGroup(Long formSpecId, Long formFieldGroupSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        List<FieldSpec> fieldSpecs = new ArrayList<>();
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId +
                    " AND form_field_group_spec_id = " + formFieldGroupSpecId, null, null, null, "display_order ASC");
            while (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                fieldSpecs.add(fieldSpec);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return fieldSpecs;
    }

    /**
     * Returns each field of the form whose formula contains uniqueId anywhere, through LIKE
     * '%id%'. For example "F1" also matches a formula that mentions "F12". Any % or _ inside
     * uniqueId acts as a LIKE wildcard, and rows come back in no set order.
     */
    public List<FieldSpec> getFieldSpecsWithFormulaContaining(long formSpecId, String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        List<FieldSpec> fieldSpecs = new ArrayList<>();
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId +
                            " AND formula LIKE " + sqlString("%" + uniqueId + "%"), null, null, null,
                    null);
            while (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                fieldSpecs.add(fieldSpec);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return fieldSpecs;
    }


    /**
     * Labels are ordered by _id, not display_order, so list order follows row ids; the list is
     * empty when the form has no fields.
     */
    public List<String> getFieldLabels(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        List<String> labels = new ArrayList<>();
        try {
            cr = db.query("field_specs", new String[]{"label"}, "form_spec_id = " + formSpecId, null, null, null, "_id");
            while (cr.moveToNext()) {
                labels.add(cr.getString(0));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return labels;
    }

    /**
     * Returns null both when no row matches the form and field pair and when the matching row's
     * formula is NULL, so a caller cannot tell the two cases apart.
     */
    public String getFormula(Long fieldSpecId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT formula FROM field_specs WHERE form_spec_id = " + formSpecId + " AND _id = " + fieldSpecId
                    , null);
            if (cr.moveToNext() && !cr.isNull(0)) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * When several rows share the unique id across forms, the row with the highest _id supplies
     * the label.
     */
    public String getLabelByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;

        try {
            cr = db.query("field_specs", new String[]{"label"}, "unique_id = " + sqlString(uniqueId), null, null, null, "_id DESC");
            if (cr.moveToNext()) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Uses the same highest-_id rule as getLabelByUniqueId, but caps the query at one row and maps
     * every column into a new FieldSpec.
     */
    public FieldSpec getFieldSpecByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;

        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "unique_id = " + sqlString(uniqueId), null, null, null, "_id DESC", "1");
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return null;
    }

    /**
     * Takes the form spec id that FormSpecDao gives for purpose 4 and lists that form's fields of
     * type 14. When that lookup returns null, no query runs and an empty list comes back.
     */
    public ArrayList<FieldSpec> getSubFormFieldSpecs() {
        ArrayList<FieldSpec> fieldSpecs = new ArrayList<>();

        Long subFormSpecId = FormSpecDao.getInstance(context).getSystemFormIdByPurpose(4);
        if (subFormSpecId == null) {
            return fieldSpecs;
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT * FROM field_specs WHERE form_spec_id = " + subFormSpecId + " AND type = 14", null);
            while (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                fieldSpecs.add(fieldSpec);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return fieldSpecs;
    }

    /**
     * Reads type_extra of the same type 14 fields as getSubFormFieldSpecs and stores each as a
     * Long, used as both key and value, so the map acts as a set of ids. Repeated values collapse
     * into one entry.
     */
    public HashMap<Long, Long> getSubFormExtraIds() {
        Long subFormSpecId = FormSpecDao.getInstance(context).getSystemFormIdByPurpose(4);
        HashMap<Long, Long> extraIds = new HashMap<>();
        if (subFormSpecId == null) {
            return extraIds;
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT type_extra FROM field_specs WHERE form_spec_id = " + subFormSpecId + " AND type = 14"
                    , null);
            while (cr.moveToNext()) {
                // A NULL or non-numeric type_extra makes Long.valueOf throw NumberFormatException,
                // which leaves the method after the finally block closes the cursor.
                Long entityId = Long.valueOf(cr.getString(0));
                extraIds.put(entityId, entityId);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return extraIds;
    }

    /**
     * True when at least one field of the form has searchable_field stored as the text 'true'.
     * SQLite compares text case-sensitively, so 'TRUE' or 1 would not count.
     */
    public boolean hasSearchableFields(Long formSpecId) {
        boolean hasFields = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            getInstance(context);
            cr = db.rawQuery("SELECT COUNT   (  _id) as COUNT FROM field_specs WHERE form_spec_id = " + formSpecId
                    + " AND searchable_field = 'true'", null);
            if (cr.moveToNext() && cr.getInt(0) > 0) {
               return true;
            }

        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return hasFields;

    }

    /**
     * Reads skeleton_form_field_spec_id from the first row with this unique id, in no set order.
     * getLong turns a NULL column into 0, so 0 may mean no skeleton link, while null means no row
     * at all.
     */
    public Long getSkeletonFieldId(String uniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"skeleton_form_field_spec_id"}, "unique_id = " + sqlString(uniqueId), null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getLong(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Type of the row with this _id, or -1 when none matches. It uses the caller's database, so it
     * can run inside the caller's transaction.
     */
    public int queryFieldType(DatabaseWrapper db, Long fieldSpecId) {
        Cursor cursor = null;
        try {
            cursor = db.query("field_specs", new String[]{"type"}, "_id = " + fieldSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * A null id or a missing row returns -1 and leaves the cache untouched. A cached spec with a
     * null type counts as a miss and is replaced by a fresh copy. If that fresh copy also has a
     * null type, unboxing it on return throws NullPointerException.
     */
    public int getFieldType(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return -1;
        }
        // look in the cache first, then fall back to the database
        FieldSpec fieldSpec = entityCache.get(fieldSpecId);

        if (fieldSpec == null || fieldSpec.getFieldType() == null) {
            fieldSpec = findFieldSpecById(fieldSpecId);
            if (fieldSpec != null) {
                entityCache.put(fieldSpecId, fieldSpec);
            } else {
                return -1;
            }
        }
        return fieldSpec.getFieldType();
    }

    /**
     * Type of the highest-_id row with this unique id across all forms, or -1 when there is none.
     */
    public int getLatestFieldTypeByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"type"}, "unique_id = " + sqlString(uniqueId), null, null, null, "_id DESC");
            if (cr.moveToNext()) {
                return cr.getInt(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return -1;
    }

    /**
     * Same as getLatestFieldTypeByUniqueId but without ordering, so with several rows for the
     * unique id, whichever row SQLite returns first decides the type.
     */
    public int getFieldTypeByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"type"}, "unique_id = " + sqlString(uniqueId), null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getInt(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return -1;
    }

    /**
     * Unique id of the row with this _id, read on the caller's database; null when no row matches.
     */
    public String getUniqueIdById(DatabaseWrapper db, Long fieldSpecId) {
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"unique_id"}, "_id = " + fieldSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Caches the same way as getFieldType, including reloading an entry whose type is null. The
     * value returned is the spec's getUniqueId, and null comes back for a null id or a missing
     * row.
     */
    public String getLabelById(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }

        // look in the cache first, then fall back to the database
        FieldSpec fieldSpec = entityCache.get(fieldSpecId);
        if (fieldSpec == null || (fieldSpec.getFieldType() == null)) {
            fieldSpec = findFieldSpecById(fieldSpecId);
            if (fieldSpec != null) {
                entityCache.put(fieldSpecId, fieldSpec);
            } else {
                return null;
            }
        }
        return fieldSpec.getUniqueId();

    }

    //    This function will get the field spec ids which are already present visibility criteria as parent field
    public String getVisibilityCriteriaFieldSpecIds(String parentFieldSpecIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // A null or empty id list returns "" before any query is built.
        if (TextUtils.isEmpty(parentFieldSpecIds)) {
            return "";
        }
        Cursor cr = null;
        try {
            // parentFieldSpecIds is a comma-separated id list spliced unquoted into IN(...), e.g.
            // "3,5,9". group_concat joins the matching field_spec_id values with commas, one per
            // criteria row, so id 5 with two criteria rows gives "5,5". No match yields NULL,
            // which turns into "".
            cr = db.rawQuery(" SELECT group_concat(field_spec_id) FROM visibility_criterias WHERE field_spec_id IN(" + parentFieldSpecIds + ")", null);
            if (cr.moveToNext() && !cr.isNull(0)) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return "";
    }

    //    This is to get the ids of the fields that have been configured for auto fill
    public String getAutoFillFieldIds(String parentFieldSpecIds, String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        if (TextUtils.isEmpty(parentFieldSpecIds)) {
            return "";
        }
        Cursor cr = null;
        try {
            // Links each auto-fill spec of the form spec with this unique id, skipping ones marked
            // deleted, to its field mappings and then to field_specs rows by unique id. Of the ids
            // in parentFieldSpecIds it keeps those that are mapped, each once through distinct,
            // e.g. "4,8". For inner joins SQLite applies the combined ON condition to the joined
            // rows, so the bare first JOIN is still constrained.
            cr = db.rawQuery(" SELECT group_concat(distinct(f._id)) FROM work_form_auto_fill_specs w" +
                    " JOIN work_form_auto_fill_field_mapping_specs w1 JOIN field_specs f" +
                    " ON w._id = w1.form_auto_fill_id AND w1.form_field_spec_unique_id = f.unique_id" +
                    " WHERE (w.deleted IS NULL OR w.deleted = 'false')" +
                    " AND w.form_spec_unique_id = " + sqlString(uniqueId) + " AND f._id IN(" +
                    parentFieldSpecIds + ")", null);
            if (cr.moveToNext() && !cr.isNull(0)) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return "";
    }

    /**
     * True when the form has at least one type 18 field with this selector. COUNT without GROUP BY
     * always yields exactly one row, so the moveToNext result is not checked.
     */
    public boolean hasSelectorOfType18(long formSpecId, String selector) {
        boolean hasMeasurements = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT COUNT(_id) AS count FROM field_specs WHERE form_spec_id = " + formSpecId
                    + " AND selector = " + sqlString(selector) + " AND type = 18", null);
            cr.moveToNext();
            hasMeasurements = cr.getLong(0) > 0;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return hasMeasurements;
    }

    /**
     * True only when the row with this _id has required stored as the text 'true'. A missing row
     * gives a count of 0 and so returns false.
     */
    public boolean isRequiredInDb(DatabaseWrapper db, Long fieldSpecId) {
        boolean isRequired = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM field_specs WHERE _id = " + fieldSpecId + " AND required = 'true'", null);
            if (cursor.moveToNext()) {
                isRequired = cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isRequired;
    }

    /**
     * Runs the same check as isRequiredInDb on the default database.
     */
    public boolean isRequired(Long id) {
        return isRequiredInDb(DatabaseManager.getInstance(context).getDatabase(), id);
    }

    /**
     * Adds the number of rows in field_specs and in section_field_specs of this form whose formula
     * contains uniqueId as a substring; a match in either table gives true. As with
     * getFieldSpecsWithFormulaContaining, "F1" also matches "F12".
     */
    public boolean isFormulaUsedInForm(Long idForm, String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean hasMeasurements = false;
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT ((SELECT COUNT (_id) AS COUNT  FROM field_specs WHERE field_specs.formula LIKE "
                            + sqlString("%" + uniqueId + "%") + " AND field_specs.form_spec_id = " + idForm + " ) + " +
                            "(SELECT COUNT (_id) AS COUNT  FROM section_field_specs WHERE section_field_specs.formula LIKE "
                            + sqlString("%" + uniqueId + "%") + " AND section_field_specs.form_spec_id = " + idForm + ")) AS COUNT"
                    , null);
            if (cr.moveToNext() && cr.getInt(0) > 0) {
                hasMeasurements = true;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return hasMeasurements;
    }

    /**
     * The formSpecId argument goes through WorkSpecRepository.getFormSpecId, and the id it returns
     * is the one filtered on. A match needs the given skeleton link, visible = 1 and
     * visible_for_client stored as 'true'.
     */
    public boolean isVisibleSkeletonField(Long formSpecId, Long skeletonFieldId) {
        FormSpecDao.getInstance(context);
        String columns = "SELECT count(_id) FROM field_specs " +
                "WHERE " +
                "form_spec_id = " + WorkSpecRepository.getInstance(context).getFormSpecId(formSpecId) + " AND skeleton_form_field_spec_id = " + skeletonFieldId +
                " AND visible = 1 AND visible_for_client = 'true'";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean hasMeasurements = false;
        Cursor cr = null;
        try {
            cr = db.rawQuery(columns, null);
            if (cr.moveToNext()) {
                hasMeasurements = cr.getInt(0) > 0;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return hasMeasurements;
    }

    /**
     * Counts fields linked to the skeleton id INVISIBLE_SYSTEM_FIELDS with visible_for_client
     * 'true' in the form spec that the work spec refers to by unique id. The form spec must not be
     * withdrawn and the work spec must not be deleted, and the result is true when the count is
     * above zero.
     */
    public boolean hasVisibleFieldsForWorkSpec(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT COUNT(fis._id) AS count FROM field_specs fis" +
                " JOIN form_specs fs ON fis.form_spec_id = fs._id AND fs.withdrawn = 'false'" +
                " JOIN work_specs ws ON fs.unique_id = ws.form_spec_unique_id AND ws._id = " + workSpecId + " AND ws.deleted = 'false'" +
                " WHERE fis.skeleton_form_field_spec_id = " + EffortProvider.SkeletonFields.INVISIBLE_SYSTEM_FIELDS + " AND visible_for_client = 'true'";
        // The query runs before the try block, so if rawQuery throws there is no cursor left to
        // close.
        Cursor c = db.rawQuery(query, null);
        try {
            if (c.moveToNext()) {
                return c.getInt(0) > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached only if the COUNT query returns no row; since COUNT always returns one, the
        // count decides the result.
        return true;
    }

    /**
     * Inserts the spec's content values. If the insert returns -1, or AppUtils.areEqual says the
     * returned id differs from the spec's id, it updates the row whose _id is the spec's id with
     * the same values. For example, spec id 42 with an insert returning -1 leads to UPDATE ...
     * WHERE _id = 42. The method is synchronized on this instance.
     */
    public synchronized void saveFieldSpec(DatabaseWrapper db, FieldSpec fieldSpec) {
        ContentValues fieldValues = fieldSpec.toContentValues(null);
        long fieldSpecId = db.insertWithOnConflict("field_specs", null, fieldValues, 4);
        if (fieldSpecId == -1 || !AppUtils.areEqual(fieldSpec.getFieldSpecId(), fieldSpecId)) {
            db.update("field_specs", fieldValues, "_id = " + fieldSpec.getFieldSpecId(), null);
        }
        // Eviction happens after the write, so a cached read made after this call loads the saved
        // row.
        if (fieldSpec.getFieldSpecId() != null) {
            entityCache.remove(fieldSpec.getFieldSpecId());
        }
    }

    /**
     * True when the form has any field with remote_field = 1. As with hasSelectorOfType18, COUNT
     * always returns a row.
     */
    public boolean hasRemoteFields(long formSpecId) {
        boolean hasMeasurements = false;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.rawQuery("SELECT COUNT(_id) AS count FROM field_specs WHERE form_spec_id = " + formSpecId
                    + " AND remote_field = 1", null);
            cr.moveToNext();
            hasMeasurements = cr.getLong(0) > 0;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return hasMeasurements;
    }


    /**
     * Uses getSharedDatabase rather than getDatabase, then calls the two-argument save. Both
     * methods are synchronized on this instance, so the nested call re-enters the same lock.
     */
    public synchronized void saveFieldSpec(FieldSpec fieldSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getSharedDatabase();
        saveFieldSpec(db, fieldSpec);
    }

    /**
     * Returns the first field of the form with this selector, leaving out types 13, 12, 22, 27, 6,
     * 5 and 25, the same set getNonLayoutFields excludes. With several matches, whichever row
     * SQLite returns first wins.
     */
    public FieldSpec getFieldBySelector(Long formSpecId, String selector) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId +
                            " AND selector = " + sqlString(selector) + " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)"
                    , null, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Compares the whole formula text exactly, not as a substring, and only on rows with computed
     * stored as 'true' and type compared against '15' as written.
     */
    public FieldSpec getComputedFieldByFormula(Long formSpecId, String formula) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId +
                            " AND computed = 'true' AND formula = " + sqlString(formula) +
                            " AND type = '15'"
                    , null, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }

        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;

    }

    public String getEntityTitleForType(String extra) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            // Only the first joined row is read, so when several field specs share this type_extra
            // a single title comes back.
            cr = db.rawQuery(" SELECT title FROM entity_specs JOIN field_specs ON entity_specs . _id = field_specs . type_extra" +
                    " WHERE type_extra = " + sqlString(extra), null);
            // If no field spec has this type_extra joined to an entity spec, null is returned.
            return cr.moveToNext() ? cr.getString(0) : null;

        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Returns null when the id does not belong to that form.
     */
    public String getLabelByIdAndForm(Long fieldSpecId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;

        try {
            cr = db.query("field_specs", new String[]{"label"}, "_id = " + fieldSpecId + " AND form_spec_id = " + formSpecId, null, null, null, "_id DESC");
            if (cr.moveToNext()) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Like getFieldBySelector but with no type exclusion, and run on the caller's database.
     */
    public FieldSpec findBySelectorIn(DatabaseWrapper db, Long formSpecId, String selector) {
        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId +
                            " AND selector = " + sqlString(selector)
                    , null, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Unlike getFieldType and getLabelById, any cached entry is returned as it is, even one whose
     * type is null. A miss in the database returns null and caches nothing. The object returned is
     * the one held in the map, so changes a caller makes to it show up in later cached reads until
     * saveFieldSpec evicts it.
     */
    public FieldSpec getCachedFieldSpec(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }

        // look in the cache first, then fall back to the database
        FieldSpec fieldSpec = entityCache.get(fieldSpecId);
        if (fieldSpec == null) {
            fieldSpec = findFieldSpecById(fieldSpecId);
            if (fieldSpec != null) {
                entityCache.put(fieldSpecId, fieldSpec);
            }
        }
        return fieldSpec;

    }

    public FieldSpec findBySelector(Long formSpecId, String selector) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findBySelectorIn(db, formSpecId, selector);
    }

    /**
     * Uncached lookup by _id that builds a new FieldSpec on each call. A null id is spliced as
     * "null" and matches nothing, giving null.
     */
    public FieldSpec findFieldSpecById(Long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "_id = " + fieldSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return null;
    }

    /**
     * First field id in the form linked to that skeleton field, run on the caller's database; null
     * when none is linked.
     */
    public Long findIdBySkeleton(DatabaseWrapper db, Long formSpecId, Long skeletonFormFieldSpecId) {
        Cursor cr = null;
        try {
            cr =
                    db.query("field_specs", new String[]{"_id"},
                            "form_spec_id = " + formSpecId + " AND " +
                                    "skeleton_form_field_spec_id = " + skeletonFormFieldSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getLong(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    public Long findIdBySkeletonAndForm(Long formSpecId, Long skeletonFormFieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findIdBySkeleton(db, formSpecId, skeletonFormFieldSpecId);
    }

    /**
     * Highest _id among rows with this unique id across all forms, on the caller's database.
     */
    public Long findIdByUniqueId(DatabaseWrapper db, String uniqueId) {
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"_id"}, "unique_id = " + sqlString(uniqueId), null, null, null, "_id DESC");
            if (cr.moveToNext()) {
                return cr.getLong(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Id of the field with this unique id in one form. There is no ordering, so if the form holds
     * several, whichever row comes first is used.
     */
    public Long findIdByUniqueIdInForm(DatabaseWrapper db, String uniqueId, Long formSpecId) {
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"_id"}, "unique_id = " + sqlString(uniqueId) + " AND form_spec_id = " + formSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getLong(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    public Long getIdByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findIdByUniqueId(db, uniqueId);
    }

    public Long getIdByUniqueIdInForm(String uniqueId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findIdByUniqueIdInForm(db, uniqueId, formSpecId);
    }

    /**
     * Same query as findIdByUniqueIdInForm, run on the default database.
     */
    public Long getIdByUniqueIdAndForm(String uniqueId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"_id"}, "unique_id = " + sqlString(uniqueId) + " AND form_spec_id = " + formSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getLong(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Comma-joined ids of the form's fields in _id order; ids 5, 9 and 12 give "5,9,12", and no
     * fields give "". The format matches the id lists that getVisibilityCriteriaFieldSpecIds and
     * getAutoFillFieldIds splice into IN(...).
     */
    public String getIdListForForm(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> ids = new ArrayList<>();

        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"_id"}, "form_spec_id = " + formSpecId, null, null, null, "_id");
            while (cr.moveToNext()) {
                ids.add(cr.getLong(0));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return ids.size() > 0 ? TextUtils.join(",", ids) : "";
    }

    /**
     * All ids with this unique id across forms, in no set order; an empty list when there are
     * none.
     */
    public List<Long> getIdsByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> ids = new ArrayList<>();

        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"_id"}, "unique_id = " + sqlString(uniqueId), null, null, null, null);
            while (cr.moveToNext()) {
                ids.add(cr.getLong(0));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return ids;

    }

    /**
     * Unique id of the form's field with this selector; the first row wins when several share it.
     */
    public String getUniqueIdBySelector(String selector, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", new String[]{"unique_id"}, "selector = " + sqlString(selector) + " AND form_spec_id = " + formSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Exact label match within the form; the first row wins when several fields share the label.
     */
    public FieldSpec findByLabel(String label, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "label = " + sqlString(label) + " AND " +
                            "form_spec_id = " + formSpecId, null, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Starts from all fields of the form in display_order. requiredOnly adds required = 'true',
     * clientVisible keeps only the listed types, and both filters can apply together.
     */
    public List<FieldSpec> getFormFields(long formSpecId, boolean requiredOnly, boolean clientVisible) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<FieldSpec> formFields = new ArrayList<>();

        String where = "form_spec_id = " + formSpecId;
        if (requiredOnly) {
            where += " AND required = 'true'";
        }
        if (clientVisible) {
            where += " AND type IN (1, 2, 16, 3, 11, 19, 4, 5, 14, 20, 7, 24, 8, 9, 10, 15, 28, 25)";
        }

        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, where, null, null, null, "display_order ASC");
            while (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                formFields.add(fieldSpec);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return formFields;
    }

    public String getRequiredFieldIds(long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            // Keeps fields that are required, not computed, not default fields, not restricted
            // from mobile, and not hidden or read-only. A NULL computed, default_field, visible or
            // editable passes, but restrict_data_from_mobile must equal 'false', so a NULL there
            // excludes the field. The result looks like "12,15", or "" when nothing matches.
            cr = db.rawQuery("SELECT group_concat(_id) FROM field_specs WHERE form_spec_id = " + formSpecId
                    + " AND required = 'true'" +
                    " AND (computed IS NULL OR computed = 'false')" +
                    " AND (default_field IS NULL OR default_field = 'false')" +
                    " AND restrict_data_from_mobile = 'false'" +
                    " AND (visible IS NULL OR visible = 1)" +
                    " AND (editable IS NULL OR editable = 1)", null);
            if (cr.moveToNext() && !cr.isNull(0)) {
                return cr.getString(0);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return "";

    }

    /**
     * Calls getFormFieldSpecs with simpleSearch true, so only fields flagged simple_search 'true'
     * come back.
     */
    public List<FieldSpec> getSimpleSearchFields(long formSpecId) {
        return getFormFieldSpecs(formSpecId, true);
    }

    /**
     * When simpleSearch is false the simple_search filter is dropped and every field of the form
     * is returned, in no set order. A null Boolean throws NullPointerException when it is unboxed
     * by the negation.
     */
    public List<FieldSpec> getFormFieldSpecs(long formSpecId, Boolean simpleSearch) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<FieldSpec> searchableFields = new ArrayList<>();

        String selection = "form_spec_id = " + formSpecId +
                " AND simple_search = 'true'";
        if (!simpleSearch) {
            selection = "form_spec_id = " + formSpecId;
        }

        Cursor cr = null;

        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, selection,
                    null, null, null, null);
            while (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                searchableFields.add(fieldSpec);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return searchableFields;
    }

    /**
     * type values 1, 2 and 3 each limit the query to a fixed type set, any other value applies no
     * type filter, and a null type throws NullPointerException on comparison. The query picks the
     * form spec with the highest _id for this unique id and takes its client-visible fields. It
     * then drops fields whose unique id already appears as an item_id with item_type '4' for this
     * work spec in work_spec_field_labels.
     */
    public ArrayList<FieldSpec> getUnlabeledClientFields(long workSpecId, String uniqueId, Integer type) {
        ArrayList<FieldSpec> fieldSpecs = new ArrayList<>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String typeString = "";
        if (type == 1) {
            typeString = "type IN (19,3) AND ";
        } else if (type == 2) {
            typeString = "type IN (7,14) AND ";
        } else if (type == 3) {
            typeString = "type IN (1) AND ";
        }
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM (SELECT * FROM field_specs WHERE form_spec_id IN (SELECT _id FROM form_specs WHERE unique_id = " + sqlString(uniqueId) +
                        " ORDER BY _id DESC LIMIT 1) AND " + typeString + "visible_for_client = 'true') AS result where result.unique_id NOT IN ( SELECT item_id from work_spec_field_labels WHERE work_spec_id=" + workSpecId
                    + " AND item_type='4')", null);
            while (c.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(c);
                fieldSpecs.add(fieldSpec);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fieldSpecs;
    }

    //returns all non layout fields as a list of field specs for a form
    public List<FieldSpec> getNonLayoutFields(Long formSpecId) {
        // Stays null when the query finds no rows, so a form without non-layout fields returns
        // null rather than an empty list.
        ArrayList<FieldSpec> fieldSpecs = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = " + formSpecId
                    + " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)", null, null, null, null);
            if (c.getCount() > 0) {
                fieldSpecs = new ArrayList<>(c.getCount());
            }
            while (c.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(c);
                fieldSpecs.add(fieldSpec);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fieldSpecs;
    }

    /**
     * Same as findFieldSpecById, so it skips the cache.
     */
    public FieldSpec getFieldSpec(Long fieldSpecId) {
        return findFieldSpecById(fieldSpecId);
    }

    /**
     * The field spec with this unique id in the given form spec, or null when it has none.
     */
    public FieldSpec getFieldSpec(Long formSpecId, String uniqueId) {
        return getFieldSpec(DatabaseManager.getInstance(context).getDatabase(), formSpecId, uniqueId);
    }

    /**
     * Passes both values as bound arguments rather than spliced text. String.valueOf turns a null
     * id or unique id into the text "null", which is then compared as an ordinary value.
     */
    public FieldSpec getFieldSpec(DatabaseWrapper db, Long formSpecId, String uniqueId) {
        Cursor cr = null;
        try {
            cr = db.query("field_specs", EffortProvider.FieldSpecs.ALL_COLUMNS, "form_spec_id = ? AND unique_id = ?",
                    new String[]{String.valueOf(formSpecId), String.valueOf(uniqueId)}, null, null, null);
            if (cr.moveToNext()) {
                FieldSpec fieldSpec = new FieldSpec();
                fieldSpec.populateFromCursor(cr);
                return fieldSpec;
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return null;
    }

    /**
     * Like getFieldSpecIdByUniqueId and getLatestIdByUniqueId below, this forwards to
     * getIdByUniqueId, so it returns the highest _id with the unique id across all forms.
     */
    public Long getFieldSpecId(String uniqueId) {
        return getIdByUniqueId(uniqueId);
    }

    /**
     * The id of the field spec with this unique id in the spec of the given local form.
     */
    public Long getFieldSpecId(String uniqueId, Long localFormId) {
        // Finds the local form's spec id through FormRepository, then looks the unique id up
        // within that form spec.
        return getIdByUniqueIdInForm(uniqueId, FormRepository.getInstance(context).getFormSpecIdByFormId(localFormId));
    }

    /**
     * The id of the first field spec of the given type in a form spec, or null when it has none.
     */
    public Long getFieldSpecId(Long formSpecId, int type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cr = null;
        try {
            // Bound arguments and ORDER BY _id make this the lowest _id of that type in the form.
            // The "" + concatenation turns a null formSpecId into the text "null".
            cr = db.rawQuery("SELECT _id FROM field_specs WHERE form_spec_id = ? AND type = ? ORDER BY _id",
                    new String[]{"" + formSpecId, "" + type});
            return cr.moveToNext() ? cr.getLong(0) : null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    public Long getFieldSpecIdByUniqueId(String uniqueId) {
        return getIdByUniqueId(uniqueId);
    }

    public Long getLatestIdByUniqueId(String uniqueId) {
        return getIdByUniqueId(uniqueId);
    }

    /**
     * Forwards to findIdBySkeletonAndForm on the default database; querySkeletonFieldSpecId below
     * does the same on the caller's database.
     */
    public Long getSkeletonFieldSpecId(Long formSpecId, Long skeletonFormFieldSpecId) {
        return findIdBySkeletonAndForm(formSpecId, skeletonFormFieldSpecId);
    }

    public Long querySkeletonFieldSpecId(DatabaseWrapper db, Long formSpecId, Long skeletonFormFieldSpecId) {
        return findIdBySkeleton(db, formSpecId, skeletonFormFieldSpecId);
    }

    /**
     * Forwards to findIdByUniqueIdInForm on the caller's database.
     */
    public Long queryFieldSpecId(DatabaseWrapper db, String uniqueId, Long formSpecId) {
        return findIdByUniqueIdInForm(db, uniqueId, formSpecId);
    }

    /**
     * Uncached; reads the unique id by _id through getUniqueIdById on the default database.
     */
    public String getUniqueId(Long fieldSpecId) {
        return getUniqueIdById(DatabaseManager.getInstance(context).getDatabase(), fieldSpecId);
    }

    /**
     * Passes the string unchanged to EmployeeDao.getEmpIdsIn and returns its list.
     */
    public List<Long> getEmployeeIds(String employeeIds) {
        return EmployeeDao.getInstance(context).getEmpIdsIn(employeeIds);
    }
}
