/*
 * Transparent activity that captures one device location for a caller and returns it through
 * setResult while a non-cancelable progress dialog is shown. onCreate reads the serialized
 * CurrentLocationCallback and the intent action, registers a local receiver for the timeout
 * broadcast and schedules the timeout. It then asks, according to settings, either the Play
 * services fused provider or the platform GPS and network providers for fixes. The first fix a
 * listener gets stops its updates and finishes with RESULT_OK plus the "object", "action" and
 * "location" extras. The timeout and the case where both providers are off also finish with
 * RESULT_OK, but they carry only "object".
 */
package in.dorsanex.effortplus.provider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.Utils;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.siemens.R;

public class CaptureCurrentLocationDialogActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read from the "object" extra and echoed back in every result intent this activity builds.
     */
    public CurrentLocationCallback workItem = null;
    public Context context = null;
    /**
     * Action of the launching intent, returned as the "action" extra only with a fix.
     */
    public String action = null;

    private SettingsStore settings;

    private FusedLocationListener fusedListener;
    /**
     * Static so the static request and remove methods share it; each onCreate replaces it with a
     * listener bound to that activity instance.
     */
    private static GpsLocationListener locationListener;
    private LocationManager locationManager;
    private TimeoutReceiver timeoutReceiver;
    private ProgressDialog pdLoading;

    private GoogleApiClient googleApiClient;

    private static final LocationRequest locationRequest;

    /**
     * Selectors for stopLocationRequests; any other value does nothing.
     */
    public static int STOP_ALL_UPDATES = 1;
    public static int STOP_NETWORK_UPDATES = 2;
    public static int STOP_GPS_UPDATES = 3;
    public static int STOP_FUSED_UPDATES = 4;

    static {
        // Built once per class with a 5000 ms interval, a 16 ms fastest interval and a single
        // update, so fused delivery ends by itself after the first fix.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(16);
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(100);
    }

    /**
     * Always reports RESULT_OK; the callers of this method in this class add no "location" extra.
     */
    public void setResultIntent(Intent resultIntent){
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Builds the Play services client once and connects it unless it is already connected or
     * connecting; onConnected then starts the fused request. If both the GPS and network providers
     * are off, it finishes at once with only the work item, even while the client is still
     * connecting.
     */
    private void checkLocationProviders() {
        if ((googleApiClient == null)) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                    getApplicationContext());

            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();
        }
        if ((googleApiClient != null) && !googleApiClient.isConnected()
                && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPS = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPS && !isNetwork) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("object", workItem);
            setResultIntent(resultIntent);
            finish();
        }
    }

    /**
     * Rechecks isConnected before requesting, and keeps the new listener in fusedListener so that
     * onDestroy and STOP_FUSED_UPDATES can remove it.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        if ((googleApiClient != null) && googleApiClient.isConnected()){

            fusedListener = new FusedLocationListener();
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                    fusedListener);

        }

    }

    /**
     * A failed or suspended connection is not handled, which leaves finishing to the timeout
     * receiver.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is locked only below Android O; from O on, orientation is left to the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Transparent);
        setContentView(R.layout.activity_capture_current_location_dialog);

        context = this;
        // getSerializableExtra gives null when the extra is absent, and workItem then goes back as
        // null.
        workItem = (CurrentLocationCallback) getIntent()
                .getSerializableExtra("object");
        this.action = getIntent().getAction();

        settings = SettingsStore.getInstance(getApplicationContext());

        // The receiver is registered before the timeout is scheduled, so an early timeout
        // broadcast is not missed.
        timeoutReceiver = new TimeoutReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.LOCATION_TIMED_OUT");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(timeoutReceiver,
                        intentFilter);
        // Must be assigned before requestGpsUpdates and requestNetworkUpdates run, because both
        // register this static field.
        locationListener = new GpsLocationListener();

        // Timeout in milliseconds; with no stored value it is 180000 ms, which is three minutes.
        long timeoutTime = settings.getLong(
                "commentLocationTimeout", 180000L);

        // onDestroy cancels the alarm keyed by this same action string.
        Utils.scheduleLocationTimeout(getApplicationContext(),
                timeoutTime);

        // Not cancelable and not closed by an outside touch, so it stays up until onDestroy
        // dismisses it.
        pdLoading = new ProgressDialog(this);
        pdLoading.setMessage("Capturing location. Please wait...");
        pdLoading.setCanceledOnTouchOutside(false);
        pdLoading.setCancelable(false);
        pdLoading.show();

        // A nonzero code shows the library's error dialog, but setup continues either way.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            GooglePlayServicesUtil.showErrorDialogFragment(resultCode, this, 0);
        }

        // The fused settings win over the device-location setting; when neither branch applies, no
        // updates are requested and the timeout broadcast ends the screen.
        if (AppUtils.isFusedProvider(settings)
                || AppUtils.isAlternateFusedProvider(settings))
            checkLocationProviders();
        else if (Utils.isDeviceLocationEnabled(settings)) {
            requestGpsUpdates(getApplicationContext());
            requestNetworkUpdates(getApplicationContext());
        }

    }

    /**
     * Synchronized on the class and registers the shared listener for GPS every 5000 ms with no
     * minimum distance. A missing location permission throws SecurityException, which is
     * swallowed, and that provider then stays silent.
     */
    public static synchronized void requestGpsUpdates(Context context) {
        SettingsStore.getInstance(context);
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
        } catch (SecurityException e) {
        }

    }

    /**
     * Same as requestGpsUpdates for the network provider, using the same listener object.
     */
    public static synchronized void requestNetworkUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener);
        } catch (SecurityException e) {
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_capture_current_location_dialog,
                menu);
        return true;
    }

    /**
     * Has the same effect as removeLocationListenerStatic: removeUpdates drops every registration
     * of the shared listener, GPS and network alike.
     */
    private synchronized void removeLocationListener(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
    }

    private static void removeLocationListenerStatic(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
    }

    /**
     * Because GPS and network share one listener, each of the first three selectors removes both
     * providers' updates. STOP_FUSED_UPDATES touches only the Play services request and is skipped
     * when there is no client. Every exception is swallowed.
     */
    public void stopLocationRequests(int stop) {
        try {
            if (stop == STOP_ALL_UPDATES) {
                removeLocationListener(getApplicationContext());
                removeLocationListenerStatic(getApplicationContext());
            } else if (stop == STOP_NETWORK_UPDATES) {
                removeLocationListener(getApplicationContext());
            } else if (stop == STOP_GPS_UPDATES) {
                removeLocationListenerStatic(getApplicationContext());
            } else if (stop == STOP_FUSED_UPDATES) {
                if (googleApiClient != null)
                    LocationServices.FusedLocationApi
                            .removeLocationUpdates(googleApiClient, fusedListener);
            }

        }catch (Exception e){}
    }

    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed leaks its window, so it is
        // dismissed here.
        if (pdLoading != null && pdLoading.isShowing())
            pdLoading.dismiss();
        // A single try wraps the remaining steps, so an exception in one skips the steps after it;
        // stopLocationRequests catches its own exceptions.
        try{
            // Fused updates are removed while the client is still connected, and only then is it
            // disconnected.
            if(googleApiClient != null && googleApiClient.isConnected() && fusedListener != null)
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(googleApiClient, fusedListener);
            stopLocationRequests(STOP_FUSED_UPDATES);
            if (googleApiClient != null)
                googleApiClient.disconnect();
            // Removes the platform listener from both providers, even when the fused path was
            // used.
            stopLocationRequests(STOP_ALL_UPDATES);
            Utils.cancelAlarm("in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0, getApplicationContext());

            // context was set to this activity in onCreate, matching the instance used at
            // registration.
            if (timeoutReceiver != null)
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context)
                        .unregisterReceiver(timeoutReceiver);

        }catch(Exception e){}
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
    }

    private class GpsLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            // Whichever provider, GPS or network, delivers the first non-null fix provides the
            // result.
            if (location != null) {
                // Stopped before finishing so that no second fix tries to set the result again.
                stopLocationRequests(STOP_ALL_UPDATES);
                Intent intent = new Intent();
                intent.putExtra("object", workItem);
                intent.putExtra("action", action);
                intent.putExtra("location", location);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }

        }

        /**
         * Provider changes are only printed; disabling a provider does not end the screen.
         */
        public void onProviderDisabled(String provider) {
            System.out.println("loc " + provider);
        }

        public void onProviderEnabled(String provider) {
            System.out.println("loc " + provider);
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            System.out.println("loc " + provider);
        }
    }

    /**
     * Unlike the GPS listener it has no null check, and the one-update request means it fires at
     * most once per request.
     */
    private class FusedLocationListener implements com.google.android.gms.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            stopLocationRequests(STOP_FUSED_UPDATES);
            Intent intent = new Intent();
            intent.putExtra("object", workItem);
            intent.putExtra("action", action);
            intent.putExtra("location", location);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public class TimeoutReceiver extends BroadcastReceiver {

        public void onReceive(Context ctx, Intent intent) {

            try {
                // This local action hides the field, and the timeout result carries no "action"
                // extra.
                String action = intent.getAction();
                if ("in.dorsanex.effortplus.LOCATION_TIMED_OUT"
                        .equalsIgnoreCase(action)) {
                    if ("in.dorsanex.effortplus.LOCATION_TIMED_OUT"
                            .equalsIgnoreCase(action)) {
                        
                        Toast.makeText(getApplicationContext(), "Could not able to get the location, location capture timed out", Toast.LENGTH_LONG).show();
                    }
                    // RESULT_OK with only "object", the same shape as the result when both
                    // providers are off.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("object", workItem);
                    setResultIntent(resultIntent);
                    finish();
                }
            }catch (Exception e){}

        }

    }

}
