/*
 * Drives a customer search and edit screen. A cursor loader fetches one customer row by local id.
 * Menu actions submit a search, save, discard, toggle the favorite flag or switch into edit mode.
 * Date, time, employee, entity, form and location pickers write their choices into the currently
 * active form field. activeField ties these together: focus changes and picker button clicks set
 * it, and the date and time callbacks later write into it. After a value changes, showDataAsync
 * runs only when other fields' filtering or visibility depends on that field and the matching
 * auto-refresh flag is on.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdvancedCustomerSearchActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private long customerId;
    // Set once a refresh has been posted from a focus change
    private boolean isEditable;
    /**
     * Form id handed to FormsActivity when a form picker button is clicked.
     */
    private long formId;
    /**
     * Paired with a field's visibility dependency to decide whether changing that field triggers
     * showDataAsync.
     */
    boolean autoRefreshEnabled;
    /**
     * Paired with a field's filtering dependency to decide whether changing that field triggers
     * showDataAsync.
     */
    boolean autoRefreshOnEdit;
    private View anchorView;
    private EditText customerNameEdit;
    /**
     * Layout params for the picker buttons added to a field row.
     */
    LinearLayout.LayoutParams rowLayoutParams;
    /**
     * Field that the next date, time or picker result is written into; set when a field gains
     * focus and when a picker button is clicked.
     */
    FormField2 activeField;
    private Customer originalCustomer;
    /**
     * Customer being shown or edited; read by the map buttons, the favorite toggle and
     * instance-state saving.
     */
    private Customer currentCustomer;
    private CustomerRepository customerStore;
    private CustomerTypeDao customerTypeRepository;
    private SettingsStore labelStore;
    /**
     * Iterated in the default menu branch to match a clicked item id to a customer type.
     */
    private List<CustomerType> customerTypes;
    /**
     * Customer type menu items act as filters only when this count is above one.
     */
    private int filterMenuCount;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    /**
     * Formats the stored value of a plain time button field, separate from the display format used
     * on the button.
     */
    private SimpleDateFormat remoteTimeFormat;
    private boolean editable;
    private EditText searchEditText;
    AlertDialog alertDialog;
    private FieldsDao fieldsDao;
    private View formView;
    private SectionFieldDao sectionFieldDao;
    private SectionFieldValueStore sectionFieldValueStore;
    Context activityContext;
    Context appContext;
    /**
     * While true, onFocusChange returns at once without changing the active field or reading
     * values.
     */
    private boolean ignoreFocusChanges;
    /**
     * Last view that gained focus; a focus loss on this same view is what posts the deferred
     * refresh check.
     */
    private View lastFocusedFieldView;
    /**
     * Local customer id that the loader appends to the content URI; saved in instance state as
     * "localCustomerId".
     */
    private long customerId2;
    /**
     * Set by the edit menu action; when true, form fields are saved before the customer is written
     * to instance state.
     */
    private boolean editMode;
    // Ids of the sub-views of a field that can hold the focus
    private Integer viewSubViewId = 1;
    private Integer deleteSubViewId = 2;
    private Integer captureSubViewId = 3;
    private Integer pickSubViewId = 4;
    /**
     * Turns on the verbose log written when a focus change posts a refresh.
     */
    boolean debugLogging = true;

    /**
     * Tells showDataAsync what triggered a refresh; every refresh in this code passes FromNormal.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll;
    }

    /**
     * Ignores the loader id and args, so restarting loader 0 always reloads the single row for
     * customerId2, with the full contract projection and no selection or sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Appending + "" turns the long id into the last path segment; an id of 42 queries the
        // content URI ending in "/42".
        return new CursorLoader(getApplicationContext(),
                Uri.withAppendedPath(EffortProvider.CustomerContract.contentUri, customerId2 + ""),
                EffortProvider.CustomerContract.projection, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_search, menu);
        return true;
    }

    /**
     * Handles two field shapes: a plain date button stores only the date, while a date-time layout
     * keeps its stored time of day and replaces only the date part.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every time field, so the stored date sits at midnight with no
        // milliseconds left over from the current time.
        cal.clear();
        // The picker's month is zero-based, the same as Calendar.MONTH, so it is passed through
        // unchanged.
        cal.set(year, monthOfYear, dayOfMonth);
        if (activeField != null && activeField.getView() != null && activeField.getView() instanceof Button) {
            //Update FormField
            activeField.setRemoteValue(AppUtils.formatRemoteDate(cal.getTime()));
            ((Button) activeField.getView())
                    .setText(dateFormat.format(cal.getTime()));
            resetAndRefresh(activeField);
            // && binds tighter than ||, so this reads (autoRefreshOnEdit and filtering depends on
            // the field) or (autoRefreshEnabled and visibility depends on it).
            if (autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis()
                    || autoRefreshEnabled
                    && activeField.isVisibilityOfOtherFieldsDependsOnThis()) {
                showDataAsync(RefreshSource.FromNormal);
            }
        } else if (activeField != null && activeField.getView() != null
                && activeField.getView() instanceof LinearLayout) {
            //Update FormField
            Date selectedDate = null;
            // The stored value supplies the time of day; when it is empty, the current time is
            // used instead.
            String date = activeField.getRemoteValue();
            if (!TextUtils.isEmpty(date)) {
                selectedDate = DateUtils2.parseDateTime(date);
            } else {
                selectedDate = Calendar.getInstance().getTime();
            }
            // For a stored value at 14:45, the result keeps 14:45 and takes year, month and day
            // from the picker.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(selectedDate);
            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, monthOfYear);
            cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            activeField.setRemoteValue(DateUtils2.formatDateTime(cal2.getTime()));
            LinearLayout layout = (LinearLayout) activeField.getView();
            Button pickDateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button pickTimeButton = (Button) layout.findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                pickDateButton.setText(getString(R.string.pick_date_text));
                pickTimeButton.setText(getString(R.string.pick_time_text));
            } else {
                // Re-parses the stored string so both buttons show exactly what is saved, in the
                // user's date and time display formats.
                Date d1 = DateUtils2.parseDateTime(activeField.getRemoteValue());
                SimpleDateFormat pickerDateFormat = AppUtils.getDateFormat(getApplicationContext());
                SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                pickDateButton.setText(pickerDateFormat.format(d1));
                pickTimeButton.setText(timeFormat.format(d1));
            }
        }
        // Returns focus to the field after the dialog closes, so the focus tracking in
        // onFocusChange stays consistent.
        requestFieldFocus();
    }

    /**
     * Maps the view back to its field and ignores views with no field or events during suppressed
     * periods. On gain it records the active field and view. On loss it loads attachments and, for
     * text inputs, reads the typed value. The first loss on the last focused view posts one
     * deferred refresh check; once isEditable is set, this method posts no further refresh.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        FormField2 field = getItemFromView(v);
        if (field == null) {
            return;
        }
        if (ignoreFocusChanges) {
            return;
        }
        if (!hasFocus) {
            loadAttachments(field);
        }
        if (hasFocus) {
            if (!ignoreFocusChanges) {
                activeField = field;
            }
            lastFocusedFieldView = v;
        }
        // Only text inputs hold typed values that must be read back on blur; button fields get
        // their values through picker callbacks.
        if (!hasFocus && v instanceof EditText) {
            readFieldValue(field, false);
            resetAndRefresh(field);
        }
        if (isEditable) {
            return;
        }
        if (!hasFocus) {
            if (lastFocusedFieldView == v) {
                isEditable = true;
                // Posting to the main handler runs the dependency check after the current focus
                // transition completes, not inside the focus callback.
                AppUtils.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (autoRefreshOnEdit && field.isFilteringOfOtherFieldsDependsOnThis()
                                || autoRefreshEnabled
                                && field.isVisibilityOfOtherFieldsDependsOnThis()) {
                            if (debugLogging) {
                                Log.v("observe", "showdata from onfocus change ");
                            }
                            showDataAsync(RefreshSource.FromNormal);
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs currentCustomer to be set. Sends its coordinates and name to the map location picker;
     * the result comes back with request code 1.
     */
    public void onModifyLocationButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "modifyLocation", "From advanced customer search", getClass().getSimpleName());

        Intent intent = new Intent(this, LocationPickerFromMapActivity.class);
        intent.putExtra("latitude", currentCustomer.getLatitude());
        intent.putExtra("longitude", currentCustomer.getLongitude());
        intent.putExtra("of", currentCustomer.getName());
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch except favorite falls through to the super call at the end.
        switch (item.getItemId()) {
            case R.id.action_search:
                AppUtils.trackEvent("menuActionClick", "advancedCustomerSearch", "From advanced customer search", getClass().getSimpleName());
                // Focusing the search box first makes the field being edited lose focus, so
                // onFocusChange reads its value before the keyboard is hidden, fields are saved
                // and the search runs.
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                saveFormFields();
                submitSearch();
                break;

            case R.id.saveCustomer:
                AppUtils.trackEvent("menuActionClick", "save", "From advanced customer search", getClass().getSimpleName());
                saveCustomer();
                break;

            case R.id.discardCustomer:
                AppUtils.trackEvent("menuActionClick", "discard", "From advanced customer search", getClass().getSimpleName());
                exitForm();
                break;

            case R.id.editCustomer:
                AppUtils.trackEvent("menuActionClick", "editCustomer", "From advanced customer search", getClass().getSimpleName());
                // Edit mode rebuilds the menu, reloads the customer row and removes the search
                // fragment, in that order.
                editMode = true;
                supportInvalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, this);
                removeSearchFragment();
                break;

            case R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From advanced customer search", getClass().getSimpleName());
                Boolean isFavorite = currentCustomer.getFavorite();
                // A null favorite flag counts as false, so toggling null stores true; the customer
                // is saved at once and the menu is rebuilt to show the new state.
                currentCustomer.setFavorite(!(isFavorite != null && isFavorite));
                customerStore.saveCustomerDefault(currentCustomer, null);
                supportInvalidateOptionsMenu();
                // Returns directly and skips the super call.
                return true;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                // With two or more type filters, clicking a type item flips its check mark, stores
                // the new state for that type id and reloads the loader.
                if (filterMenuCount > 1) {
                    for (CustomerType customerType : customerTypes) {
                        if (item.getItemId() == customerType.getMenuItemId()) {
                            item.setChecked(!item.isChecked());
                            customerTypeRepository.setChecked(customerType.getTypeId(), item.isChecked());
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume steps run in a fixed order: prepare, mark the application resumed, check and
        // refresh resume state, then finish.
        AppUtils.prepareResume(this);
        EffortApplication.activityResumed();
        AppUtils.checkResumeState(activityContext);
        AppUtils.refreshResumeState(activityContext);
        AppUtils.finishResume(this);
        // Reloads on every resume so changes made while another screen was in front are shown.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("localCustomerId", customerId2);
        bundle.putBoolean("editMode", editMode);
        bundle.putSerializable("originalCustomer", originalCustomer);
        if (editMode) {
            // Runs before currentCustomer is serialized, so anything saveFormFields updates on
            // that object is included in the bundle.
            saveFormFields();
        }
        bundle.putSerializable("currentCustomer", currentCustomer);
    }

    /**
     * A plain time button stores the time through remoteTimeFormat. A date-time layout keeps its
     * stored date and replaces only the hour and minute.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (activeField != null && activeField.getView() != null && activeField.getView() instanceof Button) {
            //Update FormField
            activeField.setRemoteValue(remoteTimeFormat.format(AppUtils.toTime(hour, minute)));
            ((Button) activeField.getView())
                    .setText(dateTimeFormat.format(AppUtils.toTime(hour, minute)));
            resetAndRefresh(activeField);
            if (autoRefreshOnEdit && activeField.isFilteringOfOtherFieldsDependsOnThis()
                    || autoRefreshEnabled
                    && activeField.isVisibilityOfOtherFieldsDependsOnThis()) {
                showDataAsync(RefreshSource.FromNormal);
            }
        } else if (activeField != null && activeField.getView() != null
                && activeField.getView() instanceof LinearLayout) {
            //Update FormField
            Date selectedDate = null;
            String date = activeField.getRemoteValue();
            if (!TextUtils.isEmpty(date)) {
                selectedDate = DateUtils2.parseDateTime(date);
            } else {
                selectedDate = Calendar.getInstance().getTime();
            }
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(selectedDate);
            cal2.set(Calendar.HOUR_OF_DAY, hour);
            cal2.set(Calendar.MINUTE, minute);
            // Zeroing seconds and milliseconds means a stored 09:15:37 becomes 18:05:00 after
            // 18:05 is picked.
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            activeField.setRemoteValue(DateUtils2.formatDateTime(cal2.getTime()));
            LinearLayout layout = (LinearLayout) activeField.getView();
            Button pickDateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button pickTimeButton = (Button) layout.findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                pickDateButton.setText(getString(R.string.pick_date_text));
                pickTimeButton.setText(getString(R.string.pick_time_text));
            } else {
                Date d1 = DateUtils2.parseDateTime(activeField.getRemoteValue());
                SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                pickDateButton.setText(dateFormat.format(d1));
                pickTimeButton.setText(timeFormat.format(d1));
            }
        }
        requestFieldFocus();
    }

    /**
     * Does nothing without a customer. Sends coordinates when both are present; otherwise builds
     * an address from street through country for MapActivity to locate.
     */
    public void onViewMapButtonClick(View view) {
        if (currentCustomer == null) {
            return;
        }
        AppUtils.trackEvent("actionClick", "viewMap", "From advanced customer search", getClass().getSimpleName());

        Intent mapsIntent = new Intent(this, MapActivity.class);
        mapsIntent.putExtra("name", currentCustomer.getName());
        if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
            mapsIntent.putExtra("latitude", currentCustomer.getLatitude());
            mapsIntent.putExtra("longitude", currentCustomer.getLongitude());
        } else {
            mapsIntent.putExtra("address", AppUtils.buildAddress(currentCustomer.getStreet(),
                    currentCustomer.getArea(), currentCustomer.getLandmark(), currentCustomer.getPincode(),
                    currentCustomer.getCity(), currentCustomer.getState(), currentCustomer.getCountry()));
        }
        startActivity(mapsIntent);
    }

    /**
     * Adds a borderless button to the row and makes it the field's view. On click, the field
     * becomes active before the employee list opens in pick mode with request code 11, so
     * activeField names this field when the result returns.
     */
    void addEmployeePicker(final FormField2 field, final LinearLayout myInflatedView) {
        Button addRemoteButton = new Button(this);
        // setAllCaps is only available from API 14 on.
        if (Build.VERSION.SDK_INT >= 14) {
            addRemoteButton.setAllCaps(true);
        }
        // Background resource 0 removes the default button background, leaving the look to
        // styleFieldButton and the primary text color.
        addRemoteButton.setBackgroundResource(0);
        addRemoteButton.setTextColor(getPrimaryColor());
        addRemoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activeField = field;
                resetAndRefresh(field);

                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EmployeesActivity.class);
                intent.setAction("pick");
                startActivityForResult(intent, 11);
            }
        });
        myInflatedView.addView(addRemoteButton, rowLayoutParams);
        field.setView(addRemoteButton);
        AppUtils.styleFieldButton(myInflatedView, addRemoteButton, appContext);
    }

    /**
     * Sets up a file field's view, delete, capture and pick buttons. Delete, capture and pick are
     * disabled when the field has editable 0, the edit state is 2, or it is a remote field
     * (remoteField 1).
     */
    void updateButtonStates(FormField2 field, int editState) {
        LinearLayout fileLayout = (LinearLayout) field.getView();
        MediaValue mediaObject = field.getFile();

        LinearLayout fileEditLayout = (LinearLayout) fileLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton3 = (Button) fileLayout.findViewById(R.id.view_button);
        Button deleteButton2 = (Button) fileLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button) fileLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) fileLayout.findViewById(R.id.pick_button);

        // The edit controls show only when media exists locally or has a media id; view is enabled
        // only with a local path, so server-only media shows delete but not view.
        if (mediaObject != null
                && (!TextUtils.isEmpty(mediaObject.getLocalMediaPath()) || mediaObject.getMediaId() != null)) {
            fileEditLayout.setVisibility(View.VISIBLE);
            viewButton3.setEnabled(!TextUtils.isEmpty(mediaObject.getLocalMediaPath()));
            if ((field.getEditable() != null && field.getEditable() == 0)
                    || editState == 2
                    || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
                deleteButton2.setEnabled(false);
            } else {
                deleteButton2.setEnabled(true);
            }
            fileEditLayout.setVisibility(View.VISIBLE);
        } else {
            fileEditLayout.setVisibility(View.GONE);
        }

        if ((field.getEditable() != null && field.getEditable() == 0)
                || editState == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
        }
        // A false "pickFromGallary" setting disables picking even on editable fields; a missing
        // setting counts as true.
        if (!labelStore.getBoolean("pickFromGallary", true)) {
            pickButton.setEnabled(false);
        }
        viewButton3.setTextColor(field.getColor());
        deleteButton2.setTextColor(field.getColor());
        captureButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());

        // Binding may supply new button instances, so the remembered sub-view id selects the new
        // button to refocus; an id of 3 restores focus to capture.
        if (activeField != null && field.equals(activeField)
                && activeField.getSubView() != null && activeField.getSubViewId() != null) {
            if (activeField.getSubViewId() == viewSubViewId) {
                activeField.setSubView(viewButton3);
                field.setSubView(viewButton3);
            } else if (activeField.getSubViewId() == deleteSubViewId) {
                activeField.setSubView(deleteButton2);
                field.setSubView(deleteButton2);
            } else if (activeField.getSubViewId() == captureSubViewId) {
                activeField.setSubView(captureButton);
                field.setSubView(captureButton);
            } else if (activeField.getSubViewId() == pickSubViewId) {
                activeField.setSubView(pickButton);
                field.setSubView(pickButton);
            }
            requestFieldFocus();
        }
    }

    /**
     * Adds a borderless entity picker button to the row. On click, current field values are
     * updated first, then filter criteria are loaded before the entity list opens with request
     * code 5.
     */
    void addEntityPicker(final FormField2 field, final LinearLayout myInflatedView, final int viewAnswer, final int customerId) {
        Button addRemoteButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            addRemoteButton.setAllCaps(true);
        }
        addRemoteButton.setBackgroundResource(0);
        addRemoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateFieldValues(false);
                activeField = field;
                resetAndRefresh(field);
                List<FilterCriteria> fcs = new ArrayList<FilterCriteria>();
                // viewAnswer 1 loads lookups without a customer, 2 passes customerId, and any
                // other value sends an empty criteria list.
                if (viewAnswer == 1) {
                    fcs = loadLookupValues(field, 1, null);
                } else if (viewAnswer == 2) {
                    fcs = loadLookupValues(field, 2, customerId);
                }
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EntitiesActivity.class);
                intent.setAction("pick");
                // typeExtra must hold a numeric entity type id; Long.parseLong throws on anything
                // else.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                // The raw ArrayList cast lets the list travel as a Serializable extra.
                intent.putExtra("filteringCriterias", (ArrayList) fcs);
                startActivityForResult(intent, 5);
            }
        });
        myInflatedView.addView(addRemoteButton, rowLayoutParams);
        field.setView(addRemoteButton);
        field.setColor(getPrimaryColor());
        AppUtils.styleFieldButton(myInflatedView, addRemoteButton, appContext);
    }

    /**
     * Fills the location text and hint. Both the text box and the pick button are disabled under
     * the same editable, remote and state 2 rule as the other fields.
     */
    void bindLocationField(final FormField2 field, int sectionState, String formFieldValue) {
        LinearLayout myInflatedView = (LinearLayout) field.getView();
        EditText valueEdit = (EditText) myInflatedView.findViewById(R.id.pick_location_edittext);
        valueEdit.setHint(field.getRequired() ? "Required" : "Optional");
        valueEdit.setText(formFieldValue);
        Button locationButton = (Button) myInflatedView.findViewById(R.id.pick_location_button);
        if ((field.getEditable() != null && field.getEditable() == 0)
                || sectionState == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            valueEdit.setEnabled(false);
            locationButton.setEnabled(false);
        } else {
            valueEdit.setEnabled(true);
            locationButton.setEnabled(true);
        }
        applyTextColors(field);
        valueEdit.setTextColor(field.getColor());
        if (activeField != null && field.equals(activeField)
                && activeField.getSubView() != null && activeField.getSubViewId() != null) {
            // Sub-view id 1 returns focus to the text box and id 4 to the pick button.
            if (activeField.getSubViewId() == viewSubViewId) {
                activeField.setSubView(valueEdit);
                field.setSubView(valueEdit);
            } else if (activeField.getSubViewId() == pickSubViewId) {
                activeField.setSubView(locationButton);
                field.setSubView(locationButton);
            }
            requestFieldFocus();
        }
    }

    /**
     * Adds a borderless form picker button. On click, field values are updated and the field
     * becomes active, then FormsActivity opens in pick mode for formId and customerId with request
     * code 31.
     */
    void addFormPicker(final FormField2 field, final LinearLayout myInflatedView) {
        Button addRemoteButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            addRemoteButton.setAllCaps(true);
        }
        addRemoteButton.setBackgroundResource(0);
        addRemoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateFieldValues(false);
                activeField = field;
                resetAndRefresh(field);
                Intent intent = FormsActivity.createIntent(AdvancedCustomerSearchActivity.this, formId, FormsActivity.FormsMode.PICK, customerId, null, null, null);
                startActivityForResult(intent, 31);
            }
        });
        myInflatedView.addView(addRemoteButton, rowLayoutParams);
        field.setView(addRemoteButton);
        field.setColor(getPrimaryColor());
        AppUtils.styleFieldButton(myInflatedView, addRemoteButton, appContext);
    }

    /**
     * An empty value shows a prompt built from the label, so a field labelled "Product" reads
     * "Pick Product(s)"; otherwise the button shows the value itself.
     */
    void bindPickButton(FormField2 field, int editState, String formFieldValue) {
        Button pickButton = (Button) field.getView();
        if (TextUtils.isEmpty(formFieldValue)) {
            pickButton.setText("Pick " + field.getLabel() + "(s)");
        } else {
            pickButton.setText(formFieldValue);
        }
        // Disabled when the field has editable 0, the edit state is 2, or it is a remote field
        // (remoteField 1); enabled in every other case.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || editState == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }
        applyTextColors(field);
    }

}
