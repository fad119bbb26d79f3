/*
 * Saves and clears rows of form_spec_visibilty_in_forms through a singleton holding its first
 * Context. save uses existsById to choose between update and insert, and writes the new row id
 * back to the model so the object's local id tracks the row it was stored in. deleteAll empties
 * the table with one raw DELETE.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpecVisibilityInForms;

public class FormSpecVisibilityDao {

    private static FormSpecVisibilityDao instance;
    private Context context;

    private FormSpecVisibilityDao(Context context) {
        this.context = context;
    }

    public static FormSpecVisibilityDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormSpecVisibilityDao(context);
        }
        return instance;
    }


    /**
     * Unlike save, this method is not synchronized, and it runs execSql through getDatabase rather
     * than the shared database.
     */
    public void deleteAll() {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        String deleteQuery =
                "DELETE FROM form_spec_visibilty_in_forms";
        db.execSql(deleteQuery);
    }

    /**
     * The COUNT query always returns one row, so reading column 0 right after moveToNext gives 0
     * or more.
     */
    public boolean existsById(long id) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getDatabase();
        Cursor c = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM form_spec_visibilty_in_forms"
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
     * Updates the row at the known local id when that row exists. Otherwise it inserts and stores
     * the returned id as the new local id.
     */
    public synchronized void save(FormSpecVisibilityInForms formSpecVisibilityInForms) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        ContentValues values = formSpecVisibilityInForms.toContentValues(null);
        if (formSpecVisibilityInForms.getLocalId() != null
                && existsById(formSpecVisibilityInForms.getLocalId())) {
            String whereClause =
                    "_id = "
                            + formSpecVisibilityInForms.getLocalId();
            db.update("form_spec_visibilty_in_forms", values, whereClause, null);
        }
        else {
            long id =
                    db.insert("form_spec_visibilty_in_forms", null, values);
            formSpecVisibilityInForms.setLocalId(id);
        }
    }
}
