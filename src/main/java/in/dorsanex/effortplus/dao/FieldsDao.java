/*
 * Reads and writes the rows of the fields table, where each row carries one field value of a local
 * form, keyed by local_form_id together with field_spec_id or field_spec_unique_id, with the value
 * split between a local_value column and a remote_value column. Read methods turn cursor rows into
 * FormField objects through FormField.load, and most writes end in upsertField. Before its
 * insert-or-update, upsertField copies spec data onto the field, swaps remote reference ids for
 * local ones and moves media references into the file table. Default filling, copying values
 * between forms, moving fields onto a new form spec, stock sums and reminder lookups are built
 * from these reads and that upsert. Other tables are reached through singleton DAOs and
 * repositories fetched with the same Context, and each cursor opened here is closed in a finally
 * block.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormToWorkLocationMapping;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton DAO; all state lives in the database, so the only instance field besides
 * the singleton is the Context used to reach the database and the other DAOs.
 */
public class FieldsDao {

    /**
     * Context captured by the first getInstance call; every DAO and repository lookup in this
     * class goes through it.
     */
    private Context context;

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static FieldsDao instance;

    /**
     * Private so that instances come only from getInstance.
     */
    private FieldsDao(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, creating it on the first call; the context argument of any
     * later call is ignored, since the stored instance keeps the first one.
     */
    public static FieldsDao getInstance(Context context) {
        if (instance == null) {
            instance = new FieldsDao(context);
        }
        return instance;
    }

    // replaces every ~(|selector|)# (or ~(selector)#) reference with the value of that field;
    // anything that is not a select statement is cut down to the part after the first '='
    private String resolveReferences(String query, Long localFormId, Long formSpecId) {
        // The pipe-wrapped form ~(|x|)# is tried first and the plain form ~(x)# only when
        // extractBetween yields null for it, so one query resolves references of a single form;
        // the prefix and suffix chosen here are reused when rebuilding each placeholder below.
        String prefix = "~(|";
        String suffix = "|)#";
        String[] selectors = AppUtils.extractBetween(query, "~(|", "|)#");
        if (selectors == null) {
            prefix = "~(";
            suffix = ")#";
            selectors = AppUtils.extractBetween(query, "~(", ")#");
        }
        // With no placeholders of either form, the query passes through unchanged to the select
        // check.
        if (selectors != null) {
            for (String selector : selectors) {
                // Each selector is resolved against the same local form and form spec, and the
                // formatted lookup also fills the field's display value, though only its remote
                // value is substituted.
                FormField field = getFieldWithFormattedValue(localFormId, selector, formSpecId);
                // Quotes are doubled so the value can sit inside a SQL string literal; for example
                // a remote value O'Neil is inserted as O''Neil.
                String value = field == null ? null : escapeQuotes(field.getRemoteValue());
                // A missing field or a null remote value becomes an empty string, so the
                // placeholder still disappears from the query text; String.replace changes every
                // occurrence of that placeholder at once.
                query = query.replace(prefix + selector + suffix,
                        value == null ? "" : value);
            }
        }
        // The check is case-insensitive through Locale.US lowercasing; for example "value=abc"
        // becomes "abc", "SELECT name FROM x" stays whole, and text without '=' is returned as is.
        if (query != null && !query.toLowerCase(Locale.US).startsWith("select")) {
            int index = query.indexOf("=");
            if (index != -1) {
                // Stepping past the '=' itself, so only the characters after the first '=' remain,
                // including any later '=' signs.
                index++;
                query = query.substring(index, query.length());
            }
        }
        return query;
    }

    /**
     * Doubles each single quote for embedding in a SQL literal and passes null through unchanged.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps the selector to a field spec unique id within the given form spec through FieldSpecDao,
     * then loads the first field row of the form with that unique id and sets its display text
     * from formatFieldValue; returns null when no row matches.
     */
    public FormField getFieldWithFormattedValue(Long localFormId, String selector,
            Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String fieldSpecUniqueId = FieldSpecDao.getInstance(context)
                    .getUniqueIdBySelector(selector, formSpecId);
            // The local form id is concatenated into the clause while the unique id is bound;
            // String.valueOf turns a null unique id into the text "null", which then matches no
            // row.
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            FormField field = null;
            // Only the first matching row is used; any further rows for the same unique id are
            // ignored.
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
                // Unlike the plain getters, this one fills the display value, so callers receive
                // names or formatted text rather than raw ids.
                field.setDisplayValue(formatFieldValue(field, context));
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Loads one field row by its primary key _id; returns null when there is no such row.
     */
    public FormField getFieldById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS, "_id = " + id,
                    null, null, null, null);
            FormField field = null;
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the first row of the given local form with the exact field_spec_id; both ids are
     * concatenated into the clause, and null is returned when nothing matches.
     */
    public FormField getFieldBySpec(long localFormId, long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId,
                    null, null, null, null);
            FormField field = null;
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //field spec unique id
    public FormField getFieldByUniqueId(long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Matches on the unique id rather than the spec id, so a row stored under a different
            // field spec of the same unique id is still found; null when no row exists.
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            FormField field = null;
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the target field's remote value parsed as a double, for example "12.5" gives 12.5; a
     * missing field or empty value gives 0, and non-numeric text throws NumberFormatException from
     * Double.parseDouble.
     */
    public Double getNumericValue(Long formId, String fieldSpecUniqueId) {
        FormField quantityField = getFieldByUniqueId(formId, fieldSpecUniqueId);
        if (quantityField != null && !TextUtils.isEmpty(quantityField.getRemoteValue())) {
            return Double.parseDouble(quantityField.getRemoteValue());
        }
        return 0d;
    }

    /**
     * Sums the stock filter's target field over all forms found by findFormIdsWithValue, with
     * formId passed in as the entity id to match; for instance two matching forms holding 3 and
     * 4.5 give 7.5.
     */
    public Double sumFormValues(Long formId, StockFilterDto stockFilter) {
        ArrayList<Long> otherStockFormIds = findFormIdsWithValue(formId, stockFilter);
        // Starts at zero, so no matching form yields 0.0 rather than null.
        Double addedValues = 0.0d;
        for (Long otherStockFormId : otherStockFormIds) {
            addedValues += getNumericValue(otherStockFormId, stockFilter.getTargetFieldUniqueId());
        }
        return addedValues;
    }

    /**
     * Same summation as sumFormValues, but the candidate forms come from findOtherFormIds, which
     * matches uniqueValueId as the entity and leaves out thisFormId.
     */
    public Double sumOtherFormValues(Long thisFormId, Long uniqueValueId,
            StockFilterDto stockFilter) {
        ArrayList<Long> otherStockFormIds = findOtherFormIds(thisFormId, uniqueValueId,
                stockFilter);
        Double addedValues = 0.0d;
        for (Long otherStockFormId : otherStockFormIds) {
            addedValues += getNumericValue(otherStockFormId, stockFilter.getTargetFieldUniqueId());
        }
        return addedValues;
    }

    /**
     * Self-joins fields so that f0 is the stock field whose local_value equals the entity id and
     * f1 is the target field on the same form with a non-null remote value, and then keeps only
     * forms with stock_status 0, temporary 'false', a local id other than currentFormId, and the
     * current employee as assignee or filler.
     */
    public ArrayList<Long> findOtherFormIds(Long currentFormId, Long entityId,
            StockFilterDto stockFilter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            ArrayList<Long> formIds = new ArrayList<Long>();
            // The employee id from SettingsStore limits results to forms assigned to or filled by
            // this employee.
            Long empId = SettingsStore.getInstance(context).getEmployeeId();

            // DISTINCT makes each form appear once even when it holds several matching rows, so
            // the sum counts each form a single time; the two unique ids are bound while entity,
            // form and employee ids are concatenated.
            cursor = db.rawQuery("SELECT DISTINCT  f0.local_form_id FROM fields f0 JOIN fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id WHERE f0.field_spec_unique_id = ? AND f1.field_spec_unique_id = ? AND f0.local_value = '" + entityId
                    + "' AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND forms.temporary = 'false' AND  f0.local_form_id != "
                    + currentFormId + " AND (assigned_to_id = " + empId + " OR filled_by_id = "
                    + empId + ")", new String[]{String.valueOf(stockFilter.getStockFieldUniqueId()),
                    String.valueOf(stockFilter.getTargetFieldUniqueId())});

            // Column 0 is f0.local_form_id; rows arrive in whatever order SQLite returns them.
            while (cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
            return formIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like findOtherFormIds but with no form excluded, and with further filters: both
     * calculation-completed flags must be NULL or 'false', deleted must be NULL or 'false', and
     * the workflow status must be absent or outside -1 and 3.
     */
    public ArrayList<Long> findFormIdsWithValue(Long entityId, StockFilterDto stockFilter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            ArrayList<Long> formIds = new ArrayList<Long>();
            Long empId = SettingsStore.getInstance(context).getEmployeeId();

            // The LEFT JOIN on work_flow_status keeps forms that have no status row; a form with
            // several status rows is included when any one of them passes the status filter, and
            // DISTINCT then collapses it to one id.
            cursor = db.rawQuery("SELECT DISTINCT  f0.local_form_id FROM fields f0 JOIN fields f1 ON f0.local_form_id = f1.local_form_id JOIN forms ON  f1.local_form_id = forms._id LEFT JOIN work_flow_status wfs ON forms._id = wfs.local_form_id WHERE f0.field_spec_unique_id = ? AND f1.field_spec_unique_id = ? AND f0.local_value = '" + entityId
                    + "' AND f1.remote_value IS NOT NULL AND  f0.local_form_id IS NOT NULL AND (forms.stock_status = 0) AND (forms.is_calculation_completed IS NULL OR forms.is_calculation_completed = 'false' ) AND (forms.is_calculation_completed_for_ce IS NULL OR forms.is_calculation_completed_for_ce = 'false') AND (forms.deleted IS NULL OR forms.deleted = 'false' ) AND forms.temporary = 'false' AND (assigned_to_id = "
                    + empId + " OR filled_by_id = " + empId
                    + ") AND (wfs.status IS NULL OR wfs.status NOT IN(-1,3))",
                    new String[]{String.valueOf(stockFilter.getStockFieldUniqueId()),
                            String.valueOf(stockFilter.getTargetFieldUniqueId())});

            // Collects the distinct local form ids for the caller to sum over.
            while (cursor.moveToNext()) {
                formIds.add(cursor.getLong(0));
            }
            return formIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    // ids of the three most recently created forms whose field contains the value
    public String getRecentFormIdsByValue(String fieldSpecUniqueId, String value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> localFormIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The value is matched as a substring by wrapping it in %, newest forms first by
            // remote_creation_time, capped at three rows.
            cursor = db.rawQuery("SELECT fields.local_form_id FROM fields JOIN forms ON fields.local_form_id = forms._id WHERE fields.field_spec_unique_id = ?"
                    + " AND fields.remote_value LIKE ? ORDER BY forms.remote_creation_time DESC LIMIT 3",
                    new String[]{String.valueOf(fieldSpecUniqueId), "%" + value + "%"});
            while (cursor.moveToNext()) {
                localFormIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Ids are returned as one comma-separated string, for example "41,37,12", in the form
        // getFieldsForForms accepts; null, not an empty string, when nothing matched.
        if (localFormIds.size() > 0) {
            return TextUtils.join(",", localFormIds);
        }
        return null;
    }

    /**
     * Runs the same query as getFieldByUniqueId but takes the form id as a boxed Long, which is
     * concatenated, so a null id produces "local_form_id = null" and matches nothing.
     */
    public FormField getFieldByFormAndUniqueId(Long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            FormField field = null;
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works on a raw SQLiteDatabase handed in by the caller; for every field spec of type 14 that
     * has at least one field row, local_value of that spec's rows is replaced with the result of a
     * lookup of remote_id in the entities table keyed on the current local_value.
     */
    public int updateEntityLocalValues(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT f.field_spec_id FROM fields f JOIN field_specs fs ON f.field_spec_id = fs._id AND fs.type = 14",
                    null);
            while (cursor.moveToNext()) {
                // The scalar subquery yields NULL when no entities row matches, in which case
                // local_value becomes NULL; the spec id appears both concatenated in the subquery
                // and bound for the outer WHERE.
                db.execSQL("UPDATE fields SET local_value = (SELECT remote_id FROM entities WHERE _id = local_value AND field_spec_id = "
                        + cursor.getLong(0) + ") WHERE field_spec_id = ?", new Object[]{cursor.getLong(0)});
            }
            // Returns the number of distinct field specs processed, not the number of rows
            // changed.
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For every field spec of type 17 with stored rows, rewrites local values one row at a time
     * through updateLocalValuesForSpec; returns the number of such specs.
     */
    public int updateMultiSelectValues(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT f.field_spec_id FROM fields f JOIN field_specs fs ON f.field_spec_id = fs._id AND fs.type = 17",
                    null);
            while (cursor.moveToNext()) {
                updateLocalValuesForSpec(cursor.getLong(0), db);
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads every field of one spec and overwrites its local_value with EntityDao.resolveLocalIds
     * applied to the current value, row by row, on the caller's database.
     */
    public void updateLocalValuesForSpec(long fieldSpecId, SQLiteDatabase db) {
        EntityDao entityDao = EntityDao.getInstance(context);
        //iterate over the fields in this spec
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "field_spec_id = " + fieldSpecId, null, null, null, null);
            FormField field = null;
            while (cursor.moveToNext()) {
                field = new FormField();
                // This load passes the caller's database, unlike the other loads here which pass
                // null, so related lookups inside FormField.load can use the same connection.
                field.load(cursor, context, db);
                // Each update is keyed by the row's _id, so rows are changed while the read cursor
                // over the same table is still open.
                db.execSQL("UPDATE fields SET local_value = ? WHERE _id = " + field.getId(),
                        new Object[]{String.valueOf(
                                entityDao.resolveLocalIds(db, field.getLocalValue()))});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The local customer id held in the form's customer (type 7) field, or null. */
    public Long getCustomerId(Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Filters on the field_type column stored in fields, not on the spec table; the type 7
            // is bound as the text "7", and LIMIT 1 takes the first non-null local value.
            cursor = db.rawQuery("SELECT local_value FROM fields WHERE local_form_id = ? AND field_type = ?"
                    + " AND local_value IS NOT NULL LIMIT 1", new String[]{String.valueOf(localFormId), String.valueOf(7)});
            String value = cursor.moveToNext() ? cursor.getString(0) : null;
            // Only a non-empty all-digit value is parsed, so "123" gives 123 while "abc" or "-5"
            // gives null instead of a parse exception.
            return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value) ? Long.valueOf(value) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the shared database connection and delegates to queryRelatedEntityId.
     */
    public Long getRelatedEntityId(Long localFormId) {
        return queryRelatedEntityId(DatabaseManager.getInstance(context).getSharedDatabase(),
                localFormId);
    }

    /**
     * Resolves the given field spec id into the matching spec of this form's form spec through
     * querySkeletonFieldSpecId, then reads that field with the type check of
     * findFieldMatchingType; returns its remote value, or null when the form id is null, no field
     * matches, the types differ or the value is empty.
     */
    public String getFieldValue(DatabaseWrapper db, Long localFormId, Long fieldSpecId) {
        if (localFormId == null) {
            return null;
        } else {
            FormRepository formRepository = FormRepository.getInstance(context);
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);

            //get the form
            Long formSpecId = formRepository
                    .queryFormSpecId(db, localFormId);
            //get the field spec id with unique id
            Long fieldSpecIdWithUniqueId = fieldSpecDao
                    .querySkeletonFieldSpecId(db, formSpecId, fieldSpecId);
            FormField employeeField = findFieldMatchingType(db, localFormId, fieldSpecIdWithUniqueId);
            if (employeeField != null && !TextUtils.isEmpty(employeeField.getRemoteValue())) {
                return employeeField.getRemoteValue();
            }
        }
        return null;
    }

    /**
     * Same lookup as getFieldValue but returns the whole field rather than its remote value; null
     * when the form id is null or no matching field of the right type exists.
     */
    public FormField getFieldForSpec(DatabaseWrapper db, Long localFormId, Long fieldSpecId) {
        if (localFormId == null) {
            return null;
        }
        FormRepository formRepository = FormRepository.getInstance(context);
        FormField field = findFieldMatchingType(db, localFormId, FieldSpecDao.getInstance(context)
                .querySkeletonFieldSpecId(db, formRepository.queryFormSpecId(db, localFormId),
                        fieldSpecId));
        if (field != null) {
            return field;
        }
        return null;
    }

    /**
     * Goes from relatedId to a remote form id through EmployeeDao, then to a local form id through
     * FormRepository, and returns the local_value of the given field spec on that form, or 0 when
     * no row exists.
     */
    public Long getLocalValueOfField(long fieldSpecId, long relatedId) {

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        // Both lookups are unboxed into primitives here, so queryRemoteFormId must return a value
        // and FormRepository must find a local form; a null from either throws
        // NullPointerException.
        long relatedEntityLocalFormId = FormRepository.getInstance(context)
                .getLocalFormId(EmployeeDao.getInstance(context)
                        .queryRemoteFormId(db, relatedId).longValue());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    " SELECT local_value FROM fields WHERE field_spec_id = " + fieldSpecId
                            + " AND local_form_id = " + relatedEntityLocalFormId, null);
            // Only the first row is read; its local_value is read as a long.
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
     * True only when the first field row of this form and unique id has non-empty remote text; a
     * missing row or empty value gives false, and local_value is not considered.
     */
    public boolean hasFieldRemoteValue(long localFormId, String fieldSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "select fields.remote_value from fields where fields.local_form_id = "
                            + localFormId + " and fields.field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId)});
            if (cursor.moveToNext()) {
                return !TextUtils.isEmpty(cursor.getString(0));
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any row of this form and unique id has a remote_value that SQLite's <= finds no
     * greater than the bound latestVersion text; the value itself is not returned.
     */
    public boolean hasFieldValueInRange(long localFormId, String fieldSpecUniqueId,
            String latestVersion) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "select fields.remote_value from fields where fields.local_form_id = "
                            + localFormId + " and fields.field_spec_unique_id = ?"
                            + " and fields.remote_value <= ?",
                    new String[]{String.valueOf(fieldSpecUniqueId), String.valueOf(latestVersion)});
            if (cursor.moveToNext()) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows of the form whose field_skeleton_form_field_spec_id matches and whose
     * remote_value is the literal text 'true', so a value of "TRUE" or "1" does not count.
     */
    public boolean hasFieldValueOfForm(Long localFormId, Long skeletonFieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM fields WHERE local_form_id = " + localFormId
                            + " AND field_skeleton_form_field_spec_id = " + skeletonFieldSpecId
                            + " AND remote_value = 'true'", null);
            // COUNT always produces exactly one row, so the result depends only on whether the
            // count is above zero.
            if (cursor.moveToNext()) {
                return cursor.isNull(0) ? false : cursor.getLong(0) > 0;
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
     * Reads every field of the target form and, unless it is excluded, clears its value, puts in a
     * default taken from its spec when there is one, moves it to skeletonFormId and saves it
     * through upsertField.
     */
    public void applyFieldDefaults(Long targetFormId, Long skeletonFormId,
            int defaultOnFormSpecType, Long targetFormSpecId, String ignoredValue) {
        List<FormField> fields = getFieldsForForm(targetFormId);
        // getFieldsForForm returns null instead of an empty list when the form has no rows, so no
        // defaults are applied.
        if (fields == null) {
            return;
        }
        IgnoredFieldDao ignoredFieldDao = IgnoredFieldDao.getInstance(context);
        for (FormField field : fields) {
            //default reference field spec id
            boolean setDefaultValue = true;
            String fieldSpecUniqueId = field.getFieldSpecUniqueId();
            // A default expression is looked up per unique id within the target form spec; when
            // one exists the exclusion checks below are skipped and the field is always rewritten.
            String fieldSpecDefault = ignoredFieldDao.getDefaultValue(targetFormSpecId,
                    fieldSpecUniqueId);
            String referredValue = null;

            if (TextUtils.isEmpty(fieldSpecDefault)) {
                // Without a default, the mode value picks the exclusion list consulted: 1 for
                // ignored on save, 2 for ignored for parent and 3 for ignored for child, the last
                // two also taking ignoredValue; any other mode leaves every field to be rewritten.
                if (defaultOnFormSpecType == 1) {
                    setDefaultValue = !ignoredFieldDao.isIgnoredOnSave(targetFormSpecId,
                            fieldSpecUniqueId);
                } else if (defaultOnFormSpecType == 2) {
                    setDefaultValue = !ignoredFieldDao.isIgnoredForParent(targetFormSpecId,
                            fieldSpecUniqueId, ignoredValue);
                } else if (defaultOnFormSpecType == 3) {
                    setDefaultValue = !ignoredFieldDao.isIgnoredForChild(targetFormSpecId,
                            fieldSpecUniqueId, ignoredValue);
                }
            } else {
                // References in the default are resolved against the target form, then the
                // resulting query is run and its first value becomes the new remote value; for
                // example a default "x=~(qty)#" first becomes "x=5" and then, having no select,
                // just "5".
                String defaultValue = resolveReferences(fieldSpecDefault, targetFormId,
                        field.getFormSpecId());
                referredValue = DbQueryHelper.getInstance(context).queryFirstValue(defaultValue);
            }

            if (setDefaultValue) {
                //clear the value and set defaults
                field.setValue(null);
                // An empty default result leaves the remote value as setValue(null) left it.
                if (!TextUtils.isEmpty(referredValue)) {
                    field.setRemoteValue(referredValue);
                }
                // The type is read from the spec table by field spec id, not from the loaded
                // field.
                int fieldType = FieldSpecDao.getInstance(context)
                        .getFieldType(field.getFieldSpecId());
                if (fieldType == 3) {
                    // upsertField later recomputes the display value with formatFieldValue when it
                    // finds the field spec, so this raw value stays only when no spec is found.
                    field.setDisplayValue(referredValue);
                }
                // The field is saved under skeletonFormId, not the form it was read from, so the
                // upsert writes rows keyed by the field spec id and the skeleton form id.
                field.setLocalFormId(skeletonFormId);
                saveField(field);
            }
        }
    }

    /**
     * Loads all fields of the form whose spec is of type 15, using the caller's database; the
     * joined query returns columns of both tables, and an empty list comes back when none match.
     */
    public List<FormField> getEmployeeFields(Long formId, DatabaseWrapper db) {
        List<FormField> fields = new ArrayList<FormField>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id WHERE fields.local_form_id = "
                    + formId + " AND field_specs.type IN (15)", null);
            while (cursor.moveToNext()) {
                FormField employeeField = new FormField();
                employeeField.load(cursor, context, null);
                fields.add(employeeField);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fields;
    }

    /**
     * COUNT returns a single row, so this is true when the form has at least one field row of any
     * kind.
     */
    public boolean hasFields(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean hasFields = false;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM fields WHERE local_form_id = " + formId, null);
            if (cursor.moveToNext()) {
                hasFields = cursor.isNull(0) ? false : cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasFields;
    }

    public List<FormField> getFieldsOfTypes(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<FormField> fields = new ArrayList<>();
        Cursor cursor = null;
        try {
            //fields with field spec id
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + formId + " AND field_spec_id", null,
                    null, null, null);
            cursor.close();

            // Returns the form's fields whose spec type is 7 or 9, found through a join with
            // field_specs; an empty list when none exist.
            cursor = db.rawQuery("SELECT * FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id WHERE fields.local_form_id = "
                    + formId + " AND field_specs.type IN (7, 9)", null);
            while (cursor.moveToNext()) {
                FormField entityField = new FormField();
                entityField.load(cursor, context, null);
                fields.add(entityField);
            }
            return fields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Binds one placeholder per comma-separated unique id; for example "a,b" builds IN(?,?) with
     * args a and b, and parts are not trimmed, so "a, b" binds " b".
     */
    public List<FormField> getFieldsByUniqueIds(long localFormId, String fieldSpecUniqueIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> quotedFieldSpecUniqueIds = new ArrayList<String>();
        String[] uniqueIds = fieldSpecUniqueIds.split(",");
        for (String uniqueId : uniqueIds) {
            quotedFieldSpecUniqueIds.add("?");
        }
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id IN("
                            + TextUtils.join(",", quotedFieldSpecUniqueIds) + ")", uniqueIds, null,
                    null, null);
            // Null stays the result when no row matches, so callers must check for null rather
            // than an empty list.
            List<FormField> fields = null;
            if (cursor.getCount() > 0) {
                fields = new ArrayList<FormField>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormField field = new FormField();
                field.load(cursor, context, null);
                fields.add(field);
            }
            return fields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The id list is inserted into the IN clause as given, so it must be a comma-separated list of
     * numbers such as the output of getRecentFormIdsByValue; returns null when no rows match.
     */
    public List<FormField> getFieldsForForms(String localFormIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id IN (" + localFormIds + ")", null, null, null, null);
            List<FormField> fields = null;
            if (cursor.getCount() > 0) {
                fields = new ArrayList<FormField>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormField field = new FormField();
                field.load(cursor, context, null);
                fields.add(field);
            }
            return fields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads through the default database connection; queryFieldsForForm does the work for callers
     * that already hold a connection.
     */
    public List<FormField> getFieldsForForm(long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryFieldsForForm(db, localFormId);
    }

    /**
     * Returns every field row of the form in cursor order, or null when the form has none;
     * applyFieldDefaults and copyFieldsToNewSpec both check for that null.
     */
    public List<FormField> queryFieldsForForm(DatabaseWrapper db, long localFormId) {
        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId, null, null, null, null);
            List<FormField> fields = null;
            if (cursor.getCount() > 0) {
                fields = new ArrayList<FormField>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormField field = new FormField();
                field.load(cursor, context, null);
                fields.add(field);
            }
            return fields;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Convenience form of queryFieldMap on the default connection.
     */
    public HashMap<String, FormField> getFieldMap(long localFormId, List<FieldSpec> fieldSpecs) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryFieldMap(db, localFormId, fieldSpecs);
    }

    /**
     * Loads the form's fields whose unique ids belong to the given specs and keys them by unique
     * id; specs without a stored row are simply absent from the map.
     */
    public HashMap<String, FormField> queryFieldMap(DatabaseWrapper db, long localFormId,
            List<FieldSpec> fieldSpecs) {
        HashMap<String, FormField> fieldMap = new HashMap<>();

        StringBuffer specIds = new StringBuffer();
        String[] specIdArgs = new String[fieldSpecs.size()];
        // Builds one placeholder per spec, comma-separated, so three specs give "?,?,?" with their
        // unique ids as the bound arguments.
        for (int i = 0; i < fieldSpecs.size(); i++) {
            specIds.append("?");
            specIdArgs[i] = String.valueOf(fieldSpecs.get(i).getUniqueId());
            if (i < fieldSpecs.size() - 1) {
                specIds.append(",");
            }
        }

        Cursor cursor = null;
        try {
            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id IN ("
                            + specIds.toString() + ")",
                    specIdArgs, null, null, null);
            while (cursor.moveToNext()) {
                FormField field = new FormField();
                field.load(cursor, context, null);
                // Keyed by unique id, so if two rows share one, the later row in cursor order
                // replaces the earlier one.
                fieldMap.put(field.getFieldSpecUniqueId(), field);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fieldMap;
    }

    /**
     * True when the form spec has a field spec with this unique id, that is when the lookup
     * returns neither null nor 0.
     */
    public boolean hasFieldSpec(DatabaseWrapper db, Long localFormSpecId, String fieldSpecUniqueId) {
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        Long otherFieldSpecId = fieldSpecDao
                .queryFieldSpecId(db, fieldSpecUniqueId, localFormSpecId);
        return otherFieldSpecId != null && otherFieldSpecId != 0;
    }

    /**
     * Uses the default connection and matches the given spec id directly, with no skeleton mapping
     * as done in findField.
     */
    public FormField getFieldMatchingType(Long localFormId, Long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findFieldMatchingType(db, localFormId, fieldSpecId);
    }

    /**
     * Uses the shared connection and goes through getFieldForSpec, so the spec id is first mapped
     * to this form's own spec through querySkeletonFieldSpecId.
     */
    public FormField findField(Long localFormId, Long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        return getFieldForSpec(db, localFormId, fieldSpecId);
    }

    /**
     * Finds the form's field by the unique id of fieldSpecId and accepts a row stored under
     * another spec only if both specs have the same field type; returns null when there is no row
     * or the types differ.
     */
    public FormField findFieldMatchingType(DatabaseWrapper db, Long localFormId,
            Long fieldSpecId) {
        Cursor cursor = null;

        try {
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            // The unique id comes from FieldSpecDao's own lookup, while only the fields query runs
            // on the passed database.
            String fieldSpecUniqueId = fieldSpecDao.getUniqueId(fieldSpecId);

            cursor = db.query("fields", EffortProvider.FieldColumns.ALL_COLUMNS,
                    "local_form_id = " + localFormId + " AND field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecUniqueId)},
                    null, null, null);
            FormField field = null;
            if (cursor.moveToNext()) {
                field = new FormField();
                field.load(cursor, context, null);
                //same unique id under another field spec
                if (field.getFieldSpecId() != fieldSpecId) {
                    int existingFieldType = fieldSpecDao
                            .getFieldType(field.getFieldSpecId());
                    int requiredFieldType = fieldSpecDao
                            .getFieldType(fieldSpecId);
                    //if type doesnt match return null
                    if (existingFieldType != requiredFieldType) {
                        return null;
                    }
                }
            }
            return field;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the employee skeleton field to this form's own spec, reads that field, and converts its
     * local value through EmployeeDao.queryRelatedId; null when the field is missing, empty or of
     * another type.
     */
    public Long queryRelatedEntityId(DatabaseWrapper db, Long localFormId) {
        FormRepository formRepository = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        //get the form
        Long formSpecId = formRepository
                .queryFormSpecId(db, localFormId);
        //get the field spec id with unique id
        Long fieldSpecIdWithUniqueId = fieldSpecDao
                .querySkeletonFieldSpecId(db, formSpecId,
                        EffortProvider.ColumnIds.SKELETON_FIELD_SPEC_EMPLOYEE_ID);
        FormField employeeField = findFieldMatchingType(db, localFormId, fieldSpecIdWithUniqueId);
        if (employeeField != null && !TextUtils.isEmpty(employeeField.getLocalValue())) {
            // The local value must be numeric; other text throws NumberFormatException from
            // Long.parseLong.
            return employeeDao.queryRelatedId(db, Long.parseLong(employeeField.getLocalValue()));
        }
        return null;
    }

    /**
     * Reads the reference skeleton field of the form on the default connection and returns its
     * local value as a Long; null for a null form id, a missing field or an empty value.
     */
    public Long getSkeletonFieldLocalValue(Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        FormRepository formRepository = FormRepository.getInstance(context);
        FormField field = getFieldMatchingType(localFormId, FieldSpecDao.getInstance(context)
                .getSkeletonFieldSpecId(formRepository.getFormSpecId(localFormId),
                        EffortProvider.ColumnIds.SKELETON_FIELD_SPEC_REFERENCE_ID));
        if (field != null && !TextUtils.isEmpty(field.getLocalValue())) {
            // A non-numeric local value throws NumberFormatException here rather than returning
            // null.
            return Long.parseLong(field.getLocalValue());
        }
        return null;
    }

    /**
     * The id is a customer id: the customer's local form is looked up and flagged dirty.
     */
    public void markLinkedFormModified(Long id) {
        CustomerRepository linkedFormDao = CustomerRepository.getInstance(context);
        FormRepository.getInstance(context).setDirty(linkedFormDao.getLocalFormIdByCustomerId(id), true);
    }

    /**
     * Writes through the shared connection; all the conversion and media handling happens in
     * upsertField.
     */
    public void saveField(FormField field) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();
        upsertField(db, field);
    }

    /**
     * Synchronized on the singleton like the other delete and upsert methods, so these writes
     * through it run one at a time.
     */
    public synchronized void deleteFormFields(long localFormId, String cleanUpMessage) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteFormFieldsIn(db, localFormId, cleanUpMessage);
    }

    public synchronized void deleteFormFieldsIn(DatabaseWrapper db, Long localFormId,
            String cleanUpMessage) {

        // Logged before the delete, so the event appears even when the form had no rows.
        EffortApplication.logEvent("Delete fields of localformId", String.valueOf(localFormId));
        int deletedRows = db.delete("fields", "local_form_id = " + localFormId,
                null);
        // A cleanup event is saved only when rows were removed, with the local form id used both
        // as form id and entity id, and the message appended to the caller's cleanup message.
        if (deletedRows > 0) {
            CleanUpEventDao cleanUpEventDao = CleanUpEventDao.getInstance(context);
            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventType("Field deletion");
            cleanUpEventDto.setLocalFormId(localFormId);
            cleanUpEventDto.setEntityId(localFormId);
            cleanUpEventDto.setMessage(cleanUpMessage + ", Fields Deletion of localFormId = " + localFormId);
            // The event is saved on the same database object as the delete.
            cleanUpEventDao.saveEvent(db, cleanUpEventDto);
        }

    }

    public synchronized void deleteFieldBySpec(Long localFormId, Long fieldSpecId,
            String cleanUpMessage) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Delegates on the shared connection; a cleanup event is saved only if a row was removed.
        deleteFieldBySpecIn(db, localFormId, fieldSpecId, cleanUpMessage);
    }

    public synchronized void deleteFieldBySpecIn(DatabaseWrapper db, Long localFormId,
            Long fieldSpecId, String cleanUpMessage) {

        EffortApplication.logEvent("Deleting field with fieldSpeciD", localFormId + "," + fieldSpecId);
        // Deletes by exact spec id, so a row of the same unique id stored under another spec
        // remains.
        int deletedRows = db.delete("fields",
                "local_form_id = " + localFormId + " AND field_spec_id = " + fieldSpecId,
                null);
        if (deletedRows > 0) {
            CleanUpEventDao cleanUpEventDao = CleanUpEventDao.getInstance(context);
            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventType("Field deletion");
            cleanUpEventDto.setLocalFormId(localFormId);
            cleanUpEventDto.setEntityId(localFormId);
            cleanUpEventDto.setMessage(cleanUpMessage + ", Field Deletion localFormId and fieldSPecId = "
                    + localFormId + "," + fieldSpecId);
            cleanUpEventDao.saveEvent(db, cleanUpEventDto);
        }
    }

    public synchronized void deleteFieldByUniqueId(Long localFormId, String fieldSpecUniqueId,
            String cleanUpMessage) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Delegates on the shared connection; the In variant deletes by unique id, so rows under
        // any spec id with that unique id are removed.
        deleteFieldByUniqueIdIn(db, localFormId, fieldSpecUniqueId, cleanUpMessage);
    }

    /**
     * Deletes one row by primary key with no log entry and no cleanup event, unlike the other
     * deletes.
     */
    public synchronized void deleteFieldById(DatabaseWrapper db, Long fieldId) {
        db.delete("fields", "_id = " + fieldId, null);
    }

    public synchronized void deleteFieldByUniqueIdIn(DatabaseWrapper db, Long localFormId,
            String fieldSpecUniqueId, String cleanUpMessage) {
        // Unlike the other delete variants, this one logs no event before deleting; the cleanup
        // event is still saved when any row was removed.
        int deletedRows = db.delete("fields",
                "local_form_id = " + localFormId + " AND field_spec_unique_id = ?",
                new String[]{String.valueOf(fieldSpecUniqueId)});
        if (deletedRows > 0) {
            CleanUpEventDao cleanUpEventDao = CleanUpEventDao.getInstance(context);
            CleanUpEventDto cleanUpEventDto = new CleanUpEventDto();
            cleanUpEventDto.setEventType("Field deletion");
            cleanUpEventDto.setLocalFormId(localFormId);
            cleanUpEventDto.setEntityId(localFormId);
            cleanUpEventDto.setMessage(cleanUpMessage + ", Field Deletion uniqueId = '" + fieldSpecUniqueId
                    + "'");
            cleanUpEventDao.saveEvent(db, cleanUpEventDto);

        }
    }

    /**
     * Moves a form's fields onto newFormSpecId: a field whose unique id exists in the new spec is
     * rewritten under the new spec ids and stored again, while a field whose unique id is absent
     * is deleted from the form.
     */
    public void copyFieldsToNewSpec(DatabaseWrapper db, Long localFormId, Long newFormSpecId) {
        try {
            // A null or zero form id does nothing.
            if (localFormId != null && localFormId.longValue() != 0L) {
                FormSpecDao.getInstance(context);
                FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                FormRepository formRepository = FormRepository.getInstance(context);
                FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);
                formRepository.queryFormSpecId(db, localFormId);
                List<FormField> fields = queryFieldsForForm(db, localFormId);
                // A null list means the form has no fields, so nothing is moved.
                if (fields != null) {
                    EffortApplication.logEvent("Inside copyFieldsToNewSpec logging all fields",
                            String.valueOf(fields));
                    for (FormField field : fields) {
                        EffortApplication.logEvent("Iterating Field", field.toString());
                        if (hasFieldSpec(db, newFormSpecId, field.getFieldSpecUniqueId())) {
                            // The new spec id is taken from the unique id; when this returns null
                            // the field is left unchanged and the loop continues.
                            Long newFieldSpecId = fieldSpecDao.queryFieldSpecId(db,
                                    field.getFieldSpecUniqueId(), newFormSpecId);
                            if (newFieldSpecId != null) {
                                EffortApplication.logEvent("FieldSpecId based on uniqueId",
                                        String.valueOf(newFieldSpecId));
                                Long oldFieldSpecId = field.getFieldSpecId();
                                field.setFieldSpecId(newFieldSpecId);
                                field.setLocalFormId(localFormId);
                                field.setFormSpecId(newFormSpecId);
                                // Types are read after the field is re-pointed, but from the saved
                                // old and new spec ids, so both reflect the spec tables.
                                int newType = fieldSpecDao.queryFieldType(db, newFieldSpecId);
                                int oldType = fieldSpecDao.queryFieldType(db, oldFieldSpecId);
                                EffortApplication.logEvent("OldType of the field", String.valueOf(oldType));
                                EffortApplication.logEvent("NewType of the field", String.valueOf(newType));
                                // map the selected value onto the value spec of the new field spec
                                if (oldType == 5 && newType == 5
                                        && !AppUtils.areEqual(oldFieldSpecId, newFieldSpecId)) {
                                    EffortApplication.logEvent("SingleSelectListType",
                                            "old and new fieldSpecIdWithUniqueId diff");
                                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                                        String value = fieldValueSpecDao.queryValue(db,
                                                Long.parseLong(field.getRemoteValue()));
                                        List<String> newValues = fieldValueSpecDao.queryValues(db,
                                                newFieldSpecId);
                                        if (value != null && newValues != null && newValues.size() > 0) {
                                            // There is no break, so when several new values match,
                                            // the last one wins; with no match the old value spec
                                            // id stays in remote_value.
                                            for (String newValue : newValues) {
                                                if (value.equalsIgnoreCase(newValue)) {
                                                    Long valueSpecId = fieldValueSpecDao
                                                            .queryValueSpecId(db, newFieldSpecId, newValue);
                                                    field.setRemoteValue(
                                                            valueSpecId == null ? null : "" + valueSpecId);
                                                }
                                            }
                                        }
                                    }
                                }
                                EffortApplication.logEvent("Deleting field ", field.toString());
                                // Deleting by unique id first removes the row stored under the old
                                // spec id, which the upsert, keyed on the new field_spec_id, would
                                // not otherwise touch.
                                deleteFieldByUniqueIdIn(db, localFormId, field.getFieldSpecUniqueId(),
                                        "field delete on copyFieldsToNewSpec");
                                upsertField(db, field);
                                EffortApplication.logEvent("Saved the field", field.toString());
                            }
                            // A field whose unique id exists in the new spec is never deleted by
                            // the step below, even when no new spec id was found for it.
                            continue;
                        }
                        EffortApplication.logEvent("Deleting field whose uniqueId is missing",
                                field.toString());
                        // Rows whose unique id has no spec in the new form spec are dropped, with
                        // a cleanup event saved by the delete.
                        deleteFieldByUniqueIdIn(db, localFormId, field.getFieldSpecUniqueId(),
                                "field delete on copyFieldsToNewSpec");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop and is only logged, so fields handled before it keep
            // their new spec while the rest stay as they were.
            EffortApplication.logEvent("Exception while copyFieldsToNewSpec", e.toString());
        }
    }

    /**
     * Fills derived data on the field, replaces remote ids with local ones by type, routes media
     * values into the file table, then inserts the row or, when that insert does not take, updates
     * the row with the same field spec and form.
     */
    public synchronized void upsertField(DatabaseWrapper db, FormField field) {
        // A field that carries only a remote form id gets its local form id, which the file table
        // step and the update clause below need.
        if (field.getRemoteFormId() != null && field.getLocalFormId() == null) {
            FormRepository formRepository = FormRepository.getInstance(context);
            field.setLocalFormId(formRepository.getLocalFormId(field.getRemoteFormId()));
        }

        ContentValues values;
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        //populate required fields
        FieldSpec fieldSpec = null;
        // The spec is loaded only when a spec id is present; the type lookup below is still made
        // with whatever id is set.
        if (field.getFieldSpecId() != null) {
            fieldSpec = fieldSpecDao.getFieldSpec(field.getFieldSpecId());
        }

        int fieldType = fieldSpecDao
                .getFieldType(field.getFieldSpecId());
        //fill in a missing unique id
        if (field.getFieldSpecId() != null && TextUtils.isEmpty(field.getFieldSpecUniqueId())) {
            field.setFieldSpecUniqueId(fieldSpecDao.getUniqueId(field.getFieldSpecId()));
        }
        if (fieldSpec != null) {
            field.setLabel(fieldSpec.getLabel());
            field.setType(fieldType);
            field.setSkeletonFieldSpecId(fieldSpec.getSkeletonFieldSpecId());
            if (fieldSpec.isComputed()) {
                field.setComputed(1);
            } else {
                field.setComputed(0);
            }
            // The display value is computed before the remote-to-local swap below, so for
            // reference types it is resolved from the incoming remote value; for example a type 15
            // field with remote "88" gets the name from getNameByRemoteId.
            field.setDisplayValue(formatFieldValue(field, context));
            field.setSelector(fieldSpec.getSelector());
            field.setWorkSpecId(fieldSpec.getWorkSpecId());
            //update the reference field spec id
            field.setReferenceFieldSpecId(fieldSpec.getReferenceFieldSpecId());
        }

        //replace remote ids with local ids
        if (TextUtils.isEmpty(field.getLocalValue()) && !TextUtils.isEmpty(field.getRemoteValue())) {

            if (fieldType == 7) {
                CustomerRepository customerRepository = CustomerRepository.getInstance(context);

                // The remote value must be numeric; for example remote "5012" whose customer has
                // local id 17 stores local "17" and clears remote, while non-numeric text throws
                // NumberFormatException.
                Long customerLocalId = customerRepository
                        .getLocalId(Long.parseLong(field.getRemoteValue()));
                if (customerLocalId != null) {
                    field.setLocalValue(customerLocalId + "");
                    field.setRemoteValue(null);

                } else {
                    // An unknown customer leaves both columns null, so the reference is stored
                    // with no value.
                    field.setLocalValue(null);
                    field.setRemoteValue(null);

                }
            } else if (fieldType == 30) {
                String remoteId = field.getRemoteValue();
                // Type 30 passes the remote text as is to findLocalId, without parsing it as a
                // number.
                String localId = CustomerRepository.getInstance(context).findLocalId(remoteId);
                if (localId != null) {
                    field.setLocalValue(localId + "");
                    field.setRemoteValue(null);

                } else {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);

                }
            } else if (fieldType == 25) {
                FormRepository formRepository = FormRepository.getInstance(context);

                // Type 25 resolves a remote form id into a local form id; an unknown form clears
                // both values.
                Long formLocalId = formRepository
                        .getLocalFormId(Long.parseLong(field.getRemoteValue()));
                if (formLocalId != null) {
                    field.setLocalValue(formLocalId + "");
                    field.setRemoteValue(null);
                } else {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);
                }
            } else if (fieldType == 14) {
                //get the entity and replace it using remote ids
                EntityDao entityDao = EntityDao.getInstance(context);
                // Unlike the other reference types, any exception here, such as non-numeric text,
                // clears both values instead of propagating.
                try {
                    Long entityId = entityDao
                            .getLocalId(Long.parseLong(field.getRemoteValue()));
                    if (entityId != null) {
                        field.setLocalValue(entityId + "");
                        field.setRemoteValue(null);
                    } else {
                        field.setLocalValue(null);
                        field.setRemoteValue(null);
                    }
                } catch (Exception e) {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);
                }
            } else if (fieldType == 15) {
                EmployeeDao employeeDao = EmployeeDao.getInstance(context);

                //replace remote id with local
                Long id = employeeDao
                        .getLocalId(Long.parseLong(field.getRemoteValue()));
                if (id != null) {
                    field.setLocalValue(id + "");
                    field.setRemoteValue(null);
                } else {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);
                }
            } else if (fieldType == 17) {
                //get the entity and replace it using remote ids
                EntityDao entityDao = EntityDao.getInstance(context);

                //break the comma separated values
                String[] entities = null;
                String localValue = null;
                if (field.getRemoteValue() != null) {
                    String remoteValue = field.getRemoteValue();
                    // The remote value is a comma-separated id list; each part is trimmed and the
                    // literal "null" is skipped, so "101, null, 102" with only 101 known as local
                    // 8 gives local "8".
                    entities = remoteValue.split(",");
                    List<String> entityValues = new ArrayList<String>();
                    for (int i = 0; i < entities.length; i++) {
                        entities[i] = entities[i].trim();
                        if (entities[i] != null && !entities[i].equalsIgnoreCase("null")) {
                            Long localEntityId = entityDao
                                    .getLocalId(Long.parseLong(entities[i]));
                            if (localEntityId != null) {
                                entityValues.add(localEntityId + "");
                            }
                        }
                    }
                    localValue = TextUtils.join(",", entityValues);
                }
                // When no id resolves, both values end up null instead of an empty list.
                if (!TextUtils.isEmpty(localValue)) {
                    field.setLocalValue(localValue + "");
                    field.setRemoteValue(null);
                } else {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);
                }
            } else if (fieldType == 19) {
                String formattedDate = field.getRemoteValue();
                if (formattedDate != null) {
                    // Type 19 values are rewritten by DateParser.convertDate and stay in
                    // remote_value with local_value cleared.
                    formattedDate = DateParser
                            .convertDate(formattedDate);
                    field.setRemoteValue(formattedDate);
                    field.setLocalValue(null);
                }
            } else if (fieldType == 28) {
                String phone = field.getRemoteValue();
                if (phone != null) {
                    // Type 28 keeps the remote value as it is; only local_value is cleared.
                    field.setRemoteValue(phone);
                    field.setLocalValue(null);
                }
            } else if (fieldType == 6) {
                FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);

                // Type 6 keeps its result in remote_value: local is cleared and the remote list is
                // rewritten as value spec ids.
                field.setLocalValue(null);
                String[] remoteValues = AppUtils.splitValues(field.getRemoteValue());
                List<Long> localIds = new ArrayList<Long>();
                for (int i = 0; i < remoteValues.length; i++) {
                    Long remote = AppUtils.parseLongOrNull(remoteValues[i]);
                    //keep known value spec ids, otherwise look the value up by its text
                    Long localId = null;
                    // A part that parses as a known value spec id is kept; otherwise the part is
                    // looked up as value text under this field spec. For example "12,Red" with 12
                    // known and Red stored as id 45 becomes "12,45", and unmatched parts are
                    // dropped.
                    if (remote == null || !fieldValueSpecDao.exists(remote)) {
                        localId = fieldValueSpecDao
                                .getValueSpecId(field.getFieldSpecId(),
                                        remoteValues[i]);
                        if (localId != null) {
                            localIds.add(localId);
                        }
                    } else {
                        localIds.add(remote);
                    }
                }
                if (localIds.size() > 0) {
                    String localValues = TextUtils.join(",", localIds);
                    field.setRemoteValue(localValues);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (fieldType == 32) {
                Long localId = null;
                CustomEntityDao customEntityDao = CustomEntityDao.getInstance(
                        context);
                // Type 32 resolves through CustomEntityDao; non-numeric remote text throws
                // NumberFormatException.
                localId = customEntityDao
                        .getLocalId(Long.parseLong(field.getRemoteValue()));

                if (localId != null) {
                    field.setLocalValue(localId + "");
                    field.setRemoteValue(null);
                } else {
                    field.setLocalValue(null);
                    field.setRemoteValue(null);
                }
            }
        }

        //media fields keep their value in the file table
        if ((fieldType == 12 || fieldType == 13 || fieldType == 22 || fieldType == 27
                || fieldType == 33)
                && !TextUtils.isEmpty(field.getRemoteValue())) {
            FormFileRepository formFileRepository = FormFileRepository.getInstance(
                    context);
            //check whether file exists
            MediaValue fileColumn = null;
            // With no local form id the method returns here, so neither the file entry nor the
            // field row is written.
            if (field.getLocalFormId() == null) {
                return;
            }
            fileColumn = formFileRepository
                    .getMedia(field.getFieldSpecId(), field.getLocalFormId());
            long remoteFileId = 0;
            // Non-numeric remote text also returns early without writing anything.
            try {
                remoteFileId = Long.parseLong(field.getRemoteValue());
            } catch (Exception e) {
                return;
            }
            // With no existing file entry, a new one is created carrying this remote id, even when
            // that id is -1.
            if (fileColumn == null) {
                //create an entry in file table with the remote id of the field
                fileColumn = new MediaValue();
                fileColumn.setFieldSpecId(field.getFieldSpecId());
                fileColumn.setLocalFormId(field.getLocalFormId());
                fileColumn.setRemoteId(remoteFileId);
                fileColumn.setLocalPath(null);
            } else if (remoteFileId != -1 && !AppUtils
                    .areEqual(fileColumn.getRemoteId(), remoteFileId)) {
                // A changed remote id, other than -1, replaces the stored one and clears the local
                // path, so the entry no longer points at a file for the old id.
                fileColumn.setRemoteId(remoteFileId);
                fileColumn.setLocalPath(null);
            } else if (remoteFileId == -1) {
                //mark the form as modified
                if (fileColumn.getRemoteId() != null && fileColumn.getRemoteId() > 0) {
                    FormRepository formRepository = FormRepository.getInstance(context);
                    formRepository
                            .setDirty(field.getLocalFormId(), true);
                }
            }
            //persist
            formFileRepository.saveMedia(fileColumn);
            // Media values live only in the file table, so the field row is stored with both value
            // columns empty.
            field.setLocalValue(null);
            field.setRemoteValue(null);
        }
        values = field.toContentValues(null);
        //try to insert
        long rowId = db.insertWithOnConflict("fields", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        //if the field exists then update
        if (rowId == -1 || (field.getId() != null && !AppUtils
                .areEqual(field.getId(), rowId))) {
            db.update("fields", values,
                    "field_spec_id = " + field.getFieldSpecId() + " AND local_form_id = "
                            + field.getLocalFormId(), null);
        }
    }


    /**
     * Copies one field value from fromFormId into toFormId by unique ids and saves the result; the
     * source ids -1, -2, -3, -4 and -5 instead pull data from the work status history entry or the
     * work. Returns whether something was stored or mapped.
     */
    public boolean copyData(String fromFieldSpecUniqueId, String toFieldSpecUniqueId, Long fromFormId,
                             Long toFormId, Long workId, Long workStatusHistoryId, boolean handleDeletionOfMediaFields) {

        FormSpecDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(
                context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(
                context);
        FormWorkLocationDao formWorkLocationDao = FormWorkLocationDao.getInstance(
                context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        formRepository.getFormSpecId(fromFormId);
        // The target form's spec id is used to resolve the target field spec when a new target
        // field has to be built.
        Long toFormSpecId = formRepository.getFormSpecId(toFormId);

        //get the fields
        FormField fromField = getFieldByUniqueId(fromFormId, fromFieldSpecUniqueId);
        FormField toField = getFieldByUniqueId(toFormId, toFieldSpecUniqueId);

        // "-1": employee of the work status history entry
        if ("-1".equalsIgnoreCase(fromFieldSpecUniqueId)) {
            if (toField != null) {
                Long workHistoryCreatorId = workStatusHistoryDao
                        .getCreatorName(workStatusHistoryId);
                // For a type 15 target only the local id is replaced, with the creator id or an
                // empty string when there is none; any other target type receives the employee
                // name as remote text and is left alone when there is no creator.
                if (toField.getType() == 15) {
                    //here we can only replace the local id
                    if (workHistoryCreatorId != null && workHistoryCreatorId != 0) {
                        toField.setLocalValue(workHistoryCreatorId + "");
                    } else {
                        toField.setLocalValue("");
                    }
                } else {
                    if (workHistoryCreatorId != null && workHistoryCreatorId != 0) {
                        toField.setRemoteValue(employeeDao.getEmployeeName(workHistoryCreatorId));
                    }
                }
            } else {
                // A missing target field is built from the target unique id, its spec id within
                // the target form spec and that spec's type; here the local value is set without a
                // type check.
                toField = new FormField();
                toField.setLocalFormId(toFormId);
                toField.setFieldSpecId(
                        fieldSpecDao.getFieldSpecId(toFieldSpecUniqueId,
                                toFormSpecId));
                toField.setFormSpecId(toFormSpecId);
                toField.setFieldSpecUniqueId(toFieldSpecUniqueId);
                toField.setType(fieldSpecDao
                        .getFieldType(toField.getFieldSpecId()));
                Long workHistoryCreatorId = workStatusHistoryDao
                        .getCreatorName(workStatusHistoryId);
                if (workHistoryCreatorId != null && workHistoryCreatorId != 0) {
                    toField.setLocalValue(workHistoryCreatorId + "");
                } else {
                    toField.setLocalValue("");
                }
            }
        // "-2": creation time of the work status history entry
        } else if ("-2".equalsIgnoreCase(fromFieldSpecUniqueId)) {
            if (toField != null) {
                // The created time is copied as the stored text; an empty value leaves the
                // target's remote value unchanged.
                String workHistoryTimeMillis = workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId);
                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
            } else {
                toField = new FormField();
                toField.setLocalFormId(toFormId);
                String workHistoryTimeMillis = workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId);
                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
                toField.setFieldSpecId(fieldSpecDao
                        .getFieldSpecId(toFieldSpecUniqueId, toFormSpecId));
                toField.setFormSpecId(toFormSpecId);
                toField.setType(fieldSpecDao.getFieldType(toField
                        .getFieldSpecId()));
                toField.setFieldSpecUniqueId(toFieldSpecUniqueId);
            }
        // "-4": creation date of the work status history entry
        } else if ("-4".equalsIgnoreCase(fromFieldSpecUniqueId)) {
            // The created time is parsed through DateUtils2 and reformatted as a date only, for
            // example a value for the evening of March 4 gives "yyyy-MM-dd" text such as
            // 2020-03-04; the format uses the default locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if (toField != null) {
                String workHistoryTimeMillis = format.format(DateUtils2.parseDate(workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId)));
                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
            } else {
                toField = new FormField();
                toField.setLocalFormId(toFormId);
                String workHistoryTimeMillis = format.format(DateUtils2.parseDate(workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId)));
                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
                toField.setFieldSpecId(fieldSpecDao
                        .getFieldSpecId(toFieldSpecUniqueId, toFormSpecId));
                toField.setFormSpecId(toFormSpecId);
                toField.setType(fieldSpecDao.getFieldType(toField
                        .getFieldSpecId()));
                toField.setFieldSpecUniqueId(toFieldSpecUniqueId);
            }
        // "-5": creation time of day of the work status history entry
        } else if ("-5".equalsIgnoreCase(fromFieldSpecUniqueId)) {
            // Same as the date case but keeps only the time of day as 24-hour "HH:mm", so 14:05
            // stays 14:05 whatever the device's clock setting.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            if (toField != null) {
                String workHistoryTimeMillis = timeFormat.format(DateUtils2.parseDate(workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId)));
                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
            } else {
                toField = new FormField();
                toField.setLocalFormId(toFormId);
                String workHistoryTimeMillis = timeFormat.format(DateUtils2.parseDate(workStatusHistoryDao
                        .getCreatedTime(workStatusHistoryId)));

                if (!TextUtils.isEmpty(workHistoryTimeMillis)) {
                    toField.setRemoteValue(workHistoryTimeMillis);
                }
                toField.setFieldSpecId(fieldSpecDao
                        .getFieldSpecId(toFieldSpecUniqueId, toFormSpecId));
                toField.setFormSpecId(toFormSpecId);
                toField.setType(fieldSpecDao.getFieldType(toField
                        .getFieldSpecId()));
                toField.setFieldSpecUniqueId(toFieldSpecUniqueId);
            }
        // "-3": work location of the work
        } else if ("-3".equalsIgnoreCase(fromFieldSpecUniqueId)) {
            // Unless the stored setting equals 3 (2 when unset), a form-to-work-location mapping
            // is saved and true returned; the target field is not written in either case.
            if (settingsStore.getInt("empTrackTypeId", 2) != 3) {
                //create a mapping for work location form
                FormToWorkLocationMapping formToWorkLocationMapping = new FormToWorkLocationMapping();
                formToWorkLocationMapping.setWorkId(workId);
                formToWorkLocationMapping.setCreatedTime(new Date());
                formToWorkLocationMapping.setFromFormId(fromFormId);
                formToWorkLocationMapping.setToFormId(toFormId);
                formToWorkLocationMapping.setFieldSpecUniqueId(toFieldSpecUniqueId);
                formToWorkLocationMapping
                        .setWorkStatusHistoryId(workStatusHistoryId);
                formWorkLocationDao.saveMapping(formToWorkLocationMapping);
                return true;
            } else
                return false;
        }

        // Only a real unique id reaches this branch, and -3 has already returned above.
        if (!"-1".equalsIgnoreCase(fromFieldSpecUniqueId)
                && !"-2".equalsIgnoreCase(fromFieldSpecUniqueId)
                && !"-4".equalsIgnoreCase(fromFieldSpecUniqueId)
                && !"-5".equalsIgnoreCase(fromFieldSpecUniqueId)
                && !"-3".equalsIgnoreCase(fromFieldSpecUniqueId)) {

            // Types are read from the spec tables so that updateFieldValue can choose its copy
            // rule; updateFieldValue also does the saving.
            if (fromField != null) {
                fromField.setType(fieldSpecDao.getFieldType(fromField
                        .getFieldSpecId()));
                //check to field
                if (toField != null) {
                    //update the value using from field
                    toField.setType(fieldSpecDao.getFieldType(toField
                            .getFieldSpecId()));
                    updateFieldValue(fieldValueSpecDao, fromField, toField, fromFormId,
                            toFormId);
                    return true;
                } else {
                    // A new target field is built against the target form spec before copying, in
                    // the same way as in the pseudo-source cases.
                    FormField newField = new FormField();
                    newField.setLocalFormId(toFormId);
                    newField.setFieldSpecId(
                            fieldSpecDao.getFieldSpecId(toFieldSpecUniqueId, toFormSpecId));
                    newField.setFormSpecId(toFormSpecId);
                    newField.setFieldSpecUniqueId(toFieldSpecUniqueId);
                    newField.setType(fieldSpecDao.getFieldType(newField
                            .getFieldSpecId()));
                    updateFieldValue(fieldValueSpecDao, fromField, newField, fromFormId,
                            toFormId);
                    return true;
                }
            } //if deleted clear the field if cant delete then retain and return
            else {
                // With no source field, the target may be cleared: only when the caller allows it
                // and the target spec is not required, in which case the row and all its file
                // entries are deleted.
                Long toFieldSpecId = fieldSpecDao
                        .getFieldSpecIdByUniqueId(toFieldSpecUniqueId);
                boolean isRequired = false;

                // An unknown target spec id leaves isRequired false, so the deletion still runs
                // when allowed.
                if (toFieldSpecId != null)
                    isRequired = fieldSpecDao.isRequired(toFieldSpecId);
                //if the field isnt required
                if (handleDeletionOfMediaFields && !isRequired) {
                    //delete the file
                    FormFileRepository formFileRepository = FormFileRepository.getInstance(
                            context);
                    deleteFieldByUniqueId(toFormId, toFieldSpecUniqueId,
                            "deleting field on copyData of fieldsDao");

                    if (toField != null && toField.getFieldSpecId() != null) {
                        //delete all file entries for this field spec id
                        formFileRepository.deleteMedia(
                                toField.getFieldSpecId(), toFormId);
                    }
                }
                // True is returned whether or not anything was deleted.
                return true;
            }
        } else {
            // Reached only for -1, -2, -4 and -5, whose target field was filled above: a
            // non-required target is always saved, and a required one only when it ended with a
            // remote or local value; otherwise false is returned.
            if (toField != null) {
                if (!fieldSpecDao.isRequired(toField.getFieldSpecId())) {
                    saveField(toField);
                    return true;
                } else {
                    if (!TextUtils.isEmpty(toField.getRemoteValue())
                            || !TextUtils.isEmpty(toField.getLocalValue())) {
                        saveField(toField);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Copies the source value into the target according to both field types and then saves the
     * target, with side effects on work assignment for type 15 and on the file table for media
     * types.
     */
    private void updateFieldValue(FieldValueSpecDao fieldValueSpecDao, FormField fromField, FormField toField,
                              Long fromFormId, Long toFormId) {
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FormFileRepository formFileRepository = FormFileRepository.getInstance(
                context);
        WorksDao worksDao = WorksDao.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(
                context);
        WorkActionAssignmentDao workActionLinkDao = WorkActionAssignmentDao.getInstance(
                context);

        int fromFormFieldType = fromField.getType();
        int toFormFieldType = toField.getType();
        // Required-ness is read once from the target spec, and decides at the end whether an empty
        // target is still saved.
        boolean isRequired = fieldSpecDao.isRequired(toField.getFieldSpecId());


        //if single select list from and to

        if (fromFormFieldType == 5
                && toFormFieldType == 5) {
            // Type 5 to type 5 copies by value text: the source value spec id is turned into its
            // text, and the target gets the id of its own value with the same text, ignoring case;
            // with no match, the target keeps its previous remote value.
            if (!TextUtils.isEmpty(fromField.getRemoteValue())) {
                String valueInFrom = fieldValueSpecDao
                        .getValue(Long.parseLong(fromField.getRemoteValue()));
                List<String> vsList = fieldValueSpecDao
                        .getValues(toField.getFieldSpecId());
                if (valueInFrom != null && vsList != null && vsList.size() > 0) {
                    // There is no break, so if several target values match, the last match wins.
                    for (String toVSVal : vsList) {
                        if (valueInFrom.equalsIgnoreCase(toVSVal)) {
                            Long vsId = fieldValueSpecDao
                                    .getValueSpecId(toField.getFieldSpecId(), toVSVal);
                            toField.setRemoteValue(vsId == null ? null : (vsId + ""));
                        }
                    }
                }
            }
        } else if (fromFormFieldType == toFormFieldType && fromFormFieldType != 22
                && fromFormFieldType != 12 && fromFormFieldType != 27
                && fromFormFieldType != 13 && fromFormFieldType != 33) {
            // Same-type, non-media copies take the remote value as is; the local value is copied
            // below, except that for type 15 an empty source local value leaves the target's local
            // value unchanged.
            toField.setRemoteValue(fromField.getRemoteValue());
            //employee field
            if (toFormFieldType == 15) {
                // The work is loaded by the target form, and its assignment changes only when the
                // source has a local employee id.
                Work toWork = worksDao.getWorkByFormId(toFormId);
                if (!TextUtils.isEmpty(fromField.getLocalValue())) {
                    toField.setLocalValue(fromField.getLocalValue());

                    FieldSpec toFieldSpec = fieldSpecDao
                            .getFieldSpec(toField.getFieldSpecId());
                    if (toFieldSpec != null && toFieldSpec.getWorkSpecId() != null) {
                        // The source's local employee id is turned into a remote id, and the work
                        // is marked assigned to that employee and saved.
                        Long employeeId = employeeDao
                                .getRemoteId(Long.parseLong(fromField.getLocalValue()));
                        toWork.setAssignedTo(employeeId);
                        toWork.setAssigned(true);
                        worksDao.saveWork(toWork, null, false);

                        //for multiple linked tasks
                        List<WorkActionSpec> workActionSpecList = workActionSpecDao
                                .getActionSpecs(toWork.getWorkSpecId());
                        // Action assignments are written only when the work spec has action specs;
                        // the employee set on them is the work's creator, or the employeeId
                        // setting when there is no creator, not the employee just copied.
                        if (workActionSpecList != null && workActionSpecList.size() > 0) {
                            //fall back to the employee id from the settings
                            if (toWork.getCreatedBy() != null)
                                employeeId = toWork.getCreatedBy();
                            else
                                employeeId = settingsStore
                                        .getLong("employeeId");

                            for (WorkActionSpec workActionSpec : workActionSpecList) {
                                //avoid creating a duplicate
                                WorkActionAssignment workActionLink = workActionLinkDao
                                        .findLink(
                                                workActionSpec
                                                        .getId(),
                                                toWork.getId(), toWork.getRemoteId());
                                if (workActionLink == null) {
                                    workActionLink = new WorkActionAssignment();
                                }
                                workActionLink.setEmployeeId(employeeId);
                                workActionLink.setWorkId(toWork.getId());
                                workActionLink.setWorkSpecId(toWork.getWorkSpecId());
                                workActionLink
                                        .setActionSpecId(workActionSpec
                                                .getId());
                                // Each assignment is reset to not completed, and the sync flag
                                // follows the action spec.
                                workActionLink.setCompleted(false);
                                if (workActionSpec.isSyncRequired()) {
                                    workActionLink.setSyncRequired(true);
                                } else {
                                    workActionLink.setSyncRequired(false);
                                }
                                workActionLinkDao.saveLink(
                                        workActionLink, null);
                            }
                        }
                    } else if (toFieldSpec != null) {
                        // A target spec without a work spec id only marks the work assigned,
                        // without changing the assignee or adding assignment links.
                        toWork.setAssigned(true);
                        worksDao.saveWork(toWork, null, false);
                    }
                }
            } else {
                toField.setLocalValue(fromField.getLocalValue());
            }
        } else if ((fromFormFieldType == 2 || fromFormFieldType == 16)
                && (toFormFieldType == 2 || toFormFieldType == 16 || toFormFieldType == 1)) {
            // Sources of type 2 or 16 copy both values into targets of type 2, 16 or 1; this is
            // checked before the type 1 rule below, so those sources are not reformatted.
            toField.setRemoteValue(fromField.getRemoteValue());
            toField.setLocalValue(fromField.getLocalValue());
        } else if (toFormFieldType == 9) {
            // A type 9 target takes a value only from a type 2 source; any other source leaves it
            // as it was.
            if (fromFormFieldType == 2) {
                toField.setRemoteValue(fromField.getRemoteValue());
                toField.setLocalValue(fromField.getLocalValue());
            }
        } else if (toFormFieldType == 1) {
            if (fromField != null) {
                // A type 19 source is reformatted through the app date format before going into
                // the type 1 target, with its local value copied; other sources give their
                // formatted display text as remote value.
                if (fromFormFieldType == 19) {
                    SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(
                            context);
                    String formatted = simpleDateFormat
                            .format(DateUtils2.parseDate(fromField.getRemoteValue()));
                    toField.setRemoteValue(formatted);
                    toField.setLocalValue(fromField.getLocalValue());
                } else {
                    toField.setRemoteValue(formatFieldValue(
                            fromField, context));
                }
            }
        } else if ((fromFormFieldType == 22 || fromFormFieldType == 12
                || fromFormFieldType == 27 || fromFormFieldType == 13 || fromFormFieldType == 33)
                && (toFormFieldType == 22 || toFormFieldType == 12 || toFormFieldType == 27
                || toFormFieldType == 13 || toFormFieldType == 33)) {
            //save the file
            MediaValue fileColumn = new MediaValue();
            // Media is copied from the source's file entry found by unique id and form, and a new
            // file entry is saved under the target spec and form with the same remote id, path,
            // name, type, size, storage data and cloud key.
            MediaValue fromMedia = formFileRepository
                    .getMediaByUniqueId(fromField.getFieldSpecUniqueId(),
                            fromField.getLocalFormId());
            //get the from value
            if (fromMedia != null) {
                fileColumn.setRemoteId(fromMedia.getRemoteId());
                fileColumn.setLocalPath(fromMedia.getLocalPath());
                fileColumn.setFieldSpecId(toField.getFieldSpecId());
                fileColumn.setLocalFormId(toField.getLocalFormId());
                fileColumn.setFileName(fromMedia.getFileName());
                fileColumn.setMimeType(fromMedia.getMimeType());
                fileColumn.setFileSize(fromMedia.getFileSize());
                fileColumn.setFieldSpecUniqueId(toField.getFieldSpecUniqueId());
                fileColumn
                        .setMediaType(fromMedia.getMediaType());
                fileColumn.setStorageLocation(fromMedia.getStorageLocation());
                fileColumn.setThumbnailPath(fromMedia.getThumbnailPath());
                fileColumn
                        .setUploadStatus(fromMedia.getUploadStatus());
                //copy the cloud keys
                fileColumn
                        .setCloudKey(fromMedia.getCloudKey());
                formFileRepository.saveMedia(fileColumn);
            }

        }
        //a required field is only saved when it has a value or is a media field
        if (isRequired) {
            if (!TextUtils.isEmpty(toField.getRemoteValue())
                    || !TextUtils.isEmpty(toField.getLocalValue())
                    || toField.getType() == 22
                    || toField.getType() == 12
                    || toField.getType() == 27
                    || toField.getType() == 13 || toField.getType() == 33) {
                saveField(toField);
            }
        } else {
            saveField(toField);
        }
    }

    /**
     * Builds a readable text for the field's value from its spec type, looking names and labels up
     * in the matching DAOs; as a side effect it sets the field's type. Any runtime failure while
     * formatting yields an empty string.
     */
    public String formatFieldValue(FormField field, Context context) {
        FormRepository formRepository = FormRepository.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FieldValueSpecDao valueSpecDao = FieldValueSpecDao.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        field.setType(fieldSpecDao.getFieldType(field.getFieldSpecId()));
        try {
            // Reference types prefer the local id and fall back to the remote id; when both are
            // empty the code falls through to the final return of the raw remote value.
            if (field.getType() == 7) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return customerRepository.getNameByLocalId(Long.parseLong(field.getLocalValue()));
                }
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    return customerRepository.getNameByRemoteId(Long.parseLong(field.getRemoteValue()));
                }
            }
            if (field.getType() == 25) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return formRepository.getNameByLocalId(Long.parseLong(field.getLocalValue()));
                }
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    return formRepository.getNameByRemoteId(Long.parseLong(field.getRemoteValue()));
                }
            }
            if (field.getType() == 15) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return employeeDao.getNameByLocalId(Long.parseLong(field.getLocalValue()));
                }
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    return employeeDao.getNameByRemoteId(Long.parseLong(field.getRemoteValue()));
                }
            }
            if (field.getType() == 14) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return entityDao.getNameByLocalId(Long.parseLong(field.getLocalValue()));
                }
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    return entityDao.getNameByRemoteId(Long.parseLong(field.getRemoteValue()));
                }
            }
            // Type 17 resolves each comma-separated local id to a name and joins them with ", ";
            // an empty local value returns null, and a non-numeric part ends in the empty-string
            // catch.
            if (field.getType() == 17) {
                String multiValue = field.getLocalValue();
                String names = null;
                if (!TextUtils.isEmpty(multiValue)) {
                    String[] idArray = multiValue.split(",");
                    List<String> entityNames = new ArrayList<String>();
                    for (int i = 0; i < idArray.length; i++) {
                        idArray[i] = idArray[i].trim();
                        entityNames.add(entityDao.getNameByLocalId(Long.parseLong(idArray[i])));
                    }
                    names = TextUtils.join(", ", entityNames);
                }
                return names;
            }
            // Types 12 and 13 return their local value when present, else the remote value,
            // without any lookup.
            if (field.getType() == 12 || field.getType() == 13) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return field.getLocalValue();
                }
                return field.getRemoteValue();
            }
            if (!TextUtils.isEmpty(field.getRemoteValue())) {
                int fieldType = field.getType();
                // Formatting by type needs a non-empty remote value; otherwise the raw remote
                // value is returned at the end.
                if (fieldType == 3) {
                    return AppUtils.getDateTimeFormat(context)
                            .format(AppUtils.parseDateTime(field.getRemoteValue()));
                } else if (fieldType == 4) {
                    // Boolean.parseBoolean gives "Yes" only for "true" in any letter case; every
                    // other text gives "No".
                    return Boolean.parseBoolean(field.getRemoteValue()) ? "Yes" : "No";
                } else if (fieldType == 5) {
                    return valueSpecDao.getValue(Long.parseLong(field.getRemoteValue()));
                } else if (fieldType == 6) {
                    // Type 6 reads value spec ids from remote_value, as upsertField stores them
                    // there, and joins their texts with ", ".
                    String multiValue = field.getRemoteValue();
                    String values = null;
                    if (!TextUtils.isEmpty(multiValue)) {
                        String[] idArray = multiValue.split(",");
                        List<String> fieldValueList = new ArrayList<String>();
                        for (int i = 0; i < idArray.length; i++) {
                            idArray[i] = idArray[i].trim();
                            fieldValueList.add(valueSpecDao.getValue(
                                    Long.parseLong(idArray[i])));
                        }
                        values = TextUtils.join(", ", fieldValueList);
                    }
                    return values;
                } else if (fieldType == 11) {
                    // The remote value is expected as "HH:mm": "09:30" gives hour 9 and minute 30,
                    // formatted by the app time format, while a shorter string throws
                    // StringIndexOutOfBoundsException and yields "".
                    String time = field.getRemoteValue();
                    int hour = Integer.parseInt(time.substring(0, 2));
                    int minutes = Integer.parseInt(time.substring(3, 5));
                    SimpleDateFormat simpleDateFormat = AppUtils.getTimeFormat(context);
                    return simpleDateFormat.format(AppUtils.getTime(hour, minutes));
                } else if (fieldType == 19) {
                    Date date = DateUtils2.parseDate(field.getRemoteValue());
                    SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(
                            context);
                    return simpleDateFormat.format(date);
                } else if (fieldType == 24) {
                    // Type 24 stores a customer type number as text, resolved to its name here.
                    return customerTypeDao
                            .getTypeName(Integer.parseInt(field.getRemoteValue()));
                } else if (fieldType == 28) {
                    return field.getRemoteValue();
                }
            }
        } catch (RuntimeException re) {
            // RuntimeException covers the parse failures above, such as NumberFormatException or a
            // null from a date parse, so callers receive "" instead of an exception.
            return "";
        }
        // Types with no rule, and reference types with no value, return the remote value
        // unchanged.
        return field.getRemoteValue();
    }

    /**
     * Finds forms whose field with this unique id contains fieldValue as a substring, matching the
     * looked-up display text for reference types and the raw remote_value for all others.
     */
    public List<Long> getFormIdsByFieldValue(String fieldUniqueId, int fieldType, String fieldValue) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> localFormIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            String searchQuery = "field_spec_unique_id =  ?";
            switch (fieldType) {
                // Type 5 matches the text of the selected value spec, while 7, 14, 15 and 32 match
                // a name or title through local_value; for example "north" finds a type 14 field
                // whose entity list identifier is "North Zone", since SQLite LIKE ignores ASCII
                // case.
                case 5:
                    searchQuery += " AND (SELECT value FROM field_value_specs WHERE _id = remote_value) LIKE ?";
                    break;
                case 7:
                    searchQuery += " AND (SELECT name FROM customers WHERE _id = local_value) LIKE ?";
                    break;
                case 14:
                    searchQuery += " AND (SELECT list_identifier FROM entities WHERE _id = local_value) LIKE ?";
                    break;
                case 15:
                    searchQuery += " AND (SELECT emp_first_name FROM employees WHERE _id = local_value) LIKE ?";
                    break;
                // Type 31 is looked up through remote_value, unlike the other named types, which
                // use local_value.
                case 31:
                    searchQuery += " AND (SELECT name FROM territories WHERE _id = remote_value) LIKE ?";
                    break;
                case 32:
                    searchQuery += " AND (SELECT title FROM custom_entity_fields_view WHERE _id = local_value) LIKE ?";
                    break;
                default:
                    //everything else is matched on the remote value
                    searchQuery += " AND remote_value LIKE ?";
                    break;

            }
            // Only local_form_id is selected, so a form with two matching rows appears twice in
            // the result.
            cursor = db.query("fields", new String[]{"local_form_id"},
                    searchQuery, new String[]{String.valueOf(fieldUniqueId), "%" + fieldValue + "%"},
                    null, null, null);
            while (cursor.moveToNext()) {
                localFormIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localFormIds;
    }

    /**
     * True when a row with this unique id has exactly fieldValue as remote_value with a positive
     * form id; only the listed types run a query, and every other type returns false.
     */
    public boolean hasFieldWithValue(String fieldSpecUniqueId, int fieldType, String fieldValue) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean hasFieldValue = true;
        try {
            String searchQuery = "field_spec_unique_id =  ?";
            switch (fieldType) {
                case 1:
                case 2:
                case 8:
                case 9:
                case 10:
                case 16:
                case 20: {
                    searchQuery += " AND remote_value = ?";
                    cursor = db.query("fields", new String[]{"local_form_id"},
                            searchQuery, new String[]{String.valueOf(fieldSpecUniqueId),
                                    String.valueOf(fieldValue)}, null, null, null);
                }
            }
            // A type outside the list leaves the cursor null and returns false before any read.
            if (cursor == null || !cursor.moveToNext()) {
                return false;
            }
            // The first matching row decides; a form id of zero or below counts as no match.
            if (cursor.getLong(0) <= 0L) {
                hasFieldValue = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasFieldValue;
    }

    /**
     * Collects the forms that have any field whose local_value points at an entities row that is
     * checked for the customer list filter, not deleted and under a spec not withdrawn; returns a
     * comma-separated id list, or an empty string when none match.
     */
    public String getCustomerListFilteredFormIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> localFormIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT fields.local_form_id FROM fields JOIN entities ON fields.local_value = entities._id JOIN entity_specs ON entities.entity_spec_id = entity_specs._id WHERE ( entity_specs.withdrawn IS NULL OR entity_specs.withdrawn ='false') AND entities.deleted = 'false' AND entities.customer_list_filter_checked = 'true'",
                    null);
            while (cursor.moveToNext()) {
                localFormIds.add(cursor.getString(0));
            }
            return TextUtils.join(",", localFormIds);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns the local_value of this form's field with the unique id, provided its spec has the
     * given type; null when no such row exists.
     */
    public String getLocalValueByType(Integer fieldType, Long localFormId, String fieldSpecUniqueId) {
        String statement = "SELECT f. local_value FROM fields f JOIN field_specs fs  ON  f.field_spec_id = fs._id WHERE fs.type = "
                + fieldType + " AND f.local_form_id = " + localFormId + " AND field_spec_unique_id = ?";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, new String[]{String.valueOf(fieldSpecUniqueId)});
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as getLocalValueByType but returns remote_value; null when no row of that type
     * exists.
     */
    public String getRemoteValueByType(Integer fieldType, Long localFormId, String fieldSpecUniqueId) {
        String statement = "SELECT f. remote_value FROM fields f JOIN field_specs fs  ON  f.field_spec_id = fs._id WHERE fs.type = "
                + fieldType + " AND f.local_form_id = " + localFormId + " AND field_spec_unique_id = ?";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, new String[]{String.valueOf(fieldSpecUniqueId)});
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // local value of the customer field that comes from a skeleton field spec
    public String getCustomerLocalValue(Long localFormId) {
        // Picks the first type 7 field of the form whose spec has a skeleton spec id; returns an
        // empty string, not null, when there is none.
        String statement = "SELECT fields . local_value FROM fields WHERE local_form_id = " + localFormId
                + " AND field_spec_id IN(SELECT _id FROM field_specs WHERE type  = 7 AND skeleton_form_field_spec_id IS NOT NULL)";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, null);
            if (!cursor.moveToNext()) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the given value into local_value of the form's employee skeleton field of type 15,
     * and flags the form dirty only when exactly one row changed.
     */
    public void updateEmployeeLocalValue(long localFormId, String remoteValue) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        try {
            ContentValues fieldValues = new ContentValues();
            fieldValues.put("local_value", remoteValue);

            // The scalar subquery yields one _id, the first the query returns, so at most one row
            // is updated even if several fields match; with no match the update changes nothing.
            String whereClause = "_id =  (select distinct fie._id from fields fie join forms f on f._id = fie.local_form_id join field_specs fs on fie.field_spec_id = fs._id  where fie.local_form_id = "
                    + localFormId + " AND fs.skeleton_form_field_spec_id = "
                    + EffortProvider.ColumnIds.SKELETON_FIELD_SPEC_EMPLOYEE_ID + " AND fs.type = 15)";
            int updatedRows = db.update("fields", fieldValues, whereClause,
                    null);
            if (updatedRows == 1) {
                FormRepository formRepository = FormRepository.getInstance(context);
                formRepository.setDirty(
                        localFormId, true);
            }

        } catch (Exception e) {
            Log.w("FieldsDao", "exception while updating employee local value");
        }
    }

    /**
     * Maps labels to remote values for the form's fields whose skeleton spec id is in the
     * configured list, ordered by spec type ascending.
     */
    public LinkedHashMap<String, String> getFieldLabels(Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        LinkedHashMap<String, String> labelsToValues = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            String statement = "SELECT fs.label,remote_value FROM fields f JOIN field_specs fs ON f.field_spec_id = fs. _id WHERE f. local_form_id = "
                    + localFormId + " AND fs. skeleton_form_field_spec_id IN("
                    + EffortProvider.ColumnIds.INCLUDE_FIELD_SPECS_WITH_LABEL + ") ORDER BY fs.type ASC ";
            cursor = db.rawQuery(statement, null);
            while (cursor.moveToNext()) {
                // A repeated label overwrites the earlier value but keeps the first position,
                // since LinkedHashMap keeps insertion order on re-insert.
                labelsToValues.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return labelsToValues;
    }

    public LinkedHashMap<String, String> getReminderRemarksMap(FormField field) {
        LinkedHashMap<String, String> labelsToValues = new LinkedHashMap<>();
        // Finds the field of the same form whose spec selector equals the reminder_remarks_field
        // of the given field's spec; the spec id is joined as a quoted literal.
        String statement = "SELECT fs1. label,fields . remote_value FROM fields JOIN field_specs fs1  ON  fs1._id = field_spec_id JOIN field_specs fs2  ON  fs2._id = '"
                + field.getFieldSpecId() + "' WHERE fields . local_form_id = " + field.getLocalFormId()
                + " AND  fs2.reminder_remarks_field =  fs1.selector";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, null);
            // Returns null, not an empty map, when no field matches; otherwise the map holds only
            // the first match's label and value.
            if (!cursor.moveToNext()) {
                return null;
            }
            labelsToValues.put(cursor.getString(0), cursor.getString(1));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return labelsToValues;
    }

    public String getReminderRemarksValue(FormField field) {
        // Same match as getReminderRemarksMap but returns only the first matching remote value, or
        // null when there is none.
        String statement = "SELECT fields . remote_value FROM fields JOIN field_specs fs1  ON  fs1._id = field_spec_id JOIN field_specs fs2  ON  fs2._id = '"
                + field.getFieldSpecId() + "' WHERE fields . local_form_id = " + field.getLocalFormId()
                + " AND  fs2.reminder_remarks_field =  fs1.selector";
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<Long> getReminderFieldIds(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryReminderFieldIds(db, formId);
    }

    /**
     * Returns the ids of the form's field rows whose spec has reminder_config_enabled = 1, in
     * cursor order; an empty list when none.
     */
    public ArrayList<Long> queryReminderFieldIds(DatabaseWrapper db, Long formId) {
        ArrayList<Long> fieldIds = new ArrayList<>();
        String statement = "SELECT fields . _id FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id WHERE "
                + formId + " = fields . local_form_id AND field_specs.reminder_config_enabled = 1 ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(statement, null);
            while (cursor.moveToNext()) {
                fieldIds.add(cursor.getLong(0));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldIds;
    }

    /**
     * Same as queryReminderFieldIds but limited to one field spec, on the default connection.
     */
    public ArrayList<Long> findReminderFieldIdsForSpec(Long localFormId, long fieldSpecId) {
        ArrayList<Long> fieldIds = new ArrayList<>();
        String statement = "SELECT fields . _id FROM field_specs JOIN fields ON field_specs._id = fields.field_spec_id WHERE "
                + localFormId + " = fields . local_form_id AND field_specs.reminder_config_enabled = 1 AND field_specs._id = "
                + fieldSpecId;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(statement, null);
            while (cursor.moveToNext()) {
                fieldIds.add(cursor.getLong(0));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldIds;
    }

    /**
     * The value of a customer's field, read from the customer's form; null when the customer has
     * no form or the field no value.
     */
    public FormField getValue(Long customerId, String fieldSpecUniqueId) {
        Long localFormId = CustomerRepository.getInstance(context).getLocalFormIdByCustomerId(customerId);
        // A field row with an empty value is still returned; null comes only from a customer with
        // no local form or a form with no row for this unique id.
        return localFormId == null ? null : getFieldByUniqueId(localFormId, fieldSpecUniqueId);
    }

    public FormField getValueByKey(Long customerId, String fieldSpecUniqueId) {
        // Same result as getValue.
        return getValue(customerId, fieldSpecUniqueId);
    }

    public FormField getField(Long id) {
        // Same result as getFieldById.
        return getFieldById(id);
    }

    public FormField findFieldBySpecId(Long localFormId, Long fieldSpecId) {
        // Spec id is matched directly with the type check, without the skeleton mapping that
        // findReminderField goes through.
        return getFieldMatchingType(localFormId, fieldSpecId);
    }

    public FormField findReminderField(Long localFormId, Long fieldSpecId) {
        // Goes through findField, so the spec id is mapped to the form's own spec and the shared
        // connection is used.
        return findField(localFormId, fieldSpecId);
    }

    public ArrayList<Long> getReminderFieldIds(Long localFormId, long fieldSpecId) {
        // Overload on the same name as the single-argument form, but limited to one field spec.
        return findReminderFieldIdsForSpec(localFormId, fieldSpecId);
    }

    public List<FormField> getFields(Long localFormId, String fieldSpecUniqueIds) {
        // Returns null rather than an empty list when no field matches.
        return getFieldsByUniqueIds(localFormId, fieldSpecUniqueIds);
    }

    public String getDisplayValue(FormField field, Context context) {
        // Also sets the field's type as a side effect, through formatFieldValue.
        return formatFieldValue(field, context);
    }

    public String getFieldLabel(FormField field) {
        // The label comes from the spec table, not from the label copied onto the field row.
        return FieldSpecDao.getInstance(context).getLabelById(field.getFieldSpecId());
    }

    public String getRemoteValue(int fieldType, Long localFormId, String fieldSpecUniqueId) {
        // The int type is boxed and passed on; null when no row of that type exists.
        return getRemoteValueByType(fieldType, localFormId, fieldSpecUniqueId);
    }

    public Long getSkeletonFieldValue(Long localFormId) {
        // Null for a null form id or an empty reference field; non-numeric text throws.
        return getSkeletonFieldLocalValue(localFormId);
    }

    /**
     * The local ids of a form's fields, in stored order.
     */
    public ArrayList<Long> getFieldIds(Long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> fieldIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows come back sorted by _id ascending; the form id is bound as text, so a null id
            // becomes "null" and matches nothing.
            cursor = db.rawQuery("SELECT _id FROM fields WHERE local_form_id = ? ORDER BY _id", new String[]{"" + localFormId});
            while (cursor.moveToNext()) {
                fieldIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldIds;
    }
}
