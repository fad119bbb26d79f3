/*
 * Stores, finalizes, queries and deletes rows of the locations table. Each row is keyed by _id and
 * tagged with a numeric purpose and, for most purposes, a for_id that links it to another local
 * record. Saving a LocationRecord always goes through upsertLocation, which updates an existing
 * row or inserts a new one and stamps its creation and modification times. Most single-row deletes
 * go through deleteLocationWith, which removes neighboring cell rows before the location row.
 * finalizeTimedOutLocations marks rows older than a configured window as finalized, then copies
 * the newest purpose 13 location into work forms through the form-to-work-location mappings. Flags
 * such as dirty, location_finalized and sms_process_state are stored and compared as the strings
 * 'true' and 'false'.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormToWorkLocationMapping;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One shared instance per process, obtained through getInstance. Queries use a DatabaseWrapper
 * from DatabaseManager's getDatabase or getSharedDatabase, or a handle the caller passes in.
 * Methods marked synchronized share this instance's monitor, so they run one at a time; the
 * unsynchronized read methods do not take that lock.
 */
public class LocationsDao {
    /**
     * Created lazily by getInstance and never reset, so the object built on the first call serves
     * the whole process.
     */
    private static LocationsDao instance;
    /**
     * Context from the first getInstance call. It is used only to reach DatabaseManager,
     * SettingsStore and the other DAO singletons.
     */
    private Context context;

    /**
     * Private so that getInstance is the only way to build one.
     */
    private LocationsDao(Context context) {
        this.context = context;
    }

    /**
     * Writes one location into the work form named by the mapping, then removes the mapping. A
     * null location returns at once and leaves the mapping stored, so processPendingSync tries it
     * again on its next pass. The stored value is the text that AppUtils.getLocationValue builds
     * from the record.
     */
    private void saveSyncedLocation(DatabaseWrapper database, FormWorkLocationDao workLocationDao, FormToWorkLocationMapping mapping, LocationRecord location) {
        if (location == null) {
            return;
        }
        String locationValue = AppUtils.getLocationValue(location);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        FieldSpecDao localFieldSpecDao = FieldSpecDao.getInstance(context);
        // The form's spec id is used twice: to look up an existing field and, when there is none,
        // to resolve the field spec id from the mapping's unique id within that spec.
        Long localFormSpecId = formRepository.getFormSpecIdById(database, mapping.getWorkLocalFormId());
        FormField formFieldApplicable = fieldsDao.findFieldMatchingType(database, mapping.getWorkLocalFormId(), localFormSpecId);
        // No stored field matched, so one is built from the mapping. The field type is looked up
        // only after the spec id is set, because queryFieldType is keyed by that id.
        if (formFieldApplicable == null) {
            formFieldApplicable = new FormField();
            formFieldApplicable.setLocalFormId(mapping.getWorkLocalFormId());
            formFieldApplicable.setFieldSpecId(localFieldSpecDao.findIdByUniqueIdInForm(database, mapping.getWorkLocationFieldSpecUniqueId(), localFormSpecId));
            formFieldApplicable.setFormSpecId(localFormSpecId);
            formFieldApplicable.setFieldType(localFieldSpecDao.queryFieldType(database, formFieldApplicable.getFieldSpecId()));
            formFieldApplicable.setFieldSpecUniqueId(mapping.getWorkLocationFieldSpecUniqueId());
            formFieldApplicable.setRemoteValue(locationValue);
        } else {
            formFieldApplicable.setRemoteValue(locationValue);
        }

        // A required field is written only when it has a remote or a local value, while an
        // optional field is always written. Whenever the field is written, the form is also
        // flagged dirty. Example: a required field whose location value and local value are both
        // empty is not written and the form is not flagged, yet the mapping is still deleted
        // below.
        boolean isRequired = localFieldSpecDao.isRequiredInDb(database, formFieldApplicable.getFieldSpecId());
        if (isRequired) {
            if (TextUtils.isEmpty(formFieldApplicable.getRemoteValue()) && TextUtils.isEmpty(formFieldApplicable.getLocalValue())) {
            } else {
                fieldsDao.upsertField(database, formFieldApplicable);
                formRepository.setDirtyInDb(database, mapping.getWorkLocalFormId(), true);
            }
        } else {
            fieldsDao.upsertField(database, formFieldApplicable);
            formRepository.setDirtyInDb(database, mapping.getWorkLocalFormId(), true);
        }
        // This runs whether or not the field was written, so a mapping is used up by the first
        // non-null purpose 13 location found for it.
        workLocationDao.deleteMapping(database, mapping.getLocalWorkHistoryId(), mapping.getWorkLocationFieldSpecUniqueId());
    }

    /**
     * The null check is not guarded by a lock, and any later appContext argument is ignored once
     * the instance exists.
     */
    public static LocationsDao getInstance(Context appContext) {
        if (instance == null) {
            instance = new LocationsDao(appContext);
        }
        return instance;
    }

