/*
 * Reads and writes the form_filtering_criterias table, whose rows hold criteria keyed by form
 * spec, field spec and a numeric type. Callers get the one process-wide instance through
 * getInstance. Writes go through the shared database inside methods synchronized on that instance,
 * while reads use the plain database handle. Lookups turn each row into a FormFilteringCriteria
 * with readFromCursor, and the existence checks only ask whether any matching _id row exists.
 * saveCriteria turns a criteria object into ContentValues and inserts it, or updates the existing
 * row instead.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFilteringCriteria;

import java.util.ArrayList;

public class FormFilteringDao {
    private Context context;
    /**
     * Created lazily by getInstance and then kept for the life of the process, holding on to the
     * Context passed by the first caller; later contexts are ignored.
     */
    private static FormFilteringDao instance = null;

    private FormFilteringDao(Context context) {
        this.context = context;
    }

    public static FormFilteringDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormFilteringDao(context);
        }
        return instance;
    }

    public synchronized void deleteByFormSpecId(Long formSpecId) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        // Removes every criteria row of the form spec in one statement; a null formSpecId is
        // concatenated as the word null, and since = NULL never holds in SQL, nothing is deleted.
        sharedDatabase.execSql("DELETE FROM form_filtering_criterias WHERE form_spec_id = " + formSpecId);
    }

    public ArrayList<FormFilteringCriteria> getFilteringCriterias(long formSpecId,
                                                                  long fieldSpecId,
                                                                  int type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<FormFilteringCriteria> filteringCriterias = null;
        try {
            cursor = db.query("form_filtering_criterias", EffortProvider.FormFilteringCriterias.ALL_COLUMNS,
                              "form_spec_id = " + formSpecId + " AND " +
                              "type = " + type + " AND " +
                              "field_spec_id = " + fieldSpecId, null, null, null, null);
            // The list is created only when rows exist, so a query with no match returns null
            // rather than an empty list, and callers must check for null.
            if (cursor.getCount() > 0) {
                filteringCriterias = new ArrayList<FormFilteringCriteria>(cursor.getCount());
            }
            // A row must match all three filters; each one becomes a FormFilteringCriteria filled
            // by its own readFromCursor.
            while (cursor.moveToNext()) {
                FormFilteringCriteria criteria = new FormFilteringCriteria();
                criteria.readFromCursor(cursor, context);
                filteringCriterias.add(criteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filteringCriterias;
    }

    public boolean existsForFormSpec(long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_filtering_criterias", new String[]{ "_id" },
                              "form_spec_id = " + formSpecId, null,
                              null, null, null);
            // Any row at all counts; only _id is selected because only the row count is read.
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean existsForFieldType(FormField2 field, int type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_filtering_criterias", new String[]{ "_id" },
                              "form_spec_id = " + field.getFormSpecId() + " AND " +
                              "type = " + type + " AND " +
                              "field_spec_id = " + field.getFieldSpecId(), null,
                              null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean existsForReferenceExpression(long formSpecId, String referenceFieldExpressionId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The expression id is bound as an argument instead of concatenated; a null id becomes
            // the text "null" through String.valueOf, so it never matches a SQL NULL column.
            cursor = db.query("form_filtering_criterias", new String[]{ "_id" },
                              "form_spec_id = " + formSpecId + " AND " +
                              "reference_field_expression_id = ?",
                              new String[]{ String.valueOf(referenceFieldExpressionId) },
                              null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public synchronized void saveCriteria(FormFilteringCriteria criteria) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = criteria.toContentValues(null);
        // With CONFLICT_IGNORE, an insert that clashes with a constraint is skipped and returns -1
        // instead of throwing, which lets the check below fall back to an update.
        long id = database.insertWithOnConflict("form_filtering_criterias", null,
                                                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // Insert was ignored or landed on another row: update the existing row instead
        if (id == -1 || (criteria.getId() != null && !AppUtils.areEqual(criteria.getId(), id))) {
            // The update targets the id the caller already holds, so when getId() is null the
            // clause becomes _id = null and matches no row.
            database.update("form_filtering_criterias", contentValues,
                            "_id = " + criteria.getId(), null);
        }
    }
}
