/*
 * Reads and writes the local SQLite works table and the rows tied to it, through one lazily
 * created shared instance that reaches the database and every other DAO through its stored
 * context. Most methods run one SQL statement on DatabaseManager's default database with ids
 * spliced into the text, and return an id, a count, a flag or a loaded Work; most writes and
 * cleanup passes use the shared database instead. saveWork tries an insert first and then falls
 * back to an update by local id and then by remote id, also re-pointing sub tasks and creating
 * visibility rows. The rule evaluators fold grouped visibility conditions into one
 * visible-or-hidden answer, and checkWorkRules also leaves messages in the static excludedKeys
 * set. Most cleanup queries select candidate ids and pass each one to deleteWorkInternal, which
 * applies its keep rules before it removes the dependents and the row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateTimeUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.AssignmentStatistics;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseSchemaSetup;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncCounter;
import in.dorsanex.effortplus.WorksActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.WorkCheckInLocationDto;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkActionSpecVisibilityCondition;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignment;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import in.dorsanex.effortplus.model.WorkReminder;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Data access for the works table and the queries built around it.
public class WorksDao {
    /**
     * Lazily created single shared instance; getInstance is not synchronized, so two threads
     * racing on first use can each build one.
     */
    private static WorksDao instance;
    /**
     * Error messages of the condition groups that checkWorkRules found hiding the action (the
     * screens show them joined); cleared at the start of every checkWorkRules call and shared by
     * all callers.
     */
    public static Set<String> excludedKeys = new HashSet<>();
    /**
     * Context held for the lifetime of the shared instance; it is the only route this class has to
     * the database manager, the settings store, the content resolver and every other DAO it
     * fetches.
     */
    private Context context;

    /**
     * Private so that instances come only from getInstance, which keeps the first context it is
     * given.
     */
    private WorksDao(Context context) {
        this.context = context;
    }

    /**
     * Distinct recurring parent ids of all works; returns null, not an empty list, when no work
     * has one.
     */
    private List<Long> getRecurringParentIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = null;
        Cursor cursor = null;
        try {
            // Grouping by recurring_parent_id collapses repeats, so a parent that several works
            // point to appears only once in the returned list.
            cursor = db.query("works", new String[]{"recurring_parent_id"}, "recurring_parent_id IS NOT NULL", null,
                    "recurring_parent_id", null, null);
            // The list is created only for a non-empty cursor; the loop below adds only when rows
            // exist, so it never reaches the null list.
            if (cursor.getCount() > 0) {
                workIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Stores the straight-line distance in metres from the device to the work's location field.
     * With no fix it falls back to the last stored coordinates, then to 0,0.
     */
    public static void updateDistance(Location location, Context context, Long workId) {
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        WorksDao worksDao = getInstance(context);
        double latitude;
        double longitude;
        if (location == null) {
            // Both stored strings are needed: a latitude without a longitude also falls back to
            // 0,0. A stored value that is not numeric makes Double.parseDouble throw
            // NumberFormatException.
            String lastKnownLatitude = appPreferences.getString("lastknownLatitude");
            String lastKnownLongitude = appPreferences.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(lastKnownLatitude) && !TextUtils.isEmpty(lastKnownLongitude)) {
                latitude = Double.parseDouble(lastKnownLatitude);
                longitude = Double.parseDouble(lastKnownLongitude);
            } else {
                latitude = 0.0;
                longitude = 0.0;
            }
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        // A null form id here fails on unboxing when passed to getFieldValue(long).
        Long formId = worksDao.getFormIdForWork(workId);
        // The location comes from the form's location-type field, read through getFieldValue, not
        // from any column of the works row.
        String locationField = worksDao.getFieldValue(formId);
        // The location field is expected as "lat,long"; a value without a comma leaves the stored
        // distance unchanged.
        if (!TextUtils.isEmpty(locationField) && locationField.indexOf(",") != -1) {
            // Only the first two parts are used as coordinates; for example "12.5,77.6" gives
            // latitude 12.5 and longitude 77.6, and any part after a second comma is ignored.
            String[] loc = locationField.split(",");
            double workLatitude = Double.parseDouble(loc[0]);
            double workLongitude = Double.parseDouble(loc[1]);
            // Location.distanceBetween writes the distance in metres into the first slot of this
            // array; only that slot is read.
            float[] results = new float[1];
            // A zero latitude or longitude on the work side counts as unset, so no distance is
            // written.
            if (workLatitude != 0.0 && workLongitude != 0.0) {
                Location.distanceBetween(latitude, longitude, workLatitude, workLongitude, results);
                // The distance is stored by form id rather than by workId, as a float in metres;
                // countNearbyWorks later divides it by 1000 to compare with 5 km.
                worksDao.setDistance(results[0], formId);
            }
        }
    }

    /**
     * Returns the shared instance; once it exists, the Context passed on later calls is ignored
     * and the first one stays in use.
     */
    public static WorksDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorksDao(context);
        }
        return instance;
    }

    /**
     * Builds a WorkActionVisibilityAssignment row for one work and action spec, stamped as created and modified
     * now by the logged-in employee and not yet dirty.
     */
    private WorkActionVisibilityAssignment buildVisibilityAssignment(Work workAssignment, Long empId, Long workActionSpecId) {
        WorkActionVisibilityAssignment visibilityAssignment = new WorkActionVisibilityAssignment();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        WorkActionVisibilityDao2.getInstance(context);
        visibilityAssignment.setWorkSpecId(workAssignment.getWorkSpecId());
        // A work that has not been synced yet has no remote id, so the assignment keeps a null
        // remote work id and is linked only by the local work id.
        if (workAssignment.getRemoteId() != null) {
            visibilityAssignment.setRemoteWorkId(workAssignment.getRemoteId());
        } else {
            visibilityAssignment.setRemoteWorkId(null);
        }
        visibilityAssignment.setDirty(Boolean.FALSE);
        visibilityAssignment.setLocalWorkId(workAssignment.getId());
        // Creator and modifier are always the logged-in employee from the settings store, while
        // the employee set further down is the one resolved by the caller.
        visibilityAssignment.setCreatedBy(appPreferences.getEmployeeId());
        visibilityAssignment.setModifiedBy(appPreferences.getEmployeeId());
        visibilityAssignment.setCreatedTime(new Date());
        visibilityAssignment.setModifiedTime(new Date());
        visibilityAssignment.setEmployeeId(empId);
        visibilityAssignment.setWorkActionSpecId(workActionSpecId);
        return visibilityAssignment;
    }

    /**
     * Adds the local ids of non-temporary works created at or after the given time to target; the
     * comparison is on formatted date text.
     */
    public void collectIdsCreatedSince(Date createdSince, Set<Long> target) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        new ArrayList<>();
        // The bound travels as a bind argument; ordering is by text, so it holds only when
        // local_created_time uses the same format that DateTimeUtils.formatDate writes.
        String createdSinceText = DateTimeUtils.formatDate(createdSince);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE temporary = 'false' AND local_created_time >= ?",
                    new String[]{createdSinceText});
            while (cursor.moveToNext()) {
                // Adding into the caller's Set lets several collect calls merge their ids, and
                // repeated ids are kept only once.
                target.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null both when the work row is absent and when it has no remote id yet.
     */
    public Long getRemoteId(DatabaseWrapper db, Long localWorkId) {
        Cursor cursor = null;
        try {
            // localWorkId is spliced into the SQL text; a null Long becomes the literal null, and
            // _id = null matches no row, so that case returns null as well.
            cursor = db.rawQuery("SELECT remote_id FROM works WHERE _id = " + localWorkId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * employeeIds is spliced into IN(...) as-is, so it must be a comma-separated list of ids; an
     * empty string yields invalid SQL.
     */
    public boolean isCreatedByAny(DatabaseWrapper db, Long workId, String employeeIds) {
        Cursor cursor = null;
        boolean createdByAny;
        try {
            // For example employeeIds "5,7" makes the count positive when the work's creator is 5
            // or 7; COUNT always yields one row, so the check below decides the answer.
            cursor = db.rawQuery("SELECT COUNT(*) FROM works WHERE _id = " + workId + " AND created_by IN(" + employeeIds
                    + ")", null);
            boolean hasRow = cursor.moveToNext();
            createdByAny = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                createdByAny = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return createdByAny;
    }

    /**
     * Counts non-temporary works created strictly after the given time. collectIdsCreatedSince
     * uses >= on the same column, so a work created exactly at the bound is collected there but
     * not counted here.
     */
    public int countNewWorks(Date createdSince) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String createdSinceText = DateTimeUtils.formatDate(createdSince);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE temporary = 'false' AND local_created_time > ?",
                    new String[]{createdSinceText});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as getRemoteId, run against the default database.
     */
    public Long getRemoteIdById(Long workId) {
        return getRemoteId(DatabaseManager.getInstance(context).getDatabase(), workId);
    }

    /**
     * True when at least one non-deleted work with this remote id is not flagged as an online
     * work.
     */
    public boolean workExists(Long workRemoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean exists;
        try {
            // Flags are stored as text: rows whose is_online_work or deleted is NULL or anything
            // other than the exact text 'false' are left out of the count.
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE remote_id = " + workRemoteId
                    + " AND is_online_work = 'false' AND deleted = 'false'", null);
            boolean hasRow = cursor.moveToNext();
            exists = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Counts actionable, uncompleted works per work spec. One row per joined status, so a work
     * with several status rows counts more than once.
     */
    public Map<Long, Integer> countActionableBySpec() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        new ArrayList<>();
        Map<Long, Integer> workSpecIdsWithWorkCount = new HashMap<>();
        Cursor cursor = null;
        try {
            // Every status row joined to a work produces its own result row, and only rows flagged
            // actionable and not completed reach the loop below.
            cursor = db.rawQuery("SELECT *  FROM work_specs JOIN works ON work_specs._id = works.work_spec_id JOIN work_statuses ON works._id = work_statuses.local_work_id WHERE works.is_actionable = 'true' AND completed = 'false'",
                    null);
            while (cursor.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.load(cursor);
                // Per-spec tally: the first row of a spec seeds 1 and each further row adds 1; for
                // example three joined rows for spec 4 leave the entry 4=3.
                if (workSpecIdsWithWorkCount.containsKey(workSpec.getId())) {
                    workSpecIdsWithWorkCount.put(workSpec.getId(),
                            workSpecIdsWithWorkCount.get(workSpec.getId()).intValue() + 1);
                } else {
                    workSpecIdsWithWorkCount.put(workSpec.getId(), 1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpecIdsWithWorkCount;
    }

    /**
     * Reads the remote id of the first work that uses this local form; null when no work uses the
     * form or when that work is not synced yet.
     */
    public Long getRemoteIdByFormId(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM works WHERE local_form_id = " + formId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the user may still act on the work: unknown works, works with pending status or
     * history, and check-outs that are finalized all pass.
     */
    public boolean canUserActOnWork(Long workId, boolean dbOnly, boolean executeQuery) {
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        WorkSpecRepository.getInstance(context);
        WorkActionInvitationDao workActionInvitationDao = WorkActionInvitationDao.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        // getWork resolves through the remote id, so for a synced work the row loaded can be
        // another copy carrying the same remote id.
        Work workAssignment = getWork(workId);
        if (workAssignment == null) {
            return true;
        }
        // Reached only when the work has a row, so its spec id is present.
        getWorkSpecIdFor(workId).longValue();
        appPreferences.getString("employeeUnderId");
        WorkActionAssignmentDao.getInstance(context);
        // Both pending checks use the loaded row's id, which can differ from workId when the
        // lookup went through the remote id.
        boolean hasPendingStatus = workStatusDao.hasUnsyncedWork(workAssignment.getId());
        boolean hasPendingHistory = workStatusHistoryDao.hasDirtyHistories(workAssignment.getId());
        // Unsynced status or history changes always keep the work actionable.
        if (!hasPendingStatus && !hasPendingHistory) {
            if (!workAssignment.isOnlineSearchWork()) {
                CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
                // Subordinate ids are one comma-separated preference; an empty value splits into
                // an empty array, so no assignee is found among them.
                String[] underEmployeeIds = TextUtils.split(appPreferences.getString("employeeUnderId"), ",");
                // dbOnly skips the assignment and invitation checks entirely and goes straight to
                // the check-in rule below.
                if (!dbOnly) {
                    // Assignment types 0 and 1 both count as assignment through a work field; any
                    // other value, or null, fails this part.
                    boolean hasWorkFieldAssignment = workAssignment.getAssignmentType() != null
                            && (workAssignment.getAssignmentType().intValue() == 1
                            || workAssignment.getAssignmentType().intValue() == 0);
                    // Visibility type 1 counts only when executeQuery is set; type 2 counts when
                    // unassigned or when the assignee is one of the subordinate ids.
                    boolean visible = workAssignment.getVisibilityType() != null
                            && (workAssignment.getVisibilityType().intValue() == 1 && executeQuery
                            || workAssignment.getVisibilityType().intValue() == 2
                            && (workAssignment.getAssignedTo() == null || AppUtils.indexOf(underEmployeeIds,
                            String.valueOf(workAssignment.getAssignedTo())) != -1));
                    // A pending invitation on the work makes the user count as an assignee even
                    // when the assignment and visibility checks both fail.
                    boolean isUserAssignee = hasWorkFieldAssignment && visible
                            || workActionInvitationDao.hasUnsyncedInvitations(workId.longValue());
                    // Favorites and rejected works are not accepted here even when the user is the
                    // assignee; they continue on to the check-in rule.
                    if (!workAssignment.isFavorite() && !workAssignment.isRejected() && isUserAssignee) {
                        return true;
                    }
                    workStatusDao.getWorkStatus(workId);
                }
                // With no check-in recorded, a finalized check-out for this work makes it
                // actionable.
                Long checkInWorkId = appPreferences.getLongOr("checkInWork", 0L);
                // A stored check-in id above 0 means some work is checked in; this branch never
                // returns true, so such a case falls through to false.
                if (checkInWorkId != null && checkInWorkId > 0L) {
                    WorkCheckInLocationDto checkInOut = checkInOutLocationDao.findOpen(checkInWorkId);
                    if (AppUtils.areEqual(checkInWorkId, workId) && checkInOut != null) {
                        checkInOut.getCheckOutTime();
                    }
                } else {
                    // Here the open check-in record is looked up by this work's own id, not by the
                    // stored check-in id.
                    WorkCheckInLocationDto checkInOut = checkInOutLocationDao.findOpen(workId);
                    if (checkInOut != null && checkInOut.getCheckOutTime() != null && checkInOut.isFinalized()) {
                        return true;
                    }
                }
            }
            // Reached for online search works and for every case not accepted above.
            return false;
        }
        return true;
    }

    /**
     * Returns ids as strings. DISTINCT removes the repeats caused by several status rows per work;
     * workSpecId is spliced into the SQL text.
     */
    public List<String> getActionableWorkIds(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> works = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT works._id FROM works JOIN work_statuses ON works._id = work_statuses.local_work_id WHERE works.work_spec_id = "
                    + workSpecId + " AND  works.is_actionable = 'true' AND completed = 'false'", null);
            while (cursor.moveToNext()) {
                works.add("" + cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return works;
    }

    /**
     * Inserts one WorkActionVisibilityAssignment per visibility expression and action spec of the work's spec;
     * stops at the first action spec that already has a status, skipping any later ones.
     */
    public void createVisibilityStatuses(Work workAssignment) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long workSpecId = workAssignment.getWorkSpecId();
        Long formId = workAssignment.getFormId();
        workAssignment.getId();
        WorkActionVisibilityDao2 visibilityAssignmentDao = WorkActionVisibilityDao2.getInstance(context);
        Cursor cursor = null;
        try {
            // Joining on works limits the configuration rows to the spec of the work that uses
            // this form; DISTINCT leaves one row per pair of selector expression (column 0) and
            // action spec id (column 1).
            cursor = db.rawQuery("SELECT DISTINCT  we. work_field_emp_expression, we.  work_action_spec_id FROM work_action_visibility_configuration we  JOIN works w  ON we.work_spec_id =  w.work_spec_id WHERE  w.work_spec_id = "
                    + workSpecId + " AND  w. local_form_id = " + formId, null);
            while (cursor.moveToNext()) {
                // The form of the action spec is resolved for each row and handed to
                // getEmpIdBySelector together with the work's own form id.
                Long actionSpecFormId = getFormIdForActionSpec(cursor.getLong(1));
                // Employee resolved from the work form field whose selector matches the
                // expression; 0 when none matches.
                WorkActionVisibilityAssignment visibilityAssignment = buildVisibilityAssignment(workAssignment,
                        getEmpIdBySelector(cursor.getString(0), actionSpecFormId, formId), cursor.getLong(1));
                cursor.getLong(1);
                if (visibilityAssignmentDao.hasAssignment(workAssignment.getWorkSpecId(), workAssignment, cursor.getLong(1))) {
                    return;
                }
                // Each new assignment is saved on its own, right after the existence check for its
                // action spec has passed.
                visibilityAssignmentDao.save(visibilityAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Assumes COUNT always yields a row; any id, including null spliced as "null", gives a count.
     */
    public boolean existsRemoteId(DatabaseWrapper db, Long remoteId) {
        Cursor cursor = null;
        long count;
        try {
            // For example remote id 900 held by two local copies gives a count of 2, which still
            // only returns true.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0L;
    }

    /**
     * Never returns null: a missing row gives an empty Work; with several rows the last
     * one loaded wins.
     */
    public Work getWorkById(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        new ArrayList<>();
        Work workAssignment = new Work();
        Cursor cursor = null;
        try {
            // Unlike getWork, this does not resolve through the remote id; it reads exactly the
            // row whose _id is workId.
            cursor = db.rawQuery("SELECT * FROM works WHERE _id = " + workId, null);
            while (cursor.moveToNext()) {
                workAssignment.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignment;
    }

    /**
     * Works within 5 km (distance is stored in metres), not declined as invitations, and with
     * either all active action invitations accepted or none at all.
     */
    public int countNearbyWorks() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The view is built inline from DatabaseSchemaSetup's subquery with the stored
            // subordinate ids, rather than read from the stored work_form_fields_view.
            cursor = db.query("(" + DatabaseSchemaSetup.getWorkFormFieldsSubquery(null,
                    SettingsStore.getInstance(context).getString("employeeUnderId")) + ") AS work_form_fields_view",
                    EffortProvider.WorkFormFields.PROJECTION,
                    "distance/1000 <= 5.0"
                            + " AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL) AND ((accepted_action_invitations = active_action_invitations) OR (total_action_invitations = 0))",
                    null, null, null, null);
            // The result is the cursor's row count. A row with a NULL distance fails distance/1000
            // <= 5.0, so works that never got a distance are not counted.
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasSubTasks(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        long count;
        try {
            // Only sub tasks that already have a remote id count; sub tasks created locally and
            // not yet synced are ignored for this parent.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id IS NOT NULL AND sub_task_parent_work_local_id = "
                    + workId, null);
            // COUNT always returns one row, so the unchecked moveToNext is always followed by a
            // valid read.
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0L;
    }

    /**
     * Returns null rather than an empty list when no pending invitation exists.
     */
    public List<Long> getPendingInvitationRemoteIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = null;
        Cursor cursor = null;
        try {
            // Only state-1 invitations of works not deleted are returned; countPendingInvitations
            // uses the same state filter but without the deleted check.
            cursor = db.rawQuery("SELECT remote_id FROM works WHERE deleted = 'false' AND invitation_state = 1 AND is_invitation = 'true'",
                    null);
            if (cursor.getCount() > 0) {
                workIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Takes a remote id and maps it to the local id first; an unknown remote id puts "null" into
     * the query and finds nothing.
     */
    public String getFormStartTime(Long remoteWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Reads the stored work_form_fields_view rather than the inline subquery that the
            // listing methods build.
            cursor = db.rawQuery("SELECT starts FROM work_form_fields_view WHERE _id = "
                    + getLocalIdFromRemote(remoteWorkId), null);
            if (!cursor.moveToNext()) {
                return null;
            }
            // Returns the raw starts text; getFormStarts reads the same column and formats it for
            // display.
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Evaluates the visibility condition groups of an action spec against a work. Within a group,
     * conjunction 0 ORs and other values AND; the seed is false for an OR group and true for an
     * AND group. Any group evaluating false hides the action.
     */
    public boolean evaluateFormRules(WorkActionSpec actionSpec, Work workAssignment) {
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        WorkActionSpecVisibilityConditionsDao conditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        WorkActionSpecDao actionSpecsDao = WorkActionSpecDao.getInstance(context);
        if (actionSpec != null) {
            // Conditions arrive keyed by group name; each map entry is one group, evaluated on its
            // own and recorded in evaluationMap.
            Map<String, List<WorkActionSpecVisibilityCondition>> conditionsMap = conditionsDao.getGroupedConditions(actionSpec.getId());
            // An action spec with no visibility conditions is always visible.
            if (conditionsMap.isEmpty()) {
                return true;
            }
            Map<String, Boolean> evaluationMap = new HashMap<>();
            for (Map.Entry<String, List<WorkActionSpecVisibilityCondition>> entry : conditionsMap.entrySet()) {
                List<WorkActionSpecVisibilityCondition> conditions = entry.getValue();
                if (conditions != null && conditions.size() > 0) {
                    FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                    FieldsDao fieldsDao = FieldsDao.getInstance(context);
                    // The first condition's conjunction picks the starting value so a single
                    // condition decides the group alone.
                    boolean result = conditions.get(0).getConjunction().intValue() != 0;
                    boolean hasEffect5 = false;
                    boolean hasEffect1 = false;
                    for (WorkActionSpecVisibilityCondition condition : conditions) {
                        // The form spec comes from the dependent action when one is set, where -1
                        // means none; otherwise it is the form spec of the work's own form.
                        long formSpecId;
                        if (condition.getDependentActionSpecId() != null
                                && condition.getDependentActionSpecId().longValue() != -1L) {
                            WorkActionSpec dependency = actionSpecsDao.getActionSpec(condition.getDependentActionSpecId());
                            formSpecId = FormSpecDao.getInstance(context).getIdByUniqueId(dependency.getFormSpecUniqueId());
                        } else {
                            formSpecId = formRepository.getFormSpecId(workAssignment.getFormId());
                        }
                        // Condition type 1 compares the value of one form field.
                        if (condition.getConditionType().intValue() == 1) {
                            FieldSpec formFieldSpec = fieldSpecDao.getFieldSpec(formSpecId, condition.getFieldSpecUniqueId());
                            FormField formField = null;
                            if (formFieldSpec != null) {
                                // the field belongs either to the work form or to the dependent action's form
                                if (condition.getDependentActionSpecId() == null
                                        || condition.getDependentActionSpecId().longValue() == -1L) {
                                    formField = fieldsDao.findField(workAssignment.getFormId(), formFieldSpec.getId());
                                } else {
                                    // For a dependent action the field is read from the latest
                                    // history form submitted for that action on this work.
                                    WorkStatusHistoryDto history = workStatusHistoryDao.findLatestByWorkActionDefault(workAssignment.getId(),
                                            condition.getDependentActionSpecId());
                                    if (history != null && history.getFormId() != null) {
                                        formField = fieldsDao.findField(history.getFormId(), formFieldSpec.getId());
                                    }
                                }
                            }
                            if (formField != null) {
                                // The spec type is copied onto the field because
                                // AppUtils.evaluateCondition receives only the field and the
                                // condition.
                                formField.setType(formFieldSpec.getType());
                                boolean formRuleResult = AppUtils.evaluateCondition(formField, condition);
                                // Example: an AND group seeded true with field results true then
                                // false ends false; an OR group seeded false with false then true
                                // ends true.
                                result = condition.getConjunction().intValue() == 0 ? result || formRuleResult
                                        : result && formRuleResult;
                            } else {
                                // Operator 23 is satisfied when the referenced field is absent.
                                boolean referenceFormIsNotEnabledYet = condition.getOperator().intValue() == 23;
                                result = condition.getConjunction().intValue() == 0
                                        ? result || referenceFormIsNotEnabledYet
                                        : result && referenceFormIsNotEnabledYet;
                            }
                        } else if (condition.getConditionType().intValue() == 4 && condition.getReferenceActionSpecId() == null) {
                            // sub task state check
                            Long parentId = workAssignment.getRemoteId() == null ? Long.valueOf(0L) : workAssignment.getRemoteId();
                            // Without a sub task spec id the condition passes.
                            List<HashMap> mapList;
                            if (condition.getSubTaskSpecId() != null) {
                                mapList = getSubTaskWorkNames(condition.getSubTaskSpecId(), workAssignment.getLocalId(), parentId);
                            } else {
                                mapList = null;
                            }
                            boolean conditionResult = true;
                            if (mapList != null) {
                                for (int mapCounter = 0; mapCounter < mapList.size(); mapCounter++) {
                                    // getSubTaskWorkNames stores the id as a string, so it is
                                    // parsed back into a long here.
                                    Long subTaskLocalWorkId = Long.parseLong(mapList.get(mapCounter).get("localWorkId").toString());
                                    boolean subTaskIsCompleted = workStatusDao.isCompleted(subTaskLocalWorkId);
                                    Work subTaskWork = getWork(subTaskLocalWorkId);
                                    // Operator -1 fails on any incomplete sub task, -2 on any that
                                    // is not rejected, and -3 on any neither complete nor
                                    // rejected.
                                    if (condition.getOperator().intValue() == -1 ? !subTaskIsCompleted
                                            : condition.getOperator().intValue() == -2 ? !isRejected(subTaskLocalWorkId)
                                            : condition.getOperator().intValue() == -3 && !subTaskIsCompleted
                                            && subTaskWork != null && !subTaskWork.isRejected()) {
                                        // One failing sub task is enough, and the flag is never
                                        // set back to true; for example three sub tasks with one
                                        // incomplete fail operator -1.
                                        conditionResult = false;
                                    }
                                }
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || conditionResult
                                    : result && conditionResult;
                        } else if (condition.getOperator().intValue() == -1 && condition.getReferenceActionSpecId() != null) {
                            boolean groupResult;
                            // allHistory explicitly false checks only the latest submission; null
                            // or true accepts any submitted form of the referenced action.
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || groupResult
                                    : result && groupResult;
                        } else if (condition.getOperator().intValue() != -5 || condition.getReferenceActionSpecId() == null) {
                            // Any other combination of operator and type resets the whole group to
                            // true, replacing what earlier conditions of the group produced.
                            result = true;
                        } else {
                            boolean groupResult;
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            // Operator -5 is the negation of -1: the group holds only when the
                            // referenced action has no submission.
                            result = condition.getConjunction().intValue() == 0 ? result || !groupResult
                                    : result && !groupResult;
                        }
                        // Effect 1 takes precedence: a condition carrying both 1 and 5 sets only
                        // the first flag.
                        if (AppUtils.hasValue(condition.getEffects(), 1)) {
                            hasEffect1 = true;
                        } else if (AppUtils.hasValue(condition.getEffects(), 5)) {
                            hasEffect5 = true;
                        }
                    }
                    // Matching groups stay visible unless they carry effect 1; non-matching groups
                    // stay visible only when they carry effect 5 or 1.
                    if (result) {
                        evaluationMap.put(entry.getKey(), !hasEffect1);
                        continue;
                    }
                    if (hasEffect5) {
                        evaluationMap.put(entry.getKey(), hasEffect5);
                        continue;
                    }
                    // A failed group without effect 5 stores its effect-1 flag, for example false
                    // when no condition carried effect 1, which hides the action.
                    evaluationMap.put(entry.getKey(), hasEffect1);
                }
            }
            for (Map.Entry<String, Boolean> entry : evaluationMap.entrySet()) {
                if (!entry.getValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads status rows rather than works, so it collects ids of works whose status was created at
     * or after the time; temporary works are not filtered out here.
     */
    public void collectStatusIdsCreatedSince(Date createdSince, Set<Long> target) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String createdSinceText = DateTimeUtils.formatDate(createdSince);
        new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_work_id FROM work_statuses WHERE local_created_time >= ?",
                    new String[]{createdSinceText});
            while (cursor.moveToNext()) {
                target.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs isTemporary against the default database.
     */
    public boolean isTemporaryWork(Long workId) {
        return isTemporary(workId, DatabaseManager.getInstance(context).getDatabase());
    }

    /**
     * Joins the remote ids of the customer's works with commas; customerId is compared as quoted
     * text against the view's customer column.
     */
    public String getRemoteIdsByCustomer(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_form_fields_view", new String[]{"_id"},
                    "customer IS NOT NULL AND customer = '" + customerId + "'", null, null, null, null);
            while (cursor.moveToNext()) {
                // One remote id lookup per matching work; an unsynced work yields null, which
                // TextUtils.join writes out as the text null.
                workIds.add(getRemoteIdById(Long.valueOf(cursor.getLong(0))));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", workIds);
    }

    /**
     * Uses the same instant for both bounds: statuses created before it and modified after it.
     */
    public void collectStatusIdsModifiedRange(Date modifiedBefore, Set<Long> target) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String dateText = DateTimeUtils.formatDate(modifiedBefore);
        new ArrayList<>();
        Cursor cursor = null;
        try {
            // For example with bound T, a status created yesterday and edited after T is
            // collected, while one created after T is not.
            cursor = db.rawQuery("SELECT local_work_id FROM work_statuses WHERE local_created_time < ? AND local_modified_time >= ?",
                    new String[]{dateText, dateText});
            while (cursor.moveToNext()) {
                target.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rather than reads the flag, so a missing row and a non-temporary row both return
     * false.
     */
    public boolean isTemporary(Long workId, DatabaseWrapper db) {
        Cursor cursor = null;
        boolean temporary;
        try {
            // The flag is stored as text, so only the exact string 'true' counts as temporary.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + workId + " AND temporary = 'true'",
                    null);
            boolean hasRow = cursor.moveToNext();
            temporary = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                temporary = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return temporary;
    }

    /**
     * Returns the local form ids of non-temporary works in query order, one per work, with repeats
     * kept.
     */
    public List<Long> getNonTemporaryFormIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("works", new String[]{"local_form_id"}, "temporary = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                ids.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Loads each work spec with dirty works, invitations or action assignments among its
     * non-temporary works, and sets its dirty work count.
     */
    public ArrayList<WorkSpec> getDirtyWorks() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<WorkSpec> workSpecsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // LEFT JOINs keep works with no invitations or assignments; DISTINCT leaves one row
            // per spec id.
            cursor = db.rawQuery("Select Distinct (ws._id) from work_specs ws JOIN works w ON ws._id = w.work_spec_id LEFT JOIN work_action_invitations wai ON w._id = wai.local_work_id LEFT JOIN work_action_assignments waa ON w._id = waa.work_id where ((w.dirty = 'true' OR w.tree_dirty = 'true') OR wai.dirty = 'true' OR waa.dirty = 'true') and w.temporary = 'false' ",
                    null);
            while (cursor.moveToNext()) {
                Long workSpecId = cursor.getLong(0);
                WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
                if (workSpecId != null) {
                    WorkSpec workSpec = workSpecRepository.getWorkSpec(workSpecId);
                    if (workSpec != null) {
                        // The count comes from countDirtyRelated, whose rules also look at
                        // statuses, histories and forms, so it can differ from the rows that
                        // selected the spec here.
                        workSpec.setDirtyWorkCount(countDirtyRelated(workSpec.getId()));
                        workSpecsList.add(workSpec);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpecsList;
    }

    /**
     * True when a non-deleted work with this remote id has is_assigned_work stored as the text
     * 'false'; a NULL value does not match.
     */
    public boolean hasUnsyncedAssignedWork(Long remoteWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE remote_id = " + remoteWorkId
                    + " AND is_assigned_work = 'false' AND deleted = 'false'", null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Reads only work_statuses, so a work with no status row is never returned even when it is
     * open.
     */
    public List<Long> getIncompleteLocalWorkIds(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT local_work_id FROM work_statuses WHERE work_spec_id = " + workSpecId
                    + " AND completed = 'false'", null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * One entry per input id, in the same order; a work without a form, or an unknown id, adds a
     * null entry.
     */
    public List<Long> toFormIds(List<Long> workIds) {
        List<Long> formIds = new ArrayList<>();
        if (workIds != null && workIds.size() > 0) {
            for (Long workId : workIds) {
                formIds.add(getFormIdForWork(workId));
            }
        }
        return formIds;
    }

    /**
     * Checks only the soft-delete flag; a row that is already gone returns false.
     */
    public boolean isDeleted(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE _id = " + workId + " AND deleted = 'true'", null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Same query as countNearbyWorks, but the caller receives the open cursor and must close it.
     */
    public Cursor getWorksCursor() {
        return DatabaseManager.getInstance(context).getDatabase()
                .query("(" + DatabaseSchemaSetup.getWorkFormFieldsSubquery(null,
                        SettingsStore.getInstance(context).getString("employeeUnderId")) + ") AS work_form_fields_view",
                        EffortProvider.WorkFormFields.PROJECTION,
                        "distance/1000 <= 5.0"
                                + " AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL) AND ((accepted_action_invitations = active_action_invitations) OR (total_action_invitations = 0))",
                        null, null, null, null);
    }

    /**
     * Counts works of a spec with anything to upload. Form-backed statuses and histories count
     * only when the form exists and is not a draft.
     */
    public int countDirtyRelated(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // DISTINCT w._id counts each work once even when several joined rows match. The forms
            // join hangs off dirty histories only, so the status branch's form checks read the
            // form of a dirty history row.
            cursor = db.rawQuery("SELECT COUNT(DISTINCT w._id) AS count FROM works w LEFT JOIN work_action_invitations wai ON w._id = wai.local_work_id LEFT JOIN work_action_assignments waa ON w._id = waa.work_id LEFT JOIN work_statuses ws ON w._id = ws.local_work_id LEFT JOIN work_status_histories wsh ON w._id = wsh.local_work_id AND wsh.dirty = 'true' LEFT JOIN forms f ON wsh.local_form_id = f._id WHERE w.temporary = 'false' AND ((w.dirty = 'true' OR wai.dirty = 'true' OR waa.dirty = 'true') OR ( ws.dirty = 'true' AND ws.local_form_id IS NULL) OR ( ws.local_form_id IS NOT NULL AND f._id IS NOT NULL AND ( f.draft = 'false' OR f.draft IS NULL) AND ( ws.dirty = 'true' OR f.dirty = 'true')) OR ( wsh.dirty = 'true' AND wsh.local_form_id IS NULL) OR (wsh.local_form_id IS NOT NULL AND f._id IS NOT NULL AND (f.draft = 'false' OR f.draft IS NULL) AND (wsh.dirty = 'true' OR f.dirty = 'true'))) AND w.work_spec_id = "
                    + workSpecId, null);
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True for a work that is not ended, rejected or completed. withoutHistory selects works with
     * no history entries; otherwise only works with some.
     */
    public boolean isFormOpen(Long workId, boolean withoutHistory) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // Today's date is compared with ends as text, so a work ending today still counts as open.
        String today = DateTimeUtils.getTodayString();
        // For example withoutHistory true builds history_count = 0, and false builds history_count
        // != 0.
        String criteria = withoutHistory ? " = " : " != ";
        String underEmps = SettingsStore.getInstance(context).getString("employeeUnderId");
        Cursor cursor = null;
        String query = DatabaseSchemaSetup.getWorkFormFieldsSubquery(null, underEmps);
        try {
            // The view is built inline with no spec filter, restricted here to this single work
            // id.
            cursor = db.query("(" + query + ") AS work_form_fields_view", new String[]{"_id"},
                    "_id = " + workId + " AND (ends IS NULL OR ends >= '" + today
                            + "') AND rejected = 'false' AND completed = 'false' AND history_count" + criteria + "0",
                    null, null, null, null);
            if (cursor.moveToNext()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Non-deleted works whose is_actionable column is still NULL, meaning setActionableFlags has
     * never written it.
     */
    public List<Long> getUnsetActionableIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> works = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT _id FROM works WHERE deleted = 'false' AND is_actionable IS NULL ", null);
            while (cursor.moveToNext()) {
                works.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return works;
    }

    /**
     * Builds the WHERE clause for listing works of a spec, or of all specs when workSpecId is
     * null. Per-spec hide settings for non-actionable, completed and overdue works apply as
     * columns of the view.
     */
    public String buildWorkFilterClause(Long workSpecId, boolean onlyActionable) {
        StringBuilder sb = new StringBuilder();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        if (workSpecId != null) {
            // The trailing AND joins this spec filter to the visibility clause appended next.
            sb.append("work_spec_id = " + workSpecId + " AND ");
        }
        // A work is listed when any branch holds: invitations that are shown or accepted,
        // actionable for the user or subordinates, a history of the user's own, or relevance to
        // the user or subordinates.
        sb.append("((total_action_invitations > 0 AND (is_actionable_to_show_work_invitation = 'true' OR accepted_action_invitations > 0)) OR is_actionable = 'true' OR is_actionable_to_subordinates = 'true' OR my_history_count > 0 OR is_work_relevant = 'true' OR is_work_relevant_to_subordinates = 'true')");
        // Invitation states 0 and 2 and NULL pass; state 1 is not in the list, so those works are
        // left out.
        sb.append(" AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL)");
        // In the actionable-only form, hiding non-actionable works is decided by the spec setting
        // instead of by the view column; creators still see their own rejected works.
        if (onlyActionable) {
            if (WorkSpecRepository.getInstance(context).isShowOnlyActionable(workSpecId)) {
                // The employee id is read from preferences and spliced unquoted into the clause.
                sb.append(" AND (is_actionable = 'true' OR (created_by = " + appPreferences.getString("employeeId")
                        + " AND rejected = 'true'))");
            }
        } else {
            sb.append(" AND ((hide_non_actionable_works = 'true' AND (is_actionable = 'true' OR (created_by = "
                    + appPreferences.getString("employeeId")
                    + " AND rejected = 'true'))) OR hide_non_actionable_works = 'false')");
        }
        // The completed filter applies only where hide_completed_works is 'true'. For overdue
        // works, ends > today keeps works ending tomorrow or later, so with hiding on a work
        // ending today is dropped.
        return sb.append(" AND ((hide_completed_works = 'true' AND (completed IS NULL OR completed = 'false')) OR hide_completed_works ='false')")
                .append(" AND (is_online_work = 'false' OR is_online_work IS NULL) AND is_deleted = 'false'")
                .append(" AND (ends IS NULL OR (hide_overdue_works = 'true' AND ends > '" + DateTimeUtils.getTodayString()
                        + "') OR hide_overdue_works ='false')").toString();
    }

    public boolean isPendingInvitationFromOther(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        Cursor cursor = null;
        boolean pending;
        try {
            pending = false;
            // The id is quoted as text; SQLite's column affinity still lets it match the integer
            // _id.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = '" + workId
                    + "' AND invitation_state = 2 AND is_invitation = 'true' AND accepted = 0 AND assigned_to != "
                    + appPreferences.getString("employeeId"), null);
            if (!cursor.moveToNext()) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                pending = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pending;
    }

    /**
     * Same as getUnsetActionableIds, but for the is_work_relevant column written by
     * setRelevantFlags.
     */
    public List<Long> getUnsetRelevanceIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> works = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT _id FROM works WHERE deleted = 'false' AND is_work_relevant IS NULL ", null);
            while (cursor.moveToNext()) {
                works.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return works;
    }

    /**
     * Returns 0, not null, when no row is found or the creator id is not positive.
     */
    public Long getCreatorByFormId(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("works", new String[]{"created_by"}, "local_form_id = ?",
                    new String[]{String.valueOf(formId)}, null, null, null);
            // Only the first row for the form is read.
            if (cursor.moveToNext() && cursor.getLong(0) > 0L) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * The sharing flag is text; only the exact value 'true' counts, and a missing work returns
     * false.
     */
    public boolean isWorkShared(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + workId + " AND work_sharing = 'true'",
                    null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Returns the raw text, or null when the work is missing; getApplicationId parses it into a
     * Long.
     */
    public String getApplicationNumber(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT application_number FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 both for a missing work and for a NULL count, so callers cannot tell the two
     * apart.
     */
    public Integer getRankUpdateCount(Long workId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance(context).getDatabase()
                    .rawQuery("SELECT current_rank_updated_count FROM works WHERE _id = " + workId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Same test as isWorkShared, but matched through the local form id, so any work using the form
     * counts.
     */
    public boolean isFormShared(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE local_form_id = " + formId
                    + " AND work_sharing = 'true'", null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Each remote id is mapped to its local id and then to a form id; an unknown remote id becomes
     * null and so adds a null entry.
     */
    public List<Long> mapToFormIdsFromWorkIds(List<Long> remoteWorkIds) {
        List<Long> formIds = new ArrayList<>();
        if (remoteWorkIds != null && remoteWorkIds.size() > 0) {
            for (Long remoteWorkId : remoteWorkIds) {
                formIds.add(getFormIdForWork(getLocalIdFromRemote(remoteWorkId)));
            }
        }
        return formIds;
    }

    /**
     * Null when the work is missing or no distance has been computed.
     */
    public Float getDistance(Long localWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT distance FROM works WHERE _id = " + localWorkId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            // The distance is in metres, as written by updateDistance through setDistance.
            return cursor.getFloat(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * remoteId must not be null; 0 means unsynced and falls back to the local id.
     */
    public Work findWork(DatabaseWrapper db, Long remoteId, Long localWorkId) {
        Work workAssignment = null;
        Cursor cursor = null;
        try {
            // For example remote id 0 with local id 12 queries _id = 12, while remote id 55
            // ignores the local id entirely.
            cursor = db.rawQuery(remoteId.longValue() != 0L ? "SELECT * FROM works WHERE remote_id = " + remoteId
                    : "SELECT * FROM works WHERE _id = " + localWorkId, null);
            if (cursor.moveToNext()) {
                workAssignment = new Work();
                workAssignment.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignment;
    }

    /**
     * Sub tasks whose parent exists locally, through either the remote or the local parent link;
     * the ids come back as strings.
     */
    public List<String> getSubTaskIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<String> subTaskIds;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE (sub_task_parent_work_id IS NOT NULL AND sub_task_parent_work_id IN (SELECT remote_id FROM works)) OR (sub_task_parent_work_local_id IS NOT NULL AND sub_task_parent_work_local_id IN (SELECT _id FROM works))",
                    null);
            subTaskIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                subTaskIds.add("" + cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTaskIds;
    }

    /**
     * Returns null both when the row is missing and when ends is NULL; otherwise the
     * display-formatted date.
     */
    public String getFormEnds(DatabaseWrapper db, Long workId) {
        String endDate = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ends FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                endDate = DateTimeUtils.formatDisplayDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return endDate;
    }

    /**
     * Runs deleteUnlessKept on every local copy of a recurring parent, which removes it unless the rules
     * in deleteWorkInternal keep it.
     */
    public void deleteRecurringChildren(String source) {
        List<Long> remoteIds = getRecurringParentIds();
        if (remoteIds != null) {
            for (Long remoteId : remoteIds) {
                // Each recurring parent id is looked up as a remote id, and the matching local
                // work is what gets passed on for deletion.
                Long localId = getLocalIdFromRemote(remoteId);
                if (localId != null) {
                    // visibleToSelf is false here, so visibility type 1 never counts as visible in
                    // the keep rules of deleteWorkInternal.
                    deleteUnlessKept(localId, source, false);
                }
            }
        }
    }

    /**
     * Null for a missing work or for a NULL creator.
     */
    public Long getCreatedBy(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT created_by FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike the listing queries, the subquery is built for the work's own spec; the caller must
     * close the returned cursor.
     */
    public Cursor getFormFieldsCursor(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String underEmps = SettingsStore.getInstance(context).getString("employeeUnderId");
        return db.query("(" + DatabaseSchemaSetup.getWorkFormFieldsSubquery(getWorkSpecIdFor(workId), underEmps)
                        + ") AS work_form_fields_view", EffortProvider.WorkFormFields.PROJECTION, "_id = " + workId, null,
                null, null, null);
    }

    /**
     * Inserts the work or updates the existing row. Returns the number of rows written: 1 after a
     * fresh insert, 0 when nothing matched or the modified-time guard blocked the update.
     */
    public synchronized int saveWork(DatabaseWrapper db, Work work, String originalModifiedTime,
                                     boolean onlinePlaceHolder) {
        // One timestamp serves this whole call: it stamps both local times and every sub task
        // updated below.
        Date currentTime = new Date();
        String whereClause;
        // With an original modified time, updates only rows whose local modified time is older, so
        // a newer local edit is not overwritten.
        if (!TextUtils.isEmpty(originalModifiedTime)) {
            whereClause = " AND local_modified_time < '" + originalModifiedTime + "'";
        } else {
            whereClause = "";
        }
        WorkActionVisibilityDao3 configurationDao = WorkActionVisibilityDao3.getInstance(context);
        WorkActionVisibilityDao2.getInstance(context);
        // Read once before writing; it decides whether visibility rows are created after the
        // insert or the update.
        boolean configurationExists = configurationDao.existsForWorkSpec(work.getWorkSpecId());
        // Resolve local ids from remote ids before writing, so the row points at local form and
        // parent rows.
        if (work.getFormId() == null && work.getRemoteFormId() != null) {
            work.setFormId(FormRepository.getInstance(context).findIdByRemoteId(db, work.getRemoteFormId()));
        }
        if (work.getSubTaskParentLocalId() == null && work.getSubTaskParentRemoteId() != null) {
            work.setSubTaskParentLocalId(getLocalIdByRemoteId(db, work.getSubTaskParentRemoteId()));
        }
        // Both local times are stamped now; the update paths below put back the existing row's
        // creation time.
        work.setLocalCreatedTime(currentTime);
        work.setLocalModifiedTime(currentTime);
        if (work.getDeleted() == null) {
            work.setDeleted(Boolean.FALSE);
        }
        if (work.getCreatedTime() == null) {
            work.setCreatedTime(currentTime);
        }
        // A caller passing an original modified time keeps the work's own modified time instead of
        // now.
        if (originalModifiedTime == null) {
            work.setModifiedTime(currentTime);
        }
        // CONFLICT_IGNORE returns -1 when a unique constraint already holds the row, which sends
        // control to the update paths below.
        long localWorkId = db.insertWithOnConflict("works", null, work.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);
        if (localWorkId != -1L) {
            // Temporary works and online placeholders get no visibility rows; only fresh, regular
            // works are passed to createVisibilityStatuses here.
            if (configurationExists && !work.getTemporary() && !onlinePlaceHolder) {
                createVisibilityStatuses(work);
            }
            // A caller-supplied id that differs from the inserted row id falls through to the
            // update paths.
            if (work.getId() == null || AppUtils.areEqual(work.getId(), localWorkId)) {
                work.setId(localWorkId);
                work.setLocalId(localWorkId);
                // Media is updated only for non-temporary works that are not online works; a null
                // online flag counts as not online.
                if (work.getTemporary() != null && !work.getTemporary()
                        && (work.getOnlineWork() == null || work.getOnlineWork() != null && !work.getOnlineWork())) {
                    AppUtils.updateWorkMedia(db, context.getContentResolver(), work);
                }
                return 1;
            }
        }
        // the insert was ignored, so update the existing row by local id or by remote id
        if (work.getLocalId() != null && existsLocal(db, work.getLocalId())) {
            work.setLocalId(work.getLocalId());
            // The stored row is read before the update so its creation time can be kept and its
            // form compared in isChanged.
            Work existingWork = getWorkRow(db, work.getLocalId(), false);
            // The local modified time is bumped only when the form's modified time changed;
            // otherwise it remains the value stamped at the top.
            if (isChanged(db, work, existingWork)) {
                work.setLocalModifiedTime(new Date());
            }
            // Keep the original creation time of the existing row.
            work.setLocalCreatedTime(existingWork.getLocalCreatedTime());
            if (work.getTemporary() != null && !work.getTemporary()
                    && (work.getOnlineWork() == null || work.getOnlineWork() != null && !work.getOnlineWork())) {
                AppUtils.updateWorkMedia(db, context.getContentResolver(), work);
            }
            // The modified-time guard is appended to the _id match; when it blocks, rowsUpdated is
            // 0 and no sub task or visibility work follows.
            int rowsUpdated = db.update("works", work.toContentValues(null), "_id = " + work.getLocalId() + whereClause,
                    null);
            // After the parent row updates, its sub tasks take on its remote id; this is skipped
            // for works that are themselves sub tasks by local parent.
            if (rowsUpdated == 1) {
                if (!hasLocalParent(work.getLocalId())) {
                    List<Work> subTaskWorks = getSubTasksByLocalParent(work.getLocalId());
                    if (subTaskWorks != null) {
                        for (Work subTaskWork : subTaskWorks) {
                            subTaskWork.setSubTaskParentRemoteId(work.getRemoteId());
                            subTaskWork.setLocalModifiedTime(currentTime);
                            // The same guard applies to each sub task, so a sub task edited
                            // locally after the original time keeps its stored parent remote id.
                            db.update("works", subTaskWork.toContentValues(null),
                                    "_id = " + subTaskWork.getLocalId() + whereClause, null);
                        }
                    }
                }
                if (configurationExists && !work.getTemporary() && !onlinePlaceHolder) {
                    createVisibilityStatuses(work);
                }
            }
            return rowsUpdated;
        }
        // Fallback for rows that were synced but are not known by the given local id.
        if (work.getRemoteId() != null && existsRemote(db, work.getRemoteId())) {
            Work existingWork = getWorkByRemoteIdRaw(db, work.getRemoteId());
            if (isChanged(db, work, existingWork)) {
                work.setLocalModifiedTime(new Date());
            }
            if (existingWork != null) {
                work.setLocalCreatedTime(existingWork.getLocalCreatedTime());
            }
            if (work.getTemporary() != null && !work.getTemporary()
                    && (work.getOnlineWork() == null || work.getOnlineWork() != null && !work.getOnlineWork())) {
                AppUtils.updateWorkMedia(db, context.getContentResolver(), work);
            }
            // Every row carrying this remote id is updated, which can be more than one local copy.
            int rowsUpdated = db.update("works", work.toContentValues(null),
                    "remote_id = " + work.getRemoteId() + whereClause, null);
            // Unlike the local-id path, visibility rows are created here whatever the update count
            // was.
            if (configurationExists && !work.getTemporary() && !onlinePlaceHolder) {
                createVisibilityStatuses(work);
            }
            return rowsUpdated;
        }
        // Neither a known local id nor a known remote id: nothing is written and 0 is returned.
        return 0;
    }

    /**
     * Maps each spec visible only to managers to its eligible employee ids for work sync. The
     * cursor is not closed if the query throws.
     */
    public HashMap<Long, String> buildWorkMap() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        HashMap<Long, String> workSpecIds = new HashMap<>();
        // One row per distinct pair of spec id and eligible list; the map keeps the last list read
        // for each spec id.
        Cursor cursor = db.rawQuery(" SELECT DISTINCT wsp._id, wsp. eligible_employeeids_work_sync FROM works JOIN work_specs wsp ON ( works.work_spec_id =  wsp._id ) WHERE wsp.visible_only_manager_works = 'true'",
                null);
        while (cursor.moveToNext()) {
            workSpecIds.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return workSpecIds;
    }

    /**
     * Reads the location column from the inline subquery built for the work's spec;
     * getWorkCoordinates reads the same column from the stored view.
     */
    public String getLocation(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String underEmps = SettingsStore.getInstance(context).getString("employeeUnderId");
        String query = DatabaseSchemaSetup.getWorkFormFieldsSubquery(getWorkSpecIdFor(workId), underEmps);
        Cursor cursor = null;
        try {
            cursor = db.query("(" + query + ")work_form_fields_view", new String[]{"location"}, "_id = '" + workId + "'",
                    null, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs saveWork on the shared database. Both methods lock the same instance, so the nested
     * call simply re-enters the lock.
     */
    public synchronized int saveWorkDefault(Work work, String originalModifiedTime, boolean onlinePlaceHolder) {
        new Date();
        return saveWork(DatabaseManager.getInstance(context).getSharedDatabase(), work, originalModifiedTime,
                onlinePlaceHolder);
    }

    /**
     * Returns 0 when no employee field with the selector exists on the work form; actionSpecFormId
     * is not used in the query.
     */
    public Long getEmpIdBySelector(String selector, Long actionSpecFormId, Long workFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Fields hold the employee's local _id in local_value, and the join maps it to emp_id.
            // A null selector becomes the text null through String.valueOf.
            cursor = db.rawQuery("SELECT  e. emp_id FROM employees e  JOIN fields f  ON e._id =  f.local_value INNER JOIN field_specs fs  ON  f .field_spec_id =  fs._id WHERE  fs. selector = ? AND  f. local_form_id = "
                    + workFormId, new String[]{String.valueOf(selector)});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null for a missing work or a NULL form id; updateDistance passes this value straight on.
     */
    public Long getFormIdForWork(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_form_id FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes is_actionable and is_actionable_to_subordinates. The subordinate flag is computed
     * only when the user cannot act and the spec has subordinate visibility; trackPending records
     * the spec id for sync.
     */
    public void updateActionableFlags(DatabaseWrapper db, WorkSpecRepository workSpecRepository, Long workSpecId,
                                      Work workAssignment, boolean trackPending) {
        // The work computes the user's own flag from the given database.
        boolean isActionable = workAssignment.isActionable(db, null, workAssignment, false, false);
        if (isActionable) {
            if (trackPending) {
                SyncCounter.pendingWorkIds.add(workSpecId);
            }
            // When the user can act, the subordinate flag is written as true as well.
            setActionableFlags(db, isActionable, isActionable, workAssignment.getId());
        } else if (workSpecRepository.getWorkSpec(workSpecId).hasSubordinateVisibility()) {
            // The subordinate flag is computed only when the spec allows subordinate visibility;
            // otherwise the else branch writes false for both.
            setActionableFlags(db, isActionable, workAssignment.isActionableToSubordinates(null, workAssignment, true),
                    workAssignment.getId());
        } else {
            setActionableFlags(db, isActionable, isActionable, workAssignment.getId());
        }
    }

    /**
     * Returns a comma-separated list of the action spec ids that are assigned by
     * expression and pass their form rules.
     */
    public String getAssignableActionSpecIds(DatabaseWrapper db, Long workId) {
        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        List<WorkActionSpec> finalActionSpecs = new ArrayList<>();
        List<Object> actionSpecIds = new ArrayList<>();
        Work workAssignment = getWork(workId);
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        WorkActionSpecDao actionSpecsDao = WorkActionSpecDao.getInstance(context);
        WorkNextActionStore workNextActionStore = WorkNextActionStore.getInstance(context);
        WorkActionInvitationDao workInvitationDao = WorkActionInvitationDao.getInstance(context);
        // The current status decides the candidates; with no status, no candidates are built and
        // the result is the empty string.
        WorkStatusDto workStatus = workStatusDao.getWorkStatus(db, workId);
        Form form;
        if (workStatus != null && workStatus.getFormId() != null) {
            form = formRepository.readFormById(db, workStatus.getFormId());
        } else {
            form = null;
        }
        if (workStatus != null && workStatus.getActionSpecId() != null) {
            WorkActionSpec baseActionSpec = actionSpecsDao.queryActionSpecById(db, workStatus.getActionSpecId());
            // Next actions come from the current action once its form is submitted, or when it has
            // no form; a current action still in draft stays the only candidate.
            if (baseActionSpec != null && baseActionSpec.getFormSpecUniqueId() == null
                    || baseActionSpec != null && baseActionSpec.getFormSpecUniqueId() != null
                    && workStatus.getFormId() != null && form != null
                    && (form.getDraft() != null && !form.getDraft() || form.getDraft() == null)) {
                actionSpecs = workNextActionStore.getNextActionsOn(db, workStatus.getActionSpecId());
            } else if (baseActionSpec != null) {
                actionSpecs.add(baseActionSpec);
            }
        } else if (workStatus != null) {
            // A status with no current action starts from every action spec of its work spec.
            actionSpecs = actionSpecsDao.getActionSpecs(workStatus.getWorkSpecId());
        }
        // Field conditions apply only when the current action's form exists and is explicitly not
        // a draft; a NULL draft flag skips this filter.
        if (workStatus != null && workStatus.getActionSpecId() != null && actionSpecs != null && actionSpecs.size() > 0
                && workStatus.getFormId() != null && form != null && form.getDraft() != null && !form.getDraft()) {
            // filter the next action specs by their conditions on the submitted form fields
            WorkNextActionSpecConditionDao conditionDao = WorkNextActionSpecConditionDao.getInstance(context);
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            FieldsDao fieldsDao = FieldsDao.getInstance(context);
            for (int i = 0; i < actionSpecs.size(); i++) {
                ArrayList<WorkNextActionSpecConditionsDto2> conditions = conditionDao.findByActionAndNextSpecWith(db,
                        workStatus.getActionSpecId(), actionSpecs.get(i).getId());
                if (conditions != null && conditions.size() > 0) {
                    actionSpecIds.add(actionSpecs.get(i).getUniqueId());
                    // Each condition group is seeded the same way as in the visibility rules:
                    // false for OR, true for AND.
                    boolean result = conditions.get(0).getConjunction().intValue() != 0;
                    for (int j = 0; j < conditions.size(); j++) {
                        WorkNextActionSpecConditionsDto2 condition = conditions.get(j);
                        if (condition.getConditionType().intValue() == 1) {
                            FieldSpec fieldSpec = fieldSpecDao.getFieldSpec(db,
                                    formRepository.getFormSpecIdById(db, workStatus.getFormId()),
                                    condition.getFieldSpecUniqueId());
                            if (fieldSpec != null) {
                                fieldsDao.getFieldForSpec(db, workStatus.getFormId(), fieldSpec.getId());
                            }
                            FormField formField;
                            // Only source-1 conditions read the work's own form; any other type-1
                            // condition finds no field and fails the group.
                            if (condition.getSource() != null && condition.getSource().intValue() == 1
                                    && (fieldSpec = fieldSpecDao.getFieldSpec(db,
                                    formRepository.getFormSpecIdById(db, workAssignment.getFormId()),
                                    condition.getFieldSpecUniqueId())) != null) {
                                formField = fieldsDao.getFieldForSpec(db, workAssignment.getFormId(), fieldSpec.getId());
                            } else {
                                formField = null;
                            }
                            if (formField != null) {
                                boolean conditionResult = AppUtils.evaluateNextActionCondition(db,
                                        formField.getLocalValue(), formField.getValue(), fieldSpec.getType(), condition);
                                result = condition.getConjunction().intValue() == 0 ? result || conditionResult
                                        : result && conditionResult;
                            } else {
                                // A missing field fails the group from here on in an AND group,
                                // since false && x stays false; in an OR group a later match can
                                // still turn it true.
                                result = false;
                            }
                        }
                    }
                    if (result) {
                        finalActionSpecs.add(actionSpecs.get(i));
                    }
                } else {
                    // A next action with no conditions passes without filtering.
                    finalActionSpecs.add(actionSpecs.get(i));
                }
            }
        } else {
            // Without a submitted form the candidates go on unfiltered to the form rules below.
            finalActionSpecs = actionSpecs;
        }
        String assignableActionSpecIds = "";
        if (finalActionSpecs != null && finalActionSpecs.size() > 0) {
            for (WorkActionSpec baseActionSpec : finalActionSpecs) {
                // Only actions that pass checkFormRules and are assigned by expression to this
                // work are listed.
                if (baseActionSpec != null && checkFormRulesDefault(baseActionSpec, workAssignment)) {
                    if (!workAssignment.isAssignedByExpression(baseActionSpec.getId(), workAssignment)) {
                        workInvitationDao.hasUnsyncedInvitations(workAssignment.getId());
                    } else {
                        // Ids are appended with commas; for example 7 then 9 builds "7,9".
                        assignableActionSpecIds = assignableActionSpecIds + (TextUtils.isEmpty(assignableActionSpecIds) ? baseActionSpec.getId()
                                : "," + baseActionSpec.getId());
                    }
                }
            }
        }
        return assignableActionSpecIds;
    }

    /**
     * Same column as getLocation, read from the stored view; the quoted id still matches through
     * column affinity.
     */
    public String getWorkCoordinates(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("work_form_fields_view", new String[]{"location"}, "_id = '" + workId + "'", null, null,
                    null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Recomputes both actionable flags on the shared database without recording the spec as
     * pending.
     */
    public void refreshActionable(WorkSpecRepository workSpecRepository, Long workSpecId, Work work) {
        updateActionableFlags(DatabaseManager.getInstance(context).getSharedDatabase(), workSpecRepository, workSpecId,
                work, false);
    }

    /**
     * Value of the work form's location-type field; null when the form has no spec or no such
     * field.
     */
    public String getFieldValue(long formId) {
        FormRepository formRepository = FormRepository.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        Long formSpecId = formRepository.getFormSpecId(formId);
        if (formSpecId != null) {
            // Looks up the form spec's location-type field spec, then the form's field for that
            // spec, and returns its value.
            Long fieldSpecId = fieldSpecDao.getFieldSpecId(formSpecId, EffortProvider.FieldSpecs.TYPE_LOCATION);
            FormField formField = fieldsDao.findField(formId, fieldSpecId);
            if (formField != null) {
                return formField.getValue();
            }
        }
        return null;
    }

    /**
     * The name column of the stored view; null when the work is not in the view.
     */
    public String getWorkName(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("work_form_fields_view", new String[]{"name"}, "_id = '" + workId + "'", null, null, null,
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The id is written as text, so a null eventId stores the string null.
     */
    public synchronized void setAndroidEventId(DatabaseWrapper db, long workId, Long eventId) {
        ContentValues values = new ContentValues();
        values.put("android_event_id", "" + eventId);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Returns 0 when the action spec has no linked form spec.
     */
    public Long getFormIdForActionSpec(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // Logs the action spec id at warning level on every call.
        Log.w("WorksDao", "action spec id " + actionSpecId);
        Cursor cursor = null;
        try {
            // Links the action spec to its form spec through the form spec's unique id.
            cursor = db.rawQuery("SELECT  f. _id FROM form_specs f  JOIN work_action_specs w  ON f.unique_id =  w.form_spec_unique_id WHERE  w. _id = "
                    + actionSpecId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * False both for a missing or deleted work and when the flag is unset.
     */
    public boolean isRejected(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean rejected;
        try {
            cursor = db.rawQuery("SELECT rejected FROM works WHERE _id = " + workId + " AND deleted = 'false'", null);
            boolean hasRow = cursor.moveToNext();
            rejected = false;
            if (!hasRow) {
                return false;
            }
            if (!cursor.isNull(0)) {
                // Parsed with Boolean.parseBoolean, so any text other than "true", ignoring case,
                // is false.
                rejected = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rejected;
    }

    /**
     * Writes "true" or "false" as text, the same form the cleanup queries filter on.
     */
    public synchronized void setCached(long workId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("cached", "" + value);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Open, non-rejected works of the spec that have a status row; one id is added per status row.
     */
    public List<Long> getLocalWorkIdsForSpec(long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select local_work_id from work_statuses join works on local_work_id=works._id where rejected = 'false' and completed= 'false' and works.work_spec_id = "
                    + workSpecId, null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Comma-joined remote ids of the spec's non-temporary works.
     */
    public String getRemoteIdsForSpec(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> worksList = new ArrayList<>();
        String worksSet = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", new String[]{"remote_id"}, "temporary = 'false' AND work_spec_id = " + workSpecId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                worksList.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null rather than an empty string when the spec has no non-temporary works.
        return worksList.size() > 0 ? TextUtils.join(",", worksList) : worksSet;
    }

    /**
     * Null when the work is missing or not shared; a shared work can also return a NULL list.
     */
    public String getWorkSharingEmpIds(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT work_sharing_emp_ids FROM works WHERE _id = " + workId
                    + " AND work_sharing = 'true'", null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Also marks the row dirty, which makes it count in getDirtyWorks and countDirtyRelated.
     */
    public synchronized void setDeleted(boolean deleted, long workId) {
        DatabaseManager.getInstance(context).getSharedDatabase()
                .execSql("UPDATE works SET deleted = '" + deleted + "',dirty = 'true' WHERE _id = " + workId);
    }

    /**
     * Returns remote ids, not local ids, of works downloaded from online search.
     */
    public List<Long> getDownloadedSearchWorkIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT works.remote_id FROM works WHERE is_work_downloaded_from_online_search = 'true'",
                    null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Maps each shared work's local id to its raw comma-separated list; cleanSearchWorks splits
     * these lists.
     */
    public HashMap<Long, String> getSharingEmpIdsBySpec(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashMap<Long, String> workEmployees = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id,work_sharing_emp_ids FROM works WHERE work_spec_id = " + workSpecId
                    + " AND work_sharing = 'true'", null);
            while (cursor.moveToNext()) {
                workEmployees.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workEmployees;
    }

    /**
     * Soft delete: sets the flag only when a local row exists and does not mark it dirty.
     */
    public void markDeletedByRemote(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The existence check reads the default database, while the update below writes to the
        // shared one.
        if (getInstance(context).getWorkByRemoteId(remoteId) != null) {
            ContentValues values = new ContentValues();
            AppUtils.putFlag(values, "deleted", Boolean.TRUE);
            db.update("works", values, "remote_id = " + remoteId, null);
        }
    }

    /**
     * Runs one query per spec; works marked as favorites match every pass, so their remote ids
     * repeat once per spec.
     */
    public List<Long> getFavoriteOrVisibleWorkIds(HashMap<Long, String> visibleManagerWorkSpecIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        List<Long> workIds = new ArrayList<>();
        appPreferences.getStringOr("employeeUnderId", " ");
        Iterator<Long> iterator = visibleManagerWorkSpecIds.keySet().iterator();
        Cursor cursor = null;
        while (iterator.hasNext()) {
            // For example with eligible list "3,4", cached works assigned to neither 3 nor 4 are
            // returned; a NULL assignee never satisfies NOT IN.
            String query = " SELECT works.remote_id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE ( works.assigned_to NOT IN ( "
                    + visibleManagerWorkSpecIds.get(iterator.next())
                    + ") AND wsp.visible_only_manager_works = 'true' AND cached = 'true' ) OR works.favorite = 'true'";
            try {
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    workIds.add(Long.valueOf(cursor.getLong(0)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return workIds;
    }

    /**
     * Null only when no row exists for the id.
     */
    public Long getWorkSpecId(DatabaseWrapper db, Long workId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT work_spec_id FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates every work sharing this form id, not a single work.
     */
    public synchronized void setDistance(float distance, long formId) {
        // The float is spliced in as its Java text, for example 1234.5.
        DatabaseManager.getInstance(context).getSharedDatabase()
                .execSql("UPDATE works SET distance = " + distance + " WHERE local_form_id = " + formId);
    }

    /**
     * The assignee list is the assigned employee plus any sharing employees when sharing is on;
     * matched as exact strings against the stored employee id.
     */
    public boolean isAssignedToMe(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String employeeId = SettingsStore.getInstance(context).getString("employeeId");
        if (TextUtils.isEmpty(employeeId)) {
            return false;
        }
        Cursor cursor = null;
        try {
            // For example assigned_to 5 with sharing list "8,9" builds "5,8,9"; unassigned works
            // yield no row.
            cursor = db.rawQuery("SELECT (CASE WHEN work_sharing = 'true' AND work_sharing_emp_ids IS NOT NULL THEN assigned_to || ',' || work_sharing_emp_ids ELSE assigned_to END ) AS assignee FROM works WHERE _id = "
                    + workId + " AND assigned_to IS NOT NULL ", null);
            if (cursor.moveToNext()) {
                String[] workEmployees = cursor.getString(0).split(",");
                for (String workEmployee : workEmployees) {
                    // An exact string match: "5" does not equal " 5", so spaces in the stored list
                    // prevent a match.
                    if (workEmployee.equals(employeeId)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Order-preserving union with duplicates removed; quadratic in list size.
     */
    public List<Long> unionIds(List<Long> list1, List<Long> list2) {
        List<Long> workIds = new ArrayList<>();
        for (Long id : list1) {
            // contains uses equals, so Long values compare by value, not by identity.
            if (!workIds.contains(id)) {
                workIds.add(id);
            }
        }
        for (Long id : list2) {
            if (!workIds.contains(id)) {
                workIds.add(id);
            }
        }
        return workIds;
    }

    /**
     * Runs getWorkSpecId against the default database.
     */
    public Long getWorkSpecIdFor(Long workId) {
        return getWorkSpecId(DatabaseManager.getInstance(context).getDatabase(), workId);
    }

    /**
     * Works that cannot be loaded are skipped; every remaining one has its actionable flags
     * recomputed.
     */
    public void refreshWorks(List<Long> workIds) {
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
        for (Long workId : workIds) {
            Work work = getWork(workId);
            if (work == null) {
                continue;
            }
            refreshActionable(workSpecRepository, work.getWorkSpecId(), work);
        }
    }

    public boolean isAssignedByActionSpec(DatabaseWrapper db, Long actionSpecId, Work work, String assignedTo) {
        Long workId = work.getId();
        Long formId = work.getFormId();
        Cursor cursor = null;
        boolean isAssigned;
        try {
            // True when the action spec assigns to a work-field employee and this work's form
            // field whose selector equals that expression holds one of the assignedTo values,
            // spliced into IN(...).
            cursor = db.rawQuery("SELECT COUNT(*) FROM works w JOIN forms fo ON fo._id = w.local_form_id JOIN fields f ON f.local_form_id = fo._id JOIN field_specs fs ON f.field_spec_id = fs._id JOIN work_action_specs was ON w.work_spec_id = was.work_spec_id WHERE  was. _id = "
                    + actionSpecId + " AND  w. _id = " + workId + " AND  f. local_form_id = " + formId
                    + " AND  was. assign_to_work_field_emp = 'true' AND was.assign_to_work_field_emp_expression =  fs. selector AND f.local_value IN("
                    + assignedTo + ")", null);
            boolean hasRow = cursor.moveToNext();
            isAssigned = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                isAssigned = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isAssigned;
    }

    /**
     * Reads the flag written by setActionableFlags; a NULL flag or a missing row reads as false.
     */
    public boolean isActionable(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_actionable FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return Boolean.parseBoolean(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Spec id of the first work using this form; null when none does.
     */
    public Long getWorkSpecIdByForm(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT work_spec_id FROM works WHERE local_form_id = " + formId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as refreshWorks, but on the given database.
     */
    public void updateActionableList(List<Long> works, DatabaseWrapper db) {
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
        for (Long workId : works) {
            Work workAssignment = getWork(workId);
            if (workAssignment == null) {
                continue;
            }
            updateActionableFlags(db, workSpecRepository, workAssignment.getWorkSpecId(), workAssignment, false);
        }
    }

    /**
     * Like evaluateFormRules, but reads only conditions of type 5 and also records the error
     * messages of the failing groups in excludedKeys. A missing action spec or an inactive work passes.
     */
    public boolean checkWorkRules(Long actionSpecId, Long workId) {
        excludedKeys.clear();
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        WorkActionSpecVisibilityConditionsDao conditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(context);
        WorkActionSpecDao actionSpecsDao = WorkActionSpecDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        WorkActionSpec actionSpec = actionSpecsDao.getActionSpec(actionSpecId);
        // getActiveWork resolves through the remote id and ignores deleted rows.
        Work workAssignment = getActiveWork(workId);
        if (actionSpec != null && workAssignment != null) {
            // Only type-5 conditions are read, grouped the same way as in evaluateFormRules.
            Map<String, List<WorkActionSpecVisibilityCondition>> conditionsMap = conditionsDao.getGroupedConditionsOfType(actionSpec.getId(), 5);
            if (conditionsMap.isEmpty()) {
                return true;
            }
            Map<String, Boolean> evaluationMap = new HashMap<>();
            for (Map.Entry<String, List<WorkActionSpecVisibilityCondition>> entry : conditionsMap.entrySet()) {
                List<WorkActionSpecVisibilityCondition> conditions = entry.getValue();
                if (conditions != null && conditions.size() > 0) {
                    FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                    FieldsDao fieldsDao = FieldsDao.getInstance(context);
                    boolean result = conditions.get(0).getConjunction().intValue() != 0;
                    boolean isExcluded = false;
                    for (WorkActionSpecVisibilityCondition condition : conditions) {
                        long formSpecId;
                        if (condition.getDependentActionSpecId() != null
                                && condition.getDependentActionSpecId().longValue() != -1L) {
                            WorkActionSpec dependency = actionSpecsDao.getActionSpec(condition.getDependentActionSpecId());
                            formSpecId = FormSpecDao.getInstance(context).getIdByUniqueId(dependency.getFormSpecUniqueId());
                        } else {
                            formSpecId = formRepository.getFormSpecId(workAssignment.getFormId());
                        }
                        if (condition.getConditionType().intValue() == 1) {
                            FieldSpec formFieldSpec = fieldSpecDao.getFieldSpec(formSpecId, condition.getFieldSpecUniqueId());
                            FormField formField = null;
                            if (formFieldSpec != null) {
                                if (condition.getDependentActionSpecId() == null
                                        || condition.getDependentActionSpecId().longValue() == -1L) {
                                    formField = fieldsDao.findField(workAssignment.getFormId(), formFieldSpec.getId());
                                } else {
                                    // Here the history is looked up with the workId argument, not
                                    // the loaded row's id.
                                    WorkStatusHistoryDto history = workStatusHistoryDao.findLatestByWorkActionDefault(workId,
                                            condition.getDependentActionSpecId());
                                    if (history != null && history.getFormId() != null) {
                                        formField = fieldsDao.findField(history.getFormId(), formFieldSpec.getId());
                                    }
                                }
                            }
                            if (formField != null) {
                                formField.setType(formFieldSpec.getType());
                                boolean formRuleResult = AppUtils.evaluateCondition(formField, condition);
                                result = condition.getConjunction().intValue() == 0 ? result || formRuleResult
                                        : result && formRuleResult;
                            } else {
                                boolean referenceFormIsNotEnabledYet = condition.getOperator().intValue() == 23;
                                result = condition.getConjunction().intValue() == 0
                                        ? result || referenceFormIsNotEnabledYet
                                        : result && referenceFormIsNotEnabledYet;
                            }
                        } else if (condition.getConditionType().intValue() == 4 && condition.getReferenceActionSpecId() == null) {
                            Long parentId = workAssignment.getRemoteId() == null ? Long.valueOf(0L) : workAssignment.getRemoteId();
                            List<HashMap> mapList;
                            if (condition.getSubTaskSpecId() != null) {
                                mapList = getSubTaskWorkNames(condition.getSubTaskSpecId(), workAssignment.getLocalId(), parentId);
                            } else {
                                mapList = null;
                            }
                            boolean conditionResult = true;
                            if (mapList != null) {
                                for (int mapCounter = 0; mapCounter < mapList.size(); mapCounter++) {
                                    Long subTaskLocalWorkId = Long.parseLong(mapList.get(mapCounter).get("localWorkId").toString());
                                    boolean subTaskIsCompleted = workStatusDao.isCompleted(subTaskLocalWorkId);
                                    Work subTaskWork = getWork(subTaskLocalWorkId);
                                    if (condition.getOperator().intValue() == -1 ? !subTaskIsCompleted
                                            : condition.getOperator().intValue() == -2 ? !isRejected(subTaskLocalWorkId)
                                            : condition.getOperator().intValue() == -3 && !subTaskIsCompleted
                                            && subTaskWork != null && !subTaskWork.isRejected()) {
                                        conditionResult = false;
                                    }
                                }
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || conditionResult
                                    : result && conditionResult;
                        } else if (condition.getOperator().intValue() == -1 && condition.getReferenceActionSpecId() != null) {
                            boolean groupResult;
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            // a referenced action whose own form rules fail counts as satisfied
                            if (!groupResult && !evaluateFormRules(
                                    actionSpecsDao.getActionSpec(condition.getReferenceActionSpecId()),
                                    workAssignment)) {
                                groupResult = true;
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || groupResult
                                    : result && groupResult;
                        } else if (condition.getOperator().intValue() != -5 || condition.getReferenceActionSpecId() == null) {
                            result = true;
                        } else {
                            boolean groupResult;
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            if (!groupResult && !evaluateFormRules(
                                    actionSpecsDao.getActionSpec(condition.getReferenceActionSpecId()),
                                    workAssignment)) {
                                groupResult = true;
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || !groupResult
                                    : result && !groupResult;
                        }
                        // Unlike evaluateFormRules, only effect 5 is tracked; effect 1 plays no
                        // part here.
                        if (AppUtils.hasValue(condition.getEffects(), 5)) {
                            isExcluded = true;
                        }
                    }
                    // A matching group is visible unless any condition carries effect 5; a failing
                    // group is visible only with effect 5.
                    if (result) {
                        boolean visible = !isExcluded;
                        if (!visible) {
                            // The first condition's error message stands for the whole group.
                            excludedKeys.add(conditions.get(0).getErrorMessage());
                        }
                        evaluationMap.put(entry.getKey(), visible);
                        continue;
                    }
                    if (!isExcluded) {
                        excludedKeys.add(conditions.get(0).getErrorMessage());
                    }
                    // For example a failing group without effect 5 records its message and stores
                    // false, which makes the method return false.
                    evaluationMap.put(entry.getKey(), isExcluded);
                }
            }
            for (Map.Entry<String, Boolean> entry : evaluationMap.entrySet()) {
                if (!entry.getValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the flag written by setRelevantFlags; NULL reads as false.
     */
    public boolean isWorkRelevant(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_work_relevant FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return Boolean.parseBoolean(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Display-formatted counterpart of getFormStartTime, keyed by local id.
     */
    public String getFormStarts(DatabaseWrapper db, Long workId) {
        String startDate = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT starts FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                startDate = DateTimeUtils.formatDisplayDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startDate;
    }

    /**
     * Writes both flags of one row in a single update.
     */
    public synchronized void setActionableFlags(DatabaseWrapper db, boolean actionable, boolean actionableToSubordinates,
                                                Long workId) {
        ContentValues values = new ContentValues();
        AppUtils.putFlag(values, "is_actionable", actionable);
        AppUtils.putFlag(values, "is_actionable_to_subordinates", actionableToSubordinates);
        db.update("works", values, "_id = " + workId, null);
    }

    public boolean hasSubTaskPermission(DatabaseWrapper db, Long formId, String ids) {
        Cursor cursor = null;
        boolean isSubTaskEmployee;
        try {
            // Counts distinct type-15 employee values on the form that match a sub task permission
            // field and whose emp_id is in the spliced ids list.
            cursor = db.rawQuery("SELECT COUNT(DISTINCT local_value) FROM fields f JOIN work_sub_task_employee_permissions sep ON f.field_spec_unique_id = sep.work_emp_field_spec_unique_id JOIN field_specs fs ON f.field_spec_id = fs._id JOIN employees e ON f.local_value = e._id WHERE f.local_form_id = "
                    + formId + " AND fs.type = 15 AND e.emp_id IN(" + ids + ")", null);
            boolean hasRow = cursor.moveToNext();
            isSubTaskEmployee = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                isSubTaskEmployee = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSubTaskEmployee;
    }

    /**
     * Returns the ids of works whose forms FieldsDao reports for the given form ids and modified
     * time, as a comma-separated string.
     */
    public String getFormFieldIdsByForm(String formIds, String modifiedTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String matchingFormIds = FieldsDao.getInstance(context).getRecentFormIdsByValue(formIds, modifiedTime);
        List<Long> fieldIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The ids from FieldsDao are spliced into IN(...).
            cursor = db.query("work_form_fields_view", new String[]{"_id"}, "local_form_id IN(" + matchingFormIds + ")",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                fieldIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", fieldIds);
    }

    /**
     * Runs getWorkByLocalFormId against the default database.
     */
    public Work getWorkByFormId(long formId) {
        return getWorkByLocalFormId(formId, DatabaseManager.getInstance(context).getDatabase());
    }

    /**
     * Writes both relevance flags of one row in a single update.
     */
    public synchronized void setRelevantFlags(DatabaseWrapper db, boolean relevant, boolean relevantToSubordinates,
                                              Long workId) {
        ContentValues values = new ContentValues();
        AppUtils.putFlag(values, "is_work_relevant", relevant);
        AppUtils.putFlag(values, "is_work_relevant_to_subordinates", relevantToSubordinates);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Returns null rather than an empty list when the work has no sub tasks.
     */
    public List<Work> getSubTasksByLocalParent(Long parentId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Work> workAssignments = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM works WHERE sub_task_parent_work_local_id = " + parentId, null);
            // The list is created only when rows exist.
            if (cursor.getCount() > 0) {
                workAssignments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workAssignment = new Work();
                workAssignment.load(cursor, context, db);
                workAssignments.add(workAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignments;
    }

    /**
     * Null for a missing work or a NULL form id.
     */
    public Long getFormId(DatabaseWrapper db, Long workId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_form_id FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * First work using the form, or null when none does.
     */
    public Work getWorkByLocalFormId(long localFormId, DatabaseWrapper db) {
        Work workAssignment = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS, "local_form_id = " + localFormId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                workAssignment = new Work();
                workAssignment.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignment;
    }

    /**
     * Relevance counterpart of refreshWorks; works that cannot be loaded are skipped.
     */
    public void refreshWorkEntries(List<Long> workIds) {
        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
        for (Long workId : workIds) {
            Work work = getWork(workId);
            if (work == null) {
                continue;
            }
            updateRelevanceFor(workSpecRepository, work.getWorkSpecId(), work);
        }
    }

    /**
     * Same as getSubTasksByLocalParent but keyed on the parent's remote id; it also returns null
     * when none exist.
     */
    public List<Work> getSubTasksByRemoteParent(Long parentId, DatabaseWrapper db) {
        ArrayList<Work> workAssignments = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM works WHERE sub_task_parent_work_id = " + parentId, null);
            if (cursor.getCount() > 0) {
                workAssignments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workAssignment = new Work();
                workAssignment.load(cursor, context, db);
                workAssignments.add(workAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignments;
    }

    public Long getFormIdOf(Long workId) {
        return getFormId(DatabaseManager.getInstance(context).getDatabase(), workId);
    }

    /**
     * workId is a local id; getActiveWorkByRemote maps it to its remote id first.
     */
    public Work getActiveWork(long workId) {
        return getActiveWorkByRemote(DatabaseManager.getInstance(context).getDatabase(), workId);
    }

    /**
     * Stored as a comma-separated list; countNextActions matches single entries inside it.
     */
    public synchronized void setNextActionSpecIds(DatabaseWrapper db, long workId, String nextActionIds) {
        ContentValues values = new ContentValues();
        values.put("next_action_spec_ids", "" + nextActionIds);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Copies an active work as a new local, unsynced, dirty work owned by and assigned to the
     * current employee. Returns the new id, or null when the source is missing or deleted.
     */
    public Long cloneWork(Long workId, Long prerequisiteFormId, Long actionSpecFormId) {
        Work prerequisiteWork = getActiveWork(workId);
        if (prerequisiteWork == null) {
            return null;
        }
        // Clearing the local and remote ids makes saveWork insert a new row rather than update the
        // original.
        prerequisiteWork.setId(null);
        prerequisiteWork.setLocalId(null);
        prerequisiteWork.setRemoteId(null);
        prerequisiteWork.setRemoteFormId(null);
        // The copy points at the prerequisite form id passed in.
        prerequisiteWork.setFormId(prerequisiteFormId);
        prerequisiteWork.setCreatedTime(new Date());
        prerequisiteWork.setModifiedTime(new Date());
        prerequisiteWork.setDirty(Boolean.TRUE);
        // the logged in employee becomes the owner of the cloned work
        prerequisiteWork.setCreatedBy(SettingsStore.getInstance(context).getLong("employeeId"));
        prerequisiteWork.setModifiedBy(SettingsStore.getInstance(context).getLong("employeeId"));
        prerequisiteWork.setLocalCreatedTime(new Date());
        prerequisiteWork.setLocalModifiedTime(new Date());
        Boolean no = Boolean.FALSE;
        prerequisiteWork.setRejected(no);
        prerequisiteWork.setRejectedFormId(null);
        prerequisiteWork.setAssignedTo(SettingsStore.getInstance(context).getLong("employeeId"));
        prerequisiteWork.setCompleted(no);
        prerequisiteWork.setDeleted(no);
        prerequisiteWork.setCompletionTime(null);
        prerequisiteWork.setActionable(true);
        prerequisiteWork.setCached(no);
        prerequisiteWork.setFavorite(no);
        // No original modified time is passed, so saveWork inserts without a guard and sets the
        // new id on the object.
        saveWorkDefault(prerequisiteWork, null, false);
        // Null when the insert was ignored and no existing row matched, since both ids were
        // cleared above.
        return prerequisiteWork.getId();
    }

    /**
     * First local id for the remote id; several local copies may exist.
     */
    public Long getLocalIdByRemoteId(DatabaseWrapper db, Long remoteId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prefers the remote id so the synced copy of the work is found; deleted rows are excluded.
     */
    public Work getActiveWorkByRemote(DatabaseWrapper db, long workId) {
        Long remoteId = getRemoteId(db, workId);
        // For example local 12 synced as remote 700 queries remote_id = 700, while an unsynced
        // work 12 queries _id = 12.
        String criteria = remoteId != null ? "remote_id = " + remoteId + " AND deleted = 'false'"
                : "_id = " + workId + " AND deleted = 'false'";
        Work workAssignment = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS, criteria, null, null, null, null);
            if (cursor.moveToNext()) {
                workAssignment = new Work();
                workAssignment.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignment;
    }

    /**
     * The read flag is text; deleteCachedUnreadWorks treats 'false' and NULL as unread.
     */
    public synchronized void setRead(long workId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("read", "" + value);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Open, non-rejected works of the spec assigned to the current employee, counted from the
     * stored view.
     */
    public int countAssignedUnfinished(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        Cursor cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_form_fields_view WHERE completed = 'false' AND work_spec_id = "
                + workSpecId + " AND is_assigned_work = 'true' AND assigned_to = " + appPreferences.getEmployeeId()
                + " AND rejected = 'false'", null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs getLocalIdByRemoteId against the default database.
     */
    public Long getLocalIdFromRemote(Long remoteId) {
        return getLocalIdByRemoteId(DatabaseManager.getInstance(context).getDatabase(), remoteId);
    }

    /**
     * Resolves through the remote id when one exists, so the row returned may differ from workId
     * when several rows share that remote id.
     */
    public Work getWorkRow(DatabaseWrapper db, Long workId, boolean extendedColumns) {
        Long remoteId = getRemoteId(db, workId);
        String criteria = remoteId != null ? "remote_id = " + remoteId : "_id = " + workId;
        String[] defaultColumns = EffortProvider.Works.ALL_COLUMNS;
        // extendedColumns selects the larger column set; otherwise every work column is read.
        String[] projection = extendedColumns ? EffortProvider.Works.EXTENDED_COLUMNS : defaultColumns;
        Work workAssignment = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", projection, criteria, null, null, null, null);
            if (cursor.moveToNext()) {
                workAssignment = new Work();
                workAssignment.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignment;
    }

    /**
     * Recomputes tree_dirty for every work: set where the work, a status, a history, its forms or
     * unuploaded media await upload; cleared everywhere else.
     */
    public synchronized void updateTreeDirty() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Histories that are unsynced, or synced but dirty, or whose purpose-13 location is not
        // finalized, mark their work.
        Cursor cursor = db.rawQuery("SELECT _id FROM works WHERE remote_id IS NULL OR dirty = 'true' OR _id IN (SELECT local_work_id FROM work_status_histories LEFT JOIN locations ON work_status_histories._id = locations.for_id AND locations.purpose = 13 WHERE work_status_histories.remote_id IS NULL OR (work_status_histories.remote_id IS NOT NULL AND (work_status_histories.dirty = 'true' OR locations.location_finalized = 'false'))) OR _id IN (SELECT local_work_id FROM work_statuses WHERE remote_id IS NULL OR  dirty = 'true') OR _id IN (SELECT local_work_id FROM work_status_histories WHERE local_form_id IN (SELECT forms._id FROM forms WHERE (forms.tree_dirty = 'true' OR forms.dirty = 'true') AND forms.temporary = 'false' UNION SELECT local_form_id FROM form_files WHERE local_media_path IS NOT NULL AND media_id IS NULL UNION SELECT local_form_id FROM section_files WHERE local_media_path IS NOT NULL AND media_id IS NULL)) OR _id IN (SELECT local_work_id FROM work_attachments_form_mappings WHERE local_form_id IN (SELECT forms._id FROM forms WHERE (forms.tree_dirty = 'true' OR forms.dirty = 'true') AND forms.temporary = 'false' AND (forms.draft IS NULL OR forms.draft = 'false') UNION SELECT local_form_id FROM form_files WHERE local_media_path IS NOT NULL AND media_id IS NULL UNION SELECT local_form_id FROM section_files WHERE local_media_path IS NOT NULL AND media_id IS NULL)) ",
                null);
        // For example ids 3 and 8 set tree_dirty to true on those two works and to false on every
        // other work.
        if (cursor.getCount() > 0) {
            List<Long> localIds = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                localIds.add(Long.valueOf(cursor.getLong(0)));
            }
            String joinedLocalIds = TextUtils.join(",", localIds);
            String queryMark = "UPDATE works SET tree_dirty = 'true'  WHERE _id IN (" + joinedLocalIds + ")";
            String queryClean = "UPDATE works SET tree_dirty = 'false'  WHERE _id NOT IN (" + joinedLocalIds + ")";
            db.execSql(queryMark);
            db.execSql(queryClean);
        } else {
            // No candidate at all: every work is cleared in one statement.
            db.execSql("UPDATE works SET tree_dirty = 'false'");
        }
        cursor.close();
    }

    /**
     * Runs deleteUnlessKept on cached works that are still unread; returns how many were tried, not how
     * many were removed.
     */
    public synchronized int deleteCachedUnreadWorks(String source, Long workSpecId) {
        Cursor cursor = DatabaseManager.getInstance(context).getSharedDatabase()
                .query("works", new String[]{"_id"},
                        (workSpecId == null ? "" : "work_spec_id = " + workSpecId + " AND ")
                                + "cached = 'true' AND (read = 'false' OR read IS NULL)",
                        null, null, null, null);
        while (cursor.moveToNext()) {
            deleteUnlessKept(cursor.getLong(0), source, false);
        }
        int updated = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return updated;
    }

    /**
     * First local id with this application number.
     */
    public Long getLocalIdByApplicationNumber(DatabaseWrapper db, Long applicationNumber) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE application_number = " + applicationNumber, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads through getWorkRow, so a synced work is found by its remote id.
     */
    public Work getWork(Long workId) {
        return getWorkRow(DatabaseManager.getInstance(context).getDatabase(), workId, false);
    }

    public void updateInvitationFlags(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        WorkActionInvitationDao workInvitationDao = WorkActionInvitationDao.getInstance(context);
        // Work ids come from the invitation table, scoped by the given work id.
        List<Long> workIds = workInvitationDao.getDistinctWorkIds(workId);
        if (workIds.isEmpty()) {
            return;
        }
        for (Long id : workIds) {
            if (id == null) {
                continue;
            }
            Work workAssignment = getWork(id);
            if (workAssignment == null) {
                continue;
            }
            // The flag becomes 'true' when the work has any visible invitation, stored as text.
            db.execSql("UPDATE works SET is_actionable_to_show_work_invitation = '"
                    + !workInvitationDao.getVisibleInvitations(workAssignment).isEmpty() + "' WHERE _id = " + id);
        }
    }

    /**
     * Removes completed, synced, non-favorite works whose status has not changed in the configured
     * number of hours (default 48). The return value counts candidates, not deletions.
     */
    public long cleanOldCompletedWorks(String source, Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The cutoff text comes from the hours setting and is compared as text with
        // local_modified_time.
        String timeOfNoOfHoursAgo = AppUtils.getCleanupCutoff(
                SettingsStore.getInstance(context).getInt("cleanUpWorksBasedOnHours", 48));
        Cursor cursor = db.rawQuery("SELECT ws.local_work_id FROM work_statuses ws JOIN works w ON ws.local_work_id = w._id WHERE "
                + (workSpecId == null ? "" : "w.work_spec_id = " + workSpecId + " AND ")
                + " ws.local_modified_time < '" + timeOfNoOfHoursAgo
                + "' AND ws.dirty = 'false' AND ws.completed = 'true' AND (w.favorite = 'false' OR w.favorite IS NULL) GROUP BY ws.local_work_id",
                null);
        while (cursor.moveToNext()) {
            deleteUnlessKept(cursor.getLong(0), source, false);
        }
        int updated = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return updated;
    }

    /**
     * Same query as getLocalIdByRemoteId.
     */
    public Long getIdByRemote(DatabaseWrapper db, Long remoteId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs getWorkByRemoteIdRaw against the default database.
     */
    public Work getWorkByRemoteId(long remoteId) {
        return getWorkByRemoteIdRaw(DatabaseManager.getInstance(context).getDatabase(), remoteId);
    }

    public void markOfflineRemote(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Work workAssignment = getInstance(context).getWorkByRemoteId(remoteId);
        if (workAssignment != null) {
            // Both the loaded object and the rows are switched to not online and not cached; only
            // the rows persist.
            workAssignment.setOnlineWork(false);
            Boolean no = Boolean.FALSE;
            workAssignment.setCached(no);
            ContentValues values = new ContentValues();
            AppUtils.putFlag(values, "is_online_work", no);
            AppUtils.putFlag(values, "cached", no);
            db.update("works", values, "remote_id = " + remoteId, null);
        }
    }

    /**
     * Like cleanOldCompletedWorks, but limited to works downloaded from online search and keyed on
     * completion time.
     */
    public long cleanUpWorks(String source, Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String timeOfNoOfHoursAgo = AppUtils.getCleanupCutoff(
                SettingsStore.getInstance(context).getInt("cleanUpWorksBasedOnHours", 48));
        // completion_time is compared as text with the cutoff; GROUP BY leaves one id per work.
        Cursor cursor = db.rawQuery("SELECT ws.local_work_id FROM work_statuses ws JOIN works w ON ws.local_work_id = w._id WHERE "
                + (workSpecId == null ? "" : "w.work_spec_id = " + workSpecId + " AND ")
                + " ws.completion_time < '" + timeOfNoOfHoursAgo
                + "' AND ws.dirty = 'false' AND ws.completed = 'true' AND w.is_work_downloaded_from_online_search = 'true' AND (w.favorite = 'false' OR w.favorite IS NULL) GROUP BY ws.local_work_id",
                null);
        while (cursor.moveToNext()) {
            deleteUnlessKept(cursor.getLong(0), source, false);
        }
        int updated = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return updated;
    }

    /**
     * Runs getIdByRemote against the default database.
     */
    public Long getIdByRemoteSingle(Long remoteId) {
        return getIdByRemote(DatabaseManager.getInstance(context).getDatabase(), remoteId);
    }

    /**
     * No deleted filter, unlike getActiveWorkByRemote.
     */
    public Work getWorkByRemoteIdRaw(DatabaseWrapper db, long remoteId) {
        Work work = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null,
                    null);
            if (cursor.moveToNext()) {
                work = new Work();
                work.load(cursor, context, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return work;
    }

    /**
     * Mirrors updateActionableFlags for the relevance flags, with no pending tracking.
     */
    public void updateRelevance(DatabaseWrapper db, WorkSpecRepository workSpecRepository, Long workSpecId,
                                Work workAssignment) {
        boolean isRelevant = workAssignment.isRelevant(db, null, workAssignment, false, false);
        if (isRelevant) {
            setRelevantFlags(db, isRelevant, isRelevant, workAssignment.getId());
        } else if (workSpecRepository.getWorkSpec(workSpecId).hasSubordinateVisibility()) {
            setRelevantFlags(db, isRelevant, workAssignment.isRelevantToSubordinates(null, workAssignment, true),
                    workAssignment.getId());
        } else {
            setRelevantFlags(db, isRelevant, isRelevant, workAssignment.getId());
        }
    }

    /**
     * Uses deleteWork, which applies no keep rules, on every online work.
     */
    public void deleteTemporaryOnlineWorks(String source) {
        Cursor cursor = DatabaseManager.getInstance(context).getSharedDatabase()
                .query("works", new String[]{"_id"}, "is_online_work = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteWork(cursor.getLong(0), "Deleting temporary online works");
        }
        cursor.close();
    }

    /**
     * Runs getLocalIdByApplicationNumber against the default database.
     */
    public Long getApplicationNumberId(Long applicationNumber) {
        return getLocalIdByApplicationNumber(DatabaseManager.getInstance(context).getDatabase(), applicationNumber);
    }

    /**
     * ids are spliced into IN(...); the list stays null when nothing matches.
     */
    public List<Work> getWorksByIds(String ids) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Work> workAssignments = null;
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS, "_id IN (" + ids + ")", null, null, null, null);
            if (cursor.getCount() > 0) {
                workAssignments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workAssignment = new Work();
                workAssignment.load(cursor, context, db);
                workAssignments.add(workAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignments;
    }

    /**
     * Runs updateRelevance on the shared database.
     */
    public void updateRelevanceFor(WorkSpecRepository workSpecRepository, Long workSpecId, Work workAssignment) {
        updateRelevance(DatabaseManager.getInstance(context).getSharedDatabase(), workSpecRepository, workSpecId,
                workAssignment);
    }

    /**
     * Hard delete of a work and all its dependents with no keep rules. Fails with a
     * NullPointerException when the work row is missing.
     */
    public void deleteWork(long workId, String source) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        SettingsStore.getInstance(context);
        WorkSpecRepository.getInstance(context);
        WorkActionInvitationDao workInvitationDao = WorkActionInvitationDao.getInstance(context);
        WorkStatusHistoryDao.getInstance(context);
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        Work workAssignment = getWork(workId);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        // Dependents go first (visibility rows, histories, status, forms, mappings, assignments,
        // invitations, media) and the work row last.
        WorkActionVisibilityDao2.getInstance(context).deleteByWorkLocalId(workId);
        WorkStatusHistoryDao.getInstance(context).deleteByWorkId(workId, "Deleting because work got deleted");
        workStatusDao.deleteByLocalWorkId(workId, "Deleting workStatus because work is deleted");
        FormRepository formRepository = FormRepository.getInstance(context);
        if (workAssignment != null && workAssignment.getFormId() != null) {
            formRepository.deleteFormWithFlag(workAssignment.getFormId(), false, "deleting work form mappings");
        }
        if (workAssignment != null && workAssignment.getRejectedFormId() != null) {
            formRepository.deleteFormWithFlag(workAssignment.getRejectedFormId(), false,
                    "deleting work Rejected Form After work Deletion");
        }
        WorkAttachmentFormMappingDao.getInstance(context).deleteByWorkId(workId, "deleting because work got deleted");
        workActionAssignmentDao.deleteForWork(workId);
        workInvitationDao.deleteByLocalWorkId(workId);
        if (workAssignment.getLocalMediaPath() != null) {
            AppUtils.deleteMediaFile(context.getContentResolver(), workAssignment.getLocalMediaPath());
        }
        // The remote id is read before the delete so the log can record it.
        Long remoteId = getRemoteIdById(workId);
        Log.w("deletion", "" + workAssignment.getRemoteId());
        if (db.delete("works", "_id = ?", new String[]{"" + workId}) > 0) {
            AppUtils.logWorkDeletion(context, "Works Deletion", workId, remoteId, source);
            // The notification id is the work id cast to int.
            AppUtils.removeNotification((int) workId, context);
        }
    }

    /**
     * The configuration id goes in as a bind argument, the spec id as spliced text.
     */
    public ArrayList<Long> getWorkIdsByConfiguration(Long workSpecId, String configurationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT _id FROM works WHERE work_spec_id = " + workSpecId
                    + " AND work_fields_unique_configuration_id = ?", new String[]{String.valueOf(configurationId)});
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Returns the view's _id values for the customer's works that are not deleted and not
     * completed.
     */
    public List<Long> getCustomerFormIds(Long customerId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> workIds = new ArrayList<>();
        String query = " Select _id From work_form_fields_view Where customer IS NOT NULL AND customer = '" + customerId
                + "' AND (is_deleted IS NULL OR is_deleted = 'false' ) AND ( completed IS NULL OR completed = 'false' )";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Stores the list exactly as given; isAssignedToMe splits it on commas.
     */
    public synchronized void setWorkSharingEmpIds(long workId, String value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = new ContentValues();
        values.put("work_sharing_emp_ids", value);
        db.update("works", values, "_id = " + workId, null);
    }

    /**
     * Runs deleteTemporaryWorks on the shared database.
     */
    public synchronized void deleteTemporary(String source) {
        deleteTemporaryWorks(source, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    /**
     * Synced dirty works modified up to the bound, oldest created first.
     */
    public List<Work> getDirtyWorksModifiedBefore(String modifiedBefore) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Work> workAssignments = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS,
                    "remote_id IS NOT NULL AND dirty = 'true' AND local_modified_time<='" + modifiedBefore + "'", null,
                    null, null, "local_created_time");
            if (cursor.getCount() > 0) {
                workAssignments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workAssignment = new Work();
                workAssignment.load(cursor, context, db);
                workAssignments.add(workAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignments;
    }

    /**
     * Counts open actionable works whose comma-separated next action list contains the action spec
     * id exactly; the four patterns cover sole, first, last and middle positions.
     */
    public String countNextActions(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = DatabaseSchemaSetup.getWorkFormFieldsSubquery(workSpecId,
                SettingsStore.getInstance(context).getString("employeeUnderId"));
        Cursor cursor = null;
        try {
            // The join has no ON clause; the was._id filter leaves one action row. For example id
            // 7 matches "7", "7,9", "3,7" and "3,7,9", but not "17,9".
            cursor = db.rawQuery("SELECT COUNT (wff._id) FROM work_action_specs AS was JOIN (" + query
                    + ") AS wff  WHERE was._id = " + actionSpecId
                    + " AND wff.completed = 'false' AND wff.is_actionable = 'true' AND (wff.next_action_spec_ids = "
                    + actionSpecId + " OR wff.next_action_spec_ids LIKE '" + actionSpecId
                    + ",%' OR wff.next_action_spec_ids LIKE '%," + actionSpecId
                    + "' OR wff.next_action_spec_ids LIKE '%," + actionSpecId + ",%' )", null);
            if (!cursor.moveToFirst()) {
                return "0";
            }
            return "" + cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps the next actions whose field conditions hold and then keeps those passing their form
     * rules; when none pass the form rules, an empty list is returned.
     */
    public List<WorkActionSpec> filterVisibleForms(DatabaseWrapper db, List<WorkActionSpec> actionSpecs,
                                                   WorkStatusDto workStatus, Work workAssignment) {
        List<WorkActionSpec> nextActionSpecsFinal = new ArrayList<>();
        List<WorkActionSpec> visibleActionSpecs = new ArrayList<>();
        if (actionSpecs != null && actionSpecs.size() > 0L) {
            for (WorkActionSpec baseActionSpec : actionSpecs) {
                WorkNextActionSpecConditionDao conditionDao = WorkNextActionSpecConditionDao.getInstance(context);
                ArrayList<WorkNextActionSpecConditionsDto2> conditions = new ArrayList<>();
                // Without a current action and its form, no conditions are read and every action
                // passes this first stage.
                if (workStatus != null && workStatus.getActionSpecId() != null && workStatus.getFormId() != null) {
                    conditions = conditionDao.findByActionAndNextSpecWith(db, workStatus.getActionSpecId(), baseActionSpec.getId());
                }
                FormRepository formRepository = FormRepository.getInstance(context);
                FieldsDao fieldsDao = FieldsDao.getInstance(context);
                if (conditions != null && conditions.size() > 0) {
                    boolean conditionMetResult = conditions.get(0).getConjunction().intValue() != 0;
                    for (int j = 0; j < conditions.size(); j++) {
                        WorkNextActionSpecConditionsDto2 condition = conditions.get(j);
                        if (condition.getConditionType().intValue() == 1) {
                            long formSpecId = formRepository.getFormSpecIdById(db, workStatus.getFormId());
                            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                            FieldSpec fieldSpec = fieldSpecDao.getFieldSpec(db, formSpecId, condition.getFieldSpecUniqueId());
                            FormField formField = null;
                            if (fieldSpec != null) {
                                formField = fieldsDao.getFieldForSpec(db, workStatus.getFormId(), fieldSpec.getId());
                            }
                            // Source 1 switches the lookup to the work's own form, replacing any
                            // field found on the status form.
                            if (condition.getSource() != null && condition.getSource().intValue() == 1) {
                                fieldSpec = fieldSpecDao.getFieldSpec(db,
                                        formRepository.getFormSpecIdById(db, workAssignment.getFormId()),
                                        condition.getFieldSpecUniqueId());
                                if (fieldSpec != null) {
                                    formField = fieldsDao.getFieldForSpec(db, workAssignment.getFormId(), fieldSpec.getId());
                                }
                            }
                            if (formField != null) {
                                boolean currentConditionResult = AppUtils.evaluateNextActionCondition(db,
                                        formField.getLocalValue(), formField.getValue(), fieldSpec.getType(), condition);
                                conditionMetResult = condition.getConjunction().intValue() == 0
                                        ? conditionMetResult || currentConditionResult
                                        : conditionMetResult && currentConditionResult;
                            } else if (condition.getConjunction().intValue() == 1) {
                                conditionMetResult = false;
                            }
                        }
                    }
                    if (conditionMetResult) {
                        nextActionSpecsFinal.add(baseActionSpec);
                    }
                    continue;
                }
                nextActionSpecsFinal.add(baseActionSpec);
            }
            List<Object> ids = new ArrayList<>();
            if (nextActionSpecsFinal.size() > 0) {
                for (WorkActionSpec baseActionSpec : nextActionSpecsFinal) {
                    if (checkFormRulesDefault(baseActionSpec, workAssignment)) {
                        visibleActionSpecs.add(baseActionSpec);
                    }
                    ids.add(baseActionSpec.getId());
                }
            }
            visibleActionSpecs.size();
            // Actions that pass their form rules replace the list; when none pass, the cleared
            // list is returned.
            if (visibleActionSpecs.size() > 0) {
                nextActionSpecsFinal.clear();
                nextActionSpecsFinal = visibleActionSpecs;
            } else {
                nextActionSpecsFinal.clear();
            }
        }
        return nextActionSpecsFinal;
    }

    /**
     * Each temporary work is removed with skipVisibilityCheck true; being temporary also lifts
     * most keep rules in deleteWorkInternal.
     */
    public synchronized void deleteTemporaryWorks(String source, DatabaseWrapper db) {
        Cursor cursor = db.query("works", new String[]{"_id"}, "temporary = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            cleanWorkWith(cursor.getLong(0), false, source, true, false, db);
        }
        cursor.close();
    }

    /**
     * Modified counterpart of collectIdsCreatedSince, with an inclusive bound.
     */
    public void collectModifiedSince(Date modifiedAfter, Set<Long> target) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String modifiedAfterText = DateTimeUtils.formatDate(modifiedAfter);
        new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM works WHERE temporary = 'false' AND local_modified_time >= ?",
                    new String[]{modifiedAfterText});
            while (cursor.moveToNext()) {
                target.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The count is returned as text, "0" when no row is read.
     */
    public String countPreviousActions(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM work_form_fields_view WHERE work_spec_id = " + workSpecId
                    + " AND (completed IS NULL OR completed = 'false') AND previous_action_spec_id = " + actionSpecId, null);
            if (!cursor.moveToFirst()) {
                return "0";
            }
            return "" + cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasSubTaskWorks(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT emp_id FROM employees WHERE _id  IN (SELECT f.local_value FROM fields f  JOIN field_specs fs ON f.field_spec_id = fs._id WHERE f.local_form_id = "
                    + formId + " AND fs.type = 15 )", null);
            List<String> eligibleEmployeeIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                eligibleEmployeeIds.add(cursor.getString(0));
            }
            // Compared as strings; a missing employee id defaults to a single space.
            return eligibleEmployeeIds.contains(appPreferences.getStringOr("employeeId", " "));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes shared works of manager-only specs that are stale or were never cached. Works shared
     * with a subordinate who is also an eligible assignee are kept.
     */
    public long cleanSearchWorks(String source, HashMap<Long, String> visibleManagerWorkSpecs, Long workSpecIdFilter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        // A setting of 1 day gives a cutoff of 0 days ago.
        String timeOfNoOfDaysAgo = DateTimeUtils.getDaysAgoString(
                appPreferences.getInt("noOfDaysToAutoCleanSearchWorksKey", 1) - 1);
        Long currentEmpId = appPreferences.getLong("employeeId");
        String[] underEmps = TextUtils.split(appPreferences.getString("employeeUnderId"), ",");
        ArrayList<Long> shareWorksList = new ArrayList<>();
        int updated = 0;
        for (Long workSpecId : visibleManagerWorkSpecs.keySet()) {
            // Eligible assignee ids for this spec, split on commas.
            String[] assignees = TextUtils.split(visibleManagerWorkSpecs.get(workSpecId), ",");
            HashMap<Long, String> emps = getSharingEmpIdsBySpec(workSpecId);
            if (emps.size() > 0) {
                for (Long key : emps.keySet()) {
                    String empIds = emps.get(key);
                    if (!TextUtils.isEmpty(empIds)) {
                        String[] sharingEmps = TextUtils.split(empIds, ",");
                        if (sharingEmps != null) {
                            for (int i = 0; i < sharingEmps.length; i++) {
                                // A work can be added once per matching sharing employee, so it
                                // may appear several times in the list.
                                if (AppUtils.indexOf(underEmps, sharingEmps[i]) != -1
                                        && AppUtils.indexOf(assignees, sharingEmps[i]) != -1) {
                                    shareWorksList.add(key);
                                }
                            }
                        }
                    }
                }
            }
            // An empty list yields NOT IN ( ), which SQLite accepts as matching every row.
            // shareWorksList accumulates across specs.
            String sharingIds = shareWorksList.size() > 0 ? TextUtils.join(",", shareWorksList) : "";
            String specCriteria = "";
            if (workSpecIdFilter != null) {
                specCriteria = "works.work_spec_id = " + workSpecIdFilter + " AND ";
            }
            // Candidates: cached or own works older than the cutoff, or uncached works created by
            // someone else; favorites and dirty rows never qualify.
            Cursor cursor = db.rawQuery(" SELECT works._id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE "
                    + specCriteria + "works._id NOT IN ( " + sharingIds
                    + ") AND works.work_sharing = 'true' AND wsp._id = " + workSpecId
                    + " AND wsp.visible_only_manager_works = 'true' AND (((works.cached = 'true' OR works.created_by = "
                    + currentEmpId + ") AND local_modified_time < '" + timeOfNoOfDaysAgo
                    + "') OR (works.created_by != " + currentEmpId
                    + " AND works.cached = 'false')) AND (favorite = 'false' OR favorite IS NULL) AND dirty = 'false'",
                    null);
            while (cursor.moveToNext()) {
                // skipVisibilityCheck is true, so assignment does not keep a work; the other keep
                // rules still apply.
                cleanWork(cursor.getLong(0), false, source, true, false);
            }
            // The per-spec candidate counts are summed.
            updated += cursor.getCount();
            cursor.close();
        }
        return updated;
    }

    /**
     * Strict > bound, unlike the inclusive bound of collectModifiedSince.
     */
    public int countUpdatedWorks(Date modifiedAfter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String modifiedAfterText = DateTimeUtils.formatDate(modifiedAfter);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE temporary = 'false' AND local_modified_time > ?",
                    new String[]{modifiedAfterText});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sub tasks of one sub task spec under a parent, matched by remote parent id or, when that is
     * 0, by local parent id. Returns null when none exist.
     */
    public List<HashMap> getSubTaskWorkNames(long workProcessSubTaskSpecId, long localWorkId, long remoteWorkId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<HashMap> mapList = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(remoteWorkId == 0L
                    ? "SELECT name,_id FROM work_form_fields_view WHERE local_form_id IN (SELECT local_form_id FROM works WHERE work_process_sub_task_spec_id = "
                    + workProcessSubTaskSpecId + " AND (sub_task_parent_work_local_id = " + localWorkId
                    + ") AND deleted = 'false')"
                    : "SELECT name,_id FROM work_form_fields_view WHERE local_form_id IN (SELECT local_form_id FROM works WHERE work_process_sub_task_spec_id = "
                    + workProcessSubTaskSpecId + " AND (sub_task_parent_work_id = " + remoteWorkId
                    + ") AND deleted = 'false')", null);
            if (cursor.getCount() > 0) {
                mapList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    HashMap map = new HashMap<>();
                    // The keys are workName and localWorkId; the id is stored as a string and
                    // parsed by the callers.
                    map.put("workName", cursor.getString(0));
                    map.put("localWorkId", cursor.getString(1));
                    mapList.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mapList;
    }

    /**
     * True when a row with this local id exists.
     */
    public boolean existsLocal(DatabaseWrapper db, Long localWorkId) {
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + localWorkId, null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Like cleanSearchWorks, but for unshared works assigned outside the spec's eligible
     * employees.
     */
    public long cleanAssignedSearchWorks(String source, HashMap<Long, String> visibleManagerWorkSpecs,
                                         Long workSpecIdFilter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        String timeOfNoOfDaysAgo = DateTimeUtils.getDaysAgoString(
                appPreferences.getInt("noOfDaysToAutoCleanSearchWorksKey", 1) - 1);
        Long currentEmpId = appPreferences.getLong("employeeId");
        int updated = 0;
        for (Long workSpecId : visibleManagerWorkSpecs.keySet()) {
            String assignees = visibleManagerWorkSpecs.get(workSpecId);
            HashMap<Long, String> emps = getSharingEmpIdsBySpec(workSpecId);
            if (emps.size() > 0) {
                for (Long key : emps.keySet()) {
                    String empIds = emps.get(key);
                }
            }
            // assignees is spliced into NOT IN(...); a NULL assigned_to never matches, so
            // unassigned works are left alone.
            Cursor cursor = db.rawQuery(" SELECT works._id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE "
                    + (workSpecIdFilter == null ? "" : "works.work_spec_id = " + workSpecIdFilter + " AND ")
                    + "works.assigned_to NOT IN ( " + assignees
                    + ") AND works.work_sharing = 'false' AND wsp._id = " + workSpecId
                    + " AND wsp.visible_only_manager_works = 'true' AND (((works.cached = 'true' OR works.created_by = "
                    + currentEmpId + ") AND local_modified_time < '" + timeOfNoOfDaysAgo
                    + "') OR (works.created_by != " + currentEmpId
                    + " AND works.cached = 'false')) AND (favorite = 'false' OR favorite IS NULL) AND dirty = 'false'",
                    null);
            while (cursor.moveToNext()) {
                cleanWork(cursor.getLong(0), false, source, true, false);
            }
            updated += cursor.getCount();
            cursor.close();
        }
        return updated;
    }

    /**
     * The earliest open work starting today or later. Column positions 0, 1, 11, 13 and 17 follow
     * the view projection and must change with it.
     */
    public WorkReminder getNextStartingWork() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        FormRepository formRepository = FormRepository.getInstance(context);
        WorkReminder notificationInfo = null;
        Cursor cursor = null;
        try {
            String criteria = "starts >= '" + DateTimeUtils.getTodayString()
                    + "'  AND (completed IS NULL OR completed = 'false')";
            // Ordered by starts with a limit of 1, so only the earliest row is read.
            cursor = db.query("(" + DatabaseSchemaSetup.getWorkFormFieldsSubquery(null,
                            SettingsStore.getInstance(context).getString("employeeUnderId")) + ") AS work_form_fields_view",
                    EffortProvider.WorkFormFields.PROJECTION, criteria, null, null, null, "starts ASC", "1");
            if (cursor.moveToNext()) {
                notificationInfo = new WorkReminder();
                Long formId;
                if (cursor.isNull(1)) {
                    formId = null;
                } else {
                    formId = cursor.getLong(1);
                }
                notificationInfo.setFormId(formId);
                notificationInfo.setWorkId(cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0)));
                notificationInfo.setStartTime(cursor.isNull(11) ? null : DateTimeUtils.parseDate(cursor.getString(11)));
                notificationInfo.setEndTime(cursor.isNull(13) ? null : DateTimeUtils.parseDate(cursor.getString(13)));
                // Projection position 3 supplies the spec id.
                notificationInfo.setWorkSpecId(cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3)));
                String title = formRepository.getFormTitleById(formId);
                // The title is empty rather than null when the form has none.
                notificationInfo.setTitle(TextUtils.isEmpty(title) ? "" : title);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notificationInfo;
    }

    /**
     * AND binds tighter than OR, so the draft check limits only the dirty synced branch, not the
     * unsynced one.
     */
    public boolean hasDirtyWorks() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count;
        try {
            cursor = db.rawQuery("SELECT COUNT(DISTINCT w._id) AS count FROM works w  LEFT JOIN work_statuses ws ON w._id = ws.local_work_id LEFT JOIN work_status_histories wsh ON w._id = wsh.local_work_id AND wsh.dirty = 'true' LEFT JOIN forms f ON wsh.local_form_id = f._id WHERE (w.remote_id IS NULL AND w. temporary = 'false' )   OR ( w.remote_id IS NOT NULL AND (w. dirty = 'true' OR w. tree_dirty = 'true')) AND ( f.draft = 'false' OR f.draft IS NULL)",
                    null);
            // COUNT always returns one row, so the read after the unchecked move is valid.
            cursor.moveToNext();
            count = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Runs existsLocal against the default database.
     */
    public boolean existsLocalById(Long localWorkId) {
        return existsLocal(DatabaseManager.getInstance(context).getDatabase(), localWorkId);
    }

    /**
     * Returns 0 without touching anything when no subordinate ids are stored.
     */
    public long cleanUpFinishedWorks(String source, String excludedWorkIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        String underEmps = appPreferences.getString("employeeUnderId");
        appPreferences.getLong("employeeId");
        if (TextUtils.isEmpty(underEmps)) {
            return 0L;
        }
        // Completed, rejected, temporary or irrelevant works that have a status row;
        // excludedWorkIds goes into NOT IN only when non-empty.
        Cursor cursor = db.rawQuery("SELECT DISTINCT w._id FROM works w JOIN work_statuses ws ON w._id = ws.local_work_id WHERE (ws.completed = 'true' OR w.rejected = 'true' OR w.temporary = 'true' OR (w.is_work_relevant = 'false' AND w.is_work_relevant_to_subordinates = 'false'))"
                + (TextUtils.isEmpty(excludedWorkIds) ? "" : " AND w._id NOT IN(" + excludedWorkIds + ")"), null);
        while (cursor.moveToNext()) {
            // visibleToSelf is true, so visibility type 1 counts for the assignment keep rule.
            cleanWork(cursor.getLong(0), true, source, false, false);
        }
        int updated = cursor.getCount();
        cursor.close();
        return updated;
    }

    /**
     * Counts one per completed status row of the assignee's works.
     */
    public int countCompletedByAssignee(Long assigneeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT COUNT (completed) FROM work_statuses JOIN works ON work_statuses.local_work_id = works._id WHERE completed ='true' AND ( works.assigned_to = "
                    + assigneeId + ")", null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same group evaluation as evaluateFormRules, using the given database. A condition whose
     * field spec is missing is skipped; in an OR group it forces the result to true.
     */
    public boolean checkFormRules(DatabaseWrapper db, WorkActionSpec actionSpec, Work workAssignment) {
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        WorkActionSpecVisibilityConditionsDao conditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        WorkActionSpecDao actionSpecsDao = WorkActionSpecDao.getInstance(context);
        if (actionSpec != null) {
            // Conditions are read from the given database.
            Map<String, List<WorkActionSpecVisibilityCondition>> conditionsMap = conditionsDao.getConditionsByGroup(db, actionSpec.getId());
            if (conditionsMap.isEmpty()) {
                return true;
            }
            Map<String, Boolean> evaluationMap = new HashMap<>();
            for (Map.Entry<String, List<WorkActionSpecVisibilityCondition>> entry : conditionsMap.entrySet()) {
                List<WorkActionSpecVisibilityCondition> conditions = entry.getValue();
                if (conditions != null && conditions.size() > 0) {
                    FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
                    FieldsDao fieldsDao = FieldsDao.getInstance(context);
                    boolean result = conditions.get(0).getConjunction().intValue() != 0;
                    boolean hasEffect5 = false;
                    boolean hasEffect1 = false;
                    for (WorkActionSpecVisibilityCondition condition : conditions) {
                        long formSpecId;
                        if (condition.getDependentActionSpecId() != null
                                && condition.getDependentActionSpecId().longValue() != -1L) {
                            WorkActionSpec dependency = actionSpecsDao.queryActionSpecById(db, condition.getDependentActionSpecId());
                            FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
                            // A missing dependent action spec gives form spec id 0, so no field
                            // spec is found.
                            formSpecId = dependency != null
                                    ? formSpecDao.findIdByUniqueIdInDb(db, dependency.getFormSpecUniqueId()).longValue() : 0L;
                        } else {
                            formSpecId = formRepository.getFormSpecIdById(db, workAssignment.getFormId());
                        }
                        if (condition.getConditionType().intValue() == 1) {
                            FieldSpec formFieldSpec = fieldSpecDao.getFieldSpec(db, formSpecId, condition.getFieldSpecUniqueId());
                            if (formFieldSpec == null) {
                                // For example an OR group whose field spec is gone becomes true
                                // and stays true, since OR never lowers it.
                                if (conditions.get(0).getConjunction().intValue() == 0) {
                                    result = true;
                                }
                                continue;
                            }
                            FormField formField;
                            if (formFieldSpec != null) {
                                if (condition.getDependentActionSpecId() == null
                                        || condition.getDependentActionSpecId().longValue() == -1L) {
                                    formField = fieldsDao.getFieldForSpec(db, workAssignment.getFormId(), formFieldSpec.getId());
                                } else {
                                    WorkStatusHistoryDto history = workStatusHistoryDao.findLatestByWorkAction(db, workAssignment.getId(),
                                            condition.getDependentActionSpecId());
                                    if (history != null && history.getFormId() != null) {
                                        formField = fieldsDao.getFieldForSpec(db, history.getFormId(), formFieldSpec.getId());
                                    } else {
                                        formField = null;
                                    }
                                }
                            } else {
                                formField = null;
                            }
                            if (formField != null) {
                                formField.setType(formFieldSpec.getType());
                                boolean formRuleResult = AppUtils.evaluateCondition(db, formField, condition);
                                result = condition.getConjunction().intValue() == 0 ? result || formRuleResult
                                        : result && formRuleResult;
                            } else {
                                boolean referenceFormIsNotEnabledYet = condition.getOperator().intValue() == 23;
                                result = condition.getConjunction().intValue() == 0
                                        ? result || referenceFormIsNotEnabledYet
                                        : result && referenceFormIsNotEnabledYet;
                            }
                        } else if (condition.getConditionType().intValue() == 4 && condition.getReferenceActionSpecId() == null) {
                            Long parentId = workAssignment.getRemoteId() == null ? Long.valueOf(0L) : workAssignment.getRemoteId();
                            List<HashMap> mapList;
                            if (condition.getSubTaskSpecId() != null) {
                                mapList = getSubTaskWorkNames(condition.getSubTaskSpecId(), workAssignment.getLocalId(), parentId);
                            } else {
                                mapList = null;
                            }
                            boolean conditionResult = true;
                            if (mapList != null) {
                                for (int mapCounter = 0; mapCounter < mapList.size(); mapCounter++) {
                                    Long subTaskLocalWorkId = Long.parseLong(mapList.get(mapCounter).get("localWorkId").toString());
                                    boolean subTaskIsCompleted = workStatusDao.isCompleted(subTaskLocalWorkId);
                                    Work subTaskWork = getWork(subTaskLocalWorkId);
                                    if (condition.getOperator().intValue() == -1 ? !subTaskIsCompleted
                                            : condition.getOperator().intValue() == -2 ? !isRejected(subTaskLocalWorkId)
                                            : condition.getOperator().intValue() == -3 && !subTaskIsCompleted
                                            && subTaskWork != null && !subTaskWork.isRejected()) {
                                        conditionResult = false;
                                    }
                                }
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || conditionResult
                                    : result && conditionResult;
                        } else if (condition.getOperator().intValue() == -1 && condition.getReferenceActionSpecId() != null) {
                            boolean groupResult;
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            // The fallback still runs evaluateFormRules on the default database
                            // for the referenced action.
                            if (!groupResult && !evaluateFormRules(
                                    actionSpecsDao.getActionSpec(condition.getReferenceActionSpecId()),
                                    workAssignment)) {
                                groupResult = true;
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || groupResult
                                    : result && groupResult;
                        } else if (condition.getOperator().intValue() != -5 || condition.getReferenceActionSpecId() == null) {
                            result = true;
                        } else {
                            boolean groupResult;
                            if (condition.getAllHistory() != null && !condition.getAllHistory()) {
                                groupResult = workStatusHistoryDao.hasLatestSubmission(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            } else {
                                groupResult = workStatusHistoryDao.hasSubmittedForms(condition.getReferenceActionSpecId(),
                                        workAssignment.getLocalId());
                            }
                            if (!groupResult && !evaluateFormRules(
                                    actionSpecsDao.getActionSpec(condition.getReferenceActionSpecId()),
                                    workAssignment)) {
                                groupResult = true;
                            }
                            result = condition.getConjunction().intValue() == 0 ? result || !groupResult
                                    : result && !groupResult;
                        }
                        if (AppUtils.hasValue(condition.getEffects(), 1)) {
                            hasEffect1 = true;
                        } else if (AppUtils.hasValue(condition.getEffects(), 5)) {
                            hasEffect5 = true;
                        }
                    }
                    if (result) {
                        evaluationMap.put(entry.getKey(), !hasEffect1);
                        continue;
                    }
                    if (hasEffect5) {
                        evaluationMap.put(entry.getKey(), hasEffect5);
                        continue;
                    }
                    evaluationMap.put(entry.getKey(), hasEffect1);
                }
            }
            for (Map.Entry<String, Boolean> entry : evaluationMap.entrySet()) {
                if (!entry.getValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any row carries this remote id.
     */
    public boolean existsRemote(DatabaseWrapper db, long remoteId) {
        Cursor cursor = null;
        boolean present;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id = " + remoteId, null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * Delegates with skipVisibilityCheck false, so the assignment keep rule applies.
     */
    public synchronized void deleteUnlessKept(long workId, String source, boolean visibleToSelf) {
        cleanWorkWith(workId, false, source, false, visibleToSelf, DatabaseManager.getInstance(context).getSharedDatabase());
    }

    /**
     * Works whose span covers today, open and not rejected; the spec id goes in as a bind
     * argument.
     */
    public int countCurrentFormFields(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String today = DateTimeUtils.getTodayString();
        String query = "SELECT work_form_fields_view._id FROM work_form_fields_view WHERE (starts <= '" + today
                + "' AND ends >= '" + today + "') AND rejected = 'false' AND completed = 'false'"
                + (workSpecId == null ? "" : " AND work_spec_id = ?");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, workSpecId == null ? null : new String[]{String.valueOf(workSpecId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs checkFormRules against the default database.
     */
    public boolean checkFormRulesDefault(WorkActionSpec actionSpec, Work work) {
        return checkFormRules(DatabaseManager.getInstance(context).getDatabase(), actionSpec, work);
    }

    /**
     * Counts other open works of the assignee whose time span overlaps starts–ends. Dates compare
     * as text, so both must use the view's date format.
     */
    public int countOverlappingWorks(String starts, String ends, Long assigneeId, Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // Four overlap cases; for example span 10–12 against a stored 11–13 matches ends >
            // starts and starts < ends.
            cursor = db.rawQuery("SELECT COUNT(w1._id) as count FROM work_form_fields_view w1 JOIN works w2 ON w1.local_form_id = w2.local_form_id WHERE ((w1.ends > '"
                    + ends + "' AND w1.starts < '" + ends + "') OR (w1.ends > '" + starts + "' AND w1.starts < '" + starts
                    + "') OR (w1.ends > '" + ends + "' AND w1.starts < '" + starts + "') OR (w1.ends > '" + starts
                    + "' AND w1.starts < '" + ends + "')) AND (w2.assigned_to = " + assigneeId + ") AND w2._id != "
                    + workId + " AND w1.completed = 'false' AND w1.rejected = 'false' ", null);
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("count"));
            }
            // getColumnIndex finds the count alias.
            return cursor.getInt(cursor.getColumnIndex("count"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * forceDelete is passed through; the other flags are off.
     */
    public synchronized void deleteUnlessKept(long workId, String source, boolean visibleToSelf, boolean forceDelete) {
        deleteWorkInternal(workId, false, source, false, visibleToSelf,
                DatabaseManager.getInstance(context).getSharedDatabase(), forceDelete);
    }

    /**
     * Total minus completed minus rejected plus overdue, for example 10 - 4 - 1 + 2 = 7.
     */
    public int getPendingWorkCount(long workSpecId) {
        // Statistics are gathered over the actionable-only filter clause.
        AssignmentStatistics statistics = AssignmentStatistics.create(context, workSpecId,
                buildWorkFilterClause(workSpecId, true), null);
        return statistics.getTotal() - statistics.getCompleted() - statistics.getRejected() + statistics.getOverdue();
    }

    public boolean hasSubTaskSpecs(DatabaseWrapper db, Long remoteWorkId, Long localWorkId) {
        // For example remote id 0 or null uses the local parent link.
        String criteria = remoteWorkId != null && remoteWorkId.longValue() != 0L
                ? "sub_task_parent_work_id = " + remoteWorkId
                : "sub_task_parent_work_local_id = " + localWorkId;
        Cursor cursor = null;
        boolean present;
        try {
            // Counts non-deleted sub task definitions that allow a parent, for the specs of this
            // parent's sub tasks.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_sub_task WHERE deleted = 'false' AND allow_parent_work_id = 'true' AND sub_task_work_spec_id IN ( SELECT DISTINCT work_spec_id FROM works WHERE "
                    + criteria + " ) ", null);
            boolean hasRow = cursor.moveToNext();
            present = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getLong(0) > 0L) {
                present = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return present;
    }

    /**
     * True unless both works have forms with equal modified times; a missing work or form counts
     * as changed.
     */
    public boolean isChanged(DatabaseWrapper db, Work newWork, Work oldWork) {
        if (newWork == null && oldWork == null) {
            return false;
        }
        if (newWork != null && oldWork != null && newWork.getFormId() != null && oldWork.getFormId() != null) {
            FormRepository formRepository = FormRepository.getInstance(context);
            Form newForm = formRepository.readFormById(db, newWork.getFormId());
            Form oldForm = formRepository.readFormById(db, oldWork.getFormId());
            if (newForm != null && oldForm != null) {
                // For example two forms modified at the same instant give false, so saveWork keeps
                // the local time stamped at the top.
                return !AppUtils.isSameTimestamp(newForm.getModifiedTime(), oldForm.getModifiedTime());
            }
        }
        return true;
    }

    /**
     * Runs deleteWorkInternal on the shared database without forceDelete.
     */
    public synchronized void cleanWork(long workId, boolean visibleToSelf, String source,
                                              boolean skipVisibilityCheck, boolean forceCleanup) {
        cleanWorkWith(workId, visibleToSelf, source, skipVisibilityCheck, forceCleanup,
                DatabaseManager.getInstance(context).getSharedDatabase());
    }

    /**
     * AND binds tighter than OR: the completed filter applies only to the action invitation
     * branch.
     */
    public int getOpenInvitationCount() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String underEmps = SettingsStore.getInstance(context).getString("employeeUnderId");
        Cursor cursor = null;
        String query = DatabaseSchemaSetup.getWorkFormFieldsSubquery(null, underEmps);
        try {
            // invitation_accepted = 0 limits only the work invitation branch.
            cursor = db.query("(" + query + ") AS work_form_fields_view", new String[]{"_id"},
                    "(invitation_state = 1 AND is_invitation = 'true' AND invitation_accepted = 0) OR (active_action_invitations > accepted_action_invitations AND is_actionable_to_show_work_invitation = 'true') AND completed = 'false'",
                    null, null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs hasSubTaskSpecs against the default database.
     */
    public boolean canAccessSubTasks(Long remoteWorkId, Long localWorkId) {
        return hasSubTaskSpecs(DatabaseManager.getInstance(context).getDatabase(), remoteWorkId, localWorkId);
    }

    /**
     * Runs deleteWorkInternal on the given database without forceDelete.
     */
    public synchronized void cleanWorkWith(long workId, boolean visibleToSelf, String source, boolean skipVisibilityCheck,
                                        boolean forceCleanup, DatabaseWrapper db) {
        deleteWorkInternal(workId, visibleToSelf, source, skipVisibilityCheck, forceCleanup, db, false);
    }

    /**
     * Rows with ends before today that are open and not rejected; a NULL ends is not overdue.
     */
    public int countOverdue(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String today = DateTimeUtils.getTodayString();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT completed FROM work_form_fields_view WHERE completed = 'false' AND ends < '" + today
                    + "' AND rejected = 'false'" + (workSpecId == null ? "" : " AND work_spec_id = ?"),
                    workSpecId == null ? null : new String[]{String.valueOf(workSpecId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * employeeIds is spliced in as a comma-separated list.
     */
    public boolean isAssignedToAny(DatabaseWrapper db, Long workId, String employeeIds) {
        Cursor cursor = null;
        boolean assigned;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM works WHERE _id = " + workId + " AND assigned_to IN(" + employeeIds
                    + ")", null);
            boolean hasRow = cursor.moveToNext();
            assigned = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                assigned = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assigned;
    }

    /**
     * Deletes a work and its dependents unless a keep rule applies. forceDelete skips every keep
     * rule.
     */
    public synchronized void deleteWorkInternal(long workId, boolean visibleToSelf, String source,
                                                boolean skipVisibilityCheck, boolean forceCleanup, DatabaseWrapper db,
                                                boolean forceDelete) {
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        WorkActionInvitationDao workInvitationDao = WorkActionInvitationDao.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        WorkStatusStore workStatusDao = WorkStatusStore.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        // works found online but not yet created locally must not be removed meanwhile
        if (!forceDelete && WorksActivity.unAssignedWorkIds.size() > 0) {
            return;
        }
        // Resolved through the remote id, so the loaded row may carry a different _id than workId.
        Work workAssignment = getWorkRow(db, workId, false);
        if (workAssignment == null) {
            return;
        }
        // Keep rejected works the current employee created, along with works with unsynced status
        // or history and rejected works.
        if (!forceDelete && !isTemporary(workAssignment.getId(), db) && workAssignment.isRejected()
                && workAssignment.getCreatedBy().equals(appPreferences.getLongFrom(db, "employeeId"))) {
            return;
        }
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        boolean hasPendingStatus = workStatusDao.hasUnsyncedWorkIn(workAssignment.getId(), db);
        boolean hasPendingHistory = workStatusHistoryDao.hasDirtyHistoriesIn(workAssignment.getId(), db);
        boolean isRejected = workAssignment.getRejected() == null ? false : workAssignment.getRejected().booleanValue();
        // Temporary works skip these keep rules.
        if (!forceDelete && !isTemporary(workAssignment.getId(), db) && (hasPendingStatus || hasPendingHistory || isRejected)) {
            return;
        }
        // Online search works skip the assignment and check-in rules.
        if (!forceDelete && !workAssignment.isOnlineSearchWork()) {
            CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
            String[] underEmployeeIds = TextUtils.split(appPreferences.getStringFrom(db, "employeeUnderId"), ",");
            if (!skipVisibilityCheck) {
                boolean hasWorkFieldAssignment = workAssignment.getAssignmentType() != null
                        && (workAssignment.getAssignmentType().intValue() == 1
                        || workAssignment.getAssignmentType().intValue() == 0);
                boolean visible = workAssignment.getVisibilityType() != null
                        && (workAssignment.getVisibilityType().intValue() == 1 && visibleToSelf
                        || workAssignment.getVisibilityType().intValue() == 2
                        && (workAssignment.getAssignedTo() == null || AppUtils.indexOf(underEmployeeIds,
                        String.valueOf(workAssignment.getAssignedTo())) != -1));
                boolean isUserAssignee = hasWorkFieldAssignment && visible && !forceCleanup
                        || workInvitationDao.hasUnsyncedInvitations(workId, db);
                // Keep works the user is still assigned to or invited to, unless forceCleanup is
                // set or the work is temporary, a favorite or rejected.
                if (!isTemporary(workAssignment.getId(), db) && (!workAssignment.isFavorite(db) && !workAssignment.isRejected()
                        && !forceCleanup && isUserAssignee)) {
                    return;
                }
                // The status is read from the given database, and the cutoff uses the hours
                // setting stored in that same database.
                WorkStatusDto workStatus = workStatusDao.getWorkStatus(db, workId);
                Date cutoff = DateTimeUtils.parseDate(AppUtils.getCleanupCutoff(
                        appPreferences.getIntFrom(db, "cleanUpWorksBasedOnHours", 48)));
                // Favorite, cached or temporary works with a status changed since the cleanup
                // cutoff are kept while still open and with no extension pending.
                if ((workAssignment.isFavorite(db) || workAssignment.isCached() || isTemporary(workAssignment.getId(), db))
                        && !forceCleanup && workStatus != null && workStatus.getModifiedTime().after(cutoff)
                        && !workAssignment.isCompleted() && !workAssignment.isExtensionPending()) {
                    return;
                }
            }
            // The check-in id is read from the same database.
            Long checkInWorkId = appPreferences.queryLong(db, "checkInWork", 0L);
            if (checkInWorkId != null && checkInWorkId > 0L) {
                WorkCheckInLocationDto checkInOut = checkInOutLocationDao.findOpenByWorkId(checkInWorkId, db);
                // Deleting the checked-in work while not checked out raises a check-out alert; the
                // deletion still proceeds.
                if (AppUtils.areEqual(checkInWorkId, workId) && checkInOut != null && checkInOut.getCheckOutTime() == null) {
                    AppUtils.sendCheckOutAlert(context, null, false, true);
                }
            } else {
                WorkCheckInLocationDto checkInOut = checkInOutLocationDao.findOpenByWorkId(workId, db);
                // A finalized check-out of this work keeps it.
                if (checkInOut != null && checkInOut.getCheckOutTime() != null && checkInOut.isFinalized()) {
                    return;
                }
            }
        }
        // Log a copy of regular works before the rows go away.
        if (!isTemporary(workAssignment.getId(), db) && (!workAssignment.isFavorite(db) && !workAssignment.isOnlineSearchWork())) {
            EffortApplication.logDeletion("Work Obj", workAssignment.toString(), db);
            EffortApplication.logDeletion("WorkEmployeeFields",
                    fieldsDao.getEmployeeFields(workAssignment.getFormId(), db).toString(), db);
            EffortApplication.logDeletion("WorkActionAssignments",
                    workActionAssignmentDao.getAssignmentsForWork(workId, db).toString(), db);
            EffortApplication.logDeletion("WorkActionInvitations",
                    workInvitationDao.getInvitationsForWork(workId, db).toString(), db);
            WorkStatusDto workStatus = workStatusDao.getWorkStatus(db, workId);
            if (workStatus != null) {
                EffortApplication.logDeletion("WorkStatusDto", workStatus.toString(), db);
            }
        }
        // Removal order: histories, status, forms, mappings, assignments, invitations, media,
        // locations, then the work row.
        WorkStatusHistoryDao.getInstance(context).deleteByWorkIdWith(workId, "Deleting because work got deleted", db);
        workStatusDao.deleteByLocalWorkIdIn(workId, "Deleting workStatus because work is deleted", db);
        FormRepository formRepository = FormRepository.getInstance(context);
        if (workAssignment != null && workAssignment.getFormId() != null) {
            formRepository.deleteFormCascade(workAssignment.getFormId(), false, "deleting work form mappings", db);
        }
        if (workAssignment != null && workAssignment.getRejectedFormId() != null) {
            formRepository.deleteFormCascade(workAssignment.getRejectedFormId(), false,
                    "deleting work Rejected Form After work Deletion", db);
        }
        WorkAttachmentFormMappingDao.getInstance(context).deleteByWorkIdUsing(workId, "deleting because work got deleted", db);
        workActionAssignmentDao.deleteSyncedForWork(workId, db);
        workInvitationDao.deleteByLocalWorkId(workId, db);
        if (workAssignment.getLocalMediaPath() != null) {
            AppUtils.deleteMediaFile(context.getContentResolver(), workAssignment.getLocalMediaPath());
        }
        // Marks both location purposes 80 and 90 of this work for deletion.
        locationsDao.deleteByPurposeAndId(80, workId);
        locationsDao.deleteByPurposeAndId(90, workId);
        // Read before the row is deleted, so the deletion log keeps the remote id.
        Long remoteId = getRemoteId(db, workId);
        Log.w("deletion", "" + workAssignment.getRemoteId());
        // Logging and notification removal happen only when a row was actually deleted.
        if (db.delete("works", "_id = ?", new String[]{"" + workId}) > 0) {
            AppUtils.logWorkDeletion(context, "Works Deletion", workId, remoteId, source, db);
            AppUtils.removeNotification((int) workId, context);
        }
    }

    /**
     * Counts the rejected rows in the stored view.
     */
    public int countRejectedInView(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_form_fields_view WHERE rejected = 'true'", null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the view row is rejected or completed.
     */
    public boolean isRejectedOrCompleted(long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean rejected;
        try {
            cursor = db.rawQuery("SELECT count (_id) as count FROM work_form_fields_view WHERE _id = " + workId
                    + " AND (rejected = 'true' OR completed = 'true')", null);
            boolean hasRow = cursor.moveToNext();
            rejected = false;
            if (!hasRow) {
                return false;
            }
            if (cursor.getInt(0) > 0) {
                rejected = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rejected;
    }

    /**
     * Runs deleteUnlessKept on works flagged as deleted; keep rules can still retain some of them.
     */
    public synchronized int deleteDeletedWorks(String source) {
        Cursor cursor = DatabaseManager.getInstance(context).getSharedDatabase()
                .query("works", new String[]{"_id"}, "deleted = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteUnlessKept(cursor.getLong(0), source, false);
        }
        int updated = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return updated;
    }

    /**
     * Returns created_time of the first row read; with no ORDER BY this is whichever row SQLite
     * returns first.
     */
    public String getEarliestInvitationTime() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        new SQLiteQueryBuilder();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT w.created_time FROM works w JOIN work_form_fields_view wf ON w._id = wf._id WHERE (wf.invitation_state = 1 AND wf.is_invitation = 'true') OR (wf.active_action_invitations > wf.accepted_action_invitations)",
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the remote parent link only; != 0 excludes 0, and a NULL parent id does not match.
     */
    public boolean isSubTask(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        long count;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id != 0 AND _id = "
                    + workId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0L;
    }

    /**
     * group_concat returns one comma-separated list, or NULL when nothing matches, which becomes
     * the empty string.
     */
    public String getPendingInvitationIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select group_concat(w._id) from works w JOIN work_statuses ws JOIN work_action_invitations wai ON w._id = ws.local_work_id AND ws.local_work_id = wai.local_work_id where w.temporary = 'false'  AND w.deleted = 'false' AND w.rejected = 'false' AND ws.completed = 'false' AND (wai.dirty = 'true' OR (wai.active = 'true' AND wai.rejected = 'false' AND wai.accepted = 'false'))",
                    null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as toFormIds.
     */
    public List<Long> mapToFormIdsFromLocalWorkIds(List<Long> workIds) {
        List<Long> formIds = new ArrayList<>();
        if (workIds != null && workIds.size() > 0) {
            for (Long workId : workIds) {
                formIds.add(getFormIdForWork(workId));
            }
        }
        return formIds;
    }

    /**
     * True when the work has a local parent link.
     */
    public boolean hasLocalParent(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        long count;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + workId
                    + " AND sub_task_parent_work_local_id IS NOT NULL ", null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0L;
    }

    /**
     * Unsynced non-temporary works created up to the bound, oldest first.
     */
    public List<Work> getUnsyncedWorks(String createdBefore) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Work> workAssignments = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("works", EffortProvider.Works.ALL_COLUMNS,
                    "remote_id IS NULL AND temporary = 'false' AND local_created_time<='" + createdBefore + "'", null,
                    null, null, "local_created_time");
            if (cursor.getCount() > 0) {
                workAssignments = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workAssignment = new Work();
                workAssignment.load(cursor, context, db);
                workAssignments.add(workAssignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAssignments;
    }

    /**
     * Counts state-1 invitations, including deleted works.
     */
    public int countPendingInvitations() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE invitation_state = 1 AND is_invitation = 'true' ",
                    null);
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * isSubTask keyed by remote id.
     */
    public boolean hasSubTaskRemote(DatabaseWrapper db, Long remoteId) {
        Cursor cursor = null;
        long count;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id != 0 AND remote_id = "
                    + remoteId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0L;
    }

    /**
     * Alias of getLocalIdFromRemote.
     */
    public Long findLocalIdByRemoteId(Long remoteId) {
        return getLocalIdFromRemote(remoteId);
    }

    /**
     * Alias of getLocalIdFromRemote.
     */
    public Long getLocalId(Long remoteId) {
        return getLocalIdFromRemote(remoteId);
    }

    /**
     * Alias of getLocalIdFromRemote.
     */
    public Long getLocalWorkId(Long remoteId) {
        return getLocalIdFromRemote(remoteId);
    }

    /**
     * Alias of getRemoteIdById.
     */
    public Long getRemoteWorkId(Long workId) {
        return getRemoteIdById(workId);
    }

    /**
     * Alias of getWork.
     */
    public Work getWorkByLocalId(long workId) {
        return getWork(workId);
    }

    /**
     * Alias of getLocation.
     */
    public String getWorkLocation(Long workId) {
        return getLocation(workId);
    }

    /**
     * Alias of getFormFieldsCursor.
     */
    public Cursor getWorkCursor(long workId) {
        return getFormFieldsCursor(workId);
    }

    /**
     * Alias of getRankUpdateCount.
     */
    public Integer getRevision(Long workId) {
        return getRankUpdateCount(workId);
    }

    /**
     * Alias of countNearbyWorks.
     */
    public int getNearbyWorkCount() {
        return countNearbyWorks();
    }

    /**
     * Alias of countPendingInvitations.
     */
    public int getPendingInvitationCount() {
        return countPendingInvitations();
    }

    /**
     * Alias of saveWorkDefault.
     */
    public int updateWork(Work work, String originalModifiedTime, boolean onlinePlaceHolder) {
        return saveWorkDefault(work, originalModifiedTime, onlinePlaceHolder);
    }

    /**
     * The application number of the work as a number, or null when the work has none.
     */
    public Long getApplicationId(Long workId) {
        String applicationNumber = getApplicationNumber(workId);
        // Long.valueOf throws NumberFormatException for text that is not numeric.
        return TextUtils.isEmpty(applicationNumber) ? null : Long.valueOf(applicationNumber);
    }

    /**
     * Local id of the work's status row, or null when the work has no status yet.
     */
    public Long getWorkStatusId(Long workId) {
        return WorkStatusStore.getInstance(context).findIdByLocalWorkId(workId,
                DatabaseManager.getInstance(context).getDatabase());
    }

    /**
     * Remote id of the employee the work is assigned to, or null when it is unassigned.
     */
    public Long getAssignedEmployeeId(Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // The id goes in as a bind argument.
            cursor = db.rawQuery("SELECT assigned_to FROM works WHERE _id = ?", new String[]{"" + workId});
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the work is a sub-task of the given parent work, linked by the parent's local id or
     * by its remote id.
     */
    public boolean isRelatedWork(Long parentWorkId, Long workId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            // For example parent 12 with remote id 700: work 30 matches with local parent 12 or
            // with remote parent 700.
            cursor = db.rawQuery("SELECT COUNT(_id) FROM works WHERE _id = ? AND (sub_task_parent_work_local_id = ?"
                    + " OR sub_task_parent_work_id = (SELECT remote_id FROM works WHERE _id = ?))",
                    new String[]{"" + workId, "" + parentWorkId, "" + parentWorkId});
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Alias of getRemoteIdById.
     */
    public Long getRemoteId(Long workId) {
        return getRemoteIdById(workId);
    }

    /**
     * Alias of getWorkSpecIdFor.
     */
    public Long getWorkSpecId(Long workId) {
        return getWorkSpecIdFor(workId);
    }

    /**
     * Alias of saveWorkDefault.
     */
    public int saveWork(Work work, String originalModifiedTime, boolean onlinePlaceHolder) {
        return saveWorkDefault(work, originalModifiedTime, onlinePlaceHolder);
    }
}
