/*
 * Drives the screen for viewing, creating and editing a single work record, switching between a
 * read-only detail view and an edit form. Most user actions start here: clicks on attachment
 * forms, sub-tasks and tools launch other activities under fixed request codes; the save dialog
 * commits the form and picks one of four follow-up actions; location capture and check-out
 * confirmation gate completion and check-in. The DAO fields and preferences are shared state that
 * these methods query. The attachment and sub-task lists must be loaded before their click
 * handlers do anything.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.adapters.ToolsDrawerAdapter;
import in.dorsanex.effortplus.dao.AppPreferences;
import in.dorsanex.effortplus.dao.AppRepository;
import in.dorsanex.effortplus.dao.CustomerDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.WorkActionLinkDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkAttachmentDao;
import in.dorsanex.effortplus.dao.WorkEmployeeDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.TrackingController;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeProfile;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for several callbacks at once (work sync, navigation, check-in switch,
 * location results and tool clicks), so these callbacks all act on the same work fields.
 */
public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener,
        WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {

    private static String sharedLabel;
    private static String sharedValue;
    private Double latitude;
    private FieldsDao attachmentManager;
    private Double longitude;
    private WorkActionLinkDao assignmentRepo;
    private String cachedWorkTitle;
    private SwitchCompat checkInSwitch;
    /**
     * Link id that isDirectMatch accepts without checking any form field.
     */
    private long directMatchId;
    private LinearLayout detailsLayout;
    private TextView checkInLabel;
    /**
     * Link id, form field unique id and expected value used together by hasMatchingFieldOne; the
     * second-match fields below do the same for hasMatchingFieldTwo.
     */
    private long firstMatchId;
    private String sourceActivityName;
    private boolean checkInRequired;
    private String firstMatchFieldUid;
    private String firstMatchValue;
    private EmployeeProfile currentEmployee;
    private long secondMatchId;
    private Work originalWork;
    private String secondMatchFieldUid;
    private String secondMatchValue;
    private ToolsDrawerAdapter historyAdapter;
    private Work currentWork;
    private WorkDetailsFragment detailsFragment;
    private WorkHistoryFragment historyFragment;
    private AppPreferences preferences;
    private LinearLayout actionsContainer;
    private FormSpecDao formSpecRepo;
    private WorkSpecRepository approvalService;
    private WorkActionSpecDao actionListProvider;
    private WorkStatusHistoryDao actionHistoryLoader;
    private WorkStatusDao actionSpecRepository;
    private List<FormSpec> actionList;
    private ImageView headerIcon;
    private WorkAttachmentDao attachmentRepo;
    private TextView headerTitle;
    private AppRepository workService;
    private FieldSpecDao fieldSpecDao;
    private WorkSpecToolConfigDao historyRepository;
    private SubTaskDao subTaskDao;
    private boolean checkInFeatureEnabled;
    /**
     * Obtained lazily in showSaveOptionsDialog when still null, then reused on later calls.
     */
    private DatabaseSession dbSession;
    private HideSubTaskDao childWorkLookup;
    private WorkEditFragment editFragment;
    private String workName;
    private RelativeLayout bottomBar;
    /**
     * Read once by setupExpandToggle to decide whether the actions container starts hidden.
     */
    private boolean detailsCollapsed;
    private CollapsingToolbarLayout collapsingToolbar;
    private List<WorkSubTask> subTasks;
    private LinearLayout acceptButtonsLayout;
    private ImageView expandToggle;
    private ArrayList<WorkSpecFieldLabel> attachmentList;
    private Button actionButton;
    private boolean pendingRefresh;
    private WorkActivity hostActivity;
    private String pendingLabel;
    private WorkEmployeeDao workEmployeeDao;
    private boolean isEditMode;
    LinearLayout actionRow;
    private FormToWorkAutoFillMappingDao autoFillMappingDao;
    boolean changesPending;
    private CustomerDao customerDao;
    /**
     * Zero means the work has not been saved yet; refreshViewMode and the check-out dialog both
     * branch on this.
     */
    private long workId;
    private long workSpecId;
    private long lastSyncTime;

    private void setupExpandToggle() {
        // Applies the starting collapsed state before the listener is attached, so the icon
        // matches the container from the first frame.
        if (detailsCollapsed) {
            actionsContainer.setVisibility(View.GONE);
            expandToggle.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        expandToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is also false when an ancestor is hidden, so a click in that state
                // expands rather than collapses.
                if (actionsContainer.isShown()) {
                    actionsContainer.setVisibility(View.GONE);
                    expandToggle.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(actionsContainer, getApplicationContext());
                    expandToggle.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
    }

    private boolean isDirectMatch(Long linkId) {
        // Only the id is compared here, unlike the two field-based matchers below.
        return AppUtils.isSameId(linkId, directMatchId);
    }

    // True when the id matches and the form's field holds the expected value, remote or local
    private boolean hasMatchingFieldOne(Long linkId, Form form) {
        // An id mismatch returns false before any field lookup, so the DAO is queried only for the
        // configured link. Example: with firstMatchValue "A", a field whose remote value is "B"
        // but local value is "A" still matches, because either copy is accepted.
        if (!AppUtils.isSameId(linkId, firstMatchId))
            return false;
        FormField sourceWorkUniqueFormField = attachmentManager.getFieldByUniqueId(form.getLocalId(), firstMatchFieldUid);
        // A form that lacks the configured field counts as no match rather than an error.
        if (sourceWorkUniqueFormField == null) {
            return false;
        }
        return (TextUtils.equals(sourceWorkUniqueFormField.getRemoteValue(), firstMatchValue)
                || TextUtils.equals(sourceWorkUniqueFormField.getLocalValue(), firstMatchValue));
    }

    private boolean hasMatchingFieldTwo(Long linkId, Form form) {
        // Same rule as hasMatchingFieldOne, but uses the second id, field uid and value;
        // TextUtils.equals treats two nulls as equal.
        if (!AppUtils.isSameId(linkId, secondMatchId))
            return false;
        FormField sourceWorkUniqueFormField = attachmentManager.getFieldByUniqueId(form.getLocalId(), secondMatchFieldUid);
        if (sourceWorkUniqueFormField == null) {
            return false;
        }
        return (TextUtils.equals(sourceWorkUniqueFormField.getRemoteValue(), secondMatchValue)
                || TextUtils.equals(sourceWorkUniqueFormField.getLocalValue(), secondMatchValue));
    }

    private void onWorkDeleted() {
        // Mark as deleted
        workService.setDeleted(true, currentWork.getId());

        Toast.makeText(hostActivity, "Work deleted successfully!", Toast.LENGTH_LONG).show();

        // Close activity after deletion
        finish();
    }

    private void onAttachmentClick(View view) {
        // Clicks do nothing until loadAttachments has filled actionList with at least one entry.
        if (actionList != null && actionList.size() > 0) {
            if (view.getTag() != null) {
                // The clicked view carries its FormSpec as its plain tag; untagged views are
                // ignored.
                FormSpec formSpec = (FormSpec) view.getTag();
                AppUtils.logEvent("actionClick", "viewAttachmentFlow", "From work", this.getClass().getSimpleName());
                Long formSpecId = formSpec.getFormSpecId();
                // A spec id of 0 marks an activity with no form behind it, so the user gets a
                // message instead of a form.
                if (formSpecId == 0) {
                    Toast.makeText(getApplicationContext(), "This activity doesn't mapped with any form spec", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent;
                    // Online-only forms are blocked when the device is offline, and the method
                    // returns before any intent is built.
                    if (formSpecRepo.isOnlineForm(formSpecId) && !AppUtils.isOnline(getApplicationContext())) {
                        AppUtils.showOfflineMessage(getApplicationContext());
                        return;
                    }
                    // The preference chooses between the newer form activity and the legacy
                    // FormActivity, which receives form, work spec and work ids as extras with the
                    // attachment action string.
                    if (preferences.isModernFormEngine()) {
                        intent = AdvancedFormActivity.createEditIntentForWork(this, formSpecId, ActionModes.Mode.FILL_WORK_ATTACHMENT_FORM, workId);
                    } else {
                        intent = new Intent(this, in.dorsanex.effortplus.FormActivity.class);
                        intent.setAction("fillFormForWorkAttachMent");
                        intent.putExtra("form_spec_id", formSpecId);
                        intent.putExtra("work_spec_id", workSpecId);
                        intent.putExtra("workId", workId);
                    }
                    // Request code 3 identifies this attachment form result when it comes back to
                    // the activity.
                    startActivityForResult(intent, 3);
                }
            }
        }
    }

    private void onSubTaskClick(View view) {
        // Requires loadSubTasks to have run and produced at least one sub-task.
        if (subTasks != null && subTasks.size() > 0) {
            // Sub-task and employee travel as keyed tags; the employee tag may be absent, which
            // later assigns id 0.
            if (view.getTag(R.id.work_sub_task) != null) {
                WorkSubTask subTask = (WorkSubTask) view.getTag(R.id.work_sub_task);
                Employee employee = (Employee) view.getTag(R.id.employee);
                AppUtils.logEvent("actionClick", "viewWorkSubTask", "From work", this.getClass().getSimpleName());
                Long parentWorkSpecId = subTask.getParentWorkSpecId();
                String subTaskWorkSpecId = subTask.getSubTaskWorkSpecId();
                // The check uses this screen's workSpecId, not the sub-task's spec id; a value of
                // 0 means no spec is mapped.
                if (workSpecId == 0) {
                    Toast.makeText(getApplicationContext(), "This activity doesn't mapped with any work spec", Toast.LENGTH_LONG).show();
                } else {
                    AppUtils.logEvent("menuActionClick", "addWork", "From works", this.getClass().getSimpleName());
                    // Opens a new WorkActivity in create mode: id 0, edit mode on, and the parent
                    // work's local and remote ids so the child can be linked to this work.
                    Intent intent = new Intent(this, WorkActivity.class);
                    intent.putExtra("_id", 0L);
                    // The sub-task stores its spec id as a string; a non-numeric value makes
                    // parseLong throw NumberFormatException.
                    intent.putExtra("workSpecId", Long.parseLong(subTaskWorkSpecId));
                    intent.putExtra("parentWorkSpecId", parentWorkSpecId);
                    intent.putExtra("parentWorkLocalId", currentWork.getLocalId());
                    intent.putExtra("parentWorkRemoteId", currentWork.getRemoteId());
                    intent.putExtra("assignedToId", employee != null ? employee.getId().longValue() : 0L);
                    intent.putExtra("subTaskRemoteId", subTask.getRemoteId());
                    intent.putExtra("editMode", true);
                    startActivity(intent);
                }
            }
        }
    }

    private void showSaveOptionsDialog() {
        // Builds a custom-view dialog offering Save, Save & new, Save & Start Action, Save and
        // Assign action, and Discard, each shown only when its conditions hold.
        final AlertDialog saveDialog = new AlertDialog.Builder(hostActivity).create();
        ScrollView saveDialogView = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.save_dialog_for_work, null);
        TextView title = (TextView) saveDialogView.findViewById(R.id.dialogTitle);
        title.setText("Select action for " + workName);

        Button saveButton = (Button) saveDialogView.findViewById(R.id.workSaveButton);
        Button saveAndNewButton = (Button) saveDialogView.findViewById(R.id.workSaveAndNewButton);
        Button saveAndStartAction = (Button) saveDialogView.findViewById(R.id.workSaveAndStartActionButton);
        Button saveAndAssignAction = (Button) saveDialogView.findViewById(R.id.workSaveAndAssignActionsButton);
        Button discardButton = (Button) saveDialogView.findViewById(R.id.workDiscardButton);

        setButtonTextColor(saveButton);
        setButtonTextColor(saveAndNewButton);
        setButtonTextColor(discardButton);
        setButtonTextColor(saveAndStartAction);
        setButtonTextColor(saveAndAssignAction);

        saveButton.setText("Save");
        TrackingController formEditFragment = getFormEditFragment();
        // Save & new is hidden when there is no form fragment, the fragment is not tracking, or
        // the screen was opened from CustomersActivity.
        if (formEditFragment == null
                || !formEditFragment.isTracking()
                || sourceActivityName.equals("CustomersActivity")) {

            saveAndNewButton.setVisibility(View.GONE);
        } else {
            saveAndNewButton.setText("Save & new");
            saveAndNewButton.setVisibility(View.VISIBLE);
        }

        discardButton.setText("Discard");
        // Reuses the session already held, falling back to the shared database on first use.
        if (dbSession == null){
            dbSession = DatabaseSessionProvider.getInstance(getApplicationContext()).getSharedDatabase();
        }

        // Before the dialog appears, a tracking form's data and its current status are written in
        // one transaction, so the follow-up choices act on saved data.
        dbSession.beginTransaction();
        if (formEditFragment != null && formEditFragment.isTracking()) {
            saveWorkData(dbSession, true, null);
            WorkStatusDto activeStatus = actionSpecRepository.getByLocalWorkIdResolved(dbSession, currentWork.getId());
            // Passes the resolved status's action spec id when one exists, else null.
            updateWorkStatus(dbSession, true, activeStatus != null && activeStatus.getActionSpecId() != null ? activeStatus.getActionSpecId(): null, true);
        }
        // Which handle reports the open transaction depends on whether the shared database is in
        // use; the commit runs only while a transaction is still open.
        if(AppUtils.usesSharedDatabase()){
            if (dbSession.getDatabaseOrNull().inTransaction()) {
                dbSession.setTransactionSuccessful();
                dbSession.endTransaction();
            }
        } else{
             if (dbSession.getDatabaseHandle().inTransaction()) {
                dbSession.setTransactionSuccessful();
                dbSession.endTransaction();
            }
        }

        List<WorkActionSpec> startActions = actionListProvider.getStartStateSpecs(workSpecId);
        // Save & Start Action needs all of: the addForm preference (default true), a work the
        // current user may act on, a tracking form, at least one start-state action, and either
        // check-in not required or the check-in feature off.
        if (preferences.getBoolean("addForm", true)
                && currentWork.isActionableByCurrentUser(null, currentWork)
                && formEditFragment != null && formEditFragment.isTracking()
                && startActions != null && startActions.size() > 0
                && (!this.checkInRequired || !checkInFeatureEnabled)) {
            saveAndStartAction.setText("Save & Start Action");
            saveAndStartAction.setVisibility(View.VISIBLE);
        } else {
            saveAndStartAction.setVisibility(View.GONE);
        }

        boolean isEligibleToAssign = actionListProvider.hasAssignableActionsForWorkSpec(workSpecId, true);
        // Assign is offered only for a tracking form on a work that is not checked in, with
        // assignable actions and assignment allowed by the work spec.
        if (isEligibleToAssign
                && formEditFragment != null && formEditFragment.isTracking()
                && !currentWork.isCheckedIn() && approvalService.canAssignActions(workSpecId)) {

            saveAndAssignAction.setText("Save and Assign action");
            saveAndAssignAction.setVisibility(View.VISIBLE);
        } else {
            saveAndAssignAction.setVisibility(View.GONE);
        }

        saveDialog.setView(saveDialogView);
        // Touches outside the dialog don't dismiss it, so one of the buttons must be chosen.
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.show();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                boolean onSubmit = false;
                // Action types passed to performFormAction: 1 save, 2 save & new, 3 save & start
                // action, 4 save & assign.
                performFormAction(onSubmit, 1);
            }
        });

        saveAndNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                boolean onSubmit = false;
                performFormAction(onSubmit, 2);
            }
        });

        saveAndStartAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                boolean onSubmit = false;
                performFormAction(onSubmit, 3);
            }
        });

        saveAndAssignAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                boolean onSubmit = false;
                performFormAction(onSubmit, 4);
            }
        });

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                // Discard skips performFormAction and leaves the screen; anything already saved by
                // the transaction above stays saved.
                exitWorkScreen();
            }
        });
    }

    public void startLocationCapture(int taskType, String ids) {
        // Whether location is captured depends on the work spec; when it isn't, the work is
        // completed at once with no location result.
        boolean isLocationRequired = approvalService.isCaptureLocation(workSpecId);
        if (isLocationRequired) {
            // The setting defaults to "1"; only "2" suppresses the capture dialog and passes that
            // setting as the accuracy key plus the work-form flag.
            String locationServiceSettings = preferences.getStringOr("locServCheckInCheckOut", "1");
            Intent captureLocationIntent = LocationCaptureActivity.createIntent(getApplicationContext());
            Bundle args = new Bundle();
            args.putBoolean("isLocationCheckMandatory", false);
            if (locationServiceSettings.equals("2")) {
                args.putBoolean("showDialog", false);
                args.putString("key_reqLocAccuracy", locationServiceSettings);
                args.putBoolean("workForm", true);
            } else {
                args.putBoolean("showDialog", true);
            }
            args.putBoolean("captureSelfie", false);
            // The bundle fixes action 5 with selfie and draft off; the caller's task type and
            // shared employee ids are passed through unchanged.
            args.putInt("currentAction", 5);
            args.putBoolean("saveAsDraft", false);
            args.putInt("type", taskType);
            args.putString("workSharingEmpIds", ids);
            captureLocationIntent.putExtras(args);
            // Request code 4 marks the location capture result.
            startActivityForResult(captureLocationIntent, 4);
        } else {
            // Without capture, completion runs against the transaction database with a null
            // location argument.
            DatabaseSession db = DatabaseSessionProvider.getInstance(getApplicationContext()).getTransactionDatabase();
            completeWork(db, null, taskType, ids);
        }
    }

    public void assignEmployeesToWork() {
        DatabaseSession db = DatabaseSessionProvider.getInstance(getApplicationContext()).getSharedDatabase();
        // Only work specs that have assignable non-automatic-flagged actions go further; the false
        // argument is passed through as the DAO expects.
        boolean hasAutomaticAction = actionListProvider.hasAssignableActions(db, workSpecId, false);
        if (hasAutomaticAction) {
            List<WorkActionSpec> actions = actionListProvider.queryActiveActionSpecs(db, workSpecId);
            if (actions != null && actions.size() > 0) {
                // Assignments go to the work's current assignee, or, when none is set, to the
                // employee id stored in preferences.
                Long empId = (currentWork.getAssignedTo() != null)
                        ? currentWork.getAssignedTo()
                        : preferences.getLongFrom(db, "employeeId");
                for (WorkActionSpec actionSpec : actions) {
                    // Only actions whose assignment flag is explicitly false are handled; a null
                    // flag skips the action.
                    if (actionSpec.getActionAssignmentEnabled() != null && !actionSpec.getActionAssignmentEnabled()) {
                        // The latest active assignment for this action and work is updated in
                        // place; a new one is created only when none exists, which avoids
                        // duplicates.
                        WorkActionAssignment assignment = assignmentRepo.findLatestActive(db, actionSpec.getId(), workId, currentWork.getRemoteId());
                        if (assignment == null) {
                            assignment = new WorkActionAssignment();
                        }
                        assignment.setEmpId(empId);
                        assignment.setWorkId(workId);
                        assignment.setWorkSpecId(workSpecId);
                        assignment.setWorkActionSpecId(actionSpec.getId());
                        assignment.setDeleted(Boolean.FALSE);
                        // Manual actions are marked dirty and automatic ones clean.
                        if (actionSpec.getManual()) {
                            assignment.setDirty(Boolean.TRUE);
                        } else {
                            assignment.setDirty(Boolean.FALSE);
                        }
                        assignment.setRejected(Boolean.FALSE);
                        assignmentRepo.saveAssignmentTo(db, assignment, null);
                        // Actionable flags and relevance are recalculated after each saved
                        // assignment, so they reflect every action processed so far.
                        workService.updateActionableFlags(db, approvalService, currentWork.getRecordId(), currentWork, false);

                        workService.updateRelevance(db, approvalService, currentWork.getRecordId(), currentWork);

                    }
                }
            }

        }
    }

    @Override
    public void onResult(Result locationResult) {
        final Status status = locationResult.getStatus();
        int statusCode = status.getStatusCode();
        // Only RESOLUTION_REQUIRED is acted on, by starting the system resolution under request
        // code 456; every other status code falls through with no action.
        switch (statusCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(this, 456);
                } catch (IntentSender.SendIntentException e){
                }
                break;
            default:
        }
    }

    public void updateWorkDescription(String workUniqueKey) {
        // Only the in-memory work is changed; nothing is written to the database here.
        currentWork.setWorkFieldsUniqueKey(workUniqueKey);
    }


    public boolean allItemsAccessible(List<Long> list) {
        // A null or empty list yields true.
        boolean result = true;
        if (list != null && list.size() > 0) {
            // The loop keeps going after a failure, so every id is queried. Example: for ids [5,
            // 7], if 7 has no valid history for this work the result is false.
            for (int i = 0; i < list.size(); i++) {
                if (!actionHistoryLoader
                        .hasValidHistories(list.get(i), workId)) {
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean allSubTasksAllowed(List<WorkSubTask> subTasks) {
        // Walks the sub-tasks loaded by loadSubTasks; when none are loaded the result is true.
        boolean result = true;
        if (this.subTasks != null && this.subTasks.size() > 0) {
            for (WorkSubTask subTask : this.subTasks) {
                // Sub-tasks the user may not add never change the result; one the user may add but
                // that has no existing child work for this spec makes the result false.
                if (subTaskDao.hasAddPermission(subTask.getParentWorkSpecId(),
                        subTask.getRemoteId(),
                        currentWork.getLocalFormId())) {
                    if (!childWorkLookup.existsForParentAndSubTask(
                            workSpecId,
                            subTask.getRemoteId())) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }



    public void refreshViewMode() {
        // Edit mode uses the edit toolbar and hides the action row; view mode uses the collapsing
        // toolbar and shows the action row.
        if (isEditMode) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarEdit);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            toolbar.setTitle("Title");
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().A(true);
            getSupportActionBar().y(true);
            getSupportActionBar().C(R.drawable.back_arrow);

            actionRow.setVisibility(View.GONE);

            // A zero id or a temporary work counts as new, so the title reads "Create", otherwise
            // "Edit".
            if (workId == 0 || workService.isTemporaryWork(workId)) {
                // The cached title is preferred over workName and lowercased; for example a cached
                // title "Site Visit" produces "Create site visit".
                if (!TextUtils.isEmpty(cachedWorkTitle)) {
                    getSupportActionBar().J("Create " + cachedWorkTitle.toLowerCase());
                } else {
                    getSupportActionBar().J("Create " + workName.toLowerCase());
                }
            } else {
                if (!TextUtils.isEmpty(cachedWorkTitle)) {
                    getSupportActionBar().J("Edit " + cachedWorkTitle.toLowerCase());
                } else {
                    getSupportActionBar().J("Edit " + workName.toLowerCase());
                }
            }
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().A(true);
            getSupportActionBar().y(true);
            getSupportActionBar().C(R.drawable.back_arrow);

            actionRow.setVisibility(View.VISIBLE);

            // View mode titles follow the same preference order with the prefix "View".
            if (!TextUtils.isEmpty(cachedWorkTitle)) {
                collapsingToolbar.setTitle("View " + cachedWorkTitle.toLowerCase());
            } else {
                collapsingToolbar.setTitle("View " + workName.toLowerCase());
            }
            // The listener returns true for every event, so the collapsing toolbar consumes all
            // touches.
            collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();
        // Existing fragments are removed before the one for the current mode is chosen, and the
        // bottom bar is shown only in view mode.
        removeFragments(t);
        if (isEditMode) {
            t.r(editFragment);
            bottomBar.setVisibility(View.GONE);
        } else {
            t.r(detailsFragment);
            bottomBar.setVisibility(View.VISIBLE);
        }
        t.f();

    }

    @Override
    public void onToolClick(View clickedButton, int position, Long actionSpecId) {
        // A null button means the call did not come from a visible click, so no selection is
        // recorded in the adapter.
        if (clickedButton != null)
            historyAdapter.addSelection(actionSpecId);
        Long workToolActionId = historyRepository.getToolId(actionSpecId);
        MobileAppTool mobileAppTool1 = MobileAppToolDao.getInstance(getApplicationContext()).getToolById(workToolActionId);
        // Tools of type 2 open their attachments screen for this work, and the method returns
        // before any form handling.
        if (AppUtils.isToolTypeMatch(mobileAppTool1.getToolType(), 2)) {
            startActivity(ToolAttachmentsActivity.createIntent(this, workToolActionId, Long.valueOf(workId)));
            return;
        }
        AppRepository.getInstance(getApplicationContext()).getRemoteIdById(workId);
        Long localWorkId = workId;
        ToolHistoryDao trackerToolHistoryDAO = ToolHistoryDao.getInstance(getApplicationContext());
        // The history entry is looked up by local work id and tool id; a recorded response means
        // the tool was already submitted.
        boolean toolHistoryHasResponse = trackerToolHistoryDAO.hasResponse(
                trackerToolHistoryDAO.getIdByClientSideId(localWorkId, workToolActionId));

        Intent intent;
        // With no linked form spec or an existing response, the read-only request summary opens
        // instead of a form.
        if (TextUtils.isEmpty(mobileAppTool1.getFormSpecUniqueId()) || toolHistoryHasResponse) {
            intent = RequestSummaryActivity.createIntent(getApplicationContext(), actionSpecId, localWorkId);
        } else {
            // Before opening an editable tool form, the current employee must be allowed to edit
            // this work; otherwise a configurable message is shown, with a built-in default text.
            if (!canEditWorkById(getApplicationContext(), currentWork.getLocalId(), currentEmployee.getId())){
                Toast.makeText(hostActivity,
                        preferences.getStringOr("key_action_based_role_restriction_error_message",
                        "You don't have permission to perform this action."),
                        Toast.LENGTH_LONG).show();
                return;

            }
            intent = AdvancedFormActivity.createAppToolFormIntent(
                    this,
                    mobileAppTool1.getFormSpecUniqueId(),
                    mobileAppTool1.getToolId(),
                    workId
            );
        }

        startActivity(intent);
    }

    public void showCheckOutConfirmation(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("Work checkout is mandatory for this action do you want to check out")
                .setPositiveButton(context.getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Check-out runs first; the switch then mirrors whether this work is still
                        // the stored check-in work, with a zero id never counting as checked in.
                        AppUtils.performCheckOut(context, null, false, true);
                        if (AppUtils.isSameId(workId, preferences.getLong("checkInWork")) && workId != 0) {
                            // The listener is detached while the switch is set in code, so
                            // onCheckedChanged does not fire and start another check-in or
                            // check-out, then reattached.
                            checkInSwitch.setOnCheckedChangeListener(null);
                            checkInSwitch.setChecked(true);
                            checkInLabel.setText(R.string.check_out);
                            checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                        } else {
                            checkInSwitch.setOnCheckedChangeListener(null);
                            checkInSwitch.setChecked(false);
                            checkInLabel.setText(R.string.check_in);
                            checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by Back or an outside touch, so the user must answer Yes
        // or No.
        dialog.setCancelable(false);
    }


    public void openCurrentLocationDialog(final Long customerId, final String customerName, String customerUniqueFieldValue) {
        // The callback carries the customer's name as title, its local id, and the unique field
        // value in the action slot; no continue options are set.
        CurrentLocationCallback currentLocationCallback = new CurrentLocationCallback();
        currentLocationCallback.setTitle(customerName);
        currentLocationCallback.setLocalCustomerId(customerId);
        currentLocationCallback.setAction(customerUniqueFieldValue);
        currentLocationCallback.setCheckInOutContinueOptionsDto(null);

        Intent intent = new Intent(hostActivity, CaptureCurrentLocationDialogActivity.class);
        intent.putExtra("object", currentLocationCallback);
        // Request code 1001 marks the current-location dialog's result.
        startActivityForResult(intent, 1001);
    }


    public void performFormAction(boolean onSubmit, int onSubmitActionType) {
        // Only acts when the form is rendered and the fragment tagged formEdit is a
        // FormEditFragment; otherwise the chosen action is dropped.
        if (currentWork.isFormRendered() && getSupportFragmentManager().findFragmentByTag("formEdit") != null
                && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormEditFragment) {
            TrackingController formEditFragment = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
            if (formEditFragment != null) {
                // The action type from the save dialog is handed to the fragment's tracking state,
                // which does the actual save work.
                formEditFragment.setTrackingState(onSubmitActionType);
            }
        }
    }

    public void loadSubTasks() {
        // Must run before sub-task clicks or allSubTasksAllowed can see any sub-tasks; the false
        // argument is passed straight to the DAO.
        subTasks = subTaskDao.getSubTasks(workSpecId, false);
    }

    public void loadAttachments() {
        // Fills the list that onAttachmentClick checks; until it runs, attachment clicks are
        // ignored.
        actionList = attachmentRepo.getFormSpecs(workSpecId);
    }
}
