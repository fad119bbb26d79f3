/*
 * Applies the rows that a sync step left in staging tables to the local model tables and reports
 * progress through the shared SyncCounter fields. Most methods page through one table 1000 rows at
 * a time where processed = 0: they parse each row's json_data, hand the parsed object to the DAO
 * they are given, and pass the batch's autoId values to markProcessed. The loop ends only when a
 * query returns no rows, so each pass relies on the ids it marks no longer matching the processed
 * = 0 filter. The remaining methods read the whole table at once through getJsonDataList and work
 * on the ids pulled out of it.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.BatchEntry;
import in.dorsanex.effortplus.model.SyncedRecordDto;
import in.dorsanex.effortplus.model.FlaggedEntry;
import in.dorsanex.effortplus.model.KeyedEntry;
import in.dorsanex.effortplus.model.OptionalEntry;
import in.dorsanex.effortplus.model.PlainEntry;
import in.dorsanex.effortplus.model.ReferenceEntry;
import in.dorsanex.effortplus.model.RemoteIdEntry;
import in.dorsanex.effortplus.model.TypedEntry;
import in.dorsanex.effortplus.model.ValueEntry;
import in.dorsanex.effortplus.model.VersionedEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

// Left out of the build (issue 11): these members of SyncResponseDao name DAO and model types
// that stand under no name in the tree (PlainEntryDao, KeyedEntry, TypedEntryDao, IdCollector,
// SyncedRecordDao, ...), and nothing calls them. The rest of the class, and of this piece, stands
// in SyncResponseDao.java.
public class SyncResponseDao {

    /**
     * Used to open the sync database and passed to every fromJson call and progress update, so it
     * must be set before any apply method runs.
     */
    private Context context;
    /**
     * Type ids collected by applyTypedEntries. Entries are only ever added here and build up
     * across calls on the same object.
     */
    private List<Long> pendingIds2 = new ArrayList<>();
    /**
     * Column names shared by every staging-table query. autoId is read with getInt and collected
     * as the row key for markProcessed, json_data holds the raw JSON text, and processed = 0 marks
     * rows that are still pending.
     */
    private static String autoIdColumn = "autoId";
    private static String jsonDataColumn = "json_data";
    private static String processedColumn = "processed";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";

    /**
     * Static holder for a shared instance of this DAO.
     */
    private static SyncResponseDao instance = null;

    /**
     * Applies every pending plain entry. Each save passes null as its second argument, and each
     * parsed row adds one to processedCount and refreshes progress.
     */
    public void applyPlainEntries(String tableName, PlainEntryDao plainEntryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // The pending count is added before the loop starts, and every row applied inside the
            // loop adds one more.
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                // Closes the previous page's cursor before the next query replaces it. Only the
                // last cursor is left for the finally block.
                if (cursor != null) cursor.close();
                // The limit "1000" pages the work. With 2500 pending rows the passes return 1000,
                // 1000 and 500 rows, then a fourth query returns 0 rows and the method ends.
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // A row whose json_data is not valid JSON throws JSONException out of the
                    // method. Rows already marked in earlier pages stay marked, but the current
                    // page is not marked.
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    plainEntryDao.save(PlainEntry.fromJson(jsonObject, context), null);
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                // Marks this page's ids only after every row in it has been saved, so the next
                // query moves on to rows not yet handled.
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like applyPlainEntries, except that a null ReferenceEntry is skipped but still marked
     * processed, and the counter and progress are updated once per page rather than once per row.
     */
    public void applyReferenceEntries(String tableName, ReferenceEntryDao referenceEntryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    ReferenceEntry entry = ReferenceEntry.fromJson(jsonObject, context);
                    if (entry != null) {
                        referenceEntryDao.save(entry);
                    }
                    processedIds.add(currentSyncID);
                }
                markProcessed(db, tableName, processedIds);
                // Adds the page size, so a page of 1000 rows raises processedCount by 1000 in a
                // single step.
                SyncCounter.processedCount = SyncCounter.processedCount + cursor.getCount();
                AppUtils.showSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes existing keyed entries for the given keys from the caller's db, then applies pending
     * keyed rows read from the sync database. The two handles may be different databases.
     */
    public void applyKeyedEntries(String tableName, KeyedEntryDao keyedEntryDao, Set<String> keys, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper syncDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            // comma separated list of the quoted keys
            String inOps = "";
            // Builds the IN-list text by escaping each key with sqlEscapeString, which wraps it in
            // single quotes and doubles any quote inside it. For keys {a, b'c} the result is
            // 'a','b''c'. When keys is null or empty, deleteForKeys gets an empty string.
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    // The first key is stored without a comma, and each later key is appended
                    // after a comma.
                    if (!TextUtils.isEmpty(inOps)) {
                        inOps = inOps + "," + DatabaseUtils.sqlEscapeString(key);
                        continue;
                    }
                    inOps = DatabaseUtils.sqlEscapeString(key);
                }
            }
            // The delete happens before any row is applied, so the saves that follow are written
            // after the old entries for those keys are removed.
            keyedEntryDao.deleteForKeys(inOps, db);
            cursor = null;
            while (true) {
                cursor = syncDb.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    KeyedEntry entry = KeyedEntry.fromJson(jsonObject, context);
                    if (entry != null) {
                        keyedEntryDao.save(entry);
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(syncDb, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every json_data value in the table in one go, collects the ids into a list of longs,
     * and passes the whole list to handleIds in one call. processedCount then grows by the number
     * of ids collected, not by the number of rows.
     */
    public void applyIdBatch(String tableName, IdBatchDao idBatchDao, DatabaseWrapper db) {
        List<String> jsonList = getJsonDataList(tableName);
        List<Long> ids = new ArrayList<>();
        AppUtils.collectIds(jsonList, ids);
        idBatchDao.handleIds(ids, db);
        SyncCounter.processedCount = SyncCounter.processedCount + ids.size();
        AppUtils.showSyncProgress(null, context, true);
    }

    /**
     * Pages through pending value entries. Each parsed entry is saved with no null check, then
     * counted and reported one row at a time.
     */
    public void applyValueEntries(String tableName, ValueEntryDao valueEntryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    valueEntryDao.save(ValueEntry.fromJson(jsonObject, context));
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies pending batch entries. Rows are read from the sync database, and each page is saved
     * to the caller's db inside its own transaction.
     */
    public void applyBatchEntries(String tableName, BatchEntryDao batchEntryDao, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper syncDb = DatabaseFactory2.openDatabase(this.context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = syncDb.query(tableName, new String[] { SyncResponseDao.jsonDataColumn, SyncResponseDao.autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                // each batch is written in its own transaction
                db.beginTransaction();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    BatchEntry entry = BatchEntry.fromJson(jsonObject, this.context);
                    if (entry != null) {
                        batchEntryDao.save(entry);
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, this.context, true);
                }
                markProcessed(syncDb, tableName, processedIds);
                // The page is committed before the next query, so every completed page stands even
                // if a later page fails.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // If a later page throws, the transaction opened for that page is still open here.
            // This ends it without the successful flag being set.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same paging as applyValueEntries, but a null OptionalEntry is skipped. Its row is still
     * marked processed and counted.
     */
    public void applyOptionalEntries(String tableName, OptionalEntryDao optionalEntryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    OptionalEntry entry = OptionalEntry.fromJson(jsonObject, context);
                    if (entry != null) {
                        optionalEntryDao.save(entry);
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like applyIdBatch, but each collected id goes to handleId in its own call, in list order.
     * The counter is raised once at the end, by the number of ids.
     */
    public void applyIdsOneByOne(String tableName, SingleIdDao singleIdDao, DatabaseWrapper db) {
        List<String> jsonList = getJsonDataList(tableName);
        List<Long> ids = new ArrayList<>();
        AppUtils.collectIds(jsonList, ids);
        for (int i = 0; i < ids.size(); i++) {
            singleIdDao.handleId(ids.get(i), db);
        }
        SyncCounter.processedCount = SyncCounter.processedCount + ids.size();
        AppUtils.showSyncProgress(null, context, true);
    }

    /**
     * Saves each pending flagged entry with the given syncSource, then records change markers for
     * the entry's remote id.
     */
    public void applyFlaggedEntries(String tableName, FlaggedEntryDao flaggedEntryDao, ChangeTrackerDao changeTrackerDao, String syncSource) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    // The parsed entry is used without a null check: getLinkedId is called on it
                    // right after the save.
                    FlaggedEntry entry = FlaggedEntry.fromJson(jsonObject, context);
                    flaggedEntryDao.save(entry, syncSource);
                    // Both checks test the same condition. An entry whose linked id is positive
                    // therefore gets two markTypeChanged calls, with codes 160 and 170. A null or
                    // non-positive linked id gets neither.
                    if (entry.getLinkedId() != null && entry.getLinkedId() > 0L) {
                        changeTrackerDao.markTypeChanged(160, entry.getRemoteId(), false);
                    }
                    if (entry.getLinkedId() != null && entry.getLinkedId() > 0L) {
                        changeTrackerDao.markTypeChanged(170, entry.getRemoteId(), false);
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies pending versioned entries. When mergeWithLocal is false, each entry is simply saved.
     * When it is true, the incoming entry is compared with the local copy that has the same id
     * before it is saved, and it is then marked as having no local change.
     */
    public void applyVersionedEntries(String tableName, VersionedEntryDao versionedEntryDao, ChangeTrackerDao changeTrackerDao, ParentStateDao parentStateDao, boolean mergeWithLocal, String syncSource) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                // Closes the cursor from the page before, before querying again.
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] { SyncResponseDao.jsonDataColumn, SyncResponseDao.autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    VersionedEntry entry = VersionedEntry.fromJson(jsonObject, context);
                    if (entry != null) {
                        if (mergeWithLocal) {
                            if (entry.getId() != null) {
                                VersionedEntry localEntry = versionedEntryDao.findById(entry.getId());
                                // a local copy with a reference is kept over an incoming one without it
                                if (localEntry != null && localEntry.getReference() != null && entry.getReference() == null) {
                                    // The skipped row is marked processed at once, together with
                                    // the ids gathered so far in this page. continue then skips
                                    // the counter increment and the progress update for this row.
                                    processedIds.add(currentSyncID);
                                    markProcessed(db, tableName, processedIds);
                                    continue;
                                }
                            }
                            // Incoming entries that are applied under merge are stored with
                            // localChange set to FALSE. The entry itself and its parent are then
                            // flagged through the two tracker DAOs, with false as the second
                            // argument.
                            entry.setLocalChange(Boolean.FALSE);
                            versionedEntryDao.save(entry, syncSource);
                            // Entries with a null id skip the local lookup, but they still reach
                            // the save and both markChanged calls.
                            changeTrackerDao.markChanged(entry.getId(), false);
                            parentStateDao.markChanged(entry.getParentId(), false);
                        } else {
                            versionedEntryDao.save(entry, syncSource);
                        }
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves pending typed entries. For entries with a type id, it first looks up that type's key,
     * its two mode values and its two enabled options, so that it can record type ids whose data
     * must still be fetched.
     */
    public void applyTypedEntries(String tableName, TypedEntryDao typedEntryDao, String syncSource) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        // These lookups are fetched once, before any row is read, and reused for every row.
        PrimaryModeDao primaryModeDao = PrimaryModeDao.getInstance(context);
        SecondaryModeDao secondaryModeDao = SecondaryModeDao.getInstance(context);
        TypeKeyDao typeKeyDao = TypeKeyDao.getInstance(context);
        TypeOptionDao typeOptionDao = TypeOptionDao.getInstance(context);
        TypeCacheDao.getInstance(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, SyncResponseDao.processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    TypedEntry entry = TypedEntry.fromJson(jsonObject, context);
                    if (entry != null) {
                        if (entry.getTypeId() != null) {
                            String typeKey = typeKeyDao.getTypeKey(entry.getTypeId());
                            int primaryMode = primaryModeDao.getMode(typeKey);
                            int secondaryMode = secondaryModeDao.getMode(typeKey);
                            boolean primaryEnabled = typeOptionDao.isPrimaryEnabled(typeKey);
                            boolean secondaryEnabled = typeOptionDao.isSecondaryEnabled(typeKey);
                            // remember type ids whose enabled data is still missing locally
                            if ((primaryEnabled || secondaryEnabled) && entry.getStatus().longValue() == 1L && (primaryMode != 0 && primaryMode == 1 || secondaryMode != 0 && secondaryMode == 1)
                                    && (primaryEnabled && !typeKeyDao.hasPrimaryData(entry.getTypeId()) || secondaryEnabled && !typeKeyDao.hasSecondaryData(entry.getTypeId()))) {
                                this.pendingIds2.add(entry.getTypeId());
                            }
                        }
                        // The save happens whether or not the id was queued. A type id that
                        // appears in several rows can be added to pendingIds2 more than once.
                        typedEntryDao.save(entry, syncSource);
                    }
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every staged row and passes to idCollector the id of each entry that has both a type
     * and an id. Rows are parsed with the context passed as a parameter, not the field. Nothing
     * here marks rows processed or updates the counter.
     */
    public void applyRemoteIds(String tableName, IdCollector idCollector, Context context) throws JSONException {
        List<String> jsonList = getJsonDataList(tableName);
        // A null or empty list adds nothing. A malformed row throws JSONException, but ids
        // collected before it stay in idCollector.
        if (jsonList != null && jsonList.size() > 0) {
            for (int i = 0; i < jsonList.size(); i++) {
                RemoteIdEntry entry = RemoteIdEntry.fromJson(new JSONObject(jsonList.get(i)), context);
                if (entry != null && entry.getType() != null && entry.getId() != null) {
                    idCollector.add(entry.getId());
                }
            }
        }
    }

    /**
     * Pages through pendingTable on the db passed in, calling applyRecordId with the record id of
     * each staged row. It counts into processedRecordCount and reports through updateSyncProgress
     * rather than the fields and method the other appliers use.
     */
    private void applyPendingRecordIds(DatabaseWrapper db, String pendingTable, SyncedRecordDao dao) throws JSONException {
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
                // This query runs on the caller's db, not on a newly opened sync database.
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    // break instead of return, so control still goes through the finally block.
                    // The cursor from the empty query is closed there.
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    // getRecordId is called directly on the fromJson result, so a row that parses
                    // to null throws here.
                    dao.applyRecordId(SyncedRecordDto.fromJson(item, context).getRecordId());
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                // Marked on the same db handle that was queried, so the next page skips these
                // rows.
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }
}
