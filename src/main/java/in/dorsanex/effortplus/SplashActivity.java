/*
 * Runs the launch screen, which holds startup until a chain of consent dialogs, runtime
 * permissions, device checks and, where enabled, device-admin and Knox license activation are
 * complete. It then hands off to SplashService or to ProvisionActivity. onCreate either calls
 * continueStartup at once, when a stored consent flag is unset, or schedules it after two seconds,
 * which a double tap cancels to show debug-upload options. Results come back through
 * onRequestPermissionsResult (code 1330), onActivityResult (code 120) and local broadcasts.
 * Consent state persists in SettingsStore flags, and the fields doubleTapped, autoEnableAdmin and
 * permissionDenials coordinate the delayed handlers.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import in.dorsanex.effortplus.dao.QuickLinkMediaStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.HomeScreenIconMedia;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Splash screen that checks permissions, device admin and startup state before moving on.
 */
public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, RefreshCallback {

    /**
     * Local broadcast actions this activity listens for through SplashActionReceiver once
     * enableKnox has registered it; the enabled action resumes startup and the failed action
     * closes the screen.
     */
    public static String ACTION_ELM_LICENSE_FAILED = "action_elm_license_failed";
    public static String ACTION_ELM_LICENSE_ENABLED = "action_elm_license_enabled";
    public static String ACTION_DEVICE_ADMIN_ENABLED = "action_device_admin_enabled";

    /**
     * Created only when handing off to SplashService, so it listens for the service's splash-done
     * broadcast; it stays null otherwise, which is why onPause checks it before unregistering.
     */
    SplashReceiver splashDoneReceiver = null;
    RelativeLayout splashLayout;
    /**
     * Read from settings with 0 as the default; both null and 0 mean no employee is provisioned
     * yet, which sends the user to ProvisionActivity instead of SplashService.
     */
    Long employeeId;
    EditText mpinEditText;
    Button mpinDeactivateButton;
    Button cancelButton;
    LinearLayout mdmDeactivateLayout, debugInfoOptionsLayout;
    Button sendDebugInfoButton, sendDebugInfoWithoutVideosButton, disableMdmButton;
    GifImageView splashGif;
    SettingsStore prefs;
    /**
     * doubleTapped stops the scheduled continueStartup once the debug options have been opened;
     * sendWithoutVideos records which debug button was pressed for sendDebugInfo.
     */
    private boolean doubleTapped = false, sendWithoutVideos = false;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private SplashActionReceiver actionReceiver;
    /**
     * Starts true and is cleared by a double tap, so the three-second delayed device-admin check
     * is skipped while the user works in the debug options.
     */
    private boolean autoEnableAdmin;
    /**
     * Counts denied permission requests in this activity instance; requestLocationSettings reads
     * it so that above API 30 the settings prompt appears only after the second denial.
     */
    private int permissionDenials;
    private ProgressBar progressBar;
    private Context activityContext;
    /**
     * Holds the single debug-upload progress dialog; null means none is showing, and
     * updateUploadProgress creates one on demand.
     */
    private ProgressDialog uploadProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as not visible until onResume reports it as resumed.
        EffortApplication.setActivityVisible(false);
        // Window features must be requested before setContentView, otherwise Android throws, so
        // these two calls have to stay above it.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        prefs = SettingsStore.getInstance(getApplicationContext());
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        String versionName = AppUtils.getVersionName(getApplicationContext());
        versionTextView.setText("Version " + versionName);
        splashLayout = findViewById(R.id.splash_layout);
        mpinEditText = findViewById(R.id.mpinDeactivateEditText);
        mpinDeactivateButton = findViewById(R.id.mpinDeactivateButton);
        cancelButton = findViewById(R.id.cancelButton);
        mdmDeactivateLayout = findViewById(R.id.mdmDeactivateLayout);
        debugInfoOptionsLayout = (findViewById(R.id.debugInfo_knox_optionsLayout));
        sendDebugInfoButton = findViewById(R.id.sendDebugInfo);
        sendDebugInfoWithoutVideosButton = findViewById(R.id.sendDebugInfoWithoutVideos);
        disableMdmButton = findViewById(R.id.disableMdm);
        progressBar = findViewById(R.id.progressBar1);
        splashGif = (GifImageView) findViewById(R.id.splashGif);
        autoEnableAdmin = true;
        activityContext = this;
        // settingsLocationPermissionAlert defaults to true and falls back to its stored flag only
        // above API 29 while location is not granted, so on older systems, or once location is
        // granted, that step of the chain counts as done.
        boolean locationAllowed = prefs.getBoolean("locationAllowed", false);
        boolean locationPermissionAlert = prefs.getBoolean("locationPermissionAlert", false);
        boolean settingsLocationPermissionAlert = true;
        boolean locationPermitted = AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, activityContext);
        if (Build.VERSION.SDK_INT > 29 && !locationPermitted) {
            settingsLocationPermissionAlert = prefs.getBoolean("settingsLocationPermissionAlert", false);
        }
        // If any consent step is still unset, startup runs right away so the consent dialogs
        // appear without the splash delay.
        if (!locationAllowed || !locationPermissionAlert || !settingsLocationPermissionAlert) {
            continueStartup();
        }
        splashGif.setVisibility(View.GONE);

        splashLayout.setBackgroundResource(R.drawable.service_pulse_new);
        // With isPerform set to true this only counts the missing required permissions and does
        // not prompt; below API 23 the count stays 0 because those versions grant permissions at
        // install time.
        int perms = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            perms = requestStartupPermissions();
        }

        // All consent steps are done but a required permission is missing, so the system prompt is
        // shown now, with the background or the plain permission set as AppUtils selects.
        if (locationAllowed && locationPermissionAlert && settingsLocationPermissionAlert && perms > 0) {
            if (AppUtils.useBackgroundPermissionSet())
                requestBackgroundPermissions(false);
            else requestMissingPermissions(false);
        }

        // The current process id is compared with the stored one. A stored 0 means first run and
        // the id is just saved; a different id, for example 4512 stored against 6120 now, logs an
        // app-restart event and then stores 6120.
        if (perms == 0) {
            int myProcessId = android.os.Process.myPid();
            if (prefs.getInt("processId", 0) == 0) {
                prefs.setSetting("processId", "" + myProcessId);
            } else {
                if (myProcessId != prefs.getInt("processId", 0)) {
                    AppUtils.logEvent(getApplicationContext(), "App restarted", 23);
                    prefs.setSetting("processId", "" + myProcessId);
                }
            }
            boolean enableKNOX = prefs.getBoolean("enableKNOX", false);
            setupListeners(EffortApplication.getInstance().isKnoxSupported(), enableKNOX);
            // Only a user who has already passed every consent step gets the timed continuation;
            // otherwise continueStartup has already run above.
            if (locationAllowed && locationPermissionAlert && settingsLocationPermissionAlert) {
                scheduleDelayedStartup();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The action receiver is removed here rather than in onPause so that license broadcasts
        // still arrive while the system admin or settings screens cover this activity.
        super.onDestroy();
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(actionReceiver);
            // Clearing the field lets a later enableKnox register a fresh receiver.
            actionReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        // debugInfoReceiver is registered in onResume and always unregistered here;
        // splashDoneReceiver only when set. The catch covers a receiver that was never registered.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(debugInfoReceiver);
        if (splashDoneReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(splashDoneReceiver);
            } catch (IllegalArgumentException ignored) {

            }
        }
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1330 is the request code used by both permission helpers below.
        if (requestCode == 1330) {
            boolean splashNotApplicable = true;
            // The grant check and the saved results both use the arrays the system returned, so
            // the stored snapshot matches exactly what was asked.
            boolean grantstatus = AppUtils.arePermissionsGranted(grantResults, permissions, splashNotApplicable, getApplicationContext());
            AppUtils.savePermissionResults(activityContext, permissions, grantResults);
            if (!grantstatus) {
                // A denial is followed by requestLocationSettings, which either shows the
                // app-settings prompt or asks again, depending on the API level and this counter.
                // For example, on API 31 the first denial asks again and the second, with the
                // counter at 2, sends the user to settings.
                permissionDenials++;

                try {
                    Thread.sleep(2000);
                } catch (Exception ie) {
                }
                requestLocationSettings();

            }
            if (grantstatus) {
                EffortApplication.getInstance().onPermissionsGranted();
                employeeId = prefs.getLongOr("employeeId", 0L);
                // A provisioned employee goes through SplashService, whose completion broadcast
                // reaches splashDoneReceiver; the receiver is registered before the work is
                // enqueued so the done signal cannot arrive unheard.
                if (employeeId != null && employeeId != 0) {
                    splashDoneReceiver = new SplashReceiver(this);
                    LocalBroadcastManager.getInstance(activityContext).registerReceiver(splashDoneReceiver, new IntentFilter("in.dorsanex.effortplus.ACTION_SPLASH_DONE"));
                    Intent backgroundDoneReceiver = new Intent();
                    SplashService.enqueueWork(getApplicationContext(), backgroundDoneReceiver);
                } else {
                    // Without an employee id the user is sent to ProvisionActivity after 2.75
                    // seconds and this screen finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent provisionActivity = new Intent(SplashActivity.this, ProvisionActivity.class);
                            provisionActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(provisionActivity);
                            finish();
                        }
                    }, 2750);

                }

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
        // Registered here and removed in onPause, so upload progress updates the dialog only while
        // this screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("debugInfoUploadCompleted");
        filter.addAction("debugInfoUploadingProgress");
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(debugInfoReceiver, filter);
    }

    /**
     * Callback entry that re-runs the whole startup sequence once permissions have been dealt with
     * elsewhere.
     */
    public void onPermissionsResolved() {
        continueStartup();
    }

    public void startDownloadTask(String sourceFile, String destinationFile) {
        progressBar.setVisibility(View.VISIBLE);
        // The task is given this activity as its listener; onRefresh below is the callback that
        // resumes startup.
        DebugInfoUploadTask downloadTask = new DebugInfoUploadTask(getApplicationContext(), sourceFile, destinationFile);
        downloadTask.listener = SplashActivity.this;
        downloadTask.execute();
    }

    public void startSyncTask(String customSyncId, boolean provisioned) {
        BackupUploadTask availabilityUpdateTask = new BackupUploadTask(activityContext, customSyncId, provisioned);
        availabilityUpdateTask.listener = SplashActivity.this;
        availabilityUpdateTask.execute();
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    @Override
    public void onRefresh() {
        continueStartup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 120 is the request code of the device-admin screen opened in ensureDeviceAdmin.
        // Acceptance moves on to license activation; refusal closes the app.
        if (requestCode == 120) {
            if (resultCode == Activity.RESULT_OK) {

                enableKnox();
            } else {
                Toast.makeText(this, "Administration enable failed!", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.disableMdm:
                showMdmDeactivation();
                break;
            case R.id.sendDebugInfo:
                sendWithoutVideos = false;
                sendDebugInfo();
                break;
            case R.id.sendDebugInfoWithoutVideos:
                sendWithoutVideos = true;
                sendDebugInfo();
                break;
        }
    }

    private void setupListeners(boolean mdmSupported, boolean enableKNOX) {
        // A double tap opens the debug-upload options and cancels both timed actions, the delayed
        // startup through doubleTapped and the delayed admin check through autoEnableAdmin, unless
        // AppUtils has the debug menu disabled.
        final GestureDetector mGestureDetector = new GestureDetector(SplashActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!AppUtils.isDebugMenuDisabled()) {
                    doubleTapped = true;
                    autoEnableAdmin = false;
                    debugInfoOptionsLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                return (super.onDoubleTap(e));
            }
        });
        splashLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every touch on the splash layout so the gesture detector
                // receives the full event sequence a double tap needs.
                return true;
            }
        });
        sendDebugInfoButton.setOnClickListener(this);
        sendDebugInfoWithoutVideosButton.setOnClickListener(this);

        // Device-admin enrollment and the MDM-disable button apply only when the device supports
        // Knox and the setting enableKNOX is on. The three-second delay gives the user time to
        // double tap before enrollment starts.
        if (mdmSupported && enableKNOX) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (autoEnableAdmin) {
                        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                        adminComponent = new ComponentName(SplashActivity.this, AdminReceiver.class);
                        ensureDeviceAdmin();
                    }
                }
            }, 3000);

            disableMdmButton.setVisibility(View.VISIBLE);
            disableMdmButton.setOnClickListener(this);
        }
    }

    private void sendDebugInfo() {

        // The touch listener is removed so another double tap cannot reopen the options during the
        // upload.
        splashLayout.setOnTouchListener(null);
        debugInfoOptionsLayout.setVisibility(View.GONE);

        if (sendWithoutVideos) {
            AppUtils.sendDebugInfoWithoutVideos(this);
        } else {
            AppUtils.sendDebugInfo(this, "");
        }
    }

    /**
     * Turns upload broadcasts into dialog updates: a completion closes the dialog, and a progress
     * event carries the percentage in percentageOfDataUploadedToServer, defaulting to 0.
     */
    public BroadcastReceiver debugInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (("debugInfoUploadCompleted").equals(intent.getAction())) {
                dismissUploadProgress();
            } else if (("debugInfoUploadingProgress").equals(intent.getAction())) {
                int percentUpload = intent.getIntExtra("percentageOfDataUploadedToServer", 0);
                updateUploadProgress(percentUpload);
            }
        }
    };

    private void showUploadProgress() {
        try {
            // Any earlier dialog is closed first so at most one progress dialog is held. The
            // dialog cannot be cancelled by the user and is closed only by the completion
            // broadcast; exceptions while building or showing it are swallowed.
            dismissUploadProgress();
            uploadProgressDialog = new ProgressDialog(this);
            uploadProgressDialog.setMessage("Uploading debug info, please wait...");
            uploadProgressDialog.setIndeterminate(false);
            uploadProgressDialog.setMax(100);
            uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadProgressDialog.setCancelable(false);
            uploadProgressDialog.setCanceledOnTouchOutside(false);
            uploadProgressDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void ensureDeviceAdmin() {
        // If the app is already an active admin, it checks whether the license was recorded as
        // enabled: if not, activation starts, and if so, startup continues. Otherwise the system
        // add-admin screen opens, and its result comes back to onActivityResult with code 120.
        boolean active = devicePolicyManager.isAdminActive(adminComponent);
        if (active) {
            String message = activityContext.getResources().getString(R.string.app_name) + " is active as device admin.";
            boolean elmLicenseEnabled = prefs.getBoolean("elmLicenseEnabled", false);
            if (!elmLicenseEnabled) {
                enableKnox();
            } else {
                continueStartup();
            }
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Time is critical. Don't mess with it!");
            startActivityForResult(intent, 120);
        }
    }

    /**
     * Reached from onCreate, the delayed startup, onRefresh, onPermissionsResolved, a
     * license-enabled broadcast and a correct MPIN, so it can run more than once per launch; each
     * run re-reads the consent flags instead of trusting earlier values.
     */
    private void continueStartup() {
        boolean locationAllowed = prefs.getBoolean("locationAllowed", false);
        boolean locationPermissionAlert = prefs.getBoolean("locationPermissionAlert", false);
        boolean settingsLocationPermissionAlert = true;
        boolean locationPermitted = AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, activityContext);
        if (Build.VERSION.SDK_INT > 29 && !locationPermitted) {
            settingsLocationPermissionAlert = prefs.getBoolean("settingsLocationPermissionAlert", false);
        }

        activityContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        try {

            // Checks Play services, then records the installer package: the two recognised
            // installer names are stored as they are, while anything else, including a null
            // installer, is stored as "Unknown resources".
            checkGooglePlayServices();
            String packageName = getApplicationContext().getPackageName();
            PackageManager
                    manager = getApplicationContext().getPackageManager();
            manager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String installerPackageName = manager.getInstallerPackageName(packageName);
            if (installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia")) {
                prefs.setSetting("installerPackagename", installerPackageName);
            } else if (installerPackageName != null && installerPackageName.equalsIgnoreCase("com.android.vending")) {
                prefs.setSetting("installerPackagename", installerPackageName);
            } else {
                prefs.setSetting("installerPackagename", "Unknown resources");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the other listed package is installed, or the device is rooted while root checking is
        // on, the user sees a message and the screen finishes without going any further.
        boolean conflictingApp = AppUtils.isPackageInstalled(activityContext, "in.dorsanex.effortzplus");
        if (conflictingApp) {
            Toast.makeText(getApplication(), "EFFORT-Plus: Another EFFORT app is already installed on your device.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Root checking is on when allowRootedDevices is set, or when AppUtils forces it or
        // requires it for this device; in the latter two cases that requirement is recorded first.
        boolean checkRootedDevices = prefs.getBoolean("allowRootedDevices", false);
        if (((AppUtils.isRootCheckForced() || AppUtils.isRootCheckRequiredForDevice()))) {
            AppUtils.markRootCheckRequired(getApplicationContext());
            checkRootedDevices = true;
        }
        if (checkRootedDevices) {
            if (AppUtils.isDeviceRooted(this)) {
                Toast.makeText(getApplication(), "It seems your device is rooted. " + getString(R.string.app_name) + " App doesn't work on rooted devices.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        employeeId = prefs.getLongOr("employeeId", 0L);
        // While a sync runs for a provisioned employee, a progress screen may take over; its text
        // depends on whether a remote sync time has ever been stored. Returning here skips the
        // media repair and the consent chain.
        if (employeeId != null && employeeId != 0 && AppUtils.isSyncInProgress(getApplicationContext())) {
            if (AppUtils.shouldShowSyncProgress(getApplicationContext())) {
                String text="";
                if (TextUtils.isEmpty(prefs.getStringOr("remoteSyncTime", ""))) {
                    text="First sync is in progress please wait...";
                } else {
                    text="Processing large amount of data please wait...";
                }
                startActivity(SyncInProgressActivity.newIntent(this, true,text));

                return;
            }
        }
        // Any icon media whose local file no longer exists has its path cleared, is flagged for
        // download and saved, and a media download is triggered so the file is fetched again.
        HomeScreenIconMediaDao homeScreenIconMediaDao = HomeScreenIconMediaDao.getInstance(getApplicationContext());
        List<HomeScreenIconMedia> homeScreenIconMedias = homeScreenIconMediaDao.findAllWithMedia();
        if (homeScreenIconMedias != null && homeScreenIconMedias.size() > 0) {
            for (int i = 0; i < homeScreenIconMedias.size(); i++) {
                String localMediaPath = homeScreenIconMedias.get(i).getLocalMediaPath();
                File initialFile = new File(localMediaPath);
                if (!initialFile.exists()) {
                    homeScreenIconMedias.get(i).setLocalMediaPath(null);
                    homeScreenIconMedias.get(i).setDownloadRequested(true);
                    homeScreenIconMediaDao.save(homeScreenIconMedias.get(i));
                    AppUtils.startMediaDownload(getApplicationContext());
                }
            }
        }
        // The same repair is applied to quick-link media for the current app id.
        HomeScreenIconDao homeScreenIconDao = HomeScreenIconDao.getInstance(getApplicationContext());
        QuickLinkMediaStore quickLinkMediaStore = QuickLinkMediaStore.getInstance(getApplicationContext());
        List<QuickLinksCompressedMedia> quickLinkMediaList = quickLinkMediaStore.getMediasByAppId(homeScreenIconDao.getAppId());
        if (quickLinkMediaList != null && quickLinkMediaList.size() > 0) {
            for (int i = 0; i < quickLinkMediaList.size(); i++) {
                String localMediaPath = quickLinkMediaList.get(i).getLocalMediaPath();
                File initialFile = new File(localMediaPath);
                if (!initialFile.exists()) {
                    quickLinkMediaList.get(i).setLocalMediaPath(null);
                    quickLinkMediaList.get(i).setDownloadRequested(true);
                    quickLinkMediaStore.save(quickLinkMediaList.get(i));
                    AppUtils.startMediaDownload(getApplicationContext());
                }
            }
        }
        employeeId = prefs.getLongOr("employeeId", 0L);
        boolean initResponseScreenDone = prefs.getBoolean("initResponseScreenDone", false);
        // Once the init-response screen has been done, ProvisionActivity opens after four seconds,
        // and the rest of this method still runs in the meantime.
        if (initResponseScreenDone) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent provisionActivity = new Intent(SplashActivity.this, ProvisionActivity.class);
                    provisionActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(provisionActivity);
                    finish();
                }
            }, 4000);
        }
        // Same permission prompt as in onCreate, for users who have already passed all consent
        // steps.
        if (locationAllowed && locationPermissionAlert && settingsLocationPermissionAlert && requestStartupPermissions() > 0) {
            if (AppUtils.useBackgroundPermissionSet())
                requestBackgroundPermissions(false);
            else requestMissingPermissions(false);
        }
        // Location consent chain: the general consent dialog, then the location rationale, then on
        // API 30 (above it after two denials) the settings prompt, then provisioning. Each step records its own flag so a later
        // launch resumes at the first step still missing.
        if (!locationAllowed) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle("Allow Permissions to be used?")
                    .setMessage("The following access is for Official purpose to store & access the app related data only, not intend to access any of your personal details.")
                    .setCancelable(false)
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.setSetting("locationAllowed", "true");
                            dialog.cancel();
                            showLocationRationale();
                        }
                    })
                    .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            final AlertDialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            if (!locationPermissionAlert) {
                showLocationRationale();
            } else {
                if (!settingsLocationPermissionAlert) {
                    requestLocationSettings();
                } else {
                    proceedToProvision();
                }
            }
        }
    }

    /**
     * Completion of the activation is reported asynchronously through SplashActionReceiver, so the
     * receiver is registered before activation starts, and only once.
     */
    private void enableKnox() {
        if (actionReceiver == null) {
            registerActionReceiver();
        }
        // the license manager is chosen by the Knox API level
        if (com.samsung.android.knox.EnterpriseDeviceManager.getAPILevel() > 23) {
            com.samsung.android.knox.license.KnoxLicenseHelper.getInstance(getApplicationContext()).activateLicense("YOUR_KNOX_LICENSE_KEY");
        } else {
            com.samsung.android.knox.license.EnterpriseLicenseHelper.getInstance(getApplicationContext()).activateLicense("YOUR_KNOX_LICENSE_KEY");
        }
    }

    private void requestLocationSettings() {
        // On API 30, and above it once the system prompt has been denied twice (the system then
        // stops showing it), the user is sent to the app settings screen by hand; the activity
        // finishes so the next launch checks the permissions again.
        if (Build.VERSION.SDK_INT == 30 || (Build.VERSION.SDK_INT > 30 && permissionDenials > 1)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle("Allow Permissions")
                    .setMessage("Go to settings to give location permission manually")
                    .setCancelable(false)
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.setSetting("settingsLocationPermissionAlert", "true");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
            final AlertDialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }


        } else {
            if (AppUtils.useBackgroundPermissionSet()) requestBackgroundPermissions(false);
            else requestMissingPermissions(false);
        }

    }

    /**
     * Startup continues after two seconds unless the user double tapped in the meantime; the touch
     * listener is removed first so no later double tap can open the debug options.
     */
    private void scheduleDelayedStartup() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!doubleTapped) {
                    splashLayout.setOnTouchListener(null);
                    continueStartup();
                }
            }
        }, 2000);
    }

    private boolean checkGooglePlayServices() {
        // A recoverable Play services error shows the library's resolution dialog with request
        // code 9000; an unrecoverable one ends the activity with a message.
        int rc = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (rc == ConnectionResult.SUCCESS) {
            String version = AppUtils.getInstalledAppVersion("com.google.android.gms", getApplicationContext());
            if (!TextUtils.isEmpty(version))
                prefs.setSetting("googleplayServicesAppVersion", version);
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(rc)) {
                GooglePlayServicesUtil.getErrorDialog(rc, this, 9000).show();
            } else {
                Toast.makeText(this, "This device is not supported because it does not have Google Play Services.",
                        Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
    }

    /**
     * Hides the debug options and shows the MPIN form. A matching MPIN turns Knox off and resumes
     * startup; Cancel closes the form and returns to the device-admin check.
     */
    private void showMdmDeactivation() {
        splashLayout.setOnTouchListener(null);
        debugInfoOptionsLayout.setVisibility(View.GONE);
        mdmDeactivateLayout.setVisibility(View.VISIBLE);

        mpinDeactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mpinEntered = mpinEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(mpinEntered)) {
                    // The entered value is compared exactly, after trimming, with the stored
                    // secure-mpin; an empty entry or no stored MPIN each gets its own message.
                    String mpin = prefs.getString("secure-mpin");
                    if (!TextUtils.isEmpty(mpin)) {
                        if (mpin.equals(mpinEntered)) {
                            prefs.setSetting("enableKNOX", "false");
                            EffortApplication.getInstance().disableKnox(getApplicationContext());
                            continueStartup();
                        } else {
                            Toast.makeText(getApplicationContext(), "mpin incorrect", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "no mpin defined in web", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter your mpin", Toast.LENGTH_SHORT).show();
                }
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mdmDeactivateLayout.setVisibility(View.GONE);
                devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                adminComponent = new ComponentName(SplashActivity.this, AdminReceiver.class);
                ensureDeviceAdmin();
            }
        });
        // Repeats the three-second delayed admin check from setupListeners; it runs only if
        // autoEnableAdmin is still true when the timer fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoEnableAdmin) {
                    devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    adminComponent = new ComponentName(SplashActivity.this, AdminReceiver.class);
                    ensureDeviceAdmin();
                }
            }
        }, 3000);
    }

    /**
     * If no dialog exists yet, the first progress event only opens one at zero, and the reported
     * percentage is shown from the next event on.
     */
    private void updateUploadProgress(int percentage) {
        if (uploadProgressDialog != null) {
            uploadProgressDialog.setProgress(percentage);
        } else {
            showUploadProgress();
        }
    }

    private void dismissUploadProgress() {
        if (uploadProgressDialog != null) {
            uploadProgressDialog.dismiss();
            uploadProgressDialog = null;
        }
    }

    /**
     * Count-only check with no prompt: returns how many required permissions are missing from
     * whichever permission set AppUtils selects.
     */
    private int requestStartupPermissions() {
        if (AppUtils.useBackgroundPermissionSet())
            return requestBackgroundPermissions(true);
        else return requestMissingPermissions(true);
    }

    /**
     * Runs only when no required permission is missing. A provisioned employee without the
     * auth_required extra is handed to SplashService after three seconds; any other case opens
     * ProvisionActivity after three seconds, passing whether auth was required as fromAuthReq.
     */
    private void proceedToProvision() {
        if (requestStartupPermissions() == 0) {
            if (employeeId != null && employeeId != 0 && !getIntent().hasExtra("auth_required")) {
                splashDoneReceiver = new SplashReceiver(this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(activityContext).registerReceiver(splashDoneReceiver, new IntentFilter("in.dorsanex.effortplus.ACTION_SPLASH_DONE"));
                        Intent backgroundDoneReceiver = new Intent();
                        SplashService.enqueueWork(activityContext.getApplicationContext(), backgroundDoneReceiver);
                    }
                }, 3000);

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent provisionActivity = new Intent(SplashActivity.this, ProvisionActivity.class);
                        provisionActivity.putExtra("fromAuthReq", getIntent().hasExtra("auth_required"));
                        provisionActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(provisionActivity);
                        finish();
                    }
                }, 3000);
            }
        }
    }

    /**
     * The filter covers all three action constants; what each broadcast does is decided in
     * SplashActionReceiver.
     */
    private void registerActionReceiver() {
        actionReceiver = new SplashActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ELM_LICENSE_ENABLED);
        filter.addAction(ACTION_ELM_LICENSE_FAILED);
        filter.addAction(ACTION_DEVICE_ADMIN_ENABLED);
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(actionReceiver, filter);
    }

    /**
     * Second consent step: Allow stores locationPermissionAlert and moves on to
     * requestLocationSettings, while Don't allow closes the app.
     */
    public void showLocationRationale() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Allow Permissions to be used?")
                .setMessage("App collects location information to allocate jobs based on location proximity and also helps validate locations for conveyance reimbursement and hence the locations are captured when the app is closed or not in use.")
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.setSetting("locationPermissionAlert", "true");
                        dialog.cancel();
                        requestLocationSettings();
                    }
                })
                .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        final AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Builds one result per permission, -1 for missing and 0 for granted, matching
     * PackageManager's denied and granted values. For example, with required {A, B, C} where B is
     * missing and extras {D, E} both granted, the result is [0, -1, 0, 0, 0] and the method
     * returns 1.
     */
    private int requestBackgroundPermissions(boolean isPerform) {
        ArrayList<String> permissions = new ArrayList<String>();
        ArrayList<String> missingRequired = new ArrayList<String>();
        ArrayList<String> missingExtras = new ArrayList<String>();
        ArrayList<Integer> extraResults = new ArrayList<>();

        ArrayList<Integer> requiredResults = new ArrayList<>();

        ArrayList<Integer> allResults = new ArrayList<>();
        SettingsStore prefs = SettingsStore.getInstance(activityContext);

        for (int i = 0; i < EffortProvider.REQUIRED_PERMISSIONS.length; i++) {
            String permission = EffortProvider.REQUIRED_PERMISSIONS[i];
            if (!AppUtils.hasPermissions(new String[]{permission}, getApplicationContext())) {
                missingRequired.add(permission);
                requiredResults.add(-1);
            } else {
                requiredResults.add(0);
            }
        }

        for (int i = 0; i < EffortProvider.EXTRA_PERMISSIONS_BACKGROUND.length; i++) {
            String permission = EffortProvider.EXTRA_PERMISSIONS_BACKGROUND[i];
            if (!AppUtils.hasPermissions(new String[]{permission}, getApplicationContext())) {
                missingExtras.add(permission);
                extraResults.add(-1);
            } else {
                extraResults.add(0);
            }
        }

        allResults.addAll(requiredResults);
        allResults.addAll(extraResults);
        int[] finalResult = new int[allResults.size()];
        for (int i = 0; i < allResults.size(); i++) {
            finalResult[i] = allResults.get(i);
        }
        // The snapshot is rewritten only when one was saved before, so the stored permissions and
        // grant results stay index-aligned with the concatenated arrays passed here.
        if (!prefs.getStringOr("permissions", "").isEmpty() ||
                !prefs.getStringOr("grantResults", "").isEmpty()) {

            AppUtils.savePermissionResults(activityContext,
                    org.apache.commons.lang3.ArrayUtils.addAll(EffortProvider.REQUIRED_PERMISSIONS, EffortProvider.EXTRA_PERMISSIONS_BACKGROUND), finalResult);
        }
        if (missingRequired.size() > 0) {
            permissions.addAll(missingRequired);
        }
        if (missingExtras.size() > 0) {
            permissions.addAll(missingExtras);
        }


        String[] permissionArray = AppUtils.toStringArray(permissions);
        // The system prompt also includes missing extras, but only when a required permission is
        // missing and isPerform is false. Missing extras on their own neither prompt nor count in
        // the returned number.
        if (missingRequired.size() > 0 && permissionArray != null && permissionArray.length > 0 && !isPerform) {
            ActivityCompat.requestPermissions(SplashActivity.this, permissionArray, 1330);
        }
        return missingRequired.size();
    }

    public int requestMissingPermissions(boolean isPerform) {
        ArrayList<String> permissions = new ArrayList<String>();
        ArrayList<String> missingRequired = new ArrayList<String>();
        ArrayList<String> missingExtras = new ArrayList<String>();
        ArrayList<Integer> extraResults = new ArrayList<>();

        ArrayList<Integer> requiredResults = new ArrayList<>();

        ArrayList<Integer> allResults = new ArrayList<>();
        SettingsStore prefs = SettingsStore.getInstance(activityContext);
        String[] permissionsArr;
        permissionsArr = EffortProvider.REQUIRED_PERMISSIONS;
        String[] locationArray = EffortProvider.LOCATION_PERMISSIONS;
        // From API 29 on, while location is not granted, the REQUIRED_PERMISSIONS_Q set is checked
        // instead; the same array is used for the saved snapshot so the indexes match.
        if (Build.VERSION.SDK_INT >= 29 && !(AppUtils.hasPermissions(locationArray, activityContext))) {
            permissionsArr = EffortProvider.REQUIRED_PERMISSIONS_Q;
        }
        for (int i = 0; i < permissionsArr.length; i++) {
            String permission = permissionsArr[i];
            if (!AppUtils.hasPermissions(new String[]{permission}, getApplicationContext())) {
                missingRequired.add(permission);
                requiredResults.add(-1);
            } else {
                requiredResults.add(0);
            }
        }

        for (int i = 0; i < EffortProvider.EXTRA_PERMISSIONS.length; i++) {
            String permission = EffortProvider.EXTRA_PERMISSIONS[i];
            if (!AppUtils.hasPermissions(new String[]{permission}, getApplicationContext())) {
                missingExtras.add(permission);
                extraResults.add(-1);
            } else {
                extraResults.add(0);
            }
        }

        allResults.addAll(requiredResults);
        allResults.addAll(extraResults);
        int[] finalResult = new int[allResults.size()];
        for (int i = 0; i < allResults.size(); i++) {
            finalResult[i] = allResults.get(i);
        }

        if (!prefs.getStringOr("permissions", "").isEmpty() ||
                !prefs.getStringOr("grantResults", "").isEmpty()) {
            AppUtils.savePermissionResults(activityContext,
                    org.apache.commons.lang3.ArrayUtils.addAll(permissionsArr, EffortProvider.EXTRA_PERMISSIONS), finalResult);


        }

        if (missingRequired.size() > 0) {
            permissions.addAll(missingRequired);
        }
        if (missingExtras.size() > 0) {
            permissions.addAll(missingExtras);
        }


        String[] permissionArray = AppUtils.toStringArray(permissions);
        if (missingRequired.size() > 0 && permissionArray != null && permissionArray.length > 0 && !isPerform) {
            ActivityCompat.requestPermissions(SplashActivity.this, permissionArray, 1330);
        }
        return missingRequired.size();
    }

    /**
     * Receives the license outcome broadcasts: enabled resumes startup, and failed closes the
     * activity.
     */
    public class SplashActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ELM_LICENSE_ENABLED.equalsIgnoreCase(intent.getAction())) {

                continueStartup();
            } else if (ACTION_ELM_LICENSE_FAILED.equalsIgnoreCase(intent.getAction())) {

                finish();
            }
        }
    }
}
