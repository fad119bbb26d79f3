/*
 * Turns a form spec into saved form items, and reacts to sync, download and PDF broadcasts while
 * the form is open. populateFormFields reads the field specs for formId and builds one FormItem
 * for each. It layers values onto that item from several sources in a fixed order: OCR text,
 * tagged edit data, radio defaults, the local form, the customer context, a draft, source-form
 * rules, sign-out auto-fill and generated GUIDs. It then saves the item to database. The receivers
 * work on shared activity state: the wait and progress dialogs, formId, localFormId and
 * pdfFileName. collectChartValues and writeMatchingItemSections later read the saved items back
 * through the same database handle.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AutoFillSignOutFormDao;
import in.dorsanex.effortplus.dao.ChartFieldConfigDao;
import in.dorsanex.effortplus.dao.CustomEntityActivityDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldSpecLookupDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.ReportConfigDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.ChartFieldConfig;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormData;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.ReportConfig;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Form activity: builds the form items of a form spec and handles their data.
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {

    /**
     * Reacts only to the SYNC_DONE action and only while a wait dialog is showing. Any exception
     * from the dismissal is swallowed, so a dialog whose window is already gone does not crash the
     * receiver.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())
                        && AdvancedFormActivity.this.syncWaitDialog != null
                        && AdvancedFormActivity.this.syncWaitDialog.isShowing()) {
                    AdvancedFormActivity.this.syncWaitDialog.dismiss();
                    // Clearing the field makes a repeated SYNC_DONE broadcast a no-op, because the
                    // null check above then fails.
                    AdvancedFormActivity.this.syncWaitDialog = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Passes per-field download progress to updateDownloadProgress. The fieldSpecId extra tells
     * each report apart, so several downloads can report at once.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case, and broadcasts with no percentage
            // extra are ignored. A missing fieldSpecId extra reads as 0, because Bundle.getLong
            // defaults to 0.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * These statics are shared by every instance and outlive any single activity.
     * autoPopulatedDate decides whether populateFormFields loads a report config and pre-fills its
     * date field.
     */
    public static String autoPopulatedDate;
    public static BluetoothSocket bluetoothSocket;
    public static boolean printerConnected;
    public static StringBuilder printContent;
    public static int printCopies;
    public static int printerType;
    private Long workId;
    private Long activityId;
    /**
     * Set back to null by SyncDoneReceiver once dismissed, so a non-null value means a wait dialog
     * may still be on screen.
     */
    private ProgressDialog syncWaitDialog;
    private Long sourceFormSpecId;
    private Long routeId;
    private Handler handler;
    private Long customerId;
    private Integer currentPageId;
    private b.i.m.d_2 viewHelper;
    private FormData formDataStore;
    private int selectedPosition;
    private Context context;
    private Long draftFormId;
    private long lastClickTime;
    private Long employeeRouteId;
    private boolean isSubForm;
    private View lastClickedView;
    private Boolean allowEdit;
    private Long sourceFormId;
    private boolean isFormLocked;
    private boolean isSubmitted;
    private boolean isDirty;
    private boolean isSaved;
    private boolean isLoaded;
    private FormController.EDIT_MODE editMode;
    private boolean isPrinting;
    private FormController.FormAction actionMode;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout footerLayout;
    private boolean isTabbed;
    private View headerView;
    private String action;
    private String formName;
    private Button actionButton;
    private Boolean locationRequired;
    private Button nextButton;
    private Location location;
    private Button positiveButton;
    private String address;
    private ArrayList<Dialog> dialogs;
    private FormController.FormAction actionMode2;
    private InternetReceiver internetReceiver;
    private Long actionSpecId2;
    boolean isDraftSaved;
    private SettingsStore preferences;
    private EmployeeDao employeeDao;
    private FormSpecDao formSpecDao;
    private ConcurrentHashMap<String, Object> valueCache;
    private FieldSpecLookupDao fieldSpecLookupDao;
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecMap;
    private LocationRecord attachmentStore;
    private FormDao formDao;
    private FieldsDao fieldsDao;
    private ConcurrentHashMap<Long, FieldSpec> fieldCache;
    private FormSubmissionStatusDao submissionStatusDao;
    private WorkActionSpecDao actionSpecRepo;
    private ConcurrentHashMap<Long, SectionFieldSpec> sectionFieldSpecMap;
    private FormRepository formRepository;
    private OfflineListUpdateDao fieldManagerDao;
    private AlertDialog alertDialog;
    private ReferenceFormInstanceSubmissionDao referenceSubmissionDao;
    private ActivitySpecDao activitySpecDao;
    private StockFilterDao stockFilterDao;
    private WorkStatusHistoryDao workStatusHistoryDao;
    private OfflineListUpdateConfigDto listUpdateConfig;
    private CustomEntityActivityDao customEntityActivityDao;
    private int pageIndex;
    private PromotionDiscountStore promotionDiscountStore;
    /**
     * Holds the last parsed single-field chart value. It is deliberately not reset between configs
     * in collectChartValues.
     */
    private Double chartValue;
    private SettingsStore settings;
    private String formTitle;
    /**
     * Replaced with a fresh map for each table chart config; each map is then appended to
     * tableChartValueList.
     */
    HashMap<String, Double> tableChartValues;
    private PromotionDiscountStore discountStore;
    private String printTemplate;
    private WorkFormAutoFillSpecStore autoFillSpecStore;
    private String selectedDeviceAddress;
    private SectionFieldDao sectionFieldDao;
    private boolean locationFetched;
    Menu optionsMenu;
    private FormAutoFillSectionDao autoFillSectionDao;
    private ReportConfigDao stepStore;
    /**
     * Read by populateFormFields for the date field unique id that autoPopulatedDate fills.
     */
    private ReportConfig currentFormUid;
    /**
     * Maps a field label to recognised text; it pre-fills type 1 and type 2 items whose label is
     * an exact key.
     */
    Map<String, String> ocrResponse;
    private ChartFieldConfigDao chartFieldConfigDao;
    private EntityDao entityDao;
    private MonthPlan monthPlan;
    private EntityFieldDao entityFieldDao;
    private long locationTime;
    private EntityFilterFunctionFieldsMappingDao filterMappingDao;
    WorkSyncListener workSyncListener;
    private Double totalAmount;
    private EntityRecord checkInEntity;
    HashMap<String, Double> tableTotals;
    private FormSubmissionDependencyDao dependencyDao;
    private boolean isFromRoutePlan;
    private FormSubmissionInstanceConfigDao instanceConfigDao;
    private LinearLayout sectionLayout;
    private LocalizeFormFieldDao entityStore;
    private ProgressDialog pdfProgressDialog;
    private FormController.FieldOptions fieldOptions;
    private long startTime;
    private String pdfFileName;
    private long formId;
    private long endTime;
    private String formUuid;
    private long lastSyncTime;
    /**
     * The handle that FormItem's static helpers use to find, save and list items and their child
     * rows.
     */
    private SQLiteDatabase database;
    private FormHelper formHelper;
    boolean locationUpdated;
    private Long localFormId;
    private boolean isViewOnly;
    boolean locationRequested;
    private Long parentFormId;
    private boolean isReviewMode;
    private DownloadProgressReceiver downloadReceiver = new DownloadProgressReceiver();
    private boolean isFormLoaded = false;
    private boolean discardPending = false;
    private boolean isPrintRequested = false;
    private boolean isBackPressed = false;
    private boolean isTabChanged = false;
    private boolean isValidated = false;
    /**
     * Stays null unless the sign-out form is being filled; otherwise it holds the rows used to
     * auto-fill its fields.
     */
    private ArrayList<AutoFillSignOutFromSignInForm> sectionItems = null;
    private boolean isLoadingSections = false;
    public boolean isLoading = false;
    List<HashMap> tableChartValueList = new ArrayList<>();
    List<Double> chartValues = new ArrayList<>();
    private boolean hasPrinted = false;
    HashMap<Long, ProgressBar> downloadProgressBars = new HashMap<>();
    private boolean isSubmitting = false;
    private boolean isSyncing = false;
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    HashMap<Long, Double> numericFieldValues = new HashMap<>();
    List<Answer> answers = null;
    List<Answer> previousAnswers = null;
    HashMap<String, Long> fieldIdsByUniqueId = new HashMap<>();
    HashMap<String, FieldSpec> fieldSpecsByUniqueId = new HashMap<>();
    HashMap<String, EntityFieldSpec> entityFieldSpecs = new HashMap<>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();
    HashMap<String, String> fieldValues = new HashMap<>();
    HashMap<String, String> fieldLabels = new HashMap<>();
    HashMap<String, String> defaultValues = new HashMap<>();
    HashMap<String, String> computedValues = new HashMap<>();
    HashMap<String, String> formulaValues = new HashMap<>();
    HashMap<String, String> previousValues = new HashMap<>();
    HashMap<String, Long> entityIdsByUniqueId = new HashMap<>();
    HashMap<String, Boolean> fieldEditability = new HashMap<>();
    private HashMap<Integer, HashMap<String, String>> tableRowValues;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> nestedTableRowValues;
    private boolean isTableEdited;
    private HashMap<Integer, Long> tabPageIds;
    private HashMap<Integer, Long> tabSectionIds;
    private HashMap<Integer, Long> tabFieldIds;
    List<HashMap> previousValueMaps;
    List<Double> previousChartValues;
    /**
     * Maps a field spec id to the value of its static media file. populateFormFields replaces it
     * on every call.
     */
    HashMap<Long, Long> fieldIdMapping;
    BroadcastReceiver pdfDownloadReceiver;

    /**
     * Sets up the table and tab maps, then builds the PDF receiver. That receiver reads formId,
     * localFormId and pdfFileName when a broadcast arrives, not when the activity is constructed.
     */
    public AdvancedFormActivity() {
        new HashMap<>();
        tableRowValues = new HashMap<>();
        nestedTableRowValues = new HashMap<>();
        isTableEdited = false;
        new HashMap<>();
        new HashMap<>();
        tabPageIds = new HashMap<>();
        tabSectionIds = new HashMap<>();
        tabFieldIds = new HashMap<>();
        previousValueMaps = new ArrayList<>();
        previousChartValues = new ArrayList<>();
        fieldIdMapping = new HashMap<>();
        // Shows where the downloaded PDF was stored and offers to open it.
        pdfDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressDialog dialog = AdvancedFormActivity.this.pdfProgressDialog;
                List list = null;
                // The progress dialog is cancelled and nulled, so a second broadcast skips this
                // block instead of touching a dismissed dialog.
                if (dialog != null && AdvancedFormActivity.this.pdfProgressDialog.isShowing()) {
                    AdvancedFormActivity.this.pdfProgressDialog.cancel();
                    AdvancedFormActivity.this.pdfProgressDialog = null;
                }
                // The spec title is the default. When the spec names title fields, the title
                // becomes the display values of those fields joined by commas. For example, two
                // fields showing "North" and "42" give "North,42". An empty field list gives an
                // empty title.
                String title = AdvancedFormActivity.this.formSpecDao.getFormTitle(AdvancedFormActivity.this.formId);
                String titleFieldUniqueIds = AdvancedFormActivity.this.formSpecDao
                        .getTitleFieldUniqueIds(AdvancedFormActivity.this.formId);
                if (titleFieldUniqueIds != null) {
                    List<FormField> titleFields = AdvancedFormActivity.this.fieldsDao
                            .getFields(AdvancedFormActivity.this.localFormId, titleFieldUniqueIds);
                    if (titleFields != null) {
                        list = new ArrayList<>();
                        for (FormField field : titleFields) {
                            list.add(AdvancedFormActivity.this.fieldsDao.getDisplayValue(field,
                                    AdvancedFormActivity.this.context));
                        }
                    }
                    if (list != null) {
                        title = TextUtils.join(",", list);
                    }
                }
                // The path is only shown in the toast and opened; nothing checks that the file
                // exists.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                        + AdvancedFormActivity.this.pdfFileName;
                File file = new File(path);
                Toast.makeText(AdvancedFormActivity.this, "pdf downloaded at:" + file.getPath(), Toast.LENGTH_LONG).show();
                AdvancedFormActivity activity = AdvancedFormActivity.this;
                activity.getContext();
                AlertDialog openDialog = new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("Do you want to open PDF?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent viewIntent = new Intent();
                        viewIntent.setAction("android.intent.action.VIEW");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(AdvancedFormActivity.this, "in.dorsanex.siemens.fileprovider", file);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        viewIntent.setDataAndType(uri, "application/pdf");
                        // The activity finishes only when a viewer starts. With no PDF app
                        // installed, the exception is swallowed and the form screen stays open.
                        try {
                            AdvancedFormActivity.this.startActivity(viewIntent);
                            AdvancedFormActivity.this.finish();
                        } catch (ActivityNotFoundException e) {}
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Declining also finishes the activity, so either answer ends the form screen.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        AdvancedFormActivity.this.finish();
                    }
                }).create();
                // Touches outside no longer dismiss the dialog, so it closes through one of its
                // buttons or the back key.
                openDialog.setCanceledOnTouchOutside(false);
                openDialog.show();
            }
        };
    }

    // Collects the numeric values of the chart fields configured for this form.
    private void collectChartValues() {
        // With no configs nothing is added. Both lists are only appended to here and are never
        // cleared, so the caller owns their reset.
        List<ChartFieldConfig> configs = ChartFieldConfigDao.getInstance(getApplicationContext()).getByFormUuid(formUuid);
        if (configs != null && configs.size() != 0) {
            for (ChartFieldConfig config : configs) {
                // Table configs collect one value per row of the table field instead of a single
                // value, and skip the single-value path through continue.
                if (config.isTableField()) {
                    Long tableFieldSpecId = fieldSpecLookupDao.getFieldSpecId(config.getTableFieldUniqueId());
                    SQLiteDatabase database = this.database;
                    // The table field's unique id must resolve to a spec id, because unboxing a
                    // null here throws a NullPointerException.
                    long longValue = tableFieldSpecId;
                    int rowIndex = 0;
                    List<FormItem> rows = FormItem.getChildItems(database, longValue, false);
                    tableChartValues = new HashMap<>();
                    for (FormItem row : rows) {
                        // Each cell is found by its field unique id and its row's id, and stored
                        // under the row's position as a string key. For rows holding "5", no value
                        // and "7.5", the map is {"0":5.0, "2":7.5}. The index still advances past
                        // the empty row, so keys keep matching row positions.
                        FormItem valueItem = FormItem.findItem(this.database, config.getFieldUniqueId(), row.getRowId());
                        if (valueItem != null && valueItem.getValue() != null) {
                            // Text that is not numeric throws a NumberFormatException, which
                            // leaves the method and stops collection.
                            tableChartValues.put("" + rowIndex, Double.parseDouble(valueItem.getValue()));
                        }
                        rowIndex++;
                    }
                    tableChartValueList.add(tableChartValues);
                    continue;
                }
                // A null row id looks the field up outside any table. If it has no value, the
                // previous chartValue is added again. For example, config A holding "3" followed
                // by an empty config B gives [3.0, 3.0].
                FormItem valueItem = FormItem.findItem(this.database, config.getFieldUniqueId(), null);
                if (valueItem != null && valueItem.getValue() != null) {
                    chartValue = Double.parseDouble(valueItem.getValue());
                }
                this.chartValues.add(chartValue);
            }
        }
    }

    /**
     * Returns true only when every gate passes. The form must not be in edit mode, must have a
     * local form id and must not be a draft. A spec template must exist, and the workflow spec
     * must be found. The employee must not both rank above zero and use a multi-instance spec, and
     * the action must not be OPEN_WORKFLOW_FORM. The cheap in-memory checks run before the
     * database lookups.
     */
    private boolean isSignInRequired() {
        if (isInEditMode()) {
            return false;
        }
        Long localFormId = this.localFormId;
        if (localFormId == null) {
            return false;
        }
        Form form = formDao.getForm(localFormId);
        if (form != null && form.isDraft()) {
            return false;
        }
        if (!hasSpecTemplate()) {
            return false;
        }

        Long epmRank = EmployeeDao.getInstance(getApplicationContext()).getRank(preferences.getEmployeeId());
        FormSpec2 formSpec = WorkFlowSpecDao.getInstance(getApplicationContext()).getByUuid(formUuid);
        if (formSpec == null) {
            return false;
        }
        // For example, an employee with rank 2 on a multi-instance spec gets false here. With rank
        // 0 the same spec falls through to the action check.
        if (AppUtils.isGreaterThan(epmRank, 0L) && formSpec.isMultiInstance()) {
            return false;
        }
        return actionMode != FormController.FormAction.OPEN_WORKFLOW_FORM;
    }

    /**
     * Builds, fills and saves one FormItem per field spec, in the order of the spec list. Later
     * value sources overwrite earlier ones; for example, an OCR value set early can be replaced by
     * a local form value further down. Each item is saved before handleItemAction runs for it.
     */
    private void populateFormFields() {
        FieldSpecExtraStore extraStore = FieldSpecExtraStore.getInstance(getApplicationContext());
        FormFileRepository formFileRepository = FormFileRepository.getInstance(getApplicationContext());
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        AutoFillSignOutFormDao formUniqueIdFetch = AutoFillSignOutFormDao.getInstance(getApplicationContext());
        HomeScreenIconDao homeScreenIconDao = HomeScreenIconDao.getInstance(getApplicationContext());
        String signInFormSpecUniqueId = settingsStore.getStringOr("signInFormSpecUniqueId", "");
        String signOutFormSpecUniqueId = settingsStore.getStringOr("signOutFormSpecUniqueId", "");
        formSpecDao.getLatestUniqueId(signInFormSpecUniqueId);
        // The latest unique id of the sign-out spec. It keys the auto-fill rows loaded below and
        // gates the auto-fill step inside the loop.
        String signOutLatestUniqueId = formSpecDao.lookupUniqueId(signOutFormSpecUniqueId);
        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());

        List<FieldSpec> fieldSpecList = fieldSpecDao.getFormFields(formId, false, false);

        // Auto-fill rows load only when filling a sign-out form whose uuid matches the configured
        // sign-out spec, compared without regard to case and limited to the current app id.
        if (actionMode == FormController.FormAction.FILL_SIGN_OUT_FORM && formUuid.equalsIgnoreCase(signOutFormSpecUniqueId)) {
            sectionItems = formUniqueIdFetch.getByFormUniqueIdAndAppId(signOutLatestUniqueId, homeScreenIconDao.getAppId());
        }

        // A report config is fetched only when a static auto-populated date was set.
        if (!TextUtils.isEmpty(AdvancedFormActivity.autoPopulatedDate)) {
            currentFormUid = stepStore.getConfig();
        }
        // Built from every field spec id of this form; only ids present as keys count as static
        // fields below.
        fieldIdMapping = extraStore.getStaticMediaIds(fieldSpecDao.getIdListForForm(formId), formId);

        boolean fillSignInAutoTrigger = false;
        for (FieldSpec fieldSpec : fieldSpecList) {

            FormItem formItem = new FormItem();

            // currentFormUid is dereferenced for every field, so it must already be non-null,
            // either from the config loaded above or set earlier.
            if (currentFormUid.getDateFieldUniqueId() != null) {
                if (fieldSpec.getUniqueId().equalsIgnoreCase(currentFormUid.getDateFieldUniqueId())) {
                    formItem.setRemoteValue(autoPopulatedDate);
                }
            }

            // A field with a positive group spec id becomes an item of type 4, tied to its group's
            // view. Every other field becomes type 1.
            if (fieldSpec.getFormFieldGroupSpecId() != null && fieldSpec.getFormFieldGroupSpecId() > 0) {
                formItem.setItemType(4);
                formItem.setGroupSpecId(fieldSpec.getFormFieldGroupSpecId());
                formItem.setFormItemViewId(FormItem.findGroupViewId(database, formItem.getGroupSpecId()));
            } else {
                formItem.setItemType(1);
            }

            // Mark the field ID of the static files using fieldIdMapping
            if (fieldIdMapping.containsKey(fieldSpec.getFieldSpecId())) {
                Boolean isStatic = Boolean.TRUE;
                formItem.setStaticField(isStatic);

                // A MediaValue that carries the mapped value is saved for each static field.
                // fillSignInAutoTrigger then makes isEditable run after the loop.
                MediaValue formFile = new MediaValue();
                formFile.setId(123L);
                formFile.setFieldSpecId(fieldSpec.getFieldSpecId());
                formFile.setValue(fieldIdMapping.get(fieldSpec.getFieldSpecId()));
                formFile.setUniqueId(fieldSpec.getUniqueId());
                formFile.setStatic(isStatic);
                formFileRepository.saveFormFile(formFile);
                fillSignInAutoTrigger = true;

            }

            formItem.setFieldSpecId(fieldSpec.getFieldSpecId());
            formItem.setFieldSpecUniqueId(fieldSpec.getUniqueId());
            formItem.setSelector(fieldSpec.getSelector());
            formItem.setType(fieldSpec.getFieldType());
            showItemMenu(formItem);
            formItem.setMandatoryThroughSpec(fieldSpec.isRequired());
            formItem.loadDependencyCriteria(this, formId);
            formItem.setDisplayOrder(fieldSpec.getDisplayOrder());
            // Type 23 is always computed, whatever the spec's computed flag says.
            if (formItem.getType() == 23) {
                formItem.setComputed(Boolean.TRUE);
            } else {
                formItem.setComputed(fieldSpec.isComputed());
            }

            formItem.setDefaultField(fieldSpec.isDefaultField());
            formItem.setFunctionField(fieldSpec.isFunctionField());
            formItem.setFunctionName(fieldSpec.getFunctionName());
            formItem.setFormula(fieldSpec.getFormula());

            // In edit mode, fields for which hasFieldType28 is true are hidden; otherwise the
            // spec's visibility applies.
            if (isInEditMode() && fieldSpec.hasFieldType28()) {
                formItem.setVisibleThroughSpec(false);
            } else {
                formItem.setVisibleThroughSpec(fieldSpec.isVisible());
            }
            formItem.setEditableThroughSpec(fieldSpec.isEditable());

            formItem.setPageId(fieldSpec.getPageId());
            formItem.setRemoteField(fieldSpec.isRemoteField());
            removeItem(formItem);
            formItem.setReadOnly(fieldSpec.isReadOnly());

            // The custom label takes priority over the plain label name, which is used when the
            // custom label is empty. Without a configuration the item keeps its default label.
            LocalizeFormFieldsConfiguration localizeFormFieldsConfiguration = entityStore.getFieldConfiguration(formUuid, fieldSpec.getUniqueId(), homeScreenIconDao.getAppId());
            if (localizeFormFieldsConfiguration != null) {
                String fieldLabel = localizeFormFieldsConfiguration.getCustomLabelName();
                if (TextUtils.isEmpty(fieldLabel)) {
                    fieldLabel = localizeFormFieldsConfiguration.getLabelName();
                }

                formItem.setCustomFieldLabelName(fieldLabel);
            }

            // OCR values match on the spec's field label as an exact map key and apply only to
            // types 1 and 2. Steps further down can still replace them.
            if (ocrResponse != null && !ocrResponse.isEmpty()) {
                if (formItem.getType() == 1
                        || formItem.getType() == 2) {

                    if (ocrResponse.containsKey(fieldSpec.getFieldLabel())) {
                        formItem.setRemoteValue(ocrResponse.get(fieldSpec.getFieldLabel()));
                    }
                }

            }


            if (isInEditMode()) {
                if (formDataStore != null) {
                    formItem.applyTaggedValue(this, formDataStore, fieldSpec.getFieldType());
                }
            }

            // default value for radio button / checkbox fields that have no value in the local form
            if (isInEditMode() && (formItem.getType() == 4 || formItem.getType() == 5)) {
                // Empty defaults and the "-1" marker are skipped. For an existing local form, the
                // default applies only when no stored field has this unique id, so a saved answer
                // is never replaced.
                if (!TextUtils.isEmpty(fieldSpec.getRadioButtonDefaultValue()) && !TextUtils.equals("-1", fieldSpec.getRadioButtonDefaultValue())) {
                    if (localFormId == null) {
                        formItem.setRemoteValue(fieldSpec.getRadioButtonDefaultValue());
                    } else {
                        FormField formRadiobuttonField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                        if (formRadiobuttonField == null) {
                            formItem.setRemoteValue(fieldSpec.getRadioButtonDefaultValue());
                        }
                    }
                }
            }

            // On an activity form opened for a customer with a local form, a type 7 field that
            // can't pick a different customer is locked, unless tagged data was supplied.
            if (!(localFormId == null) && !(customerId == null) && actionMode == FormController.FormAction.FILL_ACTIVITY_FORM && isInEditMode()) {
                if (fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && formDataStore == null) {
                    formItem.setEditableThroughSpec(false);
                }
            }
            // Values come from one source in priority order: the local form first, then the
            // customer context, then a draft. For example, with no local form, customerId 15,
            // FILL_CUSTOMER_FORM and edit mode, a type 7 field gets local value "15" and is locked
            // when there is no tagged data.
            if (localFormId != null) {
                FormField localFormField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                formItem.applyCriteriaValue(this, localFormField);
                // Forms opened from a route plan also lock the customer field to the stored
                // customer.
                if (fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && isFromRoutePlan) {
                    formItem.setEditableThroughSpec(false);
                }
            } else if (isInEditMode() && fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && customerId != null && (actionMode == FormController.FormAction.FILL_CUSTOMER_FORM || actionMode == FormController.FormAction.FILL_ACTIVITY_FORM || actionMode == FormController.FormAction.OPEN_CUSTOMER_HISTORY_FORM)) {
                formItem.setLocalValue(String.valueOf(customerId));
                if (formDataStore == null) {
                    formItem.setEditableThroughSpec(false);
                }
            } else if (isInEditMode()) {

                // A draft is consulted only when no local form exists and the customer branch did
                // not apply.
                if (draftFormId != null) {
                    FormField localTableFormField = fieldsDao.getFieldByUniqueId(draftFormId, fieldSpec.getUniqueId());
                    formItem.applyCriteriaValue(this, localTableFormField);
                }
            }
            // Source form rules take precedence. Sign-out auto-fill runs only when there is no
            // source form and spec, the sign-out id is non-empty and rows were loaded.
            if (isInEditMode() && sourceFormId != null && sourceFormSpecId != null) {

                formItem.applyFieldRules(this, discardPending);

            } else if (isInEditMode() && !TextUtils.isEmpty(signOutLatestUniqueId)) {
                if (sectionItems != null && sectionItems.size() > 0) {
                    String autoFillUniqueId = fieldSpec.getUniqueId();
                    formItem.applyDefaultValues(this, sectionItems, autoFillUniqueId, attachmentStore);
                }
            }

            if (isInEditMode() && fieldSpec.getFieldType() == 32) {
                if (localCustomEntityId != null) {
                    formItem.setLocalValue(String.valueOf(localCustomEntityId));
                    if (formDataStore == null) {
                        formItem.setEditableThroughSpec(false);
                    }
                }
            }

            // A GUID text field reuses the stored value for an existing local form. Otherwise it
            // gets a fresh random UUID each time the fields are built, so rebuilding a new form
            // changes it. It is always non-editable.
            if (fieldSpec.getFieldType() == 1 && fieldSpec.isGuidField()) {
                if (localFormId != null) {
                    FormField localFormField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                    formItem.applyCriteriaValue(this, localFormField);
                } else
                    formItem.setRemoteValue(UUID.randomUUID().toString());
                formItem.setEditableThroughSpec(false);
            }
            linkEntity(fieldSpec, formItem, this);
            formItem.updateBackgroundColorState(this, formId);
            formItem.setLabelFontSpecId(fieldSpec.getFieldLabelFontId());
            formItem.setFieldFontSpecId(fieldSpec.getFieldValueFontId());
            formItem.setPickEmpsFromGroups(fieldSpec.getPickEmployeesFromGroupIds());
            formItem.saveItem(database);
            handleItemAction(formItem);
        }
        // Runs once after the loop, and only in edit mode, with network available and at least one
        // static field found.
        if (isInEditMode() && AppUtils.isNetworkAvailable(context) && fillSignInAutoTrigger) {
            isEditable();
        }
    }

    // Writes the section of every form item whose fields are referenced as <uniqueId> in the template.
    private void writeMatchingItemSections(String title, String template, ByteArrayOutputStream stream, boolean flag) throws IOException {
        for (FormItem item : FormItem.getAllItems(database)) {
            List<String> fieldUniqueIds = FormItem.getFieldUniqueIds(database, item.getItemId());
            String lastExpression = "";
            for (String expression : AppUtils.findBracedExpressions(template)) {
                lastExpression = expression.substring(1, expression.length() - 1);
            }
            // The break writes an item at most once, even when several of its fields appear as
            // <uniqueId>. For example, an item with fields b and c in the template above is
            // written once, on b. With no braced expression, lastExpression stays empty and only
            // the template check decides.
            for (String uniqueId : fieldUniqueIds) {
                if (!lastExpression.contains("<" + uniqueId + ">") && !template.contains("<" + uniqueId + ">")) {
                    continue;
                }
                writeItemSection(title, template, stream, item.getItemId(), flag);
                break;
            }
        }
    }
}
