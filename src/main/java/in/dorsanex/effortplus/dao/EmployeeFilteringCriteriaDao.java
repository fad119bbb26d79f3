/*
 * Stores employee field filters in employee_filtering_criterias and reads them back as
 * EmployeeFieldFilter objects. A row is identified by its field spec id, form spec id and filter
 * type together. hasCriteria tests that triple, and save uses it to choose between update and
 * insert. Readers build one filter per row through readFromCursor. Writes go to the transaction
 * database and reads go to the plain one.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EmployeeFilteringCriteriaDao {

    private static EmployeeFilteringCriteriaDao instance;

    private Context context;

    private EmployeeFilteringCriteriaDao(Context context) {
        this.context = context;
    }

    public static EmployeeFilteringCriteriaDao getInstance(Context context) {
        if (instance == null)
            instance = new EmployeeFilteringCriteriaDao(context);
        return instance;
    }

    public boolean hasCriteria(long fieldSpecId, long formSpecId, long type) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // COUNT always yields exactly one row, so moveToNext needs no check, and the count is
            // 0 when nothing matches.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" + " FROM employee_filtering_criterias" + " WHERE field_spec_id" +
                    " = " + fieldSpecId + " AND form_spec_id" + " = " + formSpecId + " AND filter_type" + " = " + type, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<EmployeeFieldFilter> getByFieldSpecId(long fieldSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<EmployeeFieldFilter> empFilterList = new ArrayList<EmployeeFieldFilter>();
        Cursor cursor = null;
        try {
            // Filters are matched by field spec alone, so rows from different forms and filter
            // types for the same field all come back. An empty list means there are none.
            cursor = db.query("employee_filtering_criterias", EffortProvider.EmployeeFilteringColumns.projection, "field_spec_id = " + fieldSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                EmployeeFieldFilter empFilter = new EmployeeFieldFilter();
                empFilter.readFromCursor(cursor);
                empFilterList.add(empFilter);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empFilterList;
    }

    public List<EmployeeFieldFilter> getByFormAndExpression(String referenceFieldExpressionId, Long localFormId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<EmployeeFieldFilter> empFilterList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The expression id is passed as a bound argument, while the form id is written
            // straight into the SQL text.
            cursor = db.query("employee_filtering_criterias", EffortProvider.EmployeeFilteringColumns.projection, "form_spec_id = " + localFormId + " AND "
                    + "reference_field_expression_id = ?", new String[] { String.valueOf(referenceFieldExpressionId) }, null, null, null);
            while (cursor.moveToNext()) {
                EmployeeFieldFilter empFilter = new EmployeeFieldFilter();
                empFilter.readFromCursor(cursor);
                empFilterList.add(empFilter);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empFilterList;
    }

    public synchronized void save(EmployeeFieldFilter empFilter) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getTransactionDatabase();
        ContentValues values;

        // Both spec ids must be non-null before the triple lookup, because hasCriteria takes
        // primitive longs and unboxing a null would throw a NullPointerException.
        if (empFilter.getFieldSpecId() != null && empFilter.getFormSpecId() != null && hasCriteria(empFilter.getFieldSpecId(), empFilter.getFormSpecId(), empFilter.getFilterType())) {
            values = empFilter.toContentValues(null);
            // The update rewrites every row sharing the triple with this filter's values. The
            // filter type is bound as text through String.valueOf.
            db.update("employee_filtering_criterias", values, "field_spec_id = " + empFilter.getFieldSpecId()
                    + " AND form_spec_id = " + empFilter.getFormSpecId() + " AND filter_type = ?",
                    new String[]{String.valueOf(empFilter.getFilterType())});
        } else {
            values = empFilter.toContentValues(null);
            // Only new rows get their generated id copied back onto the filter, so an updated
            // filter keeps whatever id it already had.
            long id = db.insert("employee_filtering_criterias", null, values);
            empFilter.setId(id);
        }
    }

}
