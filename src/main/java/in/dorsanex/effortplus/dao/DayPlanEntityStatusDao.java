/*
 * Keeps one completion-status row per day plan and custom entity, keyed by the pair of local day
 * plan id and local custom entity id. Reads leave out statuses whose custom entity is gone:
 * findByDayPlanId checks each entity through CustomEntityDao, and countCompleted counts only
 * entities not marked deleted. save updates the row for the pair when it exists, optionally only
 * when the stored completion time is older than a cutoff, and inserts a row otherwise.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DayPlanCustomEntityStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class DayPlanEntityStatusDao {
    private static DayPlanEntityStatusDao instance;
    private Context context;

    private DayPlanEntityStatusDao(Context context) {
        this.context = context;
    }

    public static DayPlanEntityStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanEntityStatusDao(context);
        }
        return instance;
    }

    /**
     * ids is a comma-separated list placed as-is inside NOT IN, so "3,7" deletes this day plan's
     * statuses for every entity except 3 and 7; rows of other day plans are untouched.
     */
    public void deleteNotIn(long localDayPlanId, String ids) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        database.delete("day_plan_custom_entity_status",
                "local_dayplan_id = " + localDayPlanId
                        + " AND local_custom_entity_id NOT IN (" + ids + ")", null);
    }

    public ArrayList<DayPlanCustomEntityStatusDto> findByDayPlanId(long dayPlanLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<DayPlanCustomEntityStatusDto> list = new ArrayList<>();

        final CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "day_plan_custom_entity_status",
                    EffortProvider.DayPlanCustomEntityStatus.COLUMNS,
                    "local_dayplan_id = " + dayPlanLocalId + " AND "
                            + "local_custom_entity_id IS NOT NULL",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                // Column 2 of the projection is read as the custom entity id; a null value becomes
                // 0 and is then checked for existence like any other id.
                long customEntityLocalId = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // skips rows whose custom entity no longer exists
                if (!customEntityDao.existsById(customEntityLocalId)) {
                    continue;
                }
                DayPlanCustomEntityStatusDto status = new DayPlanCustomEntityStatusDto();
                status.fromCursor(cursor);
                list.add(status);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the status for one day plan and entity pair, or null; a null id makes the equality
     * test fail, which also gives null.
     */
    public DayPlanCustomEntityStatusDto findByDayPlanAndEntity(Long dayPlanId, Long entityId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("day_plan_custom_entity_status",
                    EffortProvider.DayPlanCustomEntityStatus.COLUMNS,
                    "local_dayplan_id = " + dayPlanId +
                            " AND local_custom_entity_id = " + entityId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                DayPlanCustomEntityStatusDto dayPlanCustomEntityStatusDto = new DayPlanCustomEntityStatusDto();
                dayPlanCustomEntityStatusDto.fromCursor(cursor);
                return dayPlanCustomEntityStatusDto;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public int countCompleted(Long dayPlanId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        try {
            // The WHERE test on custom_entity.deleted drops rows with no matching entity, because
            // the joined columns are null there. So only completed statuses of existing, undeleted
            // entities are counted, and 0 is returned when the query yields no row.
            cursor = database.rawQuery("SELECT COUNT(day_plan_custom_entity_status._id"
                            + ") AS count FROM day_plan_custom_entity_status"
                            + " LEFT JOIN custom_entity"
                            + " ON local_custom_entity_id"
                            + " = custom_entity._id"
                            + " WHERE local_dayplan_id = " + dayPlanId
                            + " AND completed = 'true'"
                            + " AND custom_entity.deleted = 0",
                    null);
            if (cursor.moveToNext()) {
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
     * Returns false when the query yields no row, otherwise true when the pair has at least one
     * row.
     */
    public boolean exists(Long dayPlanId, Long entityId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM day_plan_custom_entity_status"
                    + " WHERE local_dayplan_id = " + dayPlanId
                    + " AND local_custom_entity_id = " + entityId, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * When the pair already exists, the update carries the cutoff, so a row whose
     * completed_status_modifiedtime is at or after beforeTime stays unchanged and nothing is
     * inserted either. A null local day plan id skips the existence check and always inserts.
     */
    public synchronized void save(DayPlanCustomEntityStatusDto status, String beforeTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        String modifiedTimeCondition = !TextUtils.isEmpty(beforeTime) ?
                " AND completed_status_modifiedtime < '" + beforeTime + "'" : "";
        if (status.getLocalDayPlanId() != null && exists(status.getLocalDayPlanId(), status.getLocalCustomEntityId())) {
            database.update("day_plan_custom_entity_status",
                    status.toContentValues(null),
                    "local_dayplan_id = " + status.getLocalDayPlanId()
                            + " AND local_custom_entity_id = " + status.getLocalCustomEntityId()
                            + modifiedTimeCondition, null);
        } else {
            database.insert("day_plan_custom_entity_status", null, status.toContentValues(null));
        }
    }
}
