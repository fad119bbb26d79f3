/*
 * Maintains the work_sharing_mappings table, which pairs a remote work id with remote employee
 * ids, and answers whether a work is shared with given employees. Writes go through the shared
 * database in synchronized methods. getRemoteEmployeeIds first turns a local work id into its
 * remote id through WorksDao and then reads the mappings.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSharingMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared DAO reached through getInstance.
 */
public class WorkSharingMappingDao {

    private static WorkSharingMappingDao instance;

    private WorkSharingMappingDao(Context context) {
        this.context = context;
    }

    public static WorkSharingMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSharingMappingDao(context);
        }
        return instance;
    }

    /**
     * Declared after the constructor but assigned there; holds the Context of the first
     * getInstance call.
     */
    private Context context;

    /**
     * Deletes every mapping row of the remote work through the caller's wrapper.
     */
    public synchronized void deleteByRemoteWorkId(DatabaseWrapper dbWrite, Long remoteId) {
        dbWrite.delete("work_sharing_mappings",
                "remote_work_id = " + remoteId, null);
    }

    public synchronized void deleteByRemoteWorkId(Long remoteId) {
        DatabaseWrapper dbWrite = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByRemoteWorkId(dbWrite, remoteId);
    }

    /**
     * Returns the mapped employee ids joined with commas, e.g. "3,17", or null when none are
     * mapped. When getRemoteIdById gives null, the query compares with null, matches nothing and
     * so also gives null.
     */
    public String getRemoteEmployeeIds(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> employeeIdsList = new ArrayList<Long>();
        Long remoteId = WorksDao.getInstance(context).getRemoteIdById(localId);
        String query = "SELECT remote_employee_id FROM work_sharing_mappings WHERE remote_work_id = " + remoteId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                employeeIdsList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (employeeIdsList.size() > 0) {
            return TextUtils.join(",", employeeIdsList);
        }
        return null;
    }

    /**
     * Compares the work's own comma-separated sharing ids with employeeIds as plain strings; the
     * mapping table is not consulted. The work must have a remote id. Example: "3,17" against "17"
     * is true, but "3, 17" against "17" is false, because split keeps the space in " 17".
     */
    public boolean isSharedWithEmployee(Work work, String employeeIds) {
        if (work == null) {
            return false;
        }
        if (TextUtils.isEmpty(employeeIds)) {
            return false;
        }
        if (work.getRemoteId() != null && !TextUtils.isEmpty(work.getWorkSharingEmpIds())) {
            String[] sharingEmployeeIds = TextUtils.split(work.getWorkSharingEmpIds(), ",");
            String[] employeeIdsList = TextUtils.split(employeeIds, ",");
            for (String sharingEmployeeId : sharingEmployeeIds) {
                for (String mapping : employeeIdsList) {
                    if (TextUtils.equals(sharingEmployeeId, mapping)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * On an ignored insert or an id mismatch, the same values are written to the row whose _id is
     * the model's local id. Unlike saveInvitation, nothing is returned and no id is written back
     * into the model.
     */
    public synchronized void saveSharingMapping(WorkSharingMapping workSharingMapping) {
        DatabaseWrapper dbWrite = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = workSharingMapping.toContentValues(null);
        long id = dbWrite.insertWithOnConflict("work_sharing_mappings", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 ||
                (workSharingMapping.getLocalId() != null
                        && !AppUtils.areEqual(workSharingMapping.getLocalId(), id))) {
            dbWrite.update("work_sharing_mappings", values, "_id = "
                    + workSharingMapping.getLocalId(), null);
        }
    }
}
