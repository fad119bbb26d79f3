package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.ActivityFormMappingDto;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldBasedAutoSectionInstance;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFieldSpec;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies staged sync responses to local tables. Each staging table holds one JSON document per
 * row in json_data, keyed by autoId. Batched readers select rows whose processed flag is 0 and
 * mark them processed after each batch, so a rerun resumes where the last one stopped.
 */
public class SyncResponseDao {

    private static String jsonDataColumn = "json_data";
    private static String autoIdColumn = "autoId";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static SyncResponseDao instance;
    private Context context;

    private List<Long> pendingIds2 = new ArrayList<>();

    /**
     * The stored items replace all working hours. With no stored items the method returns before
     * deleteAll, so the existing working hours are left as they are.
     */
    public void replayStoredItems(String tableName, WorkingHoursDao workingHoursDao, Context context) throws ParseException, JSONException {

        List<String> items = getJsonDataList(tableName);

        if (items == null || items.size() <= 0) return;

        int recordCount = items.size();

        // Clearing happens only after at least one item is known to exist, so an empty response
        // never wipes the table.
        workingHoursDao.deleteAll();

        for (String item : items) {
            AppUtils.saveWorkingHours(item, workingHoursDao, context);
        }

        // Progress grows by the number of items read, e.g. 12 stored rows add 12.
        SyncCounter.syncedCount = SyncCounter.syncedCount + recordCount;
        AppUtils.updateSyncProgress(null, context, true);
    }

