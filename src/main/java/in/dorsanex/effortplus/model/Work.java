/*
 * Holds one work record as the device keeps it and converts it among three forms: a server JSON
 * object (fromJson merges one in, toJson builds the upload), a database row (loadFromCursor reads
 * it, toContentValues writes it), and this object. Permission checks run on top of the stored
 * rows. isActionableByUserWithOptions asks whether the current employee, or the employees in the
 * employeeUnderId setting, may take a next action from the work's current status. canActOnWork and
 * canActOnWorkChain ask whether any action of the work's spec is open to them, and the chain also
 * looks through sub-task parents and children. The checks write per-action flags into instance
 * fields, so two checks running at once on one object overwrite each other's flags. Many members
 * are aliases that read or set the same field under another name.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkNextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static in.dorsanex.effortplus.AppUtils.getJsonBoolean;
import static in.dorsanex.effortplus.AppUtils.getJsonDate;
import static in.dorsanex.effortplus.AppUtils.getJsonInt;
import static in.dorsanex.effortplus.AppUtils.getJsonLong;
import static in.dorsanex.effortplus.AppUtils.getJsonString;
import static in.dorsanex.effortplus.AppUtils.putJsonBoolean;
import static in.dorsanex.effortplus.AppUtils.putJsonDate;
import static in.dorsanex.effortplus.AppUtils.putJsonInt;
import static in.dorsanex.effortplus.AppUtils.putJsonLong;
import static in.dorsanex.effortplus.AppUtils.putJsonString;

/**
 * Serializable, and every field is a primitive, a boxed value, a String or a Date, so the whole
 * record, including the per-check scratch flags, goes through Java serialization.
 */
public class Work implements Serializable {
    /**
     * Row id in the local works table. It is null until the work is stored, and each permission
     * check returns false while it is null.
     */
    private Long localId;
    /**
     * Id given by the server. fromJson looks up an existing row by it first, and toJson sends it
     * in place of localId once it is set.
     */
    private Long remoteId;
    private Long workSpecId;
    /**
     * Local row id of the work's form. loadFromCursor derives remoteFormId from it, and toJson
     * sends the server id when that is known and this one otherwise.
     */
    private Long localFormId;
    private Long remoteFormId;
    /**
     * Same local/remote pairing as the form ids: toContentValues stores only the local parent id,
     * and loadFromCursor looks up the remote one from it.
     */
    private Long parentLocalWorkId;
    private Long parentRemoteWorkId;
    private Long parentActionSpecId;
    /**
     * The server's audit fields. toJson does not send them; it sends localCreationTime and
     * localModifiedTime under the server's createdTime and modifiedTime keys.
     */
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreationTime;
    private Date localModifiedTime;
    /**
     * fromJson sets temporary and dirty to false for every record it merges, whether the row is
     * reused or new.
     */
    private Boolean temporary;
    private Boolean dirty;
    private Boolean treeDirty;
    private Boolean read;
    private Boolean cached;
    /**
     * Primitive and kept only in memory: neither toContentValues nor loadFromCursor reads or
     * writes it.
     */
    private boolean formRendered;
    private Boolean favorite;
    private Boolean rejected;
    private Date rejectedTime;
    private Long recurringParentId;

    /**
     * Employee id the work is assigned to. getAssignTo, getAssignedEmpId, getAssigneeId and
     * getOwnerId all return this same field.
     */
    private Long assignedTo;
    /**
     * Invitation flag and its two numeric codes, which this class stores and sends without
     * interpreting. The server key invitationAccept and the column accepted both map to
     * invitationAccepted.
     */
    private Boolean invitation;
    private Integer invitationState;
    private Integer invitationAccepted;

    private Date invitationEventTime;
    /**
     * Null counts as not deleted in isDeleted. fromJson turns an absent or null server value into
     * false, so a merged record never carries null here.
     */
    private Boolean deleted;

