package in.dorsanex.effortplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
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
import com.google.maps.android.ui.IconGenerator;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeSignInReasonStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.MarkedLocationDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MarkMyLocation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own Google API connection callbacks, fused location listener and map-ready callback,
 * so this one instance receives every callback and they all work on the fields below.
 */
public class EmployeesMapActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener {
    /**
     * Built once in the static block below and passed to requestLocationUpdates in onConnected, so
     * every connection of this activity reuses the same request object.
     */
    private static final LocationRequest LOCATION_REQUEST;

    static {
        // The request is fully configured before it is published through the final field, and it
        // is never changed afterward.
        LocationRequest request = LocationRequest.create();
        request.setInterval(10000L);
        request.setFastestInterval(16L);
        request.setPriority(100);
        LOCATION_REQUEST = request;
    }

    /**
     * Assigned only in saveCurrentLocation, and only when coarse location permission is granted;
     * while it stays null, both provider flags of the saved record are false.
     */
    private LocationManager locationManager;
    /**
     * Created lazily by connectLocationClient and reused on later resumes; onConnected and onPause
     * both check it for null and apiClient.isConnected() before touching location updates.
     */
    public GoogleApiClient apiClient;
    /**
     * Most recent fix from onLocationChanged; the My Location button saves a position only once
     * this is non-null, and saveCurrentLocation reads its coordinates.
     */
    public Location lastLocation;
    /**
     * Created in onCreate before any button or refresh can show it; onLocationResolved dismisses
     * it and plotMarkers cancels it when plotting starts.
     */
    public ProgressDialog progressDialog;
    /**
     * Read from the "working" preference in onCreate; while it is false, MarkLocationTask saves
     * nothing and shows a sign-in toast instead of the success dialog.
     */
    boolean signedIn;
    /**
     * Together with working, gates every marker click: when starting work is mandatory, detail
     * screens open only while working and a toast explains otherwise; when it is not mandatory
     * they always open.
     */
    boolean startWorkMandatory;
    boolean working;
    SettingsStore prefs;
    SimpleDateFormat dateFormat;
    /**
     * True while FetchLocationsTask runs and while a geocoding request started from its
     * onPostExecute is pending; onCreateOptionsMenu disables the sync item while it is set, and
     * workResultReceiver clears it.
     */
    boolean syncInProgress;

    /**
     * Plural label for employees from settings, defaulting to "Employees"; it is lowercased into
     * the "All ..." title.
     */
    String employeeLabel;

    /**
     * Scratch record filled by saveCurrentLocation; updateAirplaneMode, updateConnectivityInfo and
     * updateDeviceDetails write into this field, so they only work after it has been assigned.
     */
    private LocationRecord locationRecord;
    private Context activityContext;
    private LocationsDao locationDao;
    private CustomerRepository customerDao;
    private MarkedLocationDao markedLocationDao;
    private MapOnLoadLogDao mapOnLoadLogDao;
    private EmployeeSignInReasonStore employeeSignInReasonStore;
    private EmployeeDao employeeDao;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;

    private GoogleMap map;
    /**
     * Locations to plot: in work mode one lookup per id in workIds, otherwise every stored
     * location returned by locationDao.
     */
    private List<LocationRecord> employeeLocations = new ArrayList<LocationRecord>();
    /**
     * Maps the marker.getId() value of each added marker to the local id of the work, customer or
     * location behind it; the click handlers and info windows look up their row here. Restored
     * from the saved state under "customerHashMap".
     */
    private HashMap<String, Long> markerIds = new HashMap<String, Long>();
    private Button locateEmployeesButton;
    private Button myLocationButton;
    private Double sumLatitude, sumLongitude = sumLatitude = 0.0;
    private ActionBar actionBar;
    /**
     * Every marker this activity has added since the last reset; plotMarkers builds the camera
     * bounds from it, so code that resets the map also clears this list to keep the two in step.
     */
    List<Marker> markers = new ArrayList<Marker>();
    /**
     * Both fields end up pointing at the view with id useTheseValuesButton, which is styled and
     * then hidden in every mode.
     */
    private Button useTheseValuesButton, useValuesButton;
    private WorkActionAssignmentDao assignmentDao;
    private WorksDao workDao;
    /**
     * Local id of the work from the "extra_localWorkId" extra; 0 when the extra is absent.
     */
    private long localWorkId;
    private Work currentWork;
    private WorkActionAssignment currentAssignment;
    /**
     * Joined address text of the current work, filled by FetchLocationsTask; it becomes the work
     * marker's snippet and the address sent for geocoding when the work has no stored coordinates.
     */
    private String workDetails = "";
    /**
     * Parsed from the work's "lat,lng" coordinate string; both stay 0 when the work has none, and
     * plotMarkers treats a 0 in either as having no coordinates.
     */
    private double workLatitude;
    private double workLongitude;
    /**
     * Sign-in reasons from EmployeeSignInReasonStore, reloaded for every employee marker.
     */
    private List<String> legendColors = new ArrayList<String>();
    /**
     * True only when the intent carries a work id and the action "workLocation", which
     * createWorkLocationIntent sets.
     */
    boolean workLocation = false;
    /**
     * Employee ids to plot for the work: the assignee first, then every assignment's employee id
     * that is not already present.
     */
    private ArrayList<Long> workIds = new ArrayList<>();
    /**
     * Intent action; "showNearBy" selects the nearby mode and "workLocation" the single-work mode,
     * while null or any other value shows all employees.
     */
    private String action;
    private ImageButton refreshDistancesButton;
    /**
     * workAddress is the work's field name, used as title and icon text; workCoordinates is the
     * raw stored coordinate string, null when the work has none, which is what triggers geocoding.
     */
    private String workAddress, workCoordinates;
    private TextView distanceText;
    private RelativeLayout refreshLayout;
    /**
     * Menu toggles for nearby mode; plotNearbyMarkers skips works or customers while the matching
     * flag is false.
     */
    private boolean showWorks = true;
    private boolean showCustomers = true;
    /**
     * From the "locateEmployees" extra, default true. True runs the employee and nearby modes and
     * makes location callbacks ignore fixes; false runs the own-position mode.
     */
    private boolean locateEmployees;
    /**
     * Last position delivered by workResultReceiver; plotMarkers uses it for the work marker when
     * the work has no stored coordinates.
     */
    private LatLng currentLatLng;
    /**
     * Reference point for nearby distances, taken from map.getMyLocation() in plotMarkers. Null means no point
     * has been taken yet; ClearLocationsTask resets it after recomputing distances so the next
     * plot takes a fresh one.
     */
    Location nearbyLocation = null;

