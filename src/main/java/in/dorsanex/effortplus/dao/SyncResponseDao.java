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
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.DayPlanAdditionalDetails;
import in.dorsanex.effortplus.model.DayPlanCustomEntityStatusDto;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.DayplanCustomerStatus;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.HomeScreenIconMedia;
import in.dorsanex.effortplus.model.FieldValueSpec;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldConfig;
import in.dorsanex.effortplus.model.WorkSpecPermission;
import in.dorsanex.effortplus.model.WorkSpecToolAutoCopyConfigurationsDto;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.model.WorkSpecToolGroupsDto;
import java.util.HashSet;
import in.dorsanex.effortplus.DatabaseFactory;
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
import android.util.Log;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.ItemRecord2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormMapping;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkSpecAttachmentSpecDto;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatusDto;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import in.dorsanex.effortplus.FormJsonBuilder;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.JobStageStatus;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.model.LeaveQuotaMapping;
import in.dorsanex.effortplus.model.LeaveTypeQuotaBounds;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.TagDto;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import in.dorsanex.effortplus.model.EntityFiltersFunctionFieldsMapping;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.model.NamedLocation;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.SectionFieldSpec2;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.model.TypeStateMapping;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.WorkSubTask2;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.model.WorkUnassignmentCriteria;
import in.dorsanex.effortplus.model.ActivityFormMappingDto;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.model.FieldBasedAutoSectionInstance;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFieldSpec;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import java.text.ParseException;
import org.json.JSONArray;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.MarkMyLocation;
import in.dorsanex.effortplus.model.Message2;
import in.dorsanex.effortplus.model.MobileAppToolAttachmentConfiguration;
import in.dorsanex.effortplus.model.MobileAppToolRequestHeader;
import in.dorsanex.effortplus.model.MobileAppToolRequestParamSummary;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionRoleMapping;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkActionSpecEndCondition;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec2;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.model.ApplicationCopyConfiguration;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;
import in.dorsanex.effortplus.model.FormCleanUpRule;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.MobileAppToolRequestParam;
import in.dorsanex.effortplus.model.MobileAppToolResponseParamSummary;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignment;
import in.dorsanex.effortplus.model.WorkActionVisibilityConfigurations;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.model.WorkUnassignmentCondition;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.CompletedActivityDto;
import in.dorsanex.effortplus.model.EnableCheckoutConfigForWorkActions;
import in.dorsanex.effortplus.model.FormFieldSpecExtra;
import in.dorsanex.effortplus.model.MonthPlan2;
import in.dorsanex.effortplus.model.MonthPlanDayWiseDetails;
import in.dorsanex.effortplus.model.WorkCheckInLocationDto;
import in.dorsanex.effortplus.model.WorkExternalActionConditions;
import android.database.DatabaseUtils;
import in.dorsanex.effortplus.model.FormSpecVisibilityInForms;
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
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.model.WorkFlowHistory;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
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
import in.dorsanex.effortplus.model.CustomerFieldConfig;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FormsGroupingDto;
import in.dorsanex.effortplus.model.FormsGroupingSpec;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.WorkNextActionSpec;
import in.dorsanex.effortplus.model.WorkNextWorkSpec;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.GroupEmployeeMappingDto;
import in.dorsanex.effortplus.model.QuickLinkParameter;
import in.dorsanex.effortplus.model.QuickLinksConfiguration;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;
import in.dorsanex.effortplus.model.WorkSharingMapping;

/**
 * Applies staged sync responses to local tables. Each staging table holds one JSON document per
 * row in json_data, keyed by autoId. Batched readers select rows whose processed flag is 0 and
 * mark them processed after each batch, so a rerun resumes where the last one stopped.
 */
