/*
 * Records per-quick-link visibility settings in the quick_link_visibility_on_activity table,
 * treating quick_link_id as the key. saveQuickLinkVisibility asks hasQuickLinkVisibility whether a
 * row already exists and then inserts or updates accordingly. One lazily created instance keeps
 * the first Context passed in.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.QuickLinksConfiguration;

public class QuickLinkVisibilityDao {
    private Context context;
    private static QuickLinkVisibilityDao instance;

    private QuickLinkVisibilityDao(Context context) {
        this.context = context;
    }

    public static QuickLinkVisibilityDao getInstance(Context context) {
        if (instance == null)
            instance = new QuickLinkVisibilityDao(context);

        return instance;
    }

    public boolean hasQuickLinkVisibility(long quickLinkId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;
        long count = 0;

        try {
            cursor = databaseManager.getDatabase().rawQuery(
                    "SELECT COUNT(quick_link_id) AS count FROM quick_link_visibility_on_activity WHERE quick_link_id = "
                            + quickLinkId, null);
            // COUNT always returns exactly one row, so reading column 0 right after moving needs
            // no check. A missing link reads as 0.
            cursor.moveToNext();
            count = cursor.getLong(0);

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void saveQuickLinkVisibility(QuickLinksConfiguration quickLinksConfiguration) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        // A null quick link id always inserts, since there is no key to update by. Otherwise, when
        // a row exists, every row with that quick_link_id is overwritten with the configuration's
        // values.
        if (quickLinksConfiguration.getQuickLinkId() == null || !hasQuickLinkVisibility(quickLinksConfiguration.getQuickLinkId()))
            db.insert("quick_link_visibility_on_activity", null, quickLinksConfiguration.toContentValues(null));
        else
            db.update("quick_link_visibility_on_activity", quickLinksConfiguration.toContentValues(null), "quick_link_id = " + quickLinksConfiguration.getQuickLinkId(), null);
    }
}
