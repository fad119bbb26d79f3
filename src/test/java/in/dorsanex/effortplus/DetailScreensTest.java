package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static in.dorsanex.effortplus.ScreenTexts.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that show one item open from the intent another screen sends (the item's local id
 * as "_id") and show that item from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeId", "70");
    }

    private static List<String> open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void employeeAndEntityShowTheirFields() {
        insert(db, "employees", "_id", 7, "emp_id", 71, "emp_first_name", "Asha", "emp_last_name", "Rao",
                "emp_no", "E-9", "emp_phone", "5550101", "manager_id", 70);
        insert(db, "employees", "_id", 8, "emp_id", 70, "emp_first_name", "Ravi", "emp_last_name", "Das");
        List<String> employee = open(EmployeeActivity.class, new Intent("view").putExtra("_id", 7L));
        assertTrue(employee.toString(), employee.containsAll(List.of("Asha Rao", "E-9", "5550101", "Ravi Das")));

        insert(db, "entities", "_id", 5, "entity_spec_id", 2, "list_identifier", "Bolt", "deleted", "false");
        insert(db, "entity_field_specs", "_id", 11, "entity_spec_id", 2, "label", "Size", "type", 1, "display_order", 1);
        insert(db, "entity_fields", "local_entity_id", 5, "field_spec_id", 11, "remote_value", "M8");
        List<String> entity = open(EntityActivity.class, new Intent().putExtra("_id", 5L));
        assertTrue(entity.toString(), entity.containsAll(List.of("Bolt", "Size", "M8")));
    }

    @Test
    public void jobShowsItsPriorityAndANewJobIsMadeInTheJobForm() {
        insert(db, "jobs", "_id", 3, "title", "Fix pump", "priority", 1, "temporary", "false", "deleted", "false");
        List<String> job = open(JobActivity.class, new Intent().putExtra("_id", 3L));
        assertTrue(job.toString(), job.containsAll(List.of("Fix pump", "High")));

        Activity newJob = Robolectric.buildActivity(JobActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JobActivity.class).putExtra("_id", 0L).putExtra("localCustomerId", 4L))
                .setup().get();
        Intent form = shadowOf(newJob).getNextStartedActivity();
        assertEquals(FollowUpJobActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(4L, form.getLongExtra("customer", 0L));
    }

    @Test
    public void dayPlanShowsItsCustomersAndMessageIsMarkedRead() {
        insert(db, "customers", "_id", 4, "name", "Acme Stores");
        insert(db, "day_planners", "_id", 9, "date", "2024-05-06", "local_customer_ids", "4", "deleted", "false");
        List<String> dayPlan = open(DayPlanActivity.class, new Intent().putExtra("_id", 9L));
        assertTrue(dayPlan.toString(), dayPlan.contains("Acme Stores"));

        insert(db, "messages", "_id", 2, "message", "Stock audit on Friday", "read", "false", "deleted", "false");
        List<String> message = open(MessageActivity.class, new Intent().putExtra("_id", 2L));
        assertTrue(message.toString(), message.contains("Stock audit on Friday"));
        assertTrue(MessageDao.getInstance(RuntimeEnvironment.getApplication()).isRead(2L));
    }

    @Test
    public void customerShowsItsDetailsAndANewCustomerIsEnteredInTheCustomerScreen() {
        insert(db, "customers", "_id", 4, "name", "Acme Stores", "phone", "5550199");
        List<String> customer = open(CustomerActivity.class, new Intent().putExtra("_id", 4L));
        assertTrue(customer.toString(), customer.containsAll(List.of("Acme Stores", "5550199")));

        Activity newCustomer = Robolectric.buildActivity(CustomerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerActivity.class).putExtra("localCustomerId", 0L)).create().get();
        assertEquals(CustomerSummaryActivity.class.getName(),
                shadowOf(newCustomer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(newCustomer.isFinishing());
    }
}
