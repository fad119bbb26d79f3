package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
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
import in.dorsanex.effortplus.model.PreferenceStore;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldConfig;
import in.dorsanex.effortplus.model.WorkSpecPermission;
import in.dorsanex.effortplus.model.WorkSpecToolAutoCopyConfigurationsDto;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.model.WorkSpecToolGroupsDto;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads staged sync response rows (JSON per row) and stores them in the local tables,
 * marking rows as processed in batches of 1000.
 */
public class SyncResponseDao {
    private static SyncResponseDao instance = null;
    private Context context;
    private static String jsonDataColumn = "json_data";
    private static String entityIdColumn = "entityId";
    private List<Long> pendingIds2 = new ArrayList<>();
    private static String processedColumn = "processed";
    private static String formIdColumn = "formId";
    private static String autoIdColumn = "autoId";

    public void replayRoutePlans(String str, RoutePlanDao routePlanDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                // Fetches at most 1000 rows whose processed flag is 0. The loop only moves forward
                // because markProcessed flips that flag on the batch. If a batch were not marked,
                // the next query would return the same rows again. An empty result ends the method
                // through the early return.
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    RoutePlan fromJson = RoutePlan.fromJson(jSONObject, context);
                    // A plan flagged deleted is removed by its route id instead of being saved, so
                    // the server's deletion reaches the local tables.
                    if (fromJson.isDeleted()) {
                        routePlanDao.deleteForPlan(fromJson.getRouteId(), "Deleting route plan as it deleted from server");
                    } else {
                        routePlanDao.save(fromJson);
                    }
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                // Every row read in the batch is marked, including ones that produced no save.
                // None of them are picked up again.
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayHandles(String str, WorkSpecPermissionDao workSpecPermissionDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    WorkSpecPermission fromJson = WorkSpecPermission.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        workSpecPermissionDao.savePermission(fromJson);
                    }
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void restoreKeyValues(String str, CustomEntityDao customEntityDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // Reads every row in the table regardless of the processed flag and without a 1000-row
            // limit, so the whole table is held by one cursor.
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject jSONObject = new JSONObject(cursor.getString(0));
                Iterator<String> keys = jSONObject.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    // Each key is parsed as a long and its value is read as a long. With {"12":
                    // 500}, markSynced(12, 500) is called. A non-numeric key throws
                    // NumberFormatException, which is not a JSONException and escapes this method.
                    customEntityDao.markSynced(Long.parseLong(next), jSONObject.getLong(next));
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

    public void replayItems(String str, DataSourceResponseMappingDao dataSourceResponseMappingDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    dataSourceResponseMappingDao.save(DataSourceResponseMapping.fromJson(jSONObject, context));
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayHomeScreenIconMedia(String str, HomeScreenIconMediaDao homeScreenIconMediaDao, DatabaseWrapper databaseWrapper) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    HomeScreenIconMedia fromJson = HomeScreenIconMedia.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        if (!TextUtils.isEmpty(fromJson.getHomeItemId())) {
                            // Only when the item id is non-empty, any stored media matching the
                            // same item, media id, width and MIME type is removed before saving. A
                            // repeated sync then replaces that entry rather than adding a second
                            // one.
                            homeScreenIconMediaDao.deleteByHomeItemAndMedia(fromJson.getHomeItemId(), fromJson.getMediaId(), fromJson.getWidth(), fromJson.getMimeType(), databaseWrapper);
                        }
                        homeScreenIconMediaDao.save(fromJson);
                    }
                    arrayList.add(i);
                }
                markProcessed(openDatabase, str, arrayList);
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

    public void replayComponents(String str, SectionFieldDao sectionFieldDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    sectionFieldDao.saveFieldSpec(SectionFieldSpec.fromJson2(jSONObject, context));
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayFormCallbacks(String str, ToolAutocopyConfigDao toolAutocopyConfigDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // All rows are read in one pass with no processed filter and no batching. Null DTOs
            // are skipped without error.
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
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

    public void restoreEmployeeLinks(String str, CustomerRepository customerRepository) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // Each JSON object maps a local customer id (the key) to a remote id (the value).
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject jSONObject = new JSONObject(cursor.getString(0));
                Iterator<String> keys = jSONObject.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    long parseLong = Long.parseLong(next);
                    long j = jSONObject.getLong(next);
                    Long customerIdByRemoteId = customerRepository.getCustomerIdByRemoteId(j);
                    // If the remote id is already attached to a different local customer, that
                    // customer is removed first, so one remote id ends up on one local row.
                    // Example: {"12": 500} while customer 7 holds remote id 500 calls
                    // deleteDuplicateCustomer(500), then setRemoteId(12, 500). If customer 12
                    // already holds 500, nothing is deleted.
                    if (customerIdByRemoteId != null && parseLong != customerIdByRemoteId.longValue()) {
                        customerRepository.deleteDuplicateCustomer(j);
                    }
                    customerRepository.setRemoteId(parseLong, j);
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

    public void replayOrders(String str, DayPlannerDao dayPlannerDao, DayPlanCustomerDao dayPlanCustomerDao, DayPlanEntityStatusDao dayPlanEntityStatusDao, DayPlanAdditionalDao dayPlanAdditionalDao, String str2, SyncModules syncModules) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        // Day planners listed in syncModules are copied here. Plans in this list overwrite local
        // rows even when those rows are dirty. A null syncModules or a null list leaves it empty.
        ArrayList arrayList = new ArrayList();
        if (syncModules != null && syncModules.getDayPlanners() != null) {
            arrayList.addAll(syncModules.getDayPlanners());
        }
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList2 = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    DayPlanner fromJson = DayPlanner.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        boolean inList = AppUtils.containsDayPlanner(arrayList, fromJson.getLocalId());
                        DayPlanner dayPlannerById = dayPlannerDao.getDayPlannerById(fromJson.getLocalId());
                        // Local unsynced edits win unless the plan is in the given list
                        if (inList || dayPlannerById == null || !dayPlannerById.getDirty()) {
                            dayPlannerDao.saveDayPlanner(fromJson, str2);
                            ArrayList<DayplanCustomerStatus> customerStatuses = fromJson.getCustomerStatuses();
                            if (customerStatuses != null && customerStatuses.size() > 0) {
                                for (DayplanCustomerStatus dayplanCustomerStatus : customerStatuses) {
                                    // The status is linked to the plan's local id when present.
                                    // Otherwise the local id is looked up from the remote id. If
                                    // both are null, the status keeps whatever day plan id it
                                    // already had.
                                    if (fromJson.getLocalId() != null) {
                                        dayplanCustomerStatus.setLocalDayplanId(fromJson.getLocalId());
                                    } else if (fromJson.getRemoteId() != null) {
                                        dayplanCustomerStatus.setLocalDayplanId(dayPlannerDao.getLocalIdByRemoteId(fromJson.getRemoteId()));
                                    }
                                    dayPlanCustomerDao.save(dayplanCustomerStatus, str2);
                                }
                            }
                            ArrayList<DayPlanCustomEntityStatusDto> customEntityStatuses = fromJson.getCustomEntityStatuses();
                            if (customEntityStatuses != null && customEntityStatuses.size() > 0) {
                                for (DayPlanCustomEntityStatusDto dayPlanCustomEntityStatusDto : customEntityStatuses) {
                                    if (fromJson.getLocalId() != null) {
                                        dayPlanCustomEntityStatusDto.setLocalDayPlanId(fromJson.getLocalId());
                                    } else if (fromJson.getRemoteId() != null) {
                                        dayPlanCustomEntityStatusDto.setLocalDayPlanId(dayPlannerDao.getLocalIdByRemoteId(fromJson.getRemoteId()));
                                    }
                                    dayPlanEntityStatusDao.save(dayPlanCustomEntityStatusDto, str2);
                                }
                            }
                            ArrayList<DayPlanAdditionalDetails> additionalDetails = fromJson.getAdditionalDetails();
                            if (additionalDetails != null && additionalDetails.size() > 0) {
                                for (DayPlanAdditionalDetails dayPlanAdditionalDetails : additionalDetails) {
                                    if (fromJson.getLocalId() != null) {
                                        dayPlanAdditionalDetails.setDayPlanId(fromJson.getLocalId());
                                        // In the local-id branch, the customer id carried in the
                                        // JSON is treated as a remote id and replaced with the
                                        // matching local customer id. That lookup can return null.
                                        // The remote-id branch leaves the customer id untouched.
                                        dayPlanAdditionalDetails.setCustomerId(CustomerRepository.getInstance(context).getCustomerIdByRemoteId(dayPlanAdditionalDetails.getCustomerId()));
                                    } else if (fromJson.getRemoteId() != null) {
                                        // The remote id is passed as a string to getLatestIdByDate
                                        // to obtain the local plan id.
                                        dayPlanAdditionalDetails.setDayPlanId(dayPlannerDao.getLatestIdByDate(String.valueOf(fromJson.getRemoteId())));
                                    }
                                    dayPlanAdditionalDao.save(dayPlanAdditionalDetails);
                                }
                            }
                        }
                    }
                    // The row is marked processed even when a dirty local plan blocked the save,
                    // so the server copy is not retried later.
                    arrayList2.add(i);
                }
                markProcessed(openDatabase, str, arrayList2);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayHomeScreenIcons(String str, HomeScreenIconDao homeScreenIconDao, HomeScreenIconMediaDao homeScreenIconMediaDao, DatabaseWrapper databaseWrapper) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                if (cursor.getCount() > 0) {
                    // Existing icon rows are cleared before this batch's icons are saved. This
                    // runs once per non-empty batch.
                    homeScreenIconDao.deleteAllIconRows(databaseWrapper);
                }
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    HomeScreenIconDto fromJson = HomeScreenIconDto.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        // A media id of 0 together with a non-empty item id means the icon has no
                        // media, so stored media for that item is removed. The media id is unboxed
                        // directly and must not be null.
                        if (fromJson.getMediaId().longValue() == 0 && !TextUtils.isEmpty(fromJson.getItemId())) {
                            homeScreenIconMediaDao.deleteByHomeItemId(fromJson.getItemId(), databaseWrapper);
                        }
                        homeScreenIconDao.saveIcon(fromJson);
                    }
                    arrayList.add(i);
                }
                markProcessed(openDatabase, str, arrayList);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayDrafts(String str, SectionFieldValueStore sectionFieldValueStore) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    sectionFieldValueStore.save(PreferenceStore.fromJson(jSONObject, context));
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                    AppUtils.updateSyncProgress(null, context, true);
                }
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayGeoRecords(String str, WorkSpecToolConfigStore workSpecToolConfigStore) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecToolConfiguration workSpecToolConfig = WorkSpecToolConfiguration.fromJson(new JSONObject(cursor.getString(0)), context);
                if (workSpecToolConfig != null) {
                    long saveConfig = workSpecToolConfigStore.saveConfig(workSpecToolConfig);
                    // A positive return value is the saved configuration's id. The request params,
                    // conditions, auto-copy rows and visibility conditions tied to that id are
                    // deleted. A zero or negative result leaves them in place.
                    if (saveConfig > 0) {
                        ToolRequestParamDao.getInstance(context).deleteByConfigId(saveConfig);
                        WorkSpecToolRequestParamConditionDao.getInstance(context).deleteByConfigId(saveConfig);
                        ToolResponseAutoCopyDao.getInstance(context).deleteByToolConfigId(saveConfig);
                        ToolAutocopyConfigDao.getInstance(context).deleteByConfigId(saveConfig);
                        ToolVisibilityConditionDao.getInstance(context).deleteByToolId(saveConfig);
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

    public void sendChatContacts(String str, SettingsStore settingsStore) {
        List<String> jsonDataList = getJsonDataList(str);
        // The set drops duplicate strings before they are parsed, so repeated ids count once.
        // Iteration order of the set is not defined, so the joined order can vary.
        HashSet hashSet = new HashSet();
        for (String str2 : jsonDataList) {
            hashSet.add(str2);
        }
        ArrayList arrayList = new ArrayList();
        AppUtils.parseLongIds(hashSet, arrayList);
        // Stored as one comma-separated string. An empty list stores an empty string.
        settingsStore.setSetting("employeeCanChatWith", TextUtils.join(",", arrayList));
        // Progress grows by the number of parsed ids, not by the number of rows.
        SyncCounter.processedCount += arrayList.size();
        AppUtils.updateSyncProgress(null, context, true);
    }

    public void replayFieldConfigs(String str, IgnoredFieldDao ignoredFieldDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecFieldConfig fromJson = WorkSpecFieldConfig.fromJson(new JSONObject(cursor.getString(0)), context);
                if (fromJson != null) {
                    ignoredFieldDao.save(fromJson);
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

    /**
     * Processes only rows for the single form id l. Progress is counted per row, and the UI
     * progress is not refreshed here.
     */
    public void replayByFormAndEntity(String str, List<Long> list, SectionFieldStore sectionFieldStore, FormRepository formRepository, List<Long> list2, DatabaseWrapper databaseWrapper, Long l) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            do {
                // l is concatenated into the selection. A null l produces "formId = null", which
                // SQL never matches, so the method returns on the first query.
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, formIdColumn + " = " + l + " AND " + processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                // The local form id is resolved once per batch and passed into every Answer built
                // from it.
                Long findIdByRemoteId = formRepository.findIdByRemoteId(databaseWrapper, l);
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    Answer answer = Answer.fromJson(jSONObject, context, findIdByRemoteId);
                    // An answer is stored if it carries its own form id or the local form was
                    // found. Otherwise it is dropped, but its row is still marked processed.
                    if (answer.getFormId() != null) {
                        sectionFieldStore.saveFieldWith(databaseWrapper, answer);
                    } else if (findIdByRemoteId != null) {
                        sectionFieldStore.saveFieldWith(databaseWrapper, answer);
                    }
                    arrayList.add(i);
                    SyncCounter.processedCount++;
                }
                markProcessed(openDatabase, str, arrayList);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void replayToolGroups(String str, ToolGroupDao toolGroupDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            // A single unfiltered pass over all rows. Null DTOs are skipped.
            cursor = openDatabase.query(str, new String[]{jsonDataColumn}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkSpecToolGroupsDto fromJson = WorkSpecToolGroupsDto.fromJson(new JSONObject(cursor.getString(0)), context);
                if (fromJson != null) {
                    toolGroupDao.save(fromJson);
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

    public void replayFontSpecs(String str, FontSpecDao fontSpecDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    FontSpec fromJson = FontSpec.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        fontSpecDao.saveFontSpec(fromJson);
                    }
                    arrayList.add(i);
                }
                markProcessed(openDatabase, str, arrayList);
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

    public void replayEmployeeFilters(String str, EmployeeFilteringCriteriaDao employeeFilteringCriteriaDao) throws JSONException {
        DatabaseWrapper openDatabase = DatabaseFactory2.openDatabase(context);
        Cursor cursor = null;
        try {
            SyncCounter.processedCount += countPendingRows(str);
            do {
                cursor = openDatabase.query(str, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Integer> arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    JSONObject jSONObject = new JSONObject(cursor.getString(0));
                    int i = cursor.getInt(1);
                    EmployeeFieldFilter fromJson = EmployeeFieldFilter.fromJson(jSONObject, context);
                    if (fromJson != null) {
                        employeeFilteringCriteriaDao.save(fromJson);
                    }
                    arrayList.add(i);
                }
                markProcessed(openDatabase, str, arrayList);
                SyncCounter.processedCount += cursor.getCount();
                AppUtils.updateSyncProgress(null, context, true);
            } while (cursor.getCount() != 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
