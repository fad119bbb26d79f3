package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.dao.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that fill a form or a leave, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeId", "70");
    }

    @Test
    public void legacyFormScreenOpensTheSignInFormToFill() {
        insert(db, "form_specs", "_id", 12, "title", "Attendance");
        Intent signIn = FormActivity.createIntent(RuntimeEnvironment.getApplication(), 12L, true);
        assertEquals(0L, signIn.getLongExtra("_id", -1L));
        AppCompatActivity form = Robolectric.buildActivity(FormActivity.class, signIn).setup().get();
        assertEquals("Attendance", form.getSupportActionBar().getTitle());
        assertEquals("Sign-in", shadowOf(form).getOptionsMenu().getItem(0).getTitle());
    }

    @Test
    public void aLeaveIsAppliedOnceForTheSameDays() {
        LeaveActivity first = Robolectric.buildActivity(LeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveActivity.class).putExtra("_id", 0L)).setup().get();
        first.apply(1L, 0, 0);
        assertTrue(first.isFinishing());

        // the same days again overlap the applied leave and are refused
        LeaveActivity second = Robolectric.buildActivity(LeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveActivity.class).putExtra("_id", 0L)).setup().get();
        second.apply(1L, 0, 0);
        assertFalse(second.isFinishing());
    }
}
