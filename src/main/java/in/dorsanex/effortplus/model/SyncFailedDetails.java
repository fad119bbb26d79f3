/*
 * Holds the sync-failure record of one module. readFromCursor fills it from a database row in the
 * column order module id, failure count, first and latest failure time, and reason. The times stay
 * as the stored strings, unparsed.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

public class SyncFailedDetails implements Serializable {
    private Integer moduleId;
    /**
     * Number of recorded sync failures; readFromCursor sets it and only toString shows it.
     */
    private Integer syncFailedCount;
    private String firstSyncFailedTime;
    private String latestSyncFailedTime;
    private Integer reasonForSyncFailure;

    public String getFirstSyncFailedTime() {
        return firstSyncFailedTime;
    }

    public String getLatestSyncFailedTime() {
        return latestSyncFailedTime;
    }

    /**
     * Unboxes moduleId, so it must be called only on a row whose module id was not NULL.
     */
    public int getModuleId() {
        return moduleId;
    }

    public Integer getReasonForSyncFailure() {
        return reasonForSyncFailure;
    }

    /**
     * Each column is checked for NULL before it is read, so a missing value becomes null rather
     * than 0.
     */
    public void readFromCursor(Cursor cursor) {
        this.moduleId = cursor.isNull(0) ? null : cursor.getInt(0);
        this.syncFailedCount = cursor.isNull(1) ? null : cursor.getInt(1);
        this.firstSyncFailedTime = cursor.isNull(2) ? null : cursor.getString(2);
        this.latestSyncFailedTime = cursor.isNull(3) ? null : cursor.getString(3);
        // The null test looks at column 4, so a NULL in column 4 is read as null.
        this.reasonForSyncFailure = cursor.isNull(4) ? null : cursor.getInt(4);
    }

    @Override
    public String toString() {
        return "SyncFailedDetails{" +
            "moduleId=" + moduleId +
            ", syncFailedCount=" + syncFailedCount +
            ", firstSyncFailedTime=" + firstSyncFailedTime +
            ", latestSyncFailedTime=" + latestSyncFailedTime +
            ", reasonForSyncFailure=" + reasonForSyncFailure +
            '}';
    }
}
