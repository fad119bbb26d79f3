/*
 * Tracks sync failures per module in sync_failed_details and builds a readable summary of them.
 * Each row holds a failure count and the first and latest failure times. recordSyncFailure calls
 * hasSyncFailureForModule and then either bumps the module's existing row or inserts one.
 * recordSyncFailureForModules repeats that for each id in SyncModules.MODULE_IDS.
 * buildSyncFailureMessage reads, through getLatestSyncFailures, the rows that share the highest
 * failure count.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncModuleNames;
import in.dorsanex.effortplus.SyncModules;
import in.dorsanex.effortplus.model.SyncFailedDetails;

import java.util.ArrayList;
import java.util.List;

public class SyncFailureDao {

    private Context context;

    private static SyncFailureDao instance;

    private SyncFailureDao(Context context) {
        this.context = context;
    }

    public static SyncFailureDao getInstance(Context context) {
        if (instance == null) {
            instance = new SyncFailureDao(context);
        }
        return instance;
    }

    /**
     * Deletes every row and returns how many were removed.
     */
    public int clearSyncFailures() {
        return DatabaseManager.getInstance(context).getSharedDatabase().delete("sync_failed_details", null, null);
    }

    /**
     * COUNT(tag) counts only rows whose tag is not null; the result is 0 when the cursor is empty
     * or the value is null.
     */
    public int getExceptionsDataLogCount() {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = database.rawQuery("SELECT COUNT(tag) FROM exceptions_data_log", null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the first row sets the reason text and the times, and that reason is repeated before
     * each module name. Example: Customers and Forms tied with reason R give R While syncing
     * CustomersR While syncing  and Forms followed by the times. An empty list gives an empty
     * string, and module ids other than 1 to 3 add no name.
     */
    public String buildSyncFailureMessage() {
        StringBuilder message = new StringBuilder();
        StringBuilder failedTimes = new StringBuilder();
        int i = 0;
        String messageForReasonCodes = "";
        List<SyncFailedDetails> latestSyncFailures = getLatestSyncFailures();
        for (SyncFailedDetails syncFailedDetails : latestSyncFailures) {
            if (i == 0) {
                failedTimes.append(",first sync failed at time: " + syncFailedDetails.getFirstSyncFailedTime() + " and latest " +
                        "sync failed at time: " + syncFailedDetails.getLatestSyncFailedTime());
                if (syncFailedDetails.getReasonForSyncFailure() != null) {
                    messageForReasonCodes = SyncModuleNames.getReasonMessages().get(syncFailedDetails.getReasonForSyncFailure());
                }
            }
            message.append(messageForReasonCodes);
            message.append(" While syncing ");
            if (i > 0) {
                message.append(" and ");
            }
            i++;
            switch (syncFailedDetails.getModuleId()) {
                case 1:
                    message.append("Customers");
                    break;
                case 2:
                    message.append("Forms");
                    break;
                case 3:
                    message.append("Works");
                    break;
            }
        }
        return message.append(failedTimes).toString();
    }

    /**
     * MAX always returns one row, so moveToNext is not checked before reading.
     */
    public int getMaxSyncFailedCount() {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = database.rawQuery("SELECT MAX(sync_failed_count ) FROM sync_failed_details", null);

            cursor.moveToNext();
            return cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns every row tied at the highest sync_failed_count, each read through readFromCursor,
     * or an empty list when the table is empty.
     */
    public List<SyncFailedDetails> getLatestSyncFailures() {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = database.rawQuery("SELECT * FROM sync_failed_details WHERE sync_failed_count = "
                    + "(SELECT MAX(sync_failed_count ) FROM sync_failed_details)", null);
            List<SyncFailedDetails> syncFailedDetailsList = new ArrayList<>();

            while (cursor.moveToNext()) {
                SyncFailedDetails syncFailedDetails = new SyncFailedDetails();
                syncFailedDetails.readFromCursor(cursor);
                syncFailedDetailsList.add(syncFailedDetails);
            }

            return syncFailedDetailsList;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * True when the module already has a failure row.
     */
    public boolean hasSyncFailureForModule(long moduleId) {
        Cursor cursor = null;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        try {
            cursor = database.rawQuery("SELECT COUNT(module_id) AS count FROM sync_failed_details WHERE module_id = " +
                            moduleId,
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For a module that already has a row, it adds one to the count, stamps the latest time in
     * place and returns -1, leaving error_code and the first time unchanged. For a new module it
     * inserts a count of 1, both times set to now and the error code, and returns the new row id.
     */
    public synchronized long recordSyncFailure(int moduleId, int exceptionCode) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        if (hasSyncFailureForModule(moduleId)) {
            sharedDatabase.execSql("UPDATE sync_failed_details" +
                    " SET sync_failed_count = sync_failed_count + 1," +
                    " latest_sync_failed_time = '" + DateUtils2.getCurrentDateTime() + "'" +
                    " WHERE module_id = " + moduleId);
            return -1;
        } else {
            AppUtils.putInt(contentValues, "module_id", moduleId);
            AppUtils.putInt(contentValues, "sync_failed_count", 1);
            AppUtils.putString(contentValues, "first_sync_failed_time", DateUtils2.getCurrentDateTime());
            AppUtils.putString(contentValues, "latest_sync_failed_time", DateUtils2.getCurrentDateTime());
            AppUtils.putInt(contentValues, "error_code", exceptionCode);
            return sharedDatabase.insert("sync_failed_details", null, contentValues);
        }
    }

    /**
     * Records one failure for each module id in SyncModules.MODULE_IDS, all with the same
     * exception code.
     */
    public void recordSyncFailureForModules(Context context, int exceptionCode) {
        List<Integer> moduleIds = SyncModules.MODULE_IDS;
        for (int moduleId : moduleIds) {
            recordSyncFailure(moduleId, exceptionCode);
        }
    }

    /**
     * Same result as clearSyncFailures: the number of rows deleted.
     */
    public int clearFailures() {
        return clearSyncFailures();
    }
}
