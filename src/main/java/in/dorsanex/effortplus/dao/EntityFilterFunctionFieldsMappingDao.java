/*
 * Persists and looks up rows of entity_filter_function_fields_mapping, which tie a form spec
 * unique id and a function name to source and field expressions. The singleton keeps its first
 * Context. save and deleteByFormSpecUniqueId are synchronized and write through getSharedDatabase,
 * while existence checks and lookups read through getDatabase. save relies on existsById to choose
 * between updating the row at the object's local id and inserting a new one. It stores the
 * insert's id back on the object, so a later save of the same object updates instead of inserting
 * again.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntityFiltersFunctionFieldsMapping;

public class EntityFilterFunctionFieldsMappingDao {

    private static EntityFilterFunctionFieldsMappingDao instance;
    private Context context;

    private EntityFilterFunctionFieldsMappingDao(Context context) {
        this.context = context;
    }

    public static EntityFilterFunctionFieldsMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntityFilterFunctionFieldsMappingDao(context);
        }
        return instance;
    }

    /**
     * Removes every mapping row of one form spec, whichever function the row belongs to.
     */
    public synchronized void deleteByFormSpecUniqueId(String formSpecUniqueId) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        db.delete("entity_filter_function_fields_mapping", "form_spec_unique_id = ?",
                new String[]{String.valueOf(formSpecUniqueId)});
    }

    /**
     * A COUNT query yields exactly one row even when nothing matches, so moveToNext is not checked
     * before column 0 is read. The result is true for one or more rows with this _id.
     */
    public boolean existsById(long id) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor c = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM entity_filter_function_fields_mapping"
                            + " WHERE _id = " + id;

            c = db.rawQuery(query, null);
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same COUNT pattern as existsById, matching the form spec and the function name together as
     * bound arguments.
     */
    public boolean existsByFunctionName(String formSpecUniqueId, String functionName) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor c = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM entity_filter_function_fields_mapping"
                            + " WHERE form_spec_unique_id = ?"
                            + " AND function_name = ?";

            c = db.rawQuery(query, new String[]{String.valueOf(formSpecUniqueId),
                    String.valueOf(functionName)});
            c.moveToNext();
            long count = c.getLong(0);
            return count > 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns source_field_expression of the first row matching all four keys, or null when none
     * does. The Integer keys are bound as their decimal text, so datatype 2 becomes "2".
     */
    public String getSourceFieldExpression(String functionName, String formSpecUniqueId, Integer
            parameterDatatype, Integer sourceType) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String[] columns = {"source_field_expression"};

            String selection = "form_spec_unique_id = ?" +
                    " AND function_name = ?" +
                    " AND parameter_datatype = ? AND "
                    + "source_type = ? ";

            String[] selectionArgs =
                    new String[]{String.valueOf(formSpecUniqueId), String.valueOf(functionName),
                            String.valueOf(parameterDatatype), String
                            .valueOf(sourceType)};

            cursor = db.query("entity_filter_function_fields_mapping", columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Adds a substring match on parameter_name by wrapping the name in % wildcards, so "qty"
     * matches "qty", "min_qty" and "qty_max". The first matching row, in whatever order the query
     * returns them, supplies the expression; the result is null when none match.
     */
    public String getSourceFieldExpressionByParameter(String functionName, String formSpecUniqueId,
                                                      Integer parameterDatatype, Integer
                                                              sourceType, String parameterName) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String[] columns = {"source_field_expression"};

            String selection = "form_spec_unique_id = ?" +
                    " AND function_name = ?" +
                    " AND parameter_datatype = ? AND "
                    + "source_type = ? AND parameter_name LIKE ?";

            String[] selectionArgs =
                    new String[]{String.valueOf(formSpecUniqueId), String.valueOf(functionName),
                            String.valueOf(parameterDatatype), String
                            .valueOf(sourceType), "%" + parameterName + "%"};

            cursor = db.query("entity_filter_function_fields_mapping", columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns field_expression of the first row for the form spec and ignores the function name.
     * Unlike the source lookups, it yields an empty string rather than null when no row exists.
     */
    public String getFieldExpression(String formSpecUniqueId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String fieldExpression = "";
            String sql = "SELECT field_expression" +
                    " FROM entity_filter_function_fields_mapping" +
                    " WHERE form_spec_unique_id = ?";

            cursor = db.rawQuery(sql, new String[]{String.valueOf(formSpecUniqueId)});
            if (cursor.moveToNext()) {
                fieldExpression = cursor.getString(0);
            }
            return fieldExpression;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null local id, or one whose row is gone, takes the insert branch. For example, local id 5
     * with row 5 present updates that row, while local id 5 after the row was deleted inserts a
     * new row and replaces the id with the new row id.
     */
    public synchronized void save(EntityFiltersFunctionFieldsMapping entityFiltersFunctionFieldsMapping) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        ContentValues values = entityFiltersFunctionFieldsMapping.toContentValues(null);
        if (entityFiltersFunctionFieldsMapping.getLocalId() != null
                && existsById(entityFiltersFunctionFieldsMapping.getLocalId())) {
            String whereClause =
                    "_id = "
                            + entityFiltersFunctionFieldsMapping.getLocalId();
            db.update("entity_filter_function_fields_mapping", values, whereClause, null);
        }
        else {
            long id =
                    db.insert("entity_filter_function_fields_mapping", null, values);
            entityFiltersFunctionFieldsMapping.setLocalId(id);
        }
    }
}
