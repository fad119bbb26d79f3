/*
 * Records PrintLog rows in print_logs and tracks which ones still lack a remote id.
 * getUnsyncedLogs returns the rows whose remote_id is null. updateRemoteId later fills that
 * column, so those rows drop out of the next query. save inserts a new log or updates an existing
 * row found by local or remote id, and returns the number of rows it wrote.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.PrintLog;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrintLogDao {
    private Context context;
    private static PrintLogDao instance;

    private PrintLogDao(Context context) {
        this.context = context;
    }

    public static PrintLogDao getInstance(Context context) {
        if (instance == null) {
            instance = new PrintLogDao(context);
        }
        return instance;
    }

    /**
     * Selects rows with a null remote_id. A log is kept only when it has no local form id, or when
     * FormRepository has a remote id for its form. Logs whose form has no remote id yet are left
     * for a later call.
     */
    public List<PrintLog> getUnsyncedLogs(String imeiNumber) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        PrintLog printLog;
        List<PrintLog> printLogs = new ArrayList<PrintLog>();
        FormRepository formRepository = FormRepository.getInstance(context);
        try {
            cursor = database.query("print_logs", EffortProvider.PrintLogs.COLUMNS, "remote_id IS NULL ", null, null, null, null);
            while (cursor.moveToNext()) {
                printLog = new PrintLog();
                printLog.fromCursor(cursor);
                if (printLog.getLocalFormId() == null || formRepository.getRemoteId(printLog.getLocalFormId()) != null) {
                    printLogs.add(printLog);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return printLogs;
    }

    /**
     * True when a row with this _id exists. COUNT returns one row, so the default 0 is used only
     * if the cursor is empty.
     */
    public boolean existsById(long id) {
        Cursor cursor = null;
        Long count = (long) 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String query = "SELECT COUNT(_id) AS count FROM print_logs WHERE _id = " + id;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Counts rows whose remote_id matches, the same way existsById counts rows by _id.
     */
    public boolean existsByRemoteId(long id) {
        Cursor cursor = null;
        Long count = (long) 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            String query = "SELECT COUNT(remote_id) AS count FROM print_logs WHERE remote_id = " + id;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * After a fresh insert it returns 1 and stores the new row id on the log. If the insert is
     * ignored, or the new id differs from the log's local id, it first tries to update by _id, if
     * that row exists. If not, it tries remote_id, if such a row exists, and returns the update's
     * row count. When neither row exists, the result stays 1.
     */
    public synchronized int save(PrintLog printLog, String imeiNumber) {
        long localID;
        DatabaseWrapper sharedDb = DatabaseManager.getInstance(context).getSharedDatabase();
        Date currentDate = new Date();
        ContentValues values = printLog.toContentValues(null);
        int numberOfRowsUpdated=1;
        localID = sharedDb.insertWithOnConflict("print_logs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localID == -1 || (printLog.getLocalId() != null && !AppUtils.isSameId(printLog.getLocalId(), localID))) {
            if (printLog.getLocalId() != null && existsById(printLog.getLocalId())) {
                numberOfRowsUpdated = sharedDb.update("print_logs", printLog.toContentValues(null), "_id = " + printLog.getLocalId(), null);
            } else if (printLog.getRemoteId() != null && existsByRemoteId(printLog.getRemoteId())) {
                numberOfRowsUpdated = sharedDb.update("print_logs", printLog.toContentValues(null), "remote_id = " + printLog.getRemoteId(), null);
            }
        }else{
            numberOfRowsUpdated=1;
            printLog.setLocalId(localID);
        }
        return numberOfRowsUpdated;
    }

    /**
     * Writes the remote id onto the row with this _id, which takes that row out of
     * getUnsyncedLogs.
     */
    public synchronized void updateRemoteId(long localId, long remoteId) {
        DatabaseWrapper sharedDatabase = DatabaseManager.getInstance(context).getSharedDatabase();
        String sql = "UPDATE print_logs SET remote_id = " + remoteId + " WHERE _id = " + localId;
        sharedDatabase.execSql(sql);
    }
}
