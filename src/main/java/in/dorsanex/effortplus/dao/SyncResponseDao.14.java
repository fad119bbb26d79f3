package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.CustomerFieldConfig;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormsGroupingDto;
import in.dorsanex.effortplus.model.FormsGroupingSpec;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.WorkNextActionSpec;
import in.dorsanex.effortplus.model.WorkNextWorkSpec;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Moves sync response records staged in local tables into their stores, in batches of unprocessed rows.
public class SyncResponseDao {
    private static String jsonDataColumn = "json_data";
    private static String autoIdColumn = "autoId";
    private static String entityIdColumn = "entityId";
    private static String formIdColumn = "formId";
    private static String processedColumn = "processed";
    private Context context;
    private static SyncResponseDao instance;

    private List<Long> pendingIds2 = new ArrayList<>();

    public int countAllRecords(ApiResponseDao db) {
        int count = 0;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            DatabaseWrapper db2 = DatabaseFactory2.openDatabase(context);
            // Collects every user table except android_metadata so the total covers all local
            // rows.
            cursor = db2.query("sqlite_master", new String[]{"name"}, "type = 'table' AND name != 'android_metadata'", null, null, null, null);
            int i = 1;
            // Builds one query summing per-table counts, for example tables A and B give SELECT
            // sum(a.c) FROM (SELECT count(*) as c, 1 AS t FROM A UNION SELECT count(*) as c, 2 AS
            // t FROM B) AS a. The t column keeps equal counts from being merged by UNION. With a
            // single table the closing parenthesis is never added.
            String query = "SELECT sum(a.c) FROM (";
            while(cursor.moveToNext()){
               String name = cursor.getString(0);
                if (i == 1) {
                    query += "SELECT " + "count(*) as c, " + i + " AS t FROM " + name;
                } else if (i == cursor.getCount()) {
                    query += " UNION SELECT " + "count(*) as c, " + i + " AS t FROM " + name + ") AS a";
                } else {
                    query += " UNION SELECT " + "count(*) as c, " +  i + " AS t FROM " + name;
                }
               i = i + 1;
            }
            // The generated query text is stored through the given ApiResponseDao before it is
            // run.
            db.saveResponse("ALL Records count Query",query);
            cursor2 = db2.rawQuery(query, null);
            if (cursor2.moveToNext()) {
                count = cursor2.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return count;
    }

    public void syncCustomerSorts(String tableName, CustomerSortSpecDao customerSortSpecDao, CustomerSortDao customerSortDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            // The pending row count is added up front and each applied row adds one more, so the
            // counter grows by twice the number of staged rows.
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.queryWithLimit(tableName, new String[] {jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    CustomerSort customerSort = CustomerSort.fromJson(jsonObject, context);
                    // The old sort for this local id is deleted first so saving the spec replaces
                    // it instead of adding a duplicate.
                    customerSortDao.deleteByCustomerSortId(customerSort.getLocalId());
                    customerSortSpecDao.saveSpec(customerSort);
                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }

                // Marking rows processed is what ends the loop; a batch whose rows are not marked
                // would be fetched again forever.
                markProcessed(db, tableName, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies staged form rows in batches of up to 1000 unprocessed rows, each batch inside one
     * transaction on db. Ids of forms judged deleted, saved but not yet synced, and saved are
     * appended to deletedFormIds, notSyncedFormIds and forms, so callers must pass mutable lists.
     */
    public void syncFormsData(String tableName, List<Long> deletedFormIds, List<Long> notSyncedFormIds, FormRepository formRepository,
                              boolean forceUpdateData, String location, CustomerRepository customersDao, LocationsDao locationsDao,
                              FieldsDao fieldsDao, SectionFieldStore sectionFieldStore, List<Long> forms, DatabaseWrapper db, SyncModules syncModules,
                              FieldSpecDao fieldSpecDao, SectionFieldDao sectionFieldDao, SettingsStore settingStore) throws JSONException {
        Cursor cursor =  null;
        DatabaseWrapper db2 = DatabaseFactory2.openDatabase(context);
        // Ids listed as added or deleted in syncModules bypass the dirty check below, so those
        // forms are overwritten even when they carry local changes.
        List skipResponseList = new ArrayList<>();
        if(syncModules!=null){
            skipResponseList.addAll(syncModules.getDeletedIds()==null?new ArrayList():syncModules.getDeletedIds());
            skipResponseList.addAll(syncModules.getAddedIds()==null?new ArrayList():syncModules.getAddedIds());
        }

        try {
            SyncCounter.count += countPendingRows(tableName);
            // For the added-forms table the progress total also includes the staged field and
            // section field rows, because those are applied per form inside this loop.
            if(tableName.equals("forms_data_added"))
            {
                if(tableExists(db2,"forms_data_fields"))
                {
                    SyncCounter.count+=countPendingRows("forms_data_fields");
                }
                if(tableExists(db2,"forms_data_section_fields"))
                {
                    SyncCounter.count+=countPendingRows("forms_data_section_fields");
                }
            }
            while (true) {
                cursor = db2.queryWithLimit(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                db.beginTransaction();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    Form form = Form.fromJson(jsonObject, context);
                    boolean skipForm = AppUtils.containsId(skipResponseList,form.getLocalId());
                    Form serverForm = formRepository.getForm(form.getLocalId());
                    // Forms with unsynced local changes are left untouched
                    if(!skipForm && serverForm!=null && serverForm.getDirty()){
                        ids.add(id);
                        markProcessed(db2,tableName,ids);
                        continue;
                    }
                        form.setCached(false);
                    // Both flags are read before saving, since saveFormInDb can create the remote
                    // form and change the answer; a form with a local id but no stored remote form
                    // is reported as not yet synced.
                    boolean existsFormFlag = formRepository.existsRemoteForm(form.getRemoteId());
                    boolean localFormExistsFlag = form.getLocalId() !=null;
                    int count = formRepository.saveFormInDb(db, form, true,location);
                    EffortApplication.logDebug("form and form update value",form.toString()+","+String.valueOf(count));
                    // A form counts as deleted when saving changed no rows and either no staged
                    // field rows exist for its remote id or field rows already exist locally;
                    // otherwise its fields, section fields and locations are rebuilt.
                    if (count <= 0 && (!hasFieldRows(db2, "forms_data_fields", form.getRemoteId()) || form == null
                            || fieldsDao.hasFields(form.getLocalId()))) {
                        deletedFormIds.add(form.getLocalId());
                    } else {
                        if(!existsFormFlag && localFormExistsFlag)
                        {
                            notSyncedFormIds.add(form.getLocalId());
                        }
                        locationsDao.deleteByPurpose4With(db,form.getLocalId());
                        forms.add(form.getLocalId());
                        if(tableExists(db2,"forms_data_fields")) {
                            int formFieldCount = countFormRows(db2, "forms_data_fields", form.getRemoteId());
                            // Field rows are replaced only when the response carries fields for
                            // this form or the form is deleted; with no staged fields, existing
                            // fields are kept unless no mandatory field would be left unfilled.
                            if (formFieldCount != 0 || form.isDeleted()) {
                                EffortApplication.logDebug("called when fields count greater than 0 deleteFields on syncResponseDao", String.valueOf(form.getRemoteId()));
                                fieldsDao.deleteFormFieldsIn(db, form.getLocalId(), "called when fields count greater than 0,deleting form fields in Syncresponse dao");
                                applyPendingFormFieldsLogged("forms_data_fields",deletedFormIds,fieldsDao,formRepository,forms,db,form.getRemoteId());
                            } else {
                                String mandatoryFieldSpecs = fieldSpecDao.getRequiredFieldIds(form.getFormSpecId());
                                String VisibilityCriteriaIds = fieldSpecDao.getVisibilityCriteriaIds(mandatoryFieldSpecs);
                                String mandatoryIds = AppUtils.mergeIds(mandatoryFieldSpecs,VisibilityCriteriaIds);
                                String AutoCopyIds = fieldSpecDao.getAutoFillFieldIds(mandatoryIds,form.getFormSpecUniqueId());
                              boolean isMandatoryFieldExists = AppUtils.hasMandatoryFieldExists(mandatoryIds,AutoCopyIds);
                                if (isMandatoryFieldExists) {
                                    EffortApplication.logDebug("Mandatory fields missing error thrown for formId", String.valueOf(form.getRemoteId()));
                                    EffortApplication.logDebug("mandatoryFieldSpecs,VisibilityCriteriaIds,isMandatoryExists,autoCopyExists,isExists",mandatoryFieldSpecs + ",VisCriteriaIDs:" +VisibilityCriteriaIds+ ",mandatoryIds:" + mandatoryIds + "," + "AutoCopyIds:" + AutoCopyIds + ",isMandatoryFieldExists" + isMandatoryFieldExists);
                                    SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                                    settingStore.writeSetting(db, "formFieldsEmpty", null, true);
                                } else {
                                    EffortApplication.logDebug("Else : called when fields count is equal to 0, deleting form fields in Syncresponse dao, isExistsFlag", form.getRemoteId() + "," + isMandatoryFieldExists);
                                    EffortApplication.logDebug("FieldsCount 0 so not adding form fields again", "true");
                                    fieldsDao.deleteFormFieldsIn(db, form.getLocalId(), "Else :called when fields count is equal to 0, deleting form fields in Syncresponse dao");
                                }
                            }
                        } else
                        {
                            EffortApplication.logDebug("FormFieldsTable got Empty,throwing error","true");
                            SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                            settingStore.writeSetting(db,"formFieldsTableEmpty",null,true);
                        }

                        if(tableExists(db2,"forms_data_section_fields")) {
                            EffortApplication.logDebug("deleteSectionFields on syncResponseDao", String.valueOf(form.getRemoteId()));
                            sectionFieldStore.deleteFormFieldsWith(db,form.getLocalId(),"deleting section form fields in Syncresponse dao"                                 );
                            processSectionFormFieldsBatched("forms_data_section_fields",deletedFormIds,sectionFieldStore,formRepository,forms,db,form.getRemoteId());
                        }else
                        {
                            EffortApplication.logDebug("SectionFormFieldsTable got Empty,throwing error","true");
                            SyncService.syncResultMessage = "Oops mandatory fields missing, Please sync the app again";
                            settingStore.writeSetting(db,"formFieldsTableEmpty",null,true);
                        }
                    }

                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }
                // Rows are marked processed before the transaction is committed, and the marking
                // goes through db2, so whether it rolls back with the batch depends on whether db
                // and db2 share one connection.
                markProcessed(db2, tableName, ids);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // If parsing or saving throws mid-batch, the open transaction is ended without success
            // so the batch's writes on db are rolled back.
            if(db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void syncQuickLinks(String tableName, QuickLinkMediaStore quickLinkMediaStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                cursor = db.queryWithLimit(tableName, new String[] {jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                // Media for every configured quick link is cleared before each batch, so media
                // saved by an earlier batch is removed when the next batch runs and only the last
                // batch's media remains.
                List<String> quickLinkIdList = getStringColumnValues("quick_links_configurations");
                // With no configured quick links an empty id list is passed to the delete.
                String quickLinkIds = "";
                if(quickLinkIdList!=null && quickLinkIdList.size() > 0) {

                    List<String> list = new ArrayList<>(quickLinkIdList.size());
                    for (String quickLinkMeta : quickLinkIdList) {
                        JSONObject jsonObject = new JSONObject(quickLinkMeta);
                        list.add(jsonObject.getString("quickLinkId"));
                    }

                    quickLinkIds = TextUtils.join(",", list);
                }
                quickLinkMediaStore.deleteForQuickLinks(quickLinkIds);
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);

                    // Rows that parse to null are still marked processed, so they are skipped
                    // rather than retried.
                    QuickLinksCompressedMedia quickLinkCpm = QuickLinksCompressedMedia.fromJson(jsonObject,context);

                    if(quickLinkCpm !=null) {
                        quickLinkMediaStore.save(quickLinkCpm);
                    }

                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }
                markProcessed(db, tableName, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The oauth parameter is used as the staging table name.
     */
    public void syncWorkNextActionSpecs(String oauth, WorkNextActionStore workNextActionStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(oauth);
            while (true) {
                cursor = db.queryWithLimit(oauth, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    WorkNextActionSpec workNextActionSpec = WorkNextActionSpec.fromJson(jsonObject,context);
                    if(workNextActionSpec != null){
                        workNextActionStore.saveNextAction(workNextActionSpec);
                    }

                    ids.add(id);
                }
                markProcessed(db, oauth, ids);
                // Here progress is added once per batch by the batch size rather than once per
                // row.
                SyncCounter.count += cursor.getCount();
                AppUtils.notifyProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void syncCustomerTags(String oauth, CustomerTagDao customerTagDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(oauth);
            while (true) {
                cursor = db.queryWithLimit(oauth, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    CustomerTag customerTagDetails = CustomerTag.fromJson(jsonObject,context);
                    if(customerTagDetails != null){
                        customerTagDao.saveCustomerTag(customerTagDetails);
                    }

                    ids.add(id);
                }
                markProcessed(db, oauth, ids);
                SyncCounter.count += cursor.getCount();
                AppUtils.notifyProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void syncFormsGroupingSpecs(String oauth, FormsGroupingDao formsGroupingDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(oauth);
            while (true) {
                cursor = db.queryWithLimit(oauth, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    FormsGroupingSpec formsGroupingSpec = FormsGroupingSpec.fromJson(jsonObject,context);
                    formsGroupingDao.save(formsGroupingSpec);
                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }
                markProcessed(db, oauth, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void syncQuickLinksConfigurations(String oauth, QuickLinkDao quickLinkDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(oauth);
            while (true) {
                cursor = db.queryWithLimit(oauth, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    QuickLinksConfiguration2 quickLinksConfiguration = QuickLinksConfiguration2.fromJson(jsonObject,context);

                    if(quickLinksConfiguration != null){
                        quickLinkDao.saveQuickLink(quickLinksConfiguration);
                    }

                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }
                markProcessed(db, oauth, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void syncWorkNextWorkSpecs(String oauth, WorkNextWorkSpecDao workNextWorkSpecDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(oauth);
            while (true) {
                cursor = db.queryWithLimit(oauth, new String[] {jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    WorkNextWorkSpec workNextWorkSpec = WorkNextWorkSpec.fromJson(jsonObject,context);
                    if(workNextWorkSpec != null) {
                        workNextWorkSpecDao.saveNextWorkSpec(workNextWorkSpec);
                    }
                    ids.add(id);
                }
                markProcessed(db, oauth, ids);
                SyncCounter.count += cursor.getCount();
                AppUtils.notifyProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the json_data of the first row of the table regardless of its processed flag, or
     * null when the table is empty.
     */
    public String getFirstValue(String tableName) {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        String firstValue = null;
        try {
            cursor = db.queryWithLimit(tableName, new String[] {jsonDataColumn},null, null, null, null,
                    null, "1");
            if (cursor.moveToNext()) {
                firstValue = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return firstValue;
    }

    /**
     * Reads every row of the table without the processed filter and replaces all stored configs
     * only when at least one row exists, so an empty table leaves existing configs untouched.
     * Nothing is marked processed here.
     */
    public void syncCustomerFieldConfigs(String tableName, CustomerTypeWiseConfigsDao customerTypeWiseConfigsDao) throws JSONException {
        List<String> customerFieldsConfigJsonList = getStringColumnValues(tableName);
        if(customerFieldsConfigJsonList!=null && customerFieldsConfigJsonList.size() > 0) {
            List<CustomerFieldConfig> fieldsConfigList = new ArrayList<>(customerFieldsConfigJsonList.size());
            for (String fieldsConfigJson : customerFieldsConfigJsonList) {
                JSONObject jsonObject = new JSONObject(fieldsConfigJson);
                CustomerFieldConfig customerFieldConfig = CustomerFieldConfig.fromJson(jsonObject, context);
                fieldsConfigList.add(customerFieldConfig);
                SyncCounter.count += 1;
            }
            // All configs are parsed before deleteAll, so a JSONException from a bad row leaves
            // the old configs in place.
            if (fieldsConfigList.size() > 0) {
                customerTypeWiseConfigsDao.deleteAll();
                for (CustomerFieldConfig customerFieldConfig : fieldsConfigList) {
                    customerTypeWiseConfigsDao.insert(customerFieldConfig);
                }
            }
            AppUtils.notifyProgress(null, context, true);
        }
    }

    public void syncFormsGroupings(String tableName, FormsGroupingDao2 formsGroupingDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try{
            SyncCounter.count += countPendingRows(tableName);
            while (true)
            {
                cursor = db.queryWithLimit(tableName, new String[]{jsonDataColumn, autoIdColumn}    ,
                        processedColumn + " = 0",null,null,null,null,"1000");

                if(cursor.getCount() == 0){
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                if(cursor.getCount() > 0){
                    // processPendingRecords runs before the batch's own rows are saved, once for
                    // every batch.
                    processPendingRecords(db, tableName, formsGroupingDao);
                }
                while (cursor.moveToNext()){
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int id = cursor.getInt(1);
                    FormsGroupingDto dto = FormsGroupingDto.fromJson(jsonObject,context);
                    formsGroupingDao.save(dto);
                    ids.add(id);
                    SyncCounter.count += 1;
                    AppUtils.notifyProgress(null, context, true);
                }
                markProcessed(db, tableName, ids);
            }
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    }
