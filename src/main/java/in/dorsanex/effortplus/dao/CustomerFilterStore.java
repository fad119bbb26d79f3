/*
 * Stores and looks up FormFieldCondition rows in the customer_filtering_criterias table, using the
 * database that DatabaseManager provides. Reads go through getDatabase(). saveCriteria writes
 * through getSharedDatabase() and calls hasCriteria to choose between insert and update. One
 * lookup returns a single condition for a field spec. The other returns every condition tied to a
 * reference expression within a form spec.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.FormFieldCondition;

import java.util.ArrayList;
import java.util.List;

public class CustomerFilterStore {
    private Context context;
    /**
     * Created on the first getInstance call and then reused, so only the first caller's Context is
     * kept.
     */
    private static CustomerFilterStore instance;

    private CustomerFilterStore(Context context) {
        this.context = context;
    }

    public static CustomerFilterStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerFilterStore(context);
        }

        return instance;
    }

    /**
     * COUNT always yields exactly one row, so the single moveToNext positions on it. For example,
     * an _id present once gives 1 > 0, which is true.
     */
    public boolean hasCriteria(long criteriaId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT("
                    + "_id"
                    + ") AS count"
                    + " FROM "
                    + "customer_filtering_criterias"
                    + " WHERE " + "_id"
                    + " = " + criteriaId;
            cursor = db.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row matches. If several rows match, each loop pass replaces
     * customerFilter, so the last row read is returned.
     */
    public FormFieldCondition getCriteriaForFieldSpec(long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        FormFieldCondition customerFilter = null;

        try {
            // Restricts the match to rows whose customer_field_option_id equals 6 as well as the
            // given field spec.
            String criteria = "field_spec_id"
                    + " = " + fieldSpecId + " AND "
                    + "customer_field_option_id"
                    + " = 6";
            cursor = db.query("customer_filtering_criterias",
                    EffortProvider.CustomerFilteringCriterias.ALL_COLUMNS, criteria, null, null, null, null);
            while (cursor.moveToNext()) {
                customerFilter = new FormFieldCondition();
                customerFilter.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return customerFilter;
    }

    /**
     * Returns an empty list when nothing matches. formSpecId is concatenated into the SQL, so a
     * null value becomes "= null", which matches no row.
     */
    public List<FormFieldCondition> getCriteriaForReference(
            String referenceFieldExprId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<FormFieldCondition> criterias = new ArrayList<>();
        Cursor cursor = null;

        try {
            String criteria = "form_spec_id"
                    + " = " + formSpecId + " AND "
                    + "reference_field_expression_id"
                    + " = ?";

            // The reference expression id is bound as a selection argument rather than
            // concatenated into the SQL text.
            cursor = db.query("customer_filtering_criterias",
                    EffortProvider.CustomerFilteringCriterias.ALL_COLUMNS, criteria,
                    new String[]{String.valueOf(referenceFieldExprId)}, null, null, null);

            while (cursor.moveToNext()) {
                FormFieldCondition ff = new FormFieldCondition();
                ff.readFromCursor(cursor);
                criterias.add(ff);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return criterias;
    }

    /**
     * Synchronized so that the exists-check and the following insert or update on this shared
     * instance run without another save interleaving.
     */
    public synchronized void saveCriteria(FormFieldCondition condition) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        if (condition.getId() == null
                || !hasCriteria(condition.getId())) {
            ContentValues values = condition.toContentValues(null);
            long id = db.insert("customer_filtering_criterias",
                    null, values);
            // The generated row id is written back onto the condition, so saving the same object
            // again takes the update branch.
            condition.setId(id);
        } else {
            ContentValues values = condition.toContentValues(null);
            db.update("customer_filtering_criterias",
                    values, "_id"
                            + " = " + condition.getId(), null);
        }
    }
}
