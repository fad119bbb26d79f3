/*
 * Answers visibility and ordering questions about the field labels of a work spec, stored in
 * work_spec_field_labels, and saves or clears those labels. Each row carries a work_spec_id, an
 * item_type, an item_id, a visibility text compared with 'true', and a display_order. The checks
 * count matching rows, and the list readers build WorkSpecFieldLabel objects with readFromCursor.
 * The singleton keeps the Context from its first getInstance call. save and deleteByWorkSpecId are
 * synchronized and write through getSharedDatabase, while every read uses getDatabase and save
 * relies on existsById to choose between update and insert.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class WorkSpecFieldLabelsDao {

    private static WorkSpecFieldLabelsDao instance;
    private Context context;

    private WorkSpecFieldLabelsDao(Context context) {
        this.context = context;
    }

    public static WorkSpecFieldLabelsDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecFieldLabelsDao(context);
        }
        return instance;
    }

    /**
     * True when at least one row of the work spec has this item id and visibility 'true'. The spec
     * id is concatenated into the SQL, while the item id is bound as an argument.
     */
    public boolean isItemVisible(String itemId, Long workSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM work_spec_field_labels WHERE work_spec_id = "
                            + workSpecId + " AND item_id = ? AND visibility = 'true' ";
            cursor = db.rawQuery(query, new String[]{String.valueOf(itemId)});
            // COUNT returns a single row, so this branch runs whenever the query succeeds.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return (count > 0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Checks the row with item_type 5 and item_id -1; isOwnerVisible differs only in item_id -2.
     */
    public boolean isCreatorVisible(Long workSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM work_spec_field_labels WHERE work_spec_id = "
                            + workSpecId + " AND item_type = 5"
                            + " AND item_id = -1"
                            + " AND visibility = 'true'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return (count > 0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isOwnerVisible(Long workSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM work_spec_field_labels WHERE work_spec_id = "
                            + workSpecId + " AND item_type = 5"
                            + " AND item_id = -2"
                            + " AND visibility = 'true'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return (count > 0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns how many labels of the spec were removed.
     */
    public synchronized int deleteByWorkSpecId(long workSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        // The spec id is bound as an argument here rather than concatenated, as it is in the
        // visibility checks above.
        String whereClause = "work_spec_id = ?";
        return db.delete("work_spec_field_labels", whereClause, new String[]{String
                .valueOf(workSpecId)});
    }

    /**
     * Lists the spec's labels of one item type in no stated order. It returns null rather than an
     * empty list when nothing matches.
     */
    public ArrayList<WorkSpecFieldLabel> getByItemType(long workSpecId, String itemType) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        // The work spec id is concatenated into the statement while the item type string is bound.
        // For example, spec 3 and type "4" select rows with work_spec_id=3 and the item_type
        // argument "4".
        String sql =
                "Select * from work_spec_field_labels where work_spec_id=" + workSpecId +
                        " AND item_type =?";

        Cursor cursor = null;
        ArrayList<WorkSpecFieldLabel> listLabels = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(itemType)});
            // listLabels stays null when the count is 0, and the loop below then adds nothing, so
            // null is returned.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    listLabels = new ArrayList<WorkSpecFieldLabel>(cursor.getCount());
                }
            }
            while (cursor.moveToNext()) {
                WorkSpecFieldLabel workSpecFieldLabel = new WorkSpecFieldLabel();
                workSpecFieldLabel.readFromCursor(cursor);
                listLabels.add(workSpecFieldLabel);
            }
        }
        catch (Exception e) {
            // Whatever was read so far is returned
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return listLabels;
    }

    /**
     * Same as getByItemType but sorted by display_order ascending; ties keep no guaranteed order.
     */
    public ArrayList<WorkSpecFieldLabel> getByItemTypeOrdered(long workSpecId, String itemType) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        String sql =
                "Select * from work_spec_field_labels where work_spec_id=" + workSpecId +
                        " AND item_type =? order by display_order ASC";

        Cursor cursor = null;
        ArrayList<WorkSpecFieldLabel> listLabels = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(itemType)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    listLabels = new ArrayList<WorkSpecFieldLabel>(cursor.getCount());
                }
            }
            while (cursor.moveToNext()) {
                WorkSpecFieldLabel workSpecFieldLabel = new WorkSpecFieldLabel();
                workSpecFieldLabel.readFromCursor(cursor);
                listLabels.add(workSpecFieldLabel);
            }
        }
        catch (Exception e) {
            // Whatever was read so far is returned
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return listLabels;
    }

    /**
     * A null spec id returns null before the database is opened. Otherwise the result is the first
     * row the query yields, in no stated order, or null when the spec has no labels.
     */
    public WorkSpecFieldLabel getFirstByWorkSpecId(Long workSpecId) {
        Cursor cursor = null;
        if (workSpecId == null) return null;

        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        try {

            String selection = "work_spec_id = ?";
            cursor = db.query("work_spec_field_labels",
                    EffortProvider.WorkSpecFieldLabels.ALL_COLUMNS, selection,
                    new String[]{String.valueOf(workSpecId)}, null, null, null);
            // Only the first row is read; any further labels of the spec are ignored.
            if (cursor.moveToNext()) {
                WorkSpecFieldLabel workSpecFieldLabel = new WorkSpecFieldLabel();
                workSpecFieldLabel.readFromCursor(cursor);
                return workSpecFieldLabel;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Only item_type '4' labels whose visibility is 'true' are returned, sorted by display_order
     * ascending, and the result is null when none qualify.
     */
    public ArrayList<WorkSpecFieldLabel> getVisibleOrderedByWorkSpecId(long workSpecId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        String sql =
                "Select * from work_spec_field_labels where work_spec_id=" + workSpecId +
                        " AND item_type ='4' AND visibility='true' order by display_order ASC";

        Cursor cursor = null;
        ArrayList<WorkSpecFieldLabel> listLabels = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    listLabels = new ArrayList<WorkSpecFieldLabel>(cursor.getCount());
                }
            }
            while (cursor.moveToNext()) {
                WorkSpecFieldLabel workSpecFieldLabel = new WorkSpecFieldLabel();
                workSpecFieldLabel.readFromCursor(cursor);
                listLabels.add(workSpecFieldLabel);
            }
        }
        catch (Exception e) {
            // A failed read is passed on to the caller
            throw new RuntimeException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return listLabels;
    }

    /**
     * Counts rows with the given _id, bound as an argument, and returns true for a count of one or
     * more.
     */
    public boolean existsById(Long localId) {
        Cursor cursor = null;
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        try {
            String query =
                    "SELECT COUNT(_id) AS count FROM work_spec_field_labels WHERE _id = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(localId)});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return (count > 0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The label's getId, not a separate local id, picks the row. An id of 40 with row 40 present
     * updates that row, while a null id or a missing row inserts. The new row id is not stored
     * back on the label.
     */
    public synchronized void save(WorkSpecFieldLabel workSpecFieldLabel) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        ContentValues values = workSpecFieldLabel.toContentValues(null);
        // getId is checked for null first, so existsById never runs for a label without an id.
        if (workSpecFieldLabel.getId() != null && existsById(workSpecFieldLabel.getId())) {
            String whereClause = "_id = ?";
            db.update("work_spec_field_labels", values, whereClause,
                    new String[]{String.valueOf(workSpecFieldLabel.getId())});
        }
        else {
            db.insert("work_spec_field_labels", null, values);
        }
    }
}
