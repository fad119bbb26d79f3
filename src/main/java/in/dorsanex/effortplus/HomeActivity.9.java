package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Home screen activity: it builds the configurable icon grid and status banners, and it receives
 * location, sync, navigation and result callbacks.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2,
        CompoundButton.OnCheckedChangeListener, ActionListener, com.google.android.gms.common.api.f_2.b_2,
        com.google.android.gms.common.api.f_2.c_2, com.google.android.gms.location.d_2, WorkSyncListener,
        NavigationListener, LocationCallbacks, ResultListener {
    private static final LocationRequest LOCATION_REQUEST;

    private Snackbar messageSnackbar;
    private TextView snackbarText;

    CustomerRepository appSettings;

    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;

    private RelativeLayout mainLayout;
    private ImageView bannerImage;

    private boolean startStopVisible;
    private boolean startStopEnabled;

    private boolean customerVisible;

    private String knowledgeBasePlural;
    private String agendaPlural;
    private String calendarPlural;

    FormRepository customerStore;
    FormsGroupingDao2 formStore;
    WorksDao leaveStore;
    MqttMessagesDao reportStore;
    LocationsDao dbHelper;

    Context context;
    private SettingsStore preferences;

    private String workName;
    private String customerPlural;
    private String customerName;

    private boolean locationEnabled;

    private String jobPlural;
    private String jobName;

    private String formPlural;
    private String formName;

    private String lastUserKey;
    private Long lastSyncTime;

    private boolean hasSignOutForm;
    private Long signOutCustomerRef;
    private Button nearByCustomersButton;
    private View nearByCustomersLine;
    private Button pendingWorkInvitationsButton;
    private View pendingWorkInvitationsLine;
    private Button pendingJobInvitationsButton;
    private View pendingJobInvitationsLine;
    private Button syncPendingItemsButton;
    private View syncPendingItemsLine;
    private Button draftItemsButton;
    private View draftFormItemsLine;
    private Button syncPendingTracksButton;
    FormSpecDao appDataHelper;

    Location lastLocation;

    EmployeeDao employeeRepo;

    JobsDao jobStore;

    WorkSpecRepository employeeStore3;
    WorkSpecPermissionDao customerHelper;

    private LinearLayout footerContainer;
    private LinearLayout containerLayout;
    private LinearLayout pendingTracksLayout;
    private ProgressBar progressSpinner;
    private SwitchCompat signInSwitch;
    private LinearLayout progressContainer;
    TableRow tableRow = null;
    private LinearLayout formApprovalsLayout;
    private Button pendingFormApprovalsButton;
    private Button pendingLeaveApprovalsButton;
    private LinearLayout actionableWorksLayout;
    private LinearLayout hugeSyncLayout;
    private TextView hugeSyncText;

    private int activeTab;

    private ImageView appLogo;

    private Object[] extras;

    private AlertDialog alertDialog;

    AlertDialog actionDialog;

    List<HomeScreenIconDto> actionItems = new ArrayList<>();
    List<QuickLinksConfiguration2> items = new ArrayList<>();
    private CustomEntitySpecStore permissionStore;
    private DrawerFragment drawerFragment;
    private DrawerLayout drawerLayout;
    private FavouriteMappingDao actionDao;
    private QuickLinkDao customEntityStore;
    private AnniversaryRepository calendarStore;
    private StartWorkStopWorkDao attendanceTracker;
    private ActionListener itemListener;
    private HomeScreenIconDao itemStore;
    EntitySpecDao dataCache;
    private FormSubmissionInstanceConfigDao dayStore;
    private FormSubmissionStatusDao permissionChecker;
    private FormSubmissionDependencyDao dailyStore;
    private StatusFragment statusFragment;
    private HashMap<Integer, String> leaveLabels;
    private String notWorkingLabel;
    private String stopLabel;

    /**
     * Rebuilds the home screen on the UI thread from the counters and flags held in its fields. It
     * sets the sign-in switch, the notice banners, the actionable-work buttons, the favourites
     * strip and the icon grid.
     */
    private class HideLayoutTask extends AsyncTask<Void, Void, Void> {
        private boolean homeLayout3x3;
        private int employeeNumber = 0;
        private String employeeId;
        boolean locationEnabledFlag;
        private int teamCount = 0;
        WorkSpec userProfile;
        private int customerCount = 0;
        private int leaveCount = 0;
        private int pendingChats = 0;
        private int activeRoutes = 0;
        private int productCode;
        private int dayPlanCount = 0;
        private int syncQueue = 0;

        String recordLabel;
        String recordSubtitle;

        int pendingUploads;
        private int statusCount = 0;

        int pendingForms = 0;
        int pendingJobs = 0;

        int unreadMessages;
        int pendingCount;
        private int formPendingCount = 0;
        int workCount;
        int helpCount;

        boolean viewOcrEnabled;
        boolean modifyOcrEnabled;
        boolean addOcrEnabled;
        boolean knowledgeBaseEnabled;
        int chatCount;
        String namedLocationLabel;

        int unreadKbCount;

        boolean viewFormAllowed;

        boolean modifyFormAllowed;

        boolean addFormAllowed;

        private boolean viewLeaveAllowed;

        private boolean modifyLeaveAllowed;

        private boolean addJobEnabled;

        private boolean viewJobEnabled;

        private boolean modifyJobEnabled;

        boolean leaveEnabled;

        boolean holidayEnabled;

        private boolean addJobAllowed;

        private boolean viewJobAllowed;

        private boolean modifyJobAllowed;

        private boolean addJobInvitationAllowed;

        private boolean viewJobInvitationAllowed;

        private boolean modifyJobInvitationAllowed;

        private boolean viewRouteAllowed;

        private boolean addCustomerAllowed;

        private boolean modifyCustomerAllowed;

        private boolean viewCustomerAllowed;

        private boolean addLeaveAllowed;

        private boolean deleteLeaveAllowed;

        private boolean addCustomEntityAllowed;
        private boolean viewCustomEntityAllowed;
        private boolean modifyCustomEntityAllowed;

        private boolean agendaVisible;
        private boolean routeVisible;
        private boolean formVisible;
        private boolean messageVisible;
        private boolean knowledgeBaseVisible;
        private boolean leaveVisible;
        private boolean holidayVisible;
        private boolean settingVisible;
        private boolean helpVisible;
        private boolean jobVisible;
        private boolean reportsVisible;
        private boolean dayPlansVisible;
        private boolean chatVisible;
        private boolean viewMapAllowed;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The title and tip tasks are started again on every rebuild.
            AsyncTask namedTask = new TitleLoadTask();
            namedTask.execute(new Void[0]);
            AsyncTask tipTask = new TipLoadTask();
            tipTask.execute(new Void[0]);
            // The sign-in switch stays locked until a first sync has finished. That is while
            // "remoteSyncTime" is still empty and "isFirstSyncTriggered" is set; that flag counts
            // as true when it has never been stored.
            if (TextUtils.isEmpty(preferences.getStringOr("remoteSyncTime", "")) && preferences.getBoolean("isFirstSyncTriggered", true)) {
                signInSwitch.setEnabled(false);
                signInSwitch.setClickable(false);
            } else if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItems", false)) {
                // A user who is already working can always use the switch, so they can still stop
                // work while items are pending.
                if (preferences.getBoolean("working", false)) {
                    signInSwitch.setEnabled(true);
                    signInSwitch.setClickable(true);
                } else {
                    // In daily mode, any single pending item blocks sign-in on every day.
                    if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItemsDaily", false)) {
                        if (unreadMessages > 0) {
                            signInSwitch.setEnabled(false);
                            signInSwitch.setClickable(false);
                        } else {
                            signInSwitch.setEnabled(true);
                            signInSwitch.setClickable(true);
                        }
                    } else if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItemsDays", false)) {
                        // Both bounds default to 0. With no stored range, no day of the month
                        // (1..31) falls inside it, so the switch is enabled.
                        int fromDate = preferences.getInt("dontAllowUserToSignInWithSyncPendingItemsFromDate", 0);
                        int tillDate = preferences.getInt("dontAllowUserToSignInWithSyncPendingItemsToDate", 0);
                        Calendar calendar = Calendar.getInstance();
                        int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
                        // This is an inclusive day-of-month window. With from=5 and till=10, on
                        // the 7th with 3 pending items the switch is disabled; on the 11th it is
                        // enabled. A range that wraps the month end, such as 28..3, never matches.
                        if (todayDate >= fromDate && todayDate <= tillDate) {
                            if (unreadMessages > 0) {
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
                signInSwitch.setEnabled(true);
                signInSwitch.setClickable(true);
            }

            // The table is cleared first, so each refresh replaces the grid rather than appending
            // to it.
            TableLayout tableLayout = findViewById(R.id.tableLayout);
            tableLayout.removeAllViews();
            List<View> views = new ArrayList<>();
            List<View> favouriteViews = new ArrayList<>();

            applyThemeBackgroundImage(mainLayout, bannerImage);

            if (!AppUtils.applyCustomBackground(context, mainLayout, bannerImage)) {
                // The app logo is shown only when the start/stop icon (id 32) is hidden or
                // start/stop work is switched off, and the sign-in progress area is GONE. A custom
                // background always hides the logo.
                if (!itemStore.isVisible(32) || !preferences.getBoolean("startStopWork", true)) {
                    if (progressContainer != null && (progressContainer.getVisibility() == View.GONE)) {
                        appLogo.setVisibility(View.VISIBLE);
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
            if (unreadMessages > 0) {
                // pendingTracksLayout is made visible here for pending sync items, but the track
                // check below runs later and sets its final visibility.
                pendingTracksLayout.setVisibility(View.VISIBLE);
                syncPendingItemsButton.setVisibility(View.VISIBLE);
                syncPendingItemsLine.setVisibility(View.VISIBLE);
                if (unreadMessages == 1) {
                    syncPendingItemsButton.setText(unreadMessages + " item pending for sync");
                } else {
                    syncPendingItemsButton.setText(unreadMessages + " items pending for sync");
                }
                String content;
                if (unreadMessages > 1) {
                    content = "\nYou have " + unreadMessages + " Pending items " + "to be synced. Please sync your app to send to the cloud..";
                } else {
                    content = "\nYou have " + unreadMessages + " Pending item " + "to be synced. Please sync your app to send to the cloud..";
                }
                AppUtils.showNotification(context, "Pending sync Items", content);
            } else {
                syncPendingItemsButton.setVisibility(View.GONE);
                syncPendingItemsLine.setVisibility(View.GONE);
            }

            if (pendingCount > 0) {
                containerLayout.setVisibility(View.VISIBLE);
                draftItemsButton.setVisibility(View.VISIBLE);
                draftFormItemsLine.setVisibility(View.VISIBLE);
                if (pendingCount == 1) {
                    draftItemsButton.setText(pendingCount + " item is saved in draft");
                } else {
                    draftItemsButton.setText(pendingCount + " items are saved in draft");
                }
            } else {
                containerLayout.setVisibility(View.GONE);
            }

            // Track uploads are shown only from 10 upward. With 9 pending the layout is hidden,
            // even if it was just made visible for pending sync items.
            if (pendingUploads >= 10) {
                pendingTracksLayout.setVisibility(View.VISIBLE);
                syncPendingTracksButton.setText(pendingUploads + " Tracks are pending for sync");
            } else {
                pendingTracksLayout.setVisibility(View.GONE);
            }

            // The stored "showNearby" value is copied into the locationEnabled field on every
            // refresh.
            locationEnabled = preferences.getBoolean("showNearby", false);
            if (locationEnabled) {
                // The label shows whichever nearby counts are above zero. With 3 and 2 it reads "3
                // Works and 2 Customers NearBy"; with both at 0 the button is hidden.
                if (pendingForms > 0 && pendingJobs > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(pendingForms + "  " + "Works" + " and " + pendingJobs + " " + "Customers" + " NearBy");
                } else if (pendingForms > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(pendingForms + "  " + "Works" + " NearBy");
                } else if (pendingJobs > 0) {
                    nearByCustomersButton.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    nearByCustomersButton.setText(pendingJobs + "  " + "Customers" + " NearBy");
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

            if (workCount > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
                if (workCount == 1) {
                    pendingWorkInvitationsButton.setText(workCount + " pending " + workName + " Invitation");
                } else {
                    pendingWorkInvitationsButton.setText(workCount + " pending " + workName + " Invitations");
                }
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            if (helpCount > 0) {
                pendingJobInvitationsButton.setVisibility(View.VISIBLE);
                pendingJobInvitationsLine.setVisibility(View.VISIBLE);
                if (helpCount == 1) {
                    pendingJobInvitationsButton.setText(helpCount + " pending " + jobName + " Invitation");
                } else {
                    pendingJobInvitationsButton.setText(helpCount + " pending " + jobName + " Invitations");
                }
            } else {
                pendingJobInvitationsButton.setVisibility(View.GONE);
                pendingJobInvitationsLine.setVisibility(View.GONE);
            }

            if (formPendingCount > 0) {
                formApprovalsLayout.setVisibility(View.VISIBLE);
                if (formPendingCount == 1) {
                    pendingFormApprovalsButton.setText(formPendingCount + " " + formName + " waiting for your approval");
                } else {
                    pendingFormApprovalsButton.setText(formPendingCount + " " + formPlural + " waiting for your approval");
                }

            } else {
                formApprovalsLayout.setVisibility(View.GONE);
            }

            if (statusCount > 0) {
                footerContainer.setVisibility(View.VISIBLE);
                if (statusCount == 1) {
                    pendingLeaveApprovalsButton.setText(statusCount + " leave waiting for your approval");
                } else {
                    pendingLeaveApprovalsButton.setText(statusCount + " leaves waiting for your approval");
                }
            } else {
                footerContainer.setVisibility(View.GONE);
            }

            // Each entry maps a work spec id to its number of actionable works. One button is
            // added per spec the user may act on.
            Map<Long, Integer> mappySnaps = leaveStore.countActionableBySpec();
            // The buttons are cleared first, so a repeated refresh does not stack duplicates.
            actionableWorksLayout.removeAllViews();
            if (mappySnaps.size() != 0) {
                Iterator<Map.Entry<Long, Integer>> entries = mappySnaps.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<Long, Integer> entry = entries.next();
                    // Specs with no home-screen icon are skipped but kept in the map. Only specs
                    // the user lacks permission for are dropped.
                    if (itemStore.getIcon(entry.getKey()) != null) {
                        boolean hasPermission = false;
                        // A spec with no permission groups falls back to the generic job
                        // permissions plus job visibility. A spec with groups uses only its own
                        // group check.
                        if (!customerHelper.hasPermissionGroups(entry.getKey())) {
                            if (addJobEnabled || viewJobEnabled || modifyJobEnabled) {
                                if (jobVisible) {
                                    hasPermission = true;
                                }
                            }
                        } else {
                            if (customerHelper.hasAnyPermission(entry.getKey())) {
                                hasPermission = true;
                            } else {
                                hasPermission = false;
                            }
                        }
                        if (hasPermission) {
                            Button button = new Button(context);
                            // The spec id is stored as the tag, so the shared click handler can
                            // read it back as a Long.
                            button.setTag(entry.getKey());
                            String workName = employeeStore3.getWorkSpecName(entry.getKey());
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
                            // Removing through the iterator is needed to drop an entry while
                            // looping over the map without a ConcurrentModificationException.
                            entries.remove();
                        }
                    }
                }
            }
            // Each configured home item is dispatched by item type: 3 fixed features, 4 work
            // specs, 5 form groups, 6 custom entities, 1 single form specs, 2 entity lists. Null
            // items or items with no type are skipped.
            if (actionItems != null && actionItems.size() > 0) {
                for (HomeScreenIconDto homeAction : actionItems) {
                    if (homeAction == null || homeAction.getItemType() == null) {
                        continue;
                    }
                    if (homeAction.getItemType() == 3) {
                        if (homeAction.getVisibility()) {

                            if (homeAction.getItemId() == null) {
                                continue;
                            }
                            // An empty id leaves homeId at 0, which falls to default and adds
                            // nothing. A non-numeric id makes parseInt throw.
                            int homeId = 0;
                            String id = homeAction.getItemId();
                            if (!TextUtils.isEmpty(id)) {
                                homeId = Integer.parseInt(id);
                            }

                            // This branch is reached only when getVisibility() is true, so visible
                            // is true here.
                            boolean visible = homeAction.getVisibility();
                            switch (homeId) {
                                case 2: {
                                    if (addCustomerAllowed || viewCustomerAllowed || modifyCustomerAllowed) {
                                        if (customerVisible) {
                                            View view = createHomeItemView(2, "svg/customers_home.svg", lastUserKey, true, homeAction, homeAction.getFavourite());
                                            LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                            layout1.setVisibility(View.INVISIBLE);
                                            if (homeAction.getFavourite()) {
                                                favouriteViews.add(view);
                                            } else {
                                                views.add(view);
                                            }

                                            ImageView imageView = view.findViewById(R.id.itemMenu);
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
                                    // productCode other than 1, and activeRoutes above zero.
                                    if (knowledgeBaseVisible && productCode != 1) {
                                        if (activeRoutes > 0) {
                                            View view = createHomeItemView(8, "svg/kb_home.svg", knowledgeBasePlural, true, homeAction, homeAction.getFavourite());
                                            LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                            LinearLayout layout5 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                            TextView textView = view.findViewById(R.id.badgeCount);
                                            TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                            if (unreadKbCount > 0) {
                                                // The 3x3 layout uses its own badge view. When the
                                                // count is 0, only the 2x2 badge is hidden, and the
                                                // 3x3 badge keeps the layout's default state.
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
                                    // The forms icon needs syncQueue above zero and at least one
                                    // stored form right. Each right counts as granted when it has
                                    // never been stored.
                                    if (syncQueue > 0 && (addForm || viewForm || modifyForm)) {
                                        if (formVisible && productCode != 1) {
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
                                    // && binds tighter than ||. The item is skipped when none of
                                    // the six job or invitation rights is granted, when it is
                                    // hidden, or when productCode is 1.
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
                                    // "0", whatever teamCount holds.
                                    if (employeeId != null) {
                                        if (teamCount > 0) {
                                            if (homeLayout3x3) {
                                                badgeLayout1.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + teamCount);
                                            } else {
                                                badgeLayout.setVisibility(View.VISIBLE);
                                                badgeCount.setText("" + teamCount);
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
                                        // Route plans are hidden for productCode 1 and 2, which is
                                        // stricter than most items.
                                        if (productCode != 1 && productCode != 2) {
                                            String itemLabel = homeAction.getItemLabel();
                                            if (TextUtils.isEmpty(itemLabel)) {
                                                itemLabel = "Route plans";
                                            }
                                            View view = createHomeItemView(18, "svg/route_plans_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                            view.setTag(itemLabel);
                                            // leaveLabels keeps the final label per feature id, so
                                            // other code can look up the title shown on the tile.
                                            leaveLabels.put(18, itemLabel);

                                            LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                            LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                            TextView leaveCountText2x2 = view.findViewById(R.id.badgeCount);
                                            TextView leaveCountText3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                            if (customerCount > 0) {
                                                if (homeLayout3x3) {
                                                    badgeLayout1.setVisibility(View.VISIBLE);
                                                    leaveCountText3x3.setText("" + customerCount);
                                                } else {
                                                    badgeLayout.setVisibility(View.VISIBLE);
                                                    leaveCountText2x2.setText("" + customerCount);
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
                                    // The raw label, possibly empty, is stored under key 44 before
                                    // the "My approvals" default is applied. This item is never
                                    // placed among the favourites.
                                    leaveLabels.put(44, locationLabel);
                                    if (TextUtils.isEmpty(locationLabel)) {
                                        locationLabel = "My approvals";
                                    }
                                    View view = createHomeItemView(20, "svg/work_flow_home.svg", locationLabel, true, homeAction, false);
                                    view.setTag(locationLabel);
                                    LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);
                                    LinearLayout badgeLayout1 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                    TextView leaveCountText2x2 = view.findViewById(R.id.badgeCount);
                                    TextView leaveCountText3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                    if (formPendingCount > 0) {
                                        if (homeLayout3x3) {
                                            badgeLayout1.setVisibility(View.VISIBLE);
                                            leaveCountText3x3.setText("" + formPendingCount);
                                        } else {
                                            badgeLayout.setVisibility(View.VISIBLE);
                                            leaveCountText2x2.setText("" + formPendingCount);
                                        }
                                    } else {
                                        badgeLayout.setVisibility(View.INVISIBLE);
                                    }
                                    views.add(view);
                                    break;
                                }
                                case 22: {
                                    // Messages need dayPlanCount above zero, but the badge shows
                                    // leaveCount.
                                    if (dayPlanCount <= 0 || !messageVisible || productCode == 1) {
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
                                    if (leaveCount > 0) {
                                        if (homeLayout3x3) {
                                            layout1.setVisibility(View.VISIBLE);
                                            textView2.setText("" + leaveCount);
                                        } else {
                                            badgeLayout1.setVisibility(View.VISIBLE);
                                            textView1.setText("" + leaveCount);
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
                                    if ((addLeaveAllowed || viewLeaveAllowed || modifyLeaveAllowed || deleteLeaveAllowed) && leaveVisible) {
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = "Leaves";
                                        }
                                        View view = createHomeItemView(24, "svg/leaves_home.svg", itemLabel, true, homeAction, homeAction.getFavourite());
                                        view.setTag(itemLabel);
                                        leaveLabels.put(24, itemLabel);

                                        LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                        LinearLayout layout2 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView badgeCount3x2 = view.findViewById(R.id.badgeCount);
                                        TextView badgeCount3x3 = view.findViewById(R.id.badgeCountFor3x3);
                                        if (statusCount > 0) {
                                            if (homeLayout3x3) {
                                                layout2.setVisibility(View.VISIBLE);
                                                badgeCount3x3.setText("" + statusCount);
                                            } else {
                                                layout1.setVisibility(View.VISIBLE);
                                                badgeCount3x2.setText("" + statusCount);
                                            }
                                        } else {
                                            layout1.setVisibility(View.INVISIBLE);
                                        }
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

                                    // Holidays need pendingChats above zero and the "viewHoliday"
                                    // right, which counts as granted when never stored.
                                    boolean viewHoliDays;
                                    viewHoliDays = preferences.getBoolean("viewHoliday", true);
                                    if (pendingChats > 0 && viewHoliDays) {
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
                                    // The label is split into a start part and a stop part around
                                    // the word "and". "Start and Stop" gives "Start" and "Stop".
                                    // "and Stop" sets only the stop label. "Start and" sets only
                                    // the start label.
                                    String itemLabel = homeAction.getItemLabel();
                                    if (itemLabel != null) {
                                        itemLabel = itemLabel.trim();
                                        // contains() matches "and" anywhere, so a label like
                                        // "Standby" lands here. It has no " and " to split on, so
                                        // it becomes the start label and stopLabel keeps its
                                        // earlier value.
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
                                            // A label that is blank after trim() falls back to the
                                            // resource text for the start label.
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

                                    // Icon 32 adds no tile. It only shows the sign-in area and
                                    // starts SignInStatusTask when the layout is not hidden and
                                    // start/stop is both visible and enabled.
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
                                    // Tab 2 switches the default label from "Day planner" to
                                    // "Month planner". An item label that is set overrides both.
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
                                    // This stores the item's raw label, which is the default only
                                    // when the label was empty.
                                    leaveLabels.put(38, itemLabel);
                                    break;
                                }
                                case 40: {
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
                                    if (employeeId != null) {
                                        if (employeeNumber > 0) {
                                            if (homeLayout3x3) {
                                                layout1.setVisibility(View.VISIBLE);
                                                textView2.setText("" + employeeNumber);
                                            } else {
                                                layout.setVisibility(View.VISIBLE);
                                                textView1.setText("" + employeeNumber);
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
                                    // The alternate-logo build uses a different icon and leaves no
                                    // label entry for 46. Both variants always show the fixed text
                                    // "Dashboard".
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
                                        // The invitation count is read on the UI thread for every
                                        // refresh.
                                        Integer invitationCount = leaveStore.getPendingInvitationCount();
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
                                        Integer reminderCount = calendarStore.getPendingReminderCount();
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
                            // The id is parsed before any emptiness check, so an empty or
                            // non-numeric id throws here.
                            long userId = Long.parseLong(id);
                            boolean hasAccess = false;
                            // This uses the same permission fallback as the actionable-works loop,
                            // and productCode 1 is blocked only for specs with permission groups.
                            if (!customerHelper.hasPermissionGroups(userId)) {
                                if (addJobEnabled || viewJobEnabled || modifyJobEnabled) {
                                    if (jobVisible) {
                                        hasAccess = true;
                                    }
                                }
                            } else {
                                if (customerHelper.hasAnyPermission(userId) && productCode != 1) {
                                    hasAccess = true;
                                }
                            }

                            if (hasAccess) {
                                if (!TextUtils.isEmpty(id)) {
                                    // Only active work specs get a tile. A spec that is not active
                                    // yields null and no tile.
                                    userProfile = employeeStore3.getActiveWorkSpec(Long.parseLong(id));
                                    if (userProfile != null) {
                                        locationEnabledFlag = preferences.getBoolean("showInvitationsEnabled", true);
                                        chatCount = leaveStore.getRemainingHours(userProfile.getId());
                                        String itemLabel = homeAction.getItemLabel();
                                        if (TextUtils.isEmpty(itemLabel)) {
                                            itemLabel = userProfile.getName();
                                        }
                                        // The icon differs for specs whose action flow is
                                        // mandatory (flat icon) and the rest (tree icon).
                                        boolean canInherit = employeeStore3.isWorkActionFlowMandatory(userId);
                                        String ICON_URL = "";
                                        if (canInherit) {
                                             ICON_URL = "svg/work_spec_home.svg";
                                        } else {
                                             ICON_URL = "svg/work_spec_home_tree_structure.svg";
                                        }
                                        View view = createHomeItemView(null, ICON_URL, itemLabel, false, homeAction, homeAction.getFavourite());
                                        LinearLayout layout2 = view.findViewById(R.id.badgeLayoutFor3x3Layout);
                                        TextView textView2 = view.findViewById(R.id.badgeCountFor3x3);
                                        LinearLayout layout1 = view.findViewById(R.id.badgeLayout);
                                        TextView textView1 = view.findViewById(R.id.badgeCount);
                                        ImageView imageView = view.findViewById(R.id.itemMenu);
                                        imageView.setTag(R.id.home_screen_icon_id, R.id.itemMenu);

                                        // A null submenu flag is treated as disabled, and the
                                        // overflow menu is hidden.
                                        if (homeAction.getSubMenuEnabled() == null || !homeAction.getSubMenuEnabled()) {
                                            imageView.setVisibility(View.GONE);
                                        } else {
                                            imageView.setVisibility(View.VISIBLE);
                                        }
                                        imageView.setTag(homeAction);
                                        imageView.setOnClickListener(HomeActivity.this);

                                        if (chatCount > 0) {
                                            // When "showInvitationsEnabled" is false, the count is
                                            // written to the opposite badge view from the true
                                            // case.
                                            if (locationEnabledFlag) {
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
                                        // workSpecId is final so the click listeners below can
                                        // capture it.
                                        final Long workSpecId = userProfile.getId();
                                        imageView.setTag(R.id.work_spec_id, workSpecId);
                                        ImageView showHelpTxtImg = view.findViewById(R.id.showHelpText);
                                        String showHelpTxtContent = employeeStore3.getDescription(workSpecId);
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
                                                // Without a submenu, defaultAction "1" opens add and
                                                // "2" opens view; any other value does nothing. With
                                                // a submenu, a stored per-spec choice decides: a
                                                // missing key or "viewWork" opens view, "addWork"
                                                // opens add, and anything else asks through a
                                                // dialog.
                                                if (!homeAction.getSubMenuEnabled()) {
                                                    String defaultAction = homeAction.getDefaultAction();
                                                    if (defaultAction.equalsIgnoreCase("1")) {
                                                        openAddWork(workSpecId, "From home icon");
                                                    } else if (defaultAction.equalsIgnoreCase("2")) {
                                                        openViewWork(workSpecId, "From home icon");
                                                    }
                                                } else {
                                                    String key = preferences.getStringOr("work_default_action_key_" + String.valueOf(workSpecId), "");
                                                    boolean keyExists = preferences.hasSetting("work_default_action_key_" + String.valueOf(workSpecId));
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
                            // Form groups need at least one form right, forms visible, productCode
                            // other than 1 and a non-empty id.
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
                            // A group is shown only if it has at least one visible form spec id.
                            // An empty result skips it.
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
                                    // The group id is put into the intent as a Long, so the forms
                                    // screen opens filtered to this group.
                                    Intent intent = AdvancedFormsActivity.newIntent(HomeActivity.this, AdvancedFormsActivity.StartTab.ALL, 0L);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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

                            // A custom entity tile needs the spec to exist and be visible.
                            modifyOcrEnabled = permissionStore.exists(Long.parseLong(id));
                            viewOcrEnabled = permissionStore.isVisible(Long.parseLong(id));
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

                            final FormSpec formSpec = appDataHelper.findByUniqueId(id);
                            if (formSpec != null) {
                                String itemLabel = homeAction.getItemLabel();
                                if (TextUtils.isEmpty(itemLabel)) {
                                    itemLabel = formSpec.getTitle();
                                }

                                // The sign-in form spec is hidden from home when its activity is
                                // visible and "hideFormSpecForSignInActivity" is set. The sign-out
                                // block below does the same for the sign-out form.
                                addOcrEnabled = preferences.getBoolean("signInActivitiyVisibility", false);
                                knowledgeBaseEnabled = preferences.getBoolean("hideFormSpecForSignInActivity", false);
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
                                // Only an explicit false hides the form. A null visibility keeps
                                // it shown.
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

                                        // A form can be a unique-instance form, a close form for
                                        // such an instance, or a dependent form. A form that is
                                        // none of these opens directly.
                                        boolean signInFormExists = AppUtils.isInstanceUniqueForm(dayStore, appDataHelper.getUniqueId(formSpec.getFormSpecId()));
                                        boolean signOutFormExists = AppUtils.isCloseUniqueForm(dayStore, appDataHelper.getUniqueId(formSpec.getFormSpecId()));

                                        boolean dailyFormExists = AppUtils.isDependentForm(dailyStore, appDataHelper.getUniqueId(formSpec.getFormSpecId()));

                                        if (!signInFormExists && !dailyFormExists && !signOutFormExists) {
                                            handleFormDefaultAction(formSpec.getFormSpecId());
                                        } else {
                                            if (signInFormExists) {
                                                // For a unique-instance form that is active for this
                                                // employee and has the self check set, opening is
                                                // refused with the stored message. A form that is
                                                // not active opens normally.
                                                if (permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    if (dayStore.isSelfCheck(appDataHelper.getUniqueId(formSpec.getFormSpecId()))) {
                                                        String failureMessage = dayStore.getFailureMessage(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
                                                        if (failureMessage != null) {
                                                            Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        handleFormDefaultAction(formSpec.getFormSpecId());
                                                    }
                                                } else if (!permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                }
                                            } else if (signOutFormExists) {
                                                // A close form opens only while its instance config
                                                // is active for the employee. Otherwise the stored
                                                // failure message, or a fallback text, is shown.
                                                if (permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId()))), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                } else if (!permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId()))), preferences.getEmployeeId())) {
                                                    String failureMessage = dayStore.getFailureMessage(dayStore.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
                                                    if (failureMessage != null) {
                                                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                            } else if (dailyFormExists) {
                                                // A dependent form opens only while its config is
                                                // active for the employee. Otherwise a message is
                                                // shown the same way.
                                                if (permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    handleFormDefaultAction(formSpec.getFormSpecId());
                                                } else if (!permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())), preferences.getEmployeeId())) {
                                                    String failureMessage = dayStore.getFailureMessage(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpec.getFormSpecId())));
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
                            // parseLong runs before any check, so an empty id throws.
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
                        final View view = createHomeItemViewWithIcon(null, "svg/list_home.svg", itemLabel, false, null, false, item);
                        view.setTag(itemLabel);
                        views.add(view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Quick links need a network. Without one, only a toast is shown.
                                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppUtils.logEvent("actionClick", "quickLinkView", "From home icon", getClass().getSimpleName());
                                    Intent intent = new Intent(context, MobileReportsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction("action_quick_link");
                                    Uri uri = Uri.parse(item.getQuickLinkUrl());
                                    Uri.Builder uriBuilder = uri.buildUpon();
                                    // Only when global parameters are allowed does the URL get
                                    // empId and companyId appended as query parameters.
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
                // With no quick links configured, the stored links of other app ids are deleted
                // and the cached quick links are cleared.
                customEntityStore.deleteForOtherApps(itemStore.getAppId());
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

            // numberOfRows is the number of tiles per row: 3 for the 3x3 setting or in landscape,
            // otherwise 2.
            int numberOfRows;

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
            // The favourites strip is rebuilt from scratch on each refresh.
            favouriteSection.removeAllViews();
            if (iconsCount > 0) {
                TextView textview = findViewById(R.id.favouriteSectionHeaderText);
                textview.setText("My Shortcuts " + "(" + iconsCount + ")");
                textview.setPadding(getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left));
                for (int i = 0; i < iconsCount; i++) {
                    LinearLayout layout1 = favouriteViews.get(i).findViewById(R.id.badgeLayout);
                    if (layout1.getVisibility() == View.VISIBLE) {
                        // A visible badge is brought to the front so the icon does not cover it.
                        layout1.bringToFront();
                    }
                    favouriteSection.addView(favouriteViews.get(i));
                    TextView labeltext = favouriteViews.get(i).findViewById(R.id.labelTextView);
                    labeltext.setVisibility(View.VISIBLE);
                    labeltext.bringToFront();
                }

            } else {
                // With no favourites the whole section is hidden. It is not shown again here when
                // favourites come back.
                linearlayout.setVisibility(View.GONE);
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.home_image_margin);
            TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

            TableRow.LayoutParams labelLayoutParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

            // Each tile is the screen width divided by the tiles per row, before margins. A 1080
            // px width with 2 per row gives 540 px.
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
                    // A new row starts at every multiple of numberOfRows. 5 tiles with 2 per row
                    // give rows of 2, 2 and 1.
                    if ((i % numberOfRows) == 0) {
                        // tableRow is a field, so a row always exists once i is 0. The layout was
                        // cleared at the top of this method.
                        tableRow = new TableRow(HomeActivity.this);
                        tableLayout.addView(tableRow, rowLayoutParams);

                    }
                    tableRow.addView(views.get(i), layoutParams);
                }

            }

            // Pending items start a sync only when none is running, a network is available and
            // sync is not disabled.
            if (unreadMessages > 0) {
                if (!AppUtils.isSyncRunning(context)) {
                    if (AppUtils.isNetworkAvailable(context) && !AppUtils.isSyncDisabled()) {
                        SyncService.syncEnabled = true;
                        AppUtils.startSync(context, "HomeAsync");
                    }
                }
            }
        }

    }

    /**
     * Runs OCR recognition for the given images off the UI thread, with HomeActivity as the result
     * callback. A dialog that cannot be cancelled blocks input until it finishes.
     */
    private class OcrFormTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private List<String> imagePaths;
        Uri imageUri;
        Long formId;

        public OcrFormTask(List<String> imagePaths, Uri ImageUri, Long formId) {
            this.imagePaths = imagePaths;
            this.formId = formId;
            this.imageUri = ImageUri;
            // The dialog is created in the constructor, so the task has to be constructed on the
            // UI thread.
            progressDialog = new ProgressDialog(HomeActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FormParser formParser = new FormParser();
            // The list is copied into an array. An empty list passes a zero-length array.
            formParser.recognize(context, imageUri, imagePaths.toArray(new String[0]), HomeActivity.this, formId);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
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
}
