package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.FormJsonBuilder;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityFieldValueSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.JobStageStatus;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.model.LeaveQuotaMapping;
import in.dorsanex.effortplus.model.LeaveTypeQuotaBounds;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponseDao {
    private static SyncResponseDao instance;
    private static String jsonDataColumn = "json_data";
    private static String entityIdColumn = "entityId";
    private static String formIdColumn = "formId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";

    private List<Long> pendingIds2 = new ArrayList<>();
    private Context context;

    /**
     * Drains tableName in pages of 1000 unprocessed rows. The loop ends only because each page is
     * flagged by markProcessed, so every row read must go into autoIds. A row left out would be
     * returned by the next query and read again without end.
     */
    public void processJobStageStatuses(String tableName, JobsDao jobsDao,
                                        JobStageStatusStore jobStageStatusStore,
                                        String employeeId,
                                        boolean isOnline) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            // The pending total is added to the progress counter up front, and each row read below
            // adds one more.
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                // The query has no ORDER BY. Which 1000 rows come back is up to the database, and
                // only the processed = 0 filter moves the loop forward.
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    // A row with malformed JSON throws here. The rows of this page are then never
                    // flagged, so they stay processed = 0 for the next run.
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    JobStageStatus jobStageStatus = JobStageStatus.fromJson(jsonObject, context);

                    if (jobStageStatus != null) {
                        // Uses the local job id when the status carries one. Otherwise it is
                        // looked up from the remote id, and that lookup may also give null.
                        Long jobId = jobStageStatus.getLocalId();
                        if (jobId == null) {
                            jobId = jobsDao.getLocalIdByRemoteId(jobStageStatus.getRemoteId());
                        }

                        jobStageStatusStore.saveStatus(jobId, jobStageStatus.getStatus(), jobStageStatus.isDone(), false, isOnline, employeeId);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count++;

                    // Progress is refreshed once per row.
                    AppUtils.updateProgress(null, context, true);
                }

                // Flags the whole page only after every row was handled. An exception partway
                // through leaves the page unflagged.
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging as processJobStageStatuses, with an extra rule. An incoming history is saved
     * only if its work spec exists locally, and it must not overwrite a locally dirty copy unless
     * that id was part of this sync's request.
     */
    public void processWorkStatusHistories(String tableName, WorkStatusHistoryDao workStatusHistoryDao,
                                           LocationsDao locationsDao, SyncModules syncModules) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;

        WorkSpecRepository workSpecRepo = WorkSpecRepository.getInstance(context);
        // Holds one lookup per distinct workSpecId for the whole call. Repeated histories for the
        // same spec then hit the repository only once.
        Map<Long, Boolean> existenceCache = new HashMap<>(); // cache workSpec existence

        List<WorkStatusHistoryDto> specHistories = new ArrayList<>();
        // An absent syncModules or history list leaves this empty. Then only non-dirty or absent
        // local copies are replaced.
        if (syncModules != null && syncModules.getWorkStatusHistories() != null) {
            specHistories.addAll(syncModules.getWorkStatusHistories());
        }

        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    WorkStatusHistoryDto workHistory = WorkStatusHistoryDto.fromJson(jsonObject, context);
                    if (workHistory != null) {
                        Long workSpecId = workHistory.getWorkSpecId();

                        // Cache workSpec existence to avoid repeated lookups
                        Boolean exists = existenceCache.get(workSpecId);
                        if (exists == null) {
                            exists = workSpecRepo.exists(workSpecId);
                            existenceCache.put(workSpecId, exists);
                        }

                        if (exists) {
                            boolean isInSpecHistories = AppUtils.containsId(specHistories, workHistory.getId());
                            WorkStatusHistoryDto localHistory = workStatusHistoryDao.findByIdDefault(workHistory.getId());

                            // Saved when the server copy was requested, when there is no local
                            // copy, or when the local copy has no unsaved edits. A dirty local
                            // copy that was not requested is kept.
                            if (isInSpecHistories || (localHistory == null || !localHistory.getDirty())) {
                                workStatusHistoryDao.save(workHistory);
                            }
                        }
                    }

                    // Added whether or not the history was saved, so skipped rows are still
                    // flagged and not read again.
                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                // Here the counter and progress advance once per page by the page size, not once
                // per row.
                SyncCounter.count += c.getCount();

                AppUtils.updateProgress(null, context, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns true when at least one unprocessed row exists for the form. formId is joined into
     * the SQL text. A null formId gives "formId = null", which SQL never matches, so the result is
     * false.
     */
    public boolean hasPendingRowsForForm(DatabaseWrapper db, String tableName, Long formId) {
        Cursor c = null;
        try {
            c = db.query(tableName,
                    new String[]{SyncResponseDao.jsonDataColumn},
                    formIdColumn + " = " + formId + " AND " + processedColumn + " = 0",
                    null, null, null, null,
                    null);
            int count = c.getCount();
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Imports entity rows page by page. Each page runs inside one transaction on db, while the
     * processed flags are written through db8. For each saved entity, its field rows and
     * section-field rows are imported from their own tables before the next entity.
     */
    public void processEntities(String tableName, EntityDao entityDao,
                                DatabaseWrapper db, String entityId,
                                EntityFieldDao entityFieldDao,
                                EntitySectionFieldDao2 entitySectionFieldDao2,
                                List<AssignmentRecord> allEntityFieldsRecords,
                                List<EntitySectionField> entitySectionFieldRecords,
                                HashMap<Long, Long> sectionFieldIdMapForRemoteIds,
                                SyncModules syncModules) throws JSONException {
        DatabaseWrapper db8 = DatabaseFactory2.openDatabase(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        // Holds the entity ids and sp ids sent in this sync's request. Only these may overwrite an
        // entity that is dirty locally.
        List specRemoteIds = new ArrayList<>();
        if (syncModules != null) {
            List entityIds = syncModules.getEntityIds();
            entityIds = (entityIds == null) ? new ArrayList() : entityIds;
            specRemoteIds.addAll(entityIds);

            List spIds = syncModules.getSpIds();
            spIds = (spIds == null) ? new ArrayList() : spIds;
            specRemoteIds.addAll(spIds);
        }

        int maxPagesize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            // Only the added-entities table pulls in the child field tables, so their pending rows
            // are counted into progress only for that table.
            if (tableName.equals("entities_data_added")) {
                if (tableExists(db8, "entities_data_fields")) {
                    SyncCounter.count += countPendingRows("entities_data_fields");
                }

                if (tableExists(db8, "entities_data_section_fields")) {
                    SyncCounter.count += countPendingRows("entities_data_section_fields");
                }
            }

            while (true) {
                c = db8.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPagesize));
                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                // 0L matches no real entity, so the first row of each page always asks
                // entityDao.shouldUpdate. Consecutive rows with the same local id reuse that
                // answer, which relies on rows for one entity arriving next to each other.
                Long lastEntityLocalId = 0L;
                boolean shouldUpdate = true;
                db.beginTransaction();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    EntityRecord entityRecord = EntityRecord.fromJson(jsonObject, context, sectionFieldIdMapForRemoteIds, entityDao);

                    boolean isSameEntity = AppUtils.isSameEntity(lastEntityLocalId, entityRecord.getLocalId());
                    if (!isSameEntity) {
                        shouldUpdate = entityDao.shouldUpdate(entityRecord.getLocalId(), db);
                        lastEntityLocalId = entityRecord.getLocalId();
                    }

                    // Rows meeting shouldUpdate are marked dirty before saving. Other rows keep
                    // whatever dirty state fromJson gave them.
                    if (shouldUpdate) {
                        entityRecord.setDirty(true);
                    }

                    boolean isEntitySentInRequest = AppUtils.containsEntityId(specRemoteIds, entityRecord.getRemoteId());
                    EntityRecord alreadySyncedEntity = entityDao.getByRemoteId(entityRecord.getRemoteId());

                    // a locally dirty entity that was not sent in the request keeps its local state
                    boolean shouldSkip = !isEntitySentInRequest && alreadySyncedEntity != null && alreadySyncedEntity.isDirty();

                    if (!shouldSkip) {
                        // An empty remoteSyncTime means no sync has finished before. The before
                        // and after snapshots are logged only on later syncs.
                        boolean isFirstTimeSync = TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""));

                        if (!isFirstTimeSync) {
                            // DB logging is switched on just for these snapshot writes and
                            // switched off again after the new state is logged.
                            settingsStore.writeSetting(db, "dbLoggingEnabled", "true", false);
                            EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                            EffortApplication.logToDb("OldEntity", "" + entityDao.getEntity(entityRecord.getEntityId()));
                            Long oldFieldId = entityDao.getLastFieldId(entityRecord.getEntityId(), db);
                            if (oldFieldId != null) {
                                EffortApplication.logToDb("OldEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(oldFieldId));
                            }
                            EffortApplication.logToDb("EntityBeforeUpdation", "" + entityRecord.toString());
                        }

                        // Child field rows are processed only when the entity save reports a
                        // positive result. If the save fails, those child rows stay unprocessed.
                        if (entityDao.saveEntity(entityRecord, db, entityId) > 0) {

                            if (tableExists(db8, "entities_data_fields")) {
                                processRecordsForEntity("entities_data_fields", entityFieldDao, db, entityRecord.getEntityId(), entityDao, allEntityFieldsRecords);

                            }

                            if (tableExists(db8, "entities_data_section_fields")) {
                                processEntityRows("entities_data_section_fields", entitySectionFieldDao2, db, entityDao, entityRecord.getEntityId(), entitySectionFieldRecords);
                            }

                            if (!TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""))) {
                                EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                                EffortApplication.logToDb("NewEntity", "" + entityDao.getEntity(entityRecord.getEntityId()));
                                EffortApplication.logToDb("NewEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(entityDao.getLocalFieldId(entityRecord.getEntityId())));
                                settingsStore.writeSetting(db, "dbLoggingEnabled", "false", false);
                            }

                        }

                        // The row is flagged even when saveEntity saved nothing.
                        autoIds.add(autoId);

                        SyncCounter.count += 1;

                        AppUtils.updateProgress(null, context, true);

                    } else {
                        settingsStore.writeSetting(db, "dbLoggingEnabled", "true", false);
                        EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                        EffortApplication.logToDb("isEntitySentInRequest", String.valueOf(isEntitySentInRequest));
                        EffortApplication.logToDb("EntityObj which was dirty locally", alreadySyncedEntity.toString());
                        settingsStore.writeSetting(db, "dbLoggingEnabled", "false", false);

                        autoIds.add(autoId);
                        // Flags the ids gathered so far on this page right away. They are flagged
                        // again with the rest after the page.
                        markProcessed(db8, tableName, autoIds);
                    }
                }

                markProcessed(db8, tableName, autoIds);
                // Commits the page only after every row was handled and the page's flags were
                // written.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // On an exception the open page transaction is ended without being set successful, so
            // its entity writes roll back. Flags already written through db8 are outside that
            // transaction.
            if (db.inTransaction()) {
                db.endTransaction();
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern. A mapping that fromJson returns as null is skipped but still flagged.
     */
    public void processLeaveQuotaMappings(String tableName, LeaveDao leaveDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    LeaveQuotaMapping mapping = LeaveQuotaMapping.fromJson(jsonObject, context);
                    if (mapping != null) {
                        leaveDao.saveQuotaMapping(mapping);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern. The parsed filter goes to save without a null check.
     */
    public void processStockFilters(String tableName, StockFilterDao stockFilterDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;

        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    StockFilterDto stockFilterDto = StockFilterDto.fromJson(jsonObject, context);
                    stockFilterDao.save(stockFilterDto);

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the whole table in one pass, with no paging and no processed filter. Every call saves
     * every row again, and nothing here is flagged.
     */
    public void saveAllWorkStatusHistories(String tableName, WorkStatusHistoryDao workStatusHistoryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        Cursor c = null;
        try {
            c = db.queryWithoutLimit(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);

            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                WorkStatusHistoryDto workHistory = WorkStatusHistoryDto.fromJson(jsonObject, context);
                workStatusHistoryDao.save(workHistory);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void linkClientForms(CustomEntityDao customEntityDao, DatabaseWrapper db) {
        customEntityDao.linkPendingClientForms(db);
    }

    /**
     * Same paging pattern. Each spec is saved as parsed, without a null check.
     */
    public void processEntityFieldSpecs(String tableName, EntityFieldSpecDao entityFieldSpecDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    EntityFieldSpec recordResult = EntityFieldSpec.fromJson(jsonObject, context);
                    entityFieldSpecDao.saveSpec(recordResult);
                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern. Null results from fromJson are skipped but still flagged.
     */
    public void processLeaveTypeQuotaBounds(String tableName, LeaveTypeQuotaBoundDao leaveTypeQuotaBoundDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();

                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    LeaveTypeQuotaBounds leaveTypeQuotaBounds = LeaveTypeQuotaBounds.fromJson(jsonObject, context);
                    if (leaveTypeQuotaBounds != null) {
                        leaveTypeQuotaBoundDao.save(leaveTypeQuotaBounds);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern, but progress advances by the page size after each page.
     */
    public void processTags(String tableName, TagDao tagDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();

                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    TagDto tagDto = TagDto.fromJson(jsonObject, context);
                    if (tagDto != null) {
                        tagDao.saveTag(tagDto);
                    }

                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                SyncCounter.count += c.getCount();

                AppUtils.updateProgress(null, context, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Saves every work status in the table under syncId inside an optional transaction on the
     * shared database. The table is read in full, with no paging and no processed flags.
     */
    public void processWorkStatuses(String tableName, WorkStatusStore workStatusStore, String syncId, FormJsonBuilder formJsonBuilder, Set<Long> idsToSendInFetchRequest) throws JSONException {
        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        WorkSpecRepository.getInstance(context);
        WorksDao.getInstance(context);
        new HashMap<>();

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sharedDb = dm.getSharedDatabase();
        // isTransactionEnabled is checked again in the finally block. It must give the same answer
        // both times so that begin and end stay paired.
        if (AppUtils.isTransactionEnabled()) {
            sharedDb.beginTransaction();
        }

        Cursor c = null;
        try {
            c = db.queryWithoutLimit(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);

            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                WorkStatusDto workStatus = WorkStatusDto.fromJson(jsonObject, context);
                if (workStatus != null) {
                    workStatusStore.saveWorkStatus(workStatus, syncId);
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }

            // The shared transaction is set successful in the finally block. Statuses saved before
            // an exception are kept as well.
            if (AppUtils.isTransactionEnabled()) {
                sharedDb.setTransactionSuccessful();
                sharedDb.endTransaction();
            }
        }
    }

    /**
     * Copies each customer's remote form id to the local form id. Rows missing either id are
     * skipped. This pass reads the whole table and ignores processed flags.
     */
    public void updateCustomerFormIds(String tableName, CustomerRepository customerRepository, FormRepository formRepository, SettingsStore settingsStore, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper db8 = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            c = db8.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null, null);
            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                Long remoteFormId = AppUtils.getLongValue(jsonObject, "customerFormId");
                Long customerId = AppUtils.getLongValue(jsonObject, "customerId");

                if (remoteFormId == null || customerId == null) {
                    continue;
                }

                Long formId = formRepository.getIdByRemoteId(remoteFormId);

                if (formId != null) {
                    customerRepository.updateLocalFormId(formId, customerId, db);
                } else {
                    // When the remote form is not known locally, customerFormIdEmpty is set to "0"
                    // and that customer's form id is left unchanged.
                    settingsStore.writeSetting(db, "customerFormIdEmpty", "0", false);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern. Each value is saved as parsed, without a null check.
     */
    public void processEntityFieldValues(String tableName, EntityFieldValueDao entityFieldValueDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    EntityFieldValueSpec entityFieldValueSpec = EntityFieldValueSpec.fromJson(jsonObject, context);
                    entityFieldValueDao.save(entityFieldValueSpec);
                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same paging pattern. Leaves are upserted under syncId, and null parses are skipped but still
     * flagged.
     */
    public void processLeaves(String tableName, LeaveStore leaveStore, String syncId) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    Leave leave = Leave.fromJson(jsonObject, context);
                    if (leave != null) {
                        leaveStore.upsertLeave(leave, syncId);
                    }

                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
