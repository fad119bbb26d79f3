/*
 * Reads leave types stored in leave_types, joined on _id with the entities table. getLeaveTypes
 * first asks getEntitySpecId for a spec id, then lets EntityDao's shouldFilterHidden decide
 * whether deleted or invisible rows are dropped. Each returned row is wrapped in a CursorRecord.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CursorRecord;

import java.util.ArrayList;
import java.util.List;

public class LeaveTypeDao {

    /**
     * Lazily created shared instance that keeps the context of the first getInstance call.
     */
    private static LeaveTypeDao instance;
    private Context context;

    private LeaveTypeDao(Context context) {
        this.context = context;
    }

    public static LeaveTypeDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveTypeDao(context);
        }
        return instance;
    }

    /**
     * Returns the entity_spec_id of one joined row, or null when no leave type has a matching
     * entity. There is no ORDER BY, so which row comes first is left to the database.
     */
    public Long getEntitySpecId() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT entity_spec_id FROM " +
                    "entities JOIN leave_types" +
                    " ON leave_types._id = " +
                    "entities._id" +
                    " LIMIT 1", null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the leave types, or null if there are none.
     */
    public List<CursorRecord> getLeaveTypes() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<CursorRecord> leaveTypes = null;
        Cursor cursor = null;
        try {
            // This may be null when there are no joined rows, and it is passed to
            // shouldFilterHidden as it is.
            Long entitySpecId = getEntitySpecId();
            cursor = db.rawQuery("SELECT * FROM leave_types" +
                    " JOIN entities" +
                    " ON entities._id = leave_types._id" +
                    ((EntityDao.getInstance(context).shouldFilterHidden(entitySpecId)) ?
                            " WHERE deleted = 'false'" +
                                    " AND visible = 'true'" : ""), null);
            // The list is created only for a non-empty cursor, so an empty result stays null and
            // the loop below never runs.
            if (cursor.getCount() > 0) {
                leaveTypes = new ArrayList<CursorRecord>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                CursorRecord cursorRecord = new CursorRecord();
                cursorRecord.fillFromCursor(cursor, context);
                leaveTypes.add(cursorRecord);
            }
            return leaveTypes;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
