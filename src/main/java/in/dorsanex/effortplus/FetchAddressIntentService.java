/*
 * Geocodes the address text in the "workAddress" extra on the IntentService worker thread, then
 * either reports the coordinates or stores a distance. Without an active, connected network the
 * intent is dropped and nothing is broadcast. When the lookup fails or finds nothing,
 * broadcastResult sends a local broadcast with status 1. When it succeeds with no action or an
 * unrecognised action, it sends status 0. The actions "updateWorkDistance" and
 * "updateCustomerDistance" instead measure from the last known position and save that distance
 * without broadcasting. The fields workId, flag and latLng carry per-intent values from
 * onHandleIntent into broadcastResult.
 */
package in.dorsanex.effortplus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorksDao;

import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Stays null until a lookup succeeds and is not reset between intents, so a status 1 broadcast
     * carries whatever value is held at that moment.
     */
    private LatLng latLng = null;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    Long workId;
    /**
     * Copied from the "flag" extra, 0 when absent, and echoed back in the broadcast.
     */
    int flag;

    /**
     * Status 0 means coordinates were found and 1 means none were. The bundle is nested under the
     * "workAddress" extra of the broadcast intent. LocalBroadcastManager delivers it only to
     * receivers registered in this process.
     */
    private void broadcastResult(int result) {
        Bundle localIntentBundle = new Bundle();

        /*
         * Puts the result into the bundle
         */
        localIntentBundle.putParcelable(".LOCATION_DATA_EXTRA", latLng);
        localIntentBundle.putString(".RESULT_DATA_KEY", "service not available");
        localIntentBundle.putInt("Result status", result);
        localIntentBundle.putLong("localWorkId", workId);
        localIntentBundle.putInt("flag", flag);

        /*
         * Creates a new Intent carrying the bundle
         */
        Intent localIntent = new Intent("com.example.android.threadsample.BROADCAST").putExtra("workAddress", localIntentBundle);
        /*
         * Broadcasts the Intent.
         */
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check comes first, so isConnected is never called on missing network info.
        boolean isAvailable = connectivityManager.getActiveNetworkInfo() != null;
        isAvailable = isAvailable && connectivityManager.getActiveNetworkInfo().isConnected();
        return isAvailable;
    }

    /**
     * Sets no action or work id, so the handled intent ends in a plain coordinate broadcast with
     * localWorkId 0.
     */
    public static Intent createAddressIntent(Context context, String address){
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("workAddress", address);
        return intent;
    }


    /**
     * Sets no action; a caller that wants a distance update has to set one on the returned intent.
     */
    public static Intent createWorkIntent(Context context, String address, Long localWorkId,int flag){
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("workAddress", address);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("flag",flag);
        return intent;
    }

    /**
     * Written when createLocationIntent builds an intent, not when that intent is handled. It is
     * kept for later intents until replaced, and while non-null it takes priority over the stored
     * last known coordinates.
     */
    public static Location lastLocation;
    public static Intent createLocationIntent(Context context, String address, Long localWorkId,Location location){
        lastLocation = location;
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("workAddress", address);
        intent.putExtra("localWorkId", localWorkId);
        return intent;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isNetworkAvailable()) {
            return;
        }

        Geocoder geocoderService = new Geocoder(this, Locale.getDefault());

        String locationString = intent.getStringExtra("workAddress");
        double latitude=0;
        double longitude=0;

        // A missing "localWorkId" becomes 0.
        workId = intent.getLongExtra("localWorkId", 0);
        flag = intent.getIntExtra("flag",0);
        String action = intent.getAction();
        List<Address> addresses;
        try {
            // Asks for at most two matches, but only the first is used. Any exception, such as the
            // geocoder being unavailable, is treated like no match.
            addresses = geocoderService.getFromLocationName(locationString, 2);
        }catch(Exception e){
            addresses = null;
        }

        if (addresses == null || addresses.size() == 0) {
            broadcastResult(1);

        } else {
            Address address = addresses.get(0);

            latitude = address.getLatitude();
            longitude = address.getLongitude();
            if(action!=null){
                if(action.equals("updateWorkDistance")){
                    SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
                    WorksDao workDao = WorksDao.getInstance(getApplicationContext());

                    double lastlatitude=0;
                    double lastlongitude=0;

                    // Stored strings "12.97" and "77.59" parse to those coordinates. An empty or
                    // missing value leaves both at 0, which skips the update below. Text that is
                    // not a number makes parseDouble throw out of this method.
                    if(lastLocation == null){
                        String lastlatitudetext = settings.getString("lastknownLatitude");
                        String lastlongitudetext = settings.getString("lastknownLongitude");
                        if(!TextUtils.isEmpty(lastlatitudetext) && !TextUtils.isEmpty(lastlongitudetext)){
                            lastlatitude = Double.parseDouble(lastlatitudetext);
                            lastlongitude = Double.parseDouble(lastlongitudetext);
                        }
                    }else{
                        lastlatitude = lastLocation.getLatitude();
                        lastlongitude = lastLocation.getLongitude();
                    }

                    // A zero latitude or longitude is read as "no known position", so points
                    // exactly on the equator or prime meridian are also skipped. The stored
                    // distance is in metres.
                    if((lastlatitude!=0)&&(lastlongitude!=0)){
                        float[] results = new float[1];
                        Location.distanceBetween(lastlatitude, lastlongitude, latitude, longitude, results);
                        workDao.setDistance(results[0], workId);
                    }
                }else if(action.equals(("updateCustomerDistance"))){
                    SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
                    CustomerRepository customerDao = CustomerRepository.getInstance(getApplicationContext());

                    double lastlatitude=0;
                    double lastlongitude=0;

                    if(lastLocation == null){
                        String lastlatitudetext = settings.getString("lastknownLatitude");
                        String lastlongitudetext = settings.getString("lastknownLongitude");
                        if(!TextUtils.isEmpty(lastlatitudetext) && !TextUtils.isEmpty(lastlongitudetext)){
                            lastlatitude = Double.parseDouble(lastlatitudetext);
                            lastlongitude = Double.parseDouble(lastlongitudetext);
                        }
                    }else{
                        lastlatitude = lastLocation.getLatitude();
                        lastlongitude = lastLocation.getLongitude();
                    }

                    if((lastlatitude!=0 )&& (lastlongitude!=0)){
                        float[] results = new float[1];
                        Location.distanceBetween(lastlatitude, lastlongitude, latitude, longitude, results);
                        // The customer row is keyed by the same "localWorkId" extra that works
                        // use.
                        customerDao.setDistance(results[0], workId);
                    }
                }else{
                    // Unknown actions are handled like a missing action and report the
                    // coordinates.
                    latLng = new LatLng(latitude, longitude);
                    broadcastResult(0);
                }
            }else {
                latLng = new LatLng(latitude, longitude);
                broadcastResult(0);
            }
        }
    }
}
