/*
 * Runs whole app flows under Robolectric against a local HTTP server from stubserver.Server. The
 * server is loaded from stubs/server/seed.json and listens on the port named in the app's
 * server_base_url. Each test signs in through the login screen or signedIn, drives screens,
 * receivers and services, and then checks both the server's Store and the app's SQLite tables
 * through count. Syncs run as WorkManager work under SyncService.TAG, with HostJobs as the job
 * shadow. sync starts one and awaitSync polls until every work under that tag has finished.
 * Screens that hold sending back are paused and stopped before a sync.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.dorsanex.efforttracker.AIDLTrackerService;
import com.dorsanex.efforttracker.IAIDLTrackerService;
import com.google.android.gms.location.LocationResult;

import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Server;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the server stand-in (stubs/server) on server_base_url: the login screen signs
 * the employee in through SyncService, and a sync brings the server's specs, customers and the
 * other tables down and takes a form, a leave, a customer and a check-in made on the device up,
 * and tracked fixes go up as tracks and stay in the travel history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobs.class)
public class ServerRoundTripTest {

    private Context context;
    private SettingsStore settings;
    /**
     * The server is started fresh in setUp and stopped in tearDown, so each test sees the seed as
     * loaded plus only its own changes.
     */
    private Server server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostJobs.startProcess(RuntimeEnvironment.getApplication());
        Singletons.reset();
        // The port is taken from the app's own server_base_url, so the app's requests reach this
        // server with no other setting.
        server = Server.start(Store.load(Paths.get("stubs/server/seed.json")),
                Uri.parse(context.getString(R.string.server_base_url)).getPort());
        settings = SettingsStore.getInstance(context);
        // signedIn binds account 1001 to device-A. A sync from a device whose code differs from
        // the bound one is expected to get no download, as the MPIN test checks.
        settings.setSetting("code", "device-A");
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped after every test, including the one that stops it itself, so the
        // next test can listen on the same port.
        server.stop();
        HostJobs.endProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theLoginScreenIsRefusedAWrongPasswordAndProvisionsTheEmployeeWithTheRightOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A wrong password must leave employeeId empty and must not bind any device code to
        // account 1001 on the server.
        signIn(login, "asha.rao@example.com", "not-her-password");
        assertEquals("Incorrect email ID or Password", ((TextView) login.findViewById(R.id.errorTextView)).getText().toString());
        assertTrue(settings.getStringOr("employeeId", "").isEmpty());
        assertNull(server.store().findAccount("empId", 1001).get("deviceCode"));

        // The right password must store the employee id, name and the server's token, and bind the
        // device code set in setUp.
        signIn(login, "asha.rao@example.com", "asha-pass");
        assertEquals("1001", settings.getString("employeeId"));
        assertEquals("Asha", settings.getString("employeeName"));
        assertEquals("device-A", server.store().findAccount("empId", 1001).get("deviceCode"));
        assertEquals(server.store().findAccount("empId", 1001).get("effortToken"), settings.getString("effortToken"));
        // the login screen opens provisioning as soon as the employee is signed in (loginInitSuccess)
        Intent provision = null;
        // Every started activity is drained, and the last one carrying isProvisionDone is kept,
        // since other activities may have been started around it.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            provision = next.hasExtra("isProvisionDone") ? next : provision;
        }
        assertEquals(ProvisionActivity.class.getName(), provision.getComponent().getClassName());
    }

    @Test
    public void aSignInOnADeviceWithNoCodeYetBindsTheCodeItMakes() throws Exception {
        // An empty code makes the sign-in create one. The assertion compares the code the app
        // stored with the one the server bound.
        settings.setSetting("code", "");
        // as Android 10 and later answer an app that asks for the device id
        shadowOf(context.getSystemService(android.telephony.TelephonyManager.class)).setReadPhoneStatePermission(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "asha.rao@example.com", "asha-pass");
        assertEquals("1001", settings.getString("employeeId"));
        assertEquals(settings.getString("code"), server.store().findAccount("empId", 1001).get("deviceCode"));
    }

    @Test
    public void aSyncBringsSpecsAndCustomersDownTakesAFormUpAndBringsServerChanges() throws Exception {
        signedIn();

        sync();
        assertEquals("Visit Report", FormSpecDao.getInstance(context).getFormSpecById(501).getTitle());
        assertEquals("Sunrise Traders", CustomerRepository.getInstance(context).getCustomerByRemoteId(7001).getName());
        // a synced work keeps its synced form, whose values its screen shows to view and to edit
        long workId = count("SELECT _id FROM works WHERE remote_id = 8001");
        ActivityController<WorkActivity> work = Robolectric.buildActivity(WorkActivity.class, new Intent(context, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L)).setup();
        assertShows(work.get(), "Water purifier");
        assertShows(work.get(), "Water purifier details"); // the form field that the seed marks as the work's name
        work.pause().stop(); // the work screen holds the sync back while it shows
        ActivityController<WorkActivity> edit = Robolectric.buildActivity(WorkActivity.class, new Intent(context, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L).putExtra("editMode", true)).setup();
        assertShows(edit.get(), "Water purifier"); // its form, editable
        edit.pause().stop();

        // an order filled on its screen
        assertTrue(orderSaved(R.id.formSaveButton).isFinishing());

        // The server row is copied into a new map, changed and put back, so the next sync meets
        // customer 7002 changed on the server side.
        Map<String, Object> changed = new LinkedHashMap<>(server.store().find("customers", 7002));
        changed.put("customerName", "Lakeview Superstores");
        server.store().put("customers", changed);
        Map<String, Object> changedWork = new LinkedHashMap<>(server.store().find("works", 8002));
        changedWork.put("priority", 7);
        server.store().put("works", changedWork);
        Map<String, Object> changedSpec = new LinkedHashMap<>(server.store().find("forms/specs/formSpecs", 502));
        changedSpec.put("formTitle", "Sales order");
        // modifiedTime is moved forward so that spec 502 counts as changed when the next download
        // compares times.
        changedSpec.put("modifiedTime", "2026-12-30T09:00:00Z");
        server.store().put("forms/specs/formSpecs", changedSpec);
        Map<String, Object> changedIcon = new LinkedHashMap<>(server.store().find("homeScreenIcons", 1));
        changedIcon.put("itemLabel", "Clients");
        server.store().put("homeScreenIcons", changedIcon);

        // the form screen left the shared database handle on a .sqlite file of its scan
        new SyncAlarmReceiver().onReceive(context, new Intent(context, SyncAlarmReceiver.class)); // the periodic sync
        // The alarm receiver queues the sync itself, so only the wait is needed here. Calling
        // sync() would start a second one.
        awaitSync();
        List<Store.Row> forms = server.store().rows("forms");
        // Rows without a clientFormId are dropped, so the expected count of one covers only forms
        // sent up from the device.
        forms.removeIf(row -> row.json.get("clientFormId") == null);
        assertEquals(1, forms.size());
        Map<String, Object> uploaded = forms.get(0).json;
        assertEquals(502L, uploaded.get("formSpecId"));
        assertEquals(1001L, uploaded.get("filledBy"));
        // The server's formId must be stored back as the remote id of the local form named by
        // clientFormId, which links the upload to its local row.
        assertEquals(uploaded.get("formId"),
                FormRepository.getInstance(context).getForm(((Number) uploaded.get("clientFormId")).longValue()).getRemoteId());
        StringBuilder values = new StringBuilder();
        // The uploaded form's field values are joined with spaces, so the product and the quantity
        // 250 typed by orderSaved appear as one run of text in that order.
        for (Store.Row field : server.store().rows("form_fields")) {
            if (uploaded.get("formId").equals(field.json.get("formId"))) {
                values.append(field.json.get("fieldValue")).append(' ');
            }
        }
        assertTrue(values.toString(), values.toString().contains("Bolt M8 x 40 250"));
        assertEquals("Lakeview Superstores", CustomerRepository.getInstance(context).getCustomerByRemoteId(7002).getName());
        // The server's priority 7 must land in un_assigned_work_priority_order of the local work
        // 8002.
        assertEquals(7, count("SELECT un_assigned_work_priority_order FROM works WHERE remote_id = 8002"));
        // the changed form comes down visible, with its page
        assertEquals(1, count("SELECT count(*) FROM form_specs WHERE _id = 502 AND title = 'Sales order' AND visible = 'true'"));
        assertEquals(1, count("SELECT count(*) FROM page_specs WHERE form_spec_id = 502"));
        // one icon changed on the server leaves the others on home
        assertEquals(server.store().rows("homeScreenIcons").size(), count("SELECT count(*) FROM home_screen_icons"));
        assertEquals(1, count("SELECT count(*) FROM home_screen_icons WHERE item_label = 'Clients'"));
    }

    @Test
    public void aVisitReportWithACustomerAChoiceADateAndAScannedSheetGoesUpWithItsFile() throws Exception {
        signedIn();
        sync();
        // The provider's permissions are granted and external storage is mounted before the form
        // opens, so the document field can write and read the scanned file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.requiredPermissions);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.buildNewFormIntent(context, 501L)).setup().get();
        FormScreensTest.idle();
        // the customer picker (type 7) opens the customers list, which answers with the one picked
        button(form, "Pick a customer").performClick();
        Intent customers = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), customers.getComponent().getClassName());
        // The customers list is never run. Its answer is given by hand as the local id of server
        // customer 7001, which the upload must turn back into 7001 for field 5011.
        shadowOf(form).receiveResult(customers, Activity.RESULT_OK, new Intent().putExtra("localCustomerId",
                (long) count("SELECT _id FROM customers WHERE remote_id = 7001")));
        // the choice list (type 6)
        button(form, context.getString(R.string.pick_values)).performClick();
        android.app.AlertDialog choices = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Items 0 and 1 are ticked before OK. The upload must send their remote ids joined by a
        // comma as field 5014.
        shadowOf(choices.getListView()).performItemClick(0);
        shadowOf(choices.getListView()).performItemClick(1);
        choices.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the date (type 3)
        button(form, "Pick a date").performClick();
        FormScreensTest.idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so month index 11 must be uploaded as month 12 in
        // field 5012.
        date.updateDate(2026, 11, 3);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the document (type 33): CAPTURE opens the scanner, which answers with the PDF it wrote
        button(form, "CAPTURE").performClick();
        Intent scanner = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(com.scanlibrary.ScanActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner is not run. The test writes PDF bytes to the path the form asked for and
        // returns that path as the scan result.
        String pdf = scanner.getStringExtra("DESTINATION_FILE_PATH");
        java.nio.file.Files.write(Paths.get(pdf), "%PDF-1.4 visit sheet".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        shadowOf(form).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("scannedResult", pdf));
        FormScreensTest.save(form, R.id.formSaveButton);
        // The save starts a location capture. Answering it with an empty LocationRecord lets the
        // save finish without any real fix.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        FormScreensTest.idle();
        assertTrue(form.isFinishing());

        Robolectric.buildActivity(HomeActivity.class).setup(); // back to home, which starts the file transfers
        AppUtils.startSync(context, "HomeActivitySyncOption"); // home's Sync
        awaitSync();
        // The report is opened while the file upload is queued, and runQueuedWork then runs that
        // upload with a form screen showing.
        Activity report = viewReport(); // the file goes up while a form screen is open
        HostJobs.runQueuedWork();
        report.onBackPressed(); // closed, it lets the sync send the form again
        while (!AppUtils.startSync(context, "HomeActivitySyncOption")) {
            awaitSync(); // the upload's own sync, held while the report was open, ends first
        }
        awaitSync();
        // Shown after both syncs, the VIEW text is expected once the report reopens.
        assertShows(viewReport(), "VIEW");
        StringBuilder up = new StringBuilder();
        for (Store.Row row : server.store().rows("form_fields")) {
            up.append(row.json.get("fieldSpecId")).append('=').append(row.json.get("fieldValue")).append(' ');
        }
        assertTrue(up.toString(), up.toString().contains("5011=7001 ") && up.toString().contains("5012=2026-12-03")
                && up.toString().contains("5014=90141,90142"));
        boolean sheet = false;
        // Media ids run from 1 up to the store's next id. Any one holding exactly the written
        // bytes proves the file went up, and ISO-8859-1 maps each byte to one char, so the
        // comparison is byte for byte.
        for (long id = 1, last = server.store().nextId(); id < last; id++) {
            sheet |= server.store().media(id) != null && new String(server.store().media(id).bytes, java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF-1.4 visit sheet");
        }
        assertTrue(up.toString(), sheet);
        // media_commited true on the local visit report shows the app recorded its file upload as
        // done.
        assertEquals(1, count("SELECT count(*) FROM forms WHERE form_spec_id = 501 AND media_commited = 'true'"));
    }

    @Test
    public void aCustomEntityIsSavedWithTheCustomerPickedOnItsForm() throws Exception {
        signedIn();
        sync();
        Activity site = Robolectric.buildActivity(CustomEntityActivity.class, new Intent(context, CustomEntityActivity.class)
                .putExtra(CustomEntityActivity.EXTRA_SPEC_ID, 901L)).setup().get();
        FormScreensTest.idle();
        button(site, "Pick a customer").performClick(); // the visit report's customer (type 7), drawn by FormFragment
        shadowOf(site).receiveResult(shadowOf(site).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("localCustomerId", (long) count("SELECT _id FROM customers WHERE remote_id = 7001")));
        button(site, "Pick date").performClick();
        FormScreensTest.idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // OK is pressed without changing the date, so the dialog's first date is kept. That date
        // is read back from the fields table below instead of being predicted.
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        FormScreensTest.idle();
        shadowOf(site).clickMenuItem(2); // Save
        FormScreensTest.idle();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), site.isFinishing());
        // local_value of field 5011 must hold the local id of customer 7001, so both counts return
        // the same id.
        assertEquals(count("SELECT _id FROM customers WHERE remote_id = 7001"), count("SELECT local_value FROM fields WHERE field_spec_id = 5011"));
        // the Sites list finds it by its customer's name
        Activity sites = Robolectric.buildActivity(CustomEntitiesActivity.class, new Intent().putExtra("customEntitySpecId", 901L)).setup().get();
        // onCreateOptionsMenu fills a fresh RoboMenu so that item 0's search view can be reached
        // and given the query.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(sites);
        sites.onCreateOptionsMenu(menu);
        ((androidx.appcompat.widget.SearchView) menu.getItem(0).getActionView()).setQuery("Sunrise", true);
        assertEquals(1, sites.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        // and shows it with the date as picked
        Activity shown = Robolectric.buildActivity(CustomEntityActivity.class, new Intent().putExtra("_id", 1L)).setup().get();
        FormScreensTest.idle();
        // The shown date is read from remote_value, so the test does not depend on the format the
        // screen uses to show it.
        try (Cursor picked = DatabaseManager.getInstance(context).getDatabase().rawQuery("SELECT remote_value FROM fields WHERE field_spec_id = 5012", null)) {
            picked.moveToFirst();
            assertShows(shown, picked.getString(0));
        }
    }

    @Test
    public void aSavedOrderIsListedByItsTitleAndTheIdentifierTheServerGivesAndOpensToEdit() throws Exception {
        signedIn();
        sync();
        orderSaved(R.id.formSaveButton);
        Thread.sleep(1000); // the form goes up, and comes back with the server's identifier on the next sync
        sync();
        sync();
        AdvancedFormsActivity forms = Robolectric.buildActivity(AdvancedFormsActivity.class,
                AdvancedFormsActivity.newIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L)).setup().get();
        assertShows(forms, "Bolt M8 x 40");
        assertShows(forms, "Order");
        // The recycler is searched for under the view pager so the list of the shown tab is found.
        RecyclerView rows = forms.findViewById(R.id.viewpager).findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        // The tap only starts an activity. The test builds that activity from the captured intent
        // to check what it shows.
        Activity opened = Robolectric.buildActivity(AdvancedFormActivity.class, shadowOf(forms).getNextStartedActivity()).setup().get();
        FormScreensTest.idle();
        assertShows(opened, "Bolt M8 x 40");
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(opened);
        opened.onCreateOptionsMenu(menu);
        // A visible edit item shows that the synced order opens as editable.
        assertTrue(menu.findItem(R.id.editForm).isVisible());
    }

    @Test
    public void aCustomerAddedAndOneEditedOnTheirScreenKeepTheirFormThroughASync() throws Exception {
        signedIn();
        sync();
        // With localCustomerId 0, only create is run. The screen starts the customer summary on
        // create, and the test fills that summary screen, built from the started intent.
        Activity start = Robolectric.buildActivity(CustomerActivity.class, new Intent(context, CustomerActivity.class)
                .putExtra("localCustomerId", 0L)).create().get();
        Activity add = Robolectric.buildActivity(CustomerSummaryActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FormScreensTest.idle();
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Green Leaf Mart");
        savedWithOutletType(add, "Kirana");
        long lake = count("SELECT _id FROM customers WHERE remote_id = 7002");
        Activity view = Robolectric.buildActivity(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", lake)).setup().get();
        shadowOf(view).clickMenuItem(1); // Edit
        savedWithOutletType(Robolectric.buildActivity(CustomerSummaryActivity.class, shadowOf(view).getNextStartedActivity()).setup().get(), "Supermarket");
        Thread.sleep(1100); // what changed goes up when it changed before the sync's second
        sync();
        long green = count("SELECT _id FROM customers WHERE name = 'Green Leaf Mart'");
        // Each pair holds a local customer id and the outlet type typed for it: the new customer
        // with Kirana, and customer 7002 with Supermarket.
        for (Object[] customer : new Object[][]{{green, "Kirana"}, {lake, "Supermarket"}}) {
            // the server has the customer with its form's id, and the form with the value typed
            Object formId = server.store().find("customers", count("SELECT remote_id FROM customers WHERE _id = " + customer[0])).get("formId");
            // The server customer is found through the remote id the sync stored locally. Its
            // formId must own a form_fields row with the typed value.
            assertTrue(server.store().rows("form_fields").stream().anyMatch(field -> String.valueOf(formId).equals(String.valueOf(field.json.get("formId")))
                    && customer[1].equals(field.json.get("fieldValue"))));
            // the customer keeps its form through the sync, and shows it when opened again
            assertEquals(String.valueOf(formId), String.valueOf(count("SELECT f.remote_id FROM customers c JOIN forms f ON f._id = c.local_form_id WHERE c._id = " + customer[0])));
            // Both sides are compared as strings, since count returns an int and the store may
            // hold another number type. The local form joined through local_form_id must carry
            // that same server formId.
            assertShows(Robolectric.buildActivity(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", (long) customer[0])).setup().get(),
                    (String) customer[1]);
        }
    }

    /** The customer screen's form given an Outlet type, and the customer saved from the menu. */
    private static void savedWithOutletType(Activity screen, String value) {
        FormScreensTest.idle();
        // The customer form sits in the fragment tagged formEdit, and its Outlet type box is found
        // by its hint.
        EditText box = hinted(((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("formEdit").getView(), "Outlet type");
        box.setText(value);
        // Calling the focus-change listener with false acts as leaving the box, which setText
        // alone does not do.
        box.getOnFocusChangeListener().onFocusChange(box, false);
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        FormScreensTest.idle();
    }

    /** The text box whose hint begins with the label. */
    private static EditText hinted(View view, String label) {
        // String.valueOf turns a missing hint into "null", so a layout with no hint does not match
        // a label such as "Outlet type" and the search goes on.
        if (view instanceof com.google.android.material.textfield.TextInputLayout
                && String.valueOf(((com.google.android.material.textfield.TextInputLayout) view).getHint()).startsWith(label)) {
            return ((com.google.android.material.textfield.TextInputLayout) view).getEditText();
        }
        // The search is depth first, so the first matching layout in child order wins. Null comes
        // back when none matches, and the callers then fail on setText.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = hinted(((android.view.ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aDraftOrderUnderTheSeedsWorkFlowIsCompletedAndSaved() throws Exception {
        signedIn();
        sync();
        Activity order = newOrder();
        FormScreensTest.type(order, "Product", "Bolt M8 x 40");
        // The order is saved as a draft with only the product filled, so a draft row exists for
        // the edit screen below to reopen.
        FormScreensTest.save(order, R.id.formSaveDraftButton);
        Activity draft = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.createIntent(context,
                count("SELECT _id FROM forms WHERE draft = 'true'"), FormController.ViewMode.EDIT)).setup().get();
        FormScreensTest.idle();
        FormScreensTest.type(draft, "Quantity", "4");
        savedAt(draft, R.id.formSaveButton); // the form's spec has a work flow: the save asks whether a follow-up can be made
        // After the full save, no form row may still be marked as a draft.
        assertEquals(0, count("SELECT count(*) FROM forms WHERE draft = 'true'"));
    }

    @Test
    public void aFormDiscardedThroughItsSaveDialogLetsTheNextSyncSend() throws Exception {
        signedIn();
        sync();
        Activity form = newOrder();
        assertFalse(SyncService.sendEnabled); // held back while the form is open
        FormScreensTest.save(form, R.id.formDiscardButton);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        FormScreensTest.idle();
        assertTrue(form.isFinishing());
        assertTrue(SyncService.sendEnabled);
    }

    @Test
    public void aSyncAppliesEveryTableOfTheSeedAndTakesLeavesCustomersAndCheckInsUpUntilTheyAreSynced() throws Exception {
        signedIn();
        sync();
        // The seed's settings arrive with the first sync, including MPIN 1234, which the MPIN
        // tests use as the current one.
        assertEquals("1234", settings.getString("mPin"));
        assertEquals("April", settings.getString("yearStarts"));
        // Each listed table must hold at least two rows. A table the sync skips, or fills with
        // only one row, fails with its name as the message.
        for (String table : new String[]{"home_screen_icons", "holidays", "leave_types", "route_plans", "assigned_routes", "day_planners",
                "named_locations", "works", "job_types", "messages", "articles", "tools_notification_logs", "form_spec_visibilty_in_forms",
                "tags", "customer_tags", "territories", "chat_groups", "chat_group_employee_mapping", "work_flow_specs", "entity_field_specs",
                "working_hours"}) {
            assertTrue(table, count("SELECT count(*) FROM " + table) >= 2);
        }
        assertEquals("1001,1002,1004", settings.getString("employeeUnderId"));
        assertEquals("3401,3402", settings.getString("mappedChatGroupIds"));
        // the remarks reminder of the synced work 8002's follow-up field
        boolean reminded = false;
        // The scheduled alarms are scanned for one whose saved intent targets
        // RemarksRemindersReceiver with the local id of work 8002.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            reminded |= RemarksRemindersReceiver.class.getName().equals(saved.getComponent().getClassName())
                    && saved.getLongExtra("workId", 0) == count("SELECT _id FROM works WHERE remote_id = 8002");
        }
        assertTrue(reminded);

        Leave leave = new Leave();
        leave.setEmployeeId(1001L);
        // The leave type is stored by its local id, looked up from the seed's remote 9101. The
        // upload must turn it back into 9101.
        leave.setLeaveTypeId(EntityDao.getInstance(context).findLocalIdByRemoteId(9101L));
        leave.setFromDate(new Date());
        leave.setToDate(new Date());
        leave.setStatus(0);
        leave.setDeleted(false);
        // Rows are marked dirty so the sync sends them. The end of this step checks that none
        // stays dirty.
        leave.setDirty(true);
        LeaveStore.getInstance(context).upsertLeave(leave, null);
        Customer customer = new Customer();
        customer.setName("Coastal Mart");
        customer.setDeleted(false);
        customer.setDirty(true);
        CustomerRepository.getInstance(context).saveCustomer(customer, null);
        Location here = new Location("gps");
        here.setLatitude(19.0178);
        here.setLongitude(72.8478);
        here.setTime(System.currentTimeMillis());
        // The check-in is tied to the local id of customer 7001 and the fix built above.
        AppUtils.saveCheckInLocation(context, CustomerRepository.getInstance(context).getCustomerIdByRemoteId(7001L), null, null, false, here, null, "checkin_action");
        Thread.sleep(1000); // what the device changed is sent when it changed before the sync's second

        awaitSync(); // the check-in's own sync
        sync();
        // The first leaves row on the server is taken as the one sent up. Its leaveId must be
        // stored as the local leave's remote id.
        Map<String, Object> upLeave = server.store().rows("leaves").get(0).json;
        assertEquals(9101L, upLeave.get("leaveTypeId"));
        assertEquals(upLeave.get("leaveId"), LeaveStore.getInstance(context).findById(leave.getId()).getRemoteId());
        Customer synced = CustomerRepository.getInstance(context).getCustomerById(customer.getLocalId());
        assertEquals("Coastal Mart", server.store().find("customers", synced.getRemoteId()).get("customerName"));
        assertEquals(1, server.store().rows("checkInCheckOutLocations").size());
        // Adding the three counts checks in one assertion that no leave, customer or check-in
        // stays dirty or lacks a remote id.
        assertEquals(0, count("SELECT count(*) FROM leaves WHERE dirty = 'true'") + count("SELECT count(*) FROM customers WHERE dirty = 'true'")
                + count("SELECT count(*) FROM check_in_check_out_locations WHERE dirty = 'true' OR remote_id IS NULL"));

        // a cancelled leave and a customer edited as its edit screen saves one (sync_pending) go up too
        LeaveStore.getInstance(context).cancelLeave(leave.getId());
        Customer lake = CustomerRepository.getInstance(context).getCustomerById(CustomerRepository.getInstance(context).getCustomerIdByRemoteId(7002L));
        lake.setPhone("02240009999");
        lake.setSyncPending(true);
        lake.setDirty(false);
        CustomerRepository.getInstance(context).saveCustomerDefault(lake, null);
        Thread.sleep(1000);
        sync();
        // The cancelled leave must reach the server as deleted under the same leaveId.
        assertEquals(true, server.store().find("leaves", upLeave.get("leaveId")).get("deleted"));
        assertEquals("02240009999", server.store().find("customers", 7002L).get("customerPhone"));
        assertShows(Robolectric.buildActivity(HomeActivity.class).setup().get(), "Agenda"); // the seed's agenda icon (16) and agendaVisibility
    }

    @Test
    public void aJobMadeInTheAppAnAcceptedWorkInvitationAndAWorksHistoryGoUpUntilTheyAreSynced() throws Exception {
        signedIn();
        sync();
        ActivityController<JobActivity> jobScreen = Robolectric.buildActivity(JobActivity.class,
                new Intent(context, JobActivity.class).putExtra("_id", 0L)).setup();
        // JobActivity with _id 0 starts the follow-up job form for a result. The test runs that
        // form and passes its result back by hand.
        Intent jobForm = shadowOf(jobScreen.get()).getNextStartedActivityForResult().intent;
        FollowUpJobActivity followUp = Robolectric.buildActivity(FollowUpJobActivity.class, jobForm).setup().get();
        ((EditText) followUp.findViewById(R.id.descriptionEditText)).setText("Fix the pump");
        followUp.findViewById(R.id.createFollowupJobButton).performClick();
        Intent made = shadowOf(followUp).getResultIntent();
        shadowOf(jobScreen.get()).receiveResult(jobForm, Activity.RESULT_OK, made);
        // both of the seed's invitations listed; 8202 (on work 8001) declined on the screen, as its work spec allows
        ActivityController<WorkAndActionInvitationsActivity> listed = Robolectric.buildActivity(WorkAndActionInvitationsActivity.class,
                new Intent(context, WorkAndActionInvitationsActivity.class)).setup();
        RecyclerView rows = listed.get().findViewById(R.id.recycler_view);
        // The test waits for the list's background load to fill both invitation rows before laying
        // the list out.
        awaitTasks(listed.get(), () -> rows.getAdapter().getItemCount() == 2);
        // The list is laid out at 1080 by 1920 so the first row and its buttons are laid out,
        // which the isShown check on the reject button needs.
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(ScreenTexts.texts(row).contains("Water purifier") && row.findViewById(R.id.reject_button).isShown());
        row.findViewById(R.id.reject_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        awaitSync(); // the sync that the OK requests
        // The screen is stopped so it no longer holds back the sync run later in this test.
        listed.pause().stop();
        WorkActionInvitationDao invitations = WorkActionInvitationDao.getInstance(context);
        WorkActionInvitation invitation = invitations.getInvitationByRemoteId(8201L);
        invitation.setAccepted(true);
        invitation.setDirty(true);
        // Invitation 8201 is accepted through the DAO and marked dirty, so the next sync sends the
        // acceptance.
        invitations.saveInvitation(invitation, null);
        WorkStatusHistoryDto history = new WorkStatusHistoryDto(); // an action taken on the seed's work 8001
        // Local ids are looked up from the seed's remote work 8001 and form 9001. The upload must
        // carry 8001 back as workId.
        history.setLocalWorkId(WorksDao.getInstance(context).getLocalIdFromRemote(8001L));
        history.setLocalFormId(FormRepository.getInstance(context).getIdByRemoteId(9001L));
        history.setWorkSpecId(801L);
        history.setActionSpecId(811L);
        history.setCompleted(true);
        history.setTemporary(false);
        history.setDirty(true);
        history.setLocalCreationTime(new Date());
        WorkStatusHistoryDao.getInstance(context).save(history);
        Thread.sleep(1000); // what the device changed is sent when it changed before the sync's second

        sync();
        Map<String, Object> job = server.store().rows("jobs/data/jobs").get(0).json;
        assertEquals("Fix the pump", job.get("description"));
        // The follow-up job in the result intent gives the local id whose stored remote id must
        // equal the server's jobId.
        assertEquals(job.get("jobId"), JobsDao.getInstance(context).getJob(((Job) made.getSerializableExtra("followUpJob")).getLocalId()).getRemoteId());
        assertEquals(true, server.store().find("works/data/workActionInvitations", 8201L).get("accepted"));
        assertEquals(true, server.store().find("works/data/workActionInvitations", 8202L).get("rejected"));
        assertEquals(8001L, server.store().rows("work_status_histories").get(0).json.get("workId"));
        assertEquals(0, count("SELECT count(*) FROM jobs WHERE dirty = 'true' OR remote_id IS NULL")
                + count("SELECT count(*) FROM work_action_invitations WHERE dirty = 'true'")
                + count("SELECT count(*) FROM work_status_histories WHERE dirty = 'true' OR remote_id IS NULL"));
    }

    @Test
    public void anActionTakenOnASyncedWorkWithItsFormGoesUpAsItsHistoryAndTheWorkShowsItDone() throws Exception {
        // Field 5011 is made optional on the server before the first sync, so the action's form
        // below can be saved without picking a customer.
        Map<String, Object> customer = new LinkedHashMap<>(server.store().find("forms/specs/fields", 5011L));
        customer.put("required", false); // the visit report's customer picker is the forms' issue (34)
        server.store().put("forms/specs/fields", customer);
        signedIn();
        sync();
        ActivityController<WorkActivity> screen = Robolectric.buildActivity(WorkActivity.class, new Intent(context, WorkActivity.class)
                .putExtra("_id", WorksDao.getInstance(context).getLocalIdFromRemote(8001L)).putExtra("workSpecId", 801L)).setup();
        WorkActivity work = screen.get();
        // Before any action the work's first button reads Start, and clicking it starts the
        // action's form for a result.
        assertEquals("Start", ((TextView) work.findViewById(R.id.button1)).getText().toString());
        work.findViewById(R.id.button1).performClick();
        Intent action = shadowOf(work).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class, action).setup().get();
        FormScreensTest.idle();
        FormScreensTest.type(form, "Remarks", "Installed two units");
        FormScreensTest.input(form, "Visit date").performClick();
        FormScreensTest.idle();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        FormScreensTest.save(form, R.id.formSaveButton);
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        FormScreensTest.idle();
        // The form's own result code and intent are handed back to the work screen, as the
        // platform would on return.
        shadowOf(work).receiveResult(action, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertShows(work, "Complete installation");
        assertShows(work, "No Next action");

        screen.pause().stop(); // the screen holds the sync back while it shows
        Thread.sleep(1000);
        sync();
        Map<String, Object> history = server.store().rows("work_status_histories").get(0).json;
        assertEquals(8001L, history.get("workId"));
        assertEquals(811L, history.get("workActionSpecId"));
        assertEquals(0, count("SELECT count(*) FROM work_status_histories WHERE dirty = 'true' OR remote_id IS NULL"));
    }

    @Test
    public void theRoutesListShowsTheSyncedRoutesAndAnAssignedRouteListsItsCustomers() throws Exception {
        signedIn();
        sync();
        Activity routes = Robolectric.buildActivity(RoutePlansActivity.class).setup().get();
        assertShows(routes, "Dadar Loop");
        // Clicking the first route row in the window starts the detail screen, which the test
        // builds from the captured intent.
        routes.getWindow().getDecorView().findViewById(R.id.list_item_route_plan).performClick();
        Intent detail = shadowOf(routes).getNextStartedActivity();
        Activity route = Robolectric.buildActivity(RoutePlanDetailActivity.class, detail).setup().get();
        assertShows(route, "Check in");
        // Dadar Loop's two customers (the server's 7001 and 7002)
        assertEquals(2, ((RecyclerView) route.findViewById(R.id.routePlanRecyclerView)).getAdapter().getItemCount());
        assertShows(route, "Sunrise Traders");
    }

    @Test
    public void aCustomEntityIsListedFoundByItsTitleOpensAndGoesUpUntilItIsSynced() throws Exception {
        signedIn();
        sync();
        CustomEntityDto site = new CustomEntityDto();
        site.setCustomEntitySpecId(901L);
        // The entity gets its name from its form. clientFormId is the local id of the seed's form
        // 9001, and both the list and the upload expect that form's identifier as the name.
        site.setClientFormId(FormRepository.getInstance(context).getLocalIdByRemoteId(9001L)); // its identifier: Water purifier
        site.setDeleted(0);
        site.setDirty(true);
        CustomEntityDao.getInstance(context).saveEntity(site, null);
        Activity sites = Robolectric.buildActivity(CustomEntitiesActivity.class,
                new Intent(context, CustomEntitiesActivity.class).putExtra("customEntitySpecId", 901L)).setup().get();
        assertShows(sites, "Sites"); // the spec as the sync stored it, with the form that it names
        assertEquals("visit-report", in.dorsanex.effortplus.dao.CustomEntitySpecStore.getInstance(context).getSpec(901L).getFormSpecUniqueId());
        assertShows(sites, "Water purifier");
        // Item 0 of the options menu holds the search view. A query with no match must show the
        // empty text, and a matching one must bring the row back.
        SearchView search = (SearchView) shadowOf(sites).getOptionsMenu().getItem(0).getActionView();
        search.setQuery("cooler", true);
        assertShows(sites, "No items");
        search.setQuery("purifier", true);
        assertShows(sites, "Water purifier");
        RecyclerView rows = sites.findViewById(R.id.recyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.custom_entity_card).performClick();
        CustomEntityActivity opened = Robolectric.buildActivity(CustomEntityActivity.class, shadowOf(sites).getNextStartedActivity()).setup().get();
        assertEquals("Water purifier", String.valueOf(opened.getSupportActionBar().getTitle()));

        Thread.sleep(1000); // what the device changed is sent when it changed before the sync's second
        sync();
        Map<String, Object> up = server.store().rows("customEntities").get(0).json;
        assertEquals("Water purifier", up.get("customEntityName"));
        assertEquals(0, count("SELECT count(*) FROM custom_entity WHERE dirty = 'true' OR remote_id IS NULL"));
    }

    @Test
    public void anOrderSubmittedForApprovalIsListedAmongTheWorkFlowsTemplatesAndOpensToItsWorkFlowAndItsForm() throws Exception {
        signedIn();
        sync();
        // The order is saved with the work flow button, so it is submitted for approval and
        // appears under the approvals tab.
        orderSaved(R.id.formSaveWorkflowButton);
        // My approvals, then its Filter
        Activity approvals = Robolectric.buildActivity(AdvancedFormsActivity.class,
                AdvancedFormsActivity.newIntentFromHome(context, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true)).setup().get();
        shadowOf(approvals).clickMenuItem(R.id.filter);
        Activity templates = Robolectric.buildActivity(WorkFlowSpecsActivity.class, shadowOf(approvals).getNextStartedActivity()).setup().get();
        assertShows(templates, "Order");
        // the forms list's row
        AdvancedFormsActivity forms = Robolectric.buildActivity(AdvancedFormsActivity.class,
                AdvancedFormsActivity.newIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L)).setup().get();
        RecyclerView rows = forms.findViewById(R.id.viewpager).findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        // A form under a work flow opens the work flow's details from the forms list, not the form
        // itself.
        Activity details = Robolectric.buildActivity(WorkFlowDetailsActivity.class, shadowOf(forms).getNextStartedActivity()).setup().get();
        assertShows(details, "View form"); // its work flow's details
        details.findViewById(R.id.viewFormButton).performClick();
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        FormScreensTest.idle();
        assertShows(form, "Bolt M8 x 40");
    }

    @Test
    public void aTickedTagLeavesTheCustomersOfThatTagInTheList() throws Exception {
        signedIn();
        sync();
        // The customers screen opened afterwards must apply the tag ticked on this screen.
        Activity tags = Robolectric.buildActivity(CustomerTagsActivity.class).setup().get();
        ListView list = tags.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1)); // Wholesale: Lakeview Stores, Harbour Supplies
        Activity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        assertShows(customers, "2 customers");
    }

    /** The saved visit report, opened to view. */
    private Activity viewReport() {
        // count picks the first form of spec 501, which is the visit report the test saved.
        Activity report = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.createIntent(context,
                count("SELECT _id FROM forms WHERE form_spec_id = 501"), FormController.ViewMode.VIEW)).setup().get();
        FormScreensTest.idle();
        return report;
    }

    /** A new order typed on its screen and saved with the save option's button, its location captured. */
    private Activity orderSaved(int button) throws Exception {
        Activity form = newOrder();
        FormScreensTest.type(form, "Product", "Bolt M8 x 40");
        FormScreensTest.type(form, "Quantity", "250");
        return savedAt(form, button);
    }

    /** A new Order, opened as home's form chooser opens it. */
    private Activity newOrder() {
        // Spec 502 is the order form, and buildNewFormIntent opens it blank.
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.buildNewFormIntent(context, 502L)).setup().get();
        FormScreensTest.idle();
        return form;
    }

    /** Saved through the save dialog's button, at the location that the save asks for. */
    private static Activity savedAt(Activity form, int button) {
        // Already started activities are drained, so the next one read after the save is the
        // location capture that the save starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        FormScreensTest.save(form, button);
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An empty LocationRecord answers the capture so the save can complete.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        FormScreensTest.idle();
        return form;
    }

    /** The button that shows the text. */
    private static android.widget.Button button(Activity screen, String text) {
        // Only touchable views are searched, and the match ignores case, so "CAPTURE" and
        // "Capture" both match. The error lists every text on the screen.
        for (View view : screen.getWindow().getDecorView().getTouchables()) {
            if (view instanceof android.widget.Button && text.equalsIgnoreCase(((android.widget.Button) view).getText().toString())) {
                return (android.widget.Button) view;
            }
        }
        throw new AssertionError("no button " + text + " on " + ScreenTexts.texts(screen.getWindow().getDecorView()));
    }

    /** The screen comes to show the text (its loaders run in the background). */
    private static void assertShows(Activity screen, String text) throws Exception {
        // Up to 50 rounds of 100 ms, about five seconds. Each round drains the main looper so
        // results posted by background loads reach the views.
        for (int i = 0; i < 50 && !ScreenTexts.texts(screen.getWindow().getDecorView()).contains(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ScreenTexts.texts(screen.getWindow().getDecorView()).toString(), ScreenTexts.texts(screen.getWindow().getDecorView()).contains(text));
    }

    /**
     * Returns the int in the first column of the first row, used both for counts and for single
     * ids. An empty result makes getInt throw, because the cursor has no first row.
     */
    private int count(String sql) {
        try (Cursor c = DatabaseManager.getInstance(context).getDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }


    @Test
    public void aSignUpFromTheLoginScreenMakesTheCompanysAccountForThisDeviceAndProvisionsItsEmployee() throws Exception {
        // the login screen's "Create a new company" (its layout's onClick) opens the sign-up
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signUpButton).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("Shah");
        ((EditText) signUp.findViewById(R.id.phoneEditText)).setText("9000000009");
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText("meera@example.com");
        ((EditText) signUp.findViewById(R.id.companyNameEditText)).setText("Shah Traders");
        // The first click is made with the first name empty, so the form must show its error and
        // the server must have no account for that email.
        signUp.findViewById(R.id.signupButton).performClick();
        assertEquals("First name should not be empty",
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) signUp.findViewById(R.id.inputFirstNameEdit)).getError()));
        assertNull(server.store().findAccount("email", "meera@example.com"));
        ((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("Meera");
        signUp.findViewById(R.id.signupButton).performClick();

        Intent next = null;
        // Up to 100 rounds of 50 ms wait for the sign-up to start its next activity once the
        // server has answered.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
        Map<String, Object> account = server.store().findAccount("email", "meera@example.com");
        assertEquals("Shah Traders", account.get("companyName"));
        assertEquals(settings.getString("code"), account.get("deviceCode"));
        // provisioning signs the new employee in on this device and offers to launch the app
        ProvisionActivity provision = Robolectric.buildActivity(ProvisionActivity.class, next).setup().get();
        // Provisioning signs the employee in through a sync, which must finish before the employee
        // id is read.
        awaitSync();
        assertEquals(String.valueOf(account.get("empId")), settings.getString("employeeId"));
        assertEquals("Launch app", ((TextView) provision.findViewById(R.id.dontSendButton)).getText().toString());
    }

    @Test
    public void theSplashsSendDebugInfoUploadsTheBackupOfTheDatabasesAndSaysSo() throws Exception {
        signedIn();
        // the splash sets its buttons up once the app holds its permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.sendDebugInfo).performClick();
        // The test polls for up to about five seconds for the success toast, since the report is
        // uploaded off the main thread.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("Reported successfully."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Reported successfully.", ShadowToast.getTextOfLatestToast());
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(server.store().media(server.store().nextId() - 1).bytes));
        List<String> names = new java.util.ArrayList<>();
        for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        assertTrue(names.toString(), names.contains(new File(DatabaseManager.getInstance(context).getDatabase().getPath()).getName()));
    }

    @Test
    public void aNewerVersionNamedByTheServerIsDownloadedWithItsChecksum() throws Exception {
        signedIn();
        // versionCode 2 is stored before the check, and the server's version must then count as
        // newer.
        settings.setSetting("versionCode", "2");

        AppUtils.checkAppUpdate(context);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), update.getComponent().getClassName());
        Robolectric.buildActivity(AppUpdateActivity.class, update).setup();
        // runQueuedWork runs the download queued by the update screen. Afterwards the apk file
        // must exist and match the checksum kept in settings.
        HostJobs.runQueuedWork();
        assertTrue(new File(AppUtils.getApkDownloadPath(context)).isFile());
        assertTrue(DownloadLatestAPKService.isApkValid(context, settings.getString("latestAPKChecksum")));
    }

    @Test
    public void theReportsScreenShowsTheServersReportOfTheEmployeesForms() throws Exception {
        signedIn();
        // A form filled by 1001 exists only on the server, so after the sync the report page must
        // list it with an edit link for 9003.
        server.store().put("forms", new LinkedHashMap<>(Map.of("formId", 9003L, "formSpecId", 501L, "filledBy", 1001L, "draftForm", 0,
                "deleted", false, "createdTime", "2024-02-01T10:00:00Z", "modifiedTime", "2024-02-01T10:00:00Z")));
        sync();

        MobileReportsActivity reports = Robolectric.buildActivity(MobileReportsActivity.class,
                new Intent(context, MobileReportsActivity.class).putExtra("title", "Reports")).setup().get();
        String url = shadowOf((android.webkit.WebView) reports.findViewById(R.id.reportsWebView)).getLastLoadedUrl();
        // The page is fetched over HTTP from the URL the WebView last loaded, since the shadow
        // WebView renders nothing.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Visit Report") && html.contains("EDIT_REPORT_FORM.editReportForm('9003')"));

        // an Edit link of the page opens the synced form to edit
        Object bridge = shadowOf((android.webkit.WebView) reports.findViewById(R.id.reportsWebView)).getJavascriptInterface("EDIT_REPORT_FORM");
        // The JavaScript interface is called by reflection, as the page's link would call it. It
        // must start editing form 9003 through its local id.
        bridge.getClass().getMethod("editReportForm", String.class).invoke(bridge, "9003");
        Intent edit = shadowOf(reports).getNextStartedActivity();
        assertEquals(count("SELECT _id FROM forms WHERE remote_id = 9003"), edit.getLongExtra("localFormId", 0));
        assertEquals(FormController.ViewMode.EDIT, edit.getSerializableExtra("mode"));
    }

    @Test
    public void aToolOfAWorkRunsOnTheServerAndOpensItsResponseAndItsHistoryComesDown() throws Exception {
        signedIn();
        sync();
        long workId = count("SELECT _id FROM works WHERE remote_id = 8001");
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, new Intent(context, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L)).setup().get();
        shadowOf(work).clickMenuItem(R.id.workTools);
        // the drawer slides as it is drawn (DrawerLayout.computeScroll); the host draws only when asked
        androidx.drawerlayout.widget.DrawerLayout drawer = work.findViewById(R.id.drawerLayout);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        // Up to 50 rounds, each idling 20 ms and drawing the window, until the right drawer
        // reports open.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(android.view.Gravity.RIGHT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            work.getWindow().getDecorView().draw(canvas);
        }
        RecyclerView tools = work.findViewById(R.id.toolsRecyclerView);
        assertTrue(ScreenTexts.texts(tools).toString(), ScreenTexts.texts(tools).containsAll(List.of("Credit check", "Site photos")));
        // its site photos open their attachments
        tools.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        ToolAttachmentsActivity attachments = Robolectric.buildActivity(ToolAttachmentsActivity.class,
                shadowOf(work).getNextStartedActivity()).setup().get();
        assertEquals("Site photos", attachments.getSupportActionBar().getTitle().toString());
        // its credit check, with no form of its own, opens the summary of its request
        tools.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        ActivityController<RequestSummaryActivity> screen = Robolectric.buildActivity(RequestSummaryActivity.class,
                shadowOf(work).getNextStartedActivity()).setup();
        RequestSummaryActivity summary = screen.get();
        assertShows(summary, "Credit check");
        awaitTasks(summary, () -> summary.findViewById(R.id.intiate).isEnabled());
        while (shadowOf(summary).getNextStartedActivityForResult() != null) { } // the host lists the work's startActivity there too
        summary.findViewById(R.id.intiate).performClick();
        // peek leaves the intent queued so the next line can take it.
        awaitTasks(summary, () -> shadowOf(summary).peekNextStartedActivityForResult() != null);
        Intent response = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(DynamicToolResponseActivity.class.getName(), response.getComponent().getClassName());
        ActivityController<DynamicToolResponseActivity> answer = Robolectric.buildActivity(DynamicToolResponseActivity.class, response).setup();
        assertShows(answer.get(), "Tool status"); // the seed's response params, drawn with their values
        assertShows(answer.get(), "8001");
        answer.pause().stop();
        // The first tool history row on the server is the run just made, for work 8001.
        Map<String, Object> run = server.store().rows("works/data/toolHistories").get(0).json;
        assertEquals(8001L, run.get("workId"));
        assertTrue(String.valueOf(run.get("request")), String.valueOf(run.get("request"))
                .contains("{\"order-product\":\"Water purifier\",\"order-quantity\":\"4\"}")); // the seed's params read the work's form

        screen.pause().stop(); // the screen holds the sync back while it shows
        sync();
        // Once the screen stops and a sync runs, the tool history of tool 3501 for work 8001 must
        // be stored locally.
        assertEquals(1, count("SELECT count(*) FROM tool_history WHERE mobile_app_tool_id = 3501 AND application_id = 8001"));
    }

    @Test
    public void aToolOfAWorkThatTheServerHasNotNumberedYetOpensItsSummary() throws Exception {
        signedIn();
        sync();
        long workId = count("SELECT _id FROM works WHERE remote_id = 8001");
        // as a work made on the device holds it until its sync: no application number
        DatabaseManager.getInstance(context).getDatabase().execSql("UPDATE works SET application_number = NULL WHERE _id = " + workId);
        RequestSummaryActivity summary = Robolectric.buildActivity(RequestSummaryActivity.class,
                RequestSummaryActivity.createIntent(context, 1L, workId)).setup().get();
        assertShows(summary, "Credit check");
    }

    /** Runs the main looper until the screen's background task has done what it waits for (10 s at most). */
    private static void awaitTasks(Activity screen, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The looper is idled before each sleep, so results posted by the background work are
        // applied before the next check.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(screen.getClass().getSimpleName(), done.getAsBoolean());
    }

    @Test
    public void aFormIsFetchedFromTheServerByItsIdStoredAndOpened() throws Exception {
        signedIn();
        sync();
        // A form by employee 1002 with one remarks value exists only on the server, so the app can
        // get it only by fetching id 100900.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formId", 100900L);
        form.put("formSpecId", 501L);
        form.put("filledBy", 1002L);
        form.put("draftForm", 0);
        form.put("createdTime", "2024-02-01T10:00:00Z");
        form.put("modifiedTime", "2024-02-01T10:00:00Z");
        server.store().put("forms", form);
        Map<String, Object> remarks = new LinkedHashMap<>();
        remarks.put("formId", 100900L);
        remarks.put("formSpecId", 501L);
        remarks.put("fieldSpecId", 5013L);
        remarks.put("fieldValue", "Fetched remarks");
        server.store().put("form_fields", remarks);

        // as the reports' Edit link fetches it, to edit
        FetchFormActivity fetch = Robolectric.buildActivity(FetchFormActivity.class, FetchFormActivity.createIntentWithMode(context, 100900L, true)).setup().get();
        // The test polls for up to about five seconds for the fetch screen to finish, after it has
        // stored the form and started the form screen.
        for (int i = 0; i < 50 && !fetch.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Form fetched = FormRepository.getInstance(context).getFormByRemoteId(100900L);
        // get(0) is the only field the server holds for this form, the remarks of field spec 5013.
        assertEquals("Fetched remarks", FieldsDao.getInstance(context).getFieldsForForm(fetched.getLocalId()).get(0).getRemoteValue());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) fetched.getLocalId(), opened.getLongExtra("localFormId", 0));
        Activity shown = Robolectric.buildActivity(AdvancedFormActivity.class, opened).setup().get();
        FormScreensTest.idle();
        assertShows(shown, "Fetched remarks"); // its spec's pages came with it

        // an id the server has no form for is refused
        fetch = Robolectric.buildActivity(FetchFormActivity.class, FetchFormActivity.createIntent(context, 100999L)).setup().get();
        for (int i = 0; i < 50 && !fetch.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Form not found. Please give valid form ID.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOnlineFormIsCommittedOnTheServerAfterItsSyncAndTheScreenReturnsToTheForm() throws Exception {
        signedIn();
        sync();
        // A local form that is not committed but already has remote id 100950, with the matching
        // server row, sets up the state that follows the form's upload.
        Form form = new Form();
        form.setFormSpecId(501L);
        form.setRemoteId(100950L);
        form.setCommitted(false);
        form.setTemporary(false);
        form.setCreationTime(new Date());
        form.setModificationTime(new Date());
        FormRepository.getInstance(context).saveForm(form, false, null);
        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("formId", 100950L);
        uploaded.put("formSpecId", 501L);
        uploaded.put("filledBy", 1001L);
        server.store().put("forms", uploaded);

        ActivityController<OnlineFormCommitActivity> screen = Robolectric.buildActivity(OnlineFormCommitActivity.class,
                OnlineFormCommitActivity.createIntent(context, form.getLocalId(), null)).setup();
        OnlineFormCommitActivity commit = screen.get();
        // SYNC_DONE is sent by hand, as a finished sync would send it, so the screen goes on to
        // commit the form on the server.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.dorsanex.effortplus.SYNC_DONE"));
        for (int i = 0; i < 50 && !commit.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        assertTrue(FormRepository.getInstance(context).getForm(form.getLocalId()).getCommitted());
        assertEquals(true, server.store().find("forms", 100950L).get("commited"));
        screen.destroy(); // its receiver would start the syncs of the tests after it
    }

    @Test
    public void anOnlineFormsCommitScreenClosesWithTheErrorWhenItsUploadFails() throws Exception {
        signedIn();
        Form form = new Form();
        form.setFormSpecId(501L);
        form.setCommitted(false);
        form.setTemporary(false);
        form.setCreationTime(new Date());
        form.setModificationTime(new Date());
        FormRepository.getInstance(context).saveForm(form, false, null);

        ActivityController<OnlineFormCommitActivity> screen = Robolectric.buildActivity(OnlineFormCommitActivity.class,
                OnlineFormCommitActivity.createIntent(context, form.getLocalId(), null)).setup();
        // what the sync sends when the network fails under its upload
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR")
                .putExtra("error", context.getString(R.string.network_not_available)));
        // One idle delivers the local broadcast. The screen must then finish, with RESULT_OK even
        // though the upload failed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.destroy();
    }

    @Test
    public void fixesFromTheTrackReceiversAndTheTrackerAppGoUpAsTracks() throws Exception {
        signedIn();
        sync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);

        Location fix = new Location("fused");
        fix.setLatitude(12.9279);
        fix.setLongitude(77.6271);
        new FusedTrackReceiver().onReceive(context, new Intent()
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix))));
        // an update without a fix asks the GPS again, and its next fix comes in through that request
        new GpsTrackReceiver().onReceive(context, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, (Location) null));
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(12.9611);
        gps.setLongitude(77.6387);
        // The shadowed LocationManager delivers this fix to the request made after the fix-less
        // update, and idling runs its callback.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // the tracker app, bound to the service that the manifest exports for it
        assertTrue(context.getPackageManager().getServiceInfo(new ComponentName(context, AIDLTrackerService.class), 0).exported);
        // onBind returns the AIDL interface, which is used here in process in the same way the
        // tracker app uses it.
        IAIDLTrackerService tracker = (IAIDLTrackerService) Robolectric.buildService(AIDLTrackerService.class).create().get().onBind(new Intent());
        // The tracker sends a JSON fix with the current time, which makes the third unsynced fix
        // after the fused and GPS ones.
        tracker.sendLocation("{\"mProvider\":\"gps\",\"mLatitude\":13.0827,\"mLongitude\":80.2707,\"mAltitude\":0,\"mTime\":"
                + System.currentTimeMillis() + "}");
        assertEquals(3, tracker.getUnsyncedCount());

        // onHandleWork is called directly with manualSync, so the tracks go up at once, in the
        // order the three fixes arrived.
        Robolectric.buildService(SendTracksService.class).create().get().onHandleWork(new Intent().putExtra("manualSync", true));
        List<Store.Row> tracks = server.store().rows("tracks");
        assertEquals(3, tracks.size());
        assertEquals(12.9279, ((Number) tracks.get(0).json.get("fusedLatitude")).doubleValue(), 1e-6);
        assertEquals(12.9611, ((Number) tracks.get(1).json.get("gpsLatitude")).doubleValue(), 1e-6);
        assertEquals(13.0827, ((Number) tracks.get(2).json.get("gpsLatitude")).doubleValue(), 1e-6);
        assertEquals(0, tracker.getUnsyncedCount());
        // and today's travel history, as its screen asks its store, keeps them
        assertEquals(3, in.dorsanex.effortplus.dao.TravelHistoryStore.getInstance(context)
                .getLocations(in.dorsanex.common.DateUtils2.getDayStart(0), in.dorsanex.common.DateUtils2.getDayEnd(0)).size());
    }

    @Test
    public void theMpinThatTheSyncBringsChangesOnTheServerOnlyWithTheRightCurrentOne() throws Exception {
        signedIn();
        sync();
        ResetMpinActivity reset = Robolectric.buildActivity(ResetMpinActivity.class).setup().get();
        EditText current = reset.findViewById(R.id.oldMpin);
        // A wrong current MPIN must be refused on the screen with an error, before the seed's 1234
        // is given.
        current.setText("9999");
        ((EditText) reset.findViewById(R.id.newMpin)).setText("4321");
        ((EditText) reset.findViewById(R.id.confirmMpin)).setText("4321");
        reset.findViewById(R.id.saveMpin).performClick();
        assertEquals("Wrong Mpin", String.valueOf(current.getError()));

        current.setText("1234");
        reset.findViewById(R.id.saveMpin).performClick();
        for (int i = 0; i < 100 && !reset.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("4321", server.store().findAccount("empId", 1001).get("mpin"));
        assertEquals("4321", settings.getString("mPin"));
        // the account moves to another phone: that sync brings no download, and the one applied
        // before is not applied again over the changed MPIN
        server.store().bindDevice(server.store().findAccount("empId", 1001), "device-B");
        sync();
        assertEquals("4321", settings.getString("mPin"));
    }

    /** Device A signed in as employee 1001, as the login leaves it. */
    private void signedIn() {
        // Binding the device and copying the token leave what a login would, without the login
        // screen or its sync.
        Map<String, Object> account = server.store().findAccount("empId", 1001);
        server.store().bindDevice(account, "device-A");
        settings.setSetting("employeeId", "1001");
        settings.setSetting("effortToken", (String) account.get("effortToken"));
    }

    private void signIn(LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        // The sign-in runs as sync work, so the wait lets it finish before the caller reads
        // settings.
        awaitSync();
    }

    private void sync() throws Exception {
        // startSync is retried until it accepts, and each refusal is followed by a wait for the
        // running sync.
        while (!AppUtils.startSync(context, false, true, "ServerRoundTripTest")) {
            awaitSync(); // a sync that a screen started ends first
        }
        awaitSync();
    }

    /** Runs the main looper until the queued SyncService work has finished, then once more. */
    private void awaitSync() throws Exception {
        // There is a 30-second deadline. Past it, the assertion fails with "sync still running".
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncService.TAG).get();
            // An empty list counts as not done, so a sync that WorkManager has not yet listed is
            // waited for instead of missed.
            boolean done = !works.isEmpty();
            for (WorkInfo work : works) {
                done &= work.getState().isFinished();
            }
            if (done) {
                break;
            }
            assertTrue("sync still running", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // A last idle runs whatever the finished work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubTaskWorkOpenedFromItsParentWorkIsSavedLinkedToIt() throws Exception {
        signedIn();
        sync();
        long parentId = WorksDao.getInstance(context).getLocalIdFromRemote(8001L);
        // as the parent work's sub-task button opens it
        ActivityController<WorkActivity> screen = Robolectric.buildActivity(WorkActivity.class, new Intent(context, WorkActivity.class)
                .putExtra("_id", 0L).putExtra("workSpecId", 801L).putExtra("parentWorkSpecId", 801L)
                .putExtra("parentWorkLocalId", parentId).putExtra("parentWorkRemoteId", 8001L)
                .putExtra("subTaskRemoteId", 851L).putExtra("editMode", true)).setup();
        WorkActivity work = screen.get();
        FormScreensTest.idle();
        // Each value is typed into the box found by its hint in the formEdit fragment, followed by
        // a focus loss, as savedWithOutletType does.
        for (String[] typed : new String[][]{{"Product", "Bolt M8 x 40"}, {"Quantity", "250"}}) {
            EditText box = hinted(work.getSupportFragmentManager().findFragmentByTag("formEdit").getView(), typed[0]);
            box.setText(typed[1]);
            box.getOnFocusChangeListener().onFocusChange(box, false);
        }
        shadowOf(work).clickMenuItem(R.id.saveWork);
        // Saving from the menu opens a dialog, and its workSaveButton confirms the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.workSaveButton).performClick();
        screen.pause().stop();
        // The saved row must carry the sub-task flag, both parent ids and sub-task spec 851 from
        // the intent.
        assertEquals(1, count("SELECT count(*) FROM works WHERE is_sub_task_work = 'true' AND sub_task_parent_work_id = 8001"
                + " AND sub_task_parent_work_local_id = " + parentId + " AND work_process_sub_task_spec_id = 851"));
    }

    @Test
    public void theMpinChangeKeepsBothMpinsOutOfTheUrl() throws Exception {
        signedIn();
        sync();
        ResetMpinActivity reset = Robolectric.buildActivity(ResetMpinActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.oldMpin)).setText("1234");
        ((EditText) reset.findViewById(R.id.newMpin)).setText("4321");
        ((EditText) reset.findViewById(R.id.confirmMpin)).setText("4321");
        reset.findViewById(R.id.saveMpin).performClick();
        for (int i = 0; i < 100 && !reset.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("4321", server.store().findAccount("empId", 1001).get("mpin"));
        // The stored MPIN reset request is read back from effort_api_responses, and its URL must
        // not contain an Mpin= parameter.
        try (Cursor c = DatabaseManager.getInstance(context).getDatabase()
                .rawQuery("SELECT value FROM effort_api_responses WHERE key = 'key_mpin_reset_url'", null)) {
            assertTrue(c.moveToFirst());
            assertFalse(c.getString(0), c.getString(0).contains("Mpin="));
        }
    }

    @Test
    public void anOnlineWorkSearchThatCannotReachTheServerHandsNoResultsBack() throws Exception {
        android.database.sqlite.SQLiteDatabase db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
        // Only two rows are needed here: online work spec 3 and form spec 503, linked by the
        // unique id installation. No sign-in or sync takes place.
        ScreenTexts.insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation", "is_online_work", "true");
        ScreenTexts.insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(); // the network fails
        shadowOf(search).clickMenuItem(R.id.action_advanced_search);
        // Up to 300 rounds of 10 ms, about three seconds, for the screen to finish with
        // RESULT_CANCELED.
        for (int i = 0; i < 300 && !search.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void customersAddedToARouteThatHasCustomersAreListedWithThemAndStayOnTheNextAdd() throws Exception {
        signedIn();
        sync();
        Activity routes = Robolectric.buildActivity(RoutePlansActivity.class).setup().get();
        routes.getWindow().getDecorView().findViewById(R.id.list_item_route_plan).performClick();
        Intent detail = shadowOf(routes).getNextStartedActivity();
        RoutePlanDetailActivity route = Robolectric.buildActivity(RoutePlanDetailActivity.class, detail).setup().get();
        assertShows(route, "Sunrise Traders");
        RecyclerView rows = route.findViewById(R.id.routePlanRecyclerView);
        // the picker hands back every ticked customer: those it opened with, the first time also Harbour Supplies (7003)
        Long harbour = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(7003L);
        // There are two rounds. The first returns the picker's pre-ticked ids plus customer 7003,
        // and the second returns them unchanged. Both must leave three customers on the route.
        for (Long added : new Long[]{harbour, null}) {
            route.addCustomersToRoute();
            Intent pick = shadowOf(route).getNextStartedActivity();
            // The ids extra lists what the picker opens ticked, so returning those plus any added
            // id keeps the existing customers.
            java.util.ArrayList<String> ticked = new java.util.ArrayList<>(java.util.Arrays.asList(pick.getStringArrayExtra("ids")));
            if (added != null) ticked.add(String.valueOf(added));
            shadowOf(route).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("localCustomerIds", ticked));
            for (int i = 0; i < 50 && rows.getAdapter().getItemCount() != 3; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, rows.getAdapter().getItemCount());
        }
        // The same intent is opened again, and this new screen must list the three customers from
        // storage.
        Activity reopened = Robolectric.buildActivity(RoutePlanDetailActivity.class, detail).setup().get();
        assertShows(reopened, "Sunrise Traders");
        assertEquals(3, ((RecyclerView) reopened.findViewById(R.id.routePlanRecyclerView)).getAdapter().getItemCount());
    }
}
