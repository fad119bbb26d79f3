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
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.EmployeeGroup;
import in.dorsanex.effortplus.model.EmployeeSignInReason;
import in.dorsanex.effortplus.model.EmployeeSignInTerritoriesMappingDto;
import in.dorsanex.effortplus.model.Invitation;
import in.dorsanex.effortplus.model.JobDto;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.model.TerritoriesMapping;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecToolRequestParamConditionDto;
import in.dorsanex.effortplus.model.WorkSpecToolRequestParamsDto;
import in.dorsanex.effortplus.model.WorkSpecToolResponseAutoCopyConfigurationDto;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns staged server rows (a JSON blob in json_data plus an autoId) into local records, adding to
 * the shared SyncCounter.syncProgress as it goes.
 */
public class SyncResponseDao {


    /**
     * The static instance field is never assigned in the methods shown, and context is used by
     * every fromJson call and database open.
     */
    private static SyncResponseDao instance;
    private Context context;
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";
    /**
     * pendingIds2 is never read or written in the methods shown.
     */
    private List<Long> pendingIds2 = new ArrayList<>();


    public void processPendingForms(String tableName, CustomerRepository customerRepository,
                                    String groupName, CustomerTagDao customerTagDao, AnniversaryRepository anniversaryRepository,
                                    SyncModules syncModules)
            throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        List syncedCustomerIds = new ArrayList<>();
        if (syncModules != null) {
            // A null id list from SyncModules counts as empty. A null syncModules leaves the list
            // empty, so every flagged customer that is already stored gets skipped.
            syncedCustomerIds.addAll(syncModules.getCustomerIds() == null ? new ArrayList() : syncModules.getCustomerIds());
            syncedCustomerIds.addAll(syncModules.getAdditionalCustomerIds() == null ? new ArrayList()
                    : syncModules.getAdditionalCustomerIds());
        }
        Cursor cursor = null;
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";

