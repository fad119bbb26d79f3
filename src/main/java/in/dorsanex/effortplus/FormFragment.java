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
import in.dorsanex.common.CommonSettings;
import in.dorsanex.common.CommonUtils;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.data.DatesDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.data.EntityTypeFieldValueChoiceDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.data.FormFavoritesDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.data.FormFileDao;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.data.GroupsDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.data.RetailLocationDao;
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
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener,
        TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Download broadcasts only update the form while it is in edit mode. A broadcast
            // without a "localId" extra is ignored.
            if (intent.getAction().equalsIgnoreCase("download") && editMode) {
                if (intent.hasExtra("localId")){
                    Long id = intent.getLongExtra("localId",0L);
                    // Only attachments this fragment is tracking are refreshed. Ids from other
                    // forms give null here and return early.
                    MediaValue link = attachmentsByLocalId.get(id);
                    if (link == null) {
                        return;
                    }
                    // The stored copy has the latest path and download state. Copying them onto
                    // the tracked value and rebuilding the form shows the new state of the
                    // attachment.
                    MediaValue i = attachmentStore4.getFormFileById(id);
                    link.setFilePath(i.getFilePath());
                    link.setDownloadState(i.getDownloadState());
                    rebuildForm(true,false,RefreshReason.FromNormal);
                }
            }
        }
    }

    Context context;
    private SettingsStore settings;
    AlertDialog activeDialog;
    private ListFilteringCriteriaDao listFilteringCriteriaDao;
    LinearLayout.LayoutParams fieldLayoutParams;
    CustomerRepository customerStore;
    LinearLayout.LayoutParams childLayoutParams;
    EmployeeDao employeeStore;
    boolean customerSummaryActive;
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
    private EntityTypeFieldValueChoiceDao entityChoiceDao;
    View focusedView;
    private CustomEntityDao customEntityDao;
    private DatesDao datesDao;
    private boolean refreshPending;
    private ActivitySpecDao activitySpecDao;
    private TextView pendingWorkSync;
    private ColorDependencyDao colorDependencyDao;
    private boolean canEdit;
    CustomEntitySpecStore entityTypeStore;
    private String contactPhone;
    private FieldValidationCriteriaDao fieldValidationCriteriaDao;
    private FieldSpecDao fieldSpecDao;
    private ArrayList<String> choiceList;
    private CommonUtils commonUtils;
    private FormFieldGroupStore formFieldGroupStore;
    private CommonSettings commonSettings;
    boolean hasFlag;
    private SimpleDateFormat dateFormat;
    private boolean filterEnabled;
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
    private GroupsDao groupsDao;
    private View contentView;
    private String formName;
    private boolean fromCustomer;
    private boolean contactPickerEnabled;
    private FormFileDao attachmentStore4;
    private boolean autoFillToday;
    private SectionFileStore sectionFileStore;
    private UniqueConfigurationDao uniqueConfigurationDao;
    private NoteStore exportManager;
    private RefreshThread downloadThread;
    private List<FieldSpec> entries;
    private long formSpecId;
    private String capturedFilePath;
    private long formInstanceId;
    private TextView headerText;
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private long formId2;
    EmployeeTerritoryMappingDao employeeTerritoryMappingDao;
    private long formSpecId2;
    private VisibilityCriteriaStore visibilityCriteriaStore;
    private FormFavoritesDao formFavoritesDao;
    private boolean editMode;
    private FormSubmissionStatusDao formSubmissionStatusDao;
    private FormSpecDao formSpecDao;
    private boolean captureLocation;
    boolean hasFocusRule;
    private RetailLocationDao retailLocationDao;
    private boolean enabled;
    boolean hasChildren;
    private boolean pendingWorkExists;
    private boolean formReady;
    private long parentRowId;
    Handler handler;
    private long lastUpdateTime;
    private LocationsDao locationsDao;
    private WorksDao choiceStore3;
    private WorkSubTaskAutoFillStore workStore;
    private UserDefinedCustomerFieldsDao filterStore;
    ArrayList<WorkToSubTaskAutoFillConfiguration> jobRecords;
    private WorkSharingMappingDao colorStore;
    private FieldValueSpecDao fieldValueSpecDao;
    private String lastQuery;
    ArrayList<FieldSpec2> fieldValues;
    HashMap<String, StringListHolder> cachedFilteringResults;
    private SectionFieldValueStore choiceStore4;
    private ArrayList<FormField2> originalFields;
    private FieldsDao fieldsDao;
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
     * Index 0 is the prompt and index 1 is "Yes". noSelectionIndex is 2, which is the "No" entry
     * in this array.
     */
    private String[] radioOptions = new String[] { "Pick Yes or No", "Yes", "No" };
    private HashMap<String, Object> formValues = new HashMap<>();
    int dropdownCount = 0;
    int spinnerCount = 0;
    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
    private int noSelectionIndex = 2;
    private String placeholderText = "";
    private Long currentWorkId = 0L;
    private Long localCustomerId = 0L;
    private HashMap<String, FormField2> fieldsByKey = new HashMap<>();
    private ArrayList<FormField2> upperItems = new ArrayList<>();
    private ArrayList<FormField2> lowerItems = new ArrayList<>();
    private ArrayList<FormField2> hiddenItems = new ArrayList<>();
    private Long employeeFilterId = 0L;
    private Long pendingWorkId = 0L;
    boolean validationTriggered = false;
    private boolean validationEnabled = true;

    /**
     * Returns true when no work or only this one uses the unique key, and shows a toast whenever
     * it returns false. selectedId selects the configuration that is searched.
     */
    private boolean isUniqueKeyAvailable(String uniqueKey) {
        ArrayList<Long> workIds = choiceStore3.getWorkIdsByConfiguration(selectedId, uniqueKey);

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
                                intent = AdvancedFormActivity.createIntent(context, formId, ActionModes.FormMode.VIEW);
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
                    // The id of the custom entity's spec is read from getFormSpecId(), which must
                    // hold a numeric string here or parsing throws.
                    final long customEntitySpecId = Long.parseLong(query.getFormSpecId());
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
        if (this.exportManager.hasUnuploadedMedia(filePath) || this.attachmentStore4.isMediaPathPending(filePath)) {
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

}
