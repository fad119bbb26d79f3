package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.CompletedActivityAttachment;
import in.dorsanex.effortplus.model.ConfigRecord;
import in.dorsanex.effortplus.model.EnableCheckoutConfigForWorkActions;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFieldSpecExtra;
import in.dorsanex.effortplus.model.MonthPlan2;
import in.dorsanex.effortplus.model.MonthPlanDayWiseDetails;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.WorkCheckInLocationDto;
import in.dorsanex.effortplus.model.WorkExternalActionConditions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies rows staged in a sync table to local stores. Most methods read up to 1000 rows that have
 * processed = 0, apply them, mark them processed, and repeat until a query returns no rows.
 */
public class SyncResponseDao {
    private static SyncResponseDao instance;
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";
    private List<Long> cachedIds = new ArrayList<>();
    private Context context;

    public void applyPendingLocations(String syncTable, AssignedRouteStore assignedRouteStore, LocationsDao locationsDao, String dateTime, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {

            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);

            // This loop ends only because markProcessed flips each batch's rows to processed = 1.
            // A row left out of processedIds would come back in every query, and the loop would
            // never finish.
            while (true) {
                // The limit of "1000" caps each batch. For example, 2500 pending rows are read as
                // batches of 1000, 1000 and 500, and a fourth query returns 0 rows and ends the
                // method.
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    // A malformed json_data value throws JSONException out of the method. The
                    // current batch is then left unmarked and is read again on the next call.
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    RoutePlan2 routePlan2 = RoutePlan2.fromJson(object, context, true);

                    if (routePlan2 != null) {
                        routePlan2.setDirty(false);
                        // The location rows for this route are deleted only when the update
                        // reports at least one changed row. A route with no matching local row
                        // leaves its locations alone.
                        if (assignedRouteStore.updateRouteFields(routePlan2, db) > 0)
                            locationsDao.deleteByPurpose10(routePlan2.getLocalId(), db);
                    }
                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;

                    AppUtils.updateSyncProgress(null, context, true);
                }

                // No transaction wraps this method. The route updates from a batch are kept even
                // if the method fails before the batch is marked.
                markProcessed(readableDb, syncTable, processedIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Saves each staged FormFieldSpecExtra row. Each batch runs inside one transaction on db.
     */
    public void applyPendingEntities(String syncTable, FormFieldSpecExtraDao entityDao, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                // The transaction covers one batch. If a row throws, the finally block ends it
                // without setSuccessful, so that batch's saves on db are rolled back.
                db.beginTransaction();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);

                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    FormFieldSpecExtra formFieldSpecExtra = FormFieldSpecExtra.fromJson(object, context);
                    if (formFieldSpecExtra != null) {
                        entityDao.save(formFieldSpecExtra);
                    }

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(readableDb, syncTable, processedIds);

                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // This runs only when an exception left a batch's transaction open. After a normal
            // batch, endTransaction has already been called.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }


    }


    /**
     * Saves staged entity records. It marks an entity as having expired links when its spec has
     * them.
     */
    public void applyPendingEntitiesWithUpdates(String syncTable, EntityDao entityDao, DatabaseWrapper db, String dateTime, EntityFieldDao entityFieldDao, EntitySectionFieldDao2 entitySectionFieldDao, List<AssignmentRecord> recordList, List<EntitySectionField> sectionFieldList, HashMap<Long, Long> sectionHashMap) throws JSONException {
        //get sync table data
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                db.beginTransaction();

                // The check result is cached across consecutive rows with the same spec id. Rows
                // sorted by spec id therefore need one check per group. If the first row's spec id
                // equals 0, no check runs and hasExpiredLinks keeps its starting value of true.
                Long oldEntityId = 0L;
                boolean hasExpiredLinks = true;
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    // Rows are saved even when their JSON parses to a record, because entityRecord
                    // is used without a null test. A null result from fromJson would throw here.
                    EntityRecord entityRecord = EntityRecord.fromJson(object, context, sectionHashMap, entityDao);

                    // re-check only when the id changes from the previous row
                    if (!AppUtils.areEqual(oldEntityId, entityRecord.getSpecId())) {
                        hasExpiredLinks = entityDao.checkExpiredLinks(entityRecord.getSpecId(), db);
                        oldEntityId = entityRecord.getSpecId();
                    }

                    if (hasExpiredLinks)
                        entityRecord.setExpiredLinks(true);
                    entityDao.saveEntity(entityRecord, db, dateTime);

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(readableDb, syncTable, processedIds);

                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Same as applyPendingEntitiesWithUpdates. It also writes event logs of the stored entity
     * before it is overwritten, whenever a remote sync time is set.
     */
    public void applyPendingEntitiesWithSyncLog(String syncTable, EntityDao entityDao, DatabaseWrapper db, String dateTime, EntityFieldDao entityFieldDao, EntitySectionFieldDao2 entitySectionFieldDao, List<AssignmentRecord> recordList, List<EntitySectionField> sectionFieldList, HashMap<Long, Long> sectionHashMap) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        SettingsStore settings = SettingsStore.getInstance(context);
        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                db.beginTransaction();
                // The spec-id cache works as in applyPendingEntitiesWithUpdates. A first row with
                // spec id 0 skips the check and keeps the starting value of true.
                Long oldEntityId = 0L;
                boolean hasExpiredLinks = true;
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);
                    EntityRecord entityRecord = EntityRecord.fromJson(object, context, sectionHashMap, entityDao);


                    // re-check only when the id changes from the previous row
                    if (!AppUtils.areEqual(oldEntityId, entityRecord.getSpecId())) {
                        hasExpiredLinks = entityDao.checkExpiredLinks(entityRecord.getSpecId(), db);
                        oldEntityId = entityRecord.getSpecId();
                    }

                    if (hasExpiredLinks)
                        entityRecord.setExpiredLinks(true);

                    // log the entity state before it is overwritten
                    if (!TextUtils.isEmpty(settings.getStringOr("remoteSyncTime", ""))) {
                        // This writes the setting through db, so the write is part of the batch
                        // transaction and is rolled back with it.
                        settings.writeSetting(db, "dbLoggingEnabled", String.valueOf(true), false);
                        EffortApplication.logEvent("SyncStartTime", settings.getString("sqlSyncStartTime"));
                        EffortApplication.logEvent("OldEntity", "" + entityDao.findByRemoteId(entityRecord.getRemoteId()));
                        // Old entity fields are logged only when the remote id already has a local
                        // row. New entities log only the record itself.
                        Long entityID = entityDao.findLocalId(entityRecord.getRemoteId(), db);
                        if (entityID != null) {
                            EffortApplication.logEvent("OldEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(entityID));
                        }
                        EffortApplication.logEvent("EntityBeforeUpdation", "" + entityRecord.toString());
                    }

                    entityDao.saveEntity(entityRecord, db, dateTime);

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(readableDb, syncTable, processedIds);

                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Replaces the stored checkout configurations with the staged ones.
     */
    public void applyPendingSchedules(String syncTable, CheckoutConfigurationDao checkoutConfigurationDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                // The existing configurations are cleared before the batch's rows are saved. This
                // happens for every non-empty batch, not only the first.
                if (cursor.getCount() > 0) {
                    checkoutConfigurationDao.deleteAll();
                }

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    EnableCheckoutConfigForWorkActions checkoutConfigForWorkActions = EnableCheckoutConfigForWorkActions.fromJson(object, context);
                    if (checkoutConfigForWorkActions != null) {
                        checkoutConfigurationDao.saveCheckoutConfiguration(checkoutConfigForWorkActions);
                    }

                    processedIds.add(rowId);
                }

                markProcessed(readableDb, syncTable, processedIds);

                // The counter is advanced once per batch by the batch size. For example, a batch
                // of 1000 rows adds 1000, where the other methods add 1 for each row.
                SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves each staged check-in or check-out location with the given dateTime. There is no null
     * test, so every parsed row is passed to save.
     */
    public void applyPendingItems(String syncTable, CheckInOutLocationDao checkInOutLocationDao, LocationsDao locationsDao, String dateTime) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);

                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    WorkCheckInLocationDto workCheckInLocationDto = WorkCheckInLocationDto.fromJson(object, context);


                    checkInOutLocationDao.save(workCheckInLocationDto, dateTime);
                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(readableDb, syncTable, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Applies the form fields staged for one form, and logs each row's JSON before parsing it. It
     * does not update the progress display.
     */
    public void applyPendingFormFieldsLogged(String syncTable, List<Long> processedItems, UserDao userDao, EmployeeDao employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long localFormId) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        formIdColumn + " = " + localFormId + " AND " + processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                // The employee id is looked up once per batch and shared by every row in it.
                Long remoteEmployeeId = employeeDao.findIdByRemoteId(db, localFormId);

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    EffortApplication.log("FormField json from server,formId" + localFormId,object.toString());
                    int rowId = cursor.getInt(1);

                    FormField formField = FormField.fromJson(object, context, remoteEmployeeId);

                    // A field is saved when it has a local form id or when the employee id
                    // resolved. Otherwise it is not saved, but it is still marked processed and
                    // counted.
                    if (formField.getLocalFormId() != null) {
                        userDao.upsertField(db, formField);
                    } else if (remoteEmployeeId != null) {
                        userDao.upsertField(db, formField);
                    }

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;

                }

                markProcessed(readableDb, syncTable, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as applyPendingFormFieldsLogged, without logging each row's JSON.
     */
    public void applyPendingFormFields(String syncTable, List<Long> processedItems, UserDao userDao, EmployeeDao employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long localFormId) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        formIdColumn + " = " + localFormId + " AND " + processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                Long remoteEmployeeId = employeeDao.findIdByRemoteId(db, localFormId);

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    FormField formField = FormField.fromJson(object, context, remoteEmployeeId);

                    // Uses the same save rule as the logged variant. Unsaved fields are still
                    // marked processed.
                    if (formField.getLocalFormId() != null) {
                        userDao.upsertField(db, formField);
                    } else if (remoteEmployeeId != null) {
                        userDao.upsertField(db, formField);
                    }

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;

                }

                markProcessed(readableDb, syncTable, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Deletes the local works whose remote ids appear in the sync table. Remote ids with no local
     * work are skipped.
     */
    public void deleteInactiveInvitations(String syncTable, WorksDao worksDao, boolean triggerSyncToServer, DatabaseWrapper db) {
        List<String> pendingData = getJsonDataList(syncTable);
        List<Long> remoteIds = new ArrayList<>();

        AppUtils.parseRemoteIds(pendingData, remoteIds);

        //delete matching local works
        for (int i = 0; i < remoteIds.size(); i++) {
            Long localWorkId = worksDao.findLocalIdByRemoteId(remoteIds.get(i));

            // The boolean arguments pass triggerSyncToServer through. The other flags are fixed.
            if (localWorkId != null)
                worksDao.deleteWork(localWorkId, false, "Inactive work invitation deleted", false, triggerSyncToServer, db);
        }

    }

    /**
     * Saves each staged completed-activity attachment. Rows that parse to null are skipped but
     * still marked and counted.
     */
    public void applyPendingAttachments(String syncTable, CompletedActivityDao completedActivityDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    CompletedActivityAttachment completedActivityAttachment = CompletedActivityAttachment.fromJson(object, context);
                    if (completedActivityAttachment != null) {
                        completedActivityDao.save(completedActivityAttachment);
                    }

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(readableDb, syncTable, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Saves each staged work action condition.
     */
    public void applyPendingJobs(String syncTable, WorkActionConditionDao workActionConditionDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {

            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);

            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    WorkExternalActionConditions workExternalActionConditions = WorkExternalActionConditions.fromJson(object, context);

                    if (workExternalActionConditions != null) {
                        // only the first row of each batch triggers this call
                        if (cursor.getPosition() == 0) {
                            workActionConditionDao.countByActionSpecId(workExternalActionConditions.getActionSpecId());
                        }
                        workActionConditionDao.save(workExternalActionConditions);
                    }

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(readableDb, syncTable, processedIds);


            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Deletes the local jobs whose remote ids appear in the sync table. It counts every parsed id,
     * whether or not a local job matched.
     */
    public void deleteServerJobs(String syncTable, JobsDao
            jobsDao) {
        List<String> pendingData = getJsonDataList(syncTable);
        List<Long> remoteIds = new ArrayList<>();

        AppUtils.parseRemoteIds(pendingData, remoteIds);

        //delete matching local jobs
        for (int i = 0; i < remoteIds.size(); i++) {
            Long visitId = jobsDao.findLocalIdByRemoteId(remoteIds.get(i));

            if (visitId != null)
                jobsDao.deleteJob(visitId, "Deleting job in server side");
        }
        SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + remoteIds.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

    /**
     * Saves each staged month plan and the day-wise details nested inside it.
     */
    public void applyPendingMonthPlans(String syncTable, MonthPlanDao monthPlanDao, MonthPlanDayDetailStore monthPlanDayDetailStore) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {

            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);

            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    MonthPlan2 monthPlan2 = MonthPlan2.fromJson(object, context);


                    if (null != monthPlan2) {
                        monthPlanDao.savePlan(monthPlan2);
                        // day-wise details are nested in the plan's JSON
                        JSONArray monthPlanDayWiseDetailsArray = AppUtils.getJsonArray(object, "monthPlanDayWiseDetailsList");
                        for (int i = 0; i < monthPlanDayWiseDetailsArray.length(); i++) {
                            MonthPlanDayWiseDetails monthPlanDayWiseDetails = MonthPlanDayWiseDetails.fromJson(
                                    monthPlanDayWiseDetailsArray.getJSONObject(i), context);

                            monthPlanDayDetailStore.save(monthPlanDayWiseDetails);
                        }
                    }
                    processedIds.add(rowId);
                }
                markProcessed(readableDb, syncTable, processedIds);
                // Progress is advanced by the batch size after the batch is marked, not once per
                // row.
                SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Saves each staged config record and advances progress once per batch by the batch size.
     */
    public void applyPendingConfigRecords(String syncTable, ConfigRecordDao configRecordDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    ConfigRecord configRecord = ConfigRecord.fromJson(object, context);
                    if (configRecord != null) {
                        configRecordDao.save(configRecord);
                    }

                    processedIds.add(rowId);
                }

                markProcessed(readableDb, syncTable, processedIds);

                SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }




    /**
     * Applies every staged form field for the given form id in a single pass. It does not filter
     * on the processed flag, use batches, mark rows or update counters. Calling it again applies
     * the same rows again.
     */
    public void applyFormFieldsForForm(String syncTable, List<Long> processedItems, UserDao userDao, EmployeeDao employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long id) throws JSONException {
        // This reads through DatabaseFactory.createDatabase, while the batch methods read through
        // DatabaseFactory2.
        DatabaseWrapper readableDb = DatabaseFactory.createDatabase(context);

        Cursor cursor = null;
        try {


            cursor = readableDb.queryAll(syncTable,
                    new String[]{jsonDataColumn},
                    formIdColumn + " = " + id,
                    null, null, null, null);

            Long remoteEmployeeId = employeeDao.findIdByRemoteId(db, id);


            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject object = new JSONObject(json);

                FormField formField = FormField.fromJson(object, context, remoteEmployeeId);

                // Uses the same save rule as the batch variants. A field is saved when it has a
                // local form id or when the employee id resolved.
                if (formField.getLocalFormId() != null) {
                    userDao.upsertField(db, formField);
                } else if (remoteEmployeeId != null) {
                    userDao.upsertField(db, formField) ;
                }

            }


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Deletes the visit invitations whose ids appear in the staged JSON. The whole table is read
     * at once, without batches.
     */
    public void deleteVisitInvitations(String syncTable, InvitationDao invitationDao, DatabaseWrapper db) throws JSONException {
        List<String> pendingData = getJsonDataList(syncTable);

        //delete visit invitations table entries
        for (int i = 0; i < pendingData.size(); i++) {
            String jsonData = pendingData.get(i);
            // Empty entries are skipped but still counted below. A non-empty entry with no
            // "visitInvitationId" key makes getLong throw JSONException and stops the loop partway
            // through.
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject json = new JSONObject(jsonData);
                long invitationId = json.getLong("visitInvitationId");

                invitationDao.deleteByIdWith(invitationId, db);
            }
        }

        SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + pendingData.size();
        AppUtils.updateSyncProgress(null, context, true);

    }

    /**
     * Saves each staged cleanup event. There is no null test, so every parsed row is passed to
     * save.
     */
    public void applyPendingMasters(String syncTable, CleanUpEventDao cleanupDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                cursor = readableDb.query(syncTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");

                if (cursor.getCount() == 0) {
                    return;
                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject object = new JSONObject(json);
                    int rowId = cursor.getInt(1);

                    CleanUpEventDto cleanUpEventDto = CleanUpEventDto.fromJson(object, context);
                    cleanupDao.save(cleanUpEventDto);

                    processedIds.add(rowId);
                    SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(readableDb, syncTable, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
