/*
 * Keeps the sign-in reasons and their color codes in the employee_sign_in_reasons table, through a
 * lazily created singleton. save() does an insert-or-update keyed on the reason text. The lookups
 * read one color per reason or the whole list of reasons. getColor and getReasons are plain
 * aliases for the two read methods.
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
import in.dorsanex.effortplus.model.EmployeeSignInReason;

import java.util.ArrayList;
import java.util.List;

public class EmployeeSignInReasonStore {
    private static EmployeeSignInReasonStore instance;
    private Context context;

    private EmployeeSignInReasonStore(Context context) {
        this.context = context;
    }

    /**
     * Only the first context passed is stored; later calls return the same instance.
     */
    public static EmployeeSignInReasonStore getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeSignInReasonStore(context);
        }

        return instance;
    }

    public synchronized void save(EmployeeSignInReason employeeSignInReason) {
        try {
            DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

            ContentValues values = employeeSignInReason.toContentValues(null);
            // A conflicting insert returns -1 rather than throwing, which sends control to the
            // update below.
            long rowId = db.insertWithOnConflict("employee_sign_in_reasons", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId == -1 || (employeeSignInReason.getEmployeeSignInReasonId() != null && !AppUtils.areEqual(employeeSignInReason.getEmployeeSignInReasonId(), rowId))) {
                // update
                db.update("employee_sign_in_reasons", values, "sign_in_reason = ?",
                        new String[]{String.valueOf(employeeSignInReason.getSignInReason())});
            }
        } catch (SQLiteException e) {
            // database errors are ignored
        }

    }

    /**
     * Returns the first matching color_code, or null when the reason is unknown. String.valueOf
     * turns a null reason into the literal text "null" before binding it.
     */
    public String getColorCode(String signInReason) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String colorCode = null;

        try {
            cursor = db.rawQuery( "select color_code from employee_sign_in_reasons" +
                                          " where sign_in_reason = ?", new String[]{String.valueOf(signInReason)} );
            if( cursor.moveToNext() ) {
                colorCode = cursor.getString( 0 );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return colorCode;
    }

    /**
     * Returns every stored reason. The query has no ORDER BY, so the order is whatever SQLite
     * returns, and the list is empty rather than null when the table is empty.
     */
    public List<String> getAllSignInReasons() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> signInReasons = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("employee_sign_in_reasons", new String[]{"sign_in_reason"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                signInReasons.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return signInReasons;
    }

    public String getColor(String signInReason) {
        return getColorCode(signInReason);
    }

    public List<String> getReasons() {
        return getAllSignInReasons();
    }
}
