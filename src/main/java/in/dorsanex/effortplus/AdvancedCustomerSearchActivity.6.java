/*
 * Drives the advanced customer search screen: onCreate picks the form record and spec to work from
 * (from intent extras on a fresh start, or from the saved Bundle after recreation), checks that
 * the customer still exists, styles the field rows and fills the type and country spinners, then
 * starts LoadRecordTask. onActivityResult receives picker results by request code. It writes the
 * chosen id or value into the shared activeField, updates that field's view and revalidates it.
 * Depending on the autoRefresh flags and the field's dependencies, it may also ask showDataAsync
 * to rebuild the form. FieldTextWatcher calls recalculateFormValues on every keystroke unless the
 * outer ignoreFocusChanges flag is set.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.StringListHolder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity registers itself as the listener for focus, click, date and time callbacks, so all
 * of those events land on this one instance and share its fields, especially activeField.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity implements b.o.a.a_2.a_3<Cursor>, View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2 {

    /**
     * Each input is bound in onCreate to a layout id whose name often differs from the field name,
     * so go by the id it is bound to: addressEdit holds phoneEditText, ageInput holds
     * cityEditText, emailEdit2 holds stateEditText and countryEdit holds landmarkEditText.
     */
    private EditText ownerEdit, addressEdit, faxEdit, emailEdit, customerNameEdit, emailInput, cityEdit, creditEdit;
    private EditText limitEdit, cityInput, ageInput, emailEdit2, districtField, addressInput, areaField, countryEdit;
    private EditText nameInput, firstNameInput, balanceEdit;
    private Spinner typeSpinner, countrySpinner;
    private View contentView;
    /**
     * Row containers that wrap each input; every container is passed to AppUtils.styleFieldRow
     * together with its input in onCreate.
     */
    private View sectionSixRow, cityLayout, pinCodeLayout, countryLayout, sectionSevenView, areaLayout, landmarkLayout, sectionNineRow, buttonView;
    private View nameLayout, gridSectionOne, scLastNameLayout, headerView, footerView;
    private View scFirstNameLayout, scPhoneLayout, scEmailLayout, scTitleLayout;
    private View pcEditLayout, scEditLayout, dividerView, gridSectionTwo, anchorView;

    /**
     * Customer types from getMappedCustomerTypes; null means there are none, and the type spinner
     * only gets an adapter when this list is non-empty.
     */
    private List<CustomerType> categories;
    /**
     * dateFormat and dateTimeFormat come from AppUtils for the app context, while dateOnlyFormat
     * is built with the time pattern HH:mm in Locale.US.
     */
    private SimpleDateFormat dateFormat, dateTimeFormat, dateOnlyFormat;
    /**
     * Size of categories, or 0 when the repository returned null, so it is never read from a null
     * list.
     */
    private int filterMenuCount;
    /**
     * Country names with the countrySpinnerHint string inserted at index 0, so spinner position 0
     * is the hint and real countries start at position 1.
     */
    private List<String> choiceLabels;
    /**
     * Request codes passed when a picker screen is started; onActivityResult switches on them, so
     * each value must stay distinct.
     */
    private static final int GET_CUSTOMER_FOR_FIELD = 1;
    private static final int GET_CUSTOMER_LOCATION_FOR_FIELD = 5;
    private static final int GET_FORM_FOR_FIELD = 31;
    private static final int GET_EMPLOYEE_FOR_FIELD = 11;
    private static final int GET_CUSTOMER_LOCATION_LATLON_FOR_FIELD = 7;
    private static final int GET_MULTIPLE_CUSTOMER_LOCATION_FOR_FIELD = 9;
    /**
     * Both contexts are set at the top of onCreate: the application context for DAO singletons and
     * styling, the activity itself for UI work.
     */
    Context appContext;
    Context activityContext;
    AlertDialog dialog;
    private Toolbar toolbar;

    /**
     * DAO and store handles, each a singleton fetched through getInstance with the application
     * context in onCreate and kept for the life of the activity.
     */
    private CustomerTypeDao customerTypeRepository;

    private CustomerRepository customerStore;

    private CountryDao countryStore;
    private SettingsStore labelStore;

    private CustomerFieldStore configStore;

    private VisibilityCriteriaStore visibilityCriteriaStore;

    private ListFilteringCriteriaDao addressStore;

    private FormRepository customerFormStore;
    private FieldsDao entityRepository;

    private NoteStore photoStore;

    private FormSpecDao contactRecord;

    private FieldSpecDao customerQuery;

    private FieldValueSpecDao contactLookup;

    private FormFileRepository attachmentStore;

    SectionFieldDao choiceSource;

    private SectionFileStore fieldRenderer;

    private PageSpecStore entityStore;

    private EntityDao countryLookup;

    private EntityFieldSpecDao accessRuleStore;

    private EmployeeDao employeeLookup;

    private DataSourceFormSpecDao cityLookup;
    private DataSourceRequestHeaderDao areaLookup;
    private DataSourceRequestParamDao fieldOptionStore;
    private DataSourceResponseMappingDao categoryLookup;
    private SectionFieldValueStore customerHelper;

    /**
     * Singular customer label read from settings under label_customer_singular with Customer as
     * fallback; it is lowercased for the title and the missing-customer toast.
     */
    private String customerLabel;
    private ProgressBar progressBar;

    private TabLayout tabLayout;
    /**
     * Read from the intent extra fields only on a fresh start; the restore branch does not read it
     * back from the Bundle.
     */
    private ArrayList<FormField> formFields;
    LinearLayout.LayoutParams rowLayoutParams, fieldLayoutParams;
    /**
     * Both customer snapshots come back from the Bundle on recreation under originalCustomer and
     * currentCustomer; a fresh start leaves them null here.
     */
    private Customer originalCustomer, currentCustomer;

    /**
     * Cache keyed by string, created empty on a fresh start and restored from the Bundle under
     * cachedFilteringResults, so cached results survive rotation.
     */
    HashMap<String, StringListHolder> entityCache;

    /**
     * Field whose picker screen was opened; onActivityResult dereferences it without a null check,
     * so it must be set before any picker is launched.
     */
    FormField2 activeField;

    /**
     * autoRefreshEnabled lets a pick trigger showDataAsync when other fields' visibility depends
     * on the picked field; autoRefreshOnEdit does the same when other fields' filtering depends on
     * it.
     */
    boolean autoRefreshEnabled;
    boolean autoRefreshOnEdit;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean hasFieldMappings;
    private boolean isBusy;

    /**
     * Spec id of the form being shown, resolved in onCreate from the form record, the intent or
     * the latest spec version.
     */
    private long formSpecId;
    /**
     * Starts as BeforeSaveButtonClick on a fresh start and is saved and restored under the key
     * validationMode.
     */
    public enum SaveTiming {AfterSaveButtonClick, BeforeSaveButtonClick}
    private boolean editable;
    /**
     * customerId and customerId2 both start from the intent extra _id, and lastRefreshTime from
     * remote_id; after recreation only customerId2 is read back, so the other two stay 0.
     */
    private long customerId, customerId2, lastRefreshTime;

    private AdvancedCustomerSearchFragment searchFragment;
    SaveTiming saveTiming;

    /**
     * Only hands off to the default back navigation; no state is saved or cleared here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed(); //does the navigation
    }

    /**
     * Tags the cause of a showDataAsync call; every call in this file passes FromOnActivityResult.
     */
    enum RefreshSource { FromOnActivityResult, FromSectionAdd, FromSectionDelete,
        FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

    // Recalculates the form whenever a watched field's text changes, unless changes are being ignored
    class FieldTextWatcher implements TextWatcher {
        /**
         * Runs on every keystroke; the flag is read from the outer activity so one switch silences
         * every watcher at once, for example while fields are filled in code.
         */
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (!AdvancedCustomerSearchActivity.this.ignoreFocusChanges) {
                AdvancedCustomerSearchActivity.this.recalculateFormValues(false);
            }
        }

        /**
         * Required by TextWatcher but unused; all work happens in onTextChanged.
         */
        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
    }


    /**
     * Setup order matters: the layout must be inflated before any findViewById, the stores must
     * exist before ids are resolved, and categories and choiceLabels must be loaded before the
     * spinner adapters are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(in.dorsanex.siemens.R.layout.activity_customer_search);

        appContext = getApplicationContext();
        activityContext = this;

        // Clears the application-wide pending item on entry; onActivityResult clears it again when
        // a picker returns.
        EffortApplication.setPendingItem(null);
        toolbar = findViewById(in.dorsanex.siemens.R.id.toolbar);

        // The progress spinner starts hidden.
        progressBar = findViewById(in.dorsanex.siemens.R.id.progress_spinner);
        progressBar.setVisibility(View.GONE);

        if (toolbar != null) {
            x1(toolbar);
        }

        getIntent().getAction();

        // The first store uses getApplicationContext directly, the rest use appContext, which
        // holds the same application context.
        customerTypeRepository = CustomerTypeDao.getInstance(getApplicationContext());
        customerStore = CustomerRepository.getInstance(appContext);

        labelStore = SettingsStore.getInstance(appContext);
        countryStore = CountryDao.getInstance(appContext);
        configStore = CustomerFieldStore.getInstance(appContext);



        // Layout params are built once here and kept in fields so every row created later can
        // share them.
        customerLabel = labelStore.getHtmlString("label_customer_singular", "Customer");
        fieldLayoutParams = createFieldLayoutParams2();
        rowLayoutParams = createFieldLayoutParams();

        visibilityCriteriaStore = VisibilityCriteriaStore.getInstance(appContext);
        addressStore = ListFilteringCriteriaDao.getInstance(appContext);
        customerFormStore = FormRepository.getInstance(appContext);
        entityRepository = FieldsDao.getInstance(appContext);
        photoStore = NoteStore.getInstance(appContext);
        contactRecord = FormSpecDao.getInstance(appContext);
        WorkSpecRepository.getInstance(appContext);
        customerQuery = FieldSpecDao.getInstance(appContext);
        contactLookup = FieldValueSpecDao.getInstance(appContext);
        attachmentStore = FormFileRepository.getInstance(appContext);
        SectionFieldStore.getInstance(appContext);
        SectionSpecDao.getInstance(appContext);
        choiceSource = SectionFieldDao.getInstance(appContext);
        customerHelper = SectionFieldValueStore.getInstance(appContext);
        fieldRenderer = SectionFileStore.getInstance(appContext);
        entityStore = PageSpecStore.getInstance(appContext);
        countryLookup = EntityDao.getInstance(appContext);
        accessRuleStore = EntityFieldSpecDao.getInstance(appContext);
        employeeLookup = EmployeeDao.getInstance(appContext);
        cityLookup = DataSourceFormSpecDao.getInstance(appContext);
        areaLookup = DataSourceRequestHeaderDao.getInstance(appContext);
        fieldOptionStore = DataSourceRequestParamDao.getInstance(appContext);
        categoryLookup = DataSourceResponseMappingDao.getInstance(appContext);
        // Both formats depend on the app context and are created once for the whole screen.
        dateFormat = AppUtils.getDateFormat(appContext);
        dateTimeFormat = AppUtils.getDateTimeFormat(appContext);
        dateOnlyFormat = new SimpleDateFormat("HH:mm", Locale.US);

        tabLayout = findViewById(in.dorsanex.siemens.R.id.tabs);

        // A null Bundle means a fresh start, so ids come from the intent; otherwise state is
        // rebuilt from what was saved.
        if (savedInstanceState == null) {
            saveTiming = SaveTiming.BeforeSaveButtonClick;

            // An _id of 0 is the "no local record" value for both ids.
            customerId2 = getIntent().getLongExtra("_id", 0);
            editable = getIntent().getBooleanExtra("editMode", false);

            customerId = getIntent().getLongExtra("_id", 0);
            lastRefreshTime = getIntent().getLongExtra("remote_id", 0);

            entityCache = new HashMap<String, StringListHolder>();

            Form customerForm;
            // Lookup order is local id, then remote id, then a blank Form; for example _id 0 with
            // remote_id 42 loads getFormByRemoteId(42).
            if (customerId != 0) {
                customerForm = customerFormStore.getForm(customerId);
            } else if (lastRefreshTime != 0) {
                customerForm = customerFormStore.getFormByRemoteId(lastRefreshTime);
            } else {
                customerForm = new Form();
            }
            // getDraft returns a Boolean, so the null check avoids an unboxing exception; a draft
            // form always opens editable.
            if(customerForm!=null && customerForm.getDraft()!=null && customerForm.getDraft()){
                editable = true;
            }

            // A read-only view takes the spec recorded on the existing form, by local id first and
            // remote id second; an editable one takes form_spec_id from the intent, defaulting to
            // 0.
            if (customerId != 0 && !editable) {
                formSpecId = customerFormStore.getFormSpecIdByFormId(customerId);
            } else if (lastRefreshTime != 0 && !editable) {
                formSpecId = customerFormStore.getFormSpecIdByRemoteId(lastRefreshTime);
            } else {
                formSpecId = getIntent().getLongExtra("form_spec_id", 0);
            }

            // When editing, the spec is moved to its latest version when one exists; for example
            // spec 10 whose latest version is 14 becomes 14, while a null result keeps 10.
            if(editable && formSpecId != 0) {
                Long id = contactRecord.getLatestVersionId(formSpecId);
                if (id != null) {
                    formSpecId = id;
                }
            }

            // Unchecked cast of a serializable extra; a missing extra leaves formFields null.
            formFields = (ArrayList<FormField>) getIntent().getSerializableExtra("fields");

        } else {
            // The default passed is the field's current value, which is false at this point in a
            // fresh instance.
            hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
            hasFieldMappings = savedInstanceState.getBoolean("hasFieldMappings", hasFieldMappings);
            saveTiming = (SaveTiming) savedInstanceState.getSerializable("validationMode");
            entityCache = (HashMap<String, StringListHolder>) savedInstanceState.getSerializable("cachedFilteringResults");
            customerId2 = savedInstanceState.getLong("localCustomerId");
            editable = savedInstanceState.getBoolean("editMode");
            originalCustomer = (Customer) savedInstanceState.getSerializable("originalCustomer");
            currentCustomer = (Customer) savedInstanceState.getSerializable("currentCustomer");
        }

        // Loaded on both paths because it is not kept in the Bundle.
        categories = customerTypeRepository.getMappedCustomerTypes();
        if (categories == null)
            filterMenuCount = 0;
        else
            filterMenuCount = categories.size();

        // customerId2 of 0 means no existing customer, which forces edit mode; a non-zero id that
        // is gone from the device shows a toast and calls finish, which only schedules the close,
        // so the rest of onCreate still runs.
        if (customerId2 == 0) {
            editable = true;
        } else {
            if (!customerStore.existsCustomerId(customerId2)) {
                Toast.makeText(this, "The selected " + customerLabel.toLowerCase() + " no " + "longer exists on the device.", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        // The title is built from the customer label, for example "Advanced customer search" with
        // the default label.
        androidx.appcompat.app.a_2 actionBar = q1();
        actionBar.J("Advanced " + customerLabel.toLowerCase() + " search");
        AppUtils.styleActionBar(actionBar);
        actionBar.y(true);

        categories = customerTypeRepository.getMappedCustomerTypes();

        // add(0, ...) needs getCountryNames to return a mutable list; the hint becomes entry 0.
        choiceLabels = countryStore.getCountryNames();
        choiceLabels.add(0, getString(in.dorsanex.siemens.R.string.countrySpinnerHint));

        // setCustomTheme is applied to the address, pc and sc container layouts and to the heading
        // text.
        contentView = findViewById(in.dorsanex.siemens.R.id.addressEditLayout);
        setCustomTheme(contentView);

        pcEditLayout = findViewById(in.dorsanex.siemens.R.id.pcEditLayout);
        setCustomTheme(pcEditLayout);
        scEditLayout = findViewById(in.dorsanex.siemens.R.id.scEditLayout);
        setCustomTheme(scEditLayout);

        // The heading shows the customer label rather than fixed text.
        TextView mCustomerHeadingCaption = findViewById(in.dorsanex.siemens.R.id.editCompanySectionTextView);
        setCustomTheme(mCustomerHeadingCaption);
        mCustomerHeadingCaption.setText(customerLabel);

        Button rbutton = (Button) findViewById(in.dorsanex.siemens.R.id.rejectButton2);

        // Each row is styled by pairing its container and input; text inputs also get
        // styleTextInput, while the phone and pin code inputs and both spinners get only the row
        // styling.
        nameLayout = findViewById(in.dorsanex.siemens.R.id.nameEditLayout);
        firstNameInput = findViewById(in.dorsanex.siemens.R.id.nameEditText);
        AppUtils.styleFieldRow(nameLayout, firstNameInput, appContext);
        AppUtils.styleTextInput(firstNameInput, appContext);
        sectionSevenView = findViewById(in.dorsanex.siemens.R.id.typeEditLayout);
        typeSpinner = findViewById(in.dorsanex.siemens.R.id.typeSpinner);
        AppUtils.styleFieldRow(sectionSevenView, typeSpinner, appContext);
        dividerView = findViewById(in.dorsanex.siemens.R.id.phoneEditLayout);
        addressEdit = findViewById(in.dorsanex.siemens.R.id.phoneEditText);
        AppUtils.styleFieldRow(dividerView, addressEdit, appContext);
        sectionSixRow = findViewById(in.dorsanex.siemens.R.id.streetEditLayout);
        cityEdit = findViewById(in.dorsanex.siemens.R.id.streetEditText);
        AppUtils.styleFieldRow(sectionSixRow, cityEdit, appContext);
        AppUtils.styleTextInput(cityEdit, appContext);
        areaLayout = findViewById(in.dorsanex.siemens.R.id.areaEditLayout);
        areaField = (EditText) findViewById(in.dorsanex.siemens.R.id.areaEditText);
        AppUtils.styleFieldRow(areaLayout, areaField, appContext);
        AppUtils.styleTextInput(areaField, appContext);
        landmarkLayout = findViewById(in.dorsanex.siemens.R.id.landmarkEditLayout);
        countryEdit = (EditText) findViewById(in.dorsanex.siemens.R.id.landmarkEditText);
        AppUtils.styleFieldRow(landmarkLayout, countryEdit, appContext);
        AppUtils.styleTextInput(countryEdit, appContext);
        cityLayout = findViewById(in.dorsanex.siemens.R.id.cityEditLayout);
        ageInput = (EditText) findViewById(in.dorsanex.siemens.R.id.cityEditText);
        AppUtils.styleFieldRow(cityLayout, ageInput, appContext);
        AppUtils.styleTextInput(ageInput, appContext);
        sectionNineRow = findViewById(in.dorsanex.siemens.R.id.stateEditLayout);
        emailEdit2 = findViewById(in.dorsanex.siemens.R.id.stateEditText);
        AppUtils.styleFieldRow(sectionNineRow, emailEdit2, appContext);
        AppUtils.styleTextInput(emailEdit2, appContext);
        buttonView = findViewById(in.dorsanex.siemens.R.id.districtEditLayout);
        districtField = findViewById(in.dorsanex.siemens.R.id.districtEditText);
        AppUtils.styleFieldRow(buttonView, districtField, appContext);
        AppUtils.styleTextInput(districtField, appContext);
        pinCodeLayout = findViewById(in.dorsanex.siemens.R.id.pinCodeEditLayout);
        addressInput = findViewById(in.dorsanex.siemens.R.id.pinCodeEditText);
        AppUtils.styleFieldRow(pinCodeLayout, addressInput, appContext);
        countryLayout = findViewById(in.dorsanex.siemens.R.id.countryEditLayout);
        countrySpinner = (Spinner) findViewById(in.dorsanex.siemens.R.id.countrySpinner);
        AppUtils.styleFieldRow(countryLayout, countrySpinner, appContext);

        // Rows whose ids start with pc, styled with the same pairing as the address rows above.
        gridSectionOne = findViewById(in.dorsanex.siemens.R.id.pcFirstNameEditLayout);
        faxEdit = findViewById(in.dorsanex.siemens.R.id.pcFirstNameEditText);
        AppUtils.styleFieldRow(gridSectionOne, faxEdit, appContext);
        AppUtils.styleTextInput(faxEdit, appContext);
        gridSectionTwo = findViewById(in.dorsanex.siemens.R.id.pcLastNameEditLayout);
        emailInput = findViewById(in.dorsanex.siemens.R.id.pcLastNameEditText);
        AppUtils.styleFieldRow(gridSectionTwo, emailInput, appContext);
        AppUtils.styleTextInput(emailInput, appContext);
        headerView = findViewById(in.dorsanex.siemens.R.id.pcTitleEditLayout);
        nameInput = findViewById(in.dorsanex.siemens.R.id.pcTitleEditText);
        AppUtils.styleFieldRow(headerView, nameInput, appContext);
        AppUtils.styleTextInput(nameInput, appContext);
        anchorView = findViewById(in.dorsanex.siemens.R.id.pcPhoneEditLayout);
        cityInput = findViewById(in.dorsanex.siemens.R.id.pcPhoneEditText);
        AppUtils.styleFieldRow(anchorView, cityInput, appContext);
        footerView = findViewById(in.dorsanex.siemens.R.id.pcEmailEditLayout);
        emailEdit = findViewById(in.dorsanex.siemens.R.id.pcEmailEditText);
        AppUtils.styleFieldRow(footerView, emailEdit, appContext);
        AppUtils.styleTextInput(emailEdit, appContext);


        // Rows whose ids start with sc, following the same pattern; the sc phone input gets only
        // the row styling.
        scFirstNameLayout = findViewById(in.dorsanex.siemens.R.id.scFirstNameEditLayout);
        customerNameEdit = findViewById(in.dorsanex.siemens.R.id.scFirstNameEditText);
        AppUtils.styleFieldRow(scFirstNameLayout, customerNameEdit, appContext);
        AppUtils.styleTextInput(customerNameEdit, appContext);
        scLastNameLayout = findViewById(in.dorsanex.siemens.R.id.scLastNameEditLayout);
        ownerEdit = findViewById(in.dorsanex.siemens.R.id.scLastNameEditText);
        AppUtils.styleFieldRow(scLastNameLayout, ownerEdit, appContext);
        AppUtils.styleTextInput(ownerEdit, appContext);
        scTitleLayout = findViewById(in.dorsanex.siemens.R.id.scTitleEditLayout);
        creditEdit = findViewById(in.dorsanex.siemens.R.id.scTitleEditText);
        AppUtils.styleFieldRow(scTitleLayout, creditEdit, appContext);
        AppUtils.styleTextInput(creditEdit, appContext);
        scPhoneLayout = findViewById(in.dorsanex.siemens.R.id.scPhoneEditLayout);
        balanceEdit = findViewById(in.dorsanex.siemens.R.id.scPhoneEditText);
        AppUtils.styleFieldRow(scPhoneLayout, balanceEdit, appContext);
        scEmailLayout = findViewById(in.dorsanex.siemens.R.id.scEmailEditLayout);
        limitEdit = findViewById(in.dorsanex.siemens.R.id.scEmailEditText);
        AppUtils.styleFieldRow(scEmailLayout, limitEdit, appContext);
        AppUtils.styleTextInput(limitEdit, appContext);

        // The fragment is looked up by id first so removeSearchFragment has the instance to act
        // on.
        searchFragment = (AdvancedCustomerSearchFragment) f1().d(in.dorsanex.siemens.R.id.advancedCustomerFragment);
        removeSearchFragment();

        // getCategoryNames feeds the type spinner only when mapped types exist; the type row ends
        // up hidden either way.
        if (categories != null && categories.size() > 0) {
            List<String> categoryList = getCategoryNames();
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(dataAdapter);
            sectionSevenView.setVisibility(View.GONE);
        }
        else {
            sectionSevenView.setVisibility(View.GONE);
        }


        // The country spinner is fetched again and bound to choiceLabels, so selection index 0
        // maps to the hint.
        countrySpinner = (Spinner) findViewById(in.dorsanex.siemens.R.id.countrySpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choiceLabels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(dataAdapter);

        this.g1().c(0, null, this);


        // LoadRecordTask receives the Bundle, so it can tell a fresh start from a restore; any
        // exception thrown while creating or starting it is swallowed.
        try {
            new LoadRecordTask(savedInstanceState).execute();
        } catch (Exception e) {
        }
    }

    /**
     * Routes picker results to the matching case; every case writes into activeField, so the field
     * selected before launch receives the value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EffortApplication.setPendingItem(null);

        // Cancelled pickers and results without data leave activeField and its view untouched.
        if (resultCode == RESULT_OK && data != null) {

            switch (requestCode) {

                // Stores the coordinates as one remote value "lat,lon", for example "12.97,77.59";
                // the text and revalidation only follow when the view is a LinearLayout whose
                // first child is an EditText.
                case GET_CUSTOMER_LOCATION_LATLON_FOR_FIELD:

                    String latitude = data.getStringExtra("latitude");
                    String longitude = data.getStringExtra("longitude");
                    activeField.setRemoteValue(latitude + "," + longitude);
                    if (activeField.getView() instanceof LinearLayout && ((LinearLayout) activeField.getView()).getChildAt(0) instanceof EditText) {

                        ((EditText) ((LinearLayout) activeField.getView()).getChildAt(0)).setText(latitude + "," + longitude);

                        this.refreshValidation(activeField);
                        // A refresh runs only if a flag is on and the matching dependency holds; a
                        // field that drives neither filtering nor visibility never triggers one.
                        if ((this.autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis())
                                || (this.autoRefreshEnabled && (activeField.isVisibilityOfOtherFieldsDependsOnThis()))) {

                            this.showDataAsync(RefreshSource.FromOnActivityResult);
                        }
                    }

                    break;

                case GET_CUSTOMER_FOR_FIELD:

                    // A local id of 0 means the user cleared the choice; otherwise the id is
                    // stored as its decimal string and the button shows the customer's name.
                    long customerId = data.getLongExtra("localCustomerId", 0);
                    if (customerId != 0) {
                        activeField.setLocalValue("" + customerId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(customerStore.getCustomerName(customerId));
                            this.refreshValidation(activeField);
                            if ((this.autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis())
                                    || (this.autoRefreshEnabled && (activeField.isVisibilityOfOtherFieldsDependsOnThis()))) {

                                this.showDataAsync(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        // Clearing resets both local and remote values and restores the
                        // placeholder text, and revalidates regardless of the view type.
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + labelStore.getHtmlString("label_customer_singular", "Customer").toLowerCase());
                        }
                        this.refreshValidation(activeField);
                    }

                    break;

                case GET_MULTIPLE_CUSTOMER_LOCATION_FOR_FIELD:

                    // The ids are copied into names and joined with ", ", so ["3","8"] becomes "3,
                    // 8" as the local value.
                    ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> names = new ArrayList<String>();

                    if (stringArrayListExtra != null && stringArrayListExtra.size() > 0) {
                        for (int count = 0; count < stringArrayListExtra.size(); ++count) {
                            names.add(stringArrayListExtra.get(count));
                        }

                        String result = TextUtils.join(", ", names);
                        activeField.setLocalValue(result);
                        // Unlike the single pickers, the refresh here does not check the
                        // autoRefresh flags; it runs whenever the view is a LinearLayout.
                        if (activeField.getView() instanceof LinearLayout) {
                            this.refreshValidation(activeField);

                            this.showDataAsync(RefreshSource.FromOnActivityResult);
                        }

                        // Attachments are reloaded after every non-empty selection, whatever the
                        // view type.
                        this.loadAttachments(activeField);

                    } else {
                        // A null or empty list clears both values and still revalidates and
                        // refreshes.
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        this.refreshValidation(activeField);

                        this.showDataAsync(RefreshSource.FromOnActivityResult);
                    }
                    break;

                case GET_EMPLOYEE_FOR_FIELD:
                    // Same pattern as the customer picker, keyed on localEmployeeId, with the
                    // employee's full name shown on the button.
                    long employeeId = data.getLongExtra("localEmployeeId", 0);
                    if (employeeId != 0) {
                        activeField.setLocalValue("" + employeeId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(employeeLookup.getEmployeeFullName(employeeId));
                            this.refreshValidation(activeField);

                            if ((this.autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis())
                                    || (this.autoRefreshEnabled && (activeField.isVisibilityOfOtherFieldsDependsOnThis()))) {

                                this.showDataAsync(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        // On clear, revalidation happens only when the view is a Button.
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a Employee");
                            this.refreshValidation(activeField);
                        }
                    }

                    break;

                case GET_FORM_FOR_FIELD:
                    // A picked form shows its description and always triggers a refresh when the
                    // view is a Button; clearing resets only the local value.
                    long formId = data.getLongExtra("localFormId", 0);
                    if (formId != 0) {
                        activeField.setLocalValue("" + formId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(customerFormStore.getFormDescription(formId));
                            this.refreshValidation(activeField);
                            this.showDataAsync(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setLocalValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + labelStore.getHtmlString("label_form_singular", "Form"));
                        }
                        this.refreshValidation(activeField);
                    }

                    break;

                case GET_CUSTOMER_LOCATION_FOR_FIELD:
                    // The button shows the entity name. A refresh also runs when the picked
                    // entity's spec has fields in accessRuleStore, even with both flags off.
                    long entityId = data.getLongExtra("localEntityId", 0);
                    if (entityId != 0) {
                        activeField.setLocalValue("" + entityId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(countryLookup.getEntityName(entityId));
                            this.refreshValidation(activeField);

                            // getEntity's result is used directly, so the id returned by the
                            // picker must exist in EntityDao.
                            EntityRecord entity = countryLookup.getEntity(entityId);
                            boolean fieldsExistForThisCategory = accessRuleStore.hasFields(entity.getEntitySpecId());

                            if ((this.autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis())
                                    || (this.autoRefreshEnabled && (activeField.isVisibilityOfOtherFieldsDependsOnThis()))
                                    || fieldsExistForThisCategory) {

                                this.showDataAsync(RefreshSource.FromOnActivityResult);
                            }
                        }

                        // Attachments are reloaded for any non-zero entity id.
                        this.loadAttachments(activeField);
                    } else {
                        // Clearing resets both values and sets the button text to "Pick " plus the
                        // field's label.
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick " + activeField.getLabel());
                        }
                        this.refreshValidation(activeField);
                    }

                    break;

            }
        }
    }
}
