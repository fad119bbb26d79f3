/*
 * Stores and queries colour-dependency criteria rows in form_fields_Color_dependency_criterias.
 * Each row ties a field spec within a form spec to a condition, a background colour, a dependency
 * type and a target field expression. Reads use the manager's regular database and close their
 * cursor in finally blocks. saveCriteria writes through the shared database. When its insert does
 * not create a new row, it uses existsById and existsByRemoteId to decide which key to update by.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class ColorDependencyDao {

    private Context context;
    private static ColorDependencyDao instance;

    /**
     * Lazily creates one instance and keeps the first caller's context.
     */
    public static ColorDependencyDao getInstance(Context context) {
        if (instance == null) {
            instance = new ColorDependencyDao(context);
        }
        return instance;
    }

    private ColorDependencyDao(Context context) {
        this.context = context;
    }

    public boolean existsById(long localId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
            // COUNT always yields exactly one row, so moveToNext is not checked and column 0 holds
            // the match count. A count above zero means a row with this local _id exists.
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM form_fields_Color_dependency_criterias WHERE _id = " +
                            localId,
                    null);
            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsByRemoteId(long id) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
            // Same count check, but against the remote_id column instead of the local _id.
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM form_fields_Color_dependency_criterias WHERE remote_id = " +
                            id,
                    null);
            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveCriteria(FormFieldColorDependencyCriteria criteria) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues values = criteria.toContentValues(null);
        // A -1 result means no row was inserted. The method stops when a row was inserted and the
        // criteria either has no local id or its local id equals the new row id. For example,
        // local id 9 and new id 9 return at once.
        long newId = database.insertWithOnConflict("form_fields_Color_dependency_criterias",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId != -1 && (criteria.getLocalId() == null || AppUtils.isSameId(criteria.getLocalId(), newId))) {
            return;
        } else {
            // The row already exists: update it by local id, otherwise by remote id.
            if (criteria.getLocalId() != null && existsById(criteria.getLocalId())) {
                // The local id is tried first, so a row found by _id is updated even if its
                // remote_id differs. When neither lookup finds a row, no update runs.
                database.update("form_fields_Color_dependency_criterias", criteria.toContentValues(null),
                        "_id = " + criteria.getLocalId(), null);
            } else if (criteria.getId() != null && existsByRemoteId(criteria.getId())) {
                database.update("form_fields_Color_dependency_criterias", criteria.toContentValues(null),
                        "remote_id = " + criteria.getId(), null);
            }
        }
    }


     /**
      * Returns the background colour of the first row whose condition equals value for the field
      * spec, or null when no row matches.
      */
     public String getBackgroundColor(int value, Long fieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper colorDatabase = DatabaseManager.getInstance(this.context).getDatabase();
            // Both values are written into the clause, so value 3 and fieldSpecId 42 give
            // condition = 3 AND field_spec_id = 42. A null fieldSpecId gives field_spec_id = null,
            // which SQL never treats as true, so null is returned.
            cursor = colorDatabase.rawQuery("SELECT background_color FROM form_fields_Color_dependency_criterias WHERE condition = " +
                            value + " AND field_spec_id = " + fieldSpecId,
                    null);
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

    public List<FormFieldColorDependencyCriteria> getCriteriaList(long formSpecId, long fieldSpecId, int fieldType) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
                // All three filters are bound as string arguments. When nothing matches, the
                // result is an empty list, never null.
                cursor = database.query("form_fields_Color_dependency_criterias", EffortProvider.FormFieldColorDependencyCriterias.ALL_COLUMNS,
                        "form_spec_id = ? AND field_spec_id = ? AND field_type = ?", new String[]{String.valueOf(formSpecId), String.valueOf(fieldSpecId), String.valueOf(fieldType)},
                        null, null, null);
            List<FormFieldColorDependencyCriteria> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                FormFieldColorDependencyCriteria criteria = new FormFieldColorDependencyCriteria();
                criteria.readFromCursor(cursor);
                list.add(criteria);
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<FormFieldColorDependencyCriteria> getCriteriaListForField(FormField2 field,int dependencyType) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // The filter values come from the field itself, including the field's own dependency
            // type. The list is created only when the cursor has rows, so no match returns null
            // rather than the empty list getCriteriaList gives.
            cursor = database.query("form_fields_Color_dependency_criterias", EffortProvider.FormFieldColorDependencyCriterias.ALL_COLUMNS,
                    "field_spec_id = ? AND form_spec_id = ? AND dependency_type = ?", new String[]{String.valueOf(field.getFieldSpecId()), String.valueOf(field.getFormSpecId()),String.valueOf(field.getDependencyType())},
                    null, null, null);
            List<FormFieldColorDependencyCriteria> list = null;
            if (cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormFieldColorDependencyCriteria criteria = new FormFieldColorDependencyCriteria();
                criteria.readFromCursor(cursor);
                list.add(criteria);
            }
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public boolean hasTypeOneDependency(long fieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // Only _id is fetched because the row count alone answers the question. Returns true
            // when at least one row for the field spec has dependency type 1.
            cursor = database.query("form_fields_Color_dependency_criterias", new String[]{"_id"},
                    "dependency_type = 1 AND field_spec_id = " + fieldSpecId, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasTypeTwoDependency(long fieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // Same check as hasTypeOneDependency, but for dependency type 2.
            cursor = database.query("form_fields_Color_dependency_criterias", new String[]{"_id"},
                    "dependency_type = 2 AND field_spec_id = " + fieldSpecId, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getDependencyType(FormField2 formField) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // Returns the dependency_type of whichever row for the field spec comes first, or 0
            // when the field spec has no rows.
            cursor = database.rawQuery(" SELECT dependency_type FROM form_fields_Color_dependency_criterias WHERE field_spec_id = " +
                    formField.getFieldSpecId(), null);
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public String getTargetFieldExpression(long fieldSpecId) {
        Cursor cursor = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // Returns the first row's target_field_expression for the field spec, or null when the
            // field spec has no rows.
            cursor = database.rawQuery("SELECT target_field_expression FROM form_fields_Color_dependency_criterias WHERE field_spec_id = " + fieldSpecId, null);
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasCriteriaForForm(long formSpecId) {
        Cursor cursor = null;
        try {

            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            // True when any criteria row exists for the form spec, whatever its field or
            // dependency type.
            cursor = database.query("form_fields_Color_dependency_criterias", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null, null);
            if (cursor.getCount() > 0) {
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
     * Delegates to getCriteriaList with the same arguments, so it too returns an empty list when
     * nothing matches.
     */
    public List<FormFieldColorDependencyCriteria> getCriteria(long formSpecId, long fieldSpecId, int fieldType) {
        return getCriteriaList(formSpecId, fieldSpecId, fieldType);
    }
}
