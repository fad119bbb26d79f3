package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.AnniversaryDto2;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerFilterLabels;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.FormSubmissionInstanceConfiguration;
import in.dorsanex.effortplus.model.FormSubmissionInstanceDependencyConfigItem;
import in.dorsanex.effortplus.model.FormSubmissionInstanceStatus;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.PromotionAndDiscountFormSpecDetails;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.model.WorkFlowHistory;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

// This file is one section of the SyncResponseDao class. It holds the methods that drain pending
// sync rows table by table, and it relies on helpers that live in the other sections.
// Used here, declared in other parts:
//   private void saveSettingsMaps(Long localId, JSONObject object) throws JSONException
//   private Integer countPendingRows(String tableName)
//   public List<String> getStringColumnValues(String tableName)
//   public void markProcessed(DatabaseWrapper db, String tableName, List<Integer> ids)
//   public List<String> getJsonDataList(String tableName)
public class SyncResponseDao {
    private static SyncResponseDao instance;
    private Context context;
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";

    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private List<Long> pendingIds2 = new ArrayList<>();

    /**
     * Drains one staging table in batches of up to 1000 unprocessed rows and turns each row's JSON
     * into a filtering criteria record. It keeps looping until a query returns no rows with
     * processed = 0, so each batch must be marked processed before the next query runs.
     */
    public void drainTasks(String tableName, CustomEntityFilterDao customEntityFilterDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            // The number of pending rows is added to the shared sync counter before any row is
            // handled, so progress reports can use the total.
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                // Only rows whose processed flag is 0 are read. The limit of 1000 caps how many
                // JSON strings are held by one cursor at a time, so 2500 pending rows take three
                // passes of 1000, 1000 and 500, followed by one empty pass that ends the loop.
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                // An empty batch is the only way out of the loop. Every row that is read has to
                // end up marked processed, or the same rows come back on every pass.
                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // A row whose json_data is not valid JSON throws JSONException here. The
                    // method is then left with that batch still unmarked, and those rows stay
                    // pending for the next run.
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    CustomEntityFilteringCriteria filteringCriteria = CustomEntityFilteringCriteria.fromJson(jsonObject, context);
                    // A null result from fromJson is skipped, but its autoId is still collected
                    // below, so the row counts as processed either way.
                    if (filteringCriteria != null) customEntityFilterDao.saveFilteringCriteria(filteringCriteria);

                    autoIds.add(autoId);
                }