    /**
     * Merges one server record into a work object. It reuses the row found by remote id, else the
     * row named by clientWorkId, else a new object, so downloading the same work twice updates one
     * copy. Fields the payload leaves out are overwritten with whatever the getJson helpers return
     * for a missing key, except cached, deleted, rejectedFormId and priority, which have their own
     * rules below. Null input returns null. A missing workId makes getLong throw JSONException,
     * which reaches the caller unwrapped.
     */
    public static Work fromJson(JSONObject serverWork, Context context, boolean isVerificationSyncRequired) {
        try {
            if (serverWork == null) return null;
            long remoteId = serverWork.getLong("workId");
            WorksDao worksDao = WorksDao.getInstance(context);
            FormRepository formRepository = FormRepository.getInstance(context);
            Work work = worksDao.getWorkByRemoteId(remoteId);
            Long localId = getJsonLong(serverWork, "clientWorkId");

            // The client id matters when the remote id finds no row, for example for a work
            // created on this device whose row has no server id yet.
            if (work == null && localId != null) work = worksDao.getWork(localId);

            if (work == null) {
                work = new Work();
            }

            work.remoteId = remoteId;
            work.temporary = false;
            work.dirty = false;

            // Only a verification sync clears cached. Otherwise a reused row keeps its stored
            // value, and a new object keeps null.
            if (isVerificationSyncRequired) {
                work.cached = false;
            }

            work.workSpecId = getJsonLong(serverWork, "workSpecId");
            work.localFormId = getJsonLong(serverWork, "clientFormId");
            work.parentLocalWorkId = getJsonLong(serverWork, "clientParentWorkId");
            work.parentActionSpecId = getJsonLong(serverWork, "parentWorkActionSpecId");
            work.parentRemoteWorkId = getJsonLong(serverWork, "parentWorkId");
            work.remoteFormId = getJsonLong(serverWork, "formId");

            work.createdBy = getJsonLong(serverWork, "createdBy");
            work.modifiedBy = getJsonLong(serverWork, "modifiedBy");

            work.createdTime = getJsonDate(serverWork, "createdTime");
            work.modifiedTime = getJsonDate(serverWork, "modifiedTime");

            work.rejected = getJsonBoolean(serverWork, "rejected");
            work.recurringParentId = getJsonLong(serverWork, "recurringParentId");
            work.rejectedTime = getJsonDate(serverWork, "rejectedOn");

            work.assignedTo = getJsonLong(serverWork, "assignTo");
            work.invitation = getJsonBoolean(serverWork, "invitation");
            work.invitationState = getJsonInt(serverWork, "invitationState");
            work.invitationAccepted = getJsonInt(serverWork, "invitationAccept");
            work.previousActionSpecId = getJsonLong(serverWork, "lastAction");
            work.nextActionSpecIds = getJsonString(serverWork, "nextAction");

            work.invitationEventTime = getJsonDate(serverWork, "invitationEventTime");
            // Turns an absent or null deleted flag into false instead of copying null. The helper
            // is called again for the value.
            if (getJsonBoolean(serverWork, "deleted") == null) {
                work.deleted = false;
            } else {
                work.deleted = getJsonBoolean(serverWork, "deleted");
            }
            work.rejectedBy = getJsonLong(serverWork, "rejectedBy");
            // The server sends its own form id, which is mapped to the local form row id before it
            // is kept. When the key is absent or null, a reused row keeps the rejectedFormId it
            // already had.
            if (!serverWork.isNull("rejectionFormId")) {
                work.rejectedFormId = formRepository.getIdByRemoteId(AppUtils.getJsonLong(serverWork, "rejectionFormId"));
            }

            work.workSharingEnabled = getJsonBoolean(serverWork, "workSharing");

            work.workSharingEmpIds = getJsonString(serverWork, "workSharingEmpIds");
            work.canRejectInvitation = getJsonBoolean(serverWork, "canRejectWorkInvitation");
            work.isSubTaskWork = getJsonBoolean(serverWork, "subTaskWork");
            work.subTaskParentWorkId = getJsonLong(serverWork, "subTaskParentWorkId");
            work.subTaskParentClientSideWorkId = getJsonLong(serverWork, "subTaskParentClientSideWorkId");
            work.workProcessSubTaskSpecId = getJsonLong(serverWork, "workProcessSubTaskSpecId");
            work.workFieldsUniqueKey = getJsonString(serverWork, "workFieldsUniqueKey");
            // Every merged work is marked as not online and as assigned. This matters in
            // isActionableByUserWithOptions, which rejects an uploaded work that is not assigned.
            work.isOnlineWork = false;
            work.isWorkAssigned = true;
            // A missing or null priority becomes 0, so the primitive field never takes a null from
            // getJsonInt.
            if (!serverWork.isNull("priority")) {
                work.unAssignedWorkPriorityOrder = getJsonInt(serverWork, "priority");
            } else {
                work.unAssignedWorkPriorityOrder = 0;
            }
            work.applicationNumber = getJsonLong(serverWork, "applicationNumber");
            work.currentRank = AppUtils.getJsonLong(serverWork, "currentRank");
            work.abmAuthority = AppUtils.getJsonLong(serverWork, "abmAuthority");
            work.currentRankUpdateCount  = AppUtils.getJsonInt(serverWork, "currentRankUpdateCount");
            work.visibilityType = getJsonInt(serverWork, "visibilityType");
            work.extensionPending = getJsonBoolean(serverWork, "extensionPending");
            work.statusLocked = getJsonBoolean(serverWork, "statusLocked");
            work.onHold = getJsonBoolean(serverWork, "onHold");
            work.holdRequested = getJsonBoolean(serverWork, "holdRequested");

            return work;

        } catch (Throwable thrown) {
            // Any failure, including the checked JSONException, is rethrown unchanged by
            // sneakyThrow instead of being wrapped. The throw statement lets the method end
            // without a return.
            throw sneakyThrow(thrown);
        }
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    /**
     * Boxed, so a missing server value or a NULL column stays null. setCurrentRankUpdateCount
     * takes an int, and getRevision and setRevision read and write this same field.
     */
    private Integer currentRankUpdateCount;
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setInvitationAccepted(Integer invitationAccepted) {
        this.invitationAccepted = invitationAccepted;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setInvitationEventTime(Date invitationEventTime) {
        this.invitationEventTime = invitationEventTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setInvitationState(Integer invitationState) {
        this.invitationState = invitationState;
    }

    public Long getParentLocalWorkId() {
        return parentLocalWorkId;
    }

    public void setInvitation(Boolean invitation) {
        this.invitation = invitation;
    }

    public Long getParentRemoteWorkId() {
        return parentRemoteWorkId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Long getRecurringParentId() {
        return recurringParentId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Boolean getRejected() {
        return rejected;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localId = localWorkId;
    }

    public Long getRejectedBy() {
        return rejectedBy;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public Long getRejectedFormId() {
        return rejectedFormId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getRejectedTime() {
        return rejectedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public void setNextActionSpecIds(String nextActionSpecIds) {
        this.nextActionSpecIds = nextActionSpecIds;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setOnlineWork(boolean onlineWork) {
        isOnlineWork = onlineWork;
    }

    public Long getSubTaskParentWorkId() {
        return subTaskParentWorkId;
    }

    public void setParentActionSpecId(Long parentActionSpecId) {
        this.parentActionSpecId = parentActionSpecId;
    }

    public Long getSubTaskParentClientSideWorkId() {
        return subTaskParentClientSideWorkId;
    }

    public void setParentLocalWorkId(Long parentLocalWorkId) {
        this.parentLocalWorkId = parentLocalWorkId;
    }

    public Boolean getSubTaskWork() {
        return isSubTaskWork;
    }

    public void setPreviousActionSpecId(Long previousActionSpecId) {
        this.previousActionSpecId = previousActionSpecId;
    }

    public Boolean getTemporary() {
        return temporary;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getTreeDirty() {
        return treeDirty;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public String getWorkSharingEmpIds() {
        return workSharingEmpIds;
    }

    public void setRejectedBy(Long rejectedBy) {
        this.rejectedBy = rejectedBy;
    }

    public Boolean getWorkSharingEnabled() {
        return workSharingEnabled;
    }

    public void setRejectedFormId(Long rejectedFormId) {
        this.rejectedFormId = rejectedFormId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    /**
     * Applies neither bypass: the spec is read through the cache, and the spec's
     * restrict-hierarchy flag decides who counts.
     */
    public boolean isActionableByUser(DatabaseWrapper db, Long workActionSpecId, Work work) {
        return isActionableByUserWithOptions(db, workActionSpecId, work, false, false);
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Decides whether the allowed employees may take a next action on the work. It returns false
     * at once for an unsaved, status-less, rejected or completed work, or for an uploaded work
     * that is not assigned. It then collects candidate actions and narrows them, and it returns
     * true at the first candidate that passes any of five grants. The status and rejection checks
     * read this object, while the assignment, sharing and invitation checks read the work
     * argument.
     */
    public boolean isActionableByUserWithOptions(DatabaseWrapper sharedDatabase, Long actionSpecId, Work work, boolean dontUseCache, boolean hierarchy) {
        if (localId == null) return false;

        // All DAOs and stores below are singletons obtained from the application context, not from
        // a caller-supplied one.
        Context c = EffortApplication.getInstance().getApplicationContext();

        WorkStatusDto workStatus = WorkStatusStore.getInstance(c).getByLocalWorkIdResolved(sharedDatabase, localId);
        // Without a status row nothing can be acted on. A rejected flag on this object also blocks
        // every action.
        if (workStatus == null || (rejected != null && rejected)) return false;
        if (workStatus.getCompleted() != null && workStatus.getCompleted())
            return false;
        // only assigned work or work that is not uploaded yet can be acted upon
        if (!work.isWorkAssigned && work.getRemoteId() != null)
            return false;

        WorkSharingMappingDao workSharingMappingDao = WorkSharingMappingDao.getInstance(c);
        SettingsStore settingsStore = SettingsStore.getInstance(c);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(c);
        WorksDao worksDao = WorksDao.getInstance(c);
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(c);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(c);
        WorkNextActionStore workNextActionStore = WorkNextActionStore.getInstance(c);
        FormRepository formRepository = FormRepository.getInstance(c);
        FieldsDao fieldsDao = FieldsDao.getInstance(c);
        // employeeUnderId is one string handed unchanged to the DAO queries as the set of allowed
        // employees. employeeId is the current user's own id.
        String ids = settingsStore.getStringFrom(sharedDatabase, "employeeUnderId");
        Long employeeId = settingsStore.getLongFrom(sharedDatabase, "employeeId");

        WorkActionInvitationDao workActionInvitationDao = WorkActionInvitationDao.getInstance(c);
        EmployeeDao employeeDao = EmployeeDao.getInstance(c);

        List<WorkActionSpec> nextActions;
        // A status with no action means the work is at the start of its process, so the candidates
        // are the spec's start-state actions. Otherwise they are the actions that may follow the
        // current one.
        if (workStatus.getActionSpecId() == null) {
            nextActions = workActionSpecDao.queryStartStateSpecs(sharedDatabase, workSpecId);
        } else {
            nextActions = workNextActionStore.getNextActionsOn(sharedDatabase, workStatus.getActionSpecId());
        }

        // No candidate means there is nothing to act on, so all grant checks are skipped.
        if (nextActions.isEmpty()) return false;

        List<WorkActionSpec> workActionSpecList;
        // A given actionSpecId skips the transition conditions and form rules. The check then
        // concerns only that action, even when it is not among nextActions.
        if(actionSpecId != null) {
            workActionSpecList = workActionSpecDao.queryActionSpecsById(sharedDatabase, actionSpecId);
        } else {
            workActionSpecList = filterActionableTasks(sharedDatabase, work, worksDao, filterRelevantTasks(sharedDatabase, c, formRepository, fieldsDao, workStatus, nextActions, work));
        }

        // Loaded once before the loop. With dontUseCache set to true the repository's cache is
        // bypassed.
        WorkSpec workSpec = workSpecRepository.getCachedWorkSpec(sharedDatabase, workSpecId, dontUseCache);

        // Candidates are tried in list order. The first one that passes any grant returns true, so
        // later candidates are not examined.
        for (WorkActionSpec filteredWorkActionSpec : workActionSpecList) {
            // Reset for each candidate. They live in instance fields, so this object holds the
            // last examined candidate's values after the call.
            enableWorkOwnerToPerformActions = false;
            allowAction = false;
            // When the work has an invitation for this action, the owner and creator grants stay
            // off. Only sharing, action-spec assignment and assigned-employee checks can then
            // grant access.
            if (!workActionInvitationDao.hasInvitationForWorkAndSpec(sharedDatabase, work.getLocalId(), filteredWorkActionSpec.getId())) {
                enableWorkOwnerToPerformActions = workSpec.getAllowingWorkOwnerToPerformActions();
                allowAction = workSpec.getAllowingWorkCreatorToPerformActions();
            }

            // A non-repeatable action is skipped when the store marks it as excluded for this
            // work. An action without the restriction is never skipped here.
            if (filteredWorkActionSpec.getRestrictActionRepetition() && workNextActionStore.isExcludedFromAction(filteredWorkActionSpec.getId(), work.getLocalId())) {
                continue;
            }

            // hierarchy set to true, or dontUseCache set to true, forces the full subordinate set.
            // Otherwise the spec's restrict flag decides. Example: hierarchy false, dontUseCache
            // false and the flag true restrict the check to the current employee alone.
            if (hierarchy) {
                useEmployeeId = false;
            } else {
                useEmployeeId = dontUseCache ? false : workSpec.getRestrictHierarchyToPerformActions();
            }

            // Concatenation turns the Long into text. An employeeId of 42 becomes "42", and a null
            // one becomes "null".
            String allowedEmpIds = useEmployeeId != null && useEmployeeId ? "" + employeeId : ids;
            // Grant one: the work is assigned to an allowed employee, and either owners may act by
            // the spec or this action has no per-action assignment.
            if ((enableWorkOwnerToPerformActions || !filteredWorkActionSpec.getActionAssignmentEnabled())
                    && worksDao.isAssignedToAny(sharedDatabase, work.getLocalId(), allowedEmpIds)) {
                return true;
            }

            // Grant two: the spec lets creators act and an allowed employee created the work.
            if (allowAction && worksDao.isCreatedByAny(sharedDatabase, work.getLocalId(), allowedEmpIds)) {
                return true;
            }

            // Grant three: the work is shared with an allowed employee. This does not depend on
            // the spec flags.
            if (workSharingMappingDao.isSharedWithEmployee(work, allowedEmpIds)) {
                return true;
            }

            // Grant four: the allowed employees, mapped to their employee row ids, are assigned
            // through this action spec, and that assignment is not deleted or rejected.
            if (worksDao.isAssignedByActionSpec(sharedDatabase, filteredWorkActionSpec.getId(), work, employeeDao.getRowIdsByEmpIds(allowedEmpIds))
                    && !workActionAssignmentDao.hasDeletedOrRejected(sharedDatabase, work.getLocalId(), filteredWorkActionSpec.getId())) {
                return true;
            }
            // Grant five: the action has assigned employees among the allowed ones.
            if (workActionAssignmentDao.hasAssignedEmployees(sharedDatabase, work.getLocalId(), filteredWorkActionSpec, allowedEmpIds))
                return true;
        }
        return false;
    }

    public void setSubTaskParentWorkId(Long subTaskParentWorkId) {
        this.subTaskParentWorkId = subTaskParentWorkId;
    }

    /**
     * Runs against DatabaseManager's getDatabase(), not the shared database that
     * isStatusCompleted() uses.
     */
    public boolean isActionableByCurrentUser(Long actionSpecId, Work clientWork) {
        return isActionableByUserWithOptions(DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getDatabase(), actionSpecId, clientWork, false, false);
    }

    public void setSubTaskParentClientSideWorkId(Long subTaskParentClientSideWorkId) {
        this.subTaskParentClientSideWorkId = subTaskParentClientSideWorkId;
    }

    /**
     * Same as isActionableByCurrentUser, but lets the caller set hierarchy. true widens the
     * allowed set to all subordinates whatever the spec says.
     */
    public boolean isActionableByCurrentUserOnline(Long actionSpecId, Work clientWork, boolean hierarchy) {
        return isActionableByUserWithOptions(DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getDatabase(), actionSpecId, clientWork, false, hierarchy);
    }

    public void setSubTaskWork(Boolean subTaskWork) {
        isSubTaskWork = subTaskWork;
    }

    /**
     * Uses the shared database from DatabaseManager, unlike the actionable checks' wrappers, which
     * use getDatabase().
     */
    public boolean isStatusCompleted() {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getSharedDatabase();
        return isStatusCompleted(sharedDatabase);
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    /**
     * Keeps, in input order, each action whose form rules pass for the work. An empty input list
     * gives an empty result, and nothing is added to it.
     */
    public List<WorkActionSpec> filterActionableTasks(DatabaseWrapper database, Work work, WorksDao worksDao, List<WorkActionSpec> workActionSpecList) {
        List<WorkActionSpec> filteredWorkActionSpecs = new ArrayList<>();
        for (WorkActionSpec workActionSpec : workActionSpecList) {
            if (worksDao.checkFormRules(database, workActionSpec, work)) {
                filteredWorkActionSpecs.add(workActionSpec);
            }
        }
        return filteredWorkActionSpecs;
    }

    /**
     * Returns true only when the work's status is present and marked completed; null values count
     * as false.
     */
    public boolean isStatusCompleted(DatabaseWrapper sharedDatabase) {
        // An unsaved work cannot have a status row, so it never counts as completed here.
        if (localId == null) return false;
        WorkStatusDto workStatus = WorkStatusStore.
                getInstance(EffortApplication.getInstance().getApplicationContext()).getByLocalWorkIdResolved(sharedDatabase, localId);
        return workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted() ? true : false;
    }

    public void setUnAssignedWorkPriorityOrder(int unAssignedWorkPriorityOrder) {
        this.unAssignedWorkPriorityOrder = unAssignedWorkPriorityOrder;
    }

    /**
     * Runs the form-rule filter against getDatabase() for callers that hold no database.
     */
    public List<WorkActionSpec> filterActionableTasksForCurrentUser(Work work, WorksDao worksDao, List<WorkActionSpec> workActionSpecList) {
        DatabaseWrapper db = DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getDatabase();
        return filterActionableTasks(db, work, worksDao, workActionSpecList);
    }

    public boolean isDeleted() {
        // Null counts as not deleted. getDeleted returns the raw, possibly null, value.
        return deleted == null ? false : deleted;
    }

    public void setWorkAssigned(boolean workAssigned) {
        isWorkAssigned = workAssigned;
    }

    /**
     * Runs the condition filter against getDatabase(). The context is also passed through, so the
     * condition and field-spec DAOs come from it.
     */
    public List<WorkActionSpec> filterTasksForCurrentUser(Context context, FormRepository formRepository, FieldsDao fieldsDao, WorkStatusDto workStatus, List<WorkActionSpec> nextActions, Work work) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        return filterRelevantTasks(db, context, formRepository, fieldsDao, workStatus, nextActions, work);
    }

    public boolean isFormRendered() {
        return formRendered;
    }

    public void setWorkDownloadedFromOnlineSearch(boolean workDownloadedFromOnlineSearch) {
        isWorkDownloadedFromOnlineSearch = workDownloadedFromOnlineSearch;
    }

    /**
     * Keeps each candidate next action whose transition conditions hold for the current field
     * values. Conditions are looked up only when the status has both an action and a form. With no
     * conditions found, the action is kept. The first condition's conjunction seeds the result: 0
     * starts false and ORs each test in, and any other value starts true and ANDs. Each later
     * condition uses its own conjunction. Example: two conditions with conjunction 1, the first
     * matching and the second not, give true && true && false, so the action is dropped.
     */
    public List<WorkActionSpec> filterRelevantTasks(DatabaseWrapper database, Context context,
                                                    FormRepository formRepository, FieldsDao fieldsDao,
                                                    WorkStatusDto workStatus, List<WorkActionSpec> nextActions, Work work) {

        List<WorkActionSpec> workActionSpecList = new ArrayList<>();
        for (WorkActionSpec nextAction : nextActions) {
            WorkNextActionSpecConditionDao workNextActionSpecConditionDao = WorkNextActionSpecConditionDao.getInstance(context);
            ArrayList<WorkNextActionSpecConditionsDto2> workNextActionSpecConditionsDto2s = new ArrayList<>();
            // A work without a status action or status form has no transition to condition, so
            // every candidate is kept.
            if (workStatus != null && workStatus.getActionSpecId() != null && workStatus.getLocalFormId() != null) {
                workNextActionSpecConditionsDto2s = workNextActionSpecConditionDao.findByActionAndNextSpecWith(database, workStatus.getActionSpecId(), nextAction.getId());
            }
            boolean overAllCondition = true;
            if (workNextActionSpecConditionsDto2s != null && workNextActionSpecConditionsDto2s.size() > 0) {
                // Seed of the fold. With conjunction 0 nothing is kept unless some test passes.
                // Any other value keeps the action unless some test fails.
                overAllCondition = workNextActionSpecConditionsDto2s.get(0).getFieldConjunction() == 0 ? false : true;
                for (int i = 0; i < workNextActionSpecConditionsDto2s.size(); i++) {
                    WorkNextActionSpecConditionsDto2 workNextActionSpecConditionsDto2 = workNextActionSpecConditionsDto2s.get(i);
                    FieldSpec fieldSpec;
                    // The spec of the status form, resolved again for each condition. The lookup
                    // uses the status's form, not the work's own.
                    long formSpecId = formRepository.getFormSpecIdById(database, workStatus.getLocalFormId());
                    // Only conditions of field type 1 are evaluated. Others leave the running
                    // result unchanged, so a list made only of such conditions with conjunction 0
                    // drops the action.
                    if (workNextActionSpecConditionsDto2.getFieldType() == 1) {
                        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                        // The target expression is resolved to a field spec of the status form's
                        // spec, and then to that form's stored value for it.
                        fieldSpec = fieldSpecDao.findBySelectorIn(database, formSpecId, workNextActionSpecConditionsDto2.getTargetFieldExpression());
                        FormField formField = null;
                        if (fieldSpec != null) {
                            formField = fieldsDao.findFieldMatchingType(database, workStatus.getLocalFormId(), fieldSpec.getFieldSpecId());
                        }
                        // a condition on a work field is checked against the work's own form
                        if(workNextActionSpecConditionsDto2.getWorkOrActionField() != null && workNextActionSpecConditionsDto2.getWorkOrActionField() == 1) {
                            // Cleared first so that a work field missing from the work's form
                            // counts as absent, instead of keeping the value found on the status
                            // form.
                            formField = null;
                            fieldSpec = fieldSpecDao.findBySelectorIn(database, formRepository.getFormSpecIdById(database, work.getLocalFormId()), workNextActionSpecConditionsDto2.getTargetFieldExpression());
                            if (fieldSpec != null) {
                                formField = fieldsDao.findFieldMatchingType(database, work.getLocalFormId(), fieldSpec.getFieldSpecId());
                            }
                        }

                        // compareFieldValues receives both the extra and remote values of the
                        // field and the type of the spec that located it.
                        if (formField != null) {
                            boolean canIncludeNextAction = AppUtils.compareFieldValues(database, formField.getExtraValue(), formField.getRemoteValue(), fieldSpec.getFieldType(), workNextActionSpecConditionsDto2);
                            if (workNextActionSpecConditionsDto2.getFieldConjunction() == 0) {
                                overAllCondition = overAllCondition || canIncludeNextAction;
                            } else {
                                overAllCondition = overAllCondition && canIncludeNextAction;
                            }
                        } else if (workNextActionSpecConditionsDto2.getFieldConjunction() == 1) {
                            // A missing field fails an AND condition outright. Under OR it adds
                            // nothing and leaves the result as it was.
                            overAllCondition = false;
                        }
                    }
                }
                // The fold's final value decides. Example: conjunction 0 with one of three tests
                // passing gives false || ... || true, so the action is kept.
                if (overAllCondition) {
                    workActionSpecList.add(nextAction);
                }
            } else {
                // With no conditions the action is kept without further checks.
                workActionSpecList.add(nextAction);
            }
        }
        return workActionSpecList;
    }

    public boolean isOnlineWork() {
        return isOnlineWork;
    }

    public void setWorkFieldsUniqueKey(String workFieldsUniqueKey) {
        this.workFieldsUniqueKey = workFieldsUniqueKey;
    }

    public Long getAbmAuthority() {
        return abmAuthority;
    }

    public boolean isRejected() {
        return rejected == null ? false : rejected;
    }

    public void setWorkProcessSubTaskSpecId(Long workProcessSubTaskSpecId) {
        this.workProcessSubTaskSpecId = workProcessSubTaskSpecId;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    public boolean isWorkAssigned() {
        return isWorkAssigned;
    }

    public void setWorkSharingEmpIds(String workSharingEmpIds) {
        this.workSharingEmpIds = workSharingEmpIds;
    }

    public Long getApplicationNumber() {
        return applicationNumber;
    }

    public boolean isWorkDownloadedFromOnlineSearch() {
        return isWorkDownloadedFromOnlineSearch;
    }

    public void setWorkSharingEnabled(Boolean workSharingEnabled) {
        this.workSharingEnabled = workSharingEnabled;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getAssignedTo() {
        return assignedTo;
    }

    /**
     * Broader than isActionableByUserWithOptions: it ignores status, completion, rejection and
     * transition conditions. It asks whether any action of the work's spec is open to the allowed
     * employees. A status history modified by someone in employeeUnderId grants access first, but
     * only when the spec has assignable actions. This object supplies workSpecId and localId, and
     * the work argument supplies the rows that are checked.
     */
    public boolean canActOnWork(DatabaseWrapper sharedDatabase, Work work, boolean dontUseCache, boolean hierarchy) {
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(EffortApplication.getInstance().getApplicationContext());
        if (localId == null) return false;
        Context c = EffortApplication.getInstance().getApplicationContext();
        WorkSharingMappingDao workSharingMappingDao = WorkSharingMappingDao.getInstance(c);
        SettingsStore settingsStore = SettingsStore.getInstance(c);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(c);
        WorksDao worksDao = WorksDao.getInstance(c);
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(c);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(c);
        EmployeeDao employeeDao = EmployeeDao.getInstance(c);
        String ids = settingsStore.getStringFrom(sharedDatabase, "employeeUnderId");

        // The history shortcut is tried only for specs that have assignable actions. Otherwise it
        // falls through to the per-action grants.
        if (workActionSpecDao.hasAssignableActions(sharedDatabase, this.workSpecId, false)) {
            boolean isActive = workStatusHistoryDao.hasHistoriesModifiedBy(work.getLocalId(), ids);
            if (isActive) return true;
        }

        WorkActionInvitationDao workActionInvitationDao = WorkActionInvitationDao.getInstance(c);
        // Every action spec of the work's spec is a candidate, not only those reachable from the
        // current status, and form rules are not applied.
        List<WorkActionSpec> workActionSpecList = workActionSpecDao.queryActionSpecs(sharedDatabase, work.getWorkSpecId());

        if (workActionSpecList.isEmpty()) return false;

        WorkSpec workSpec = workSpecRepository.getCachedWorkSpec(sharedDatabase, workSpecId, dontUseCache);
        // The same allowed-set rule as in isActionableByUserWithOptions. The call also leaves its
        // decision in useEmployeeId.
        String allowedEmpIds = getEmployeeIdentifier(c, sharedDatabase, dontUseCache, hierarchy);

        for (WorkActionSpec workActionSpec : workActionSpecList) {
            // The chained assignment resets both scratch flags to false for each action before the
            // invitation check sets them.
            enableWorkOwnerToPerformActions = allowAction = false;
            if (!workActionInvitationDao.hasInvitationForWorkAndSpec(sharedDatabase, work.getLocalId(), workActionSpec.getId())) {
                enableWorkOwnerToPerformActions = workSpec.getAllowingWorkOwnerToPerformActions();
                allowAction = workSpec.getAllowingWorkCreatorToPerformActions();
            }
            if ((enableWorkOwnerToPerformActions || !workActionSpec.getActionAssignmentEnabled())
                    && worksDao.isAssignedToAny(sharedDatabase, work.getLocalId(), allowedEmpIds)) {
                return true;
            }

            // Creation by anyone in the full employeeUnderId set grants access here. This check
            // reads neither allowAction nor allowedEmpIds.
            if (worksDao.isCreatedByAny(sharedDatabase, work.getLocalId(), ids)) {
                return true;
            }
            if(workSharingMappingDao.isSharedWithEmployee(work, allowedEmpIds)) {
                return true;
            }

            if (worksDao.isAssignedByActionSpec(sharedDatabase, workActionSpec.getId(), work,
                    employeeDao.getRowIdsByEmpIds(allowedEmpIds))
                    && !workActionAssignmentDao.hasDeletedOrRejected(sharedDatabase, work.getLocalId(), workActionSpec.getId())) {
                return true;
            }
            if (workActionAssignmentDao.hasAssignedEmployees(sharedDatabase, work.getLocalId(), workActionSpec, allowedEmpIds))
                return true;
        }
        return false;
    }

    public void setCurrentRankUpdateCount(int currentRankUpdateCount) {
        this.currentRankUpdateCount = currentRankUpdateCount;
    }

    /**
     * Declared Boolean, but it never returns null: a null field reads as false.
     */
    public Boolean isCached() {
        return cached == null ? false : cached;
    }

    private Long rejectedBy;
    private Long rejectedFormId;

    private Long currentRank;

    private Long abmAuthority;

    private Boolean workSharingEnabled;
    /**
     * Scratch flags written during a check by isActionableByUserWithOptions, canActOnWork and
     * getEmployeeIdentifier. toContentValues and toJson do not write them.
     */
    private Boolean enableWorkOwnerToPerformActions;
    private Boolean allowAction;
    private Boolean useEmployeeId;
    private Boolean smartAllocationForWorkAction;

    /**
     * The server's nextAction value, kept and stored as the text it arrived as.
     */
    private String nextActionSpecIds;

    private String workSharingEmpIds;

    private Long androidEventId;

    private String workFieldsUniqueKey;
    private Boolean canRejectInvitation;

    private Boolean isSubTaskWork;

    private Long subTaskParentWorkId;
    private Long subTaskParentClientSideWorkId;
    private Long workProcessSubTaskSpecId;

    /**
     * Stored flags that loadFromCursor reads and toContentValues writes. The permission checks in
     * this class compute their answers anew and do not set these fields.
     */
    private boolean isActionable;
    private boolean isOnlineWork;

    private boolean isWorkDownloadedFromOnlineSearch;
    private Long applicationNumber;
    private boolean isActionableToSubOrdinates;
    private boolean isWorkRelevant;
    private boolean isWorkRelevantToSubordinates;

    /**
     * 0 when the server sends no priority or the column is NULL. toJson sends it in every payload,
     * since an int is never absent.
     */
    private int unAssignedWorkPriorityOrder;

    private boolean isWorkAssigned;

    public Long getCreatedBy() {
        return createdBy;
    }

    public boolean isWorkSharingEnabled() {
        return workSharingEnabled != null ? workSharingEnabled : false;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * Writes each persisted field into values under its column name, creating the map when it is
     * null, and returns it. remoteFormId and parentRemoteWorkId are not written; loadFromCursor
     * derives them from the local ids instead. Some column names differ from the field names:
     * invitationAccepted goes to accepted, currentRank to current_role, and workFieldsUniqueKey to
     * work_fields_unique_configuration_id. formRendered, completed, draft and name are not
     * written.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "parent_local_work_id", parentLocalWorkId);
        AppUtils.putLong(values, "parent_action_id", parentActionSpecId);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putDate(values, "local_modified_time", localModifiedTime);
        AppUtils.putDate(values, "local_created_time", localCreationTime);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "read", read);
        AppUtils.putBoolean(values, "cached", cached);
        AppUtils.putBoolean(values, "tree_dirty", treeDirty);
        AppUtils.putBoolean(values, "favorite", favorite);
        AppUtils.putBoolean(values, "rejected", rejected);
        AppUtils.putLong(values, "recurring_parent_id", recurringParentId);
        AppUtils.putDate(values, "rejected_time", rejectedTime);
        AppUtils.putLong(values, "assigned_to", assignedTo);
        AppUtils.putBoolean(values, "is_invitation", invitation);
        AppUtils.putInt(values, "invitation_state", invitationState);
        AppUtils.putInt(values, "accepted", invitationAccepted);
        AppUtils.putLong(values, "previous_action_spec_id", previousActionSpecId);
        AppUtils.putString(values, "next_action_spec_ids", nextActionSpecIds);
        AppUtils.putLong(values, "android_event_id", androidEventId);
        AppUtils.putDate(values, "invitation_event_time", invitationEventTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putLong(values, "rejected_by", rejectedBy);
        AppUtils.putLong(values, "rejected_form_id", rejectedFormId);
        AppUtils.putBoolean(values, "work_sharing", workSharingEnabled);
        AppUtils.putString(values, "work_sharing_emp_ids", workSharingEmpIds);
        AppUtils.putBoolean(values, "can_reject_invitation", canRejectInvitation);
        AppUtils.putBoolean(values, "is_sub_task_work", isSubTaskWork);
        AppUtils.putLong(values, "sub_task_parent_work_id", subTaskParentWorkId);
        AppUtils.putLong(values, "sub_task_parent_work_local_id", subTaskParentClientSideWorkId);
        AppUtils.putLong(values, "work_process_sub_task_spec_id", workProcessSubTaskSpecId);
        AppUtils.putString(values, "work_fields_unique_configuration_id", workFieldsUniqueKey);
        AppUtils.putBoolean(values, "is_actionable", isActionable);
        AppUtils.putBoolean(values, "is_online_work", isOnlineWork);
        AppUtils.putBoolean(values, "is_work_downloaded_from_online_search", isWorkDownloadedFromOnlineSearch);
        AppUtils.putBoolean(values, "is_assigned_work", isWorkAssigned);
        AppUtils.putInt(values, "un_assigned_work_priority_order", unAssignedWorkPriorityOrder);
        AppUtils.putLong(values, "application_number", applicationNumber);
        AppUtils.putLong(values, "current_role", currentRank);
        AppUtils.putLong(values, "abm_authority", abmAuthority);
        AppUtils.putInt(values, "current_rank_updated_count", currentRankUpdateCount);
        AppUtils.putBoolean(values, "is_actionable_to_subordinates", isActionableToSubOrdinates);
        AppUtils.putBoolean(values, "is_work_relevant", isWorkRelevant);
        AppUtils.putBoolean(values, "is_work_relevant_to_subordinates", isWorkRelevantToSubordinates);
        AppUtils.putInt(values, "visibility_type", visibilityType);
        AppUtils.putBoolean(values, "extension_pending", extensionPending);
        AppUtils.putBoolean(values, "status_locked", statusLocked);
        AppUtils.putBoolean(values, "on_hold", onHold);
        AppUtils.putBoolean(values, "hold_requested", holdRequested);
        AppUtils.putString(values, "local_media_path", localMediaPath);
        return values;
    }

    /**
     * Reads columns 0 to 54 by fixed position, so the projection must list the work columns in
     * that order. Positions 17, 42 and 43 are not read. Columns after 54 are found by name. Flags
     * are parsed from text with Boolean.parseBoolean, so only text equal to true, ignoring case,
     * reads as true. The remote form and parent ids are looked up through the repositories rather
     * than read from the row.
     */
    public void loadFromCursor(Cursor cursor, Context context, DatabaseWrapper sharedDatabase) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);

        localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        FormRepository formRepository = FormRepository.getInstance(context);
        // With a shared database the lookup runs on it. Without one, the overload that takes no
        // database is used. A null local id leaves remoteFormId as it was.
        if(sharedDatabase != null  && localFormId != null) {
            remoteFormId = formRepository.getRemoteIdInDb(localFormId, sharedDatabase);
        } else if(sharedDatabase == null && localFormId != null) {
            remoteFormId = formRepository.getRemoteId(localFormId);
        }

        parentLocalWorkId = cursor.isNull(4) ? null : cursor.getLong(4);
        WorksDao worksDao = WorksDao.getInstance(context);
        if(sharedDatabase != null  && parentLocalWorkId != null) {
            parentRemoteWorkId = worksDao.getRemoteId(sharedDatabase, parentLocalWorkId);
        } else if(sharedDatabase == null && parentLocalWorkId != null) {
            parentRemoteWorkId = worksDao.getRemoteIdById(parentLocalWorkId);
        }

        parentActionSpecId = cursor.isNull(5) ? null : cursor.getLong(5);
        createdBy = cursor.isNull(6) ? null : cursor.getLong(6);
        modifiedBy = cursor.isNull(7) ? null : cursor.getLong(7);
        createdTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        modifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        // Position 11 holds the local modified time and position 10 the local creation time, the
        // reverse of the field declaration order.
        localModifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        localCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        temporary = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        treeDirty = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        read = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
        cached = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        // A NULL favorite, rejected or invitation column reads as false, while the other nullable
        // flags stay null.
        favorite = cursor.isNull(18) ? false : Boolean.parseBoolean(cursor.getString(18));

        rejected = cursor.isNull(20) ? false : Boolean.parseBoolean(cursor.getString(20));
        rejectedTime = cursor.isNull(21) ? null : DateUtils2.parseDate(cursor.getString(21));
        recurringParentId = cursor.isNull(19) ? null : cursor.getLong(19);

        assignedTo = cursor.isNull(22) ? null : cursor.getLong(22);
        invitation = cursor.isNull(23) ? false : Boolean.parseBoolean(cursor.getString(23));
        invitationState = cursor.isNull(24) ? null : cursor.getInt(24);
        invitationAccepted = cursor.isNull(25) ? null : cursor.getInt(25);

        previousActionSpecId = cursor.isNull(26) ? null : cursor.getLong(26);
        nextActionSpecIds = cursor.getString(27);

        androidEventId = cursor.isNull(28) ? null : cursor.getLong(28);
        invitationEventTime = cursor.isNull(29) ? null : DateUtils2.parseDate(cursor.getString(29));

        deleted = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        rejectedBy = cursor.isNull(31) ? null : cursor.getLong(31);
        rejectedFormId = cursor.isNull(32) ? null : cursor.getLong(32);

        workSharingEnabled = cursor.isNull(33) ? null : Boolean.parseBoolean(cursor.getString(33));
        workSharingEmpIds = cursor.isNull(34) ? null : cursor.getString(34);

        canRejectInvitation = cursor.isNull(35) ? null : Boolean.parseBoolean(cursor.getString(35));
        isSubTaskWork = cursor.isNull(36) ? null : Boolean.parseBoolean(cursor.getString(36));

        subTaskParentWorkId = cursor.isNull(37) ? null : cursor.getLong(37);
        subTaskParentClientSideWorkId = cursor.isNull(38) ? null : cursor.getLong(38);
        workProcessSubTaskSpecId = cursor.isNull(39) ? null : cursor.getLong(39);
        workFieldsUniqueKey = cursor.getString(40);

        isActionable = cursor.isNull(41) ? false : Boolean.parseBoolean(cursor.getString(41));
        isActionableToSubOrdinates = cursor.isNull(44) ? false : Boolean.parseBoolean(cursor.getString(44));
        isWorkRelevant = cursor.isNull(45) ? false : Boolean.parseBoolean(cursor.getString(45));
        isWorkRelevantToSubordinates = cursor.isNull(46) ? false : Boolean.parseBoolean(cursor.getString(46));

        isOnlineWork = cursor.isNull(47) ? false : Boolean.parseBoolean(cursor.getString(47));
        isWorkDownloadedFromOnlineSearch = cursor.isNull(48) ? false : Boolean.parseBoolean(cursor.getString(48));
        isWorkAssigned = cursor.isNull(49) ? false : Boolean.parseBoolean(cursor.getString(49));
        // A NULL column gives 0, matching fromJson's default for a missing priority.
        unAssignedWorkPriorityOrder = cursor.isNull(50) ? 0 : cursor.getInt(50);
        applicationNumber = cursor.isNull(51) ? null : cursor.getLong(51);

        currentRank = cursor.isNull(52) ? null : cursor.getLong(52);
        abmAuthority = cursor.isNull(53) ? null : cursor.getLong(53);

        currentRankUpdateCount = cursor.isNull(54) ? null : cursor.getInt(54);

        // Read by name, so that both "SELECT *" and the ALL_COLUMNS projection find them.
        int column = cursor.getColumnIndex("visibility_type");
        // getColumnIndex returns -1 for a column the projection lacks. The field is then left null
        // instead of the read failing.
        visibilityType = column < 0 || cursor.isNull(column) ? null : cursor.getInt(column);
        column = cursor.getColumnIndex("extension_pending");
        extensionPending = column < 0 || cursor.isNull(column) ? null : Boolean.parseBoolean(cursor.getString(column));
        column = cursor.getColumnIndex("status_locked");
        statusLocked = column < 0 || cursor.isNull(column) ? null : Boolean.parseBoolean(cursor.getString(column));
        column = cursor.getColumnIndex("on_hold");
        onHold = column < 0 || cursor.isNull(column) ? null : Boolean.parseBoolean(cursor.getString(column));
        column = cursor.getColumnIndex("hold_requested");
        holdRequested = column < 0 || cursor.isNull(column) ? null : Boolean.parseBoolean(cursor.getString(column));
        column = cursor.getColumnIndex("local_media_path");
        localMediaPath = column < 0 ? null : cursor.getString(column);
    }

    public Long getCurrentRank() {
        return currentRank;
    }

    public Integer getCurrentRankUpdateCount() {
        return currentRankUpdateCount;
    }

    public void setActionable(boolean actionable) {
        isActionable = actionable;
    }

    public Boolean getActionable() {
        return isActionable;
    }

    public boolean isWorkRelevant() {
        return isWorkRelevant;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setAndroidEventId(Long androidEventId) {
        this.androidEventId = androidEventId;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setApplicationNumber(Long applicationNumber) {
        this.applicationNumber = applicationNumber;
    }

    /**
     * Returns the employee-id string that the grant checks use. It is the current employee's own
     * id when the spec restricts actions to that employee, and the employeeUnderId set otherwise.
     * skipHierarchy or skipCache set to true forces the full set. The spec is loaded in every
     * case, and the decision is also left in useEmployeeId. Example: skipHierarchy false,
     * skipCache false, the spec flag true and employeeId 7 give "7".
     */
    public String getEmployeeIdentifier(Context context, DatabaseWrapper sharedDatabase, boolean skipCache, boolean skipHierarchy) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
        Long employeeId = settingsStore.getLongFrom(sharedDatabase, "employeeId");
        String ids = settingsStore.getStringFrom(sharedDatabase, "employeeUnderId");
        WorkSpec workSpec = workSpecRepository.getCachedWorkSpec(sharedDatabase, workSpecId, skipCache);

        if (skipHierarchy) {
            useEmployeeId = false;
        } else {
            useEmployeeId = skipCache ? false : workSpec.getRestrictHierarchyToPerformActions();
        }

        return useEmployeeId != null && useEmployeeId ? "" + employeeId : ids;
    }

    public void setAssignedTo(Long assignedTo) {
        this.assignedTo = assignedTo;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public Long getLocalWorkId() {
        return localId;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getInvitationAccepted() {
        return invitationAccepted;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Integer getInvitationState() {
        return invitationState;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean isInvitation() {
        return invitation == null ? false : invitation;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Builds the upload payload. The server id is used when known, else the local id under a
     * client key, and the same holds for the form and the parent work. The device's own times go
     * under createdTime and modifiedTime. A work with a local parent that is not a sub-task gets
     * null, and so does any JSONException. abmAuthority, visibilityType, extensionPending and
     * statusLocked are not sent.
     */
    public JSONObject toJson(Context context) {

        JSONObject workJson = new JSONObject();
        FormRepository formRepository =  FormRepository.getInstance(context);
        LocationsDao locationDao =  LocationsDao.getInstance(context);
        try {
            // Exactly one of workId and clientWorkId is sent, so the server can tell an update
            // from a work created on the device.
            if (remoteId == null) {
                workJson.put("clientWorkId", localId);
            } else {
                workJson.put("workId", remoteId);
            }

            // The latest location stored for this work under purpose code 80 is attached as
            // locationObj when one exists. It is fetched before the parent check below.
            LocationRecord locationRecord = locationDao.getLatestPurpose80(localId);
            if (locationRecord != null) {
                workJson.put("locationObj", locationRecord.toJson(context, 80, null));
            }

            WorksDao worksDao = WorksDao.getInstance(context);
            // A child work with a local parent yields null and no payload. Sub-tasks are still
            // built.
            if (worksDao.hasLocalParent(localId) && !worksDao.isSubTask(localId)) {
                return null;
            }

            if (remoteFormId != null) {
                workJson.put("formId", remoteFormId);
            } else {
                putJsonLong(workJson, "clientFormId", localFormId);
            }

            putJsonLong(workJson, "workSpecId", workSpecId);
            if (parentRemoteWorkId != null) {
                workJson.put("parentWorkId", parentRemoteWorkId);
            } else {
                putJsonLong(workJson, "clientParentWorkId", parentLocalWorkId);
            }

            // Sent with put instead of putJsonLong. With org.json, putting a null value removes
            // the key, so a null parentActionSpecId simply leaves it out.
            workJson.put("parentWorkActionSpecId", parentActionSpecId);
            putJsonDate(workJson, "createdTime", localCreationTime);
            putJsonDate(workJson, "modifiedTime", localModifiedTime);
            putJsonBoolean(workJson, "rejected", rejected);
            putJsonDate(workJson, "rejectedOn", rejectedTime);
            putJsonLong(workJson, "assignTo", assignedTo);
            putJsonBoolean(workJson, "invitation", invitation);
            putJsonInt(workJson, "invitationState", invitationState);
            putJsonInt(workJson, "invitationAccept", invitationAccepted);
            putJsonDate(workJson,"invitationEventTime",invitationEventTime);

            putJsonLong(workJson, "rejectedBy",  rejectedBy);
            // Only a positive local id is mapped to the server's form id and sent. A null or
            // non-positive one omits the key.
            if (rejectedFormId != null && rejectedFormId > 0) {
                putJsonLong(workJson, "rejectionFormId",  formRepository.getRemoteId(rejectedFormId));
            }
            putJsonBoolean(workJson, "workSharing", workSharingEnabled);
            putJsonString(workJson, "workSharingEmpIds", workSharingEmpIds);

            putJsonBoolean(workJson, "subTaskWork", isSubTaskWork);
            putJsonLong(workJson, "subTaskParentWorkId", subTaskParentWorkId);
            putJsonLong(workJson, "subTaskParentClientSideWorkId", subTaskParentClientSideWorkId);
            putJsonLong(workJson, "workProcessSubTaskSpecId", workProcessSubTaskSpecId);
            putJsonString(workJson, "workFieldsUniqueKey", workFieldsUniqueKey);
            putJsonBoolean(workJson, "deleted", deleted);
            // Always present, as 0 when no priority was ever set.
            putJsonInt(workJson, "priority", unAssignedWorkPriorityOrder);

            putJsonLong(workJson, "applicationNumber", applicationNumber);
            putJsonLong(workJson, "currentRank", currentRank);
            putJsonInt(workJson, "currentRankUpdateCount", currentRankUpdateCount);
            putJsonBoolean(workJson, "onHold", onHold);
            putJsonBoolean(workJson, "holdRequested", holdRequested);

            return workJson;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setFormRendered(boolean formRendered) {
        this.formRendered = formRendered;
    }

    /**
     * Lists the identity, sync, invitation, sub-task and flag fields, including the scratch flag
     * enableWorkOwnerToPerformActions. It leaves out subTaskParentClientSideWorkId and the fields
     * declared from visibilityType on, such as onHold and localMediaPath.
     */
    @Override
    public String toString() {
        return "Work{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", parentLocalWorkId=" + parentLocalWorkId +
                ", parentRemoteWorkId=" + parentRemoteWorkId +
                ", parentActionSpecId=" + parentActionSpecId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", localCreationTime=" + localCreationTime +
                ", localModifiedTime=" + localModifiedTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", treeDirty=" + treeDirty +
                ", read=" + read +
                ", cached=" + cached +
                ", formRendered=" + formRendered +
                ", favorite=" + favorite +
                ", rejected=" + rejected +
                ", rejectedTime=" + rejectedTime +
                ", recurringParentId=" + recurringParentId +
                ", assignedTo=" + assignedTo +
                ", isInvitation=" + invitation +
                ", invitationState=" + invitationState +
                ", invitationAccepted=" + invitationAccepted +
                ", previousActionSpecId=" + previousActionSpecId +
                ", nextActionSpecIds='" + nextActionSpecIds + '\'' +
                ", androidEventId=" + androidEventId +
                ", invitationEventTime=" + invitationEventTime +
                ", deleted=" + deleted +
                ", rejectedBy=" + rejectedBy +
                ", rejectedFormId=" + rejectedFormId +
                ", workSharingEnabled=" + workSharingEnabled +
                ", enableWorkOwnerToPerformActions=" + enableWorkOwnerToPerformActions +
                ", smartAllocationForWorkAction=" + smartAllocationForWorkAction +
                ", workSharingEmpIds='" + workSharingEmpIds + '\'' +
                ", canRejectInvitation=" + canRejectInvitation +
                ", isSubTaskWork=" + isSubTaskWork +
                ", subTaskParentWorkId=" + subTaskParentWorkId +
                ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
                ", workFieldsUniqueConfigurationId=" + workFieldsUniqueKey +
                ", isActionable=" + isActionable +
                ", isOnlineWork=" + isOnlineWork +
                ", isWorkDownloadedFromOnlineSearch=" + isWorkDownloadedFromOnlineSearch +
                ", isWorkAssigned=" + isWorkAssigned +
                ", unAssignedWorkPriorityOrder=" + unAssignedWorkPriorityOrder +
                ", applicationNumber=" + applicationNumber +
                ", currentRank=" + currentRank +
                ", abmAuthority=" + abmAuthority +
                ", currentRankUpdateCount=" + currentRankUpdateCount +
                ", isActionableToSubOrdinates=" + isActionableToSubOrdinates +
                ", isWorkRelevant=" + isWorkRelevant +
                ", isWorkRelevantToSubordinates=" + isWorkRelevantToSubordinates +
                '}';
    }

    /**
     * Uses getDatabase(), no cache bypass and no hierarchy override.
     */
    public boolean canActOnWorkFor(Long workActionSpecId, Work work) {
        return canActOnWorkChain(DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getDatabase(), workActionSpecId, work, false, false);
    }

    public boolean canActOnWorkWith(Long workActionSpecId, Work work, boolean hierarchy) {
        return canActOnWorkChain(DatabaseManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getDatabase(), workActionSpecId, work, false, hierarchy);
    }

    public Boolean getCanRejectInvitation() {
        return canRejectInvitation;
    }

    /**
     * Widens canActOnWork across sub-task links. It tries the work itself first. When
     * hasSubTaskRemote holds for the work's remote id, it tries the parent found by
     * subTaskParentWorkId and the client id; otherwise it tries each child found by remote parent
     * until one passes. A passing relative grants access only if subTaskParentWorkId names a
     * stored work or sub-task specs exist for it. Sub-task permission on the form for the allowed
     * employees grants access regardless.
     */
    public boolean canActOnWorkChain(DatabaseWrapper sharedDatabase, Long workActionSpecId, Work work, boolean dontUseCache, boolean hierarchy) {
        if (localId == null) return false;
        Context c = EffortApplication.getInstance().getApplicationContext();
        WorksDao worksDao = WorksDao.getInstance(c);

        // The direct check runs first, so the sub-task lookups below happen only when the work
        // itself grants nothing.
        if (canActOnWork(sharedDatabase, work, dontUseCache, hierarchy)) {
            return true;
        }
        boolean canActOnSubTasks = false;
        if (worksDao.hasSubTaskRemote(sharedDatabase, work.remoteId)) {
            // From here on, work names the parent, so the checks below read the parent's fields,
            // not those of the work first passed in.
            work = worksDao.findWork(sharedDatabase, work.subTaskParentWorkId, work.subTaskParentClientSideWorkId);
            // A parent that is not stored ends the check with false, so the form-permission check
            // below is not reached.
            if (work == null) return false;
            canActOnSubTasks = canActOnWork(sharedDatabase, work, dontUseCache, hierarchy);

        } else {
            // A null or empty child list leaves canActOnSubTasks false. The loop stops at the
            // first child that passes.
            List<Work> childWorks = worksDao.getSubTasksByRemoteParent(work.remoteId, sharedDatabase);
            if (childWorks != null) {
                for (Work workNode : childWorks) {
                    canActOnSubTasks = canActOnWork(sharedDatabase, workNode, dontUseCache, hierarchy);
                    if (canActOnSubTasks) break;
                }
            }
        }

        // Example: a child whose subTaskParentWorkId names a stored work, with a relative that
        // passed, returns true here without the permission checks.
        Long remoteParentId = work.getSubTaskParentWorkId();
        if (remoteParentId != null && worksDao.existsRemoteId(sharedDatabase, remoteParentId) && canActOnSubTasks)
            return true;
        // The same allowed-set rule as canActOnWork, evaluated again for the permission lookup.
        String ids = getEmployeeIdentifier(c, sharedDatabase, dontUseCache, hierarchy);
        return worksDao.hasSubTaskPermission(sharedDatabase, work.getLocalFormId(),ids)
                || (worksDao.hasSubTaskSpecs(sharedDatabase, work.getRemoteId(), work.getLocalWorkId()) && canActOnSubTasks);
    }

    private Long previousActionSpecId;

    /**
     * T is inferred as an unchecked type and the cast is erased at run time, so the original
     * Throwable is thrown without wrapping or a throws clause. The RuntimeException return type
     * exists only so callers can write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Same as loadFromCursor, with the same column-position rules.
     */
    public void load(Cursor cursor, Context context, DatabaseWrapper sharedDatabase) {
        loadFromCursor(cursor, context, sharedDatabase);
    }

    /**
     * getId, getWorkId and getLocalWorkId all return localId, and setId and setLocalWorkId set it.
     */
    public Long getId() {
        return localId;
    }

    public Long getWorkId() {
        return localId;
    }

    public void setId(Long localId) {
        this.localId = localId;
    }

    /**
     * Both getFormId and getFormLocalId return the local form id, not the server's.
     */
    public Long getFormId() {
        return localFormId;
    }

    public Long getFormLocalId() {
        return localFormId;
    }

    public void setFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Date getLocalCreatedTime() {
        return localCreationTime;
    }

    public void setLocalCreatedTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Boolean getOnlineWork() {
        return isOnlineWork;
    }

    /**
     * Another name for isWorkDownloadedFromOnlineSearch, which differs from isOnlineWork.
     */
    public boolean isOnlineSearchWork() {
        return isWorkDownloadedFromOnlineSearch;
    }

    public boolean isFavorite() {
        return favorite != null && favorite;
    }

    /**
     * The database argument is ignored; the answer comes from the in-memory favorite flag.
     */
    public boolean isFavorite(DatabaseWrapper database) {
        return isFavorite();
    }

    /**
     * True when the work's status row marks it completed; a completed flag set on this object
     * (as on a copy that has no status row yet) is taken first.
     */
    public boolean isCompleted() {
        // setCompleted(false) also overrides a completed status row. Only a null value falls
        // through to the stored status, which is read from the shared database.
        if (completed != null) {
            return completed;
        }
        return isStatusCompleted();
    }

    public Long getSubTaskParentLocalId() {
        return subTaskParentClientSideWorkId;
    }

    public Long getSubTaskParentRemoteId() {
        return subTaskParentWorkId;
    }

    public void setSubTaskParentRemoteId(Long subTaskParentWorkId) {
        this.subTaskParentWorkId = subTaskParentWorkId;
    }

    /**
     * getAssignTo, getAssignedEmpId, getAssigneeId and getOwnerId all return assignedTo.
     */
    public Long getAssignTo() {
        return assignedTo;
    }

    public Long getAssignedEmpId() {
        return assignedTo;
    }

    public Long getAssigneeId() {
        return assignedTo;
    }

    public Long getOwnerId() {
        return assignedTo;
    }

    /**
     * The raw, possibly null, value. isInvitation turns null into false.
     */
    public Boolean getInvitation() {
        return invitation;
    }

    public Date getInvitationDate() {
        return invitationEventTime;
    }

    public void setInvitationActedOn(Date invitationEventTime) {
        this.invitationEventTime = invitationEventTime;
    }

    public Boolean getRejectAllowed() {
        return canRejectInvitation;
    }

    public Boolean getWorkSharing() {
        return workSharingEnabled;
    }

    /**
     * Another name for setWorkAssigned.
     */
    public void setAssigned(boolean assigned) {
        setWorkAssigned(assigned);
    }

    /** The number of times the work's rank was updated, its revision. */
    public Integer getRevision() {
        return currentRankUpdateCount;
    }

    /**
     * Writes currentRankUpdateCount, the same field that setCurrentRankUpdateCount sets and toJson
     * sends.
     */
    public void setRevision(Integer revision) {
        this.currentRankUpdateCount = revision;
    }

    /**
     * These five methods forward to the checks above with their arguments unchanged. isActionable
     * and isActionableToSubordinates reach isActionableByUserWithOptions; isRelevant,
     * isRelevantToSubordinates and isAssignedByExpression reach canActOnWorkChain. None of them
     * writes the stored isActionable or isWorkRelevant flags.
     */
    public boolean isActionable(DatabaseWrapper database, Long actionSpecId, Work work, boolean dontUseCache, boolean hierarchy) {
        return isActionableByUserWithOptions(database, actionSpecId, work, dontUseCache, hierarchy);
    }

    public boolean isActionableToSubordinates(Long actionSpecId, Work work, boolean hierarchy) {
        return isActionableByCurrentUserOnline(actionSpecId, work, hierarchy);
    }

    public boolean isRelevant(DatabaseWrapper database, Long actionSpecId, Work work, boolean dontUseCache, boolean hierarchy) {
        return canActOnWorkChain(database, actionSpecId, work, dontUseCache, hierarchy);
    }

    public boolean isRelevantToSubordinates(Long actionSpecId, Work work, boolean hierarchy) {
        return canActOnWorkWith(actionSpecId, work, hierarchy);
    }

    public boolean isAssignedByExpression(Long actionSpecId, Work work) {
        return canActOnWorkFor(actionSpecId, work);
    }

    // 1: visible to the assignee, 2: to the assignee's managers (or to all while unassigned).
    private Integer visibilityType;
    /**
     * Boxed flags that may be null when the server or the row lacks them. The is- accessors read
     * null as false.
     */
    private Boolean extensionPending;
    private Boolean statusLocked;
    /**
     * Read by name in loadFromCursor and written by toContentValues, but never sent in JSON.
     */
    private String localMediaPath;

    /**
     * The raw code as stored, or null when the server or the row has none.
     */
    public Integer getVisibilityType() {
        return visibilityType;
    }

    /** An extension of the work's end time is asked for and not yet answered. */
    public boolean isExtensionPending() {
        return Boolean.TRUE.equals(extensionPending);
    }

    /** The work's status may not be changed on the device. */
    public boolean isStatusLocked() {
        return Boolean.TRUE.equals(statusLocked);
    }

    /** A media file kept on the device for the work, deleted with it. */
    public String getLocalMediaPath() {
        return localMediaPath;
    }

    // Completion as set in memory; the stored completion is the status row's.
    private Boolean completed;
    private Date completionTime;

    /**
     * Overrides isCompleted for this object only. toContentValues does not write it.
     */
    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public void setRemoteFormId(Long remoteFormId) {
        this.remoteFormId = remoteFormId;
    }

    public void setSubTaskParentLocalId(Long subTaskParentLocalId) {
        this.subTaskParentClientSideWorkId = subTaskParentLocalId;
    }

    /** The assignment type of the work's spec; null when the spec is not stored. */
    public Long getAssignmentType() {
        // Uses getWorkSpec, not the cached lookup that the permission checks use.
        WorkSpec workSpec = WorkSpecRepository.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getWorkSpec(workSpecId);
        return workSpec == null ? null : workSpec.getAssignmentType();
    }

    /** The action spec id of the work's current status; null without a status. */
    public Long getStatusId() {
        // Reads through getCurrentStatus with no database argument, unlike isStatusCompleted,
        // which passes the shared database to getByLocalWorkIdResolved.
        if (localId == null) return null;
        WorkStatusDto workStatus = WorkStatusStore.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getCurrentStatus(localId);
        return workStatus == null ? null : workStatus.getStatusId();
    }
    // The work is put on hold (by the server, or at the user's request) and waits to be resumed.
    private Boolean onHold;
    /**
     * Sent to the server as holdRequested alongside onHold. fromJson and loadFromCursor both read
     * it.
     */
    private Boolean holdRequested;

    /**
     * Null counts as not on hold.
     */
    public boolean isOnHold() {
        return Boolean.TRUE.equals(onHold);
    }

    public void setOnHold(Boolean onHold) {
        this.onHold = onHold;
    }

    public void setHoldRequested(Boolean holdRequested) {
        this.holdRequested = holdRequested;
    }

    public void setTreeDirty(Boolean treeDirty) {
        this.treeDirty = treeDirty;
    }

    /**
     * Declared Boolean, but it never returns null, because it defers to isCompleted.
     */
    public Boolean getCompleted() {
        return isCompleted();
    }

    // Saved while its form is still a draft; kept with this copy of the work only.
    private Boolean draft;
    // The name a new work starts with until its form gives it one; kept with this copy only.
    private String name;

    /**
     * Kept in memory only: toContentValues, toJson and loadFromCursor do not touch draft or name.
     */
    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public Boolean getDraft() {
        return draft;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
