/*
 * Reads and maintains quick link configurations in quick_links_configurations, with their
 * parameters and activity visibility rows. Most lookups keep only rows whose deleted column holds
 * the text 'false' and whose app_id equals the given id, then narrow by source_type: -1 or NULL
 * for the app-wide list, 5 for rows keyed by source_unique_id, 1 for rows keyed by source_id and 2
 * for activity links, joined to quick_link_visibility_on_activity where visibility matters.
 * saveQuickLink picks update or insert through exists, and deleteMarkedAsDeleted removes rows
 * flagged 'true'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.QuickLinkParameter;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkDao {

    private static QuickLinkDao instance;

    private Context context;

    private QuickLinkDao(final Context context) {
        this.context = context;
    }

    /**
     * The first Context passed here is the one every later call uses.
     */
    public static QuickLinkDao getInstance(final Context context) {
        if (instance == null) {
            instance = new QuickLinkDao(context);
        }
        return instance;
    }

    /**
     * Collects the ids of rows whose deleted column holds the text 'true' and deletes each by its
     * quick_link_id while still walking the cursor. Being synchronized, it never interleaves with
     * saveQuickLink on this instance.
     */
    public synchronized void deleteMarkedAsDeleted() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

        Cursor cursor = null;
        cursor = database.query(
                "quick_links_configurations",
                new String[]{"quick_link_id"},
                "deleted = 'true'",
                null, null, null, null
        );
        long quickLinkId;
        while (cursor.moveToNext()) {
            quickLinkId = cursor.getLong(0);
            database.delete(
                    "quick_links_configurations",
                    "quick_link_id = ?",
                    new String[]{"" + quickLinkId}
            );
        }
        cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A null app id returns without touching the table. Otherwise every row whose app_id differs
     * is deleted, while rows with a NULL app_id stay, because NOT IN on a NULL value is never true
     * in SQL.
     */
    public void deleteForOtherApps(Long currentAppId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        if (currentAppId == null) {
            return;
        }
        database.execSql("DELETE FROM " +
                "quick_links_configurations" +
                " WHERE "
                + "app_id"
                + " NOT IN(" + currentAppId + " )");
    }

    /**
     * Returns the app-wide links (source_type -1 or NULL), each given a local media path looked up
     * from QuickLinkMediaStore by its id and the chosen image size. It returns null, not an empty
     * list, when no row matches.
     */
    public ArrayList<QuickLinksConfiguration2> getQuickLinksForApp(boolean loadFullSize, Long appId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        QuickLinkMediaStore quickLinkMediaStore = QuickLinkMediaStore.getInstance(context);

        Cursor cursor = null;
        ArrayList<QuickLinksConfiguration2> quickLinks = null;

        // The default image size is used unless loadFullSize asks for the full size.
        int imageSize = AppUtils.getDefaultImageSize(context);
        if (loadFullSize) {
            imageSize = AppUtils.getFullImageSize(context);
        }

        String selection = "deleted ='false'"
                + " AND (source_type = -1 OR source_type IS NULL )"
                + " AND app_id = " + appId;

        try {
            cursor = database.query(
                    "quick_links_configurations",
                    EffortProvider.QuickLinksProjection.DATA_COLUMNS,
                    selection,
                    null, null, null, null
            );
            if (cursor.getCount() > 0) {
                quickLinks = new ArrayList<>(cursor.getCount());
            }
            QuickLinksConfiguration2 quickLink;
            String path;
            while (cursor.moveToNext()) {
                quickLink = new QuickLinksConfiguration2();
                quickLink.readCursor(cursor);
                path = quickLinkMediaStore.getLocalMediaPath(quickLink.getQuickLinkId(), imageSize);
                quickLink.setLocalMediaPath(path);
                quickLinks.add(quickLink);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLinks;
    }

    /**
     * Returns the type-5 links whose source_unique_id equals formUniqueId; for a details view,
     * only those whose visibility_in_form_approvals is also 'true'. The list is empty when none
     * match, and a null id is searched as the text "null".
     */
    public List<QuickLinksConfiguration2> getQuickLinksBySource(String formUniqueId, Long appId, boolean isDetailsView) {
        List<QuickLinksConfiguration2> quickLinks = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String approvalCriteria = "";

        if (isDetailsView) {
            approvalCriteria = " AND visibility_in_form_approvals = 'true'";
        }

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND source_type = 5"
                + " AND source_unique_id = ?" + approvalCriteria;

        try {
            cursor = database.query(
                    "quick_links_configurations",
                    EffortProvider.QuickLinksProjection.DATA_COLUMNS,
                    selection,
                    new String[]{String.valueOf(formUniqueId)}, null, null, null
            );

            while (cursor.moveToNext()) {
                QuickLinksConfiguration2 quickLink = new QuickLinksConfiguration2();
                quickLink.readCursor(cursor);
                quickLinks.add(quickLink);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLinks;
    }

    /**
     * Type-1 counterpart of getQuickLinksBySource, matching source_id against the number written
     * into the SQL; unlike getQuickLinksForApp, no media paths are set.
     */
    public List<QuickLinksConfiguration2> getQuickLinksBySourceId(long formSpecId, Long appId) {
        List<QuickLinksConfiguration2> quickLinks = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND source_type = 1"
                + " AND source_id = " + formSpecId;

        try {
            cursor = database.query(
                    "quick_links_configurations",
                    EffortProvider.QuickLinksProjection.DATA_COLUMNS,
                    selection,
                    null, null, null, null
            );

            while (cursor.moveToNext()) {
                QuickLinksConfiguration2 quickLink = new QuickLinksConfiguration2();
                quickLink.readCursor(cursor);
                quickLinks.add(quickLink);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quickLinks;
    }

    /**
     * Joins activity links to their visibility rows, keeps those with visible = 1 and orders them
     * by visible_order; a link with several such rows appears once per row.
     */
    public List<QuickLinksConfiguration2> getVisibleQuickLinksForActivity(Long appId) {

        List<QuickLinksConfiguration2> quickLinkConfigs = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {

            String selectSql = " SELECT  * FROM quick_links_configurations QC"
                    + " JOIN quick_link_visibility_on_activity QV"
                    + " ON QC. quick_link_id = QV.quick_link_id"
                    + " WHERE QC.deleted = 'false'"
                    + " AND QC.app_id = " + appId
                    + " AND QC.source_type = 2"
                    + " AND QV.visible = 1"
                    + " ORDER BY QV.visible_order";

            cursor = database.rawQuery(selectSql, null);

            while (cursor.moveToNext()) {
                QuickLinksConfiguration2 quickLinksConfiguration = new QuickLinksConfiguration2();
                quickLinksConfiguration.readCursor(cursor);
                quickLinkConfigs.add(quickLinksConfiguration);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLinkConfigs;
    }

    /**
     * Returns every activity link of the app without consulting the visibility table, so links not
     * marked visible there are included too.
     */
    public List<QuickLinksConfiguration2> getActivityQuickLinks(Long appId) {

        List<QuickLinksConfiguration2> activityQuickLinks = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND source_type = 2";

        try {
            cursor = database.query(
                    "quick_links_configurations",
                    EffortProvider.QuickLinksProjection.DATA_COLUMNS,
                    selection,
                    null, null, null, null
            );

            while (cursor.moveToNext()) {
                QuickLinksConfiguration2 quickLinksConfiguration = new QuickLinksConfiguration2();
                quickLinksConfiguration.readCursor(cursor);
                activityQuickLinks.add(quickLinksConfiguration);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return activityQuickLinks;
    }

    /**
     * Returns the URL from the first matching row, or an empty string when no row matches or its
     * URL is NULL.
     */
    public String getQuickLinkUrl(long quickLinkId, Long appId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND quick_link_id = " + quickLinkId;
        String url = "";
        try {
            String query = "SELECT quick_link_url"
                    + " FROM quick_links_configurations WHERE " + selection;
            cursor = database.rawQuery(query, null);

            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    url = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return url;
    }

    /**
     * Only parameters not flagged deleted are returned. The app id plays no part, and the list is
     * empty when none match.
     */
    public List<QuickLinkParameter> getParameters(Long quickLinkId) {
        List<QuickLinkParameter> parameters = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        String selection = "deleted = 'false'"
                + " AND quick_link_id = " + quickLinkId;

        try {
            cursor = database.query(
                    "quick_links_configuration_parameters",
                    EffortProvider.QuickLinksParameterProjection.DATA_COLUMNS,
                    selection,
                    null, null, null, null
            );

            while (cursor.moveToNext()) {
                QuickLinkParameter parameter = new QuickLinkParameter();
                parameter.fromCursor(cursor);
                parameters.add(parameter);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return parameters;
    }

    /**
     * Looks up one link by id and app, limited to source_type 2 for an activity suggestion and to
     * 5 otherwise; returns null when there is no such row.
     */
    public QuickLinksConfiguration2 getQuickLink(long quickLinkId, long appId, boolean isActivitySuggestion) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        QuickLinksConfiguration2 quickLink = null;
        int sourceType = 5;

        if (isActivitySuggestion) {
            sourceType = 2;
        }

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND quick_link_id = " + quickLinkId
                + " AND source_type = " + sourceType;
        try {
            cursor = database.query(
                    "quick_links_configurations",
                    EffortProvider.QuickLinksProjection.DATA_COLUMNS,
                    selection,
                    null, null, null, null
            );

            if (cursor.moveToNext()) {
                quickLink = new QuickLinksConfiguration2();
                quickLink.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLink;
    }

    /**
     * Returns the name from the first matching row, or an empty string when no row matches or its
     * name is NULL.
     */
    public String getQuickLinkName(long quickLinkId, Long appId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND quick_link_id = " + quickLinkId;
        String name = "";
        try {
            String query = "SELECT quick_link_name"
                    + " FROM quick_links_configurations WHERE " + selection;
            cursor = database.rawQuery(query, null);

            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Returns the id of a visible activity link whose app_id equals activityTypeId, or null if
     * there is none. With several matches the first row is used, and with no ORDER BY which one
     * that is is not fixed.
     */
    public Long getVisibleQuickLinkId(long activityTypeId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        Long quickLinkId = null;
        try {

            String selectSql = "SELECT QC.quick_link_id"
                    + " FROM quick_links_configurations QC"
                    + " JOIN quick_link_visibility_on_activity QV"
                    + " ON QC. quick_link_id = QV.quick_link_id"
                    + " WHERE QC.deleted = 'false'"
                    + " AND QC.app_id = " + activityTypeId
                    + " AND QC.source_type = 2"
                    + " AND QV.visible = 1 ";

            cursor = database.rawQuery(selectSql, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    quickLinkId = cursor.getLong(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quickLinkId;
    }

    /**
     * Returns the id of the first type-5 link for formUniqueId, or null when none matches or its
     * id is NULL.
     */
    public Long getQuickLinkIdBySource(String formUniqueId, long appId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        Long quickLinkId = null;

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND source_type = 5"
                + " AND source_unique_id = ?";

        String query = "SELECT quick_link_id"
                + " FROM quick_links_configurations WHERE " + selection;

        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(formUniqueId)});

            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    quickLinkId = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLinkId;
    }

    /**
     * Type-1 counterpart of getQuickLinkIdBySource, keyed by the numeric source_id.
     */
    public Long getQuickLinkIdBySourceId(long formSpecId, long appId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        Long quickLinkId = null;

        String selection = "deleted = 'false'"
                + " AND app_id = " + appId
                + " AND source_type = 1"
                + " AND source_id = " + formSpecId;

        String query = "SELECT quick_link_id"
                + " FROM quick_links_configurations WHERE " + selection;

        try {
            cursor = database.rawQuery(query, null);

            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    quickLinkId = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quickLinkId;
    }

    /**
     * COUNT always returns one row, so column 0 can always be read and is 0 for an unknown id.
     * Rows flagged deleted are counted too, because the deleted column is not checked.
     */
    public boolean exists(long quickLinkId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        long count;
        Cursor cursor = null;
        try {
            String selectStatement = "SELECT COUNT(quick_link_id) AS count FROM quick_links_configurations"
                    + " WHERE quick_link_id = " + quickLinkId;

            cursor = database.rawQuery(selectStatement, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Updates the row with this quick_link_id when the id is set and present. Otherwise it inserts
     * the values and stores the returned row id as the link's local id, which is -1 if the insert
     * fails. Being synchronized excludes only deleteMarkedAsDeleted on this instance.
     */
    public synchronized void saveQuickLink(QuickLinksConfiguration2 quickLink) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values;

        if (quickLink.getQuickLinkId() != null && exists(quickLink.getQuickLinkId())) {
            values = quickLink.toContentValues(null);
            database.update(
                    "quick_links_configurations",
                    values,
                    "quick_link_id = " + quickLink.getQuickLinkId(),
                    null
            );
        } else {
            values = quickLink.toContentValues(null);
            long rowId = database.insert(
                    "quick_links_configurations",
                    null,
                    values
            );
            quickLink.setLocalId(rowId);
        }
    }
}
