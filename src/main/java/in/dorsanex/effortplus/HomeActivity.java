package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeSignInTerritoryStore;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.HolidayDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import java.util.Date;
import android.view.Gravity;
import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;
import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.caverock.androidsvg.SVGImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.FavouriteMappingsDto;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import java.util.Map;
import android.os.Environment;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.LocationListener;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.io.File;
import android.content.res.Configuration;
import android.text.Html;
import android.view.MotionEvent;
import android.view.Window;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import android.content.IntentFilter;
import android.view.Menu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.model.Employee;
import mqtt.MqttStartTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;
import java.util.Calendar;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TableLayout;
import in.dorsanex.effortplus.model.EntitySpec;
import java.util.Iterator;
import in.dorsanex.common.TipManager;

/**
 * Home screen controller. Most flows here are chains of activities started for a result. A request
 * code chooses the next step in onActivityResult, and state such as capturedLocation and
 * capturedCells is kept in fields between steps.
 */
@SuppressWarnings("deprecation")
@SuppressLint("CommitPrefEdits")
public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable,
        Refreshable2, CompoundButton.OnCheckedChangeListener, ActionListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, WorkSyncListener, ResultCallback, LocationCallbacks,
        ResultListener {

    /**
     * Receives local broadcasts on the "in.dorsanex.effortplus.SYNC_PROCESS" action, registered in
     * onResume, and copies their "msg" text onto the sync status snackbar.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception is swallowed, for example a broadcast that arrives before
            // showSyncStatusSnackbar has ever built messageSnackbar, so a progress message can
            // never stop the activity.
            try {
                // Broadcasts without a "msg" extra are ignored entirely.
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    // When the snackbar is not on screen it is rebuilt with forced set to FALSE,
                    // which always creates a new one; whether that new one is actually shown still
                    // depends on AppUtils.shouldShowSyncSnackbar.
                    if (!HomeActivity.this.messageSnackbar.isShown()) {
                        HomeActivity.this.showSyncStatusSnackbar(Boolean.FALSE);
                    }
                    // An empty or null message keeps the current text, which starts as "Sync
                    // status " when the snackbar is created.
                    if (!TextUtils.isEmpty(msg)) {
                        HomeActivity.this.messageSnackbar.setText("" + msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the local broadcasts registered in onResume: a refresh rebuilds the home grid, a
     * non-empty "test" message also rebuilds it, and a cancelled location request resets the
     * start/stop switch.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only delivers actions it lists, so getAction is not null here; the "time"
            // and "connected" actions reach this method but match none of the three checks.
            if (intent.getAction().equalsIgnoreCase(REFRESH_ACTION)) {
                // HideLayoutTask recomputes every count and permission and redraws the grid,
                // banners and switch state.
                new HideLayoutTask().execute(new Void[0]);
            }
            // A "test" broadcast needs a non-empty "message" extra before it causes a refresh.
            if (intent.getAction().equalsIgnoreCase("test")) {
                String message = intent.getStringExtra("message");
                if (TextUtils.isEmpty(message)) {
                    // Returning here also skips the actionLocationCancel check below, which cannot
                    // match a "test" action anyway.
                    return;
                }
                new HideLayoutTask().execute(new Void[0]);
            }
            // onActivityResult sends this action when the location-settings resolution for request
            // 456 does not return RESULT_OK.
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                // SignInStatusTask puts the switch and its label back to the stored "working"
                // state and re-enables the switch.
                new SignInStatusTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Runs when back is pressed and "showAppExitSyncDialog" is on, deciding whether leaving the
     * app first needs a sync pass.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Despite its name, this holds the result of AppUtils.isSyncPending, that is whether items
         * are still waiting for sync.
         */
        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reading the pending state can touch storage, so it runs off the main thread.
            this.connected = AppUtils.isSyncPending(HomeActivity.this.context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Network state is read on the main thread after the background step, so it reflects
            // the moment the decision is made.
            boolean networkAvailable = AppUtils.isNetworkConnected(HomeActivity.this.getApplicationContext());
            // Pending items with a network send the user to SyncProgressActivity with fromAppExit
            // true; its result (request 1111) then calls superOnBackPressed. With nothing pending,
            // or no network, back is handled at once.
            if (this.connected && networkAvailable) {
                HomeActivity.this.launchSyncProgress(Boolean.TRUE);
            } else {
                // Calls the base back handling directly, because calling onBackPressed here would
                // start this task again.
                HomeActivity.this.superOnBackPressed();
            }
        }
    }
    /**
     * Action name added to the receiver filter in onResume; a local broadcast carrying it makes
     * ActionReceiver rebuild the home grid.
     */
    public static String REFRESH_ACTION = "refresh";
	/** Refresh home background action. */
	public static String refreshHomeAction = "refreshHome";
    /**
     * Read by onLocationReady and onConnected: when true at connect time, onConnected runs a
     * location-settings check instead of requesting updates, and then clears it back to false.
     */
    public static boolean isLocationEnabled;
    /**
     * Shared by all instances because it is static. onCreate replaces it with a newly built client
     * each time, connectGoogleApiClient builds one only when it is null, and onDestroy unregisters
     * this activity's callbacks from it.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * Built once in the static block below and reused for both the settings check and the fused
     * location updates.
     */
    private static final LocationRequest locationRequest;
    private NamedLocationStore namedLocationStore;
    private String agendaName;
    private ImageView bannerImage;
    /**
     * CustomerRepository used here for the checked-in customer: name lookup, lock check and the
     * nearby-customer count.
     */
    CustomerRepository appSettings;
    private String agendaPlural;
    /**
     * Not read in the shown code; the sign-in territory ids come from employeeSignInTerritoryStore
     * instead.
     */
    private EmployeeSignInTerritoryStore territoryStore;
    /**
     * Source of the unread chat count shown on the chat icon badge.
     */
    MqttMessagesDao mqttMessagesDao;
    /**
     * Used for the deep-link check on route plans (type "3") and for the count of routes not yet
     * cached, shown on the route plan badge.
     */
    private AssignedRouteStore assignedRouteStore;
    private InvitationDao invitationDao;
    /**
     * WorksDao supplies work counts for badges and banners and maps a work id to its spec id for
     * deep links.
     */
    WorksDao worksDao;
    /**
     * Consulted before adding or viewing a form to find daily submission dependencies.
     */
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private TerritoryDao territoryDao;
    /**
     * JobsDao used to check that a deep-linked job exists and to count the incomplete jobs shown
     * on the job badge.
     */
    JobsDao employeeStore;
    /**
     * Used to check for a leave today before sign-in and to count leaves from others waiting for
     * approval.
     */
    private LeaveStore leaveStore;
    /**
     * WorkSpecRepository used for work spec names, descriptions, default list filters and the
     * active spec behind each work icon.
     */
    private WorkSpecRepository employeeStore2;
    /**
     * Quick links for the current app id are read from here each time the grid is rebuilt.
     */
    private QuickLinkDao quickLinkDao;
    /**
     * Gives today's reminder count for the reminder icon badge.
     */
    private AnniversaryRepository anniversaryRepository;
	in.dorsanex.effortplus.dao.LocationsDao locationsDao;
    /**
     * EmployeeDao used for the manager check, employee names, the company id and the employee's
     * work location.
     */
    EmployeeDao employeeRepo;
    /**
     * Stores the start/stop work records; the id of the open record is kept in the
     * "startWorkForId" setting.
     */
    private StartWorkStopWorkDao startWorkStopWorkDao;
    private HolidayDao holidayDao;
    /**
     * DayPlannerDao used only to check that a deep-linked day plan (type "4") exists locally.
     */
    private DayPlannerDao jobStore;
    /**
     * The check-in dialog built by showCheckInDialog; kept as a field so its buttons can dismiss
     * it.
     */
    private AlertDialog alertDialog;
    /**
     * Answers whether a form submission config is active for the current employee, which gates
     * adding and viewing restricted forms.
     */
    private FormSubmissionStatusDao formSubmissionStatusDao;
    /**
     * Entries of the FAB add dialog, built in showAddDialog; the dialog click index selects from
     * this same array.
     */
    private Object[] extras;
    /**
     * Tells whether a custom entity spec exists and is visible before its icon is drawn.
     */
    private CustomEntitySpecStore customEntitySpecStore;
    /**
     * Counts unread and non-deleted messages for the messages icon and its badge.
     */
    private MessageDao messageDao;
    /**
     * Callback passed to AppUtils helpers; onCreate sets it to this activity so their results come
     * back through onActionSelected.
     */
    private ActionListener actionListener;
    private Button syncPendingItemsButton;
    /**
     * Holds favourite (shortcut) mappings written by saveDefaultActionWithMeta and removed by
     * saveDefaultAction.
     */
    private FavouriteMappingDao favouriteMappingDao;
    private Button draftItemsButton;
	/** Reference to preference store. */
	private SettingsStore preferences;
    private Button pendingWorkInvitationsButton;
    /**
     * Holds the unique-instance and dependency rules that decide whether a restricted form may be
     * opened.
     */
    private FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao;
    private Button pendingFormApprovalsButton;
    /**
     * Looks up sign-in modules 4 and 5 for the current app; their presence relaxes the sign-in
     * requirement and they list exclusions for forms and works.
     */
    private SignInModuleDao signInModuleDao;
    private Button pendingLeaveApprovalsButton;
    /**
     * Drawer fragment that gets the menu item first in onOptionsItemSelected and follows
     * configuration changes.
     */
    private DrawerFragment drawerFragment;
    private Button pendingJobInvitationsButton;
    /**
     * Hidden at start in onCreate; when present it is refreshed on resume, on reload and after
     * each work state change.
     */
    private StatusFragment statusFragment;
    private Button nearByCustomersButton;
    /**
     * Dialog of default-action buttons built by showActionDialog; createOverflowButton dismisses
     * it before acting.
     */
    private AlertDialog actionDialog;
    private Button syncPendingTracksButton;
    /**
     * Label fields such as this are filled from the "label_*" settings in HideLayoutTask and used
     * to build menu and banner texts.
     */
    private String formName;
    private View pendingWorkInvitationsLine;
    private String formPlural;
    private View draftFormItemsLine;
    private String jobName;
    private View nearByCustomersLine;
    private String jobPlural;
    private View pendingJobInvitationsLine;
    private String workName;
    private View syncPendingItemsLine;
    private String customerName;
    /**
     * From "label_customer_visibility"; the customers icon is drawn only when this is true.
     */
    private boolean customerVisible;
    private String customerPlural;
    /**
     * From "captureImageAtStartWork", read at each tap on the work button; when true the start
     * path saves the selfie media with the start record.
     */
    private boolean captureSelfieAtStart;
    private String knowledgeBaseSingular;
    /**
     * From "showNearby"; when true the nearby works and customers banner may show.
     */
    private boolean locationEnabled;
    private String knowledgeBasePlural;
    /**
     * Latest fix from the fused location updates; used to tag tracking when work starts with a
     * selfie.
     */
    Location lastLocation;
    private String calendarPlural;
    /**
     * The "working" flag as read at the start of the current start/stop flow; true means this flow
     * is a sign-out.
     */
    boolean hasCheckedIn;
    private String appTitle;
    private Toolbar toolbar;
    /**
     * Maps home icon item ids to the label drawn for that icon, filled while building the grid;
     * leave and settings screens read their titles from it.
     */
    private HashMap<Integer, String> leaveLabels;
    /**
     * Shown by SyncMenuTask in place of the sync menu item while a sync is running.
     */
    private ProgressBar progressSpinner;
    /**
     * Callback handed to check-in and check-out helpers; onCreate sets it to this activity.
     */
    private in.dorsanex.effortplus.interfaces.WorkSyncListener locationCallback;
    /**
     * FormRepository used to find the latest form saved for a sign-in or sign-out form spec, and
     * to count drafts and workflow forms.
     */
    private FormRepository customerStore;
    /**
     * Location returned by LocationCaptureActivity for request 123, kept so the later form steps
     * (requests 1 and 2) can save it with the work record.
     */
    LocationRecord capturedLocation;
    /**
     * Start/stop work switch. Its listener is removed before any change made in code, so
     * setChecked does not call onCheckedChanged and restart the flow.
     */
    private  SwitchCompat signInSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    /**
     * Indefinite sync status snackbar. showSyncStatusSnackbar replaces it and MessageReceiver
     * updates its text.
     */
    private  Snackbar messageSnackbar;
    WorkSpecPermissionDao workSpecPermissionDao;
    /**
     * Text view inside the current snackbar; its colour is set each time the snackbar is rebuilt.
     */
    private TextView snackbarText;
    private String lastUserKey;
    private  LinearLayout hugeSyncLayout;
    private String displayName;
    private LinearLayout formApprovalsLayout;
    private boolean hasSignOutForm;
    private LinearLayout pendingTracksLayout;
    /**
     * From "formOnSignInSignOut"; a value of 1 means a sign-in or sign-out form must be filled
     * before the work record is saved.
     */
    private int formMode;
    private LinearLayout progressContainer;
    /**
     * Unique id of the form spec configured for sign-in; loadSignInSettings resolves it to
     * signInFormId, which is null when no local spec matches.
     */
    private String signInFormSpecUniqueId;
    private LinearLayout actionableWorksLayout;
    /**
     * Local id of the sign-out form spec, resolved by loadSignOutSettings; the form step is
     * skipped when it is null.
     */
    private Long signOutFormId;
    private LinearLayout footerContainer;
    /**
     * From "signInActivitiyVisibility"; together with formMode 1 it sends sign-in through the
     * sign-in form.
     */
    private boolean hasInSignForm;
    /**
     * From "startStopWork"; the start/stop layout is shown only when this and the start/stop label
     * visibility are both true.
     */
    private boolean startStopEnabled;
    private String pendingTitle;
    /**
     * Set to this activity in onCreate and used wherever a Context is needed, including in the
     * inner tasks.
     */
    Context context;
    private boolean startWork;
    /**
     * Id from customerStore.getLatestFormId(signInFormId), passed as the form id to startWork or
     * recordStartWork after the sign-in form returns.
     */
    private Long signInCustomerRef;
    /**
     * From "dailyPlanType"; 2 opens MonthPlanner, any other value opens the day plan calendar.
     */
    private int activeTab;
    private TextView statusLabel;
    /**
     * Id of the latest saved sign-out form, passed to stopWork after request 2 returns.
     */
    private Long signOutCustomerRef;
    /**
     * FormSpecDao used to turn form spec ids into unique ids and back, and to count and look up
     * form specs.
     */
    FormSpecDao appDataHelper;
    private TextView signedInText;
    private Long signInFormId;
    /**
     * EntitySpecDao used for entity list icons; HideLayoutTask fetches the instance again before
     * each lookup.
     */
    EntitySpecDao dataCache;
    private ImageView appLogo;
    private TextView syncTimeText;
	/**
	 * HomeScreenIconDao giving the configured icons, the current app id and the visibility of
	 * single icons.
	 */
	private in.dorsanex.effortplus.dao.HomeScreenIconDao attendanceStore;
    private LinearLayout containerLayout;
    /**
     * Gives the visible form spec ids of a form group; a group with none gets no icon.
     */
    FormsGroupingDao2 formStore;
    private RelativeLayout mainLayout;
    /**
     * Current row while the grid is filled; a new row is created every numberOfRows icons.
     */
    TableRow tableRow = null;
    /**
     * Icons loaded by HideLayoutTask. showAddDialog also reads this list, so it stays empty until
     * the first HideLayoutTask finishes.
     */
    List<HomeScreenIconDto> actionItems = new ArrayList<HomeScreenIconDto>();
    /**
     * Quick links for the current app, loaded by HideLayoutTask and drawn after the icons.
     */
    List<QuickLinksConfiguration2> items = new ArrayList<>();
    /**
     * Registered in onResume and removed in onPause.
     */
    private ActionReceiver refreshReceiver = new ActionReceiver();
    private MessageReceiver refreshReceiver2 = new MessageReceiver();
    /**
     * Neighbouring cell records returned with the captured location; each is saved with the id of
     * the location it belongs to.
     */
    List<NeighboringCellInfoDto> capturedCells = new ArrayList<NeighboringCellInfoDto>();
    /**
     * Selfie media path and id from the capture result. A mediaId of 0 means no media, and
     * hasMedia records that a selfie was captured.
     */
    String mediaPath = null;
    Long mediaId = 0L;
    boolean hasMedia = false;
	in.dorsanex.effortplus.dao.CustomerRepository customerRepository;
	in.dorsanex.effortplus.dao.JobsDao jobsDao;
	in.dorsanex.effortplus.dao.DayPlannerDao dayPlannerDao;
	in.dorsanex.effortplus.dao.EntitySpecDao entitySpecDao;
	in.dorsanex.effortplus.dao.FormRepository formRepository;
	WorkSpecRepository workSpecRepository;
	private in.dorsanex.effortplus.dao.FormSpecDao formSpecDao;
    /**
     * Receives the "performStartWorkUpdate" and "cancel" results from AppUtils.runAction and
     * sendStartWork; onCreate sets it to this activity.
     */
    private in.dorsanex.effortplus.interfaces.ActionListener itemListener;
    /**
     * Switch labels for the not-working and working states. onCreate loads them from string
     * resources, and the label of icon 32 may replace them in HideLayoutTask.
     */
    private String notWorkingLabel;
    private String stopLabel;
    /**
     * TerritoryDao used for territory coordinates during the sign-in proximity check.
     */
    private TerritoryDao formHelper;
    private String signOutFormSpecUniqueId;
    /**
     * Gives the territory ids assigned to the employee for the sign-in proximity check.
     */
    private EmployeeSignInTerritoryStore employeeSignInTerritoryStore;
    /**
     * InvitationDao whose count is the number of pending job invitations.
     */
    private InvitationDao helpStore;
    private TextView hugeSyncText;
    /**
     * Extra key under which screens opened from the home icons receive their title.
     */
    private static final String TITLE = "title";
    private boolean isHomeFragment;
    private String namedLocationPlural;
    /**
     * From "label_startstop_visibility", read in HideLayoutTask; the start/stop layout needs it
     * true.
     */
    private boolean startStopVisible;
    WorkSpecRepository workSpecStore;
    WorkSpecRepository employeeStore3;
    /**
     * Not assigned in the shown code; attendanceStore holds the HomeScreenIconDao instance
     * instead.
     */
    private HomeScreenIconDao homeScreenIconDao;

    static {
        // Settings for both the settings check and the fused updates: a 10-second interval, a 16
        // ms fastest interval, and priority 100, which is LocationRequest.PRIORITY_HIGH_ACCURACY.
        LocationRequest request = LocationRequest.create();
        request.setInterval(10000L);
        request.setFastestInterval(16L);
        request.setPriority(100);
        locationRequest = request;
    }

    /**
     * The app does not run on this device: it is rooted while the root check applies (the
     * "allowRootedDevices" setting, or a forced or device-specific check), as SplashActivity
     * checks at the start. A notification opens HomeActivity without passing there.
     */
    private boolean isDeviceBlocked() {
        // Any one of the three sources turns the root check on; the device is blocked only when
        // the check is on and AppUtils.isDeviceRooted also returns true.
        boolean checkRootedDevices = preferences.getBoolean("allowRootedDevices", false)
                || AppUtils.isRootCheckForced() || AppUtils.isRootCheckRequiredForDevice();
        return checkRootedDevices && AppUtils.isDeviceRooted(this);
    }

    /**
     * Turns the "backgroundnotificationnavigation" extra of the launching intent into an intent
     * for the matching screen. onCreate calls it only when "launchedFromNotification" is present
     * and the device is not blocked.
     */
    private void openNotificationTarget() {
        Intent intent = getIntent();
        if (intent.hasExtra("backgroundnotificationnavigation")) {
            String backGroundNotificationNavigation = intent.getStringExtra("backgroundnotificationnavigation");
            Intent notificationIntent = null;
            // Names are compared without case; an unknown name leaves notificationIntent null and
            // nothing opens.
            if (backGroundNotificationNavigation.equalsIgnoreCase("workflowstatusnotification")) {
                notificationIntent = AdvancedFormsActivity.newIntentFromHome(context, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("articlesnotification")) {
                notificationIntent = new Intent(context, ArticlesActivity.class);
                notificationIntent.setAction("ARTICLES");
                // A data value built from the current time gives each articles launch a different
                // data field.
                notificationIntent.setData(Uri.parse(System.currentTimeMillis() + ""));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("backgroundnotificationnavigation", "articlesnotification");
                notificationIntent.putExtra("launchedFromNotification", true);
                // setFlags replaces all flags, so this second call sets the same single flag
                // again.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("workInvitationNotification") || backGroundNotificationNavigation.equalsIgnoreCase("worknotification")) {
                notificationIntent = new Intent(context, AgendaActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("jobsnotification")) {
                notificationIntent = new Intent(context, JobsActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("messagenotification")) {
                notificationIntent = new Intent(context, MessageActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("customercheckinnotification")) {
                notificationIntent = new Intent(context, CustomersActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("dayplannotification")) {
                notificationIntent = new Intent(HomeActivity.this, DayPlansCalendarActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("routeplannotification")) {
                notificationIntent = new Intent(HomeActivity.this, RoutePlansActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("jobnotification")) {
                // Job and chat notifications need an "_id" extra; without it only a toast appears
                // and nothing is launched.
                if (intent.hasExtra("_id")) {
                    notificationIntent = new Intent(context, JobActivity.class);
                    notificationIntent.putExtra("launchedFromNotification", true);
                    notificationIntent.putExtra("_id", intent.getLongExtra("_id", 0L));
                } else {
                    Toast.makeText(context, "Job id is not available", Toast.LENGTH_LONG).show();
                }
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("startWorkNotification")) {
                // A start-work notification starts the sign-in flow only while not working; both
                // paths return before the launch code below.
                boolean isWorkOn = preferences.getBoolean("working", false);
                if (!isWorkOn) {
                    onWorkButtonClick(null);
                    return;
                }
                return;
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("customerCheckOutNotification")) {
                // Customer check-out runs only when location is on, the check-out is valid and the
                // customer exists locally; every branch returns, so no screen is launched from
                // here.
                Long customerId = preferences.getLongOr("checkInCustomer", 0L);
                if (AppUtils.isLocationOn(context)) {
                    boolean isCheckout = AppUtils.isCustomerCheckOutValid(customerId, context, null, null);
                    if (isCheckout) {
                        Customer customer = appSettings.getCustomerById(customerId);
                        if (customer != null) {
                            // 4200 is the request code that onActivityResult answers by passing
                            // the captured location to AppUtils.startLocationCheck.
                            AppUtils.showCheckOutDialog(this, locationCallback, getString(R.string.check_out_dialog) + " " + customer.getName(), customerId, null, 4200);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("chatnotification")) {
                if (intent.hasExtra("_id")) {
                    notificationIntent = new Intent(context, EmployeeChatActivity.class);
                    notificationIntent.putExtra("_id", intent.getLongExtra("_id", 0L));
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.putExtra("launchedFromNotification", true);
                    // The launching intent's action, when present, is copied onto the chat intent.
                    String data = getIntent().getAction();
                    if (!TextUtils.isEmpty(data)) {
                        notificationIntent.setAction(data);
                    }
                } else {
                    Toast.makeText(context, "chat id is not available", Toast.LENGTH_LONG).show();
                }
            }
            if (notificationIntent != null) {
                // When "efforttaskrunning" is true the home screen finishes itself first, so only
                // the target screen stays on the stack.
                if (intent.hasExtra("efforttaskrunning") && intent.getBooleanExtra("efforttaskrunning", false)) {
                    finish();
                }
                // Launching goes through the work check, so with "startWorkMandatoryForActivities"
                // on and the user not working, only a toast appears.
                startActivityIfWorking(notificationIntent);
            }
        }
    }

    /**
     * Opens the record named by a deep link: type "1" a job, "2" a work, "3" a route plan and "4"
     * a day plan. Each needs a non-zero id and a local record. For example, type "2" with id 57
     * opens WorkActivity read-only only if worksDao maps 57 to a spec id above 0.
     */
    private void openEntityByType(String messageType, long entityId) {
        Intent entityIntent = null;
        if (messageType.equalsIgnoreCase("1")) {
            if (entityId != 0 && employeeStore.getJob(entityId) != null) {
                entityIntent = new Intent(context, JobActivity.class);
                entityIntent.putExtra("launchedFromNotification", true);
                entityIntent.putExtra("_id", entityId);
            }
        } else if (messageType.equalsIgnoreCase("2")) {
            if (entityId != 0) {
                // A work deep link needs its spec id; a null or non-positive spec id opens
                // nothing.
                Long workSpecId = worksDao.getWorkSpecIdFor(entityId);
                if (workSpecId != null && workSpecId.longValue() > 0) {
                    entityIntent = new Intent(context, WorkActivity.class);
                    // editMode false opens the work for viewing; openAddWork passes true with _id
                    // 0 to create one.
                    entityIntent.putExtra("editMode", false);
                    entityIntent.putExtra("workSpecId", workSpecId);
                    entityIntent.putExtra("_id", entityId);
                }
            }
        } else if (messageType.equalsIgnoreCase("3")) {
            if (entityId != 0 && assignedRouteStore.existsByLocalId(entityId)) {
                entityIntent = new Intent(HomeActivity.this, RoutePlanDetailActivity.class);
                entityIntent.putExtra("_id", entityId);
            }
        } else if (messageType.equalsIgnoreCase("4") && entityId != 0 && jobStore.existsLocally(entityId)) {
            entityIntent = new Intent(context, DayPlanActivity.class);
            entityIntent.putExtra("_id", entityId);
        }
        // A link whose type is unknown or whose record is missing leaves entityIntent null, so
        // nothing happens.
        if (entityIntent != null) {
            // Same rule as for notifications: with "efforttaskrunning" true the home screen
            // finishes before the target opens.
            if (getIntent().hasExtra("efforttaskrunning") && getIntent().getBooleanExtra("efforttaskrunning", false)) {
                finish();
            }
            startActivityIfWorking(entityIntent);
        }
    }

    /**
     * Opens the screen named by the "navigationScreen" extra. productCode 1 limits the choice to
     * the home screen, the dashboard and customers, and any value with no match falls back to
     * Agenda. For example, "Forms" with productCode 1 matches nothing and falls back to
     * HomeActivity, while "Forms" with productCode 0 opens the forms list.
     */
    private void openDefaultScreen(String onLoginScreen) {
        try {
            // Defaults to 0 when never stored, so the productCode 1 limits apply only when the
            // value is set.
            int productCode = preferences.getInt("productCode", 0);
            Intent onLoginLaunch = null;
            // A null name builds a HomeActivity intent, and because null is not "Home" that intent
            // is started below.
            if (onLoginScreen == null) {
                onLoginLaunch = new Intent(context, HomeActivity.class);
            } else if (!TextUtils.isEmpty(onLoginScreen) && !"Agenda".equals(onLoginScreen) || productCode == 1) {
                if ("Home".equals(onLoginScreen)) {
                    onLoginLaunch = new Intent(context, HomeActivity.class);
                } else if ("DashBoard".equalsIgnoreCase(onLoginScreen)) {
                    onLoginLaunch = new Intent(context, MyEffortActivity.class);
                    // A missing or non-numeric employeeId opens the dashboard without the manager
                    // action.
                    try {
                        // The dashboard opens in its online manager mode only when the stored
                        // employee id belongs to a manager.
                        if (employeeRepo.isManager(Long.parseLong(preferences.getString("employeeId")))) {
                            onLoginLaunch.setAction("action_online_dashboard");
                        }
                    } catch (NumberFormatException e) {
                    }
                    onLoginLaunch.putExtra("title", "Dashboard");
                } else if (!"Jobs".equals(onLoginScreen) || productCode == 1) {
                    if ("Customers".equals(onLoginScreen)) {
                        onLoginLaunch = new Intent(context, CustomersActivity.class);
                    } else if ("Forms".equals(onLoginScreen) && productCode != 1) {
                        onLoginLaunch = AdvancedFormsActivity.newIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L);
                    } else if ("Messages".equals(onLoginScreen) && productCode != 1) {
                        onLoginLaunch = new Intent(context, MessagesActivity.class);
                    } else if ("Knowledge Base".equals(onLoginScreen) && productCode != 1) {
                        onLoginLaunch = new Intent(context, ArticlesActivity.class);
                    } else if ("Named Locations".equals(onLoginScreen) && productCode != 1) {
                        onLoginLaunch = new Intent(context, LocationsActivity.class);
                    }
                }
            } else {
                onLoginLaunch = new Intent(context, AgendaActivity.class);
            }
            // No match: productCode 1 falls back to the home screen, any other product shows a
            // toast naming the bad value and opens Agenda.
            if (onLoginLaunch == null) {
                if (productCode == 1) {
                    onLoginLaunch = new Intent(context, HomeActivity.class);
                } else {
                    Toast.makeText(context, "Default app screen setting '" + onLoginScreen + "' is invalid. Launching agenda screen.", Toast.LENGTH_LONG).show();
                    onLoginLaunch = new Intent(context, AgendaActivity.class);
                }
            }
            // "Home" is not started again because this activity already is the home screen.
            if (!"Home".equals(onLoginScreen)) {
                onLoginLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(onLoginLaunch);
            }
            // The quick tour opens once; the flag is stored as the string "true" right after it is
            // launched.
            if (!preferences.getBoolean("quick_tour_done", false)) {
                startActivity(new Intent(context, QuickTourActivity.class));
                preferences.setSetting("quick_tour_done", "true");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the shared client only when none exists, then connects it unless it is already
     * connected or connecting; onPause disconnects it again.
     */
    private void connectGoogleApiClient() {
        if (googleApiClient == null) {
            com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(com.google.android.gms.location.LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();
        }
        // The local copy keeps the null and connection checks on the same object.
        com.google.android.gms.common.api.GoogleApiClient client = googleApiClient;
        if (client != null && !client.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Shows a dialog of buttons from which the user picks the default action for a home item.
     * Pressing a button stores the choice under the section's preference key and runs it at once.
     * For "work_specs_action" and "form_action", code is the spec id used in both the key and the
     * launch.
     */
    private void showActionDialog(String section, long code) {
        int productCode = preferences.getInt("productCode", 0);
        // -1 and -2 are the framework values of MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        LinearLayout.LayoutParams vertParam = new LinearLayout.LayoutParams(-1, -2);
        vertParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        vertParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        vertParam.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        vertParam.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        actionDialog = new AlertDialog.Builder(HomeActivity.this).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(HomeActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        scrollView.setPadding(getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding));
        LinearLayout itemsLayout = (LinearLayout) scrollView.findViewById(R.id.parent);
        TextView cancelBtn = (TextView) scrollView.findViewById(R.id.cancelButton);
        applyThemeTextColor(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });
        TextView title = new TextView(HomeActivity.this);
        title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText("Select default action for this item ");
        itemsLayout.addView(title, params);
        // Sections are compared with ==, which checks references; the callers in this class pass
        // the same string literals, and Java interns literals, so they match.
        if (section == "job_action" && code == 12) {
            // The add choice is left out when "addJob" is off, for productCode 1, or when
            // AppUtils.isAddRestricted is true; the view choice is always offered.
            if (preferences.getBoolean("addJob", true) && productCode != 1 && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_job, "Add " + jobName.toLowerCase(), 0L, "job_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_job, "View " + jobPlural.toLowerCase(), 0L, "job_action"), vertParam);
        } else if (section == "leave_action" && code == 24) {
            if (preferences.getBoolean("addLeave", true) && productCode != 1 && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_leave, "Apply for leave", 0L, "leave_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_leave, "View Leaves", 0L, "leave_action"), vertParam);
        } else if (section == "customer_action" && code == 2) {
            // Unlike jobs and leaves, adding customers is not limited by productCode.
            if (preferences.getBoolean("addCustomer", true) && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_customer, "Add " + customerName.toLowerCase(), 0L, "customer_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_customer, "View " + customerPlural.toLowerCase(), 0L, "customer_action"), vertParam);
        } else if (section == "work_specs_action") {
            if (preferences.getBoolean("addJob", true) && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_work, "Add " + workName, code, "work_specs_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_work, "View " + workName, code, "work_specs_action"), vertParam);
        } else if (section == "form_action") {
            // The form spec must exist locally and not be withdrawn before "Add" is offered.
            FormSpec formSpec = appDataHelper.getFormSpecById(code);
            if (preferences.getBoolean("addForm", true) && productCode != 1 && formSpec != null && !formSpec.getWithdrawn() && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_form, "Add " + formName.toLowerCase(), code, "form_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_form, "View " + formPlural.toLowerCase(), code, "form_action"), vertParam);
        }
        // The cancel button and the action buttons are the only ways to close the dialog, since
        // touches outside it do not cancel it.
        actionDialog.setView(scrollView);
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.show();
    }

    /**
     * Replaces the sync status snackbar. When forced is true and "showSyncStatusDialog" is on, no
     * snackbar is built, because launchSyncProgress shows SyncProgressActivity for that case
     * instead.
     */
    private void showSyncStatusSnackbar(Boolean forced) {
        Snackbar snackbar = this.messageSnackbar;
        if (snackbar != null && snackbar.isShown()) {
            this.messageSnackbar.dismiss();
        }
        // For example, the sync menu item calls this with true: with the dialog setting on, only
        // the old snackbar is dismissed; with it off, a new snackbar is built.
        if (!forced.booleanValue() || !preferences.getBoolean("showSyncStatusDialog", false)) {
            // LENGTH_INDEFINITE keeps the snackbar open until it is dismissed.
            Snackbar newSnackbar = Snackbar.make(drawerLayout, "Sync status ", Snackbar.LENGTH_INDEFINITE);
            // The action has no listener, so tapping "sync" only dismisses the snackbar.
            newSnackbar.setAction(R.string.sync, null);
            this.messageSnackbar = newSnackbar;
            View snackBarView = newSnackbar.getView();
            this.snackbarText = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            this.messageSnackbar.setActionTextColor(Color.RED);
            snackBarView.setBackgroundColor(Color.DKGRAY);
            this.snackbarText.setTextColor(Color.WHITE);
            // When the check says no, the new snackbar is still stored in messageSnackbar but
            // dismissed, so MessageReceiver can rebuild it later.
            if (AppUtils.shouldShowSyncSnackbar(context)) {
                this.messageSnackbar.show();
            } else {
                Snackbar snackbar2 = this.messageSnackbar;
                if (snackbar2 != null) {
                    snackbar2.dismiss();
                }
            }
        }
    }

    /**
     * Runs OCR form recognition on a background thread with a blocking progress dialog; FormParser
     * reports back through onFormParsed on this activity.
     */
    private class OcrFormTask extends AsyncTask<Void, Void, Void> {
        private List<String> imagePaths;
        Long formId;
        Uri imageUri;
        private android.app.ProgressDialog progressDialog;

        /**
         * The first list holds the field labels of the chosen form (see request 1234 in
         * onActivityResult); imagePath is the URI of the captured image.
         */
        public OcrFormTask(List<String> imageFile, Uri imagePath, Long formId) {
            this.imagePaths = imageFile;
            this.formId = formId;
            this.imageUri = imagePath;
            this.progressDialog = new android.app.ProgressDialog(HomeActivity.this);
            // Not cancelable, so the user waits until recognize returns.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            FormParser formParser = new FormParser();
            // The field labels go in as a String array; this activity is the listener that
            // receives the parsed map.
            formParser.recognize(context, imageUri, imagePaths.toArray(new String[0]), HomeActivity.this, formId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only if it is still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing OCR form...");
            progressDialog.show();
        }
    }

	/**
	 * Confirms starting work on a leave day. The switch stays off until the user says Yes; with
	 * newStatus true that starts the location check, otherwise runAction reports
	 * "performStartWorkUpdate". The callers here pass true.
	 */
	private void showConfirmDialog(boolean newStatus, String label) {
		// The switch is shown as off while the dialog is open.
		updateWorkToggle(false);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Confirmation");
		adb.setMessage(label);
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (newStatus) {
					// The switch turns on at once, before the location step finishes.
					updateWorkToggle(true);
					new HomeActivity.LocationCheckTask().execute();
				} else {
					// Reports "performStartWorkUpdate" to itemListener, which onActionSelected
					// answers with a WorkStateTask.
					AppUtils.runAction(HomeActivity.this, HomeActivity.this.itemListener, "performStartWorkUpdate", null, null, 0L, null);
				}
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateWorkToggle(false);
			}
		});
		AlertDialog alertDialog = adb.show();
		// A tap outside does not dismiss it, so the switch stays off until Yes or No is chosen.
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Opens SyncProgressActivity for result 1111. Without exiting, nothing happens unless
	 * "showSyncStatusDialog" is on; with exiting true it always opens, and its result then closes
	 * the app.
	 */
	private void launchSyncProgress(Boolean exiting) {
		if (!preferences.getBoolean("showSyncStatusDialog", false) && !exiting) return;
		Intent function = new Intent(this, SyncProgressActivity.class);
		// fromAppExit tells the progress screen and the 1111 handler whether the app should exit
		// afterwards.
		function.putExtra("isReportDebugInfo", 0);
		function.putExtra("fromAppExit", exiting);
		startActivityForResult(function, 1111);
	}

	/**
	 * Records a sign-in: saves a new dirty work record with the start time and optional form id,
	 * stores its local id in "startWorkForId", and tags the captured location (status 50) and its
	 * cells with that work. WorkStateTask then flips the "working" flag and HideLayoutTask redraws
	 * the screen.
	 */
	private final void startWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		StartWorkStopWorkLocation currentWork = new StartWorkStopWorkLocation();
		// Marked dirty so the record is sent in the next sync.
		currentWork.setDirty(true);
		currentWork.setStartWorkTime(new Date());
		if (formId!=null) currentWork.setSignInFormId(formId);
		startWorkStopWorkDao.saveStartWork(currentWork, null);
		// The local id is read only after saveStartWork, so the id of the saved record goes into
		// "startWorkForId" and onto the location; stopWork later finds the record through this
		// setting.
		preferences.setSetting("startWorkForId", "" + currentWork.getLocalId());
		if (location != null) {
			// Status 50 marks a sign-in location here, while stopWork uses 60 for sign-out.
			location.setStatus(50);
			location.setWorkId(currentWork.getLocalId());
			locationsDao.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					// With no location id, the cells are still saved but without a link to a
					// location.
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		// WorkStateTask must run after the record is saved, since it flips "working" and restarts
		// tracking to match.
		new WorkStateTask().execute();
		AppUtils.setFlag(getApplicationContext(), "HomeActivity", true);
		// Unlike recordStartWork, this also redraws the home grid and banners at once.
		new HideLayoutTask().execute();
	}

	/**
	 * Asks before signing in. "Sign in" runs the location check again when no location was
	 * captured, and otherwise calls startWork; "Cancel" leaves the switch off.
	 */
	private void confirmStartWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells) {
		// The switch stays off until the user confirms.
		updateWorkToggle(false);
		String confirmation = getString(R.string.start_work_dialog);
		AlertDialog.Builder startAdb = new AlertDialog.Builder(this);
		startAdb.setTitle("Confirmation");
		startAdb.setMessage(confirmation);
		startAdb.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (location == null) {
					new HomeActivity.LocationCheckTask().execute();
				} else {
					// This passes the capturedLocation field, not the location argument.
					startWork(capturedLocation, connectedCells, null);
				}
			}
		});
		startAdb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateWorkToggle(false);
			}
		});
		AlertDialog alertDialog = startAdb.show();
		// Touches outside do not dismiss it, so the switch state follows one of the two buttons.
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Sign-in variant used when a selfie was captured: like startWork, it also saves the selfie
	 * media id (only when not 0) and path on the record and always sets the form id, even when
	 * null. It does not start a HideLayoutTask; the redraw comes later through WorkStateTask and
	 * onActionSelected.
	 */
	private void recordStartWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long mediaId, String mediaPath, Long formId) {
		StartWorkStopWorkLocation currentWork = new StartWorkStopWorkLocation();
		currentWork.setDirty(true);
		currentWork.setStartWorkTime(new Date());
		// A mediaId of 0 means no media was returned, so the record's media id stays unset.
		if (mediaId!=0) currentWork.setStartWorkMediaId(mediaId);
		currentWork.setLocalMediaPath(mediaPath);
		currentWork.setSignInFormId(formId);
		startWorkStopWorkDao.saveStartWork(currentWork, null);
		// Later stopWork and location requests 3 and 4 use this id to find the open record.
		preferences.setSetting("startWorkForId", "" + currentWork.getLocalId());
		if (location != null) {
			location.setStatus(50);
			location.setWorkId(currentWork.getLocalId());
			locationsDao.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		new WorkStateTask().execute();
		AppUtils.setFlag(getApplicationContext(), "HomeActivity", true);
	}

	/**
	 * Records a sign-out on the record named by "startWorkForId", or on a new record when that id
	 * finds none. It tags the location (status 60) and cells, flips "working" through
	 * WorkStateTask and redraws the screen. It then checks out the customer and closes the open
	 * work when those settings are on.
	 */
	private final void stopWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		Long workId = preferences.getLong("startWorkForId", 0L);
		// With no stored id the lookup uses 0; whenever nothing is found, a new record holding
		// only the stop time is saved.
		StartWorkStopWorkLocation currentWork = startWorkStopWorkDao.findById(workId);
		if (currentWork == null) {
			currentWork = new StartWorkStopWorkLocation();
		}
		currentWork.setDirty(true);
		currentWork.setStopWorkTime(new Date());
		if (formId != null) currentWork.setSignOutFormId(formId);
		startWorkStopWorkDao.saveStartWork(currentWork, null);
		if (location != null) {
			location.setStatus(60);
			location.setWorkId(currentWork.getLocalId());
			locationsDao.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		new WorkStateTask().execute();
		new HideLayoutTask().execute();
		// Auto check-out runs only when "autoCheckOutCustomerOnStopWork" is on. It uses the
		// proximity check only when both "locationMandatoryCheck" and
		// "enableProximityForCustomerCheckOut" are on; otherwise it checks out without a location.
		if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
			boolean locationMandatory = preferences.getBoolean("locationMandatoryCheck", false);
			boolean proximityCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
			if (locationMandatory && proximityCheckOut) {
				AppUtils.checkOutCustomerWithProximity(getApplicationContext(), location);
			} else {
				AppUtils.checkOutCustomer(getApplicationContext(), null, false, false);
			}
			// The checkout tip is reloaded so a customer who was just checked out disappears from
			// the tip area.
			new TipLoadTask().execute();
		}
		// "checkOutWorkOnStopWork" also closes the checked-in work when the day ends.
		if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
			AppUtils.checkOutWork(getApplicationContext(), null, false);
		}
	}

	/**
	 * Asks before signing out. The switch stays on until "Sign out" is pressed, and then stopWork
	 * runs with no form id.
	 */
	private void confirmStopWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		// The switch is shown as on while the dialog is open.
		updateWorkToggle(true);
		AlertDialog.Builder stopAdb = new AlertDialog.Builder(this);
		stopAdb.setTitle("Confirmation");
		stopAdb.setMessage(getString(R.string.stop_work_dialog));
		stopAdb.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateWorkToggle(false);
				stopWork(location, connectedCells, null);
			}
		});
		stopAdb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateWorkToggle(true);
			}
		});
		AlertDialog alertDialog = stopAdb.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Sets the switch and its label without running the work flow again. It does nothing until
	 * onCreate has bound both views; working true shows stopLabel and false shows notWorkingLabel.
	 */
	private void updateWorkToggle(Boolean working) {
		if (signInSwitch!=null && statusLabel!=null) {
			// The listener is detached first, because setChecked would otherwise call
			// onCheckedChanged and start onWorkButtonClick again.
			signInSwitch.setOnCheckedChangeListener(null);
			signInSwitch.setChecked(working);
			if (working) {
				statusLabel.setText(stopLabel);
			} else {
				statusLabel.setText(notWorkingLabel);
			}
			// The listener is attached again so that the user's next tap reaches onCheckedChanged.
			signInSwitch.setOnCheckedChangeListener(this);
		}
	}

	/**
	 * Opens the job list. Viewing is not gated by the sign-in requirement, unlike openAddJob.
	 */
	private void openJobs(String name) {
		AppUtils.logEvent("actionClick", "viewJob", name, getClass().getSimpleName());
		Intent jobList = new Intent(this, JobsActivity.class);
		jobList.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(jobList);
	}

	/**
	 * Opens the leave list on tab 1 with the given title; the leave icon, popup menu and action
	 * dialog use it.
	 */
	private void openLeaves(String name, String title) {
		AppUtils.logEvent("actionClick", "viewLeave", name, getClass().getSimpleName());
		Intent list = new Intent(this, LeavesActivity.class);
		list.putExtra("title", title);
		list.putExtra("fromDashboard", true);
		list.putExtra("TAB", 1);
		list.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(list);
	}

	/**
	 * Opens an empty job form. It goes through startActivityIfWorking, so it is blocked while
	 * signed out when sign-in is mandatory for activities.
	 */
	private void openAddJob(String name) {
		AppUtils.logEvent("actionClick", "addJob", name, getClass().getSimpleName());
		Intent job = new Intent(this, JobActivity.class);
		job.putExtra("_id", 0L);
		job.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIfWorking(job);
	}

	/**
	 * Opens an empty leave form. Leave requests are not gated by the sign-in requirement.
	 */
	private void openAddLeave(String name, String title) {
		AppUtils.logEvent("actionClick", "addLeave", name, getClass().getSimpleName());
		Intent leave = new Intent(this, LeaveActivity.class);
		leave.putExtra("_id", 0L);
		leave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(leave);
	}

	/**
	 * The floating button opens the add dialog built from the visible home icons.
	 */
	private void setupFab() {
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog();
			}
		});
	}

	/**
	 * Returns the labels of the add-dialog entries in the same order as extras, so the index
	 * clicked in the dialog selects the matching entry. It returns null when there are no entries.
	 */
	private String [] getSelectedNames() {
		if(extras!=null && extras.length > 0) {
			String [] selectedNames = new String[extras.length];
			for (int i = 0; i < extras.length; i++) {
				selectedNames[i] = ((in.dorsanex.effortplus.model.HomeScreenIconDto) extras[i]).getItemLabel();
			}
			return selectedNames;
		}
		return null;
	}

	private void handleAction(String action) {
		handleActionWithFlag(action, false);
	}

	/**
	 * Opens the form picker or the work list for the FAB entries. When
	 * "startWorkMandatoryForActivities" is on and the user is not working, it opens them only if
	 * sign-in module 4 or 5 exists for the app. For example, working false with module 4 present
	 * still opens the form picker.
	 */
	private void handleActionWithFlag(String action, boolean createFromLibrary) {
		boolean workMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		boolean status = preferences.getBoolean("working", false);
		// Modules 4 and 5 are looked up for the current app id; when either exists, the toast
		// below is not shown.
		SignInModule pendingInitial = signInModuleDao.findByModuleAndApp(4, attendanceStore.getAppId());
		SignInModule pendingFinal = signInModuleDao.findByModuleAndApp(5, attendanceStore.getAppId());
		if (!workMandatory) {
			// The action is matched against the localized "forms" and "works" strings, so callers
			// pass getString of those resources.
			if (action.equalsIgnoreCase(getString(R.string.forms))) {
				// createFromLibrary true is the OCR path chosen from the add dialog (entry type
				// 57).
				FormSpecsActivity.pickAndOpenForm(this, createFromLibrary);
			} else if (action.equalsIgnoreCase(getString(R.string.works))) {
				AppUtils.openWorkList(HomeActivity.this);
			}
		} else {
			// Not working and no sign-in module: only the start-work message is shown.
			if (status==false && pendingInitial==null && pendingFinal==null) {
				Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
			} else {
				if (action.equalsIgnoreCase(getString(R.string.forms))) {
					FormSpecsActivity.pickAndOpenForm(this, createFromLibrary);
				} else if (action.equalsIgnoreCase(getString(R.string.works))) {
					AppUtils.openWorkList(HomeActivity.this);
				}
			}
		}
	}

	/**
	 * The plain view tag holds the label drawn for the icon, which becomes the screen title.
	 */
	private void openCustomersAnniversary(View view) {
		Intent intent = new Intent(this, CustomersAnniversaryActivity.class);
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		startActivity(intent);
	}

	/**
	 * Picks the dashboard action from the view's id; an id that matches none of the three
	 * drawables opens the reports screen without an action.
	 */
	private void openMobileReports(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		int resourceId = view.getId();
		switch (resourceId) {
			case R.drawable.csr_projects_mobile_reports_home:
				i.setAction("action_csr_project_dashboard");
				break;
			case R.drawable.csr_finance_mobile_reports_home:
				i.setAction("action_csr_finance_dashboard");
				break;
			case R.drawable.csr_ceo_mobile_reports_home:
				i.setAction("action_csr_ceo_dashboard");
				break;
		}
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Opens the reports screen in its dashboard mode.
	 */
	private void openDashboard(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		i.setAction("action_dashboard");

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Opens the employees map with locateEmployees true; this is not gated by the sign-in
	 * requirement.
	 */
	private void locateEmployeesFromIcon(View view){
		AppUtils.logEvent("actionClick", "locate on mobile", "From home icon", getClass().getSimpleName());
		Intent intent = new Intent(this, EmployeesMapActivity.class);
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locateEmployees", true);
		startActivity(intent);
	}

	/**
	 * Opens the reports screen in its user management mode.
	 */
	private void openManageUsers(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		i.setAction("action_manage_users");

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Opens the employees map with locateEmployees false (icon 56); unlike the locate icon, this
	 * one is gated by the sign-in requirement.
	 */
	private void locateEmployeesHidden(View view){
		AppUtils.logEvent("actionClick", "locate on mobile", "From home icon", getClass().getSimpleName());
		Intent intent = new Intent(this, EmployeesMapActivity.class);
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locateEmployees", false);
		startActivityIfWorking(intent);
	}

    // Builds and shows the popup of actions for a home screen icon.
    private void showItemMenu(View v) {
        // The plain tag is the HomeScreenIconDto that HideLayoutTask puts on the item's menu
        // image; a view without it does nothing.
        if(v.getTag()!=null) {
            HomeScreenIconDto iconDto = (HomeScreenIconDto) v.getTag();
            // Stays 0 unless the item id is a non-empty number.
            Long id = 0L;

            String data = iconDto.getItemId();
            final PopupMenu popup = new PopupMenu(this, v, Gravity.RIGHT);
            String label = iconDto.getLabel();
            int userProduct = preferences.getInt("productCode", 0);
            // Type 3 items are built-in icons whose id selects the menu: 12 jobs, 2 customers, 24
            // leaves and 34 works.
            if( iconDto.getItemType() == 3){
                if(!TextUtils.isEmpty(data)){
                    id = Long.parseLong(data);
                }
                if(id == 12) {
                    // The first time the menu opens, "viewJobs" is stored as the default. After a
                    // reset stores "", the key exists but is empty: no entry shows "(default)", no
                    // reset entry is added, and tapping the jobs icon opens the action dialog.
                    if (!preferences.hasSetting("job_default_action_key")) {
                        preferences.setSetting("job_default_action_key", "viewJobs");
                    }

                    String defaultActionKey = preferences.getString("job_default_action_key");

                    // Adding is offered only when "addJob" is on, the product is not 1 and the app
                    // is not offline.
                    if((preferences.getBoolean("addJob", true) && userProduct != 1) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addJob".equalsIgnoreCase(defaultActionKey)){
                            // Every entry uses group 65536 and order 0, so entries appear in the
                            // order they are added.
                            popup.getMenu().add(65536, R.id.add_job, 0, "Add "+ jobName.toLowerCase()+" (default)");

                        } else {
                            popup.getMenu().add(65536, R.id.add_job, 0, "Add "+ jobName.toLowerCase());

                        }
                    }

                    if("viewJobs".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_job, 0, "View "+ jobPlural.toLowerCase()+" (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View "+ jobPlural.toLowerCase());
                    }

                    // A reset entry appears only while a non-empty default is stored and the app
                    // is online.
                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.job_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                } else if(id == 2){

                    // Same seeding as for jobs, with "viewCustomer" as the first default.
                    if (!preferences.hasSetting("customer_default_action_key")) {
                        preferences.setSetting("customer_default_action_key", "viewCustomer");
                    }

                    String defaultActionKey = preferences.getString("customer_default_action_key");

                    // Customer adding is not limited by productCode here, only by "addCustomer"
                    // and offline mode.
                    if((preferences.getBoolean("addCustomer", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addCustomer".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_customer, 0, "Add "+ customerName.toLowerCase()+" (default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_customer, 0,"Add "+ customerName.toLowerCase());
                        }
                    }

                    if("viewCustomer".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View "+ customerPlural.toLowerCase()+" (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View "+ customerPlural.toLowerCase());
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.customer_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                } else if(id == 24){
                    String label_defaulr_viewLeave;
                    // An empty icon label gives "View leaves"; otherwise the icon's own label
                    // follows "View ".
                    if (TextUtils.isEmpty(label)) {
                        label_defaulr_viewLeave = "View "+ "Leaves".toLowerCase();

                    } else {
                        label_defaulr_viewLeave = "View "+ label;
                    }
                    // Leaves start with "viewLeaves" as their default, seeded the same way.
                    if (!preferences.hasSetting("leave_default_action_key")) {
                        preferences.setSetting("leave_default_action_key", "viewLeaves");
                    }

                    String defaultActionKey = preferences.getString("leave_default_action_key");

                    if((preferences.getBoolean("addLeave", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addLeave".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave ( default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_leave, 0,"Apply for leave");
                        }
                    }

                    if("viewLeaves".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_leave, 0,label_defaulr_viewLeave + " (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label_defaulr_viewLeave);
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.leave_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }

                } else if(id == 34){
                    // Work entries are keyed by spec: "work_default_action_key_" followed by the
                    // id read from the work_spec_id tag.
                    long workSpecId = (long) v.getTag(R.id.work_spec_id);
                    if (!preferences.hasSetting("work_default_action_key_"+workSpecId)) {
                        preferences.setSetting("work_default_action_key_"+workSpecId,"viewWork");
                    }

                    String defaultActionKey = preferences.getStringOr("work_default_action_key_"+workSpecId, "");

                    if((preferences.getBoolean("addJob", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addWork".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName + " (default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName);
                        }
                    }

                    if("viewWork".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName + " (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName);
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            } else if( iconDto.getItemType() == 4){
                // Type 4 items are work spec icons; HideLayoutTask puts the spec id on the menu
                // image under work_spec_id.
                long workSpecId = (long) v.getTag(R.id.work_spec_id);
                if (!preferences.hasSetting("work_default_action_key_"+workSpecId)) {
                    preferences.setSetting("work_default_action_key_"+workSpecId,"viewWork");
                }

                String defaultActionKey = preferences.getStringOr("work_default_action_key_"+workSpecId, "");

                if((preferences.getBoolean("addJob", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    if("addWork".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName + " (default)");

                    } else {

                        popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName);
                    }
                }

                if("viewWork".equalsIgnoreCase(defaultActionKey)){
                    popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName + " (default)");

                } else {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName);
                }

                if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                }
            }  else if( iconDto.getItemType() == 1){
                // Type 1 items are single form templates; their spec id comes from the
                // form_spec_id tag.
                boolean addForm = preferences.getBoolean("addForm", true);

                long formSpecId = (long) v.getTag(R.id.form_spec_id);
                if (!preferences.hasSetting("form_default_action_key_"+formSpecId)) {
                    preferences.setSetting("form_default_action_key_"+formSpecId,"viewForm");
                }
                String defaultActionKey = preferences.getStringOr("form_default_action_key_" +
                                formSpecId,
                        "");
                // The spec is read to check that it still exists and is not withdrawn before "Add"
                // is offered.
                FormSpec formSpec = appDataHelper.getFormSpec(formSpecId);
                if(addForm) {
                    if(userProduct != 1) {
                        if(formSpec != null) {
                            if(!formSpec.getWithdrawn() && !AppUtils.isOfflineMode(getApplicationContext())){
                                if("addForm".equalsIgnoreCase(defaultActionKey)){
                                    popup.getMenu().add(65536, R.id.add_form, 0, "Add "+ formName.toLowerCase() + " (default)");

                                } else {

                                    popup.getMenu().add(65536, R.id.add_form, 0, "Add "+ formName.toLowerCase());
                                }
                            }
                        }
                    }
                }

                // The "View" entry is added even when the spec is missing or withdrawn.
                if("viewForm".equalsIgnoreCase(defaultActionKey)){
                    popup.getMenu().add(65536, R.id.view_form, 0, "View "+ formPlural.toLowerCase() + " (default)");

                } else {
                    popup.getMenu().add(65536, R.id.view_form, 0, "View "+ formPlural.toLowerCase());
                }

                if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    popup.getMenu().add(65536, R.id.form_menu_reset, 0, getResources().getString(R.string.menu_reset));
                }


            }

            // The menu is shown first and the listener attached right after; both run on the main
            // thread before any tap can arrive.
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items with id 0 only produce a toast.
                    if (item.getItemId() != 0) {
                        if (item.getItemId() == R.id.add_job){
                            openAddJob("From home popup");
                        }  else if (item.getItemId() == R.id.view_job){
                            openJobs("From home popup");
                        }else  if (item.getItemId() == R.id.add_leave){
                            // The leave label stored under 24 while building the grid becomes the
                            // leave screen title; without it the title is empty.
                            if(leaveLabels != null && leaveLabels.containsKey(24)){
                                openAddLeave("From home popup", leaveLabels.get(24));
                            } else {
                                openAddLeave("From home popup", "");
                            }
                        } else if (item.getItemId() == R.id.view_leave){
                            if(leaveLabels != null && leaveLabels.containsKey(24)){
                                openLeaves("From home popup", leaveLabels.get(24));
                            } else{
                                openLeaves("From home popup", "");
                            }
                        } else if (item.getItemId() == R.id.leave_menu_reset){
                            // Reset writes "" instead of removing the key. hasSetting stays true,
                            // so the next icon tap finds no known action and opens the action
                            // dialog.
                            preferences.setSetting("leave_default_action_key","");
                        }   else if (item.getItemId() == R.id.job_menu_reset){
                            preferences.setSetting("job_default_action_key","");
                        } else  if (item.getItemId() == R.id.add_customer) {
                            openAddCustomer("From home popup");
                        } else if (item.getItemId() == R.id.view_customer) {
                            openCustomerView("From home popup");
                        } else if (item.getItemId() == R.id.customer_menu_reset) {
                            preferences.setSetting("customer_default_action_key", "");
                        } else if(item.getItemId()==R.id.add_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            openAddWork(workSpecId,"From home popup");
                        } else if(item.getItemId()==R.id.view_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            openViewWork(workSpecId,"From home popup");
                        } else if(item.getItemId()==R.id.work_menu_reset){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            preferences.setSetting("work_default_action_key_"+workSpecId,"");
                        } else if(item.getItemId()==R.id.add_form){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);

                            // Adding a form checks three kinds of config. A unique-instance form
                            // opens unless its config is active and self-checked, in which case
                            // the failure message is shown. A form depending on another instance
                            // opens only while that instance's config is active. A daily-dependent
                            // form opens only while its reference config is active. A form with
                            // none of these opens directly.
                            boolean isUniqueInstance = AppUtils.hasInstanceConfig(formSubmissionInstanceConfigDao,appDataHelper.getUniqueId(formSpecId));
                            boolean isDependency = AppUtils.hasDependencyConfig(formSubmissionInstanceConfigDao,appDataHelper.getUniqueId(formSpecId));
                            boolean isDailDep = AppUtils.hasSubmissionDependency(formSubmissionDependencyDao,appDataHelper.getUniqueId(formSpecId));
                            if(!isUniqueInstance && !isDailDep && !isDependency) {
                                // No restriction applies, so the form opens directly.
                                openAddForm(formSpecId, "From home popup");
                            } else if(isUniqueInstance && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                if(!formSubmissionInstanceConfigDao.isSelfCheck(appDataHelper.getUniqueId(formSpecId))) {
                                    openAddForm(formSpecId,"From home popup");
                                } else {
                                    // The failure message comes from the config for this instance;
                                    // without one a fixed text is shown.
                                    String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                    if(errorMesage != null){
                                        Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                    }  else {
                                        Toast.makeText(context,"Please Close Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else if(isUniqueInstance && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDependency && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDependency && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                // The failure message of the closing-form config is shown when the
                                // parent instance is not active.
                                String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            } else if(isDailDep && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDailDep && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }  else if(item.getItemId()==R.id.view_form){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);

                            // Viewing follows the same rules as adding, opening the submissions
                            // list instead of a new form.
                            boolean isUniqueInstance = AppUtils.hasInstanceConfig(formSubmissionInstanceConfigDao,appDataHelper.getUniqueId(formSpecId));
                            boolean isDependency = AppUtils.hasDependencyConfig(formSubmissionInstanceConfigDao,appDataHelper.getUniqueId(formSpecId));
                            boolean isDailDep = AppUtils.hasSubmissionDependency(formSubmissionDependencyDao,appDataHelper.getUniqueId(formSpecId));
                            if(!isUniqueInstance && !isDailDep && !isDependency) {
                                openFormView(formSpecId, "From home popup");
                            } else if(isUniqueInstance && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                if(!formSubmissionInstanceConfigDao.isSelfCheck(appDataHelper.getUniqueId(formSpecId))) {
                                openFormView(formSpecId,"From home popup");
                            } else {
                                    String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                    if(errorMesage != null){
                                        Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                    }  else {
                                        Toast.makeText(context,"Please Close Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else if(isUniqueInstance && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            }  else if(isDependency && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            }  else if(isDependency && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            } else if(isDailDep && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            } else if(isDailDep && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                String errorMesage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else if(item.getItemId()==R.id.form_menu_reset){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            preferences.setSetting("form_default_action_key_"+formSpecId,"");
                        } else if(item.getItemId()==R.id.favourite_job){
                            // Favouriting stores a mapping: built-in items use their id string
                            // ("12", "24", "2") with type 3, while form specs pass the spec id and
                            // type 1, which is turned into the form's unique id.
                            saveDefaultActionWithMeta("12",3);
                        } else if(item.getItemId()==R.id.unfavourite_job){
                            // Unfavouriting removes the mapping found by the same item id.
                            saveDefaultAction("12",3);
                        } else if(item.getItemId()==R.id.favourite_leave){
                            saveDefaultActionWithMeta("24",3);
                        } else if(item.getItemId()==R.id.unfavourite_leave){
                            saveDefaultAction("24",3);
                        } else if(item.getItemId()==R.id.favourite_customer){
                            saveDefaultActionWithMeta("2",3);
                        } else if(item.getItemId()==R.id.unfavourite_customer){
                            saveDefaultAction("2",3);
                        } else if(item.getItemId()==R.id.favourite_formspec){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            saveDefaultActionWithMeta(formSpecId+"",1);
                        } else if(item.getItemId()==R.id.unfavourite_formspec){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            saveDefaultAction(formSpecId+"",1);
                        }  else if(item.getItemId()==R.id.favourite_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            // Work specs use their spec id with type 3, so no unique-id lookup is
                            // made.
                            saveDefaultActionWithMeta(workSpecId+"",3);
                        } else if(item.getItemId()==R.id.unfavourite_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            saveDefaultAction(workSpecId+"",3);
                        }

                    } else {
                        Toast.makeText(HomeActivity.this,"item id not available",Toast.LENGTH_SHORT).show();
                    }
                    // Every click is reported as handled, including ids that match no entry.
                    return true;
                }
            });
        }

    }

    /**
     * The view tag carries the icon label, which becomes the screen title.
     */
    private void openRoutePlans(View view) {
        AppUtils.trackEvent("actionClick", "routeplan", "From home icon", this.getClass().getSimpleName());
        Intent intent = new Intent(this, RoutePlansActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openUserRegistrations(View view) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_user_registrations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens the forms screen on its approvals tab.
     */
    private void openApprovals(View view) {
        AppUtils.trackEvent("actionClick", "workflow", "From home icon", this.getClass().getSimpleName());
        Intent i = AdvancedFormsActivity.newIntentFromHome(this, AdvancedFormsActivity.StartTab.APPROVALS, 0l, true);
        startActivity(i);
    }

    /**
     * Opens the reports screen in its work invitations mode.
     */
    private void openWorkInvitations(View view) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_work_invitations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Result result) {

        final Status status = result.getStatus();
        // Only status code 6 is acted on; any other status, including success, is ignored here.
        if (status.getStatusCode() == 6) {
            try {
                // ask the user to resolve the location settings only while GPS is still off
                boolean isGpsEnabled = AppUtils.isGpsEnabled(this, false);
                if (!isGpsEnabled)
                    status.startResolutionForResult(this, 456);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    /**
     * Loads the sign-in form settings into fields; onActivityResult calls it before it reads
     * hasInSignForm, formMode or signInFormId. signInFormId is null when no local form has the
     * stored unique id.
     */
    public void loadSignInSettings() {
        hasInSignForm = preferences.getBoolean("signInActivitiyVisibility", false);
        formMode = preferences.getInt("formOnSignInSignOut", 0);
        signInFormSpecUniqueId = preferences.getStringOr("signInFormSpecUniqueId", "");
        signInFormId = appDataHelper.getIdByUniqueId(signInFormSpecUniqueId);
    }

    @Override
    public void onFormParsed(Map<String, String> map, long formSpecId) {
        if (map == null || map.isEmpty()) {
            Toast.makeText(context, "No data received from OCR detection.", Toast.LENGTH_SHORT).show();
        }
        Intent intent = AdvancedFormActivity.buildOcrFormIntent(context, map, formSpecId);
        context.startActivity(intent);
    }

    /**
     * Sign-out counterpart of loadSignInSettings; both write the shared formMode field from the
     * same setting.
     */
    public void loadSignOutSettings() {
        hasSignOutForm = preferences.getBoolean("signOutActivitiyVisibility", false);
        formMode = preferences.getInt("formOnSignInSignOut", 0);
        signOutFormSpecUniqueId = preferences.getStringOr("signOutFormSpecUniqueId", "");
        signOutFormId = appDataHelper.getIdByUniqueId(signOutFormSpecUniqueId);
    }

    /**
     * Shortcut for launches that always need the sign-in check.
     */
    protected void startActivityIfWorking (Intent intent) {
        startActivityWithWorkCheck(intent, true);
    }

    /**
     * Enforces "startWorkMandatoryForActivities". When the setting is off, or the user is working,
     * or needWorkCheck is false, the activity starts; only the setting on, not working and
     * needWorkCheck true shows the start-work toast instead.
     */
    protected void startActivityWithWorkCheck(Intent intent, boolean needWorkCheck) {
        boolean mandatoryIsOn = preferences.getBoolean("startWorkMandatoryForActivities",false);
        boolean lastWorkingStatus = preferences.getBoolean("working", false);
        if (mandatoryIsOn) {
            if (!lastWorkingStatus && needWorkCheck)
                Toast.makeText(context, getResources().getString(in.dorsanex.siemens.R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            else
                startActivity(intent);

        } else
            startActivity(intent);

    }

    /**
     * Removes the favourite mapping of an item; type 1 treats labelOrId as a form spec id and
     * looks up its unique id, any other type uses the string as it is. A non-numeric id with type
     * 1 makes Long.parseLong throw.
     */
    protected void saveDefaultAction(String labelOrId, Integer type) {

        String itemId;
        if (type == 1) {
            itemId = appDataHelper.getUniqueId(Long.parseLong(labelOrId));
        } else {
            itemId = labelOrId;
        }
        favouriteMappingDao.deleteByItemId(itemId);
        // The options menu is rebuilt so its contents follow the change.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void reload() {
        supportInvalidateOptionsMenu();
        if (statusFragment != null)
            statusFragment.refreshStatus();
        AppUtils.refreshAppState(getApplicationContext());
        supportInvalidateOptionsMenu();
        if(messageSnackbar != null)
            messageSnackbar.dismiss();
    }

    /**
     * Opens the customer list marked as coming from home; viewing is not gated by the sign-in
     * requirement.
     */
    protected void openCustomerView(String source) {
        final String VIEW_CUSTOMER_ACTION = "viewCustomer";
        final String EVENT_ACTION_CLICK = "actionClick";
        AppUtils.trackEvent(EVENT_ACTION_CLICK, VIEW_CUSTOMER_ACTION, source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isFromHome", true);
        startActivity(intent);
    }

    /**
     * Opens the submissions list of a form. The sign-in check is skipped when the form is excluded
     * from sign-in module 4. For example, a form excluded from module 4 opens even while signed
     * out with sign-in mandatory.
     */
    protected void openFormView(long _id, String source) {
        boolean needWorkCheck = true;
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(4, attendanceStore.getAppId());

        if (signInModuleFromDB != null)
            needWorkCheck = ! (AppUtils.isExcludedFromSignIn(signInModuleFromDB, appDataHelper.getUniqueId(_id)));

        AppUtils.trackEvent("actionClick", "viewform", source, this.getClass().getSimpleName());
        // The launching intent's extras are passed on to the list screen.
        startActivityWithWorkCheck(FormsMultiSelectActivity.createIntent(this, _id, FormsMultiSelectActivity.ActivityMode.VIEW, null, null, getIntent().getExtras(), null), needWorkCheck);
    }

    @Override
    public void onLocationReady() {
        if (isLocationEnabled)
            if (googleApiClient != null) {

                Log.d("google", googleApiClient.isConnected() + "");
                if (googleApiClient.isConnected())
                    googleApiClient.reconnect();
                else
                    googleApiClient.connect();

            } else {
                // Without a shared client a new one is built and connected; onConnected then
                // clears the flag.
                GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(getApplicationContext());

                apiBuilder.addApi(com.google.android.gms.location.LocationServices.API);
                apiBuilder.addConnectionCallbacks(this);
                apiBuilder.addOnConnectionFailedListener(this);
                googleApiClient = apiBuilder.build();
                googleApiClient.connect();
            }
    }

    /**
     * Opens the custom entity screen for a spec id; it is gated by the sign-in requirement.
     */
    protected void openAddCustomEntity(long resourceSpecId) {
        final String ADD_CUSTOM_ENTITY = "addCustomEntity";
        AppUtils.trackEvent("actionClick", ADD_CUSTOM_ENTITY, "From home icon", this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomEntitiesActivity.class);
        intent.putExtra("customEntitySpecId", resourceSpecId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfWorking(intent);
    }

    /**
     * Opens an empty customer form; it is gated by the sign-in requirement.
     */
    protected void openAddCustomer(String source) {
        final String ADD_CUSTOMER_ACTION = "addCustomer";
        final String EVENT_ACTION_CLICK = "actionClick";
        AppUtils.trackEvent(EVENT_ACTION_CLICK, ADD_CUSTOMER_ACTION, source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("_id", 0l);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfWorking(intent);
    }

    /**
     * Opens a new submission of a form. Online-only forms stop with a toast, and nothing is
     * tracked, when there is no connection. The modern engine gets AdvancedFormActivity; otherwise
     * FormActivity gets the spec id and _id 0.
     */
    protected void openAddForm(long _id, String source) {
        String ADD_FORM_ACTION = "addForm";
        String EVENT_ACTION_CLICK = "actionClick";

        boolean isOnlineForm = appDataHelper.isOnlineForm(_id);
        if (isOnlineForm && !AppUtils.isOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "This is an online form, you can fill this form only when you connected to network.", Toast.LENGTH_LONG).show();
            return;
        }
        AppUtils.trackEvent(EVENT_ACTION_CLICK, ADD_FORM_ACTION, source, this.getClass().getSimpleName());
        // As in openFormView, forms excluded from sign-in module 4 skip the sign-in check.
        boolean needWorkCheck = true;
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(4, attendanceStore.getAppId());
        if (signInModuleFromDB != null)
            needWorkCheck = ! (AppUtils.isExcludedFromSignIn(signInModuleFromDB, appDataHelper.getUniqueId(_id)));
        Intent intent;
        if (preferences.isModernFormEngine()) {
            intent = AdvancedFormActivity.buildNewFormIntent(this, _id);
        } else {
            intent = new Intent(this, FormActivity.class);
            Bundle bundle = new Bundle();
            // When the home screen was opened with "fillforcustomers", that action and the
            // launching intent's extras are passed on to the form.
            if ("fillforcustomers".equals(getIntent().getAction())) {
                intent.setAction("fillforcustomers");
                bundle = getIntent().getExtras();
            }
            bundle.putLong("form_spec_id", _id);
            bundle.putLong("_id", 0l);
            intent.putExtras(bundle);
        }
        startActivityWithWorkCheck(intent, needWorkCheck);
    }

    /**
     * Opens the works list of a spec with the spec's default sort and filter; viewing is not gated
     * by the sign-in requirement.
     */
    protected void openViewWork(long workSpecId, String source) {
        AppUtils.trackEvent("actionClick", "viewWork", source, this.getClass().getSimpleName());
        Intent intent = new Intent(context, WorksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("_id", workSpecId);
        intent.putExtra("default_filter", employeeStore2.getDefaultWorkSortFilter(workSpecId));
        startActivity(intent);
    }

    /**
     * Sets up services and, when online and logged in, queues the background file transfer service
     * unless it is already running. It returns true only in that online and logged-in case.
     */
    public boolean checkAndStartBackgroundServices() {
        AppUtils.initializeServices(getApplicationContext());
        boolean online = AppUtils.isOnline(getApplicationContext());
        // The login check runs only when online, so offline always returns false.
        boolean isLoggedIn = online && AppUtils.isLoggedIn(getApplicationContext(), false);
        if (online && isLoggedIn) {
            if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                Intent intent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(getApplicationContext(), intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens a new work of a spec. The sign-in check is skipped when the spec id, as a string, is
     * excluded from sign-in module 5; forms instead use module 4 and their unique id.
     */
    protected void openAddWork(long workSpecId, String source) {
        boolean needWorkCheck = true;
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(5, attendanceStore.getAppId());

        if (signInModuleFromDB != null)
            needWorkCheck = !(AppUtils.isExcludedFromSignIn(signInModuleFromDB, String.valueOf(workSpecId)));

        AppUtils.trackEvent("actionClick", "addWork", source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("_id", 0l);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("editMode", true);
        startActivityWithWorkCheck(intent, needWorkCheck);
    }

    /**
     * Back handling that skips this class's override, so the exit sync check is not run again;
     * StartupCheckTask and request 1111 use it.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks an item as a favourite shortcut. Type 1 items are form spec ids and are stored by
     * their unique id, while other ids are stored as given.
     */
    protected void saveDefaultActionWithMeta(String itemUniqueIdOrName, Integer type) {
        String itemId;
        if (type == 1) {
            itemId = appDataHelper.getUniqueId(Long.parseLong(itemUniqueIdOrName));
        } else {
            itemId = itemUniqueIdOrName;
        }
        FavouriteMappingsDto favouriteMappingsDto = new FavouriteMappingsDto();
        favouriteMappingsDto.setType(type);
        favouriteMappingsDto.setFavourite(1);
        favouriteMappingsDto.setItemId(itemId);
        favouriteMappingDao.save(favouriteMappingsDto);
        supportInvalidateOptionsMenu();
    }

    /**
     * Runs the stored default action for a form. With no key, or "viewForm", the list opens; with
     * "addForm" a new form opens; any other value opens the action dialog. For example, after a
     * reset stores "", the key exists but matches neither, so the dialog opens.
     */
    public void handleFormDefaultAction(Long _id) {
        String actionName = preferences.getStringOr(
            "form_default_action_key_" + _id,
            "");
        boolean actionSelected = preferences.hasSetting("form_default_action_key_" + _id);

        if (actionName.equalsIgnoreCase("viewForm") || !actionSelected) {
            openFormView(_id, "From home icon");
        } else if (actionName.equalsIgnoreCase("addForm")) {
            openAddForm(_id, "From home icon");
        } else {
            showActionDialog("form_action", _id);
        }
    }

    @SuppressLint("InflateParams")
    View createHomeItemView(Integer id, String mediaPath, String displayname,
                                   boolean itemOnCurrentHomePage, HomeScreenIconDto item, boolean isBig) {
        return createHomeItemViewWithIcon(id, mediaPath, displayname, itemOnCurrentHomePage, item, isBig, null);
    }

    @SuppressLint("InflateParams")
    View createHomeItemViewWithIcon(Integer id, String mediaPath, String displayname,
                                    boolean itemOnCurrentHomePage, HomeScreenIconDto item, boolean isBig,
                                    QuickLinksConfiguration2 settingsButton) {
        // A quick link's media wins over the icon's own media; with neither, the bundled asset
        // path is used.
        String sourceUrl = "";
        if (settingsButton!=null) {
            sourceUrl = settingsButton.getLocalMediaPath();
        } else if (item != null) {
            sourceUrl = item.getLocalMediaPath();
        }
        View view;
        if (isBig)
            view = getLayoutInflater().inflate(in.dorsanex.siemens.R.layout.favourite_home_item, null);
        else
            view = getLayoutInflater().inflate(in.dorsanex.siemens.R.layout.custom_button, null);

        if (itemOnCurrentHomePage)
            view.setOnClickListener(this);
        // Dynamic icons (work specs, form groups and similar) pass a null id and set their own
        // click listeners.
        if (id != null)
            view.setTag(R.id.home_screen_icon_id, id);
        TextView textView = (TextView) view.findViewById(R.id.labelTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        textView.setText(displayname);
        // The SVG view is hidden in both branches; the image is always drawn as a bitmap in the
        // plain ImageView.
        ImageView img_svg = (SVGImageView) view.findViewById(R.id.imgSvg);
        if (!AppUtils.isNotEmpty(sourceUrl)) {
            // no media of its own: use the bundled icon, tinted with the theme colour if one is set
            imageView.setVisibility(View.VISIBLE);
            img_svg.setVisibility(View.INVISIBLE);
            // The bundled asset is turned into a 72x72 image file, and its path is decoded below.
            String path = AppUtils.getIconPath(
                context, mediaPath, 72, 72, false);

            Bitmap b = BitmapFactory.decodeFile(path);

            BitmapDrawable _bd = new BitmapDrawable(getResources(), b);
            // A theme colour of 0 means none is set, so the image is left untinted.
            int colorcode =AppUtils.getThemeColor(context);
            if(colorcode!=0){
                imageView.setImageDrawable(AppUtils.tintDrawable(_bd, colorcode));

            }else {
                imageView.setImageDrawable(_bd);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);

        } else {

            img_svg.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // The media id is taken from the media path and used to find a 48x48 thumbnail.
            Long mediaId = Long.parseLong(AppUtils.extractMediaId(sourceUrl));
            if (mediaId != null) {
                String path = AppUtils.getThumbnailPath(
                    context, sourceUrl, mediaId, 48, 48);
                Bitmap b = BitmapFactory.decodeFile(path);
                if (b != null) {
                    imageView.setImageBitmap(b);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                } else {
                    // When the thumbnail cannot be decoded, the original file is tried; if that
                    // fails too the image stays empty.
                    Bitmap b2 = BitmapFactory.decodeFile(sourceUrl);
                    if (b2 != null) {
                        imageView.setImageBitmap(b2);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setAdjustViewBounds(true);
                    }
                }
            }

        }

        return view;
    }

    @Override
    public void onSyncRequested(String actionClick, CheckInOutContinueOptionsDto option,
                                boolean showCheckinOutDialog, boolean isGpsDisabled, CurrentLocationCallback currentLocationCallback) {

        if (CustomersActivity.checkInEnabled) {
            if (!isGpsDisabled && !showCheckinOutDialog && "performActionAddActivity".equalsIgnoreCase(actionClick) && null != option) {
                Long customerId = preferences.getLongOr(
                    "checkInCustomer", 0L);
                AppUtils.performCheckInAction(context, customerId, option, false);
            } else if (isGpsDisabled) {
                Intent intent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                // The callback is passed as a Serializable extra and comes back in the 1001
                // result.
                intent.putExtra("object", currentLocationCallback);
                startActivityForResult(intent, 1001);
            }
        } else {
            new TipLoadTask().execute();
        }

    }

    /**
     * Makes one button for the default-action dialog. Clicking it dismisses the dialog, stores its
     * choice under the group's preference key and runs it; work and form keys end with the spec id
     * passed in.
     */
    View createOverflowButton(int buttonId, String displayName, long id, String group) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        // Flat button drawn in the theme's primary colour.
        button.setTextColor(getPrimaryColor());
        button.setId(buttonId);
        button.setText(displayName);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(actionDialog != null && actionDialog.isShowing())
                    actionDialog.dismiss();

                // group is compared with ==, which works because showActionDialog passes the same
                // string literals.
                if(group == "job_action" && buttonId == R.id.add_job) {
                    preferences.setSetting("job_default_action_key", "addJob");
                    openAddJob("From home overflowmenuicon");
                } else if(group == "job_action" && buttonId == R.id.view_job) {
                    preferences.setSetting("job_default_action_key", "viewJobs");
                    openJobs("From home overflowmenuicon");
                }

                // The leave choices use the leave label stored under 24 as the screen title, or ""
                // when it is missing.
                if(group == "leave_action" && buttonId == R.id.add_leave) {
                    preferences.setSetting("leave_default_action_key", "addLeave");
                    if(leaveLabels != null && leaveLabels.containsKey(24)){
                        openAddLeave("From home overflowmenuicon", leaveLabels.get(24));
                    } else {
                        openAddLeave("From home overflowmenuicon", "");
                    }
                } else if(group == "leave_action" && buttonId == R.id.view_leave) {
                    preferences.setSetting("leave_default_action_key", "viewLeaves");
                    if(leaveLabels != null && leaveLabels.containsKey(24)){
                        openLeaves("From home overflowmenuicon", leaveLabels.get(24));
                    } else {
                        openLeaves("From home overflowmenuicon", "");
                    }
                }

                if(group == "customer_action" && buttonId == R.id.add_customer) {
                    preferences.setSetting("customer_default_action_key", "addCustomer");
                    openAddCustomer("From home overflowmenuicon");
                } else if(group == "customer_action" && buttonId == R.id.view_customer) {
                    preferences.setSetting("customer_default_action_key", "viewCustomer");
                    openCustomerView("From home overflowmenuicon");
                }

                if(group == "work_specs_action" && buttonId == R.id.add_work) {
                    preferences.setSetting("work_default_action_key_" + id, "addWork");
                    openAddWork(id, "From home overflowmenuicon");
                } else if(group == "work_specs_action" && buttonId == R.id.view_work) {
                    preferences.setSetting("work_default_action_key_" + id, "viewWork");
                    openViewWork(id, "From home overflowmenuicon");
                }

                if(group == "form_action" && buttonId == R.id.add_form) {
                    preferences.setSetting("form_default_action_key_" + id, "addForm");
                    openAddForm(id, "From home overflowmenuicon");
                } else if(group == "form_action" && buttonId == R.id.view_form) {
                    preferences.setSetting("form_default_action_key_" + id, "viewForm");
                    openFormView(id, "From home overflowmenuicon");
                }
            }
        });

        return button;
    }

    @SuppressLint("InflateParams")
    public void showCheckInDialog (String title, String buttonLabelName){
        alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.custom_dialog_for_checkin, null);
        TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
        Button cancelButton = (Button) layout.findViewById(R.id.negativeButton);
        Button checkOutButton = (Button)layout.findViewById(R.id.possitveButton);
        setButtonTextColor(checkOutButton);
        setButtonTextColor(cancelButton);
        dialogTitle.setText(title);
        checkOutButton.setText(buttonLabelName);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        checkOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                preferences.setSetting("showCheckoutOptionOnAgendaHome", "false");
                new TipLoadTask().execute();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(layout);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Builds the FAB menu from visible built-in icons. Each icon id (2, 10, 12, 34, 24 or 38) adds
     * its entry when the matching add right or visibility is on. For example, icons 10 and 24 with
     * "addForm", "isOcrEnabled" and "addLeave" all on give "Form", "Fill form using OCR" and
     * "Apply for leave", in icon order.
     */
    public void showAddDialog() {
        boolean addLeave = preferences.getBoolean("addLeave", true);
        boolean addJob = preferences.getBoolean("addJob", true);
        boolean addCustomer = preferences.getBoolean("addCustomer", true);
        boolean addForm = preferences.getBoolean("addForm", true);
        boolean showDayPlans = preferences.getBoolean("label_day_plans_visibility", true);
        ArrayList<HomeScreenIconDto> filtered = new ArrayList<HomeScreenIconDto>();
        if (actionItems != null && actionItems.size() > 0) {
            for (HomeScreenIconDto item : actionItems) {
                // Only type 3 icons that are visible and carry an item id are considered.
                if (item != null && item.getItemType() != null && item.getItemType() == 3 && item.isVisible() && item.getItemId() != null) {
                    String itemCategoryId = item.getItemId();
                    if (!TextUtils.isEmpty(itemCategoryId)) {
                        // A non-numeric item id makes Integer.parseInt throw here.
                        int itemCategory = Integer.parseInt(itemCategoryId);
                        if (addCustomer) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setItemLabel(preferences.getString("label_customer_singular", "Customer"));
                            addItem.setItemType(2);
                            if (itemCategory == 2) {
                                filtered.add(addItem);
                            }
                        }
                        if (addForm) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setItemLabel(preferences.getString("label_form_singular", "Form"));
                            addItem.setItemType(10);
                            if (itemCategory == 10) {
                                filtered.add(addItem);
                            }
                            // The OCR entry is added next to the form entry only when
                            // "isOcrEnabled" is on.
                            if (preferences.getBoolean("isOcrEnabled", false)) {
                                HomeScreenIconDto addItem2 = new HomeScreenIconDto();
                                addItem2.setItemLabel("Fill form using OCR");
                                addItem2.setItemType(57);
                                if (itemCategory == 10) {
                                    filtered.add(addItem2);
                                }
                            }

                        }
                        if (addJob) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setItemLabel(preferences.getString("label_job_singular", "Job"));
                            addItem.setItemType(12);
                            if (itemCategory == 12) {
                                filtered.add(addItem);
                            }
                            // The work entry (id 34) is also governed by "addJob".
                            HomeScreenIconDto addItem2 = new HomeScreenIconDto();
                            addItem2.setItemLabel(workName);
                            addItem2.setItemType(34);
                            if (itemCategory == 34) {
                                filtered.add(addItem2);
                            }
                        }
                        if (addLeave) {
                            HomeScreenIconDto addItem = new HomeScreenIconDto();
                            addItem.setItemLabel("Apply for leave");
                            addItem.setItemType(24);
                            if (itemCategory == 24) {
                                filtered.add(addItem);
                            }
                        }
                        // Day plans follow their visibility label rather than an add right.
                        if (showDayPlans) {
                            HomeScreenIconDto dayPlanItem = new HomeScreenIconDto();
                            dayPlanItem.setItemLabel(preferences.getString("label_day_plan_singular", "DayPlan"));
                            dayPlanItem.setItemType(38);
                            if (itemCategory == 38) {
                                filtered.add(dayPlanItem);
                            }
                        }
                    }
                }
            }
        }
        // Stored in a field because the click handler below needs the same array that
        // getSelectedNames reads.
        extras = filtered.toArray();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setItems(getSelectedNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in extras, since the labels were built from it in the same
                // order.
                HomeScreenIconDto action = (HomeScreenIconDto) extras[which];
                if (action != null) {
                    if (action.getItemType() == 12) {
                        AppUtils.trackEvent("actionClick", "addJob", "From fab", getClass().getSimpleName());
                        // Loading add job activity
                        Intent i = new Intent(HomeActivity.this, JobActivity.class);
                        // Sending _id = 0 as it's new job to create
                        i.putExtra("_id", 0L);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityIfWorking(i);
                    } else if (action.getItemType() == 34) {
                        // The work entry shows the work list through handleAction, which applies
                        // the sign-in rules.
                        handleAction(getString(R.string.works));
                    } else if (action.getItemType() == 24) {
                        AppUtils.trackEvent("actionClick", "addLeave", "From fab", getClass().getSimpleName());
                        // Loading leave add activity
                        Intent i = new Intent(HomeActivity.this, LeaveActivity.class);
                        // Sending _id = 0 as it's new leave to create
                        i.putExtra("_id", 0L);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    } else if (action.getItemType() == 2) {
                        openAddCustomer("From fab");
                    } else if (action.getItemType() == 10) {
                        AppUtils.trackEvent("actionClick", "formSpecs", "From fab", getClass().getSimpleName());
                        handleAction(getString(R.string.forms));
                    } else if (action.getItemType() == 57) {
                        // The OCR entry opens the form picker in library mode.
                        handleActionWithFlag(getString(R.string.forms), true);
                    } else if (action.getItemType() == 38) {
                        AppUtils.trackEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
                        // Opens the day or month planner, chosen by activeTab.
                        openDayPlans(getString(R.string.dayPlans));
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    @Override
    public void onBackPressed() {
        // With the default true, back first checks for pending sync in StartupCheckTask; only
        // "false" exits at once.
        if (preferences.getBoolean("showAppExitSyncDialog",true)) {
            new StartupCheckTask().execute();
        } else {
            superOnBackPressed();
        }
    }

    /**
     * The view tag carries the icon label, which becomes the calendar screen title.
     */
    public void onCalendarButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "calendar", "From home icon", getClass().getSimpleName());
        Intent i = new Intent(this, CalendarActivity.class);
        i.putExtra("title", view.getTag().toString());
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Opens the agenda screen; it is not gated by the sign-in requirement.
     */
    public void onAgendaButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "agenda", "From home icon", getClass().getSimpleName());
        Intent i = new Intent(this, AgendaActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 456: location request result; completes a pending customer check-out
        if (requestCode == 456) {

            // A location enabled through the settings dialog completes a check-out only when
            // "enableLocForCheckOut" was set; the flag is then cleared so the next result does not
            // check out again.
            if (resultCode == RESULT_OK) {

                boolean isCheckOutRequest = preferences.getBoolean("enableLocForCheckOut", false);

                if (isCheckOutRequest) {

                    AppUtils.performCheckOut(preferences.getNullableLong("checkInCustomer"), context, null, null);

                    preferences.putString("enableLocForCheckOut", "false");

                }
            } else {
                // ActionReceiver answers this with SignInStatusTask, which resets the switch.
                LocalBroadcastManager.getInstance(context).sendBroadcast((new Intent("actionLocationCancel")));

            }
        }

        // Everything below runs only on RESULT_OK. A cancelled capture changes nothing here;
        // onResume, which follows, runs SignInStatusTask and re-enables the switch.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4200) {
                // Location and cells for the check-out dialog started with 4200 are passed to
                // AppUtils.startLocationCheck, together with the callback data and the
                // forceCheckIn extra.
                LocationRecord locationRecord = LocationCaptureActivity.extractLocation(data);
                ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.startLocationCheck(LocationCaptureActivity.getCallbackData(data), null, locationCallback, HomeActivity.this, forceCheckIn, locationRecord, neighboringCellInfoList);
            } else if (requestCode == 2) {
                // The sign-out form (request 2) has been filled. With form mode 1 the latest saved
                // form of that spec is linked to the sign-out, and stopWork then saves the
                // location captured earlier.
                loadSignOutSettings();
                if (hasSignOutForm && formMode == 1) {
                    if (signOutFormId != null) {
                        signOutCustomerRef = customerStore.getLatestFormId(signOutFormId);
                    }
                }
                stopWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, signOutCustomerRef);
            } else if (requestCode == 1) {
                // The sign-in form (request 1) has been filled. With form mode 1 its latest form
                // id is linked, and the selfie setting chooses recordStartWork, which keeps the
                // media, or startWork.
                loadSignInSettings();
                if (hasInSignForm && formMode == 1) {
                    if (signInFormId != null) {
                        signInCustomerRef = customerStore.getLatestFormId(signInFormId);
                    }
                }
                if (captureSelfieAtStart) {
                    recordStartWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, mediaId, mediaPath, signInCustomerRef);
                } else {
                    startWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, signInCustomerRef);
                }
            } else if (requestCode == 3) {
                // A location captured separately for the open work record: purpose 50 here for
                // sign-in (60 in request 4 for sign-out). It is linked to the record in
                // "startWorkForId", and its cells point at the location id.
                LocationRecord locationRecord = LocationCaptureActivity.extractLocation(data);
                if (locationRecord != null) {
                    locationRecord.setPurpose(50);
                    locationRecord.setStartStopWorkId(preferences.getLong("startWorkForId", 0L));
                    LocationsDao.getInstance(getApplicationContext()).update(locationRecord);

                    long workRecordId = locationRecord.getId();
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                    if (neighboringCellInfoList != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto cellInfoDto : neighboringCellInfoList) {
                            cellInfoDto.setLocationId(workRecordId);
                            neighboringCellInfoDao.save(cellInfoDto);
                        }
                    }
                }
            } else if (requestCode == 4) {
                // Same as request 3 for a sign-out location; afterwards the checked-in customer
                // may be checked out.
                LocationRecord locationRecord = LocationCaptureActivity.extractLocation(data);
                if (locationRecord != null) {
                    locationRecord.setPurpose(60);
                    locationRecord.setStartStopWorkId(preferences.getLong("startWorkForId", 0L));
                    LocationsDao.getInstance(getApplicationContext()).update(locationRecord);

                    long workRecordId = locationRecord.getId();
                    ArrayList<NeighboringCellInfoDto> neighboringCellInfoList = LocationCaptureActivity.extractNeighboringCellInfos(data);
                    if (neighboringCellInfoList != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto cellInfoDto : neighboringCellInfoList) {
                            cellInfoDto.setLocationId(workRecordId);
                            neighboringCellInfoDao.save(cellInfoDto);
                        }
                    }
                    // Checks out the checked-in customer when work stops, if configured
                    Long customerId = preferences.getNullableLong("checkInCustomer");
                    if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                        // Stays true only when a check-out away from the customer is forced
                        boolean forcedCheckOut = true;
                        // With proximity on, a customer far away is checked out only when
                        // "forceCustomerCheckOut" is on, and then as a forced check-out; a near
                        // customer, or proximity off, gives a normal check-out.
                        if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
                            Location location = locationRecord.getLocation();
                            if (!AppUtils.isNearCustomer(context, location, customerId)) {
                                if (!preferences.getBoolean("forceCustomerCheckOut", false)) {
                                    return;
                                }
                            } else {
                                forcedCheckOut = false;
                            }
                        } else {
                            forcedCheckOut = false;
                        }
                        AppUtils.checkOutCustomer(getApplicationContext(), null, false, forcedCheckOut);
                    }
                }
            } else if (requestCode == 123) {

                // Kept in fields because the form steps (requests 1 and 2) return later and need
                // the same location and cells.
                capturedLocation = LocationCaptureActivity.extractLocation(data);
                capturedCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
                // A stored value of 1 requires a reason or form at sign-in; 0, the default, does
                // not.
                boolean startWorkReasonRequired = preferences.getInt("startWorkReasonRequired",0) == 1;
                // A null location stops the flow here; the switch is then reset by the
                // SignInStatusTask that onResume runs.
                if (capturedLocation != null) {
                    // hasCheckedIn was read in onWorkButtonClick, so true means this capture is
                    // for signing out.
                    if (hasCheckedIn) {
                        // The switch stays on while the sign-out is being confirmed.
                        updateWorkToggle(Boolean.TRUE);
                        loadSignOutSettings();
                        // Without the stop dialog setting and without a sign-out form, the user
                        // signs out immediately.
                        if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.SettingsKeys.DEFAULT_SHOW_STOP_WORK_DIALOG) || (hasSignOutForm && formMode == 1)) {
                            // The sign-out form path needs signOutFormId. If it is null, control
                            // falls through to the confirm or direct stop paths even when a form
                            // is configured.
                            if (hasSignOutForm && formMode == 1 && signOutFormId != null) {
                                // The advanced form engine gets the captured location with the
                                // sign-out form; both kinds of form return through request 2.
                                Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.createLocationIntent(context, signOutFormId, FormController.FormAction.FILL_SIGN_OUT_FORM, capturedLocation) : FormActivity.createIntent(context, signOutFormId, false);
                                startActivityForResult(intent, 2);
                            } else if (AppUtils.isModernFlow(preferences)) {
                                // The modern flow confirms first; the older flow signs out
                                // immediately.
                                confirmStopWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, null);
                            } else {
                                stopWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, null);
                            }
                        } else {
                            stopWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, null);
                        }
                    } else {
                        // Sign-in path: the form settings are loaded first because the branches
                        // below read them.
                        loadSignInSettings();
                        if (captureSelfieAtStart) {
                            // Selfie media comes back with the capture result as "mediaPath" and
                            // "mediaId" extras.
                            hasMedia = true;
                            mediaPath = data.getStringExtra("mediaPath");
                            mediaId = data.getLongExtra("mediaId", 0L);
                            StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                            // The record is saved now so that its id exists for "startWorkForId",
                            // the tracking update and the location link below.
                            startWorkStopWorkDao.save(startWorkStopWorkLocation,null);

                            preferences.putString("startWorkForId", startWorkStopWorkLocation.getId() + "");
                            // The latest fused fix is recorded for tracking with purpose 50 and
                            // this record's id.
                            if (lastLocation != null) {
                                AppUtils.updateLocationTracking(context.getApplicationContext(), lastLocation, false, 50, null, startWorkStopWorkLocation.getId());
                            }
                            capturedLocation.setPurpose(50);
                            capturedLocation.setStartStopWorkId(startWorkStopWorkLocation.getId());
                            locationsDao.update(capturedLocation);

                            // A mediaId of 0 means no selfie was stored, so the record's media id
                            // stays unset.
                            if (mediaId != 0L) {
                                startWorkStopWorkLocation.setMediaId(mediaId);
                            }
                            startWorkStopWorkLocation.setDirty(true);
                            startWorkStopWorkLocation.setStartWorkTime(new Date());
                            startWorkStopWorkLocation.setMediaPath(mediaPath);
                            // A reason or sign-in form is still needed: the form opens for request
                            // 1 when it exists, otherwise sendStartWork asks for the reason and
                            // reports back to itemListener.
                            if (startWorkReasonRequired || (hasInSignForm && formMode == 1)) {
                                if (hasInSignForm && formMode == 1 && signInFormId != null) {
                                    Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.createEditIntent(context, signInFormId, FormController.FormAction.FILL_SIGN_IN_FORM) : FormActivity.createIntent(context, signInFormId, true);
                                    startActivityForResult(intent, 1);
                                } else {
                                    AppUtils.sendStartWork(context, itemListener, "performStartWorkUpdate", lastLocation, startWorkStopWorkLocation.getId(), mediaId, mediaPath, capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells);
                                }
                            } else {
                                // Nothing else is needed: the record is saved again with its start
                                // time and media, services are started, and WorkStateTask flips
                                // "working".
                                startWorkStopWorkDao.save(startWorkStopWorkLocation,null);
                                checkAndStartBackgroundServices();
                                new WorkStateTask().execute();
                            }
                        } else {
                            // Without a selfie, a sign-in form in form mode 1 also needs
                            // signInFormId. Without one, the flow falls to the reason, confirm or
                            // direct start paths.
                            if (hasInSignForm && formMode == 1 && signInFormId != null) {
                                // The switch shows as on while the sign-in form is open.
                                updateWorkToggle(Boolean.TRUE);
                                Intent intent = preferences.isAdvancedFormsEnabled() ? AdvancedFormActivity.createEditIntent(context, signInFormId, FormController.FormAction.FILL_SIGN_IN_FORM) : FormActivity.createIntent(context, signInFormId, true);
                                startActivityForResult(intent, 1);
                            } else {
                                if (startWorkReasonRequired) {
                                    // hasMedia decides whether the stored media id and path go
                                    // along with the reason request.
                                    if (hasMedia) {
                                        AppUtils.sendStartWork(this, itemListener, "performStartWorkUpdate", null, null, mediaId, mediaPath, capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells);
                                    } else {
                                        AppUtils.sendStartWork(this, itemListener, "performStartWorkUpdate", null, null, 0L, null, capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells);
                                    }
                                } else {
                                    // The modern flow confirms before signing in; the older flow
                                    // signs in immediately.
                                    if (AppUtils.isModernFlow(preferences)) {
                                        confirmStartWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells);
                                    } else {
                                        startWork(capturedLocation, (ArrayList<NeighboringCellInfoDto>) capturedCells, null);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (requestCode == 1001) {

                // Result of the current-location dialog started for 1001; the callback object and
                // the location come back as extras.
                if (data != null) {
                    CurrentLocationCallback object = (CurrentLocationCallback) data.getSerializableExtra("object");
                    Location location = (Location) data.getParcelableExtra("location");

                    if (object != null) {
                        // With check-in enabled, the activity is allowed only when
                        // ensureCheckInAllowed passes; then the check-in is recorded. Otherwise
                        // nothing else runs.
                        if (CustomersActivity.checkInEnabled) {
                            Long customerId = preferences.getLong("checkInCustomer", 0L);

                            CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = object.getCheckInOutContinueOptionsDto();

                            if (AppUtils.ensureCheckInAllowed(" to perform this activity.", context, customerId, locationCallback, "performActionAddActivity", checkInOutContinueOptionsDto, location, object, this)) {
                                AppUtils.recordCheckIn(this.context, customerId, checkInOutContinueOptionsDto, false);
                            } else {
                                return;
                            }

                        } else {
                            // With check-in disabled, a full check-in starts for the customer
                            // named in the callback.
                            AppUtils.startCheckIn(this, locationCallback, object.getCheckInOutContinueOptionsDto(), object.getAction(), object.getLocalCustomerId(), location, object, false,false);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + object, Toast.LENGTH_LONG).show();

                    }
                }
            } else if (requestCode == 1111) {

                // Only a sync pass started from the exit check closes the app; a sync started from
                // the menu just returns here.
                if (data != null && data.getBooleanExtra("fromAppExit",false)) {
                    superOnBackPressed();
                }
            } else if (requestCode == 1234) {
                // The OCR photo is expected at img-ocr.jpg inside a folder named after the app on
                // external storage.
                String fileName = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-ocr.jpg";
                File imageFile = new File(fileName);
                Uri croppedImageUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider",
                        imageFile) : Uri.fromFile(imageFile);
                // The form spec chosen in the picker is read from the static
                // FormSpecsActivity.lastFormSpecId, and its field labels are what OCR looks for.
                Long formSpecId = FormSpecsActivity.lastFormSpecId;
                List<String> formRegions = FieldSpecDao.getInstance(context).getFieldLabels(formSpecId);

                new OcrFormTask(formRegions, croppedImageUri, formSpecId).execute();
            } else if (requestCode == 5004) {
                // Opens the customer form chosen in the capture screen for the checked-in
                // customer; the spec id defaults to 0 when the extra is missing.
                Long customerId = preferences.getNullableLong("checkInCustomer");
                Intent intent = AdvancedFormActivity.createEditIntent(this, data.getLongExtra(LocationCaptureActivity.EXTRA_FORM_SPEC_ID, 0L), FormController.FormAction.FILL_CUSTOMER_FORM, customerId, null, false);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        if (id == R.id.startStopWorkSwitch) {
            // The switch is disabled so repeated taps cannot start a second flow; SignInStatusTask
            // or restoreWorkToggle enables it again.
            buttonView.setEnabled(false);
            onWorkButtonClick(buttonView);
        }
    }

    @Override
    public void onClick(View view) {
        // Home icons carry their item id under home_screen_icon_id; their plain tag is free for
        // the label. A view without this tag cannot be dispatched.
        Object id = view.getTag(R.id.home_screen_icon_id);
        if (id == null) {
            Toast.makeText(this, "Unable to perform this action, please contact technical support", Toast.LENGTH_LONG).show();
            return;
        }

        // The tag holds either a home screen icon type or a drawable/view id
        switch ((int) id) {
            case 2:
                onCustomersButtonClick(view);
                break;
            case 8:
                onKnowledgeBaseButtonClick(view);
                break;
            case 10:
                onFormsButtonClick(view);
                break;
            case 12:
                onJobsButtonClick(view);
                break;
            case 16:
                onAgendaButtonClick(view);
                break;
            case 18:
                openRoutePlans(view);
                break;
            case 20:
                openApprovals(view);
                break;
            case 22:
                onMessagesButtonClick(view);
                break;
            case 24:
                // For leaves the plain tag (the icon label) is passed on as the screen title.
                onLeavesButtonClick(view, view.getTag().toString());
                break;
            case 26:
                onHolidaysButtonClick(view);
                break;
            case 28:
                onSettingsButtonClick(view);
                break;
            case 30:
                onHelpButtonClick(view);
                break;
            case 36:
                onReportsButtonClick(view);
                break;
            case 38:
                // The label tag becomes the planner title.
                openDayPlans(view.getTag().toString());
                break;
            case 40:
                locateEmployeesFromIcon(view);
                break;
            case 42:
                onEmployeesChatButtonClick(view);
                break;
            case 44:
                onCalendarButtonClick(view);
                break;
            case 46:
                onMyEffortButtonClick(view);
                break;
            case 48:
                onTravelHistoryButtonClick(view);
                break;
            case 50:
                onInvitationsButtonClick(view);
                break;
            case 52:
                openCustomersAnniversary(view);
                break;
            case 56:
                locateEmployeesHidden(view);
                break;
            case R.drawable.csr_ceo_mobile_reports_home:
                openMobileReports(view);
                break;
            case R.drawable.csr_finance_mobile_reports_home:
                openMobileReports(view);
                break;
            case R.drawable.csr_projects_mobile_reports_home:
                openMobileReports(view);
                break;
            case R.drawable.dashboard_home:
                openDashboard(view);
                break;
            case R.drawable.locations_home:
                onLocationsButtonClick(view);
                break;
            case R.drawable.manage_users_home:
                openManageUsers(view);
                break;
            case R.drawable.start_work_home:
                onWorkButtonClick(view);
                break;
            case R.drawable.user_registrations_home:
                openUserRegistrations(view);
                break;
            case R.drawable.work_invitations_home:
                openWorkInvitations(view);
                break;
            // Menu images on icons tag themselves with R.id.itemMenu, so their clicks open the
            // popup instead of the icon's own action.
            case R.id.itemMenu:
                showItemMenu(view);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle follows rotation and size changes.
        if (drawerFragment != null) {
            drawerFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (HomeActivity.isLocationEnabled) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            // setAlwaysShow(true) asks for the settings dialog even when the user refused it
            // before.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(this);
        } else if (googleApiClient != null && googleApiClient.isConnected() && AppUtils.isLocationAllowed(EffortProvider.FINE_LOCATION_PERMISSION, this.context)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        // Cleared on every connection, so only the connection right after the flag was set runs
        // the settings check.
        HomeActivity.isLocationEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes before
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // These self-references must be set before any task or helper below uses them as a context
        // or callback.
        context = this;
        itemListener = this;
        locationCallback = this;
        setContentView(R.layout.activity_home);
        // Default switch labels from resources; the label of icon 32 may replace them once
        // HideLayoutTask runs.
        notWorkingLabel = getString(R.string.startWorkStopWorkText);
        stopLabel = getString(R.string.stopWorkText);

        mainLayout = findViewById(R.id.banner);
        bannerImage = findViewById(R.id.banner_image);
        appLogo = findViewById(R.id.app_logo);
        leaveLabels = new HashMap<>();
        // Preferences are needed by almost every later step, so they are loaded right after the
        // views.
        preferences = SettingsStore.getInstance(getApplicationContext());
        favouriteMappingDao = FavouriteMappingDao.getInstance(getApplicationContext());
        startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        attendanceStore = HomeScreenIconDao.getInstance(getApplicationContext());
        quickLinkDao = QuickLinkDao.getInstance(getApplicationContext());
        HomeScreenIconMediaDao.getInstance(getApplicationContext());
        appDataHelper = FormSpecDao.getInstance(getApplicationContext());
        dataCache = EntitySpecDao.getInstance(getApplicationContext());
        employeeStore2 = WorkSpecRepository.getInstance(getApplicationContext());
        workSpecPermissionDao = WorkSpecPermissionDao.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        employeeStore = JobsDao.getInstance(getApplicationContext());
        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
        employeeRepo = EmployeeDao.getInstance(getApplicationContext());
        startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
        assignedRouteStore = AssignedRouteStore.getInstance(getApplicationContext());
        messageDao = MessageDao.getInstance(getApplicationContext());
        holidayDao = HolidayDao.getInstance(getApplicationContext());
        namedLocationStore = NamedLocationStore.getInstance(getApplicationContext());
        helpStore = InvitationDao.getInstance(getApplicationContext());
        jobStore = DayPlannerDao.getInstance(getApplicationContext());
        // App-wide initialisation and default settings run before any setting below is read.
        AppUtils.initialiseApp(getApplicationContext());
        AppUtils.initDefaults(getApplicationContext());
        leaveStore = LeaveStore.getInstance(getApplicationContext());
        customEntitySpecStore = CustomEntitySpecStore.getInstance(getApplicationContext());
        anniversaryRepository = AnniversaryRepository.getInstance(getApplicationContext());
        signInModuleDao = SignInModuleDao.getInstance(getApplicationContext());
        // Tracking type 2 is the default; type 3 disables the mock-location flag below.
        int empTrackTypeId = preferences.getInt("empTrackTypeId", 2);
        appSettings = CustomerRepository.getInstance(getApplicationContext());
        customerStore = FormRepository.getInstance(getApplicationContext());
        formStore = FormsGroupingDao2.getInstance(getApplicationContext());
        formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getApplicationContext());
        formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(getApplicationContext());
        formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(getApplicationContext());
        employeeSignInTerritoryStore = EmployeeSignInTerritoryStore.getInstance(getApplicationContext());
        formHelper = TerritoryDao.getInstance(getApplicationContext());

        // Only on a fresh start: a recreation after rotation has a saved state and does not open
        // the default screen again.
        if (savedInstanceState == null) {
            AppUtils.clearPendingState();
            if (getIntent() != null && getIntent().hasExtra("navigationScreen")) {
                openDefaultScreen(getIntent().getStringExtra("navigationScreen"));
                // "Home" is not opened by openDefaultScreen, so the home screen routine runs
                // instead.
                if ("Home".equals(getIntent().getStringExtra("navigationScreen")))
                    AppUtils.openHomeScreen(context);
            } else
                AppUtils.openHomeScreen(context);
        }

        // Notification targets open only when the device is not blocked by the root check.
        if (getIntent() != null && getIntent().hasExtra("launchedFromNotification") && !isDeviceBlocked())
            openNotificationTarget();

        // A launch marked "isMocked" flags mock location except for tracking type 3; every other
        // launch clears the flag.
        if (getIntent() != null && getIntent().hasExtra("isMocked") && empTrackTypeId != 3) {
            AppUtils.flagMockLocation(context);
        } else {
            AppUtils.clearMockLocationFlag(context);
        }

        // Deep links of the form ?type=..&id=.. open a record. A non-numeric id becomes 0, and
        // openEntityByType ignores an id of 0.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
            Uri data = getIntent().getData();
            String entityId = data.getQueryParameter("id");
            String entityType = data.getQueryParameter("type");
            if (!TextUtils.isEmpty(entityType) && !TextUtils.isEmpty(entityId)) {
                long longEntityId;
                try {
                    longEntityId = Long.parseLong(entityId);
                } catch (Exception e) {
                    longEntityId = 0L;
                }
                openEntityByType(entityType, longEntityId);
            }
        }
        // A new client replaces the shared one on every create; onResume connects it through
        // connectGoogleApiClient.
        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(getApplicationContext());
        apiBuilder.addApi(LocationServices.API);
        apiBuilder.addConnectionCallbacks(this);
        apiBuilder.addOnConnectionFailedListener(this);
        googleApiClient = apiBuilder.build();

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The spinner stays hidden until SyncMenuTask sees a sync running.
        progressSpinner.setVisibility(View.GONE);


        appSettings = CustomerRepository.getInstance(getApplicationContext());

        // Shows the checkout tip for a checked-in customer as soon as the screen opens.
        new TipLoadTask().execute();
        // Any pending launch kept by the application is cleared now that the home screen is open.
        EffortApplication.setPendingLaunch(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        new TitleLoadTask().execute();
        signInSwitch = (SwitchCompat) findViewById(R.id.startStopWorkSwitch);
        progressContainer = (LinearLayout) findViewById(R.id.startStopWorkLayout);
        statusLabel = (TextView) findViewById(R.id.startStopWorkLabel);
        signedInText = (TextView) findViewById(R.id.startWorkTimeTv);
        syncPendingItemsButton = (Button) findViewById(R.id.syncPendingItems);
        draftItemsButton = (Button) findViewById(R.id.draftsFormItems);
        nearByCustomersButton = (Button) findViewById(R.id.nearByCustomersWorks);
        nearByCustomersLine = findViewById(R.id.nearByCustomersWorksLine);
        locationEnabled = preferences.getBoolean("showNearby", false);
        pendingTracksLayout = (LinearLayout) findViewById(R.id.pendingTracksLayout);
        containerLayout = (LinearLayout) findViewById(R.id.draftsLayout);
        formApprovalsLayout = (LinearLayout) findViewById(R.id.formApprovals);
        footerContainer = (LinearLayout) findViewById(R.id.leaveApprovals);
        hugeSyncLayout = (LinearLayout) findViewById(R.id.hugeSyncMsgLayout);
        syncPendingTracksButton = (Button) findViewById(R.id.syncPendingTracks);
        findViewById(R.id.syncPendingTracksLine);
        draftFormItemsLine = findViewById(R.id.draftFormItemsLine);
        hugeSyncText = (TextView) findViewById(R.id.hugeSync);

        // The long-sync banner is shown early; HideLayoutTask later sets its text and hides it
        // when the setting goes off.
        if (preferences.getBoolean("hugeResponseInsync", false)) {
            hugeSyncLayout.setVisibility(View.VISIBLE);
            // Selecting the text view lets a marquee text scroll.
            hugeSyncText.setSelected(true);

        }
        // While working, the start time of today's record is shown at once; SignInStatusTask later
        // replaces it with "Signed in at".
        if (preferences.getBoolean("working", false)) {
            StartWorkStopWorkLocation latestStartWorkToday = startWorkStopWorkDao.getLatestStartWorkToday();
            if (latestStartWorkToday != null && latestStartWorkToday.getStartWorkTime() != null) {
                String startWorkTime = AppUtils.getTimeFormat(getApplicationContext()).format(latestStartWorkToday.getStartWorkTime());
                signedInText.setText(Html.fromHtml("Started at: " + startWorkTime));
                signedInText.setVisibility(View.VISIBLE);
            }


        } else {
            signedInText.setVisibility(View.GONE);
        }

        findViewById(R.id.syncPendingTracksLine);
        syncPendingItemsLine = findViewById(R.id.syncPendingItemsLine);
        pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
        pendingJobInvitationsLine = findViewById(R.id.pendingJobInvitationsLine);
        findViewById(R.id.formApprovalsLine);
        findViewById(R.id.leaveApprovalsLine);
        syncPendingItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
                // REORDER_TO_FRONT brings an existing pending tasks screen forward instead of
                // opening another.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });


        draftItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, DraftFormsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });




        syncPendingTracksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The same screen opens filtered to pending tracks.
                intent.putExtra("pendingTracks", true);
                startActivity(intent);
            }
        });
        pendingWorkInvitationsButton = (Button) findViewById(R.id.pendingWorkInvitations);
        pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, WorkAndActionInvitationsActivity.class);
                startActivity(intent);
            }
        });

        pendingJobInvitationsButton = (Button) findViewById(R.id.pendingJobInvitations);
        pendingJobInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, JobsActivity.class);
                intent.setAction("pendingInvitations");
                startActivity(intent);
            }
        });
        actionableWorksLayout = (LinearLayout) findViewById(R.id.ActionableWorks);

        pendingFormApprovalsButton = (Button) findViewById(R.id.pendingFormApprovals);
        pendingFormApprovalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AdvancedFormsActivity.newIntentFromHome(HomeActivity.this.context, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
                startActivity(intent);
            }
        });


        pendingLeaveApprovalsButton = (Button) findViewById(R.id.pendingLeaveApprovals);
        pendingLeaveApprovalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, LeavesActivity.class);
                // The leave label stored under 24 becomes the title when known; the list opens on
                // tab 0 from the dashboard.
                if (leaveLabels != null && leaveLabels.containsKey(24)) {
                    intent.putExtra("title", leaveLabels.get(24));
                }
                intent.putExtra("fromDashboard", true);

                intent.putExtra("TAB", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });


        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        // The drawer receives the title and display name held at this moment; TitleLoadTask fills
        // them asynchronously.
        drawerFragment.configure(R.drawable.ic_drawer_home, appTitle, displayName, this);
        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The status fragment starts hidden.
        transaction.hide(statusFragment);
        transaction.commit();
        setupFab();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Consume all touches on the coordinator layout
        ((CoordinatorLayout) findViewById(R.id.coordinateLayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the coordinator layout.
                return true;
            }
        });
        AppUtils.applyPreferences(context, preferences);
        // Decides between month and day planner for the planner icon and its title.
        activeTab = preferences.getInt("dailyPlanType", 1);
        AppUtils.initUserContext(context);
        // Crash reports are tagged with the employee id and the stored "code" value.
        FirebaseCrashlytics.getInstance().setUserId(preferences.getLongOr("employeeId", 0l) + "");
        FirebaseCrashlytics.getInstance().setCustomKey("IMEI", preferences.getStringOr("code", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sync item's icon and visibility are set asynchronously by SyncMenuTask.
        getMenuInflater().inflate(in.dorsanex.siemens.R.menu.home, menu);
        new SyncMenuTask(menu).execute();
        return true;
    }

    /**
     * Runs the stored default customer action, or the customer list when no default is stored or
     * actions are restricted. A stored value that is neither view nor add, such as "" after a
     * reset, opens the action dialog.
     */
    public void onCustomersButtonClick(View view) {
        boolean customerDefaultExist = preferences.hasSetting("customer_default_action_key");
        String customerAction = preferences.getString("customer_default_action_key", "");
        if (!AppUtils.isActionRestricted(getApplicationContext()) && customerDefaultExist) {
            if (customerAction.equalsIgnoreCase("viewCustomer")) {
                openCustomerView("From home icon");
            } else if (customerAction.equalsIgnoreCase("addCustomer") && !AppUtils.isActionRestricted(getApplicationContext())) {
                openAddCustomer("From home icon");
            } else {
                showActionDialog("customer_action", 2L);
            }
        } else {
            openCustomerView("From home icon");
        }
    }

    public void onEmployeesChatButtonClick(View view) {
        AppUtils.logEvent("actionClick", "chats", "From home icon", getClass().getSimpleName());
        // The MQTT connection is started before the chat list opens so that messages can arrive.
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
        // Opens all forms on the "ALL" tab; this icon does not use a per-form default action.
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

    /**
     * Runs the stored default job action, like the customers icon: with no key or restricted
     * actions the job list opens, and "" after a reset opens the action dialog.
     */
    public void onJobsButtonClick(View view) {
        boolean jobDefaultExist = preferences.hasSetting("job_default_action_key");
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
        // Managers get the dashboard in its online mode. The check is skipped when the stored
        // employee id is null or the text "null".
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
        // The drawer toggle gets the item first; when it handles it, nothing else runs.
        boolean handled = drawerFragment.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int driftMenuId = item.getItemId();
        switch (driftMenuId) {
            case android.R.id.home:
                finish();
                break;
            case in.dorsanex.siemens.R.id.sync:
                // Sync needs a network; without one only a toast is shown.
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                } else {
                    // With the progress screen enabled, launchSyncProgress opens it only when
                    // "showSyncStatusDialog" is on; otherwise a background sync starts.
                    if (AppUtils.isSyncProgressEnabled(getApplicationContext())) {
                        launchSyncProgress(false);
                    } else {
                        AppUtils.startSync(getApplicationContext(), "HomeActivitySyncOption");
                    }
                    supportInvalidateOptionsMenu();
                    // Forced, so with the progress dialog setting on no snackbar is shown next to
                    // the progress screen.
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
        // Receivers and location updates are released so they do not outlive the visible screen;
        // onResume registers them again.
        EffortApplication.activityPaused(this);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        // Unregistering the second receiver is guarded against IllegalArgumentException.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver2);
        } catch (java.lang.IllegalArgumentException illegal) {
        }
        // Fused updates are removed before the shared client disconnects.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerFragment != null) {
            // The drawer toggle is synced after the saved state has been restored.
            drawerFragment.syncDrawerState(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The tip is reloaded each time the screen comes back to the front.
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
        // Every permission result goes to AppUtils; request 5 also gets the extra processing.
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
        // Returning from another screen rebuilds the menu and grid; onResume then runs its own
        // rebuild too.
        supportInvalidateOptionsMenu();
        new HideLayoutTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sync progress broadcasts update the snackbar while the screen is visible.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver2, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
        AppUtils.checkAppState(this);
        EffortApplication.activityResumed();
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }
        // Switch, title and location client are refreshed on each resume, before the receivers
        // below.
        new SignInStatusTask().execute();
        new TitleLoadTask().execute();
        connectGoogleApiClient();
        AppUtils.ensureTrackingServices(context);
        // Services, alarms and reminders are checked again on each resume so they match the
        // current settings and work state.
        checkAndStartBackgroundServices();
        AppUtils.checkPendingAlarms(context);
        AppUtils.scheduleWorkAlarms(context, null);
        AppUtils.scheduleStartWorkReminder(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_ACTION);
        intentFilter.addAction("test");
        intentFilter.addAction("time");
        intentFilter.addAction("connected");
        // actionLocationCancel, sent from the 456 result, is received here to reset the switch.
        intentFilter.addAction("actionLocationCancel");
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, intentFilter);
        // Not forced, so a new sync snackbar is built even when the progress dialog setting is on.
        showSyncStatusSnackbar(false);
        supportInvalidateOptionsMenu();
        AppUtils.schedulePeriodicSync(context);
        // Rebuilds the grid, banners and counts after the settings may have changed elsewhere.
        new HideLayoutTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The client is static and may outlive this activity, so this activity's callbacks are
        // removed from it before it goes away.
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    public void onSettingsButtonClick(View view) {
        AppUtils.logEvent("actionClick", "settings", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        // The settings title comes from the label stored under 28 while building the grid; it is
        // null when that icon was not drawn.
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
        // Opens the pending tasks screen, reusing an existing instance.
        Intent intent = new Intent(context, PendingTasksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void onWorkButtonClick(View view) {
        // hasCheckedIn records the state at the tap; the rest of the flow, up to the 123 result,
        // treats true as a sign-out.
        hasCheckedIn = preferences.getBoolean("working", false);
        if (hasCheckedIn) {
            AppUtils.scheduleWorkAlarms(context, null);
        }
        if (!hasCheckedIn) {
            // A start-work reminder is scheduled while not working; the working state instead
            // reschedules the work alarms.
            AppUtils.scheduleStartWorkReminder(getApplicationContext());
        }
        captureSelfieAtStart = preferences.getBoolean("captureImageAtStartWork", false);
        AppUtils.logEvent("actionClick", "stopwork and startwork", "From home icon", getClass().getSimpleName());
        // Leave checks apply only to sign-in; signing out ignores them.
        final boolean isOnLeave = leaveStore.hasOngoingLeaveToday();
        final boolean isOnPendingApprovalLeave = leaveStore.hasPendingLeaveToday();
        // The work flow runs only when location settings pass and the action is not restricted;
        // otherwise the switch is put back, and no toast is shown for either failure here.
        if (AppUtils.checkLocationSettings(context)) {
            if (!AppUtils.isActionRestricted(getApplicationContext())) {
                if (hasCheckedIn) {
                    // The switch is put back to the current state until the capture result decides
                    // the change.
                    updateWorkToggle(true);
                } else {
                    updateWorkToggle(false);
                }
                // Stopping work, or starting it with no leave: go straight to location capture
                if (!isOnPendingApprovalLeave && !isOnLeave || hasCheckedIn) {
                    final LocationCheckTask locationCheckTask = new LocationCheckTask();
                    locationCheckTask.execute();
                } else {
                    // A leave waiting for approval gets its own message; otherwise the message for
                    // an approved leave today is shown. For example, not working with a pending
                    // leave shows the applied-leave message, and Yes then runs the location check.
                    String message = isOnPendingApprovalLeave ? getString(in.dorsanex.siemens.R.string.start_work_dialog_applied_leave) : getString(in.dorsanex.siemens.R.string.start_work_dialog_on_leave);
                    showConfirmDialog(true, message);
                }

            } else {
                // Location off or a restricted action ends the flow here and puts the switch back.
                restoreWorkToggle(view);
            }
        } else {
            restoreWorkToggle(view);
        }
    }

    /**
     * Puts the switch back to the state read at the tap. It is enabled again only when the tap
     * came from the switch itself; from an icon or a notification (view null) its enabled state is
     * left alone.
     */
    private void restoreWorkToggle(View view) {
        updateWorkToggle(hasCheckedIn);
        if (signInSwitch != null && view == signInSwitch) {
            signInSwitch.setEnabled(true);
        }
    }

    public void openDayPlans(String title) {
        AppUtils.logEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
        final Intent intent;
        // A dailyPlanType of 2 opens the month planner; any other value opens the day plan
        // calendar.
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
            AppUtils.continueCheckInOut(this,preferences.getLong("checkInCustomer",0L), checkInOutContinueOptionsDto, signInOrSignOut);
        }
    }

    /**
     * leaveId is used as the title of the leave screens; onClick passes the icon label here.
     */
    public void onLeavesButtonClick(View view, String leaveId) {
        // Same rules as for customers and jobs, using "leave_default_action_key".
        boolean isEnabled = preferences.hasSetting("leave_default_action_key");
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
    public void onActionSelected(String action) {
        new HideLayoutTask().execute();
        switch (action) {
            case "cancel":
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
        lastLocation = location;
    }

    // Loads the sign-in/sign-out settings and opens the location capture screen
    private class LocationCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Values copied from preferences on the background thread and read in onPostExecute.
         */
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

        @Override
        protected Void doInBackground(Void... params) {
            // Tracking type 2 is the default when never stored.
            trackingType = preferences.getInt("empTrackTypeId", 2);
            // The same "locServSignInOut" key is read here as a string for the capture screen and
            // below as an int for the dialog rule.
            reqLocAccuracy = preferences.getString("locServSignInOut", "1");
            isLocationCheckMandatory = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
            startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
            // Integer.parseInt("1") is simply the default 1.
            signInOutMode = preferences.getInt("locServSignInOut", Integer.parseInt("1"));
            proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
            // The employee record carries the work location used for the proximity check.
            workLocation = employeeRepo.getEmployee(preferences.getLong("employeeId", 0L));
            signOutFormSpecId = preferences.getString("signOutFormSpecUniqueId", "");
            // Each form id is null when its stored unique id matches no local form spec.
            signOutFormId = appDataHelper.getIdByUniqueId(signOutFormSpecId);
            signInFormSpecId = preferences.getString("signInFormSpecUniqueId", "");
            signInFormId = appDataHelper.getIdByUniqueId(signInFormSpecId);
            formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
            useAvailableLocations = AppUtils.useAvailableLocations(preferences);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ArrayList<LatLng> locationsList = new ArrayList<>();
            Intent intent;
            // Territories assigned to the employee for sign-in; a null list means none could be
            // read.
            List<Integer> territoryIds = employeeSignInTerritoryStore.getTerritoryIds(preferences.getEmployeeId());
            // With the proximity check on, signing in needs a work location or a territory list.
            // For example, no work coordinates and a null territory list stop a sign-in here with
            // a toast, while a sign-out goes on.
            if (isLocationCheckMandatory) {
                if (workLocation == null || workLocation.getLatitude() == null || workLocation.getLongitude() == null) {
                    if (territoryIds == null) {
                        if (!hasCheckedIn) {
                            Toast.makeText(HomeActivity.this.context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                            // The switch is reset and enabled because the flow ends here without
                            // reaching the capture screen.
                            signInSwitch.setChecked(hasCheckedIn);
                            signInSwitch.setEnabled(true);
                            return;
                        }
                    }
                }
                Double latitude = workLocation != null ? workLocation.getLatitude() : null;
                Double longitude = workLocation != null ? workLocation.getLongitude() : null;
                // The work location counts only when both coordinates exist and neither is 0.
                if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
                    LatLng location = new LatLng(latitude, longitude);
                    locationsList.add(location);
                }
                // Territories are added only for sign-in; a sign-out is checked against the work
                // location alone.
                if (territoryIds != null && territoryIds.size() > 0 && !hasCheckedIn) {
                    for (int i = 0; i < territoryIds.size(); i++) {
                        latitude = formHelper.getLatitude(territoryIds.get(i));
                        longitude = formHelper.getLongitude(territoryIds.get(i));
                        // A territory is skipped only when both of its coordinates are 0.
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
            // The failure text names the current action, for example " You are not near your work
            // location, cannot sign in".
            bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (hasCheckedIn ? "sign out" : "sign in"));

            bundle.putBoolean("signInOrSignOut", hasCheckedIn);
            // With mode 1 the capture screen always shows its dialog. Otherwise a sign-out shows
            // it only when a sign-out form is set, and a sign-in only when a sign-in form is set
            // or a reason is required; in the last case the key is otherwise left out.
            if (signInOutMode != 1) {
                if (hasCheckedIn) {
                    if (formOnSignInSignOut == 0 || signOutFormId == null) {
                        bundle.putBoolean("showDialog", false);
                    } else {
                        bundle.putBoolean("showDialog", true);
                    }
                } else {
                    if ((formOnSignInSignOut != 0 && signInFormId != null) || (startWorkReasonRequired != 0)) {
                        bundle.putBoolean("showDialog", true);
                    }
                }
            } else {
                bundle.putBoolean("showDialog", signInOutMode == 1 ? true : false);
            }
            // A selfie is never asked when signing out with a form or with available locations;
            // otherwise the "captureImageAtStartWork" setting decides, for sign-out too.
            if (formOnSignInSignOut != 0 && signOutFormId != null && hasCheckedIn) {
                bundle.putBoolean("captureSelfie", false);
            } else if (hasCheckedIn && AppUtils.useAvailableLocations(preferences)) {
                bundle.putBoolean("captureSelfie", false);
            } else {
                bundle.putBoolean("captureSelfie", captureSelfieAtStart);
            }
            // An empty list, as when proximity is not mandatory, gives the capture screen no
            // reference locations.
            bundle.putSerializable("LAT_LNG", locationsList);
            bundle.putBoolean("checkOutInCheckInLocation", false);
            bundle.putBoolean("forceCheckIn", false);

            bundle.putInt("proximityRadius", proximityRadius);
            // 2 marks a sign-out capture and 1 a sign-in capture.
            bundle.putInt("currentAction", hasCheckedIn ? 2 : 1);
            intent.putExtras(bundle);
            // The result comes back as request 123 in onActivityResult, which runs the rest of the
            // flow.
            startActivityForResult(intent, 123);
        }

    }

    /**
     * Brings the switch, its label and the sign-in time back in line with the stored "working"
     * flag, then enables the switch and refreshes the status notification.
     */
    private class SignInStatusTask extends AsyncTask<Void, Void, Void> {
        boolean working;
        StartWorkStopWorkLocation lastRecord;

        public SignInStatusTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            working = preferences.getBoolean("working", false);
            // Today's latest start record, read off the main thread; it is null when there is no
            // sign-in today.
            lastRecord = startWorkStopWorkDao.getLatestStartWorkToday();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (signInSwitch != null) {
                // The listener is detached so setChecked does not start the work flow.
                signInSwitch.setOnCheckedChangeListener(null);
                signInSwitch.setChecked(working);
                if (working) {
                    statusLabel.setText(stopLabel);
                    // "signOutCondition" defaults to 1.
                    int signOutCondition = preferences.getInt("signOutCondition", 1);
                    if (lastRecord != null && lastRecord.getStartWorkTime() != null) {
                        String signInAt = "";
                        // A sign-in from today shows only the time; one from an earlier day shows
                        // date and time.
                        if (DateUtils.isToday(lastRecord.getStartWorkTime().getTime())) {
                            signInAt += AppUtils.getTimeFormat(context).format(lastRecord.getStartWorkTime());
                        } else
                            signInAt += AppUtils.getDateTimeFormat(getApplicationContext()).format(lastRecord.getStartWorkTime());
                        signedInText.setText(Html.fromHtml("Signed in at: " + signInAt));
                        signedInText.setVisibility(View.VISIBLE);
                    } else {
                        // With no record today and condition 1, the most recent start record is
                        // shown with its date, which covers a sign-in left open from an earlier
                        // day.
                        if (signOutCondition == 1 && lastRecord == null) {
                            StartWorkStopWorkLocation latestWork = startWorkStopWorkDao.getLatestStartWork();
                            if (latestWork != null && latestWork.getStartWorkTime() != null) {
                                String signInAt = AppUtils.getDateTimeFormat(getApplicationContext()).format(latestWork.getStartWorkTime());
                                signedInText.setText(Html.fromHtml("Signed in at: " + signInAt));
                                signedInText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    statusLabel.setText(notWorkingLabel);
                    signedInText.setVisibility(View.GONE);
                }
                // Enabling here undoes the disable done in onCheckedChanged.
                signInSwitch.setEnabled(true);
                signInSwitch.setOnCheckedChangeListener(HomeActivity.this);
            }
            AppUtils.refreshStatusNotification(getApplicationContext());
        }
    }

    /**
     * Flips the stored "working" flag after a start or stop, restarts tracking when its active
     * state changes, refreshes the switch, and schedules or cancels the work end alarm and
     * reminders.
     */
    private class WorkStateTask extends AsyncTask<Void, Void, Void> {
        boolean wasWorking;
        boolean onlineBefore;
        boolean onlineAfter;
        boolean workingNow;
        WorkingHour calendarDay;

        public WorkStateTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The state before the change, read on the background thread.
            wasWorking = preferences.getBoolean("working", false);
            onlineBefore = AppUtils.isTrackingActive(getApplicationContext());
            // The toggle runs on the main looper ahead of onPostExecute, which reads the new state.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // With "signInSignOutRecordFromServer" on, "working" is written back
                            // unchanged; otherwise it is inverted. For example, wasWorking false
                            // with the server flag off stores "true", and tracking alarms are then
                            // scheduled.
                            if (preferences
                                    .getBoolean("signInSignOutRecordFromServer", false)) {
                                preferences.setSetting("working", wasWorking ? "true" : "false");
                            } else {
                                preferences.setSetting("working", !wasWorking ? "true" : "false");
                            }
                            if (preferences.getBoolean("working", false)) {
                                AppUtils.scheduleTrackingAlarms(context);
                                AppUtils.startTrackingServices(context);
                            }
                            else {
                                AppUtils.cancelTrackingAlarms(context);
                            }
                            // Tracking settings are reloaded after the alarms match the new state.
                            AppUtils.refreshTrackingSettings();
                        }
                    });
            // Calendar numbers the days of the week from 1 (Sunday) to 7 (Saturday); the working
            // hours of today's row give the end time.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            WorkingHoursDao calendarDayStore = WorkingHoursDao.getInstance(getApplicationContext());
            calendarDay = calendarDayStore.findByDayOfWeek(dayOfWeek);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onlineAfter = AppUtils.isTrackingActive(getApplicationContext());
            workingNow = preferences.getBoolean("working", false);
            // Tracking is restarted only when the active state differs across the toggle.
            if (onlineBefore != onlineAfter) {
                EffortApplication.stopTracking();
                EffortApplication.startTracking();
            }
            // The switch is refreshed from the new stored state.
            new SignInStatusTask().execute(new Void[0]);
            if (workingNow) {
                // A working-day end alarm is set only when today has working hours with an end
                // time.
                if (calendarDay != null && calendarDay.getEndTime() != null) {
                    AppUtils.scheduleWorkEndAlarm(context, calendarDay.getEndTime().getTime());
                }
                AppUtils.enableWorkReminders(getApplicationContext());
            } else {
                AppUtils.disableWorkReminders(getApplicationContext());
            }
            if (statusFragment != null)
                statusFragment.refresh();
        }
    }

    /**
     * Sets the sync menu icon from the pending count and swaps the item for the spinner while a
     * sync runs.
     */
    private class SyncMenuTask extends AsyncTask<Void, Void, Void> {
        int pendingItems;
        Menu menu;

        public SyncMenuTask(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The count can read storage, so it is taken off the main thread.
            pendingItems = AppUtils.getPendingItemsCount(getApplicationContext(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Pending items switch the icon to the pending version; none shows the plain refresh
            // icon.
            if (pendingItems > 0)
                menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
            else
                menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
            // During a sync the item is hidden and the spinner shown; otherwise the item shows
            // unless the drawer is open, and the snackbar is dismissed.
            if (AppUtils.isSyncInProgress(getApplicationContext())) {
                menu.findItem(R.id.sync).setVisible(false);
                progressSpinner.setVisibility(View.VISIBLE);
            } else {
                menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
                progressSpinner.setVisibility(View.GONE);
                if (messageSnackbar != null)
                    messageSnackbar.dismiss();
            }
        }
    }

    /**
     * Rebuilds the whole home screen. doInBackground reads labels, rights, icons, quick links and
     * counts; onPostExecute gates the switch, sets every banner and redraws the favourites and the
     * icon grid. Any state change is made visible by starting another run.
     */
    private class HideLayoutTask extends AsyncTask<Void, Void, Void> {

        private boolean viewRouteAllowed;

        private boolean addLeaveAllowed;

        private boolean viewLeaveAllowed;

        private boolean modifyLeaveAllowed;

        private boolean deleteLeaveAllowed;

        private boolean addJobEnabled;

        private boolean viewJobEnabled;

        private boolean modifyJobEnabled;

        private boolean addCustomEntityAllowed;
        private boolean viewCustomEntityAllowed;
        private boolean modifyCustomEntityAllowed;
        int workInvitationCount;
        int jobInvitationCount;
        boolean showInvitationsEnabled;
        int chatCount;
        /**
         * The active spec of the work icon being drawn; reset for each type 4 item.
         */
        WorkSpec activeWorkSpec;

        boolean addFormAllowed;

        private boolean agendaVisible;

        boolean viewFormAllowed;
        private boolean routeVisible;

        boolean modifyFormAllowed;
        private boolean formVisible;

        String recordLabel;
        private boolean messageVisible;
        boolean addKbEnabled;
        private boolean knowledgeBaseVisible;
        boolean viewKbEnabled;
        private boolean leaveVisible;
        boolean modifyKbEnabled;
        private boolean holidayVisible;
        boolean addMapEnabled;
        private boolean settingVisible;
        boolean viewMapEnabled;
        private boolean helpVisible;
        boolean modifyMapEnabled;
        private boolean jobVisible;
        String recordSubtitle;
        private boolean reportsVisible;
        String namedLocationLabel;
        private boolean dayPlansVisible;
        private boolean chatVisible;

        int unreadKbCount;
        private int productCode;
        int pendingItems;

        private boolean addCustomerAllowed;

        int pendingUploads;

        private boolean modifyCustomerAllowed;
        int draftFormCount;

        private boolean viewCustomerAllowed;
        private boolean viewMapAllowed;
        private boolean homeLayout3x3;
        private String employeeId;

        private boolean addJobAllowed;

        private boolean viewJobAllowed;

        private boolean modifyJobAllowed;

        private boolean addJobInvitationAllowed;

        private boolean viewJobInvitationAllowed;

        private boolean modifyJobInvitationAllowed;
        private int unreadChatCount = 0;
        private int incompleteJobCount = 0;
        private int uncachedRouteCount = 0;
        private int unreadMessageCount = 0;
        private int holidayCount = 0;
        private int articleCount = 0;
        private int messageCount = 0;
        private int formSpecCount = 0;

        int nearbyWorkCount = 0;
        int nearbyCustomerCount = 0;
        private int pendingLeaveApprovalCount = 0;
        private int pendingFormApprovalCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // The 3x3 setting chooses which badge view each icon uses.
            homeLayout3x3 = preferences.getBoolean("homeScreenLayoutChangeTo3x3", false);

            // Labels are stored in activity fields so that popups, dialogs and banners built later
            // use the same names.
            formName = preferences.getHtmlString("label_form_singular", "Form");
            formPlural = preferences.getHtmlString("label_form_plural", "Forms");

            jobName = preferences.getHtmlString("label_job_singular", "Job");
            jobPlural = preferences.getHtmlString("label_job_plural", "Jobs");

            workName = preferences.getHtmlString("label_work_singular", "Work");

            customerName = preferences.getHtmlString("label_customer_singular", "Customer");
            customerPlural = preferences.getHtmlString("label_customer_plural", "Customers");

            calendarPlural = preferences.getHtmlString("label_calendar_plural", "Calendar");
            namedLocationPlural = preferences.getHtmlString("label_namedLocation_plural",
                    "NamedLocations");

            knowledgeBasePlural = preferences.getHtmlString("label_knowledgeBase_plural",
                    "KnowledgeBases");
            agendaPlural = preferences.getHtmlString("label_agenda_plural", "Agenda");

            // productCode 1 hides most icons and add actions.
            productCode = preferences.getInt("productCode", 0);

            agendaVisible = preferences.getBoolean("label_agenda_visibility", true);
            routeVisible = preferences.getBoolean("label_route_visibility", true);
            preferences.getBoolean("label_workflow_visibility", true);
            customerVisible = preferences.getBoolean("label_customer_visibility", true);
            formVisible = preferences.getBoolean("label_form_visibility", true);
            messageVisible = preferences.getBoolean("label_message_visibility", true);
            preferences.getBoolean("label_namedLocation_visibility", true);
            knowledgeBaseVisible = preferences.getBoolean("label_knowledgeBase_visibility",
                    true);
            leaveVisible = preferences.getBoolean("label_leave_visibility", true);
            holidayVisible = preferences.getBoolean("label_holiday_visibility", true);
            settingVisible = preferences.getBoolean("label_setting_visibility", true);
            helpVisible = preferences.getBoolean("label_help_visibility", true);
            startStopVisible = preferences.getBoolean("label_startstop_visibility", true);
            jobVisible = preferences.getBoolean("label_job_visibility", true);
            reportsVisible = preferences.getBoolean("label_reports_visibility", true);
            dayPlansVisible = preferences.getBoolean("label_day_plans_visibility", true);
            chatVisible = preferences.getBoolean("label_chat_messages_visibility", true);
            preferences.getBoolean("label_my_effort_visibility", true);
            startStopEnabled = preferences.getBoolean("startStopWork", true);

            // Replaces the list that showAddDialog reads.
            actionItems = attendanceStore.getIcons(true);

            // Quick links are limited to the current app id.
            items = quickLinkDao.getQuickLinksForApp(true, attendanceStore.getAppId());

            addCustomerAllowed = preferences.getBoolean("addCustomer", true);
            viewCustomerAllowed = preferences.getBoolean("viewCustomer", true);
            modifyCustomerAllowed = preferences.getBoolean("modifyCustomer", true);
            viewMapAllowed = preferences.getBoolean("viewMap", true);
            preferences.getBoolean("manageNamedLocations",
                    true);

            employeeId = preferences.getString("employeeId");
            // The unread chat count is read only when an employee id is stored.
            if (employeeId != null)
                unreadChatCount = mqttMessagesDao.getUnreadCount();

            // Jobs permissions
            addJobAllowed = preferences.getBoolean("addJob", true);
            viewJobAllowed = preferences.getBoolean("viewJob", true);
            modifyJobAllowed = preferences.getBoolean("modifyJob", true);

            // Job Invitations permissions
            addJobInvitationAllowed = preferences.getBoolean("addJobInvitation",
                    true);
            viewJobInvitationAllowed = preferences.getBoolean("viewJobInvitation",
                    true);
            modifyJobInvitationAllowed = preferences.getBoolean("modifyJobInvitation",
                    true);

            // Incomplete jobs are counted only for a non-empty employee id.
            if (!TextUtils.isEmpty(employeeId))
                incompleteJobCount = employeeStore.countIncompleteJobs(Long.parseLong(employeeId));

            // View all routes
            viewRouteAllowed = preferences.getBoolean("viewRoute", true);

            // Routes not yet cached give the route plan badge.
            uncachedRouteCount = assignedRouteStore.countUncached();

            unreadMessageCount = messageDao.countUnread();

            addLeaveAllowed = preferences.getBoolean("addLeave", true);
            viewLeaveAllowed = preferences.getBoolean("viewLeave", true);
            modifyLeaveAllowed = preferences.getBoolean("modifyLeave", true);
            deleteLeaveAllowed = preferences.getBoolean("deleteLeave", true);

            // Job Permissions
            addJobEnabled = preferences.getBoolean("addJob", true);
            viewJobEnabled = preferences.getBoolean("viewJob", true);
            modifyJobEnabled = preferences.getBoolean("modifyJob", true);

            addCustomEntityAllowed = preferences.getBoolean("addCustomEntity",
                    true);
            viewCustomEntityAllowed = preferences.getBoolean("viewCustomEntity",
                    true);
            modifyCustomEntityAllowed = preferences.getBoolean("modifyCustomEntity",
                    true);

            // The holidays icon is drawn only when this count is above 0.
            holidayCount = holidayDao.count();

            namedLocationStore.countAll();

            ArticleDao articleDao = ArticleDao.getInstance(getApplicationContext());
            // Knowledge base and messages icons need these counts above 0; formSpecCount gates the
            // forms icon.
            articleCount = articleDao.countNotDeleted();
            messageCount = messageDao.countNotDeleted();
            formSpecCount = appDataHelper.countFormSpecs();
            pendingItems = AppUtils.getPendingItemsCount(getApplicationContext(), false);
            // Copied to the field that onPostExecute reads for the switch rule, the banner and
            // auto-sync.
            pendingSyncCount = pendingItems;
            // Pending track uploads; the tracks banner appears from 10 upward.
            pendingUploads = AppUtils.getPendingUploadsCount(getApplicationContext());

            draftFormCount = customerStore.countDraftForms();
            nearbyWorkCount = worksDao.countNearbyWorks();
            nearbyCustomerCount = appSettings.countNearbyCustomers();
            workInvitationCount = worksDao.getOpenInvitationCount();
            jobInvitationCount = helpStore.countAll();

            // Leaves from other employees waiting for this user's approval give the leave badge
            // and banner.
            pendingLeaveApprovalCount = leaveStore.countOthersPending();

            // Workflow forms waiting for approval give the approvals badge and banner.
            pendingFormApprovalCount = customerStore.countWorkFlowOfflineForms();

            // Rights for form groups are read only when a visible type 5 icon exists, which is the
            // only case where onPostExecute reads them.
            if (actionItems != null && actionItems.size() > 0) {
                for (HomeScreenIconDto item : actionItems) {
                    if (item == null || item.getItemType() == null) {
                        continue;
                    }
                    if (item.getItemType() == 3 && item.getVisibility()) {

                        if (item.getItemId() == null) {
                            continue;
                        }
                        int itemId = 0;
                        String tempItemId = item.getItemId();
                        if (!TextUtils.isEmpty(tempItemId))
                            itemId = Integer.parseInt(tempItemId);

                        // Only the knowledge base item carries an unread count
                        if (itemId == 8 && knowledgeBaseVisible && productCode != 1 && articleCount > 0) {
                            // The unread count is kept in "kbUnreadCount"; it is read only when
                            // the knowledge base icon can be drawn.
                            unreadKbCount = preferences.getInt("kbUnreadCount", 0);
                        }
                    }
                    else if (item.getItemType() == 5 && item.getVisibility()) {
                        addFormAllowed = preferences.getBoolean("addForm", true);
                        viewFormAllowed = preferences.getBoolean("viewForm", true);
                        modifyFormAllowed = preferences.getBoolean("modifyForm", true);
                    }
                }
            }
            return null;
        }

        /**
         * Set in doInBackground; read in onPostExecute for the switch rule, the pending banner and
         * auto-sync.
         */
        int pendingSyncCount;

        /**
         * Reused in onPostExecute while drawing icons: modifyOcrEnabled and viewOcrEnabled hold
         * whether a custom entity spec exists and is visible.
         */
        boolean viewOcrEnabled;
        boolean modifyOcrEnabled;
        boolean addOcrEnabled;
        /**
         * Reused for form icons: addOcrEnabled and knowledgeBaseEnabled hold the sign-in form
         * visibility and hide settings.
         */
        boolean knowledgeBaseEnabled;

        /**
         * Reused for form icons: leaveEnabled and holidayEnabled hold the sign-out form visibility
         * and hide settings.
         */
        boolean leaveEnabled;

        boolean holidayEnabled;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Title and tip are reloaded with every rebuild.
            AsyncTask namedTask = new TitleLoadTask();
            namedTask.execute(new Void[0]);
            AsyncTask tipTask = new TipLoadTask();
            tipTask.execute(new Void[0]);
            // Before the first sync (no "remoteSyncTime" stored and "isFirstSyncTriggered" still
            // true), sign-in is disabled.
            if (TextUtils.isEmpty(preferences.getStringOr("remoteSyncTime", "")) && preferences.getBoolean("isFirstSyncTriggered", true)) {
                signInSwitch.setEnabled(false);
                signInSwitch.setClickable(false);
            } else if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItems", false)) {
                // While working the switch stays usable, so a sign-out is never blocked by pending
                // items.
                if (preferences.getBoolean("working", false)) {
                    signInSwitch.setEnabled(true);
                    signInSwitch.setClickable(true);
                } else {
                    // The daily rule blocks sign-in whenever any item is pending.
                    if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItemsDaily", false)) {
                        if (pendingSyncCount > 0) {
                            signInSwitch.setEnabled(false);
                            signInSwitch.setClickable(false);
                        } else {
                            signInSwitch.setEnabled(true);
                            signInSwitch.setClickable(true);
                        }
                    } else if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItemsDays", false)) {
                        // The days rule blocks only on days of the month from fromDate to
                        // tillDate, both included. For example, with 25 to 31 and 3 items pending,
                        // the 28th is blocked and the 10th is not.
                        int fromDate = preferences.getInt("dontAllowUserToSignInWithSyncPendingItemsFromDate", 0);
                        int tillDate = preferences.getInt("dontAllowUserToSignInWithSyncPendingItemsToDate", 0);
                        Calendar calendar = Calendar.getInstance();
                        int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
                        if (todayDate >= fromDate && todayDate <= tillDate) {
                            if (pendingSyncCount > 0) {
                                signInSwitch.setEnabled(false);
                                signInSwitch.setClickable(false);
                            } else {
                                signInSwitch.setEnabled(true);
                                signInSwitch.setClickable(true);
                            }
                        } else {
                            signInSwitch.setEnabled(true);
                            signInSwitch.setClickable(true);
                        }
                    }
                }
            } else {
                // With no pending-items rule the switch is always usable; when the rule is on but
                // neither variant is set, the switch keeps its current state.
                signInSwitch.setEnabled(true);
                signInSwitch.setClickable(true);
            }

            TableLayout tableLayout = findViewById(R.id.tableLayout);
            // The grid is built from scratch each run, so nothing from the last run stays.
            tableLayout.removeAllViews();
            List<View> views = new ArrayList<>();
            List<View> favouriteViews = new ArrayList<>();

            applyThemeBackgroundImage(mainLayout, bannerImage);

            // A custom background hides the logo. Otherwise the logo shows only when start/stop is
            // not in use (icon 32 hidden or "startStopWork" off) and the start/stop layout is
            // gone, which onPreExecute sets before this runs.
            if (!AppUtils.applyCustomBackground(context, mainLayout, bannerImage)) {
                if (!attendanceStore.isVisible(32) || !preferences.getBoolean("startStopWork", true)) {
                    if (progressContainer != null && (progressContainer.getVisibility() == View.GONE)) {
                        appLogo.setVisibility(View.VISIBLE);
                        // AppUtils.useAlternateLogo chooses between two bundled logos.
                        if (AppUtils.useAlternateLogo()) {
                            appLogo.setImageResource(R.drawable.kalpataru);
                        } else {
                            appLogo.setImageResource(R.drawable.siemens_live);
                        }
                    } else {
                        appLogo.setVisibility(View.GONE);
                    }
                } else {
                    appLogo.setVisibility(View.GONE);
                }
            } else {
                appLogo.setVisibility(View.GONE);
            }

            if (preferences.getBoolean("hugeResponseInsync", false)) {
                hugeSyncLayout.setVisibility(View.VISIBLE);
                hugeSyncText.setText("Huge response coming in sync so newly added web items will not be synced please contact examplecorp support team");
                hugeSyncText.setSelected(true);
            } else {
                hugeSyncLayout.setVisibility(View.GONE);
            }
            // One pending item reads "item", more read "items"; a notification about them is
            // posted on each rebuild while the count is above 0.
            if (pendingSyncCount > 0) {
                // This visibility is set again below by the pendingUploads check, which runs
                // later.
                pendingTracksLayout.setVisibility(View.VISIBLE);
                syncPendingItemsButton.setVisibility(View.VISIBLE);
                syncPendingItemsLine.setVisibility(View.VISIBLE);
                if (pendingSyncCount == 1) {
                    syncPendingItemsButton.setText(pendingSyncCount + " item pending for sync");
                } else {
                    syncPendingItemsButton.setText(pendingSyncCount + " items pending for sync");
                }
                String content;
                if (pendingSyncCount > 1) {
                    content = "\nYou have " + pendingSyncCount + " Pending items " + "to be synced. Please sync your app to send to the cloud..";
                } else {
                    content = "\nYou have " + pendingSyncCount + " Pending item " + "to be synced. Please sync your app to send to the cloud..";
                }
                AppUtils.showNotification(context, "Pending sync Items", content);
            } else {
                syncPendingItemsButton.setVisibility(View.GONE);
                syncPendingItemsLine.setVisibility(View.GONE);
            }

            // Drafts show their own banner with singular or plural wording.
            if (draftFormCount > 0) {
                containerLayout.setVisibility(View.VISIBLE);
                draftItemsButton.setVisibility(View.VISIBLE);
                draftFormItemsLine.setVisibility(View.VISIBLE);
                if (draftFormCount == 1) {
                    draftItemsButton.setText(draftFormCount + " item is saved in draft");
                } else {
                    draftItemsButton.setText(draftFormCount + " items are saved in draft");
                }
            } else {
                containerLayout.setVisibility(View.GONE);
            }

            // The pending tracks banner appears only from 10 pending uploads upward.
            if (pendingUploads >= 10) {
                pendingTracksLayout.setVisibility(View.VISIBLE);
                syncPendingTracksButton.setText(pendingUploads + " Tracks are pending for sync");
            } else {
                pendingTracksLayout.setVisibility(View.GONE);
            }

            locationEnabled = preferences.getBoolean("showNearby", false);
            if (locationEnabled) {
                // The banner names works, customers or both, by which counts are above 0; all
                // three open the map in nearby mode.
                if (nearbyWorkCount > 0 && nearbyCustomerCount > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(nearbyWorkCount + "  " + "Works" + " and " + nearbyCustomerCount + " " + "Customers" + " NearBy");
                } else if (nearbyWorkCount > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(nearbyWorkCount + "  " + "Works" + " NearBy");
                } else if (nearbyCustomerCount > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(nearbyCustomerCount + "  " + "Customers" + " NearBy");
                } else {
                    nearByCustomersButton.setVisibility(View.GONE);
                    nearByCustomersLine.setVisibility(View.GONE);
                }
                nearByCustomersButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, EmployeesMapActivity.class);
                        intent.setAction("showNearBy");
                        startActivity(intent);

                    }
                });
            } else {
                nearByCustomersButton.setVisibility(View.GONE);
                nearByCustomersLine.setVisibility(View.GONE);
            }

            if (workInvitationCount > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
                // The work label from "label_work_singular" is used in the invitation text.
                if (workInvitationCount == 1) {
                    pendingWorkInvitationsButton.setText(workInvitationCount + " pending " + workName + " Invitation");
                } else {
                    pendingWorkInvitationsButton.setText(workInvitationCount + " pending " + workName + " Invitations");
                }
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            if (jobInvitationCount > 0) {
                pendingJobInvitationsButton.setVisibility(View.VISIBLE);
                pendingJobInvitationsLine.setVisibility(View.VISIBLE);
                if (jobInvitationCount == 1) {
                    pendingJobInvitationsButton.setText(jobInvitationCount + " pending " + jobName + " Invitation");
                } else {
                    pendingJobInvitationsButton.setText(jobInvitationCount + " pending " + jobName + " Invitations");
                }
            } else {
                pendingJobInvitationsButton.setVisibility(View.GONE);
                pendingJobInvitationsLine.setVisibility(View.GONE);
            }

            // A single approval uses the singular form label, more than one the plural.
            if (pendingFormApprovalCount > 0) {
                formApprovalsLayout.setVisibility(View.VISIBLE);
                if (pendingFormApprovalCount == 1) {
                    pendingFormApprovalsButton.setText(pendingFormApprovalCount + " " + formName + " waiting for your approval");
                } else {
                    pendingFormApprovalsButton.setText(pendingFormApprovalCount + " " + formPlural + " waiting for your approval");
                }

            } else {
                formApprovalsLayout.setVisibility(View.GONE);
            }

            if (pendingLeaveApprovalCount > 0) {
                footerContainer.setVisibility(View.VISIBLE);
                if (pendingLeaveApprovalCount == 1) {
                    pendingLeaveApprovalsButton.setText(pendingLeaveApprovalCount + " leave waiting for your approval");
                } else {
                    pendingLeaveApprovalsButton.setText(pendingLeaveApprovalCount + " leaves waiting for your approval");
                }
            } else {
                footerContainer.setVisibility(View.GONE);
            }

            // Maps each work spec id to the number of works waiting for this user's action; each
            // spec with an icon and a permission gets a banner button.
            Map<Long, Integer> mappySnaps = worksDao.countActionableBySpec();
            actionableWorksLayout.removeAllViews();
            if (mappySnaps.size() != 0) {
                Iterator<Map.Entry<Long, Integer>> entries = mappySnaps.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<Long, Integer> entry = entries.next();
                    if (attendanceStore.getIcon(entry.getKey()) != null) {
                        boolean hasPermission = false;
                        // Specs without permission groups fall back to the job rights and job
                        // visibility; specs with groups need any permission.
                        if (!workSpecPermissionDao.hasPermissionGroups(entry.getKey())) {
                            if (addJobEnabled || viewJobEnabled || modifyJobEnabled) {
                                if (jobVisible) {
                                    hasPermission = true;
                                }
                            }
                        } else {
                            if (workSpecPermissionDao.hasAnyPermission(entry.getKey())) {
                                hasPermission = true;
                            } else {
                                hasPermission = false;
                            }
                        }
                        if (hasPermission) {
                            Button button = new Button(context);
                            // The spec id kept in the tag opens that spec's works filtered to
                            // actionable ones.
                            button.setTag(entry.getKey());
                            String workName = employeeStore2.getWorkSpecName(entry.getKey());
                            button.setText(entry.getValue() + " " + workName + " waiting for your action");
                            if (Build.VERSION.SDK_INT >= 23) {
                                button.setTextAppearance(android.R.style.TextAppearance_Small);
                            }
                            button.setBackgroundColor(getResources().getColor(R.color.transparent));
                            button.setTextColor(Color.parseColor("#ff4c06"));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            actionableWorksLayout.addView(button, params);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Long id = (Long) v.getTag();
                                    Intent intent = new Intent(context, WorksActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra(BaseColumns._ID, id);
                                    intent.putExtra("showOnlyActionableFromHome", true);
                                    startActivity(intent);
                                }
                            });
                            AppUtils.animateLayout(context, actionableWorksLayout);
                        } else {
                            // Specs without permission are removed from the map through the
                            // iterator, which is safe while iterating; specs without an icon are
                            // just skipped.
                            entries.remove();
                        }
                    }
                }
            }
            if (actionItems != null && actionItems.size() > 0) {
                for (HomeScreenIconDto homeAction : actionItems) {
                    if (homeAction == null || homeAction.getItemType() == null) {
                        continue;
                    }
                    // Type 3 icons are built-in screens chosen by their numeric item id.
                    if (homeAction.getItemType() == 3) {
                        if (homeAction.getVisibility()) {

                            if (homeAction.getItemId() == null) {
                                continue;
                            }
                            int homeId = 0;
                            String id = homeAction.getItemId();
                            if (!TextUtils.isEmpty(id)) {
                                // An empty item id keeps homeId 0, which matches no case.
                                homeId = Integer.parseInt(id);
                            }

                            boolean visible = homeAction.getVisibility();
                            switch (homeId) {
                                case 2: {
                                    if (addCustomerAllowed || viewCustomerAllowed || modifyCustomerAllowed) {
                                        if (customerVisible) {
                                            // The favourite flag chooses the big layout and the
                                            // shortcuts section instead of the grid.
                                            View view = createHomeItemView(2, "svg/customers_home.svg", customerPlural, true, homeAction, homeAction.getFavourite());
                                            LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                            layout1.setVisibility(View.INVISIBLE);
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }

                                            ImageView imageView = view.findViewById(R.id.itemMenu);
                                            // The menu image tags itself with R.id.itemMenu so
                                            // onClick opens the popup; its plain tag holds the DTO
                                            // that showItemMenu reads.
                                            imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.setTag(homeAction);
                                            imageView.setOnClickListener(HomeActivity.this);
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    // The knowledge base icon needs the feature visible,
                                    // productCode other than 1, and articleCount above zero.
                                    if (knowledgeBaseVisible && productCode != 1) {
                                        if (articleCount > 0) {
                                            View view = createHomeItemView(8, "svg/kb_home.svg", knowledgeBasePlural, true, homeAction, homeAction.getFavourite());
                                            LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                            LinearLayout layout5 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                            TextView textView = view.findViewById(R.id.badgeCount);
                                            TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                            // With the 3x3 layout the count goes on the small
                                            // badge; otherwise on the normal badge.
                                            if (unreadKbCount > 0) {
                                                if (homeLayout3x3) {
                                                    layout5.setVisibility(View.VISIBLE);
                                                    textView2.setText("" + unreadKbCount);
                                                } else {
                                                    layout1.setVisibility(View.VISIBLE);
                                                    textView.setText("" + unreadKbCount);
                                                }
                                            } else {
                                                layout1.setVisibility(View.INVISIBLE);
                                            }
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }
                                        }
                                    }

                                    break;
                                }
                                case 10: {
                                    boolean addForm = preferences.getBoolean("addForm", true);
                                    boolean viewForm = preferences.getBoolean("viewForm", true);
                                    boolean modifyForm = preferences.getBoolean("modifyForm", true);
                                    // The forms icon needs formSpecCount above zero and at least one
                                    // stored form right. Each right counts as granted when it has
                                    // never been stored.
                                    if (formSpecCount > 0 && (addForm || viewForm || modifyForm)) {
                                        if (formVisible && productCode != 1) {
                                            // The label is read again from settings rather than
                                            // from formPlural.
                                            View view = createHomeItemView(10, "svg/form_home.svg", preferences.getHtmlString("label_form_plural", "Forms"), true, homeAction, homeAction.getFavourite());
                                            LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                            layout.setVisibility(View.INVISIBLE);
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 12: {
                                    // && binds before ||, so the icon is skipped when all six job
                                    // and invitation rights are off, when the icon is hidden, or
                                    // for productCode 1.
                                    if (!addJobAllowed && !viewJobAllowed && !modifyJobAllowed && !addJobInvitationAllowed
                                            && !viewJobInvitationAllowed && !modifyJobInvitationAllowed
                                            || !homeAction.getVisibility() || productCode == 1) {
                                        break;
                                    }
                                    View view = createHomeItemView(12, "svg/job_home.svg", jobPlural, true, homeAction, homeAction.getFavourite());
                                    LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                    LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                    TextView badgeCount = view.findViewById(R.id.badgeCount);
                                    TextView badgeCount3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                    ImageView imageView = view.findViewById(R.id.itemMenu);
                                    imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setTag(homeAction);
                                    imageView.setOnClickListener(HomeActivity.this);
                                    // Without an employee id the badge is hidden and forced to
                                    // "0", whatever incompleteJobCount holds.
                                    if (employeeId != null) {
                                        if (incompleteJobCount > 0) {
                                            if (homeLayout3x3) {
                                                badgeLayout1.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + incompleteJobCount);
                                            } else {
                                                badgeLayout.setVisibility(View.VISIBLE);
                                                badgeCount.setText("" + incompleteJobCount);
                                            }
                                        } else {
                                            badgeLayout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        badgeLayout.setVisibility(View.INVISIBLE);
                                        badgeCount.setText("0");
                                    }
                                    if (homeAction.getFavourite()) {
                                        favouriteViews.add(view);
                                    } else {
                                        views.add(view);
                                    }
                                    break;
                                }
                                case 16: {
                                    if (agendaVisible) {
                                        if (productCode != 1) {
                                            // The agenda icon also needs "agendaVisibility", which
                                            // is off by default.
                                            if (preferences.getBoolean("agendaVisibility", false)) {
                                                View view = createHomeItemView(16, "svg/agenda_home.svg", agendaPlural, true, homeAction, homeAction.getFavourite());
                                                LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                                layout.setVisibility(View.INVISIBLE);
                                                if (homeAction.getFavourite()) {
                                                    favouriteViews.add(view);
                                                } else {
                                                    views.add(view);
                                                }
                                            }
                                        }
                                    }

                                    break;
                                }
                                case 18: {
                                    if ((viewRouteAllowed) && routeVisible) {
                                        // Route plans are hidden for products 1 and 2.
                                        if (productCode != 1 && productCode != 2) {
                                            String itemLabel = homeAction.getItemLabel();
                                            if (TextUtils.isEmpty(itemLabel)) {
                                                itemLabel = "Route plans";
                                            }
                                            View view = createHomeItemView(18, "svg/route_plans_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                            // The plain tag holds the label, which openRoutePlans
                                            // uses as the title.
                                            view.setTag(itemLabel);
                                            leaveLabels.put(18, itemLabel);

                                            LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                            LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                            TextView leaveCountText2x2 = view.findViewById(R.id.badgeCount);
                                            TextView leaveCountText3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                            if (uncachedRouteCount > 0) {
                                                if (homeLayout3x3) {
                                                    badgeLayout1.setVisibility(View.VISIBLE);
                                                    leaveCountText3x3.setText("" + uncachedRouteCount);
                                                } else {
                                                    badgeLayout.setVisibility(View.VISIBLE);
                                                    leaveCountText2x2.setText("" + uncachedRouteCount);
                                                }
                                            } else {
                                                badgeLayout.setVisibility(View.INVISIBLE);
                                            }
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 20: {
                                    String locationLabel = homeAction.getItemLabel();
                                    leaveLabels.put(44, locationLabel);
                                    if (TextUtils.isEmpty(locationLabel)) {
                                        locationLabel = "My approvals";
                                    }
                                    // The approvals icon has no rights check and always goes to
                                    // the grid, never to favourites.
                                    View view = createHomeItemView(20, "svg/work_flow_home.svg", locationLabel, true, homeAction, false);
                                    view.setTag(locationLabel);
                                    LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                    LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                    TextView leaveCountText2x2 = view.findViewById(R.id.badgeCount);
                                    TextView leaveCountText3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                    if (pendingFormApprovalCount > 0) {
                                        if (homeLayout3x3) {
                                            badgeLayout1.setVisibility(View.VISIBLE);
                                            leaveCountText3x3.setText("" + pendingFormApprovalCount);
                                        } else {
                                            badgeLayout.setVisibility(View.VISIBLE);
                                            leaveCountText2x2.setText("" + pendingFormApprovalCount);
                                        }
                                    } else {
                                        badgeLayout.setVisibility(View.INVISIBLE);
                                    }
                                    views.add(view);
                                    break;
                                }
                                case 22: {
                                    // Messages need messageCount above zero, but the badge shows
                                    // unreadMessageCount.
                                    if (messageCount <= 0 || !messageVisible || productCode == 1) {
                                        break;
                                    }

                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Messages";
                                    }
                                    View view = createHomeItemView(22, "svg/messages_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                    view.setTag(itemLabel);
                                    leaveLabels.put(22, itemLabel);
                                    LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                    LinearLayout layout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                    TextView textView1 = view.findViewById(R.id.badgeCount);
                                    TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                    if (unreadMessageCount > 0) {
                                        if (homeLayout3x3) {
                                            layout1.setVisibility(View.VISIBLE);
                                            textView2.setText("" + unreadMessageCount);
                                        } else {
                                            badgeLayout1.setVisibility(View.VISIBLE);
                                            textView1.setText("" + unreadMessageCount);
                                        }
                                    } else {
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                    }
                                    if (homeAction.getFavourite()) {
                                        favouriteViews.add(view);
                                    } else {
                                        views.add(view);
                                    }
                                    break;
                                }
                                case 24: {
                                    // Any one of the four leave rights together with the leave
                                    // visibility label shows the icon.
                                    if ((addLeaveAllowed || viewLeaveAllowed || modifyLeaveAllowed || deleteLeaveAllowed) && leaveVisible) {
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Leaves";
                                        }
                                        View view = createHomeItemView(24, "svg/leaves_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        // Stored under 24 for the popup, the action dialog and the
                                        // pending approvals button.
                                        leaveLabels.put(24, itemLabel);

                                        LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                        LinearLayout layout2 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView badgeCount3x2 = view.findViewById(R.id.badgeCount);
                                        TextView badgeCount3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                        if (pendingLeaveApprovalCount > 0) {
                                            if (homeLayout3x3) {
                                                layout2.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + pendingLeaveApprovalCount);
                                            } else {
                                                layout1.setVisibility(View.VISIBLE);
                                                badgeCount3x2.setText("" + pendingLeaveApprovalCount);
                                            }
                                        } else {
                                            layout1.setVisibility(View.INVISIBLE);
                                        }
                                        // Leaves get a menu image like jobs and customers.
                                        ImageView imageView = view.findViewById(R.id.itemMenu);
                                        imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setTag(homeAction);
                                        imageView.setOnClickListener(HomeActivity.this);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    }

                                    break;
                                }

                                case 26: {

                                    // Holidays need holidayCount above zero and the "viewHoliday"
                                    // right, which counts as granted when never stored.
                                    boolean viewHoliDays;
                                    viewHoliDays = preferences.getBoolean("viewHoliday", true);
                                    if (holidayCount > 0 && viewHoliDays) {
                                        if (holidayVisible) {
                                            String itemLabel = homeAction.getItemLabel();
                                            if (TextUtils.isEmpty(itemLabel)) {
                                                itemLabel = "Holidays";
                                            }
                                            View view = createHomeItemView(26, "svg/holidays.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                            view.setTag(itemLabel);
                                            leaveLabels.put(26, itemLabel);

                                            LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                            layout.setVisibility(View.INVISIBLE);
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    if(settingVisible) {
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Settings";

                                        }
                                        View view = createHomeItemView(28, "svg/settings_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        // Stored under 28; onSettingsButtonClick reads its title
                                        // from here.
                                        leaveLabels.put(28, itemLabel);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    if (helpVisible) {
                                        String title = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(title)) {
                                            title = "Help";
                                        }
                                        View view = createHomeItemView(30, "svg/help_home.svg", title, true, homeAction, homeAction.getFavourite());
                                        view.setTag(title);
                                        leaveLabels.put(30, title);
                                        LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                        layout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    }

                                    break;
                                }
                                case 32: {
                                    // The start/stop icon adds no grid view; its label sets the
                                    // switch texts. "Start and Stop" gives "Start" when not
                                    // working and "Stop" when working. "and Stop" sets only the
                                    // working text, "Start and" only the other. A label containing
                                    // "and" without that split, such as "Sand", becomes the
                                    // not-working text, and "and" alone restores both defaults.
                                    String itemLabel = homeAction.getItemLabel();
                                    if (itemLabel != null) {
                                        itemLabel = itemLabel.trim();
                                        if (itemLabel.contains("and")) {
                                            String[] labels = itemLabel.split(" and ");
                                            if (labels.length > 1) {
                                                notWorkingLabel = labels[0];
                                                stopLabel = labels[1];
                                            } else if (itemLabel.startsWith("and ")) {
                                                labels = itemLabel.split("and ");
                                                if (labels.length > 1) {
                                                    stopLabel = labels[1];
                                                }
                                            } else if (itemLabel.endsWith(" and")) {
                                                labels = itemLabel.split(" and");
                                                notWorkingLabel = labels[0];
                                            } else if (!itemLabel.equalsIgnoreCase("and")){
                                                notWorkingLabel = itemLabel;
                                            } else {
                                                notWorkingLabel = getString(R.string.startWorkStopWorkText);
                                                stopLabel = getString(R.string.stopWorkText);
                                            }
                                        } else {
                                            // A label without "and" replaces only the not-working
                                            // text, or restores it when empty, and always restores
                                            // the working text.
                                            if (itemLabel.isEmpty()) {
                                                notWorkingLabel = getString(R.string.startWorkStopWorkText);
                                            } else {
                                                notWorkingLabel = itemLabel;
                                            }
                                            stopLabel = getString(R.string.stopWorkText);
                                        }
                                    } else {
                                        notWorkingLabel = getString(R.string.startWorkStopWorkText);
                                        stopLabel = getString(R.string.stopWorkText);
                                    }

                                    // The start/stop layout shows only when AppUtils does not hide
                                    // it and both the start/stop label visibility and
                                    // "startStopWork" are on; SignInStatusTask then applies the
                                    // new labels.
                                    if (!AppUtils.isSignInLayoutHidden(getApplicationContext())) {
                                        if (startStopVisible && startStopEnabled) {
                                            progressContainer.setVisibility(View.VISIBLE);
                                            SignInStatusTask signInStatusTask = new SignInStatusTask();
                                            signInStatusTask.execute();
                                        } else {
                                            progressContainer.setVisibility(View.GONE);
                                        }
                                    } else {
                                        progressContainer.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                                case 36: {
                                    if (reportsVisible && productCode != 1) {
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Reports";
                                        }
                                        View view = createHomeItemView(36, "svg/mobile_reports_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        leaveLabels.put(36, itemLabel);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }

                                    }
                                    break;
                                }
                                case 38: {
                                    if (!dayPlansVisible || productCode == 1) {
                                        break;
                                    }
                                    String itemLabel = homeAction.getItemLabel();
                                    // The planner label default depends on activeTab: "Month
                                    // planner" for 2, "Day planner" otherwise.
                                    if (activeTab == 2) {
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Month planner";
                                        }
                                        View view = createHomeItemView(38, "svg/dayplanner_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    } else {
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Day planner";
                                        }
                                        View view = createHomeItemView(38, "svg/dayplanner_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    }
                                    leaveLabels.put(38, itemLabel);
                                    break;
                                }
                                case 40: {
                                    // Locating employees needs the "viewMap" right.
                                    if (viewMapAllowed) {
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Locate employees";
                                        }
                                        View view = createHomeItemView(40, "svg/locate_employess_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        leaveLabels.put(40, itemLabel);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayout);
                                        badgeLayout1.setVisibility(View.INVISIBLE);
                                        if (homeAction.getFavourite()) {
                                            favouriteViews.add(view);
                                        } else {
                                            views.add(view);
                                        }
                                    }
                                    break;
                                }
                                case 42: {
                                    if (!chatVisible || productCode == 1) {
                                        break;
                                    }

                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Chat";
                                    }
                                    View view = createHomeItemView(42, "svg/employee_chat_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                    view.setTag(itemLabel);
                                    leaveLabels.put(42, itemLabel);
                                    LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                    LinearLayout layout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                    TextView textView1 = view.findViewById(R.id.badgeCount);
                                    TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                    // Without an employee id the chat badge is hidden and set to
                                    // "0".
                                    if (employeeId != null) {
                                        if (unreadChatCount > 0) {
                                            if (homeLayout3x3) {
                                                layout1.setVisibility(View.VISIBLE);
                                                textView2.setText("" + unreadChatCount);
                                            } else {
                                                layout.setVisibility(View.VISIBLE);
                                                textView1.setText("" + unreadChatCount);
                                            }
                                        } else {
                                            layout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        layout.setVisibility(View.INVISIBLE);
                                        textView1.setText("0");
                                    }
                                    if (homeAction.getFavourite()) {
                                        favouriteViews.add(view);
                                    } else {
                                        views.add(view);
                                    }
                                    break;
                                }
                                case 44: {
                                    String itemLabel = homeAction.getItemLabel();
                                    leaveLabels.put(44, itemLabel);
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = calendarPlural;
                                    }
                                    // The calendar label falls back to the calendar plural label;
                                    // the raw label, possibly empty, is what gets stored under 44.
                                    View view = createHomeItemView(44, "svg/calender_home.svg", itemLabel, true, homeAction, false);
                                    view.setTag(itemLabel);
                                    views.add(view);
                                    break;
                                }
                                case 46: {
                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "My Effort";
                                    }
                                    // The dashboard icon is always labelled "Dashboard"; the
                                    // alternate-logo setting only changes its image.
                                    if (AppUtils.useAlternateLogo()) {
                                        View view = createHomeItemView(46, "svg/kalpataru.svg", "Dashboard", true, homeAction, false);
                                        view.setTag("Dashboard");
                                        views.add(view);
                                    } else {
                                        leaveLabels.put(46, itemLabel);
                                        View view = createHomeItemView(46, "svg/my_effort_home.svg", "Dashboard", true, homeAction, false);
                                        view.setTag("Dashboard");
                                        views.add(view);
                                    }

                                    break;
                                }
                                case 48: {
                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Travel history";
                                    }
                                    View view = createHomeItemView(48, "svg/travel_history.svg", itemLabel, true, homeAction, false);
                                    view.setTag(itemLabel);
                                    leaveLabels.put(48, itemLabel);
                                    views.add(view);
                                    break;
                                }
                                case 50: {
                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Invitations";
                                    }
                                    View view = createHomeItemView(50, "svg/home_work_invitation_select.svg", itemLabel, true, homeAction, false);
                                    view.setTag(itemLabel);
                                    leaveLabels.put(50, itemLabel);
                                    if (visible) {
                                        views.add(view);
                                        LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView badgeCount = view.findViewById(R.id.badgeCount);
                                        TextView badgeCount3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                        // The pending invitation count is read here on the main
                                        // thread for the badge.
                                        Integer invitationCount = worksDao.getPendingInvitationCount();
                                        if (invitationCount > 0) {
                                            if (homeLayout3x3) {
                                                badgeLayout1.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + invitationCount);
                                            } else {
                                                badgeLayout.setVisibility(View.VISIBLE);
                                                badgeCount.setText("" + invitationCount);
                                            }
                                        } else {
                                            badgeLayout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        views.remove(view);
                                    }
                                    break;
                                }
                                case 52: {
                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Reminder";
                                    }
                                    View view = createHomeItemView(52, "svg/event_reminder.svg", itemLabel, true, homeAction, false);
                                    view.setTag(itemLabel);
                                    leaveLabels.put(52, itemLabel);
                                    if (visible) {
                                        views.add(view);
                                        LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                        LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView badgeCount3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                        TextView badgeCount = view.findViewById(R.id.badgeCount);
                                        // Today's reminders give the badge count.
                                        Integer reminderCount = anniversaryRepository.countTodayReminders();
                                        if (reminderCount > 0) {
                                            if (homeLayout3x3) {
                                                badgeLayout1.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + reminderCount);
                                            } else {
                                                badgeLayout.setVisibility(View.VISIBLE);
                                                badgeCount.setText("" + reminderCount);
                                            }
                                        } else {
                                            badgeLayout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        views.remove(view);
                                    }
                                    break;
                                }
                                case 56: {
                                    // Like the locate icon, marking a location needs "viewMap".
                                    if (!viewMapAllowed) {
                                        break;
                                    }

                                    String itemLabel = homeAction.getItemLabel();
                                    if (TextUtils.isEmpty(itemLabel)) {
                                        itemLabel = "Mark my location";
                                    }
                                    View view = createHomeItemView(56, "svg/mark_my_location.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                    view.setTag(itemLabel);
                                    leaveLabels.put(56, itemLabel);
                                    LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                    layout1.setVisibility(View.INVISIBLE);
                                    if (homeAction.getFavourite()) {
                                        favouriteViews.add(view);
                                    } else {
                                        views.add(view);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else if (homeAction.getItemType() == 4) {
                        if (homeAction.getVisibility()) {
                            String id = homeAction.getItemId();
                            // The item id of a work icon is its work spec id; a non-numeric id
                            // makes parseLong throw.
                            long userId = Long.parseLong(id);
                            boolean hasAccess = false;
                            // Without permission groups, the job rights and job visibility decide;
                            // with groups, any permission is needed and productCode must not be 1.
                            if (!workSpecPermissionDao.hasPermissionGroups(userId)) {
                                if (addJobEnabled || viewJobEnabled || modifyJobEnabled) {
                                    if (jobVisible) {
                                        hasAccess = true;
                                    }
                                }
                            } else {
                                if (workSpecPermissionDao.hasAnyPermission(userId) && productCode != 1) {
                                    hasAccess = true;
                                }
                            }

                            if (hasAccess) {
                                if (!TextUtils.isEmpty(id)) {
                                    // Only an active work spec gets an icon.
                                    activeWorkSpec = employeeStore2.getActiveWorkSpec(Long.parseLong(id));
                                    if (activeWorkSpec != null) {
                                        showInvitationsEnabled = preferences.getBoolean("showInvitationsEnabled", true);
                                        chatCount = worksDao.getPendingWorkCount(activeWorkSpec.getId());
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = activeWorkSpec.getName();
                                        }
                                        // The flow setting of the spec chooses between two icon
                                        // images.
                                        boolean canInherit = employeeStore2.isWorkActionFlowMandatory(userId);
                                        String ICON_URL = "";
                                        if (canInherit) {
                                             ICON_URL = "svg/work_spec_home.svg";
                                        } else {
                                             ICON_URL = "svg/work_spec_home_tree_structure.svg";
                                        }
                                        // Work icons pass a null icon id and false, so they set
                                        // their own click listener below.
                                        View view = createHomeItemView(null, ICON_URL, itemLabel, false, homeAction, homeAction.getFavourite());
                                        LinearLayout layout2 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                        LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                        TextView textView1 = view.findViewById(R.id.badgeCount);
                                        ImageView imageView = view.findViewById(R.id.itemMenu);
                                        imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);

                                        // The menu image shows only when the icon's sub-menu flag
                                        // is true.
                                        if (homeAction.getSubMenuEnabled() == null || !homeAction.getSubMenuEnabled()) {
                                            imageView.setVisibility(View.GONE);
                                        } else {
                                            imageView.setVisibility(View.VISIBLE);
                                        }
                                        imageView.setTag(homeAction);
                                        imageView.setOnClickListener(HomeActivity.this);

                                        // The pending works of this spec give the badge count.
                                        if (chatCount > 0) {
                                            if (showInvitationsEnabled) {
                                                String showCount = "" + chatCount;
                                                if (!homeLayout3x3) {
                                                    layout1.setVisibility(View.VISIBLE);
                                                    textView1.setText("" + showCount);
                                                } else {
                                                    layout2.setVisibility(View.VISIBLE);
                                                    textView2.setText("" + showCount);
                                                }
                                            } else if (chatCount > 0) {
                                                String showCount = "" + chatCount;
                                                if (homeLayout3x3) {
                                                    layout1.setVisibility(View.VISIBLE);
                                                    textView1.setText("" + showCount);
                                                } else {
                                                    layout2.setVisibility(View.VISIBLE);
                                                    textView2.setText("" + showCount);
                                                }
                                            }
                                        } else {
                                            layout1.setVisibility(View.INVISIBLE);
                                        }
                                        final Long workSpecId = activeWorkSpec.getId();
                                        // showItemMenu reads the spec id from this tag.
                                        imageView.setTag(R.id.work_spec_id, workSpecId);
                                        ImageView showHelpTxtImg = view.findViewById(R.id.showHelpText);
                                        String showHelpTxtContent = employeeStore2.getDescription(workSpecId);
                                        // The info button shows only when the spec has a non-blank
                                        // description.
                                        if (TextUtils.isEmpty(showHelpTxtContent) || showHelpTxtContent.trim().isEmpty()) {
                                            showHelpTxtImg.setVisibility(View.GONE);
                                        } else {
                                            showHelpTxtImg.setVisibility(View.VISIBLE);
                                        }
                                        showHelpTxtImg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog dialog = new AlertDialog.Builder(context)
                                                        .setTitle("Info")
                                                        .setMessage(showHelpTxtContent)
                                                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.cancel();
                                                            }
                                                        }).create();
                                                dialog.setCanceledOnTouchOutside(false);
                                                dialog.show();
                                            }
                                        });

                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Without a sub-menu, the icon's own default action
                                                // decides: "1" adds a work and "2" opens the list.
                                                if (homeAction.getSubMenuEnabled() == null || !homeAction.getSubMenuEnabled()) {
                                                    String defaultAction = homeAction.getDefaultAction();
                                                    if (defaultAction.equalsIgnoreCase("1")) {
                                                        openAddWork(workSpecId, "From home icon");
                                                    } else if (defaultAction.equalsIgnoreCase("2")) {
                                                        openViewWork(workSpecId, "From home icon");
                                                    }
                                                } else {
                                                    String key = preferences.getStringOr("work_default_action_key_" + String.valueOf(workSpecId), "");
                                                    boolean keyExists = preferences.hasSetting("work_default_action_key_" + String.valueOf(workSpecId));
                                                    // With a sub-menu, the stored per-spec key decides
                                                    // as for forms: no key or "viewWork" opens the list,
                                                    // "addWork" adds, and "" after a reset opens the
                                                    // action dialog.
                                                    if (key.equalsIgnoreCase("viewWork") || !keyExists) {
                                                        openViewWork(workSpecId, "From home icon");
                                                    } else if (key.equalsIgnoreCase("addWork")) {
                                                        openAddWork(workSpecId, "From home icon");
                                                    } else {
                                                        showActionDialog("work_specs_action", workSpecId);
                                                    }
                                                }
                                            }
                                        });
                                        views.add(view);
                                    }
                                }
                            }

                        }
                    } else if (homeAction.getItemType() == 5) {
                        if (homeAction.getVisibility()) {
                            // Form groups need at least one form right and the form visibility
                            // label.
                            if (!addFormAllowed && !viewFormAllowed && !modifyFormAllowed) {
                                continue;
                            } else {
                                if (!formVisible) {
                                    continue;
                                }
                            }
                            if (productCode == 1 || homeAction.getItemId() == null) {
                                continue;
                            }
                            String id = homeAction.getItemId();
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }
                            // A group whose visible form spec id list is empty gets no icon.
                            namedLocationLabel = formStore.getVisibleFormSpecIdsForGroup(Long.parseLong(id));
                            if (TextUtils.isEmpty(namedLocationLabel)) {
                                continue;
                            }
                            String itemLabel = homeAction.getItemLabel();
                            TextUtils.isEmpty(itemLabel);

                            View view = createHomeItemView(null, "svg/forms_grouping_home.svg", itemLabel, false, homeAction, homeAction.getFavourite());
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = AdvancedFormsActivity.newIntent(HomeActivity.this, AdvancedFormsActivity.StartTab.ALL, 0L);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // The list opens filtered to this group's id.
                                    intent.putExtra("formGroupingIds", Long.parseLong(id));
                                    startActivity(intent);
                                }
                            });
                            views.add(view);

                        }
                    } else if (homeAction.getItemType() == 6) {
                        if (homeAction.getVisibility()) {
                            if (!addCustomEntityAllowed && !viewCustomEntityAllowed && !modifyCustomEntityAllowed) {
                                continue;
                            }

                            String id = homeAction.getItemId();
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }

                            // A custom entity icon needs its spec to exist and to be visible.
                            modifyOcrEnabled = customEntitySpecStore.exists(Long.parseLong(id));
                            viewOcrEnabled = customEntitySpecStore.isVisible(Long.parseLong(id));
                            if (modifyOcrEnabled && viewOcrEnabled) {
                                String itemLabel = homeAction.getItemLabel();
                                View view = createHomeItemView(null, "svg/custom_entities.svg", itemLabel, false, homeAction, homeAction.getFavourite());
                                LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                layout.setVisibility(View.VISIBLE);
                                TextView leaveCountText1 = view.findViewById(R.id.badgeCount);
                                layout.setVisibility(View.INVISIBLE);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        openAddCustomEntity(Long.parseLong(id));
                                    }
                                });
                                views.add(view);
                            }
                        }
                    } else if (homeAction.getItemType() == 1) {
                        if (homeAction.getVisibility()) {
                            String id = homeAction.getItemId();
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }

                            // Form template icons name the form by unique id; a form not found
                            // locally gets no icon.
                            final FormSpec formSpec = appDataHelper.findByUniqueId(id);
                            if (formSpec != null) {
                                String itemLabel = homeAction.getItemLabel();
                                if (TextUtils.isEmpty(itemLabel)) {
                                    itemLabel = formSpec.getTitle();
                                }

                                addOcrEnabled = preferences.getBoolean("signInActivitiyVisibility", false);
                                knowledgeBaseEnabled = preferences.getBoolean("hideFormSpecForSignInActivity", false);
                                // The sign-in form is kept off the grid when its visibility and
                                // hide settings are both on; the sign-out form follows the same
                                // rule.
                                if (addOcrEnabled && knowledgeBaseEnabled) {
                                    recordLabel = preferences.getStringOr("signInFormSpecUniqueId", "");
                                    if (recordLabel.equals(formSpec.getUniqueId())) {
                                        continue;
                                    }
                                }

                                leaveEnabled = preferences.getBoolean("signOutActivitiyVisibility", false);
                                holidayEnabled = preferences.getBoolean("hideFormSpecForSignOutActivity", false);
                                if (leaveEnabled && holidayEnabled) {
                                    recordSubtitle = preferences.getStringOr("signOutFormSpecUniqueId", "");
                                    if (recordSubtitle.equals(formSpec.getUniqueId())) {
                                        continue;
                                    }

                                }
                                // A form explicitly marked not visible is skipped; a null value
                                // counts as visible.
                                if(formSpec.getVisible() != null && !formSpec.getVisible()){
                                    continue;
                                }

                                View view = createHomeItemView(null, "svg/form_template_home.svg", itemLabel, false, homeAction, false);
                                LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                layout.setVisibility(View.INVISIBLE);

                                ImageView imageView = view.findViewById(R.id.itemMenu);
                                imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setTag(homeAction);
                                imageView.setOnClickListener(HomeActivity.this);
                                // showItemMenu reads the form spec id from this tag.
                                imageView.setTag(R.id.form_spec_id, formSpec.getFormSpecId());
                                ImageView showHelpTxtImg = view.findViewById(R.id.showHelpText);
                                final String showHelpTxtContent = appDataHelper.getShowHelpText(formSpec.getFormSpecId());
                                if (TextUtils.isEmpty(showHelpTxtContent) || showHelpTxtContent.trim().isEmpty()) {
                                    showHelpTxtImg.setVisibility(View.GONE);
                                } else {
                                    showHelpTxtImg.setVisibility(View.VISIBLE);
                                }
                                showHelpTxtImg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog dialog = new AlertDialog.Builder(context)
                                                .setTitle("Info")
                                                .setMessage(showHelpTxtContent)
                                                .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.cancel();
                                                    }
                                                }).create();
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                    }
                                });
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The click follows the same unique-instance, dependency
                                        // and daily-dependency rules as the popup menu, but opens
                                        // the form's default action rather than a fixed add or
                                        // view.
                                        boolean signInFormExists = AppUtils.isInstanceUniqueForm(formSubmissionInstanceConfigDao, appDataHelper.getUniqueId(formSpec.getFormSpecId()));
                                        boolean signOutFormExists = AppUtils.isCloseUniqueForm(formSubmissionInstanceConfigDao, appDataHelper.getUniqueId(formSpec.getFormSpecId()));

                                        boolean dailyFormExists = AppUtils.isDependentForm(formSubmissionDependencyDao, appDataHelper.getUniqueId(formSpec.getFormSpecId()));

                                        if (!signInFormExists && !dailyFormExists && !signOutFormExists) {
                                            handleFormDefaultAction(formSpec.getFormSpecId());
                                        } else {
                                            if (signInFormExists) {
                                                if (formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    if (formSubmissionInstanceConfigDao.isSelfCheck(appDataHelper.getUniqueId(formSpec.getFormSpecId()))) {
                                                        String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
                                                        if (failureMessage != null) {
                                                            Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        handleFormDefaultAction(formSpec.getFormSpecId());
                                                    }
                                                } else if (!formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                }
                                            } else if (signOutFormExists) {
                                                if (formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId()))), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                } else if (!formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId()))), preferences.getEmployeeId())) {
                                                    String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
                                                    if (failureMessage != null) {
                                                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                            } else if (dailyFormExists) {
                                                if (formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                } else if (!formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
                                                    if (failureMessage != null) {
                                                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                                views.add(view);
                            }

                        }

                    } else if (homeAction.getItemType() == 2) {
                        if (homeAction.getVisibility()) {
                            String id = homeAction.getItemId();
                            // Entity list icons name an entity spec id; a spec not found locally
                            // gets no icon.
                            final long entityId = Long.parseLong(id);
                            dataCache = EntitySpecDao.getInstance(getApplicationContext());
                            final EntitySpec spec = dataCache.findById(entityId);
                            if (spec != null) {
                                String itemLabel = homeAction.getItemLabel();
                                if (TextUtils.isEmpty(itemLabel)) {
                                    itemLabel = spec.getName();
                                }
                                View view = createHomeItemView(null, "svg/list_home.svg", itemLabel, false, homeAction, false);
                                LinearLayout layout = view.findViewById(R.id.badgeLayout);
                                layout.setVisibility(View.INVISIBLE);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.logEvent("actionClick", "entityView", "From home icon", getClass().getSimpleName());
                                        Intent intent = new Intent(context, EntitiesActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.setAction("view");
                                        intent.putExtra(BaseColumns._ID, entityId);
                                        // Opening an entity list is gated by the sign-in
                                        // requirement.
                                        startActivityIfWorking(intent);
                                    }
                                });
                                views.add(view);
                            }
                        }
                    }
                }
            }


            if (items != null && items.size() > 0) {
                for (final QuickLinksConfiguration2 item : items) {
                    if (item != null) {
                        final String itemLabel = item.getQuickLinkName();
                        // Quick links are drawn with their own media when they have it, and are
                        // always placed in the grid.
                        final View view = createHomeItemViewWithIcon(null, "svg/list_home.svg", itemLabel, false, null, false, item);
                        view.setTag(itemLabel);
                        views.add(view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Quick links need a network; the click only shows a toast without
                                // one.
                                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppUtils.logEvent("actionClick", "quickLinkView", "From home icon", getClass().getSimpleName());
                                    Intent intent = new Intent(context, MobileReportsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction("action_quick_link");
                                    Uri uri = Uri.parse(item.getQuickLinkUrl());
                                    Uri.Builder uriBuilder = uri.buildUpon();
                                    // When allowed, the employee id and company id are added to
                                    // the link as empId and companyId query parameters.
                                    if (item.getAllowGlobalParameters() != null && item.getAllowGlobalParameters()) {
                                        uriBuilder.appendQueryParameter("empId", "" + preferences.getEmployeeId());
                                        uriBuilder.appendQueryParameter("companyId", "" + employeeRepo.getCompanyId(preferences.getEmployeeId()));
                                    }
                                    intent.putExtra("quickLinkUrl", uriBuilder.build().toString());
                                    intent.putExtra("itemTitle", itemLabel);
                                    startActivityIfWorking(intent);
                                }

                            }
                        });
                    }
                }
            } else {
                // With no quick links for this app, links stored for other apps are deleted and
                // AppUtils clears its quick links too.
                quickLinkDao.deleteForOtherApps(attendanceStore.getAppId());
                AppUtils.clearQuickLinks();
            }
            Long empEmployeeId = preferences.getLong("employeeId");
            if (empEmployeeId != null && empEmployeeId > 0) {
                Employee employeeEntity = employeeRepo.getEmployeeByEmpId(preferences.getLong("employeeId"));
                if (employeeEntity != null) {
                    employeeEntity.getName();
                }
            }


            int iconCount = views.size();
            int iconsCount = favouriteViews.size();

            int numberOfRows;

            // numberOfRows is the number of icons per row: 3 with the 3x3 setting or in landscape,
            // otherwise 2.
            boolean enableNewLayout = preferences.getBoolean("homeScreenLayoutChangeTo3x3", false);
            if (enableNewLayout) {
                numberOfRows = 3;
            } else {
                numberOfRows = 2;
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numberOfRows = 3;
            }
            LinearLayout linearlayout = findViewById(R.id.favouriteSectionLayout);
            LinearLayout favouriteSection = findViewById(R.id.favouriteSection);
            favouriteSection.removeAllViews();
            // Favourites go into their own section with a count in the header, for example "My
            // Shortcuts (3)".
            if (iconsCount > 0) {
                linearlayout.setVisibility(View.VISIBLE);
                TextView textview = findViewById(R.id.favouriteSectionHeaderText);
                textview.setText("My Shortcuts " + "(" + iconsCount + ")");
                textview.setPadding(getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left));
                for (int i = 0; i < iconsCount; i++) {
                    LinearLayout layout1 = favouriteViews.get(i).findViewById(R.id.badgeLayout);
                    if (layout1.getVisibility() == View.VISIBLE) {
                        // A visible badge is brought to the front so it draws over the large icon.
                        layout1.bringToFront();
                    }
                    favouriteSection.addView(favouriteViews.get(i));
                    TextView labeltext = favouriteViews.get(i).findViewById(R.id.labelTextView);
                    // The label is forced visible and on top in the large layout.
                    labeltext.setVisibility(View.VISIBLE);
                    labeltext.bringToFront();
                }

            } else {
                // With no favourites the whole section is hidden. It is shown again above when
                // favourites come back.
                linearlayout.setVisibility(View.GONE);
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.home_image_margin);
            TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

            TableRow.LayoutParams labelLayoutParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

            // Each icon gets the screen width divided by numberOfRows; for example 1080 px with 2
            // per row gives 540 px before margins.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(metrics.widthPixels / numberOfRows, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.topMargin = margin;
            layoutParams.bottomMargin = margin;


            if (iconCount > 0) {
                TextView labelTextView = new TextView(HomeActivity.this);
                labelTextView.setText("Home");
                labelTextView.setTextColor(getResources().getColor(R.color.dorsanex_primary_text));
                tableLayout.addView(labelTextView, labelLayoutParam);
                labelTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top));
                for (int i = 0; i < iconCount; i++) {
                    // A new row starts at each multiple of numberOfRows; for example 5 icons with
                    // 2 per row give rows of 2, 2 and 1.
                    if ((i % numberOfRows) == 0) {
                        tableRow = new TableRow(HomeActivity.this);
                        tableLayout.addView(tableRow, rowLayoutParams);

                    }
                    tableRow.addView(views.get(i), layoutParams);
                }

            }

            // Pending items start a sync automatically when none is running, there is a network
            // and sync is not disabled.
            if (pendingSyncCount > 0) {
                if (!AppUtils.isSyncRunning(context)) {
                    if (AppUtils.isNetworkAvailable(context) && !AppUtils.isSyncDisabled()) {
                        // sendEnabled is set so this sync also sends the pending items.
                        SyncService.sendEnabled = true;
                        AppUtils.startSync(context, "HomeAsync");
                    }
                }
            }
        }
        int count;

        @Override
        protected void onPreExecute() {
            // The start/stop layout stays hidden until the icon 32 case shows it again.
            progressContainer.setVisibility(View.GONE);
            super.onPreExecute();
        }

    }

    // Shows the checkout tip for the customer the user is currently checked in at.
    private class TipLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The customer the user is checked in at; null when the stored id finds none.
         */
        Customer tip = null;
        long checkInId;
        boolean alreadyCheckedOut = false;
        boolean showCheckout;

        public TipLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // "showCheckoutOptionOnAgendaHome" defaults to true and is turned off from
            // showCheckInDialog.
            showCheckout = preferences.getBoolean("showCheckoutOptionOnAgendaHome", true);
            checkInId = preferences.getLongOr("checkInCustomer", 0L);
            tip = appSettings.getCustomerById(checkInId);
            if (checkInId != 0) {
                // A locked customer counts as already checked out, so no tip is shown for it.
                alreadyCheckedOut = appSettings.isLocked(checkInId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LinearLayout tipContainer = (LinearLayout) findViewById(R.id.tipContainer);
            // The container is cleared first so a tip for a customer who was checked out
            // disappears.
            tipContainer.removeAllViews();
            // A tip shows only when the option is on, a customer is checked in and not locked, and
            // the customer exists. For example, stored id 42 with an unlocked, found customer
            // shows a tip with that customer's name.
            if (showCheckout && checkInId != 0 && !alreadyCheckedOut && tip != null)
                TipManager.getInstance().showTip(context, tip.getName(), "1",
                        R.id.tipContainer, HomeActivity.this, true);
        }
    }

    /**
     * Sets the toolbar title from "appTitle" and the subtitle from the employee's full name, or
     * the stored name when the full name is empty.
     */
    private class TitleLoadTask extends AsyncTask<Void, Void, Void> {
        String employeeName;
        String employeeLabel;
        Long employeeId;

        public TitleLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            appTitle = preferences.getString("appTitle");
            employeeName = preferences.getString("employeeName");
            employeeId = preferences.getLongOr("employeeId", 0L);
            // The full name comes from the local employee table, looked up by the stored employee
            // id.
            employeeLabel = employeeRepo.getFullNameByEmpId(employeeId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            getSupportActionBar().setTitle(appTitle);
            // With no stored employee name the subtitle is not set and displayName keeps its
            // earlier value.
            if (employeeName != null) {
                if (!TextUtils.isEmpty(employeeLabel)) {
                    displayName = employeeLabel;
                } else {
                    displayName = employeeName;
                }
                getSupportActionBar().setSubtitle(displayName);
            }
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
            // The collapsing toolbar shows the display name when known, otherwise the app title.
            if (displayName != null) {
                collapsingToolbar.setTitle(displayName);
            } else {
                collapsingToolbar.setTitle(appTitle);
            }
        }
    }
}
