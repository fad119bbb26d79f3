package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValueSpec;

import java.util.ArrayList;
import java.util.List;

public class FieldValueSpecDao {

    private static FieldValueSpecDao instance;
    /**
     * Set from the first getInstance call; later calls with another Context do not replace it, and
     * every lookup resolves DatabaseManager through it.
     */
    private Context context;

    private FieldValueSpecDao(Context context) {
        this.context = context;
    }

    public static FieldValueSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FieldValueSpecDao(context);
        }
        return instance;
    }

    public boolean existsById(long id) {
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            // COUNT always yields exactly one row, so the code moves to it and reads column 0
            // without an empty check; any count above zero means the id exists.
            cursor = sdb.rawQuery("SELECT COUNT(_id) AS count FROM field_value_specs WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public Long getFieldSpecId(Long fieldValueSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("field_value_specs",
                     new String[]{"field_spec_id"},
                    "_id = ?",
                    new String[]{fieldValueSpecId + ""} /* selection arguments */,
                    null /* do not group rows */, null /* do not filter by row groups */,
                    null /* no sort order needed */);
            // When no row has that _id, the method returns null instead of an id.
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getValueIdsJoined(String value, String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();
        try {
             // The subquery resolves every field_specs row with the given unique_id, and then the
             // rows holding exactly that value are collected. Ids 4 and 9 become "4,9", and no
             // match gives an empty string.
             cursor = db.rawQuery("SELECT _id FROM field_value_specs"
                    + " WHERE field_spec_id IN (SELECT _id FROM field_specs WHERE unique_id = ?) AND value = ?",
                    new String[]{"" + uniqueId, value});
            while(cursor.moveToNext()){
               ids.add( cursor.getLong(0));
            }
                return TextUtils.join(",", ids);

        }
        finally {
            if (cursor != null)
            cursor.close();
        }


    }

    public Long findValueId(long fieldSpecId, String value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        return queryValueId(db, fieldSpecId, value);
    }

    public Long queryValueId(DatabaseWrapper db, long fieldSpecId, String value) {
        Long valueId = null;
        Cursor cursor = null;
        try {
            // A null or empty value is matched against the empty string. When several rows match,
            // only the first returned id is used, and no row gives null.
            cursor = db.query("field_value_specs", new String[]{"_id"}, "field_spec_id = ? AND value = ?",
                    new String[]{fieldSpecId + "", (! TextUtils.isEmpty(value))?value:""} , null, null, null);
            if (cursor.moveToNext()){
                valueId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return valueId;
    }



    public String queryValueById (DatabaseWrapper db, Long valueId){
        String value = null;
        Cursor cursor = null;
        try {
            cursor = db.query("field_value_specs",
                    new String[]{"value"},
                    "_id = " + valueId,
                    null /*no selection args*/,
                    null /* do not group rows */, null /* do not filter by row groups */,
                    null /* no sort order needed */);
            // When no row has that _id, the result stays null.
            if (cursor.moveToNext()){
                value = cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return value;
    }

    public String getValueById (Long valueId){
        return queryValueById(DatabaseManager.getInstance(context).getDatabase(), valueId);
    }



    public List<String> getValuesByFieldSpec(long fieldSpecId) {
        return queryValuesByFieldSpec(DatabaseManager.getInstance(context).getDatabase(), fieldSpecId);
    }



    public List<String> queryValuesByFieldSpec(DatabaseWrapper db, long fieldSpecId) {
        List<String>valuesInfo = null;
        Cursor cursor = null;
        try {
             cursor = db.query("field_value_specs",
                    new String[]{"value"},
                    "field_spec_id = " + fieldSpecId,
                    null /*no selection args*/,
                    null /* do not group rows */, null /* do not filter by row groups */,
                    null /* no sort order needed */);
            // The list is only created when rows exist, so a field spec with no values returns
            // null rather than an empty list, and callers must check for that. Rows come back in
            // no fixed order.
            if (cursor.getCount() > 0){
                valuesInfo = new ArrayList<>(cursor.getCount());
            }
            while(cursor.moveToNext()){
                valuesInfo.add(cursor.getString(0));
            }
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }


        return valuesInfo;
    }

    /**
     * Tries an insert first and ignores a conflict, which makes insertWithOnConflict return -1. If
     * a row was inserted and its new id equals the spec's local id according to AppUtils.areEqual,
     * nothing else runs. Otherwise the row whose _id is the spec's local id is updated with the
     * same values: for local id 7, a conflict (-1) leads to an update of _id 7.
     */
    public synchronized void save(FieldValueSpec fieldValueSpec){
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = fieldValueSpec.toContentValues(null);
        long localId = sdb.insertWithOnConflict("field_value_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (localId != -1 && AppUtils.areEqual(fieldValueSpec.getLocalId(), localId)) {
            return;
        }
        sdb.update("field_value_specs", values, "_id = " + fieldValueSpec.getLocalId(), null);
    }

    /**
     * From here to the end, each method is another name that passes its arguments straight to a
     * lookup above and adds no behaviour of its own.
     */
    public String getName(Long valueId) {
        return getValueById(valueId);
    }

    public boolean exists(Long id) {
        return existsById(id);
    }

    public String getValue(long valueId) {
        return getValueById(valueId);
    }

    public Long getValueSpecId(Long fieldSpecId, String value) {
        return findValueId(fieldSpecId, value);
    }

    public List<String> getValues(Long fieldSpecId) {
        return getValuesByFieldSpec(fieldSpecId);
    }

    public String queryValue(DatabaseWrapper db, long valueId) {
        return queryValueById(db, valueId);
    }

    public Long queryValueSpecId(DatabaseWrapper db, Long fieldSpecId, String value) {
        return queryValueId(db, fieldSpecId, value);
    }

    public List<String> queryValues(DatabaseWrapper db, Long fieldSpecId) {
        return queryValuesByFieldSpec(db, fieldSpecId);
    }

    public Long getIdByValue(Long fieldSpecId, String value) {
        return findValueId(fieldSpecId, value);
    }

    public Long getChoiceId(Long fieldSpecId, String value) {
        return findValueId(fieldSpecId, value);
    }

    public String getChoiceLabel(long valueId) {
        return getValueById(valueId);
    }

    public List<String> getChoiceLabels(Long fieldSpecId) {
        return getValuesByFieldSpec(fieldSpecId);
    }
}
