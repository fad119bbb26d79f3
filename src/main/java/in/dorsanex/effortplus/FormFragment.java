package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.common.CommonUtils;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.dao.SpecialWorkingDayRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldValueDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.UniqueConfigurationDao;
import in.dorsanex.effortplus.dao.UserDefinedCustomerFieldsDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.os.Build;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.siemens.R;
import java.math.BigDecimal;
import java.text.NumberFormat;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.RadioButton;
import androidx.core.app.ActivityCompat;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.a4.ExpressionEvaluator;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import static in.dorsanex.effortplus.EffortApplication.ValidationResult.Invalid;
import static in.dorsanex.effortplus.EffortApplication.ValidationResult.ValidWithData;
import static in.dorsanex.effortplus.EffortApplication.ValidationResult.ValidWithoutData;
import android.app.Activity;
import android.provider.MediaStore;
import android.util.Log;
import androidx.core.content.FileProvider;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.WorkSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import android.content.DialogInterface;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.FormField;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.OpenableColumns;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import android.widget.ArrayAdapter;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Work;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.ImageButton;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import java.util.Set;
import android.widget.LinearLayout.LayoutParams;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import java.util.LinkedHashMap;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import android.text.Editable;
import android.text.TextWatcher;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.content.ActivityNotFoundException;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import java.io.Serializable;
import in.dorsanex.effortplus.model.LocationRecord;
import java.util.Iterator;

// Form screen: writes stored values into the field views, reads them back and collects
// the values used for formula evaluation.
/**
 * Form screen that loads, recalculates, validates and saves a form's field values, and shows why a
 * saved form cannot sync yet.
 */
/**
 * This class is used to create or edit a form instance.
 */
/**
 * Fragment that renders form field values as read-only views. It also acts as the focus, date,
 * time and permission callback for its own views.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener,
        TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is handled only while editing and only when it names a local
			// attachment id; other broadcasts are ignored.
			if (intent.getAction().equalsIgnoreCase("download") && FormFragment.this.editMode && intent.hasExtra("localId")) {
				Long localId = intent.getLongExtra("localId", 0L);
				Object pending = FormFragment.this.attachmentsByLocalId.get(localId);
				// Only downloads this fragment is waiting for are applied; an id not in the
				// pending map is dropped.
				if (pending == null) {
					return;
				}
				MediaValue attachment = (MediaValue) pending;
				// The stored record holds the path and URL written by the download, and they are
				// copied onto the attachment object the form already holds.
				MediaValue downloaded = FormFragment.this.formFileRepository.getById(localId);
				attachment.setLocalPath(downloaded.getLocalPath());
				attachment.setRemoteUrl(downloaded.getRemoteUrl());
				FormFragment.this.rebuildForm(true, false, RefreshReason.FromNormal);
			}
		}
    }
    Context context;
    private SettingsStore settings;
    AlertDialog activeDialog;
    private ListFilteringCriteriaDao listFilteringCriteriaDao;
    LinearLayout.LayoutParams fieldLayoutParams;
    in.dorsanex.effortplus.dao.CustomerRepository customerStore;
    LinearLayout.LayoutParams childLayoutParams;
    in.dorsanex.effortplus.dao.EmployeeDao employeeStore;
    private boolean customerSummaryActive;
    private FormRepository formRepository;
    private CustomerTypeWiseConfigsDao customerTypeWiseConfigsDao;
    private EntityDao entityDao;
    private TerritoryDao territoryDao;
    private SectionFieldStore sectionFieldStore;
    private Button actionButton;
    private SectionFieldDao sectionFieldDao;
    private FormFilteringDao formFilteringDao;
    private DownloadReceiver downloadReceiver;
    private CustomerTypeDao customerTypeDao;
    private Long parentId;
    private EntityFieldValueDao entityChoiceDao;
    private View focusedView;
    in.dorsanex.effortplus.dao.CustomEntityDao customEntityDao;
    private SpecialWorkingDayRepository datesDao;
    private boolean refreshPending;
    private ActivitySpecDao activitySpecDao;
    private TextView pendingWorkSync;
    private ColorDependencyDao colorDependencyDao;
    private boolean canEdit;
    CustomEntitySpecStore entityTypeStore;
    private String contactPhone;
    private FieldValidationCriteriaDao fieldValidationCriteriaDao;
    private in.dorsanex.effortplus.dao.FieldSpecDao fieldSpecDao;
    private ArrayList<String> choiceList;
    private CommonUtils commonUtils;
    private FormFieldGroupStore formFieldGroupStore;
    private TaggedTimePickerDialog commonSettings;
    private boolean hasFlag;
    boolean filterEnabled;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat timeFormat;
    Context appContext;
    FormField2 focusedItem;
    private Long formId;
    private boolean fromWork;
    private FormField2 lastItem;
    private Long pendingId;
    private Long selectedId;
    private View rootView;
    private EmployeeGroupDao groupsDao;
    private View contentView;
    private String formName;
    private boolean fromCustomer;
    private boolean contactPickerEnabled;
    private in.dorsanex.effortplus.dao.FormFileRepository formFileRepository;
	private boolean autoFillToday = false;
    private SectionFileStore sectionFileStore;
    private UniqueConfigurationDao uniqueConfigurationDao;
    private NoteStore noteStore;
    private RefreshThread downloadThread;
    private List<FieldSpec> entries;
	private long formSpecId; // form spec id
	/****** Path of the picture, video, audio or signature being captured ******/
	private String capturedFilePath;
    private long formInstanceId;
    private TextView headerText;
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private long currentFormId;
    EmployeeTerritoryMappingDao employeeTerritoryMappingDao;
    private long formSpecId2;
    private VisibilityCriteriaStore visibilityCriteriaStore;
    private FavouriteMappingDao formFavoritesDao;
    // Flags or status changing fields
    private boolean editMode;
    private FormSubmissionStatusDao formSubmissionStatusDao;
    private FormSpecDao formSpecDao;
    private boolean captureLocation;
    boolean hasFocusRule;
    private NamedLocationStore retailLocationDao;
    private boolean enabled;
    boolean hasChildren;
    private boolean pendingWorkExists;
    private boolean formReady;
    private long parentRowId;
    Handler handler;
    private long lastUpdateTime;
    private LocationsDao locationsDao;
	    private  WorksDao worksStore;
    private WorkSubTaskAutoFillStore workStore;
    private UserDefinedCustomerFieldsDao userDefinedFieldsStore;
    ArrayList<in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration> jobRecords;
    private WorkSharingMappingDao workSharingMappingDao;
    private FieldValueSpecDao fieldValueSpecDao;
    private String lastQuery;
    ArrayList<in.dorsanex.effortplus.model.FieldSpec2> fieldValues;
    HashMap<String, StringListHolder> cachedFilteringResults;
    private SectionFieldValueStore sectionFieldValueStore;
    private ArrayList<FormField2> originalFields;
    private in.dorsanex.effortplus.dao.FieldsDao fieldsDao;
    // Field lists
    private ArrayList<FormField2> fieldList;
    private boolean customerSummaryEnabled = false;
    /**
     * Action codes 1 to 4 are kept as distinct values so the play, delete, capture and pick
     * handlers can be told apart.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    /**
     * -1 means no item is selected.
     */
    private int selectedIndex = -1;
    /**
     * Index 0 is the prompt and index 1 is "Yes". noSelectionIndex is 0, which is the prompt entry
     * in this array.
     */
    private String[] radioOptions = new String[] { "Pick Yes or No", "Yes", "No" };
	private HashMap<String, Object> formValues = new HashMap<String, Object>();
    int dropdownCount = 0;
    int spinnerCount = 0;
    int selectionCount = 0;
    private HashMap<Long, in.dorsanex.effortplus.model.MediaValue> attachmentsByLocalId = new HashMap<>();
    private int noSelectionIndex = 0;
    private String placeholderText = "";
    private Long currentWorkId = 0L;
    private long localCustomerId;
    private HashMap<String, FormField2> fieldsByKey = new HashMap<>();
    private ArrayList<FormField2> upperItems = new ArrayList<>();
    private ArrayList<FormField2> lowerItems = new ArrayList<>();
    private ArrayList<FormField2> hiddenItems = new ArrayList<>();
    private Long customerTypeId = 0L;
    private Long pendingWorkId = 0L;
    boolean validationTriggered = false;
    private boolean validationEnabled = true;
    private Long dateFieldValue;
    private in.dorsanex.effortplus.dao.CustomerTypeDao customerTypeStore;
    private TerritoryDao territoryRepo;
    private in.dorsanex.effortplus.dao.FieldValueSpecDao optionStore;
    private in.dorsanex.effortplus.dao.EntityDao entityRepo;
    private in.dorsanex.effortplus.dao.CustomEntityDao customEntityRepo;
    private EntityFieldDao employeeFilterStore;
    private ListFilteringCriteriaDao listFilteringStore;
    private LocationsDao locationStore;
    private long lastFieldId;
    private in.dorsanex.effortplus.dao.FormRepository formRepo;
    private in.dorsanex.effortplus.dao.FormSpecDao formSpecRepo;
    private TextView pendingWorkField;
    /**
     * When true, type 15 fields that have a skeleton spec id show placeholderText in place of
     * their value, as long as placeholderText is not empty.
     */
    private boolean hasStoredChoices;
    private in.dorsanex.effortplus.dao.FieldsDao formFieldsDao;
    private in.dorsanex.effortplus.dao.FieldSpecDao fieldSpecStore;
    private SectionFieldStore sectionFieldRepo;
    private Long uniqueConfigSpecId;
    private UniqueConfigurationDao uniqueConfigStore;
    private SectionFieldDao fieldStore;
    private SectionFileStore mediaStore;
    private FormSubmissionInstanceConfigDao submissionInstanceConfigDao;
    private FormSubmissionDependencyDao submissionDependencyDao;
    private FormSubmissionStatusDao submissionStatusDao;
    private in.dorsanex.effortplus.dao.CustomEntityFilterDao customEntityFilterDao;
    private CustomEntityDao entityStore;
    private UserDefinedCustomerFieldsDao customerFieldsStore;
    private in.dorsanex.common.TaggedDatePickerDialog datePicker;
    boolean visibilityRulesEnabled;
    boolean formulaEnabled;
    private boolean capturePending;
    private WorkSubTaskAutoFillStore subTaskAutoFillStore;
    private TaggedTimePickerDialog timePicker;
    private in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao customerTypeConfigsDao;
    private EntityFieldDao entityFieldDao;
    private FormFieldGroupStore fieldGroupStore;
    private ColorDependencyDao colorDependencyStore;
    private FontSpecDao fontSpecDao;
    private ListFilteringCriteriaDao filteringCriteriaDao;
    private FormFilteringDao formFilteringStore;
    private VisibilityCriteriaStore visibilityStore;
    private ActivitySpecDao activitySpecRepo;
    private FieldValidationCriteriaDao validationCriteriaStore;
    private FollowUpFieldMappingStore followUpFieldMappingStore;
    private boolean fromCustomEntity;
    private Long parentLocalId = 0L;
    private long sourceLocalFormIdForCopy;
    private long sourceFormSpecIdForCopy;
    EmployeeTerritoryMappingDao employeeTerritoryStore;
	boolean hasCalendarEvents;
    private TerritoryDao territoryStore;
	private boolean autoFillEmployee;
    private ArrayList<String> selectedValues;
	FormField2 currentField;
	private FormField2 pendingField;
    private Long endFilterId;
	private View formView;
	private boolean hasChkInChkOut;
	private RefreshThread refreshThread;
	private List<FieldSpec> fieldSpecs;
	private ArrayList<FormField2> savedFields;
	private Long linkedFormId;
    private ArrayList<FormField2> sortedItems = new ArrayList<>();
    private WorkSubTaskAutoFillStore jobStore;
    private Long pickReference;
    private ArrayList<FormField2> pendingItems = new ArrayList<>();
    private FormSpecDao formSpecStore;
    private EntityFieldDao entityFieldStore;
    private FormSubmissionStatusDao submissionStatusStore;
    private ActivitySpecDao activitySpecStore;
    private FormSubmissionDependencyDao submissionDependencyStore;
    private EmployeeGroupDao employeeGroupStore;
    private boolean checkInSummaryMode;
    private String saveExtra;
    private TaggedDatePickerDialog datePickerHelper;
    FormField2 activeField;
    private WorkStatusStore workStatusStore;
    private boolean uniqueKeyCheckEnabled;
    private long localFormId;
    private long sourceId;
    private WorksDao worksDao;
  private static final int FIELD_VISIBLE = 1;
  private static final int PICK_ENTITY_ACTIVITY = 0x5;
  private static final int PICK_EMPLOYEE_ACTIVITY = 0xb;
  private static final int PICK_AUDIO_ACTIVITY = 0x15;
	private CustomEntityFilterDao customerProvider;
    private VisibilityCriteriaStore visibilityCriteriaStoreByType;

    /**
     * Returns true when no work or only this one uses the unique key, and shows a toast whenever
     * it returns false. selectedId selects the configuration that is searched.
     */
    private boolean isUniqueKeyAvailable(String uniqueKey) {
        ArrayList<Long> workIds = worksStore.getWorkIdsByConfiguration(selectedId, uniqueKey);

        // this is to check if more than one work exist with same unique key
        if (workIds.size() > 1) {
            Toast.makeText(FormFragment.this.appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
            return false;
        }

        // A single match that is not the current work (parentId) is a conflict. A match on the
        // current work still needs the spec to allow modifying it.
        if (workIds.size() == 1) {
            // the only match must be the current work, and modifying it needs permission
            if (workIds.get(0).equals(parentId)) {
                WorkSpecRepository workSpecCustomerManager = WorkSpecRepository.getInstance(appContext);
                if (!workSpecCustomerManager.canModifyWhenSameUniqueKeyExists(selectedId)) {
                    Toast.makeText(FormFragment.this.appContext, "You don't have permission to modify this work",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                Toast.makeText(FormFragment.this.appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    // Turns a read-only field value into a link to the record it refers to.
    public static void setupClickableField(final Context context, FormField2 query, TextView adapter, TextView view) {
        // Focusing a link field triggers its click, so keyboard or D-pad navigation opens the
        // target without a second press.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });

        int type = query.getType();
        switch (type) {
            case 9:
                view.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;
            case 8:
                view.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;
            case 10:
                view.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            case 7:
                if (!TextUtils.isEmpty(query.getLocalValue())) {
                    final long customerId = Long.parseLong(query.getLocalValue());
                    SettingsStore settings = SettingsStore.getInstance(context.getApplicationContext());
                    CustomerRepository customerManager = CustomerRepository.getInstance(context.getApplicationContext());
                    // A customer link is only made when the customer can be viewed. Otherwise the
                    // text stays black and has no click listener, so nothing opens.
                    boolean customerExists= AppUtils.isCustomerViewable(settings, customerManager, customerId);

                    if (customerExists) {
                        // -16776978 is the ARGB int used for every link-style value in this
                        // method, paired with an underline. Values that cannot be opened fall back
                        // to black instead.
                        view.setTextColor(-16776978);
                        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        final View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer", "From form fragment",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);

                            }
                        };
                        view.setOnClickListener(clickListener);
                        adapter.setOnClickListener(clickListener);
                    }
                    else {
                        view.setTextColor(Color.BLACK);
                    }
                }
                break;
            case 17:
                // As with the customer case below, this type takes the entity id from the view's
                // tag rather than from the field's local value, so a missing tag throws.
                if (!TextUtils.isEmpty(view.getTag().toString())) {
                    final long uploadId = Long.parseLong(view.getTag().toString());
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", uploadId);
                            context.startActivity(intent);

                        }
                    });
                }
                break;
            case 14:
                if (!TextUtils.isEmpty(query.getLocalValue())) {
                    final long entityId = Long.parseLong(query.getLocalValue());
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);
                        }
                    };

                    view.setOnClickListener(clickListener);
                    adapter.setOnClickListener(clickListener);
                }
                break;
            case 25:
                if (!TextUtils.isEmpty(query.getLocalValue())) {
                    final long formId = Long.parseLong(query.getLocalValue());
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewform", "From form fragment",
                                    getClass().getSimpleName());
                            FormRepository formRepository = FormRepository.getInstance(context);
                            SettingsStore settingsStore = SettingsStore
                                    .getInstance(context);
                            long formSpecId = formRepository.getFormSpecIdByFormId(formId);
                            Intent intent;
                            // The setting decides which screen opens the linked form. The older
                            // screen also needs the form spec id, which is looked up on each
                            // click.
                            if (settingsStore.isModernFormEngine()) {
                                intent = AdvancedFormActivity.createIntent(context, formId, FormController.ViewMode.VIEW);
                            } else {
                                intent = new Intent(context, FormActivity.class);
                                intent.putExtra("_id", formId);
                                intent.putExtra("form_spec_id", formSpecId);
                            }

                            context.startActivity(intent);

                        }
                    };

                    view.setOnClickListener(clickListener);
                    adapter.setOnClickListener(clickListener);
                }
                break;
            case 30:
                // The tag must be non-null: toString() is called on it directly, so a view without
                // a tag throws here. Only the tag holds the customer id for this type; the field's
                // local value is not read.
                if (!TextUtils.isEmpty(view.getTag().toString())) {
                    final long customerId = Long.parseLong(view.getTag().toString());
                    SettingsStore settings = SettingsStore.getInstance(context.getApplicationContext());
                    CustomerRepository customerManager = CustomerRepository.getInstance(context.getApplicationContext());
                    boolean customerExists= AppUtils.isCustomerViewable(settings, customerManager, customerId);

                    if (customerExists) {
                        view.setTextColor(-16776978);
                        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        final View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer", "From form",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);

                            }
                        };
                        view.setOnClickListener(clickListener);
                        // This case alone tolerates a null label view. Every other case calls
                        // adapter.setOnClickListener unguarded, so they require a non-null
                        // adapter.
                        if (adapter != null)
                            adapter.setOnClickListener(clickListener);
                    } else {
                        view.setTextColor(Color.BLACK);
                    }
                }
                break;
            case 18:
                if (!TextUtils.isEmpty(query.getRemoteValue())) {
                    // The remote value is expected as "lat,lon", for example "12.97,77.59". A
                    // value without a comma, or with a non-numeric part, throws here before any
                    // listener is set.
                    String[] coordinates = TextUtils.split(query.getRemoteValue(), ",");
                    final Double lat = Double.parseDouble(coordinates[0]);
                    final Double lon = Double.parseDouble(coordinates[1]);
                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, MapActivity.class);
                            // lat and lon are boxed and were parsed just above, so they are never
                            // null at this point. The map always opens with the coordinates.
                            if (lat != null && lon != null) {
                                intent.putExtra("latitude", lat);
                                intent.putExtra("longitude", lon);
                            }
                            context.startActivity(intent);
                        }
                    };
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    view.setOnClickListener(clickListener);
                    adapter.setOnClickListener(clickListener);
                }
                break;
            case 15:
                if (!TextUtils.isEmpty(query.getLocalValue())) {
                    final long employeeId = Long.parseLong(query.getLocalValue());
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewEmployee", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EmployeeActivity.class);
                            intent.putExtra("_id", employeeId);
                            context.startActivity(intent);
                        }
                    };

                    view.setOnClickListener(clickListener);
                    adapter.setOnClickListener(clickListener);
                }
                break;
            case 32:
                if (!TextUtils.isEmpty(query.getLocalValue())) {
                    final long uploadId = Long.parseLong(query.getLocalValue());
                    // The id of the custom entity's spec is read from getCustomEntityTypeExtra(), which must
                    // hold a numeric string here or parsing throws.
                    final long customEntitySpecId = Long.parseLong(query.getCustomEntityTypeExtra());
                    view.setTextColor(-16776978);
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewCustomEntity", "From work",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, CustomEntityActivity.class);
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId", uploadId);
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.CustomEntitySpecId", customEntitySpecId);
                            context.startActivity(intent);

                        }
                    };
                    view.setOnClickListener(clickListener);
                    adapter.setOnClickListener(clickListener);
                }
                break;
            default:
                break;
        }
    }

    private void showMessageDialog(String message) {
        try {
            // Any earlier dialog is dismissed first so only one dialog is held in activeDialog at
            // a time.
            dismissDialog();

            activeDialog = new AlertDialog.Builder(context).create();
            // The message dialog cannot be dismissed by back or by an outside touch. It closes
            // only through code such as dismissDialog.
            activeDialog.setCancelable(false);
            activeDialog.setCanceledOnTouchOutside(false);
            activeDialog.setMessage(message);

            // show() can throw once the fragment's context is gone. The catch drops that failure
            // silently, so the message may never appear.
            activeDialog.show();
        } catch (Exception e) {
        }
    }

    // Whether a media file path is still referenced by a field or awaits upload.
    private boolean isValueInUse(String filePath) {
        // Only field types 12, 22, 27, 13 and 33 carry files. A path is kept while any such field
        // points at it.
        for (FormField2 item : this.fieldList) {
            if (item.getType() != null && (item.getType() == 12 || item.getType() == 22 ||
                    item.getType() == 27 || item.getType() == 13 || item.getType() == 33) && item.getFile() != null) {
                if(TextUtils.equals(filePath,item.getFile().getFilePath())) {
                    return true;
                }
            }
        }

        // A file that is not on screen is still in use if it is queued for upload in either store,
        // so it must not be deleted yet.
        if (this.noteStore.hasUnuploadedMedia(filePath) || this.formFileRepository.isMediaPathPending(filePath)) {
            return true;
        }

        return false;
    }

    private void pickAudio(int requestCode) {
        // This prepares the app for the external pick before the chooser is launched. The result
        // is delivered to onActivityResult with requestCode.
        AppUtils.prepareExternalPick(this.context.getApplicationContext());
        Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.setType("audio/*");
        String sourceDescription = "Pick audio from";
        Intent choiceIntent = Intent.createChooser(mediaChooser, sourceDescription);
        this.startActivityForResult(choiceIntent, requestCode);
    }

    private void applyValueToView(Object value, FormField2 field) {
        int type = field.getType();
        String newValue = "";
        // Type 26 and type 11 store amount-formatted text; a non-numeric value throws
        // NumberFormatException from Double.valueOf.
        if (type == 26) {
            String existingValue = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
            field.setRemoteValue(TextUtils.isEmpty(existingValue) ? "" : existingValue);
        } else if (field.getType().intValue() != 2 && field.getType().intValue() != 16) {
            if (field.getType().intValue() != 14 && field.getType().intValue() != 7
                    && field.getType().intValue() != 32 && field.getType().intValue() != 15
                    && field.getType().intValue() != 17 && field.getType().intValue() != 30) {
                if (field.getType().intValue() != 3 && field.getType().intValue() != 11
                        && field.getType().intValue() != 19) {
                    field.setRemoteValue(value == null ? "" : value.toString());
                } else if (!"now".equalsIgnoreCase(field.getFormula()) && !"today".equalsIgnoreCase(field.getFormula())) {
                    // fields whose formula is "now" or "today" keep their current value
                    if (field.getType().intValue() == 11) {
                        String existingValue = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                        field.setRemoteValue(TextUtils.isEmpty(existingValue) ? "" : existingValue);
                    } else {
                        field.setRemoteValue(value == null ? "" : value.toString());
                    }
                }
            } else {
                // Lookup-style types keep the value as the local value (a row id); the button
                // branch below turns that id into a display name.
                field.setLocalValue(value == null ? "" : value.toString());
            }
        } else {
            String existingValue;
            if (field.getType().intValue() == 2) {
                if (value != null) {
                    // Type 2 is shown as a whole number when no decimal limit is set, e.g. "12.7"
                    // becomes "12" because the cast truncates toward zero.
                    long longValue = (long) Double.parseDouble(value.toString());
                    if (value != null) {
                        if (field.getDecimalValueLimit().intValue() > 0) {
                            existingValue = AppUtils.formatFieldValue(field, field.getDecimalValueLimit().intValue(), value.toString());
                        } else {
                            existingValue = "" + longValue;
                        }
                    } else {
                        existingValue = "";
                    }
                } else {
                    existingValue = "";
                }
            } else if (value != null) {

                if (field.getDecimalValueLimit().intValue() > 0) {
                    existingValue = AppUtils.formatFieldValue(field, field.getDecimalValueLimit().intValue(), value.toString());

                } else {
                    existingValue = value.toString();
                }
            } else {
                existingValue = "";
            }
            field.setRemoteValue(existingValue);
        }

        View view = field.getView();
        if (view instanceof EditText) {
            EditText editText = (EditText) field.getView();
            if (editText != null) {
                String currentValue = editText.getText().toString();
                if (field.getType().intValue() != 26 && field.getType().intValue() != 11) {
                    if (field.getType().intValue() != 2 && field.getType().intValue() != 16) {
                        // Text is only replaced when it differs, so an unchanged value does not
                        // reset the cursor or re-fire text watchers.
                        if (value != null && !value.toString().equals(currentValue)) {
                            editText.setText(value.toString());
                        } else if (value == null) {
                            editText.setText(null);
                        }
                    } else {
                        if (field.getType().intValue() == 2) {
                            if (value != null) {
                                long longValue = (long) Double.parseDouble(value.toString());
                                if (value != null) {
                                    if (field.getDecimalValueLimit().intValue() > 0) {
                                        newValue = AppUtils.formatFieldValue(field, field.getDecimalValueLimit().intValue(), value.toString());
                                    } else {
                                        newValue = "" + longValue;
                                    }
                                }
                            }
                        } else if (field.getType().intValue() == 16) {
                            int decimalLimit = field.getDecimalValueLimit();
                            if (value != null) {
                                newValue = AppUtils.formatFieldValue(field, decimalLimit, value.toString());
                            }
                        } else if (value != null) {
                            newValue = value.toString();
                        }
                        // newValue starts as "" and stays "" when value is null, so a null value
                        // writes empty text here rather than reaching the null branch.
                        if (newValue != null && !newValue.equals(currentValue)) {
                            editText.setText(newValue);
                        } else if (newValue == null) {
                            editText.setText(null);
                        }
                    }
                } else {
                    // Amount types show the same formatted text stored as the remote value above,
                    // so the EditText and remote value agree.
                    String formattedValue = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                    if (formattedValue != null && !formattedValue.equals(currentValue)) {
                        editText.setText(formattedValue);
                    } else if (formattedValue == null) {
                        editText.setText(null);
                    }
                }

                editText.bringToFront();
            } else {
                // A field whose view is not an EditText-like view at this point has its shown
                // value cleared.
                field.setValue(null);
            }
        } else if (view instanceof Button) {
            String label;
            if (field.getType().intValue() == 15) {
                // Only the employee type shows a pick prompt when empty; other lookup buttons keep
                // their previous text when the value is empty.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    long employeeId = Long.parseLong(field.getLocalValue());
                    label = employeeStore.getFullNameByRowId(employeeId);
                    ((Button) view).setText(label);
                } else {
                    ((Button) view).setText(getPickPrompt());
                }
            } else if (field.getType().intValue() == 14) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    long entityId = Long.parseLong(field.getLocalValue());
                    String entityName = entityRepo.getEntityName(entityId);
                    ((Button) view).setText(entityName);
                }
            } else if (field.getType().intValue() == 7) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    long customerId = Long.parseLong(field.getLocalValue());
                    String customerName = customerStore.getCustomerName(customerId);
                    ((Button) view).setText(customerName);
                }
            } else if (field.getType().intValue() == 32) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    long customEntityId = Long.parseLong(field.getLocalValue());
                    String title = customEntityRepo.getTitle(customEntityId);
                    ((Button) view).setText(title);
                }
            } else if (field.getType().intValue() == 24) {
                // Customer type and territory buttons read the remote value, whereas the other
                // lookups read the local value.
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    int customerTypeId = Integer.parseInt(field.getRemoteValue());
                    String customerTypeName = customerTypeStore.getNameById(customerTypeId);
                    ((Button) view).setText(customerTypeName);
                }
            } else if (field.getType().intValue() == 31) {
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    long territoryId = Long.parseLong(field.getRemoteValue());
                    String territoryName = territoryRepo.getName(territoryId);
                    ((Button) view).setText(territoryName);
                }
            } else if ((field.getType().intValue() == 3 || field.getType().intValue() == 11)
                    && !TextUtils.isEmpty(field.getRemoteValue())) {
                ((Button) view).setText(field.getRemoteValue());
            }
        } else if (view instanceof LinearLayout) {
            String existingValue;
            if (field.getType().intValue() == 19) {
                existingValue = getDisplayValue(field);
                updateDateTimeButtons(field, field.getFieldVisibility(), existingValue);
            } else if (field.getType().intValue() == 17) {
                existingValue = getDisplayValue(field);
                renderMultiSelectField(field, field.getFieldVisibility(), existingValue, 1, selectedIndex);
            } else if (field.getType().intValue() == 30) {
                existingValue = getDisplayValue(field);
                rebuildTagList(field, field.getFieldVisibility(), existingValue, 1, selectedIndex);
            } else if (field.getType().intValue() == 18) {
                String address = field.getRemoteValue();
                updateLocationField(field, field.getFieldVisibility(), address, true);
            }

        } else if (view instanceof Spinner) {
            String existingValue;
            if (field.getType().intValue() == 24) {
                existingValue = getDisplayValue(field);
                setupCustomerTypeSpinner(field, field.getFieldVisibility(), existingValue, 1, true);
            } else if (field.getType().intValue() == 31) {
                existingValue = getDisplayValue(field);
                bindTerritorySpinner(field, field.getFieldVisibility(), existingValue, 1, true);
            } else if (field.getType().intValue() == 20) {

                existingValue = getDisplayValue(field);
                setupSpinnerField(field, field.getFieldVisibility(), existingValue, 1, true);

            } else if (field.getType().intValue() == 4) {

                existingValue = getDisplayValue(field);
                setupInputWidget(field, field.getFieldVisibility(), existingValue, true);
            }

        }
    }

    private void openDocumentPicker(int requestCode) {
        AppUtils.prepareMediaDirectory(context.getApplicationContext());
        String[] supportedTypes = {"application/msword", "application/vnd.openxmlformats-officedocument" +
                ".wordprocessingml.document", "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml" +
                        ".presentation", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument" +
                ".spreadsheetml.sheet",
                "text/plain", ".ppa", ".pps", "application/pdf",
                "application/zip", "application/vnd.oasis.opendocument" +
                ".spreadsheet", "application/vnd.oasis.opendocument" +
                ".presentation"};

        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat on, the picker takes a wildcard type plus an explicit list in
        // EXTRA_MIME_TYPES instead of one joined type string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickIntent.setType("*/*");
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, supportedTypes);
        } else {
            // older versions take the types as one "|"-separated string
            StringBuilder typeArgument = new StringBuilder();
            // Only the first 13 entries of supportedTypes are joined, so adding a type to the
            // array does not reach this branch unless the bound is raised; with 13 entries it
            // covers the whole array.
            for (int i = 0; i < 13; i++) {
                typeArgument.append(supportedTypes[i]).append("|");
            }
            // Drops the trailing "|" left by the loop, e.g. "a|b|" becomes "a|b".
            String typeStr = typeArgument.substring(0, typeArgument.length() - 1);
            pickIntent.setType(typeStr);
        }

        this.startActivityForResult(Intent.createChooser(pickIntent, "Pick document from"), requestCode);
    }

    final void readValueFromView(FormField2 field) {
        View view = field.getView();
        if (view instanceof EditText) {
            try {
                EditText editText = (EditText) view;
                field.setRemoteValue(AppUtils.getText(editText));
                Double value = null;
                String formattedValue;
                int decimalValueLimit;
                if (field.getType().intValue() == 16 || field.getType().intValue() == 2) {
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                        if (field.getRemoteValue() != null && !TextUtils.isEmpty(field.getRemoteValue())) {
                            if (TextUtils.isEmpty(AppUtils.getText(editText))) {
                                field.setRemoteValue(field.getRemoteValue());
                            } else {
                                // Grouping commas and currency symbols are stripped before
                                // formatting, so text this method wrote earlier parses again; a
                                // minus sign is kept.
                                field.setRemoteValue(AppUtils.getText(editText).replaceAll("[^0-9.-]", ""));
                            }
                            decimalValueLimit = field.getDecimalValueLimit().intValue();
                            formattedValue = AppUtils.formatFieldValue(field, decimalValueLimit, field.getRemoteValue());
                            FieldSpecExtraStore specExtraStore = new FieldSpecExtraStore(this.appContext);
                            boolean showSeparator = specExtraStore.isCommaSeparatorEnabled(field.getFieldSpecId());
                            // Grouped display with a currency prefix applies only to type 16; type
                            // 2 always falls through to the plain formatted value.
                            showSeparator = showSeparator & (field.getType().intValue() == 16);
                            if (showSeparator) {
                                // grouped display: prefix, grouped number and zero padding to the decimal limit
                                String before = specExtraStore.getCurrencySymbol(field.getFieldSpecId());
                                String after = "";
                                field.setRemoteValue(formattedValue);
                                try {
                                    value = Double.parseDouble(field.getRemoteValue());
                                } catch (NumberFormatException ignored) {
                                }

                                // A value that cannot be parsed after formatting leaves the remote
                                // value set to the formatted text and leaves the EditText as
                                // typed.
                                if (value == null) {
                                    return;
                                }

                                // Counts the digits after the decimal point in the plain decimal
                                // text, e.g. 12.5 gives "12.5", so var is 1; this count decides
                                // how much zero padding follows.
                                String doubleValue = BigDecimal.valueOf(Math.abs(value)).toPlainString();
                                int number = doubleValue.indexOf('.');
                                int var = doubleValue.length() - number - 1;
                                // NumberFormat.getInstance() uses the device locale, so the
                                // grouping and decimal characters in the shown text follow that
                                // locale while the padding checks look for "."; the stored remote
                                // value stays ungrouped.
                                NumberFormat formatter = NumberFormat.getInstance();
                                String valueText = formatter.format(value);
                                if (valueText.contains(".")) {
                                    // Pads only when the decimal limit exceeds the digits present,
                                    // e.g. a limit of 2 and value 12.5 adds one zero, giving
                                    // "12.50" after the symbol prefix.
                                    if (field.getDecimalValueLimit() - var > 0) {
                                        String zeroPadded = specExtraStore.zeroPad(decimalValueLimit - var);
                                        after = zeroPadded;
                                    }
                                } else {
                                    after = (decimalValueLimit > 0 ? "." : "") + specExtraStore.zeroPad(decimalValueLimit);
                                }


                                editText.setText(before + valueText + after);
                            } else {
                                field.setRemoteValue(formattedValue);
                                editText.setText(formattedValue);
                            }
                        } else {
                            field.setRemoteValue(null);
                        }
                    }
                }
            } catch (NumberFormatException ignored) {

            }
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // String.valueOf turns a missing selection into the text "null", which then fails the
            // name lookups below and clears the value.
            String value = String.valueOf((spinner).getSelectedItem());
            Long id;
            if (field.getType().intValue() == 4) {
                if ("Yes".equals(value)) {
                    field.setRemoteValue("true");
                } else if ("No".equals(value)) {
                    field.setRemoteValue("false");
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType().intValue() == 24) {
                Integer typeId = customerTypeStore.getIdByName(value);
                if (typeId != null) {
                    field.setRemoteValue("" + typeId);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType().intValue() == 31) {
                id = territoryRepo.findIdByName(value);
                if (id != null) {
                    field.setRemoteValue("" + id);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType().intValue() == 5) {
                id = optionStore.findValueId(field.getFieldSpecId(), value);
                if (id != null) {
                    field.setRemoteValue("" + id);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType().intValue() == 20) {
                // The country prompt entry is not a value, so choosing it clears the field.
                if (!"Pick a country".equalsIgnoreCase(value)) {
                    field.setRemoteValue(value);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType().intValue() == 6) {
            if (view instanceof Button) {
                String buttonValue = ((Button) view).getText().toString();
                String options = null;
                if (!TextUtils.isEmpty(buttonValue)) {
                    // The button shows selected option names joined by commas; each name is mapped
                    // back to its id, and names with no matching id are dropped, so the result can
                    // be an empty string rather than null.
                    String[] tokens = buttonValue.split(",");
                    ArrayList<String> selectedIds = new ArrayList<>();

                    for (int i = 0; i < tokens.length; i++) {
                        tokens[i] = tokens[i].trim();
                        Long id = optionStore.findValueId(field.getFieldSpecId(), tokens[i]);
                        if (id != null) {
                            selectedIds.add("" + id);
                        }
                    }

                    options = TextUtils.join(",", selectedIds);
                }
                if (options != null) {
                    field.setRemoteValue(options);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType().intValue() == 30) {
            if (view instanceof Button) {
                String buttonValue = ((Button) view).getText().toString();
                String options = null;
                if (!TextUtils.isEmpty(buttonValue)) {
                    String[] tokens = buttonValue.split(",");
                    ArrayList<String> selectedIds = new ArrayList<>();

                    for (int i = 0; i < tokens.length; i++) {
                        tokens[i] = tokens[i].trim();
                        Long id = optionStore.findValueId(field.getFieldSpecId(), tokens[i]);
                        if (id != null) {
                            selectedIds.add("" + id);
                        }
                    }

                    options = TextUtils.join(",", selectedIds);
                }
                if (options != null) {
                    field.setRemoteValue(options);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType().intValue() == 18) {
            if (field.getView() != null) {
                try {
                    EditText editText = field.getView().findViewById(R.id.pick_location_edittext);
                    if (editText != null) {
                        field.setRemoteValue(AppUtils.getText(editText));
                    }
                } catch (Exception ignored) {

                }
            }

        } else if (view instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) view;
            Long id;
            if (field.getType().intValue() == 4) {
                // Boolean radio buttons are expected to carry ids 1 for true and 2 for false;
                // anything else, including no selection (-1), clears the value.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case 1:
                        field.setRemoteValue("true");
                        break;
                    case 2:
                        field.setRemoteValue("false");
                        break;
                    default:
                        field.setRemoteValue(null);
                }
            } else if (field.getType().intValue() == 5) {
                // The checked button id is used as a child index, so this relies on radio button
                // ids matching their position in the group.
                int radioButtonIndex = radioGroup.getCheckedRadioButtonId();
                // With nothing checked the previous remote value is kept unchanged rather than
                // cleared.
                if (radioButtonIndex != -1) {
                    String value = (String) radioGroup.getChildAt(radioButtonIndex).getTag();
                    // Section fields look up option ids in the section value store; other fields
                    // use the field spec option store.
                    if (field instanceof SectionViewField) {
                        id = sectionFieldValueStore.findIdByFieldSpecAndValue(field.getFieldSpecId(), value);
                    } else {
                        id = optionStore.findValueId(field.getFieldSpecId(), value);
                    }
                    if (id != null) {
                        field.setRemoteValue("" + id);
                    } else {
                        field.setRemoteValue(null);
                    }
                }
            }
        }

    }

    final void recalculateValues() {
        // Values are rebuilt from scratch on each pass, so fields that became hidden or empty drop
        // out before formulas run.
        formValues.clear();
        for (FormField2 field : this.fieldList) {
            // Section fields are skipped; their values are not part of this map.
            if (field instanceof SectionViewField) {
                continue;
            }
            if (field.getIsGroupFieldSpec().intValue() == 1) {
                // group field: collect the values of each member field
                for (FormField2 groupField : (List<FormField2>) (List) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId())) {
                    // Each member is read back from its view first, so the map uses what is on
                    // screen now.
                    readValueFromView(groupField);
                    // Fields marked as excluded from computation are read but never added to or
                    // removed from the map.
                    if (groupField.getUseInComputed() != null && !groupField.getUseInComputed()) {
                        continue;
                    }
                    boolean isComputed = groupField.getComputed() == null ? false : groupField.getComputed();
                    if (isVisibleType(groupField) && !isComputed) {
                        if (!TextUtils.isEmpty(groupField.getRemoteValue()) && groupField.isItVisibleByCriteria()) {
                            this.formValues.put(groupField.getSelector(), groupField.getRemoteValue());
                        } else {
                            this.formValues.remove(groupField.getSelector());
                        }
                    }
                    // Amount fields go in as parsed numbers, replacing the text put by the
                    // visible-type step above, so formulas can do arithmetic on them.
                    if (groupField.getType().intValue() == 11 && !isComputed && groupField.isItVisibleByCriteria()) {
                        if (!TextUtils.isEmpty(groupField.getRemoteValue()) && groupField.isItVisibleByCriteria()) {
                            double number = AppUtils.parseNumber(groupField.getRemoteValue());
                            this.formValues.put(groupField.getSelector(), number);
                            continue;
                        }
                        this.formValues.remove(groupField.getSelector());
                        continue;
                    }
                    if (groupField.getType().intValue() == 14 && !isComputed && groupField.isItVisibleByCriteria()) {
                        // Inside groups, entity values are added in the mode chosen by whether
                        // dateFieldValue is a positive id; top-level entity fields always use the
                        // false mode.
                        Long recordValue = dateFieldValue;
                        if (recordValue != null && recordValue > 0L) {
                            FormValueFiller.putChildFieldValues(-1, groupField, this.formValues, this.context, true);
                            continue;
                        }
                        FormValueFiller.putChildFieldValues(-1, groupField, this.formValues, this.context, false);
                        continue;
                    }
                    if (groupField.getType().intValue() == 17 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putTextValue(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    // Grouped tag fields are collected like multi-select fields, whereas top-level
                    // tag fields use putTagValues.
                    if (groupField.getType().intValue() == 30 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putTextValue(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 24 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putCaptionValue(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 31 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putCaptionOrRemove(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 7 && !isComputed && groupField.isItVisibleByCriteria()) {
                        System.currentTimeMillis();
                        FormValueFiller.putRecordValuesWithCaptions(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 32 && !isComputed && groupField.isItVisibleByCriteria()) {
                        System.currentTimeMillis();
                        FormValueFiller.putNumberedRecordValues(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 15 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putEntryValues(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 25 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putCalculatedValues(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    // Remaining types other than these listed ones go in as their raw text; the
                    // listed ones are never added by this fallback.
                    if (groupField.getType().intValue() != 13 && groupField.getType().intValue() != 12
                            && groupField.getType().intValue() != 22 && groupField.getType().intValue() != 27
                            && groupField.getType().intValue() != 5 && groupField.getType().intValue() != 6
                            && groupField.getType().intValue() != 25) {
                        if (!TextUtils.isEmpty(groupField.getRemoteValue()) && groupField.isItVisibleByCriteria()) {
                            this.formValues.put(groupField.getSelector(), groupField.getRemoteValue());
                            continue;
                        }
                        this.formValues.remove(groupField.getSelector());
                    }
                }
                // Group fields themselves are never read or added, only their members.
                continue;
            }
            readValueFromView(field);
            // fields referring to other fields are filled from them first
            if (field.getFormula() != null && field.getFormula().contains("E1009")
                    && ((field.getComputed() != null && field.getComputed())
                    || (field.getDefaultField() != null && field.getDefaultField() && this.validationEnabled))) {
                FormValueFiller.putDependentFieldValues(this.fieldList, field, -1, this.formValues, this.context);
            }
            if (field.getUseInComputed() != null && !field.getUseInComputed()) {
                continue;
            }
            boolean isComputed = field.getComputed() == null ? false : field.getComputed();
            if (isVisibleType(field) && !isComputed) {
                if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isItVisibleByCriteria()) {
                    this.formValues.put(field.getSelector(), field.getRemoteValue());
                } else {
                    this.formValues.remove(field.getSelector());
                }
            }
            if (field.getType().intValue() == 11 && !isComputed && field.isItVisibleByCriteria()) {
                if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isItVisibleByCriteria()) {
                    double fieldValue = AppUtils.parseNumber(field.getRemoteValue());
                    this.formValues.put(field.getSelector(), fieldValue);
                    continue;
                }
                this.formValues.remove(field.getSelector());
                continue;
            }
            if (field.getType().intValue() == 14 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putChildFieldValues(-1, field, this.formValues, this.context, false);
                continue;
            }
            if (field.getType().intValue() == 17 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putTextValue(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 30 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putPlainTextValue(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 24 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putCaptionValue(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 31 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putCaptionOrRemove(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 7 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putRecordValuesWithCaptions(field, -1, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 32 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putNumberedRecordValues(field, -1, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 15 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putEntryValues(field, -1, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() != 13 && field.getType().intValue() != 12
                    && field.getType().intValue() != 22 && field.getType().intValue() != 27
                    && field.getType().intValue() != 5 && field.getType().intValue() != 6
                    && field.getType().intValue() != 25) {
                if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isItVisibleByCriteria()) {
                    this.formValues.put(field.getSelector(), field.getRemoteValue());
                    continue;
                }
                this.formValues.remove(field.getSelector());
            }
        }
        // Formulas run only after every field has been collected, so each formula sees the full
        // current map.
        applyFormulas();
    }

    private void addRadioGroup(Context context, FormField2 formField, LinearLayout linearLayout, String[] values) {
        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout radioGroupLayout = new LinearLayout(context);
        radioGroupLayout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < values.length; i++) {
            RadioButton radioButton = new RadioButton(context);
            // Button ids equal their index, so the checked id can be used directly as an index
            // into values.
            radioButton.setId(i);
            radioButton.setText(values[i]);
            radioButton.setTag(values[i]);
            radioGroup.addView(radioButton, fieldLayoutParams);
        }
        radioGroupLayout.addView(radioGroup);
        containerLayout.addView(radioGroupLayout, fieldLayoutParams);
        linearLayout.addView(containerLayout, createWeightedLayoutParams());
        formField.setView(radioGroup);

        bindRadioGroupListener(radioGroup, formField);

    }

    private void pickImage(int requestCode) {
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("image/*");
        AppUtils.ensureMediaDirectories(context.getApplicationContext());
        // The target path is reserved before the chooser opens, and its folder is created, so the
        // result can be written there.
        capturedFilePath = AppUtils.getNewImagePath(context);
        File capturedFile = new File(capturedFilePath);
        File dirFile = new File(capturedFile.getParent());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        startActivityForResult(Intent.createChooser(imageIntent, "Pick image from"), requestCode);
    }

    private void pickContact() {
        String[] permissions = EffortProvider.CONTACT_PERMISSIONS;
        if(!AppUtils.hasPermissions(permissions, appContext)) {
            // Without contact permission, only the request (code 9) is made and no picker is
            // opened on this call.
            requestPermissions(permissions, 9);
            return;
        }
        Intent contactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // Request code 20 identifies the contact pick result.
        startActivityForResult(contactIntent, 20);
    }

    private void pickSignatureImage(int requestCode) {
        AppUtils.ensureMediaDirectories(context.getApplicationContext());
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        capturedFilePath = AppUtils.getNewSignatureImagePath(context);
        imageIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(imageIntent, "Pick signature image from"), requestCode);
    }

    private void pickVideo(int requestCode) {
        AppUtils.ensureMediaDirectories(context.getApplicationContext());
        Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        videoIntent.setType("video/*");
        startActivityForResult(Intent.createChooser(videoIntent, "Pick video from"), requestCode);
    }

    /**
     * Exceptions from dismiss are swallowed. activeDialog is cleared only when dismiss returns
     * normally.
     */
    private void dismissDialog() {
        try {
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        } catch (Exception e) {

        }
    }

    private void applyFormulas() {
        // One evaluator, built over formValues, is shared by every field in this pass.
        AbstractParseTreeVisitor<Object> evaluator = new ExpressionEvaluator(formValues, 0);
        for (FormField2 formField : fieldList) {
            if (formField instanceof SectionViewField) {
                continue;
            }
            Integer numOfRowsFormField = formField.getIsGroupFieldSpec();
            // Row type 1 marks a table field. Only its current row is computed on this pass.
            if (numOfRowsFormField == 1) {
                Long rowIndex = formField.getFormFieldGroupSpecId();
                List<FormField2> tableRows = (List<FormField2>) (List) formField.getGroupFieldsMap().get(rowIndex);
                for (FormField2 tableField : tableRows) {
                    boolean system = tableField.getDefaultField() == null ? false : tableField.getDefaultField();
                    // Table cells are computed without checking validationEnabled, unlike
                    // top-level fields below.
                    if(!(isVisibleType(tableField) && (system || (tableField.getComputed() && fillPlaceholders(tableField))))) {
                        continue;
                    }
                    String expressionString = tableField.getFormula();

                    StringReader reader = new StringReader(expressionString);

                    ANTLRInputStream input = null;
                    try {
                        input = new ANTLRInputStream(reader);
                    } catch (IOException e) {
                        continue;
                    }
                    ExprLexer lexer = new ExprLexer(input);
                    CommonTokenStream tokens = new CommonTokenStream(lexer);
                    ExprParser parser = new ExprParser(tokens);
                    ExprParser.ExpressionContext tree = parser.expression();

                    Object value = null;
                    try {
                        // Any evaluation error leaves value null, which clears the field's value
                        // and text below.
                        value = evaluator.visit(tree);
                    } catch (Exception e) {
                    }
                    applyValueToView(value,tableField);
                }

            } else {
                boolean system = formField.getDefaultField() == null ? false : formField.getDefaultField();
                // The parent default is applied before the visibility check, so it also reaches
                // fields that are not computed here.
                applyDefaultFromParent(formField, formValues);
                if(!(isVisibleType(formField) && (system || (formField.getComputed() && validationEnabled && fillPlaceholders(formField))))) {
                    continue;
                }
                String expressionString = formField.getFormula();
                StringReader reader = new StringReader(expressionString);

                // E1009 expressions are evaluated on a key built from the field's unique id
                if(formField.getFormula()!=null && formField.getFormula().contains("E1009")) {

                    if(FormValueFiller.parseExpressionNames(formField.getFormula()).size() > 1) {
                        // An E1009 expression that names more than one field is evaluated on the
                        // key "<uniqueId>_X". Otherwise the key is the unique id plus the part
                        // after the first underscore, so "E1009_5" on a field with id "abc"
                        // becomes "abc_5".
                        reader = new StringReader(formField.getFieldSpecUniqueId()+"_X");
                    }
                    else {
                        reader = new StringReader(formField.getFieldSpecUniqueId()+"_"+formField.getFormula().split("_")[1]);
                    }
                }

                ANTLRInputStream input = null;
                try {
                    input = new ANTLRInputStream(reader);
                } catch (IOException e) {
                    Toast.makeText(context, "Could not compute "+formField.getLabel(), Toast.LENGTH_LONG).show();
                    continue;
                }
                ExprLexer lexer = new ExprLexer(input);
                CommonTokenStream tokens = new CommonTokenStream(lexer);
                ExprParser parser = new ExprParser(tokens);
                ExprParser.ExpressionContext tree = parser.expression();

                Object value = null;
                try {
                    value = evaluator.visit(tree);
                } catch (Exception e) {
                }

                if (formField.getType() == 26) {
                    // Double.valueOf throws if the result is not numeric. Type 26 assumes the
                    // expression yields a number or null.
                    String formattedIndianAmount = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                    if (TextUtils.isEmpty(formattedIndianAmount)) {
                        formattedIndianAmount = "";
                    }
                    formField.setValue(formattedIndianAmount);
                } else if (formField.getType() == 2 || formField.getType() == 16) {
                    String formattedAmount;
                    if (formField.getType() == 2) {
                        double prevValue1 = (value != null) ? Double.parseDouble(value.toString()) : 0d;
                        // The cast truncates toward zero, so 12.9 is shown as "12" and -3.7 as
                        // "-3" when no decimal limit is set.
                        long actualNumeric = (long) prevValue1;
                        formattedAmount = "";
                        if (value != null) {
                            if (formField.getDecimalValueLimit() > 0) {
                                formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalValueLimit(), value.toString());
                            } else {
                                // A type 2 field with no decimal limit stores the truncated whole
                                // number as text.
                                formattedAmount += actualNumeric;
                            }
                        }
                    }
                    else {
                        formattedAmount = "";
                        if (value != null) {
                            if (formField.getDecimalValueLimit() > 0) {
                                formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalValueLimit(), value.toString());
                            } else {
                                formattedAmount += value.toString();
                            }
                        }
                    }

                    formField.setValue(formattedAmount);
                } else if (formField.getType() == 14 || formField.getType() == 7 || formField.getType() == 32
                        || formField.getType() == 15 || formField.getType() == 17 || formField.getType() == 30) {
                    formField.setLocalValue(value == null ? "" : value.toString());
                } else if (formField.getType() == 3 || formField.getType() == 11 || formField.getType() == 19) {
                    // Date fields whose expression is "now" or "today" keep their current value
                    // here.
                    if (!"now".equalsIgnoreCase(formField.getFormula()) && !"today".equalsIgnoreCase(formField.getFormula())) {
                        if(formField.getType() == 11) {
                            String formattedIndianAmount = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                            if (TextUtils.isEmpty(formattedIndianAmount)) {
                                formattedIndianAmount = "";
                            }
                            formField.setValue(formattedIndianAmount);
                        }
                        else {
                            formField.setValue(value == null ? "" : value.toString());
                        }
                    }
                } else {
                    formField.setValue(value == null ? "" : value.toString());
                }

                // The view is refreshed from value or the field state just set, so the two stay in
                // step.
                View view = formField.getView();
                if (view instanceof EditText) {
                    EditText editText = ((EditText)formField.getView());
                    if (editText != null) {
                        String prevValue = editText.getText().toString();

                        if (formField.getType() == 26 || formField.getType() == 11) {
                            String formattedIndianAmount = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                            // setText is called only when the text differs, and a null format
                            // result clears the box.
                            if (formattedIndianAmount != null && !formattedIndianAmount.equals(prevValue)) {
                                editText.setText(formattedIndianAmount);
                            } else if (formattedIndianAmount == null) {
                                editText.setText(null);
                            }
                        } else if (formField.getType() == 2 || formField.getType() == 16) {

                            String formattedAmount = "";
                            if (formField.getType() == 2) {
                                double prevValue1 = (value != null) ? Double.parseDouble(value.toString()) : 0d;
                                long actualNumeric = (long) prevValue1;
                                formattedAmount = "";
                                if (value != null) {
                                    if (formField.getDecimalValueLimit() > 0) {
                                        formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalValueLimit(), value.toString());
                                    } else {
                                        formattedAmount += actualNumeric;
                                    }
                                }
                            } else if(formField.getType()==16) {
                                int limit = formField.getDecimalValueLimit();
                                if (value != null) {
                                    formattedAmount = AppUtils.applyDecimalLimit(formField, limit, value.toString());
                                    int decimalLimit = formField.getDecimalValueLimit();

                                    FieldSpecExtraStore store = new FieldSpecExtraStore(appContext);
                                    // Currency formatting applies only to type 16 fields that the
                                    // extra store marks as currency fields.
                                    if(store.isCommaSeparatorEnabled(formField.getFieldSpecId()) & formField.getType()==16) {
                                        String currencySymbol = store.getCurrencySymbol(formField.getFieldSpecId());

                                        Double numberValue = null;
                                        try {
                                            numberValue = Double.parseDouble(formattedAmount);
                                        } catch (NumberFormatException nfe) {

                                        }
                                        // This return leaves applyFormulas itself, so the fields
                                        // after this one are not computed in this pass.
                                        if (numberValue == null) return;
                                        String amountVal = BigDecimal.valueOf(Math.abs(numberValue)).toPlainString();
                                        // The fraction length is taken from the plain decimal text.
                                        // For 1234.5 the dot is at index 4, so the fraction length
                                        // is 1.
                                        int mantissaLength = amountVal.indexOf('.');

                                        int fractionLength = (amountVal.length() - mantissaLength - 1);

                                        // The default locale's NumberFormat may add grouping
                                        // separators, so 1234.5 can show as "1,234.5".
                                        NumberFormat formatter = NumberFormat.getInstance();
                                        String dp = formatter.format(numberValue);
                                        String roundOff = "";
                                        // With a decimal limit of 2 and a fraction length of 1,
                                        // diff is 1 and one padding unit from the store is
                                        // appended. No padding is added when the fraction is
                                        // already long enough.
                                        if (dp.contains(".")) {
                                            int diff = decimalLimit - fractionLength;
                                            if (diff > 0) {
                                                roundOff = store.zeroPad(diff);
                                            }
                                        } else {
                                            // A formatted number with no "." is treated as whole,
                                            // so "." and the full decimal limit's padding are
                                            // appended.
                                            roundOff = (decimalLimit > 0 ? "." : "") + store.zeroPad(decimalLimit);
                                        }
                                        formattedAmount = currencySymbol + dp + roundOff;
                                    }

                                }

                            }
                            else if (value != null) {
                                formattedAmount = value.toString();
                            }

                            // An unchanged formatted amount leaves the EditText as it is.
                            if (formattedAmount != null && !formattedAmount.equals(prevValue)) {
                                editText.setText(formattedAmount);
                            } else if (formattedAmount == null) {
                                editText.setText(null);
                            }

                        }
                        else {
                            if (value != null && !value.toString().equals(prevValue)) {
                                editText.setText(value.toString());
                            } else if (value == null) {
                                editText.setText(null);
                            }
                        }

                        editText.bringToFront();
                    } else {
                        // An EditText slot holding no view is cleared on the field.
                        formField.setView(null);
                    }
                } else if (view instanceof Button) {
                    if(formField.getType()==15) {
                        // An empty id shows the pick prompt for employee fields. Other button
                        // types keep their old text when their value is empty.
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            // Long.parseLong throws on a non-numeric id, so ids here are expected
                            // to be numeric.
                            String empName = employeeStore.getEmployeeName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(empName);
                        }
                        else {
                            ((Button) view).setText(getPickPrompt());
                        }

                    }
                    else if(formField.getType()==14) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String choiceValue = entityRepo.getName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(choiceValue);
                        }
                    }
                    else if(formField.getType()==7) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String customer = customerStore.getCustomerName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(customer);
                        }
                    }
                    else if(formField.getType()==32) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String customer = customEntityRepo.getName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(customer);
                        }
                    }
                    else if(formField.getType()==24) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            // Customer type and territory fields read their id from getValue, not
                            // from getIdValue.
                            String customerTypeName = customerTypeStore.getNameById(Integer.parseInt(formField.getValue()));
                            ((Button) view).setText(customerTypeName);
                        }
                    }
                    else if(formField.getType()==31) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            String entityFieldValue = territoryRepo.getName(Long.parseLong(formField.getValue()));
                            ((Button) view).setText(entityFieldValue);
                        }
                    }
                    else if(formField.getType()==3 || formField.getType()==11) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            ((Button) view).setText(formField.getValue());
                        }
                    }

                } else if (view instanceof LinearLayout) {
                    if(formField.getType()==19) {
                        String dateTime = getDisplayValue(formField);
                        updateDateTimeButtons(formField, formField.getFieldVisibility(), dateTime);
                    }
                    else if (formField.getType() == 17) {
                        String visibleValue = getDisplayValue(formField);
                        renderMultiSelectField(formField, formField.getFieldVisibility(), visibleValue, 1, selectedIndex);
                    } else if (formField.getType() == 30) {
                        String tagValue = getDisplayValue(formField);
                        rebuildTagList(formField, formField.getFieldVisibility(), tagValue, 1, selectedIndex);

                    } else if (formField.getType() == 18) {
                        updateLocationField(formField, formField.getFieldVisibility(), formField.getValue(), true);

                    }
                }
                else if (view instanceof Spinner) {
                    if (formField.getType() == 24) {

                        String displayValue = getDisplayValue(formField);
                        setupCustomerTypeSpinner(formField, formField.getFieldVisibility(), displayValue, 1, true);
                    } else if(formField.getType() == 31) {
                        String entityValue = getDisplayValue(formField);
                        bindTerritorySpinner(formField, formField.getFieldVisibility(), entityValue, 1, true);

                    } else if (formField.getType() == 20) {
                        String displayValue = getDisplayValue(formField);
                        setupSpinnerField(formField, formField.getFieldVisibility(), displayValue, 1, true);
                    } else if (formField.getType() == 4) {
                        String displayValue = getDisplayValue(formField);
                        setupInputWidget(formField, formField.getFieldVisibility(), displayValue, true);
                    }
                }
            }
        }
    }

    private boolean runValidations(FormField2 validatedField) {

        List<FieldValidationCriteria> validationCriterias = validatedField.getFieldValidationCriterias();
        int numOfCriterias = validationCriterias.size();

        boolean ageValidationSuccess = false;
        // With no criteria the method returns false, and the field's error message and type are
        // left untouched.
        if (numOfCriterias > 0) {
            Integer cond = validationCriterias.get(0).getType();
            // The fold is seeded from the first criterion's condition. An OR chain (0) starts at
            // false and an AND chain starts at true, so the seed never decides the result by
            // itself.
            ageValidationSuccess = (cond.intValue() == 0) ? false : true;

            // The error message and type always come from the first criterion, even when a later
            // criterion is the one that fails.
            if (TextUtils.isEmpty(validationCriterias.get(0).getErrorMessage())) {
                validatedField.setErrorMsg("Validation failed");
            } else {
                validatedField.setErrorMsg(validationCriterias.get(0).getErrorMessage());
            }
            validatedField.setErrorType(validationCriterias.get(0).getSeverity());
        } else {
            return false;
        }

        for (FieldValidationCriteria e : validationCriterias) {
            String testingWithStaticValue = null;
            if (e.getValue() != null) {
                testingWithStaticValue = e.getValue();
            } else {
                // A referenced field only supplies a value when it is of type 2 or 16. For any
                // other type, null is passed on as the value to test against.
                FormField2 testWithField = findFieldByKey(e.getSelector());
                if (testWithField != null) {
                    if (testWithField.getType() == 2 || testWithField.getType() == 16) {
                        testingWithStaticValue = testWithField.getValue();
                    }
                } else {
                    // A criterion whose referenced field is not on the form is skipped and does
                    // not take part in the fold.
                    continue;
                }
            }
            boolean currValidationSuccess = AppUtils.validateNumber(testingWithStaticValue, validatedField, e);

            Integer cond = e.getType();
            // Criteria are folded in list order: a condition of 0 joins this result with OR,
            // anything else with AND. For example, results true, false, true under condition 1
            // give false; under condition 0 they give true.
            ageValidationSuccess = (cond.intValue() == 0) ? (ageValidationSuccess || currValidationSuccess) : (ageValidationSuccess && currValidationSuccess);
        }

        return ageValidationSuccess;
    }

    private boolean runValidationsWithLimits(FormField2 validatedField) {
        String ageValue = validatedField.getValue();
        // A field with no value always fails, before any criterion is looked at.
        if(ageValue == null) return false;

        boolean ageValidationSuccess = false;
        String validateStartDate;
        String validateStopDate;
        List<FieldValidationCriteria> validationCriterias = validatedField.getFieldValidationCriterias();
        if(validationCriterias.size() > 0) {
            Long fieldSpecId = validatedField.getFieldSpecId();

            validateStartDate = FieldValidationCriteriaDao.getInstance(getActivity()).getMaxDaysForCondition12(fieldSpecId);
            validateStopDate = FieldValidationCriteriaDao.getInstance(getActivity()).getMaxDaysForCondition13(fieldSpecId);

            Integer cond = validationCriterias.get(0).getType();
            // The fold is seeded the same way as in runValidations: condition 0 starts at false,
            // anything else at true.
            ageValidationSuccess = (cond == 0) ? false : true;

            if(TextUtils.isEmpty(validationCriterias.get(0).getErrorMessage())) {
                validatedField.setErrorMsg("Validation failed");
            }
            else {
                validatedField.setErrorMsg(validationCriterias.get(0).getErrorMessage());
            }
            validatedField.setErrorType(validationCriterias.get(0).getSeverity());
        }
        else {
            return false;
        }

        for (FieldValidationCriteria e : validationCriterias) {
            boolean currValidationSuccess = false;
            if (e.getValue() != null || e.getEndValue() != null) {
                String startDateValue = null;
                String stopDateValue = null;
                boolean isSystemGenerated = false;
                FormField2 testWithField = null;
                // Values from the criterion or from referenced fields are used only when both
                // stored limits are null. Otherwise only the stored numeric limits give the date
                // bounds.
                if (validateStartDate == null && validateStopDate == null) {
                    if (e.getValue() != null) {
                        startDateValue = e.getValue();
                    } else {
                        testWithField = findFieldByKey(e.getSelector());
                        if (testWithField != null) {
                            if (testWithField.getType() == 3) {
                                startDateValue = testWithField.getValue();
                            } else if (testWithField.getType() == 11) {
                                startDateValue = testWithField.getValue();
                            } else if (testWithField.getType() == 19) {
                                startDateValue = testWithField.getValue();
                            }
                        }
                    }

                    if (e.getValue() != null) {
                        stopDateValue = e.getValue();
                        // A static stop value is flagged as system generated, and that flag is
                        // passed on to the date range check.
                        isSystemGenerated = true;
                    } else {
                        testWithField = findFieldByKey(e.getSelector());
                        if (testWithField != null) {
                            if (testWithField.getType() == 3) {
                                stopDateValue = testWithField.getValue();
                            } else if (testWithField.getType() == 11) {
                                stopDateValue =  testWithField.getValue();
                            } else if (testWithField.getType() == 19) {
                                stopDateValue = testWithField.getValue();
                            }
                        } else {
                            // A missing stop field skips this criterion entirely. A missing start
                            // field only leaves the start value null.
                            continue;
                        }
                    }
                } else {
                    // When both limits are numeric, both bounds are set. When only one is numeric,
                    // only the stop value is set.
                    if (validateStopDate != null && validateStartDate != null && AppUtils.isNumeric(validateStopDate, true) && AppUtils.isNumeric(validateStartDate, true)) {
                        stopDateValue = org.apache.commons.lang3.StringUtils.split(DateUtils2.getStopDate(Integer.parseInt(validateStopDate)).trim())[0];
                        startDateValue = org.apache.commons.lang3.StringUtils.split(DateUtils2.getStartDate(Integer.parseInt(validateStartDate)).trim())[0];
                    } else if (validateStopDate != null && AppUtils.isNumeric(validateStopDate, true)) {
                        stopDateValue = org.apache.commons.lang3.StringUtils.split(DateUtils2.getStopDate(Integer.parseInt(validateStopDate)).trim())[0];
                    } else if (validateStartDate != null && AppUtils.isNumeric(validateStartDate, true)) {
                        // The start date limit is passed in the first argument
                        stopDateValue = org.apache.commons.lang3.StringUtils.split(DateUtils2.getStartDate(Integer.parseInt(validateStartDate)).trim())[0];
                    }
                }

                // The plain range check is used when no limit is stored or neither stored limit is
                // numeric. Any numeric limit switches to the check that applies limits.
                if (validateStartDate == null && validateStopDate == null
                        || !AppUtils.isNumeric(validateStartDate, true) && !AppUtils.isNumeric(validateStopDate, true)) {
                    currValidationSuccess = AppUtils.validateDateRange(stopDateValue, startDateValue, validatedField, e, isSystemGenerated, context);
                } else {
                    currValidationSuccess = AppUtils.validateDateRangeWithLimits(stopDateValue, startDateValue, validatedField, e, isSystemGenerated, context);
                }

                Integer cond = e.getType();
                ageValidationSuccess = (cond == 0) ? (ageValidationSuccess || currValidationSuccess) : (ageValidationSuccess && currValidationSuccess);
            } else {
                // A criterion with neither a value nor a value expression resets the result to
                // false. Later criteria still fold onto that false.
                ageValidationSuccess = false;
            }
        }

        return ageValidationSuccess;
    }

    private void updateDependentLists(FormField2 dependentField, long subTaksId) {
        // The filtering store is reloaded on every call.
        listFilteringStore = ListFilteringCriteriaDao.getInstance(context);
        List<Long> fieldSpecIds = listFilteringStore.getFieldSpecIds(String.valueOf(dependentField.getFormSpecId()), dependentField.getFieldSpecUniqueId());
        // A null list of dependent specs means there is nothing to update.
        if(fieldSpecIds == null) {
            return;
        }
        for(Long fieldSpecId : fieldSpecIds) {
            // i tracks the loop position so that fieldList.get(i) is the same object as field.
            int i=0;
            for (FormField2 field : fieldList) {
                if(field.getFieldSpecId().equals(fieldSpecId)) {
                    if(field.getType()==17) {
                        // A sub id of 0 clears the selection first, so the filter below only runs
                        // on ids that are still set.
                        if(subTaksId==0) {
                            fieldList.get(i).setLocalValue(null);
                            renderMultiSelectField(field, 1, null, 1, selectedIndex);
                        }
                        Long listFieldId = listFilteringStore.getListFieldSpecId(field.getFieldSpecId(), field.getFormSpecId());
                        if(field.getIdValue()!=null) {
                            String[] empIds = TextUtils.split(fieldList.get(i).getIdValue(), ",");
                            List<String> verifiedIds = new ArrayList<>();
                            for(String empId : empIds) {
                                // Only ids that the employee filter allows for this list field and
                                // sub id are kept.
                                if(entityFieldDao.isEmployeeAllowed(empId, listFieldId, subTaksId)) {
                                    verifiedIds.add(empId);
                                }
                            }
                            // When no ids pass, the selection becomes null rather than an empty
                            // string.
                            if(verifiedIds.size() > 0) {
                                fieldList.get(i).setLocalValue(TextUtils.join(",", verifiedIds));
                            }
                            else {
                                fieldList.get(i).setLocalValue(null);
                            }
                            renderMultiSelectField(field, 1, null, 1, selectedIndex);
                        }

                    }
                }
                i++;
            }
        }

    }

    private boolean isFieldChanged(FormField2 field1, FormField2 field2) {
        // A null data type is never counted as a change.
        if(field2.getType()==null) {

        } else if (field2.getType() == 7
                || field2.getType() == 32
                || field2.getType() == 15
                || field2.getType() == 14
                || field2.getType() == 17
                || field2.getType() == 30) {

            // Picker and multi-select types compare their id values, not their display values.
            if(!TextUtils.equals(field2.getIdValue(), field1.getIdValue())) {
                return true;
            }
        } else if(field2.getType() == 12
                || field2.getType() == 13) {
            MediaValue pinned1 = field1.getFile();
            MediaValue pinned2 = field2.getFile();
            // When neither side has a local path, the media ids are compared. Otherwise the local
            // paths decide, so a newly captured file counts as a change.
            if(TextUtils.isEmpty(pinned1.getLocalMediaPath()) && TextUtils.isEmpty(pinned2.getLocalMediaPath())) {
                if(! AppUtils.areEqual(pinned1.getMediaId(), pinned2.getMediaId())) {
                    return true;
                }
            }
            else {
                if(!TextUtils.equals(pinned1.getLocalMediaPath(), pinned2.getLocalMediaPath())) {
                    return true;
                }
            }
        } else {
            if(!TextUtils.equals(field2.getValue(), field1.getValue())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Validates one form field and returns Invalid at the first failed check. A toast is shown
	 * only when issave is true, so silent checks can run without user feedback. Required checks
	 * apply only when the field is required and validateNotVisibleFieldsForClient is true.
	 */
	private EffortApplication.ValidationResult validateField(FormField2 field, boolean issave,boolean validateNotVisibleFieldsForClient) {

		// Computed fields and fields hidden from the client are never checked and always count as
		// ValidWithData.
		if ((field.getComputed() != null && field.getComputed()) || !field.isVisibleForClient()) {
			return ValidWithData;
		}
		// A null or zero editable or visible flag also skips every check, so read-only and hidden
		// fields cannot block a save.
		if (field.getEditable()==null || field.getEditable() == 0 || field.getVisible() == null || field.getVisible() == 0) {
			return ValidWithData;
		}
		
		// Fields hidden or disabled by criteria are skipped in the same way.
		if(!field.isItVisibleByCriteria()|| !field.isItEnabledByCriteria()){
			
			return ValidWithData;
		}

		EffortApplication.ValidationResult isValid = ValidWithoutData;

		// required check: picked fields use the local value, file fields the file path, others the remote value
		if (field.getType()==7
				|| field.getType()==32
				|| field.getType()==15
				|| field.getType()==25
				|| field.getType()==14
				|| field.getType()==17
				|| field.getType()==30) {
			// For these types the picked value is kept in the local value, so the required check
			// reads it rather than the remote value.
			isValid = AppUtils.validateRequired(field.getLocalValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			
		    if (isValid == Invalid) {
		        if (issave)
		            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
		        return Invalid;
		    }
		}
		else if(field.getType()==12 || field.getType()==13 || field.getType()==22 ||
				 field.getType()==27 || field.getType()==33){
			
				// File-backed types are judged by the file path. getFile() is dereferenced without
				// a null check, so these types need a file object to be set.
				isValid = AppUtils.validateRequired(field.getFile().getPath(), field.getRequired() && validateNotVisibleFieldsForClient);
				if (isValid == Invalid) {
			        if (issave)
			            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
			        return Invalid;
			    }
		}
		else {
			isValid = AppUtils.validateRequired(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		
		// email
		if (field.getType()==8) {
			isValid = AppUtils.validateEmail(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not a valid email address.", Toast.LENGTH_LONG).show();
				return isValid;
			}
			
		}

		// numeric values
		if (field.getType()==2 || field.getType()==16) {
			isValid = AppUtils.validateNumber(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not number.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
			// The range check runs only after the value has parsed as a number, so errorMsg here
			// reports bounds alone. A non-null message is appended to the label.
			String errorMsg = AppUtils.validateNumberRange(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getMinValue(), field.getMaxValue());
			if (errorMsg!=null) {
				if (issave)
					Toast.makeText(context, field.getLabel()+errorMsg, Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
		}

		// date
		if (field.getType()==3) {
			
			isValid = AppUtils.validateDate(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				// The error message is stored on the field even when no toast is shown, so the
				// view can show it later.
				field.setErrorMsg(field.getLabel() + " is not valid date.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid date.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		    
			// A true result means a limit check failed, and the message is already on the field.
			if (runValidationsWithLimits(field)) {				
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		       	   
		}
		// time
		if (field.getType()==11) {
			isValid = AppUtils.validateTime(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				field.setErrorMsg(field.getLabel() + " is not valid time.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid time.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			if(runValidationsWithLimits(field)){
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}		
		// date and time
		if(field.getType()==19){
			isValid = AppUtils.validateDateTime(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if (isValid == Invalid) {
				field.setErrorMsg(field.getLabel() + " is not valid DateTime.");
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not valid DateTime.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
			
			if (runValidationsWithLimits(field)) {
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}
		
		// location
		if(field.getType()==18){
			isValid = AppUtils.validateLocation(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			if(isValid==Invalid){
				if (issave)
					Toast.makeText(context, field.getLabel() + " is not a valid location.", Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		// text
		if (field.getType()==1 || field.getType()==9) {
		
			// This result is overwritten on return whenever a later check sets isValid. Only the
			// length message decides failure here.
			isValid = AppUtils.validateRequired(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient);
			String errorMsg = AppUtils.validateTextLength(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getMinValue(), field.getMaxValue());
			if (errorMsg!=null) {
				if (issave)
					Toast.makeText(context, field.getLabel()+errorMsg, Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		
		// The start/end comparison runs only for date-time fields that are the skeleton start or
		// end date field. It runs only when both fields exist and are visible to the client.
		if(field.getType()==19){
			Long startFieldId = EffortProvider.ColumnIds.startDateFieldId;
			Long endFieldId = EffortProvider.ColumnIds.endDateFieldId;
			// start date must not be after end date
			if(AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), startFieldId)
					|| AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), endFieldId)){
			final FormField2 endDateField = findFieldById(endFieldId);
			final FormField2 startDateField = findFieldById(startFieldId);
			if(startDateField!=null && endDateField!=null && endDateField.isVisibleForClient() && startDateField.isVisibleForClient()){
				final String startTime = startDateField.getRemoteValue();
				Date startDate =  null;
				if(!TextUtils.isEmpty(startTime))
					 startDate = DateUtils2.parseDate(startTime);
				
				final String endTime = endDateField.getRemoteValue();
				
				Date endDate = null;
				if(!TextUtils.isEmpty(endTime))
					endDate = DateUtils2.parseDate(endTime);
				
				// An empty or unparsable date on either side skips the order check. Equal dates
				// pass.
				if((startDate!=null && endDate!=null) && startDate.after(endDate)){
					isValid = Invalid;
				}			
				if (isValid == Invalid){
					if (issave)
						Toast.makeText(context, startDateField.getLabel()+" should be less than "+endDateField.getLabel(), Toast.LENGTH_LONG).show();
					return Invalid;
				}				
				else if (startDate != null && "starts".equals(startDate)){
					Toast.makeText(context, startDateField.getLabel()+" equal "+endDateField.getLabel(), Toast.LENGTH_LONG).show();
				}
			}
			}
			// When a work is selected, the field matching that work spec's auto-complete field
			// must not fall before the start date field.
			final WorkSpecRepository workSpecStore=WorkSpecRepository.getInstance(context);
			if (selectedId!=null) {
				if(field.getFieldSpecUniqueId().equals(workSpecStore.getAutoCompleteFieldSpecUniqueId(selectedId))){
					FormField2 startDateField = findFieldById(startFieldId);
					// startDateField is used without a null check, so this branch needs the start
					// date field to be present on the form.
					final String startTime1 = startDateField.getRemoteValue();
					Date startDate1= null;
					if(!TextUtils.isEmpty(startTime1))
						startDate1 = DateUtils2.parseDate(startTime1);
					Date endDate1 = null;
					
					final String endTime1 = field.getRemoteValue();
					// The end date is parsed only when the start text is non-empty, so an empty
					// start value leaves endDate1 null and the check passes.
					if(!TextUtils.isEmpty(startTime1))
						endDate1 = DateUtils2.parseDate(endTime1);
					if((startDate1!=null && endDate1!=null))
						if(startDate1.after(endDate1))
							isValid = Invalid;
					if (isValid == Invalid){
						if (issave)
							Toast.makeText(context, field.getLabel()+" should be greater than "+startDateField.getLabel(), Toast.LENGTH_LONG).show();
						return Invalid;
					}
				}

			}
		}
		if(field.getType()==1){
			// The validation expression check runs last for type 1, after the length check has
			// passed.
			isValid = AppUtils.validateExpression(field.getRemoteValue(), field.getRequired() && validateNotVisibleFieldsForClient, field.getValidationExpr());
			if(isValid==Invalid){
				field.setErrorMsg("" + field.getValidationErrorMsg());
				if(issave)
					Toast.makeText(context, "" + field.getValidationErrorMsg(), Toast.LENGTH_LONG).show();
				return Invalid;
			}
		}
		if(field.getType()==2 || field.getType()==16){
			// runValidations returns true on failure, like runValidationsWithLimits.
			if (runValidations(field)) {
				if (issave)
					Toast.makeText(context, ""+field.getErrorMsg(), Toast.LENGTH_LONG).show();
					return Invalid;
			}
		}
		return isValid;
	}

	/**
	 * Stores the form's mode flags and resolves the form spec version. It loads any work-sharing
	 * choices, then loads the data synchronously.
	 */
	private void bindForm(final Long formSpecId, Long formId, final boolean editMode,
                          final boolean enabled, final boolean fromWork, long lastUpdateTime,
                          Long parentId) {

			this.editMode = editMode;
			this.enabled = enabled;
			this.fromWork = fromWork;
			this.parentId = parentId;
			this.lastUpdateTime = lastUpdateTime;
			// A zero lastUpdateTime means there is no prior update, so lastFieldId is left
			// unchanged.
			if(lastUpdateTime!=0){
				lastFieldId = formRepo.getFormSpecIdByFormId(lastUpdateTime);
			}
		if (formSpecId != null) {
			this.formSpecId = formSpecId;
			this.currentFormId = formId;
			// When viewing an existing form, the spec id stored with the form is used. A result of
			// 0 means no match, so the given id is kept.
			if (formId != 0 && !this.editMode) {
                long latestFormSpecId = formRepo.getFormSpecIdByFormId(formId);//find the latest formspec id using formid
                if (latestFormSpecId != 0) {
					this.formSpecId = latestFormSpecId;
				}
			}
			// In edit mode the latest version of the spec wins, even over the form's own spec id.
			if(this.editMode){
	           	Long latestFormSpecId = formSpecRepo.getLatestVersionId(formSpecId);			        	
	        	if(latestFormSpecId!=null){
	        		this.formSpecId = latestFormSpecId;
	        	}
			}
			hasStoredChoices = worksStore.isWorkShared(parentId);
			if (hasStoredChoices) {
				// Employee ids are kept as a comma-separated list. For example, "4,9" gives
				// choiceList ["4","9"].
				String choices = worksStore.getWorkSharingEmpIds(parentId);
				if (TextUtils.isEmpty(choices))
				{//fall back to the sharing mapping and store what it has
					// When the work holds no ids, the sharing mapping is asked, and a non-empty
					// answer is written back for next time.
					choices = workSharingMappingDao.getRemoteEmployeeIds(parentId);
					if (!TextUtils.isEmpty(choices)) {
					worksStore.setWorkSharingEmpIds(parentId, choices);
				}
				}
				if (!TextUtils.isEmpty(choices)) {
					String empIds[] = choices.split(",");
					if (empIds != null)
					{
						choiceList = new ArrayList<String>();
						for (int i = 0; i < empIds.length; i++) {
							choiceList.add(empIds[i]);
						}
					}
					placeholderText = employeeStore.getFirstNames(choices);
				}
			}
			showMessageDialog(context.getString(R.string.loading));
			try {
				// get() blocks the calling thread until the task finishes. Interruption and task
				// failure are ignored, so the form continues with whatever was loaded.
				new DataLoadTask().execute().get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}

    /**** Returns the criterion of the field's spec, taking its value from the referenced field when it has none ****/
	private FormFieldCondition fetchReferenceItem(FormField2 field) {
		// A criterion with an empty value takes the remote value of the field its expression id
		// points to. The criterion object itself is modified.
		FormFieldCondition criterion = CustomerFilterStore.getInstance(context).getCriteriaForFieldSpec(field.getFieldSpecId());
		if (criterion != null && TextUtils.isEmpty(criterion.getValue())) {
			FormField2 criteriaField = findFieldByKey(criterion.getReferenceFieldExpressionId());
			if (criteriaField != null)
				criterion.setValue(criteriaField.getRemoteValue());
		}
	return criterion;
	}

	/**
	 * Returns a date holding only the current hour of day and minute,
	 * so that it can be used for time operations.
	 */
	private static Date currentTimeOfDay() {
	    // The date is cleared, then only hour and minute are set, so the result falls on the
	    // calendar epoch date with zero seconds. Compare it only against values built the same
	    // way.
	    Calendar originCal = Calendar.getInstance();
	    int hour = originCal.get(Calendar.HOUR_OF_DAY);
	    int minute = originCal.get(Calendar.MINUTE);
	    originCal.clear();
	    originCal.set(Calendar.HOUR_OF_DAY, hour);
	    originCal.set(Calendar.MINUTE, minute);
	    return originCal.getTime();
	}

	private LinearLayout.LayoutParams buildEditLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
		lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
		lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
		lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);

		return lp;
	}

    /**
     * Criteria with an empty value are filled from the referenced field. Type 31 supplies its
     * remote value and type 14 its local value. Other types leave the value empty.
     */
    private List<EmployeeFieldFilter> loadLookupItems(FormField2 field) {
        List<EmployeeFieldFilter> criterionList = EmployeeFilteringCriteriaDao.getInstance(context).getByFieldSpecId(field.getFieldSpecId());
        if (criterionList != null) {
            for (EmployeeFieldFilter criterion : criterionList) {
                if (TextUtils.isEmpty(criterion.getValue())) {
                    FormField2 criteriaField = findFieldByKey(criterion.getReferenceFieldExpressionId());
                    if (criteriaField != null && criteriaField.getType() == 31 ) {
                        criterion.setValue(criteriaField.getRemoteValue());
                    } else if (criteriaField != null && criteriaField.getType() == 14) {
                        criterion.setValue(criteriaField.getLocalValue());
                    }
                }
            }
        }
        return criterionList;
    }

    /**
     * Only the start date field of a form with no linked work triggers this.
     */
    private void updateDateButtons(FormField2 field) {

        // when the start date changes on a form without a work, derive the end date from the work spec
        if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.startDateFieldId)
                && worksStore.getWorkByFormId(field.getLocalFormId()) == null) {
                WorkSpecRepository workSpecStore=WorkSpecRepository.getInstance(appContext);
                String id=formSpecRepo.getUniqueId(field.getFormSpecId());
                WorkSpec workSpec = workSpecStore.findByFormSpecUniqueId(id);
                if (workSpec != null && field.getRemoteValue() != null) {
                    Date startDate = DateUtils2.parseDate(field.getRemoteValue());
                    // The end time duration is in hours. For example, a start of 10:00 with a
                    // duration of 2 gives an end of 12:00. parseDate must succeed, because a null
                    // result would fail here.
                    Date endDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration() * 3600000L);
                    FormField2 field2 = findFieldById(EffortProvider.ColumnIds.endDateFieldId);
                    field2.setRemoteValue(DateUtils2.formatDate(endDate));
                    // The end date field's view must be a LinearLayout holding both pick buttons.
                    LinearLayout l =(LinearLayout) field2.getView();
                    Button pickDateButton=(Button) l.findViewById(R.id.pick_date_button);
                    Button pickTimeButton=(Button) l.findViewById(R.id.pick_time_buton);

                    if (TextUtils.isEmpty(field2.getRemoteValue())) {
                        pickDateButton.setText(context.getString(R.string.pick_date_text));
                        pickTimeButton.setText(context.getString(R.string.pick_time_text));
                    } else {
                        Date value = DateUtils2.parseDate(field2.getRemoteValue());							    
                        SimpleDateFormat dateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                        pickDateButton.setText(dateFormat.format(value));
                        pickTimeButton.setText(timeFormat.format(value));
                    }
                }
        }
    }

    /**
     * Returns true as soon as any id in the list is greater than or equal to empId. A null or
     * empty list, or a null empId, gives false. A non-numeric entry throws NumberFormatException.
     */
    public static boolean isAnyAtLeast(List<String> choiceList, Long empId) {
        Long firstId=0l;
        if(choiceList!=null && choiceList.size()>0 && empId!=null){
            int size = choiceList.size();
            for (int i = 0; i < size; i++) {
                firstId=Long.parseLong(choiceList.get(i));
                if (empId <= firstId)
                    return true;
            }
        }
        return false;
    }

    private void startAudioCapture(int requestcodeAudioCapture) {
        String[] permissions=EffortProvider.AUDIO_PERMISSIONS;

        // The capture is abandoned until permission is granted. Request code 22 marks the audio
        // request in the permission callback.
        if (!AppUtils.hasPermissions(permissions,context) && !AppUtils.shouldSkipPermissions()) {
            requestPermissions(permissions,22);
            return;
        }
        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        // create a file to save the audio
        capturedFilePath = AppUtils.createAudioFilePath(context);
        File audioFile = new File(capturedFilePath);
        File audioFileDir = new File(audioFile.getParent());
        if (!audioFileDir.exists())
            audioFileDir.mkdirs();
        // create Intent to take an audio and return control to the calling application
        Intent intent = new Intent(context, AudioCaptureActivity.class);
        // set the audio file name as an extra
        intent.putExtra("audioPath", capturedFilePath);
        // start the audio capture Intent
        startActivityForResult(intent,requestcodeAudioCapture);
    }

    private void startImageCapture(int requestCodeImageCapture) {
        String[] permissions=EffortProvider.CAMERA_PERMISSIONS;
        if (!AppUtils.hasPermissions(permissions, context) && !AppUtils.shouldSkipPermissions()) {
            // Request code 12 marks the camera request for image capture.
            requestPermissions(permissions, 12);
            return;
        }

        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());

        capturedFilePath = AppUtils.createImageFilePath(context);

        File file=new File(capturedFilePath);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // if Android version is Nougat or higher
        if (Build.VERSION.SDK_INT >= 24) {
            // define URI protocol from file name of image
            uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//set permissions to access this
        } else {
            uri = Uri.fromFile(file);
        }
        // The parent directory must exist before the camera app writes to the path.
        File audioFileDir = new File(file.getParent());
        if (!audioFileDir.exists())
            audioFileDir.mkdirs();
        i.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        startActivityForResult(i, requestCodeImageCapture);

	}

    private int getFieldTypeId(FormField2 field) {

        // Despite its name, this returns the label font color, or 0 when there is no label font
        // spec.
        FontSpec label = field.getLabelFontSpec(
        );
        if (label != null) {
            return label.getColor();
        }
        return 0;
    }

    /**
     * Signature capture asks for no runtime permission, because it uses an in-app activity.
     */
    private void startSignatureCapture(int requestCodeSignatureCapture) {

        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        capturedFilePath = AppUtils.createSignatureFilePath(context);
        File file=new File(capturedFilePath);
        Uri uri;
		  File audioFileDir = new File(file.getParent());
		  if (!audioFileDir.exists())
				 audioFileDir.mkdirs();
        // create Intent to capture a signature
        Intent intent = new Intent(context, SignatureCaptureActivity.class);

        // if Android version is Nougat or higher
        if (Build.VERSION.SDK_INT >= 24) {
            // define URI protocol from file name of image
            uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        // start the signature capture Intent
        startActivityForResult(intent,requestCodeSignatureCapture);
	}

    private LinearLayout.LayoutParams buildFullWeightParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    }

    private void startVideoCapture(int reqCodeVideoCapture) {
        String[] permissions=EffortProvider.CAMERA_PERMISSIONS;
        if (!AppUtils.hasPermissions(permissions, context) && !AppUtils.shouldSkipPermissions()) {
            // Request code 27 marks the camera request for video capture.
            requestPermissions(permissions, 27);
            return;
        }
        if (!AppUtils.isStorageReady(context, true))
            return;
        AppUtils.initMediaStorage(context.getApplicationContext());
        capturedFilePath = AppUtils.createVideoFilePath(context);

        Log.d("FormFragment", "Capturing video as: " + capturedFilePath);

        File file=new File(capturedFilePath);
        File audioFileDir = new File(file.getParent());
		  if (!audioFileDir.exists())
				 audioFileDir.mkdirs();

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Unlike image capture, this passes the absolute path as a String rather than a Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file.getAbsolutePath());

        startActivityForResult(intent, reqCodeVideoCapture);


	}

    /**
     * Shows a not-synced notice when a referenced customer form or dependent form still needs
     * syncing. The notice replaces the sync indicator only when that indicator is visible.
     */
    private void updatePendingWorkViews(FormField2 field) {

        if (field instanceof SectionViewField) {
            SectionViewField section = (SectionViewField)field;
            showPendingWorkStatus(section);
        } else  if (field.getIsGroupFieldSpec() == 1) {
                    // For a group field, each customer in the group is looked up. The result is
                    // not used, so no notice is shown here.
                    List<FormField2> fieldList = field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
            for (FormField2 formField2 : fieldList) {
                if(formField2.getType()==7 && formField2.getLocalValue()!=null && !TextUtils.isEmpty(formField2.getLocalValue())){
                    Long customerId=Long.parseLong(formField2.getLocalValue());//customer id
                    customerStore.getCustomerById(customerId).getFormId();
                }

            }
        } else  if (field.getType() == 7 && field.getLocalValue()!=null && !TextUtils.isEmpty(field.getLocalValue())){
                  Long customerId=Long.parseLong(field.getLocalValue());//customer id
                // getCustomerById must return a customer for every stored id, because its result
                // is dereferenced directly.
                Long formId=customerStore.getCustomerById(customerId).getFormId();//formid
                pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                if(formId!=null && formRepo.needsSync(formId)){
                    if (pendingWorkSync != null && pendingWorkSync.getVisibility() == View.VISIBLE) {
                        pendingWorkSync.setVisibility(View.GONE);
                       pendingWorkField.setVisibility(View.VISIBLE);
                        pendingWorkField.setText("");
                        pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
                    }
                }
        } else if (field.getType() == 25 && field.getLocalValue()!=null && !TextUtils.isEmpty(field.getLocalValue())){
            Long formId=Long.parseLong(field.getLocalValue());
            pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
            pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
				// Unlike the customer branch, pendingWorkSync is not null-checked here, so the
				// layout must contain it.
				if (formId != null && formRepo.needsSync(formId) && pendingWorkSync.getVisibility()==View.VISIBLE) {

                        pendingWorkSync.setVisibility(View.GONE);
						pendingWorkField.setVisibility(View.VISIBLE);
                       pendingWorkField.setText("");
                       pendingWorkField.setText(". Dependant form has not yet synced");

				}
        }
    }

    private LinearLayout.LayoutParams buildHalfWeightParams() {
        // Zero width with weight 50 lets two such views split a row equally.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
    }

    /**
     * Weight 1 makes views in a horizontal row share the leftover width equally instead of each
     * taking its natural width.
     */
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom));
        return layoutParams;
    }

    /**
     * Shows a "cannot sync" note when a customer (type 7) or dependent form (type 25) chosen in
     * any section is itself still waiting to sync.
     */
    private void showPendingWorkStatus(SectionViewField sectionViewField) {
        FormField2 fieldSpec;
        // Keys of the section map are section indexes; each value is that section's list of
        // fields.
        for (int sectionIndex : sectionViewField.getInstanceFieldsMap().keySet()) {
            List<SectionViewField> sectionFieldList = (List) sectionViewField.getInstanceFieldsMap().get(sectionIndex);
            for (int fieldIndex = 0; fieldIndex < sectionFieldList.size(); fieldIndex++) {
                fieldSpec = (FormField2) sectionFieldList.get(fieldIndex);
                if (fieldSpec.getType().intValue() == 7 && fieldSpec.getLocalValue() != null) {
                    // Type 7 stores the local customer id, so the customer's remote id is looked
                    // up before asking whether sync is pending.
                    Long localId = Long.parseLong(fieldSpec.getLocalValue());
                    Long customerId = customerStore.getCustomerById(localId).getRemoteId();
                    pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                    pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                    if (localId != null && formRepo.needsSync(customerId)) {
                        // The note is swapped in only while the sync view is still visible, so
                        // once replaced, later matches leave the first message in place.
                        if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                            pendingWorkSync.setVisibility(View.GONE);
                            pendingWorkField.setVisibility(View.VISIBLE);
                            pendingWorkField.setText("");
                            pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced ");
                        }
                    }
                } else if (fieldSpec.getType().intValue() == 25 && fieldSpec.getLocalValue() != null) {
                    // Type 25 stores the dependent form's id directly, so no lookup is needed
                    // before checking sync.
                    Long transIdValue = Long.parseLong(fieldSpec.getLocalValue());
                    pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                    pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                    if (transIdValue != null && formRepo.needsSync(transIdValue)) {
                        if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                            pendingWorkSync.setVisibility(View.GONE);
                            pendingWorkField.setVisibility(View.VISIBLE);
                            pendingWorkField.setText("");
                            pendingWorkField.setText(". Dependant form has not yet synced");
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only top-level fields; fields inside a group are not reached. Returns null when
     * nothing matches.
     */
    final FormField2 findFieldById(long fieldSpecId) {
        for (FormField2 field : fieldList) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId().longValue() == fieldSpecId) {
                return field;
            }
        }

        return null;
    }

    /**
     * Returns the local form id on success, or -1 when validation fails or the form no longer
     * exists locally.
     */
    private long saveForm(DatabaseWrapper wrapper, boolean isTemp, boolean isManual) {
        // Recalculate first so validation and the stored values use current computed results.
        recalculateValues();
        // Manual saves skip validation, so drafts with invalid or missing values can still be
        // stored.
        if (!isManual) {
            for (FormField2 fieldSpec : fieldList) {
                EffortApplication.ValidationResult result = validateField(fieldSpec, true, true);
                if (result == EffortApplication.ValidationResult.Invalid) {
                    return -1;
                }
            }
        }

        // A currentFormId of 0 means the form was never saved, so a new form is built instead of loaded.
        in.dorsanex.effortplus.model.Form form = currentFormId != 0 ? formRepo.getForm(this.currentFormId) : new in.dorsanex.effortplus.model.Form();

        if (form == null) {
            Toast.makeText(context, formName + " cannot be saved, as it no longer exists locally.",
                    Toast.LENGTH_LONG).show();
            return -1;
        }

        form.setFormSpecId(formSpecId);
        form.setDirty(false);
        form.setCached(false);
        form.setDraft(false);

        // A temporary form keeps its creation time as its modification time; any other form is
        // stamped with now.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        } else {
            form.setModificationTime(new Date());
        }

        // Saved before fields are written so a new form gets the local id that every field row
        // below refers to.
        formRepo.saveForm(form, false, null);
        currentFormId = form.getLocalId();
        // Database logging is turned on only around the field deletion when the customer-form log
        // setting is set, and turned off again afterwards.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(wrapper, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.log("Delete fields from formFragment", String.valueOf(currentFormId));
        // All stored fields of the form are removed and rewritten below, so a field that is now
        // hidden is left with no stored row.
        formFieldsDao.deleteFormFieldsIn(wrapper, currentFormId, "form fields before deletion on form save in formfragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(wrapper, "dbLoggingEnabled", "false", false);
        }
        for (FormField2 fieldSpec : fieldList) {

            // Group fields hold their subfields in a map keyed by the group spec id; each subfield
            // is saved as its own row.
            if (fieldSpec.getIsGroupFieldSpec() == 1) {
                List<FormField2> sectionFieldList = (List<FormField2>) (List) fieldSpec.getGroupFieldsMap().get(fieldSpec.getFormFieldGroupSpecId());
                for (FormField2 subfieldSpec : sectionFieldList) {
                    in.dorsanex.effortplus.model.FormField formField = new in.dorsanex.effortplus.model.FormField();
                    formField.setFieldSpecId(subfieldSpec.getFieldSpecId());
                    formField.setFormSpecId(subfieldSpec.getFormSpecId());
                    formField.setLocalFormId(currentFormId);
                    formField.setLocalValue(subfieldSpec.getLocalValue());
                    formField.setRemoteValue(subfieldSpec.getRemoteValue());
                    formField.setGroupExpression(subfieldSpec.getGroupExpression());
                    // A customer chosen in a type 7 field is marked in use. An empty value is
                    // skipped so parseLong is never given "".
                    if (subfieldSpec.getType().intValue() == 7) {
                        if (!TextUtils.isEmpty(subfieldSpec.getLocalValue())) {
                            Long localID = Long.parseLong(subfieldSpec.getLocalValue());
                            customerStore.updateInUse(wrapper, localID, true);
                        }
                    }

                    // Media types keep a file row only when a local path or media id exists and
                    // the field is visible; otherwise any stored file for the field is deleted.
                    if (subfieldSpec.getType().intValue() == 12 || subfieldSpec.getType().intValue() == 13 || subfieldSpec.getType().intValue() == 22 || subfieldSpec.getType().intValue() == 27) {
                        in.dorsanex.effortplus.model.MediaValue mediaValue = subfieldSpec.getFile();
                        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalMediaPath()) || mediaValue.getMediaId() != null) && subfieldSpec.isItVisibleByCriteria()) {
                            subfieldSpec.getFile().setLocalFormId(currentFormId);
                            formFileRepository.upsertFormFile(wrapper, subfieldSpec.getFile());
                        } else {
                            this.formFileRepository.removeFieldMediaInDb(wrapper, subfieldSpec.getFieldSpecId(), subfieldSpec.getLocalFormId(), false);
                        }
                    }

                    // Hidden subfields are not written, so they lose the values deleted above.
                    if (subfieldSpec.isItVisibleByCriteria()) {
                        // Rich text (type 35) is also kept in its own store, keyed by the field's
                        // unique id. An existing value id is reused so that entry is updated
                        // rather than duplicated.
                        if (subfieldSpec.getType().intValue() == 35) {
                            in.dorsanex.effortplus.model.RichTextFormField richTextFormField = new in.dorsanex.effortplus.model.RichTextFormField();
                            RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(appContext);
                            if (formRepo.getRemoteId(subfieldSpec.getLocalFormId()) != null) {
                                richTextFormField.setFormId(formRepo.getRemoteId(subfieldSpec.getLocalFormId()));
                            }
                            if (richTextFieldStore.getRichTextValueId(subfieldSpec.getLocalFormId(), subfieldSpec.getFieldSpecId()) != null) {
                                richTextFormField.setRichTextValueId(richTextFieldStore.getRichTextValueId(subfieldSpec.getLocalFormId(), subfieldSpec.getFieldSpecId()));
                            }
                            richTextFormField.setFieldSpecId(subfieldSpec.getFieldSpecId());
                            richTextFormField.setFormSpecId(subfieldSpec.getFormSpecId());
                            richTextFormField.setLocalFormId(subfieldSpec.getLocalFormId());
                            richTextFormField.setValue(subfieldSpec.getRemoteValue());
                            richTextFieldStore.save(wrapper, richTextFormField);
                        }
                        formFieldsDao.upsertField(wrapper, formField);
                    }
                }
            } else {
                // Top-level field: same rules as a group subfield, but no group expression is
                // stored.
                in.dorsanex.effortplus.model.FormField formField = new in.dorsanex.effortplus.model.FormField();
                formField.setFieldSpecId(fieldSpec.getFieldSpecId());
                formField.setFormSpecId(fieldSpec.getFormSpecId());
                formField.setLocalFormId(currentFormId);
                formField.setLocalValue(fieldSpec.getLocalValue());
                formField.setRemoteValue(fieldSpec.getRemoteValue());
                if (fieldSpec.getType().intValue() == 7) {
                    if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                        Long localID = Long.parseLong(fieldSpec.getLocalValue());
                        customerStore.updateInUse(wrapper, localID, true);
                    }
                }
                // Type 33 is handled as media here as well as 12, 13, 22 and 27.
                if (fieldSpec.getType().intValue() == 12 || fieldSpec.getType().intValue() == 22 || fieldSpec.getType().intValue() == 27 || fieldSpec.getType().intValue() == 13 || fieldSpec.getType().intValue() == 33) {
                    in.dorsanex.effortplus.model.MediaValue mediaValue = fieldSpec.getFile();
                    if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalMediaPath()) || mediaValue.getMediaId() != null) && fieldSpec.isItVisibleByCriteria()) {
                        fieldSpec.getFile().setLocalFormId(currentFormId);
                        formFileRepository.upsertFormFile(wrapper, fieldSpec.getFile());
                    } else {
                        formFileRepository.removeFieldMediaInDb(wrapper, fieldSpec.getFieldSpecId(), fieldSpec.getLocalFormId(), false);
                    }
                }
                if (fieldSpec.isItVisibleByCriteria()) {
                    if (fieldSpec.getType().intValue() == 35) {
                        in.dorsanex.effortplus.model.RichTextFormField richTextFormField = new in.dorsanex.effortplus.model.RichTextFormField();
                        RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(appContext);
                        if (formRepo.getRemoteId(fieldSpec.getLocalFormId()) != null) {
                            richTextFormField.setFormId(formRepo.getRemoteId(fieldSpec.getLocalFormId()));
                        }
                        if (richTextFieldStore.getRichTextValueId(fieldSpec.getLocalFormId(), fieldSpec.getFieldSpecId()) != null) {
                            richTextFormField.setRichTextValueId(richTextFieldStore.getRichTextValueId(fieldSpec.getLocalFormId(), fieldSpec.getFieldSpecId()));
                        }
                        richTextFormField.setFieldSpecId(fieldSpec.getFieldSpecId());
                        richTextFormField.setFormSpecId(fieldSpec.getFormSpecId());
                        richTextFormField.setLocalFormId(fieldSpec.getLocalFormId());
                        richTextFormField.setValue(fieldSpec.getRemoteValue());
                        richTextFieldStore.save(wrapper, richTextFormField);
                    }

                    formFieldsDao.upsertField(wrapper, formField);
                }
            }
        }
        // Marked dirty only after every field row is written, so sync does not pick up a form
        // whose fields are still incomplete.
        form.setDirty(true);
        form.setAssignedToId(formFieldsDao.getRelatedEntityId(currentFormId));

        form.setTemporary(isTemp);
        // Written to the database with the temporary flag, then saved again with a fresh
        // modification time.
        formRepo.saveFormInDb(wrapper, form, false, null);
        form.setModificationTime(new Date());
        formRepo.saveForm(form, false, null);
        saveFormEntry(form);
        return currentFormId;
    }

    /**
     * Matches a field by selector in top-level fields and group subfields alike. The first match
     * wins, and null is returned when nothing matches.
     */
    private FormField2 findFieldByKey(String fieldUniqueId) {
        for (FormField2 field : fieldList) {
            if (field.getIsGroupFieldSpec() == 1) {
                List<FormField2> lstAllFields = (List<FormField2>) (List) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
                for (FormField2 fieldObject : lstAllFields) {
                    if (TextUtils.equals(fieldUniqueId, fieldObject.getSelector())) {
                        return fieldObject;
                    }
                }
            } else {
                if (TextUtils.equals(fieldUniqueId, field.getSelector())) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Saves through the shared database of the application's database manager.
     */
    private long saveFormForCurrentUser(boolean isTemp, boolean isManual) {
        return saveForm(DatabaseManager.getInstance(appContext).getSharedDatabase(), isTemp, isManual);
    }

    private void showBarcodeInstallDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Download Now",
                        new DialogInterface.OnClickListener() {
                            // Opens the store search for the scanner package so the user can
                            // install it.
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://search?q=pname:"
                                                + "com.google.zxing.client.android"));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private LinearLayout.LayoutParams createViewLayoutParams() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_bottom));
        return layoutParams;
    }

    /**
     * The intent is limited to one scanner package, so other apps cannot answer it. Request code 6
     * identifies the scan result when it comes back.
     */
    private void startBarcodeScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        // resolveActivity returns null when the scanner is not installed. The install dialog is
        // shown instead, so starting the scan never fails.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            this.startActivityForResult(intent, 6);
        } else {
            showBarcodeInstallDialog("Need to Install Barcode Scanner", "To use the barcode scanner on "
                    + context.getResources().getString(R.string.app_name)
                    + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
        }
    }

    /**
     * Uses the top margin for the bottom edge too, so spacing above and below the view is equal.
     */
    private LinearLayout.LayoutParams createViewLayoutParamsBottomTop() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top));
        return layoutParams;
    }

    /**
     * Type 14 stores an entity id, so the display name is used first, then the name, then the raw
     * id. Other types show the remote value. A null field gives null.
     */
    private String getFieldDisplayValue(FormField2 field) {
        if (field == null) {
            return null;
        } else if (field.getType().equals(14)) {
            // An empty value returns null before parseLong can be given "".
            if (TextUtils.isEmpty(field.getLocalValue())) {
                return null;
            }
            String displayName = entityRepo.getDisplayName(Long.parseLong(field.getLocalValue()));
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
            String shortName = entityRepo.getNameById(Long.parseLong(field.getLocalValue()));
            if (!TextUtils.isEmpty(shortName)) {
                return shortName;
            }
            return field.getLocalValue();
        } else {
            return field.getRemoteValue();
        }
    }

    private void bindRadioGroupListener(RadioGroup radioGroup, final FormField2 field) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any radio choice can change computed fields, so values are recalculated on every
                // change.
                recalculateValues();
            }
        });

    }

    // Joins the configured fields' values, whitespace removed, as "id-value" pairs separated by "-"
    private String buildFormKey() {
        StringBuilder key = new StringBuilder();
        // Example: configs A and B with values "12 34" and "x" give "A-1234-B-x". Fields whose
        // value is empty or only whitespace add nothing, not even a separator, and no usable
        // values give "".
        ArrayList<WorkFieldsUniqueConfiguration> list = this.uniqueConfigStore.getUniqueConfigsForWorkSpec(this.selectedId);
        int valid = 0;
        for (int i = 0; i < list.size(); i++) {
            WorkFieldsUniqueConfiguration configuration = list.get(i);
            String displayValue = getFieldDisplayValue(this.fieldsByKey.get(configuration.getFormFieldUniqueId()));
            if (!TextUtils.isEmpty(displayValue)) {
                // All whitespace is removed, so values differing only in spacing give the same
                // key.
                String cleanValue = displayValue.replaceAll("\\s", "");
                if (!TextUtils.isEmpty(cleanValue)) {
                    if (valid > 0) {
                        key.append("-");
                    }
                    key.append(configuration.getFormFieldUniqueId()).append("-").append(cleanValue);
                    valid++;
                }
            }
        }
        return key.toString();
    }

    // Fills the field from the linked form field if one is configured, otherwise from the linked answer
    private void applySectionValue(FormField2 targetField) {
        // Only the first config whose target matches the field's unique id (ignoring case) is
        // used.
        in.dorsanex.effortplus.model.FieldSpec2 fieldValue = null;
        for (in.dorsanex.effortplus.model.FieldSpec2 field : fieldValues) {
            String key = targetField.getFieldSpecUniqueId();
            if (key != null && key.equalsIgnoreCase(field.getTargetFieldUniqueId())) {
                fieldValue = field;
                break;
            }
        }
        if (fieldValue == null) {
            return;
        }
        // A source field found in the form spec takes priority; the answer store is tried only
        // when none is found there.
        Long linkedSectionId = fieldSpecStore.getIdByUniqueIdInForm(fieldValue.getSourceFieldUniqueId(), lastFieldId);
        if (linkedSectionId != null) {
            // A lastUpdateTime of 0 means there is no source record to copy from.
            if (lastUpdateTime != 0L && linkedSectionId != null) {
                in.dorsanex.effortplus.model.FormField matchedField = formFieldsDao.findFieldBySpecId(lastUpdateTime, linkedSectionId);
                if (matchedField != null) {
                    copyFieldValue(targetField, matchedField, null);
                }
            }
            // Returns even when no value was copied, so the answer store is not tried once the
            // source is a form field.
            return;
        }
        Long referenceFieldSpecId = fieldStore.getFieldSpecIdByUniqueId(fieldValue.getSourceFieldUniqueId());
        if (lastUpdateTime != 0L && referenceFieldSpecId != null) {
            in.dorsanex.effortplus.model.Answer matchedInterval = sectionFieldRepo.findFieldBySpec(lastUpdateTime, referenceFieldSpecId);
            if (matchedInterval != null) {
                copyFieldValue(targetField, null, matchedInterval);
            }
        }
    }

    /**
     * Fills the field from the selected record's matching form field, using the first config whose
     * target matches (ignoring case).
     */
    private void applyRecordValue(FormField2 targetField) {
        in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration relation = null;
        for (in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration candidate : jobRecords) {
            String key = targetField.getFieldSpecUniqueId();
            if (key != null && key.equalsIgnoreCase(candidate.getCopyToWorkFormFieldSpecUniqueId())) {
                relation = candidate;
                break;
            }
        }
        if (relation == null) {
            return;
        }
        Long referencedFormSpecId = fieldSpecStore.getIdByUniqueIdInForm(relation.getCopyFromWorkFormFieldSpecUniqueId(), formRepo.getFormSpecIdByFormId(this.selectedId));
        // A selectedId of 0 means no record is selected, so nothing is copied.
        if (referencedFormSpecId != null && selectedId != 0L && referencedFormSpecId != null) {
            in.dorsanex.effortplus.model.FormField matchedField = formFieldsDao.findFieldBySpecId(selectedId, referencedFormSpecId);
            if (matchedField != null) {
                copyFieldValue(targetField, matchedField, null);
            }
        }
    }

    // Shrinks a captured image to the field's size limit, then refreshes the form.
    private class FileSaveTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField2 field;
        Integer maxBytes;

		FileSaveTask(String path, FormField2 field) {
			this.path = path;
			this.field = field;
			// The configured image size is multiplied by 1024, so a setting of 200 gives a limit
			// of 204800; with no enabled, positive size no compression happens.
			if (field.getImageSizeEnabled() != null && this.field.getImageSizeEnabled() && this.field.getImageSize() != null && this.field.getImageSize() > 0) {
				this.size = this.field.getImageSize() * 1024;
			}
		}
        @Override
        protected Void doInBackground(Void... params) {
            if(size!=null && size>0) {
                AppUtils.compressImage(context, path, size);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void file) {
            // This runs on the UI thread. It records the file length on disk, clears the media id,
            // then rebuilds the form. The arguments differ depending on whether the field already
            // has a view or row view.
            MediaValue fileVal = field.getFile();
            File fileObj = new File(fileVal.getLocalPath());
            fileVal.setFileSize(fileObj.length());
            fileVal.setMediaId(null);
            if(field!=null && field.getView()==null && field.getLayout()==null) {
                rebuildForm(false, true,RefreshReason.FromNormal);
            }
            else{
                rebuildForm(true, false,RefreshReason.FromNormal);
            }

        }
        FormField2 fileImage;
        Integer length;
        FormField2 formField2;
        Integer imageSizeValue;
		Integer size;
    }

    // Copies the value of a source field or answer into the target field, converting between field types.
    private void copyFieldValue(FormField2 field, FormField inputField,
                                Answer answer) {
        // The source is inputField when it is present. The answer is read only when inputField is
        // null.
        if (inputField != null) {
            FieldSpec fieldSpec2 = fieldSpecStore.getCachedFieldSpec(inputField.getFieldSpecId());

            // When the target spec is in the cached store, copied media goes to form files. When
            // it is not, the else branch uses the section stores below.
            FieldSpec fieldSpec = fieldSpecStore.getCachedFieldSpec(field.getFieldSpecId());

            if (fieldSpec != null) {

                // Option ids differ between specs, so the option is matched by its text, ignoring
                // case. If several choices match, the last one wins. A remote value that is not
                // numeric makes parseLong throw.
                if (fieldSpec2.getFieldType() == 5 && fieldSpec.getFieldType() == 5) {
                    if (!TextUtils.isEmpty(inputField.getRemoteValue())) {


                        String value = optionStore.getValueById(Long.parseLong(inputField.getRemoteValue()));
                        List<String> choices = optionStore.getValuesByFieldSpec(fieldSpec.getFieldSpecId());

                        if (value != null && choices != null && choices.size() > 0) {
                            for (String choice : choices) {
                                if (value.equalsIgnoreCase(choice)) {
                                    Long id = optionStore.findValueId(fieldSpec.getFieldSpecId(),
                                            choice);
                                    field.setRemoteValue(id == null ? null
                                            : id + "");
                                }
                            }
                        }

                    }

                } else if (fieldSpec2.getFieldType() == 17 && fieldSpec.getFieldType() == 17) {
                    // Values of these types are copied only when both specs carry the same type
                    // extra.
                    if (fieldSpec2.getFieldTypeExtra().equals(fieldSpec.getFieldTypeExtra())) {
                        field.setLocalValue(inputField.getLocalValue());
                        field.setRemoteValue(inputField.getRemoteValue());
                    }
                } else if (fieldSpec.getFieldType() == fieldSpec2.getFieldType() && fieldSpec.getFieldType() != 22 && fieldSpec.getFieldType() != 12 && fieldSpec.getFieldType() != 27 && fieldSpec.getFieldType() != 13
                        && fieldSpec.getFieldType() != 33) {
                    field.setRemoteValue(inputField
                            .getRemoteValue());
                    field.setLocalValue(inputField
                            .getLocalValue());
                } else if ((fieldSpec.getFieldType() != 2)
                        && fieldSpec.getFieldType() != 16) {
                    // A type 9 target accepts a value only from a type 2 source. Any other source
                    // leaves it unchanged.
                    if (fieldSpec.getFieldType() == 9) {
                        if (fieldSpec2.getFieldType() == 2) {
                            field.setRemoteValue(inputField
                                    .getRemoteValue());
                            field.setLocalValue(inputField
                                    .getLocalValue());
                        }
                    } else if (fieldSpec.getFieldType() == 1) {
                        // A type 19 source value is parsed and re-formatted in the app's date
                        // format. Its local value is copied as it is.
                        if (inputField.getRemoteValue() != null && fieldSpec2.getFieldType() == 19) {
                            field.setRemoteValue(AppUtils.getDateFormat(context).format(in.dorsanex.common.DateUtils2.parseDate(inputField.getRemoteValue())));
                            field.setLocalValue(inputField
                                    .getLocalValue());
                        } else {
                            // A throwaway field with the source's type renders the source value as
                            // display text. Only the remote value of the target is set, and its
                            // local value is left as it was.
                            FormField2 dummyField = new FormField2();
                            dummyField.setRemoteValue(inputField.getRemoteValue());
                            dummyField.setLocalValue(inputField.getLocalValue());
                            dummyField.setType(fieldSpec2.getFieldType());
                            dummyField.setFieldSpecId(fieldSpec2.getFieldSpecId());
                            field.setRemoteValue(getDisplayValue(dummyField));

                        }
                    } else if (fieldSpec.getFieldType() == 22 ||
                            fieldSpec.getFieldType() == 12 ||
                            fieldSpec.getFieldType() == 27 ||
                            fieldSpec.getFieldType() == 13 ||
                            fieldSpec.getFieldType() == 33) {
                        // Media is copied only between media types. The source file record is
                        // cloned under the target's spec ids and saved. If the source has no
                        // record, nothing is written.
                        if (fieldSpec2.getFieldType() == 22 ||
                                fieldSpec2.getFieldType() == 12 ||
                                fieldSpec2.getFieldType() == 27 ||
                                fieldSpec2.getFieldType() == 13 ||
                                fieldSpec2.getFieldType() == 33) {

                            MediaValue attachment = new MediaValue();
                            MediaValue formFileFromDb = formFileRepository.findFormFileByUniqueId(inputField.getFieldSpecUniqueId(), inputField.getLocalFormId());
                            if (formFileFromDb != null) {
                                attachment.setMediaId(formFileFromDb.getMediaId());
                                attachment.setLocalPath(formFileFromDb.getLocalPath());
                                attachment.setFieldSpecId(field.getFieldSpecId());
                                attachment.setLocalFormId(field.getLocalFormId());
                                attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                attachment.setFileSize(formFileFromDb.getFileSize());
                                attachment.setFieldSpecUniqueId(field.getFieldSpecUniqueId());
                                attachment.setFileName(formFileFromDb.getFileName());
                                attachment.setStatus(formFileFromDb.getStatus());
                                attachment.setMimeType(formFileFromDb.getMimeType());
                                attachment.setThumbnailPath(formFileFromDb.getThumbnailPath());
                                attachment.setDownloadRequested(formFileFromDb.getDownloadRequested());
                                formFileRepository.saveFormFile(attachment);

                            }
                        }
                    }

                } else if (fieldSpec2.getFieldType() == 2
                        || fieldSpec2.getFieldType() == 16) {
                    field.setRemoteValue(inputField
                            .getRemoteValue());
                    field.setLocalValue(inputField
                            .getLocalValue());
                }

            } else {

                // When the target spec is not in the cache, it is looked up in the section field
                // store. In this path the field must be a SectionViewField for media copies, or
                // the cast throws.
                FieldSpec fieldSpec1OffLine = fieldStore.getFieldSpecById(field.getFieldSpecId());

                if (fieldSpec1OffLine != null) {
                    if (fieldSpec2.getFieldType() == 5 && fieldSpec1OffLine.getFieldType() == 5) {
                        if (!TextUtils.isEmpty(inputField.getRemoteValue())) {


                            String value = optionStore.getValueById(Long.parseLong(inputField.getRemoteValue()));
                            // The target's options come from the section value store, while the
                            // source text is still resolved through the form option store.
                            List<String> choices = sectionFieldValueStore.getValuesByFieldSpec(fieldSpec1OffLine.getFieldSpecId());

                            if (value != null && choices != null && choices.size() > 0) {
                                for (String choice : choices) {
                                    if (value.equalsIgnoreCase(choice)) {
                                        Long id = sectionFieldValueStore.findIdByFieldSpecAndValue(fieldSpec1OffLine.getFieldSpecId(),
                                                choice);
                                        field.setRemoteValue(id == null ? null
                                                : id + "");
                                    }
                                }
                            }

                        }

                    } else if (fieldSpec1OffLine.getFieldType() == fieldSpec2.getFieldType() && fieldSpec1OffLine.getFieldType() != 22 && fieldSpec1OffLine.getFieldType() != 12 && fieldSpec1OffLine.getFieldType() != 27 && fieldSpec1OffLine.getFieldType() != 13
                            && fieldSpec1OffLine.getFieldType() != 33) {
                        field.setRemoteValue(inputField
                                .getRemoteValue());
                        field.setLocalValue(inputField
                                .getLocalValue());
                    } else if ((fieldSpec1OffLine.getFieldType() != 2)
                            && fieldSpec1OffLine.getFieldType() != 16) {
                        if (fieldSpec1OffLine.getFieldType() == 9) {
                            if (fieldSpec2.getFieldType() == 2) {
                                field.setRemoteValue(inputField
                                        .getRemoteValue());
                                field.setLocalValue(inputField
                                        .getLocalValue());
                            }
                        } else if (fieldSpec1OffLine.getFieldType() == 1) {
                            if (inputField.getRemoteValue() != null && fieldSpec2.getFieldType() == 19) {
                                field.setRemoteValue(AppUtils.getDateFormat(context).format(in.dorsanex.common.DateUtils2.parseDate(inputField.getRemoteValue())));
                                field.setLocalValue(inputField
                                        .getLocalValue());
                            } else {
                                FormField2 dummyField = new FormField2();
                                dummyField.setRemoteValue(inputField.getRemoteValue());
                                dummyField.setLocalValue(inputField.getLocalValue());
                                dummyField.setType(fieldSpec2.getFieldType());
                                dummyField.setFieldSpecId(fieldSpec2.getFieldSpecId());
                                field.setRemoteValue(getDisplayValue(dummyField));

                            }
                        } else if (fieldSpec1OffLine.getFieldType() == 22 ||
                                fieldSpec1OffLine.getFieldType() == 12 ||
                                fieldSpec1OffLine.getFieldType() == 27 ||
                                fieldSpec1OffLine.getFieldType() == 13 ||
                                fieldSpec1OffLine.getFieldType() == 33) {
                            if (fieldSpec2.getFieldType() == 22 ||
                                    fieldSpec2.getFieldType() == 12 ||
                                    fieldSpec2.getFieldType() == 27 ||
                                    fieldSpec2.getFieldType() == 13 ||
                                    fieldSpec2.getFieldType() == 33) {

                                // The section instance id comes from the target, so the copied
                                // file is tied to that section row.
                                SectionViewField attachment1 = (SectionViewField) field;

                                Attachment attachment = new Attachment();
                                MediaValue formFileFromDb = formFileRepository.findFormFileByUniqueId(inputField.getFieldSpecUniqueId(), inputField.getLocalFormId());
                                if (formFileFromDb != null) {
                                    attachment.setMediaId(formFileFromDb.getMediaId());
                                    attachment.setLocalPath(formFileFromDb.getLocalPath());
                                    attachment.setFieldSpecId(attachment1.getFieldSpecId());
                                    attachment.setLocalFormId(attachment1.getLocalFormId());
                                    attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                    attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                    attachment.setFileSize(formFileFromDb.getFileSize());
                                    attachment.setFieldSpecUniqueId(attachment1.getFieldSpecUniqueId());
                                    attachment.setFileName(formFileFromDb.getFileName());
                                    attachment.setStatus(formFileFromDb.getStatus());
                                    attachment.setMimeType(formFileFromDb.getMimeType());
                                    attachment.setThumbnailPath(formFileFromDb.getThumbnailPath());
                                    attachment.setDownloadRequested(formFileFromDb.getDownloadRequested());
                                    attachment.setSectionInstanceId(attachment1.getSectionInstanceId());
                                    mediaStore.saveSectionFile(attachment);

                                }
                            }
                        }

                    } else if (fieldSpec2.getFieldType() == 2
                            || fieldSpec2.getFieldType() == 16) {
                        field.setRemoteValue(inputField
                                .getRemoteValue());
                        field.setLocalValue(inputField
                                .getLocalValue());
                    }
                }

            }

        } else {
            if (answer != null) {
                // Both specs are looked up in the section field store, and a missing spec throws
                // on the type comparison.
                FieldSpec fieldSpec2 = fieldStore.getFieldSpecById(answer.getFieldSpecId());
                FieldSpec fieldSpec = fieldStore.getFieldSpecById(field.getFieldSpecId());

                if (fieldSpec.getFieldType() == fieldSpec2.getFieldType() && fieldSpec2.getFieldType() != 22 && fieldSpec2.getFieldType() != 12 && fieldSpec2.getFieldType() != 27 && fieldSpec2.getFieldType() != 13
                        && fieldSpec2.getFieldType() != 33) {
                    field.setRemoteValue(answer
                            .getRemoteValue());
                    field.setLocalValue(answer
                            .getLocalValue());
                } else if ((fieldSpec2.getFieldType() != 2)
                        && fieldSpec2.getFieldType() != 16) {
                    // Here the text conversion depends on the answer's spec being type 1. The
                    // value is rendered with the target spec's type and id.
                    if (fieldSpec2.getFieldType() == 1) {
                        FormField2 dummyField = new FormField2();
                        dummyField.setRemoteValue(answer.getRemoteValue());
                        dummyField.setLocalValue(answer.getLocalValue());
                        dummyField.setType(fieldSpec.getFieldType());
                        dummyField.setFieldSpecId(fieldSpec.getFieldSpecId());
                        field.setRemoteValue(getDisplayValue(dummyField));

                    } else if (fieldSpec2.getFieldType() == 22 ||
                            fieldSpec2.getFieldType() == 12 ||
                            fieldSpec2.getFieldType() == 27 ||
                            fieldSpec2.getFieldType() == 13 ||
                            fieldSpec2.getFieldType() == 33) {
                        if (fieldSpec.getFieldType() == 22 ||
                                fieldSpec.getFieldType() == 12 ||
                                fieldSpec.getFieldType() == 27 ||
                                fieldSpec.getFieldType() == 13 ||
                                fieldSpec.getFieldType() == 33) {
                            // The target must be a SectionViewField, because its section instance
                            // id is stored with the cloned file.
                            SectionViewField attachment1 = (SectionViewField) field;
                            Attachment attachment = new Attachment();
                            MediaValue formFileFromDb = formFileRepository.findFormFileByUniqueId(answer.getFieldSpecUniqueId(), answer.getLocalFormId());
                            if (formFileFromDb != null) {
                                attachment.setMediaId(formFileFromDb.getMediaId());
                                attachment.setLocalPath(formFileFromDb.getLocalPath());
                                attachment.setFieldSpecId(attachment1.getFieldSpecId());
                                attachment.setLocalFormId(attachment1.getLocalFormId());
                                attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                attachment.setFileSize(formFileFromDb.getFileSize());
                                attachment.setFieldSpecUniqueId(attachment1.getFieldSpecUniqueId());
                                attachment.setFileName(formFileFromDb.getFileName());
                                attachment.setStatus(formFileFromDb.getStatus());
                                attachment.setMimeType(formFileFromDb.getMimeType());
                                attachment.setThumbnailPath(formFileFromDb.getThumbnailPath());
                                attachment.setDownloadRequested(formFileFromDb.getDownloadRequested());
                                attachment.setSectionInstanceId(attachment1.getSectionInstanceId());
                                mediaStore.saveSectionFile(attachment);
                            }
                        }
                    }

                } else if (fieldSpec.getFieldType() == 2
                        || fieldSpec.getFieldType() == 16) {
                    field.setRemoteValue(answer
                            .getRemoteValue());
                    field.setLocalValue(answer
                            .getLocalValue());
                }
            }
        }
    }

    /**
     * Returns false for each listed type and true for every other type.
     */
    private boolean isVisibleType(FormField2 field) {
        return field.getType() != 13
                && field.getType() != 12
                && field.getType() != 22
                && field.getType() != 27
                && field.getType() != 6
                && field.getType() != 5
                && field.getType() != 25
                && field.getType() != 30;
    }

    private void showRichTextDialog(String title, String htmlString) {
        final Dialog tipsDialog = new Dialog(context);
        tipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipsDialog.setContentView(R.layout.rich_text_content_dialog);
        WebView webView = tipsDialog.findViewById(R.id.rtf_web_view);
        TextView content = tipsDialog.findViewById(R.id.content_title);
        content.setText(title);
        tipsDialog.setCanceledOnTouchOutside(false);
        // A null string leaves the web view empty, but the dialog still shows.
        if (htmlString != null) {
            // Content that contains no HTML tag is shown with its line breaks kept.
            String regex = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>";
            Pattern htmlPattern = Pattern.compile(regex);
            Matcher one = htmlPattern.matcher(htmlString);
            if (one.find()) {
                webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
            } else {
                // Plain text has its newlines turned into <br/> so the line breaks survive HTML
                // rendering.
                String copy = htmlString.replaceAll("\n", "<br/>");
                webView.loadDataWithBaseURL(null, copy, "text/html", "UTF-8", null);
            }
        }
        Button closeBtn = tipsDialog.findViewById(R.id.rich_text_content_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.show();
    }

    private boolean isProtectedField(FormField2 f) {
        // This is always false while enabled is off or the field is null. Otherwise it is true
        // when the skeleton spec id matches any of the listed columns.
        return enabled && f != null && (AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.GeoLocation, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.SiteID, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.TemperatureSensorsData, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.TemperatureSensorsRefreshTime, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserName, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserPerformedLocalActivity, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserPerformedRemoteActivity, f.getSkeletonFormFieldSpecId()));
    }

    private void showHtmlDialog(String content, Integer action) {
        String newData = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(content);
        // The content is wrapped in a full document before loadData receives it.
        newData = "<html><body>" + newData + "</body></html>";
        final Dialog tipsDialog = new Dialog(context);
        tipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipsDialog.setContentView(R.layout.dialog);
        // Back and outside touches dismiss the dialog without starting any capture.
        tipsDialog.setCancelable(true);
        Button acceptButton = (Button) tipsDialog.findViewById(R.id.buttonAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                // Accept leads to signature capture when the action equals captureAction, which
                // starts as 3. Any other action leads to picking an image.
                if (action == captureAction) {
                    startSignatureCapture(13);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        Button declineButton = (Button) tipsDialog.findViewById(R.id.buttonDecline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        WebView webview = (WebView) tipsDialog.findViewById(R.id.wb_webview);
        webview.setScrollbarFadingEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        // JavaScript follows the app-wide setting rather than staying always on or always off.
        webview.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptDisabled());
        webview.getSettings().setUserAgentString("AndroidWebView");
        // The cache is cleared so an earlier page is not shown in place of the new content.
        webview.clearCache(true);
        webview.loadData(newData, "text/html", "UTF-8");
        tipsDialog.show();
    }

    // Adds a button that opens the linked form, unless a unique-instance rule blocks it.
    void addItemButton(final FormField2 field, LinearLayout linearLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View argView) {
                // The clicked field is remembered so a later result can be written back to it.
                focusedItem = field;

                Long localFormId = formSpecRepo
                        .getIdByUniqueId(field.getTypeExtraForm());

                boolean checkInstance = AppUtils.hasOpenInstance(submissionInstanceConfigDao,
                        formSpecRepo.getUniqueId(localFormId));
                boolean checkInstance2 = AppUtils.hasUnfilledInstance(submissionInstanceConfigDao, formSpecRepo.getUniqueId(localFormId));
                boolean isDependencyAvailable = AppUtils.hasUnfilledDependency(submissionDependencyDao, formSpecRepo.getUniqueId(localFormId));

                // The form opens directly only when it has no open instance, no unfilled instance
                // and no unfilled dependency.
                if (!checkInstance && !isDependencyAvailable && !checkInstance2) {
                    openFormPicker(field, localFormId);
                } else if (checkInstance && submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecRepo.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    boolean resp = submissionInstanceConfigDao
                            .isSelfCheck(formSpecRepo.getUniqueId(localFormId));
                    // When the self check is off, the form opens even though an open instance
                    // exists.
                    if (!resp) {
                        openFormPicker(field, localFormId);
                    } else {
                        String formFilledMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecRepo.getUniqueId(localFormId)));
                        if (formFilledMessage != null) {
                            // A configured failure message is shown trimmed. Without one, a fixed
                            // text is shown.
                            Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (checkInstance && !submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecRepo.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    // An open instance blocks nothing when its config is not active for this
                    // employee.
                    openFormPicker(field, localFormId);
                } else if (checkInstance2 && submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecRepo.getUniqueId(localFormId))), settings.getEmployeeId())) {
                    openFormPicker(field, localFormId);
                } else if (checkInstance2 && !submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecRepo.getUniqueId(localFormId))), settings.getEmployeeId())) {
                    // The message lookup here uses the close-form id, not the instance id used in
                    // the check above.
                    String formFilledMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecRepo.getUniqueId(localFormId)));
                    if (formFilledMessage != null) {
                        Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if (isDependencyAvailable && submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecRepo.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    openFormPicker(field, localFormId);
                } else if (isDependencyAvailable && !submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecRepo.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    // The dependency's config id is used both for the activity check and for the
                    // message lookup.
                    String formFilledMessage = submissionInstanceConfigDao.getFailureMessage(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecRepo.getUniqueId(localFormId)));
                    if (formFilledMessage != null) {
                        Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The button is attached before it is stored on the field, so the field's view is never
        // set to a detached button.
        linearLayout.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.attachButton(linearLayout, button, appContext);
    }

    /**
     * Applies the first field value whose unique id matches the field's spec unique id, ignoring
     * case, and returns true. It returns false when the list is null, the id is null, or nothing
     * matches.
     */
    boolean applyMatchingOption(FormField2 field) {

        String fieldSpecUnique = field.getFieldSpecUniqueId();
        if (fieldValues != null) {
            for (FieldSpec2 fieldValue : fieldValues) {
                if (fieldSpecUnique != null && fieldSpecUnique.equalsIgnoreCase(fieldValue.getTargetFieldUniqueId())) {
                    field.setAutofillFieldEditable(fieldValue.getEditable());
                    return true;
                }
            }
        }
        return false;
    }

  enum RefreshReason {

    FromOnActivityResult,
    FromSectionAdd,
    FromSectionDelete,
    FromNormal,
    FromExpandCollapseIndividual,
    FromExpandCollapseAll;

  }

    @TargetApi(11)
    public void renderSection(FormField2 item, LinearLayout formLayout, boolean putCondition, boolean decendingOrder, RefreshReason refreshReason, boolean incmoingStateofButton, boolean isConsolidatedView) {
        // Values are recomputed before the group is read, so display values, color rules and
        // visibility criteria below see current data; the same call runs again after the group is
        // built.
        if (editMode) {
            recalculateValues();
        }

        // The group's fields are looked up by the item's group spec id; this assumes the map has
        // an entry, since the list is iterated right away without a null check.
        final List<FormField2> fieldGroup = (List) item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId());
        List<FormField2> formFieldForVisibilityList = new ArrayList<>();
        List<FormField2> formFieldForImportOrderList = new ArrayList<>();

        // Split the group once: fields marked for the consolidated view go to one list, all others
        // to the import-order list, and each field lands in exactly one of them.
        for (FormField2 formField2 : fieldGroup) {
            if (formField2.isVisibilityDependsOnOtherFields()) {
                formFieldForVisibilityList.add(formField2);
                continue;
            }
            formFieldForImportOrderList.add(formField2);
        }

        LinearLayout targetLayout = (LinearLayout) ((Activity) context).findViewById(R.id.formLinearLayout);
        if (formLayout != null) {
            targetLayout = formLayout;
        }

        final LinearLayout groupLayout = new LinearLayout(context);
        groupLayout.setOrientation(LinearLayout.VERTICAL);
        groupLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_shape));

        if (isConsolidatedView) {
            groupLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        }

        // A re-render reuses existing field layouts only if this section already owns a group
        // layout; otherwise it falls back to a full build.
        if (putCondition && item.getGroupLayout() == null) {
            putCondition = false;
        }

        // Expand/collapse-all skips building the group unless the caller passes the button's
        // incoming state as true, which always forces a build.
        boolean addNewLayout = refreshReason != RefreshReason.FromExpandCollapseAll;

        if (incmoingStateofButton) {
            addNewLayout = true;
        }

        // In edit mode the first child of the group is a RelativeLayout header; any old header is
        // emptied and removed before a new one is put at index 0, so only one header exists.
        if (editMode) {
            if (groupLayout.getChildAt(0) != null && groupLayout.getChildAt(0) instanceof RelativeLayout) {
                RelativeLayout layoutToRemove = (RelativeLayout) groupLayout.getChildAt(0);
                layoutToRemove.removeAllViews();
                groupLayout.removeViewAt(0);
            }

            RelativeLayout relative = new RelativeLayout(context);
            // The header title is shown only when the first field has display text and is
            // collapsed, so a collapsed group still shows a summary line.
            if (fieldGroup != null && fieldGroup.size() > 0 && !TextUtils.isEmpty(getDisplayValue(fieldGroup.get(0))) && fieldGroup.get(0).getCollapsed()) {
                TextView titleBar = new TextView(context);
                titleBar.setText(getDisplayValue(fieldGroup.get(0)));
                titleBar.setPadding(0, 0, 0, 0);
                titleBar.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams titleBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleBarLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleBarLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
                titleBarLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleBarLayoutParams.bottomMargin = 0;
                titleBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                titleBar.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

                relative.addView(titleBar, titleBarLayoutParams);
            }

            groupLayout.addView(relative, 0);
        }

        if (addNewLayout) {

            int fieldcount;

            // Edit mode walks the whole group; view mode walks only one of the two split lists, so
            // the index "a" means a different list in each mode.
            if (editMode) {
                fieldcount = fieldGroup.size();
            } else if (isConsolidatedView) {
                fieldcount = formFieldForVisibilityList.size();
            } else {
                fieldcount = formFieldForImportOrderList.size();
            }

            int hiddenCount = 0;
            boolean isEmptyfilled = false;

            for (int a = 0; a < fieldcount; a++) {

                System.currentTimeMillis();

                FormField2 field;

                if (editMode) {
                    field = fieldGroup.get(a);
                } else if (isConsolidatedView) {
                    field = formFieldForVisibilityList.get(a);
                } else {
                    field = formFieldForImportOrderList.get(a);
                }

                // Non-renderable fields are marked visible and skipped, so they never count as
                // hidden when the group-blank check runs later.
                if (!field.isVisible()) {
                    field.setItVisibleByCriteria(true);
                    continue;
                }

                // Outside edit mode only collapsed fields or the consolidated view are drawn; for
                // example, an expanded field in a normal view is skipped here.
                if (!(editMode || field.getCollapsed() || isConsolidatedView)) {
                    continue;
                }

                // In view mode a field is drawn only when its consolidated flag matches the view
                // kind, which keeps the two views from showing the same field.
                if (!editMode) {
                    boolean fieldVisibility = field.isVisibilityDependsOnOtherFields();
                    if (isConsolidatedView ? !fieldVisibility : fieldVisibility) {
                        continue;
                    }
                }

                if (field.getEditable() != null && field.getEditable() == 0) {
                    field.setItEnabledByCriteria(true);
                }

                // A displayInForm of 0 hides the field. The section row is hidden only once the
                // number of hidden fields equals the whole group size. Example: with 3 fields all
                // set to 0, the third one hides the row.
                if (field.getVisible() != null && field.getVisible() == 0) {
                    field.setItVisibleByCriteria(true);
                    hiddenCount++;

                    View view = item.getLayout();

                    if (view != null) {
                        // Hide the section row once every field in it is hidden
                        if (hiddenCount == fieldGroup.size()) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    continue;
                }

                String name = getDisplayValue(field);

                if (editMode) {
                    // The color rules are tried in order and the first rule that gives a hex color
                    // wins; if no rule matches, the edit view is reset to transparent and the
                    // stored current color becomes null.
                    if (field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getTargetFieldExpression())) {
                        String colorProgress = null;

                        for (FormFieldColorDependencyCriteria customColor : field.getFormFieldsColorDependencyCriterias()) {
                            colorProgress = AppUtils.resolveColorHex(field, customColor, fieldList, false, context);
                            View editview = field.getView();

                            if (editview != null && colorProgress != null) {
                                // The resolved value is a hex string without the leading "#", so
                                // the "#" is added here before parsing.
                                editview.setBackgroundColor(Color.parseColor("#" + colorProgress));
                            } else if (editview != null && colorProgress == null) {
                                editview.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (colorProgress != null) {
                                break;
                            }
                        }
                        field.setBackgroundColor(colorProgress);
                    }

                    List<VisibilityCriteria> criterias;
                    if (field.isVisibilityDependsOnOtherFields()) {
                        criterias = field.getVisibilityCriterias();
                    } else {
                        criterias = null;
                    }

                    LinearLayout parentLayout;
                    // With putCondition the field's existing layout is reused and filled in place;
                    // otherwise a new vertical container is created and added to the group further
                    // down.
                    if (putCondition) {
                        parentLayout = (LinearLayout) field.getLayout();
                    } else {
                        parentLayout = new LinearLayout(context);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                    }

                    field.setLayout(parentLayout);

                    // On a re-render only fields whose state may have changed are rebuilt
                    if (putCondition && (field.getComputed() == null || !field.getComputed()) && !field.isVisibilityDependsOnOtherFields() && !item.isRepeatable()
                            && (item.getIsGroupFieldSpec() == null || item.getIsGroupFieldSpec() != 1)
                            && (field.getType() != 14 || !field.isFilteringOfOtherFieldsDependsOnThis())
                            && ((field.getType() != 12 && field.getType() != 22 && field.getType() != 27 && field.getType() != 13 && field.getType() != 17)
                            || focusedItem == null || !focusedItem.equals(field))
                            && (field.getType() != 7 && field.getType() != 30)) {
                        continue;
                    }

                    int condition;

                    if (field.isVisibilityDependsOnOtherFields() && criterias != null && !criterias.isEmpty()) {

                        boolean conditionHasTrue;

                        // 0 combines the criteria with OR, anything else with AND
                        if (criterias.get(0).getConjunction() == 0) {
                            conditionHasTrue = false;
                        } else {
                            conditionHasTrue = true;
                        }

                        for (VisibilityCriteria criteria : criterias) {
                            FormField2 parentOptField = findFieldByKey(criteria.getFieldKey());

                            // Criteria whose parent field is missing, or whose parent must be
                            // visible but is hidden, are ignored and leave the running result
                            // unchanged.
                            if (parentOptField == null || (criteria.requiresVisibleField() && !parentOptField.isVisible())) {
                                continue;
                            }
                            boolean tempConditionHasTrue = AppUtils.evaluateCriteria(parentOptField, criteria);

                            if (criteria.getConjunction() == 0) {
                                conditionHasTrue = conditionHasTrue || tempConditionHasTrue;
                            } else {
                                conditionHasTrue = conditionHasTrue && tempConditionHasTrue;
                            }
                        }

                        // When the combined result is true, the action of the first criterion
                        // applies; otherwise 0 is used, which means no action.
                        if (conditionHasTrue) {
                            condition = criterias.get(0).getAction();
                        } else {
                            condition = 0;
                        }

                        int isRequiredVal = 0;
                        if (criterias != null && criterias.size() > 0 && criterias.get(0).getAction() != null) {
                            isRequiredVal = criterias.get(0).getAction();
                        }

                        // Action 1 hides the field and clears its value, display value and media
                        // references, so hidden input is never kept. The name is cleared too, so
                        // the controls below bind empty text.
                        if (condition == 1) {
                            field.setValue(null);
                            field.setValue(null);
                            MediaValue media = field.getFile();
                            if (media != null) {
                                media.setFileName(null);
                                media.setStatus(null);
                                media.setMediaId(null);
                                media.setLocalPath(null);
                            }
                            field.setValue(null);
                            field.setValue(null);
                            parentLayout.setVisibility(View.GONE);
                            field.setItVisibleByCriteria(false);
                            fieldGroup.get(a).setItVisibleByCriteria(false);

                            name = "";
                        } else {
                            if (parentLayout != null) {
                                parentLayout.setVisibility(View.VISIBLE);
                            }
                            field.setItVisibleByCriteria(true);
                            fieldGroup.get(a).setItVisibleByCriteria(true);
                        }

                        // Action 2 makes the field read-only; every other outcome, including 0,
                        // makes it editable again.
                        if (condition == 2) {
                            field.setItEnabledByCriteria(false);
                        } else {
                            field.setItEnabledByCriteria(true);
                        }

                        // Action 3 ties the required flag to the criteria result; for example,
                        // when the criteria are false the field becomes optional.
                        if (isRequiredVal == 3) {
                            field.setRequired(conditionHasTrue);
                        }
                    } else {
                        parentLayout.setVisibility(View.VISIBLE);
                        field.setItVisibleByCriteria(true);
                        field.setItEnabledByCriteria(true);
                        fieldGroup.get(a).setItVisibleByCriteria(true);
                        condition = 0;
                    }

                    // The section row is hidden when no field in the group is visible. All fields
                    // are checked, including ones this pass has not reached yet.
                    boolean fieldIsBlank = true;
                    for (FormField2 localField : fieldGroup) {
                        if (localField.isVisible()) {
                            fieldIsBlank = false;
                        }
                    }

                    View view = item.getLayout();

                    if (view != null) {
                        if (fieldIsBlank) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    // On a full build a label is created here, except for the listed types, which
                    // draw their own. On a re-render only the existing label text and required
                    // marker are refreshed.
                    if (!putCondition) {
                        // These types draw their own label
                        if (field.getType() != 10 && field.getType() != 9 && field.getType() != 1
                                && field.getType() != 2 && field.getType() != 16
                                && field.getType() != 8 && field.getType() != 18
                                && field.getType() != 28 && field.getType() != 29) {
                            createLabelView(context, field, parentLayout, true);
                        }
                    } else if (field.getLabelView() != null && field.getType() != 29) {
                        final boolean weatherEnabled;
                        if (field.getComputed() == null) {
                            weatherEnabled = false;
                        } else {
                            weatherEnabled = field.getComputed();
                        }

                        if (field.getLabelView() instanceof TextView) {
                            TextView text = (TextView) field.getLabelView();
                            // The required marker "*" is shown only for fields that are required
                            // and not read-only; a null read-only flag counts as false.
                            text.setText(Html.fromHtml("<b>" + field.getLabel() + ((field.getRequired() && !weatherEnabled) ? "*" : "") + "</b>"));

                            int colorId = getFieldTypeId(item);

                            // A result of 0 from getFieldTypeId means no section color, so the
                            // default label color is used.
                            if (colorId == 0) {
                                colorId = context.getResources().getColor(R.color.form_view_label_color);
                            }
                            text.setTextColor(colorId);
                        } else if (field.getLabelView() instanceof TextInputLayout) {
                            TextInputLayout text = (TextInputLayout) field.getLabelView();
                            text.setHint(Html.fromHtml("<b>" + field.getLabel() + ((field.getRequired() && !weatherEnabled) ? "*" : "") + "</b>"));
                        }
                    }

                    // The condition is stored before the type-specific binders run, so they and
                    // later re-renders can read the same outcome.
                    field.setFieldVisibility(condition);

                    String colorProgress = null;
                    // Each type builds its controls only on a full build (!putCondition); the
                    // update or bind call runs on every pass so it applies the current condition
                    // and value.
                    switch (field.getType()) {
                        case 11:
                            if (!putCondition) {
                                addDateTimeField(field, parentLayout);
                            }
                            bindTimeButton(field, condition, name);
                            break;
                        case 18:
                            if (!putCondition) {
                                addLocationPicker(field, parentLayout);
                            }
                            updateLocationField(field, condition, name, false);
                            break;
                        case 5:
                            if (!putCondition) {
                                addSpinnerField(field, parentLayout);
                            }
                            bindPickListSpinner(field, condition, name, 1);
                            break;
                        case 6:
                            if (!putCondition) {
                                addChoiceField(field, parentLayout, 1);
                            }
                            updatePickButton3(field, condition, name);
                            break;
                        case 7:
                            if (!putCondition) {
                                addCustomerPicker(field, parentLayout);
                            }
                            setupCustomerButton(field, condition, name);
                            break;
                        case 19:
                            if (!putCondition) {
                                addDateTimeButtons(field, parentLayout);
                            }
                            updateDateTimeButtons(field, condition, name);
                            break;
                        case 12:
                            if (!putCondition) {
                                addImageControls(field, parentLayout);
                            }
                            updateImageButtons(field, condition);
                            break;
                        case 13:
                            if (!putCondition) {
                                addSignatureControls(field, parentLayout);
                            }
                            bindSignatureControls(field, condition);
                            break;
                        case 14:
                            if (!putCondition) {
                                addEntityPicker(field, parentLayout, 1, -1);
                            }
                            updateFieldButton(field, condition, name, 1, -1);
                            break;
                        case 15:
                            if (!putCondition) {
                                addEmployeePicker(field, parentLayout);
                            }
                            updateLookupButton(field, condition, name);
                            break;
                        case 30:
                            if (!putCondition) {
                                addMultiSelectField(field, parentLayout, 1, -1);
                            }
                            rebuildTagList(field, condition, name, 1, -1);
                            break;
                        case 4:
                            if (!putCondition) {
                                setupYesNoField(field, parentLayout);
                            }
                            setupInputWidget(field, condition, name, false);
                            break;
                        case 3:
                            if (!putCondition) {
                                addDatePickerButton(field, parentLayout);
                            }
                            updatePickButton(field, condition, name);
                            break;
                        case 20:
                            if (!putCondition) {
                                addSpinnerField2(field, parentLayout);
                            }
                            setupSpinnerField(field, condition, name, 1, false);
                            break;
                        case 22:
                            if (!putCondition) {
                                addAudioControls(field, parentLayout);
                            }
                            updateMediaButtons(field, condition);
                            break;
                        case 24:
                            if (!putCondition) {
                                addSpinnerFieldWithReset(field, parentLayout);
                            }
                            setupCustomerTypeSpinner(field, condition, name, 1, false);
                            break;
                        case 32:
                            if (!putCondition) {
                                addCustomEntityPicker(field, parentLayout);
                            }
                            setupItemButton(field, condition, name);
                            break;
                        case 27:
                            if (!putCondition) {
                                addVideoControls(field, parentLayout);
                            }
                            bindVideoControls(field, condition);
                            break;
                        case 28:
                            // Type 28 is never required and has no input control here.
                            field.setRequired(Boolean.FALSE);
                            break;
                        case 29:
                            if (!putCondition) {
                                addTitleRow(field, parentLayout);
                            }
                            break;
                        case 17:
                            if (!putCondition) {
                                addMultiSelectControls(field, parentLayout, 1, -1);
                            }
                            renderMultiSelectField(field, condition, name, 1, -1);
                            break;
                        case 25:
                            if (!putCondition) {
                                addItemButton(field, parentLayout);
                            }
                            updatePickButton2(field, condition, name);
                            break;
                        case 31:
                            break;
                        default:
                            if (!putCondition) {
                                addFormField(field, parentLayout);
                            }
                            updateTextField(field, condition, name);
                            break;
                    }

                    // Dividers go between fields only, so the last field in the group gets none.
                    if (!putCondition && a < fieldGroup.size() - 1) {
                        AppUtils.addDivider(context, field, parentLayout);
                    }
                    if (!putCondition) {
                        groupLayout.addView(parentLayout);
                    }
                    // Color rules run again after a full build because the edit view for the field
                    // only exists after the type-specific control is created above.
                    if (!putCondition && field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getTargetFieldExpression())) {
                        for (FormFieldColorDependencyCriteria customColor : field.getFormFieldsColorDependencyCriterias()) {
                            colorProgress = AppUtils.resolveColorHex(field, customColor, fieldList, false, context);
                            View editview = field.getView();
                            if (editview != null && colorProgress != null) {
                                editview.setBackgroundColor(Color.parseColor("#" + colorProgress));
                            } else if (editview != null && colorProgress == null) {
                                editview.setBackgroundColor(Color.TRANSPARENT);
                            }
                            if (colorProgress != null) {
                                break;
                            }
                        }
                        field.setBackgroundColor(colorProgress);
                    }
                } else {
                    MediaValue media;
                    // In view mode a non-media field with no text is skipped, except title rows
                    // (29). Media types (12, 22, 27, 13) are skipped when the stored file has no
                    // local path and no media id, where a media id of -1 also counts as none.
                    if (field.getType() != 12 && field.getType() != 22 && field.getType() != 27
                            && field.getType() != 13) {
                        if (TextUtils.isEmpty(name) && field.getType() != 29) {
                            continue;
                        }
                        media = null;
                    } else {
                        media = formFileRepository.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());
                        if (media == null || (TextUtils.isEmpty(media.getLocalPath()) && (media.getMediaId() == null || media.getMediaId() == -1L))) {
                            continue;
                        }
                    }

                    TextView labelView;

                    if (field.getType() != 29) {
                        labelView = createLabelView(context, field, groupLayout, false);
                        labelView.setTag(item);
                        // The first drawn label with a value becomes the consolidated view's
                        // toggle. It is tagged with the group's first field and shows an expand or
                        // collapse icon based on that field's state.
                        if (!isEmptyfilled) {
                            for (int i = 0; i <= a; i++) {
                                if (isConsolidatedView) {
                                    if (getDisplayValue(formFieldForVisibilityList.get(a)) != null) {
                                        isEmptyfilled = true;
                                        break;
                                    }
                                } else {
                                    if (getDisplayValue(formFieldForImportOrderList.get(a)) != null) {
                                        isEmptyfilled = true;
                                        break;
                                    }
                                }
                            }

                            if (isConsolidatedView) {
                                labelView.setTag(fieldGroup.get(0));
                                labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        fieldGroup.get(0).getCollapsed() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse, 0);
                            }
                        }

                        // Tapping a label flips the collapsed state of every field in the group
                        // and then refreshes, so the whole section expands or collapses together.
                        labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (FormField2 fieldGr : (List<FormField2>) (List) item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId())) {
                                    fieldGr.setCollapsed(!fieldGr.getCollapsed());
                                    groupLayout.removeAllViews();
                                }
                                refreshForm(RefreshReason.FromExpandCollapseIndividual);
                            }
                        });
                    } else {
                        labelView = null;
                    }

                    new TextView(context);
                    int fieldType = field.getType();

                    // Images and signatures show a thumbnail when a local file exists. The status
                    // button appears only when the media has a server id and its status text is
                    // not "Tap to view".
                    if (fieldType == 12 || fieldType == 13) {
                        if (!TextUtils.isEmpty(media.getLocalPath())) {
                            ImageView imageView = new ImageView(context);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setAdjustViewBounds(true);
                            imageView.setImageBitmap(AppUtils.loadBitmap(media.getLocalPath(), context));
                            final MediaValue finalMedia = media;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("actionClick", "viewImage", "From form fragment",
                                            getClass().getSimpleName());
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    File file = new File(finalMedia.getLocalPath());
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        uri = Uri.fromFile(file);
                                    }
                                    intent.setDataAndType(uri, finalMedia.getMimeType());
                                    FormFragment.this.startActivity(intent);
                                }
                            });
                            groupLayout.addView(imageView, childLayoutParams);
                        }
                        String statusText = media.getStatusText(context);
                        if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            button.setText(statusText);
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap on the status button clears the status, starts a sync
                                    // and toggles the download request (a null request becomes
                                    // true), then saves and redraws the view.
                                    if (finalMedia.getMediaId() != null) {
                                        finalMedia.setStatus(null);
                                        AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                        if (finalMedia.getDownloadRequested() == null) {
                                            finalMedia.setDownloadRequested(Boolean.TRUE);
                                        } else {
                                            finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                        }
                                        FormFragment.this.formFileRepository.saveFormFile(finalMedia);
                                        FormFragment.this.refreshForm(RefreshReason.FromNormal);
                                        // The media is tracked by local id, so repeated taps keep
                                        // a single entry in the map.
                                        if (!FormFragment.this.attachmentsByLocalId.containsKey(finalMedia.getLocalId())) {
                                            FormFragment.this.attachmentsByLocalId.put(finalMedia.getLocalId(), finalMedia);
                                        }
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else if (fieldType == 17) {
                        String value = field.getValue();
                        LinearLayout valuesLayout = new LinearLayout(context);
                        valuesLayout.setOrientation(LinearLayout.VERTICAL);
                        if (!TextUtils.isEmpty(value)) {
                            // The value is a comma-separated list of entity ids. Each id is
                            // trimmed and parsed as a long, so a non-numeric entry would throw
                            // here. Example: "4, 9" gives two rows.
                            String[] ids = value.split(",");
                            String[] names = new String[ids.length];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = ids[i].trim();
                                names[i] = customEntityRepo.getName(Long.parseLong(ids[i]));
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                                valueView.setText(names[i]);
                                valueView.setTag(ids[i]);
                                String color = item.getBackgroundColor();
                                item.setView(valueView);
                                View rowView = item.getLayout();
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                setupClickableField(context, field, labelView, valueView);
                                if (Build.VERSION.SDK_INT >= 11) {
                                    valueView.setTextIsSelectable(true);
                                }
                                valuesLayout.addView(valueView, childLayoutParams);
                            }
                            groupLayout.addView(valuesLayout, childLayoutParams);
                            item.setView(valuesLayout);
                            AppUtils.addDivider(context, field, groupLayout);
                        } else {
                            TextView valueView = new TextView(context);
                            valueView.setText("No Data");
                            valueView.setTextSize(16.0F);
                            groupLayout.addView(valueView, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else if (fieldType == 22) {
                        // Audio and video get a play button only when the local file really exists
                        // on disk; the download or status button follows under the same rule as
                        // images.
                        if (!TextUtils.isEmpty(media.getLocalPath()) && AppUtils.fileExists(media.getLocalPath())) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            String color = item.getBackgroundColor();
                            item.setView(button);
                            View rowView = item.getLayout();
                            if (color != null) {
                                button.setBackgroundColor(Color.parseColor("#" + color));
                                rowView.setBackgroundColor(Color.parseColor("#" + color));
                            }
                            button.setText(context.getResources().getString(R.string.play_audio_form));
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("actionClick", "audioPlay", "From form fragment",
                                            getClass().getSimpleName());
                                    if (!TextUtils.isEmpty(finalMedia.getLocalPath())) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        File file = new File(finalMedia.getLocalPath());
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } else {
                                            uri = Uri.fromFile(file);
                                        }
                                        intent.setDataAndType(uri, finalMedia.getMimeType());
                                        FormFragment.this.startActivity(intent);
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                        }
                        String statusText = media.getStatusText(context);
                        if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            button.setText(statusText);
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalMedia.getMediaId() != null) {
                                        finalMedia.setStatus(null);
                                        AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                        if (finalMedia.getDownloadRequested() == null) {
                                            finalMedia.setDownloadRequested(Boolean.TRUE);
                                        } else {
                                            finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                        }
                                        FormFragment.this.formFileRepository.saveFormFile(finalMedia);
                                        FormFragment.this.refreshForm(RefreshReason.FromNormal);
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else {
                        switch (fieldType) {
                            case 27: {
                                if (!TextUtils.isEmpty(media.getLocalPath()) && AppUtils.fileExists(media.getLocalPath())) {
                                    Button button = new Button(context);
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        button.setAllCaps(true);
                                    }
                                    button.setBackgroundResource(0);
                                    String color = item.getBackgroundColor();
                                    item.setView(button);
                                    View rowView = item.getLayout();
                                    if (color != null) {
                                        button.setBackgroundColor(Color.parseColor("#" + color));
                                        rowView.setBackgroundColor(Color.parseColor("#" + color));
                                    }
                                    button.setText(context.getResources().getString(R.string.play_video_form));
                                    final MediaValue finalMedia = media;
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppUtils.logEvent("actionClick", "videoPlay", "From form fragment",
                                                    getClass().getSimpleName());
                                            if (!TextUtils.isEmpty(finalMedia.getLocalPath())) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                File file = new File(finalMedia.getLocalPath());
                                                Uri uri;
                                                if (Build.VERSION.SDK_INT >= 24) {
                                                    uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                } else {
                                                    uri = Uri.fromFile(file);
                                                }
                                                intent.setDataAndType(uri, finalMedia.getMimeType());
                                                FormFragment.this.startActivity(intent);
                                            }
                                        }
                                    });
                                    groupLayout.addView(button, childLayoutParams);
                                }
                                String statusText = media.getStatusText(context);
                                if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                                    Button button = new Button(context);
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        button.setAllCaps(true);
                                    }
                                    button.setBackgroundResource(0);
                                    button.setText(statusText);
                                    final MediaValue finalMedia = media;
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (finalMedia.getMediaId() != null) {
                                                finalMedia.setStatus(null);
                                                AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                                if (finalMedia.getDownloadRequested() == null) {
                                                    finalMedia.setDownloadRequested(Boolean.TRUE);
                                                } else {
                                                    finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                                }
                                                FormFragment.this.formFileRepository.saveFormFile(finalMedia);
                                                FormFragment.this.refreshForm(RefreshReason.FromNormal);
                                            }
                                        }
                                    });
                                    groupLayout.addView(button, childLayoutParams);
                                    AppUtils.addDivider(context, field, groupLayout);
                                }
                                break;
                            }
                            case 28: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                                valueView.setText(name);
                                groupLayout.addView(valueView, childLayoutParams);
                                break;
                            }
                            case 29: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(Color.BLACK);
                                valueView.setTypeface(Typeface.DEFAULT_BOLD);
                                // Title rows use the hosting activity's section color, so the
                                // context must be a BaseActivity.
                                valueView.setBackgroundColor(((BaseActivity) context).getPrimaryColor());
                                valueView.setText(field.getLabel());
                                groupLayout.addView(valueView, createViewLayoutParams());
                                break;
                            }
                            case 30: {
                                // Type 30 holds comma-separated employee ids, and each one becomes
                                // its own selectable row followed by a divider.
                                String value = field.getValue();
                                if (!TextUtils.isEmpty(value)) {
                                    String[] ids = value.split(",");
                                    String[] names = new String[ids.length];
                                    for (int i = 0; i < ids.length; i++) {
                                        ids[i] = ids[i].trim();
                                        names[i] = employeeStore.getEmployeeName(Long.parseLong(ids[i]));
                                        TextView valueView = new TextView(context);
                                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                        valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                                        valueView.setText(names[i]);
                                        valueView.setTag(ids[i]);
                                        String color = field.getBackgroundColor();
                                        item.setView(valueView);
                                        View rowView = field.getLayout();
                                        if (color != null) {
                                            valueView.setBackgroundColor(Color.parseColor("#" + color));
                                            rowView.setBackgroundColor(Color.parseColor("#" + color));
                                        }
                                        setupClickableField(context, field, labelView, valueView);
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            valueView.setTextIsSelectable(true);
                                        }
                                        groupLayout.addView(valueView, childLayoutParams);
                                        AppUtils.addDivider(context, field, groupLayout);
                                    }
                                    break;
                                }
                                TextView valueView = new TextView(context);
                                valueView.setText("No Data");
                                valueView.setTextSize(16.0F);
                                groupLayout.addView(valueView, childLayoutParams);
                                AppUtils.addDivider(context, field, groupLayout);
                                break;
                            }
                            default: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                                String color = item.getBackgroundColor();
                                item.setView(valueView);
                                View rowView = item.getLayout();
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                setupClickableField(context, field, labelView, valueView);
                                // Type 19 values are parsed and shown in the app's date format;
                                // empty values show a gray "No Data".
                                if (field.getType() == 19) {
                                    if (TextUtils.isEmpty(name)) {
                                        valueView.setText("No Data");
                                        valueView.setTextColor(Color.GRAY);
                                        valueView.setTextSize(16.0F);
                                    } else {
                                        Date date = DateUtils.parseDate(name);
                                        valueView.setText(AppUtils.getDateFormat(context.getApplicationContext()).format(date));
                                    }
                                } else if (TextUtils.isEmpty(name)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16.0F);
                                } else {
                                    valueView.setText(name);
                                }
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                if (Build.VERSION.SDK_INT >= 11) {
                                    valueView.setTextIsSelectable(true);
                                }
                                groupLayout.addView(valueView, childLayoutParams);
                                // In view mode no dividers are added in the consolidated view or
                                // after the last field.
                                if (a < fieldGroup.size() - 1 && !isConsolidatedView) {
                                    AppUtils.addDivider(context, field, groupLayout);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // The group is detached from any old parent before it is added, because a view with a
            // parent cannot be added again.
            if (groupLayout.getParent() != null) {
                ((ViewGroup) groupLayout.getParent()).removeView(groupLayout);
            }

            LinearLayout.LayoutParams parentChildLayoutParams3 = createViewLayoutParamsBottomTop();

            // The consolidated view uses the bottom/top layout params; the normal view uses the
            // shared child params.
            if (isConsolidatedView) {
                if (targetLayout != null) {
                    targetLayout.addView(groupLayout, parentChildLayoutParams3);
                }
            } else if (targetLayout != null) {
                targetLayout.addView(groupLayout, childLayoutParams);
            }

            item.setGroupLayout(groupLayout);

            // After a build in edit mode, visibility follows the first field's collapsed state. If
            // it is collapsed, every field layout is hidden; if not, each field is shown according
            // to its own visible flag.
            if (editMode && fieldGroup != null && fieldGroup.size() > 0) {
                for (int i = 0; i < fieldGroup.size(); i++) {
                    if (fieldGroup.get(0).getCollapsed()) {
                        if (fieldGroup.get(i).getLayout() != null) {
                            fieldGroup.get(i).getLayout().setVisibility(View.GONE);
                        }
                    } else if (fieldGroup.get(i).isVisible()) {
                        if (fieldGroup.get(i).getLayout() != null) {
                            fieldGroup.get(i).getLayout().setVisibility(View.VISIBLE);
                        }
                    } else if (fieldGroup.get(i).getLayout() != null) {
                        fieldGroup.get(i).getLayout().setVisibility(View.GONE);
                    }
                }
            }

            // Values are recalculated once the controls exist. Focus goes back to the last item
            // only if it is not an editable field, so an editable field that already has focus is
            // left alone.
            if (editMode) {
                recalculateValues();

                if (focusedView != null) {
                    if (lastItem != null && lastItem.getInputView() != null && !isEditableField(lastItem)) {
                        focusField(focusedView, lastItem);
                    }
                }
            }
        }
    }

    @Override
    public void loadForm(Long formSpecId, Long formId, boolean editMode, Long workId) {
        this.editMode = editMode;
        autoFillToday = true;
        enabled = true;
        // With a null formSpecId nothing is loaded, but the edit, autofill and enabled flags set
        // above are still changed.
        if (formSpecId != null) {
            this.formSpecId = formSpecId;
            // Unboxing throws NullPointerException if formId is null. Callers must pass 0 for a
            // new form rather than null.
            long formIdValue = formId;
            currentFormId = formIdValue;
            // In view mode an existing form may have been saved against an older spec, so the spec
            // id is taken from the stored form. A stored spec id of 0 means none was found, and
            // the id passed in is kept.
            if (formIdValue != 0L && !this.editMode) {
                long specIdOfForm = formRepo.getFormSpecIdByFormId(formIdValue);
                this.formSpecId = specIdOfForm == 0L ? this.formSpecId : specIdOfForm;
            }
            // In edit mode the form is always shown against the newest version of its spec. This
            // runs after the step above, so in edit mode the latest version wins over both the
            // passed and the stored spec id.
            if (this.editMode) {
                Long latestVersionId = formSpecRepo.getLatestVersionId(this.formSpecId);
                if (latestVersionId != null) {
                    this.formSpecId = latestVersionId;
                }
            }
            showMessageDialog(context.getString(in.dorsanex.siemens.R.string.loading));
            try {
                // Blocks the calling thread until the load task finishes, so the form data is
                // loaded before loadForm returns. An interrupt or a failure inside the task is
                // swallowed, and the form is then left with whatever was loaded.
                new DataLoadTask().execute(new Void[0]).get();
            } catch (InterruptedException | ExecutionException e) {}
        }
    }

    void addImageControls(FormField2 field, LinearLayout layoutTop) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        LinearLayout editRow = new LinearLayout(context);
        editRow.setOrientation(0);
        Button viewButton = new Button(context);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 14) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setEnabled(true);
        field.getFile();
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setSubViewId(FormFragment.this.playAction);
                field.setSubView(viewButton);
                FormFragment.this.focusedItem = field;
                FormFragment.this.focusCurrentField();
                in.dorsanex.effortplus.model.MediaValue media = field.getFile();
                if (!TextUtils.isEmpty(media.getLocalPath())) {
                    // Open the local file with an external viewer
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    File file = new File(media.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                        intent.addFlags(3);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, media.getMimeType());
                    if (intent.resolveActivity(FormFragment.this.context.getPackageManager()) != null) {
                        FormFragment.this.startActivity(intent);
                    } else {
                        Log.d("FormFragment", "No Intent available to handle action");
                    }
                } else if (TextUtils.isEmpty(media.getLocalPath()) && media.getMediaId() != null) {
                    // No local copy: toggle the download request for the remote media
                    AppUtils.initAnalytics(FormFragment.this.appContext);
                    AppUtils.logAnalyticsEvent("actionClick", "viewMedia", "From form", RefreshReason.class.getSimpleName());
                    if (media.getMediaId() != null) {
                        media.setLocalPath(null);
                        // A null flag counts as "not requested", so the first click requests a
                        // download. After that each click flips the flag, so a second click
                        // cancels the pending request.
                        if (media.getDownloadRequested() == null) {
                            media.setDownloadRequested(Boolean.TRUE);
                        } else {
                            media.setDownloadRequested(!media.getDownloadRequested());
                        }
                        if (media.getDownloadRequested()) {
                            viewButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.downloading_image));
                        } else {
                            viewButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download_image));
                        }
                        FormFragment.this.formFileRepository.saveMedia(media);
                        // The media is recorded once per local id, so repeated clicks do not queue
                        // duplicates for syncMedia.
                        if (!FormFragment.this.attachmentsByLocalId.containsKey(media.getLocalId())) {
                            FormFragment.this.attachmentsByLocalId.put(media.getLocalId(), media);
                        }
                        FormFragment.this.restartFileTransfer();
                    }
                }
            }
        });
        viewButton.setId(in.dorsanex.siemens.R.id.view_button);
        editRow.addView(viewButton, buildHalfWeightParams());
        Button deleteButton = new Button(context);
        if (sdkInt >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(in.dorsanex.siemens.R.string.delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                in.dorsanex.effortplus.model.MediaValue media = field.getFile();
                String path = media.getLocalPath();
                media.setLocalPath(null);
                media.setMediaId(null);
                // The field is cleared and the form rebuilt before the file is touched. So the
                // value is gone from the form even if the file is kept or the delete fails.
                FormFragment.this.rebuildForm(true, false, RefreshReason.FromNormal);
                // Only files inside the app's media directory are deleted
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // A file that another field still references is kept. The method returns
                    // quietly with no toast.
                    if (FormFragment.this.isValueInUse(path)) {
                        return;
                    }
                    if (new File(path).delete()) {
                        Toast.makeText(FormFragment.this.context, "Deleted " + path, 0).show();
                    } else {
                        Toast.makeText(FormFragment.this.context, "Could not delete " + path, 1).show();
                    }
                }
            }
        });
        deleteButton.setId(in.dorsanex.siemens.R.id.delete_button);
        editRow.addView(deleteButton, buildHalfWeightParams());
        editRow.setId(in.dorsanex.siemens.R.id.edit_controls_layout);
        container.addView(editRow, fieldLayoutParams);
        LinearLayout pickRow = new LinearLayout(context);
        pickRow.setOrientation(0);
        Button captureButton = new Button(context);
        if (sdkInt >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(in.dorsanex.siemens.R.string.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                // Request code 12 identifies a camera capture result, and focusedItem tells the
                // result handler which field gets the image.
                FormFragment.this.startImageCapture(12);
            }
        });
        captureButton.setId(in.dorsanex.siemens.R.id.capture_button);
        pickRow.addView(captureButton, buildHalfWeightParams());
        Button pickButton = new Button(context);
        if (sdkInt >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_image);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                // Request code 3 identifies a gallery pick result for the focused field.
                FormFragment.this.pickImage(3);
            }
        });
        pickRow.addView(pickButton, buildHalfWeightParams());
        container.addView(pickRow, fieldLayoutParams);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_button);
        layoutTop.addView(container, fieldLayoutParams);
        field.setLayout(container);
        // The container is the field's view, in which updateImageButtons finds the buttons; the
        // view button is registered as the action button only when it is clicked.
        field.setView(container);
    }

    void refreshForm(RefreshReason reason) {
        Context context = this.context;
        // If the fragment has no context, no refresh is scheduled and refreshPending stays as it
        // was.
        if (context != null) {
            showMessageDialog(context.getString(in.dorsanex.siemens.R.string.loading));
            // The 250 ms delay lets the loading dialog appear before the rebuild blocks the UI
            // thread. The Thread object is used only as a Runnable: the handler runs it on the
            // handler's own thread, and no new thread is started. refreshPending is cleared only
            // after the rebuild finishes.
            handler.postDelayed(new Thread(new Runnable() {
                @Override
                public void run() {
                    FormFragment.this.rebuildForm(true, false, reason);
                    FormFragment.this.dismissDialog();
                    FormFragment.this.refreshPending = false;
                }
            }), 250L);
        }
    }

    void addTitleRow(FormField2 field, LinearLayout rowField) {
        TextView titleView = new TextView(context);
        titleView.setTextColor(-16777216);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(field.getLabel());
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(0);
        titleRow.addView(titleView, buildFullWeightParams());
        // The cast assumes the hosting activity is a BaseActivity; any other host throws
        // ClassCastException. The section colour is also stored on the field so later restyling
        // can reuse it.
        titleRow.setBackgroundColor(((BaseActivity) context).getPrimaryColor());
        rowField.addView(titleRow, createWeightedLayoutParams());
        field.setLayout(titleRow);
        field.setBackgroundColor(Integer.toHexString(((BaseActivity) context).getPrimaryColor()));
    }

    @Override
    public Long resolveWorkId(DatabaseWrapper db, boolean httpMode) {
        return saveFormForCurrentUser(httpMode, false);
    }

    void addLocationPicker(FormField2 field, LinearLayout layoutTop) {
        if (field.getComputed() != null) {
            field.getComputed().booleanValue();
        }
        LinearLayout labelLayout = new TextInputLayout(context);
        ImageView helpIcon = new ImageView(context);
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        inputRow.setOrientation(0);
        helpIcon.setImageResource(in.dorsanex.siemens.R.drawable.show_help_text_icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -2);
        EditText locationText = new EditText(context);
        locationText.setId(in.dorsanex.siemens.R.id.pick_location_edittext);
        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        // 1 is InputType TYPE_CLASS_TEXT and 524288 TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        locationText.setInputType(1 | 524288);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_location_button);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_a_location);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                FormFragment.this.focusedItem = field;
                Intent intent = new Intent(FormFragment.this.context, LocationPickerFromMapActivity.class);
                try {
                    // Start the map at the current "lat,lng" value when there is one
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.getRemoteValue().indexOf(",") != -1) {
                        String[] coordinates = field.getRemoteValue().split(",", -1);
                        intent.putExtra("latitude", Double.parseDouble(coordinates[0]));
                        intent.putExtra("longitude", Double.parseDouble(coordinates[1]));
                    }
                    FormFragment.this.startActivityForResult(intent, 7);
                } catch (NumberFormatException e) {}
            }
        });
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        container.addView(inputRow);
        labelLayout.addView(locationText, fieldLayoutParams);
        inputRow.addView(labelLayout, buildFullWeightParams());
        inputRow.addView(helpIcon, iconParams);
        String helpText = in.dorsanex.effortplus.dao.FieldSpecExtraStore.getInstance(context).getHelpText(field.getFieldSpecId());
        // The help icon is shown only when the help text has something other than whitespace.
        if (!TextUtils.isEmpty(helpText) && !helpText.trim().isEmpty()) {
            helpIcon.setVisibility(0);
        } else {
            helpIcon.setVisibility(8);
        }
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                AlertDialog dialog = new AlertDialog.Builder(FormFragment.this.context).setTitle("Info").setMessage(helpText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        container.addView(pickButton, fieldLayoutParams);
        layoutTop.addView(container, fieldLayoutParams);
        // Both branches attach the same listener, and line 352 attaches it again anyway. So focus
        // changes always reach this fragment for location fields, whatever the rule flags are.
        if (formulaEnabled && field.getUseInComputed() || hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis()) {
            locationText.setOnFocusChangeListener(this);
        } else if (validationEnabled && field.getValidationEnabled()) {
            locationText.setOnFocusChangeListener(this);
        }
        field.setLayout(container);
        // The container is the field's view, in which updateLocationField finds the edit text and
        // the pick button.
        field.setView(container);
        field.setLabelView(labelLayout);
        locationText.setTag(field);
        locationText.setOnFocusChangeListener(this);
        labelLayout.setId(in.dorsanex.siemens.R.id.label_for_view);
        AppUtils.applyFieldStyle(layoutTop, labelLayout, appContext);
        setNextActionListener(locationText, field);
        AppUtils.applyEditTextStyle(locationText, appContext);
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(uri);
        startActivity(intent);
    }

    public void applyDefaultFromParent(FormField2 field, HashMap<String, Object> map) {
        // Type 15 fields are named "<parentKey>_<fieldId>" and take their value from the parent entity's form
        if (field.getType().intValue() == 15 && !map.containsKey(field.getSelector()) && !TextUtils.isEmpty(field.getSelector())) {
            String parentKey = field.getSelector().split("_")[0];
            if (map.containsKey(parentKey) && map.get(parentKey) != null) {
                // Assumes the parent entity exists; a null result from getCustomEntity throws
                // NullPointerException.
                in.dorsanex.effortplus.model.CustomEntityDto parentEntity = customEntityRepo.getCustomEntity(Long.parseLong(map.get(parentKey).toString()));
                String allowedSpecIds = in.dorsanex.effortplus.dao.AllowedEntitiesDao.getInstance(context).getVisibleEntitySpecIds();
                Long parentFormId = parentEntity.getClientFormId();
                if (parentFormId != null && parentFormId.longValue() != 0L) {
                    Long parentFormSpecId = formRepo.getFormSpecIdByFormId(parentFormId);
                    if (parentFormSpecId != null) {
                        String fieldKey = field.getSelector().split("_")[1];
                        in.dorsanex.effortplus.model.FieldSpec fieldSpec = fieldSpecStore.getFieldSpec(parentFormSpecId, fieldKey);
                        if (fieldSpec != null) {
                            in.dorsanex.effortplus.model.FormField parentField = formFieldsDao.getFieldBySpec(parentFormId, fieldSpec.getId());
                            // The parent's value is copied only if the entity it points to has an
                            // allowed spec id. The check is a substring match against the
                            // allowed-id string, so id "1" also matches inside "12".
                            if (parentField != null && parentField.getLocalValue() != null
                                    && allowedSpecIds.contains(customEntityRepo.getCustomEntity(Long.parseLong(parentField.getLocalValue())).getCustomEntitySpecId().toString())) {
                                map.put(field.getSelector(), parentField.getLocalValue());
                            }
                        }
                    }
                }
            }
        }
    }

    void addMultiSelectField(FormField2 field, LinearLayout rowField, int fieldType, int view) {
        LinearLayout selectedList = new LinearLayout(context);
        selectedList.setOrientation(1);
        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        String localValue = field.getLocalValue();
        if (!TextUtils.isEmpty(localValue)) {
            // The local value is a list of customer ids, either bracketed or not, for example "[3,
            // 7]" becomes ids "3" and "7". Each id must parse as a long, or parseLong throws.
            String[] ids = localValue.replace("[", "").replace("]", "").trim().split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout itemRow = new LinearLayout(context);
                    itemRow.setOrientation(0);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    nameParams.leftMargin = 0;
                    nameParams.rightMargin = 0;
                    nameParams.topMargin = 0;
                    nameParams.bottomMargin = 0;
                    TextView nameView = new TextView(context);
                    nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    nameView.setPadding(0, 10, 0, 5);
                    nameView.setText(customerStore.getCustomerName(Long.parseLong(ids[i])));
                    itemRow.addView(nameView, nameParams);
                    LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2, -2);
                    removeParams.leftMargin = 6;
                    removeParams.rightMargin = 0;
                    removeParams.topMargin = 0;
                    removeParams.bottomMargin = 0;
                    TextView removeView = new TextView(context);
                    removeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    removeView.setPadding(0, 10, 0, 5);
                    removeView.setText(" X ");
                    // The id is kept in the view tag so that each remove handler deletes its own
                    // entry. The handler then refreshes the whole form instead of removing just
                    // this row.
                    removeView.setTag(in.dorsanex.siemens.R.id.delete_list_item, ids[i]);
                    removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            String tag = (String) clicked.getTag(in.dorsanex.siemens.R.id.delete_list_item);
                            String currentValue = field.getLocalValue();
                            if (!TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(tag)) {
                                String[] currentIds = currentValue.split(",");
                                field.setLocalValue(AppUtils.removeItem(currentIds, tag));
                            }
                            FormFragment.this.focusedItem = field;
                            FormFragment.this.refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    itemRow.addView(removeView, removeParams);
                    selectedList.addView(itemRow, childLayoutParams);
                    AppUtils.styleListLayout(context, selectedList);
                }
                selectedList.setBackgroundColor(context.getResources().getColor(in.dorsanex.siemens.R.color.light_grey));
            }
        }
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                FormFragment.this.focusedItem = field;
                boolean empty = TextUtils.isEmpty(field.getLocalValue());
                String[] selectedIds = null;
                if (!empty) {
                    String value = field.getLocalValue();
                    if (!TextUtils.isEmpty(value)) {
                        selectedIds = value.replaceAll(" ", "").split(",");
                    }
                } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    // Map remote customer ids to local ones where known
                    String value = field.getRemoteValue();
                    if (!TextUtils.isEmpty(value)) {
                        // The result of replace is discarded; spaces are removed instead by the
                        // trim below. Remote ids with no local customer are passed on unchanged.
                        value.replace(" ", "");
                        selectedIds = value.split(",");
                        for (int i = 0; i < selectedIds.length; i++) {
                            selectedIds[i] = selectedIds[i].trim();
                            Long localId = FormFragment.this.customerStore.getCustomerIdByRemoteId(Long.parseLong(selectedIds[i]));
                            if (localId != null) {
                                selectedIds[i] = "" + localId;
                            }
                        }
                    }
                }
                List emptyCriteria = new ArrayList<>();
                // Filtering criteria are applied only when fieldType is 1; for other types the
                // picker gets an empty list.
                List criteria = fieldType == 1 ? FormFragment.this.resolveDisplayValues(field, 1) : emptyCriteria;
                Intent intent = new Intent(FormFragment.this.context, CustomersActivity.class);
                intent.putExtra("ids", selectedIds);
                intent.putExtra("filteringCriterias", (ArrayList) criteria);
                intent.setAction("pick_multi_customers");
                // The selection comes back in onActivityResult with request code 34, and
                // focusedItem tells that handler which field to update.
                FormFragment.this.startActivityForResult(intent, 34);
            }
        });
        rowField.addView(selectedList, fieldLayoutParams);
        rowField.addView(pickButton, fieldLayoutParams);
        field.setLayout(selectedList);
        field.setView(selectedList);
        field.setSubView(pickButton);
        pickButton.setText("Click to pick " + field.getLabel());
    }

    void addChoiceField(FormField2 field, LinearLayout rowField, int view) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        int index = 0;
        button.setBackgroundResource(0);
        List options = new ArrayList<>();
        // Options are loaded only when view is 1. For any other view the option list stays empty,
        // so no remote value can be marked as selected.
        if (view == 1) {
            if (field.isFilteringDependsOnOtherFields()) {
                options = optionStore.getValues(field.getFieldSpecId());
            } else {
                options = optionStore.getValues(field.getFieldSpecId());
            }
        }
        int size = options.size();
        String[] optionArray = (String[]) options.toArray(new String[options.size()]);
        // The selected flags follow the positions in optionArray, so the picker can show the
        // current choices as checked.
        boolean[] selected = new boolean[size];
        if (!TextUtils.isEmpty(field.getRemoteValue())) {
            String remoteValue = field.getRemoteValue();
            if (!TextUtils.isEmpty(remoteValue)) {
                String compact = remoteValue.replace(" ", "");
                if (!TextUtils.isEmpty(compact)) {
                    String[] values = compact.split(",");
                    if (values != null) {
                        for (; index < values.length; index++) {
                            values[index] = values[index].trim();
                            if (view == 1) {
                                // When view is 1, stored values are option ids and are turned into
                                // option labels before matching, for example "5" becomes the label
                                // of option 5. A value with no matching option is left unselected.
                                values[index] = optionStore.getValue(Long.parseLong(values[index]));
                            }
                            if (options.contains(values[index])) {
                                selected[options.indexOf(values[index])] = true;
                            }
                        }
                    }
                }
            }
        }
        button.setOnClickListener(new ValuePickerClickListener(this, field, optionArray, selected, button));
        rowField.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.applyFieldStyle(rowField, button, appContext);
    }

    //multi-select list field: selected items with a remove button each, plus a button to pick more
    void addMultiSelectControls(FormField2 field, LinearLayout parentView, int index, int position) {

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final Button multiPickButton = new Button(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            multiPickButton.setAllCaps(true);
        }

        multiPickButton.setBackgroundResource(0);


        //set multi-selected data
        String localValue = field.getLocalValue();
        if (!TextUtils.isEmpty(localValue)) {
            // Stored value looks like "[3, 7]". Brackets are stripped and it is split on commas,
            // giving "3" and " 7", which are trimmed below.
            String[] selectedListId = localValue.replace("[", "").replace("]", "").trim().split(",");
            if (selectedListId != null && selectedListId.length > 0) {
                for (int i = 0; i < selectedListId.length; i++) {
                    // Literal "null" entries are skipped so that Long.parseLong below does not
                    // receive them.
                    if (selectedListId[i].equals("null"))
                        continue;
                    selectedListId[i] = selectedListId[i].trim();
                    LinearLayout childLayout = new LinearLayout(context);
                    childLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    final TextView textView = new TextView(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    else
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    textView.setPadding(0, 10, 0, 5);
                    // Each id must be numeric, or Long.parseLong throws NumberFormatException and
                    // building the field fails.
                    textView.setText(entityRepo.getEntityName(Long.parseLong(selectedListId[i])));
                    childLayout.addView(textView, lp);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 6;
                    lp.rightMargin = 0;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    TextView cross_textView = new TextView(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        cross_textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    else
                        cross_textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    cross_textView.setPadding(0, 10, 0, 5);
                    cross_textView.setText(" X ");
                    // The row's own id is kept on the remove view so the shared click listener
                    // knows which entry to drop.
                    cross_textView.setTag(R.id.delete_list_item, selectedListId[i]);
                    cross_textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String deletetag = (String) v.getTag(R.id.delete_list_item);
                            String modifyStringofId = null;
                            // The value is read again at click time because earlier removals may
                            // have changed it since the rows were built.
                            String localValue = field.getLocalValue();
                            if (!TextUtils.isEmpty(localValue) && !TextUtils.isEmpty(deletetag)) {
                                String[] IdList = localValue.split(",");
                                modifyStringofId = AppUtils.removeId(IdList, deletetag);
                                field.setLocalValue(modifyStringofId);
                            }
                            // The field is marked as focused before the refresh so the rebuilt
                            // form can return to it.
                            focusedItem=field;
                            refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    childLayout.addView(cross_textView, lp);
                    layout.addView(childLayout, childLayoutParams);
                    AppUtils.updateListLayout(context, layout);
                }
                // The grey background is applied only when the field already has a selection.
                layout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }
        multiPickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                focusedItem = field;
                String[] selectedListId = null;
                // A local value takes precedence. The remote value is used only when there is no
                // local one.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    String localValue = field.getLocalValue();
                    if (!TextUtils.isEmpty(localValue))
                        selectedListId = localValue.replaceAll(" ", "").split(",");
                } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    String remoteValue = field.getRemoteValue();
                    if (!TextUtils.isEmpty(remoteValue)) {
                        remoteValue.replace(" ", "");
                        selectedListId = remoteValue.split(",");
                        //map remote ids to local ids where known
                        for (int i = 0; i < selectedListId.length; i++) {
                            selectedListId[i] = selectedListId[i].trim();
                            Long cId = entityRepo.getLocalId(Long.parseLong(selectedListId[i]));
                            if (cId != null) {
                                selectedListId[i] = cId + "";
                            }
                        }
                    }
                }
                List<FilterCriteria> filteringCriterias;
                // Filtering criteria are built only when index is 1. Otherwise the picker gets an
                // empty list.
                if (index == 1)
                    filteringCriterias = resolveDisplayValues(field, 1);
                else
                    filteringCriterias = new ArrayList<>();

                Intent intent = new Intent(context, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", selectedListId);
                intent.putExtra("filteringCriterias", (ArrayList)filteringCriterias);
                // The field's type extra holds the entity type id and must parse as a long.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                // Request code 9 marks this result as a multi-select pick when it comes back.
                startActivityForResult(intent, 9);
            }

        });
        // The list goes in above the pick button, and both are stored on the field so later
        // refreshes can reach them.
        parentView.addView(layout, fieldLayoutParams);
        parentView.addView(multiPickButton, fieldLayoutParams);

        field.setView(layout);
        field.setSubView(multiPickButton);
        multiPickButton.setText("Click to pick " + field.getLabel());
    }

    @Override
    public void updateActionStatus(Long SpecId, Long formid, boolean editMode, boolean enabled, boolean canEdit, boolean deleteData) {
        this.editMode = editMode;
        this.canEdit = canEdit;
        this.enabled = enabled;
        this.fromCustomer = enabled;
        if (SpecId != null) {
            formSpecId = SpecId;
            currentFormId = formid;
            // parentRowId is looked up from the spec id passed in, before it is replaced below.
            parentRowId = formSpecRepo.getLatestVersionId(formSpecId);
            // When an existing form is opened outside edit mode, the form's own spec takes over,
            // unless the lookup returns 0.
            if (currentFormId != 0 && !this.editMode) {

                long formSpecId = formRepo.getFormSpecIdByFormId(currentFormId);
                if (formSpecId != 0) {
                    this.formSpecId = formSpecId;

                }
            }

            // The spec id is then moved to its latest version, but only when one with a positive
            // id exists.
            Long id = formSpecRepo.getLatestVersionId(formSpecId);

            if (id != null && id > 0) {
                formSpecId = id;
            }

            showMessageDialog(context.getString(R.string.loading));
            DataLoadTask loadTask = new DataLoadTask(deleteData);
            try {
                // get() blocks the calling thread until the load task finishes, so the form is
                // loaded when this method returns.
                loadTask.execute().get();
            } catch (InterruptedException e) {

            } catch (ExecutionException e) {

            }
        }

    }

    public void openFormPicker(FormField2 field, Long id) {
        ArrayList<FormFilteringCriteria> criteria = resolveRelatedDisplayValues(field, 1, null);

        Intent intent = FormsMultiSelectActivity.createIntent(context, id, FormsMultiSelectActivity.ActivityMode.PICK, currentFormId, null, null, criteria);
        // Request code 31 marks this result as a form pick.
        startActivityForResult(intent, 31);
    }

    // Writes the result of a picker, camera, scanner or contact activity into the focused field.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        long localId;
        EffortApplication.setPendingRequest(null);
        super.onActivityResult(requestCode, resultCode, data);
        File file;
        Cursor cursor;
        MediaValue formFile;

        final boolean compressMedias = settings.getBoolean("compressMedias", false);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    formFile = focusedItem.getFile();
                    formFile.setUploadRequested(true);
                    Uri uri = data.getData();
                    if (uri != null && "content".equals(uri.getScheme())) {
                        try {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                if (compressMedias) {
                                    formFile.setPath(capturedFilePath);
                                    formFile.setMimeType("image/jpeg");
                                    AppUtils.compressImage(capturedFilePath, context);
                                } else {
                                    formFile.setPath(capturedFilePath);
                                    formFile.setMimeType(cursor.getString(1));
                                }
                                cursor.close();
                            } else {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (uri != null && "file".equals(uri.getScheme()) && !isInsideAppData(uri.getPath())) {
                        AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                        if (compressMedias) {
                            formFile.setPath(capturedFilePath);
                            formFile.setMimeType("image/jpeg");
                            AppUtils.compressImage(capturedFilePath, context);
                        } else {
                            formFile.setMimeType(data.getType());
                            formFile.setPath(capturedFilePath);
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (formFile.getMimeType() != null && formFile.getMimeType().startsWith("image/")) {
                        if (compressMedias) {
                            new FileSaveTask(capturedFilePath, focusedItem).execute();
                        } else {
                            File file2 = new File(formFile.getPath());
                            if (file2.length() == 0L || !file2.exists()) {
                                formFile.setPath(null);
                                formFile.setLocalAvailable(false);
                            } else {
                                formFile.setSize(file2.length());
                            }
                            formFile.setRemoteUrl(null);
                            if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                                rebuildForm(false, true, RefreshReason.FromNormal);
                            } else {
                                rebuildForm(true, false, RefreshReason.FromNormal);
                            }
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 4: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    formFile = focusedItem.getFile();
                    formFile.setUploadRequested(true);
                    Uri uri = data.getData();
                    if (uri != null && "content".equals(uri.getScheme())) {
                        try {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                formFile.setPath(capturedFilePath);
                                formFile.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (uri != null && "file".equals(uri.getScheme()) && !isInsideAppData(uri.getPath())) {
                        AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                        formFile.setMimeType(data.getType());
                        formFile.setPath(capturedFilePath);
                    } else {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (formFile.getMimeType() != null && formFile.getMimeType().startsWith("image/")) {
                        File file2 = new File(formFile.getPath());
                        if (file2.length() == 0L || !file2.exists()) {
                            formFile.setPath(null);
                            formFile.setLocalAvailable(false);
                        } else {
                            formFile.setSize(file2.length());
                        }
                        formFile.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 13: {
                    String capturedPath = capturedFilePath;
                    if (capturedPath == null) {
                        break;
                    }
                    if (compressMedias) {
                        AppUtils.compressImage(capturedPath, context);
                    }
                    MediaValue capturedMedia = focusedItem.getFile();
                    capturedMedia.setUploadRequested(true);
                    capturedMedia.setMimeType("image/png");
                    capturedMedia.setPath(capturedFilePath);
                    capturedMedia.setRemoteUrl(null);
                    File file3 = new File(capturedFilePath);
                    if (file3.length() == 0L || !file3.exists()) {
                        capturedMedia.setPath(null);
                        capturedMedia.setLocalAvailable(false);
                    } else {
                        capturedMedia.setSize(file3.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                        break;
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                        break;
                    }
                }
                case 6: {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    if (!(focusedItem.getView() == null || !(focusedItem.getView() instanceof EditText))) {
                        ((EditText) focusedItem.getView()).setText(scanResult);
                    }
                    break;
                }
                case 1:
                    localId = data.getLongExtra("localCustomerId", 0L);
                    if (localId != 0L && customerStore.existsCustomerId(localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(customerStore.getCustomerName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);

                            if (focusedItem.getIdentifier() != null && focusedItem.getIdentifier().equals(EffortProvider.FormFieldIdentifiers.CUSTOMER)) {
                                prefillFormFields();
                            }
                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + settings.getString("label_customer_singular", "Customer").toLowerCase());
                        }
                    }
                    updateDependentLists(focusedItem, localId);
                    recalculateValues();
                    break;
                case 31:
                    localId = data.getLongExtra("localFormId", 0L);
                    if (localId != 0L) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(formRepo.getNameByLocalId(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);
                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + settings.getString("label_form_singular", "Form").toLowerCase());
                        }
                    }
                    break;
                case 35:
                    localId = data.getLongExtra("localCustomEntityId", 0L);
                    if (localId != 0L && customEntityRepo.existsById(localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(customEntityRepo.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);
                        }
                    } else {
                        CustomEntitySpec entityType = entityTypeStore.getSpec(Long
                                .parseLong(focusedItem.getCustomEntityTypeExtra()));
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + entityType.getName());
                        }
                    }
                    recalculateValues();
                    break;
                case PICK_ENTITY_ACTIVITY:
                    localId = data.getLongExtra("localEntityId", 0L);
                    if (localId != 0L && entityRepo.entityExists(Long.parseLong(focusedItem.getTypeExtra()), localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(entityRepo.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick " + focusedItem.getLabel());
                        }
                    }
                    recalculateValues();
                    break;
                case 9: {
                    capturePending = true;
                    ArrayList<String> localIds = data.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> localidsSelected = new ArrayList<String>();
                    if (localIds != null && localIds.size() > 0) {
                        for (int i = 0; i < localIds.size(); i++) {
                            localidsSelected.add(localIds.get(i));
                        }
                        String selected = TextUtils.join(", ", localidsSelected);
                        focusedItem.setValue(selected);
                        if ((focusedItem.getView() instanceof LinearLayout)) {
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        refreshForm(RefreshReason.FromOnActivityResult);
                    }
                    recalculateValues();
                    break;
                }
                case 20: {
                    Uri contact = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor contactCursor = context.getContentResolver().query(contact,
                            projection, null, null, null);
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        contactCursor.moveToFirst();
                        contactPhone = contactCursor.getString(contactCursor.getColumnIndex(projection[0]));
                    } else {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.pick_contact_error), Toast.LENGTH_SHORT).show();
                    }
                    if (contactCursor != null) {
                        contactCursor.close();
                    }

                    if (!(focusedItem.getView() == null || !(focusedItem.getView() instanceof EditText))) {
                        ((EditText) focusedItem.getView()).setText(contactPhone);
                    }
                    break;
                }
                case 7: {
                    String lat = data.getStringExtra("latitude");
                    String lng = data.getStringExtra("longitude");
                    focusedItem.setValue(lat + "," + lng);
                    if (!(focusedItem.getView() instanceof LinearLayout && ((LinearLayout) focusedItem.getView()).getChildAt(0) instanceof LinearLayout)) {
                        break;
                    }
                    LinearLayout geoView = ((LinearLayout) ((LinearLayout) focusedItem.getView()).getChildAt(0));
                    ((TextInputLayout) (geoView).getChildAt(0)).getEditText().setText(lat + "," + lng);
                    if ((!hasChildren || !focusedItem.isFilteringOfOtherFieldsDependsOnThis()) && (!hasFocusRule || !focusedItem.isVisibilityOfOtherFieldsDependsOnThis())) {
                        break;
                    }
                    refreshForm(RefreshReason.FromOnActivityResult);
                    break;
                }
                case PICK_EMPLOYEE_ACTIVITY:
                    localId = data.getLongExtra("localEmployeeId", 0L);
                    if (data.hasExtra("in.dorsanex.effortplus.workSharingEmpIds")) {
                        choiceList = data.getStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds");
                        lastQuery = TextUtils.join(",", choiceList);
                        placeholderText = employeeStore.getFirstNames(lastQuery);
                    }
                    if (localId != 0L && employeeStore.existsRowId(localId)) {
                        if (focusedItem.getValidationEnabled() != null && focusedItem.getValidationEnabled()) {
                            validationEnabled = true;
                        } else {
                            validationEnabled = false;
                        }
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(employeeStore.getEmployeeName(localId) + (focusedItem.getIdentifier() == null ? "" : placeholderText));
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a Employee");
                        }
                    }
                    recalculateValues();
                    break;
                case PICK_AUDIO_ACTIVITY: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    cursor = null;
                    try {
                        long sizeOfFile = 0;
                        String filePath = "";
                        String mimeType = "";
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);
                            cursor.moveToFirst();

                            filePath = cursor.getString(0) != null && !cursor.getString(0).isEmpty() ? cursor.getString(0) : AppUtils.getPath(context, uri);
                            mimeType = cursor.getString(1);
                            sizeOfFile = Long.parseLong(cursor.getString(2));
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            filePath = AppUtils.getPath(context, uri);
                            File inputFile = new File(uri.getPath());
                            sizeOfFile = inputFile.length();
                            mimeType = AppUtils.getMimeType(Uri.fromFile(inputFile).toString());
                        }

                        MediaValue fileStorage = focusedItem.getFile();
                        fileStorage.setUploadRequested(true);
                        fileStorage.setCaptured(false);
                        if (TextUtils.isEmpty(filePath)) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();

                            return;
                        }
                        int defaultSize = 1024 * 1024 * 10;
                        if (sizeOfFile > (focusedItem.getImageSizeEnabled() ? focusedItem.getImageSize() * 1024 : (long) defaultSize)) {
                            Toast.makeText(context, "File size is more than acceptable size limit.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        File folder = context.getApplicationContext().getFilesDir();
                        String[] separated = mimeType.split("/");
                        String fileName = folder.getAbsolutePath() + "/doc-" + AppUtils.getUniqueFileSuffix() + "." + separated[1];

                        AppUtils.copyUriToFile(context, uri, fileName);
                        fileStorage.setPath(fileName);
                        fileStorage.setMimeType(mimeType);

                        fileStorage.setLocalAvailable(true);

                        file = new File(fileStorage.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            fileStorage.setPath(null);
                            fileStorage.setLocalAvailable(false);
                        } else {
                            fileStorage.setSize(file.length());
                        }
                        fileStorage.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                }
                case 17: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    try {
                        MediaValue attachment = focusedItem.getFile();
                        attachment.setUploadRequested(true);
                        attachment.setCaptured(false);
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;

                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                int defaultStorageValueVideo = settings.getInt("pickVideoFileSizeRestriction", 20);
                                long sizeOfFile = Long.parseLong(cursor.getString(2));
                                if (sizeOfFile > defaultStorageValueVideo * 1024 * 1024) {
                                    Toast.makeText(context, "File size exceeds,should be less than or equal to " + defaultStorageValueVideo + " MB.", Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                attachment.setPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            attachment.setMimeType(data.getType());
                            if (TextUtils.isEmpty(data.getType())) {
                                attachment.setMimeType(AppUtils.getMimeType(uri.getPath()));
                            }
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            attachment.setPath(uri.getPath());
                        }

                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("video/")) {
                            attachment.setLocalAvailable(true);
                        } else {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                        file = new File(attachment.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            attachment.setPath(null);
                            attachment.setLocalAvailable(false);
                        } else {
                            attachment.setSize(file.length());
                        }
                        attachment.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 16: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    try {
                        MediaValue attachment = focusedItem.getFile();
                        attachment.setUploadRequested(true);
                        attachment.setCaptured(false);
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;

                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                attachment.setPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            attachment.setMimeType(data.getType());
                            if (TextUtils.isEmpty(data.getType())) {
                                attachment.setMimeType(AppUtils.getMimeType(uri.getPath()));
                            }
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            attachment.setPath(uri.getPath());
                        }

                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("audio/")) {
                            attachment.setLocalAvailable(true);
                        } else {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                        file = new File(attachment.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            attachment.setPath(null);
                            attachment.setLocalAvailable(false);
                        } else {
                            attachment.setSize(file.length());
                        }
                        attachment.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 22: {
                    capturePending = false;
                    if (capturedFilePath == null) {
                        break;
                    }
                    MediaValue attachment = focusedItem.getFile();
                    attachment.setUploadRequested(true);
                    attachment.setLocalAvailable(true);
                    attachment.setCaptured(true);
                    attachment.setPath(capturedFilePath);
                    attachment.setRemoteUrl(null);
                    attachment.setMimeType("audio/3gpp");
                    file = new File(capturedFilePath);
                    if (file.length() == 0 || !file.exists()) {
                        attachment.setPath(null);
                        attachment.setLocalAvailable(false);
                    } else {
                        attachment.setSize(file.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 34: {
                    ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> localCustomersSelected = new ArrayList<String>();
                    if (localCustomerIds != null && localCustomerIds.size() > 0) {
                        for (int i = 0; i < localCustomerIds.size(); i++) {
                            localCustomersSelected.add(localCustomerIds.get(i));
                        }
                        String selected = TextUtils.join(", ", localCustomersSelected);
                        focusedItem.setValue(selected);
                        if ((focusedItem.getView() instanceof LinearLayout)) {
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        refreshForm(RefreshReason.FromOnActivityResult);
                    }
                    recalculateValues();
                    break;
                }
                case 33: {
                    capturePending = false;
                    if (capturedFilePath == null) {
                        break;
                    }
                    Log.i("FormFragment", "PickerviewField: " + focusedItem);
                    MediaValue attachment = focusedItem.getFile();
                    attachment.setUploadRequested(true);
                    attachment.setLocalAvailable(true);
                    attachment.setCaptured(true);
                    attachment.setPath(capturedFilePath);
                    attachment.setRemoteUrl(null);
                    attachment.setMimeType("audio/3gpp");
                    file = new File(capturedFilePath);
                    if (file.length() == 0 || !file.exists()) {
                        attachment.setPath(null);
                        attachment.setLocalAvailable(false);
                    } else {
                        attachment.setSize(file.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 27: {
                    capturePending = false;
                    MediaValue fileStorage = focusedItem.getFile();
                    fileStorage.setPath(capturedFilePath);
                    fileStorage.setUploadRequested(true);
                    fileStorage.setLocalAvailable(true);
                    fileStorage.setCaptured(true);
                    cursor = null;
                    if (data != null && data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            String scheme = uri.getScheme();
                            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                                cursor.moveToFirst();
                                if (isInsideAppData(cursor.getString(0))) {
                                    Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                fileStorage.setPath(capturedFilePath);
                                fileStorage.setMimeType(cursor.getString(1));
                            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                                if (isInsideAppData(uri.getPath())) {
                                    Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                                fileStorage.setMimeType(data.getType());
                                if (TextUtils.isEmpty(data.getType())) {
                                    fileStorage.setMimeType(AppUtils.getMimeType(uri.getPath()));
                                }
                                fileStorage.setPath(capturedFilePath);
                            }
                            fileStorage.setLocalAvailable(true);
                            if (!fileStorage.getMimeType().startsWith("video/")) {
                                Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    if (capturedFilePath == null) {
                        break;
                    }
                    fileStorage.setPath(capturedFilePath);
                    fileStorage.setRemoteUrl(null);
                    File inputFile = new File(capturedFilePath);
                    if (inputFile.length() == 0 || !inputFile.exists()) {
                        fileStorage.setPath(null);
                        fileStorage.setLocalAvailable(false);
                    } else {
                        fileStorage.setSize(inputFile.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 12: {
                    if (capturedFilePath == null) {
                        break;

                    }
                    AppUtils.processCapturedImage(capturedFilePath, context);
                    if (compressMedias) {
                        AppUtils.compressImage(capturedFilePath, context);
                        new ImageAttachTask(capturedFilePath, focusedItem).execute();
                    } else {
                        MediaValue itemImage = focusedItem.getFile();
                        itemImage.setUploadRequested(true);
                        itemImage.setMimeType("image/jpeg");
                        itemImage.setPath(capturedFilePath);
                        itemImage.setRemoteUrl(null);
                        file = new File(capturedFilePath);
                        if (file.length() == 0 || !file.exists()) {
                            itemImage.setPath(null);
                            itemImage.setLocalAvailable(false);
                        } else {
                            itemImage.setSize(file.length());
                        }
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getLayout() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        focusCurrentField();
    }

    // Tells whether a picked path resolves into this application's private data directory.
    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

	void addSignatureControls(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		LinearLayout sigLayout = new LinearLayout(context);
		sigLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		// Removing the background resource gives a flat, text-only button.
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				MediaValue file = f.getFile();

				// A local file is opened directly; otherwise, if the file exists only on the
				// server (has a media id), a click toggles its download queue state instead.
				if (!TextUtils.isEmpty(file.getLocalMediaPath())) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File f = new File(file.getLocalMediaPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
						viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(f);
					}
					viewIntent.setDataAndType(uri, file.getMimeType());
					if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(viewIntent);
					} else {
						Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
					}
				} else if (TextUtils.isEmpty(file.getLocalMediaPath()) && file.getMediaId() != null) {
					AppUtils.initAnalytics(appContext);
					AppUtils.logAnalyticsEvent("actionClick", "viewMedia",
							"From form",
							"SignatureViewer");

					if (file.getMediaId() != null) {
						file.setLocalMediaPath(null);
						// A null queue flag counts as not queued, so the first click queues the
						// download; later clicks switch it on and off.
						if (file.getDownloadQueued() == null) {
							file.setDownloadQueued(true);
						} else {
							file.setDownloadQueued(!file.getDownloadQueued());
						}
						if (file.getDownloadQueued()) {
							viewButton.setText(context.getResources().getString(R.string.download_in_queue));
						} else {
							viewButton.setText(context.getResources().getString(R.string.download));
						}
						formFileRepository.saveFormFile(file);
						// Each file is kept once per local id, so repeated clicks do not add
						// duplicate entries before the transfer restarts.
						if (!attachmentsByLocalId.containsKey(file.getLocalId())) {
							attachmentsByLocalId.put(file.getLocalId(), file);
						}
						restartFileTransfer();
					}
				}
			}
		});
		viewButton.setId(R.id.view_button);
		buttonLayout.addView(viewButton, buildHalfWeightParams());

		Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_signature);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				MediaValue file = f.getFile();
				String value = file.getLocalMediaPath();
				// The path and media id are cleared and the form is rebuilt before the file is
				// deleted, so the form never points at a removed file.
				file.setLocalMediaPath(null);
				file.setMediaId(null);
				rebuildForm(true, false,
						RefreshReason.FromNormal);

				// Only files inside the app's media directory are deleted; picked files elsewhere
				// are left on disk.
				if (!TextUtils.isEmpty(value) && value.startsWith(AppUtils.getMediaDirPath())) {
					// A file still referenced by another field is kept.
					if (isValueInUse(value)) {
						return;
					}

					if(new File(value).delete())
						Toast.makeText(context, "Deleted "+value, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, "Could not delete "+value, Toast.LENGTH_LONG).show();
				}
			}
		});
		deleteButton.setId(R.id.delete_button);
		buttonLayout.addView(deleteButton, buildHalfWeightParams());
		buttonLayout.setId(R.id.edit_controls_layout);
		sigLayout.addView(buttonLayout, fieldLayoutParams);

		LinearLayout signatureLayout = new LinearLayout(context);
		signatureLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);
		captureButton.setText(R.string.capture_signature);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				String formula = f.getFormula();
				// When the field has a formula, the HTML dialog is shown with the action code
				// instead of starting the capture or pick directly.
				if (!TextUtils.isEmpty(formula)) {
					showHtmlDialog(formula, captureAction);
				} else {
					startSignatureCapture(13);
				}
			}
		});
		captureButton.setId(R.id.capture_button);
		signatureLayout.addView(captureButton, buildHalfWeightParams());
		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_signature);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				String formula = f.getFormula();
				if (!TextUtils.isEmpty(formula)) {
					showHtmlDialog(formula, pickAction);
				} else {
					pickSignatureImage(4);
				}
			}
		});
		pickButton.setId(R.id.pick_button);
		signatureLayout.addView(pickButton, buildHalfWeightParams());
		sigLayout.addView(signatureLayout, fieldLayoutParams);

		linearLayout.addView(sigLayout, fieldLayoutParams);
		field.setView(sigLayout);
		// The capture button becomes the default sub-view for this field.
		field.setDefaultSubView(captureButton);
	}

	void addSpinnerField(FormField2 field, LinearLayout linearLayout) {
		Spinner spinner = new Spinner(context);
		linearLayout.addView(spinner, fieldLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);

		AppUtils.decorateFieldView(linearLayout, spinner, appContext);
	}

	void addDropdownField(FormField2 field, LinearLayout linearLayout) {
		Spinner spinner = new Spinner(context);
		linearLayout.addView(spinner, fieldLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);

		AppUtils.decorateFieldView(linearLayout, spinner, appContext);
	}

	void addDateTimeField(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		Button timeButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedItem = f;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentTimeOfDay());
				// The remote value is read as "HH:mm": characters 0–1 give the hour and 3–4 the
				// minute, so "09:30" becomes 9 and 30. A shorter or non-numeric value throws.
				if (!TextUtils.isEmpty(f.getRemoteValue())) {
					String remoteValue = f.getRemoteValue();
					calendar.setTime(AppUtils.getTimeOfDay(Integer.parseInt(
							remoteValue.substring(0, 2)),
							Integer.parseInt(remoteValue.substring(3,
									5))));
				}
				// Any open time or date picker is dismissed first, so only one picker dialog is
				// showing at a time.
				if (timePicker != null) {
					timePicker.dismiss();
				}
				if (datePicker != null) {
					datePicker.dismiss();
				}
				timePicker = new TaggedTimePickerDialog(0, context, FormFragment.this,
						calendar);
				timePicker.show();
			}
		});

		// && binds tighter than ||, so focus tracking is attached when either the filtering pair
		// or the visibility pair holds. Form-level filtering is checked only when neither of those
		// pairs holds.
		if (hasChildren
				&& f.isFilteringOfOtherFieldsDependsOnThis()
				|| hasFocusRule
				&& f.isVisibilityOfOtherFieldsDependsOnThis()) {
			timeButton.setOnFocusChangeListener(this);
		} else if (filterEnabled && f.isFormFilteringOfOtherFieldsDependsOnThis()) {
			timeButton.setOnFocusChangeListener(this);
		}

		linearLayout.addView(timeButton, fieldLayoutParams);
		field.setView(timeButton);

		AppUtils.decorateFieldView(linearLayout, timeButton, appContext);
	}

	// Copies the selected customer's details into the matching form fields when autofill is on.
	void prefillFormFields() {
		// Autofill flag field
		FormField2 autofillField = findFieldById(EffortProvider.ColumnIds.flagFieldId);
		// Prefill runs only when the flag field exists and is itself the skeleton field for that
		// id.
		if (autofillField != null && autofillField.getSkeletonFormFieldSpecId() != null && autofillField.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.flagFieldId)) {
			String afValue = autofillField.getRemoteValue();
			// Only the exact lowercase string "true" turns autofill on; null or any other value
			// leaves the fields untouched.
			if ("true".equals(afValue)) {
				FormField2 customerIdField = findFieldById(EffortProvider.ColumnIds.customerIdFieldId);
				// With an empty customer id nothing is prefilled; a non-numeric id would make
				// Long.parseLong throw.
				if (customerIdField == null || TextUtils.isEmpty(customerIdField.getLocalValue()) || customerIdField.getLocalValue().equals(""))
					return;
				Long customerId = Long.parseLong(customerIdField.getLocalValue());

				Customer customer = customerStore.getCustomerById(customerId);

				if (customer != null) {
					//update fields only if skeleton form field is there
					FormField2 nameField = findFieldById(EffortProvider.ColumnIds.nameFieldId);
					if (nameField != null) {
						nameField.setRemoteValue(customer.getName());
						// The remote value is always updated, but the widget is touched only once
						// its view exists; the cast assumes these fields are rendered as EditText.
						if (nameField.getView() != null) {
							((EditText) nameField.getView()).setText(customer.getName());
						}
					}

					FormField2 secondaryField = findFieldById(EffortProvider.ColumnIds.secondaryFieldId);
					if (secondaryField != null) {
						secondaryField.setRemoteValue(customer.getSecondaryValue());
						if (secondaryField.getView() != null) {
							((EditText) secondaryField.getView()).setText(customer.getSecondaryValue());
						}
					}

					FormField2 phoneField = findFieldById(EffortProvider.ColumnIds.phoneFieldId);
					if (phoneField != null) {
						phoneField.setRemoteValue(customer.getPhone());
						if (phoneField.getView() != null) {
							((EditText) phoneField.getView()).setText(customer.getPhone());
						}
					}

					FormField2 ownerField = findFieldById(EffortProvider.ColumnIds.ownerFieldId);
					if (ownerField != null) {
						ownerField.setRemoteValue(customer.getOwner());
						if (ownerField.getView() != null) {
							((EditText) ownerField.getView()).setText(customer.getOwner());
						}
					}

					FormField2 contactField = findFieldById(EffortProvider.ColumnIds.contactFieldId);
					if (contactField != null) {
						contactField.setRemoteValue(customer.getContact());
						if (contactField.getView() != null) {
							((EditText) contactField.getView()).setText(customer.getContact());
						}
					}

					FormField2 categoryField = findFieldById(EffortProvider.ColumnIds.categoryFieldId);
					if (categoryField != null) {
						categoryField.setRemoteValue(customer.getCountry());
						Spinner categorySpinner = (Spinner) categoryField.getView();
						List<String> countries = new ArrayList<String>();

						// The customer's country goes first in the list so setSelection(0) selects
						// it; the full country list follows it, so that name may appear twice.
						if (customer.getCountry() != null && categorySpinner != null) {
							countries.add(customer.getCountry());
							countries.addAll(CountryDao.getInstance(appContext).getCountryNames());
							ArrayAdapter da = new ArrayAdapter<String>(context,
									android.R.layout.simple_spinner_item,
									countries);
							da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							categorySpinner.setAdapter(da);
							categorySpinner.setSelection(0);
						}
					}

					FormField2 emailField = findFieldById(EffortProvider.ColumnIds.emailFieldId);
					if (emailField != null) {
						emailField.setRemoteValue(customer.getEmail());
						if (emailField.getView() != null) {
							((EditText) emailField.getView()).setText(customer.getEmail());
						}
					}

					FormField2 taxField = findFieldById(EffortProvider.ColumnIds.taxFieldId);
					if (taxField != null) {
						taxField.setRemoteValue(customer.getGstNumber());
						if (taxField.getView() != null) {
							((EditText) taxField.getView()).setText(customer.getGstNumber());
						}
					}

					FormField2 locationField = findFieldById(EffortProvider.ColumnIds.locationFieldId);
					// Location is filled only when both coordinates exist, stored as "lat,lng",
					// for example "12.9,77.6".
					if (locationField != null && customer.getLatitude() != null && customer.getLongitude() != null) {
						locationField.setRemoteValue(customer.getLatitude() + "," + customer.getLongitude());
						if (locationField.getView() != null) {
							((EditText) ((LinearLayout) locationField.getView()).findViewById(R.id.pick_location_edittext)).setText(customer.getLatitude() + "," + customer.getLongitude());
						}
					}
				}
			}
		}
	}

	// Validates the form, asks for confirmation on warnings, then saves it and updates linked child forms.
	@Override
	public void deleteWorkAction(final Long srcWorkId) {

		// The session is fetched before the dialog so the "Continue" handler can save through the
		// same shared database.
		final DatabaseWrapper session = DatabaseManager.getInstance(appContext).getSharedDatabase();

		// The form is rebuilt and values recalculated before validation, so the checks see current
		// field values and computed results.
		rebuildForm(true, false,
				RefreshReason.FromNormal);
		recalculateValues();

		// warningCount starts at 1, so a form with no warnings leaves it at 1; every comparison
		// against it must use "> 1", not "> 0".
		int errorCount = 0, warningCount = 1;
		StringBuilder confirmationMsg = new StringBuilder();
		for(FormField2 f: fieldList){
			if(f.getIsGroupFieldSpec()!=null && f.getIsGroupFieldSpec()==1) {
				// Group fields are validated through their members listed under the group spec id;
				// the group entry itself is never validated here.
				for (FormField2 groupField : f.getGroupFieldsMap().get(f.getFormFieldGroupSpecId())) {
					EffortApplication.ValidationResult validationResult = validateField(groupField, true, true);
					if(validationResult == EffortApplication.ValidationResult.Invalid) {
						// Error type 2 is treated as a warning: it is counted only when it carries
						// a message, and a warning without a message neither blocks saving nor
						// shows up in the dialog.
						if (groupField.getErrorType()!=null && groupField.getErrorType() == 2) { //Warning Error
							if (!TextUtils.isEmpty(groupField.getErrorMsg())) {
								warningCount++;
								confirmationMsg.append(" * ").append(groupField.getErrorMsg()).append("\n");
							}
						} else {
							errorCount++;
						}
					}
				}
			} else {
				EffortApplication.ValidationResult validationResult = validateField(f, true, true);

				if (validationResult == EffortApplication.ValidationResult.Invalid) {
					if (f.getErrorType()!=null && f.getErrorType() == 2) { //Warning Error
						if (!TextUtils.isEmpty(f.getErrorMsg())) {
							warningCount++;
							confirmationMsg.append(" * ").append(f.getErrorMsg()).append("\n");
						}
					} else {
						errorCount++;
					}
				}
			}
		}

		// Proceeds only when no hard errors exist; since warningCount starts at 1, "> 1" means at
		// least one warning with a non-empty message was collected, which triggers the
		// confirmation dialog.
		if(errorCount == 0 && warningCount > 1){
			AlertDialog dialogAlert = new AlertDialog.Builder(context).setTitle("Warning !").setMessage(confirmationMsg)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// This path saves without opening a transaction, unlike the no-warning
							// path below, and it does not update child forms.
							saveForm(session, false);
						}
					})
					.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();

			dialogAlert.setCanceledOnTouchOutside(false);
			dialogAlert.setCancelable(false);
			dialogAlert.show();
		}else{
			// Any hard error stops the save silently; the per-field error state set by
			// validateField is all the user sees.
			if(errorCount > 0) return;
			else{
				// The form save and every child work/form update share one transaction so they
				// commit together.
				session.beginTransaction();

				saveForm(session, false);

				//Child Form Save
				if (srcWorkId != null) {
					Customer srcCustomer = customerStore.getCustomerById(srcWorkId);
					List<Long> formsMapList = worksStore.getCustomerFormIds(srcWorkId);
					if(formsMapList != null && formsMapList.size() > 0) {
						String formids = TextUtils.join(",", formsMapList);
						List<Work> destWorkList = worksStore.getWorksByIds(formids);
						for(Work destWork : destWorkList) {
							// Customer details are copied only into works whose form has the
							// autofill flag field set to true.
							boolean formFlag = formFieldsDao.hasFieldValueOfForm(destWork.getLocalFormId(), EffortProvider.ColumnIds.flagFieldId);
							if(formFlag) {
								AppUtils.copyCustomerToWork(session, srcCustomer, destWork);

								destWork.setDirty(true);
								worksStore.saveWork(session, destWork, null, false);
								Form form = formRepo.getForm(destWork.getLocalFormId());
								// The form is marked dirty as well as the work, so both are picked
								// up as changed records.
								form.setDirty(true);
								formRepo.saveFormInDb(session, form, false, null);
							}
						}
					}
				}

				// The transaction is marked successful and ended only if it is still open; if
				// saveFormData already closed it, this step is skipped.
				if(session.inTransaction()) {
					session.setTransactionSuccessful();
					session.endTransaction();
				}
			}
		}
	}

	void addVideoControls(FormField2 field, LinearLayout linearLayout) {
		final FormField2 f = field;

		LinearLayout videoLayout = new LinearLayout(context);
		videoLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout editLayout = new LinearLayout(context);
		editLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button playButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			playButton.setAllCaps(true);
		}
		playButton.setBackgroundResource(0);
		playButton.setBackgroundResource(0);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked sub-view and its action code are stored on the field, so later focus
				// handling knows which button was used.
				f.setSubViewId(playAction);
				f.setSubView(playButton);
				focusedItem = f;
				focusCurrentField();
				MediaValue file = f.getFile();

				if (!TextUtils.isEmpty(file.getLocalMediaPath())) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					File f = new File(file.getLocalMediaPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
						viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(f);
					}
					viewIntent.setDataAndType(uri, file.getMimeType());
					if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
						FormFragment.this.startActivity(viewIntent);
					} else {
						Toast.makeText(context, "Oops! No app found to view videos.", Toast.LENGTH_LONG).show();
					}
				} else if (TextUtils.isEmpty(file.getLocalMediaPath()) && file.getMediaId() != null) {
					AppUtils.initAnalytics(appContext);
					AppUtils.logAnalyticsEvent("actionClick", "viewMedia",
							"From form",
							"VideoViewer");

					if (file.getMediaId() != null) {
						file.setLocalMediaPath(null);
						if (file.getDownloadQueued() == null) {
							file.setDownloadQueued(true);
						} else {
							file.setDownloadQueued(!file.getDownloadQueued());
						}
						if (file.getDownloadQueued()) {
							playButton.setText(context.getResources().getString(R.string.download_in_queue));
						} else {
							playButton.setText(context.getResources().getString(R.string.download));
						}
						formFileRepository.saveFormFile(file);
						if (!attachmentsByLocalId.containsKey(file.getLocalId())) {
							attachmentsByLocalId.put(file.getLocalId(), file);
						}
						restartFileTransfer();
					}
				}
			}
		});
		playButton.setId(R.id.play_button);
		editLayout.addView(playButton, buildHalfWeightParams());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				f.setSubViewId(deleteAction);
				f.setSubView(deleteButton);
				focusedItem = f;
				MediaValue file = f.getFile();
				String value = file.getLocalMediaPath();
				file.setLocalMediaPath(null);
				file.setMediaId(null);
				rebuildForm(true, false,
						RefreshReason.FromNormal);

				if (!TextUtils.isEmpty(value) && value.startsWith(AppUtils.getMediaDirPath())) {

					if (isValueInUse(value)) {
						return;
					}

					if(new File(value).delete())
						Toast.makeText(context, "Deleted "+value, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, "Could not delete "+value, Toast.LENGTH_LONG).show();
				}
			}
		});
		deleteButton.setId(R.id.delete_button);
		editLayout.addView(deleteButton, buildHalfWeightParams());
		editLayout.setId(R.id.edit_controls_layout);
		videoLayout.addView(editLayout, fieldLayoutParams);

		LinearLayout pictureLayout = new LinearLayout(context);
		pictureLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setText(R.string.capture_video_form);
		captureButton.setBackgroundResource(0);
		captureButton.setBackgroundResource(0);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending flag is set before starting capture so the result handler can
				// recognise a capture in progress.
				capturePending = true;

				f.setSubViewId(captureAction);
				f.setSubView(captureButton);

				focusedItem = f;
				startVideoCapture(27);
			}
		});
		captureButton.setId(R.id.capture_button);
		pictureLayout.addView(captureButton, buildHalfWeightParams());

		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setText(R.string.pick_video_form);
		pickButton.setBackgroundResource(0);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				f.setSubViewId(pickAction);
				f.setSubView(pickButton);

				focusedItem = f;
				pickVideo(17);
			}
		});
		pictureLayout.addView(pickButton, buildHalfWeightParams());
		videoLayout.addView(pictureLayout, fieldLayoutParams);
		pickButton.setId(R.id.pick_button);

		linearLayout.addView(videoLayout, fieldLayoutParams);
		field.setView(videoLayout);
		field.setDefaultSubView(captureButton);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void updateMediaButtons(final FormField2 entry, final int mode) {

        LinearLayout view = (LinearLayout) entry.getView();

        MediaValue mediaValue = entry.getFile();
        LinearLayout mediaButtonView = (LinearLayout) view.findViewById(in.dorsanex.siemens.R.id.edit_controls_layout);
        Button playButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.play_button);
        Button deleteButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.delete_button);
        Button captureButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.capture_button);
        Button pickButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.pick_button);

        // The media controls stay hidden only when there is neither a local path nor a remote id;
        // a remote id alone is enough to show them, with a download action.
        if (mediaValue == null || (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getRemoteId() == null)) {
            mediaButtonView.setVisibility(View.GONE);
        } else {
            mediaButtonView.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);

            if (!TextUtils.isEmpty(mediaValue.getPath())) {
                File file = new File(mediaValue.getPath());
                if (file.exists()) {
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.play_audio_form));
                } else {
                    mediaValue.setPath(null);
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download));
                }
            } else {
                // Reached only when the path is empty; a queued download replaces the download
                // label with the in-queue label.
                if (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getRemoteId() != null) {
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download));
                    if (mediaValue.isQueued() != null && mediaValue.isQueued()) {
                        playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download_in_queue));
                    }
                }
            }
            // Delete is locked by the editable flag, the protected-field check, mode 2 or a
            // non-editable autofill, but not by the remote-field flag. Capture and pick below use
            // the remote-field flag instead and ignore the protected-field check.
            if ((entry.getEditable() != null && entry.getEditable() == 0) || isProtectedField(entry) || mode == 2 || (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            mediaButtonView.setVisibility(View.VISIBLE);
        }

        if ((entry.getEditable() != null && entry.getEditable() == 0) || mode == 2 || (entry.getRemoteField() != null && entry.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // A per-field gallery setting of 1 or 0 wins; only when it is null does the global
            // "pickFromGallary" setting decide, and that setting defaults to true.
            if (entry.getMediaPickFromGallery() != null &&
                    entry.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (entry.getMediaPickFromGallery() != null &&
                    entry.getMediaPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if (!settings.getBoolean("pickFromGallary", true)) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }
        }
        playButton.setTextColor(entry.getColor());
        deleteButton.setTextColor(entry.getColor());
        captureButton.setTextColor(entry.getColor());
        pickButton.setTextColor(entry.getColor());

        // After the buttons are rebuilt, the focused field's sub view is pointed at the new button
        // of the same action id (1 play, 2 delete, 3 capture, 4 pick), so focus can be restored on
        // a live view rather than a stale one.
        if (focusedItem != null && entry.equals(focusedItem)) {
            if (focusedItem.getSubView() != null &&
                    focusedItem.getSubViewId() != null) {
                // getSubViewId() is compared with Integer fields using ==, which compares
                // references. This holds here only because small Integer values from autoboxing
                // come from the shared cache.
                if (focusedItem.getSubViewId() == playAction) {
                    focusedItem.setSubView(playButton);
                    entry.setSubView(playButton);
                } else if (focusedItem.getSubViewId() == deleteAction) {
                    focusedItem.setSubView(deleteButton);
                    entry.setSubView(deleteButton);
                } else if (focusedItem.getSubViewId() == captureAction) {
                    focusedItem.setSubView(captureButton);
                    entry.setSubView(captureButton);
                } else if (focusedItem.getSubViewId() == pickAction) {
                    focusedItem.setSubView(pickButton);
                    entry.setSubView(pickButton);
                }
                focusCurrentField();
            }
        }

    }

    /**
     * Compresses an attached image in the background when the field sets a size limit, then
     * records the file's size and rebuilds the form on the UI thread.
     */
    private class ImageAttachTask extends AsyncTask<Void, Void, Void> {
        FormField2 entry;
        String path;
        Integer maxSize;

		ImageAttachTask(String path, FormField2 field) {
			this.path = path;
			this.entry = field;
			if (field.getImageSizeEnabled() != null && this.entry.getImageSizeEnabled() && this.entry.getImageSize() != null && this.entry.getImageSize() > 0) {
				this.limit = this.entry.getImageSize() * 1024;
			}
		}

        @Override
        protected Void doInBackground(Void... params) {
            if (limit != null && limit > 0) {
                AppUtils.compressImage(context, path, limit);    // for Kb
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void status) {
			MediaValue attachment = entry.getFile();
			attachment.setLocalAvailable(true);
			attachment.setMimeType("image/jpeg");
			attachment.setLocalPath(path);
			attachment.setRemoteUrl(null);
			File file = new File(path);
			attachment.setFileSize(file.length());
			if (entry != null && entry.getView() == null && entry.getLayout() == null) {
				rebuildForm(false, true, RefreshReason.FromNormal);
			} else {
				rebuildForm(true, false, RefreshReason.FromNormal);
			}
		}
		Integer limit;

    }

    void setupYesNoField(final FormField2 entry, LinearLayout view) {

        // A radio default of "-1" means no default, and an existing remote value is never
        // overwritten.
        if (entry.getRadioButtonDefaultValue() != null && !entry.getRadioButtonDefaultValue().equals("-1") && entry.getRemoteValue() == null) {
            entry.setRemoteValue(entry.getRadioButtonDefaultValue());
        }
        // A non-zero radio condition shows a radio group; zero or null falls back to a spinner
        // with the same Yes/No options.
        if (entry.getRadioButtonCondition() != null && entry.getRadioButtonCondition() != 0) {
            addRadioGroup(appContext, entry, view, radioOptions);
        } else {
            Spinner spinner = new Spinner(context);
            view.addView(spinner, fieldLayoutParams);
            entry.setView(spinner);

            bindSpinnerSelection(spinner, entry);

            AppUtils.attachSpinner(view, spinner, appContext);
        }

    }

    void setupSpinnerField(FormField2 entry, int editMode, String spinnerValue, int mode, boolean partialRefresh) {
        Spinner spinner = (Spinner) entry.getView();
        CountryDao countryStore = CountryDao.getInstance(appContext);
        List<String> spinnerValues = countryStore.getCountryNames();
        boolean computed = entry.getComputed() == null ? false : entry.getComputed();

        // Only mode 1 gets the country list with a prompt at index 0; any other mode passes null
        // to the adapter.
        if (mode == 1) {
            spinnerValues.add(0, "Pick a country");
        } else {
            spinnerValues = null;
        }
        // spinnerCount and dropdownCount go up only on a full build, so a partial refresh does not
        // count the same spinner twice.
        if (!partialRefresh) {
            spinnerCount++;
            if (editMode == 1) {
                dropdownCount++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerValues);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // An empty remote value selects the prompt row; otherwise the position is looked up by
            // the given value.
            if (TextUtils.isEmpty(entry.getRemoteValue())) {
                spinner.setSelection(0);
            } else {
                int index = AppUtils.indexOfValue(spinnerValues, spinnerValue);
                spinner.setSelection(index);
            }
        }

        if (!partialRefresh) {
            if ((entry.getEditable() != null && entry.getEditable() == 0) || isProtectedField(entry) || editMode == 2 || computed ||
                    (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            // getSelectedView() is null until the spinner has laid out a row, so recoloring is
            // skipped in that case.
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(entry.getColor());
            }
        }

    }

    // Drops media entries whose local file is gone and that were never uploaded
    public void removeMissingMediaFiles() {
        if (originalFields == null) {
            return;
        }
        for (FormField2 field : originalFields) {
            if (field.getIsGroupFieldSpec() == 1) {   // group fields
                List<FormField2> groupFields = (List<FormField2>) (List) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
                for (FormField2 groupField : groupFields) {
                    if (groupField.getType() == 12 || groupField.getType() == 13) {
                        MediaValue mediaValue = groupField.getFile();
                        if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())) {
                            File file = new File(mediaValue.getPath());
                            if (!file.exists()) {
                                if (mediaValue.getRemoteId() == null || mediaValue.getRemoteId() == -1) {
                                    formFileRepository.removeFieldMedia(groupField.getFieldSpecId(), groupField.getLocalFormId(), false);
                                }
                            }
                        }
                    }
                }
            } else if (field.getType() == 12 || field.getType() == 13) {
                MediaValue mediaValue = field.getFile();
                if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())) {
                    File file = new File(mediaValue.getPath());
                    if (!file.exists()) {
                        if (mediaValue.getRemoteId() == null || mediaValue.getRemoteId() == -1) {
                            formFileRepository.removeFieldMedia(field.getFieldSpecId(), field.getLocalFormId(), false);
                        }
                    }
                }
            }
        }
    }

    void setupItemButton(FormField2 entry, int mode, String buttonText) {
        Button button = (Button) entry.getView();
        // The custom entity type extra must parse as a long id; a non-numeric value throws
        // NumberFormatException.
        CustomEntitySpec entitySpec = entityTypeStore.getSpec(Long.parseLong(entry.getCustomEntityTypeExtra()));
        if (TextUtils.isEmpty(buttonText)) {
            button.setText("Pick a " + entitySpec.getTitle());
        } else {
            button.setText(buttonText);
        }

        boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
        // The button is enabled only when the field is not computed, not marked non-editable, not
        // protected, not in mode 2, and its autofill does not forbid editing. A null flag counts
        // as allowed.
        if (notComputed && (entry.getEditable() == null || entry.getEditable() != 0) &&
                !isProtectedField(entry) && mode != 2 &&
                (entry.getAutofillFieldEditable() == null || entry.getAutofillFieldEditable() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    void setupCustomerButton(FormField2 entry, int mode, String buttonText) {
        Button button = (Button) entry.getView();
        new ArrayList<>();
        FormFieldCondition customerFilterEntry =
                fetchReferenceItem(entry);
        List<Long> customerIds;
        if (customerFilterEntry != null && !TextUtils.isEmpty(customerFilterEntry.getValue())) {
            // A referenced filter value must parse as an int. With no filter, 0 and 0 are passed
            // as the unfiltered case.
            customerIds = customerStore.getFilteredCustomerIds(Integer.parseInt(customerFilterEntry.getValue()), customerFilterEntry.getCondition());
        } else {
            customerIds = customerStore.getFilteredCustomerIds(0, 0);
        }
        String displayText = "";
        // When the filter leaves exactly one customer, that customer is picked automatically and
        // marked in use, unless the field is protected.
        if (customerIds != null && customerIds.size() == 1 && !isProtectedField(entry)) {
            customerStore.setInUse(customerIds.get(0), true);
            entry.setLocalValue("" + customerIds.get(0));
            buttonText = getDisplayValue(entry);
        }
        ArrayList<FormFilteringCriteria> filteringConfigEntries = resolveRelatedDisplayValues(entry, 1, null);
        String query = formRepo.buildFilterQuery(filteringConfigEntries, null);
        List<String> filteredForms = formRepo.queryStrings(query);
        if (filteringConfigEntries != null) {
            // When zero or several forms match the filtering criteria, the current customer is
            // cleared if its form is not among the matches. The clear happens only when the button
            // text is empty or nothing matched; otherwise the text is kept.
            if (filteredForms == null ||
                    ((filteredForms.size() > 1 || filteredForms.size() < 1))) {
                Long localFormId;
                if ((TextUtils.isEmpty(buttonText) || filteredForms.size() == 0) && !TextUtils.isEmpty(entry.getLocalValue())
                        && (localFormId = customerStore.getLocalFormIdByCustomerId(Long.parseLong(entry.getLocalValue()))) != null
                        && localFormId > 0
                        && AppUtils.findIndexInList(filteredForms, String.valueOf(localFormId), context) == -1) {
                    entry.setLocalValue(null);
                    entry.setRemoteValue(null);
                    button.bringToFront();
                } else {
                    displayText = buttonText;
                }
            } else if (filteredForms != null && filteredForms.size() == 1 && !TextUtils.isEmpty(filteredForms.get(0))) {
                // When exactly one form matches, its id is mapped back to a customer; a form id of
                // 0 clears the value, and an unknown customer keeps the given text.
                Long pickedItem = Long.parseLong(filteredForms.get(0));
                if (pickedItem == 0) {
                    entry.setLocalValue(null);
                } else {
                    Long customerId = customerStore.getCustomerIdByLocalFormId(pickedItem);
                    if (customerId != null && customerId != 0) {
                        entry.setLocalValue("" + customerId);
                        displayText = getDisplayValue(entry);
                    } else {
                        displayText = buttonText;
                    }
                }
            } else {
                displayText = buttonText;
            }
        } else {
            displayText = buttonText;
        }

        if (TextUtils.isEmpty(displayText)) {
            button.setText("Pick a " + settings.getHtmlString("label_customer_singular", "Customer").toLowerCase());
        } else {
            button.setText(displayText);
        }

        boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
        if (notComputed && (entry.getEditable() == null || entry.getEditable() != 0) &&
                !isProtectedField(entry) && mode != 2
                && (entry.getAutofillFieldEditable() == null || entry.getAutofillFieldEditable() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    @Override
    public boolean isTemporary() {
        // A form that has no id yet, is not stored, or has a null temporary flag counts as
        // tracking; otherwise the stored flag decides.
        if (currentFormId <= 0) {
            return true;
        }
        Form form = formRepo.getForm(currentFormId);
        if (form == null) {
            return true;
        }
        return form.getTemporary() == null || form.getTemporary();
    }

    void setupCustomerTypeSpinner(FormField2 entry, int mode, String fieldValue, int fieldMode, boolean typeChanged) {
        List<String> customerTypeList = customerTypeStore.getNames();
        // An empty type list is swapped for a fresh one-element list with a placeholder, so index
        // 0 is always a prompt row.
        if (!customerTypeList.isEmpty()) {
            customerTypeList.add(0, "Pick customer type");
        } else {
            customerTypeList = new ArrayList<>();
            customerTypeList.add(0, "No customer types");
        }

        Spinner spinner = (Spinner) entry.getView();
        // Unlike the country spinner, these counters go up on every call, including when the type
        // has changed.
        spinnerCount++;
        if (mode == 1) {
            dropdownCount++;
        }
        // When the type has changed, the existing adapter and enabled state are kept and only the
        // selection is updated.
        if (!typeChanged) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, customerTypeList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        if (TextUtils.isEmpty(entry.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            int index = AppUtils.indexOfValue(customerTypeList, fieldValue);
            spinner.setSelection(index);
        }

        if (!typeChanged) {
            boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
            if (!notComputed || (entry.getEditable() != null && entry.getEditable() == 0) ||
                    mode == 2 || (entry.getRemoteField() != null && entry.getRemoteField() == 1)
                    || (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(entry.getColor());
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        appContext = context.getApplicationContext();

        rootView = inflater.inflate(in.dorsanex.siemens.R.layout.fragment_form, container, false);
        actionButton = (Button) rootView.findViewById(in.dorsanex.siemens.R.id.refreshButton);
        actionButton.setTextColor(AppUtils.getAccentColor(context));
        if (getActivity() instanceof CustomerSummaryActivity) {
            customerSummaryActive = true;
        }
        // Missing arguments leave both ids 0, as getLong does for an absent key.
        if (getArguments() != null) {
            parentLocalId = getArguments().getLong("parentLocalId");
            currentWorkId = getArguments().getLong("currentWorkId");
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshForm(RefreshReason.FromNormal);
            }
        });

        handler = new Handler();
        // these LayoutParams are used when adding views to parent
        childLayoutParams = createViewLayoutParams();
        fieldLayoutParams = buildEditLayoutParams();
        filteringCriteriaDao = ListFilteringCriteriaDao.getInstance(appContext);
        settings = SettingsStore.getInstance(appContext);
        customerTypeStore = CustomerTypeDao.getInstance(appContext);
        territoryRepo = TerritoryDao.getInstance(appContext);
        userDefinedFieldsStore = UserDefinedCustomerFieldsDao.getInstance(appContext);
        customerStore = CustomerRepository.getInstance(appContext);
        customEntityRepo = CustomEntityDao.getInstance(appContext);
        entityTypeStore = CustomEntitySpecStore.getInstance(appContext);
        employeeTerritoryStore = EmployeeTerritoryMappingDao.getInstance(appContext);
        customerTypeConfigsDao = CustomerTypeWiseConfigsDao.getInstance(getContext());
        employeeStore = EmployeeDao.getInstance(appContext);
        validationCriteriaStore = FieldValidationCriteriaDao.getInstance(appContext);
        visibilityStore = VisibilityCriteriaStore.getInstance(appContext);
        colorDependencyStore = ColorDependencyDao.getInstance(appContext);
        formRepo = FormRepository.getInstance(appContext);
        formFieldsDao = FieldsDao.getInstance(appContext);
        fieldGroupStore = FormFieldGroupStore.getInstance(context);
        sectionFieldRepo = SectionFieldStore.getInstance(appContext);
        fieldStore = SectionFieldDao.getInstance(appContext);
        formSpecRepo = FormSpecDao.getInstance(appContext);
        locationStore = LocationsDao.getInstance(appContext);
        fieldSpecStore = FieldSpecDao.getInstance(appContext);
        optionStore = FieldValueSpecDao.getInstance(appContext);
        formFileRepository = FormFileRepository.getInstance(appContext);
        mediaStore = SectionFileStore.getInstance(appContext);
        entityRepo = EntityDao.getInstance(appContext);
        EntityFieldSpecDao.getInstance(appContext);
        entityFieldDao = EntityFieldDao.getInstance(appContext);
        noteStore = NoteStore.getInstance(appContext);
        WorkSpecFormSpecFollowUpDao.getInstance(appContext);
        subTaskAutoFillStore = WorkSubTaskAutoFillStore.getInstance(appContext);
        followUpFieldMappingStore = FollowUpFieldMappingStore.getInstance(appContext);
        sectionFieldValueStore = SectionFieldValueStore.getInstance(appContext);
        formFilteringStore = FormFilteringDao.getInstance(appContext);
        uniqueConfigStore = UniqueConfigurationDao.getInstance(appContext);
        dateFormat = AppUtils.createDateFormat(appContext);
        worksStore = WorksDao.getInstance(appContext);
        WorkStatusStore.getInstance(appContext);
        activitySpecRepo = ActivitySpecDao.getInstance(appContext);
        workSharingMappingDao = WorkSharingMappingDao.getInstance(appContext);
        fontSpecDao = FontSpecDao.getInstance(appContext);
        submissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(appContext);
        submissionDependencyDao = FormSubmissionDependencyDao.getInstance(appContext);
        submissionStatusDao = FormSubmissionStatusDao.getInstance(appContext);
        customEntityFilterDao = CustomEntityFilterDao.getInstance(appContext);
        timeFormat = AppUtils.createTimeFormat(appContext);
        dayFormat = new SimpleDateFormat("HH:mm");
        formName = settings.getHtmlString("label_form_singular", "Form");
        captureLocation = settings.getBoolean("captureLocationInFormUpdate", false);
        // The filter cache survives recreation through the saved bundle; a fresh start begins with
        // an empty map.
        if (savedInstanceState == null) {
            cachedFilteringResults = new HashMap<>();
        } else {
            cachedFilteringResults = (HashMap<String, StringListHolder>) savedInstanceState.getSerializable("cachedFilteringResults");
            currentFormId = savedInstanceState.getLong("localFormId");
            lastUpdateTime = savedInstanceState.getLong("sourceLocalFormIdForCopy");
            sourceFormSpecIdForCopy = savedInstanceState.getLong("sourceFormSpecIdForCopy");
            formSpecId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromWork = savedInstanceState.getBoolean("fromWork");
            fromCustomer = savedInstanceState.getBoolean("fromCustomer");
            autoFillToday = savedInstanceState.getBoolean("isFromCustomEntity");
            originalFields = (ArrayList<FormField2>) savedInstanceState.getSerializable("originalFields");
            fieldList = (ArrayList<FormField2>) savedInstanceState.getSerializable("currentFields");
            capturedFilePath = savedInstanceState.getString("mediaPath");
            // The saved focused field is a deserialized copy, so the live field with the same spec
            // id is looked up in the restored lists.
            FormField2 focusedField = (FormField2) savedInstanceState.getSerializable("pickerViewField");
            Work currentWork = (Work) savedInstanceState.getSerializable("currentWork");
            if (focusedField != null) {
                focusedItem = findFieldById(focusedField.getFieldSpecId());
            }
        }
        // The receiver is registered for the local "download" broadcast on every onCreateView.
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("download");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter);
        customerSummaryEnabled = settings.getBoolean("customerSummaryViewEnabled", false);
        return rootView;
    }

    void updatePickButton(FormField2 field, int viewMode, String value) {

        Button button = (Button) field.getView();

        // An empty or null value shows the pick-date prompt.
        if (TextUtils.isEmpty(value)) {
            button.setText(R.string.pick_date);
        } else {
            button.setText(value);
        }

        // A null computed flag is treated as not computed.
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();

        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(field.getColor());
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if one was created, which keeps the call from running
        // on a null reference.
        super.onDestroy();
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    void updateDateTimeButtons(FormField2 field, int viewMode, String value) {

        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(appContext);
        FormSpecDao formSpecStore = FormSpecDao.getInstance(appContext);

        LinearLayout layout = (LinearLayout) field.getView();

        Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
        Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);

        if (TextUtils.isEmpty(value)) {
            // End dates are auto-derived only for the ending-date skeleton field when no work
            // exists yet for this form. Every other empty field just shows the pick prompts.
            if (field.getSkeletonFormFieldSpecId() != null
                    && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.ENDING_DATE
            )
                    && (worksStore.getWorkByFormId(field.getLocalFormId()) == null)) {
                // Without a work spec there is no duration to add, so the else branch falls back
                // to the prompts.
                WorkSpec workSpec = workSpecRepository.findByFormSpecUniqueId(formSpecStore.getUniqueId(field.getFormSpecId()));
                if (workSpec != null) {
                    FormField2 timingField = findFieldById(EffortProvider.ColumnIds.START_SKELETON_ID);
                    // Without a start value nothing is shown or stored here, so the buttons keep
                    // whatever text they had.
                    if (timingField != null && timingField.getRemoteValue() != null) {
                        Date startDate = DateUtils2.parseDate(timingField.getRemoteValue());
                        // The end is the start plus the work spec's duration in hours
                        Date endingDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration().longValue() * 3600000L);
                        SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                        dateButton.setText(displayDateFormat.format(endingDate));
                        timeButton.setText(displayTimeFormat.format(endingDate));
                        // The derived end time is written back as the remote value, so later reads
                        // and validation see it even though the user never picked it.
                        field.setRemoteValue(DateUtils2.formatDate(endingDate));
                    }
                } else {
                    String prompt;
                    prompt = context.getString(R.string.pick_date_text);
                    dateButton.setText(prompt);
                    prompt = context.getString(R.string.pick_time_text);
                    timeButton.setText(prompt);
                }
            } else {
                String prompt;
                prompt = context.getString(R.string.pick_date_text);
                dateButton.setText(prompt);
                prompt = context.getString(R.string.pick_time_text);
                timeButton.setText(prompt);
            }
        } else {
            // Even a filled-in ending date is recomputed from the start field when these
            // conditions hold, so a stored value is replaced by start plus duration.
            WorkSpec workSpec = workSpecRepository.findByFormSpecUniqueId(formSpecStore.getUniqueId(field.getFormSpecId()));
            if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(
                    EffortProvider.ColumnIds.ENDING_DATE
            )
                    && (worksStore.getWorkByFormId(field.getLocalFormId()) == null)
                    && workSpec != null) {
                FormField2 timingField = findFieldById(EffortProvider.ColumnIds.START_SKELETON_ID);
                if (timingField != null && timingField.getRemoteValue() != null) {
                    Date startDate = DateUtils2.parseDate(timingField.getRemoteValue());
                    Date endingDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration().longValue() * 3600000L);
                    SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                    dateButton.setText(displayDateFormat.format(endingDate));
                    timeButton.setText(displayTimeFormat.format(endingDate));
                    field.setRemoteValue(DateUtils2.formatDate(endingDate));
                } else {
                    // If the start field is missing or empty, the stored value is shown as it is.
                    Date date = DateUtils2.parseDate(value);
                    SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                    dateButton.setText(displayDateFormat.format(date));
                    timeButton.setText(displayTimeFormat.format(date));
                }
            } else {
                Date date = DateUtils2.parseDate(value);
                SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                dateButton.setText(displayDateFormat.format(date));
                timeButton.setText(displayTimeFormat.format(date));
            }
        }

        // The buttons are disabled if any rule applies: the field is computed, not editable (0),
        // protected, shown in view mode 2, or marked as a non-editable autofill field. A null flag
        // counts as editable.
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();
        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            timeButton.setEnabled(false);
            dateButton.setEnabled(false);
        } else {
            timeButton.setEnabled(true);
            dateButton.setEnabled(true);
        }

        // Only the time button is recoloured. The date button keeps its existing colour.
        timeButton.setTextColor(field.getColor());
    }

    void updateTextField(FormField2 field, int viewMode, String value) {
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();

        TextInputLayout inputLabel = (TextInputLayout) field.getLabelView();
        if (editMode) {
            // In edit mode the label gets a parenthesised suffix when one exists. For example, a
            // suffix "kg" on "Weight" gives "Weight*(kg)" for a required field.
            String comparableValue = AppUtils.getLabelSuffix(field);
            if (TextUtils.isEmpty(comparableValue)) {
                comparableValue = "";
            } else {
                comparableValue = "(" + comparableValue + ")";
            }
            // Computed fields never show the required star, because the user cannot fill them in.
            inputLabel.setHint(field.getLabel() + ((editMode && field.getRequired()) && !isComputed ? "*" : "")
                    + (comparableValue)
            );
        } else {
            inputLabel.setHint(field.getLabel() + ((editMode && field.getRequired()) && !isComputed ? "*" : ""));
        }

        EditText edit = (EditText) field.getView();

        // Type 35 holds rich text
        if (field.getType().intValue() == 35) {
            // A null value leaves the rich-text box untouched rather than clearing it.
            if (value != null) {
                // Newlines are turned into <br> before HTML parsing, since HTML rendering would
                // otherwise collapse them.
                edit.setText(Html.fromHtml(value.replace("\n", "<br>")));
            }
        } else {
            edit.setText(value);
        }

        if (
                (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || isComputed
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            edit.setEnabled(false);
            // The sub-view, when present, is enabled or disabled together with the main edit box.
            if (field.getSubView() != null) {
                field.getSubView().setEnabled(false);
            }
        } else {
            edit.setEnabled(true);
            if (field.getSubView() != null) {
                field.getSubView().setEnabled(true);
            }
        }
        edit.setTextColor(field.getColor());
    }

    @Override
    public void validateCustomEntityForm() {
        // Validation runs only when hosted by CustomEntityActivity. Any other host makes this a
        // no-op.
        if (context instanceof CustomEntityActivity) {
            // Values are recalculated before validation so computed fields are checked with their
            // current results.
            recalculateValues();
            StringBuilder buf = new StringBuilder();

            // i starts at 1 and numbers the warning lines, so i > 1 means at least one warning was
            // collected. num_errors counts hard errors inside group fields only.
            int i = 1, num_errors = 0;
            for (FormField2 item : fieldList) {
                // Group field specs are not validated themselves. Each member listed under its
                // group spec id is validated instead.
                if (item.getIsGroupFieldSpec() != null && item.getIsGroupFieldSpec() == 1) {
                    for (FormField2 groupItem : item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId())) {
                        if(validateField(groupItem, true, true) == EffortApplication.ValidationResult.Invalid) {
                            // Error type 2 is treated as a warning. It is collected into the
                            // message and does not block the save.
                            if(groupItem.getErrorType() != null && groupItem.getErrorType().intValue() == 2) {
                                if(!TextUtils.isEmpty(groupItem.getErrorMsg())) {
                                    buf.append(" * " + groupItem.getErrorMsg() + "\n");
                                    ++i;
                                }
                            } else {
                                // A hard error inside a group is counted so the loop can keep
                                // going. A hard error on a top-level field returns at once.
                                ++num_errors;
                            }
                        }
                    }
                } else {
                    if(validateField(item, true, true) == EffortApplication.ValidationResult.Invalid) {
                        if(item.getErrorType() != null && item.getErrorType().intValue() == 2) {
                            if(!TextUtils.isEmpty(item.getErrorMsg())) {
                                buf.append(i + "." + item.getErrorMsg() + "\n");
                                ++i;
                            }
                        } else {
                            // Returning here skips both the warning dialog and onFieldsValidated.
                            return;
                        }
                    }
                }
            }

            // The warning dialog appears only when there are warnings and no hard errors. With
            // neither, validation succeeds directly.
            if (num_errors == 0 && i > 1) {
                showWarningDialog(buf, 0, 3, false);
            } else {
                if (num_errors > 0) {
                    return;
                }
                ((CustomEntityActivity) context).onFieldsValidated();
            }
        }
    }

    void updateFileButtons(FormField2 field, int viewMode) {
        LinearLayout layout = (LinearLayout) field.getView();

        MediaValue fileObj = formFileRepository.findFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());

        LinearLayout controlsLayout = (LinearLayout) layout.findViewById(R.id.edit_controls_layout);
        Button downloadButton = (Button) layout.findViewById(R.id.view_button);
        Button deleteButton = (Button) layout.findViewById(R.id.delete_button);
        Button pickButton = (Button) layout.findViewById(R.id.pick_button);

        // Controls are shown only if the file has a local path or a remote URL. Otherwise the
        // whole controls row is hidden.
        if (fileObj != null && (!TextUtils.isEmpty(fileObj.getLocalPath()) || fileObj.getRemoteUrl() != null)) {
            controlsLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(fileObj.getLocalPath())) {
                File file = new File(fileObj.getLocalPath());
                if (file.exists()) {
                    String prompt = context.getResources().getString(R.string.view_image_or_signature_form);
                    downloadButton.setText(prompt);
                } else {
                    // A local path whose file no longer exists is cleared on the in-memory object
                    // only. The button then offers a fresh download.
                    fileObj.setLocalPath(null);
                    downloadButton.setText(context.getResources().getString(R.string.download));
                }
            } else if (TextUtils.isEmpty(fileObj.getLocalPath())
                    && fileObj.getRemoteUrl() != null) {
                downloadButton.setText(context.getResources().getString(R.string.download));
                // While downloading, delete is hidden. With a known percentage the button shows
                // progress, and without one it shows the queued text.
                if (fileObj.getDownloading() != null && fileObj.getDownloading()) {
                    if (fileObj.getDownloadProgress() != null) {
                        downloadButton.setText(fileObj.getDownloadProgress() + "% downloaded..");
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        downloadButton.setText(context.getResources().getString(R.string.download_in_queue));
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }

            downloadButton.setEnabled(true);

            // Deleting follows the same lock rules as the other inputs, except there is no
            // computed check.
            if ((field.getEditable() != null && field.getEditable().intValue() == 0)
                    || isProtectedField(field)
                    || viewMode == 2
                    || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            controlsLayout.setVisibility(View.GONE);
        }

        // Picking has its own rules. It is blocked by non-editable, view mode 2 or a remote field
        // (1), but not by the protected or autofill flags.
        if ((field.getEditable() != null && field.getEditable().intValue() == 0)
                || viewMode == 2
                || (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
            if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery().intValue() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            }
        }

        downloadButton.setTextColor(field.getColor());
        deleteButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());

        // Re-attach the focused sub-view to the freshly looked-up button
        if(focusedItem != null) {
            if (field.equals(focusedItem) && focusedItem.getSubView() != null
                    && focusedItem.getSubViewId() != null) {
                // The sub-view id records which button had focus. Values 1, 2 and 4 map to view,
                // delete and pick.
                if (focusedItem.getSubViewId() == playAction) {
                    focusedItem.setSubView(downloadButton);
                    field.setSubView(downloadButton);
                } else if (focusedItem.getSubViewId() == deleteAction) {
                    focusedItem.setSubView(deleteButton);
                    field.setSubView(deleteButton);
                } else if (focusedItem.getSubViewId() == pickAction) {
                    focusedItem.setSubView(pickButton);
                    field.setSubView(pickButton);
                }
                // Focus is restored only after the sub-view points at the newly found button.
                focusCurrentField();
            }
        }

    }

    void updateLookupButton(FormField2 field, int viewMode, String value) {
        Button button = (Button) field.getView();

        // Visible employees come from the employee groups set on this field.
        List<Long> visibleEmpIds = employeeStore.getVisibleEmpIdsFor(field.getEmpGroupIdsForWorkFields());

        List<EmployeeFieldFilter> filters = loadLookupItems(field);

        boolean isComputed = field.getComputed() == null ? false : field.getComputed();
        boolean isDefaultField = field.getDefaultField() == null ? false : field.getDefaultField();

        // A single visible employee is picked automatically
        if(!isComputed && !isDefaultField) {
            if(visibleEmpIds != null) {
                if (visibleEmpIds.size() == 1 && TextUtils.isEmpty(value)) {
                    // The local value stores the employee's row id, not the employee id, written
                    // as a decimal string.
                    field.setLocalValue("" + employeeStore.getRowIdByEmpId(visibleEmpIds.get(0)));
                }
            }
        }

        // Each pass overwrites value, so only the last filter decides. A last filter with an empty
        // value blanks the button to the pick prompt. With no filters, the value passed in is
        // kept.
        for(EmployeeFieldFilter filter: filters) {
            if (filter != null && TextUtils.isEmpty(filter.getValue())) {
                value = null;
            } else {
                value = getDisplayValue(field);
            }
        }

        if(TextUtils.isEmpty(value)) {
            button.setText(getPickPrompt());
        } else if (hasStoredChoices && field.getSkeletonFormFieldSpecId() != null
                && !TextUtils.isEmpty(placeholderText)) {
            button.setText(placeholderText);
        } else {
            button.setText(value);
        }

        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Recalculates values first so references resolve against current values, then sets a display
     * text on each reference that has a field key. A key with no matching field gets a null
     * display value, and a null reference list is returned as it is.
     */
    protected ArrayList<CustomEntityFilteringCriteria> buildFieldValues(
			final FormField2 item, int order, Integer itemId) {

		recalculateValues();

		ArrayList<CustomEntityFilteringCriteria> fieldValues = customEntityFilterDao.getFilteringCriteria(formSpecId, item.getFieldId(), order);
		if (fieldValues != null)
			for (CustomEntityFilteringCriteria fieldValue : fieldValues) {
				if (!TextUtils.isEmpty(fieldValue.getReferenceFieldExpressionId())) {
					FormField2 field = this.findFieldByKey(fieldValue.getReferenceFieldExpressionId());
					String shortName = null;
					if (field != null)
						switch (field.getType()) {
							// Date and type 4 fields show their raw value; id-backed types look up
							// a name by the numeric value id, and an empty id leaves the name
							// null.
							case 3:
							case 4:
								shortName = field.getValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(field.getLocalValue())) {
									shortName = "" + customerStore.getCustomerName(Long
											.parseLong(field.getLocalValue()));
								}
								break;
							case 11:
								shortName = field.getValue();
								break;
							case 25:
                                FieldSpec category = fieldSpecStore.getFieldSpec(fieldValue.getFieldSpecId());

                                FieldSpec refCategoryItem = FieldSpecDao.getInstance(context).getFieldSpecByUniqueId(fieldValue.getFormFieldSpecUniqueId());
                                FieldSpec customCategoryItem = FieldSpecDao.getInstance(context).getFieldSpecByUniqueId(fieldValue.getFormFieldSpecUniqueId());

                                // A form name is shown only when the spec and one of the
                                // referenced specs are both type 25 and an id is set; otherwise
                                // the generic display value is used.
                                if (!TextUtils.isEmpty(field.getLocalValue()) && category.getType() == 25
                                        && ((refCategoryItem != null && refCategoryItem.getType() == 25)
                                        || (customCategoryItem != null && customCategoryItem.getType() == 25))) {
                                    shortName = "" + formRepo.getFormTitleById(Long.valueOf(Long.parseLong(field
                                            .getLocalValue())));
                                } else {
                                    shortName = getDisplayValue(field);
                                }
                                break;
							case 32:
								if (!TextUtils.isEmpty(field.getLocalValue())) {
									shortName = "" + customEntityRepo.getName(Long
											.parseLong(field.getLocalValue()));
								}
								break;
							case 14:
								if (!TextUtils.isEmpty(field.getLocalValue())) {
									shortName = "" + entityRepo.getName(Long
											.parseLong(field.getLocalValue()));
								}
								break;
							case 15:
								if (!TextUtils.isEmpty(field.getLocalValue())) {
									shortName = "" + employeeStore.getEmployeeName(Long.parseLong(field.getLocalValue()));
								}
								break;
							default:
								shortName = getDisplayValue(field);
						}
					fieldValue.setValue(shortName);
				}
			}

		return fieldValues;
	}

	/**
	 * Updates a picker button from the field's value. A hidden field has its value cleared. With
	 * visibility 1 the choices are refiltered, and the value is cleared when it is no longer
	 * offered or set when exactly one choice is left.
	 */
	void updateFieldButton(FormField2 field, int groupPosition,
                           String employeeName, int visibility, int state) {
        Button fieldButton = (Button) field.getView();

        if (!field.isVisible()) {
            field.setLocalValue(null);
            field.setValue(null);
            employeeName = "";
        } else {

            List<String> filteredValues = new ArrayList<String>();

            if (visibility == 1) {
                String value = this.entityRepo.buildEntityWhereClause(
                        (ArrayList) resolveDisplayValues(field, 1), "",
                        Long.parseLong(field.getTypeExtra()));

                StringListHolder autoCompleteValues = cachedFilteringResults
                        .get(field.getSelector());
                // Cached results that no longer contain the current id are dropped so they are
                // fetched again.
                if (!TextUtils.isEmpty(field.getLocalValue())
                        && autoCompleteValues != null
                        && !isAnyAtLeast(autoCompleteValues.getItems(),
                        Long.parseLong(field.getLocalValue())))
                    autoCompleteValues = null;

                // Results are fetched again when nothing is cached or the cached query differs,
                // ignoring case, from the one just built, and are then cached under the item ref.
                if (autoCompleteValues == null
                        || (autoCompleteValues != null
                        && value != null && !value
                        .equalsIgnoreCase(autoCompleteValues.getTitle()))) {
                    autoCompleteValues = entityRepo.getListIdentifierHolder(value, Long.parseLong(field.getTypeExtra()));
                }
                autoCompleteValues.setTitle(field.getSelector());
                cachedFilteringResults.put(field.getSelector(),
                        autoCompleteValues);
                filteredValues = autoCompleteValues.getItems();
            }

            // Several choices, or none known, keep the value only if it is among them.
            if (filteredValues == null || filteredValues.size() > 1) {
                if (AppUtils.indexOf(filteredValues,
                        field.getLocalValue()) == -1) {
                    field.setLocalValue(null);
                    field.setValue(null);
                    employeeName = "";

                }
            } else if (filteredValues == null
                    || (filteredValues != null && filteredValues
                    .size() == 1)) {
                // With exactly one choice it is chosen automatically, unless the field is
                // protected.
                if (!isProtectedField(field)) {

                    field.setLocalValue(filteredValues.get(0));
                    employeeName = this.getDisplayValue(field);
                }
            }

        }

        if (TextUtils.isEmpty(employeeName)) {
            fieldButton.setText("Pick " + field.getLabel());
        } else {
            fieldButton.setText(employeeName);
        }

        // The button is disabled for read-only fields, edit state 0, protected fields, group
        // position 2 or permission 0.
        if ((field.getComputed() != null && field.getComputed())
                || (field.getEditable() != null && field.getEditable() == 0) || isProtectedField(field)
                || groupPosition == 2 || (field.getEditable() != null && field.getEditable() == 0)) {
            fieldButton.setEnabled(false);
        } else {
            fieldButton.setEnabled(true);
        }
        fieldButton.setTextColor(field.getColor());

    }

	/**
	 * Builds a section title, with "*" appended when required. For a non-embedded section the
	 * header is added to the parent only when some field has a value and one such field is
	 * displayed. The click listener toggles every field's expanded state and redraws the form.
	 */
	public TextView createSectionHeader(Context context, final FormField2 item,
                                        final LinearLayout parent,
                                        boolean isRequired, boolean isEmbedded){
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams lp = null;
        if (isEmbedded) {
            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        } else {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        TextView textView = new TextView(context);
        if (isEmbedded)
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        String title = fieldGroupStore.getGroupTitle(item.getFormFieldGroupSpecId());
        textView.setText(title + (isRequired ? "*" : ""));
        FormField2 firstField = null;
        if (!isEmbedded) {
            List<FormField2> items = item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId());
            // Counts the fields that have a value or value id and keeps the first such field,
            // which is later used as the title's tag.
            int oOR_ITEM = 0;
            for (int l = 0; l < items.size(); l++) {
                if (items.get(l).getValue() != null || items.get(l).getLocalValue() != null) {
                    if (oOR_ITEM == 0)
                        firstField = items.get(l);
                    oOR_ITEM++;
                }
            }
            // The header is shown only if a field with a value is also displayed
            boolean hasVisibleField = false;
            for (int l = 0; l < items.size(); l++) {
                if ((items.get(l).getValue() != null || items.get(l).getLocalValue() != null) && items.get(l).isDisplayed()) {
                    items.get(l).setDisplayed(true);
                    hasVisibleField = true;
                    break;
                }
            }

            if (oOR_ITEM > 0 && hasVisibleField) {
                headerLayout.addView(textView, childLayoutParams);

                if (!isEmbedded) {
                    // The arrow follows the first field's expanded state; since a click toggles
                    // all fields together, they stay in step.
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            items.get(0)
                                    .isExpanded() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse,
                            0);
                }

                headerLayout.setLayoutParams(createViewLayoutParamsBottomTop());
                textView.setTag(firstField);
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        List<FormField2> items1 = item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId());
                        for (FormField2 i : items1) {
                            i.setExpanded(!i.isExpanded());
                        }
                        // The parent is emptied before the refresh so the redraw does not add
                        // views on top of the old ones.
                        parent.removeAllViews();
                        refreshForm(RefreshReason.FromExpandCollapseIndividual);
                    }
                });

                parent.addView(headerLayout);
            }
            return textView;
        }
        // An embedded header is only laid out inside its own row and is not added to the parent
        // here.
        headerLayout.addView(textView, lp);
        return textView;
    }

	/**
	 * Applies the section's visibility rules. When they hide the section, every field value and
	 * attachment in it is cleared, the fields are marked not displayed, and the method returns
	 * without rendering. Otherwise everything is marked displayed and the header and section are
	 * rebuilt.
	 */
	@TargetApi(19)
	void refreshSectionLayout(FormField2 field, boolean schedulePreviewMode, boolean autoExpandAll,
								RefreshReason reason, boolean forceRefresh, LinearLayout parentLayout) {
		LinearLayout sectionLayout = (LinearLayout) field.getGroupLayout();
		if (sectionLayout != null && field != null) {
			List<FormField2> groupFields = field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
			if (field != null) {
				List<VisibilityCriteria> rules;
				if (field.isVisibilityDependsOnOtherFields()) {
					rules = field.getVisibilityCriterias();
				} else {
					rules = null;
				}
				if (field.isVisibilityDependsOnOtherFields() && rules != null && !rules.isEmpty()) {
					int index = 0;
					// Rules with condition 0 are OR-combined, all others AND-combined
					boolean matched = rules.get(0).getCondition().intValue() != 0;
					for (VisibilityCriteria rule : rules) {
						FormField2 ruleField = findFieldByKey(rule.getFieldKey());
						if (ruleField != null && (!rule.requiresVisibleField() || ruleField.isVisible())) {
							boolean ruleMatched = AppUtils.evaluateRule(ruleField, rule);
							matched = rule.getCondition().intValue() == 0 ? matched || ruleMatched : matched && ruleMatched;
						}
					}
					// The action comes from the first rule and applies only when the rules
					// matched; 0 means no action.
					int action = matched ? rules.get(0).getAction().intValue() : 0;
					if (rules != null && rules.size() > 0 && rules.get(0).getAction() != null) {
						rules.get(0).getAction().intValue();
					}
					// Action 1 hides the section; cleared values are not restored if the section
					// shows again.
					if (action == 1) {
						for (int i = 0; i < groupFields.size(); i++) {
							FormField2 groupField = groupFields.get(i);
							groupField.setLocalValue(null);
							groupField.setValue(null);
							MediaValue attachment = groupField.getFile();
							if (attachment != null) {
								attachment.setRemoteUrl(null);
								attachment.setLocalPath(null);
								attachment.setThumbnailPath(null);
								attachment.setFileSize(null);
							}
							groupField.setDisplayed(false);
							groupFields.get(i).setDisplayed(false);
						}
						sectionLayout.setVisibility(View.GONE);
						return;
					}
					sectionLayout.setVisibility(View.VISIBLE);
					field.setDisplayed(true);
					for (; index < groupFields.size(); index++) {
						groupFields.get(index).setDisplayed(true);
						groupFields.get(index).setDisplayed(true);
					}
				}
			}
			ImageButton expandAllButton = (ImageButton) sectionLayout.findViewById(R.id.expand_all_button);
			ImageButton collapseAllButton = (ImageButton) sectionLayout.findViewById(R.id.collapse_all_button);
			LinearLayout embeddedLayout = (LinearLayout) sectionLayout.findViewById(R.id.sections_embedded_layout);
			if (groupFields != null && groupFields.size() > 1) {
				for (FormField2 groupField : groupFields) {
					groupField.isExpanded().booleanValue();
				}
			}
			// The embedded container is emptied before the header and section are redrawn, so
			// repeated calls do not pile up views.
			embeddedLayout.removeAllViews();
			createSectionHeader(context, field, parentLayout, false, editMode);
			renderSection(field, null, schedulePreviewMode, autoExpandAll, reason, false, false);
		}
	}

    /**
     * The transfer restarts only when the session is active, a sync is due and this form has
     * pending media. It returns true when a restart happened.
     */
    public boolean restartFileTransfer() {
        boolean isNetworkAvailable = AppUtils.isNetworkConnected(appContext);
        boolean isExpiredMedia = false;
        if (AppUtils.isSessionActive(appContext) && AppUtils.isSyncDue(appContext, false)) {
            if (formFileRepository.hasPendingMedia(appContext, currentFormId, isNetworkAvailable)) {
                isExpiredMedia = true;
            }
        }
        if (isExpiredMedia) {
            // Any earlier refresh thread is interrupted before being replaced, so at most one is
            // started by this fragment at a time. An interrupt failure is logged and does not stop
            // the restart.
            if (downloadThread != null) {
                try {
                    downloadThread.interrupt();
                } catch (SecurityException e) {
                    EffortApplication.logMessage("FormFragment", downloadThread.getId() + " security exception");
                } catch (Exception e) {
                    EffortApplication.logMessage("FormFragment", downloadThread.getId() + " exception");
                }
            }
            downloadThread = new RefreshThread();
            downloadThread.start();
            // The background transfer service is enqueued only if it is not already running, which
            // avoids duplicate starts.
            if (!AppUtils.isServiceRunning(appContext, "BackgroundFileTransferService")) {
                Intent intent = new Intent(appContext, BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(appContext, intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a horizontal row holding the label and a help icon, adds the row to the container,
     * and returns the label. In edit mode the label is bold HTML with the field text color. A "*"
     * is appended only when the caller asks for the mandatory mark, the field is required, and the
     * field is not read-only.
     */
    public TextView createLabelView(Context context, FormField2 item, LinearLayout fieldsContainingLayout, boolean fromtextviewformmandatory) {
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        labelParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

        LinearLayout labelLl = new LinearLayout(context);
        labelLl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelLl.setOrientation(LinearLayout.HORIZONTAL);
        fieldsContainingLayout.addView(labelLl);


        TextView label = new TextView(context);
        ImageView showHelpText = new ImageView(context);
        showHelpText.setImageResource(R.drawable.show_help_text_icon);
        LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        label.setTextAppearance(context, android.R.style.TextAppearance_Small);
        // A null read-only flag counts as not read-only.
        Boolean readOnly = item.getComputed() == null ? false : item.getComputed();
        item.setLabelView(label);

        if (editMode) {
            label.setText(Html.fromHtml("<b>" + item.getLabel() +
                    ((fromtextviewformmandatory && item
                            .getRequired() && !readOnly)
                            ? "*"
                            : "") + "</b>"));
            label.setTextColor(item.getColor());
        } else {
            label.setText(item.getLabel() +
                    ((fromtextviewformmandatory && item
                            .getRequired() && !readOnly)
                            ? "*"
                            : ""));
            label.setTextColor(
                    context.getResources().getColor(R.color.form_view_label_color));
        }
        label.setId(R.id.label_for_view);
        labelLl.addView(label, labelParams);
        labelLl.addView(showHelpText, imageViewParams);
        String helpText = null;
        String text = null;
        // These are captured as final locals for use in the click listener.
        final Context context2 = context;
        in.dorsanex.effortplus.dao.FieldSpecExtraStore spec_extra = in.dorsanex.effortplus.dao.FieldSpecExtraStore.getInstance(context);
        helpText = spec_extra.getHelpText(item.getFieldSpecId());

        if (editMode){
            if(item.getType()==22){
                text = "Allowed file types (mp3, ogg, wav, m4a)";
            }
            if(item.getType()==27){
                text =  "Allowed file types (mp4, ogv, webm) Maxsize: "+ settings.getInt("pickVideoFileSizeRestriction",20)+"MB";
            }
            if(item.getType()==12){
                text =  "Allowed file types (jpg, jpeg, png, gif, svg)";
            }
            if(item.getType()==33){
                text = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
            }
        }
        // File-type hints for types 22, 27, 12 and 33 are added only in edit mode and are appended
        // after any configured help text on a new line.
        if (text != null){
            if (helpText != null){
                helpText = spec_extra.getHelpText(item.getFieldSpecId()) + "\n" + text;
            }else {helpText = text;}

        }else if (spec_extra.getHelpText(item.getFieldSpecId()) != null){
               helpText = spec_extra.getHelpText(item.getFieldSpecId());
        }
        // The help icon is hidden when the final text is null, empty or only whitespace.
        if (TextUtils.isEmpty(helpText) || helpText.trim().isEmpty()){
            showHelpText.setVisibility(View.GONE);
        }else {
            showHelpText.setVisibility(View.VISIBLE);
        }
        final String message = helpText;

        showHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context2).setTitle("Info").setMessage(message).setPositiveButton("CLOSE",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        });
        return label;
    }

    void updatePickButton2(FormField2 item, int viewMode, String displayValue) {
        Button pickButton = (Button) (item.getView());
        ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria> criteriaList1 = new ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria>();
        ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria> criteriaList =	resolveRelatedDisplayValues(item, 1, null);
        String filerQulaifyingFormString =	formRepo.buildFilterQuery(criteriaList, null);
        List<String> filerQulaifyingFormStringList = formRepo.queryStrings(filerQulaifyingFormString);
        if(criteriaList!=null){
            // When criteria apply, the current value is kept only if it is among the qualifying
            // forms. Otherwise value, formatted value and display text are cleared, so the button
            // shows the pick prompt. Both branches apply the same rule for any list size. With
            // criteria null, nothing is cleared.
            if(filerQulaifyingFormStringList==null || filerQulaifyingFormStringList.size()>1 || filerQulaifyingFormStringList.size()<1){
                int formTypeIdIndex = AppUtils.indexOfValue(filerQulaifyingFormStringList, item.getValue());
                if(formTypeIdIndex == -1){
                    item.setValue(null);
                    item.setValue(null);
                    displayValue = "";
                }
            }else if(filerQulaifyingFormStringList!=null && filerQulaifyingFormStringList.size()==1){
                int formTypeIdIndex = AppUtils.indexOfValue(filerQulaifyingFormStringList, item.getValue());
                if(formTypeIdIndex == -1){
                    item.setValue(null);
                    item.setValue(null);
                    displayValue = "";
                }
            }
        }
        if (TextUtils.isEmpty(displayValue)) {
            pickButton.setText(
                    "Pick a " + settings.getHtmlString(
                            "label_form_singular",
                            "Form").toLowerCase());
        } else {
            pickButton.setText(displayValue);
        }
        // The button is disabled by any one of these: editable 0, view mode 2, disabled 1 or
        // enabled 0. A null flag never disables.
        if ((item.getEditable() != null && item.getEditable() == 0) || (viewMode == 2) || (item.getRemoteField() != null && item.getRemoteField() == 1) || (item.getEnableSpinnerCondition() != null && item.getEnableSpinnerCondition() == 0)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }

    }

    @Override
    public void saveLocationAction(Long workSpecId, Long formId, boolean skipInputValidation, boolean dispatchPending, boolean isSelfWork, long timeOfCapture, Long employeeId) {
        bindForm(workSpecId, formId, skipInputValidation, dispatchPending, isSelfWork, timeOfCapture, employeeId);
    }

    public void addFormItem(FormField2 formField2, in.dorsanex.effortplus.model.CustomerFieldConfig2 customerConfig) {
        // A visibility order of 0 keeps the field out of sortedItems. Unboxing throws if the
        // lookup returns null. The list is re-sorted on every add so it stays ordered by display
        // order.
        Long visibilityOrder = customerTypeConfigsDao.getVisibilityOrderByFieldId(customerConfig.getCustomerFieldId(), customerTypeId);
        formField2.setLabel(customerConfig.getFieldLabel());
        if (visibilityOrder != 0) {
            formField2.setDisplayOrder(visibilityOrder.intValue());
            sortedItems.add(formField2);
            Collections.sort(sortedItems, new ElementComparator());
        }
        // Fields go to hiddenItems only when there are no visible configs for the employee filter.
        // showFieldsIn renders only this list.
        if (!customerTypeConfigsDao.hasVisibleConfigs(customerTypeId)) {
            hiddenItems.add(formField2);
        }
    }

    /**
     * Orders fields ascending by display order, with ties kept as equal. Unboxing fails if a
     * display order is null.
     */
    class ElementComparator implements Comparator<FormField2> {

        @Override
        public int compare(FormField2 lhs, FormField2 rhs) {
            long position1 = lhs.getDisplayOrder();
            long position2 = rhs.getDisplayOrder();
            if (position1 > position2) {//first > second
                return 1;
            } else if (position1 < position2) {//second > first
                return -1;
            } else {
                return 0;
            }
        }
    }

    public void showFieldsIn(LinearLayout container) {
        loadFieldValues();


        for (FormField2 field : hiddenItems) {
            String value = getDisplayValue(field);
            renderField(field, container, null, value);
        }
    }

    public String getDisplayValue(FormField2 field) {
        try {
            // Reference types 7, 32, 15, 25 and 14 store an id in getValue() and resolve it to a
            // name. An empty value falls through to the fieldValue handling at the end.
            if (field.getType() == 7 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return customerStore.getCustomerName(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 32 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return customEntityRepo.getTitle(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 15 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return employeeStore.getEmployeeFullName(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 25 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return formRepo.getFormTitleById(Long
                        .parseLong(field.getValue()));
            } else if (field.getType() == 14 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return entityRepo.getName(Long.parseLong(field.getValue()));
            } else if (field.getType() == 17) {
                String value = field.getValue();
                String retVal = null;
                if (!TextUtils.isEmpty(value)) {
                    // Multi-choice values are comma-separated ids. Each is trimmed before parsing,
                    // so "3, 4" works, but an empty element such as "3,,4" throws and yields "".
                    String[] choiceIds = value.split(",");
                    List<String> values = new ArrayList<String>();
                    for (int i = 0; i < choiceIds.length; i++) {
                        choiceIds[i] = choiceIds[i].trim();
                        values.add(entityRepo.getName(Long.parseLong(choiceIds[i])));
                    }
                    retVal = TextUtils.join(", ", values);
                }
                return retVal;
            }else if(field.getType() == 28) {
                return field.getValue();
            }
            else if(field.getType() == 12 || field.getType() == 13){
                if(!TextUtils.isEmpty(field.getValue())){
                    return field.getValue();
                }
                return field.getValue();
            }
            if (!TextUtils.isEmpty(field.getValue())) {
                switch (field.getType()) {
                    case 2:
                        return AppUtils.getNumberFormat(context).format(
                                AppUtils.parseDecimal(field.getValue()));
                    case 4:
                        return (Boolean.parseBoolean(field.getValue())
                                ? "Yes"
                                : "No");

                    case 5:
                        return optionStore.getValueById(
                                Long.parseLong(field.getValue()));

                    case 6:
                        String value = field.getValue();
                        String retVal = null;
                        if (!TextUtils.isEmpty(value)) {
                            String[] optionIds = value.split(",");
                            List<String> values = new ArrayList<String>();
                            for (int i = 0; i < optionIds.length; i++) {
                                optionIds[i] = optionIds[i].trim();
                                values.add(optionStore.getValueById(
                                        Long.parseLong(optionIds[i])));
                            }
                            retVal = TextUtils.join(", ", values);
                        }
                        return retVal;

                    case 11:
                        String timeString = field.getValue();
                        // Time values are read as fixed-position text: hour from characters 0-1
                        // and minute from 3-4, so "09:45" gives 9 and 45. A shorter string throws,
                        // and the RuntimeException handler below turns that into "".
                        int hour = Integer.parseInt(timeString.substring(0, 2));
                        int minute = Integer.parseInt(timeString.substring(3, 5));
                        return (AppUtils.getTimeFormat(
                                context).format(
                                AppUtils.createTime(hour, minute)));

                    case 16:
                        NumberFormat format=null;
                        String numberresultString = "";
                        int length = field.getDecimalValueLimit();
                        numberresultString = AppUtils.formatFieldValue(field, length, field.getValue());

                        in.dorsanex.effortplus.dao.FieldSpecExtraStore spec_extra = new in.dorsanex.effortplus.dao.FieldSpecExtraStore(appContext);
                        String currencySymbol = "";
                        Boolean isEnabled = spec_extra.isCommaSeparatorEnabled(field.getFieldSpecId());
                        // The type check repeats the case label and is always true here. Only
                        // isEnabled decides between the comma-formatted branch and the raw value.
                        // Unboxing isEnabled throws if the store returns null, and that is caught
                        // below as "".
                        if((field.getType() == 16) & isEnabled) {

                            currencySymbol = spec_extra.getCurrencySymbol(field.getFieldSpecId());
                            field.setValue(numberresultString);

                            Double fieldValueDouble = null;

                            try {
                                fieldValueDouble = Double.parseDouble(field.getValue());
                            } catch (NumberFormatException e) {
                            }

                            if (fieldValueDouble != null) {

                                String e = "";
                                String fieldValue = BigDecimal.valueOf(Math.abs(fieldValueDouble)).toPlainString();
                                int mid = fieldValue.indexOf('.');
                                // This counts the digits after the point in the plain decimal text
                                // of the absolute value, e.g. 12.5 gives "12.5", so mid=2 and the
                                // count is 1.
                                int numberOfDecimalDigits = fieldValue.length() - mid - 1;

                                format = NumberFormat.getInstance();
                                // NumberFormat.getInstance() uses the default locale, so both the
                                // grouping and the decimal separator follow it. The contains(".")
                                // test below assumes '.' is the decimal mark.
                                String fieldValueinCommaFormat =format.format(fieldValueDouble);

                                if (fieldValueinCommaFormat.contains(".")) {
                                    // The difference between the field precision and the digits
                                    // already shown becomes the trailing zero count. With
                                    // precision 3 and 12.5 the count is 3-1=2, so "12.5" gets two
                                    // zeros appended. When the shown digits already meet or exceed
                                    // the precision, nothing is added.
                                    numberOfDecimalDigits = length -numberOfDecimalDigits;
                                    if (numberOfDecimalDigits > 0) {
                                        e = spec_extra.zeroPad(numberOfDecimalDigits);
                                    }
                                    else {
                                        e = "";
                                    }
                                } else {

                                    // A value with no decimal part in the formatted text gets a
                                    // point plus precision zeros, e.g. 1200 with precision 2
                                    // becomes "1,200" + ".00"; precision 0 adds nothing.
                                    e = (length > 0 ? "." : "") + spec_extra.zeroPad(length);
                                }

                                numberresultString = currencySymbol + fieldValueinCommaFormat + e;
                                return numberresultString;
                            }

                            // When comma formatting is on but the raw value is not a parseable
                            // double, an empty string is shown, not the raw text.
                            return "";

                        }

                        return field.getValue();

                    case 24:

                        return customerTypeStore.getNameById(
                                Integer.parseInt(field.getValue()));

                    case 30:
                        // This case reads getValue(), not getFieldValue(), even though it is
                        // reached only when fieldValue is non-empty.
                        String customerValue = field.getValue();
                        String value1 = null;
                        if (!TextUtils.isEmpty(customerValue)) {
                            String[] customerIds = customerValue.split(",");
                            List<String> customer = new ArrayList<String>();
                            for (int i = 0; i < customerIds.length; i++) {
                                customerIds[i] = customerIds[i].trim();
                                customer.add(customerStore.getCustomerName(Long.parseLong(customerIds[i])));
                            }
                            value1 = TextUtils.join(", ", customer);
                        }
                        return value1;

                    case 31:
                        return territoryRepo.getName(
                                Long.parseLong(field.getValue()));

                    default:
                        return field.getValue();
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        return field.getValue();
    }

    void updateImageButtons(FormField2 item, int viewMode) {
        LinearLayout imageLayout = (LinearLayout) (item.getView());
        in.dorsanex.effortplus.model.MediaValue mediaValue = item.getFile();

        LinearLayout editControls = (LinearLayout) imageLayout.findViewById(
                R.id.edit_controls_layout);
        Button viewButton = (Button) imageLayout.findViewById(
                R.id.view_button);
        Button deleteButton = (Button) imageLayout.findViewById(
                R.id.delete_button);
        Button captureButton = (Button) imageLayout.findViewById(
                R.id.capture_button);
        Button pickButton = (Button) imageLayout.findViewById(
                R.id.pick_button);
        viewButton.setEnabled(true);
        // Edit controls are shown only when there is a local file path or a server media id.
        if ((mediaValue == null) || (TextUtils.isEmpty(mediaValue.getLocalPath()) &&
                mediaValue.getMediaId() == null)) {
            editControls.setVisibility(View.GONE);
        } else {
            editControls.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mediaValue.getLocalPath())) {
                File file = new File(mediaValue.getLocalPath());
                // A local path whose file is gone is cleared, so the view button turns into a
                // download action.
                if (file.exists()) {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    mediaValue.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_image));
                }
            } else if (TextUtils.isEmpty(mediaValue.getLocalPath()) &&
                    mediaValue.getMediaId() != null) {
                viewButton.setText(context.getResources().getString(R.string.download_image));
                if (mediaValue.isDownloading() != null &&
                        mediaValue.isDownloading()) {
                    viewButton.setText(context.getResources().getString(R.string.downloading_image));
                }
            }
            // Delete is off for non-editable or protected fields and in view mode 2. Capture and
            // pick follow the same rule below.
            if ((item.getEditable() != null && item.getEditable() == 0) || isProtectedField(item) ||
                    viewMode == 2) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControls.setVisibility(View.VISIBLE);
        }
        if ((item.getEditable() != null && item.getEditable() == 0) || isProtectedField(item) ||
                (viewMode == 2)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A per-field gallery flag of 1 or 0 wins. When it is null, the pickFromGallary
            // setting decides, defaulting to allowed.
            if (item.getMediaPickFromGallery() != null &&
                    item.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (item.getMediaPickFromGallery() != null &&
                    item.getMediaPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else if (!settings.getBoolean(
                    "pickFromGallary",
                    true)) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            }
        }
        viewButton.setTextColor(item.getColor());
        deleteButton.setTextColor(item.getColor());
        captureButton.setTextColor(item.getColor());
        pickButton.setTextColor(item.getColor());
    }

    void updateLocationField(FormField2 item, int viewMode, String fieldValue, boolean fromCancelAction){
        LinearLayout locationLayout = (LinearLayout) (item.getView());
        EditText locationEditText = (EditText) locationLayout
                .findViewById(R.id.pick_location_edittext);
        locationEditText.setText(fieldValue);
        // A cancel only restores the text; the hint and enabled state are left as they were.
        if(!fromCancelAction) {
            TextInputLayout til = (TextInputLayout) item.getLabelView();
            Boolean readOnly = item.getComputed() == null ? false :
                    item.getComputed();
            String hint = "";
            if (editMode) {
                hint = AppUtils.getFieldHint(item);
                if (!TextUtils.isEmpty(hint))
                    hint = "(" + hint + ")";
                til.setHint(Html.fromHtml("<b>" + item.getLabel()
                        + ((editMode
                        && item.getRequired()
                        && !readOnly) ? "*" : "")
                        + "</b>"));
            } else {
                // editMode is false in this branch, so the "*" is never added in view mode.
                til.setHint(item.getLabel()
                        + ((editMode && item.getRequired()
                        && !readOnly) ? "*" : ""));

            }
            Button pickLocationButton = (Button) locationLayout
                    .findViewById(R.id.pick_location_button);
            if (readOnly
                    || (item.getEditable() != null && item.getEditable() == 0)
                    || (viewMode == 2)
                    || isProtectedField(item) ||
                    (item.getEnableSpinnerCondition() != null && item.getEnableSpinnerCondition() == 0)) {
                locationEditText.setEnabled(false);
                pickLocationButton.setEnabled(false);
                pickLocationButton.setTextColor(
                        context.getResources().getColor(R.color.grey));
            } else {
                locationEditText.setEnabled(true);
                pickLocationButton.setEnabled(true);
                pickLocationButton.setTextColor(item.getColor());
                locationEditText.setTextColor(item.getColor());
            }
        // This check sits inside the non-cancel path and runs last, so a disabled edit text flag
        // overrides the enabled state set above. A null flag leaves it as set.
        if(item.getLocationPickCondition() != null && item.getLocationPickCondition() == 1)
            locationEditText.setEnabled(false);
        }
    }

    @Override
    public Long createWorkAction(
            DatabaseWrapper dbInstance,
            boolean skipInputValidation,
            boolean dispatchPending)
    {return  saveFormForCurrentUser(skipInputValidation, dispatchPending);
    }

    /**
     * Builds the view for one field and appends it to childLayout, then applies the field layout.
     * The media cases (12, 13, 22, 27, 33) call methods on fileAttachment without a null check, so
     * it must be non-null for those types. fileField is the already-resolved display value.
     */
    public void renderField(FormField2 cvo, final LinearLayout childLayout, final MediaValue fileAttachment, String fileField) {
        TextView fieldLabel = null;
        // text headers (type 29) get no separate label
        if (cvo.getType() != 29) {
            fieldLabel = createLabelView(this.context, cvo, childLayout, false);
        }
        switch (cvo.getType()) {
            case 35: // rich text
                RelativeLayout rteLayout = new RelativeLayout(this.context);
                RelativeLayout.LayoutParams rteLayoutParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rteLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                final TextView rteView = new TextView(this.context);
                rteView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                rteView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                rteView.setMinLines(6);
                rteView.setMaxLines(6);
                // setViewMode is called before any extra styling, so later code that reads the
                // field's view mode gets this same TextView.
                cvo.setViewMode(rteView);
                rteView.setPadding(5, 5, 5, 5);
                rteView.setBackground(this.context.getDrawable(R.drawable.rtf_edittext_background));
                setupClickableField(this.context, cvo, fieldLabel, rteView);
                // TextUtils.isEmpty covers both null and "", so the else branch only runs with a
                // non-empty value. The null check there always holds.
                if (TextUtils.isEmpty(fileField)) {
                    rteView.setText("No Data");
                    rteView.setTextColor(Color.GRAY);
                    rteView.setTextSize(16);
                } else if (fileField != null) {
                    // Newlines are turned into <br/> before HTML parsing. Otherwise they would
                    // collapse into spaces and a multi-line value would render as one line.
                    rteView.setText(Html.fromHtml(fileField.replaceAll("\n", "<br/>")));
                }
                ImageView rteImageView = new ImageView(this.context);
                // The tint is applied to this drawable, and the icon below is set from it.
                Drawable helpIcon = ContextCompat.getDrawable(this.context, R.drawable.show_help_text_icon).mutate();
                helpIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                rteImageView.setImageDrawable(helpIcon);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rteImageView.setLayoutParams(layoutParams);
                rteImageView.setPadding(5, 5, 5, 5);
                rteLayout.addView(rteView, rteLayoutParams);
                rteLayout.addView(rteImageView);
                // Selectable text needs API 11. The guard keeps older devices from calling a
                // method they do not have.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rteView.setTextIsSelectable(true);
                }
                rteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // fileField is only null-checked here. An empty string still opens the
                        // dialog, while the inline view shows "No Data".
                        if (fileField != null) {
                            showRichTextDialog(cvo.getLabel(), fileField);
                        } else {
                            Toast.makeText(appContext,"No Data",Toast.LENGTH_SHORT).show();
                        }


                    }
                });


                childLayout.addView(rteLayout, childLayoutParams);


                break;
            case 28: // notes
                final TextView notesView = new TextView(this.context);
                notesView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                notesView.setTextColor(this.context.getResources().getColor(R.color.form_view_label_color));
                notesView.setText(fileField);
                childLayout.addView(notesView, childLayoutParams);
                break;
            case 29: // text header
                TextView textHeader = new TextView(this.context);
                textHeader.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                textHeader.setTextColor(Color.BLACK);
                textHeader.setTypeface(Typeface.DEFAULT_BOLD);
                // This cast assumes the fragment's context is a BaseActivity. Attaching the
                // fragment to any other host throws ClassCastException for a header field.
                textHeader.setBackgroundColor(((BaseActivity) context).getPrimaryColor());
                textHeader.setText(cvo.getLabel());
                // Headers use full-weight params rather than childLayoutParams, so they can
                // stretch across the row.
                childLayout.addView(textHeader, buildFullWeightParams());
                break;
            case 12:
            case 13: // images
                // The thumbnail is only added when a local path exists. The action button below is
                // still evaluated on its own, so a pending download can show a button with no
                // image.
                if (!TextUtils.isEmpty(fileAttachment.getPath())) {
                    ImageView mImageView = new ImageView(this.context);
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mImageView.setAdjustViewBounds(true);
                    mImageView.setImageBitmap(AppUtils.decodeScaledBitmap(fileAttachment.getPath(), this.context));
                    // Set the click listener
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewImage", "From form fragment", "ImageViewAction");
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            File imageFile = new File(fileAttachment.getPath());
                            Uri uriAttachmentFile;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriAttachmentFile = FileProvider.getUriForFile(context,
                                        "in.dorsanex.siemens.fileprovider", imageFile);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                uriAttachmentFile = Uri.fromFile(imageFile);
                            }
                            i.setDataAndType(uriAttachmentFile, fileAttachment.getMimeType());
                            // No resolveActivity check is made here, so a device with no viewer
                            // for this MIME type throws ActivityNotFoundException. Only the
                            // file-upload case guards against this.
                            startActivity(i);
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(mImageView, childLayoutParams);
                }
                String IAactionLabel = fileAttachment.getActionLabel(this.context);
                // "Tap to view" is compared literally against the localized action label. A
                // translated label would not match, and the button would show even for viewable
                // files.
                if (!"Tap to view".equals(IAactionLabel) && fileAttachment.getDownloadRequested() != null) {
                    Button IAActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        IAActionButton.setAllCaps(true);
                    }
                    // Clearing the background resource draws the button as flat text. A field
                    // background colour, when set, replaces it later.
                    IAActionButton.setBackgroundResource(0);
                    IAActionButton.setText(IAactionLabel);
                    IAActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The check is repeated at click time because the first click clears
                            // the request. Further clicks then do nothing.
                            if (fileAttachment.getDownloadRequested() != null) {
                                fileAttachment.setDownloadRequested(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                // A null checked flag counts as false, so the first toggle always
                                // sets it to true. Later clicks flip the stored value.
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                // The attachment is saved before the transfer restarts, so the
                                // restarted transfer reads the updated checked state.
                                formFileRepository.saveFormFile(fileAttachment);
                                restartFileTransfer();
                                // Of the media types, only images record the attachment in
                                // attachmentsByLocalId. Audio, video and file fields skip this
                                // step.
                                if (!attachmentsByLocalId.containsKey(fileAttachment.getLocalId())) {
                                    attachmentsByLocalId.put(fileAttachment.getLocalId(), fileAttachment);
                                }
                            }
                        }
                    });
                    childLayout.addView(IAActionButton, childLayoutParams);
                }
                break;
            case 22: // audio
                // Unlike images, audio, video and file types also require the file to exist on
                // disk before a play or view button is shown.
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button audioActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        audioActionButton.setAllCaps(true);
                    }
                    audioActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(audioActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        // The stored colour is hex without a leading '#'. For example, "FF0000"
                        // becomes "#FF0000". parseColor throws IllegalArgumentException if the
                        // value is malformed.
                        audioActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    audioActionButton.setText(this.context.getResources().getString(R.string.play_audio_form));
                    // Copies the parameter into a final local so the anonymous listener can
                    // capture it.
                    final MediaValue fileAttachment1 = fileAttachment;
                    audioActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "audioPlay", "From form fragment", "AudioPlayAction");
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                File audioFile = new File(fileAttachment1.getPath());
                                Uri uriAudioFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriAudioFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", audioFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriAudioFile = Uri.fromFile(audioFile);
                                }
                                i.setDataAndType(uriAudioFile, fileAttachment1.getMimeType());
                                startActivity(i);
                            }
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(audioActionButton, childLayoutParams);
                }
                String audioActionLabel = fileAttachment.getActionLabel(this.context);
                // This is the same pending-request button as the image case, except it does not
                // record the attachment in attachmentsByLocalId.
                if (!"Tap to view".equals(audioActionLabel) && fileAttachment.getDownloadRequested() != null) {
                    Button audioActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        audioActionButton.setAllCaps(true);
                    }
                    audioActionButton.setBackgroundResource(0);
                    audioActionButton.setText(audioActionLabel);
                    audioActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getDownloadRequested() != null) {
                                fileAttachment.setDownloadRequested(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                formFileRepository.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(audioActionButton, childLayoutParams);
                }
                break;
            case 27: // video
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button videoActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        videoActionButton.setAllCaps(true);
                    }
                    videoActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(videoActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        videoActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    videoActionButton.setText(this.context.getResources().getString(R.string.play_video_form));
                    final MediaValue fileAttachment1 = fileAttachment;
                    videoActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "videoPlay", "From form fragment", "VideoPlayAction");
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                // The variable holds the video file, despite being named
                                // audioFile.
                                File audioFile = new File(fileAttachment1.getPath());
                                Uri uriVideoFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriVideoFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", audioFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriVideoFile = Uri.fromFile(audioFile);
                                }
                                i.setDataAndType(uriVideoFile, fileAttachment1.getMimeType());
                                startActivity(i);
                            }
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(videoActionButton, childLayoutParams);
                }
                String videoActionLabel = fileAttachment.getActionLabel(this.context);
                if (!"Tap to view".equals(videoActionLabel) && fileAttachment.getDownloadRequested() != null) {
                    Button videoActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        videoActionButton.setAllCaps(true);
                    }
                    videoActionButton.setBackgroundResource(0);
                    videoActionButton.setText(videoActionLabel);
                    videoActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getDownloadRequested() != null) {
                                fileAttachment.setDownloadRequested(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                formFileRepository.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(videoActionButton, childLayoutParams);
                }
                break;
            case 33: // file upload
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button fileActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        fileActionButton.setAllCaps(true);
                    }
                    fileActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(fileActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        fileActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    fileActionButton.setText(this.context.getResources().getString(R.string.view));
                    final MediaValue fileAttachment1 = fileAttachment;
                    fileActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                File attachmentFile = new File(fileAttachment1.getPath());
                                Uri uriAttachmentFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriAttachmentFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", attachmentFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriAttachmentFile = Uri.fromFile(attachmentFile);
                                }
                                i.setDataAndType(uriAttachmentFile, fileAttachment1.getMimeType());
                                // Only file uploads check for a resolving activity first. When no
                                // app can open the MIME type, a toast is shown instead of
                                // throwing.
                                if (i.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(i);
                                }else {
                                    Toast.makeText(FormFragment.this.context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    //always use childLayout parameters
                    childLayout.addView(fileActionButton, childLayoutParams);
                }
                String fileActionLabel = fileAttachment.getActionLabel(this.context);
                if (!"Tap to view".equals(fileActionLabel) && fileAttachment.getDownloadRequested() != null) {
                    Button fileActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        fileActionButton.setAllCaps(true);
                    }
                    fileActionButton.setBackgroundResource(0);
                    fileActionButton.setText(fileActionLabel);
                    fileActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getDownloadRequested() != null) {
                                fileAttachment.setDownloadRequested(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                formFileRepository.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(fileActionButton, childLayoutParams);
                }
                break;
            case 17: // comma separated ids, shown one per line in a nested layout
                String fieldValue = cvo.getLocalValue();
                LinearLayout labelLayout = new LinearLayout(this.context);
                labelLayout.setOrientation(LinearLayout.VERTICAL);
                if (!TextUtils.isEmpty(fieldValue)) {
                    // Each element is trimmed before parsing. For example, "12, 7" yields ids 12
                    // and 7. An empty or non-numeric element, such as from "12,,7", makes
                    // Long.parseLong throw NumberFormatException.
                    String[] unresolvedIds = fieldValue.split(",");
                    String[] names = new String[unresolvedIds.length];
                    for (int j = 0; j < unresolvedIds.length; j++) {
                        unresolvedIds[j] = unresolvedIds[j].trim();
                        // Names here come from entityRepo. Type 30 resolves ids through
                        // customerStore instead.
                        names[j] = entityRepo.getName(Long.parseLong(unresolvedIds[j]));

                        TextView customerView = new TextView(this.context);
                        customerView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                        customerView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                        customerView.setText(names[j]);
                        // The raw id is stored as the view tag so click handling can recover which
                        // entry was tapped.
                        customerView.setTag(unresolvedIds[j]);
                        String backgroundColor = cvo.getBackgroundColor();
                        // Each iteration overwrites the view mode. Once the loop ends it is
                        // replaced by the container layout, so the field ends up pointing at the
                        // whole list.
                        cvo.setViewMode(customerView);
                        View v = cvo.getViewMode();
                        if (backgroundColor != null) {
                            customerView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                            v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        }
                        setupClickableField(this.context, cvo, fieldLabel, customerView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            customerView.setTextIsSelectable(true);
                        }
                        // Always use child parameters
                        labelLayout.addView(customerView, childLayoutParams);
                    }
                    // The rows are nested inside one vertical layout, so the field adds a single
                    // child to childLayout. Type 30 adds each row directly.
                    childLayout.addView(labelLayout, childLayoutParams);
                    cvo.setViewMode(labelLayout);
                } else {
                    final TextView fieldView = new TextView(this.context);
                    fieldView.setText("No Data");
                    fieldView.setTextSize(16);
                    childLayout.addView(fieldView, childLayoutParams);
                }
                break;
            case 15: // plain value, or the placeholder text when stored choices apply
                final TextView fieldView = new TextView(this.context);
                fieldView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                fieldView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                String backgroundColor = cvo.getBackgroundColor();
                cvo.setViewMode(fieldView);
                View v = cvo.getViewMode();
                if (backgroundColor != null) {
                    fieldView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                // When the placeholder applies, no click handling is attached and the field's
                // value is not shown.
                if (hasStoredChoices && cvo.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(placeholderText)) {
                    fieldView.setText(placeholderText);
                } else {
                    setupClickableField(this.context, cvo, fieldLabel, fieldView);
                    fieldView.setText(fileField);
                }
                //always use childlayout parameters
                childLayout.addView(fieldView, childLayoutParams);
                break;
            // The parsing rules and NumberFormatException risk are the same as type 17. Each row
            // goes straight into childLayout, and the field's view mode ends up as the last row
            // rather than a container.
            case 30: // comma separated ids, shown one per line directly in the child layout
                String entityIdValue = cvo.getLocalValue();
                if (!TextUtils.isEmpty(entityIdValue)) {
                    String[] entityIds = entityIdValue.split(",");
                    String[] entityNames = new String[entityIds.length];
                    for (int k = 0; k < entityIds.length; k++) {
                        entityIds[k] = entityIds[k].trim();
                        entityNames[k] = customerStore.getCustomerName(Long.parseLong(entityIds[k]));
                        TextView entityView = new TextView(this.context);
                        entityView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                        // n1() is used for the colour lookup here. The other cases read it from
                        // context resources.
                        entityView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                        entityView.setText(entityNames[k]);
                        entityView.setTag(entityIds[k]);
                        String entityBackground = cvo.getBackgroundColor();
                        cvo.setViewMode(entityView);
                        View entityModeView = cvo.getViewMode();
                        if (entityBackground != null) {
                            entityView.setBackgroundColor(Color.parseColor("#" + entityBackground));
                            entityModeView.setBackgroundColor(Color.parseColor("#" + entityBackground));
                        }
                        setupClickableField(this.context, cvo, fieldLabel, entityView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            entityView.setTextIsSelectable(true);
                        }
                        childLayout.addView(entityView, childLayoutParams);
                    }
                } else {
                    TextView noDataView = new TextView(this.context);
                    noDataView.setText("No Data");
                    noDataView.setTextSize(16);
                    childLayout.addView(noDataView, childLayoutParams);
                }
                break;
            default:
                TextView valueView = new TextView(this.context);
                valueView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                String valueBackground = cvo.getBackgroundColor();
                cvo.setViewMode(valueView);
                View valueModeView = cvo.getViewMode();
                if (valueBackground != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                    valueModeView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                }
                setupClickableField(this.context, cvo, fieldLabel, valueView);
                // type 19 holds a date that is shown in the user's date format
                if (cvo.getType() == 19) {
                    if (TextUtils.isEmpty(fileField)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        Date date = in.dorsanex.common.DateTimeUtils.parseDate(fileField);
                        valueView.setText(AppUtils.getDateFormat(this.context.getApplicationContext()).format(date));
                    }
                } else if (TextUtils.isEmpty(fileField)) {
                    valueView.setText("No Data");
                    valueView.setTextColor(Color.GRAY);
                    valueView.setTextSize(16);
                } else {
                    valueView.setText(fileField);
                }
                // The background is applied a second time after the text is set. This has no
                // effect beyond the first application above.
                if (valueBackground != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                    valueModeView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                childLayout.addView(valueView, childLayoutParams);
                break;
        }
        // Runs after the switch, so every type, including headers and empty media fields, gets the
        // field layout applied to childLayout.
        AppUtils.applyFieldLayout(this.context, cvo, childLayout);
    }

    /**
     * Adds a field to sortedItems at the position given by its visibility order for the current
     * customer type. An order of 0 means the field is left out entirely.
     */
    public void addSorted(FormField2 formField2) {
        Long order = customerTypeConfigsDao.getVisibilityOrderByUniqueId(formField2.getFieldSpecUniqueId(), customerTypeId);
        if (order == 0)
            return;
        // The order is stored in lastUpdatedTime because ElementComparator sorts on that value.
        // Any later write to lastUpdatedTime will move the field in sortedItems.
        formField2.setLastUpdatedTime(order);
        sortedItems.add(formField2);
        // The whole list is re-sorted on every add, so n adds cost n sorts. Collections.sort is
        // stable, so fields with equal order keep the order in which they were added.
        Collections.sort(sortedItems, new ElementComparator());
    }

    /**
     * The configured singular label is lowercased and prefixed. With the default label this gives
     * "Pick a employee", because the article never changes to "an".
     */
    String getPickPrompt() {
        String label = settings.getHtmlString("label_employee_singular", "Employee");
        label=label.toLowerCase();
        return "Pick a " + label;
    }

    /**
     * Sets the pick button text and enabled state. With an empty extraCond the text is built from
     * the label, for example "Pick Customer(s)". The button is disabled when the field is
     * computed, has editable 0, the editable argument is 2, the field is protected, or its
     * autofill value is not editable.
     */
    void updatePickButton3(FormField2 field, int editable, String extraCond) {
        Button action = (Button)field.getView();
        if (TextUtils.isEmpty(extraCond)) {
            action.setText("Pick " + field.getLabel() + "(s)");
        } else
            action.setText(extraCond);
        if ((field.getComputed() != null && field.getComputed()) || (field.getEditable()!=null && field.getEditable()==0) || editable==2
                || isProtectedField(field) || (field.getAutofillFieldEditable()!=null && field.getAutofillFieldEditable()==0)) {
            action.setEnabled(false);
        }else
            action.setEnabled(true);

    }

    @Override
    public void completeWorkAction(Long workId, Long taskId,boolean autofillActivity, boolean autofillTask, boolean workExists) {
        updateActionStatus(workId, taskId, autofillActivity, autofillTask,workExists,false);
    }

    /**
     * Builds one summary field for each configured customer attribute of the customer with id
     * pendingWorkId.
     */
    public void loadFieldValues(){
        CustomerFieldStore customerFieldStore = CustomerFieldStore.getInstance(getContext());
        final Customer selectedCustomer = customerStore.getCustomerById(pendingWorkId);
        List<CustomerFieldConfig2> calendarConfigs = new ArrayList<>();
        // Customer-type-specific configs are used only when a customer type is set (non-zero) and
        // that type has visible configs. Otherwise the generic check-in summary fields are used.
        // customerTypeId must not be null here, because longValue() is called on it.
        if(customerTypeId.longValue()!=0L && customerTypeConfigsDao.hasVisibleConfigs(customerTypeId.longValue())){
            calendarConfigs=customerFieldStore.getForCustomerType(customerTypeId);

        }
        else
            calendarConfigs=customerFieldStore.getCheckInSummaryFields();

        FormField2 formField2;
        for(CustomerFieldConfig2 config2: calendarConfigs){

            // Every summary field is created with type 100, whatever the attribute it shows.
            formField2 = new FormField2();
            formField2.setType(100);

            // Each case copies one customer attribute. An id with no case, such as 25, produces no
            // field at all.
            switch (config2.getCustomerFieldId()){
                case 1:
                    formField2.setRemoteValue(selectedCustomer.getName());
                    addFormItem(formField2,config2);
                    break;
                case 2:
                    formField2.setRemoteValue(selectedCustomer.getAddress());
                    addFormItem(formField2,config2);
                    break;
                case 3:
                    formField2.setRemoteValue(selectedCustomer.getEmail());
                    addFormItem(formField2,config2);
                    break;
                case 4:
                    // A location is shown only when both coordinates are present. For example,
                    // 12.9 and 77.6 give "Latitude: 12.9  Longitude: 77.6", with two spaces before
                    // "Longitude".
                    if(selectedCustomer.getLatitude()!=null && selectedCustomer.getLongitude()!=null)
                        formField2.setRemoteValue("Latitude: "+selectedCustomer.getLatitude()+"  Longitude: " +selectedCustomer.getLongitude());
                    else
                        formField2.setRemoteValue(null);
                    addFormItem(formField2,config2);
                    break;
                case 5:
                    formField2.setRemoteValue(selectedCustomer.getPhone());
                    addFormItem(formField2,config2);
                    break;
                case 6:
                    formField2.setRemoteValue(selectedCustomer.getStreet());
                    addFormItem(formField2,config2);
                    break;
                case 7:
                    formField2.setRemoteValue(selectedCustomer.getArea());
                    addFormItem(formField2,config2);
                    break;
                case 8:
                    formField2.setRemoteValue(selectedCustomer.getLandmark());
                    addFormItem(formField2,config2);
                    break;
                case 9:
                    formField2.setRemoteValue(selectedCustomer.getCity());
                    addFormItem(formField2,config2);
                    break;
                case 10:
                    formField2.setRemoteValue(selectedCustomer.getState());
                    addFormItem(formField2,config2);
                    break;
                case 11:
                    formField2.setRemoteValue(selectedCustomer.getCountry());
                    addFormItem(formField2,config2);
                    break;
                case 12:
                    formField2.setRemoteValue(selectedCustomer.getPincode());
                    addFormItem(formField2,config2);
                    break;
                case 13:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactFirstName());
                    addFormItem(formField2,config2);
                    break;
                case 14:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactLastName());
                    addFormItem(formField2,config2);
                    break;
                case 15:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactTitle());
                    addFormItem(formField2,config2);
                    break;
                case 16:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactPhone());
                    addFormItem(formField2,config2);
                    break;
                case 17:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactEmail());
                    addFormItem(formField2,config2);
                    break;
                case 18:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactFirstName());
                    addFormItem(formField2,config2);
                    break;
                case 19:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactLastName());
                    addFormItem(formField2,config2);
                    break;
                case 20:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactTitle());
                    addFormItem(formField2,config2);
                    break;
                case 21:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactPhone());
                    addFormItem(formField2,config2);
                    break;
                case 22:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactEmail());
                    addFormItem(formField2,config2);
                    break;
                case 23:
                    // The type, territory and parent names are looked up only when the matching id
                    // is present. Otherwise the value stays null.
                    formField2.setRemoteValue(selectedCustomer.getCustomerTypeId() != null ? customerTypeStore.getNameById(selectedCustomer.getCustomerTypeId()) : null);
                    addFormItem(formField2,config2);
                    break;
                case 24:
                    formField2.setRemoteValue(selectedCustomer.getTerritoryId()!= null ? territoryRepo.getName(selectedCustomer.getTerritoryId()) : null);
                    addFormItem(formField2,config2);
                    break;
                case 26:
                    formField2.setRemoteValue(selectedCustomer.getParentId() != null ? customerStore.getCustomerNameByRemoteId(selectedCustomer.getParentId()) : null);
                    addFormItem(formField2,config2);
                    break;
            }

        }

    }

    /**
     * Converts field specs into form items in spec order. Group specs are skipped in the first
     * pass. One group item per field group is then inserted by display order.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField2> buildItems(List<FieldSpec> entries, boolean groupParent) {
        ArrayList<FormField2> items = new ArrayList<>(entries.size());
        FormField2 item;
        FormField saved;
        // This is computed once before the loop, because the check-in summary visibility rule
        // below needs it for every field.
        boolean hasVisible = customerTypeConfigsDao.hasVisibleConfigs(customerTypeId);
        for (FieldSpec entry : entries) {
            // Group specs are added separately below
            if(entry.getIsGroupFieldSpec()==1){
                continue;
            }
            item = new FormField2();
            item.setFormSpecId(entry.getFormSpecId());
            item.setFieldSpecId(entry.getFieldSpecId());
            item.setLocalFormId(currentFormId);
            item.setType(entry.getFieldType());
            item.setTypeExtra(entry.getFieldTypeExtra());
            item.setComputed(entry.getComputedField());
            item.setEnabledBarcode(entry.getBarcodeField());
            item.setFormula(entry.getFormula());
            item.setSelector(entry.getSelector());
            item.setLabel(entry.getFieldLabel());
            item.setIdentifier(entry.getIdentifier());
            item.setRequired(entry.getRequired());
            item.setDisplayOrder(entry.getDisplayOrder());
            item.setPageId(entry.getPageId());
            item.setVisible(entry.getVisible());
            item.setEditable(entry.getEditable());
            item.setMinValue(entry.getMinValue());
            item.setMaxValue(entry.getMaxValue());
            item.setDefaultField(entry.getDefaultField());
            item.setColor(context.getResources().getColor(R.color.black));
            item.setVisibleForClient(entry.getVisibleForClient());
            item.setSkeletonFormFieldSpecId(entry.getSkeletonFormFieldSpecId());
            item.setFieldSpecUniqueId(entry.getUniqueId());
            item.setTypeExtraForm(entry.getFieldTypeExtraForm());
            item.setMediaPickFromGallery(entry.getMediaPickCondition());
            item.setLocationPickCondition(entry.getLocationPickCondition());
            item.setValidationExpr(entry.getValidationExpr());
            item.setValidationErrorMsg(entry.getValidationErrorMsg());

            item.setImageSizeEnabled(entry.getImageSizeEnabled());
            item.setImageSize(entry.getImageSize());
            item.setTextFieldMultiLineValue(entry.getTextFieldMultiLineValue());
            item.setDecimalValueLimit(entry.getDecimalValueLimit());
            item.setFieldVisibility(0);
            item.setVisibleForCreation(entry.getVisibleForCreation());
            item.setRestrictToCaps(entry.getRestrictToCaps());
            item.setEmpGroupIdsForWorkFields(entry.getPickEmployeesFromGroupIds());
            item.setCustomEntityTypeExtra(entry.getFieldTypeExtraCustomEntity());
            item.setIsGroupFieldSpec(entry.getIsGroupFieldSpec());
            item.setGroupIdentifier(entry.getGroupIdentifier());

            item.setRadioButtonCondition(entry.getRadioButtonCondition());
            item.setRadioButtonDefaultValue(entry.getRadioButtonDefaultValue());

            // In check-in summary mode a field is hidden when it is not visible for clients. It is
            // also hidden when the customer type has no visible configs and the field is not
            // marked visible in the summary for parentRowId.
            if (customerSummaryActive && customerSummaryEnabled) {
                boolean visible = userDefinedFieldsStore.isVisibleInCheckInSummary(item.getFieldSpecUniqueId(),parentRowId);
                if (!item.getVisibleForClient()) {
                    item.setVisibleForClient(false);
                } else if(!hasVisible && !visible){
                   item.setVisibleForClient(false);
               }

            }
            item.setUseInComputed(fieldSpecStore.isFormulaUsedInForm(entry.getFormSpecId(), entry.getSelector()));

            // A saved field for this form means the item takes its stored values. Without one, it
            // takes defaults and autofill values.
            saved = formFieldsDao.findFieldBySpecId(currentFormId, entry.getFieldSpecId());
            if (saved != null) {
                if (hasFlag) {
                    // Colour dependencies on this field's own value
                    item.setFormFieldsColorDependsOnOwnFields(colorDependencyStore.hasTypeOneDependency(item.getFieldSpecId()));
                    item.setDependencyType(colorDependencyStore.getDependencyType(item));
                    // Colour dependencies on other fields' values
                    item.setFormFieldsColorDependsOnOtherFields(colorDependencyStore.hasTypeTwoDependency(item.getFieldSpecId()));
                    if (item.isFormFieldsColorDependsOnOwnFields()) {
                        item.setFormFieldsColorDependencyCriterias(colorDependencyStore.getCriteriaListForField(item,1));
                    }
                    if (item.isFormFieldsColorDependsOnOtherFields()) {
                        item.setTargetFieldExpression(colorDependencyStore.getTargetFieldExpression(item.getFieldSpecId()));
                    }
                }

                // Empty stored values are turned into "", so later code sees "" rather than null
                // for a field that was saved.
                item.setLocalValue(TextUtils.isEmpty(saved.getLocalValue())?"":saved.getLocalValue());
                if( item.getType() == 35){
                    RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(context);
                    // For type 35 the value comes from the rich text store instead of the saved
                    // remote value.
                    item.setRemoteValue(TextUtils.isEmpty(richTextFieldStore.getValue(saved.getLocalFormId(),saved.getFieldSpecId()))?"":richTextFieldStore.getValue(saved.getLocalFormId(),saved.getFieldSpecId()));
                }
                else
                    item.setRemoteValue(TextUtils.isEmpty(saved.getRemoteValue())?"":saved.getRemoteValue());
                item.setFieldId(saved.getLocalId());

                List<FormFieldColorDependencyCriteria> criteriaList = item.getFormFieldsColorDependencyCriterias();
                // Colour criteria are tried in order, and the first one that yields a non-null
                // colour wins. A null colour is still written before the next criterion is tried.
                // The whole step is skipped when building a group's children.
                if(criteriaList != null && !groupParent){
                    for(FormFieldColorDependencyCriteria criteria: criteriaList){
                        String color = AppUtils.getColorForCriteria(item, saved.getRemoteValue(), criteria, originalFields, true,appContext);
                        item.setBackgroundColor(color);
                        if(color!=null)
                            break;
                    }
                }
            } else {
                // Check if job or customer is being edited & field must be autofilled with id

                if (item.getType() == 7 && "fillforcustomers".equals(((Activity) context).getIntent().getAction())) {
                    if (((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
                        Long id = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
                        if (id != null) {
                            item.setLocalValue(id.toString());
                            item.setEditable(0);
                        }
                    }
                }
	            // A type 15 field mapped to the employee skeleton spec defaults to the local id of
	            // the signed-in employee. A non-zero localCustomerId replaces that default.
	            if (item.getType() == 15 && AppUtils.isSameId(item.getSkeletonFormFieldSpecId(), EffortProvider.ColumnIds.EMPLOYEE_FIELD_SPEC_ID)) {
	                    item.setLocalValue("" + employeeStore.getLocalId(settings.getLong("employeeId")));
		                if (localCustomerId != 0) {
				            item.setLocalValue(String.valueOf(localCustomerId));

		                }
	            }
                // The matching section value is applied only in edit mode. applyMatchingOption
                // still runs whenever fieldValues is set.
                if (fieldValues !=null && applyMatchingOption(item)){
                    if (editMode)
                        applySectionValue(item);
                }
                if(jobRecords!=null){
                    if (editMode)
                        applyRecordValue(item);
                }



                // A formula that references no other fields (the parser returns null) is used as
                // the field's literal value.
                if(!TextUtils.isEmpty(item.getFormula()) && ((item.getComputed()!=null && item.getComputed()) ||
                        (item.getDefaultField()!=null && item.getDefaultField()))){
                    Set<String> parsedKeys = parseReferencedFields(item.getFormula());
                    if(parsedKeys==null){
                        item.setRemoteValue(item.getFormula());
                    }

                }
            }


            // Media fields carry their stored file
            if(entry.getFieldType() == 12 || entry.getFieldType() == 22 || entry.getFieldType() == 27 || entry.getFieldType() == 13 || entry.getFieldType() == 33) {
                MediaValue file = formFileRepository.findFormFileByFieldSpec(item.getFieldSpecId(), item.getLocalFormId());
                if (file == null){
                    file = new MediaValue();
                    file.setLocalFormId(currentFormId);
                    file.setFieldSpecId(entry.getFieldSpecId());
                }
                if(!TextUtils.isEmpty(file.getLocalPath())){
                    File fileObj = new File(file.getLocalPath());
                        String message="File is missing at path "+file.getLocalPath()+" for "+item.getLabel();
                        // A stored path whose file no longer exists is cleared. The user is told
                        // through a toast posted on the handler, so the toast is shown on the
                        // handler's thread rather than in the loop.
                        if(!fileObj.exists()){
                            handler.post(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,message, Toast.LENGTH_LONG).show();
                                }
                            }));
                            file.setLocalPath(null);
                        }
                    }
                    item.setFile(file);
                }



                // In edit mode, "today" and "now" formulas on default or computed fields fill in
                // the current value. Types 3 and 11 are always overwritten. Type 19 is filled only
                // while its remote value is null. Type 11 uses "HH:mm", for example "09:05".
                if(this.editMode && item.getType()==3 && ((item.getDefaultField() && "today".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "today".equalsIgnoreCase(item.getFormula()))))){
                    item.setRemoteValue(AppUtils.getTodayDate());
                }else if(this.editMode && item.getType()==11 && ((item.getDefaultField() && "now".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "now".equalsIgnoreCase(item.getFormula()))))){
                    Date date = new Date();
                    SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
                    item.setRemoteValue(dayFormat.format(date));
                }
                else if(this.editMode && item.getType()==19 && ((item.getDefaultField() && "now".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "now".equalsIgnoreCase(item.getFormula())))) && item.getRemoteValue() == null){
                    item.setRemoteValue(in.dorsanex.common.DateUtils2.getCurrentDateTime());
                }


                // Each dependency lookup below is done only when its form-level flag is set. This
                // avoids a database query per field when no rules exist.
                if (hasFocusRule) {
                    // Does this field's visibility depend on other fields?
                    item.setVisibilityDependsOnOtherFields(visibilityStore.hasCriteriaOfType(item,1));
                    if (item.isVisibilityDependsOnOtherFields())
                        item.setVisibilityCriterias(visibilityStore.getCriteriaListByType(item,1));
                    // Does other fields' visibility depend on this one?
                    item.setVisibilityOfOtherFieldsDependsOnThis(visibilityStore.hasCriteriaForTarget(formSpecId, item.getSelector()));

                }
                if(hasFlag){
                    item.setFormFieldsColorDependsOnOwnFields(colorDependencyStore.hasTypeOneDependency(item.getFieldSpecId()));
                    item.setDependencyType(colorDependencyStore.getDependencyType(item));
                    item.setFormFieldsColorDependsOnOtherFields(colorDependencyStore.hasTypeTwoDependency(item.getFieldSpecId()));
                    if(item.isFormFieldsColorDependsOnOwnFields()) {
                        item.setFormFieldsColorDependencyCriterias(colorDependencyStore.getCriteriaListForField(item,1));
                    }
                    if(item.isFormFieldsColorDependsOnOtherFields()){
                            item.setTargetFieldExpression(colorDependencyStore.getTargetFieldExpression(item.getFieldSpecId()));

                    }
                }
                if (hasChildren) {
                    // Is this field's list filtered by other fields?
                    item.setFilteringDependsOnOtherFields(filteringCriteriaDao.existsByFormSpecTypeAndField(item,1));
                    // Are other fields' lists filtered by this one?
                    item.setFilteringOfOtherFieldsDependsOnThis(filteringCriteriaDao.existsByFormSpecAndReference(formSpecId, item.getSelector()));
                }
                if (hasStoredChoices) {
                    // Is this field's form list filtered by other fields?
                    item.setFormFilteringDependsOnOtherFields(formFilteringStore.existsForFieldType(item,1));
                    // Are other fields' form lists filtered by this one?
                    item.setFormFilteringOfOtherFieldsDependsOnThis(formFilteringStore.existsForReferenceExpression(formSpecId, item.getSelector()));

                }
                // Every item starts enabled and visible by criteria. Criteria evaluation later
                // turns these off where its rules apply.
                item.setItEnabledByCriteria(true);
                item.setItVisibleByCriteria(true);

                item.setFieldValidationCriterias(validationCriteriaStore.getCriteriasForFieldSpec(item, false));

                // When autofill-for-today is on in edit mode, the field with the hidden autofill
                // skeleton spec is not shown.
                if(autoFillToday && editMode && item.getSkeletonFormFieldSpecId()!=null && item.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.AUTOFILL_HIDDEN_SPEC_ID)){
                    item.setVisible(0);
                }


            // Remember fields that carry a uniqueness check
            if (editMode && this.formReady) {
                if ((entry.getFieldType().intValue() == 1 || entry.getFieldType().intValue() == 3
                        || entry.getFieldType().intValue() == 14 )
                        && uniqueConfigStore.hasUniqueCheckForFieldUniqueId(entry.getUniqueId())) {
                    fieldsByKey.put(entry.getUniqueId(), item);
                }
            }

                items.add(item);
            }


        FormField2 groupItem;
        // Group items are built after all plain fields, so their insertion positions are based on
        // the finished field list.
        for(FormFieldGroupSpec fieldGroupSpec : fieldGroupStore.getByFormSpec(formSpecId)){
            groupItem = new FormField2();
            groupItem.setCollapsed(Boolean.FALSE);
            groupItem.setPageId(fieldGroupSpec.getPageId());
            groupItem.setFormSpecId(fieldGroupSpec.getFormSpecId());
            groupItem.setIsGroupFieldSpec(1);
            groupItem.setGroupExpression(fieldGroupSpec.getExpression());
            groupItem.setFormFieldGroupSpecId(fieldGroupSpec.getFormFieldGroupSpecId());
            groupItem.setGroupFieldsMap(new LinkedHashMap<>());

            if (hasFocusRule) {
                groupItem.setVisibilityDependsOnOtherFields(visibilityStore.hasCriteriaOfType(groupItem,3));
            }
            groupItem.isVisibilityDependsOnOtherFields();
            // the group takes the display order of its first field
            List<?> groupFields = fieldSpecStore.getFieldSpecsByGroup(formSpecId, fieldGroupSpec.getFormFieldGroupSpecId());
            // The group takes the display order of the first field returned for it. The group must
            // contain at least one field spec, or get(0) throws.
            groupItem.setDisplayOrder(((FieldSpec) groupFields.get(0)).getDisplayOrder());
            loadSectionFields( groupItem);


            // The group is inserted before the first item with a strictly greater display order,
            // and at the end if there is none. Items with equal order stay ahead of it. For
            // example, orders 1, 3, 5 and a group order of 3 give index 2.
            int index=-1;
            for (int i=0;i<items.size();i++){
                if(items.get(i).getDisplayOrder().intValue()>groupItem.getDisplayOrder().intValue()){
                    index=i;
                    break;
                }
            }
            if(index==-1)
                items.add(groupItem);
            else
                items.add(index,groupItem);


        }



        return items;


    }

    /**
     * Lists the picked values, each with a remove control, then updates the pick button.
     */
    void rebuildTagList(final FormField2 item, int editable, String extraCond, int pos, int size) {

        // Existing rows are removed first so that repeated calls do not duplicate entries.
        LinearLayout linearLayout = (LinearLayout) item.getView();
        if (linearLayout != null)
            linearLayout.removeAllViews();
        TextView unselectedCustomerName;
        LinearLayout customerRow;
        TextView removeSelectedCustomer;
        boolean isComputed = (item.getComputed()==null)?false:item.getComputed();

        // The stored value is treated as a list of numeric customer ids. For example, "[12, 15]"
        // becomes "12" and "15". An entry that is not a number makes Long.parseLong throw
        // NumberFormatException.
        String exist = item.getLocalValue();
        String[] split = null;
        if (!TextUtils.isEmpty(exist)) {
            exist = exist.replace("[", "");
            exist = exist.replace("]", "");
            exist = exist.trim();
            split = exist.split(",");

            if (split != null && split.length > 0) {
                for (int i = 0; i < split.length; i++) {
                    split[i] = split[i].trim();
                    customerRow = new LinearLayout(context);
                    customerRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                    );
                    layoutParams.setMargins(0, 0, 0, 0);
                    unselectedCustomerName = new TextView(context);
                    unselectedCustomerName.setTextAppearance(context,
                            android.R.style.TextAppearance_Medium);
                    unselectedCustomerName.setPadding(0, 10, 0, 5);
                    unselectedCustomerName.setText(customerStore.getCustomerName(Long.parseLong(split[i])));
                    customerRow.addView(unselectedCustomerName, layoutParams);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams1.setMargins(6, 0, 0, 0);
                    removeSelectedCustomer = new TextView(context);
                    removeSelectedCustomer.setTextAppearance(context,
                            android.R.style.TextAppearance_Medium);
                    removeSelectedCustomer.setPadding(0, 10, 0, 5);
                    removeSelectedCustomer.setText(" X ");
                    removeSelectedCustomer.setTag(R.id.delete_list_item, split[i]);
                    removeSelectedCustomer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String remove = (String) v.getTag(R.id.delete_list_item);
                            String existingValues = item.getLocalValue();
                            if (!TextUtils.isEmpty(existingValues) && !TextUtils.isEmpty(remove)) {
                                String[] originalValues = existingValues.split(",");
                                final String updatedValues = AppUtils.removeValue(originalValues, remove);
                                item.setLocalValue(updatedValues);
                            }
                            // The item is recorded as focused before the refresh that follows
                            // removing a value.
                            focusedItem = item;
                            refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    // The name and remove control are disabled under the same rules as the pick
                    // button, plus a non-editable autofill value.
                    if (isComputed || (item.getEditable()!=null && item.getEditable()==0) || editable==2 ||
                            (item.getRemoteField()!=null && item.getRemoteField()==1) || (item.getAutofillFieldEditable()!=null && item.getAutofillFieldEditable()==0)) {
                        unselectedCustomerName.setEnabled(false);
                        removeSelectedCustomer.setEnabled(false);
                    } else {
                        unselectedCustomerName.setEnabled(true);
                        removeSelectedCustomer.setEnabled(true);
                    }
                    customerRow.addView(removeSelectedCustomer, layoutParams1);
                    linearLayout.addView(customerRow, childLayoutParams);
                    AppUtils.decorateList(context, linearLayout);
                }
                // The grey background is applied only when at least one value is listed.
                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }


        Button pickCustomerButton = (Button) item.getSubView();
        // The pick button's enabled state is set even when no values are stored.
        if (isComputed || (item.getEditable()!=null && item.getEditable()==0) || editable==2 ||
                (item.getRemoteField()!=null && item.getRemoteField()==1)) {
            pickCustomerButton.setEnabled(false);
        } else {
            pickCustomerButton.setEnabled(true);
        }
        pickCustomerButton.setTextColor(item.getColor());
    }

    void renderMultiSelectField(final FormField2 field, int formStateChangeAction, String fieldValue, int fieldIndex, int totalFields) {
        LinearLayout linearLayout = (LinearLayout) field.getView();
        if (linearLayout != null)
            linearLayout.removeAllViews();
        // The stored value is a bracketed, comma-separated list of local entity ids, for example
        // "[12, 40]", which yields the ids 12 and 40. Each id must parse as a long, or
        // Long.parseLong throws.
        String value = field.getLocalValue();
        // Both an empty value and the literal text "null" mean no selection, so no rows are drawn.
        if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null")) {
            value = value.replace("[", "");
            value = value.replace("]", "");
            value = value.trim();
            String[] valueArray = value.split(",");
            if (valueArray != null && valueArray.length > 0) {
                for (int j = 0; j < valueArray.length; j++) {
                    valueArray[j] = valueArray[j].trim();
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    weight.leftMargin = 0;
                    weight.rightMargin = 0;
                    weight.topMargin = 0;
                    weight.bottomMargin = 0;
                    TextView tv = new TextView(context);
                    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    tv.setPadding(0, 10, 0, 5);
                    String name = entityRepo.getEntityName(Long.parseLong(valueArray[j]));
                    tv.setText(name);
                    ll.addView(tv, weight);

                    LinearLayout.LayoutParams weight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    weight2.leftMargin = 6;
                    weight2.rightMargin = 0;
                    weight2.topMargin = 0;
                    weight2.bottomMargin = 0;
                    TextView tv2 = new TextView(context);
                    tv2.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    tv2.setPadding(0, 10, 0, 5);
                    tv2.setText(" X ");

                    // The id is carried on the view tag so the shared click handler knows which
                    // entry to remove.
                    tv2.setTag(R.id.delete_list_item, valueArray[j]);
                    tv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String id = (String) v.getTag(R.id.delete_list_item);
                            // The current value is re-read at click time, not captured at bind
                            // time, so earlier removals are kept.
                            String value = field.getLocalValue();
                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(id)) {
                                String[] valueArray2 = value.split(",");
                                value = AppUtils.removeValue(valueArray2, id);
                                field.setLocalValue(value);
                            }
                            // The field is marked as focused before the refresh so focus returns
                            // to this field after the form is rebuilt.
                            focusedItem = field;
                            refreshForm(RefreshReason.FromNormal);
                        }
                    });

                    // Both the name and the remove control are disabled when the field is not
                    // editable, comes from the remote side, or the form is in action 2
                    // (read-only).
                    if ((field.getEditable() != null && field.getEditable() == 0)
                            || (field.getRemoteField() != null && field.getRemoteField() == 1) || formStateChangeAction == 2) {
                        tv.setEnabled(false);
                        tv2.setEnabled(false);
                    } else {
                        tv.setEnabled(true);
                        tv2.setEnabled(true);
                    }
                    ll.addView(tv2, weight2);
                    linearLayout.addView(ll, childLayoutParams);
                    AppUtils.styleListLayout(context, linearLayout);
                }
                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }
        // A null computed flag counts as not computed. Computed fields can never have entries
        // added through the add button.
        boolean computed = field.getComputed() == null ? false : field.getComputed();
        Button subBtn = (Button) field.getSubView();
        if (computed || (field.getEditable() != null && field.getEditable() == 0) || formStateChangeAction == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            subBtn.setEnabled(false);
        } else {
            subBtn.setEnabled(true);
        }
        subBtn.setTextColor(field.getColor());
    }

    /**
     * Saves the form for the current user and returns its local id, or -1 when it was not
     * saved.
     */
    @Override
    public Long saveForm() {
        return saveFormForCurrentUser(false, false);
    }

    /**
     * This fills each list filtering criterion with the current value of its source field.
     * Entity-like fields are translated from local ids to remote ids so the filter matches server
     * data. Values are recalculated first so computed sources are current.
     */
    protected List<FilterCriteria> resolveDisplayValues(FormField2 targetField, int formStateChangeAction) {
        String value;
        recalculateValues();
        List<FilterCriteria> populatedCriteria = filteringCriteriaDao.getByFormSpecIdTypeAndFieldSpecId(formSpecId, targetField.getFieldSpecId(), formStateChangeAction);
        if (populatedCriteria != null) {
            for (FilterCriteria criterion : populatedCriteria) {
                if (!TextUtils.isEmpty(criterion.getSourceFieldKey())) {
                    FormField2 sourceField = findFieldByKey(criterion.getSourceFieldKey());
                    if (sourceField != null) {
                        int fieldType = sourceField.getType();
                        switch (fieldType) {
                            case 3:
                            case 4:
                            // For types 3, 4 and 11, the remote value is used as-is.
                            case 11:
                                value = sourceField.getRemoteValue();
                                break;
                            case 7:
                                // For customer (7), employee (15 and 30) and custom entity (32)
                                // fields, the local id is mapped to the remote id. An empty local
                                // value gives null, and so no filter value.
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customerStore.getRemoteIdOf(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 15:
                            case 30:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + employeeStore.getRemoteId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 32:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customEntityRepo.getRemoteId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 14:
                            case 17:
                                EntityFieldSpec aEntity = EntityFieldSpecDao.getInstance(appContext).getCached(criterion.getEntityFieldSpecId());
                                FieldSpec fieldSpec1 = FieldSpecDao.getInstance(appContext).getFieldSpec(criterion.getTargetFieldSpecId());
                                FieldSpec fieldSpec2 = FieldSpecDao.getInstance(appContext).getFieldSpec(criterion.getTargetFieldSpecId());
                                // A source entity of type 14 paired with a single-select target
                                // (14) sends one remote entity id. A multi-select target (17)
                                // sends a comma-joined list of remote ids. For example, local "3,
                                // 8" becomes something like "101,205". Any other combination falls
                                // back to the display value. The target spec is looked up in both
                                // FieldSpecDao and FieldSpecDao, and either one may match.
                                if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aEntity.getType() == 14
                                        && ((fieldSpec1 != null && fieldSpec1.getType() == 14)
                                        || (fieldSpec2 != null && fieldSpec2.getType() == 14))) {
                                    value = "" + entityRepo.getRemoteIdByLocalId(Long.parseLong(sourceField.getLocalValue()));

                                } else if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aEntity.getType() == 14
                                        && ((fieldSpec1 != null && fieldSpec1.getType() == 17)
                                        || (fieldSpec2 != null && fieldSpec2.getType() == 17))) {
                                    String[] uies = sourceField.getLocalValue().split(",");
                                    List<String> names = new ArrayList<>();
                                    for (int j = 0; j < uies.length; j++) {
                                        names.add("" + entityRepo.getRemoteIdByLocalId(Long.valueOf(Long.parseLong(uies[j].trim()))));
                                    }
                                    StringBuilder builder = new StringBuilder();
                                    for (int i = 0; i < names.size(); i++) {
                                        builder.append(names.get(i));
                                        if (i != names.size() - 1) {
                                            builder.append(",");
                                        }
                                    }
                                    value = builder.toString();
                                } else {
                                    value = getDisplayValue(sourceField);
                                }
                                break;
                            default:
                                value = getDisplayValue(sourceField);
                                break;
                        }
                    } else {
                        // "-15" refers to the current employee's id setting
                        if (!TextUtils.isEmpty(criterion.getSourceFieldKey()) && criterion.getSourceFieldKey().equalsIgnoreCase("-15")) {
                            value = settings.getString("employeeId");
                        } else {
                            value = null;
                        }
                    }
                    criterion.setValue(value);
                }
            }
        }
        return populatedCriteria;
    }

    void bindSignatureControls(FormField2 field, int formStateChangeAction) {
        LinearLayout linearLayout = (LinearLayout) field.getView();
        MediaValue mediaValue = field.getFile();
        LinearLayout editLayout = (LinearLayout) linearLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton = (Button) linearLayout.findViewById(R.id.view_button);
        Button deleteButton = (Button) linearLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button) linearLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) linearLayout.findViewById(R.id.pick_button);

        // As with video, the view and delete controls appear only when the signature exists
        // locally or as a server media id.
        if (!TextUtils.isEmpty(mediaValue.getLocalPath()) || mediaValue.getMediaId() != null) {
            viewButton.setEnabled(true);
            // If the stored local file is gone, the path is reset to null so later checks treat
            // the signature as remote-only and offer a download.
            if (!TextUtils.isEmpty(mediaValue.getLocalPath())) {
                if (new File(mediaValue.getLocalPath()).exists()) {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    mediaValue.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_signature));
                }
            } else {
                if (TextUtils.isEmpty(mediaValue.getLocalPath()) && mediaValue.getMediaId() != null) {
                    viewButton.setText(context.getResources().getString(R.string.download_signature));
                    if (mediaValue.getDownloadQueued() != null && mediaValue.getDownloadQueued()) {
                        viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                    }
                }
            }
            if ((field.getEditable() != null && field.getEditable() == 0) || formStateChangeAction == 2 || isProtectedField(field)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
        }
        // Capture and pick are disabled for non-editable, protected or action-2 forms. Gallery
        // picking is then shown only when the field sets it to exactly 1. Unlike video, there is
        // no fallback to the global setting here.
        if ((field.getEditable() != null && field.getEditable() == 0) || isProtectedField(field) || formStateChangeAction == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        viewButton.setTextColor(field.getColor());
        deleteButton.setTextColor(field.getColor());
        captureButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());
    }

    /**
     * A "Continue" choice with action 1 saves the form from source src. Action 3 resumes the
     * custom entity activity, which requires the context to be a CustomEntityActivity. Any other
     * action only dismisses the dialog.
     */
    public void showWarningDialog(StringBuilder msg, final int src,
                                  final int action, boolean isCanceleble) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context)
                .setTitle("Warning !")
                .setMessage(msg)
                .setPositiveButton("Continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (action == 1) {
                                    validateAndSave(src);
                                } else if (action == 3) {
                                    ((CustomEntityActivity) context).continueAfterWarning();
                                }
                            }
                        })
                .setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // An outside tap cannot dismiss the dialog. The user has to choose a button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * This is the form-filtering counterpart of resolveDisplayValues, for a related form's fields.
     * It handles fewer types, and type 30 is not mapped to an employee id here. The
     * sectionFieldSpecId parameter is not read.
     */
    protected ArrayList<FormFilteringCriteria> resolveRelatedDisplayValues(FormField2 targetField, int formStateChangeAction, Integer sectionFieldSpecId) {
        recalculateValues();
        ArrayList<FormFilteringCriteria> populatedCriteria = formFilteringStore.getFilteringCriterias(formSpecId, targetField.getFieldSpecId(), formStateChangeAction);
        if (populatedCriteria != null) {
            for (FormFilteringCriteria criterion : populatedCriteria) {
                if (!TextUtils.isEmpty(criterion.getReferenceFieldExpressionId())) {
                    FormField2 sourceField = findFieldByKey(criterion.getReferenceFieldExpressionId());
                    // The value starts as null so a criterion whose source field is not found is
                    // cleared rather than keeping a stale value.
                    String value = null;
                    if (sourceField != null) {
                        int fieldType = sourceField.getType();
                        switch (fieldType) {
                            case 3:
                            case 4:
                            case 11:
                                value = sourceField.getRemoteValue();
                                break;
                            case 7:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customerStore.getRemoteIdOf(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 15:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + employeeStore.getRemoteId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 32:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customEntityRepo.getRemoteId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 14:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + entityRepo.getRemoteIdByLocalId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 25:
                                FieldSpec aField = fieldSpecStore.findFieldSpecById(criterion.getFieldSpecId());
                                FieldSpec cField = FieldSpecDao.getInstance(context).getFieldSpecByUniqueId(criterion.getReferenceFormFieldSpecUniqueId());
                                FieldSpec eField = FieldSpecDao.getInstance(context).getFieldSpecByUniqueId(criterion.getReferenceFormFieldSpecUniqueId());
                                // A form-reference field (25) sends the remote form id only when
                                // both the criterion's field spec and the target spec are type 25.
                                // Otherwise it sends the display value.
                                if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aField.getType() == 25
                                        && ((cField != null && cField.getType() == 25)
                                        || (eField != null && eField.getType() == 25))) {
                                    value = "" + formRepo.getRemoteFormId(Long.valueOf(Long.parseLong(sourceField.getLocalValue())));
                                } else {
                                    value = getDisplayValue(sourceField);
                                }
                                break;
                            default:
                                value = getDisplayValue(sourceField);
                        }
                    }
                    criterion.setValue(value);
                }
            }
        }
        return populatedCriteria;
    }

    /**
     * Every spinner bind adds to spinnerCount. Binds in action 1 also add to dropdownCount.
     */
    void bindPickListSpinner(FormField2 field, int formStateChangeAction, String spinnerValue, int fieldIndex) {
        spinnerCount++;
        if (formStateChangeAction == 1) {
            dropdownCount++;
        }
        Spinner spinner = (Spinner) field.getView();
        List<String> spinnerOptions = null;
        if (fieldIndex == 1) {
            spinnerOptions = optionStore.getValues(field.getFieldSpecId());
            // Index 0 is the placeholder, so selection 0 means no value and real options start at
            // 1.
            spinnerOptions.add(0, "Pick a value");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, spinnerOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An empty remote value selects the placeholder. Otherwise the position of spinnerValue in
        // the option list is selected.
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(spinnerOptions,
                    spinnerValue));
        }
        if ((field.getEditable() != null && field.getEditable() == 0) ||
                formStateChangeAction == 2 || isProtectedField(field) ||
                (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable() == 0)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        // The selected view can be null before the spinner has been laid out, so the colour is
        // applied only when it exists.
        if (spinner.getSelectedView() != null) {
            TextView spinnerTextView = (TextView) spinner.getSelectedView();
            spinnerTextView.setTextColor(field.getColor());
        }
    }

    /**
     * Retries the transfer of pending media that failed, through restartFileTransfer.
     */
    @Override
    public void restartPendingTransfers() {
        restartFileTransfer();
    }

    /**
     * This parses an expression with the ANTLR grammar and returns the set of field names it
     * references, as gathered by the name-collector visitor.
     */
    Set<String> parseReferencedFields(String expression) {

        ExprLexer lexer = new ExprLexer(new ANTLRInputStream(expression));

        ExprParser parser =
                new ExprParser(new CommonTokenStream(lexer));

        ExprParser.ExpressionContext tree = parser.expression();

        return (Set) new ExprNameCollector().visit(tree);
    }

    void bindTerritorySpinner(FormField2 field, int formStateChangeAction, String spinnerValue, int fieldIndex, boolean changePosition) {
        List<String> spinnerAreaOptions = territoryRepo.getNames();
        // With no territory types, a single placeholder entry is shown so the adapter is never
        // empty.
        if (spinnerAreaOptions != null) {
            spinnerAreaOptions.add(0, "Pick territory type");
        } else {
            spinnerAreaOptions = new ArrayList<String>();
            spinnerAreaOptions.add(0, "No territory types");
        }
        Spinner spinner = (Spinner) field.getView();
        spinnerCount++;
        if (formStateChangeAction == 1) {
            dropdownCount++;
        }
        // When changePosition is true, only the selection moves. The existing adapter, enablement
        // and colour are left as they were. The option list is still fetched so the index lookup
        // below matches it.
        if (!changePosition) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, spinnerAreaOptions);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(spinnerAreaOptions, spinnerValue));
        }
        if (!changePosition) {
            boolean computed = field.getComputed() == null ? false : field.getComputed();
            if (computed
                    || (field.getEditable() != null && field.getEditable() == 0) ||
                    formStateChangeAction == 2 ||
                    (field.getRemoteField() != null && field.getRemoteField() == 1)
                    || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            if (spinner.getSelectedView() != null) {
                TextView spinnerTextView = (TextView) spinner.getSelectedView();
                spinnerTextView.setTextColor(field.getColor());
            }
        }
    }

    /**
     * An empty time value shows the "pick time" prompt. The button is disabled for computed,
     * non-editable, protected, action-2 or non-editable autofill fields.
     */
    void bindTimeButton(FormField2 field, int formStateChangeAction, String timeValue) {
        Button timeButton = (Button) field.getView();
        if (TextUtils.isEmpty(timeValue)) {
            timeButton.setText(R.string.pick_time);
        } else {
            timeButton.setText(timeValue);
        }
        boolean computed = field.getComputed() == null ? false : field.getComputed();
        if (computed
                || (field.getEditable() != null && field.getEditable() == 0)
                || formStateChangeAction == 2 || isProtectedField(field)
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable() == 0)) {
            timeButton.setEnabled(false);
        } else {
            timeButton.setEnabled(true);
        }
        timeButton.setTextColor(field.getColor());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("localFormId", currentFormId);
        savedInstanceState.putLong("formSpecId", formSpecId);
        savedInstanceState.putBoolean("editMode", editMode);
        savedInstanceState.putBoolean("fromWork", fromWork);
        savedInstanceState.putBoolean("fromCustomer", fromCustomer);
        savedInstanceState.putBoolean("isFromCustomEntity", autoFillToday);
        // The saved key names must match the ones read back on restore. The autoFillToday flag is
        // stored under "isFromCustomEntity" and lastUpdateTime under "sourceLocalFormIdForCopy",
        // so rename both sides together.
        savedInstanceState.putLong("sourceLocalFormIdForCopy", lastUpdateTime);
        savedInstanceState.putSerializable("originalFields", originalFields);
        // Recalculate before fieldList is serialized so the saved "currentFields" include computed
        // values from the edits made so far. originalFields is saved first, untouched.
        if (editMode) {
            recalculateValues();
        }
        savedInstanceState.putSerializable("currentFields", fieldList);
        savedInstanceState.putString("mediaPath", capturedFilePath);
        // The focused field is saved so a picker or capture result that arrives after re-creation
        // can still be matched to its field.
        savedInstanceState.putSerializable("pickerViewField", focusedItem);
        savedInstanceState.putSerializable("cachedFilteringResults", cachedFilteringResults);
    }

    void bindVideoControls(FormField2 field, int formStateChangeAction) {
        LinearLayout linearLayout = (LinearLayout) field.getView();
        MediaValue mediaValue = field.getFile();
        LinearLayout editLayout = (LinearLayout) linearLayout.findViewById(R.id.edit_controls_layout);
        Button playButton = (Button) linearLayout.findViewById(R.id.play_button);
        Button deleteButton = (Button) linearLayout.findViewById(R.id.delete_button);

        Button captureButton = (Button) linearLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) linearLayout.findViewById(R.id.pick_button);
        // The edit controls (play and delete) are shown only when there is something to play,
        // meaning a local file or a server media id. Capture and pick below are governed
        // separately.
        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalPath()) || mediaValue.getMediaId() != null)) {
            editLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            // A local path whose file has been deleted is cleared, and the button offers a
            // download instead. This relies on a media id being available on the server side.
            if (!TextUtils.isEmpty(mediaValue.getLocalPath())) {
                if (new File(mediaValue.getLocalPath()).exists()) {
                    playButton.setText(context.getResources().getString(R.string.play_video_form));
                } else {
                    mediaValue.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));

                }
            } else {
                if (TextUtils.isEmpty(mediaValue.getLocalPath()) && mediaValue.getMediaId() != null) {

                    playButton.setText(context.getResources().getString(R.string.download));
                    // A queued download replaces the "download" label so the user does not queue
                    // it twice from the UI.
                    if (mediaValue.getDownloadQueued() != null && mediaValue.getDownloadQueued()) {
                        playButton.setText(context.getResources().getString(R.string.download_in_queue));
                    }
                }
            }
            if ((field.getEditable() != null && field.getEditable() == 0)
                    || formStateChangeAction == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
        }
        if ((field.getEditable() != null && field.getEditable() == 0) || formStateChangeAction == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                // This global setting applies only when the field leaves gallery picking unset
                // (null). An explicit 1 or 0 on the field always wins, and the setting defaults to
                // true.
                if (settings.getBoolean("pickFromGallary", true)) {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);

                } else {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                }
            }

        }
        playButton.setTextColor(field.getColor());
        deleteButton.setTextColor(field.getColor());
        captureButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());

        // Rebinding creates new button instances. When this is the focused field, subViewId tells
        // which of the four buttons had focus, and that button becomes the sub-view again before
        // focus is restored.
        if (focusedItem != null && field.equals(focusedItem)) {
            // A focused field with no sub-view or no sub-view id only takes the rebind above.
            // Focus is not moved for it.
            if (focusedItem.getSubView() != null && focusedItem.getSubViewId() != null) {
                if (focusedItem.getSubViewId() == playAction) {
                    focusedItem.setSubView(playButton);
                    field.setSubView(playButton);
                } else if (focusedItem.getSubViewId() == deleteAction) {
                    focusedItem.setSubView(deleteButton);
                    field.setSubView(deleteButton);
                } else if (focusedItem.getSubViewId() == captureAction) {
                    focusedItem.setSubView(captureButton);
                    field.setSubView(captureButton);
                } else if (focusedItem.getSubViewId() == pickAction) {
                    focusedItem.setSubView(pickButton);
                    field.setSubView(pickButton);
                }
                focusCurrentField();
            }
        }
    }

    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Returns the next field after this one that can be edited, skipping non-editable ones by
     * recursion. It stops with null at a section view or at the end of the list.
     */
    FormField2 findNextEditableField(FormField2 field) {
        if (field instanceof SectionViewField) {
            return null;
        }

        for (int i = 0; i < fieldList.size(); i++) {
            // Fields are matched by selector, so two fields with the same selector would both be
            // scanned.
            if (fieldList.get(i).getSelector().equals(field.getSelector())) {
                int nextIndex = i + 1;
                if (nextIndex < fieldList.size() && !(fieldList.get(nextIndex) instanceof SectionViewField)) {
                    if (isEditableField(fieldList.get(nextIndex))) {
                        return fieldList.get(nextIndex);
                    } else {
                        return findNextEditableField(fieldList.get(nextIndex));
                    }
                }
            }
        }
        return null;
    }

    void setupInputWidget(FormField2 field, int fieldType, String defaultValue, boolean isEditable) {
        Integer radioButtonCondition = field.getRadioButtonCondition();
        // A non-zero radio condition draws the value as a radio group, otherwise as a spinner.
        // Both use index 1 for "true" and 2 for any other non-empty value.
        if (radioButtonCondition != null && field.getRadioButtonCondition().intValue() != 0) {
            RadioGroup radioGroup = (RadioGroup) field.getView();

            if (TextUtils.isEmpty(field.getRemoteValue())) {
                // An empty value checks id 0, meaning "Pick Yes or No".
                radioGroup.check(0);
            } else {
                boolean radioCheck = Boolean.parseBoolean(field.getRemoteValue());
                radioGroup.check(radioCheck ? 1 : 2);
            }

            // Enabling is only touched when isEditable is false. The widget is enabled unless the
            // field is computed, not editable, of type 2, read-only or protected, or an autofill
            // field that cannot be edited.
            if (!isEditable) {
                if (!(field.getComputed() != null && field.getComputed().booleanValue())
                        && (field.getEditable() == null || field.getEditable().intValue() != 0)
                        && fieldType != 2
                        && (field.getRemoteField() == null || field.getRemoteField().intValue() != 1)
                        && (field.getAutofillFieldEditable() == null || field.getAutofillFieldEditable().intValue() != 0)) {
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(true);
                    }
                } else {
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(false);
                    }
                }
            }
        } else {
            Spinner spinner = (Spinner) field.getView();
            // The spinner list is "Pick Yes or No", "Yes", "No". An empty value selects
            // noSelectionIndex (0), so it shows the prompt.
            String[] spinnerList = radioOptions;
            spinnerCount = spinnerCount + 1;
            if (fieldType == 1) {
                dropdownCount = dropdownCount + 1;
            }

            if (!isEditable) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }

            if (TextUtils.isEmpty(field.getRemoteValue())) {
                spinner.setSelection(noSelectionIndex);
            } else {
                boolean radioCheck = Boolean.parseBoolean(field.getRemoteValue());
                spinner.setSelection(radioCheck ? 1 : 2);
            }

            if (!isEditable) {
                if (!(field.getComputed() != null && field.getComputed().booleanValue())
                        && (field.getEditable() == null || field.getEditable().intValue() != 0)
                        && fieldType != 2
                        && !isProtectedField(field)
                        && (field.getAutofillFieldEditable() == null || field.getAutofillFieldEditable().intValue() != 0)) {
                    spinner.setEnabled(true);
                } else {
                    spinner.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshForm(RefreshReason.FromNormal);
    }

    @Override
    public void scheduleLocationTimeout(Long localCustomerId, Long formSpecId, boolean editMode, boolean addMode, boolean angularRebuild, long parentId, Long localFormId, long sourceId) {
        this.sourceId = sourceId;
        bindForm(localCustomerId, formSpecId, editMode, addMode, angularRebuild, parentId, localFormId);
    }

    boolean isEditableField(FormField2 field) {
        // getEditable, getVisible and getComputed are unboxed here, so a null in any of them
        // throws.
        return (field.getSelector() != null && field.getEditable().intValue() != 0 && field.getVisible().intValue() != 0
            && field.isVisibleForClient() && field.isItVisibleByCriteria() && field.isItEnabledByCriteria() && !field.getComputed());
    }

    FormField2 getFieldForView(View view) {
        FormField2 tag = (FormField2) view.getTag();
        // The view tag is used only for its selector; the live field is looked up again by key, so
        // stale tags resolve to current state.
        return (tag != null ? findFieldByKey(tag.getSelector()) : tag);
    }

    public void validateAndSave(int action) {
        // In edit mode with unique keys on, a key taken by another form stops the save entirely;
        // otherwise the key is handed to the host activity before the save.
        if (editMode && formReady && !fieldsByKey.isEmpty()) {
            String formKey = buildFormKey();
            if (!isUniqueKeyAvailable(formKey)) {
                return;
            }
            Context host = context;
            if (host instanceof WorkActivity) {
                WorkActivity activity = (WorkActivity) host;
                if (activity != null) {
                    activity.updateWorkDescription(formKey);
                }
            }
        }
        FormField2 startField = findFieldById(EffortProvider.WorkFields.START_TIME_ID);
        FormField2 endField = findFieldById(EffortProvider.WorkFields.END_TIME_ID);
        FormField2 employeeField = findFieldById(EffortProvider.WorkFields.EMPLOYEE_ID);
        // The overlap check runs only when a start or end time is visible and an employee value
        // exists. The employee field is dereferenced here without a null check.
        if ((startField != null && startField.isVisibleForClient() || endField != null && endField.isVisibleForClient())
                && employeeField.getLocalValue() != null) {
            // An empty employee value leaves the server id at 0.
            Long employeeId = 0L;
            if (!TextUtils.isEmpty(employeeField.getLocalValue())) {
                Long localEmployeeId = Long.parseLong(employeeField.getLocalValue());
                employeeId = employeeStore.getRemoteId(localEmployeeId);
            }
            // Number of the employee's works that overlap the entered time range
            int overlapCount;
            // If only one time field is visible, its value is used for both ends of the range, so
            // a single point in time is checked.
            if (startField != null && endField != null) {
                overlapCount = worksStore.countOverlappingWorks(
                        startField.isVisibleForClient() ? startField.getRemoteValue() : endField.getRemoteValue(),
                        endField.isVisibleForClient() ? endField.getRemoteValue() : startField.getRemoteValue(),
                        employeeId, currentWorkId);
            } else {
                overlapCount = 0;
            }
            Date startDate = DateUtils2.parseDateTime(startField.isVisibleForClient() ? startField.getRemoteValue() : endField.getRemoteValue());
            // An empty visible end time falls back to the start value, so the message shows the
            // same time twice rather than null.
            Date endDate = DateUtils2.parseDateTime(endField.isVisibleForClient() && !TextUtils.isEmpty(endField.getRemoteValue())
                    ? endField.getRemoteValue() : startField.getRemoteValue());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String endText = null;
            String startText;
            if (startDate != null) {
                startText = format.format(startDate);
            } else {
                startText = null;
            }
            if (endDate != null) {
                endText = format.format(endDate);
            }
            Context host = context;
            if (host instanceof WorkActivity) {
                final WorkActivity workActivity = (WorkActivity) host;
                if (overlapCount > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Warning !");
                    StringBuilder messageBuilder = new StringBuilder().append("You have ").append(overlapCount)
                            .append(" overlapping works ");
                    boolean empty = TextUtils.isEmpty(startText);
                    String separator = " at ";
                    StringBuilder rangeBuilder;
                    // With no start text the message reads " at <end>", with no end text " at
                    // <start>", and with both " between <start> and <end>".
                    if (empty) {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(separator);
                        rangeBuilder.append(endText);
                    } else if (TextUtils.isEmpty(endText)) {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(" at ");
                        rangeBuilder.append(startText);
                    } else {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(" between ");
                        rangeBuilder.append(startText);
                        separator = " and ";
                        rangeBuilder.append(separator);
                        rangeBuilder.append(endText);
                    }
                    AlertDialog dialog = builder.setMessage(messageBuilder.append(rangeBuilder.toString()).append(".").toString())
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            WorkActivity activity = workActivity;
                            if (activity != null) {
                                // Continue saves despite the overlaps, and Modify only closes the
                                // dialog. Touching outside the dialog does not dismiss it, so the
                                // user has to choose one.
                                activity.startLocationCapture(action, FormFragment.this.saveExtra);
                            }
                        }
                    }).setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    workActivity.startLocationCapture(action, saveExtra);
                }
            }
            Context followupHost = context;
            if (followupHost instanceof FollowupWorkActivity) {
                final FollowupWorkActivity followupActivity = (FollowupWorkActivity) followupHost;
                if (overlapCount > 0) {
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Warning !")
                            .setMessage("You have " + overlapCount + " Scheduled works between " + startText + " to " + endText + " .")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            FollowupWorkActivity activity = followupActivity;
                            if (activity != null) {
                                activity.saveFollowupWork();
                            }
                        }
                    }).setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    followupActivity.saveFollowupWork();
                }
            }
        } else {
            Context host = context;
            if (host instanceof WorkActivity) {
                WorkActivity activity = (WorkActivity) host;
                if (activity != null) {
                    activity.startLocationCapture(action, saveExtra);
                }
            }
            Context followupHost = context;
            if (followupHost instanceof FollowupWorkActivity) {
                FollowupWorkActivity activity = (FollowupWorkActivity) followupHost;
                if (activity != null) {
                    activity.saveFollowupWork();
                }
            }
        }
    }

    void addAudioControls(final FormField2 field, LinearLayout layout) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        LinearLayout editControls = new LinearLayout(context);
        editControls.setOrientation(0);
        final Button playButton = new Button(context);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 14) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pending action and active field are set before the state is persisted, so
                // the click can be matched to its field when the form is restored.
                field.setSubViewId(FormFragment.this.playAction);
                field.setSubView(playButton);
                FormFragment.this.focusedItem = field;
                FormFragment.this.focusCurrentField();
                MediaValue mediaValue = field.getFile();
                if (!TextUtils.isEmpty(mediaValue.getPath())) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    File file = new File(mediaValue.getPath());
                    Uri uri;
                    // From API 24 a plain file URI cannot be shared, so a FileProvider content URI
                    // is used. Flag 3 grants read and write URI permission.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                        intent.addFlags(3);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mediaValue.getMimeType());
                    if (intent.resolveActivity(FormFragment.this.context.getPackageManager()) != null) {
                        FormFragment.this.startActivity(intent);
                    } else {
                        Toast.makeText(FormFragment.this.context, "Oops! No app found to listen to audios.", 1).show();
                    }
                } else if (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getUrl() != null) {
                    AppUtils.initAnalytics(FormFragment.this.appContext);
                    AppUtils.logAnalyticsEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (mediaValue.getUrl() != null) {
                        mediaValue.setPath(null);
                        // Toggle whether the media is queued for download
                        if (mediaValue.getDownloadQueued() == null) {
                            mediaValue.setDownloadQueued(Boolean.TRUE);
                        } else {
                            mediaValue.setDownloadQueued(!mediaValue.getDownloadQueued());
                        }
                        if (mediaValue.getDownloadQueued()) {
                            playButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download_in_queue));
                        } else {
                            playButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download));
                        }
                        FormFragment.this.formFileRepository.saveMedia(mediaValue);
                        // The media is recorded once per local id before downloads start.
                        if (!FormFragment.this.attachmentsByLocalId.containsKey(mediaValue.getLocalId())) {
                            FormFragment.this.attachmentsByLocalId.put(mediaValue.getLocalId(), mediaValue);
                        }
                        FormFragment.this.restartFileTransfer();
                    }
                }
            }
        });
        playButton.setId(in.dorsanex.siemens.R.id.play_button);
        editControls.addView(playButton, buildHalfWeightParams());
        final Button deleteButton = new Button(context);
        if (sdkInt >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(in.dorsanex.siemens.R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setSubViewId(FormFragment.this.deleteAction);
                field.setSubView(deleteButton);
                FormFragment.this.focusedItem = field;
                MediaValue mediaValue = field.getFile();
                String path = mediaValue.getPath();
                // The path is cleared from the field and the form rebuilt before the file is
                // removed, so the UI no longer points to it even when the file is kept.
                mediaValue.setPath(null);
                mediaValue.setUrl(null);
                FormFragment.this.rebuildForm(true, false, RefreshReason.FromNormal);
                // Only files in the app's own media directory are deleted
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirPath())) {
                    // A file still referenced elsewhere is left on disk.
                    if (FormFragment.this.isValueInUse(path)) {
                        return;
                    }
                    if (new File(path).delete()) {
                        Toast.makeText(FormFragment.this.context, "Deleted " + path, 0).show();
                    } else {
                        Toast.makeText(FormFragment.this.context, "Could not delete " + path, 1).show();
                    }
                }
            }
        });
        deleteButton.setId(in.dorsanex.siemens.R.id.delete_button);
        editControls.addView(deleteButton, buildHalfWeightParams());
        editControls.setId(in.dorsanex.siemens.R.id.edit_controls_layout);
        container.addView(editControls, fieldLayoutParams);
        LinearLayout captureControls = new LinearLayout(context);
        captureControls.setOrientation(0);
        final Button captureButton = new Button(context);
        if (sdkInt >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(in.dorsanex.siemens.R.string.capture_audio_form);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks a capture as in progress before the capture activity starts. Request code
                // 22 is used for capture and 16 for pick.
                FormFragment.this.capturePending = true;
                field.setSubViewId(FormFragment.this.captureAction);
                field.setSubView(captureButton);
                FormFragment.this.focusedItem = field;
                FormFragment.this.startAudioCapture(22);
            }
        });
        captureButton.setId(in.dorsanex.siemens.R.id.capture_button);
        captureControls.addView(captureButton, buildHalfWeightParams());
        final Button pickButton = new Button(context);
        if (sdkInt >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_audio_form);
        pickButton.setBackgroundResource(0);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setSubViewId(FormFragment.this.pickAction);
                field.setSubView(pickButton);
                FormFragment.this.focusedItem = field;
                FormFragment.this.pickAudio(16);
            }
        });
        captureControls.addView(pickButton, buildHalfWeightParams());
        container.addView(captureControls, fieldLayoutParams);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_button);
        layout.addView(container, fieldLayoutParams);
        field.setGroupLayout(container);
        // The container is stored as the field's view, in which updateMediaButtons finds the
        // buttons.
        field.setView(container);
    }

    public void saveForm(DatabaseWrapper db, boolean isDraft) {
        // A local id of 0 means the form has never been stored, so a new Form is created; any
        // other id must still exist locally or the save is abandoned.
        long formId = localFormId;
        Form form = formId != 0L ? formRepo.getForm(Long.valueOf(formId)) : new Form();
        if (form == null) {
            Toast.makeText(context, formName + " cannot be saved, as it no longer exists locally.", 1).show();
            return;
        }
        form.setFormSpecId(formSpecId);
        Boolean no = Boolean.FALSE;
        // The form is first stored as incomplete and unsynced, so if saving fails part way through
        // the field rows, the form is not left marked complete.
        form.setCompleted(no);
        form.setDirty(!no);
        form.setDeleted(no);
        // When keepModifiedTime is set, the server modified time is kept as the local one, so
        // merely opening and saving does not make the form look locally changed.
        if (form != null && form.getPreserveDate() != null && form.getPreserveDate()) {
            form.setLocalModificationTime(form.getModifiedTime());
        } else {
            form.setLocalModificationTime(new Date());
        }
        formRepo.saveForm(form, false, null);
        // saveForm assigns the local id for a new form, and every field and media row below is
        // keyed by that id.
        localFormId = form.getLocalId();
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(db, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.log("Delete Fields from formFragment", String.valueOf(localFormId));
        // All stored fields of the form are deleted first and then rewritten, so a field that is
        // hidden by criteria this time simply has no row after the save.
        formFieldsDao.deleteFormFieldsIn(db, localFormId, "form fields deletion before form save in formFragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(db, "dbLoggingEnabled", "false", false);
        }
        for (FormField2 field : fieldList) {
            if (field.getIsGroupFieldSpec().intValue() == 1) {
                // Group fields are saved row by row from the group map keyed by the group spec id;
                // the group field itself gets no row, so continue skips the single-field path
                // below.
                for (FormField2 groupField : field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId())) {
                    FormField formField = new FormField();
                    formField.setFieldSpecId(groupField.getFieldSpecId());
                    formField.setFieldSpecUniqueId(groupField.getFieldSpecUniqueId());
                    formField.setLocalFormId(localFormId);
                    formField.setLocalValue(groupField.getLocalValue());
                    formField.setRemoteValue(groupField.getRemoteValue());
                    formField.setGroupExpression(groupField.getGroupExpression());
                    // Type 7 fields hold a local entity id; the entity is marked saved so it stays
                    // linked to this form.
                    if (groupField.getType().intValue() == 7 && !TextUtils.isEmpty(groupField.getLocalValue())) {
                        Long entityId = Long.parseLong(groupField.getLocalValue());
                        customerStore.updateInUseByIds(db, String.valueOf(entityId), true);
                    }
                    // Media of these types is kept only while it has a path or URL and the field
                    // is visible by criteria; otherwise its stored media row is removed.
                    if (groupField.getType().intValue() == 12 || groupField.getType().intValue() == 13
                            || groupField.getType().intValue() == 22 || groupField.getType().intValue() == 27) {
                        MediaValue mediaValue = groupField.getFile();
                        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getPath()) || mediaValue.getUrl() != null)
                                && groupField.isItVisibleByCriteria()) {
                            groupField.getFile().setFormId(localFormId);
                            formFileRepository.upsertFormFile(db, groupField.getFile());
                        } else {
                            formFileRepository.removeFieldMediaInDb(db, groupField.getFieldSpecId(), groupField.getFieldId(), false);
                        }
                    }
                    if (groupField.isItVisibleByCriteria()) {
                        formFieldsDao.upsertField(db, formField);
                    }
                }
                continue;
            }
            FormField formField = new FormField();
            formField.setFieldSpecId(field.getFieldSpecId());
            formField.setFieldSpecUniqueId(field.getFieldSpecUniqueId());
            formField.setLocalFormId(localFormId);
            formField.setLocalValue(field.getLocalValue());
            formField.setRemoteValue(field.getRemoteValue());
            if (field.getType().intValue() == 7 && !TextUtils.isEmpty(field.getLocalValue())) {
                Long entityId = Long.parseLong(field.getLocalValue());
                customerStore.updateInUseByIds(db, String.valueOf(entityId), true);
            }
            // Type 33 is treated as media here but is not in the group-field list above.
            if (field.getType().intValue() == 12 || field.getType().intValue() == 22 || field.getType().intValue() == 27
                    || field.getType().intValue() == 13 || field.getType().intValue() == 33) {
                MediaValue mediaValue = field.getFile();
                if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getPath()) || mediaValue.getUrl() != null)
                        && field.isItVisibleByCriteria()) {
                    field.getFile().setFormId(localFormId);
                    formFileRepository.upsertFormFile(db, field.getFile());
                } else {
                    formFileRepository.removeFieldMediaInDb(db, field.getFieldSpecId(), field.getFieldId(), false);
                }
            }
            if (field.isItVisibleByCriteria()) {
                formFieldsDao.upsertField(db, formField);
            }
        }
        // The form is written a second time as complete once every field row exists.
        form.setCompleted(Boolean.TRUE);
        form.setDraft(isDraft);
        formRepo.saveFormInDb(db, form, false, null);
        form.setLocalModificationTime(new Date());
        formRepo.saveForm(form, false, null);
        saveFormEntry(form);
        ((CustomerActivity) getActivity()).showSavedForm(localFormId);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only types 3 and 19 take a date; a picker result arriving for any other focused field is
        // ignored.
        if (focusedItem != null && (focusedItem.getType() == 3
                || focusedItem.getType() == 19)) {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields so a date-only value carries midnight rather than the
            // current clock time.
            calendar.clear();
            calendar.set(year, monthOfYear, dayOfMonth);
            if (focusedItem != null && focusedItem.getView() != null && focusedItem.getView() instanceof Button) {
                String value = DateUtils2.formatDate(calendar.getTime());
                // A date that fails the allowed-date check leaves both the stored value and the
                // button text unchanged, though the refresh below still runs.
                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(AppUtils.formatStoredDate(calendar.getTime()));
                    ((Button) focusedItem.getView())
                            .setText(dateFormat.format(calendar.getTime()));
                }

                // A refresh is needed only when other fields filter on, show or hide by, or
                // form-filter on this one; otherwise the form is left as is.
                if ((hasChildren && focusedItem.isFilteringOfOtherFieldsDependsOnThis())
                        || (hasFocusRule && focusedItem.isVisibilityOfOtherFieldsDependsOnThis())) {
                    refreshForm(RefreshReason.FromNormal);
                } else {
                    if (filterEnabled && focusedItem.isFormFilteringOfOtherFieldsDependsOnThis()) {
                        refreshForm(RefreshReason.FromNormal);
                    }
                }
            } else if (focusedItem != null && focusedItem.getView() != null
                    && focusedItem.getView() instanceof LinearLayout) {
                // For the combined date-and-time layout the existing time of day is kept and only
                // year, month and day are replaced; with no stored value the current time supplies
                // the time part.
                String dateValueString = focusedItem.getRemoteValue();
                Date dateValue;
                if (!TextUtils.isEmpty(dateValueString)) {
                    dateValue = DateUtils2.parseDate(dateValueString);
                } else {
                    dateValue = Calendar.getInstance().getTime();
                }
                Calendar time = Calendar.getInstance();
                time.setTime(dateValue);
                time.set(Calendar.YEAR, year);
                time.set(Calendar.MONTH, monthOfYear);
                time.set(Calendar.DATE, dayOfMonth);
                String value = DateUtils2.formatDate(time.getTime());
                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(DateUtils2.formatDate(time.getTime()));
                }

                // Listeners are notified even when the new date was rejected, so they see the
                // unchanged stored value.
                updateDateButtons(focusedItem);
                LinearLayout buttonsContainer = (LinearLayout) focusedItem.getView();
                Button datePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_date_button);
                Button timePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_time_buton);
                // The button labels are rebuilt from the stored value, so a rejected date shows
                // the previous value or the placeholder texts.
                if (TextUtils.isEmpty(focusedItem.getRemoteValue())) {
                    datePickerButton.setText(context.getString(R.string.pick_date_text));
                    timePickerButton.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date remoteDate = DateUtils2.parseDate(focusedItem.getRemoteValue());
                    SimpleDateFormat remoteDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat remoteTimeFormat = AppUtils.getTimeFormat(appContext);
                    datePickerButton.setText(remoteDateFormat.format(remoteDate));
                    timePickerButton.setText(remoteTimeFormat.format(remoteDate));
                }
            }

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final FormField2 field = getFieldForView(v);
        // While a capture is pending focus changes are ignored, so focusedItem keeps pointing at
        // the field the capture result belongs to.
        if (field != null && !capturePending) {
            if (hasFocus) {
                if (!capturePending) {
                    focusedItem = field;
                }
                focusedView = v;
            }
            if (!hasFocus && v instanceof EditText) {
                // Leaving a text box triggers recalculation so computed fields reflect the typed
                // value.
                recalculateValues();
            }

            if (!hasFocus) {
                // The refresh is posted rather than run inline so it happens after the focus
                // change finishes; it runs only if this view was the last one to gain focus.
                if (focusedView == v) {
                    handler.post(new Runnable() {
                        public void run() {
                            if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                                    || hasFlag
                                    || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())
                                    || filterEnabled) {
                                refreshForm(RefreshReason.FromNormal);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The result is recorded before the request code is handled, whatever the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.recordPermissionResult(context, permissions, grantResults);
        switch (requestCode) {
            // Each request code retries the action that asked for the permission once all
            // requested permissions are granted.
            case 22:
                boolean audioPermission = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (audioPermission) {
                    startAudioCapture(22);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                boolean camera = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (camera) {
                    startImageCapture(12);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 27:
                camera = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (camera) {
                    startVideoCapture(27);
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;

            case 9:
                boolean contacts = AppUtils.allPermissionsGranted(
                        grantResults, permissions, true, context.getApplicationContext());
                if (contacts) {
                    // The contacts pick answers with request code 20, handled in the activity
                    // result.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            Uri.parse("content://contacts"));
                    intent.setType("vnd.android.cursor.dir/phone_v2");
                    startActivityForResult(intent, 20);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        "android.permission.READ_CONTACTS")) {
                    final AlertDialog dialog = new AlertDialog.Builder(
                            getActivity()).setMessage("You have permanently disabled the contacts permission, Click on the go to settings to enable the permission.")
                            .setPositiveButton("Go to Settings",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            openAppSettings();
                                        }
                                    })
                            .setNegativeButton("Don't Go", null)
                            .setCancelable(false).create();
                    dialog.setTitle("Give permission manually");
                    dialog.show();
                } else {
                    Toast.makeText(context,
                            "App needs the requested permissions to continue.",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only types 11 and 19 take a time; other focused fields ignore the callback.
        if (focusedItem != null && (focusedItem.getType() == 11 || focusedItem.getType() == 19)) {
            if (focusedItem != null && focusedItem.getView() != null && focusedItem.getView() instanceof Button) {
                // The time is checked in dayFormat, the same format that gets stored, so the check
                // and the saved value agree.
                String value = dayFormat.format(AppUtils.buildTime(hourOfDay, minute));

                if (AppUtils.isTimeAllowed(value, true)) {
                    value = dayFormat.format(AppUtils.buildTime(hourOfDay, minute));
                    focusedItem.setRemoteValue(value);
                    ((Button) focusedItem.getView()).setText(timeFormat.format(AppUtils.buildTime(hourOfDay, minute)));
                }
                if ((hasChildren && focusedItem.isFilteringOfOtherFieldsDependsOnThis())
                        || (hasFocusRule && focusedItem.isVisibilityOfOtherFieldsDependsOnThis())) {
                    refreshForm(RefreshReason.FromNormal);
                } else {
                    if (filterEnabled && focusedItem.isFormFilteringOfOtherFieldsDependsOnThis()) {
                        refreshForm(RefreshReason.FromNormal);
                    }
                }
            } else if (focusedItem != null && focusedItem.getView() != null
                    && focusedItem.getView() instanceof LinearLayout) {
                String dateValueString = focusedItem.getRemoteValue();
                Date dateValue;
                if (!TextUtils.isEmpty(dateValueString)) {
                    dateValue = DateUtils2.parseDate(dateValueString);
                } else {
                    dateValue = Calendar.getInstance().getTime();
                }
                // For the combined layout the stored date is kept and only the time is replaced;
                // seconds and milliseconds are zeroed so the stored value is minute-exact.
                Calendar time = Calendar.getInstance();
                time.setTime(dateValue);
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);


                String value = DateUtils2.formatDate(time.getTime());

                if (AppUtils.isDateAllowed(value, true)) {
                    focusedItem.setRemoteValue(DateUtils2.formatDate(time.getTime()));
                }
                // Listeners are notified whether or not the new time passed the allowed-date
                // check.
                updateDateButtons(focusedItem);
                LinearLayout buttonsContainer = (LinearLayout) focusedItem.getView();
                Button datePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_date_button);
                Button timePickerButton = (Button) buttonsContainer.findViewById(R.id.pick_time_buton);
                if (TextUtils.isEmpty(focusedItem.getRemoteValue())) {
                    datePickerButton.setText(context.getString(R.string.pick_date_text));
                    timePickerButton.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date remoteDate = DateUtils2.parseDate(focusedItem.getRemoteValue());
                    SimpleDateFormat remoteTimeFormat = AppUtils.getTimeFormat(appContext);
                    datePickerButton.setText(dateFormat.format(remoteDate));
                    timePickerButton.setText(remoteTimeFormat.format(remoteDate));
                }
            }
        }
    }

    void addSpinnerField2(final FormField2 field, LinearLayout linearLayout) {

        Spinner view = new Spinner(context);

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        bindSpinnerSelection(view, field);

        AppUtils.registerView(linearLayout, view, appContext);
    }

    void addCustomEntityPicker(final FormField2 field, LinearLayout linearLayout) {
        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Intent intent = new Intent(context, CustomEntitiesActivity.class);
                ArrayList<CustomEntityFilteringCriteria> customEntityFilteringCriterias = buildFieldValues(field, 1, null);

                if (getActivity() instanceof CustomEntityActivity) {
                    intent.setAction("customEntityInCustomEntity");
                } else {
                    intent.setAction("pick");
                }

                // The entity type extra must hold a number; parseLong throws on anything else,
                // including null or an empty string.
                intent.putExtra("customEntitySpecId", Long.parseLong(focusedItem.getCustomEntityTypeExtra()));

                // The criteria are passed on only when none of them carries a value.
                if (customEntityFilteringCriterias != null) {
                    boolean valueFound = false;
                    for (CustomEntityFilteringCriteria dependency : customEntityFilteringCriterias) {
                        if (!TextUtils
                                .isEmpty(dependency.getValue())) {
                            valueFound = true;
                            break;
                        }
                    }
                    if (valueFound) {
                        customEntityFilteringCriterias = null;
                    }
                }

                if (customEntityFilteringCriterias != null) {
                    intent.putExtra("filteringCriterias", customEntityFilteringCriterias);
                }
                // Results come back with request code 35.
                startActivityForResult(intent, 35);
            }
        });

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);
    }

    // Copies the background color of the field that each field's color depends on.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copyFieldBackgrounds(boolean sectionView) {
        // sourceView is declared outside the loop, so when a field's source is not found the
        // previous field's source view is reused.
        View sourceView = null;
        for (FormField2 field : fieldList) {

            if (field.isFormFieldsColorDependsOnOtherFields()) {
                FormField2 sourceField = findFieldByKey(colorDependencyStore.getTargetFieldExpression(field.getFieldSpecId()));
                View destinationView;
                // Section view colors the edit views; otherwise the view-mode views are used.
                if (sectionView) {
                    destinationView = field.getView();
                    if (sourceField != null) {
                        sourceView = sourceField.getView();
                    }
                } else {
                    destinationView = field.getViewMode();
                    if (sourceField != null) {
                        sourceView = sourceField.getViewMode();
                    }
                }
                if (sourceView != null) {
                    Drawable background = sourceView.getBackground();
                    // Only plain color backgrounds can be copied; other drawables are left alone.
                    if (background instanceof ColorDrawable) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            int colorCode = ((ColorDrawable) background).getColor();
                            if (destinationView != null) {
                                destinationView.setBackgroundColor(colorCode);
                            }
                        }
                    }
                }

            }

        }
    }

    @Override
    public void validateAndSaveWorkForm(final int triggerNatureCode) {

        // Validation and save run only when hosted by a work or follow-up work activity; elsewhere
        // the call does nothing.
        if (context instanceof WorkActivity
                || context instanceof FollowupWorkActivity) {

            recalculateValues();
            StringBuilder errorListBuilder = new StringBuilder();
            EffortApplication.ValidationResult result;
            // nextIndex starts at 1 and grows with each warning collected, so a value above 1
            // means at least one warning message exists.
            int nextIndex = 1;
            for (FormField2 field : fieldList) {
                result = validateField(field, true, true);
                if (result == EffortApplication.ValidationResult.Invalid) {
                    // Error type 2 counts as a warning that is listed but does not block; any
                    // other invalid field stops the save with no dialog.
                    if (field.getErrorType() != null
                            && field.getErrorType() == 2) {
                        // A warning with an empty message is skipped and does not count toward
                        // showing the dialog.
                        if (!TextUtils.isEmpty(field.getErrorMsg())) {
                            errorListBuilder.append(" * " + field.getErrorMsg() + "\n");
                            nextIndex++;
                        }
                    } else {
                        return;
                    }
                }
            }
            if (nextIndex > 1) {
                showWarningDialog(errorListBuilder, triggerNatureCode, 1, false);
            } else {
                validateAndSave(triggerNatureCode);
            }

        }
    }

    void addCustomerPicker(final FormField2 field, LinearLayout linearLayout) {

        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.setAction("pick");
                FormFieldCondition fieldCondition = fetchReferenceItem(field);
                ArrayList<FormFilteringCriteria> filteringCriterias = resolveRelatedDisplayValues(field, 1, null);
                // checkInOnly tells the picker whether this form spec has activities attached.
                intent.putExtra("checkInOnly", activitySpecRepo.hasActivitiesForFormSpec(formSpecId));

                // The type filter and the filtering criteria are passed only when a condition with
                // a non-empty value exists; criteria alone are never sent.
                if (fieldCondition != null) {
                    if (!TextUtils.isEmpty(fieldCondition.getValue())) {
                        intent.putExtra("typeFilter", fieldCondition.getValue());
                        intent.putExtra("condition", fieldCondition.getCondition());
                        if (filteringCriterias != null) {
                            intent.putExtra("filteringCriterias", filteringCriterias);
                        }
                    }
                }

                // Customer picks return with request code 1.
                startActivityForResult(intent, 1);
            }
        });

        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);

    }

    // Moves on to the next field when the keyboard's "next" action is pressed.
    public void setNextActionListener(final EditText editText, final FormField2 field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // contentView records the editor the "next" action came from before focus
                    // moves on.
                    contentView = editText;
                    focusField(v, field);
                    // Returning true consumes the action so the system does not move focus as
                    // well.
                    return true;
                }
                return false;
            }
        });
    }

    void addSpinnerFieldWithReset(FormField2 field, LinearLayout linearLayout) {

        Spinner view = new Spinner(context);
        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        bindSpinnerSelection(view, field);

        AppUtils.registerView(linearLayout, view, appContext);
    }

    void addDatePickerButton(final FormField2 field, LinearLayout linearLayout) {
        Button view = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAllCaps(true);
        }

        view.setBackgroundResource(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                String fieldSpecId = field.getFieldSpecUniqueId();
                Long fieldSpecId2 = FieldSpecDao.getInstance(getActivity()).getIdByUniqueId(
                        fieldSpecId);
                String maxDays = FieldValidationCriteriaDao.getInstance(getActivity()).getMaxDaysForCondition12(fieldSpecId2);
                String minDays = FieldValidationCriteriaDao.getInstance(getActivity()).getMaxDaysForCondition13(fieldSpecId2);


                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(AppUtils.parseStoredDate(field.getRemoteValue()));
                }

                // Any open time or date dialog is dismissed first so only one picker is ever
                // showing and its result lands on the field just set as focusedItem.
                if (timePicker != null) {
                    timePicker.dismiss();
                }
                if (datePicker != null) {
                    datePicker.dismiss();
                }

                // The date callback goes to onDateSet, which reads focusedItem, so focusedItem
                // must be set before this dialog is shown.
                datePicker = new TaggedDatePickerDialog(0, context, FormFragment.this, calendar);
                if (maxDays != null) {
                    // maxDays is a day count turned into milliseconds from now, so "3" allows
                    // dates up to 3 × 86,400,000 = 259,200,000 ms past the current instant; a
                    // non-numeric value throws NumberFormatException.
                    datePicker.getDatePicker().setMaxDate((System.currentTimeMillis() + (Long.parseLong(maxDays) * 24 * 60 * 60 * 1000)));
                }
                if (minDays != null) {
                    // The value read for the lower bound is subtracted from now, so "2" allows
                    // dates back to 172,800,000 ms before the current instant.
                    datePicker.getDatePicker().setMinDate((System.currentTimeMillis() - (Long.parseLong(minDays) * 24 * 60 * 60 * 1000)));
                }


                datePicker.show();
            }
        });
        // Focus listening is attached only to buttons whose value drives filtering or visibility
        // of other fields, so other buttons never trigger refreshes.
        if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())) {
            view.setOnFocusChangeListener(FormFragment.this);
        } else if (filterEnabled && field.isFormFilteringOfOtherFieldsDependsOnThis()) {
            view.setOnFocusChangeListener(FormFragment.this);
        }
        linearLayout.addView(view, fieldLayoutParams);
        field.setView(view);
        AppUtils.registerView(linearLayout, view, appContext);
    }

    void bindSpinnerSelection(final Spinner view, final FormField2 field) {
        view.setOnItemSelectedListener(new ItemSelectedListener(FormFragment.this, field));
    }

    void addDateTimeButtons(final FormField2 field, LinearLayout linearLayout) {
        Button datePickerButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            datePickerButton.setAllCaps(true);
        }
        datePickerButton.setBackgroundResource(0);

        Button timePickerButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            timePickerButton.setAllCaps(true);
        }
        timePickerButton.setBackgroundResource(0);

        // Fixed ids let the date and time callbacks find these two buttons inside the container
        // with findViewById.
        datePickerButton.setId(R.id.pick_date_button);
        timePickerButton.setId(R.id.pick_time_buton);

        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(DateUtils2
                            .parseDate(field.getRemoteValue()));
                }
                if (timePicker != null) {
                    timePicker.dismiss();
                }
                if (datePicker != null) {
                    datePicker.dismiss();
                }

                datePicker = new TaggedDatePickerDialog(0, context,
                        FormFragment.this, calendar);

                datePicker.show();
            }
        });
        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedItem = field;
                Calendar calendar = Calendar.getInstance();
                // The clock starts at the current time of day unless a stored value exists.
                calendar.setTime(FormFragment.currentTimeOfDay());
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    calendar.setTime(DateUtils2
                            .parseDate(field.getRemoteValue()));
                }
                if (timePicker != null) {
                    timePicker.dismiss();
                }
                if (datePicker != null) {
                    datePicker.dismiss();
                }

                timePicker = new TaggedTimePickerDialog(0, context,
                        FormFragment.this, calendar);

                timePicker.show();
            }
        });

        // Unlike the single date button, form filtering alone does not attach focus listening
        // here.
        if ((hasChildren && field.isFilteringOfOtherFieldsDependsOnThis())
                || (hasFocusRule && field.isVisibilityOfOtherFieldsDependsOnThis())) {
            timePickerButton.setOnFocusChangeListener(FormFragment.this);

            datePickerButton.setOnFocusChangeListener(FormFragment.this);
        }

        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.addView(datePickerButton, buildHalfWeightParams());
        buttonsContainer.addView(timePickerButton, buildHalfWeightParams());
        linearLayout.addView(buttonsContainer, fieldLayoutParams);
        // The container is the field's view, which is why the callbacks treat a LinearLayout as
        // the combined date-and-time field.
        field.setView(buttonsContainer);
        field.setDefaultSubView(datePickerButton);
        AppUtils.registerView(linearLayout, timePickerButton, appContext);
    }

    void saveFormEntry(Form form) {

        // Filler id and name are set only once, while modifier id and name are overwritten on
        // every save.
        if (form.getFilledById() == null) {
            form.setFilledById(settings.getLong("employeeId"));
        }
        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(settings.getString("employeeName"));
        }

        form.setModifiedById(settings.getLong("employeeId"));
        form.setModifiedByName(settings.getString("employeeName"));
        // Temporary forms keep their creation time as the modification time; all others get the
        // current time.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        } else {
            form.setModificationTime(new Date());
        }
        formRepo.saveForm(form, false, null);

        // The event is reported only for forms that already have a remote id and when location
        // capture is off.
        if (form.getRemoteId() != null && !captureLocation) {
            AppUtils.reportFormEvent(appContext, "FormFragment");
        }
    }

  void addFormField(final FormField2 formField, LinearLayout fieldsLayout) {
    boolean computedValue = false;
    // A null computed flag counts as not computed; computed fields are shown disabled with a hint
    // and get no barcode button.
    if (formField.getComputed() != null) {
      computedValue = formField.getComputed();
    }


    TextInputLayout textInputLayout = new TextInputLayout(context);
    ImageView helpHintIcon = new ImageView(context);



    EditText editField = new EditText(context);
    if (computedValue) {
      editField.setEnabled(false);
      editField.setHint("Computed field");
    }
    switch (formField.getType()) {
      case 1:
        Integer mode3 = formField.getTextFieldMultiLineValue();

        editField.addTextChangedListener(new EmptyTextWatcher());

        // A null text option means no text option, as for the line count below.
        if (mode3 != null && mode3 > 0) {
          Utils.applyTextOption(editField);
        }

        editField.setGravity(Gravity.TOP);


        Integer lines = formField.getTextFieldMultiLineValue();
        // A positive minimum line count switches the field to multi-line input; null or zero keeps
        // the single-line default.
        if (lines != null && lines > 0) {
          editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
          editField.setMinLines(lines);
          editField.setSelection(0);
        }
        break;
      case 10:
        editField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        break;


      case 35:
        Integer mode5 = formField.getTextFieldMultiLineValue();

        editField.addTextChangedListener(new EmptyTextWatcher());

        if (mode5 != null && mode5 > 0) {
          Utils.applyTextOption(editField);
        }
        editField.setGravity(Gravity.TOP);
        editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editField.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
        editField.setMinLines(6);
        editField.setMaxLines(6);
        editField.setSelection(0);
        editField.setPadding(5, 5, 5, 5);
        editField.setVerticalScrollBarEnabled(true);
        editField.isVerticalScrollBarEnabled();
        // Keep the parent from scrolling while the text area itself is being scrolled.
        editField.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Touch handling is taken away from the parent until the finger lifts, so swipes
            // scroll the fixed six-line area instead of the page; returning false lets the text
            // field still handle the touch.
            if (v.getId() == editField.getId()) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                  v.getParent().requestDisallowInterceptTouchEvent(false);
                  break;
              }
            }
            return false;
          }
        });
        break;
      case 2:
      case 16:
        editField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Computed numeric fields get no text watcher, since the user can't edit them.
        if (!computedValue) {
          editField.addTextChangedListener(new EmptyTextWatcher());
        }
        break;
      case 8:
        editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        break;
      case 9:
        editField.setInputType(InputType.TYPE_CLASS_PHONE);
        break;
    }

    boolean enableBarcodeScanning = formField.getEnabledBarcode() == null ? false : formField.getEnabledBarcode();
    ImageButton scanBarCodeView = new ImageButton(context);

    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);


    textInputLayout.addView(editField, fieldLayoutParams);

    if (formField.getType() != 35) {
      helpHintIcon.setImageResource(R.drawable.show_help_text_icon);
    }

    LinearLayout.LayoutParams helpIconParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    linearLayout.addView(textInputLayout, createWeightedLayoutParams());
    linearLayout.addView(helpHintIcon, helpIconParams);


    FieldSpecExtraStore fieldSpecExtraStore = FieldSpecExtraStore.getInstance(context);

    String helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getFieldSpecId());
    String allowedFileType = null;
    // The allowed-type hints are added only in edit mode, when files can be picked; the video size
    // limit comes from settings and defaults to 20 MB.
    if (editMode) {
      helpHintIcon.setImageResource(R.drawable.show_help_text_icon);
      allowedFileType = null;
      if (formField.getType() == 22) {
        allowedFileType = "Allowed file types (mp3, ogg, wav, m4a)";
      }
      if (formField.getType() == 27) {
        allowedFileType = "Allowed file types (mp4, ogv, webm) " + "Maxsize: " + settings
            .getInt("pickVideoFileSizeRestriction", 20) + "MB";
      }
      if (formField.getType() == 12) {
        allowedFileType = "Allowed file types (jpg, jpeg, png, gif, svg)";
      }
      if (formField.getType() == 33) {
        allowedFileType = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) "
            + "Maxsize: 10MB ";
      }
    }
    // The file-type hint is appended on a new line after any configured help text, or stands alone
    // when there is none.
    if (allowedFileType != null) {
      if (helpHintMessage != null) {
        helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getFieldSpecId()) + "\n" + allowedFileType;
      } else {
        helpHintMessage = allowedFileType;
      }
    } else {
      if (fieldSpecExtraStore.getHelpText(formField.getFieldSpecId()) != null) {
        helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getFieldSpecId());
      }
    }


    // The help icon stays hidden when the message is null, empty or only whitespace, so the dialog
    // never opens with no text.
    if (TextUtils.isEmpty(helpHintMessage) || helpHintMessage.trim().isEmpty()) {
      helpHintIcon.setVisibility(View.GONE);
    } else {
      helpHintIcon.setVisibility(View.VISIBLE);
    }

    final String dialogMessage = helpHintMessage;
    helpHintIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("Info")
            .setMessage(dialogMessage)
            .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
      }

    });

    // The barcode button is offered only for editable, non-computed fields with scanning switched
    // on; the tapped field becomes focusedItem so the scan result knows where to go.
    if (!computedValue && enableBarcodeScanning && editMode) {
      linearLayout.addView(scanBarCodeView);
      formField.setSubView(scanBarCodeView);
      scanBarCodeView.setImageResource(R.drawable.barcode);
      scanBarCodeView.setBackgroundColor(Color.TRANSPARENT);

      scanBarCodeView.setPadding(0, 0,
          context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right), 0);
      LinearLayout.LayoutParams scanCodeParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      scanCodeParams.gravity = Gravity.CENTER_VERTICAL;
      scanBarCodeView.setLayoutParams(scanCodeParams);
      scanBarCodeView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          focusedItem = formField;
          startBarcodeScan();
        }
      });
    }

    // The phone-book picker is shown by default unless the setting turns it off.
    if (formField.getType() == 9) {
      contactPickerEnabled = settings.getBoolean("pickContactFromPhoneBook", true);

      if (contactPickerEnabled) {
        ImageButton contactPickerView = new ImageButton(context);
        linearLayout.addView(contactPickerView);
        formField.setSubView(contactPickerView);
        contactPickerView.setImageResource(R.drawable.contacts_icon);
        contactPickerView.setBackgroundColor(Color.TRANSPARENT);

        contactPickerView.setPadding(0, 0, 6, 0);
        LinearLayout.LayoutParams pickContactIconParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickContactIconParams.gravity = Gravity.CENTER_VERTICAL;
        contactPickerView.setLayoutParams(pickContactIconParams);

        contactPickerView.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            focusedItem = formField;
            pickContact();
          }

        });

      }
    }


    fieldsLayout.addView(linearLayout, createWeightedLayoutParams());


    // The field is linked to its view both ways, so the shared focus listener can find the
    // FormField2 from the tag.
    formField.setView(editField);
    formField.setLabelView(textInputLayout);
    editField.setTag(formField);
    editField.setOnFocusChangeListener(this);
    textInputLayout.setId(R.id.label_for_view);
    AppUtils.decorateField(fieldsLayout, textInputLayout, appContext);
    AppUtils.styleEditText(editField, appContext);

    setNextActionListener(editField, formField);
  }

  void focusField(View view, FormField2 formField) {

    // Focus moves to the next editable field after the given one; lastItem follows it and becomes
    // null when no editable field remains.
    focusedItem = findNextEditableField(formField);
    lastItem = focusedItem;
    if (focusedItem != null) {

      if (focusedItem.getView() != null) {
        // The keyboard is hidden only when the next field is not a text field, so moving between
        // text fields keeps it open.
        if (!(focusedItem.getView() instanceof EditText)) {
          InputMethodManager im = (InputMethodManager) view.getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        focusCurrentField();
      }

    }
  }

  @Override
  public void updateWorkAction(Long workId, Long formId, boolean hasForm, boolean isActionCompleted,
      Long customerTypeId, Long workTypeFilterId, boolean reachedNearLocation) {

    // The customer type id and the work-type id are kept before the action
    // status is refreshed.
    this.customerTypeId = customerTypeId;
    pendingWorkId = workTypeFilterId;
    updateActionStatus(workId, formId, reachedNearLocation, hasForm, isActionCompleted, false);
  }

  void addAttachmentControls(final FormField2 formField, LinearLayout fieldsLayout) {

    final LinearLayout attachFieldsLayout = new LinearLayout(context);
    attachFieldsLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout controlLayout = new LinearLayout(context);
    controlLayout.setOrientation(LinearLayout.HORIZONTAL);

    final Button deleteButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      deleteButton.setAllCaps(true);
    }
    final Button downloadButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      downloadButton.setAllCaps(true);
    }

    downloadButton.setBackgroundResource(0);


    downloadButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(playAction);
        formField.setSubView(downloadButton);
        focusedItem = formField;
        focusCurrentField();
        MediaValue currentVal = formField.getFile();

        if (!TextUtils.isEmpty(
            currentVal.getLocalPath())) {
          try {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File targetFile = new File(currentVal.getLocalPath());
            Uri outputFileUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              outputFileUri = FileProvider.getUriForFile(context,
                  "in.dorsanex.siemens.fileprovider", targetFile);
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
              outputFileUri = Uri.fromFile(targetFile);
            }

            intent.setDataAndType(outputFileUri, currentVal.getMimeType());
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to view document", Toast.LENGTH_SHORT).show();
          }
        } else if (TextUtils.isEmpty(currentVal.getLocalPath()) && currentVal.getRemoteId() != null) {
          AppUtils.initAnalytics(appContext);
          AppUtils.trackEvent("actionClick", "viewMedia", "From form", "ViewMediaAction");

          if (currentVal.getRemoteId() != null) {
            currentVal.setLocalPath(null);
            // Toggle the download request for this attachment.
            if (currentVal.isDownloadRequested() == null) {
              currentVal.setDownloadRequested(true);
            } else if (currentVal.isDownloadRequested() != null && currentVal.isDownloadRequested() == false) {
              currentVal.setDownloadRequested(!currentVal.isDownloadRequested());
            }
            // While a download is queued or running, the delete button is hidden so the attachment
            // can't be cleared mid-transfer; the label shows progress, for example "40%
            // downloaded..", or the queued text when no progress exists yet.
            if (currentVal.isDownloadRequested()) {
              if (currentVal.getDownloadProgress() != null) {
                downloadButton.setText(currentVal.getDownloadProgress() + "% downloaded..");
                deleteButton.setVisibility(View.GONE);
              } else {
                downloadButton
                    .setText(context.getResources().getString(R.string.download_in_queue));
                deleteButton.setVisibility(View.GONE);
              }
            } else {
              downloadButton.setText(context.getResources().getString(R.string.download));
            }

            // The request is persisted first and the value is added to the in-memory map only on
            // its first tap, so repeated taps keep one entry per local id before the transfer
            // restarts.
            formFileRepository.saveMedia(currentVal);
            if (!attachmentsByLocalId.containsKey(currentVal.getLocalId())) {
              attachmentsByLocalId.put(currentVal.getLocalId(), currentVal);
            }

            restartFileTransfer();
          }
        }
      }
    });

    downloadButton.setId(R.id.view_button);

    // In edit mode with no running transfer thread the button starts with the download label;
    // otherwise its text is left for whatever sets it later.
    if (editMode && downloadThread == null) {
      downloadButton.setText(context.getResources().getString(R.string.download));
    }

    controlLayout.addView(downloadButton, buildHalfWeightParams());


    deleteButton.setBackgroundResource(0);
    deleteButton.setText(R.string.delete_image_or_signature_form);
    deleteButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(deleteAction);
        formField.setSubView(deleteButton);
        focusedItem = formField;
        MediaValue currentVal = formField.getFile();
        // The path is captured before the value is cleared, because the form is rebuilt from the
        // cleared value and the old path is still needed to delete the file.
        String imageOrAudioUriString = currentVal.getLocalPath();
        currentVal.setLocalPath(null);
        currentVal.setRemoteId(null);

        rebuildForm(true, false, RefreshReason.FromNormal);

        // Only files under the app's media directory are deleted; paths elsewhere are only
        // unlinked from the field.
        if (!TextUtils.isEmpty(imageOrAudioUriString) && imageOrAudioUriString
            .startsWith(AppUtils.getMediaDirectory())) {
          // If another value still points at the same file, the file is kept and only this field
          // is cleared.
          if (isValueInUse(imageOrAudioUriString)) {
            return;
          }

          File file = new File(imageOrAudioUriString);
          boolean deleted = file.delete();
          if (deleted) {
            Toast.makeText(context, "Deleted " + imageOrAudioUriString, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, "Could not delete " + imageOrAudioUriString, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
    });

    deleteButton.setId(R.id.delete_button);
    controlLayout.addView(deleteButton, buildHalfWeightParams());
    controlLayout.setId(R.id.edit_controls_layout);
    attachFieldsLayout.addView(controlLayout, fieldLayoutParams);


    LinearLayout controlLayoutPick = new LinearLayout(context);
    controlLayoutPick.setOrientation(LinearLayout.HORIZONTAL);


    final Button pickAudioButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      pickAudioButton.setAllCaps(true);
    }
    pickAudioButton.setBackgroundResource(0);
    pickAudioButton.setText(R.string.pick_audio_form);
    pickAudioButton.setBackgroundResource(0);

    pickAudioButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(pickAction);
        formField.setSubView(pickAudioButton);
        focusedItem = formField;
        openDocumentPicker(PICK_AUDIO_ACTIVITY);
      }
    });

    controlLayoutPick.addView(pickAudioButton, buildHalfWeightParams());

    attachFieldsLayout.addView(controlLayoutPick, fieldLayoutParams);

    pickAudioButton.setId(R.id.pick_button);

    fieldsLayout.addView(attachFieldsLayout, fieldLayoutParams);
    formField.setView(attachFieldsLayout);
    formField.setDefaultSubView(pickAudioButton);
  }

  void focusCurrentField() {
    if (focusedItem != null && focusedItem.getView() != null) {
      // Media, signature and similar types are wrapped in a container, so focus goes to the
      // last-used sub-control, or to the pick button when no sub-control was used yet.
      if (focusedItem.getType() == 12 || focusedItem.getType() == 13 || focusedItem.getType() == 27
          || focusedItem.getType() == 22 || focusedItem.getType() == 18 || focusedItem.getType() == 19) {


        if (focusedItem.getSubView() != null) {
          focusedItem.getSubView().setFocusable(true);
          focusedItem.getSubView().setFocusableInTouchMode(true);
          if (!focusedItem.getSubView().hasFocus()) {
            focusedItem.getSubView().requestFocus();
            focusedItem.getSubView().requestFocusFromTouch();
          }
          // Buttons are made touch-focusable only long enough to take focus; leaving them that way
          // would make the first tap focus the button instead of clicking it.
          if (focusedItem.getSubView() instanceof Button) {
            focusedItem.getSubView().setFocusableInTouchMode(false);
          }
        } else if (focusedItem.getDefaultSubView() != null) {
          focusedItem.getDefaultSubView().setFocusable(true);
          focusedItem.getDefaultSubView().setFocusableInTouchMode(true);
          if (!focusedItem.getDefaultSubView().hasFocus()) {
            focusedItem.getDefaultSubView().requestFocus();
            focusedItem.getDefaultSubView().requestFocusFromTouch();
          }
          if (focusedItem.getDefaultSubView() instanceof Button) {
            focusedItem.getDefaultSubView().setFocusableInTouchMode(false);
          }
        }
      } else {
        focusedItem.getView().setFocusable(true);
        focusedItem.getView().setFocusableInTouchMode(true);
        if (!focusedItem.getView().hasFocus()) {
          focusedItem.getView().requestFocus();
          focusedItem.getView().requestFocusFromTouch();
        }
        if (focusedItem.getView() instanceof Button) {
          focusedItem.getView().setFocusableInTouchMode(false);
        }
      }
    }
  }

  void addEmployeePicker(final FormField2 formField, LinearLayout fields) {
    final Button actionsButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      actionsButton.setAllCaps(true);
    }
    actionsButton.setBackgroundResource(0);
    actionsButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        focusedItem = formField;
        Intent intent = new Intent(context, EmployeesActivity.class);

        List<EmployeeFieldFilter> lookups = loadLookupItems(formField);

        List<Long> empGroupIds = new ArrayList<Long>();

        for (EmployeeFieldFilter lookup : lookups) {

          if (lookup.getEmpGroupId() != null) {
            empGroupIds.add(lookup.getEmpGroupId());
          }

        }


        // Filter criteria are passed only when at least one lookup names an employee group.
        if (lookups.size() != 0 && empGroupIds.size() != 0) {
          intent.putExtra("employeeFilteringCriterias", (Serializable) lookups);
        }


        intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", formField.getEmpGroupIdsForWorkFields());
        intent.putExtra("in.dorsanex.effortplus.workFieldType", focusedItem.getSkeletonFormFieldSpecId() != null);
        intent.setAction("pick_work_reassignment");
        // Work-sharing mode and the earlier picks apply only to fields tied to a skeleton form
        // field spec while stored choices exist.
        if (hasStoredChoices && focusedItem.getSkeletonFormFieldSpecId() != null) {
          intent.putExtra("in.dorsanex.effortplus.workSharing", true);
          if (choiceList != null) {
            intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", choiceList);
          }

        }
        startActivityForResult(intent, PICK_EMPLOYEE_ACTIVITY);
      }
    });
    fields.addView(actionsButton, fieldLayoutParams);
    formField.setView(actionsButton);
    AppUtils.decorateField(fields, actionsButton, appContext);
  }

  void addEntityPicker(final FormField2 formField, LinearLayout fields, final int readOnly, int dependentId) {
    final Button product = new Button(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      product.setAllCaps(true);
    }


    product.setBackgroundResource(0);


    product.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // Values are recomputed before the filters are built, so dependent filters see current
        // field values.
        recalculateValues();
        focusedItem = formField;


        List<FilterCriteria> filterValues = new ArrayList<FilterCriteria>();


        // Filters are resolved only for fields flagged visible; all others open the picker with an
        // empty filter list.
        if (readOnly == FIELD_VISIBLE) {
          filterValues = resolveDisplayValues(formField, FIELD_VISIBLE);
        }

        final Intent customEntityActivityIntent = new Intent(context, EntitiesActivity.class);
        customEntityActivityIntent.setAction("pick");

        // The type extra must hold the entity type id as a number; anything else makes parseLong
        // throw.
        customEntityActivityIntent.putExtra("_id", Long.parseLong(formField.getTypeExtra()));


        customEntityActivityIntent.putExtra("filteringCriterias", (ArrayList) filterValues);

        startActivityForResult(customEntityActivityIntent, PICK_ENTITY_ACTIVITY);
      }
    });

    fields.addView(product, fieldLayoutParams);
    formField.setView(product);
    AppUtils.decorateField(fields, product, appContext);
  }

	/**
	 * Collects the current values of every field referenced by this field's formula and decides
	 * whether the formula result needs recomputing.
	 */
	boolean fillPlaceholders(FormField2 field) {
		String formula = field.getFormula();
		Set<String> variables = parseReferencedFields(formula);
		HashMap<String, String> map = new HashMap<>();
		if (variables != null) {
			for (String variable : variables) {
				String finalField = variable;
				String separator = "_";
				// A variable name is split on "_" and only the part before the first underscore is
				// used to look up the field, while the whole name stays the map key.
				String[] fieldConfig = TextUtils.split(finalField, separator);
				String configId = fieldConfig[0];
				FormField2 variableField = findFieldByKey(configId);
				if (variableField != null) {
					// these field types contribute their local value
					if (isVisibleType(variableField)) {
						if (variableField.getType() == 14 || variableField.getType() == 7 || variableField.getType() == 32
								|| variableField.getType() == 15 || variableField.getType() == 17 || variableField.getType() == 30) {
							String value = variableField.getLocalValue();
							map.put(finalField, value);
						} else {
							String value = variableField.getRemoteValue();
							map.put(finalField, value);
						}
					} else {
						if (variableField.getType() == 14 || variableField.getType() == 7 || variableField.getType() == 32
								|| variableField.getType() == 15 || variableField.getType() == 17 || variableField.getType() == 30) {
							String value = variableField.getLocalValue();
							map.put(finalField, value);
						}
					}
				}
			}
			// Returns true when the formula result must be recomputed, false when the stored
			// result is still current.
			boolean modified = true;
			HashMap<String, String> fieldValues = field.getFormulaFieldValues();
			// Skips the comparison only when the previous snapshot is an empty non-null map and
			// nothing was collected now; in every other case the previous and current values are
			// compared.
			if (fieldValues == null || fieldValues.size() != 0 || map.size() != 0) {
				// When the referenced values are unchanged and the field already holds a remote or
				// local value, the formula is not re-evaluated; a field with no value yet is
				// always reported as modified.
				if (AppUtils.mapsEqual(fieldValues, map)) {
					String value = field.getRemoteValue();
					if (value != null || field.getLocalValue() != null) {
						modified = false;
					}
				} else {
					// Stores the new snapshot so the next call compares against it rather than
					// re-triggering on the same values.
					field.setFormulaFieldValues(map);
				}
			}
			return modified;
		} else {
			if (field.getRemoteValue() != null) {
				field.setFormula(field.getRemoteValue());
			} else {
				field.setFormula("");
			}
			return true;
		}
	}

	class DataLoadTask extends AsyncTask<Void, Void, Void> {
		Boolean forceReload = false;

		DataLoadTask(boolean forceReload) {
			this.forceReload = forceReload;
		}

		@SuppressLint("UseSparseArrays")
		@Override
		protected Void doInBackground(Void... params) {
			// A form id of 0 means a new form: a temporary, dirty record is saved against the
			// latest spec version so later steps have a local id to work with.
			if (currentFormId == 0) {
				editMode = true;
				Long formId = formSpecRepo.getLatestVersionId(formSpecId);
				// Keeps the given spec id when no newer version is found.
				if (formId != null)
					formSpecId = formId;
				Form form = new Form();
				form.setFormSpecId(formSpecId);
				form.setTemporary(true);
				form.setDraft(null);
				form.setDirty(true);
				Date now = new Date();
				form.setCreationTime(now);
				form.setModificationTime(now);
				form.setLocalCreationTime(now);
				form.setLocalModificationTime(now);
				// The form must be saved before its local id is read, since getLocalId supplies
				// currentFormId.
				formRepo.saveForm(form, false, null);
				currentFormId = form.getLocalId();
			} else {
				Form form = formRepo.getForm(currentFormId);
				// The message is built before the null check so the posted Runnable can capture it
				// as a final local.
				final String message = formName + " cannot be viewed/modified, as it no longer exists locally.";
				if (form == null) {
					handler.post(new Thread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}

					}));
				}
			}
			if (lastUpdateTime != 0) {
				String uniqueId = formRepo.getFormSpecUniqueId(lastUpdateTime);
				if (!TextUtils.isEmpty(uniqueId)) {
					fieldValues = followUpFieldMappingStore.getFieldMappings(uniqueId);
				}
			}

			// A parent work (the "parentLocalId" argument) gives the sub-task auto-fill configurations.
			if (parentLocalId != 0) {
				dateFieldValue = worksStore.getFormIdForWork(parentLocalId);
				pendingId = worksStore.getWorkSpecIdFor(parentLocalId);
				selectedId = worksStore.getWorkSpecIdFor(currentWorkId);
				if (!TextUtils.isEmpty(formRepo.getFormSpecUniqueId(dateFieldValue))) {
					jobRecords = subTaskAutoFillStore.getConfigurations(pendingId, selectedId);
				}
			}
			if (parentId != null && parentId > 0) {
				selectedId = worksStore.getWorkSpecIdFor(parentId);
				formReady = uniqueConfigStore.hasUniqueCheckForWorkSpec(selectedId);
			}
			hasFocusRule = visibilityStore.hasCriteriaForForm(formSpecId);
			hasChildren = filteringCriteriaDao.existsByFormSpecId(formSpecId);
			hasFlag = colorDependencyStore.hasCriteriaForForm(formSpecId);
			filterEnabled = formFilteringStore.existsForFormSpec(formSpecId);
			entries = fieldSpecStore.getFormFields(formSpecId, false, false);
			// Existing item lists are kept across loads unless a forced reload is requested.
			if (originalFields == null || forceReload) {
				originalFields = buildItems(entries, true);
			}
			if (fieldList == null || forceReload) {
				fieldList = buildItems(entries, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void untrue) {
			super.onPostExecute(untrue);
			// Runs on the UI thread after loading; the full rebuild comes before transfers restart
			// and before the form is marked as not cached.
			rebuildForm(false, true, RefreshReason.FromNormal);
			if (!editMode) {
				restartFileTransfer();
			}
			formRepo.setCached(currentFormId, false);
			dismissDialog();
		}

		DataLoadTask() {
		}
	}

	/**
	 * Rebuilds the form about once a second while pending file transfers remain, then rebuilds one
	 * last time and stops.
	 */
	private class RefreshThread extends Thread {

		@Override
		public void run() {
			// do forever until interrupted.
			while (!isInterrupted()) {
				// Work that touches views is posted to the activity's UI thread, because this loop
				// runs on a background thread.
				if (context != null) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							rebuildForm(false, true, RefreshReason.FromNormal);
						}

					});
				}

				// do check.
				boolean connected = AppUtils.isConnected(appContext);
				boolean canLoad = formFileRepository.hasPendingMedia(appContext, currentFormId, connected);
				// When no transfers remain, the form is refreshed once more so the final state is
				// shown, and the thread ends.
				if (!canLoad) {
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								rebuildForm(false, true, RefreshReason.FromNormal);
							}

						});
					}
					return;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interruption during the sleep ends the loop too, again after a final
					// refresh.
					if (context != null) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								rebuildForm(false, true, RefreshReason.FromNormal);
							}

						});
					}
					return;
				}
			}
			if (context != null) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						rebuildForm(false, true, RefreshReason.FromNormal);
					}

				});
			}
		}
	}

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void rebuildForm(boolean evaluateCriteria, boolean fillPlaceholders, RefreshReason reason) {
        // Counters and ordered lists are reset so that every rebuild starts from an empty state.
        capturePending = true;
        spinnerCount = 0;
        dropdownCount = 0;
        sortedItems.clear();
        hiddenItems.clear();

        if (editMode) {

            // Placeholder auto-fill reaches into section fields through the section map. Top-level
            // fields are filled directly.
            if (fillPlaceholders) {
                for (FormField2 formField2 : fieldList) {
                    if (formField2.getIsGroupFieldSpec().intValue() == 1) {
                        List<FormField2> sectionFieldList = formField2.getGroupFieldsMap().get(formField2.getFormFieldGroupSpecId());
                        for (FormField2 sectionField : sectionFieldList) {
                            if (sectionField.getDefaultField()) {
                                fillPlaceholders(sectionField);
                            }
                        }
                        continue;
                    }
                    if (formField2.getDefaultField()) {
                        fillPlaceholders(formField2);
                    }
                }
            }
            recalculateValues();
            if (editMode) {
                if (fromWork || fromCustomer || autoFillToday) {
                    actionButton.setVisibility(View.VISIBLE);
                }
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.formLinearLayout);

        if (fillPlaceholders) {
            layout.removeAllViews();
        }

        if (customerSummaryActive || !editMode) {
            layout.removeAllViews();
        }

        // Plain field rendering runs only when pendingWorkId is non-zero and either no employee
        // filter is set or that employee has no visible configs.
        if (pendingWorkId != 0 && (customerTypeId == 0 || (customerTypeId != 0 && !customerTypeConfigsDao.hasVisibleConfigs(customerTypeId)))) {
            showFieldsIn(layout);
        }

        for (FormField2 field : fieldList) {
            if (!field.isVisible()) {
                field.setItVisibleByCriteria(true);
                continue;
            }
            if (field.getRemoteField() != null && field.getRemoteField().intValue() == 0) {
                field.setItEnabledByCriteria(true);
            }
            if (field.getVisible() != null && field.getVisible().intValue() == 0) {
                field.setItVisibleByCriteria(true);
                continue;
            }

            // Section view fields have no display value of their own, so value stays null for
            // them.
            String value = field instanceof SectionViewField ? null : getDisplayValue(field);

            if (editMode) {

                // In edit mode, a section header is drawn only on a full build. On a criteria
                // refresh the existing section views are updated in place.
                if (field.getIsGroupFieldSpec().intValue() == 1) {
                    if (!evaluateCriteria) {
                        addExpandAllSection(field, layout);
                    }

                    refreshSectionLayout(field, evaluateCriteria, fillPlaceholders, reason, false, layout);
                    continue;
                }

                // A field not visible when locked is skipped once the form is locked or submitted.
                // A null lock or submit flag counts as locked.
                if (!field.getVisibleForCreation()) {
                    Form f = formRepo.getForm(currentFormId);
                    if (f.isLocked() == null || f.isLocked() || f.isSubmitted() == null || f.isSubmitted()) {
                        field.setItVisibleByCriteria(true);
                        continue;
                    }
                }

                if (field instanceof SectionViewField) {
                    continue;
                }

                if (field.getIsGroupFieldSpec().intValue() == 1) {
                    if (!evaluateCriteria) {
                        addExpandAllSection(field, layout);
                    }
                    refreshSectionLayout(field, evaluateCriteria, fillPlaceholders, reason, false, layout);
                    continue;
                }

                // The first color criterion that resolves to a value wins. If none resolves, the
                // color view is cleared and the color code is set to null. resolvedValue must be a
                // hex color without the leading '#'.
                if (field.isFormFieldsColorDependsOnOtherFields() && !TextUtils.isEmpty(field.getTargetFieldExpression())) {
                    FormFieldColorDependencyCriteria criteria = null;
                    Iterator<FormFieldColorDependencyCriteria> criteriaIterator = field.getFormFieldsColorDependencyCriterias().iterator();
                    String resolvedValue = null;
                    while (criteriaIterator.hasNext()) {
                        criteria = criteriaIterator.next();
                        resolvedValue = AppUtils.resolveColorValue(field, criteria, fieldList, true, appContext);
                        View colorView = field.getView();

                        if (colorView != null && resolvedValue != null) {
                            colorView.setBackgroundColor(Color.parseColor("#" + resolvedValue));
                        } else if (colorView != null && resolvedValue == null) {
                            colorView.setBackgroundColor(0);
                        }

                        if (resolvedValue != null) {
                            break;
                        }
                    }
                    field.setBackgroundColor(resolvedValue);
                }

                List<VisibilityCriteria> criteriaList = field.isVisibilityDependsOnOtherFields() ? field.getVisibilityCriterias() : null;

                LinearLayout fragmentLayout = null;

                // On a refresh the field's existing container is reused. On a full build a new
                // vertical container is created and stored on the field.
                if (evaluateCriteria) {
                    fragmentLayout = (LinearLayout) field.getGroupLayout();
                } else {
                    fragmentLayout = new LinearLayout(context);
                    fragmentLayout.setOrientation(LinearLayout.VERTICAL);
                }

                field.setGroupLayout(fragmentLayout);

                // on a refresh, fields whose view does not depend on other values keep their current view
                if (evaluateCriteria && (field.getDefaultField() == null ? true : !field.getDefaultField().booleanValue())
                        && !field.isVisibilityDependsOnOtherFields()
                        && !field.getComputed()
                        && !(field.getRemoteField() != null && field.getRemoteField().intValue() == 1)
                        && !(field.getType().intValue() == 14 && field.isFilteringOfOtherFieldsDependsOnThis())
                        && !((field.getType().intValue() == 12
                        || field.getType().intValue() == 22
                        || field.getType().intValue() == 27
                        || field.getType().intValue() == 25
                        || field.getType().intValue() == 13
                        || field.getType().intValue() == 33
                        || field.getType().intValue() == 17)
                        && (focusedItem != null && focusedItem.equals(field)))
                        && !(field.getType().intValue() == 7
                        || field.getType().intValue() == 15
                        || field.getType().intValue() == 30
                        || field.getType().intValue() == 32)) {
                    continue;
                }

                int visibility = 0;//visible

                if (field.isVisibilityDependsOnOtherFields() && criteriaList != null && !criteriaList.isEmpty()) {
                    // Criteria are folded left to right, starting from the first criterion's
                    // conjunction. When that conjunction is 0 (OR), the fold starts at false.
                    // Otherwise it starts at true, as for AND. Each later criterion combines with
                    // the running result using its own conjunction.
                    boolean criteriaMatched = criteriaList.get(0).getConjunction().intValue() == 0 ? false : true;

                    for (VisibilityCriteria criteria : criteriaList) {
                        FormField2 dependent = findFieldByKey(criteria.getFieldKey());
                        String type = null;
                        // The key "SDCF23" is matched against the current customer's type id
                        // instead of a form field. This cast assumes the host activity is
                        // CustomerActivity; any other host throws ClassCastException.
                        if (criteria.getFieldKey().equals("SDCF23")) {
                            Customer customer = ((CustomerActivity) context).getCustomer();
                            if (customer != null && customer.getCustomerTypeId() != null) {
                                type = String.valueOf(customer.getCustomerTypeId().intValue());
                            }
                        }

                        // When requiresVisibleField is set and dependent is null,
                        // dependent.isVisible() throws. That happens only for "SDCF23", where type
                        // can be non-empty without a matching field.
                        if ((dependent != null || !TextUtils.isEmpty(type)) && (!criteria.requiresVisibleField() || dependent.isVisible())) {
                            boolean operatorMatch = AppUtils.isCriteriaMatched(dependent, criteria, type);

                            if (criteria.getConjunction().intValue() == 0) {
                                if (!(criteriaMatched || operatorMatch)) {
                                    criteriaMatched = false;
                                } else {
                                    criteriaMatched = true;
                                }
                            } else {
                                if (!(criteriaMatched && operatorMatch)) {
                                    criteriaMatched = false;
                                } else {
                                    criteriaMatched = true;
                                }
                            }
                        } else if (TextUtils.isEmpty(type) && criteria.getCondition().intValue() == 21) {
                            criteriaMatched = false;
                        }
                    }

                    if (criteriaMatched) {
                        // When the criteria match, visibility takes the first criterion's action.
                        // The action code drives the branches below: 1 hides the field and clears
                        // its value, 2 makes it read-only, and 3 records the match on the field.
                        // getAction() is unboxed here, so a null action throws, even though the
                        // next line guards against null.
                        visibility = criteriaList.get(0).getAction();
                    } else {
                        visibility = 0;
                    }

                    int action = criteriaList != null && criteriaList.size() > 0 && criteriaList.get(0).getAction() != null ? criteriaList.get(0).getAction().intValue() : 0;

                    if (visibility == 1) {
                        // A hidden field loses its value, value id and media references, so a
                        // hidden answer is never kept or submitted. value is set to "" so the
                        // binders below render the field empty.
                        field.setValue(null);
                        field.setLocalValue(null);

                        MediaValue media = field.getFile();
                        if (media != null) {
                            media.setLocalPath(null);
                            media.setFileName(null);
                            media.setRemoteUrl(null);
                            media.setMediaId(null);
                        }

                        field.setLocalValue(null);
                        field.setValue(null);
                        fragmentLayout.setVisibility(View.GONE);
                        field.setItVisibleByCriteria(false);
                        value = "";
                    } else {
                        fragmentLayout.setVisibility(View.VISIBLE);
                        field.setItVisibleByCriteria(true);
                    }

                    if (visibility == 2) {
                        field.setItEnabledByCriteria(false);
                    } else {
                        field.setItEnabledByCriteria(true);
                    }

                    if (action == 3) {
                        field.setItVisibleByCriteria(criteriaMatched);
                    }
                } else {
                    field.setItVisibleByCriteria(true);
                    field.setItEnabledByCriteria(true);
                    fragmentLayout.setVisibility(View.VISIBLE);
                }

                field.setFieldVisibility(visibility);

                if (!evaluateCriteria) {
                    // These types either draw their own label or show none, so a separate label
                    // view is not added for them.
                    if (field.getType().intValue() != 10 && field.getType().intValue() != 9 && field.getType().intValue() != 1
                            && field.getType().intValue() != 2 && field.getType().intValue() != 16 && field.getType().intValue() != 8
                            && field.getType().intValue() != 18 && field.getType().intValue() != 28 && field.getType().intValue() != 29) {
                        createLabelView(context, field, fragmentLayout, true);
                    }
                } else {
                    // On a refresh only the label text is updated, so the required asterisk
                    // follows the current required and optional state. The label is set as text on
                    // a TextView or as a hint on a TextInputLayout.
                    if (field.getLabelView() != null && field.getType().intValue() != 29) {
                        boolean isOptional = field.getDefaultField() == null ? false : field.getDefaultField().booleanValue();
                        View labelView = field.getLabelView();
                        if (field.getLabelView() instanceof TextView) {
                            ((TextView) labelView).setText(Html.fromHtml(
                                    "<b>" + field.getLabel() + (field.getRequired() && !isOptional ? "*" : "") + "</b>"));
                        } else if (labelView instanceof TextInputLayout) {
                            ((TextInputLayout) labelView).setHint(Html.fromHtml(
                                    "<b>" + field.getLabel() + (field.getRequired() && !isOptional ? "*" : "") + "</b>"));
                        }
                    }
                }

                // Each field type has an add step and an update step. The add step builds the
                // controls on a full build only. The update step binds the value and visibility on
                // every pass. getFieldType() is unboxed, so a null type throws.
                switch (field.getType()) {
                    case 3:
                        if (!evaluateCriteria) {
                            addDatePickerButton(field, fragmentLayout);
                        }
                        updatePickButton(field, visibility, value);
                        break;

                    case 19:
                        if (!evaluateCriteria) {
                            addDateTimeButtons(field, fragmentLayout);
                        }
                        updateDateTimeButtons(field, visibility, value);
                        break;

                    case 5:
                        if (!evaluateCriteria) {
                            addSpinnerField(field, fragmentLayout);
                        }
                        bindPickListSpinner(field, visibility, value, 1);
                        break;

                    case 31:
                        if (!evaluateCriteria) {
                            addDropdownField(field, fragmentLayout);
                        }
                        bindTerritorySpinner(field, visibility, value, 1, false);
                        break;

                    case 6:
                        if (!evaluateCriteria) {
                            addChoiceField(field, fragmentLayout, 1);
                        }
                        updatePickButton3(field, visibility, value);
                        break;

                    case 20:
                        if (!evaluateCriteria) {
                            addSpinnerField2(field, fragmentLayout);
                        }
                        setupSpinnerField(field, visibility, value, 1, false);
                        break;

                    case 7:
                        if (!evaluateCriteria) {
                            addCustomerPicker(field, fragmentLayout);
                        }
                        setupCustomerButton(field, visibility, value);
                        break;

                    case 11:
                        if (!evaluateCriteria) {
                            addDateTimeField(field, fragmentLayout);
                        }
                        bindTimeButton(field, visibility, value);
                        break;

                    case 24:
                        if (!evaluateCriteria) {
                            addSpinnerFieldWithReset(field, fragmentLayout);
                        }
                        setupCustomerTypeSpinner(field, visibility, value, 1, false);
                        break;

                    case 25:
                        if (!evaluateCriteria) {
                            addItemButton(field, fragmentLayout);
                        }
                        updatePickButton2(field, visibility, value);
                        break;

                    case 18:
                        if (!evaluateCriteria) {
                            addLocationPicker(field, fragmentLayout);
                        }
                        updateLocationField(field, visibility, value, false);
                        break;

                    case 4:
                        if (!evaluateCriteria) {
                            setupYesNoField(field, fragmentLayout);
                        }
                        setupInputWidget(field, visibility, value, false);
                        break;

                    case 15:
                        if (!evaluateCriteria) {
                            addEmployeePicker(field, fragmentLayout);
                        }
                        updateLookupButton(field, visibility, value);
                        break;

                    case 12:
                        if (!evaluateCriteria) {
                            addImageControls(field, fragmentLayout);
                        }
                        updateImageButtons(field, visibility);
                        break;

                    case 22:
                        if (!evaluateCriteria) {
                            addAudioControls(field, fragmentLayout);
                        }
                        updateMediaButtons(field, visibility);
                        break;

                    case 27:
                        if (!evaluateCriteria) {
                            addVideoControls(field, fragmentLayout);
                        }
                        bindVideoControls(field, visibility);
                        break;

                    case 13:
                        if (!evaluateCriteria) {
                            addSignatureControls(field, fragmentLayout);
                        }
                        bindSignatureControls(field, visibility);
                        break;

                    case 33:
                        if (!evaluateCriteria) {
                            addAttachmentControls(field, fragmentLayout);
                        }
                        updateFileButtons(field, visibility);
                        break;

                    case 30:
                        if (!evaluateCriteria) {
                            addMultiSelectField(field, fragmentLayout, 1, selectedIndex);
                        }
                        rebuildTagList(field, visibility, value, 1, selectedIndex);
                        break;

                    case 17:
                        if (!evaluateCriteria) {
                            addMultiSelectControls(field, fragmentLayout, 1, selectedIndex);
                        }
                        renderMultiSelectField(field, visibility, value, 1, selectedIndex);
                        break;

                    case 29:
                        if (!evaluateCriteria) {
                            addTitleRow(field, fragmentLayout);
                        }
                        break;

                    case 28:
                        // Type 28 draws nothing here and always resets its criteria result to
                        // false.
                        field.setItVisibleByCriteria(Boolean.FALSE);
                        break;

                    case 32:
                        if (!evaluateCriteria) {
                            addCustomEntityPicker(field, fragmentLayout);
                        }
                        setupItemButton(field, visibility, value);
                        break;

                    case 14:
                        if (!evaluateCriteria) {
                            addEntityPicker(field, fragmentLayout, 1, selectedIndex);
                        }
                        updateFieldButton(field, visibility, value, 1, selectedIndex);
                        break;

                    default:
                        if (!evaluateCriteria) {
                            addFormField(field, fragmentLayout);
                        }
                        updateTextField(field, visibility, value);
                        break;
                }

                // Styling, attaching the view to the form and the first color pass happen only on
                // a full build, after the controls exist. On a refresh, color was already applied
                // above.
                if (!evaluateCriteria) {
                    AppUtils.applyFieldStyle(context.getApplicationContext(), field, fragmentLayout);
                }

                if (!evaluateCriteria) {
                    layout.addView(fragmentLayout);
                }

                if (!evaluateCriteria) {
                    if(field.isFormFieldsColorDependsOnOtherFields() && !TextUtils.isEmpty(field.getTargetFieldExpression())) {
                        FormFieldColorDependencyCriteria criteria = null;
                        Iterator<FormFieldColorDependencyCriteria> criteriaIterator = field.getFormFieldsColorDependencyCriterias().iterator();
                        String resolvedValue = null;
                        while (criteriaIterator.hasNext()) {
                            criteria = criteriaIterator.next();
                            resolvedValue = AppUtils.resolveColorValue(field, criteria, fieldList, true, appContext);
                            View colorView = field.getView();

                            if (colorView != null && resolvedValue != null) {
                                colorView.setBackgroundColor(Color.parseColor("#" + resolvedValue));
                            } else if (colorView != null && resolvedValue == null) {
                                colorView.setBackgroundColor(0);
                            }

                            if (resolvedValue != null) {
                                break;
                            }
                        }
                        field.setBackgroundColor(resolvedValue);
                    }
                }

            } else {
                // The read-only view path follows. Sections are queued in pendingItems. A section
                // is shown only if one of its fields is in the employee's visible configs, or if
                // no employee config applies.
                updatePendingWorkViews(field);

                if (field instanceof SectionViewField) {
                    continue;
                }
                if (field.getIsGroupFieldSpec().intValue() == 1) {
                    pendingItems.add(field);

                    boolean hiddenSections = true;
                    boolean matched = false;

                    List<FormField2> sectionFieldList = field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());

                    // The section shows a summary only when at least one active summary field has
                    // a value. Otherwise only its header is drawn.
                    for (int i = 0; i < sectionFieldList.size(); i++) {
                        if (sectionFieldList.get(i).getGroupIdentifier() && getDisplayValue(sectionFieldList.get(i)) != null && sectionFieldList.get(i).isVisible()) {
                            hiddenSections = false;
                            break;
                        } else {
                            hiddenSections = true;
                        }
                    }

                    for (int i = 0; i < sectionFieldList.size(); i++) {
                        if (customerTypeId != 0 && customerTypeConfigsDao.hasVisibleConfigs(customerTypeId)) {
                            long order = customerTypeConfigsDao.getVisibilityOrderByUniqueId(sectionFieldList.get(i).getFieldSpecUniqueId(), customerTypeId);
                            if (order != 0) {
                                matched = true;
                                break;
                            } else {
                                matched = false;
                            }
                        } else {
                            matched = true;
                        }
                    }

                    if (matched) {

                        if (!editMode) {

                            if (!hiddenSections) {
                                renderSection(field, null, evaluateCriteria, fillPlaceholders, reason, false, true);
                            } else {
                                createSectionHeader(context, field, layout, false, editMode);
                            }
                        } else {
                            createSectionHeader(context, field, layout, false, editMode);
                        }

                        // firstSectionField is assigned here but never used.
                        FormField2 firstSectionField = sectionFieldList.get(0);

                        renderSection(field, null, evaluateCriteria, fillPlaceholders, reason, false, false);
                    }
                        continue;
                }
                MediaValue max;
                // Media, image, video, signature and file types are shown only when a stored file
                // exists, with a local path or a media id other than -1. Other types are shown
                // only when they have a value, except title type 29.
                if (field.getType().intValue() == 12 || field.getType().intValue() == 22 || field.getType().intValue() == 27
                        || field.getType().intValue() == 13 || field.getType().intValue() == 33) {
                    max = formFileRepository.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());

                    if (max == null || (TextUtils.isEmpty(max.getLocalPath()) && (max.getMediaId() == null || max.getMediaId().longValue() == -1L))) {
                        continue;
                    }
                } else {

                    if (TextUtils.isEmpty(value) && field.getType().intValue() != 29) {
                        continue;
                    }

                    max = null;
                }

                // With employee configs, fields are gathered into sortedItems and drawn after the
                // loop in the order those configs give. Otherwise each field is drawn right away.
                if (customerTypeId != 0 && customerTypeConfigsDao.hasVisibleConfigs(customerTypeId)) {
                    addSorted(field);
                } else {

                    renderField(field, layout, max, value);
                }
            }
        }

        // This second pass draws the config-ordered fields. It repeats the media-existence check
        // because the loop above only queued them.
        if (customerTypeId != 0) {
            loadFieldValues();
            for (FormField2 field : sortedItems) {
                MediaValue mediaValue;

                String value = field instanceof SectionViewField ? null : getDisplayValue(field);

                if (field.getType().intValue() == 12 || field.getType().intValue() == 22 || field.getType().intValue() == 27
                        || field.getType().intValue() == 13 || field.getType().intValue() == 33) {
                    mediaValue = formFileRepository.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());

                    if (mediaValue == null || (TextUtils.isEmpty(mediaValue.getLocalPath()) && (mediaValue.getMediaId() == null || mediaValue.getMediaId().longValue() == -1L))) {
                        continue;
                    }
                } else {
                    mediaValue = null;
                }
                renderField(field, layout, mediaValue, value);
            }
        }

        // capturePending stays true for the whole rebuild and is cleared only after all views are
        // bound. Listeners can read it to ignore value changes caused by the rebuild itself.
        capturePending = false;

        if (editMode) {
            // Calculated values are computed again after the views exist. Focus goes back to the
            // last item only when that item is not editable.
            recalculateValues();
            if (focusedView != null && lastItem != null && lastItem.getInputView() != null) {
                if (!isEditableField(lastItem)) {
                    focusField(focusedView, lastItem);
                }
            }
        }

        pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
        pendingWorkSync = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

        if (pendingWorkSync != null) {
            // In view mode, when the form has unsaved changes and no purpose-4 location record has
            // been captured yet, the sync indicator is replaced by a waiting message.
            if (pendingWorkSync.getVisibility() == View.VISIBLE && !editMode && formRepo.isDirty(currentFormId)) {
                LocationRecord record = locationStore.getLatestByPurposeAndForId(4, currentFormId);
                if (record == null || (record != null && record.isLocationCaptured() != null
                        && !record.isLocationCaptured())) {
                    if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                        pendingWorkSync.setVisibility(View.GONE);
                        pendingWorkField.setVisibility(View.VISIBLE);
                        pendingWorkField.setText("");
                        pendingWorkField.setText(".Waiting for the location to be captured");
                    }
                }
            }
        }

        if (!editMode) {
            copyFieldBackgrounds(false);
        }

        // Backgrounds are copied with true on every pass. In view mode they are also copied with
        // false first.
        copyFieldBackgrounds(true);
    }

    @Override
    public boolean hasUnsavedChanges() {
        boolean changed = false;
        int size = fieldList.size();

        for (int i = 0; i < size; ++i) {
            // Fields are compared by index with the snapshot taken in originalFields, so both
            // lists must have the same length and order. The first difference returns true, and
            // empty lists return false.
            if ((changed = isFieldChanged(originalFields.get(i), fieldList.get(i)))) {
                break;
            }
        }
        return changed;
    }

    void addExpandAllSection(final FormField2 field, LinearLayout layout) {

        LinearLayout sectionLinearLayout = new LinearLayout(context);
        sectionLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout whole = new LinearLayout(context);
        whole.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left) * 2;
        titleLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        titleLayoutParams.topMargin = 0;
        titleLayoutParams.bottomMargin = 0;

        titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        String heading = fieldGroupStore.getSectionName(field.getFormFieldGroupSpecId());

        TextView sectionTitle = new TextView(context);
        sectionTitle.setText(heading);
        sectionTitle.setTextSize(20);
        sectionTitle.setTextColor(context.getResources().getColor(R.color.black_text));

        final ImageButton image = new ImageButton(context);
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setPadding(0, 0, 0, 0);
        // A tap expands every field in this section and then rebuilds with criteria evaluation.
        // The 250 ms delay lets the loading dialog appear before the work starts. The Thread is
        // only used as a Runnable on the handler's thread and is never started.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getString(R.string.loading));
                handler.postDelayed(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<FormField2> sectionFieldList = field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
                        for (FormField2 sectionField : sectionFieldList) {
                            sectionField.setCollapsed(false);
                        }


                        rebuildForm(true, false, RefreshReason.FromExpandCollapseAll);
                        dismissDialog();
                    }
                }), 250);

            }
        });
        image.setId(R.id.expand_all_button);

        createSectionHeader(context, field, title, true, editMode);

        title.addView(sectionTitle, titleLayoutParams);
        whole.addView(title);

        LinearLayout layoutSections = new LinearLayout(context);
        layoutSections.setOrientation(LinearLayout.VERTICAL);
        layoutSections.setId(R.id.sections_embedded_layout);
        whole.addView(layoutSections);

        whole.setBackgroundResource(R.color.whole_section_background);

        AppUtils.addSectionBackground(context, field, sectionLinearLayout);
        sectionLinearLayout.addView(whole);
        layout.addView(sectionLinearLayout, createViewLayoutParamsBottomTop());
        // The section's outer container replaces the field's layout view, so later refreshes find
        // the section here.
        field.setGroupLayout(sectionLinearLayout);
    }

    /**
     * Builds a FormField2 for every spec in the group of the given field and stores the list in
     * that field's group map under its group spec id. A null spec list returns early and leaves
     * the map as it was.
     */
    public void loadSectionFields(FormField2 field) {
        List<FieldSpec> specs = fieldSpecStore.getFieldSpecsByGroup(formSpecId, field.getFormFieldGroupSpecId());
        if (specs == null)
            return;
        field.getGroupFieldsMap().put(field.getFormFieldGroupSpecId(), buildItems(specs, false));
    }
}
