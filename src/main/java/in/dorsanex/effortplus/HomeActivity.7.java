package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeSignInTerritoryStore;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.Employee;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import mqtt.MqttStartTask;

public class HomeActivity extends BaseActivity
        implements View.OnClickListener,Reloadable,Refreshable2, CompoundButton.OnCheckedChangeListener, ActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, WorkSyncListener, ResultCallback, LocationCallbacks,ResultListener {

    public static String REFRESH_ACTION = "refresh";
    private static final String TITLE = "title";

    private static LocationRequest locationRequest;
    public static GoogleApiClient googleApiClient;

    private Toolbar toolbar;

    private int activeTab;

    private boolean isHomeFragment;

    private TerritoryDao formHelper;
    FormRepository customerStore;
    EmployeeDao employeeRepo;
    FormSpecDao appDataHelper;
    private LeaveStore leaveStore2;
    private EmployeeSignInTerritoryStore gpsStore;
    private SettingsStore preferences;
    EntitySpecDao dataCache;
    WorkSpecPermissionDao customerHelper;
    WorkSpecRepository employeeStore2;

    private DrawerFragment drawerFragment;
    private RelativeLayout mainLayout;
    private StatusFragment statusFragment;

    private LinearLayout footerContainer;
    private LinearLayout pendingTracksLayout;

    private boolean captureSelfieAtStart;

    private HashMap<Integer, String> leaveLabels;
    private TextView statusLabel;

    private String calendarPlural;
    private String customerPlural;
    private String knowledgeBasePlural;

    boolean hasCheckedIn;
    private  LinearLayout hugeSyncLayout;
    private boolean locationEnabled;

    private  Snackbar messageSnackbar;
    private String lastUserKey;

    private  SwitchCompat signInSwitch;

    private LinearLayout containerLayout;

    private boolean hasInSignForm;


    private ActionReceiver refreshReceiver=new ActionReceiver();
    Context context;
    private MessageReceiver refreshReceiver2=new MessageReceiver();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated at once; the sync item is then updated by a background task once it
        // completes.
        getMenuInflater().inflate(in.dorsanex.siemens.R.menu.home, menu);
        new SyncMenuTask(menu).execute();
        return true;
    }

    public void onCustomersButtonClick(View view) {
        boolean customerDefaultExist = preferences.contains("customer_default_action_key");
        String customerAction = preferences.getString("customer_default_action_key", "");
        // A restricted action, or no stored default, always falls back to opening the customer
        // list.
        if (!AppUtils.isActionRestricted(getApplicationContext()) && customerDefaultExist) {
            if (customerAction.equalsIgnoreCase("viewCustomer")) {
                openCustomerView("From home icon");
            } else if (customerAction.equalsIgnoreCase("addCustomer") && !AppUtils.isActionRestricted(getApplicationContext())) {
                openAddCustomer("From home icon");
            } else {
                // Any unrecognised stored default asks the user to choose through the action
                // dialog.
                showActionDialog("customer_action", 2L);
            }
        } else {
            openCustomerView("From home icon");
        }
    }

    public void onEmployeesChatButtonClick(View view) {
        AppUtils.logEvent("actionClick", "chats", "From home icon", getClass().getSimpleName());
        // The MQTT task is started with the application context so it does not keep this activity
        // alive.
        MqttStartTask stc = new MqttStartTask(EffortApplication.getInstance().getApplicationContext(), false);
        stc.execute();
        Intent intent = new Intent(HomeActivity.this, EmployeesChatActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onFormsButtonClick(View view) {
        AppUtils.logEvent("actionClick", "formSpecs", "From home icon", getClass().getSimpleName());
        Intent intent;
        intent = AdvancedFormsActivity.newIntent(HomeActivity.this, AdvancedFormsActivity.StartTab.ALL, 0L);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onHelpButtonClick(View view) {
        AppUtils.logEvent("actionClick", "help", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, HelpActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onHolidaysButtonClick(View view) {
        AppUtils.logEvent("actionClick", "holiday", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, HolidaysActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onInvitationsButtonClick(View view) {
        AppUtils.logEvent("actionClick", "workflow", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, WorkAndActionInvitationsActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onJobsButtonClick(View view) {
        boolean jobDefaultExist = preferences.contains("job_default_action_key");
        // A restricted action, or no stored default, opens the job list without reading the stored
        // action.
        if (!AppUtils.isActionRestricted(getApplicationContext()) && jobDefaultExist) {
            String jobAction = preferences.getString("job_default_action_key", "");
            if (jobAction.equalsIgnoreCase("viewJobs")) {
                openJobs("From home icon");
            } else if (jobAction.equalsIgnoreCase("addJob")) {
                openAddJob("From home icon");
            } else {
                showActionDialog("job_action", 12L);
            }
        } else {
            openJobs("From home icon");
        }
    }


    public void onKnowledgeBaseButtonClick(View view) {
        AppUtils.logEvent("actionClick", "knowledgebase", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, ArticlesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onLocationsButtonClick(View view) {
        AppUtils.logEvent("actionClick", "locations", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, LocationsActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onMessagesButtonClick(View view) {
        AppUtils.logEvent("actionClick", "message", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, MessagesActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        startActivity(intent);
    }

    public void onMyEffortButtonClick(View view) {
        AppUtils.logEvent("actionClick", "help", "From home icon", getClass().getSimpleName());
        // The stored employeeId may be the literal string "null", so it is checked for that before
        // being parsed; a non-numeric value would still throw NumberFormatException.
        if (preferences.getValue("employeeId") != null && !preferences.getValue("employeeId").equalsIgnoreCase("null") && employeeRepo.isManager(Long.parseLong((preferences.getValue("employeeId"))))) {
            Intent intent = new Intent(HomeActivity.this, MyEffortActivity.class);
            intent.setAction("action_online_dashboard");
            intent.putExtra(TITLE, view.getTag().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(HomeActivity.this, MyEffortActivity.class);
            intent.putExtra(TITLE, view.getTag().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at every menu item, including the home button.
        boolean handled = drawerFragment.handleOptionsItem(item);
        if (handled) {
            return true;
        }
        int driftMenuId = item.getItemId();
        switch (driftMenuId) {
            case android.R.id.home:
                finish();
                break;
            case in.dorsanex.siemens.R.id.sync:
                // Sync is not started offline; when online, the status line and snackbar update
                // right after the sync starts.
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                } else {
                    if (AppUtils.isSyncProgressEnabled(getApplicationContext())) {
                        launchSyncProgress(false);
                    } else {
                        AppUtils.startSync(getApplicationContext(), "HomeActivitySyncOption");
                    }
                    updateSyncStatus();
                    showSyncStatusSnackbar(true);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Receivers registered in onResume are removed here so broadcasts do not reach a paused
        // activity. Only the second one is guarded against IllegalArgumentException, which is
        // thrown when the receiver was not registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver2);
        } catch (java.lang.IllegalArgumentException illegal) {
        }
        // Location updates are removed before the shared static client is disconnected, and only
        // while it reports connected.
        if (googleApiClient != null && googleApiClient.k()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.f();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerFragment != null) {
            drawerFragment.syncDrawerState(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        new TipLoadTask().execute();
    }

    public void onReportsButtonClick(View view) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.logEvent("actionClick", "reports", "From home icon", getClass().getSimpleName());
            Intent intent = new Intent(HomeActivity.this, MobileReportsActivity.class);
            intent.putExtra(TITLE, view.getTag().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Toast.makeText(context, "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);
        switch (requestCode) {
            case 5:
                AppUtils.processPermissionResult(grantResults, permissions, true, getApplicationContext());
                break;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        updateSyncStatus();
        new HideLayoutTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in every onResume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver2, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
        AppUtils.checkAppState(this);
        EffortApplication.activityResumed();
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }
        new SignInStatusTask().execute();
        new TitleLoadTask().execute();
        connectGoogleApiClient();
        AppUtils.ensureTrackingServices(context);
        AppUtils.checkPendingAlarms(context);
        AppUtils.scheduleWorkAlarms(context, null);
        AppUtils.scheduleStartWorkReminder(this);
        // "time" and "connected" are subscribed to but ActionReceiver has no branch for them, so
        // they are received and ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_ACTION);
        intentFilter.addAction("test");
        intentFilter.addAction("time");
        intentFilter.addAction("connected");
        intentFilter.addAction("actionLocationCancel");
        // Broadcasts are local to this app and registered only while resumed.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, intentFilter);
        showSyncStatusSnackbar(false);
        updateSyncStatus();
        AppUtils.schedulePeriodicSync(context);
        // onRestart also starts this task, so returning from the stop state runs it twice in a
        // row.
        new HideLayoutTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onSettingsButtonClick(View view) {
        AppUtils.logEvent("actionClick", "settings", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        // The settings title comes from the label map under key 28 rather than from the view tag,
        // and it is null if that key is absent.
        intent.putExtra(TITLE, leaveLabels.get(28));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    public void onTravelHistoryButtonClick(View view) {
        AppUtils.logEvent("actionClick", "travelHistory", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, TravelHistoryActivity.class);
        intent.putExtra(TITLE, view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onUnsyncedItemsClick(View view) {
        Intent intent = new Intent(context, PendingTasksActivity.class);
        // Brings an existing pending-tasks screen to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void onWorkButtonClick(View view) {
        // The check-in state is re-read from preferences on every tap, so alarms and the location
        // task act on the stored value rather than on a stale field.
        hasCheckedIn = preferences.getBoolean("working", false);
        if (hasCheckedIn) {
            AppUtils.scheduleWorkAlarms(context, null);
        }
        if (!hasCheckedIn) {
            AppUtils.scheduleStartWorkReminder(getApplicationContext());
        }
        captureSelfieAtStart = preferences.getBoolean("captureImageAtStartWork", false);
        AppUtils.logEvent("actionClick", "stopwork and startwork", "From home icon", getClass().getSimpleName());
        final boolean isOnLeave = leaveStore2.isOnLeave();
        final boolean isOnPendingApprovalLeave = leaveStore2.hasPendingLeave();
        // Nothing happens unless location settings pass and the action is not restricted; no toast
        // is shown for either failure here.
        if (AppUtils.checkLocationSettings(context)) {
            if (!AppUtils.isActionRestricted(getApplicationContext())) {
                if (hasCheckedIn) {
                    updateWorkToggle(true);
                } else {
                    updateWorkToggle(false);
                }
                // Stopping work, or starting it with no leave: go straight to location capture
                if (!isOnPendingApprovalLeave && !isOnLeave || hasCheckedIn) {
                    final LocationCheckTask locationCheckTask = new LocationCheckTask();
                    locationCheckTask.execute();
                } else {
                    String message = isOnPendingApprovalLeave ? getString(in.dorsanex.siemens.R.string.start_work_dialog_applied_leave) : getString(in.dorsanex.siemens.R.string.start_work_dialog_on_leave);
                    showConfirmDialog(true, message);
                }

            }
        }
    }

    public void openDayPlans(String title) {
        AppUtils.logEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
        final Intent intent;
        // Tab index 2 opens the month planner; every other tab opens the day-plan calendar.
        if (activeTab == 2) {
            intent = new Intent(HomeActivity.this, MonthPlanner.class);
        } else {
            intent = new Intent(HomeActivity.this, DayPlansCalendarActivity.class);
        }
        intent.putExtra(TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onResult(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String workLocation, boolean signInOrSignOut) {
        if(checkInOutContinueOptionsDto!=null) {
            // Continues only when options were returned, using the stored "checkInCustomer" id,
            // which defaults to 0.
            AppUtils.continueCheckInOut(this,preferences.getLong("checkInCustomer",0L), checkInOutContinueOptionsDto, signInOrSignOut);
        }
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is assumed non-null; an intent without an action would throw here. The
            // checks are independent ifs, so at most one matches a given action.
            if (intent.getAction().equalsIgnoreCase(REFRESH_ACTION)) {
                new HideLayoutTask().execute();
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                String str = intent.getStringExtra("message");
                // A "test" broadcast with no message, or an empty one, is ignored.
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                new HideLayoutTask().execute();
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                new SignInStatusTask().execute();
            }
        }
    }

    public void onLeavesButtonClick(View view, String leaveId) {
        boolean isEnabled = preferences.contains("leave_default_action_key");
        // A restricted action, or no stored default, opens the leave list directly.
        if (!AppUtils.isActionRestricted(getApplicationContext()) && isEnabled) {
            String action = preferences.getString("leave_default_action_key", "");
            if (action.equalsIgnoreCase("viewLeaves")) {
                openLeaves("From home icon", leaveId);
            } else if (action.equalsIgnoreCase("addLeave")) {
                openAddLeave("From home icon", leaveId);
            } else {
                showActionDialog("leave_action", 24L);
            }
        } else {
            openLeaves("From home icon", leaveId);
        }
    }

    @Override
    public void refresh() {
        showCheckInDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");

    }

    @Override
    public void onActionResult(String action) {
        new HideLayoutTask().execute();
        switch (action) {
            case "cancel":
                // A cancelled action re-reads the sign-in state so the switch matches what is
                // stored.
                new SignInStatusTask().execute();
                break;
            case "performStartWorkUpdate":
                new WorkStateTask().execute();
                break;
        }
    }

    @Override
    public void onError(Exception exception) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    private class OcrFormTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private List<String> imagePaths;
        Long formId;
        Uri imageUri;

        public OcrFormTask(List<String> imagePaths, Uri imageUri, Long formId) {
            this.imagePaths = imagePaths;
            this.formId = formId;
            this.imageUri = imageUri;
            // The dialog is created here, so the task must be constructed on the main thread.
            progressDialog = new ProgressDialog(HomeActivity.this);
            // Not cancelable, so the user cannot dismiss it while recognition runs.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Recognition runs on a background thread and reports back through this activity as
            // the callback.
            new FormParser().recognize(context, imageUri, imagePaths.toArray(new String[0]), HomeActivity.this, formId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed only if still showing, to avoid dismissing a dialog that is already gone.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing OCR form...");
            progressDialog.show();
        }
    }

    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Decides whether pending data still needs syncing before the screen is allowed to
            // close.
            connected = AppUtils.hasPendingSyncData(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean online = AppUtils.isNetworkAvailable(getApplicationContext());
            // With pending data and a network connection, sync progress is shown instead of
            // leaving. Otherwise the normal back behaviour runs.
            if (connected && online) {
                launchSyncProgress(true);
            } else {
                superOnBackPressed();
            }
        }
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are swallowed, including a null messageSnackbar if a broadcast arrives
            // before the snackbar has been created.
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!messageSnackbar.o()) {
                        showSyncStatusSnackbar(false);
                    }
                    // The existing snackbar text is kept when the message is empty.
                    if (!TextUtils.isEmpty(msg)) {
                        messageSnackbar.setText("" + msg);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    // Loads the sign-in/sign-out settings and opens the location capture screen
    private class LocationCheckTask extends AsyncTask<Void, Void, Void> {
        Long signOutFormId;
        Long signInFormId;
        String signOutFormSpecId;
        String signInFormSpecId;
        int formOnSignInSignOut;
        String reqLocAccuracy;
        boolean isLocationCheckMandatory;
        Employee workLocation;
        int startWorkReasonRequired;
        int signInOutMode;
        boolean useAvailableLocations;
        int trackingType;
        int proximityRadius;

        public LocationCheckTask() {
        }

        /**
         * Preference and database reads run off the main thread; every field set here is read in
         * onPostExecute, which runs after this returns.
         */
        @Override
        protected Void doInBackground(Void... params) {
            trackingType = preferences.getInt("empTrackTypeId", 2);
            reqLocAccuracy = preferences.getString("locServSignInOut", "1");
            isLocationCheckMandatory = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
            startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
            // The same "locServSignInOut" key is read above as a String and here as an int; both
            // default to 1.
            signInOutMode = preferences.getInt("locServSignInOut", Integer.parseInt("1"));
            proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
            workLocation = employeeRepo.getEmployee(preferences.getLong("employeeId", 0L));
            signOutFormSpecId = preferences.getString("signOutFormSpecUniqueId", "");
            signOutFormId = appDataHelper.getIdByUniqueId(signOutFormSpecId);
            signInFormSpecId = preferences.getString("signInFormSpecUniqueId", "");
            signInFormId = appDataHelper.getIdByUniqueId(signInFormSpecId);
            formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
            useAvailableLocations = AppUtils.useAvailableLocations(preferences);
            return null;
        }

        /**
         * Runs on the main thread, so it can show toasts, reset the switch and start the activity.
         * hasCheckedIn is read from the activity as it is at this point, not as captured at task
         * start.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ArrayList<LatLng> locationsList = new ArrayList<>();
            Intent intent;
            // Territory ids are looked up even when the proximity check is off; the list they feed
            // is only filled inside the mandatory-check branch.
            List<Integer> territoryIds = gpsStore.getTerritoryIds(preferences.getEmployeeId());
            if (isLocationCheckMandatory) {
                // Sign-in is blocked only when there is no employee coordinate and getTerritoryIds
                // returned null; an empty non-null list lets it through. Signing out is never
                // blocked here.
                if (workLocation == null || workLocation.getLatitude() == null || workLocation.getLongitude() == null) {
                    if (territoryIds == null) {
                        if (!hasCheckedIn) {
                            Toast.makeText(HomeActivity.this.context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                            // Puts the switch back to its pre-tap state and re-enables it, since
                            // no capture screen will be opened.
                            signInSwitch.setChecked(hasCheckedIn);
                            signInSwitch.setEnabled(true);
                            return;
                        }
                    }
                }
                Double latitude = workLocation != null ? workLocation.getLatitude() : null;
                Double longitude = workLocation != null ? workLocation.getLongitude() : null;
                // A coordinate that is exactly 0 on either axis is treated as unset and skipped,
                // so a work location on the equator or prime meridian is never offered as a
                // target.
                if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
                    LatLng location = new LatLng(latitude, longitude);
                    locationsList.add(location);
                }
                if (territoryIds != null && territoryIds.size() > 0 && !hasCheckedIn) {
                    for (int i = 0; i < territoryIds.size(); i++) {
                        latitude = formHelper.getLatitude(territoryIds.get(i));
                        longitude = formHelper.getLongitude(territoryIds.get(i));
                        // Unlike the employee coordinate, a territory is kept when either axis is
                        // non-zero; only a 0,0 pair is dropped. Territories are added only for
                        // sign-in, never for sign-out.
                        if (latitude != 0 || longitude != 0) {
                            LatLng location = new LatLng(latitude, longitude);
                            locationsList.add(location);
                        }
                    }
                }

            }
            Bundle bundle;
            intent = LocationCaptureActivity.createIntent(getApplicationContext());
            bundle = new Bundle();
            bundle.putInt("trackingType", trackingType);
            bundle.putString("key_reqLocAccuracy", reqLocAccuracy);
            bundle.putBoolean("useAvailableLocations", useAvailableLocations);
            bundle.putBoolean("isLocationCheckMandatory", isLocationCheckMandatory);
            bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (hasCheckedIn ? "sign out" : "sign in"));

            bundle.putBoolean("signInOrSignOut", hasCheckedIn);
            if (signInOutMode != 1) {
                if (hasCheckedIn) {
                    // For sign-out in modes other than 1, the dialog is shown only when forms are
                    // enabled and the sign-out form spec resolved to an id.
                    if (formOnSignInSignOut == 0 || signOutFormId == null) {
                        bundle.putBoolean("showDialog", false);
                    } else {
                        bundle.putBoolean("showDialog", true);
                    }
                } else {
                    // When starting work with no sign-in form and no reason required, "showDialog"
                    // is left unset rather than set to false, so the capture screen sees its own
                    // default.
                    if ((formOnSignInSignOut != 0 && signInFormId != null) || (startWorkReasonRequired != 0)) {
                        bundle.putBoolean("showDialog", true);
                    }
                }
            } else {
                // In mode 1 the dialog is always requested, whatever the form and reason settings.
                bundle.putBoolean("showDialog", signInOutMode == 1 ? true : false);
            }
            // Selfie capture applies only when starting work; sign-out with a sign-out form or
            // with available locations forces it off.
            if (formOnSignInSignOut != 0 && signOutFormId != null && hasCheckedIn) {
                bundle.putBoolean("captureSelfie", false);
            } else if (hasCheckedIn && AppUtils.useAvailableLocations(preferences)) {
                bundle.putBoolean("captureSelfie", false);
            } else {
                bundle.putBoolean("captureSelfie", captureSelfieAtStart);
            }
            bundle.putSerializable("LAT_LNG", locationsList);
            bundle.putBoolean("checkOutInCheckInLocation", false);
            bundle.putBoolean("forceCheckIn", false);

            bundle.putInt("proximityRadius", proximityRadius);
            // currentAction is 2 for sign-out and 1 for sign-in, derived from the same
            // hasCheckedIn flag sent as "signInOrSignOut".
            bundle.putInt("currentAction", hasCheckedIn ? 2 : 1);
            intent.putExtras(bundle);
            // The result arrives in onActivityResult with request code 123.
            startActivityForResult(intent, 123);
        }

    }

}
