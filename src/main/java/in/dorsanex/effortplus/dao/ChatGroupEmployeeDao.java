/*
 * Stores and reads the rows of the chat_group_employee_mapping table, each of which links an
 * employee to a chat group. Reads go through getDatabase(), and the lookups by local _id or
 * remote_id turn the first matching row into a GroupEmployeeMappingDto. Writes go through
 * getSharedDatabase() and are synchronized on the single instance. saveOrUpdate first tries a
 * conflict-ignoring insert, then falls back to updating by local id and then by remote id, and it
 * uses the two exists queries to choose the branch.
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
import in.dorsanex.effortplus.model.GroupEmployeeMappingDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupEmployeeDao {
    /**
     * The one shared instance. It keeps the Context from the first getInstance call for the life
     * of the process.
     */
    private static ChatGroupEmployeeDao instance;

    private Context context;


    private ChatGroupEmployeeDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily on the first call. The context passed on any later call is
     * ignored.
     */
    public static ChatGroupEmployeeDao getInstance(Context context) {
        if(instance == null) {
            instance = new ChatGroupEmployeeDao(context);
        }
        return instance;
    }

    /**
     * Removes every mapping row of the group. The id is pasted into the WHERE text, so a null
     * groupId gives "group_id = null", which SQL matches to no row.
     */
    public synchronized void deleteByGroupId(Long groupId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        db.delete("chat_group_employee_mapping", "group_id = " + groupId, null);
    }

    /**
     * Collects the employee_id of each mapping row of the group and joins them with commas. For
     * example, rows with employees 5 and 9 give "5,9", and a group with no rows gives the empty
     * string.
     */
    public String getEmployeeIdsByGroup(Long groupId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> employeeIds = new ArrayList<>();
        Cursor cursor = null;
        String employeeIdString = "";
        String[] columns = { "employee_id" };

        try {
            cursor = db.query("chat_group_employee_mapping",columns, "group_id = " + groupId, null, null, null, null);

            while(cursor.moveToNext()){
                employeeIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        employeeIdString = TextUtils.join(",",employeeIds);
        return employeeIdString;
    }


    /**
     * Looks up by the local primary key and returns the first matching row as a DTO, or null when
     * no row has that _id.
     */
    public GroupEmployeeMappingDto getById(long employeeGroupId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        GroupEmployeeMappingDto groupEmployeeMappingDto = null;
        Cursor cursor = null;

        try {
            cursor = db.query("chat_group_employee_mapping", EffortProvider.ChatGroupEmployeeMappings.ALL_COLUMNS, "_id = " + employeeGroupId, null, null, null, null);

            if(cursor.moveToNext()) {
                groupEmployeeMappingDto = new GroupEmployeeMappingDto();
                groupEmployeeMappingDto.readFromCursor(cursor, context);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return groupEmployeeMappingDto;
    }

    /**
     * Same as getById but keyed on the server-side remote_id column. It returns null when nothing
     * matches.
     */
    public GroupEmployeeMappingDto getByRemoteId(long remoteEmployeeGroupId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        GroupEmployeeMappingDto employeeGroupDto = null;
        Cursor cursor = null;

        try {
            cursor = db.query("chat_group_employee_mapping", EffortProvider.ChatGroupEmployeeMappings.ALL_COLUMNS, "remote_id = " + remoteEmployeeGroupId, null, null, null, null);
            if(cursor.moveToNext()) {
                employeeGroupDto = new GroupEmployeeMappingDto();
                employeeGroupDto.readFromCursor(cursor, context);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return employeeGroupDto;
    }
    /**
     * A COUNT query always returns exactly one row, so moving once and reading column 0 gives the
     * number of rows with this _id.
     */
    public boolean existsById(long employeeId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM chat_group_employee_mapping"
                    + " WHERE "
                    + "_id = " + employeeId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows by remote_id. A null argument becomes "remote_id = null" in the SQL, which
     * counts zero rows and so returns false.
     */
    public boolean existsByRemoteId(Long remoteEmployeeGroupId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM chat_group_employee_mapping"
                    + " WHERE "
                    + "remote_id = " + remoteEmployeeGroupId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveOrUpdate(GroupEmployeeMappingDto employeeGroupDto) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        // The same ContentValues are used for the insert attempt and for whichever update branch
        // runs.
        ContentValues values = employeeGroupDto.toContentValues(null);
        // With CONFLICT_IGNORE the insert returns the new row id, or -1 when a constraint conflict
        // made SQLite skip the row.
        long count = db.insertWithOnConflict("chat_group_employee_mapping", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Counts as a fresh insert when a row id came back and the DTO either had no local id or
        // its local id equals that row id. For example, localId null with insert returning 42
        // means done, while localId 7 with a result of -1 falls through to the updates.
        if(count != -1 && (employeeGroupDto.getLocalId() == null || AppUtils.areEqual(employeeGroupDto.getLocalId(), count))){
            // inserted as a new row, nothing left to update
        }else if(employeeGroupDto.getLocalId() != null && existsById(employeeGroupDto.getLocalId())){
            // The row with this local _id is already present, so its columns are overwritten in
            // place.
            db.update("chat_group_employee_mapping", values, "_id"
                    + " = " + employeeGroupDto.getLocalId(), null);
        }else if(employeeGroupDto.getRemoteId() != null && existsByRemoteId(employeeGroupDto.getRemoteId())) {
            // There is no usable local id match, so the row is matched by remote_id instead. When
            // neither id matches, nothing is written.
            db.update("chat_group_employee_mapping", values, "remote_id"
                + " = " + employeeGroupDto.getRemoteId(), null);
        }
    }


}
