/*
 * Stores conditions in work_reassignment_conditions, keyed by action spec, and resolves the form
 * values those conditions point at. getConditionsForAction loads the conditions of one action
 * spec. getFieldValue finds the field a condition targets in the form filled for that action on a
 * work. getManagerId follows an employee chosen in a form field to that employee's manager. Every
 * method that fetches a handle, reads included, uses getSharedDatabase, and the writes are
 * synchronized on the singleton.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;

import java.util.ArrayList;

public class WorkReassignmentDao {
    private static WorkReassignmentDao instance;

    private Context context;

    public static WorkReassignmentDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkReassignmentDao(context);
        }
        return instance;
    }

    private WorkReassignmentDao(Context context) {
        this.context = context;
    }

    /**
     * workSpecIds is pasted into an IN list, so it must be a comma-separated list such as "3,8".
     * The delete runs on the handle the caller passes, not on a newly fetched one.
     */
    public synchronized void deleteBySpecIds(String workSpecIds, DatabaseWrapper database) {

        database.delete("work_reassignment_conditions",
            "work_spec_id IN (" + workSpecIds + ")", null);
    }

    /**
     * Joins fields to this work's status history rows for the action spec through the local form,
     * then to field_specs. It keeps the field whose selector equals the condition's target field
     * expression and whose type equals the condition's data type. Only the first matching row is
     * read into a FormField; null is returned when none matches.
     */
    public FormField getFieldValue(WorkNextActionSpecConditionsDto conditionsDto, long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;
        FormField field = null;
        try {

            String query = "SELECT  " +
                "f._id, " +
                "f.form_spec_id, " +
                "f.field_spec_id, " +
                "f.local_form_id, " +
                "f.local_value, " +
                "f.remote_value, " +
                "f.group_expression, " +
                "f.field_spec_unique_id" +
                " FROM fields f " +
                " JOIN work_status_histories ws " +
                " ON f.local_form_id = ws. local_form_id" +
                " JOIN field_specs fs" +
                " ON f .field_spec_id = fs ._id" +
                " WHERE  ws .action_spec_id = " + conditionsDto.getActionSpecId() +
                " AND ws.local_work_id = " + localWorkId +
                " AND fs. selector = ?" +
                " AND fs. type = " + conditionsDto.getFieldDataType();

            cursor = db.rawQuery(query, new String[] {
                conditionsDto.getTargetFieldExpression() + ""
            });

            if (cursor != null && cursor.moveToNext()) {
                field = new FormField();
                field.readFromCursor(cursor, context, null);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return field;
    }

    /**
     * Finds the field with this unique id in the work's form and treats its local value as an
     * employee _id. Returns that employee's manager_id from the first matching row, or null when
     * no row matches.
     */
    public Long getManagerId(long localwWorkId, String fieldSpecUniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;

        try {
            String query = "SELECT e. manager_id" +
                " FROM employees e " +
                " JOIN fields f" +
                " ON f.local_value = e._id" +
                " JOIN works w " +
                " ON f.local_form_id = w. local_form_id" +
                " WHERE f.field_spec_unique_id = ?"
                + " AND w ._id = " + localwWorkId;

            cursor = db.rawQuery(query, new String[] {
                fieldSpecUniqueId + ""
            });

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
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
     * Returns every condition of the action spec in table order. When none exist it returns an
     * empty list, never null.
     */
    public ArrayList<WorkNextActionSpecConditionsDto> getConditionsForAction(long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ArrayList<WorkNextActionSpecConditionsDto> actionSpecConditionsDtos = new ArrayList<>();
        Cursor cursor = null;

        try {

            String query = "SELECT "
                + " * "
                + " FROM work_reassignment_conditions"
                + " WHERE action_spec_id = " + actionSpecId;

            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                WorkNextActionSpecConditionsDto specConditionsDto = new WorkNextActionSpecConditionsDto();
                specConditionsDto.readFromCursor(cursor);
                actionSpecConditionsDtos.add(specConditionsDto);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actionSpecConditionsDtos;
    }


    /**
     * Inserts the condition and stops when the row is new and either had no preset id or received
     * that id. Otherwise the row with the condition's id is updated; a null id gives "_id = null",
     * which matches nothing. Any SQLiteException from the insert or the update is swallowed, so a
     * failed write is not reported to the caller.
     */
    public synchronized void save(WorkNextActionSpecConditionsDto conditionsDto) {

        try {
            DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
            ContentValues cv = conditionsDto.toContentValues(null);
            long id = db.insertWithOnConflict("work_reassignment_conditions", null,
                cv, SQLiteDatabase.CONFLICT_IGNORE);

            if (id != -1
                && (conditionsDto.getId() == null || AppUtils.areEqual(conditionsDto.getId(),
                id))) {
                return;
            }

            db.update("work_reassignment_conditions", cv,
                "_id = " + conditionsDto.getId(), null);
        }
        catch (SQLiteException ignored) {
        }
    }
}
