/*
 * Answers which form specs can be filled in by joining form_specs with activity_specs and keeping
 * only specs that are not deleted, not withdrawn, allowed for the employee group, and whose unique
 * id is mapped in mapped_activities. When the checked-in customer (the "checkInCustomer" setting)
 * has a customer type, both spec queries also keep only specs listing that type or listing none.
 * getAvailableFormSpecs embeds the id list built by getFormSpecIdsForCustomer inside its own SQL,
 * and it excludes specs already used in the given check-in. The activity mapping is saved by
 * updating or inserting on activity_id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ActivityFormMappingDto;

import java.util.HashMap;

public class FormSpecActivityDao {

    private static FormSpecActivityDao instance;
    private Context context;

    private FormSpecActivityDao(Context context) {
        this.context = context;
    }

    public static FormSpecActivityDao getInstance(Context context) {
        if(instance == null) {
            instance = new FormSpecActivityDao(context);
        }
        return instance;
    }

    /**
     * Returns the matching form_specs._id values as a comma-separated string, for example "3,8".
     * It returns the empty string when no spec qualifies.
     */
    public String getFormSpecIdsForCustomer() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        StringBuilder result = new StringBuilder();
        Cursor cursor = null;
        String delim = "";

        String query = "SELECT form_specs._id FROM form_specs JOIN activity_specs"
                + " ON form_spec_unique_id = form_specs.unique_id"
                + " WHERE deleted != 'true' AND withdrawn = 'false'"
                + " AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true')"
                + " AND unique_id IN (SELECT form_spec_unique_id FROM mapped_activities"
                + " WHERE is_mapped = 'true')";
        String[] args = null;

        // The customer-type filter is added only when the stored check-in customer resolves to a
        // non-empty type id string.
        Long checkInCustomerId= SettingsStore.getInstance(context).getLong("checkInCustomer");
        String customerTypeId = CustomerRepository.getInstance(context).getCustomerTypeIdString(checkInCustomerId);
        if(!TextUtils.isEmpty(customerTypeId)) {
            // Wrapping the stored list in commas makes the LIKE match whole entries only. For
            // example, "3,12" becomes ",3,12,", so type 12 matches '%,12,%' but type 2 does not.
            // Specs whose customer_type_ids is NULL pass for any type.
            String customerFilterFormSpecQuery = " AND (( ',' || customer_type_ids || ',' ) LIKE '%,' || ? || ',%'"
                    + " OR customer_type_ids IS NULL)";
            query += customerFilterFormSpecQuery;
            args = new String[]{customerTypeId};
        }

        try {
            cursor = db.rawQuery(query ,args);
            // The loop ends at the first NULL _id as well as at the end of the cursor.
            while(cursor.moveToNext() && !cursor.isNull(0)) {
                result.append(delim).append(cursor.getString(0));
                delim = ",";
            }

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result.toString();
    }

    /**
     * Builds a map from form spec _id to title for the specs that pass the same filters and that
     * have no submitted form in this check-in. The map is empty when none remain.
     */
    public HashMap<Long, String> getAvailableFormSpecs(long checkInId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        HashMap<Long, String>forms = new HashMap<>();
        Cursor cursor = null;

        // The NOT IN subquery only drops a spec when a form in this check-in has that spec and the
        // spec is also in the customer-filtered id list built by getFormSpecIdsForCustomer.
        String query = "SELECT form_specs._id, form_specs.title FROM form_specs JOIN activity_specs"
                + " ON form_spec_unique_id = form_specs.unique_id"
                + " WHERE deleted != 'true' AND withdrawn = 'false'"
                + " AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true')"
                + " AND unique_id IN (SELECT form_spec_unique_id FROM mapped_activities"
                + " WHERE is_mapped = 'true')"
                + " AND form_specs._id NOT IN ( SELECT form_spec_id from forms"
                + " where checkin_id = " + checkInId + " AND (draft != 'true' OR draft IS NULL)"
                + " AND form_spec_id IN (" + getFormSpecIdsForCustomer() + "))";
        String[] args = null;

        Long checkInCustomerId= SettingsStore.getInstance(context).getLong("checkInCustomer");
        String customerTypeId = CustomerRepository.getInstance(context).getCustomerTypeIdString(checkInCustomerId);
        if(!TextUtils.isEmpty(customerTypeId)) {
            String customerFilterFormSpecQuery = " AND (( ',' || customer_type_ids || ',' ) LIKE '%,' || ? || ',%'"
                    + " OR customer_type_ids IS NULL)";
            query += customerFilterFormSpecQuery;
            args = new String[]{customerTypeId};
        }

        try {
            cursor = db.rawQuery(query, args);
            while (cursor.moveToNext() && !cursor.isNull(0)) {
                forms.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return forms;
    }

    /**
     * Returns every mapped form spec unique id wrapped in single quotes and separated by commas,
     * for example 'a1','b2'. That shape fits straight into an SQL IN list.
     */
    public String getMappedFormSpecUniqueIds(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        StringBuilder result = new StringBuilder();
        Cursor cursor = null;
        String delim = "";

        String query = "SELECT form_spec_unique_id FROM mapped_activities"
                + " WHERE is_mapped = 'true'";

        try {
            cursor = db.rawQuery(query ,null);
            while(cursor.moveToNext() && !cursor.isNull(0)) {
                result.append(delim).append("'").append(cursor.getString(0)).append("'");
                delim = ",";
            }

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result.toString();
    }

    /**
     * Reports whether any mapped_activities row has this activity_id. It returns false if the
     * cursor has no row.
     */
    public boolean isActivityMapped(long activityId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            String query = "SELECT COUNT(activity_id) AS count FROM mapped_activities"
                    + " WHERE activity_id"
                    + " = " + activityId;

            cursor = db.rawQuery(query, null);
            if(cursor != null) {
                if(cursor.moveToNext()) {
                    return cursor.getLong(0) > 0;
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Updates the existing row for the activity, or inserts one when none exists. The check and
     * the write happen inside one synchronized call, so saves through this instance do not
     * interleave.
     */
    public synchronized void saveMappedActivity(ActivityFormMappingDto activityFormMappingDto) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = activityFormMappingDto.toContentValues(null);
        if (isActivityMapped(activityFormMappingDto.getActivityId())) {
            db.update("mapped_activities", values, "activity_id"
                    + " = " + activityFormMappingDto.getActivityId(), null);
        } else {
            db.insert("mapped_activities", null, values);
        }
    }
}