        try {

            // The count of pending rows is added up front, and the loop below adds one more per
            // saved customer. Together they add about twice the row count for this table.
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                // Only rows still at processed = 0 come back, so each pass gets the next 1000 once
                // the last batch is marked; a row left unmarked would be read again on every pass
                // and the loop would never end.
                cursor = db.query(tableName, columns, whereCondition, null, null, null, null, "1000");
                // The loop ends only when no row with processed = 0 is left. An exception thrown
                // partway through a batch leaves that batch unmarked, so a later run reads it
                // again.
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject formFieldObject = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    Customer customer = Customer.fromJson(formFieldObject, context);
                    Customer customerCheck = customerRepository.getCustomerById(customer.getId());
                    // A customer outside the synced ids whose stored copy is flagged is only marked as processed
                    if (!AppUtils.containsId(syncedCustomerIds, customer.getId())
                            && customerCheck != null && customerCheck.isModified()) {
                        processedIds.add(autoId);
                        // This marks the whole batch list built so far, not just this row. The
                        // same ids are marked again at the end of the batch, so repeating the
                        // update has to be harmless.
                        markProcessed(db, tableName, processedIds);
                        continue;
                    }

                    AppUtils.saveCustomer(customerRepository, customerTagDao, customer, groupName, false, anniversaryRepository);
                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);

                }
                // This runs after the inner loop so one update covers the whole batch of up to
                // 1000 rows rather than one write per row.
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            // Each pass replaces cursor with a new query, but only the last cursor is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Like processSectionFormFields, but works in batches of 1000 on unprocessed rows for one
     * formId and marks them as processed.
     */
    public void processSectionFormFieldsBatched(String tableName,
                                                List<Long> sectionIds,
                                                SectionFieldStore sectionFieldStore, FormRepository formRepository,
                                                List<Long> delFormSpecIds, DatabaseWrapper mDatabase, Long formId) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        // formId is joined into the SQL as text. A null formId gives "formId = null", which
        // matches no row, so nothing is read.
        String whereCondition = formIdColumn + " = " + formId + " AND " + processedColumn + " = 0";


        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;

        try {
            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }

                List<Integer> processedIds = new ArrayList<>();
                // The local id is looked up once per batch; it depends only on formId, so it is
                // the same in every batch.
                Long localFormId = formRepository.findIdByRemoteId(mDatabase, formId);
                while (cursor.moveToNext()) {
                    JSONObject formFieldObject = new JSONObject(cursor.getString(0));
                    EffortApplication.logDebug("SectionFormField json from server,formId"+formId,formFieldObject.toString());
                    int autoId = cursor.getInt(1);
                    Answer answer = Answer.fromJson(formFieldObject, context, localFormId);
                    // An answer is saved when it carries its own form id or when the remote form
                    // has a local match. Otherwise it is dropped, yet its row is still marked as
                    // processed.
                    if (answer.getFormId() != null) {
                        sectionFieldStore.saveFieldWith(mDatabase, answer);
                    } else if (localFormId != null) {
                        sectionFieldStore.saveFieldWith(mDatabase, answer);
                    }

                    processedIds.add(autoId);
                    // Progress rises for every row, including rows that were dropped, but the
                    // progress display is never refreshed in this method.
                    SyncCounter.syncProgress++;

                }

                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Reads every row of the table with no processed filter or limit, so each call saves all rows
     * again.
     */
    public void loadAllRecords(String tableName, WorkSpecToolRequestParamConditionDao workSpecToolRequestParamConditionDao)
            throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn};
        Cursor cursor = null;
        JSONObject workSpecConfigParamObject = null;
        WorkSpecToolRequestParamConditionDto workSpecToolRequestParamCondition = null;

        try {
            cursor = db.query(tableName, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                workSpecConfigParamObject = new JSONObject(cursor.getString(0));
                workSpecToolRequestParamCondition = WorkSpecToolRequestParamConditionDto.fromJson(workSpecConfigParamObject, context);

                if (workSpecToolRequestParamCondition != null) {
                    workSpecToolRequestParamConditionDao.save(workSpecToolRequestParamCondition);
                }

            }
            // Progress rises by the total number of rows read, including rows whose DTO came back
            // null and was not saved.
            SyncCounter.syncProgress+=cursor.getCount();
            AppUtils.updateSyncProgress(null,context,true);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Clears stored location entries tied to media files whose ids appear in the staged JSON. Form
     * files are checked first and section files only if no form file matches.
     */
    public void applyStatusUpdates(String tableName,
                                   FormFileRepository formFileRepository, SectionFileStore sectionFileStore,
                                   LocationsDao locationsDao, DatabaseWrapper db) {
        List<String> jsons = getJsonDataList(tableName);
        List<Long> updatedMediaIds = new ArrayList<>();

        // collectIds fills updatedMediaIds from the JSON strings. Progress below counts the ids
        // found, not the rows.
        AppUtils.collectIds(jsons, updatedMediaIds);
        for (long mediaId : updatedMediaIds) {
            MediaValue formFile = formFileRepository.getFormFileByMediaId(mediaId);
            if (formFile != null) {
                // Purpose 11 is used for form-file locations and 12 for section-file locations,
                // and both are keyed by the file's local id.
                locationsDao.deleteByPurposeAndId(11, formFile.getLocalId());
            } else {
                MediaValue sectionFile = sectionFileStore.findByMediaId(mediaId);
                if (sectionFile != null) {
                    locationsDao.deleteByPurposeAndId(12,
                            sectionFile.getLocalId());
                }
            }
        }
        SyncCounter.syncProgress += updatedMediaIds.size();
        AppUtils.updateSyncProgress(null, context, true);
    }


    /**
     * Saves employee groups batch by batch. Null groups are skipped but their rows are still
     * marked.
     */
    public void processUnitRecords(String tableName, EmployeeGroupNameDao employeeGroupNameDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        EmployeeGroup employeeGroup = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    employeeGroup = EmployeeGroup.fromJson(formFieldObject, context);
                    if (employeeGroup != null) {
                        employeeGroupNameDao.save(employeeGroup);
                    }

                    processedIds.add(autoId);
                }
                markProcessed(db, tableName, processedIds);
                // Progress rises once per batch here, by the batch size, on top of the pending
                // count added before the loop.
                SyncCounter.syncProgress += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void processInvitations(String tableName, InvitationDao invitationDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        Invitation invitation = null;
        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    invitation = Invitation.fromJson(formFieldObject, context);

                    if (invitation != null) {
                        invitationDao.save(invitation);
                    }

                    processedIds.add(autoId);
                    // Progress is added per row here as well as the pending count added up front.
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Reads every staged field row for one form spec without batching and without a processed
     * flag, so rows are never marked and are read again on the next call.
     */
    public void processSectionFormFields(String tableName,
                                         List<Long> sectionIds,
                                         SectionFieldStore sectionFieldStore, FormRepository formFormLocalDao,
                                         List<Long> delFormSpecIds, DatabaseWrapper mDatabase, Long formSpecId) throws JSONException {
        // This opens its database through DatabaseFactory.createDatabase, where the other methods
        // use DatabaseFactory2.openDatabase.
        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        String[] columns = {jsonDataColumn};
        String orderBy = null;
        Cursor cursor = null;
        JSONObject formFieldObject = null;
        Answer answer = null;

        try {
            cursor = db.query(tableName, columns, formIdColumn + " = " + formSpecId, null, null, null, orderBy);
            Long localFormId = formFormLocalDao.findIdByRemoteId(mDatabase, formSpecId);
            while (cursor.moveToNext()) {
                formFieldObject = new JSONObject(cursor.getString(0));
                answer = Answer.fromJson(formFieldObject, context, localFormId);
                // Same save rule as the batched version: an answer with no form id of its own
                // needs a local form id, or it is dropped.
                if (answer.getFormId() != null) {
                    sectionFieldStore.saveFieldWith(mDatabase, answer);
                } else {
                    if (localFormId != null) {
                        sectionFieldStore.saveFieldWith(mDatabase, answer);
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public void loadToolRequestParams(String tableName, ToolRequestParamDao toolRequestParamDao)
            throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn};
        Cursor cursor = null;
        JSONObject workSpecConfigParamObject = null;
        WorkSpecToolRequestParamsDto toolRequestParams = null;

        try {
            // Reads the whole table each time. Progress below counts every row, whether it was
            // saved or not.
            cursor = db.query(tableName, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                workSpecConfigParamObject = new JSONObject(cursor.getString(0));
                toolRequestParams = WorkSpecToolRequestParamsDto.fromJson(workSpecConfigParamObject, context);

                if (toolRequestParams != null) {
                    toolRequestParamDao.save(toolRequestParams);
                }

            }
            SyncCounter.syncProgress+=cursor.getCount();
            AppUtils.updateSyncProgress(null,context,true);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Assigns the server ids from the stored print log responses to the matching local print logs.
     */
    public void linkPrintLogs(String tableName, PrintLogDao printLogDao) throws JSONException {
        // Rows that lack id or clientPrintLogId cannot be linked. They are only marked as
        // processed and do not add to progress.
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject printLogJson = null;
        int autoId = 0;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    printLogJson = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    if (printLogJson.isNull("id") || printLogJson.isNull("clientPrintLogId")) {
                        processedIds.add(autoId);
                        // This marks every id gathered so far in the batch, not only the current
                        // row. The final update after the loop marks them again.
                        markProcessed(db, tableName, processedIds);
                    } else {
                        // The server id is written onto the local print log whose id the server
                        // echoed back as clientPrintLogId.
                        long serverAssignedId = printLogJson.getLong("id");
                        long clientPrintLogId = printLogJson.getLong("clientPrintLogId");
                        printLogDao.updateRemoteId(clientPrintLogId, serverAssignedId);
                        processedIds.add(autoId);
                        SyncCounter.syncProgress++;
                        AppUtils.updateSyncProgress(null,context,true);

                    }
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void processSignInReasons(String tableName, EmployeeSignInReasonStore employeeSignInReasonDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        EmployeeSignInReason employeeSignInReason = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    employeeSignInReason = EmployeeSignInReason.fromJson(formFieldObject, context);
                    // The check is on the store, not on the parsed reason, so a null reason is
                    // passed to save.
                    if (employeeSignInReasonDao != null) {
                        employeeSignInReasonDao.save(employeeSignInReason);
                    }

                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void processAutoFillSpecs(String tableName,
                                     AutoFillSpecDao autoFillSpecDao, AutoFillMappingStore autoFillMapperDao)
            throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        JobFormAutoFillSpecDto jobFormAutoFillSpec = null;
        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    jobFormAutoFillSpec = JobFormAutoFillSpecDto.fromJson(formFieldObject, context);
                    if (jobFormAutoFillSpec != null) {
                        autoFillSpecDao.saveAutoFillSpec(jobFormAutoFillSpec);
                        // Once a spec is saved, its old mappings are deleted by the spec's id so
                        // that none from an earlier sync stay behind.
                        autoFillMapperDao.deleteByFormAutoFillId(jobFormAutoFillSpec.getId());
                    }

                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public void processSectionSpecs(String tableName, SectionSpecDao sectionSpecDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        SectionSpec sectionSpec = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    sectionSpec = SectionSpec.fromJson(formFieldObject, context);
                    // The spec goes to the store without a null check, unlike most methods in this
                    // class.
                    sectionSpecDao.saveSectionSpec(sectionSpec);

                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    public void loadToolResponseAutoCopyConfigs(String tableName, ToolResponseAutoCopyDao toolResponseAutoCopyDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn};
        Cursor cursor = null;
        JSONObject workSpecConfigParamObject = null;
        WorkSpecToolResponseAutoCopyConfigurationDto tcac = null;

        try {
            cursor = db.query(tableName, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                workSpecConfigParamObject = new JSONObject(cursor.getString(0));
                tcac = WorkSpecToolResponseAutoCopyConfigurationDto.fromJson(workSpecConfigParamObject, context);

                if (tcac != null) {
                    toolResponseAutoCopyDao.save(tcac);
                }

            }
            SyncCounter.syncProgress+=cursor.getCount();
            AppUtils.updateSyncProgress(null,context,true);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void processSignInTerritoryMappings(String tableName, EmployeeSignInTerritoryStore employeeSignInTerritoryStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        EmployeeSignInTerritoriesMappingDto employeeSignInTerritoriesMapping = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);
            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    employeeSignInTerritoriesMapping = EmployeeSignInTerritoriesMappingDto.fromJson(formFieldObject, context);

                    if (employeeSignInTerritoriesMapping != null) {
                        employeeSignInTerritoryStore.save(employeeSignInTerritoriesMapping);
                    }

                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void processFollowUpSpecs(String tableName, FormFollowUpSpecDao formFollowUpSpecDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        JobDto jobDto = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    jobDto = JobDto.fromJson(formFieldObject, context);
                    // The parsed JobDto is saved as a follow-up spec without a null check.
                    formFollowUpSpecDao.saveSpec(jobDto);
                    processedIds.add(autoId);
                    SyncCounter.syncProgress++;
                    AppUtils.updateSyncProgress(null, context, true);
                }

                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public void processSignInModules(String tableName, SignInModuleDao signInModuleDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = SyncResponseDao.processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        SignInModule signInModule = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {

                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    signInModule = SignInModule.fromJson(formFieldObject, context);
                    if (signInModule != null) {
                        signInModuleDao.save(signInModule);
                    }


                    processedIds.add(autoId);
                }
                markProcessed(db, tableName, processedIds);
                // Progress rises per batch by the cursor size, which includes rows whose module
                // was null.
                SyncCounter.syncProgress += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Saves the work specs of each batch, then clears their next-action conditions,
     * reassignments and unassignment criteria.
     */
    public void processWorkSpecs(String tableName,
                                 WorkSpecRepository workSpecRepository, WorkNextActionSpecConditionDao workNextActionSpecConditionDao,
                                 WorkReassignmentDao workReassignmentDao, WorkUnassignmentCriteriaStore workUnassignmentCriteriaStore,
                                 DatabaseWrapper db) throws JSONException {
        // The staged rows are read through a connection this method opens itself, while the
        // deletes below go through the db argument.
        DatabaseWrapper database = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject workSpecObject = null;
        int autoId = 0;
        WorkSpec workSpec = null;


        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = database.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();
                // Despite its name this is a list of ids. It holds only specs that parsed to
                // non-null, so it can be shorter than the batch.
                List<Long> workSpecIdsCsv = new ArrayList<>();
                while (cursor.moveToNext()) {
                    workSpecObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    workSpec = WorkSpec.fromJson(workSpecObject, context);
                    if (workSpec != null) {
                        workSpecRepository.saveWorkSpec(workSpec);
                        workSpecIdsCsv.add(workSpec.getId());
                    }


                    processedIds.add(autoId);

                }
                markProcessed(database, tableName, processedIds);
                if (workSpecIdsCsv.size() > 0) {
                    // The ids are joined with commas, for example 12,15,40, and this string is
                    // what the delete calls receive.
                    String workSpecIds = TextUtils.join(",", workSpecIdsCsv);
                    if (!TextUtils.isEmpty(workSpecIds)) {
                        // Conditions, reassignments and unassignment criteria of each saved spec
                        // are cleared after the save. A batch where every spec was null skips this
                        // step and adds nothing to progress.
                        workNextActionSpecConditionDao.deleteByWorkSpecIdsWith(workSpecIds, db);
                        workReassignmentDao.deleteBySpecIds(workSpecIds, db);
                        workUnassignmentCriteriaStore.deleteByWorkSpecs(workSpecIds,db);
                    }
                    // Only saved specs count toward progress here, on top of the pending count
                    // added before the loop.
                    SyncCounter.syncProgress += workSpecIdsCsv.size();
                    AppUtils.updateSyncProgress(null, context, true);

                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public void processTerritoryMappings(String tableName, EmployeeTerritoryMappingDao employeeTerritoryMappingDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        String[] columns = {jsonDataColumn, autoIdColumn};
        String whereCondition = processedColumn + " = 0";
        String orderBy = null;
        String limit = "1000";
        Cursor cursor = null;
        List<Integer> processedIds = null;
        JSONObject formFieldObject = null;
        int autoId = 0;
        TerritoriesMapping employeeTerritoriesMapping = null;

        try {
            SyncCounter.syncProgress = SyncCounter.syncProgress + countPendingRows(tableName);

            while (true) {
                cursor = db.query(tableName, columns, whereCondition, null, null, null, orderBy, limit);
                if (cursor.getCount() == 0) {
                    break;
                }
                processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    formFieldObject = new JSONObject(cursor.getString(0));
                    autoId = cursor.getInt(1);
                    employeeTerritoriesMapping = TerritoriesMapping.fromJson(formFieldObject, context);
                    if (employeeTerritoriesMapping != null) {
                        employeeTerritoryMappingDao.save(employeeTerritoriesMapping);
                    }

                    processedIds.add(autoId);

                }
                markProcessed(db, tableName, processedIds);
                // Progress is added per batch, by the batch size, including rows that parsed to
                // null.
                SyncCounter.syncProgress += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


}
