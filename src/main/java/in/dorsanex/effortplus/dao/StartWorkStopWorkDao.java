/*
 * Stores sign-in and sign-out (start work / stop work) records in start_work_stop_work_locations
 * and links each one to location rows of purpose 50 and 60 and to sign-in and sign-out forms.
 * Writes go through saveStartWork, saveStartWorkWithFlag and upsertStartWork. upsertStartWork
 * inserts a record that has no local id, or updates one found by local or remote id, and records
 * settings such as startWorkForId, signInSignOutRecordFromServer and working. Sync helpers pick
 * dirty records whose joined locations are finalized. cleanupOldRecords removes old synced records
 * through deleteStartWork, together with their locations and ready forms.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StartWorkStopWorkDao {

    private Context context;
    private static StartWorkStopWorkDao instance;

    /**
     * The constructor is public, so callers can build their own instance alongside the shared one
     * from getInstance; each instance keeps the context it was given.
     */
    public StartWorkStopWorkDao(Context context) {
        this.context = context;
    }
    
    /**
     * The shared instance keeps the first caller's context; contexts passed in later calls are
     * ignored.
     */
    public static StartWorkStopWorkDao getInstance(Context context) {
        if (instance == null) {
            instance = new StartWorkStopWorkDao(context);
        }
        return instance;
    }

    /**
     * Passes false for the login flag, so a fresh insert sets signInSignOutRecordFromServer to
     * "false" and never writes startWorkForId.
     */
    public synchronized void saveStartWork(StartWorkStopWorkLocation startWork, final String assignmentWhereClause) {
        saveStartWorkWithFlag(startWork, assignmentWhereClause, false);
    }
    
    /**
     * Writes through the shared database handle, which upsertStartWork also passes to its settings
     * writes.
     */
    public synchronized void saveStartWorkWithFlag(StartWorkStopWorkLocation startWork, final String assignmentWhereClause, boolean isSignInSignOutLogin) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getSharedDatabase();
        upsertStartWork(db, startWork, assignmentWhereClause, isSignInSignOutLogin);
    }

    public synchronized void upsertStartWork(final DatabaseWrapper db, final StartWorkStopWorkLocation startWork, final String assignmentWhereClause, final boolean isSignInSignOutLogin) {
        if (startWork == null) {
            return;
        }
        // Despite its name, assignmentWhereClause holds a time value. A value T becomes " AND
        // location_modified_time < 'T'", so the update branches skip rows already modified at or
        // after T. Null or empty means no guard, and inserts never get the guard.
        String dateTimeClause = null;
        if (!TextUtils.isEmpty(assignmentWhereClause)) {
            dateTimeClause = " AND location_modified_time < '" + assignmentWhereClause + "'";
        } else {
            dateTimeClause = "";
        }
        SettingsStore settings = SettingsStore.getInstance(context);
        // A record without a local id is new, so its created and modified times are both set to
        // now before the insert.
        if(startWork.getLocalId() == null) {
            Date now = new Date();
            startWork.setLocationCreatedTime(now);
            startWork.setLocationModifiedTime(now);
            long localId = db.insertWithOnConflict("start_work_stop_work_locations", null, startWork.toContentValues(null), 4);
            // getLocalId() is still null here, so success depends only on the insert returning an
            // id other than -1. On -1 the code falls through with a null local id, and only the
            // remote-id update branch can run.
            if(localId != -1 && (startWork.getLocalId() == null || AppUtils.areEqual(startWork.getLocalId(), localId))) {
                startWork.setLocalId(localId);
                // startWorkForId is written only when none is stored yet (it reads 0) and this is
                // a sign-in/sign-out login. Example: stored value 0, flag true, start time set and
                // stop time null give startWorkForId = the new id, signInSignOutRecordFromServer
                // "true" and working "true". With a stored value of 7, the else branch writes
                // "false" instead.
                if (settings.getLongOr("startWorkForId", 0L) == 0 && isSignInSignOutLogin) {
                    settings.writeSetting(db, "startWorkForId", "" + startWork.getLocalId(), false);
                    if(startWork.getStartWorkTime()!=null) {
                        settings.writeSetting(db, "signInSignOutRecordFromServer", "true", false);
                        settings.writeSetting(db, "working", startWork.getStopWorkTime() != null ? "false" : "true", false);
                    }
                } else {
                    settings.writeSetting(db, "signInSignOutRecordFromServer", "false", false);
                }
                return;
            }
        }
        // Updates match by local id first and then by remote id. Each branch sets the modified
        // time to now before writing, and the time guard compares against the value already
        // stored. A record that matches neither branch is not written at all.
        if(startWork.getLocalId() != null && existsById(db, startWork.getLocalId())){
            startWork.setLocationModifiedTime(new Date());
            db.update("start_work_stop_work_locations", startWork.toContentValues(null), "_id = " + startWork.getLocalId() + dateTimeClause, null);
            settings.writeSetting(db, "signInSignOutRecordFromServer", "false", false);
        } else if(startWork.getRemoteId() != null && existsByRemoteId(db,startWork.getRemoteId())){
            startWork.setLocationModifiedTime(new Date());
            db.update("start_work_stop_work_locations", startWork.toContentValues(null), "remote_id = " + startWork.getRemoteId() + dateTimeClause, null);
            settings.writeSetting(db, "signInSignOutRecordFromServer", "false", false);
        }
    }

    /**
     * Returns true when the record has a stop time but no sign-out form id. The id is spliced into
     * the SQL, so a null id gives "_id = null", matches nothing and returns false.
     */
    public boolean hasPendingSignOut(final Long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "_id = " + id +
              " AND stop_work_time IS NOT NULL AND sign_out_form_id IS NULL ", null, null, null, "_id DESC", "1");
            while (c.moveToNext()) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }


    /**
     * Reads every record that is dirty or not yet stopped through the location join. Stored
     * sign-in and sign-out form ids are looked up as remote form ids and replaced by the local
     * form id when one is found; otherwise they are kept. Each record is then written back through
     * upsertStartWork with no time guard and the login flag false.
     */
    public void syncDirtyRecords(final DatabaseWrapper db) {
        FormRepository formRepository = FormRepository.getInstance(context);
        Cursor startWorkCursor = null;
        try {
            startWorkCursor = queryJoinedLocations(db, "(start_work_stop_work_locations.dirty = 'true'  OR stop_work_time IS NULL )", null, null);
            while (startWorkCursor.moveToNext()) {
                StartWorkStopWorkLocation startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(startWorkCursor);
                if(startWork.getSignInFormId() != null && formRepository.findIdByRemoteId(db, startWork.getSignInFormId()) != null){
                    startWork.setSignInFormId(formRepository.findIdByRemoteId(db, startWork.getSignInFormId()));
                }
                if(startWork.getSignOutFormId() != null && formRepository.findIdByRemoteId(db, startWork.getSignOutFormId()) != null){
                    startWork.setSignOutFormId(formRepository.findIdByRemoteId(db, startWork.getSignOutFormId()));
                }
                upsertStartWork(db, startWork, null, false);
            }
        } finally {
            if (startWorkCursor != null) {
                startWorkCursor.close();
            }
        }
    }

    public synchronized int cleanupOldRecords() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getSharedDatabase();
        // The cutoff is three days before now, as formatted by DateUtils2. The times are compared
        // as stored values, so they must share that format for the comparisons to order correctly.
        String manualJobCleanupTime = DateUtils2.getDateTimeDaysAgo(3);
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", new String[] { "_id" },
              "stop_work_time < ?  AND dirty = ? AND location_modified_time < ? AND stop_work_time IS NOT NULL",
              new String[] { manualJobCleanupTime, "false", manualJobCleanupTime }, null, null, null);
            // Each row goes through deleteStartWork, so its locations and ready forms are removed
            // as well; the method returns the number of rows the query matched.
            while (c.moveToNext()) {
                long id = c.getLong(0);
                this.deleteStartWork(id, "Deleting because cleaning in client side");
            }
            return c.getCount();
        }finally {
            c.close();
        }
    }

    /**
     * The steps run in this order: location rows first, then forms, then the record itself. The
     * record is read before its row is deleted so its form ids are still known. A form is deleted
     * only if WorkFlowStatusDao reports it ready.
     */
    public synchronized void deleteStartWork(Long id, final String cause) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getSharedDatabase();
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(context);
        // 50: start work location, 60: stop work location
        locationsDao.deleteByPurposeAndId(50, id);
        locationsDao.deleteByPurposeAndId(60, id);
        FormRepository formRepository = FormRepository.getInstance(context);
        StartWorkStopWorkLocation startWorkAlternate = this.getById(id);
        if (startWorkAlternate != null && startWorkAlternate.getSignInFormId() != null &&
          workFlowStatusDao.isFormReady(startWorkAlternate.getSignInFormId())) {
            formRepository.deleteForm(startWorkAlternate.getSignInFormId(), "Deleting Sign-in form");
        }
        if (startWorkAlternate != null && startWorkAlternate.getSignOutFormId() != null &&
          workFlowStatusDao.isFormReady(startWorkAlternate.getSignOutFormId())) {
            formRepository.deleteForm(startWorkAlternate.getSignOutFormId(), "Deleting Sign-out form");
        }
        // The remote id is read before the delete because it cannot be looked up afterwards. The
        // deletion is logged only when a row was actually removed.
        Long manualJobRemoteId = this.getRemoteId(id);
        int numDeleted = db.delete("start_work_stop_work_locations", "_id = ?", new String[] { id + "" });
        if (numDeleted > 0) {
            AppUtils.logRecordDeletion(context, "Start work stop work record deletion", id, manualJobRemoteId, cause);
        }
    }

    /**
     * Returns the earliest record (lowest _id) whose start time falls between the start of
     * requestDate and the end of that day.
     */
    public StartWorkStopWorkLocation getStartWorkForDay(Calendar requestDate) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        String firstSlot = DateUtils2.getStartOfDay(requestDate);
        // The Calendar is cloned so the caller's object stays unchanged; the upper bound is
        // 23:59:59 of the same day.
        Calendar endOfDay = (Calendar) requestDate.clone();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        String lastSlot = DateUtils2.formatDate(endOfDay);

        Cursor c = null;
        StartWorkStopWorkLocation startWork = null;
        try {
            // BETWEEN includes both ends and compares the stored start time with the formatted
            // bounds as text; the method returns null when no record started that day.
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "start_work_time IS NOT NULL AND start_work_time BETWEEN '" + firstSlot + "' AND '" + lastSlot + "'", null, null, null, "_id ASC", "1");
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return startWork;
    }

    /**
     * Returns the newest record by _id whose start time lies between the start of today and
     * DateUtils2.getEndOfDay(0). The limit of 1 means the loop reads at most one row, and null
     * means no sign-in today.
     */
    public StartWorkStopWorkLocation getLatestStartWorkToday() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        String startTime = DateUtils2.getStartOfToday();
        String endTime = DateUtils2.getEndOfDay(0);
        StartWorkStopWorkLocation startWork = null;
        
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "start_work_time IS NOT NULL AND start_work_time BETWEEN '" + startTime + "' AND '" + endTime + "'", null, null, null, "_id DESC", "1");
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return startWork;
    }

    /**
     * Returns the highest _id among records with any start time, whatever the date, or null when
     * there are none.
     */
    public StartWorkStopWorkLocation getLatestStartWork() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        StartWorkStopWorkLocation startWork = null;
        
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "start_work_time IS NOT NULL ", null, null, null, "_id DESC", "1");
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return startWork;
    }

    /**
     * Works like getLatestStartWork but selects by stop time. When the newest record is still
     * open, it returns an older record than getLatestStartWork does.
     */
    public StartWorkStopWorkLocation getLatestStopWork() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        StartWorkStopWorkLocation startWork = null;
        
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "stop_work_time IS NOT NULL", null, null, null, "_id DESC", "1");
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return startWork;
    }

    /**
     * Takes the first row of getMediaPendingRecords, which has no set order. The flag is passed
     * on, but the media query does not filter on it.
     */
    public StartWorkStopWorkLocation getFirstMediaPendingRecord(final boolean isMandaoryAllowed) {
        List<StartWorkStopWorkLocation> startWorks = getMediaPendingRecords(isMandaoryAllowed);
        if (startWorks != null && startWorks.size() > 0 && startWorks.size() > 0) {
            return startWorks.get(0);
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when nothing matches. The list is created only when
     * the cursor has rows, which is why the loop can add without a null check.
     */
    public List<StartWorkStopWorkLocation> getMediaPendingRecords(final boolean isSigninOrSignoutMandatory) {
        List<StartWorkStopWorkLocation> startWorkList = null;

        Cursor c = null;
        try {
            c = queryUnsyncedMedia(null, isSigninOrSignoutMandatory);
            if (c.getCount() > 0) {
                startWorkList = new ArrayList<StartWorkStopWorkLocation>(c.getCount());
            }
            while (c.moveToNext()) {
                StartWorkStopWorkLocation startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                startWorkList.add(startWork);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return startWorkList;
    }

    /**
     * Returns null both when no row has this id and when the row exists but its remote_id is NULL.
     */
    public Long getRemoteId(Long localId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT remote_id FROM start_work_stop_work_locations WHERE _id = " + localId, null);
            if (!c.moveToNext() || c.isNull(0)) {
                return null;
            }
            return c.getLong(0);
        }finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the first row for the id, or returns null; findById gives the same result.
     */
    public StartWorkStopWorkLocation getById(Long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        StartWorkStopWorkLocation startWork = null;
        
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "_id = " + id, null, null, null, null);
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return startWork;
    }

    /**
     * The remote id is spliced into the SQL, so a null value gives "remote_id = null" and the
     * method returns null.
     */
    public StartWorkStopWorkLocation getByRemoteId(Long remoteId) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        StartWorkStopWorkLocation startWork = null;

        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return startWork;
    }

    /**
     * The two OR'd terms are identical, so the filter is start_work_time at or after since, and
     * rows with no start time never match. No order is given, so SQLite decides which matching row
     * comes back.
     */
    public StartWorkStopWorkLocation getFirstStartWorkSince(Date since) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        String startTime = DateUtils2.formatDateTime(since);
        StartWorkStopWorkLocation startWork = null;
        
        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "start_work_time >= '" + startTime + "' OR start_work_time >= '" + startTime + "'", null, null, null, null, null);
            while (c.moveToNext()) {
                startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                return startWork;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public StartWorkStopWorkLocation findById(Long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        StartWorkStopWorkLocation startWork = null;

        Cursor c = null;
        try {
            c = db.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.ALL_COLUMNS, "_id = " + id, null, null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            startWork = new StartWorkStopWorkLocation();
            startWork.readFromCursor(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return startWork;
    }

    /**
     * Runs a single-table query on the read database with the given filter; the media-pending
     * lookups use it.
     */
    private Cursor queryStartWork(final String assignmentWhereClause, final String[] assignmentSelectionArgs, final String orderBy) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        QueryHelper builder = new QueryHelper();
        builder.setTables("start_work_stop_work_locations");
        return builder.query(db, EffortProvider.StartWorkColumns.ALL_COLUMNS, assignmentWhereClause, assignmentSelectionArgs, null, null, orderBy);
    }

    /**
     * Joins each record to its start location (awl, purpose 50) and its stop location (owl,
     * purpose 60) by for_id, so filters can test awl.location_finalized, owl.dirty and similar
     * columns. Every selected column is prefixed with the record table's name because the
     * locations rows also have columns such as _id and dirty. Only record columns are selected, so
     * DISTINCT returns one row per record even when several location rows match.
     */
    private Cursor queryJoinedLocations(final DatabaseWrapper db, final String assignmentWhereClause, final String[] assignmentSelectionArgs, final String orderBy) {
        QueryHelper builder = new QueryHelper();
        builder.setTables("start_work_stop_work_locations LEFT JOIN locations awl ON start_work_stop_work_locations._id = awl.for_id AND awl.purpose = 50"
          + " LEFT JOIN locations owl ON start_work_stop_work_locations._id = owl.for_id AND owl.purpose = 60");
        String[] projectionIn = new String[EffortProvider.StartWorkColumns.ALL_COLUMNS.length];
        for (int i = 0; i < projectionIn.length; i++) {
            String[] columns = EffortProvider.StartWorkColumns.ALL_COLUMNS;
            projectionIn[i] = "start_work_stop_work_locations." + columns[i];
        }
        builder.setDistinct(true);
        return builder.query(db, projectionIn, assignmentWhereClause, assignmentSelectionArgs, null, null, orderBy);
    }

    /**
     * Neither parameter narrows the filter, so the query returns every record with a local media
     * path but no media id, not just the one for localId.
     */
    private Cursor queryUnsyncedMedia(final Long localId, boolean isSigninOrSignoutMandatory) {
        String whereClause = "local_media_path IS NOT NULL AND start_work_media_id IS NULL";
        return queryStartWork(whereClause, null, null);
    }
    /**
     * Counts records whose start time lies between from and to, with both ends included; the
     * bounds are spliced into the SQL as text.
     */
    public int countStartWorkBetween(String from, String to) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) AS count FROM start_work_stop_work_locations WHERE start_work_time IS NOT NULL AND start_work_time BETWEEN '" + from + "' AND '" + to + "'", null);
            c.moveToNext();
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A record is ready when it is dirty, was modified no later than currentTime and has a start
     * time. Its start location must be absent or finalized. It must also be either still open, or
     * have a stop location that is absent or finalized.
     */
    public List<StartWorkStopWorkLocation> getDirtyReadyRecords(String currentTime) {
        FormRepository formRepository = FormRepository.getInstance(context);
        SettingsStore settings = SettingsStore.getInstance(context);
        Cursor c = null;
        try {
            c = this.queryWithLocationJoins("(start_work_stop_work_locations.dirty = 'true')" +
              " AND start_work_stop_work_locations.location_modified_time<='" + currentTime + "'" +
              " AND (start_work_time IS NOT NULL" +
              " AND (awl._id IS NULL OR awl.location_finalized = 'true')" +
              " AND (stop_work_time IS NULL OR" +
              " (stop_work_time IS NOT NULL AND (owl._id IS NULL OR owl.location_finalized = 'true'))))", null, null);

            List<StartWorkStopWorkLocation> startWorkList = null;
            if (c.getCount() > 0) {
                startWorkList = new ArrayList<StartWorkStopWorkLocation>(c.getCount());
            }
            // Both settings are read once, before the loop. A record is then skipped if its
            // sign-in or sign-out form id points to a form that getFormById cannot find. It is
            // also skipped if the sign-out form check is on, signOutActivitiyVisibility is true,
            // formOnSignInSignOut is 1 and the record is stopped without a sign-out form.
            boolean isSignOutRequired = settings.getBoolean("signOutActivitiyVisibility",false);
            int formOnSignInSignOut = settings.getInt("formOnSignInSignOut",0);
            while (c.moveToNext()) {
                StartWorkStopWorkLocation startWork = new StartWorkStopWorkLocation();
                startWork.readFromCursor(c);
                // Skip records whose forms are missing or whose required sign-out form is not filled yet
                if ((startWork.getSignInFormId() != null && formRepository.getFormById(startWork.getSignInFormId()) == null) ||
                  (AppUtils.isSignOutFormCheckEnabled() && isSignOutRequired && formOnSignInSignOut == 1 && startWork.getStopWorkTime() != null && startWork.getSignOutFormId() == null) ||
                  (startWork.getSignOutFormId() != null && formRepository.getFormById(startWork.getSignOutFormId()) == null)) {
                    continue;
                }
                startWorkList.add(startWork);
            }
            // Returns null when the query matched nothing, but an empty list when rows matched and
            // all of them were skipped.
            return startWorkList;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Uses the same readiness filter as getDirtyReadyRecords but without the form checks, so the
     * count can exceed the size of that list.
     */
    public int countDirtyReady(final String currentTime) {
        Cursor c = null;
        try {
            String assignmentWhereClause = "(start_work_stop_work_locations.dirty = 'true')" +
              " AND start_work_stop_work_locations.location_modified_time<='" + currentTime + "'" +
              " AND (start_work_time IS NOT NULL" +
              " AND (awl._id IS NULL OR awl.location_finalized = 'true')" +
              " AND (stop_work_time IS NULL OR" +
              " (stop_work_time IS NOT NULL AND (owl._id IS NULL OR owl.location_finalized = 'true'))))";
            c = this.queryWithLocationJoins(assignmentWhereClause, null, null);
            return c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs the location join against the read database for callers that have no database handle of
     * their own.
     */
    private Cursor queryWithLocationJoins(String where, final String[] assignmentSelectionArgs, final String orderBy) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = dbManager.getDatabase();
        return queryJoinedLocations(db, where, assignmentSelectionArgs, orderBy);
    }

    private boolean existsByRemoteId(final DatabaseWrapper db, Long startWorkRemoteId) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM start_work_stop_work_locations WHERE remote_id = " + startWorkRemoteId, null);
            c.moveToNext();
            long result = c.getLong(0);
            return result > 0 ? true : false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * currentTime is not used. The method returns true when the record with this local id has no
     * remote id yet or is dirty.
     */
    public boolean isPendingSync(String currentTime, Long autoShId) {
        Cursor c = null;
        try {
            String assignmentWhereClause = "(start_work_stop_work_locations.remote_id IS NULL OR start_work_stop_work_locations.dirty = 'true')" +
              " AND start_work_stop_work_locations._id = " + autoShId;
            c = this.queryWithLocationJoins(assignmentWhereClause, null, null);
            if(c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public boolean hasMediaPending(Context appContext, Long localId, boolean isSigninOrSignoutMandatory) {
        return checkMediaPending(appContext, localId, isSigninOrSignoutMandatory);
    }

    /**
     * Returns whether any record in the table has unsent media, because queryUnsyncedMedia ignores
     * localId; the context argument is also unused.
     */
    public boolean checkMediaPending(Context context, Long localId, boolean isSigninOrSignoutMandatory) {
        Cursor c = null;
        try {
            c = queryUnsyncedMedia(localId, isSigninOrSignoutMandatory);
            if (c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * AND binds tighter than OR, so the filter is awl.location_finalized IS NULL, or a finalized
     * start location together with a dirty stop location. Example: a record with no purpose-50
     * location row gets NULL from the left join and counts as ready.
     */
    public boolean isReadyToFinalize(final Long startWorkForId) {
        Cursor c = null;
        try {
            String sel = "(awl.location_finalized IS NULL " +
              " OR awl.location_finalized = 'true' " +
              " AND owl.dirty='true')" +
              " AND start_work_stop_work_locations._id = " + startWorkForId;
            c = this.queryWithLocationJoins(sel, null, null);
            if(c.getCount() > 0) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Returns true only when the record exists, has no start time and is dirty. COUNT always
     * returns one row, so the loop body always decides the result.
     */
    public boolean isStartDirty(Long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        int count = 0;
        DatabaseWrapper db = dbManager.getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) FROM start_work_stop_work_locations WHERE _id = " + id + " AND (start_work_time IS NULL AND dirty = 'true' )", null);
            while (c.moveToNext()) {
                count = c.getInt(0);
                if(count > 0) {
                   return true;
                } else {
                    return false;
                }
            }
        }finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Makes the same check as isStartDirty but for a missing stop time, so an open, dirty record
     * returns true.
     */
    public boolean isStopDirty(Long id) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        int count = 0;
        DatabaseWrapper db = dbManager.getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) FROM start_work_stop_work_locations WHERE _id = " + id + " AND (stop_work_time IS NULL AND dirty = 'true')", null);
            while (c.moveToNext()) {
                count = c.getInt(0);
                if(count > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Uses the caller's handle, so upsertStartWork checks existence on the same database it writes
     * to. A null id gives "_id = null" and returns false.
     */
    public boolean existsById(final DatabaseWrapper db, Long startWorkId) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM start_work_stop_work_locations WHERE _id = " + startWorkId, null);
            c.moveToNext();
            long result = c.getLong(0);
            return result > 0 ? true : false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Alias for getLatestStartWork.
     */
    public StartWorkStopWorkLocation getLatest() {
        return getLatestStartWork();
    }

    /**
     * Same as saveStartWork: the login flag is not set, and the second argument acts as the
     * modified-time guard.
     */
    public void save(StartWorkStopWorkLocation startWork, String assignmentWhereClause) {
        saveStartWork(startWork, assignmentWhereClause);
    }
}
