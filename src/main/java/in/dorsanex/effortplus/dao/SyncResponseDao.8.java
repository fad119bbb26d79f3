package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FieldValueSpec;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns rows staged in per-sync tables into saved model objects. Each table keeps the raw JSON in
 * json_data, and the batch readers also use autoId and a processed flag (0 for pending).
 */
public class SyncResponseDao {

    private static String jsonDataColumn = "json_data";
    private static SyncResponseDao instance;
    private static String formIdColumn = "formId";
    private static String entityIdColumn = "entityId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";
    private List<Long> pendingIds2 = new ArrayList<>();
    private Context context;

    public void processPending(String syncName, MarkedLocationDao markedLocationDao, LocationsDao locationsDao, String terminalId) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            // Unprocessed rows are handled in batches of 1000 until none are left
            while (true) {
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

    public void processPendingInTransaction(String syncName, FieldSpecDao fieldSpecDao) throws JSONException {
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

    public void processPendingWithListener(String syncName, boolean flag, MessageDao messageDao, String terminalId) throws JSONException {
        List<Integer> localIds;
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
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

    public void checkInvitations(String syncName, WorkActionInvitationDao workActionInvitationDao, String terminalId, DatabaseWrapper databaseWrapper2) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        WorksDao works2 = WorksDao.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        SettingsStore settings = SettingsStore.getInstance(context);
        String invitationsNotAccepted = "";
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
                cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null,
                        null, "1000");
                int count = cursor.getCount();

                if (count == 0) {
                    break;
                }
                List<Integer> localIds = new ArrayList<>();
                // One transaction on the caller's database per batch. Invitation saves in the
                // batch commit together.
                databaseWrapper2.beginTransaction();
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    JSONObject jsonObject = new JSONObject(json);
                    int autoId = cursor.getInt(1);


                    WorkActionInvitation workActionInvitation = WorkActionInvitation.fromJson(jsonObject, context);
                    if (workActionInvitation != null) {
                        Long workId = workActionInvitation.getLocalWorkId();
                        // An invitation is saved only when its work exists locally. Inactive
                        // invitations are still reported below even when the work is absent.
                        if (works2.existsLocalById(workId)) {
                            workActionInvitationDao.saveInvitation(workActionInvitation, terminalId);
                        }
                        if (!workActionInvitation.getActive()) {
                            String fieldName = works2.getFieldName(workId);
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
                databaseWrapper2.setTransactionSuccessful();
                databaseWrapper2.endTransaction();
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            }
        } finally {
            // If a batch failed partway, the transaction is still open here. Ending it without the
            // success mark rolls back that batch's invitation saves.
            if (databaseWrapper2.inTransaction()) {
                databaseWrapper2.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void processIds(String syncName, ArticleDao articleDao, DatabaseWrapper databaseWrapper) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();

        // parseIds fills idList from the JSON strings. Deletes then run one id at a time in list
        // order.
        AppUtils.parseIds(jsonDataList, idList);
        for (int i = 0; i < idList.size(); i++) {
            articleDao.deleteById(idList.get(i), databaseWrapper);
        }
    }

    public void splitByFlag(String syncName, FormSpecDao formSpecDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.query(syncName, new String[]{jsonDataColumn}, null, null, null, null, null);
            List<Long> trueList2 = new ArrayList<>();
            List<Long> falseList2 = new ArrayList<>();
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
                        trueList2.add(questionId);
                    } else {
                        falseList2.add(questionId);
                    }
                }
                SyncCounter.processedCount++;
                AppUtils.updateSyncProgress(null, context, true);

            }
            // Visibility is applied once, after all rows are read. A row that fails to parse
            // cancels the changes from rows read before it.
            formSpecDao.markVisible(trueList2);
            formSpecDao.markHidden(falseList2);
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

    public void deleteAssignedRoutes(String syncName, AssignedRouteStore assignedRouteStore, DatabaseWrapper databaseWrapper2) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();
        AppUtils.parseIds(jsonDataList, idList);
        for (int i = 0; i < idList.size(); i++) {
            Long localId = assignedRouteStore.findLocalIdByRemoteId(idList.get(i));
            // A null or 0 local id means the remote route has no local copy, so nothing is purged.
            if (localId != null && localId != 0) {
                assignedRouteStore.purgeRouteUsing(localId, "Deleting assigned routes from server side", databaseWrapper2);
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

    public void forEachId(String syncName, EmployeeDao employeeDao) {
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

    public void processAnniversaries(String syncName, AllowedEntitiesDao allowedEntitiesDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;
            while (true) {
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

    public void processAutoFillSpecs(String syncName, FormAutoFillFieldDao formAutoFillFieldDao) throws JSONException {
        DatabaseWrapper databaseWrapper = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            int pendingRows = countPendingRows(syncName);
            SyncCounter.processedCount += pendingRows;

            while (true) {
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
                        WorkActionConditionDao.getInstance(context).countByActionSpecId(workActionSpec.getId());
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

    public void updateIdsBatch(String syncName, EntityDao entityDao, DatabaseWrapper databaseWrapper) {
        List<String> jsonDataList = getJsonDataList(syncName);
        List<Long> idList = new ArrayList<>();
        AppUtils.parseIds(jsonDataList, idList);
        // All ids are updated in one call with the flag set to true on the given database.
        entityDao.updateByIds(idList, true, databaseWrapper);
        SyncCounter.processedCount += idList.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

}