                // The whole batch is marked only after every row in it has been handled. A failure
                // partway through leaves the entire batch pending, including rows that were
                // already saved.
                markProcessed(db, tableName, autoIds);
                // In this method the counter grows once per batch by that batch's size, not once
                // per row as in the other drain methods.
                SyncCounter.count += cursor.getCount();
                AppUtils.notifyProgress(null, context, true);
            }
        } finally {
            // Only the last cursor assigned is closed here.
            if (cursor != null) cursor.close();
        }
    }
    /**
     * Drains staged form specs in batches of 1000. Each row is handed, with every DAO passed in,
     * to AppUtils.processFormRecord, which stores the form and its related records.
     */
    public void drainForms(String tableName, FormSpecDao formSpecDao, PageSpecStore pageSpecStore, DataSourceFormSpecDao dataSourceFormSpecDao, DataSourceRequestHeaderDao dataSourceRequestHeaderDao, DataSourceRequestParamDao dataSourceRequestParamDao, DataSourceResponseMappingDao dataSourceResponseMappingDao, WorkSpecFormSpecFollowUpDao workSpecFormSpecFollowUpDao, FieldValidationCriteriaDao fieldValidationCriteriaDao, StockFilterDao stockFilterDao, ListFilteringCriteriaDao listFilteringCriteriaDao, FormFilteringDao formFilteringDao, FormCleanUpRuleDao formCleanUpRuleDao, OfflineListUpdateDao offlineListUpdateDao, CustomEntityFilterDao customEntityFilterDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> ids = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject formJson = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);

                    // ---- Process row here ----
                    FormSpec formSpec = FormSpec.fromJson(formJson, context);
                    // This call does not check whether formSpec is null, so any null handling
                    // happens inside processFormRecord.
                    AppUtils.processFormRecord(formSpecDao, pageSpecStore, dataSourceFormSpecDao, dataSourceRequestHeaderDao, dataSourceRequestParamDao, dataSourceResponseMappingDao, formSpec, workSpecFormSpecFollowUpDao, fieldValidationCriteriaDao, stockFilterDao, listFilteringCriteriaDao, formFilteringDao, formCleanUpRuleDao, offlineListUpdateDao, customEntityFilterDao);
                    ids.add(id);
                    // The counter and the progress notification are updated once per row, so
                    // progress moves during a long batch.
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }
                markProcessed(db, tableName, ids);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains offline list update configs in batches of 1000, saving each one through
     * offlineListUpdateDao.
     */
    public void drainEntities(String tableName, OfflineListUpdateDao offlineListUpdateDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    OfflineListUpdateConfigDto offlineListUpdateConfigDto = OfflineListUpdateConfigDto.fromJson(jsonObject, context);
                    // The parsed DTO is saved without a null check.
                    offlineListUpdateDao.save(offlineListUpdateConfigDto);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains workflow specs. They are parsed as FormSpec2 and saved through workFlowSpecDao, in
     * batches of 1000.
     */
    public void drainWorkFlowSpecs(String tableName, WorkFlowSpecDao workFlowSpecDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    FormSpec2 workFlowDto = FormSpec2.fromJson(jsonObject, context);
                    // A row that parses to null is still marked processed, so it is dropped rather
                    // than retried.
                    if (workFlowDto != null) workFlowSpecDao.save(workFlowDto);
                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads every json_data value in the table as a remote key and marks the matching work action
     * assignment as deleted, using the given message and database. There is no batching and no
     * processed flag here; each key is handled once per call.
     */
    public void removeAcceptedLinks(String tableName, WorkActionAssignmentDao workActionAssignmentDao, String message, DatabaseWrapper db) {

        List<String> jsonList = getJsonDataList(tableName);
        List<Long> result = new ArrayList<>();
        // toLongList fills result in place from the JSON strings. An empty table gives an empty
        // list, and the loop below does nothing.
        AppUtils.toLongList(jsonList, result);

        for (Long key : result) {
            workActionAssignmentDao.markAssignmentDeleted(key, message, db);

            // sync counter
            SyncCounter.count += 1;
            AppUtils.notifyProgress(null, context, true);
        }

    }

    /**
     * Drains custom entity specs in batches of 1000. It saves each spec and then its settings and
     * map data, which are keyed by the spec id.
     */
    public void drainVisits(String tableName, CustomEntitySpecStore customEntitySpecStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    CustomEntitySpec visitDto = CustomEntitySpec.fromJson(jsonObject, context);
                    // The spec is saved before saveSettingsMaps runs, so the settings are written
                    // against a spec that already exists.
                    customEntitySpecStore.save(visitDto, null);

                    // update setting and map data
                    saveSettingsMaps(visitDto.getCustomEntitySpecId(), jsonObject);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains form submission instance configurations in batches of 1000, saving each parsed
     * configuration.
     */
    public void drainFormSubmissionInstanceConfigs(String tableName, FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    FormSubmissionInstanceConfiguration dto = FormSubmissionInstanceConfiguration.fromJson(jsonObject, context);
                    formSubmissionInstanceConfigDao.save(dto);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains page specs. They are parsed as TabItem and stored through pageSpecStore.savePageSpec,
     * in batches of 1000.
     */
    public void drainPageSpecs(String tableName, PageSpecStore pageSpecStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    TabItem pageSpec = TabItem.fromJson(jsonObject, context);

                    pageSpecStore.savePageSpec(pageSpec);
                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains workflow-to-form-spec mappings in batches of 1000. It also adds each mapping's entity
     * id to the caller's workFlowIdSet, so the caller can see which workflows this sync touched.
     */
    public void drainWorkFlowFormSpecMappings(String tableName, WorkFlowEntityMappingDao workFlowEntityMappingDao, Set<String> workFlowIdSet) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    WorkFlowFormSpecMapping dto = WorkFlowFormSpecMapping.fromJson(jsonObject, context);
                    if (dto != null) {
                        // The id is added to the set before the save runs, so it is in the set
                        // even if saveOrUpdate later fails. Because it is a Set, an id seen more
                        // than once is only kept once.
                        workFlowIdSet.add(dto.getMappingEntityId());
                        workFlowEntityMappingDao.saveOrUpdate(dto);
                    }

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads every json_data value as a key and deletes the matching work reassignment record
     * through the given database. employeeDao is not used in this section.
     */
    public void removeDeletedLinks(String tableName, EmployeeDao employeeDao, WorkReassignmentStore workReassignmentStore, DatabaseWrapper db) {

        List<String> jsonList = getJsonDataList(tableName);
        List<Long> result = new ArrayList<>();
        AppUtils.toLongList(jsonList, result);

        for (Long key : result) {
            workReassignmentStore.deleteByKey(key, db);

            // counter for sync
            SyncCounter.count += 1;
            AppUtils.notifyProgress(null, context, true);
        }

    }

    /**
     * Drains anniversary records in batches of 1000, saving each one through
     * anniversaryRepository.
     */
    public void drainAnniversaries(String tableName, AnniversaryRepository anniversaryRepository) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    AnniversaryDto2 dto = AnniversaryDto2.fromJson(jsonObject, context);
                    anniversaryRepository.save(dto, null);
                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains form submission dependency config items in batches of 1000, saving each parsed item.
     */
    public void drainFormSubmissionDependencies(String tableName, FormSubmissionDependencyDao formSubmissionDependencyDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    FormSubmissionInstanceDependencyConfigItem dto = FormSubmissionInstanceDependencyConfigItem.fromJson(jsonObject, context);
                    formSubmissionDependencyDao.saveItem(dto);
                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains workflow history entries in batches of 1000. A row that parses to null is skipped but
     * still marked processed.
     */
    public void drainWorkFlowHistories(String tableName, WorkFlowHistoryDao workFlowHistoryDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    WorkFlowHistory workFlowHistory = WorkFlowHistory.fromJson(jsonObject, context);
                    if (workFlowHistory != null) workFlowHistoryDao.saveWorkFlowHistory(workFlowHistory);
                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Handles remote ids of works that the server reports as deleted. For a pending invitation
     * sent by another user, a note is appended to the invitationsNotAcceptedByMe setting. A work
     * that the DAO reports as deleted is cleaned up, and if its local copy is gone, its sub-tasks
     * go as well.
     */
    public void markDeletedWorks(String tableName, WorksDao worksDao, boolean ownedBySelf, DatabaseWrapper db) {
        // update settings
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        List<String> jsonList = getJsonDataList(tableName);
        List<Long> result = new ArrayList<>();
        AppUtils.toLongList(jsonList, result);


        for (int i = 0; i < result.size(); i++) {
            Long remoteId = result.get(i);
            // localId is null when the remote work has no local copy. Both branches below check
            // for that before using it.
            Long localId = worksDao.getLocalIdFromRemote(remoteId);
            String message = "";
            // check if the invitation accepted by someone else
            if (localId != null && worksDao.isPendingInvitationFromOther(localId)) {
                // message always starts empty, so this adds nothing on the first append. It only
                // adds a comma separator if more text is ever joined onto message.
                message += TextUtils.isEmpty(message) ? "" : ",";
                message += "" + worksDao.getFieldName(localId) + " was accepted by another user ";
            }

            if (!TextUtils.isEmpty(message)) {
                // Earlier notes are kept and the new one goes on a new line. With a stored "A was
                // accepted by another user " and a new note B, the setting becomes that text, then
                // a newline, then B.
                String preMessage = !settingsStore.getStringOr("invitationsNotAcceptedByMe", "").isEmpty() ? settingsStore.getString("invitationsNotAcceptedByMe") + "\n" : "";
                settingsStore.writeSetting(db, "invitationsNotAcceptedByMe", preMessage + message, false);
            }
            // delete the record and its sub-records
            Long rId = worksDao.getRemoteIdById(localId);
            if (localId != null && worksDao.isDeleted(localId)) {
                worksDao.cleanWorkWith(localId, false, "Work is deleted from server", false, ownedBySelf, db);

                // check whether the work is gone locally
                if(!worksDao.existsLocalById(localId)) {
                    // clean up the sub-tasks
                    List<Work> subTasks = worksDao.getSubTasksByRemoteParent(rId, db);
                    if(subTasks != null && subTasks.size() > 0) {
                        for (Work subTask : subTasks) {
                            worksDao.cleanWorkWith(subTask.getLocalId(), false, "Work is deleted because parent work deleted", false, ownedBySelf, db);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole customer field configuration. Every staged JSON string is parsed first,
     * and only then is the old set deleted and the new set saved. A parse failure therefore throws
     * before anything is deleted, and the old configuration stays in place.
     */
    public void drainCustomerFieldConfigs(String tableName, CustomerFieldStore customerFieldStore) throws JSONException {

        List<String> jsonStrList = getStringColumnValues(tableName);
        // An empty or null list leaves the existing configuration untouched and sends no progress
        // notification.
        if(jsonStrList != null && jsonStrList.size() > 0) {
            List<CustomerFieldConfig2> customerFieldConfig2List = new ArrayList<>(jsonStrList.size());
            for (String jsonStr : jsonStrList) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                customerFieldConfig2List.add(CustomerFieldConfig2.fromJson(jsonObject, context));
                // The counter goes up per parsed row, before anything is saved.
                SyncCounter.count += 1;
            }
            // save the received details into tables
            if(customerFieldConfig2List.size() > 0) {
                // The old records are cleared only when at least one new config was parsed, so a
                // sync can never wipe the table without replacing it.
                customerFieldStore.deleteAll();
                for (CustomerFieldConfig2 fieldConfig : customerFieldConfig2List) {
                    customerFieldStore.save(fieldConfig);
                }
            }

            // update the progress notification
            AppUtils.notifyProgress(null, context, true);
        }

    }

    /**
     * Drains form submission instance statuses in batches of 1000, saving each one through
     * formSubmissionStatusDao.saveStatus.
     */
    public void drainFormSubmissionStatuses(String tableName, FormSubmissionStatusDao formSubmissionStatusDao) throws JSONException {
        Cursor cursor = null;

        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    FormSubmissionInstanceStatus dto = FormSubmissionInstanceStatus.fromJson(jsonObject, context);
                    formSubmissionStatusDao.saveStatus(dto);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Two databases are involved. The passed-in db is given to deleteMappingDetails, while the
     * staging table is queried and marked through dbs, which is opened here.
     */
    public void drainPromotionFormSpecDetails(DatabaseWrapper db, String tableName, PromotionFormSpecDetailDao promotionFormSpecDetailDao, PromotionFormSpecDao promotionFormSpecDao) throws JSONException {

        Cursor cursor = null;
        DatabaseWrapper dbs = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = dbs.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    PromotionAndDiscountFormSpecDetails promotionAndDiscountFormSpecDetails = PromotionAndDiscountFormSpecDetails.fromJson(jsonObject, context);
                    if(promotionAndDiscountFormSpecDetails != null) {
                        // Existing mapping details for this detail id are deleted before the
                        // detail is saved, so the saved detail does not keep mappings from an
                        // earlier sync.
                        promotionFormSpecDao.deleteMappingDetails(db, promotionAndDiscountFormSpecDetails.getPromotionAndDiscountFormSpecDetailId());
                        promotionFormSpecDetailDao.saveOrUpdate(promotionAndDiscountFormSpecDetails);
                    }

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(dbs, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Drains work-form auto-fill field mappings in batches of 1000. A null parse is skipped but
     * still marked processed.
     */
    public void drainWorkFormAutoFillMappings(String tableName, WorkFormAutoFillMappingStore workFormAutoFillMappingStore) throws JSONException {
        Cursor cursor = null;

        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    WorkFormAutoFillFieldMapping dto = WorkFormAutoFillFieldMapping.fromJson(jsonObject, context);
                    if (dto != null) workFormAutoFillMappingStore.save(dto);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * When clearPreviousRecords is true, all holidays and special working days are deleted and the
     * staging table is not read. Otherwise each staged key is deleted from both stores. A null
     * flag is treated as false.
     */
    public void clearPendingLinks(String tableName, HolidayDao holidayDao, SpecialWorkingDayRepository specialWorkingDayRepository, Boolean clearPreviousRecords) {

        if(clearPreviousRecords != null && clearPreviousRecords) {
            holidayDao.deleteAll();
            specialWorkingDayRepository.clearSpecialWorkingDays();
        } else {

            List<String> jsonList = getJsonDataList(tableName);
            List<Long> result = new ArrayList<>();
            AppUtils.toLongList(jsonList, result);

            for (Long key : result) {
                holidayDao.deleteById(key);
                // The same key is deleted from both stores, so one staged id removes a holiday and
                // a special working day that share that id.
                specialWorkingDayRepository.deleteSpecialWorkingDay(key);
            }

            // sync counter
            SyncCounter.count += result.size();
            AppUtils.notifyProgress(null, context, true);
        }
    }

    /**
     * Drains customer filter labels in batches of 1000. The stored labels are replaced by what is
     * staged.
     */
    public void drainCustomerFilterLabels(String tableName, CustomerFilterLabelDao customerFilterLabelDao) throws JSONException {
        Cursor cursor = null;

        DatabaseWrapper db = DatabaseFactory.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null,
                        null,
                        null,
                        null,
                        "1000");

                if (cursor.getCount() == 0) break;

                List<Integer> autoIds = new ArrayList<>();

                // This check is always true here, because an empty batch has already ended the
                // loop. The delete therefore runs at the start of every batch, before that batch's
                // labels are saved.
                if(cursor.getCount() > 0) {
                    // delete previous records
                    customerFilterLabelDao.deleteAll();
                }

                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    // process the record
                    CustomerFilterLabels dto = CustomerFilterLabels.fromJson(jsonObject, context);
                    // A label that parses to null is not saved but is still marked processed.
                    if(dto != null) customerFilterLabelDao.save(dto);

                    autoIds.add(autoId);

                    // counter for sync
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);

                }
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
