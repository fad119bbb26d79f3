/*
 * Shows one work item and carries it through its actions: saving and completing the work, starting
 * the form or location step an action needs, and reacting to broadcasts about refreshes, finished
 * syncs and downloaded PDFs. completeWork runs a fixed chain on one database transaction (save,
 * location record, next status, derived and linked fields, commit) and only then copies form
 * values, starts a sync and decides which screen comes next. startWorkAction picks one of three
 * paths (edit an existing form, fill a form for the action, or update status directly, with an
 * optional GPS capture first). Most methods share currentWork, workId, currentWorkSpecId and
 * hostActivity.
 */
/*
 * Shows the dialogs a work screen uses to reject pending actions and to accept or reject
 * invitations, and stores each choice through the DAOs as dirty records for sync. It also copies
 * mapped form fields into a work, opens a monthly timesheet report, and decides whether a work may
 * be edited. Both dialogs share the actionSpecIds field. It is filled when a dialog is built,
 * changed by the checkbox listeners, and read when OK is pressed. hostActivity, workId,
 * currentWork and the DAO fields must be set before any dialog is shown.
 */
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
/*
 * Shows a single work item and lets the user act on it. It builds label/value info rows from
 * configured field labels and resolves the button captions for the start, next and attachment
 * actions. It works out which next actions the current user may take by checking transition
 * conditions against saved form fields. It groups the work's action specs into timeline groups
 * with a status for each action, and runs the reject/unreject dialog. The methods share the loaded
 * `currentWork`, the ids `workId` and `currentWorkSpecId`, the DAO fields and several collapsible
 * panels that toggle between shown and gone.
 */
/*
 * Drives the screen for viewing, creating and editing a single work record, switching between a
 * read-only detail view and an edit form. Most user actions start here: clicks on attachment
 * forms, sub-tasks and tools launch other activities under fixed request codes; the save dialog
 * commits the form and picks one of four follow-up actions; location capture and check-out
 * confirmation gate completion and check-in. The DAO fields and preferences are shared state that
 * these methods query. The attachment and sub-task lists must be loaded before their click
 * handlers do anything.
 */
/*
 * Drives one work item's detail screen: it lists the item's sub-tasks with links to their assigned
 * works, shows its pending action invitations, and records status and action-history changes.
 * showSubTasks builds the sub-task views on the fly from DAO data. updateWorkAndStatus2 and
 * completeWorkAction both save currentWork first and then load or create its WorkStatusDto, decide
 * completion from the action's end state or end condition, and upsert it, with the
 * "dbLoggingEnabled" setting turned on before these writes and off after them. completeWorkAction
 * also writes a WorkStatusHistoryDto, recomputes flags and may restart the screen for a follow-up
 * work. Both write methods need currentWork loaded and expect currentWorkSpecId to hold the work
 * spec id and workId the local work id.
 */
/*
 * Screen for one work item that renders its attachment forms, its action history with per-row
 * access rules, its bottom bar, its check-in switch and its reassign button, and that reassigns
 * the work when the next action's conditions hold. The rendering methods all read shared instance
 * state: currentWork, the local work id workId, the spec id currentWorkSpecId, isReadOnly,
 * actionPopupEnabled and preferences. These must be set before any of them runs. History and
 * status queries go through the one shared DatabaseWrapper from DatabaseManager. Each list row is
 * inflated from list_item_work_action, and its click listener opens a form screen with request
 * code 1 (history) or 3 (attachments). A broadcast receiver refreshes the cached rank count and
 * the right drawer's history cursor.
 */
/*
 * Builds and drives a work-detail screen: it shows a check-in switch, offers add-attachment and
 * add-sub-task choices in dialogs, and resolves status display labels. Dialog buttons carry their
 * FormSpec, sub-task or employee in view tags, so the click handlers onAttachmentClick and
 * onSubTaskClick get the choice from the clicked view. Sync results come back through
 * onSyncRequested, which sets the switch, its label and the detail rows to match the finished
 * check-in or check-out. loadStatusLabels fills static label fields that every instance of the
 * class shares.
 */
/*
 * Lets a user move a work item to its next action. It works out which actions the work's current
 * status allows, filters them by the admin's conditions and form rules, and then either performs a
 * single allowed action at once or lists the choices in a dialog. Before an action runs, the code
 * checks GPS, the check-time dialog and customer check-in, or sends the user to location capture.
 * Results come back through onSyncRequested, startActivityForResult request codes 1001 and 2200,
 * and the AppUtils dialogs. Shared state is kept in instance fields: the current work, the DAOs
 * and the check-in flags.
 */
/*
 * Drives the screen for a single work item. It offers the works that may follow the last recorded
 * action, gates the action dialog behind an optional check-in switch, and processes the results of
 * the form, location-capture and check-in activities it starts. onActivityResult routes each
 * result by request code, writes form outcomes (deletion, work rejection, action rejection, action
 * completion, attachments) through a database session transaction, and then refreshes the screen.
 * The check-in switch listener looks at location availability, network state, any check-in already
 * held on another work and an accuracy preference to choose how to proceed. It either starts
 * location capture for request 1001, opens a location dialog or sends the check-in or check-out
 * callback directly. All paths share currentWork, workId, actionSpecIds and the DAO fields, which
 * must be set before any handler runs.
 */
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
/*
 * Decides, each time the options menu is built, which work actions the current user may take on
 * the displayed work, and sets the bottom submit button's label, colour and enabled state to
 * match. The decision reads the loaded work, its status row, its action and next-work specs, the
 * permission groups and the employee preferences. Checks run in a fixed order, so later blocks
 * override earlier ones: the restricted-mode/invitation, online-work and blocked-action checks at
 * the end win over everything above them, including the read-only branch. The rest of the screen
 * expands and collapses sections and toggles the favorite flag, which feeds back into the menu.
 */
/*
 * Shows one work item and drives what can be done with it: favorite, edit, save, reject, delete, a
 * tools drawer, sub-tasks, check-in/check-out details and a server-generated PDF download.
 * onResume registers local broadcast receivers for sync completion and location cancel, plus a
 * system receiver for finished downloads, and sets the check-in switch from the stored check-in
 * work id; onPause unregisters the same receivers. openWorkForm finds the form fragment by tag and
 * asks it to render the work's form, marking currentWork as rendered. saveWorkData later asks that
 * fragment to save and copies the assignee, form id and sub-task links onto currentWork. Ids, mode
 * flags and the two Work copies are kept in fields that onSaveInstanceState writes into the
 * bundle.
 */
/*
 * Shows one task's details screen and keeps its local copy up to date with the server. A
 * background WorkDetailsTask resolves the task's local and remote ids from the stored record and
 * marks it read. When the record is cached, it downloads the full details and stores the work, its
 * status, status history, form mappings and sharing mappings. It then returns to the UI thread,
 * which loads the details from local storage, opens the form and, in check-in mode, shows the
 * action dialog. Receivers dismiss the sync progress dialog and restore the check-in switch when a
 * location fetch is cancelled. The id fields are written on the background thread before the UI
 * thread reads them.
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
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkReassignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncCallback;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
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
import in.dorsanex.effortplus.AppUtils.ActionBlockResult;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ScrollView;
import app.adapters.ToolsDrawerAdapter;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormToWorkAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.model.FormToWorkAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionSpec;
import java.util.Date;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Html;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.adapters.TimelineAdapter;
import in.dorsanex.effortplus.dao.WorkActionRoleMappingDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.WorkActionRoleMapping;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkSystemDefinedFields;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.WorkActionGroupDao;
import in.dorsanex.effortplus.dao.WorkNextActionSpecConditionDao;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.provider.TimeLineViewGroup;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import android.content.IntentSender;
import android.view.MotionEvent;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.SingletonDaoHolder;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import android.app.Activity;
import android.view.Gravity;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.HashMap;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;
import androidx.annotation.NonNull;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Customer;
import android.location.Location;
import com.google.android.gms.location.LocationSettingsRequest;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import android.app.Dialog;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.work.WorkManager;
import app.adapters.ActionSelectionAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.SingletonDao;
import in.dorsanex.effortplus.dao.ConfigHolder;
import in.dorsanex.effortplus.dao.WorkActionSpecEndConditionsDao;
import android.graphics.Paint;
import android.view.Menu;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.MenuItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import java.io.IOException;
import java.net.MalformedURLException;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONTokener;
import androidx.fragment.app.DialogFragment;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import java.text.ParseException;
import org.json.JSONObject;

/**
 * Implements several listener interfaces so that sync, navigation, switch-toggle and location
 * callbacks are all delivered to this activity instance.
 */
/**
 * Receives sync, navigation, location and check-change callbacks itself, so this instance is the
 * listener handed to adapters such as ToolsDrawerAdapter in setupToolsList.
 */
/**
 * The activity listens for sync, navigation, checked-change and location events through its
 * interfaces. The DAOs and views it reads and writes are kept in the instance fields below.
 */
/**
 * Acts as the listener for several callbacks at once (work sync, navigation, check-in switch,
 * location results and tool clicks), so these callbacks all act on the same work fields.
 */
/**
 * Besides being the screen, it is the listener for work sync, results, checked-state changes and
 * location callbacks, so those callbacks run on this instance and share its fields.
 */
/**
 * The activity registers itself as the switch's OnCheckedChangeListener and as the sync callback,
 * so the switch and sync code below must avoid re-triggering each other.
 */
