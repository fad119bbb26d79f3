/*
 * Shows one customer record and lets the user edit it, switching between a read-only view and an
 * edit form on the same screen. A cursor loader reads the customer row by local id, and
 * onLoadFinished copies it into two Customer objects: an untouched snapshot and a working copy. It
 * then binds either the view texts or the edit widgets, depending on editMode. Saving runs
 * copyFormToCustomer, then validation, required-field and duplicate checks driven by the
 * configured customer fields, and then writes through the customer repository. A background fetch
 * service refreshes stale records and reports back through a local broadcast that restarts the
 * loader. When opened from a contacts list, the screen walks through the selected contacts, one
 * activity instance per contact.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.KeyValueHolder;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen itself, the class plays four other roles. It is the cursor loader
 * callback for the customer row. It is the click listener for the address and coordinate views
 * bound in view mode. It is a checked-change listener. It is the WorkSyncListener handed to the
 * location callback handling in onActivityResult.
 */
public class CustomerSummaryActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, WorkSyncListener {
    /**
     * Local row id of the customer, taken from the "_id" extra or from saved state. Zero marks a
     * new customer: onCreate then forces edit mode and skips tag loading, and the loader URI ends
     * in 0. The duplicate checks also pass this id along with each value they look up.
     */
    private long customerId;
    /**
     * Singular label for a customer, read from the "label_customer_singular" setting with
     * "Customer" as the default. It is used as the action bar title and inside toast texts,
     * sometimes lower-cased.
     */
    private String customerLabel;

    /**
     * If true, the activity is in edit mode; else, view mode.
     */
    private boolean editMode;

    /**
     * If true, the activity is entered from contacts search result.
     */
    private boolean fromContact;

    /**
     * Address parts from the view-mode binding, joined with commas in this order: street, area,
     * landmark, city, state, district, pin code, country. onClick passes this text and the name to
     * the map screen when the customer has no coordinates.
     */
    private String addressText;

    /**
     * Created with the activity, so onResume and onPause register and unregister the same receiver
     * instance.
     */
    private FetchDoneReceiver fetchDoneReceiver = new FetchDoneReceiver();

    /**
     * Snapshot of the customer as first loaded or as restored from saved state. hasChanges
     * compares it with currentCustomer. A reload replaces it only when it reports needsFetch.
     */
    private Customer originalCustomer;
    /**
     * Working copy that the screen binds and edits. copyFormToCustomer writes the widget values
     * into it and saveCustomer persists it. It is saved and restored across re-creation, so
     * unsaved edits survive.
     */
    private Customer currentCustomer;

    /**
     * Settings store, read here for the customer label, the floating edit text flag and the
     * employee id.
     */
    private SettingsStore prefsHelper;
    private CustomerTypeDao customerTypeRepository;
    /**
     * Customer types offered by the type spinner, shown after a fixed "Uncategorized" row at
     * position 0. A null or empty list hides the type row in both modes and makes
     * copyFormToCustomer clear the type.
     */
    private List<CustomerType> customerTypes;
    private TerritoryDao territoryRepository;
    /**
     * Territories offered by the territory spinner, shown after a fixed "Pick Territory" row at
     * position 0. A null or empty list hides the territory row and clears the territory on save.
     */
    private List<TerritoriesDto> territories;
    /**
     * Used only to look up the system form id by purpose in refreshQuickLinks.
     */
    private FormSpecDao formRepository;

    /**
     * Customer data access: existence check, save, duplicate lookup, and the parent lookups by
     * remote id.
     */
    private CustomerRepository customerRepository;
    private CountryDao countryRepository;
    private TagDao tagRepository;
    /**
     * Customer field configuration. getAll drives view-mode hiding, getRequiredFields drives the
     * asterisks and the required checks, and getUniqueFields drives the duplicate checks.
     */
    private CustomerFieldStore customerFieldStore;
    /**
     * Country names for the country spinner. onCreate inserts the spinner hint at index 0, so
     * position 0 means no country and each name's list index equals its spinner position.
     */
    private List<String> countries;
    /**
     * Tag names of this customer, loaded only for an existing customer (customerId not 0) and
     * joined into the tag text in view mode.
     */
    private List<String> tags;

    /**
     * Action of the launching intent, forwarded by the View all details button when it is one of
     * the two actions it recognises.
     */
    private String intentAction;
    /**
     * Application context, passed to bindEditField and TagDao.
     */
    Context appContext;
    /**
     * Progress indicator in the layout; onCreateOptionsMenu shows it only while fetchInProgress is
     * true.
     */
    private ProgressBar progressSpinner;

    /**
     * Opens the full customer screen; its click listener is set at the end of onCreate.
     */
    Button viewAllDetailsButton;
    /**
     * Passed to setupQuickLinks together with the three quick-link containers.
     */
    private View quickLinksView;

    /**
     * True while the fetch service runs. onCreate sets it from the service state and
     * FetchDoneReceiver clears it. onCreateOptionsMenu reads it for the progress spinner, so each
     * change is followed by supportInvalidateOptionsMenu.
     */
    private boolean fetchInProgress;
    /**
     * Created on the thread that constructs the activity, the main thread. Runnables posted to it
     * run on the UI thread after the current event has returned.
     */
    private Handler handler = new Handler();
    /**
     * Set to this activity in onCreate and used as the Context or caller in helper calls and
     * inside anonymous classes.
     */
    private CustomerSummaryActivity self;
    /**
     * Set to this activity in onCreate and handed to AppUtils.handleLocationCallback, so the
     * check-in flow can call back here.
     */
    private WorkSyncListener actionListener;

    /**
     * Contacts picked in the contacts flow, as key/value pairs; showContact uses the key as the
     * name and the value as the phone. It must be a non-empty list whenever fromContact is true,
     * because showContact indexes into it.
     */
    private ArrayList<KeyValueHolder> selectedContacts;
    /**
     * Position of the current contact in selectedContacts. showContact reads it from the
     * "contactsCount" extra each time it runs, and it is 0 when the extra is missing.
     */
    private int contactIndex = 0;

    private View primaryEditLayout;
    private View secondaryEditLayout;
    private View phoneEditLayout;
    private View nameEditLayout;
    private View phoneLayout;
    private TextView phoneTextView;
    private View customerIdLayout;
    private TextView customerIdTextView;
    private View streetLayout;
    private View streetEditLayout;
    private View locationEditSectionLayout;
    private View areaLayout;
    private TextView landmarkTextView;
    private View landmarkLayout;
    private View cityLayout;
    private TextView cityTextView;
    private View stateLayout;
    private TextView stateTextView;
    private View countryLayout;
    private View contactLayout;
    private View primaryFirstNameLayout;
    private View primaryLastNameLayout;
    private TextView primaryFirstNameTextView;
    private TextView primaryLastNameTextView;
    private View primaryTitleLayout;
    private View primaryPhoneLayout;
    private View primaryEmailLayout;
    private TextView primaryTitleTextView;
    private TextView primaryPhoneTextView;
    private TextView primaryEmailTextView;
    private View secondaryContactLayout;
    private View secondaryFirstNameLayout;
    private View secondaryLastNameLayout;
    private TextView secondaryFirstNameTextView;
    private View secondaryTitleLayout;
    private View secondaryPhoneLayout;
    private View secondaryEmailLayout;
    private TextView secondaryLastNameTextView;
    private TextView secondaryTitleTextView;
    private TextView secondaryPhoneTextView;
    private TextView secondaryEmailTextView;
    private View locationLayout;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private View addressLayout;
    private View viewMapAddressButton;
    private View primaryFirstNameEditLayout;
    private View primaryLastNameEditLayout;
    private View primaryTitleEditLayout;
    private View primaryPhoneEditLayout;
    private View primaryEmailEditLayout;
    private View secondaryFirstNameEditLayout;
    private View secondaryLastNameEditLayout;
    private View secondaryTitleEditLayout;
    private View secondaryPhoneEditLayout;
    private View secondaryEmailEditLayout;
    private View locationEditLayout;
    private View cityEditLayout;
    private View stateEditLayout;
    private View countryEditLayout;
    private View areaEditLayout;
    private View landmarkEditLayout;
    private TextView nameTextView;
    private TextView areaTextView;
    private View nameLayout;
    private TextView streetTextView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText streetEdit;
    private EditText areaEdit;
    private EditText landmarkEdit;
    private EditText cityEdit;
    private EditText stateEditText;
    private EditText districtEdit;
    private EditText pinCodeEdit;
    private EditText primaryFirstNameEdit;
    private EditText primaryLastNameEdit;
    private EditText primaryTitleEdit;
    private EditText primaryPhoneEdit;
    private EditText primaryEmailEdit;
    private EditText secondaryFirstNameEdit;
    private EditText secondaryLastNameEdit;
    private EditText secondaryTitleEdit;
    private EditText secondaryPhoneEdit;
    private EditText secondaryEmailEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private View typeLayout;
    private View typeTerritoryLayout;
    private TextView typeTextView;
    private TextView territoryTextView;
    private Spinner typeSpinner;
    private LinearLayout expandQuickLinks;
    private LinearLayout headerQuickLinks;
    private LinearLayout quickLinksLayout;
    private Spinner typeTerritorySpinner;
    private View addressEditLayout;
    private View typeEditLayout;
    private View typeTerritoryEditLayout;
    private TextView districtTextView;
    private View districtEditLayout;
    private View districtLayout;
    private TextView pinCodeTextView;
    private View pinCodeEditLayout;
    private View pinCodeLayout;
    private TextView countryTextView;
    private Spinner countrySpinner;
    private View tagLayout;
    private TextView tagsTextView;
    private View parentLayout;
    private TextView parentTextView;
    private View isParentLayout;
    private TextView isParentTextView;

    /**
     * Container of the view-mode content; showFragments hides it in edit mode and shows it in view
     * mode.
     */
    private RelativeLayout customerViewLayout;
    /**
     * Both fragments are declared in the layout and looked up by id in onCreate; showFragments
     * shows one and hides the other.
     */
    private ViewCustomerSummaryFragment viewFragment;
    private EditCustomerFragment editFragment;

    /**
     * Show/hide fragments and switch action bar options based on edit mode.
     */
    private void showFragments() {
        // A single transaction per call: it swaps the two fragments, adds or reuses the form
        // fragment for the current mode, and commits once before the toolbar and title are set.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        if (editMode) {
            customerViewLayout.setVisibility(View.GONE);
            transaction.hide(viewFragment);
            transaction.show(editFragment);
            AppUtils.registerFormFragment("formView",
                    getSupportFragmentManager());

            FormFragment formFragment;
            // Reuse the form fragment already registered under "formEdit". The fragment manager
            // restores tagged fragments after re-creation, so adding a fresh one on every call
            // would put a second copy in the same container.
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null
                    && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                formFragment = (FormFragment) getSupportFragmentManager()
                        .findFragmentByTag("formEdit");
            } else {
                formFragment = new FormFragment();
                transaction.add(R.id.formFragmentEditContainer, formFragment,
                        "formEdit");

            }
            transaction.show(formFragment);
            transaction.commit();
            // The edit fragment carries its own toolbar. When the fragment's view exists, that
            // toolbar becomes the action bar, so the back arrow and title set below apply to it.
            // Otherwise the toolbar set in onCreate stays.
            View view = editFragment.getView();
            if (view != null) {
                Toolbar toolbar = view.findViewById(R.id.toolbar);
                if (toolbar != null)
                    setSupportActionBar(toolbar);
            }

            // The home button shows the back arrow; pressing it reaches onBackPressed through
            // onOptionsItemSelected, which asks about unsaved edits in edit mode.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

