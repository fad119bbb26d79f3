/*
 * Holds one row read from a cursor: a local id, a label, a reference id and a position, filled by
 * fillFromCursor and read through getters.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

public class CursorRecord {
    private Long localId;
    private String label;
    private Long referenceId;
    private Long position;


    public CursorRecord(){
    }

    public Long getLocalId() {
        return localId;
    }

    public String getLabel() {
        return label;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public Long getPosition() {
        return position;
    }

    /**
     * Reads columns by fixed index: 0 local id, 1 label, 3 reference id, 4 position. Columns 0 and
     * 3 become null for SQL NULL, while column 4 has no null check.
     */
    public void fillFromCursor(Cursor cursor, Context context) {
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        // Column 2 is read but its value is not kept.
        if (!cursor.isNull(2)) {
            cursor.getLong(2);
        }
        this.label = cursor.getString(1);
        this.referenceId = cursor.isNull(3) ? null : cursor.getLong(3);
        this.position = cursor.getLong(4);
    }
}
