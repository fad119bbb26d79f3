/*
 * Builds the screen for one work inside onCreate. It builds a location client and handles any sync
 * or upload still running, either behind a blocking dialog or by stopping it at once. It then
 * finds the work from intent extras or saved state, creating a draft when there is none, and loads
 * its spec, labels, sections, invitations, check-in state and stored completion flags. Last, it
 * wires the tools drawer and the action-history sort and filter controls. The static
 * selectedActionIds set and the "workActionName" and "actionsHistoriesSortOrder" settings are
 * reset here, then rewritten by the sort switch and the filter sheet before showActionHistory is
 * called to redraw the history.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;
import app.adapters.ActionSelectionAdapter;
import app.adapters.ToolsDrawerAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionConditionDao;
import in.dorsanex.effortplus.dao.WorkActionFormMappingDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionRuleDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecEndConditionsDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao;
import in.dorsanex.effortplus.dao.WorkAttachmentDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Screen that shows a single work: its details, status rows, invitations, check-in switch,
// the tools drawer and the action filter sheet.
public class WorkActivity extends BaseActivity implements WorkSyncListener, ResultCallback, WorkSyncCallback,
        CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {
    /**
     * Public and static, so it holds the client built by the most recently created instance; every
     * onCreate replaces it.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * These five labels are static and get fixed English text in onCreate, so all instances share
     * the same values.
     */
    private static String completedStatusLabel;
    private static String inProgressStatusLabel;
    private static String yetToStartStatusLabel;
    private static String overdueStatusLabel;
    private static String rejectedStatusLabel;
    /**
     * Static selection for the action filter sheet; onCreate clears it, and the sheet's OK button
     * turns its contents into the "workActionName" setting.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    private Double previousLatitude;
    private FieldsDao fieldsDao;
    private WorkActionAssignmentDao workActionAssignmentDao;
    private CheckInLocationDao checkInLocationDao;
    private Double previousLongitude;
    private LinearLayout rejectedLayout;
    private WorkActionConditionDao workActionConditionDao;
    private ProgressDialog syncWaitDialog;
    private TextView rejectedStatusText;
    private WorkSpecPermissionDao workSpecPermissionDao;
    private String workSpecName;
    private LinearLayout bottomActionsLayout;
    private LinearLayout completedActionsHeader;
    /**
     * Taken from the spec's action-flow flag; when false, the screen switches to the checklist
     * layout and hides the sort controls.
     */
    private boolean actionPopupEnabled;
    private LinearLayout attachmentsHeader;
    private LinearLayout workDetailsHeader;
    /**
     * Set only when one of the two entity field lookups in onCreate finds a field.
     */
    private boolean linkedFieldFound;
    private boolean requestingLocationUpdates;
    private LinearLayout subTasksHeader;
    private SwitchCompat checkInSwitch;
    LocationRequest locationRequest;
    private LinearLayout invitationsHeader;
    private TextView checkInLabel;
    private String sourceActivityName;
    private LinearLayout quickLinksHeader;
    private boolean checkInFeatureEnabled;
    private ProgressDialog progressDialog;
    /**
     * Set only when the whole work is a pending invitation, not for action-level invitations.
     */
    private boolean invitationPending;
    private WorkSpec workSpec;
    /**
     * Filled only when saved state is restored; a fresh start leaves it null.
     */
    private Work originalWork;
    WorkSyncListener activityCallback;
    private LinearLayout completedActionsContainer;
    private LinearLayout checkInTimeRow;
    WorkSyncCallback callback;
    private LinearLayout checkInLocationRow;
    private ToolsDrawerAdapter toolsAdapter;
    /**
     * Either restored from saved state or loaded from worksDao; it stays null when no stored work
     * has localWorkId, so later code checks it for null.
     */
    private Work currentWork;
    private LinearLayout invitationsLayout;
    private LinearLayout checkOutTimeRow;
    private LinearLayout checklistAttachmentLayout;
    private WorkDetailsFragment detailsFragment;
    private LinearLayout quickLinksLayout;
    private LinearLayout checkOutLocationRow;
    private WorkHistoryFragment historyFragment;
    private LinearLayout attachmentsContainer;
    private TextView checkInTimeText;
    private ImageView sortByActionButton;
    private WorkAttachmentsFragment attachmentsFragment;
    private LinearLayout workDetailsContainer;
    private TextView checkInLocationText;
    private SwitchCompat sortByNameSwitch;
    private SettingsStore preferences;
    private LinearLayout subTasksContainer;
    private TextView checkOutTimeText;
    private FormSpecDao formSpecDao;
    private LinearLayout invitationsContainer;
    private TextView checkOutLocationText;
    private FormRepository formRepository;
    private LinearLayout quickLinksContainer;
    private SimpleDateFormat dateFormat;
    private WorkSpecRepository workSpecRepository;
    private View invitationDivider;
    DrawerLayout drawerLayout;
    private WorkActionSpecDao workActionSpecDao;
    private View quickLinksDivider;
    private ActionBarDrawerToggle drawerToggle;
    private WorkStatusHistoryDao workStatusHistoryDao;
    private ImageView completedActionsArrow;
    private ProgressBar toolsLoadingBar;
    private LocationsDao locationsDao;
    private ImageView attachmentsArrow;
    private RecyclerView toolsRecyclerView;
    private WorkStatusStore workStatusStore;
    private ImageView workDetailsArrow;
    private ProgressBar toolSyncProgressBar;
    private WorkReassignmentDao workReassignmentDao;
    private ImageView syncImageView;
    private WorkNextActionStore workNextActionStore;
    private TextView pendingSyncText;
    private LinearLayout createdByLayout;
    private WorkNextWorkSpecDao workNextWorkSpecDao;
    private TextView pendingFieldText;
    private LinearLayout modifiedByLayout;
    private WorkAttachmentDao workAttachmentDao;
    private EmployeeDao employeeDao;
    private TextView createdByView;
    private WorkAttachmentFormMappingDao workAttachmentFormMappingDao;
    private TextView employeeText;
    private TextView modifiedByView;
    private WorksDao worksDao;
    private TextView fromTimeText;
    RecyclerView parentRecyclerView;
    private FieldSpecDao fieldSpecDao;
    private TextView acceptedOrRejectedText;
    private WorkActionRuleDao workActionRuleDao;
    private SubTaskDao subTaskDao;
    private ImageView indicatorView;
    private WorkSpecToolConfigStore toolConfigStore;
    private FormAutoFillSpecDao formAutoFillSpecDao;
    /**
     * Comes from the work spec; it stays false when workSpecId is 0 or the spec is missing, which
     * hides the check-in switch.
     */
    private boolean workCheckInEnabled;
    private WorkActionInvitationDao invitationDao;
    private ProgressBar progressSpinner;
    private DatabaseWrapper database;
    private HideSubTaskDao hideSubTaskDao;
    private TextView attachmentsTitle;
    private FormSpecDao formSpecLookup;
    private WorkEditFragment editFragment;
    private boolean globalSearchEnabled;
    private String workLabel;
    private RelativeLayout workLayout;
    private boolean fromDraftItems;
    private String formLabel;
    private CollapsingToolbarLayout collapsingToolbar;
    private Button addSubTaskButton;
    private SimpleDateFormat shortDateFormat;
    private LinearLayout workActionLayout;
    private WorkSpecFieldLabelsDao fieldLabelsDao;
    private LinearLayout invitationActionLayout;
    private ImageView subTasksArrow;
    /**
     * Info labels; when present, one row per label is added and the fixed status layout is not
     * used.
     */
    private ArrayList<WorkSpecFieldLabel> infoLabels;
    private Button acceptButton;
    private ArrayList<WorkSpecFieldLabel> actionLabels;
    private Button rejectButton;
    private LinearLayout statusLayout;
    private ArrayList<WorkSpecFieldLabel> statusLabels;
    private WorkActivity hostActivity;
    private String statusMessage;
    private long remoteWorkId;
    private WorkActionFormMappingDao workActionFormMappingDao;
    private WorkSharingMappingDao workSharingMappingDao;
    private SimpleDateFormat timeFormat;
    private WorkActionVisibilityDao workActionVisibilityDao;
    private boolean editMode;
    LinearLayout statusInfoLayout;
    private FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao;
    private Double latitude;
    TextView currentStatusText;
    private boolean startActionRequired;
    private TextView rejectedFormView;
    private Double longitude;
    TextView completeTimeText;
    boolean detailsLoaded;
    private CheckoutConfigurationDao checkoutConfigurationDao;
    /**
     * A value of 0 means no stored work yet; onCreate then creates a draft unless the intent is a
     * search by remote work id.
     */
    private long localWorkId;
    private long workSpecId;
    private long parentWorkSpecId;
    private long parentWorkLocalId;
    private long parentWorkRemoteId;
    private long subTaskRemoteId;
    private long assignedToId;
    private String linkedFieldValue;
    private long linkedFieldId;
    /**
     * Set only on the fallback field lookup, from the remote id stored for the local work.
     */
    private Long linkedRemoteWorkId;

    /**
     * Sets up the whole screen in a set order. The theme and layout come first, then the sync
     * handling and DAO setup, then the ids that every later lookup depends on, then the draft,
     * labels, sections and details task, and last the per-work state: invitations, check-in,
     * linked field, creator and modifier, and the completion repair. Finally it wires the drawer
     * and the sort and filter controls.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // The theme style is set before super.onCreate and setContentView so that the views are
        // inflated with it.
        setThemeStyle(5);
        super.onCreate(bundle);
        setContentView(R.layout.activity_work);
        // The client registers this activity for connection callbacks and failures; this method
        // never calls connect on it.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        RelativeLayout banner = findViewById(R.id.banner);
        ImageView bannerImage = findViewById(R.id.banner_image);
        applyThemeBackgroundImage(banner, bannerImage);

        // Clears the application-wide current activity reference before the sync check below.
        EffortApplication.setCurrentActivity(null);
        SyncService.syncEnabled = false;
        hostActivity = this;
        preferences = SettingsStore.getInstance(getApplicationContext());

        // Work is needed only when a sync is running or a background upload is still active;
        // otherwise nothing here touches the services.
        if (AppUtils.isSyncInProgress(hostActivity) || BackgroundFileTransferService.uploadProgressActive) {

            // The setting picks between the two paths. When it is true, the user sees a blocking
            // dialog and chooses to stop the sync. When it is false (the default), everything is
            // stopped at once without asking.
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                // On a newly created instance this field is always null, so a new dialog is built
                // each time.
                if (syncWaitDialog == null) {
                    syncWaitDialog = new ProgressDialog(hostActivity);
                }

                syncWaitDialog.setMessage("Sync in progress, please wait...");
                // Not cancelable, so the back key and outside touches can't close it; only the
                // negative button dismisses it.
                syncWaitDialog.setCancelable(false);

                // Stops the same services as the no-dialog branch: it turns off the SMS, track and
                // file flags, cancels every WorkManager job tagged with SyncService.TAG, and
                // blanks syncStartedAtMillis.
                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackgroundSmsSendService.enabled = false;
                        SendTracksService.sendEnabled = false;
                        BackgroundFileTransferService.serviceActive = false;
                        BackgroundFileTransferService.uploadProgressActive = false;
                        BackgroundFileEditService.enabled = false;
                        WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);
                        preferences.setSetting("syncStartedAtMillis", "");
                        dialog.dismiss();
                    }
                });
                syncWaitDialog.show();
            } else {
                // Same shutdown as the dialog button, run straight away; the two blocks must stay
                // in step so both paths leave the same state.
                BackgroundSmsSendService.enabled = false;
                SendTracksService.sendEnabled = false;

                BackgroundFileTransferService.serviceActive = false;
                BackgroundFileTransferService.uploadProgressActive = false;
                BackgroundFileEditService.enabled = false;
                WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);
                preferences.setSetting("syncStartedAtMillis", "");
            }

        }

        // These resets run on every creation, so a sort order or action filter chosen on an
        // earlier visit doesn't carry over; the sort switch below then reads false and starts
        // unchecked.
        preferences.setSetting("actionsHistoriesSortOrder", "false");
        preferences.setSetting("workActionName", "");
        selectedActionIds.clear();
        // One sheet is created per screen and reused by every filter click; its content view is
        // replaced on each open.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(hostActivity, R.style.BottomSheetDialogTheme);

        // Both callback fields point at this activity, so listeners handed either field report
        // back here.
        activityCallback = this;
        callback = this;
        completedStatusLabel = "Completed";
        inProgressStatusLabel = "In Progress";
        yetToStartStatusLabel = "Yet to Start";
        overdueStatusLabel = "Overdue";
        rejectedStatusLabel = "Rejected";
        // The time, short date and date formats come from AppUtils with the application context.
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        shortDateFormat = AppUtils.getShortDateFormat(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        workSpecRepository = WorkSpecRepository.getInstance(getApplicationContext());
        workActionSpecDao = WorkActionSpecDao.getInstance(getApplicationContext());
        workStatusHistoryDao = WorkStatusHistoryDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        workNextActionStore = WorkNextActionStore.getInstance(getApplicationContext());
        workNextWorkSpecDao = WorkNextWorkSpecDao.getInstance(getApplicationContext());
        workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
        workReassignmentDao = WorkReassignmentDao.getInstance(getApplicationContext());
        workAttachmentDao = WorkAttachmentDao.getInstance(getApplicationContext());
        subTaskDao = SubTaskDao.getInstance(getApplicationContext());
        fieldLabelsDao = WorkSpecFieldLabelsDao.getInstance(getApplicationContext());
        workAttachmentFormMappingDao = WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
        fieldsDao = FieldsDao.getInstance(getApplicationContext());
        employeeDao = EmployeeDao.getInstance(getApplicationContext());
        fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        checkoutConfigurationDao = CheckoutConfigurationDao.getInstance(getApplicationContext());
        checkInLocationDao = CheckInLocationDao.getInstance(getApplicationContext());
        toolConfigStore = WorkSpecToolConfigStore.getInstance(getApplicationContext());
        formAutoFillSpecDao = FormAutoFillSpecDao.getInstance(getApplicationContext());
        WorkActionSpecEndConditionsDao.getInstance(getApplicationContext());
        workSharingMappingDao = WorkSharingMappingDao.getInstance(getApplicationContext());
        formToWorkAutoFillMappingDao = FormToWorkAutoFillMappingDao.getInstance(getApplicationContext());
        workActionVisibilityDao = WorkActionVisibilityDao.getInstance(getApplicationContext());
        workActionAssignmentDao = WorkActionAssignmentDao.getInstance(getApplicationContext());
        workActionConditionDao = WorkActionConditionDao.getInstance(getApplicationContext());
        workSpecPermissionDao = WorkSpecPermissionDao.getInstance(getApplicationContext());
        invitationDao = WorkActionInvitationDao.getInstance(getApplicationContext());
        hideSubTaskDao = HideSubTaskDao.getInstance(getApplicationContext());
        QuickLinkDao.getInstance(getApplicationContext());
        formSpecLookup = FormSpecDao.getInstance(getApplicationContext());
        workActionFormMappingDao = WorkActionFormMappingDao.getInstance(getApplicationContext());

        TextView detailHeader = findViewById(R.id.workDetailheader);
        applyThemeTextColor(detailHeader);
        preferences.getHtmlString("label_work_singular", "Work");

        TextView actionHeader = findViewById(R.id.actionHeader);
        applyThemeTextColor(actionHeader);
        setCustomTheme((TextView) findViewById(R.id.headingWorkAttachmentsForms));
        pendingSyncText = findViewById(R.id.pendingWorkSync);
        pendingFieldText = findViewById(R.id.pendingWorkField);
        // Read from the "enforceWorkCheckIn" setting with false as the default.
        checkInFeatureEnabled = preferences.getBoolean("enforceWorkCheckIn", false);

        workLabel = preferences.getHtmlString("label_work_singular", "Work");
        preferences.getHtmlString("label_work_plural", "Works");
        formLabel = preferences.getHtmlString("label_form_singular", "Form");
        statusInfoLayout = findViewById(R.id.statusInfoLayout);
        rejectedLayout = findViewById(R.id.rejectedLayout);
        rejectedStatusText = findViewById(R.id.rejectedStatusView);
        addSubTaskButton = findViewById(R.id.addsubtask);
        setButtonTextColor(addSubTaskButton);
        workActionLayout = findViewById(R.id.workActionLayout);
        invitationActionLayout = findViewById(R.id.invitationActionLayout);
        acceptButton = findViewById(R.id.acceptInvitation);
        rejectButton = findViewById(R.id.rejectInvitation);
        setButtonTextColor(acceptButton);
        setButtonTextColor(rejectButton);
        invitationActionLayout.setVisibility(View.GONE);
        checkInTimeRow = findViewById(R.id.curCheckinTimeLayout);
        checkInLocationRow = findViewById(R.id.curCheckinLocationLayout);
        checkOutTimeRow = findViewById(R.id.curCheckouttimeLayout);
        checkOutLocationRow = findViewById(R.id.curCheckoutLocationLayout);
        checkInTimeText = findViewById(R.id.curCheckintimeTextView);
        checkInLocationText = findViewById(R.id.curCheckinLocationTextView);
        checkOutTimeText = findViewById(R.id.curCheckouttimeTextView);
        checkOutLocationText = findViewById(R.id.curCheckoutLocationTextView);
        checkInSwitch = findViewById(R.id.workCheckInCheckOut);
        checkInLabel = findViewById(R.id.workCheckInText);
        invitationsLayout = findViewById(R.id.workActionInvitationsLayout);
        quickLinksLayout = findViewById(R.id.quickLinksLayout);
        quickLinksDivider = findViewById(R.id.quickLinksViewId);
        bottomActionsLayout = findViewById(R.id.work_bottom_actions_layout);
        drawerLayout = findViewById(R.id.drawerLayout);
        toolsRecyclerView = findViewById(R.id.toolsRecyclerView);
        toolsLoadingBar = findViewById(R.id.toolsLoadingProgressBar);
        toolSyncProgressBar = findViewById(R.id.tool_sync_progress_spinner);
        syncImageView = findViewById(R.id.sync_image_view);
        // Tapping the sync icon only calls setLoading(true) and logs an event; the rest of the
        // handling sits in setLoading.
        syncImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                AppUtils.logEvent(getApplicationContext(), "WorkActSyncIV");
            }
        });
        dateFormat = AppUtils.getDateFormat(getApplicationContext());

        // A null bundle means a fresh start, so ids come from intent extras with 0 or false as
        // defaults. Otherwise they come from saved state, which uses different key names (for
        // example "localWorkId" rather than "_id").
        if (bundle == null) {
            localWorkId = getIntent().getLongExtra("_id", 0L);
            remoteWorkId = getIntent().getLongExtra("remote_id", 0L);
            workSpecId = getIntent().getLongExtra("workSpecId", 0L);
            editMode = getIntent().getBooleanExtra("editMode", false);
            startActionRequired = getIntent().getBooleanExtra("start_action_required", false);
            parentWorkRemoteId = getIntent().getLongExtra("parentWorkRemoteId", 0L);
            subTaskRemoteId = getIntent().getLongExtra("subTaskRemoteId", 0L);
            parentWorkSpecId = getIntent().getLongExtra("parentWorkSpecId", 0L);
            parentWorkLocalId = getIntent().getLongExtra("parentWorkLocalId", 0L);

            assignedToId = getIntent().getLongExtra("assignedToId", 0L);
        } else {
            localWorkId = bundle.getLong("localWorkId");
            workSpecId = bundle.getLong("workSpecId");
            remoteWorkId = bundle.getLong("remoteWorkId", 0L);
            editMode = bundle.getBoolean("editMode");
            // Restoring both work objects means the later database load is skipped, so the
            // restored currentWork is the one shown.
            originalWork = (Work) bundle.getSerializable("originalWork");
            currentWork = (Work) bundle.getSerializable("currentWork");
            parentWorkSpecId = bundle.getLong("parentWorkSpecId");
            parentWorkRemoteId = bundle.getLong("parentWorkRemoteId");
            assignedToId = bundle.getLong("assignedToId");
            subTaskRemoteId = bundle.getLong("subTaskRemoteId");
            parentWorkLocalId = getIntent().getLongExtra("parentWorkLocalId", 0L);
        }

        sortByNameSwitch = findViewById(R.id.toggle);
        // Read only after workSpecId has been resolved above, because it is keyed by that id.
        actionPopupEnabled = workSpecRepository.isActionFlowEnabled(workSpecId);
        workActionRuleDao = WorkActionRuleDao.getInstance(getApplicationContext());
        parentRecyclerView = findViewById(R.id.parentRecyclerView);
        rejectedFormView = findViewById(R.id.rejectedFormViewTv);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // The expanded title is transparent, so the placeholder title shows only once the toolbar
        // collapses.
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
        collapsingToolbar.setTitle("Title");
        fromTimeText = findViewById(R.id.fromTimeTextView);
        acceptedOrRejectedText = findViewById(R.id.acceptedOrRejectedTv);
        acceptedOrRejectedText.setVisibility(View.GONE);
        indicatorView = findViewById(R.id.indicatorView);
        completeTimeText = findViewById(R.id.completeTimeTextView);
        employeeText = findViewById(R.id.empTextView);
        workLayout = findViewById(R.id.workResId);
        checklistAttachmentLayout = findViewById(R.id.add_Attachment_Layout_Checklist);
        detailsLoaded = false;
        globalSearchEnabled = getIntent().getBooleanExtra("globalSearchEnabled", false);
        fromDraftItems = getIntent().getBooleanExtra("isFromDraftItems", false);
        // With a spec id of 0 no lookup is done and workSpecName, workCheckInEnabled and workSpec
        // keep their defaults.
        long specId = workSpecId;
        if (specId != 0L) {
            WorkSpec spec = workSpecRepository.getWorkSpec(specId);
            if (spec != null) {
                workSpecName = spec.getName();
                workCheckInEnabled = spec.isCheckInEnabled();
                workSpec = spec;
            }
        }

        // No local work yet: create a new draft work for this spec and open it in edit mode.
        if (localWorkId == 0L && !"action_search_by_remote_work_id".equalsIgnoreCase(getIntent().getAction())) {
            Work newWork = new Work();
            Boolean yes = Boolean.TRUE;
            newWork.setDirty(yes);
            newWork.setWorkSpecId(workSpecId);
            newWork.setLocalWork(yes);
            newWork.setDeleted(Boolean.FALSE);
            newWork.setEditable(yes);
            newWork.setEmployeeId(preferences.getLong("employeeId"));
            newWork.setName(workSpecRepository.getDefaultWorkName(workSpecId));
            // localWorkId is read back from the work after saving, so the save has to assign the
            // local id; edit mode is then forced on for the new draft.
            worksDao.saveWork(newWork, null, false);
            localWorkId = newWork.getLocalId();
            editMode = true;
        }

        // Action labels are fetched before loadActionLabels uses them. Status labels are fetched
        // in sorted order before loadStatusLabels.
        actionLabels = fieldLabelsDao.getFieldLabels(workSpecId, "2");
        // Loads from the database only when saved state did not already supply the work.
        if (currentWork == null) {
            currentWork = worksDao.getWork(localWorkId);
        }
        loadActionLabels();
        statusLabels = fieldLabelsDao.getSortedFieldLabels(workSpecId, "3");
        loadStatusLabels();
        // Assigns infoLabels and branches on it. When labels exist, any status layout already set
        // is hidden and dropped, and rows are added. Otherwise the fixed status layout is shown
        // and its views are found, so createdByLayout and modifiedByLayout stay null in the label
        // path.
        if ((infoLabels = fieldLabelsDao.getFieldLabels(workSpecId, "1")) != null) {
            LinearLayout layout = statusLayout;
            if (layout != null) {
                layout.setVisibility(View.GONE);
                statusLayout = null;
            }
            for (WorkSpecFieldLabel label : infoLabels) {
                addInfoRow(label);
            }
        } else {
            statusLayout = findViewById(R.id.statusLayout);
            statusLayout.setVisibility(View.VISIBLE);
            currentStatusText = statusLayout.findViewById(R.id.curStatusTextView);
            createdByLayout = statusLayout.findViewById(R.id.createByLayout);
            modifiedByLayout = statusLayout.findViewById(R.id.modifiedByLayout);
            createdByView = statusLayout.findViewById(R.id.createdByTextView);
            modifiedByView = statusLayout.findViewById(R.id.modifiedByTextView);
        }
        // The header reads the stored work name followed by " details".
        detailHeader.setText(worksDao.getWorkName(Long.valueOf(localWorkId)) + " details");
        // The four fragments are declared in the layout and are found by id, not added here.
        detailsFragment = (WorkDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.workDetailsFragment);
        editFragment = (WorkEditFragment) getSupportFragmentManager().findFragmentById(R.id.workEditFragment);
        historyFragment = (WorkHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.workHistoryFragment);
        attachmentsFragment = (WorkAttachmentsFragment) getSupportFragmentManager().findFragmentById(R.id.workAttachmentsFragment);
        completedActionsHeader = findViewById(R.id.headerCompletedActions);
        sortByActionButton = findViewById(R.id.sortByActionName);
        completedActionsContainer = findViewById(R.id.expandCompletedActions);
        completedActionsArrow = completedActionsHeader.findViewById(R.id.collapseExpandCompletedAcivitiesImg);
        attachmentsHeader = findViewById(R.id.headerAttachMent);
        attachmentsContainer = findViewById(R.id.expandAttachments);
        attachmentsArrow = attachmentsHeader.findViewById(R.id.collapseExpandAttachmentImg);
        subTasksHeader = findViewById(R.id.headerSubTasks);
        subTasksContainer = findViewById(R.id.expandSubTasks);
        invitationsContainer = findViewById(R.id.expandWorkActionInvitations);
        invitationsHeader = findViewById(R.id.headerWorkActionInvitations);
        quickLinksHeader = findViewById(R.id.headerQuickLinks);
        quickLinksContainer = findViewById(R.id.expandQuickLinks);
        invitationDivider = findViewById(R.id.actionInvitationViewId);
        subTasksArrow = subTasksHeader.findViewById(R.id.collapseExpandWorkSubTasksImg);
        workDetailsHeader = findViewById(R.id.headerWorkDetails);
        workDetailsContainer = findViewById(R.id.expandWorkDetails);
        workDetailsArrow = workDetailsHeader.findViewById(R.id.collapseExpandWorkdetailsImg);
        attachmentsTitle = findViewById(R.id.attachemntsTV);
        applyThemeTextColor(attachmentsTitle);
        // Attachments and sub-tasks are loaded, and the view or edit mode is applied, before the
        // background details task starts.
        loadAttachments();
        loadSubTasks();
        refreshViewMode();
        // The spinner is shown before WorkDetailsTask starts, which receives the saved bundle and
        // the local id as a string.
        progressSpinner.setVisibility(View.VISIBLE);
        new WorkDetailsTask(bundle).execute(new String[]{"" + localWorkId});
        // A second load attempt in case the first one, or the draft path, still left the work
        // null.
        if (currentWork == null) {
            currentWork = worksDao.getWork(localWorkId);
        }

        // Two lists are fetched: invitations by local id, and action invitations for the work
        // object. The accept message counts the second list and the reject message counts the
        // first.
        List<WorkActionInvitation> invitations = invitationDao.getInvitations(localWorkId);
        final List actionInvitations = invitationDao.getActionInvitations(currentWork);
        Work work = currentWork;
        // true when the whole work is an invitation, false when only actions are offered
        boolean workInvitation;
        // A work whose invitation type is 1 and which is still pending counts as a whole-work
        // invitation and shows the bottom actions.
        if (work != null && work.getInvitationType() != null && currentWork.getInvitationType().intValue() == 1
                && currentWork.getInvitationPending() != null && currentWork.getInvitationPending()) {
            invitationPending = true;
            bottomActionsLayout.setVisibility(View.VISIBLE);
            workInvitation = true;
        } else if (actionInvitations != null && actionInvitations.size() > 0) {
            // When only actions are offered, the button text changes to "Accept action" and
            // "Reject action".
            acceptButton.setText("Accept action");
            rejectButton.setText("Reject action");
            bottomActionsLayout.setVisibility(View.VISIBLE);
            workInvitation = false;
        } else {
            // With neither kind of invitation, the flag defaults to true and the bottom layout's
            // visibility is not changed here.
            workInvitation = true;
        }
        String pluralSuffix = " Invitations?";
        // Example: with two action invitations and no work invitation, the text ends "the
        // following action Invitations?"; with one, it ends "Invitation?".
        final String acceptMessage = workInvitation ? "Are you sure you want to accept this Invitation?"
                : "Are you sure you want to accept the following action"
                + (actionInvitations != null && actionInvitations.size() > 1 ? " Invitations?" : " Invitation?");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the dialog opens, the handler checks that the work still exists locally;
                // if it was removed, for example by someone else's answer being synced, only a
                // toast is shown.
                if (worksDao.getWork(currentWork.getId()) != null) {
                    showInvitationActionDialog(actionInvitations, acceptMessage, true);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                }
            }
        });

        work = currentWork;
        WorkStatus status;
        if (work != null) {
            status = workStatusStore.getStatus(work.getId());
        } else {
            status = null;
        }
        // Java precedence groups this as (status says check-in is disabled) OR (spec lacks
        // check-in). Either one hides the switch; otherwise a completed work still hides it.
        if (status != null && status.getCheckInDisabled() != null && status.getCheckInDisabled() || !workCheckInEnabled) {
            checkInSwitch.setVisibility(View.GONE);
            checkInLabel.setVisibility(View.GONE);
        } else {
            work = currentWork;
            if (work != null && work.getCompleted() != null && currentWork.getCompleted()) {
                checkInSwitch.setVisibility(View.GONE);
                checkInLabel.setVisibility(View.GONE);
            }
        }
        final String rejectMessage = workInvitation ? "Are you sure you want to reject this Invitation?"
                : "Are you sure you want to reject the following action"
                + (invitations == null || invitations.size() <= 1 ? " Invitation?" : pluralSuffix);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (worksDao.getWork(currentWork.getId()) != null) {
                    showInvitationActionDialog(actionInvitations, rejectMessage, false);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The listener is removed around each setChecked call so the programmatic change doesn't
        // reach onCheckedChanged as a user check-in or check-out.
        checkInSwitch.setOnCheckedChangeListener(null);
        checkInSwitch.setChecked(false);
        checkInLabel.setText(R.string.check_in);
        checkInSwitch.setOnCheckedChangeListener(this);
        // The switch starts checked, with the check-out label, only when this work is the stored
        // "checkInWork" and has a nonzero local id.
        if (AppUtils.isCheckedInWork(localWorkId, preferences.getLong("checkInWork")) && localWorkId != 0L) {
            checkInSwitch.setOnCheckedChangeListener(null);
            checkInSwitch.setChecked(true);
            checkInLabel.setText(R.string.check_out);
            checkInSwitch.setOnCheckedChangeListener(this);
        } else {
            checkInSwitch.setOnCheckedChangeListener(null);
            checkInSwitch.setChecked(false);
            checkInLabel.setText(R.string.check_in);
            checkInSwitch.setOnCheckedChangeListener(this);
        }

        // Only stored works with an entity are searched. The first field key wins; the second is
        // tried only if the first is absent, and only the second path also records the remote work
        // id.
        if (localWorkId != 0L) {
            work = currentWork;
            if (work != null) {
                Long entityId = work.getEntityId();
                if (entityId != null) {
                    FieldValue field = fieldsDao.getField(entityId, "d1c884ab-e89e-4e9c-9b88-dbc4551db869");
                    if (field != null) {
                        linkedFieldValue = field.getValue();
                        linkedFieldId = field.getId();
                        linkedFieldFound = true;
                    } else {
                        FieldValue fallbackField = fieldsDao.getField(entityId, "bdb3b831-3cad-4cb6-a661-df748cd5b320");
                        if (fallbackField != null) {
                            linkedRemoteWorkId = worksDao.getRemoteWorkId(localWorkId);
                            linkedFieldValue = fallbackField.getValue();
                            linkedFieldId = fallbackField.getId();
                            linkedFieldFound = true;
                        }
                    }
                }
            }
        }

        work = currentWork;
        Long createdBy;
        if (work == null) {
            createdBy = null;
        } else {
            createdBy = work.getCreatedBy();
        }
        // The creator row is shown only when the work has a creator and the fixed status layout is
        // in use; in the info-label path the layout is null and nothing is shown.
        if (createdBy != null) {
            String createdByName = employeeDao.getEmployeeName(createdBy);
            LinearLayout layout = createdByLayout;
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                createdByView.setText(createdByName);
            }
        } else {
            LinearLayout layout = createdByLayout;
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }

        work = currentWork;
        Long modifiedBy;
        if (work == null) {
            modifiedBy = null;
        } else {
            modifiedBy = work.getModifiedBy();
        }
        // Same rule as the creator row, using the modifier id.
        if (modifiedBy != null) {
            String modifiedByName = employeeDao.getEmployeeName(modifiedBy);
            LinearLayout layout = modifiedByLayout;
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                modifiedByView.setText(modifiedByName);
            }
        } else {
            LinearLayout layout = modifiedByLayout;
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }

        // The unsynced-status message is added only when the pending text isn't already visible,
        // so an earlier message is never overwritten.
        if (pendingSyncText.getVisibility() == View.GONE && status != null && status.isStatusUnsynced()) {
            pendingSyncText.setVisibility(View.VISIBLE);
            pendingSyncText.setText(" Work cannot be synced as status is not yet synced");
        }

        // Bring the stored flags back in line with what the work itself says.
        work = currentWork;
        // The stored flags are compared with the values the work computes. Example: stored
        // completion false and computed true give "false" and "true", which differ, so
        // updateCompletion rewrites the stored value; closure is checked the same way.
        if (work != null) {
            boolean storedCompletion = worksDao.isMarkedCompleted(work.getId());
            boolean computedCompletion = currentWork.evaluateCompletion(null, currentWork);
            if (!TextUtils.equals("" + storedCompletion, "" + computedCompletion)) {
                worksDao.updateCompletion(workSpecRepository, workSpecId, currentWork);
            }
            boolean storedClosure = worksDao.isMarkedClosed(currentWork.getId());
            boolean computedClosure = currentWork.evaluateClosure(null, currentWork);
            if (!TextUtils.equals("" + storedClosure, "" + computedClosure)) {
                worksDao.updateClosure(workSpecRepository, workSpecId, currentWork);
            }
        }

        // Mark the current action completed when its form is already submitted.
        work = currentWork;
        // Auto-completion runs only for an unlocked work whose status has an action and is not yet
        // completed.
        if (work != null && !work.isStatusLocked() && status != null && !status.isCompleted() && status.getActionId() != null) {
            // The action counts as done when the spec marks it auto-complete or AppUtils reports
            // its form action as completed.
            boolean autoComplete = workActionSpecDao.isAutoCompleteAction(workSpecId, status.getActionId().longValue())
                    || AppUtils.isActionCompleted(getApplicationContext(), status.getActionId(), status.getFormId());
            Form form = formRepository.getForm(status.getFormId());
            // It also needs a submitted, non-draft form. The status is then marked completed,
            // dirty and unsynced with the form's remote id and the current time, and saved so it
            // will be sent on the next sync.
            if (form != null && !form.isDraft() && autoComplete) {
                Boolean yes = Boolean.TRUE;
                status.setCompleted(yes);
                status.setFormRemoteId(form.getRemoteId());
                status.setDirty(yes);
                status.setSynced(Boolean.FALSE);
                status.setModifiedTime(new Date());
                workStatusStore.saveStatus(status, null);
            }
        }

        // Defaults to an empty string when the caller passed no parent activity name.
        sourceActivityName = getIntent().getStringExtra("myParentActivity") == null ? "" : getIntent().getStringExtra("myParentActivity");
        sortByNameSwitch.setVisibility(View.VISIBLE);
        sortByActionButton.setVisibility(View.VISIBLE);
        // With action flow on, the bottom actions are shown. Otherwise the sort controls are
        // hidden, the checklist attachment area is shown, and the details and attachments sections
        // start collapsed with the expand arrow.
        if (actionPopupEnabled) {
            bottomActionsLayout.setVisibility(View.VISIBLE);
        } else {
            sortByNameSwitch.setVisibility(View.GONE);
            sortByActionButton.setVisibility(View.GONE);
            checklistAttachmentLayout.setVisibility(View.VISIBLE);
            actionHeader.setText("Checklist Flow");
            workDetailsContainer.setVisibility(View.GONE);
            workDetailsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
            attachmentsContainer.setVisibility(View.GONE);
            attachmentsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }
        work = currentWork;
        // Read-only works never show the check-in switch, whatever was decided above.
        if (work != null && work.isReadOnly()) {
            checkInSwitch.setVisibility(View.GONE);
            checkInLabel.setVisibility(View.GONE);
        }

        // The tools drawer opens only outside edit mode and when a form is available; otherwise it
        // stays locked closed.
        if (!editMode && isFormAvailable()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            try {
                Toolbar toolbar = findViewById(R.id.toolbar1);
                if (toolbar != null) {
                    toolbar.setNavigationIcon(null);
                    setSupportActionBar(toolbar);
                }
                // Opening the drawer builds its list through setupWorkList, and closing it resets
                // the tools adapter.
                ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        toolbar, R.string.open_drawer, R.string.close_drawer) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        setupWorkList();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        toolsAdapter.reset();
                    }
                };
                drawerLayout.setDrawerListener(toggle);
                drawerToggle.syncState();
                drawerToggle.setHomeAsUpIndicator(R.drawable.back_arrow);
                // The drawer indicator is turned off in favour of a back arrow, so the toolbar
                // navigation goes back instead of opening the drawer.
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } catch (Exception e) {
                // the screen stays usable without the drawer toggle
            }
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The setting was reset to "false" earlier in this method, so the switch always starts
        // unchecked here.
        boolean sortOrder = preferences.getBoolean("actionsHistoriesSortOrder", false);
        sortByNameSwitch.setChecked(sortOrder);
        sortByNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sortByNameSwitch.setChecked(isChecked);
                // Stores "true" or "false" and then rebuilds the action history from the database.
                preferences.setSetting("actionsHistoriesSortOrder", String.valueOf(isChecked));
                WorkActivity activity = WorkActivity.this;
                activity.showActionHistory(DatabaseHelper.getInstance(activity.getApplicationContext()).getDatabase());
            }
        });

        // Bottom sheet that filters the action history by the selected actions.
        sortByActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open sheet is closed first because its content is replaced below.
                Dialog dialog = bottomSheetDialog;
                if (dialog != null && dialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                }
                // A fresh layout and adapter are built on every click, listing the action ids of
                // the current work spec.
                View sheetView = ((LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_of_actions_bottom_sheet, null);
                bottomSheetDialog.setContentView(sheetView);
                RecyclerView actionsList = sheetView.findViewById(R.id.recyclerViewForMultiSelectionInputHelper);
                Button okButton = sheetView.findViewById(R.id.okButton);
                ArrayList<Long> actionIds = workActionSpecDao.getActionIds(workSpecId);
                ActionSelectionAdapter adapter = new ActionSelectionAdapter(hostActivity, actionIds);
                actionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                actionsList.setAdapter(adapter);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog sheet = bottomSheetDialog;
                        if (sheet != null && sheet.isShowing()) {
                            bottomSheetDialog.dismiss();
                        }
                        // The selected ids are copied into a HashSet and joined with commas; for
                        // example, a selection of 3 and 7 is stored as "3,7", in HashSet order. An
                        // empty selection stores an empty string, and the history is redrawn
                        // either way.
                        if (selectedActionIds.size() > 0) {
                            HashSet<Long> set = new HashSet<>(selectedActionIds);
                            preferences.setSetting("workActionName", TextUtils.join(",", set));
                        } else {
                            preferences.setSetting("workActionName", "");
                        }
                        WorkActivity activity = WorkActivity.this;
                        activity.showActionHistory(DatabaseHelper.getInstance(activity.getApplicationContext()).getDatabase());
                    }
                });
                // The sheet is shown only if it isn't already visible, so repeated taps don't show
                // it twice.
                Dialog sheet = bottomSheetDialog;
                if (sheet != null && !sheet.isShowing()) {
                    bottomSheetDialog.show();
                }
            }
        });
    }
}
