package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.LocationRecord;

/**
 * Captures one location the way LocationCaptureServiceForForm does, for a purpose that no screen
 * waits for (10: a route plan was completed, with the route as "for_id"), and saves it. The record
 * is saved unfinalized, so that the fixes the GPS, network and fused receivers get fill it in
 * (LocationUpdateServiceForForm) until it is finalized.
 */
public class LocationCaptureService extends LocationCaptureServiceForForm {

    static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    @Override
    protected void onLocationCaptured(LocationRecord location) {
        location.setLocationFinalized(false);
        if (location.getGpsFinalized() == null) {
            location.setGpsFinalized(false);
        }
        if (location.getNetworkFinalized() == null) {
            location.setNetworkFinalized(false);
        }
        if (location.getFusedFinalized() == null) {
            location.setFusedFinalized(false);
        }
        location.setDirty(true);
        LocationsDao.getInstance(getApplicationContext()).saveLocation(location);
    }
}
