/*
 * Drives one work item's detail screen: it lists the item's sub-tasks with links to their assigned
 * works, shows its pending action invitations, and records status and action-history changes.
 * showSubTasks builds the sub-task views on the fly from DAO data. updateWorkAndStatus2 and
 * completeWorkAction both save currentWork first and then load or create its WorkStatusDto, decide
 * completion from the action's end state or end condition, and upsert it, with the
 * "dbLoggingEnabled" setting turned on before these writes and off after them. completeWorkAction
 * also writes a WorkStatusHistoryDto, recomputes flags and may restart the screen for a follow-up
 * work. Both write methods need currentWork loaded and expect workId2 to hold the work spec id and
 * workId the local work id.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Besides being the screen, it is the listener for work sync, results, checked-state changes and
 * location callbacks, so those callbacks run on this instance and share its fields.
 */
public class WorkActivity extends BaseActivity implements WorkSyncListener,
        ResultCallback, WorkSyncCallback,
        CompoundButton.OnCheckedChangeListener, LocationCallbacks,
        e.a.a.a0.b_2 {
    private static String cachedWorkTitle;
    private static String actionNameKey;
    /**
     * Filled by completeWorkAction with the reminder field ids of the current work's form; each id
     * leads to one work notification before the screen restarts.
     */
    public ArrayList<Long> actionIds;
    /**
     * Context used for every view built in showSubTasks and for the DAO and repository instances
     * fetched in completeWorkAction.
     */
    private WorkActivity hostActivity;
    /**
     * Copied into every action history row as its constraint-violated flag.
     */
    boolean isDirty2;
    /**
     * Local work id written into action history rows, while status rows take the local id from
     * currentWork.
     */
    private long workId;
    /**
     * Used as the work spec id: it keys sub-task lookup, new status rows, end-state checks,
     * invitation-reject permission and the spec view type check.
     */
    private long workId2;
    /**
     * Label of the work used in the "no longer available" and "has been completed" toasts.
     */
    private String workName;
    private RelativeLayout bottomBar;
    private Button actionButton;
    private String actionLabel;
    private boolean isDirty;
    /**
     * When true, the intent that relaunches this screen after a follow-up work gets
     * "start_action_required" set to false.
     */
    private boolean actionPending;
    /**
     * In read-only mode the missing-work toast is skipped and action history is not reloaded after
     * writes.
     */
    private boolean isReadOnly;
    /**
     * Holds the result of applyWorkAssignment; when true after a non-draft action,
     * completeWorkAction restarts the screen.
     */
    private boolean checkInMode;
    private WorkStatusStore actionSpecRepository;
    private FormRepository actionRepository;
    private FieldSpecDao customerDao;
    private WorkAttachmentFormMappingDao attachmentRepository;
    private FieldsDao attachmentManager;
    private CheckInLocationDao customerService;
    private WorksDao workService;
    private WorkActionSpecDao actionListProvider;
    /**
     * Work being shown and edited; the write methods mutate it and save it through workService.
     */
    private Work currentWork;
    private Work originalWork;
    private boolean detailsCollapsed;
    private WorkSpecRepository approvalService;
    private LocationsDao dataHelper;
    private WorkHistoryFragment detailsFragment;
    private LinearLayout expandLayout;
    private SimpleDateFormat dateFormat;
    private SettingsStore preferences;
    private ImageView headerIcon;
    private boolean assignSharingEnabled;
    private CollapsingToolbarLayout collapsingToolbar;
    private LinearLayout actionsLayout3;
    private Double lastLatitude;
    private Double lastLongitude;
    private WorkStatusHistoryDao actionHistoryLoader;
    private SubTaskDao subTaskDao;
    /**
     * Last sub-task list loaded by showSubTasks; null or empty selects the "No Sub Tasks."
     * message.
     */
    private List<WorkSubTask> subTasks;
    private LinearLayout subTasksLayout;
    private WorkReassignmentDao workActionRules;
    private WorkActionInvitationDao invitationDao;
    /**
     * Invitation views that showInvitations reveals and fills; they stay as they are when there
     * are no invitations.
     */
    private LinearLayout invitationContainer;
    private View invitationDivider;
    private LinearLayout invitationListLayout;

    /**
     * When currentWork is null it returns without touching the views, and shows a toast only
     * outside read-only mode. Otherwise it clears the sub-task layout and adds a block for each
     * sub-task that passes the availability test: a header row with the title and a toggle icon,
     * and below it one row per assigned work with a VIEW link. It always ends by calling
     * refreshViews.
     */
    void showSubTasks() {
        if (currentWork == null) {
            if (isReadOnly) return;
            Toast.makeText(this,
                    workName + " is no longer available locally.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        subTasks = subTaskDao.getSubTasks(workId2, false);
        subTasksLayout = (LinearLayout) findViewById(R.id.subTasksLayout);
        subTasksLayout.setOrientation(LinearLayout.VERTICAL);
        // Clearing first lets this method run again without stacking duplicate blocks.
        subTasksLayout.removeAllViews();
        TextView emptyNoRecords = new TextView(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (subTasks != null && subTasks.size() > 0) {
            TextView emptyView = (TextView) findViewById(R.id.emptySubTasksView);
            emptyView.setVisibility(View.GONE);
            for (final WorkSubTask subTask : subTasks) {
                // Since && binds tighter than ||, a sub-task shows when the form id is set and
                // either it is available for its parent spec and this form, or sub-task access is
                // allowed for the group (0 when null) and local id while the form has no sub-task
                // works.
                if (currentWork.getFormId() != null &&
                        (subTaskDao.isSubTaskAvailable(subTask.getParentWorkSpecId(), subTask.getSubTaskId(), currentWork.getFormId()) ||
                                workService.canAccessSubTasks(currentWork.getWorkGroupId() != null ? currentWork.getWorkGroupId() : 0L,
                                        currentWork.getLocalId()) && !workService.hasSubTaskWorks(currentWork.getFormId()))) {
                    LinearLayout stSubLayout = new LinearLayout(hostActivity);
                    stSubLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams stContainerPara = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0F);
                    LinearLayout stLayout = new LinearLayout(hostActivity);
                    stLayout.setOrientation(LinearLayout.HORIZONTAL);
                    stLayout.setPadding(5, 5, 5, 5);
                    // The title gets weight 4 and the toggle weight 1, so the title takes about
                    // four fifths of the header row.
                    LinearLayout.LayoutParams stContentPara = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 4.0f);
                    LinearLayout.LayoutParams stButtonPara = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f);
                    stButtonPara.gravity = Gravity.END;
                    TextView stTitle = new TextView(hostActivity);
                    stTitle.setText(subTask.getName());
                    final ImageView stButton = new ImageView(hostActivity);
                    stButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    stButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LinearLayout detailsLayout = (LinearLayout) ((View) view
                                            .getParent()).getTag();
                                    if (detailsLayout.getVisibility() == View.GONE) {
                                        detailsLayout.setVisibility(View.VISIBLE);
                                        stButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                                    } else {
                                        detailsLayout.setVisibility(View.GONE);
                                        stButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                                    }
                                }
                            });
                    stLayout.addView(stTitle, stContentPara);
                    stLayout.addView(stButton, stButtonPara);
                    stSubLayout.addView(stLayout);
                    LinearLayout stDetailLayout = new LinearLayout(hostActivity);
                    stDetailLayout.setOrientation(LinearLayout.VERTICAL);
                    // Details start expanded, so the visibility test below always picks the
                    // collapse icon.
                    stDetailLayout.setVisibility(View.VISIBLE);
                    Long workGroupId = currentWork.getWorkGroupId() == null ? 0L : currentWork.getWorkGroupId();
                    // Each map describes one work assigned to this sub-task; its "localWorkId"
                    // entry must be a String holding a number, or the cast or parseLong below
                    // throws.
                    List<HashMap<String, Object>> assignedWorksDetails = workService.getSubTaskWorkNames(subTask.getSubTaskId(), currentWork.getWorkId(), workGroupId);
                    if (assignedWorksDetails != null) {
                        if (stDetailLayout.getVisibility() == View.VISIBLE) {
                            stButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                        } else {
                            stButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                        }
                        // One row per assigned work: the form summary gets weight 2 and the VIEW
                        // link weight 1.
                        for (int i = 0; i < assignedWorksDetails.size(); i++) {
                            LinearLayout workLayoutDetail = new LinearLayout(hostActivity);
                            workLayoutDetail.setOrientation(LinearLayout.HORIZONTAL);
                            workLayoutDetail.setPadding(25, 15, 10, 15);
                            workLayoutDetail.setBackgroundColor(getResources().getColor(R.color.customer_list_bg_color));
                            LinearLayout.LayoutParams workHeaderPara = new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                            LinearLayout.LayoutParams workLinkPara = new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            Long localWorkId = Long.parseLong((String) assignedWorksDetails.get(i).get("localWorkId"));
                            Long assignedFormId = workService.getFormIdOf(localWorkId);
                            // Summary of the assigned work's form; null or empty becomes "" so the
                            // row still shows with a blank label.
                            String assignedFormValues = actionRepository.buildFormSummary(assignedFormId, false, true);
                            // This local TextView hides the workName field inside the loop.
                            TextView workName = new TextView(hostActivity);
                            if (TextUtils.isEmpty(assignedFormValues)) {
                                assignedFormValues = "";
                            }
                            workName.setText(assignedFormValues);
                            workName.setTextSize(16);
                            workLayoutDetail.addView(workName, workHeaderPara);
                            TextView workLinkButton = new TextView(hostActivity);
                            workLinkButton.setText("VIEW");
                            workLinkButton.setTextColor(getResources().getColor(
                                    R.color.accent_blueGray));
                            workLinkButton.setTextSize(16);
                            workLinkButton.setGravity(Gravity.CENTER);
                            // The sub-task and the work's map travel as view tags, so the shared
                            // listener reads them from whichever view was clicked.
                            workLinkButton.setTag(R.id.work_sub_task, subTask);
                            workLinkButton.setTag(R.id.work_local_id, assignedWorksDetails.get(i));
                            workLinkButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View clickedView) {
                                            WorkSubTask subTask = (WorkSubTask) clickedView
                                                    .getTag(R.id.work_sub_task);
                                            HashMap<String, Object> workDetailMap = (HashMap<String, Object>) clickedView
                                                    .getTag(R.id.work_local_id);
                                            // Opens another instance of this screen in view mode,
                                            // passing the sub-task's work spec id (parsed from a
                                            // String) and the assigned work's local id as "_id".
                                            Intent intent = new Intent(
                                                    WorkActivity.this,
                                                    WorkActivity.class);
                                            intent.putExtra("editMode", false);
                                            intent.putExtra("workSpecId",
                                                    Long.parseLong(subTask.getWorkSpecId()));
                                            intent.putExtra("_id", Long
                                                    .parseLong(workDetailMap
                                                            .get("localWorkId").toString()));
                                            WorkActivity.this
                                                    .startActivity(intent);
                                        }
                                    });
                            workLayoutDetail.addView(workLinkButton, workLinkPara);
                            stDetailLayout.addView(workLayoutDetail);
                        }
                    }
                    // Links the header row to its details so the toggle listener can find them
                    // through getTag.
                    stLayout.setTag(stDetailLayout);
                    stSubLayout.addView(stDetailLayout);
                    subTasksLayout.addView(stSubLayout);
                }
            }
        } else {
            // Only reached when the list is null or empty; if sub-tasks exist but none pass the
            // test, the empty view stays hidden and the section stays blank.
            TextView emptyView = (TextView) findViewById(R.id.emptySubTasksView);
            emptyView.setText("No Sub Tasks.");
            emptyView.setVisibility(View.VISIBLE);
        }
        refreshViews();
    }

    /**
     * Saves the work and updates its latest WorkStatus row (reusing the existing row if present,
     * creating a new one otherwise).
     *
     * @param db           writable database handle.
     * @param isWorkUpdate true => work flags and draft mode are applied to the work too.
     * @param actionSpecId the action spec to store in the status.
     * @param isDraftMode  draft flag stored in the work and the status.
     */
    void updateWorkAndStatus2(DatabaseWrapper db, boolean isWorkUpdate, Long actionSpecId, boolean isDraftMode) {

        // Only in work-update mode do the modified, action-started and draft flags change on the
        // work itself.
        if (isWorkUpdate) {
            currentWork.setModified(true);
            currentWork.setActionStarted(true);
            currentWork.setDraft(isDraftMode);
        }

        // A screen opened with the "nextWorkAction" action (case ignored) records the parent
        // action spec and parent local work from extras, each 0 when absent.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("nextWorkAction")) {
            currentWork.setParentActionSpecId(getIntent().getLongExtra("parentActionSpecId", 0L));
            currentWork.setParentLocalWorkId(getIntent().getLongExtra("parentLocalWorkId", 0L));
        }

        // The work is saved through the same db handle before its status row is read and written.
        workService.saveWork(db, currentWork, null, false);

        // Load the existing status row for this work or create a new one
        preferences.writeSetting(db, "dbLoggingEnabled", "true", false);
        WorkStatusDto st = actionSpecRepository.getByLocalWorkIdResolved(db, currentWork.getLocalId());
        // Without an existing row a new one is made with just the spec id and local work id; every
        // other field is set below.
        if (st == null) {
            EffortApplication.log("inside workActivity -> updateWorkAndStatus() -> creating new workStatudDto", "true");
            st = new WorkStatusDto();
            st.setWorkSpecId(workId2);
            st.setLocalWorkId(currentWork.getLocalId());
        }

        // Each call stamps the current time, marks the row dirty and copies the draft flag and
        // action spec from the arguments.
        st.setModifiedTime(new Date());
        st.setDirty(true);
        st.setDraft(isDraftMode);
        st.setActionSpecId(actionSpecId);
        EffortApplication.log("WorkActionSpecId", st.getActionSpecId() + "");
        if (st.getActionSpecId() != null) {
            WorkActionSpec ws = actionListProvider.getActionSpecById(st.getActionSpecId());
            if (ws != null) {
                EffortApplication.log("WorkActionSpec", ws.toString());
            }
        }

        if (st.getActionSpecId() != null) {
            // The end-state check short-circuits: when the action spec has an end state, the end
            // condition is never evaluated; a null action spec always leaves the row not
            // completed.
            boolean isWorkEndActionCondititonSatisfied = actionListProvider.hasEndState(db, workId2, st.getActionSpecId()) || Utils.isEndConditionMet(db, getApplicationContext(), st.getActionSpecId(), st.getFormId());

            EffortApplication.log("isWorkEndActionCondititonSatisfied", isWorkEndActionCondititonSatisfied + "");
            if (isWorkEndActionCondititonSatisfied) {
                st.setCompleted(true);
                st.setCompletedTime(new Date());
            } else {
                st.setCompleted(false);
            }
        } else {
            st.setCompleted(false);
        }

        // Link the checked-in customer's location when the work form refers to that customer
        if (currentWork.getFormId() != null && currentWork.getFormId() > 0) {
            Long workFormSpecId = actionRepository.getFormSpecIdById(db, currentWork.getFormId());
            if (workFormSpecId != null && workFormSpecId > 0) {
                Long customerSkeletonId = customerDao.findIdBySkeleton(db, workFormSpecId, EffortProvider.FieldSpecs.CUSTOMER_TYPE);
                if (customerSkeletonId != null && customerSkeletonId > 0) {
                    FormField customerField = attachmentManager.findFieldMatchingType(db, currentWork.getFormId(), customerSkeletonId);
                    if (customerField != null && customerField.getValue() != null && !TextUtils.isEmpty(customerField.getValue())) {
                        Long customerId = Long.parseLong(customerField.getValue());
                        if (Utils.isSameCustomer(customerId, preferences.getLong("checkInCustomer"))) {
                            Long currentCheckInLocationId = customerService.queryLatestIdByCustomer(db, customerId);
                            st.setCheckInLocationId(currentCheckInLocationId);
                        }
                    }
                }
            }
        }

        actionSpecRepository.upsertWorkStatus(db, st, null);
        EffortApplication.log("WorkStatus", st.toString());
        // Turns off the logging setting that was switched on before the status lookup.
        preferences.writeSetting(db, "dbLoggingEnabled", "false", false);

        refreshViews();

        // Action history display is rebuilt from the same db handle only outside read-only mode.
        if (!isReadOnly) {
            showActionHistory(db);
        }
    }

    /**
     * to show work pending invitation if present
     */
    public void showInvitations() {
        // With no visible invitations, null or empty, nothing is shown or changed.
        final List<WorkActionInvitation> invitations =
                invitationDao.getVisibleInvitations(currentWork);
        if (invitations == null) return;
        if (invitations.isEmpty()) {
            return;
        }

        // The container, the expand layout and the divider are all revealed together.
        invitationContainer.setVisibility(View.VISIBLE);
        expandLayout.setVisibility(View.VISIBLE);
        invitationDivider.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A single row stands for all invitations; it is appended and the list layout is not
        // cleared here, so each call adds another row.
        View invitationView = inflater.inflate(R.layout.list_item_work_action_invitation,
                null);
        invitationListLayout.addView(invitationView);

        TextView invitationTimeTxt = invitationView.findViewById(R.id.ActionInvitationTimeTxt);
        TextView durationTimeTv = invitationView.findViewById(R.id.durationTimeTv);
        Button acceptInvitation = invitationView.findViewById(R.id.accept_button);
        Button rejectInvitation = invitationView.findViewById(R.id.reject_button);

        // Wording follows the count: 1 invitation reads "Invitation?", 3 read "Invitations?".
        final String rejectMsg = "Are you sure you want to reject the following action" +
                (invitations.size() > 1 ? " Invitations?" : " Invitation?");
        final String acceptMsg = "Are you sure you want to accept the following action" +
                (invitations.size() > 1 ? " Invitations?" : " Invitation?");

        if (invitationTimeTxt != null) {
            // show the invitation time and how long it has been waiting
            Date i = invitations.get(0).getInvitedTime();
            // The fixed pattern text feeds formatElapsedSince, while the user-preferred formatter
            // produces the text that is displayed.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
            String invitationDate = timeFormat.format(i);
            String prefDate = Utils.getDateFormatter(getApplicationContext()).format(i);

            String timeDiff = formatElapsedSince(invitationDate, i);
            invitationTimeTxt.setText(prefDate);
            // The waiting line appears only when an elapsed time comes back non-empty.
            if (!TextUtils.isEmpty(timeDiff)) {
                durationTimeTv.setVisibility(View.VISIBLE);
                durationTimeTv.setText("Invitation waiting " + timeDiff);
            }
        }

        // Both buttons pass the whole invitation list to the same dialog; the flag tells accept
        // from reject.
        acceptInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvitationActionDialog(invitations, acceptMsg, true);
            }
        });
        rejectInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvitationActionDialog(invitations, rejectMsg, false);
            }
        });

        // The reject button is shown only when rejecting is allowed for this work
        if (Boolean.valueOf(approvalService.canRejectWorkActionInvitations(workId2))) {
            rejectInvitation.setVisibility(View.VISIBLE);
        } else {
            rejectInvitation.setVisibility(View.GONE);
        }
    }

    /**
     * Completes a work action, records it in the history and finishes or restarts this screen
     * when needed.
     *
     * @param db                 writable database handle (caller owns it).
     * @param actionSpec         action being completed.
     * @param formId             form captured with the action (0 if none).
     * @param isActionFormMapped true if the action has a form.
     * @param locationRecord     optional location for the action (may be null).
     */
    void completeWorkAction(DatabaseWrapper db, Long actionSpec, long formId, boolean isActionFormMapped,
                            LocationRecord locationRecord) {
        // The form counts as draft only when isDraft is non-null and true; with formId 0 an empty
        // Form is checked instead of reading one, and unmapped actions are never draft.
        final boolean formCompletedAsDraft;

        // A form saved as draft means the action still needs to be filled.
        if (isActionFormMapped) {
            Form localForm;
            if (formId != 0) {
                localForm = actionRepository.readFormById(db, formId);
            } else {
                localForm = new Form();
            }
            if (localForm.isDraft() != null && localForm.isDraft()) {
                formCompletedAsDraft = true;
            } else {
                formCompletedAsDraft = false;
            }
        } else {
            formCompletedAsDraft = false;
        }

        // The current action spec is set and saved on the work before its status is changed.
        currentWork.setCurrentActionSpecId(actionSpec);

        workService.saveWork(db, currentWork, null, false);

        /** Updating the work actionspecId. **/
        preferences.writeSetting(db, "dbLoggingEnabled", "true", false);
        // A status row must already exist for the work, since st is used without a null check.
        WorkStatusDto st = actionSpecRepository.getByLocalWorkIdResolved(db, currentWork.getLocalId());
        // Action spec and form id move onto the status only when no history row exists yet for
        // this work, action and form, so repeating a recorded action leaves them unchanged.
        if (actionHistoryLoader.findByWorkFormAction(db, st.getLocalWorkId(), actionSpec, formId) == null) {
            st.setActionSpecId(actionSpec);
            if (isActionFormMapped) {
                st.setFormId(formId);
            }
        }
        EffortApplication.log("WorkActionSpecId", st.getActionSpecId() + "");
        if (st.getActionSpecId() != null) {
            WorkActionSpec ws = actionListProvider.getActionSpecById(st.getActionSpecId());
            if (ws != null) {
                EffortApplication.log("WorkActionSpec", ws.toString());
            }
        }

        // The work ends when the action is an end state or the end condition is met.
        boolean isWorkEndActionConditionSatisfied = false;
        // Completion needs a non-draft form and either an end state or a met end condition; a
        // draft form keeps the work open even when the condition holds.
        if (st.getActionSpecId() != null) {
            isWorkEndActionConditionSatisfied = actionListProvider.hasEndState(db, workId2, st.getActionSpecId()) || Utils.isEndConditionMet(db,
                    getApplicationContext(), st.getActionSpecId(), st.getFormId());
            EffortApplication.log("isDraftForm", formCompletedAsDraft + "");
            EffortApplication.log("isWorkEndActionConditionSatisfied",
                    isWorkEndActionConditionSatisfied + "");
            if (!formCompletedAsDraft && isWorkEndActionConditionSatisfied) {
                // The location is tied to the work and saved with no provider.
                if (locationRecord != null) {
                    locationRecord.setProvider(null);
                    locationRecord.setAccuracy(90); // completed works store their location accuracy as 90
                    locationRecord.setLocalWorkId(currentWork.getLocalId());
                    dataHelper.saveLocation(db, locationRecord);
                }
                st.setCompleted(true);
                st.setCompletedTime(new Date());

                Toast.makeText(getApplicationContext(), "This " + workName + " has been completed.", Toast.LENGTH_LONG)
                        .show();
                // finish only schedules the screen to close; the status, history and work writes
                // below still run.
                finish();
            } else {
                st.setCompleted(false);
            }
        } else {
            st.setCompleted(false);
        }
        // Whatever the outcome, the status ends dirty, not draft and stamped with the current
        // time.
        st.setDirty(true);
        st.setDraft(false);
        st.setModifiedTime(new Date());

        actionSpecRepository.upsertWorkStatus(db, st, null);
        EffortApplication.log("WorkStatus", st.toString());

        // Form spec ids are rebuilt after the status upsert and saved with a second work save.
        currentWork.setFormSpecIds(buildFormSpecIds(db));

        workService.saveWork(db, currentWork, null, false);

        // The history row is looked up again by the same key; the found row is updated, otherwise
        // a new one is filled.
        WorkStatusHistoryDto existingActionHistory = actionHistoryLoader.findByWorkFormAction(db, st.getLocalWorkId(),
                actionSpec, formId);
        WorkStatusHistoryDto actionHistory = existingActionHistory == null ? new WorkStatusHistoryDto() : existingActionHistory;

        actionHistory.setWorkSpecId(workId2);
        actionHistory.setLocalWorkId(workId);
        actionHistory.setActionSpecId(actionSpec);
        actionHistory.setActionStatus(st.getActionStatus());
        if (isActionFormMapped) {
            actionHistory.setFormId(formId);
        }
        actionHistory.setCompleted(st.getCompleted());
        actionHistory.setCompletedTime(st.getCompletedTime());
        actionHistory.setDirty(true);
        actionHistory.setDraft(false);

        actionHistory.setModifiedTime(new Date());

        // The check-in location id is copied only when it is positive.
        if (st.getCheckInLocationId() != null && st.getCheckInLocationId() > 0) {
            actionHistory.setCheckInLocationId(st.getCheckInLocationId());
        }
        actionHistory.setConstraintViolated(isDirty2);

        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(getApplicationContext());
        // A "checkInWork" setting of 0 means no check-in; otherwise the matching open check-in's
        // local id, when found, is attached.
        Long checkInId = preferences.getLongOr("checkInWork", 0L);
        if (checkInId != 0) {
            Long localCheckInId = checkInOutLocationDao.findOpenId(db, checkInId);
            if (localCheckInId != null) {
                actionHistory.setCheckInId(localCheckInId);
            }
        }

        boolean isNextWorkOrderAutoCreated = false;

        // Actionable flags and relevance are recomputed after the history row is written, so they
        // see this action.
        actionHistoryLoader.upsert(db, actionHistory);

        workService.updateActionableFlags(db, approvalService, currentWork.getWorkSpecId(), currentWork, false);
        workService.updateRelevance(db, approvalService, currentWork.getWorkSpecId(), currentWork);

        if (!formCompletedAsDraft) {
            // A matching invitation rule marks a follow-up work; the work then takes the related
            // entity id from its form and is saved as modified.
            isNextWorkOrderAutoCreated = hasMatchingInvitationRule(currentWork.getFormId(), actionSpec, formId, workId, actionHistory.getActionStatus());
            if (isNextWorkOrderAutoCreated) {
                currentWork.setRelatedEntityId(attachmentManager.getRelatedEntityId(currentWork.getFormId()));
                currentWork.setModified(true);
                workService.saveWork(db, currentWork, null, false);
            }
        }

        preferences.writeSetting(db, "dbLoggingEnabled", "false", false);
        // Assignment rules apply only to a work still open with a set action; any exception is
        // dropped and checkInMode keeps its previous value.
        if (st.getActionSpecId() != null && !isWorkEndActionConditionSatisfied) {
            try {
                checkInMode = applyWorkAssignment(currentWork, workActionRules, st.getActionSpecId());
            } catch (Exception e) {
            }
        }

        if (isActionFormMapped) {
            // With a form, the action record is saved only when the form is not a draft and the prompt is allowed.
            if ((formCompletedAsDraft || Utils.shouldShowPrompt(this, 5)) && !formCompletedAsDraft) {
                saveActionRecord(db, actionHistory, locationRecord);
            }
        } else {
            saveActionRecord(db, actionHistory, locationRecord);
        }
        if (!isReadOnly) {
            loadActionHistory();
        }

        // For a spec with view type 1, WorksActivity.refreshMetrics is set.
        if (WorkSpecRepository.getInstance(hostActivity).getWorkSpec(Long.valueOf(workId2)).getViewType().intValue() == 1) {
            WorksActivity.refreshMetrics = true;
        }

        // A newly created follow-up work restarts this screen.
        if (!formCompletedAsDraft && (isNextWorkOrderAutoCreated || checkInMode)) {

            // Before restarting, one notification is shown per reminder field of the work form,
            // using the field label as title and its remark value plus a space as text.
            FieldsDao fo = FieldsDao.getInstance(hostActivity);
            actionIds = fo.getReminderFieldIds(currentWork.getFormId());
            if (actionIds != null) {
                for (Long val : actionIds) {
                    FormField formField = fo.getFieldById(val);
                    String remarkVal = fo.getReminderRemarksValue(formField) + " ";
                    String actionName = formField.getLabel();
                    Utils.showWorkNotification(hostActivity, actionName, remarkVal, currentWork.getWorkId(), currentWork.getWorkSpecId());
                }
            }
            // The work's form is marked dirty, then the screen finishes and relaunches with its
            // own intent, with "start_action_required" cleared when an action was pending.
            actionRepository.setDirty(currentWork.getFormId(), true);
            finish();
            Intent intent = getIntent();
            if (actionPending) {
                intent.putExtra("start_action_required", false);
            }
            startActivity(intent);
        }
    }
}