            getSupportActionBar().setTitle(customerLabel);
            // Rebuild the options menu for the new mode; onCreateOptionsMenu runs again and
            // refreshes the progress spinner.
            supportInvalidateOptionsMenu();
        } else {

            // View mode mirrors the edit branch, using the "formView" tag and the view container
            // for the form fragment.
            customerViewLayout.setVisibility(View.VISIBLE);
            transaction.hide(editFragment);
            transaction.show(viewFragment);
            AppUtils.registerFormFragment("formEdit",
                    getSupportFragmentManager());

            FormFragment formFragment;
            if (getSupportFragmentManager().findFragmentByTag("formView") != null
                    && getSupportFragmentManager().findFragmentByTag("formView") instanceof FormFragment) {
                formFragment = (FormFragment) getSupportFragmentManager()
                        .findFragmentByTag("formView");
            } else {
                formFragment = new FormFragment();
                transaction.add(R.id.formfragmentLayout, formFragment, "formView");
            }
            transaction.show(formFragment);
            transaction.commit();


            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

            getSupportActionBar().setTitle(customerLabel);
            supportInvalidateOptionsMenu();

        }

    }

    /**
     * Mark the labels and hints of required fields with an asterisk.
     */
    private void bindFieldLabels() {
        boolean isOptionalLabelInSmaller = prefsHelper
                .getBoolean("showFloatingEditText", true);

        // These locals shadow the fields of the same names. They are the caption views (ids ending
        // in TV), not the value views bound in onCreate, so only captions and hints get the
        // asterisk and displayed values stay untouched.
        TextView phoneTextView = (TextView) findViewById(
                R.id.phoneTV);
        TextView streetTextView = (TextView) findViewById(
                R.id.streetTV);
        TextView areaTextView = (TextView) findViewById(
                R.id.areaTV);
        TextView landmarkTextView = (TextView) findViewById(
                R.id.landmarkTV);
        TextView cityTextView = (TextView) findViewById(
                R.id.cityTV);
        TextView countryTextView = (TextView) findViewById(
                R.id.countryTV);
        TextView stateTextView = (TextView) findViewById(
                R.id.stateTV);
        TextView districtTextView = (TextView) findViewById(
                R.id.districtTV);
        TextView pinCodeTextView = (TextView) findViewById(
                R.id.pincodeTV);
        TextView primaryFirstNameTextView = (TextView) findViewById(
                R.id.pcFNameTV);
        TextView primaryLastNameTextView = (TextView) findViewById(
                R.id.pcLNameTV);
        TextView primaryTitleTextView = (TextView) findViewById(
                R.id.pcTitleTV);
        TextView primaryPhoneTextView = (TextView) findViewById(
                R.id.pcPhoneTV);
        TextView primaryEmailTextView = (TextView) findViewById(
                R.id.pcEmailTV);
        TextView secondaryFirstNameTextView = (TextView) findViewById(
                R.id.scFNameTV);
        TextView secondaryLastNameTextView = (TextView) findViewById(
                R.id.scLNameTV);
        TextView secondaryTitleTextView = (TextView) findViewById(
                R.id.scTitleTV);
        TextView secondaryPhoneTextView = (TextView) findViewById(
                R.id.scPhoneTV);
        TextView secondaryEmailTextView = (TextView) findViewById(
                R.id.scEmailTV);
        TextView longitudeTextView = (TextView) findViewById(
                R.id.longitudTV);
        TextView latitudeTextView = (TextView) findViewById(
                R.id.latitudeTV);

        // Input layouts wrapping each edit field; their hint is the label the user sees in edit
        // mode.
        TextInputLayout nameEdit = findViewById(R.id.inputnameEdit);
        TextInputLayout phoneEdit = findViewById(R.id.inputPhoneEdit);
        TextInputLayout streetEdit = findViewById(R.id.inputStreetEditText);
        TextInputLayout areaEdit = findViewById(R.id.inputAreaEditText);
        TextInputLayout landmarkEdit = findViewById(R.id.inputLandmarkEditText);
        TextInputLayout cityEdit = findViewById(R.id.inputCityEditText);
        TextInputLayout stateEditText = findViewById(R.id.inputStateEditText);
        TextInputLayout districtEdit = findViewById(R.id.inputDistrictEditText);
        TextInputLayout pinCodeEdit = findViewById(R.id.inputPinCodeEditText);
        TextInputLayout primaryFirstNameEdit = findViewById(R.id.inputPcFirstNameEditText);
        TextInputLayout primaryLastNameEdit = findViewById(R.id.inputPcLastNameEditText);
        TextInputLayout primaryTitleEdit = findViewById(R.id.inputPcTitleEditText);
        TextInputLayout primaryPhoneEdit = findViewById(R.id.inputPcPhoneEditText);
        TextInputLayout primaryEmailEdit = findViewById(R.id.inputPcEmailEditText);
        TextInputLayout secondaryFirstNameEdit = findViewById(R.id.inputScFirstNameEditText);
        TextInputLayout secondaryLastNameEdit = findViewById(R.id.inputScLastNameEditText);
        TextInputLayout secondaryTitleEdit = findViewById(R.id.inputScTitleEditText);
        TextInputLayout secondaryPhoneEdit = findViewById(R.id.inputScPhoneEditText);
        TextInputLayout secondaryEmailEdit = findViewById(R.id.inputScEmailEditText);
        TextInputLayout latitudeEdit = findViewById(R.id.inputLatitudeEditText);
        TextInputLayout longitudeEdit = findViewById(R.id.inputLongitudeEditText);



        // Field ids follow the numbering used throughout this class: 3 phone, 4 location, 5
        // street, 6 area, 7 city, 8 landmark, 9 state, 10 country, 11 pin code, 22 district, 12 to
        // 16 primary contact, 17 to 21 secondary contact.
        List<CustomerFieldConfig2> required = customerFieldStore
                .getRequiredFields();

        // A null or empty configuration leaves every caption and hint unchanged. Example: required
        // ids 3 and 7 set the phone caption and hint to getString(R.string.phone_number) + "*" and
        // the city ones to getString(R.string.city) + "*". Ids without a branch, such as 1, are
        // skipped.
        if (required != null && required.size() > 0) {
            for (CustomerFieldConfig2 config : required) {
                // Phone (3) and longitude (4) mark only their own caption. The location rule in
                // validateRequiredFields checks the latitude under the same id 4.
                if (AppUtils.isEqual(config.getCustomerFieldId(), 3)) {
                    phoneTextView.setText(getString(R.string.phone_number) + "*");
                    phoneEdit.setHint(getString(R.string.phone_number) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 4)) {
                    longitudeTextView.setText(getString(R.string.longitude) + "*");
                    longitudeEdit.setHint(getString(R.string.longitude) + "*");


                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 5)) {

                    streetTextView.setText(getString(R.string.street) + "*");
                    streetEdit.setHint(getString(R.string.street) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 6)) {
                    areaTextView.setText(getString(R.string.area) + "*");
                    areaEdit.setHint(getString(R.string.area) + "*");
                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 7)) {
                    cityTextView.setText(getString(R.string.city) + "*");
                    cityEdit.setHint(getString(R.string.city) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 8)) {
                    landmarkTextView.setText(getString(R.string.landmark) + "*");
                    landmarkEdit.setHint(getString(R.string.landmark) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 9)) {
                    stateTextView.setText(getString(R.string.state) + "*");
                    stateEditText.setHint(getString(R.string.state) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 10)) {
                    // Country is picked from a spinner that has no input layout, so only its
                    // caption is marked.
                    countryTextView.setText(getString(R.string.country) + "*");


                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 11)) {
                    pinCodeTextView.setText(getString(R.string.pin_code) + "*");
                    this.pinCodeEdit.setHint(getString(R.string.pin_code) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 22)) {
                    districtTextView.setText(getString(R.string.district) + "*");
                    districtEdit.setHint(getString(R.string.district) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 12)) {
                    primaryFirstNameTextView.setText(getString(R.string.first_name) + "*");
                    primaryFirstNameEdit.setHint(getString(R.string.first_name) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 13)) {
                    primaryLastNameTextView.setText(getString(R.string.last_name) + "*");
                    primaryLastNameEdit.setHint(getString(R.string.last_name) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 14)) {
                    primaryTitleTextView.setText(getString(R.string.title) + "*");
                    primaryTitleEdit.setHint(getString(R.string.title) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 15)) {
                    primaryEmailTextView.setText(getString(R.string.email) + "*");
                    primaryEmailEdit.setHint(getString(R.string.email) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 16)) {
                    primaryPhoneTextView.setText(getString(R.string.phone_number) + "*");
                    primaryPhoneEdit.setHint(getString(R.string.phone_number) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 17)) {
                    secondaryFirstNameTextView.setText(getString(R.string.first_name) + "*");
                    secondaryFirstNameEdit.setHint(getString(R.string.first_name) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 18)) {
                    secondaryLastNameTextView.setText(getString(R.string.last_name) + "*");
                    secondaryLastNameEdit.setHint(getString(R.string.last_name) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 19)) {
                    secondaryTitleTextView.setText(getString(R.string.title) + "*");
                    secondaryTitleEdit.setHint(getString(R.string.title) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 20)) {
                    secondaryEmailTextView.setText(getString(R.string.email) + "*");
                    secondaryEmailEdit.setHint(getString(R.string.email) + "*");

                } else if (AppUtils.isEqual(config.getCustomerFieldId(), 21)) {
                    secondaryPhoneTextView.setText(getString(R.string.phone_number) + "*");
                    secondaryPhoneEdit.setHint(getString(R.string.phone_number) + "*");

                }

            }
        }
    }

    /**
     * In view mode, hide the fields listed in the field configuration and the
     * sections that are left without visible fields.
     */
    private void updateFieldVisibility() {
        // Each field id present in getAll() hides its matching layout; the loop reads no other
        // property of the config.
        List<CustomerFieldConfig2> allFields = customerFieldStore
                .getAll();

        // Runs only in view mode and only with a non-empty configuration. Otherwise nothing
        // changes, and section visibility keeps whatever the layout or an earlier call set.
        if (!editMode && allFields != null && allFields.size() > 0) {
            for (CustomerFieldConfig2 config : allFields) {
                View v = null;
                // Ids without a case, such as 25 or anything above 26, fall to default, leave v
                // null and hide nothing.
                switch (config.getCustomerFieldId()) {
                    case 1:
                        v = editMode ? nameEditLayout : nameLayout;
                        break;
                    case 2:
                        v = customerIdLayout;
                        break;
                    case 3:
                        v = editMode ? phoneEditLayout : phoneLayout;
                        break;
                    case 4:
                        v = editMode ? locationEditLayout : locationLayout;
                        if (editMode) {
                            locationEditSectionLayout
                                    .setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        v = editMode ? streetEditLayout : streetLayout;
                        break;
                    case 6:
                        v = editMode ? areaEditLayout : areaLayout;
                        break;
                    case 7:
                        v = editMode ? cityEditLayout : cityLayout;
                        break;
                    case 8:
                        v = editMode ? landmarkEditLayout : landmarkLayout;
                        break;
                    case 9:
                        v = editMode ? stateEditLayout : stateLayout;
                        break;
                    case 10:
                        v = editMode ? countryEditLayout : countryLayout;
                        break;
                    case 11:
                        v = editMode ? pinCodeEditLayout : pinCodeLayout;
                        break;
                    case 12:
                        v = editMode ? primaryFirstNameEditLayout
                                : primaryFirstNameLayout;
                        break;
                    case 13:
                        v = editMode ? primaryLastNameEditLayout
                                : primaryLastNameLayout;
                        break;
                    case 14:
                        v = editMode ? primaryTitleEditLayout
                                : primaryTitleLayout;
                        break;
                    case 15:
                        v = editMode ? primaryEmailEditLayout
                                : primaryEmailLayout;
                        break;
                    case 16:
                        v = editMode ? primaryPhoneEditLayout
                                : primaryPhoneLayout;
                        break;
                    case 17:
                        v = editMode ? secondaryFirstNameEditLayout
                                : secondaryFirstNameLayout;
                        break;
                    case 18:
                        v = editMode ? secondaryLastNameEditLayout
                                : secondaryLastNameLayout;
                        break;
                    case 19:
                        v = editMode ? secondaryTitleEditLayout
                                : secondaryTitleLayout;
                        break;
                    case 20:
                        v = editMode ? secondaryEmailEditLayout
                                : secondaryEmailLayout;
                        break;
                    case 21:
                        v = editMode ? secondaryPhoneEditLayout
                                : secondaryPhoneLayout;
                        break;
                    case 22:
                        v = editMode ? districtEditLayout : districtLayout;
                        break;
                    case 23:
                        v = editMode ? typeEditLayout : typeLayout;
                        break;
                    case 24:
                        v = editMode ? typeTerritoryEditLayout
                                : typeTerritoryLayout;
                        break;
                    case 26:
                        v = editMode ? parentLayout : parentLayout;
                        break;
                    default:
                        break;
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            if (editMode) {
                boolean isVisible = AppUtils.anyVisible(streetEditLayout,
                        areaEditLayout, landmarkEditLayout, cityEditLayout,
                        stateEditLayout, pinCodeEditLayout, countryEditLayout,
                        districtEditLayout);

                addressEditLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);

                isVisible = AppUtils.anyVisible(primaryFirstNameEditLayout,
                        primaryLastNameEditLayout, primaryTitleEditLayout,
                        primaryPhoneEditLayout, primaryEmailEditLayout);

                primaryEditLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);

                isVisible = AppUtils.anyVisible(secondaryFirstNameEditLayout,
                        secondaryLastNameEditLayout, secondaryTitleEditLayout,
                        secondaryPhoneEditLayout, secondaryEmailEditLayout);

                secondaryEditLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
                return;
            }

            // Once the fields are hidden, each section is kept only while anyVisible reports one
            // of its rows still visible. Example: a configuration listing 5, 6, 7, 8, 9, 10, 11
            // and 22 hides every address row, which leaves none for anyVisible to report, so the
            // whole address section goes.
            boolean isVisible = AppUtils.anyVisible(streetLayout, areaLayout,
                    landmarkLayout, cityLayout, stateLayout, pinCodeLayout,
                    countryLayout, districtLayout);

            addressLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);

            isVisible = AppUtils.anyVisible(primaryFirstNameLayout,
                    primaryLastNameLayout, primaryTitleLayout,
                    primaryPhoneLayout, primaryEmailLayout);

            contactLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);

            isVisible = AppUtils.anyVisible(secondaryFirstNameLayout,
                    secondaryLastNameLayout, secondaryTitleLayout,
                    secondaryPhoneLayout, secondaryEmailLayout);

            secondaryContactLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Compares the working copy with the snapshot field by field. TextUtils.equals returns true
     * for two nulls but false for null against an empty string, so for blank fields the result
     * depends on what getTrimmedText returns for an empty box. onBackPressed calls this only in
     * edit mode, right after copyFormToCustomer has refreshed the working copy.
     */
    private boolean hasChanges() {
        return !TextUtils.equals(originalCustomer.getName(),
                currentCustomer.getName())
                || !AppUtils.isEqual(originalCustomer.getTypeId(),
                currentCustomer.getTypeId())
                || !TextUtils.equals(originalCustomer.getPhone(),
                currentCustomer.getPhone())
                || !TextUtils.equals(originalCustomer.getStreet(),
                currentCustomer.getStreet())
                || !TextUtils.equals(originalCustomer.getArea(),
                currentCustomer.getArea())
                || !TextUtils.equals(originalCustomer.getLandmark(),
                currentCustomer.getLandmark())
                || !TextUtils.equals(originalCustomer.getCity(),
                currentCustomer.getCity())
                || !TextUtils.equals(originalCustomer.getState(),
                currentCustomer.getState())
                || !TextUtils.equals(originalCustomer.getDistrict(),
                currentCustomer.getDistrict())
                || !TextUtils.equals(originalCustomer.getCountry(),
                currentCustomer.getCountry())
                || !TextUtils.equals(originalCustomer.getPinCode(),
                currentCustomer.getPinCode())
                || !AppUtils.isSameDouble(originalCustomer.getLatitude(),
                currentCustomer.getLatitude())
                || !AppUtils.isSameDouble(originalCustomer.getLongitude(),
                currentCustomer.getLongitude())
                || !TextUtils.equals(originalCustomer.getPrimaryFirstName(),
                currentCustomer.getPrimaryFirstName())
                || !TextUtils.equals(originalCustomer.getPrimaryLastName(),
                currentCustomer.getPrimaryLastName())
                || !TextUtils.equals(originalCustomer.getPrimaryTitle(),
                currentCustomer.getPrimaryTitle())
                || !TextUtils.equals(originalCustomer.getPrimaryPhone(),
                currentCustomer.getPrimaryPhone())
                || !TextUtils.equals(originalCustomer.getPrimaryEmail(),
                currentCustomer.getPrimaryEmail())
                || !TextUtils.equals(originalCustomer.getSecondaryFirstName(),
                currentCustomer.getSecondaryFirstName())
                || !TextUtils.equals(originalCustomer.getSecondaryLastName(),
                currentCustomer.getSecondaryLastName())
                || !TextUtils.equals(originalCustomer.getSecondaryTitle(),
                currentCustomer.getSecondaryTitle())
                || !TextUtils.equals(originalCustomer.getSecondaryPhone(),
                currentCustomer.getSecondaryPhone())
                || !TextUtils.equals(originalCustomer.getSecondaryEmail(),
                currentCustomer.getSecondaryEmail());
    }

    /**
     * Common exit for back and discard. isBack true always finishes. isBack false, in the contacts
     * flow, moves on to the next contact instead of just closing.
     */
    private void leaveScreen(boolean isBack) {
        if(currentCustomer!=null) {

            // For a customer with an attached form, the edit form fragment is told to restart its
            // pending transfers before the screen goes away. If no FormFragment is registered
            // under "formEdit", nothing is called.
            if(currentCustomer.hasForm()){
                if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                    TrackingController f = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
                    if(f!=null){
                        f.restartPendingTransfers();
                    }

                }
            }

        }

        // Otherwise showContact(…, true) finishes this instance and opens the next contact.
        if (fromContact && !isBack) {
            showContact(selectedContacts, true);
        } else {
            finish();
        }
    }

    /**
     * Reads every edit widget into currentCustomer. saveCustomer, onBackPressed and
     * onSaveInstanceState call it first, so validation, change detection and saved state all see
     * the typed values. It does nothing until a customer object exists.
     */
    private void copyFormToCustomer() {
        if (currentCustomer == null) {
            return;
        }
        currentCustomer.setName(AppUtils.getTrimmedText(nameEdit));


        // The type spinner holds names, not ids. "Uncategorized" clears the type, and any other
        // name is turned back into an id through the repository. With no types configured the type
        // is cleared whatever the spinner shows. Example: types A (id 7) and B (id 9) give the
        // rows Uncategorized, A, B; picking B stores getIdByName("B").
        if (customerTypes != null && customerTypes.size() > 0) {
            String customerTypeName = (String) typeSpinner.getSelectedItem();
            if ("Uncategorized".equals(customerTypeName)) {
                currentCustomer.setTypeId(null);
            } else if (customerTypeName != null) {
                currentCustomer.setTypeId(
                        customerTypeRepository
                                .getIdByName(customerTypeName));
            }
        } else {
            currentCustomer.setTypeId(null);
        }

        // Same scheme for territories: "Pick Territory" clears the territory, and any other name
        // is looked up by name.
        if (territories != null && territories.size() > 0) {
            String TerritoryName = (String) typeTerritorySpinner
                    .getSelectedItem();
            if ("Pick Territory".equals(TerritoryName)) {
                currentCustomer.setTerritoryId(null);
            } else if (TerritoryName != null) {
                currentCustomer.setTerritoryId(
                        territoryRepository.findIdByName(TerritoryName));
            }
        } else {
            currentCustomer.setTerritoryId(null);
        }

        currentCustomer.setPhone(AppUtils.getTrimmedText(phoneEdit));
        currentCustomer.setStreet(AppUtils.getTrimmedText(streetEdit));

        currentCustomer.setArea(AppUtils.getTrimmedText(areaEdit));

        currentCustomer.setLandmark(AppUtils.getTrimmedText(landmarkEdit));


        // Position 0 is the hint row inserted in onCreate. It is stored as an empty country rather
        // than as the hint text, which the required-country check then treats as missing.
        if (countrySpinner.getSelectedItemPosition() != 0) {
            currentCustomer
                    .setCountry((String) countrySpinner.getSelectedItem());
        } else {
            currentCustomer.setCountry("");
        }

        currentCustomer.setState(AppUtils.getTrimmedText(stateEditText));

        currentCustomer.setDistrict(AppUtils.getTrimmedText(districtEdit));

        currentCustomer.setCity(AppUtils.getTrimmedText(cityEdit));

        currentCustomer.setPinCode(AppUtils.getTrimmedText(pinCodeEdit));

        currentCustomer.setPrimaryFirstName(
                AppUtils.getTrimmedText(primaryFirstNameEdit));

        currentCustomer.setPrimaryLastName(
                AppUtils.getTrimmedText(primaryLastNameEdit));

        currentCustomer.setPrimaryTitle(AppUtils.getTrimmedText(primaryTitleEdit));

        currentCustomer.setPrimaryPhone(AppUtils.getTrimmedText(primaryPhoneEdit));

        currentCustomer.setPrimaryEmail(AppUtils.getTrimmedText(primaryEmailEdit));

        currentCustomer.setSecondaryFirstName(
                AppUtils.getTrimmedText(secondaryFirstNameEdit));

        currentCustomer.setSecondaryLastName(
                AppUtils.getTrimmedText(secondaryLastNameEdit));

        currentCustomer.setSecondaryTitle(
                AppUtils.getTrimmedText(secondaryTitleEdit));

        currentCustomer.setSecondaryPhone(
                AppUtils.getTrimmedText(secondaryPhoneEdit));

        currentCustomer.setSecondaryEmail(
                AppUtils.getTrimmedText(secondaryEmailEdit));

        // The coordinate boxes are filled from the stored values in onLoadFinished and from the
        // map picker in onActivityResult.
        currentCustomer.setLatitude(AppUtils.getDoubleOrNull(latitudeEdit));

        currentCustomer.setLongitude(AppUtils.getDoubleOrNull(longitudeEdit));
    }

    /**
     * Validate the entered values and save the customer.
     */
    private void saveCustomer() {
        // The steps run in a fixed order, and the first failure shows a toast and returns without
        // saving: name, both emails, the India pin code rule, required fields, the form save, then
        // duplicates.
        copyFormToCustomer();

        if (TextUtils.isEmpty(currentCustomer.getName())) {
            Toast.makeText(this, customerLabel + " name must be specified.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppUtils.isValidEmail(currentCustomer.getPrimaryEmail(),false)) {
            Toast.makeText(this, "Primary contact's email is invalid.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppUtils.isValidEmail(currentCustomer.getSecondaryEmail(),false)) {
            Toast.makeText(this, "Secondary contact's email is invalid.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The pin code format is enforced only when the country is exactly "India" and a pin code
        // was entered. Example: "56001" fails with 5 digits, "56000A" fails as not all digits, and
        // "560001" passes. For any other country the text is accepted here.
        String pinCode = currentCustomer.getPinCode();

        if ("India".equals(currentCustomer.getCountry())
                && !TextUtils.isEmpty(pinCode)) {
            if (!TextUtils.isDigitsOnly(pinCode) || pinCode.length() != 6) {
                Toast.makeText(this, "Pin code must be a 6-digit number.",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Required-field rules come from the field configuration. The name has no case there; it
        // was already checked above.
        if(!validateRequiredFields()){
            return;
        }

        // When the customer carries a form, the edit form fragment saves it first and returns a
        // work id. -1 aborts the whole save. Any other value becomes the customer's local work id,
        // including null when no FormFragment is registered under "formEdit".
        if(currentCustomer.hasForm() ){
            Long activeWorkId=null;
            if(getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment){
                TrackingController f = (TrackingController) getSupportFragmentManager().findFragmentByTag("formEdit");
                if(f!=null){
                    activeWorkId=f.saveForm();


                }
                if(activeWorkId!=null && activeWorkId==-1){
                    return;
                }
            }

            currentCustomer.setLocalWorkId(activeWorkId);
        }

        // Duplicate checks run after the form save and against the values now held in
        // currentCustomer.
        if(!checkDuplicates()){
            return;
        }

        // Mark the record for upload and as live: pending sync on, deleted and dirty off. A
        // missing editable flag is stored as false.
        currentCustomer.setSyncPending(true);
        currentCustomer.setDeleted(false);
        currentCustomer.setDirty(false);
        if (currentCustomer.getEditable() == null) {
            currentCustomer.setEditable(false);
        }


        // After this write the screen leaves. In the contacts flow it shows a confirmation and
        // moves to the next contact; otherwise it logs a screen event and finishes.
        customerRepository.saveCustomerDefault(currentCustomer, null);

        if(fromContact){
            Toast.makeText(getApplicationContext(),currentCustomer.getName()+" saved succesfully.",Toast.LENGTH_SHORT).show();
            showContact(selectedContacts, true);
        }else{
            AppUtils.logScreenEvent(getApplicationContext(),"CustomerSummaryActWhenContactsNotInEditMode");
            finish();
        }



    }

    /**
     * Walks the required-field configuration and stops at the first empty value, with a toast
     * naming that field. Empty means null or zero length, per TextUtils.isEmpty. Ids 1, 2, 23, 24
     * and 26 have no case and are not enforced here. A null configuration or a null customer
     * passes.
     */
    private boolean validateRequiredFields(){
        List<CustomerFieldConfig2> requiredFieldConfigs = customerFieldStore.getRequiredFields();
        if(requiredFieldConfigs!=null && currentCustomer!=null){

            for(CustomerFieldConfig2 config : requiredFieldConfigs){
                switch (config.getCustomerFieldId()){
                    case 3: {

                        if(TextUtils.isEmpty(currentCustomer.getPhone())){

                            Toast.makeText(CustomerSummaryActivity.this, "Phone number is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    // Location counts as present through the latitude alone: null or exactly 0
                    // fails, and the longitude is not looked at. Example: a latitude of 0.0 is
                    // rejected as missing.
                    case 4: {

                        if((currentCustomer.getLatitude()==null) ||
                                (currentCustomer.getLatitude()!=null && currentCustomer.getLatitude()==0)){
                            Toast.makeText(CustomerSummaryActivity.this, "Location is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 5:  {

                        if(TextUtils.isEmpty(currentCustomer.getStreet())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address street is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 6: {

                        if(TextUtils.isEmpty(currentCustomer.getArea())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address area is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 7: {

                        if(TextUtils.isEmpty(currentCustomer.getCity())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address city is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 8: {

                        if(TextUtils.isEmpty(currentCustomer.getLandmark())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address landmark is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 9: {

                        if(TextUtils.isEmpty(currentCustomer.getState())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address state is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    // The country is stored as an empty string while the hint row is selected, so
                    // this check catches a country that was never picked.
                    case 10: {

                        if(TextUtils.isEmpty(currentCustomer.getCountry())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address country is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 11: {

                        if(TextUtils.isEmpty(currentCustomer.getPinCode())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address PIN code is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 12: {

                        if(TextUtils.isEmpty(currentCustomer.getPrimaryFirstName())){

                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact first name is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 13: {

                        if(TextUtils.isEmpty(currentCustomer.getPrimaryLastName())){

                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact last name is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 14: {

                        if(TextUtils.isEmpty(currentCustomer.getPrimaryTitle())){

                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact title is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 15: {

                        if(TextUtils.isEmpty(currentCustomer.getPrimaryEmail())){

                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact email is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 16: {

                        if(TextUtils.isEmpty(currentCustomer.getPrimaryPhone())){

                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact phone is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 17: {

                        if(TextUtils.isEmpty(currentCustomer.getSecondaryFirstName())){

                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact first name is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 18: {

                        if(TextUtils.isEmpty(currentCustomer.getSecondaryLastName())){

                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact last name is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 19: {

                        if(TextUtils.isEmpty(currentCustomer.getSecondaryTitle())){

                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact title is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 20: {

                        if(TextUtils.isEmpty(currentCustomer.getSecondaryEmail())){

                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact email is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 21: {

                        if(TextUtils.isEmpty(currentCustomer.getSecondaryPhone())){

                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact phone is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 22: {

                        if(TextUtils.isEmpty(currentCustomer.getDistrict())){

                            Toast.makeText(CustomerSummaryActivity.this, "Address district is required", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * For each field configured as unique, asks the repository whether the value already exists
     * for that field id, passing the value, the id and this customerId. Blank text values and a
     * null or zero latitude are never looked up. The first hit shows a toast and returns false. A
     * null configuration or a null customer passes.
     */
    private boolean checkDuplicates() {
        List<CustomerFieldConfig2> uniqueFieldConfigs = customerFieldStore.getUniqueFields();

        if(uniqueFieldConfigs!=null && currentCustomer!=null){
            for(CustomerFieldConfig2 config : uniqueFieldConfigs){
                switch (config.getCustomerFieldId()){
                    case 1: {

                        if(!TextUtils.isEmpty(currentCustomer.getName()) && customerRepository.isDuplicate(currentCustomer.getName(),1,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Name already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 3: {

                        if(!TextUtils.isEmpty(currentCustomer.getPhone()) && customerRepository.isDuplicate(currentCustomer.getPhone(),3,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Phone number already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 4: {

                        // Location duplicates are looked up by a "latitude,longitude" string built
                        // from the two Double values. Example: 12.5 and 77.25 give "12.5,77.25". A
                        // latitude of null or 0 skips the lookup, matching the required rule.
                        if(currentCustomer.getLatitude()!=null && currentCustomer.getLatitude()!=0 && customerRepository.isDuplicate( currentCustomer.getLatitude()+","+currentCustomer.getLongitude(),4,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Location already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 5:  {

                        if(!TextUtils.isEmpty(currentCustomer.getStreet()) && customerRepository.isDuplicate(currentCustomer.getStreet(),5,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address street already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 6: {

                        if(!TextUtils.isEmpty(currentCustomer.getArea()) && customerRepository.isDuplicate(currentCustomer.getArea(),6,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address area already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 7: {

                        if(!TextUtils.isEmpty(currentCustomer.getCity()) && customerRepository.isDuplicate(currentCustomer.getCity(),7,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address city already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 8: {

                        if(!TextUtils.isEmpty(currentCustomer.getLandmark()) && customerRepository.isDuplicate(currentCustomer.getLandmark(),8,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address landmark already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 9: {

                        if(!TextUtils.isEmpty(currentCustomer.getState()) && customerRepository.isDuplicate(currentCustomer.getState(),9,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address state already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 10: {

                        if(!TextUtils.isEmpty(currentCustomer.getCountry()) && customerRepository.isDuplicate(currentCustomer.getCountry(),10,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address country already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 11: {

                        if(!TextUtils.isEmpty(currentCustomer.getPinCode()) && customerRepository.isDuplicate(currentCustomer.getPinCode(),11,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address PIN code already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 12: {

                        if(!TextUtils.isEmpty(currentCustomer.getPrimaryFirstName()) && customerRepository.isDuplicate(currentCustomer.getPrimaryFirstName(),12,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact first name already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 13: {

                        if(!TextUtils.isEmpty(currentCustomer.getPrimaryLastName()) && customerRepository.isDuplicate(currentCustomer.getPrimaryLastName(),13,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact last name already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 14: {

                        if(!TextUtils.isEmpty(currentCustomer.getPrimaryTitle()) && customerRepository.isDuplicate(currentCustomer.getPrimaryTitle(),14,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact title already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 15: {

                        if(!TextUtils.isEmpty(currentCustomer.getPrimaryEmail()) && customerRepository.isDuplicate(currentCustomer.getPrimaryEmail(),15,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact email already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 16: {

                        if(!TextUtils.isEmpty(currentCustomer.getPrimaryPhone()) && customerRepository.isDuplicate(currentCustomer.getPrimaryPhone(),16,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Primary contact phone already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 17: {

                        if(!TextUtils.isEmpty(currentCustomer.getSecondaryFirstName()) && customerRepository.isDuplicate(currentCustomer.getSecondaryFirstName(),17,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact first name already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 18: {

                        if(!TextUtils.isEmpty(currentCustomer.getSecondaryLastName()) && customerRepository.isDuplicate(currentCustomer.getSecondaryLastName(),18,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact last name already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 19: {

                        if(!TextUtils.isEmpty(currentCustomer.getSecondaryTitle()) && customerRepository.isDuplicate(currentCustomer.getSecondaryTitle(),19,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact title already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 20: {

                        if(!TextUtils.isEmpty(currentCustomer.getSecondaryEmail()) && customerRepository.isDuplicate(currentCustomer.getSecondaryEmail(),20,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact email already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 21: {

                        if(!TextUtils.isEmpty(currentCustomer.getSecondaryPhone()) && customerRepository.isDuplicate(currentCustomer.getSecondaryPhone(),21,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Secondary contact phone already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                        break;

                    }
                    case 22: {

                        if(!TextUtils.isEmpty(currentCustomer.getDistrict()) && customerRepository.isDuplicate(currentCustomer.getDistrict(),22,customerId)){
                            Toast.makeText(CustomerSummaryActivity.this, "Address district already exists",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }


                        break;

                    }
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Moves the country spinner to the given name. countries carries the hint at 0 and is also the
     * adapter's data, so a list index is a spinner position. Example: with countries [hint, A, B],
     * "B" selects 2, an empty value selects 0, and an unknown "C" shows a toast and selects 0.
     */
    private void selectCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            countrySpinner.setSelection(0);
        } else {
            int index = AppUtils.indexOfString(countries, country);
            if (index == -1) {
                Toast.makeText(this,
                        "Sorry! " + country
                                + " does not exist in the app's country list. Picking the first country.",
                        Toast.LENGTH_LONG).show();
                countrySpinner.setSelection(0);
            } else {
                countrySpinner.setSelection(index);
            }
        }
    }

    /**
     * Spinner rows for customer types: the fixed "Uncategorized" row first, then names in
     * repository order. copyFormToCustomer matches that exact text to clear the type, so the two
     * strings must stay identical. Returns null when types are not loaded.
     */
    private List<String> buildTypeList() {
        if (customerTypes == null) {
            return null;
        } else {
            List<String> result = new ArrayList<>();
            result.add("Uncategorized");
            for (CustomerType type : customerTypes) {
                result.add(type.getName());
            }
            return result;
        }
    }

    /**
     * Get the index where a customer type can be found.
     * <p>
     * Since there is a dummy value at 0 index in the <code>Spinner</code>, it
     * is not necessary to use the type list here.
     * </p>
     *
     * @param typeId The customer type's ID.
     * @return The index in the list. If not found, returns -1.
     */
    private int findTypeIndex(int typeId) {
        // Example: with types [A id 7, B id 9] and typeId 9, B sits at i = 1 and ++i returns 2,
        // the spinner row for B. onLoadFinished treats -1 as a type no longer available and falls
        // back to row 0.
        if (customerTypes == null) {
            return -1;
        }
        int count = customerTypes.size();
        for (int i = 0; i < count; i++) {
            // Add 1 for dummy row at index 0.
            if (customerTypes.get(i).getId() == typeId) {
                return ++i;
            }
        }
        return -1;
    }

    /**
     * Rows for the territory spinner, led by "Pick Territory", which copyFormToCustomer reads back
     * as no territory; the two strings must match.
     */
    private List<String> buildTerritoryList() {
        if (territories == null) {
            return null;
        } else {
            List<String> result = new ArrayList<>();
            result.add("Pick Territory");
            for (TerritoriesDto territory : territories) {
                result.add(territory.getTerritoryName());
            }
            return result;
        }
    }

    /**
     * Same offset-by-one lookup as findTypeIndex: a territory at list index 0 is spinner row 1.
     * The Long ids are compared through AppUtils.isSameId.
     */
    private int findTerritoryIndex(Long teritoryId) {
        if (territories == null) {
            return -1;
        }
        int count = territories.size();
        for (int i = 0; i < count; i++) {
            // Add 1 for dummy row at index 0.
            if (AppUtils.isSameId(territories.get(i).getTerritoryId(), teritoryId)) {
                return ++i;
            }
        }
        return -1;
    }

    /**
     * Refresh the list of quick links and the form attached to the customer.
     */
    void refreshQuickLinks() {
        // Quick links are rebuilt from the current customer and its local work id on every call.
        // onLoadFinished calls this at the end of both its paths.
        AppUtils.setupQuickLinks(self, expandQuickLinks, headerQuickLinks, quickLinksLayout,
                quickLinksView, currentCustomer.getLocalWorkId(),
                currentCustomer, 2,
                false, null,null,null);

        // The embedded form is driven only when a system form exists for purpose 4 and a
        // FormFragment is registered under the tag for the current mode.
        if (currentCustomer != null
                && formRepository
                .getSystemFormIdByPurpose(4) != null) {

            String tagId = editMode ? "formEdit" : "formView";

            if (getSupportFragmentManager().findFragmentByTag(tagId) != null && getSupportFragmentManager().findFragmentByTag(tagId)
                    instanceof FormFragment) {

                TrackingController formFragment = (TrackingController) getSupportFragmentManager()
                        .findFragmentByTag(tagId);

                // A customer without a type is passed to the form as type 0.
                Long customerTypeId = 0l;
                if (currentCustomer.getTypeId() != null) {
                    customerTypeId = new Long(currentCustomer.getTypeId());
                }
                if (formFragment != null) {
                    // Edit mode opens the form even without earlier work, using work id 0. View
                    // mode loads the form only when local work already exists. In either case the
                    // customer is flagged as needing a refresh.
                    if (editMode) {

                        Long activeWorkId = null;
                        if(currentCustomer.getLocalWorkId()!=null){
                            activeWorkId=currentCustomer.getLocalWorkId();
                        }else{
                            activeWorkId=0l;
                        }

                        formFragment.updateWorkAction(
                                formRepository.getSystemFormIdByPurpose(4),
                                activeWorkId, true, true,
                                customerTypeId,
                                currentCustomer.getWorkSpecId(),
                                editMode);

                        currentCustomer.setRefreshNeeded(true);

                    } else if (currentCustomer.getLocalWorkId()!=null) {
                        formFragment.updateWorkAction(
                                formRepository.getSystemFormIdByPurpose(4),
                                currentCustomer.getLocalWorkId(), false, true,
                                customerTypeId,
                                currentCustomer.getWorkSpecId(),
                                editMode);

                        currentCustomer.setRefreshNeeded(true);
                    }
                }
            }
        }

    }

    /**
     * A receiver that responds to customer fetch done.
     */
    class FetchDoneReceiver extends BroadcastReceiver {

        /**
         * Runs when the fetch service broadcasts its done action; it is registered in onResume.
         * Restarting loader 0 re-reads the row from the provider, and clearing fetchInProgress and
         * rebuilding the menu hides the progress spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, CustomerSummaryActivity.this);
            fetchInProgress = false;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Save-or-discard prompt, shown by onBackPressed when the edits differ from the snapshot. Both
     * buttons cast the host to CustomerSummaryActivity, so it may only be shown from this
     * activity.
     */
    public static class UnsavedChangesDialogFragment extends DialogFragment {
        /**
         * The title resource id travels in the arguments bundle, which the framework keeps when it
         * re-creates the fragment.
         */
        public static UnsavedChangesDialogFragment newInstance(int title) {
            UnsavedChangesDialogFragment frag = new UnsavedChangesDialogFragment();

            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            // Save runs the full saveCustomer path and stays on screen if a check fails. Discard
            // leaves through leaveScreen(true), which finishes even in the contacts flow.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setPositiveButton(R.string.alert_dialog_save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ((CustomerSummaryActivity) getActivity()).saveCustomer();
                                }
                            })
                    .setNegativeButton(R.string.alert_dialog_discard,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ((CustomerSummaryActivity) getActivity()).leaveScreen(true);
                                }
                            }).create();
            // Touching outside does not close the dialog; the back key can still cancel it, which
            // leaves the user in edit mode.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }
    }

    // region service integration
    @Override
    public void onSyncRequested(final String title,
                                final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto,
                                final boolean isGeofenced, final boolean isCheckInRestricted, CurrentLocationCallback currentLocationCallback) {
        // Only a "checkin_action" request with check-in restricted does anything here. It opens
        // the current-location capture screen with the callback as an extra, under request code
        // 1001, and onActivityResult then hands the result to AppUtils.handleLocationCallback.
        // Other titles, a null title and unrestricted check-ins are ignored.
        if(title!=null){
            switch (title) {
                case "checkin_action": {

                    if (isCheckInRestricted) {
                        Intent currentLocIntent = new Intent(self,
                                CaptureCurrentLocationDialogActivity.class);
                        currentLocIntent.putExtra("object", currentLocationCallback);
                        startActivityForResult(currentLocIntent, 1001);
                    }
                    break;

                }

                default:
                    break;
            }
        }


    }

    // endregion

    // region loader
    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                         Bundle args) {
        // Loads all customer columns for the row at CONTENT_URI/customerId. When no row comes
        // back, for example for a new customer, onLoadFinished takes its empty-cursor path.
        return new CursorLoader(
                getApplicationContext(),
                Uri.withAppendedPath(
                        EffortProvider.Customers.CONTENT_URI,
                        "" + customerId),
                EffortProvider.Customers.ALL_COLUMNS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        // On a reload, after the fetch broadcast or on entering edit mode, existing Customer
        // objects are kept unless they report needsFetch. This keeps edits restored from saved
        // state from being overwritten by the stored row.
        if (cursor != null && cursor.moveToFirst()) {
            if(originalCustomer==null || originalCustomer.needsFetch()){
                originalCustomer = new Customer();
                originalCustomer.loadFromCursor(cursor);
            }

            if(currentCustomer==null || currentCustomer.needsFetch()){
                currentCustomer = new Customer();
                currentCustomer.loadFromCursor(cursor);
                supportInvalidateOptionsMenu();
            }
        } else {
            // No row: start blank customers so later code has objects to work with, set up quick
            // links and field visibility, and stop before any binding or fetch.
            if(originalCustomer==null){
                originalCustomer = new Customer();
            }
            if(currentCustomer==null){
                currentCustomer = new Customer();
            }


            refreshQuickLinks();

            updateFieldVisibility();

            return;
        }

        // View mode fills the read-only texts. An empty value shows R.string.NoData_msg in gray.
        if (!editMode) {

            String stringName = currentCustomer.getName();
            List<String> addressComponents = new ArrayList<String>();
            getSupportActionBar().setTitle(currentCustomer.getName());

            nameTextView.setText(TextUtils.isEmpty(stringName) ? getString(R.string.NoData_msg) : stringName);

            if (TextUtils.isEmpty(stringName)) {
                nameTextView.setTextColor(Color.GRAY);
            }
            // The customer id shown here is a String held on the record, separate from the numeric
            // local id in the customerId field.
            String id = currentCustomer.getCustomerId();

            customerIdTextView.setText(TextUtils.isEmpty(id) ? getString(R.string.NoData_msg) : id);

            if (TextUtils.isEmpty(currentCustomer.getCustomerId())) {
                customerIdTextView.setTextColor(Color.GRAY);
            }


            // Type and territory rows appear only when such lists are configured and the customer
            // has a value; the displayed name is looked up by id.
            if (customerTypes != null && customerTypes.size() > 0) {
                if (currentCustomer.getTypeId() == null) {
                    typeLayout.setVisibility(View.GONE);
                } else {

                    typeLayout.setVisibility(View.VISIBLE);
                    String name = customerTypeRepository
                            .getNameById(currentCustomer.getTypeId());
                    typeTextView.setText(name);
                }
            } else {
                typeLayout.setVisibility(View.GONE);
            }
            if (territories != null && territories.size() > 0) {
                if (currentCustomer.getTerritoryId() == null) {
                    typeTerritoryLayout.setVisibility(View.GONE);
                } else {
                    typeTerritoryLayout.setVisibility(View.VISIBLE);
                    String name = territoryRepository
                            .getName(currentCustomer.getTerritoryId());
                    territoryTextView.setText(name);
                }
            } else {
                typeTerritoryLayout.setVisibility(View.GONE);
            }

            // The phone is shown as plain text, not as a link.
            String phone = currentCustomer.getPhone();
            phoneTextView.setText(TextUtils.isEmpty(phone) ? getString(R.string.NoData_msg) : phone);

            if (TextUtils.isEmpty(phone)) {
                phoneTextView.setTextColor(Color.GRAY);
            }


            // Each address part is also collected for addressText and shown blue and underlined,
            // with this activity as click listener, so a tap opens the map through onClick. Empty
            // parts get the underline and listener too, but in gray.
            String street = currentCustomer.getStreet();
            streetTextView.setText(TextUtils.isEmpty(street) ? getString(R.string.NoData_msg) : street);
            addressComponents.add(street);

            if(TextUtils.isEmpty(street)){
                streetTextView.setTextColor(Color.GRAY);
            }else{
                streetTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            streetTextView.setPaintFlags(streetTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            streetTextView.setOnClickListener(this);

            String area = currentCustomer.getArea();
            areaTextView.setText(TextUtils.isEmpty(area) ? getString(R.string.NoData_msg) : area);
            addressComponents.add(area);

            if(TextUtils.isEmpty(area)){
                areaTextView.setTextColor(Color.GRAY);
            }else{
                areaTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            areaTextView.setPaintFlags(areaTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            areaTextView.setOnClickListener(this);

            String landmark = currentCustomer.getLandmark();
            landmarkTextView.setText(TextUtils.isEmpty(landmark) ? getString(R.string.NoData_msg) : landmark);
            addressComponents.add(landmark);

            if(TextUtils.isEmpty(landmark)){
                landmarkTextView.setTextColor(Color.GRAY);
            }else{
                landmarkTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            landmarkTextView.setPaintFlags(landmarkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            landmarkTextView.setOnClickListener(this);

            String city = currentCustomer.getCity();
            cityTextView.setText(TextUtils.isEmpty(city) ? getString(R.string.NoData_msg) : city);
            addressComponents.add(city);

            if(TextUtils.isEmpty(city)){
                cityTextView.setTextColor(Color.GRAY);
            }else{
                cityTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            cityTextView.setPaintFlags(cityTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cityTextView.setOnClickListener(this);


            String state = currentCustomer.getState();
            stateTextView.setText(TextUtils.isEmpty(state) ? getString(R.string.NoData_msg) : state);
            addressComponents.add(state);

            if(TextUtils.isEmpty(state)){
                stateTextView.setTextColor(Color.GRAY);
            }else{
                stateTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            stateTextView.setPaintFlags(stateTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            stateTextView.setOnClickListener(this);


            String district = currentCustomer.getDistrict();
            districtTextView.setText(TextUtils.isEmpty(district) ? getString(R.string.NoData_msg) : district);
            addressComponents.add(district);

            if(TextUtils.isEmpty(district)){
                districtTextView.setTextColor(Color.GRAY);
            }else{
                districtTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            districtTextView.setPaintFlags(districtTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            districtTextView.setOnClickListener(this);

            String pinCode = currentCustomer.getPinCode();
            pinCodeTextView.setText(TextUtils.isEmpty(pinCode) ? getString(R.string.NoData_msg) : pinCode);
            addressComponents.add(pinCode);

            if(TextUtils.isEmpty(pinCode)){
                pinCodeTextView.setTextColor(Color.GRAY);
            }else{
                pinCodeTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            pinCodeTextView.setPaintFlags(pinCodeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            pinCodeTextView.setOnClickListener(this);

            String country = currentCustomer.getCountry();
            countryTextView.setText(TextUtils.isEmpty(country) ? getString(R.string.NoData_msg) : country);
            addressComponents.add(country);

            if(TextUtils.isEmpty(country)){
                countryTextView.setTextColor(Color.GRAY);
            }else{
                countryTextView.setTextColor(Color.argb(255, 0, 0, 238));
            }
            countryTextView.setPaintFlags(countryTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            countryTextView.setOnClickListener(this);


            // Primary contact values follow the same no-data rule, but they are not links.
            String primaryFirstName = currentCustomer.getPrimaryFirstName();
            primaryFirstNameTextView.setText(TextUtils.isEmpty(primaryFirstName) ? getString(R.string.NoData_msg) : primaryFirstName);

            if (TextUtils.isEmpty(primaryFirstName)) {
                primaryFirstNameTextView.setTextColor(Color.GRAY);
            }

            String primaryLastName = currentCustomer.getPrimaryLastName();
            primaryLastNameTextView.setText(TextUtils.isEmpty(primaryLastName) ? getString(R.string.NoData_msg) : primaryLastName);

            if (TextUtils.isEmpty(primaryLastName)) {
                primaryLastNameTextView.setTextColor(Color.GRAY);
            }

            String primaryTitle = currentCustomer.getPrimaryTitle();
            primaryTitleTextView.setText(TextUtils.isEmpty(primaryTitle) ? getString(R.string.NoData_msg) : primaryTitle);

            if (TextUtils.isEmpty(primaryTitle)) {
                primaryTitleTextView.setTextColor(Color.GRAY);
            }

            String primaryPhone = currentCustomer.getPrimaryPhone();
            primaryPhoneTextView.setText(TextUtils.isEmpty(primaryPhone) ? getString(R.string.NoData_msg) : primaryPhone);

            if (TextUtils.isEmpty(primaryPhone)) {
                primaryPhoneTextView.setTextColor(Color.GRAY);
            }

            String primaryEmail = currentCustomer.getPrimaryEmail();
            primaryEmailTextView.setText(TextUtils.isEmpty(primaryEmail) ? getString(R.string.NoData_msg) : primaryEmail);

            if (TextUtils.isEmpty(primaryEmail)) {
                primaryEmailTextView.setTextColor(Color.GRAY);
            }

            // isParent reads Yes only for a Boolean true; null or false gives No. The row is
            // hidden regardless.
            String parentFlag=(currentCustomer.getIsParent()!=null && currentCustomer.getIsParent()) ? "Yes" : "No";

            isParentTextView.setText(TextUtils.isEmpty(parentFlag) ? getString(R.string.NoData_msg) : parentFlag);

            isParentLayout.setVisibility(View.GONE);

            // Runs after view-mode binding. A null editable value counts as false.
            currentCustomer.markSynced();
            prefsHelper.getLong("employeeId");
            Boolean.TRUE.equals(currentCustomer.getEditable());

            // The primary contact section is shown when one of its rows is visible at this point.
            // updateFieldVisibility at the end of this method applies the configuration and sets
            // the section again.
            contactLayout.setVisibility(AppUtils.anyVisible(primaryFirstNameLayout,
                    primaryLastNameLayout, primaryTitleLayout, primaryPhoneLayout,
                    primaryEmailLayout) ? View.VISIBLE : View.GONE);

            // The parent is stored by remote id. Its name is looked up for display, and a tap
            // resolves its local id and opens another summary for the parent. The row shows only
            // when the name is not blank.
            if(currentCustomer.getParentId()!=null){
                String parent = customerRepository.getCustomerNameByRemoteId(currentCustomer.getParentId());

                parentTextView.setText(parent);

                parentLayout.setVisibility(AppUtils.isNotBlank(parent) ? View.VISIBLE : View.GONE);
                parentTextView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Long parentID = currentCustomer.getParentId();
                        if(parentID!=null){
                            Intent parenIntent = new Intent(CustomerSummaryActivity.this, CustomerSummaryActivity.class);
                            parenIntent.putExtra("_id", customerRepository.getCustomerIdByRemoteId(parentID));
                            startActivity(parenIntent);
                        }
                    }
                });
                parentTextView.setTextColor(Color.argb(255, 0, 0, 238));
                parentTextView.setPaintFlags(parentTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }else{
                String parent = "";

                parentLayout.setVisibility(AppUtils.isNotBlank(parent) ? View.VISIBLE : View.GONE);

            }

            // Tags are joined with ", " into the tag text, but the tag row is hidden.
            String tagsString= (tags!=null) ? TextUtils.join(", ", tags) : "";

            tagsTextView.setText(tagsString);
            tagLayout.setVisibility(View.GONE);



            String secondaryLastName = currentCustomer
                    .getPrimaryLastName();
            primaryLastNameTextView
                    .setText(TextUtils.isEmpty(secondaryLastName) ? getString(R.string.NoData_msg) : secondaryLastName);

            if (TextUtils.isEmpty(secondaryLastName)) {
                primaryLastNameTextView.setTextColor(Color.GRAY);
            }

            // Secondary contact values use the same no-data rule as the primary ones.
            String secondaryFirstName = currentCustomer
                    .getSecondaryFirstName();

            secondaryFirstNameTextView
                    .setText(TextUtils.isEmpty(secondaryFirstName) ? getString(R.string.NoData_msg) : secondaryFirstName);

            if (TextUtils.isEmpty(secondaryFirstName)) {
                secondaryFirstNameTextView.setTextColor(Color.GRAY);
            }

            String scLastName = currentCustomer.getSecondaryLastName();

            secondaryLastNameTextView
                    .setText(TextUtils.isEmpty(scLastName) ? getString(R.string.NoData_msg) : scLastName);

            if (TextUtils.isEmpty(scLastName)) {
                secondaryLastNameTextView.setTextColor(Color.GRAY);
            }

            String secondaryTitle = currentCustomer
                    .getSecondaryTitle();

            secondaryTitleTextView
                    .setText(TextUtils.isEmpty(secondaryTitle) ? getString(R.string.NoData_msg) : secondaryTitle);

            if (TextUtils.isEmpty(secondaryTitle)) {
                secondaryTitleTextView.setTextColor(Color.GRAY);
            }

            String secondaryPhone = currentCustomer.getSecondaryPhone();
            secondaryPhoneTextView.setText(TextUtils.isEmpty(secondaryPhone) ? getString(R.string.NoData_msg) : secondaryPhone);

            if (TextUtils.isEmpty(secondaryPhone)) {
                secondaryPhoneTextView.setTextColor(Color.GRAY);
            }

            String secondaryEmail = currentCustomer
                    .getSecondaryEmail();
            secondaryEmailTextView
                    .setText(TextUtils.isEmpty(secondaryEmail) ? getString(R.string.NoData_msg) : secondaryEmail);

            if (TextUtils.isEmpty(secondaryEmail)) {
                secondaryEmailTextView.setTextColor(Color.GRAY);
            }

            // Coordinates appear only when both are set. They then become links to the map and the
            // location section is shown. The address-section map button is hidden while the
            // address section is visible.
            if (currentCustomer.getLatitude() != null
                    && currentCustomer.getLongitude() != null) {
                String latitude = String.valueOf(currentCustomer
                        .getLatitude());
                latitudeTextView.setText(latitude);

                latitudeTextView.setTextColor(Color.argb(255, 0, 0, 238));
                latitudeTextView.setPaintFlags(latitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                latitudeTextView.setOnClickListener(this);

                String longitude = String.valueOf(currentCustomer
                        .getLongitude());
                longitudeTextView.setText(longitude);

                longitudeTextView.setTextColor(Color.argb(255, 0, 0, 238));
                longitudeTextView.setPaintFlags(longitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                longitudeTextView.setOnClickListener(this);


                locationLayout.setVisibility(View.VISIBLE);

                if(addressLayout.getVisibility()==View.VISIBLE){
                    viewMapAddressButton.setVisibility(View.GONE);
                }
            } else {
                String noData = "No Data";
                latitudeTextView.setText(noData);

                latitudeTextView.setTextColor(Color.GRAY);

                longitudeTextView
                        .setText(getString(R.string.NoData_msg));

                longitudeTextView.setTextColor(Color.GRAY);
            }

            // Example: street "1 Main", area "East" and the other six parts as empty strings give
            // "1 Main,East,,,,,,", with one comma between each pair of parts.
            addressText = TextUtils.join(",", addressComponents);

            // The address section routes taps to onClick, which prefers coordinates over this
            // text.
            addressLayout.setOnClickListener(this);

            if (currentCustomer.getLatitude() != null
                    && currentCustomer.getLongitude() != null) {

                // Tapping the location section opens the map at the coordinates; this listener is
                // set only when both coordinates exist.
                locationLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent activity = new Intent(
                                CustomerSummaryActivity.this,
                                MapActivity.class);
                        activity.putExtra("latitude",
                                currentCustomer.getLatitude());
                        activity.putExtra("longitude",
                                currentCustomer.getLongitude());

                        startActivity(activity);
                    }
                });
            }

        } else {

            // Edit mode fills the widgets. The spinners already have adapters from onCreate, so
            // the saved type and territory can be selected by position.
            nameEdit.setText(currentCustomer.getName());

            if (customerTypes != null && customerTypes.size() > 0) {
                typeEditLayout.setVisibility(View.VISIBLE);
                if (currentCustomer.getTypeId() != null) {
                    int index = findTypeIndex(currentCustomer.getTypeId());
                    // A type id missing from the mapped list falls back to row 0, Uncategorized,
                    // after a toast; saving then clears the type.
                    if (index == -1) {
                        Toast.makeText(
                                this,
                                customerLabel
                                        + " type "
                                        + currentCustomer.getTypeId()
                                        + " is no longer available. Picking the first available "
                                        + customerLabel.toLowerCase() + " type.",
                                Toast.LENGTH_LONG).show();
                        typeSpinner.setSelection(0);
                    } else {
                        typeSpinner.setSelection(index);
                    }
                }
            } else {
                typeEditLayout.setVisibility(View.GONE);
            }

            if (territories != null && territories.size() > 0) {
                typeTerritoryEditLayout.setVisibility(View.VISIBLE);
                if (currentCustomer.getTerritoryId() != null) {
                    int index = findTerritoryIndex(currentCustomer
                            .getTerritoryId());
                    // A territory id missing from the mapped list falls back to row 0, Pick
                    // Territory; saving then clears the territory.
                    if (index == -1) {
                        Toast.makeText(
                                this,
                                "Territory type "
                                        + currentCustomer.getTerritoryId()
                                        + " is no longer available. Picking the first available.",
                                Toast.LENGTH_LONG).show();
                        typeTerritorySpinner.setSelection(0);
                    } else {
                        typeTerritorySpinner.setSelection(index);
                    }
                }
            } else {
                typeTerritoryEditLayout.setVisibility(View.GONE);
            }

            // The country goes through selectCountry, so an unknown name falls back to the hint
            // row with a toast.
            selectCountry(currentCustomer.getCountry());
            stateEditText.setText(currentCustomer.getState());
            districtEdit.setText(currentCustomer.getDistrict());
            phoneEdit.setText(currentCustomer.getPhone());
            streetEdit.setText(currentCustomer.getStreet());
            areaEdit.setText(currentCustomer.getArea());
            landmarkEdit.setText(currentCustomer.getLandmark());
            cityEdit.setText(currentCustomer.getCity());
            pinCodeEdit.setText(currentCustomer.getPinCode());
            primaryFirstNameEdit.setText(currentCustomer
                    .getPrimaryFirstName());
            primaryLastNameEdit.setText(currentCustomer.getPrimaryLastName());
            primaryTitleEdit.setText(currentCustomer.getPrimaryTitle());
            primaryPhoneEdit.setText(currentCustomer.getPrimaryPhone());
            primaryEmailEdit.setText(currentCustomer.getPrimaryEmail());
            secondaryFirstNameEdit.setText(currentCustomer
                    .getSecondaryFirstName());
            secondaryLastNameEdit.setText(currentCustomer
                    .getSecondaryLastName());
            secondaryTitleEdit.setText(currentCustomer
                    .getSecondaryTitle());
            secondaryPhoneEdit.setText(currentCustomer
                    .getSecondaryPhone());
            secondaryEmailEdit.setText(currentCustomer
                    .getSecondaryEmail());
            // The coordinate boxes are written only when both values exist; otherwise they keep
            // their current text.
            if (currentCustomer.getLatitude() != null
                    && currentCustomer.getLongitude() != null) {
                latitudeEdit.setText(String.valueOf(currentCustomer
                        .getLatitude()));
                longitudeEdit.setText(String.valueOf(currentCustomer
                        .getLongitude()));
            }
        }

        // Applied after binding in either mode; it only acts in view mode.
        updateFieldVisibility();
        // A stale record starts a background fetch by remote id. When it finishes,
        // FetchDoneReceiver restarts this loader and this method runs again with the fresh row.
        if (currentCustomer.needsFetch()) {
            Intent serviceIntent = new Intent(this,
                    FetchCustomerService.class);
            serviceIntent.putExtra("remoteCustomerId",
                    currentCustomer.getRemoteId());

            FetchCustomerService.enqueue(this, serviceIntent);
        }

        refreshQuickLinks();
    }

    /**
     * Nothing to release: the cursor's values are copied into Customer objects and no adapter
     * holds the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            default:
                break;
        }
    }

    // endregion

    // region menus
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // All five customer action items are hidden after inflation, and the restricted-mode block
        // repeats the hide for four of them. Each rebuild also sets the progress spinner from
        // fetchInProgress.
        getMenuInflater().inflate(R.menu.customer, menu);
        menu.findItem(R.id.editCustomer).setVisible(false);
        menu.findItem(R.id.favorite).setVisible(false);
        menu.findItem(R.id.saveCustomer).setVisible(false);
        menu.findItem(R.id.discardCustomer).setVisible(false);
        menu.findItem(R.id.showCustomerOnMap).setVisible(false);
        setSupportProgressBarIndeterminateVisibility(fetchInProgress);
        if (fetchInProgress){
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
        }
        if (AppUtils.isRestricted(getApplicationContext())) {
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.saveCustomer).setVisible(false);
            menu.findItem(R.id.discardCustomer).setVisible(false);
            menu.findItem(R.id.editCustomer).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Save is posted to the handler instead of running inline, so it starts after this menu
        // callback has returned.
        if (itemId == R.id.saveCustomer) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AppUtils.trackAction("menuActionClick",
                            "save",
                            "From customer activity",
                            getClass().getSimpleName());
                    saveCustomer();
                }
            });
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.discardCustomer) {
            AppUtils.trackAction("menuActionClick",
                    "discard",
                    "From customer activity",
                    getClass().getSimpleName());
            leaveScreen(false);
        } else if (itemId == R.id.editCustomer) {
            AppUtils.trackAction("menuActionClick",
                    "editCustomer",
                    "From customer activity",
                    getClass().getSimpleName());
            // Entering edit mode restarts the loader, which rebinds the row into the edit widgets
            // while keeping the Customer objects unless they are stale. showFragments then swaps
            // in the edit fragment and its form.
            editMode = true;
            supportInvalidateOptionsMenu();

            getSupportLoaderManager().restartLoader(0, null, this);
            showFragments();
        } else if (itemId == R.id.favorite) {
            AppUtils.trackAction("menuActionClick",
                    "Favourite",
                    "From customer activity",
                    getClass().getSimpleName());
            // Toggle: null or false becomes true, true becomes false. The change is saved at once,
            // and returning true keeps the event from the base class.
            Boolean isFavorite = currentCustomer.isFavorite();
            currentCustomer.setFavorite(isFavorite == null || !isFavorite);
            customerRepository.saveCustomerDefault(currentCustomer, null);
            supportInvalidateOptionsMenu();
            return true;
        }else if(itemId == R.id.showCustomerOnMap){
            openMap();

        }
        // Every other item, home included after onBackPressed has run, also goes to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the map at the coordinates when both exist; otherwise it passes an address built from
     * the address parts. The customer's name is sent as the title in both cases.
     */
    public void openMap(){
        AppUtils.trackAction("actionClick", "viewMap", "From customer activity",getClass().getSimpleName());
        if(currentCustomer==null){
            return;
        }
        Intent mapIntent = new Intent(CustomerSummaryActivity.this, MapActivity.class);
        String title = currentCustomer.getName();
        mapIntent.putExtra("name", title);
        if (currentCustomer.getLatitude() != null
                && currentCustomer.getLongitude() != null) {
            mapIntent.putExtra("latitude", currentCustomer.getLatitude());
            mapIntent.putExtra("longitude", currentCustomer.getLongitude());

        }else{
            String address = AppUtils.buildAddress(currentCustomer.getStreet(), currentCustomer.getArea(), currentCustomer.getCity(), currentCustomer.getState(), currentCustomer.getDistrict(), currentCustomer.getCountry(), currentCustomer.getPinCode());
            mapIntent.putExtra("address", address);
        }
        startActivity(mapIntent);
    }

    /**
     * Opens the map location picker with the current coordinates and name, under request code 1.
     * onActivityResult writes the picked values into the coordinate boxes and the customer. It
     * needs currentCustomer to be loaded.
     */
    public void onModifyLocationButtonClick(View v) {
        AppUtils.trackAction("actionClick", "modifyLocation",
                "From customer activity", getClass().getSimpleName());
        Intent mapIntent = new Intent(this, LocationPickerFromMapActivity.class);
        mapIntent.putExtra("latitude", currentCustomer.getLatitude());
        mapIntent.putExtra("longitude", currentCustomer.getLongitude());
        mapIntent.putExtra("of", currentCustomer.getName());
        startActivityForResult(mapIntent, 1);
    }
    // endregion

    // region overridden lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: repositories and settings, the customer id and mode, the lookup
        // lists, all view references, labels and contact prefill, fragments, spinner adapters, and
        // only then the loader, whose callback relies on all of them.
        super.onCreate(savedInstanceState);

        self = this;
        actionListener = this;
        appContext = getApplicationContext();
        setContentView(R.layout.activity_summary_customer);
        EffortApplication.setCurrentActivity(null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        progressSpinner= (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        intentAction = getIntent().getAction();
        LinearLayout formContainer = (LinearLayout) findViewById(R.id.formHolderEdit);


        DayPlanCustomerDao.getInstance(self);
        DayPlannerDao.getInstance(self);
        customerTypeRepository = CustomerTypeDao.getInstance(getApplicationContext());
        territoryRepository = TerritoryDao.getInstance(getApplicationContext());
        customerRepository = CustomerRepository
                .getInstance(getApplicationContext());
        prefsHelper = SettingsStore.getInstance(getApplicationContext());
        countryRepository = CountryDao.getInstance(getApplicationContext());

        formRepository = FormSpecDao.getInstance(getApplicationContext());
        tagRepository = TagDao.getInstance(appContext);
        customerFieldStore = CustomerFieldStore.getInstance(getApplicationContext());

        CheckInLocationDao.getInstance(getApplicationContext());
        LocationsDao.getInstance(getApplicationContext());



        Button modifyLatlngButton = (Button) findViewById(R.id.modifyCustomerLocationButton);

        setButtonTextColor(modifyLatlngButton);
        customerLabel = prefsHelper.getHtmlString("label_customer_singular", "Customer");

        // A fresh start reads the intent extras. A re-creation restores the same values plus both
        // Customer objects written in onSaveInstanceState, so unsaved edits come back.
        if (savedInstanceState == null) {
            customerId = getIntent().getLongExtra("_id", 0);
            editMode = getIntent().getBooleanExtra("editMode", false);
            fromContact = getIntent().getBooleanExtra("fromContact", false);
            selectedContacts = (ArrayList<KeyValueHolder>) getIntent().
                    getSerializableExtra("selectedContact");

        } else {
            // The keys match onSaveInstanceState; the local id is saved as "localCustomerId", not
            // under the intent's "_id".
            customerId = savedInstanceState.getLong("localCustomerId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromContact = savedInstanceState.getBoolean("fromContact");
            selectedContacts = (ArrayList<KeyValueHolder>) savedInstanceState
                    .getSerializable("selectedContact");
            originalCustomer = (Customer) savedInstanceState
                    .getSerializable("originalCustomer");

            currentCustomer = (Customer) savedInstanceState
                    .getSerializable("currentCustomer");
        }

        // customerId 0 means a new customer and always opens in edit mode. For an existing id that
        // is gone from the device, finish() only schedules the close, and the rest of onCreate
        // still runs.
        if (customerId == 0) {
            // New customer
            editMode = true;
        } else {
            if (!customerRepository
                    .existsCustomerId(customerId)) {
                Toast.makeText(
                        this,
                        "The selected " + customerLabel.toLowerCase() + " no longer exists on the device.",
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

        getSupportActionBar().setTitle(customerLabel);

        customerViewLayout = (RelativeLayout) findViewById(R.id.customerViewLayout);

        // A restored customer supplies its name as the title at once; otherwise the label stays
        // until onLoadFinished sets the name in view mode.
        if(currentCustomer!=null){
            getSupportActionBar().setTitle(currentCustomer.getName());
        }

        // Lookup lists are loaded before the views and adapters that depend on them.
        customerTypes = customerTypeRepository.getMappedCustomerTypes();
        if (customerId != 0) {

            tags=tagRepository.getTagNamesForEntity(customerId);
        }
        territories = territoryRepository.getMappedTerritories();
        countries = countryRepository.getCountryNames();

        // The spinner hint goes in at index 0. selectCountry and copyFormToCustomer both rely on
        // position 0 meaning no country.
        countries.add(0, getString(R.string.countrySpinnerHint));

        findViewById(R.id.companyLayout);

        // View-mode rows and their value views: updateFieldVisibility hides the rows and
        // onLoadFinished fills the values.
        nameLayout = findViewById(R.id.nameLayout);
        nameTextView = (TextView) findViewById(R.id.nameTextView);

        customerIdLayout = findViewById(R.id.customerIdLayout);
        typeLayout = findViewById(R.id.typeLayout);
        typeTerritoryLayout = findViewById(R.id.typeTerritoryLayout);
        typeTextView = (TextView) findViewById(R.id.typeTextView);
        territoryTextView = (TextView) findViewById(R.id.typeTextView1);

        customerIdTextView = (TextView) findViewById(R.id.customerIdTextView);

        phoneLayout = findViewById(R.id.phoneLayout);
        phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        addressLayout = findViewById(R.id.addressLayout);
        streetLayout = findViewById(R.id.streetLayout);

        tagLayout = findViewById(R.id.tagLayout);
        tagsTextView = (TextView) findViewById(R.id.tagsTextView);
        parentLayout = findViewById(R.id.parentLayout);
        parentTextView = (TextView) findViewById(R.id.parentTextView);
        isParentLayout = findViewById(R.id.isParentLayout);
        isParentTextView = (TextView) findViewById(R.id.isParentTextView);

        streetTextView = (TextView) findViewById(R.id.streetTextView);
        areaLayout = findViewById(R.id.areaLayout);
        areaTextView = (TextView) findViewById(R.id.areaTextView);
        landmarkLayout = findViewById(R.id.landmarkLayout);
        landmarkTextView = (TextView) findViewById(R.id.landmarkTextView);
        cityLayout = findViewById(R.id.cityLayout);
        cityTextView = (TextView) findViewById(R.id.cityTextView);
        stateLayout = findViewById(R.id.stateLayout);
        stateTextView = (TextView) findViewById(R.id.stateTextView);
        districtLayout = findViewById(R.id.districtLayout);
        districtTextView = (TextView) findViewById(R.id.districtTextView);
        pinCodeLayout = findViewById(R.id.pinCodeLayout);
        pinCodeTextView = (TextView) findViewById(R.id.pinCodeTextView);
        countryLayout = findViewById(R.id.countryLayout);
        countryTextView = (TextView) findViewById(R.id.countryTextView);
        contactLayout = findViewById(R.id.pcLayout);
        primaryFirstNameLayout = findViewById(R.id.pcFirstNameLayout);

        primaryFirstNameTextView = (TextView) findViewById(
                R.id.pcFirstNameTextView);

        primaryLastNameLayout = findViewById(R.id.pcLastNameLayout);
        primaryLastNameTextView = (TextView) findViewById(
                R.id.pcLastNameTextView);

        primaryTitleLayout = findViewById(R.id.pcTitleLayout);
        primaryTitleTextView = (TextView) findViewById(R.id.pcTitleTextView);
        primaryPhoneLayout = findViewById(R.id.pcPhoneLayout);
        primaryPhoneTextView = (TextView) findViewById(R.id.pcPhoneTextView);
        primaryEmailLayout = findViewById(R.id.pcEmailLayout);
        primaryEmailTextView = (TextView) findViewById(R.id.pcEmailTextView);

        secondaryContactLayout = findViewById(R.id.scLayout);
        secondaryFirstNameLayout = findViewById(R.id.scFirstNameLayout);

        secondaryFirstNameTextView = (TextView) findViewById(
                R.id.scFirstNameTextView);

        secondaryLastNameLayout = findViewById(R.id.scLastNameLayout);
        secondaryLastNameTextView = (TextView) findViewById(
                R.id.scLastNameTextView);

        secondaryTitleLayout = findViewById(R.id.scTitleLayout);
        secondaryTitleTextView = (TextView) findViewById(R.id.scTitleTextView);
        secondaryPhoneLayout = findViewById(R.id.scPhoneLayout);
        secondaryPhoneTextView = (TextView) findViewById(R.id.scPhoneTextView);
        secondaryEmailLayout = findViewById(R.id.scEmailLayout);
        secondaryEmailTextView = (TextView) findViewById(R.id.scEmailTextView);

        locationLayout = findViewById(R.id.locationLayout);
        latitudeTextView = (TextView) findViewById(R.id.latitudeTextView);
        longitudeTextView = (TextView) findViewById(R.id.longitudeTextView);

        // The map button in the address section is hidden in view mode once coordinates exist and
        // the address section is visible.
        viewMapAddressButton = findViewById(R.id.viewMapButtonInAddressSection);
        setButtonTextColor((Button) viewMapAddressButton);
        Button viewMapLatLngButton = findViewById(R.id.viewMapButtonInLatLngSection);
        setButtonTextColor(viewMapLatLngButton);
        // Edit mode
        addressEditLayout = findViewById(R.id.addressEditLayout);
        primaryEditLayout = findViewById(R.id.pcEditLayout);
        secondaryEditLayout = findViewById(R.id.scEditLayout);
        locationEditSectionLayout = findViewById(R.id.locationEditSectionLayout);

        // Each edit field keeps its layout and its widget separately: visibility is switched on
        // the layout, while values are read from and written to the widget.
        nameEditLayout = findViewById(R.id.nameEditLayout);
        nameEdit = (EditText) findViewById(R.id.nameEditText);
        AppUtils.bindEditField(nameEditLayout, nameEdit, appContext);
        typeEditLayout = findViewById(R.id.typeEditLayout);
        typeTerritoryEditLayout = findViewById(R.id.typeTerritoryEditLayout);
        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        AppUtils.bindEditField(typeEditLayout, typeSpinner, appContext);
        typeTerritorySpinner = (Spinner) findViewById(R.id.typeTerritorySpinner);
        AppUtils.bindEditField(typeTerritoryEditLayout, typeTerritorySpinner, appContext);
        phoneEditLayout = findViewById(R.id.phoneEditLayout);
        phoneEdit = (EditText) findViewById(R.id.phoneEditText);
        AppUtils.bindEditField(phoneEditLayout, phoneEdit, appContext);

        streetEditLayout = findViewById(R.id.streetEditLayout);
        streetEdit = (EditText) findViewById(R.id.streetEditText);
        AppUtils.bindEditField(streetEditLayout, streetEdit, appContext);

        areaEditLayout = findViewById(R.id.areaEditLayout);
        areaEdit = (EditText) findViewById(R.id.areaEditText);
        AppUtils.bindEditField(areaEditLayout, areaEdit, appContext);

        landmarkEditLayout = findViewById(R.id.landmarkEditLayout);
        landmarkEdit = (EditText) findViewById(R.id.landmarkEditText);
        AppUtils.bindEditField(landmarkEditLayout, landmarkEdit, appContext);

        cityEditLayout = findViewById(R.id.cityEditLayout);
        cityEdit = (EditText) findViewById(R.id.cityEditText);
        AppUtils.bindEditField(cityEditLayout, cityEdit, appContext);

        stateEditLayout = findViewById(R.id.stateEditLayout);
        stateEditText = (EditText) findViewById(R.id.stateEditText);
        AppUtils.bindEditField(stateEditLayout, stateEditText, appContext);

        districtEditLayout = findViewById(R.id.districtEditLayout);
        districtEdit = (EditText) findViewById(R.id.districtEditText);
        AppUtils.bindEditField(districtEditLayout, districtEdit, appContext);

        pinCodeEditLayout = findViewById(R.id.pinCodeEditLayout);
        pinCodeEdit = (EditText) findViewById(R.id.pinCodeEditText);
        AppUtils.bindEditField(pinCodeEditLayout, pinCodeEdit, appContext);

        countryEditLayout = findViewById(R.id.countryEditLayout);
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        AppUtils.bindEditField(countryEditLayout, countrySpinner, appContext);
        primaryFirstNameEditLayout = findViewById(R.id.pcFirstNameEditLayout);
        primaryFirstNameEdit = (EditText) findViewById(
                R.id.pcFirstNameEditText);
        AppUtils.bindEditField(primaryFirstNameEditLayout, primaryFirstNameEdit, appContext);

        primaryLastNameEditLayout = findViewById(R.id.pcLastNameEditLayout);
        primaryLastNameEdit = (EditText) findViewById(
                R.id.pcLastNameEditText);
        AppUtils.bindEditField(primaryLastNameEditLayout, primaryLastNameEdit, appContext);

        primaryTitleEditLayout = findViewById(R.id.pcTitleEditLayout);
        primaryTitleEdit = (EditText) findViewById(R.id.pcTitleEditText);
        AppUtils.bindEditField(primaryTitleEditLayout, primaryTitleEdit, appContext);

        primaryPhoneEditLayout = findViewById(R.id.pcPhoneEditLayout);
        primaryPhoneEdit = (EditText) findViewById(R.id.pcPhoneEditText);
        AppUtils.bindEditField(primaryPhoneEditLayout, primaryPhoneEdit, appContext);

        primaryEmailEditLayout = findViewById(R.id.pcEmailEditLayout);
        primaryEmailEdit = (EditText) findViewById(R.id.pcEmailEditText);
        AppUtils.bindEditField(primaryEmailEditLayout, primaryEmailEdit, appContext);

        secondaryFirstNameEditLayout = findViewById(R.id.scFirstNameEditLayout);
        secondaryFirstNameEdit = (EditText) findViewById(
                R.id.scFirstNameEditText);
        AppUtils.bindEditField(secondaryFirstNameEditLayout, secondaryFirstNameEdit, appContext);

        secondaryLastNameEditLayout = findViewById(R.id.scLastNameEditLayout);
        secondaryLastNameEdit = (EditText) findViewById(
                R.id.scLastNameEditText);
        AppUtils.bindEditField(secondaryLastNameEditLayout, secondaryLastNameEdit, appContext);

        secondaryTitleEditLayout = findViewById(R.id.scTitleEditLayout);
        secondaryTitleEdit = (EditText) findViewById(R.id.scTitleEditText);
        AppUtils.bindEditField(secondaryTitleEditLayout, secondaryTitleEdit, appContext);

        secondaryPhoneEditLayout = findViewById(R.id.scPhoneEditLayout);
        secondaryPhoneEdit = (EditText) findViewById(R.id.scPhoneEditText);
        AppUtils.bindEditField(secondaryPhoneEditLayout, secondaryPhoneEdit, appContext);

        secondaryEmailEditLayout = findViewById(R.id.scEmailEditLayout);
        secondaryEmailEdit = (EditText) findViewById(R.id.scEmailEditText);
        AppUtils.bindEditField(secondaryEmailEditLayout, secondaryEmailEdit, appContext);

        // The location edit boxes are filled by the loader binding and by the map picker result.
        locationEditLayout = findViewById(R.id.locationEditLayout);
        latitudeEdit = (EditText) findViewById(R.id.latitudeEditText);
        longitudeEdit = (EditText) findViewById(R.id.longitudeEditText);


        // Quick-link containers, filled by setupQuickLinks in refreshQuickLinks.
        headerQuickLinks = findViewById(R.id.headerQuickLinks);
        expandQuickLinks = findViewById(R.id.expandQuickLinks);
        quickLinksView= findViewById(R.id.quickLinksViewId);
        quickLinksLayout = (LinearLayout) findViewById(R.id.quickLinksLayout);




        // Captions are marked once the views exist. In the contacts flow the name and phone boxes
        // are prefilled from the current contact. The contact intent carries no "_id", so the
        // loader takes its empty-cursor path and leaves those values in place.
        bindFieldLabels();
        if(fromContact){
            showContact(selectedContacts,false);
        }
        // Both fragments are resolved before showFragments, which needs both of them.
        viewFragment = (ViewCustomerSummaryFragment) getSupportFragmentManager()
                .findFragmentById(R.id.viewCustomerFragment);
        editFragment = (EditCustomerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.editCustomerFragment);






        showFragments();

        // Adapters are set here, before initLoader, because the edit-mode binding selects spinner
        // rows by position.
        if (customerTypes != null && customerTypes.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, buildTypeList());

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);
            typeEditLayout.setVisibility(View.VISIBLE);
        } else {
            typeEditLayout.setVisibility(View.GONE);
        }

        if (territories != null && territories.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    buildTerritoryList());

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            typeTerritorySpinner.setAdapter(adapter);
            typeTerritoryEditLayout.setVisibility(View.VISIBLE);
        } else {
            typeTerritoryEditLayout.setVisibility(View.GONE);
        }


        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);

        countryAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // Starts loader 0 for this customer. The edit menu action later restarts it with restartLoader.
        getSupportLoaderManager().initLoader(0, null, this);

        // A fetch started earlier may still be running; the menu then shows the spinner until the
        // done broadcast arrives.
        fetchInProgress = AppUtils.isServiceRunning(getApplicationContext(), FetchCustomerService.class.getName());


        viewAllDetailsButton = (Button) findViewById(
                R.id.View_all_details);

        // Opens the full customer screen for the "_id" extra of the launching intent, or 0 when
        // the intent has no extras. The "add_day_planer" action is matched ignoring case and
        // forwarded. "viewRoutePlan" must match exactly and also forwards the route plan id from
        // the extras.
        viewAllDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long _id=0;
                if (getIntent().getExtras() != null) {
                    _id = getIntent().getExtras().getLong("_id");
                }
                Intent intent = new Intent(CustomerSummaryActivity.this, CustomerActivity.class);
                intent.putExtra("_id", _id);
                if (intentAction != null && intentAction.equalsIgnoreCase("add_day_planer")) {

                    intent.setAction("add_day_planer");
                } else if (intentAction != null && intentAction.equals("viewRoutePlan")) {
                    intent.setAction("viewRoutePlan");
                    intent.putExtra(CustomerActivities.ROUTE_PLAN_EXTRA,
                            getIntent().getExtras().getLong(CustomerActivities.ROUTE_PLAN_EXTRA));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Drives the contacts flow, one contact per activity instance. With clearActivity false it
     * prefills name and phone from the contact at contactIndex. With true it finishes this
     * instance and, unless this was the last contact, starts a fresh instance for the next index.
     * Example: with three contacts and this instance at 1, it launches with contactsCount 2; the
     * instance at 2 equals size - 1, so it logs the screen event and stops.
     */
    private void showContact(ArrayList<KeyValueHolder> selectedContacts, Boolean clearActivity) {

        contactIndex = getIntent().getIntExtra("contactsCount",0);


        if(clearActivity) {
            finish();
            if(contactIndex == selectedContacts.size()-1){
                AppUtils.logScreenEvent(getApplicationContext(), "CustomerSummaryActContacts");
                return;
            }
            Intent intent = new Intent(CustomerSummaryActivity.this, CustomerSummaryActivity.class);
            intent.putExtra("contactsCount",++contactIndex);
            intent.putExtra("fromContact", true);
            intent.putExtra("selectedContact", selectedContacts);
            startActivity(intent);

        }else{
            // The key goes to the name box and the value to the phone box.
            KeyValueHolder selectedContact = selectedContacts.get(contactIndex);
            nameEdit.setText(selectedContact.getKey());
            phoneEdit.setText(selectedContact.getValue());
        }

    }

    @Override
    public void onBackPressed() {
        // In edit mode the widgets are copied into the working copy first, so hasChanges sees the
        // typed values. Unchanged edits leave quietly through leaveScreen(true).
        if (editMode) {
            copyFormToCustomer();
            if (hasChanges()) {
                DialogFragment saveNewFragment = UnsavedChangesDialogFragment
                        .newInstance(R.string.alert_dialog_title);

                saveNewFragment.show(getSupportFragmentManager(), "dialog");
            } else {
                leaveScreen(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.checkSession(this);
        EffortApplication.onActivityResumed();
        AppUtils.refreshAppState(self);
        AppUtils.startSessionWatch(this);

        // Registered only while the screen is resumed, and paired with the unregister in onPause.
        IntentFilter filter = new IntentFilter(
                "in.dorsanex.effortplus.FETCH_CUSTOMER_DONE");
        LocalBroadcastManager.getInstance(self)
                .registerReceiver(fetchDoneReceiver, filter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what onCreate restores. In edit mode the widgets are copied into currentCustomer
        // before it is written, so typed but unsaved values survive re-creation. originalCustomer
        // is written untouched, so hasChanges still compares against the loaded record.
        outState.putLong("localCustomerId", customerId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromContact", fromContact);
        outState.putSerializable("selectedContact", selectedContacts);
        outState.putSerializable("originalCustomer", originalCustomer);
        if(editMode){
            copyFormToCustomer();
        }

        outState.putSerializable("currentCustomer", currentCustomer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);

        try {
            LocalBroadcastManager.getInstance(self)
                    .unregisterReceiver(fetchDoneReceiver);
        } catch (IllegalArgumentException iae) {
            // The receiver may not be registered.
        }
    }

    @Override
    public void onClick(View v) {
        // Shared by the address part views, the coordinate views and the address section.
        // Coordinates win when both are set; otherwise the name and the joined addressText are
        // sent. With neither, the tap does nothing.
        if(currentCustomer.getLatitude()!=null && currentCustomer.getLongitude()!=null || !TextUtils.isEmpty(addressText)){
            Intent activity = new Intent(
                    this,
                    MapActivity.class);
            if(currentCustomer.getLatitude()!=null && currentCustomer.getLongitude()!=null){
                activity.putExtra("latitude",
                        currentCustomer.getLatitude());
                activity.putExtra("longitude",
                        currentCustomer.getLongitude());
            }else{
                activity.putExtra("name",
                        currentCustomer.getName());
                activity.putExtra("address",
                        addressText);
            }


            startActivity(activity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the map picker from onModifyLocationButtonClick and 1001 the location
        // capture from onSyncRequested. Other codes and results other than RESULT_OK are ignored.
        EffortApplication.setCurrentActivity(null);

        if (resultCode == RESULT_OK && requestCode == 1) {

            if (intent != null) {

                // The picker returns the coordinates as strings. The boxes show them as given,
                // while the customer gets parsed Double values.
                String latitude = intent
                        .getStringExtra("latitude");
                String longitude = intent
                        .getStringExtra("longitude");

                latitudeEdit.setText(latitude);
                longitudeEdit.setText(longitude);

                Double changedLatitude, changedLongitude;
                changedLatitude = changedLongitude = null;
                // Parsing stops at the first unreadable value. A bad latitude leaves both null; a
                // bad longitude keeps the parsed latitude and a null longitude. Example: "12.5"
                // and "x" store 12.5 and null.
                try {
                    changedLatitude = Double
                            .parseDouble(latitude);
                    changedLongitude = Double
                            .parseDouble(longitude);
                } catch (NumberFormatException e) {
                }

                currentCustomer.setLatitude(changedLatitude);


                currentCustomer.setLongitude(changedLongitude
                );

            }
        }else if (resultCode == RESULT_OK && requestCode == 1001) {

            if (intent != null) {
                CurrentLocationCallback currentLocationCallback = (CurrentLocationCallback) intent.getSerializableExtra("object");

                Location location = intent.getParcelableExtra("location");

                // The callback carries what the check-in flow needs to continue (title, local
                // customer id, action and options), and the captured location comes from the
                // result intent.
                if(currentLocationCallback!=null){
                    AppUtils.handleLocationCallback(currentLocationCallback.getTitle(),currentLocationCallback.getLocalCustomerId(),self,actionListener,currentLocationCallback.getAction(),currentLocationCallback.getCheckInOutContinueOptionsDto(),location,currentLocationCallback);


                }else{
                    Toast.makeText(getApplicationContext(),
                            "No. Callback object is Null, "+currentLocationCallback,
                            Toast.LENGTH_LONG).show();

                }
            }

        }

    }

    // endregion


}
