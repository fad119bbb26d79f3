package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationResult;

/**
 * Target of the fused location updates that EffortApplication requests for form captures (request
 * code 5, with LocationCaptureServiceForForm.purposeExtra). Each fix is handed to
 * LocationUpdateServiceForForm under the "location" extra, which fills the unfinalized fused
 * records with it and stops these updates when none are left.
 */
public class FusedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EffortApplication.log("FusedReceiver", "In onReceive.");
        Location location = null;
        if (LocationResult.hasResult(intent)) {
            location = LocationResult.extractResult(intent).getLastLocation();
        } else if (intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
            location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        }
        // Availability-only broadcasts carry no fix; there is nothing to fill records with.
        if (location == null) {
            EffortApplication.log("FusedReceiver", "No location in the broadcast.");
            return;
        }
        Intent work = new Intent();
        work.putExtra("location", location);
        LocationUpdateServiceForForm.enqueueLocationWork(context, work);
    }
}