    /**
     * Uses the shared database handle; returns the number of rows newly marked finalized, or 0
     * when the run is skipped.
     */
    public synchronized int finalizeTimedOut() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        return finalizeTimedOutLocations(database);
    }

    /**
     * Same as saveLocation, but writes through the given handle instead of the shared one.
     */
    public synchronized void saveLocationWithDb(LocationRecord location, DatabaseWrapper database){
        upsertLocation(database,location);
    }

    /**
     * Finalizes stale unfinalized rows and then applies pending purpose 13 locations to work
     * forms. Both steps run on the handle passed in, so processPendingSync sees the rows this
     * update has just finalized.
     */
    public synchronized int finalizeTimedOutLocations(DatabaseWrapper database) {
        // Skips the whole run when AppUtils reports large sync data and either a background sync
        // is active or SyncService is running while this handle is in a transaction. The stack
        // trace is logged to show which caller was skipped.
        if (AppUtils.isLargeSyncData() && (AppUtils.isBackgroundSyncActive(context) ||
                (SyncService.isSyncRunning() && database.inTransaction()))) {
            Log.w("LocationsDao", "Skipping finalizeTimedOutLocations becoz huge sync data processing! "
                    + Log.getStackTraceString(new Exception("Call hierarchy")));

            // Returning here also skips processPendingSync, so pending mappings wait for a later
            // call.
            return 0;
        }

        // The setting is read as milliseconds, because it is added to
        // the calendar with Calendar.MILLISECOND. The default of 180000 gives a three-minute
        // window.
        int timeoutMillis = SettingsStore.getInstance(context).getInt("commentLocationTimeout", 180000);

        // The cutoff is now minus the timeout. Example: with the default 180000 and a current time
        // of 10:05:00, the cutoff is 10:02:00.
        Calendar finalizeBefore = Calendar.getInstance();
        finalizeBefore.add(Calendar.MILLISECOND, 0 - timeoutMillis);

        // The same values are applied to every matching row: finalized is set to 'true' and the
        // modification time to the current timestamp.
        ContentValues locFinalizedCV = new ContentValues();
        locFinalizedCV.put("location_finalized", "true");
        // Mark these locations as modified
        locFinalizedCV.put("local_modification_time",
                DateUtils2.getCurrentTimestamp());
        // Matches unfinalized rows created at or before the cutoff, and also rows whose creation
        // time is later than now. Example with cutoff 10:02:00 and now 10:05:00: rows created at
        // 10:01:30 and at 10:09:00 are finalized, while a row created at 10:03:00 is left alone.
        // The bound values are strings from DateUtils2, so the comparisons follow that timestamp
        // text.
        int locationsModified = database.update("locations",
                locFinalizedCV, "(local_creation_time <= ? OR local_creation_time > ?) AND location_finalized = ?",
                new String[]{DateUtils2.formatTimestamp(finalizeBefore.getTimeInMillis()),
                        DateUtils2.getCurrentTimestamp(), "false"});
        // Runs after the update so that purpose 13 rows finalized just now can already be applied
        // to their forms.
        processPendingSync(database);
        return locationsModified;
    }

    /**
     * For every stored mapping, looks up the newest finalized purpose 13 location and hands it to
     * saveSyncedLocation. Mappings with no such location remain stored for a later pass.
     */
    public void processPendingSync(DatabaseWrapper database) {
        FormWorkLocationDao workLocationDao = FormWorkLocationDao.getInstance(context);
        ArrayList<FormToWorkLocationMapping> mappings = workLocationDao.getAllMappings(database);
        // getAllMappings may return null or an empty list; both cases do nothing.
        if (mappings != null && mappings.size() > 0) {
            for (FormToWorkLocationMapping mapping : mappings) {
                // The mapping's local work history id is the for_id that the purpose 13 rows
                // carry.
                LocationRecord location = getLatestPurpose13(database, mapping.getLocalWorkHistoryId());
                saveSyncedLocation(database, workLocationDao, mapping, location);
            }
        }
    }

    /**
     * Returns null when the table is empty. Otherwise it returns a list holding every row.
     */
    public List<LocationRecord> getLocations() {
        // Reads every column of every row in table order, with no filter.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<LocationRecord>locationRecords=new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from locations", null);

            // This first step both detects an empty table and moves onto the first row, which the
            // do-while body reads before advancing again.
            if (!cursor.moveToNext()) {
                return null;
            }
            do {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                locationRecords.add(location);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return locationRecords;
    }

    /**
     * Shared-handle wrapper around setDirtyByPurposeAndId; returns the number of rows changed.
     */
    public synchronized int setDirtyByPurpose(int purpose, Long forId, boolean dirty){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        return setDirtyByPurposeAndId(purpose, forId, dirty, database);
    }

    /**
     * Returns the newest finalized purpose 140 row for forId, taking the highest _id. A null forId
     * builds "for_id = null", which SQL never treats as true, so the result is null.
     */
    public LocationRecord getLatestPurpose140(Long forId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 140 AND for_id = " + forId,
                    null, null, null, "_id DESC");
            // Only the first row, the one with the highest _id, is read; older matches are
            // ignored.
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return location;
    }

    /**
     * dirty + "" stores 'true' or 'false', the same strings the read queries compare against.
     * Every row with this purpose and for_id is changed, and the returned count is 0 when none
     * match.
     */
    public synchronized int setDirtyByPurposeAndId(int purpose, Long forId, boolean dirty, DatabaseWrapper database){
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", dirty + "");

        int update = database.update("locations",
                contentValues,
                "purpose = " + purpose + " AND for_id = " + forId, null);
        return update;
    }

    /**
     * Newest finalized purpose 150 row for forId, or null. An empty cursor already fails
     * moveToNext, so the count test does not change the result.
     */
    public LocationRecord getLatestPurpose150(Long forId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 150 AND for_id = " + forId,
                    null, null, null, "_id DESC");
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return location;
    }

    /**
     * Same as setDirtyByPurposeAndId with the purpose fixed at 2, on the shared handle.
     */
    public synchronized int setDirtyForPurpose2(Long forId, boolean dirty){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", dirty + "");

        int update = database.update("locations",
                contentValues,
                "purpose = 2 AND for_id = " + forId, null);
        return update;
    }

    /**
     * Newest finalized purpose 160 row for forId by _id, or null when none exists or forId is
     * null.
     */
    public LocationRecord getLatestPurpose160(Long forId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location=null;
        Cursor cursor=null;
        try{
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 160 AND for_id = " + forId,
                    null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }

        }finally{
            if(cursor!=null)
                cursor.close();
        }
        return  location;
    }

    /**
     * Updates at most one row, since _id is the row key; returns 1 when the row exists and 0
     * otherwise.
     */
    public synchronized int setLocationDirtyById(long id, boolean dirty){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", dirty + "");

        return database.update("locations",
                contentValues,
                "_id = " + id, null);

    }

    /**
     * Newest finalized purpose 170 row for forId by _id, or null.
     */
    public LocationRecord getLatestPurpose170(Long forId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 170 AND for_id = " + forId,
                    null, null, null, "_id DESC");
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return location;
    }

    /**
     * Stores 'true' or 'false' in sms_process_state for one row. countSmsPending,
     * getPendingUploads and hasSmsPending select only rows where this is 'false', so setting it to
     * true drops the row from all three.
     */
    public synchronized int setSmsProcessState(long id, boolean processed){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("sms_process_state", processed + "");

        int update = database.update("locations",
                contentValues,
                "_id = " + id,
                null);
        return update;
    }

    /**
     * Picks the first non-null time in this order: fused, then GPS, then network. Example: a
     * record with GPS and network times but no fused time yields the GPS time. Returns null when
     * all three are null, and upsertLocation then skips its drift check.
     */
    public Date getLocationTime(LocationRecord location) {
        if (location.getFusedTime() != null) {
            return location.getFusedTime();
        }
        if (location.getGpsTime() != null) {
            return location.getGpsTime();
        }
        if (location.getNetworkTime() != null) {
            return location.getNetworkTime();
        }

        return null;
    }

    /**
     * Finalized purpose 4 rows for the form, newest first.
     */
    public List<LocationRecord> getLocationsByPurpose4(long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<LocationRecord> result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 4 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            // The list is created only when rows exist. With zero rows the loop below never runs,
            // so null is returned; callers must handle null rather than an empty list.
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Finalized purpose 3 rows for the form, newest first. Unlike getLocationsByPurpose4, this
     * always returns a list, which is empty when nothing matches.
     */
    public ArrayList<LocationRecord> getLocationsByPurpose3(long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<LocationRecord> result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 3 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            result = new ArrayList<LocationRecord>();
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Purpose 20 locations of the employees under the logged-in user,
     * limited to today's when that setting is on.
     * @return List<LocationRecord>
     */
    public List<LocationRecord> getTodayLocations() {
        // The purpose 20 rows are further filtered in Java: a row is kept only if its emp_id
        // resolves to an Employee whose employee id appears in the employeeUnderId setting.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);

        // When the setting is on, only rows whose creation time falls between the start and the
        // end of today are read. The comparison is on the timestamp strings.
        boolean isToday = settingsStore.getBoolean("showOnlyTodayLocations", false);
        // Day bounds come from DateUtils2 as timestamp strings and are inlined as quoted literals
        // in the raw query below.
        String firstDayToday = DateUtils2.getStartOfToday();
        String lastDayToday = DateUtils2.getDayEnd(0);

        List<LocationRecord> result = null;
        Cursor cursor = null;
        // rawQuery needs a column list as text, so PROJECTION is joined with commas. Example:
        // {"_id", "purpose", "emp_id"} becomes "_id,purpose,emp_id".
        String projection = "";
        for (int i = 0; i < EffortProvider.LocationColumns.PROJECTION.length; i++) {
            if(i==0)
                projection = EffortProvider.LocationColumns.PROJECTION[i];
            else
                projection = projection +","+ EffortProvider.LocationColumns.PROJECTION[i];

        }
        String whereClause;
        try {
            // Only the today-only path uses rawQuery with inlined bounds. The other path reads
            // every purpose 20 row with no time limit.
            if(isToday) {
                cursor = database.rawQuery("SELECT " + projection + " FROM locations WHERE purpose = 20"
                        + " AND local_creation_time >= '" + firstDayToday
                        + "' AND local_creation_time <= '" + lastDayToday + "'", null);

            }else{
                whereClause = "purpose = 20";
                cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                        whereClause, null,
                        null, null, null);
            }
            // result stays null when the query returns no rows. If rows exist but none pass the
            // employee filter, an empty list is returned instead.
            if (cursor.getCount() > 0) {
                result = new ArrayList<LocationRecord>(cursor.getCount());
            }
            // The setting holds comma-separated ids. Example: "12,15" splits into {"12", "15"}, so
            // only rows whose employee id is 12 or 15 are kept.
            String[] employeeUnderId = TextUtils.split(settingsStore.getString("employeeUnderId"), ",");
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                // One employee lookup is made per row. A row whose emp_id has no stored employee
                // is dropped.
                Employee employee = employeeDao.getEmployeeByEmpId(location.getEmpId());
                if(employee != null) {
                    int index = AppUtils.indexOfString(employeeUnderId,String.valueOf(employee.getEmployeeId()) );
                    if(index != -1) {//if employees are under to logged one then only add to list.
                        result.add(location);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the first row with this emp_id, or null. There is no ORDER BY, so which matching row
     * comes first depends on SQLite.
     */
    public LocationRecord getLatestByEmpId(Long empId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location=null;
        Cursor cursor=null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "emp_id = " + empId,
                    null, null, null, null);
            if(cursor.moveToNext()){
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }

        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Newest dirty, finalized purpose 1 row by local_creation_time. LIMIT 1 means the loop body
     * runs at most once.
     */
    public LocationRecord getLatestDirtyPurpose1() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "purpose = 1 AND location_finalized = 'true' AND dirty = 'true'",
                    null, null, null, "local_creation_time DESC ", "1");
            while (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * The caller must ensure the row exists. The cursor is read without checking moveToNext, so a
     * missing _id fails at getString. upsertLocation meets this by calling existsById first.
     */
    public Date getLocalCreationTime(DatabaseWrapper database, long id) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM locations WHERE _id = " + id, null);
            cursor.moveToNext();
            return DateUtils2.parseTimestamp(cursor.getString(0));
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newest finalized row for any purpose and for_id. LIMIT 1 keeps the cursor to a single row.
     */
    public LocationRecord getLatestByPurposeAndId(int purpose, long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = " + purpose
                            + " AND for_id = " + id,
                    null, null, null, "_id DESC",
                    "1"); // Limit to 1
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     *
     * @return the location record with the given local id, or null if there is none
     */
    public LocationRecord getById(long Id){
        // Every column of the row is read into the record through readFromCursor.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;

        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "_id = "+ Id,null, null, null, null);

            if(cursor.moveToNext()){
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return  location;
    }

    /**
     * Unlike the other purpose lookups here, this one does not require location_finalized, so an
     * unfinalized purpose 22 row can be returned.
     */
    public LocationRecord getLatestPurpose22(Long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "purpose = 22 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Finalized purpose 2 row for the form. There is no ORDER BY, so when several rows exist, the
     * row returned is whichever SQLite yields first.
     */
    public LocationRecord getLatestPurpose2(long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 2 AND for_id = " + formLocalId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Counts how many of the three most recent rows, by _id, were logged with the configured
     * provider and show that provider switched on but returning no latitude. The result is
     * therefore between 0 and 3.
     */
    public synchronized int countRecentInvalidLocations(int limit) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

        // The setting is stored as text and parsed here; a non-numeric value makes parseInt throw
        // NumberFormatException. The limit argument plays no part in the query.
        int locationProvider = Integer.parseInt(SettingsStore.getInstance(context).getStringOr("locationProvider", "3"));
        // The failure test depends on the provider value: 4 checks the GPS columns, 5 checks the
        // network columns, 1 requires at least one source switched on and all three latitudes
        // null, and any other value checks the fused columns. Example with provider 5: of the last
        // three rows, two with network_on 'true' and a null network_latitude give a count of 2.
        String sql = "SELECT  count(*) as count"
                + " FROM (SELECT * FROM locations ORDER BY _id DESC LIMIT 3) WHERE emp_location_provider = "
                + locationProvider + " AND "
                + (locationProvider == 4
                    ? "gps_on='true' and gps_latitude IS NULL"
                    : (locationProvider == 5
                        ? "network_on='true' and network_latitude IS NULL"
                    : (locationProvider == 1
                    ? "(network_on='true' or gps_on='true' or fused_on='true') AND ("
                    + "gps_latitude IS NULL and network_latitude IS NULL and fused_latitude IS NULL)"
                        :  "fused_on='true' and fused_latitude IS NULL")));   //Get last 3 location log state
        Cursor cursor = null;
        int invalidCount = 0;
        try {
            cursor = database.rawQuery(sql, null);

            // An aggregate query always returns one row, so this branch is taken whenever the
            // query succeeds.
            if (cursor.moveToNext()) {
                invalidCount = cursor.getInt(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return invalidCount;
    }

    /**
     * Oldest unfinalized row, taking the lowest _id, or null when every row is finalized.
     */
    public LocationRecord getFirstUnfinalized() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord firstUnfinalized = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'false'",
                    null, null, null, "_id");
            if (cursor.moveToNext()) {
                firstUnfinalized = new LocationRecord();
                firstUnfinalized.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return firstUnfinalized;
    }

    /**
     * Reads employee_sign_in_reason from a row for this employee that has no for_id. There is no
     * ORDER BY, so with several such rows the first one SQLite yields is used; returns null when
     * there is none.
     */
    public String getSignInReason(Long employeeRemoteId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT employee_sign_in_reason FROM locations WHERE emp_id = "
                    + employeeRemoteId + " AND for_id IS NULL ", null);
            if(cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Newest finalized purpose 50 row for the form by _id, or null.
     */
    public LocationRecord getLatestPurpose50(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor=null;
        try{
            cursor=database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 50 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if(cursor.getCount()>0){
                if(cursor.moveToNext()){
                    location=new LocationRecord();
                    location.readFromCursor(cursor);
                }
            }
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        return location;
    }


    /**
     * Newest finalized purpose 60 row for the form by _id, or null.
     */
    public LocationRecord getLatestPurpose60(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 60 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Selects rows that are finalized and not dirty, leaving out purpose
     * 20.
     */
    public synchronized ArrayList<LocationRecord> getFinalizedNotDirty() {
        // Every finalized, non-dirty row except those of purpose 20. Returns an empty list rather
        // than null when nothing matches.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<LocationRecord> finalizedLocations = new ArrayList<LocationRecord>();
        try {
            cursor = database.query("locations",
                    EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND dirty = 'false' AND purpose != 20",
                    null, null, null,null);
            while (cursor.moveToNext()) {
                LocationRecord finalized = new LocationRecord();
                finalized.readFromCursor(cursor);
                finalizedLocations.add(finalized);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return finalizedLocations;
    }

    /**
     * Rows still waiting on a fused fix: unfinalized overall, fused not finalized, and enhanced
     * unset or 'false'. Returns null when nothing matches.
     */
    public List<LocationRecord> getNotFinalizedFused(String maxCreationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<LocationRecord> result = null;
        Cursor cursor = null;
        try {
            // A null maxCreationTime adds no time bound. Otherwise the value is inlined as a
            // quoted string. Example: "…12:00:00" keeps rows created at or before that timestamp
            // text.
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'false' AND fused_finalized = 'false' AND ("
                            + "enhanced IS NULL OR enhanced = 'false')"
                            + (maxCreationTime == null
                                ? ""
                                : " AND local_creation_time <= '"
                                    + maxCreationTime + "'"), null, null, null, null);
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when any purpose 17 row exists; the sort order does not affect the count.
     */
    public boolean hasPurpose17() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose = 17",
                    null, null, null, "_id DESC");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same selection as getNotFinalizedFused but keyed on gps_finalized; returns null when nothing
     * matches.
     */
    public List<LocationRecord> getNotFinalizedGps(String maxCreationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<LocationRecord> result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'false' AND gps_finalized = 'false' AND ("
                            + "enhanced IS NULL OR enhanced = 'false')"
                            + (maxCreationTime == null
                                ? ""
                                : " AND local_creation_time <= '"
                                    + maxCreationTime + "'"), null, null, null, null);
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Finds the ids through getDatabase but deletes through the handle passed in. Each delete also
     * removes that location's neighboring cell rows.
     */
    public synchronized void deleteByPurpose10(long customerId, DatabaseWrapper database) {
        DatabaseWrapper readDatabase = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("locations",
                    new String[] { "_id" },
                    "purpose = 10 AND for_id = " + customerId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocationWith(cursor.getLong(0), database);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newest row for any purpose and for_id, whether finalized or not. Compare
     * getLatestByPurposeAndId, which requires finalized rows.
     */
    public LocationRecord getLatestByPurposeAndForId(int purpose, long forId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "purpose = " + purpose + " AND for_id = " + forId,
                    null, null, null, "_id DESC",
                    "1"); // Limit to 1
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Each matching id is deleted through deleteLocation on the shared handle, together with its
     * neighboring cell rows.
     */
    public synchronized void deletePurpose10Locations(long customerId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    new String[] { "_id" },
                    "purpose = 10 AND for_id = " + customerId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same selection as getNotFinalizedFused but keyed on network_finalized; returns null when
     * nothing matches.
     */
    public List<LocationRecord> getNotFinalizedNetwork(String maxCreationTime) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<LocationRecord> result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'false' AND network_finalized = 'false' AND ("
                            + "enhanced IS NULL OR enhanced = 'false')"
                            + (maxCreationTime == null
                            ? ""
                            : " AND local_creation_time <= '"
                            + maxCreationTime + "'"), null, null, null, null);
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Shared-handle wrapper around deleteByPurpose8With.
     */
    public synchronized void deleteByPurpose8(long customerId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByPurpose8With(customerId, database);
    }

    /**
     * Count the finalized, dirty locations that are not yet processed by SMS
     * @return the number of such locations
     */
    public int countSmsPending() {
        // Counts finalized, dirty rows of purposes 1, 5, 6, 14, 15 and 16 whose sms_process_state
        // is 'false'. This is the same filter getPendingUploads uses, without its batch limit.
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int pendingLocationCount = 0;
        try {
            cursor = database.query("locations", new String[] { "COUNT(_id) as count" },
                    "purpose IN(1, 5, 6, 14, 16, 15) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'",
                    null, null, null, "local_creation_time");

            if (cursor.moveToNext()) {
                pendingLocationCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pendingLocationCount;
    }

    /**
     * Same pattern as deleteByPurpose10: ids are read through getDatabase and deleted through the
     * passed handle, with neighboring cell rows removed first.
     */
    public synchronized void deleteByPurpose8With(long customerId, DatabaseWrapper database) {
        DatabaseWrapper readDatabase = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = readDatabase.query("locations",
                    new String[] { "_id" },
                    "purpose = 8 AND for_id = " + customerId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocationWith(cursor.getLong(0), database);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Next batch of track rows to upload, oldest creation time first. Returns null either when
     * nothing matches or when customers are still unsynced.
     */
    public List<LocationRecord> getPendingUploads() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        int batchSize = SettingsStore.getInstance(context).getInt("trackUploadFrequencyCount", 25);

        List<LocationRecord> result = null;
        Cursor cursor = null;

        // Any unsynced customer blocks the whole batch, so no track row is returned until the
        // customer list is empty.
        List<Customer> pendingCustomers = customerRepository.getUnsyncedCustomers(null);
        if (pendingCustomers != null && pendingCustomers.size() > 0) {
            return null; // nothing while customers are still pending
        }

        try {
            // The batch size comes from trackUploadFrequencyCount, default 25. Example: with 40
            // matching rows, the 25 oldest are returned. The same rows keep being selected until
            // their dirty flag or sms_process_state changes.
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "purpose IN(1, 5, 6, 14, 16, 15) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'",
                    null, null, null, "local_creation_time", batchSize + "");

            if (cursor.getCount() > 0) {
                result = new ArrayList<LocationRecord>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LocationRecord location = new LocationRecord();
                location.readFromCursor(cursor);
                result.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Runs deleteByPurpose4With on the getDatabase handle.
     */
    public synchronized void deleteByPurpose4(long formLocalId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        deleteByPurpose4With(db, formLocalId);
    }

    /**
     * Ids of purpose 8 rows whose customer_status row is not dirty, plus ids of purpose 4 rows
     * whose form is not dirty. Returns null when there are none.
     */
    public List<Long> getCustomerAndFormIds() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        List<Long> result = null;
        Cursor cursor = null;
        try {
            // The join conditions also carry the purpose tests, so each half of the query only
            // pairs rows of its own purpose. UNION drops duplicate ids.
            cursor = database.rawQuery("SELECT l._id FROM locations l JOIN customer_status cs ON l.purpose = 8"
                    + " AND l.for_id = cs._id AND cs.dirty = 'false'"
                    + " UNION SELECT l._id FROM locations l JOIN forms f ON l.purpose = 4"
                    + " AND l.for_id = f._id AND f.dirty = 'false'", null
            );
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                long locationId = cursor.getLong(0);
                result.add(locationId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The ids are read through the given handle, while each delete goes through deleteLocation on
     * the shared handle.
     */
    public synchronized void deleteByPurpose4With(DatabaseWrapper db, Long formLocalId) {
        Cursor cursor = null;
        try {
            cursor = db.query("locations",
                    new String[] { "_id" },
                    "purpose = 4 AND for_id = " + formLocalId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newest finalized purpose 18 row for the form by _id, or null.
     */
    public LocationRecord getLatestPurpose18(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 18 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Deletes every purpose 3 row for forId, one id at a time, through deleteLocation.
     */
    public synchronized void deleteByPurpose3(Long forId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    new String[] { "_id" },
                    "purpose = 3 AND for_id = " + forId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newest finalized purpose 19 row for the form by _id, or null.
     */
    public LocationRecord getLatestPurpose19(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 19 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Runs deleteByPurposeWith on the getDatabase handle.
     */
    public synchronized void deleteByPurposeAndId(int purpose, Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        deleteByPurposeWith(database, purpose, id);
    }

    /**
     * Newest finalized purpose 90 row for the work id by _id, or null. getCheckOutLocation
     * delegates here.
     */
    public LocationRecord getLatestPurpose90(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 90 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");

            if (cursor.getCount() > 0 && cursor.moveToNext()){
                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Deletes one row and its neighboring cell rows through the shared handle.
     */
    public synchronized void deleteLocation(long locationId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteLocationWith(locationId, database);
    }

    /**
     * Newest finalized purpose 80 row for the work id by _id, or null. getCheckInLocation
     * delegates here.
     */
    public LocationRecord getLatestPurpose80(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        LocationRecord location = null;
        Cursor cursor = null;

        try {
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 80 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");

            if (cursor.getCount() > 0 && cursor.moveToNext()){
            location = new LocationRecord();
            location.readFromCursor(cursor);
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Neighboring cell rows keyed by this location id are deleted before the location row itself,
     * using the same handle for both.
     */
    public synchronized void deleteLocationWith(long locationId, DatabaseWrapper database) {
        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(context);
        neighboringCellInfoDao.deleteByLocationId(locationId, database);
        database.delete("locations", "_id = " + locationId, null);
    }

    /**
     * Rows are ordered by _id descending, so the newest finalized purpose 13 row is returned.
     */
    public LocationRecord getLatestPurpose13(DatabaseWrapper database, Long formLocalId) {
        LocationRecord location = null;
        Cursor cursor = null;
        try {
            // The handle comes from the caller, so processPendingSync reads through the same
            // handle that finalizeTimedOutLocations has just updated.
            cursor = database.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'true' AND purpose = 13 AND for_id = " + formLocalId,
                    null, null, null, "_id DESC");
            if (cursor.moveToNext()) {

                location = new LocationRecord();
                location.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Reads ids through the given handle, but each delete runs through deleteLocation on the
     * shared handle, not the one passed in. deleteByPurpose13With, by contrast, deletes through
     * its own handle.
     */
    public synchronized void deleteByPurposeWith(DatabaseWrapper database, int purpose, Long id) {
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    new String[] { "_id" },
                    "purpose = " + purpose + " AND for_id = " + id,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Runs getLatestPurpose13 on the getDatabase handle.
     */
    public LocationRecord getLatestPurpose13Default(Long formLocalId){
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        return getLatestPurpose13(database, formLocalId);
    }

    /**
     * A single DELETE on purpose alone. It does not go through deleteLocationWith, so neighboring
     * cell rows of these locations are not deleted here.
     */
    public synchronized void deleteByPurposeOnly(int purpose) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("locations",
                "purpose = " + purpose, null);
    }

    /**
     * True while any row is unfinalized overall and still waiting on its fused fix. Unlike
     * getNotFinalizedFused, the enhanced column is not checked.
     */
    public boolean hasUnfinalizedFused() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "location_finalized = 'false' AND fused_finalized = 'false'",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs deleteByPurpose9With on the getDatabase handle.
     */
    public synchronized void deleteLocationsPurpose9() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        deleteByPurpose9With(database);
    }

    /**
     * True while any row is unfinalized overall and its GPS part is not yet finalized.
     */
    public boolean hasUnfinalizedGps() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "location_finalized = 'false' AND gps_finalized = 'false'",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every purpose 9 row, whatever its for_id, each through deleteLocation.
     */
    public synchronized void deleteByPurpose9With(DatabaseWrapper database) {
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose = 9",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True while any row is unfinalized overall and its network part is not yet finalized.
     */
    public boolean hasUnfinalizedNetwork() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "location_finalized = 'false' AND network_finalized = 'false'",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes all purpose 17 rows one by one, so each row's neighboring cell rows go as well.
     */
    public synchronized void deleteByPurpose17() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    new String[] { "_id" },
                    "purpose = 17",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when a finalized, dirty purpose 16 row has not been processed by SMS yet.
     */
    public boolean hasPurpose16Dirty() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose IN(16) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every purpose 2 row for the form through deleteLocation.
     */
    public synchronized void deleteByPurpose2(long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations",
                    new String[] { "_id" },
                    "purpose = 2 AND for_id = " + formLocalId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when a finalized, dirty row of one of the listed record-linked purposes still has a
     * for_id. Rows with a null for_id are not counted.
     */
    public boolean hasDirtyPending() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose IN(2, 3, 4, 50, 140, 150, 60, 160, 170, 16, 13) AND location_finalized = 'true'"
                            + " AND dirty = 'true' AND for_id IS NOT NULL",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes finalized, non-dirty rows, except that purposes 20, 50, 60, 80, 90, 140, 150, 160
     * and 170 are kept. That is a wider exclusion than the one in getFinalizedNotDirty, which only
     * leaves out purpose 20.
     */
    public synchronized void deleteFinalizedNotDirty() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "location_finalized = 'true' AND dirty = 'false'"
                            + " AND purpose NOT IN(20,160,170,140,150,50,60,80,90)",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like hasDirtyPending, but over the wider purpose list, which adds 5, 6, 7, 8, 10, 18 and 19
     * and leaves out 16.
     */
    public boolean hasDirtyPendingAll() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose IN(2, 3, 4, 50, 140, 150, 160, 170, 18, 19, 60, 13, 5, 6, 7, 8, 10)"
                            + " AND location_finalized = 'true' AND dirty = 'true' AND for_id IS NOT NULL",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the locations that getCustomerAndFormIds links to non-dirty customer statuses and
     * forms; a null or empty list deletes nothing.
     */
    public void deletePendingFromIds() {

        List<Long> completedEntriesIds = getCustomerAndFormIds();

        if (completedEntriesIds != null && completedEntriesIds.size() > 0) {
            for (long id : completedEntriesIds) {
                deleteLocation(id);
            }
        }
    }

    /**
     * Same conditions as countSmsPending, but only for purposes 1, 5, 6 and 16; purposes 14 and 15
     * are not checked.
     */
    public boolean hasSmsPending() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("locations", new String[] { "_id" },
                    "purpose IN(1, 16, 5, 6) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs deleteByPurpose13With on the getDatabase handle.
     */
    public synchronized void deleteByPurpose13(long formLocalId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        deleteByPurpose13With(formLocalId, db);
    }

    /**
     * Counts rows with this purpose and for_id. A null forId matches nothing, so the result is
     * false.
     */
    public boolean hasPurposeForId(int purpose, Long forId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM locations WHERE purpose = " + purpose
                    + " AND for_id = " + forId,
                    null);
            // COUNT always returns exactly one row, so reading column 0 without checking
            // moveToNext is valid here.
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both the id query and each delete use the given handle, so all of this work goes through one
     * connection.
     */
    public synchronized void deleteByPurpose13With(long formLocalId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.query("locations",
                    new String[]{"_id"},
                    "purpose = 13 AND for_id = " + formLocalId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocationWith(cursor.getLong(0), db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs hasCoordinates on the getDatabase handle.
     */
    public boolean hasCoordinatesForPurpose(int purpose, long forId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return hasCoordinates(db, purpose, forId);
    }

    /**
     * Runs existsForPurposeWith on the getDatabase handle.
     */
    public boolean existsForPurpose(int purpose, long forId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return existsForPurposeWith(db, purpose, forId);
    }

    /**
     * True when at least one row for this purpose and for_id has a complete latitude and longitude
     * pair from any source. A row with only gps_latitude set does not count.
     */
    public boolean hasCoordinates(DatabaseWrapper db, int purpose, long forId) {
        Cursor cursor = null;
        try {
            cursor = db.query("locations",
                    EffortProvider.LocationColumns.PROJECTION,
                        "purpose = " + purpose + " AND for_id = " + forId
                                + " AND ((" // any one coordinate pair is enough
                                + "gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL ) "
                                + "OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL ) "
                                + "OR (fused_latitude IS NOT NULL AND fused_longitude IS NOT NULL))",
                    null, null, null,
                    "_id DESC",
                    "1");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any row exists for this purpose and for_id, whether finalized or not; LIMIT 1
     * stops after the first match.
     */
    public boolean existsForPurposeWith(DatabaseWrapper db, int purpose, long forId) {
        Cursor cursor = null;
        try {
            cursor = db.query("locations",
                    EffortProvider.LocationColumns.PROJECTION,
                    "purpose = " + purpose + " AND for_id = " + forId,
                    null, null, null,
                    "_id DESC",
                    "1");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Single COUNT row, as in hasPurposeForId. upsertLocation uses this to choose between update
     * and insert.
     */
    public boolean existsById(DatabaseWrapper db, long id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM locations WHERE _id = " + id,
                    null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finalizes only the unfinalized purpose 4 rows for this form and returns how many changed.
     * Unlike finalizeTimedOutLocations, it leaves local_modification_time unchanged.
     */
    public synchronized int markFinalizedForId(long formLocalId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues locationValues = new ContentValues();
        locationValues.put("location_finalized", "true");
        return database.update("locations", locationValues,
                "location_finalized = 'false' AND for_id = " + formLocalId + " AND purpose = 4",
                null);
    }

    /**
     * Both arguments are in milliseconds. The threshold is 15 × 60 × 1000 = 900000. Example: a gap
     * of 16 minutes (960000) shows the drift warning, while a gap of exactly 15 minutes does not.
     */
    public void checkSyncDelay(long now, long time) {
        // 15 minutes
        long threshold = 15 * 60 * 1000;
        if(now - time > threshold) {
            EffortApplication.showTimeDriftWarning();
        }
    }

    /**
     * Marks each pending GPS row's GPS part as finalized and saves it through saveLocation. The
     * row is finalized overall only when fused is on for that record.
     */
    public synchronized void finalizeUnfinalizedGps() {
        List<LocationRecord> locationsGpsNotFinalized = getNotFinalizedGps(null);
        if (locationsGpsNotFinalized != null) {
            for (LocationRecord location : locationsGpsNotFinalized) {
                location.setGpsFinalized(true);
                if (location.isFusedOn())
                    location.setLocationFinalized(true);
                saveLocation(location);
            }
        }
    }

    /**
     * Updates the row when the record has a local id that still exists, and inserts otherwise.
     * After either write, the location's fix time is compared with now to trigger a drift warning.
     */
    public synchronized void upsertLocation(DatabaseWrapper db, LocationRecord location) {

        // Taken before the write, from the fused, GPS or network time in that order. A null time
        // skips the drift check in both branches.
        Date locationTime = getLocationTime(location);
        // The existsById check must come first: getLocalCreationTime reads its cursor without
        // checking moveToNext.
        if (location.getLocalId() != null && existsById(db, location.getLocalId())) {
            location.setLocalModificationTime(new Date());
            // A missing creation time is loaded from the stored row, so the values written keep
            // the row's existing creation time.
            if (location.getLocalCreationTime() == null) {
                location.setLocalCreationTime(getLocalCreationTime(db, location.getLocalId()));
            }
            ContentValues locationCV = location.toContentValues(null);
            int updated = db.update("locations", locationCV,
                    "_id = " + location.getLocalId(), null);
            // Errors from date normalization or from the drift check are swallowed here; the
            // update itself runs before this try.
            try {
                if(updated > 0 && locationTime != null) {
                    checkSyncDelay(AppUtils.normalizeDate(DateUtils2.getCurrentTimestamp()).getTime(),
                            AppUtils.normalizeDate(DateUtils2.formatTimestamp(locationTime)).getTime());
                }
            } catch (Exception e) {
                // failures are ignored
            }
            return;
        }
        // Insert path. A creation time already on the record is kept, and only the modification
        // time is forced to now.
        Date currentTime = new Date();
        if (location.getLocalCreationTime() == null) {
            location.setLocalCreationTime(currentTime);
        }
        location.setLocalModificationTime(currentTime);
        try {
            // The drift check runs inside this try before setLocalId. If the insert or the check
            // throws, the exception is swallowed and the record's local id is left as it was.
            long insertId = db.insert("locations", null,
                    location.toContentValues(null));
            if(insertId > 0 && locationTime != null) {
                checkSyncDelay(AppUtils.normalizeDate(DateUtils2.getCurrentTimestamp()).getTime(),
                        AppUtils.normalizeDate(DateUtils2.formatTimestamp(locationTime)).getTime());
            }
            location.setLocalId(insertId);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * Marks each pending network row's network part as finalized and saves it. The row is
     * finalized overall only when network is on for that record.
     */
    public synchronized void finalizeUnfinalizedNetwork() {
        List<LocationRecord> locationsNetworkNotFinalized = getNotFinalizedNetwork(null);
        if (locationsNetworkNotFinalized != null) {
            for (LocationRecord location : locationsNetworkNotFinalized) {
                location.setNetworkFinalized(true);
                if (location.isNetworkOn())
                    location.setLocationFinalized(true);
                saveLocation(location);
            }
        }
    }

    /**
     * Writes through the shared database handle. save, update and the finalize loops all reach
     * upsertLocation through this method.
     */
    public synchronized void saveLocation(LocationRecord location) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        upsertLocation(database, location);
    }

    /**
     * Same lookup as getById.
     */
    public LocationRecord findLocation(Long id) {
        return getById(id);
    }

    public LocationRecord getLocation(Long id) {
        return getById(id);
    }

    /**
     * Delegates to getLatestPurpose80, the newest finalized purpose 80 row for this work id.
     */
    public LocationRecord getCheckInLocation(Long workId) {
        return getLatestPurpose80(workId);
    }

    /**
     * Delegates to getLatestPurpose90, the newest finalized purpose 90 row for this work id.
     */
    public LocationRecord getCheckOutLocation(Long workId) {
        return getLatestPurpose90(workId);
    }

    public LocationRecord getLocationByEmployeeId(Long empId) {
        return getLatestByEmpId(empId);
    }

    /**
     * Delegates to getFirstUnfinalized, which returns the unfinalized row with the lowest _id.
     */
    public LocationRecord getUnfinalizedLocation() {
        return getFirstUnfinalized();
    }

    public List<LocationRecord> getUnfinalizedFusedLocations(String maxCreationTime) {
        return getNotFinalizedFused(maxCreationTime);
    }

    public List<LocationRecord> getUnfinalizedGpsLocations(String maxCreationTime) {
        return getNotFinalizedGps(maxCreationTime);
    }

    public List<LocationRecord> getUnfinalizedNetworkLocations(String maxCreationTime) {
        return getNotFinalizedNetwork(maxCreationTime);
    }

    /**
     * Delegates to countRecentInvalidLocations. The provider the query checks is read from the
     * locationProvider setting, not taken from this argument.
     */
    public int getFailedAttemptCount(int locationProvider) {
        return countRecentInvalidLocations(locationProvider);
    }

    public int getProviderFailureCount(int locationProvider) {
        return countRecentInvalidLocations(locationProvider);
    }

    /**
     * Delegates to hasPurpose17.
     */
    public boolean hasPendingNearbyFetch() {
        return hasPurpose17();
    }

    public boolean hasUnsyncedNonTracks() {
        return hasDirtyPending();
    }

    /**
     * Delegates to hasDirtyPendingAll, which checks the wider purpose list.
     */
    public boolean needsImmediateUpload() {
        return hasDirtyPendingAll();
    }

    /**
     * Delegates to deleteFinalizedNotDirty, which keeps the purposes it excludes.
     */
    public void purgeOldLocations() {
        deleteFinalizedNotDirty();
    }

    /**
     * Delegates to deleteByPurposeOnly, a single DELETE that leaves neighboring cell rows in
     * place.
     */
    public void deleteLocationsOfType(int purpose) {
        deleteByPurposeOnly(purpose);
    }

    public void save(LocationRecord location) {
        saveLocation(location);
    }

    public void update(LocationRecord location) {
        saveLocation(location);
    }

    /**
     * Writes through the caller's handle by way of saveLocationWithDb, rather than the shared one.
     */
    public void saveInTransaction(LocationRecord location, DatabaseWrapper database) {
        saveLocationWithDb(location, database);
    }

    /**
     * Calls upsertLocation directly with the caller's handle; the argument order is the reverse of
     * saveInTransaction.
     */
    public void saveLocationRecord(DatabaseWrapper database, LocationRecord location) {
        upsertLocation(database, location);
    }
}
