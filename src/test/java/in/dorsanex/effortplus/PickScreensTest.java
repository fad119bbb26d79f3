/*
 * Opens each picker activity under Robolectric with a "pick" intent, acts on its list as a user
 * would, and reads the result the activity sets through ShadowActivity. Rows go straight into the
 * app's database through ScreenTexts.insert, in setUp for the entity pickers and inside single
 * tests for employees and routes, so each screen loads known data. RecyclerViews are measured and
 * laid out by hand before any child is read, because nothing else lays them out here.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pickers return what the user taps in the extras their callers read. */
@RunWith(RobolectricTestRunner.class)
public class PickScreensTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // The screens read this writable database from EffortDatabaseHelper, so rows inserted here
        // appear in them.
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Entities 5 and 6 belong to spec 2 and entity 7 to spec 3. A picker opened for spec 2
        // must therefore list exactly two rows, as the first test checks.
        insert(db, "entities", "_id", 5, "entity_spec_id", 2, "list_identifier", "Bolt", "deleted", "false");
        insert(db, "entities", "_id", 6, "entity_spec_id", 2, "list_identifier", "Nut", "deleted", "false");
        insert(db, "entities", "_id", 7, "entity_spec_id", 3, "list_identifier", "Other list", "deleted", "false");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The given intent keeps its action and extras and only gains the component. setup runs
        // create, start and resume, so the returned screen is ready for clicks.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void entityPickerReturnsTheTappedEntity() {
        EntitiesActivity picker = open(EntitiesActivity.class, new Intent("pick").putExtra("_id", 2L));
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Explicit measure and layout bounds make the RecyclerView create its row views. Without
        // them, getChildAt has no rows to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row is clicked, and the result is expected to carry entity 6.
        list.getChildAt(1).findViewById(R.id.entityItem).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(6L, shadow.getResultIntent().getLongExtra("localEntityId", 0L));
    }

    @Test
    public void multiPickerStartsWithTheGivenIdsAndReturnsTheTickedOnes() {
        EntitiesForMultiListActivity picker = open(EntitiesForMultiListActivity.class,
                new Intent("pick").putExtra("_id", 2L).putExtra("ids", new String[]{"5"}).putExtra("section_spec_id", 12L));
        ListView list = picker.findViewById(android.R.id.list);
        assertTrue(list.isItemChecked(0));
        list.setItemChecked(1, true);
        shadowOf(picker).clickMenuItem(1);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(List.of("5", "6"), result.getStringArrayListExtra("localEntityIds"));
        assertEquals(12L, result.getLongExtra("section_spec_id", 0L));
    }

    @Test
    public void employeePickerReturnsTheEmployeeWhoseNameIsTapped() {
        insert(db, "employees", "_id", 2, "emp_id", 1002, "emp_first_name", "Ravi", "emp_last_name", "Menon");
        // employeeUnderId is set to the inserted employee's emp_id, 1002. The picker must then
        // return that row's local _id, 2, not its emp_id.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeUnderId", "1002");
        EmployeesActivity picker = open(EmployeesActivity.class, new Intent("pick"));
        FormScreensTest.idle(); // its list loads in the background
        RecyclerView list = picker.findViewById(R.id.employeesRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View name = list.getChildAt(0).findViewById(R.id.employeeNameTextView);
        assertEquals("Ravi Menon", ((TextView) name).getText().toString());
        while (!name.hasOnClickListeners()) { // the tap goes to the name's first clickable parent
            name = (View) name.getParent();
        }
        name.performClick();
        assertEquals(2L, shadowOf(picker).getResultIntent().getLongExtra("localEmployeeId", 0L));
    }

    @Test
    public void routePickerReturnsTheRoutePlanId() {
        insert(db, "route_plans", "_id", 31, "name", "North beat", "deleted", "false");
        AssignedRoutesActivity picker = open(AssignedRoutesActivity.class, new Intent("pick"));
        ListView list = picker.findViewById(android.R.id.list);
        // performItemClick with a null view still fires the item-click listener at position 0 with
        // that row's id, which is all the activity needs to set its result.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals(31L, shadowOf(picker).getResultIntent().getLongExtra("RouteId", 0L));
    }
}
