/*
 * Builds an advanced search screen for the works of one work spec, with the search criteria
 * entered as form fields. onCreate looks up the buttons and stores, reads the display preferences,
 * and restores its ids, fields and picker target from the launch intent or from saved state. It
 * then sets the toolbar and starts a FormDetailsFetchTask. After that, field values change through
 * the date picker callback, focus changes and a text watcher. These write into activeField or
 * collect the current values, and they may call refreshWithSource when other fields filter or show
 * or hide based on the edited one. activeField is the state shared between these paths, and
 * capturePending suspends focus and text handling while it is set.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillMappingStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lint warnings about SimpleDateFormat and layout inflation are suppressed for the whole class.
 * The activity implements the focus, date, time, tab, click and permission callbacks itself, so
 * each listener it registers routes events back to these methods.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity2 implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    // Together these gate the dependency refresh. A refresh runs when focusRequiredFields is set
    // and the edited field drives the filtering of others, or when extraFieldsEnabled is set and
    // it drives their visibility.
    boolean extraFieldsEnabled, focusRequiredFields;
    // Created in onCreate on the main thread and used to post the dependency refresh so that it
    // runs after the current focus event finishes.
    Handler handler;
    // Filtering results keyed by string. The map starts empty on a fresh launch and is restored
    // from saved state otherwise.
    HashMap<String, StringListHolder> cachedFilteringResults;
    // Every id defaults to 0 when its intent extra or saved value is missing, and the code treats
    // 0 as "not given".
    private long localFormId, workLocalFormId, remoteFormId, formSpecId, actionSpecId, followUpWorkStatusId;
    private long workSpecId;
    private String formLabel, formTitle, mediaPath;
    private TextView progressTextView;
    // While capturePending is true, onFocusChange returns at once and the text watcher skips
    // collecting values, so no field state changes during a capture.
    private boolean capturePending, editMode, changesPending, cameFromJobStages, cameFromJobWorks;
    private boolean hasFieldMappingCriteriaEnabled, hasFieldMappings, processingOnlineForm;
    // Field lists for the loaded form, restored as serialized lists when the activity is
    // recreated.
    private ArrayList<FormField2> originalFields, currentFields;
    // Field that last gained focus. onDateSet writes the picked date into it, so it must point at
    // a field whose view is on screen.
    FormField2 activeField;
    private View contentView;
    private ArrayList<WorkFormAutoFillFieldMapping> formFields = null;
    private Work followUpWork;
    private Job followUpJob, stageJob;
    Context appContext;
    Context context;
    // BeforeSaveButtonClick on a fresh launch, or the saved value after recreation.
    SaveTiming validationMode;
    private in.dorsanex.effortplus.dao.EntityDao dateTimeFormatter;
    private PageSpecStore actionManager;
    private SectionFieldValueStore customerLookup;
    private in.dorsanex.effortplus.dao.JobFormMappingDao entityToFormMapper;
    private in.dorsanex.effortplus.dao.CustomerTypeDao codeLabelResolver;
    private in.dorsanex.effortplus.dao.WorkActionAssignmentDao assignmentDao;
    private WorkActionInvitationDao dateFieldHelper;
    private int jobStateId;
    private WorkSharingMappingDao fieldRulesHolder;
    private WorkActionSpecDao fieldRepository;
    private WorkStatusHistoryDao fieldValueRepository;
    WorkFlowStatusDao fieldDataCache;
    private SectionFileStore attachmentStore;
    private SectionFieldStore occurrenceRepository;
    in.dorsanex.effortplus.dao.SectionSpecDao sectionfieldSpecRepo;
    private in.dorsanex.effortplus.dao.JobHistoryDao dataStore;
    private in.dorsanex.effortplus.dao.DataSourceFormSpecDao actionRepository;
    private in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao actionFieldStore;
    private in.dorsanex.effortplus.dao.DataSourceRequestParamDao actionParamStore;
    private in.dorsanex.effortplus.dao.DataSourceResponseMappingDao attachmentHolder;
    private in.dorsanex.effortplus.dao.ListFilteringCriteriaDao expressionRepository;
    private in.dorsanex.effortplus.dao.AutoFillSpecDao formRepository;
    private in.dorsanex.effortplus.dao.AutoFillMappingStore formStore;
    private WorkFormAutoFillSpecStore fieldLayoutBuilder;
    private WorkFormAutoFillMappingStore fieldFormBuilder;
    private SectionFieldDao fieldHelper;

    // Created once in onCreate, from createViewLayoutParams and createEditLayoutParams.
    LinearLayout.LayoutParams rowParams, buttonLayoutParams;
    // dateFormat and timeFormat follow the app's configured formats, while dateFormat2 is a fixed
    // 24-hour "HH:mm" pattern in Locale.US, so its output doesn't vary with the device locale.
    private SimpleDateFormat dateFormat, dateFormat2, timeFormat;
    private boolean cropImage, employeeNameOnProof;
    private WorksDao attachmentUploader;

    private SettingsStore preferences;
    // globalSearchEnabled is reloaded on every onCreateOptionsMenu from the preference
    // "workGlobalSearch-" plus the work spec id. Once isFirstLoad becomes true in onFocusChange,
    // later focus changes return before they can schedule another refresh.
    private boolean globalSearchEnabled, isFirstLoad;
    private in.dorsanex.effortplus.dao.CustomerRepository dateFormatter;
    private in.dorsanex.effortplus.dao.FormRepository draftRepository;
    private in.dorsanex.effortplus.dao.FormSpecDao fieldDao;
    private WorkSpecRepository currentForm;
    private in.dorsanex.effortplus.dao.FieldSpecDao fieldDao2;
    private in.dorsanex.effortplus.dao.FieldsDao fieldValueLookup;
    private in.dorsanex.effortplus.dao.FormFileRepository projectRepo;
    private in.dorsanex.effortplus.dao.EmployeeDao choiceRepo;
    private in.dorsanex.effortplus.dao.FieldValueSpecDao dependencyHelper;
    private in.dorsanex.effortplus.dao.FormStatusSpecStore workflowDataStore;

    private LinearLayout approveLayout, footerContainer, actionContainer, fieldContainer;
    private TabLayout tabLayout;
    private Button approveButton, actionButton, cancelButton;

    // Reset to false at the start of onCreate.
    private boolean isActivityDestroyed;
    private Integer defaultGroupId = 2;

    boolean autoAdvance = true;

    // Saved with the instance state and cast back from Serializable when the activity is
    // recreated.
    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView and the findViewById calls below, because
        // the layout is attached to the window that the base class sets up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_work_search);
        EffortApplication.setCurrentActivity(null);
        context = this;
        appContext = this.getApplicationContext();
        isActivityDestroyed = false;
        handler = new Handler();
        // Every button found here gets the themed text color. Only approveButton, actionButton and
        // cancelButton route clicks to onClick on this activity.
        approveButton = (Button) findViewById(R.id.refreshButton);
        setButtonTextColor(approveButton);
        actionButton = (Button) findViewById(R.id.previousTabButton);
        setButtonTextColor(actionButton);
        cancelButton = (Button) findViewById(R.id.nextTabButton);
        setButtonTextColor(cancelButton);
        fieldContainer = (LinearLayout) findViewById(R.id.workflowLayout);
        approveLayout = (LinearLayout) findViewById(R.id.workflowAcceptRejectLayout);
        footerContainer = (LinearLayout) findViewById(R.id.workflowRejectResubmitLayout);
        actionContainer = (LinearLayout) findViewById(R.id.workflowResubmitCancelLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        Button submitButton = (Button) findViewById(R.id.rejectButton2);
        setButtonTextColor(submitButton);
        Button searchButton = (Button) findViewById(R.id.refreshButton);
        setButtonTextColor(searchButton);
        Button acceptButton = (Button) findViewById(R.id.approveButton);
        setButtonTextColor(acceptButton);
        Button sendButton = (Button) findViewById(R.id.resubmitButton2);
        setButtonTextColor(sendButton);
        Button rejectButton = (Button) findViewById(R.id.rejectButton);
        setButtonTextColor(rejectButton);
        Button sendButton2 = (Button) findViewById(R.id.refreshButton);
        setButtonTextColor(sendButton2);
        approveButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        buttonLayoutParams = createViewLayoutParams();
        rowParams = createEditLayoutParams();
        // Each store is obtained with the application context, which outlives this activity. The
        // calls whose result is discarded keep no reference here.
        expressionRepository = in.dorsanex.effortplus.dao.ListFilteringCriteriaDao.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(getApplicationContext());
        dateFormatter = in.dorsanex.effortplus.dao.CustomerRepository.getInstance(getApplicationContext());
        choiceRepo = in.dorsanex.effortplus.dao.EmployeeDao.getInstance(getApplicationContext());
        workflowDataStore = in.dorsanex.effortplus.dao.FormStatusSpecStore.getInstance(getApplicationContext());
        draftRepository = in.dorsanex.effortplus.dao.FormRepository.getInstance(getApplicationContext());
        fieldValueLookup = in.dorsanex.effortplus.dao.FieldsDao.getInstance(getApplicationContext());
        fieldDao = in.dorsanex.effortplus.dao.FormSpecDao.getInstance(getApplicationContext());
        currentForm = WorkSpecRepository.getInstance(getApplicationContext());
        fieldDao2 = in.dorsanex.effortplus.dao.FieldSpecDao.getInstance(getApplicationContext());
        dependencyHelper = in.dorsanex.effortplus.dao.FieldValueSpecDao.getInstance(getApplicationContext());
        projectRepo = in.dorsanex.effortplus.dao.FormFileRepository.getInstance(getApplicationContext());
        occurrenceRepository = SectionFieldStore.getInstance(getApplicationContext());
        in.dorsanex.effortplus.dao.SectionRepository.getInstance(getApplicationContext());
        sectionfieldSpecRepo = in.dorsanex.effortplus.dao.SectionSpecDao.getInstance(getApplicationContext());
        fieldHelper = SectionFieldDao.getInstance(getApplicationContext());
        customerLookup = SectionFieldValueStore.getInstance(getApplicationContext());
        attachmentStore = SectionFileStore.getInstance(getApplicationContext());
        actionManager = PageSpecStore.getInstance(getApplicationContext());
        dateTimeFormatter = in.dorsanex.effortplus.dao.EntityDao.getInstance(getApplicationContext());
        in.dorsanex.effortplus.dao.EntityFieldSpecDao.getInstance(getApplicationContext());
        entityToFormMapper = in.dorsanex.effortplus.dao.JobFormMappingDao.getInstance(getApplicationContext());
        NoteStore.getInstance(getApplicationContext());
        attachmentUploader = WorksDao.getInstance(getApplicationContext());
        fieldRepository = WorkActionSpecDao.getInstance(getApplicationContext());
        fieldValueRepository = WorkStatusHistoryDao.getInstance(getApplicationContext());
        fieldRulesHolder = WorkSharingMappingDao.getInstance(getApplicationContext());
        assignmentDao = in.dorsanex.effortplus.dao.WorkActionAssignmentDao.getInstance(getApplicationContext());
        dateFieldHelper = WorkActionInvitationDao.getInstance(getApplicationContext());
        codeLabelResolver = in.dorsanex.effortplus.dao.CustomerTypeDao.getInstance(getApplicationContext());
        dataStore = in.dorsanex.effortplus.dao.JobHistoryDao.getInstance(getApplicationContext());
        formRepository = in.dorsanex.effortplus.dao.AutoFillSpecDao.getInstance(getApplicationContext());
        this.formStore = in.dorsanex.effortplus.dao.AutoFillMappingStore.getInstance(getApplicationContext());
        fieldLayoutBuilder = WorkFormAutoFillSpecStore.getInstance(getApplicationContext());
        fieldFormBuilder = WorkFormAutoFillMappingStore.getInstance(getApplicationContext());
        WorkSpecFormSpecFollowUpDao.getInstance(appContext);
        in.dorsanex.effortplus.dao.FollowUpFieldMappingStore.getInstance(appContext);
        WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
        actionRepository = in.dorsanex.effortplus.dao.DataSourceFormSpecDao.getInstance(getApplicationContext());
        actionFieldStore = in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao.getInstance(getApplicationContext());
        actionParamStore = in.dorsanex.effortplus.dao.DataSourceRequestParamDao.getInstance(getApplicationContext());
        attachmentHolder = in.dorsanex.effortplus.dao.DataSourceResponseMappingDao.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        dateFormat2 = new SimpleDateFormat("HH:mm", Locale.US);
        in.dorsanex.effortplus.dao.WorkFlowSpecDao.getInstance(getApplicationContext());
        fieldDataCache = WorkFlowStatusDao.getInstance(getApplicationContext());
        in.dorsanex.effortplus.dao.LocationsDao.getInstance(getApplicationContext());
        // Falls back to "Form" when the label preference is absent.
        formLabel = preferences.getHtmlString("label_form_singular", "Form");
        preferences.getBoolean("captureLocationInFormMedia", true);
        preferences.getBoolean("captureLocationInFormUpdate", false);
        employeeNameOnProof = preferences.getBoolean("employeenameoncapturedproof", true);
        changesPending = preferences.getBoolean("timestamponcapturedproof", true);
        cropImage = preferences.getBoolean("locationoncapturedproof", true);
        getIntent().getAction();
        // A null bundle means a fresh launch, so all state comes from the intent. Otherwise the
        // else branch rebuilds it from the saved bundle.
        if (savedInstanceState == null) {
            validationMode = SaveTiming.BeforeSaveButtonClick;
            cachedFilteringResults = new HashMap<String, StringListHolder>();
            localFormId = getIntent().getLongExtra("_id", 0);
            workLocalFormId = getIntent().getLongExtra("workLocalFormId", 0);
            remoteFormId = getIntent().getLongExtra("remote_id", 0);
            workSpecId = getIntent().getLongExtra("work_spec_id", 0);
            editMode = getIntent().getBooleanExtra("editMode", false);
            cameFromJobStages = getIntent().getBooleanExtra("cameFromJobStages", false);
            cameFromJobWorks = getIntent().getBooleanExtra("cameFromJobWorks", false);
            // For an online work spec, the temporary online works are deleted before a new search
            // starts.
            if (currentForm.getWorkSpec(workSpecId).isOnline())
                attachmentUploader.deleteTemporaryOnlineWorks("deleting online works from advance search");
            Form form = null;
            // The form is looked up by local id first, then by remote id, and is otherwise a new
            // blank Form. For example, _id 0 and remote_id 42 load the form stored under remote id
            // 42.
            if (localFormId != 0) {
                form = draftRepository.getForm(localFormId);
            } else if (remoteFormId != 0) {
                form = draftRepository.getFormByRemoteId(remoteFormId);
            } else {
                form = new Form();
            }
            // getDraft is checked for null before it is unboxed. Any draft forces editMode on,
            // even if the intent asked for view mode.
            if (form != null && form.getDraft() != null && form.getDraft()) {
                editMode = true;
            }
            // Outside edit mode the spec id comes from the stored form. In edit mode, including
            // drafts, it comes from the intent's form_spec_id, because the branches test
            // !editMode.
            if (localFormId != 0 && !editMode) {
                formSpecId = draftRepository.getFormSpecIdByFormId(localFormId);
            } else if (remoteFormId != 0 && !editMode) {
                formSpecId = draftRepository.getFormSpecIdByRemoteId(remoteFormId);
            } else {
                formSpecId = getIntent().getLongExtra("form_spec_id", 0);
            }
            // In edit mode the spec is moved to its latest version. If getLatestVersionId returns
            // null, the current id is kept.
            if (editMode && formSpecId != 0) {
                Long latestFormSpecId = fieldDao.getLatestVersionId(formSpecId);
                if (latestFormSpecId != null) {
                    formSpecId = latestFormSpecId;
                }
            }
            jobStateId = getIntent().getIntExtra("job_state_id", 0);
            stageJob = (Job) getIntent().getSerializableExtra("stageJob");
            actionSpecId = getIntent().getLongExtra("action_spec_id", 0);
        } else {
            // The progress dialog is shown again if it was visible when state was saved. The text
            // is applied only if progressTextView already exists.
            if (savedInstanceState.getBoolean("showProgress")) {
                showProgressDialog();
                String progressDialogText = savedInstanceState.getString("showProgressText");
                if (progressTextView != null) progressTextView.setText(progressDialogText);
            }
            followUpJob = (Job) savedInstanceState.getSerializable("followUpJob");
            followUpWork = (Work) savedInstanceState.getSerializable("followUpWork");
            followUpWorkStatusId = savedInstanceState.getLong("followUpWorkStatusId");
            validationMode = (SaveTiming) savedInstanceState.getSerializable("validationMode");
            // These are unchecked casts of serialized values. A missing key yields null rather
            // than an empty map or list.
            cachedFilteringResults = (HashMap<String, StringListHolder>) savedInstanceState.getSerializable("cachedFilteringResults");
            localFormId = savedInstanceState.getLong("localFormId");
            workLocalFormId = savedInstanceState.getLong("workLocalFormId");
            remoteFormId = savedInstanceState.getLong("remoteFormId", 0);
            formSpecId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            processingOnlineForm = savedInstanceState.getBoolean("processingOnlineForm");
            cameFromJobStages = savedInstanceState.getBoolean("cameFromJobStages", false);
            cameFromJobWorks = savedInstanceState.getBoolean("cameFromJobWorks", false);
            originalFields = (ArrayList<FormField2>) savedInstanceState.getSerializable("originalFields");
            currentFields = (ArrayList<FormField2>) savedInstanceState.getSerializable("currentFields");
            mediaPath = savedInstanceState.getString("mediaPath");
            // The field is located again by its ids instead of using the deserialized copy. A
            // SectionViewField needs the field spec, section spec and section instance ids,
            // because the same field spec can repeat across section instances. A plain field needs
            // only its spec id.
            FormField2 viewFieldFromPicker = (FormField2) savedInstanceState.getSerializable("pickerViewField");
            if (viewFieldFromPicker != null) {
                if (viewFieldFromPicker instanceof SectionViewField) {
                    SectionViewField viewField = (SectionViewField) viewFieldFromPicker;
                    activeField = findGroupedFieldById(viewField.getFieldSpecId(), viewField.getSectionSpecId(), viewField.getSectionInstanceId());
                } else {
                    activeField = findFieldById(viewFieldFromPicker.getFieldSpecId());
                }
            }
            jobStateId = savedInstanceState.getInt("job_state_id");
            actionSpecId = savedInstanceState.getLong("action_spec_id");
            stageJob = (Job) savedInstanceState.getSerializable("stageJob");
            // The current field value, still false at this point, is passed as the default. So a
            // missing key leaves these flags false.
            hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
            hasFieldMappings = savedInstanceState.getBoolean("hasFieldMappings", hasFieldMappings);
        }
        // The toolbar title and subtitle are set only when a work spec id was given. The title is
        // that spec's name and the subtitle reads "Advanced search".
        if (workSpecId != 0) {
            formTitle = currentForm.getWorkSpecName(workSpecId);
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(formTitle);
            getSupportActionBar().setSubtitle("Advanced search");
        }
        // The workflow button state is set before the fields load.
        updateWorkflowButtons();
        try {
            // The saved bundle goes to the fetch task so it can tell a fresh load from a
            // recreation. Any exception thrown while creating or starting it is caught and
            // ignored, so onCreate still completes.
            new FormDetailsFetchTask(savedInstanceState).execute();
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search-mode group is hidden when the work spec has online search turned off. Exactly
        // one of the regular and global items is checked, according to the saved per-spec
        // preference, and returning true displays the menu.
        getMenuInflater().inflate(R.menu.advanced_work_search, menu);
        boolean onlineSearchEnabled = currentForm.getWorkSpec(workSpecId).isOnlineSearchEnabled();
        if (!onlineSearchEnabled) menu.setGroupVisible(R.id.search_options, false);
        String searchKey = "workGlobalSearch-" + workSpecId;
        globalSearchEnabled = preferences.getBoolean(searchKey, false);
        if (globalSearchEnabled) {
            menu.findItem(R.id.regularSearch).setChecked(false);
            menu.findItem(R.id.globalSearch).setChecked(true);
        } else {
            menu.findItem(R.id.globalSearch).setChecked(false);
            menu.findItem(R.id.regularSearch).setChecked(true);
        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // clear() zeroes every calendar field before the date is set, so a date-only value is
        // stored at midnight. monthOfYear is zero-based, so 0 means January.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        if (activeField != null) {
            // A Button view marks a date-only field. Its value is stored in storage format and
            // shown in the user's date format. In the refresh condition, && binds tighter than ||,
            // so the test is (focusRequiredFields and a filtering source) or (extraFieldsEnabled
            // and a visibility source).
            if (activeField.getView() != null && activeField.getView() instanceof Button) {
                activeField.setRemoteValue(AppUtils.formatDateForStorage(calendar.getTime()));
                ((Button) activeField.getView()).setText(dateFormat.format(calendar.getTime()));
                reloadAfterSave(activeField);
                if (focusRequiredFields && activeField.isFilteringOfOtherFieldsDependsOnThis() || extraFieldsEnabled && activeField.isVisibilityOfOtherFieldsDependsOnThis()) {
                    refreshWithSource(RefreshSource.FromNormal);
                }
            } else if (activeField.getView() != null && activeField.getView() instanceof LinearLayout) {
                // Date-time field: keep the stored time and replace only the date part
                String dateValue = activeField.getRemoteValue();
                Date date;
                // With no stored value, the time of day falls back to the current time, and only
                // the date part is replaced.
                if (!TextUtils.isEmpty(dateValue)) {
                    date = in.dorsanex.common.DateUtils2.parseDate(dateValue);
                } else {
                    date = Calendar.getInstance().getTime();
                }
                Calendar calendar4Change = Calendar.getInstance();
                calendar4Change.setTime(date);
                calendar4Change.set(Calendar.YEAR, year);
                calendar4Change.set(Calendar.MONTH, monthOfYear);
                calendar4Change.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                activeField.setRemoteValue(in.dorsanex.common.DateUtils2.formatDate(calendar4Change.getTime()));
                LinearLayout dateTimeView = (LinearLayout) activeField.getView();
                Button dateButton = (Button) dateTimeView.findViewById(R.id.pick_date_button);
                Button timeButton = (Button) dateTimeView.findViewById(R.id.pick_time_buton);
                // Local formatters are fetched again here and shadow the dateFormat and timeFormat
                // fields, so both buttons reflect the value stored a moment ago.
                if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                    dateButton.setText(getString(R.string.pick_date_text));
                    timeButton.setText(getString(R.string.pick_time_text));
                } else {
                    Date dateTime = in.dorsanex.common.DateUtils2.parseDate(activeField.getRemoteValue());
                    SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                    dateButton.setText(dateFormat.format(dateTime));
                    timeButton.setText(timeFormat.format(dateTime));
                }
            }
        }
        // This runs after either branch, and also when activeField is null.
        focusCurrentField();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Views that map to no field are ignored, as are all focus changes during a capture.
        final FormField2 field = getWorkFromView(view);
        if (field == null || capturePending) {
            return;
        }
        // Losing focus starts the attachment downloads for that field.
        if (!hasFocus) {
            startAttachmentDownloads(field);
        }
        if (hasFocus) {
            if (!capturePending) {
                activeField = field;
            }
            // The view that last gained focus is recorded, so that the later loss of focus on that
            // same view triggers the dependency refresh.
            contentView = view;
        }
        // On blur, an EditText's text is read into its field with false as the second argument,
        // and reloadAfterSave runs before any refresh is considered.
        if (!hasFocus && (view instanceof EditText)) {
            readViewValue(field, false);
            reloadAfterSave(field);
        }
        // After the first deferred refresh has been scheduled, focus changes no longer schedule
        // refreshes.
        if (isFirstLoad) {
            return;
        }
        // Refresh dependent fields once focus leaves the field that last had it
        if (!hasFocus && contentView == view) {
            // The flag is set before posting, so focus events that arrive before the Runnable runs
            // cannot queue a second refresh.
            isFirstLoad = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // field is the final local taken at the start of the callback, so the Runnable
                    // tests the field that lost focus, not whatever activeField later points to.
                    if (focusRequiredFields && field.isFilteringOfOtherFieldsDependsOnThis() || extraFieldsEnabled && field.isVisibilityOfOtherFieldsDependsOnThis()) {
                        refreshWithSource(RefreshSource.FromNormal);
                    }
                }
            });
        }
    }

    // On every text change, the values of all fields are collected with the flag false, unless a
    // capture is pending. The before and after callbacks do nothing.
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence theText, int start, int before, int count) {
            if (!capturePending) {
                collectFieldValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable theText) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    // Tells refreshWithSource what triggered a refresh. Blur and date changes in this activity
    // pass only FromNormal.
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }
}
