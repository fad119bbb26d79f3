/*
 * Robolectric tests that seed the app's SQLite database, either through ScreenTexts.insert or
 * through the DAOs, then open a list, dashboard, account or search screen with the extras it reads
 * and assert the rows, texts, visibility or result that screen produces. Each test uses the db
 * handle opened in setUp after Singletons.reset, and tearDown clears the static search state of
 * WorksActivity so it cannot carry into the next test. Loaders, AsyncTasks and data-source fetches
 * finish off the main thread, so the helpers and many loops sleep 10 ms and drain the main looper,
 * up to 300 times, before asserting. Search screens are driven by replaying the intent their
 * caller started into a real activity and handing its result intent back with receiveResult. Data
 * sources are served by a local HttpServer that records each request it gets.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.HolidayDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.Holiday;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.siemens.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The list screens list what their caller asked for, narrowed by the filters they keep. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Writable handle on the helper's database, taken anew in setUp; every seeded row goes through
     * it, and the screens under test are expected to read those rows.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Called before the helper is fetched, so the database handle taken on the next line comes
        // after the shared instances have been reset.
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        // These are static fields, so they outlive the activity; without clearing them, one test's
        // server search results would keep narrowing the works list of the next test that opens
        // that screen.
        WorksActivity.onlineWorkIds.clear();
        WorksActivity.worksAddedFromServer = false;
    }

    @Test
    public void worksListsTheSpecsWorksAndThenOnlyTheServerSearchResults() throws InterruptedException {
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        // Works 1 and 2 belong to spec 3 and work 3 to spec 4, and each work gets a local form id
        // equal to its own id; the screen opened for spec 3 should therefore list two rows.
        for (long id = 1; id <= 3; id++) {
            insert(db, "works", "_id", id, "work_spec_id", id == 3 ? 4 : 3, "deleted", "false", "temporary", "false", "local_form_id", id);
        }
        // The _id extra picks the work spec whose works are listed; setup() only starts the load,
        // and assertRows waits for it to arrive.
        ActivityController<WorksActivity> works = Robolectric.buildActivity(WorksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorksActivity.class).putExtra("_id", 3L)).setup();
        RecyclerView list = works.get().findViewById(R.id.worksRecyclerView);
        assertRows(2, list);

        // Work 2 is marked as the server's result and the server flag is set, so reload lists only
        // ids in onlineWorkIds and the count drops from 2 to 1.
        WorksActivity.onlineWorkIds.add(2L);
        WorksActivity.worksAddedFromServer = true;
        works.get().reload();
        assertRows(1, list);

        // back leaves the search results before it leaves the screen
        works.get().onBackPressed();
        assertRows(2, list);

        // its advanced search opens with the two filters that it adds, actionable works first asked for
        shadowOf(works.get()).clickMenuItem(3);
        // The started intent is taken from the shadow and replayed into a real search activity so
        // the filter it carries can be read.
        Intent asked = shadowOf(works.get()).getNextStartedActivity();
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class, asked).setup().get();
        assertEquals("true", search.actionableFilter);

        // the fields that it hands back keep the works whose form holds each value given; an empty one narrows nothing
        insert(db, "fields", "_id", 1, "local_form_id", 1, "field_spec_id", 5031, "remote_value", "Dadar warehouse");
        // Form 1, which is work 1's form, holds a longer value in field 5031; this criterion is
        // lower case and covers only part of that value, yet the test expects work 1 to be kept.
        FormField site = new FormField();
        site.setFieldSpecId(5031L);
        site.setRemoteValue("dadar");
        FormField units = new FormField();
        // Work 1 has no field 5032 at all, so if an empty criterion narrowed the list, no row
        // would be left and the count below would be 0 instead of 1.
        units.setFieldSpecId(5032L);
        units.setRemoteValue("");
        // The fields are handed back as if the search screen had finished with RESULT_OK, sent
        // with the same intent the works screen started.
        shadowOf(works.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("fields", new ArrayList<>(List.of(site, units))));
        assertRows(1, list);
    }

    @Test
    public void theDashboardCountsEachSpecsWorks() {
        // A visible, non-deleted spec is needed for the dashboard to show its name and its counts.
        insert(db, "work_specs", "_id", 3, "name", "Installations", "visible", "true", "deleted", "false");
        for (long id = 1; id <= 2; id++) {
            // Both works are actionable, not deleted and not temporary, which gives the Assigned
            // count of 2.
            insert(db, "works", "_id", id, "work_spec_id", 3, "deleted", "false", "temporary", "false", "is_actionable", "true");
        }
        // an action done on the first work today: it counts as touched
        insert(db, "work_status_histories", "_id", 1, "local_work_id", 1, "created_time", DateUtils2.formatDate(new java.util.Date()));
        // Only work 1 has a status history dated today, so Touched is 1 and Not touched is 2 − 1 =
        // 1; no work has due data, and the second line of counts is expected to read all zeros.
        Activity dashboard = Robolectric.buildActivity(MyEffortActivity.class).setup().get();
        // The texts of the whole window are gathered, so the check holds whichever view shows the
        // spec's name and summary.
        List<String> texts = ScreenTexts.texts(dashboard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Installations"));
        assertTrue(texts.toString(), texts.contains("Assigned: 2  Touched: 1  Not touched: 1\nToday: 0  Overdue: 0  Incomplete: 0"));
    }

    @Test
    public void switchingAccountsListsTheSignedInAccountAndNotTheSyncsStagingFile() {
        // The signed-in user is found through the employeeId setting, which matches the emp_id of
        // the employees row seeded next.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeId", "1001");
        insert(db, "employees", "_id", 1, "emp_id", 1001, "emp_first_name", "Asha", "emp_last_name", "Rao");
        // A second database is created at AppUtils.getDatabasePath with employees and settings
        // tables holding json_data rows; the list must not be built from it, so exactly one
        // account is expected.
        SQLiteDatabase staging = SQLiteDatabase.openOrCreateDatabase(AppUtils.getDatabasePath(RuntimeEnvironment.getApplication()), null);
        staging.execSQL("CREATE TABLE employees (autoId INTEGER PRIMARY KEY, json_data TEXT)");
        staging.execSQL("CREATE TABLE settings (autoId INTEGER PRIMARY KEY, json_data TEXT)");
        staging.close();

        Activity accounts = Robolectric.buildActivity(MultiUserLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiUserLoginActivity.class).setAction("multiUser")).setup().get();
        ListView list = accounts.findViewById(R.id.mainListView);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row; its only text must be the first
        // and last name joined by one space.
        assertEquals("[Asha Rao]", ScreenTexts.texts(list.getAdapter().getView(0, null, list)).toString());
    }

    @Test
    public void switchingAccountsKeepsTheActiveDatabaseThatItChoseByPath() {
        // the account chosen on this screen is stored by its full path; no one is signed in to it
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", 0).edit()
                .putString("activeDB", db.getPath()).commit();
        // Only setup() runs here; the point is that opening the screen leaves the database file at
        // the stored path in place.
        Robolectric.buildActivity(MultiUserLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiUserLoginActivity.class).setAction("multiUser")).setup();
        // The path doubles as the assertion message, so a failure names the file that disappeared.
        assertTrue(db.getPath(), new java.io.File(db.getPath()).exists());
    }

    @Test
    public void appSettingsListTheStoredSettingsAndHideTheEmptyOnes() throws InterruptedException {
        // activeDB is set to a file name of the form effort_<digits>.sqlite; the screen is
        // expected to derive its OFFLINE DATABASE Created Datetime row from it.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", 0).edit()
                .putString("activeDB", "/data/effort_1766100000000.sqlite").commit();
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setSetting("LocalThemeColor", "Green");
        // An empty setting still gets a row, which is why three rows are counted below but only
        // two are visible.
        settings.setSetting("employeeUnderId", "");
        Activity screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertRows(3, list);
        List<String> texts = ScreenTexts.texts(list);
        assertTrue(texts.toString(), texts.contains("LocalThemeColor") && texts.contains("Green") && texts.contains("OFFLINE DATABASE Created Datetime"));
        // Visibility is read from each attached child, meaning the rows the list has created and
        // bound.
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            shown += list.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals("the empty setting's row is hidden", 2, shown);
    }

    /** The works are loaded off the main thread (a CursorLoader): waits up to 3 s for the rows. */
    private static void assertRows(int count, RecyclerView list) throws InterruptedException {
        // Each pass sleeps 10 ms and then drains the main looper so that loader results posted
        // from the background can reach the adapter; 300 passes give the 3 s bound, and the loop
        // stops as soon as the count matches.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Asserted after the loop, so a timeout fails with the last count seen instead of waiting
        // forever.
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void jobsFollowTheSavedJobFilters() {
        // Start one hour back and end one hour ahead, so every job is current when the screen
        // loads.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        // Three jobs with priorities 1, 2 and 3; with showLowPriorityJobs set to false, the list
        // is expected to drop exactly one of them and show two.
        for (int priority = 1; priority <= 3; priority++) {
            insert(db, "jobs", "_id", priority, "title", "Job " + priority, "priority", priority, "temporary", "false",
                    "deleted", "false", "completed", "false",
                    "start_time", DateUtils2.formatDate(start.getTime()), "end_time", DateUtils2.formatDate(end.getTime()));
        }
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("showLowPriorityJobs", "false");
        JobsActivity jobs = Robolectric.buildActivity(JobsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JobsActivity.class)).setup().get();
        ListView list = jobs.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // The setting changes after the screen was created, so reload has to read the settings
        // again; with current jobs switched off, none of the three remains.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("showCurrentJobsForMenu", "false");
        jobs.reload();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void customersListTheStoredCustomersAndTheAdvancedSearchFindsOneByAField() throws InterruptedException {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        insert(db, "customers", "_id", 2, "remote_id", 72, "name", "Lakeview Stores", "deleted", "false");
        ActivityController<CustomersActivity> customers = Robolectric.buildActivity(CustomersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomersActivity.class)).setup();
        RecyclerView list = customers.get().findViewById(R.id.customersRecyclerView);
        // Two rows, one for each stored customer that is not deleted.
        assertRows(2, list);
        View checkIn = list.getChildAt(0).findViewById(R.id.checkInLayout);
        assertEquals("", ((TextView) checkIn.findViewById(R.id.checkinoutButton)).getText().toString()); // a switch with no text of its own
        checkIn.performClick(); // a row's check-in switch: held off while its check-in runs
        assertFalse(checkIn.findViewById(R.id.checkinoutButton).isEnabled());

        // The menu item starts the advanced search for a result; the intent it used is replayed
        // into a real search activity.
        shadowOf(customers.get()).clickMenuItem(R.id.action_advanced_search);
        Intent open = shadowOf(customers.get()).getNextStartedActivityForResult().intent;
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class, open).setup().get();
        // With every criterion empty, the search shows the toast checked below.
        shadowOf(search).clickMenuItem(R.id.action_search);
        assertEquals("Please enter search criteria", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) search.findViewById(R.id.nameEditText)).setText("Lakeview");
        // With a name typed, the search sets a result intent; handed back to the customers screen,
        // it leaves only the second customer, whose name contains the typed text.
        shadowOf(search).clickMenuItem(R.id.action_search);
        shadowOf(customers.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertRows(1, list);
    }

    @Test
    public void aCheckOutStillWaitingForItsCheckInTimeIsListedWithItsMessage() throws InterruptedException {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        insert(db, "check_in_check_out_locations", "_id", 1, "local_customer_id", 1, "dirty", "true",
                "check_out_time", DateUtils2.formatDate(new java.util.Date()));
        // The seeded row is dirty and has a check-out time but no check-in time; the screen must
        // still list it under its customer together with the missing-time message.
        Activity checkIns = Robolectric.buildActivity(CheckInsActivity.class).setup().get();
        RecyclerView list = checkIns.findViewById(R.id.checkins_recycler_view);
        assertRows(1, list);
        // Measuring and laying the list out in a 480×800 area makes it create and bind its rows
        // before their texts are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> texts = ScreenTexts.texts(list);
        // The expected message ends with a space, and contains needs the exact string.
        assertTrue(texts.toString(), texts.contains("Sunrise Traders") && texts.contains("Check in time is missing "));
    }

    @Test
    public void entitiesListTheSyncedItemsAndTheAdvancedSearchKeepsThoseWithTheField() throws Exception {
        EntityDao entities = EntityDao.getInstance(RuntimeEnvironment.getApplication());
        // Lenient JSON with unquoted keys and single quotes, which org.json accepts; both items
        // belong to entity spec 8.
        for (String item : new String[]{"{entityId: 81, entitySpecId: 8, title: 'Pump P-100', deleted: false}",
                "{entityId: 82, entitySpecId: 8, title: 'Valve V-200', deleted: false}"}) {
            // The test relies on the second item being stored with local id 2, because the
            // entity_fields row below refers to that id.
            entities.saveEntity(EntityRecord.fromJson(new JSONObject(item), RuntimeEnvironment.getApplication(), null, entities));
        }
        // Size is the only field spec of spec 8, so findEditText below reaches its input.
        insert(db, "entity_field_specs", "_id", 11, "entity_spec_id", 8, "label", "Size", "type", 1, "display_order", 1);
        // Only the second entity has a Size value, M8.
        insert(db, "entity_fields", "local_entity_id", 2, "entity_spec_id", 8, "field_spec_id", 11, "remote_value", "M8");
        ActivityController<EntitiesActivity> list = Robolectric.buildActivity(EntitiesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EntitiesActivity.class).putExtra("_id", 8L)).setup();
        RecyclerView rows = list.get().findViewById(R.id.recyclerView);
        // Both items are listed by title, in this order.
        assertEquals(List.of("Pump P-100", "Valve V-200"), ScreenTexts.texts(rows));

        // Menu item 1 starts the advanced list search for a result.
        shadowOf(list.get()).clickMenuItem(1);
        Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        AdvancedListSearchActivity search = Robolectric.buildActivity(AdvancedListSearchActivity.class, open).setup().get();
        // The search form is built by work posted to the main looper, so the looper is drained
        // before its input is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        findEditText(search.findViewById(R.id.formLinearLayout)).setText("M8");
        shadowOf(search).clickMenuItem(R.id.action_search);
        shadowOf(list.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the result is handed back, only the entity whose Size field holds M8 remains.
        assertEquals(List.of("Valve V-200"), ScreenTexts.texts(rows));
    }

    @Test
    public void theAdvancedSearchTakesANumberFieldHoldingOnlyItsSign() {
        // The search is opened on its own for spec 8, whose only field spec is this one.
        insert(db, "entity_field_specs", "_id", 12, "entity_spec_id", 8, "label", "Quantity", "type", 2, "display_order", 1);
        AdvancedListSearchActivity search = Robolectric.buildActivity(AdvancedListSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedListSearchActivity.class).putExtra("entity_spec_id", 8L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A lone minus sign, which is no parseable number, must still let the search finish with
        // RESULT_OK.
        findEditText(search.findViewById(R.id.formLinearLayout)).setText("-");
        shadowOf(search).clickMenuItem(R.id.action_search);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
    }

    @Test
    public void holidaysShowTheYearsServerHolidaysWithTheirTitles() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        HolidayDao holidays = HolidayDao.getInstance(RuntimeEnvironment.getApplication());
        // The first holiday falls in the current year and the second on 1 January of the next, so
        // this year's view lists one row.
        holidays.insert(Holiday.fromJson(new JSONObject("{id: 1, title: 'Founders Day', desc: 'Office closed', date: '" + year + "-02-11'}"), null));
        holidays.insert(Holiday.fromJson(new JSONObject("{id: 2, title: 'New Year', desc: '', date: '" + (year + 1) + "-01-01'}"), null));
        HolidaysActivity screen = Robolectric.buildActivity(HolidaysActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HolidaysActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.holidaysRecyclerView);
        assertRows(1, list);
        assertTrue(ScreenTexts.texts(list).containsAll(List.of("Founders Day", "Office closed")));

        // nextYear switches the list to the following year; the count is already 1 before the
        // switch, so the loop waits for the new title to appear rather than for a count.
        shadowOf(screen).clickMenuItem(R.id.nextYear);
        for (int i = 0; i < 300 && !ScreenTexts.texts(list).contains("New Year"); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(ScreenTexts.texts(list).contains("New Year"));
    }

    /** The history screen of customer 1, once its cleanup pass has run. */
    private static CustomerHistoriesActivity historyOfCustomer1() throws InterruptedException {
        CustomerHistoriesActivity history = Robolectric.buildActivity(CustomerHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerHistoriesActivity.class).putExtra("localCustomerId", 1L)).setup().get();
        // The screen is returned only once loader 0 exists, or after 3 s, so tests that call
        // reload act on a screen whose loader is already in place.
        for (int i = 0; i < 300 && history.getSupportLoaderManager().getLoader(0) == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return history;
    }

    /** The customer search's form, once it has loaded off the main thread. */
    private static ViewGroup loadedForm(AdvancedCustomerSearchActivity search) throws InterruptedException {
        ViewGroup form = search.findViewById(R.id.formLinearLayout);
        for (int i = 0; i < 300 && form.getChildCount() == 0; i++) { // its form loads off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The form is returned even if the loop timed out with no children; callers then fail on
        // findEditText or on the texts.
        return form;
    }

    /**
     * Depth-first search that returns the first EditText in child order, the given view included,
     * or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check in the loop condition ends the loop at once for any view that is
        // not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void employeesAreListedOnceAndARowTapNamesTheEmployeeForTheLeaveQuota() throws Exception {
        // every sync saves the employees again
        for (int sync = 0; sync < 2; sync++) {
            // Two passes save the same two employees, so a list that kept duplicates would show
            // four rows instead of two.
            for (String employee : new String[]{"{empId:1004,empFirstName:Priya,empLastName:Nair}", "{empId:1005,empFirstName:Karan,empLastName:Shah}"}) {
                EmployeeDao.getInstance(RuntimeEnvironment.getApplication()).save(Employee.fromJson(new JSONObject(employee), RuntimeEnvironment.getApplication()));
            }
        }
        // employeeUnderId lists both emp ids, separated by a comma.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeUnderId", "1004,1005");
        // The show_leave_quota action is what makes a row tap open the leave types for that
        // employee.
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class,
                new Intent("show_leave_quota").setClass(RuntimeEnvironment.getApplication(), EmployeesActivity.class)).setup().get();
        RecyclerView list = employees.findViewById(R.id.employeesRecyclerView);
        assertRows(2, list);

        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The tapped row is found by its text, because the order of the two rows is not asserted.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenTexts.texts(list.getChildAt(i)).contains("Karan Shah")) {
                list.getChildAt(i).findViewById(R.id.employeesLayout).performClick();
            }
        }
        // Read from the application's shadow, so the started activity is seen whichever context
        // the row's listener used to start it.
        Intent quota = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(quota);
        assertEquals(LeaveTypesActivity.class.getName(), quota.getComponent().getClassName());
        assertEquals("Karan Shah", quota.getStringExtra("empName"));
    }

    @Test
    public void leaveTypesListTheTypesBeforeTheYearSettingsCome() {
        // The quota bound links leave-type entity 9101 of spec 9001, and the entities row gives
        // that entity its name; no year settings are stored.
        insert(db, "leave_type_quota_bounds", "_id", 1, "leave_type_entity_spec_id", 9001, "leave_type_entity_id", 9101, "lower_bound", 0);
        insert(db, "entities", "remote_id", 9101, "entity_spec_id", 9001, "list_identifier", "Casual Leave", "deleted", "false");
        LeaveTypesActivity types = Robolectric.buildActivity(LeaveTypesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveTypesActivity.class).putExtra("localEmployeeId", 1001L)).setup().get();
        // A single drain of the main looper must be enough for the type's name to show, even
        // though no year settings ever arrive.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ScreenTexts.texts(types.getWindow().getDecorView()).contains("Casual Leave"));
    }

    @Test
    public void theAdvancedWorkSearchStartsItsFirstFileTransferWithPendingMedia() {
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class)
                        .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The form id is read back from the screen's own intent after setup; it is 0 when no _id
        // extra is there, and the file row below is attached to it.
        long formId = search.getIntent().getLongExtra("_id", 0);
        // One file requested for download with no failures so far; with it, restartFileTransfer is
        // expected to report true.
        insert(db, "form_files", "_id", 1, "local_form_id", formId, "media_id", 77, "download_requested", "true", "media_download_failure_count", 0);
        assertTrue(search.restartFileTransfer());
        // Removes the pending file row once the check is done.
        db.delete("form_files", null, null);
    }

    @Test
    public void aCustomersHistoryShowsARouteRowFetchedFromTheServerThatHasNoLocalRoute() throws InterruptedException {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        CustomerHistoriesActivity history = historyOfCustomer1();
        RecyclerView list = history.findViewById(R.id.customerHistoriesRecyclerView);
        // what Load more saves for a route of this customer: no assigned route of it is stored here
        String today = DateUtils2.formatDate(new java.util.Date());
        // This type 3 row has a title and today's start and end times; no route of this customer
        // is stored, yet the row must still be listed.
        insert(db, "customer_histories", "_id", 61, "type", 3, "title", "Western Beat", "start_time", today, "end_time", today);
        // reload is needed because the row is inserted after the screen has already loaded.
        history.reload();
        assertRows(1, list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(ScreenTexts.texts(list).toString(), ScreenTexts.texts(list).contains("Western Beat"));
    }

    @Test
    public void aFreshAdvancedCustomerSearchOffersAnInputForTheCustomerFormsField() throws InterruptedException {
        // A non-withdrawn form spec with one searchable field; a fresh search must build an input
        // for that field.
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        insert(db, "field_specs", "_id", 21, "form_spec_id", 504, "unique_id", "f-region", "type", 1, "label", "Region",
                "display_order", 1, "required", "false", "searchable_field", "true");
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        ViewGroup form = loadedForm(search);
        assertNotNull(findEditText(form)); // the Region criterion can be typed in
    }

    @Test
    public void aLocationPickedOnTheMapLeavesTheCustomerSearchsActiveFieldAlone() throws InterruptedException {
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A field with local value 4 is made the active field before the location picker is asked
        // for.
        FormField2 picked = new FormField2();
        picked.setLocalValue("4");
        search.activeField = picked;
        // A null view is passed; the handler starts the picker for a result, and that intent is
        // read back next.
        search.onModifyLocationButtonClick(null);
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        // The picker returns its latitude and longitude as strings; the active field's local value
        // must still be 4 afterwards.
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("latitude", "18.52").putExtra("longitude", "73.85"));
        assertEquals("4", picked.getLocalValue());
    }

    @Test
    public void aCustomersHistoryHidesAWorksPriorityThatIsNoneOrHidden() throws InterruptedException {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        insert(db, "work_specs", "_id", 3, "name", "Pump service");
        CustomerHistoriesActivity history = historyOfCustomer1();
        RecyclerView list = history.findViewById(R.id.customerHistoriesRecyclerView);
        // two works of this customer: the first has no priority, the second's is set but hidden
        for (long work = 5; work <= 6; work++) {
            insert(db, "works", "_id", work, "work_spec_id", 3, "deleted", "false", "temporary", "false", "local_form_id", work);
            insert(db, "fields", "local_form_id", work, "field_type", 7, "local_value", 1);
        }
        // Work 6 also gets its priority field, matched by the work-priority skeleton spec id, with
        // value 2 but marked not visible.
        insert(db, "fields", "local_form_id", 6, "local_value", 2, "field_visible", "false",
                "field_skeleton_form_field_spec_id", in.dorsanex.effortplus.provider.EffortProvider.WorkSkeletonFieldSpecIds.workPriority);
        history.reload();
        // Two rows, one for each work; in both, the priority view must be GONE.
        assertRows(2, list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.priorityTextView).getVisibility());
        }
    }

    @Test
    public void aCustomersHistoryRecreatedFromSavedStateStillShowsThatCustomer() {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        ActivityController<CustomerHistoriesActivity> history = Robolectric.buildActivity(CustomerHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerHistoriesActivity.class).putExtra("localCustomerId", 1L)).setup();
        // recreate saves the state, destroys the activity and builds a new one; the new instance's
        // subtitle must still name customer 1.
        history.recreate();
        assertEquals("Sunrise Traders", history.get().getSupportActionBar().getSubtitle());
    }

    @Test
    public void anOnlineWorkSearchSetToRegularSearchDoesNotAskForGlobalSearch() throws InterruptedException {
        // is_online_work is true for this spec; the URL the search builds is read back later from
        // effort_api_responses.
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation", "is_online_work", "true");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class)
                        .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Regular search is chosen before the search runs, so the recorded URL must carry
        // isGlobalSearch=false.
        shadowOf(search).clickMenuItem(R.id.regularSearch);
        shadowOf(search).clickMenuItem(R.id.action_advanced_search);
        for (int i = 0; i < 300 && !search.isFinishing(); i++) { // the search runs off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Try-with-resources closes the cursor even when an assertion inside fails.
        try (android.database.Cursor url = db.rawQuery("SELECT value FROM effort_api_responses WHERE key = 'work_search_url'", null)) {
            assertTrue(url.moveToFirst());
            assertTrue(url.getString(0), url.getString(0).contains("isGlobalSearch=false"));
        }
    }

    @Test
    public void editingAWorkSearchWhoseFormSpecIsNotStoredKeepsTheScreenOpen() {
        // No form_specs row exists for the spec's form unique id, and no form_spec_id extra is
        // passed.
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class).putExtra("work_spec_id", 3L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Choosing Edit form must leave the screen open even though its form spec cannot be found.
        shadowOf(search).clickMenuItem(R.id.editForm);
        assertFalse(search.isFinishing());
    }

    @Test
    public void aWorkSearchForAFormNoLongerStoredClosesWithoutLoadingIt() {
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        // The _id extra names form 99, which was never stored, so the screen is expected to finish
        // during setup instead of loading it.
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class)
                        .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L).putExtra("_id", 99L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aCustomersHistoryShowsTheAddressOfAWorkWithCoordinatesInARowThatShowedARoute() throws InterruptedException {
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "street", "MG Road", "deleted", "false");
        insert(db, "work_specs", "_id", 3, "name", "Pump service");
        CustomerHistoriesActivity history = historyOfCustomer1();
        RecyclerView list = history.findViewById(R.id.customerHistoriesRecyclerView);
        // a work of this customer with a location, and a route row
        insert(db, "works", "_id", 5, "work_spec_id", 3, "deleted", "false", "temporary", "false", "local_form_id", 5);
        // This field ties work 5 to customer 1 through the work-customer skeleton spec id.
        insert(db, "fields", "local_form_id", 5, "field_type", 7, "local_value", 1,
                "field_skeleton_form_field_spec_id", in.dorsanex.effortplus.provider.EffortProvider.WorkSkeletonFieldSpecIds.workCustomer);
        // A second field of the work holds a comma-separated coordinate pair, which is the
        // location the comment above refers to.
        insert(db, "fields", "local_form_id", 5, "field_type", 18, "remote_value", "12.97,77.59");
        String today = DateUtils2.formatDate(new java.util.Date());
        insert(db, "customer_histories", "_id", 61, "type", 3, "title", "Western Beat", "start_time", today, "end_time", today);
        history.reload();
        assertRows(2, list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Finds which of the two laid-out rows shows the route, since the order of the rows is not
        // asserted.
        int route = ScreenTexts.texts(list.getChildAt(0)).contains("Western Beat") ? 0 : 1;
        RecyclerView.ViewHolder recycled = list.getChildViewHolder(list.getChildAt(route));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(recycled, 1 - route); // the route row's views now show the work
        TextView address = recycled.itemView.findViewById(R.id.agendaJobAddressTextView);
        // The work's address is expected to be the customer's name and street joined by a comma,
        // and shown even in a holder that last showed a route.
        assertEquals("Sunrise Traders, MG Road", address.getText().toString());
        assertEquals(View.VISIBLE, address.getVisibility());
    }

    @Test
    public void theCustomerSearchsKeyboardActionMovesToTheNextFieldThatHasNoEditableOrVisibleFlag() throws InterruptedException {
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        // Two searchable fields, F1 and F2, each flagged as identifier and visible_for_client, in
        // display order 1 and 2.
        for (int order = 1; order <= 2; order++) {
            insert(db, "field_specs", "_id", 20 + order, "form_spec_id", 504, "unique_id", "f-" + order, "type", 1, "label", "Field " + order,
                    "selector", "F" + order, "identifier", "true", "visible_for_client", "true", "display_order", order, "required", "false", "searchable_field", "true");
        }
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        ViewGroup form = loadedForm(search);
        // IME_ACTION_NEXT on the first field's input must make F2, the next field in display
        // order, the active field.
        findEditText(form).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        assertEquals("F2", search.activeField.getSelector());
    }

    @Test
    public void aCustomerSearchRecreatedAfterRotationStillShowsItsEntityPicker() throws InterruptedException {
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        // A type 14 field with type_extra 8, labelled Site; after recreation its Pick Site control
        // must still be offered.
        insert(db, "field_specs", "_id", 21, "form_spec_id", 504, "unique_id", "f-site", "type", 14, "type_extra", "8", "label", "Site",
                "selector", "SITE", "display_order", 1, "required", "false", "searchable_field", "true");
        ActivityController<AdvancedCustomerSearchActivity> search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // recreate builds a new activity, so the form is awaited again on the instance returned by
        // search.get().
        search.recreate();
        ViewGroup form = loadedForm(search.get());
        assertTrue(ScreenTexts.texts(form).toString(), ScreenTexts.texts(form).contains("Pick Site"));
    }

    @Test
    public void anAdvancedCustomerSearchWithADropdownFieldHandsBackItsCriteria() throws InterruptedException {
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        insert(db, "field_specs", "_id", 21, "form_spec_id", 504, "unique_id", "f-grade", "type", 5, "label", "Grade",
                "selector", "GRADE", "display_order", 1, "required", "false", "searchable_field", "true");
        // The Grade field gets a single value spec.
        insert(db, "field_value_specs", "_id", 31, "field_spec_id", 21, "value", "Gold");
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        // The form is loaded before the search runs; the search must still end with RESULT_OK
        // while Grade is left unset.
        ViewGroup form = loadedForm(search);
        ((EditText) search.findViewById(R.id.nameEditText)).setText("Lakeview");
        shadowOf(search).clickMenuItem(R.id.action_search);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
    }

    @Test
    public void theAdvancedWorkSearchKeepsItsScreenRespondingWhileItsFormLoads() throws InterruptedException {
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        insert(db, "field_specs", "_id", 21, "form_spec_id", 503, "unique_id", "f-site", "type", 1, "label", "Site",
                "display_order", 1, "required", "false", "searchable_field", "true");
        // tasks counts the AsyncTasks started, screenWentOn is released by the test thread, and
        // screenWaited records whether the held task timed out.
        java.util.concurrent.atomic.AtomicInteger tasks = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.CountDownLatch screenWentOn = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean screenWaited = new java.util.concurrent.atomic.AtomicBoolean();
        // the second task, the form's load after its details fetch, is held (at most 3 s) until the screen goes on
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                // Only the second task waits. A timeout means the main thread could not get to
                // countDown within 3 s, which would happen if the screen blocked on that held
                // task.
                if (tasks.incrementAndGet() == 2 && !screenWentOn.await(3, java.util.concurrent.TimeUnit.SECONDS)) {
                    screenWaited.set(true);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The task runs on its own new thread either way: after the wait for the second task,
            // or at once for every other task.
            task.run();
        }).start());
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class)
                        .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L)).setup().get();
        // Waits until the second task has started; it is counted before it blocks.
        for (int i = 0; i < 300 && tasks.get() < 2; i++) { // the details fetch runs off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The latch is released only here, after the main looper has been drained, so a screen
        // that waited on the held load would make that task time out first.
        screenWentOn.countDown();
        ViewGroup form = search.findViewById(R.id.formLinearLayout);
        for (int i = 0; i < 300 && form.getChildCount() == 0; i++) { // its form loads off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // False means the latch was released before the 3 s ran out.
        assertFalse(screenWaited.get()); // the screen went on while its form loaded
        assertNotNull(findEditText(form)); // the Site criterion can be typed in
    }

    /** A work search on Notes, Region and Pincode, Pincode hidden while Region is North: its form, loaded and settled. */
    private ViewGroup workSearchWithPincodeHiddenForNorth() throws InterruptedException {
        insert(db, "work_specs", "_id", 3, "name", "Installations", "form_spec_unique_id", "installation");
        insert(db, "form_specs", "_id", 503, "unique_id", "installation", "title", "Installation");
        String[] labels = {"Notes", "Region", "Pincode"};
        for (int order = 1; order <= 3; order++) {
            insert(db, "field_specs", "_id", 20 + order, "form_spec_id", 503, "unique_id", "f-" + order, "type", 1, "label", labels[order - 1],
                    "selector", labels[order - 1].toUpperCase(), "display_order", order, "required", "false", "searchable_field", "true");
        }
        // A single criterion on field 23, Pincode, that compares the REGION field with North; the
        // tests below expect Pincode hidden only while Region is North.
        insert(db, "visibility_criterias", "_id", 1, "form_spec_id", 503, "field_spec_id", 23, "field_type", 1, "target_field_expression", "REGION",
                "field_data_type", 1, "condition", 1, "value", "North", "visibility_type", 1, "conjunction", 1);
        AdvancedWorkSearchActivity search = Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedWorkSearchActivity.class)
                        .putExtra("work_spec_id", 3L).putExtra("form_spec_id", 503L)).setup().get();
        ViewGroup form = search.findViewById(R.id.formLinearLayout);
        for (int i = 0; i < 300 && form.getChildCount() == 0; i++) { // its form loads off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // idleFor moves the clock on by one second, so the delayed refreshes posted by the load
        // run before the form is returned.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the refreshes that its load asks for
        return form;
    }

    @Test
    public void aWorkSearchFieldHiddenOnlyForARegionStaysShownWhileNoRegionIsGiven() throws InterruptedException {
        ViewGroup form = workSearchWithPincodeHiddenForNorth();
        // Child 2 is Pincode; with Region still empty, it must stay shown.
        assertTrue(findEditText(form.getChildAt(2)).isShown());
    }

    @Test
    public void aWorkSearchFieldLeftAfterOneThatNothingDependsOnStillRefreshesTheFieldsThatDependOnIt() throws InterruptedException {
        ViewGroup form = workSearchWithPincodeHiddenForNorth();
        EditText notes = findEditText(form.getChildAt(0));
        EditText region = findEditText(form.getChildAt(1));
        // The focus listeners are called directly, gaining focus and then losing it, as a user
        // moving through the fields would.
        notes.getOnFocusChangeListener().onFocusChange(notes, true);
        notes.getOnFocusChangeListener().onFocusChange(notes, false); // no field depends on Notes
        shadowOf(android.os.Looper.getMainLooper()).idle();
        region.setText("North");
        region.getOnFocusChangeListener().onFocusChange(region, true);
        region.getOnFocusChangeListener().onFocusChange(region, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the refresh runs after a short delay
        // Pincode is hidden only if leaving Region still triggered its dependents' refresh, even
        // after Notes was left first.
        assertFalse(findEditText(form.getChildAt(2)).isShown());
    }

    @Test
    public void leavingACustomerSearchFieldThatDrivesNothingLetsALaterFieldRefreshTheFieldsItFilters() throws InterruptedException {
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        for (int order = 1; order <= 2; order++) {
            insert(db, "field_specs", "_id", 20 + order, "form_spec_id", 504, "unique_id", "f-" + order, "type", 1, "label", "Field " + order,
                    "selector", "F" + order, "display_order", order, "required", "false", "searchable_field", "true");
        }
        // The filtering criterion refers to F2, so F2 drives a refresh and F1 drives nothing.
        insert(db, "list_filtering_criterias", "_id", 41, "form_spec_id", 504, "type", 1, "reference_field_expression_id", "F2");
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        ArrayList<View> inputs = new ArrayList<>();
        // addFocusables gathers the form's focusable inputs in FOCUS_DOWN order, which here is F1
        // and then F2.
        loadedForm(search).addFocusables(inputs, View.FOCUS_DOWN);
        inputs.get(0).requestFocus();
        inputs.get(1).requestFocus(); // leaves F1, which drives nothing
        shadowOf(android.os.Looper.getMainLooper()).idle();
        inputs.get(0).requestFocus(); // leaves F2, which the criterion filters by
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading != null && loading.isShowing()); // the refresh of F2's dependents has begun
    }
    /**
     * A data source (row 51) on this machine that answers body and keeps each request's query and
     * X-Api-Key header, asked with the value of the field fieldUniqueId as paramName.
     */
    private com.sun.net.httpserver.HttpServer dataSource(String body, String paramName, String fieldUniqueId,
            java.util.Queue<String> requests) throws java.io.IOException {
        // Port 0 lets the system pick a free port; the real port is read back for the stored url.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lookup", exchange -> {
            // Each request is recorded as its raw query, a space, and then the first X-Api-Key
            // header, which is null when the header is absent.
            requests.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("X-Api-Key"));
            // The length is body.length(), a char count, which equals the byte count written only
            // for ASCII bodies such as those used here.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // The url points at this server's /lookup context, under data source id 51, which the
        // caller's header and mapping rows refer to.
        insert(db, "data_source_form_specs", "_id", 51, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/lookup", "deleted", "false");
        insert(db, "data_source_request_params", "_id", 61, "form_spec_data_source_id", 51, "param_name", paramName,
                "field_spec_unique_id", fieldUniqueId, "is_static", "false");
        return server;
    }

    /** The criteria of a customer search on Code and one other field, searched once Code (C7) has fetched the data source. */
    private String customerSearchAfterItsDataSource(String uniqueId, int type, String label) throws InterruptedException {
        insert(db, "form_specs", "_id", 504, "unique_id", "customer-form", "title", "Customer", "purpose", 4, "withdrawn", "false");
        insert(db, "field_specs", "_id", 21, "form_spec_id", 504, "unique_id", "f-code", "type", 1, "label", "Code",
                "selector", "CODE", "display_order", 1, "required", "false", "searchable_field", "true");
        // The second field comes after Code in display order, and its selector is its label in
        // upper case.
        insert(db, "field_specs", "_id", 22, "form_spec_id", 504, "unique_id", uniqueId, "type", type, "label", label,
                "selector", label.toUpperCase(), "display_order", 2, "required", "false", "searchable_field", "true");
        AdvancedCustomerSearchActivity search = Robolectric.buildActivity(AdvancedCustomerSearchActivity.class).setup().get();
        EditText code = findEditText(loadedForm(search));
        // Focus, typed text, then loss of focus: the same sequence a user produces when leaving
        // the Code field.
        code.requestFocus();
        code.setText("C7");
        code.clearFocus(); // leaving the field fetches its data source
        // isReadOnly is polled while the fetch runs; the loop ends once it turns false, or after 3
        // s.
        for (int i = 0; i < 300 && search.isReadOnly; i++) { // the fetch runs off the main thread
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        shadowOf(search).clickMenuItem(R.id.action_search);
        // The criteria come back as one string of label-and-value pairs, each written as "label:
        // value; ".
        return shadowOf(search).getResultIntent().getStringExtra("searchCriteria");
    }

    @Test
    public void aCustomerSearchFieldsDataSourceIsAskedWithItsHeadersAndFillsTheFieldItMapsTo() throws Exception {
        java.util.Queue<String> requests = new java.util.concurrent.ConcurrentLinkedQueue<>();
        com.sun.net.httpserver.HttpServer server = dataSource("{\"city\":\"Pune\"}", "code", "f-code", requests);
        try {
            // A static header is added to data source 51; the test then checks that its value
            // reached the server.
            insert(db, "data_source_request_headers", "_id", 71, "form_spec_data_source_id", 51, "header_name", "X-Api-Key",
                    "header_text", "k-123", "is_static", "true");
            // the data source lies outside any section
            insert(db, "data_source_response_mappings", "_id", 81, "form_spec_data_source_id", 51, "value_path", "city", "field_spec_unique_id", "f-city");
            // City is filled from the response's city path, so both fields appear in the criteria,
            // in display order.
            assertEquals("Code: C7; City: Pune; ", customerSearchAfterItsDataSource("f-city", 1, "City"));
            // peek reads the first recorded request; String.valueOf turns an empty queue into
            // "null", so the check fails instead of throwing.
            assertTrue(String.valueOf(requests.peek()).endsWith(" k-123"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNumberADataSourceSendsForACustomerSearchsDateFieldIsNotTakenAsADate() throws Exception {
        com.sun.net.httpserver.HttpServer server = dataSource("{\"due\":42}", "code", "f-code", new java.util.concurrent.ConcurrentLinkedQueue<>());
        try {
            // The due path maps to the field of type 3, while the response sends the bare number
            // 42.
            insert(db, "data_source_response_mappings", "_id", 81, "form_spec_data_source_id", 51, "value_path", "due", "field_spec_unique_id", "f-due");
            // Only Code appears, so the number does not end up as a value in that field.
            assertEquals("Code: C7; ", customerSearchAfterItsDataSource("f-due", 3, "Due"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aWorkSearchFieldsDataSourceIsAskedWithTheFieldsValueAndHeadersAndFillsTheFieldItMapsTo() throws Exception {
        java.util.Queue<String> requests = new java.util.concurrent.ConcurrentLinkedQueue<>();
        // The data-source rows are inserted only after the form has loaded, so they must be read
        // when Notes is left, not when the form is built.
        ViewGroup form = workSearchWithPincodeHiddenForNorth();
        com.sun.net.httpserver.HttpServer server = dataSource("{\"region\":\"East\"}", "notes", "f-1", requests);
        try {
            insert(db, "data_source_request_headers", "_id", 71, "form_spec_data_source_id", 51, "header_name", "X-Api-Key",
                    "header_text", "k-123", "is_static", "true");
            // the data source lies outside any section
            insert(db, "data_source_response_mappings", "_id", 81, "form_spec_data_source_id", 51, "value_path", "region", "field_spec_unique_id", "f-2");
            // Child 0 is Notes, whose unique id f-1 is the one the request parameter takes its
            // value from.
            EditText notes = findEditText(form.getChildAt(0));
            notes.getOnFocusChangeListener().onFocusChange(notes, true);
            notes.setText("N7");
            notes.getOnFocusChangeListener().onFocusChange(notes, false); // leaving the field fetches its data source
            // Waits for Region, child 1, to read East, the value the mapping writes into f-2 from
            // the response.
            for (int i = 0; i < 300 && !"East".equals(findEditText(form.getChildAt(1)).getText().toString()); i++) { // the fetch runs off the main thread
                Thread.sleep(10);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertEquals("East", findEditText(form.getChildAt(1)).getText().toString());
            // The pattern accepts notes=N7 anywhere among the query's parameters, followed by the
            // recorded header value.
            assertTrue(requests.stream().anyMatch(request -> request.matches("(.*&)?notes=N7(&.*)? k-123")));
        } finally {
            // stop(0) shuts the server down without waiting, and it sits in finally so a failed
            // assertion does not leave the server running.
            server.stop(0);
        }
    }
}
