/*
 * Shows an employee's recorded route on a map for today, yesterday or the day before, chosen by
 * three day buttons. onCreate sets up the stores, registers a local receiver, asks for the map
 * asynchronously and connects the Google API client. onMapReady stores the map and logs an on-load
 * entry; onConnected loads the selected day and starts location updates, which onLocationChanged
 * rebroadcasts locally. loadLocations queries the store for the day's start and end range and
 * passes a non-empty result to drawRoute, which redraws markers and a polyline and fits the
 * camera. The buttons, loadLocations and the options menu all read selectedDay, and drawing needs
 * the map to be ready first.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TravelHistoryStore;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.TrackedLocation;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TravelHistoryActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    public GoogleApiClient googleApiClient;

    private SettingsStore database;
    private EmployeeDao appSettings;
    /**
     * Stays 0 until onMapReady sets it to 12; moveCamera uses it only when a route has a single
     * point.
     */
    int zoomLevel = 0;
    Context context;
    private Toolbar toolbar;
    private LocationReceiver locationReceiver;
    private GoogleMap map;
    private TravelHistoryStore locationRepository;
    private MapOnLoadLogDao uiHelper;
    /**
     * Cleared by onCreate and reload, and set again by LocationReceiver when a current-location
     * broadcast arrives.
     */
    private boolean locationsLoaded = true;
    /**
     * Markers of the route now drawn; zoomToMarkers builds its camera bounds from them, and
     * drawRoute empties the list whenever it clears the map so the two stay in step.
     */
    private List<Marker> markers = new ArrayList<>();
    private ProgressBar progressSpinner;
    private Button todayButton;
    private Button yesterdayButton;
    private Button dayBeforeYesterdayButton;
    /**
     * How many days back from today to show: 0 is today, 1 yesterday, 2 the day before; any other
     * value makes loadLocations draw nothing.
     */
    private int selectedDay = 0;

    // Request for the employee's current location
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(100);

    /**
     * Picks the icon by role, with endLocation checked first: red for the end, green for the
     * start, orange for every point in between. Nothing is added when the map is not ready or
     * latLng is null.
     */
    private void addMarker(LatLng latLng, String title, boolean startLocation,
                           boolean endLocation, LatLng prevLatLng) {
        if (map == null) {
            return;
        }
        MarkerOptions options = new MarkerOptions();
        Marker marker;
        if (latLng != null) {
            if (endLocation) {
                options.title(title);
                options.position(latLng);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_red));
                marker = map.addMarker(options);
                markers.add(marker);
            } else {
                if (startLocation) {
                    options.title(title);
                    options.position(latLng);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_green));
                    marker = map.addMarker(options);
                    markers.add(marker);
                } else {
                    options.title(title);
                    options.position(latLng);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_orange));
                    marker = map.addMarker(options);
                    markers.add(marker);
                }
            }
        }
    }

    /**
     * Replaces whatever is on the map with the given route. For example, three points with
     * coordinates give a green, an orange and a red marker joined by one polyline, and the camera
     * is then fitted to all three.
     */
    private void drawRoute(ArrayList<TrackedLocation> route) {
        // Before onMapReady there is nothing to draw on, so only the marker list is reset.
        if (map == null) {
            if (markers != null) {
                markers.clear();
            }
            return;
        }

        // Removes the previous day's markers and polyline; the marker list is cleared too so
        // zoomToMarkers sees only the new route.
        map.clear();
        if (markers != null) {
            markers.clear();
        }

        // loadLocations only passes non-empty routes; an empty one would reach the loop below with
        // no iterations and add an empty polyline.
        int numberOfLocations = route.size();

        // A single point gets only a start marker and a camera move at zoomLevel, since there is
        // no second point for a line and no span for bounds.
        if (numberOfLocations == 1) {
            Double startLatitude = route.get(0).getLatitude();
            Double startLongitude = route.get(0).getLongitude();

            if ((startLatitude != null) && (startLongitude != null)) {
                LatLng startLatLng = new LatLng(startLatitude, startLongitude);
                // Marker titles show month abbreviation, day and 24-hour time of the recorded fix.
                String label = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(route.get(0).getTime());
                addMarker(startLatLng, label, true, false, null);
                moveCamera(startLatLng);
            }
        } else {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(Color.parseColor("#FF9735"));
            polylineOptions.width(5);
            polylineOptions.visible(true);
            polylineOptions.zIndex(30);
            LatLng latLng = null;

            // Points with a null latitude or longitude are skipped, so they get neither a marker
            // nor a polyline vertex; if the first or last point is skipped, that route has no
            // green or red marker.
            for (int i = 0; i < route.size(); i++) {
                Double currentLatitude = route.get(i).getLatitude();
                Double currentLongitude = route.get(i).getLongitude();
                if ((currentLatitude != null) && (currentLongitude != null)) {
                    latLng = new LatLng(currentLatitude, currentLongitude);
                    String label = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(route.get(i).getTime());
                    if (i == 0) {
                        addMarker(latLng, label, true, false, null);
                        polylineOptions.add(latLng);
                    } else if (i == (route.size() - 1)) {
                        addMarker(latLng, label, false, true, null);
                        polylineOptions.add(latLng);
                    } else {
                        Double prevLatitude = route.get(i - 1).getLatitude();
                        Double prevLongitude = route.get(i - 1).getLongitude();

                        if ((currentLatitude != null) && (currentLongitude != null)) {
                            LatLng prevLatLng = ((prevLatitude != null) && (prevLongitude != null))
                                    ? new LatLng(prevLatitude, prevLongitude) : null;
                            addMarker(latLng, label, false, false, prevLatLng);
                            polylineOptions.add(latLng);
                        }
                    }
                }
            }
            // The polyline is added once, after every valid vertex has been collected.
            map.addPolyline(polylineOptions);
            map.setTrafficEnabled(true);
            // Runs after all markers exist, so the bounds cover the whole route.
            zoomToMarkers();
        }
    }

    private void moveCamera(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            // Centers on the point at the current zoomLevel.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Marks locations as not loaded, rebuilds the menu so the refresh item follows selectedDay,
     * then queries and draws the selected day again.
     */
    private void reload() {
        locationsLoaded = false;
        supportInvalidateOptionsMenu();
        loadLocations();
    }

    /**
     * Builds the client once and reuses it afterwards; the result of connecting arrives in
     * onConnected or onConnectionFailed.
     */
    private void connectClient() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(TravelHistoryActivity.this);
            builder.addOnConnectionFailedListener(TravelHistoryActivity.this);
            googleApiClient = builder.build();
        }
        // Connecting only when neither connected nor connecting keeps repeated calls from starting
        // a second connection.
        if ((googleApiClient != null) && (!googleApiClient.isConnected()) && (!googleApiClient.isConnecting())) {
            googleApiClient.connect();
        }
    }

    private void zoomToMarkers() {
        if (map == null) {
            return;
        }
        // With no markers the camera is left where it is.
        if ((markers != null) && (markers.size() > 0)) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            final LatLngBounds bounds = builder.build();
            // Fit the camera to the bounds of all markers, without padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            map.animateCamera(cu);
        }
    }

    /**
     * Each branch queries the store with the start and end strings for its day offset, highlights
     * that day's button in the primary color and grays the other two. When nothing comes back, a
     * toast is shown and the map is not cleared here, so a refresh with no data leaves the earlier
     * route in place.
     */
    private void loadLocations() {
        if (selectedDay == 0) {
            String startDate = DateUtils2.getDayStart(0);
            String endDate = DateUtils2.getDayEnd(0);
            ArrayList<TrackedLocation> route = locationRepository.getLocations(startDate, endDate);
            todayButton.setTextColor(getPrimaryColor());
            yesterdayButton.setTextColor(Color.DKGRAY);
            dayBeforeYesterdayButton.setTextColor(Color.DKGRAY);
            if ((route != null) && (route.size() > 0)) {
                drawRoute(route);
            } else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }
        } else if (selectedDay == 1) {
            String startDate = DateUtils2.getDayStart(1);
            String endDate = DateUtils2.getDayEnd(1);
            ArrayList<TrackedLocation> route = locationRepository.getLocations(startDate, endDate);
            yesterdayButton.setTextColor(getPrimaryColor());
            todayButton.setTextColor(Color.DKGRAY);
            dayBeforeYesterdayButton.setTextColor(Color.DKGRAY);
            if ((route != null) && (route.size() > 0)) {
                drawRoute(route);
            } else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }
        } else if (selectedDay == 2) {
            String startDate = DateUtils2.getDayStart(2);
            String endDate = DateUtils2.getDayEnd(2);
            ArrayList<TrackedLocation> route = locationRepository.getLocations(startDate, endDate);
            dayBeforeYesterdayButton.setTextColor(getPrimaryColor());
            todayButton.setTextColor(Color.DKGRAY);
            yesterdayButton.setTextColor(Color.DKGRAY);
            if ((route != null) && (route.size() > 0)) {
                drawRoute(route);
            } else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }
        }
        // Rebuilds the options menu so the refresh item's visibility matches selectedDay.
        supportInvalidateOptionsMenu();
    }

    /**
     * Stores the map, records an on-load log entry for the current employee, turns on the
     * my-location layer and sets the zoom used for single-point routes. Routes are not drawn here:
     * if onConnected already ran while the map was null, the route appears only after a day button
     * or refresh is used.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
        } else {
            Date date = Calendar.getInstance().getTime();
            // Looks up the employee by the id kept in the settings store; the entry below is built
            // from that employee's id and name and the current time.
            Employee employee = appSettings.getEmployee(database.getEmployeeId());
            //log on-load location of user
            EmployeeMap locationMap = AppUtils.createEmployeeMap(employee.getId(), employee.getName(), 2, date);
            uiHelper.save(locationMap);
            map.setMyLocationEnabled(true);
            zoomLevel = 12;
            progressSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once the client connects; loads the selected day's route and then asks for regular
     * location updates, which arrive in onLocationChanged.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle connectionHint) {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                loadLocations();
                // Request updates of the employee's current location
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LOCATION_REQUEST, TravelHistoryActivity.this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Wires the screen together: stores, local receiver, map request, day buttons, Play Services
     * check and finally the API client connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = TravelHistoryActivity.this;
        setContentView(R.layout.activity_travel_history);
        toolbar = findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // An optional "title" extra from the starting intent replaces the toolbar title.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        EffortApplication.setCurrentActivity(null);
        locationsLoaded = false;
        getIntent().getAction();
        database = SettingsStore.getInstance(getApplicationContext());
        uiHelper = MapOnLoadLogDao.getInstance(getApplicationContext());
        appSettings = EmployeeDao.getInstance(getApplicationContext());
        locationRepository = TravelHistoryStore.getInstance(getApplicationContext());

        locationReceiver = new LocationReceiver();
        // Listens for the "currentLocation" broadcasts that onLocationChanged sends; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, new IntentFilter("currentLocation"));

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        LocationsDao.getInstance(getApplicationContext());
        // The map arrives later through onMapReady, so map stays null until then and the button
        // handlers check for that.
        fragment.getMapAsync(this);
        todayButton = (Button) findViewById(R.id.today);
        yesterdayButton = (Button) findViewById(R.id.yesterday);
        dayBeforeYesterdayButton = (Button) findViewById(R.id.dayBefYesterday);
        // Yesterday's and the day before's buttons are labeled with their dates, formatted as
        // month abbreviation and day from the parsed day-start strings; the today button keeps its
        // layout text.
        Date yesDate = DateUtils2.parseDate(DateUtils2.getDayStart(1));
        String yesDay = new SimpleDateFormat("MMM dd", Locale.US).format(yesDate);
        if (!TextUtils.isEmpty(yesDay)) {
            yesterdayButton.setText(yesDay);
        }
        Date dayBefYesDate = DateUtils2.parseDate(DateUtils2.getDayStart(2));
        String dayBefYesDay = new SimpleDateFormat("MMM dd", Locale.US).format(dayBefYesDate);
        if (!TextUtils.isEmpty(dayBefYesDay)) {
            dayBeforeYesterdayButton.setText(dayBefYesDay);
        }

        // Each day button needs a ready map; it then clears the map, stores its offset in
        // selectedDay and reloads that day.
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    map.clear();
                    selectedDay = 0;
                    reload();
                }
            }
        });
        yesterdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    map.clear();
                    selectedDay = 1;
                    supportInvalidateOptionsMenu();
                    reload();
                }
            }
        });
        dayBeforeYesterdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    map.clear();
                    selectedDay = 2;
                    supportInvalidateOptionsMenu();
                    reload();
                }
            }
        });

        //check if Google Play Services are available or not
        EffortApplication.getInstance();
        // When Play Services are not available an error dialog is shown, but setup still continues
        // to connectClient.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(status, this, 0);
        }
        connectClient();
        // Today is the initial selection, so its button starts highlighted.
        todayButton.setTextColor(getPrimaryColor());
    }

    /**
     * The refresh item is shown only while today is selected; every supportInvalidateOptionsMenu
     * call rebuilds the menu through here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.travel_history, menu);
        progressSpinner.setVisibility(View.GONE);
        if (selectedDay == 0) {
            MenuItem item = menu.findItem(R.id.refreshLocation);
            item.setVisible(true);
        } else {
            MenuItem item = menu.findItem(R.id.refreshLocation);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered whether or not the client ever connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
        }
    }

    /**
     * Passes each new fix on as a local "currentLocation" broadcast with the Location under the
     * "location" extra, which LocationReceiver in this activity receives.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Forward the current location as a local broadcast
        System.out.println("onlocation changed");
        Intent intent = new Intent("currentLocation");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle arrow click here
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: // Handle the back button
                onBackPressed();
                break;
            case R.id.refreshLocation:
                // Refresh reloads the selected day; since the item is visible only for today, in
                // practice it reloads today.
                reload();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Handles the local current-location broadcasts; it only sets locationsLoaded and does not
     * read the Location extra.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!locationsLoaded) {
                locationsLoaded = true;
            }
        }
    }
}
