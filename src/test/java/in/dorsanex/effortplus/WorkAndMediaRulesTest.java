/*
 * Runs the app's work-closing, form-prefill, media-upload and location rules under Robolectric
 * against the app's own SQLite schema. Each test seeds rows straight into the writable database,
 * then calls the Utils, service and model methods that read them. Broadcasts are caught by local
 * receivers whose lists fill only when the main looper runs, so tests idle the looper before
 * counting them. Static state such as the service's enabled flag and the settings store is shared
 * with the app code under test.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that closing a work, filling a form from a job, uploading form media and capturing a
 * location rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkAndMediaRulesTest {

    /**
     * The Robolectric application, passed as the Context to every DAO, service and Utils call
     * below.
     */
    private Application context;
    /**
     * Writable database of the app's helper; tests insert rows and run UPDATEs here directly,
     * beneath the methods that read the same tables.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Opening the writable database runs the helper's schema creation, which every insert in
        // these tests depends on.
        db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Traced: row qty 12 exceeds 10, and "Done" matches "done" despite the case, so the AND holds.
     * Once row 2 drops to 4, neither 3 nor 4 exceeds 10 and it fails.
     */
    @Test
    public void endConditionsOfTheActionCloseTheWork() {
        // Action 5 ends the work when its form's status is "done" AND some row of the section
        // field qty is above 10.
        insert(db, "work_action_spec_end_conditions", "_id", 1, "work_action_spec_id", 5, "target_field_expression", "status",
                "value", "done", "field_data_type", 1, "condition", 1, "conjunction", 1, "is_section_field", 0);
        insert(db, "work_action_spec_end_conditions", "_id", 2, "work_action_spec_id", 5, "target_field_expression", "qty",
                "value", "10", "field_data_type", 2, "condition", 11, "conjunction", 1, "is_section_field", 1);
        insert(db, "fields", "_id", 1, "local_form_id", 9, "field_spec_unique_id", "status", "remote_value", "Done");
        insert(db, "section_fields", "_id", 1, "local_form_id", 9, "field_spec_unique_id", "qty", "remote_value", "3");
        insert(db, "section_fields", "_id", 2, "local_form_id", 9, "field_spec_unique_id", "qty", "remote_value", "12");
        DatabaseWrapper wrapper = DatabaseManager.getInstance(context).getDatabase();

        assertTrue(Utils.isEndConditionMet(wrapper, context, 5L, 9L));
        db.execSQL("UPDATE section_fields SET remote_value = '4' WHERE _id = 2");
        assertFalse(Utils.isEndConditionMet(wrapper, context, 5L, 9L));
        // Joined by OR, the status alone is enough.
        db.execSQL("UPDATE work_action_spec_end_conditions SET conjunction = 0");
        // Both condition rows now carry conjunction 0, so status "Done" passes on its own while
        // qty stays at 3 and 4.
        assertTrue(Utils.isEndConditionMet(wrapper, context, 5L, 9L));
        // An action without end conditions, or without a form, never ends the work by them.
        assertFalse(Utils.isEndConditionMet(wrapper, context, 6L, 9L));
        // A null form id is accepted and answers false instead of throwing.
        assertFalse(Utils.isEndConditionMet(wrapper, context, 5L, null));
    }

    @Test
    public void onlyFilesThatAreThereAreFinalizedForUpload() throws Exception {
        // The photo gets 3 bytes to match its file_size. gone.jpg is only named and never created,
        // so row 2 points at a missing file.
        File photo = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        insert(db, "forms", "_id", 4, "temporary", "false");
        insert(db, "form_files", "_id", 1, "local_form_id", 4, "local_media_path", photo.getPath(), "file_size", 3);
        insert(db, "form_files", "_id", 2, "local_form_id", 4, "local_media_path", new File(context.getFilesDir(), "gone.jpg").getPath(), "file_size", 3);
        BackgroundFileEditService service = Robolectric.buildService(BackgroundFileEditService.class).create().get();
        // The receiver is registered before the service runs, so it catches the single broadcast
        // that follows finalizing row 1.
        List<Intent> finalizedBroadcasts = listen("in.dorsanex.effortplus.FILE_EDIT_FINALIZED");

        // With the service stopped (a sync interrupted) nothing is finalized.
        BackgroundFileEditService.enabled = false;
        // enabled is a static field of the service class; it is turned back on below and stays
        // true once this test ends.
        service.onHandleWork(new Intent());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "form_files", "file_edit_finalized = 'true'"));

        BackgroundFileEditService.enabled = true;
        service.onHandleWork(new Intent());
        // LocalBroadcastManager delivers on the main looper, so the broadcast list stays empty
        // until the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("true", DatabaseUtils.stringForQuery(db, "SELECT file_edit_finalized FROM form_files WHERE _id = 1", null));
        // Row 2's file does not exist, so it is not marked finalized and sends no broadcast, which
        // leaves the count at one.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "form_files", "_id = 2 AND file_edit_finalized = 'true'"));
        assertEquals(1, finalizedBroadcasts.size());
        // ... and the upload of what was finalized is started.
        boolean transferQueued = false;
        // The upload counts as started if any pending job has BackgroundFileTransferService as its
        // service class.
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            transferQueued |= job.getService().getClassName().equals(BackgroundFileTransferService.class.getName());
        }
        assertTrue(transferQueued);
    }

    @Test
    public void theFixOfTheConfiguredProviderIsFlagged() {
        SettingsStore settings = SettingsStore.getInstance(context);
        // locationProvider: 1 GPS, 2 network, 3 fused, 4 fused with GPS fallback, 5 GPS and network
        String[] flaggedFor = {"", "gps", "network", "fused", "fused", "gps network"};
        // Providers 1 to 5 are each checked against all three kinds. flaggedFor[0] is padding, so
        // the array can be indexed by the provider value.
        for (int provider = 1; provider <= 5; provider++) {
            settings.setSetting("locationProvider", String.valueOf(provider));
            for (String fix : new String[]{"gps", "network", "fused"}) {
                // A kind is expected to be flagged when its name is a substring of the provider's
                // entry. For example, provider 5 flags gps and network but not fused, and provider
                // 4 flags only fused. The message names the failing pair.
                assertEquals(provider + " " + fix, flaggedFor[provider].contains(fix), Utils.getProviderFlag(settings, fix));
            }
        }
    }

    @Test
    public void theLocationCaptureTimesOutUnlessCalledOff() {
        List<Intent> timeouts = listen("in.dorsanex.effortplus.LOCATION_TIMED_OUT");
        // Arms the timeout 180000 ms ahead on the Robolectric clock, which the looper idles below
        // move forward.
        Utils.scheduleLocationTimeout(context, 180000L);
        ShadowLooper.idleMainLooper(179000, TimeUnit.MILLISECONDS);
        assertEquals(0, timeouts.size());
        // The extra 1000 ms takes the clock to exactly 180000 ms, when the single broadcast fires.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, timeouts.size());

        Utils.scheduleLocationTimeout(context, 180000L);
        // Cancelling by the same action string with request code 0 removes the newly armed alarm.
        // Even 200000 ms later, the count stays at the one from the first run.
        Utils.cancelAlarm("in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0, context);
        ShadowLooper.idleMainLooper(200000, TimeUnit.MILLISECONDS);
        assertEquals(1, timeouts.size());
    }

    @Test
    public void aFieldTakesTheJobsValueInItsOwnForm() throws Exception {
        // Customer 1, Alpha, is what the customer field reads as its id and the text field as its
        // name.
        insert(db, "customers", "_id", 1, "name", "Alpha", "deleted", "false");
        Job job = new Job();
        job.setTitle("Repair");
        job.setLocalCustomerId(1L);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        job.setStartTime(start.getTime());
        // Every method of this proxy answers with the application context, so the prefill can
        // reach a Context through the form.
        FormController form = (FormController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FormController.class}, (proxy, method, args) -> context);

        // A date field takes the day, a time field the time, a customer field the customer and a
        // text field its name; a field of the job type's own has no value in the job.
        assertEquals("2024-03-05", Utils.getPrefillValue(form, 3, job, mapping(Utils.JOB_FIELD_START_TIME), "due"));
        // The second argument is the field type: 11 renders the start as hour and minute. Type 7
        // gives the customer id as text, and type 1 resolves that id to the name Alpha.
        assertEquals("14:30", Utils.getPrefillValue(form, 11, job, mapping(Utils.JOB_FIELD_START_TIME), "at"));
        assertEquals("1", Utils.getPrefillValue(form, 7, job, mapping(Utils.JOB_FIELD_CUSTOMER_ID), "customer"));
        assertEquals("Alpha", Utils.getPrefillValue(form, 1, job, mapping(Utils.JOB_FIELD_CUSTOMER_ID), "name"));
        assertEquals("Repair", Utils.getPrefillValue(form, 1, job, mapping(1), "title"));
        // One past LAST_STANDARD_JOB_FIELD_ID is the first id outside the standard job fields, and
        // it yields null.
        assertNull(Utils.getPrefillValue(form, 1, job, mapping(Utils.LAST_STANDARD_JOB_FIELD_ID + 1), "extra"));
    }

    @Test
    public void aHiddenFieldThatFillsAWorkGoesUpAsAnUpdateTheServerMayNotIgnore() throws Exception {
        // Spec 11 is hidden (visible 0), and its unique id f-rate is listed among the form-to-work
        // auto-fill mappings. Both are seeded before toJson reads them.
        insert(db, "field_specs", "_id", 11, "form_spec_id", 3, "unique_id", "f-rate", "type", 1, "visible", 0,
                "computed", "false", "default_field", "false");
        insert(db, "form_to_work_auto_fill_field_mapping_specs", "_id", 1, "form_field_spec_unique_id", "f-rate");
        FormField field = new FormField();
        field.setLocalFormId(21L);
        field.setFieldSpecId(11L);
        field.setFieldSpecUniqueId("f-rate");
        field.setRemoteValue("5");

        // The flag is read as a number, and 0 is expected for a hidden field that fills a work.
        assertEquals(0, field.toJson(context, false).getInt("canIgnoreUpdate"));
    }

    /**
     * Builds a mapping from JSON that carries only jobFieldId, the one key the prefill test
     * varies.
     */
    private JobFormAutoFillFieldMapping mapping(int jobFieldId) throws Exception {
        return JobFormAutoFillFieldMapping.fromJson(new JSONObject().put("jobFieldId", jobFieldId), context);
    }

    /**
     * The receiver is never unregistered, so the returned list keeps growing with each broadcast
     * of this action, filled only when the main looper runs.
     */
    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
