/*
 * Stores FormToWorkAutoFillSpecDto rows in form_to_work_auto_fill_specs and finds one by action
 * spec id, optionally narrowed by form spec unique id. save upserts, using getFormToWorkAutoFillId
 * as the _id to update when the insert is ignored or yields another row id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormToWorkAutoFillSpecDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormAutoFillSpecDao {
    private Context context;
    private static FormAutoFillSpecDao instance;

    private FormAutoFillSpecDao(Context context) {
        this.context = context;
    }

    public static FormAutoFillSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormAutoFillSpecDao(context);
        }
        return instance;
    }

    /**
     * Builds the filter from its parts. With unique id "abc" and action spec 7 it runs
     * "form_spec_unique_id = ? AND action_spec_id = 7" with ["abc"]. With a null or empty id it
     * runs only "action_spec_id = 7". Returns the first matching row, or null when none match, and
     * ignores any further rows.
     */
    public FormToWorkAutoFillSpecDto getByFormUniqueIdAndActionSpecId(String fromSpecUniqueId , Long actionSpecId) {
        FormToWorkAutoFillSpecDto formToWorkAutoFillSpecDto = null;
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String formSpecUniqueId = "";
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(fromSpecUniqueId)){
                formSpecUniqueId = "form_spec_unique_id = ? AND ";
                selectionArgs = new String[]{fromSpecUniqueId};
            }
            cursor = db.query("form_to_work_auto_fill_specs", EffortProvider.FormToWorkAutoFillSpecs.COLUMNS, formSpecUniqueId + "action_spec_id = " + actionSpecId, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                formToWorkAutoFillSpecDto = new FormToWorkAutoFillSpecDto();
                formToWorkAutoFillSpecDto.fromCursor(cursor);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formToWorkAutoFillSpecDto;
    }

    /**
     * Inserts and ignores a conflict. When the insert is ignored or the new row id differs from
     * getFormToWorkAutoFillId, the row whose _id equals that id is updated with the same values. A
     * null id matches no row.
     */
    public synchronized void save(FormToWorkAutoFillSpecDto autoFillSpecToWorkSpec) {
        long localId;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = autoFillSpecToWorkSpec.toContentValues(null);
        localId = sharedDb.insertWithOnConflict("form_to_work_auto_fill_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (localId == -1 || !AppUtils.isSameId(autoFillSpecToWorkSpec.getFormToWorkAutoFillId(), localId)) {
            sharedDb.update("form_to_work_auto_fill_specs",contentValues,"_id = " + autoFillSpecToWorkSpec.getFormToWorkAutoFillId(), null);
        }
    }

}
