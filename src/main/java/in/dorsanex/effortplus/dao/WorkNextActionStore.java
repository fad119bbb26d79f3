/*
 * Loads the action specs that can follow a work action by joining work_next_action_specs to
 * work_action_specs, and saves next-action links. The four get methods all delegate to
 * queryNextActions with relaxRestrictionCriteria set to false. They differ in whether they use
 * DatabaseManager's default database or a caller-supplied wrapper, and in whether a current action
 * id is passed to enable repetition filtering. That filtering asks WorkStatusHistoryDao, row by
 * row, whether history already exists. saveNextAction inserts with conflicts ignored and falls
 * back to an update by id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkNextActionSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkNextActionStore {

    private Context context;
    /**
     * Created on the first getInstance call and then reused, so only the first caller's Context is
     * kept.
     */
    private static WorkNextActionStore instance;

    private WorkNextActionStore(Context context) {
        this.context = context;
    }

    public static WorkNextActionStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkNextActionStore(context);
        }

        return instance;
    }

    /**
     * Without a current action id, no spec is filtered out for repetition.
     */
    public List<WorkActionSpec> getNextActions(long actionId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryNextActions(db, actionId, null, false);
    }

    public List<WorkActionSpec> getNextActionsFiltered(long actionId, Long currentActionId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return queryNextActions(db, actionId, currentActionId, false);
    }

    /**
     * Lets a caller run the query on a database wrapper it already holds instead of the default
     * one.
     */
    public List<WorkActionSpec> getNextActionsOn(DatabaseWrapper db, long actionId) {
        return queryNextActions(db, actionId, null, false);
    }

    public List<WorkActionSpec> getNextActionsFilteredOn(DatabaseWrapper db, long actionId, Long currentActionId) {
        return queryNextActions(db, actionId, currentActionId, false);
    }

    /**
     * When relaxRestrictionCriteria is true, every joined row is kept whatever its history. Only
     * direct callers can pass true.
     */
    public List<WorkActionSpec> queryNextActions(DatabaseWrapper db, long actionId,
                                                  Long currentActionId, boolean relaxRestrictionCriteria) {
        QueryHelper qh = new QueryHelper();
        SingletonDaoHolder.getInstance(context);
        // Each result row is the spec of the action pointed to by nac.next_action_id, not of
        // actionId itself.
        String table = "work_next_action_specs nac JOIN work_action_specs wac ON "
                + " nac.next_action_id =  wac._id";
        qh.setTables(table);
        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        // _id and deleted are qualified with wac because work_next_action_specs has columns of the
        // same names, and unqualified names would be ambiguous in the join.
        String[] columns = {
                "wac._id", "work_spec_id", "name", "description",
                "form_spec_unique_id", "wac.deleted", "created_by", "modified_by",
                "start_state", "end_state", "form_reuse", "emp_group_ids",
                "action_assignment_enabled", "manual", "allocation_method",
                "action_assign_to_immediate_manager", "override_auto_allocation",
                "action_spec_id_of_manager", "assign_to_previous_action_employee",
                "previous_action_employee_action_spec_id",
                "can_reassign_action", "work_action_edit_permission",
                "work_flow_applicable", "server_modification_time",
                "assign_to_work_field_emp", "assign_to_work_field_emp_expression",
                "send_invitation_only_when_actionable",
                "restrict_action_repetition", "is_system_action", "rule_name", "repetition_type"
        };
        Cursor cursor = null;

        try {
            // Both the link and the target spec must carry the text 'false' in deleted, so
            // soft-deleted rows on either side are dropped.
            String selection = "nac.action_id = " + actionId
                    + " AND nac.deleted = 'false' "
                    + " AND wac.deleted = 'false'";

            cursor = qh.query(db, columns, selection,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec actionSpec = new WorkActionSpec();
                actionSpec.readCursor(cursor);
                // rule_name and repetition_type are read by name after readCursor, so they must
                // stay in the columns array.
                actionSpec.setRuleName(cursor.getString(cursor.getColumnIndex("rule_name")));
                actionSpec.setActionRepetitionType(cursor.getInt(cursor.getColumnIndex("repetition_type")));
                // Actions with restricted repetition that already have history for the current action are skipped
                if (currentActionId == null || relaxRestrictionCriteria
                        || !actionSpec.getRestrictActionRepetition()
                        || !isExcludedFromAction(actionSpec.getId(), currentActionId)){
                    // Because || short-circuits, the history query in isExcludedFromAction runs
                    // only when a current action id is given, relaxation is off and the spec
                    // restricts repetition. For example, a restricted spec with existing history
                    // for the current action is not added.
                    actionSpecs.add(actionSpec);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actionSpecs;
    }

    /**
     * A true result means matching status history exists, which makes queryNextActions skip the
     * spec.
     */
    public boolean isExcludedFromAction(Long actionSpecId, Long actionId) {
        return WorkStatusHistoryDao.getInstance(context).hasValidActionHistories(actionSpecId, actionId);
    }

    /**
     * Synchronized so that the insert and the possible follow-up update on this shared instance
     * are not interleaved with another save.
     */
    public synchronized void saveNextAction(WorkNextActionSpec workNextActionSpec) {
        DatabaseManager dm = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dm.getSharedDatabase();

        ContentValues values = workNextActionSpec.toContentValues(null);
        // With SQLiteDatabase.CONFLICT_IGNORE, a constraint conflict leaves the table unchanged
        // and yields -1 instead of throwing.
        long rowId = db.insertWithOnConflict("work_next_action_specs", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // Falls back to an update when the insert was ignored or produced a different row id
        if (rowId == -1L || (workNextActionSpec.getId() != null && !AppUtils.isSameId(workNextActionSpec.getId(), rowId))) {
            // For example, a spec with id 7 whose insert was ignored is updated where _id = 7 with
            // the same values. With a null id, the condition "_id = null" matches no row.
            db.update("work_next_action_specs", values,
                    "_id = " + workNextActionSpec.getId(), null);
        }
    }
}
