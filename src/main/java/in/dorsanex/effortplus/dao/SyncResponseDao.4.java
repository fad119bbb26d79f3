package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseFactory2;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.model.ItemRecord2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormMapping;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecAttachmentSpecDto;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatusDto;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponseDao {
    private static SyncResponseDao instance;
    private Context context;
    private static String jsonDataColumn = "json_data";
    private static String formIdColumn = "formId";
    private static String processedColumn = "processed";
    private static String autoIdColumn = "autoId";
    private List<Long> pendingIds2 = new ArrayList();

    /**
     * Drains the table in batches of up to 1000 rows whose processed flag is 0, saving each parsed
     * mapping. The loop ends only when a query returns no rows, so every batch must be marked
     * processed before the next query. Otherwise the same rows come back forever.
     */
    public void processEntries(String tableName, JobFormMappingDao jobFormMappingDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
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
     * location rows linked to it. Uses the same batch-and-mark loop as processEntries.
     */
    public void processLocations(String tableName, StartWorkStopWorkDao startWorkStopWorkLocationDao, LocationsDao locationsDao, String uid, boolean isFullSync, DatabaseWrapper dbWrapper) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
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
    public void processWorkSpecs(String tableName, WorkAttachmentDao worksDao, DatabaseWrapper dbWrapper) throws JSONException {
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
    public void processItems(String resourceId, JobTypeStore jobTypeStore) throws JSONException {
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
     * Unlike processItems, nothing is deleted here. Differing items are saved over the local ones,
     * and local items missing from the server list remain.
     */
    public void processH3Items(String resourceId, JobStateDao jobStateDao) throws JSONException {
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
                                        collectToolIds(dbWrapper, worksDao, wrk);
                                    }
                                } else if (localStatus == null || (localStatus.getDirty() == null || !localStatus.getDirty())) {
                                    workStatusStore.upsertWorkStatus(dbWrapper, workStatus, resourceId);
                                    Work wrk = worksDao.getWorkByRemoteIdRaw(dbWrapper, workStatus.getRemoteWorkId());
                                    if (wrk != null) {
                                        updatedWorks.add(wrk.getLocalWorkId());
                                        collectToolIds(dbWrapper, worksDao, wrk);
                                    } else {
                                        Log.w("SyncResponseDao", "!! No work found for the status !! " + workStatus.toString());
                                    }
                                }
                            } else {
                                workStatusStore.upsertWorkStatus(dbWrapper, workStatus, resourceId);
                                Work wrk = worksDao.getWorkByRemoteIdRaw(dbWrapper, workStatus.getRemoteWorkId());
                                if (wrk != null) {
                                    updatedWorks.add(wrk.getLocalWorkId());
                                    collectToolIds(dbWrapper, worksDao, wrk);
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
    public void processGroupedItems(String tableName, WorkSpecFieldLabelsDao workSpecRemarkHeadingsDao) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        // The map lives across batches, so each batch resaves the labels gathered in earlier
        // batches as well. This keeps the delete for an id from wiping labels that came in an
        // earlier batch.
        Map<Long, List<WorkSpecFieldLabel>> labelsMap = new HashMap();
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);

            while (true) {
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
     * Saves entities batch by batch, each batch in its own transaction on dbWrapper. Field and
     * section-field rows for an entity are processed right after that entity is saved.
     */
    public void processEntities(String tableName, EntityDao entityDao, DatabaseWrapper dbWrapper, String resourceId, EntityFieldDao entityFieldsDao, EntitySectionFieldDao entitySectionFieldDao, List<AssignmentRecord> assignmentsList, List<EntitySectionField> entitySectionFields, HashMap<Long, Long> modifiedEntitiesMap, SyncModules savedSettings) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        List toSkip = new ArrayList();
        if (savedSettings != null) {
            toSkip.addAll(savedSettings.getDeletedEntityIds() == null ? new ArrayList() : savedSettings.getDeletedEntityIds());
            toSkip.addAll(savedSettings.getUnassignedEntityIds() == null ? new ArrayList() : savedSettings.getUnassignedEntityIds());
        }
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            // For the added-entities table the child tables' pending rows are counted up front
            // too, since those rows are consumed inside this method.
            if (tableName.equals("entities_data_added")) {
                if (tableExists(db, "entities_data_fields")) {
                    SyncCounter.syncedRecordCount += countPendingRows("entities_data_fields");
                }
                if (tableExists(db, "entities_data_section_fields")) {
                    SyncCounter.syncedRecordCount += countPendingRows("entities_data_section_fields");
                }
            }
            while (true) {
                pendingSyncCursor = db.query(tableName, new String[]{jsonDataColumn, autoIdColumn}, processedColumn + " = 0", null, null, null, null, "1000");
                if (pendingSyncCursor.getCount() == 0) {
                    return;
                }

                List<Integer> toMarks = new ArrayList();
                dbWrapper.beginTransaction();
                // Reset per batch, so the first record of every batch always triggers a dirty
                // lookup. Zero serves as the "no id seen yet" value.
                Boolean isDirty = true;
                Long serverEntityId = 0L;
                while (pendingSyncCursor.moveToNext()) {
                    JSONObject entitiesJsonObject = new JSONObject(pendingSyncCursor.getString(0));
                    int localId = pendingSyncCursor.getInt(1);

                    EntityRecord entityRecord = EntityRecord.fromJson(entitiesJsonObject, this.context, modifiedEntitiesMap,entityDao);

                    // The dirty state is looked up once per run of consecutive records with the same id
                    if (!AppUtils.isSame(serverEntityId, entityRecord.getServerEntityId())) {
                        isDirty = entityDao.isDirty(entityRecord.getServerEntityId(), dbWrapper);
                        serverEntityId = entityRecord.getServerEntityId();
                    }
                    if (isDirty) {
                        entityRecord.setDirty(true);
                    }

                    boolean shouldSkip = AppUtils.containsId(toSkip, entityRecord.getEntityId());

                    EntityRecord existing = entityDao.getEntity(entityRecord.getEntityId());
                    // An existing entity with local modifications is not overwritten unless its id
                    // is in the deleted or unassigned skip list. The row is marked right away and,
                    // through continue, skips the progress update.
                    if (!shouldSkip && existing != null && existing.isLocallyModified()) {
                        toMarks.add(Integer.valueOf(localId));
                        markProcessed(db, tableName, toMarks);
                        continue;
                    }
                    long result = entityDao.saveEntity(entityRecord, dbWrapper, resourceId);
                    // Child rows are processed only when the save returns a positive result, using
                    // the local id the save assigned to the record.
                    if (result > 0) {
                        if (tableExists(db, "entities_data_fields")) {
                            processRecordsForEntity("entities_data_fields", entityFieldsDao, dbWrapper, entityRecord.getLocalId(), entityDao, assignmentsList);
                        }
                        if (tableExists(db, "entities_data_section_fields")) {
                            processEntityRows("entities_data_section_fields", entitySectionFieldDao, dbWrapper, entityDao, entityRecord.getLocalId(), entitySectionFields);
                        }
                    }

                    toMarks.add(Integer.valueOf(localId));
                    SyncCounter.syncedRecordCount++;
                    AppUtils.updateSyncProgress(null, this.context, true);
                }
                markProcessed(db, tableName, toMarks);
                dbWrapper.setTransactionSuccessful();
                dbWrapper.endTransaction();
            }
        } finally {
            // Reached only when an exception leaves the batch transaction open. Ending it without
            // setTransactionSuccessful rolls back that batch.
            if (dbWrapper.inTransaction()) {
                dbWrapper.endTransaction();
            }
            if (pendingSyncCursor != null) {
                pendingSyncCursor.close();
            }
        }

    }

    /**
     * Saves each job and its embedded customer. The customer is saved first, before the job, and
     * the job is skipped if fromJson returns null.
     */
    public void processCustomers(String tableName, JobsDao jobsDao, CustomerRepository customerRepository, CustomerTagDao customerTagDao, boolean isAll, String resourceId, AnniversaryRepository anniversaryRepository) throws JSONException {
        DatabaseWrapper db = DatabaseFactory2.openDatabase(this.context);
        Cursor pendingSyncCursor = null;
        try {
            SyncCounter.syncedRecordCount += countPendingRows(tableName);
            while (true) {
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
}
