/*
 * Checks that a location handed to LocationCaptureService.onLocationCaptured is stored through
 * LocationsDao, still unfinalized and dirty, and that the DAO then reports a record waiting on
 * each of the GPS, network and fused sources.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.Context;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.LocationRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The location captured when a route plan is completed (purpose 10) is saved unfinalized, so
 * that the fixes the receivers get fill it in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationCaptureServiceTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
    }

    @Test
    public void aCapturedRouteLocationWaitsForTheReceiversFixes() {
        LocationsDao locations = LocationsDao.getInstance(context);
        // This precondition is needed: with nothing captured yet, no record waits for GPS, so the
        // true value read after the capture can only come from the captured record.
        assertFalse(locations.hasUnfinalizedGps());
        LocationRecord captured = new LocationRecord();
        captured.setPurpose(10);
        captured.setForId(5L);
        captured.setValid(true);

        // The service is built through its lifecycle and the capture method is called directly, so
        // no intent or binding takes part.
        Robolectric.buildService(LocationCaptureService.class).create().get().onLocationCaptured(captured);

        // The saved record is looked up by the same purpose and for-id pair, 10 and 5, that were
        // set on the captured record.
        LocationRecord saved = locations.getLatestByPurposeAndForId(10, 5);
        assertFalse(saved.getLocationFinalized());
        assertTrue(saved.getDirty());
        assertTrue(locations.hasUnfinalizedGps());
        assertTrue(locations.hasUnfinalizedNetwork());
        assertTrue(locations.hasUnfinalizedFused());
    }
}
