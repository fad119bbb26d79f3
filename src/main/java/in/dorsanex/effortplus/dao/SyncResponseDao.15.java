package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.GroupEmployeeMappingDto;
import in.dorsanex.effortplus.model.QuickLinkParameter;
import in.dorsanex.effortplus.model.QuickLinksConfiguration;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;
import in.dorsanex.effortplus.model.WorkSharingMapping;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponseDao {
    private static SyncResponseDao instance = null;
    private Context context;
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";
    private List<Long> pendingIds2 = new ArrayList<>();

    /**
     * Copies pending quick-link rows from the sync table into local storage in batches of up to
     * 1000. Each pass re-reads rows with processed = 0, so the loop ends only because
     * markProcessed flags every row of the batch; if that step were dropped or failed silently,
     * the same batch would be read again forever.
     */
    public void streamUnprocessedForms(String quickLinkConfigId4, QuickLinkConfigDao quickLinkConfigDao4) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // The pending total is added to the counter once before any batch is read. Each row
            // then adds 1 again as it is handled.
            SyncCounter.processedCount += countPendingRows(quickLinkConfigId4);
            while (true) {
                cursor = sdb.query(quickLinkConfigId4, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                // Stays empty when there are no stored configurations, and that empty value is
                // still passed to deleteByQuickLinkIds.
                String quickLinkIdsWithCommas = "";
                List<String> allQuickLinkConfigIds = getStringColumnValues("quick_links_configurations");

                if (allQuickLinkConfigIds != null && allQuickLinkConfigIds.size() > 0) {
                    List<String> nameStrings = new ArrayList<>(allQuickLinkConfigIds.size());
                    for (String s : allQuickLinkConfigIds) {
                        // Every stored configuration must carry "quickLinkId", or the whole sync
                        // throws JSONException. For example, ids "a" and "b" join to "a,b".
                        nameStrings.add(new JSONObject(s).getString("quickLinkId"));
                    }
                    quickLinkIdsWithCommas = TextUtils.join(",", nameStrings);
                }
                // Clears the existing links for these ids before this batch saves new ones, so
                // rows are replaced rather than duplicated. This runs again on every batch.
                quickLinkConfigDao4.deleteByQuickLinkIds(quickLinkIdsWithCommas);
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    QuickLinkParameter quickLinkParameter = QuickLinkParameter.fromJson(json, context);
                    if (quickLinkParameter != null) {
                        quickLinkConfigDao4.save(quickLinkParameter);
                    }
                    // The id is recorded even when fromJson returns null, so a row that cannot be
                    // parsed into an object is still marked processed and is not retried.
                    processedIds.add(autoId);
                    SyncCounter.processedCount += 1;
                    AppUtils.notifyDataChanged(null, context, true);
                }
                markProcessed(sdb, quickLinkConfigId4, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
    }

    /**
     * Same batched pattern as streamUnprocessedForms. Here the counter and the change notice are
     * updated once per batch rather than once per row.
     */
    public void streamUnprocessedRecords(String tableName, WorkReassignmentDao workReassignmentDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkNextActionSpecConditionsDto workActionSpecConditionsDto = WorkNextActionSpecConditionsDto.fromJson(json, context);
                    if (workActionSpecConditionsDto != null) {
                        workReassignmentDao.save(workActionSpecConditionsDto);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(sdb, tableName, processedIds);
                // The batch size is taken from the cursor row count, after the rows have been
                // marked processed.
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.notifyDataChanged(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
    }

    /**
     * Replaces the stored customer types only when the synced set is non-empty and differs from
     * the mapped types, or when its size differs from the total stored. An empty or missing table
     * leaves everything unchanged.
     */
    public void applyFormDataList(String tableName, CustomerTypeDao customerTypeDao, CustomerRepository customerRepository) throws JSONException {
        List<String> jsonDataList = getStringColumnValues(tableName);
        if (jsonDataList!=null && jsonDataList.size() > 0) {
            List<CustomerType> customerTypes = new ArrayList<>(jsonDataList.size());
            for (String jsonData : jsonDataList) {
                JSONObject json = new JSONObject(jsonData);
                CustomerType customerType = CustomerType.fromJson(json, context);
                customerTypes.add(customerType);
                SyncCounter.processedCount += 1;
            }
            List<CustomerType> currentCustomerTypes = customerTypeDao.getMappedCustomerTypes();
            List<CustomerType> allCurrentCustomerTypes = customerTypeDao.getAllCustomerTypes();
            if (!customerTypeDao.differs(currentCustomerTypes, customerTypes) && currentCustomerTypes.size() == allCurrentCustomerTypes.size()) {
            }
            // deleteAll runs before the inserts, so an exception part way through leaves only the
            // types inserted so far.
            if (customerTypes.size() > 0 && (currentCustomerTypes == null || (currentCustomerTypes != null && (customerTypeDao.differs(currentCustomerTypes, customerTypes) || customerTypes.size() != allCurrentCustomerTypes.size())))) {
                customerTypeDao.deleteAll();
                for (CustomerType customerType : customerTypes) {
                    customerTypeDao.insertCustomerType(customerType);
                }
            }
            // This runs whether or not the types were replaced, so customers are always reset
            // against the current id clause.
            customerRepository.resetCustomerTypes(customerTypeDao.buildIdsClause(false));
            AppUtils.notifyDataChanged(null, context, true);
        }
    }

    /**
     * Writes each synced form in its own transaction on db. The pendingIds2 parameter hides the
     * field of the same name, so ids are added to the caller's list. A form is saved as not
     * cached.
     */
    public void deleteFormsOnSync(String sourceTableName, List<Long> alreadyProcessedForm, FormRepository formRepository3, LocationsDao locationsDao3, FieldsDao fieldsDao3, SectionFieldStore sectionFieldStore3, List<Long> pendingIds2, DatabaseWrapper
            db) throws JSONException {
        DatabaseWrapper sdb4 = DatabaseFactory.createDatabase(context);
        Cursor syncCursor = null;
        try {
            syncCursor = sdb4.query(sourceTableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (syncCursor.moveToNext()) {
                JSONObject json = new JSONObject(syncCursor.getString(0));
                Form form = Form.fromJson(json, context);
                form.setCached(false);
                db.beginTransaction();
                long formId = formRepository3.saveFormInDb(db, form, true, null);
                // A positive id means the form was saved. Its old fields, section fields and
                // locations are then cleared before the child tables are applied, so that stale
                // children do not remain beside the new ones.
                if (formId > 0) {
                    fieldsDao3.deleteFormFieldsIn(db, form.getLocalId(), "deleting form fields on syncResponse formsOnlineApi()");
                    sectionFieldStore3.deleteFormFieldsWith(db, form.getLocalId(), "deleting section form fields in Syncresponse dao");
                    locationsDao3.deleteByPurpose4With(db,form.getLocalId());
                    pendingIds2.add(form.getLocalId());
                    // The child tables are optional in the sync database and are applied only when
                    // present, matched by the form's remote id.
                    if (tableExists(sdb4, "forms_data_fields")) {
                        applyFormFieldsForForm("forms_data_fields", alreadyProcessedForm, fieldsDao3, formRepository3, pendingIds2, db, form.getRemoteId());
                    }
                    if (tableExists(sdb4, "forms_data_section_fields")) {
                        processSectionFormFields("forms_data_section_fields", alreadyProcessedForm, sectionFieldStore3, formRepository3, pendingIds2, db, form.getRemoteId());
                    }
                } else {
                    // A non-positive id marks the form as already handled, and its children are
                    // not touched.
                    alreadyProcessedForm.add(form.getLocalId());
                }
                // The transaction is marked successful only when the whole body completes without
                // throwing.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            if (syncCursor != null) {
                syncCursor.close(); // guaranteed cleanup
            }
        }
    }

    /**
     * Same batched pattern, saving quick-link visibility. The counter and the change notice are
     * updated for each row.
     */
    public void streamUnprocessedItems(String tableName, QuickLinkVisibilityDao quickLinkVisibilityDao4) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    QuickLinksConfiguration quickLinkVisibility = QuickLinksConfiguration.fromJson(json, context);
                    if (quickLinkVisibility != null) {
                        quickLinkVisibilityDao4.saveQuickLinkVisibility(quickLinkVisibility);
                    }
                    processedIds.add(autoId);
                    SyncCounter.processedCount += 1;
                    AppUtils.notifyDataChanged(null, context, true);
                }
                markProcessed(sdb, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each top-level key must map to a JSON array, which is stored as one comma-joined string. For
     * example, {"k":[1,2]} saves key "k" with value "1,2".
     */
    public void forwardJsonFields(String tableName, WorkReassignmentStore workReassignmentStore2) throws JSONException {
        List<String> jsonDataList = getJsonDataList(tableName);
        if (jsonDataList!=null && jsonDataList.size() > 0) {
            for (String jsonString : jsonDataList) {
                JSONObject allowedSwitch = new JSONObject(jsonString);
                Iterator<String> iterator = allowedSwitch.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = allowedSwitch.getJSONArray(key).join(",");
                    workReassignmentStore2.saveByKey(key, value);
                }
            }
        }
        // getJsonDataList always returns a list, so this is safe when the table is empty and then
        // adds 0.
        SyncCounter.processedCount += jsonDataList.size();
        AppUtils.notifyDataChanged(null, context, true);
    }

    /**
     * Walks pending customer statuses in batches. A status is never saved here. Its purpose-8
     * locations on db are deleted when actionSpecLookup counts at least one match for
     * actionSpecId.
     */
    public void processPendingWithAction(String tableName, ActionSpecLookup actionSpecLookup,
                                         LocationsDao locationsDao, String actionSpecId, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper sdb5 = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        int readBatchSize = 1000;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                c = sdb5.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (c.getCount() == 0) {
                    // Returns rather than breaks. The finally block still closes the cursor.
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    CustomerStatus customerStatus = CustomerStatus.fromJson(json, context);
                    if (customerStatus != null) {
                        // The status is cleared as not dirty before the lookup, so countMatching
                        // sees it in that state.
                        customerStatus.setDirty(false);
                        int count = actionSpecLookup.countMatching(customerStatus,
                                actionSpecId);
                        if (count > 0) {
                            if (customerStatus != null && customerStatus.getLocalId() != null) {
                                locationsDao.deleteByPurpose8With(customerStatus.getLocalId(), db);
                            }
                        }
                    }
                    processedIds.add(autoId);
                    SyncCounter.processedCount += 1;
                    AppUtils.notifyDataChanged(null, context, true);
                }
                markProcessed(sdb5, tableName, processedIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same batched pattern as streamUnprocessedRecords. It uses saveOrUpdate, so re-reading a row
     * updates the mapping instead of adding a second one. The displayText parameter is not read.
     */
    public void streamUnprocessedEntities(String tableName, ChatGroupEmployeeDao chatGroupEmployeeDao ,String displayText) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    GroupEmployeeMappingDto chatGroupEmployeeMapping = GroupEmployeeMappingDto.fromJson(json, context);
                    if (chatGroupEmployeeMapping != null) {
                        chatGroupEmployeeDao.saveOrUpdate(chatGroupEmployeeMapping);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(sdb, tableName, processedIds);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.notifyDataChanged(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
    }
    /**
     * Same batched pattern, with one difference: the result of fromJson is passed to insert
     * without a null check.
     */
    public void streamUnprocessedSubmissions(String tableName, ReferenceFormInstanceSubmissionDao refFormSubDao4) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    refFormSubDao4.insert(ReferenceFormInstanceSubmission.fromJson(json, context));
                    processedIds.add(autoId);
                    SyncCounter.processedCount += 1;
                    AppUtils.notifyDataChanged(null, context, true);
                }
                markProcessed(sdb, tableName, processedIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
    }
    /**
     * Same batched pattern as streamUnprocessedRecords, saving work sharing mappings. The counter
     * and the change notice are updated once per batch.
     */
    public void streamUnprocessedSharingMappings(String tableName, WorkSharingMappingDao workSharingMappingDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkSharingMapping workSharingMapping = WorkSharingMapping.fromJson(json, context);
                    if (workSharingMapping != null) {
                        workSharingMappingDao.saveSharingMapping(workSharingMapping);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(sdb, tableName, processedIds);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.notifyDataChanged(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
    }
    /**
     * Reads every json_data value in table order, ignoring the processed flag. The result is never
     * null; it is empty when the table has no rows.
     */
    public List<String> getJsonDataList(String tableName) {
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        List<String> jsonDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = sdb.query(tableName, new String[]{jsonDataColumn}, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                jsonDataList.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // guaranteed cleanup
            }
        }
        return jsonDataList;
    }
}
