/*
 * Shows one work item and carries it through its actions: saving and completing the work, starting
 * the form or location step an action needs, and reacting to broadcasts about refreshes, finished
 * syncs and downloaded PDFs. completeWork runs a fixed chain on one database transaction (save,
 * location record, next status, derived and linked fields, commit) and only then copies form
 * values, starts a sync and decides which screen comes next. startWorkAction picks one of three
 * paths (edit an existing form, fill a form for the action, or update status directly, with an
 * optional GPS capture first). Most methods share currentWork, workId, workId2 and hostActivity.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorkAttachmentDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecPermissionDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao2;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkActionConditionDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkingStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements several listener interfaces so that sync, navigation, switch-toggle and location
 * callbacks are all delivered to this activity instance.
 */
public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, e.a.a.a0.b_2 {

    public static com.google.android.gms.common.api.f_2 googleApiClient;
    /**
     * These static strings and the flag belong to the class, not to one instance, so their values
     * outlive the activity and are seen by every WorkActivity.
     */
    private static String completedLabel;
    private static String cachedWorkTitle;
    private static String cachedTag;
    private static String cachedStatusLabel;
    private static String cachedDescription;
    private static boolean gpsRequestPending;
    /**
     * Public, static and mutable: one set shared by every instance and by any other class that
     * reaches it, kept across activity recreation.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    public static final i.v JSON_MEDIA_TYPE = i.v.d("application/json; charset=utf-8");
    private Double checkInLatitude;
    private FieldsDao attachmentManager;
    private WorkActionVisibilityDao teamLookup;
    private WorkSpecPermissionDao workPermissions;
    private Double checkInLongitude;
    private LinearLayout firstInfoLayout;
    private WorkActionAssignmentDao assignmentRepo;
    /**
     * Dismissed and set back to null by SyncDoneReceiver once the sync-done broadcast arrives.
     */
    private ProgressDialog progressDialog;
    private TextView headerTitle;
    private WorkActionVisibilityDao2 supervisorLookup;
    private String sourceActivityName;
    private LinearLayout quickLinksLayout;
    private LinearLayout actionsLayout;
    private boolean isDirty;
    private LinearLayout actionsLayout2;
    private Set<Long> relatedSpecIds;
    private LinearLayout checklistLayout;
    private boolean assignSharingEnabled;
    private Set<Long> skippedFormIds;
    private boolean checkInMode;
    private LinearLayout checklistAttachmentLayout;
    private SwitchCompat syncSwitch;
    private long deviationsActionSpecId;
    LocationRequest locationRequest;
    private LinearLayout attachmentsLayout;
    private TextView durationView;
    private long accountantFeedbackActionSpecId;
    private String workName;
    private LinearLayout attachmentsLayout2;
    private boolean checkInFeatureEnabled;
    private String actionLabel;
    /**
     * Cancelled and set back to null by downloadCompleteReceiver before it offers to open the PDF.
     */
    private ProgressDialog progressDialog2;
    private boolean displayHistoryOnDrawer;
    private String deviationsTargetValue;
    /**
     * File name inside the public Downloads directory that downloadCompleteReceiver resolves and
     * offers to open.
     */
    private String pdfFileName;
    private WorkSpec workSpec;
    private long currentTimeStamp;
    private Work originalWork;
    List<Long> actionSpecIds;
    private String deviationsFormFieldSpecUid;
    WorkSyncListener activityCallback;
    private LinearLayout invitationContainer;
    private LinearLayout actionContainer;
    private String tempFilePath;
    WorkSyncCallback callback;
    private LinearLayout footerContainer;
    private LinearLayout contentLayout;
    /**
     * Reloaded with a fresh tools cursor by WorkRefreshReceiver, but only while drawerLayout.C(5)
     * returns true.
     */
    private e.a.a.a0 historyAdapter;
    private Work currentWork;
    private LinearLayout detailContainer;
    private LinearLayout expandLayout;
    private LinearLayout modifiedByRow;
    private WorkDetailsFragment detailsFragment;
    private LinearLayout actionsPanel;
    private LinearLayout checkInLocationRow;
    private Button saveButton;
    private WorkHistoryFragment historyFragment;
    private LinearLayout checkInTimeRow;
    private TextView modifiedByView;
    private ImageView sortActionsIcon;
    private WorkAttachmentsFragment attachmentsFragment;
    private LinearLayout checkOutLocationRow;
    private TextView attachmentsCountLabel;
    private SwitchCompat onlineSwitch;
    private SettingsStore preferences;
    private LinearLayout checkInDetailsLayout;
    private TextView checkInTimeText;
    private FormSpecDao formSpecRepo;
    private LinearLayout checkOutDetailsLayout;
    private TextView checkInLocationText;
    private WorkingStore statusUpdater;
    private LinearLayout actionsContainer;
    private SimpleDateFormat dateFormat2;
    private WorkSpecRepository workRepository;
    private View invitationDivider;
    DrawerLayout drawerLayout;
    private View lastClickedView;
    private WorkActionSpecDao actionListProvider;
    private View contactNameLayout;
    private androidx.appcompat.app.b_2 actionBarToggle;
    private WorkStatusHistoryDao statusHistory;
    private ImageView headerIcon;
    private ProgressBar loadingBar;
    private LocationsDao dataHelper;
    private ImageView completedActionsArrow;
    private RecyclerView recyclerView;
    private WorkStatusStore workStatusStore;
    private ImageView attachmentsArrow;
    private ProgressBar loadingBar2;
    private WorkReassignmentDao workActionRules;
    private List<FormSpec> formSpecs;
    private ImageView actionsToggle;
    private WorkNextActionStore nextActionStore;
    private TextView checkOutLocationText;
    private LinearLayout acceptButtonsLayout;
    private WorkNextWorkSpecDao dataHelper2;
    private TextView checkInTimeText2;
    private LinearLayout subTasksLayout;
    private EmployeeDao employeeDirectory;
    private WorkAttachmentDao attachmentRepo;
    private TextView checkInLabel;
    private WorkAttachmentFormMappingDao attachmentRepository;
    private TextView alertView;
    private TextView syncNoticeTitle;
    private WorksDao workService;
    private TextView syncNoticeText;
    RecyclerView recyclerView2;
    private HideSubTaskDao childWorkLookup;
    private TextView createdByView;
    private WorkSpecToolConfigStore historyRepository;
    private SubTaskDao subTaskDao;
    private ImageView alertIcon;
    private FormToWorkAutoFillMappingDao ruleDetailService;
    private Button submitButton;
    private WorkActionSpecVisibilityConditionsDao ruleMessageProvider;
    private Button draftButton;
    private boolean isSyncing;
    private WorkActionInvitationDao invitationDao;
    private ProgressBar progressBar;
    private DatabaseWrapper dbSession;
    private FormAutoFillSpecDao ruleService;
    private TextView acceptedOrRejectedText;
    /**
     * Public, and overwritten by completeWork with the field ids of the current work's form; it
     * stays null when that lookup returns null.
     */
    public ArrayList<Long> actionIds;
    private FormSpecDao pdfDataStore;
    private WorkEditFragment editFragment;
    private boolean actionPending;
    private String rejectedLabel;
    private RelativeLayout bottomBar;
    private boolean isConditionPerformed;
    private String draftActionName;
    private CollapsingToolbarLayout collapsingToolbar;
    private Button reassignButton;
    private SimpleDateFormat dateFormat;
    private LinearLayout thirdInfoLayout;
    private List<WorkSubTask> subTasks;
    private WorkSpecFieldLabelsDao actionItemsService;
    private LinearLayout actionsLayout3;
    private ImageView formLanguageSwitch;
    private ArrayList<WorkSpecFieldLabel> attachmentList;
    private Button discardButton;
    private boolean lastSubTask;
    private ArrayList<WorkSpecFieldLabel> actionAttributes;
    private Button actionButton;
    private LinearLayout customWorkOrderCreationLayout;
    private ArrayList<WorkSpecFieldLabel> fieldLabels;
    /**
     * Used as the Context for FieldsDao, for field-value updates, for display values and for one
     * of the navigation intents.
     */
    private WorkActivity hostActivity;
    private String uuid;
    private long endTime3;
    private WorkActionConditionDao offlineWorkPolicy;
    private CheckInLocationDao customerService;
    private String uuid2;
    private SimpleDateFormat timeFormat;
    private FieldSpecDao customerDao;
    private String defaultActionLabel;
    /**
     * When true, WorkRefreshReceiver only syncs the revision and skips both the tools reload and
     * setLoading(false).
     */
    private boolean isReadOnly;
    LinearLayout actionRow;
    private WorkSharingMappingDao attachmentRepo2;
    private int attachmentIndex;
    private Double lastLatitude;
    TextView completedStatus;
    private boolean isSent;
    private TextView failOfflineWorkBtnTx;
    private Double lastLongitude;
    TextView completedAtText;
    /**
     * Forwarded to the form screens, as the last argument of the modern edit intent and as the
     * "isPerformForce" extra of the legacy edit intent.
     */
    boolean actionPopupEnabled;
    private CheckoutConfigurationDao statusUpdater2;
    /**
     * workId is sent as the "_id" extra and keys the form-history lookups, while workId2 is sent
     * as "workSpecId" and keys the spec-level checks (GPS tracking, reuse, spec name); both start
     * at 0.
     */
    private long workId = 0L;
    private long workId2 = 0L;
    private long parentWorkSpecId = 0L;
    private long lastSyncTime = 0L;
    private long parentWorkRemoteId = 0L;
    private long endTime = 0L;
    private long endTime2 = 0L;
    /**
     * All three sections start expanded.
     */
    private boolean completedActionsExpanded = true;
    private boolean attachmentsExpanded = true;
    private boolean workDetailsExpanded = true;
    private String currentStatus = "";
    private long fieldSpecId = 0L;
    private Long checkInTime = 0L;
    /**
     * One receiver of each kind is created with every activity instance.
     */
    private LocationCancelReceiver locationCancelReceiver = new LocationCancelReceiver();
    private WorkRefreshReceiver workRefreshReceiver = new WorkRefreshReceiver();
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    /**
     * Nullable, unlike lastClickTime below, which starts at 0.
     */
    Long lastClickTime2 = null;
    /**
     * When true, startWorkAction reopens the action's existing form in EDIT mode instead of
     * starting a new fill.
     */
    boolean draftEditMode = false;
    private Long lastClickTime = 0L;

    /**
     * If no wrapper is passed, takes the transaction database from DatabaseManager. Everything
     * hangs on saveWorkData: when it returns false the method returns at once, writing no
     * location, changing no status, committing nothing and staying on screen. next_action picks
     * what follows the commit: 2 opens a new work of the same spec in edit mode, 3 reopens this
     * work with a start action required, 4 opens the assignments screen, and any other value just
     * finishes; only 2 and 3 skip the sync.
     */
    private void completeWork(DatabaseWrapper dbWrapper, LocationRecord locationRecord, int next_action, String currentWorkStatus) {

        if (dbWrapper == null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
            DatabaseWrapper databaseWrapper = databaseManager.getTransactionDatabase();

            dbWrapper = databaseWrapper;
        }
        if (saveWorkData(dbWrapper, false, currentWorkStatus)) {
            // The location record is tagged with the work's local id and record type 80, then
            // written through the same wrapper, so it is committed together with the work.
            if (locationRecord != null) {
                locationRecord.setWorkLocalId(this.currentWork.getLocalId());
                locationRecord.setRecordType(80);

                dataHelper.saveLocationRecord(dbWrapper, locationRecord);
            }

            // A missing status DTO, or one without a status id, leaves newStatusId null, and null
            // is what updateWorkAndStatus2 then receives.
            WorkStatusDto statusDto = workStatusStore.getNextStatus(dbWrapper, currentWork.getLocalId());
            Long newStatusId = null;
            if (statusDto != null && statusDto.getStatusId() != null) {
                newStatusId = statusDto.getStatusId();
            }

            updateWorkAndStatus2(dbWrapper, true, newStatusId, false);
            assignEmployeesToWork();
            // Derived fields are computed before linked works are updated, and both are written
            // inside the still-open transaction, so they commit together with the saved work.
            workService.updateDerivedFields(dbWrapper, workRepository, currentWork.getWorkSpecId(), currentWork, false);
            workService.updateLinkedWorks(dbWrapper, workRepository, currentWork.getWorkSpecId(), currentWork);

            // Commit the open transaction on whichever database is in use
            boolean switchTransaction = AppUtils.isSecondaryDatabaseEnabled();
            // The secondary-database flag decides which underlying database is asked whether a
            // transaction is open. The commit only runs when one is, so a wrapper passed in
            // without an open transaction is left as it is. The wrapper is marked successful
            // before the transaction ends.
            if (switchTransaction) {
                if (dbWrapper.getSecondaryDatabase().inTransaction()) {
                    dbWrapper.setTransactionSuccessful();
                    dbWrapper.endTransaction();
                }
            } else {
                if (dbWrapper.getDatabase().inTransaction()) {
                    dbWrapper.setTransactionSuccessful();
                    dbWrapper.endTransaction();
                }
            }

            // Runs after the commit through the FieldsDao singleton, copying each form field's
            // value into the work's field values. The key is the field label plus a trailing
            // space: a field labelled "Site" is stored under "Site ". A null id list skips the
            // loop.
            FieldsDao fieldsDao = FieldsDao.getInstance(hostActivity);
            actionIds = fieldsDao.getFieldIds(currentWork.getFormLocalId());
            if (actionIds != null) {
                for (Long field_id : actionIds) {
                    FormField formField = fieldsDao.getField(field_id);
                    String key = fieldsDao.getFieldLabel(formField) + " ";
                    String value = formField.getValue();
                    AppUtils.updateWorkFieldValue(hostActivity, value, key, currentWork.getWorkId(), currentWork.getWorkSpecId());
                }
            }
            // The static syncEnabled flag is set before the sync is started, for every next_action
            // except 2 and 3. Those two open another WorkActivity straight away and start no sync
            // here.
            if (next_action != 2 && next_action != 3) {
                SyncService.syncEnabled = true;
                AppUtils.startSync(getApplicationContext(), "fromWorkActivityType");
            }

            // Opens a new, unsaved work (_id 0) of the same spec in edit mode. Here finish() is
            // called before startActivity, while the other branches call it after.
            if (next_action == 2) {
                Intent nextIntent = new Intent(this, WorkActivity.class);
                nextIntent.putExtra("_id", 0L);
                nextIntent.putExtra("workSpecId", workId2);
                nextIntent.putExtra("editMode", true);
                finish();
                startActivity(nextIntent);
            }
            else if (next_action == 3) {
                Intent nextIntent = new Intent(hostActivity, WorkActivity.class);
                nextIntent.putExtra("editMode", false);
                nextIntent.putExtra("workSpecId", workId2);
                nextIntent.putExtra("_id", workId);
                nextIntent.putExtra("start_action_required", true);
                startActivity(nextIntent);
                finish();
            }
            else if (next_action == 4) {
                Intent nextIntent = new Intent(WorkActivity.this, WorkActionAssignmentsActivity.class);
                nextIntent.putExtra("workSpecId", workId2);
                nextIntent.putExtra("workId", WorkActivity.this.currentWork.getWorkId());
                startActivity(nextIntent);
                finish();
            }
            else {
                finish();
            }
        }
    }

    /**
     * ac and rc pick which of the two layout buttons acts as submit when actionAttributes is set.
     * With ac <= rc, submit is button1 and draft is button2; otherwise they swap, so ac=3 and rc=1
     * puts submit on button2. When actionAttributes is null the layout is fixed whatever ac and rc
     * are. Draft and save always share customButtonText and both open the add-attachment dialog.
     */
    private void setupActionButtons(int ac, int rc, String customButtonText) {

        if (actionAttributes != null) {
            if (ac <= rc) {
                submitButton = findViewById(R.id.button1);
                draftButton = findViewById(R.id.button2);
                saveButton = findViewById(R.id.add_Attachment_button_Checklist);
            } else {
                submitButton = findViewById(R.id.button2);
                draftButton = findViewById(R.id.button1);
                saveButton = findViewById(R.id.add_Attachment_button_Checklist);
            }

            draftButton.setText(customButtonText);
            saveButton.setText(customButtonText);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is disabled first, then submitButton is re-enabled as soon
                    // as onActionButtonClick returns.
                    view.setEnabled(false);
                    onActionButtonClick(view);
                    submitButton.setEnabled(true);
                }
            });
            draftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddAttachmentDialog();
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddAttachmentDialog();
                }
            });
        } else {

            submitButton = findViewById(R.id.button1);
            draftButton = findViewById(R.id.button2);
            saveButton = findViewById(R.id.add_Attachment_button_Checklist);
            draftButton.setText(customButtonText);
            saveButton.setText(customButtonText);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In this branch the submit button is left disabled after the click.
                    view.setEnabled(false);
                    onActionButtonClick(view);
                }
            });
            draftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddAttachmentDialog();
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddAttachmentDialog();
                }
            });
        }
        // Submit is always shown. Draft and save appear only for a loaded work that is not online
        // work, and a null currentWork hides them.
        submitButton.setVisibility(View.VISIBLE);
        if (currentWork != null && !currentWork.isOnlineWork()) {
            draftButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            draftButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
        setButtonTextColor(submitButton);
        setButtonTextColor(draftButton);
        setButtonTextColor(saveButton);
    }

    /**
     * Takes one of three paths. In draft-edit mode it reopens the action's existing form. If the
     * action has a form spec, it fills that form, possibly prefilled from an earlier one.
     * Otherwise it records the action directly, after capturing a location first when GPS is
     * required. Both form paths call FormActivity.launchForm before building the intent and use
     * request code 1.
     */
    private void startWorkAction(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto) {

        if (draftEditMode) {

            FormActivity.launchForm(this);
            Intent intent;
            if (preferences.isModernFormEngine()) {
                // The modern engine opens the saved form by its id in EDIT mode. The legacy path
                // resolves the numeric form spec id from the action's form spec unique id and
                // passes the work's form local id.
                intent = AdvancedFormActivity.buildOpenFormIntent(
                        this,
                        checkInOutContinueOptionsDto.getForm().getId(),
                        checkInOutContinueOptionsDto.getActionSpec().getId(),
                        workId,
                        false,
                        false,
                        ActionModes.FormMode.EDIT,
                        actionPopupEnabled);
            } else {
                intent = new Intent(this, FormActivity.class);
                intent.setAction("fill");
                intent.putExtra("_id", checkInOutContinueOptionsDto.getForm().getId());
                intent.putExtra("form_spec_id", formSpecRepo.getFormSpec(checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId()).getId());
                intent.putExtra("action_spec_id", checkInOutContinueOptionsDto.getActionSpec().getId());
                intent.putExtra("cameFromJobWorks", true);
                intent.putExtra("workLocalFormId", checkInOutContinueOptionsDto.getWork().getFormLocalId());
                intent.putExtra("isPerformForce", actionPopupEnabled);
                intent.putExtra("currentWorkId", workId);
            }

            startActivityForResult(intent, 1);

        } else {
            if (checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId() != null) {
                FormSpec formSpecValue = formSpecRepo.getFormSpec(checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId());
                // A form spec that cannot be found, or one whose id is 0, ends the method
                // silently, with no screen opened and no message shown.
                if (formSpecValue == null) {
                    return;
                }
                long formSpecId = formSpecValue.getId();
                if (formSpecId == 0) {
                    return;
                }

                // Online-only forms cannot be filled without a connection
                if (formSpecRepo.isOnlineOnly(formSpecId)) {
                    // The empty branch lets a connected device carry on. Without a network a
                    // message is shown and nothing is opened.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    } else {
                        AppUtils.showNoNetworkMessage(getApplicationContext());
                        return;
                    }
                }
                // Picks which earlier form, if any, prefills the new one. With work-action reuse
                // on, the latest form across all configured action spec ids is used; ids [12, 15]
                // are joined into "12,15" for the query. Otherwise, if the action's
                // reusePreviousForm is true (null counts as false), the latest form for this
                // action alone is used. In every other case latestFormId stays null.
                boolean reuseFormForWorkAction = actionListProvider.isReuseFormEnabled(workId2, checkInOutContinueOptionsDto.getActionSpec().getId());
                Boolean enableReusePreviousForm = checkInOutContinueOptionsDto.getActionSpec().getReusePreviousForm();
                Long latestFormId = null;
                if (reuseFormForWorkAction) {
                    List<Long> actionSpecIds = actionListProvider.getReuseActionSpecIds(workId2, checkInOutContinueOptionsDto.getActionSpec().getId());
                    String commaSeparatedActionSpecIds = TextUtils.join(",", actionSpecIds);
                    latestFormId = statusHistory.getLatestFormIdForActions(workId, commaSeparatedActionSpecIds);
                } else if (enableReusePreviousForm != null && enableReusePreviousForm) {
                    latestFormId = statusHistory.getLatestFormIdForAction(workId, checkInOutContinueOptionsDto.getActionSpec().getId());
                }

                FormActivity.launchForm(this);
                Intent intent;
                if (preferences.isModernFormEngine()) {
                    // The modern engine gets the work's local id, while the legacy intent gets the
                    // form local id and workId.
                    intent = AdvancedFormActivity.buildFillActionIntentReuse(this, formSpecId, checkInOutContinueOptionsDto.getActionSpec().getId(), checkInOutContinueOptionsDto.getWork().getLocalId(), latestFormId);
                } else {
                    intent = new Intent(this, FormActivity.class);
                    intent.setAction("fill");
                    intent.putExtra("form_spec_id", formSpecId);
                    intent.putExtra("action_spec_id", checkInOutContinueOptionsDto.getActionSpec().getId());
                    intent.putExtra("cameFromJobWorks", true);
                    intent.putExtra("workLocalFormId", checkInOutContinueOptionsDto.getWork().getFormLocalId());
                    intent.putExtra("currentWorkId", workId);
                    // Only in the work-action reuse case does the legacy intent carry the earlier
                    // form id. The reusePreviousForm id reaches the modern engine alone.
                    if (reuseFormForWorkAction) {
                        intent.putExtra("latestFormIdForWorkAction", latestFormId);
                    }
                }
                startActivityForResult(intent, 1);

            } else {
                // GPS is needed only when the spec tracks GPS and the action has an id, and then
                // either the action marks GPS mandatory or AppUtils requires it for this action
                // and current status. With no current status, 0 is passed as the status id. For
                // example, tracking on, not mandatory and no status means AppUtils decides using
                // status 0.
                boolean isGPSNeededForAction = false;
                if (workRepository.isGpsTrackingEnabled(workId2)) {
                    if (checkInOutContinueOptionsDto.getActionSpec().getId() != null) {
                        WorkStatusDto statusDto = workStatusStore.getCurrentStatus(currentWork.getLocalId());
                        if (actionListProvider.isGpsMandatory(workId2, checkInOutContinueOptionsDto.getActionSpec().getId())) {
                            isGPSNeededForAction = true;
                        } else if (AppUtils.isGpsRequiredForAction(getApplicationContext(), checkInOutContinueOptionsDto.getActionSpec().getId(), statusDto == null ? 0 : statusDto.getId())) {
                            isGPSNeededForAction = true;
                        }
                    }
                }
                if (isGPSNeededForAction) {
                    // Opens location capture with request code 5 and currentAction 5, with no
                    // mandatory check, dialog, selfie or draft save, and passes the action spec id
                    // along in the bundle.
                    Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocationCheckMandatory", false);
                    bundle.putBoolean("showDialog", false);
                    bundle.putBoolean("captureSelfie", false);
                    bundle.putInt("currentAction", 5);
                    bundle.putBoolean("saveAsDraft", false);
                    bundle.putLong("actionSpecId", checkInOutContinueOptionsDto.getActionSpec().getId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 5);
                } else {
                    // Without a form or GPS step the status is updated at once with 0L, and then
                    // the performed-action handling runs.
                    updateWorkStatus(checkInOutContinueOptionsDto.getActionSpec().getId(), 0L, false);
                    onWorkActionPerformed();
                }
            }
        }
    }


    /**
     * Keeps the in-memory revision from falling behind the stored one; it is only ever raised. A
     * local revision of 3 with 5 stored becomes 5, while a stored 2 leaves it at 3. A null local
     * revision is not touched.
     */
    public class WorkRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (currentWork != null) {
                Integer idx = workService.getRevision(currentWork.getLocalId());
                if (currentWork.getRevision() != null && currentWork.getRevision() < idx) {
                    currentWork.setRevision(idx);
                }
            }
            if (!isReadOnly) {
                // The tools cursor is rebuilt from the spec id, the work id and the work's current
                // status id, and it is reloaded only when the adapter and drawer exist and
                // drawerLayout.C(5) returns true.
                if (historyAdapter != null && drawerLayout != null && drawerLayout.C(5)) {

                    Cursor cursor = historyRepository.getToolsCursor(workId2, workId, currentWork.getStatusId());
                    historyAdapter.z();
                    historyAdapter.u(cursor);
                }
                // Loading is cleared for every non-read-only refresh, whether or not the tools
                // list was reloaded.
                setLoading(false);
            }
        }
    }

    /**
     * Closes the sync progress dialog when the sync-done broadcast arrives.
     */
    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Acts only on the exact sync-done action and only while the dialog is showing.
                // Nulling the field afterwards keeps a later broadcast from dismissing it twice.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                //ignore
            }

        }
    }

    /**
     * Runs when a PDF download finishes. It cancels the download progress dialog, works out a
     * dialog title, shows the file path, then asks whether to open the PDF; either answer finishes
     * the activity once handled.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog2.cancel();
                progressDialog2 = null;
            }

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File pdfFile = new File(downloadsDir + "/" + pdfFileName);

            // The title falls back in three steps: the work's name; then, if the form spec has a
            // PDF template, that template's field display values joined by commas, for example
            // "Pump A,Bay 3"; then, if the result is empty, the work spec name.
            String subject = workService.getWorkName(currentWork.getLocalId());

            // Maps the work's form local id to its form spec id, and that id keys the PDF template
            // lookup.
            Long formLocalId = statusUpdater.getFormSpecId(currentWork.getFormLocalId());
            String templateName = pdfDataStore.getPdfTemplateName(formLocalId);
            if (templateName != null) {
                List<FormField> formFieldList = attachmentManager.getFields(currentWork.getFormLocalId(), templateName);
                List<String> subjectList = null;
                if (formFieldList != null) {
                    subjectList = new ArrayList<>();
                    for (FormField formField1 : formFieldList) {
                        subjectList.add(attachmentManager.getDisplayValue(formField1, hostActivity));
                    }

                }
                // A template with a non-null but empty field list gives an empty title, which the
                // next check then replaces with the spec name.
                if (subjectList != null) {
                    subject = TextUtils.join(",", subjectList);
                }
            }

            if (TextUtils.isEmpty(subject)) {
                subject = workRepository.getWorkSpecName(Long.valueOf(workId2));
            }


            Toast.makeText(WorkActivity.this, "pdf downloaded at:" + pdfFile.getPath(), Toast.LENGTH_LONG).show();
            AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this)
                    .setTitle(subject)
                    .setMessage("Do you want to open PDF?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            Uri uri;
                            // From Android N on, the file is shared as a content URI through the
                            // app's FileProvider with read and write grants; older versions use a
                            // plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(WorkActivity.this, "in.dorsanex.siemens.fileprovider", pdfFile);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(pdfFile);
                            }
                            intent.setDataAndType(uri, "application/pdf");
                            // The activity finishes only when a viewer starts. If no app can open
                            // PDFs, the exception is caught and the activity stays open.
                            try {
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                    .create();


            // Touches outside the dialog do not cancel it, so the user has to pick Yes or No.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }
    };
}
