/*
 * Robolectric tests of HomeActivity, each resetting Singletons, seeding settings, icons and other
 * rows, then building the activity and polling its views. waitUntil drives every wait: it idles
 * the main looper between checks, since the screen's work finishes off the main thread. Tiles are
 * found in the decor view by their icon-id tag or their visible text, and opened screens are read
 * as the application's next started intent. The work switch test answers each
 * LocationCaptureActivity request through locationCaptured, then checks the stored start/stop
 * record and the StopWorkAlarmReceiver alarms. HostJobs is installed as the job scheduler shadow.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.siemens.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its tiles and drawer from the server's icons, and work started and stopped from its switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobs.class)
public class HomeScreenTest {

    @Test
    public void theSwitchStartsWorkThenStopsItTheRecordKeepsBothTimesAndTheWorkEndAlarmFollows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Granted before the activity is built, because each switch click leads to a location
        // capture.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setSetting("employeeId", "1001");
        settings.setSetting("remoteSyncTime", "2026-01-01 09:00:00");
        // the server's start / stop work icon (32) shows the switch
        HomeScreenIconDao.getInstance(app).saveIcon(HomeScreenIconDto.fromJson(new JSONObject().put("id", 1).put("itemId", "32")
                .put("displayOrder", 1).put("itemType", 3).put("visibility", true).put("appId", 0).put("mediaId", 0), app));
        // Today's Calendar.DAY_OF_WEEK gets a working hour spanning almost the whole day.
        WorkingHoursDao.getInstance(app).save(WorkingHour.fromJson(new JSONObject().put("id", 1).put("day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
                .put("startTime", "2026-01-01T00:00:00Z").put("endTime", "2026-01-01T23:59:00Z"), app));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SwitchCompat toggle = home.findViewById(R.id.startStopWorkSwitch);
        // The switch is disabled until the screen's background refresh has set it.
        waitUntil(toggle::isEnabled);

        toggle.performClick();
        locationCaptured(home);
        // Waiting for the switch to be enabled again as well as "working" makes sure the start has
        // fully finished before the record is read.
        waitUntil(() -> settings.getBoolean("working", false) && toggle.isEnabled());
        // startWorkForId holds the id of the start/stop record that the switch last wrote.
        StartWorkStopWorkLocation record = StartWorkStopWorkDao.getInstance(app).findById(settings.getLong("startWorkForId"));
        assertNotNull(record.getStartWorkTime());
        assertNull(record.getStopWorkTime());
        // Starting work schedules exactly one alarm aimed at StopWorkAlarmReceiver.
        assertEquals(1, workEndAlarms(app));

        toggle.performClick();
        locationCaptured(home);
        waitUntil(() -> !settings.getBoolean("working", false) && toggle.isEnabled());
        assertFalse(toggle.isChecked());
        // The same id is read after stopping, so it is the start's record, now holding both times.
        record = StartWorkStopWorkDao.getInstance(app).findById(settings.getLong("startWorkForId"));
        assertNotNull(record.getStartWorkTime());
        assertNotNull(record.getStopWorkTime());
        // Stopping work removes the alarm that the start scheduled.
        assertEquals(0, workEndAlarms(app));
    }

    /**
     * Counts only PendingIntent alarms whose saved intent targets StopWorkAlarmReceiver; alarms
     * without an operation are skipped by the null check.
     */
    private static long workEndAlarms(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(StopWorkAlarmReceiver.class.getName())).count();
    }

    @Test
    public void theServersIconsBecomeTilesAndDrawerEntriesThatOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        SettingsStore.getInstance(app).setSetting("employeeId", "1001");
        // Each number serves as the icon's id, item id and display order, and later as the tile's
        // tag and the drawer menu item id.
        int[] items = {2, 30};  // Customers, Help
        for (int item : items) {
            HomeScreenIconDao.getInstance(app).saveIcon(HomeScreenIconDto.fromJson(new JSONObject().put("id", item).put("itemId", String.valueOf(item))
                    .put("displayOrder", item).put("itemType", 3).put("visibility", true).put("appId", 0).put("mediaId", 0), app));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> withTag(home.getWindow().getDecorView(), 2) != null);
        withTag(home.getWindow().getDecorView(), 2).performClick();
        // getNextStartedActivity removes the intent it returns, so the drawer check below sees
        // only the activity started after this one.
        assertEquals(CustomersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // Lets the drawer finish opening before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(30, 0);
        // Runs the menu action's queued work so HelpActivity's start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWorkSpecTileWhoseSubmenuFlagTheServerLeftOutOpensItsDefaultAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        SettingsStore.getInstance(app).setSetting("employeeId", "1001");
        // The work spec row gives the tile its text, "Installation", which the test finds it by.
        ScreenTexts.insert(EffortDatabaseHelper.getInstance(app).getWritableDatabase(), "work_specs",
                "_id", 801, "name", "Installation", "deleted", "false", "visible", "true");
        // the seed's work spec icon, its "subMenuEnabled" left out; default action 2 views the works
        HomeScreenIconDao.getInstance(app).saveIcon(HomeScreenIconDto.fromJson(new JSONObject().put("id", 20).put("itemId", "801")
                .put("displayOrder", 20).put("itemType", 4).put("visibility", true).put("appId", 0).put("mediaId", 0)
                .put("defaultAction", "2"), app));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View[] tile = new View[1];
        // A one-element array lets the lambda hand back the view it found.
        waitUntil(() -> (tile[0] = withText(home.getWindow().getDecorView(), "Installation")) != null);
        // The matched text view has no click listener of its own, so the loop climbs to the first
        // ancestor that has one, the tile.
        while (!tile[0].hasOnClickListeners()) {
            tile[0] = (View) tile[0].getParent();
        }
        tile[0].performClick();
        // Default action 2 opens the works list even though the icon gives no submenu flag.
        assertEquals(WorksActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLeaveWaitingForTheSyncKeepsWorkFromStartingWhenTheCompanyAsksSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setSetting("employeeId", "1001");
        settings.setSetting("remoteSyncTime", "2026-01-01 09:00:00");
        // Together these two settings make pending sync items count against starting work.
        settings.setSetting("dontAllowUserToSignInWithSyncPendingItems", "true");
        settings.setSetting("dontAllowUserToSignInWithSyncPendingItemsDaily", "true");
        // Creates the leave that waits for the sync; nothing in this test runs the sync.
        Robolectric.buildActivity(LeaveActivity.class, new Intent(app, LeaveActivity.class).putExtra("_id", 0L)).setup().get()
                .apply(1L, 0, 0);
        HomeScreenIconDao.getInstance(app).saveIcon(HomeScreenIconDto.fromJson(new JSONObject().put("id", 2).put("itemId", "2")
                .put("displayOrder", 2).put("itemType", 3).put("visibility", true).put("appId", 0).put("mediaId", 0), app));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the refresh that builds the tiles sets the switch first
        waitUntil(() -> withTag(home.getWindow().getDecorView(), 2) != null);
        // Checked only after the tiles appear, because the refresh sets the switch before it
        // builds the tiles.
        assertFalse(((SwitchCompat) home.findViewById(R.id.startStopWorkSwitch)).isEnabled());
    }

    /** The visible text view with this text. */
    private static View withText(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text. isShown excludes
        // views that are hidden themselves or through a parent. The search is depth first, so the
        // first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tile that the icon of this item type became. */
    private static View withTag(View view, int item) {
        // Comparing through Integer.equals handles views without a tag, whose getTag returns null,
        // without unboxing.
        if (Integer.valueOf(item).equals(view.getTag(R.id.home_screen_icon_id))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withTag(((ViewGroup) view).getChildAt(i), item);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** LocationCaptureActivity, opened for the switch, answers with a fix; a confirmation is accepted. */
    private static void locationCaptured(Activity home) throws Exception {
        Intent[] capture = new Intent[1];
        // Each poll removes one started intent, so intents started before LocationCaptureActivity
        // are dropped until the capture request arrives.
        waitUntil(() -> (capture[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null
                && capture[0].getComponent() != null && capture[0].getComponent().getClassName().equals(LocationCaptureActivity.class.getName()));
        // Answers the capture with RESULT_OK and an empty LocationRecord under "location".
        shadowOf(home).receiveResult(capture[0], Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog may be an older one already closed, so its positive button is clicked
        // only while it is showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The home's tasks run off the main thread: waits up to 5 s, the main looper running meanwhile. */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // The condition is checked once before any sleep, so one already met costs no wait.
        boolean met = condition.getAsBoolean();
        // 250 rounds of 20 ms give the 5 s limit.
        for (int i = 0; i < 250 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        // Fails the test if the condition was still unmet after the last round.
        assertTrue(met);
    }
}
