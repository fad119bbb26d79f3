package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.CustomerSortCriteria;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormSpecPromotionsAndDiscountsConfigurationDto;
import in.dorsanex.effortplus.model.FormToWorkAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.model.FormToWorkAutoFillSpecDto;
import in.dorsanex.effortplus.model.PromotionAndDiscountEntitySpecDto;
import in.dorsanex.effortplus.model.PromotionDetailMapping;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// This file shows part of the class SyncResponseDao. This part processes pending synced
// records table by table, and applies form records and their fields. The members it uses
// from other parts are:
//   private boolean tableExists(DatabaseWrapper database, String tableName)
//   private Integer countPendingRows(String tableName)
//   public boolean hasFieldsInDb(DatabaseWrapper database, String tableName, Long formId)
//   countFormRows(DatabaseWrapper database, String tableName, Long formId)
//   applyPendingFormFields(String, List<Long>, FieldsDao, FormRepository, List<Long>, DatabaseWrapper, Long)
//   public void replayByFormAndEntity(String tableName, List<Long> removedIds, SectionFieldStore sectionFieldStore, FormRepository formRepository, List<Long> savedIds, DatabaseWrapper database, Long formId) throws JSONException
//   public void markProcessed(DatabaseWrapper database, String tableName, List<Integer> rowIds)
//   public List<String> getJsonDataList(String tableName)
public class SyncResponseDao {
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";

    private Context context;
    private static SyncResponseDao instance;

    private List<Long> pendingIds = new ArrayList<>();
    private List<Long> pendingIds2 = new ArrayList<>();



    /**
     * Upper limit on rows read per query, which bounds cursor memory. It is passed to the query as
     * the LIMIT string.
     */
    private static final int BATCH_SIZE = 1000;


