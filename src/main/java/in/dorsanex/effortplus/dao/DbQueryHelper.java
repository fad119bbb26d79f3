/*
 * Runs SQL supplied as text against the DatabaseManager database. It can evaluate a query to one
 * value, look up a field in a named table or view, and check that such a table or view exists.
 * lookupValue calls tableOrViewExists first and returns null when that check fails. Each of these
 * methods turns any exception into a null or false result, so a failing query looks the same as an
 * empty one to callers.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DbQueryHelper {

    private Context context;

    private static DbQueryHelper instance;

    private DbQueryHelper(Context context) {
        this.context = context;
    }

    /**
     * Besides creating this helper, the first call also calls getInstance on CustomerRepository,
     * EmployeeDao, EntityFieldSpecDao and EntitySpecDao with the same Context; later calls do
     * neither.
     */
    public static DbQueryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbQueryHelper(context);
            CustomerRepository.getInstance(context);
            EmployeeDao.getInstance(context);
            EntityFieldSpecDao.getInstance(context);
            EntitySpecDao.getInstance(context);
        }
        return instance;
    }

    /**
     * Returns the first column of the first row as text, or null for an empty query, no rows or
     * any exception.
     */
    public String queryFirstValue(String query) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        Cursor cursor = null;
        String value = null;

        try {
            String queryToExecute = query;

            // Text that does not start with select (case ignored, leading spaces not trimmed) is
            // wrapped as SELECT <text> || "" so it is evaluated as an expression.
            if (!query.toLowerCase(Locale.US).startsWith("select")) {
                queryToExecute = "SELECT " + query + " || \"\" ";
            }
            cursor = sharedDatabase.rawQuery(queryToExecute, null);
            if (cursor.moveToNext()) {
                value = cursor.getString(0);
                // Numeric values are re-read, except whole numbers with a leading zero
                if (AppUtils.isNumber(value, true) && ((value == null) || (value != null && value.trim().length() <= 0) || value.contains(".") || !value.startsWith("0"))) {
                    if (value != null && value.trim().length() > 0 && value.contains(".")) {
                        // Convert from double format (7.10) to string format (7.1)
                        DecimalFormat decimalFormat = new DecimalFormat("0.0##", DecimalFormatSymbols.getInstance(Locale.US));
                        // The pattern keeps one to three decimals: 7.10 gives 7.1, 7.0 stays 7.0,
                        // and 2.34567 gives 2.346.
                        value = decimalFormat.format(cursor.getDouble(0));
                    } else {
                        value = "" + cursor.getString(0);
                    }
                }
                return value;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds SELECT lookupField FROM tableSpec WHERE <filter> AND primaryField = ? and binds the
     * unique value as the only argument. It returns the first row's first column as text, or null
     * when the table or view is missing, no row matches or the query throws.
     */
    public String lookupValue(String tableSpec, String lookupField, String filterString, String logicalEntityUniqueValue, String logicalEntityPrimaryField) {

        if (!tableOrViewExists(tableSpec)) {
            return null;
        }

        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;

        String newFilterString = filterString;

        try {

            // Example: the filter WHERE status = 1 becomes WHERE status = 1 AND pk = ?, and an
            // empty filter becomes WHERE pk = ?; in both cases the check below adds no second
            // WHERE.
            if (!TextUtils.isEmpty(newFilterString)) {
                newFilterString += " AND " + logicalEntityPrimaryField + " = ?";
            } else {
                newFilterString = " WHERE " + logicalEntityPrimaryField + " = ?";
            }

            String where = " WHERE ";
            // This check keeps a second WHERE from being added. It ignores case, so a
            // lowercase "where" in the filter is also recognised.
            if (newFilterString.trim().toUpperCase(Locale.US).contains("WHERE")) {
                where = " ";
            }

            cursor = sharedDatabase.rawQuery("SELECT " + lookupField + " FROM " + tableSpec + " " + where + newFilterString,
                    new String[]{String.valueOf(logicalEntityUniqueValue)});

            String lookupValue = null;

            if (cursor.moveToNext()) {
                lookupValue = cursor.getString(0);
                return lookupValue;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks in sqlite_master for a table or view with the given name. Only the text before the
     * first space counts, so a spec like orders o is checked as orders. Empty input or any
     * exception gives false.
     */
    public boolean tableOrViewExists(String tableSpec) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(tableSpec)) {
                return false;
            }

            String[] tableSpecs = tableSpec.split(" ");
            // With a leading space the first split piece is empty, so the whole string is kept and
            // only trimmed, turning " orders" into "orders".
            if (tableSpecs != null && !TextUtils.isEmpty(tableSpecs[0])) {
                tableSpec = tableSpecs[0];
            }

            tableSpec = tableSpec.trim();

            cursor = sharedDatabase
                    .rawQuery(
                            "SELECT name FROM sqlite_master WHERE type='table'"
                                    + " AND name=?" + " UNION " +
                                    "SELECT name FROM sqlite_master WHERE type='view'" +
                                    " AND name=?",
                            new String[]{tableSpec, tableSpec});
            boolean exists = false;
            // A row comes back only when the name matches, so reaching it means the table or view
            // exists.
            if (cursor.moveToNext()) {
                if (cursor.getCount() > 0)
                    exists = true;
            }
            return exists;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
