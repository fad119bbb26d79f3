/*
 * Reads display labels from field_based_auto_section_instance and saves instances into that table.
 * save updates the row with the instance's local id when existsById finds it, and otherwise
 * inserts a new row.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldBasedAutoSectionInstance;

import java.util.HashMap;

public class FieldBasedSectionDao {

    private Context context;
    private static FieldBasedSectionDao instance;

    private FieldBasedSectionDao(Context context) {
        this.context = context;
    }

    public static FieldBasedSectionDao getInstance(Context context) {
        if (instance == null) {
            instance = new FieldBasedSectionDao(context);
        }
        return instance;
    }

    /**
     * Returns a map with the keys sectionFieldSpecId and displayLabel, filled from the first row
     * of the join for this section spec. When no row matches, the map is empty. Rows after the
     * first are ignored.
     */
    public HashMap getSectionFieldLabels(Long sectionSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT DISTINCT fas.form_section_field_spec_unique_id,"
                + " fas.display_label FROM field_based_auto_section_instance fas JOIN "
                + "section_field_specs fs ON fas.form_section_field_spec_unique_id = fs.unique_id"
                + " AND fs.section_spec_id = " + sectionSpecId + " AND fs.type = 25";
        Cursor cursor = null;
        HashMap<String,String> map;
        try{
            cursor = db.rawQuery(query,null);
            if(cursor.moveToNext()){
                map = new HashMap<>();
                map.put("sectionFieldSpecId",cursor.getString(0));
                map.put("displayLabel",cursor.getString(1));
            }else{
                map = new HashMap<>();
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return map;
    }
    /**
     * COUNT always returns one row, so the value is read directly and tested for a value above
     * zero.
     */
    public boolean existsById(long localId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        boolean exists = false;
        String query = "SELECT COUNT(_id) AS count"
                + " FROM field_based_auto_section_instance"
                + " WHERE _id = " + localId;
        try{

            cursor = db.rawQuery(query,null);
            cursor.moveToNext();
            if(cursor.getLong(0)>0){
                exists = true;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return exists;
    }
    /**
     * Inserts when the local id is null or points to no existing row, and otherwise updates that
     * row. The id generated by an insert is not stored back on the object.
     */
    public synchronized void save(FieldBasedAutoSectionInstance fieldBasedAutoSectionInstance){
       DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
       if(fieldBasedAutoSectionInstance.getLocalId() == null || !existsById(fieldBasedAutoSectionInstance.getLocalId())){
           db.insert("field_based_auto_section_instance",null,fieldBasedAutoSectionInstance.toContentValues(null));
       }else {
           String where = "_id = " + fieldBasedAutoSectionInstance.getLocalId();
           db.update("field_based_auto_section_instance",fieldBasedAutoSectionInstance.toContentValues(null),where,null);
       }
    }
}
