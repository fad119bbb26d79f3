package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list screens list what their caller asked for, narrowed by the filters they keep. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        WorksActivity.onlineWorkIds.clear();
        WorksActivity.worksAddedFromServer = false;
    }

    @Test
    public void worksListsTheSpecsWorksAndThenOnlyTheServerSearchResults() throws InterruptedException {
        insert(db, "work_specs", "_id", 3, "name", "Installations");
        for (long id = 1; id <= 3; id++) {
            insert(db, "works", "_id", id, "work_spec_id", id == 3 ? 4 : 3, "deleted", "false", "temporary", "false");
        }
        ActivityController<WorksActivity> works = Robolectric.buildActivity(WorksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorksActivity.class).putExtra("_id", 3L)).setup();
        RecyclerView list = works.get().findViewById(R.id.worksRecyclerView);
        assertRows(2, list);

        WorksActivity.onlineWorkIds.add(2L);
        WorksActivity.worksAddedFromServer = true;
        works.get().reload();
        assertRows(1, list);

        // back leaves the search results before it leaves the screen
        works.get().onBackPressed();
        assertRows(2, list);
    }

    /** The works are loaded off the main thread (a CursorLoader): waits up to 3 s for the rows. */
    private static void assertRows(int count, RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void jobsFollowTheSavedJobFilters() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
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

        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("showCurrentJobsForMenu", "false");
        jobs.reload();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void leaveTypesListTheTypesBeforeTheYearSettingsCome() {
        insert(db, "leave_type_quota_bounds", "_id", 1, "leave_type_entity_spec_id", 9001, "leave_type_entity_id", 9101, "lower_bound", 0);
        insert(db, "entities", "remote_id", 9101, "entity_spec_id", 9001, "list_identifier", "Casual Leave", "deleted", "false");
        LeaveTypesActivity types = Robolectric.buildActivity(LeaveTypesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveTypesActivity.class).putExtra("localEmployeeId", 1001L)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ScreenTexts.texts(types.getWindow().getDecorView()).contains("Casual Leave"));
    }
}
