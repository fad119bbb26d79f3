/*
 * Reads and writes the local form_specs table of form definitions, where each row has a local _id
 * and rows that share a unique_id are versions of one form, with a larger _id meaning a newer
 * version. Most readers get the database from DatabaseManager, run one query, read at most the
 * first row and close the cursor in a finally block. When nothing matches they return null, 0,
 * false or an empty string. The writers use the shared database and are synchronized on the one
 * instance that getInstance hands out, so saves and visibility changes run one at a time.
 * Version-aware readers first map a local id to its newest version through getLatestVersionId,
 * while the visible-form listings query EffortProvider's content URI with exclusions taken from
 * SettingsStore.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormSpecDao {

    /**
     * Single instance, created on the first call to getInstance.
     */
    private static FormSpecDao instance;

    /**
     * The Context given on that first call, used for every later database, preference and
     * content-resolver lookup.
     */
    private Context context;

    private FormSpecDao(Context context) {
        this.context = context;
    }

    /**
     * After the first call, the same instance comes back and the context argument is ignored.
     */
    public static FormSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns the newest version by _id for this unique id, whether withdrawn or not, using the
     * default database.
     */
    public FormSpec findByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        return findByUniqueIdInDb(db, uniqueId);
    }

    public boolean isListUpdateOnFormApproval(String uniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT list_update_on_form_approval " +
                    "FROM form_specs WHERE unique_id = ? AND withdrawn = 'false'", new String[] {uniqueId});
            // The flag is stored as text, and Boolean.parseBoolean gives true only for "true" in
            // any letter case, so a null or other value reads as false. There is no ORDER BY, so
            // if several non-withdrawn versions share the unique id, SQLite decides which row
            // comes first.
            if (cursor.moveToNext()) {
                return Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Also reached when no non-withdrawn row has this unique id.
        return false;
    }

    /**
     * Reads the exact row without resolving to a newer version. The result is null both when no
     * row has this _id and when the column is null.
     */
    public String getPrintTemplate(long formSpecId) {

        String result = null;

        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs",
                    new String[] {"print_template"},
                    "_id = " + formSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the stored text of showHelpText as is; turning it into a flag is left to the caller.
     */
    public String getShowHelpText(Long formSpecId) {

        String result = null;

        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs",
                    new String[] {"showHelpText"},
                    "_id = " + formSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The filter and the selected column are both unique_id, so the result is either the argument
     * itself or "" when no row has it. In effect it is an existence check.
     */
    public String getLatestUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"unique_id"},
                    "unique_id = ?",
                    new String[] {uniqueId}, null, null, "_id DESC ", "1");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            // An empty string, not null, marks a unique id with no row.
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    /**
     * Runs the same query as getLatestUniqueId and returns the argument or "".
     */
    public String lookupUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"unique_id"},
                    "unique_id = ?",
                    new String[] {uniqueId}, null, null, "_id DESC ", "1");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Takes the caller's database so it can run on a connection the caller already holds. Returns
     * null when no row has this _id.
     */
    public String getUniqueIdFromDb(DatabaseWrapper db, Long formSpecId) {
        String uniqueId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"unique_id"},
                    "_id = " + formSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                uniqueId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uniqueId;
    }

    /**
     * Same lookup as getUniqueIdFromDb, but on the default database.
     */
    public String getUniqueId(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        return getUniqueIdFromDb(db, formSpecId);
    }

    public String getWebPrintTemplateName(Long formSpecId) {

        String templateName = null;
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();

        // An old local id still reads the template name of the newest version. If no row has
        // formSpecId, this is null and the filter becomes "_id = null", which matches nothing, so
        // null is returned.
        Long latestVersionId = getLatestVersionId(formSpecId);
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"web_printTemplate_name"},
                    "_id = " + latestVersionId, null, null, null, null);
            // A missing row and a null column both leave templateName null.
            if (cursor.moveToNext() && ! cursor.isNull(0)) {
                templateName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return templateName;
    }

    /**
     * True when at least one non-withdrawn row, of any version, has a print template.
     */
    public boolean hasPrintTemplate() {
        boolean result = false;
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count " +
                    "FROM form_specs WHERE print_template IS NOT NULL AND withdrawn = 'false'", null);
            // COUNT without GROUP BY always yields exactly one row, even on an empty table, so the
            // move result need not be checked.
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public boolean isOnlineForm(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // Like getWebPrintTemplateName, this reads the flag from the newest version. An unknown id
        // matches no row and gives false.
        Long latestVersionId = getLatestVersionId(formSpecId);

        Cursor cursor = null;
        boolean isOnlineForm = false;
        try {
            cursor = db.query("form_specs", new String[] {"is_online_form"},
                    "_id = " + latestVersionId, null, null, null, null);
            if (cursor.moveToNext() && ! cursor.isNull(0)) {
                // Only the text "true", in any letter case, counts as online; null or other text
                // stays false.
                isOnlineForm = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isOnlineForm;
    }

    public boolean isWebPrintEnabledOnMobile(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // Reads from the newest version, so the flag follows the current definition of the form,
        // not the version the id names.
        Long latestVersionId = getLatestVersionId(formSpecId);

        Cursor cursor = null;
        boolean isWebPrintEnabled = false;
        try {
            cursor = db.query("form_specs", new String[] {"enable_webprint_on_mobile"},
                    "_id = " + latestVersionId, null, null, null, null);
            if (cursor.moveToNext() && ! cursor.isNull(0)) {
                isWebPrintEnabled = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isWebPrintEnabled;
    }

    /**
     * Insert-or-update keyed on the spec's id. The same ContentValues, built once, feed both the
     * insert attempt and the fallback update.
     */
    public synchronized void saveFormSpec(FormSpec formSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues values = formSpec.toContentValues(null, new Date());
        // With CONFLICT_IGNORE, a row that clashes with an existing key is not inserted and -1 is
        // returned, which sends control to the update path.
        long localId = db.insertWithOnConflict("form_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update also runs when AppUtils.isUnchanged returns false for the spec's id and the
        // row id the insert returned.
        if ((localId == -1) || !AppUtils.isUnchanged(formSpec.getFormSpecId(), localId)) {

            String whereClause = "";
            SharedPreferences preferences = this.context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
            // When this preference is true, the time guard below is skipped and the update
            // overwrites the stored row whatever its server time.
            boolean skipUpdateConditionBasedUponVersionUpgrade = preferences.getBoolean("keySkipUpdateConditionBasedUponVersionUpgradeForWorkspec",false);
            if (!skipUpdateConditionBasedUponVersionUpgrade && formSpec.getServerModificationTime() != null) {
                // The guard compares the stored time as text with '<', so it orders correctly only
                // when both sides use the format DateUtils2.formatDate produces.
                String time = DateUtils2.formatDate(formSpec.getServerModificationTime());
                // An empty formatted time leaves whereClause empty, so the update is
                // unconditional.
                if (!TextUtils.isEmpty(time)) {
                    // Only overwrite rows that are older than the incoming server version
                    whereClause = " AND " +
                            " ((server_modification_time IS NOT NULL AND server_modification_time < '" + time +"' )" +
                            " OR server_modification_time IS NULL)";
                }
            }

            // If the guard excludes the stored row, because its time is equal or newer, no row
            // changes and the local copy is kept.
            db.update("form_specs", values,
                    "_id = " + formSpec.getFormSpecId() + whereClause, null);
        }
    }

    public synchronized void markVisible(List<Long> ids) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getSharedDatabase();
        // The ids become a literal list: [3, 7, 9] gives "(3,7,9)" for the IN clause.
        String idList = "(" + TextUtils.join(",", ids) + ")";
        db.execSql("UPDATE form_specs" +
                " SET visible = 'true' WHERE _id" +
                " IN " + idList);
    }

    public synchronized void markHidden(List<Long> ids) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getSharedDatabase();
        // Same list building as markVisible; rows whose _id is not in the list keep their current
        // visible value.
        String idList = "(" + TextUtils.join(",", ids) + ")";
        db.execSql("UPDATE form_specs" +
                " SET visible = 'false' WHERE _id" +
                " IN " + idList);
    }

    /**
     * A form is accessible when its plain fields have remote fields. Only if they don't is the
     * section-field check run.
     */
    public boolean canAccess(long formSpecId) {
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(this.context);
        if (fieldSpecDao.hasRemoteFields(formSpecId)) {
            return true;
        }
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(this.context);
        return sectionFieldDao.hasRemoteFieldsInForm(formSpecId);
    }

    public List<FormSpec> getVisibleFormSpecs(Context context) {

        // Settings are read on every call, so changes to the sign-in and sign-out options apply at
        // the next listing.
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String signInFormUniqueId = settingsStore.getStringOr("signInFormSpecUniqueId", "");
        settingsStore.getInt("formOnSignInSignOut", 0);
        boolean hideFormSpecForSignInActivity = settingsStore.getBoolean("hideFormSpecForSignInActivity", false);
        String exclusionUniqueIdClause = "";
        // The sign-in form is excluded only when its unique id is set and the hide flag is on. For
        // example, id "abc" with the flag true adds " AND s1.unique_id != 'abc'".
        if (!TextUtils.isEmpty(signInFormUniqueId) && hideFormSpecForSignInActivity) {
            exclusionUniqueIdClause = exclusionUniqueIdClause + " AND s1.unique_id != '" + signInFormUniqueId + "'";
        }
        boolean hideFormSpecForSignOutActivity = settingsStore.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutFormUniqueId = settingsStore.getStringOr("signOutFormSpecUniqueId", "");
        if (!TextUtils.isEmpty(signOutFormUniqueId) && hideFormSpecForSignOutActivity) {
            exclusionUniqueIdClause = exclusionUniqueIdClause + " AND s1.unique_id != '" + signOutFormUniqueId + "'";
        }

        String arr[] = new String[EffortProvider.FormSpecContract.ALL_COLUMNS.length];
        // Each column is qualified with the s1 alias that the where clause also uses.
        int index = 0; for (String col : EffortProvider.FormSpecContract.ALL_COLUMNS) arr[index++] = "s1." + col;
        // Withdrawn and system-defined forms are excluded.
        String where = "s1.visible = 'true' AND s1.withdrawn = 'false' " +
                " AND s1.unique_id IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM " +
                "form_spec_visibilty_in_forms WHERE form_spec_visibilty_in_forms .  visible = 'true')" +
                "AND (s1.is_system_defined != 1 OR s1.is_system_defined" +
                " IS NULL) " +
                "AND s1.unique_id IS NOT NULL " +
                "AND s1.unique_id NOT IN (SELECT " +
                "unique_id FROM form_specs WHERE " +
                "unique_id IS NOT NULL " +
                        "AND _id IN (SELECT form_spec_id FROM activity_specs" +
                " WHERE deleted != 'true' AND visible = 'false' OR visible IS NULL))" +
                exclusionUniqueIdClause;
        // Beyond the rules already noted, a row must be visible, its unique id must be marked
        // visible in form_spec_visibilty_in_forms, and it must not share a unique id with a spec
        // referenced from activity_specs. In that subquery AND binds before OR, so it selects
        // activity specs that are undeleted and hidden, or whose visible is NULL whatever their
        // deleted value. Results are sorted by title, ignoring case.
        Cursor cursor = this.context.getContentResolver().query(EffortProvider.FormSpecContract.CONTENT_URI, arr, where, null, "UPPER(s1.title)");

        // The cursor's row count is used as the initial list size. Each row fills a new FormSpec
        // through fromCursor.
        List<FormSpec> formSpecList = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            FormSpec formSpec = new FormSpec();
            formSpec.fromCursor(cursor);
            formSpecList.add(formSpec);
        }
        if (cursor != null) {
            cursor.close();
        }
        return formSpecList;
    }

    public List<FormSpec> getFormSpecsWithTypeExtra(Context context, Long formSpecId) {

        // Builds the same sign-in and sign-out exclusions as getVisibleFormSpecs.
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String signInFormUniqueId = settingsStore.getStringOr("signInFormSpecUniqueId", "");
        settingsStore.getInt("formOnSignInSignOut", 0);
        boolean hideFormSpecForSignInActivity = settingsStore.getBoolean("hideFormSpecForSignInActivity", false);
        String exclusionUniqueIdClause = "";
        if (!TextUtils.isEmpty(signInFormUniqueId) && hideFormSpecForSignInActivity) {
            exclusionUniqueIdClause = exclusionUniqueIdClause + " AND s1.unique_id != '" + signInFormUniqueId + "'";
        }
        boolean hideFormSpecForSignOutActivity = settingsStore.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutFormUniqueId = settingsStore.getStringOr("signOutFormSpecUniqueId", "");
        if (!TextUtils.isEmpty(signOutFormUniqueId) && hideFormSpecForSignOutActivity) {
            exclusionUniqueIdClause = exclusionUniqueIdClause + " AND s1.unique_id != '" + signOutFormUniqueId + "'";
        }

        // Forms having a field or section field of type 14 whose type_extra is the given id
        String formSpecIdCommaSeparateString = " AND s1._id IN ( SELECT DISTINCT fspec.form_spec_id" +
                " FROM field_specs fspec WHERE fspec.type = 14 AND fspec.type_extra = " + formSpecId +
                " UNION " +
                " SELECT DISTINCT sfspec.form_spec_id FROM section_field_specs sfspec " +
                "WHERE sfspec.type = 14 AND sfspec.type_extra = " + formSpecId + " )"
        ;

        String arr[] = new String[EffortProvider.FormSpecContract.ALL_COLUMNS.length];
        int index = 0; for (String col : EffortProvider.FormSpecContract.ALL_COLUMNS) arr[index++] = "s1." + col;
        // Withdrawn and system-defined forms are excluded.
        String where = "s1.visible = 'true' AND s1.withdrawn = 'false' " +
                " AND s1.unique_id IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM " +
                "form_spec_visibilty_in_forms WHERE form_spec_visibilty_in_forms .  visible = 'true')" +
                "AND (s1.is_system_defined != 1 OR s1.is_system_defined" +
                " IS NULL) " +
                "AND s1.unique_id IS NOT NULL " +
                "AND s1.unique_id NOT IN (SELECT " +
                "unique_id FROM form_specs WHERE " +
                "unique_id IS NOT NULL " +
                        "AND _id IN (SELECT form_spec_id FROM activity_specs" +
                " WHERE deleted != 'true' AND visible = 'false' OR visible IS NULL))" +
                exclusionUniqueIdClause + formSpecIdCommaSeparateString;
        // The filter is getVisibleFormSpecs's filter narrowed by the id subquery. UNION drops
        // duplicate ids, and IN ignores repeats anyway, so a form with matching fields in both
        // tables appears once.
        Cursor cursor = this.context.getContentResolver().query(EffortProvider.FormSpecContract.CONTENT_URI, arr, where, null, "UPPER(s1.title)");

        List<FormSpec> formSpecList = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            FormSpec formSpec = new FormSpec();
            formSpec.fromCursor(cursor);
            formSpecList.add(formSpec);
        }
        if (cursor != null) {
            cursor.close();
        }
        return formSpecList;
    }

    /**
     * uniqueIds must already be a comma-separated list of quoted values, such as "'a1','b2'" from
     * joinUniqueIds, because it is pasted straight into IN. A null or empty string returns an
     * empty list without querying.
     */
    public ArrayList<FormSpec> getFormSpecsByUniqueIds(String uniqueIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        ArrayList<FormSpec> formSpecs = new ArrayList<FormSpec>();
        if (TextUtils.isEmpty(uniqueIds)) {
            return formSpecs;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", EffortProvider.FormSpecContract.ALL_COLUMNS, "unique_id IN " +
                    "(" + uniqueIds + ") AND withdrawn = 'false'", null, null, null, null);
            // Every non-withdrawn row matching any listed unique id is returned, so one unique id
            // with several live versions yields several specs, in no set order.
            while (cursor.moveToNext()) {
                FormSpec formSpec = new FormSpec();
                formSpec.fromCursor(cursor);
                formSpecs.add(formSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecs;
    }

    /**
     * Every row, including withdrawn and hidden ones, in ascending _id order.
     */
    public List<Long> getAllIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        List<Long> formSpecIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[]{"_id"},
                    null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecIds;
    }

    public String joinUniqueIds(List<Long> formSpecIds) {
        // [5, 8] gives "5,8", so the query filters on "_id IN (5,8)".
        String idList = TextUtils.join(",", formSpecIds);

        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        List<String> uniqueIdList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[]{"unique_id"},
                    "_id IN (" + idList + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                // Each value is wrapped in single quotes for reuse inside IN. A null unique_id
                // becomes the text 'null' through string concatenation. Ids that share a unique id
                // produce the same entry more than once.
                uniqueIdList.add("'" + cursor.getString(0) + "'");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The result follows the query's row order, not the order of formSpecIds, for example
        // "'u5','u8'".
        return TextUtils.join(",", uniqueIdList);
    }

    /**
     * Counts every row, including withdrawn versions and system-defined forms.
     */
    public int countFormSpecs() {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM form_specs", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isCeUpdateOnFormApproval(String uniqueId) {

        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ce_update_on_form_approval " +
                    "FROM form_specs WHERE unique_id = ? AND withdrawn = 'false'", new String[] {uniqueId});
            // As in isListUpdateOnFormApproval, only a text "true" counts, and the first
            // non-withdrawn row is read in no fixed order.
            if (cursor.moveToNext()) {
                return Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Reads the newest non-withdrawn version of the form.
     */
    public Integer getDraftLocationEnabled(String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("form_specs", new String[] {"draftLocationEnabled"},
                    "unique_id = ? AND withdrawn = 'false'", new String[] {formSpecUniqueId}, null, null,
                    "_id DESC", "1");
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // 0 when no non-withdrawn row has this unique id.
        return 0;
    }

    public boolean isSaveAndNewEnabled(long formSpecId) {
        boolean result = false;
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            // Reads the exact row, not the newest version. A missing row or a value other than
            // "true" gives false.
            cursor = db.rawQuery("SELECT enableSaveAndNew FROM form_specs WHERE _id = " + formSpecId, null);
            if (cursor.moveToNext()) {
                result = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Fills a FormSpec from all contract columns of the exact row, or returns null when no row has
     * this _id.
     */
    public FormSpec getFormSpecById(long formSpecId) {
        FormSpec formSpec = null;
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", EffortProvider.FormSpecContract.ALL_COLUMNS,
                    "_id = " + formSpecId, null, null, null, null);

            if (cursor.moveToNext()) {
                formSpec = new FormSpec();
                formSpec.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpec;
    }

    /**
     * Returns the newest system-defined row that matches both the unique id and the purpose,
     * withdrawn or not, or null when none does.
     */
    public Long findSystemFormIdInDb(DatabaseWrapper db, int purpose, String uniqueId) {
        Long systemFormId = null;
        Cursor cursor = null;

        try {
            cursor = db.query("form_specs", new String[] {"_id"},
                    "unique_id = ? " +
                            "AND purpose = " + purpose + " " +
                            "AND is_system_defined = 1", new String[] {uniqueId}, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                systemFormId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return systemFormId;
    }

    /**
     * Considers every row with this purpose, system-defined or withdrawn included, and returns the
     * newest _id or null.
     */
    public Long findIdByPurpose(int purpose) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Long formSpecId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"_id"},
                    "purpose = " + purpose, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                formSpecId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecId;
    }

    public Long getSystemFormIdByPurpose(int purpose) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        return getSystemFormIdByPurposeFromDb(db, purpose);
    }

    /**
     * Returns the newest system-defined row with this purpose, withdrawn or not, or null when none
     * exists.
     */
    public Long getSystemFormIdByPurposeFromDb(DatabaseWrapper db,int purpose) {

        Long systemFormId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"_id"},
                    "purpose = " + purpose + " AND is_system_defined = 1", null, null, null,
                    "_id DESC", "1");
            if (cursor.moveToNext()) {
                systemFormId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return systemFormId;
    }

    public Long getActiveIdByPurpose(int purpose) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();

        Cursor cursor = null;
        // Starts at 0, so a purpose with no non-withdrawn row returns 0 rather than null.
        long activeIdByPurpose = 0;
        try {
            // There is no ORDER BY, so if several live rows share the purpose, SQLite's first row
            // wins.
            cursor = db.rawQuery( " SELECT _id FROM form_specs " +
                    "WHERE purpose = " + purpose + " AND withdrawn = 'false'", null);
            if (cursor.moveToNext()) {
                activeIdByPurpose = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activeIdByPurpose;
    }

    /**
     * All matching rows are sorted newest first but only the first is read, so the result is the
     * newest non-withdrawn version. It is null when every version is withdrawn or the unique id is
     * unknown.
     */
    public Long findIdByUniqueIdInDb(DatabaseWrapper db, String uniqueId) {
        Long formSpecId = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"_id"},
                    "unique_id = ? AND " +
                            "withdrawn = 'false'", new String[] {uniqueId}, null, null,
                    "_id DESC");
            if (cursor.moveToNext()) {
                formSpecId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formSpecId;

    }


    public Long getIdByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        return findIdByUniqueIdInDb(db, uniqueId);
    }


    /**
     * Returns "" when no row matches, but null when the row's title is null. getTitleFromDb
     * instead returns null for a missing row.
     */
    public String getTitle(Long formSpecId) {
        String title = "";
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"title"},
                    "_id = " + formSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                title = cursor.getString(0);
            }
            return title;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 0 when no row has this _id.
     */
    public int getPurpose(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"purpose"},
                    "_id = " + formSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Includes withdrawn versions and returns 0, not null, when no row has this unique id.
     */
    public Long getLatestIdByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        long latestIdByUniqueId = 0;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] { "_id" },
                    "unique_id = ?",
                    new String[] {uniqueId}, null, null,
                    "_id DESC ", "1");
            if (cursor.moveToNext()) {
                latestIdByUniqueId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return latestIdByUniqueId;
    }

    /**
     * Same lookup as getTitleFromDb, on the default database; null for a missing row.
     */
    public String getTitleById(long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        return getTitleFromDb(db, formSpecId);
    }

    /**
     * Reads the title of the exact row on the caller's database.
     */
    public String getTitleFromDb(DatabaseWrapper db,long formSpecId) {
        String title = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", new String[] {"title"},
                    "_id = " + formSpecId, null, null, null, null);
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

    // Returns the id of the newest form spec sharing the given one's unique_id, or the given id itself.
    public Long getLatestVersionId(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        Long result = null;
        Cursor cursor = null;
        try {
            // The self-join pairs the row with every later row that has the same unique_id, and
            // sorting by newId descending puts the largest first. For ids 4, 9 and 12 sharing a
            // unique id, asking for 4 yields newId 12. Asking for 12 finds no later row, so the
            // LEFT JOIN gives one row with a NULL newId and 12 is returned. A NULL unique_id never
            // equals anything, so such a row resolves to itself.
            cursor = db.rawQuery("SELECT s1._id AS oldId, " +
                    "s2._id AS newId " +
                    "FROM form_specs s1 " +
                    "LEFT JOIN form_specs s2 ON " +
                    "s1.unique_id = s2.unique_id" +
                    " AND s1._id < s2._id" +
                    " WHERE s1._id = " + formSpecId + " ORDER BY newId DESC", null);
            if (cursor.moveToNext()) {
                if (cursor.isNull(1)) {
                    result = cursor.getLong(0);
                } else {
                    result = cursor.getLong(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null only when no row has formSpecId.
        return result;
    }

    /**
     * Newest version by _id for this unique id, including withdrawn rows; null when none exists.
     */
    public FormSpec findByUniqueIdInDb(DatabaseWrapper db, String uniqueId) {
        FormSpec formSpec = null;
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs", EffortProvider.FormSpecContract.ALL_COLUMNS,
                    "unique_id = ?", new String[] {uniqueId}, null, null,
                    "_id DESC", "1");
            if (cursor.moveToNext()) {
                formSpec = new FormSpec();
                formSpec.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpec;
    }

    /**
     * Same result as findByUniqueIdInDb on the given database.
     */
    public FormSpec getByUniqueId(DatabaseWrapper db, String uniqueId) {
        return findByUniqueIdInDb(db, uniqueId);
    }

    public FormSpec getFormSpec(long formSpecId) {
        // Same result as getFormSpecById.
        return getFormSpecById(formSpecId);
    }

    public String getFormSpecTitle(long formSpecId) {
        // Same result as getTitleById.
        return getTitleById(formSpecId);
    }

    public String getFormTitle(long formSpecId) {
        return getTitleById(formSpecId);
    }

    /** The spec named by its unique id, or by its local id as text (as a spec's View button names it). */
    public Long getLocalId(String uniqueId) {
        // First tries the newest non-withdrawn version with this unique id. If there is none, an
        // all-digit string such as "42" is read as the local id 42, without checking that such a
        // row exists. A digit string too long for a long, such as twenty nines, makes Long.valueOf
        // throw NumberFormatException.
        Long id = getIdByUniqueId(uniqueId);
        if (id == null && !TextUtils.isEmpty(uniqueId) && TextUtils.isDigitsOnly(uniqueId)) {
            id = Long.valueOf(uniqueId);
        }
        return id;
    }

    public String getPdfTemplateName(Long formSpecId) {
        // Same result as getWebPrintTemplateName, so the name comes from the newest version.
        return getWebPrintTemplateName(formSpecId);
    }

    public boolean isOnlineOnly(long formSpecId) {
        // Same result as isOnlineForm, so the flag comes from the newest version.
        return isOnlineForm(formSpecId);
    }

    /**
     * The unique ids of the form spec's identifier (title) fields in display order, joined by
     * commas; null when it has none.
     */
    public String getTitleFieldUniqueIds(long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> uniqueIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selection arguments are strings, so the id is turned into text. The identifier flag
            // is stored as the text 'true'.
            cursor = db.rawQuery("SELECT unique_id FROM field_specs WHERE form_spec_id = ? AND identifier = 'true'"
                    + " ORDER BY display_order", new String[]{"" + formSpecId});
            while (cursor.moveToNext()) {
                uniqueIds.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // For example, identifier fields f1 and f3 give "f1,f3"; with no identifier fields the
        // result is null, not an empty string.
        return uniqueIds.isEmpty() ? null : TextUtils.join(",", uniqueIds);
    }
}
