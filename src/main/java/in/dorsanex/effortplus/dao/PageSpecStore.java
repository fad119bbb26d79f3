/*
 * Keeps the page (tab) definitions of a form in the "page_specs" table, keyed by form_spec_id.
 * Pages are read back as TabItem objects, saved with an insert that falls back to an update, and
 * deleted together for one form. Writes go through the shared database and are synchronized on the
 * single instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class PageSpecStore {

    private static PageSpecStore instance;
    private Context context;

    private PageSpecStore(Context context) {
        this.context = context;
    }

    public static PageSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new PageSpecStore(context);
        }
        return instance;
    }

    /**
     * Removes every page of one form. No callback or cascade is triggered here.
     */
    public synchronized void deletePageSpecsForForm(long formSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("page_specs", "form_spec_id = " + formSpecId, null);
    }

    public List<TabItem> getPageSpecsForForm(long formSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<TabItem> pageSpecs = new ArrayList<TabItem>();
        Cursor cursor = null;

        try {
            // Grouping by page_id returns one row per page, sorted by page_id. Each page then gets
            // its place in that order as its position, so three pages get positions 0, 1 and 2,
            // whatever their page_id values are.
            cursor = database.query("page_specs", EffortProvider.PageSpecColumns.PROJECTION, "form_spec_id = " + formSpecId, null, "page_id", null, "page_id");
            int position = 0;
            while (cursor.moveToNext()) {
                TabItem pageSpec = new TabItem();
                pageSpec.fromCursor(cursor);
                pageSpec.setPosition(position);
                pageSpecs.add(pageSpec);
                position++;
            }
            return pageSpecs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void savePageSpec(TabItem pageSpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues contentValues = pageSpec.toContentValues(null);
        long rowId = database.insertWithOnConflict("page_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // A new row is kept only when the page had no id or the generated row id equals it.
        // Otherwise the stored row is overwritten.
        if (rowId != -1 && (pageSpec.getId() == null || AppUtils.isSameId(pageSpec.getId(), rowId))) {
            // inserted as a new row, nothing to update
        } else {
            // The update must match both the page id and its form id, so a row with this id that
            // belongs to another form is left unchanged.
            database.update("page_specs", contentValues,
                    "_id = " + pageSpec.getId() + " AND form_spec_id = " + pageSpec.getFormSpecId(), null);
        }
    }
}
