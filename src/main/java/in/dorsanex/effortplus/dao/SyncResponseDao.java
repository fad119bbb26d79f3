package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.ChatGroupDto;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.HideSubTaskConfig;
import in.dorsanex.effortplus.model.JobHistory;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.RichTextFormField;
import in.dorsanex.effortplus.model.RichTextFormSectionFieldsDto;
import in.dorsanex.effortplus.model.SyncedRecordDto;
import in.dorsanex.effortplus.model.ToolHistoryDto;
import in.dorsanex.effortplus.model.ToolsNotificationLog;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecCustomerCallApis;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponseDao {

    private static SyncResponseDao instance;
    private Context context;
    private List<Long> pendingIds = new ArrayList<>();
    private List<Long> pendingIds2 = new ArrayList<>();

    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";

    private SyncResponseDao(Context context) {
        this.context = context;
    }

    public static SyncResponseDao getInstance(Context context) {
        if (instance == null) {
            instance = new SyncResponseDao(context);
        }
        return instance;
    }

    /**
     * Drains the pending table in batches of at most 1000 rows where processed = 0, saving each
     * row through the given DAO. Each batch must be flagged by markProcessed before the next
     * query; otherwise the same 1000 rows come back and the loop never ends. An empty table exits
     * at once.
     */
    public void applyPendingForms(String pendingTable, DataSourceFormSpecDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            // Adds the rows already flagged as processed (see countPendingRows) to the progress
            // counter before the new rows are counted one by one below.
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    // A row whose json_data is not valid JSON throws JSONException out of the
                    // method. Earlier batches stay flagged, and the current batch stays unflagged,
                    // so it is read again on the next call.
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    FormSpecDataSource ds = FormSpecDataSource.fromJson(item, context);
                    dao.save(ds);
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                // Flags only the autoIds actually read in this batch, so the next query returns
                // the following unprocessed rows.
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Saves each chat group and then clears its employee rows by remote id, so stale members of
     * that group do not remain. The third parameter is not read here.
     */
    public void applyPendingFormStatuses(String pendingTable, ChatGroupDao chatGroupDao, String unusedTableName, ChatGroupEmployeeDao employeeDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    ChatGroupDto dto = ChatGroupDto.fromJson(item, context);
                    // fromJson may return null; such rows are still flagged as processed so they
                    // are not retried forever.
                    if (dto != null) {
                        chatGroupDao.saveChatGroup(dto);
                        employeeDao.deleteByGroupId(dto.getRemoteId());
                    }
                    ids.add(autoId);
                }
                markProcessed(db, pendingTable, ids);
                // Here progress is counted per batch, after flagging, rather than per row as in
                // the other loops.
                SyncCounter.processedRecordCount += c.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same batching as applyPendingForms, but each batch and its processed flags run inside one
     * transaction on transactionDb, so saved fields and their flags commit together.
     */
    public void applyPendingToolUpdates(String pendingTable, RichTextFieldStore dao, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                // One transaction per batch of at most 1000 rows keeps each commit bounded.
                transactionDb.beginTransaction();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    RichTextFormField field = RichTextFormField.fromJson(item, context);
                    if (field != null) {
                        dao.saveDefault(field);
                    }
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
                transactionDb.setTransactionSuccessful();
                transactionDb.endTransaction();
            }
        } finally {
            // Ends a transaction left open when an exception interrupts a batch. It was never
            // marked successful, so that batch is not committed as a success.
            if (transactionDb.inTransaction()) {
                transactionDb.endTransaction();
            }
            if (c != null) c.close();
        }
    }

    /**
     * Reads the whole pending table with no processed filter and no limit. First it deletes the
     * stored customer-call APIs for every workSpecId already present in
     * work_spec_customer_call_apis, then it saves every pending row.
     */
    public void applyPendingCustomerCalls(String pendingTable, WorkSpecCustomerCallApiDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            c = db.queryUnlimited(pendingTable, new String[] {jsonDataColumn}, null, null, null, null, null);
            // Stays empty when the table has no rows; the empty list is still passed to
            // deleteByWorkSpecIds.
            String idsCsv = "";
            List<String> savedIds = getStringColumnValues("work_spec_customer_call_apis");
            if (savedIds != null && savedIds.size() > 0) {
                List<String> ids = new ArrayList<>(savedIds.size());
                for (String json : savedIds) {
                    ids.add(new JSONObject(json).getString("workSpecId"));
                }
                // Builds a comma-joined id list, e.g. ids 12 and 40 give "12,40".
                idsCsv = TextUtils.join(",", ids);
            }
            dao.deleteByWorkSpecIds(idsCsv);
            while (c.moveToNext()) {
                JSONObject item = new JSONObject(c.getString(0));
                WorkSpecCustomerCallApis dto = WorkSpecCustomerCallApis.fromJson(item, context);
                if (dto != null) {
                    dao.save(dto);
                }
            }
            // Rows are never flagged as processed here, so every call reapplies the full table.
            SyncCounter.processedRecordCount += c.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns every json_data value of the table in cursor order, or null, not an empty list, when
     * the table has no rows. Callers must check for null.
     */
    public List<String> getStringColumnValues(String table) {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        List<String> result = null;
        try {
            c = db.queryUnlimited(table, new String[] {jsonDataColumn}, null, null, null, null, null);
            // The list is created only when rows exist. The loop below does not run on an empty
            // cursor, so result is never dereferenced while null.
            if (c.getCount() > 0) {
                result = new ArrayList<>(c.getCount());
            }
            while (c.moveToNext()) {
                String id = c.getString(0);
                result.add(id);
            }
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    public void applyPendingWorkSpecs(String pendingTable, DataSourceRequestHeaderDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    DataSourceRequestHeader dto = DataSourceRequestHeader.fromJson(item, context);
                    dao.save(dto);
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Before each batch, deletes the hide-subtask configs whose parent ids are the workSpecIds
     * found in works_specs_work_specs. The id list is rebuilt and the delete repeated on every
     * batch, not only the first.
     */
    public void applyPendingWorkSpecResponses(String pendingTable, HideSubTaskDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                String idsCsv = "";
                List<String> savedIds = getStringColumnValues("works_specs_work_specs");
                if (savedIds != null && savedIds.size() > 0) {
                    List<String> ids2 = new ArrayList<>(savedIds.size());
                    for (String json : savedIds) {
                        ids2.add(new JSONObject(json).getString("workSpecId"));
                    }
                    idsCsv = TextUtils.join(",", ids2);
                }
                // Runs before the batch is saved, so configs saved by earlier batches with those
                // parent ids are deleted again.
                dao.deleteByParentIds(idsCsv);
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    HideSubTaskConfig dto = HideSubTaskConfig.fromJson(item, context);
                    dao.save(dto);
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Transaction per batch, as in applyPendingToolUpdates; null DTOs are skipped but still
     * flagged.
     */
    public void applyPendingTools(String pendingTable, RichTextFieldDao dao, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                transactionDb.beginTransaction();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    RichTextFormSectionFieldsDto dto = RichTextFormSectionFieldsDto.fromJson(item, context);
                    if (dto != null) {
                        dao.saveRichTextField(dto);
                    }
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
                transactionDb.setTransactionSuccessful();
                transactionDb.endTransaction();
            }
        } finally {
            if (transactionDb.inTransaction()) {
                transactionDb.endTransaction();
            }
            if (c != null) c.close();
        }
    }

    /**
     * After saving each follow-up, its field mappings are deleted through transactionDb by record
     * id, so mappings for that follow-up are rebuilt from later data. No transaction is begun
     * here.
     */
    public void applyPendingTaskAssignments(String pendingTable, WorkSpecFormSpecFollowUpDao dao, FollowUpFieldMappingStore followUpFieldMappingStore, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    WorkSpecFormSpecFollowUpDto dto = WorkSpecFormSpecFollowUpDto.fromJson(item, context);
                    if (dto != null) {
                        dao.saveFollowUp(dto);
                        followUpFieldMappingStore.deleteByFollowUpIdIn(dto.getRecordId(), transactionDb);
                    }
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public void applyPendingLocations(String pendingTable, DataSourceRequestParamDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    DataSourceRequestParam dto = DataSourceRequestParam.fromJson(item, context);
                    dao.save(dto);
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * For each job history with a purpose, the location rows with that purpose are deleted after
     * the history is saved. Histories with no purpose leave locations untouched.
     */
    public void applyPendingEntities(String pendingTable, JobHistoryDao jobHistoryDao, LocationsDao locationsDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    JobHistory jobHistory = JobHistory.fromJson(item, context);
                    if (jobHistory != null) {
                        jobHistoryDao.saveJobHistory(jobHistory);
                        if (jobHistory.getPurpose() != null) {
                            locationsDao.deleteByPurpose3(jobHistory.getPurpose());
                        }
                    }
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Uses the caller's database handle. SyncedRecordDto.fromJson is dereferenced directly, so
     * this path expects every row to parse to a non-null DTO.
     */
    private void applyPendingRecordIds(DatabaseWrapper db, String pendingTable, SyncedRecordDao dao) throws JSONException {
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    dao.applyRecordId(SyncedRecordDto.fromJson(item, context).getRecordId());
                    ids.add(autoId);
                    SyncCounter.processedRecordCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, pendingTable, ids);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Records the local parent id of a subtask work in pendingIds. A remote parent id is mapped to
     * a local id first; otherwise the client-side parent id is used as it is. Non-subtask works
     * add nothing.
     */
    private void collectToolIds(DatabaseWrapper db, WorksDao worksDao, Work work) {
        if (work.getSubTaskWork()) {
            if (work.getSubTaskParentWorkId() != null) {
                Long parentId = worksDao.getLocalIdByRemoteId(db, work.getSubTaskParentWorkId());
                // getLocalIdByRemoteId may give null when the parent is not stored locally, and
                // that null is still added.
                pendingIds.add(parentId);
            } else if (work.getSubTaskParentClientSideWorkId() != null) {
                pendingIds.add(work.getSubTaskParentClientSideWorkId());
            }
        }
    }

    /**
     * Returns 0 for an empty result. The ternary never yields a negative value, because getCount
     * is never below 0.
     */
    private Integer countPendingRows(String table) {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            // Counts the rows already marked as processed
            c = db.query(table, new String[] {jsonDataColumn}, processedColumn + " = 1", null, null, null, null, null);
            return c.getCount() > 0 ? c.getCount() : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Counts rows of the table whose formId equals the given id. The id is concatenated into the
     * SQL, so a null formId produces "formId = null", which matches no rows.
     */
    private int countFormRows(DatabaseWrapper db, String tableName, Long formId) {
        Cursor c = null;
        try {
            c = db.query(tableName, new String[] {jsonDataColumn}, formIdColumn + " = " + formId, null, null, null, null, null);
            return c.getCount() > 0 ? c.getCount() : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A tool history counts as modified only when its status is neither 0 nor -2 and it belongs to
     * the signed-in employee. Then either the stored copy has no server time or an older one, or
     * there is no stored copy, a remote sync time is set and the tool type is 4.
     */
    private boolean isToolModified(ToolHistoryDto toolHistoryDto, ToolHistoryDao dao) {
        if (!(toolHistoryDto.getToolStatus() == 0 || toolHistoryDto.getToolStatus() == -2)
                && AppUtils.areEqual(toolHistoryDto.getEmployeeId(), SettingsStore.getInstance(context).getLong("employeeId"))) {
            ToolHistoryDto existing = dao.getToolHistory(toolHistoryDto.getApplicationId(), toolHistoryDto.getMobileAppToolId());
            if (existing != null) {
                // A stored record with no server time is always treated as modified, before any
                // time comparison.
                if (existing.getServerModifiedTime() == null) {
                    EffortApplication.logEvent("isToolModified", "ToolHistory is modified, because toolHistory server_modified_time IS NULL " +
                            "Application No: " + toolHistoryDto.getApplicationId() + ", " +
                            "MobileAppToolId = " + toolHistoryDto.getMobileAppToolId() + ", " +
                            "toolHistoryId = " + toolHistoryDto.getToolHistoryId());
                    return true;
                }
                // Equal times are not a modification; only a strictly newer incoming server time
                // is. A null incoming time would throw inside before().
                if (existing.getServerModifiedTime().before(toolHistoryDto.getServerModifiedTime())) {
                    EffortApplication.logEvent("isToolModified", "ToolHistory is modified, because server modified time is greater existing one." +
                            "older time: " + existing.getServerModifiedTime() + " new time from server: " + toolHistoryDto.getServerModifiedTime() + " " +
                            "Application No: " + toolHistoryDto.getApplicationId() + ", " +
                            "MobileAppToolId = " + toolHistoryDto.getMobileAppToolId() + ", " +
                            "toolHistoryId = " + toolHistoryDto.getToolHistoryId());
                    return true;
                }
            } else if (!TextUtils.isEmpty(SettingsStore.getInstance(context).getString("remoteSyncTime"))) {
                MobileAppTool tool = MobileAppToolDao.getInstance(context).getToolById(toolHistoryDto.getMobileAppToolId());
                if (tool != null && tool.getToolType() == 4) {
                    EffortApplication.logEvent("isToolModified", "ToolHistory is modified for IRR in first tool response " +
                            "Application No: " + toolHistoryDto.getApplicationId() + ", " +
                            "MobileAppToolId = " + toolHistoryDto.getMobileAppToolId() + ", " +
                            "toolHistoryId = " + toolHistoryDto.getToolHistoryId());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes all settings of the work before writing both maps, so keys dropped on the server do
     * not remain locally.
     */
    private void saveSettingsMaps(Long workId, JSONObject workJson) throws JSONException {
        CustomEntitySettingsStore dao = CustomEntitySettingsStore.getInstance(context);
        dao.deleteSettings(workId);
        saveCustomEntitySpecSettings(workId, workJson, dao);
        saveLocationProximitySettings(workId, workJson, dao);
    }

    private void saveCustomEntitySpecSettings(Long workId, JSONObject workJson,
                                              CustomEntitySettingsStore dao) throws JSONException {
        JSONObject map = AppUtils.optJsonObject(workJson, "customEntitySpecSettingsMap");
        if (map != null) {
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null is stored as an empty string, not skipped, so the key still exists
                // afterwards.
                String val = map.isNull(key) ? "" : map.getString(key);
                dao.putSetting(workId, key, val);
            }
        }
    }

    private void saveLocationProximitySettings(Long workId, JSONObject workJson,
                                               CustomEntitySettingsStore dao) throws JSONException {
        JSONObject locationSettings = AppUtils.optJsonObject(workJson, "locationProximitySettingsMap");
        if (locationSettings != null) {

            Iterator<String> propertyKeys = locationSettings.keys();

            while (propertyKeys.hasNext()) {

                String key = propertyKeys.next();
                // Same null handling as the custom entity map: nulls become "".
                String val = locationSettings.isNull(key) ? "" : locationSettings.getString(key);
                dao.putSetting(workId, key, val);
            }
        }
    }

    /**
     * For each action spec linked to the tool, the form of the latest status history of that work
     * and action is set back to draft. Nothing happens without an application id. The log is
     * written only when a row actually changed.
     */
    private void markFormsAsDraft(ToolResponseAutoCopyDao toolResponseAutoCopyDao, ToolHistoryDto dto) {
        if (dto.getApplicationId() != null) {
            ArrayList<Long> workActionSpecIdList = toolResponseAutoCopyDao.findActionSpecIdsByToolId(dto.getMobileAppToolId());
            Long worksId = WorksDao.getInstance(context).getApplicationNumberId(dto.getApplicationId());
            for (Long actionSpecId : workActionSpecIdList) {
                WorkStatusHistoryDto statusHistory = WorkStatusHistoryDao.getInstance(context).findLatestByWorkActionDefault(worksId, actionSpecId);
                if (statusHistory != null) {
                    Long formId = statusHistory.getLocalFormId();
                    int rowsUpdated = FormRepository.getInstance(context).markAsDraft(formId);
                    if (rowsUpdated > 0) {
                        EffortApplication.logEvent("MarkingFormAsDraft", "After receiving tool response Form marked as draft. " +
                                "MobileAppToolId = " + dto.getMobileAppToolId() + ", " +
                                "toolHistoryId = " + dto.getToolHistoryId() + ", " +
                                "WorkStatusHistoryId = " + statusHistory.getRemoteId() + ", " +
                                "localFormId = " + formId);
                    }
                }
            }
        }
    }

    /**
     * Responses that are null or empty produce neither a log entry nor a broadcast. A non-empty
     * response that is not valid JSON throws JSONException.
     */
    private void sendToolNotification(ToolHistoryDto toolHistoryDto, boolean enableSound) throws JSONException {
        if (!TextUtils.isEmpty(toolHistoryDto.getResponse())) {

            JSONObject jsonResponse = new JSONObject(toolHistoryDto.getResponse());

            MobileAppTool tool = MobileAppToolDao.getInstance(context).getToolById(toolHistoryDto.getMobileAppToolId());

            // Assumes the tool exists locally; tool is dereferenced without a null check.
            boolean isSuccess = isSameRemoteValue(jsonResponse, tool.getSuccessResponseKeyPath(), tool.getSuccessResponseValue());

            ToolsNotificationLog notificationLog = new ToolsNotificationLog();
            notificationLog.setWorkId(toolHistoryDto.getWorkId());
            notificationLog.setApplicationNo(toolHistoryDto.getApplicationId());
            notificationLog.setMobileAppToolId(toolHistoryDto.getMobileAppToolId());
            notificationLog.setStatus(isSuccess);
            notificationLog.setCreatedTime(new Date());
            // The read flag is taken from enableSound, so a sound-enabled notification is stored
            // as read.
            notificationLog.setRead(enableSound);
            notificationLog.setNotificationType(1);

            ToolsNotificationLogDao.getInstance(context).saveNotificationLog(notificationLog);

            // Broadcast after the log is saved, so receivers can already find the new entry.
            Intent intent = new Intent("in.dorsanex.effortplus.ACTION_TOOL_NOTIFICATION");
            b.p.a.a_2.b(context).d(intent);
        }
    }

    /**
     * Looks the path up as a single top-level key, not as a nested path. A missing key or a value
     * that cannot be read as a string counts as no match. A null expected value never matches.
     */
    private boolean isSameRemoteValue(JSONObject jsonResponse, String path, String value) {
        if (jsonResponse.has(path)) {
            try {
                String resultResponse = jsonResponse.getString(path);
                if (resultResponse.equals(value)) {
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Maps the remote work id to a local id and reports whether that work's status is completed.
     */
    private boolean isSyncedWithLocal(ToolHistoryDto toolHistoryDto) {
        Long localWorkId = WorksDao.getInstance(context).getLocalIdFromRemote(toolHistoryDto.getWorkId());
        return WorkStatusStore.getInstance(context).isCompleted(localWorkId);
    }

    private boolean tableExists(DatabaseWrapper db, String tableName) {
        String sql = "pragma table_info(" + tableName + ")";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c == null) {
                return false;
            }
            if (c.getCount() <= 0) {
                return false;
            }
            return true;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
