/*
 * Stores FilterCriteria rows in list_filtering_criterias, each tied to a form spec, a field spec,
 * a type and a reference field expression id. The read methods return one of three things: the
 * field spec ids of rows for a reference expression, the list field spec of one field, or whole
 * FilterCriteria rows. The existsBy methods fetch matching _id values and test their count. save
 * upserts by criteria id, and deleteByFormSpecId clears one form spec's rows in a single
 * statement.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class ListFilteringCriteriaDao {

    private Context context;
    private static ListFilteringCriteriaDao instance;

    private ListFilteringCriteriaDao(Context context) {
        this.context = context;
    }

    public static ListFilteringCriteriaDao getInstance(Context context) {
        if (instance == null) {
            instance = new ListFilteringCriteriaDao(context);
        }
        return instance;
    }


    /**
     * Runs on the shared handle. A null id produces "form_spec_id = null", which deletes nothing.
     */
    public synchronized void deleteByFormSpecId(Long formSpecId) {
        String sql = "DELETE FROM list_filtering_criterias WHERE form_spec_id = " + formSpecId;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.execSql(sql);
    }



    /**
     * formSpecId is written into the SQL unquoted, so it must hold a number. The reference id is
     * bound as an argument. Returns the field_spec_id of every matching row, or an empty list.
     */
    public List<Long> getFieldSpecIds(String formSpecId, String referenceFieldId) {

        List<Long> fieldSpecIds = new ArrayList<Long>();
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        String query = "SELECT field_spec_id FROM list_filtering_criterias"
                + " WHERE form_spec_id = " + formSpecId + " AND reference_field_expression_id = ?";

        try {
            cursor = wrapper.rawQuery(query, new String[]{String.valueOf(referenceFieldId)});
            while (cursor.moveToNext()) {
                fieldSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecIds;
    }


    /**
     * Returns the list_field_spec_id of the first matching row, or null when none match, because
     * the loop body returns on its first pass. formSpecId is written inside quotes here.
     */
    public Long getListFieldSpecId(Long fieldSpecId, Long formSpecId) {

        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        String query = "SELECT list_field_spec_id FROM list_filtering_criterias"
                + " WHERE field_spec_id = " + fieldSpecId + " AND form_spec_id = '" + formSpecId + "'";

        try {
            cursor = wrapper.rawQuery(query, null);
            while (cursor.moveToNext()) {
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
     * Sizes the list to the cursor's row count. Returns null rather than an empty list when no row
     * matches, so callers must check for null.
     */
    public List<FilterCriteria> getByFormSpecIdTypeAndFieldSpecId(long formSpecId, long fieldSpecId, int type) {
        List<FilterCriteria> filterCriterias = null;
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = wrapper.query("list_filtering_criterias", EffortProvider.ListFilteringCriterias.COLUMNS,
                    "form_spec_id = " + formSpecId + " AND type = " + type + " AND "
                    + "field_spec_id = " + fieldSpecId, null, null, null, null);
            int cursorSize = cursor.getCount();
            if (cursorSize > 0) {
                filterCriterias = new ArrayList<FilterCriteria>(cursorSize);
            }
            while (cursor.moveToNext()) {
                FilterCriteria criteria = new FilterCriteria();
                criteria.readCursor(cursor);
                filterCriterias.add(criteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filterCriterias;
    }

    /**
     * The reference expression id is bound as an argument. Unlike
     * getByFormSpecIdTypeAndFieldSpecId, this returns an empty list when no row matches.
     */
    public List<FilterCriteria> getByReferenceExpressionAndFormSpecId(String referenceFieldExpressionId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        try {
            cursor = db.query("list_filtering_criterias", EffortProvider.ListFilteringCriterias.COLUMNS,
                    "form_spec_id = " + formSpecId + " AND "
                            + "reference_field_expression_id = ?",
                    new String[]{String.valueOf(referenceFieldExpressionId)}, null, null, null);
            while (cursor.moveToNext()) {
                FilterCriteria filterCriteria = new FilterCriteria();
                filterCriteria.readCursor(cursor);
                filterCriterias.add(filterCriteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filterCriterias;
    }

    /**
     * True when the form spec has any criteria row. The ids of all its rows are fetched only to be
     * counted.
     */
    public boolean existsByFormSpecId(long formSpecId) {
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = wrapper.query("list_filtering_criterias", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null, null);

            int count = cursor.getCount();
            if (count > 0) {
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
     * Uses the same filter as getByFormSpecIdTypeAndFieldSpecId, taking the form spec and field
     * spec ids from the field, but returns only whether any row matches.
     */
    public boolean existsByFormSpecTypeAndField(FormField2 field, int type) {
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = wrapper.query("list_filtering_criterias", new String[]{"_id"},
                    "form_spec_id = " + field.getFormSpecId() + " AND "
                            + "type = " + type + " AND "
                            + "field_spec_id = " + field.getFieldSpecId(),
                    null, null, null, null);

            int count = cursor.getCount();
            if (count > 0) {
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
     * True when the form spec has at least one row for the reference expression id, which is bound
     * as an argument.
     */
    public boolean existsByFormSpecAndReference(long formSpecId, String referenceFieldExpressionId) {
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = wrapper.query("list_filtering_criterias", new String[]{"_id"},
                    "form_spec_id = " + formSpecId + " AND "
                            + "reference_field_expression_id = ?",
                    new String[]{String.valueOf(referenceFieldExpressionId)}, null, null, null);

            int count = cursor.getCount();
            if (count > 0) {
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
     * Inserts and ignores a conflict. When the insert is ignored, or when the new row id differs
     * from a non-null getId, the row whose _id equals getId is updated with the same values. A
     * null getId after an ignored insert gives "_id = null" and updates nothing.
     */
    public synchronized void save(FilterCriteria filterCriteria) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = filterCriteria.toContentValues(null);
        localID = sharedDb.insertWithOnConflict("list_filtering_criterias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || (filterCriteria.getId() != null && !AppUtils.isSameId(filterCriteria.getId(), localID))) {
            sharedDb.update("list_filtering_criterias", values, "_id = " + filterCriteria.getId(), null);
        }
    }

}
