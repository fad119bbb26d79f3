/*
 * Decides, each time the options menu is built, which work actions the current user may take on
 * the displayed work, and sets the bottom submit button's label, colour and enabled state to
 * match. The decision reads the loaded work, its status row, its action and next-work specs, the
 * permission groups and the employee preferences. Checks run in a fixed order, so later blocks
 * override earlier ones: the restricted-mode/invitation, online-work and blocked-action checks at
 * the end win over everything above them, including the read-only branch. The rest of the screen
 * expands and collapses sections and toggles the favorite flag, which feeds back into the menu.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.adapters.ToolsDrawerAdapter;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {

    /**
     * Static, so the value is shared by every instance of this screen rather than held per work.
     */
    private static String cachedWorkTitle;
    /**
     * Shown in completedAtText when a rejected work has a rejection time; static like
     * cachedWorkTitle.
     */
    private static String rejectedLabel;
    private Double latitude;
    private WorkSpecPermissionDao workPermissions;
    private Double longitude;
    private LinearLayout actionsLayout;
    private TextView rejectedStatusText;
    private boolean actionPopupEnabled;
    private boolean isSyncing;
    private boolean isDirty;
    private SwitchCompat checkInSwitch;
    LocationRequest locationRequest;
    private LinearLayout acceptButtonsLayout;
    private TextView checkInLabel;
    private String sourceActivityName;
    private ProgressDialog progressDialog;
    private LinearLayout completedActionsLayout;
    private Work currentWork;
    private LinearLayout invitationContainer;
    private WorkHistoryFragment workHistoryFragment;
    private LinearLayout attachmentsLayout;
    private LinearLayout actionsPanel;
    private SettingsStore preferences;
    private FormRepository actionRepository;
    private WorkSpecRepository approvalService;
    DrawerLayout drawerLayout;
    private WorkActionSpecDao actionListProvider;
    private WorkStatusHistoryDao actionHistoryLoader;
    private ImageView completedActionsArrow;
    private WorkActionVisibilityDao visibilityDao;
    private ImageView attachmentsArrow;
    private WorkStatusStore actionSpecRepository;
    private ImageView actionsToggle;
    private ImageView iconView;
    private WorkNextActionStore actionProvider;
    private LinearLayout actionsLayout1;
    private WorkNextWorkSpecDao dataHelper2;
    private EmployeeDao employeeDirectory;
    private WorksDao workService;
    private Button submitButton;
    private RelativeLayout bottomBar;
    private Button actionButton;
    private boolean checkInMode;
    private WorkActivity hostActivity;
    /**
     * Submit button label. onCreateOptionsMenu rewrites it on every rebuild, resetting it to
     * defaultActionLabel when history exists or to a "No ..." text when nothing can be done.
     */
    private String actionLabel;
    private FormToWorkAutoFillMappingDao ruleDetailService;
    private String defaultActionLabel;
    private FormAutoFillSpecDao ruleService;
    /**
     * When true, the menu keeps only the items this screen never hides, and the action row is
     * gone.
     */
    private boolean isReadOnly;
    private boolean actionPending;
    private TextView alertView;
    TextView completedAtText;
    boolean isDirty2;
    private LocationsDao dataHelper;
    /**
     * Server-side work id, used for history counts, next-work lookups and the assigned-to-me
     * check; the status store is keyed by the work's local id instead.
     */
    private long workId;
    private long workSpecId;
    private long localWorkId;
    private boolean completedActionsExpanded;
    private boolean attachmentsExpanded;
    private boolean workDetailsExpanded;
    private Long checkInTime;
    /**
     * Set while building the menu when the current action's form is still a draft, so that same
     * action is offered again instead of the next ones.
     */
    boolean draftEditMode;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh on every call, so each visibility below starts from the XML
        // defaults and nothing carries over from a previous build.
        getMenuInflater().inflate(in.dorsanex.siemens.R.menu.work, menu);
        // Read-only skips every permission check; saveWork and discardChanges are not touched here
        // and keep their inflated visibility.
        if (isReadOnly) {
            actionsLayout.setVisibility(View.GONE);
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
            menu.findItem(R.id.lastThreeWorks).setVisible(false);
            menu.findItem(R.id.monthTimeSheetReport).setVisible(false);
            menu.findItem(R.id.discardWork).setVisible(false);
            menu.findItem(R.id.workTools).setVisible(false);
            menu.findItem(R.id.webPrintForm).setVisible(false);
        } else {
            // Each preference defaults to true, so a missing key grants modify, add and delete.
            final boolean modifyJob = preferences.getBoolean("modifyJob", true);
            final boolean addJob = preferences.getBoolean("addJob", true);
            final boolean deleteJob = preferences.getBoolean("deleteJob", true);
            // In view mode the edit-only items are always hidden; webPrintForm depends on the work
            // spec.
            menu.findItem(R.id.saveWork).setVisible(false);
            menu.findItem(R.id.discardWork).setVisible(false);
            menu.findItem(R.id.discardChanges).setVisible(false);
            menu.findItem(R.id.monthTimeSheetReport).setVisible(false);
            menu.findItem(R.id.webPrintForm).setVisible(approvalService.isWebprintOnMobileEnabled(workSpecId));
            if (workSpecId == 532L) {
                menu.findItem(R.id.monthTimeSheetReport).setVisible(true);
            }
            WorkStatusDto statusDto = null;
            boolean actionable = false;
            boolean completed = false;
            if (currentWork != null) {
                // The work counts as completed only when the status row exists and its Boolean is
                // non-null and true; a null flag is treated as not completed.
                statusDto = actionSpecRepository.getByLocalWorkId(currentWork.getLocalId());
                actionable = currentWork.isActionableByCurrentUser(null, currentWork);
                if (statusDto != null && statusDto.getCompleted() != null && statusDto.getCompleted()) {
                    completed = true;
                }
            }
            // The preference is a comma-separated id list, split once and reused by every "is this
            // work within my scope" check below. A result other than -1 from AppUtils.indexOf
            // counts as membership.
            String employeeUnderId = preferences.getString("employeeUnderId");
            String[] employeeUnderIds = TextUtils.split(employeeUnderId, ",");
            boolean hasPermissionGroups = workPermissions.hasPermissionGroups(workSpecId);
            // Editing is considered only for a loaded work that is neither rejected nor completed.
            // With permission groups the type-3 check replaces the modifyJob preference.
            if (currentWork != null && (currentWork.getRejected() == null || !currentWork.getRejected()) && !completed) {
                if (hasPermissionGroups) {
                    // 3: edit permission
                    if (!workPermissions.hasPermissionOfType(workSpecId, 3)) {
                        menu.findItem(R.id.editWork).setVisible(false);
                    } else {
                        // Even with permission, edit appears only if the assignee or creator is in
                        // the id list, or the work has sharing enabled. Example: the list is
                        // "12,15" and assignedTo is 15, so edit is shown.
                        if (AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                                AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1  ||
                                currentWork.getWorkSharingEnabled()) {
                            menu.findItem(R.id.editWork).setVisible(true);
                        } else {
                            menu.findItem(R.id.editWork).setVisible(false);
                        }
                    }
                } else if (!modifyJob) {
                    menu.findItem(R.id.editWork).setVisible(false);
                } else {
                    if (AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                            AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1
                            || currentWork.getWorkSharingEnabled()) {
                        menu.findItem(R.id.editWork).setVisible(true);
                    } else {
                        menu.findItem(R.id.editWork).setVisible(false);
                    }
                }

            } else {
                menu.findItem(R.id.editWork).setVisible(false);
            }
            // A null favorite flag counts as not favorite, so the icon and title offer "Favorite".
            if (currentWork != null && currentWork.getFavorite() != null && currentWork.getFavorite()) {
                menu.findItem(R.id.favorite).setIcon(in.dorsanex.siemens.R.drawable.ic_favorite);
                menu.findItem(R.id.favorite).setTitle("Unfavorite");
            } else {
                menu.findItem(R.id.favorite).setIcon(in.dorsanex.siemens.R.drawable.ic_un_favaorite);
                menu.findItem(R.id.favorite).setTitle("Favorite");
            }
            if (currentWork != null) {
                if (isFormAvailable()) {
                    menu.findItem(R.id.workTools).setVisible(true);
                }
                // Any existing status history for this work switches the label from its field
                // value back to defaultActionLabel before the checks below may override it.
                if (actionHistoryLoader.countByWorkId(workId) > 0) {
                    actionLabel = defaultActionLabel;
                }
                // Online work turns the submit button into an enabled "Download work" button
                // instead of an action button; later blocks repeat this so that no disabling step
                // leaves it greyed out.
                if (!currentWork.isOnlineWork()) {
                    submitButton.setText(actionLabel);
                } else {
                    submitButton.setEnabled(true);
                    submitButton.setText("Download work");
                    submitButton.setTextColor(getPrimaryColor());
                }
                // Reject is hidden and the action row collapsed when the work is completed or the
                // spec forbids rejection.
                boolean canReject = approvalService.canRejectWork(workSpecId);
                if (completed || !canReject) {
                    menu.findItem(R.id.rejectWork).setVisible(false);
                    actionsLayout.setVisibility(View.GONE);
                } else {
                    boolean workRejected = currentWork.getRejected() != null && currentWork.getRejected();
                    // A rejected work within the user's scope shows the rejection banner instead
                    // of a reject item, and the accept and invitation rows are hidden.
                    if (workRejected &&
                            (AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                                    AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1
                                    || currentWork.getWorkSharingEnabled())) {
                        menu.findItem(R.id.rejectWork).setVisible(false);
                        actionsLayout.setVisibility(View.VISIBLE);
                        acceptButtonsLayout.setVisibility(View.GONE);
                        invitationContainer.setVisibility(View.GONE);
                        SimpleDateFormat simpleDateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
                        String dateString = "";
                        if (currentWork.getRejectedTime() != null) {
                            dateString = " on " + simpleDateFormat.format(currentWork.getRejectedTime());
                            completedAtText.setText(rejectedLabel);
                        }
                        // Own rejections use the string resource; others show the employee's full
                        // name, or the raw id when no name is found. Example: rejectedBy 42 with
                        // no stored name gives "Rejected by 42 on <formatted time>".
                        long rejectedBy = currentWork.getRejectedBy();
                        if (preferences.getLong("employeeId") == rejectedBy) {
                            rejectedStatusText.setText(getResources().getString(R.string.work_rejected_status) + dateString);
                        } else {
                            String rejectedByName = employeeDirectory.getFullNameByEmpId(rejectedBy);
                            if (TextUtils.isEmpty(rejectedByName)) {
                                rejectedStatusText.setText("Rejected by " + rejectedBy + dateString);
                            } else {
                                rejectedStatusText.setText("Rejected by " + rejectedByName + dateString);
                            }
                        }
                        // Styled as a blue underlined link, but it becomes visible and clickable
                        // only when the rejection form id is set and that form exists locally.
                        alertView.setTextColor(0xFF0000EE);
                        alertView.setPaintFlags(alertView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        if (currentWork.getRejectedFormId() != null && actionRepository.existsForm(currentWork.getRejectedFormId())) {
                            alertView.setVisibility(View.VISIBLE);
                            alertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The repository is initialized before the form screen opens
                                    // in VIEW mode, using the rejection form id read at click
                                    // time.
                                    FormRepository.initialize(hostActivity);
                                    Intent intent = AdvancedFormActivity.buildOpenFormIntent(WorkActivity.this, currentWork.getRejectedFormId(), FormController.ViewMode.VIEW, false);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            alertView.setVisibility(View.GONE);
                        }
                    } else {
                        menu.findItem(R.id.rejectWork).setIcon(in.dorsanex.siemens.R.drawable.ic_reject);
                        menu.findItem(R.id.rejectWork).setTitle(getResources().getString(R.string.reject));
                        actionsLayout.setVisibility(View.GONE);
                        // A work that is not rejected offers reject only when it is assigned to
                        // the current user.
                        if (!workService.isAssignedToMe(workId)) {
                            menu.findItem(R.id.rejectWork).setVisible(false);
                        }
                    }
                }

                boolean addForm = preferences.getBoolean("addForm", true);

                // A status row with no action spec means no action has been taken yet, so the
                // candidates are the spec's start-state actions. The button is enabled only if
                // forms may be added, the user can act, and at least one start action exists.
                if (statusDto != null && statusDto.getActionSpecId() == null) {
                    List<WorkActionSpec> nextActionList = actionListProvider.getStartStateSpecs(workSpecId);

                    if (!currentWork.isOnlineWork()) {
                        if (addForm && actionable && nextActionList != null && nextActionList.size() > 0) {
                            submitButton.setEnabled(true);
                            submitButton.setTextColor(getPrimaryColor());
                            menu.findItem(R.id.nextAction).setVisible(true);
                        } else {
                            menu.findItem(R.id.nextAction).setVisible(false);
                            submitButton.setEnabled(false);
                            actionLabel = "No Action";
                            submitButton.setText(actionLabel);
                            submitButton.setTextColor(Color.GRAY);
                        }
                    } else {
                        submitButton.setEnabled(true);
                        submitButton.setText("Download work");
                        submitButton.setTextColor(getPrimaryColor());
                    }
                } else {
                    List<WorkActionSpec> nextActionList = new ArrayList<>();
                    if (statusDto != null && statusDto.getActionSpecId() != null) {
                        Form form;
                        // Without a local form id a blank Form is used, so form is non-null in
                        // that case. When the current action has a form spec but no local form id,
                        // the branch below re-offers the current action.
                        if (statusDto.getLocalFormId() != null) {
                            form = actionRepository.getForm(statusDto.getLocalFormId());
                        } else {
                            form = new Form();
                        }
                        WorkActionSpec currentAction = actionListProvider.getActionSpec(statusDto.getActionSpecId());

                        // Move on to the filtered next actions when the current action needs no
                        // form, or when its form exists locally and is not a draft (draft false or
                        // null). Otherwise the current action is offered again. Example: the
                        // action has a form spec and the saved form has draft true, so only the
                        // current action is listed and draftEditMode becomes true.
                        if ((statusDto != null && currentAction != null && currentAction.getFormSpecUniqueId() == null) || (currentAction != null && currentAction.getFormSpecUniqueId() != null && statusDto.getLocalFormId() != null && form != null && ((form.getDraft() != null && !form.getDraft()) || form.getDraft() == null))) {
                            nextActionList = actionProvider.getNextActionsFiltered(statusDto.getActionSpecId(), currentWork.getLocalId());
                        } else if (currentAction != null) {
                            draftEditMode = currentAction.getFormSpecUniqueId() != null && form != null && form.getDraft() != null && form.getDraft();
                            nextActionList.add(currentAction);
                        }

                        if (nextActionList != null && nextActionList.size() > 0 && addForm && actionable) {
                            menu.findItem(R.id.nextAction).setVisible(true);
                            submitButton.setEnabled(true);
                            submitButton.setTextColor(getPrimaryColor());
                            if (currentWork.isOnlineWork()) {
                                submitButton.setEnabled(true);
                                submitButton.setText("Download work");
                                submitButton.setTextColor(getPrimaryColor());
                            }
                        } else {
                            // With the action popup enabled, having no next action also clears the
                            // popup and hides the check-in switch and label.
                            if (actionPopupEnabled){
                                AppUtils.updateActionPopup(getApplicationContext(),  null, false, true);
                                checkInSwitch.setVisibility(View.GONE);
                                checkInLabel.setVisibility(View.GONE);
                            }
                            menu.findItem(R.id.nextAction).setVisible(false);
                            submitButton.setEnabled(false);
                            // Greyed label built from the default, e.g. "No " plus the default
                            // label; online work still gets the enabled download button just
                            // below.
                            actionLabel = "No " + defaultActionLabel;
                            submitButton.setText(actionLabel);
                            submitButton.setTextColor(Color.GRAY);
                            if (currentWork.isOnlineWork()) {
                                submitButton.setEnabled(true);
                                submitButton.setText("Download work");
                                submitButton.setTextColor(getPrimaryColor());
                            }
                        }
                    }
                }
                // Whatever the branches above chose, nextAction ends up hidden here; only the
                // submit button state set above carries the outcome.
                menu.findItem(R.id.nextAction).setVisible(false);
                // While syncing, the item is left at its inflated visibility; otherwise it is
                // hidden.
                if (isSyncing) {
                    menu.findItem(R.id.lastThreeWorks);
                } else {
                    menu.findItem(R.id.lastThreeWorks).setVisible(false);
                }
                // Next work is offered only after an action has been taken and that action has
                // follow-on work specs, and then only if the user can act and may add jobs.
                if (statusDto != null && statusDto.getActionSpecId() != null) {
                    List<WorkSpec> nextWorkSpecs = new ArrayList<>();
                    if (statusDto.getActionSpecId() != null) {
                        nextWorkSpecs = dataHelper2.getNextWorkSpecs(statusDto.getActionSpecId());
                    }
                    if (nextWorkSpecs != null && nextWorkSpecs.size() > 0) {
                        menu.findItem(R.id.nextWork).setVisible(actionable && addJob);
                    } else {
                        menu.findItem(R.id.nextWork).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.nextWork).setVisible(false);
                }

                // Java binds && before ||, so this reads (assignee or creator in scope AND
                // assignable actions exist) OR reassignable actions exist; reassignable actions
                // alone pass this test. The item still needs a non-completed, non-shared work and
                // the spec's assign permission.
                if ((AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                        AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1) &&
                        actionListProvider.hasAssignableActionsForWorkSpec(workSpecId, false)
                        || actionListProvider.hasReassignableActions(workSpecId)) {
                    if (!completed &&
                            !currentWork.getWorkSharingEnabled()) {
                        if (approvalService.canAssignActions(workSpecId)) {
                            menu.findItem(R.id.assignActions).setVisible(true);
                        } else {
                            menu.findItem(R.id.assignActions).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.assignActions).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.assignActions).setVisible(false);
                }

                // The status store's unsynced check, the history loader's dirty check and the
                // can-reject-invitation flag (null treated as false) are combined below.
                boolean dirtyHistories = actionSpecRepository.hasUnsyncedWork(currentWork.getLocalId());
                boolean unsyncedHistories = actionHistoryLoader.hasDirtyHistories(currentWork.getLocalId());
                boolean canRejectInvitation = currentWork.getCanRejectInvitation() == null ? false : currentWork.getCanRejectInvitation();
                // True only when none of the three flags is set; any pending local change or open
                // invitation blocks discarding.
                boolean isRucentEdited = dirtyHistories || unsyncedHistories || canRejectInvitation ? false : true;

                if (!currentWork.isCurrentUserActionable() && isRucentEdited && !currentWork.isOnlineWork()) {
                    // 4: delete permission
                    if (currentWork.getCreatedBy().equals(preferences.getEmployeeId()) && (workPermissions.hasPermissionGroups(workSpecId) ? workPermissions.hasPermissionOfType(workSpecId, 4) : deleteJob)) {
                        menu.findItem(R.id.discardWork).setVisible(true);
                    } else {
                        menu.findItem(R.id.discardWork).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.discardWork).setVisible(false);
                }

                // Runs after everything above for a rejected work, so it overrides the earlier
                // edit, favorite, next-action and assign choices. Edit is reopened only for the
                // creator with edit rights, by permission group or by modifyJob.
                if (currentWork != null && currentWork.getRejected() != null && currentWork.getRejected()) {
                    menu.findItem(R.id.favorite).setVisible(false);
                    menu.findItem(R.id.nextAction).setVisible(false);
                    // Online rejected work keeps its enabled download button; offline rejected
                    // work gets a disabled button.
                    if (!currentWork.isOnlineWork()) {
                        submitButton.setEnabled(false);
                    }
                    menu.findItem(R.id.nextWork).setVisible(false);
                    if (currentWork.getCreatedBy().equals(preferences.getEmployeeId())) {
                        if (workPermissions.hasPermissionGroups(workSpecId)) {
                            if (workPermissions.hasPermissionOfType(workSpecId, 3)) {
                                menu.findItem(R.id.editWork).setVisible(true);
                            } else {
                                menu.findItem(R.id.editWork).setVisible(false);
                            }
                        } else if (modifyJob) {
                            menu.findItem(R.id.editWork).setVisible(true);
                        } else {
                            menu.findItem(R.id.editWork).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.editWork).setVisible(false);
                    }
                    menu.findItem(R.id.saveWork).setVisible(false);
                    menu.findItem(R.id.discardWork).setVisible(false);
                    menu.findItem(R.id.discardChanges).setVisible(false);
                    menu.findItem(R.id.assignActions).setVisible(false);
                }
            } else {
                // With no work loaded, every action item is hidden and the submit button is
                // disabled.
                menu.findItem(R.id.favorite).setVisible(false);
                menu.findItem(R.id.nextAction).setVisible(false);
                submitButton.setEnabled(false);
                menu.findItem(R.id.nextWork).setVisible(false);
                menu.findItem(R.id.editWork).setVisible(false);
                menu.findItem(R.id.saveWork).setVisible(false);
                menu.findItem(R.id.discardWork).setVisible(false);
                menu.findItem(R.id.rejectWork).setVisible(false);
                menu.findItem(R.id.assignActions).setVisible(false);
                menu.findItem(R.id.discardChanges).setVisible(false);
                menu.findItem(R.id.workTools).setVisible(false);
            }
        }
        // Runs for read-only and editable screens alike. It reads the Integer state only after a
        // null check, so a missing state never matches.
        boolean isAcceptOrReject = currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState() == 1;
        // Restricted mode or an invitation state of 1 hides every action, whatever the branches
        // above decided.
        if (AppUtils.isRestrictedMode(getApplicationContext()) || isAcceptOrReject) {
            actionsLayout.setVisibility(View.GONE);
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            submitButton.setEnabled(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
            menu.findItem(R.id.workTools).setVisible(false);
        }
        // Online work may only be downloaded, so all per-work actions are hidden, while the submit
        // button keeps its download setup.
        if (currentWork != null && currentWork.isOnlineWork()) {
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
        }
        // Applied last, so a blocked action greys out the button and sets the "No ..." label even
        // after the online-work branches enabled it.
        if (currentWork != null && AppUtils.isActionBlocked(hostActivity, actionHistoryLoader, currentWork)) {
            menu.findItem(R.id.nextAction).setVisible(false);
            submitButton.setEnabled(false);
            actionLabel = "No " + defaultActionLabel;
            submitButton.setText(actionLabel);
            submitButton.setTextColor(Color.GRAY);
        }
        // The base class result is returned, so its own rule decides whether the built menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown and sets the static flag on SyncService back to true, so
        // syncing may resume once this screen is gone.
        SyncService.syncEnabled = true;
    }

    /**
     * The flag holds the state before the click and is flipped only after the height change, so
     * after the call it matches what is shown. The arrow shows "collapse" while the section is
     * open.
     */
    public void onExpandCollapseAttachmentsClicked(View view) {
        if (!attachmentsExpanded) {
            toggleViewHeight(attachmentsLayout, true);
            attachmentsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(attachmentsLayout, false);
            attachmentsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_expand_inverse));
        }
        attachmentsExpanded = !attachmentsExpanded;
    }

    /**
     * Same toggle pattern as attachments, with its own flag and arrow for the completed-actions
     * section.
     */
    public void onExpandCollapseCompletedActionsClicked(View view) {
        if (!completedActionsExpanded) {
            toggleViewHeight(completedActionsLayout, true);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(completedActionsLayout, false);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_expand_inverse));
        }
        completedActionsExpanded = !completedActionsExpanded;
    }

    /**
     * The "work details" toggle drives actionsPanel and actionsToggle and uses its own flag,
     * separate from the other two sections.
     */
    public void onExpandCollapseWorkDetailsClick(View view) {
        if (!workDetailsExpanded) {
            toggleViewHeight(actionsPanel, true);
            actionsToggle.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(actionsPanel, false);
            actionsToggle.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_expand_inverse));
        }
        workDetailsExpanded = !workDetailsExpanded;
    }

    /**
     * The event is logged even when no work is loaded; the menu is also refreshed in that case.
     */
    public void onFavoriteClick(View view) {
        AppUtils.logEvent("menuActionClick", "Favourite", "From work", getClass().getSimpleName());
        if (currentWork != null) {
            Boolean favorite = currentWork.getFavorite();
            // A null flag counts as not favorite, so the first click on a fresh work sets it to
            // true. The change is saved at once, and onCreateOptionsMenu picks the icon and title
            // from this flag.
            currentWork.setFavorite(favorite == null || !favorite);
            workService.saveWorkDefault(currentWork, null, false);
        }
        refreshOptionsMenu();
    }

}