    /**
     * Prepares the employee and nearby modes: writes a caption for the saved last known position,
     * loads the work and the employee ids to plot, sets the action bar title and subtitle, then
     * starts FetchLocationsTask, whose onPostExecute does the plotting. It needs prefs, workDao,
     * distanceText, refreshLayout and useTheseValuesButton to be assigned, which onCreate does
     * before calling it.
     */
    private void initializeWorkView() {
        // The caption is written only before a reference point exists; once plotMarkers has stored
        // nearbyLocation, this block is skipped on later calls.
        if (nearbyLocation == null) {
            String savedLatitude = prefs.getString("lastknownLatitude");
            String savedLongitude = prefs.getString("lastknownLongitude");
            // A missing saved coordinate leaves its value at 0.0, and either value being 0.0
            // counts as unknown; for example a saved latitude with no saved longitude shows the
            // failure caption.
            double latitude = 0.0, longitude = 0.0;
            if (!TextUtils.isEmpty(savedLatitude) && !TextUtils.isEmpty(savedLongitude)) {
                latitude = Double.parseDouble(savedLatitude);
                longitude = Double.parseDouble(savedLongitude);
            }
            if (latitude == 0.0 || longitude == 0.0) {
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText("Unable to fetch the current location");
            } else {
                // Reverse geocoding runs on the calling thread and asks for at most one result; an
                // IOException leaves the caption as it was.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                try {
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        String address = addressList.get(0).getSubLocality();
                        String city = addressList.get(0).getLocality();
                        // With both the sub-locality and locality present, the caption names them
                        // comma-separated after the 5 km text; with only one present it reads
                        // "from " plus that one, for example a locality of "Pune" alone gives
                        // "from Pune".
                        if (!TextUtils.isEmpty(address) || !TextUtils.isEmpty(city)) {
                            distanceText.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(city)) {
                                distanceText.setText("With in 5 kms from " + (TextUtils.isEmpty(address) ? "" : address) +
                                        (TextUtils.isEmpty(city) ? "" : ", " + city));

                            } else {
                                distanceText.setText("from " + (TextUtils.isEmpty(address) ? "" : address) +
                                        (TextUtils.isEmpty(city) ? "" : city));
                            }
                        }
                    } else {
                        distanceText.setVisibility(View.VISIBLE);
                        distanceText.setText("Unable to fetch the current location");
                    }
                } catch (IOException ioException) {
                }
            }
        }
        // The nearby mode plots works and customers at once; every other mode hides the
        // refresh-distances bar.
        if (action != null && action.equals("showNearBy")) {
            plotNearbyMarkers();
        }else{
            refreshLayout.setVisibility(View.GONE);
        }
        assignmentDao = WorkActionAssignmentDao.getInstance(getApplicationContext());
        // The work-specific setup runs only when the intent carries a work id.
        if (getIntent().hasExtra("extra_localWorkId")) {
            localWorkId = getIntent().getLongExtra("extra_localWorkId", 0);
            if (action.equals("workLocation")) {
                workLocation = true;
            }
            currentWork = workDao.getWork(localWorkId);
            // The assignee goes in first; each assignment's employee id is then counted against
            // the list and appended only when the count is zero, so assignee 7 with assignments
            // for 7, 9 and 9 gives [7, 9].
            workIds.add(currentWork.getAssigneeId());
            ArrayList<WorkActionAssignment> assignmentList = assignmentDao.getAssignments(localWorkId);
            if (assignmentList != null) {
                for (int k = 0; k < assignmentList.size(); k++) {
                    currentAssignment = assignmentList.get(k);
                    int temp = 0;
                    for (int i = 0; i < workIds.size(); i++) {
                        if (workIds.get(i).equals(currentAssignment.getEmployeeId())) {
                            temp = temp + 1;
                        }
                    }
                    if (temp == 0) {
                        workIds.add(currentAssignment.getEmployeeId());
                    }
                }
            }
            // The coordinate string is split on its comma, so "18.52,73.85" gives workLatitude
            // 18.52 and workLongitude 73.85; a null string leaves both at 0.
            workCoordinates = workDao.getWorkCoordinates(localWorkId);
            if (workCoordinates != null) {
                String[] workLatLang = workCoordinates.split(",");
                workLatitude = Double.parseDouble(workLatLang[0]);
                workLongitude = Double.parseDouble(workLatLang[1]);
            }
        }

        setButtonTextColor(useTheseValuesButton);
        useTheseValuesButton.setVisibility(View.GONE);
        actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is the work's field name in work mode, "Nearby " in nearby mode, and otherwise
        // "All " followed by the lowercased employee label.
        if (workLocation) {
            workAddress = workDao.getWorkName(localWorkId);
            actionBar.setTitle(workAddress);
        } else if (action != null && action.equals("showNearBy")) {
            actionBar.setTitle("Nearby ");
        } else {
            actionBar.setTitle("All " + employeeLabel.toLowerCase());
        }
        // Time of the last fetch that returned locations, written by FetchLocationsTask; 0 means
        // none has been stored and suppresses the toast below.
        final Long lastKnownLocationsReceivedTime = prefs.getLongOr("underEmployeesLastKnownLocationsReceivedTime", 0L);
        actionBar.setSubtitle(AppUtils.formatDateTime(new Date(lastKnownLocationsReceivedTime)));
        // Looks up the same view id as useTheseValuesButton, so both fields refer to one button.
        setButtonTextColor(useValuesButton = (Button) this.findViewById(R.id.useTheseValuesButton));
        if (lastKnownLocationsReceivedTime != 0) {
            Toast.makeText(getApplicationContext(), "Locations fetched " + AppUtils.formatDateTime(new Date(lastKnownLocationsReceivedTime)), Toast.LENGTH_LONG).show();
        }
        // Starts the download in every mode that reaches this point, nearby mode included;
        // plotting waits for its onPostExecute.
        new FetchLocationsTask().execute("None");
        // The map arrives later through onMapReady, so it may still be null here; every plotting
        // method checks map again before drawing.
        if (map == null)
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();


    }

    /**
     * Runs on MarkLocationTask's background thread inside the transaction of db. It saves a marked
     * MarkMyLocation, then a LocationRecord of type 22 that carries that row's id together with
     * provider, connectivity, device and airplane-mode state. Its only caller passes null for
     * lastSavedLocation, so the record is always built, and the caller commits afterward.
     */
    private void saveCurrentLocation(DatabaseWrapper db, LocationRecord lastSavedLocation) {
        // mark my location
        MarkMyLocation locationRequest = new MarkMyLocation();
        locationRequest.setMarked(true);
        // Saved before the record is built so that the record can carry locationRequest.getId().
        markedLocationDao.save(locationRequest, null, db);

        boolean isGPSEnabled = false;
        boolean isNetEnabled = false;

        // The location service is fetched only with coarse permission granted; without it, and
        // with no earlier instance, both provider flags stay false.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
             isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
             isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if (lastSavedLocation == null) {
            locationRecord = new LocationRecord();
            locationRecord.setMarked(true);
            locationRecord.setGpsEnabled(isGPSEnabled);
            locationRecord.setNetworkEnabled(isNetEnabled);
            // Location counts as enabled when either provider is, so GPS off with network on gives
            // true.
            locationRecord.setLocationEnabled(isGPSEnabled || isNetEnabled);

            // lastLocation must be non-null here; the My Location button starts this task only
            // after checking it.
            locationRecord.setLatitude(lastLocation.getLatitude());
            locationRecord.setLongitude(lastLocation.getLongitude());

            // These helpers write into the locationRecord field, so they run only after it has
            // been assigned above.
            updateConnectivityInfo();
            updateDeviceDetails();
            updateAirplaneMode();

            locationRecord.setType(22);
            locationRecord.setMarkedLocationId(locationRequest.getId());
            locationDao.saveInTransaction(locationRecord, db);

        }
    }

    /**
     * Zooms to level 12 around the given position; without a map or a position nothing moves.
     */
    private void moveCamera(LatLng latLng) {
        if (map == null)
            return;
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12.0F);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Builds the intent for the single-work mode: the work id under "extra_localWorkId" and the
     * action "workLocation", which initializeWorkView checks together to set workLocation. The
     * locateEmployees extra is not set, so it defaults to true and the employee view opens.
     */
    public static Intent createWorkLocationIntent(Context context, Long localWorkId) {
        Intent intent = new Intent(context, EmployeesMapActivity.class);
        intent.putExtra("extra_localWorkId", localWorkId);
        intent.setAction("workLocation");
        return intent;
    }

    /**
     * Redraws the employee view: resets the marker list, in nearby mode takes the reference point
     * and its caption, in work mode adds the work marker and loads the locations of workIds,
     * otherwise loads all locations, then adds one employee marker per convertible location and
     * fits the camera to every marker in the list. It returns at once until onMapReady has set
     * map.
     */
    @SuppressLint("MissingPermission")
    private void plotMarkers() {
        if (map == null)
            return;

        map.clear();
        markers.clear();
        map.setMyLocationEnabled(true);
        // A progress dialog still shown by a button or the refresh is closed once plotting starts.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // nearbyLocation is taken from map.getMyLocation() only once; later calls keep the same reference
        // point until ClearLocationsTask resets it.
        if (action != null && action.equals("showNearBy")) {
            if (nearbyLocation == null) {
                nearbyLocation = map.getMyLocation();
                if (nearbyLocation != null) {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    try {
                        List<Address> addressList = geocoder.getFromLocation(nearbyLocation.getLatitude(), nearbyLocation.getLongitude(), 1);
                        if (addressList != null && addressList.size() > 0) {
                            String address = addressList.get(0).getSubLocality();
                            String city = addressList.get(0).getLocality();
                            if (!TextUtils.isEmpty(address) || !TextUtils.isEmpty(city)) {
                                distanceText.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(city)) {
                                    distanceText.setText("With in 5 kms from " + (TextUtils.isEmpty(address) ? "" : address) +
                                            (TextUtils.isEmpty(city) ? "" : ", " + city));

                                } else {
                                    distanceText.setText("from " + (TextUtils.isEmpty(address) ? "" : address) +
                                            (TextUtils.isEmpty(city) ? "" : city));
                                }
                            }
                        } else {
                            distanceText.setVisibility(View.VISIBLE);
                            distanceText.setText("Unable to fetch the current location");
                        }
                    } catch (IOException ioException) {
                    }
                }
            }
        }else{
            refreshLayout.setVisibility(View.GONE);
        }

        // Work mode rebuilds the list from workIds, one lookup per employee, instead of loading
        // every stored location.
        if (workLocation) {
            employeeLocations.clear();
            for (int i = 0; i < workIds.size(); i++) {
                LocationRecord location = locationDao.getLocationByEmployeeId(workIds.get(i));
                employeeLocations.add(location);
            }

            // Stored coordinates win, with a 0 in either counting as none; without them, the
            // position from workResultReceiver is used once it has arrived, and before that no
            // work marker is drawn.
            if (workLatitude != 0 && workLongitude != 0) {
                LatLng latLng = new LatLng(workLatitude, workLongitude);
                IconGenerator iconFactory = new IconGenerator(this);   // work location
                iconFactory.setStyle(5);
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(workAddress).
                        snippet(workDetails).icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(workAddress)));
                Marker addMarker = map.addMarker(markerOptions);
                markers.add(addMarker);
            } else if (workCoordinates == null && currentLatLng != null) {
                IconGenerator iconFactory = new IconGenerator(this);   // work location
                iconFactory.setStyle(5);
                MarkerOptions markerOptions = new MarkerOptions().position(currentLatLng).title(workAddress).
                        snippet(workDetails).icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(workAddress)));
                Marker addMarker = map.addMarker(markerOptions);
                markers.add(addMarker);

            }
        } else {
            // All stored locations, including those FetchLocationsTask has just saved.
            employeeLocations = locationDao.getLocations();
        }

        if (employeeLocations != null) {
            sumLatitude = 0.0;
            sumLongitude = 0.0;
            // Only locations that AppUtils.toLatLng converts get a marker; the others are skipped.
            for (LocationRecord loc : employeeLocations) {
                LatLng latLang = AppUtils.toLatLng(loc);
                if (latLang != null) {
                    sumLatitude += latLang.longitude;
                    sumLongitude += latLang.latitude;
                    addEmployeeMarker(latLang, loc.getLocalId(), loc.getEmployeeId());
                }
            }
            // The camera moves only when at least one marker was added; the bounds then cover the
            // work marker and every employee marker, passing 100 by 100 as size and 10 as padding.
            if (markers != null && markers.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker mk : markers) {
                    builder.include(mk.getPosition());
                }
                LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 10);
                map.animateCamera(cu);
            }
        }
    }

    private void updateAirplaneMode() {
        // API level 16 and below read the flag from Settings.System, later levels use the
        // Settings.Global key name; a missing setting reads as 0.
        int airplaneMode = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ?
                Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) :
                Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Only the value 1 is stored as 1; any other value becomes 0.
        locationRecord.setAirplaneMode(airplaneMode == 1 ? 1 : 0);
    }

    private void updateConnectivityInfo() {
        // -1 from AppUtils counts as no information and leaves the record's status unset.
        int connectivityStatus = AppUtils.getConnectivityStatus(getApplicationContext());
        if (connectivityStatus != -1)
            locationRecord.setConnectivityStatus(connectivityStatus);
    }

    private void updateDeviceDetails() {
        locationRecord.setDeviceInfo(AppUtils.getDeviceInfo(getApplicationContext()));
        locationRecord.setDeviceStatus(AppUtils.getDeviceStatus(getApplicationContext()));

    }

    /**
     * Called from onCreate and from every resume in the employee modes. The client is built once
     * with the location API and this activity as both listeners, then reused; the final call is
     * skipped while apiClient.isConnected() or apiClient.isConnecting() returns true.
     */
    private void connectLocationClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
        }
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting())
            apiClient.connect();
    }

    /**
     * Saves the current position on a background thread, then reports on the main thread. Nothing
     * is written when not signed in; otherwise db comes from getTransactionDatabase and is
     * committed here only while its handle reports an active transaction.
     */
    private class MarkLocationTask extends AsyncTask<String, Integer, Object> {
        DatabaseWrapper db;

        @Override
        protected Object doInBackground(String... params) {
            if (signedIn) {
                db = DatabaseManager.getInstance(getApplicationContext()).getTransactionDatabase();
                saveCurrentLocation(db, null);
                if (db.getDatabaseHandle().inTransaction()) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object timeLong) {
            super.onPostExecute(timeLong);

            if (signedIn) {
                // The success dialog appears only when a save was attempted; otherwise a short
                // toast asks to sign in.
                showCapturedDialog();
            } else {
                Toast.makeText(activityContext, "Please sign in to mark your location", Toast.LENGTH_SHORT).show();
            }
            // The subtitle is refreshed with the latest capture time whether or not anything was
            // saved.
            actionBar.setSubtitle(getLastCapturedText());
        }
    }

    /**
     * Downloads the last known employee locations and stores them, replacing those tagged 20; in
     * work mode it first assembles the work's address text. Failures are reported by toasts posted
     * through runOnUiThread, and onPostExecute replots whatever the outcome.
     */
    private class FetchLocationsTask extends AsyncTask<String, Integer, Long> {

        /**
         * The path is service/employee/lastKnownLocation/ followed by the employee id from
         * settings, then the common parameters AppUtils adds.
         */
        private String buildServerUrl(String lastSavedLocationId) {
            String baseUrl = getString(R.string.server_base_url);
            Uri.Builder locationsUri = Uri.parse(baseUrl).buildUpon();
            locationsUri.appendEncodedPath("service/employee/" + "lastKnownLocation" + "/" + prefs.getString("employeeId"));
            AppUtils.addCommonParams(getApplicationContext(), locationsUri, true);
            return locationsUri.build().toString();
        }

        @Override
        protected Long doInBackground(String... urlParams) {

            prefs = SettingsStore.getInstance(getApplicationContext());
            try {
                if (workLocation) {
                    // Only the first row is read; the non-null values of the even columns 22
                    // through 32 are joined with ", ", so "MG Road" and "Pune" give "MG Road,
                    // Pune". The cursor is closed whether or not a row was found.
                    Cursor cursor = workDao.getFormFieldsCursor(localWorkId);
                    List<String> addresslist = new ArrayList<String>();
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            if (!cursor.isNull(22)) {
                                addresslist.add(cursor.getString(22));
                            }
                            if (!cursor.isNull(24)) {
                                addresslist.add(cursor.getString(24));
                            }
                            if (!cursor.isNull(26)) {
                                addresslist.add(cursor.getString(26));
                            }
                            if (!cursor.isNull(28)) {
                                addresslist.add(cursor.getString(28));
                            }
                            if (!cursor.isNull(30)) {
                                addresslist.add(cursor.getString(30));
                            }
                            if (!cursor.isNull(32)) {
                                addresslist.add(cursor.getString(32));
                            }

                            workDetails = TextUtils.join(", ", addresslist);
                        }
                    }
                    if(cursor != null){
                        cursor.close();
                    }
                }

                // A null prepared URL ends the task without a request; onPostExecute still replots
                // from stored data.
                String urlString = AppUtils.prepareUrl(buildServerUrl(urlParams[0]), "");
                if (urlString == null) {
                    return null;
                }
                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL and the raw response text are both recorded in ApiResponseDao before
                // parsing, so they are kept even when parsing fails.
                apiResponseDao.saveResponse("fetch_last_known_locations_url", urlString);
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(okhttp3.HttpUrl.parse(urlString));
                String responseText = client.newCall(requestBuilder.build()).execute().body().string();
                apiResponseDao.saveResponse("fetch_last_known_locations_response", responseText);
                // The response must be a JSON array; any other top-level value, such as an object,
                // only shows a toast and leaves stored locations untouched.
                final Object locationsResponse = new JSONTokener(responseText).nextValue();
                if (locationsResponse instanceof JSONArray) {
                    JSONArray locationsResponseArray = (JSONArray) locationsResponse;
                    // An empty array keeps the old locations and the old received time, and
                    // returns 0.
                    if (locationsResponseArray.length() <= 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "There are no more last known locations on cloud", Toast.LENGTH_LONG).show();
                            }
                        });
                        return 0L;
                    }
                    if (locationsResponseArray.length() > 0) {
                        // Old records tagged 20 are deleted before the new ones are saved, so each
                        // fetch that returns data replaces rather than adds; the received time is
                        // stored as a decimal string of milliseconds.
                        locationDao.deleteLocationsOfType(20);
                        prefs.putString("underEmployeesLastKnownLocationsReceivedTime", "" + System.currentTimeMillis());
                    }
                    for (int i = 0; i < locationsResponseArray.length(); i++) {
                        JSONObject locationObj = locationsResponseArray.getJSONObject(i);
                        // Each element becomes a LocationRecord tagged 20, the tag deleted above.
                        // An element that is not a JSON object makes getJSONObject throw
                        // JSONException, which the generic handler below catches, and the records
                        // saved before it stay.
                        LocationRecord locationRecord = LocationRecord.fromJson(locationObj, getApplicationContext());
                        locationRecord.setType(20);
                        locationDao.save(locationRecord);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // Only an IOException is reported; a malformed URL and any other exception end the
                // task without a message.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long timeLong) {
            super.onPostExecute(timeLong);
            // Runs on the main thread after the download: hides the spinner and clears
            // syncInProgress, then in work mode without stored coordinates starts geocoding of
            // workDetails, which doInBackground filled, and sets syncInProgress again until
            // workResultReceiver answers. Plotting comes last so the fetched locations are
            // included.
            progressSpinner.setVisibility(View.GONE);
            syncInProgress = false;
            if (workLocation) {
                if (workCoordinates == null) {
                    Intent intent = FetchAddressIntentService.createAddressIntent(EmployeesMapActivity.this, workDetails);
                    startService(intent);
                    syncInProgress = true;
                }
            }
            plotMarkers();
            updateLastUpdatedLabel();
            supportInvalidateOptionsMenu();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work starts, so a menu rebuilt in the meantime shows sync
            // disabled.
            syncInProgress = true;
        }
    }

    /**
     * Adds one labelled marker for an employee location and does nothing in nearby mode. The icon
     * style follows the employee's sign-in reason and its color in EmployeeSignInReasonStore, and
     * the label is the name and reason on two lines. It also sets the map's info window adapter,
     * which applies to every marker, so the one from the latest call is used.
     */
    void addEmployeeMarker(LatLng latLng, Long localId, Long employeeServerId) {
        if (map == null)
            return;
        if (action == null || !action.equals(("showNearBy"))) {
            String name = employeeDao.getEmployeeName(employeeServerId);
            IconGenerator iconFactory = new IconGenerator(this);
            String reason = locationDao.getSignInReason(employeeServerId);
            legendColors = employeeSignInReasonStore.getReasons();
            if (reason != null) {
                if (legendColors != null) {
                    // Style 5 is kept only when a reason in the list equals the employee's reason
                    // and its color is "#37630d"; each non-matching entry visited sets style 4,
                    // and a match stops the loop. For [Site, Office] with reason Office in that
                    // color, Site sets 4 and Office then sets 5.
                    for (String reasons : legendColors) {
                        if (reasons.equals(reason)) {
                            String color = employeeSignInReasonStore.getColor(reasons);
                            if (color != null && color.equals("#37630d")) {
                                iconFactory.setStyle(5);   // set marker color as green for employees
                                break;
                            }
                        } else {
                            iconFactory.setStyle(4);       // set marker color as blue for employees
                        }
                    }
                } else {
                    iconFactory.setStyle(4);
                }
            } else {
                iconFactory.setStyle(4);
            }
            // A null reason leaves the label's second line empty: the name followed by a line
            // break only.
            String signInReason = reason;
            if (signInReason == null) {
                signInReason = "";
            }
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(name).
                    icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(name + "\n" + signInReason)));
            Marker addMarker = map.addMarker(markerOptions);
            markers.add(addMarker);
            // The marker is keyed by marker.getId() so the info window can find its location row
            // again.
            markerIds.put(addMarker.getId(), localId);
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                }
            });
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    // The window content is built from the stored record each time it opens, so it
                    // reflects data saved after the marker was added.
                    View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                    Long localId = markerIds.get(marker.getId());

                    // A marker with no entry in markerIds, such as the work marker that
                    // plotMarkers adds, is logged and shows no custom view.
                    if (localId == null) {
                        Log.e("EmployeesMapActivity", "null object");
                        return null;
                    }
                    LocationRecord loc = locationDao.getLocation(localId);
                    if (loc == null) {
                        Log.e("EmployeesMapActivity", loc + "");
                        return null;
                    }
                    String markerText = "";
                    String timeStamp = null;
                    // A missing location time becomes an empty string, so the line reads "Time: ".
                    Date date = AppUtils.getLocationTime(loc);
                    if (date != null) {
                        timeStamp = dateFormat.format(date);
                    }
                    if (timeStamp == null) {
                        timeStamp = "";
                    }

                    if (loc != null && loc.getEmployeeId() != null) {
                        markerText = employeeDao.getEmployeeName(loc.getEmployeeId());
                    }
                    // Setting the employee name in the window.
                    TextView empNameText = ((TextView) v.findViewById(R.id.empName));
                    empNameText.setText("Name: " + markerText);

                    TextView batteryText = ((TextView) v.findViewById(R.id.batteryLevel));

                    TextView timeStampText = ((TextView) v.findViewById(R.id.time));

                    timeStampText.setText("Time: " + timeStamp);

                    // Setting the address in the window.
                    TextView addressLocationText = ((TextView) v.findViewById(R.id.address));
                    addressLocationText.setText("Address: " + (!TextUtils.isEmpty(loc.getAddress()) ? loc.getAddress() : ""));
                    // The stored level is printed followed by a percent sign, so 85 gives
                    // "Battery: 85%".
                    batteryText.setText("Battery: " + loc.getBatteryLevel() + "%");
                    return v;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }
            });
        }
    }

    /**
     * Adds a customer marker with style 7 and the customer name as text, records its local id in
     * markerIds, then calls plotMarkers outside nearby mode. It then installs a click listener and an info window
     * adapter that handle both work and customer markers, telling them apart by the value of
     * marker.getSnippet(). The map must be set, which the first check ensures.
     */
    void addCustomerMarker(double latitude, double longitude, long localId) {
        if (map == null )
            return;
        final CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        String address = customerRepository.getCustomerName(localId);
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(7);
        LatLng latLng = new LatLng(latitude, longitude);
        // snippet "1" marks a customer marker, "0" a work marker
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(address).
                snippet("1").icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(address)));
        Marker addMarker = map.addMarker(markerOptions);
        markers.add(addMarker);
        markerIds.put(addMarker.getId(), localId);
        if (action == null || !action.equals("showNearBy")) {
            plotMarkers();
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // marker.getSnippet() equal to "0" selects work handling; any other value is treated as a
                // customer.
                if (marker.getSnippet().equals("0")) {
                    Long localId = markerIds.get(marker.getId());
                    Long workSpecId = workDao.getWorkSpecId(localId);
                    // When starting work is mandatory, the work screen opens only while working
                    // and a toast explains otherwise; when it is not, the screen always opens. The
                    // two ifs never both fire, since the second one needs startWorkMandatory
                    // false.
                    if (startWorkMandatory && working) {
                        Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                        i.putExtra("_id", localId);
                        i.putExtra("workSpecId", workSpecId);
                        i.putExtra("editMode", false);
                        startActivity(i);
                    } else if (startWorkMandatory && !working) {
                        Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    }
                    if (!startWorkMandatory) {
                        Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                        i.putExtra("_id", localId);
                        i.putExtra("workSpecId", workSpecId);
                        i.putExtra("editMode", false);
                        startActivity(i);
                    }
                } else {
                    Long localCustomerId = markerIds.get(marker.getId());
                    if (startWorkMandatory && working) {
                        Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                        customerIntent.putExtra("_id", localCustomerId);
                        startActivity(customerIntent);
                    } else if (startWorkMandatory && !working) {
                        Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    }
                    if (!startWorkMandatory) {
                        Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                        customerIntent.putExtra("_id", localCustomerId);
                        startActivity(customerIntent);
                    }
                }
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                // The work window shows start and end times from columns 11 and 13, a status, the
                // distance from column 21 and the assignee's name.
                View v = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby, null);
                if (marker.getSnippet().equals("0")) {
                    Long localId = markerIds.get(marker.getId());
                    TextView customerText = v.findViewById(R.id.empName);
                    TextView batteryText = v.findViewById(R.id.batteryLevel);
                    TextView assignedByText = v.findViewById(R.id.address);
                    TextView distanceText = v.findViewById(R.id.distance);
                    TextView time = v.findViewById(R.id.time);
                    Cursor cursor = workDao.getFormFieldsCursor(localId);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            if (!cursor.isNull(11)) {
                                time.setText("Start time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(11))));
                            }
                            if (!cursor.isNull(13)) {
                                assignedByText.setText("End time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(13))));
                            }
                            boolean rowCanceled = !cursor.isNull(38) ? Boolean.parseBoolean(cursor.getString(38)) : false;

                            Date currentDate = new Date();
                            String workEndTime = cursor.getString(13);
                            int activeAssignmentCount = cursor.getInt(53);
                            WorkStatusStore workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
                            WorkStatusDto workStatus = workStatusStore.getStatus(cursor.getLong(0));

                            // The status is chosen in priority order: completed with a completion
                            // time, then rejected when column 38 parses as "true", then overdue
                            // when the end time has passed, then in progress when column 53 is
                            // above 0, else yet to start. A rejected work whose end time has
                            // passed still shows Rejected.
                            if (workStatus != null && workStatus.getCompleted() != null && (workStatus.getCompleted() && (workStatus.getCompletedTime() != null))) {
                                batteryText.setText("Status: Completed");

                            } else if (rowCanceled) {
                                batteryText.setText("Status: Rejected");

                            } else if (!TextUtils.isEmpty(workEndTime) && (currentDate.after(DateUtils2.parseDate(workEndTime)))) {
                                batteryText.setText("Status: Overdue");
                            } else if (activeAssignmentCount > 0) {
                                batteryText.setText("Status: In Progress");
                            } else {
                                batteryText.setText("Status: Yet to Start");
                            }
                            if (cursor.isNull(21)) {
                                distanceText.setText("Distance: N/A");
                            } else {
                                // Column 21 is divided by 1000 and printed with one decimal, so
                                // 2300 gives "Distance: 2.3 km"; a null column shows N/A.
                                float distanceInKms = cursor.getFloat(21);
                                distanceInKms = distanceInKms / 1000;
                                distanceText.setText(String.format("Distance: %.1f km", distanceInKms));
                            }
                            Work work = workDao.getWork(localId);
                            if (work != null) {
                                Long alternateId = work.getAssigneeId();
                                String employeeName = employeeDao.getEmployeeName(alternateId);
                                customerText.setText("Assignee: " + employeeName);
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    // The customer window hides the time, address and distance rows and puts the
                    // distance into the battery row, so 1500 gives "Distance: 1.5 km".
                    Long localCustomerId = markerIds.get(marker.getId());
                    Customer customer = customerRepository.getCustomer(localCustomerId);
                    String name = customer.getName();
                    TextView customerName = v.findViewById(R.id.empName);
                    TextView customerNumber = v.findViewById(R.id.batteryLevel);
                    TextView customerAddress = v.findViewById(R.id.address);
                    TextView customerDistance = v.findViewById(R.id.distance);
                    TextView customerTime = v.findViewById(R.id.time);
                    customerTime.setVisibility(View.GONE);
                    customerAddress.setVisibility(View.GONE);
                    customerDistance.setVisibility(View.GONE);
                    customerName.setText("Customer Name: " + name);
                    if (customer.getDistance() != null) {
                        float distanceInKms = customer.getDistance().floatValue();
                        distanceInKms = distanceInKms / 1000;
                        customerNumber.setText("Distance: " + (String.format("%.1f km", distanceInKms)));
                    } else {
                        customerNumber.setText("Distance: N/A");
                    }
                }
                return v;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Adds a work marker with style 5, snippet "0" and the work's field name as text, records it
     * in markerIds and calls plotMarkers outside nearby mode. It then installs a click listener that opens the work
     * screen and an info window adapter that shows work details for any marker. map must already
     * be set, since it is used here without a check.
     */
    void addWorkMarker(double latitude, double longitude, long localId) {
        String address = workDao.getWorkName(localId);
        IconGenerator iconFactory = new IconGenerator(this);   // work location
        iconFactory.setStyle(5);
        LatLng latLng = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(address).
                snippet("0").icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(address)));
        Marker addMarker = map.addMarker(markerOptions);
        markers.add(addMarker);
        markerIds.put(addMarker.getId(), localId);
        if (action == null || !action.equals("showNearBy")) {
            plotMarkers();
        }
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Long localId = markerIds.get(marker.getId());
                Long workSpecId = workDao.getWorkSpecId(localId);
                if (startWorkMandatory && working) {
                    Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                    i.putExtra("_id", localId);
                    i.putExtra("workSpecId", workSpecId);
                    i.putExtra("editMode", false);
                    startActivity(i);
                } else if (startWorkMandatory && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
                if (!startWorkMandatory) {
                    Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                    i.putExtra("_id", localId);
                    i.putExtra("workSpecId", workSpecId);
                    i.putExtra("editMode", false);
                    startActivity(i);
                }
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                // The same work details as in addCustomerMarker, built from the work's form-field
                // cursor each time the window opens; the cursor is closed before the view is
                // returned.
                View v = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby, null);
                {

                    Long localId = markerIds.get(marker.getId());
                    TextView customerText = v.findViewById(R.id.empName);
                    TextView batteryText = v.findViewById(R.id.batteryLevel);
                    TextView assignedByText = v.findViewById(R.id.address);
                    TextView distanceText = v.findViewById(R.id.distance);
                    TextView time = v.findViewById(R.id.time);
                    Cursor cursor = workDao.getFormFieldsCursor(localId);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            if (!cursor.isNull(11)) {
                                time.setText("Start time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(11))));
                            }
                            if (!cursor.isNull(13)) {
                                assignedByText.setText("End time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(13))));
                            }
                            boolean rowCanceled = !cursor.isNull(38) ? Boolean.parseBoolean(cursor.getString(38)) : false;

                            Date currentDate = new Date();
                            String workEndTime = cursor.getString(13);
                            int activeAssignmentCount = cursor.getInt(53);
                            WorkStatusStore workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
                            WorkStatusDto workStatus = workStatusStore.getStatus(cursor.getLong(0));

                            if (workStatus != null && workStatus.getCompleted() != null && (workStatus.getCompleted() && (workStatus.getCompletedTime() != null))) {
                                batteryText.setText("Status: Completed");

                            } else if (rowCanceled) {
                                batteryText.setText("Status: Rejected");

                            } else if (!TextUtils.isEmpty(workEndTime) && (currentDate.after(DateUtils2.parseDate(workEndTime)))) {
                                batteryText.setText("Status: Overdue");
                            } else if (activeAssignmentCount > 0) {
                                batteryText.setText("Status: In Progress");
                            } else {
                                batteryText.setText("Status: Yet to Start");
                            }
                            if (cursor.isNull(21)) {
                                distanceText.setText("Distance: N/A");
                            } else {
                                float distanceInKms = cursor.getFloat(21);
                                distanceInKms = distanceInKms / 1000;
                                distanceText.setText(String.format("Distance: %.1f km", distanceInKms));
                            }
                            Work work = workDao.getWork(localId);
                            if (work != null) {
                                Long alternateId = work.getAssigneeId();
                                String employeeName = employeeDao.getEmployeeName(alternateId);
                                customerText.setText("Assignee: " + employeeName);
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return v;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Shows a fixed legend of which sign-in reasons use the blue and the green marker. It is not
     * cancelable, so only its Cancel button closes it; the reason lists are literal text, separate
     * from the colors in EmployeeSignInReasonStore that addEmployeeMarker uses.
     */
    private void showLegendDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        final ViewGroup nullParent = (ViewGroup) findViewById(android.R.id.content);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_for_plot_employees, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("Employee sign in Reasons and Colors.");
        TextView blueColourReasonsView = (TextView) dialogView.findViewById(R.id.blue_color_reasons);
        TextView greenColourReasonsView = (TextView) dialogView.findViewById(R.id.green_color_reasons);
        blueColourReasonsView.setText("Site,  Site Weekly off,  Travel,  Customer Visit,  Leave,  Home");
        greenColourReasonsView.setText("Office,   Work From Home, Training");
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Recomputes work and customer distances from the current reference point on a background
     * thread; on the main thread it then clears nearbyLocation, so the next plotMarkers takes a
     * fresh point, and replots nearby works and customers.
     */
    private class ClearLocationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            AppUtils.updateWorkDistances(nearbyLocation, getApplicationContext());
            customerDao.updateDistances(nearbyLocation);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            nearbyLocation = null;
            plotNearbyMarkers();
        }
    }

    /**
     * Triggered by the refresh-distances button; the marker list is reset before the task so the
     * replot starts from an empty list.
     */
    public void reloadLocations() {
        if (map != null) {
            map.clear();
            markers.clear();
        }
        new ClearLocationsTask().execute();
    }

    /**
     * Formats the last capture time with the display format and keeps only the text after its
     * first comma; with no stored capture the text ends with the colon.
     */
    private String getLastCapturedText() {
        String timeStamp = markedLocationDao.getLastCapturedTime();
        return "last location captured at :" + ((timeStamp != null) ? (AppUtils.getDisplayDateFormat(getApplicationContext()).format(DateUtils2.parseDate(timeStamp)).split(",")[1]) : ("")
        );
    }

    /**
     * Fused updates start only while apiClient.isConnected() is true, using the shared LOCATION_REQUEST with
     * this activity as listener; onPause removes them again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (apiClient != null && apiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, this);
    }

    /**
     * Confirms a saved position. Back to home opens HomeActivity with NEW_TASK and CLEAR_TOP and
     * finishes this screen, so back navigation does not return here; Stay here only closes the
     * dialog. Touching outside does not close it.
     */
    private void showCapturedDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Location captured successfully!");
        alertDialogBuilder.setPositiveButton("Back to home", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(EmployeesMapActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton("Stay here", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onMyLocationChange(Location location) {
        // Ignored in the employee modes; otherwise the fix is drawn and centred and the spinner
        // hidden.
        if (locateEmployees)
            return;
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);
        onLocationResolved(location);
        progressSpinner.setVisibility(View.GONE);

    }

    /**
     * Draws a single position marker, zooms to it and closes the progress dialog if it is showing.
     * progressDialog must already exist, which onCreate ensures before the location client is
     * connected.
     */
    private void onLocationResolved(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        showLocationMarker(latLng);
        moveCamera(latLng);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        supportInvalidateOptionsMenu();
    }

    private void showLocationMarker(LatLng latLng) {
        if (map == null)
            return;
        if (latLng != null) {
            map.clear();
            MarkerOptions marker = new MarkerOptions().title(latLng.latitude + " ,\n " + latLng.longitude).position(latLng);
            map.addMarker(marker);
        }
    }

    /**
     * Wires the views and stores, requests the map, then picks the mode: with locateEmployees true
     * it hides the own-position buttons and runs initializeWorkView; with false it titles the
     * screen My Location and connects the location client. The map itself arrives later through
     * onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees_map);
        activityContext = this;

        // building toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        progressSpinner.setVisibility(View.VISIBLE);
        EffortApplication.setCurrentActivity(null);

        prefs = SettingsStore.getInstance(getApplicationContext());
        locationDao = LocationsDao.getInstance(getApplicationContext());
        employeeSignInReasonStore = EmployeeSignInReasonStore.getInstance(getApplicationContext());
        employeeDao = EmployeeDao.getInstance(getApplicationContext());
        customerDao = CustomerRepository.getInstance(getApplicationContext());
        markedLocationDao = MarkedLocationDao.getInstance(getApplicationContext());
        mapOnLoadLogDao = MapOnLoadLogDao.getInstance(getApplicationContext());
        // signedIn and working below are both read from the "working" preference, so they start
        // out equal.
        signedIn = prefs.getBoolean("working", false);
        employeeLabel = prefs.getStringOr("label_employee_plural", "Employees");
        if (savedInstanceState == null) {
            markerIds = new HashMap<String, Long>();
        } else {
            // markerIds is restored from the saved state so marker lookups keep working after
            // recreation; onSaveInstanceState writes it under the same key.
            markerIds = (HashMap<String, Long>) savedInstanceState.getSerializable("customerHashMap");
        }
        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        refreshDistancesButton = ((ImageButton) findViewById(R.id.refreshDistances));
        distanceText = ((TextView) findViewById(R.id.distanceFromlocationTextView));
        useTheseValuesButton = ((Button) findViewById(R.id.useTheseValuesButton));
        locateEmployeesButton = ((Button) findViewById(R.id.locateEmployeesButton));
        myLocationButton = ((Button) findViewById(R.id.myLocationButton));
        // Stays disabled until onLocationChanged delivers a first fix or the employees button
        // enables it.
        myLocationButton.setEnabled(false);
        myLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshLayout.setVisibility(View.GONE);
                actionBar.setTitle("My Location");
                actionBar.setSubtitle("");
                progressDialog.show();
                locateEmployees = false;
                // A press with a known fix and the label "Mark my location", compared ignoring
                // case, centres on the fix and saves it through MarkLocationTask. Any other press
                // shows the dialog with a resolving message and relabels the button so that the
                // next press saves.
                if (lastLocation != null && myLocationButton.getText().toString().equalsIgnoreCase("Mark my location")){
                    onLocationResolved(lastLocation);
                    new MarkLocationTask().execute();
                } else {
                    if (progressDialog != null) {
                        progressDialog.setMessage("Resolving location");
                    }
                    myLocationButton.setText("Mark my location");
                }
            }
        });
        locateEmployeesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Switches from the own-position view to the employee view: relabels and enables
                // the My Location button, shows the refresh bar, sets locateEmployees so that
                // later fixes are ignored, and reruns initializeWorkView.
                myLocationButton.setText("Go to my location");
                myLocationButton.setEnabled(true);
                refreshLayout.setVisibility(View.VISIBLE);
                map.clear();
                locateEmployees = true;
                progressDialog.show();
                initializeWorkView();
            }
        });

        // Assigned after the click listener that uses it; this works because that listener only
        // runs on a later click.
        refreshLayout = ((RelativeLayout) findViewById(R.id.refreshLayout));
        refreshDistancesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                reloadLocations();
            }
        });

        // Both flags are read once here; a change made elsewhere while this screen is open is not
        // seen by the click handlers.
        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities", false);
        working = prefs.getBoolean("working", false);
        action = getIntent().getAction();
        // Defaults to true, so an intent without the extra, such as the one from
        // createWorkLocationIntent, opens an employee mode.
        locateEmployees = getIntent().getBooleanExtra("locateEmployees", true);
        workDao = WorksDao.getInstance(getApplicationContext());
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
        // Created before initializeWorkView or any click can show it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        progressDialog.setCancelable(false);
        mapFragment.getMapAsync(this);

        if (locateEmployees) {
            myLocationButton.setVisibility(View.GONE);
            locateEmployeesButton.setVisibility(View.GONE);
            initializeWorkView();
        } else {
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("My Location");
            actionBar.setSubtitle(getLastCapturedText());
            refreshLayout.setVisibility(View.GONE);
            useTheseValuesButton.setVisibility(View.GONE);
            // The own-position mode connects here directly, since onResume connects only in the
            // employee modes.
            connectLocationClient();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only in the employee modes. Sync is enabled unless a fetch is running;
        // nearby mode shows the works and customers toggles and hides sync and the today filter,
        // other modes the reverse. Check marks mirror showWorks, showCustomers and the saved today
        // filter.
        if(locateEmployees) {
            getMenuInflater().inflate(R.menu.employees_map, menu);
            menu.findItem(R.id.sync).setEnabled(!syncInProgress);
            menu.findItem(R.id.info).setVisible(true);
            MenuItem item = menu.findItem(R.id.showOnlyTodayLocations);
            item.setCheckable(true);
            MenuItem showWorks = menu.findItem(R.id.showWorks);
            showWorks.setCheckable(true);
            showWorks.setChecked(this.showWorks);
            MenuItem showCustomers = menu.findItem(R.id.showCustomers);
            showCustomers.setCheckable(true);
            showCustomers.setChecked(this.showCustomers);
            item.setChecked(prefs.getBoolean("showOnlyTodayLocations", false));

            if (action != null && action.equals(("showNearBy"))) {
                menu.findItem(R.id.sync).setVisible(false);
                menu.findItem(R.id.showCustomers).setVisible(true);
                menu.findItem(R.id.showWorks).setVisible(true);
                menu.findItem(R.id.showOnlyTodayLocations).setVisible(false);
            } else {
                menu.findItem(R.id.sync).setVisible(true);
                menu.findItem(R.id.showCustomers).setVisible(false);
                menu.findItem(R.id.showWorks).setVisible(false);
                menu.findItem(R.id.showOnlyTodayLocations).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location currentLocation) {
        // Only the own-position mode uses fixes: each one becomes lastLocation, is drawn and
        // centred, and enables the My Location button.
        if (locateEmployees == false) {
            lastLocation = currentLocation;
            onLocationResolved(currentLocation);
            progressSpinner.setVisibility(View.GONE);
            myLocationButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sync: {
                AppUtils.logEvent("menuActionClick", "sync", "From employees map", getClass().getSimpleName());
                // Starts a new fetch; the spinner and label are updated now and again when the
                // task finishes.
                new FetchLocationsTask().execute("none");
                supportInvalidateOptionsMenu();
                progressSpinner.setVisibility(View.VISIBLE);
                updateLastUpdatedLabel();
                return true;
            }
            case R.id.showOnlyTodayLocations: {
                // The today filter is flipped and saved as the string "true" or "false"; outside
                // work mode the markers are reset and plotted again.
                boolean showTodaysLocations = !prefs.getBoolean("showOnlyTodayLocations", false);
                prefs.putString("showOnlyTodayLocations", "" + showTodaysLocations);
                supportInvalidateOptionsMenu();
                if (!workLocation) {
                    if(map != null){
                        map.clear();
                        markers.clear();}
                        plotMarkers();
                }
                return true;
            }
            case R.id.showWorks: {
                if(map != null){
                    map.clear();
                    markers.clear();
                }
                // Toggling works or customers resets the markers, and plotNearbyMarkers adds back
                // only the kinds still enabled; outside work mode the employee markers are plotted
                // again too, first, since plotMarkers clears the map.
                showWorks = !showWorks;
                supportInvalidateOptionsMenu();
                if (!workLocation) {
                    plotMarkers();
                }
                plotNearbyMarkers();
                return true;
            }
            case R.id.showCustomers: {
                if(map != null){
                    map.clear();
                    markers.clear();
                }
                showCustomers = !showCustomers;
                supportInvalidateOptionsMenu();
                if (!workLocation) {
                    plotMarkers();
                }
                plotNearbyMarkers();
                return true;
            }
            case R.id.info: {
                // Shows the legend of sign-in reasons and marker colors.
                showLegendDialog();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        IntentFilter workStatusIntentFilter = new IntentFilter("com.example.android.threadsample.BROADCAST");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(workResultReceiver);
        // Updates requested in onConnected are removed while apiClient.isConnected() is true.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.onContextResumed(activityContext);
        // The filter matches the broadcast action that workResultReceiver handles.
        IntentFilter statusIntentFilter = new IntentFilter("com.example.android.threadsample.BROADCAST");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(workResultReceiver, statusIntentFilter);
        // In the employee modes the label is refreshed and the location client connected on every
        // resume.
        if(locateEmployees) {
            updateLastUpdatedLabel();
            connectLocationClient();
        }
    }

    /**
     * Stores the map and saves an EmployeeMap entry for the signed-in employee, with the value 2
     * and the current time, through MapOnLoadLogDao; in employee modes the menu is rebuilt.
     * Plotting does not start here but waits for FetchLocationsTask or a location fix, each of
     * which checks map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setOnMyLocationChangeListener(this);

        final Calendar calendar = Calendar.getInstance();
        final Date currentDate = calendar.getTime();
        Employee item = employeeDao.getEmployeeByEmpId(prefs.getEmployeeId());
        final EmployeeMap employeeMap = AppUtils.createEmployeeMap(item.getEmployeeId(), item.getEmployeeName(), 2, currentDate);
        mapOnLoadLogDao.save(employeeMap);
        if (locateEmployees)
            invalidateOptionsMenu();

    }

    /**
     * In nearby mode, adds a marker for each work and customer that has coordinates and sends the
     * others to FetchAddressIntentService for geocoding, tagging works with flag 0 and customers
     * with 1; workResultReceiver later adds markers for those. Outside nearby mode it only hides
     * the refresh bar.
     */
    void plotNearbyMarkers() {
        if (action != null && action.equals("showNearBy")) {
            refreshLayout.setVisibility(View.VISIBLE);
            if (showWorks) {
                Cursor cursor = workDao.getWorksCursor();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        List<String> temp = new ArrayList<String>();
                        {
                            // When column 36 holds "lat,lng" coordinates the work is plotted
                            // directly; otherwise the non-null even columns 22 through 32 are
                            // joined as its address.
                            if (!cursor.isNull(36)) {
                                String coordinates = cursor.getString(36);
                                String resultArray[] = coordinates.split(",");
                                double latitude = Double.parseDouble(resultArray[0]);
                                double longitude = Double.parseDouble(resultArray[1]);
                                addWorkMarker(latitude, longitude, cursor.getLong(0));
                            } else {
                                if (!cursor.isNull(22)) {
                                    String address1 = cursor.getString(22);
                                    temp.add(address1);
                                }
                                if (!cursor.isNull(24)) {
                                    String address2 = cursor.getString(24);
                                    temp.add(address2);
                                }
                                if (!cursor.isNull(26)) {
                                    String address3 = cursor.getString(26);
                                    temp.add(address3);
                                }
                                if (!cursor.isNull(28)) {
                                    String address4 = cursor.getString(28);
                                    temp.add(address4);
                                }
                                if (!cursor.isNull(30)) {
                                    String address5 = cursor.getString(30);
                                    temp.add(address5);
                                }
                                if (!cursor.isNull(32)) {
                                    String address6 = cursor.getString(32);
                                    temp.add(address6);
                                }
                                String address = TextUtils.join(", ", temp);
                                temp.clear();
                                // geocode the address in the background; the result comes back to workResultReceiver
                                Intent intent = FetchAddressIntentService.createWorkIntent(this, address, cursor.getLong(0), 0);
                                startService(intent);
                                IntentFilter workStatusIntentFilter = new IntentFilter("com.example.android.threadsample.BROADCAST");
                            }
                        }
                    }
                    cursor.close();
                }
            }
            if (showCustomers) {
                Customer customer;
                CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
                Cursor customerCursor = customerRepository.getCustomersCursor();
                if (customerCursor != null) {
                    while (customerCursor.moveToNext()) {
                        customer = new Customer();
                        customer.loadFromCursor(customerCursor);
                        // Only the latitude is checked before both coordinates are used to plot
                        // the customer at once.
                        if (customer.getLatitude() != null) {
                            addCustomerMarker(customer.getLatitude(), customer.getLongitude(), customer.getLocalId());
                        } else {
                            Customer customerDetails = customerRepository.getCustomer(customer.getLocalId());
                            List<String> addressList = new ArrayList<>();
                            if (customerDetails != null) {
                                if (customerDetails.getAddressLine1() != null) {
                                    addressList.add(customerDetails.getAddressLine1());
                                }
                                if (customerDetails.getAddressLine2() != null) {
                                    addressList.add(customerDetails.getAddressLine2());
                                }
                                if (customerDetails.getAddressLine3() != null) {
                                    addressList.add(customerDetails.getAddressLine3());
                                }
                                if (customerDetails.getAddressLine4() != null) {
                                    addressList.add(customerDetails.getAddressLine4());
                                }
                                if (customerDetails.getAddressLine5() != null) {
                                    addressList.add(customerDetails.getAddressLine5());
                                }
                                String customerAddress = TextUtils.join(", ", addressList);
                                if(!customerAddress.equals("") || customerAddress == null) {
                                    Intent intent = FetchAddressIntentService.createWorkIntent(this, customerAddress, customer.getLocalId(), 1);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    customerCursor.close();
                }
            }
        }else{
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles geocoding results. Once the map exists, every broadcast clears syncInProgress; for
     * result code 0 with a location it stores the position in currentLatLng, adds a work marker
     * (flag 0) or a customer marker (any other flag) for the id under "localWorkId", installs
     * combined click and info window handlers, and replots outside nearby mode. Broadcasts that arrive before
     * onMapReady are dropped.
     */
    private BroadcastReceiver workResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(map == null){
                return;
            }
            Bundle bundle = intent.getBundleExtra("workAddress");
            // A non-zero result code only clears syncInProgress and adds nothing.
            int resultCode = bundle.getInt("Result status");
            syncInProgress = false;
            if (resultCode == 0) {

                final LatLng location = bundle.getParcelable(".LOCATION_DATA_EXTRA");
                Long localWorkId = bundle.getLong("localWorkId", 0);
                if (location != null) {
                    currentLatLng = location;
                    // An id of 0, the default when the key is missing, adds no marker, but
                    // currentLatLng is already updated and the replot below still runs.
                    if (localWorkId != 0 && localWorkId != null) {
                        // flag 0 is a work address, otherwise a customer address
                        int workFlag = bundle.getInt("flag", 0);
                        if (workFlag == 0) {
                            IconGenerator iconFactory = new IconGenerator(getApplicationContext());   // work location
                            iconFactory.setStyle(5);
                            String workAddress = workDao.getWorkName(localWorkId);
                            MarkerOptions markerOptions = new MarkerOptions().position(currentLatLng).title(workAddress).
                                    snippet(workFlag + "").icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(workAddress)));
                            Marker addMarker = map.addMarker(markerOptions);
                            markers.add(addMarker);
                            markerIds.put(addMarker.getId(), localWorkId);

                            // Each result reinstalls the same combined click handler as
                            // addCustomerMarker, replacing the one set before.
                            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(Marker marker) {

                                    if (marker.getSnippet().equals("0")) {
                                        Long localId = markerIds.get(marker.getId());
                                        Long workSpecId = workDao.getWorkSpecId(localId);
                                        if (startWorkMandatory && working) {
                                            Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            i.putExtra("_id", localId);
                                            i.putExtra("workSpecId", workSpecId);
                                            i.putExtra("editMode", false);
                                            startActivity(i);
                                        } else if (startWorkMandatory && !working) {
                                            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!startWorkMandatory) {
                                            Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            i.putExtra("_id", localId);
                                            i.putExtra("workSpecId", workSpecId);
                                            i.putExtra("editMode", false);
                                            startActivity(i);
                                        }
                                    } else {
                                        Long localCustomerId = markerIds.get(marker.getId());
                                        if (startWorkMandatory && working) {
                                            Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            customerIntent.putExtra("_id", localCustomerId);
                                            startActivity(customerIntent);
                                        } else if (startWorkMandatory && !working) {
                                            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!startWorkMandatory) {
                                            Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            customerIntent.putExtra("_id", localCustomerId);
                                            startActivity(customerIntent);
                                        }
                                    }
                                }
                            });
                            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                @Override
                                public View getInfoContents(Marker marker) {
                                    View v = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby, null);
                                    // Work markers get the same work details and status order as
                                    // in addCustomerMarker; anything else is shown as a customer
                                    // from customerDao.
                                    if (marker.getSnippet().equals("0")) {
                                        Long localId = markerIds.get(marker.getId());
                                        TextView customerText = v.findViewById(R.id.empName);
                                        TextView batteryText = v.findViewById(R.id.batteryLevel);
                                        TextView assignedByText = v.findViewById(R.id.address);
                                        TextView distanceText = v.findViewById(R.id.distance);
                                        TextView time = v.findViewById(R.id.time);
                                        Cursor cursor = workDao.getFormFieldsCursor(localId);
                                        if (cursor != null) {
                                            if (cursor.moveToNext()) {
                                                if (!cursor.isNull(11)) {
                                                    time.setText("Start time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(11))));
                                                }
                                                if (!cursor.isNull(13)) {
                                                    assignedByText.setText("End time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(13))));
                                                }
                                                boolean rowCanceled = !cursor.isNull(38) ? Boolean.parseBoolean(cursor.getString(38)) : false;

                                                Date currentDate = new Date();
                                                String workEndTime = cursor.getString(13);
                                                int activeAssignmentCount = cursor.getInt(53);
                                                WorkStatusStore workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
                                                WorkStatusDto workStatus = workStatusStore.getStatus(cursor.getLong(0));

                                                if (workStatus != null && workStatus.getCompleted() != null && (workStatus.getCompleted() && (workStatus.getCompletedTime() != null))) {
                                                    batteryText.setText("Status: Completed");

                                                } else if (rowCanceled) {
                                                    batteryText.setText("Status: Rejected");

                                                } else if (!TextUtils.isEmpty(workEndTime) && (currentDate.after(DateUtils2.parseDate(workEndTime)))) {
                                                    batteryText.setText("Status: Overdue");
                                                } else if (activeAssignmentCount > 0) {
                                                    batteryText.setText("Status: In Progress");
                                                } else {
                                                    batteryText.setText("Status: Yet to Start");
                                                }
                                                if (cursor.isNull(21)) {
                                                    distanceText.setText("Distance: N/A");
                                                } else {
                                                    float distanceInKms = cursor.getFloat(21);
                                                    distanceInKms = distanceInKms / 1000;
                                                    distanceText.setText(String.format("Distance: %.1f km", distanceInKms));
                                                }
                                                Work work = workDao.getWork(localId);
                                                if (work != null) {
                                                    Long alternateId = work.getAssigneeId();
                                                    String employeeName = employeeDao.getEmployeeName(alternateId);
                                                    customerText.setText("Assignee: " + employeeName);
                                                }
                                            }
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    } else {
                                        Long localCustomerId = markerIds.get(marker.getId());
                                        Customer customer = customerDao.getCustomer(localCustomerId);
                                        String name = customer.getName();
                                        TextView customerName = v.findViewById(R.id.empName);
                                        TextView customerNumber = v.findViewById(R.id.batteryLevel);
                                        TextView customerAddress = v.findViewById(R.id.address);
                                        TextView customerDistance = v.findViewById(R.id.distance);
                                        TextView customerTime = v.findViewById(R.id.time);
                                        customerTime.setVisibility(View.GONE);
                                        customerAddress.setVisibility(View.GONE);
                                        customerDistance.setVisibility(View.GONE);
                                        customerName.setText("Customer Name: " + name);
                                        if (customer.getDistance() != null) {
                                            float distanceInKms = customer.getDistance().floatValue();
                                            distanceInKms = distanceInKms / 1000;
                                            customerNumber.setText("Distance: " + (String.format("%.1f km", distanceInKms)));
                                        } else {
                                            customerNumber.setText("Distance: N/A");
                                        }
                                    }
                                    return v;
                                }

                                @Override
                                public View getInfoWindow(Marker marker) {
                                    return null;
                                }
                            });
                        } else {
                            // Customer results use style 7 and the customer name as text, and
                            // reinstall the same click and window handler pair.
                            IconGenerator iconFactory = new IconGenerator(getApplicationContext());
                            iconFactory.setStyle(7);
                            final CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
                            String customerName = customerRepository.getCustomerName(localWorkId);
                            MarkerOptions markerOptions = new MarkerOptions().position(currentLatLng).title(customerName).
                                    snippet(workFlag + "").icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(customerName)));
                            Marker addMarker = map.addMarker(markerOptions);
                            markers.add(addMarker);
                            markerIds.put(addMarker.getId(), localWorkId);

                            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(Marker marker) {

                                    if (marker.getSnippet().equals("0")) {
                                        Long localId = markerIds.get(marker.getId());
                                        Long workSpecId = workDao.getWorkSpecId(localId);
                                        if (startWorkMandatory && working) {
                                            Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            i.putExtra("_id", localId);
                                            i.putExtra("workSpecId", workSpecId);
                                            i.putExtra("editMode", false);
                                            startActivity(i);
                                        } else if (startWorkMandatory && !working) {
                                            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!startWorkMandatory) {
                                            Intent i = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            i.putExtra("_id", localId);
                                            i.putExtra("workSpecId", workSpecId);
                                            i.putExtra("editMode", false);
                                            startActivity(i);
                                        }
                                    } else {
                                        Long localCustomerId = markerIds.get(marker.getId());
                                        if (startWorkMandatory && working) {
                                            Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            customerIntent.putExtra("_id", localCustomerId);
                                            startActivity(customerIntent);
                                        } else if (startWorkMandatory && !working) {
                                            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!startWorkMandatory) {
                                            Intent customerIntent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            customerIntent.putExtra("_id", localCustomerId);
                                            startActivity(customerIntent);
                                        }
                                    }
                                }
                            });
                            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                @Override
                                public View getInfoContents(Marker marker) {
                                    View v = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby, null);

                                    if (marker.getSnippet().equals("0")) {
                                        Long localId = markerIds.get(marker.getId());
                                        TextView customerText = v.findViewById(R.id.empName);
                                        TextView batteryText = v.findViewById(R.id.batteryLevel);
                                        TextView assignedByText = v.findViewById(R.id.address);
                                        TextView distanceText = v.findViewById(R.id.distance);
                                        TextView time = v.findViewById(R.id.time);
                                        Cursor cursor = workDao.getFormFieldsCursor(localId);
                                        if (cursor != null) {
                                            if (cursor.moveToNext()) {
                                                if (!cursor.isNull(11)) {
                                                    time.setText("Start time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(11))));
                                                }
                                                if (!cursor.isNull(13)) {
                                                    assignedByText.setText("End time: " + AppUtils.formatDisplayDate(DateUtils2.parseDate(cursor.getString(13))));
                                                }
                                                boolean rowCanceled = !cursor.isNull(38) ? Boolean.parseBoolean(cursor.getString(38)) : false;

                                                Date currentDate = new Date();
                                                String workEndTime = cursor.getString(13);
                                                int activeAssignmentCount = cursor.getInt(53);
                                                WorkStatusStore workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
                                                WorkStatusDto workStatus = workStatusStore.getStatus(cursor.getLong(0));

                                                if (workStatus != null && workStatus.getCompleted() != null && (workStatus.getCompleted() && (workStatus.getCompletedTime() != null))) {
                                                    batteryText.setText("Status: Completed");

                                                } else if (rowCanceled) {
                                                    batteryText.setText("Status: Rejected");

                                                } else if (!TextUtils.isEmpty(workEndTime) && (currentDate.after(DateUtils2.parseDate(workEndTime)))) {
                                                    batteryText.setText("Status: Overdue");
                                                } else if (activeAssignmentCount > 0) {
                                                    batteryText.setText("Status: In Progress");
                                                } else {
                                                    batteryText.setText("Status: Yet to Start");
                                                }
                                                if (cursor.isNull(21)) {
                                                    distanceText.setText("Distance: N/A");
                                                } else {
                                                    float distanceInKms = cursor.getFloat(21);
                                                    distanceInKms = distanceInKms / 1000;
                                                    distanceText.setText(String.format("Distance: %.1f km", distanceInKms));
                                                }
                                                Work work = workDao.getWork(localId);
                                                if (work != null) {
                                                    Long alternateId = work.getAssigneeId();
                                                    String employeeName = employeeDao.getEmployeeName(alternateId);
                                                    customerText.setText("Assignee: " + employeeName);
                                                }
                                            }
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    } else {
                                        Long localCustomerId = markerIds.get(marker.getId());
                                        Customer customer = customerRepository.getCustomer(localCustomerId);
                                        String name = customer.getName();
                                        TextView customerName = v.findViewById(R.id.empName);
                                        TextView customerNumber = v.findViewById(R.id.batteryLevel);
                                        TextView customerAddress = v.findViewById(R.id.address);
                                        TextView customerDistance = v.findViewById(R.id.distance);
                                        TextView customerTime = v.findViewById(R.id.time);
                                        customerTime.setVisibility(View.GONE);
                                        customerAddress.setVisibility(View.GONE);
                                        customerDistance.setVisibility(View.GONE);
                                        customerName.setText("Customer Name: " + name);
                                        if (customer.getDistance() != null) {

                                            float distanceInKms = customer.getDistance().floatValue();
                                            distanceInKms = distanceInKms / 1000;
                                            customerNumber.setText("Distance: " + (String.format("%.1f km", distanceInKms)));
                                        } else {
                                            customerNumber.setText("Distance: N/A");
                                        }
                                    }
                                    return v;
                                }

                                @Override
                                public View getInfoWindow(Marker marker) {
                                    return null;
                                }
                            });

                        }
                    }
                    // Outside nearby mode the replot runs for every received location, so in work
                    // mode a work without stored coordinates gets its marker from currentLatLng here.
                    if (action == null || !action.equals("showNearBy")) {
                        plotMarkers();
                    }
                }
            }
        }

    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads when restoring.
        outState.putSerializable("customerHashMap", markerIds);

    }

    /**
     * Reads the fetch time afresh from SettingsStore and shows "Updated " plus the formatted time,
     * or an empty subtitle when no fetch time is stored.
     */
    public void updateLastUpdatedLabel() {
        final Long lastKnownLocationsReceivedTime = SettingsStore.getInstance(getApplicationContext()).getLongOr("underEmployeesLastKnownLocationsReceivedTime", 0L);
        {
            if (actionBar != null && lastKnownLocationsReceivedTime != 0)
                actionBar.setSubtitle("Updated " + AppUtils.formatDateTime(new Date(lastKnownLocationsReceivedTime)));
            else
                actionBar.setSubtitle("");
        }
    }
}
