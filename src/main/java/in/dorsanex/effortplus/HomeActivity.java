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

public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable,
        Refreshable2, CompoundButton.OnCheckedChangeListener, ActionListener,
        com.google.android.gms.common.api.f_2.b_2, com.google.android.gms.common.api.f_2.c_2,
        com.google.android.gms.location.d_2, WorkSyncListener, ResultCallback, LocationCallbacks,
        ResultListener {

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Failures while updating the snackbar are swallowed so a stray broadcast cannot crash
            // the activity.
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    // If the snackbar is not currently shown, a fresh one is built before the text
                    // is set, so an incoming message can reopen it after it was dismissed.
                    if (!HomeActivity.this.messageSnackbar.o()) {
                        HomeActivity.this.showSyncStatusSnackbar(Boolean.FALSE);
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        // The empty-string prefix turns the extra into a new String before it is
                        // handed to the snackbar.
                        HomeActivity.this.messageSnackbar.C("" + msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three action checks are independent ifs, so an action is matched
            // case-insensitively against each one in turn; a null action would throw here.
            if (intent.getAction().equalsIgnoreCase(HomeActivity.REFRESH_ACTION)) {
                new SignInStatusTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                // A "test" broadcast without a message is ignored; with one it re-runs the sign-in
                // status check just like a refresh.
                if (TextUtils.isEmpty(intent.getStringExtra("message"))) {
                    return;
                }
                new SignInStatusTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                new HideLayoutTask().execute(new Void[0]);
            }
        }
    }

    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stores the result of AppUtils.isSyncPending despite the field name; true means there
            // is something still to sync.
            this.connected = AppUtils.isSyncPending(HomeActivity.this.context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean networkAvailable = AppUtils.isNetworkConnected(HomeActivity.this.getApplicationContext());
            // Leaving the screen is held back only when there is pending sync and a network to
            // send it over; otherwise back navigation goes ahead at once.
            if (this.connected && networkAvailable) {
                HomeActivity.this.launchSyncProgress(Boolean.TRUE);
            } else {
                HomeActivity.this.superOnBackPressed();
            }
        }
    }

    public static String REFRESH_ACTION = "refresh";
    public static String refreshHomeAction = "refreshHome";
    public static boolean isLocationEnabled;
    /**
     * Shared by every HomeActivity instance and created lazily in connectGoogleApiClient.
     */
    public static com.google.android.gms.common.api.f_2 googleApiClient;
    private static final LocationRequest locationRequest;
    NamedLocationStore invitationStore;
    private String agendaName;
    private ImageView bannerImage;
    CustomerRepository appSettings;
    private String agendaPlural;
    private EmployeeSignInTerritoryStore territoryStore;
    MqttMessagesDao reportStore;
    private AssignedRouteStore chatStore;
    private InvitationDao invitationDao;
    WorksDao leaveStore;
    private FormSubmissionDependencyDao dailyStore;
    private TerritoryDao territoryDao;
    JobsDao employeeStore;
    private LeaveStore leaveStore2;
    private WorkSpecRepository employeeStore2;
    QuickLinkDao customEntityStore;
    private AnniversaryRepository calendarStore;
    private LocationsDao dbHelper;
    EmployeeDao employeeRepo;
    private StartWorkStopWorkDao attendanceTracker;
    private HolidayDao approvalStore;
    private DayPlannerDao jobStore;
    AlertDialog alertDialog;
    private FormSubmissionStatusDao permissionChecker;
    private Object[] extras;
    private CustomEntitySpecStore permissionStore;
    private MessageDao dayPlanStore;
    private ActionListener actionListener;
    private Button syncPendingItemsButton;
    private FavouriteMappingDao actionDao;
    private Button draftItemsButton;
    private SettingsStore preferences;
    private Button pendingWorkInvitationsButton;
    private FormSubmissionInstanceConfigDao dayStore;
    private Button pendingFormApprovalsButton;
    private SignInModuleDao pendingFormStore;
    private Button pendingLeaveApprovalsButton;
    private DrawerFragment drawerFragment;
    private Button pendingJobInvitationsButton;
    private StatusFragment statusFragment;
    private Button nearByCustomersButton;
    private AlertDialog actionDialog;
    private Button syncPendingTracksButton;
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
    private boolean customerVisible;
    private String customerPlural;
    private boolean captureSelfieAtStart;
    private String knowledgeBaseSingular;
    private boolean locationEnabled;
    private String knowledgeBasePlural;
    Location lastLocation;
    private String calendarPlural;
    boolean hasCheckedIn;
    private String appTitle;
    private Toolbar toolbar;
    private HashMap<Integer, String> leaveLabels;
    private ProgressBar progressSpinner;
    private WorkSyncListener locationCallback;
    private FormRepository customerStore;
    LocationRecord currentWork;
    private SwitchCompat signInSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    private Snackbar messageSnackbar;
    WorkSpecPermissionDao customerHelper;
    private TextView snackbarText;
    private String lastUserKey;
    private LinearLayout hugeSyncLayout;
    private String displayName;
    private LinearLayout formApprovalsLayout;
    private boolean hasSignOutForm;
    private LinearLayout pendingTracksLayout;
    private int formMode;
    private LinearLayout progressContainer;
    private String savedTitle;
    private LinearLayout actionableWorksLayout;
    private Long lastSyncTime;
    private LinearLayout footerContainer;
    private boolean hasInSignForm;
    private boolean startStopEnabled;
    private String pendingTitle;
    Context context;
    private boolean startWork;
    private Long signInCustomerRef;
    private int activeTab;
    private TextView statusLabel;
    private Long signOutCustomerRef;
    FormSpecDao appDataHelper;
    private TextView signedInText;
    private Long pendingWorkId;
    EntitySpecDao dataCache;
    private ImageView appLogo;
    private TextView syncTimeText;
    HomeScreenIconDao attendanceStore;
    private LinearLayout containerLayout;
    FormsGroupingDao2 formStore;
    private RelativeLayout mainLayout;
    TableRow tableRow = null;
    List<HomeScreenIconDto> actionItems = new ArrayList<>();
    List<QuickLinksConfiguration2> items = new ArrayList<>();
    /**
     * Both receivers are created with the activity and live as long as it does.
     */
    private ActionReceiver refreshReceiver = new ActionReceiver();
    private MessageReceiver refreshReceiver2 = new MessageReceiver();
    List<NeighboringCellInfoDto> pendingLeaves = new ArrayList<>();
    String mediaPath = null;
    Long mediaId = 0L;
    boolean hasMedia = false;

    static {
        LocationRequest request = LocationRequest.create();
        request.f1(10000L);
        request.e1(16L);
        request.h1(100);
        locationRequest = request;
    }

    private void openNotificationTarget() {
        Intent intent = getIntent();
        // Nothing happens unless the launching intent names a notification target.
        if (intent.hasExtra("backgroundnotificationnavigation")) {
            String backGroundNotificationNavigation = intent.getStringExtra("backgroundnotificationnavigation");
            Intent notificationIntent = null;
            if (backGroundNotificationNavigation.equalsIgnoreCase("workflowstatusnotification")) {
                notificationIntent = AdvancedFormsActivity.newIntentFromHome(context, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("articlesnotification")) {
                notificationIntent = new Intent(context, ArticlesActivity.class);
                notificationIntent.setAction("ARTICLES");
                // The current time as data makes each articles intent carry distinct data from the
                // previous one.
                notificationIntent.setData(Uri.parse(System.currentTimeMillis() + ""));
                // The same flags are set twice for articles; the second call overwrites the first
                // with an equal value.
                notificationIntent.setFlags(536870912);
                notificationIntent.putExtra("backgroundnotificationnavigation", "articlesnotification");
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(536870912);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("workInvitationNotification") || backGroundNotificationNavigation.equalsIgnoreCase("worknotification")) {
                notificationIntent = new Intent(context, AgendaActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(536870912);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("jobsnotification")) {
                notificationIntent = new Intent(context, JobsActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(536870912);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("messagenotification")) {
                notificationIntent = new Intent(context, MessageActivity.class);
                notificationIntent.putExtra("launchedFromNotification", true);
                notificationIntent.setFlags(536870912);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("customercheckinnotification")) {
                notificationIntent = new Intent(context, CustomersActivity.class);
                notificationIntent.setFlags(536870912);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("dayplannotification")) {
                notificationIntent = new Intent(HomeActivity.this, DayPlansCalendarActivity.class);
                notificationIntent.setFlags(536870912);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("routeplannotification")) {
                notificationIntent = new Intent(HomeActivity.this, RoutePlansActivity.class);
                notificationIntent.setFlags(536870912);
                notificationIntent.putExtra("launchedFromNotification", true);
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("jobnotification")) {
                // Job and chat targets need an _id extra; without it a toast is shown and nothing
                // is opened.
                if (intent.hasExtra("_id")) {
                    notificationIntent = new Intent(context, JobActivity.class);
                    notificationIntent.putExtra("launchedFromNotification", true);
                    notificationIntent.putExtra("_id", intent.getLongExtra("_id", 0L));
                } else {
                    Toast.makeText(context, "Job id is not available", Toast.LENGTH_LONG).show();
                }
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("startWorkNotification")) {
                // The start-work target opens no screen; it acts as a tap on the work button, and
                // only while "working" is false.
                boolean isWorkOn = preferences.getBoolean("working", false);
                if (!isWorkOn) {
                    onWorkButtonClick(null);
                    return;
                }
                return;
            } else if (backGroundNotificationNavigation.equalsIgnoreCase("customerCheckOutNotification")) {
                // Check-out falls back to id 0 when no check-in customer is stored, and the dialog
                // appears only when location is on, the check-out is valid and the customer is
                // found; every other path returns quietly.
                Long customerId = preferences.getLongOr("checkInCustomer", 0L);
                if (AppUtils.isLocationOn(context)) {
                    boolean isCheckout = AppUtils.isCustomerCheckOutValid(customerId, context, null, null);
                    if (isCheckout) {
                        Customer customer = appSettings.getCustomerById(customerId);
                        if (customer != null) {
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
                    notificationIntent.setFlags(536870912);
                    notificationIntent.putExtra("launchedFromNotification", true);
                    // The chat intent reuses the home intent's action when there is one, so the
                    // chat screen sees the same action it was notified with.
                    String data = getIntent().getAction();
                    if (!TextUtils.isEmpty(data)) {
                        notificationIntent.setAction(data);
                    }
                } else {
                    Toast.makeText(context, "chat id is not available", Toast.LENGTH_LONG).show();
                }
            }
            if (notificationIntent != null) {
                // When the notification says the app task was already running, this screen
                // finishes before the target opens, so back does not return to a second home
                // screen.
                if (intent.hasExtra("efforttaskrunning") && intent.getBooleanExtra("efforttaskrunning", false)) {
                    finish();
                }
                // Targets open through startActivityIfWorking, so whether they actually start
                // depends on its work-state check.
                startActivityIfWorking(notificationIntent);
            }
        }
    }

    private void openEntityByType(String messageType, long entityId) {
        Intent entityIntent = null;
        // messageType selects the entity kind: 1 job, 2 work, 3 route plan, 4 day plan; any other
        // value opens nothing.
        if (messageType.equalsIgnoreCase("1")) {
            // An id of 0 or an entity that is not in the local store opens nothing, so a message
            // about data not yet synced is ignored.
            if (entityId != 0 && employeeStore.getJob(entityId) != null) {
                entityIntent = new Intent(context, JobActivity.class);
                entityIntent.putExtra("launchedFromNotification", true);
                entityIntent.putExtra("_id", entityId);
            }
        } else if (messageType.equalsIgnoreCase("2")) {
            if (entityId != 0) {
                Long workSpecId = leaveStore.getWorkSpecIdFor(entityId);
                // A work item opens only when its work spec id resolves to a positive value, and
                // it opens read-only because editMode is false.
                if (workSpecId != null && workSpecId.longValue() > 0) {
                    entityIntent = new Intent(context, WorkActivity.class);
                    entityIntent.putExtra("editMode", false);
                    entityIntent.putExtra("workSpecId", workSpecId);
                    entityIntent.putExtra("_id", entityId);
                }
            }
        } else if (messageType.equalsIgnoreCase("3")) {
            if (entityId != 0 && chatStore.existsByLocalId(entityId)) {
                entityIntent = new Intent(HomeActivity.this, RoutePlanDetailActivity.class);
                entityIntent.putExtra("_id", entityId);
            }
        } else if (messageType.equalsIgnoreCase("4") && entityId != 0 && jobStore.existsLocally(entityId)) {
            entityIntent = new Intent(context, DayPlanActivity.class);
            entityIntent.putExtra("_id", entityId);
        }
        if (entityIntent != null) {
            // Same rule as for notification targets: finish first when the task was already
            // running.
            if (getIntent().hasExtra("efforttaskrunning") && getIntent().getBooleanExtra("efforttaskrunning", false)) {
                finish();
            }
            startActivityIfWorking(entityIntent);
        }
    }

    private void openDefaultScreen(String onLoginScreen) {
        try {
            int productCode = preferences.getInt("productCode", 0);
            Intent onLoginLaunch = null;
            // A null setting means home, while an empty string or "Agenda" falls through to the
            // agenda screen unless productCode is 1.
            if (onLoginScreen == null) {
                onLoginLaunch = new Intent(context, HomeActivity.class);
            } else if (!TextUtils.isEmpty(onLoginScreen) && !"Agenda".equals(onLoginScreen) || productCode == 1) {
                if ("Home".equals(onLoginScreen)) {
                    onLoginLaunch = new Intent(context, HomeActivity.class);
                } else if ("DashBoard".equalsIgnoreCase(onLoginScreen)) {
                    onLoginLaunch = new Intent(context, MyEffortActivity.class);
                    // employeeId must be a stored number; a missing or non-numeric value throws,
                    // and the catch below drops the whole launch silently.
                    if (employeeRepo.isManager(Long.parseLong(preferences.getString("employeeId")))) {
                        onLoginLaunch.setAction("action_online_dashboard");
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
            if (onLoginLaunch == null) {
                // An unrecognised setting opens home for productCode 1, and the agenda with a
                // warning toast otherwise.
                if (productCode == 1) {
                    onLoginLaunch = new Intent(context, HomeActivity.class);
                } else {
                    Toast.makeText(context, "Default app screen setting '" + onLoginScreen + "' is invalid. Launching agenda screen.", Toast.LENGTH_LONG).show();
                    onLoginLaunch = new Intent(context, AgendaActivity.class);
                }
            }
            // Home is already showing, so only other screens are started.
            if (!"Home".equals(onLoginScreen)) {
                onLoginLaunch.setFlags(536870912);
                startActivity(onLoginLaunch);
            }
            // The quick tour is shown once; the flag is saved right after starting it, so it is
            // not shown again even if the tour is left early.
            if (!preferences.getBoolean("quick_tour_done", false)) {
                startActivity(new Intent(context, QuickTourActivity.class));
                preferences.setSetting("quick_tour_done", "true");
            }
        } catch (Exception e) {
        }
    }

    private void connectGoogleApiClient() {
        // The client is static and created only once per process, with this activity as both
        // connection listener and failure listener.
        if (googleApiClient == null) {
            com.google.android.gms.common.api.f_2.a_2 builder = new com.google.android.gms.common.api.f_2.a_2(getApplicationContext());
            builder.a(com.google.android.gms.location.e_2.c);
            builder.b(this);
            builder.c(this);
            googleApiClient = builder.d();
        }
        com.google.android.gms.common.api.f_2 client = googleApiClient;
        // Connects only when the client is neither connected nor connecting, so repeated calls do
        // not restart a connection in progress.
        if (client != null && !client.k() && !googleApiClient.l()) {
            googleApiClient.d();
        }
    }

    private void showActionDialog(String section, long code) {
        int productCode = preferences.getInt("productCode", 0);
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
        // Gravity 1 centres the title horizontally.
        title.setGravity(1);
        title.setText("Select default action for this item ");
        itemsLayout.addView(title, params);
        // Only the job section with code 12, the leave section with code 24 and the customer
        // section with code 2 add buttons; any other pairing for those sections leaves the dialog
        // with just the title and cancel.
        if (section == "job_action" && code == 12) {
            if (preferences.getBoolean("addJob", true) && productCode != 1 && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_job, "Add " + jobName.toLowerCase(), 0L, "job_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_job, "View " + jobPlural.toLowerCase(), 0L, "job_action"), vertParam);
        } else if (section == "leave_action" && code == 24) {
            if (preferences.getBoolean("addLeave", true) && productCode != 1 && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_leave, "Apply for leave", 0L, "leave_action"), vertParam);
            }
            // The add option here depends only on the addLeave setting, product code and add
            // restriction, while the view option is always offered.
            itemsLayout.addView(createOverflowButton(R.id.view_leave, "View Leaves", 0L, "leave_action"), vertParam);
        } else if (section == "customer_action" && code == 2) {
            if (preferences.getBoolean("addCustomer", true) && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_customer, "Add " + customerName.toLowerCase(), 0L, "customer_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_customer, "View " + customerPlural.toLowerCase(), 0L, "customer_action"), vertParam);
        } else if (section == "work_specs_action") {
            if (preferences.getBoolean("addJob", true) && !AppUtils.isAddRestricted(getApplicationContext())) {
                // Work specs pass the code through to both buttons so the chosen action stays tied
                // to that spec, and only addJob and the add restriction gate adding.
                itemsLayout.addView(createOverflowButton(R.id.add_work, "Add " + workName, code, "work_specs_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_work, "View " + workName, code, "work_specs_action"), vertParam);
        } else if (section == "form_action") {
            FormSpec formSpec = appDataHelper.getFormSpecById(code);
            // A form spec that is missing or withdrawn never gets an add option, but its view
            // option is still shown.
            if (preferences.getBoolean("addForm", true) && productCode != 1 && formSpec != null && !formSpec.getWithdrawn() && !AppUtils.isAddRestricted(getApplicationContext())) {
                itemsLayout.addView(createOverflowButton(R.id.add_form, "Add " + formName.toLowerCase(), code, "form_action"), vertParam);
            }
            itemsLayout.addView(createOverflowButton(R.id.view_form, "View " + formPlural.toLowerCase(), code, "form_action"), vertParam);
        }
        actionDialog.setView(scrollView);
        // Touching outside does not close the dialog; only cancel or a chosen action does.
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.show();
    }

    private void showSyncStatusSnackbar(Boolean forced) {
        Snackbar snackbar = this.messageSnackbar;
        // Any snackbar still on screen is dismissed before a decision is made about showing a new
        // one.
        if (snackbar != null && snackbar.o()) {
            this.messageSnackbar.e();
        }
        // A new snackbar is built unless the call is forced and showSyncStatusDialog is on; in
        // that case any open one has already been dismissed above and nothing replaces it.
        if (!forced.booleanValue() || !preferences.getBoolean("showSyncStatusDialog", false)) {
            // Duration -2 keeps the snackbar open until it is dismissed.
            Snackbar make = Snackbar.y(drawerLayout, "Sync status ", -2);
            // The sync action is given a null listener.
            make.z(R.string.sync, null);
            this.messageSnackbar = make;
            View snackBarView = make.l();
            this.snackbarText = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            this.messageSnackbar.B(-65536);
            snackBarView.setBackgroundColor(-12303292);
            this.snackbarText.setTextColor(-1);
            // The snackbar is always built and stored first, so messageSnackbar is non-null
            // afterwards even when AppUtils decides it should not be shown and it is dismissed at
            // once.
            if (AppUtils.shouldShowSyncSnackbar(context)) {
                this.messageSnackbar.u();
            } else {
                Snackbar snackbar2 = this.messageSnackbar;
                if (snackbar2 != null) {
                    snackbar2.e();
                }
            }
        }
    }
}
