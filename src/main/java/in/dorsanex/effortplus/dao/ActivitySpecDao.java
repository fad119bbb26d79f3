/*
 * Reads and writes rows of the activity_specs table through the database handle from
 * DatabaseManager, turning rows into ActivitySpec objects with readFromCursor and back with
 * toContentValues. One lazily created instance keeps the Context from the first getInstance call.
 * Most queries leave out rows whose deleted column is 'true'. Customer-type filters find an id
 * inside a comma-separated column by wrapping both sides in commas. The check-in methods are
 * chained: getAvailableFormSpecTitles embeds the output of getFormSpecUniqueIdList and
 * getFormSpecIdsForCheckIn, both keyed on the customer type of the customer id stored under
 * "checkInCustomer" in SettingsStore.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class includes all the operations on ActivitySpec model
 */
public class ActivitySpecDao {
    /**
     * Kept from the first getInstance call; contexts passed to later calls are not stored.
     */
    private Context context;
    private static ActivitySpecDao instance;

    private ActivitySpecDao(Context context) {
        this.context = context;
    }

    /**
     * Every call after the first returns the same object, whatever context it is given.
     */
    public static ActivitySpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new ActivitySpecDao(context);
        }
        return instance;
    }

    /**
     * Returns true when at least one non-deleted row has this form spec id; a null id returns
     * false without querying.
     */
    public boolean hasActivitiesForFormSpec(Long formSpecId) {
        if (formSpecId == null) {
            return false;
        }
        boolean status = false;
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        // In SQL, NULL != 'true' is not true, so rows whose deleted column is NULL are not counted
        // either.
        String SQL = "SELECT COUNT(_id) AS count FROM activity_specs WHERE form_spec_id = " + formSpecId
                + " AND deleted != 'true'";
        try {
            cursor = database.rawQuery(SQL, null);
            // COUNT always yields exactly one row, so this only fails on an empty cursor.
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0)
                    status = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }


    /**
     * Deleted rows are included. Returns null rather than an empty list when nothing matches.
     * String.valueOf turns a null argument into the text "null", which is then matched literally.
     */
    public List<ActivitySpec> getActivitySpecsByFormUniqueId(String formSpecUniqueId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<ActivitySpec> activitySpecs = null;
        try {
            cursor = database.query("activity_specs",
                    EffortProvider.ActivitySpecColumns.PROJECTION,
                    "form_spec_unique_id = ?",
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, null);
            // The list exists only when rows exist; with zero rows the loop below never runs, so
            // add is never called on null.
            if (cursor.getCount() > 0) {
                activitySpecs = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ActivitySpec activitySpec = new ActivitySpec();
                activitySpec.readFromCursor(cursor);
                activitySpecs.add(activitySpec);

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return activitySpecs;
    }

    /**
     * Returns the row with this _id, deleted or not, or null when there is none.
     */
    public ActivitySpec getActivitySpecById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        // The null test comes first, so the unboxing in id == 0 never meets a null.
        if (id == null || id == 0){
            return null;
        }
        try {
            cursor = database.query("activity_specs",
                    EffortProvider.ActivitySpecColumns.PROJECTION,
                    "_id = " + id,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ActivitySpec activitySpec = new ActivitySpec();
                activitySpec.readFromCursor(cursor);
                return activitySpec;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Method to get all the activity specs that are not deleted
     *
     * @return activities array list
     */
    public ArrayList<ActivitySpec> getAllActiveActivitySpecs() {
        // Returns null rather than an empty list when no non-deleted row exists.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<ActivitySpec> activities = null;
        try {
            cursor = database.query("activity_specs",
                    EffortProvider.ActivitySpecColumns.PROJECTION,
                    "deleted != 'true'",
                    null, null, null, null);

            if (cursor.getCount() > 0) {
                activities = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ActivitySpec activity = new ActivitySpec();
                activity.readFromCursor(cursor);
                activities.add(activity);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return activities;
    }

    /**
     * Method to get count of activity specs for a customer type id
     *
     * @param customerTypeId customerTypeId
     */
    public int countActivitySpecsForCustomerType(String customerTypeId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String customerTypeIdString = "";
        String[] selectionArgs = null;
        // With an id, a row counts when its list holds that exact id or is NULL. Example: for list
        // "3,12", id 12 gives ",3,12," LIKE "%,12,%", which matches, while id 1 gives "%,1,%",
        // which does not match, so 1 is not taken as part of 12.
        if (!TextUtils.isEmpty(customerTypeId)) {
            customerTypeIdString = " AND (( ',' || customer_type_ids || ',' ) LIKE '%,' || ? || ',%' OR " +
                    "customer_type_ids IS NULL)";
            selectionArgs = new String[]{customerTypeId};
        } else {
            // Without an id, only rows with no customer-type list are counted.
            customerTypeIdString = " AND ( " +
                    "customer_type_ids IS NULL)";
        }
        try {
            String count = "count(_id)";
            // The count column always yields one row, so the fallback return of 0 is reached only
            // on an empty cursor.
            cursor = database.query("activity_specs",
                    new String[]{count},
                    "deleted != 'true'" + customerTypeIdString,
                    selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Method to get form spec ids
     */
    public List<Long> getFormSpecIds() {
        // Returns one entry per non-deleted row, so a form spec used by several rows appears
        // several times; returns an empty list, not null, when nothing matches.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> formSpecIds = new ArrayList<>();
        try {
            cursor = database.query("activity_specs",
                    new String[]{"form_spec_id"},
                    "deleted != 'true'",
                    null, null, null, null);

            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return formSpecIds;
    }

    /**
     * Method to get form spec ids
     */
    public List<Long> getVisibleFormSpecIds() {
        // Selects the form spec ids of non-deleted rows whose visible column is 'false' or NULL.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Long> formSpecIds = new ArrayList<>();
        try {
            cursor = database.query("activity_specs",
                    new String[]{"form_spec_id"},
                    "deleted != 'true' AND (visible = 'false' OR visible IS NULL)",
                    null, null, null, null);

            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return formSpecIds;
    }

    /**
     * Method to count mandatory only activities for a customertype
     *
     * @param customerTypeId customer type id
     * @return count(_id)
     */
    public int countMandatoryActivitySpecs(String customerTypeId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String customerTypeIdString = "";
        String[] selectionArgs = null;
        // Unlike countActivitySpecsForCustomerType, a NULL mandatory list never matches, because
        // concatenating NULL gives NULL. With an empty id there is no extra filter, so every
        // non-deleted row is counted.
        if (!TextUtils.isEmpty(customerTypeId)) {
            customerTypeIdString = " AND (( ',' || mandatory_customer_type_ids || ',' ) LIKE '%,' || ? || ',%' )";
            selectionArgs = new String[]{customerTypeId};
        }
        try {
            String count = "count(_id)";
            cursor = database.query("activity_specs",
                    new String[]{count},
                    "deleted != 'true'" + customerTypeIdString,
                    selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Method to get list of unique ids to show forms from
     *
     * @param customerTypeId customer type id
     * @return unique ids separated by ,
     */
    public String getFormSpecUniqueIdList(String customerTypeId) {
        // Builds a list of quoted unique ids for embedding in an SQL IN clause. sqlEscapeString
        // wraps each value in single quotes and doubles any inner quote, so the values abc and o'x
        // become 'abc','o''x'. Returns an empty string when no row matches.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String customerTypeIdString = "";
        StringBuilder uniqueIdStringBuilder = new StringBuilder();
        String[] selectionArgs = null;
        try {
            if (!TextUtils.isEmpty(customerTypeId)) {
                customerTypeIdString = " AND (( ',' || mandatory_customer_type_ids || ',' ) LIKE '%,' || ? || ',%' )";
                selectionArgs = new String[]{customerTypeId};
            }
            cursor = database.query("activity_specs",
                    new String[]{"form_spec_unique_id"},
                    "deleted != 'true'" + customerTypeIdString,
                    selectionArgs, null, null, null);
            // The separator is empty before the first appended id and a comma after it, so the
            // list has no leading comma.
            String separator = "";
            // skips rows without a unique id
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    continue;
                }
                uniqueIdStringBuilder.append(separator).append(DatabaseUtils.sqlEscapeString(cursor.getString(0)));
                separator = ",";
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uniqueIdStringBuilder.toString();
    }

    /**
     * Method to get list of form spec ids for checkin
     *
     * @return form specs ids separated by ,
     */
    public String getFormSpecIdsForCheckIn(Context context) {
        // The database and the settings come from the stored context, but CustomerRepository
        // receives the context parameter.
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        StringBuilder formSpecIdBuilder = new StringBuilder();
        Long checkInCustomerId = SettingsStore.getInstance(this.context).getLong("checkInCustomer");
        String customerTypeIdString =
                CustomerRepository.getInstance(context).getCustomerTypeIdString(checkInCustomerId); //this may be null


        // With no customer type for the check-in customer, no query runs and the result is an
        // empty string.
        if (!TextUtils.isEmpty(customerTypeIdString)) {

            String SQL = "SELECT form_specs._id FROM form_specs"
                    + " JOIN activity_specs ON form_spec_unique_id = form_specs.unique_id"
                    + " WHERE deleted != 'true'"
                    + " AND withdrawn = 'false'"
                    + " AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true')"
                    + " AND unique_id IN (" + getFormSpecUniqueIdList(customerTypeIdString) + ")";

            try {
                String separator = "";
                cursor = database.rawQuery(SQL, null);
                // Reading stops at the first NULL id rather than skipping it. The join can repeat
                // an id when several activity specs share a form spec.
                while (cursor.moveToNext() && !cursor.isNull(0)) {
                    formSpecIdBuilder.append(separator).append(cursor.getString(0));
                    separator = ",";
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return formSpecIdBuilder.toString();
    }

    /**
     * Method to get list of available form spec ids for checkin
     *
     * @param id checkin id
     * @return hashmap of formspec ids and titles
     */
    public HashMap<Long, String> getAvailableFormSpecTitles(Long id, Context context) {
        // Returns form spec id to title for the check-in customer's type, leaving out form specs
        // that already have a non-draft form under this check-in id. A NULL draft counts as
        // non-draft.
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor cursor = null;
        HashMap<Long, String> availableFormSpecTitles = new HashMap<>();
        Long checkInCustomerId = SettingsStore.getInstance(this.context).getLong("checkInCustomer");
        String customerTypeIdString = CustomerRepository.getInstance(this.context).getCustomerTypeIdString(checkInCustomerId);
        if (!TextUtils.isEmpty(customerTypeIdString)) {
            // When id is null, the subquery reads "checkin_id = null", which never matches, so no
            // form spec is excluded.
            String SQL = "SELECT form_specs._id,form_specs.title FROM form_specs"
                    + " JOIN activity_specs ON form_spec_unique_id = form_specs.unique_id"
                    + " WHERE deleted != 'true'"
                    + " AND withdrawn = 'false'"
                    + " AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true')"
                    + " AND unique_id IN (" + getFormSpecUniqueIdList(customerTypeIdString) + " )"
                    + " AND form_specs._id NOT IN ( SELECT form_spec_id from forms"
                    + " where checkin_id = " + id
                    + " AND (draft != 'true' OR draft IS NULL)"
                    + " AND form_spec_id IN (" + getFormSpecIdsForCheckIn(context) + "))";
            try {
                cursor = database.rawQuery(SQL, null);
                // Duplicate rows from the join collapse into one entry because the map is keyed on
                // the form spec id. Reading stops at the first NULL id.
                while (cursor.moveToNext() && !cursor.isNull(0)) {
                    availableFormSpecTitles.put(cursor.getLong(0), cursor.getString(1));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return availableFormSpecTitles;
    }

    /**
     * Synchronized on this instance. First tries a plain insert and ignores conflicts; if that
     * does not count as an insert, it updates the row whose _id equals the spec's activity id.
     */
    public synchronized void saveActivitySpec(ActivitySpec activitySpec) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ContentValues contentValues = activitySpec.toContentValues(null);
        long insertedOrExistingId = database.insertWithOnConflict("activity_specs",
                null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The call counts as an insert when the result is not -1 and the spec has no activity id
        // or its id equals the returned one. Example: activity id 7 with a result of -1 falls
        // through to update _id = 7. With a null activity id and -1, the update reads "_id = null"
        // and changes nothing.
        if (insertedOrExistingId != -1 && (activitySpec.getActivityId() == null ||
                AppUtils.isSameId(activitySpec.getActivityId(), insertedOrExistingId))) {
            //inserted
            return;
        }
        database.update("activity_specs", contentValues,
                "_id = " + activitySpec.getActivityId(), null);

    }


}
