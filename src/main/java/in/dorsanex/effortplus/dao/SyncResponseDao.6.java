package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityFiltersFunctionFieldsMapping;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.EntitySectionFieldValue;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.NamedLocation;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.SectionFieldSpec2;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.model.ToolHistoryDto;
import in.dorsanex.effortplus.model.ToolsNotificationLog;
import in.dorsanex.effortplus.model.TypeStateMapping;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.WorkSubTask2;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.model.WorkUnassignmentCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Reads pending sync rows in batches, passes each row to its DAO or store,
// and marks the rows as processed.
public class SyncResponseDao {

    private static SyncResponseDao instance;
    private Context context;
    /**
     * Column names shared by all pending tables. Every batched method expects json_data, autoId
     * and processed to exist.
     */
    private static String jsonDataColumn = "json_data";
    private static String autoIdColumn = "autoId";
    private static String processedColumn = "processed";
    /**
     * entityIdColumn is read only by processRecordsForEntity.
     */
    private static String entityIdColumn = "entityId";
    private static String formIdColumn = "formId";

    private List<Long> pendingIds2 = new ArrayList<>();

    /**
     * Action of the local broadcast raised for each saved tool notification.
     */
    private static final String TOOL_NOTIFICATION_ACTION = "in.dorsanex.effortplus.ACTION_TOOL_NOTIFICATION";

