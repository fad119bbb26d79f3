/*
 * Shows a map that follows the device's fused location and runs in one of two modes, chosen by the
 * launching intent's action. In "Current Location" mode it offers sharing, directions and
 * place-type filters; in any other mode it offers a sign-in or sign-out button that writes start
 * and stop work records. Location fixes from Google Play services come into onLocationChanged,
 * which sends them out again as a local "currentLocation" broadcast. LocationReceiver passes only
 * the first fix after each reset of locationFetched on to updateLocation, which moves the map and
 * enables the sign button. Sign-in can capture a front-camera photo through pictureCallback and
 * then open a form (request 1) or a reason dialog, and every path that completes ends in
 * finishWork.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.FormController.FormAction;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CurrentLocationPickerActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		ActionListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback {
	/**
	 * One request shared by every instance: it asks for updates every 5000 ms, accepts them as
	 * often as every 16 ms, and uses high accuracy. onConnected registers it.
	 */
	private final static LocationRequest locationRequest;

	static {
		LocationRequest request = LocationRequest.create();
		request.setInterval(5000L);
		request.setFastestInterval(16L);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest = request;
	}

	/**
	 * Zoom level that moveCamera passes with each fix. onMapReady sets it to 12 right after it
	 * assigns map.
	 */
	int zoomLevel = 0;
	/**
	 * The fix stored in Current Location mode. It stays null until the first fix, and
	 * shareLocation and both directions handlers return or warn while it is null.
	 */
	LatLng selectedLatLng;

	/**
	 * Set by detectFrontCamera. Because the loop keeps overwriting frontCameraId, it ends up
	 * holding the index of the last front-facing camera that opened.
	 */
	boolean hasFrontCamera = false;
	int frontCameraId = 0;
	/**
	 * Static, so it is built once in connectLocationApi and reused by later instances. onDestroy
	 * disconnects it but keeps the reference, so the next onCreate connects the same client again.
	 */
	public static GoogleApiClient googleApiClient;
	StartWorkStopWorkDao startWorkStopWorkDao;
	FormSpecDao formStore;

	private GoogleMap map;
	private String action;
	/**
	 * Becomes true once a fix arrives in Current Location mode. onCreateOptionsMenu reads it to
	 * show the share item and enable both directions buttons.
	 */
	private boolean locationSelected;
	/**
	 * Gate for LocationReceiver: false means the screen is waiting for the next fix. onCreate and
	 * reloadPlaces set it to false, and the receiver sets it back to true on the first broadcast
	 * and ignores later ones until the next reset.
	 */
	private boolean locationFetched = true;
	private Button signInButton;
	
	private Button cancelButton;

	private LocationManager locationManager;
	private Location lastLocation;
	/**
	 * Set to true in updateLocation when the provider settings satisfy one of its three rules.
	 * Nothing here sets it back to false.
	 */
	private boolean locationReady;
	private SettingsStore prefs;
	private TextView providerDisabledText;
	private Button directionsFromButton;
	private Button directionsToButton;
	private boolean jobsVisible;
	private boolean customersVisible;
	private boolean workVisible;

	private EmployeeDao employeeDao;
	private MapOnLoadLogDao mapLogDao;
		
	private boolean captureImageAtStart;

	private ImageView userImage;
	private FrameLayout cameraPreviewLayout;
	private String imagePath;

	private Camera camera;

	private CameraPreview cameraPreview;
	private CardView cardView;

	private ProgressBar progressBar;
	/**
	 * The start-work record that the sign-in flow builds. The sign-in click or onActivityResult
	 * creates it, and pictureCallback later fills in its media path.
	 */
	StartWorkStopWorkLocation currentRecord;
	private ActionListener listener;
	private Button fetchMoreButton;

	private ImageView atmImageView;
	private ImageView companyImageView;
	private ImageView hospitalImageView;
	private ImageView theaterImageView;
	private ImageView restaurantImageView;
	private ImageView radiusImageView;
	
	/**
	 * Read from a resource array alongside placeTypeNames. Indexes 0 to 4 go to the ATM, company,
	 * hospital, theater and restaurant icons in that order.
	 */
	private String[] placeTypes;
	private String selectedPlaces;
	private boolean fetchMoreRequested;
	/**
	 * Selection state for each entry of placeTypes, seeded in onCreate from the stored selection
	 * string. onClick flips a value only after togglePlaceType has read it.
	 */
	private HashMap<String,Boolean> placeSelections = new HashMap<String,Boolean>();
	/**
	 * Nothing in this class fills this list; the menu handlers, togglePlaceType and the radius
	 * dialog only clear it when it is not null.
	 */
	List<HashMap<String,String>> placeResults = null;

	 /**
	  * Media id put on the start-work record when it is nonzero. showCameraPreview sets it to -2
	  * when there is no front camera, and a denied permission sets it to -1.
	  */
	 private long checkInId = 0;
	Context context;
	Toolbar toolbar;
	private LocationReceiver locationReceiver;
	private String[] placeTypeNames;
	private String pendingQuery;
	/**
	 * The decoded and rotated photo. pictureCallback decodes a new one only while this is null and
	 * clears it after the sign-in flow continues; the "cancel" action also clears it.
	 */
	private Bitmap capturedBitmap;

	/**
	 * Receives the local broadcasts that onLocationChanged sends. The locationFetched check lets
	 * only one fix per fetch cycle reach updateLocation.
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (!locationFetched) {
				locationFetched = true;
				Location location = intent.getParcelableExtra("location");
				updateLocation(location);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		listener = this;
		setContentView(R.layout.activity_current_location_picker);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressBar = findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// locationFetched is cleared here so that the first broadcast after connecting is applied,
		// and so that the menu shows the progress spinner in the meantime.
		EffortApplication.setCurrentActivity(null);
		action = null;
		locationFetched = false;

		final Intent intent = getIntent();
		// The action decides the mode: "Current Location", compared without regard to case, gives
		// the viewing mode, and anything else, including null, gives pick and sign mode.
		action = intent.getAction();
		
		prefs = SettingsStore.getInstance(getApplicationContext());
		mapLogDao = MapOnLoadLogDao.getInstance(getApplicationContext());
		employeeDao = EmployeeDao.getInstance(getApplicationContext());
		JobsDao.getInstance(getApplicationContext());
		CustomerRepository.getInstance(getApplicationContext());
		WorksDao.getInstance(getApplicationContext());
		formStore = FormSpecDao.getInstance(getApplicationContext());

		jobsVisible = prefs.getBoolean("label_job_visibility", true);
		customersVisible = prefs.getBoolean("label_customer_visibility", true);
		workVisible = prefs.getBoolean("label_job_visibility", true);
		
		captureImageAtStart = prefs.getBoolean("captureImageAtStartWork", false);

		// The receiver is registered before connectLocationApi runs at the end of onCreate, so the
		// first fix cannot be broadcast before anyone is listening.
		locationReceiver = new LocationReceiver();
		LocalBroadcastManager
				.getInstance(context)
				.registerReceiver(locationReceiver,
						new IntentFilter("currentLocation"));

		boolean viewCustomer = prefs.getBoolean("viewCustomer", true);
		boolean modifyCustomer = prefs.getBoolean("modifyCustomer", true);
		boolean viewJob = prefs.getBoolean("viewJob", true);
		boolean modifyJob = prefs.getBoolean("modifyJob", true);
		boolean viewWork = prefs.getBoolean("viewJob", true);
		boolean modifyWork = prefs.getBoolean("modifyJob", true);
		prefs.getBoolean("frontCameraCaptureSignature", true);
		
		if(jobsVisible && (viewJob || modifyJob)){
			jobsVisible = true;
		}

		if(workVisible && (viewWork || modifyWork)){
			workVisible = true;
		}

		if(customersVisible && (viewCustomer || modifyCustomer)){
			customersVisible = true;
		}

		placeTypes = getResources().getStringArray(R.array.place_type);
		placeTypeNames = getResources().getStringArray(R.array.place_type_name);

		signInButton = (Button) findViewById(R.id.signInButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		userImage = (ImageView) findViewById(R.id.userImage);
		cameraPreviewLayout = findViewById(R.id.camera_preview);
		cardView = findViewById(R.id.card_view);
		LinearLayout signInCaptureLayout = (LinearLayout)findViewById(R.id.signInCaptureLayout);
		applyThemeTextColor(cancelButton);
		providerDisabledText  = (TextView) findViewById(R.id.providerDisabledTextView);
		
		directionsFromButton = (Button) findViewById(R.id.directionsFromButton);
		directionsToButton = (Button) findViewById(R.id.directionsToButton);
		fetchMoreButton = (Button) findViewById(R.id.fetchMoreButton);
		
		atmImageView = (ImageView) findViewById(R.id.atmImageView);
		companyImageView = (ImageView) findViewById(R.id.companyImageView);
		hospitalImageView = (ImageView) findViewById(R.id.hospitalImageView);
		theaterImageView = (ImageView) findViewById(R.id.theaterImageView);
		restaurantImageView = (ImageView) findViewById(R.id.restaurantImageView);
		radiusImageView = (ImageView) findViewById(R.id.radiusImageView);
		LinearLayout typesLayout = (LinearLayout) findViewById(R.id.typesLayout);
		typesLayout.setVisibility(View.GONE);
		atmImageView.setOnClickListener(this);
		companyImageView.setOnClickListener(this);
		hospitalImageView.setOnClickListener(this);
		theaterImageView.setOnClickListener(this);
		restaurantImageView.setOnClickListener(this);
		radiusImageView.setOnClickListener(this);
		
		// The body reads indexes 0 to 4, so the place-type arrays need at least five entries even
		// though the check only asks for more than one.
		if(placeTypeNames != null && placeTypeNames.length >1) {
			selectedPlaces = prefs.getString("selectedPlacesForSearch");

			// Matching is a substring test against the stored string, whose entries are joined
			// with "|". For example, a stored value of "atm|hospital" marks any type whose text
			// appears in it as selected, and an empty value marks all of them unselected.
			for (int i = 0; i< placeTypes.length; i++)
			{
				if(!TextUtils.isEmpty(selectedPlaces)){
					if(selectedPlaces.contains(placeTypes[i])){
						placeSelections.put(placeTypes[i], true);
					}else{
						placeSelections.put(placeTypes[i], false);
					}
				}else{
					placeSelections.put(placeTypes[i], false);
				}
			}

			// Each of the five lookups unboxes a Boolean; every key was put by the loop above, so
			// none of them returns null.
			if(placeSelections.get(placeTypes[0])){
				atmImageView.setImageResource(R.drawable.ic_atm_selected);
			}else{
				atmImageView.setImageResource(R.drawable.ic_atm_unselected);
			}

			if(placeSelections.get(placeTypes[1])){
				companyImageView.setImageResource(R.drawable.ic_moving_selected);
			}else{
				companyImageView.setImageResource(R.drawable.ic_moving_unselected);
			}

			if(placeSelections.get(placeTypes[2])){
				hospitalImageView.setImageResource(R.drawable.ic_hospital_selected);
			}else{
				hospitalImageView.setImageResource(R.drawable.ic_hospital_unselected);
			}

			if(placeSelections.get(placeTypes[3])){
				theaterImageView.setImageResource(R.drawable.ic_film_selected);
			}else{
				theaterImageView.setImageResource(R.drawable.ic_film_unselected);
			}

			if(placeSelections.get(placeTypes[4])){
				restaurantImageView.setImageResource(R.drawable.ic_restaurant_selected);
			}else{
				restaurantImageView.setImageResource(R.drawable.ic_restaurant_unselected);
			}

			radiusImageView.setImageResource(R.drawable.ic_radius_selected);
		}

		AppUtils.registerColumnIds(EffortProvider.LOCATION_PERMISSIONS, context);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapFragment);

		final ActionBar actionBar = getSupportActionBar();
		AppUtils.configureActionBar(actionBar);

		actionBar.setDisplayHomeAsUpEnabled(true);
		startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());

		LocationsDao.getInstance(getApplicationContext());
		locationSelected = false;

		// Current Location mode hides the photo and sign controls and shows the card; pick mode
		// hides the directions and fetch-more buttons.
		if (!TextUtils.isEmpty(action)
				&& "Current Location"
						.equalsIgnoreCase(action)) {
			actionBar.setTitle("Current location");
			userImage.setVisibility(View.GONE);
			cameraPreviewLayout.setVisibility(View.GONE);
			signInButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			cardView.setVisibility(View.VISIBLE);
			fetchMoreButton.setVisibility(View.VISIBLE);
		} else {
			actionBar.setTitle("Pick location");			
			directionsFromButton.setVisibility(View.GONE);
			directionsToButton.setVisibility(View.GONE);
			fetchMoreButton.setVisibility(View.GONE);
		}

		// The map arrives asynchronously in onMapReady. Until then, map is null and showMarker and
		// moveCamera do nothing.
		mapFragment.getMapAsync(this);

		// The button starts out disabled here, but updateLocation enables it whenever a non-null
		// fix arrives while locationReady is true.
		if (!AppUtils.canStartWork(prefs)) {
			signInButton.setEnabled(false);
		}

		boolean isWorking = prefs.getBoolean("working", false);

		if (isWorking) {
			userImage.setVisibility(View.GONE);
			cameraPreviewLayout.setVisibility(View.GONE);
			signInButton.setText("Sign Out");
		} else {
			signInButton.setText("Sign In");
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isGpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// GPS off while GPS is required gives a message that depends on the working state and the
		// mode. Both providers off gives a generic message. Otherwise the warning is hidden.
		if (!isGpsEnabled && AppUtils.isGpsRequired(prefs)) {
			if (isWorking) {
				providerDisabledText
						.setText("Please turn on gps to signout");
			} else {
				if (!TextUtils.isEmpty(action)
						&& "Current Location"
								.equalsIgnoreCase(action)) {
					providerDisabledText
							.setText("Please turn on gps");
				} else {
					providerDisabledText
							.setText("Please turn on gps to signin");
				}
			}
		} else if (!isGpsEnabled && !isNetworkEnabled) {
			providerDisabledText
					.setText("Please turn on location services");
		} else {
			providerDisabledText.setVisibility(View.GONE);
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();			
			}
		});

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final boolean isWorking = prefs.getBoolean("working", false);
				// The button is disabled first to block a second tap. It becomes enabled again
				// through a non-OK activity result, the "cancel" action, a later fix in
				// updateLocation, a failed near-work check below, or a failed photo save.
				signInButton.setEnabled(false);
				boolean isNearWorkLocationAllowed = true;
				final boolean checkForNearWork = prefs.getBoolean("nearWorkLocationMandatoryCheck", false);
				final EmployeeDao store = EmployeeDao.getInstance(context);
				signInButton.setEnabled(false);
				
				// The radius check needs the employee's work coordinates; without them it stops
				// with a toast. When lastLocation is null, the radius test is skipped and the flow
				// goes on.
				if (checkForNearWork) {
					
					Employee employee = store.getEmployeeByEmpId(prefs.getLongOr("employeeId", 0L));					
					if(employee == null || employee.getWorkLatitude() == null || employee.getWorkLongitude() == null) {
						Toast.makeText(context,
								"Your work location is not defined, please " +
										"contact your manager",
								Toast.LENGTH_SHORT).show();
						signInButton.setEnabled(true);
						return;
					}

					int defaultRadius= prefs.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
					if(lastLocation != null) {
						final LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
						final boolean withinWorkRadius = AppUtils.isWithinWorkRadius(context, defaultRadius, currentLatLng);
						if(!withinWorkRadius) {
							Toast.makeText(
									getApplicationContext(),
									"You are not near your work location, cannot "
											+ (isWorking ? "sign out" : "sign in"),
									Toast.LENGTH_SHORT).show();
							signInButton.setEnabled(true);
							return;
						}
					}

				}
				

				if(isNearWorkLocationAllowed){

				AppUtils.logActionClick(
						"actionClick",
						"signIn", "From current location picker",
						getClass().getSimpleName());				
				
				
				// Sign-out: load the record whose id is stored under "startWorkForId", or create a
				// new one if none is found, mark it dirty with a stop time, save it, and then
				// record the location against its local id.
				if (isWorking) {
					final Long startWorkId = prefs.getLongOr("startWorkForId", 0L);
					StartWorkStopWorkLocation stopWorkRecord = startWorkStopWorkDao.findById(startWorkId);
					if (stopWorkRecord == null) {
						stopWorkRecord = new StartWorkStopWorkLocation();
					}
					stopWorkRecord.setDirty(Boolean.valueOf(true));
					stopWorkRecord.setStopWorkTime(new Date());
					startWorkStopWorkDao.saveStartWork(stopWorkRecord, null);

					AppUtils.recordLocation(context.getApplicationContext(),
							lastLocation, false, 60, null,
							stopWorkRecord.getLocalId());

					Long checkInCustomer = prefs.getLong("checkInCustomer");
					if(prefs.getBoolean("autoCheckOutCustomerOnStopWork", false) && checkInCustomer != null) {
						autoCheckOutCustomer();
					}
					boolean isSignOutActivitiyVisible = prefs.getBoolean("signOutActivitiyVisibility", false);
					final int formOnSignInSignOut = prefs.getInt("formOnSignInSignOut", 0);
					final String signOutFormSpecUniqueId = prefs.getStringOr("signOutFormSpecUniqueId", "");

					final Long firstSignOutFormSpecInstanceId = formStore.getIdByUniqueId(
							signOutFormSpecUniqueId);

					// A sign-out form is opened only when it is visible, formOnSignInSignOut is 1
					// and the spec id resolves. onActivityResult calls finishWork on RESULT_OK for
					// request 2.
					if (isSignOutActivitiyVisible && formOnSignInSignOut == 1 &&
							firstSignOutFormSpecInstanceId != null) {

						Intent startWorkIntent = prefs.isModernFormEngine()
								? AdvancedFormActivity.createEditIntent(context, firstSignOutFormSpecInstanceId,
								FormAction.FILL_SIGN_OUT_FORM)
								: FormActivity.createIntent(context, firstSignOutFormSpecInstanceId,
								false);
						startActivityForResult(startWorkIntent, 2);
					}else{
						finishWork();
					}

				} else {

					boolean isSignInActivityVisible = prefs.getBoolean("signInActivitiyVisibility", false);
					final int formOnSignInSignOut = prefs.getInt("formOnSignInSignOut", 0);
					int isStartWorkReasonRequired = prefs.getInt("startWorkReasonRequired", 0);

					// Saving the new record first gives it a local id. That id is stored under
					// "startWorkForId" so a later sign-out can find the record.
					currentRecord = new StartWorkStopWorkLocation();
					startWorkStopWorkDao.saveStartWork(currentRecord, null);
					prefs.setSetting("startWorkForId",
							currentRecord.getLocalId()+"");
					// When a reason or a form is needed, a photo is taken first if one is
					// possible, and pictureCallback carries the flow on. Otherwise a form (request
					// 1) or the reason dialog opens, and the dialog answers through
					// onActionSelected with "performStartWorkUpdate".
					if (isStartWorkReasonRequired == 1 ||
							(isSignInActivityVisible && formOnSignInSignOut == 1)) {
						final String signInFormSpecUniqueId = prefs.getStringOr("signInFormSpecUniqueId", "");
						final Long firstSignInFormSpecInstanceId = formStore.getIdByUniqueId(
								signInFormSpecUniqueId);

						if(captureImageAtStart && hasFrontCamera && camera != null){
							// The path is the external storage root, then a folder named after
							// app_name, then "signin-" followed by the timestamp and ".png".
							// pictureCallback writes the image there.
							imagePath = Environment.getExternalStorageDirectory()
									+ "/"
									+ getString(R.string.app_name)
									+ "/signin-"
									+ AppUtils.timestampNow()
									+ ".png";

							// The preview is restarted before takePicture. If this throws a
							// RuntimeException, only a toast appears and the sign button stays
							// disabled.
							try{
								camera.startPreview();
								camera.takePicture(null, null, pictureCallback);
							}catch (RuntimeException ex){
								Toast.makeText(getApplicationContext(),
										"Image captured failed.Please try again",
										Toast.LENGTH_SHORT).show();

							}
						} else {

							if (isSignInActivityVisible && formOnSignInSignOut == 1 &&
									firstSignInFormSpecInstanceId != null) {

								Intent startWorkIntent = prefs.isModernFormEngine()
										? AdvancedFormActivity.createEditIntent(context, firstSignInFormSpecInstanceId,
										FormAction.FILL_SIGN_IN_FORM)
										: FormActivity.createIntent(context, firstSignInFormSpecInstanceId,
										true);
								startActivityForResult(startWorkIntent, 1);

							} else {
								AppUtils.showStartWorkReasonDialog(context, listener, "performStartWorkUpdate",
										lastLocation, currentRecord.getLocalId(), checkInId, imagePath);
							}
						}
					} else {

						// When neither a reason nor a form is needed, the start location and start
						// time are recorded at once, and the flow then ends with either the photo
						// capture or finishWork.
						AppUtils.recordLocation(
								context.getApplicationContext(), lastLocation,
								false, 50, null,
								currentRecord.getLocalId());
						currentRecord.setDirty(Boolean.valueOf(true));
						currentRecord.setStartWorkTime(new Date());
						if(checkInId != 0) {
							currentRecord.setStartWorkMediaId(checkInId);
						}
						startWorkStopWorkDao.saveStartWork(currentRecord, null);

						if(captureImageAtStart && hasFrontCamera && camera != null){
							imagePath = Environment.getExternalStorageDirectory()
									+ "/"
									+ getString(R.string.app_name)
									+ "/signin-"
									+ AppUtils.timestampNow()
									+ ".png";

							try{
								camera.startPreview();
								camera.takePicture(null, null, pictureCallback);
							}catch (RuntimeException ex){
								Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();

							}

						}else{
							finishWork();
						}

						AppUtils.markMapVisited(getApplicationContext(),
								"MapActivity", true);
					}
				}
			}
			}
		});

		fetchMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				fetchMoreRequested = true;
				reloadPlaces();
			}
		});

		// The button is hidden here in both modes, after the visibility chosen by the mode check
		// above.
		fetchMoreButton.setVisibility(View.GONE);
		
		EffortApplication.resetSession();
		
		int googlePlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (googlePlayServiceAvailable != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(googlePlayServiceAvailable, this, 0);
		}
		// The connection is started last; onConnected then asks for location updates.
		connectLocationApi();
	}
	
	/**
	 * Clears every overlay on the map and adds one marker titled with the latitude, a comma and a
	 * line break, then the longitude.
	 */
	private void showMarker(final LatLng latlng) {
		if (map == null) {return; }

		if (latlng != null) {			
			map.clear();
			map.addMarker(new MarkerOptions()
			.title(latlng.latitude +" ,\n "+latlng.longitude)
			.position(latlng));
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.shareLocation:
				shareLocation();
				break;
				
			case R.id.refreshLocation:
				reloadPlaces();
				break;
				
			// Each filter toggle stores the inverted flag as the string "true" or "false" and
			// clears any held place results. Every case then still falls through to the call to
			// super.
			case R.id.customersItem:{
				boolean checked = prefs.getBoolean("showCustomerPlacesInMap", true);
				prefs.setSetting("showCustomerPlacesInMap", !checked+"");
				item.setChecked(!checked);
				if(placeResults != null) {
					placeResults.clear();
				}
				break;
			}
			
			case R.id.jobsItem:{
				boolean checked = prefs.getBoolean("showJobPlacesInMap", true);
				prefs.setSetting("showJobPlacesInMap", !checked + "");
				item.setChecked(!checked);
				if(placeResults != null) {
					placeResults.clear();
				}
				break;
			}
			
			case R.id.worksItem:{
				boolean checked = prefs.getBoolean("showWorkPlacesInMap", true);
				prefs.setSetting("showWorkPlacesInMap", !checked + "");
				item.setChecked(!checked);
				if(placeResults != null) {
					placeResults.clear();
				}
				break;
			}

			case 100001 :
				showRadiusDialog();
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * invalidateOptionsMenu calls this again, so it also keeps the directions buttons and the
	 * progress bar in step with locationSelected and locationFetched.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.current_location_picker, menu);
		if (locationSelected) {
			menu.findItem(R.id.shareLocation).setVisible(true);
			directionsFromButton.setEnabled(true);
			directionsToButton.setEnabled(true);
		} else {
			directionsFromButton.setEnabled(false);
			directionsToButton.setEnabled(false);
			menu.findItem(R.id.shareLocation).setVisible(false);			
		}

		if (locationFetched == false) {
			menu.findItem(R.id.refreshLocation).setVisible(false);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);			

			if (!TextUtils.isEmpty(action)
					&& "Current Location"
							.equalsIgnoreCase(action)) {
				menu.findItem(R.id.refreshLocation).setVisible(true);				
			}else{
				menu.findItem(R.id.refreshLocation).setVisible(false);				
			}
		}

		MenuItem jobsFilter = menu.findItem(R.id.jobWorkCustomerFilters);
		MenuItem jobsItem = menu.findItem(R.id.jobsItem);
		MenuItem customersItem = menu.findItem(R.id.customersItem);
		MenuItem worksItem = menu.findItem(R.id.worksItem);

		final boolean jobsLabelVisible = prefs.getBoolean("showJobPlacesInMap", true);
		final boolean customersLabelVisible = prefs.getBoolean("showCustomerPlacesInMap", true);
		final boolean worksLabelVisible = prefs.getBoolean("showWorkPlacesInMap", true);

		jobsItem.setChecked(jobsLabelVisible);
		customersItem.setChecked(customersLabelVisible);
		worksItem.setChecked(worksLabelVisible);

		if(!customersVisible && !jobsVisible && !workVisible){
			jobsFilter.setVisible(false);
		} else {
			if (!TextUtils.isEmpty(action) && "Current Location"
					.equalsIgnoreCase(action)) {
				if(customersVisible) {
					customersItem.setVisible(true);
				}else{
					customersItem.setVisible(false);						
				}

				if(jobsVisible) {
					jobsItem.setVisible(true);
				}else{
					jobsItem.setVisible(false);						
				}

				if(workVisible) {
					worksItem.setVisible(true);
				}else{
					worksItem.setVisible(false);
				}

			}else{
				jobsFilter.setVisible(false);
			}

		}
		
		// The whole jobs filter group is hidden at the end, whatever the item visibility set
		// above.
		menu.setGroupVisible(R.id.jobsFilterGroup, false);

		return true;
	}

	/**
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#
	 *      onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(final Bundle connectionHint) {
		// Updates go to this activity through the shared locationRequest. They stop only in
		// onDestroy.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					googleApiClient, locationRequest, this);
		}
	}

	/**
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#
	 *      onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(final int cause) {}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * @see com.google.android.gms.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(final Location location) {
		System.out.println("onlocation changed");
		  Intent locationIntent = new Intent("currentLocation");
		  locationIntent.putExtra("location",location);
		LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);
	}

	/**
	 * A fix counts as ready in three cases: GPS is required and enabled; the network is allowed
	 * and either provider is on; or both providers are on. For example, with GPS required but off
	 * and the network not allowed, the fix still moves the map but the button stays disabled
	 * unless both providers are on.
	 */
	private void updateLocation(final Location location) {
		lastLocation = location;

		final boolean isNetworkEnsabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if(AppUtils.isGpsRequired(prefs)&& isGpsEnabled){
			locationReady = true;
			providerDisabledText.setVisibility(View.GONE);

		}else if(AppUtils.isNetworkAllowed(prefs) && (isNetworkEnsabled || isGpsEnabled)){
			locationReady = true;
			providerDisabledText.setVisibility(View.GONE);
		}else if(isNetworkEnsabled && isGpsEnabled){
			locationReady  = true;
			providerDisabledText.setVisibility(View.GONE);
		}		

		final LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());

		// Current Location mode keeps the fix for sharing and directions and draws no marker. Pick
		// mode only places a marker.
		if (!TextUtils.isEmpty(action)
				&& "Current Location"
				.equalsIgnoreCase(action)) {
			locationSelected = true;
			selectedLatLng = latLng;		
			invalidateOptionsMenu();
		}else{
			 showMarker(latLng);
		}	

		moveCamera(latLng);
		invalidateOptionsMenu();
	
		
		if(location != null && locationReady) {
			signInButton.setEnabled(true);
		}

	}

	/**
	 * When signInSignOutRecordFromServer is true, "working" keeps its value. Otherwise it flips,
	 * so false becomes "true" after a sign-in and true becomes "false" after a sign-out. When the
	 * result is working, the end time of today's WorkingHour is saved, looked up by
	 * Calendar.DAY_OF_WEEK, which runs 1 for Sunday to 7 for Saturday.
	 */
	private void finishWork() {
		final boolean isWorking = prefs.getBoolean("working", false);		
		final boolean signInSignOutRecordFromServer = prefs.getBoolean("signInSignOutRecordFromServer", false);		
		if(signInSignOutRecordFromServer){
			prefs.setSetting("working", isWorking? "true": "false");
		}else{
			prefs.setSetting("working",isWorking?  "false":"true");		
		}
		if (prefs.getBoolean("working", false)) {

			Calendar calendar = Calendar.getInstance();
			int day =  calendar.get(Calendar.DAY_OF_WEEK);
			WorkingHoursDao workingStore = WorkingHoursDao.getInstance(getApplicationContext());
			WorkingHour workingHours = workingStore.findByDayOfWeek(day);
			if(workingHours != null && workingHours.getEndTime() != null) {
				AppUtils.saveLastWorkTime(context, workingHours.getEndTime().getTime());
			}
		}
		finish();
	}

	/**
	 * The setting and the check-in are checked again here. With proximity on and the device
	 * outside the customer radius, the check-out is forced only if forceCustomerCheckOut is set;
	 * otherwise it is skipped.
	 */
	private void autoCheckOutCustomer() {
		Long checkInCustomer = prefs.getLong("checkInCustomer");
		boolean isForceCheckOut = false;
		if(prefs.getBoolean("autoCheckOutCustomerOnStopWork", false) && checkInCustomer != null) {
			if(prefs.getBoolean("enableProximityForCustomerCheckOut", false)) {
				if(!AppUtils.isWithinCustomerRadius(context, lastLocation, checkInCustomer)){
					if(prefs.getBoolean("forceCustomerCheckOut", false)){
						isForceCheckOut = true;
					}else{
						return;
					}
				}
			}
			AppUtils.checkOutCustomer(getApplicationContext(), null, false, isForceCheckOut);
		}

	}

	/**
	 * Each front-facing camera is opened and released at once to confirm it is usable; any
	 * exception marks the device as having no front camera. Camera.getNumberOfCameras exists from
	 * GINGERBREAD onward.
	 */
	private void detectFrontCamera(){

		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				System.out.println("num of cameras "+Camera.getNumberOfCameras());
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				for(int i = 0 ;i<Camera.getNumberOfCameras(); i++ ){
					Camera.getCameraInfo(i, cameraInfo);

					if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
						System.out.println("has front cam");
						Camera cam = Camera.open(i);
						hasFrontCamera = true;
						frontCameraId = i;
						cam.release();
					}
				}
			}
		} catch (Exception ex) {
			hasFrontCamera = false;
		}
	}

	/**
	 * Returns null when the camera cannot be opened, and then also clears hasFrontCamera, so
	 * showCameraPreview takes the no-camera path on its next call.
	 */
	private Camera openCamera(int cameraId){
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			hasFrontCamera = false;
		}

		return camera;
	}

	private void moveCamera(final LatLng latLng) {
		if (map == null) {
			return;
		}
		if (latLng != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,zoomLevel);
			map.moveCamera(cameraUpdate);
		}
	}

	/**
	 * The preview is rebuilt on every resume because onPause releases the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.beginScreenTracking(this);
		if(captureImageAtStart) {
			showCameraPreview();
		}
		AppUtils.endScreenTracking(this);
	}

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] imageData, Camera camera) {


		// A new photo is decoded only while capturedBitmap is null. The frame is rotated by the
		// camera rotation plus 360 in landscape or plus 180 in portrait, and a failed decode is
		// swallowed.
		if(capturedBitmap == null) {
			try {
				capturedBitmap = AppUtils.decodeCapturedImage(imageData, context);
				Matrix matrix = new Matrix();

				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					matrix.postRotate(AppUtils.getCameraRotation((Activity)context, Camera.CameraInfo.CAMERA_FACING_FRONT, camera) + 360);

				}else {

					matrix.postRotate(AppUtils.getCameraRotation((Activity)context, Camera.CameraInfo.CAMERA_FACING_FRONT, camera) + 180);

				}

				capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, true);
			} catch (Exception e) {

			}
		}

		// When storage is not ready the callback returns, leaving the sign-in flow stopped and the
		// button disabled.
		if(!AppUtils.isStorageReady(CurrentLocationPickerActivity.this, true)){
			return;
		}

		AppUtils.prepareMediaFolder(getApplicationContext());

			final File targetOnSd = new File(imagePath);
			final File parent = new File(targetOnSd.getParent());
			if (!parent.exists()) {
				parent.mkdirs();
			}

			Uri fileUri;
			// From Android N onward a FileProvider URI is built; the stream below writes to the
			// file itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(CurrentLocationPickerActivity.this, "in.dorsanex.siemens.fileprovider", targetOnSd);
			} else {
				fileUri = Uri.fromFile(targetOnSd);
			}

		try{

			File mfile = targetOnSd;
			FileOutputStream fos = new FileOutputStream(mfile);
			// The first write is of the rotated photo without a stamp. Android ignores the quality
			// value for PNG output.
			capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();

			// Stamp the capture time onto the image
			Canvas canvas = new Canvas(capturedBitmap);
			Paint paint = new Paint();
			paint.setTextSize(15);
			paint.setColor(Color.RED);

			canvas.drawBitmap(capturedBitmap, 0, 0, null);
			// The width of "yY" in pixels is used as the text offset, so the timestamp baseline
			// sits at x 20 and y that width plus 15.
			float height = paint.measureText("yY");

			canvas.drawText(""+AppUtils.timestampNow(),20f,height+15f,paint);
			try {
				// The stamped bitmap is written again, this time to imagePath itself, and that
				// path is then saved on currentRecord.
				FileOutputStream stampedOut = new FileOutputStream(new File(imagePath));
				try {
					capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stampedOut);
				} finally {
					stampedOut.close();
				}
			} catch (FileNotFoundException e) {
			}
			currentRecord.setLocalMediaPath(imagePath);
			startWorkStopWorkDao.saveStartWork(currentRecord, null);

			final boolean isStartWorkReasonRequired = prefs.getInt("startWorkReasonRequired", 0) == 1;
			final boolean isSignInActivityVisible = prefs.getBoolean("signInActivitiyVisibility", false);
			final int formOnSignInSignOut = prefs.getInt("formOnSignInSignOut", 0);
			final String signInFormSpecUniqueId = prefs.getStringOr("signInFormSpecUniqueId", "");

			final Long firstSignInFormSpecInstanceId = formStore.getIdByUniqueId(
					signInFormSpecUniqueId);

			// This repeats the sign-in decision after the photo. If a form is set up it opens with
			// request 1; otherwise the reason dialog opens, and returning early keeps
			// capturedBitmap until the dialog answers. With no reason or form needed, the upload
			// starts and the work ends.
			if (isStartWorkReasonRequired ||
					(isSignInActivityVisible && formOnSignInSignOut == 1)) {

				if (isSignInActivityVisible && formOnSignInSignOut == 1 &&
						firstSignInFormSpecInstanceId != null) {

					Intent startWorkIntent = prefs.isModernFormEngine()
							? AdvancedFormActivity.createEditIntent(context, firstSignInFormSpecInstanceId,
									FormAction.FILL_SIGN_IN_FORM)
							: FormActivity.createIntent(context, firstSignInFormSpecInstanceId,
									true);
					startActivityForResult(startWorkIntent, 1);
				}else{
					AppUtils.showStartWorkReasonDialog(context, listener, "performStartWorkUpdate",
							lastLocation, currentRecord.getLocalId(), checkInId, imagePath);
					return;
				}
			} else {
				startFileTransfer();
				finishWork();
			}
			capturedBitmap = null;
		}catch (Exception ex){
			capturedBitmap = null;
			Toast.makeText(getApplicationContext(),
					"Image captured failed.Please try again",
					Toast.LENGTH_SHORT).show();
			signInButton.setEnabled(true);
		}
		}
	};

	/**
	 * Offers radii from 5 to 50 in steps of 5, kept as strings. The saved value is preselected,
	 * and Set saves the chosen value, clears held results and pendingQuery.
	 */
	private void showRadiusDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		final ScrollView scrollView = (ScrollView)LayoutInflater.from(context).inflate(R.layout.custom_dialog_for_set_radius, null);

		TextView dialogTitle = (TextView) scrollView.findViewById(R.id.dialogTitle);
		dialogTitle.setText("Set Radius");
		LinearLayout radiusLayout = (LinearLayout) scrollView.findViewById(R.id.radiusLayout);
		Button setEvent = (Button) scrollView.findViewById(R.id.setRadiusButton);
		Button cancelEvent = (Button) scrollView.findViewById(R.id.cancelButton);
		applyThemeTextColor(cancelEvent);
		final Spinner radioSpinner = (Spinner) scrollView.findViewById(R.id.radiusSpinner);
		AppUtils.styleSpinner(radiusLayout, radioSpinner, context);

		//Spinner list for set radius
		final List<String> radiusList = new ArrayList<String>();
		radiusList.add("5");
		radiusList.add("10");
		radiusList.add("15");
		radiusList.add("20");
		radiusList.add("25");
		radiusList.add("30");
		radiusList.add("35");
		radiusList.add("40");
		radiusList.add("45");
		radiusList.add("50");

		final ArrayAdapter<String> spnCustomAdapter = new ArrayAdapter<String>(CurrentLocationPickerActivity.this,
				android.R.layout.simple_spinner_item, radiusList);
		spnCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		radioSpinner.setAdapter(spnCustomAdapter);
		if(!TextUtils.isEmpty(prefs.getStringOr("setRadiusForNearbyPlaces",null))) {
			radioSpinner.setSelection(radiusList.indexOf(prefs.getStringOr("setRadiusForNearbyPlaces", null)));
		}

		setEvent.setText("Set");
		cancelEvent.setText("Cancel");

		setEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				prefs.setSetting("setRadiusForNearbyPlaces", radioSpinner.getSelectedItem().toString());
				if (placeResults != null) {
					placeResults.clear();
				}
				pendingQuery = null;
				dialog.dismiss();
			}
		});

		cancelEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.setView(scrollView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * "cancel" re-enables the sign button and, when photos are used, releases and reopens the
	 * camera so a new photo can be taken. "performStartWorkUpdate" ends the work.
	 */
	@Override
	public void onActionSelected(final String actionName) {
		switch (actionName) {
			case "cancel":
				signInButton.setEnabled(true);
				if (captureImageAtStart) {
					capturedBitmap = null;
					releaseCamera();
					showCameraPreview();
				}
				break;
			case "performStartWorkUpdate":
				finishWork();
				break;
		}
	}

	/**
	 * Releases the camera only when a front camera was found. Setting camera to null lets
	 * showCameraPreview open it again.
	 */
	private void releaseCamera(){
		if (hasFrontCamera && camera != null) {
			camera.release();
			camera = null;
		}
	}
	/**
	 * The client is built with the application context because the static field outlives the
	 * activity. connect is called only when the client is neither connected nor connecting.
	 */
	private void connectLocationApi() {
		if (googleApiClient == null) {
			final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
			builder.addApi(LocationServices.API);
			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			googleApiClient = builder.build();
		} else {
			googleApiClient.registerConnectionCallbacks(this);
			googleApiClient.registerConnectionFailedListener(this);
		}
		if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
			googleApiClient.connect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.onActivityPaused(this);
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		// Stops the updates and disconnects the shared client, then unregisters the receiver.
		super.onDestroy();
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					googleApiClient,
					this);
			googleApiClient.disconnect();
		}
		if (googleApiClient != null) {
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
		}
		if(locationReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
		}
	}

	/**
	 * The shared text is the location_share_url string followed by "latitude,longitude", offered
	 * through a chooser.
	 */
	private void shareLocation() {
		if(selectedLatLng !=  null) {
			final String mapUrl = getResources().getString(R.string.location_share_url)
					+ selectedLatLng.latitude + "," + selectedLatLng.longitude;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Location");
			shareIntent.putExtra(Intent.EXTRA_TEXT, mapUrl);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
		}else {
			Toast.makeText(getApplicationContext(),"No location is selected", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The service is enqueued only when the device is online, storage is ready and the service is
	 * not already running. The method returns true whenever the first two conditions hold, even if
	 * no service was enqueued.
	 */
	public boolean startFileTransfer() {
		AppUtils.ensureStorageSetup(getApplicationContext());
		boolean isServiceStarted = false;

		if (AppUtils.isNetworkOnline(getApplicationContext())&& AppUtils.isStorageReady(getApplicationContext(), false)) {
			if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
				Intent intent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
				BackgroundFileTransferService.enqueue(getApplicationContext(), intent);
			}
			isServiceStarted = true;
		}
		return isServiceStarted;
		
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		if (map == null) {
			Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
		} else {

			// Each time the map loads, a map log entry is saved for the current employee; with no
			// employee found, nothing is logged.
			final Employee currentEmployee = employeeDao.getEmployeeByEmpId(prefs.getEmployeeId());

			if(currentEmployee != null) {
				final Calendar currentCal = Calendar.getInstance();

				final Date currentDate = currentCal.getTime();

				final EmployeeMap employeeMap = AppUtils
						.buildEmployeeMap(currentEmployee.getCompanyId(),currentEmployee.getEmpId(),
								2, currentDate);

				mapLogDao.save(employeeMap);
			}


			// Turns on the my-location layer; the lint suppression means the location permission
			// is not checked here.
			map.setMyLocationEnabled(true);
			zoomLevel = 12;
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A non-OK result from either form only re-enables the sign button, so the user can try
		// again.
		if (resultCode == RESULT_OK) {

			if (requestCode == 2) { //signout

				finishWork();
			}
			else if(requestCode == 1) { //signin

				// After the sign-in form, a fresh record is created and its id replaces
				// "startWorkForId". It then gets the location, start time, media id and photo path
				// before the work ends.
				currentRecord = new StartWorkStopWorkLocation();
				startWorkStopWorkDao.saveStartWork(currentRecord, null);
				prefs.setSetting("startWorkForId", currentRecord.getLocalId() + "");
				AppUtils.recordLocation(
						context.getApplicationContext(), lastLocation,
						false, 50, null,
						currentRecord.getLocalId());
				currentRecord.setDirty(Boolean.valueOf(true));
				currentRecord.setStartWorkTime(new Date());
				if (checkInId != 0) {
					currentRecord.setStartWorkMediaId(checkInId);
				}
				currentRecord.setLocalMediaPath(imagePath);
				startWorkStopWorkDao.saveStartWork(currentRecord, null);

				finishWork();

				AppUtils.markMapVisited(getApplicationContext(),
						"MapActivity", true);
			}
		} else {
			signInButton.setEnabled(true);
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id){
			case R.id.atmImageView:
			{
				// togglePlaceType runs before the flag flips because it reads the old value to
				// decide between adding and removing. reloadPlaces then waits for a new fix.
				togglePlaceType(placeTypes[0]);
				if (placeSelections != null && placeSelections.get(placeTypes[0])) {
					placeSelections.put(placeTypes[0], false);
					atmImageView.setImageResource(R.drawable.ic_atm_unselected);
				} else {
					placeSelections.put(placeTypes[0], true);
					atmImageView.setImageResource(R.drawable.ic_atm_selected);
				}
				reloadPlaces();
			}
			break;

			case R.id.companyImageView:
			{
				togglePlaceType(placeTypes[1]);
				if (placeSelections != null && placeSelections.get(placeTypes[1])) {
					placeSelections.put(placeTypes[1], false);
					companyImageView.setImageResource(R.drawable.ic_moving_unselected);
				} else {
					placeSelections.put(placeTypes[1], true);
					companyImageView.setImageResource(R.drawable.ic_moving_selected);
				}
				reloadPlaces();
			}
			break;

			case R.id.hospitalImageView:{
				togglePlaceType(placeTypes[2]);
				if (placeSelections != null && placeSelections.get(placeTypes[2])) {
					placeSelections.put(placeTypes[2], false);
					hospitalImageView.setImageResource(R.drawable.ic_hospital_unselected);
				} else {
					placeSelections.put(placeTypes[2], true);
					hospitalImageView.setImageResource(R.drawable.ic_hospital_selected);
				}
				reloadPlaces();
			}
			break;

			case R.id.theaterImageView:
			{
				togglePlaceType(placeTypes[3]);
				if (placeSelections != null && placeSelections.get(placeTypes[3])) {
					placeSelections.put(placeTypes[3], false);
					theaterImageView.setImageResource(R.drawable.ic_film_unselected);
				} else {
					placeSelections.put(placeTypes[3], true);
					theaterImageView.setImageResource(R.drawable.ic_film_selected);
				}
				reloadPlaces();
			}
			break;

			case R.id.restaurantImageView:
			{
				togglePlaceType(placeTypes[4]);
				if (placeSelections != null && placeSelections.get(placeTypes[4])) {
					placeSelections.put(placeTypes[4], false);
					restaurantImageView.setImageResource(R.drawable.ic_restaurant_unselected);
				} else {
					placeSelections.put(placeTypes[4], true);
					restaurantImageView.setImageResource(R.drawable.ic_restaurant_selected);
				}
				reloadPlaces();
			}
			break;

			case R.id.radiusImageView:
				showRadiusDialog();
				break;

		}
	}

	/**
	 * Adds or removes a type in the "|"-joined string. For example, adding "hospital" to "atm"
	 * gives "atm|hospital", and removing "hospital" from "atm|hospital" gives "atm". The result is
	 * saved and also kept in selectedPlaces.
	 */
	private void togglePlaceType(String placeType) {
		if(placeTypeNames != null && placeTypeNames.length >1) {
			String places = prefs.getString("selectedPlacesForSearch");
			if(!TextUtils.isEmpty(placeType)){
				if(placeSelections != null && !placeSelections.get(placeType)){
					if(!TextUtils.isEmpty(places))	{
						places = places + "|"+placeType;
					}else{
						places =  placeType;
					}
				}else{
					if(!TextUtils.isEmpty(places)) {
						places = places.replace("|"+placeType, "");
						places = places.replace(placeType, "");
						places = places.replaceAll("|null", "");
					}
				}
				if(placeResults != null) {
					placeResults.clear();
				}
			}
			prefs.setSetting("selectedPlacesForSearch",places);
			selectedPlaces = places;
		}
	}

	/**
	 * Clears lastLocation and reopens the locationFetched gate so the next broadcast is applied.
	 * The menu refresh shows the spinner, and the sign button stays disabled until updateLocation
	 * runs.
	 */
	private void reloadPlaces(){

		signInButton.setEnabled(false);
		lastLocation = null;
		locationFetched = false;
		invalidateOptionsMenu();
	}

	public void onDirectionsFromButtonClick (View v) {

		if (selectedLatLng == null) return;

		// saddr sets the stored point as the route start; onDirectionsToButtonClick uses daddr to
		// make it the destination.
		String uri = "https://maps.google.com/maps?saddr=" + selectedLatLng.latitude + "," + selectedLatLng.longitude;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}

	public void onDirectionsToButtonClick (View v) {

		if (selectedLatLng == null) return;

		String uri = "https://maps.google.com/maps?daddr=" + selectedLatLng.latitude + "," + selectedLatLng.longitude;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);

	}

	/**
	 * Looks for a front camera only while none is open, and opens and attaches a CameraPreview
	 * once. Without a front camera, checkInId becomes -2 and the photo views are hidden.
	 */
	void showCameraPreview() {

		if(camera == null){
			detectFrontCamera();
		}

		cameraPreviewLayout = (FrameLayout)findViewById(R.id.camera_preview);

		if (hasFrontCamera) {

			if(camera == null){
				camera = openCamera(frontCameraId);
				cameraPreview = new CameraPreview(this, camera);
				cameraPreviewLayout.removeAllViews();
				cameraPreviewLayout.addView(cameraPreview);
			}

		} else {
			checkInId = -2;
			cameraPreviewLayout.setVisibility(View.GONE);
			userImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.logPermissionResult(context, permissions, grantResults);

		// For request 1, a granted result shows the preview or hides the photo views, depending on
		// captureImageAtStart; a denied result sets checkInId to -1.
		if (requestCode == 1) {

			if (AppUtils.handlePermissionResult(grantResults, permissions, true, getApplicationContext())) {
				if (captureImageAtStart) {
					showCameraPreview();
				} else {
					cameraPreviewLayout.setVisibility(View.GONE);
					userImage.setVisibility(View.GONE);
				}
			} else {
				checkInId = -1;
			}
		}
	}
}
