/*
 * Builds and runs the navigation drawer: a header with the employee's name, number and photo, a
 * status strip for last sync, work and tracking, and a menu assembled from home-screen icon
 * records filtered by preference flags and permissions. The host activity calls configure() to set
 * the starting item and page titles and to create the drawer toggle. onCreateView loads the DAOs
 * and shows a single loading placeholder, and the real menu is built the first time the drawer
 * opens. The menu is built again when sync-done or refresh broadcasts arrive, which onResume
 * registers and onPause unregisters. Taps go through setupNavigationListener, which either opens a
 * group item directly or passes system items to onDrawerItemSelected and openSelectedScreen.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import mqtt.MqttStartTask;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.SyncFailureDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DrawerFragment extends Fragment {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private Menu menu;
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    SettingsStore preferences;
    private HomeScreenIconDao homeScreenIconDao;
    FormSpecDao formSpecRepository;
    FormsGroupingDao2 formsGroupingDao;
    EntitySpecDao entitySpecDao;
    JobsDao jobRepository;
    FormRepository formRepository;
    WorkSpecRepository workSpecRepository;
    WorksDao worksDao;
    AssignedRouteStore assignedRouteStore;
    MqttMessagesDao mqttMessagesDao;
    EmployeeDao employeeRepository;
    Reloadable refreshListener;
    CustomEntitySpecStore customEntityRepository;
    private WorkSpecPermissionDao workSpecPermissionDao;
    private SignInModuleDao signInModuleDao;
    private FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao;
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private FormSubmissionStatusDao formSubmissionStatusDao;
    TextView companyNameText, employeeNameText, employeeIdText, syncStatusText, trackStatusText, workStatusText;
    ImageView employeeImageView, syncButton;
    ProgressBar syncProgressBar;
    /**
     * Icon records fetched by rebuildMenu through getIconsByType(false); the list is replaced on
     * each rebuild and drives which entries are added.
     */
    List<HomeScreenIconDto> drawerItems = new ArrayList<>();
    /**
     * ID of the most recently chosen menu item, read by openSelectedScreen. It holds either a
     * drawable resource ID (home, sync status, switch accounts and the work-status actions) or one
     * of the small system codes from 2 to 50 used by rebuildMenu.
     */
    private int selectedItemId;
    /**
     * Set once by configure; choosing this same item again in onDrawerItemSelected only closes the
     * drawer instead of relaunching the current screen.
     */
    private int initialItemId;
    /**
     * Maps system item codes to the titles resolved during rebuildMenu, so openSelectedScreen can
     * pass the same title as the "title" extra. It is recreated on every rebuild, so titles follow
     * the latest icon labels.
     */
    private HashMap<Integer, String> drawerTitles;
    /**
     * Non-deleted article count, recomputed on each rebuild; the knowledge base entry is added
     * only when it is above zero.
     */
    private int knowledgeBaseCount = 0;
    /**
     * Non-deleted message count, recomputed on each rebuild; the messages entry is added only when
     * it is above zero.
     */
    private int messageCount = 0;
    /**
     * False after onCreateView and onStop, so the next drawer open calls rebuildMenu once and sets
     * this to true; broadcasts rebuild the menu regardless of this flag.
     */
    private boolean menuBuilt;
    /**
     * Title restored to the action bar when the drawer closes, unless the host intent's action
     * selects one of the fixed titles.
     */
    private String pageTitle;
    private String pageSubtitle;
    /**
     * Photo path looked up once in onCreateView; HeaderImageLoader decodes it and the photo tap
     * listener opens it.
     */
    String employeeImagePath;
    /**
     * Employee row loaded once in onCreateView; the photo tap uses its image MIME type and does
     * nothing while this is null.
     */
    Employee employeeRecord;

    /**
     * Registered in onResume and unregistered in onPause, so sync completion is handled only while
     * the fragment is resumed.
     */
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    /**
     * Registered in onResume for both refresh actions from HomeActivity and unregistered in
     * onPause.
     */
    private MenuRefreshReceiver menuRefreshReceiver = new MenuRefreshReceiver();
    /**
     * Scratch holder for the grouping ID of the icon currently being processed in rebuildMenu's
     * type 5 branch.
     */
    private String formGroupingIdText;
    /**
     * Read in onCreateView with a default of 1. The value 2 selects the month planner for both the
     * drawer label and the activity opened; any other value selects the day planner.
     */
    private int dailyPlanType;

    /**
     * Builds the tracking label shown in the status strip. When AppUtils reports n pending items,
     * " (n)" is appended, so "Track: ON" with 3 pending becomes "Track: ON (3)". The text view
     * also gets a zero width with weight 2 so the longer text has room. With zero pending, the
     * status is returned unchanged and the layout is left as it is.
     */
    private String appendPendingCount(String status) {
        String statusText = status;
        int tasks = AppUtils.getPendingCount(getContext());
        String taskCount = "";
        if (tasks > 0) {
            taskCount += " (" + tasks + ")";
        }
        if (tasks > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
            trackStatusText.setLayoutParams(params);
        }
        return (statusText + taskCount);
    }

    /**
     * Installs the single tap handler for the whole menu and dispatches on the tapped item's
     * group. Work specs, custom entities, form specs, entity lists and form groupings open their
     * screens directly, using the item ID as the record ID. Everything in the main group goes
     * through onDrawerItemSelected.
     */
    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Marks the item checked and records its ID before dispatching, so
                // openSelectedScreen and later drawer opens see the same selection.
                menuItem.setChecked(true);
                setSelectedItem(menuItem.getItemId());
                if (menuItem.getGroupId() == R.id.drawer_workspec_group) {
                    closeDrawer();
                    // For this group the menu item ID is the work spec ID that rebuildMenu cast to
                    // int when it added the entry.
                    long workSpecId = menuItem.getItemId();
                    // The stored sub-menu flag picks the view mode. An empty flag or "true" opens
                    // the works list (mode "2"). "false" opens the icon's default action, falling
                    // back to "2" when none is stored. Any other value only closes the drawer.
                    String viewFlag = homeScreenIconDao.getSubMenuEnabled(workSpecId);
                    if (!TextUtils.isEmpty(viewFlag) && !viewFlag.equalsIgnoreCase("true")) {
                        if (viewFlag.equalsIgnoreCase("false")) {
                            String viewMode = homeScreenIconDao.getDefaultAction(workSpecId);
                            if (!TextUtils.isEmpty(viewMode)) {
                                openWorkAction(workSpecId, viewMode);
                            } else {
                                openWorkAction(workSpecId, "2");
                            }
                        }
                    } else {
                        openWorkAction(workSpecId, "2");
                    }
                } else if (menuItem.getGroupId() == R.id.drawer_custom_entity_group) {
                    closeDrawer();
                    AppUtils.logEvent("actionClick", "viewCustomEntity", "From navigation drawer", getClass().getSimpleName());
                    // The menu item ID is the custom entity spec ID, widened back to long for the
                    // extra.
                    long customEntitySpecId = menuItem.getItemId();
                    Intent intent = new Intent(getActivity().getApplicationContext(), CustomEntitiesActivity.class);
                    intent.putExtra("customEntitySpecId", customEntitySpecId);
                    startActivityGuarded(intent);
                } else if (menuItem.getGroupId() == R.id.drawer_formspec_group) {
                    // The menu item ID is the numeric form spec ID, while the instance and
                    // dependency rules are keyed by the form's unique ID. The drawer is closed
                    // only inside openFormItem, so a blocked form leaves the drawer open with a
                    // toast.
                    long formSpecId = menuItem.getItemId();
                    // A form can be plain, unique-instance, dependent-instance or dependent. The
                    // else-if chain below tests unique-instance first, so a form flagged as both
                    // unique and dependent follows the unique rules.
                    boolean uniqueInstance = AppUtils.isUniqueInstanceForm(formSubmissionInstanceConfigDao, formSpecRepository.getUniqueId(formSpecId));
                    boolean dependentInstance = AppUtils.isDependentInstanceForm(formSubmissionInstanceConfigDao, formSpecRepository.getUniqueId(formSpecId));
                    boolean dependentForm = AppUtils.isDependentForm(formSubmissionDependencyDao, formSpecRepository.getUniqueId(formSpecId));
                    // A plain form with none of the three rules opens straight away.
                    if (!uniqueInstance && !dependentForm && !dependentInstance) {
                        openFormItem(menuItem, formSpecId);
                    } else if (uniqueInstance && formSubmissionStatusDao.hasSubmission(formSubmissionInstanceConfigDao.getConfigKey(formSpecRepository.getUniqueId(formSpecId)),
                            preferences.getCurrentUserId())) {
                        // A unique-instance form that this user has already submitted opens again
                        // only while its instance is not open; otherwise the configured alert
                        // message is shown, or a fixed text when none is stored.
                        if (!formSubmissionInstanceConfigDao.isInstanceOpen(formSpecRepository.getUniqueId(formSpecId))) {
                            openFormItem(menuItem, formSpecId);
                        } else {
                            String message = formSubmissionInstanceConfigDao.getAlertMessage(formSubmissionInstanceConfigDao.getConfigKey(formSpecRepository.getUniqueId(formSpecId)));
                            if (message != null) {
                                Toast.makeText(getActivity().getApplicationContext(), "" + message.trim(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (uniqueInstance && !formSubmissionStatusDao.hasSubmission(formSubmissionInstanceConfigDao.getConfigKey(formSpecRepository.getUniqueId(formSpecId)),
                            preferences.getCurrentUserId())) {
                        // A unique-instance form with no submission yet from this user opens
                        // normally.
                        openFormItem(menuItem, formSpecId);
                    } else if (dependentInstance
                            && formSubmissionStatusDao.hasSubmission(formSubmissionInstanceConfigDao.getConfigKey(formSubmissionInstanceConfigDao.getLinkedUniqueId(formSpecRepository.getUniqueId(formSpecId))),
                            preferences.getCurrentUserId())) {
                        // A dependent-instance form opens only after the linked unique form's
                        // config key has a submission from the current user.
                        openFormItem(menuItem, formSpecId);
                    } else if (dependentInstance
                            && !formSubmissionStatusDao.hasSubmission(formSubmissionInstanceConfigDao.getConfigKey(formSubmissionInstanceConfigDao.getLinkedUniqueId(formSpecRepository.getUniqueId(formSpecId))),
                            preferences.getCurrentUserId())) {
                        // When the linked unique form has not been submitted, the alert is looked
                        // up by the linked config key and shown as a toast, trimmed, with a fixed
                        // text used when it is null.
                        String message = formSubmissionInstanceConfigDao.getAlertMessage(formSubmissionInstanceConfigDao.getLinkedConfigKey(formSpecRepository.getUniqueId(formSpecId)));
                        if (message != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "" + message.trim(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    } else if (dependentForm && formSubmissionStatusDao.hasSubmission(formSubmissionDependencyDao.getDependencyKey(formSpecRepository.getUniqueId(formSpecId)),
                            preferences.getCurrentUserId())) {
                        // A dependent form opens only once the form it depends on, identified by
                        // the dependency key, has a submission from the current user.
                        openFormItem(menuItem, formSpecId);
                    } else if (dependentForm && !formSubmissionStatusDao.hasSubmission(formSubmissionDependencyDao.getDependencyKey(formSpecRepository.getUniqueId(formSpecId)),
                            preferences.getCurrentUserId())) {
                        // The alert for an unmet dependency is read from the instance config store
                        // using the dependency key, with a fixed fallback text when it is null.
                        String message = formSubmissionInstanceConfigDao.getAlertMessage(formSubmissionDependencyDao.getDependencyKey(formSpecRepository.getUniqueId(formSpecId)));
                        if (message != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "" + message.trim(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (menuItem.getGroupId() == R.id.drawer_listspec_group) {
                    closeDrawer();
                    AppUtils.logEvent("actionClick", "entityView", "From navigation drawer", getClass().getSimpleName());
                    // The menu item ID is the entity spec ID; the "view" action and the long "_id"
                    // extra select that list in EntitiesActivity.
                    Intent intent = new Intent(getActivity(), EntitiesActivity.class);
                    intent.setAction("view");
                    intent.putExtra("_id", (long) menuItem.getItemId());
                    startActivityGuarded(intent);
                } else if (menuItem.getGroupId() == R.id.drawer_formspec_grouping) {
                    closeDrawer();
                    AppUtils.logEvent("actionClick", "viewform", "From navigation drawer", getClass().getSimpleName());
                    // The menu item ID is the grouping ID. This branch calls startActivity
                    // directly, so it is not held back when start-work is mandatory.
                    long formGroupingId = menuItem.getItemId();
                    Intent intent = AdvancedFormsActivity.newIntent(getContext(), AdvancedFormsActivity.StartTab.ALL, 0L);
                    intent.putExtra("formGroupingIds", formGroupingId);
                    startActivity(intent);
                } else {
                    // Main-group items (home, dashboard, system codes, sync status, switch
                    // accounts) are resolved by ID in openSelectedScreen.
                    onDrawerItemSelected(menuItem.getItemId());
                }
                // Returning true lets NavigationView show the tapped item as selected.
                return true;
            }
        });
    }

    /**
     * Clears the menu and rebuilds it from the icon records. Home and Dashboard come first, then
     * one entry per visible icon that passes its preference and permission checks, then Sync
     * status, the optional Switch Accounts entry and a disabled blank item at the end. It must run
     * after onCreateView, because it uses the DAOs and the navigation view set there. The first
     * drawer open calls it, as do SyncDoneReceiver and the REFRESH_ACTION broadcast.
     */
    public void rebuildMenu() {
        // A null tint list keeps the icons' own pixels; any tint is applied per icon in
        // addDrawerEntry through AppUtils.tintDrawable.
        navigationView.setItemIconTintList(null);
        menu = navigationView.getMenu();
        menu.clear();
        // Items in the main group are checkable with exclusive selection, so only one is shown as
        // checked at a time.
        menu.setGroupCheckable(R.id.drawer_menu_group, true, true);
        // The prefix is empty, so every svg path below is passed to the AppUtils svg helpers
        // exactly as written.
        String icon = "";
        // A product code of 1 hides most feature entries below; route plans are also hidden for
        // code 2. Any other value leaves those entries to their own flags.
        int productCode = preferences.getInt("productCode", 0);
        // Label visibility flags default to true, so a missing preference shows the entry. Work
        // spec entries consult jobVisibilityNew, which reads "label_job_visibility" with a default
        // of true.
        boolean agendaVisibility = preferences.getBoolean("label_agenda_visibility", true);
        boolean routePlanVisibility = preferences.getBoolean("label_route_visibility", true);
        boolean customerVisibility = preferences.getBoolean("label_customer_visibility", true);
        boolean jobVisibility = preferences.getBoolean("label_job_visibility", false);
        boolean formSpecVisibility = preferences.getBoolean("label_form_visibility", true);
        boolean messageVisibility = preferences.getBoolean("label_message_visibility", true);
        boolean namedLocationVisibility = preferences.getBoolean("label_namedLocation_visibility", true);
        boolean knowledgeBaseVisibility = preferences.getBoolean("label_knowledgeBase_visibility", true);
        boolean leaveVisibility = preferences.getBoolean("label_leave_visibility", true);
        boolean holidayVisibility = preferences.getBoolean("label_holiday_visibility", true);
        boolean settingsVisibility = preferences.getBoolean("label_setting_visibility", true);
        boolean helpVisibility = preferences.getBoolean("label_help_visibility", true);
        boolean startStopVisibility = preferences.getBoolean("label_startstop_visibility", true);
        boolean jobVisibilityNew = preferences.getBoolean("label_job_visibility", true);
        boolean pendingTasksVisibility = preferences.getBoolean("label_pending_tasks_visibility", true);
        boolean mobileReportsVisibility = preferences.getBoolean("label_reports_visibility", true);
        boolean dayPlansVisibility = preferences.getBoolean("label_day_plans_visibility", true);
        boolean chatMessagesVisibility = preferences.getBoolean("label_chat_messages_visibility", true);
        // These counts are only used to decide whether the knowledge base and messages entries
        // appear; their badges come from separate unread counts.
        knowledgeBaseCount = ArticleDao.getInstance(getContext()).countNotDeleted();
        messageCount = MessageDao.getInstance(getContext()).countNotDeleted();

        String kbLabel = preferences.getHtmlString("label_knowledgeBase_plural", "KnowledgeBases");
        // Home uses the ic_drawer_home drawable ID as its item ID, which openSelectedScreen
        // matches. Neither entry passes a media path, so both use the bundled svg icons.
        addHomeEntry(icon + "svg/home.svg", "Home", 0, null, R.id.drawer_menu_group, R.drawable.ic_drawer_home);
        // Dashboard uses the fixed ID 46, so a later type 3 icon with code 46 retitles it through
        // updateDashboardItem. Its title is "Online Dashboard" when the stored employee ID is set
        // and that employee is a manager, and "Dashboard" otherwise.
        addHomeEntry(icon + "svg/my_effort_home.svg",(preferences.getLong("employeeId")!=null && employeeRepository.isManager(preferences.getLong("employeeId")))?"Online Dashboard":"Dashboard", 0, null, R.id.drawer_menu_group, 46);
        drawerItems = homeScreenIconDao.getIconsByType(false);

        // Recreated on each rebuild, so only the entries added in this pass have titles for
        // openSelectedScreen.
        drawerTitles = new HashMap<>();
        if (drawerItems != null && drawerItems.size() > 0) {
            for (HomeScreenIconDto drawer: drawerItems) {
                // Records with a null type are skipped, and within each type only records whose
                // visibility is true are processed.
                if (drawer != null && drawer.getItemType() != null) {
                    // system menu
                    if (drawer.getItemType() == 3 && drawer.getVisibility()) {
                        // Type 3 records are system items whose item ID holds a numeric code. A
                        // null ID is skipped, an empty ID becomes 0, which matches no case, and
                        // the menu item ID is set to that same code.
                        if (drawer.getItemId() == null) {
                            continue;
                        }
                        String id = drawer.getItemId();
                        int pos = !TextUtils.isEmpty(id) ? Integer.parseInt(id) : 0;
                        boolean isCustomVisible = drawer.getVisibility();
                        // The icon's label, which may be empty; each case then falls back to a
                        // fixed or preference-based title.
                        String title = getItemTitle(drawer);

                        switch (pos) {
                            // Customers appear when any one of the add, view or modify permissions
                            // is granted and the label is visible. The title always comes from the
                            // customer plural label and ignores the icon's own label.
                            case 2:
                                boolean addCustomer = preferences.getBoolean("addCustomer", true);
                                boolean viewCustomer = preferences.getBoolean("viewCustomer", true);
                                boolean modCustomer = preferences.getBoolean("modifyCustomer", true);

                                if ((addCustomer || viewCustomer || modCustomer) && customerVisibility) {
                                    addDrawerEntry(icon + "svg/customers_home.svg", preferences.getHtmlString("label_customer_plural", "Customers"), 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 2, drawer.getMediaId());
                                }
                                break;
                            // The knowledge base entry needs the label visible, a product code
                            // other than 1 and at least one non-deleted article. Its badge is the
                            // stored unread count.
                            case 8:
                                if (knowledgeBaseVisibility && productCode != 1) {
                                    if (knowledgeBaseCount > 0) {
                                        int count = preferences.getInt("kbUnreadCount", 0);
                                        if (TextUtils.isEmpty(title)) {
                                            title = preferences.getHtmlString("label_knowledgeBase_plural", "KnowledgeBases");
                                        }
                                        addDrawerEntry(icon + "svg/kb_home.svg", title, count, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 8, drawer.getMediaId());
                                    }
                                }
                                break;
                            // Forms appear when any form permission is granted, the form label is
                            // visible and the product code is not 1. The title comes from the form
                            // plural label.
                            case 10:
                                boolean addFormSpec = preferences.getBoolean("addForm", true);
                                boolean viewFormSpec = preferences.getBoolean("viewForm", true);
                                boolean modFormSpec = preferences.getBoolean("modifyForm", true);

                                if ((addFormSpec || viewFormSpec || modFormSpec) && formSpecVisibility && productCode != 1) {
                                    addDrawerEntry(icon + "svg/form_home.svg", preferences.getHtmlString("label_form_plural", "Forms"), 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 10, drawer.getMediaId());
                                }
                                break;
                            // Jobs appear when any job or job-invitation permission is granted.
                            // The badge counts incomplete jobs for the stored employee ID, which
                            // is parsed from its string form and gives 0 when that ID is absent.
                            case 12:
                                boolean addJob = preferences.getBoolean("addJob", true);
                                boolean viewJob = preferences.getBoolean("viewJob", true);
                                boolean modJob = preferences.getBoolean("modifyJob", true);
                                boolean addInvitation = preferences.getBoolean("addJobInvitation", true);
                                boolean viewInvitation = preferences.getBoolean("viewJobInvitation", true);
                                boolean modInvitation = preferences.getBoolean("modifyJobInvitation", true);
                                if ((addJob || viewJob || modJob || addInvitation || viewInvitation || modInvitation) && drawer.getVisibility() && productCode != 1) {
                                    String empId = preferences.getString("employeeId");
                                    int jobCount = (empId != null) ? jobRepository.countIncompleteJobs(Long.valueOf(Long.parseLong(empId))) : 0;
                                    addDrawerEntry(icon + "svg/job_home.svg", preferences.getHtmlString("label_job_plural", "Jobs"), jobCount, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 12, drawer.getMediaId());
                                }
                                break;
                            // The agenda needs both its label flag (default true) and the separate
                            // "agendaVisibility" flag (default false), so it stays hidden until
                            // that second flag is set.
                            case 16:
                                if (agendaVisibility && productCode != 1) {
                                    boolean viewActivityPlan = preferences.getBoolean("agendaVisibility", false);
                                    if (viewActivityPlan) {
                                        addDrawerEntry(icon + "svg/agenda_home.svg", preferences.getHtmlString("label_agenda_plural", "Agenda"), 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 16, drawer.getMediaId());
                                    }
                                }
                                break;
                            // Route plans are hidden for product codes 1 and 2. The badge comes
                            // from AssignedRouteStore's countUncached, and the resolved title is
                            // kept for the activity.
                            case 18:
                                boolean viewRoutePlan = preferences.getBoolean("viewRoute", true);
                                if (viewRoutePlan && routePlanVisibility && productCode != 1 && productCode != 2) {
                                    int intRouteCount = AssignedRouteStore.getInstance(getActivity().getApplicationContext()).countUncached();
                                    String routePlanTitle = TextUtils.isEmpty(title) ? "Route plans" : title;
                                    drawerTitles.put(18, routePlanTitle);
                                    addDrawerEntry(icon + "svg/route_plans_home.svg", routePlanTitle, intRouteCount, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 18, drawer.getMediaId());
                                }
                                break;
                            // Approvals are added whenever the icon is visible, with no permission
                            // or product check; "My approvals" is used when the label is empty.
                            case 20:
                                String workFlowTitle = TextUtils.isEmpty(title) ? "My approvals" : title;
                                drawerTitles.put(20, workFlowTitle);
                                addDrawerEntry(icon + "svg/work_flow_home.svg", workFlowTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 20, drawer.getMediaId());
                                break;
                            // Messages need the label visible, a product code other than 1 and at
                            // least one non-deleted message. The badge shows the unread count.
                            case 22:
                                if (messageVisibility && productCode != 1) {
                                    if (messageCount > 0) {
                                        int unreadMsgCount = MessageDao.getInstance(getActivity().getApplicationContext()).countUnread();
                                        String messageTitle = TextUtils.isEmpty(title) ? "Messages" : title;
                                        drawerTitles.put(22, messageTitle);
                                        addDrawerEntry(icon + "svg/messages_home.svg", messageTitle, unreadMsgCount, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 22, drawer.getMediaId());
                                    }
                                }
                                break;
                            // Leaves appear when any one of the four leave permissions is granted
                            // and the leave label is visible.
                            case 24:
                                boolean addLeave = preferences.getBoolean("addLeave", true);
                                boolean viewLeave = preferences.getBoolean("viewLeave", true);
                                boolean modLeave = preferences.getBoolean("modifyLeave", true);
                                boolean delLeave = preferences.getBoolean("deleteLeave", true);
                                if ((addLeave || viewLeave || modLeave || delLeave) &&  leaveVisibility) {
                                    String leaveTitle = TextUtils.isEmpty(title) ? "Leaves" : title;
                                    drawerTitles.put(24, leaveTitle);
                                    addDrawerEntry(icon + "svg/leaves_home.svg", leaveTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 24, drawer.getMediaId());
                                }
                                break;
                            // Holidays need both the view permission and the label flag.
                            case 26:
                                boolean viewHoliday = preferences.getBoolean("viewHoliday", true);
                                if (viewHoliday && holidayVisibility) {
                                    String holidayTitle = TextUtils.isEmpty(title) ? "Holidays" : title;
                                    drawerTitles.put(26, holidayTitle);
                                    addDrawerEntry(icon + "svg/holidays.svg", holidayTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 26, drawer.getMediaId());
                                }
                                break;
                            // Settings depend only on the label flag; the stored title is passed
                            // on to SettingsActivity.
                            case 28:
                                if (settingsVisibility) {
                                    String settingsTitle = TextUtils.isEmpty(title) ? "Settings" : title;
                                    drawerTitles.put(28, settingsTitle);

                                    addDrawerEntry(icon + "svg/settings_home.svg", settingsTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 28, drawer.getMediaId());
                                }
                                break;
                            case 30:
                                if (helpVisibility) {
                                    String helpTitle = TextUtils.isEmpty(title) ? "Help" : title;
                                    drawerTitles.put(30, helpTitle);
                                    addDrawerEntry(icon + "svg/help_home.svg", helpTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group,30, drawer.getMediaId());
                                }
                                break;
                            // Reports are hidden for product code 1. openSelectedScreen also
                            // refuses to open them while offline.
                            case 36:
                                if (mobileReportsVisibility && productCode != 1) {
                                    String mobileReportTitle = TextUtils.isEmpty(title) ? "Reports" : title;
                                    drawerTitles.put(36, mobileReportTitle);
                                    addDrawerEntry(icon + "svg/mobile_reports_home.svg", mobileReportTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 36, drawer.getMediaId());
                                }
                                break;
                            // For the planner, dailyPlanType decides the fallback title: "Month
                            // planner" for 2 and "Day planner" for anything else. The same choice
                            // picks the activity in openSelectedScreen.
                            case 38:
                                boolean isDailyPlanVisible = dayPlansVisibility && productCode != 1;
                                if (isDailyPlanVisible) {
                                    String planTitle;
                                    if(dailyPlanType==2)
                                    {
                                        planTitle = TextUtils.isEmpty(title) ? "Month planner" : title;

                                        addDrawerEntry(icon + "svg/dayplanner_home.svg", planTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 38, drawer.getMediaId());
                                    }
                                    else
                                    {
                                        planTitle = TextUtils.isEmpty(title) ? "Day planner" : title;

                                        addDrawerEntry(icon + "svg/dayplanner_home.svg", planTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 38, drawer.getMediaId());

                                    }
                                    drawerTitles.put(38, planTitle);
                                }
                                break;
                            // Locate employees depends only on the "viewMap" permission, which
                            // defaults to true.
                            case 40:
                                if (preferences.getBoolean("viewMap", true)) {
                                    String locateEmpTitle = TextUtils.isEmpty(title) ? "Locate employees" : title;
                                    drawerTitles.put(40, locateEmpTitle);
                                    addDrawerEntry(icon + "svg/locate_employess_home.svg", locateEmpTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 40, drawer.getMediaId());
                                }
                                break;
                            // The chat badge counts unread MQTT messages; the entry is hidden for
                            // product code 1 or when the chat label flag is off.
                            case 42:
                                boolean viewMessages = chatMessagesVisibility && productCode != 1;
                                if (viewMessages) {
                                    int count = mqttMessagesDao.getUnreadCount();
                                    String employeeChatTitle = TextUtils.isEmpty(title) ? "Chat" : title;
                                    drawerTitles.put(42, employeeChatTitle);
                                    addDrawerEntry(icon + "svg/employee_chat_home.svg", employeeChatTitle, count, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 42, drawer.getMediaId());

                                }
                                break;
                            // The calendar is added for every visible icon with code 43 or 44...
                            // with code 44, with no further checks.
                            case 44:
                                String calendarTitle = TextUtils.isEmpty(title) ? "Calendar" : title;
                                drawerTitles.put(44, calendarTitle);
                                addDrawerEntry(icon + "svg/calender_home.svg", calendarTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 44, drawer.getMediaId());
                                break;
                            // Code 46 adds nothing new; it retitles the Dashboard entry added at
                            // the top, keeping that entry's current title when the icon label is
                            // empty.
                            case 46:
                                String attendanceTitle = TextUtils.isEmpty(title) ? String.valueOf(menu.findItem(46).getTitle()) : title;
                                updateDashboardItem(isCustomVisible, attendanceTitle);

                                break;
                            // Travel history is added with no permission checks; the local
                            // variable from the dashboard case is reused only to hold its title.
                            case 48:
                                attendanceTitle = TextUtils.isEmpty(title) ? "Travel history" : title;
                                drawerTitles.put(48, attendanceTitle);
                                addDrawerEntry(icon + "svg/travel_history.svg", attendanceTitle, 0, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 48, drawer.getMediaId());
                                break;
                            // The invitations badge is the open invitation count from WorksDao.
                            case 50:
                                if (isCustomVisible) {
                                    Integer count = worksDao.getOpenInvitationCount();
                                    String invitationTitle = TextUtils.isEmpty(title) ? "Invitations" : title;
                                    drawerTitles.put(50, invitationTitle);
                                    addDrawerEntry(icon + "svg/home_work_invitation_select.svg", invitationTitle, count, drawer.getLocalMediaPath(), R.id.drawer_menu_group, 50, drawer.getMediaId());
                                }
                                break;

                            default:
                                break;
                        }
                    } else if (drawer.getItemType() == 4 && drawer.getVisibility()) {
                        // work specs
                        boolean addJob = preferences.getBoolean("addJob", true);
                        boolean viewJob = preferences.getBoolean("viewJob", true);
                        boolean modJob = preferences.getBoolean("modifyJob", true);
                        // Type 4 records are work specs, and the item ID is the work spec ID. When
                        // the spec has permission groups, access depends only on those groups, and
                        // the product code must not be 1. Without groups, access falls back to the
                        // generic job permissions plus the job label flag.
                        String id = drawer.getItemId();
                        Long jobId = Long.parseLong(id);
                        boolean allowed = false;
                        if(workSpecPermissionDao.hasPermissionGroups(jobId))
                        allowed = workSpecPermissionDao.hasAnyPermission(jobId) && productCode != 1;
                        else
                            allowed = (addJob || viewJob || modJob) && jobVisibilityNew;
                        if (allowed) {
                            if (!TextUtils.isEmpty(id)) {
                                // Only an active work spec gets an entry. The label falls back to
                                // the spec name, and the icon variant depends on whether the work
                                // action flow is mandatory. The count passed here is not used for
                                // this group, because addDrawerEntry looks up the pending count
                                // itself from the item ID.
                                WorkSpec activeWorkSpec = workSpecRepository.getActiveWorkSpec(Long.parseLong(id));
                                if (activeWorkSpec != null) {
                                    String label = drawer.getItemLabel();
                                    if (TextUtils.isEmpty(label)) {
                                        label = activeWorkSpec.getName();
                                    }
                                    boolean isWorkActionFlowMandatory = workSpecRepository.isWorkActionFlowMandatory(jobId);
                                    long entityId =  activeWorkSpec.getId();
                                    addDrawerEntry(isWorkActionFlowMandatory ? (icon + "svg/work_spec_home.svg") : (icon + "svg/work_spec_home_tree_structure.svg"), label, worksDao.getPendingWorkCount(activeWorkSpec.getId()), drawer.getLocalMediaPath(), R.id.drawer_workspec_group, (int) entityId, drawer.getMediaId());
                                }
                            }
                        }
                    } else if (drawer.getItemType() == 6 && drawer.getVisibility()) {
                        // custom entities
                        boolean addForm = preferences.getBoolean("addCustomEntity", true);
                        // Type 6 records are custom entity specs. An entry is added only when a
                        // custom entity permission is granted and the spec both exists and is
                        // visible; the icon label is used as is, with no fallback.
                        boolean viewForm = preferences.getBoolean("viewCustomEntity", true);
                        boolean modForm = preferences.getBoolean("modifyCustomEntity", true);
                        if (addForm || viewForm || modForm) {
                            String entityIdStr = drawer.getItemId();
                            if (!TextUtils.isEmpty(entityIdStr) && customEntityRepository.exists(Long.parseLong(entityIdStr))) {
                                if (customEntityRepository.isVisible(Long.parseLong(entityIdStr))) {
                                    addDrawerEntry(icon + "svg/custom_entities.svg", drawer.getItemLabel(), 0, drawer.getLocalMediaPath(), R.id.drawer_custom_entity_group, Integer.parseInt(entityIdStr), drawer.getMediaId());
                                }
                            }
                        }
                    } else if (drawer.getItemType() == 5 && drawer.getVisibility()) {
                        // form groupings
                        boolean addForm = preferences.getBoolean("addForm", true);
                        // Type 5 records are form groupings, shown only when some form permission
                        // is granted, the form label is visible, the product code is not 1 and the
                        // grouping has at least one visible form spec ID.
                        boolean viewForm = preferences.getBoolean("viewForm", true);
                        boolean modForm = preferences.getBoolean("modifyForm", true);
                        if ((addForm || viewForm || modForm) && formSpecVisibility && productCode != 1) {
                            if (drawer.getItemId() != null && !TextUtils.isEmpty(formGroupingIdText = drawer.getItemId())) {
                                if (!TextUtils.isEmpty(formsGroupingDao.getVisibleFormSpecIdsForGroup(Long.parseLong(formGroupingIdText)))) {
                                    String label = drawer.getItemLabel();
                                    long entityId = Long.parseLong(formGroupingIdText);
                                    addDrawerEntry(icon + "svg/forms_grouping_home.svg", label, 0, drawer.getLocalMediaPath(), R.id.drawer_formspec_grouping, (int) entityId, drawer.getMediaId());
                                }
                            }
                        }
                    } else if (drawer.getItemType() == 1 && drawer.getVisibility()) {
                        // form specs
                        String id = drawer.getItemId();
                        // Type 1 records are form specs. The item ID here is the form's unique ID,
                        // while the menu item gets the numeric form spec ID that the tap handler
                        // later reads back.
                        if (!TextUtils.isEmpty(id)) {
                            FormSpec formSpec = formSpecRepository.findByUniqueId(id);
                            if (formSpec != null) {
                                String label = drawer.getItemLabel();
                                if (TextUtils.isEmpty(label)) {
                                    label = formSpec.getTitle();
                                }
                                long formId = formSpec.getFormSpecId();
                                // A form is left out of the drawer when it is the configured
                                // sign-in form, the sign-in activity is visible and the hide flag
                                // is set. The same three-part test is then repeated for the
                                // sign-out form.
                                boolean signInVisibility = preferences.getBoolean("signInActivitiyVisibility", false);
                                boolean hideFromDrawer = preferences.getBoolean("hideFormSpecForSignInActivity", false);
                                if (!(signInVisibility &&
                                        hideFromDrawer && preferences.getStringOr("signInFormSpecUniqueId", "").equals(formSpec.getUniqueId()))) {

                                    signInVisibility = preferences.getBoolean("signOutActivitiyVisibility", false);
                                    hideFromDrawer = preferences.getBoolean("hideFormSpecForSignOutActivity", false);
                                    if (!(signInVisibility &&
                                            hideFromDrawer && preferences.getStringOr("signOutFormSpecUniqueId", "").equals(formSpec.getUniqueId()))) {
                                        addDrawerEntry(icon + "svg/form_template_home.svg", label, 0, drawer.getLocalMediaPath(), R.id.drawer_formspec_group, (int) formId, drawer.getMediaId());
                                    }
                                }
                            }
                        }
                    }  else if (drawer.getItemType() == 2 && drawer.getVisibility()) {
                        // entity lists
                        long listSpecId = Long.parseLong(drawer.getItemId());
                        entitySpecDao = EntitySpecDao.getInstance(getActivity().getApplicationContext());
                        EntitySpec listSpec = entitySpecDao.findById(listSpecId);
                        if (listSpec != null) {
                            String label = drawer.getItemLabel();
                            addDrawerEntry(icon + "svg/list_home.svg", TextUtils.isEmpty(label)?listSpec.getName():label, 0, drawer.getLocalMediaPath(), R.id.drawer_listspec_group, (int) listSpecId, drawer.getMediaId());
                        }
                    }
                }
            }
        }
        Long id = preferences.getLong("employeeId");
        Employee employee = null;
        if(id!=null && id>0)
        {
        employee = employeeRepository.getEmployeeByEmpId(preferences.getLong("employeeId"));
        if(employee!=null)
        {
            employee.getPhotoId();
        }}

        // The Sync status entry uses the ic_sync_pending drawable ID whether or not items are
        // pending; only the svg differs, and refreshStatus swaps it again later.
        if (pendingTasksVisibility) {
            if (AppUtils.countPendingSyncItems(getActivity().getApplicationContext(), false) > 0) {
                addHomeEntry(icon + "svg/sync_pending.svg", "Sync status", 0, null, R.id.drawer_menu_group, R.drawable.ic_sync_pending);
            } else {
                addHomeEntry(icon + "svg/sync.svg", "Sync status", 0, null, R.id.drawer_menu_group, R.drawable.ic_sync_pending);
            }
        }
        // Switch Accounts needs multi-user login enabled, the provisioning flag explicitly false
        // (it defaults to true) and a device that AppUtils does not report as single-user.
        boolean isMultiUserEnabled = preferences.getBoolean("enableMultiUserLogin", false);

        if (isMultiUserEnabled && !preferences.getBoolean("imeiBasedProvisioningKey", true) && !AppUtils.isSingleUserDevice()) {
            addHomeEntry(icon + "svg/group.svg", "Switch Accounts", 0, null, R.id.drawer_menu_group, R.drawable.ic_user_group);
        }
        // A blank entry in its own group, made non-selectable by the drawer_empty_item check at
        // the end of addMenuEntry.
        addMenuEntry(0, "", 0, null, R.id.drawer_empty_group, R.id.drawer_empty_item);
    }

    /**
     * Sets the title of the item with ID 46, the Dashboard entry added at the top of rebuildMenu,
     * and removes that item when the icon is not marked visible.
     */
    private void updateDashboardItem(boolean isCustomVisible, String title) {
        MenuItem item = null;

        item = menu.findItem(46);
        item.setTitle(title);
        if(!isCustomVisible)
        {
            menu.removeItem(46);
        }
    }

    /**
     * Sets "Start work" or "Stop work" from the "working" flag on the item whose ID is
     * ic_drawer_startwork, if the menu holds one. Nothing changes when either the start/stop label
     * flag or the "startStopWork" setting is off.
     */
    private void updateStartStopTitle() {
        MenuItem startStopItem = menu.findItem(R.drawable.ic_drawer_startwork);
        boolean startStopVisibility = preferences.getBoolean("label_startstop_visibility", true);
        boolean checkInOutEnabled = preferences.getBoolean("startStopWork", true);
        if (startStopVisibility && checkInOutEnabled) {
            boolean isWorking = preferences.getBoolean("working", false);
            if (startStopItem != null) {
                startStopItem.setTitle(isWorking ? "Stop work" : "Start work");
            }
        }
    }

    /**
     * Flips the work state after AppUtils allows it, records work event code 6 when leaving work
     * and 5 when starting, and stores the new flag. It then restarts location sync if the GPS
     * state changed during the toggle, sets the end-of-day alarm when the user is now working, and
     * refreshes the drawer text.
     */
    private void toggleWorkStatus() {
        // The state and GPS status from before the toggle are captured first, so they can be
        // compared after AppUtils has recorded the event.
        boolean wasWorking = preferences.getBoolean("working", false);
        boolean gpsWasOn = AppUtils.isGpsOn(getActivity().getApplicationContext());
        boolean successfulToggle;

        // make the change
        if (wasWorking) {
            // Both branches use the same permission check; only the event code recorded differs.
            successfulToggle = AppUtils.canChangeWorkStatus(getActivity());
            if (successfulToggle) {
                AppUtils.recordWorkEvent(getActivity(), 6);
            }
        } else {
            successfulToggle = AppUtils.canChangeWorkStatus(getActivity());
            if (successfulToggle) {
                AppUtils.recordWorkEvent(getActivity(), 5);
            }
        }

        if (successfulToggle) {
            // With server-side sign-in records, the local flag is written back to its old value,
            // so the stored state waits for the server. Otherwise it is inverted, so wasWorking
            // true gives "false".
            boolean signInSignOutRecordFromServer = preferences.getBoolean("signInSignOutRecordFromServer", false);
            if (signInSignOutRecordFromServer) {
                preferences.setSetting("working", wasWorking ? "true" : "false");
            } else {
                preferences.setSetting("working", wasWorking ? "false" : "true");
            }

            // GPS state changed while toggling
            boolean gpsIsOn = AppUtils.isGpsOn(getActivity().getApplicationContext());
            // Location sync is stopped and started again only when the GPS state differs from the
            // one read before the toggle.
            if (gpsWasOn != gpsIsOn) {
                EffortApplication.stopLocationSync();
                EffortApplication.startLocationSync();
            }

            // The flag is read back after it was written, so with server-side records the alarm
            // branch follows the unchanged old value.
            boolean isWorking = preferences.getBoolean("working", false);
            if(isWorking)
            {            // set alarm
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that value
                // selects today's working-hours row. No alarm is set when the row or its end time
                // is missing.
                Calendar calendar = Calendar.getInstance();
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                WorkingHour workingHour = WorkingHoursDao.getInstance(getActivity().getApplicationContext()).findByDayOfWeek(dayOfWeek);
                if (workingHour != null && workingHour.getEndTime() != null) {
                    Date endTime = workingHour.getEndTime();
                    AppUtils.setWorkEndAlarm(getActivity().getApplicationContext(), endTime.getTime());
                }}


            // Runs only after a successful toggle, so the menu title and the status strip show the
            // new state.
            updateStartStopTitle();
            refreshStatus(false);
        }
    }

    /**
     * Turns selectedItemId into an Intent for system and main-group items, logging an analytics
     * event for most of them. Some cases return early with an offline toast, and the start-work
     * case acts without an Intent. The final block chooses how the Intent is launched.
     */
    private void openSelectedScreen() {
        Intent intent = null;
        switch (selectedItemId) {
            // Home brings HomeActivity to the top with NEW_TASK and CLEAR_TOP, so activities
            // stacked above it are closed.
            case R.drawable.ic_drawer_home:
                intent = new Intent(getActivity(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case 2:
                AppUtils.logEvent("actionClick", "viewCustomer", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), CustomersActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 16:
                AppUtils.logEvent("actionClick", "agenda", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), AgendaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 12:
                AppUtils.logEvent("actionClick", "viewJob", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), JobsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 6:
                AppUtils.logEvent("actionClick", "locations", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), LocationsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 28:
                AppUtils.logEvent("actionClick", "settings", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("title", drawerTitles.get(28));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 18:
                AppUtils.logEvent("actionClick", "routeplan", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), RoutePlansActivity.class);
                intent.putExtra("title", drawerTitles.get(18));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // The MQTT connection task is started before the chat screen opens.
            case 42:
                AppUtils.logEvent("actionClick", "chats", "From navigation drawer", getClass().getSimpleName());
                new MqttStartTask(EffortApplication.appContext().getApplicationContext(),false).execute();
                intent = new Intent(getActivity(), EmployeesChatActivity.class);
                intent.putExtra("title", drawerTitles.get(42));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 40:
                AppUtils.logEvent("actionClick", "locate on mobile", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), EmployeesMapActivity.class);
                intent.putExtra("title", drawerTitles.get(40));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 44:
                AppUtils.logEvent("actionClick", "calendar", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), CalendarActivity.class);
                intent.putExtra("title", drawerTitles.get(44));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case 22:
                AppUtils.logEvent("actionClick", "message", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), MessagesActivity.class);
                intent.putExtra("title", drawerTitles.get(22));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // Managers get the online dashboard action in a new task; others get the plain
            // dashboard with NEW_TASK and CLEAR_TOP. The stored employee ID is parsed as a number,
            // and onDrawerItemSelected has already refused to continue when it is zero or missing.
            case 46:
                if(employeeRepository.isManager(Long.parseLong(preferences.getString("employeeId")))) {
                    intent = new Intent(getActivity(), MyEffortActivity.class);
                    intent.setAction("action_online_dashboard");
                    intent.putExtra("title","Dashboard");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                }
                else
                {
                    intent = new Intent(getActivity(), MyEffortActivity.class);

                    intent.putExtra("title","Dashboard");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                break;
            case 48:
                intent = new Intent(getActivity(), TravelHistoryActivity.class);
                intent.putExtra("title", drawerTitles.get(48));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                break;
            case 24:
                AppUtils.logEvent("actionClick", "viewLeave", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), LeavesActivity.class);
                intent.putExtra("title", drawerTitles.get(24));
                intent.putExtra("fromDashboard", true);
                intent.putExtra("TAB", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 26:
                AppUtils.logEvent("actionClick", "holiday", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), HolidaysActivity.class);
                intent.putExtra("title", drawerTitles.get(26));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 38:
                AppUtils.logEvent("actionClick", "dayplan", "From navigation drawer", getClass().getSimpleName());
                if(dailyPlanType==2)
                {
                    intent = new Intent(getActivity(), MonthPlanner.class);

                }else
                {
                    intent = new Intent(getActivity(), DayPlansCalendarActivity.class);
                }
                intent.putExtra("title", drawerTitles.get(38));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 30:
                AppUtils.logEvent("actionClick", "help", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra("title", drawerTitles.get(30));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
             case 50:
                AppUtils.logEvent("actionClick", "workflow", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), WorkAndActionInvitationsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // Approvals open the forms screen on its approvals tab with an employee ID of 0.
            case 20:
                AppUtils.logEvent("actionClick", "workflow", "From navigation drawer", getClass().getSimpleName());
                Long employeeId =0L;
                intent = AdvancedFormsActivity.newIntentFromHome(getActivity(),  AdvancedFormsActivity.StartTab.APPROVALS,employeeId,true);
                break;
            case 8:
                AppUtils.logEvent("actionClick", "knowledgebase", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), ArticlesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // Forms open on the All tab with an employee ID of 0, using CLEAR_TOP.
            case 10:
                AppUtils.logEvent("actionClick", "formSpecs", "From navigation drawer", getClass().getSimpleName());
                employeeId =0L;
                intent = AdvancedFormsActivity.newIntent(getActivity(), AdvancedFormsActivity.StartTab.ALL,employeeId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            // Reports need a network connection; when offline, a toast is shown and no activity
            // starts.
            case 36:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtils.logEvent("actionClick", "reports", "From navigation drawer", getClass().getSimpleName());
                intent = new Intent(getActivity(), MobileReportsActivity.class);
                intent.putExtra("title", drawerTitles.get(36));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // The Sync status entry opens the pending tasks list.
            case R.drawable.ic_sync_pending:
                intent = new Intent(getActivity(), PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case R.drawable.ic_user_group:
                intent = new Intent(getActivity(), MultiUserLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            // This ID logs the user out. After an online check, the session is cleared and three
            // keys are removed from "myPreferences" using a synchronous commit, and the splash
            // screen becomes the next screen.
            case R.drawable.ic_drawer_stopwork:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtils.clearSession(getContext());
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                if(sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("activeDB");
                    editor.remove("isOppDebugPathSetAsActiveDb");
                    editor.remove(OppLoginActivity.firstSyncDoneKey);
                    editor.commit();
                }
                intent = new Intent(getActivity(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            // Start/stop work needs no Intent; startOrStopWork decides between toggling and
            // opening the location picker.
            case R.drawable.ic_drawer_startwork:
                AppUtils.logEvent("actionClick", "stopwork and startwork", "From navigation drawer", getClass().getSimpleName());
                startOrStopWork();
                break;
            // These four actions all open MobileReportsActivity in a new task with a distinct
            // action; onDrawerClosed later maps the same action strings to fixed toolbar titles.
            case R.drawable.ic_drawer_manage_users:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), MobileReportsActivity.class);
                intent.setAction("action_manage_users");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.drawable.ic_drawer_user_registrations:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), MobileReportsActivity.class);
                intent.setAction("action_user_registrations");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.drawable.ic_drawer_work_invitations:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), MobileReportsActivity.class);
                intent.setAction("action_work_invitations");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.drawable.ic_drawer_dashboard:
                if (!AppUtils.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), MobileReportsActivity.class);
                intent.setAction("action_dashboard");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
        }

        if (intent != null) {
            // Home, agenda, leaves, help and settings start directly. Logout finishes the host
            // activity, starts the splash screen and ends the process with System.exit(1). All
            // other entries go through startActivityGuarded, which can block them until work has
            // started.
            if (selectedItemId == R.drawable.ic_drawer_home
                    || selectedItemId == 16
                    || selectedItemId == 24
                    || selectedItemId == 30
                    || selectedItemId == 28) {
                startActivity(intent);
            } else if (selectedItemId == R.drawable.ic_drawer_stopwork && getActivity() != null) {
                getActivity().finish();
                startActivity(intent);
                System.exit(1);
            } else {
                startActivityGuarded(intent);
            }
        } else if (selectedItemId == R.drawable.ic_drawer_startwork) {
            // we did not need an intent after all
        } else {
            // Any ID without a case leaves the Intent null, and the user sees this toast.
            Toast.makeText(getActivity(), "No intent to start activity.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens work for the spec in one of two modes. "1" starts a new work record: _id 0, the spec
     * ID and edit mode on. "2" opens the works list with the spec's default sort filter. Other
     * modes do nothing. Passing false as showToast means these screens open even when start-work
     * is mandatory and work has not started.
     */
    public void openWorkAction(long entityId, String viewMode) {
        if (viewMode.equalsIgnoreCase("1")) {
            AppUtils.logEvent("actionClick", "addWork", "From navigation drawer", getClass().getSimpleName());
            Intent intent;
            intent = new Intent(getActivity().getApplicationContext(), WorkActivity.class);
            intent.putExtra("_id", 0L);
            intent.putExtra("workSpecId", entityId);

            intent.putExtra("editMode", true);
            startActivityIfWorking(intent, false);
        } else if (viewMode.equalsIgnoreCase("2")) {
            AppUtils.logEvent("actionClick", "viewWork", "From navigation drawer", getClass().getSimpleName());
            Intent intent = new Intent(getActivity().getApplicationContext(), WorksActivity.class);
            intent.putExtra("_id", entityId);
            intent.putExtra("default_filter", workSpecRepository.getDefaultWorkSortFilter(entityId));
            startActivityIfWorking(intent, false);
        }
    }

    /**
     * Entry point for main-group taps. It refuses on an unprovisioned device (employee ID missing
     * or 0) and only closes the drawer when the chosen item is the current screen's initial item.
     * Otherwise the screen opens at once and the drawer closes 500 ms later on the thread that
     * created the Handler.
     */
    public void onDrawerItemSelected(int menuId) {
        selectedItemId = menuId;

        if (preferences.getLongOr("employeeId", 0L) == 0L)
        {
            Toast.makeText(getActivity(), "This action is not allowed because this device has not been provisioned yet.", Toast.LENGTH_SHORT).show();
            drawerLayout.closeDrawers();
            return;
        }
        if (selectedItemId == initialItemId) {
            drawerLayout.closeDrawers();
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
            }
        }, 500);

        openSelectedScreen();
    }

    /**
     * Calls syncState on the drawer toggle once configure has created it, and does nothing before
     * that; the saved state bundle is not read.
     */
    public void syncDrawerState(Bundle savedInstanceState) {
        if (drawerToggle == null) {
            return;
        }
        drawerToggle.syncState();
    }

    /**
     * Records the chosen ID so later drawer opens and openSelectedScreen use it; the menu itself
     * is not changed here.
     */
    public void setSelectedItem(int item) {
        menu.findItem(item);
        this.selectedItemId = item;
    }

    /**
     * Must be called by the host after its layout, with the drawer layout and toolbar, exists,
     * because setupDrawerToggle looks both up in the activity. The initial item is stored both as
     * the current selection and as the item that counts as already open.
     */
    public void configure(int initialItem, String pageTitle, String pageSubtitle, Reloadable refreshListener) {
        this.selectedItemId = initialItem;
        this.initialItemId = initialItem;
        this.pageTitle = pageTitle;
        this.pageSubtitle = pageSubtitle;
        setupDrawerToggle();
        this.refreshListener = refreshListener;
    }

    public void setSubtitle(String subtitle) {
        this.pageSubtitle = subtitle;
    }

    public void setPageTitle(String title) {
        this.pageTitle = title;
    }

    /**
     * Connects the toolbar's drawer button to the activity's DrawerLayout. On open, the menu is
     * built if needed and the selection, app title, status strip, start/stop title and header are
     * refreshed. On close, the page title and subtitle are restored. Any exception, such as a
     * ClassCastException when the host is not an AppCompatActivity, leaves the toggle unchanged.
     * SyncDoneReceiver calls this again, replacing the previous listener.
     */
    private void setupDrawerToggle() {
        try {
            drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // Building only when menuBuilt is false avoids querying every DAO each time
                    // the drawer opens; onStop and onCreateView reset the flag.
                    if (!menuBuilt) {
                        rebuildMenu();
                        menuBuilt = true;
                    }
                    setSelectedItem(selectedItemId);
                    activity.getSupportActionBar().setTitle(R.string.app_name);
                    activity.getSupportActionBar().setSubtitle(null);
                    activity.supportInvalidateOptionsMenu();
                    refreshStatus(false);
                    updateStartStopTitle();
                    refreshHeader();
                }

                @Override
                public void onDrawerClosed(View view) {
                    // Hosts opened with one of the MobileReportsActivity actions from
                    // openSelectedScreen get a fixed title, and all others get the title passed to
                    // configure or setPageTitle.
                    if ("action_manage_users".equalsIgnoreCase(activity.getIntent().getAction())) {
                        activity.getSupportActionBar().setTitle("Manage users");
                    } else if ("action_user_registrations".equalsIgnoreCase(activity.getIntent().getAction())) {
                        activity.getSupportActionBar().setTitle("User registrations");
                    } else if ("action_work_invitations".equalsIgnoreCase(activity.getIntent().getAction())) {

                        activity.getSupportActionBar().setTitle("Work invitations");
                    } else if ("action_dashboard".equalsIgnoreCase(activity.getIntent().getAction())) {
                        activity.getSupportActionBar().setTitle("Dashboard");
                    } else {
                        activity.getSupportActionBar().setTitle(pageTitle);
                    }

                    activity.getSupportActionBar().setSubtitle(pageSubtitle);
                    activity.supportInvalidateOptionsMenu();
                }
            };
            // Sets the toggle as the drawer's only listener, so calling this method again replaces
            // the earlier toggle rather than adding a second one.
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the sync progress screen only when "showSyncStatusDialog" is set. Request code 1111
     * lets onActivityResult restore the sync button when it closes.
     */
    private void openSyncDialogIfNeeded() {
        boolean showingDialog = preferences.getBoolean("showSyncStatusDialog", false);
        if (!showingDialog) {
            return;
        }

        Intent intent = new Intent(getActivity(), SyncProgressActivity.class);
        startActivityForResult(intent, 1111);
    }

    /**
     * Starts a new photo load on each call, then fills the text fields only when an employee ID is
     * stored. The company line is hidden when "appTitle" is empty. The name comes from the
     * employee table first, and only then from the "employeeName" preference. The employee number
     * line is hidden when no number is found.
     */
    private void refreshHeader() {
        HeaderImageLoader headerImageLoaderTask = new HeaderImageLoader();
        headerImageLoaderTask.execute();

        if (!TextUtils.isEmpty(preferences.getString("employeeId"))) {
            String aT = preferences.getString("appTitle");
            if (TextUtils.isEmpty(aT)) {
                companyNameText.setVisibility(View.GONE);
            } else {
                companyNameText.setText(aT);
                companyNameText.setVisibility(View.VISIBLE);
            }
            String employeeName = preferences.getString("employeeName");
            Long empId = preferences.getLongOr("employeeId", 0L);

            String fullEmployeeName = employeeRepository.getFullNameByEmpId(empId);
            if (TextUtils.isEmpty(employeeName) && TextUtils.isEmpty(fullEmployeeName))
            {
                employeeNameText.setVisibility(View.GONE);
            } else {
                employeeNameText.setVisibility(View.VISIBLE);
                // The full name from the employee table is preferred and becomes tappable to open
                // the employee details. Names longer than 22 characters are cut to 20 plus "...",
                // so a 25-character name shows as 23 characters.
                if (!TextUtils.isEmpty(fullEmployeeName)) {
                    if (fullEmployeeName.length() > 22) {
                        fullEmployeeName = fullEmployeeName.substring(0, 20) + "...";
                    }
                    employeeNameText.setText(fullEmployeeName);
                    employeeNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), EmployeeDetailsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                } else {
                    // Reached only when the table has no full name, so the preference name is
                    // shown, truncated by the same 22/20 rule, and no click listener is set here.
                    if (employeeName.length() > 22) {
                        employeeName = employeeName.substring(0, 20) + "...";
                    }
                    employeeNameText.setText(employeeName);
                }
            }

            String employeeNo = employeeRepository.getEmployeeNoByEmpId(empId);
            if (TextUtils.isEmpty(employeeNo))
            {
                employeeIdText.setVisibility(View.GONE);
            } else {
                employeeIdText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(employeeNo)) {

                    // Numbers longer than 15 characters keep their first 15 plus "...", so a
                    // 16-character number shows as 18 characters.
                    if (employeeNo.length() > 15) {
                        employeeNo = employeeNo.substring(0, 15) + "...";
                    }
                    employeeIdText.setText("EmpId: " + employeeNo);
                }
            }
        }
    }

    /**
     * Returns the icon's stored label, which may be null or empty; rebuildMenu supplies the
     * fallback titles.
     */
    public String getItemTitle(HomeScreenIconDto drawerItem) {
        return drawerItem.getItemLabel();
    }

    /**
     * Checks the drawer on the left edge; drawerLayout is set by setupDrawerToggle, so configure
     * must have run.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Resets menuBuilt, obtains the DAO singletons from the application context, inflates the
     * drawer and its header, and lets the host style the banner and status strip; the host must be
     * a BaseActivity, or the casts fail. The employee photo path, employee record and plan type
     * are read once here. The menu gets a single "Loading" placeholder, which rebuildMenu clears
     * on the first open.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuBuilt = false;
        preferences = SettingsStore.getInstance(getActivity().getApplicationContext());
        homeScreenIconDao = HomeScreenIconDao.getInstance(getActivity().getApplicationContext());
        HomeScreenIconMediaDao.getInstance(getActivity().getApplicationContext());
        formSpecRepository = FormSpecDao.getInstance(getActivity().getApplicationContext());
        formsGroupingDao = FormsGroupingDao2.getInstance(getActivity().getApplicationContext());
        entitySpecDao = EntitySpecDao.getInstance(getActivity().getApplicationContext());
        jobRepository = JobsDao.getInstance(getActivity().getApplicationContext());
        formRepository = FormRepository.getInstance(getActivity().getApplicationContext());
        workSpecRepository = WorkSpecRepository.getInstance(getActivity().getApplicationContext());
        worksDao = WorksDao.getInstance(getActivity().getApplicationContext());
        assignedRouteStore = AssignedRouteStore.getInstance(getActivity().getApplicationContext());
        mqttMessagesDao = MqttMessagesDao.getInstance(getActivity().getApplicationContext());
        employeeRepository = EmployeeDao.getInstance(getActivity().getApplicationContext());
        customEntityRepository = CustomEntitySpecStore.getInstance(getActivity().getApplicationContext());
        workSpecPermissionDao = WorkSpecPermissionDao.getInstance(getActivity().getApplicationContext());
        SyncFailureDao.getInstance(getActivity().getApplicationContext());
        signInModuleDao = SignInModuleDao.getInstance(getActivity().getApplicationContext());
        formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getActivity().getApplicationContext());
        formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(getActivity().getApplicationContext());
        formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        navigationView = (NavigationView) view.findViewById(R.id.nav_view);
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        companyNameText = (TextView) headerView.findViewById(R.id.companyNameTextView);
        employeeNameText = (TextView) headerView.findViewById(R.id.employeeNameTextView);
        employeeImageView = (ImageView) headerView.findViewById(R.id.empImageView);
        employeeIdText = (TextView) headerView.findViewById(R.id.employeeIdTextView);
        RelativeLayout headerBanner = (RelativeLayout) headerView.findViewById(R.id.drawerHeaderBanner);
        ImageView bannerImage = (ImageView) headerView.findViewById(R.id.banner_image);
        LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.statusLayout);
        ((BaseActivity) getActivity()).setHeaderBanner(headerBanner, bannerImage);
        ((BaseActivity) getActivity()).setCustomTheme(statusLayout);
        Long empId = preferences.getLongOr("employeeId", 0L);
        employeeImagePath = employeeRepository.getImagePathByEmpId(empId);
        employeeRecord = employeeRepository.getEmployeeByEmpId(empId);
        dailyPlanType = preferences.getInt("dailyPlanType", 1);
        employeeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(employeeImagePath) && employeeRecord != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(employeeImagePath);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getActivity(), "in.dorsanex.siemens.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, employeeRecord.getImageMimeType());
                    startActivity(intent);
                }
            }
        });
        // The header is filled before the status views are looked up below, because refreshHeader
        // only touches header views.
        refreshHeader();
        syncButton = (ImageView) view.findViewById(R.id.syncButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a sync is already running, the tap only switches to the spinner. Otherwise
                // it requires a connection, shows the spinner and tries to start a sync. When
                // startSync returns false, a scheduled sync is requested instead. refreshStatus or
                // onActivityResult later swaps the button back.
                if (AppUtils.isSyncRunning(getActivity().getApplicationContext())) {
                    syncButton.setVisibility(View.GONE);
                    syncProgressBar.setVisibility(View.VISIBLE);
                } else {
                    if (!AppUtils.isOnline(getContext())) {
                        Toast.makeText(getContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    syncProgressBar.setVisibility(View.VISIBLE);
                    syncButton.setVisibility(View.GONE);
                    if (AppUtils.startSync(getActivity().getApplicationContext())) {
                        openSyncDialogIfNeeded();
                    } else {
                        AppUtils.scheduleSync(getActivity().getApplicationContext(), "FromDrawerFragment");
                    }
                }
            }
        });
        // These views are assigned after the click listener is installed; the listener only reads
        // them when tapped, after this method has returned.
        syncProgressBar = (ProgressBar) view.findViewById(R.id.syncProgressBar);
        syncStatusText = (TextView) view.findViewById(R.id.syncStatusTextView);
        workStatusText = (TextView) headerView.findViewById(R.id.workStatusTextView);
        trackStatusText = (TextView) view.findViewById(R.id.trackStatusTextView);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.drawer_item_height);
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.separator_height);
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        // The navigation view gets its tap handler and the placeholder item here, so taps and menu
        // calls work before the first rebuild.
        if (navigationView != null) {
            setupNavigationListener(navigationView);
            menu = navigationView.getMenu();
            addHomeEntry("svg/loading.svg", "Loading, Please wait...", 0, null, R.id.drawer_menu_group, R.drawable.ic_drawer_loading);
        }
        return view;
    }

    /**
     * Refreshes the status strip and the sync icons, and returns early when the fragment is
     * detached. Passing true forces the sync button to show even if AppUtils still reports a
     * running sync, which SyncDoneReceiver relies on after a sync completes.
     */
    public void refreshStatus(boolean setUptoDate) {
        if ((getActivity() == null) || (getActivity().getApplicationContext() == null)) return;
        AppUtils.refreshWorkState(getActivity().getApplicationContext());
        String lastSyncTimeStr = preferences.getString("localSyncTime");
        String syncStatus;
        // A sync from today shows the time only, an earlier one shows the date and time, and an
        // empty value shows "Never".
        if (!TextUtils.isEmpty(lastSyncTimeStr)) {
            Date lastSyncTime = DateUtils2.parse(lastSyncTimeStr);
            if (DateUtils.isToday(lastSyncTime.getTime())) {
                syncStatus = AppUtils.getTimeFormat(getActivity().getApplicationContext()).format(lastSyncTime);
            } else {
                syncStatus = AppUtils.getDateTimeFormat(getActivity().getApplicationContext()).format(lastSyncTime);
            }
        } else {
            syncStatus = "Never";
        }
        syncStatusText.setText("Last sync: " + syncStatus);

        Context appContext = getActivity().getApplicationContext();
        boolean gpsTurnedOn = AppUtils.isGpsOn(appContext);
        if (AppUtils.isWorking(getActivity().getApplicationContext())) {
            workStatusText.setText("Work: ON");
        } else {
            workStatusText.setText("Work: OFF");
        }
        // The track type defaults to 2. With GPS on, types 1 and 3 show tracking ON only while
        // working or checked in at a customer, and any other type shows ON whenever GPS is on.
        // With GPS off, tracking always shows OFF. Every variant goes through appendPendingCount.
        int empTrackTypeId = preferences.getInt("empTrackTypeId", 2);
        boolean working = preferences.getBoolean("working", false);
        Long checkInCustomerId = preferences.getLongOr("checkInCustomer", 0L);
        // A stored customer ID of 0 counts as not checked in.
        boolean checkedIn = checkInCustomerId != null && checkInCustomerId != 0;
        if (gpsTurnedOn) {
            if (empTrackTypeId == 1 || empTrackTypeId == 3) {
                if (working || checkedIn) {
                    trackStatusText.setText(appendPendingCount("Track: ON"));
                } else {
                    trackStatusText.setText(appendPendingCount("Track: OFF"));
                }
            } else {
                trackStatusText.setText(appendPendingCount("Track: ON"));
            }
        } else {
            trackStatusText.setText(appendPendingCount("Track: OFF"));
        }

        if (!setUptoDate && AppUtils.isSyncRunning(getActivity().getApplicationContext())) {
            syncButton.setVisibility(View.GONE);
            syncProgressBar.setVisibility(View.VISIBLE);
        } else {
            syncButton.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.GONE);
        }

        // Pending sync items switch both the Sync status menu icon and the header button to their
        // pending versions; otherwise both show the normal icons. The menu icon is changed only
        // when that entry exists, which is not the case before the first rebuild.
        if (AppUtils.countPendingSyncItems(getActivity().getApplicationContext(), false) > 0) {
            if (menu != null && menu.findItem(R.drawable.ic_sync_pending) != null) {
                // The svg is rendered at 32x32 and tinted only when AppUtils returns a non-zero
                // tint color, the same rule addDrawerEntry uses.
                Drawable iconDrawable = AppUtils.loadSvgDrawable(getContext(), AppUtils.getSvgPath(getContext(), "svg/sync_pending.svg"), 32, 32);
                int tintColor = AppUtils.getIconTintColor(getContext());
                if (tintColor != 0) {
                    Drawable updatedIcon = AppUtils.tintDrawable(iconDrawable, tintColor);
                    menu.findItem(R.drawable.ic_sync_pending).setIcon(updatedIcon);
                } else {
                    menu.findItem(R.drawable.ic_sync_pending).setIcon(iconDrawable);
                }
            }
            syncButton.setImageResource(R.drawable.ic_sync_pending_items);
        } else {
            if (menu != null && menu.findItem(R.drawable.ic_sync_pending) != null) {
                Drawable iconDrawable = AppUtils.loadSvgDrawable(getContext(), AppUtils.getSvgPath(getContext(), "svg/sync.svg"), 32, 32);
                int tintColor = AppUtils.getIconTintColor(getContext());
                if (tintColor != 0) {
                    Drawable updatedIcon = AppUtils.tintDrawable(iconDrawable, tintColor);
                    menu.findItem(R.drawable.ic_sync_pending).setIcon(updatedIcon);
                } else {
                    menu.findItem(R.drawable.ic_sync_pending).setIcon(iconDrawable);
                }
            }
            syncButton.setImageResource(R.drawable.ic_navigation_refresh);
        }
    }

    /**
     * Hands toolbar item selections to the drawer toggle, so the home button opens and closes the
     * drawer; the toggle exists only after configure.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // IllegalArgumentException from unregistering is ignored, so pausing does not fail when a
        // receiver is not registered.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncDoneReceiver);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(menuRefreshReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync-done action string and the two HomeActivity refresh actions must match what the
        // senders broadcast locally.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncDoneReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HomeActivity.REFRESH_ACTION);
        intentFilter.addAction(HomeActivity.refreshHomeAction);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(menuRefreshReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forces a rebuild on the next drawer open, so counts and entries reflect changes made
        // while the fragment was stopped.
        menuBuilt = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the toggle's indicator in step with configuration changes; nothing happens before
        // configure has run.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closing the sync progress screen restores the button, whatever result it returns.
        if (requestCode == 1111) {
            syncButton.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.GONE);
            refreshStatus(false);
        }
    }

    /**
     * Uses showToast true, so when start-work is mandatory and the user is not working, the launch
     * is refused with a toast.
     */
    protected void startActivityGuarded(Intent intent) {
        startActivityIfWorking(intent, true);
    }

    /**
     * Launches immediately unless "startWorkMandatoryForActivities" is set. When it is set, the
     * launch goes ahead if the user is working or showToast is false; otherwise only the
     * start-work toast is shown. For example, mandatory true, not working and showToast true gives
     * a toast and no activity.
     */
    protected void startActivityIfWorking(Intent intent, boolean showToast) {
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = preferences.getBoolean("working", false);
        if (startWorkMandatory) {
            if (isWorking || !showToast) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Does nothing when AppUtils refuses a status change or reports it locked. With work tracking
     * enabled the state is toggled here; otherwise, when a change is allowed, the current location
     * picker opens in a new task.
     */
    public void startOrStopWork() {
        if (!AppUtils.isWorkStatusChangeAllowed(getActivity()) || AppUtils.isWorkStatusLocked(getActivity())) {
            return;
        }

        if (AppUtils.isWorkTrackingEnabled(preferences)) {
            toggleWorkStatus();
        } else if (AppUtils.canChangeWorkStatus(getActivity())) {
            Intent intent = new Intent(getActivity(), CurrentLocationPickerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Adds a menu item with a resource icon or a media file. Work spec entries get their pending
     * work count from WorksDao by item ID, and other groups use the count passed in, appended
     * without a space, so 4 pending gives "Visits(4)". The start-work resource icon replaces the
     * title with the work state.
     */
    public void addMenuEntry(int iconResourceId, String title, int count, String localMediaPath, int menuGroup, int menuOptionId) {
        if (menuGroup == R.id.drawer_workspec_group) {
            boolean showInvitations = preferences.getBoolean("showInvitationsEnabled", true);

            int pendingHours = worksDao.getPendingWorkCount(menuOptionId);
            String countText = "";
            if (pendingHours > 0) {
                if (showInvitations) {
                    countText += "" + pendingHours;
                    title += "(" + countText + ")";
                } else {
                    countText += "" + pendingHours;
                    title += "(" + countText + ")";
                }
            }
        } else if (count > 0) {
            title += "(" + count + ")";
        }
        if (iconResourceId == R.drawable.ic_drawer_startwork) {
            title = preferences.getBoolean("working", false) ? "Stop work" : "Start work";
        }
        MenuItem menuItem = menu.add(menuGroup, menuOptionId, 0, title);
        // Without a valid media path the resource icon is used, and 0 means no icon. With one,
        // AppUtils.loadDrawable is tried first, then a plain bitmap decode of the file, then the
        // resource icon.
        if (!AppUtils.isValidMediaPath(localMediaPath)) {
            if (iconResourceId != 0) {
                menuItem.setIcon(iconResourceId);
            }
        } else {
            Drawable drawable = AppUtils.loadDrawable(getContext(), localMediaPath, 32, 32);
            if (drawable != null) {
                menuItem.setIcon(drawable);
            } else {
                Bitmap fileBitmap = BitmapFactory.decodeFile(localMediaPath);
                BitmapDrawable fileDrawable = new BitmapDrawable(getResources(), fileBitmap);
                if (fileBitmap != null) {
                    menuItem.setIcon(fileDrawable);
                } else {
                    menuItem.setIcon(iconResourceId);
                }
            }

        }
        // The trailing blank entry is disabled so it cannot be tapped.
        if (menuOptionId == R.id.drawer_empty_item) {
            menuItem.setEnabled(false);
        }
    }

    /**
     * Home and main-group entries carry no media ID; rebuildMenu passes a null media path for
     * them, so they use the bundled svg icon.
     */
    public void addHomeEntry(String svgFile, String title, int count, String localMediaPath, int menuGroup, Integer menuOptionId) {
        addDrawerEntry(svgFile, title, count, localMediaPath, menuGroup, menuOptionId, null);
    }

    /**
     * Adds a menu item whose badge is appended to the title, so "Jobs" with 3 gives "Jobs(3)". For
     * work spec entries the count passed in is ignored and WorksDao's pending count for the item
     * ID is used. The icon comes from the rendered svg when there is no valid media path.
     * Otherwise it comes from a resized copy of the media, then the raw file, then the tinted svg.
     */
    public void addDrawerEntry(String svgFile, String title, int count, String localMediaPath, int menuGroup, Integer menuOptionId, Long mediaId) {

        String countText = "";

        if (menuGroup == R.id.drawer_workspec_group) {
            boolean showInvitations = preferences.getBoolean("showInvitationsEnabled", true);

            int pendingHours = worksDao.getPendingWorkCount(menuOptionId.intValue());
            if (pendingHours > 0) {
                if (showInvitations) {
                    countText += "" + pendingHours;
                    title += "(" + countText + ")";
                } else {
                    countText += "" + pendingHours;
                    title += "(" + countText + ")";
                }
            }
        } else if (count > 0) {
            title += "(" + count + ")";
        }
        // Every item uses order 0, so entries appear in the order they are added.
        MenuItem menuItem = menu.add(menuGroup, menuOptionId, 0, title);
        if (!AppUtils.isValidMediaPath(localMediaPath)) {
            // The svg is rendered to a 32x32 file through AppUtils, and that file is decoded as a
            // bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(AppUtils.renderSvgToFile(getContext(), svgFile, 32, 32, true));
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            // Change icon color
            int iconColor = AppUtils.getIconTintColor(getContext());
            if (iconColor != 0) {
                Drawable updatedIcon = AppUtils.tintDrawable(drawable, iconColor);
                menuItem.setIcon(updatedIcon);
            } else {
                menuItem.setIcon(drawable);
            }
        } else {
            // The media ID is parsed from the path by AppUtils and used to find a 32x32 resized
            // copy of the image.
            Long id = Long.parseLong(AppUtils.getMediaId(localMediaPath));
            if (id != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(AppUtils.getResizedMediaPath(getContext(), localMediaPath, id, 32, 32, true));
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                if (bitmap != null) {
                    menuItem.setIcon(drawable);
                }
                else
                {
                    // When the resized copy cannot be decoded, the original file is tried next.
                    Bitmap fileBitmap = BitmapFactory.decodeFile(localMediaPath);
                    BitmapDrawable fileDrawable = new BitmapDrawable(getResources(), fileBitmap);
                    if (fileBitmap != null) {
                        menuItem.setIcon(fileDrawable);
                    }
                    else
                    {
                        // When neither file decodes, the bundled svg is used, with the same
                        // non-zero tint rule as above.
                        Drawable icon = AppUtils.loadSvgDrawable(getContext(), AppUtils.getSvgPath(getContext(), svgFile), 32, 32);
                    int tintColor = AppUtils.getIconTintColor(getContext());
                    if (tintColor != 0) {
                        Drawable updatedIcon = AppUtils.tintDrawable(icon, tintColor);
                        menuItem.setIcon(updatedIcon);
                    } else {
                        menuItem.setIcon(icon);
                    }
                    }
                }
            }

        }
        if (menuOptionId.intValue() == R.id.drawer_empty_item) {
            menuItem.setEnabled(false);
        }
    }

    /**
     * Closes every open drawer; drawerLayout must have been set up by configure.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Closes the drawer and opens the form in view mode, passing on the host activity's extras.
     * The sign-in module 4 for the current app is checked: when this form is its sign-in/out form,
     * showDialog becomes false. That lets the form open even when start-work is mandatory and work
     * has not started. Other forms are held back by startActivityIfWorking with a toast.
     */
    public void openFormItem(MenuItem menuItem, long formSpecId) {
        closeDrawer();
        AppUtils.logEvent("actionClick", "viewform", "From navigation drawer", getClass().getSimpleName());
        boolean showDialog = true;
        SignInModule signInSignOutModule = signInModuleDao.findByModuleAndApp(4, homeScreenIconDao.getAppId());
        if (signInSignOutModule != null) {
            showDialog = !AppUtils.isSignInOutForm(signInSignOutModule, formSpecRepository.getUniqueId(Long.valueOf(formSpecId)));
        }
        startActivityIfWorking(FormsMultiSelectActivity.createIntent(getActivity(), formSpecId, FormsMultiSelectActivity.ActivityMode.VIEW, null, null, getActivity().getIntent().getExtras(), null),
                showDialog);
    }

    // rebuilds the menu or reloads the host on refresh broadcasts
    public class MenuRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // REFRESH_ACTION rebuilds the drawer menu in place, and refreshHomeAction asks the
            // host, through the Reloadable from configure, to reload its own content.
            if (intent.getAction().equalsIgnoreCase(HomeActivity.REFRESH_ACTION)) {
                rebuildMenu();
            } else if (intent.getAction().equalsIgnoreCase(HomeActivity.refreshHomeAction)) {
                if (refreshListener != null) {
                    refreshListener.reload();
                }
            }
        }
    }

    /**
     * Decodes the employee photo off the main thread and makes it circular, then sets it on the
     * header image on the main thread. With no stored path the result is null, so the header image
     * is cleared.
     */
    class HeaderImageLoader extends AsyncTask<String, Void, RoundedBitmapDrawable> {

        @Override
        protected RoundedBitmapDrawable doInBackground(String... params) {
            RoundedBitmapDrawable rBD = null;
            if (!TextUtils.isEmpty(employeeImagePath)) {
                Bitmap employeeBitmap = AppUtils.loadBitmap(employeeImagePath, getActivity());
                rBD = RoundedBitmapDrawableFactory.create(getResources(), employeeBitmap);
                rBD.setCircular(true);
            }
            return rBD;
        }

        @Override
        protected void onPostExecute(RoundedBitmapDrawable rbd) {
            super.onPostExecute(rbd);
            employeeImageView.setImageDrawable(rbd);
        }
    }

    /**
     * Handles the sync-done broadcast: marks the job, form, route and work trees dirty, and, when
     * the fragment is attached, refreshes the status with the button forced visible, the header,
     * the toggle and the host. It then runs the app update check and rebuilds the menu, and
     * finally shows the broadcast message only in debug mode. AppUtils.onSyncFinished runs on both
     * the plain and the debug path. Any exception is swallowed.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The dirty flags are set before the attached check, so they change even while no
                // activity is attached.
                jobRepository.updateTreeDirty();
                formRepository.updateTreeDirtyFlags();
                assignedRouteStore.refreshTreeDirty();
                worksDao.updateTreeDirty();

                if (getActivity() != null) {

                    refreshStatus(true);
                    refreshHeader();
                    setupDrawerToggle();

                    if (refreshListener != null) {
                        refreshListener.reload();
                    }

                    // The update check is skipped for product code 1. With a minimum version code
                    // stored, it runs only when the installed code is at least that value: a
                    // minimum of 120 with 118 installed skips it, and 125 installed runs it. With
                    // no minimum stored, it always runs.
                    if (preferences.getInt("productCode", 0) != 1) {
                        int currentVersionCode = AppUtils.getAppVersionCode(context.getApplicationContext());
                        String androidMinAppVersionCode = preferences.getString("androidMinAppVersionCode");
                        String androidMinAppVersionNumber = preferences.getString("androidMinAppVersionNumber");
                        if (!TextUtils.isEmpty(androidMinAppVersionCode)) {
                            int newVersion = Integer.parseInt(androidMinAppVersionCode);
                            if (currentVersionCode >= newVersion) {
                                AppUtils.checkAppUpdate(getActivity(), preferences);
                            }
                        } else AppUtils.checkAppUpdate(getActivity(), preferences);
                    }

                    // The menu is rebuilt here, after the counts and flags changed by the sync,
                    // independently of menuBuilt.
                    rebuildMenu();

                    String message = intent.getStringExtra("message");
                    // Outside debug mode, or when the broadcast carries no message, sync
                    // completion is reported without a toast.
                    if (!(AppUtils.isDebugMode()) || TextUtils.isEmpty(message)) {
                        AppUtils.onSyncFinished(context);
                        return;
                    }

                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    AppUtils.onSyncFinished(context);
                }
            } catch(Exception e){

                }
            }
    }
}
