package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntitySectionFieldDao2;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.SyncResponseDao;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowHistoryDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntitySectionField;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One run of applying a sync response, and the progress counters that the response handlers
 * (SyncResponseDao) advance while they replay the downloaded tables.
 */
public class SyncCounter {

    // Rows replayed so far in this run, under the names the handlers use.
    public static int processedCount;
    public static int count;
    public static int syncedRecordCount;
    public static int syncedCount;
    public static int syncProgress;
    public static int recordCount;
    public static int processedRecordCount;
    /** Device events flushed with the sync. */
    public static int eventCounter;
    /**
     * Set while a run applies a sync response (SyncService sets it as processing starts); null
     * when none does, so that SyncService's next run goes ahead.
     */
    public static Integer activeCounter;
    /** Specs of works that became actionable while a response was applied. */
    public static Set<Long> pendingWorkIds = new HashSet<>();

    private final Context context;
    private Date localSyncTime;
    private Date serverTime;
    private String languageSupport;

    public SyncCounter(Context context) {
        this.context = context;
    }

    /**
     * Starts a run: every counter back to zero and the local time of this sync taken now.
     */
    public void prepareCounter(Context context) {
        processedCount = 0;
        count = 0;
        syncedRecordCount = 0;
        syncedCount = 0;
        syncProgress = 0;
        recordCount = 0;
        processedRecordCount = 0;
        pendingWorkIds.clear();
        localSyncTime = new Date();
    }

    /**
     * Applies a downloaded sync database: each staging table that it holds is replayed into the
     * local one by its handler in SyncResponseDao, people and specs first, then customers and
     * entities, then (DatabaseUpgrader) the forms and works that name them. A table is named by
     * its path in the sync answer, "/" as "_" and camel case as snake case (forms/specs/formSpecs:
     * forms_specs_form_specs). The server time of the sync is the one the download carries (table
     * sync_time), else the moment the run started; applying the same download again keeps it.
     */
    public boolean processSync(Context context, SyncModules syncModules) {
        if (localSyncTime == null) {
            prepareCounter(context);
        }
        DatabaseUpgrader upgrader = new DatabaseUpgrader(context);
        DatabaseWrapper staging = DatabaseFactory2.openDatabase(context);
        boolean applied;
        Date downloadTime = null;
        try {
            applyTables(context, upgrader, staging, syncModules);
            if (upgrader.tableExists(staging, "sync_time")) {
                for (String json : SyncResponseDao.getInstance(context).getJsonDataList("sync_time")) {
                    downloadTime = DateUtils2.parse(new JSONObject(json).optString("syncTime"));
                }
            }
            applied = upgrader.upgradeDatabase(context);
        } catch (JSONException e) {
            applied = false;
        } finally {
            // the next sync's download rewrites the file
            DatabaseFactory2.releaseDatabase(staging);
            activeCounter = null;
        }
        if (applied) {
            serverTime = downloadTime != null ? downloadTime : localSyncTime;
        }
        return applied;
    }