    /**
     * Applies all unprocessed rows of the table in batches and marks them processed.
     */
    public void processFormToWorkAutoFillMappings(String tableName, FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {
            // The pending row count is added once before the loop, and each applied row adds 1
            // again. The counter therefore grows by twice the number of rows, for example 2000 for
            // 1000 pending rows.
            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                cursor = db.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FormToWorkAutoFillFieldMappingSpec formToWorkAutoFillFieldMappingSpec = FormToWorkAutoFillFieldMappingSpec.fromJson(object, context);
                    if(formToWorkAutoFillFieldMappingSpec != null)
                        formToWorkAutoFillMappingDao.save(formToWorkAutoFillFieldMappingSpec);
                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                // Marking the batch processed is what moves the loop forward. Without it, the same
                // BATCH_SIZE rows would be returned forever.
                markProcessed(db, tableName, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }



    /**
     * Before applying new promotion and discount configurations, the stored entries whose unique
     * ids appear in the synced form specs are deleted, so the new rows replace them.
     */
    public void processTableRecordsWithUniqueIds(String tableName, PromotionDiscountStore promotionDiscountStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        List<String> jsonDataList = getJsonDataList("forms_specs_form_specs");

        Cursor cursor = null;
        try {

                SyncCounter.recordCount += countPendingRows(tableName);

                // Nothing is deleted when no form specs were synced.
                if (jsonDataList != null && jsonDataList.size()>0) {
                    List<String> uniqueIdList = new ArrayList<>();

                    for (String json : jsonDataList) {
                        JSONObject jsonObject = new JSONObject(json);
                        String uniqueId = jsonObject.getString("uniqueId"); // only load this
                        // Each id is wrapped in single quotes and the ids are joined with commas
                        // into one list string, for example 'a1','b2'. A spec without uniqueId
                        // makes getString throw JSONException.
                        uniqueIdList.add("'"+uniqueId+"'");
                    }

                    String uniqueIds = TextUtils.join(",", uniqueIdList);
                    promotionDiscountStore.deleteByUniqueId(uniqueIds);
                }

                cursor = null;
                while (true) {
                    cursor = db.query(
                            tableName,
                            new String[]{jsonDataColumn, autoIdColumn},
                            processedColumn + " = 0",
                            null, null, null, null,
                            String.valueOf(BATCH_SIZE)
                    );

                    if (cursor.getCount() == 0) break;

                    List<Integer> processedIds = new ArrayList<>();

                    while (cursor.moveToNext()) {
                        JSONObject object = new JSONObject(cursor.getString(0));
                        int autoId = cursor.getInt(1);
                        FormSpecPromotionsAndDiscountsConfigurationDto formSpecPromotionsAndDiscountsConfiguration = FormSpecPromotionsAndDiscountsConfigurationDto.fromJson(object, context);
                        if (formSpecPromotionsAndDiscountsConfiguration != null)
                            promotionDiscountStore.save(formSpecPromotionsAndDiscountsConfiguration);

                        processedIds.add(autoId);
                        SyncCounter.recordCount += 1;

                        AppUtils.updateSyncProgress(null, context,true);
                    }

                    markProcessed(db, tableName, processedIds);
                }
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * The auto-fill spec handle is the context database. Mapping deletes go through the db that is
     * passed in.
     */
    public void processTableRecordsWithCleanup(String s, WorkFormAutoFillSpecStore workFormAutoFillSpecStore, WorkFormAutoFillMappingStore workFormAutoFillMappingStore, DatabaseWrapper db) throws JSONException {

        DatabaseWrapper db_ = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(s);

            cursor = null;
            while (true) {
                cursor = db_.query(
                        s,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkFormAutoFillSpecDto workFormAutoFillSpecDto = WorkFormAutoFillSpecDto.fromJson(object, context);
                    if(workFormAutoFillSpecDto != null) {
                        workFormAutoFillSpecStore.save(workFormAutoFillSpecDto);
                        // Old mappings for this auto-fill id are always removed after the spec is
                        // saved, so the mapping table can be refilled from a later table.
                        workFormAutoFillMappingStore.deleteByFormAutoFillId(workFormAutoFillSpecDto.getWorkFormAutoFillId(),db);

                        // A spec flagged deleted also loses its auto-fill sections and fields.
                        if(workFormAutoFillSpecDto.getDeleted()){
                            FormAutoFillSectionDao.getInstance(context).deleteByWorkFormAutoFillId(workFormAutoFillSpecDto.getWorkFormAutoFillId());
                            FormAutoFillFieldDao.getInstance(context).deleteByConfigurationId(workFormAutoFillSpecDto.getWorkFormAutoFillId());
                        }

                    }

                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db_, s, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }


    /**
     * Sends the queued ids to the actionable list in one call, then empties the queue. An empty
     * queue makes no call.
     */
    public void flushPendingIds(DatabaseWrapper db) {
        AppRepository appRepository = AppRepository.getInstance(context);

        if (pendingIds != null && pendingIds.size() > 0) {
            appRepository.updateActionableList(pendingIds, db);
            pendingIds.clear();
        }
    }



    /**
     * Unlike most loops here, progress is added once per batch using the batch size, not once per
     * row.
     */
    public void processFormFieldConditions(String s, CustomerFilterStore customerFilterStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(s);

            cursor = null;
            while (true) {
                cursor = db.query(
                        s,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    FormFieldCondition formFieldCondition = FormFieldCondition.fromJson(object, context);

                    if(formFieldCondition != null) {
                        customerFilterStore.saveCriteria(formFieldCondition);
                    }

                    processedIds.add(autoId);

                }

                markProcessed(db, s, processedIds);
                SyncCounter.recordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context,true);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }

    public void processTableRecordsWithIndexes(String tableName, FormAutoFillSpecDao formAutoFillSpecDao, FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao, DatabaseWrapper db) throws JSONException {

        DatabaseWrapper db_ = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                cursor = db_.query(
                        tableName,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    FormToWorkAutoFillSpecDto formToWorkAutoFillSpecDto = FormToWorkAutoFillSpecDto.fromJson(object, context);

                    if(formToWorkAutoFillSpecDto != null) {
                        formAutoFillSpecDao.save(formToWorkAutoFillSpecDto);
                        // Existing mappings for the auto-fill id are cleared so that they can be
                        // rebuilt from the mapping table.
                        formToWorkAutoFillMappingDao.deleteByAutoFillId(formToWorkAutoFillSpecDto.getAutoFillId(),db);
                    }

                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db_, tableName, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }







    public void processPromotionDetailMappings(String formPromotionMappingTable, PromotionFormSpecDao promotionFormSpecDao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(formPromotionMappingTable);

            cursor = null;
            while (true) {
                cursor = db.query(
                        formPromotionMappingTable,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    PromotionDetailMapping promotionDetailMapping = PromotionDetailMapping.fromJson(object,context);

                    if(promotionDetailMapping != null)
                        promotionFormSpecDao.saveMappingDetail(promotionDetailMapping);

                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db, formPromotionMappingTable, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }

    public void processFollowUpFieldMappings(String fields, FollowUpFieldMappingStore followUpFieldMappingStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(fields);

            cursor = null;
            while (true) {
                cursor = db.query(
                        fields,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FieldSpec2 fieldSpec2 = FieldSpec2.fromJson(object, context);

                    if(fieldSpec2 != null)
                        followUpFieldMappingStore.saveFieldMapping(fieldSpec2);

                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db, fields, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }


    /**
     * Returns the live list, not a copy. Callers see later additions and clears.
     */
    public List<Long> getRemovedIds() {
        return pendingIds2;
    }



    public void processCustomerSortCriteria(String s, CustomerSortDao customerSortDao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(s);

            cursor = null;
            while (true) {
                cursor = db.query(
                        s,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    CustomerSortCriteria customerSortCriteria = CustomerSortCriteria.fromJson(object,context);
                    // The result is saved without a null check, unlike the other loops.
                    customerSortDao.save(customerSortCriteria);
                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db, s, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }



    /**
     * Applies pending form records batch by batch, saving each form and then replacing its plain
     * and section field rows from the staging tables. All writes through db_ for one batch share
     * one transaction, so a failure inside a batch rolls those writes back. Staging rows are
     * marked processed through db, a separate handle.
     */
    public void syncFormDataRecords(String tableName, List<Long> pendingIds, List<Long> pendingIds2, FormRepository formRepository, boolean flag, String editType, CustomerRepository customerRepository, LocationsDao locationsDao, FieldsDao formFieldsDao, SectionFieldStore sectionFieldDao, List<Long> pendingIds3, DatabaseWrapper db_, SyncModules syncModules, FieldSpecDao fieldSpecDao, SectionFieldDao sectionFieldDao1, SettingsStore settingsStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);
        // Exempt ids come from both lists on syncModules. A null list counts as empty, and a null
        // syncModules means nothing is exempt.
        List<Long> exemptFormIds=new ArrayList<>();
        if(syncModules != null){
            exemptFormIds.addAll(syncModules.getExemptFormIds()==null?new ArrayList<Long>():syncModules.getExemptFormIds());
            exemptFormIds.addAll(syncModules.getExtraExemptFormIds()==null?new ArrayList<Long>():syncModules.getExtraExemptFormIds());
        }
        Cursor cursor = null;
        try {
            SyncCounter.recordCount += countPendingRows(tableName);
            // Only the added-forms table pulls its field rows in during this pass, so the pending
            // counts of both field tables are added to the progress total up front.
            if (tableName.equals("forms_data_added")) {
                if (tableExists(db, "forms_data_fields")) {
                    SyncCounter.recordCount += countPendingRows("forms_data_fields");
                }

                if (tableExists(db, "forms_data_section_fields")) {
                    SyncCounter.recordCount += countPendingRows("forms_data_section_fields");
                }
            }

                cursor = null;
                while (true) {
                    cursor = db.query(
                            tableName,
                            new String[]{jsonDataColumn, autoIdColumn},
                            processedColumn + " = 0",
                            null, null, null, null,
                            String.valueOf(BATCH_SIZE)
                    );

                    if (cursor.getCount() == 0) break;


                    List<Integer> processedIds = new ArrayList<>();

                    // One transaction per batch of up to BATCH_SIZE rows. It is ended either after
                    // the batch or in the finally block, so an exception inside the batch leaves
                    // the batch's db_ writes uncommitted.
                    db_.beginTransaction();
                    while (cursor.moveToNext()) {
                        JSONObject object = new JSONObject(cursor.getString(0));
                        int autoId = cursor.getInt(1);
                        Form form = Form.fromJson(object, context);

                        // Forms listed in exemptFormIds are overwritten even when the local copy
                        // has unsynced edits.
                        boolean isExareCase = AppUtils.containsId(exemptFormIds,form.getLocalId());


                        Form existingForm = formRepository.getForm(form.getLocalId());
                        // A local form with unsynced edits is kept as it is. Its staging row is
                        // marked processed at once, so it is not picked up again by the next batch
                        // query.
                        if (!isExareCase && existingForm != null && existingForm.getDirty()) {
                            processedIds.add(autoId);
                            markProcessed(db, tableName, processedIds);
                            continue;
                        }
                        // Forms written from the server are stored as not cached.
                        form.setCached(Boolean.FALSE);
                        // Both values are read before saving, because saveFormInDb can assign the
                        // local id and store the remote form, which would change the answers.
                        boolean existsRemote = formRepository.existsRemoteForm(form.getRemoteId());
                        boolean isNew = form.getLocalId() == null;
                        int formSaved = formRepository.saveFormInDb(db_, form, true, editType);

                        // A save that writes no row ends here only when the form has no staged
                        // fields, or is already marked deleted. Its local id is then queued in
                        // pendingIds and no field work is done. Otherwise processing continues as
                        // for a saved form.
                        if (formSaved <= 0) {
                            // a form that could not be saved is only reported as removed, its fields are not synced
                            if(!hasFieldsInDb(db, "forms_data_fields", form.getRemoteId()) || form == null
                                    || formFieldsDao.isFormDeleted(form.getLocalId())){
                                pendingIds.add(form.getLocalId());

                                processedIds.add(autoId);
                                SyncCounter.recordCount += 1;
                                AppUtils.updateSyncProgress(null, context,true);
                                continue;
                            }
                        }

                        // A form that already existed locally but was not yet known remotely is
                        // queued in pendingIds2, which is exposed through getRemovedIds.
                        if(!existsRemote && !isNew){
                            pendingIds2.add(form.getLocalId());
                        }

                        // Stored locations for this form are cleared before its fields are
                        // rebuilt, and the form id is queued in pendingIds3 for later work.
                        locationsDao.deleteByPurpose4With(db_, form.getLocalId());
                        pendingIds3.add(form.getLocalId());

                        if (tableExists(db, "forms_data_fields")) {
                            // With no staged fields for a live form, the existing fields are kept
                            // when any required field that is neither auto-filled nor covered by
                            // the form spec's auto-fill ids would be lost. The user is then asked
                            // to sync again. Only when no such field exists are the old fields
                            // dropped.
                            if(countFormRows(db, "forms_data_fields", form.getRemoteId()) == 0 && !form.isDeleted()){
                                String allfieldIds = fieldSpecDao.getRequiredFieldIds(form.getFormSpecId());
                                String autoFillFieldIds = fieldSpecDao.filterAutoFillFieldIds(allfieldIds);
                                String editableFieldIds = AppUtils.removeIds(allfieldIds,autoFillFieldIds);
                                String specificFieldIds = fieldSpecDao.getAutoFillFieldIds(editableFieldIds, form.getFormSpecUniqueId());
                                boolean status = AppUtils.hasMatchingIds(editableFieldIds, specificFieldIds);
                                if(status){
                                    SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                                    settingsStore.writeSetting(db_,"formFieldsEmpty",null, true);
                                }else{
                                    formFieldsDao.deleteFormFieldsIn(db_, form.getLocalId(), "fieldsCount == 0,deleting form fields in Syncresponse dao");
                                }
                            }else{
                                // Staged fields exist, so the stored fields are deleted first and
                                // then rebuilt from the staging table. Without the delete, fields
                                // removed on the server would remain.
                                formFieldsDao.deleteFormFieldsIn(db_, form.getLocalId(), "fieldsCount > 0 ,deleting form fields in Syncresponse dao");
                                applyPendingFormFields("forms_data_fields", pendingIds, formFieldsDao, formRepository, pendingIds3, db_,form.getRemoteId());
                            }
                        } else {
                            SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                            settingsStore.writeSetting(db_,"formFieldsTableEmpty",null, true);
                        }

                        if (tableExists(db, "forms_data_section_fields")) {
                            // Section fields are always replaced as a whole: delete first, then
                            // replay the staged rows for this form's remote id.
                            sectionFieldDao.deleteFormFieldsWith(db_, form.getLocalId(), "deleting section form fields in Syncresponse dao");
                            replayByFormAndEntity("forms_data_section_fields", pendingIds, sectionFieldDao, formRepository, pendingIds3, db_,form.getRemoteId());
                        } else {
                            SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                            settingsStore.writeSetting(db_,"sectionFormFieldsTableEmpty",null, true);
                        }


                        processedIds.add(autoId);
                        SyncCounter.recordCount += 1;
                        AppUtils.updateSyncProgress(null, context,true);
                    }

                    // The staging rows are marked before the commit, so a batch is either fully
                    // applied or retried as a whole on the next pass.
                    markProcessed(db, tableName, processedIds);
                    db_.setTransactionSuccessful();
                    db_.endTransaction();
                }


        } finally {
            // If an exception escaped mid-batch, the open transaction is ended without being
            // marked successful, so that batch's writes are discarded.
            if (db_.inTransaction()) db_.endTransaction();
            if (cursor != null) cursor.close();
        }
    }


    public void processTableRecordsWithStart(String promotion_detail_specs, PromotionSpecDetailDao promotionSpecDetailDao, DatabaseWrapper db_) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(promotion_detail_specs);

            cursor = null;
            while (true) {
                cursor = db.query(
                        promotion_detail_specs,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                // The stored promotion details are cleared before every non-empty batch. With more
                // than BATCH_SIZE pending rows, each batch wipes what the previous batch saved, so
                // only the last batch remains.
                if (cursor.getCount()>0){
                    promotionSpecDetailDao.clearAll(db_);

                }

                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    PromotionAndDiscountEntitySpecDto promotionAndDiscountEntitySpecDto = PromotionAndDiscountEntitySpecDto.fromJson(object,context);

                    if(promotionAndDiscountEntitySpecDto != null)
                        promotionSpecDetailDao.save(promotionAndDiscountEntitySpecDto);

                    processedIds.add(autoId);
                    SyncCounter.recordCount += 1;
                    AppUtils.updateSyncProgress(null, context,true);
                }

                markProcessed(db, promotion_detail_specs, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }





    public void processWorkNextActionSpecConditions(String fields, WorkNextActionSpecConditionDao workNextActionSpecConditionDao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.getDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(fields);

            cursor = null;
            while (true) {
                cursor = db.query(
                        fields,
                        new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null,
                        String.valueOf(BATCH_SIZE)
                );

                if (cursor.getCount() == 0) break;


                List<Integer> processedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);

                    WorkNextActionSpecConditionsDto2 workNextActionSpecConditionsDto2 = WorkNextActionSpecConditionsDto2.fromJson(object, context);

                    if(workNextActionSpecConditionsDto2 != null)
                      workNextActionSpecConditionDao.save(workNextActionSpecConditionsDto2);


                    processedIds.add(autoId);


                }

                markProcessed(db, fields, processedIds);
                // Progress is counted per batch, the same way as in processFormFieldConditions.
                SyncCounter.recordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context,true);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }


}