// Screen that shows a single work: its details, status rows, invitations, check-in switch,
// the tools drawer and the action filter sheet.
/*|*| This class is used to display details of a task. **|*/
public class WorkActivity extends BaseActivity implements WorkSyncListener, ResultCallback, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {
    /**
     * Static, so the client outlives a single screen instance; onLocationReady builds it only
     * while it is null and reuses it afterwards.
     */
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * These static strings and the flag belong to the class, not to one instance, so their values
     * outlive the activity and are seen by every WorkActivity.
     */
    private static String completedLabel;
    /**
     * Static, so the value is shared by every instance of this screen rather than held per work.
     */
    private static String cachedWorkTitle;
    /**
     * These static labels are shared by every WorkActivity instance and keep their values after an
     * activity is destroyed.
     */
    private static String cachedTag;
    private static String cachedStatusLabel;
    private static String cachedDescription;
    /**
     * Static, so it outlives this instance. A successful result for request 456 consumes it
     * instead of toggling the check-in switch.
     */
    private static boolean gpsRequestPending;
    /**
     * Static and public, so every instance of this screen shares it; in showActionHistory its size
     * only chooses singular or plural wording for the empty-history message.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    /**
     * Shared by every details request; paired with the parameter JSON when WorkDetailsTask builds
     * the request body.
     */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private Double checkInLatitude;
    /**
     * Turns the work's form id into the local id that is passed on as the customer id. It also
     * reads the customer selector field of the work's form.
     */
    private FieldsDao attachmentManager;
    private WorkActionVisibilityDao teamLookup;
    private WorkSpecPermissionDao workPermissions;
    /**
     * updateDetailRows fills checkInLatitude and this field from cursor columns 16 and 17, the pair
     * shown as the check-in location.
     */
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
    /**
     * Set on every showActionDialog call from the showNextActionPopUp setting. When true, the
     * dialog is shown even for a single action.
     */
    private boolean isDirty;
    private LinearLayout actionsLayout2;
    /**
     * Local ids of the latest status-history records met while building the timeline, hidden
     * actions included.
     */
    private Set<Long> relatedSpecIds;
    private LinearLayout checklistLayout;
    private boolean assignSharingEnabled;
    /**
     * Ids of action specs hidden by visibility rules during the last `buildGroupedEntries` run;
     * the set is cleared and refilled on every run.
     */
    private Set<Long> skippedFormIds;
    /**
     * Holds the result of applyWorkAssignment; when true after a non-draft action,
     * completeWorkAction restarts the screen.
     */
    private boolean checkInMode;
    private LinearLayout checklistAttachmentLayout;
    private SwitchCompat syncSwitch;
    private long deviationsActionSpecId;
    /**
     * Added to the settings request built in onConnected, so it must be set before the client
     * connects.
     */
    LocationRequest locationRequest;
    private LinearLayout attachmentsLayout;
    private TextView durationView;
    private long accountantFeedbackActionSpecId;
    /**
     * Label of the work used in the "no longer available" and "has been completed" toasts.
     */
    private String workName;
    private LinearLayout attachmentsLayout2;
    /**
     * Also decides whether check-in needs a latitude/longitude capture, through needLatLongCheck
     * in onCheckedChanged.
     */
    private boolean checkInFeatureEnabled;
    /**
     * Submit button label. onCreateOptionsMenu rewrites it on every rebuild, resetting it to
     * defaultActionLabel when history exists or to a "No ..." text when nothing can be done.
     */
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
    /**
     * Loaded from the same workId as currentWork, but only when still null, so an instance set
     * earlier is kept.
     */
    private Work originalWork;
	/**
	 * Holds the ids selected in whichever dialog was built last. The reject dialog stores action
	 * spec ids here, while the invitation dialog stores invitation ids.
	 */
	List<Long> actionSpecIds;
    private String deviationsFormFieldSpecUid;
    /**
     * Passed as the sync listener to the AppUtils location-check and confirm-action calls made
     * from onActivityResult.
     */
    WorkSyncListener activityCallback;
    /**
     * Invitation views that showInvitations reveals and fills; they stay as they are when there
     * are no invitations.
     */
    private LinearLayout invitationContainer;
    private LinearLayout actionContainer;
    private String tempFilePath;
    /**
     * Receiver handed to AppUtils.sendCallbackAction for every work check-in and check-out
     * request.
     */
    WorkSyncCallback callback;
    private LinearLayout footerContainer;
    private LinearLayout contentLayout;
    /**
     * Reloaded with a fresh tools cursor by WorkRefreshReceiver, but only while drawerLayout.C(5)
     * returns true.
     */
    private ToolsDrawerAdapter historyAdapter;
    /**
     * Either restored from saved state or loaded from worksDao; it stays null when no stored work
     * has localWorkId, so later code checks it for null.
     */
    private Work currentWork;
    private LinearLayout detailContainer;
    private LinearLayout expandLayout;
    private LinearLayout modifiedByRow;
    //fragments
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
    /**
     * Settings read here: showNextActionPopUp, checkInCustomer and locServCheckInCheckOut.
     */
    private SettingsStore preferences;
    private LinearLayout checkInDetailsLayout;
    private  TextView checkInTimeText;
    private FormSpecDao formSpecRepo;
    private LinearLayout checkOutDetailsLayout;
    private TextView checkInLocationText;
    private CheckoutConfigurationDao statusUpdater;
    private LinearLayout actionsContainer;
    private SimpleDateFormat dateFormat2;
    private WorkSpecRepository workRepository;
    private View invitationDivider;
    DrawerLayout drawerLayout;
    /**
     * Paired with lastClickTime to ignore a repeated tap on the same timeline view.
     */
    private View lastClickedView;
    private WorkActionSpecDao actionListProvider;
    private View contactNameLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle actionBarToggle;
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
    /**
     * Supplies the work specs that may follow a given action spec id, as listed by
     * showNextWorkDialog.
     */
    private WorkNextWorkSpecDao dataHelper2;
    private TextView checkInTimeText2;
    private LinearLayout subTasksLayout;
    private EmployeeDao employeeDirectory;
    private WorkAttachmentDao attachmentRepo;
    private TextView checkInLabel;
    private WorkAttachmentFormMappingDao attachmentRepository;//attachment
    //views
    private TextView alertView;
    private TextView syncNoticeTitle;
    /**
     * Runs the form-rule check for each candidate action. It also gives the work's form id, its
     * stored "lat,lng" location and its subtasks.
     */
    private WorksDao workService;
    private TextView syncNoticeText;
    RecyclerView recyclerView2;
    private HideSubTaskDao childWorkLookup;
    private TextView createdByView;
    /**
     * Supplies the history cursor for setupToolsList and the hasHistory check in isFormAvailable.
     */
    private WorkSpecToolConfigStore workSpecToolConfigStore;
    private SubTaskDao subTaskDao;
    private ImageView alertIcon;
    private FormToWorkAutoFillMappingDao ruleDetailService;
    private Button submitButton;
    /**
     * Gives the error message shown when no candidate action passes the form rules.
     */
    private WorkActionSpecVisibilityConditionsDao ruleMessageProvider;
    private Button draftButton;
    private boolean isSyncing;
    private WorkActionInvitationDao invitationDao;
    private ProgressBar progressBar;
    /**
     * Created lazily in onActivityResult (request codes 1 and 4) and reused afterwards; each of
     * those paths begins a transaction on it.
     */
    private DatabaseWrapper dbSession;
    private FormAutoFillSpecDao ruleService;
    private TextView acceptedOrRejectedText;
    /**
     * Filled by completeWorkAction with the reminder field ids of the current work's form; each id
     * leads to one work notification before the screen restarts.
     */
    public ArrayList<Long> actionIds;
    private FormSpecDao pdfDataStore;
    private WorkEditFragment editFragment;
    /**
     * When true, the intent that relaunches this screen after a follow-up work gets
     * "start_action_required" set to false.
     */
    private boolean actionPending;
    /**
     * Shown in acceptedOrRejectedText when a rejected work has a rejection time; static like
     * cachedWorkTitle.
     */
    private static String rejectedLabel;
    private RelativeLayout bottomBar;
    private boolean isConditionPerformed;
    private String draftActionName;
    private CollapsingToolbarLayout collapsingToolbar;
    private Button reassignButton;
    private SimpleDateFormat dateFormat;
    private LinearLayout thirdInfoLayout;
    /**
     * Last sub-task list loaded by showSubTasks; null or empty selects the "No Sub Tasks."
     * message.
     */
    private List<WorkSubTask> subTasks;
    private WorkSpecFieldLabelsDao workSpecFieldLabelsDao;
    private LinearLayout actionsLayout3;
    private ImageView formLanguageSwitch;
    private ArrayList<WorkSpecFieldLabel> attachmentList;
    private Button discardButton;
    private boolean lastSubTask;
    /**
     * Cached item-type "2" field labels; `loadActionLabels` loads them only while this is still
     * null.
     */
    private ArrayList<WorkSpecFieldLabel> actionAttributes;
    private Button actionButton;
    private LinearLayout customWorkOrderCreationLayout;
    private ArrayList<WorkSpecFieldLabel> fieldLabels;
    /**
     * Context used for every view built in showSubTasks and for the DAO and repository instances
     * fetched in completeWorkAction.
     */
    private WorkActivity hostActivity;
    private String uuid;
    private long endTime3;
    /**
     * Tells whether an action can be sent to an external user to perform.
     */
    private WorkActionConditionDao offlineWorkPolicy;
    private CheckInLocationDao customerService;
    private String uuid2;
    private SimpleDateFormat timeFormat;
    private FieldSpecDao customerDao;
    private String defaultActionLabel;
    /**
     * When true, openWorkForm uses the "formEdit" fragment and renderEditableForm, and onResume
     * leaves the check-in switch alone. editWork sets it to true, and it is saved under the
     * editMode key.
     */
    private boolean isReadOnly;
    /**
     * Container that `addInfoRow` appends rows to, in call order.
     */
    LinearLayout actionRow;
    private WorkSharingMappingDao attachmentRepo2;//sharing
    /**
     * Display order of the "Attachment" label, kept after `loadActionLabels` returns.
     */
    private int attachmentIndex;
    /**
     * fetchCurrentcheckInWorkAddress sends accuracyValue and checkInLongitude to the map screen as
     * the latitude and longitude extras.
     */
    private Double lastLatitude;
    /**
     * Value view of the "Current Status" row, captured by `addInfoRow` so it can be updated later.
     */
    TextView completedStatus;
    private boolean isSent;
    private TextView failOfflineWorkBtnTx;
    /**
     * updateDetailRows fills lastLatitude and this field from cursor columns 18 and 19, the pair
     * shown as the check-out location.
     */
    private Double lastLongitude;
    TextView completedAtText;
    /**
     * Taken from the spec's action-flow flag; when false, the screen switches to the checklist
     * layout and hides the sort controls.
     */
    private boolean actionPopupEnabled;
    private CheckoutConfigurationDao statusUpdater2;
    /**
     * workId is sent as the "_id" extra and keys the form-history lookups, while currentWorkSpecId is
     * sent as "workSpecId" and keys the spec-level checks (GPS tracking, reuse, spec name); both
     * start at 0.
     */
    private long workId = 0L;
    private long currentWorkSpecId = 0L;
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
     * hangs on saveWorkData: when it returns false the method ends the open transaction uncommitted
     * and returns, writing no location, changing no status and staying on screen. next_action picks
     * what follows the commit: 2 opens a new work of the same spec in edit mode, 3 reopens this
     * work with a start action required, 4 opens the assignments screen, and any other value just
     * finishes; only 2 and 3 skip the sync.
     */
    private void completeWork(DatabaseWrapper dbWrapper, LocationRecord locationRecord, int next_action, String currentWorkStatus) {

        if (dbWrapper == null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
            dbWrapper = databaseManager.getTransactionDatabase();
        }
        if (saveWorkData(dbWrapper, false, currentWorkStatus)) {
            // The location record is tagged with the work's local id and record type 80, then
            // written through the same wrapper, so it is committed together with the work.
            if (locationRecord != null) {
                locationRecord.setWorkLocalId(this.currentWork.getLocalId());
                locationRecord.setRecordType(80);

                locationsDao.saveLocationRecord(dbWrapper, locationRecord);
            }

            // A missing status DTO, or one without a status id, leaves newStatusId null, and null
            // is what updateWorkAndStatus2 then receives.
            WorkStatusDto statusDto = workStatusStore.getWorkStatus(dbWrapper, currentWork.getLocalId());
            Long newStatusId = null;
            if (statusDto != null && statusDto.getStatusId() != null) {
                newStatusId = statusDto.getStatusId();
            }

            updateWorkAndStatus2(dbWrapper, true, newStatusId, false);
            assignEmployeesToWork();
            // Actionable flags are computed before relevance is updated, and both are written
            // inside the still-open transaction, so they commit together with the saved work.
            workService.updateActionableFlags(dbWrapper, workSpecRepository, currentWork.getWorkSpecId(), currentWork, false);
            workService.updateRelevance(dbWrapper, workSpecRepository, currentWork.getWorkSpecId(), currentWork);

            // Commit the open transaction on whichever database is in use
            boolean switchTransaction = AppUtils.isSecondaryDatabaseEnabled();
            // The secondary-database flag decides which underlying database is asked whether a
            // transaction is open. The commit only runs when one is, so a wrapper passed in
            // without an open transaction is left as it is. The wrapper is marked successful
            // before the transaction ends.
            if (switchTransaction) {
                if (dbWrapper.getDatabaseHandle().inTransaction()) {
                    dbWrapper.setTransactionSuccessful();
                    dbWrapper.endTransaction();
                }
            } else {
                if (dbWrapper.getDatabaseHandle().inTransaction()) {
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
                SyncService.sendEnabled = true;
                AppUtils.startSync(getApplicationContext(), "fromWorkActivityType");
            }

            // Opens a new, unsaved work (_id 0) of the same spec in edit mode. Here finish() is
            // called before startActivity, while the other branches call it after.
            if (next_action == 2) {
                Intent nextIntent = new Intent(this, WorkActivity.class);
                nextIntent.putExtra("_id", 0L);
                nextIntent.putExtra("workSpecId", currentWorkSpecId);
                nextIntent.putExtra("editMode", true);
                finish();
                startActivity(nextIntent);
            }
            else if (next_action == 3) {
                Intent nextIntent = new Intent(hostActivity, WorkActivity.class);
                nextIntent.putExtra("editMode", false);
                nextIntent.putExtra("workSpecId", currentWorkSpecId);
                nextIntent.putExtra("_id", workId);
                nextIntent.putExtra("start_action_required", true);
                startActivity(nextIntent);
                finish();
            }
            else if (next_action == 4) {
                Intent nextIntent = new Intent(WorkActivity.this, WorkActionAssignmentsActivity.class);
                nextIntent.putExtra("workSpecId", currentWorkSpecId);
                nextIntent.putExtra("workId", WorkActivity.this.currentWork.getWorkId());
                startActivity(nextIntent);
                finish();
            }
            else {
                finish();
            }
        } else if (dbWrapper.getDatabaseHandle().inTransaction()) {
            // The save failed: the open transaction is ended without being marked successful.
            dbWrapper.endTransaction();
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
                        FormController.ViewMode.EDIT,
                        actionPopupEnabled);
            } else {
                intent = new Intent(this, FormActivity.class);
                intent.setAction("fill");
                intent.putExtra("_id", checkInOutContinueOptionsDto.getForm().getId());
                intent.putExtra("form_spec_id", formSpecDao.findByUniqueId(checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId()).getId());
                intent.putExtra("action_spec_id", checkInOutContinueOptionsDto.getActionSpec().getId());
                intent.putExtra("cameFromJobWorks", true);
                intent.putExtra("workLocalFormId", checkInOutContinueOptionsDto.getWork().getFormLocalId());
                intent.putExtra("isPerformForce", actionPopupEnabled);
                intent.putExtra("currentWorkId", workId);
            }

            startActivityForResult(intent, 1);

        } else {
            if (checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId() != null) {
                FormSpec formSpecValue = formSpecDao.findByUniqueId(checkInOutContinueOptionsDto.getActionSpec().getFormSpecUniqueId());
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
                if (formSpecDao.isOnlineOnly(formSpecId)) {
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
                boolean reuseFormForWorkAction = workActionSpecDao.isFormReusable(currentWorkSpecId, checkInOutContinueOptionsDto.getActionSpec().getId());
                Boolean enableReusePreviousForm = checkInOutContinueOptionsDto.getActionSpec().getReusePreviousForm();
                Long latestFormId = null;
                if (reuseFormForWorkAction) {
                    List<Long> actionSpecIds = workActionSpecDao.getIdsSharingForm(currentWorkSpecId, checkInOutContinueOptionsDto.getActionSpec().getId());
                    String commaSeparatedActionSpecIds = TextUtils.join(",", actionSpecIds);
                    latestFormId = workStatusHistoryDao.getLatestFormIdForActions(workId, commaSeparatedActionSpecIds);
                } else if (enableReusePreviousForm != null && enableReusePreviousForm) {
                    latestFormId = workStatusHistoryDao.getLatestFormIdForAction(workId, checkInOutContinueOptionsDto.getActionSpec().getId());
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
                if (workSpecRepository.isGpsTrackingEnabled(currentWorkSpecId)) {
                    if (checkInOutContinueOptionsDto.getActionSpec().getId() != null) {
                        WorkStatusDto statusDto = workStatusStore.getCurrentStatus(currentWork.getLocalId());
                        if (workActionSpecDao.isGpsMandatory(currentWorkSpecId, checkInOutContinueOptionsDto.getActionSpec().getId())) {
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
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Runs on SYNC_DONE: it updates the work's rank count and, outside read-only mode, reloads the
     * tools drawer.
     */
    public class WorkRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentWork != null) {
                Integer rankCount = workService.getRankUpdateCount(currentWork.getLocalId());
                if (currentWork.getCurrentRankUpdateCount() != null) {
                    // The count only ever goes up, from 3 to 5 but never from 5 to 3, and a null
                    // current count is left unset.
                    if (currentWork.getCurrentRankUpdateCount() < rankCount) {
                        currentWork.setCurrentRankUpdateCount(rankCount);
                    }
                }
            }
            if (!editMode) {
                if (historyAdapter != null) {
                    // Tools are queried again only while the right-hand drawer is open; selections
                    // are cleared before the new cursor is set, so stale checks are not kept.
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        Cursor historyCursor = toolConfigStore.queryToolList(currentWorkSpecId, workId, currentWork.getApplicationNumber());
                        historyAdapter.clearSelections();
                        historyAdapter.changeCursor(historyCursor);
                    }
                }
                // The loading indicator is turned off only outside read-only mode.
                setLoading(false);
            }
        }
    }

    /**
     * Closes the inherited progressDialog when a SYNC_DONE broadcast arrives and clears the
     * reference so it is not dismissed twice. Any exception is swallowed so that a broadcast
     * cannot crash the screen.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(action)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            } catch (Exception e) {
                // ignored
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
            Long formLocalId = formRepository.getFormSpecId(currentWork.getFormLocalId());
            String templateName = formSpecDao.getPdfTemplateName(formLocalId);
            if (templateName != null) {
                List<FormField> formFieldList = fieldsDao.getFields(currentWork.getFormLocalId(), templateName);
                List<String> subjectList = null;
                if (formFieldList != null) {
                    subjectList = new ArrayList<>();
                    for (FormField formField1 : formFieldList) {
                        subjectList.add(fieldsDao.getDisplayValue(formField1, hostActivity));
                    }

                }
                // A template with a non-null but empty field list gives an empty title, which the
                // next check then replaces with the spec name.
                if (subjectList != null) {
                    subject = TextUtils.join(",", subjectList);
                }
            }

            if (TextUtils.isEmpty(subject)) {
                subject = workSpecRepository.getWorkSpecName(Long.valueOf(currentWorkSpecId));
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
	private static String cachedActionName;
	private TextView titleTextView;
	private TextView currentAssigneeField;
    private FormRepository formRepository;
    /**
     * Answers whether the work spec captures location, which decides, together with the action's
     * own rule, whether a confirmed action first opens the location capture screen.
     */
    private WorkSpecRepository approvalService;
    /**
     * Gives the current WorkStatusDto of a work and whether a work is completed. The subtask
     * conditions rely on the second.
     */
    private WorkStatusStore actionSpecRepository;
    /**
     * 0 when unknown; WorkDetailsTask derives it from the local record, and a null remote id
     * becomes 0.
     */
    private long parentWorkId;//remote id of the work
    private boolean isDirty2;
    private long startTime;
    /**
     * Static, so the status labels are shared by every instance; updateStatusView writes these to
     * the status views without checking them for null.
     */
    private static String completedStatusLabel;
    private static String pendingStatusLabel;
    private static String yetToStartStatusLabel;
    private static String overdueStatusLabel;
    private static String rejectedStatusLabel;
    private LinearLayout formContainer;
    /**
     * While true, isFormAvailable reports false whatever the history store holds.
     */
    private boolean isFormOpen;
    private WorkStatusHistoryDao actionHistoryLoader;
    private RecyclerView historyRecyclerView;
    /**
     * Chooses the formEdit fragment over formView in loadWorkDetails and turns off the status
     * view, sub-tasks, invitations and detail views.
     */
    private boolean isEditMode;
    private long workSpecId;
    private long parentLocalId;
    private static String actionNameKey;
    private FormRepository actionRepository;
    /**
     * Supplies the next actions allowed after a given action spec for a work.
     */
    private WorkNextActionStore actionProvider;
    /**
     * Read once by setupExpandToggle to decide whether the actions container starts hidden.
     */
    private boolean detailsCollapsed;
    private String attachmentLabel;
    private static String sharedLabel;
    private static String sharedValue;
    private Double latitude;
    private Double longitude;
    /**
     * When check-in is required, its checked state decides whether onActionButtonClick may open
     * the action dialog; onCheckedChanged reacts to its toggles.
     */
    private SwitchCompat checkInSwitch;
    /**
     * Not read; isAccountantFeedbackAction compares against accountantFeedbackActionSpecId.
     */
    private long directMatchId;
    private LinearLayout detailsLayout;
    /**
     * Not read, like the other first-match and second-match fields; matchesDeviationField and
     * matchesValidationField use the deviations and validations fields.
     */
    private long firstMatchId;
    /**
     * Only consulted when checkInFeatureEnabled is true; if it is false, actions are allowed
     * without checking in.
     */
    private boolean checkInRequired;
    private String firstMatchFieldUid;
    private String firstMatchValue;
    private Employee currentEmployee;
    private long secondMatchId;
    private String secondMatchFieldUid;
    private String secondMatchValue;
    private List<FormSpec> actionList;
    private FieldSpecDao fieldSpecDao;
    private ImageView expandToggle;
    private boolean pendingRefresh;
    private String pendingLabel;
    private SingletonDaoHolder workEmployeeDao;
    private FormToWorkAutoFillMappingDao autoFillMappingDao;
    boolean changesPending;
    private LinearLayout invitationListLayout;
    private SwitchCompat sortByNameSwitch;
    private Long created;
    private ArrayList<WorkSpecFieldLabel> workUpdateInfo;
    private ArrayList<WorkSpecFieldLabel> workItems;
    private WorkHistoryFragment workHistoryFragment;
    private Double accuracyValue;
    /**
     * Static, so the value is shared by every WorkActivity instance.
     */
    private static String lastActionTag;
    /**
     * Static flag set when a single next action is blocked because GPS is off. It outlives this
     * activity instance.
     */
    private static boolean pendingGpsEnable;
    private boolean workChanged;
    private String lastAttachmentId;
    private TextView statusTextView;
    private TextView headerTextView;
    private boolean formsLoaded;
    boolean refreshPending;
    private long selectedTime;
    private Long lastAttachmentFormId;
    private boolean isAdvancedEdit;
    private long parentActionSpecId;
    private boolean isAttachmentMandatory;
    private Long LatlongId;
    private RelativeLayout headerLayout;
    private static String inProgressStatusLabel;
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
    private LinearLayout attachmentsHeader;
    private LinearLayout workDetailsHeader;
    /**
     * Set only when one of the two entity field lookups in onCreate finds a field.
     */
    private boolean linkedFieldFound;
    private boolean requestingLocationUpdates;
    private LinearLayout subTasksHeader;
    private LinearLayout invitationsHeader;
    private LinearLayout quickLinksHeader;
    /**
     * Set only when the whole work is a pending invitation, not for action-level invitations.
     */
    private boolean invitationPending;
    private LinearLayout completedActionsContainer;
    private ToolsDrawerAdapter toolsAdapter;
    private LinearLayout invitationsLayout;
    private LinearLayout checkOutTimeRow;
    private LinearLayout attachmentsContainer;
    private ImageView sortByActionButton;
    private LinearLayout workDetailsContainer;
    private LinearLayout subTasksContainer;
    private TextView checkOutTimeText;
    private FormSpecDao formSpecDao;
    private LinearLayout invitationsContainer;
    private LinearLayout quickLinksContainer;
    private WorkSpecRepository workSpecRepository;
    private WorkActionSpecDao workActionSpecDao;
    private View quickLinksDivider;
    private ActionBarDrawerToggle drawerToggle;
    private WorkStatusHistoryDao workStatusHistoryDao;
    private ProgressBar toolsLoadingBar;
    private LocationsDao locationsDao;
    private RecyclerView toolsRecyclerView;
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
    private WorkAttachmentFormMappingDao workAttachmentFormMappingDao;
    private TextView employeeText;
    private WorksDao worksDao;
    private TextView fromTimeText;
    RecyclerView parentRecyclerView;
    private ConfigHolder workActionRuleDao;
    private ImageView indicatorView;
    private WorkSpecToolConfigStore toolConfigStore;
    private FormAutoFillSpecDao formAutoFillSpecDao;
    /**
     * Comes from the work spec; it stays false when workSpecId is 0 or the spec is missing, which
     * hides the check-in switch.
     */
    private boolean workCheckInEnabled;
    private ProgressBar progressSpinner;
    private DatabaseWrapper database;
    private HideSubTaskDao hideSubTaskDao;
    private TextView attachmentsTitle;
    private FormSpecDao formSpecLookup;
    private boolean globalSearchEnabled;
    private String workLabel;
    private RelativeLayout workLayout;
    private boolean fromDraftItems;
    private String formLabel;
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
    private String statusMessage;
    private long remoteWorkId;
    private SingletonDao workActionFormMappingDao;
    private WorkSharingMappingDao workSharingMappingDao;
    private WorkActionVisibilityDao workActionVisibilityDao;
    private boolean editMode;
    LinearLayout statusInfoLayout;
    private FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao;
    TextView currentStatusText;
    private boolean startActionRequired;
    private TextView rejectedFormView;
    TextView completeTimeText;
    boolean detailsLoaded;
    private CheckoutConfigurationDao checkoutConfigurationDao;
    /**
     * A value of 0 means no stored work yet; onCreate then creates a draft unless the intent is a
     * search by remote work id.
     */
    private long localWorkId;
    private long parentWorkLocalId;
    private long subTaskRemoteId;
    private long assignedToId;
    private String linkedFieldValue;
    private long linkedFieldId;
    /**
     * Set only on the fallback field lookup, from the remote id stored for the local work.
     */
    private Long linkedRemoteWorkId;
    private LinearLayout completedActionsLayout;
    private WorkActionVisibilityDao visibilityDao;
    private ImageView iconView;
    private LinearLayout actionsLayout1;
    private QuickLinkDao quickLinkDao;
    private LinearLayout syncLayout;
    TextView headerSubTitle;
    private ProgressBar syncProgressBar;
    /**
     * Sent to WorksActivity as the remoteId extra when the last three works are opened.
     */
    private Long checkInTime2;
    private LinearLayout checkOutLocationRow2;
    /**
     * Holds the id that the form fragment's saveForm returned; if no fragment is found it keeps
     * its earlier value.
     */
    Long formLocalId;
    /**
     * Used as the DownloadManager notification title for the PDF download.
     */
    private String downloadTitle;
    private long validationsActionSpecId;
    private WorkStatusStore statusRepository;
    private  String validationsFormFieldSpecUid,validationsTargetValue;
    private boolean dispatched;

	/**
	 * Lists every action spec that getUnlinkedActionSpecIds returns for currentWork as a checked
	 * box. On OK, it either opens the work spec's rejection form or marks the latest active
	 * assignment of each selected action as rejected.
	 */
	private void showRejectActionsDialog() {
		final WorkActionAssignmentDao workLinkDao = WorkActionAssignmentDao.getInstance(getApplicationContext());
		final AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
		final ScrollView layout = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.custom_dialog_for_work_invitations, null);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
		dialogTitle.setText("Do you want to reject the following actions?");
		Button okButton = (Button) layout.findViewById(R.id.okButton);
		List<Long> unlinkedIds = workLinkDao.getUnlinkedActionSpecIds(currentWork);

		// With a null or empty result, actionSpecIds is not reset here, so the OK handler acts on
		// whatever the field already holds, or on nothing if it is null.
		if (unlinkedIds != null && unlinkedIds.size() > 0) {
			LinearLayout invitationsLayout = (LinearLayout) layout.findViewById(R.id.action_invitations_layout);
			this.actionSpecIds = new ArrayList<Long>();
			for (Long actionSpecId : unlinkedIds) {
				LinearLayout.LayoutParams chkLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				chkLayoutParams.setMargins(10, 0, 0, 0);
				CheckBox checkBoxChild = new CheckBox(hostActivity);
				WorkActionSpec actionSpec = this.workActionSpecDao.getActionSpec(actionSpecId);
				String actionName = actionSpec.getName();
				checkBoxChild.setText(actionName);
				// Every box starts checked, so its id is added up front and the listener only has
				// to track changes.
				checkBoxChild.setChecked(true);
				this.actionSpecIds.add(actionSpecId);
				checkBoxChild.setTag(actionSpecId);
				checkBoxChild.setLayoutParams(chkLayoutParams);
				checkBoxChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// The tag is a Long, so remove takes the remove(Object) overload and
						// removes that id rather than an index. For example, with [5, 7, 9]
						// selected, unchecking 7 leaves [5, 9].
						Long actionSpecId = (Long) ((CheckBox) buttonView).getTag();
						if (isChecked)
							WorkActivity.this.actionSpecIds.add(actionSpecId);
						else
							WorkActivity.this.actionSpecIds.remove(actionSpecId);
					}
				});
				invitationsLayout.addView(checkBoxChild);
			}
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, OK only reloads the work and closes the dialog.
				if (actionSpecIds != null && actionSpecIds.size() > 0) {
					Long workSpecId = workService.getWorkSpecIdFor(workId);
					WorkSpec workSpec = workSpecRepository.getWorkSpec(workSpecId);
					// getCaptureRejectionReasons is a Boolean, so the null test comes first to
					// avoid unboxing null. The form is opened only when capture is on and a
					// rejection form unique id exists.
					if (workSpec.getCaptureRejectionReasons() != null
							&& workSpec
							.getCaptureRejectionReasons()
							&& workSpec.getRejectionFormSpecUniqueId() != null) {
						long rejectionFormSpecId = formSpecDao
								.findByUniqueId(workSpec
										.getRejectionFormSpecUniqueId()).getId();
						Intent intent;
						// The preference chooses between the advanced form screen and the older
						// FormActivity. In both cases the request code is 1, and no assignment is
						// changed on this path.
						if (preferences
								.isModernFormEngine()) {
							intent =
									AdvancedFormActivity
											.createEditIntent(
													WorkActivity.this,
													rejectionFormSpecId,
													FormController.FormAction.FILL_WORK_ACTION_REJECTION_FORM);
						} else {
							intent = new Intent(
									WorkActivity.this,
									FormActivity.class);
							intent.setAction("fillForWorkActionRejection");
							intent.putExtra(
									"form_spec_id",
									rejectionFormSpecId);
						}
						startActivityForResult(intent, 1);
					} else {
						// Only specs with action assignment enabled are touched. For each one, the
						// latest active assignment for this spec, work and parent is stamped as
						// rejected with the current time and the signed-in employee id, then saved
						// as dirty so it syncs.
						for (Long actionSpecId : actionSpecIds) {
							WorkActionSpec actionSpec = WorkActivity.this.workActionSpecDao.getActionSpec(actionSpecId);
							Work w = WorkActivity.this.workService.getWork(workId);
							if (actionSpec.getActionAssignmentEnabled() != null && actionSpec.getActionAssignmentEnabled()) {
								WorkActionAssignment assignment = workLinkDao.findLatestActiveDefault(actionSpec.getId(), workId, parentWorkId);
								if (assignment != null) {
									assignment.setRejected(true);
									assignment.setRejectedTime(new Date());
									assignment.setDirty(true);
									assignment.setRejectedBy(preferences.getLong("employeeId"));
									workLinkDao.saveAssignment(assignment, null);
									// w is used only to check that the work exists. The actionable
									// and relevance refreshes run against currentWork.
									if (w != null) {
										WorkActivity.this.workService.refreshActionable(workSpecRepository, currentWork.getWorkSpecId(), currentWork);
										WorkActivity.this.workService.updateRelevanceFor(workSpecRepository, currentWork.getWorkSpecId(), currentWork);
									}
								}
							}
						}
					}
				}
				// Runs on every path, including right after the rejection form is launched.
				supportInvalidateOptionsMenu();
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * accept chooses whether OK accepts or rejects. Despite the name, the checkbox tags and
	 * actionSpecIds here hold invitation ids (inv.getId()), which the OK handler looks up with
	 * getInvitationById.
	 */
	private void showInvitationActionDialog(final List<WorkActionInvitation> invitations, String title, final boolean accept) {
		final AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
		final ScrollView layout = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.custom_dialog_for_work_invitations, null);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
		dialogTitle.setText(title);
		Button okButton = (Button) layout.findViewById(R.id.okButton);

		final WorkActivity activity = this;
		if (invitations != null && invitations.size() > 0) {
			LinearLayout invitationsLayout = (LinearLayout) layout.findViewById(R.id.action_invitations_layout);
			actionSpecIds = new ArrayList<Long>();
			for (WorkActionInvitation inv : invitations) {
				LinearLayout.LayoutParams chkLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				chkLayoutParams.setMargins(10, 0, 0, 0);
				CheckBox checkBoxChild = new CheckBox(hostActivity);
				WorkActionSpec actionSpec = workActionSpecDao.getActionSpec(inv.getWorkActionSpecId());
				String actionName = actionSpec.getName();
				checkBoxChild.setText(actionName);
				checkBoxChild.setChecked(true);
				actionSpecIds.add(inv.getId());
				checkBoxChild.setTag(inv.getId());
				checkBoxChild.setLayoutParams(chkLayoutParams);
				checkBoxChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						Long actionSpecId = (Long) ((CheckBox) buttonView).getTag();
						if (isChecked)
							actionSpecIds.add(actionSpecId);
						else
							actionSpecIds.remove(actionSpecId);
					}
				});
				invitationsLayout.addView(checkBoxChild);
			}
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accept) {
					// When the work's invitation state is 1, the whole work is accepted, with
					// invitationAccepted set to 1, and the checkboxes are ignored.
					if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState().intValue() == 1) {
						currentWork = workService.getWork(workId); //To get latest dirty state
						currentWork.setInvitationAccepted(1);
						currentWork.setInvitationEventTime(new Date());
						currentWork.setDirty(true);
						// The freshly read work is the object that is saved. The buttons are then
						// greyed and disabled so the user cannot answer twice.
						workService.saveWorkDefault(currentWork, null, false);
						acceptButton.setText("Accepted");
						acceptedOrRejectedText.setText("Accepted");
						acceptButton.setEnabled(false);
						acceptButton.setTextColor(getResources().getColor(R.color.grey));
						rejectButton.setEnabled(false);
						rejectButton.setTextColor(getResources().getColor(R.color.grey));
						acceptedOrRejectedText.setText("Accepted");
					} else {
						if (invitations != null && invitations.size() > 0) {
							if (actionSpecIds != null && actionSpecIds.size() > 0) {
								for (Long actionSpecId : actionSpecIds) {
									WorkActionInvitation action = invitationDao.getInvitationById(actionSpecId);
									if (action != null) {
										// Falls back to 0 when no employeeId preference is stored.
										action.setEmpId(preferences.getLongOr("employeeId", 0L));
										action.setAccepted(true);
										action.setInvitationEventTime(new Date());
										action.setDirty(true);
										invitationDao.saveInvitation(action, null);
										// The panels are hidden only when every listed invitation
										// is still selected. For example, with 3 invitations and 2
										// boxes checked, the panels stay visible. The test repeats
										// on each pass but gives the same answer every time.
										if (actionSpecIds.size() == invitations.size()) {
											invitationActionLayout.setVisibility(View.GONE);
											invitationsHeader.setVisibility(View.GONE);
											invitationsContainer.setVisibility(View.GONE);
											invitationsHeader.setVisibility(View.GONE);
										}
									} else {
										// A missing invitation only shows a toast. The loop
										// carries on, and the labels below still change.
										Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
									}
								}

								// The labels and disabled buttons are set once the loop ends,
								// however many invitations were actually found.
								acceptButton.setText("Action Accepted");
								acceptedOrRejectedText.setText("Action Accepted");
								acceptButton.setEnabled(false);
								acceptButton.setTextColor(getResources().getColor(R.color.grey));
								rejectButton.setEnabled(false);
								rejectButton.setTextColor(getResources().getColor(R.color.grey));
								acceptedOrRejectedText.setText("Accepted");
							}
						}
					}
				} else {
					if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState().intValue() == 1) {
						currentWork = workService.getWork(workId); //To get latest dirty state
						// Rejecting the whole work stores -1 where accepting stores 1.
						currentWork.setInvitationAccepted(-1);
						currentWork.setInvitationEventTime(new Date());
						currentWork.setDirty(true);
						workService.saveWorkDefault(currentWork, null, false);
						rejectButton.setText("Rejected");
						acceptedOrRejectedText.setText("Rejected");
						acceptButton.setEnabled(false);
						acceptButton.setTextColor(getResources().getColor(R.color.grey));
						rejectButton.setEnabled(false);
						rejectButton.setTextColor(getResources().getColor(R.color.grey));
					} else {
						if (invitations != null && invitations.size() > 0) {
							if (actionSpecIds != null && actionSpecIds.size() > 0) {
								for (Long actionSpecId : actionSpecIds) {
									WorkActionInvitation action = invitationDao.getInvitationById(actionSpecId);
									if (action != null) {
										action.setEmpId(preferences.getLongOr("employeeId", 0L));
										action.setRejected(true);
										action.setInvitationEventTime(new Date());
										action.setDirty(true);
										invitationDao.saveInvitation(action, null);
										if (actionSpecIds.size() == invitations.size()) {
											invitationActionLayout.setVisibility(View.GONE);
											invitationsHeader.setVisibility(View.GONE);
											invitationsContainer.setVisibility(View.GONE);
											invitationsHeader.setVisibility(View.GONE);
										}
									} else {
										Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
									}
								}

								rejectButton.setText("Action Rejected");
								acceptedOrRejectedText.setText("Action Rejected");
								acceptButton.setEnabled(false);
								acceptButton.setTextColor(getResources().getColor(R.color.grey));
								rejectButton.setEnabled(false);
								rejectButton.setTextColor(getResources().getColor(R.color.grey));
							}
						}
					}
				}
				// Sync is enabled and an immediate sync is requested after every OK, including
				// when nothing was selected.
				SyncService.sendEnabled = true;
				AppUtils.trackEvent(activity, "invitationAcceptOrRejectClickInWorkActivity");
				AppUtils.requestImmediateSync(getApplicationContext());
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Finds the enabled auto-fill spec linked to the form spec's unique id and to the action spec.
	 * It passes each mapping that has both field ids to saveField, and returns true if any
	 * saveField call returned true.
	 */
	private boolean copyAutoFillFieldsToWork(Long ringingWorkId, Long ringingWorkActionSpecId, Long formSpecId, Long formId, Long empId) {
		String formSpecUniqueId = formRepository.getFormSpecUniqueId(formSpecId);

		FormToWorkAutoFillSpecDto dto = formAutoFillSpecDao.getByFormUniqueIdAndActionSpecId(formSpecUniqueId, ringingWorkActionSpecId);
		boolean found = false;
		// getEnable is a Boolean, so a null value counts as disabled.
		if (dto != null && dto.getEnable() != null && dto.getEnable()) {
			ArrayList<FormToWorkAutoFillFieldMappingSpec> mappings = formToWorkAutoFillMappingDao.getByAutoFillId(dto.getFormToWorkAutoFillId());
			if (mappings != null) {
				mappings.size();
			}
			if (mappings != null && mappings.size() > 0) {
				// Matching does not stop early, so every valid mapping is saved. For example,
				// saveField results of false, true, false give found = true.
				for (FormToWorkAutoFillFieldMappingSpec mapping : mappings) {
					if (mapping != null) {
						String formFieldSpecUniqueId = mapping.getFormFieldSpecUniqueId();
						String workFieldSpecUniqueId = mapping.getWorkFieldSpecUniqueId();
						// Mappings that lack either unique id are skipped and cannot set found.
						if (!TextUtils.isEmpty(formFieldSpecUniqueId)
								&& !TextUtils.isEmpty(workFieldSpecUniqueId)) {
							boolean mappingFound = fieldsDao.copyData(formFieldSpecUniqueId, workFieldSpecUniqueId, formSpecId, ringingWorkId, formId, empId, mapping.isAllowNull());
							if (!found && mappingFound) {
								found = mappingFound;
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Opens the monthly timesheet report for the work's assignee. The range comes from the form
	 * start and end strings stored for workId.
	 */
	private void openMonthlyTimeSheetReport() {
		DatabaseWrapper db = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
		String screenName = "From work";
		AppUtils.logEvent("menuActionClick", "monthlyTimeSheetReport", screenName, getClass().getSimpleName());
		String endTimeSpan = workService.getFormEnds(db, workId);
		String startTimeSpan = workService.getFormStarts(db, workId);
		Intent intent = new Intent(WorkActivity.this, MobileReportsActivity.class);
		intent.putExtra("assignedEmpid", currentWork.getAssignedTo());
		intent.putExtra("startTime", startTimeSpan);
		// The extra keys differ in case ("startTime" and "EndTime"), so the receiving screen must
		// read them exactly as written.
		intent.putExtra("EndTime", endTimeSpan);
		intent.setAction("action_monthly_time_sheet");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Allows editing only when the work is not actionable by the current user and not rejected,
	 * and the assignment rule below also passes. For example, with type 2, current rank 3, an
	 * employee of rank 3 and the work assigned to that employee, the result is true. With employee
	 * rank 2 it is false.
	 */
	public static boolean canEditWork(Context context, Work work, WorkSpec workSpec) {

		SettingsStore preferences = SettingsStore.getInstance(context.getApplicationContext());
		// The employee is read only for the rank comparison. That comparison is reached only for
		// type-2 work that has a current rank, and then the signed-in employee's record must
		// exist.
		Employee employee = EmployeeDao.getInstance(context.getApplicationContext()).getEmployeeByEmpId(preferences.getEmployeeId());
		// team-assigned work (type 2) is editable only by the assignee at the current rank
		return !work.isStatusCompleted() && !work.isRejected() && (!AppUtils.valuesEqual(workSpec.getAssignmentType(), 2L) || work.getCurrentRank() == null || (AppUtils.valuesEqual(work.getCurrentRank(), employee.getRank()) && AppUtils.valuesEqual(work.getAssignedTo(), preferences.getEmployeeId())));
	}

	/**
	 * Loads the active work and the spec by id and passes them on unchecked, so canEditWork needs
	 * getActiveWork to find the work.
	 */
	public static boolean canEditWorkById(Context context, Long workId, Long workSpecId) {
		WorksDao workService = WorksDao.getInstance(context.getApplicationContext());
		WorkSpecRepository approvalService = WorkSpecRepository.getInstance(context.getApplicationContext());
		Work work = workService.getActiveWork(workId);
		WorkSpec workSpec = approvalService.getWorkSpec(workSpecId);
		return canEditWork(context, work, workSpec);
	}

    /**
     * Builds the action timeline adapter, wires its tap handling and attaches it to parentRecyclerView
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
        adapter.setListener(new TimelineAdapter.OnTimelineItemClickListener() {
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
                if ((actionSpecDao.isFormReusable(workSpecId, actionSpecId))) {
                    reusedFormId = actionHistoryLoader.getLatestFormIdByActions(workLocalId,
                            TextUtils.join(",", actionSpecDao.getIdsSharingForm(workSpecId, actionSpecId)));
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
                    WorkStatusHistoryDto history = actionHistoryLoader.findLatestByWorkActionDefault(workLocalId, actionSpecId);

                    WorkActionSpecVisibilityConditionsDao workActionSpecVisibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(hostActivity.getApplicationContext());
                    WorksDao worksDao = WorksDao.getInstance(hostActivity.getApplicationContext());
                    boolean isVisible = true;
                    // Visibility rules are evaluated only when the action has conditions;
                    // otherwise the action counts as visible.
                    if (workActionSpecVisibilityConditionsDao.hasVisibilityType5Conditions(actionSpecId)) {
                        isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                    }
                    boolean fetchLocation = workSpecRepository.isCaptureLocation(workSpecId);

                    WorkStatusDto status = actionSpecRepository.getLatestStatus(currentWork.getLocalId());
                    // Capture is required when the action spec demands it or AppUtils does for the
                    // latest status; with no status yet the status id passed is 0L.
                    boolean isCheckoutAllowed = actionSpecDao.isGpsMandatory(workSpecId, actionSpecId)
                            || AppUtils.isLocationCaptureRequired(getApplicationContext(), actionSpecId,
                            status == null ? 0L : status.getStatusId().longValue());

                    // A finished action or a completed work is rejected first, before visibility
                    // and role checks.
                    if ((history != null && history.getCompletionTime() != null)
                            || isWorkCompleted) {
                        Toast.makeText(hostActivity, "This action was completed", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!isVisible) {
                        // The messages held in WorksDao.validationMessages are joined with commas
                        // into one toast.
                        String message = TextUtils.join(",", WorksDao.excludedKeys);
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
                                        supportInvalidateOptionsMenu();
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
                        if (workActionSpecVisibilityConditionsDao.hasVisibilityType5Conditions(actionSpecId)) {
                            isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                        }
                        if (!isVisible) {
                            String message = TextUtils.join(",", WorksDao.excludedKeys);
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
                    if (workActionSpecVisibilityConditionsDao.hasVisibilityType5Conditions(actionSpecId)) {
                        isVisible = worksDao.checkWorkRules(actionSpecId, workLocalId);
                    }
                    if (!isVisible) {
                        String message = TextUtils.join(",", WorksDao.excludedKeys);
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
        parentRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        parentRecyclerView.setAdapter(adapter);

    }

    /**
     * Returns true when the user may not run the action: always for a closed or locked work, and,
     * when the work spec's access type is 2, according to role rules; other access types leave an
     * open, unlocked work unrestricted.
     */
    public static boolean isActionRestricted(Context context, Long workSpecId, Long actionSpecId, Long localWorkId) {
        SettingsStore preferences = SettingsStore.getInstance(context.getApplicationContext());
        Work work = WorksDao.getInstance(context.getApplicationContext()).getWork(localWorkId);
        boolean isClosed = work.isCompleted();
        boolean restricted = true;
        if (!isClosed && !work.isStatusLocked()) {
            EmployeeDao employeeDao = EmployeeDao.getInstance(context.getApplicationContext());
            WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context.getApplicationContext());
            Employee loggedInUser = employeeDao.getEmployee(preferences.getEmployeeId());

            // Check if roles need to be applied for the action
            if (AppUtils.isEqual(workSpecRepository.getWorkSpec(workSpecId).getAssignmentType(), 2L)) {
                WorkActionRoleMapping roleMapping = WorkActionRoleMappingDao.getInstance(context.getApplicationContext())
                        .getByActionAndWorkSpec(actionSpecId, workSpecId);
                // A mapping whose role id is -1 blocks the action for everyone.
                if (roleMapping != null && roleMapping.getRank().longValue() == -1L)
                    return true;

                Long workRoleId = work.getCurrentRank();
                if (workRoleId != null) {
                    // Case of Technician Role
                    if (workRoleId.longValue() == 1L) {
                        if (work.getAssignedTo() != null && !AppUtils.isEqual(work.getAssignedTo(), loggedInUser.getId())) {
                            // If this work is assigned to a different technician.
                            return true;
                        }
                        Employee supervisor = employeeDao.getEmployee(work.getAbmAuthority());
                        // A missing supervisor or a supervisor without a manager counts as
                        // restricted.
                        return supervisor == null || supervisor.getManagerId() == null
                                || !AppUtils.isEqual(supervisor.getManagerId(), loggedInUser.getId());
                    }
                    // Reads as: work role differs from the user's role, or a mapping exists whose
                    // role differs from the user's role; for example work role 7, mapping role 7
                    // and user role 7 pass, while user role 5 is restricted.
                    if (!AppUtils.isEqual(workRoleId, loggedInUser.getRoleId())
                            || roleMapping != null && roleMapping.getRank() != null
                            && !AppUtils.isEqual(roleMapping.getRank(), loggedInUser.getRoleId())) {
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
    private void setupToolsList() {
        // The header shows the loading bar while a sync runs and the icon otherwise, as set by
        // setLoading.
        setLoading(SyncService.isSyncRunning());
        toolsLoadingBar.setVisibility(View.VISIBLE);
        Cursor cursor = toolConfigStore.queryToolList(
            workSpecId, workId,
            currentWork.getApplicationNumber());
        historyAdapter = new ToolsDrawerAdapter(this, cursor,
            workId, currentWork.getApplicationNumber());
        // Check changes in the history list come back to this activity through its
        // ToolsDrawerAdapter listener.
        historyAdapter.setOnToolClickListener(this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        toolsRecyclerView.setLayoutManager(layoutManager);
        toolsRecyclerView.setAdapter(historyAdapter);
        // The progress bar is shown and hidden within this one call, since the cursor is read
        // before it returns.
        toolsLoadingBar.setVisibility(View.GONE);

    }

    /**
     * True only when no form is open, a work is loaded and the work spec has history.
     */
    private boolean isFormAvailable() {
        return !isFormOpen
            && currentWork != null
            && toolConfigStore.hasActive(workSpecId);
    }

    /**
     * Stores the check-in location as a new row tied to the status history entry, and only when
     * location tracking is on and a location was given.
     */
    private void saveActionRecord(DatabaseWrapper db, WorkStatusHistoryDto status,
                                  LocationRecord checkinLocation) {
        if (AppUtils.isTrackingEnabled(getApplicationContext()) && checkinLocation != null) {
            LocationsDao locationsDao = LocationsDao.getInstance(getApplicationContext());
            // The id is cleared so the save writes a fresh row; the caller's LocationRecord is
            // changed in place, including purpose 13 and the reference to the status's local id.
            checkinLocation.setId(null);
            checkinLocation.setPurpose(13);
            checkinLocation.setReferenceId(status.getLocalId());
            locationsDao.saveLocationRecord(db, checkinLocation);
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
                && currentWork.getInvitationState() != null
                && currentWork.getInvitationState() == 1
                && currentWork.isInvitation() != null
                && currentWork.isInvitation()) {
                invitationActionLayout.setVisibility(View.VISIBLE);
                acceptButton.setEnabled(true);
                rejectButton.setEnabled(true);
                checklistAttachmentLayout.setVisibility(View.GONE);
            }
            else {
                invitationActionLayout.setVisibility(View.GONE);
                checklistAttachmentLayout.setVisibility(View.VISIBLE);
            }

            // The discard button hides only when rejecting is explicitly off; a null value leaves
            // it as it is.
            if (currentWork.getRejectAllowed() != null && !currentWork.getRejectAllowed()) {
                rejectButton.setVisibility(View.GONE);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;

            // Each mode uses its own fragment tag and holder; the other mode's fragment is removed
            // first, and an existing fragment under the tag is reused instead of adding a second.
            if (editMode) {
                AppUtils.removeFragmentByTag("formView", getSupportFragmentManager());
                if (getSupportFragmentManager().findFragmentByTag("formEdit") != null
                    && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                    fragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("formEdit");
                } else {
                    fragment = new FormFragment();
                    fragmentTransaction.add(R.id.formHolderEditWork, fragment,
                            "formEdit");
                }
            } else {
                AppUtils.removeFragmentByTag("formEdit", getSupportFragmentManager());
                if (getSupportFragmentManager().findFragmentByTag("formView") != null
                    && getSupportFragmentManager().findFragmentByTag("formView") instanceof FormFragment) {
                    fragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("formView");
                } else {
                    fragment = new FormFragment();
                    fragmentTransaction.add(R.id.formHolderWork, fragment,
                            "formView");
                }
            }

            // The fragment receives the parent local id and the work's local id as arguments.
            Bundle formArgs = new Bundle();
            formArgs.putLong(
                "parentLocalId",
                parentWorkLocalId);
            formArgs.putLong(
                "currentWorkId",
                currentWork.getLocalId());

            fragment.setArguments(formArgs);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();

            loadActionHistory();
            refreshAttachments();
            updateViewVisibility();
            setupHistoryToggle();
            setupCoordinateViews();
            setupActionsToggle();
            // Sub-tasks show in view mode either for the work's own sub-tasks or, for a related
            // work, for its parent's sub-tasks.
            if (!editMode
                && subTaskDao.hasSubTaskPermission(workSpecId, false, currentWork.getLocalFormId())) {
                subTasksHeader.setVisibility(View.VISIBLE);
                subTasksContainer.setVisibility(View.VISIBLE);
                setupExpandToggle();
                showSubTasks();

            } else if (currentWork.getSubTaskParentLocalId() != null
                && workService.isRelatedWork(currentWork.getSubTaskParentLocalId(), currentWork.getLocalId())
                && !editMode
                && subTaskDao.hasSubTasks(currentWork.getSubTaskParentRemoteId())) {

                subTasksHeader.setVisibility(View.VISIBLE);
                subTasksContainer.setVisibility(
                    View.VISIBLE);
                setupExpandToggle();
                showSubTasks();
            }

            // Invitations show only in view mode and only for works that are not closed.
            if (!editMode
                && !currentWork.isCompleted()) {
                showInvitations();
            }

            if (!editMode) {
                // Detail views are built in view mode only, from the remote id, the work spec and
                // the loaded work.
                AppUtils.setupWorkDetailViews(hostActivity, quickLinksContainer, quickLinksHeader, quickLinksLayout,
                        quickLinksDivider, currentWork.getRemoteId(), null,
                        4, false, null, workSpecId, currentWork);
            }

            getSupportFragmentManager().executePendingTransactions();
            supportInvalidateOptionsMenu();

        } catch (Exception e) {
        }
    }

    /**
     * Leaves the screen: tells a tracked work's edit form that the screen is closing, removes
     * temporary works when needed, then finishes.
     */
    private void exitWorkScreen() {
        if (currentWork != null && currentWork.isFormRendered()) {
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null
                    && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                // The edit fragment is a FormFragment cast to TrackingController, so it must
                // implement that interface for tracked works.
                TrackingController trackingController = ((TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit"));
                if (trackingController != null) {
                    trackingController.restartPendingTransfers();
                }
            }
        }

        // Temporary works are removed when the work itself is temporary or the screen was in edit
        // mode.
        if (Boolean.TRUE.equals(currentWork.getTemporary()) || editMode) {
            workService.deleteTemporary("Deleting temporary works");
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
     * Shows either the header icon or toolSyncProgressBar, never both.
     */
    private void setLoading(boolean isLoading) {
        syncImageView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        toolSyncProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the status views from the work's system fields, only in view mode; when no system
     * fields exist the alert icon becomes invisible but keeps its space.
     */
    private void updateStatusView(DatabaseWrapper database) {
        if (!editMode) {
            indicatorView.setVisibility(View.VISIBLE);

            WorkSystemDefinedFields event = WorkSystemDefinedFields.load(database, currentWork.getLocalId(),
                    currentWork.getRemoteId());

            if (event != null) {
                Long assignedEmployeeId = event.getWorkEmployeeId();
                Date s = event.getWorksStarts();
                Date e = event.getWorksEnds();

                SimpleDateFormat sdf = AppUtils.getDateTimeFormat(getApplicationContext());
                // Builds the range text: start and end give "start - end", start only gives "start
                // - ", end only gives just the end, and neither gives an empty string.
                String startDate = (s == null) ? "" : sdf.format(s) + " - ";
                String endDate = (e == null) ? "" : sdf.format(e);
                String duration = startDate + endDate;

                fromTimeText.setText("Duration: " + duration);

                Date now = new Date();
                Drawable statusDrawable = DrawableCompat.wrap(indicatorView.getDrawable());
                WorkStatusDto status = workStatusStore.queryStatus(database, currentWork.getLocalId());
                // A completed status shows the completed label; otherwise the name of the status
                // spec is shown when one is found.
                if (status
                    != null && status.isCompleted()) {
                    if (completedStatus != null)
                        completedStatus.setText(completedStatusLabel);
                } else if (status
                    != null && status.getActionSpecId() != null && workActionSpecDao.queryActionSpecById(database, status.getActionSpecId()) != null) {
                    if (completedStatus != null) {
                        completedStatus.setText(workActionSpecDao.queryActionSpecById(database, status.getActionSpecId()).getName());
                    }
                }

                if (status
                    != null && status.isCompleted()
                    && status.getCompletedTime() != null) {
                    acceptedOrRejectedText.setText(Html.fromHtml("<b>Completed</b>") + " at "
                        + AppUtils.getDateTimeFormat(getApplicationContext()).format(
                            status.getCompletedTime()));
                }

                // The text and tint follow this order: completed time gives green, a rejection
                // date gives red, a passed end date gives red overdue, any status history gives
                // orange pending, and otherwise orange yet to start.
                if (status
                    != null && status.getCompletedTime() != null) {
                    acceptedOrRejectedText.setText(completedStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.green));
                }
                else if (currentWork.getRejectedTime() != null) {
                    acceptedOrRejectedText.setText(rejectedStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.red));
                } else if (e != null && now.after(e)) {
                    acceptedOrRejectedText.setText(overdueStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.red));
                } else if (workStatusHistoryDao.countByWorkId(currentWork.getLocalId()) > 0) {
                    acceptedOrRejectedText.setText(inProgressStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.orange));
                } else {
                    acceptedOrRejectedText.setText(yetToStartStatusLabel);
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.orange));
                }

                // Acceptance status overrides the text: 1 shows accepted in green, while -1 shows
                // rejected and keeps the tint chosen above.
                if (currentWork.getInvitationAccepted() != null && currentWork.getInvitationAccepted() == 1) {
                    acceptedOrRejectedText.setText("Accepted.");
                    DrawableCompat.setTintList(statusDrawable, indicatorView.getResources().getColorStateList(R.color.green));
                } else if (currentWork.getInvitationAccepted() != null && currentWork.getInvitationAccepted() == -1) {
                    acceptedOrRejectedText.setText("Rejected");
                }

                // The header names the assigned employee only when the system fields hold one.
                if (assignedEmployeeId != null) {
                    String technicianName = employeeDao.getEmployeeName(assignedEmployeeId);
                    employeeText.setText("Employee: " + technicianName);
                }

            } else {
                indicatorView.setVisibility(View.INVISIBLE);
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
     * Adds a label, a value and a separator for one visible field label to `statusInfoLayout`. The value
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
        statusInfoLayout.addView(infoRowLayout);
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
            this.actionAttributes = this.fieldLabelsDao.getByItemTypeOrdered(this.currentWorkSpecId, "2");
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
        WorkStatusDto action = workStatusStore.getByLocalWorkIdResolved(db, currentWork.getLocalId());

        if (action != null && action.getLocalFormId() != null) {
            // The form is loaded only when the status points to one; otherwise it stays null.
            form = formRepository.readFormById(db, action.getLocalFormId());
        } else {
            form = null;
        }
        if (action != null && action.getActionSpecId() != null) {
            actionSpec = workActionSpecDao.queryActionSpecById(db, action.getActionSpecId());

            // The work moves on to the next actions when the current action has no form, or when
            // its form exists and is not a draft. A null draft flag counts as submitted.
            if ((actionSpec != null && actionSpec.getFormSpecUniqueId() == null) ||
                    (
                            actionSpec != null && actionSpec.getFormSpecUniqueId() != null && action.getLocalFormId() != null
                                    && form != null && (form.getDraft() != null && !form.getDraft() || form.getDraft() == null)
                    )
                    ) {
                // Candidate next actions that follow the current action for this work.
                actionSpecs = workNextActionStore.getNextActionsFilteredOn(db, action.getActionSpecId(), currentWork.getLocalId());
            } else if (actionSpec != null) {
                // While the current action's form is still a draft, the same action is offered again.
                draftEditMode = actionSpec.getFormSpecUniqueId() != null && form != null && form.getDraft() != null && form.getDraft();
                // The form is required but is still a draft or not found, so the current action is
                // the only candidate.
                actionSpecs.add(actionSpec);
            }
        } else {
            // With no current action, the candidates are the start-state actions of the work spec.
            actionSpecs = workActionSpecDao.getStartStateSpecs(action.getWorkSpecId());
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
                                        formRepository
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
                                    formField = null;
                                    fieldSpec = fieldSpecDao.findBySelectorIn(db,
                                            formRepository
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
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("formEdit");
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
        // a pending action where `isAccountantFeedbackAction` holds, which hides that entry.
        Boolean isReadOnly = null;
        TimeLineViewAction workItem = new TimeLineViewAction();
        workItem.setLocalWorkId(workId);
        workItem.setWorkSpecId(currentWorkSpecId);
        workItem.setWorkActionSpec(spec);
        workItem.setGroupId(group.getGroupId());
        workItem.setGroupHeading(group.getGroupName());

        WorkStatusHistoryDto history = workStatusHistoryDao.findLatestByWorkActionDefault(workId, spec.getId());
        workItem.setWorkStatusHistory(history);
        boolean isAccountantFeedback = isAccountantFeedbackAction(spec.getId());

        // No history yet means the action has not been performed.
        if (history == null) {
            workItem.setActionStatus(TimeLineViewAction.ActionStatus.PENDING);
            if (isAccountantFeedback) {
                isReadOnly = false;
            }
        } else {
            if (history.getLocalFormId() != null) {
                Form form = formRepository.getForm(history.getLocalFormId());
                // A saved form that is still a draft gives `DRAFT` status.
                if (form != null && form.getDraft() != null && form.getDraft()) {
                    TimeLineViewAction.ActionStatus status = TimeLineViewAction.ActionStatus.DRAFT;
                    workItem.setActionStatus(status);
                } else {
                    // A submitted form starts as `COMPLETED` and may be refined.
                    // `matchesDeviationField` takes precedence and gives `DEVIATION`, then
                    // `matchesValidationField` gives `VALIDATION`, then
                    // `isAccountantFeedbackAction` gives `ACCOUNTANT_FEEDBACK`.
                    workItem.setActionStatus(TimeLineViewAction.ActionStatus.COMPLETED);
                    if (form != null) {
                        boolean isMarked = matchesDeviationField(spec.getId(), form);
                        if (isMarked) {
                            workItem.setActionStatus(TimeLineViewAction.ActionStatus.DEVIATION);
                        } else {
                            boolean check = matchesValidationField(spec.getId(), form);
                            if (check) {
                                workItem.setActionStatus(TimeLineViewAction.ActionStatus.VALIDATION);
                            } else {
                                if (isAccountantFeedback) {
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
        WorkSpecToolConfiguration entryConfig = this.toolConfigStore.findLatestByWorkSpec(this.currentWorkSpecId);
        if (entryConfig == null) {
            return completedEntryList;
        }
        if (!this.toolConfigStore.isAllowed(this.currentWorkSpecId, entryConfig.getLocalId(), this.workId)) {
            return completedEntryList;
        }

        MobileAppToolDao toolRepository = MobileAppToolDao
                .getInstance(getApplicationContext());
        MobileAppTool tool = toolRepository.getToolById(entryConfig.getMobileAppToolId());
        completedEntryGroup = new TimeLineViewGroup();
        completedEntryGroup.setLocalWorkId(this.workId);
        completedEntryGroup.setServerWorkId(this.currentWorkSpecId);
        completedEntryGroup.setWorkActionGroupSpec(null);
        // The group has no action-group spec and its single item has no action spec; the item
        // carries the tool configuration and tool ids instead.
        completedEntryGroup.setPDFTool(true);
        // The group is dated at the moment the list is built, not from any saved record.
        Date groupDate = new Date();
        List<TimeLineViewAction> actionList = new ArrayList<TimeLineViewAction>();
        TimeLineViewAction completedEntryItem = new TimeLineViewAction();
        completedEntryItem.setLocalWorkId(this.workId);
        completedEntryItem.setWorkSpecId(this.currentWorkSpecId);
        completedEntryItem.setWorkActionSpec(null);
        completedEntryItem.setGroupId(null);
        completedEntryItem.setWorkSpecToolConfigId(entryConfig.getLocalId());
        completedEntryItem.setMobileAppToolId(tool.getToolId());
        completedEntryItem.setGroupHeading(tool.getToolName());
        completedEntryItem.setActionStatus(TimeLineViewAction.ActionStatus.COMPLETED);
        actionList.add(completedEntryItem);
        completedEntryGroup.setAllActionsCompleted(true);
        completedEntryGroup.setTimeLineViewActions(actionList);
        completedEntryGroup.setDate(groupDate);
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
        Map<Long, List<WorkActionSpec>> actionsGroupedBy = workActionSpecDao.getActionSpecsGroupedByKey(this.currentWorkSpecId);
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
            uncategorizedGroup.setWorkSpecId(this.currentWorkSpecId);
            groups.add(uncategorizedGroup);
        }

        List<TimeLineViewGroup> flattenedList = new ArrayList<TimeLineViewGroup>();
        List<WorkActionSpec> items;
        boolean completed;
        boolean pdfPending = true;

        for (WorkActionGroupSpec group : groups) {
            TimeLineViewGroup entryGroup = new TimeLineViewGroup();
            entryGroup.setLocalWorkId(this.workId);
            entryGroup.setServerWorkId(this.currentWorkSpecId);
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
                                WorkSpec workSpec = workSpecRepository.getWorkSpec(workService.getWorkSpecIdFor(workId));
                                Intent rejInt;
                                // When the spec captures rejection reasons and names a rejection
                                // form, that form is opened with request code 1 instead of
                                // toggling the flag here.
                                if (workSpec.getCaptureRejectionReasons() != null && workSpec.getCaptureRejectionReasons() && workSpec.getRejectionFormSpecUniqueId() != null) {
                                    Long formSpecId = formSpecDao.findByUniqueId(workSpec.getRejectionFormSpecUniqueId()).getId();
                                    // The modern engine uses `AdvancedFormActivity` in rejection
                                    // mode. Otherwise `FormActivity` is started with the
                                    // "fillForWorkRejection" action and the form spec id.
                                    if (preferences.isModernFormEngine()) {
                                        rejInt = AdvancedFormActivity.createEditIntent(WorkActivity.this, formSpecId, FormController.FormAction.FILL_WORK_REJECTION_FORM);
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
                                    // along with the rejection time and employee, which an
                                    // unrejection clears.
                                    currentWork.setDirty(Boolean.TRUE);
                                    currentWork.setRejectedTime(currentWork.getRejected() ? new Date() : null);
                                    currentWork.setRejectedBy(currentWork.getRejected() ? preferences.getLong("employeeId") : null);
                                    workService.saveWorkDefault(currentWork, null, false);
                                    // `workId` is narrowed to int for the notification.
                                    AppUtils.notifyWorkChanged((int) workId, getApplicationContext());
                                }
                                // Runs in both branches, after either the form is launched or the
                                // work is saved.
                                supportInvalidateOptionsMenu();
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
    private void removeFragments(androidx.fragment.app.FragmentTransaction transaction) {
        transaction.hide(detailsFragment);
        transaction.hide(historyFragment);
        transaction.hide(attachmentsFragment);
    }

    /**
     * Wires the arrow that shows or hides `attachmentsContainer`, starting collapsed when
     * `detailsCollapsed` is set.
     */
    private void setupHistoryToggle() {
        if (detailsCollapsed) {
            attachmentsContainer.setVisibility(View.GONE);
            attachmentsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        attachmentsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While `detailsCollapsed` is true, every click collapses the panel and it can
                // never be expanded.
                if (attachmentsContainer.isShown() || detailsCollapsed) {
                    attachmentsContainer.setVisibility(View.GONE);
                    attachmentsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(attachmentsContainer, getApplicationContext());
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
                if (WorkActivity.this.completedActionsContainer.isShown()) {
                    WorkActivity.this.completedActionsContainer.setVisibility(View.GONE);
                    WorkActivity.this.completedActionsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(WorkActivity.this.completedActionsContainer, WorkActivity.this.getApplicationContext());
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
     * Wires the toggle for `workDetailsContainer`. Unlike the attachments toggle, it can still expand the
     * panel after starting collapsed under `detailsCollapsed`.
     */
    private void setupActionsToggle() {
        if (detailsCollapsed) {
            workDetailsContainer.setVisibility(View.GONE);
            workDetailsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        workDetailsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `isShown` also checks the ancestors, so a panel inside a hidden parent counts as
                // not shown and gets expanded.
                if (workDetailsContainer.isShown()) {
                    workDetailsContainer.setVisibility(View.GONE);
                    workDetailsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(workDetailsContainer, getApplicationContext());
                    workDetailsArrow.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
    }

    private void setupExpandToggle() {
        // Applies the starting collapsed state before the listener is attached, so the icon
        // matches the container from the first frame.
        if (detailsCollapsed) {
            subTasksContainer.setVisibility(View.GONE);
            subTasksArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        subTasksArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is also false when an ancestor is hidden, so a click in that state
                // expands rather than collapses.
                if (subTasksContainer.isShown()) {
                    subTasksContainer.setVisibility(View.GONE);
                    subTasksArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expandView(subTasksContainer, getApplicationContext());
                    subTasksArrow.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });
    }

    private boolean isAccountantFeedbackAction(Long linkId) {
        // Only the id is compared here, unlike the two field-based matchers below.
        return AppUtils.isSameId(linkId, accountantFeedbackActionSpecId);
    }

    // True when the id matches and the form's field holds the expected value, remote or local
    private boolean matchesDeviationField(Long linkId, Form form) {
        // An id mismatch returns false before any field lookup, so the DAO is queried only for the
        // configured link. Example: with deviationsTargetValue "A", a field whose remote value is "B"
        // but local value is "A" still matches, because either copy is accepted.
        if (!AppUtils.isSameId(linkId, deviationsActionSpecId))
            return false;
        FormField sourceWorkUniqueFormField = fieldsDao.getFieldByUniqueId(form.getLocalId(), deviationsFormFieldSpecUid);
        // A form that lacks the configured field counts as no match rather than an error.
        if (sourceWorkUniqueFormField == null) {
            return false;
        }
        return (TextUtils.equals(sourceWorkUniqueFormField.getRemoteValue(), deviationsTargetValue)
                || TextUtils.equals(sourceWorkUniqueFormField.getLocalValue(), deviationsTargetValue));
    }

    private boolean matchesValidationField(Long linkId, Form form) {
        // Same rule as matchesDeviationField, but uses the second id, field uid and value;
        // TextUtils.equals treats two nulls as equal.
        if (!AppUtils.isSameId(linkId, validationsActionSpecId))
            return false;
        FormField sourceWorkUniqueFormField = fieldsDao.getFieldByUniqueId(form.getLocalId(), validationsFormFieldSpecUid);
        if (sourceWorkUniqueFormField == null) {
            return false;
        }
        return (TextUtils.equals(sourceWorkUniqueFormField.getRemoteValue(), validationsTargetValue)
                || TextUtils.equals(sourceWorkUniqueFormField.getLocalValue(), validationsTargetValue));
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
                    if (formSpecDao.isOnlineForm(formSpecId) && !AppUtils.isOnline(getApplicationContext())) {
                        AppUtils.showOfflineMessage(getApplicationContext());
                        return;
                    }
                    // The preference chooses between the newer form activity and the legacy
                    // FormActivity, which receives form, work spec and work ids as extras with the
                    // attachment action string.
                    if (preferences.isModernFormEngine()) {
                        intent = AdvancedFormActivity.createEditIntentForWork(this, formSpecId, FormController.FormAction.FILL_WORK_ATTACHMENT_FORM, workId);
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
        title.setText("Select action for " + workLabel);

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
                || !formEditFragment.isTemporary()
                || sourceActivityName.equals("CustomersActivity")) {

            saveAndNewButton.setVisibility(View.GONE);
        } else {
            saveAndNewButton.setText("Save & new");
            saveAndNewButton.setVisibility(View.VISIBLE);
        }

        discardButton.setText("Discard");
        // Reuses the session already held, falling back to the shared database on first use.
        if (dbSession == null){
            dbSession = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        }

        // Before the dialog appears, a tracking form's data and its current status are written in
        // one transaction, so the follow-up choices act on saved data.
        dbSession.beginTransaction();
        if (formEditFragment != null && formEditFragment.isTemporary()) {
            saveWorkData(dbSession, true, null);
            WorkStatusDto activeStatus = workStatusStore.getByLocalWorkIdResolved(dbSession, currentWork.getId());
            // Passes the resolved status's action spec id when one exists, else null.
            updateWorkAndStatus2(dbSession, true, activeStatus != null && activeStatus.getActionSpecId() != null ? activeStatus.getActionSpecId(): null, true);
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

        List<WorkActionSpec> startActions = workActionSpecDao.getStartStateSpecs(workSpecId);
        // Save & Start Action needs all of: the addForm preference (default true), a work the
        // current user may act on, a tracking form, at least one start-state action, and either
        // check-in not required or the check-in feature off.
        if (preferences.getBoolean("addForm", true)
                && currentWork.isActionableByCurrentUser(null, currentWork)
                && formEditFragment != null && formEditFragment.isTemporary()
                && startActions != null && startActions.size() > 0
                && (!this.workCheckInEnabled || !checkInFeatureEnabled)) {
            saveAndStartAction.setText("Save & Start Action");
            saveAndStartAction.setVisibility(View.VISIBLE);
        } else {
            saveAndStartAction.setVisibility(View.GONE);
        }

        boolean isEligibleToAssign = workActionSpecDao.hasAssignableActionsForWorkSpec(workSpecId, true);
        // Assign is offered only for a tracking form on a work that is not checked in, with
        // assignable actions and assignment allowed by the work spec.
        if (isEligibleToAssign
                && formEditFragment != null && formEditFragment.isTemporary()
                && !AppUtils.isCheckedInWork(currentWork.getLocalId(), preferences.getLong("checkInWork")) && workSpecRepository.canAssignActions(workSpecId)) {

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
        boolean isLocationRequired = workSpecRepository.isCaptureLocation(workSpecId);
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
            DatabaseWrapper db = DatabaseManager.getInstance(getApplicationContext()).getTransactionDatabase();
            completeWork(db, null, taskType, ids);
        }
    }

    public void assignEmployeesToWork() {
        DatabaseWrapper db = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
        // Only work specs that have assignable non-automatic-flagged actions go further; the false
        // argument is passed through as the DAO expects.
        boolean hasAutomaticAction = workActionSpecDao.hasAssignableActions(db, workSpecId, false);
        if (hasAutomaticAction) {
            List<WorkActionSpec> actions = workActionSpecDao.queryActiveActionSpecs(db, workSpecId);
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
                        WorkActionAssignment assignment = workActionAssignmentDao.findLatestActive(db, actionSpec.getId(), workId, currentWork.getRemoteId());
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
                        workActionAssignmentDao.saveAssignmentTo(db, assignment, null);
                        // Actionable flags and relevance are recalculated after each saved
                        // assignment, so they reflect every action processed so far.
                        workService.updateActionableFlags(db, workSpecRepository, currentWork.getWorkSpecId(), currentWork, false);

                        workService.updateRelevance(db, workSpecRepository, currentWork.getWorkSpecId(), currentWork);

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

    public boolean allHaveValidHistories(List<Long> list) {
        // A null or empty list yields true.
        boolean result = true;
        if (list != null && list.size() > 0) {
            // The loop keeps going after a failure, so every id is queried. Example: for ids [5,
            // 7], if 7 has no valid history for this work the result is false.
            for (int i = 0; i < list.size(); i++) {
                if (!workStatusHistoryDao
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
                    if (!hideSubTaskDao.existsForParentAndSubTask(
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
        if (editMode) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarEdit);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            toolbar.setTitle("Title");
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

            statusInfoLayout.setVisibility(View.GONE);

            // A zero id or a temporary work counts as new, so the title reads "Create", otherwise
            // "Edit".
            if (workId == 0 || workService.isTemporaryWork(workId)) {
                // The cached title is preferred over workName and lowercased; for example a cached
                // title "Site Visit" produces "Create site visit".
                if (!TextUtils.isEmpty(cachedWorkTitle)) {
                    getSupportActionBar().setTitle("Create " + cachedWorkTitle.toLowerCase());
                } else {
                    getSupportActionBar().setTitle("Create " + workLabel.toLowerCase());
                }
            } else {
                if (!TextUtils.isEmpty(cachedWorkTitle)) {
                    getSupportActionBar().setTitle("Edit " + cachedWorkTitle.toLowerCase());
                } else {
                    getSupportActionBar().setTitle("Edit " + workLabel.toLowerCase());
                }
            }
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

            statusInfoLayout.setVisibility(View.VISIBLE);

            // View mode titles follow the same preference order with the prefix "View".
            if (!TextUtils.isEmpty(cachedWorkTitle)) {
                collapsingToolbar.setTitle("View " + cachedWorkTitle.toLowerCase());
            } else {
                collapsingToolbar.setTitle("View " + workLabel.toLowerCase());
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
        if (editMode) {
            t.show(editFragment);
            bottomActionsLayout.setVisibility(View.GONE);
        } else {
            t.show(detailsFragment);
            bottomActionsLayout.setVisibility(View.VISIBLE);
        }
        t.commit();

    }

    @Override
    public void onToolClick(View clickedButton, int position, Long actionSpecId) {
        // A null button means the call did not come from a visible click, so no selection is
        // recorded in the adapter.
        if (clickedButton != null)
            historyAdapter.addSelection(actionSpecId);
        Long workToolActionId = toolConfigStore.getToolId(actionSpecId);
        MobileAppTool mobileAppTool1 = MobileAppToolDao.getInstance(getApplicationContext()).getToolById(workToolActionId);
        // Tools of type 2 open their attachments screen for this work, and the method returns
        // before any form handling.
        if (AppUtils.isToolTypeMatch(mobileAppTool1.getToolType(), 2)) {
            startActivity(ToolAttachmentsActivity.createIntent(this, workToolActionId, Long.valueOf(workId)));
            return;
        }
        WorksDao.getInstance(getApplicationContext()).getRemoteIdById(workId);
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
            if (!canEditWorkById(getApplicationContext(), currentWork.getLocalId(), currentWork.getWorkSpecId())){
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
                && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
            TrackingController formEditFragment = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
            if (formEditFragment != null) {
                // The action type from the save dialog is handed to the fragment's tracking state,
                // which does the actual save work.
                formEditFragment.validateAndSaveWorkForm(onSubmitActionType);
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
        actionList = workAttachmentDao.getFormSpecs(workSpecId);
    }

    /**
     * When currentWork is null it returns without touching the views, and shows a toast only
     * outside read-only mode. Otherwise it clears the sub-task layout and adds a block for each
     * sub-task that passes the availability test: a header row with the title and a toggle icon,
     * and below it one row per assigned work with a VIEW link. It always ends by calling
     * supportInvalidateOptionsMenu.
     */
    void showSubTasks() {
        if (currentWork == null) {
            if (editMode) return;
            Toast.makeText(this,
                    workLabel + " is no longer available locally.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        subTasks = subTaskDao.getSubTasks(currentWorkSpecId, false);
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
                        (subTaskDao.hasViewPermission(subTask.getParentWorkSpecId(), subTask.getRemoteId(), currentWork.getFormId()) ||
                                workService.canAccessSubTasks(currentWork.getRemoteId() != null ? currentWork.getRemoteId() : 0L,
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
                    stTitle.setText(subTask.getSubTaskName());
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
                    Long workGroupId = currentWork.getRemoteId() == null ? 0L : currentWork.getRemoteId();
                    // Each map describes one work assigned to this sub-task; its "localWorkId"
                    // entry must be a String holding a number, or the cast or parseLong below
                    // throws.
                    List<HashMap<String, Object>> assignedWorksDetails = (List) workService.getSubTaskWorkNames(subTask.getRemoteId(), currentWork.getWorkId(), workGroupId);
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
                            String assignedFormValues = formRepository.buildFormSummary(assignedFormId, false, true);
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
                                                    Long.parseLong(subTask.getSubTaskWorkSpecId()));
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
        supportInvalidateOptionsMenu();
    }

    /**
     * Saves the work and updates its latest WorkStatusDto row (reusing the existing row if present,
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
            currentWork.setDirty(true);
            currentWork.setTreeDirty(true);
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
        WorkStatusDto st = workStatusStore.getByLocalWorkIdResolved(db, currentWork.getLocalId());
        // Without an existing row a new one is made with just the spec id and local work id; every
        // other field is set below.
        if (st == null) {
            EffortApplication.log("inside workActivity -> updateWorkAndStatus() -> creating new workStatudDto", "true");
            st = new WorkStatusDto();
            st.setWorkSpecId(currentWorkSpecId);
            st.setLocalWorkId(currentWork.getLocalId());
        }

        // Each call stamps the current time, marks the row dirty and copies the draft flag and
        // action spec from the arguments.
        st.setLocalModificationTime(new Date());
        st.setDirty(true);
        st.setTemporary(isDraftMode);
        st.setActionSpecId(actionSpecId);
        EffortApplication.log("WorkActionSpecId", st.getActionSpecId() + "");
        if (st.getActionSpecId() != null) {
            WorkActionSpec ws = workActionSpecDao.getActionSpecById(st.getActionSpecId());
            if (ws != null) {
                EffortApplication.log("WorkActionSpec", ws.toString());
            }
        }

        if (st.getActionSpecId() != null) {
            // The end-state check short-circuits: when the action spec has an end state, the end
            // condition is never evaluated; a null action spec always leaves the row not
            // completed.
            boolean isWorkEndActionCondititonSatisfied = workActionSpecDao.hasEndState(db, currentWorkSpecId, st.getActionSpecId()) || Utils.isEndConditionMet(db, getApplicationContext(), st.getActionSpecId(), st.getFormId());

            EffortApplication.log("isWorkEndActionCondititonSatisfied", isWorkEndActionCondititonSatisfied + "");
            if (isWorkEndActionCondititonSatisfied) {
                st.setCompleted(true);
                st.setCompletionTime(new Date());
            } else {
                st.setCompleted(false);
            }
        } else {
            st.setCompleted(false);
        }

        // Link the checked-in customer's location when the work form refers to that customer
        if (currentWork.getFormId() != null && currentWork.getFormId() > 0) {
            Long workFormSpecId = formRepository.getFormSpecIdById(db, currentWork.getFormId());
            if (workFormSpecId != null && workFormSpecId > 0) {
                Long customerSkeletonId = fieldSpecDao.findIdBySkeleton(db, workFormSpecId, EffortProvider.FieldSpecs.CUSTOMER_TYPE);
                if (customerSkeletonId != null && customerSkeletonId > 0) {
                    FormField customerField = fieldsDao.findFieldMatchingType(db, currentWork.getFormId(), customerSkeletonId);
                    if (customerField != null && customerField.getValue() != null && !TextUtils.isEmpty(customerField.getValue())) {
                        Long customerId = Long.parseLong(customerField.getValue());
                        if (AppUtils.areEqual(customerId, preferences.getLong("checkInCustomer"))) {
                            Long currentCheckInLocationId = checkInLocationDao.queryLatestIdByCustomer(db, customerId);
                            st.setCheckinId(currentCheckInLocationId);
                        }
                    }
                }
            }
        }

        workStatusStore.upsertWorkStatus(db, st, null);
        EffortApplication.log("WorkStatusDto", st.toString());
        // Turns off the logging setting that was switched on before the status lookup.
        preferences.writeSetting(db, "dbLoggingEnabled", "false", false);

        supportInvalidateOptionsMenu();

        // Action history display is rebuilt from the same db handle only outside read-only mode.
        if (!editMode) {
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
        invitationsHeader.setVisibility(View.VISIBLE);
        invitationsContainer.setVisibility(View.VISIBLE);
        invitationDivider.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A single row stands for all invitations; it is appended and the list layout is not
        // cleared here, so each call adds another row.
        View invitationView = inflater.inflate(R.layout.list_item_work_action_invitation,
                null);
        invitationsLayout.addView(invitationView);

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
            Date invitedAt = invitations.get(0).getInvitationDate();
            // The fixed pattern text feeds formatElapsedSince, while the user-preferred formatter
            // produces the text that is displayed.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
            String invitationDate = timeFormat.format(invitedAt);
            String prefDate = AppUtils.getDateFormat(getApplicationContext()).format(invitedAt);

            String timeDiff = formatElapsedSince(invitationDate, invitedAt);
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
        if (Boolean.valueOf(workSpecRepository.canRejectWorkActionInvitations(currentWorkSpecId))) {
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
                localForm = formRepository.readFormById(db, formId);
            } else {
                localForm = new Form();
            }
            if (localForm.getDraft() != null && localForm.getDraft()) {
                formCompletedAsDraft = true;
            } else {
                formCompletedAsDraft = false;
            }
        } else {
            formCompletedAsDraft = false;
        }

        // The current action spec is set and saved on the work before its status is changed.
        currentWork.setPreviousActionSpecId(actionSpec);

        workService.saveWork(db, currentWork, null, false);

        /** Updating the work actionspecId. **/
        preferences.writeSetting(db, "dbLoggingEnabled", "true", false);
        // A status row must already exist for the work, since st is used without a null check.
        WorkStatusDto st = workStatusStore.getByLocalWorkIdResolved(db, currentWork.getLocalId());
        // Action spec and form id move onto the status only when no history row exists yet for
        // this work, action and form, so repeating a recorded action leaves them unchanged.
        if (workStatusHistoryDao.findByWorkFormAction(db, st.getLocalWorkId(), actionSpec, formId) == null) {
            st.setActionSpecId(actionSpec);
            if (isActionFormMapped) {
                st.setLocalFormId(formId);
            }
        }
        EffortApplication.log("WorkActionSpecId", st.getActionSpecId() + "");
        if (st.getActionSpecId() != null) {
            WorkActionSpec ws = workActionSpecDao.getActionSpecById(st.getActionSpecId());
            if (ws != null) {
                EffortApplication.log("WorkActionSpec", ws.toString());
            }
        }

        // The work ends when the action is an end state or the end condition is met.
        boolean isWorkEndActionConditionSatisfied = false;
        // Completion needs a non-draft form and either an end state or a met end condition; a
        // draft form keeps the work open even when the condition holds.
        if (st.getActionSpecId() != null) {
            isWorkEndActionConditionSatisfied = workActionSpecDao.hasEndState(db, currentWorkSpecId, st.getActionSpecId()) || Utils.isEndConditionMet(db,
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
                    locationsDao.saveLocationRecord(db, locationRecord);
                }
                st.setCompleted(true);
                st.setCompletionTime(new Date());

                Toast.makeText(getApplicationContext(), "This " + workLabel + " has been completed.", Toast.LENGTH_LONG)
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
        st.setTemporary(false);
        st.setLocalModificationTime(new Date());

        workStatusStore.upsertWorkStatus(db, st, null);
        EffortApplication.log("WorkStatusDto", st.toString());

        // Form spec ids are rebuilt after the status upsert and saved with a second work save.
        currentWork.setNextActionSpecIds(buildFormSpecIds(db));

        workService.saveWork(db, currentWork, null, false);

        // The history row is looked up again by the same key; the found row is updated, otherwise
        // a new one is filled.
        WorkStatusHistoryDto existingActionHistory = workStatusHistoryDao.findByWorkFormAction(db, st.getLocalWorkId(),
                actionSpec, formId);
        WorkStatusHistoryDto actionHistory = existingActionHistory == null ? new WorkStatusHistoryDto() : existingActionHistory;

        actionHistory.setWorkSpecId(currentWorkSpecId);
        actionHistory.setLocalWorkId(workId);
        actionHistory.setActionSpecId(actionSpec);
        actionHistory.setLocalWorkStatusId(st.getLocalId());
        if (isActionFormMapped) {
            actionHistory.setLocalFormId(formId);
        }
        actionHistory.setCompleted(st.getCompleted());
        actionHistory.setCompletionTime(st.getCompletedTime());
        actionHistory.setDirty(true);
        // kept, not temporary: the sync sends only the histories that are not temporary
        actionHistory.setTemporary(false);
        actionHistory.setDraft(false);

        actionHistory.setLocalCreationTime(new Date());

        // The check-in location id is copied only when it is positive.
        if (st.getCheckinId() != null && st.getCheckinId() > 0) {
            actionHistory.setCheckinId(st.getCheckinId());
        }
        actionHistory.setForcePerformWork(isDirty2);

        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(getApplicationContext());
        // A "checkInWork" setting of 0 means no check-in; otherwise the matching open check-in's
        // local id, when found, is attached.
        Long checkInId = preferences.getLongOr("checkInWork", 0L);
        if (checkInId != 0) {
            Long localCheckInId = checkInOutLocationDao.findOpenId(db, checkInId);
            if (localCheckInId != null) {
                actionHistory.setWorkCheckInId(localCheckInId);
            }
        }

        boolean isNextWorkOrderAutoCreated = false;

        // Actionable flags and relevance are recomputed after the history row is written, so they
        // see this action.
        workStatusHistoryDao.upsert(db, actionHistory);

        workService.updateActionableFlags(db, workSpecRepository, currentWork.getWorkSpecId(), currentWork, false);
        workService.updateRelevance(db, workSpecRepository, currentWork.getWorkSpecId(), currentWork);

        if (!formCompletedAsDraft) {
            // Any auto-fill field copied marks a follow-up work; the work then takes the related
            // entity id from its form and is saved as modified.
            isNextWorkOrderAutoCreated = copyAutoFillFieldsToWork(currentWork.getFormId(), actionSpec, formId, workId, actionHistory.getLocalId());
            if (isNextWorkOrderAutoCreated) {
                currentWork.setAssignedTo(fieldsDao.getRelatedEntityId(currentWork.getFormId()));
                currentWork.setDirty(true);
                workService.saveWork(db, currentWork, null, false);
            }
        }

        preferences.writeSetting(db, "dbLoggingEnabled", "false", false);
        // Assignment rules apply only to a work still open with a set action; any exception is
        // dropped and checkInMode keeps its previous value.
        if (st.getActionSpecId() != null && !isWorkEndActionConditionSatisfied) {
            try {
                checkInMode = applyWorkAssignment(currentWork, workReassignmentDao, st.getActionSpecId());
            } catch (Exception e) {
            }
        }

        if (isActionFormMapped) {
            // With a form, the action record is saved only when the form is not a draft and the prompt is allowed.
            if ((formCompletedAsDraft || AppUtils.isLocationCheckRequired(this, 5)) && !formCompletedAsDraft) {
                saveActionRecord(db, actionHistory, locationRecord);
            }
        } else {
            saveActionRecord(db, actionHistory, locationRecord);
        }
        if (!editMode) {
            loadActionHistory();
        }

        // For a spec with view type 1, WorksActivity.refreshMetrics is set.
        if (WorkSpecRepository.getInstance(hostActivity).getWorkSpec(Long.valueOf(currentWorkSpecId)).getMobileViewForActionDisplay().intValue() == 1) {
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
                    String actionName = fo.getFieldLabel(formField);
                    Utils.showWorkNotification(hostActivity, actionName, remarkVal, currentWork.getWorkId(), currentWork.getWorkSpecId());
                }
            }
            // The work's form is marked dirty, then the screen finishes and relaunches with its
            // own intent, with "start_action_required" cleared when an action was pending.
            formRepository.setDirty(currentWork.getFormId(), true);
            finish();
            Intent intent = getIntent();
            if (startActionRequired) {
                intent.putExtra("start_action_required", false);
            }
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the attachment-forms section from the form mappings of this work, one inflated row
     * per form, each with a view or edit link.
     */
    @SuppressLint("InflateParams")
    void refreshAttachments() {
        LinearLayout actionsLayout = (LinearLayout) attachmentsContainer.findViewById(R.id.worAttachmentsFormsLayout);
        TextView emptyView = (TextView) attachmentsContainer.findViewById(R.id.emptyWorAttachmentsFormsView);
        // Clears earlier rows first so a repeated call does not append duplicates.
        actionsLayout.removeAllViews();
        // Restricts rows to this local work and to forms whose temporary column holds the text
        // 'false', which leaves out forms still being filled.
        String selection = "work_attachments_form_mappings.local_work_id = " + workId + " AND forms.temporary='false'";
        Cursor formIdCursor = workAttachmentFormMappingDao.queryFormsForWork(
                workId, EffortProvider.WorkAttachmentFormMappings.PROJECTION, selection, null, null);

        // Only a non-empty cursor updates the count label and hides the empty view; a null or
        // empty cursor leaves both as they were.
        if (formIdCursor != null && formIdCursor.getCount() > 0) {
            // The label carries the row count, for example three mapped forms give
            // "Attachments(3)".
            attachmentsTitle.setText("Attachments(" + formIdCursor.getCount() + ")");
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
                formSpecName = formSpecDao.getTitle(Long.valueOf(formRepository.getFormSpecIdByFormId(formId)));
                formSpecNameView.setText(formSpecName);

                String wi = formRepository.getFormDescription(formId);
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
                String employeeName = employeeDao.getFirstName(formRepository.getForm(formId).getFilledById().longValue());
                empNameTxt.setText(employeeName);
                Form form = formRepository.getForm(formId);
                // A null draft flag counts as not a draft, so such forms get the "View" link.
                if (form != null && form.getDraft() != null && form.getDraft()) {
                    // With formLabel "Form" this reads "Edit form (draft)"; formLabel
                    // must be set before this method runs.
                    formViewTv.setText("Edit " + formLabel.toLowerCase() + " (" + "draft" + ")");
                } else {
                    formViewTv.setText("View " + formLabel.toLowerCase());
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
                                intent = AdvancedFormActivity.buildOpenFormIntent(WorkActivity.this, formId, 0L, currentWork.getLocalId(), currentWork.isStatusCompleted(), false, FormController.ViewMode.VIEW, false);
                            } else {
                                //for form
                                intent = new Intent(WorkActivity.this, FormActivity.class);
                                intent.setAction("fillFormForWorkAttachMent");
                                intent.putExtra("_id", formId);
                                intent.putExtra("form_spec_id", formSpecId);
                                intent.putExtra("work_spec_id", currentWorkSpecId);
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
            if (editMode) {
                return;
            }
            Toast.makeText(this, workLabel + " is no longer available locally.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean isormRejected = false;
        // Sets isormRejected only when the invitation state is 1 and the work is flagged as an
        // invitation; null values for either count as false.
        if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState() == 1 && currentWork.isInvitation() != null && currentWork.isInvitation()) {
            isormRejected = true;
        }
        if (editMode||actionPopupEnabled || isormRejected) {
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
                filterButton.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(hostActivity.getResources(), R.drawable.ic_notification_advance_filter, hostActivity.getTheme()));
            } else {
                filterButton.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(hostActivity.getResources(), R.drawable.ic_advance_filter, hostActivity.getTheme()));
            }
            List<WorkStatusHistoryDto> historyList = workStatusHistoryDao.queryHistoriesByWorkId(database, currentWork.getLocalId());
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

                    WorkActionSpec currentActionSpec = workActionSpecDao.queryActionSpecById(database, currentHistory.getActionSpecId());
                    actionNameText.setText(currentActionSpec.getName());

                    String performedEmp = employeeDao.queryFullName(database, currentHistory.getModifiedBy());
                    doneBy.setText(performedEmp);

                    // Only rows with a local form get a view or edit link, an access check and an
                    // identifier; other rows keep their layout defaults.
                    if (currentHistory.getLocalFormId() != null) {
                        final Form historyForm = formRepository.readFormById(database, currentHistory.getLocalFormId());
                        if (historyForm != null && historyForm.getDraft() != null && historyForm.getDraft()) {
                            formViewId.setText("Edit " + formLabel.toLowerCase() + " (" + "draft" + ")");
                        } else {
                            formViewId.setText("View " + formLabel.toLowerCase());
                        }

                        // Switches from the sync title to the sync notice only once, while the
                        // notice is still hidden and the title shown, and only for a dirty row,
                        // meaning its action has not synced yet.
                        if (currentHistory.getLocalFormId() != null && currentHistory.getDirty() && pendingFieldText.getVisibility() == View.GONE && pendingSyncText.getVisibility() == View.VISIBLE) {
                            pendingSyncText.setVisibility(View.GONE);
                            pendingFieldText.setVisibility(View.VISIBLE);
                            pendingFieldText.setText(""); //done to clear previous text
                            pendingFieldText.setText(" " + "Work cannot be synced as action is not yet synced");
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

                        List<Long> childActionSpecIds = workActionAssignmentDao.getActionSpecIds(database, empUnderIds, currentWork);
                        for (Long id : supervisorLookup.getActionSpecIds(database, empId, currentWork)) {
                            result.add(id);
                        }
                        for (Long actionId : childActionSpecIds) {
                            result.add(actionId);
                        }
                        for (Long child : childActionSpecIds) {
                            List<Long> rheopSpecIds = workActionVisibilityDao.findOtherActionSpecIds(database, child, currentWorkSpecId);
                            for (Long rheop : rheopSpecIds) {
                                result.add(rheop);
                            }
                        }
                        if (workStatusHistoryDao.hasFormHistoriesModifiedBy(database, currentHistory.getLocalFormId(), empUnderIds)) {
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
                        if ((currentWork.getCreatedBy() != null && AppUtils.indexOf(Data, String.valueOf(currentWork.getCreatedBy())) != -1) || (currentWork.getAssignedTo() != null && AppUtils.indexOf(Data, String.valueOf(currentWork.getAssignedTo())) != -1) || (currentWork.isWorkSharingEnabled())) {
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
                                    WorkActionSpec actionSpec = workActionSpecDao.queryActionSpecById(database, currentHistory.getActionSpecId());
                                    formSpecId = formSpecDao.findByUniqueIdInDb(database, actionSpec.getFormSpecUniqueId()).getFormSpecId();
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
                                            WorkActionSpec actionSpec = workActionSpecDao.queryActionSpecById(
                                                    database, currentHistory.getActionSpecId());
                                            String uniqueId = actionSpec.getFormSpecUniqueId();
                                            Long fillFormSpecId = formSpecDao.findByUniqueIdInDb(database, uniqueId).getFormSpecId();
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
                                                    currentWork.isStatusCompleted(), false,
                                                    FormController.ViewMode.VIEW, false);
                                            startActivityForResult(intent, 1);
                                        }
                                    } else {
                                        intent = new Intent(WorkActivity.this, FormActivity.class);
                                        // The legacy path opens a completed form with blockEdit
                                        // and without waiting for a result; drafts and unknown
                                        // forms open for filling with request code 1.
                                        if (historyForm != null && historyForm.getDraft() != null && !historyForm.getDraft()) {
                                            intent.putExtra("_id", currentHistory.getLocalFormId());
                                            intent.putExtra("form_spec_id", formRepository.getFormSpecIdByFormId(currentHistory.getLocalFormId()));
                                            intent.putExtra("blockEdit", true);
                                            intent.putExtra("currentWork", currentWork.isStatusCompleted());
                                            intent.putExtra("action_spec_id", formSpecId);
                                            startActivity(intent);

                                        } else {
                                            WorkActionSpec actionSpec = workActionSpecDao.queryActionSpecById(database, currentHistory.getActionSpecId());
                                            String uniqueId = actionSpec.getFormSpecUniqueId();
                                            Long fillFormSpecId = formSpecDao.findByUniqueIdInDb(database, uniqueId).getFormSpecId();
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
                WorkStatusDto lastStatusDto = workStatusStore.getByLocalWorkIdResolved(database, currentWork.getLocalId());
                if (lastStatusDto != null && lastStatusDto.getCompleted()) {
                    if (completedStatus != null) {
                        completedStatus.setText(completedStatusLabel);
                    }
                } else if (lastStatusDto != null && lastStatusDto.getActionSpecId() != null) {
                    if (completedStatus != null) {
                        WorkActionSpec act = workActionSpecDao.queryActionSpecById(database, lastStatusDto.getActionSpecId());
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
                        acceptedOrRejectedText.setText(Html.fromHtml("<b>" + "Completed" + "</b>") + " at " + AppUtils.getDateTimeFormat(getApplicationContext()).format(cTime));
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
        supportInvalidateOptionsMenu();
        updateStatusView(database);
    }

    /**
     * Shows or hides the screen's sections and buttons from the read-only flag, the action list,
     * online state, subtask permissions and whether the user can act on the work.
     */
    public void updateViewVisibility() {
        if (editMode) {
            workDetailsHeader.setVisibility(View.GONE);
            attachmentsHeader.setVisibility(View.GONE);
            completedActionsHeader.setVisibility(View.GONE);
            completedActionsContainer.setVisibility(View.GONE);
            attachmentsContainer.setVisibility(View.GONE);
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
            boolean isActionable = currentWork == null ? false : currentWork.isStatusCompleted();
            workDetailsHeader.setVisibility(View.VISIBLE);
            attachmentsHeader.setVisibility(View.VISIBLE);
            completedActionsHeader.setVisibility(View.VISIBLE);
            completedActionsContainer.setVisibility(View.VISIBLE);
            // Attachments show only when actions exist and popup mode is on; with no actions the
            // content section is hidden too.
            if (actionList != null && actionList.size() > 0) {
                if (!actionPopupEnabled) {
                    attachmentsContainer.setVisibility(View.GONE);
                } else {
                    attachmentsContainer.setVisibility(View.VISIBLE);
                }
            } else {
                attachmentsContainer.setVisibility(View.GONE);
                attachmentsHeader.setVisibility(View.GONE);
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
            if (currentWork != null && subTaskDao.hasSubTaskPermission(currentWorkSpecId, true, currentWork.getLocalFormId())) {
                // Reads the work again instead of using currentWork, so the actionable check
                // reflects the latest stored value.
                Work currentWorkAvailability = workService.getWork(currentWork.getLocalId());
                if (currentWorkAvailability.isStatusCompleted() == false) {
                    List<Long> reassignSubTaskActionIds = hideSubTaskDao.getActionSpecIdsForParent(currentWorkSpecId);
                    subTasks = subTaskDao.getSubTasks(currentWorkSpecId, true);

                    // Any disallowed subtask shows reassign; otherwise it is hidden only when
                    // every reassign action id is accessible, and an empty or null id list shows
                    // it.
                    if (!allSubTasksAllowed(subTasks)) {
                        addSubTaskButton.setVisibility(View.VISIBLE);
                    } else if (reassignSubTaskActionIds != null && reassignSubTaskActionIds.size() > 0) {
                        if (allHaveValidHistories(reassignSubTaskActionIds)) {
                            addSubTaskButton.setVisibility(View.GONE);
                        } else {
                            addSubTaskButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        addSubTaskButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    addSubTaskButton.setVisibility(View.GONE);
                }
            } else {
                addSubTaskButton.setVisibility(View.GONE);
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
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }
        // An existing static client is reused; its boolean state is logged and then decides which
        // of its two calls is made.
        if (googleApiClient != null) {
            Log.d("google", googleApiClient.isConnected() + "");
            if (googleApiClient.isConnected()) {
                googleApiClient.reconnect();
            } else {
                googleApiClient.connect();
            }
        } else {
            // With no client yet, a builder is given the location API and this activity, and the
            // built client is stored in the static field before its first call.
            com.google.android.gms.common.api.GoogleApiClient.Builder mLocationClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
            mLocationClient.addApi(com.google.android.gms.location.LocationServices.API);
            mLocationClient.addConnectionCallbacks(this);
            mLocationClient.addOnConnectionFailedListener(this);
            googleApiClient = mLocationClient.build();
            googleApiClient.connect();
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
            String formFieldId = conditionList.get(0).getReassignFormFieldUniqueId();
            Long uniqueID = repository.getManagerId(work.getLocalId(), formFieldId);
            if (conditionsSatisfied || conditionRule == 1) {
                work.setAssignedTo(uniqueID);
                // Marking the work dirty flags it for the next sync.
                work.setDirty(Boolean.TRUE);
                // Writes the new assignee's employee row id into the work form's field value so
                // the form agrees with the work record.
                fieldsDao.updateEmployeeLocalValue(work.getLocalFormId(), employeeDao.getRowIdAsString(uniqueID));
                // The work is saved before assignEmployeesToWork runs, so that call sees the new
                // assignee.
                workService.saveWork(database, work, null, false);
                assignEmployeesToWork();
                return true;
            }
        }
        return false;
    }

    @NonNull
    public LinearLayout.LayoutParams createViewLayoutParams() {
        // Full-width, wrap-height params with the view_margin dimensions; the bottom margin reuses
        // view_margin_top, so top and bottom spacing are equal.
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        viewLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        viewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        viewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        return viewLayoutParams;
    }

    @NonNull
    public LinearLayout.LayoutParams createLabelLayoutParams() {
        // Wrap-content params for labels, with a separate label_margin dimension for each side.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        return labelLayoutParams;
    }

    /**
     * Returns "" when fromDateStr is null; otherwise fromDate must be non-null, because it is
     * dereferenced with no check.
     */
    public String formatElapsedSince(String fromDateStr, Date fromDate) {
        String elapsedSince = "";
        if (fromDateStr != null) {
            Date today = DateUtils2.toDate(DateUtils2.getToday());
            // Dates from today show the elapsed hours and minutes, older ones the given date text
            if (fromDate.after(today)) {
                Long elapsed = System.currentTimeMillis() - fromDate.getTime();
                Long hours = null;
                Long mins = null;
                // Hours appear only from one full hour on; exactly 3,600,000 ms gives " for 1 hrs
                // 0 mins".
                if (elapsed >= 60 * 60 * 1000) {
                    hours = elapsed / (60 * 60 * 1000);
                }
                // The strict comparison means anything up to and including 60,000 ms leaves mins
                // null; under an hour that also leaves hours null, and the method returns "".
                if (elapsed > 60 * 1000) {
                    if (elapsed > 60 * 1000)
                        mins = (elapsed % (60 * 60 * 1000)) / (60 * 1000);
                    else mins = elapsed / (60 * 1000);
                }
                if (hours != null || mins != null) {
                    elapsedSince = " for " + (hours == null ? "" : hours + " hrs ") + (mins == null ? "" : mins + " mins");
                }
            } else {
                // Dates not after today's Date are shown as the caller's text, for example " since
                // " followed by fromDateStr.
                elapsedSince = " since " + fromDateStr;
            }
        }
        return elapsedSince;
    }

    /**
     * Maps each standard status name to its custom label by a case-insensitive match. A status
     * with no matching entry keeps whatever value the static field already holds, which may be
     * null.
     */
    public void loadStatusLabels() {
        if (this.statusLabels != null) {
            for (WorkSpecFieldLabel workSpecFieldLabel : this.statusLabels) {
                String value = null;
                String workActionStatus = null;
                if (workSpecFieldLabel != null) {
                    // An entry changes a field only when both its custom label and its standard
                    // label name are non-empty.
                    if (!TextUtils.isEmpty(workSpecFieldLabel.getCustomLabelName()))
                        value = workSpecFieldLabel.getCustomLabelName();
                    if (!TextUtils.isEmpty(workSpecFieldLabel.getLabelName())) {
                        workActionStatus = workSpecFieldLabel.getLabelName();
                        if (!TextUtils.isEmpty(value)) {
                            if (workActionStatus.equalsIgnoreCase("In Progress")) {
                                inProgressStatusLabel = value;
                            } else if (workActionStatus.equalsIgnoreCase("Completed")) {
                                completedStatusLabel = value;
                            } else if (workActionStatus.equalsIgnoreCase("Overdue")) {
                                overdueStatusLabel = value;
                            } else if (workActionStatus.equalsIgnoreCase("Yet to Start")) {
                                yetToStartStatusLabel = value;
                            } else if (workActionStatus.equalsIgnoreCase("Rejected")) {
                                rejectedStatusLabel = rejectedLabel = value;
                            }
                        }
                    }
                }
            }
        } else {
            // Defaults apply only when statusLabels is null; a non-null empty list changes nothing.
            overdueStatusLabel = "Overdue";
            yetToStartStatusLabel = "Yet to Start";
            rejectedLabel = "Rejected";
            completedStatusLabel = "Completed";
            inProgressStatusLabel = "In Progress";
        }
    }

    /**
     * If either coordinate is null, the map screen starts with no location extras at all.
     */
    public void fetchCurrentcheckInWorkAddress(View v) {
        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
        if (this.checkInLatitude != null && this.checkInLongitude != null) {
            intent.putExtra("latitude", this.checkInLatitude);
            intent.putExtra("longitude", this.checkInLongitude);
        }
        startActivity(intent);
    }

    /**
     * Adds one borderless, primary-coloured button per FormSpec in actionList, with the FormSpec
     * as its tag. A tap dismisses the dialog before onAttachmentClick reads that tag.
     */
    public void showAddAttachmentDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView subTaskOptionsScrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout dialogLayout = (LinearLayout) subTaskOptionsScrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView headingTv = (TextView) subTaskOptionsScrollView.findViewById(R.id.heading);
        headingTv.setText("Add attachment");
        TextView cancel = (TextView) subTaskOptionsScrollView.findViewById(R.id.cancelButton);
        applyThemeTextColor(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // A null actionList still shows the dialog, holding only the heading and the cancel
        // option.
        if (actionList != null && actionList.size() >= 0) {
            for (FormSpec action : actionList) {
                Button button = new Button(WorkActivity.this);
                if (Build.VERSION.SDK_INT >= 14) {
                    button.setAllCaps(true);
                }
                button.setBackgroundResource(0);
                button.setTextColor(getPrimaryColor());
                button.setTag(action);
                String title = action.getTitle();
                button.setText(title);
                button.setPadding(15, 2, 15, 2);
                dialogLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onAttachmentClick(view);
                    }
                });
            }
        }
        dialog.setView(subTaskOptionsScrollView);
        // Outside touches are ignored, so the dialog closes only through cancel or an action
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onSyncRequested(String fromWhere, final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean stopBlockingUIOnSuccess, boolean isCalledFromUserAction, CurrentLocationCallback currentLocationCallback) {
        if ("work_checkin_action".equals(fromWhere)) {
            checkInSwitch.setEnabled(true);
            if (stopBlockingUIOnSuccess) {
                // The listener is detached around setChecked so the programmatic toggle does not
                // start another check-in or check-out; it is always reattached afterwards.
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            } else {
                // After a completed check-in the rows are refreshed and the switch now offers
                // check-out.
                updateDetailRows();
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(true);
                checkInLabel.setText( R.string.check_out);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }
        else if ("work_checkout_action".equals(fromWhere)) {
            checkInSwitch.setEnabled(true);
            if (stopBlockingUIOnSuccess) {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(true);
                checkInLabel.setText(R.string.check_out);
                checkInSwitch.setOnCheckedChangeListener(this);
            } else {
                updateDetailRows();
                // After a completed check-out the details row becomes visible with the current
                // time, formatted as timeFormat followed by dateFormat.
                checkOutTimeRow.setVisibility(View.VISIBLE);
                Date date = new Date();
                this.checkOutTimeText.setText(this.timeFormat.format(date) + " " + this.dateFormat.format(date));
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }else if ("performAddWorkAction".equals(fromWhere)) {
            // The add-work action continues only when blocking was not stopped and a non-null
            // options DTO is supplied.
            if (!stopBlockingUIOnSuccess) {
                if(fromWhere != null){
                    if(checkInOutContinueOptionsDto != null){
                        startWorkAction(checkInOutContinueOptionsDto);
                    }
                }
            }
        }
    }

    /**
     * Builds one button for each sub-task the current form may add and that is not already
     * covered, naming a target employee when one can be resolved. The sub-task and employee are
     * stored as tags under the work_sub_task and employee ids for onSubTaskClick.
     */
    public void showAddSubTaskDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView subTaskOptionsScrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout dialogLayout = (LinearLayout) subTaskOptionsScrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView headingTv = (TextView) subTaskOptionsScrollView.findViewById(R.id.heading);
        headingTv.setText("Add Sub Task");
        TextView cancel = (TextView) subTaskOptionsScrollView.findViewById(R.id.cancelButton);
        applyThemeTextColor(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (subTasks != null && subTasks.size() >= 0) {
            for (WorkSubTask workSubTask : subTasks) {
                // The permission check uses the sub-task's parent work spec id, its remote id and
                // the current work's local form id.
                if (subTaskDao.hasAddPermission(workSubTask.getParentWorkSpecId(), workSubTask.getRemoteId(), currentWork.getLocalFormId())) {
                    long workId = this.currentWorkSpecId;
                    // Existing child action spec ids for this sub-task under currentWorkSpecId; an empty
                    // or null list means the sub-task is still offered.
                    List<Long> actionSpecIds = hideSubTaskDao.getActionSpecIdsForSubTask(workId, workSubTask.getRemoteId());
                    boolean subTaskAlreadyUsed = actionSpecIds != null && actionSpecIds.size() > 0;
                    if (subTaskAlreadyUsed) {
                        // The sub-task is skipped only if actions exist and allHaveValidHistories
                        // returns true for all of them.
                        subTaskAlreadyUsed = allHaveValidHistories(actionSpecIds);
                        if (subTaskAlreadyUsed) {
                            continue;
                        }
                    }
                    Employee targetEmployees = null;
                    List<Employee> addParentEmployees = subTaskDao.getPerformingEmployees(currentWork.getLocalFormId(), workSubTask.getParentWorkSpecId(), workSubTask.getRemoteId());
                    List<Employee> addSubParentEmployees = new ArrayList<Employee>();
                    // Keyed by employee id, so duplicate employees collapse to one entry; only
                    // membership is used below.
                    Map<Long, Employee> subTaskEmployeesMap = new HashMap<Long, Employee>();
                    for (Employee emp : addParentEmployees) {
                        subTaskEmployeesMap.put(emp.getEmpId(), emp);
                    }
                    List<Employee> performingEmployees = this.subTaskDao.getEmployeesByFormId(currentWork.getLocalFormId());
                    List<Long> empIdList = employeeDao.getAllEmpIds();
                    // Long.parseLong throws NumberFormatException if the stored employeeId setting
                    // is missing or not numeric, which ends the whole dialog build.
                    long myEmpId = Long.parseLong(preferences.getString("employeeId"));
                    String myEmpUnderId = preferences.getString("employeeUnderId");
                    List<Long> empIdUnderList = employeeDao.getReassignmentGroupEmpIds(myEmpUnderId);
                    // Candidate employees are the form's performing employees that are also
                    // performers of this sub-task, kept in the form list's order.
                    for (Employee emp : performingEmployees) {
                        if (subTaskEmployeesMap.containsKey(emp.getEmpId())) {
                            addSubParentEmployees.add(emp);
                        }
                    }
                    targetEmployees = subTaskDao.findAssignableEmployee(addSubParentEmployees, workSubTask.getRemoteId(), currentWork.getLocalWorkId(), empIdUnderList, currentWork.getRemoteId());
                    String title;
                    // The employee's name is added only when it is non-empty and the employee id
                    // is still in the employee directory; otherwise the title names just the
                    // sub-task.
                    if (targetEmployees != null && targetEmployees.getEmpName() != null && !targetEmployees.getEmpName().isEmpty() && employeeDao.existsEmpId(targetEmployees.getEmpId().longValue())) {
                        title = "Add " + workSubTask.getSubTaskName() + " for " + targetEmployees.getEmpName();
                    } else {
                        title = "Add " + workSubTask.getSubTaskName();
                    }
                    Button button = new Button(WorkActivity.this);
                    if (Build.VERSION.SDK_INT >= 14) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setTextColor(getPrimaryColor());
                    button.setTag(R.id.work_sub_task, workSubTask);
                    button.setTag(R.id.employee, targetEmployees);
                    button.setText(title);
                    button.setPadding(15, 2, 15, 2);
                    dialogLayout.addView(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            onSubTaskClick(view);
                        }
                    });
                    // The dialog is shown once a permitted sub-task's button is added; if no
                    // sub-task qualifies, the dialog never appears.
                    dialog.setView(subTaskOptionsScrollView);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }

    /**
     * The dialog content is inflated with a null parent because AlertDialog.setView attaches it
     * later.
     */
    @SuppressLint("InflateParams")
    void showActionDialog() {
        if (currentWork == null) {
            Log.w("WorkActivity", "currentWork IN NULL");
        } else {
            if (!actionPopupEnabled) {
                // With the popup turned off, the method does nothing else.
                setupActionList();
            } else {
                if (currentWork != null) {
                    draftEditMode = false;
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    // The inflated ScrollView is the dialog content. Its child with id "parent"
                    // receives the action buttons or the rule-name rows.
                    ScrollView contentView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
                    LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.parent);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The lists hold, in order: actionSpecs, the candidates; actionSpecsTrue, the
                    // candidates that pass the conditions; actionSpecsSkip, those that also pass
                    // the form rules; and ruleNames, the rule names of candidates that have
                    // conditions.
                    List<WorkActionSpec> actionSpecs = new ArrayList<>();
                    List<WorkActionSpec> actionSpecsTrue = new ArrayList<WorkActionSpec>();
                    List<WorkActionSpec> actionSpecsSkip = new ArrayList<WorkActionSpec>();
                    List<String> ruleNames = new ArrayList<String>();
                    final WorkStatusDto currentWorkStatus = workStatusStore.getByLocalWorkId(currentWork.getLocalId());
                    Form currentForm = null;
                    // The action form is loaded only when the status points to one. It stays null
                    // otherwise, and several checks below treat null as "not submitted".
                    if (currentWorkStatus != null && currentWorkStatus.getLocalFormId() != null) {

                        currentForm = formRepository.getForm(currentWorkStatus.getLocalFormId());
                    }
                    if (currentWorkStatus != null && currentWorkStatus.getActionSpecId() != null) {

                        WorkActionSpec workActionSpec = workActionSpecDao.getActionSpec(currentWorkStatus.getActionSpecId());
                        // Next actions are offered when the current action has no form, or when
                        // its form exists and is not a draft (getDraft false or null). Otherwise
                        // the user is kept on the current action.
                        if ((workActionSpec != null && workActionSpec.getFormSpecUniqueId() == null) || (workActionSpec != null && workActionSpec.getFormSpecUniqueId() != null && currentWorkStatus.getLocalFormId() != null && (currentForm != null && ((currentForm.getDraft() != null && !currentForm.getDraft()) || currentForm.getDraft() == null)))) {
                            actionSpecs = workNextActionStore.getNextActionsFiltered(currentWorkStatus.getActionSpecId(), currentWork.getLocalId());
                        } else {
                            if (workActionSpec != null) {
                                // Only a draft form sets draftEditMode. A form that is missing
                                // leaves it false, but the current action is still the only
                                // candidate.
                                draftEditMode = ((workActionSpec.getFormSpecUniqueId() != null && currentForm != null) && (currentForm.getDraft() != null && currentForm.getDraft())) ? true : false;
                                actionSpecs.add(workActionSpec);
                            }
                        }
                    } else {
                        // A status without an action spec means the work has not started. Its
                        // candidates are then the start-state actions of the work spec.
                        if (currentWorkStatus != null && currentWorkStatus.getWorkSpecId() != null) {
                            actionSpecs = workActionSpecDao.getStartStateSpecs(currentWorkStatus.getWorkSpecId());
                        }
                    }
                    // Conditions are checked only after a submitted, non-draft action form exists.
                    // Start states and draft cases skip this and keep every candidate.
                    if (currentWorkStatus != null && currentWorkStatus.getActionSpecId() != null && (actionSpecs != null && actionSpecs.size() > 0) && currentWorkStatus.getLocalFormId() != null && (currentForm != null && ((currentForm.getDraft() != null && !currentForm.getDraft()) || currentForm.getDraft() == null))) {
                        // Each DAO is got through getInstance with the application context. This
                        // fieldSpecDao is a local that hides the field of the same name.
                        WorkNextActionSpecConditionDao dao = WorkNextActionSpecConditionDao.getInstance(getApplicationContext());
                        WorkActionSpecVisibilityConditionsDao visibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(getApplicationContext());
                        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
                        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
                        for (int q = 0; q < actionSpecs.size(); q++) {
                            // Conditions are looked up for the pair of the current action and this
                            // candidate. A candidate with no conditions goes straight into
                            // actionSpecsTrue.
                            ArrayList<WorkNextActionSpecConditionsDto2> nextActionSpecConditions = dao.findByActionAndNextSpec(currentWorkStatus.getActionSpecId(), actionSpecs.get(q).getId());
                            visibilityConditionsDao.getVisibilityConditions(currentWorkStatus.getActionSpecId());
                            boolean failed = false;
                            if (nextActionSpecConditions != null && nextActionSpecConditions.size() > 0) {
                                ruleNames.add(actionSpecs.get(q).getRuleName());
                                // Despite its name, "failed" holds whether the candidate passes.
                                // It starts false for OR (conjunction 0) and true for AND (1).
                                // Then each condition applies the same operator. For example, with
                                // two AND conditions where the second fails: true && true, then
                                // true && false, gives false, so the candidate is dropped.
                                failed = nextActionSpecConditions.get(0).getFieldConjunction() == 0 ? false : true;
                                for (int j = 0; j < nextActionSpecConditions.size(); j++) {
                                    WorkNextActionSpecConditionsDto2 conditionsDto = nextActionSpecConditions.get(j);
                                    // Field type 0 with condition -1 is a subtask condition. Its
                                    // target expression is parsed as a number, and a non-numeric
                                    // value throws NumberFormatException.
                                    if (conditionsDto.getFieldType() == 0 && conditionsDto.getFieldCondition() == -1) {
                                        Long subAction = Long.parseLong(conditionsDto.getTargetFieldExpression());
                                        List<HashMap<String, Object>> subTasks = null;
                                        // An unsynced work (null remote id) is looked up with
                                        // remote id 0.
                                        Long remoteIds = currentWork.getRemoteId() == null ? Long.valueOf(0) : currentWork.getRemoteId();
                                        subTasks = (List) workService.getSubTaskWorkNames(subAction, currentWork.getLocalWorkId(), remoteIds);
                                        // The subtask condition passes only if every subtask's
                                        // localWorkId is completed. If subTasks is null, the
                                        // running result is left unchanged.
                                        boolean subTaskMatched = true;
                                        if (subTasks != null) {
                                            for (int k = 0; k < subTasks.size(); k++) {
                                                Long localWorkId = Long.parseLong(subTasks.get(k).get("localWorkId").toString());
                                                if (!workStatusStore.isCompleted(localWorkId))
                                                    subTaskMatched = false;
                                            }
                                            if (conditionsDto.getFieldConjunction() == 0) {
                                                failed = failed || subTaskMatched;
                                            } else {
                                                failed = failed && subTaskMatched;
                                            }
                                        }

                                    } else if (conditionsDto.getFieldType() == 1) {
                                        // The field is looked up by selector in the form spec of
                                        // the current action's form. When getWorkOrActionField is
                                        // 1, it is looked up in the work's own form instead.
                                        FieldSpec fieldSpec = fieldSpecDao.findBySelector(formRepository.getFormSpecIdByFormId(currentWorkStatus.getLocalFormId()), conditionsDto.getTargetFieldExpression());
                                        FormField formField = fieldSpec != null ? fieldsDao.findFieldBySpecId(currentWorkStatus.getLocalFormId(), fieldSpec.getFieldSpecId()) : null;
                                        if (conditionsDto.getWorkOrActionField() != null && conditionsDto.getWorkOrActionField() == 1) {
                                            formField = null;
                                            fieldSpec = fieldSpecDao.findBySelector(formRepository.getFormSpecIdByFormId(currentWork.getLocalFormId()), conditionsDto.getTargetFieldExpression());
                                            if (fieldSpec != null) {
                                                formField = fieldsDao.findFieldBySpecId(currentWork.getLocalFormId(), fieldSpec.getFieldSpecId());
                                            }
                                        }
                                        if (formField != null) {
                                            // AppUtils.matchesCondition compares the field's local
                                            // and remote values with the condition, using the
                                            // field spec's type.
                                            boolean thisPass = AppUtils.matchesCondition(formField.getLocalValue(), formField.getRemoteValue(), fieldSpec.getFieldType(), conditionsDto);
                                            if (conditionsDto.getFieldConjunction() == 0) {
                                                failed = failed || thisPass;
                                            } else {
                                                failed = failed && thisPass;
                                            }
                                        } else {
                                            // A missing field makes an AND group fail outright.
                                            // For an OR group it leaves the result unchanged.
                                            if (conditionsDto.getFieldConjunction() == 1) {
                                                failed = false;
                                            }
                                        }
                                    }
                                }
                                if (failed) {
                                    actionSpecsTrue.add(actionSpecs.get(q));
                                }

                            } else {
                                actionSpecsTrue.add(actionSpecs.get(q));
                            }
                        }
                    } else {
                        // Here actionSpecsTrue is the same list object as actionSpecs, so clearing
                        // one below clears the other.
                        actionSpecsTrue = actionSpecs;
                    }
                    boolean actionError = false;
                    List<Long> ruleIds = new ArrayList<>();
                    if (actionSpecsTrue != null && actionSpecsTrue.size() > 0) {
                        for (WorkActionSpec w : actionSpecsTrue) {
                            // The form-rule check is run on every passing candidate, and only
                            // those that pass are kept. Each id is also recorded in ruleIds so an
                            // error message can be found if none pass.
                            if (workService.checkFormRulesDefault(w, currentWork)) {
                                actionSpecsSkip.add(w);
                            }
                            ruleIds.add(w.getId());
                        }
                    }
                    // actionError marks that there were candidates, or none at all, yet none
                    // passed the form rules. The error branch at the end checks that ruleIds is
                    // not empty.
                    if (actionSpecsSkip.size() == 0)
                        actionError = true;

                    // Both branches empty actionSpecsTrue. When nothing passed, actionSpecsSkip is
                    // replaced with that emptied list, so it is never null below.
                    if (actionSpecsSkip.size() > 0) {
                        actionSpecsTrue.clear();
                    } else {
                        actionSpecsTrue.clear();
                        actionSpecsSkip = actionSpecsTrue;
                    }

                    Long formId = workService.getFormIdOf(workId);
                    // The value got from the work's form id is what the check-in calls below treat
                    // as the local customer id.
                    final Long localForm = fieldsDao.getSkeletonFieldLocalValue(formId);
                    isDirty = preferences.getBoolean("showNextActionPopUp", false);
                    // A single next action is performed right away unless the popup is forced or it can go to an external user.
                    if (!isDirty && actionSpecsSkip.size() == 1
                            && (workActionSpecDao.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0).getWorkActionActionableType() != null
                            && workActionSpecDao.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0).getWorkActionActionableType() != 15
                            || !workActionConditionDao.canPerformActionByCustomer(actionSpecsSkip.get(0).getId()))) {
                        // Even a single allowed action is refused when the user cannot act on it
                        // or it is not part of the work spec. In that case a toast is shown and
                        // the submit button is greyed and disabled.
                        if (!currentWork.isActionableByCurrentUser(actionSpecsSkip.get(0).getId(), currentWork)
                                || !workActionSpecDao.existsForWorkSpec(actionSpecsSkip.get(0).getWorkSpecId(), actionSpecsSkip.get(0).getId())) {
                            Toast.makeText(getApplicationContext(), "You cannot perform '" + actionSpecsSkip.get(0).getName() + "'. Please contact your manager.",
                                    Toast.LENGTH_SHORT).show();
                            submitButton.setTextColor(Color.GRAY);
                            submitButton.setEnabled(false);
                            return;
                        }
                        // The form rules are checked again just before the action runs. If any
                        // fails, the method returns without a message.
                        for (WorkActionSpec spec : actionSpecsSkip) {
                            if (!workService.checkFormRulesDefault(spec, currentWork)) {
                                return;
                            }
                        }
                        final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = new CheckInOutContinueOptionsDto();
                        checkInOutContinueOptionsDto.setWorkActionSpec(actionSpecsSkip.get(0));
                        checkInOutContinueOptionsDto.setWork(currentWork);
                        checkInOutContinueOptionsDto.setWorkStatusDto(currentWorkStatus);
                        // With GPS off, the method only sets the static pendingGpsEnable flag and
                        // stops.
                        if (!AppUtils.isGpsEnabled(hostActivity)) {
                            pendingGpsEnable = true;
                            return;
                        }
                        // When a check-time dialog is shown, the flow stops here. The options
                        // object and the "performAddWorkAction" tag travel with the dialog.
                        if (AppUtils.showCheckTimeDialog(hostActivity, localForm, null, "performAddWorkAction", checkInOutContinueOptionsDto)) {
                            return;
                        }
                        if (checkInMode) {
                            // With check-in both enabled and required, the check-in switch alone
                            // decides whether the action may run.
                            if (checkInFeatureEnabled == true && workCheckInEnabled == true) {
                                if (checkInSwitch.isChecked()) {
                                    onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                } else if (!checkInSwitch.isChecked()) {
                                    Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                // The id of the customer the user is checked in to. A null value
                                // means no check-in at all.
                                Long checkedIn = preferences.getLong("checkInCustomer");
                                if (checkedIn != null && AppUtils.isCheckedInToCustomer(checkedIn, localForm)) {
                                    onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                } else {
                                    if (checkedIn == null) {
                                        // Setting value "2" sends the user to location capture
                                        // first. Any other value, "1" by default, uses the
                                        // check-time and check-in dialogs.
                                        String locService = preferences.getStringOr("locServCheckInCheckOut", "1");
                                        if (locService.equals("2")) {
                                            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isLocationCheckMandatory", false);
                                            bundle.putBoolean("showDialog", false);
                                            bundle.putBoolean("captureSelfie", false);
                                            bundle.putString("key_reqLocAccuracy", locService);
                                            // currentAction 8 and request code 1001 tell the
                                            // result handler that this capture comes from an
                                            // action. Here the callback action is
                                            // "checkin_action".
                                            bundle.putInt("currentAction", 8);
                                            bundle.putBoolean("saveAsDraft", false);
                                            ArrayList<LatLng> latLngs = new ArrayList<>();
                                            Long alternateForm = formRepository.getFormSpecIdByFormId(currentWork.getLocalFormId());
                                            // If the work's form has a form spec, the expected
                                            // position is the coordinates of the customer chosen
                                            // in its customer selector field. Otherwise it is the
                                            // work's stored location.
                                            if (alternateForm != null && alternateForm > 0) {
                                                Long customerSpecId = fieldSpecDao.findIdBySkeletonAndForm(alternateForm, EffortProvider.ColumnIds.CUSTOMER_SELECTOR);
                                                if (customerSpecId != null && customerSpecId > 0) {
                                                    FormField customerField = fieldsDao.findFieldBySpecId(currentWork.getLocalFormId(), customerSpecId);
                                                    if (customerField != null && customerField.getLocalValue() != null && !TextUtils.isEmpty(customerField.getLocalValue())) {
                                                        Long localCustomerId = Long.parseLong(customerField.getLocalValue());
                                                        Customer customer = CustomerRepository.getInstance(hostActivity).getCustomerById(localCustomerId);
                                                        if (customer != null) {
                                                            if (customer.getLatitude() != null && customer.getLongitude() != null) {
                                                                double customerLat = customer.getLatitude();
                                                                double customerLng = customer.getLongitude();
                                                                LatLng latLng1 = new LatLng(customerLat, customerLng);
                                                                latLngs.add(latLng1);
                                                                // LAT_LNG is set only when the customer has both
                                                                // coordinates. Otherwise the capture starts with no
                                                                // target.
                                                                bundle.putSerializable("LAT_LNG", latLngs);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String location = workService.getLocation(workId);
                                                if (location != null) {
                                                    // The stored location is "lat,lng". For example,
                                                    // "12.9,77.6" gives latitude 12.9 and longitude
                                                    // 77.6. LAT_LNG is always set in this branch, even
                                                    // as an empty list when there is no location.
                                                    String[] locations = location.split(",");
                                                    double wLat = Double.parseDouble(locations[0]);
                                                    double wLng = Double.parseDouble(locations[1]);
                                                    LatLng latLng1 = new LatLng(wLat, wLng);
                                                    latLngs.add(latLng1);
                                                }
                                                bundle.putSerializable("LAT_LNG", latLngs);
                                            }

                                            CurrentLocationCallback object = new CurrentLocationCallback();
                                            object.setTitle(null);
                                            object.setLocalCustomerId(localForm);
                                            object.setAction("checkin_action");
                                            object.setCheckInOutContinueOptionsDto(checkInOutContinueOptionsDto);
                                            intent.putExtra("object", object);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 1001);
                                            return;
                                        }
                                        // No location capture is needed here. The check-time
                                        // dialog is tried first, then validateCheckIn, and only if
                                        // both let it through does the action run.
                                        boolean checkInShown = AppUtils.showCheckTimeDialog(this, localForm, null, "checkin_action", checkInOutContinueOptionsDto);
                                        if (checkInShown) {
                                            return;
                                        }
                                        boolean checkInCustomer = AppUtils.validateCheckIn(" to perform this action.", this, localForm, activityCallback, "checkin_action", checkInOutContinueOptionsDto, null, null, this);
                                        if (!checkInCustomer) {
                                            return;
                                        }
                                        onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                        return;
                                    }
                                    CustomerRepository customerRepository = CustomerRepository.getInstance(hostActivity);
                                    // The user is checked in to a different customer. They are
                                    // asked to check out of that customer and into this work's
                                    // customer; the dialog uses request code 2200.
                                    Customer customerIn = customerRepository.getCustomerById(preferences.getLongOr("checkInCustomer", 0L));
                                    String customerNew = hostActivity.getString(R.string.check_out_of) + " " + customerIn.getCustomerName() + " " + hostActivity.getString(R.string.check_in_to) + " " + customerRepository.getCustomerById(localForm).getCustomerName();
                                    AppUtils.showSwitchCustomerDialog(hostActivity, activityCallback, customerNew, localForm, checkInOutContinueOptionsDto, 2200);
                                }
                            }
                        } else {
                            // Outside check-in mode, validateCheckIn runs only when
                            // checkInFeatureEnabled is false. With the feature on, the action runs
                            // right away.
                            if (!checkInFeatureEnabled && !AppUtils.validateCheckIn(" to perform this action.", this, localForm, activityCallback, "performAddWorkAction", checkInOutContinueOptionsDto, null, null, this)) {
                                return;
                            }
                            onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                        }
                    } else if (actionSpecsSkip != null && (isDirty ? actionSpecsSkip.size() > 0
                            : actionSpecsSkip.size() > 1 || actionSpecsSkip.size() == 1
                            && workActionSpecDao.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0).getWorkActionActionableType().intValue() == 15
                            && workActionConditionDao.canPerformActionByCustomer(actionSpecsSkip.get(0).getId().longValue()))) {

                        TextView heading = (TextView) (contentView.findViewById(R.id.heading));
                        TextView cancelButton = (TextView) (contentView.findViewById(R.id.cancelButton));
                        applyThemeTextColor(cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling re-enables the submit button, which other paths may
                                // have disabled.
                                submitButton.setEnabled(true);
                                alertDialog.dismiss();
                            }
                        });

                        if (draftEditMode) {
                            // In draft mode the only candidate is the current action. The heading
                            // asks the user to finish its draft rather than choose a next action.
                            heading.setText("Please edit the draft " + formLabel.toLowerCase() + " of the following action and save it to move to next action");
                        } else {
                            if (actionSpecsSkip.size() == 1) {
                                heading.setText("Are you sure you want to update action to: " + actionSpecsSkip.get(0).getName());
                            } else
                                heading.setText("Please select your next action:");
                        }

                        for (final WorkActionSpec spec : actionSpecsSkip) {
                            // An action the current user cannot perform gets no button. For an
                            // invited work the rules are still run, but the result is ignored.
                            boolean isActionable = currentWork.isActionableByCurrentUser(spec.getId(), currentWork);
                            Button button;
                            Button bFill;
                            if (isActionable) {
                                button = new Button(this);
                                int currentapiVersion = Build.VERSION.SDK_INT;
                                // setAllCaps exists only from API 14 (Ice Cream Sandwich), so it
                                // is guarded by the version check.
                                if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    button.setAllCaps(true);
                                }
                                button.setBackgroundResource(0);
                                button.setTextColor(getPrimaryColor());
                                // An action missing from the work spec stays clickable but is
                                // greyed. Its click handler then refuses it with a toast.
                                if (!workActionSpecDao.existsForWorkSpec(spec.getWorkSpecId(), spec.getId()))
                                    button.setTextColor(getResources().getColor(R.color.grey));

                                button.setPadding(15, 2, 15, 2);
                                button.setText(spec.getName());
                                button.setTag(spec);

                                bFill = new Button(this);
                                // A second button to send the action to an external user is set up
                                // only for type 15 actions that allow it. Its tag is set only in
                                // that case, which later decides whether it is added.
                                WorkActionSpec actionSpec = workActionSpecDao.getActionSpecsById(spec.getId()).get(0);
                                if (actionSpec != null && actionSpec.getWorkActionActionableType() != null && actionSpec.getWorkActionActionableType() == 15 && (workActionConditionDao.canPerformActionByCustomer(actionSpec.getId()))) {
                                    if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        bFill.setAllCaps(true);
                                    }
                                    bFill.setBackgroundResource(0);
                                    bFill.setTextColor(getPrimaryColor());
                                    bFill.setPadding(15, 2, 15, 2);
                                    bFill.setText("Send " + spec.getName() + " to external user");
                                    bFill.setTag(spec);
                                }
                            } else {
                                if (!invitationDao.getPendingInvitations(currentWork.getLocalId()).isEmpty()) {
                                    workService.checkFormRulesDefault(spec, currentWork);
                                }
                                continue;
                            }

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // The tag holds the same spec as the captured one. Permission
                                    // is checked again at click time in case it changed after the
                                    // dialog was built.
                                    WorkActionSpec thisSpec = (WorkActionSpec) view.getTag();
                                    boolean actionAuthorised = currentWork
                                            .isActionableByCurrentUser(thisSpec.getId(), currentWork) &&
                                            workActionSpecDao.existsForWorkSpec(thisSpec.getWorkSpecId(),
                                                    thisSpec.getId());
                                    if (actionAuthorised) {
                                        if (!workService.checkFormRulesDefault(spec, currentWork)) {
                                            return;
                                        }
                                        alertDialog.dismiss();
                                        final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = new CheckInOutContinueOptionsDto();
                                        checkInOutContinueOptionsDto.setWorkActionSpec(spec);
                                        checkInOutContinueOptionsDto.setWork(currentWork);
                                        checkInOutContinueOptionsDto.setWorkStatusDto(currentWorkStatus);
                                        boolean isGpsEnabled = AppUtils.isGpsEnabled(hostActivity);
                                        // Unlike the direct path, a click with GPS off returns
                                        // after dismissing the dialog and does not set
                                        // pendingGpsEnable.
                                        if (!isGpsEnabled) {
                                            return;
                                        }
                                        String locService = preferences.getStringOr("locServCheckInCheckOut", "1");
                                        preferences.getLong("checkInCustomer");
                                        // This mirrors the direct path's location capture. The
                                        // difference is that the callback action is
                                        // "performAddWorkAction", so after capture the chosen
                                        // action runs instead of a check-in.
                                        if (locService.equals("2")) {
                                            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isLocationCheckMandatory", false);
                                            bundle.putBoolean("showDialog", false);
                                            bundle.putBoolean("captureSelfie", false);
                                            bundle.putString("key_reqLocAccuracy", locService);
                                            bundle.putInt("currentAction", 8);
                                            bundle.putBoolean("saveAsDraft", false);
                                            ArrayList<LatLng> latLngs = new ArrayList<>();
                                            Long alternateForm = formRepository.getFormSpecIdByFormId(currentWork.getLocalFormId());
                                            if (alternateForm != null && alternateForm > 0) {
                                                Long customerSpecId = fieldSpecDao.findIdBySkeletonAndForm(alternateForm, EffortProvider.ColumnIds.CUSTOMER_SELECTOR);
                                                if (customerSpecId != null && customerSpecId > 0) {
                                                    FormField customerField = fieldsDao.findFieldBySpecId(currentWork.getLocalFormId(), customerSpecId);
                                                    if (customerField != null && customerField.getLocalValue() != null && !TextUtils.isEmpty(customerField.getLocalValue())) {
                                                        Long localCustomerId = Long.parseLong(customerField.getLocalValue());
                                                        Customer customer = CustomerRepository.getInstance(hostActivity).getCustomerById(localCustomerId);
                                                        if (customer != null) {
                                                            if (customer.getLatitude() != null && customer.getLongitude() != null) {
                                                                double customerLat = customer.getLatitude();
                                                                double customerLng = customer.getLongitude();
                                                                LatLng latLng1 = new LatLng(customerLat, customerLng);
                                                                latLngs.add(latLng1);
                                                                bundle.putSerializable("LAT_LNG", latLngs);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String location = workService.getLocation(workId);
                                                if (location != null) {
                                                    String[] locations = location.split(",");
                                                    double wLat = Double.parseDouble(locations[0]);
                                                    double wLng = Double.parseDouble(locations[1]);
                                                    LatLng latLng1 = new LatLng(wLat, wLng);
                                                    latLngs.add(latLng1);
                                                }
                                                bundle.putSerializable("LAT_LNG", latLngs);
                                            }

                                            CurrentLocationCallback object = new CurrentLocationCallback();
                                            object.setTitle(null);
                                            object.setLocalCustomerId(localForm);
                                            object.setAction("performAddWorkAction");
                                            object.setCheckInOutContinueOptionsDto(checkInOutContinueOptionsDto);
                                            intent.putExtra("object", object);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 1001);
                                            return;
                                        }
                                        boolean checkTimeShown = AppUtils.showCheckTimeDialog(hostActivity, localForm, null, "performAddWorkAction", checkInOutContinueOptionsDto);
                                        if (checkTimeShown) {
                                            return;
                                        }
                                        if (checkInFeatureEnabled == true && workCheckInEnabled == true) {
                                            if (checkInSwitch.isChecked()) {
                                                onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                            } else if (!checkInSwitch.isChecked()) {
                                                Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                                                // When check-in is mandatory and the switch is off,
                                                // the tapped button is re-enabled after the toast.
                                                view.setEnabled(true);
                                                return;
                                            }
                                        } else {
                                            WorkActivity activity = WorkActivity.this;
                                            final boolean checkedTask = AppUtils.validateCheckIn(" to perform this action.", activity, localForm, activity.activityCallback, "performAddWorkAction", checkInOutContinueOptionsDto, null, null, activity);
                                            // The submit button is re-enabled before the check-in
                                            // result is used. It stays usable whether or not the
                                            // action proceeds.
                                            submitButton.setEnabled(true);
                                            if (!checkedTask) {
                                                return;
                                            }
                                            onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                        }
                                    } else {
                                        // An unauthorised tap greys and disables the submit button
                                        // and leaves the dialog open.
                                        submitButton.setTextColor(Color.GRAY);
                                        Toast.makeText(getApplicationContext(), "You cannot perform '" + thisSpec.getName() + "'. Please contact your manager.",
                                                Toast.LENGTH_SHORT).show();
                                        submitButton.setEnabled(false);
                                    }
                                }
                            });

                            bFill.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // Sending to an external user needs the work's server id, so
                                    // an unsynced work gets a toast instead. ExternalUserFillTask
                                    // receives the action id, the related condition id, the
                                    // assignee and the remote id.
                                    if (currentWork != null && currentWork.getRemoteId() != null) {
                                        WorkActionConditionDao conditionDao = WorkActionConditionDao.getInstance(getApplicationContext());
                                        WorkActionSpec thisSpec = (WorkActionSpec) bFill.getTag();
                                        Long currentWorkActionSpecId = conditionDao.findIdByActionSpecId(thisSpec.getId());
                                        new ExternalUserFillTask(thisSpec.getId(), currentWorkActionSpecId, currentWork.getAssignedTo(), currentWork.getRemoteId()).execute();
                                        alertDialog.dismiss();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Please sync the work first", Toast.LENGTH_LONG).show();
                                        submitButton.setEnabled(true);
                                        alertDialog.dismiss();
                                    }
                                }
                            });
                            linearLayout.addView(button);
                            // The external-user button is added only when its tag was set above.
                            if (bFill.getTag() != null) {
                                linearLayout.addView(bFill);
                            }
                            // The view is set and the dialog shown inside the loop. If no spec
                            // produced a button, the dialog is never shown.
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    } else {
                        // No next action can be offered: show the rule's message or the failed rules.
                        TextView heading = (TextView) (contentView.findViewById(R.id.heading));
                        TextView cancelButton = (TextView) (contentView.findViewById(R.id.cancelButton));
                        applyThemeTextColor(cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        // When candidates existed but none passed the form rules, the message
                        // comes from the first rule id that has a non-empty error message. For
                        // example, with ruleIds [5, 9], an empty message for 5 and "Fill X" for 9,
                        // the heading shows "Fill X". The generic text is used only if all are
                        // empty.
                        if (actionError && ruleIds.size() > 0) {
                            String errorMsg = "";
                            for (Long ruleId : ruleIds) {
                                errorMsg = ruleMessageProvider.getErrorMessage(ruleId);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    break;
                                }
                            }
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = "You can't perform the action as per the given rules by admin";
                            }
                            heading.setText(errorMsg);
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            return;
                        }
                        // Otherwise the heading says no next action is valid, and one row is added
                        // for each rule name collected from candidates that had conditions. A null
                        // name is shown as "Rule failed".
                        heading.setText(R.string.no_valid_next_action);
                        if (ruleNames.size() > 0) {
                            for (int q = 0; q < ruleNames.size(); q++) {
                                TextView ruleName = new TextView(this);
                                ruleName.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin));
                                ruleName.setTextAppearance(this, android.R.style.TextAppearance_Large);
                                ruleName.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (ruleNames.get(q) != null) {
                                    ruleName.setText("" + ruleNames.get(q));
                                } else {
                                    ruleName.setText("Rule failed");
                                }
                                linearLayout.addView(ruleName);
                            }
                            // With no rule names, the heading is set but this dialog is never
                            // shown.
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog of buttons, one per work spec that may follow the action last recorded on
     * the current work. Nothing is shown when the status has no action spec id or the list is null
     * or empty. Tapping an accessible spec opens a new WorkActivity for a blank work linked to
     * this one. An inaccessible spec only shows a toast.
     */
    @SuppressLint("InflateParams")
    void showNextWorkDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout mainLayout = (LinearLayout) scrollView.findViewById(R.id.parent);
        List<WorkSpec> nextWorkSpecDtoList = new ArrayList<>();
        // The status is dereferenced without a null check, so a status row must exist for the
        // current work's local id.
        final WorkStatusDto workStatusDto = workStatusStore.getWorkStatus(currentWork.getLocalId());
        if (workStatusDto.getActionSpecId() != null) {
            // The list stays empty when the status has no action spec id, which makes the size
            // check below skip the dialog.
            nextWorkSpecDtoList = workNextWorkSpecDao.getNextWorkSpecs(workStatusDto.getActionSpecId());
        }
        if (nextWorkSpecDtoList != null && nextWorkSpecDtoList.size() > 0) {
            TextView headingText = (TextView) scrollView.findViewById(R.id.heading);
            TextView cancelButton = (TextView) scrollView.findViewById(R.id.cancelButton);
            // Only the cancel text gets the theme colour here; the spec buttons get the primary
            // colour when they are created.
            applyThemeTextColor(cancelButton );
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            headingText.setText("Please select your next work:");
            // Specs with a null id are skipped, so the dialog can end up with a heading and cancel
            // but no choices.
            for (final WorkSpec nextWork : nextWorkSpecDtoList) {
                if(nextWork.getId()!=null){
                    Button actionButton = new Button (WorkActivity.this);
                    // setAllCaps only exists from API level 14, hence the version guard.
                    if (Build.VERSION.SDK_INT >= 14) {
                        actionButton.setAllCaps(true);
                    }
                    // Resource 0 removes the default button background so only the coloured text
                    // shows.
                    actionButton.setBackgroundResource(0);
                    actionButton.setTextColor(getPrimaryColor());
                    actionButton.setText(nextWork.getName());
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Access is checked at tap time, not when the list is built, so
                            // inaccessible specs are still listed.
                            boolean isEditable = Boolean.TRUE.equals(nextWork.getAllowWorkCreationFromMobile());
                            if (isEditable) {
                                dialog.dismiss();
                                // The new screen gets action nextWorkAction and _id 0, with the
                                // parent work's local id and the status's action spec id as
                                // extras; the chosen spec travels as workSpecId.
                                Intent intent = new Intent(WorkActivity.this, WorkActivity.class);
                                intent.setAction("nextWorkAction");
                                intent.putExtra("_id", 0L);
                                intent.putExtra("parentLocalWorkId", currentWork.getLocalId());
                                intent.putExtra("parentActionSpecId", workStatusDto.getActionSpecId());
                                intent.putExtra("editMode",true);
                                intent.putExtra("workSpecId",nextWork.getId());
                                intent.putExtra("editMode",true);
                                startActivity(intent);
                            } else {
                                Toast.makeText(WorkActivity.this, "You don't have permission to access this work.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    mainLayout.addView(actionButton);
                }
            }
            dialog.setView(scrollView);
            // Touching outside does not close the dialog; only cancel or an accessible choice
            // dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Either resumes an on-hold work or opens the action dialog. Resuming clears both hold flags,
     * saves, and only when exactly one row was updated restarts this activity with its own intent
     * and CLEAR_TOP so the screen reloads. Otherwise the action dialog opens unless the check-in
     * feature is on, check-in is required and the switch is off.
     */
    public void onActionButtonClick(View view) {
        if (currentWork.isOnHold()) {
            currentWork.setOnHold(Boolean.FALSE);
            currentWork.setHoldRequested(false);
            int updateCount = workService.updateWork(currentWork, null, false);
            // Any count other than 1 leaves the screen as it is, even though the in-memory flags
            // were already cleared.
            if (updateCount == 1) {
                final Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else{
            // Decision table: feature off gives the dialog; feature on and not required gives the
            // dialog; required and switch checked gives the dialog; required and unchecked gives
            // only the toast.
            if (!checkInFeatureEnabled) {
                showActionDialog();
            } else if (checkInFeatureEnabled) {
              if (!workCheckInEnabled) {
                    showActionDialog();
                } else if (workCheckInEnabled) {
                  if (checkInSwitch.isChecked()) {
                        showActionDialog();
                    } else if (!checkInSwitch.isChecked()) {
                        Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                        // Re-enables the clicked view so the user can try again after checking in.
                        view.setEnabled(true);
                    }
                }
       }
        }
    }

    /**
     * Handles every result this screen waits for. Request 456 is examined first for any result
     * code. On RESULT_OK the tree dirty flags are updated and the request code picks the handler.
     * A result code of 1 on request 1 may reopen the form in edit mode. A cancelled location
     * capture for 4 or 5 shows a toast, and every other outcome re-enables the check-in switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so the pending request is forgotten whatever the result is.
        EffortApplication.setActiveRequest(null);
        switch (requestCode) {
            case 456:
                if (resultCode == RESULT_OK) {
                    // A pending GPS request absorbs one success. Otherwise a visible switch is
                    // flipped with its listener attached, which runs onCheckedChanged again with
                    // the new state.
                    if (gpsRequestPending) {
                        gpsRequestPending = false;
                    } else if (checkInSwitch.getVisibility() == View.VISIBLE) {
                        checkInSwitch.setChecked(!checkInSwitch.isChecked());
                    }
                }else {
                    // Any non-OK result for this code sends an intent with action
                    // actionLocationCancel through b.p.a.a_2 for hostActivity.
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(hostActivity).sendBroadcast(new Intent("actionLocationCancel"));
                }
                break;
        }
        if (resultCode == RESULT_OK) {
            // Runs before the request-code switch, so every successful result updates the dirty
            // flags even when the handler below does nothing.
            formRepository.updateTreeDirtyFlags();

                switch (requestCode) {
                    case 1:
                        // Gets the session on first use. The transaction begun next is committed
                        // at the end of this case, or ended where a branch returns early.
                        if (dbSession == null)
                        {
                            dbSession = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
                        }
                        dbSession.beginTransaction();
                        // && binds tighter than ||, so each side pairs one engine with its own
                        // test: the older engine reads plain extras, the modern one asks
                        // AdvancedFormActivity.
                        if (!preferences.isModernFormEngine() && data.hasExtra("deleted")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isFormDeleted(data)) {
                            // A deleted form changes no data here; only the history view is
                            // refreshed.
                            showActionHistory(dbSession);
                        } else if (!preferences.isModernFormEngine() && data.hasExtra("rejected")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isWorkRejectionIntent(data)) {
                            // Whole-work rejection: the work is marked rejected and modified,
                            // stamped with the current time and employee, linked to the rejection
                            // form, saved and notified.
                            Long localFormId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                            }
                            // getLongExtra falls back to 0, so a missing form id on the older
                            // engine also ends handling here.
                            if (localFormId == null || localFormId == 0) { dbSession.endTransaction(); return; }
                            currentWork.setRejected(true);
                            currentWork.setDirty(true);
                            currentWork.setRejectedTime(new Date());
                            currentWork.setRejectedBy(preferences.getLong("employeeId"));
                            currentWork.setRejectedFormId(localFormId);
                            workService.saveWork(dbSession, currentWork, null, false);
                            // The cast to int keeps only the low 32 bits of workId.
                            AppUtils.notifyWorkRejected(((int) workId), getApplicationContext());
                        } else if (!preferences.isModernFormEngine() && data.hasExtra("actionRejected")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isRejectionForm(data)) {
                            Long localFormId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                            }
                            if (localFormId == null || localFormId == 0) { dbSession.endTransaction(); return; }
                            // Action rejection: each rejectable spec among actionSpecIds gets its
                            // assignment for this work and parent marked rejected with the form
                            // id, time and employee.
                            for (Long actionSpecId1 : actionSpecIds) {
                                WorkActionSpec workActionSpec = workActionSpecDao.getActionSpec(actionSpecId1);
                                // A null rejectable flag counts as not rejectable.
                                if (workActionSpec.getActionAssignmentEnabled() != null && workActionSpec.getActionAssignmentEnabled()) {
                                    final WorkActionAssignment workActionAssignment = workActionAssignmentDao.getAssignment(dbSession, workActionSpec.getId(), workId, parentWorkId);
                                    // Specs with no assignment for this work and parent are
                                    // skipped silently.
                                    if(workActionAssignment!=null) {
                                        workActionAssignment.setRejected(true);
                                        workActionAssignment.setRejectedTime(new Date());
                                        // The assignment's mandatory flag is overwritten from the
                                        // spec in both directions.
                                        if (workActionSpec.getActionAssignmentEnabled()) {
                                            workActionAssignment.setDirty(true);
                                        } else {
                                            workActionAssignment.setDirty(false);
                                        }
                                        workActionAssignment.setRejectedFormId(localFormId);
                                        workActionAssignment.setRejectedBy(preferences.getLong("employeeId"));
                                        workActionAssignmentDao.saveAssignmentTo(dbSession, workActionAssignment, null);
                                        // Actionable flags and relevance are recomputed after each saved
                                        // assignment, so several rejectable specs cause several
                                        // recomputations.
                                        workService.updateActionableFlags(dbSession, workSpecRepository, currentWork.getLocalWorkId(), currentWork, false);
                                        workService.updateRelevance(dbSession, workSpecRepository, currentWork.getLocalWorkId(), currentWork);
                                    }
                                }
                            }
                            supportInvalidateOptionsMenu();
                        } else {
                            // Ordinary action completion needs both a form id and an action spec
                            // id; either being null or 0 ends handling before anything is written.
                            Long localFormId;
                            Long actionSpecId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                                actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                                actionSpecId = data.getLongExtra("action_spec_id", 0L);
                            }
                            if (localFormId == null || localFormId == 0) { dbSession.endTransaction(); return; }
                            if (actionSpecId == null || actionSpecId == 0) { dbSession.endTransaction(); return; }

                            completeWorkAction(dbSession, actionSpecId, localFormId, true, (LocationRecord)data.getSerializableExtra("location_details"));
                            // The checkInWork preference defaults to 0. If this work holds the
                            // check-in and a checkout configuration exists for its spec and
                            // action, a confirmation is shown when required; otherwise
                            // AppUtils.startCheckIn is called directly.
                            if (preferences.getLongOr("checkInWork",0L) == currentWork.getLocalId() && checkoutConfigurationDao.hasCheckoutMandate(workSpecId, actionSpecId)) {
                                if (checkoutConfigurationDao.hasCheckoutMandateAndConfirm(workSpecId, actionSpecId)) {
                                    showCheckOutConfirmation(hostActivity);
                                } else {
                                    AppUtils.startCheckIn(getApplicationContext(), null, false, true);
                                }
                            }
                            supportInvalidateOptionsMenu();
                            showActionHistory(dbSession);
                        }
                        // The database handle is read differently when the shared database is
                        // enabled. Either way, the commit only happens if a transaction is still
                        // open.
                        if (AppUtils.isSharedDatabaseEnabled()) {
                            if (dbSession.getDatabaseOrNull().inTransaction()) {
                                dbSession.setTransactionSuccessful();
                                dbSession.endTransaction();
                            }
                        } else {
                            if (dbSession.getDatabaseHandle().inTransaction()) {
                                dbSession.setTransactionSuccessful();
                                dbSession.endTransaction();
                            }
                        }
                        return;
                    // The action spec id defaults to 0 when the extra is absent; the captured
                    // location is stored with the status update.
                    case 5:
                        if (data != null) {
                            Long defaultActionSpecId = 0L;
                            LocationRecord checkInPoint = LocationCaptureActivity.extractLocation(data);
                            updateWorkStatusWithResult(!data.hasExtra("actionSpecId")?defaultActionSpecId:data.getLongExtra("actionSpecId",0L),0L, false, checkInPoint);
                            supportInvalidateOptionsMenu();
                        }
                        break;
                    // The type defaults to 1 and the work-sharing ids to null when their extras
                    // are missing. completeWork receives the session after its transaction has
                    // begun.
                    case 4:
                        if (data != null) {
                            int type = 1;
                            String workSharingIds = null;
                            LocationRecord checkOutPoint = LocationCaptureActivity.extractLocation(data);
                            if (data.hasExtra("type")) {
                                type = data.getIntExtra("type", 1);
                            }
                            if (data.hasExtra("workSharingEmpIds")) {
                                workSharingIds = data.getStringExtra("workSharingEmpIds");
                            }
                            if (dbSession == null)
                            {
                                dbSession = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
                            }
                            dbSession.beginTransaction();
                            completeWork(dbSession,checkOutPoint, type, workSharingIds);
                        }
                        break;
                    // Attachment form result. If no mapping exists for the work and form, a new
                    // one is created, not deleted and marked dirty. It is saved in both cases and
                    // the attachment list is refreshed.
                    case 3: {
                        Long localFormId;
                        Long formWorkId;
                        if (preferences.isModernFormEngine()) {
                            localFormId = AdvancedFormActivity.getLocalFormId(data);
                            formWorkId = AdvancedFormActivity.getLocalWorkId(data);
                        } else {
                            localFormId = data.getLongExtra("localFormId", 0L);
                            formWorkId = data.getLongExtra("workId", 0L);
                        }
                        if (localFormId != null && localFormId != 0L) {
                            if (localFormId != null && localFormId != 0L) {
                                supportInvalidateOptionsMenu();
                                WorkAttachmentsFormMappingDto mapping = workAttachmentFormMappingDao.getByWorkAndForm(formWorkId, localFormId);
                                if (mapping == null) {
                                    mapping = new WorkAttachmentsFormMappingDto();
                                    mapping.setLocalFormId(localFormId);
                                    mapping.setLocalWorkId(formWorkId);
                                    mapping.setFollowUpWork(false);
                                    mapping.setDirty(true);
                                }
                                workAttachmentFormMappingDao.save(mapping);
                                refreshAttachments();
                                return;
                            }
                            refreshAttachments();
                        }
                        break;
                    }
                    // Forwards the captured location, neighbouring cells and force flag to
                    // AppUtils.startLocationCheck with code 1202, the code handled by the next
                    // case.
                    case 2200: {
                        LocationRecord mylocation = LocationCaptureActivity.extractLocation(data);
                        ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
                        boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                        AppUtils.startLocationCheck(LocationCaptureActivity.extractLocalCustomerId(data), null, activityCallback, this, forceCheckIn, mylocation, neighboringCells, 1202);
                        break;
                    }
                    // Second stage of the location check: the same data goes to
                    // startLocationCheckWithOptions with the extra options set to false or null.
                    case 1202: {
                        LocationRecord mylocation = LocationCaptureActivity.extractLocation(data);
                        ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.extractNeighboringCellInfos(data);
                        boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                        AppUtils.startLocationCheckWithOptions(LocationCaptureActivity.extractLocalCustomerId(data), null, activityCallback, this, forceCheckIn, mylocation, neighboringCells, false, null, false, null, false, null);
                        break;
                    }

                    // Result of the location capture that onCheckedChanged starts. The callback
                    // object's action, compared ignoring case, picks the follow-up. A location
                    // from the captured record takes precedence over the parcelable location
                    // extra.
                    case 1001:
                        if (data != null) {
                            CurrentLocationCallback callbackObject = (CurrentLocationCallback) data.getSerializableExtra("object");
                            LocationRecord locationRecord;
                            Location location = (Location) data.getParcelableExtra("location");
                            // Adding a work action needs a confirmation; if
                            // AppUtils.confirmPerformAction returns false, nothing is synced.
                            if (callbackObject != null && "performAddWorkAction".equalsIgnoreCase(callbackObject.getAction())) {
                                locationRecord = LocationCaptureActivity.extractLocation(data);
                                if (locationRecord != null)
                                    location = locationRecord.toLocation();
                                if (!AppUtils.confirmPerformAction(" to perform this action.", this, callbackObject.getLocalCustomerId(), activityCallback,
                                        "performAddWorkAction", callbackObject.getCheckInOutContinueOptionsDto(), location, callbackObject, this)) {
                                    return;
                                }
                                onSyncRequested("performAddWorkAction", callbackObject.getCheckInOutContinueOptionsDto(), false, false, null);
                            } else if (callbackObject != null && "work_checkin_action".equalsIgnoreCase(callbackObject.getAction()) && data != null) {
                                locationRecord = LocationCaptureActivity.extractLocation(data);
                                if (locationRecord != null) {
                                    location = locationRecord.toLocation();
                                }
                                if (callbackObject != null) {
                                    AppUtils.sendCallbackAction(callbackObject.getTitle(), callbackObject.getLocalCustomerId(), hostActivity, callback, callbackObject.getAction(),
                                            callbackObject.getCheckInOutContinueOptionsDto(), location, callbackObject, true);
                                } else {
                                    Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callbackObject, Toast.LENGTH_LONG).show();
                                }
                            } else if (callbackObject != null && "checkin_action".equalsIgnoreCase(callbackObject.getAction())) {

                                locationRecord = LocationCaptureActivity.extractLocation(data);
                                if (locationRecord != null)
                                    location = locationRecord.toLocation();
                                if (!AppUtils.confirmPerformAction(" to perform this action.", this, callbackObject.getLocalCustomerId(), activityCallback,
                                        "performAddWorkAction", callbackObject.getCheckInOutContinueOptionsDto(), location, callbackObject, this)) {
                                    return;
                                }
                                onSyncRequested("performAddWorkAction", callbackObject.getCheckInOutContinueOptionsDto(), false, false, null);
                            } else {
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callbackObject, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Entity check-in: the extras are unpacked and the form spec id is turned into
                    // its unique id before AppUtils.startEntityCheckIn.
                    case 445:
                        if (data != null) {
                            Long localWorkId = data.getLongExtra("localWorkId", 0L);
                            EntityRecord entity = (EntityRecord) data.getSerializableExtra("entity");
                            String checkInReason = data.getStringExtra("checkInReason");
                            Boolean isForceCheckIn = data.getBooleanExtra("isForceCheckIn", false);
                            // getExtras() is dereferenced directly, which is safe only because
                            // data was checked non-null above.
                            Location location = (Location) data.getExtras().getParcelable("location");
                            String action = data.getStringExtra("action");
                            FormController.FormAction actionMode = (FormController.FormAction) data.getSerializableExtra("action_mode");
                            Long formSpecId = data.getLongExtra("formSpecId", 0L);
                            Long formSpecUniqueId = formSpecDao.getLatestVersionId(formSpecId);
                            AppUtils.startEntityCheckIn(hostActivity, localWorkId, entity, checkInReason, isForceCheckIn, location, action, formSpecUniqueId);
                        }
                        break;
                    default:
                        break;
                }
        } else if (resultCode == 1) {
            if (requestCode == 1) {
                if (data != null && data.getBooleanExtra("NeedToLaunchFormAgainWithEditAction", false)) {
                    if (AdvancedFormActivity.hasFormExtras(data)) {
                        Long actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                        Intent intent = AdvancedFormActivity.buildOpenFormIntent(this, AdvancedFormActivity.getLocalFormId(data).longValue(), actionSpecId.longValue(), workId, workStatusStore.isWorkCompleted(workId), false,
                                FormController.ViewMode.EDIT, isDirty2);

                        startActivityForResult(intent, 1);
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED && (requestCode == 4 || requestCode == 5)) {
            Toast.makeText(getApplicationContext(), "Location not found", Toast.LENGTH_LONG).show();
        } else if (checkInSwitch != null) {
            checkInSwitch.setEnabled(true);
        }
    }

    /**
     * Routes the attachment button's click to the attachment dialog.
     */
    public void onAddAttachmentButAtonClick(View view) {
        showAddAttachmentDialog();
    }

    /**
     * In read-only mode with a visible form, checks the form fragment for unsaved changes. It asks
     * for confirmation when there are changes and otherwise calls exitWorkScreen. Every other
     * state falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (editMode && currentWork != null && currentWork.isFormRendered()) {
            TrackingController formEditFragment = getFormEditFragment();
            // A missing fragment counts as having no unsaved changes.
            boolean isDirty = formEditFragment != null ? formEditFragment.hasUnsavedChanges() : false;
            if (editMode && isDirty) {
                ConfirmDialogFragment.newInstance(R.string.alert_dialog_title).show(getSupportFragmentManager(), "dialog");
            } else {
                exitWorkScreen();
            }
        } else {
        super.onBackPressed();
    }
    }

    /**
     * Handles toggles of the check-in switch. Checking in, with another work already checked in,
     * asks to move the check-in here. Checking in otherwise asks a plain confirmation, and
     * unchecking asks to check out. Depending on the accuracy preference and needLatLongCheck,
     * check-in then starts location capture (result 1001), opens a location dialog or sends the
     * callback directly.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton.getId() == R.id.workCheckInCheckOut) {
            String message = null;
            // Disabled at once to block repeated toggles; onActivityResult re-enables it on its
            // fallback branch. When location is off, offline or not confirmed, nothing is sent, so
            // the switch goes back to its former state, enabled.
            compoundButton.setEnabled(false);
            Long workLocalId = workId;
            // A latitude/longitude capture is needed only when the check-in feature is enabled.
            final boolean needLatLongCheck = checkInFeatureEnabled;
            boolean needLocationEnabledCheck = preferences.getBoolean("locationMandatoryCheckForWork", false);
            // When location is off but needed, the user is prompted. The switch is then reverted
            // with its listener detached, so the revert does not re-enter this method, and
            // re-enabled.
            if (!AppUtils.checkLocationEnabled(this, false) && (needLatLongCheck || needLocationEnabledCheck))
            {
                   AppUtils.checkLocationEnabled(this, true);
                   checkInSwitch.setOnCheckedChangeListener(null);
                   checkInSwitch.setChecked(!checkInSwitch.isChecked());
                   checkInSwitch.setOnCheckedChangeListener(this);
                   checkInSwitch.setEnabled(true);
            } else if (AppUtils.isNetworkConnected(hostActivity)) {
                    Long currentCheckInWork = preferences.getLong("checkInWork");
                    // The stored check-in id defaults to 0 for the lookup, so no stored check-in
                    // normally gives no work.
                    Work work = workService.getWorkByLocalId(preferences.getLongOr("checkInWork", 0L));
                    if (checkInSwitch.isChecked()) {
                        if (currentCheckInWork != null && work != null && !AppUtils.isSameWork((currentCheckInWork), (workLocalId))) {
                            final String previousWorkName = workService.getWorkName(work.getLocalId());
                            final String workName = workService.getWorkName(workLocalId);
                            message = hostActivity.getString(R.string.work_check_out_dialog)+" "+(previousWorkName == null ? " previous work" : previousWorkName)
                                    + " " + hostActivity.getString(R.string.work_check_in_to) + " "
                                    + (workName == null ? " this work" : workName) + "?";
                            if (AppUtils.isConfirmedForAction(hostActivity, 7)) {
                                String accuracyMode = preferences.getStringOr("locServCheckInCheckOut", "1");
                                // Only accuracy mode "2" with needLatLongCheck starts
                                // LocationCaptureActivity directly; other modes with
                                // needLatLongCheck go through openCurrentLocationDialog.
                                if (accuracyMode.equals("2")) {
                                    if (needLatLongCheck) {
                                        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
                                        Bundle b = new Bundle();
                                        b.putBoolean("isLocationCheckMandatory", false);
                                        b.putBoolean("showDialog", false);
                                        b.putBoolean("captureSelfie", false);
                                        b.putString("key_reqLocAccuracy",accuracyMode);
                                        b.putInt("currentAction", 9);
                                        ArrayList<LatLng> track = new ArrayList<LatLng>();
                                        // The work location is a "lat,lng" string. For example,
                                        // "12.5,77.25" becomes LatLng(12.5, 77.25). A value with
                                        // no comma or a non-numeric part throws.
                                        String locdta = workService.getWorkLocation(workId);
                                        if (locdta != null) {
                                            String[] cuurentlocDta = locdta.split(",");
                                            double currntlat = Double.parseDouble(cuurentlocDta[0]);
                                            double currntlng = Double.parseDouble(cuurentlocDta[1]);
                                            track.add(new LatLng(currntlat, currntlng));
                                        }
                                        b.putSerializable("LAT_LNG", track);
                                        b.putBoolean("saveAsDraft", false);
                                        // The callback object carries the message, work id and
                                        // work_checkin_action, so case 1001 can send the check-in
                                        // once the location is captured.
                                        CurrentLocationCallback callbackObject = new CurrentLocationCallback();
                                        callbackObject.setTitle(message);
                                        callbackObject.setLocalCustomerId(workLocalId);
                                        callbackObject.setAction("work_checkin_action");
                                        callbackObject.setCheckInOutContinueOptionsDto(null);
                                        i.putExtra("object", callbackObject);
                                        i.putExtras(b);
                                        // Returns without refreshing; the screen is refreshed
                                        // after the capture result is handled.
                                        startActivityForResult(i, 1001);
                                        return;
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                } else {
                                    if (needLatLongCheck) {
                                        openCurrentLocationDialog(workLocalId, message, "work_checkin_action");
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                }

                            } else {
                                // Declining the confirmation restores the switch and returns
                                // without refreshing.
                                checkInSwitch.setOnCheckedChangeListener(null);
                                checkInSwitch.setChecked(!checkInSwitch.isChecked());
                                checkInSwitch.setOnCheckedChangeListener(this);
                                checkInSwitch.setEnabled(true);
                                return;
                            }

                        } else {

                            // No check-in is held elsewhere, so only a plain check-in confirmation
                            // is needed; the location steps below are the same as above.
                            final String workName = workService.getWorkName(workLocalId);
                            message = hostActivity.getString(R.string.work_check_in_dialog)+" " +
                                    (workName != null ? workName : "this work") + "?";
                            if (AppUtils.isConfirmed(hostActivity)) {
                                String accuracyMode = preferences.getStringOr("locServCheckInCheckOut", "1");
                                if (accuracyMode.equals("2")) {
                                    if (needLatLongCheck) {
                                        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
                                        Bundle b = new Bundle();
                                        b.putBoolean("isLocationCheckMandatory", false);
                                        b.putBoolean("showDialog", false);
                                        b.putBoolean("captureSelfie", false);
                                        b.putString("key_reqLocAccuracy",accuracyMode);
                                        b.putInt("currentAction", 9);
                                        ArrayList<LatLng> track = new ArrayList<LatLng>();
                                        String locdta = workService.getWorkLocation(workId);
                                        if (locdta != null) {
                                            String[] cuurentlocDta = locdta.split(",");
                                            double currntlat = Double.parseDouble(cuurentlocDta[0]);
                                            double currntlng = Double.parseDouble(cuurentlocDta[1]);
                                            track.add(new LatLng(currntlat, currntlng));
                                        }
                                        b.putSerializable("LAT_LNG", track);
                                        b.putBoolean("saveAsDraft", false);
                                        CurrentLocationCallback callbackObject = new CurrentLocationCallback();
                                        callbackObject.setTitle(message);
                                        callbackObject.setLocalCustomerId(workLocalId);
                                        callbackObject.setAction("work_checkin_action");
                                        callbackObject.setCheckInOutContinueOptionsDto(null);
                                        i.putExtra("object", callbackObject);
                                        i.putExtras(b);
                                        startActivityForResult(i, 1001);
                                        return;
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                } else {
                                    if (needLatLongCheck) {
                                        openCurrentLocationDialog(workLocalId, message, "work_checkin_action");
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }

                                }
                            } else {
                                checkInSwitch.setOnCheckedChangeListener(null);
                                checkInSwitch.setChecked(!checkInSwitch.isChecked());
                                checkInSwitch.setOnCheckedChangeListener(this);
                                checkInSwitch.setEnabled(true);
                                return;
                            }
                        }
                    } else {
                        // Check-out never captures a location; after confirmation it sends
                        // work_checkout_action directly.
                        final String workName = workService.getWorkName(workLocalId);
                        message = hostActivity.getString(R.string.work_check_out_dialog)+" " +
                                (workName != null ? workName : "this work") + "?";
                        if (AppUtils.isConfirmed(hostActivity)) {
                            AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkout_action", null, null, null, false);
                        } else {
                            checkInSwitch.setOnCheckedChangeListener(null);
                            checkInSwitch.setChecked(!checkInSwitch.isChecked());
                            checkInSwitch.setOnCheckedChangeListener(this);
                            checkInSwitch.setEnabled(true);
                            return;
                        }
                    }
                    // Reached only after a callback was sent directly or a location dialog was
                    // opened.
                    supportInvalidateOptionsMenu();
            } else {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(!checkInSwitch.isChecked());
                checkInSwitch.setOnCheckedChangeListener(this);
                checkInSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Runs once the client has connected: builds a location settings request around
     * locationRequest and submits it with googleApiClient, handing this activity to the returned
     * object.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                builder.build()).setResultCallback(this);
    }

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
        supportRequestWindowFeature(5);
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
        SyncService.sendEnabled = false;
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
        workService = worksDao;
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
        ruleMessageProvider = WorkActionSpecVisibilityConditionsDao.getInstance(getApplicationContext());
        supervisorLookup = WorkActionVisibilityDao2.getInstance(getApplicationContext());
        quickLinkDao = QuickLinkDao.getInstance(getApplicationContext());
        formSpecLookup = FormSpecDao.getInstance(getApplicationContext());
        workActionFormMappingDao = SingletonDao.getInstance(getApplicationContext());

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
        actionPopupEnabled = workSpecRepository.isWorkActionFlowMandatory(workSpecId);
        workActionRuleDao = ConfigHolder.getInstance(getApplicationContext());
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
                workCheckInEnabled = spec.getWorkCheckInEnabled();
                workSpec = spec;
            }
        }

        // No local work yet: create a new draft work for this spec and open it in edit mode.
        if (localWorkId == 0L && !"action_search_by_remote_work_id".equalsIgnoreCase(getIntent().getAction())) {
            Work newWork = new Work();
            Boolean yes = Boolean.TRUE;
            newWork.setDirty(yes);
            newWork.setWorkSpecId(workSpecId);
            newWork.setTemporary(yes);
            newWork.setDeleted(Boolean.FALSE);
            newWork.setActionable(yes);
            newWork.setAssignedTo(preferences.getLong("employeeId"));
            newWork.setName(workSpecRepository.getWorkSpecName(workSpecId));
            // localWorkId is read back from the work after saving, so the save has to assign the
            // local id; edit mode is then forced on for the new draft.
            worksDao.saveWork(newWork, null, false);
            localWorkId = newWork.getLocalId();
            editMode = true;
        }

        workId = localWorkId;

        currentWorkSpecId = workSpecId;
        lastSyncTime = parentWorkLocalId;
        endTime = subTaskRemoteId;

        // Action labels are fetched before loadActionLabels uses them. Status labels are fetched
        // in sorted order before loadStatusLabels.
        actionLabels = fieldLabelsDao.getByItemType(workSpecId, "2");
        // Loads from the database only when saved state did not already supply the work.
        if (currentWork == null) {
            currentWork = worksDao.getWork(localWorkId);
        }
        loadActionLabels();
        statusLabels = fieldLabelsDao.getByItemTypeOrdered(workSpecId, "3");
        loadStatusLabels();
        // Assigns infoLabels and branches on it. When labels exist, any status layout already set
        // is hidden and dropped, and rows are added. Otherwise the fixed status layout is shown
        // and its views are found, so createdByLayout and modifiedByLayout stay null in the label
        // path.
        if ((infoLabels = fieldLabelsDao.getByItemType(workSpecId, "1")) != null) {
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
        List<WorkActionInvitation> invitations = invitationDao.getPendingInvitations(localWorkId);
        final List actionInvitations = invitationDao.getVisibleInvitations(currentWork);
        Work work = currentWork;
        // true when the whole work is an invitation, false when only actions are offered
        boolean workInvitation;
        // A work whose invitation type is 1 and which is still pending counts as a whole-work
        // invitation and shows the bottom actions.
        if (work != null && work.getInvitationState() != null && currentWork.getInvitationState().intValue() == 1
                && currentWork.isInvitation() != null && currentWork.isInvitation()) {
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
        WorkStatusDto status;
        if (work != null) {
            status = workStatusStore.getStatus(work.getId());
        } else {
            status = null;
        }
        // Java precedence groups this as (status says check-in is disabled) OR (spec lacks
        // check-in). Either one hides the switch; otherwise a completed work still hides it.
        if (status != null && status.getCompleted() != null && status.getCompleted() || !workCheckInEnabled) {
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
                Long entityId = work.getLocalFormId();
                if (entityId != null) {
                    FormField field = fieldsDao.getFieldByUniqueId(entityId, "d1c884ab-e89e-4e9c-9b88-dbc4551db869");
                    if (field != null) {
                        linkedFieldValue = field.getValue();
                        linkedFieldId = field.getId();
                        linkedFieldFound = true;
                    } else {
                        FormField fallbackField = fieldsDao.getFieldByUniqueId(entityId, "bdb3b831-3cad-4cb6-a661-df748cd5b320");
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
        if (pendingSyncText.getVisibility() == View.GONE && status != null && Boolean.TRUE.equals(status.getDirty())) {
            pendingSyncText.setVisibility(View.VISIBLE);
            pendingSyncText.setText(" Work cannot be synced as status is not yet synced");
        }

        // Bring the stored flags back in line with what the work itself says.
        work = currentWork;
        // The stored flags are compared with the values the work computes. Example: stored
        // actionable false and computed true give "false" and "true", which differ, so
        // refreshActionable rewrites the stored value; relevance is checked the same way.
        if (work != null) {
            boolean storedActionable = worksDao.isActionable(work.getId());
            boolean computedActionable = currentWork.isActionableByCurrentUser(null, currentWork);
            if (!TextUtils.equals("" + storedActionable, "" + computedActionable)) {
                worksDao.refreshActionable(workSpecRepository, workSpecId, currentWork);
            }
            boolean storedRelevant = worksDao.isWorkRelevant(currentWork.getId());
            boolean computedRelevant = currentWork.canActOnWorkFor(null, currentWork);
            if (!TextUtils.equals("" + storedRelevant, "" + computedRelevant)) {
                worksDao.updateRelevanceFor(workSpecRepository, workSpecId, currentWork);
            }
        }

        // Mark the current action completed when its form is already submitted.
        work = currentWork;
        // Auto-completion runs only for an unlocked work whose status has an action and is not yet
        // completed.
        if (work != null && !work.isStatusLocked() && status != null && !status.isCompleted() && status.getActionSpecId() != null) {
            // The action counts as done when the spec marks it auto-complete or AppUtils reports
            // its form action as completed.
            boolean autoComplete = workActionSpecDao.isAutoCompleteAction(workSpecId, status.getActionSpecId().longValue())
                    || AppUtils.isActionCompleted(getApplicationContext(), status.getActionSpecId(), status.getFormId());
            Form form = formRepository.getForm(status.getFormId());
            // It also needs a submitted, non-draft form. The status is then marked completed,
            // dirty and unsynced with the form's remote id and the current time, and saved so it
            // will be sent on the next sync.
            if (form != null && !form.isDraft() && autoComplete) {
                Boolean yes = Boolean.TRUE;
                status.setCompleted(yes);
                status.setRemoteFormId(form.getRemoteId());
                status.setDirty(yes);
                status.setDirty(yes);
                status.setLocalModificationTime(new Date());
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
        if (work != null && work.isStatusLocked()) {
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
                // Opening the drawer builds its list through setupToolsList, and closing it resets
                // the tools adapter.
                ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        toolbar, R.string.open_drawer, R.string.close_drawer) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        setupToolsList();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        historyAdapter.clearSelections();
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
                activity.showActionHistory(DatabaseHelper.getInstance(activity.getApplicationContext()).getWritableConnection());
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
                ArrayList<Long> actionIds = workActionSpecDao.getIdsByWorkSpec(workSpecId);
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
                        activity.showActionHistory(DatabaseHelper.getInstance(activity.getApplicationContext()).getWritableConnection());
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh on every call, so each visibility below starts from the XML
        // defaults and nothing carries over from a previous build.
        getMenuInflater().inflate(in.dorsanex.siemens.R.menu.work, menu);
        // Read-only skips every permission check; saveWork and discardChanges are not touched here
        // and keep their inflated visibility.
        if (editMode) {
            rejectedLayout.setVisibility(View.GONE);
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
            menu.findItem(R.id.webPrintForm).setVisible(workSpecRepository.isWebprintOnMobileEnabled(workSpecId));
            if (workSpecId == 532L) {
                menu.findItem(R.id.monthTimeSheetReport).setVisible(true);
            }
            WorkStatusDto statusDto = null;
            boolean actionable = false;
            boolean completed = false;
            if (currentWork != null) {
                // The work counts as completed only when the status row exists and its Boolean is
                // non-null and true; a null flag is treated as not completed.
                statusDto = workStatusStore.getByLocalWorkId(currentWork.getLocalId());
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
            boolean hasPermissionGroups = workSpecPermissionDao.hasPermissionGroups(workSpecId);
            // Editing is considered only for a loaded work that is neither rejected nor completed.
            // With permission groups the type-3 check replaces the modifyJob preference.
            if (currentWork != null && (currentWork.getRejected() == null || !currentWork.getRejected()) && !completed) {
                if (hasPermissionGroups) {
                    // 3: edit permission
                    if (!workSpecPermissionDao.hasPermissionOfType(workSpecId, 3)) {
                        menu.findItem(R.id.editWork).setVisible(false);
                    } else {
                        // Even with permission, edit appears only if the assignee or creator is in
                        // the id list, or the work has sharing enabled. Example: the list is
                        // "12,15" and assignedTo is 15, so edit is shown.
                        if (AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                                AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1  ||
                                currentWork.isWorkSharingEnabled()) {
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
                            || currentWork.isWorkSharingEnabled()) {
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
                if (workStatusHistoryDao.countByWorkId(workId) > 0) {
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
                boolean canReject = workSpecRepository.canRejectWork(workSpecId);
                if (completed || !canReject) {
                    menu.findItem(R.id.rejectWork).setVisible(false);
                    rejectedLayout.setVisibility(View.GONE);
                } else {
                    boolean workRejected = currentWork.getRejected() != null && currentWork.getRejected();
                    // A rejected work within the user's scope shows the rejection banner instead
                    // of a reject item, and the accept and invitation rows are hidden.
                    if (workRejected &&
                            (AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedTo())) != -1 ||
                                    AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedBy())) != -1
                                    || currentWork.isWorkSharingEnabled())) {
                        menu.findItem(R.id.rejectWork).setVisible(false);
                        rejectedLayout.setVisibility(View.VISIBLE);
                        invitationActionLayout.setVisibility(View.GONE);
                        invitationsHeader.setVisibility(View.GONE);
                        SimpleDateFormat simpleDateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
                        String dateString = "";
                        if (currentWork.getRejectedTime() != null) {
                            dateString = " on " + simpleDateFormat.format(currentWork.getRejectedTime());
                            acceptedOrRejectedText.setText(rejectedLabel);
                        }
                        // Own rejections use the string resource; others show the employee's full
                        // name, or the raw id when no name is found. Example: rejectedBy 42 with
                        // no stored name gives "Rejected by 42 on <formatted time>".
                        long rejectedBy = currentWork.getRejectedBy();
                        if (preferences.getLong("employeeId") == rejectedBy) {
                            rejectedStatusText.setText(getResources().getString(R.string.work_rejected_status) + dateString);
                        } else {
                            String rejectedByName = employeeDao.getFullNameByEmpId(rejectedBy);
                            if (TextUtils.isEmpty(rejectedByName)) {
                                rejectedStatusText.setText("Rejected by " + rejectedBy + dateString);
                            } else {
                                rejectedStatusText.setText("Rejected by " + rejectedByName + dateString);
                            }
                        }
                        // Styled as a blue underlined link, but it becomes visible and clickable
                        // only when the rejection form id is set and that form exists locally.
                        rejectedFormView.setTextColor(0xFF0000EE);
                        rejectedFormView.setPaintFlags(rejectedFormView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        if (currentWork.getRejectedFormId() != null && formRepository.existsForm(currentWork.getRejectedFormId())) {
                            rejectedFormView.setVisibility(View.VISIBLE);
                            rejectedFormView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The repository is initialized before the form screen opens
                                    // in VIEW mode, using the rejection form id read at click
                                    // time.
                                    FormRepository.init(hostActivity);
                                    Intent intent = AdvancedFormActivity.buildOpenFormIntent(WorkActivity.this, currentWork.getRejectedFormId(), FormController.ViewMode.VIEW, false);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            rejectedFormView.setVisibility(View.GONE);
                        }
                    } else {
                        menu.findItem(R.id.rejectWork).setIcon(in.dorsanex.siemens.R.drawable.ic_reject);
                        menu.findItem(R.id.rejectWork).setTitle(getResources().getString(R.string.reject));
                        rejectedLayout.setVisibility(View.GONE);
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
                    List<WorkActionSpec> nextActionList = workActionSpecDao.getStartStateSpecs(workSpecId);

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
                            form = formRepository.getForm(statusDto.getLocalFormId());
                        } else {
                            form = new Form();
                        }
                        WorkActionSpec currentAction = workActionSpecDao.getActionSpec(statusDto.getActionSpecId());

                        // Move on to the filtered next actions when the current action needs no
                        // form, or when its form exists locally and is not a draft (draft false or
                        // null). Otherwise the current action is offered again. Example: the
                        // action has a form spec and the saved form has draft true, so only the
                        // current action is listed and draftEditMode becomes true.
                        if ((statusDto != null && currentAction != null && currentAction.getFormSpecUniqueId() == null) || (currentAction != null && currentAction.getFormSpecUniqueId() != null && statusDto.getLocalFormId() != null && form != null && ((form.getDraft() != null && !form.getDraft()) || form.getDraft() == null))) {
                            nextActionList = workNextActionStore.getNextActionsFiltered(statusDto.getActionSpecId(), currentWork.getLocalId());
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
                if (SyncService.isSyncRunning()) {
                    menu.findItem(R.id.lastThreeWorks);
                } else {
                    menu.findItem(R.id.lastThreeWorks).setVisible(false);
                }
                // Next work is offered only after an action has been taken and that action has
                // follow-on work specs, and then only if the user can act and may add jobs.
                if (statusDto != null && statusDto.getActionSpecId() != null) {
                    List<WorkSpec> nextWorkSpecs = new ArrayList<>();
                    if (statusDto.getActionSpecId() != null) {
                        nextWorkSpecs = workNextWorkSpecDao.getNextWorkSpecs(statusDto.getActionSpecId());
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
                        workActionSpecDao.hasAssignableActionsForWorkSpec(workSpecId, false)
                        || workActionSpecDao.hasReassignableActions(workSpecId)) {
                    if (!completed &&
                            !currentWork.isWorkSharingEnabled()) {
                        if (workSpecRepository.canAssignActions(workSpecId)) {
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
                boolean dirtyHistories = workStatusStore.hasUnsyncedWork(currentWork.getLocalId());
                boolean unsyncedHistories = workStatusHistoryDao.hasDirtyHistories(currentWork.getLocalId());
                boolean canRejectInvitation = currentWork.getCanRejectInvitation() == null ? false : currentWork.getCanRejectInvitation();
                // True only when none of the three flags is set; any pending local change or open
                // invitation blocks discarding.
                boolean isRucentEdited = dirtyHistories || unsyncedHistories || canRejectInvitation ? false : true;

                if (!currentWork.isStatusCompleted() && isRucentEdited && !currentWork.isOnlineWork()) {
                    // 4: delete permission
                    if (currentWork.getCreatedBy().equals(preferences.getEmployeeId()) && (workSpecPermissionDao.hasPermissionGroups(workSpecId) ? workSpecPermissionDao.hasPermissionOfType(workSpecId, 4) : deleteJob)) {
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
                        if (workSpecPermissionDao.hasPermissionGroups(workSpecId)) {
                            if (workSpecPermissionDao.hasPermissionOfType(workSpecId, 3)) {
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
            rejectedLayout.setVisibility(View.GONE);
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
        if (currentWork != null && AppUtils.isActionBlocked(hostActivity, workStatusHistoryDao, currentWork)) {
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
        SyncService.sendEnabled = true;
    }

    /**
     * The flag holds the state before the click and is flipped only after the height change, so
     * after the call it matches what is shown. The arrow shows "collapse" while the section is
     * open.
     */
    public void onExpandCollapseAttachmentsClicked(View view) {
        if (!attachmentsExpanded) {
            toggleViewHeight(attachmentsContainer, true);
            attachmentsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(attachmentsContainer, false);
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
            toggleViewHeight(completedActionsContainer, true);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(completedActionsContainer, false);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_expand_inverse));
        }
        completedActionsExpanded = !completedActionsExpanded;
    }

    /**
     * The "work details" toggle drives workDetailsContainer and workDetailsArrow and uses its own flag,
     * separate from the other two sections.
     */
    public void onExpandCollapseWorkDetailsClick(View view) {
        if (!workDetailsExpanded) {
            toggleViewHeight(workDetailsContainer, true);
            workDetailsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_collapse_inverse));
        } else {
            toggleViewHeight(workDetailsContainer, false);
            workDetailsArrow.setImageDrawable(getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_navigation_expand_inverse));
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
        supportInvalidateOptionsMenu();
    }

    // Requests the external user fill of a work action on the server.
    private class ExternalUserFillTask extends AsyncTask<String, Integer, Long> {
        /**
         * Starts true and is cleared by any caught failure; onPostExecute reports success only
         * when it is still true.
         */
        boolean succeeded = true;

        Long workActionSpecId;
        Long externalActionConfigurationId;
        Long assignTo;
        Long workId;


        public ExternalUserFillTask(Long workActionSpecId, Long externalActionConfigurationId, Long assignTo, Long workId) {
            this.workActionSpecId = workActionSpecId;
            this.externalActionConfigurationId = externalActionConfigurationId;
            this.assignTo = assignTo;
            this.workId = workId;
        }

        // Construct the url for the request
        private String buildFillUrl(Long workActionSpecId, Long externalActionConfigurationId, Long assignTo, Long workId) {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/work/action/externalUser/fill");
            // Concatenating with "" turns each Long into its decimal text, so a null id is sent as
            // the literal text "null".
            builder.appendQueryParameter("workActionSpecId", ("" + workActionSpecId));
            builder.appendQueryParameter("externalActionConfigurationId", ("" + externalActionConfigurationId));
            builder.appendQueryParameter("workId", ("" + workId));
            builder.appendQueryParameter("isService", "true");
            builder.appendQueryParameter("assignTo", ("" + assignTo));
            return builder.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            try {
                // The built URL goes through AppUtils.getSignedUrl before the request, and the
                // signed string is then parsed by HttpUrl.get.
                final String baseUrl = AppUtils.getSignedUrl(buildFillUrl(workActionSpecId, externalActionConfigurationId, assignTo, workId), "");
                OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                Request.Builder request = new Request.Builder();
                request.get();
                request.url(HttpUrl.get(baseUrl));
                Response response = client.newCall(request.build()).execute();
                // The whole body is read into memory as a string so it can be parsed in the next
                // step.
                String jsonStr = response.body().string();
                // parse to validate the JSON response
                new JSONTokener(jsonStr).nextValue();
            } catch (MalformedURLException e) {
                succeeded = false;
            } catch (IOException e) {
                // The Http request failed
                succeeded = false;
                // doInBackground runs on a worker thread, so the toast has to be posted to the UI
                // thread. Only network errors are shown to the user; URL and JSON failures fail
                // without a message.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                // JSON error
                succeeded = false;
            }
            // The return value carries no data; the outcome is passed to onPostExecute only
            // through the succeeded flag.
            return null;
        }


        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (succeeded) {
                Toast.makeText(hostActivity, "Request sent successfully", Toast.LENGTH_SHORT).show();
            }
            // The submit button is enabled again whether the request succeeded or not.
            if (submitButton != null) {
                submitButton.setEnabled(true);
            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;

            case R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From work", getClass().getSimpleName());
                // A null favorite flag counts as not favorite, so the first tap sets it to true.
                // The change is saved right away with no form data, and then the UI is refreshed.
                if (currentWork != null) {
                    Boolean favorite = currentWork.getFavorite();
                    currentWork.setFavorite(favorite == null || !favorite);
                    workService.saveWork(currentWork, null, false);
                }
                supportInvalidateOptionsMenu();
                return true;

            case R.id.lastThreeWorks:
                AppUtils.trackEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent worksActivity = new Intent(this, WorksActivity.class);
                // WorksActivity gets this screen's values under generic keys: checkInTime2 as
                // remoteId, currentStatus as remoteValue and currentWorkSpecId as _id. The
                // showLastThreeWorks action selects its mode.
                worksActivity.putExtra("remoteId", checkInTime2);
                worksActivity.putExtra("remoteValue", currentStatus);
                worksActivity.putExtra("_id", currentWorkSpecId);
                worksActivity.putExtra("fieldSpecId", fieldSpecId);
                worksActivity.setAction("showLastThreeWorks");
                startActivity(worksActivity);
                return true;

            case R.id.assignActions:
                AppUtils.trackEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent workActionAssignmentsActivity = new Intent(this, WorkActionAssignmentsActivity.class);
                workActionAssignmentsActivity.putExtra("workSpecId", currentWorkSpecId);
                workActionAssignmentsActivity.putExtra("workId", currentWork.getLocalWorkId());
                startActivity(workActionAssignmentsActivity);
                return true;
            case R.id.discardChanges:
                // exitWorkScreen runs only after the user confirms; CANCEL just closes the dialog,
                // and an outside touch cannot dismiss it.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Are you sure you want to discard the changes ?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                        exitWorkScreen();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return true;
            case R.id.rejectWork:
                AppUtils.trackEvent("menuActionClick", "reject", "From work", getClass().getSimpleName());
                // employeeUnderId is a comma-separated list of employee ids. For "12,15", a work
                // created by 15 matches, so underId becomes true.
                String employeeUnderId[] = preferences.getString("employeeUnderId").split(",");
                boolean underId = false;
                if (currentWork.getCreatedBy() != null) {
                    if (AppUtils.indexOf(employeeUnderId, String.valueOf(currentWork.getCreatedBy())) != -1) {
                        underId = true;
                    }
                }
                // The assignee is checked only when the creator did not match.
                if (!underId && currentWork.getAssignedTo() != null) {
                    if (AppUtils.indexOf(employeeUnderId, String.valueOf(currentWork.getAssignedTo())) != -1) {
                        underId = true;
                    }
                }
                // A work whose creator or assignee is in the list, or one with sharing enabled,
                // gets the plain reject dialog; any other work gets the reject-actions dialog.
                if (underId || currentWork.isWorkSharingEnabled()) {
                    showRejectDialog();
                } else {
                    showRejectActionsDialog();
                }
                return true;

            case R.id.editWork:
                AppUtils.trackEvent("menuActionClick", "editWork", "From work", getClass().getSimpleName());
                // The flag must be set before openWorkForm, which picks the "formEdit" fragment
                // and the editable render only when it is true.
                editMode = true;
                statusInfoLayout.setVisibility(View.GONE);
                loadWorkDetails(null);
                refreshViewMode();
                openWorkForm();
                supportInvalidateOptionsMenu();
                return true;

            case R.id.saveWork:
                AppUtils.trackEvent("menuActionClick", "save", "From work", getClass().getSimpleName());
                showSaveOptionsDialog();
                return true;

            case R.id.nextAction:
                showActionDialog();
                return true;

            case R.id.nextWork:
                showNextWorkDialog();
                return true;

            case R.id.monthTimeSheetReport:
                showMonthlyTimeSheetDialog();
                return true;

            case R.id.workTools:
                if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;

            case R.id.discardWork:
                final AlertDialog discardWork = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Are you sure you want to delete? ").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                        // An online work is only left, with nothing deleted; a local work goes
                        // through onWorkDeleted.
                        if (currentWork.isOnlineWork()) {
                            exitWorkScreen();
                        } else {
                            onWorkDeleted();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
                discardWork.setCanceledOnTouchOutside(false);
                discardWork.show();
                return true;

            case R.id.webPrintForm:
                // The download URL is built from the work's remote id, so a network connection and
                // a synced work are both required before anything starts.
                if (!AppUtils.isNetworkAvailable(hostActivity)) {
                    Toast.makeText(hostActivity, "Please ensure that you are connected to the Internet to downlaod the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }

                if (currentWork.getRemoteId() == null) {
                    Toast.makeText(hostActivity, "Please Sync the work first in order to download the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }
                String work = workService.getWorkName(currentWork.getLocalId());
                // The PDF name comes from the form spec's configured PDF field, when one exists,
                // and otherwise from the work name.
                Long pdfFieldSpecUniqueId = formRepository.getFormSpecId(currentWork.getLocalFormId());
                String PdfFormUniqueId = formSpecDao.getWebPrintTemplateName(pdfFieldSpecUniqueId);
                if (PdfFormUniqueId != null) {
                    List<FormField> formFields = fieldsDao.getFields(currentWork.getLocalFormId(), PdfFormUniqueId);
                    ArrayList<String> arrayList = null;
                    if (formFields != null) {
                        arrayList = new ArrayList<String>();
                        for (FormField formField : formFields) {
                            arrayList.add(fieldsDao.getDisplayValue(formField, hostActivity));
                        }
                    }
                    // When the field values are found they are joined with commas. For example,
                    // values "A" and "B" with remote id 42 give "A,B(42-<timestamp>).pdf"; with no
                    // PDF field the name is "42-<timestamp>.pdf".
                    if (arrayList != null) {
                        pdfFileName = TextUtils.join(",", arrayList);
                    } else {
                        pdfFileName = work;
                    }
                    pdfFileName = pdfFileName + "(" + currentWork.getRemoteId() + "-" + AppUtils.getTimestamp() + ")" + ".pdf";

                } else {
                    pdfFileName = currentWork.getRemoteId() + "-" + AppUtils.getTimestamp() + ".pdf";
                }

                // The download path holds the stored employeeId and the work's remote id, and
                // entityType is always sent as "2".
                Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId") + "/" + currentWork.getRemoteId());
                builder.appendQueryParameter("entityType", "2");
                final String baseUrl = builder.build().toString();
                progressDialog2 = new ProgressDialog(this);
                progressDialog2.setMessage("Downloading, please wait...");
                progressDialog2.setCanceledOnTouchOutside(false);
                progressDialog2.setCancelable(false);
                progressDialog2.show();
                // The system DownloadManager performs the download: it saves into the public
                // Downloads directory under pdfFileName, shows a visible notification and allows
                // roaming.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseUrl)).setMimeType("application/pdf").setTitle(downloadTitle).setDescription("Downloaded from " + AppUtils.getAppName()).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pdfFileName).setAllowedOverRoaming(true);
                // Lets the media scanner index the finished PDF.
                request.allowScanningByMediaScanner();
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Each unregister here is paired with a registration in onResume; only
        // locationCancelReceiver is checked for null first.
        if (locationCancelReceiver != null) LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(locationCancelReceiver);

        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(syncDoneReceiver);
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(workRefreshReceiver);
        // Context.unregisterReceiver is for the system-wide download receiver; the receivers above
        // go through LocalBroadcastManager.
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setupActivity(this);
        EffortApplication.activityResumed();
        updateViewVisibility();
        AppUtils.checkAutoTimeEnabled(hostActivity);
        AppUtils.checkLocationEnabled(hostActivity);
        AppUtils.startServices(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(syncDoneReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("actionLocationCancel");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(locationCancelReceiver, intentFilter1);

        // The switch is synced only outside read-only mode. It shows checked with the check-out
        // label only when the stored checkInWork equals workId and workId is non-zero, so a stored
        // 0 and a workId of 0 still count as not checked in.
        if (!editMode) {
            if (AppUtils.isSameId(workId, preferences.getLong("checkInWork"))) {
                if (workId != 0) {
                    // The listener is removed around setChecked so that setting the switch in code
                    // does not fire onCheckedChanged and start a real check-in or check-out.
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
            } else {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }

        // Registered with the same SYNC_DONE action as syncDoneReceiver, so one sync broadcast
        // both closes the dialog and refreshes the work.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(workRefreshReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        showSubTasks();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // clear() removes whatever super just wrote into the bundle, so only the values put below
        // are kept.
        outState.clear();
        outState.putLong("localWorkId", workId);
        outState.putLong("remoteWorkId", parentWorkId);
        outState.putLong("workSpecId", currentWorkSpecId);
        outState.putBoolean("editMode", editMode);
        outState.putSerializable("originalWork", originalWork);
        outState.putSerializable("currentWork", currentWork);
        // Both flags are always written as true.
        outState.putBoolean("myCheck1", true);
        outState.putBoolean("myCheck2", true);
        outState.putLong("parentWorkSpecId", parentWorkSpecId);
        // The field names differ from the keys: lastSyncTime goes under parentWorkLocalId,
        // endTime2 under assignedToId and endTime under subTaskRemoteId.
        outState.putLong("parentWorkLocalId", lastSyncTime);
        outState.putLong("parentWorkRemoteId", parentWorkRemoteId);
        outState.putLong("assignedToId", endTime2);
        outState.putLong("subTaskRemoteId", endTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen sets the global SyncService.sendEnabled flag back to true.
        SyncService.sendEnabled = true;
    }

    public void onSubTaskButtonClick(View view) {
        // The sub-task list for the current work spec is reloaded before the add-sub-task dialog
        // is shown.
        subTasks = subTaskDao.getSubTasks(currentWorkSpecId, true);

        workService.getWork(currentWork.getLocalId());
        formRepository.getForm(currentWork.getLocalFormId());

        workService.getWorkName(currentWork.getLocalWorkId());

        showAddSubTaskDialog();
    }

    public void onWorkButtonClick(View view) {
    }

    /**
     * Reads the latest check-in/out record for the work and fills the detail rows. Column 3 is the
     * check-in time, 16 and 17 the check-in coordinates, 7 the check-out time, and 18 and 19 the
     * check-out coordinates. A missing value either falls back to a stored location text or hides
     * its row. Only the first cursor row is read, and this method never makes a row visible again.
     */
    public void updateDetailRows() {
        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(getApplicationContext());
        if (currentWork != null && currentWork.getLocalId() != null) {
            Cursor cursor = checkInOutLocationDao.queryLatestByWorkId(currentWork.getLocalId());
            // With no saved local id or no record, all four rows are hidden.
            if (cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(3)) {
                    Date checkInDate = DateUtils2.parseDate(cursor.getString(3));
                    // The date part is shown first (timeFormat), then the time part (dateFormat).
                    checkInTimeText.setText(timeFormat.format(checkInDate) + " " + dateFormat.format(checkInDate));
                } else {
                    checkInTimeRow.setVisibility(View.GONE);
                }
                if (!cursor.isNull(16)) {
                    checkInLatitude = Double.parseDouble(cursor.getString(16));
                    checkInLongitude = Double.parseDouble(cursor.getString(17));
                    // Coordinates are shown underlined as "lat , long" to look like a link.
                    checkInLocationText.setText(Html.fromHtml("<u>" + cursor.getString(16) + " , " + cursor.getString(17)
                            + "</u>"));
                    // link blue
                    checkInLocationText.setTextColor(0xFF0000EE);
                } else {
                    // With no coordinates, the start location text stored for this record (keyed
                    // by its id in column 0) is shown instead, or the row is hidden.
                    if (checkInOutLocationDao.getStartLocation(cursor.getLong(0)) != null) {
                        checkInLocationText.setText(Html.fromHtml("<u>" + checkInOutLocationDao.getStartLocation(cursor.getLong(0)) + "</u>"));
                        checkInLocationText.setTextColor(0xFF0000EE);
                    } else {
                        checkInLocationRow.setVisibility(View.GONE);
                    }
                }
                if (!cursor.isNull(7)) {
                    Date checkOutDate = DateUtils2.parseDate(cursor.getString(7));
                    checkOutTimeText.setText(timeFormat.format(checkOutDate) + " " + dateFormat.format(checkOutDate));
                } else {
                    // A missing check-out time hides the whole checkOutTimeRow.
                    checkOutTimeRow.setVisibility(View.GONE);
                }
                if (!cursor.isNull(18)) {
                    lastLatitude = Double.parseDouble(cursor.getString(18));
                    lastLongitude = Double.parseDouble(cursor.getString(19));
                    checkOutLocationText.setText(Html.fromHtml("<u>" + cursor.getString(18) + " , " + cursor.getString(19)
                            + "</u>"));
                    checkOutLocationText.setTextColor(0xFF0000EE);
                } else {
                    // The check-out side follows the same fallback, using the end location text.
                    if (checkInOutLocationDao.getEndLocation(cursor.getLong(0)) != null) {
                        checkOutLocationText.setText(Html.fromHtml("<u>" + checkInOutLocationDao.getEndLocation(cursor.getLong(0)) + "</u>"));
                        checkOutLocationText.setTextColor(0xFF0000EE);
                    } else {
                        checkOutLocationRow.setVisibility(View.GONE);
                    }
                }
            } else {
                checkInTimeRow.setVisibility(View.GONE);
                checkInLocationRow.setVisibility(View.GONE);
                checkOutTimeRow.setVisibility(View.GONE);
                checkOutLocationRow.setVisibility(View.GONE);
            }
            // The cursor is closed on every path that opened one.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            checkInTimeRow.setVisibility(View.GONE);
            checkInLocationRow.setVisibility(View.GONE);
            checkOutTimeRow.setVisibility(View.GONE);
            checkOutLocationRow.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResult(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String action, boolean isDirtyLocal) {
        // A null or empty action is ignored, so neither the dirty flag nor a sync is touched.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        this.isDirty2 = isDirtyLocal;
        onSyncRequested(action, checkInOutContinueOptionsDto, false, false, null);
    }

    /**
     * Renders the work's form in the form fragment. It returns without rendering when there is no
     * spec id, no spec, no form unique id, or no FormFragment with the wanted tag.
     */
    void openWorkForm() {
        if (currentWorkSpecId == 0) {
            return;
        }
        WorkSpec workSpec = workSpecRepository.getWorkSpec(currentWorkSpecId);
        if (workSpec == null) {
            return;
        }
        String formUniqueId = workSpec.getFormSpecUniqueId();
        if (formUniqueId != null) {
            TrackingController trackingController = null;
            String formEditMode = "formEdit";
            if (!editMode) {
                formEditMode = "formView";
            }
            // The fragment must be a FormFragment and is then used through the TrackingController
            // interface.
            if (getSupportFragmentManager().findFragmentByTag(formEditMode) != null && getSupportFragmentManager().findFragmentByTag(formEditMode) instanceof FormFragment) {

                trackingController = (TrackingController) getSupportFragmentManager().findFragmentByTag(formEditMode);
            } else {
                return;
            }


            if (trackingController != null) {
                if (editMode) {
                    // In edit mode a work with no form yet is rendered with local form id 0, which
                    // lets a new form be filled.
                    Long localFormId = currentWork.getLocalFormId();
                    if (localFormId == null) {
                        localFormId = 0L;
                    }
                    WorkSpec workSpec2 = workSpecRepository.getWorkSpec(currentWorkSpecId);
                    FormSpec formSpec = formSpecDao.findByUniqueId(workSpec2.getFormSpecUniqueId());
                    if (formSpec != null) {
                        // When the form spec for the unique id is missing, the screen shows a
                        // toast and finishes instead of rendering.
                        trackingController.scheduleLocationTimeout(formSpec.getFormSpecId(), localFormId, editMode, false, true, 0L, workId, endTime2);
                        // The rendered flag is what lets saveWorkData save the form later.
                        currentWork.setFormRendered(true);
                    } else {
                        Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                        this.finish();
                    }

                } else {
                    // In view mode a work without a local form id renders nothing.
                    if (currentWork.getLocalFormId() != null) {
                        WorkSpec workSpec2 = workSpecRepository.getWorkSpec(currentWorkSpecId);
                        FormSpec formSpec = formSpecDao.findByUniqueId(workSpec2.getFormSpecUniqueId());
                        if (formSpec != null) {
                            trackingController.saveLocationAction(formSpec.getFormSpecId(), currentWork.getLocalFormId(), editMode, false, true, 0L, workId);
                            currentWork.setFormRendered(true);
                        } else {
                            Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                            this.finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the form inside the given database transaction and copies the result onto currentWork.
     * It returns false only when the fragment reports -1; when no form was rendered it does
     * nothing and returns true.
     */
    boolean saveWorkData(DatabaseWrapper db, boolean forCheckIn, String checkInAction) {
        if (currentWork.isFormRendered()) {
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                TrackingController trackingController = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
                if (trackingController != null) {
                    formLocalId = trackingController.createWorkAction(db, forCheckIn, true);
                }

                // -1 signals that the form was not saved
                if (formLocalId != null && formLocalId == -1) {
                    return false;
                }
            }
            // The assignee is read back from the saved form through the same db handle, and the
            // invitation state is reset to 0.
            Long assignedTo = fieldsDao.queryRelatedEntityId(db, formLocalId);
            currentWork.setAssignedTo(assignedTo);
            currentWork.setInvitationState(0);
            currentWork.setLocalFormId(formLocalId);
            // A non-empty checkInAction is stored as the work-sharing employee ids; an empty one
            // keeps the earlier value.
            if (!TextUtils.isEmpty(checkInAction)) {
                currentWork.setWorkSharingEmpIds(checkInAction);
            }

            // Saving a rejected work clears its rejected state, the person who rejected it and the
            // rejection time.
            if (currentWork.isRejected()) {
                currentWork.setRejected(Boolean.FALSE);
                currentWork.setRejectedBy(null);
                currentWork.setRejectedTime(null);
            }
            // Sub-task links are written only when both the parent local id and the sub-task spec
            // id are non-zero.
            if (lastSyncTime != 0 && endTime != 0) {
                currentWork.setSubTaskParentWorkId(parentWorkRemoteId);
                currentWork.setSubTaskParentClientSideWorkId(lastSyncTime);
                currentWork.setSubTaskWork(Boolean.TRUE);
                currentWork.setWorkProcessSubTaskSpecId(endTime);
            }
        }
        return true;
    }

    /*|*| AsyncTask to load the task details asynchronously. **|*/
    private class WorkDetailsTask extends AsyncTask<String, Integer, Long> {
        /**
         * Kept only so onPostExecute can pass it to loadWorkDetails after the background work
         * ends.
         */
        Bundle bundle;

        public WorkDetailsTask(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Builds the base URL plus "service/work/details/all/<remoteId>/<employeeId>", then adds
         * auth parameters. For example, remote id 42 with employee "7" yields a path ending
         * "details/all/42/7". assignWorkSharing is "1" only when both the screen flag and the
         * work's sharing flag are true, otherwise "0".
         */
        private String buildDetailsUrl(long remoteWorkId) {
            Uri.Builder urlBuilder = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon()
                    .appendEncodedPath(
                            "service/work/details/all/" + remoteWorkId + "/"
                                    + preferences.getString("employeeId"));
            AppUtils.addAuthParams(getApplicationContext(), urlBuilder, true);
            urlBuilder.appendQueryParameter("assignWorkSharing", assignSharingEnabled && currentWork.isWorkSharingEnabled() ? "1" : "0");
            return urlBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... uri) {
            if (workId != 0) {
                // Marked read before any network call, so this holds even when the download is
                // skipped or fails.
                workService.setRead(workId, true);
            }
            //fetch configured action spec ids

          accountantFeedbackActionSpecId=preferences.getLongOr("key_slate_accountant_feedback_action_spec_id",2152L);
           deviationsActionSpecId=preferences.getLongOr("key_slate_deviations_action_spec_id",2151L);
           deviationsFormFieldSpecUid=preferences.getStringOr("key_slate_deviations_action_form_field_spec_uid","39adaa00-df1c-401b-845e-ab242243ccf6");
           deviationsTargetValue=preferences.getStringOr("key_target_value_of_slate_deviations_action_form_field","true");
           validationsActionSpecId=preferences.getLongOr("key_slate_validations_action_spec_id",2149L);
           validationsFormFieldSpecUid=preferences.getStringOr("key_slate_validations_action_form_field_spec_uid","7c768c91-ebba-42a7-9f34-bb1926071c53");
           validationsTargetValue=preferences.getStringOr("key_target_value_of_slate_validations_action_form_field","true");
            try {
                Work syncWork = null;
                // The local id is tried first to learn the remote id and spec id of the work.
                if (workId != 0) {
                    syncWork = workService.getWork(workId);
                    if (syncWork != null) {
                        parentWorkId = (syncWork.getRemoteId() == null ? 0 : syncWork.getRemoteId());
                        currentWorkSpecId = syncWork.getWorkSpecId();
                    }
                }
                // With a remote id known, the record is re-read by remote id and replaces
                // syncWork. If no row matches, syncWork becomes null, the skip check below is
                // false, and the download still runs.
                if (parentWorkId != 0) {
                    syncWork = workService.getWorkByRemoteId(parentWorkId);
                    if (syncWork != null) {
                        currentWorkSpecId = syncWork.getWorkSpecId();
                    }
                }

                // Skip the download while the local work has no remote id or is not cached.
                if ((syncWork != null && syncWork.getRemoteId() == null || (syncWork != null && syncWork
                                .isCached() != null && syncWork.isCached() == false))
                        || (syncWork != null && syncWork.isCached() == null)) {
                    // When only the remote id was known, the local id is looked up from it so the
                    // UI can load the record; syncWork is non-null here because the skip condition
                    // requires it.
                    if (workId == 0 && currentWorkSpecId == 0 && parentWorkId != 0) {
                        workId = workService.getLocalIdFromRemote(parentWorkId);
                        currentWorkSpecId = syncWork.getWorkSpecId();
                    }
                    // Nothing is downloaded, but onPostExecute still runs and shows whatever is
                    // stored locally.
                    return null;
                }

                String url = AppUtils.fetchOrDefault(buildDetailsUrl(parentWorkId), "");

                ApiResponseDao responseDao=ApiResponseDao.getInstance(getApplicationContext());
                // The URL is saved first. Request and response are saved only after the call
                // returns, so a failed call leaves only the URL on record.
                responseDao.saveResponse("work_details_url",url);


                //post the request json
                String paramsJson = AppUtils.buildRequestJson(getApplicationContext());
                okhttp3.OkHttpClient client = AppUtils.buildHttpClient(getBaseContext());
                okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, paramsJson);
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.post(body);
                builder.url(okhttp3.HttpUrl.parse(url));
                // Runs synchronously on the background thread; any IOException jumps to the toast
                // handler below.
                String response = client.newCall(builder.build()).execute().body().string();

                responseDao.saveResponse("work_details_request_json",paramsJson);
                responseDao.saveResponse("work_details_response_json",response);



                //check the json
                Object json = new JSONTokener(response).nextValue();
                JSONObject jsonObject = null;
                if (json instanceof JSONObject) {
                    jsonObject = (JSONObject) json;
                } else {
                    return null;
                }


                FormSyncParser formCache=new FormSyncParser(getApplicationContext());


                // The raw response is cached as a whole before its parts are parsed and stored.
                formCache.loadFormSpecs(response,false);

                // Save details
                Work workDetails = Work.fromJson(AppUtils.getJsonObject(jsonObject, "work"), getApplicationContext(), true);
                if (workDetails != null) {
                    // For an online or unassigned current work the server copy is not stored, and
                    // neither are the status, history or mappings that follow.
                    if (currentWork != null) {
                        if (currentWork.isOnlineWork() || !currentWork.isWorkAssigned()) {
                            return null;
                        }
                    }
                    // After saving, the ids are taken from the saved record so onPostExecute loads
                    // the refreshed work.
                    int updatedCount = workService.saveWorkDefault(workDetails, null, true);
                    workId = workDetails.getLocalId();
                    currentWorkSpecId = workDetails.getWorkSpecId();
                    // Only when rows changed and a prior local record existed: sharing mappings
                    // for that remote id are cleared before the new ones are stored below. Each
                    // reminder field that has remarks is rescheduled.
                    if (updatedCount > 0 && syncWork != null) {
                        workSharingMappingDao.deleteByRemoteWorkId((syncWork.getRemoteId()));
                        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
                        ArrayList<Long> reminderFieldIds = fieldsDao.getReminderFieldIds(syncWork.getLocalFormId());
                        if (reminderFieldIds != null) {
                            for (Long fieldId : reminderFieldIds) {
                                FormField field = fieldsDao.getFieldById(fieldId);
                                String reminderRemarksValue = fieldsDao.getReminderRemarksValue(field);
                                if (reminderRemarksValue != null) {
                                    // The field's remote value is used as the reminder time.
                                    String reminderTime = field.getRemoteValue();
                                    AppUtils.scheduleReminder(getApplicationContext(),
                                            reminderTime,
                                            reminderRemarksValue,
                                            syncWork.getLocalWorkId(),
                                            syncWork.getWorkSpecId());
                                }
                            }
                        }
                    }
                }
                if (jsonObject == null) {
                    return null;
                }
                // Save status
                Object statusJson = jsonObject.opt("workStatus");
                // A JSON null from opt prints as "null", so this skips an explicit null status as
                // well as a missing one.
                if (statusJson != null && !statusJson.toString().equalsIgnoreCase("null")) {
                    WorkStatusDto status = WorkStatusDto.fromJson(
                            (JSONObject) statusJson, getApplicationContext());
                    if (status != null) {
                        workStatusStore.saveWorkStatus(status, null);
                    }
                }
                // Save status history
                AppUtils.saveStatusHistories(
                        AppUtils.getJsonArray(jsonObject, "workStatusHistories"),
                        getApplicationContext(),
                        workStatusHistoryDao,
                        locationsDao);
                // Save form mappings
                AppUtils.saveFormMappings(
                        AppUtils.getJsonArray(jsonObject, "workFormMaps"),
                        getApplicationContext(),
                        workAttachmentFormMappingDao);
                // Save sharing mappings
                AppUtils.saveSharingMappings(
                        AppUtils.getJsonArray(jsonObject, "workSharingMappings"),
                        getApplicationContext(),
                        workSharingMappingDao);
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // doInBackground runs off the UI thread, so the toast is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch notes due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            }
            // The result is always null; onPostExecute does not depend on it.
            return null;
        }

        @Override
        protected void onPostExecute(final Long bytes) {
            super.onPostExecute(bytes);
            // Runs whether the download succeeded, was skipped or failed, always reading from
            // local storage.
            loadWorkDetails(bundle);
            detailsCollapsed = false;
            progressSpinner.setVisibility(View.GONE);
            openWorkForm();

            // In check-in mode the action dialog opens only after the details and form are ready.
            if (checkInMode) {
                showActionDialog();
            }
        }
    }

    /**
     * Static so the fragment manager can recreate it without an outer instance; the title resource
     * id travels in the arguments for the same reason.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        public static ConfirmDialogFragment newInstance(int title) {
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton(R.string.alert_dialog_save,
                            new DialogInterface.OnClickListener() {
                                // Assumes the hosting activity is a WorkActivity; the cast fails
                                // under any other host.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((WorkActivity) getActivity()).showSaveOptionsDialog();
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_discard,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((WorkActivity) getActivity()).exitWorkScreen();
                                }
                            }
                    )
                    .create();
            // Only an outside touch is blocked, so the user must pick save or discard from the
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /*|*| BroadcastReceiver that restores the check-in switch when fetching the location is cancelled. **|*/
    public class LocationCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the location-cancel action, and never on a read-only screen.
            if (action.equalsIgnoreCase("actionLocationCancel") && !editMode) {
                // If this work is the checked-in one (and the id is non-zero), the switch goes
                // back to checked with a check-out label; otherwise it goes to unchecked with a
                // check-in label.
                if (AppUtils.matchesId(workId, preferences.getLong("checkInWork")) &&
                        workId != 0) {
                    // The listener is detached so setChecked does not call onCheckedChanged and
                    // start another check-in or check-out. It is reattached afterwards.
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
            }
        }
    }
}
