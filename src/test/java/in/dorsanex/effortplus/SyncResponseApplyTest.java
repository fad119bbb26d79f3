/*
 * Each test writes a small staging database at the path AppUtils.getDatabasePath gives, one table
 * with one json_data row, then runs SyncCounter.processSync, asserts that it returns true, and
 * reads the outcome through a DAO or straight from the app database via DatabaseManager. setUp
 * clears the singletons and both static sync handles, so each test opens a fresh app database and
 * no handle on an earlier file. Two tests apply the same staged row twice, checking that it is
 * updated in place rather than inserted again.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A sync response arrives as a database of staged tables (one JSON row each); applying it
 * replays those rows through SyncResponseDao into the app's own tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncResponseApplyTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Both handles on the sync database are static and would still point at an earlier file.
        DatabaseHelper.database = null;
        // DatabaseHolder's database field is private, so it is set to null by reflection.
        Field syncHandle = DatabaseHolder.class.getDeclaredField("database");
        syncHandle.setAccessible(true);
        syncHandle.set(null, null);
        // Opening the writable app database here creates its tables before any rows are staged or
        // applied.
        EffortDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Test
    public void aStagedWorkStatusHistoryIsSavedWhenTheResponseIsApplied() {
        File syncFile = new File(AppUtils.getDatabasePath(context));
        // mkdirs makes sure the directory exists before SQLite creates the file in it.
        syncFile.getParentFile().mkdirs();
        SQLiteDatabase sync = SQLiteDatabase.openOrCreateDatabase(syncFile, null);
        sync.execSQL("CREATE TABLE works_data_work_status_histories"
                + " (autoId INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT, processed INTEGER DEFAULT 0)");
        ContentValues row = new ContentValues();
        row.put("json_data", "{\"workStatusHistoryId\":501,\"workId\":9,\"workSpecId\":7,"
                + "\"workActionSpecId\":3,\"completed\":true}");
        sync.insert("works_data_work_status_histories", null, row);
        sync.close();

        // processSync is given a null second argument and must report success for the assertions
        // below to mean anything.
        assertTrue(new SyncCounter(context).processSync(context, null));

        // The staged row is found by its server id 501; workActionSpecId from the JSON lands in
        // actionSpecId.
        WorkStatusHistoryDto saved = WorkStatusHistoryDao.getInstance(context).findByRemoteId(501);
        assertNotNull(saved);
        assertEquals(Long.valueOf(7), saved.getWorkSpecId());
        assertEquals(Long.valueOf(3), saved.getActionSpecId());
    }

    @Test
    public void aJobThatTheServerChangesAgainIsUpdatedNotAddedTwice() throws Exception {
        // Two passes stage jobId 601 with different titles, so the second acts as a server change
        // to a job the device already has.
        for (String title : new String[]{"Visit", "Visit again"}) {
            File syncFile = new File(AppUtils.getDatabasePath(context));
            syncFile.getParentFile().mkdirs();
            // Deleting the file makes each pass start from a fresh file, where CREATE TABLE can
            // run again.
            syncFile.delete();
            SQLiteDatabase sync = SQLiteDatabase.openOrCreateDatabase(syncFile, null);
            sync.execSQL("CREATE TABLE jobs_data_jobs (autoId INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT, processed INTEGER DEFAULT 0)");
            ContentValues row = new ContentValues();
            row.put("json_data", "{\"jobId\":601,\"title\":\"" + title + "\",\"deleted\":false}");
            sync.insert("jobs_data_jobs", null, row);
            sync.close();
            assertTrue(new SyncCounter(context).processSync(context, null));
            Thread.sleep(1000); // the device's copy is older than the next sync
        }
        // One row for remote_id 601, holding the second title, means the second apply updated the
        // job in place.
        try (Cursor jobs = DatabaseManager.getInstance(context).getDatabase().rawQuery("SELECT title FROM jobs WHERE remote_id = 601", null)) {
            assertEquals(1, jobs.getCount());
            jobs.moveToFirst();
            assertEquals("Visit again", jobs.getString(0));
        }
    }

    @Test
    public void aCheckInThatWasNotMadeOnThisDeviceIsSavedWhenTheResponseIsApplied() {
        // The staged check-in carries only a server id and a time.
        stage("check_in_check_out_locations", "{\"id\":801,\"checkInLocationTime\":\"2026-12-01 09:30:00\"}");

        assertTrue(new SyncCounter(context).processSync(context, null));

        assertNotNull(CheckInLocationDao.getInstance(context).getByRemoteId(801));
    }

    @Test
    public void aFormSentWithoutItsDraftFlagIsSavedWhenTheResponseIsApplied() {
        // The JSON has no draft key at all.
        stage("forms_data_added", "{\"formId\":9101,\"formSpecId\":502,\"filledBy\":1003,\"deleted\":false}");

        assertTrue(new SyncCounter(context).processSync(context, null));

        assertNotNull(FormRepository.getInstance(context).getFormByRemoteId(9101));
    }

    @Test
    public void aSpecialWorkingDayWithHoursButNoDateIsSavedWhenTheResponseIsApplied() {
        // The day has nested workingHours but no date key.
        stage("special_working_days", "{\"id\":71,\"title\":\"Audit\",\"workingHours\":[{\"id\":72,\"title\":\"Morning\",\"startTime\":\"09:00:00\"}]}");

        assertTrue(new SyncCounter(context).processSync(context, null));

        try (Cursor days = DatabaseManager.getInstance(context).getDatabase().rawQuery("SELECT title FROM special_working_days", null)) {
            assertEquals(1, days.getCount());
        }
    }

    @Test
    public void anAttachedFormThatTheServerSendsAgainIsUpdatedNotAddedTwice() {
        // Each pass deletes the sync file first, because stage creates its table unconditionally.
        for (int sync = 0; sync < 2; sync++) {
            new File(AppUtils.getDatabasePath(context)).delete();
            stage("works_data_work_attachments_form_mappings", "{\"workFormMapId\":701,\"workId\":8001,\"formId\":9001}");
            assertTrue(new SyncCounter(context).processSync(context, null));
        }
        // One mapping for remote_id 701 after two applies means the second apply found the first
        // row.
        try (Cursor mappings = DatabaseManager.getInstance(context).getDatabase()
                .rawQuery("SELECT _id FROM work_attachments_form_mappings WHERE remote_id = 701", null)) {
            assertEquals(1, mappings.getCount());
        }
    }

    /**
     * Creates the staging table with an autoincrementing autoId and processed defaulting to 0,
     * inserts one row and closes the file so processSync opens it itself; it throws if the table
     * already exists in the file.
     */
    private void stage(String table, String json) {
        File syncFile = new File(AppUtils.getDatabasePath(context));
        syncFile.getParentFile().mkdirs();
        SQLiteDatabase sync = SQLiteDatabase.openOrCreateDatabase(syncFile, null);
        sync.execSQL("CREATE TABLE " + table + " (autoId INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT, processed INTEGER DEFAULT 0)");
        ContentValues row = new ContentValues();
        row.put("json_data", json);
        sync.insert(table, null, row);
        sync.close();
    }
}