    /** The tables in the order of FormSyncParser, which reads the same records from JSON. */
    private void applyTables(Context context, DatabaseUpgrader upgrader, DatabaseWrapper staging,
                             SyncModules syncModules) throws JSONException {
        SyncResponseDao dao = SyncResponseDao.getInstance(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (upgrader.tableExists(staging, "employees")) {
            dao.applyStatusRecords("employees", EmployeeDao.getInstance(context), EntityFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "employee_under_ids")) {
            dao.loadEmployeeUnderIds("employee_under_ids", SettingsStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_specs")) {
            dao.drainForms("forms_specs_form_specs", FormSpecDao.getInstance(context), PageSpecStore.getInstance(context),
                    DataSourceFormSpecDao.getInstance(context), DataSourceRequestHeaderDao.getInstance(context),
                    DataSourceRequestParamDao.getInstance(context), DataSourceResponseMappingDao.getInstance(context),
                    WorkSpecFormSpecFollowUpDao.getInstance(context), FieldValidationCriteriaDao.getInstance(context),
                    StockFilterDao.getInstance(context), ListFilteringCriteriaDao.getInstance(context),
                    FormFilteringDao.getInstance(context), FormCleanUpRuleDao.getInstance(context),
                    OfflineListUpdateDao.getInstance(context), CustomEntityFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_page_specs")) {
            dao.drainPageSpecs("forms_specs_page_specs", PageSpecStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_field_group_specs")) {
            dao.dispatchPendingUnits("forms_specs_form_field_group_specs", FormFieldGroupStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_data_added")) {
            // entity fields that name an entity not yet stored are saved again once all are
            List<AssignmentRecord> entityFields = new ArrayList<>();
            List<EntitySectionField> entitySectionFields = new ArrayList<>();
            EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(context);
            EntitySectionFieldDao2 entitySectionFieldDao = EntitySectionFieldDao2.getInstance(context);
            dao.processEntities("entities_data_added", EntityDao.getInstance(context), db, null, entityFieldDao,
                    entitySectionFieldDao, entityFields, entitySectionFields, new HashMap<>(), syncModules);
            for (AssignmentRecord field : entityFields) {
                entityFieldDao.saveEntityFieldDefault(field);
            }
            for (EntitySectionField field : entitySectionFields) {
                entitySectionFieldDao.save(field);
            }
        }
        if (upgrader.tableExists(staging, "forms_specs_visibility_dependency_criterias")) {
            dao.applyRecordBatch("forms_specs_visibility_dependency_criterias", VisibilityCriteriaStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_field_color_dependency_criterias")) {
            dao.dispatchPendingAccounts("forms_specs_form_field_color_dependency_criterias", ColorDependencyDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_customer_filtering_criterias")) {
            dao.processFormFieldConditions("forms_specs_customer_filtering_criterias", CustomerFilterStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_field_validation_critirias")) {
            dao.processFieldValidationCriteria("forms_specs_field_validation_critirias", FieldValidationCriteriaDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_list_filtering_criterias")) {
            dao.processFilterCriteria("forms_specs_list_filtering_criterias", ListFilteringCriteriaDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_custom_entity_filtering_criterias")) {
            dao.drainTasks("forms_specs_custom_entity_filtering_criterias", CustomEntityFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "territories")) {
            dao.processJsonRecords("territories", TerritoryDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_stock_form_configurations")) {
            dao.processStockFilters("forms_specs_stock_form_configurations", StockFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_offline_list_update_configurations")) {
            dao.drainEntities("forms_specs_offline_list_update_configurations", OfflineListUpdateDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_spec_data_source")) {
            dao.applyPendingForms("forms_specs_form_spec_data_source", DataSourceFormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_request_headers")) {
            dao.applyPendingWorkSpecs("forms_specs_data_source_request_headers", DataSourceRequestHeaderDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_request_params")) {
            dao.applyPendingLocations("forms_specs_data_source_request_params", DataSourceRequestParamDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_response_mappings")) {
            dao.replayItems("forms_specs_data_source_response_mappings", DataSourceResponseMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_specs_visibility_map")) {
            dao.splitByFlag("forms_specs_form_specs_visibility_map", FormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_fields")) {
            dao.processPendingInTransaction("forms_specs_fields", FieldSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_field_valid_values")) {
            dao.processFieldValueSpecs("forms_specs_field_valid_values", FieldValueSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_sections")) {
            dao.processSectionSpecs("forms_specs_sections", SectionSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_section_fields")) {
            dao.replayComponents("forms_specs_section_fields", SectionFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_section_field_valid_values")) {
            dao.replayDrafts("forms_specs_section_field_valid_values", SectionFieldValueStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_work_spec_form_spec_follow_up")) {
            dao.applyPendingTaskAssignments("forms_specs_work_spec_form_spec_follow_up", WorkSpecFormSpecFollowUpDao.getInstance(context),
                    FollowUpFieldMappingStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_work_form_field_map")) {
            dao.processFollowUpFieldMappings("forms_specs_work_form_field_map", FollowUpFieldMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "workflow_specs_workflows")) {
            dao.drainWorkFlowSpecs("workflow_specs_workflows", WorkFlowSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "workflow_specs_workflow_entity_map")) {
            dao.drainWorkFlowFormSpecMappings("workflow_specs_workflow_entity_map", WorkFlowEntityMappingDao.getInstance(context),
                    new HashSet<>());
        }
        if (upgrader.tableExists(staging, "workflow_data_workflow_form_status_history")) {
            dao.drainWorkFlowHistories("workflow_data_workflow_form_status_history", WorkFlowHistoryDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_clean_up_rules")) {
            dao.dispatchPendingTasks("forms_specs_form_clean_up_rules", FormCleanUpRuleDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers")) {
            dao.processPendingForms("customers", CustomerRepository.getInstance(context), null,
                    CustomerTagDao.getInstance(context), AnniversaryRepository.getInstance(context), syncModules);
        }
        if (upgrader.tableExists(staging, "customer_tags")) {
            dao.syncCustomerTags("customer_tags", CustomerTagDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "tags")) {
            dao.processTags("tags", TagDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "anniversary_events")) {
            dao.drainAnniversaries("anniversary_events", AnniversaryRepository.getInstance(context));
        }
    }

    /**
     * A sync response succeeded unless it carries a "code" other than 0 or 200; text that is not
     * a JSON object is no success.
     */
    public boolean isSuccess(String responseJson) {
        try {
            JSONObject json = new JSONObject(responseJson);
            if (json.isNull("code")) {
                return true;
            }
            int code = json.getInt("code");
            return code == 0 || code == 200;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Takes the server's time ("serverTime") and the language setting ("supportMultiLanguage")
     * from a sync response and keeps which request it answered.
     */
    public void recordResponse(Context context, String responseJson, String syncRequestId) {
        if (localSyncTime == null) {
            localSyncTime = new Date();
        }
        try {
            JSONObject json = new JSONObject(responseJson);
            Date time = json.isNull("serverTime") ? null : DateUtils2.parse(json.getString("serverTime"));
            serverTime = time != null ? time : localSyncTime;
            languageSupport = json.isNull("supportMultiLanguage") ? null : json.getString("supportMultiLanguage");
        } catch (JSONException e) {
            serverTime = localSyncTime;
        }
        ApiResponseDao.getInstance(context).saveResponse("sync_response_request_id",
                syncRequestId == null ? "" : syncRequestId);
    }

    /**
     * Keeps which request failed and with what code.
     */
    public void recordError(Context context, String syncRequestId, String errorCode) {
        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(context);
        apiResponseDao.saveResponse("sync_error_request_id", syncRequestId == null ? "" : syncRequestId);
        apiResponseDao.saveResponse("sync_error_code", errorCode == null ? "" : errorCode);
    }

    /**
     * Recomputes the actionable and relevant flags of the given works; true when there were any.
     */
    public boolean updateActionableAndRelevantFlags(Set<Long> workIds) {
        if (workIds == null || workIds.isEmpty()) {
            return false;
        }
        WorksDao.getInstance(context).updateActionableList(new ArrayList<>(workIds),
                DatabaseManager.getInstance(context).getSharedDatabase());
        return true;
    }

    public Date getLocalSyncTime() {
        return localSyncTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public String getLanguageSupport() {
        return languageSupport;
    }
}
