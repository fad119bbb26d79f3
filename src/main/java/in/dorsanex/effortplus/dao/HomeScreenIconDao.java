/*
 * Reads and writes home screen icon rows in the home_screen_icons table and attaches each listed
 * icon's media path from HomeScreenIconMediaDao. The path is looked up for the user's language id,
 * or the approver language id when the caller passes expRptApprover. One instance is created
 * lazily and keeps the first Context it is given. Both list readers return null rather than an
 * empty list when no row exists, so callers must null-check. Single-value lookups by item id read
 * the first matching row and fall back to an empty string, 0 or null, while saveIcon inserts or
 * overwrites by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class HomeScreenIconDao {

    private Context context;
    private static HomeScreenIconDao instance;

    private HomeScreenIconDao(Context context) {
        // Unused list allocation
        new ArrayList<>();
        this.context = context;
    }

    public static HomeScreenIconDao getInstance(Context context) {
        if (instance == null)
            instance = new HomeScreenIconDao(context);

        return instance;
    }

    public void deleteAllIcons() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();
        deleteAllIconRows(db);
    }

    /**
     * The caller supplies the handle, so the wipe can run on a database the caller already holds.
     * The null where clause deletes every row.
     */
    public void deleteAllIconRows(DatabaseWrapper databaseWrapper) {
        databaseWrapper.delete("home_screen_icons", null, null);
    }

    /**
     * Rows come back in ascending display_order. Each icon gets its language-specific media path
     * and is explicitly marked not favourite.
     */
    public ArrayList<HomeScreenIconDto> getIcons(boolean expRptApprover) {
        ArrayList<HomeScreenIconDto> iconDtos = null;
        HomeScreenIconDto iconDto;
        int languageId = AppUtils.getLanguageId(context);
        if (expRptApprover) {
            languageId = AppUtils.getApproverLanguageId(context);
        }

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        HomeScreenIconMediaDao homeScreenIconMediaDao = HomeScreenIconMediaDao.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseWrapper.query("home_screen_icons", EffortProvider.HomeScreenIcons.ALL_COLUMNS, null, null, null, null, "display_order ASC");
            // The list is created only when rows were found. With zero rows the loop does not run
            // and null is returned.
            if (cursor.getCount() > 0)
                iconDtos = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                iconDto = new HomeScreenIconDto();
                iconDto.fillFromCursor(cursor);
                String localMediaPath = homeScreenIconMediaDao.getLocalMediaPath(iconDto.getItemId(), languageId);
                iconDto.setLocalMediaPath(localMediaPath);
                iconDto.setFavourite(false);
                iconDtos.add(iconDto);
            }
            return iconDtos;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds one list in three blocks by merging three queries. First come rows whose type is not
     * 3, sorted by type and then display order. Next come type 3 rows other than item_id '34', and
     * last the type 3 rows with item_id '34'. Unlike getIcons, favourite is not reset here.
     */
    public ArrayList<HomeScreenIconDto> getIconsByType(boolean expRptApprover) {

        ArrayList<HomeScreenIconDto> iconDtos = null;
        HomeScreenIconDto iconDto;
        int languageId = AppUtils.getLanguageId(context);
        if (expRptApprover) {
            languageId = AppUtils.getApproverLanguageId(context);
        }

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursorGroup = null;
        Cursor cursorChild = null;
        Cursor cursorSpecial = null;
        Cursor mergedCursor = null;
        HomeScreenIconMediaDao homeScreenIconMediaDao = HomeScreenIconMediaDao.getInstance(context);

        try {
            cursorGroup = databaseWrapper.query("home_screen_icons", EffortProvider.HomeScreenIcons.ALL_COLUMNS,
                    "type != 3", null, null, null, "type,display_order ASC");

            cursorSpecial = databaseWrapper.query("home_screen_icons", EffortProvider.HomeScreenIcons.ALL_COLUMNS,
                    "type = 3 AND item_id != '34'", null, null, null, "display_order ASC");

            cursorChild = databaseWrapper.query("home_screen_icons", EffortProvider.HomeScreenIcons.ALL_COLUMNS,
                    "type = 3 AND item_id = '34'", null, null, null, "display_order ASC");

            // The slot order sets the block order of the MergeCursor: cursorGroup rows first, then
            // cursorSpecial, then cursorChild.
            Cursor[] cursors = new Cursor[3];

            if (cursorSpecial != null)
                cursors[0] = cursorGroup;
            if (cursorChild != null)
                cursors[1] = cursorSpecial;
            if (cursorGroup != null)
                cursors[2] = cursorChild;

            mergedCursor = new MergeCursor(cursors);

            if (mergedCursor.getCount() > 0)
                iconDtos = new ArrayList<HomeScreenIconDto>(mergedCursor.getCount());

            while (mergedCursor.moveToNext()) {
                iconDto = new HomeScreenIconDto();
                iconDto.fillFromCursor(mergedCursor);
                String localMediaPath = homeScreenIconMediaDao.getLocalMediaPath(iconDto.getItemId(), languageId);
                iconDto.setLocalMediaPath(localMediaPath);
                iconDtos.add(iconDto);
            }

            return iconDtos;
        } finally {
            if (cursorGroup != null)
                cursorGroup.close();

            if (cursorChild != null)
                cursorChild.close();

            if (cursorSpecial != null)
                cursorSpecial.close();

            if (mergedCursor != null)
                mergedCursor.close();
        }
    }

    /**
     * Returns the first app_id read, or 0 when the table is empty. If several distinct app ids
     * exist, which one comes back depends on the query's row order.
     */
    public Long getAppId() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().rawQuery(" SELECT DISTINCT( app_id )  FROM home_screen_icons", null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return Long.valueOf(0);
    }

    /**
     * Returns the default_action text of the first row with this item id. An empty string means no
     * row matched.
     */
    public String getDefaultAction(long itemId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().query("home_screen_icons", new String[]{"default_action"}, "item_id = " + itemId, null, null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }

    /**
     * Returns null when no icon has this item id. Unlike the list readers, no media path is
     * attached.
     */
    public HomeScreenIconDto getIcon(long itemId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper databaseWrapper = databaseManager.getDatabase();
        Cursor cursor = null;
        HomeScreenIconDto iconDto = null;

        try {
            cursor = databaseWrapper.query("home_screen_icons", EffortProvider.HomeScreenIcons.ALL_COLUMNS,
                    "item_id = " + itemId, null, null, null, null);

            if (cursor.moveToNext()) {
                iconDto = new HomeScreenIconDto();
                iconDto.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return iconDto;
    }


    /**
     * False when the item is missing or its stored text is anything other than "true" in any case;
     * a stored null reads as visible, as in HomeScreenIconDto.
     */
    public boolean isVisible(int actionId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;
        boolean visible = false;

        try {
            cursor = databaseManager.getDatabase().rawQuery("SELECT visible FROM home_screen_icons WHERE item_id = " + actionId, null);
            while (cursor.moveToNext()) {
                visible = cursor.isNull(0) || Boolean.parseBoolean(cursor.getString(0));
                // Only the first matching row is considered, even if several share the item id.
                break;
            }
            return visible;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the raw sub_menu_enabled text of the first matching row, or an empty string when
     * none matches.
     */
    public String getSubMenuEnabled(long itemId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        Cursor cursor = null;

        try {
            cursor = databaseManager.getDatabase().query("home_screen_icons", new String[]{"sub_menu_enabled"}, "item_id = " + itemId, null, null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }

    /**
     * CONFLICT_IGNORE turns a constraint clash into -1. In that case the row whose _id equals the
     * DTO's id is overwritten with the same values.
     */
    public synchronized void saveIcon(HomeScreenIconDto iconDto) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cv = iconDto.toContentValues(null);
        long id = db.insertWithOnConflict("home_screen_icons", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            // A DTO without an id leaves only the newly inserted row. When the DTO has an id that
            // differs from the new row id, the values are written there as well. For example, DTO
            // id 7 and new row 20 means row 7 is also overwritten.
            if (iconDto.getId() != null) {
                if (!AppUtils.isEqual(iconDto.getId(), id)) {
                    db.update("home_screen_icons", cv, "_id = " + iconDto.getId(), null);
                }
            }
        } else {
            db.update("home_screen_icons", cv, "_id = " + iconDto.getId(), null);
        }
    }

    /**
     * Forwards to isVisible, so the missing-row and null rules stated there apply unchanged.
     */
    public boolean isIconVisible(int actionId) {
        return isVisible(actionId);
    }
}
