/*
 * Reads and maintains validation criteria rows in field_validation_criterias, keyed by _id and
 * grouped by form spec and field spec ids. Queries use getDatabase, while the synchronized delete
 * and save use getSharedDatabase, and save calls existsById before it updates. The list queries
 * map rows through FieldValidationCriteria.fromCursor and return an empty list when nothing
 * matches. Two helpers scan number_of_days for condition 12 or 13 rows and report the largest
 * numeric value.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldValidationCriteriaDao {

    private Context context;

    private static FieldValidationCriteriaDao instance;

    private FieldValidationCriteriaDao(Context context) {
        this.context = context;
    }

    public static FieldValidationCriteriaDao getInstance(Context context) {
        if (instance == null) {
            instance = new FieldValidationCriteriaDao(context);
        }
        return instance;
    }

    /**
     * Removes every criterion of the form spec in one statement; the number of rows removed is not
     * reported.
     */
    public synchronized void deleteByFormSpecId(long formSpecId) {
        DatabaseManager.getInstance(context).getSharedDatabase().execSql(
                "DELETE FROM field_validation_criterias WHERE form_spec_id = " + formSpecId);
    }

    /**
     * Relies on COUNT returning exactly one row, so the cursor is read without checking
     * moveToNext.
     */
    public boolean existsById(long id) {
        Cursor cursor = null;

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM field_validation_criterias WHERE _id = " +
                            id,
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            boolean exists = false;
            if (count > 0) exists = true;
            return exists;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects number_of_days from the field's condition 12 rows, skipping nulls and values
     * isNumber rejects, and returns the largest as text, or null when none qualify. Example: rows
     * 5, x and 30 give "30".
     */
    public String getMaxDaysForCondition12(Long fieldSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        List<Long> longList = new ArrayList<>();
        String maxNumberOfDaysStr = null;
        try {
            cursor = database.rawQuery("select number_of_days from field_validation_criterias where field_spec_id = "
                    + fieldSpecId + " and condition = 12", null);

            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null && AppUtils.isNumber(cursor.getString(0), true)) {
                    long numberOfDays = Long.parseLong(cursor.getString(0));
                    longList.add(numberOfDays);
                }
            }

            if (longList.size() != 0) {
                long maxNumberOfDays = Collections.max(longList);
                maxNumberOfDaysStr = String.valueOf(maxNumberOfDays);
            }

            return maxNumberOfDaysStr;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Same scan as getMaxDaysForCondition12 but over condition 13 rows; null means no numeric
     * value was found.
     */
    public String getMaxDaysForCondition13(Long fieldSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        List<Long> longList = new ArrayList<>();
        String maxNumberOfDaysStr = null;
        try {
            cursor = database.rawQuery("select number_of_days from field_validation_criterias where field_spec_id = "
                    + fieldSpecId + " and condition = 13", null);

            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null && AppUtils.isNumber(cursor.getString(0), true)) {
                    long numberOfDays = Long.parseLong(cursor.getString(0));
                    longList.add(numberOfDays);
                }
            }

            if (longList.size() != 0) {
                long maxNumberOfDays = Collections.max(longList);
                maxNumberOfDaysStr = String.valueOf(maxNumberOfDays);
            }

            return maxNumberOfDaysStr;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns all criteria that match both the form spec id and the field spec id, using bound
     * arguments, in query order.
     */
    public List<FieldValidationCriteria> getCriteriasForFormAndField(long formSpecId, long fieldSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<FieldValidationCriteria> fieldValidationCriteriaList = new ArrayList<FieldValidationCriteria>();
        Cursor cursor = null;
        try {
            cursor = database.query("field_validation_criterias", EffortProvider.FieldValidationCriterias.ALL_COLUMNS,
                    "form_spec_id = ? AND field_spec_id = ?",
                    new String[]{String.valueOf(formSpecId), String.valueOf(fieldSpecId)},
                    null, null, null);
            while (cursor.moveToNext()) {
                FieldValidationCriteria fieldValidationCriteria = new FieldValidationCriteria();
                fieldValidationCriteria.fromCursor(cursor);
                fieldValidationCriteriaList.add(fieldValidationCriteria);
            }
            return fieldValidationCriteriaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The boolean is bound as the text true or false and compared with is_section_field. The
     * arguments follow the clause's order, field spec id first and then form spec id.
     */
    public List<FieldValidationCriteria> getCriteriasForFieldSpec(FormField2 formField, boolean isSectionField) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<FieldValidationCriteria> fieldValidationCriteriaList = new ArrayList<FieldValidationCriteria>();
        Cursor cursor = null;
        try {
            cursor = database.query("field_validation_criterias", EffortProvider.FieldValidationCriterias.ALL_COLUMNS,
                    "field_spec_id = ? AND form_spec_id = ? AND is_section_field = ?",
                    new String[]{
                            "" + formField.getFieldSpecId(),
                            "" + formField.getFormSpecId(),
                            "" + isSectionField},
                    null, null, null);
            while (cursor.moveToNext()) {
                FieldValidationCriteria fieldValidationCriteria = new FieldValidationCriteria();
                fieldValidationCriteria.fromCursor(cursor);
                fieldValidationCriteriaList.add(fieldValidationCriteria);
            }
            return fieldValidationCriteriaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The insert ignores a conflicting row. On a conflict, or when the model's id differs from the
     * new row id, the row with the model's id is updated, but only if it exists. A model with a
     * null id that clashes is left unsaved. toContentValues is built again for the update.
     */
    public synchronized void save(FieldValidationCriteria fieldValidationCriteria) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        long id = sharedDatabase.insertWithOnConflict("field_validation_criterias", null,
                fieldValidationCriteria.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);

        if (id == -1 || (fieldValidationCriteria.getId() != null && !AppUtils.isEqual(fieldValidationCriteria.getId(), id))) {
            if (fieldValidationCriteria.getId() != null && existsById(fieldValidationCriteria.getId())) {
                sharedDatabase.update("field_validation_criterias",
                        fieldValidationCriteria.toContentValues(null),
                        "_id = " + fieldValidationCriteria.getId(),
                        null);
            }
        }
    }

}
