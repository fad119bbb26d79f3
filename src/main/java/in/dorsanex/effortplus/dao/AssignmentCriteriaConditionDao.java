/*
 * Stores conditions for work unassignment criteria and decides whether a work item's state history
 * meets any of those criteria. Each row in work_assignment_criteria_conditions is linked to its
 * criteria by work_unassignment_criteria_id and to the server by remote_id. matchesCriteria loads
 * each criteria's conditions through getByUnassignmentCriteriaId and checks history counts through
 * WorkStatusHistoryDao. For field conditions it turns the saved form answer into a local entity id
 * through resolveConditionValue. The instance is created once on first use and keeps the Context
 * from that first getInstance call.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkUnassignmentCondition;
import in.dorsanex.effortplus.model.WorkUnassignmentCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class AssignmentCriteriaConditionDao {

    private Context context;
    private static AssignmentCriteriaConditionDao instance;

    private AssignmentCriteriaConditionDao(Context context) {
        this.context = context;
    }

    /**
     * Reads the answer the condition points at, from SectionFieldStore when getSection is true and
     * from FieldsDao otherwise, parses it as a remote id and maps it to a local id through
     * EntityDao. Returns an empty string when there is no answer, the answer is empty, or no local
     * id matches. A non-numeric answer makes Long.parseLong throw NumberFormatException. Example:
     * answer "812" whose local id is 5 gives "5".
     */
    private String resolveConditionValue(Long localFormId, WorkUnassignmentCondition condition) {
        String conditionValue = "";
        EntityDao entityDao = EntityDao.getInstance(context);
        if (condition.getSection()) {
            SectionFieldStore sectionFieldStore = SectionFieldStore.getInstance(context);
            Answer answer = sectionFieldStore.findFieldByUniqueId(localFormId, condition.getFieldSpecUniqueId());
            if (answer != null && !TextUtils.isEmpty(answer.getValue())) {
                Long conditionRemoteID = Long.parseLong(answer.getValue());
                Long conditionLocalValue = entityDao.getIdByRemoteId(conditionRemoteID);
                if (conditionLocalValue != null)
                    conditionValue = conditionLocalValue + "";
            }
        } else {
            FieldsDao fieldsDao = FieldsDao.getInstance(context);
            FormField field = fieldsDao.getFieldByUniqueId(localFormId, condition.getFieldSpecUniqueId());
            if (field != null && !TextUtils.isEmpty(field.getLocalValue())) {
                Long conditionRemoteID = Long.parseLong(field.getLocalValue());
                Long conditionLocalValue = entityDao.getIdByRemoteId(conditionRemoteID);
                if (conditionLocalValue != null)
                    conditionValue = conditionLocalValue + "";
            }
        }
        return conditionValue;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static AssignmentCriteriaConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new AssignmentCriteriaConditionDao(context);
        }
        return instance;
    }

    /**
     * ids goes inside IN (...) as given, so it must already be a comma-separated list such as
     * "3,7,9". The delete runs on the handle the caller passes in, not on one fetched here.
     */
    public synchronized void deleteByUnassignmentCriteriaIds(String ids, DatabaseWrapper sharedDb) {
        sharedDb.delete("work_assignment_criteria_conditions", "work_unassignment_criteria_id IN (" + ids + ")", null);
    }

    /**
     * Returns every condition row for the criteria, or an empty list. The cursor is closed even if
     * reading a row throws.
     */
    public List<WorkUnassignmentCondition> getByUnassignmentCriteriaId(Long unassignmentCriteriaId) {
        List<WorkUnassignmentCondition> conditions = new ArrayList<>();
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = db.query("work_assignment_criteria_conditions", EffortProvider.AssignmentCriteriaConditions.COLUMNS, "work_unassignment_criteria_id = " + unassignmentCriteriaId, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkUnassignmentCondition condition = new WorkUnassignmentCondition();
                condition.readCursor(cursor);
                conditions.add(condition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conditions;
    }

    /**
     * Returns true at the first criteria that is met, and false when none is met or the list is
     * empty. Conditions are looked up by each criteria's remote id. Example: an AND criteria with
     * no conditions keeps its starting value true and passes, while an OR criteria with no
     * conditions fails.
     */
    public boolean matchesCriteria(List<WorkUnassignmentCriteria> criterias, WorkStatusHistoryDto holdingStateHistory) {
        for (WorkUnassignmentCriteria criteria : criterias) {
            List<WorkUnassignmentCondition> conditions = getByUnassignmentCriteriaId(criteria.getRemoteId());
            int conjunction = criteria.getConjunction();
            // conjunction 0 joins the conditions with OR, any other value with AND
            boolean isConditionAchieved = conjunction != 0;
            for (WorkUnassignmentCondition condition : conditions) {
                // Passes when the work has at least getActionCount valid histories for the holding
                // state's action spec.
                if (condition.getCriteriaType() == 2) {
                    boolean countMatch = WorkStatusHistoryDao.getInstance(context).hasValidHistoriesAtLeast(holdingStateHistory.getActionSpecId(), holdingStateHistory.getLocalWorkId(), condition.getActionCount());
                    isConditionAchieved = conjunction == 0 ? isConditionAchieved || countMatch : isConditionAchieved && countMatch;
                } else if (condition.getCriteriaType() == 1) {
                    // Only data type 14 is evaluated here. Other types leave isConditionAchieved
                    // unchanged, so they neither help nor hurt the result.
                    if (condition.getFieldDataType() == 14) {
                        String conditionValue = resolveConditionValue(holdingStateHistory.getLocalFormId(), condition);
                        // The saved value is a comma-separated list compared case-insensitively
                        // with the resolved id. Example: "5,9" against "9" gives conditionMatch 1.
                        String unAssignedValues[] = condition.getConditionValue().split(",");
                        int conditionMatch = 0;
                        for (int i = 0; i < unAssignedValues.length; i++) {
                            if (unAssignedValues[i].equalsIgnoreCase(conditionValue)) {
                                conditionMatch++;
                            }
                        }
                        // Code 21 passes when the id is in the list and code 22 passes when it is
                        // not. Any other code fails. So "5,9" against "9" passes 21 and fails 22.
                        boolean fieldMatch = (condition.getCondition() == 21 && conditionMatch > 0) || (condition.getCondition() == 22 && conditionMatch == 0);
                        isConditionAchieved = conjunction == 0 ? isConditionAchieved || fieldMatch : isConditionAchieved && fieldMatch;
                    }
                }
                // Under OR, one passing condition settles the criteria, so the remaining
                // conditions are skipped.
                if (conjunction == 0 && isConditionAchieved)
                    break;
            }
            if (isConditionAchieved)
                return true;
        }
        return false;
    }

    /**
     * Inserts and ignores a conflict. If the insert was ignored (-1), or the new row id differs
     * from getConditionId, rows whose remote_id equals getConditionId are overwritten with the
     * same values, but only when such a row exists. With a null getConditionId nothing is written
     * after an ignored insert.
     */
    public synchronized void save(WorkUnassignmentCondition condition) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = condition.toContentValues(null);
        localID = sharedDb.insertWithOnConflict("work_assignment_criteria_conditions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || (condition.getConditionId() != null && !AppUtils.isSameId(condition.getConditionId(), localID))) {
            if (condition.getConditionId() != null && existsByRemoteId(condition.getConditionId())) {
                sharedDb.update("work_assignment_criteria_conditions", values, "remote_id = " + condition.getConditionId(), null);
            }
        }
    }

    /**
     * COUNT returns one row, so the else branch is reached only if the cursor comes back empty.
     */
    public boolean existsByRemoteId(long id) {
        Cursor cursor = null;
        Long count = (long) 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String query = "SELECT COUNT(remote_id) AS count FROM work_assignment_criteria_conditions WHERE remote_id = " + id;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            } else {
                return false;
            }
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
