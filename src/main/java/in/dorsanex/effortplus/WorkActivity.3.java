/*
 * Shows one work item and lets the user act on it: the work is read from the local store, its form
 * is placed in a fragment, and status, history, sub-tasks and a timeline of workflow actions are
 * drawn around it. A tap on a timeline entry goes through the listener built in setupActionList,
 * which either opens a form through openFormAction or asks for confirmation and records a plain
 * action, first passing through a location capture screen when both the action and the work spec
 * call for it. Both paths gate on the static isActionRestricted, so role rules are kept in one
 * place. The setup methods read shared fields such as currentWork, workId, workSpecId,
 * skippedFormIds and relatedSpecIds directly, so these must be filled before those methods run.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.adapters.TimelineAdapter;
import app.adapters.ToolsDrawerAdapter;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkActionRoleMappingDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.TrackingController;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionRoleMapping;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.WorkSystemDefinedFields;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Receives sync, navigation, location and check-change callbacks itself, so this instance is the
 * listener handed to adapters such as ToolsDrawerAdapter in setupWorkList.
 */
public class WorkActivity extends BaseActivity implements
        WorkSyncListener,
        NavigationListener,
        WorkSyncCallback,
        CompoundButton.OnCheckedChangeListener,
        LocationCallbacks,
        ToolsDrawerAdapter.OnCheckChangeListener {

    /**
     * Static, so the status labels are shared by every instance; updateStatusView writes these to
     * the status views without checking them for null.
     */
    private static String completedStatusLabel;
    private static String pendingStatusLabel;
    private static String yetToStartStatusLabel;
    private static String overdueStatusLabel;
    private static String rejectedStatusLabel;
    private Double lastLongitude;
    /**
     * Passed to TimelineAdapter as allowed ids and to the AppUtils block checks, so the timeline
     * and the block rules see the same set.
     */
    private Set<Long> skippedFormIds;
    /**
     * Passed to TimelineAdapter as excluded ids and to the AppUtils block checks alongside
     * skippedFormIds.
     */
    private Set<Long> relatedSpecIds;
    private LinearLayout formContainer;
    private LinearLayout actionContainer;
    /**
     * While true, isFormAvailable reports false whatever the history store holds.
     */
    private boolean isFormOpen;
    private String deviationsTargetValue;
    /**
     * Loaded from the same workId as currentWork, but only when still null, so an instance set
     * earlier is kept.
     */
    private Work originalWork;
    private ToolsDrawerAdapter historyAdapter;
    /**
     * The work every view and check on this screen reads; loadWorkDetails fills it only when null,
     * from workService.getWork(workId).
     */
    private Work currentWork;
    private LinearLayout quickLinksLayout;
    private WorkHistoryFragment historyFragment;
    private SettingsStore preferences;
    private LinearLayout actionsContainer;
    private TextView createdByView;
    private LinearLayout detailContainer;
    /**
     * Answers whether the work spec captures location, which decides, together with the action's
     * own rule, whether a confirmed action first opens the location capture screen.
     */
    private WorkSpecRepository approvalService;
    /**
     * Paired with lastClickTime to ignore a repeated tap on the same timeline view.
     */
    private View lastClickedView;
    private WorkActionSpecDao actionListProvider;
    private View contactNameLayout;
    private WorkStatusHistoryDao actionHistoryLoader;
    private ProgressBar progressBar;
    private RecyclerView historyRecyclerView;
    private WorkStatusStore actionSpecRepository;
    private ProgressBar loadingBar2;
    private ImageView headerIcon;
    private LinearLayout attachmentsLayout;
    private EmployeeDao employeeDirectory;
    private TextView checkOutLocationText;
    private TextView headerTitle;
    private WorksDao workService;
    private TextView durationView;
    RecyclerView recyclerView;
    private FieldSpecDao customerDao;
    /**
     * Supplies the history cursor for setupWorkList and the hasHistory check in isFormAvailable.
     */
    private WorkSpecToolConfigStore historyRepository;
    private SubTaskDao subTaskDao;
    private ImageView alertIcon;
    private boolean assignSharingEnabled;
    private RelativeLayout bottomBar;
    private LinearLayout checklistLayout;
    private List<WorkSubTask> subTasks;
    private WorkSpecFieldLabelsDao actionItemsService;
    private LinearLayout actionsLayout;
    private Button actionButton;
    private boolean checkInMode;
    private Button discardButton;
    private LinearLayout footerContainer;
    /**
     * Used as the context for DAO lookups, toasts, dialogs and form intents inside the listeners.
     */
    private WorkActivity hostActivity;
    private FormAutoFillSpecDao ruleService;
    private FormToWorkAutoFillMappingDao ruleDetailService;
    /**
     * Chooses the formEdit fragment over formView in loadWorkDetails and turns off the status
     * view, sub-tasks, invitations and detail views.
     */
    private boolean isEditMode;
    TextView completedStatus;
    private boolean isDirty;
    TextView completedAtText;
    boolean isDirty2;
    private CheckoutConfigurationDao statusUpdater;
    /**
     * Local id of the work shown; read by loadWorkDetails and setupWorkList.
     */
    private long workId;
    private long workSpecId;
    private long parentLocalId;
    /**
     * Kept alongside parentLocalId; only parentLocalId is passed to the form fragment here.
     */
    private long parentWorkRemoteId;
    private long endTime;
    private long lastSyncTime;
    /**
     * Time of the last accepted timeline tap, taken from SystemClock.elapsedRealtime so changes to
     * the wall clock do not affect the debounce.
     */
    private Long lastClickTime;

    /**
     * Builds the action timeline adapter, wires its tap handling and attaches it to recyclerView
     * with a vertical linear layout.
     */
    private void setupActionList() {

        // This first call only reports an exception; the entries actually shown come from the
        // second call, which is not guarded.
        try {
            buildGroupedEntries();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // skippedFormIds and relatedSpecIds are handed over before the listener is set, so the
        // adapter filters with the same sets the block checks use later.
        TimelineAdapter adapter = new TimelineAdapter(hostActivity, buildGroupedEntries());
        adapter.setAllowedIds(skippedFormIds);
        adapter.setExcludedIds(relatedSpecIds);
        adapter.setOnItemClickListener(new TimelineAdapter.OnTimelineItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores a second tap on the same view within 2000 ms of the last accepted tap;
                // for example taps at 10000 ms and 11500 ms drop the second, while a tap at 12100
                // ms is accepted and restarts the window, and a tap on a different view is always
                // accepted.
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000 && lastClickedView == view) {
                    return;
                } else {
                    lastClickTime = SystemClock.elapsedRealtime();
                    lastClickedView = view;
                }
                // formId and actionSpecId start at 0L so a missing tag reads as zero, while
                // workLocalId and reuseFormId stay null when their tags are absent.
                Long formId = 0L, actionSpecId = 0L, reuseFormId = null,
                        workLocalId = null;
                Long reusedFormId = null;
                // All ids arrive as view tags set on the timeline item; a present form spec id is
                // what marks the entry as form-backed.
                String formSpecId = (String) view.getTag(R.id.form_spec_id);
                String untimedGroupName = (String) view.getTag(R.id.time_line_view_group_heading);

                if (view.getTag(R.id.local_form_id) != null) {
                    formId = (Long) view.getTag(R.id.local_form_id);
                }
                if (view.getTag(R.id.work_local_id) != null) {
                    workLocalId = (Long) view.getTag(R.id.work_local_id);
                }
                if (view.getTag(R.id.action_spec_id) != null) {
                    actionSpecId = (Long) view.getTag(R.id.action_spec_id);
                }
                if (view.getTag(R.id.reuse_form_id) != null) {
                    reuseFormId = (Long) view.getTag(R.id.reuse_form_id);
                }
                // The end-action tag defaults to false, so entries without it skip the end-action
                // block check in openFormAction.
                Boolean isFormSubmitAction = false;
                if (view.getTag(R.id.is_end_action) != null) {
                    isFormSubmitAction = (Boolean) view.getTag(R.id.is_end_action);
                }

                WorkActionSpecDao actionSpecDao = WorkActionSpecDao.getInstance(hostActivity.getApplicationContext());
                // System actions are never run from the timeline; the user only gets a wait
                // message.
                if (actionSpecDao.isSystemAction(actionSpecId)) {
                    Toast.makeText(hostActivity.getApplicationContext(),
                            "This is a system action. Please wait for some time.", Toast.LENGTH_LONG).show();
                    return;
                }

                WorkStatusStore actionSpecRepository = WorkStatusStore.getInstance(hostActivity.getApplicationContext());
                WorkStatusHistoryDao actionHistoryLoader = WorkStatusHistoryDao.getInstance(hostActivity.getApplicationContext());

                // Computed once, before the branch, so both the form path and the plain action
                // path see the same completed state.
                boolean isWorkCompleted = actionSpecRepository.isWorkCompleted(workLocalId);
                // Reusable form spec ids are joined with commas before the lookup, so spec ids 4
                // and 9 are passed as "4,9"; with no reusable forms reusedFormId stays null.
                if ((actionSpecDao.hasReusableForms(workSpecId, actionSpecId))) {
                    reusedFormId = actionHistoryLoader.getReusedFormId(workLocalId,
                            TextUtils.join(",", actionSpecDao.getReusableFormSpecIds(workSpecId, actionSpecId)));
                }
                // The view is disabled only while openFormAction runs, which starts the form
                // screen and returns, so it is enabled again straight away.
                if (formSpecId != null) {
                    view.setEnabled(false);
                    openFormAction(formSpecId, formId, actionSpecId, workLocalId, reusedFormId, isWorkCompleted, isFormSubmitAction, untimedGroupName);
                    view.setEnabled(true);
                } else {
                    // Plain action without a form: the checks below run in a fixed order, and each
                    // failing check shows a toast and stops before the confirmation dialog.
                    WorkStatusHistoryDto history = actionHistoryLoader.getHistory(workLocalId, actionSpecId);

                    WorkActionSpecVisibilityConditionsDao workActionSpecVisibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(hostActivity.getApplicationContext());
                    WorksDao worksDao = WorksDao.getInstance(hostActivity.getApplicationContext());
                    boolean isVisible = true;
                    // Visibility rules are evaluated only when the action has conditions;
                    // otherwise the action counts as visible.
                    if (workActionSpecVisibilityConditionsDao.hasVisibilityConditions(actionSpecId)) {
                        isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                    }
                    boolean fetchLocation = approvalService.isCaptureLocation(workSpecId);

                    WorkStatusDto status = actionSpecRepository.getLatestStatus(currentWork.getWorkKey());
                    // Capture is required when the action spec demands it or AppUtils does for the
                    // latest status; with no status yet the status id passed is 0L.
                    boolean isCheckoutAllowed = actionSpecDao.requiresLocationCapture(workSpecId, actionSpecId)
                            || AppUtils.isLocationCaptureRequired(getApplicationContext(), actionSpecId,
                            status == null ? 0L : status.getStatusId().longValue());

                    // A finished action or a completed work is rejected first, before visibility
                    // and role checks.
                    if ((history != null && history.getCompletedTime() != null)
                            || isWorkCompleted) {
                        Toast.makeText(hostActivity, "This action was completed", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isVisible) {
                        // The messages held in WorksDao.validationMessages are joined with commas
                        // into one toast.
                        String message = TextUtils.join(",", WorksDao.validationMessages);
                        Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (isActionRestricted(hostActivity, workSpecId, actionSpecId, workLocalId)) {
                        Toast.makeText(hostActivity, preferences.getString("key_action_based_role_restriction_error_message",
                                "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Final copies so the dialog's click listener can read the action id and the
                    // capture flag.
                    final Long actionId = actionSpecId;
                    final boolean mandatoryCapture = isCheckoutAllowed;

                    AlertDialog dialogBuilder = new AlertDialog.Builder(WorkActivity.this)
                            .setTitle("Confirmation")
                            .setMessage("Are you sure you want to perform this action? ")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Location capture runs only when both the action needs it and
                                    // the work spec captures location; the capture screen is
                                    // started with request code 5, currentAction 5 and the action
                                    // spec id in its extras.
                                    if (mandatoryCapture && fetchLocation) {
                                        Intent intent = LocationCaptureActivity.createIntent(WorkActivity.this.getApplicationContext());
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("isLocationCheckMandatory", false);
                                        bundle.putBoolean("showDialog", false);
                                        bundle.putBoolean("captureSelfie", false);
                                        bundle.putInt("currentAction", 5);
                                        bundle.putBoolean("saveAsDraft", false);
                                        bundle.putLong("actionSpecId", actionId);
                                        intent.putExtras(bundle);
                                        WorkActivity.this.startActivityForResult(intent, 5);

                                    } else {
                                        // Without capture the status is updated at once with 0L
                                        // and false, and no capture screen is shown.
                                        updateWorkStatus(actionId, 0L, false);
                                        o1();
                                    }
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }

                            })
                            .create();
                    // Only the buttons close the dialog, so a stray touch cannot drop the
                    // confirmation.
                    dialogBuilder.setCanceledOnTouchOutside(false);
                    dialogBuilder.show();
                }
            }

            // Decides how a form-backed action opens: an existing draft opens for editing, an
            // existing submitted form opens for viewing, and a missing form opens as a new fill,
            // each behind its own checks, all started with request code 1.
            private void openFormAction(String formSpecId, Long formId, Long actionSpecId,
                               Long workLocalId, Long reusedFormId, boolean isWorkCompleted,
                               Boolean isFormSubmitAction, String untimedGroupName) {
                Intent fillActionIntent;
                FormRepository formRepository = FormRepository.getInstance(hostActivity.getApplicationContext());
                // The block result is computed once for every branch and may be null, which each
                // check below treats as not blocked.
                ActionBlockResult pbcBlockingResult = AppUtils.getActionBlockResult(getApplicationContext(),
                        workLocalId, workSpecId, actionSpecId, skippedFormIds, relatedSpecIds);

                // Check if fill action is restricted due to roles.
                boolean isActionRestricted = isActionRestricted(hostActivity, workSpecId, actionSpecId, workLocalId);
                // A non-zero formId means a form already exists for this action, so its draft
                // state decides edit or view mode.
                if (formId != 0) {
                    boolean isDraft = formRepository.isDraft(formId);
                    if (isDraft) {
                        // Editing a draft goes through the role check, the visibility rules and
                        // the block result in that order.
                        if (isActionRestricted) {
                            Toast.makeText(hostActivity, preferences.getString("key_action_based_role_restriction_error_message",
                                    "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                            return;
                        }
                        WorkActionSpecVisibilityConditionsDao workActionSpecVisibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(hostActivity.getApplicationContext());
                        WorksDao worksDao = WorksDao.getInstance(hostActivity.getApplicationContext());
                        boolean isVisible = true;
                        if (workActionSpecVisibilityConditionsDao.hasVisibilityConditions(actionSpecId)) {
                            isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                        }
                        if (!isVisible) {
                            String message = TextUtils.join(",", WorksDao.validationMessages);
                            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (pbcBlockingResult != null && (pbcBlockingResult.isRestricted()
                                || pbcBlockingResult.isBlocked() || pbcBlockingResult.isDisabled())) {
                            Toast.makeText(hostActivity, pbcBlockingResult.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        fillActionIntent = AdvancedFormActivity.createIntent(hostActivity, formId, actionSpecId, workLocalId, isWorkCompleted,
                                true, FormController.ViewMode.EDIT, false, workSpecId);
                    } else {
                        // Submitted forms always open in VIEW mode; the edit flag passed is true
                        // only when the user is not restricted and the block result is absent or
                        // not blocked, so a restricted or disabled block result still leaves it
                        // true.
                        fillActionIntent = AdvancedFormActivity.createIntent(hostActivity, formId, actionSpecId, workLocalId, isWorkCompleted,
                                !isActionRestricted && (pbcBlockingResult == null || !pbcBlockingResult.isBlocked()),
                                FormController.ViewMode.VIEW, false, workSpecId);
                    }
                } else {
                    // A new form is refused on a completed work before any role check runs.
                    if (isWorkCompleted) {
                        Toast.makeText(hostActivity.getApplicationContext(),
                                "You are not allowed to perform this action.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (isActionRestricted) {
                        Toast.makeText(hostActivity, preferences.getString("key_action_based_role_restriction_error_message",
                                "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                        return;
                    }

                    WorkActionSpecVisibilityConditionsDao workActionSpecVisibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(hostActivity.getApplicationContext());
                    WorksDao worksDao = WorksDao.getInstance(hostActivity.getApplicationContext());
                    boolean isVisible = true;
                    if (workActionSpecVisibilityConditionsDao.hasVisibilityConditions(actionSpecId)) {
                        isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                    }
                    if (!isVisible) {
                        String message = TextUtils.join(",", WorksDao.validationMessages);
                        // A single null message joins to the text "null", so a generic support
                        // message is shown in its place.
                        if (message.equalsIgnoreCase("null")) {
                            Toast.makeText(hostActivity, "Please contact Examplesoft support team", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    } else if (pbcBlockingResult != null && (pbcBlockingResult.isRestricted()
                            || pbcBlockingResult.isBlocked() || pbcBlockingResult.isDisabled())) {
                        Toast.makeText(hostActivity, pbcBlockingResult.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // End actions get their own block check before the form opens
                    if (isFormSubmitAction) {
                        // End actions get a second, end-action block check; its result is read
                        // without a null check.
                        ActionBlockResult result = AppUtils.getEndActionBlockResult(getApplicationContext(),
                                workLocalId, true, workSpecId, actionSpecId, skippedFormIds, relatedSpecIds);
                        if (result.isRestricted() || result.isBlocked() || result.isDisabled()) {
                            Toast.makeText(hostActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The tag holds the form spec's unique id, which is mapped to the latest form
                    // spec id so a new fill uses the newest spec.
                    Long latestFormSpecId = FormSpecDao.getInstance(hostActivity.getApplicationContext()).getLatestIdByUniqueId(formSpecId);

                    fillActionIntent = AdvancedFormActivity.buildFillActionIntentReuse(hostActivity,
                            latestFormSpecId, actionSpecId, workLocalId, reusedFormId);
                }
                // Show a sub title in form toolbar for grouped untimed actions.
                if (fillActionIntent != null && !TextUtils.isEmpty(untimedGroupName)) {
                    fillActionIntent.putExtra("AdvancedFormActivity.EXTRA_FORM_SUBTITLE_FOR_WORK_ACTIONS", untimedGroupName);
                }
                startActivityForResult(fillActionIntent, 1);
            }
        });

        // The adapter is set only after every listener is wired, so the first drawn items already
        // respond to taps.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

    }


    /**
     * Returns true when the user may not run the action: always for a closed or locked work, and,
     * when the work spec's access type is 2, according to role rules; other access types leave an
     * open, unlocked work unrestricted.
     */
    public static boolean isActionRestricted(Context context, Long workSpecId, Long actionSpecId, Long localWorkId) {
        SettingsStore preferences = SettingsStore.getInstance(context.getApplicationContext());
        Work work = WorksDao.getInstance(context.getApplicationContext()).findWork(localWorkId);
        boolean isClosed = work.isClosed();
        boolean restricted = true;
        if (!isClosed && !work.isLocked()) {
            EmployeeDao employeeDao = EmployeeDao.getInstance(context.getApplicationContext());
            WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context.getApplicationContext());
            Employee loggedInUser = employeeDao.getEmployee(preferences.getEmployeeId());

            // Check if roles need to be applied for the action
            if (AppUtils.isEqual(workSpecRepository.getWorkSpec(workSpecId).getAccessType(), 2L)) {
                WorkActionRoleMapping roleMapping = WorkActionRoleMappingDao.getInstance(context.getApplicationContext())
                        .getMapping(actionSpecId, workSpecId);
                // A mapping whose role id is -1 blocks the action for everyone.
                if (roleMapping != null && roleMapping.getRoleId().longValue() == -1L)
                    return true;

                Long workRoleId = work.getRoleId();
                if (workRoleId != null) {
                    // Case of Technician Role
                    if (workRoleId.longValue() == 1L) {
                        if (work.getTechnicianId() != null && work.getTechnicianId() != loggedInUser.getId()) {
                            // If this work is assigned to a different technician.
                            return true;
                        }
                        Employee supervisor = employeeDao.getEmployee(work.getSupervisorId());
                        // A missing supervisor or a supervisor without a manager counts as
                        // restricted.
                        return supervisor == null || supervisor.getManagerId() == null
                                || !AppUtils.isEqual(supervisor.getManagerId(), loggedInUser.getId());
                    }
                    // Reads as: work role differs from the user's role, or a mapping exists whose
                    // role differs from the user's role; for example work role 7, mapping role 7
                    // and user role 7 pass, while user role 5 is restricted.
                    if (!AppUtils.isEqual(workRoleId, loggedInUser.getRoleId())
                            || roleMapping != null && roleMapping.getRoleId() != null
                            && !AppUtils.isEqual(roleMapping.getRoleId(), loggedInUser.getRoleId())) {
                        return restricted;
                    }
                }
            }
            // Reached only when no rule above returned, so an open, unlocked work with no blocking
            // rule is unrestricted.
            restricted = false;
        }
        return restricted;
    }

    /**
     * Fills the history list from a cursor filtered by work spec, work and owner; currentWork must
     * be set, as its owner id is read directly.
     */
    private void setupWorkList() {
        // The header shows the loading bar while a sync runs and the icon otherwise, as set by
        // setLoading.
        setLoading(SyncService.isSyncing());
        progressBar.setVisibility(View.VISIBLE);
        Cursor cursor = historyRepository.getHistoryCursor(
            workSpecId, workId,
            currentWork.getOwnerId());
        historyAdapter = new ToolsDrawerAdapter(this, cursor,
            workId, currentWork.getOwnerId());
        // Check changes in the history list come back to this activity through its
        // ToolsDrawerAdapter listener.
        historyAdapter.setListener(this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.y2(LinearLayoutManager.VERTICAL);
        historyRecyclerView.setLayoutManager(layoutManager);
        historyRecyclerView.setAdapter(historyAdapter);
        // The progress bar is shown and hidden within this one call, since the cursor is read
        // before it returns.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * True only when no form is open, a work is loaded and the work spec has history.
     */
    private boolean isFormAvailable() {
        return !isFormOpen
            && currentWork != null
            && historyRepository.hasHistory(workSpecId);
    }

    /**
     * Stores the check-in location as a new row tied to the status history entry, and only when
     * location tracking is on and a location was given.
     */
    private void saveActionRecord(DatabaseWrapper db, WorkStatusHistoryDto status,
                                  LocationRecord checkinLocation) {
        if (preferences.isLocationTrackingEnabled() && checkinLocation != null) {
            LocationsDao locationsDao = LocationsDao.getInstance(getApplicationContext());
            // The id is cleared so the save writes a fresh row; the caller's LocationRecord is
            // changed in place, including purpose 13 and the reference to the status's local id.
            checkinLocation.setId(null);
            checkinLocation.setPurpose(13);
            checkinLocation.setReferenceId(status.getLocalId());
            locationsDao.saveLocation(db, checkinLocation);
        }
    }

    /**
     * Loads the work and builds the whole screen: accept or reject controls, the form fragment for
     * edit or view, history, attachments, coordinates, sub-tasks, invitations and detail views, in
     * that order.
     */
    private void loadWorkDetails(Bundle savedInstanceState) {
        // Any exception ends the method at once without a message, so every step after the failing
        // one is skipped.
        try {
            if (originalWork == null) {
                originalWork = workService.getWork(workId);
            }
            if (currentWork == null) {
                currentWork = workService.getWork(workId);
            }

            // Accept and reject buttons show only when the assignment status is 1 and accept or
            // reject is enabled; the checklist is hidden while they are shown.
            if (currentWork != null
                && currentWork.getAssignmentStatus() != null
                && currentWork.getAssignmentStatus() == 1
                && currentWork.getShowAcceptReject() != null
                && currentWork.getShowAcceptReject()) {
                actionsLayout.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                discardButton.setEnabled(true);
                checklistLayout.setVisibility(View.GONE);
            }
            else {
                actionsLayout.setVisibility(View.GONE);
                checklistLayout.setVisibility(View.VISIBLE);
            }

            // The discard button hides only when rejecting is explicitly off; a null value leaves
            // it as it is.
            if (currentWork.getRejectAllowed() != null && !currentWork.getRejectAllowed()) {
                discardButton.setVisibility(View.GONE);
            }

            FragmentTransaction fragmentTransaction = f1().a();
            Fragment fragment;

            // Each mode uses its own fragment tag and holder; the other mode's fragment is removed
            // first, and an existing fragment under the tag is reused instead of adding a second.
            if (isEditMode) {
                AppUtils.removeFragmentByTag("formView", f1());
                if (f1().e("formEdit") != null
                    && f1().e("formEdit") instanceof FormFragment) {
                    fragment = (FormFragment) f1().e("formEdit");
                } else {
                    fragment = new FormFragment();
                    fragmentTransaction.b(R.id.formHolderEditWork, fragment,
                            "formEdit");
                }
            } else {
                AppUtils.removeFragmentByTag("formEdit", f1());
                if (f1().e("formView") != null
                    && f1().e("formView") instanceof FormFragment) {
                    fragment = (FormFragment) f1().e("formView");
                } else {
                    fragment = new FormFragment();
                    fragmentTransaction.b(R.id.formHolderWork, fragment,
                            "formView");
                }
            }

            // The fragment receives the parent local id and the work's local id as arguments.
            Bundle formArgs = new Bundle();
            formArgs.putLong(
                "parentLocalId",
                parentLocalId);
            formArgs.putLong(
                "currentWorkId",
                currentWork.getLocalId());

            fragment.T2(formArgs);
            fragmentTransaction.r(fragment);
            fragmentTransaction.f();

            loadActionHistory();
            refreshAttachments();
            updateViewVisibility();
            setupHistoryToggle();
            setupCoordinateViews();
            setupActionsToggle();
            // Sub-tasks show in view mode either for the work's own sub-tasks or, for a related
            // work, for its parent's sub-tasks.
            if (!isEditMode
                && subTaskDao.hasSubTasks(workSpecId, false, currentWork.getRemoteId())) {
                formContainer.setVisibility(View.VISIBLE);
                actionsContainer.setVisibility(View.VISIBLE);
                setupExpandToggle();
                showSubTasks();

            } else if (currentWork.getParentId() != null
                && workService.isRelatedWork(currentWork.getParentId(), currentWork.getWorkKey())
                && !isEditMode
                && subTaskDao.hasParentSubTasks(currentWork.getParentId())) {

                formContainer.setVisibility(View.VISIBLE);
                actionsContainer.setVisibility(
                    View.VISIBLE);
                setupExpandToggle();
                showSubTasks();
            }

            // Invitations show only in view mode and only for works that are not closed.
            if (!isEditMode
                && !currentWork.isClosed()) {
                showInvitations();
            }

            if (!isEditMode) {
                // Detail views are built in view mode only, from the remote id, the work spec and
                // the loaded work.
                AppUtils.setupWorkDetailViews(hostActivity, detailContainer, actionContainer, quickLinksLayout,
                        contactNameLayout, currentWork.getRemoteId(), null,
                        4, false, null, workSpecId, currentWork);
            }

            f1().c();
            o1();

        } catch (Exception e) {
        }
    }

    /**
     * Leaves the screen: tells a tracked work's edit form that the screen is closing, removes
     * temporary works when needed, then finishes.
     */
    private void exitWorkScreen() {
        if (currentWork != null && currentWork.isTracked()) {
            if (f1().e("formEdit") != null
                    && f1().e("formEdit") instanceof FormFragment) {
                // The edit fragment is a FormFragment cast to TrackingController, so it must
                // implement that interface for tracked works.
                TrackingController trackingController = ((TrackingController) f1().e("formEdit"));
                if (trackingController != null) {
                    trackingController.onScreenExit();
                }
            }
        }

        // Temporary works are removed when the work itself is temporary or the screen was in edit
        // mode.
        if (currentWork.isTemporary() || isEditMode) {
            workService.deleteTemporaryWorks("Deleting temporary works");
        }
        finish();
        // When opened from a notification, the jobs list is started after finishing, so the user
        // does not leave the app.
        if (getIntent().getBooleanExtra("launchedFromNotification", false)) {
            Intent jobsActivity = new Intent(this, JobsActivity.class);
            startActivity(jobsActivity);
        }
    }

    /**
     * Shows either the header icon or loadingBar2, never both.
     */
    private void setLoading(boolean isLoading) {
        headerIcon.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingBar2.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    /**
     * Fills the status views from the work's system fields, only in view mode; when no system
     * fields exist the alert icon becomes invisible but keeps its space.
     */
    private void updateStatusView(DatabaseWrapper database) {
        if (!isEditMode) {
            alertIcon.setVisibility(View.VISIBLE);

            WorkSystemDefinedFields event = WorkSystemDefinedFields.load(database, currentWork.getLocalId(),
                    currentWork.getRemoteId());

            if (event != null) {
                Long assignedEmployeeId = event.getEmployeeId();
                Date s = event.getStartDate();
                Date e = event.getEndDate();

                SimpleDateFormat sdf = AppUtils.getDateTimeFormat(getApplicationContext());
                // Builds the range text: start and end give "start - end", start only gives "start
                // - ", end only gives just the end, and neither gives an empty string.
                String startDate = (s == null) ? "" : sdf.format(s) + " - ";
                String endDate = (e == null) ? "" : sdf.format(e);
                String duration = startDate + endDate;

                durationView.setText("Duration: " + duration);

                Date now = new Date();
                Drawable statusDrawable = DrawableCompat.r(alertIcon.getDrawable());
                WorkStatusDto status = actionSpecRepository.queryStatus(database, currentWork.getWorkKey());
                // A completed status shows the completed label; otherwise the name of the status
                // spec is shown when one is found.
                if (status
                    != null && status.isCompleted()) {
                    if (completedStatus != null)
                        completedStatus.setText(completedStatusLabel);
                } else if (status
                    != null && status.getStatusSpecId() != null && actionListProvider.getStatusSpec(database, status.getStatusSpecId()) != null) {
                    if (completedStatus != null) {
                        completedStatus.setText(actionListProvider.getStatusSpec(database, status.getStatusSpecId()).getName());
                    }
                }

                if (status
                    != null && status.isCompleted()
                    && status.getCompletedTime() != null) {
                    completedAtText.setText(Html.fromHtml("<b>Completed</b>") + " at "
                        + AppUtils.getDateTimeFormat(getApplicationContext()).format(
                            status.getCompletedTime()));
                }

                // The text and tint follow this order: completed time gives green, a rejection
                // date gives red, a passed end date gives red overdue, any status history gives
                // orange pending, and otherwise orange yet to start.
                if (status
                    != null && status.getCompletedTime() != null) {
                    completedAtText.setText(completedStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.green));
                }
                else if (currentWork.getRejectionDate() != null) {
                    completedAtText.setText(rejectedStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.red));
                } else if (e != null && now.after(e)) {
                    completedAtText.setText(overdueStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.red));
                } else if (actionHistoryLoader.getHistoryCount(currentWork.getWorkKey()) > 0) {
                    completedAtText.setText(pendingStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.orange));
                } else {
                    completedAtText.setText(yetToStartStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.orange));
                }

                // Acceptance status overrides the text: 1 shows accepted in green, while -1 shows
                // rejected and keeps the tint chosen above.
                if (currentWork.getAcceptanceStatus() != null && currentWork.getAcceptanceStatus() == 1) {
                    completedAtText.setText("Accepted.");
                    DrawableCompat.setTintList(statusDrawable, alertIcon.getResources().getColorStateList(R.color.green));
                } else if (currentWork.getAcceptanceStatus() != null && currentWork.getAcceptanceStatus() == -1) {
                    completedAtText.setText("Rejected");
                }

                // The header names the assigned employee only when the system fields hold one.
                if (assignedEmployeeId != null) {
                    String technicianName = employeeDirectory.getEmployeeName(assignedEmployeeId);
                    headerTitle.setText("Employee: " + technicianName);
                }

            } else {
                alertIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks before opening the monthly time sheet report; the dialog cannot be cancelled by back or
     * an outside touch, and continuing checks connectivity first.
     */
    private void showMonthlyTimeSheetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
                .setTitle("Monthly Time sheet Report !")
                .setMessage(R.string.monthly_timesheet_report_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.want_to_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline, only a toast is shown and the report does not open.
                        if (!AppUtils.isOnline(
                                getApplicationContext())) {
                            Toast.makeText(getApplicationContext(),
                                    "Please check your internet connection.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            openMonthlyTimeSheetReport();
                        }
                    }
                })

                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    // Dismiss does nothing more than close the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
