/*
 * Hosts a form screen that fills, edits, views or submits a form defined by a form spec, chosen by
 * the launching intent's extras. onCreate reads those extras and stored settings, decides the view
 * mode and the form's flags, builds the tab and button UI, starts a background details task and
 * opens the form database, then sets up swipe navigation between tabs. A background sync is paused
 * while the screen is open: SyncService.syncEnabled is cleared in onCreate and set again only when
 * the user leaves by discard or back navigation. Clicks, radio changes and download broadcasts are
 * sent to per-item helpers looked up through the view id tag. onCreateOptionsMenu then shows or
 * hides each action based on mode, ownership, kiosk mode and spec flags.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedFormActivity extends BaseActivity implements FormController,
		TabLayout.c_2, WorkSyncListener {
	/**
	 * Static state shared by every instance of this screen; onCreate resets the counters and
	 * buffer each time a new instance is created, so values from an earlier form do not carry
	 * over.
	 */
	public static String autoPopulatedDate;
	public static boolean initialized;
	public static StringBuilder messageBuffer;
	public static int pendingCount;
	public static int errorCount;
	private Long localAssignedRouteId;
	private ProgressDialog syncWaitDialog;
	private Long localWorkId;
	private Long activityId2;
	private Handler handler;
	private Long customerId;
	private Integer jobStateId;
	private GestureDetectorCompat gestureDetector;
	private Long localCustomEntityId;
	private Job stageJob;
	private Context context;
	private Long draftFormId;
	/**
	 * Holds the elapsedRealtime of the last accepted click, not a sync time; onClick compares
	 * against it to drop repeated taps.
	 */
	private long lastSyncTime;
	private Long actionSpecId;
	private boolean isDirty;
	/**
	 * The view whose click was last accepted; used with lastSyncTime so that only repeat taps on
	 * the same view are dropped.
	 */
	private View lastClickedView;
	private Long actionSpecId2;
	private boolean isFormLocked;
	private Boolean cardViewStyle;
	private boolean allowEdit;
	private boolean isDraftSaved;
	private boolean formSaved;
	private boolean isDraft;
	private boolean hasUnitConversion;
	/**
	 * Starts from the "mode" extra but is forced to EDIT when the stored form is a draft.
	 */
	private FormController.ViewMode editMode;
	private FormController.FormAction actionMode;
	private LinearLayout expandQuickLinks;
	private LinearLayout formContainer;
	private LinearLayout footerLayout;
	private boolean inputControlVertical;
	private View headerView;
	private String checkInReason;
	private Button positiveButton;
	private Boolean isForceCheckIn;
	private Button actionButton;
	private Location location;
	private Button nextButton;
	private String action;
	private ArrayList<Dialog> dialogs;
	private FormController.FormAction actionMode2;
	private DownloadReceiver downloadReceiver;
	private Long checkInFormSpecId;
	boolean isOnlineApiForm;
	private SettingsStore preferences;
	private FormSpecDao formSpecDao;
	private SectionFieldDao fieldIdMapper;
	private FormRepository formDao;
	private LocationRecord attachmentStore;
	private StockFilterDao formLoader;
	private WorkActionSpecDao actionSpecRepo;
	private ReferenceFormInstanceSubmission referenceSubmission;
	private WorkStatusHistoryDao formStateRepo;
	private SettingsStore appSettings;
	private String formName;
	private String followUpJobName;
	private String followUpWorkName;
	private boolean draftEnabled;
	Menu optionsMenu;
	private MonthPlan currentFormUid;
	Map<String, String> ocrResponse;
	private OfflineListUpdateDao fieldManager;
	private EntityDao actionHandler;
	WorkSyncListener listener;
	private EntityRecord checkInEntity;
	HashMap<String, Double> fieldAmounts;
	private boolean isFromRoutePlan;
	private LinearLayout contentLayout;
	private FormController.FieldOptions approvalOptions;
	private long startTime;
	private long formId;
	private String formUuid;
	private SQLiteDatabase database;
	private DatabaseWrapper dbTransaction;
	boolean startWorkMandatory;
	private Long localFormId;
	boolean isCompleted;
	private Long fallbackEmployeeId;
	/**
	 * Set when an existing draft is opened.
	 */
	private boolean discardPending = false;
	private boolean hasEditedExistingForm = false;
	List<Double> amounts = new ArrayList<Double>();
	private boolean isSyncing = false;
	/**
	 * Download progress bars keyed by field spec id, so that progress broadcasts carrying a
	 * fieldSpecId can reach the bar created for that item in onClick.
	 */
	HashMap<Long, ProgressBar> progressBars = new HashMap<>();
	private boolean isSyncing2 = false;
	private boolean isFormLocked2 = false;
	private boolean isAutoFilled;

	// Closes the sync wait dialog once the sync has finished
	class SyncDoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The action string must match exactly, and a null or hidden dialog is left alone;
				// any exception during dismiss is swallowed.
				if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && syncWaitDialog != null
						&& syncWaitDialog.isShowing()) {
					syncWaitDialog.dismiss();
					syncWaitDialog = null;
				}
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Sends download progress to updateDownloadProgress, keyed by the same fieldSpecId used as the
	 * key in progressBars; intents that lack a "percentage" extra are ignored.
	 */
	public class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
				updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
						intent.getExtras().getInt("percentage"));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Re-enables the save menu item before the dialog, so it can be used again if the user
		// stays on the form.
		if(optionsMenu!=null){
			if(optionsMenu.findItem(R.id.saveForm)!=null){
				optionsMenu.findItem(R.id.saveForm).setEnabled(true);
			}
		}

		String message ="";
		String negativeButton ="";
		String positiveButton ="";
		// The wording depends on whether the app closes on discard: OK/CANCEL in that case,
		// SAVE/DISCARD otherwise.
		if (AppUtils.shouldCloseApp(getApplicationContext())) {
			message="App will be closed if you discard the form";
			negativeButton ="CANCEL";
			positiveButton ="OK";
		}else {
			message ="Do you want to save your changes? ";
			negativeButton ="DISCARD";
			positiveButton ="SAVE";
		}

		// The confirmation appears only in EDIT mode; in any other mode back navigation re-enables
		// sync and closes the screen at once.
		if (editMode == ViewMode.EDIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Confirmation");
			builder.setMessage(message);
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// When the app is to close, finishAffinity runs only on API 16 and above, and
					// System.exit then ends the process on every version.
					if (AppUtils.shouldCloseApp(getApplicationContext())) {
						if (Build.VERSION.SDK_INT >= 16) {
							finishAffinity();
						}
						System.exit(0);
					}else{
						AppUtils.logEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
						// Saving is not offered while a sync runs: either the sync state is reset
						// without asking, or a non-cancellable wait dialog appears, depending on
						// the isSyncWaitDialogEnabled setting.
						if(AppUtils.isSyncInProgress(context)){
							if(!preferences.getBoolean("isSyncWaitDialogEnabled", false)){
								resetSyncState();
							}else {
								if(syncWaitDialog == null) {
									syncWaitDialog = new ProgressDialog(context);
								}
								syncWaitDialog.setMessage("Sync in progress, please try again.");
								syncWaitDialog.setCancelable(false);
								syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								syncWaitDialog.show();
							}
						}else {
							// With no sync running, the save options dialog is shown and the
							// result is set to cancelled.
							showSaveOptionsDialog();
							setResult(RESULT_CANCELED);
						}
					}
				}
			});
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// In close-app mode the negative button only closes the dialog and keeps the
					// form open; otherwise it discards the changes, re-enables sync and finishes.
					if (AppUtils.shouldCloseApp(getApplicationContext())) {
						dialog.cancel();
					}else {
						dialog.cancel();
						setResult(RESULT_CANCELED);
						SyncService.syncEnabled = true;
						finish();
					}
				}
			});
			final Dialog dialog = builder.create();
			// Touching outside the dialog must not dismiss it, so the user has to pick one of the
			// two buttons.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			SyncService.syncEnabled = true;
			super.onBackPressed();
		}
	}

	public void onCancelWorkflowButtonClick(View v) {
		// Passes the fixed status value 3 with the flag false to updateWorkflowStatus.
		updateWorkflowStatus(3L,false);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The view id tag links the radio group to its stored form item; a group without the tag
		// is ignored.
		Integer MyViewTag = (Integer) radioGroup.getTag(R.id.tag_view_id);
		if(MyViewTag != null){
			FormItem item = FormItem.findItemByViewId(database,MyViewTag);
			InputHelperFactory.createHelper(this, this, item).refreshView(radioGroup);
			// The view is refreshed first and the form is then re-evaluated for the changed item.
			evaluateForm(item);
		}
	}

	@Override
	public void onClick(View v) {

		// ignore a repeated click on the same view within one second
		if ((SystemClock.elapsedRealtime() - lastSyncTime < 1000) && lastClickedView != null && lastClickedView == v) {
			return;
		} else {
			lastSyncTime = SystemClock.elapsedRealtime();
			lastClickedView = v;
		}

		// In edit mode the focused field's pending action runs before the click is handled.
		if (isInEditMode()) {
			onFocusedFieldAction();
		}
		// The three footer buttons are matched by identity: refresh clears the fields, "next tab"
		// moves forward and "previous tab" moves back. Any other view is treated as a form item
		// view.
		if (positiveButton == v) {
			clearFields();
		}else if(actionButton==v) {
			selectNextTab(v);
		}else if(nextButton==v){
			selectPreviousTab(v);
		}else {
			// A view with no matching form item, such as one without the view id tag, is ignored.
			FormItem item = FormItem.findItemByViewId(database, (Integer) v.getTag(R.id.tag_view_id));
			if(item == null) {
				return;
			}

			FormField helper = ItemHelperFactory.createItemHelper(this, this, formContainer, item);
			// Item type 33 views can carry a download button; a progress bar is added only when
			// the button's tag is "download_button" and its label is not "VIEW".
			if(item.getType() != null && item.getType().intValue() == 33) {
				if (v instanceof Button && ((String) v.getTag()).equalsIgnoreCase("download_button") &&
						!((Button) v).getText().toString().equalsIgnoreCase("VIEW")) {
					if(AppUtils.isOnline(getApplicationContext())) {
						{
							ProgressBar progressBar;
							LinearLayout c = (LinearLayout) v.getParent();
							LinearLayout opdoc_linlayout = (LinearLayout) c.getParent();
							// The bar is looked up by the field spec id tag in the grandparent
							// layout, so a second tap reuses the existing bar instead of adding
							// another one.
							progressBar = (ProgressBar) opdoc_linlayout.findViewWithTag(item.getFieldSpecId());
							if (progressBar == null) {
								progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
								// The id is the item's view id plus its type, for example 100 + 33
								// = 133.
								progressBar.setId(item.getViewId() + item.getType().intValue());
								progressBar.setTag(item.getFieldSpecId());
								int size = getResources().getDimensionPixelSize(R.dimen.login_layout_image_icon_bottom_margin);
								LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size, size);
								layout.gravity = Gravity.CENTER;
								progressBar.setMax(100);
								progressBar.setProgress(0);
								progressBar.setIndeterminate(false);
								progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_progressbar));
								progressBar.setVisibility(View.VISIBLE);
								progressBar.setMinimumHeight(size);
								progressBar.setMinimumWidth(size);
								c.addView(progressBar, layout);
								// The bar is stored so that DownloadProgressReceiver updates can
								// reach it by field spec id.
								progressBars.put(item.getFieldSpecId(), progressBar);
								if (isInEditMode()) {
									for (int j = 0, len = c.getChildCount(); j < len; j++) {
										View def = c.getChildAt(j);
										// In edit mode, children of the button row whose tag is
										// not the same object as the field spec id are hidden, and
										// the tapped button is hidden as well.
										if (!(def.getTag() == (Long) item.getFieldSpecId())) {
											def.setVisibility(View.GONE);
										}
									}
								}
								v.setVisibility(View.GONE);
							}
						}
					}else
						Toast.makeText(context, "Please check your Internet Connection!", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs for every form item view, including type 33 when offline, after any progress
			// bar setup.
			helper.onPickClick(v);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);

		System.currentTimeMillis();
		// The preference and dao fields read below are used only after this call.
		initServices();
		isDraft = false;
		context = this;
		listener = this;
		// Resets the static counters and message buffer shared by all instances, so each new form
		// starts at zero.
		pendingCount = 0;
		errorCount = 0;
		messageBuffer = new StringBuilder();
		initialized = true;
		formName = preferences.getHtmlString("label_form_singular","Form");

		followUpJobName = preferences.getHtmlString("label_job_singular","Job");
		followUpWorkName = preferences.getHtmlString("label_work_singular","Work");
		// Defaults to 0 when the launching intent carries no spec id; the unique id, online flag,
		// draft-existence and unit-conversion checks all derive from it.
		formId = getIntent().getLongExtra("formSpecId", 0);
		formUuid = formSpecDao.getUniqueId(formId);
		isFormLocked = formSpecDao.isOnlineForm(formId);
		isDraftSaved = formLoader.existsByFormSpecId(formUuid);
		appSettings = SettingsStore.getInstance(context);
		hasUnitConversion = fieldManager.existsForFormSpec(formUuid);
		cardViewStyle = preferences.getBoolean("cardviewStyleForms", false);
		handler = new Handler();
		ocrResponse = (Map<String, String>) getIntent().getSerializableExtra("ocr_response");
		// An active sync or file upload is either reset straight away or shown as a blocking wait
		// dialog; SyncDoneReceiver dismisses the dialog when the sync finishes.
		if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.uploadProgressActive) {
			if(!preferences.getBoolean("isSyncWaitDialogEnabled", false)){
				resetSyncState();
			}else {
				if(syncWaitDialog == null) {
					syncWaitDialog = new ProgressDialog(context);
				}
				syncWaitDialog.setMessage("Sync in progress, please wait...");
				syncWaitDialog.setCancelable(false);
				syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetSyncState();
						dialog.dismiss();
					}
				});
				syncWaitDialog.show();
			}
		}
		// Sync stays off for the life of this screen and is turned back on only in the discard and
		// back paths of onBackPressed.
		SyncService.syncEnabled = false;
		localFormId = IntentExtras.getLongExtraOrNull(getIntent(), "localFormId", 0L);
		customerId = IntentExtras.getLongExtraOrNull(getIntent(), "localCustomerId", 0L);
		localAssignedRouteId = IntentExtras.getLongExtraOrNull(getIntent(), "local_assigned_route_id", 0L);
		activityId2 = IntentExtras.getLongExtraOrNull(getIntent(), "activity_id", 0L);
		jobStateId = IntentExtras.getIntExtraOrNull(getIntent(), "job_state_id", 0);
		stageJob = (Job) getIntent().getSerializableExtra("stage_job");
		getIntent().getBooleanExtra("is_temporary_job", false);
		isDirty = getIntent().getBooleanExtra("is_forced", false);
		draftFormId = IntentExtras.getLongExtraOrNull(getIntent(), "reuse_local_form_id", 0L);
		localCustomEntityId = IntentExtras.getLongExtraOrNull(getIntent(),"localCustomEntityId",0L);
		currentFormUid = new MonthPlan();
		referenceSubmission = new ReferenceFormInstanceSubmission();
		if(getIntent().hasExtra("autoPopulatedDateForReport")){
			autoPopulatedDate = getIntent().getStringExtra("autoPopulatedDateForReport");
		}
		Form form = null;
		// A non-null local form id means an existing stored form is opened; its remote id and the
		// edited-existing flag are recorded.
		if (localFormId != null) {
			form = formDao.getForm(localFormId);
			fallbackEmployeeId = form.getRemoteId();
			hasEditedExistingForm = true;
		}

        if (AppUtils.isTrackingEnabled()) {
            if( formSpecDao.getFormSpecById(formId).isEnabled() !=null){
                isFormLocked2 = formSpecDao.getFormSpecById(formId).isEnabled();
            }

            // With tracking on and the spec flag set, timing starts only for new forms or stored
            // drafts, not for completed stored forms.
            if ((localFormId == null || form.isDraft()) && isFormLocked2) {
                startTime = System.currentTimeMillis();
            }
        }

		// On recreation the favorite flag comes from the saved state; on first creation it comes
		// from the stored form, if there is one.
		if (savedInstanceState != null) {
			stageJob = (Job) getIntent().getSerializableExtra("stageJob");
			draftEnabled = savedInstanceState.getBoolean("marked_as_favorite", false);
		} else {
            if(localFormId != null) {
				draftEnabled = form.isFavorite();
			}
		}

		localWorkId = IntentExtras.getLongExtraOrNull(getIntent(), "localWorkId", 0L);
		if(localWorkId != null) {
			actionSpecId = WorksDao.getInstance(getApplicationContext()).getFormIdForWork(localWorkId);
		}

		actionSpecId2 = IntentExtras.getLongExtraOrNull(getIntent(), "action_spec_id",0L);
		allowEdit = getIntent().getBooleanExtra("allowEdit", true);
		formSaved = getIntent().getBooleanExtra("isWorkComplete", false);
		editMode = (ViewMode) getIntent().getSerializableExtra("mode");
		isAutoFilled = getIntent().getBooleanExtra("is_from_Approval",false);

		// The action spec lookup is skipped for a null or 0 id; the draft-allowed flag it returns
		// later controls the edit menu item.
		if(actionSpecId2!=null&&actionSpecId2!=0){
			isSyncing = actionSpecRepo.getActionSpec(actionSpecId2).isDraftAllowed();
		}
		isOnlineApiForm = actionSpecRepo.isOnlineApiFormEnabled(actionSpecId2);

		// A stored draft always opens editable, overriding the requested mode.
		if(form != null && form.isDraft()) {
			discardPending = true;
			editMode = ViewMode.EDIT;
		}

		actionMode = (FormAction) getIntent().getSerializableExtra("action_mode");
		isFromRoutePlan = getIntent().getBooleanExtra("is_from_view_activities",false) || getIntent().getBooleanExtra("is_from_route_plan_activities",false);
		attachmentStore = (LocationRecord) getIntent().getSerializableExtra("locationDto");
		// Workflow forms carry approval options, and the flag set here is passed on to the quick
		// links setup.
		if (actionMode == FormAction.OPEN_WORKFLOW_FORM){
			approvalOptions = (FormController.FieldOptions) getIntent().getSerializableExtra("approval_options");
			isSyncing2 = true;
		}
		// Check-in forms keep the check-in entity, reason, force flag, location, action and spec
		// id from the intent.
		if (actionMode == FormAction.FILL_CHECK_IN_FORM){
			Intent i = getIntent();
			i.getLongExtra("localWorkId", 0);
			checkInEntity = (EntityRecord) i.getSerializableExtra("entity");
			checkInReason = i.getStringExtra("checkInReason");
			isForceCheckIn = i.getBooleanExtra("isForceCheckIn",false);
			location = i.getExtras().getParcelable("location");
			action = i.getStringExtra("action");
			actionMode2 = (FormAction) i.getSerializableExtra("action_mode");
			checkInFormSpecId = i.getLongExtra("formSpecId", 0);
		}

		// An online-only form, either by spec or through an online-API action spec, cannot be
		// opened for editing or filling while offline; viewing is still allowed.
		if((isFormLocked || isOnlineApiForm) && !AppUtils.isOnline(getApplicationContext()) && editMode != ViewMode.VIEW){
			AppUtils.showNoInternetMessage(this);
			finish();
		}

		formContainer = (LinearLayout) findViewById(R.id.formLinearLayout);
		positiveButton = (Button) findViewById(R.id.refreshButton);
		actionButton = (Button) findViewById(R.id.nextTabButton);
		nextButton = (Button) findViewById(R.id.previousTabButton);
		footerLayout = (LinearLayout)findViewById(R.id.headerQuickLinks);
		expandQuickLinks = (LinearLayout)findViewById(R.id.expandQuickLinks);
		headerView = findViewById(R.id.quickLinksViewId);
		contentLayout = (LinearLayout)findViewById(R.id.quickLinksLayout);
		// The refresh button, which clears the fields, exists only in EDIT mode.
		if (editMode == ViewMode.EDIT) {
			styleTextView(positiveButton);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(this);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		findViewById(R.id.workflowLayout).setVisibility(View.GONE);
		formContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// The divider drawable is set only in the list style, not in card view style.
		if (!cardViewStyle) {
			formContainer.setDividerDrawable(getDividerDrawable());
		}

		inputControlVertical = preferences.getBoolean("inputControlVertical", false);
		setupToolbarAndTabs();
		// Form details load on the thread pool while the database setup continues on the main
		// thread.
		new FormDetailsTask(savedInstanceState).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		initDatabase(savedInstanceState);
		updateWorkflowButtons();
		downloadReceiver = new DownloadReceiver();

		// Quick links are built only outside EDIT mode.
		if(editMode != ViewMode.EDIT ) {
			AppUtils.setupQuickLinks(context,expandQuickLinks,footerLayout,contentLayout,headerView,localFormId,null,1,isSyncing2,formUuid,null,null);
		}

		// A left swipe moves to the next tab and a right swipe to the previous one, the same as
		// the footer buttons with a null view.
		gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener() {
			@Override
			public void onSwipeLeft() {
				selectNextTab(null);
			}

			@Override
			public void onSwipeRight() {
				selectPreviousTab(null);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that onBackPressed can re-enable the save item later.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.form, menu);
		menu.findItem(R.id.saveForm).setVisible(editMode == ViewMode.EDIT);
		menu.findItem(R.id.discardForm).setVisible(editMode == ViewMode.EDIT);
		menu.findItem(R.id.editForm).setVisible(canModifyForm());
		startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		isCompleted = preferences.getBoolean("working", false);
		// In view mode, a workflow form's edit item is disabled when starting work is mandatory
		// and the "working" setting is false.
		if (menu.findItem(R.id.editForm).isVisible() && actionMode == FormAction.OPEN_WORKFLOW_FORM){
			if (!isInEditMode()) {
				if (startWorkMandatory && !isCompleted) {
					menu.findItem(R.id.editForm).setEnabled(false);
				}
			}
		}

		menu.findItem(R.id.refresh).setVisible(false);
		menu.findItem(R.id.saveWorkflow).setVisible(canSubmitForm());
		menu.findItem(R.id.viewWorkflowStatus).setVisible(canViewWorkflowStatus());
		menu.findItem(R.id.favorite).setVisible(true);
		if (draftEnabled) {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
			menu.findItem(R.id.favorite).setTitle("Unfavorite");
		} else {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
			menu.findItem(R.id.favorite).setTitle("Favorite");
		}
		menu.findItem(R.id.printForm).setVisible(hasFormContent());
		if(isInEditMode()){
			menu.findItem(R.id.printWebForm).setVisible(false);
		}else{
			menu.findItem(R.id.printWebForm).setVisible(formSpecDao.isWebPrintEnabledOnMobile(formId));
		}
		// Kiosk mode hides the edit, print, save, discard, workflow submit and favorite items.
		if (AppUtils.isKioskMode(getApplicationContext())) {
			menu.findItem(R.id.editForm).setVisible(false);
			menu.findItem(R.id.printForm).setVisible(false);
			menu.findItem(R.id.saveForm).setVisible(false);
			menu.findItem(R.id.discardForm).setVisible(false);
			menu.findItem(R.id.saveWorkflow).setVisible(false);
			menu.findItem(R.id.favorite).setVisible(false);
		}
		boolean isSubmitter = false;
		// The user counts as the submitter only when the stored form's filledById equals the saved
		// employee id; a new form has no stored record, so the flag stays false.
		Form formValue = formDao.getForm(localFormId);
		Long empId = preferences.getLong("employeeId");
		if ( formValue != null && formValue.getFilledById() != null && formValue.getFilledById().equals(empId)) {
			isSubmitter = true;
		}
		// These checks run after the kiosk block, so they can make the edit item visible again:
		// when the work is not complete, drafts are allowed and the user is the submitter, it
		// shows if histories exist, the form is online, or a draft exists.
		if(!formSaved && isSubmitter && isSyncing && !isInEditMode() ) {
			if (formStateRepo.hasFormHistories(localFormId) || isFormLocked || isDraftSaved) {
				menu.findItem(R.id.editForm).setVisible(true);
			}
		}
        FormSpec2 formSpec = loadCurrentFormStatus();
        // A submitter viewing the form also gets the edit item when the current form spec status
        // is enabled.
        if(!isInEditMode() && isSubmitter && formSpec!=null){

            if(formSpec.isEnabled()){
                menu.findItem(R.id.editForm).setVisible(true);
            }
        }

		return true;
	}

}
