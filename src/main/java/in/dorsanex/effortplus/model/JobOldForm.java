/*
 * Holds one previously saved job form row read from a local database cursor. loadFromCursor is the
 * only way to fill it, and four getters plus toString expose the data. All times are kept as the
 * raw strings stored in the row, not parsed into dates.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

public class JobOldForm implements Serializable {

    private Long formId;
    private Long formSpecId;
    private String remoteCreationTime;
    private String remoteModificationTime;
    private String localModificationTime;
    private String localCreationTime;
    private Boolean dirty;
    private String formSpecUniqueId;
    private Long localJobId;
    private Long localParentJobId;
    private Long localFormId;
    private String identifier;

    public Boolean getDirty() {
        return dirty;
    }

    public Long getFormId() {
        return formId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getRemoteModificationTime() {
        return remoteModificationTime;
    }

    /**
     * Reads by position, so the query must return columns 0 to 11 in this order. A NULL column
     * gives null for every field. dirty is parsed from text with Boolean.parseBoolean, so only
     * "true" in any letter case gives true.
     */
    public void loadFromCursor(Cursor cursor) {
        formId = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        remoteCreationTime = cursor.isNull(2) ? null : cursor.getString(2);
        remoteModificationTime = cursor.isNull(3) ? null : cursor.getString(3);
        localCreationTime = cursor.isNull(4) ? null : cursor.getString(4);
        localModificationTime = cursor.isNull(5) ? null : cursor.getString(5);
        dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        formSpecUniqueId = cursor.isNull(7) ? null : cursor.getString(7);
        localJobId = cursor.isNull(8) ? null : cursor.getLong(8);
        localParentJobId = cursor.isNull(9) ? null : cursor.getLong(9);
        localFormId = cursor.isNull(10) ? null : cursor.getLong(10);
        // Same null check as the lines above, written with the condition inverted.
        identifier = !cursor.isNull(11) ? (cursor.getString(11)) : null;
    }

    @Override
    public String toString() {
        return "JobOldForm{" +
                "formID=" + formId +
                ", formSpecID=" + formSpecId +
                ", remoteCreationTime='" + remoteCreationTime + '\'' +
                ", remoteModificationTime='" + remoteModificationTime + '\'' +
                ", localModificationTime='" + localModificationTime + '\'' +
                ", localCreationTime='" + localCreationTime + '\'' +
                ", dirty=" + dirty +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", localJobId=" + localJobId +
                ", localParentJobId=" + localParentJobId +
                ", localFormId=" + localFormId +
                ", identifier='" + identifier + '\'' +
                '}';
    }
}
