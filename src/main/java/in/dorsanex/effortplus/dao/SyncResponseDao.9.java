package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.model.ApplicationCopyConfiguration;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;
import in.dorsanex.effortplus.model.FormCleanUpRule;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.MobileAppToolRequestParam;
import in.dorsanex.effortplus.model.MobileAppToolResponseParamSummary;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignment;
import in.dorsanex.effortplus.model.WorkActionVisibilityConfigurations;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.model.WorkUnassignmentCondition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Reads staged sync-response rows (JSON per row) and hands the parsed objects to their stores.
public class SyncResponseDao {
    /**
     * Ids kept here are never read or written by any method in this class.
     */
    private static SyncResponseDao instance;
    private Context context;
    private List<Long> pendingIds2 = new ArrayList<>();
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn="autoId";

    /**
     * Reads every row of the table in one pass, ignoring the processed flag, so calling it again
     * re-saves every copy configuration.
     */
    public void forEachForm(String articleTable,
                            ApplicationCopyConfigDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(articleTable, new String[] { jsonDataColumn }, null,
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
    public void dispatchPendingWithHandlers(String fieldsTable,
                                            FormAutoFillSectionDao sectionDao,
                                            FormAutoFillFieldDao fieldDao,
                                            DatabaseWrapper db) throws JSONException {

        DatabaseWrapper dbw = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // The pending total is added to the counter before any work starts. Each handled row
            // then adds one more as it is handled.
            SyncCounter.count += countPendingRows(fieldsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                // The last argument is the row limit, so each pass holds at most 1000 rows in
                // memory. For example, 2500 pending rows take passes of 1000, 1000 and 500, then a
                // fourth, empty pass ends the loop.
                cursor = dbw.query(fieldsTable, new String[]{jsonDataColumn,autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // If a row's JSON fails to parse, the exception leaves this batch unmarked.
                    // Its rows stay processed = 0 and are read again on the next call.
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkFormAutoFillSpec autoFillSpec = WorkFormAutoFillSpec.fromJson(o, context);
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
                markProcessed(dbw, fieldsTable, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Full-table pass with no processed filter, the same as forEachForm, applied to request
     * params.
     */
    public void forEachItem(String itemsTable,
                            MobileAppToolRequestParamDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(itemsTable, new String[] { jsonDataColumn }, null,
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
     * Same batched pattern as dispatchPendingWithHandlers. Null assignments are skipped but still
     * marked processed.
     */
    public void dispatchPendingFormRecords(String pendingListTable,
                                           WorkActionVisibilityDao2 d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(pendingListTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(pendingListTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkActionVisibilityAssignment workActionVisibilityAssignment = WorkActionVisibilityAssignment.fromJson(o,context);
                    if (workActionVisibilityAssignment != null) {
                        d.save(workActionVisibilityAssignment);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, pendingListTable, processedAutoIds);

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
    public void dispatchPendingWithFlag(String pendingIdsTable,
                                        ArticleDao d,
                                        boolean fetchWebUrls) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(pendingIdsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(pendingIdsTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    Article article = Article.fromJson(o, context);
                    if (article != null) {
                        article.setGotViaSearch(fetchWebUrls);
                        d.save(article);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, pendingIdsTable, processedAutoIds);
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
    public void dispatchPendingTasks(String pendingIdsTable,
                                     FormCleanUpRuleDao formCleanUpRuleDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(pendingIdsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(pendingIdsTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FormCleanUpRule secondaryTasks = FormCleanUpRule.fromJson(o, context);
                    formCleanUpRuleDao.saveRule(secondaryTasks);
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, pendingIdsTable, processedAutoIds);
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
    public void forEachCard(String responseParamTable,
                            ToolResponseParamStore s) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(responseParamTable, new String[] { jsonDataColumn }, null,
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
    public void dispatchPendingItems(String workVisibilityConfigListTable,
                                     WorkActionVisibilityDao3 d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(workVisibilityConfigListTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(workVisibilityConfigListTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkActionVisibilityConfigurations configurations = WorkActionVisibilityConfigurations.fromJson(o,context);
                    if (configurations != null) {
                        d.save(configurations);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, workVisibilityConfigListTable, processedAutoIds);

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
    public void dispatchPendingIds(String pendingIdsTable,
                                   FormsGroupingDao2 formsGroupingDao2,
                                   FormsGroupingDao formsGroupingDao) {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(pendingIdsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(pendingIdsTable, new String[]{jsonDataColumn, autoIdColumn},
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
                markProcessed(db, pendingIdsTable, processedAutoIds);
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
    public void dispatchPendingWithTag(String articlesTable,
                                       AssignedRouteStore store,
                                       String tag) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(articlesTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(articlesTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    // The third argument to fromJson is passed as false for every row.
                    RoutePlan2 rp = RoutePlan2.fromJson(o, context, false);
                    if (rp != null) {
                        rp.setDeleted(Boolean.FALSE);
                        store.saveRoute(rp, tag);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, articlesTable, processedAutoIds);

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
    public void dispatchPendingAccounts(String pendingIdsTable, ColorDependencyDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(pendingIdsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(pendingIdsTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    d.saveCriteria(FormFieldColorDependencyCriteria.fromJson(o, context));
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, pendingIdsTable, processedAutoIds);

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
    public void deleteRecords(String assignedIdsTabled, MobileAppToolDao mobileAppToolDao,Context context) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor cursor = null;
        try {
            cursor = db.query(assignedIdsTabled, new String[] { jsonDataColumn }, null,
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
                        ToolResponseParamStore.getInstance(context).deleteByMobileAppToolId(id);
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



    public void dispatchPendingTracks(String assignedIdsTable, AssignmentCriteriaConditionDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(assignedIdsTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(assignedIdsTable, new String[]{jsonDataColumn,autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkUnassignmentCondition c = WorkUnassignmentCondition.fromJson(o,context);
                    if (c != null) {
                        d.save(c);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, assignedIdsTable, processedAutoIds);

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
    public void removeDeletedForms(String juSyncArticleIdsTable,
                                   FormRepository formRepository,
                                   CustomerRepository customerRepository,
                                   DatabaseWrapper db) {
        List<String> articleIds = getJsonDataList(juSyncArticleIdsTable);
        List<Long> articleIds2 = new ArrayList<>();
        AppUtils.parseLongs(articleIds, articleIds2);
        for (int i = 0; i < articleIds2.size(); i++) {
            Long articleId = articleIds2.get(i);
            Long localId = formRepository.getIdByRemoteId(articleId);
            // A remote id with no local form is ignored. A form still referenced by a customer
            // record is kept, and only unreferenced forms are cascade-deleted.
            if (localId != null) {
                    if (!customerRepository.existsLocalFormId(localId)) {
                        formRepository.deleteFormCascade(localId, true, "Form was deleted At Server", db);
                    }
            }
        }
        // Progress counts every parsed id, including ids that matched no local form and forms that
        // were kept.
        SyncCounter.count += articleIds2.size();
        AppUtils.refreshSyncProgress(null, context, true);
    }

    /**
     * Batched like the others, but the target store is wiped before each batch's rows are saved.
     */
    public void dispatchPendingRecordsWithBegin(String autoFillFormDetailResponseListTable,
                                                AutoFillSignOutFormDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(autoFillFormDetailResponseListTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(autoFillFormDetailResponseListTable, new String[]{jsonDataColumn, autoIdColumn},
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
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    AutoFillSignOutFromSignInForm autoFillSignOutFromSignInForm = AutoFillSignOutFromSignInForm.fromJson(o, context);
                    if(autoFillSignOutFromSignInForm!=null){
                        d.save(autoFillSignOutFromSignInForm);
                    }
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);
                }
                markProcessed(db, autoFillFormDetailResponseListTable, processedAutoIds);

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
    public void dispatchPendingUnits(String formFieldGroupTable,
                                     FormFieldGroupStore formFieldGroupStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(formFieldGroupTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(formFieldGroupTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }
                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    FormFieldGroupSpec spec = FormFieldGroupSpec.fromJson(o, context);
                    formFieldGroupStore.save(spec);
                    processedAutoIds.add(autoId);
                    SyncCounter.count++;
                    AppUtils.refreshSyncProgress(null, context, true);

                }
                markProcessed(db, formFieldGroupTable, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Each row holds a JSON object whose keys are the ids to delete.
    public void forEachKey(String deletedIdsTable, DeviceEventStore deviceEventStore) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(deletedIdsTable, new String[] { jsonDataColumn }, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject o = new JSONObject(cursor.getString(0));
                Iterator<String> iter = o.keys();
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
    public void dispatchPendingLinks(String linkTable,
                                     WorkAttachmentFormMappingDao d) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(linkTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(linkTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    WorkAttachmentsFormMappingDto link = WorkAttachmentsFormMappingDto.fromJson(o,context);
                    if(link!=null){
                        d.save(link);
                    }
                    // Null mappings are skipped but still marked processed.
                    processedAutoIds.add(autoId);
                }
                markProcessed(db, linkTable, processedAutoIds);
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
    public void removeHardDeletedWorks(String hardDeletedWorkIds, WorksDao worksDao, boolean dmFeaturePbt, DatabaseWrapper db) {
        List<String> remoteIds = getJsonDataList(hardDeletedWorkIds);
        List<Long> remoteIds3 = new ArrayList<>();
        AppUtils.parseLongs(remoteIds, remoteIds3);
        for (int i = 0; i < remoteIds3.size(); i++) {
            Long remoteId = remoteIds3.get(i);
            Long workID = worksDao.getLocalIdFromRemote(remoteId);
            if (workID != null) {
                worksDao.deleteWorkInternal(workID, false, "Work deleted because this workId exists in hardDeletedWorkIds", false, dmFeaturePbt, db, true);
            }
        }

    }
    /**
     * Each location is saved under the caller's tag before its dirty flags are changed.
     */
    public void dispatchPendingWithTotals(String checkInCheckOutLocationListTable,
                                          CheckInLocationDao locationDao,
                                          LocationsDao locationsDao,
                                          String tag) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.count += countPendingRows(checkInCheckOutLocationListTable);
            List<Integer> processedAutoIds = null;
            while (true) {
                cursor = db.query(checkInCheckOutLocationListTable, new String[]{jsonDataColumn, autoIdColumn},
                        processedColumn + " = 0", null, null, null, null,
                        "1000");
                if (cursor.getCount() == 0) {
                    break;
                }                processedAutoIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    JSONObject o = new JSONObject(cursor.getString(0));
                    int autoId = cursor.getInt(1);
                    CheckInCheckOutLocation cl = CheckInCheckOutLocation.fromJson(o, context);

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
                markProcessed(db, checkInCheckOutLocationListTable, processedAutoIds);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
