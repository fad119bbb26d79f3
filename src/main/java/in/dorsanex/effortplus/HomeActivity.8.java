package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.snackbar.Snackbar;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.db.DataCache;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.HolidayDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2,
        CompoundButton.OnCheckedChangeListener, in.dorsanex.effortplus.interfaces.ActionListener,
        com.google.android.gms.common.api.f_2.b_2, com.google.android.gms.common.api.f_2.c_2,
        com.google.android.gms.location.d_2, in.dorsanex.effortplus.interfaces.WorkSyncListener,
        ResultCallback, in.dorsanex.effortplus.interfaces.LocationCallbacks, ResultListener {

    EmployeeDao employeeRepo;
    CustomerRepository appSettings;
    FormRepository customerStore;
    private AssignedRouteStore chatStore;
    WorksDao leaveStore;
    private MessageDao dayPlanStore;
    JobsDao employeeStore;
    private HolidayDao approvalStore;
    MqttMessagesDao reportStore;
    private NamedLocationStore invitationStore;
    FormsGroupingDao2 formStore;
    private InvitationDao helpStore;
    private StartWorkStopWorkDao attendanceTracker;
    AlertDialog actionDialog;
    private LeaveStore leaveStore2;
    private Object[] extras;
    private CustomEntitySpecStore permissionStore;
    private SettingsStore preferences;
    private HomeScreenIconDao attendanceStore;
    private QuickLinkDao customEntityStore;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    private AlertDialog alertDialog;
    private String formName;
    private String formPlural;
    private String jobName;
    private String jobPlural;
    private String workName;
    private String customerName;
    private boolean customerVisible;
    private String customerPlural;
    private boolean hasSignOutForm;
    private String calendarPlural;
    private boolean locationEnabled;
    private String namedLocationPlural;
    Location lastLocation;
    private String knowledgeBasePlural;
    private String agendaPlural;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private SwitchCompat signInSwitch;
    private Snackbar messageSnackbar;
    private TextView snackbarText;
    private String notWorkingLabel;
    private String stopLabel;
    private LinearLayout containerLayout;
    private LinearLayout formApprovalsLayout;
    private LinearLayout footerContainer;
    private LinearLayout pendingTracksLayout;
    private boolean captureSelfieAtStart;
    private boolean startStopVisible;
    Context context;
    private boolean startStopEnabled;
    private Long lastSyncTime;
    private int activeTab;
    private TextView statusLabel;
    FormSpecDao appDataHelper;
    private TextView signedInText;
    DataCache dataCache;
    WorkSpecRepository workSpecStore;
    WorkSpecPermissionDao customerHelper;
    private RelativeLayout mainLayout;
    TableRow tableRow = null;
    List<HomeScreenIconDto> actionItems = new ArrayList<>();
    List<QuickLinksConfiguration2> items = new ArrayList<>();
    List<NeighboringCellInfoDto> pendingLeaves = new ArrayList<>();

    /**
     * Runs OCR recognition for the given image paths and form id off the UI thread, and keeps a
     * non-cancellable progress dialog up while it runs.
     */
    private class OcrFormTask extends AsyncTask<Void, Void, Void> {
        private List<String> imagePaths;
        Long formId;
        Uri imageUri;
        private android.app.ProgressDialog progressDialog;

        public OcrFormTask(List<String> imageFile, Uri imagePath, Long formId) {
            this.imagePaths = imageFile;
            this.formId = formId;
            this.imageUri = imagePath;
            this.progressDialog = new android.app.ProgressDialog(HomeActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            FormParser formParser = new FormParser();
            // The image path list is copied into an array; an empty list gives an empty array.
            formParser.recognize(context, imageUri, imagePaths.toArray(new String[0]), HomeActivity.this, formId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses only when the dialog is still showing.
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
     * Shows a broadcast "msg" extra in the sync snackbar, opening the snackbar first when it is
     * not shown.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!messageSnackbar.o()) {
                        showSyncStatusSnackbar(Boolean.FALSE);
                    }
                    // An empty message leaves the snackbar text as it was.
                    if (!TextUtils.isEmpty(msg)) {
                        messageSnackbar.setText("" + msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reacts to refresh, "test" and "actionLocationCancel" broadcasts; action names are compared
     * without regard to case.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() must be non-null; a broadcast without an action throws here.
            if (intent.getAction().equalsIgnoreCase(REFRESH_ACTION)) {
                new HideLayoutTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                String message = intent.getStringExtra("message");
                // A "test" broadcast without a message causes no reload.
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                new HideLayoutTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                new SignInStatusTask().execute(new Void[0]);
            }
        }
    }

    /**
     * On back press, shows the sync progress screen when the network is connected and sync
     * progress should be shown; in every other case the normal back behaviour runs.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The connectivity check runs in the background and its result is used on the UI
            // thread.
            connected = AppUtils.isNetworkConnected(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean shouldShowLoading = AppUtils.shouldShowSyncProgress(getApplicationContext());
            if (connected && shouldShowLoading) {
                launchSyncProgress(Boolean.TRUE);
            } else {
                superOnBackPressed();
            }
        }
    }

    private class SignInStatusTask extends AsyncTask<Void, Void, Void> {
        boolean working;
        StartWorkStopWorkLocation lastRecord;

        public SignInStatusTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            working = preferences.getBoolean("working", false);
            lastRecord = attendanceTracker.getLatestStartWorkToday();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (signInSwitch != null) {
                // The listener is removed before setChecked so that setting the switch from stored
                // state does not call onCheckedChanged and start another toggle; it is attached
                // again at the end.
                signInSwitch.setOnCheckedChangeListener(null);
                signInSwitch.setChecked(working);
                if (working) {
                    statusLabel.setText(stopLabel);
                    int signOutCondition = preferences.getInt("signOutCondition", 1);
                    // A start-work record from today shows only the time when its date is today;
                    // otherwise the full date and time are shown.
                    if (lastRecord != null && lastRecord.getStartWorkTime() != null) {
                        String signInAt = "";
                        if (DateUtils.isToday(lastRecord.getStartWorkTime().getTime())) {
                            signInAt += AppUtils.getTimeFormat(context).format(lastRecord.getStartWorkTime());
                        } else
                            signInAt += AppUtils.getDateTimeFormat(getApplicationContext()).format(lastRecord.getStartWorkTime());
                        signedInText.setText(Html.fromHtml("Signed in at: " + signInAt));
                        signedInText.setVisibility(View.VISIBLE);
                    } else {
                        // With no start record today and signOutCondition 1 (the default), the
                        // most recent start record from any day is shown with date and time, so a
                        // session carried past midnight still shows when it began.
                        if (signOutCondition == 1 && lastRecord == null) {
                            StartWorkStopWorkLocation latestWork = attendanceTracker.getLatestStartWork();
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
                // The switch is enabled again only after its state matches the stored flag.
                signInSwitch.setEnabled(true);
                signInSwitch.setOnCheckedChangeListener(HomeActivity.this);
            }
            // The status notification is refreshed even when the switch view is absent.
            AppUtils.refreshStatusNotification(getApplicationContext());
        }
    }

    /**
     * Toggles the stored working flag, starts or cancels tracking to match it, then updates the
     * UI, reminders and the work-end alarm.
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
            wasWorking = preferences.getBoolean("working", false);
            onlineBefore = AppUtils.isTrackingActive(getApplicationContext());
            // The toggle runs on the main looper, so it is not finished when this method
            // continues; onlineAfter and workingNow below may read the state from before the
            // toggle.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // When the server records sign-in and sign-out, the stored working
                            // flag keeps its earlier value here; otherwise the flag is flipped
                            // from the value read before posting.
                            if (preferences
                                    .getBoolean("signInSignOutRecordFromServer", false)) {
                                preferences.setSetting("working", wasWorking ? "true" : "false");
                            } else {
                                preferences.setSetting("working", !wasWorking ? "true" : "false");
                            }
                            // Reads the flag just written, so tracking alarms and services follow
                            // the new state rather than wasWorking.
                            if (preferences.getBoolean("working", false)) {
                                AppUtils.scheduleTrackingAlarms(context);
                                AppUtils.startTrackingServices(context);
                            }
                            else {
                                AppUtils.cancelTrackingAlarms(context);
                            }
                            AppUtils.refreshTrackingSettings();
                        }
                    });
            onlineAfter = AppUtils.isTrackingActive(getApplicationContext());
            workingNow = preferences.getBoolean("working", false);
            // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; today's working hours are
            // looked up by that number.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            WorkingHoursDao calendarDayStore = WorkingHoursDao.getInstance(getApplicationContext());
            calendarDay = calendarDayStore.findByDayOfWeek(dayOfWeek);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Tracking is restarted only when the active state differs across the toggle; if the
            // posted toggle has not run yet, both reads can match and no restart happens.
            if (onlineBefore != onlineAfter) {
                EffortApplication.stopTracking();
                EffortApplication.startTracking();
            }
            // Runs after every toggle so the switch, status label and sign-in time show the stored
            // working flag.
            new SignInStatusTask().execute(new Void[0]);
            if (workingNow) {
                // The work-end alarm is set only when today has working hours with an end time;
                // reminders are turned on whenever the user is working.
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
     * Sets the sync menu icon from the pending item count and hides it while a sync runs, showing
     * the spinner in its place.
     */
    private class SyncMenuTask extends AsyncTask<Void, Void, Void> {
        int pendingItems;
        Menu menu;

        public SyncMenuTask(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Void doInBackground(Void... params) {
            pendingItems = AppUtils.getPendingItemsCount(getApplicationContext(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any count above zero gives the pending-items icon; zero or a negative count gives
            // the plain refresh icon.
            if (pendingItems > 0)
                menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
            else
                menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
            if (AppUtils.isSyncInProgress(getApplicationContext())) {
                menu.findItem(R.id.sync).setVisible(false);
                progressSpinner.setVisibility(View.VISIBLE);
            } else {
                // Outside a sync the sync item is visible only while the drawer is closed.
                menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
                progressSpinner.setVisibility(View.GONE);
                if (messageSnackbar != null)
                    messageSnackbar.e();
            }
        }
    }

    /**
     * Loads labels, visibility flags, permissions and counters for the home screen off the UI
     * thread.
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
        int workCount;
        int helpCount;
        boolean locationEnabledFlag;
        int chatCount;
        WorkSpec userProfile;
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
        int pendingCount;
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
        private int employeeNumber = 0;
        private int teamCount = 0;
        private int customerCount = 0;
        private int leaveCount = 0;
        private int pendingChats = 0;
        private int activeRoutes = 0;
        private int dayPlanCount = 0;
        private int syncQueue = 0;
        int pendingForms = 0;
        int pendingJobs = 0;
        private int statusCount = 0;
        private int formPendingCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // This flag chooses between the 3x3 home grid and the default layout.
            homeLayout3x3 = preferences.getBoolean("homeScreenLayoutChangeTo3x3", false);

            // Singular and plural labels come from settings as HTML strings, with English defaults
            // when unset.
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

            productCode = preferences.getInt("productCode", 0);

            agendaVisible = preferences.getBoolean("label_agenda_visibility", true);
            routeVisible = preferences.getBoolean("label_route_visibility", true);
            // Read with its result unused; the value does not affect this task.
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
            // Start/stop work is enabled unless the setting turns it off.
            startStopEnabled = preferences.getBoolean("startStopWork", true);

            // The icon list and quick links replace the activity-wide lists from this background
            // thread.
            actionItems = attendanceStore.getIcons(true);

            items = customEntityStore.getQuickLinksForApp(true, attendanceStore.getAppId());

            addCustomerAllowed = preferences.getBoolean("addCustomer", true);
            viewCustomerAllowed = preferences.getBoolean("viewCustomer", true);
            modifyCustomerAllowed = preferences.getBoolean("modifyCustomer", true);
            viewMapAllowed = preferences.getBoolean("viewMap", true);
            preferences.getBoolean("manageNamedLocations",
                    true);

            // The unread count is read only when an employee id is stored.
            employeeId = preferences.getString("employeeId");
            if (employeeId != null)
                employeeNumber = reportStore.getUnreadCount();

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

            // Long.parseLong throws NumberFormatException when a non-empty employee id is not
            // numeric.
            if (!TextUtils.isEmpty(employeeId))
                teamCount = employeeStore.countIncompleteJobs(Long.parseLong(employeeId));

            // View all routes
            viewRouteAllowed = preferences.getBoolean("viewRoute", true);

            customerCount = chatStore.countUncached();

            leaveCount = dayPlanStore.countUnread();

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

            pendingChats = approvalStore.count();

            invitationStore.countAll();

            ArticleDao articleDao = ArticleDao.getInstance(getApplicationContext());
            activeRoutes = articleDao.countNotDeleted();
            dayPlanCount = dayPlanStore.countNotDeleted();
            syncQueue = appDataHelper.countFormSpecs();
            pendingItems = AppUtils.getPendingItemsCount(getApplicationContext(), false);
            pendingUploads = AppUtils.getPendingUploadsCount(getApplicationContext());

            pendingCount = customerStore.countDraftForms();
            pendingForms = leaveStore.countNearbyWorks();
            pendingJobs = appSettings.countNearbyCustomers();
            workCount = leaveStore.getOpenInvitationCount();
            helpCount = helpStore.countAll();

            statusCount = leaveStore2.countOthersPending();

            formPendingCount = customerStore.countWorkFlowOfflineForms();

            // Only type 3 and type 5 icons that are visible are used; null entries and entries
            // without a type are skipped.
            if (actionItems != null && actionItems.size() > 0) {
                for (HomeScreenIconDto item : actionItems) {
                    if (item == null || item.getItemType() == null) {
                        continue;
                    }
                    if (item.getItemType() == 3 && item.getVisibility()) {

                        if (item.getItemId() == null) {
                            continue;
                        }
                        // A blank item id stays 0 and matches no item; a non-numeric id throws
                        // NumberFormatException.
                        int itemId = 0;
                        String tempItemId = item.getItemId();
                        if (!TextUtils.isEmpty(tempItemId))
                            itemId = Integer.parseInt(tempItemId);

                        // Only the knowledge base item carries an unread count
                        if (itemId == 8 && knowledgeBaseVisible && productCode != 1 && activeRoutes > 0) {
                            unreadKbCount = preferences.getInt("kbUnreadCount", 0);
                        }
                    }
                    else if (item.getItemType() == 5 && item.getVisibility()) {
                        // Form permissions are read only when a visible type 5 icon is present;
                        // otherwise they stay false.
                        addFormAllowed = preferences.getBoolean("addForm", true);
                        viewFormAllowed = preferences.getBoolean("viewForm", true);
                        modifyFormAllowed = preferences.getBoolean("modifyForm", true);
                    }
                }
            }
            return null;
        }

    }
}
