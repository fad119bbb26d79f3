/*
 * Persists and looks up form field group specs in form_field_group_specs. Reads return every group
 * belonging to a form spec, or the title of one group found by its _id. A save inserts the row,
 * and if the insert does not report the DTO's own id it updates the row with that _id instead. The
 * section name lookup is the same query as the group title lookup.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FormFieldGroupStore {

    private static FormFieldGroupStore instance;

    private Context context;

    private FormFieldGroupStore(Context context) {
        this.context = context;
    }

    public static FormFieldGroupStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormFieldGroupStore(context);
        }
        return instance;
    }

    /**
     * Returns an empty list when the form spec has no groups. There is no ORDER BY, so the groups
     * come back in whatever order SQLite returns them.
     */
    public List<FormFieldGroupSpec> getByFormSpec(long formSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<FormFieldGroupSpec> formFieldGroups = new ArrayList<FormFieldGroupSpec>();
        try {
            cursor = db.query("form_field_group_specs",
                    EffortProvider.FormFieldGroupSpecs.PROJECTION, "form_spec_id = " + formSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                FormFieldGroupSpec formFieldGroup = new FormFieldGroupSpec();
                formFieldGroup.loadFromCursor(cursor);
                formFieldGroups.add(formFieldGroup);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formFieldGroups;
    }

    /**
     * Reads only the first matching row and returns null when no group has that _id.
     */
    public String getGroupTitle(long formFieldGroupSpecId) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        String title = null;
        try {
            cursor = db.query("form_field_group_specs",
                    new String[]{"group_title"}, "_id = " + formFieldGroupSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                title = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }

    /**
     * Upsert keyed by _id: when the ignored insert returns -1, or a row id that AppUtils.isSameId
     * does not match to the DTO id, the existing row with that _id is updated with the same
     * values.
     */
    public synchronized void save(FormFieldGroupSpec formFieldGroupSpec) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        ContentValues values = formFieldGroupSpec.toContentValues(null);
        long result = db.insertWithOnConflict("form_field_group_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // update the existing row unless the insert just created it
        if (result != -1
                && AppUtils.isSameId(formFieldGroupSpec.getId(), result)) {
            return;
        }
        db.update("form_field_group_specs", values, "_id = "
                + formFieldGroupSpec.getId(), null);
    }

    /**
     * Delegates to getGroupTitle, so a section name is the group_title column.
     */
    public String getSectionName(long formFieldGroupSpecId) {
        return getGroupTitle(formFieldGroupSpecId);
    }
}
