/*
 * Key-value settings kept in the settings table with an in-memory cache that is loaded whole on
 * the first read. Reads through getString and its typed and default-value wrappers check
 * pendingRemoteValues first, then the cache; the query methods that take a DatabaseWrapper instead
 * read the newest matching row from that database directly. Writes pass through putSetting into
 * writeSetting, which either parks the value in pendingRemoteValues or writes it to the table and
 * cache. flushPendingValues later replays parked values with isReset set, so they reach the table.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class SettingsStore {

    private Context context;
    /**
     * Null until the first read or write loads it; each load swaps in a fresh map rather than
     * merging into the old one.
     */
    private volatile ConcurrentHashMap<String, String> settingsCache;
    /**
     * Values parked by writeSetting until flushPendingValues writes them; getString returns these
     * ahead of the cache. Created lazily, so it may be null.
     */
    public ConcurrentHashMap<String, String> pendingRemoteValues;
    private static SettingsStore instance;

    private SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so two threads calling it first still get one shared instance.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }

        return instance;
    }

    private synchronized void loadSettings() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        loadSettingsFrom(db);
    }

    /**
     * Rows whose value is null are skipped because ConcurrentHashMap rejects null values, so such
     * keys read as absent from the cache.
     */
    private synchronized void loadSettingsFrom(DatabaseWrapper db) {
        Cursor cursor = null;
        ConcurrentHashMap<String, String> loaded = new ConcurrentHashMap<>();

        try {
            cursor = db.query("settings", new String[]{"key", "value"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                if (cursor.getString(1) != null) {
                    loaded.put(cursor.getString(0), cursor.getString(1));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        settingsCache = loaded;
    }

    /**
     * Each parked pair is written with isReset true, which takes writeSetting past its queueing
     * branch and into the table.
     */
    public void flushPendingValues() {
        if(pendingRemoteValues != null && pendingRemoteValues.size() > 0) {
            for(String key : pendingRemoteValues.keySet()) {
                String pendingValue = pendingRemoteValues.get(key);
                if(key != null && pendingValue != null) {
                    putSetting(key, pendingValue, true);
                    // The two-argument remove deletes the entry only if it still holds this value,
                    // so a newer value parked during the write is kept for a later flush.
                    pendingRemoteValues.remove(key, pendingValue);
                }
            }
        }
    }

    /**
     * Writes are queued only when all hold: the thread is not "main" or "SyncServiceThread",
     * remoteSyncTime is non-empty, isReset is false, and the value is non-null; a null value is
     * dropped there when the key holds no value. Otherwise the write goes to the database and the
     * cache.
     */
    public synchronized void writeSetting(DatabaseWrapper db, String key, String value, boolean isReset) {
        // Example: on a worker thread named pool-1, with remoteSyncTime set and isReset false,
        // writing "5" to key a parks it in pendingRemoteValues; the same call from the main thread
        // writes to the table and cache.
        if(!"main".equalsIgnoreCase(Thread.currentThread().getName()) &&
                !"SyncServiceThread".equalsIgnoreCase(Thread.currentThread().getName()) &&
                !TextUtils.isEmpty(getString("remoteSyncTime")) && !isReset && (value != null || getString(key) == null)) {
            if (pendingRemoteValues == null) {
                pendingRemoteValues = new ConcurrentHashMap<>();
            }
            // A value equal to the one already parked for the key is not stored again.
            if (value != null && !TextUtils.equals(pendingRemoteValues.get(key), value)) {
                pendingRemoteValues.put(key, value);
            }
        } else {
            if (settingsCache == null) {
                loadSettingsFrom(db);
            }
            // A null write cancels any parked value for the key, so getString stops returning it.
            if (value == null && pendingRemoteValues != null) {
                pendingRemoteValues.remove(key);
            }

            int affectedRows = 0;
            // A key missing from the cache may still have a row holding a null value, so
            // such a row is updated below rather than duplicated.
            if (!settingsCache.containsKey(key) && !hasSetting(key)) {
                // insertSetting uses insertOrThrow, so a failed insert raises an exception before
                // the cache is changed below.
                insertSetting(db, key, value);
            } else {
                // A cached key never maps to null, so a null value always reaches the update; an
                // equal non-null value returns early without touching the table or cache.
                if(value == null || !(TextUtils.equals(settingsCache.get(key), value))) {
                    ContentValues cv = new ContentValues();
                    cv.put("value", value);
                    // Updates every row with this key, so duplicate rows all receive the value.
                    affectedRows = db.update("settings", cv, "key = ?", new String[]{key});

                    // if the specified key is not found in the settings table
                    if(!hasSetting(key) && affectedRows == 0) {
                        // Reached when the cache held the key but the table no longer has a row
                        // for it.
                        insertSetting(db, key, value);
                    }
                } else {
                    return;
                }
            }
            // A null value is written to the database and removed from the cache, so the key
            // reads as absent.
            if (value != null) {
                settingsCache.put(key, value);
            } else {
                settingsCache.remove(key);
            }
        }
    }

    /**
     * Follows writeSetting's queueing rules, with isReset false.
     */
    public void setSetting(String key, String value) {
        putSetting(key, value, false);
    }

    /**
     * With isReset true the value goes to the table and cache even on a worker thread while
     * remoteSyncTime is set.
     */
    public void putSetting(String key, String value, boolean isReset) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();
        writeSetting(db, key, value, isReset);
    }

    /**
     * Counts rows in the table directly, ignoring the cache and pending values, so a row holding a
     * null value still counts.
     */
    public boolean hasSetting(String key) {
        Cursor cursor = null;
        boolean hasKey = false;

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM settings WHERE key = ?",
                    new String[]{String.valueOf(key)});
            if (!cursor.moveToNext()) {
                return false;
            }
            hasKey = cursor.getLong(0) > 0 ? true : false;
        } finally {
            if(cursor != null)
            cursor.close();
        }
        return hasKey;
    }

    /**
     * True unless use_legacy_form_engine reads Yes in any letter case; a missing key therefore
     * gives true.
     */
    public boolean isModernFormEngine() {
        String modernFormEngine = getString("use_legacy_form_engine");
        if("Yes".equalsIgnoreCase(modernFormEngine)) {
            return false;
        }
        return true;
    }

    /**
     * ids is placed into the IN list as given, a comma-separated list such as "3,9" from
     * getIdsWithNullValue.
     */
    public synchronized void deleteByIds(String ids, DatabaseWrapper db) {
        db.delete("settings", "_id IN (" + ids + ")", null);
    }

    /**
     * Reads through getString, so pending values and the cache apply. Boolean.parseBoolean is true
     * only for "true" in any case, so "yes" or "1" read as false.
     */
    public boolean getBooleanFrom(DatabaseWrapper db, String key, boolean defaultValue) {
            String value = getString(key);
            if(TextUtils.isEmpty(value)) {
                return defaultValue;
            } else {
                return Boolean.parseBoolean(value);
            }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanFrom(null, key, defaultValue);
    }

    /**
     * This orders by _id descending, so it returns the newest row, like the other query methods.
     */
    public int queryInt(DatabaseWrapper db, String key, int defaultValue) {
        Cursor cursor = null;

        // Reads the given database directly, bypassing the cache and pending values; a key with no
        // row returns defaultValue.
        String query = "SELECT value FROM settings WHERE key = ? ORDER BY _id DESC ";

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
            if (!cursor.moveToNext()) {
                return defaultValue;
            }
            return cursor.getInt(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
    }

    /**
     * Reads the given database directly; the newest row for the key wins, and defaultValue is
     * returned when there is none.
     */
    public Long queryLong(DatabaseWrapper db, String key, long defaultValue) {
        Cursor cursor = null;

        String query = "SELECT value FROM settings WHERE key = ? ORDER BY _id DESC ";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } finally {
            if(cursor != null)
            cursor.close();
        }
    }

    /**
     * An empty or absent value returns defaultValue; otherwise the stored text goes to
     * DateUtils2.parseDate.
     */
    public Date getDate(String key, Date defaultValue) {
        String value = getString(key);
        if(TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return DateUtils2.parseDate(value);
        }
    }

    public Long getEmployeeId() {
        return getLong("employeeId");
    }

    /**
     * Like queryLong but falls back to 0 when no row has the key.
     */
    public Long queryLongOrZero(DatabaseWrapper db, String key) {
        Cursor cursor = null;

        String query = "SELECT value FROM settings WHERE key = ? ORDER BY _id DESC ";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0l;
        } finally {
            if(cursor != null)
            cursor.close();
        }
    }

    public String getEmployeeName() {
        return getString("employeeName");
    }

    /**
     * Adds a row without checking for an existing one; writeSetting calls it only after hasSetting
     * reports no row for the key.
     */
    public void insertSetting(DatabaseWrapper db, String key, String value){
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        db.insertOrThrow("settings", null, cv);
    }

    public int getIntFrom(DatabaseWrapper db, String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    /**
     * Only an empty or absent value falls back to defaultValue; text such as 12.5 or abc makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)){
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * Strips HTML markup, e.g. "<b>Leave</b>" becomes "Leave"; an empty or absent value returns
     * defaultValue.
     */
    public String getHtmlString(String key, String defaultValue) {
        String value = getString(key);
        if(TextUtils.isEmpty(value)){
            return defaultValue;
        }
        return Html.fromHtml(value).toString();
    }

    /**
     * defaultValue applies only when the value is empty or absent; non-numeric text still throws
     * from Long.parseLong.
     */
    public long getLongOr(String key, long defaultValue) {
        Long value = getLong(key);
        if(value == null){
            return defaultValue;
        } else {
            return value;
        }
    }

    public Long getLongFrom(DatabaseWrapper db, String key) {
        return getLong(key);
    }

    /**
     * Null for an empty or absent value; otherwise parsed with Long.parseLong.
     */
    public Long getLong(String key) {
        String value = getString(key);
        if(TextUtils.isEmpty(value)){
            return null;
        }
        return Long.parseLong(value);
    }

    /**
     * Returns the empty string, not null, when no row has the key.
     */
    public String queryString(DatabaseWrapper db, String key) {
        Cursor cursor = null;

        String query = "SELECT value FROM settings WHERE key = ? ORDER BY _id DESC ";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
            if (!cursor.moveToNext()) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if(cursor != null)
            cursor.close();

        }
    }

    /**
     * Builds a comma-separated id list such as "4,11" from rows whose value is NULL, in the form
     * deleteByIds takes; the empty string when there are none.
     */
    public String getIdsWithNullValue(DatabaseWrapper db) {
        Cursor cursor = null;
        List<Long> idList = new ArrayList<>();

        try {
            cursor = db.query("settings", new String[]{"_id"},
                    "value IS NULL ", null, null, null, null);
            while (cursor.moveToNext()) {
                idList.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null)
            cursor.close();

        }
        if(idList.size() > 0){
            return TextUtils.join(",", idList);
        } else {
            return "";
        }
    }

    /**
     * Returns the live map, not a copy; it is null before the first load.
     */
    public ConcurrentHashMap<String, String> getSettingsCache() {
        return settingsCache;
    }

    public String getStringFrom(DatabaseWrapper db, String key) {
        return getString(key);
    }

    /**
     * Pending values come first, so a value parked by a worker thread is visible at once to every
     * reader; the cache loads from getSharedDatabase on first use.
     */
    public String getString(String key) {

        if(pendingRemoteValues != null && pendingRemoteValues.containsKey(key)) {
            return pendingRemoteValues.get(key);
        }

        if(settingsCache == null) {
            loadSettings();
        }

        return settingsCache.get(key);
    }

    /**
     * An empty stored value is treated like a missing one.
     */
    public String getStringOr(String key, String defaultValue) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)){
            return defaultValue;
        }
        return value;
    }

    /**
     * Same query and empty-string fallback as queryString.
     */
    public String queryLatestString(DatabaseWrapper db, String key) {
        Cursor cursor = null;
        String query = "SELECT value FROM settings WHERE key = ? ORDER BY _id DESC ";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(key)});
            if (!cursor.moveToNext()) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if(cursor != null)
            cursor.close();
        }
    }

    public long getLong(String key, long defaultValue) {
        return getLongOr(key, defaultValue);
    }

    /**
     * Unlike getLong(String), this reads the table through db and returns 0, not null, when the
     * key is absent.
     */
    public Long getLong(DatabaseWrapper db, String key) {
        return readLong(db, key);
    }

    /** The value in the given database's own settings, 0 when it has none. */
    public Long readLong(DatabaseWrapper db, String key) {
        return queryLongOrZero(db, key);
    }

    /**
     * Null when the key is empty or absent, same as getLong(String).
     */
    public Long getNullableLong(String key) {
        return getLong(key);
    }

    public String getString(String key, String defaultValue) {
        return getStringOr(key, defaultValue);
    }

    /**
     * Reads db directly and returns the empty string when absent, whereas getString(String)
     * returns null.
     */
    public String getString(DatabaseWrapper db, String key) {
        return queryString(db, key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getStringOr(key, defaultValue);
    }

    public String getValueOrDefault(String key, String defaultValue) {
        return getStringOr(key, defaultValue);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public int getInteger(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    /**
     * Returns the value with HTML markup removed, or defaultValue when it is empty or absent.
     */
    public String getLabel(String key, String defaultValue) {
        return getHtmlString(key, defaultValue);
    }

    public void setValue(String key, String value) {
        setSetting(key, value);
    }

    public void putString(String key, String value) {
        setSetting(key, value);
    }

    public void save(String key, String value) {
        setSetting(key, value);
    }

    /**
     * Reads employeeId through the cache and pending values; null when unset.
     */
    public Long getCurrentUserId() {
        return getEmployeeId();
    }

    /**
     * True unless use_legacy_form_engine is Yes.
     */
    public boolean isAdvancedFormsEnabled() {
        return isModernFormEngine();
    }
}
