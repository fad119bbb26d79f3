/*
 * Persists AutoFillSignOutFromSignInForm rows in autoFill_signOut_form_from_signIn_form, keyed
 * locally by _id. save calls exists to choose between insert and update. getByFormUniqueIdAndAppId
 * reads back every row for one sign-out form spec unique id within one app, and deleteAll clears
 * the table.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class AutoFillSignOutFormDao {
    private Context context;
    private static AutoFillSignOutFormDao instance;

    private AutoFillSignOutFormDao(Context context) {
        this.context = context;
    }

    public static AutoFillSignOutFormDao getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillSignOutFormDao(context);
        }
        return instance;
    }

    /**
     * True when a row with this _id exists. COUNT returns one row, so the default 0 is used only
     * if the cursor is empty.
     */
    public boolean exists(long localFormId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String query = "SELECT COUNT(_id) AS count FROM autoFill_signOut_form_from_signIn_form WHERE _id = " + localFormId;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Removes every row with no filter, through the regular handle rather than the shared one that
     * save uses.
     */
    public void deleteAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String sql = "DELETE FROM autoFill_signOut_form_from_signIn_form";
        db.execSql(sql);
    }

    /**
     * The unique id is bound as an argument and appId is written into the SQL. A null appId
     * becomes "app_id = null", which SQL never treats as true, so nothing matches. Returns an
     * empty list, not null, when no row matches.
     */
    public ArrayList<AutoFillSignOutFromSignInForm> getByFormUniqueIdAndAppId(String withSignOutFormFieldSpecUniqueId , Long appId) {
        ArrayList<AutoFillSignOutFromSignInForm> mappingsDtos = new ArrayList<AutoFillSignOutFromSignInForm>();
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("autoFill_signOut_form_from_signIn_form", EffortProvider.AutoFillSignOutFormFromSignInForm.COLUMNS, "sign_out_formspec_unique_id = ? AND app_id = " + appId, new String[]{String.valueOf(withSignOutFormFieldSpecUniqueId)}, null, null, null);
            while (cursor.moveToNext()) {
                AutoFillSignOutFromSignInForm mappingsDto = new AutoFillSignOutFromSignInForm();
                mappingsDto.readCursor(cursor);
                mappingsDtos.add(mappingsDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mappingsDtos;
    }

    /**
     * Inserts when the object has no local id or its row is gone, then stores the new row id on
     * the object. Otherwise it updates the row with that _id. Example: a mapping with local id 12
     * whose row was deleted is inserted again and takes the new id.
     */
    public synchronized void save(AutoFillSignOutFromSignInForm autoFillSignOutFormMapping) {
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        if (autoFillSignOutFormMapping.getLocalId() == null || !exists(autoFillSignOutFormMapping.getLocalId())) {
            long localId = sharedDb.insert("autoFill_signOut_form_from_signIn_form", null, autoFillSignOutFormMapping.toContentValues(null));
            autoFillSignOutFormMapping.setLocalId(localId);
        } else {
            sharedDb.update("autoFill_signOut_form_from_signIn_form", autoFillSignOutFormMapping.toContentValues(null), "_id = " + autoFillSignOutFormMapping.getLocalId(), null);
        }
    }
}