    /**
     * Upserts each pending territory row through the DAO in batches of up to 1000, then flags the
     * batch as processed.
     */
    public void processJsonRecords(String tableName, TerritoryDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {

            // The progress counter is raised by the pending row count before the loop starts.
            SyncCounter.syncedRecordCount += countPendingRows(tableName);

            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                // Only processed = 0 rows are read, so this loop ends only once markProcessed has
                // flipped every row it read. Any row left off the id list would be fetched again
                // on every pass, and the loop would never end.
                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> pendingIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // A malformed json_data throws JSONException and leaves the method before
                    // markProcessed. Rows of this batch that were already upserted stay saved but
                    // remain unprocessed, so they are read and upserted again on the next call.
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Process record
                    TerritoriesDto dto = TerritoriesDto.fromJson(record, context);
                    dao.upsert(dto);

                    // Track for processed marking
                    pendingIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed at once
                markProcessed(db, tableName, pendingIds);
            }

        } finally {
            // Only the last cursor is closed here. Each batch assigns a new cursor to this
            // variable.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves sub-tasks in batches. Rows whose JSON yields no sub-task are still marked processed,
     * so they are not retried.
     */
    public void processRecordsWithHandler(String tableName, SubTaskDao dao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    WorkSubTask subTask = WorkSubTask.fromJson(json, context);

                    if (subTask != null) {
                        dao.saveSubTask(subTask);
                    }
                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                // The progress counter advances once per batch here, by the batch size. Other
                // methods add 1 per row instead.
                SyncCounter.syncedRecordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets processed = 1 for the given autoIds in one UPDATE. For ids [3, 7, 9] the statement ends
     * with "WHERE autoId IN(3,7,9)". A null or empty list runs no SQL at all.
     */
    public void markProcessed(DatabaseWrapper db, String pendingTable, List<Integer> ids) {

        String values = "";
        if (ids != null && ids.size() > 0) {
            values = TextUtils.join(",", ids);
        }
        // The join of a non-empty list is never empty, so this only skips the null or empty case.
        if (!TextUtils.isEmpty(values)) {
            String sql = "UPDATE " + pendingTable +
                    " SET " + processedColumn + " = 1 " +
                    " WHERE " + autoIdColumn + " IN(" + values + ")";
            db.execSql(sql);
        }
    }

    /**
     * Copies the pending field rows of one entity, picked by its temporary id, into the given
     * database. Rows come from the database that DatabaseFactory2 opens, while saves go to db.
     * Pending rows of other entities are left untouched.
     */
    public void processRecordsForEntity(String tableName, EntityFieldDao fieldDao, DatabaseWrapper db, Long tempId, EntityDao entityDao, List<AssignmentRecord> records) throws JSONException {
        DatabaseWrapper tempDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            while (true) {
                // Read batch
                cursor = tempDb.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        entityIdColumn + " = " + tempId + " AND  "
                                + processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> ids = new ArrayList<>();

                // The real id is looked up once per batch, not once per row. Every row in the
                // batch shares the same result, which may be null.
                Long newId = entityDao.resolveEntityId(tempId, db);

                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    AssignmentRecord assignmentRecord = AssignmentRecord.fromJson(json, context, newId);
                    // A row that carries its own entity id is always saved. A row without one is
                    // saved only when the temporary id resolved. Either way the row is marked
                    // processed, so an unresolved row is dropped rather than retried.
                    if (assignmentRecord.getEntityId() != null) {
                        fieldDao.upsertEntityField(assignmentRecord, db, records);
                    } else {
                        if (newId != null) {
                            fieldDao.upsertEntityField(assignmentRecord, db, records);
                        }
                    }
                    ids.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(tempDb, tableName, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves list filter criteria in batches of up to 1000, then flags each batch as processed.
     */
    public void processFilterCriteria(String tableName, ListFilteringCriteriaDao store) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {

            SyncCounter.syncedRecordCount += countPendingRows(tableName);

            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> pendingIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Process record
                    FilterCriteria filterCriteria = FilterCriteria.fromJson(record, context);
                    store.save(filterCriteria);

                    // Track for processed marking
                    pendingIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed at once
                markProcessed(db, tableName, pendingIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every row of the table with no processed filter and marks nothing. All responses in
     * the table are reconsidered on each call, and this method only saves tool history.
     */
    public void processResponses(String tableName, ToolHistoryDao toolHistoryDao, ToolResponseAutoCopyDao toolResponseAutoCopyDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        Cursor cursor = null;
        try {
            cursor = db.query(
                    tableName,
                    new String[]{jsonDataColumn},
                    null, null,
                    null, null, null
            );

            while (cursor.moveToNext()) {
                ToolHistoryDto serverEntity = ToolHistoryDto.fromJson(new JSONObject(cursor.getString(0)), context);
                if (serverEntity == null) {
                    continue;
                }

                // 1. Discard response if tool doesn't exist locally
                MobileAppTool tool = MobileAppToolDao.getInstance(context).getToolById(serverEntity.getMobileAppToolId());
                // Responses for tools unknown on this device are skipped. They are neither saved
                // nor notified.
                if (tool == null) {
                    continue;
                }

                if (isToolModified(serverEntity, toolHistoryDao)) {
                    if (isSyncedWithLocal(serverEntity)) {
                        // A response that the local state already reflects is stored with status
                        // -3. It raises no notification and does not mark forms as draft.
                        serverEntity.setToolStatus(-3);
                    } else {
                        //2. Notify tool completion/failure
                        if (tool == null) {
                            continue;
                        }
                        String toolName = tool.getToolName();
                        String applicationNumber = serverEntity.getApplicationId();
                        Long localWorkId = WorksDao.getInstance(context).getApplicationNumberId(applicationNumber);
                        Long workSpecId = WorksDao.getInstance(context).getWorkSpecIdFor(localWorkId);
                        WorkSpecToolConfiguration workSpecToolConfiguration =
                                WorkSpecToolConfigStore.getInstance(context)
                                        .findByToolAndWorkSpec(tool.getToolId(), workSpecId);
                        // Notification and draft marking only apply when the work spec has a tool
                        // configuration and it is async or the tool is of type 4.
                        if (workSpecToolConfiguration != null && (workSpecToolConfiguration.getAsync() || tool.getToolType() == 4)) {
                            String groupName = ToolGroupDao.getInstance(context).getGroupName(workSpecToolConfiguration.getWorkSpecToolGroupId());
                            if (!TextUtils.isEmpty(groupName)) {
                                toolName = tool.getToolName() + "(" + groupName + ")";
                            }
                            String message = toolName + " response is received for application no : " + serverEntity.getApplicationId();
                            // An empty remoteSyncTime is taken to mean the app has just launched.
                            // The broadcast is sent in both cases, but the system notification is
                            // shown only after a remote sync time has been stored.
                            boolean isAppLaunched = TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""));
                            sendToolNotification(serverEntity, isAppLaunched);
                            if (!isAppLaunched) {
                                AppUtils.showNotification(context, message);
                            }
                        }

                        //3. Mark forms as draft if applicable
                        Work work = WorksDao.getInstance(context).getActiveWork(localWorkId);
                        Employee employee = EmployeeDao.getInstance(context).getEmployeeByEmpId(settingsStore.getEmployeeId());
                        // Forms are marked as draft only when the work's current rank equals the
                        // signed-in employee's rank and the tool type is not 3. The same async or
                        // type 4 configuration rule applies here.
                        if (AppUtils.objectsEqual(work.getCurrentRank(), employee.getRank())
                                && tool != null
                                && tool.getToolType() != 3
                                && workSpecToolConfiguration != null
                                && (workSpecToolConfiguration.getAsync() || tool.getToolType() == 4)) {
                            markFormsAsDraft(toolResponseAutoCopyDao, serverEntity);
                        }
                    }
                }

                // 4. Save response only if employee matches and status logic passes
                Long localEmpId = settingsStore.getLong("employeeId");
                ToolHistoryDto existing = toolHistoryDao.getToolHistory(
                        serverEntity.getApplicationId(),
                        serverEntity.getMobileAppToolId());

                // The skip rules below apply only when a history row already exists and the
                // response belongs to the signed-in employee. In every other case the response is
                // saved.
                if (existing != null && AppUtils.objectsEqual(localEmpId, serverEntity.getEmployeeId())) {

                    // A local status of 0 is never overwritten by an incoming status of -2.
                    if (existing.getToolStatus() == 0
                            && serverEntity.getToolStatus() == -2) {
                        continue;
                    }

                    boolean hasPermission = AppUtils.integerEquals(
                            tool.getToolType(),
                            4);

                    // A local status of -2 can only be replaced for tools of type 4.
                    if (existing.getToolStatus() == -2 && !hasPermission) {
                        continue;
                    }
                }

                toolHistoryDao.save(serverEntity);
            }

            // The counter is advanced by the total number of rows read, including the rows that
            // were skipped.
            SyncCounter.syncedRecordCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves sub-task permissions in batches. Rows whose JSON yields nothing are still marked
     * processed.
     */
    public void processSubTaskPermissions(String tableName, WorkSubTaskPermissionDao dao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    WorkSubTask2 subTask = WorkSubTask2.fromJson(json, context);

                    if (subTask != null) {
                        dao.savePermission(subTask);
                    }
                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                SyncCounter.syncedRecordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves filter function field mappings in batches of up to 1000.
     */
    public void processFilterFunctionFieldMappings(String tableName, EntityFilterFunctionFieldsMappingDao store) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> pendingIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Process record
                    EntityFiltersFunctionFieldsMapping dto = EntityFiltersFunctionFieldsMapping.fromJson(record, context);
                    if (dto != null) {
                        // The delete by form spec runs only for the first row of each batch, using
                        // that row's form spec id. For 2500 pending rows that gives three deletes,
                        // at rows 1, 1001 and 2001. If the first row of a batch yields no object,
                        // that batch deletes nothing.
                        if (cursor.getPosition() == 0) {
                            store.deleteByFormSpecUniqueId(dto.getFormSpecUniqueId());
                        }
                        store.save(dto);
                    }

                    // Track for processed marking
                    pendingIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed at once
                markProcessed(db, tableName, pendingIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves localized form field settings. The DAO is cleared and then refilled from the pending
     * rows.
     */
    public void processLocalizedFormFields(String tableName, LocalizeFormFieldDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> autoIds = new ArrayList<>();
                // This runs once per batch, so a second batch clears the rows that the first batch
                // saved.
                if (cursor.getCount() > 0) {
                    dao.deleteAll();
                }

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Build DTO
                    LocalizeFormFieldsConfiguration config = LocalizeFormFieldsConfiguration.fromJson(record, context);
                    if (config != null) {
                        dao.save(config);
                    }
                    // Track for processed marking
                    autoIds.add(autoId);

                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves every notification row in the table. Like processResponses, it marks nothing as
     * processed.
     */
    public void processNotifications(String tableName, ToolsNotificationLogDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            // Read all pending rows
            cursor = db.query(tableName, new String[]{jsonDataColumn},
                    null, null, null, null, null);

            while (cursor.moveToNext()) {

                // Convert JSON to DTO
                JSONObject json = new JSONObject(cursor.getString(0));
                ToolsNotificationLog dto = ToolsNotificationLog.fromJson(json, context);

                if (dto != null) {
                    // Save to notification DB
                    dao.saveNotificationLog(dto);
                    SettingsStore store = SettingsStore.getInstance(context);
                    String remoteSyncTime = store.getString("remoteSyncTime");
                    // The broadcast and the visible notification are only raised once a remote
                    // sync time has been stored. Before the first remote sync, logs are saved
                    // silently.
                    if (!TextUtils.isEmpty(remoteSyncTime)) {
                        // Broadcast the tool notification and show its message
                        Intent intent = new Intent(TOOL_NOTIFICATION_ACTION);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        AppUtils.showNotification(context, dto.getMessage());
                    }
                }
            }

            SyncCounter.syncedRecordCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves sub-task auto-fill settings, replacing any stored entry that has the same remote id.
     */
    public void processAutoFillConfigurations(String tableName, WorkSubTaskAutoFillStore store) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> pendingIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Process record
                    WorkToSubTaskAutoFillConfiguration dto = WorkToSubTaskAutoFillConfiguration.fromJson(record, context);
                    // dto is dereferenced here, ahead of the null check below.
                    Long remoteId = dto.getRemoteId();
                    boolean exists = store.existsByRemoteId(remoteId);
                    // The old row is deleted first so that save leaves exactly one entry per
                    // remote id.
                    if (exists) {
                        store.deleteByRemoteId(dto.getRemoteId());
                    }
                    if (dto != null) {
                        store.save(dto);
                    }

                    // Track for processed marking
                    pendingIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);

                }

                // Mark batch as processed at once
                markProcessed(db, tableName, pendingIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves section field specs in batches. Each parsed spec is handed to the DAO as is.
     */
    public void processSectionFieldSpecs(String tableName, EntitySectionFieldDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch of unprocessed records
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        "1000" // LIMIT
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Convert JSON to object
                    SectionFieldSpec2 spec = SectionFieldSpec2.fromJson(record, context);
                    dao.saveSpec(spec);

                    // Track for marking as processed
                    processedIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed at once
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves named locations under the given type. isLocal is passed to parsing, and rows that
     * yield no location are skipped but still marked processed.
     */
    public void processNamedLocations(String tableName, boolean isLocal, NamedLocationStore store, String type) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch of unprocessed records
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        "1000" // LIMIT
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Convert JSON to NamedLocation object
                    NamedLocation location = NamedLocation.fromJson(record, context, isLocal);

                    // Save to DB
                    if (location != null) {
                        store.save(location, type);
                    }

                    // Track for marking as processed
                    processedIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);

                }

                // Mark batch as processed at once
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces all stored type-state mappings, but only when some are pending and nothing is
     * stored or the pending set differs. When the store reports no change, nothing is written, yet
     * the rows still count toward progress.
     */
    public void processUnitRecords(String tableName, TypeStateMappingStore store) throws JSONException {
        List<String> responses = getStringColumnValues(tableName);
        if (responses != null && responses.size() > 0) {
            List<TypeStateMapping> pendingMappings = new ArrayList<>(responses.size());
            for (String json : responses) {
                JSONObject record = new JSONObject(json);
                TypeStateMapping mapping = TypeStateMapping.fromJson(record, context);
                pendingMappings.add(mapping);
            }
            List<TypeStateMapping> currentMapping = store.getAll();
            if (pendingMappings.size() > 0 && (currentMapping == null
                    || (currentMapping != null && store.hasChanged(currentMapping, pendingMappings)))) {
                // Clearing before saving keeps mappings that were removed on the server from
                // staying behind locally.
                store.deleteAll();
                for (TypeStateMapping mapping : pendingMappings) {
                    store.save(mapping);
                }
            }
            SyncCounter.syncedRecordCount += responses.size();
            AppUtils.updateSyncProgress(null, context, true);
        }
    }

    /**
     * Replaces the unassignment criteria of every work spec named in the pending rows. Criteria of
     * other work specs stay untouched.
     */
    public void processUnassignmentCriteria(String tableName, WorkUnassignmentCriteriaStore store, DatabaseWrapper db) throws JSONException {
        List<String> responses = getStringColumnValues(tableName);
        if (responses != null && responses.size() > 0) {
            List<String> pendingWorkSpecList = new ArrayList<>();
            List<WorkUnassignmentCriteria> pendingWorkUnAssignments = new ArrayList<>();
            WorkUnassignmentCriteria criteria = null;
            for (String json : responses) {
                JSONObject record = new JSONObject(json);
                criteria = WorkUnassignmentCriteria.fromJson(record, context);
                pendingWorkUnAssignments.add(criteria);
                pendingWorkSpecList.add(String.valueOf(criteria.getWorkSpecId()));
            }

            // The work spec ids are joined as text. Ids 12 and 15 give "12,15", and the same id
            // twice gives "12,12".
            String commaSeparatedWorkSpecs = TextUtils.join(",", pendingWorkSpecList);
            // The delete runs before any save, so the new criteria for a work spec are never
            // removed by its own delete.
            store.deleteByWorkSpecs(commaSeparatedWorkSpecs, db);

            if (pendingWorkUnAssignments.size() > 0) {
                for (WorkUnassignmentCriteria workUnassignmentCriteria : pendingWorkUnAssignments) {
                    store.save(workUnassignmentCriteria);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
            }
        }
    }

    /**
     * Saves section field values in batches. Each parsed value is handed to the DAO as is.
     */
    public void processSectionFieldValues(String tableName, EntitySectionFieldValueDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    EntitySectionFieldValue value = EntitySectionFieldValue.fromJson(json, context);
                    dao.save(value);

                    autoIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each pending row is a JSON object whose keys are ids to delete. The deletes go through db1,
     * while the pending table is read and marked through its own database.
     */
    public void processKeyRecords(String tableName, MapOnLoadLogDao dao, DatabaseWrapper db1) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {

                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> autoIds = new ArrayList<>();

                // The progress counter is not advanced per row here; only the starting count is
                // added.
                while (cursor.moveToNext()) {

                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // Each key of the JSON object is an id to delete
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String idStr = keys.next();
                        // A key that is not a number throws NumberFormatException. The method then
                        // leaves before the batch is marked, so the whole batch is read again on
                        // the next call.
                        long id = Long.parseLong(idStr);
                        dao.deleteById(id, db1);
                    }

                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves offline entity update settings in batches. Rows that yield nothing are skipped but
     * still marked processed.
     */
    public void processOfflineEntityUpdateConfigs(String tableName, OfflineCustomEntityUpdateDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                // Read batch
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000" // LIMIT 1000
                );

                if (cursor.getCount() == 0) {
                    break; // No more unprocessed records
                }

                List<Integer> pendingIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject record = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // actual processing
                    OfflineCustomEntityUpdateConfiguration dto = OfflineCustomEntityUpdateConfiguration.fromJson(record, context);
                    if (dto != null) {
                        dao.save(dto);
                    }

                    pendingIds.add(autoId);
                    SyncCounter.syncedRecordCount += 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                // Mark batch as processed at once
                markProcessed(db, tableName, pendingIds);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