public class SyncResponseDao {
    private static SyncResponseDao instance = null;
    private Context context;
    private List<Long> pendingIds = new ArrayList<>();
    /**
     * pendingIds2 is never read or written in the methods shown.
     */
    private List<Long> pendingIds2 = new ArrayList<>();
    /**
     * Column names shared by all pending tables. Every batched method expects json_data, autoId
     * and processed to exist.
     */
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    /**
     * entityIdColumn is read only by processRecordsForEntity.
     */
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
    public void applyFormSpecDataSources(String pendingTable, DataSourceFormSpecDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            // Adds the rows already flagged as processed (see countPendingRows) to the progress
            // counter before the new rows are counted one by one below.
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
    public void applyChatGroups(String pendingTable, ChatGroupDao chatGroupDao, String unusedTableName, ChatGroupEmployeeDao employeeDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
     * Same batching as applyFormSpecDataSources, but each batch and its processed flags run inside one
     * transaction on transactionDb, so saved fields and their flags commit together.
     */
    public void applyRichTextFormFields(String pendingTable, RichTextFieldStore dao, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
            c = db.query(pendingTable, new String[] {jsonDataColumn}, null, null, null, null, null);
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
            c = db.query(table, new String[] {jsonDataColumn}, null, null, null, null, null);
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

    public void applyDataSourceRequestHeaders(String pendingTable, DataSourceRequestHeaderDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
    public void applyHideSubTaskConfigs(String pendingTable, HideSubTaskDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
                c = db.query(pendingTable, new String[] {jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (c.getCount() == 0) {
                    break;
                }
                List<Integer> ids = new ArrayList<>();
                String idsCsv = "";
                List<String> savedIds = getStringColumnValues("works_specs_work_specs");
                if (savedIds != null && savedIds.size() > 0) {
                    List<String> parentWorkSpecIds = new ArrayList<>(savedIds.size());
                    for (String json : savedIds) {
                        parentWorkSpecIds.add(new JSONObject(json).getString("workSpecId"));
                    }
                    idsCsv = TextUtils.join(",", parentWorkSpecIds);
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
     * Transaction per batch, as in applyRichTextFormFields; null DTOs are skipped but still
     * flagged.
     */
    public void applyRichTextSectionFields(String pendingTable, RichTextFieldDao dao, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
    public void applyWorkSpecFormSpecFollowUps(String pendingTable, WorkSpecFormSpecFollowUpDao dao, FollowUpFieldMappingStore followUpFieldMappingStore, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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

    public void applyDataSourceRequestParams(String pendingTable, DataSourceRequestParamDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
    public void applyJobHistories(String pendingTable, JobHistoryDao jobHistoryDao, LocationsDao locationsDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            SyncCounter.processedRecordCount += countPendingRows(pendingTable);
            while (true) {
                if (c != null) c.close();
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
                        if (jobHistory.getId() != null) {
                            locationsDao.deleteByPurpose3(jobHistory.getId());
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
     * Records the local parent id of a subtask work in pendingIds. A remote parent id is mapped to
     * a local id first; otherwise the client-side parent id is used as it is. Non-subtask works
     * add nothing.
     */
    private void collectSubTaskParentIds(DatabaseWrapper db, WorksDao worksDao, Work work) {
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
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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
    public void replayRoutePlans(String tableName, RoutePlanDao routePlanDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                // Fetches at most 1000 rows whose processed flag is 0. The loop only moves forward
                // because markProcessed flips that flag on the batch. If a batch were not marked,
                // the next query would return the same rows again. An empty result ends the method
                // through the early return.
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    RoutePlan routePlan = RoutePlan.fromJson(item, context);
                    // A plan flagged deleted is removed by its route id instead of being saved, so
                    // the server's deletion reaches the local tables.
                    if (routePlan.isDeleted()) {
                        routePlanDao.deleteForPlan(routePlan.getRouteId(), "Deleting route plan as it deleted from server");
                    } else {
                        routePlanDao.save(routePlan);
                    }
                    processedIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                // Every row read in the batch is marked, including ones that produced no save.
                // None of them are picked up again.
                markProcessed(openDatabase, tableName, processedIds);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayWorkSpecPermissions(String tableName, WorkSpecPermissionDao workSpecPermissionDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkSpecPermission permission = WorkSpecPermission.fromJson(item, context);
                    if (permission != null) {
                        workSpecPermissionDao.savePermission(permission);
                    }
                    processedIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, tableName, processedIds);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void applyCustomEntitySyncedIds(String tableName, CustomEntityDao customEntityDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // Reads every row in the table regardless of the processed flag and without a 1000-row
            // limit, so the whole table is held by one cursor.
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    // Each key is parsed as a long and its value is read as a long. With {"12":
                    // 500}, markSynced(12, 500) is called. A non-numeric key throws
                    // NumberFormatException, which is not a JSONException and escapes this method.
                    customEntityDao.markSynced(Long.parseLong(next), item.getLong(next));
                }
                SyncCounter.processedCount++;
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayDataSourceResponseMappings(String tableName, DataSourceResponseMappingDao dataSourceResponseMappingDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    dataSourceResponseMappingDao.save(DataSourceResponseMapping.fromJson(item, context));
                    processedIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, tableName, processedIds);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayHomeScreenIconMedia(String tableName, HomeScreenIconMediaDao homeScreenIconMediaDao, DatabaseWrapper databaseWrapper) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    HomeScreenIconMedia media = HomeScreenIconMedia.fromJson(item, context);
                    if (media != null) {
                        if (!TextUtils.isEmpty(media.getHomeItemId())) {
                            // Only when the item id is non-empty, any stored media matching the
                            // same item, media id, width and MIME type is removed before saving. A
                            // repeated sync then replaces that entry rather than adding a second
                            // one.
                            homeScreenIconMediaDao.deleteByHomeItemAndMedia(media.getHomeItemId(), media.getMediaId(), media.getWidth(), media.getMimeType(), databaseWrapper);
                        }
                        homeScreenIconMediaDao.save(media);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(openDatabase, tableName, processedIds);
                // Progress is added per batch here, after the marking, not per row.
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replaySectionFields(String tableName, SectionFieldDao sectionFieldDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    sectionFieldDao.saveFieldSpec(SectionFieldSpec.fromJson(item, context));
                    processedIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, tableName, processedIds);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayToolAutoCopyConfigs(String tableName, ToolAutocopyConfigDao toolAutocopyConfigDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // All rows are read in one pass with no processed filter and no batching. Null DTOs
            // are skipped without error.
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecToolAutoCopyConfigurationsDto workSpecFormDto = WorkSpecToolAutoCopyConfigurationsDto.fromJson(new JSONObject(cursor.getString(0)), context);
                if (workSpecFormDto != null) {
                    toolAutocopyConfigDao.save(workSpecFormDto);
                }
            }
            // The count is added once, after the loop, using the total number of rows the cursor
            // returned.
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void applyCustomerSyncedIds(String tableName, CustomerRepository customerRepository) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // Each JSON object maps a local customer id (the key) to a remote id (the value).
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    long localCustomerId = Long.parseLong(next);
                    long remoteId = item.getLong(next);
                    Long customerIdByRemoteId = customerRepository.getCustomerIdByRemoteId(remoteId);
                    // If the remote id is already attached to a different local customer, that
                    // customer is removed first, so one remote id ends up on one local row.
                    // Example: {"12": 500} while customer 7 holds remote id 500 calls
                    // deleteDuplicateCustomer(500), then setRemoteId(12, 500). If customer 12
                    // already holds 500, nothing is deleted.
                    if (customerIdByRemoteId != null && localCustomerId != customerIdByRemoteId.longValue()) {
                        customerRepository.deleteDuplicateCustomer(remoteId);
                    }
                    customerRepository.setRemoteId(localCustomerId, remoteId);
                }
                SyncCounter.processedCount++;
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayDayPlans(String tableName, DayPlannerDao dayPlannerDao, DayPlanCustomerDao dayPlanCustomerDao, DayPlanEntityStatusDao dayPlanEntityStatusDao, DayPlanAdditionalDao dayPlanAdditionalDao, String syncTime, SyncModules syncModules) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        // Day planners listed in syncModules are copied here. Plans in this list overwrite local
        // rows even when those rows are dirty. A null syncModules or a null list leaves it empty.
        ArrayList syncedDayPlanners = new ArrayList();
        if (syncModules != null && syncModules.getDayPlanners() != null) {
            syncedDayPlanners.addAll(syncModules.getDayPlanners());
        }
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    DayPlanner dayPlanner = DayPlanner.fromJson(item, context);
                    if (dayPlanner != null) {
                        boolean inList = AppUtils.containsDayPlanner(syncedDayPlanners, dayPlanner.getLocalId());
                        DayPlanner storedDayPlanner = dayPlannerDao.getDayPlannerById(dayPlanner.getLocalId());
                        // Local unsynced edits win unless the plan is in the given list
                        if (inList || storedDayPlanner == null || !storedDayPlanner.getDirty()) {
                            dayPlannerDao.saveDayPlanner(dayPlanner, syncTime);
                            ArrayList<DayplanCustomerStatus> customerStatuses = dayPlanner.getCustomerStatuses();
                            if (customerStatuses != null && customerStatuses.size() > 0) {
                                for (DayplanCustomerStatus dayplanCustomerStatus : customerStatuses) {
                                    // The status is linked to the plan's local id when present.
                                    // Otherwise the local id is looked up from the remote id. If
                                    // both are null, the status keeps whatever day plan id it
                                    // already had.
                                    if (dayPlanner.getLocalId() != null) {
                                        dayplanCustomerStatus.setLocalDayplanId(dayPlanner.getLocalId());
                                    } else if (dayPlanner.getRemoteId() != null) {
                                        dayplanCustomerStatus.setLocalDayplanId(dayPlannerDao.getLocalIdByRemoteId(dayPlanner.getRemoteId()));
                                    }
                                    dayPlanCustomerDao.save(dayplanCustomerStatus, syncTime);
                                }
                            }
                            ArrayList<DayPlanCustomEntityStatusDto> customEntityStatuses = dayPlanner.getCustomEntityStatuses();
                            if (customEntityStatuses != null && customEntityStatuses.size() > 0) {
                                for (DayPlanCustomEntityStatusDto dayPlanCustomEntityStatusDto : customEntityStatuses) {
                                    if (dayPlanner.getLocalId() != null) {
                                        dayPlanCustomEntityStatusDto.setLocalDayPlanId(dayPlanner.getLocalId());
                                    } else if (dayPlanner.getRemoteId() != null) {
                                        dayPlanCustomEntityStatusDto.setLocalDayPlanId(dayPlannerDao.getLocalIdByRemoteId(dayPlanner.getRemoteId()));
                                    }
                                    dayPlanEntityStatusDao.save(dayPlanCustomEntityStatusDto, syncTime);
                                }
                            }
                            ArrayList<DayPlanAdditionalDetails> additionalDetails = dayPlanner.getAdditionalDetails();
                            if (additionalDetails != null && additionalDetails.size() > 0) {
                                for (DayPlanAdditionalDetails dayPlanAdditionalDetails : additionalDetails) {
                                    if (dayPlanner.getLocalId() != null) {
                                        dayPlanAdditionalDetails.setDayPlanId(dayPlanner.getLocalId());
                                        // In the local-id branch, the customer id carried in the
                                        // JSON is treated as a remote id and replaced with the
                                        // matching local customer id. That lookup can return null.
                                        // The remote-id branch leaves the customer id untouched.
                                        dayPlanAdditionalDetails.setCustomerId(CustomerRepository.getInstance(context).getCustomerIdByRemoteId(dayPlanAdditionalDetails.getCustomerId()));
                                    } else if (dayPlanner.getRemoteId() != null) {
                                        // The remote id is passed as a string to getLatestIdByDate
                                        // to obtain the local plan id.
                                        dayPlanAdditionalDetails.setDayPlanId(dayPlannerDao.getLatestIdByDate(String.valueOf(dayPlanner.getRemoteId())));
                                    }
                                    dayPlanAdditionalDao.save(dayPlanAdditionalDetails);
                                }
                            }
                        }
                    }
                    // The row is marked processed even when a dirty local plan blocked the save,
                    // so the server copy is not retried later.
                    processedIds.add(autoId);
                }
                markProcessed(openDatabase, tableName, processedIds);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayHomeScreenIcons(String tableName, HomeScreenIconDao homeScreenIconDao, HomeScreenIconMediaDao homeScreenIconMediaDao, DatabaseWrapper databaseWrapper) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                if (cursor.getCount() > 0) {
                    // Existing icon rows are cleared before this batch's icons are saved. This
                    // runs once per non-empty batch.
                    homeScreenIconDao.deleteAllIconRows(databaseWrapper);
                }
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    HomeScreenIconDto icon = HomeScreenIconDto.fromJson(item, context);
                    if (icon != null) {
                        // A media id of 0 together with a non-empty item id means the icon has no
                        // media, so stored media for that item is removed. The media id is unboxed
                        // directly and must not be null.
                        if (icon.getMediaId().longValue() == 0 && !TextUtils.isEmpty(icon.getItemId())) {
                            homeScreenIconMediaDao.deleteByHomeItemId(icon.getItemId(), databaseWrapper);
                        }
                        homeScreenIconDao.saveIcon(icon);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(openDatabase, tableName, processedIds);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replaySectionFieldValidValues(String tableName, SectionFieldValueStore sectionFieldValueStore) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    sectionFieldValueStore.save(FieldValueSpec.fromJson(item, context));
                    processedIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, tableName, processedIds);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayToolConfigurations(String tableName, WorkSpecToolConfigStore workSpecToolConfigStore) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecToolConfiguration workSpecToolConfig = WorkSpecToolConfiguration.fromJson(new JSONObject(cursor.getString(0)), context);
                if (workSpecToolConfig != null) {
                    long savedConfigId = workSpecToolConfigStore.saveConfig(workSpecToolConfig);
                    // A positive return value is the saved configuration's id. The request params,
                    // conditions, auto-copy rows and visibility conditions tied to that id are
                    // deleted. A zero or negative result leaves them in place.
                    if (savedConfigId > 0) {
                        ToolRequestParamDao.getInstance(context).deleteByConfigId(savedConfigId);
                        WorkSpecToolRequestParamConditionDao.getInstance(context).deleteByConfigId(savedConfigId);
                        ToolResponseAutoCopyDao.getInstance(context).deleteByToolConfigId(savedConfigId);
                        ToolAutocopyConfigDao.getInstance(context).deleteByConfigId(savedConfigId);
                        ToolVisibilityConditionDao.getInstance(context).deleteByToolId(savedConfigId);
                    }
                }
            }
            // Runs once after all configurations are saved, not per row.
            workSpecToolConfigStore.purgeDeleted();
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void saveChatContacts(String tableName, SettingsStore settingsStore) {
        List<String> jsonDataList = getJsonDataList(tableName);
        // The set drops duplicate strings before they are parsed, so repeated ids count once.
        // Iteration order of the set is not defined, so the joined order can vary.
        HashSet uniqueIds = new HashSet();
        for (String jsonData : jsonDataList) {
            uniqueIds.add(jsonData);
        }
        ArrayList employeeIds = new ArrayList();
        AppUtils.parseLongIds(uniqueIds, employeeIds);
        // Stored as one comma-separated string. An empty list stores an empty string.
        settingsStore.setSetting("employeeCanChatWith", TextUtils.join(",", employeeIds));
        // Progress grows by the number of parsed ids, not by the number of rows.
        SyncCounter.processedCount += employeeIds.size();
        AppUtils.updateSyncProgress(null, context, true);
    }
    public void replayFieldConfigs(String tableName, IgnoredFieldDao ignoredFieldDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecFieldConfig fieldConfig = WorkSpecFieldConfig.fromJson(new JSONObject(cursor.getString(0)), context);
                if (fieldConfig != null) {
                    ignoredFieldDao.save(fieldConfig);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayToolGroups(String tableName, ToolGroupDao toolGroupDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // A single unfiltered pass over all rows. Null DTOs are skipped.
            cursor = openDatabase.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecToolGroupsDto toolGroup = WorkSpecToolGroupsDto.fromJson(new JSONObject(cursor.getString(0)), context);
                if (toolGroup != null) {
                    toolGroupDao.save(toolGroup);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayFontSpecs(String tableName, FontSpecDao fontSpecDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FontSpec fontSpec = FontSpec.fromJson(item, context);
                    if (fontSpec != null) {
                        fontSpecDao.saveFontSpec(fontSpec);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(openDatabase, tableName, processedIds);
                // Added per batch after marking, like the icon and filter methods.
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void replayEmployeeFilters(String tableName, EmployeeFilteringCriteriaDao employeeFilteringCriteriaDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            do {
                cursor = openDatabase.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> processedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    EmployeeFieldFilter filter = EmployeeFieldFilter.fromJson(item, context);
                    if (filter != null) {
                        employeeFilteringCriteriaDao.save(filter);
                    }
                    processedIds.add(autoId);
                }
                markProcessed(openDatabase, tableName, processedIds);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
    public void loadToolRequestParamConditions(String tableName, WorkSpecToolRequestParamConditionDao workSpecToolRequestParamConditionDao)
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
    public void clearSyncedMediaLocations(String tableName,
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
    public void processEmployeeGroups(String tableName, EmployeeGroupNameDao employeeGroupNameDao) throws JSONException {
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();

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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
    /**
     * Drains the table in batches of up to 1000 rows whose processed flag is 0, saving each parsed
     * mapping. The loop ends only when a query returns no rows, so every batch must be marked
     * processed before the next query. Otherwise the same rows come back forever.
     */
    public void processJobFormMappings(String tableName, JobFormMappingDao jobFormMappingDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (pendingSyncCursor != null) pendingSyncCursor.close();
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0) {
                    return;
                }
                List<Integer> toMarks = new ArrayList();
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject jobFormMappingJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localID = pendingSyncCursor.getInt(1);
                    JobFormMapping jobFormMapping = JobFormMapping.fromJson(jobFormMappingJsonObject, this.context);
                    if (jobFormMapping != null) {
                        jobFormMappingDao.save(jobFormMapping);
                    }
                    // Rows are marked even when fromJson returns null, so an unparseable mapping
                    // is dropped rather than retried on every pass.
                    toMarks.add(Integer.valueOf(localID));
                    SyncCounter.syncedRecordCount++;
                    AppUtils.updateSyncProgress(null, this.context, true);
                }
                // Marking happens once per batch, after all its rows. If a JSONException escapes
                // mid-batch, none of that batch is marked and the whole batch is read again on the
                // next call.
                markProcessed(db, tableName, toMarks);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }
    }
    /**
     * Saves each start/stop work record, then its embedded start and stop locations as synced
     * location rows linked to it. Uses the same batch-and-mark loop as processJobFormMappings.
     */
    public void processLocations(String tableName, StartWorkStopWorkDao startWorkStopWorkLocationDao, LocationsDao locationsDao, String uid, boolean isFullSync, DatabaseWrapper dbWrapper) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (pendingSyncCursor != null) pendingSyncCursor.close();
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0) {
                    return;
                }
                List<Integer> toMarks = new ArrayList();
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject startWorkStopWorkLocationJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);
                    StartWorkStopWorkLocation startWorkStopWorkLocation = StartWorkStopWorkLocation.fromJson(startWorkStopWorkLocationJsonObject, this.context);
                    // This must run before the locations are built, because both locations take
                    // their parent id from the local id this save assigns.
                    startWorkStopWorkLocationDao.saveStartWorkWithFlag(startWorkStopWorkLocation, uid, isFullSync);
                    LocationRecord startWorkLocation = null;
                    LocationRecord stopWorkLocaton = null;

                    if (startWorkStopWorkLocationJsonObject.has("startWorkLocation") && !startWorkStopWorkLocationJsonObject.isNull("startWorkLocation")) {
                        JSONObject startWorkLocationJson = startWorkStopWorkLocationJsonObject.getJSONObject("startWorkLocation");
                        startWorkLocation = LocationRecord.fromJson(startWorkLocationJson, this.context);
                        // Both connectivity flags are cleared first, so a missing status, or a
                        // value other than 1 or 2, leaves the location with neither flag set.
                        startWorkLocation.setConnectivityAvailable(false);
                        startWorkLocation.setConnectivityUnavailable(false);
                        if (startWorkLocationJson.has("connectivityStatus") && !startWorkLocationJson.isNull("connectivityStatus")) {
                            Integer connectivityStatus = AppUtils.getInteger(startWorkLocationJson, "connectivityStatus");
                            if (connectivityStatus == 2) {
                                startWorkLocation.setConnectivityUnavailable(true);
                            } else if (connectivityStatus == 1) {
                                startWorkLocation.setConnectivityAvailable(true);
                            }
                        }
                        // Purpose 50 marks the start location. The same value is passed to
                        // setDirtyByPurposeAndId below, so the two must stay in step.
                        startWorkLocation.setPurpose(50);
                        startWorkLocation.setSynced(true);
                        startWorkLocation.setParentId(startWorkStopWorkLocation.getLocalId());
                        locationsDao.upsertLocation(dbWrapper, startWorkLocation);
                    }
                    // The JSON key is read exactly as spelled here, so it must match what the
                    // server sends.
                    if (startWorkStopWorkLocationJsonObject.has("stopWorkLocaton") && !startWorkStopWorkLocationJsonObject.isNull("stopWorkLocaton")) {
                        JSONObject stopWorkLocationJson = startWorkStopWorkLocationJsonObject.getJSONObject("stopWorkLocaton");
                        stopWorkLocaton = LocationRecord.fromJson(stopWorkLocationJson, this.context);
                        stopWorkLocaton.setConnectivityAvailable(false);
                        stopWorkLocaton.setConnectivityUnavailable(false);
                        if (stopWorkLocationJson.has("connectivityStatus") && !stopWorkLocationJson.isNull("connectivityStatus")) {
                            Integer connectivityStatus = AppUtils.getInteger(stopWorkLocationJson, "connectivityStatus");
                            if (connectivityStatus == 2) {
                                stopWorkLocaton.setConnectivityUnavailable(true);
                            } else if (connectivityStatus == 1) {
                                stopWorkLocaton.setConnectivityAvailable(true);
                            }
                        }
                        // Purpose 60 marks the stop location, matching the setDirtyByPurposeAndId
                        // call for the stop side.
                        stopWorkLocaton.setPurpose(60);
                        stopWorkLocaton.setSynced(true);
                        stopWorkLocaton.setParentId(startWorkStopWorkLocation.getLocalId());
                        locationsDao.upsertLocation(dbWrapper, stopWorkLocaton);
                    }
                    // A positive server id for the start location means it is already known
                    // remotely, so its local row is cleared of the dirty flag. A null or zero id
                    // leaves the flag untouched.
                    if (startWorkStopWorkLocation.getStartWorkLocationId() != null && startWorkStopWorkLocation.getStartWorkLocationId() > 0) {
                        locationsDao.setDirtyByPurposeAndId(50, startWorkStopWorkLocation.getLocalId(), false, dbWrapper);
                    }
                    if (startWorkStopWorkLocation.getStopWorkLocationId() != null && startWorkStopWorkLocation.getStopWorkLocationId() > 0) {
                        locationsDao.setDirtyByPurposeAndId(60, startWorkStopWorkLocation.getLocalId(), false, dbWrapper);
                    }
                    toMarks.add(Integer.valueOf(localId));
                    SyncCounter.syncedRecordCount++;
                    AppUtils.updateSyncProgress(null, this.context,true);
                }
                markProcessed(db, tableName, toMarks);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }
    }
    /**
     * Replaces attachment specs for every work spec listed in the work-spec sync data, then saves
     * the rows pending in this table.
     */
    public void processWorkSpecAttachmentSpecs(String tableName, WorkAttachmentDao worksDao, DatabaseWrapper dbWrapper) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        List<String> sync_workSpecs = getJsonDataList("works_specs_work_specs");
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            for (; ; ) {
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0)
                    return;

                List<Integer> toMarks = new ArrayList();
                // The delete runs before each batch is saved, using ids from the separate
                // work-spec list, not from these rows. A work spec that has no pending rows here
                // loses its attachment specs.
                if (sync_workSpecs != null && sync_workSpecs.size() > 0) {
                    List<String> workSpecIds = new ArrayList<String>();
                    for (String data : sync_workSpecs) {
                        JSONObject jsonObject = new JSONObject(data);
                        workSpecIds.add(jsonObject.getString("workSpecId"));
                    }
                    worksDao.deleteByWorkSpecIds(TextUtils.join(",", workSpecIds), dbWrapper);
                }

                while (pendingSyncCursor.moveToNext()) {
                    JSONObject workSpecsWorkSpecsJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);
                    WorkSpecAttachmentSpecDto workSpecsWorkSpecs = WorkSpecAttachmentSpecDto.fromJson(workSpecsWorkSpecsJsonObject, this.context);

                    if (workSpecsWorkSpecs != null) {
                        worksDao.save(workSpecsWorkSpecs);
                    }
                    toMarks.add(Integer.valueOf(localId));
                }
                markProcessed(db, tableName, toMarks);
                // Progress counts the whole batch after it is marked, not row by row.
                SyncCounter.syncedRecordCount += pendingSyncCursor.getCount();
                AppUtils.updateSyncProgress(null, this.context, true);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }


    }
    public void clearPendingIds() {
        if (this.pendingIds2 != null && this.pendingIds2.size() > 0) {
            this.pendingIds2.clear();
        }
    }
    /**
     * Stores the parsed ids as one comma-joined setting, for example ids 4 and 9 become "4,9". An
     * empty list stores an empty string.
     */
    public void loadEmployeeUnderIds(String resourceId, SettingsStore settingsStore) {
        List<String> employeeUnderIds = getJsonDataList(resourceId);
        List<Long> underIds = new ArrayList();
        AppUtils.parseIds(employeeUnderIds, underIds);
        settingsStore.setSetting("employeeUnderId", TextUtils.join(",", underIds));
        SyncCounter.syncedRecordCount += underIds.size();
        AppUtils.updateSyncProgress(null, this.context, true);
    }
    /**
     * Rebuilds the job type table only when the server list is non-empty and either no local list
     * exists or isChanged reports a difference. An empty server list never clears local types.
     */
    public void processJobTypes(String resourceId, JobTypeStore jobTypeStore) throws JSONException {
        List<String> toSyncTypes = getStringColumnValues(resourceId);
        if (toSyncTypes != null && toSyncTypes.size() > 0) {
            List<JobType> jobTypes = new ArrayList(toSyncTypes.size());

            for (String jsonString : toSyncTypes) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JobType jobType = JobType.fromJson(jsonObject, this.context);
                jobTypes.add(jobType);
            }

            List<JobType> localList = jobTypeStore.getAll();
            boolean updated = jobTypes.size() > 0;
            if (updated && (localList == null || (localList != null && jobTypeStore.isChanged(localList, jobTypes)))) {
                // All rows are deleted before reinserting, so local types that are absent from the
                // server list disappear.
                jobTypeStore.deleteAll();
                Iterator iter = jobTypes.iterator();

                while (iter.hasNext()) {
                    JobType jobType = (JobType) iter.next();
                    jobTypeStore.insert(jobType);
                }
            }
            SyncCounter.syncedRecordCount += jobTypes.size();
            AppUtils.updateSyncProgress(null, this.context, true);
        }

    }
    /**
     * Unlike processJobTypes, nothing is deleted here. Differing items are saved over the local ones,
     * and local items missing from the server list remain.
     */
    public void processJobStates(String resourceId, JobStateDao jobStateDao) throws JSONException {
        List<String> toSyncTypes = getStringColumnValues(resourceId);
        if (toSyncTypes != null && toSyncTypes.size() > 0) {
            List<ItemRecord2> items = new ArrayList(toSyncTypes.size());

            for (String jsonString : toSyncTypes) {
                JSONObject jsonObject = new JSONObject(jsonString);
                ItemRecord2 jobType = ItemRecord2.fromJson(jsonObject, this.context);
                items.add(jobType);
            }

            List<ItemRecord2> localList = jobStateDao.getAll();
            boolean updated = items.size() > 0;
            if (updated && (localList == null || (localList != null && jobStateDao.isDifferent(localList, items)))) {
                Iterator iter = items.iterator();

                while (iter.hasNext()) {
                    ItemRecord2 jobType = (ItemRecord2) iter.next();
                    jobStateDao.save(jobType);
                }
            }
            SyncCounter.syncedRecordCount += toSyncTypes.size();
            AppUtils.updateSyncProgress(null, this.context, true);
        }

    }
    /**
     * Applies server work statuses only for work specs that exist locally. When bulk transactions
     * are enabled, every batch shares one transaction on the shared database, which the finally
     * block commits.
     */
    public void processStatuses(String tableName, WorkStatusStore workStatusStore, String resourceId, SyncModules savedSettings, Set<Long> updatedWorks) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        WorkSpecRepository workSpecsRepo = WorkSpecRepository.getInstance(this.context);
        WorksDao worksDao = WorksDao.getInstance(this.context);
        // Caches the existence check per work spec id, so a spec shared by many statuses is looked
        // up once per call.
        Map<Long, Boolean> workExistsCache = new HashMap();
        DatabaseWrapper dbWrapper = DatabaseManager.getInstance(this.context).getSharedDatabase();
        if (AppUtils.isBulkTransactionEnabled()) {
            dbWrapper.beginTransaction();
        }

        List toSkip = null;
        if (savedSettings != null) {
            // The saved settings supply server-side copies of statuses. Their modification times
            // decide whether a local edit may be overwritten.
            toSkip = savedSettings.getWorkStatuses();
        }
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (pendingSyncCursor != null) pendingSyncCursor.close();
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0)
                    return;
                List<Integer> toMarks = new ArrayList();
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject workStatusJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);
                    WorkStatusDto workStatus = WorkStatusDto.fromJson(workStatusJsonObject, this.context);
                    if (workStatus != null) {
                        Long remoteId = workStatus.getWorkSpecId();
                        Boolean workExists = workExistsCache.get(remoteId);
                        if (workExists == null) {
                            workExists = workSpecsRepo.exists(remoteId);
                            workExistsCache.put(remoteId, workExists);
                        }
                        if (workExists) {
                            if (workStatus.getLocalId() != null) {
                                WorkStatusDto serverStatus = AppUtils.findWorkStatus(toSkip, workStatus.getLocalId());
                                WorkStatusDto localStatus = workStatusStore.getById(workStatus.getLocalId());
                                // The server copy wins when it is newer than or as new as the
                                // local one. The status is then stored as not dirty.
                                if (serverStatus != null && (serverStatus.getLocalModificationTime().after(localStatus.getLocalModificationTime()) || serverStatus.getLocalModificationTime().equals(localStatus.getLocalModificationTime()))) {
                                    workStatus.setDirty(false);
                                    workStatusStore.upsertWorkStatus(dbWrapper, workStatus, resourceId);
                                    Work wrk = worksDao.getWorkByRemoteIdRaw(dbWrapper, workStatus.getRemoteWorkId());
                                    if (wrk != null) {
                                        updatedWorks.add(wrk.getLocalWorkId());
                                        collectSubTaskParentIds(dbWrapper, worksDao, wrk);
                                    }
                                } else if (localStatus == null || (localStatus.getDirty() == null || !localStatus.getDirty())) {
                                    workStatusStore.upsertWorkStatus(dbWrapper, workStatus, resourceId);
                                    Work wrk = worksDao.getWorkByRemoteIdRaw(dbWrapper, workStatus.getRemoteWorkId());
                                    if (wrk != null) {
                                        updatedWorks.add(wrk.getLocalWorkId());
                                        collectSubTaskParentIds(dbWrapper, worksDao, wrk);
                                    } else {
                                        Log.w("SyncResponseDao", "!! No work found for the status !! " + workStatus.toString());
                                    }
                                }
                            } else {
                                workStatusStore.upsertWorkStatus(dbWrapper, workStatus, resourceId);
                                Work wrk = worksDao.getWorkByRemoteIdRaw(dbWrapper, workStatus.getRemoteWorkId());
                                if (wrk != null) {
                                    updatedWorks.add(wrk.getLocalWorkId());
                                    collectSubTaskParentIds(dbWrapper, worksDao, wrk);
                                }
                            }

                        }
                    }
                    toMarks.add(Integer.valueOf(localId));
                }
                markProcessed(db, tableName, toMarks);
                SyncCounter.syncedRecordCount += pendingSyncCursor.getCount();
                AppUtils.updateSyncProgress(null, this.context, true);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
            // This runs on the normal return as well, because the return inside the loop still
            // passes through finally. Even an exception therefore commits the work done so far.
            if (AppUtils.isBulkTransactionEnabled()) {
                dbWrapper.setTransactionSuccessful();
                dbWrapper.endTransaction();
            }
        }
    }
    /**
     * Collects labels grouped by work spec id, then for each id deletes the stored labels and
     * saves the collected set.
     */
    public void processWorkSpecFieldLabels(String tableName, WorkSpecFieldLabelsDao workSpecRemarkHeadingsDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        // The map lives across batches, so each batch resaves the labels gathered in earlier
        // batches as well. This keeps the delete for an id from wiping labels that came in an
        // earlier batch.
        Map<Long, List<WorkSpecFieldLabel>> labelsMap = new HashMap();
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);

            while (true) {
                if (pendingSyncCursor != null) pendingSyncCursor.close();
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0) {
                    return;
                }

                List<Integer> toMarks = new ArrayList();
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject workSpecRemarkHeadingsJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);
                    WorkSpecFieldLabel workSpecRemarkHeadings = WorkSpecFieldLabel.fromJson(workSpecRemarkHeadingsJsonObject, this.context);

                    // Labels without a work spec id are marked processed but never saved.
                    if (workSpecRemarkHeadings != null && workSpecRemarkHeadings.getWorkSpecId() != null) {
                        Long workSpecId = workSpecRemarkHeadings.getWorkSpecId();
                        List<WorkSpecFieldLabel> workSpecRemarkHeadingsList = labelsMap.get(workSpecId);
                        if (workSpecRemarkHeadingsList == null) {
                            workSpecRemarkHeadingsList = new ArrayList<>();
                        }
                        workSpecRemarkHeadingsList.add(workSpecRemarkHeadings);
                        labelsMap.put(workSpecId, workSpecRemarkHeadingsList);
                    }


                    toMarks.add(Integer.valueOf(localId));
                }
                markProcessed(db, tableName, toMarks);

                for (Map.Entry<Long, List<WorkSpecFieldLabel>> entry : labelsMap.entrySet()) {
                    workSpecRemarkHeadingsDao.deleteByWorkSpecId(entry.getKey());
                    for (WorkSpecFieldLabel label : entry.getValue()) {
                        workSpecRemarkHeadingsDao.save(label);
                    }
                }
                SyncCounter.syncedRecordCount += pendingSyncCursor.getCount();
                AppUtils.updateSyncProgress(null, this.context, true);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }

    }
    /**
     * Saves each job and its embedded customer. The customer is saved first, before the job, and
     * the job is skipped if fromJson returns null.
     */
    public void processJobs(String tableName, JobsDao jobsDao, CustomerRepository customerRepository, CustomerTagDao customerTagDao, boolean isAll, String resourceId, AnniversaryRepository anniversaryRepository) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (pendingSyncCursor != null) pendingSyncCursor.close();
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0) {
                    return;
                }
                List<Integer> toMarks = new ArrayList();
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject jobJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);
                    Job job = Job.fromJson(jobJsonObject, this.context);
                    // A missing customer key also counts as null here, so jobs without a customer
                    // skip this step.
                    if (!jobJsonObject.isNull("customer")) {
                        Customer customer = Customer.fromJson(jobJsonObject.getJSONObject("customer"), this.context);
                        if (customer != null) {
                            AppUtils.saveCustomer(customerRepository, customerTagDao, customer, resourceId, false, anniversaryRepository);
                        }
                    }
                    if (job != null) {
                        // On a full sync the server copy is authoritative, so the job is stored as
                        // clean and not local-only.
                        if (isAll) {
                            job.setDirty(false);
                            job.setLocalOnly(false);
                        }
                        jobsDao.saveJob(job, resourceId);
                    }
                    toMarks.add(Integer.valueOf(localId));
                    SyncCounter.syncedRecordCount++;
                    AppUtils.updateSyncProgress(null, this.context, true);
                }
                markProcessed(db, tableName, toMarks);
            }
        } finally {
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }

    }
    /**
     * Drains tableName in pages of 1000 unprocessed rows. The loop ends only because each page is
     * flagged by markProcessed, so every row read must go into autoIds. A row left out would be
     * returned by the next query and read again without end.
     */
    public void processJobStageStatuses(String tableName, JobsDao jobsDao,
                                        JobStageStatusStore jobStageStatusStore,
                                        String employeeId,
                                        boolean isOnline) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            // The pending total is added to the progress counter up front, and each row read below
            // adds one more.
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                // The query has no ORDER BY. Which 1000 rows come back is up to the database, and
                // only the processed = 0 filter moves the loop forward.
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    // A row with malformed JSON throws here. The rows of this page are then never
                    // flagged, so they stay processed = 0 for the next run.
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    JobStageStatus jobStageStatus = JobStageStatus.fromJson(jsonObject, context);

                    if (jobStageStatus != null) {
                        // Uses the local job id when the status carries one. Otherwise it is
                        // looked up from the remote id, and that lookup may also give null.
                        Long jobId = jobStageStatus.getLocalId();
                        if (jobId == null) {
                            jobId = jobsDao.getLocalIdByRemoteId(jobStageStatus.getRemoteId());
                        }

                        jobStageStatusStore.saveStatus(jobId, jobStageStatus.getStatus().intValue(), jobStageStatus.isDone(), false, isOnline, employeeId);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count++;

                    // Progress is refreshed once per row.
                    AppUtils.updateProgress(null, context, true);
                }

                // Flags the whole page only after every row was handled. An exception partway
                // through leaves the page unflagged.
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging as processJobStageStatuses, with an extra rule. An incoming history is saved
     * only if its work spec exists locally, and it must not overwrite a locally dirty copy unless
     * that id was part of this sync's request.
     */
    public void processWorkStatusHistories(String tableName, WorkStatusHistoryDao workStatusHistoryDao,
                                           LocationsDao locationsDao, SyncModules syncModules) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;

        WorkSpecRepository workSpecRepo = WorkSpecRepository.getInstance(context);
        // Holds one lookup per distinct workSpecId for the whole call. Repeated histories for the
        // same spec then hit the repository only once.
        Map<Long, Boolean> existenceCache = new HashMap<>(); // cache workSpec existence

        List<Long> specHistories = new ArrayList<>();
        // An absent syncModules or history list leaves this empty. Then only non-dirty or absent
        // local copies are replaced.
        if (syncModules != null && syncModules.getWorkStatusHistories() != null) {
            specHistories.addAll(syncModules.getWorkStatusHistories());
        }

        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    WorkStatusHistoryDto workHistory = WorkStatusHistoryDto.fromJson(jsonObject, context);
                    if (workHistory != null) {
                        Long workSpecId = workHistory.getWorkSpecId();

                        // Cache workSpec existence to avoid repeated lookups
                        Boolean exists = existenceCache.get(workSpecId);
                        if (exists == null) {
                            exists = workSpecRepo.exists(workSpecId);
                            existenceCache.put(workSpecId, exists);
                        }

                        if (exists) {
                            boolean isInSpecHistories = AppUtils.containsId(specHistories, workHistory.getId());
                            WorkStatusHistoryDto localHistory = workStatusHistoryDao.findByIdDefault(workHistory.getId());

                            // Saved when the server copy was requested, when there is no local
                            // copy, or when the local copy has no unsaved edits. A dirty local
                            // copy that was not requested is kept.
                            if (isInSpecHistories || (localHistory == null || !localHistory.getDirty())) {
                                workStatusHistoryDao.save(workHistory);
                            }
                        }
                    }

                    // Added whether or not the history was saved, so skipped rows are still
                    // flagged and not read again.
                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                // Here the counter and progress advance once per page by the page size, not once
                // per row.
                SyncCounter.count += c.getCount();

                AppUtils.updateProgress(null, context, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Returns true when at least one unprocessed row exists for the form. formId is joined into
     * the SQL text. A null formId gives "formId = null", which SQL never matches, so the result is
     * false.
     */
    public boolean hasPendingRowsForForm(DatabaseWrapper db, String tableName, Long formId) {
        Cursor c = null;
        try {
            c = db.query(tableName,
                    new String[]{SyncResponseDao.jsonDataColumn},
                    formIdColumn + " = " + formId + " AND " + processedColumn + " = 0",
                    null, null, null, null,
                    null);
            int count = c.getCount();
            return count > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Imports entity rows page by page. Each page runs inside one transaction on db, while the
     * processed flags are written through stagingDb. For each saved entity, its field rows and
     * section-field rows are imported from their own tables before the next entity.
     */
    public void processEntities(String tableName, EntityDao entityDao,
                                DatabaseWrapper db, String entityId,
                                EntityFieldDao entityFieldDao,
                                EntitySectionFieldDao2 entitySectionFieldDao2,
                                List<AssignmentRecord> allEntityFieldsRecords,
                                List<EntitySectionField> entitySectionFieldRecords,
                                HashMap<Long, Long> sectionFieldIdMapForRemoteIds,
                                SyncModules syncModules) throws JSONException {
        DatabaseWrapper stagingDb = DatabaseFactory2.openDatabase(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        // Holds the entity ids and sp ids sent in this sync's request. Only these may overwrite an
        // entity that is dirty locally.
        List specRemoteIds = new ArrayList<>();
        if (syncModules != null) {
            List entityIds = syncModules.getEntityIds();
            entityIds = (entityIds == null) ? new ArrayList() : entityIds;
            specRemoteIds.addAll(entityIds);

            List spIds = syncModules.getSpIds();
            spIds = (spIds == null) ? new ArrayList() : spIds;
            specRemoteIds.addAll(spIds);
        }

        int maxPagesize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            // Only the added-entities table pulls in the child field tables, so their pending rows
            // are counted into progress only for that table.
            if (tableName.equals("entities_data_added")) {
                if (tableExists(stagingDb, "entities_data_fields")) {
                    SyncCounter.count += countPendingRows("entities_data_fields");
                }

                if (tableExists(stagingDb, "entities_data_section_fields")) {
                    SyncCounter.count += countPendingRows("entities_data_section_fields");
                }
            }

            while (true) {
                if (c != null) c.close();
                c = stagingDb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPagesize));
                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                // 0L matches no real entity, so the first row of each page always asks
                // entityDao.shouldUpdate. Consecutive rows with the same local id reuse that
                // answer, which relies on rows for one entity arriving next to each other.
                Long lastEntityLocalId = 0L;
                boolean shouldUpdate = true;
                db.beginTransaction();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    EntityRecord entityRecord = EntityRecord.fromJson(jsonObject, context, sectionFieldIdMapForRemoteIds, entityDao);

                    boolean isSameEntity = AppUtils.isSameEntity(lastEntityLocalId, entityRecord.getLocalId());
                    if (!isSameEntity) {
                        shouldUpdate = entityDao.isDirtyEntity(entityRecord.getLocalId());
                        lastEntityLocalId = entityRecord.getLocalId();
                    }

                    // Rows meeting shouldUpdate are marked dirty before saving. Other rows keep
                    // whatever dirty state fromJson gave them.
                    if (shouldUpdate) {
                        entityRecord.setDirty(true);
                    }

                    boolean isEntitySentInRequest = AppUtils.containsEntityId(specRemoteIds, entityRecord.getRemoteId());
                    EntityRecord alreadySyncedEntity = entityDao.getEntityRecordByRemoteId(entityRecord.getRemoteId());

                    // a locally dirty entity that was not sent in the request keeps its local state
                    boolean shouldSkip = !isEntitySentInRequest && alreadySyncedEntity != null && alreadySyncedEntity.isDirty();

                    if (!shouldSkip) {
                        // An empty remoteSyncTime means no sync has finished before. The before
                        // and after snapshots are logged only on later syncs.
                        boolean isFirstTimeSync = TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""));

                        if (!isFirstTimeSync) {
                            // DB logging is switched on just for these snapshot writes and
                            // switched off again after the new state is logged.
                            settingsStore.writeSetting(db, "dbLoggingEnabled", "true", false);
                            EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                            EffortApplication.logToDb("OldEntity", "" + entityDao.getEntity(entityRecord.getEntityId()));
                            Long oldFieldId = entityDao.queryLocalIdByRemoteId(entityRecord.getRemoteId(), db);
                            if (oldFieldId != null) {
                                EffortApplication.logToDb("OldEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(oldFieldId));
                            }
                            EffortApplication.logToDb("EntityBeforeUpdation", "" + entityRecord.toString());
                        }

                        // Child field rows are processed only when the entity save reports a
                        // positive result. If the save fails, those child rows stay unprocessed.
                        if (entityDao.saveEntityRecord(entityRecord, db, entityId) > 0) {

                            if (tableExists(stagingDb, "entities_data_fields")) {
                                processRecordsForEntity("entities_data_fields", entityFieldDao, db, entityRecord.getEntityId(), entityDao, allEntityFieldsRecords);

                            }

                            if (tableExists(stagingDb, "entities_data_section_fields")) {
                                processEntityRows("entities_data_section_fields", entitySectionFieldDao2, db, entityDao, entityRecord.getEntityId(), entitySectionFieldRecords);
                            }

                            if (!TextUtils.isEmpty(settingsStore.getStringOr("remoteSyncTime", ""))) {
                                EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                                EffortApplication.logToDb("NewEntity", "" + entityDao.getEntity(entityRecord.getEntityId()));
                                EffortApplication.logToDb("NewEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(entityDao.findLocalIdByRemoteId(entityRecord.getRemoteId())));
                                settingsStore.writeSetting(db, "dbLoggingEnabled", "false", false);
                            }

                        }

                        // The row is flagged even when saveEntity saved nothing.
                        autoIds.add(autoId);

                        SyncCounter.count += 1;

                        AppUtils.updateProgress(null, context, true);

                    } else {
                        settingsStore.writeSetting(db, "dbLoggingEnabled", "true", false);
                        EffortApplication.logToDb("SyncStartTime", settingsStore.getString("sqlSyncStartTime"));
                        EffortApplication.logToDb("isEntitySentInRequest", String.valueOf(isEntitySentInRequest));
                        EffortApplication.logToDb("EntityObj which was dirty locally", alreadySyncedEntity.toString());
                        settingsStore.writeSetting(db, "dbLoggingEnabled", "false", false);

                        autoIds.add(autoId);
                        // Flags the ids gathered so far on this page right away. They are flagged
                        // again with the rest after the page.
                        markProcessed(stagingDb, tableName, autoIds);
                    }
                }

                markProcessed(stagingDb, tableName, autoIds);
                // Commits the page only after every row was handled and the page's flags were
                // written.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // On an exception the open page transaction is ended without being set successful, so
            // its entity writes roll back. Flags already written through stagingDb are outside that
            // transaction.
            if (db.inTransaction()) {
                db.endTransaction();
            }

            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern. A mapping that fromJson returns as null is skipped but still flagged.
     */
    public void processLeaveQuotaMappings(String tableName, LeaveDao leaveDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    LeaveQuotaMapping mapping = LeaveQuotaMapping.fromJson(jsonObject, context);
                    if (mapping != null) {
                        leaveDao.saveQuotaMapping(mapping);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern. The parsed filter goes to save without a null check.
     */
    public void processStockFilters(String tableName, StockFilterDao stockFilterDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;

        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    StockFilterDto stockFilterDto = StockFilterDto.fromJson(jsonObject, context);
                    stockFilterDao.save(stockFilterDto);

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Reads the whole table in one pass, with no paging and no processed filter. Every call saves
     * every row again, and nothing here is flagged.
     */
    public void saveAllWorkStatusHistories(String tableName, WorkStatusHistoryDao workStatusHistoryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        Cursor c = null;
        try {
            c = db.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);

            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                WorkStatusHistoryDto workHistory = WorkStatusHistoryDto.fromJson(jsonObject, context);
                workStatusHistoryDao.save(workHistory);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    public void linkClientForms(CustomEntityDao customEntityDao, DatabaseWrapper db) {
        customEntityDao.linkPendingClientForms(db);
    }
    /**
     * Same paging pattern. Each spec is saved as parsed, without a null check.
     */
    public void processEntityFieldSpecs(String tableName, EntityFieldSpecDao entityFieldSpecDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    EntityFieldSpec recordResult = EntityFieldSpec.fromJson(jsonObject, context);
                    entityFieldSpecDao.saveSpec(recordResult);
                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern. Null results from fromJson are skipped but still flagged.
     */
    public void processLeaveTypeQuotaBounds(String tableName, LeaveTypeQuotaBoundDao leaveTypeQuotaBoundDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();

                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    LeaveTypeQuotaBounds leaveTypeQuotaBounds = LeaveTypeQuotaBounds.fromJson(jsonObject, context);
                    if (leaveTypeQuotaBounds != null) {
                        leaveTypeQuotaBoundDao.save(leaveTypeQuotaBounds);
                    }

                    autoIds.add(autoId);

                    SyncCounter.count += 1;

                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern, but progress advances by the page size after each page.
     */
    public void processTags(String tableName, TagDao tagDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();

                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);

                    TagDto tagDto = TagDto.fromJson(jsonObject, context);
                    if (tagDto != null) {
                        tagDao.saveTag(tagDto);
                    }

                    autoIds.add(autoId);
                }

                markProcessed(db, tableName, autoIds);

                SyncCounter.count += c.getCount();

                AppUtils.updateProgress(null, context, true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Saves every work status in the table under syncId inside an optional transaction on the
     * shared database. The table is read in full, with no paging and no processed flags.
     */
    public void processWorkStatuses(String tableName, WorkStatusStore workStatusStore, String syncId, FormJsonBuilder formJsonBuilder, Set<Long> idsToSendInFetchRequest) throws JSONException {
        DatabaseWrapper db = DatabaseFactory.createDatabase(context);
        WorkSpecRepository.getInstance(context);
        WorksDao.getInstance(context);
        new HashMap<>();

        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper sharedDb = dm.getSharedDatabase();
        // isTransactionEnabled is checked again in the finally block. It must give the same answer
        // both times so that begin and end stay paired.
        if (AppUtils.isTransactionEnabled()) {
            sharedDb.beginTransaction();
        }

        Cursor c = null;
        Set<Long> statusWorks = new HashSet<>();
        try {
            c = db.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null);

            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                WorkStatusDto workStatus = WorkStatusDto.fromJson(jsonObject, context);
                if (workStatus != null) {
                    workStatusStore.saveWorkStatus(workStatus, syncId);
                    statusWorks.add(workStatus.getLocalWorkId());
                }
            }
            // a work's actionable and relevant flags follow its status
            new SyncCounter(context).updateActionableAndRelevantFlags(statusWorks);

        } finally {
            if (c != null) {
                c.close();
            }

            // The shared transaction is set successful in the finally block. Statuses saved before
            // an exception are kept as well.
            if (AppUtils.isTransactionEnabled()) {
                sharedDb.setTransactionSuccessful();
                sharedDb.endTransaction();
            }
        }
    }
    /**
     * Copies each customer's remote form id to the local form id. Rows missing either id are
     * skipped. This pass reads the whole table and ignores processed flags.
     */
    public void updateCustomerFormIds(String tableName, CustomerRepository customerRepository, FormRepository formRepository, SettingsStore settingsStore, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper stagingDb = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        try {
            c = stagingDb.query(tableName, new String[]{jsonDataColumn}, null, null, null, null, null, null);
            while (c.moveToNext()) {
                JSONObject jsonObject = new JSONObject(c.getString(0));
                Long remoteFormId = AppUtils.getLongValue(jsonObject, "customerFormId");
                Long customerId = AppUtils.getLongValue(jsonObject, "customerId");

                if (remoteFormId == null || customerId == null) {
                    continue;
                }

                Long formId = formRepository.getIdByRemoteId(remoteFormId);

                if (formId != null) {
                    customerRepository.updateLocalFormId(formId, customerId, db);
                } else {
                    // When the remote form is not known locally, customerFormIdEmpty is set to "0"
                    // and that customer's form id is left unchanged.
                    settingsStore.writeSetting(db, "customerFormIdEmpty", "0", false);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern. Each value is saved as parsed, without a null check.
     */
    public void processEntityFieldValues(String tableName, EntityFieldValueDao entityFieldValueDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    FieldValueSpec entityFieldValueSpec = FieldValueSpec.fromJson(jsonObject, context);
                    entityFieldValueDao.save(entityFieldValueSpec);
                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }
                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same paging pattern. Leaves are upserted under syncId, and null parses are skipped but still
     * flagged.
     */
    public void processLeaves(String tableName, LeaveStore leaveStore, String syncId) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        int maxPageSize = 1000;
        Cursor c = null;
        try {
            SyncCounter.count += countPendingRows(tableName);

            while (true) {
                if (c != null) c.close();
                c = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, String.valueOf(maxPageSize));

                if (c.getCount() == 0) {
                    break;
                }

                List<Integer> autoIds = new ArrayList<>();
                while (c.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(c.getString(0));
                    int autoId = c.getInt(1);
                    Leave leave = Leave.fromJson(jsonObject, context);
                    if (leave != null) {
                        leaveStore.upsertLeave(leave, syncId);
                    }

                    autoIds.add(autoId);
                    SyncCounter.count += 1;
                    AppUtils.updateProgress(null, context, true);
                }

                markProcessed(db, tableName, autoIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Action of the local broadcast raised for each saved tool notification.
     */
    private static final String TOOL_NOTIFICATION_ACTION = "in.dorsanex.effortplus.ACTION_TOOL_NOTIFICATION";
    /**
     * Upserts each pending territory row through the DAO in batches of up to 1000, then flags the
     * batch as processed.
     */
    public void processTerritories(String tableName, TerritoryDao dao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {

            // The progress counter is raised by the pending row count before the loop starts.
            SyncCounter.syncedRecordCount += countPendingRows(tableName);

            while (true) {
                if (cursor != null) cursor.close();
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
    public void processWorkSubTasks(String tableName, SubTaskDao dao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                Long newId = entityDao.queryLocalIdByRemoteId(tempId, db);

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
                if (cursor != null) cursor.close();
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
                        Long applicationNumber = serverEntity.getApplicationId();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
    public void processJobTypeStateMappings(String tableName, TypeStateMappingStore store) throws JSONException {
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
                criteria = WorkUnassignmentCriteria.parse(record, context);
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
                if (cursor != null) cursor.close();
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
                    FieldValueSpec value = FieldValueSpec.fromJson(json, context);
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
     * Each pending row is a JSON object whose keys are ids to delete. The deletes go through transactionDb,
     * while the pending table is read and marked through its own database.
     */
    public void deleteSyncedMapOnLoadLogs(String tableName, MapOnLoadLogDao dao, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();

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
                        dao.deleteById(id, transactionDb);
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
                if (cursor != null) cursor.close();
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
    /**
     * The stored items replace all working hours. With no stored items the method returns before
     * deleteAll, so the existing working hours are left as they are.
     */
    public void replayWorkingHours(String tableName, WorkingHoursDao workingHoursDao, Context context) throws ParseException, JSONException {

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
                if (recordCursor != null) recordCursor.close();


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
                Long localFormId = entityDao.queryLocalIdByRemoteId(entityId, transactionDatabase);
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
    public void processActivityFormMappings(String tableName, FormSpecActivityDao formSpecActivityDao) throws JSONException {
        Cursor recordCursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;
            while (true) {
                if (recordCursor != null) recordCursor.close();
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

    public void applyUserDefinedCustomerFields(String tableName, UserDefinedCustomerFieldsDao userDefinedCustomerFieldsDao) throws JSONException {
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
    public void applyAddedWorks(String tableName, WorksDao worksDao, String filterKey, WorkSharingMappingDao workSharingMappingDao, SyncModules syncModules, Set<Long> workLocalIds) throws JSONException {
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
                if (recordCursor != null) recordCursor.close();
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
                                if (workSpecRepository.getWorkSpec(workSpecId).isOnlineWork()) {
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

                                    FieldsDao userDao = FieldsDao.getInstance(context);
                                    // Reminders are scheduled for each reminder field of the
                                    // work's form that has a formatted value. The field's remote
                                    // value is the key and the formatted value is the body.
                                    ArrayList<Long> remindMeFormFieldIds = userDao.queryReminderFieldIds(transactionDatabase, work.getLocalFormId());
                                    if (remindMeFormFieldIds != null) {
                                        for (Long remindMeFormFiledId : remindMeFormFieldIds) {
                                            FormField formField = userDao.getFieldById(remindMeFormFiledId);
                                            String remindMeFieldValue = userDao.formatFieldValue(formField, context);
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
    public void applyEntitySectionSpecs(String tableName, EntitySectionSpecDao entitySectionSpecDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void deleteUnlistedArticles(String tableName, ArticleDao articleDao, DatabaseWrapper db) {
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
    public void applyVisibilityCriteria(String tableName, VisibilityCriteriaStore visibilityCriteriaStore) throws JSONException {
        Cursor recordCursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;
            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void applyEntitySpecs(String tableName, EntitySpecDao entitySpecDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void applyWorkSpecVisibility(String tableName, WorkSpecRepository workSpecRepository, DatabaseWrapper transactionDatabase) throws JSONException {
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

    public void applyEmployees(String tableName, EmployeeDao employeeDao, EntityFieldDao entityFieldDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        EmployeeGroupDao.getInstance(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void applySpecialWorkingDays(String tableName, FormSpecDao formSpecDao, SpecialWorkingDayRepository specialWorkingDayRepository) throws ParseException, JSONException {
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
            entityDao.markEntitiesVisibleWith(flaggedIds, transactionDatabase);
        else entityDao.hideEntitiesWith(flaggedIds, transactionDatabase);

        // Progress counts parsed ids, e.g. 5 ids add 5.
        SyncCounter.syncedCount = SyncCounter.syncedCount + flaggedIds.size();

        AppUtils.updateSyncProgress(null, context, true);
    }
    //assignments

    public void applyAssignments(String tableName, WorkActionAssignmentDao workActionLinkDao, String filterKey, Set<Long> workLocalIds) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);

        DatabaseWrapper transactionDatabase = DatabaseManager.getInstance(context).getSharedDatabase();

        if (AppUtils.isTransactionEnabled()) {
            transactionDatabase.beginTransaction();
        }

        Long workSpecId;

        // Spec existence is cached per spec id for the whole call, as in applyAddedWorks.
        Map<Long,Boolean> workSpecExistenceMap = new HashMap<>();
        Boolean workSpecExist;

        WorkActionAssignment workActionAssignment;

        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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

    public void applyAutoFillFieldMappings(String tableName, AutoFillMappingStore autoFillMappingStore) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void applyFieldBasedAutoSectionInstances(String tableName, FieldBasedSectionDao fieldBasedSectionDao) throws JSONException {
        Cursor recordCursor = null;


        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            Integer count = countPendingRows(tableName);
            SyncCounter.syncedCount = SyncCounter.syncedCount + count;

            while (true) {
                if (recordCursor != null) recordCursor.close();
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
    public void processMarkMyLocations(String syncName, MarkedLocationDao markedLocationDao, LocationsDao locationsDao, String terminalId) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            // Unprocessed rows are handled in batches of 1000 until none are left
            while (true) {
                if (cursor != null) cursor.close();
                // Selects up to 1000 rows still flagged 0. The loop ends only because
                // markProcessed flags each batch. Without it, the same batch would be read
                // forever.
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();

                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);

                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    MarkMyLocation markMyLocation = MarkMyLocation.fromJson(jsonObject, context);

                    // Rows arriving from the sync are stored as not dirty, so they are not queued
                    // to upload again.
                    markMyLocation.setDirty(false);
                    markedLocationDao.save(markMyLocation, terminalId);
                    // Location rows are reset to not dirty only when the marked location has a
                    // positive server location id. The local id links them.
                    if (markMyLocation.getLocationId() != null && markMyLocation.getLocationId() > 0) {
                        locationsDao.setDirtyByPurpose(50, markMyLocation.getLocalId(), false);
                    }
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);

                }
                // Flags the batch only after every row in it saved. A JSONException midway leaves
                // the whole batch pending for a later run.
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void readWorkActionGroupSpecs(String syncName, WorkActionGroupDao workActionGroupDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // Reads every row in the table, with no processed filter and no batching. The progress
            // count is added once, after the loop.
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                WorkActionGroupSpec workActionGroupSpec = WorkActionGroupSpec.fromJson(jsonObject, context);
                if (workActionGroupSpec != null) {
                    workActionGroupDao.saveActionGroup(workActionGroupSpec);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processFieldSpecs(String syncName, FieldSpecDao fieldSpecDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        // The transaction opens only when the shared database is enabled. Field specs are written
        // through sharedDatabase, not the staging database.
        if (AppUtils.isSharedDatabaseEnabled()) {
            sharedDatabase.beginTransaction();
        }
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            List<Integer> localIds;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);

                    FieldSpec fieldSpec = FieldSpec.fromJson(jsonObject, context);
                    // Saves go to the shared database while the processed flags go to the staging
                    // database, so the two are updated separately.
                    fieldSpecDao.saveFieldSpec(sharedDatabase, fieldSpec);
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Commits whatever was written to the shared database before the method ends,
            // including when it ends through an exception.
            if (AppUtils.isSharedDatabaseEnabled()) {
                sharedDatabase.setTransactionSuccessful();
                sharedDatabase.endTransaction();
            }

        }
    }
    public void processMessages(String syncName, boolean flag, MessageDao messageDao, String terminalId) throws JSONException {
        List<Integer> localIds;
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null,
                        null,
                        null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);


                    Message2 message2 = Message2.fromJson(jsonObject, context);
                    // A null from fromJson skips the save, but the row is still flagged processed
                    // so it is not retried.
                    if (message2 != null) {
                        messageDao.save(message2, terminalId);
                    }
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void checkInvitations(String syncName, WorkActionInvitationDao workActionInvitationDao, String terminalId, DatabaseWrapper transactionDb) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        WorksDao worksDao = WorksDao.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        SettingsStore settings = SettingsStore.getInstance(context);
        String invitationsNotAccepted = "";
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();

                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                // One transaction on the caller's database per batch. Invitation saves in the
                // batch commit together.
                transactionDb.beginTransaction();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);


                    WorkActionInvitation workActionInvitation = WorkActionInvitation.fromJson(jsonObject, context);
                    if (workActionInvitation != null) {
                        Long workId = workActionInvitation.getLocalWorkId();
                        // An invitation is saved only when its work exists locally. Inactive
                        // invitations are still reported below even when the work is absent.
                        if (worksDao.existsLocalById(workId)) {
                            workActionInvitationDao.saveInvitation(workActionInvitation, terminalId);
                        }
                        if (!workActionInvitation.getActive()) {
                            String fieldName = worksDao.getWorkName(workId);
                            // Entries are joined with a newline only between them, for example "W1
                            // - Approve has already accepted \nW2 - Review has already accepted ".
                            // The whole accumulated text is stored again after each inactive
                            // invitation.
                            invitationsNotAccepted = invitationsNotAccepted + (TextUtils.isEmpty(invitationsNotAccepted) ? "" : "\n") + fieldName + " - " + workActionSpecDao.getName(workActionInvitation.getWorkActionSpecId()) + " has already accepted ";
                            settings.setSetting("invitationsNotAcceptedByMe", invitationsNotAccepted);
                        }
                    }

                    localIds.add(autoId);
                }
                markProcessed(databaseWrapper, syncName, localIds);
                // Marked successful only after the whole batch parsed and was flagged processed.
                // An exception before this point skips it.
                transactionDb.setTransactionSuccessful();
                transactionDb.endTransaction();
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            // If a batch failed partway, the transaction is still open here. Ending it without the
            // success mark rolls back that batch's invitation saves.
            if (transactionDb.inTransaction()) {
                transactionDb.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void deleteArticles(String syncName, ArticleDao articleDao, DatabaseWrapper databaseWrapper) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();

        // parseIds fills idList from the JSON strings. Deletes then run one id at a time in list
        // order.
        AppUtils.parseIds(jsonDataList, idList);
        for (int i = 0; i < idList.size(); i++) {
            articleDao.deleteById(idList.get(i), databaseWrapper);
        }
    }
    public void applyFormSpecVisibilityMap(String syncName, FormSpecDao formSpecDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null, null);
            List<Long> visibleIds = new ArrayList<>();
            List<Long> hiddenIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);

                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key must be a numeric question id and each value a boolean. Otherwise
                    // parsing throws and no visibility change is applied.
                    Long questionId = Long.parseLong(key);
                    if (jsonObject.getBoolean(key)) {
                        visibleIds.add(questionId);
                    } else {
                        hiddenIds.add(questionId);
                    }
                }
                SyncCounter.processedCount++;
                AppUtils.updateSyncProgress(null, context, true);

            }
            // Visibility is applied once, after all rows are read. A row that fails to parse
            // cancels the changes from rows read before it.
            formSpecDao.markVisible(visibleIds);
            formSpecDao.markHidden(hiddenIds);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processFieldValidationCriteria(String syncName, FieldValidationCriteriaDao fieldValidationCriteriaDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0",
                        null, null, null, null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    FieldValidationCriteria fieldValidationCriteria = FieldValidationCriteria.fromJson(jsonObject, context);
                    // No null check here, unlike most readers. Whatever fromJson returns is passed
                    // straight to save.
                    fieldValidationCriteriaDao.save(fieldValidationCriteria);
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void readAttachmentConfigurations(String syncName, MobileAppToolAttachmentDao mobileAppToolAttachmentDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration = MobileAppToolAttachmentConfiguration.fromJson(jsonObject, context);
                if (mobileAppToolAttachmentConfiguration != null) {
                    mobileAppToolAttachmentDao.saveAttachmentConfiguration(mobileAppToolAttachmentConfiguration);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void readRoleMappings(String syncName, WorkActionRoleMappingDao workActionRoleMappingDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                WorkActionRoleMapping workActionRoleMapping = WorkActionRoleMapping.fromJson(jsonObject, context);
                if (workActionRoleMapping != null) {
                    workActionRoleMappingDao.save(workActionRoleMapping);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void deleteAssignedRoutes(String syncName, AssignedRouteStore assignedRouteStore, DatabaseWrapper db) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();
        AppUtils.parseIds(jsonDataList, idList);
        for (int i = 0; i < idList.size(); i++) {
            Long localId = assignedRouteStore.findLocalIdByRemoteId(idList.get(i));
            // A null or 0 local id means the remote route has no local copy, so nothing is purged.
            if (localId != null && localId != 0) {
                assignedRouteStore.purgeRouteUsing(localId, "Deleting assigned routes from server side", db);
            }
        }
        // Counts every id received, including those with no local route.
        SyncCounter.processedCount += idList.size();
        AppUtils.updateSyncProgress(null, context, true);

    }
    public void processActivitySpecs(String syncName, ActivitySpecDao activitySpecDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    ActivitySpec activitySpec = ActivitySpec.fromJson(jsonObject, context);
                    if (activitySpec != null) {
                        activitySpecDao.saveActivitySpec(activitySpec);
                    }
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processFieldValueSpecs(String syncName, FieldValueSpecDao fieldValueSpecDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    FieldValueSpec fieldValueSpec = FieldValueSpec.fromJson(jsonObject, context);
                    // Passed to save without a null check, as with validation criteria.
                    fieldValueSpecDao.save(fieldValueSpec);
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void readRequestHeaders(String syncName, MobileAppToolRequestHeaderDao mobileAppToolRequestHeaderDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                MobileAppToolRequestHeader mobileAppToolRequestHeader = MobileAppToolRequestHeader.fromJson(jsonObject, context);
                if (mobileAppToolRequestHeader != null) {
                    mobileAppToolRequestHeaderDao.save(mobileAppToolRequestHeader);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processEndConditions(String syncName, WorkActionSpecEndConditionsDao workActionSpecEndConditionsDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    WorkActionSpecEndCondition workActionSpecEndCondition = WorkActionSpecEndCondition.fromJson(jsonObject, context);
                    if (workActionSpecEndCondition != null) {
                        // Runs once per batch, on the batch's first row. Existing end conditions
                        // for that row's work action spec id are deleted before saving, so the
                        // saved rows replace them. Later rows in the same batch are only added,
                        // even if they have a different spec id.
                        if (cursor.getPosition() == 0) {
                            workActionSpecEndConditionsDao.deleteByWorkActionSpecId(workActionSpecEndCondition.getWorkActionSpecId());
                        }
                        workActionSpecEndConditionsDao.save(workActionSpecEndCondition);
                    }
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void deleteEmployees(String syncName, EmployeeDao employeeDao) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();
        AppUtils.parseIds(jsonDataList, idList);
        // Each employee id is deleted separately, and the progress bar is updated after each
        // delete.
        for (Long employeeId : idList) {
            employeeDao.delete(employeeId);
            SyncCounter.processedCount++;
            AppUtils.updateSyncProgress(null, context, true);
        }
    }
    public void processAllowedEntities(String syncName, AllowedEntitiesDao allowedEntitiesDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                // Always true here because empty batches have already left the loop. The table is
                // cleared before each batch is saved.
                if (cursor.getCount() > 0) {
                    allowedEntitiesDao.deleteAll();
                }
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);

                    AnniversaryDto anniversaryDto = AnniversaryDto.fromJson(jsonObject, context);
                    if (anniversaryDto != null) {
                        allowedEntitiesDao.save(anniversaryDto);
                    }
                    localIds.add(autoId);
                }
                markProcessed(databaseWrapper, syncName, localIds);
                // Progress is counted per batch here, after the batch has been flagged processed.
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processWorkAutoFillFields(String syncName, FormAutoFillFieldDao formAutoFillFieldDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;

            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();
                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);
                    WorkFormAutoFillSpec2 workFormAutoFillSpec2 = WorkFormAutoFillSpec2.fromJson(jsonObject, context);
                    if (workFormAutoFillSpec2 != null) {
                        formAutoFillFieldDao.save(workFormAutoFillSpec2);
                    }
                    localIds.add(autoId);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(databaseWrapper, syncName, localIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void readRequestParamSummaries(String syncName, MobileAppToolRequestParamSummaryDao mobileAppToolRequestParamSummaryDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                MobileAppToolRequestParamSummary mobileAppToolRequestParamSummary = MobileAppToolRequestParamSummary.fromJson(jsonObject, context);
                if (mobileAppToolRequestParamSummary != null) {
                    mobileAppToolRequestParamSummaryDao.save(mobileAppToolRequestParamSummary);
                }
            }
            SyncCounter.processedCount += cursor.getCount();
            AppUtils.updateSyncProgress(null, context, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void processWorkActionSpecs(String syncName, WorkActionSpecDao workActionSpecDao, WorkActionSpecEndConditionsDao workActionSpecEndConditionsDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            String workActionSpecsTable = "works_specs_work_action_specs";
            while (true) {
                if (cursor != null) cursor.close();
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null,
                        null,
                        null, "1000");
                int count = cursor.getCount();

                if (count == 0) {
                    break;
                }
                // The work spec id is taken from the first stored work action spec row
                List<String> stringColumnValues = getStringColumnValues(workActionSpecsTable);
                // The delete uses the work spec id of the first stored row of
                // works_specs_work_action_specs, not of the incoming rows. It runs once per batch,
                // before any save.
                if (stringColumnValues != null && stringColumnValues.size() > 0) {
                    JSONObject jsonObject = new JSONObject(stringColumnValues.get(0));
                    // workSpecId is read as a string and parsed. A missing key throws
                    // JSONException and a non-numeric value throws NumberFormatException, which
                    // ends the sync of this table.
                    workActionSpecDao.deleteByWorkSpec(Long.parseLong(jsonObject.getString("workSpecId")));
                }
                List<Integer> localIds = new ArrayList<>();


                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);


                    WorkActionSpec workActionSpec = WorkActionSpec.fromJson(jsonObject, context);
                    if (workActionSpec != null) {
                        workActionSpecDao.saveActionSpec(workActionSpec);
                        // End conditions are cleared after each action spec is saved, keyed by
                        // that spec's id.
                        workActionSpecEndConditionsDao.deleteByWorkActionSpecId(workActionSpec.getId());
                        // The returned count is not used.
                        WorkActionConditionDao.getInstance(context).deleteByActionSpecId(workActionSpec.getId());
                    }
                    localIds.add(autoId);
                }
                markProcessed(databaseWrapper, syncName, localIds);
                // As in checkInvitations, progress is counted once per batch after the batch has
                // been flagged processed.
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void markEntitiesDeleted(String syncName, EntityDao entityDao, DatabaseWrapper databaseWrapper) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();
        AppUtils.parseIds(jsonDataList, idList);
        // All ids are updated in one call with the flag set to true on the given database.
        entityDao.setEntitiesDeletedWith(idList, true, databaseWrapper);
        SyncCounter.processedCount += idList.size();
        AppUtils.updateSyncProgress(null, context, true);
    }
    /**
     * Reads every row of the table in one pass, ignoring the processed flag, so calling it again
     * re-saves every copy configuration.
     */
    public void applyApplicationCopyConfigs(String tableName,
                            ApplicationCopyConfigDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            // A row whose JSON fails to parse throws JSONException and stops the whole pass. Rows
            // saved before it stay saved.
            while (cursor.moveToNext()) {
                ApplicationCopyConfiguration config = ApplicationCopyConfiguration.fromJson(new JSONObject(cursor.getString(0)), context);
                // A null result from fromJson is skipped, but it still counts toward progress,
                // because the count is taken from the cursor, not from the saves.
                if (config != null) {
                    d.saveCopyConfig(config);
                }
            }
            // Progress is added once, after the loop, using the full row count.
            SyncCounter.count += cursor.getCount();
            AppUtils.refreshSyncProgress(null, context, true);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    // Pending rows are read in batches of 1000 and marked processed after each batch.
    public void applyWorkAutoFillSections(String tableName,
                                            FormAutoFillSectionDao sectionDao,
                                            FormAutoFillFieldDao fieldDao,
                                            DatabaseWrapper db) throws JSONException {

        DatabaseWrapper dbw = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // The pending total is added to the counter before any work starts. Each handled row
            // then adds one more as it is handled.
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                // The last argument is the row limit, so each pass holds at most 1000 rows in
                // memory. For example, 2500 pending rows take passes of 1000, 1000 and 500, then a
                // fourth, empty pass ends the loop.
                cursor = dbw.query(tableName, new String[]{jsonDataColumn,autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // If a row's JSON fails to parse, the exception leaves this batch unmarked.
                    // Its rows stay processed = 0 and are read again on the next call.
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkFormAutoFillSpec autoFillSpec = WorkFormAutoFillSpec.fromJson(item, context);
                    // The section is deleted before it is saved, so a repeated spec replaces the
                    // old one rather than adding a second copy. Field rows are cleared only on
                    // this path and go through the caller's db, not dbw. fieldDao is dereferenced
                    // whenever sectionDao is non-null.
                    if (sectionDao != null) {
                        sectionDao.deleteSectionConfiguration(autoFillSpec);
                        sectionDao.saveSectionConfiguration(autoFillSpec);
                        fieldDao.deleteByAutoFillConfiguration(autoFillSpec, db);
                    }
                    // The autoId is recorded even when no handler runs, so the row is still
                    // flagged and never read again.
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                // Flags only the autoIds read in this pass. Rows added while the pass was running
                // are picked up by the next query.
                markProcessed(dbw, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    /**
     * Full-table pass with no processed filter, the same as applyApplicationCopyConfigs, applied to request
     * params.
     */
    public void readRequestParams(String tableName,
                            MobileAppToolRequestParamDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                MobileAppToolRequestParam mobileAppToolRequestParam = MobileAppToolRequestParam.fromJson(new JSONObject(cursor.getString(0)),context);
                if(mobileAppToolRequestParam!=null){
                    d.saveRequestParam(mobileAppToolRequestParam);
                }
            }
            SyncCounter.count += cursor.getCount();
            AppUtils.refreshSyncProgress(null, context, true);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    /**
     * Same batched pattern as applyWorkAutoFillSections. Null assignments are skipped but still
     * marked processed.
     */
    public void applyWorkActionVisibilityAssignments(String tableName,
                                           WorkActionVisibilityDao2 d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkActionVisibilityAssignment workActionVisibilityAssignment = WorkActionVisibilityAssignment.fromJson(item,context);
                    if (workActionVisibilityAssignment != null) {
                        d.save(workActionVisibilityAssignment);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Each saved article carries fetchWebUrls as its got-via-search flag, so the caller's flag
     * decides that field for every row in the table.
     */
    public void applyArticles(String tableName,
                                        ArticleDao d,
                                        boolean fetchWebUrls) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    Article article = Article.fromJson(item, context);
                    if (article != null) {
                        article.setGotViaSearch(fetchWebUrls);
                        d.save(article);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedAutoIds);
            }
        }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

    }
    /**
     * Unlike most dispatchers here, the parsed rule goes to saveRule with no null check.
     */
    public void applyFormCleanUpRules(String tableName,
                                     FormCleanUpRuleDao formCleanUpRuleDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FormCleanUpRule cleanUpRule = FormCleanUpRule.fromJson(item, context);
                    formCleanUpRuleDao.saveRule(cleanUpRule);
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedAutoIds);
            }
        }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

    }
    /**
     * Full-table pass that saves response-param summaries. Progress is added once, after the loop.
     */
    public void readResponseParamSummaries(String tableName,
                            ToolResponseParamStore s) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                MobileAppToolResponseParamSummary mobileAppToolResponseParamSummary = MobileAppToolResponseParamSummary.fromJson(new JSONObject(cursor.getString(0)),context);
                if(mobileAppToolResponseParamSummary!=null){
                    s.save(mobileAppToolResponseParamSummary);
                }
            }
            SyncCounter.count += cursor.getCount();
            AppUtils.refreshSyncProgress(null, context, true);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Same batched pattern. Null configurations are skipped but still marked processed.
     */
    public void applyWorkActionVisibilityConfigs(String tableName,
                                     WorkActionVisibilityDao3 d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkActionVisibilityConfigurations configurations = WorkActionVisibilityConfigurations.fromJson(item,context);
                    if (configurations != null) {
                        d.save(configurations);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The json_data column is read with getLong, so each row's value is taken as a plain grouping
     * id, not as JSON. No JSONException can come from this method.
     */
    public void deleteFormsGroupings(String tableName,
                                   FormsGroupingDao2 formsGroupingDao2,
                                   FormsGroupingDao formsGroupingDao) {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long formgroupingId = cursor.getLong(0);
                    int autoId = cursor.getInt(1);

                    // Rows keyed by the group id are removed first, then the grouping itself by
                    // the same id.
                    formsGroupingDao2.deleteByGroupId(formgroupingId);
                    formsGroupingDao.deleteById(formgroupingId);
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedAutoIds);
            }
        }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
    }
    /**
     * Each route is saved with deleted set to FALSE and the caller's tag, whatever the JSON says
     * about deletion.
     */
    public void applyAssignedRoutes(String tableName,
                                       AssignedRouteStore store,
                                       String tag) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    // The third argument to fromJson is passed as false for every row.
                    RoutePlan2 rp = RoutePlan2.fromJson(item, context, false);
                    if (rp != null) {
                        rp.setDeleted(Boolean.FALSE);
                        store.saveRoute(rp, tag);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The parsed criteria go to saveCriteria with no null check.
     */
    public void applyColorDependencyCriteria(String tableName, ColorDependencyDao colorDependencyDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    colorDependencyDao.saveCriteria(FormFieldColorDependencyCriteria.fromJson(item, context));
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The database is opened with the field context, but the child DAOs are fetched with the
     * context passed in, so the two may differ.
     */
    public void applyMobileAppTools(String tableName, MobileAppToolDao mobileAppToolDao,Context context) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                MobileAppTool tool = MobileAppTool.fromJson(new JSONObject(cursor.getString(0)),this.context);
                if(tool!=null){
                    // Child records are cleared only when saveTool returns a positive id. The
                    // cleared children are request params, response params, headers, attachments
                    // and param summaries.
                    long id = mobileAppToolDao.saveTool(tool);
                    if(id>0){
                        MobileAppToolRequestParamDao.getInstance(context).deleteRequestParams(id);
                        ToolResponseParamStore.getInstance(context).deleteByToolId(id);
                        MobileAppToolRequestHeaderDao.getInstance(context).deleteByToolId(id);
                        MobileAppToolAttachmentDao.getInstance(context).deleteByMobileAppToolId(id);
                        MobileAppToolRequestParamSummaryDao.getInstance(context).deleteByToolId(id);
                    }
                }
            }
            // Runs once, after every tool row has been saved, so tools flagged as deleted by this
            // sync are removed as well.
            mobileAppToolDao.deleteDeletedTools();
            SyncCounter.count += cursor.getCount();
            AppUtils.refreshSyncProgress(null, this.context, true);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void applyUnassignmentConditions(String tableName, AssignmentCriteriaConditionDao conditionDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn,autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkUnassignmentCondition condition = WorkUnassignmentCondition.fromJson(item,context);
                    if (condition != null) {
                        conditionDao.save(condition);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Ids come from the json_data column and are parsed into longs by AppUtils.parseLongs before
     * any lookup.
     */
    public void removeDeletedForms(String tableName,
                                   FormRepository formRepository,
                                   CustomerRepository customerRepository,
                                   DatabaseWrapper db) {
        List<String> idStrings = getJsonDataList(tableName);
        List<Long> remoteFormIds = new ArrayList<>();
        AppUtils.parseLongs(idStrings, remoteFormIds);
        for (int i = 0; i < remoteFormIds.size(); i++) {
            Long remoteFormId = remoteFormIds.get(i);
            Long localId = formRepository.getIdByRemoteId(remoteFormId);
            // A remote id with no local form is ignored. A form still referenced by a customer
            // record is kept, and only unreferenced forms are cascade-deleted.
            if (localId != null) {
                    if (!customerRepository.hasCustomerWithLocalFormId(localId)) {
                        formRepository.deleteFormCascade(localId, true, "Form was deleted At Server", db);
                    }
            }
        }
        // Progress counts every parsed id, including ids that matched no local form and forms that
        // were kept.
        SyncCounter.count += remoteFormIds.size();
        AppUtils.refreshSyncProgress(null, context, true);
    }
    /**
     * Batched like the others, but the target store is wiped before each batch's rows are saved.
     */
    public void applyAutoFillSignOutForms(String tableName,
                                                AutoFillSignOutFormDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();
                // Always true here, since empty results already left the loop. deleteAll therefore
                // runs once for every batch read.
                if(cursor.getCount()>0){
                    d.deleteAll();
                }
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    AutoFillSignOutFromSignInForm autoFillSignOutFromSignInForm = AutoFillSignOutFromSignInForm.fromJson(item, context);
                    if(autoFillSignOutFromSignInForm!=null){
                        d.save(autoFillSignOutFromSignInForm);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * The parsed group spec is saved with no null check.
     */
    public void applyFormFieldGroupSpecs(String tableName,
                                     FormFieldGroupStore formFieldGroupStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FormFieldGroupSpec spec = FormFieldGroupSpec.fromJson(item, context);
                    formFieldGroupStore.save(spec);
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    // Each row holds a JSON object whose keys are the ids to delete.
    public void deleteSyncedDeviceEvents(String tableName, DeviceEventStore deviceEventStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                Iterator<String> iter = item.keys();
                while (iter.hasNext()) {
                    long id = Long.parseLong(iter.next());
                    deviceEventStore.deleteEvent(id);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Progress is added per batch from the cursor's row count, not per row. The counter is bumped
     * after markProcessed and before the next query.
     */
    public void applyWorkAttachmentFormMappings(String tableName,
                                     WorkAttachmentFormMappingDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkAttachmentsFormMappingDto link = WorkAttachmentsFormMappingDto.fromJson(item,context);
                    if(link!=null){
                        d.save(link);
                    }
                    // Null mappings are skipped but still marked processed.
                    processedAutoIds.add(autoId);
                }
                markProcessed(db, tableName, processedAutoIds);
                SyncCounter.count += cursor.getCount();
                AppUtils.refreshSyncProgress(null, context, true);

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Work ids come from json_data through parseLongs. Remote ids with no local work are skipped.
     * Nothing is added to the sync progress here.
     */
    public void removeHardDeletedWorks(String tableName, WorksDao worksDao, boolean dmFeaturePbt, DatabaseWrapper db) {
        List<String> remoteIds = getJsonDataList(tableName);
        List<Long> remoteIdList = new ArrayList<>();
        AppUtils.parseLongs(remoteIds, remoteIdList);
        for (int i = 0; i < remoteIdList.size(); i++) {
            Long remoteId = remoteIdList.get(i);
            Long workID = worksDao.getLocalIdFromRemote(remoteId);
            if (workID != null) {
                worksDao.deleteWorkInternal(workID, false, "Work deleted because this workId exists in hardDeletedWorkIds", false, dmFeaturePbt, db, true);
            }
        }

    }
    /**
     * Each location is saved under the caller's tag before its dirty flags are changed.
     */
    public void applyCheckInCheckOutLocations(String tableName,
                                          CheckInLocationDao locationDao,
                                          LocationsDao locationsDao,
                                          String tag) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(tableName);
            List<Integer> processedAutoIds = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    CheckInCheckOutLocation cl = CheckInCheckOutLocation.fromJson(item, context);

                    // cl is used without a null check, both here and in the two checks below.
                    locationDao.save(cl, tag);
                    // Both purposes are cleared only when the check-in location id is present and
                    // positive. The same condition guards both calls.
                    if(cl.getCheckInLocationId()!=null&&cl.getCheckInLocationId()>0){
                        locationsDao.setDirtyByPurpose(140,cl.getLocalId(),false);
                    }
                    if(cl.getCheckInLocationId()!=null&&cl.getCheckInLocationId()>0){
                        locationsDao.setDirtyByPurpose(150,cl.getLocalId(),false);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, tableName, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    private List<Long> cachedIds = new ArrayList<>();
    public void applySyncedAssignedRoutes(String syncTable, AssignedRouteStore assignedRouteStore, LocationsDao locationsDao, String dateTime, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {

            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);

            // This loop ends only because markProcessed flips each batch's rows to processed = 1.
            // A row left out of processedIds would come back in every query, and the loop would
            // never finish.
            while (true) {
                if (cursor != null) cursor.close();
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
    public void applyFormFieldSpecExtras(String syncTable, FieldSpecExtraStore entityDao, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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
                if (cursor != null) cursor.close();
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
                        hasExpiredLinks = entityDao.hasVisibleEntities(entityRecord.getSpecId(), db);
                        oldEntityId = entityRecord.getSpecId();
                    }

                    if (hasExpiredLinks)
                        entityRecord.setExpiredLinks(true);
                    entityDao.saveEntityRecord(entityRecord, db, dateTime);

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
                if (cursor != null) cursor.close();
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
                        hasExpiredLinks = entityDao.hasVisibleEntities(entityRecord.getSpecId(), db);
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
                        EffortApplication.logEvent("OldEntity", "" + entityDao.getEntityRecordByRemoteId(entityRecord.getRemoteId()));
                        // Old entity fields are logged only when the remote id already has a local
                        // row. New entities log only the record itself.
                        Long entityID = entityDao.queryLocalIdByRemoteId(entityRecord.getRemoteId(), db);
                        if (entityID != null) {
                            EffortApplication.logEvent("OldEntityFields", "" + entityFieldDao.getEntityFieldsByEntity(entityID));
                        }
                        EffortApplication.logEvent("EntityBeforeUpdation", "" + entityRecord.toString());
                    }

                    entityDao.saveEntityRecord(entityRecord, db, dateTime);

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
    public void applyCheckoutConfigurations(String syncTable, CheckoutConfigurationDao checkoutConfigurationDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void applyWorkCheckInLocations(String syncTable, CheckInOutLocationDao checkInOutLocationDao, LocationsDao locationsDao, String dateTime) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void applyPendingFormFieldsLogged(String syncTable, List<Long> processedItems, FieldsDao userDao, FormRepository employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long localFormId) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            while (true) {
                if (cursor != null) cursor.close();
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
    public void applyPendingFormFields(String syncTable, List<Long> processedItems, FieldsDao userDao, FormRepository employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long localFormId) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            while (true) {
                if (cursor != null) cursor.close();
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
                worksDao.deleteWorkInternal(localWorkId, false, "Inactive work invitation deleted", false, triggerSyncToServer, db, false);
        }

    }
    /**
     * Saves each staged completed-activity attachment. Rows that parse to null are skipped but
     * still marked and counted.
     */
    public void applyCompletedActivities(String syncTable, CompletedActivityDao completedActivityDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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

                    CompletedActivityDto completedActivityAttachment = CompletedActivityDto.fromJson(object, context);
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
    public void applyExternalActionConditions(String syncTable, WorkActionConditionDao workActionConditionDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {

            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);

            while (true) {
                if (cursor != null) cursor.close();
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
                            workActionConditionDao.deleteByActionSpecId(workExternalActionConditions.getActionSpecId());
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
            Long visitId = jobsDao.getLocalIdByRemoteId(remoteIds.get(i));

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
                if (cursor != null) cursor.close();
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
    public void applyUniqueConfigurations(String syncTable, UniqueConfigurationDao configRecordDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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

                    WorkFieldsUniqueConfiguration configRecord = WorkFieldsUniqueConfiguration.fromJson(object, context);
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
    public void applyFormFieldsForForm(String syncTable, List<Long> processedItems, FieldsDao userDao, FormRepository employeeDao, List<Long> remoteIds, DatabaseWrapper db, Long id) throws JSONException {
        // This reads through DatabaseFactory.createDatabase, while the batch methods read through
        // DatabaseFactory2.
        DatabaseWrapper readableDb = DatabaseFactory.createDatabase(context);

        Cursor cursor = null;
        try {


            cursor = readableDb.query(syncTable,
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
    public void applyCleanUpEvents(String syncTable, CleanUpEventDao cleanupDao) throws JSONException {
        DatabaseWrapper readableDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;

        try {
            SyncCounter.syncedRecordCount = SyncCounter.syncedRecordCount + countPendingRows(syncTable);
            while (true) {
                if (cursor != null) cursor.close();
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
    /**
     * Reads unprocessed rows in batches of up to 1000 and stores the entries by group. A group is
     * always deleted before its entries are saved again, so each group ends up holding exactly the
     * entries gathered for it.
     */
    public void applyFormsGroupings(String tableName, FormsGroupingDao2 groupedEntryDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        // entries of all batches read so far, grouped by their group id
        Map<Long, List<FormsGroupingDto>> entriesByGroup = new HashMap<>();
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            // The loop ends only because markProcessed flags every row of a batch, so the next
            // query returns the following rows. If a batch were not marked, the same 1000 rows
            // would come back forever.
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    FormsGroupingDto entry = FormsGroupingDto.fromJson(jsonObject, this.context);
                    // Entries that fail to parse or have no group id are dropped, but their rows
                    // are still marked processed so they are not read again.
                    if (entry != null && entry.getGroupId() != null) {
                        Long groupId = entry.getGroupId();
                        List<FormsGroupingDto> groupEntries = entriesByGroup.get(groupId);
                        if (groupEntries == null) {
                            groupEntries = new ArrayList<>();
                        }
                        groupEntries.add(entry);
                        entriesByGroup.put(groupId, groupEntries);
                    }
                    processedIds.add(currentSyncID);
                }
                // Rows are flagged before the groups are rewritten. If a save below throws, this
                // batch is already counted as done.
                markProcessed(db, tableName, processedIds);
                // each group is cleared and then written again as a whole
                for (Map.Entry<Long, List<FormsGroupingDto>> group : entriesByGroup.entrySet()) {
                    groupedEntryDao.deleteByGroupId(group.getKey());
                    for (FormsGroupingDto groupEntry : group.getValue()) {
                        groupedEntryDao.save(groupEntry);
                    }
                }
                SyncCounter.processedCount = SyncCounter.processedCount + cursor.getCount();
                AppUtils.showSyncProgress(null, this.context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Handles every staged row in one pass, with no batching and no processed flag. The progress
     * count grows by the number of ids collected, not by the number of rows.
     */
    public void applyNamedLocationDeletes(String tableName, NamedLocationStore namedLocationStore, DatabaseWrapper db) {
        List<String> namedLocationstr = getJsonDataList(tableName);
        List<Long> namedLocationIds = new ArrayList<>();
        AppUtils.collectIds(namedLocationstr, namedLocationIds);
        for (int i = 0; i < namedLocationIds.size(); i++) {
            namedLocationStore.deleteByRemoteId(namedLocationIds.get(i), db);

        }
        SyncCounter.processedCount = SyncCounter.processedCount + namedLocationIds.size();
        AppUtils.showSyncProgress(null, context, true);

    }
    /**
     * Staged rows are read through syncDb, while the sections are written through the db passed
     * in. The saves for one batch share one transaction on db.
     */
    public void applySections(String tableName, EntityFieldDao sectionDao, DatabaseWrapper db, EntityDao lookupDao, List<AssignmentRecord> sections)
            throws JSONException {
        DatabaseWrapper syncDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = syncDb.query(tableName, new String[] { SyncResponseDao.jsonDataColumn, SyncResponseDao.autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    // This uses break where the other loaders return. Both leave through the
                    // finally block, so they behave the same.
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                // each batch is written in its own transaction
                db.beginTransaction();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    sectionDao.upsertEntityField(AssignmentRecord.fromJson(jsonObject, context, null), db, sections);
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                // The batch is marked processed before the transaction is committed. If the commit
                // step throws, the rows stay flagged even though their saves may not have been
                // kept.
                markProcessed(syncDb, tableName, processedIds);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } finally {
            // This closes a transaction left open when a batch threw partway. Because
            // setTransactionSuccessful was never called for that batch, its section saves are not
            // committed.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Mirrors applySections for subsections. It uses one transaction on db per batch of up to 1000
     * staged rows.
     */
    public void applySubsections(String tableName, EntitySectionFieldDao2 subsectionDao, DatabaseWrapper db, EntityDao lookupDao, List<EntitySectionField> subsections)
            throws JSONException {
        DatabaseWrapper syncDb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = syncDb.query(tableName, new String[] { SyncResponseDao.jsonDataColumn, SyncResponseDao.autoIdColumn }, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                // each batch is written in its own transaction
                db.beginTransaction();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    subsectionDao.saveField(EntitySectionField.fromJson(jsonObject, context, null), db, subsections);
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(syncDb, tableName, processedIds);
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
     * All existing visibility rows are deleted before the loop and outside the try block, so the
     * staged rows fully replace them. If parsing fails partway, the table is left holding only the
     * rows saved so far.
     */
    public void applyFormSpecVisibility(String tableName, FormSpecVisibilityDao formSpecVisibilityDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        formSpecVisibilityDao.deleteAll();
        Cursor cursor = null;
        try {
            SyncCounter.processedCount = SyncCounter.processedCount + countPendingRows(tableName);
            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] { jsonDataColumn, autoIdColumn }, SyncResponseDao.processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0)
                    return;
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject(cursor.getString(0));
                    int currentSyncID = cursor.getInt(1);
                    FormSpecVisibilityInForms formSpecVisibility = FormSpecVisibilityInForms.fromJson(jsonObject, context);
                    if (formSpecVisibility != null)
                        formSpecVisibilityDao.save(formSpecVisibility);
                    processedIds.add(currentSyncID);
                    SyncCounter.processedCount = SyncCounter.processedCount + 1;
                    AppUtils.showSyncProgress(null, context, true);
                }
                markProcessed(db, tableName, processedIds);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    /**
     * Drains one staging table in batches of up to 1000 unprocessed rows and turns each row's JSON
     * into a filtering criteria record. It keeps looping until a query returns no rows with
     * processed = 0, so each batch must be marked processed before the next query runs.
     */
    public void drainCustomEntityFilteringCriteria(String tableName, CustomEntityFilterDao customEntityFilterDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            // The number of pending rows is added to the shared sync counter before any row is
            // handled, so progress reports can use the total.
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void drainOfflineListUpdateConfigs(String tableName, OfflineListUpdateDao offlineListUpdateDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void markAssignmentsDeleted(String tableName, WorkActionAssignmentDao workActionAssignmentDao, String message, DatabaseWrapper db) {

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
    public void drainCustomEntitySpecs(String tableName, CustomEntitySpecStore customEntitySpecStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void removeDeletedReassignments(String tableName, EmployeeDao employeeDao, WorkReassignmentStore workReassignmentStore, DatabaseWrapper db) {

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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
                message += "" + worksDao.getWorkName(localId) + " was accepted by another user ";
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

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
        DatabaseWrapper dbs = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
                    WorkFormAutoFillFieldMappingSpecDto dto = WorkFormAutoFillFieldMappingSpecDto.parse(jsonObject, context);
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
    public void deleteHolidays(String tableName, HolidayDao holidayDao, SpecialWorkingDayRepository specialWorkingDayRepository, Boolean clearPreviousRecords) {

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

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    /**
     * Upper limit on rows read per query, which bounds cursor memory. It is passed to the query as
     * the LIMIT string.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Applies all unprocessed rows of the table in batches and marks them processed.
     */
    public void processFormToWorkAutoFillMappings(String tableName, FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {
            // The pending row count is added once before the loop, and each applied row adds 1
            // again. The counter therefore grows by twice the number of rows, for example 2000 for
            // 1000 pending rows.
            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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
    public void processPromotionDiscountConfigs(String tableName, PromotionDiscountStore promotionDiscountStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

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
                    if (cursor != null) cursor.close();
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
    public void processWorkFormAutoFillSpecs(String tableName, WorkFormAutoFillSpecStore workFormAutoFillSpecStore, WorkFormAutoFillMappingStore workFormAutoFillMappingStore, DatabaseWrapper db) throws JSONException {

        DatabaseWrapper db_ = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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

                markProcessed(db_, tableName, processedIds);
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
        WorksDao appRepository = WorksDao.getInstance(context);

        if (pendingIds != null && pendingIds.size() > 0) {
            appRepository.updateActionableList(pendingIds, db);
            pendingIds.clear();
        }
    }
    /**
     * Unlike most loops here, progress is added once per batch using the batch size, not once per
     * row.
     */
    public void processCustomerFilteringCriteria(String tableName, CustomerFilterStore customerFilterStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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

                    FormFieldCondition formFieldCondition = FormFieldCondition.fromJson(object, context);

                    if(formFieldCondition != null) {
                        customerFilterStore.saveCriteria(formFieldCondition);
                    }

                    processedIds.add(autoId);

                }

                markProcessed(db, tableName, processedIds);
                SyncCounter.recordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context,true);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }
    public void processFormToWorkAutoFillSpecs(String tableName, FormAutoFillSpecDao formAutoFillSpecDao, FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao, DatabaseWrapper db) throws JSONException {

        DatabaseWrapper db_ = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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
                        formToWorkAutoFillMappingDao.deleteByAutoFillId(formToWorkAutoFillSpecDto.getFormToWorkAutoFillId(),db);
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

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(formPromotionMappingTable);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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
    public void processFollowUpFieldMappings(String tableName, FollowUpFieldMappingStore followUpFieldMappingStore) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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
                    FieldSpec2 fieldSpec2 = FieldSpec2.fromJson(object, context);

                    if(fieldSpec2 != null)
                        followUpFieldMappingStore.saveFieldMapping(fieldSpec2);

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
     * Returns the live list, not a copy. Callers see later additions and clears.
     */
    public List<Long> getRemovedIds() {
        return pendingIds2;
    }
    public void processCustomerSortCriteria(String tableName, CustomerSortDao customerSortDao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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
                    CustomerSortCriteria customerSortCriteria = CustomerSortCriteria.fromJson(object,context);
                    // The result is saved without a null check, unlike the other loops.
                    customerSortDao.save(customerSortCriteria);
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
     * Applies pending form records batch by batch, saving each form and then replacing its plain
     * and section field rows from the staging tables. All writes through db_ for one batch share
     * one transaction, so a failure inside a batch rolls those writes back. Staging rows are
     * marked processed through db, a separate handle.
     */
    public void syncFormDataRecords(String tableName, List<Long> pendingIds, List<Long> pendingIds2, FormRepository formRepository, boolean flag, String editType, CustomerRepository customerRepository, LocationsDao locationsDao, FieldsDao formFieldsDao, SectionFieldStore sectionFieldDao, List<Long> pendingIds3, DatabaseWrapper db_, SyncModules syncModules, FieldSpecDao fieldSpecDao, SectionFieldDao sectionFieldDao1, SettingsStore settingsStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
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
                    if (cursor != null) cursor.close();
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
                            if(!hasPendingRowsForForm(db, "forms_data_fields", form.getRemoteId()) || form == null
                                    || formFieldsDao.hasFields(form.getLocalId())){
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
                                String autoFillFieldIds = fieldSpecDao.getVisibilityCriteriaFieldSpecIds(allfieldIds);
                                String editableFieldIds = AppUtils.removeIds(allfieldIds,autoFillFieldIds);
                                String specificFieldIds = fieldSpecDao.getAutoFillFieldIds(editableFieldIds, form.getFormSpecUniqueId());
                                boolean status = AppUtils.hasMatchingIds(editableFieldIds, specificFieldIds);
                                if(status){
                                    SyncService.syncMsg = "Oops mandatory fields missing, Please sync the app again";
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
                            SyncService.syncMsg = "Oops mandatory fields missing, Please sync the app again";
                            settingsStore.writeSetting(db_,"formFieldsTableEmpty",null, true);
                        }

                        if (tableExists(db, "forms_data_section_fields")) {
                            // Section fields are always replaced as a whole: delete first, then
                            // replay the staged rows for this form's remote id.
                            sectionFieldDao.deleteFormFieldsWith(db_, form.getLocalId(), "deleting section form fields in Syncresponse dao");
                            processSectionFormFieldsBatched("forms_data_section_fields", pendingIds, sectionFieldDao, formRepository, pendingIds3, db_,form.getRemoteId());
                        } else {
                            SyncService.syncMsg = "Oops mandatory fields missing, Please sync the app again";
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
    public void processPromotionDetailSpecs(String tableName, PromotionSpecDetailDao promotionSpecDetailDao, DatabaseWrapper db_) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(
                        tableName,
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

                markProcessed(db, tableName, processedIds);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }
    public void processWorkNextActionSpecConditions(String tableName, WorkNextActionSpecConditionDao workNextActionSpecConditionDao) throws JSONException {

        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);

        Cursor cursor = null;
        try {

            SyncCounter.recordCount += countPendingRows(tableName);

            cursor = null;
            while (true) {
                if (cursor != null) cursor.close();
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

                    WorkNextActionSpecConditionsDto2 workNextActionSpecConditionsDto2 = WorkNextActionSpecConditionsDto2.fromJson(object, context);

                    if(workNextActionSpecConditionsDto2 != null)
                      workNextActionSpecConditionDao.save(workNextActionSpecConditionsDto2);


                    processedIds.add(autoId);


                }

                markProcessed(db, tableName, processedIds);
                // Progress is counted per batch, the same way as in processCustomerFilteringCriteria.
                SyncCounter.recordCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context,true);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

    }
    public int countAllRecords(ApiResponseDao db) {
        int count = 0;
        Cursor cursor = null;
        Cursor countCursor = null;
        try {
            DatabaseWrapper database = DatabaseFactory2.openDatabase(context);
            // Collects every user table except android_metadata so the total covers all local
            // rows.
            cursor = database.query("sqlite_master", new String[]{"name"}, "type = 'table' AND name != 'android_metadata'", null, null, null, null);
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
            countCursor = database.rawQuery(query, null);
            if (countCursor.moveToNext()) {
                count = countCursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (countCursor != null) {
                countCursor.close();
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
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] {jsonDataColumn, autoIdColumn},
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
    public void syncQuickLinks(String tableName, QuickLinkMediaStore quickLinkMediaStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] {jsonDataColumn, autoIdColumn},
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
    public void syncWorkNextActionSpecs(String tableName, WorkNextActionStore workNextActionStore) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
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
                markProcessed(db, tableName, ids);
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
    public void syncCustomerTags(String tableName, CustomerTagDao customerTagDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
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
                markProcessed(db, tableName, ids);
                SyncCounter.count += cursor.getCount();
                AppUtils.notifyProgress(null, context, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void syncFormsGroupingSpecs(String tableName, FormsGroupingDao formsGroupingDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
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
                markProcessed(db, tableName, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void syncQuickLinksConfigurations(String tableName, QuickLinkDao quickLinkDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn},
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
                markProcessed(db, tableName, ids);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public void syncWorkNextWorkSpecs(String tableName, WorkNextWorkSpecDao workNextWorkSpecDao) throws JSONException {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        try {
            SyncCounter.count += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = db.query(tableName, new String[] {jsonDataColumn, autoIdColumn},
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
                markProcessed(db, tableName, ids);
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
            cursor = db.query(tableName, new String[] {jsonDataColumn},null, null, null, null,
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
    /**
     * Copies pending quick-link rows from the sync table into local storage in batches of up to
     * 1000. Each pass re-reads rows with processed = 0, so the loop ends only because
     * markProcessed flags every row of the batch; if that step were dropped or failed silently,
     * the same batch would be read again forever.
     */
    public void streamQuickLinkParameters(String tableName, QuickLinkConfigDao quickLinkConfigDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // The pending total is added to the counter once before any batch is read. Each row
            // then adds 1 again as it is handled.
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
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
                quickLinkConfigDao.deleteByQuickLinkIds(quickLinkIdsWithCommas);
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    QuickLinkParameter quickLinkParameter = QuickLinkParameter.fromJson(json, context);
                    if (quickLinkParameter != null) {
                        quickLinkConfigDao.save(quickLinkParameter);
                    }
                    // The id is recorded even when fromJson returns null, so a row that cannot be
                    // parsed into an object is still marked processed and is not retried.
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
     * Same batched pattern as streamQuickLinkParameters. Here the counter and the change notice are
     * updated once per batch rather than once per row.
     */
    public void streamWorkReassignments(String tableName, WorkReassignmentDao workReassignmentDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void applyCustomerTypes(String tableName, CustomerTypeDao customerTypeDao, CustomerRepository customerRepository) throws JSONException {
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
    public void applySyncedForms(String sourceTableName, List<Long> alreadyProcessedForm, FormRepository formRepository, LocationsDao locationsDao, FieldsDao fieldsDao, SectionFieldStore sectionFieldStore, List<Long> pendingIds2, DatabaseWrapper
            db) throws JSONException {
        DatabaseWrapper stagingDb = DatabaseFactory.createDatabase(context);
        Cursor syncCursor = null;
        try {
            syncCursor = stagingDb.query(sourceTableName, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (syncCursor.moveToNext()) {
                JSONObject json = new JSONObject(syncCursor.getString(0));
                Form form = Form.fromJson(json, context);
                form.setCached(false);
                db.beginTransaction();
                long formId = formRepository.saveFormInDb(db, form, true, null);
                // A positive id means the form was saved. Its old fields, section fields and
                // locations are then cleared before the child tables are applied, so that stale
                // children do not remain beside the new ones.
                if (formId > 0) {
                    fieldsDao.deleteFormFieldsIn(db, form.getLocalId(), "deleting form fields on syncResponse formsOnlineApi()");
                    sectionFieldStore.deleteFormFieldsWith(db, form.getLocalId(), "deleting section form fields in Syncresponse dao");
                    locationsDao.deleteByPurpose4With(db,form.getLocalId());
                    pendingIds2.add(form.getLocalId());
                    // The child tables are optional in the sync database and are applied only when
                    // present, matched by the form's remote id.
                    if (tableExists(stagingDb, "forms_data_fields")) {
                        applyFormFieldsForForm("forms_data_fields", alreadyProcessedForm, fieldsDao, formRepository, pendingIds2, db, form.getRemoteId());
                    }
                    if (tableExists(stagingDb, "forms_data_section_fields")) {
                        processSectionFormFields("forms_data_section_fields", alreadyProcessedForm, sectionFieldStore, formRepository, pendingIds2, db, form.getRemoteId());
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
    public void streamQuickLinkVisibility(String tableName, QuickLinkVisibilityDao quickLinkVisibilityDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
                        quickLinkVisibilityDao.saveQuickLinkVisibility(quickLinkVisibility);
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
    public void saveWorkReassignmentRules(String tableName, WorkReassignmentStore workReassignmentStore) throws JSONException {
        List<String> jsonDataList = getJsonDataList(tableName);
        if (jsonDataList!=null && jsonDataList.size() > 0) {
            for (String jsonString : jsonDataList) {
                JSONObject allowedSwitch = new JSONObject(jsonString);
                Iterator<String> iterator = allowedSwitch.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = allowedSwitch.getJSONArray(key).join(",");
                    workReassignmentStore.saveByKey(key, value);
                }
            }
        }
        // getJsonDataList always returns a list, so this is safe when the table is empty and then
        // adds 0.
        SyncCounter.processedCount += jsonDataList.size();
        AppUtils.notifyDataChanged(null, context, true);
    }
    /**
     * Walks pending customer statuses in batches and saves each one not modified after the given
     * time (syncTime). When the save writes a row, its purpose-8 locations on db are deleted.
     */
    public void processCustomerStatuses(String tableName, CustomerStatusDao customerStatusDao,
                                         LocationsDao locationsDao, String syncTime, DatabaseWrapper db) throws JSONException {
        DatabaseWrapper stagingDb = DatabaseFactory2.openDatabase(context);
        Cursor c = null;
        int readBatchSize = 1000;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (c != null) c.close();
                c = stagingDb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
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
                        // The status is cleared as not dirty before the save, so it is stored
                        // as synced.
                        customerStatus.setDirty(false);
                        int count = customerStatusDao.save(customerStatus,
                                syncTime);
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
                markProcessed(stagingDb, tableName, processedIds);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Same batched pattern as streamWorkReassignments. It uses saveOrUpdate, so re-reading a row
     * updates the mapping instead of adding a second one. The displayText parameter is not read.
     */
    public void streamChatGroupEmployees(String tableName, ChatGroupEmployeeDao chatGroupEmployeeDao ,String displayText) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
    public void streamReferenceFormSubmissions(String tableName, ReferenceFormInstanceSubmissionDao referenceFormSubmissionDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
                cursor = sdb.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0",
                        null, null, null, null, String.valueOf(readBatchSize));
                if (cursor.getCount() == 0) {
                    break;
                }
                List<Integer> processedIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    referenceFormSubmissionDao.insert(ReferenceFormInstanceSubmission.fromJson(json, context));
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
     * Same batched pattern as streamWorkReassignments, saving work sharing mappings. The counter
     * and the change notice are updated once per batch.
     */
    public void streamUnprocessedSharingMappings(String tableName, WorkSharingMappingDao workSharingMappingDao) throws JSONException {
        int readBatchSize = 1000;
        DatabaseWrapper sdb = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(tableName);
            while (true) {
                if (cursor != null) cursor.close();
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
