/*
 * Drives the three form-location broadcast receivers and LocationUpdateServiceForForm directly,
 * and reads the outcome either from the JobScheduler's pending jobs or from LocationsDao. The
 * first two tests look only at whether a broadcast queues a job, and which one. The last two
 * capture a record through LocationCaptureService, then pass a GPS fix to the form service's
 * onHandleWork. They expect the DAO to report no record still waiting for GPS afterwards, whether
 * or not a cached fix was applied before the capture.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The receivers of the form location updates hand each fix to LocationUpdateServiceForForm, which
 * fills the unfinalized records; a broadcast without a fix starts no work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationReceiversTest {

    /**
     * JUnit makes a new test instance for each test, so this field is read again in every test's
     * own Robolectric environment.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lists the jobs that the receivers scheduled and that have not run yet. Counting the pending
     * jobs counts the hand-offs to the form service.
     */
    private List<JobInfo> pendingJobs() {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /**
     * The coordinates are fixed for every fix, so only the provider name differs between the
     * receivers' fixes.
     */
    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        return location;
    }

    @Test
    public void eachReceiverHandsItsFixToTheFormLocationService() {
        // A fused result arrives as a LocationResult under the Play services extra key, not under
        // LocationManager.KEY_LOCATION_CHANGED, which the GPS and network receivers read.
        new FusedReceiver().onReceive(context, new Intent()
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix("fused")))));
        List<JobInfo> jobs = pendingJobs();
        assertEquals(1, jobs.size());
        // The hand-off is expected to use job id 1000 and to name LocationUpdateServiceForForm as
        // its service.
        assertEquals(1000, jobs.get(0).getId());
        assertEquals(LocationUpdateServiceForForm.class.getName(), jobs.get(0).getService().getClassName());

        new GpsReceiver().onReceive(context, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix("gps")));
        new NetworkReceiver().onReceive(context, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix("network")));
        // The count is still one after the GPS and network fixes. JobScheduler replaces a pending
        // job scheduled again under the same id, so the later hand-offs must reuse that id instead
        // of adding jobs.
        assertEquals(1, pendingJobs().size());
    }

    @Test
    public void aBroadcastWithoutAFixStartsNoWork() {
        new FusedReceiver().onReceive(context, new Intent());
        // A provider-enabled broadcast has no KEY_LOCATION_CHANGED extra, so together with the
        // empty fused intent it covers the broadcasts that carry no fix.
        new GpsReceiver().onReceive(context, new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void aGpsFixSavesThePendingRecordBeforeItsWorkEnds() throws Exception {
        Singletons.reset();
        // The shadowed LocationManager has the network provider turned on before the capture, so
        // both the capture and the later fix handling run with it enabled.
        org.robolectric.Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        in.dorsanex.effortplus.dao.LocationsDao locations = in.dorsanex.effortplus.dao.LocationsDao.getInstance(context);
        in.dorsanex.effortplus.model.LocationRecord captured = new in.dorsanex.effortplus.model.LocationRecord();
        captured.setPurpose(10);
        captured.setForId(5L);
        captured.setValid(true);
        Location cached = fix("gps");
        // The cached fix is set 60,000 ms, one minute, in the past. AppUtils.applyLocation puts it
        // on the record before capture, and the record must still be saved waiting for GPS.
        cached.setTime(System.currentTimeMillis() - 60_000);
        AppUtils.applyLocation(captured, "gps", cached, true, false, context);
        org.robolectric.Robolectric.buildService(LocationCaptureService.class).create().get().onLocationCaptured(captured);
        assertTrue(locations.hasUnfinalizedGps());

        Location gps = fix("gps");
        // A current timestamp makes this fix newer than the cached one applied to the record.
        gps.setTime(System.currentTimeMillis());
        // onHandleWork is called on the created service with the fix under the "location" extra,
        // so the work runs at once on the test thread instead of through the scheduler.
        org.robolectric.Robolectric.buildService(LocationUpdateServiceForForm.class).create().get()
                .onHandleWork(new Intent().putExtra("location", gps));
        org.junit.Assert.assertFalse(locations.hasUnfinalizedGps());
    }

    @Test
    public void aGpsFixFillsARecordCapturedWithoutAnyFix() throws Exception {
        Singletons.reset();
        org.robolectric.Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        in.dorsanex.effortplus.dao.LocationsDao locations = in.dorsanex.effortplus.dao.LocationsDao.getInstance(context);
        in.dorsanex.effortplus.model.LocationRecord captured = new in.dorsanex.effortplus.model.LocationRecord();
        captured.setPurpose(10);
        captured.setForId(5L);
        captured.setValid(true);
        // Unlike the test above, no location is applied before the capture, so the GPS fix must
        // fill a record that has no fix at all.
        org.robolectric.Robolectric.buildService(LocationCaptureService.class).create().get().onLocationCaptured(captured);

        Location gps = fix("gps");
        gps.setTime(System.currentTimeMillis());
        org.robolectric.Robolectric.buildService(LocationUpdateServiceForForm.class).create().get()
                .onHandleWork(new Intent().putExtra("location", gps));
        org.junit.Assert.assertFalse(locations.hasUnfinalizedGps());
    }
}
