package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import in.dorsanex.effortplus.provider.EffortProvider;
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
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.siemens.R;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends BaseActivity implements
        View.OnClickListener, Reloadable, Refreshable, CompoundButton.OnCheckedChangeListener,
        in.dorsanex.effortplus.interfaces.ActionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        in.dorsanex.effortplus.interfaces.LocationCallbacks, NavigationListener, in.dorsanex.effortplus.interfaces.LocationSyncListener,
        RefreshListener {


    public static String refreshHomeAction = "refreshHome";
    public static boolean isLocationEnabled;
    public static GoogleApiClient googleApiClient;
    /**
     * One static request is shared by the settings check and the update subscription, so both use
     * the same parameters.
     */
    private static final LocationRequest locationRequest = LocationRequest.create();
    FormsGroupingDao2 formStore;
    private String displayName;
    private ImageView bannerImage;
    CustomerRepository appSettings;
    private String appTitle;
    private FormSubmissionInstanceConfigDao dayStore;
    FormRepository customerStore;
    private AssignedRouteStore chatStore;
    private FormSubmissionDependencyDao dailyStore;
    WorksDao leaveStore;
    private MessageDao dayPlanStore;
    private FormSubmissionStatusDao permissionChecker;
    JobsDao employeeStore;
    private HolidayDao approvalStore;
    private EmployeeSignInTerritoryStore gpsStore;
    MqttMessagesDao reportStore;
    private NamedLocationStore invitationStore;
    private TerritoryDao formHelper;
    EmployeeDao employeeRepo;
    private InvitationDao helpStore;
    private StartWorkStopWorkDao attendanceTracker;
    private DayPlannerDao jobStore;
    AlertDialog alertDialog;
    private LeaveStore leaveStore2;
    private AnniversaryRepository calendarStore;
    private SignInModuleDao pendingFormStore;
    private in.dorsanex.effortplus.interfaces.ActionListener itemListener;
    private Button syncPendingTracksButton;
    private CustomEntitySpecStore permissionStore;
    private Button syncPendingItemsButton;
    private SettingsStore preferences;
    private Button draftItemsButton;
    private HomeScreenIconDao attendanceStore;
    private Button pendingWorkInvitationsButton;
    private QuickLinkDao customEntityStore;
    private Button pendingJobInvitationsButton;
    private DrawerFragment drawerFragment;
    private Button pendingFormApprovalsButton;
    private StatusFragment statusFragment;
    private Button pendingLeaveApprovalsButton;
    private Button nearByCustomersButton;
    private View syncPendingItemsLine;
    private View pendingWorkInvitationsLine;
    private View pendingJobInvitationsLine;
    private String lastUserKey;
    private View nearByCustomersLine;
    private View draftFormItemsLine;
    private String customerPlural;
    private boolean locationEnabled;
    private String jobPlural;
    private Toolbar toolbar;
    private HashMap<Integer, String> leaveLabels;
    private ProgressBar progressSpinner;
    private in.dorsanex.effortplus.interfaces.LocationCallbacks locationCallback;
    private FavouriteMappingDao actionDao;
    private SwitchCompat signInSwitch;
    private DrawerLayout drawerLayout;
    LocationsDao dbHelper;
    private String notWorkingLabel;
    private LinearLayout progressContainer;
    private String stopLabel;
    private LinearLayout pendingTracksLayout;
    private LinearLayout containerLayout;
    private LinearLayout formApprovalsLayout;
    private LinearLayout footerContainer;
    private LinearLayout hugeSyncLayout;
    Context context;
    private int activeTab;
    private TextView statusLabel;
    FormSpecDao appDataHelper;
    private TextView signedInText;
    EntitySpecDao dataCache;
    private ImageView appLogo;
    private TextView hugeSyncText;
    WorkSpecRepository employeeStore2;
    private LinearLayout actionableWorksLayout;
    WorkSpecPermissionDao customerHelper;
    private RelativeLayout mainLayout;
    TableRow tableRow = null;


    /**
     * Runs OCR processing off the main thread. A blocking progress dialog is shown for as long as
     * the task runs.
     */
    private class OcrFormTask extends AsyncTask<Void, Void, Void> {
        private List<String> fieldValues;
        Long formId;
        Uri uri;
        private ProgressDialog progressDialog;

        public OcrFormTask(List<String> fieldValues, Uri uri, Long formId) {
            this.fieldValues = fieldValues;
            this.formId = formId;
            this.uri = uri;
            progressDialog = new ProgressDialog(HomeActivity.this);
            // Not cancelable, so the user cannot dismiss the dialog while processing is still
            // running.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passing an empty array lets toArray allocate one of the right size. The activity is
            // passed in to receive results.
            new OcrFormProcessor().process(HomeActivity.this.context, uri, fieldValues.toArray(new String[0]),
                    HomeActivity.this, formId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses only if the dialog is still showing, so there is no dismiss call on a
            // dialog that has already closed.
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

    /**
     * Listens for home refresh and location-cancel broadcasts. The checks are independent, so each
     * one is tested against the same action.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(HomeActivity.REFRESH_ACTION)) {
                new HideLayoutTask().execute();
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                String message = intent.getStringExtra("message");
                // A "test" broadcast with no message text is ignored.
                if (TextUtils.isEmpty(message)) return;
                new HideLayoutTask().execute();
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                // Cancelling location updates the sign-in status.
                new SignInStatusTask().execute();

            }
        }

    }

    /**
     * Checks connectivity in the background, then decides whether to show sync progress or leave
     * the screen.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The network check runs off the main thread; the GPS check is done after it, on the
            // main thread.
            connected = AppUtils.isNetworkConnected(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean gpsEnabled = AppUtils.isGpsEnabled(getApplicationContext());
            // Sync starts only when both network and GPS are available. Otherwise the back press
            // goes through.
            if (connected && gpsEnabled) {
                launchSyncProgress(true);
            } else {
                superOnBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Icons without this tag cannot be routed, so the user is told to contact support instead.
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
            // Resource ids are large generated constants, so these cases cannot collide with the
            // small icon type numbers above.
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
        // Forwards the change so the drawer can adjust to the new configuration.
        if (drawerFragment != null) {
            drawerFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A static flag set elsewhere. When it is true, the user is asked to resolve location
        // settings instead of updates being requested at once.
        if (HomeActivity.isLocationEnabled) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(this);
        } else if (googleApiClient != null && googleApiClient.isConnected() && AppUtils.isLocationAllowed(EffortProvider.contentUri, this.context)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        // Cleared after every connection, so the settings dialog path runs once per time the flag
        // is set. Later reconnects go straight to location updates.
        HomeActivity.isLocationEnabled = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView. Window features can only be requested
        // before the content view exists, and Android throws if this is done later.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        context = this;
        itemListener = this;
        locationCallback = this;
        setContentView(R.layout.activity_home);
        notWorkingLabel = getString(R.string.startWorkStopWorkText);
        stopLabel = getString(R.string.stopWorkText);

        mainLayout = findViewById(R.id.banner);
        bannerImage = findViewById(R.id.banner_image);
        appLogo = findViewById(R.id.app_logo);
        leaveLabels = new HashMap<>();
        // Every store is created with the application context, so the singletons do not hold on to
        // this activity.
        preferences = SettingsStore.getInstance(getApplicationContext());
        actionDao = FavouriteMappingDao.getInstance(getApplicationContext());
        attendanceTracker = StartWorkStopWorkDao.getInstance(getApplicationContext());
        dbHelper = LocationsDao.getInstance(getApplicationContext());
        attendanceStore = HomeScreenIconDao.getInstance(getApplicationContext());
        customEntityStore = QuickLinkDao.getInstance(getApplicationContext());
        HomeScreenIconMediaDao.getInstance(getApplicationContext());
        appDataHelper = FormSpecDao.getInstance(getApplicationContext());
        dataCache = EntitySpecDao.getInstance(getApplicationContext());
        employeeStore2 = WorkSpecRepository.getInstance(getApplicationContext());
        customerHelper = WorkSpecPermissionDao.getInstance(getApplicationContext());
        leaveStore = WorksDao.getInstance(getApplicationContext());
        employeeStore = JobsDao.getInstance(getApplicationContext());
        reportStore = MqttMessagesDao.getInstance(getApplicationContext());
        employeeRepo = EmployeeDao.getInstance(getApplicationContext());
        attendanceTracker = StartWorkStopWorkDao.getInstance(getApplicationContext());
        chatStore = AssignedRouteStore.getInstance(getApplicationContext());
        dayPlanStore = MessageDao.getInstance(getApplicationContext());
        approvalStore = HolidayDao.getInstance(getApplicationContext());
        invitationStore = NamedLocationStore.getInstance(getApplicationContext());
        helpStore = InvitationDao.getInstance(getApplicationContext());
        jobStore = DayPlannerDao.getInstance(getApplicationContext());
        AppUtils.initialiseApp(getApplicationContext());
        AppUtils.initDefaults(getApplicationContext());
        leaveStore2 = LeaveStore.getInstance(getApplicationContext());
        permissionStore = CustomEntitySpecStore.getInstance(getApplicationContext());
        calendarStore = AnniversaryRepository.getInstance(getApplicationContext());
        pendingFormStore = SignInModuleDao.getInstance(getApplicationContext());
        int empTrackTypeId = preferences.getInt("empTrackTypeId", 2);
        appSettings = CustomerRepository.getInstance(getApplicationContext());
        customerStore = FormRepository.getInstance(getApplicationContext());
        formStore = FormsGroupingDao2.getInstance(getApplicationContext());
        dayStore = FormSubmissionInstanceConfigDao.getInstance(getApplicationContext());
        dailyStore = FormSubmissionDependencyDao.getInstance(getApplicationContext());
        permissionChecker = FormSubmissionStatusDao.getInstance(getApplicationContext());
        gpsStore = EmployeeSignInTerritoryStore.getInstance(getApplicationContext());
        formHelper = TerritoryDao.getInstance(getApplicationContext());

        // Runs only on a fresh launch, not when the activity is recreated after a configuration
        // change or process restore. Navigation therefore happens once per launch.
        if (savedInstanceState == null) {
            AppUtils.clearPendingState();
            if (getIntent() != null && getIntent().hasExtra("navigationScreen")) {
                openDefaultScreen(getIntent().getStringExtra("navigationScreen"));
                // A "Home" target still goes through openDefaultScreen first, then the home screen
                // is opened as well.
                if ("Home".equals(getIntent().getStringExtra("navigationScreen")))
                    AppUtils.openHomeScreen(context);
            } else
                AppUtils.openHomeScreen(context);
        }

        if (getIntent() != null && getIntent().hasExtra("launchedFromNotification") && !isDeviceBlocked())
            openNotificationTarget();

        // Track type 3 never flags a mock location, even when the intent carries "isMocked". The
        // default type is 2, so the flag applies when the preference is unset.
        if (getIntent() != null && getIntent().hasExtra("isMocked") && empTrackTypeId != 3) {
            AppUtils.flagMockLocation(context);
        } else {
            AppUtils.clearMockLocationFlag(context);
        }

        // Handles deep links. Both the "id" and "type" query parameters must be present and
        // non-empty, or the link is ignored.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
            Uri data = getIntent().getData();
            String entityId = data.getQueryParameter("id");
            String entityType = data.getQueryParameter("type");
            if (!TextUtils.isEmpty(entityType) && !TextUtils.isEmpty(entityId)) {
                long longEntityId;
                try {
                    longEntityId = Long.parseLong(entityId);
                } catch (Exception e) {
                    return;
                }
                openEntityByType(entityType, longEntityId);
            }
        }
        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
        apiBuilder.addApi(LocationServices.API);
        apiBuilder.addConnectionCallbacks(this);
        apiBuilder.addOnConnectionFailedListener(this);
        googleApiClient = apiBuilder.build();

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);


        appSettings = CustomerRepository.getInstance(getApplicationContext());

        // Loads tips asynchronously so that onCreate is not blocked.
        new TipLoadTask().execute();
        // Clears any launch target that was still pending, now that the home screen is up.
        EffortApplication.setPendingLaunch(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setupToolbar(toolbar);
        }

        // The title is loaded asynchronously.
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

        // Selecting the TextView is what starts its marquee scrolling. Without it the long message
        // stays static.
        if (preferences.getBoolean("hugeResponseInsync", false)) {
            hugeSyncLayout.setVisibility(View.VISIBLE);
            hugeSyncText.setSelected(true);

        }
        // "Started at" is shown only when the working flag is set and today's start record has a
        // time. If the flag is set but no record exists, the label keeps its layout default.
        if (preferences.getBoolean("working", false)) {
            StartWorkStopWorkLocation latestStartWorkToday = attendanceTracker.getLatestStartWorkToday();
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
                // Brings an existing instance of the activity to the front instead of stacking a
                // new one.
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
                // Opens the same screen as the pending items button; this extra selects the
                // pending tracks view.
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
                // Key 24 is the leaves icon type handled in onClick, so the button reuses that
                // icon's label as the screen title when one is known.
                if (leaveLabels != null && leaveLabels.containsKey(24)) {
                    intent.putExtra("title", leaveLabels.get(24));
                }
                intent.putExtra("fromDashboard", true);

                intent.putExtra("TAB", 0);
                // Reuses the leaves screen if it is already on top rather than pushing a
                // duplicate.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });


        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(R.drawable.ic_drawer_home, appTitle, displayName, this);
        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.l(statusFragment);
        transaction.f();
        setupFab();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Consume all touches on the coordinator layout
        ((CoordinatorLayout) findViewById(R.id.coordinateLayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        AppUtils.applyPreferences(context, preferences);
        // Defaults to plan type 1 when the preference was never saved.
        activeTab = preferences.getInt("dailyPlanType", 1);
        AppUtils.initUserContext(context);
        // A missing employee id is reported as "0".
        FirebaseCrashlytics.getInstance().setUserId(preferences.getLongOr("employeeId", 0l) + "");
        // An empty string is sent when no code is stored.
        FirebaseCrashlytics.getInstance().setCustomKey("IMEI", preferences.getStringOr("code", ""));
    }

}
