/*
 * Reads and writes rows of work_action_specs, each tied to a work spec through work_spec_id.
 * Several reads come in pairs: a query method takes a DatabaseWrapper so a caller can reuse a
 * handle it already holds, and a get or is wrapper fetches the regular database from
 * DatabaseManager and delegates to it. Boolean columns are stored as the text 'true' or 'false',
 * so filters compare against those strings and readers use Boolean.parseBoolean. saveActionSpec
 * writes through the shared database, inserting first and then updating, and can skip rows whose
 * stored server modification time is newer. getEmployeeGroupFilter builds a SQL fragment from the
 * current employee's group ids, and existsForWorkSpec appends it to its query.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkActionSpecDao {

    private Context context;
    private static WorkActionSpecDao instance;

    private WorkActionSpecDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; the Context from the first call is kept and the Context passed on later
     * calls is ignored.
     */
    public static WorkActionSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionSpecDao(context);
        }
        return instance;
    }

    public boolean hasAssignableActionsForWorkSpec(Long workSpecId, boolean isViewLocationsExt) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return hasAssignableActions(db, workSpecId, isViewLocationsExt);
    }

    /**
     * Counts rows of the work spec that have action_assignment_enabled = 'true'; when
     * isViewLocationsExt is set, rows must also have manual = 'true'. For workSpecId 5 with the
     * flag on, the WHERE clause reads work_spec_id = 5 AND action_assignment_enabled = 'true' AND
     * (manual = 'true'). Rows flagged deleted are not excluded.
     */
    public boolean hasAssignableActions(DatabaseWrapper db, Long workSpecId, boolean isViewLocationsExt) {
        String actionFilter = "";
        if (isViewLocationsExt) {
            actionFilter = " AND (manual = 'true')";
        }
        boolean hasAssignableActions = false;
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("SELECT COUNT(_id) AS count " +
                    "FROM work_action_specs WHERE work_spec_id = " + workSpecId
                    + " AND action_assignment_enabled = 'true'" + actionFilter, null);
            // COUNT without GROUP BY always yields exactly one row, so moving onto it before
            // reading column 0 is required and always succeeds.
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                hasAssignableActions = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasAssignableActions;
    }

    /**
     * Same counting pattern as hasAssignableActions, but on can_reassign_action; rows flagged
     * deleted are counted too.
     */
    public boolean hasReassignableActions(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean hasAssignableActions = false;
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("SELECT COUNT(_id) AS count " +
                    "FROM work_action_specs WHERE work_spec_id = " + workSpecId
                    + " AND can_reassign_action = 'true'", null);
            cursor.moveToNext();
            if (cursor.getLong(0) > 0) {
                hasAssignableActions = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasAssignableActions;
    }

    /**
     * Looks for the exact pair of work spec and action id, and only among rows visible to the
     * current employee's groups. With a null tableName the filter names emp_group_ids without a
     * prefix, which fits this single-table query.
     */
    public boolean existsForWorkSpec(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String filter = getEmployeeGroupFilter(null);
        boolean exists = false;
        try {
            cursor = db.query("work_action_specs", new String[]{"_id"}, "work_spec_id = "
                    + workSpecId + " AND _id = " + actionSpecId + filter, null, null, null, null);
            if (cursor.getCount() > 0) {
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
     * Only a row whose form_reuse column holds 102 counts as reusable; any other value, or no
     * matching row, gives false.
     */
    public boolean isFormReusable(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean isFormReusable = false;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", new String[]{"_id"}, "work_spec_id = "
                    + workSpecId + " AND _id = " + actionSpecId + " AND form_reuse = 102", null, null, null, null);
            if (cursor.getCount() > 0) {
                isFormReusable = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isFormReusable;
    }

    /** The action of this work spec asks for a GPS location when it is performed. */
    public boolean isGpsMandatory(long workSpecId, Long actionSpecId) {
        return countActionSpecs("work_spec_id = ? AND _id = ? AND capture_location = 'true'",
                String.valueOf(workSpecId), String.valueOf(actionSpecId)) > 0;
    }

    /** System actions are performed by the server only. */
    public boolean isSystemAction(Long actionSpecId) {
        return countActionSpecs("_id = ? AND is_system_action = 'true'", String.valueOf(actionSpecId)) > 0;
    }

    /** The action belongs to a work spec whose works complete by themselves (autoComplete). */
    public boolean isAutoCompleteAction(long workSpecId, long actionSpecId) {
        return countActionSpecs("work_spec_id = ? AND _id = ? AND work_spec_id IN (SELECT _id FROM work_specs WHERE autoComplete = 'true')",
                String.valueOf(workSpecId), String.valueOf(actionSpecId)) > 0;
    }

    /**
     * Shared counter behind isGpsMandatory, isSystemAction and isAutoCompleteAction. The selection
     * must be a WHERE body using ? placeholders, which are filled in order from selectionArgs.
     * Returns 0 when no row comes back.
     */
    private int countActionSpecs(String selection, String... selectionArgs) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM work_action_specs WHERE " + selection, selectionArgs);
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads enableOnlineApiForm from the row with this id. A missing row or SQL NULL gives false,
     * and so does any text other than "true" (case ignored), because the value goes through
     * Boolean.parseBoolean.
     */
    public boolean isOnlineApiFormEnabled(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean isEnabled = false;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", new String[]{"enableOnlineApiForm"}, "_id = "
                    + actionSpecId, null, null, null, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                isEnabled = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isEnabled;
    }

    /**
     * Returns false when the row is missing, when its actionable type is null, or when the type
     * equals DEFAULT_REPETITION_LIMIT or MAX_REPETITION_LIMIT; every other value counts as valid.
     */
    public boolean hasValidState(Long actionSpecId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        // queryActionSpecById returns null when no row has this id, and the actionable type is
        // then taken as null.
        WorkActionSpec workActionSpec = queryActionSpecById(db,actionSpecId);
        Integer actionableType = workActionSpec != null ? workActionSpec.getWorkActionActionableType() : null;

        if (actionableType == null
                || WorkActionSpec.DEFAULT_REPETITION_LIMIT.equals(actionableType)
                || WorkActionSpec.MAX_REPETITION_LIMIT.equals(actionableType)) {
            return false;
        }
        return true;
    }

    public boolean hasEndState(long workSpecId, long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return hasEndState(db,workSpecId,actionSpecId);
    }

    /**
     * True as soon as one row matches the pair with end_state = 'true' and deleted = 'false'. All
     * columns are fetched, but only the existence of a row is used.
     */
    public boolean hasEndState(DatabaseWrapper db,long workSpecId, long actionSpecId) {

        ArrayList<Long> actionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "work_spec_id = "
                    + workSpecId + " AND _id = " + actionSpecId + " AND end_state = 'true' AND deleted = 'false'", null, null, null, null);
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
     * Insert-or-update through the shared database. It holds the instance lock, so concurrent
     * saves through the singleton run one at a time.
     */
    public synchronized void saveActionSpec(WorkActionSpec actionSpec) {
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = actionSpec.toContentValues(null);
        // With CONFLICT_IGNORE, a clash on an existing key makes the insert a no-op; the returned
        // value then decides whether an update follows.
        long rowId = sharedDb.insertWithOnConflict("work_action_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Updates when the insert returned -1, or when the spec carries an id that isSameId says
        // differs from the new row id.
        if (rowId == -1 || actionSpec.getId() != null && !AppUtils.isSameId(actionSpec.getId(), rowId)) {
            // When this preference flag is true, the timestamp guard is skipped and the update
            // applies whatever time is stored.
            boolean isFirstTimeAfterVersionUpgrade=context.getSharedPreferences("myPreferences",
                    Context.MODE_PRIVATE).getBoolean("keySkipUpdateConditionBasedUponVersionUpgradeForWorkspec",false);
            String serverModificationTimeCondition ="";
            // If there is no server modification time, or it formats to empty text, the update is
            // unconditional as well.
            if (!isFirstTimeAfterVersionUpgrade && actionSpec.getServerModificationTime() != null) {
                String input = DateUtils2.toDatabaseDateTime(actionSpec.getServerModificationTime());
                if (!TextUtils.isEmpty(input)) {
                    // The guard lets the update through only when the stored time is NULL or
                    // earlier than the incoming one. If the stored row is newer, the WHERE clause
                    // matches nothing and the row keeps its values. The comparison uses the text
                    // form produced by DateUtils2.toDatabaseDateTime.
                    serverModificationTimeCondition = " AND " + " ((" +
                            "server_modification_time IS NOT NULL AND server_modification_time < '" + input + "' ) " +
                            "OR server_modification_time IS NULL)";
                }
            }
            sharedDb.update("work_action_specs", values, "_id = " + actionSpec.getId()
                    + serverModificationTimeCondition, null);
        }
    }

    /**
     * Removes every row of the work spec, including rows already flagged deleted. It runs through
     * the regular database rather than the shared one.
     */
    public void deleteByWorkSpec(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.execSql("DELETE FROM work_action_specs WHERE work_spec_id = " + workSpecId);
    }

    // Read methods

    public ArrayList<Long> getIdsByWorkSpec(Long workSpecId) {
        // Returns the ids of all rows for the work spec, deleted ones included; the list is empty
        // when there are none.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> actionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_action_specs WHERE work_spec_id = " + workSpecId, null);
            while (cursor.moveToNext()) {
                actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIds;
    }

    /**
     * Wraps the row with this id in a list. The list is empty when no row matches; otherwise it
     * holds one element, since only the first cursor row is read.
     */
    public List<WorkActionSpec> queryActionSpecsById(DatabaseWrapper db, Long actionSpecId) {

        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "_id = " + actionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                actionSpecs.add(actionSpec);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }

    public List<WorkActionSpec> getActionSpecsById(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryActionSpecsById(db,actionSpecId);
    }

    /**
     * Finds the first row of the work spec whose form_spec_unique_id equals the bound text and
     * returns its id, or null when none matches.
     */
    public Long getIdByFormSpecUniqueId(Long workSpecId, String formSpecUniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS,
                    "work_spec_id = " + workSpecId + " AND form_spec_unique_id = ?",
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                return actionSpec.getId();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns every row that shares the form_spec_unique_id of actionSpecId, the given row
     * included. If that row is missing or its form id is NULL, the subquery yields NULL, the =
     * comparison is never true, and the list is empty.
     */
    public ArrayList<Long> getIdsSharingForm(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> actionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_action_specs WHERE form_spec_unique_id " +
                    "= (SELECT form_spec_unique_id FROM work_action_specs WHERE _id = "
                    + actionSpecId + ")", null);
            while (cursor.moveToNext()) {
                actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIds;
    }

    /**
     * Never returns null: a missing row, a NULL name or an empty name all give the empty string.
     */
    public String getName(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String name = "";
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", new String[]{"name"}, "_id = " + actionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                String rawName = cursor.getString(0);
                if (!TextUtils.isEmpty(rawName)) {
                    name = rawName;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the first row with this id read into a WorkActionSpec, or null when there is none.
     * hasValidState and getActionSpec both go through here.
     */
    public WorkActionSpec queryActionSpecById(DatabaseWrapper db, Long actionSpecId) {
        WorkActionSpec actionSpec = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "_id = " + actionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpec;
    }
    public WorkActionSpec getActionSpec(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryActionSpecById(db,actionSpecId);
    }

    /**
     * Returns the work spec's rows not flagged deleted, in whatever order the database gives them,
     * since no ordering is requested.
     */
    public ArrayList<WorkActionSpec> queryActiveActionSpecs(DatabaseWrapper db, Long workSpecId) {
        ArrayList<WorkActionSpec> actionSpecs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "work_spec_id = " + workSpecId
                    + " AND deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                actionSpecs.add(actionSpec);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }
    public ArrayList<WorkActionSpec> getActiveActionSpecs(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryActiveActionSpecs(db,workSpecId);
    }

    /**
     * Groups the work spec's non-deleted rows by action group id. Rows come sorted by
     * display_order, so each group's list keeps that order, while the HashMap keys follow no
     * order. A row with a null group id goes under WorkActionGroupSpec.DEFAULT_GROUP_ID, and the
     * object itself is changed to carry that id. Example: rows A (group 7, order 1), B (null,
     * order 2) and C (group 7, order 3) give {7: [A, C], DEFAULT_GROUP_ID: [B]}.
     */
    public Map<Long,List<WorkActionSpec>> getActionSpecsGroupedByKey(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Map<Long, List<WorkActionSpec>> actionSpecGroupedAccordingToGroupIds = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "work_spec_id = " + workSpecId
                    + " AND deleted = 'false'", null, null, null, "display_order");
            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                if (actionSpec.getWorkActionGroupId() == null) {
                    actionSpec.setWorkActionGroupId(WorkActionGroupSpec.DEFAULT_GROUP_ID);
                }
                List<WorkActionSpec> actionSpecsForGroup = actionSpecGroupedAccordingToGroupIds.get(actionSpec.getWorkActionGroupId());
                if (actionSpecsForGroup == null) {
                    actionSpecsForGroup = new ArrayList<>();
                }
                actionSpecsForGroup.add(actionSpec);
                // puts group id -> list of actionspec in map
                actionSpecGroupedAccordingToGroupIds.put(actionSpec.getWorkActionGroupId(), actionSpecsForGroup);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecGroupedAccordingToGroupIds;
    }

    /**
     * Joins with commas the ids of every non-deleted manual row across all work specs. Ids 3 and 7
     * give "3,7", and no rows give the empty string.
     */
    public String getManualActionIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<Long> actionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("SELECT _id FROM work_action_specs WHERE deleted = 'false' AND manual = 'true'", null);
            while (cursor.moveToNext()) {
                actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecIds.size() > 0 ? TextUtils.join(",", actionSpecIds) : "";

    }

    /**
     * NULL values are filtered out in SQL, so a missing row and a NULL column both give false;
     * otherwise the text goes through Boolean.parseBoolean.
     */
    public boolean isWorkFlowApplicable(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        boolean workFlowApplicable = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT work_flow_applicable" +
                    " FROM work_action_specs WHERE _id = " + actionSpecId +
                    " AND work_flow_applicable IS NOT NULL", null);
            if (cursor.moveToNext()) {
                workFlowApplicable = Boolean.parseBoolean(cursor.getString(0));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workFlowApplicable;
    }

    /**
     * Same filter as queryActiveActionSpecs, returned as a List; no ordering is applied.
     */
    public List<WorkActionSpec> queryActionSpecs(DatabaseWrapper db, Long workSpecId) {
        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "work_spec_id = "
                    + workSpecId + " AND deleted = 'false'", null, null, null, null);

            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                actionSpecs.add(actionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }
    public List<WorkActionSpec> getActionSpecs(Long workSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryActionSpecs(db,workSpecId);
    }
    /**
     * Returns the work spec's non-deleted rows that have assign_to_previous_action_employee =
     * 'true'.
     */
    public ArrayList<WorkActionSpec> getAssignToPreviousEmployeeSpecs(Long workSpecId, Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<WorkActionSpec> actionSpecs = new ArrayList<>();
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS,"work_spec_id = "
                    + workSpecId + " AND deleted = 'false' AND assign_to_previous_action_employee = 'true'", null, null, null, null);

            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                actionSpecs.add(actionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }

    // Builds an " AND ..." clause limiting rows to the current employee's groups; tableName prefixes the column
    public String getEmployeeGroupFilter(String tableName) {
        // The group ids come from EmployeeDao as a comma-separated string, looked up for the
        // employeeId setting, which defaults to 0.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore appPreferences = SettingsStore.getInstance(context);
        String groupIds = employeeDao.getMappedGroupIds(appPreferences.getLongOr("employeeId", 0L));
        String filter = "";
        // tableName is pasted directly in front of the column name, so a caller who wants a prefix
        // passes it with its trailing dot, as in "ws."; null or empty means no prefix.
        if (TextUtils.isEmpty(tableName)) {
            tableName = "";
        }
        if (!TextUtils.isEmpty(groupIds)) {
            String[] groupIdssplit = groupIds.split(",");
            if (groupIdssplit != null && groupIdssplit.length > 0) {

                for (int i = 0; i < groupIdssplit.length; i++) {
                    if (!TextUtils.isEmpty(filter)) {
                        // Wrapping both the column value and the pattern in commas matches whole
                        // ids only: ",14," does not contain ",4,", so group 14 does not match
                        // group 4.
                        filter = filter + " OR " + "','||" + tableName + "emp_group_ids||','" +
                                " LIKE " + "('%," + groupIdssplit[i] + ",%')";
                    } else {
                        filter = "','||" + tableName + "emp_group_ids||','"
                                + " LIKE " + "('%," + groupIdssplit[i] + ",%')";
                    }
                }
                // For ids "4,9" and no prefix, the result is " AND (','||emp_group_ids||',' LIKE
                // ('%,4,%') OR ','||emp_group_ids||',' LIKE ('%,9,%') OR emp_group_ids IS NULL)".
                // Rows with no group restriction pass this filter.
                filter = " AND (" + filter + " OR " + tableName + "emp_group_ids" + " IS NULL)";
            }
        } else {

            // With no mapped groups, only rows whose emp_group_ids is NULL stay visible.
            filter = " AND " + tableName + "emp_group_ids" + " IS NULL";
        }
        return filter;
    }

    /**
     * Returns false when no row has this id or when the column is not the text "true" (case
     * ignored). A SQL NULL reaches parseBoolean as null and also gives false.
     */
    public boolean querySendInvitationOnlyWhenActionable(DatabaseWrapper db, Long actionSpecId) {

        Cursor cursor = null;
        boolean sendInvitationOnlyWhenActionable = false;
        try {
            cursor = db.rawQuery(" SELECT send_invitation_only_when_actionable FROM work_action_specs WHERE _id = " + actionSpecId, null);
            if (cursor.moveToNext()) {
                sendInvitationOnlyWhenActionable = Boolean.parseBoolean(cursor.getString(0));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sendInvitationOnlyWhenActionable;
    }
    public boolean isSendInvitationOnlyWhenActionable(Long actionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return querySendInvitationOnlyWhenActionable(db,actionSpecId);
    }
    /**
     * Returns the work spec's non-deleted rows flagged start_state = 'true', in database order.
     */
    public List<WorkActionSpec> queryStartStateSpecs(DatabaseWrapper db, Long workSpecId) {

        Cursor cursor =  null;
        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "work_spec_id = "
                    + workSpecId + " AND start_state = 'true'"
                    + " AND deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                actionSpecs.add(actionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }
    public List<WorkActionSpec> getStartStateSpecs(Long workSpecId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryStartStateSpecs(db,workSpecId);
    }

    /**
     * Returns the action spec _id from the first matching invitation, or 0
     * when there is none.
     */
    public long  getActionSpecIdByLocalWorkId(DatabaseWrapper db, long localWorkId){
        long actionSpecId =0 ;
        Cursor cursor = null;
        try {
            // Joins each invitation to its action spec. When a local work has several invitations
            // and there is no ORDER BY, SQLite decides which one comes first.
            cursor = db.rawQuery(" SELECT ws._id from work_action_specs ws "
                    + " JOIN work_action_invitations wi "
                    + " ON ws._id =  wi. work_action_spec_id "
                    + "WHERE wi. local_work_id = " + localWorkId
                    , null);
            if (cursor.moveToNext()) {
                actionSpecId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecId;
    }

    /**
     * Same lookup as getActionSpec but takes a primitive id, so null cannot be passed; returns
     * null when no row matches.
     */
    public WorkActionSpec getActionSpecById(long actionSpecId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        WorkActionSpec spec = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecs.ALL_COLUMNS, "_id = " + actionSpecId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                spec = new WorkActionSpec();
                spec.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return spec;
    }


}
