/*
 * Keeps quick-link configuration parameters in quick_links_configuration_parameters. Rows are
 * matched by quick_link_id for bulk removal and by remote_id for saving. One shared instance holds
 * the first Context it receives. save asks existsByRemoteId whether a row with the parameter's
 * remote id is present and updates it; otherwise it inserts a new row and writes the new row id
 * back into the parameter.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.QuickLinkParameter;

public class QuickLinkConfigDao {
    private static QuickLinkConfigDao instance;

    private Context context;

    private QuickLinkConfigDao(Context context) {
        this.context = context;
    }

    public static QuickLinkConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkConfigDao(context);
        }
        return instance;
    }

    /**
     * Takes a comma-separated id string and trims each piece, binding it to its own placeholder.
     * Example: "4, 9" deletes where quick_link_id IN(?,? ) with arguments 4 and 9. A null or empty
     * string deletes nothing.
     */
    public void deleteByQuickLinkIds(String quickLinkIds) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        if (TextUtils.isEmpty(quickLinkIds)) {
            return;
        }
        String[] ids = TextUtils.split(quickLinkIds, ",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        databaseHandler.delete("quick_links_configuration_parameters",
                "quick_link_id IN(" + placeholders + " )", ids);
    }

    /**
     * True when at least one row has this remote_id. COUNT always yields one row, so moveToNext
     * needs no check.
     */
    public boolean existsByRemoteId(long remoteIdCheck) {
        DatabaseWrapper databaseHandler = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.rawQuery(
                    "SELECT COUNT(remote_id"
                            + ") AS count FROM "
                            + "quick_links_configuration_parameters"
                            + " WHERE remote_id"
                            + " = " + remoteIdCheck, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A parameter without a remote id always takes the insert branch, so each save of it adds a
     * row. On insert, the id returned by the wrapper becomes the parameter's local id.
     */
    public synchronized void save(QuickLinkParameter quickLinkParameter) {
        DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        if (quickLinkParameter.getRemoteId() != null
                && existsByRemoteId(quickLinkParameter.getRemoteId())) {
            ContentValues contentValues = quickLinkParameter.toContentValues(null);
            databaseWrapper.update("quick_links_configuration_parameters",
                    contentValues,
                    "remote_id"
                            + " = " + quickLinkParameter.getRemoteId(), null);
        } else {
            ContentValues contentValues = quickLinkParameter.toContentValues(null);
            long id = databaseWrapper.insert("quick_links_configuration_parameters", null, contentValues);
            quickLinkParameter.setLocalId(id);
        }
    }

}
