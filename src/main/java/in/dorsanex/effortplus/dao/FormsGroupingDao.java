/*
 * Saves and deletes forms grouping specs in forms_grouping_specs on the shared database, where _id
 * equals the spec's group id. Both writes are synchronized on the single instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormsGroupingSpec;

public class FormsGroupingDao {

    private Context context;

    private static FormsGroupingDao instance;

    private FormsGroupingDao(Context context) {
        this.context = context;
    }

    public static FormsGroupingDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormsGroupingDao(context);
        }
        return instance;
    }

    public synchronized void deleteById(long groupId) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        sharedDatabase.delete("forms_grouping_specs",
                "_id = " + groupId, null);
    }

    /**
     * A clashing insert returns -1 and falls through to an update of the row whose _id is the
     * group id. The update also runs when the insert succeeds under a different id. Example: group
     * 8 already present gives -1, so row 8 receives the new values.
     */
    public synchronized void save(FormsGroupingSpec formsGroupingSpec) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = formsGroupingSpec.toContentValues(null);
        long id = sharedDatabase.insertWithOnConflict("forms_grouping_specs", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || !AppUtils.isEqual(formsGroupingSpec.getGroupId(), id)) {
            sharedDatabase.update("forms_grouping_specs", values,
                    "_id = " + formsGroupingSpec.getGroupId(), null);
        }
    }
}
