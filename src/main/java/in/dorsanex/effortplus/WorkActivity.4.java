/*
 * Shows a single work item and lets the user act on it. It builds label/value info rows from
 * configured field labels and resolves the button captions for the start, next and attachment
 * actions. It works out which next actions the current user may take by checking transition
 * conditions against saved form fields. It groups the work's action specs into timeline groups
 * with a status for each action, and runs the reject/unreject dialog. The methods share the loaded
 * `currentWork`, the ids `workId` and `workId2`, the DAO fields and several collapsible panels
 * that toggle between shown and gone.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionGroupDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkNextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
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
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.TimeLineViewGroup;
import in.dorsanex.siemens.R;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity listens for sync, navigation, checked-change and location events through its
 * interfaces. The DAOs and views it reads and writes are kept in the instance fields below.
 */
public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener,
        WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, e.a.a.a0.b_2 {

    private static String cachedWorkTitle;
    private static String rejectedLabel;
    private static String actionNameKey;
    private Double lastLatitude;
    private Double lastLongitude;
    /**
     * Ids of action specs hidden by visibility rules during the last `buildGroupedEntries` run;
     * the set is cleared and refilled on every run.
     */
    private Set<Long> skippedFormIds;
    /**
     * Local ids of the latest status-history records met while building the timeline, hidden
     * actions included.
     */
    private Set<Long> relatedSpecIds;
    private boolean actionPending;
    private LinearLayout actionsLayout2;
    private Work currentWork;
    private WorkDetailsFragment detailsFragment;
    private WorkHistoryFragment historyFragment;
    private LinearLayout attachmentsLayout;
    private TextView checkInTimeText;
    private WorkAttachmentsFragment attachmentsFragment;
    private LinearLayout actionsPanel;
    private TextView checkInLocationText;
    private SettingsStore preferences;
    private FormSpecDao formSpecRepo;
    private LinearLayout expandLayout;
    private TextView checkOutLocationText;
    private FormRepository actionRepository;
    private WorkSpecRepository approvalService;
    private WorkActionSpecDao actionListProvider;
    private WorkStatusHistoryDao actionHistoryLoader;
    private ImageView completedActionsArrow;
    private ImageView attachmentsArrow;
    private WorkStatusStore actionSpecRepository;
    private ImageView actionsToggle;
    private ProgressBar progressBar;
    private ImageView headerIcon;
    private WorkNextActionStore actionProvider;
    private LinearLayout attachmentsLayout2;
    private LinearLayout modifiedByRow;
    private TextView createdByView;
    private TextView headerTitle;
    private TextView modifiedByView;
    private WorksDao workService;
    private FieldSpecDao customerDao;
    private WorkSpecToolConfigStore historyRepository;
    private WorkActionInvitationDao invitationDao;
    private DatabaseWrapper dbSession;
    private boolean assignSharingEnabled;
    private RelativeLayout bottomBar;
    private boolean detailsCollapsed;
    private WorkSpecFieldLabelsDao actionItemsService;
    /**
     * Cached item-type "2" field labels; `loadActionLabels` loads them only while this is still
     * null.
     */
    private ArrayList<WorkSpecFieldLabel> actionAttributes;
    /**
     * Used as the context for text appearances in `addInfoRow` and for `AppUtils.showLocation`.
     */
    private WorkActivity hostActivity;
    private String actionLabel;
    private String defaultActionLabel;
    private String attachmentLabel;
    /**
     * Container that `addInfoRow` appends rows to, in call order.
     */
    LinearLayout actionRow;
    private WorkSharingMappingDao attachmentRepo2;
    /**
     * Display order of the "Attachment" label, kept after `loadActionLabels` returns.
     */
    private int attachmentIndex;
    private Double checkInLatitude;
    /**
     * Value view of the "Current Status" row, captured by `addInfoRow` so it can be updated later.
     */
    TextView completedStatus;
    private Double checkInLongitude;
    boolean isDirty2;
    private CheckoutConfigurationDao statusUpdater;
    /**
     * Local id of the work; passed as the local work id to history lookups, timeline items and
     * change notifications.
     */
    private long workId;
    /**
     * Passed wherever a work spec id is expected: label lookup, grouping of action specs and tool
     * configuration lookup.
     */
    private long workId2;
    private long endTime;
    /**
     * Set by `buildFormSpecIds` when the current action's form is still a draft and that same
     * action is offered again.
     */
    boolean draftEditMode;

    /**
     * Animates a view open or closed over 300 ms by tweening its layout height between 0 and its
     * measured height on every frame.
     */
    public static void toggleViewHeight(View view, boolean expand) {

        final Method onMeasureMethod;
        try {
            // `getDeclaredMethod` only finds an `onMeasure` declared on the view's own class, not
            // an inherited one. When it fails, the exception is swallowed and the height from the
            // last layout pass is used.
            onMeasureMethod = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            onMeasureMethod.setAccessible(true);
            onMeasureMethod.invoke(view, View.MeasureSpec.makeMeasureSpec(0, 0),
                    View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getMeasuredWidth(),
                            View.MeasureSpec.AT_MOST));
        } catch (Exception e) {
        }

        final int measuredHeight = view.getMeasuredHeight();

        // Expanding starts from 0 so the view grows into place; collapsing starts from its full
        // height.
        if (expand)
            view.getLayoutParams().height = 0;
        else
            view.getLayoutParams().height = measuredHeight;

        // The view must be visible before the animation starts, or an expanding view that is
        // currently gone would never be drawn.
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With a measured height of 200 and an interpolated time of 0.25, an expanding
                // view is 50 pixels tall and a collapsing one is 150.
                int newH = (int) (expand ? measuredHeight * interpolatedTime : measuredHeight * (1 - interpolatedTime));
                view.getLayoutParams().height = newH;
                // Without `requestLayout` the new height would not take effect until some
                // unrelated layout pass.
                view.requestLayout();

                // A collapsing view is set to gone only on the last frame, so its space is
                // released once the animation has finished.
                if (interpolatedTime == 1 && !expand) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the animation changes layout bounds, not just drawing.
                return true;
            }
        };

        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator(.5f));
        view.startAnimation(animation);
    }


    /**
     * Adds a label, a value and a separator for one visible field label to `actionRow`. The value
     * views for status, creator and modifier are remembered so other code can fill them in.
     */
    private void addInfoRow(WorkSpecFieldLabel fieldLabel) {
        // A null or empty label name becomes "" so the case-insensitive comparisons below never
        // run on null.
        String identifier = TextUtils.isEmpty(fieldLabel.getLabelName()) ? "" : fieldLabel.getLabelName();
        String format = TextUtils.isEmpty(fieldLabel.getCustomLabelName()) ? "" : fieldLabel.getCustomLabelName().toString().trim();
        // A label whose visibility is null or false produces no row at all.
        if (fieldLabel.getVisible() == null || !fieldLabel.getVisible())
            return;
        LinearLayout infoRowLayout = new LinearLayout(this);
        infoRowLayout.setOrientation(LinearLayout.VERTICAL);
        // Despite its name, this dimension is used as the height of the separator view.
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.separator_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomMargin);
        TextView label = new TextView(this);
        label.setTextAppearance(hostActivity, android.R.style.TextAppearance_Small);
        label.setTextColor(getResources().getColor(R.color.form_view_label_color));

        TextView value = new TextView(this);
        value.setTextAppearance(hostActivity, android.R.style.TextAppearance_Medium);
        value.setTextIsSelectable(true);
        value.setTextColor(getResources().getColor(R.color.form_view_value_color));

        // A non-empty custom name replaces the default label text on screen.
        if (TextUtils.isEmpty(format)) {
            label.setText(identifier);
        } else {
            label.setText(format);
        }
        // Matching uses the default label name, not the custom one, so renaming a label for
        // display does not break these hookups.
        if (identifier.equalsIgnoreCase("Current Status")) {
            this.completedStatus = value;
            this.completedStatus.setText(getString(R.string.created));
        } else if (identifier.equalsIgnoreCase("Created By")) {
            this.createdByView = value;
            // The whole "Created By" row is kept, not just its value, so the row can be shown or
            // hidden as a unit.
            this.attachmentsLayout2 = infoRowLayout;
        } else if (identifier.equalsIgnoreCase("Modified By")) {
            this.modifiedByView = value;
            this.modifiedByRow = infoRowLayout;
        }
        View separatorView = new View(this);
        separatorView.setBackgroundResource(R.color.separatorBackground);
        infoRowLayout.addView(label, createLabelLayoutParams());
        infoRowLayout.addView(value, createViewLayoutParams());
        infoRowLayout.addView(separatorView, layoutParams);
        actionRow.addView(infoRowLayout);
    }


    /**
     * Resolves the captions for the start, next and attachment actions, using each custom name
     * when it is non-empty. It then passes the start and attachment display orders to
     * `setupActionButtons`.
     */
    private void loadActionLabels() {
        this.actionLabel = getString(R.string.start_action);
        this.defaultActionLabel = getString(R.string.next_action);
        this.attachmentLabel = this.getResources().getString(R.string.add_attachment);
        int startDisplayOrder = 0;

        // Loaded only once per activity; later calls reuse the cached list.
        if (this.actionAttributes == null) {
            this.actionAttributes = this.actionItemsService.getByItemTypeOrdered(this.workId2, "2");
        }

        if (this.actionAttributes != null) {
            for (WorkSpecFieldLabel el : this.actionAttributes) {
                // For example, a "Start Action" label with custom name "Begin" and display order 3
                // gives the caption "Begin" and a start order of 3.
                if (el != null && el.getLabelName().equalsIgnoreCase("Start Action")) {
                    if (!TextUtils.isEmpty(el.getCustomLabelName())) {
                        this.actionLabel = el.getCustomLabelName();
                    }
                    startDisplayOrder = el.getDisplayOrder();
                } else if (el != null && el.getLabelName().equalsIgnoreCase("Next Action")) {
                    if (!TextUtils.isEmpty(el.getCustomLabelName())) {
                        this.defaultActionLabel = el.getCustomLabelName();
                    }
                    el.getDisplayOrder();
                } else if (el != null && el.getLabelName().equalsIgnoreCase("Attachment")) {
                    if (!TextUtils.isEmpty(el.getCustomLabelName())) {
                        this.attachmentLabel = el.getCustomLabelName();
                    }
                    this.attachmentIndex = el.getDisplayOrder();
                }
            }
            // Any kind that is missing from the list keeps its string-resource caption and a start
            // order of 0.
            this.setupActionButtons(startDisplayOrder, this.attachmentIndex, this.attachmentLabel);
        } else {
            // With no labels available, both orders are 0 and the attachment caption stays the
            // resource default.
            this.setupActionButtons(0, 0, this.attachmentLabel);
        }
    }


    /**
     * Returns the ids of the next actions that the current user can take on this work.
     *
     * @param db Database instance
     * @return Action spec ids, comma separated
     */
    private String buildFormSpecIds(DatabaseWrapper db) {
        List<WorkActionSpec> actionSpecs = new ArrayList<WorkActionSpec>();
        WorkActionSpec actionSpec;
        List<WorkActionSpec> filteredActions = new ArrayList<WorkActionSpec>();
        Form form;
        List<String> stateNames = new ArrayList<String>();

        // Latest status record for this work; it identifies the current action and its form.
        WorkStatusDto action = actionSpecRepository.getByLocalWorkIdResolved(db, currentWork.getLocalId());

        if (action != null && action.getLocalFormId() != null) {
            // The form is loaded only when the status points to one; otherwise it stays null.
            form = actionRepository.readFormById(db, action.getLocalFormId());
        } else {
            form = null;
        }
        if (action != null && action.getActionSpecId() != null) {
            actionSpec = actionListProvider.queryActionSpecById(db, action.getActionSpecId());

            // The work moves on to the next actions when the current action has no form, or when
            // its form exists and is not a draft. A null draft flag counts as submitted.
            if ((actionSpec != null && actionSpec.getFormSpecUniqueId() == null) ||
                    (
                            actionSpec != null && actionSpec.getFormSpecUniqueId() != null && action.getLocalFormId() != null
                                    && form != null && (form.getDraft() != null && !form.getDraft() || form.getDraft() == null)
                    )
                    ) {
                // Candidate next actions that follow the current action for this work.
                actionSpecs = actionProvider.getNextActionsFilteredOn(db, action.getActionSpecId(), currentWork.getLocalId());
            } else if (actionSpec != null) {
                // While the current action's form is still a draft, the same action is offered again.
                draftEditMode = actionSpec.getFormSpecUniqueId() != null && form != null && form.getDraft() != null && form.getDraft();
                // The form is required but is still a draft or not found, so the current action is
                // the only candidate.
                actionSpecs.add(actionSpec);
            }
        } else {
            // With no current action, the candidates are the start-state actions of the work spec.
            actionSpecs = actionListProvider.getStartStateSpecs(action.getWorkSpecId());
        }
        if (action != null && action.getActionSpecId() != null && actionSpecs != null && actionSpecs.size() > 0) {
            // Conditions are checked only when the draft flag is explicitly false. A null flag
            // lets the candidates through unfiltered.
            if (action != null && action.getLocalFormId() != null && form != null && form.getDraft() != null && !form.getDraft()) {
                WorkNextActionSpecConditionDao mTargetActionSpecConditionDao = WorkNextActionSpecConditionDao
                        .getInstance(this.getApplicationContext());

                FieldSpecDao fieldSpecDao = FieldSpecDao
                        .getInstance(this.getApplicationContext());

                FieldsDao fieldsDao = FieldsDao
                        .getInstance(this.getApplicationContext());

                for (int i = 0; i < actionSpecs.size(); i++) {
                    // Conditions attached to the transition from the current action to this
                    // candidate.
                    ArrayList<WorkNextActionSpecConditionsDto2> conditions = mTargetActionSpecConditionDao
                            .findByActionAndNextSpecWith(db, action.getActionSpecId(),
                                    actionSpecs.get(i).getId());
                    if (conditions != null && conditions.size() > 0) {
                        stateNames.add(actionSpecs.get(i).getRuleName());
                        // Conjunction 0 combines the conditions with OR, any other value with AND
                        boolean conditionsMet = conditions.get(0).getFieldConjunction().intValue() != 0;

                        // For example, OR conditions A false then B true: the result starts false,
                        // A leaves it false and B makes it true. AND conditions A true then B
                        // false: the result starts true, A keeps it true and B sets it false.
                        for (int j = 0; j < conditions.size(); j++) {
                            WorkNextActionSpecConditionsDto2 spec = conditions.get(j);

                            // Only field-type 1 conditions are evaluated; any other type leaves
                            // the running result unchanged.
                            if (spec.getFieldType().intValue() == 1) {
                                // The field spec is resolved in the action form's spec by the
                                // condition's target expression, then matched to the saved field
                                // of that form.
                                FieldSpec fieldSpec = fieldSpecDao.findBySelectorIn(db,
                                        actionRepository
                                                .getFormSpecIdById(db, action.getLocalFormId()),
                                        spec.getTargetFieldExpression());
                                FormField formField = null;
                                if (fieldSpec != null) {
                                    formField = fieldsDao
                                            .findFieldMatchingType(db, action.getLocalFormId(),
                                                    fieldSpec.getFieldSpecId());
                                }

                                // A value of 1 makes the condition read the field from the work's
                                // own form instead of the action form.
                                if (spec.getWorkOrActionField() != null && spec.getWorkOrActionField().intValue() == 1) {
                                    fieldSpec = fieldSpecDao.findBySelectorIn(db,
                                            actionRepository
                                                    .getFormSpecIdById(db, currentWork.getLocalFormId()),
                                            spec.getTargetFieldExpression());
                                    if (fieldSpec != null) {
                                        formField = fieldsDao
                                                .findFieldMatchingType(db, currentWork.getLocalFormId(),
                                                        fieldSpec.getFieldSpecId());
                                    }
                                }
                                if (formField != null) {
                                    boolean matchFound = AppUtils
                                            .evaluateCondition(db, formField.getLocalValue(),
                                                    formField.getRemoteValue(),
                                                    fieldSpec.getFieldType(), spec);
                                    // Each condition is combined using its own conjunction value,
                                    // not only the first condition's.
                                    if (spec.getFieldConjunction().intValue() == 0
                                            ? conditionsMet || matchFound
                                            : conditionsMet && matchFound) {
                                        conditionsMet = true;
                                        continue;
                                    }
                                }
                                // Reached when a condition fails or its field cannot be resolved.
                                // Either way the running result becomes false at that point.
                                conditionsMet = false;
                            }
                        }

                        if (conditionsMet) {
                            filteredActions.add(actionSpecs.get(i));
                        }
                    } else {
                        // A candidate with no conditions on its transition is always kept.
                        filteredActions.add(actionSpecs.get(i));
                    }
                }
            } else {
                filteredActions = actionSpecs;
            }
        } else {
            filteredActions = actionSpecs;
        }

        // Becomes a comma-separated list of ids, or stays empty when nothing qualifies.
        String formSpecIds = "";
        if (filteredActions != null && filteredActions.size() > 0) {
            for (WorkActionSpec value : filteredActions) {
                // Candidates that are null or rejected by the form rules for this work are
                // dropped.
                if (value == null ||
                        !workService.checkFormRulesDefault(
                                value, currentWork)) {
                    continue;
                }

                // Candidates the current user cannot act on are also dropped.
                if (!currentWork.isActionableByCurrentUser(value.getId(), currentWork)) {
                    invitationDao.hasUnsyncedInvitations(currentWork.getLocalId());
                    continue;
                }
                // For example, qualifying ids 5 and 9 give "5,9".
                formSpecIds += (TextUtils.isEmpty(formSpecIds) ? value.getId()
                        : ("," + value.getId()));
            }
        }

        return formSpecIds;
    }

    /**
     * Returns the fragment registered under the "formEdit" tag only when it is a `FormFragment`,
     * typed as a `TrackingController`; otherwise returns null.
     */
    private TrackingController getFormEditFragment() {
        Fragment fragment = this.f1().e("formEdit");
        if (fragment == null) {
            return null;
        }
        if (!(fragment instanceof FormFragment)) {
            return null;
        }
        return (TrackingController) fragment;
    }

    /**
     * Builds one timeline entry for an action spec in a group. Its status comes from the latest
     * history record for that action and that record's form.
     */
    private TimeLineViewAction createWorkItem(WorkActionGroupSpec group, WorkActionSpec spec) {
        // Stays null when visibility should come from the form rules. It is set to false only for
        // a pending action where `isOnStartDate` holds, which hides that entry.
        Boolean isReadOnly = null;
        TimeLineViewAction workItem = new TimeLineViewAction();
        workItem.setLocalWorkId(workId);
        workItem.setWorkSpecId(workId2);
        workItem.setWorkActionSpec(spec);
        workItem.setGroupId(group.getGroupId());
        workItem.setGroupHeading(group.getGroupName());

        WorkStatusHistoryDto history = actionHistoryLoader.findLatestByWorkActionDefault(workId, spec.getId());
        workItem.setWorkStatusHistory(history);
        boolean m = isOnStartDate(spec.getId());

        // No history yet means the action has not been performed.
        if (history == null) {
            workItem.setActionStatus(TimeLineViewAction.ActionStatus.PENDING);
            if (m) {
                isReadOnly = false;
            }
        } else {
            if (history.getLocalFormId() != null) {
                Form form = actionRepository.getForm(history.getLocalFormId());
                // A saved form that is still a draft gives `DRAFT` status.
                if (form != null && form.getDraft() != null && form.getDraft()) {
                    TimeLineViewAction.ActionStatus status = TimeLineViewAction.ActionStatus.DRAFT;
                    workItem.setActionStatus(status);
                } else {
                    // A submitted form starts as `COMPLETED` and may be refined.
                    // `hasMatchingFieldOne` takes precedence and gives `DEVIATION`, then
                    // `hasMatchingFieldTwo` gives `VALIDATION`, then `isOnStartDate` gives
                    // `ACCOUNTANT_FEEDBACK`.
                    workItem.setActionStatus(TimeLineViewAction.ActionStatus.COMPLETED);
                    if (form != null) {
                        boolean isMarked = hasMatchingFieldOne(spec.getId(), form);
                        if (isMarked) {
                            workItem.setActionStatus(TimeLineViewAction.ActionStatus.DEVIATION);
                        } else {
                            boolean check = hasMatchingFieldTwo(spec.getId(), form);
                            if (check) {
                                workItem.setActionStatus(TimeLineViewAction.ActionStatus.VALIDATION);
                            } else {
                                boolean check2 = m;
                                if (check2) {
                                    workItem.setActionStatus(TimeLineViewAction.ActionStatus.ACCOUNTANT_FEEDBACK);
                                }
                            }
                        }
                        Date date = null;
                        // A form that has a remote id and is not dirty shows the server
                        // modification time. Any other form shows the local modification time.
                        if (form.getRemoteId() != null && (form.getDirty() == null || !form.getDirty())) {
                            date = form.getServerModificationTime();
                        } else {
                            date = form.getLocalModificationTime();
                        }
                        workItem.setDate(date);
                    }

                }

            } else {
                // History with no form is `COMPLETED` and carries no date.
                workItem.setActionStatus(TimeLineViewAction.ActionStatus.COMPLETED);
            }
        }
        // An explicit flag overrides the form-rule check.
        boolean visible = isReadOnly == null ? workService.checkFormRulesDefault(spec, currentWork) : isReadOnly;
        workItem.setVisible(visible);
        return workItem;
    }


    /**
     * Builds at most one synthetic, already completed group for the latest tool configuration of
     * the work spec. The group is returned only when that configuration is allowed for this work;
     * otherwise the list is empty.
     */
    private List<TimeLineViewGroup> createCompletedEntryList() {
        TimeLineViewGroup completedEntryGroup;
        List<TimeLineViewGroup> completedEntryList = new ArrayList<TimeLineViewGroup>();
        WorkSpecToolConfiguration entryConfig = this.historyRepository.findLatestByWorkSpec(this.workId2);
        if (entryConfig == null) {
            return completedEntryList;
        }
        if (!this.historyRepository.isAllowed(this.workId2, entryConfig.getLocalId(), this.workId)) {
            return completedEntryList;
        }

        MobileAppToolDao toolRepository = MobileAppToolDao
                .getInstance(getApplicationContext());
        MobileAppTool tool = toolRepository.getToolById(entryConfig.getMobileAppToolId());
        completedEntryGroup = new TimeLineViewGroup();
        completedEntryGroup.setLocalWorkId(this.workId);
        completedEntryGroup.setServerWorkId(this.workId2);
        completedEntryGroup.setWorkActionGroupSpec(null);
        // The group has no action-group spec and its single item has no action spec; the item
        // carries the tool configuration and tool ids instead.
        completedEntryGroup.setPDFTool(true);
        // The group is dated at the moment the list is built, not from any saved record.
        Date g = new Date();
        List<TimeLineViewAction> actionList = new ArrayList<TimeLineViewAction>();
        TimeLineViewAction completedEntryItem = new TimeLineViewAction();
        completedEntryItem.setLocalWorkId(this.workId);
        completedEntryItem.setWorkSpecId(this.workId2);
        completedEntryItem.setWorkActionSpec(null);
        completedEntryItem.setGroupId(null);
        completedEntryItem.setWorkSpecToolConfigId(entryConfig.getLocalId());
        completedEntryItem.setMobileAppToolId(tool.getToolId());
        completedEntryItem.setGroupHeading(tool.getToolName());
        completedEntryItem.setActionStatus(TimeLineViewAction.ActionStatus.COMPLETED);
        actionList.add(completedEntryItem);
        completedEntryGroup.setAllActionsCompleted(true);
        completedEntryGroup.setTimeLineViewActions(actionList);
        completedEntryGroup.setDate(g);
        // The list always holds exactly one item here, so the group is always added once this
        // point is reached.
        if (actionList.size() > 0) completedEntryList.add(completedEntryGroup);

        return completedEntryList;
    }

    /**
     * Builds the timeline as one `TimeLineViewGroup` per action group that has visible actions.
     * The tool group is placed right after the first group containing a visible end-state action.
     */
    private List<TimeLineViewGroup> buildGroupedEntries() {

        // Maps each group id to the action specs in that group.
        Map<Long, List<WorkActionSpec>> actionsGroupedBy = actionListProvider.getActionSpecsGroupedByKey(this.workId2);
        // Both sets are reused and cleared so that ids from an earlier build do not carry over.
        if (skippedFormIds == null) {
            skippedFormIds = new HashSet<Long>();
        } else {
            skippedFormIds.clear();
        }
        if (relatedSpecIds == null) {
            relatedSpecIds = new HashSet<Long>();
        } else {
            relatedSpecIds.clear();
        }
        Set<Long> formIds = actionsGroupedBy.keySet();
        // Specs without a group are filed under this default id.
        Long uncategorizedGroupId = WorkActionGroupSpec.DEFAULT_GROUP_ID;

        boolean hasUncategorizedList = formIds.contains(uncategorizedGroupId);
        List<WorkActionGroupSpec> groups = new ArrayList<>();
        if (formIds.size() > 0) {
            // The group ids are joined into one comma-separated argument for a single lookup.
            groups =
                    WorkActionGroupDao.getInstance(this.getApplicationContext()).getActionGroupsByIds(TextUtils.join(",", formIds));
        }

        // The synthetic "Uncategorized group" is appended after the fetched groups, so it always
        // comes last.
        if (hasUncategorizedList) {
            WorkActionGroupSpec uncategorizedGroup = new WorkActionGroupSpec();
            uncategorizedGroup.setGroupName("Uncategorized group");
            uncategorizedGroup.setGroupId(uncategorizedGroupId);
            uncategorizedGroup.setWorkSpecId(this.workId2);
            groups.add(uncategorizedGroup);
        }

        List<TimeLineViewGroup> flattenedList = new ArrayList<TimeLineViewGroup>();
        List<WorkActionSpec> items;
        boolean completed;
        boolean pdfPending = true;

        for (WorkActionGroupSpec group : groups) {
            TimeLineViewGroup entryGroup = new TimeLineViewGroup();
            entryGroup.setLocalWorkId(this.workId);
            entryGroup.setServerWorkId(this.workId2);
            entryGroup.setWorkActionGroupSpec(group);
            Date date = null;
            List<TimeLineViewAction> timeLineActionItems = new ArrayList<TimeLineViewAction>();
            completed = true;
            boolean endStateFound = false;
            items = actionsGroupedBy.get(group.getGroupId());
            for (WorkActionSpec item : items) {
                TimeLineViewAction workItem = createWorkItem(group, item);
                // The history id is recorded before the visibility check, so hidden actions
                // contribute too.
                if (workItem.getWorkStatusHistory() != null) {
                    this.relatedSpecIds.add(workItem.getWorkStatusHistory().getLocalId());
                }
                // Hidden actions are skipped and count toward neither completion nor end state.
                if (!workItem.isVisible()) {
                    skippedFormIds.add(item.getId());
                    continue;
                }
                endStateFound |= item.getEndState() != null && item.getEndState();
                // Stays true only while every visible action so far is `COMPLETED`; once false it
                // stays false for the group.
                completed &= workItem.getActionStatus() == TimeLineViewAction.ActionStatus.COMPLETED;

                if (completed) {
                    Date itemDate = workItem.getDate();
                    // Keeps the latest non-null date among completed items. For example, items
                    // dated day 1 and day 5 give the group day 5.
                    if (date == null || (itemDate != null && itemDate.after(date))) {
                        date = itemDate;
                    }
                }
                timeLineActionItems.add(workItem);
            }
            // A group with no visible actions keeps completed true, but it is then dropped because
            // its list is empty.
            entryGroup.setAllActionsCompleted(completed);
            entryGroup.setTimeLineViewActions(timeLineActionItems);
            if (completed) {
                entryGroup.setDate(date);
            }
            if (!timeLineActionItems.isEmpty()) flattenedList.add(entryGroup);

            // `pdfPending` ensures the tool group is inserted at most once per build.
            if (endStateFound && pdfPending) {
                flattenedList.addAll(createCompletedEntryList());
                pdfPending = false;
            }
        }
        return flattenedList;
    }

    /**
     * Asks the user to confirm toggling the work's rejected state, with wording that depends on
     * the current state. On confirmation it either opens a rejection-reason form or flips the flag
     * directly and saves.
     */
    private void showRejectDialog() {
        String message;
        if (currentWork.getRejected() != null && currentWork.getRejected().booleanValue()) {
            message = getResources().getString(R.string.unreject_dialog_title);
        } else {
            message = getResources().getString(R.string.reject_dialog_title);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                )
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The spec is loaded at click time, so any change made after the
                                // dialog opened is used.
                                WorkSpec workSpec = approvalService.getWorkSpec(workService.getWorkSpecIdFor(workId));
                                Intent rejInt;
                                // When the spec captures rejection reasons and names a rejection
                                // form, that form is opened with request code 1 instead of
                                // toggling the flag here.
                                if (workSpec.getCaptureRejectionReasons() != null && workSpec.getCaptureRejectionReasons() && workSpec.getRejectionFormSpecUniqueId() != null) {
                                    Long formSpecId = formSpecRepo.findByUniqueId(workSpec.getRejectionFormSpecUniqueId()).getId();
                                    // The modern engine uses `AdvancedFormActivity` in rejection
                                    // mode. Otherwise `FormActivity` is started with the
                                    // "fillForWorkRejection" action and the form spec id.
                                    if (preferences.isModernFormEngine()) {
                                        rejInt = AdvancedFormActivity.createEditIntent(WorkActivity.this, formSpecId, FormScreen.Mode.FILL_WORK_REJECTION_FORM);
                                    } else {
                                        rejInt = new Intent(WorkActivity.this, FormActivity.class);
                                        rejInt.setAction("fillForWorkRejection");
                                        rejInt.putExtra("form_spec_id", formSpecId);
                                    }
                                    startActivityForResult(rejInt, 1);
                                } else {
                                    Boolean isRejected = currentWork.getRejected();
                                    // A null flag counts as not rejected, so it becomes true.
                                    currentWork.setRejected(isRejected != null && isRejected ? false : true);
                                    // Marking the work dirty lets the change be picked up for sync
                                    // along with the rejection time and employee.
                                    currentWork.setDirty(Boolean.TRUE);
                                    currentWork.setRejectedTime(new Date());
                                    currentWork.setRejectedBy(preferences.getLong("employeeId"));
                                    workService.saveWorkDefault(currentWork, null, false);
                                    // `workId` is narrowed to int for the notification.
                                    AppUtils.notifyWorkChanged((int) workId, getApplicationContext());
                                }
                                // Runs in both branches, after either the form is launched or the
                                // work is saved.
                                o1();
                                dialog.dismiss();
                            }
                        }
                );
        builder.create().show();
    }

    /**
     * Applies the same transaction call to the details, history and attachments fragments; it does
     * not commit the transaction itself.
     */
    private void removeFragments(androidx.fragment.app.l transaction) {
        transaction.l(detailsFragment);
        transaction.l(historyFragment);
        transaction.l(attachmentsFragment);
    }

    /**
     * Wires the arrow that shows or hides `attachmentsLayout`, starting collapsed when
     * `detailsCollapsed` is set.
     */
    private void setupHistoryToggle() {
        if (detailsCollapsed) {
            attachmentsLayout.setVisibility(View.GONE);
            attachmentsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        attachmentsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While `detailsCollapsed` is true, every click collapses the panel and it can
                // never be expanded.
                if (attachmentsLayout.isShown() || detailsCollapsed) {
                    attachmentsLayout.setVisibility(View.GONE);
                    attachmentsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(attachmentsLayout, getApplicationContext());
                    attachmentsArrow.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
    }

    /**
     * Wires the completed-actions arrow toggle, refreshes the detail rows and makes the check-in
     * and check-out location texts open their coordinates on tap.
     */
    private void setupCoordinateViews() {
        this.completedActionsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WorkActivity.this.actionsLayout2.isShown()) {
                    WorkActivity.this.actionsLayout2.setVisibility(View.GONE);
                    WorkActivity.this.completedActionsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(WorkActivity.this.actionsLayout2, WorkActivity.this.getApplicationContext());
                    WorkActivity.this.completedActionsArrow.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
        // Called after the toggle is wired so the rows reflect the current work when the screen is
        // set up.
        this.updateDetailRows();

        this.checkInLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coordinates are read from the fields when tapped, so values updated after
                // setup are used.
                AppUtils.showLocation(WorkActivity.this.hostActivity, WorkActivity.this.checkInLocationText, null, null, WorkActivity.this.checkInLatitude, WorkActivity.this.checkInLongitude, false);
            }
        });
        this.checkOutLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the last known coordinates, not the check-in ones.
                AppUtils.showLocation(WorkActivity.this.hostActivity, WorkActivity.this.checkInLocationText, null, null, WorkActivity.this.lastLatitude, WorkActivity.this.lastLongitude, false);
            }
        });
    }

    /**
     * Wires the toggle for `actionsPanel`. Unlike the attachments toggle, it can still expand the
     * panel after starting collapsed under `detailsCollapsed`.
     */
    private void setupActionsToggle() {
        if (detailsCollapsed) {
            actionsPanel.setVisibility(View.GONE);
            actionsToggle.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        actionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `isShown` also checks the ancestors, so a panel inside a hidden parent counts as
                // not shown and gets expanded.
                if (actionsPanel.isShown()) {
                    actionsPanel.setVisibility(View.GONE);
                    actionsToggle.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(actionsPanel, getApplicationContext());
                    actionsToggle.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
    }
}