    /**
     * Saves entity section fields for one entity. Rows are filtered by entityId as well as the
     * processed flag, so other entities' rows stay pending for their own calls.
     */
    public void processEntityRows(String tableName, EntitySectionFieldDao2 entitySectionFieldDao, DatabaseWrapper transactionDatabase, EntityDao entityDao, Long entityId, List<EntitySectionField> entitySectionFieldList) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            // Rows are read in batches of 1000; markProcessed keeps them out of the next batch
            while (true) {


                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        entityIdColumn + " = " + entityId + " AND " + processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                EntitySectionField entitySectionField = null;
                int autoId;
                // The form id is looked up once per batch and passed to fromJson, so each row can
                // fall back to it.
                Long localFormId = entityDao.getLocalFormId(entityId, transactionDatabase);
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));

                    autoId = recordCursor.getInt(1);

                    entitySectionField = EntitySectionField.fromJson(jsonObject, context, localFormId);

                    // A field is saved when its JSON gives a form id, or else when the entity has
                    // a local form id. When neither exists the field is dropped, but the row is
                    // still marked processed below.
                    if (entitySectionField.getFormId() != null) {
                        entitySectionFieldDao.saveField(entitySectionField, transactionDatabase, entitySectionFieldList);
                    }
                    else if (localFormId != null) {
                        entitySectionFieldDao.saveField(entitySectionField, transactionDatabase, entitySectionFieldList);
                    }

                    // Every read row is recorded, saved or not. The processed filter then keeps
                    // dropped rows from being fetched again, so the outer loop ends.
                    successfulAutoIds.add(autoId);

                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);

                }

                // This must run before the next query. Without it the same 1000 rows would come
                // back and the loop would never end.
                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    /**
     * Saves activity-to-form mappings. Rows whose JSON yields no mapping are skipped but still
     * marked processed.
     */
    public void processUnprocessedRows(String tableName, FormSpecActivityDao formSpecActivityDao) throws JSONException {
        Cursor recordCursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;
            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                ActivityFormMappingDto activityFormMappingDto = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    activityFormMappingDto = ActivityFormMappingDto.fromJson(jsonObject, context);
                    if (activityFormMappingDto != null) {
                        formSpecActivityDao.saveMappedActivity(activityFormMappingDto);
                    }
                    successfulAutoIds.add(autoId);
                }
                markProcessed(db, tableName, successfulAutoIds);
                SyncCounter.syncedCount = SyncCounter.syncedCount + recordCursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    //formfieldspec

    public void applyTaskRecords(String tableName, UserDefinedCustomerFieldsDao userDefinedCustomerFieldsDao) throws JSONException {
        List<String> items = getStringColumnValues(tableName);

        FormFieldSpec formFieldSpec;
        JSONObject jsonObject = null;

        if (items == null || items.size() <= 0) return;

        List<FormFieldSpec> formFieldSpecs = new ArrayList<>(items.size());
        for (String item : items) {
            jsonObject = new JSONObject(item);
            formFieldSpec = FormFieldSpec.fromJson(jsonObject, context);
            formFieldSpecs.add(formFieldSpec);
            SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
        }

        if (formFieldSpecs.size() > 0) {
            // Existing customer field specs are removed first, so the saved set is exactly the
            // parsed response.
            userDefinedCustomerFieldsDao.deleteAll();
            for (FormFieldSpec fieldSpec : formFieldSpecs) {
                userDefinedCustomerFieldsDao.save(fieldSpec);
            }
        }
        AppUtils.updateSyncProgress(null, context, true);
    }

    //work
    public void applyWorkRecords(String tableName, WorksDao worksDao, String filterKey, WorkSharingMappingDao workSharingMappingDao, SyncModules syncModules, Set<Long> workLocalIds) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);


        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);

        Long workSpecId;

        // Caches spec existence per spec id across all batches, so the repository is asked once
        // per distinct spec. For example, 3000 works over 2 specs cost 2 lookups.
        Map<Long, Boolean> workSpecExistenceMap = new HashMap<>();
        Boolean workSpecExist;

        List<Work> localWorkList = new ArrayList<>();
        // Works the device created or modified locally in this sync are collected here. A server
        // copy may overwrite them even when the stored row is dirty.
        if (syncModules != null) {
            localWorkList.addAll(syncModules.getNewWorks());
            localWorkList.addAll(syncModules.getModifiedWorks());
        }

        DatabaseWrapper transactionDatabase = DatabaseManager.getInstance(context).getSharedDatabase();

        if (AppUtils.isTransactionEnabled()) {
            transactionDatabase.beginTransaction();
        }

        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;
            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                Work work = null;
                Work localWork = null;
                String key;
                String body;
                // This counter is reset for each batch, so pending invitations are handled at most
                // once per batch.
                int countUnprocessInvitationState = 0;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    work = Work.fromJson(jsonObject, context, true);

                    if (work != null) {
                        // Every work read from the response is flagged as assigned before it is
                        // saved.
                        work.setWorkAssigned(true);

                        workSpecId = work.getWorkSpecId();

                        workSpecExist = workSpecExistenceMap.get(workSpecId);
                        if (workSpecExist == null) {
                            workSpecExist = workSpecRepository.exists(workSpecId);
                            workSpecExistenceMap.put(workSpecId, workSpecExist);
                        }
                        // Works of unknown specs are not saved. Their rows are still marked
                        // processed.
                        if (workSpecExist) {
                            localWork = worksDao.getWork(work.getLocalId());
                            // Local works and works without unsaved local changes are overwritten
                            if (AppUtils.containsWork(localWorkList, work.getLocalId()) || (localWork == null || !localWork.getDirty())) {

                                // For specs with online search, the work is stored as a downloaded
                                // local copy rather than an online-only work.
                                if (workSpecRepository.getWorkSpec(workSpecId).isOnlineSearchEnabled()) {
                                    work.setOnlineWork(false);
                                    work.setWorkDownloadedFromOnlineSearch(true);
                                }

                                // A result above 0 means rows were written. Only then are sharing
                                // mappings cleared and reminders scheduled.
                                int saveWorkResult = worksDao.saveWork(transactionDatabase, work, filterKey, true);

                                if (work.getWorkSharingEnabled()) {
                                    worksDao.updateRelevance(transactionDatabase, workSpecRepository, work.getWorkSpecId(), work);
                                }

                                if (saveWorkResult > 0) {
                                    workLocalIds.add(work.getLocalWorkId());

                                    // Sharing mappings stored for this remote work are removed
                                    // after a successful save.
                                    workSharingMappingDao.deleteByRemoteWorkId(transactionDatabase, work.getRemoteId());

                                    UserDao userDao = UserDao.getInstance(context);
                                    // Reminders are scheduled for each reminder field of the
                                    // work's form that has a formatted value. The field's remote
                                    // value is the key and the formatted value is the body.
                                    ArrayList<Long> remindMeFormFieldIds = userDao.queryReminderFieldIds(transactionDatabase, work.getLocalFormId());
                                    if (remindMeFormFieldIds != null) {
                                        for (Long remindMeFormFiledId : remindMeFormFieldIds) {
                                            FormField formField = userDao.getFieldById(remindMeFormFiledId);
                                            String remindMeFieldValue = userDao.formatFieldValue(formField);
                                            if (remindMeFieldValue != null) {
                                                key = formField.getRemoteValue();
                                                body = remindMeFieldValue;

                                                AppUtils.scheduleReminder(context, key, body, work.getLocalWorkId(), work.getWorkSpecId());
                                            }
                                        }
                                    }
                                }

                                // Only invitation state 1 is counted. A null state is skipped
                                // before unboxing.
                                if (work.getInvitationState() != null && work.getInvitationState() == 1) {
                                    countUnprocessInvitationState++;
                                }
                            }

                        }
                    }
                    // Added for skipped works too, so unknown specs or null parses do not keep the
                    // batch loop running.
                    successfulAutoIds.add(autoId);
                }

                markProcessed(db, tableName, successfulAutoIds);

                SyncCounter.syncedCount = SyncCounter.syncedCount + recordCursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);

                // Handled after the batch is marked processed, and only when the batch held at
                // least one state-1 invitation.
                if(countUnprocessInvitationState > 0){
                    AppUtils.handlePendingInvitations(EffortApplication.getInstance().getApplicationContext());
                }
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
            if (AppUtils.isTransactionEnabled()) {
                transactionDatabase.setTransactionSuccessful();
                transactionDatabase.endTransaction();
            }
        }
    }

    //sectionspec2
    public void applyCategoryRecords(String tableName, EntitySectionSpecDao entitySectionSpecDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                SectionSpec2 sectionSpec2 = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    sectionSpec2 = SectionSpec2.fromJson(jsonObject, context);
                    entitySectionSpecDao.save(sectionSpec2);
                    successfulAutoIds.add(autoId);
                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);

                }

                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }


    /**
     * Keeps only the articles whose ids appear in the response. When no id is parsed, every
     * article is deleted.
     */
    public void acknowledgeIds(String tableName, ArticleDao articleDao, DatabaseWrapper db) {
        List<String> items = getJsonDataList(tableName);
        List<Long> serverIds = new ArrayList<>();
        AppUtils.parseIds(items, serverIds);
        if (serverIds.size() > 0) {
            // Ids are joined as a comma list, e.g. [4, 9] becomes "4,9".
            String ids = TextUtils.join(",", serverIds);
            if (!TextUtils.isEmpty(ids)){
                articleDao.deleteNotIn(ids, db);
            }

        } else {
            articleDao.deleteAll(db);
        }
        // Progress counts parsed ids, not stored rows.
        SyncCounter.syncedCount = SyncCounter.syncedCount + serverIds.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

    /**
     * Saves visibility criteria, one per row, with progress updated after each row.
     */
    public void applyRecordBatch(String tableName, VisibilityCriteriaStore visibilityCriteriaStore) throws JSONException {
        Cursor recordCursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;
            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                VisibilityCriteria visibilityCriteria = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    visibilityCriteria = VisibilityCriteria.fromJson(jsonObject, context);
                    visibilityCriteriaStore.save(visibilityCriteria);
                    successfulAutoIds.add(autoId);
                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);

                }

                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }



    /**
     * Reads every row of the table, without the processed filter or batching, and saves each
     * parsed work. Works are saved with no filter key.
     */
    public void markRelevantWorks(String tableName, WorksDao worksDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        DatabaseWrapper transactionDatabase = DatabaseManager.getInstance(context).getSharedDatabase();

        Work workToInsert = null;
        // The set grows with each saved work and is passed whole to the flag update after every
        // work. The flags are therefore recomputed for all works seen so far, not only the newest
        // one.
        Set<Long> relevantWorks = new HashSet<>();

        SyncCounter syncCounter = new SyncCounter(context);
        try {
            recordCursor = db.query(tableName,
                    new String[]{
                            jsonDataColumn
                    },
                    null,
                    null,
                    null,
                    null,
                    null
            );
            while (recordCursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject(recordCursor.getString(0));
                workToInsert = Work.fromJson(jsonObject, context, true);

                if(workToInsert != null) {
                    worksDao.saveWork(transactionDatabase, workToInsert, null, true);
                    relevantWorks.add(workToInsert.getLocalWorkId());
                    if(syncCounter.updateActionableAndRelevantFlags(relevantWorks)) {
                        Log.d("SyncResponseDao", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
                    }
                }
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    //entityspec
    public void applyLinkRecords(String tableName, EntitySpecDao entitySpecDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                EntitySpec entitySpec = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    entitySpec = EntitySpec.fromJson(jsonObject, context);
                    entitySpecDao.save(entitySpec);
                    successfulAutoIds.add(autoId);
                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    //mappedcustomentity
    public void applyIdMappings(String tableName, MappedCustomEntityDao mappedCustomEntityDao) throws JSONException {
        List<String> items = getJsonDataList(tableName);
        if (items != null && items.size() > 0) {
            JSONObject jsonObject = null;
            JSONArray employeeIdsJSONArray = null;
            Long entityId = null;
            Iterator<String> jsonObjectIterator;
            String key;
            for (String item : items) {
                jsonObject = new JSONObject(item);
                jsonObjectIterator = jsonObject.keys();
                // Each key is an entity id mapped to an array of employee ids
                while (jsonObjectIterator.hasNext()) {
                    key = jsonObjectIterator.next().toString();
                    // A key that is not a decimal long throws NumberFormatException, which is not
                    // a JSONException.
                    entityId = Long.parseLong(key);
                    employeeIdsJSONArray = jsonObject.getJSONArray(key);
                    if (employeeIdsJSONArray != null) {
                        for (int i = 0; i < employeeIdsJSONArray.length(); i++) {
                            // optLong gives 0 for an entry that is not a number, so such entries
                            // are saved as employee 0.
                            mappedCustomEntityDao.saveMapping(employeeIdsJSONArray.optLong(i), entityId);
                        }
                    }
                }
            }
        }
        SyncCounter.syncedCount = SyncCounter.syncedCount + items.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

    //ShowWorkSpected and hideWorkspecid
    public void applyBooleanFlags(String tableName, WorkSpecRepository workSpecRepository, DatabaseWrapper transactionDatabase) throws JSONException {
        Cursor recordCursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            recordCursor = db.query(tableName,
                    new String[]{
                            jsonDataColumn
                    },
                    null,
                    null,
                    null,
                    null,
                    null
            );

            JSONObject jsonObject = null;
            Iterator<String> jsonObjectIterator;
            List<Long> showWorkSpecIds = new ArrayList<>();
            List<Long> hideWorkSpecIds = new ArrayList<>();
            String key;
            boolean addToShow;
            while (recordCursor.moveToNext()) {
                jsonObject = new JSONObject(recordCursor.getString(0));
                jsonObjectIterator = jsonObject.keys();

                while (jsonObjectIterator.hasNext()) {
                    key = jsonObjectIterator.next().toString();
                    long workSpecId = Long.parseLong(key);
                    // getBoolean throws JSONException when a value is not a boolean or a boolean
                    // string.
                    addToShow = jsonObject.getBoolean(key);
                    if (addToShow)
                        showWorkSpecIds.add(workSpecId);
                    else hideWorkSpecIds.add(workSpecId);
                }
            }
            // Progress counts stored rows, not the ids they contain.
            SyncCounter.syncedCount = SyncCounter.syncedCount + recordCursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);

            // Show runs before hide. An id that is true in one row and false in another ends up in
            // both lists and is hidden last.
            workSpecRepository.showWorkSpecs(showWorkSpecIds, transactionDatabase);
            workSpecRepository.hideWorkSpecs(hideWorkSpecIds, transactionDatabase);

        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    //EmployeeDao and EntityFieldDao

    public void applyStatusRecords(String tableName, EmployeeDao employeeDao, EntityFieldDao entityFieldDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        EmployeeGroupDao.getInstance(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                Employee employeeToInsert = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    employeeToInsert = Employee.fromJson(jsonObject, context);

                    employeeDao.save(employeeToInsert);

                    // Updating entity field values that has changed
                    List<Long> entityIds = entityFieldDao.findEntityIdsByRemoteValue(String.valueOf(employeeToInsert.getEmployeeId()));
                    if (entityIds != null && entityIds.size() > 0) {
                        for (Long entityId : entityIds) {
                            entityFieldDao.updateLocalValue(entityId, String.valueOf(employeeToInsert.getDisplayName()));
                        }
                    }
                    successfulAutoIds.add(autoId);
                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;

                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    /**
     * All items are passed to processFormSpecs at once, and progress grows by the item count.
     */
    public void applyFormRecords(String tableName, FormSpecDao formSpecDao, SpecialWorkingDayRepository specialWorkingDayRepository) throws ParseException, JSONException {
        List<String> items = getJsonDataList(tableName);
        AppUtils.processFormSpecs(items, formSpecDao, specialWorkingDayRepository, context);

        SyncCounter.syncedCount = SyncCounter.syncedCount + items.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

    //flagged

    public void applyFlaggedIds(String tableName, EntityDao entityDao, boolean shouldFlag, DatabaseWrapper transactionDatabase) {
        List<Long> flaggedIds = new ArrayList<>();
        List<String> items = getJsonDataList(tableName);

        AppUtils.parseIds(items, flaggedIds);
        if (shouldFlag)
            entityDao.flagEntities(flaggedIds, transactionDatabase);
        else entityDao.unflagEntities(flaggedIds, transactionDatabase);

        // Progress counts parsed ids, e.g. 5 ids add 5.
        SyncCounter.syncedCount = SyncCounter.syncedCount + flaggedIds.size();

        AppUtils.updateSyncProgress(null, context, true);
    }
    //assignments

    public void applyAssignments(String tableName, WorkActionLinkDao workActionLinkDao, String filterKey, Set<Long> workLocalIds) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);

        DatabaseWrapper transactionDatabase = DatabaseManager.getInstance(context).getSharedDatabase();

        if (AppUtils.isTransactionEnabled()) {
            transactionDatabase.beginTransaction();
        }

        Long workSpecId;

        // Spec existence is cached per spec id for the whole call, as in applyWorkRecords.
        Map<Long,Boolean> workSpecExistenceMap = new HashMap<>();
        Boolean workSpecExist;

        WorkActionAssignment workActionAssignment;

        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));

                    autoId = recordCursor.getInt(1);

                    workActionAssignment = WorkActionAssignment.fromJson(jsonObject, context);

                    if (workActionAssignment != null) {
                        workSpecId = workActionAssignment.getWorkSpecId();

                        workSpecExist = workSpecExistenceMap.get(workSpecId);
                        if(workSpecExist == null){
                            workSpecExist = workSpecRepository.exists(workSpecId);
                            workSpecExistenceMap.put(workSpecId, workSpecExist);
                        }
                        if (workSpecExist) {
                            workActionLinkDao.saveAssignmentTo(transactionDatabase, workActionAssignment, filterKey);
                            workLocalIds.add(workActionAssignment.getWorkId());
                        }
                    }

                    // Added even when the assignment is null or its spec is unknown, so the row
                    // leaves the pending set.
                    successfulAutoIds.add(autoId);
                }

                markProcessed(db, tableName, successfulAutoIds);
                SyncCounter.syncedCount = SyncCounter.syncedCount + recordCursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
            if (AppUtils.isTransactionEnabled()) {
                transactionDatabase.setTransactionSuccessful();
                transactionDatabase.endTransaction();
            }
        }
    }

    //auto mapping

    public void applyCommentRecords(String tableName, AutoFillMappingStore autoFillMappingStore) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                JobFormAutoFillFieldMapping jobFormAutoFillFieldMapping = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);
                    jobFormAutoFillFieldMapping = JobFormAutoFillFieldMapping.fromJson(jsonObject, context);
                    if (jobFormAutoFillFieldMapping != null) {
                        autoFillMappingStore.save(jobFormAutoFillFieldMapping);
                    }
                    successfulAutoIds.add(autoId);
                    SyncCounter.syncedCount = SyncCounter.syncedCount + 1;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(db, tableName, successfulAutoIds);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    //fieldbasedautosection
    public void applyLocationRecords(String tableName, FieldBasedSectionDao fieldBasedSectionDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                recordCursor = db.query(tableName,
                        new String[]{
                                jsonDataColumn,
                                autoIdColumn
                        },
                        processedColumn + " = " + 0,
                        null,
                        null,
                        null,
                        null,
                        "1000"
                );

                if (recordCursor.getCount() == 0) {
                    break;
                }
                List<Integer> successfulAutoIds = new ArrayList<>();
                JSONObject jsonObject = null;
                int autoId;
                FieldBasedAutoSectionInstance fieldBasedAutoSectionInstances = null;
                while (recordCursor.moveToNext()) {
                    jsonObject = new JSONObject(recordCursor.getString(0));
                    autoId = recordCursor.getInt(1);

                    fieldBasedAutoSectionInstances = FieldBasedAutoSectionInstance.fromJson(jsonObject, context);
                    if (fieldBasedAutoSectionInstances != null) {
                        fieldBasedSectionDao.save(fieldBasedAutoSectionInstances);
                    }
                    successfulAutoIds.add(autoId);
                }

                markProcessed(db, tableName, successfulAutoIds);
                // Progress grows by the batch size, e.g. a full batch adds 1000.
                SyncCounter.syncedCount = SyncCounter.syncedCount + recordCursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }
}
