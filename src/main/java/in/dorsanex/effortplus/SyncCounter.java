/*
 * Replays a downloaded sync database into the app's shared database, and keeps that run's progress
 * counters and times. A run starts with prepareCounter, which zeroes the static counters and takes
 * the local sync time. processSync then opens the downloaded file and hands each staging table
 * that exists to its SyncResponseDao handler, in a fixed dependency order. It reads the download's
 * own sync time and lets DatabaseUpgrader finish. recordResponse and recordError store, through
 * ApiResponseDao, what the server answered around that replay. The static fields are shared by
 * every instance, while the two times and the language setting belong to one instance.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AllowedEntitiesDao;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.ApplicationCopyConfigDao;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.AssignmentCriteriaConditionDao;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.AutoFillSignOutFormDao;
import in.dorsanex.effortplus.dao.AutoFillSpecDao;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.CleanUpEventDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerFilterLabelDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerSortDao;
import in.dorsanex.effortplus.dao.CustomerSortSpecDao;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.DayPlanAdditionalDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import in.dorsanex.effortplus.dao.DayPlanEntityStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.EmployeeGroupNameDao;
import in.dorsanex.effortplus.dao.EmployeeSignInReasonStore;
import in.dorsanex.effortplus.dao.EmployeeSignInTerritoryStore;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.EntityFieldValueDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.EntitySectionFieldDao2;
import in.dorsanex.effortplus.dao.EntitySectionFieldDao;
import in.dorsanex.effortplus.dao.EntitySectionFieldValueDao;
import in.dorsanex.effortplus.dao.EntitySectionSpecDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FieldBasedSectionDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormAutoFillFieldDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecActivityDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSpecVisibilityDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.FormsGroupingDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.HolidayDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import in.dorsanex.effortplus.dao.IgnoredFieldDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobFormMappingDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobStageStatusStore;
import in.dorsanex.effortplus.dao.JobStateDao;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LeaveTypeQuotaBoundDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.MappedCustomEntityDao;
import in.dorsanex.effortplus.dao.MarkedLocationDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MobileAppToolAttachmentDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.MobileAppToolRequestHeaderDao;
import in.dorsanex.effortplus.dao.MobileAppToolRequestParamDao;
import in.dorsanex.effortplus.dao.MobileAppToolRequestParamSummaryDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.MonthPlanDayDetailStore;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.OfflineCustomEntityUpdateDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDetailDao;
import in.dorsanex.effortplus.dao.PromotionSpecDetailDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.QuickLinkMediaStore;
import in.dorsanex.effortplus.dao.QuickLinkVisibilityDao;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.RichTextFieldDao;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.SpecialWorkingDayRepository;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.SyncResponseDao;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.ToolAutocopyConfigDao;
import in.dorsanex.effortplus.dao.ToolGroupDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.ToolRequestParamDao;
import in.dorsanex.effortplus.dao.ToolResponseAutoCopyDao;
import in.dorsanex.effortplus.dao.ToolResponseParamStore;
import in.dorsanex.effortplus.dao.ToolsNotificationLogDao;
import in.dorsanex.effortplus.dao.TypeStateMappingStore;
import in.dorsanex.effortplus.dao.UniqueConfigurationDao;
import in.dorsanex.effortplus.dao.UserDefinedCustomerFieldsDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionConditionDao;
import in.dorsanex.effortplus.dao.WorkActionGroupDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionRoleMappingDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecEndConditionsDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao2;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao3;
import in.dorsanex.effortplus.dao.WorkAttachmentDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowHistoryDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillMappingStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkNextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkReassignmentStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecCustomerCallApiDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkSpecToolRequestParamConditionDao;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.dao.WorkSubTaskPermissionDao;
import in.dorsanex.effortplus.dao.WorkUnassignmentCriteriaStore;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.Holiday;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.io.File;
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
    /**
     * Like processedCount, each of these is static, so every SyncCounter and every thread sees one
     * value. prepareCounter sets all seven back to zero, while eventCounter and activeCounter
     * below are left as they are.
     */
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

    /**
     * The context given at construction. Only updateActionableAndRelevantFlags uses it; the other
     * methods work with the context passed to them as an argument, which need not be the same
     * object.
     */
    private final Context context;
    /**
     * Local start time of the run. prepareCounter replaces it on every call, while recordResponse
     * and processSync fill it only when it is still null. The first of those calls on an instance
     * therefore fixes it. applyTables formats it into the syncTime string handed to the handlers.
     */
    private Date localSyncTime;
    /**
     * Null until recordResponse runs or a processSync succeeds. A successful processSync
     * overwrites whatever recordResponse put here; a failed one leaves it untouched.
     */
    private Date serverTime;
    /**
     * Only recordResponse writes this, so it stays null on an instance that never read a response
     * carrying supportMultiLanguage.
     */
    private String languageSupport;

    /**
     * No time is taken and no counter is reset here, so a new instance still needs prepareCounter,
     * or the fallback inside processSync, before it replays anything.
     */
    public SyncCounter(Context context) {
        this.context = context;
    }

    /**
     * Starts a run: every counter back to zero and the local time of this sync taken now.
     */
    public void prepareCounter(Context context) {
        // Each of the seven run counters goes to zero. eventCounter and the activeCounter flag are
        // not touched here; SyncService and processSync manage activeCounter.
        processedCount = 0;
        count = 0;
        syncedRecordCount = 0;
        syncedCount = 0;
        syncProgress = 0;
        recordCount = 0;
        processedRecordCount = 0;
        // pendingWorkIds is static too, so clearing it here also drops ids collected by any
        // earlier run that was never followed by another prepareCounter.
        pendingWorkIds.clear();
        // A fresh Date on every call, even when recordResponse already set one. Calling
        // prepareCounter after recordResponse therefore moves the local sync time later, and with
        // it the syncTime string that every handler receives.
        localSyncTime = new Date();
    }

    /**
     * Applies a downloaded sync database: each staging table that it holds is replayed into the
     * local one by its handler in SyncResponseDao, people and specs first, then customers and
     * entities, then the forms and the works that name them, then (DatabaseUpgrader) the works'
     * statuses, changes and histories. A table is named by
     * its path in the sync answer, "/" as "_" and camel case as snake case (forms/specs/formSpecs:
     * forms_specs_form_specs). The server time of the sync is the one the download carries (table
     * sync_time), else the moment the run started; applying the same download again keeps it.
     */
    public boolean processSync(Context context, SyncModules syncModules) {
        // Counters are reset here only when this instance has no local time yet, that is, when
        // neither prepareCounter nor recordResponse has run on it. After recordResponse alone the
        // counters keep the values they had before.
        if (localSyncTime == null) {
            prepareCounter(context);
        }
        // One upgrader serves both the tableExists checks on the staging file and the closing
        // upgradeDatabase step.
        DatabaseUpgrader upgrader = new DatabaseUpgrader(context);
        // the shared handle may be left on another .sqlite file (AdvancedFormActivity's scan of
        // the databases folder opens each one): the sync reads the downloaded one
        DatabaseHolder.forgetDatabase();
        // staging is the downloaded database, and every table check in applyTables runs against
        // this handle. The shared database is fetched separately in applyTables and passed to the
        // handlers that take a raw handle.
        DatabaseWrapper staging = DatabaseFactory2.openDatabase(context);
        boolean applied;
        // Null unless the download has a sync_time table. Each row of that table overwrites it, so
        // the last row's parse result is the one that counts, whatever the rows before it gave.
        Date downloadTime = null;
        try {
            // The replay runs before sync_time is read and before upgradeDatabase.
            // DatabaseUpgrader therefore works on local tables that already hold the downloaded
            // records, with forms_data_added and forms_data_modified already emptied from staging.
            applyTables(context, upgrader, staging, syncModules);
            if (upgrader.tableExists(staging, "sync_time")) {
                for (String json : SyncResponseDao.getInstance(context).getJsonDataList("sync_time")) {
                    // optString hands DateUtils2.parse an empty string for a row without syncTime,
                    // where getString would have thrown a JSONException and ended the run.
                    downloadTime = DateUtils2.parse(new JSONObject(json).optString("syncTime"));
                }
            }
            // Only the upgrader's boolean decides applied, because applyTables returns nothing. A
            // replay that finished without an exception counts as success exactly when
            // upgradeDatabase returns true.
            applied = upgrader.upgradeDatabase(context);
        } catch (JSONException | ParseException e) {
            // A JSONException or ParseException from the replay or from a sync_time row ends the
            // run unapplied. No transaction here wraps the replay, so handlers that ran before the
            // failure are not undone by this method. Other exceptions leave the method after the
            // finally block.
            applied = false;
        } finally {
            // the next sync's download rewrites the file
            DatabaseFactory2.releaseDatabase(staging);
            // Cleared in the finally block, so a run that fails, or that throws something not
            // caught here, still frees the flag for SyncService's next run.
            activeCounter = null;
        }
        // On failure, serverTime keeps the value recordResponse gave it and the zip file is not
        // deleted.
        if (applied) {
            // localSyncTime cannot be null here, because the check at the top filled it. The zip
            // removed next sits at the database base path plus ".zip", and the boolean that
            // File.delete returns is not checked, so a file that could not be removed stays
            // without any signal.
            serverTime = downloadTime != null ? downloadTime : localSyncTime;
            // applied once: the next sync's start re-applies only a download that was not
            new File(AppUtils.getDatabaseBasePath(context) + ".zip").delete();
        }
        return applied;
    }

    /**
     * The tables in the order that their records need: people, then the specs (forms as in
     * FormSyncParser, which reads the same records from JSON, entities, customers, works, jobs,
     * activities, tools), then the data that names them, then the ids that the server deleted.
     * Rows that the device changed after this sync started keep the device's copy (syncTime).
     */
    private void applyTables(Context context, DatabaseUpgrader upgrader, DatabaseWrapper staging,
                             SyncModules syncModules) throws JSONException, ParseException {
        // Each handler below is called with the staging table name that the tableExists check just
        // before it confirmed, together with the local DAOs it is to fill. A table absent from the
        // download simply skips its handler and nothing else.
        SyncResponseDao dao = SyncResponseDao.getInstance(context);
        // The app's shared database, passed to the handlers that take a raw handle. It is a
        // separate handle from staging, which holds the download.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // One string for the whole run, formatted once from localSyncTime, which processSync makes
        // non-null before calling here. The same value goes to every handler that takes a
        // syncTime, so all of them compare against one moment.
        String syncTime = DateUtils2.format(localSyncTime);
        // Read before the settings rows below are stored, so it is the employee id saved before
        // this download. Only the deletion of work action assignments near the end uses it.
        String employeeId = SettingsStore.getInstance(context).getString("employeeId");
        // People come first: employees, the ids under the employee, settings, groups, sign-in
        // reasons, territories and modules, territory mappings and chat. All of these run before
        // any spec table.
        if (upgrader.tableExists(staging, "employees")) {
            dao.applyEmployees("employees", EmployeeDao.getInstance(context), EntityFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "employee_under_ids")) {
            dao.loadEmployeeUnderIds("employee_under_ids", SettingsStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "settings")) {
            // what the server gives as settings (the year's start, the app version, the MPIN, the
            // printer...), each row one key and its value
            for (String json : dao.getJsonDataList("settings")) {
                // A row without a key makes getString throw a JSONException, which ends the whole
                // run unapplied in processSync, after the settings rows before it were already
                // stored.
                JSONObject setting = new JSONObject(json);
                // isNull is checked first because org.json's getString on a JSON null returns the
                // four-letter text null. This way a null value is stored as a real null, not as
                // that text.
                SettingsStore.getInstance(context).setSetting(setting.getString("key"),
                        setting.isNull("value") ? null : setting.getString("value"));
            }
        }
        if (upgrader.tableExists(staging, "employee_groups")) {
            // Employee groups, sign-in reasons, sign-in territory mappings, sign-in modules and
            // territory mappings each go to their own store, one table per handler.
            dao.processEmployeeGroups("employee_groups", EmployeeGroupNameDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "employee_sign_in_reasons")) {
            dao.processSignInReasons("employee_sign_in_reasons", EmployeeSignInReasonStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "employee_sign_in_territories_mappings")) {
            dao.processSignInTerritoryMappings("employee_sign_in_territories_mappings", EmployeeSignInTerritoryStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "sign_in_modules")) {
            dao.processSignInModules("sign_in_modules", SignInModuleDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "employee_territory_mappings")) {
            dao.processTerritoryMappings("employee_territory_mappings", EmployeeTerritoryMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "chat_contacts")) {
            // Chat contacts go into SettingsStore, like the employee_under_ids rows above, not
            // into a table of their own.
            dao.saveChatContacts("chat_contacts", SettingsStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "chat_groups")) {
            // chat_groups runs before chat_group_employees, and both handlers get
            // ChatGroupEmployeeDao. The groups handler also receives null in its third place, and
            // the group employees handler in its last.
            dao.applyChatGroups("chat_groups", ChatGroupDao.getInstance(context), null, ChatGroupEmployeeDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "chat_group_employees")) {
            dao.streamChatGroupEmployees("chat_group_employees", ChatGroupEmployeeDao.getInstance(context), null);
        }
        if (upgrader.tableExists(staging, "forms_specs_form_specs")) {
            // The form spec handler is given the DAOs of page specs, data sources, follow-ups,
            // validation and filtering criteria, clean-up rules and offline list updates. Several
            // of those also receive their own staging tables further down, after this one.
            dao.drainForms("forms_specs_form_specs", FormSpecDao.getInstance(context), PageSpecStore.getInstance(context),
                    DataSourceFormSpecDao.getInstance(context), DataSourceRequestHeaderDao.getInstance(context),
                    DataSourceRequestParamDao.getInstance(context), DataSourceResponseMappingDao.getInstance(context),
                    WorkSpecFormSpecFollowUpDao.getInstance(context), FieldValidationCriteriaDao.getInstance(context),
                    StockFilterDao.getInstance(context), ListFilteringCriteriaDao.getInstance(context),
                    FormFilteringDao.getInstance(context), FormCleanUpRuleDao.getInstance(context),
                    OfflineListUpdateDao.getInstance(context), CustomEntityFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_page_specs")) {
            // Page specs run after form specs, and PageSpecStore is given to both handlers.
            dao.drainPageSpecs("forms_specs_page_specs", PageSpecStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_field_group_specs")) {
            // Field groups, visibility in forms, grouping specs and groupings follow the form and
            // page specs. Both grouping DAOs are used again by the grouping deletions in the final
            // block.
            dao.applyFormFieldGroupSpecs("forms_specs_form_field_group_specs", FormFieldGroupStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_spec_visibility_in_forms")) {
            dao.applyFormSpecVisibility("forms_specs_form_spec_visibility_in_forms", FormSpecVisibilityDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_forms_grouping_specs")) {
            dao.syncFormsGroupingSpecs("forms_specs_forms_grouping_specs", FormsGroupingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_forms_groupings")) {
            dao.applyFormsGroupings("forms_specs_forms_groupings", FormsGroupingDao2.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_font_specs")) {
            dao.replayFontSpecs("forms_specs_font_specs", FontSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_rich_text_form_fields")) {
            // The rich text handlers, the field spec extras and the promotion detail specs are the
            // form spec tables here that also take the shared database handle.
            dao.applyRichTextFormFields("forms_specs_rich_text_form_fields", RichTextFieldStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_rich_text_form_section_fields")) {
            dao.applyRichTextSectionFields("forms_specs_rich_text_form_section_fields", RichTextFieldDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_employee_filtering_criterias")) {
            dao.replayEmployeeFilters("forms_specs_employee_filtering_criterias", EmployeeFilteringCriteriaDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_localize_form_fields_configurations")) {
            // Localized field configurations, field spec extras and field-based auto sections come
            // before the submission instance configurations and their dependency configs.
            dao.processLocalizedFormFields("forms_specs_localize_form_fields_configurations", LocalizeFormFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_field_spec_extras")) {
            dao.applyFormFieldSpecExtras("forms_specs_form_field_spec_extras", FieldSpecExtraStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_field_based_auto_section_instances")) {
            dao.applyFieldBasedAutoSectionInstances("forms_specs_field_based_auto_section_instances", FieldBasedSectionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_submission_instance_configurations")) {
            // Submission instance configurations run before their dependency configurations, each
            // with its own DAO.
            dao.drainFormSubmissionInstanceConfigs("forms_specs_form_submission_instance_configurations",
                    FormSubmissionInstanceConfigDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_submission_instance_dependency_configs")) {
            dao.drainFormSubmissionDependencies("forms_specs_form_submission_instance_dependency_configs",
                    FormSubmissionDependencyDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_follow_up_specs")) {
            // Follow-up specs, application copy configurations and sign-out auto fill from sign-in
            // forms complete the plain form spec tables before promotions.
            dao.processFollowUpSpecs("forms_specs_follow_up_specs", FormFollowUpSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_application_copy_configurations")) {
            dao.applyApplicationCopyConfigs("forms_specs_application_copy_configurations", ApplicationCopyConfigDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_auto_fill_sign_out_from_sign_in_forms")) {
            dao.applyAutoFillSignOutForms("forms_specs_auto_fill_sign_out_from_sign_in_forms", AutoFillSignOutFormDao.getInstance(context));
        }
        // Promotion and discount configurations are applied only when the download also carries
        // form specs. A download with forms_specs_promotions_and_discounts_configurations but
        // without forms_specs_form_specs skips them.
        if (upgrader.tableExists(staging, "forms_specs_form_specs") && upgrader.tableExists(staging, "forms_specs_promotions_and_discounts_configurations")) {
            dao.processPromotionDiscountConfigs("forms_specs_promotions_and_discounts_configurations", PromotionDiscountStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_promotion_and_discount_form_spec_details")) {
            // This handler takes the shared database before the table name, unlike most. The
            // detail mappings that follow reuse PromotionFormSpecDao, and the detail specs add
            // PromotionSpecDetailDao and the shared database.
            dao.drainPromotionFormSpecDetails(db, "forms_specs_promotion_and_discount_form_spec_details",
                    PromotionFormSpecDetailDao.getInstance(context), PromotionFormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_promotion_detail_mappings")) {
            dao.processPromotionDetailMappings("forms_specs_promotion_detail_mappings", PromotionFormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_promotion_detail_specs")) {
            dao.processPromotionDetailSpecs("forms_specs_promotion_detail_specs", PromotionSpecDetailDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_offline_custom_entity_update_configurations")) {
            // Offline custom entity update configurations are the last form spec table before the
            // entity specs start.
            dao.processOfflineEntityUpdateConfigs("forms_specs_offline_custom_entity_update_configurations",
                    OfflineCustomEntityUpdateDao.getInstance(context));
        }
        // entity specs before the entities that name them
        if (upgrader.tableExists(staging, "entities_specs_entity_specs")) {
            // Entity specs, their field specs, field valid values, section specs, section field
            // specs and section field valid values run in that order, before any entity data.
            dao.applyEntitySpecs("entities_specs_entity_specs", EntitySpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_entity_field_specs")) {
            dao.processEntityFieldSpecs("entities_specs_entity_field_specs", EntityFieldSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_entity_field_valid_values")) {
            dao.processEntityFieldValues("entities_specs_entity_field_valid_values", EntityFieldValueDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_section_specs")) {
            dao.applyEntitySectionSpecs("entities_specs_section_specs", EntitySectionSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_section_field_specs")) {
            dao.processSectionFieldSpecs("entities_specs_section_field_specs", EntitySectionFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_section_field_valid_values")) {
            dao.processSectionFieldValues("entities_specs_section_field_valid_values", EntitySectionFieldValueDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_entity_filters_function_fields_mappings")) {
            // Filter function field mappings and allowed entities also belong to the entity spec
            // tables, so they are in before entity data is replayed.
            dao.processFilterFunctionFieldMappings("entities_specs_entity_filters_function_fields_mappings",
                    EntityFilterFunctionFieldsMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_specs_allowed_entities")) {
            dao.processAllowedEntities("entities_specs_allowed_entities", AllowedEntitiesDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "custom_entities_specs_custom_entity_specs")) {
            // Custom entity specs close the spec part. The custom entity data tables, synced ids
            // and mapped ids, run only after the entities themselves.
            dao.drainCustomEntitySpecs("custom_entities_specs_custom_entity_specs", CustomEntitySpecStore.getInstance(context));
        }
        // entity fields that name an entity not yet stored are saved again once all are
        List<AssignmentRecord> entityFields = new ArrayList<>();
        List<EntitySectionField> entitySectionFields = new ArrayList<>();
        // The same three DAO instances go to every entity handler. entityDao is also used by the
        // visibility calls and by the deletion of entities at the end.
        EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(context);
        EntitySectionFieldDao2 entitySectionFieldDao = EntitySectionFieldDao2.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        if (upgrader.tableExists(staging, "entities_data_added")) {
            // Each entity handler gets a new empty HashMap, so no map is shared between added,
            // modified and logged entities; only the two lists carry state across them. Only the
            // added entities receive syncModules, and they get null where the other two get
            // syncTime.
            dao.processEntities("entities_data_added", entityDao, db, null, entityFieldDao,
                    entitySectionFieldDao, entityFields, entitySectionFields, new HashMap<>(), syncModules);
        }
        if (upgrader.tableExists(staging, "entities_data_modified")) {
            // Modified and logged entities take the run's syncTime and the shared database, like
            // added entities, and fill the same two lists.
            dao.applyPendingEntitiesWithUpdates("entities_data_modified", entityDao, db, syncTime, entityFieldDao,
                    entitySectionFieldDao, entityFields, entitySectionFields, new HashMap<>());
        }
        if (upgrader.tableExists(staging, "entities_data_logged")) {
            dao.applyPendingEntitiesWithSyncLog("entities_data_logged", entityDao, db, syncTime, entityFieldDao,
                    entitySectionFieldDao, entityFields, entitySectionFields, new HashMap<>());
        }
        if (upgrader.tableExists(staging, "entities_data_fields")) {
            // The field and section field rows run after all three entity tables and receive the
            // same lists, so fields deferred by any of the five handlers end up in one place.
            dao.applySections("entities_data_fields", entityFieldDao, db, entityDao, entityFields);
        }
        if (upgrader.tableExists(staging, "entities_data_section_fields")) {
            dao.applySubsections("entities_data_section_fields", entitySectionFieldDao, db, entityDao, entitySectionFields);
        }
        // Saved only now, when every entity table of this download has been replayed, so a field
        // deferred by the added entities is written after the modified and logged entities as
        // well. A field that sits in the list twice is saved twice.
        for (AssignmentRecord field : entityFields) {
            entityFieldDao.saveEntityFieldDefault(field);
        }
        for (EntitySectionField field : entitySectionFields) {
            // Section fields follow the same rule through EntitySectionFieldDao2.save, after the
            // entity fields.
            entitySectionFieldDao.save(field);
        }
        if (upgrader.tableExists(staging, "entities_data_visible")) {
            // Visible ids run with true, then hidden ids with false, both after the deferred
            // fields are saved. For an id listed in both tables, the false call runs last.
            dao.applyFlaggedIds("entities_data_visible", entityDao, true, db);
        }
        if (upgrader.tableExists(staging, "entities_data_hidden")) {
            dao.applyFlaggedIds("entities_data_hidden", entityDao, false, db);
        }
        if (upgrader.tableExists(staging, "custom_entities_data_synced_ids")) {
            // Synced custom entity ids go to CustomEntityDao, and the id mappings go to
            // MappedCustomEntityDao.
            dao.applyCustomEntitySyncedIds("custom_entities_data_synced_ids", CustomEntityDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "custom_entities_data_mapped_ids")) {
            dao.applyIdMappings("custom_entities_data_mapped_ids", MappedCustomEntityDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_visibility_dependency_criterias")) {
            // The criteria tables run after the entity data. The field validation, list filtering
            // and custom entity filter DAOs already went to the form spec handler before this.
            dao.applyVisibilityCriteria("forms_specs_visibility_dependency_criterias", VisibilityCriteriaStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_field_color_dependency_criterias")) {
            dao.applyColorDependencyCriteria("forms_specs_form_field_color_dependency_criterias", ColorDependencyDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_customer_filtering_criterias")) {
            dao.processCustomerFilteringCriteria("forms_specs_customer_filtering_criterias", CustomerFilterStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_field_validation_critirias")) {
            dao.processFieldValidationCriteria("forms_specs_field_validation_critirias", FieldValidationCriteriaDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_list_filtering_criterias")) {
            dao.processFilterCriteria("forms_specs_list_filtering_criterias", ListFilteringCriteriaDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_custom_entity_filtering_criterias")) {
            dao.drainCustomEntityFilteringCriteria("forms_specs_custom_entity_filtering_criterias", CustomEntityFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "territories")) {
            // Territories come after the criteria tables and before the stock and offline list
            // update configurations.
            dao.processTerritories("territories", TerritoryDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_stock_form_configurations")) {
            dao.processStockFilters("forms_specs_stock_form_configurations", StockFilterDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_offline_list_update_configurations")) {
            dao.drainOfflineListUpdateConfigs("forms_specs_offline_list_update_configurations", OfflineListUpdateDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_spec_data_source")) {
            // The data source tables of forms, that is spec, request headers, request params and
            // response mappings, each with the DAO the form spec handler was also given.
            dao.applyFormSpecDataSources("forms_specs_form_spec_data_source", DataSourceFormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_request_headers")) {
            dao.applyDataSourceRequestHeaders("forms_specs_data_source_request_headers", DataSourceRequestHeaderDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_request_params")) {
            dao.applyDataSourceRequestParams("forms_specs_data_source_request_params", DataSourceRequestParamDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_data_source_response_mappings")) {
            dao.replayDataSourceResponseMappings("forms_specs_data_source_response_mappings", DataSourceResponseMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_form_specs_visibility_map")) {
            // The visibility map of form specs goes to FormSpecDao itself, after the form spec
            // handler has run.
            dao.applyFormSpecVisibilityMap("forms_specs_form_specs_visibility_map", FormSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_fields")) {
            // Field specs, their valid values, sections, section fields and section field valid
            // values, in that order.
            dao.processFieldSpecs("forms_specs_fields", FieldSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_field_valid_values")) {
            dao.processFieldValueSpecs("forms_specs_field_valid_values", FieldValueSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_sections")) {
            dao.processSectionSpecs("forms_specs_sections", SectionSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_section_fields")) {
            dao.replaySectionFields("forms_specs_section_fields", SectionFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_section_field_valid_values")) {
            dao.replaySectionFieldValidValues("forms_specs_section_field_valid_values", SectionFieldValueStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_specs_work_spec_form_spec_follow_up")) {
            // Work-to-form follow-ups run before the work form field map, and
            // FollowUpFieldMappingStore is given to both. Only the first also takes the shared
            // database.
            dao.applyWorkSpecFormSpecFollowUps("forms_specs_work_spec_form_spec_follow_up", WorkSpecFormSpecFollowUpDao.getInstance(context),
                    FollowUpFieldMappingStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_work_form_field_map")) {
            dao.processFollowUpFieldMappings("forms_specs_work_form_field_map", FollowUpFieldMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "workflow_specs_workflows")) {
            // Workflow specs come first, then the entity map, which gets a fresh empty HashSet of
            // its own, then the status history of workflow forms.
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
            // Form clean-up rules are the last form table before customers. Their DAO also went to
            // the form spec handler.
            dao.applyFormCleanUpRules("forms_specs_form_clean_up_rules", FormCleanUpRuleDao.getInstance(context));
        }
        // customers: their specs, the customers, what names them
        if (upgrader.tableExists(staging, "customer_types")) {
            // Customer types open the customer block and also get CustomerRepository. After them
            // come field configs, type-wise configs, filter labels and sort criteria, before the
            // sorts.
            dao.applyCustomerTypes("customer_types", CustomerTypeDao.getInstance(context), CustomerRepository.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_specs_customer_field_configs")) {
            dao.drainCustomerFieldConfigs("customers_specs_customer_field_configs", CustomerFieldStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_specs_customer_type_wise_configs")) {
            dao.syncCustomerFieldConfigs("customers_specs_customer_type_wise_configs", CustomerTypeWiseConfigsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_specs_customer_filter_labels")) {
            dao.drainCustomerFilterLabels("customers_specs_customer_filter_labels", CustomerFilterLabelDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_specs_customer_sort_criterias")) {
            dao.processCustomerSortCriteria("customers_specs_customer_sort_criterias", CustomerSortDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_specs_customer_sorts")) {
            // Sorts come after sort criteria and receive CustomerSortDao as well.
            dao.syncCustomerSorts("customers_specs_customer_sorts", CustomerSortSpecDao.getInstance(context), CustomerSortDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "user_defined_customer_fields")) {
            dao.applyUserDefinedCustomerFields("user_defined_customer_fields", UserDefinedCustomerFieldsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers_synced_ids")) {
            // The synced customer ids are applied before the customers table itself.
            dao.applyCustomerSyncedIds("customers_synced_ids", CustomerRepository.getInstance(context));
        }
        if (upgrader.tableExists(staging, "customers")) {
            // The customers table goes through processPendingForms with CustomerRepository, null,
            // CustomerTagDao, AnniversaryRepository and syncModules. Customer statuses, customer
            // tags, tags and anniversary events follow it.
            dao.processPendingForms("customers", CustomerRepository.getInstance(context), null,
                    CustomerTagDao.getInstance(context), AnniversaryRepository.getInstance(context), syncModules);
        }
        if (upgrader.tableExists(staging, "customers_status")) {
            // Customer statuses take LocationsDao, the run's syncTime and the shared database.
            dao.processCustomerStatuses("customers_status", CustomerStatusDao.getInstance(context), LocationsDao.getInstance(context),
                    syncTime, db);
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
        // works: the specs, then the works and what names them
        if (upgrader.tableExists(staging, "works_specs_work_specs")) {
            // The work spec handler gets the next action condition, reassignment and unassignment
            // criteria DAOs, whose own tables come later in this block.
            dao.processWorkSpecs("works_specs_work_specs", WorkSpecRepository.getInstance(context),
                    WorkNextActionSpecConditionDao.getInstance(context), WorkReassignmentDao.getInstance(context),
                    WorkUnassignmentCriteriaStore.getInstance(context), db);
            // Attachment specs and hide-sub-task configs sit inside the work spec check. A
            // download that carries them without works_specs_work_specs skips them, while the
            // visibility map below runs either way.
            if (upgrader.tableExists(staging, "works_specs_work_spec_attachment_specs")) {
                dao.processWorkSpecAttachmentSpecs("works_specs_work_spec_attachment_specs", WorkAttachmentDao.getInstance(context), db);
            }
            if (upgrader.tableExists(staging, "works_specs_hide_sub_task_configs")) {
                dao.applyHideSubTaskConfigs("works_specs_hide_sub_task_configs", HideSubTaskDao.getInstance(context));
            }
        }
        if (upgrader.tableExists(staging, "works_specs_work_specs_visibility_map")) {
            dao.applyWorkSpecVisibility("works_specs_work_specs_visibility_map", WorkSpecRepository.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_specs_work_action_specs")) {
            // Action specs and their end conditions run in turn, and
            // WorkActionSpecEndConditionsDao gets both tables.
            dao.processWorkActionSpecs("works_specs_work_action_specs", WorkActionSpecDao.getInstance(context),
                    WorkActionSpecEndConditionsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_action_spec_end_conditions")) {
            dao.processEndConditions("works_specs_work_action_spec_end_conditions", WorkActionSpecEndConditionsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_action_group_specs")) {
            // Action group specs, role mappings, visibility configurations and external action
            // conditions follow the action specs.
            dao.readWorkActionGroupSpecs("works_specs_work_action_group_specs", WorkActionGroupDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_action_role_mappings")) {
            dao.readRoleMappings("works_specs_work_action_role_mappings", WorkActionRoleMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_action_visibility_configurations")) {
            dao.applyWorkActionVisibilityConfigs("works_specs_work_action_visibility_configurations", WorkActionVisibilityDao3.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_external_action_conditions")) {
            dao.applyExternalActionConditions("works_specs_work_external_action_conditions", WorkActionConditionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_spec_permissions")) {
            // Permissions, field labels and field configs of work specs. The field configs go to
            // IgnoredFieldDao.
            dao.replayWorkSpecPermissions("works_specs_work_spec_permissions", WorkSpecPermissionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_spec_field_labels")) {
            dao.processWorkSpecFieldLabels("works_specs_work_spec_field_labels", WorkSpecFieldLabelsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_spec_field_configs")) {
            dao.replayFieldConfigs("works_specs_work_spec_field_configs", IgnoredFieldDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "work_spec_customer_call_apis")) {
            dao.applyPendingCustomerCalls("work_spec_customer_call_apis", WorkSpecCustomerCallApiDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_sub_tasks")) {
            // Sub tasks come before their permissions and their auto fill configurations.
            dao.processWorkSubTasks("works_specs_work_sub_tasks", SubTaskDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_sub_task_permissions")) {
            dao.processSubTaskPermissions("works_specs_work_sub_task_permissions", WorkSubTaskPermissionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_to_sub_task_auto_fill_configurations")) {
            dao.processAutoFillConfigurations("works_specs_work_to_sub_task_auto_fill_configurations", WorkSubTaskAutoFillStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_unassignment_criterias")) {
            // Unassignment criteria come before their conditions, reassignments before
            // reassignment rules, and next action specs before their conditions.
            dao.processUnassignmentCriteria("works_specs_work_unassignment_criterias", WorkUnassignmentCriteriaStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_specs_work_unassignment_conditions")) {
            dao.applyUnassignmentConditions("works_specs_work_unassignment_conditions", AssignmentCriteriaConditionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_reassignments")) {
            dao.streamWorkReassignments("works_specs_work_reassignments", WorkReassignmentDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_reassignment_rules")) {
            dao.saveWorkReassignmentRules("works_specs_work_reassignment_rules", WorkReassignmentStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_next_action_specs")) {
            dao.syncWorkNextActionSpecs("works_specs_work_next_action_specs", WorkNextActionStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_next_action_spec_conditions")) {
            dao.processWorkNextActionSpecConditions("works_specs_work_next_action_spec_conditions",
                    WorkNextActionSpecConditionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_next_work_specs")) {
            dao.syncWorkNextWorkSpecs("works_specs_work_next_work_specs", WorkNextWorkSpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_fields_unique_configurations")) {
            dao.applyUniqueConfigurations("works_specs_work_fields_unique_configurations", UniqueConfigurationDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_enable_checkout_config_for_work_actions")) {
            dao.applyCheckoutConfigurations("works_specs_enable_checkout_config_for_work_actions", CheckoutConfigurationDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_configurations")) {
            // Tool configurations, groups, request params and their conditions come first, then
            // the auto copy configurations for requests and responses.
            dao.replayToolConfigurations("works_specs_tool_configurations", WorkSpecToolConfigStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_groups")) {
            dao.replayToolGroups("works_specs_tool_groups", ToolGroupDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_request_params")) {
            dao.loadToolRequestParams("works_specs_tool_request_params", ToolRequestParamDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_request_param_conditions")) {
            dao.loadToolRequestParamConditions("works_specs_tool_request_param_conditions", WorkSpecToolRequestParamConditionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_auto_copy_configurations")) {
            dao.replayToolAutoCopyConfigs("works_specs_tool_auto_copy_configurations", ToolAutocopyConfigDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_tool_response_auto_copy_configurations")) {
            dao.loadToolResponseAutoCopyConfigs("works_specs_tool_response_auto_copy_configurations", ToolResponseAutoCopyDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_form_auto_fill_specs")) {
            // Auto fill runs from works to forms, from forms to works, and for work sections and
            // fields. Each spec table runs before its mapping or field table and shares that DAO,
            // together with the shared database.
            dao.processWorkFormAutoFillSpecs("works_specs_work_form_auto_fill_specs", WorkFormAutoFillSpecStore.getInstance(context),
                    WorkFormAutoFillMappingStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_specs_work_form_auto_fill_mappings")) {
            dao.drainWorkFormAutoFillMappings("works_specs_work_form_auto_fill_mappings", WorkFormAutoFillMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_form_to_work_auto_fill_specs")) {
            dao.processFormToWorkAutoFillSpecs("works_specs_form_to_work_auto_fill_specs", FormAutoFillSpecDao.getInstance(context),
                    FormToWorkAutoFillMappingDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_specs_form_to_work_auto_fill_field_mappings")) {
            dao.processFormToWorkAutoFillMappings("works_specs_form_to_work_auto_fill_field_mappings",
                    FormToWorkAutoFillMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_specs_work_auto_fill_sections")) {
            dao.applyWorkAutoFillSections("works_specs_work_auto_fill_sections", FormAutoFillSectionDao.getInstance(context),
                    FormAutoFillFieldDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_specs_work_auto_fill_fields")) {
            dao.processWorkAutoFillFields("works_specs_work_auto_fill_fields", FormAutoFillFieldDao.getInstance(context));
        }
        // jobs and activities
        if (upgrader.tableExists(staging, "job_types")) {
            // Job types come first, then states, then the type-state mappings. After them run the
            // job form auto fill specs with their field mappings, then activity specs and their
            // form mappings.
            dao.processJobTypes("job_types", JobTypeStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "job_states")) {
            dao.processJobStates("job_states", JobStateDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "job_type_state_mappings")) {
            dao.processJobTypeStateMappings("job_type_state_mappings", TypeStateMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "jobs_specs_form_auto_fill_specs")) {
            dao.processAutoFillSpecs("jobs_specs_form_auto_fill_specs", AutoFillSpecDao.getInstance(context), AutoFillMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "jobs_specs_form_auto_fill_field_mappings")) {
            dao.applyAutoFillFieldMappings("jobs_specs_form_auto_fill_field_mappings", AutoFillMappingStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "activities_specs_activity_specs")) {
            dao.processActivitySpecs("activities_specs_activity_specs", ActivitySpecDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "activities_specs_activity_form_mappings")) {
            dao.processActivityFormMappings("activities_specs_activity_form_mappings", FormSpecActivityDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "mobile_app_tools")) {
            // Mobile app tools and working hours are the handlers here given the context itself.
            // Attachment configurations, request headers, params and the two summary tables follow
            // the tools.
            dao.applyMobileAppTools("mobile_app_tools", MobileAppToolDao.getInstance(context), context);
        }
        if (upgrader.tableExists(staging, "mobile_app_tools_attachment_configurations")) {
            dao.readAttachmentConfigurations("mobile_app_tools_attachment_configurations", MobileAppToolAttachmentDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "mobile_app_tools_request_headers")) {
            dao.readRequestHeaders("mobile_app_tools_request_headers", MobileAppToolRequestHeaderDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "mobile_app_tools_request_params")) {
            dao.readRequestParams("mobile_app_tools_request_params", MobileAppToolRequestParamDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "mobile_app_tools_request_param_summaries")) {
            dao.readRequestParamSummaries("mobile_app_tools_request_param_summaries", MobileAppToolRequestParamSummaryDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "mobile_app_tools_response_param_summaries")) {
            dao.readResponseParamSummaries("mobile_app_tools_response_param_summaries", ToolResponseParamStore.getInstance(context));
        }
        // the forms before the works that name them (see processSync), taken out of the download
        // once applied, so that DatabaseUpgrader, which reads the same tables, does not apply them again
        for (String forms : new String[]{"forms_data_added", "forms_data_modified"}) {
            if (upgrader.tableExists(staging, forms)) {
                dao.applySyncedForms(forms, new ArrayList<>(), FormRepository.getInstance(context), LocationsDao.getInstance(context),
                        FieldsDao.getInstance(context), SectionFieldStore.getInstance(context), new ArrayList<>(), db);
                // The delete follows the handler, so a throw inside applySyncedForms leaves the
                // staging rows in place and the run ends unapplied.
                staging.delete(forms, null, null);
            }
        }
        // the customers' forms, once the forms are in
        if (upgrader.tableExists(staging, "customers_form_ids")) {
            // Customer form ids take the customer, form and settings stores and the shared
            // database.
            dao.updateCustomerFormIds("customers_form_ids", CustomerRepository.getInstance(context), FormRepository.getInstance(context),
                    SettingsStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "works_data_added")) {
            // Added works and work action assignments receive the static pendingWorkIds set and
            // the run's syncTime. Invitations, visibility, sharing, attachment mappings, check-in
            // locations and tool histories follow.
            dao.applyAddedWorks("works_data_added", WorksDao.getInstance(context), syncTime, WorkSharingMappingDao.getInstance(context),
                    syncModules, pendingWorkIds);
        }
        if (upgrader.tableExists(staging, "works_data_work_action_assignments")) {
            dao.applyAssignments("works_data_work_action_assignments", WorkActionAssignmentDao.getInstance(context), syncTime, pendingWorkIds);
        }
        if (upgrader.tableExists(staging, "works_data_work_action_invitations")) {
            // Invitations take the shared database, and check-in locations take LocationsDao and
            // syncTime.
            dao.checkInvitations("works_data_work_action_invitations", WorkActionInvitationDao.getInstance(context), syncTime, db);
        }
        if (upgrader.tableExists(staging, "works_data_work_action_visibility_assignments")) {
            dao.applyWorkActionVisibilityAssignments("works_data_work_action_visibility_assignments", WorkActionVisibilityDao2.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_data_work_sharing_mappings")) {
            dao.streamUnprocessedSharingMappings("works_data_work_sharing_mappings", WorkSharingMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_data_work_attachments_form_mappings")) {
            dao.applyWorkAttachmentFormMappings("works_data_work_attachments_form_mappings", WorkAttachmentFormMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "works_data_work_check_in_locations")) {
            dao.applyWorkCheckInLocations("works_data_work_check_in_locations", CheckInOutLocationDao.getInstance(context),
                    LocationsDao.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "works_data_tool_histories")) {
            dao.processResponses("works_data_tool_histories", ToolHistoryDao.getInstance(context), ToolResponseAutoCopyDao.getInstance(context));
        }
        // Runs once on whatever pendingWorkIds holds: after the added works, assignments,
        // invitations, visibility, sharing, attachments, check-ins and tool histories, but before
        // the works deletions near the end. The set is not cleared here, so it keeps these ids
        // until the next prepareCounter.
        updateActionableAndRelevantFlags(pendingWorkIds);
        if (upgrader.tableExists(staging, "jobs_data_jobs")) {
            // Jobs take the customer, tag and anniversary stores, false and syncTime. The stage
            // status handler gets syncTime and false as well.
            dao.processJobs("jobs_data_jobs", JobsDao.getInstance(context), CustomerRepository.getInstance(context),
                    CustomerTagDao.getInstance(context), false, syncTime, AnniversaryRepository.getInstance(context));
        }
        if (upgrader.tableExists(staging, "jobs_data_job_form_mappings")) {
            // Job form mappings, stage statuses and histories follow the jobs. The histories also
            // take LocationsDao, and completed activities close this part.
            dao.processJobFormMappings("jobs_data_job_form_mappings", JobFormMappingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "jobs_data_job_stage_statuses")) {
            dao.processJobStageStatuses("jobs_data_job_stage_statuses", JobsDao.getInstance(context), JobStageStatusStore.getInstance(context),
                    syncTime, false);
        }
        if (upgrader.tableExists(staging, "jobs_data_job_histories")) {
            dao.applyJobHistories("jobs_data_job_histories", JobHistoryDao.getInstance(context), LocationsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "activities_data_completed_activities")) {
            dao.applyCompletedActivities("activities_data_completed_activities", CompletedActivityDao.getInstance(context));
        }
        // leaves, holidays, working hours
        if (upgrader.tableExists(staging, "leaves_leave_type_quota_bounds")) {
            // Quota bounds and quota mappings come before the leaves, which get syncTime.
            dao.processLeaveTypeQuotaBounds("leaves_leave_type_quota_bounds", LeaveTypeQuotaBoundDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "leaves_leave_quota_mappings")) {
            dao.processLeaveQuotaMappings("leaves_leave_quota_mappings", LeaveDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "leaves")) {
            dao.processLeaves("leaves", LeaveStore.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "holidays")) {
            HolidayDao holidayDao = HolidayDao.getInstance(context);
            // Holidays are replayed here without a handler: each row becomes a Holiday, is deleted
            // locally by its id and is inserted again. For two rows with the same id, the second
            // one's delete and insert run last. A row that is not a JSON object throws a
            // JSONException and ends the run unapplied.
            for (String json : dao.getJsonDataList("holidays")) {
                Holiday holiday = Holiday.fromJson(new JSONObject(json), context);
                holidayDao.deleteById(holiday.getId());
                holidayDao.insert(holiday);
            }
        }
        if (upgrader.tableExists(staging, "holidays_deleted")) {
            // Holiday deletions run after the inserts above and also get
            // SpecialWorkingDayRepository. Special working days, which take FormSpecDao, and
            // working hours follow.
            dao.deleteHolidays("holidays_deleted", HolidayDao.getInstance(context), SpecialWorkingDayRepository.getInstance(context), false);
        }
        if (upgrader.tableExists(staging, "special_working_days")) {
            dao.applySpecialWorkingDays("special_working_days", FormSpecDao.getInstance(context), SpecialWorkingDayRepository.getInstance(context));
        }
        if (upgrader.tableExists(staging, "working_hours")) {
            dao.replayWorkingHours("working_hours", WorkingHoursDao.getInstance(context), context);
        }
        // plans and places
        if (upgrader.tableExists(staging, "route_plans")) {
            // Route plans come first, then assigned routes, then synced assigned routes. The last
            // two get syncTime, and the synced ones also get LocationsDao and the shared database.
            dao.replayRoutePlans("route_plans", RoutePlanDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "assigned_routes")) {
            dao.applyAssignedRoutes("assigned_routes", AssignedRouteStore.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "assigned_routes_synced")) {
            dao.applySyncedAssignedRoutes("assigned_routes_synced", AssignedRouteStore.getInstance(context), LocationsDao.getInstance(context),
                    syncTime, db);
        }
        if (upgrader.tableExists(staging, "day_planners")) {
            // Day plans get four DAOs, syncTime and syncModules. Month plans follow with their day
            // detail store.
            dao.replayDayPlans("day_planners", DayPlannerDao.getInstance(context), DayPlanCustomerDao.getInstance(context),
                    DayPlanEntityStatusDao.getInstance(context), DayPlanAdditionalDao.getInstance(context), syncTime, syncModules);
        }
        if (upgrader.tableExists(staging, "month_plans")) {
            dao.applyPendingMonthPlans("month_plans", MonthPlanDao.getInstance(context), MonthPlanDayDetailStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "named_locations")) {
            // Both named location tables go to the same handler and store, and the boolean tells
            // them apart: false for named_locations, true for named_locations_local.
            dao.processNamedLocations("named_locations", false, NamedLocationStore.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "named_locations_local")) {
            dao.processNamedLocations("named_locations_local", true, NamedLocationStore.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "mark_my_locations")) {
            // Marked locations, start/stop work locations and check-in/check-out locations all
            // take LocationsDao and syncTime. Only the start/stop work handler also gets false and
            // the shared database.
            dao.processMarkMyLocations("mark_my_locations", MarkedLocationDao.getInstance(context), LocationsDao.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "start_work_stop_work_locations")) {
            dao.processLocations("start_work_stop_work_locations", StartWorkStopWorkDao.getInstance(context), LocationsDao.getInstance(context),
                    syncTime, false, db);
        }
        if (upgrader.tableExists(staging, "check_in_check_out_locations")) {
            dao.applyCheckInCheckOutLocations("check_in_check_out_locations", CheckInLocationDao.getInstance(context),
                    LocationsDao.getInstance(context), syncTime);
        }
        // messages, articles, notices, home screen
        if (upgrader.tableExists(staging, "messages")) {
            // Messages get false and syncTime, and articles get false. articles_ids runs after
            // articles, with the shared database.
            dao.processMessages("messages", false, MessageDao.getInstance(context), syncTime);
        }
        if (upgrader.tableExists(staging, "articles")) {
            dao.applyArticles("articles", ArticleDao.getInstance(context), false);
        }
        if (upgrader.tableExists(staging, "articles_ids")) {
            dao.deleteUnlistedArticles("articles_ids", ArticleDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "tools_notification_logs")) {
            // Tool notification logs, invitations, print logs and clean-up events each go to their
            // own DAO.
            dao.processNotifications("tools_notification_logs", ToolsNotificationLogDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "invitations")) {
            dao.processInvitations("invitations", InvitationDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "print_logs")) {
            dao.linkPrintLogs("print_logs", PrintLogDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "clean_up_events")) {
            dao.applyCleanUpEvents("clean_up_events", CleanUpEventDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "device_events_synced")) {
            // device_events_synced gets DeviceEventStore. map_on_load_logs_synced and
            // forms_data_synced_media_ids also get the shared database, and the media table
            // additionally gets the form and section file stores and LocationsDao.
            dao.deleteSyncedDeviceEvents("device_events_synced", DeviceEventStore.getInstance(context));
        }
        if (upgrader.tableExists(staging, "map_on_load_logs_synced")) {
            dao.deleteSyncedMapOnLoadLogs("map_on_load_logs_synced", MapOnLoadLogDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_data_synced_media_ids")) {
            dao.clearSyncedMediaLocations("forms_data_synced_media_ids", FormFileRepository.getInstance(context), SectionFileStore.getInstance(context),
                    LocationsDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_data_form_submission_instance_statuses")) {
            // Submission instance statuses and reference form instance submissions come after the
            // form tables above.
            dao.drainFormSubmissionStatuses("forms_data_form_submission_instance_statuses", FormSubmissionStatusDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_data_reference_form_instance_submissions")) {
            dao.streamReferenceFormSubmissions("forms_data_reference_form_instance_submissions",
                    ReferenceFormInstanceSubmissionDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "home_screen_icons")) {
            // Home screen icons run with the icon media DAO before the media table itself.
            dao.replayHomeScreenIcons("home_screen_icons", HomeScreenIconDao.getInstance(context), HomeScreenIconMediaDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "home_screen_icon_media")) {
            dao.replayHomeScreenIconMedia("home_screen_icon_media", HomeScreenIconMediaDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "quick_links_configurations")) {
            // Quick link media and parameters are read only when quick_links_configurations is
            // present, while quick_links_visibility runs either way.
            dao.syncQuickLinksConfigurations("quick_links_configurations", QuickLinkDao.getInstance(context));
            if (upgrader.tableExists(staging, "quick_links_media")) {
                dao.syncQuickLinks("quick_links_media", QuickLinkMediaStore.getInstance(context));
            }
            if (upgrader.tableExists(staging, "quick_links_parameters")) {
                dao.streamQuickLinkParameters("quick_links_parameters", QuickLinkConfigDao.getInstance(context));
            }
        }
        if (upgrader.tableExists(staging, "quick_links_visibility")) {
            dao.streamQuickLinkVisibility("quick_links_visibility", QuickLinkVisibilityDao.getInstance(context));
        }
        // what the server deleted
        if (upgrader.tableExists(staging, "employees_deleted")) {
            // This final block of deletions runs after the adds and updates above. A record whose
            // add and delete tables are both in this download goes through its add handler first
            // and its delete handler afterwards.
            dao.deleteEmployees("employees_deleted", EmployeeDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "forms_data_deleted")) {
            // Deleted forms also reach CustomerRepository, and both grouping DAOs receive the
            // deleted groupings.
            dao.removeDeletedForms("forms_data_deleted", FormRepository.getInstance(context), CustomerRepository.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "forms_specs_forms_groupings_deleted")) {
            dao.deleteFormsGroupings("forms_specs_forms_groupings_deleted", FormsGroupingDao2.getInstance(context), FormsGroupingDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "entities_data_deleted")) {
            // Uses the same entityDao as the entity handlers above.
            dao.markEntitiesDeleted("entities_data_deleted", entityDao, db);
        }
        if (upgrader.tableExists(staging, "works_data_deleted")) {
            // Soft-deleted works, hard-deleted works and inactive invitations each go to WorksDao
            // with false and the shared database. They come after the pendingWorkIds recompute, so
            // that step does not see them.
            dao.markDeletedWorks("works_data_deleted", WorksDao.getInstance(context), false, db);
        }
        if (upgrader.tableExists(staging, "works_data_hard_deleted")) {
            dao.removeHardDeletedWorks("works_data_hard_deleted", WorksDao.getInstance(context), false, db);
        }
        if (upgrader.tableExists(staging, "works_data_inactive_invitations")) {
            dao.deleteInactiveInvitations("works_data_inactive_invitations", WorksDao.getInstance(context), false, db);
        }
        if (upgrader.tableExists(staging, "works_data_work_action_assignments_deleted")) {
            // The only handler given employeeId, the value read before this download's settings
            // were stored.
            dao.markAssignmentsDeleted("works_data_work_action_assignments_deleted", WorkActionAssignmentDao.getInstance(context), employeeId, db);
        }
        if (upgrader.tableExists(staging, "works_specs_work_reassignments_deleted")) {
            // Deleted reassignments take EmployeeDao and WorkReassignmentStore. Jobs, routes,
            // named locations, invitations and articles close the block.
            dao.removeDeletedReassignments("works_specs_work_reassignments_deleted", EmployeeDao.getInstance(context),
                    WorkReassignmentStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "jobs_data_deleted")) {
            dao.deleteServerJobs("jobs_data_deleted", JobsDao.getInstance(context));
        }
        if (upgrader.tableExists(staging, "assigned_routes_deleted")) {
            dao.deleteAssignedRoutes("assigned_routes_deleted", AssignedRouteStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "named_locations_deleted")) {
            dao.applyNamedLocationDeletes("named_locations_deleted", NamedLocationStore.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "invitations_deleted")) {
            dao.deleteVisitInvitations("invitations_deleted", InvitationDao.getInstance(context), db);
        }
        if (upgrader.tableExists(staging, "articles_deleted")) {
            dao.deleteArticles("articles_deleted", ArticleDao.getInstance(context), db);
        }
    }

    /**
     * A sync response succeeded unless it carries a "code" other than 0 or 200; text that is not
     * a JSON object is no success.
     */
    public boolean isSuccess(String responseJson) {
        // Examples: {"code":200} and {"code":0} pass. {} and {"code":null} pass too, because
        // isNull holds for a missing key and a JSON null alike. {"code":500} fails.
        try {
            JSONObject json = new JSONObject(responseJson);
            if (json.isNull("code")) {
                return true;
            }
            // getInt also reads a numeric string, so {"code":"200"} passes, while {"code":"ok"}
            // throws a JSONException and counts as a failure.
            int code = json.getInt("code");
            return code == 0 || code == 200;
        } catch (JSONException | NullPointerException e) {
            // Text that is not a JSON object, such as a bare array, throws a JSONException. Both
            // catches give false instead of passing an exception to the caller.
            return false;
        }
    }

    /**
     * Takes the server's time ("serverTime") and the language setting ("supportMultiLanguage")
     * from a sync response and keeps which request it answered.
     */
    public void recordResponse(Context context, String responseJson, String syncRequestId) {
        // Unlike prepareCounter, this fills localSyncTime only when it is null and resets no
        // counters. A later processSync then finds a time and skips its own prepareCounter call.
        if (localSyncTime == null) {
            localSyncTime = new Date();
        }
        try {
            JSONObject json = new JSONObject(responseJson);
            // Example: a missing or null serverTime, or one that DateUtils2 parses to null, falls
            // back to localSyncTime.
            Date time = json.isNull("serverTime") ? null : DateUtils2.parse(json.getString("serverTime"));
            serverTime = time != null ? time : localSyncTime;
            // getString turns any non-null value into text, so a boolean true is kept as the text
            // true.
            languageSupport = json.isNull("supportMultiLanguage") ? null : json.getString("supportMultiLanguage");
        } catch (JSONException e) {
            // Only parsing the whole text can land here. serverTime still falls back to
            // localSyncTime, and languageSupport keeps its earlier value.
            serverTime = localSyncTime;
        }
        // Saved even when the response text could not be read. A null request id is stored as an
        // empty string.
        ApiResponseDao.getInstance(context).saveResponse("sync_response_request_id",
                syncRequestId == null ? "" : syncRequestId);
    }

    /**
     * Keeps which request failed and with what code.
     */
    public void recordError(Context context, String syncRequestId, String errorCode) {
        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(context);
        // Both values are saved, and each null is turned into an empty string. Nothing else of the
        // sync state changes.
        apiResponseDao.saveResponse("sync_error_request_id", syncRequestId == null ? "" : syncRequestId);
        apiResponseDao.saveResponse("sync_error_code", errorCode == null ? "" : errorCode);
    }

    /**
     * Recomputes the actionable and relevant flags of the given works; true when there were any.
     */
    public boolean updateActionableAndRelevantFlags(Set<Long> workIds) {
        // Null or empty input returns false before either DAO is touched.
        if (workIds == null || workIds.isEmpty()) {
            return false;
        }
        // Each DAO call gets a new list copied from the set, not the caller's set, and the order
        // of ids follows the HashSet, so it is not fixed. The actionable list is updated through
        // the shared database before the work entries are refreshed.
        WorksDao.getInstance(context).updateActionableList(new ArrayList<>(workIds),
                DatabaseManager.getInstance(context).getSharedDatabase());
        WorksDao.getInstance(context).refreshWorkEntries(new ArrayList<>(workIds));
        // true only says the set was non-empty, not that any flag changed.
        return true;
    }

    /**
     * Null until prepareCounter, recordResponse or processSync has run on this instance.
     */
    public Date getLocalSyncTime() {
        return localSyncTime;
    }

    /**
     * After a failed processSync this may still hold the value recordResponse gave it.
     */
    public Date getServerTime() {
        return serverTime;
    }

    public String getLanguageSupport() {
        return languageSupport;
    }
}
