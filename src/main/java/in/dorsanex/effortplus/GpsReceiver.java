package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Target of the GPS updates that LocationCaptureServiceForForm requests for form captures
 * (request code 1). LocationManager puts each fix under KEY_LOCATION_CHANGED ("location"), the
 * extra LocationUpdateServiceForForm reads; the fix is handed on to that service, which fills the
 * unfinalized GPS records with it. Broadcasts without a fix (provider on/off) are dropped.
 */
public class GpsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = getClass().getSimpleName();
        EffortApplication.log(tag, "In onReceive.");
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            EffortApplication.log(tag, "No location in the broadcast.");
            return;
        }
        Intent work = new Intent();
        work.putExtra("location", location);
        LocationUpdateServiceForForm.enqueueLocationWork(context, work);
    }
}
