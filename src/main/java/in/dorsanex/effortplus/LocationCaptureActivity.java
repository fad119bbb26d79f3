/*
 * Captures the device's position, and optionally cell-tower data and a front-camera selfie, for
 * sign-in, check-in, check-out and related actions. It compares that position with target
 * coordinates passed in the launching intent and returns a LocationRecord plus echoed extras to
 * the caller. After permissions are granted, onPermissionsGranted reads the extras and picks
 * either a full map layout or a compact countdown layout, then calls initLocationChecks. That call
 * may first go through requestLocation, onConnected and onResult for a settings check before
 * proceedWithLocationCheck builds the record and starts providers. Fixes from onLocationChanged,
 * FusedLocationCallback and onMyLocationChange all write into the shared checkInRecord and
 * lastLocation, and handleLocationResult decides the outcome. finishWithResultAndData packs the
 * result, and the static extract helpers read it back.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.MapOnLoadLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationCaptureActivity extends BasePermissionActivity implements LocationListener,
        OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, LocationCallbacks {

    /**
     * Extra key read from the launching intent and echoed back in the result;
     * extractLocalCustomerId reads it from the result intent and returns 0 when it is absent.
     */
    public static final String LOCAL_CUSTOMER_ID = "in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId";
    /**
     * Copied into the result only when the launching extras contain it, so callers can tell
     * "absent" from a value of 0.
     */
    public static final String EXTRA_FORM_SPEC_ID = "in.dorsanex.effortplus.LocationCaptureActivity.FormSpecId";
    /**
     * Result key for the serialized LocationRecord; extractLocation and hasLocation look it up,
     * and finishWithResultAndData always writes it, even when the record is still null.
     */
    private static final String EXTRA_LOCATION = "location";
    /**
     * Result key for the list of registered cells built by collectCellInfo; the list is null in
     * the result if collectCellInfo never ran.
     */
    private static final String NEIGHBORING_CELL_INFO_LIST = "neighboring_cell_info_list";

    /**
     * Result key for the selfie file path, which stays null unless the sign button took a picture.
     */
    private static final String EXTRA_MEDIA_PATH = "mediaPath";

    /**
     * Static, so the client built in onCreate is reachable everywhere. requestLocation connects
     * it, onConnected then runs the settings check, and onDestroy disconnects and clears it only
     * when this activity's callbacks are registered on it.
     */
    public static GoogleApiClient googleApiClient;

    /**
     * Request code handed to startResolutionForResult in onResult and matched again in
     * onActivityResult to resume the flow after the system settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 456;
    // Key under which the caller's id is passed back in the result
    public static String localCustomerKey;
    /**
     * When false, a failed proximity test cancels outright instead of offering the force dialog;
     * taken from the showMismatchLocDialog extra, default true.
     */
    private boolean showMismatchDialog = true;
    /**
     * When false, handleLocationResult returns RESULT_OK immediately without comparing any
     * positions; taken from the canCheckProximity extra.
     */
    private boolean canCheckProximity = true;
    /**
     * Created only by startTimeoutTimer in the compact layout; each finish path cancels it first
     * so onFinish cannot run a second decision after the activity has already answered.
     */
    private CountDownTimer countDownTimer;
    private TextView timeRemainingText;
    private Button cancelBackButton;
    /**
     * Provider strategy from settings, default 1, assigned in getRequiredPermissions. 1 asks
     * LocationManager for GPS and network, 2 and 3 use the fused client, 4 uses GPS plus fused, 5
     * uses network only. It drives requestLocationUpdates, checkLocationSettings,
     * updateCheckInState, the timeout and onLocationChanged.
     */
    private int locationProvider;
    /**
     * A value of 3 makes getRequiredPermissions request no permissions at all.
     */
    private int empTrackTypeId;
    /**
     * Value "2" changes button labels, keeps the sign button inert until a fix exists, and lets
     * onMyLocationChange press the button automatically.
     */
    private String locServCheckMode;


    /**
     * Copied from the extras in onPermissionsGranted and echoed into the result.
     */
    private Long localCustomerId;
    private LocationManager locationManager;
    /**
     * Rebuilt each time proceedWithLocationCheck runs; the listeners write fixes into whichever
     * instance is current, and finishWithResultAndData marks it completed and returns it.
     */
    private LocationRecord checkInRecord;
    /**
     * Replaced with a fresh list on every collectCellInfo call and returned as a result extra.
     */
    private ArrayList<NeighboringCellInfoDto> neighboringCellInfos;
    /**
     * For provider 4, lets the timeout accept a fused or network fix when no GPS fix has arrived;
     * read from the providerFallBackKey setting, default false.
     */
    private boolean providerFallback;
    /**
     * lastLocation is the fix handleLocationResult tests and is overwritten by every callback, so
     * the latest fix from any source wins. fusedLocation and networkLocation keep provider-4 fixes
     * aside for the timeout fallback.
     */
    private Location lastLocation = null, fusedLocation = null, networkLocation = null;
    /**
     * Read from the saveAsDraft extra and passed back unchanged in the result.
     */
    boolean saveAsDraft;

    /**
     * Extras of the launching intent. Most getters fall back to defaults when it is null, but
     * finishWithResultAndData, onLocationAvailable and handleLocationResult read it directly and
     * so assume it was present.
     */
    Bundle extras;
    /**
     * Set by detectCameras when a front camera opens, and cleared again if detecting or opening it
     * throws.
     */
    boolean hasFrontCamera = false;
    int frontCameraId = 0;
    FrameLayout cameraPreviewLayout;
    ImageView userImageView;

    /**
     * Application context assigned in onPermissionsGranted; toasts and settings checks use it, so
     * it must be set before initLocationChecks runs.
     */
    Context appContext;

    /**
     * Location strictness from settings, default 0. With 0, a switched-off GPS skips the check and
     * a timeout still proceeds; with 1, the timeout also proceeds; with 2, a timeout cancels and
     * the sign button ignores presses until a fix exists.
     */
    int locationRequired;

    /**
     * Mirrors the signInOrSignOut extra; when true, selfie capture is off and sign actions skip
     * the proximity test.
     */
    boolean signingIn;
    /**
     * Built when the sign button takes a picture, as an absolute path under the app files folder
     * with a timestamped name.
     */
    private String mediaPath;
    /**
     * Holds the decoded and rotated selfie between decoding and saving; reset to null after saving
     * so the next picture is decoded fresh.
     */
    private Bitmap photoBitmap;

    private SettingsStore prefs;
    /**
     * From the considerLocStrictnessForActivity setting, default true. When false and the action
     * is not a sign action, proceedWithLocationCheck answers RESULT_OK as soon as the device
     * fields are filled, without waiting for a fix.
     */
    boolean considerStrictness;
    /**
     * progressBar exists only in the compact layout and loadingSpinner only in the full layout, so
     * each is touched only by code running in its own mode.
     */
    private ProgressBar progressBar, loadingSpinner;
    private GoogleMap map;
    /**
     * Built by requestLocation and read by onConnected, so requestLocation must run before the
     * client connects; it is used only for the settings check, not to receive fixes.
     */
    private LocationRequest locationRequest;

    /**
     * Serializable payload from the object extra, returned unchanged under the same key so the
     * caller can resume its own action.
     */
    public CurrentLocationCallback actionObject;
    /**
     * Target coordinates from the LAT_LNG extra, reloaded on each fix and again in
     * handleLocationResult. Index 0 gets the distance line, and with two or more entries the
     * non-sign proximity test also checks index 1.
     */
    private List<LatLng> customerLocations = null;
    private LinearLayout distanceHelpLayout;
    private Button signInButton;
    private Button cancelActionButton;

    private TextView providerDisabledTextView;
    private Toolbar toolbar;

    /**
     * Kept in fields so finishWithResultAndData and onBackPressed can remove the same callback
     * instance that was registered.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private FusedLocationCallback fusedLocationCallback;
    /**
     * Receives a map-load timestamp entry in onMapReady.
     */
    private MapOnLoadLogDao localDataStore;
    EmployeeDao repository;
    /**
     * Settings store used for UI labels, the checked-in customer id and the employee id; it comes
     * from the same getInstance as prefs.
     */
    SettingsStore labels;

    /**
     * When the checkOutInCheckInLocation extra is true, handleLocationResult tests only index 0
     * even when more target locations exist.
     */
    private boolean isCheckOutInCheckInLocation() {
        if (extras != null && extras.getBoolean("checkOutInCheckInLocation")) {
            return true;
        }
        return false;
    }

    /**
     * Rounds the distance to whole meters before comparing, so with radius 50 a distance of 50.4 m
     * passes and 50.6 m fails. A null point, a destination exactly on latitude 0 or longitude 0,
     * or a radius of 0 all count as outside. Callers pass the target as source and the current fix
     * as destination.
     */
    public static boolean isWithinRadius(int radius, LatLng source, LatLng destination) {
        if (source == null || destination == null || destination.latitude == 0 || destination.longitude == 0 || radius == 0) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(source.latitude, source.longitude, destination.latitude, destination.longitude, distance);
        return Math.round(distance[0]) <= radius;
    }

    /**
     * Actions 1 and 2 take the sign branch of handleLocationResult, are exempt from the non-strict
     * early finish, and use the work label in the distance text.
     */
    private boolean isSignAction() {
        if (getCurrentAction() == 1 || getCurrentAction() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Gates the whole proximity test in handleLocationResult, and decides whether the map shows
     * the "unable to calculate distance" notice when no targets exist.
     */
    private boolean isLocationCheckMandatory() {
        if (extras != null && extras.getBoolean("isLocationCheckMandatory")) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing until onMapReady has stored the map; zoom level 12 frames the area around the
     * fix.
     */
    private void moveCameraTo(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12f);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Returns 0 for unknown cell types, below API 17, or when the lookup throws. LTE reports its
     * CI and CDMA its base station id; WCDMA needs API 18.
     */
    @SuppressLint("NewApi")
    public static int getCellId(CellInfo cellInfo) {
        int cellId = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (cellInfo instanceof CellInfoGsm) {
                    cellId = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                } else if (cellInfo instanceof CellInfoLte) {
                    cellId = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                    cellId = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                } else if (cellInfo instanceof CellInfoCdma) {
                    cellId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cellId;
    }

    /**
     * Returns the area code for each technology: the LAC for GSM and WCDMA, the TAC for LTE and
     * the network id for CDMA, or 0 when none applies.
     */
    @SuppressLint("NewApi")
    public static int getCellLac(CellInfo cellInfo) {
        int cellLac = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (cellInfo instanceof CellInfoGsm) {
                    cellLac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                } else if (cellInfo instanceof CellInfoLte) {
                    cellLac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                    cellLac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                } else if (cellInfo instanceof CellInfoCdma) {
                    cellLac = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cellLac;
    }

    /**
     * Only GSM and WCDMA carry a scrambling code here; LTE, CDMA and older APIs give 0.
     */
    @SuppressLint("NewApi")
    public static int getCellPsc(CellInfo cellInfo) {
        int psc = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (cellInfo instanceof CellInfoGsm) {
                    psc = ((CellInfoGsm) cellInfo).getCellIdentity().getPsc();
                } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                    psc = ((CellInfoWcdma) cellInfo).getCellIdentity().getPsc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return psc;
    }

    /**
     * Reads the signal strength in dBm for each supported type, or 0 when the type is unsupported
     * or the lookup throws.
     */
    @SuppressLint("NewApi")
    public static int getCellSignalDbm(CellInfo cellInfo) {
        int signalDbm = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (cellInfo instanceof CellInfoGsm) {
                    signalDbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                } else if (cellInfo instanceof CellInfoLte) {
                    signalDbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                    signalDbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                } else if (cellInfo instanceof CellInfoCdma) {
                    signalDbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalDbm;
    }

    /**
     * Returns a bare intent; the caller adds extras such as currentAction, LAT_LNG and
     * proximityRadius before starting the activity for a result.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LocationCaptureActivity.class);
    }

    /**
     * Text of the proximity-failure toast; it is empty only when there are no extras at all.
     */
    private String getProximityFailureMessage() {
        if (extras != null) {
            return extras.getString("proximityCheckFailureMessage");
        }
        return "";
    }

    /**
     * Bundle.getInt yields 0 for a missing key, and a radius of 0 makes isWithinRadius fail and
     * getDeviationMeters return 0; the 50 m default applies only when extras is null.
     */
    private int getProximityRadius() {
        if (extras != null) {
            return extras.getInt("proximityRadius");
        }
        return 50;
    }

    /**
     * Called from onPause so another app can use the camera; onResume reopens it through
     * setupCameraPreview in selfie mode.
     */
    private void releaseCamera() {
        if (hasFrontCamera && camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Runs only in the compact layout, whose views it updates. The duration comes from the
     * locationTimeoutForActivity setting in seconds, default 15, so 15 gives 15000 ms with a tick
     * each second showing 14, 13 and so on. On finish it chooses between accepting the fixes it
     * has and giving up.
     */
    @SuppressWarnings("deprecation")
    private void startTimeoutTimer() {
        progressBar.setVisibility(View.VISIBLE);
        int locationTimeout = prefs.getInt("locationTimeoutForActivity", 15);
        countDownTimer = new CountDownTimer(locationTimeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeRemainingText.setText("Please wait for up to " + (millisUntilFinished / 1000) + " seconds...");
            }

            @Override
            public void onFinish() {
                // At the timeout, provider 1 accepts either a GPS or a network fix, although
                // onLocationChanged needs both to finish early.
                if (locationProvider == 1 && (checkInRecord.hasGpsLocation() || checkInRecord.hasNetworkLocation())) {
                    handleLocationResult();
                } else if (locationProvider == 4 && (lastLocation != null || networkLocation != null || fusedLocation != null)
                        && ((!providerFallback && lastLocation != null && lastLocation.getProvider().equals("gps")) || providerFallback)) {
                    // Provider 4 reaches here with a GPS fix in lastLocation, or, with fallback
                    // on, with any of the three fixes; fallback prefers the fused fix, then the
                    // network fix, and otherwise keeps lastLocation.
                    if (providerFallback) {
                        if (fusedLocation != null) {
                            lastLocation = fusedLocation;
                        } else if (networkLocation != null) {
                            lastLocation = networkLocation;
                        }
                    }
                    handleLocationResult();
                } else {
                    // With locationRequired 0 or 1 the decision still runs and may continue
                    // without any fix; with 2 the activity cancels.
                    timeRemainingText.setText("Giving up!");
                    if (locationRequired == 0 || locationRequired == 1) {
                        handleLocationResult();
                    } else {
                        finishWithResult(RESULT_CANCELED);
                    }
                }
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {

        // All requests are single-shot. LocationManager results arrive in onLocationChanged and
        // fused results in FusedLocationCallback. Case 4 asks LocationManager only for GPS, so its
        // fused fix is the other source.
        switch (locationProvider) {
            case 1:
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                break;
            case 2:
            case 3:
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                LocationRequest fusedLocationRequest = LocationRequest.create();
                // One update is enough because each source only needs a single fix; the callback
                // is still removed on finish in case it has not fired.
                fusedLocationRequest.setNumUpdates(1);
                fusedLocationCallback = new FusedLocationCallback();
                fusedLocationClient.requestLocationUpdates(fusedLocationRequest, fusedLocationCallback, null);
                break;
            case 4:
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationRequest = LocationRequest.create();
                fusedLocationRequest.setNumUpdates(1);
                fusedLocationCallback = new FusedLocationCallback();
                fusedLocationClient.requestLocationUpdates(fusedLocationRequest, fusedLocationCallback, null);
                break;
            case 5:
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                break;
            default:
                break;
        }
    }

    /**
     * Accuracy level from the key_reqLocAccuracy extra, default "1". "2" demands high-accuracy
     * mode and "0" rejects GPS-only mode; any other value accepts the current mode.
     */
    private String getRequiredAccuracy() {

        return (extras != null && extras.getString("key_reqLocAccuracy") != null) ?
                extras.getString("key_reqLocAccuracy") : "1";
    }

    /**
     * Returns true when the flow may continue now. Returns false after starting requestLocation,
     * whose settings dialog later resumes through onResult or onActivityResult into
     * proceedWithLocationCheck. For example, provider 4 with GPS on, accuracy "2" and mode 2
     * requests high accuracy and returns false. It also returns true without a LocationManager (no
     * coarse permission) or when no check is required for the action.
     */
    private boolean checkLocationSettings() {
        if (locationManager == null) {
            return true;
        }
        if (!AppUtils.isLocationCheckRequired(appContext, getCurrentAction())) {
            return true;
        }

        switch (locationProvider) {
            case 4:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != 3) {
                        requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == 1) {
                        requestLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                    return true;
                } else {
                    requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
            case 5:
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != 3) {
                        requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == 1) {
                        requestLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                    return true;
                } else {
                    requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
            case 1:
                // Provider 1 needs both GPS and network enabled, while providers 2 and 3 below
                // accept either one.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != 3) {
                        requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == 1) {
                        requestLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                    return true;
                }
                requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                return false;
            case 2:
            case 3:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != 3) {
                        requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == 1) {
                        requestLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                    return true;
                }
                requestLocation(LocationRequest.PRIORITY_HIGH_ACCURACY);
                return false;
            // An unlisted provider returns false without starting a request, so initLocationChecks
            // does not proceed.
            default:
                return false;
        }
    }

    /**
     * Stores 1 when airplane mode is on and 0 otherwise; a missing setting reads as 0.
     */
    @SuppressWarnings("deprecation")
    private void updateAirplaneMode() {
        int airPlaneMode;
        if (Build.VERSION.SDK_INT > 16) {
            airPlaneMode = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        } else {
            airPlaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        }
        checkInRecord.setAirplaneMode(airPlaneMode == 1 ? 1 : 0);
    }

    /**
     * A result of -1 means the network type is unknown and leaves the record's field unchanged.
     */
    private void updateNetworkType() {
        int result = AppUtils.getNetworkType(getApplicationContext());
        if (result != -1) {
            checkInRecord.setNetworkType(result);
        }
    }

    private void updateDeviceInfo() {
        checkInRecord.setDeviceInfo(AppUtils.getDeviceInfo(getApplicationContext()));

        checkInRecord.setDeviceDetails(AppUtils.getDeviceDetails(getApplicationContext()));
    }

    /**
     * Answers without a force flag, so the forceCheckIn extra is null in the result.
     */
    private void finishWithResult(int resultCode) {
        finishWithResultAndData(resultCode, null);
    }

    /**
     * forceCheckIn is true when the user accepted the force dialog or action 9 was forced
     * automatically, false when the proximity test passed, and null otherwise. Stopping the timer
     * and every location source first means no later fix or timeout can act after the answer. It
     * reads extras directly, so it needs a launching intent with extras.
     */
    private void finishWithResultAndData(int resultCode, Boolean forceCheckIn) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (checkInRecord != null) {
            checkInRecord.setCompleted(Boolean.TRUE);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (fusedLocationClient != null && fusedLocationCallback != null) {
            // The same callback instance given to requestLocationUpdates is passed here.
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_LOCATION, checkInRecord);
        result.putExtra(NEIGHBORING_CELL_INFO_LIST, neighboringCellInfos);
        result.putExtra(EXTRA_MEDIA_PATH, mediaPath);
        result.putExtra("forceCheckIn", forceCheckIn);
        result.putExtra(LOCAL_CUSTOMER_ID, localCustomerId);
        Long localCusId = extras.getLong(localCustomerKey);
        if (localCusId != null) {
            result.putExtra(localCustomerKey, localCusId);
        }
        result.putExtra("saveAsDraft", saveAsDraft);
        Long actionSpecId = extras.getLong("actionSpecId");
        if (actionSpecId != null) {
            result.putExtra("actionSpecId", actionSpecId);
        }
        // The type extra is copied only when it is non-zero, because 0 is what getInt returns for
        // a missing key.
        int customerTypeId = extras.getInt("type", 0);
        if (customerTypeId != 0) {
            result.putExtra("type", customerTypeId);
        }
        String shareEmpIds = extras.getString("workSharingEmpIds");
        if (shareEmpIds != null) {
            result.putExtra("workSharingEmpIds", shareEmpIds);
        }
        if (extras.containsKey(EXTRA_FORM_SPEC_ID)) {
            result.putExtra(EXTRA_FORM_SPEC_ID, extras.getLong(EXTRA_FORM_SPEC_ID));
        }
        if (actionObject != null) {
            result.putExtra("object", actionObject);
        }
        // The result is set before finish so the caller receives it.
        setResult(resultCode, result);
        finish();
    }

    /**
     * Fills cell fields on the record, skipping any value of -1, which the telephony API uses for
     * unknown. The MCC is the first three digits of the operator string and the MNC the rest, so
     * "40410" gives MCC 404 and MNC 10; strings of three or fewer characters, or with non-digits,
     * are ignored.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void collectCellInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation location = (GsmCellLocation) cellLocation;
            if (location.getCid() != -1) {
                checkInRecord.setCellId(location.getCid());
            }
            if (location.getLac() != -1) {
                checkInRecord.setLac(location.getLac());
            }
            if (Build.VERSION.SDK_INT >= 9) {
                if (location.getPsc() != -1) {
                    checkInRecord.setPsc(location.getPsc());
                }
            }
        }

        // The application keeps the last signal strength it saw; -1 means none is known yet and
        // leaves the field unset.
        int signalStrength = ((EffortApplication) getApplication()).getSignalStrength();

        if (signalStrength != -1) {
            checkInRecord.setSignalStrength(AppUtils.toSignalStrength(signalStrength));
        }

        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 3 && TextUtils.isDigitsOnly(networkOperator)) {
            checkInRecord.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
            checkInRecord.setMnc(Integer.parseInt(networkOperator.substring(3)));
        }

        // getAllCellInfo exists from API 17; on older devices the list stays null and only the
        // serving-cell fields above are filled.
        @SuppressLint("NewApi") List<CellInfo> cellInfos = null;
        if (Build.VERSION.SDK_INT >= 17) {
            cellInfos = telephonyManager.getAllCellInfo();
        }

        neighboringCellInfos = new ArrayList<NeighboringCellInfoDto>();

        // Only cells reported as registered are kept, each converted with the static getters so
        // that unsupported values become 0.
        if (cellInfos != null) {
            for (CellInfo info : cellInfos) {
                if (info != null && info.isRegistered()) {
                    NeighboringCellInfoDto neighboringInfo = new NeighboringCellInfoDto();
                    neighboringInfo.setCellId(getCellId(info));
                    neighboringInfo.setLac(getCellLac(info));
                    neighboringInfo.setPsc(getCellPsc(info));
                    neighboringInfo.setSignalStrength(getCellSignalDbm(info));
                    neighboringCellInfos.add(neighboringInfo);
                }
            }
        }
    }

    /**
     * Builds the force prompt. With a fix and showLatLngInfo on, actions 3 and 4 get a mismatch
     * text with coordinates and deviation; every other case uses the dialogMessage extra. Yes
     * answers RESULT_OK with forceCheckIn true, and No cancels. The timer is cancelled first so
     * the timeout cannot decide while the dialog is open.
     */
    private void showConfirmationDialog(List<LatLng> customerLocations, LatLng location) {
        String message = "";
        if (customerLocations != null && customerLocations.size() != 0) {
            message = "";
        } else {
            // Used only as the initial text; the branches below replace it.
            message = "Customer doesn't have location, so do you want to do the force check-in/check-out?";
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        boolean isFromActivity = false;
        if (extras != null && extras.getBoolean("isFromActivity", false)) {
            isFromActivity = true;
        }
        // The inner branches run only when a current position exists and the showLatLngInfo extra
        // is true.
        if (!(location == null || !shouldShowLatLngInfo())) {
            if (getCurrentAction() == 3 && customerLocations != null) {
                // With two or more targets, check-in reports index 1; every caller builds location
                // from lastLocation, so lastLocation is non-null in these texts.
                if (customerLocations.size() > 1) {
                    if (customerLocations.get(1) != null) {
                        message = "Mismatch between customer location(" + customerLocations.get(1).latitude + ","
                                + customerLocations.get(1).longitude + ") and current check-in location("
                                + location.latitude + "," + location.longitude + "). " +
                                "Would you like to perform a " + (isFromActivity == false ? "Force Check-In ?" : " Force Activity ?") + "\n\n" +
                                "Deviation in meters:" + getDeviationMeters(customerLocations.get(1), location) + "\n" +
                                "(Location Provider: " + lastLocation.getProvider() + ")\n";
                    } else {
                        message = getDialogMessage();
                    }
                } else if (customerLocations.size() > 0) {
                    if (customerLocations.get(0) != null) {
                        message = "Mismatch between customer location(" + customerLocations.get(0).latitude + ","
                                + customerLocations.get(0).longitude + ") and current check-in location("
                                + location.latitude + "," + location.longitude + "). " +
                                "Would you like to perform a " + (isFromActivity == false ? "Force Check-In ?" : " Force Activity ?") + "\n\n" +
                                "Deviation in meters:" + getDeviationMeters(customerLocations.get(0), location) + "\n" +
                                "(Location Provider: " + lastLocation.getProvider() + ")\n";
                    } else {
                        message = getDialogMessage();
                    }
                }
            } else if (getCurrentAction() == 4 && customerLocations != null) {
                // For check-out with two or more entries, index 1 appears as the checked-in
                // location and index 0 as the customer's original location, and the deviation is
                // measured to index 1.
                if (customerLocations.size() > 1) {
                    if (customerLocations.get(0) != null && customerLocations.get(1) != null) {
                        message = "Mismatch between checked-in location(" + customerLocations.get(1).latitude + ","
                                + customerLocations.get(1).longitude + ") and current location("
                                + location.latitude + "," + location.longitude + ") and customer's original location("
                                + customerLocations.get(0).latitude + "," + customerLocations.get(0).longitude + "). " +
                                "Would you like to perform a " + (isFromActivity == false ? "Force Check-Out ?" : " Force Activity ?") + "\n\n" +
                                "Deviation in meters:" + getDeviationMeters(customerLocations.get(1), location) + "\n" +
                                "(Location Provider: " + lastLocation.getProvider() + ")\n";
                    } else {
                        message = getDialogMessage();
                    }
                } else if (customerLocations.size() > 0) {
                    if (customerLocations.get(0) != null) {
                        message = "Mismatch between checked-in location(" + customerLocations.get(0).latitude + ","
                                + customerLocations.get(0).longitude + ") and current check-out location("
                                + location.latitude + "," + location.longitude + "). " +
                                "Would you like to perform a " + (isFromActivity == false ? "Force Check-Out ?" : " Force Activity ?") + "\n\n" +
                                "Deviation in meters:" + getDeviationMeters(customerLocations.get(0), location) + "\n" +
                                "(Location Provider: " + lastLocation.getProvider() + ")\n";
                    } else {
                        message = getDialogMessage();
                    }
                }
            }
        } else {
            message = getDialogMessage();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResultAndData(RESULT_OK, true);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_CANCELED);
                        dialog.dismiss();
                    }

                });
        AlertDialog dialog = builder.create();
        // The dialog is shown only while the activity is alive; it is made non-cancelable so one
        // of the two buttons must decide.
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    private boolean shouldShowLatLngInfo() {
        if (extras != null && extras.getBoolean("showLatLngInfo")) {
            return true;
        }
        return false;
    }

    /**
     * True when there are no extras or the showDialog extra is true; that selects the compact
     * countdown layout unless a selfie is wanted, and false selects the full map layout.
     */
    private boolean shouldShowDialog() {
        if (extras == null || extras.getBoolean("showDialog")) {
            return true;
        }
        return false;
    }


    /**
     * Selfie capture needs the captureSelfie extra and is turned off whenever signingIn is true.
     */
    private boolean isCaptureSelfie() {
        return extras != null && extras.getBoolean("captureSelfie") && !signingIn;
    }

    /**
     * Returns 0 both for null extras and for a missing key, since Bundle.getLong defaults to 0.
     */
    private Long getLocalCustomerId() {
        if (extras != null) {
            return extras.getLong(LOCAL_CUSTOMER_ID);
        }
        return (long) 0;
    }

    /**
     * Rereads the targets on every fix, redraws the markers, recenters the camera and refreshes
     * the options menu. It reads extras directly.
     */
    @SuppressWarnings("unchecked")
    private void onLocationAvailable(Location location) {
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        customerLocations = (List<LatLng>) extras.getSerializable("LAT_LNG");
        updateMapMarkers(currentLatLng, customerLocations);
        moveCameraTo(currentLatLng);
        supportInvalidateOptionsMenu();
    }

    /**
     * Returns early before the map is ready, which is always the case in the compact layout. With
     * a current position it clears the map, marks the position, draws a line and distance text to
     * index 0, and adds a green marker per target; action 9 also draws a plain line to each
     * target.
     */
    @SuppressWarnings("deprecation")
    private void updateMapMarkers(LatLng currentLatLng, List<LatLng> courses) {
        if (map == null) {
            return;
        }
        if (currentLatLng != null) {
            map.clear();
            MarkerOptions current = new MarkerOptions();
            current.title(currentLatLng.latitude + " ,\n " + currentLatLng.longitude);
            current.position(currentLatLng);
            map.addMarker(current);
        }
        TextView distanceText = (TextView) findViewById(R.id.distanceHelpText);
        String customerLabel = labels.getLabel("label_customer_singular", "Customer");
        String workLabelSingular = labels.getLabel("label_work_singular", "Work");
        // Enters when targets exist, or when the action is anything but 3, 4 or 9; for such
        // actions without targets the inner test fails and nothing is drawn.
        if ((courses != null && courses.size() != 0)
                || (getCurrentAction() != 3 && getCurrentAction() != 4 && getCurrentAction() != 9)) {
            if (currentLatLng != null && courses != null && courses.size() > 0) {
                if (distanceHelpLayout != null) {
                    distanceHelpLayout.setVisibility(View.VISIBLE);
                    // distanceBetweenMeters returns -1 for a target at latitude or longitude 0,
                    // which hides the help layout instead of showing a bogus distance; 1234.6 m is
                    // shown as 1235.
                    int distanceMeters = distanceBetweenMeters(currentLatLng, courses.get(0));
                    if (distanceMeters != -1) {
                        PolylineOptions line = new PolylineOptions();
                        line.add(new LatLng(currentLatLng.latitude, currentLatLng.longitude));
                        line.add(new LatLng(courses.get(0).latitude, courses.get(0).longitude));
                        line.width(7);
                        line.geodesic(true);
                        line.color(getResources().getColor(R.color.black));
                        map.addPolyline(line).setGeodesic(true);
                        if (!isSignAction()) {
                            if (getCurrentAction() == 9) {
                                distanceText.setText("Distance to " + workLabelSingular + " location is " + distanceMeters
                                        + " meters from your current location");
                            } else {
                                // When the caller asks to check out of the previous customer
                                // first, the text names the customer stored under checkInCustomer
                                // instead of giving a distance.
                                if (extras != null && extras.getBoolean("CheckOutFromPreviousCustomerAndCheckIn", false)) {
                                    CustomerRepository repository = CustomerRepository.getInstance(getApplicationContext());
                                    Customer checkedInCustomer = repository.getCustomerById(labels.getLongOr("checkInCustomer", 0L));
                                    if (checkedInCustomer != null) {
                                        distanceText.setText("You have already checked in to the " + checkedInCustomer.getName() + ", Please check out");
                                    }
                                } else {
                                    distanceText.setText("Distance to " + customerLabel + " from your current location is " + distanceMeters + " meters");
                                }
                            }
                        } else {
                            distanceText.setText("Distance to " + workLabelSingular + " from your current location is " + distanceMeters + " meters");
                        }
                    } else {
                        distanceHelpLayout.setVisibility(View.GONE);
                    }
                }
                for (LatLng latLng : courses) {
                    if (latLng != null) {
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title(latLng.latitude + " ,\n " + latLng.longitude);
                        markerOptions.position(latLng);
                        markerOptions.icon(icon);
                        map.addMarker(markerOptions);
                        if (getCurrentAction() == 9) {
                            drawRoute(currentLatLng, latLng);
                        }
                    }
                }
            }
        } else if (!isLocationCheckMandatory()) {
            distanceHelpLayout.setVisibility(View.GONE);
        } else {
            distanceHelpLayout.setVisibility(View.VISIBLE);
            distanceText.setText("Unable to calculate distance due to unavailability of " + customerLabel + " location");
        }
    }

    /**
     * Same rounding as isWithinRadius; returns 0 for a null point, a current position on latitude
     * 0 or longitude 0, or a proximity radius of 0, so the dialog then reports 0 m.
     */
    private int getDeviationMeters(LatLng previous, LatLng current) {
        if (previous == null || current == null || current.latitude == 0 || current.longitude == 0 ||
                getProximityRadius() == 0) {
            return 0;
        }
        float[] distance = new float[1];
        Location.distanceBetween(previous.latitude, previous.longitude, current.latitude, current.longitude, distance);

        return Math.round(distance[0]);

    }

    /**
     * True only for locationRequired 0 with GPS switched off, letting the flow continue without
     * waiting for a fix.
     */
    private boolean shouldSkipLocationCheck(boolean isProviderEnabled) {
        if (locationRequired == 0 && isProviderEnabled == false) {
            return true;
        }
        return false;
    }

    /**
     * Can run several times, from initLocationChecks, onResult or onActivityResult, and each run
     * replaces the record. Provider states, network type, device info and airplane mode are
     * recorded first, so even an early answer carries them. Cell info is collected once, and in
     * the compact layout location requests and the timeout start.
     */
    private void proceedWithLocationCheck() {

        boolean isGpsProviderEnabled = false;
        boolean isNetworkProviderEnabled = false;

        if (locationManager != null) {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // updateCheckInState reads the required flags of this new record, so it has to run after
        // the record is created.
        checkInRecord = new LocationRecord();
        checkInRecord.setCaptureRequested(true);

        checkInRecord.setGpsEnabled(isGpsProviderEnabled);
        checkInRecord.setNetworkEnabled(isNetworkProviderEnabled);
        checkInRecord.setLocationEnabled(isGpsProviderEnabled || isNetworkProviderEnabled);
        updateCheckInState();
        updateNetworkType();
        updateDeviceInfo();
        updateAirplaneMode();

        // The method returns once the result is set, so the steps below do not run in that case.
        if (!considerStrictness && !isSignAction()) {
            finishWithResult(RESULT_OK);
            return;
        }

        // Enters when the action needs a location check and either the check cannot be skipped or
        // a selfie is wanted; the full layout then waits for map fixes and the sign button instead
        // of the timer.
        if (AppUtils.isLocationCheckRequired(appContext, getCurrentAction())
                && (!shouldSkipLocationCheck(isGpsProviderEnabled) || isCaptureSelfie())) {
            // Cell info and location requests need coarse location permission; without it only the
            // timer runs, and it then decides with whatever lastLocation holds.
            if (!checkInRecord.hasCellInfo() && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                collectCellInfo();
                if (!isCaptureSelfie() && shouldShowDialog()) {
                    requestLocationUpdates();
                }
            }
            if (!isCaptureSelfie() && shouldShowDialog()) {
                startTimeoutTimer();
            }
        } else {
            // Without a required check, levels 1 and 2 still wait for a fix or the timeout; level
            // 0 answers at once with the record as built.
            if (locationRequired == 2 || locationRequired == 1) {
                if (!checkInRecord.hasCellInfo() && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    collectCellInfo();
                    if (!isCaptureSelfie() && shouldShowDialog()) {
                        requestLocationUpdates();
                    }
                } else {
                    if (!isCaptureSelfie() && shouldShowDialog()) {
                        startTimeoutTimer();
                    }
                }
                if (!isCaptureSelfie() && shouldShowDialog()) {
                    startTimeoutTimer();
                }
            } else {
                finishWithResult(RESULT_OK);
            }
        }
    }

    /**
     * Reads the strictness settings and then starts the capture. LocationManager is obtained only
     * with coarse permission; without it checkLocationSettings returns true and both provider
     * flags are recorded as false. Under strictness, levels 1 and 2 pass the settings check first
     * and level 0 goes straight on.
     */
    private void initLocationChecks() {
        signingIn = extras.getBoolean("signInOrSignOut");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        locationRequired = prefs.getInt("locationRequired", 0);

        considerStrictness = prefs.getBoolean("considerLocStrictnessForActivity", true);

        providerFallback = prefs.getBoolean("providerFallBackKey", false);

        prefs.getBoolean("isFaceMatchEnabled", false);
        prefs.getBoolean("canSignInWithoutFaceMatch", false);

        if (considerStrictness) {
            if ((locationRequired == 1 || locationRequired == 2)) {
                if (checkLocationSettings()) {
                    proceedWithLocationCheck();
                }
            } else if (locationRequired == 0) {
                proceedWithLocationCheck();
            }
        } else {
            proceedWithLocationCheck();
        }
    }

    /**
     * For activities, forcing depends on the performForceActivities setting; otherwise it depends
     * on the forceCheckIn extra.
     */
    private boolean shouldForceActivity() {
        if (extras != null && extras.getBoolean("isFromActivity")) {
            return prefs.getBoolean("performForceActivities", false);
        } else if (extras != null && extras.getBoolean("forceCheckIn")) {
            return true;
        }
        return false;
    }

    /**
     * Makes the final decision. Without a mandatory check, it cancels only when locationRequired
     * is 2 and no fix exists. With a mandatory check, it compares lastLocation with the LAT_LNG
     * targets using the proximity radius, then answers RESULT_OK, answers RESULT_CANCELED with a
     * toast, or offers the force dialog. It reads extras directly.
     */
    @SuppressWarnings("unchecked")
    private void handleLocationResult() {
        if (!canCheckProximity) {
            finishWithResult(RESULT_OK);
            return;
        }
        boolean isProximity = true;
        if (isLocationCheckMandatory()) {
            customerLocations = (List<LatLng>) extras.getSerializable("LAT_LNG");
            if (customerLocations != null && customerLocations.size() > 0 && lastLocation != null) {
                LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                if (isSignAction()) {
                    if (customerLocations.size() >= 1) {
                        if (!signingIn) {
                            // Sign actions pass when any target is within the radius, and the loop
                            // stops at the first hit. With radius 100 and targets at 250 m and 80
                            // m, the second passes and the result is RESULT_OK with forceCheckIn
                            // false.
                            for (int i = 0; i < customerLocations.size(); i++) {
                                isProximity = isWithinRadius(getProximityRadius(), customerLocations.get(i), currentLatLng);
                                if (isProximity) {
                                    break;
                                }
                            }
                            if (!isProximity) {
                                if (shouldForceActivity() && showMismatchDialog) {
                                    if (!isFinishing()) {
                                        showConfirmationDialog(customerLocations, currentLatLng);
                                    }
                                } else {
                                    finishWithResult(RESULT_CANCELED);
                                    Toast.makeText(appContext, getProximityFailureMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                finishWithResultAndData(RESULT_OK, false);
                            }
                        } else {
                            // While signing in, a sign action skips the proximity test entirely.
                            finishWithResult(RESULT_OK);
                        }
                    }
                } else {
                    // One target, or a check-out tied to the check-in spot: only index 0 is
                    // tested. Action 9 forces the result without showing a dialog.
                    if (isCheckOutInCheckInLocation() || customerLocations.size() == 1) {
                        isProximity = isWithinRadius(getProximityRadius(), customerLocations.get(0), currentLatLng);
                        if (!isProximity) {
                            if (shouldForceActivity() && showMismatchDialog) {
                                if (!isFinishing()) {
                                    if (getCurrentAction() == 9) {
                                        finishWithResultAndData(RESULT_OK, true);
                                    } else {
                                        showConfirmationDialog(customerLocations, currentLatLng);
                                    }
                                }
                            } else {
                                finishWithResult(RESULT_CANCELED);
                                if (getCurrentAction() != 9) {
                                    Toast.makeText(appContext, getProximityFailureMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            finishWithResultAndData(RESULT_OK, false);
                        }
                    } else {
                        // With two or more targets the test passes within the radius of either
                        // index 0 or index 1; later entries are ignored.
                        boolean isIntransitRadius = isWithinRadius(getProximityRadius(), customerLocations.get(0), currentLatLng);
                        boolean isCheckInRadius = isWithinRadius(getProximityRadius(), customerLocations.get(1), currentLatLng);
                        if (!isIntransitRadius && !isCheckInRadius) {
                            if (shouldForceActivity() && showMismatchDialog) {
                                if (getCurrentAction() == 9) {
                                    finishWithResultAndData(RESULT_OK, true);
                                } else {
                                    showConfirmationDialog(customerLocations, currentLatLng);
                                }
                            } else {
                                finishWithResult(RESULT_CANCELED);
                                if (getCurrentAction() != 9) {
                                    Toast.makeText(appContext, getProximityFailureMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            finishWithResultAndData(RESULT_OK, false);
                        }
                    }
                }
            } else {
                // No targets or no fix: the force dialog appears when forcing is allowed with a
                // fix, or whenever locationRequired is 0, even without a fix, in which case the
                // dialog shows the dialogMessage extra.
                if ((shouldForceActivity() && lastLocation != null && showMismatchDialog) || locationRequired == 0) {
                    LatLng currentLatLng = lastLocation != null ? new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) : null;
                    showConfirmationDialog(customerLocations, currentLatLng);
                    return;
                }
                if (signingIn && isSignAction()) {
                    finishWithResult(RESULT_OK);
                } else {
                    Toast.makeText(appContext, "Location is not available", Toast.LENGTH_SHORT).show();
                    finishWithResult(RESULT_CANCELED);
                }
            }
        } else {
            if (locationRequired == 2 && lastLocation == null) {
                Toast.makeText(appContext, "Location is not available", Toast.LENGTH_SHORT).show();
                finishWithResult(RESULT_CANCELED);
            } else {
                finishWithResult(RESULT_OK);
            }
        }
    }

    /**
     * Action codes from the currentAction extra, 0 when absent. 1 and 2 are sign actions, 3
     * check-in, 4 check-out, and 5, 8 and 9 change button labels, distance texts and forcing
     * rules.
     */
    private int getCurrentAction() {
        if (extras != null) {
            return extras.getInt("currentAction", 0);
        }
        return 0;
    }

    /**
     * Opens and immediately releases each front camera to confirm it can be opened, so
     * frontCameraId ends up as the last front camera found. Any exception marks the device as
     * having no front camera.
     */
    private void detectCameras() {
        Camera tempCamera = null;
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                System.out.println("num of cameras " + Camera.getNumberOfCameras());
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        System.out.println("has front cam");
                        tempCamera = Camera.open(i);
                        hasFrontCamera = true;
                        frontCameraId = i;
                        tempCamera.release();
                    }
                }
            }
        } catch (Exception e) {
            hasFrontCamera = false;
        }
    }

    /**
     * Marks the sources the provider does not use as skipped, and completes the record at once
     * when nothing is required. For provider 4, network and fused are always skipped, GPS is
     * skipped only if not required, and the record is completed exactly when GPS is not required.
     */
    private void updateCheckInState() {
        switch (locationProvider) {
            case 1:
                checkInRecord.setGpsSkipped(!checkInRecord.isGpsRequired());
                checkInRecord.setNetworkSkipped(!checkInRecord.isNetworkRequired());
                checkInRecord.setFusedSkipped(true);
                checkInRecord.setCompleted(checkInRecord.isGpsRequired() || checkInRecord.isNetworkRequired() ? false : true);
                break;
            case 2:
            case 3:
                checkInRecord.setGpsSkipped(true);
                checkInRecord.setNetworkSkipped(true);
                checkInRecord.setFusedSkipped(!checkInRecord.isFusedRequired());
                checkInRecord.setCompleted(!checkInRecord.isFusedRequired());
                break;
            case 4:
                checkInRecord.setGpsSkipped(!checkInRecord.isGpsRequired());
                checkInRecord.setNetworkSkipped(true);
                checkInRecord.setFusedSkipped(true);
                checkInRecord.setCompleted(!checkInRecord.isGpsRequired());
                break;
            case 5:
                checkInRecord.setGpsSkipped(true);
                checkInRecord.setNetworkSkipped(!checkInRecord.isNetworkRequired());
                checkInRecord.setFusedSkipped(true);
                checkInRecord.setCompleted(!checkInRecord.isNetworkRequired());
                break;
            default:
                break;

        }
    }

    /**
     * Fallback text of the force dialog, used when no mismatch text can be built.
     */
    private String getDialogMessage() {
        if (extras != null) {
            return extras.getString("dialogMessage");
        }
        return "";
    }

    /**
     * Returns null when opening fails and also clears hasFrontCamera.
     */
    private Camera openCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            hasFrontCamera = false;
        }
        return camera;
    }

    /**
     * Gives 3 when GPS and network are both allowed, 2 for network only, and 1 otherwise, matching
     * the LOCATION_MODE values for high accuracy, battery saving and sensors only. From API 19 it
     * reads that setting directly, and it returns 1 if the setting is missing.
     */
    private int getLocationMode() {
        int locationMode = 1;
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                locationMode = Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } else {
                String providers = Settings.Secure.getString(appContext.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (providers.contains(LocationManager.GPS_PROVIDER) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 3;
                } else if (!providers.contains(LocationManager.GPS_PROVIDER) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 2;
                }
            }
        } catch (Settings.SettingNotFoundException e) {
        }
        return locationMode;
    }

    /**
     * Same rounding as isWithinRadius, but returns -1 instead of false when a point is null or the
     * destination lies on latitude 0 or longitude 0.
     */
    public static int distanceBetweenMeters(LatLng source, LatLng destination) {

        if (source == null || destination == null || destination.latitude == 0 || destination.longitude == 0)
            return -1;
        float[] distance = new float[1];
        Location.distanceBetween(source.latitude, source.longitude, destination.latitude,
                destination.longitude, distance);
        return Math.round(distance[0]);
    }

    /**
     * Helper for callers reading the result; 0 means the key was absent.
     */
    public static Long extractLocalCustomerId(Intent intent) {
        if (intent != null && intent.hasExtra(LOCAL_CUSTOMER_ID)) {
            return intent.getLongExtra(LOCAL_CUSTOMER_ID, 0L);
        }
        return 0L;
    }

    /**
     * Returns null when the result carries no location key, so callers can tell "no record" apart
     * from a record without a fix.
     */
    public static LocationRecord extractLocation(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_LOCATION)) {
            return (LocationRecord) intent.getSerializableExtra(EXTRA_LOCATION);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<NeighboringCellInfoDto> extractNeighboringCellInfos(Intent intent) {
        if (intent != null && intent.hasExtra(NEIGHBORING_CELL_INFO_LIST)) {
            return (ArrayList<NeighboringCellInfoDto>) intent.getSerializableExtra(NEIGHBORING_CELL_INFO_LIST);
        }
        return null;
    }

    /**
     * Returns the payload that was echoed back under the object key, or null.
     */
    public static CurrentLocationCallback getCallbackData(Intent intent) {
        if (intent != null && intent.hasExtra("object")) {
            return (CurrentLocationCallback) intent.getSerializableExtra("object");
        }
        return null;
    }

    /**
     * True whenever the result was built by finishWithResultAndData, even if the record itself is
     * null.
     */
    public static boolean hasLocation(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION);
    }

    /**
     * Besides choosing permissions, this assigns prefs, repository and locationProvider, which
     * onPermissionsGranted and the location code read later. Tracking type 3 asks for none,
     * otherwise coarse and fine location are requested.
     */
    @Override
    protected String[] getRequiredPermissions() {
        prefs = SettingsStore.getInstance(getApplicationContext());
        repository = EmployeeDao.getInstance(getApplicationContext());
        locationProvider = prefs.getInt("locationProvider", 1);
        empTrackTypeId = prefs.getInt("empTrackTypeId", 2);
        if (empTrackTypeId == 3) {
            return new String[0];
        }
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * Outcome of the settings check sent from onConnected. SUCCESS proceeds. RESOLUTION_REQUIRED
     * shows the system dialog unless location is already on, with the answer arriving in
     * onActivityResult. SETTINGS_CHANGE_UNAVAILABLE takes no action.
     */
    @Override
    public void onResult(Result locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                proceedWithLocationCheck();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    boolean isLocationEnabled = AppUtils.isLocationEnabled(this, false);
                    if (!isLocationEnabled) {
                        status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                    } else {
                        proceedWithLocationCheck();
                    }

                } catch (IntentSender.SendIntentException e) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
    }

    /**
     * Sets a 10 s interval, a 5 s fastest interval and the given priority, then connects the
     * shared client. The request only feeds the settings check in onConnected; no fixes are
     * requested with it.
     */
    protected void requestLocation(int accuracy) {

        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(accuracy);
        googleApiClient.connect();


    }

    /**
     * Without location permissions the activity cancels with no result data.
     */
    @Override
    protected void onPermissionsDenied() {
        Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Handles the single fused fix. The fix is written to the record as "fused" and becomes
     * lastLocation, which is overwritten even when the result holds no fix. Provider 4 only stores
     * it and waits for GPS or the timeout; providers 2 and 3 decide at once in the compact layout.
     */
    class FusedLocationCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            Location location = locationResult.getLastLocation();
            if (location != null) {
                AppUtils.updateLocationRecord(checkInRecord, "fused", location, false, true, LocationCaptureActivity.this);
            }
            lastLocation = location;
            if (locationProvider == 4) {
                fusedLocation = location;
                return;
            }
            if (!isCaptureSelfie() && shouldShowDialog()) {
                handleLocationResult();
            }
        }
    }

    /**
     * Reads the extras and object payload, chooses the layout and theme, applies the intent flags,
     * then starts the checks. In the full layout it also wires the toolbar, buttons, camera
     * preview and map; in the compact layout it wires the countdown views before calling
     * initLocationChecks, because startTimeoutTimer uses them.
     */
    @Override
    protected void onPermissionsGranted(Bundle bundle) {
        supportRequestWindowFeature(1);
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        appContext = getApplicationContext();

        extras = getIntent().getExtras();
        actionObject = (CurrentLocationCallback) getIntent().getSerializableExtra("object");

        locServCheckMode = prefs.getStringOr("locServCheckInCheckOut", "1");

        // Selfie capture or showDialog false selects the full map screen; everything else uses the
        // compact dialog-themed countdown.
        if (isCaptureSelfie() || !shouldShowDialog()) {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_location_capture);
            distanceHelpLayout = (LinearLayout) findViewById(R.id.distanceHelpTextLayout);
            loadingSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
            loadingSpinner.setVisibility(View.GONE);
        } else {
            setTheme(R.style.Theme_AppCompat_Light_Dialog);
            setContentView(R.layout.activity_location_capture_dialog);
        }
        showMismatchDialog = true;
        canCheckProximity = true;
        // Each flag keeps its default unless the intent explicitly carries it.
        if (getIntent().hasExtra("showMismatchLocDialog")) {
            showMismatchDialog = getIntent().getBooleanExtra("showMismatchLocDialog", false);
        }
        if (getIntent().hasExtra("canCheckProximity")) {
            canCheckProximity = getIntent().getBooleanExtra("canCheckProximity", false);
        }
        if (getIntent().hasExtra("saveAsDraft")) {
            saveAsDraft = getIntent().getBooleanExtra("saveAsDraft", false);
        }


        // Without extras no check starts and the activity waits for the user to leave.
        if (extras != null) {
            localCustomerId = getLocalCustomerId();
            if (isCaptureSelfie() || !shouldShowDialog()) {
                SupportMapFragment mapFragment;

                initLocationChecks();

                toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                }
                signInButton = (Button) findViewById(R.id.signInButton);
                cancelActionButton = (Button) findViewById(R.id.cancelButton);
                userImageView = (ImageView) findViewById(R.id.userImage);
                cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
                providerDisabledTextView = (TextView) findViewById(R.id.providerDisabledTextView);

                toolbar.setBackgroundColor(getPrimaryColor());
                signInButton.setTextColor(getPrimaryColor());
                cancelActionButton.setTextColor(getPrimaryColor());
                if (signingIn) {
                    signInButton.setText("Sign Out");
                } else {
                    signInButton.setText("Sign In");
                }
                // The button label follows the action: check-in shows Check In, or Capturing when
                // an automatic press is expected, check-out shows Check Out, and mode "2" flows
                // show Capturing.
                if (getCurrentAction() == 3) {
                    if (extras.getBoolean("isAlreadyCheckedIn") ||
                            (getIntent().hasExtra("activityMandatoryForCheckOut") &&
                                    getIntent().getBooleanExtra("activityMandatoryForCheckOut", false))) {
                        signInButton.setText("Capturing...");
                    } else {
                        signInButton.setText("Check In");
                    }
                } else if (getCurrentAction() == 8) {
                    signInButton.setText("Capturing...");
                } else if (getCurrentAction() == 4) {
                    signInButton.setText("Check Out");
                } else if (getCurrentAction() == 8) {
                    signInButton.setText("Check In");
                } else if (extras.getBoolean("workForm", false) &&
                        getCurrentAction() == 5 && locServCheckMode.equals("2")) {
                    signInButton.setText("Capturing");
                    signInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else if (getCurrentAction() == 5 && locServCheckMode.equals("2")) {
                    signInButton.setText("Capturing");
                    signInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else if (getCurrentAction() == 9 && locServCheckMode.equals("2")) {
                    signInButton.setText("Check in");
                }
                // When the EffortProvider permissions are missing, they are requested with code 1,
                // and onRequestPermissionsResult then sets up the camera preview or hides it.
                if (!AppUtils.hasPermissions(EffortProvider.PERMISSIONS, getApplicationContext()) && !AppUtils.isPermissionCheckNotNeeded()) {
                    ActivityCompat.requestPermissions(this, EffortProvider.PERMISSIONS, 1);
                } else {
                    if (isCaptureSelfie()) {
                        setupCameraPreview();
                    } else {
                        cameraPreviewLayout.setVisibility(View.GONE);
                        userImageView.setVisibility(View.GONE);
                    }
                }
                // getMapAsync delivers the map to onMapReady, which enables the my-location layer
                // that supplies fixes in this layout.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
                ActionBar supportActionBar = getSupportActionBar();
                AppUtils.styleActionBar(supportActionBar);

                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setTitle("Pick location");
                mapFragment.getMapAsync(this);
                providerDisabledTextView.setVisibility(View.GONE);

                cancelActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
                // Ignores presses until a fix exists when locationRequired is 2 or the mode is
                // "2". The button is then disabled so the decision runs once. With a selfie and an
                // open front camera, the picture is taken first and pictureCallback runs the
                // decision; otherwise it runs at once.
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationRequired == 2 && lastLocation == null) {
                            return;
                        } else if (locServCheckMode.equals("2") && lastLocation == null) {
                            return;
                        }
                        if (getCurrentAction() != 3 && getCurrentAction() != 4
                                && getCurrentAction() != 8 && getCurrentAction() != 9
                                && (getCurrentAction() != 5 || !locServCheckMode.equals("2"))
                                && extras.getBoolean("workForm", false)
                                && getCurrentAction() == 5) {
                            locServCheckMode.equals("2");
                        }
                        signInButton.setEnabled(false);
                        if (!isCaptureSelfie() || !hasFrontCamera || camera == null) {
                            handleLocationResult();
                        } else {
                            File baseFolder = appContext.getFilesDir();
                            mediaPath = baseFolder.getAbsolutePath() + "/signin-" + AppUtils.getTimestamp() + ".png";
                            try {
                                camera.startPreview();
                                camera.takePicture(null, null, pictureCallback);
                            } catch (RuntimeException re) {
                                Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                // Compact mode: Cancel behaves like Back and answers RESULT_CANCELED without data;
                // the progress bar stays hidden until the timer starts.
                timeRemainingText = (TextView) findViewById(R.id.time_remaining_text_view);
                cancelBackButton = (Button) findViewById(R.id.cancel_button);
                cancelBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
                initLocationChecks();
            }
        }
    }

    /**
     * Draws a straight polyline in the default style; only called from updateMapMarkers after the
     * map null check.
     */
    public void drawRoute(LatLng source, LatLng destination) {
        PolylineOptions line = new PolylineOptions();
        line.add(source);
        line.add(new LatLng(destination.latitude, destination.longitude));
        map.addPolyline(line);
    }

    /**
     * Stores the map, logs a map-load entry for the current employee, and enables the my-location
     * layer so fixes reach onMyLocationChange. The spinner stays visible until the first fix, and
     * the sign button looks disabled under level 2 until then.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
        if (map == null) {
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
        } else {
            loadingSpinner.setVisibility(View.VISIBLE);
            if (locationRequired == 2) {
                signInButton.setTextColor(getResources().getColor(R.color.disabled_text));
            }
            Date currentTimeStamp = Calendar.getInstance().getTime();
            Employee employee = repository.getEmployeeByEmpId(labels.getEmployeeId());
            EmployeeMap timeStampObj = AppUtils.createEmployeeMap(employee.getEmpId(), employee.getEmpName(),
                    2, currentTimeStamp);

            localDataStore.save(timeStampObj);
            map.setIndoorEnabled(true);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setOnMyLocationChangeListener(LocationCaptureActivity.this);
        }
    }

    /**
     * Handles fixes from the map layer. Each fix becomes lastLocation, updates the record if one
     * exists, and redraws the map. Fixes at latitude or longitude 0 are logged with database
     * logging switched on around the entry. In the mode "2" flows, or when already checked in, a
     * valid fix waits one second and presses the sign button so the capture proceeds without user
     * input.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onMyLocationChange(Location location) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        new LatLng(latitude, longitude);
        lastLocation = location;
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            EffortApplication.log("dbLoggingEnabled", "true");
            EffortApplication.log("onMyLocationChange", String.valueOf(location));
            EffortApplication.log("dbLoggingEnabled", "false");
        }
        if (checkInRecord != null) {
            AppUtils.updateLocationRecord(checkInRecord, location.getProvider(), location, false, true, LocationCaptureActivity.this);
        }
        onLocationAvailable(location);
        if (location.getLatitude() != 0 && location.getLongitude() != 0 && ((getCurrentAction() == 5) && locServCheckMode.equals("2")
                || getIntent().hasExtra("activityMandatoryForCheckOut") &&
                getIntent().getBooleanExtra("activityMandatoryForCheckOut", false) && locServCheckMode.equals("2")
                || getCurrentAction() == 8 && locServCheckMode.equals("2") ||
                getCurrentAction() == 5 && locServCheckMode.equals("2") && extras.getBoolean("workForm")
                || extras.getBoolean("isAlreadyCheckedIn"))) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            signInButton.performClick();
        }
        signInButton.setTextColor(getPrimaryColor());
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Turns the raw picture into the saved selfie. It decodes the data and rotates by the camera
     * rotation plus 180 in portrait or 360 in landscape, then writes a PNG to mediaPath. It stamps
     * the current timestamp in red text and writes the file again. The decision runs even if
     * saving failed, but not when canSaveImage refuses.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] pictureData, Camera camera) {

            // Decoding happens only when no bitmap is pending, and photoBitmap is cleared after
            // saving.
            if (photoBitmap == null) {
                try {

                    photoBitmap = AppUtils.decodeBitmap(pictureData, getApplicationContext());

                    Matrix matrix = new Matrix();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        matrix.postRotate(360 + AppUtils.getCameraRotation(LocationCaptureActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, camera));
                    } else {
                        matrix.postRotate(180 + AppUtils.getCameraRotation(LocationCaptureActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT, camera));
                    }
                    photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);

                } catch (Exception e) {
                }
            }
            // When images cannot be saved, the callback stops here and handleLocationResult does
            // not run.
            if (!AppUtils.canSaveImage(LocationCaptureActivity.this, true)) {
                return;
            }
            // The parent folder is created when missing so that the FileOutputStream can open the
            // path.
            AppUtils.prepareMediaFolder(getApplicationContext());
            File mediaFile = new File(mediaPath);
            File parent = new File(mediaFile.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            try {

                File pictureFile = new File(mediaPath);
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    photoBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

                    //Adding timestamp in Selfie
                    fos.flush();
                } finally {
                    fos.close();
                }
                // The text baseline sits at 15 plus the measured width of "yY", 20 px from the
                // left; PNG is lossless, so the quality values 90 and 100 make no difference.
                Canvas canvas = new Canvas(photoBitmap);
                Paint paint = new Paint();
                paint.setTextSize(15);
                paint.setColor(Color.RED);
                canvas.drawBitmap(photoBitmap, 0, 0, null);
                float y = paint.measureText("yY");
                canvas.drawText(AppUtils.getTimestamp() + "", 20, 15f + y, paint);
                try {
                    FileOutputStream stampedFos = new FileOutputStream(new File(mediaPath));
                    try {
                        photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stampedFos);
                    } finally {
                        stampedFos.close();
                    }
                } catch (FileNotFoundException e) {
                }
                photoBitmap = null;
            } catch (Exception error) {
            }
            // The proximity decision runs after the picture, so mediaPath is already set when the
            // result is built.
            handleLocationResult();
        }
    };

    /**
     * Detects and opens the camera only while none is held, so repeated onResume calls keep the
     * current preview, while a camera released in onPause is opened again. Without a front camera,
     * the preview and the user image are hidden.
     */
    void setupCameraPreview() {
        if (camera == null) {
            detectCameras();
        }

        cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        if (hasFrontCamera) {

            if (camera == null) {
                camera = openCamera(frontCameraId);
                cameraPreview = new CameraPreview(this, camera);

                cameraPreviewLayout.removeAllViews();
                cameraPreviewLayout.addView(cameraPreview);

                cameraPreviewLayout.setVisibility(View.VISIBLE);
                userImageView.setVisibility(View.VISIBLE);
            }
        } else {
            cameraPreviewLayout.setVisibility(View.GONE);
            userImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Held from setupCameraPreview until releaseCamera in onPause; pictures are taken with it from
     * the sign button.
     */
    private Camera camera;
    private CameraPreview cameraPreview;

    /**
     * Continues the capture after the system location dialog, unless the user declined and
     * location is still off, in which case it cancels without data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode != RESULT_OK && !AppUtils.isLocationEnabled(this, false)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                proceedWithLocationCheck();
            }
        }
    }

    /**
     * Stops the timer and both location sources like finishWithResultAndData, but returns
     * RESULT_CANCELED without data and leaves the record unmarked.
     */
    @Override
    public void onBackPressed() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (fusedLocationClient != null && fusedLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks the settings against the request from requestLocation; setAlwaysShow(true) makes the
     * system dialog appear without a "never" choice, and the answer arrives in onResult.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * The client is built here so requestLocation can connect it during initLocationChecks;
     * labels, repository and localDataStore are also ready before onMapReady or any fix uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        super.onCreate(savedInstanceState);
        labels = SettingsStore.getInstance(getApplicationContext());
        repository = EmployeeDao.getInstance(getApplicationContext());
        localDataStore = MapOnLoadLogDao.getInstance(getApplicationContext());
    }

    /**
     * Handles LocationManager fixes. These are requested only after proceedWithLocationCheck has
     * built checkInRecord, so the record exists here. Provider 1 decides once both GPS and network
     * fixes are in the record, provider 4 once GPS is in, and provider 5 once network is in, and
     * only in the compact layout. For provider 4, a network fix is kept aside for the timeout
     * fallback.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            EffortApplication.log("dbLoggingEnabled", "true");
            EffortApplication.log("onLocationChanged", String.valueOf(location));
            EffortApplication.log("dbLoggingEnabled", "false");
        }
        AppUtils.updateLocationRecord(checkInRecord, location.getProvider(), location, false, true, LocationCaptureActivity.this);
        lastLocation = location;
        if (locationProvider == 4 &&
                location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = location;
        } else {
            switch (locationProvider) {
                case 1:
                    if (checkInRecord.hasGpsLocation() && checkInRecord.hasNetworkLocation() && shouldShowDialog()) {
                        handleLocationResult();
                    }
                    break;
                case 4:
                    if (checkInRecord.hasGpsLocation() && shouldShowDialog()) {
                        handleLocationResult();
                    }
                    break;
                case 5:
                    if (checkInRecord.hasNetworkLocation() && shouldShowDialog()) {
                        handleLocationResult();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow cancels exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releasing the camera here lets other apps use it while this screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
        releaseCamera();
    }

    /**
     * The client is static and shared, so it is disconnected and cleared only when this activity
     * registered its callbacks on it.
     */
    @Override
    protected void onDestroy() {
        if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Request code 1 is the EffortProvider permission request made in onPermissionsGranted;
     * granting it sets up or hides the selfie preview, and refusing it cancels the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionResults(appContext, permissions, grantResults);

        // Check if permission granted or denied
        if (requestCode == 1) {
            boolean areAllPermissionsGranted = AppUtils.areAllPermissionsGranted(grantResults, permissions, true, getApplicationContext());
            if (areAllPermissionsGranted) {
                if (isCaptureSelfie()) {
                    setupCameraPreview();
                } else {
                    cameraPreviewLayout.setVisibility(View.GONE);
                    userImageView.setVisibility(View.GONE);
                }

            } else {
                Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Reopens the selfie camera after a pause, and reapplies the screenshot restriction on every
     * resume so a change in the setting takes effect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        if (isCaptureSelfie()) {
            setupCameraPreview();
        }
        SettingsStore preferences = SettingsStore.getInstance(getApplicationContext());
        if (preferences.getBoolean("restrictScreenshotCapture", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Maps the application's theme name, compared without case, to its primary color; unknown
     * names get the default primary color.
     */
    public int getPrimaryColor() {
        if (EffortApplication.themeName.equalsIgnoreCase("BlueGray")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
        } else if (EffortApplication.themeName.equalsIgnoreCase("purple")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);

        } else if (EffortApplication.themeName.equalsIgnoreCase("Green")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_green);

        } else if (EffortApplication.themeName.equalsIgnoreCase("Indigo")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Red")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_red);
        } else {
            return ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationReady() {

    }
}
