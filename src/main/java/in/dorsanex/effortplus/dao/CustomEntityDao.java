/*
 * Reads and writes rows of the custom_entity table and a few related tables and views through
 * DatabaseManager, mostly one SQL statement per method with the cursor closed in a finally block.
 * A single instance comes from getInstance and keeps the first context it is given. Write methods
 * are synchronized on that instance, while lookups take no lock. The dirty flag and remote_id
 * decide which rows count as pending: findUnsynced returns rows with no remote_id,
 * findDirtyModifiedBefore returns dirty rows that have one, and markSynced sets remote_id and
 * clears dirty in one step. buildFormQuery assembles the text of a subquery that filters forms by
 * field criteria, turning referenced ids into local ids through other DAOs.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The synchronized methods all lock this one shared instance, so they exclude one another; the
 * plain lookup methods take no lock at all.
 */
public class CustomEntityDao {

    /**
     * The context passed to DatabaseManager and the other repositories; it is the one given to the
     * first getInstance call.
     */
    private Context context;

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static CustomEntityDao instance;

    private CustomEntityDao(Context context) {
        this.context = context;
    }

    /**
     * Looks up the forms row whose remote_id equals formRemoteId and writes its local _id into
     * client_form_id of the custom_entity row with the given remoteId. When no form matches,
     * nothing is written, so the entity stays in the set that linkPendingClientForms selects and
     * is tried again on its next call. Both ids are spliced into the SQL as text, so they must be
     * numeric strings.
     */
    private void linkClientFormId(String remoteId, String formRemoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        String clientFormId;
        Cursor fCursor = db.rawQuery("SELECT _id FROM forms WHERE remote_id = " + formRemoteId, null);
        if(fCursor.moveToNext()) {
            clientFormId = fCursor.getString(0);

            ContentValues cV = new ContentValues();
            AppUtils.putString(cV, "client_form_id", clientFormId);
            db.update("custom_entity", cV, "remote_id = " + remoteId, null);
        }

        if(fCursor != null) {
            fCursor.close();
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; null is returned as null.
     */
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * context passed on later calls is ignored.
     */
    public static CustomEntityDao getInstance(Context context){
        if(instance == null){
            instance = new CustomEntityDao(context);
        }
        return instance;
    }

    /**
     * Delegates to queryClientFormId on the default database; null when the row is missing or its
     * client_form_id is NULL.
     */
    public Long getClientFormId(Long cuEnId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long clientFormId = queryClientFormId(db, cuEnId);
        return clientFormId;
    }


    /**
     * Returns dirty entities that already have a remote_id and whose local_modification_time is at
     * or before dateTime, oldest creation first. dateTime is bound as an argument and compared
     * with the stored value, so it must use the column's format. When nothing matches the result
     * is null, not an empty list, because the list is only allocated when the cursor has rows.
     */
    public List<CustomEntityDto> findDirtyModifiedBefore(String dateTime){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String selection = "remote_id IS NOT NULL AND dirty = 'true' AND local_modification_time<=?";
        String orderBy = "local_creation_time";
        Cursor cursor = null;
        List<CustomEntityDto> dtos = null;
        try {
            cursor = db.query("custom_entity", EffortProvider.CustomEntities.ALL_COLUMNS, selection, new String[] {dateTime}, null, null, orderBy);
            if (cursor.getCount() > 0){
                dtos = new ArrayList<>(cursor.getCount());
            }
            while(cursor.moveToNext()){
                CustomEntityDto dto = new CustomEntityDto();
                // Each row becomes one DTO, filled by readCursor from the cursor's current
                // position.
                dto.readCursor(cursor);
                dtos.add(dto);
            }
            return dtos;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Runs on the database the caller passes in, unlike getRemoteId. Returns null both when no row
     * has this _id and when the row's remote_id is NULL, as it is for the entities findUnsynced
     * reports.
     */
    public Long queryRemoteId(DatabaseWrapper db, Long cuEnId){
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id" +
                    " FROM custom_entity" +
                    " WHERE _id = " + cuEnId, null);

            // isNull is checked first so a NULL column comes back as null instead of as whatever
            // getLong reports for it.
            if(cursor.moveToNext() && !cursor.isNull(0)){
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as queryRemoteId, on the default database.
     */
    public Long getRemoteId(Long cuEnId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long remoteId = queryRemoteId(db, cuEnId);
        return remoteId;
    }

    /**
     * Counts every dirty row, with or without a remote_id. COUNT returns exactly one row even on
     * an empty table, so the single moveToNext lands on a result, 0 in that case.
     */
    public int countDirty() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("custom_entity", new String[] {
                    "COUNT(_id) as count"
                    }, "dirty = 'true'", null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Same count limited to one spec; getDirtySpecs calls it once per spec to fill the
     * unsynced-items figure.
     */
    public int countDirtyBySpec(Long specId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("custom_entity", new String[] {
                    "COUNT(_id) as count"
                    }, "dirty = 'true' AND custom_entity_spec_id = " + specId, null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Collects, without repeats, the specs that own at least one dirty entity. Each spec is loaded
     * from CustomEntitySpecStore and stamped with its own dirty count. A spec id the store cannot
     * resolve is left out. Each spec costs one extra count query, so three dirty specs mean four
     * queries in all. The result is an empty list, not null, when nothing is dirty.
     */
    public ArrayList<CustomEntitySpec> getDirtySpecs() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        ArrayList<CustomEntitySpec> dirtyCES = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "Select Distinct (ces._id) FROM custom_entity_spec ces JOIN custom_entity c ON ces._id = c.custom_entity_spec_id WHERE (c.dirty = 'true' )";
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()){
                Long cesId = cursor.getLong(0);

                CustomEntitySpecStore mCES = CustomEntitySpecStore.getInstance(context);
                CustomEntitySpec mCustomEntitySpec = null;
                if(cesId != null) {
                    mCustomEntitySpec = mCES.getSpec(cesId);
                    if (mCustomEntitySpec != null){
                        // The count is keyed by the id that the store's spec object reports.
                        mCustomEntitySpec.setUnSyncedItems(countDirtyBySpec(mCustomEntitySpec.getCustomEntitySpecId()));
                        dirtyCES.add(mCustomEntitySpec);
                    }
                }
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return dirtyCES;
    }

    /**
     * Writes dto on the caller's db, either as an update of an existing row or as an insert. It
     * first fills whichever of the client and remote form id is missing, using the other through
     * FormRepository. Then it stamps the times: creation time only if absent, modification time
     * always set to now. Matching tries the local _id before the remote_id. A new row is inserted
     * only when neither finds one, and its new _id is written back into the dto.
     */
    public synchronized void upsertEntity(DatabaseWrapper db, CustomEntityDto dto, String timeStampFilter){
        Date now = new Date();
        String timeStampFilterStr = "";
        String[] whereArgs = null;

        // With a filter, the update only touches a row whose stored local_modification_time is
        // earlier than the filter. A row edited at or after that moment keeps its data, and the
        // method still returns without inserting, because the existence checks below ignore the
        // filter.
        if (!TextUtils.isEmpty(timeStampFilter)){
            timeStampFilterStr = " AND local_modification_time < ?";
            whereArgs = new String[] {timeStampFilter};
        }

        FormRepository FR = FormRepository.getInstance(context);

        // Only one direction is filled: when both form ids are set, or both are null, the dto is
        // left as it is.
        if (dto.getClientFormId() == null && dto.getRemoteFormId() != null) {
            dto.setClientFormId(FR.findIdByRemoteId(db, dto.getRemoteFormId()));
        } else if (dto.getRemoteFormId() == null && dto.getClientFormId() != null) {
            dto.setRemoteFormId(FR.getRemoteId(dto.getClientFormId()));
        }

        boolean creationTimeGiven = dto.getLocalCreationTime() != null;
        if(dto.getLocalCreationTime() == null){
            dto.setLocalCreationTime(now);
        }
        // The dto's modification time is reset on every call, even when the timestamp filter then
        // keeps the update from reaching the table.
        dto.setLocalModificationTime(now);

        // cV goes to insert unchanged, so a new row always carries a creation time.
        ContentValues cV = dto.toContentValues(null);
        // An update keeps the stored creation time unless the entity brings its own.
        ContentValues updateCV = new ContentValues(cV);
        if (!creationTimeGiven) {
            updateCV.remove("local_creation_time");
        }

        // A local id is tried first; the remote id is only used when the dto has no local id or no
        // row has it.
        if(dto.getLocalId() != null && existsById(dto.getLocalId())) {
            String whereClause = "_id = " + dto.getLocalId() + timeStampFilterStr;
            db.update("custom_entity", updateCV, whereClause, whereArgs);
            return;
        }
        if(dto.getRemoteId() != null && existsByRemoteId(dto.getRemoteId())) {
            String whereClause = "remote_id = " + dto.getRemoteId() + timeStampFilterStr;
            db.update("custom_entity", updateCV, whereClause, whereArgs);
            return;
        }

        // insert returns the new row id, which becomes the dto's local id, so a later save of the
        // same object takes the update path.
        dto.setLocalId(db.insert("custom_entity", null, cV));
    }

    /**
     * Runs upsertEntity on the shared database; both methods lock this instance, and the nested
     * call re-enters the lock the caller already holds.
     */
    public synchronized void saveEntity(CustomEntityDto dto, String timeStampFilter){
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        upsertEntity(db, dto, timeStampFilter);
    }

    /**
     * Records the server id for a local row and clears its dirty flag in one statement. The row
     * therefore drops out of findUnsynced and out of the dirty counts at the same time.
     * local_modification_time is left unchanged.
     */
    public synchronized void markSynced(long localId, long remoteId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();
        String updateSql = "UPDATE custom_entity SET remote_id = " + remoteId + ", dirty = 'false' "
                + "WHERE _id = " + localId;
        db.execSql(updateSql);
    }

    /**
     * Applies to every row with this remote_id. The int is placed inside quotes, e.g. deleted 1
     * gives SET deleted = '1'.
     */
    public synchronized void updateDeletedByRemoteId(int deleted, long remoteId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();
        String updateSql = "UPDATE custom_entity SET deleted = '" + deleted +  "' WHERE remote_id = " + remoteId;
        db.execSql(updateSql);
    }

    /**
     * Sets the flag by local _id and also moves local_modification_time to now. That time is what
     * findDirtyModifiedBefore and a filtered upsertEntity compare against.
     */
    public synchronized void setDirty(long localId, boolean dirty) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cV = new ContentValues();
        AppUtils.putBoolean(cV, "dirty", dirty);
        AppUtils.putDate(cV, "local_modification_time", new Date());

        db.update("custom_entity", cV, "_id = " + localId, null);
    }

    /**
     * Unlike setDirty, this keys on remote_id and leaves local_modification_time unchanged. Java
     * writes the boolean as the text true or false, the same text the dirty = 'true' selections in
     * this class test.
     */
    public synchronized void setDirtyByRemoteId(boolean dirty, long remoteId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        String updateSql = "UPDATE custom_entity SET dirty = '" + dirty +  "' WHERE remote_id = " + remoteId;
        db.execSql(updateSql);
    }

    /**
     * Walks the entities that know their remote form id but not the local one and links each
     * through linkClientFormId, which keys its update on the entity's remote_id. The select runs
     * on the db passed in, while linkClientFormId reads and writes through the shared database. An
     * entity whose form is not stored yet stays unlinked and is picked up again by a later call.
     */
    public void linkPendingClientForms(DatabaseWrapper db) {
        String unlinkedFormsQuery = "SELECT remote_id,remote_form_id" +
                " FROM custom_entity" +
                " WHERE remote_form_id NOT NULL AND client_form_id IS NULL";
        Cursor formLinkCursor = db.rawQuery(unlinkedFormsQuery, null);
        String customerRemoteId;
        while(formLinkCursor.moveToNext()) {
            customerRemoteId = formLinkCursor.getString(0);
            linkClientFormId(formLinkCursor.getString(0), formLinkCursor.getString(1));
        }
        if(formLinkCursor != null) {
            formLinkCursor.close();
        }
    }

    /**
     * True when at least one form spec linked to this entity spec through
     * custom_entity_activity_specs is not deleted and not withdrawn. Both flags are compared as
     * the text 'true' and 'false'.
     */
    public boolean hasActiveActivities(long ceSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        long recordsCount;

        String selectCntSQL = "SELECT COUNT(form_specs._id ) FROM form_specs" +
                " JOIN custom_entity_activity_specs" +
                " ON form_spec_unique_id = form_specs.unique_id" +
                " WHERE deleted != 'true'" +
                " AND withdrawn = 'false'" +
                " AND custom_entity_spec_id = " + ceSpecId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectCntSQL, null);
            cursor.moveToNext();
            recordsCount = cursor.getLong(0);
            return recordsCount > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one row has this _id; upsertEntity uses it to choose between update and
     * insert.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String whereCountSQL = "SELECT COUNT(_id) AS count" +
                " FROM custom_entity" +
                " WHERE _id = " + id;

        try {

            cursor = db.rawQuery(whereCountSQL, null);
            cursor.moveToNext();
            long recordsCount = cursor.getLong(0); // the count is in column 0
            return (recordsCount > 0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

    }

    /**
     * Same check keyed on remote_id; upsertEntity tries it only after the _id check fails.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String whereCountSQL = "SELECT COUNT(_id) AS count" +
                " FROM custom_entity" +
                " WHERE remote_id = " + remoteId;

        try {

            cursor = db.rawQuery(whereCountSQL, null);
            cursor.moveToNext();
            long recordsCount = cursor.getLong(0); // the count is in column 0
            return (recordsCount > 0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

    }

    /**
     * Returns the entities that have no remote_id yet, oldest creation first. A timeStampFilter
     * limits them to those created at or before it. The filter is bound as an argument only when
     * given, so a null filter returns every such row. The dirty flag plays no part here. As in
     * findDirtyModifiedBefore, the result is null rather than empty when nothing matches.
     */
    public List<CustomEntityDto> findUnsynced(String timeStampFilter) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String dateParam = timeStampFilter != null ? " AND local_creation_time <= ?" : "" ;
        String[] selectionArgs = timeStampFilter != null ? new String[] {timeStampFilter} : null;

        Cursor cursor = null;
        List<CustomEntityDto> dtos = null;
        String selection = "remote_id IS NULL " + dateParam;
        String orderBy = "local_creation_time";
        try {
            cursor = db.query("custom_entity", EffortProvider.CustomEntities.ALL_COLUMNS,
                    selection, selectionArgs, null, null, orderBy);
            if (cursor.getCount() > 0){
                dtos = new ArrayList<>(cursor.getCount());
            }
            while(cursor.moveToNext()){
                CustomEntityDto dto = new CustomEntityDto();
                dto.readCursor(cursor);
                dtos.add(dto);
            }
            return dtos;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * remoteIds is a comma-separated list spliced into the IN clause, e.g. "12,15" gives remote_id
     * IN (12,15). Grouping by _id reports each row once, ordered by creation. Ids with no row are
     * simply absent, so the result can be shorter than the input and need not follow its order.
     * The result is an empty list when nothing matches.
     */
    public List<Long> getLocalIdsByRemoteIds(String remoteIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<Long> localIds = new ArrayList<>();

        Cursor cursor = null;
        String selection = "remote_id IN (" +  remoteIds + ")";
        String orderBy = "local_creation_time";
        try {
            cursor = db.query("custom_entity", new String[] {"_id"}, selection, null, "_id", null, orderBy);
            while(cursor.moveToNext()){
                localIds.add(cursor.getLong(0));
            }
            return localIds;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Same shape as getLocalIdsByRemoteIds in the other direction, but it returns null instead of
     * an empty list when no row matches.
     */
    public List<Long> getRemoteIdsByLocalIds(String localIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        List<Long> remoteIds = null;
        String selection = "_id IN (" +  localIds + ")";
        String orderBy = "local_creation_time";
        try {
            cursor = db.query("custom_entity", new String[] {"remote_id"}, selection, null, "_id", null, orderBy);
            if (cursor.getCount() > 0){
                remoteIds = new ArrayList<>(cursor.getCount());
            }
            while(cursor.moveToNext()){
                remoteIds.add(cursor.getLong(0));
            }
            return remoteIds;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Narrows a comma-separated list of local ids to rows whose deleted column equals 0 and joins
     * them again with commas, in creation order. For example, "3,4,7" with row 4 deleted gives
     * "3,7". An empty string comes back when none remain.
     */
    public String getActiveIdsAsString(String localIds){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List activeIds = new ArrayList();

        Cursor cursor = null;
        String selection = "_id IN (" +  localIds + ")" +
                " AND deleted = 0";
        String orderBy = "local_creation_time";
        try {
            cursor = db.query("custom_entity", new String[] {"_id"}, selection, null, "_id", null, orderBy);
            while(cursor.moveToNext()){
                activeIds.add(cursor.getLong(0));
            }

            if (activeIds.size() > 0){
                String resultInCaseOfNoDeleteRows = TextUtils.join(",",activeIds);
                return resultInCaseOfNoDeleteRows;
            }else{
                return "";
            }

        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Reads the name from custom_entity_fields_view for one entity; an empty string and a missing
     * row both come back as null.
     */
    public String getLastActivityName(Long cuEnId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String activityName = null;

        Cursor cursor = null;
        String query = "SELECT last_activity_name" +
                " FROM custom_entity_fields_view" +
                " WHERE _id = " + cuEnId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext())
                activityName = cursor.getString(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        if(TextUtils.isEmpty(activityName)) {
            return null;
        }
        return activityName;
    }

    /**
     * Returns the stored text unparsed; as with the activity name, an empty value and a missing
     * row both give null.
     */
    public String getLastActivityTime(Long cuEnId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String lastActivityTime = null;

        Cursor cursor = null;
        String query = "SELECT last_activity_time" +
                " FROM custom_entity_fields_view" +
                " WHERE _id = " + cuEnId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext())
                lastActivityTime = cursor.getString(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        if(TextUtils.isEmpty(lastActivityTime)) {
            return null;
        }
        return lastActivityTime;
    }

    /**
     * Unlike the two methods above, a missing row gives an empty string rather than null.
     */
    public String getCustomEntityIdentifiers(Long cuEnId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String customerIdentifiers = "";

        Cursor cursor = null;
        String query = "SELECT custom_entity_identifiers" +
                " FROM custom_entity_fields_view" +
                " WHERE _id = " + cuEnId;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext())
                customerIdentifiers = cursor.getString(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return customerIdentifiers;
    }



    /**
     * Finds the entity spec's form_spec_unique_id and returns the highest form_specs _id with that
     * unique id, which the method treats as the latest. Returns 0, never null, when the spec or
     * its form specs are missing.
     */
    public Long getLatestFormSpecId(Long cuEnSpecId) {

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        long latestFSId = 0l;

        Cursor cursor = null;
        String query = "SELECT _id" +
                " FROM form_specs" +
                " WHERE form_specs.unique_id = (SELECT form_spec_unique_id FROM " +
                "custom_entity_spec WHERE _id = " + cuEnSpecId + ")" +
                " ORDER BY _id DESC LIMIT 1";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext())
                latestFSId = cursor.getLong(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return latestFSId;
    }

    /**
     * Returns the _id of the first row with this remote_id, or null when there is none.
     * buildFormQuery uses it to turn a criterion's remote id into a local id.
     */
    public Long getLocalIdByRemoteId(Long remoteId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long localId = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id" +
                    " FROM custom_entity" +
                    " WHERE remote_id = " + remoteId, null);

            if(cursor.moveToNext() && !cursor.isNull(0)){
                localId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return localId;
    }

    /**
     * Location text from custom_entity_fields_view; null when no row has this _id.
     */
    public String getLocation(Long cuEnId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String location = null;
        try {
            cursor = db.rawQuery("SELECT location" +
                    " FROM custom_entity_fields_view" +
                    " WHERE _id = " + cuEnId, null);
            if(cursor.moveToNext()) {
                location = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * Title looked up by the entity's own _id, which is scope 1.
     */
    public String getTitle(Long cuEnId) {
        return queryTitle (cuEnId, 1);
    }

    /**
     * Scope 1 matches Id against _id; any other value matches it against custom_entity_spec_id and
     * gives the title of the first row the view returns. An empty string, not null, means no row
     * matched.
     */
    public String queryTitle(Long Id, int scope) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String title = "";
        try {
            String whereCol = "_id";
            if (scope != 1){
                whereCol = "custom_entity_spec_id";
            }
            cursor = db.rawQuery("SELECT title" +
                    " FROM custom_entity_fields_view" +
                    " WHERE " + whereCol + " = " + Id, null);
            if(cursor.moveToNext())
                title = cursor.getString(0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return title;
    }

    /**
     * External id from the view; null when no row has this _id.
     */
    public String getExternalId(Long cuEnId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String extId = null;
        try {
            cursor = db.rawQuery("SELECT external_custom_entity_id" +
                    " FROM custom_entity_fields_view" +
                    " WHERE _id = " + cuEnId, null);
            if(cursor.moveToNext()) {
                extId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return extId;
    }

    /**
     * Returns 0, not null, when the entity does not exist.
     */
    public Long getSpecId(long ceId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Long specId = 0L;
        Cursor cursor = null;
        try {
            cursor = db.query("custom_entity", new String[] {"custom_entity_spec_id"}, "_id = " + ceId, null, null, null, null);
            if (cursor.moveToNext()) {
                specId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return specId;
    }

    /**
     * First entity whose client_form_id matches, read with the ALL_COLUMNS projection on the
     * caller's db; null when none.
     */
    public CustomEntityDto findByClientFormId(DatabaseWrapper db, Long clientFormId) {
        Cursor cursor = null;
        CustomEntityDto dto = null;
        try {
            String selectStmt = "client_form_id = " + clientFormId;
            cursor = db.query("custom_entity", EffortProvider.CustomEntities.ALL_COLUMNS, selectStmt, null, null, null, null);
            if (cursor.moveToNext()){
                dto = new CustomEntityDto();
                dto.readCursor(cursor);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return dto;
    }

    /**
     * Lookup by _id on the default database, using SELECT * instead of the ALL_COLUMNS projection;
     * null when absent.
     */
    public CustomEntityDto findEntity(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        String customerSelectStatment = "SELECT * FROM custom_entity WHERE _id = " + id;
        CustomEntityDto dto = null;
        try {
            cursor = db.rawQuery(customerSelectStatment, null);
            if (cursor.moveToNext()){
                dto = new CustomEntityDto();
                dto.readCursor(cursor);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return dto;
    }

    /**
     * Lookup by _id on the database the caller passes in, with the ALL_COLUMNS projection; null
     * when absent.
     */
    public CustomEntityDto findEntityById(DatabaseWrapper db, Long id) {
        CustomEntityDto dto = null;
        Cursor cursor = null;
        try {
            String selectStmt =  "_id = " + id;
            cursor = db.query("custom_entity", EffortProvider.CustomEntities.ALL_COLUMNS, selectStmt, null, null, null, null);
            if(cursor.moveToNext()) {
                dto = new CustomEntityDto();
                dto.readCursor(cursor);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return dto;
    }

    /**
     * Lookup by remote_id on the default database; when several rows share that remote_id, only
     * the first is returned.
     */
    public CustomEntityDto findEntityByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = null;
        CustomEntityDto dto = null;
        try {
            String selectStmt =  "remote_id = " + remoteId;
            cursor = db.query("custom_entity", EffortProvider.CustomEntities.ALL_COLUMNS, selectStmt, null, null, null, null);
            if (cursor.moveToNext()){
                dto = new CustomEntityDto();
                dto.readCursor(cursor);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return dto;
    }

    /**
     * Finds the unique_id of the field in the given form spec whose skeleton_form_field_spec_id
     * equals EffortProvider.FieldSpecs.SKELETON_FIELD_SPEC_ID. Returns an empty string when there
     * is no such field.
     */
    public String getUniqueFieldSpecId(long masterFormSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT unique_id" +
                    " FROM field_specs" +
                    " WHERE form_spec_id = " + masterFormSpecId +
                    " AND skeleton_form_field_spec_id = " + EffortProvider.FieldSpecs.SKELETON_FIELD_SPEC_ID;
            cursor = db.rawQuery(query, null);
            if (!cursor.moveToNext()) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the text of a SELECT DISTINCT e0.local_form_id subquery over the fields table that
     * keeps only forms matching every criterion, joined with AND. Each criterion x gets its own
     * alias e<x>, joined to e0 on local_form_id, so each criterion is met by its own field row of
     * the same form. The criterion's field type decides how its value is compared. Returns an
     * empty string when the list is null or empty or every criterion is skipped.
     */
    public String buildFormQuery(List<CustomEntityFilteringCriteria> filteredCustomerCriteria, String primaryFilteringCriteria) {

        FieldSpecDao fDao = FieldSpecDao.getInstance(context);
        FieldValueSpecDao fVDao = FieldValueSpecDao.getInstance(context);
        CustomerRepository cR = CustomerRepository.getInstance(context);
        EmployeeDao eDao = EmployeeDao.getInstance(context);
        EntityDao enDao = EntityDao.getInstance(context);
        // ceDao is this same singleton, fetched the same way as the other DAOs.
        CustomEntityDao ceDao = CustomEntityDao.getInstance(context);

        StringBuilder fieldJoin = new StringBuilder();

        StringBuilder whereClause = new StringBuilder();

        if(filteredCustomerCriteria != null && filteredCustomerCriteria.size() > 0) {
            List<String> criteriaList = new ArrayList<>();

            for (int x = 0; x < filteredCustomerCriteria.size(); x++) {

                CustomEntityFilteringCriteria filteringCriteria = filteredCustomerCriteria.get(x);
                StringBuilder customerExpression = new StringBuilder();
                String tableCounter = "e" + x;

                // The join is appended before the criterion is examined. A criterion skipped below
                // therefore still leaves its alias in the FROM list with no condition, and
                // DISTINCT keeps each form id once.
                if(x == 0) {
                    fieldJoin.append("fields " + tableCounter + " ");
                } else {
                    fieldJoin.append(" JOIN fields " + tableCounter + " ON " + tableCounter + ".local_form_id = " + "e0.local_form_id ");
                }

                // A criterion whose unique id is "1FP" adds nothing to the WHERE clause.
                if(!"1FP".equals(filteringCriteria.getFormFieldSpecUniqueId())) {
                    String fieldSpecUniqueId = filteringCriteria.getFormFieldSpecUniqueId();
                    // The latest field type for this unique id selects the branch below.
                    int fTypeId = fDao.getLatestFieldTypeByUniqueId(fieldSpecUniqueId);
                    // Type 7: the value is parsed as a remote id and resolved through
                    // CustomerRepository. A blank, non-numeric or unknown value drops the
                    // criterion instead of failing the query.
                    if(7 == fTypeId) {
                        if(TextUtils.isEmpty(filteringCriteria.getValue())) {
                            continue;
                        }

                        Long customerRemoteId = null;
                        try {
                            customerRemoteId = cR.getCustomerIdByRemoteId(Long.parseLong(filteringCriteria.getValue()));
                        } catch (NumberFormatException e) {
                            // not a number: the criterion is skipped
                        }

                        if(customerRemoteId == null) {
                            continue;
                        }

                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND ");
                        customerExpression.append(tableCounter + "." );
                        customerExpression.append("local_value");
                        // Condition 0 gives = and 1 gives !=. local_value is compared with the
                        // resolved id as a quoted literal, e.g. (e1.field_spec_unique_id = 'u' AND
                        // e1.local_value = '42').
                        if(filteringCriteria.getCondition() == 0) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 1) {
                            customerExpression.append(" != ");
                        }
                        customerExpression.append("'");
                        customerExpression.append(customerRemoteId);
                        customerExpression.append("'");
                        customerExpression.append(")");
                    } else if(32 == fTypeId) {
                        if(TextUtils.isEmpty(filteringCriteria.getValue())) {
                            continue;
                        }

                        Long ceLocalId = null;
                        try {
                            ceLocalId = ceDao.getLocalIdByRemoteId(Long.parseLong(filteringCriteria.getValue()));
                        } catch (NumberFormatException e) {
                            // not a number: the criterion is skipped
                        }

                        if(ceLocalId == null) {
                            continue;
                        }

                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND ");
                        customerExpression.append(tableCounter + "." );
                        customerExpression.append("local_value");
                        if(filteringCriteria.getCondition() == 0) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 1) {
                            customerExpression.append(" != ");
                        }
                        customerExpression.append("'");
                        customerExpression.append(ceLocalId);
                        customerExpression.append("'");
                        customerExpression.append(")");
                    } else if(15 == fTypeId) {

                        if(TextUtils.isEmpty(filteringCriteria.getValue())) {
                            continue;
                        }

                        Long empId = null;
                        try {
                            empId = eDao.getRowIdByEmpId(Long.parseLong(filteringCriteria.getValue()));
                        } catch (NumberFormatException e) {
                            // not a number: the criterion is skipped
                        }

                        if(empId == null) {
                            continue;
                        }

                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND ");
                        customerExpression.append(tableCounter + "." );
                        customerExpression.append("local_value");
                        if(filteringCriteria.getCondition() == 0) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 1) {
                            customerExpression.append(" != ");
                        }
                        customerExpression.append("'");
                        customerExpression.append(empId);
                        customerExpression.append("'");
                        customerExpression.append(")");

                    } else if(14 == fTypeId) {

                        if(TextUtils.isEmpty(filteringCriteria.getValue())) {
                            continue;
                        }

                        Long entityId = null;
                        try {
                            entityId = enDao.getLocalIdByRemoteId(Long.parseLong(filteringCriteria.getValue()));
                        } catch (NumberFormatException e) {
                            // not a number: the criterion is skipped
                        }

                        if(entityId == null) {
                            continue;
                        }

                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND ");
                        customerExpression.append(tableCounter + "." );
                        customerExpression.append("local_value");
                        if(filteringCriteria.getCondition() == 0) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 1) {
                            customerExpression.append(" != ");
                        }
                        customerExpression.append("'");
                        customerExpression.append(entityId);
                        customerExpression.append("'");
                        customerExpression.append(")");

                    } else if(3 == fTypeId || 19 == fTypeId) {
                        if(TextUtils.isEmpty(filteringCriteria.getValue())) {
                            continue;
                        }

                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND ");
                        customerExpression.append(tableCounter + "." );
                        customerExpression.append("remote_value");
                        if(filteringCriteria.getCondition() == 12) {
                            customerExpression.append(" > ");
                        } else if(filteringCriteria.getCondition() == 13) {
                            customerExpression.append(" < ");
                        } else if(filteringCriteria.getCondition() == 16) {
                            customerExpression.append(" != ");
                        } else if(filteringCriteria.getCondition() == 15) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 26) {
                            customerExpression.append(" >= ");
                        } else if(filteringCriteria.getCondition() == 25) {
                            customerExpression.append(" <= ");
                        }
                        customerExpression.append("'");

                        // A type 19 value without a reference expression id must be a yyyy-MM-dd
                        // HH:mm:ss timestamp and is replaced by DateUtils2.toUnixTime of the
                        // parsed Date. Locale.US keeps the parse independent of the device locale.
                        // A value that does not parse throws a RuntimeException, so one bad date
                        // stops the whole query from being built.
                        if(19 == fTypeId && TextUtils.isEmpty(filteringCriteria.getReferenceFieldExpressionId())) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                Date date = sdf.parse(filteringCriteria.getValue());
                                customerExpression.append(DateUtils2.toUnixTime(date));
                            } catch (ParseException pe) {
                                throw new RuntimeException("Failed to parse '" + filteringCriteria.getValue()
                                        + "' as Date: " + pe.toString(), pe);
                            }
                        } else {
                            // Every other value is used as given, with its quotes doubled.
                            customerExpression.append(escapeSqlString(filteringCriteria.getValue()));
                        }

                        customerExpression.append("')");

                    } else if(4 == fTypeId
                            || 5 == fTypeId
                            || !"1FP".equals(filteringCriteria.getFormFieldSpecUniqueId())) {

                        // Every type not handled above reaches this branch, because the unique id
                        // is already known not to be "1FP". Both sides are wrapped in UPPER, so
                        // the equality or inequality ignores letter case.
                        customerExpression.append("(");
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("field_spec_unique_id = '" + escapeSqlString(filteringCriteria.getFormFieldSpecUniqueId()) + "'");
                        customerExpression.append(" AND UPPER(");
                        // For type 5, remote_value is used as a field_value_specs _id, so the left
                        // side becomes that row's value.
                        if(5 == fTypeId) {
                            customerExpression.append("(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs" +
                                    "._id = ");
                        }
                        customerExpression.append(tableCounter + ".");
                        customerExpression.append("remote_value");
                        customerExpression.append(")");
                        if(5 == fTypeId) {
                            customerExpression.append(")");
                        }

                        if(filteringCriteria.getCondition() == 0) {
                            customerExpression.append(" = ");
                        } else if(filteringCriteria.getCondition() == 1) {
                            customerExpression.append(" != ");
                        }
                        customerExpression.append("UPPER(");
                        if(5 != fTypeId) {
                            customerExpression.append("'");
                        }

                        String qValue = "";
                        if(5 == fTypeId) {
                            // The criterion's value is mapped to the field_value_specs _id
                            // registered for it under the latest field spec with this unique id,
                            // and the subquery reads back that row's value. No quotes are added,
                            // because the right side is itself a subquery.
                            qValue = "(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs" +
                                    "._id = " + fVDao.getIdByValue(fDao.getLatestIdByUniqueId(filteringCriteria.getFormFieldSpecUniqueId()), filteringCriteria.getValue()) + ")";
                        } else if(4 == fTypeId) {
                            // For type 4, yes and no in any letter case become true and false; any
                            // other value, including null, passes through unchanged. For example,
                            // Yes becomes UPPER('true').
                            qValue = filteringCriteria.getValue() != null && filteringCriteria.getValue().equalsIgnoreCase("yes") ? "true" : filteringCriteria.getValue() != null && filteringCriteria.getValue().equalsIgnoreCase("no") ? "false": filteringCriteria.getValue();
                        } else {
                            qValue = filteringCriteria.getValue();
                        }

                        // Only literal values are escaped; the type 5 text is built from the
                        // looked-up id, not from the raw value.
                        customerExpression.append(5 == fTypeId ? qValue : escapeSqlString(qValue));

                        if(5 != fTypeId) {
                            customerExpression.append("'");
                        }
                        customerExpression.append("))");
                    }

                    if(!TextUtils.isEmpty(customerExpression.toString())) {
                        criteriaList.add(customerExpression.toString());
                    }
                }
            }

            // With two kept criteria the result reads SELECT DISTINCT e0.local_form_id FROM fields
            // e0 JOIN fields e1 ON e1.local_form_id = e0.local_form_id WHERE (...) AND (...).
            if(!criteriaList.isEmpty()) {
                whereClause.append("SELECT DISTINCT e0.local_form_id FROM ");
                whereClause.append(fieldJoin);
                whereClause.append(" WHERE ");
                whereClause.append(TextUtils.join(" AND ", criteriaList));
            }
        }

        return whereClause.toString();
    }

    /**
     * Returns the form_spec_unique_id of the spec the entity belongs to, or an empty string when
     * the entity or its spec row is missing.
     */
    public String getFormSpecUniqueId(Long ceId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        String formSpecUniqueId = "";
        try {

            String query = "SELECT ces.form_spec_unique_id" +
                    " FROM custom_entity ce" +
                    " JOIN custom_entity_spec ces ON ce. custom_entity_spec_id = ces. _id" +
                    " WHERE ce. _id = " + ceId;
            cursor = db.rawQuery(query, null);

            if (!cursor.moveToNext()) {
                return "";
            }
            formSpecUniqueId = cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecUniqueId;
    }

    /**
     * Reads client_form_id on the caller's db. Returns null when the row is missing or the column
     * is NULL, so an unset link never shows up as 0.
     */
    public Long queryClientFormId(DatabaseWrapper db, Long cuEnId){
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT client_form_id" +
                    " FROM custom_entity" +
                    " WHERE _id = " + cuEnId, null);

            if(cursor.moveToNext() && !cursor.isNull(0)){
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Alias for findEntity.
     */
    public CustomEntityDto getCustomEntity(long id) {
        return findEntity(id);
    }

    /**
     * Alias for getTitle, so the name is the view's title column looked up by _id.
     */
    public String getName(Long cuEnId) {
        return getTitle(cuEnId);
    }

    /**
     * Alias for getDirtySpecs.
     */
    public ArrayList<CustomEntitySpec> getDirtyCustomEntitySpecs() {
        return getDirtySpecs();
    }

    /**
     * Alias for getLocalIdByRemoteId.
     */
    public Long getLocalId(long remoteId) {
        return getLocalIdByRemoteId(remoteId);
    }
}
