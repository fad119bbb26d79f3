/*
 * Screen for one work item that renders its attachment forms, its action history with per-row
 * access rules, its bottom bar, its check-in switch and its reassign button, and that reassigns
 * the work when the next action's conditions hold. The rendering methods all read shared instance
 * state: currentWork, the local work id workId, the spec id workId2, isReadOnly,
 * actionPopupEnabled and preferences. These must be set before any of them runs. History and
 * status queries go through the one shared DatabaseWrapper from DatabaseManager. Each list row is
 * inflated from list_item_work_action, and its click listener opens a form screen with request
 * code 1 (history) or 3 (attachments). A broadcast receiver refreshes the cached rank count and
 * the right drawer's history cursor.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import app.adapters.ToolsDrawerAdapter;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao2;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkActivity extends BaseActivity implements
        WorkSyncListener, NavigationListener, WorkSyncCallback, CompoundButton.OnCheckedChangeListener,
        LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {

    /**
     * Used only for its resources and theme when the filter icon is chosen in showActionHistory.
     */
    private WorkActivity hostActivity;
    /**
     * Local id of the work; the attachment query filters local_work_id on it and it is sent as the
     * "workId" extra.
     */
    private long workId;
    private boolean isDirty;
    private Work currentWork;
    private long endTime;
    private String workName;
    /**
     * Static and public, so every instance of this screen shares it; in showActionHistory its size
     * only chooses singular or plural wording for the empty-history message.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    private static String actionNameKey;
    /**
     * Static text shown in completedStatus when the last resolved status of the work is completed.
     */
    private static String completedStatusLabel;
    private boolean isReadOnly;
    private LinearLayout contentLayout;
    private LinearLayout firstInfoLayout;
    private LinearLayout actionsLayout2;
    private boolean assignSharingEnabled;
    private Button reassignButton;
    private FieldsDao attachmentManager;
    private EmployeeDao employeeDirectory;
    private ImageView headerIcon;
    private TextView attachmentsCountLabel;
    private String actionLabel;
    private String draftActionName;
    private HideSubTaskDao childWorkLookup;
    private LinearLayout attachmentsLayout;
    private boolean isDirty2;
    private TextView syncNoticeText;
    private TextView syncNoticeTitle;
    /**
     * Static, so the client outlives a single screen instance; onLocationReady builds it only
     * while it is null and reuses it afterwards.
     */
    public static com.google.android.gms.common.api.f_2 googleApiClient;
    private SimpleDateFormat timeFormat;
    private RelativeLayout bottomBar;
    private Button draftButton;
    private WorkActionSpecDao actionListProvider;
    private Button saveButton;
    private TextView alertView;
    boolean checkInMode;
    private SettingsStore preferences;
    private TextView checkInLabel;
    private Button actionButton;
    TextView completedAtText;
    private boolean actionPopupEnabled;
    private List<WorkSubTask> subTasks;
    private SwitchCompat checkInSwitch;
    private SubTaskDao subTaskDao;
    private Button submitButton;
    LocationRequest locationRequest;
    private ProgressDialog progressDialog;
    private Double lastLatitude;
    private Double lastLongitude;
    private LinearLayout thirdInfoLayout;
    private Double checkInLongitude;
    private FormRepository actionRepository;
    private WorksDao workService;
    private List<FormSpec> actionList;
    private LocationsDao dataHelper;
    /**
     * Spec id of the work, sent as the "work_spec_id" extra and used to filter history, subtasks
     * and linked action specs.
     */
    private long workId2;
    private SwitchCompat sortByNameSwitch;
    private WorkStatusHistoryDao actionHistoryLoader;
    private WorkStatusStore actionSpecRepository;
    private WorkAttachmentFormMappingDao attachmentRepository;
    TextView completedStatus;
    private FormSpecDao formSpecRepo;
    private WorkActionAssignmentDao assignmentRepo;
    private WorkHistoryFragment historyFragment;
    private WorkActionVisibilityDao teamLookup;
    private WorkActionVisibilityDao2 supervisorLookup;
    private CheckoutConfigurationDao statusUpdater;
    private WorkAttachmentsFragment attachmentsFragment;

    private SimpleDateFormat dateFormat;
    private Long created;
    private long endTime2;

    /**
     * Reacts to any broadcast it is registered for by syncing the cached rank counter and, unless
     * read-only, reloading the drawer history.
     */
    public class WorkRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentWork != null) {
                // Reads the stored rank update count from the works store for the same local work.
                Integer currentRank = workService.getRankUpdateCount(currentWork.getLocalId());
                // Only raises the cached count and never lowers it, and a null cached count stays
                // null; for example cached 2 and stored 5 gives 5, while cached 5 and stored 3
                // stays 5.
                if (currentWork.getCurrentRankUpdateCount() != null && currentWork.getCurrentRankUpdateCount() < currentRank) {
                    currentWork.setCurrentRankUpdateCount(currentRank);
                }
            }
            // Read-only mode skips both the drawer reload and the loading reset.
            if (!isReadOnly) {
                // gravity 5: the drawer on the right side
                if (historyAdapter != null && drawerLayout != null && drawerLayout.C(5)) {
                    // Builds a new history cursor filtered by spec id, local work id and the
                    // work's application number; currentWork is dereferenced here, so this runs
                    // only with a loaded work.
                    Cursor historyCursor = historyRepository.queryHistory(workId2, workId, currentWork.getApplicationNumber());
                    // Clears selections before swapping cursors so row selections from the old
                    // cursor do not carry onto the new rows.
                    historyAdapter.clearSelections();
                    historyAdapter.changeCursor(historyCursor);
                }
                // Runs whether or not the drawer was open, so the loading state is cleared after
                // every broadcast outside read-only mode.
                setLoading(false);
            }
        }
    }

    /**
     * Rebuilds the attachment-forms section from the form mappings of this work, one inflated row
     * per form, each with a view or edit link.
     */
    @SuppressLint("InflateParams")
    void reloadActionList1() {
        LinearLayout actionsLayout = (LinearLayout) attachmentsLayout.findViewById(R.id.worAttachmentsFormsLayout);
        TextView emptyView = (TextView) attachmentsLayout.findViewById(R.id.emptyWorAttachmentsFormsView);
        // Clears earlier rows first so a repeated call does not append duplicates.
        actionsLayout.removeAllViews();
        // Restricts rows to this local work and to forms whose temporary column holds the text
        // 'false', which leaves out forms still being filled.
        String selection = "work_attachments_form_mappings.local_work_id = " + workId + " AND forms.temporary='false'";
        Cursor formIdCursor = attachmentRepository.queryFormsForWork(
                workId, EffortProvider.WorkAttachmentFormMappings.CONTENT_URI, selection, null, null);

        // Only a non-empty cursor updates the count label and hides the empty view; a null or
        // empty cursor leaves both as they were.
        if (formIdCursor != null && formIdCursor.getCount() > 0) {
            // The label carries the row count, for example three mapped forms give
            // "Attachments(3)".
            attachmentsCountLabel.setText("Attachments(" + formIdCursor.getCount() + ")");
            emptyView.setVisibility(View.GONE);
            while (formIdCursor.moveToNext()) {
                LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_work_action, null);
                TextView formSpecNameView = (TextView) row.findViewById(R.id.historyActionSpecNameTxt);
                TextView completedTimeTxt = (TextView) row.findViewById(R.id.historyActionCompletedTimeTxt);
                TextView formIdentifierView = (TextView) row.findViewById(R.id.formIdentifierTxt); //form identifier
                TextView empNameTxt = (TextView) row.findViewById(R.id.historyActionEmpNameTxt);
                final TextView formViewTv = (TextView) row.findViewById(R.id.formViewId);  //view form
                // Column order from queryFormsForWork is form id in 0, form spec id in 1 and the
                // date string in 2.
                final Long formSpecId = formIdCursor.getLong(1);
                final Long formId = formIdCursor.getLong(0);
                String formSpecName;

                // The title comes from the spec id stored on the form itself, not from the spec id
                // in column 1.
                formSpecName = formSpecRepo.getTitle(Long.valueOf(actionRepository.getFormSpecIdByFormId(formId)));
                formSpecNameView.setText(formSpecName);

                String wi = actionRepository.getFormDescription(formId);
                // An empty or null description hides the identifier view instead of showing a
                // blank line.
                if (!TextUtils.isEmpty(wi)) {
                    formIdentifierView.setText(wi);
                } else {
                    formIdentifierView.setVisibility(View.GONE);
                }
                String date = formIdCursor.getString(2);
                // The stored date string is parsed by DateUtils2 and shown through timeFormat, so
                // it must be in a format that parser accepts.
                completedTimeTxt.setText(timeFormat.format(DateUtils2.parseDate(date)));
                String employeeName = employeeDirectory.getFirstName(actionRepository.getForm(formId).getFilledById().longValue());
                empNameTxt.setText(employeeName);
                Form form = actionRepository.getForm(formId);
                // A null draft flag counts as not a draft, so such forms get the "View" link.
                if (form != null && form.getDraft() != null && form.getDraft()) {
                    // With draftActionName "Form" this reads "Edit form (draft)"; draftActionName
                    // must be set before this method runs.
                    formViewTv.setText("Edit " + draftActionName.toLowerCase() + " (" + "draft" + ")");
                } else {
                    formViewTv.setText("View " + draftActionName.toLowerCase());
                }

                formViewTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.logEvent("actionClick", "viewWorkAttachmentForm", "From work", getClass().getSimpleName());
                        // A null or zero spec id makes the click only log the event and open
                        // nothing.
                        if (formSpecId != null && formSpecId != 0L) {
                            Intent intent;

                            // The form engine is chosen at click time, so a preference change
                            // between rendering and click takes effect.
                            if (preferences.isModernFormEngine()) {
                                // The modern engine opens the attachment in view mode, using the
                                // work's local id and whether the current user can act on it.
                                intent = AdvancedFormActivity.buildOpenFormIntent(WorkActivity.this, formId, 0L, currentWork.getLocalId(), currentWork.isCurrentUserActionable(), false, ActionModes.FormMode.VIEW, false);
                            } else {
                                //for form
                                intent = new Intent(WorkActivity.this, FormActivity.class);
                                intent.setAction("fillFormForWorkAttachMent");
                                intent.putExtra("_id", formId);
                                intent.putExtra("form_spec_id", formSpecId);
                                intent.putExtra("work_spec_id", workId2);
                                intent.putExtra("workId", workId);
                            }
                            // Request code 3 marks a return from an attachment form; history rows
                            // use 1.
                            startActivityForResult(intent, 3);
                        }
                    }
                });

                actionsLayout.addView(row);
            }
        }
        // The cursor is closed after the loop, including when it was empty.
        if (formIdCursor != null) {
            formIdCursor.close();
        }

    }

    /**
     * Completes or records the action on the shared database with no location attached.
     */
    void updateWorkStatus(final Long performedForm,
                          final long actionSpecId, boolean completed) {
        DatabaseWrapper database = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        completeWorkAction(database, performedForm, actionSpecId, completed, null);
    }

    /**
     * Entry point that renders the history section against the shared database.
     */
    void loadActionHistory() {
        DatabaseWrapper database = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        showActionHistory(database);
    }

    /**
     * Same as updateWorkStatus but passes a location record through to completeWorkAction.
     */
    void updateWorkStatusWithResult(final Long performedForm,
                                    final long actionSpecId, boolean completed, LocationRecord lat) {
        DatabaseWrapper database = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        completeWorkAction(database, performedForm, actionSpecId, completed, lat);
    }

    /**
     * Renders the history list in read-only mode, popup mode or for an invitation in state 1; in
     * every other case it hands off to setupActionList, then refreshes the bottom bar and status
     * view.
     */
    void showActionHistory(final DatabaseWrapper database) {
        LinearLayout expandList;

        // With no loaded work, read-only mode returns silently and other modes show a toast; both
        // return before the bottom bar and status view are refreshed.
        if (currentWork == null) {
            if (isReadOnly) {
                return;
            }
            Toast.makeText(this, workName + " is no longer available locally.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean isormRejected = false;
        // Sets isormRejected only when the invitation state is 1 and the work is flagged as an
        // invitation; null values for either count as false.
        if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState() == 1 && currentWork.isInvitation() != null && currentWork.isInvitation()) {
            isormRejected = true;
        }
        if (isReadOnly||actionPopupEnabled || isormRejected) {
            expandList = (LinearLayout) findViewById(R.id.expandCompletedActions1);
            expandList.setOrientation(LinearLayout.VERTICAL);
            expandList.removeAllViews();
            // Restores the saved sort preference onto the switch; false is the default when
            // nothing is stored.
            boolean sortByActionName = preferences.getBoolean("actionsHistoriesSortOrder", false);
            String getSelectedNameFromFilter = preferences.getStringOr("workActionName", "");

            ImageView filterButton = (ImageView) findViewById(R.id.sortByActionName);
            if (sortByActionName) {
                sortByNameSwitch.setChecked(true);
            } else {
                sortByNameSwitch.setChecked(false);
            }
            // A saved action-name filter switches the filter icon to its notification variant, so
            // the user can see a filter is active.
            if (!TextUtils.isEmpty(getSelectedNameFromFilter)) {
                filterButton.setImageDrawable(androidx.core.content.d.f_2.a(hostActivity.getResources(), R.drawable.ic_notification_advance_filter, hostActivity.getTheme()));
            } else {
                filterButton.setImageDrawable(androidx.core.content.d.f_2.a(hostActivity.getResources(), R.drawable.ic_advance_filter, hostActivity.getTheme()));
            }
            List<WorkStatusHistoryDto> historyList = actionHistoryLoader.queryHistoriesByWorkId(database, currentWork.getLocalId());
            TextView textView = new TextView(this);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null or empty history list falls through to the empty-view branch below.
            if (historyList != null && historyList.size() > 0) {
                TextView emptyView = (TextView) findViewById(R.id.emptyWorkActionHistoryView);
                emptyView.setVisibility(View.GONE);
                for (final WorkStatusHistoryDto currentHistory : historyList) {
                    View representation = layoutInflater.inflate(R.layout.list_item_work_action, null);
                    TextView actionNameText = (TextView) representation.findViewById(R.id.historyActionSpecNameTxt);
                    TextView identifierInfo = (TextView) representation.findViewById(R.id.formIdentifierTxt);
                    TextView timePerformedTxt = (TextView) representation.findViewById(R.id.historyActionCompletedTimeTxt); //work action created time
                    TextView formViewId = (TextView) representation.findViewById(R.id.formViewId); //view form
                    TextView doneBy = (TextView) representation.findViewById(R.id.historyActionEmpNameTxt);//work action performed employee name

                    Date time;
                    // Prefers the server-created time and falls back to the local creation time
                    // for rows not yet synced.
                    if (currentHistory.getCreatedTime() != null) {
                        time = currentHistory.getCreatedTime();
                    } else {
                        time = currentHistory.getLocalCreationTime();
                    }
                    timePerformedTxt.setText(AppUtils.getDateTimeFormat(getApplicationContext()).format(time));

                    ActionSpec currentActionSpec = actionListProvider.queryActionSpecById(database, currentHistory.getActionSpecId());
                    actionNameText.setText(currentActionSpec.getName());

                    String performedEmp = employeeDirectory.queryFullName(database, currentHistory.getModifiedBy());
                    doneBy.setText(performedEmp);

                    // Only rows with a local form get a view or edit link, an access check and an
                    // identifier; other rows keep their layout defaults.
                    if (currentHistory.getLocalFormId() != null) {
                        final Form historyForm = actionRepository.readFormById(database, currentHistory.getLocalFormId());
                        if (historyForm != null && historyForm.getDraft() != null && historyForm.getDraft()) {
                            formViewId.setText("Edit " + draftActionName.toLowerCase() + " (" + "draft" + ")");
                        } else {
                            formViewId.setText("View " + draftActionName.toLowerCase());
                        }

                        // Switches from the sync title to the sync notice only once, while the
                        // notice is still hidden and the title shown, and only for a dirty row,
                        // meaning its action has not synced yet.
                        if (currentHistory.getLocalFormId() != null && currentHistory.getDirty() && syncNoticeText.getVisibility() == View.GONE && syncNoticeTitle.getVisibility() == View.VISIBLE) {
                            syncNoticeTitle.setVisibility(View.GONE);
                            syncNoticeText.setVisibility(View.VISIBLE);
                            syncNoticeText.setText(""); //done to clear previous text
                            syncNoticeText.setText(" " + "Work cannot be synced as action is not yet synced");
                        }
                        boolean actionAccessPermission = false;

                        // employeeUnderId is stored as a comma-separated list, so "12,15" splits
                        // into {"12","15"} for the creator and assignee checks below.
                        String empUnderIds = preferences.getStringFrom(database, "employeeUnderId");
                        String empId = preferences.getStringFrom(database, "employeeId");
                        String Data[] = empUnderIds.split(",");

                        // Gathers the action spec ids this user may open: those found for the
                        // user's own id, those assigned through subordinates, other specs linked
                        // to each subordinate spec under this work spec, and this row's spec if a
                        // subordinate modified its form history.
                        HashSet<Long> result = new HashSet<>();

                        List<Long> childActionSpecIds = assignmentRepo.getActionSpecIds(database, empUnderIds, currentWork);
                        for (Long id : supervisorLookup.getActionSpecIds(database, empId, currentWork)) {
                            result.add(id);
                        }
                        for (Long actionId : childActionSpecIds) {
                            result.add(actionId);
                        }
                        for (Long child : childActionSpecIds) {
                            List<Long> rheopSpecIds = teamLookup.findOtherActionSpecIds(database, child, workId2);
                            for (Long rheop : rheopSpecIds) {
                                result.add(rheop);
                            }
                        }
                        if (actionHistoryLoader.hasFormHistoriesModifiedBy(database, currentHistory.getLocalFormId(), empUnderIds)) {
                            result.add(currentHistory.getActionSpecId());
                        }
                        // Primary colour marks a link the user may open; black marks one they may
                        // not.
                        if (result.contains((currentHistory.getActionSpecId()))) {
                            formViewId.setTextColor(getPrimaryColor());
                            actionAccessPermission = true;
                        } else {
                            formViewId.setTextColor(getResources().getColor(R.color.black));
                        }
                        // Access is also granted when the creator or assignee appears in the
                        // subordinate list, or when work sharing is on; for example with
                        // {"12","15"} and creator 15, indexOf returns 1 and access is granted.
                        if ((currentWork.getCreatedBy() != null && AppUtils.indexOf(Data, String.valueOf(currentWork.getCreatedBy())) != -1) || (currentWork.getAssignedTo() != null && AppUtils.indexOf(Data, String.valueOf(currentWork.getAssignedTo())) != -1) || (currentWork.getWorkSharingEnabled())) {
                            formViewId.setTextColor(getPrimaryColor());
                            actionAccessPermission = true;
                        }
                        if (actionAccessPermission) {
                            // The identifier is shown only on rows the user may open, and only
                            // when the form has one.
                            if (historyForm != null && !TextUtils.isEmpty(historyForm.getIdentifier())) {
                                identifierInfo.setText(historyForm.getIdentifier());
                            } else {
                                identifierInfo.setVisibility(View.GONE);
                            }

                            formViewId.setOnClickListener(new View.OnClickListener() {
                                // The instance initializer resolves the action's form spec id
                                // once, when the listener is created, not on each click.
                                Long formSpecId;

                                {
                                    ActionSpec actionSpec = actionListProvider.queryActionSpecById(database, currentHistory.getActionSpecId());
                                    formSpecId = actionSpec.getFormSpecId();
                                }

                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("actionClick", "viewWorkHistory", "From work", getClass().getSimpleName());
                                    Intent intent;

                                    if (preferences.isModernFormEngine()) {
                                        // In the modern engine a null form, a null draft flag or a
                                        // draft opens for filling with the spec found by the
                                        // action's unique id; only a completed form opens in view
                                        // mode.
                                        if (historyForm == null || historyForm.getDraft() == null || historyForm.getDraft()) {
                                            ActionSpec actionSpec = actionListProvider.queryActionSpecById(
                                                    database, currentHistory.getActionSpecId());
                                            String uniqueId = actionSpec.getUniqueId();
                                            Long fillFormSpecId = formSpecRepo.findByUniqueIdInDb(database, uniqueId).getFormSpecId();
                                            // A missing or zero fill spec id makes the click do
                                            // nothing.
                                            if (fillFormSpecId == null || fillFormSpecId.longValue() == 0) return;
                                            intent = AdvancedFormActivity.createActionFormIntent(
                                                    WorkActivity.this, currentHistory.getLocalFormId(),
                                                    fillFormSpecId, formSpecId, currentWork.getLocalId());
                                            startActivityForResult(intent, 1);
                                        } else {
                                            intent = AdvancedFormActivity.buildOpenFormIntent(
                                                    WorkActivity.this, currentHistory.getLocalFormId(),
                                                    formSpecId, currentWork.getLocalId(),
                                                    currentWork.isCurrentUserActionable(), false,
                                                    ActionModes.FormMode.VIEW, false);
                                            startActivityForResult(intent, 1);
                                        }
                                    } else {
                                        intent = new Intent(WorkActivity.this, FormActivity.class);
                                        // The legacy path opens a completed form with blockEdit
                                        // and without waiting for a result; drafts and unknown
                                        // forms open for filling with request code 1.
                                        if (historyForm != null && historyForm.getDraft() != null && !historyForm.getDraft()) {
                                            intent.putExtra("_id", currentHistory.getLocalFormId());
                                            intent.putExtra("form_spec_id", actionRepository.getFormSpecIdByFormId(currentHistory.getLocalFormId()));
                                            intent.putExtra("blockEdit", true);
                                            intent.putExtra("currentWork", currentWork.isCurrentUserActionable());
                                            intent.putExtra("action_spec_id", formSpecId);
                                            startActivity(intent);

                                        } else {
                                            ActionSpec actionSpec = actionListProvider.queryActionSpecById(database, currentHistory.getActionSpecId());
                                            String uniqueId = actionSpec.getUniqueId();
                                            Long fillFormSpecId = formSpecRepo.findByUniqueIdInDb(database, uniqueId).getFormSpecId();
                                            if (fillFormSpecId == null || fillFormSpecId.longValue() == 0) return;
                                            intent.setAction("fill");
                                            intent.putExtra("form_spec_id", fillFormSpecId);
                                            intent.putExtra("_id", currentHistory.getLocalFormId());
                                            intent.putExtra("cameFromJobWorks", true);
                                            intent.putExtra("action_spec_id", formSpecId);
                                            startActivityForResult(intent, 1);

                                        }
                                    }
                                }
                            });
                        } else {
                            identifierInfo.setVisibility(View.GONE);
                        }
                    }
                    expandList.addView(representation);
                }

                // The last resolved status decides the status text: completed shows the static
                // label, otherwise the name of its action spec is shown.
                WorkStatusDto lastStatusDto = actionSpecRepository.getByLocalWorkIdResolved(database, currentWork.getLocalId());
                if (lastStatusDto != null && lastStatusDto.getCompleted()) {
                    if (completedStatus != null) {
                        completedStatus.setText(completedStatusLabel);
                    }
                } else if (lastStatusDto != null && lastStatusDto.getActionSpecId() != null) {
                    if (completedStatus != null) {
                        ActionSpec act = actionListProvider.queryActionSpecById(database, lastStatusDto.getActionSpecId());
                        completedStatus.setText(act.getName());
                    }
                }
                // A completed work hides the check-in controls; the completion time is written
                // only when one is recorded.
                if (lastStatusDto != null && lastStatusDto.getCompleted()) {
                    checkInSwitch.setVisibility(View.GONE);
                    checkInLabel.setVisibility(View.GONE);
                    Date cTime = lastStatusDto.getCompletionTime();
                    textView.setText(Html.fromHtml("<b>" + "Completed" + "</b>"));
                    if (lastStatusDto.getCompletionTime() != null) {
                        textView.setText(Html.fromHtml("<b>" + "Completed" + "</b>") + " at " + AppUtils.getDateTimeFormat(getApplicationContext()).format(cTime));
                        completedAtText.setText(Html.fromHtml("<b>" + "Completed" + "</b>") + " at " + AppUtils.getDateTimeFormat(getApplicationContext()).format(cTime));
                    }
                }
            } else {
                TextView emptyView = (TextView) findViewById(R.id.emptyWorkActionHistoryView);
                // With a saved filter name the message names selected actions, for example two
                // selected ids give "Selected actions not performed yet"; with no filter it reads
                // "No actions performed".
                if (!TextUtils.isEmpty(preferences.getStringOr("workActionName", ""))) {
                    if (selectedActionIds.size() > 1) {
                        emptyView.setText("Selected actions" + " not performed yet");
                    } else {
                        emptyView.setText("Selected action" + " not performed yet");
                    }
                } else {
                    emptyView.setText("No actions" + " performed");
                }
                emptyView.setVisibility(View.VISIBLE);

            }
        } else {
            setupActionList();
        }

        // Both branches reach here, so the bottom bar and status view follow whichever list was
        // just built.
        refreshBottomBar();
        updateStatusView(database);
    }

    /**
     * Shows or hides the screen's sections and buttons from the read-only flag, the action list,
     * online state, subtask permissions and whether the user can act on the work.
     */
    public void updateViewVisibility() {
        if (isReadOnly) {
            firstInfoLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            thirdInfoLayout.setVisibility(View.GONE);
            actionsLayout2.setVisibility(View.GONE);
            attachmentsLayout.setVisibility(View.GONE);
            if (submitButton != null) {
                submitButton.setEnabled(false);
            }
            // saveButton is assumed to be set whenever draftButton is, since only draftButton is
            // null-checked.
            if (draftButton != null) {
                draftButton.setEnabled(false);
                saveButton.setEnabled(false);
            }
        } else {
            // A missing work counts as not actionable.
            boolean isActionable = currentWork == null ? false : currentWork.isCurrentUserActionable();
            firstInfoLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            thirdInfoLayout.setVisibility(View.VISIBLE);
            actionsLayout2.setVisibility(View.VISIBLE);
            // Attachments show only when actions exist and popup mode is on; with no actions the
            // content section is hidden too.
            if (actionList != null && actionList.size() > 0) {
                if (!actionPopupEnabled) {
                    attachmentsLayout.setVisibility(View.GONE);
                } else {
                    attachmentsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                attachmentsLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            }
            if (draftButton != null) {
                // Draft and save appear only for works that are not online works; a null work
                // hides them.
                if (currentWork != null && !currentWork.isOnlineWork()) {
                    draftButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                } else {
                    draftButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                }
            }
            submitButton.setVisibility(View.VISIBLE);

            // Reassign stays hidden unless the user has subtask permission on this work and, per a
            // fresh read from the store, cannot act on it.
            if (currentWork != null && subTaskDao.hasSubTaskPermission(workId2, true, currentWork.getLocalFormId())) {
                // Reads the work again instead of using currentWork, so the actionable check
                // reflects the latest stored value.
                Work currentWorkAvailability = workService.getWork(currentWork.getLocalId());
                if (currentWorkAvailability.isCurrentUserActionable() == false) {
                    List<Long> reassignSubTaskActionIds = childWorkLookup.getActionSpecIdsForParent(workId2);
                    subTasks = subTaskDao.getSubTasks(workId2, true);

                    // Any disallowed subtask shows reassign; otherwise it is hidden only when
                    // every reassign action id is accessible, and an empty or null id list shows
                    // it.
                    if (!allSubTasksAllowed(subTasks)) {
                        reassignButton.setVisibility(View.VISIBLE);
                    } else if (reassignSubTaskActionIds != null && reassignSubTaskActionIds.size() > 0) {
                        if (allItemsAccessible(reassignSubTaskActionIds)) {
                            reassignButton.setVisibility(View.GONE);
                        } else {
                            reassignButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        reassignButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    reassignButton.setVisibility(View.GONE);
                }
            } else {
                reassignButton.setVisibility(View.GONE);
            }
            if (actionList != null && actionList.size() >= 0) {
                // An actionable user gets draft and save disabled and greyed; anyone else has both
                // enabled.
                if (isActionable && draftButton != null && saveButton != null) {
                    draftButton.setEnabled(false);
                    draftButton.setTextColor(Color.GRAY);
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.GRAY);
                } else {
                    if (draftButton != null) {
                        draftButton.setEnabled(true);
                        saveButton.setEnabled(true);
                    }
                }
            } else {
                if (draftButton != null && saveButton != null) {
                    draftButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                }
            }

            // Actionable or rejected works update the check-in status through AppUtils and hide
            // the switch; other works leave the check-in controls as they are.
            if (isActionable) {
                AppUtils.updateCheckInStatus(getApplicationContext(), null, false, true);
                checkInSwitch.setVisibility(View.GONE);
                checkInLabel.setVisibility(View.GONE);
            } else {
                boolean isRejected = currentWork != null && currentWork.getRejected() != null && currentWork.getRejected() == true;
                if (isRejected) {
                    AppUtils.updateCheckInStatus(getApplicationContext(), null, false, true);
                    checkInSwitch.setVisibility(View.GONE);
                    checkInLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLocationReady() {
        // The request is created only once, at high accuracy priority, and reused by later calls.
        if (locationRequest == null) {
            // no request yet, so create one
            locationRequest = new LocationRequest();
            locationRequest.h1(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }
        // An existing static client is reused; its boolean state is logged and then decides which
        // of its two calls is made.
        if (googleApiClient != null) {
            Log.d("google", googleApiClient.k() + "");
            if (googleApiClient.k()) {
                googleApiClient.m();
            } else {
                googleApiClient.d();
            }
        } else {
            // With no client yet, a builder is given the location API and this activity, and the
            // built client is stored in the static field before its first call.
            com.google.android.gms.common.api.f_2.a_2 mLocationClient = new com.google.android.gms.common.api.f_2.a_2(this);
            mLocationClient.a(com.google.android.gms.location.e_2.c);
            mLocationClient.b(this);
            mLocationClient.c(this);
            googleApiClient = mLocationClient.d();
            googleApiClient.d();
        }
    }

    /**
     * Reassigns the work when the conditions for the given action hold, or when the rule forces
     * it, and returns true only when it saved a new assignee.
     */
    public boolean applyWorkAssignment(Work work, WorkReassignmentDao repository, long actionSpecId) {
        DatabaseWrapper database = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        boolean conditionsSatisfied = false;
        // An action with no conditions returns false and leaves the work unchanged.
        List<WorkNextActionSpecConditionsDto> conditionList = repository.getConditionsForAction(actionSpecId);
        if (conditionList.size() != 0) {
            // The rule and the starting value come from the first condition only; conjunctions
            // must be numeric text or parseInt throws.
            long conditionRule = conditionList.get(0).getConditionRule();
            // The fold starts at true for an AND conjunction and at false for an OR conjunction,
            // so that neither starting value decides the result by itself.
            boolean tempConditionResult = Integer.parseInt(conditionList.get(0).getConjunction()) != 0;
            // Conditions whose field value is missing are skipped; for example with AND
            // conjunctions and results true then false, the fold goes true, true, false.
            for (WorkNextActionSpecConditionsDto condition : conditionList) {
                FormField formField = repository.getFieldValue(condition, work.getLocalId());
                if (formField != null) {
                    boolean result = AppUtils.evaluateCondition(formField, condition);
                    // conjunction 0 joins with OR, anything else with AND
                    if (Integer.parseInt(condition.getConjunction()) == 0) {
                        tempConditionResult = tempConditionResult || result;
                    } else {
                        tempConditionResult = tempConditionResult && result;
                    }
                }
            }
            // Rule 1 reassigns even when the fold comes out false.
            conditionsSatisfied = tempConditionResult;
            // The reassignment field id is taken from the first condition, and the manager found
            // in that field becomes the new assignee.
            long formFieldId = conditionList.get(0).getReassignFormFieldUniqueId();
            Long uniqueID = repository.getManagerId(work.getLocalId(), formFieldId);
            if (conditionsSatisfied || conditionRule == 1) {
                work.setAssignedTo(uniqueID);
                // Marking the work dirty flags it for the next sync.
                work.setDirty(Boolean.TRUE);
                // Writes the new assignee's employee row id into the work form's field value so
                // the form agrees with the work record.
                attachmentManager.updateEmployeeLocalValue(work.getLocalFormId(), employeeDirectory.getRowIdAsString(uniqueID));
                // The work is saved before assignEmployeesToWork runs, so that call sees the new
                // assignee.
                workService.saveWork(database, work, null, false);
                assignEmployeesToWork();
                return true;
            }
        }
        return false;
    }


}
