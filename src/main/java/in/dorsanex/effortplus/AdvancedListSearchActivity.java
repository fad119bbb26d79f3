/*
 * Builds a search form from the field specs of one entity spec, lets the user fill in criteria,
 * and hands the criteria back to the calling screen as the activity result. onCreate reads the
 * spec id and any earlier criteria from the intent, then LoadFormTask loads the specs off the UI
 * thread, turns them into FormField2 objects seeded with the earlier values, and calls buildForm
 * to create and bind one view per field. Date, time, customer and employee pickers first record
 * the field being edited in currentItem; onDateSet, onTimeSet and onActivityResult then write the
 * picked value into that field. On search, refreshValues copies view contents into the fields, and
 * submitSearch turns every non-empty field into an AssignmentRecord plus a readable summary before
 * finishing with RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.EntityFieldValueDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.siemens.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the focus listener and the date and time dialog callback, so all pickers
 * report back through one shared currentItem rather than through per-field listeners.
 */
@SuppressLint({
    "SimpleDateFormat", "InflateParams"})
public class AdvancedListSearchActivity extends BaseActivity implements
        View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    // dateFormat and timeFormat come from the app's settings and are only used for display;
    // storageTimeFormat is fixed to 24-hour "HH:mm" in Locale.US, so stored times always use ASCII
    // digits and look like "14:05".
    private SimpleDateFormat dateFormat, timeFormat, storageTimeFormat;
    // Shared layout params, with the edit margins from resources, that every created input view
    // and wrapper is added with.
    LinearLayout.LayoutParams fieldLayoutParams;
    private TaggedDatePickerDialog dateDialog;
    private TaggedTimePickerDialog timeDialog;
    private EntityFieldSpecDao entityFieldStore;
    private EmployeeDao employeeStore;
    private SettingsStore settings;
    private CustomerTypeDao customerTypeStore;
    private EntityDao lookupStore;
    private CustomerRepository customerStore;
    private EntityFieldValueDao entityFieldValueDao;
    // The raw spec list for entitySpecId, filled by LoadFormTask and turned into formFields.
    private List<EntityFieldSpec> specFields;
    private Long entitySpecId = 0L;
    // The top-level fields in spec order; buildForm, refreshValues, findFormField and submitSearch
    // all walk this list, so it must be filled by LoadFormTask before any of them run.
    private ArrayList<FormField2> formFields;
    // A second FormField2 list built from the same specs in the background task, kept apart from
    // formFields so the two lists hold separate field objects.
    private ArrayList<FormField2> cachedFormFields;
    // The field the user last clicked or focused; the date and time dialog callbacks and
    // onActivityResult write their result into it, so every picker sets it before opening a dialog
    // or starting an activity.
    private FormField2 currentItem;
    // Index 0 is the prompt, 1 is Yes and 2 is No; bindBooleanSpinner selects 1 for a stored
    // "true" and 2 for any other stored value, and readFieldValue maps the labels back to "true",
    // "false" or null.
    private String[] yesNoOptions = new String[]{
            "Pick Yes or No", "Yes", "No"
    };
    // The view that last gained focus through onFocusChange.
    private View focusedView;
    // While true, onFocusChange ignores every focus event.
    private boolean focusSuppressed;
    private Handler handler;
    private Context activity;
    // Criteria from an earlier search, passed in the intent; buildFormFields copies them into
    // matching fields so the form reopens pre-filled.
    private ArrayList<AssignmentRecord> entityFields;
    private String specTitle;
    private EntitySpecDao specStore;
    // Numbers read from the form, rebuilt by refreshValues on each call; keys are the field
    // selector, "selector[instance]" for fields inside a section instance, and
    // "selector_secondarySelector" for secondary values of a type 14 lookup.
    private HashMap<String, Double> numericValues = new HashMap<String, Double>();
    // Used as the sub view id of the time button that createDateTimeFields stores on a date-time
    // field.
    private Integer defaultOrder = 1;
    private EntityFieldDao entityFieldDao;
    // Both counters are reset by buildForm and raised by each spinner bind method; the primary
    // count only grows when a bind is called with position 1.
    int spinnerCount = 0;
    int primarySpinnerCount = 0;
    // validateAll and validateAndRefresh pass whether this equals AfterSaveButtonClick to
    // validateField.
    SaveTrigger saveTrigger;
    Context appContext;

    public enum SaveTrigger {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    // Reads the spec id and earlier criteria from the intent, sets up the stores, formats and
    // toolbar, and starts LoadFormTask to build the form.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_entity_search);
        // Clears the application's current-activity reference while this screen is being created.
        EffortApplication.setCurrentActivity(null);

        appContext = getApplicationContext();
        specStore = EntitySpecDao.getInstance(appContext);
        entityFieldStore = EntityFieldSpecDao.getInstance(appContext);
        entityFieldDao = EntityFieldDao.getInstance(appContext);
        employeeStore = EmployeeDao.getInstance(appContext);
        settings = SettingsStore.getInstance(appContext);
        customerTypeStore = CustomerTypeDao.getInstance(appContext);
        lookupStore = EntityDao.getInstance(appContext);
        customerStore = CustomerRepository.getInstance(appContext);
        entityFieldValueDao = EntityFieldValueDao.getInstance(appContext);
        fieldLayoutParams = createFieldParams();
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        // A fixed pattern and locale, independent of user settings, so a stored time such as
        // "09:45" can later be cut apart by character position in createTimeButton and
        // displayValue.
        storageTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        activity = this;
        appContext = getApplicationContext();
        handler = new Handler();

        // The id is only read when the extra is present; getLongExtra would otherwise give 0.
        if (getIntent().hasExtra("entity_spec_id")) {
            entitySpecId = getIntent().getLongExtra("entity_spec_id", 0);
        }

        // The earlier criteria arrive as a serialized list of AssignmentRecord; without the extra,
        // entityFields stays null and applyPreviousValues leaves every field empty.
        if (getIntent().hasExtra("entityFields")) {
            entityFields = (ArrayList<AssignmentRecord>) getIntent().getSerializableExtra("entityFields");
        }

        // The title lookup and toolbar setup only happen for a nonzero spec id.
        if (entitySpecId != 0) {
            specTitle = specStore.getTitle(entitySpecId);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(specTitle);
            getSupportActionBar().setSubtitle("Advanced search");
        }
        // Any exception thrown while starting the task is swallowed, and the form then stays
        // empty.
        try {
            new LoadFormTask(savedInstanceState).execute();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_entity_search, menu);
        return true;
    }

    // Home goes through onBackPressed, cancel ends at once with RESULT_CANCELED and an empty
    // intent, search logs an event and then submits, and refresh calls refreshData; every case
    // except cancel also falls through to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:

                onBackPressed();
                break;
            case R.id.action_cancel:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;
            case R.id.action_search:
                AppUtils.trackEvent("menuActionClick", "advancedFormSearch", "From advanced form search", getClass().getSimpleName());
                submitSearch();
                break;
            case R.id.refresh:
                supportInvalidateOptionsMenu();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Tells the application that this activity is no longer in the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    // On each return to the foreground the app-wide resume hooks run and the application is told
    // the activity is active again.
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.resumeActivity(this);
        AppUtils.resumeServices(getApplicationContext());
        AppUtils.resumeChecks(getApplicationContext());
        EffortApplication.activityResumed();
    }

    // Zero width with weight 50 means two views added side by side in a horizontal row split the
    // width equally, as the date and time buttons do in createDateTimeFields.
    private LinearLayout.LayoutParams weightedLayoutParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 50);
    }

    // Finds the field with the given selector, searching top-level fields directly and, for a
    // section field, only the fields of one section instance; returns null when nothing matches.
    private FormField2 findFormField(String selector, Integer sectionInstanceId) {
        for (FormField2 field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionView = (SectionViewField) field;
                LinkedHashMap<Integer, List<SectionViewField>> instancesMap = sectionView
                        .getInstanceFieldsMap();
                // With no instance id given, the first key of the LinkedHashMap is used, which is
                // the first instance added; the defaulted id then stays set for any later section
                // field in the same scan.
                if (sectionInstanceId == null && instancesMap.size() > 0) {
                    sectionInstanceId = (Integer) instancesMap.keySet().toArray()[0];
                }
                List<SectionViewField> viewFields = null;
                if (sectionInstanceId != null) {
                    viewFields = instancesMap.get(sectionInstanceId);
                }
                if (viewFields != null) {
                    for (SectionViewField innerField : viewFields) {
                        if (TextUtils.equals(selector, innerField.getSelector())) {
                            return innerField;
                        }
                    }
                }
            } else {
                if (TextUtils.equals(selector, field.getSelector())) {
                    return field;
                }
            }
        }

        return null;
    }

    // Collects the filled-in fields as search criteria and returns them to the caller, or shows a
    // toast when nothing was entered.
    private void submitSearch() {
        // Copies the current view contents into the fields first; without it, text typed into a
        // field that still has focus would be left out.
        refreshValues(false);
        ArrayList<AssignmentRecord> entityFields = new ArrayList<AssignmentRecord>();

        String searchCriteria = "";
        if (formFields != null) {
            for (FormField2 formField : formFields) {
                // Fields with neither a local nor a remote value are not criteria and are skipped.
                if (TextUtils.isEmpty(formField.getRemoteValue()) && TextUtils.isEmpty(formField.getLocalValue())) {
                    continue;
                }
                AssignmentRecord entityField = new AssignmentRecord();
                int type = formField.getType();
                // This local shadows the activity's entitySpecId; it is the spec that owns this
                // field spec, looked up per field, while the result bundle later uses the
                // activity's own id.
                long entitySpecId = entityFieldDao.getEntitySpecIdForFieldSpec(formField
                        .getFieldSpecId());
                entityField.setFieldSpecId(formField.getFieldSpecId());
                entityField.setEntitySpecId(entitySpecId);
                entityField.setLocalValue(formField.getLocalValue());
                entityField.setRemoteValue(formField.getRemoteValue());
                // A local value here is a row id in a local store; for types 7, 14 and 15 it is
                // turned into the server-side id where one exists, and the name is used for the
                // summary text.
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    // Customer row id: if the repository knows a remote id, it replaces the remote
                    // value; if not, the remote value copied above stays.
                    if (type == 7) {
                        CustomerRepository cStore = CustomerRepository.getInstance(appContext);
                        Long remoteCustId = cStore.getRemoteIdOf(Long.parseLong(formField
                                .getLocalValue()));
                        if (remoteCustId != null) {
                            entityField.setRemoteValue(remoteCustId + "");
                        }
                        String displayValue = cStore.getCustomerName(Long.parseLong(formField
                                .getLocalValue()));
                        searchCriteria = searchCriteria + formField.getLabel() + ": "
                                + displayValue + "; ";
                    } else if (type == 14) {
                        EntityDao entityDao = EntityDao.getInstance(appContext);
                        Long remoteLookupId = entityDao.getRemoteIdOf(Long.parseLong(formField
                                .getLocalValue()));
                        if (remoteLookupId != null) {
                            entityField.setRemoteValue(remoteLookupId + "");
                        }
                        String displayValue = entityDao.getEntityName(Long.parseLong(formField
                                .getLocalValue()));
                        searchCriteria = searchCriteria + formField.getLabel() + ": "
                                + displayValue + "; ";
                    } else if (type == 15) {
                        EmployeeDao eStore = EmployeeDao.getInstance(appContext);
                        Long remoteEmpId = eStore.getEmpIdByRowId(Long.parseLong(formField
                                .getLocalValue()));
                        if (remoteEmpId != null) {
                            entityField.setRemoteValue(remoteEmpId + "");
                        }
                        String displayValue = eStore.getEmployeeFullName(Long.parseLong(formField
                                .getLocalValue()));
                        searchCriteria = searchCriteria + formField.getLabel() + ": "
                                + displayValue + "; ";
                    }
                } else if (formField.getType() == 24
                        && !TextUtils.isEmpty(formField.getRemoteValue())) {
                    String name = customerTypeStore.getNameById(Integer.parseInt(formField
                            .getRemoteValue()));
                    searchCriteria = searchCriteria + formField.getLabel() + ": " + name + "; ";
                } else if (formField.getType() == 5
                        && !TextUtils.isEmpty(formField.getRemoteValue())) {
                    String name = entityFieldValueDao.getValueById(Long.parseLong(formField
                            .getRemoteValue()));
                    searchCriteria = searchCriteria + formField.getLabel() + ": " + name + "; ";
                } else if (formField.getType() == 4
                        && !TextUtils.isEmpty(formField.getRemoteValue())) {
                    String name = Boolean.parseBoolean(formField.getRemoteValue()) ? "Yes" : "No";
                    searchCriteria = searchCriteria + formField.getLabel() + ": " + name + "; ";
                } else if (formField.getType() == 19
                        && !TextUtils.isEmpty(formField.getRemoteValue())) {
                    Date d = DateUtils2.parseDate(formField.getRemoteValue());
                    String name = AppUtils.getDateTimeFormat(getApplicationContext()).format(d);
                    searchCriteria = searchCriteria + formField.getLabel() + ": " + name + "; ";
                    // the search value drops the seconds part of the stored date time
                    String dateTime = formField.getRemoteValue();
                    // All parts except the last are rejoined with ":", so a value ending
                    // "10:30:00" is sent ending "10:30"; applyPreviousValues adds the ":00" back
                    // when the form is reopened.
                    String[] dateTimeparts = dateTime.split(":");
                    String datetimeStr = "";
                    if(dateTimeparts!=null){
                        for(int i = 0;i<dateTimeparts.length;i++){
                            if(i!=dateTimeparts.length-1){
                                datetimeStr =  datetimeStr+ (TextUtils.isEmpty(datetimeStr)?"":":")+dateTimeparts[i];
                            }
                        }
                    }
                    entityField.setRemoteValue(datetimeStr);
                } else {
                    // Any other type shows its remote value as typed, for example "Color: Red; "
                    // for a text field labelled Color.
                    searchCriteria = searchCriteria + formField.getLabel() + ": "
                            + formField.getRemoteValue() + "; ";
                }

                entityFields.add(entityField);
            }
        }

        // With no criteria the activity stays open and nothing is returned.
        if (entityFields.size() <= 0) {
            Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // The caller gets a Bundle under "entityFields" holding the record list and the activity's
        // spec id, plus the summary under "searchCriteria", for example "Color: Red; Size: 4; ".
        Bundle b = new Bundle();
        b.putSerializable("entityFields", entityFields);
        b.putLong("entitySpecId", entitySpecId);
        Intent intent = new Intent();
        intent.putExtra("entityFields", b);
        intent.putExtra("searchCriteria", searchCriteria);
        setResult(RESULT_OK, intent);
        finish();

    }

    // Copies the values of records whose field spec id matches this field; when several records
    // match, the last one wins.
    private void applyPreviousValues(FormField2 field, ArrayList<AssignmentRecord> records) {
        if (records != null && records.size() > 0) {
            for (AssignmentRecord record : records) {
                if (record != null && AppUtils.areEqual(record.getFieldSpecId(), field.getFieldSpecId())) {
                    // Type 19 values are stored here without seconds, so the normalized value gets
                    // ":00" added and the local value is cleared; an empty value becomes null.
                    if (field.getType() == 19) {
                        // previous search values carry no seconds
                        String dateTime = DateUtils2.normalizeDateTime(record.getRemoteValue());
                        String remoteValue = null;
                        field.setLocalValue(null);
                        if (!TextUtils.isEmpty(dateTime)) {
                            remoteValue = dateTime + ":00";
                        }
                        field.setRemoteValue(remoteValue);
                        continue;
                    }
                    // Other types take both values as stored in the record.
                    field.setLocalValue(record.getLocalValue());
                    field.setRemoteValue(record.getRemoteValue());
                }
            }
        }
    }

    // Copies a field's view content into its remote value; with restore true, the field's current
    // value is first pushed into the view and then read back, so both agree.
    private void readFieldValue(FormField2 field, boolean restore) {
        View view = field.getView();
        // Plain input: the text becomes the remote value; type 16 is then reformatted with two
        // decimals.
        if (view instanceof EditText) {
            try {
                EditText text = (EditText) view;
                if (restore && field.getRemoteValue() != null) {
                    text.setText(field.getRemoteValue());
                }
                field.setRemoteValue(AppUtils.getText(text));
                if (field.getType() == 16 && !TextUtils.isEmpty(field.getRemoteValue())) {
                    field.setRemoteValue(field.getRemoteValue());
                    Double value = Double.parseDouble(field.getRemoteValue());
                    if (value != null) {
                        // Locale.US keeps the decimal point a dot, and the pattern "##.00" always
                        // writes two decimals and drops a leading zero: "5" becomes "5.00",
                        // "3.456" becomes "3.46" and "0.5" becomes ".50".
                        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                        decimalFormat.applyPattern("##.00");
                        field.setRemoteValue(decimalFormat.format(value));
                    } else {
                        field.setRemoteValue(null);
                    }
                }
            } catch (NumberFormatException e) {
                // an invalid number stays as typed
            }
        } else if (view instanceof Spinner) {
            // On restore, only a stored "Yes" or "No" is reselected; any other stored value is
            // cleared, and the value is then read from whatever the spinner shows.
            Spinner spinner = (Spinner) view;
            if (restore && field.getRemoteValue() != null) {
                try {
                    if (!"Yes".equals(field.getRemoteValue()) && !"No".equals(field.getRemoteValue())) {
                        field.setRemoteValue(null);
                    } else {
                        spinner.setSelection(((ArrayAdapter) spinner.getAdapter())
                                .getPosition(field.getRemoteValue()));
                    }
                } catch (Exception e) {
                }
            }
            String selected = String.valueOf(spinner.getSelectedItem());
            // Boolean spinner: Yes and No become "true" and "false", and the prompt becomes null.
            if (field.getType() == 4) {
                if ("Yes".equals(selected)) {
                    field.setRemoteValue("true");
                } else if ("No".equals(selected)) {
                    field.setRemoteValue("false");
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 5) {
                Long valueId;
                if (field instanceof SectionViewField) {
                    valueId = null;
                } else {
                    valueId = entityFieldValueDao.getIdByValue(field.getFieldSpecId(), selected);
                }
                if (valueId != null) {
                    field.setRemoteValue("" + valueId);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 24) {
                Integer customerTypeId = customerTypeStore.getIdByName(selected);
                if (customerTypeId != null) {
                    field.setRemoteValue("" + customerTypeId);
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 20) {
                if (!selected.equalsIgnoreCase("Pick a country")) {
                    field.setRemoteValue(selected);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType() == 6) {
            if (view instanceof Button) {
                if (restore) {
                    String names = "";
                    String value = field.getRemoteValue();
                    if (!TextUtils.isEmpty(value)) {
                        // Spaces are removed before splitting, so "3, 7" becomes "3,7"; each id is
                        // then replaced by its value text, except inside sections where the raw
                        // parts are kept.
                        String compact = value.replace(" ", "");
                        if (!TextUtils.isEmpty(compact)) {
                            String[] parts = compact.split(",");
                            for (int i = 0; i < parts.length; i++) {
                                parts[i] = parts[i].trim();
                                if (!(field instanceof SectionViewField)) {
                                    parts[i] = entityFieldValueDao.getValueById(Long.parseLong(parts[i]));
                                }
                            }
                            names = TextUtils.join(",", parts);
                        }
                    }
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                        ((Button) view).setText(names);
                    }
                }
                // Each name on the button is looked up as a value id for this field spec; names
                // with no id are dropped, so "Red,Blue" becomes "3,7" and empty button text
                // becomes null.
                String buttonText = ((Button) view).getText().toString();
                String ids;
                if (!TextUtils.isEmpty(buttonText)) {
                    String[] parts = buttonText.split(",");
                    List<String> idList = new ArrayList<String>();
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = parts[i].trim();
                        if (!(field instanceof SectionViewField)) {
                            Long valueId = entityFieldValueDao.getIdByValue(field.getFieldSpecId(), parts[i]);
                            if (valueId != null) {
                                idList.add("" + valueId);
                            }
                        }
                    }
                    ids = TextUtils.join(",", idList);
                } else {
                    ids = null;
                }
                if (ids != null) {
                    field.setRemoteValue(ids);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType() == 18 && field.getView() != null) {
            try {
                EditText text = (EditText) field.getView().findViewById(R.id.pick_location_edittext);
                if (restore && field.getRemoteValue() != null) {
                    text.setText(field.getRemoteValue());
                }
                String location = AppUtils.getText(text);
                if (text != null) {
                    field.setRemoteValue(location);
                }
            } catch (Exception e) {
            }
        }
    }

    // Reads every view into its field by way of readFieldValue and rebuilds numericValues from the
    // numeric and lookup fields; restore is passed through to readFieldValue.
    private void refreshValues(boolean restore) {
        // Clearing first means keys of fields that were hidden or emptied since the last call
        // disappear.
        numericValues.clear();
        if (formFields == null) {
            return;
        }
        for (FormField2 field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionField = (SectionViewField) field;
                // Fields inside a section are read once per instance, and their keys carry the
                // instance id, so selector "qty" in instance 3 becomes "qty[3]".
                for (Integer instanceId : sectionField.getInstanceFieldsMap().keySet()) {
                    int instance = instanceId;
                    for (SectionViewField innerField : sectionField.getInstanceFieldsMap().get(instance)) {
                        readFieldValue(innerField, restore);
                        // Only non-computed number fields (types 2 and 16) that are visible and
                        // non-empty are stored; Double.parseDouble throws on text that is not a
                        // number.
                        if ((innerField.getType() == 2 || innerField.getType() == 16)
                                && !innerField.getComputed()) {
                            String key = innerField.getSelector() + "[" + instance + "]";
                            if (!TextUtils.isEmpty(innerField.getRemoteValue()) && innerField.isVisible()) {
                                numericValues.put(key, Double.parseDouble(innerField.getRemoteValue()));
                            } else {
                                numericValues.remove(key);
                            }
                        }
                        // A visible, non-computed lookup with a chosen entity contributes the
                        // entity's primary field value under the field key and each secondary
                        // field value under "selector_secondarySelector[instance]".
                        if (innerField.getType() == 14 && !innerField.getComputed()
                                && innerField.isVisible() && innerField.getLocalValue() != null) {
                            EntityRecord entity = lookupStore.getEntity(Long.parseLong(innerField.getLocalValue()));
                            EntityFieldSpec primarySpec = entityFieldStore.getPrimaryFieldSpec(entity.getEntitySpecId());
                            if (primarySpec != null) {
                                String key = innerField.getSelector() + "[" + instance + "]";
                                AssignmentRecord value = EntityFieldDao.getInstance(getApplicationContext())
                                        .getField(entity.getLocalId(), primarySpec.getFieldSpecId());
                                if (innerField.isVisible() && value != null
                                        && !TextUtils.isEmpty(value.getRemoteValue())) {
                                    numericValues.put(key, Double.parseDouble(value.getRemoteValue()));
                                } else {
                                    numericValues.remove(key);
                                }
                            }
                            List<EntityFieldSpec> specs = entityFieldStore.getSecondaryFieldSpecs(entity.getEntitySpecId());
                            if (specs != null) {
                                for (EntityFieldSpec spec : specs) {
                                    String key = innerField.getSelector() + "_" + spec.getSelector()
                                            + "[" + instance + "]";
                                    AssignmentRecord value = EntityFieldDao.getInstance(getApplicationContext())
                                            .getField(entity.getLocalId(), spec.getFieldSpecId());
                                    if (innerField.isVisible() && value != null
                                            && !TextUtils.isEmpty(value.getRemoteValue())) {
                                        numericValues.put(key, Double.parseDouble(value.getRemoteValue()));
                                    } else {
                                        numericValues.remove(key);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Top-level fields use the same rules as section fields, but without the instance
                // suffix on keys.
                readFieldValue(field, restore);
                boolean computed;
                // A null computed flag counts as not computed.
                if (field.getComputed() == null) {
                    computed = false;
                } else {
                    computed = field.getComputed();
                }
                if ((field.getType() == 2 || field.getType() == 16) && !computed) {
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isVisible()) {
                        try {
                            numericValues.put(field.getSelector(), Double.parseDouble(field.getRemoteValue()));
                        } catch (NumberFormatException e) {
                            numericValues.remove(field.getSelector());
                        }
                    } else {
                        numericValues.remove(field.getSelector());
                    }
                }
                // For a chosen entity, the primary field value goes under the lookup's own
                // selector, and each secondary value under, for example, "item_price".
                if (field.getType() == 14 && !computed && field.isVisible() && field.getLocalValue() != null) {
                    EntityRecord entity = lookupStore.getEntity(Long.parseLong(field.getLocalValue()));
                    EntityFieldSpec primarySpec = entityFieldStore.getPrimaryFieldSpec(entity.getEntitySpecId());
                    if (primarySpec != null) {
                        AssignmentRecord value = EntityFieldDao.getInstance(getApplicationContext())
                                .getField(entity.getLocalId(), primarySpec.getFieldSpecId());
                        if (field.isVisible() && value != null && !TextUtils.isEmpty(value.getRemoteValue())) {
                            numericValues.put(field.getSelector(), Double.parseDouble(value.getRemoteValue()));
                        } else {
                            numericValues.remove(field.getSelector());
                        }
                    }
                    List<EntityFieldSpec> specs = entityFieldStore.getSecondaryFieldSpecs(entity.getEntitySpecId());
                    if (specs != null) {
                        for (EntityFieldSpec spec : specs) {
                            String key = field.getSelector() + "_" + spec.getSelector();
                            AssignmentRecord value = EntityFieldDao.getInstance(getApplicationContext())
                                    .getField(entity.getLocalId(), spec.getFieldSpecId());
                            if (field.isVisible() && value != null && !TextUtils.isEmpty(value.getRemoteValue())) {
                                numericValues.put(key, Double.parseDouble(value.getRemoteValue()));
                                continue;
                            }
                            numericValues.remove(key);
                        }
                    }
                }
            }
        }
    }

    // Recolours every top-level field from its validation result.
    private void validateAll() {
        boolean afterSave = saveTrigger == SaveTrigger.AfterSaveButtonClick;
        for (FormField2 field : formFields) {
            EffortApplication.ValidationResult vResult = validateField(field, false, afterSave);
            applyValidationColor(vResult, field);
        }
    }

    // search criteria are never invalid
    private EffortApplication.ValidationResult validateField(FormField2 field, boolean strict,
                                                              boolean afterSave) {
        return EffortApplication.ValidationResult.ValidWithData;
    }

    // Makes one FormField2 per spec, in the same order, copying the spec's settings and seeding
    // values from the earlier criteria.
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField2> buildFormFields(List<EntityFieldSpec> specs) {
        ArrayList<FormField2> formFieldList = new ArrayList<FormField2>(specs.size());
        for (EntityFieldSpec spec : specs) {
            FormField2 field = new FormField2();
            field.setFieldSpecId(spec.getFieldSpecId());
            field.setType(spec.getType());
            field.setTypeExtra(spec.getTypeExtra());
            field.setComputed(spec.getComputed());
            field.setEnabledBarcode(spec.getEnabledBarcode());
            field.setFormula(spec.getFormula());
            field.setSelector(spec.getSelector());
            field.setLabel(spec.getLabel());
            field.setIdentifier(spec.getIdentifier());
            field.setRequired(spec.getRequired());
            field.setDisplayOrder(spec.getDisplayOrder());
            
            // Specs not marked as identifiers, including those with a null flag, are marked not
            // visible for the client.
            if(spec.getIdentifier() == null || !spec.getIdentifier()) {
            	field.setVisibleForClient(Boolean.FALSE);
            }
            
            applyPreviousValues(field, entityFields);
            
            // Every field starts enabled and visible by criteria; this form applies no conditions
            // that would change them.
            field.setItEnabledByCriteria(true);
            field.setItVisibleByCriteria(true);

            formFieldList.add(field);
        }

        return formFieldList;
    }

    // Maps a view to the field in formFields through the FormField2 stored in its tag, resolving
    // by selector and section instance; createTextField sets this tag on its EditText, and a view
    // without a tag gives null.
    FormField2 findFormFieldForView(View view) {
        FormField2 field = (FormField2) view.getTag();
        if (field != null) {
            Integer sectionInstanceId = null;
            if (field instanceof SectionViewField) {
                sectionInstanceId = ((SectionViewField) field).getSectionInstanceId();
            }
            field = findFormField(field.getSelector(), sectionInstanceId);
        }
        return field;
    }

    // Fills the country spinner and selects the current country; like the other bind methods, it
    // disables the view when the field is not editable, when position is 2, or when the field's
    // remote source flag is 1.
    void bindCountrySpinner(FormField2 field, int position, String displayValue) {
        spinnerCount++;
        if (position == 1) {
            primarySpinnerCount++;
        }

        Spinner spinner = (Spinner) field.getView();
        List<String> options = CountryDao.getInstance(appContext).getCountryNames();
        // The prompt at index 0 is the exact text readFieldValue treats as no country chosen.
        options.add(0, "Pick a country");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            // The spinner is selected by matching displayValue against the country names, so the
            // name must match exactly.
            int indexOfOption = AppUtils.indexOfItem(options, displayValue);
            spinner.setSelection(indexOfOption);
        }

        Integer editable = field.getEditable();

        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }

        if (disable) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        // The selected item view only exists once the spinner has been laid out, hence the null
        // check.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
        }
    }

    // Shows the chosen customer's name or a prompt, and auto-selects the customer when the field's
    // filter leaves exactly one.
    void bindCustomerButton(FormField2 field, int position, String displayValue) {

        Button button = (Button) field.getView();
        FormFieldCondition fConfig = getFieldConfig(field);
        List<Long> currentCustomerIds;
        // A filter value comes from getFieldConfig and may have been copied from another field;
        // without one, both filter arguments are 0.
        if (fConfig != null && !TextUtils.isEmpty(fConfig.getValue())) {
            currentCustomerIds = customerStore.getFilteredCustomerIds(Integer.parseInt(fConfig
                    .getValue()), fConfig.getCondition());
        } else {
            currentCustomerIds = customerStore.getFilteredCustomerIds(0, 0);
        }

        // With exactly one matching customer, it is marked in use and stored as the local value,
        // and the display text is recomputed from it.
        if (currentCustomerIds != null && currentCustomerIds.size() == 1) {
            Long selectedCustomerId = currentCustomerIds.get(0);
            customerStore.setInUse(selectedCustomerId, true);
            field.setLocalValue("" + currentCustomerIds.get(0));
            displayValue = displayValue(field);
        }

        if (TextUtils.isEmpty(displayValue)) {
            // The prompt uses the customer label from settings in lower case, for example "Pick a
            // customer".
            button.setText("Pick a "
                    + settings.getHtmlString("label_customer_singular", "Customer")
                    .toLowerCase());
        } else {
            button.setText(displayValue);
        }
        Integer editable = field.getEditable();

        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(getPrimaryColor());

    }

    // Fills the customer type spinner with a prompt followed by the type names and selects the
    // current type by name.
    void bindCustomerTypeSpinner(FormField2 field, int position, String displayValue) {

        spinnerCount++;
        if (position == 1) {
            primarySpinnerCount++;
        }

        Spinner spinner = (Spinner) field.getView();

        List<String> customerTypeNames = customerTypeStore.getNames();
        if (!customerTypeNames.isEmpty()) {
            customerTypeNames.add(0, "Pick customer type");
        } else {
            customerTypeNames = new ArrayList<String>();
            customerTypeNames.add(0, "No customer types");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, customerTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {

            int indexOfOption = AppUtils.indexOfItem(customerTypeNames, displayValue);

            spinner.setSelection(indexOfOption);
        }
        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
        }

    }

    // Shows the formatted date or a prompt, then sets enabled state and colour as the other bind
    // methods do.
    void bindDateButton(FormField2 field, int position, String displayValue) {
        Button button = (Button) field.getView();
        if (TextUtils.isEmpty(displayValue)) {
            button.setText(R.string.pick_date);

        } else {
            button.setText(displayValue);
        }

        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        applyTextColor(field);
    }

    // For a date-time field the display value is the stored remote value, since displayValue has
    // no case for type 19; it is parsed once and split onto the date and time buttons.
    void bindDateTimeLayout(FormField2 field, int position, String displayValue) {

        LinearLayout layout = (LinearLayout) field.getView();
        Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
        Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(displayValue)) {
            dateButton.setText(getString(R.string.pick_date_text));
            timeButton.setText(getString(R.string.pick_time_text));
        } else {
            Date d = DateUtils2.parseDate(displayValue);
            SimpleDateFormat df = AppUtils.getDateFormat(getApplicationContext());
            SimpleDateFormat tf = AppUtils.getTimeFormat(getApplicationContext());
            dateButton.setText(df.format(d));
            timeButton.setText(tf.format(d));
        }
    }

    // Puts the display text into the EditText; computed fields are disabled as well as the cases
    // shared with the other bind methods.
    void bindTextField(FormField2 field, int position, String displayValue) {

        Boolean computed = field.getComputed();
        if (computed == null) {
            computed = false;
        }
        EditText editText = (EditText) field.getView();
        editText.setText(displayValue);

        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2 || computed) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }

    }

    // Shows the chosen employee's name or a prompt built from the employee label in settings.
    void bindEmployeeButton(FormField2 field, int position, String displayValue) {

        Button button = (Button) field.getView();

        employeeStore.getUnderEmpIds();

        if (TextUtils.isEmpty(displayValue)) {
            button.setText("Pick a "
                    + settings.getHtmlString("label_employee_singular", "Employee")
                    .toLowerCase());
        } else {
            button.setText(displayValue);
        }

        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }

        if (disable) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        applyTextColor(field);
    }

    // Fills the spinner with this field spec's value list after a "Pick a value" prompt, and
    // selects by the value text that displayValue resolved from the stored id.
    void bindValueSpinner(FormField2 field, int position, String displayValue) {

        spinnerCount++;
        if (position == 1) {
            primarySpinnerCount++;
        }

        Spinner spinner = (Spinner) field.getView();

        List<String> options = entityFieldValueDao.getValuesByFieldSpec(field.getFieldSpecId());
        options.add(0, "Pick a value");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            int indexOfOption = AppUtils.indexOfItem(options, displayValue);

            spinner.setSelection(indexOfOption);
        }

        Integer editable = field.getEditable();

        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
        }

    }

    // Shows the formatted stored time or a prompt, with the shared enabled and colour handling.
    void bindTimeButton(FormField2 field, int position, String displayValue) {

        Button button = (Button) field.getView();

        if (TextUtils.isEmpty(displayValue)) {
            button.setText(R.string.pick_time);

        } else {
            button.setText(displayValue);
        }
        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        applyTextColor(field);

    }

    // The boolean spinner is selected by index: 0 when empty, 1 for "true", and 2 for any other
    // stored text.
    void bindBooleanSpinner(FormField2 field, int position, String displayValue) {

        spinnerCount++;
        if (position == 1) {
            primarySpinnerCount++;
        }

        Spinner spinner = (Spinner) field.getView();
        String[] options = yesNoOptions;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {            
            spinner.setSelection((Boolean.parseBoolean(field.getRemoteValue()) ? 1 : 2));
        }
        Integer editable = field.getEditable();
        boolean disable = false;
        if ((editable != null && editable == 0) || position == 2) {
            disable = true;
        }
        Integer remoteSource = field.getRemoteField();
        if (remoteSource != null && remoteSource == 1) {
            disable = true;
        }
        if (disable) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

    }

    // Applies the field's colour to its view: text inputs and spinner items use the field colour,
    // and buttons always use the primary colour so they stay visible whatever the validation
    // result.
    void applyTextColor(FormField2 field) {
        View view = field.getView();
        if (view != null) {
            if (view instanceof EditText) {
                EditText text = (EditText) view;
                text.setTextColor(field.getColor());
            } else if (view instanceof Button) {
                Button button = (Button) view;
                button.setTextColor(getPrimaryColor());
            } else if (view instanceof Spinner) {

                Spinner spinner = (Spinner) view;
                if (spinner.getSelectedView() != null) {
                    ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
                }
            } else if (view instanceof LinearLayout) {
                // Types 12 and 13 expect a layout holding view, delete, capture and pick buttons
                // with these ids, and all four are recoloured.
                if (field.getType() == 12) {
                    View viewLayout = field.getLayout();
                    Button viewButton = (Button) viewLayout.findViewById(R.id.view_button);
                    Button delButton = (Button) viewLayout.findViewById(R.id.delete_button);
                    Button captureButton = (Button) viewLayout.findViewById(R.id.capture_button);
                    Button pickButton = (Button) viewLayout.findViewById(R.id.pick_button);
                    viewButton.setTextColor(getPrimaryColor());
                    delButton.setTextColor(getPrimaryColor());
                    captureButton.setTextColor(getPrimaryColor());
                    pickButton.setTextColor(getPrimaryColor());

                } else if (field.getType() == 13) {
                    View viewLayout = field.getLayout();
                    Button viewButton = (Button) viewLayout.findViewById(R.id.view_button);
                    Button delButton = (Button) viewLayout.findViewById(R.id.delete_button);
                    Button captureButton = (Button) viewLayout.findViewById(R.id.capture_button);
                    Button pickButton = (Button) viewLayout.findViewById(R.id.pick_button);
                    viewButton.setTextColor(getPrimaryColor());
                    delButton.setTextColor(getPrimaryColor());
                    captureButton.setTextColor(getPrimaryColor());
                    pickButton.setTextColor(getPrimaryColor());

                } else if (field.getType() == 18) {
                    View viewLayout = field.getLayout();
                    EditText locationEditText = (EditText) viewLayout
                            .findViewById(R.id.pick_location_edittext);
                    Button pickLocationButton = (Button) viewLayout
                            .findViewById(R.id.pick_location_button);
                    locationEditText.setTextColor(field.getColor());
                    pickLocationButton.setTextColor(getPrimaryColor());

                } else if (field.getType() == 17) {
                    Button viewSectionButton = (Button) field.getSubView();
                    if (viewSectionButton != null) {
                        viewSectionButton.setTextColor(getPrimaryColor());
                    }
                }
            }
        }
    }

    // Creates (initialized false) or rebinds (initialized true) the views for all top-level
    // fields; on a rebind each field's stored layout is reused and nothing new is added to the
    // screen.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void buildForm(boolean initialized) {
        // The spinner counters are rebuilt by the bind calls below.
        spinnerCount = 0;
        primarySpinnerCount = 0;
        for (FormField2 field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionField = (SectionViewField) field;
                LinkedHashMap<Integer, List<SectionViewField>> instancesMap = sectionField
                        .getInstanceFieldsMap();
                for (Integer instanceId : instancesMap.keySet()) {
                    List<SectionViewField> sectionViewFields = instancesMap.get(instanceId);
                    for (SectionViewField innerField : sectionViewFields) {
                        innerField.getDefaultField().booleanValue();
                    }
                }
            } else {
                field.getDefaultField().booleanValue();
            }
        }

        String displayValue;

        LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLinearLayout);

        for (FormField2 field : formFields) {
            displayValue = null;

            // Section fields get no views on this screen; only their inner fields are reached
            // through other methods.
            boolean isSection = (field instanceof SectionViewField);
            if (!isSection) {
                displayValue = displayValue(field);
            }
            if (isSection) {
                continue;
            }

            LinearLayout layout;
            if (initialized) {
                layout = (LinearLayout) field.getLayout();
            } else {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
            }

            field.setLayout(layout);

            // Every layout is forced visible and enabled-by-criteria on each build.
            field.setItVisibleByCriteria(true);
            field.setItEnabledByCriteria(true);
            layout.setVisibility(View.VISIBLE);

            // A separate label is only added on the first build and not for text types, which show
            // the label as a hint, or for types 14 and 31, which get no input.
            if (!initialized && field.getType() != 10 && field.getType() != 9
                    && field.getType() != 1 && field.getType() != 28
                    && field.getType() != 2 && field.getType() != 16
                    && field.getType() != 8 && field.getType() != 31
                    && field.getType() != 14) {
                createLabel(this, field, layout, true);
            }

            // Each case creates the input on the first build and then binds the current value;
            // every bind passes position 0, so the position-based disabling and primary counting
            // are not triggered from here.
            switch (field.getType()) {
                case 4:
                    if (!initialized) {
                        createBooleanSpinner(field, layout);
                    }
                    bindBooleanSpinner(field, 0, displayValue);
                    break;
                case 5:
                    if (!initialized) {
                        createValueSpinner(field, layout);
                    }
                    bindValueSpinner(field, 0, displayValue);
                    break;
                case 19:
                    if (!initialized) {
                        createDateTimeFields(field, layout);
                    }
                    bindDateTimeLayout(field, 0, displayValue);
                    break;
                case 3:
                    if (!initialized) {
                        createDateButton(field, layout);
                    }
                    bindDateButton(field, 0, displayValue);
                    break;
                case 11:
                    if (!initialized) {
                        createTimeButton(field, layout);
                    }
                    bindTimeButton(field, 0, displayValue);
                    break;
                case 15:
                    if (!initialized) {
                        createEmployeeButton(field, layout);
                    }
                    bindEmployeeButton(field, 0, displayValue);
                    break;
                case 7:
                    if (!initialized) {
                        createCustomerButton(field, layout);
                    }
                    bindCustomerButton(field, 0, displayValue);

                    break;
                case 20:
                    if (!initialized) {
                        createCountrySpinner(field, layout);
                    }
                    bindCountrySpinner(field, 0, displayValue);
                    break;
                case 24:
                    if (!initialized) {
                        createCustomerTypeSpinner(field, layout);
                    }
                    bindCustomerTypeSpinner(field, 0, displayValue);
                    break;
                case 14:
                case 31:
                    // these fields get no input view
                    break;
                default:
                    if (!initialized) {
                        createTextField(field, layout);
                    }
                    bindTextField(field, 0, displayValue);
                    break;
            }

            // On the first build each field's layout is appended to the form in formFields order.
            if (!initialized) {
                formLayout.addView(layout);
            }
        }
    }

    // Validates one field and recolours it.
    void validateAndRefresh(FormField2 field) {
        EffortApplication.ValidationResult vResult = validateField(field, false,
                saveTrigger == SaveTrigger.AfterSaveButtonClick);
        applyValidationColor(vResult, field);

    }

    // Rereads every view into its field and then recolours all fields, so any dialog opened
    // afterwards starts from current values.
    void revalidate(FormField2 field) {
        refreshValues(false);
        validateAll();
    }

    // Valid results, with or without data, paint the field black and Invalid paints it red; the
    // colour is then pushed into the view.
    void applyValidationColor(EffortApplication.ValidationResult vResult, FormField2 field) {
        if (vResult == EffortApplication.ValidationResult.ValidWithData) {
            field.setColor(getResources().getColor(R.color.black));

        } else if (vResult == EffortApplication.ValidationResult.ValidWithoutData) {
            field.setColor(getResources().getColor(R.color.black));

        } else if (vResult == EffortApplication.ValidationResult.Invalid) {
            field.setColor(getResources().getColor(R.color.red));

        }
        applyTextColor(field);
    }

    // A one-pixel-high black line placed under each input.
    public View createDivider() {
        View divider = new View(getApplicationContext());
        divider.setMinimumHeight(1);
        divider.setBackgroundColor(getResources().getColor(R.color.black));
        return divider;
    }

    // Full width, content height, with the edit margins from resources.
    private LinearLayout.LayoutParams createFieldParams() {
        LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        fieldLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        fieldLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        fieldLayoutParams.bottomMargin = getResources()
                .getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return fieldLayoutParams;
    }

    // Adds a small bold label with the field's text to the layout and gives it the label_for_view
    // id.
    public TextView createLabel(Context context, FormField2 field, LinearLayout layout,
                                boolean isWatermarkRequired) {
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(
                R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(
                R.dimen.label_margin_right);
        labelLayoutParams.topMargin = context.getResources().getDimensionPixelSize(
                R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(
                R.dimen.label_margin_bottom);

        TextView label = new TextView(context);
        label.setTextAppearance(context, android.R.style.TextAppearance_Small);

        label.setText(Html.fromHtml("<b>" + field.getLabel()));

        label.setId(R.id.label_for_view);
        label.setTextColor(getResources().getColor(R.color.black));
        layout.addView(label, labelLayoutParams);
        return label;

    }

    // Adds an empty spinner and a divider; bindCountrySpinner fills it.
    void createCountrySpinner(FormField2 field, LinearLayout layout) {

        Spinner spinner = new Spinner(this);
        layout.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        View divider = createDivider();
        layout.addView(divider);

        AppUtils.applyFieldStyle(layout, spinner, appContext);

    }

    // Adds a borderless button that opens the customer picker with request code 1;
    // onActivityResult writes the chosen customer into currentItem.
    void createCustomerButton(FormField2 field, LinearLayout layout) {
        Button button = new Button(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // currentItem must point at this field before the picker starts, since the result
                // has no other link back to it.
                currentItem = field;
                revalidate(field);
                // The filter is resolved at click time, so a value copied from another field
                // reflects what is currently entered there.
                FormFieldCondition fConfig = getFieldConfig(field);
                Intent intent = new Intent(AdvancedListSearchActivity.this,
						CustomersActivity.class);
                intent.setAction("pick");
				if (fConfig != null && !TextUtils.isEmpty(fConfig.getValue())) {
					intent.putExtra("typeFilter", fConfig.getValue());
					intent.putExtra("condition", fConfig.getCondition());
				}
				startActivityForResult(intent, 1);
            }
        });

        layout.addView(button, fieldLayoutParams);
        field.setView(button);
        View divider = createDivider();
        layout.addView(divider);

        AppUtils.applyFieldStyle(layout, button, appContext);

    }

    // Adds an empty spinner and a divider for bindCustomerTypeSpinner to fill.
    void createCustomerTypeSpinner(FormField2 field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        View divider = createDivider();
        layout.addView(divider);
        AppUtils.applyFieldStyle(layout, spinner, appContext);

    }

    // Adds a borderless button that opens a date dialog on the stored date, or today when empty;
    // onDateSet writes the result into currentItem.
    void createDateButton(FormField2 field, LinearLayout layout) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentItem = field;
                revalidate(field);
                Calendar calendar = Calendar.getInstance();

                String remoteValue = field.getRemoteValue();
                if (!TextUtils.isEmpty(remoteValue)) {
                    calendar.setTime(AppUtils.parseStoredDate(field.getRemoteValue()));
                }

                dateDialog = new TaggedDatePickerDialog(0, AdvancedListSearchActivity.this,
                        AdvancedListSearchActivity.this, calendar);
                dateDialog.show();

            }
        });
        button.setOnFocusChangeListener(this);

        layout.addView(button, fieldLayoutParams);
        field.setView(button);
        View divider = createDivider();
        layout.addView(divider);

        AppUtils.applyFieldStyle(layout, button, appContext);

    }
    
    // Finishes the activity and then runs the default back handling; no result is set here.
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    

    // Builds a time holding only the current hour and minute, with seconds and milliseconds zero,
    // because clear() resets every other Calendar field before the two are set back.
    private static Date currentTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, currentHour);
        calendar.set(Calendar.MINUTE, currentMinute);
        return calendar.getTime();
    }

    // Receives picker results: request code 1 carries a local customer id, 11 a local employee id,
    // and 2 passes the result straight on to this activity's caller.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        EffortApplication.setCurrentActivity(null);
        super.onActivityResult(requestCode, resultCode, intent);

        settings.getBoolean("compressMedias", false);
        settings.getInt("empTrackTypeId", 2);

        if (resultCode == RESULT_OK) {
            if (intent != null && intent.hasExtra("orientation")) {
                intent.getExtras().getString("orientation");
            }

            switch (requestCode) {

                // A customer id of 0 means none was picked, so both values are cleared and the
                // button shows the prompt again.
                case 1:

                    long customerId = intent.getLongExtra("localCustomerId", 0);
                    if (customerId != 0) {
                        currentItem.setLocalValue("" + customerId);
                        if (currentItem.getView() instanceof Button) {
                            ((Button) currentItem.getView()).setText(customerStore
                                    .getCustomerName(customerId));
                            validateAndRefresh(currentItem);
                        }

                    } else {
                        currentItem.setLocalValue(null);
                        currentItem.setRemoteValue(null);
                        if (currentItem.getView() instanceof Button) {
                            ((Button) currentItem.getView()).setText("Pick a "
                                    + settings.getHtmlString("label_customer_singular",
                                    "Customer").toLowerCase());
                        }

                        validateAndRefresh(currentItem);
                    }

                    break;
                case 2:

                    // The incoming intent becomes this activity's own result, and the activity
                    // closes.
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                // Same handling as the customer case, using the employee store and the
                // "localEmployeeId" extra.
                case 11:
                    long employeeId = intent.getLongExtra("localEmployeeId", 0);
                    if (employeeId != 0) {
                        currentItem.setLocalValue("" + employeeId);
                        if (currentItem.getView() instanceof Button) {
                            ((Button) currentItem.getView()).setText(employeeStore
                                    .getEmployeeFullName(employeeId));
                            validateAndRefresh(currentItem);
                        }

                    } else {
                        currentItem.setLocalValue(null);
                        currentItem.setRemoteValue(null);
                        if (currentItem.getView() instanceof Button) {
                            ((Button) currentItem.getView()).setText("Pick a Employee");
                            validateAndRefresh(currentItem);
                        }
                    }
                    break;

				default:
					break;

            }
        } else {
            // A cancelled picker still recolours the field that opened it.
            if (currentItem != null) {
                validateAndRefresh(currentItem);
            }
        }

    }

    // Adds an EditText inside a TextInputLayout so the label appears as a floating hint; computed
    // fields are disabled and hinted as such.
    void createTextField(FormField2 field, LinearLayout layout) {

        Boolean computed = field.getComputed();
        if (computed == null) {
            computed = false;
        }

        LinearLayout ll = new TextInputLayout(this);
        EditText text = new EditText(this);
        // A unit suffix is shown in brackets after the label, so a unit "kg" on a field labelled
        // Weight gives the hint "Weight(kg)".
        String unitString = AppUtils.getUnitSuffix(field);
        String unitSuffix = "";
        if (!TextUtils.isEmpty(unitString)) {
            unitSuffix = "(" + unitString + ")";
        }
        text.setHint(Html.fromHtml("<b>" + field.getLabel() + unitSuffix + "</b>"));
        if (computed) {
            text.setEnabled(false);
            text.setHint("Computed field");
        }

        int type = field.getType();
        // Keyboards per type: 8 email, 9 phone, 10 URI, 2 and 16 signed decimal numbers, 28 plain
        // text; others keep the default.
        switch (type) {
            case 8:
                text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                text.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                text.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case 2:
            case 16:
                text.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 28:
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
			default:
				break;
        }
        ll.addView(text, fieldLayoutParams);
        layout.addView(ll, fieldLayoutParams);
        field.setView(text);
        // The tag links the EditText back to its field for findFormFieldForView in onFocusChange.
        text.setTag(field);
        text.setOnFocusChangeListener(this);
        View divider = createDivider();
        layout.addView(divider);
        ll.setId(R.id.label_for_view);

        AppUtils.applyFieldStyle(layout, ll, appContext);
        AppUtils.configureInput(text, appContext);
    }

    // Gaining focus makes the field current; losing focus on a text input reads its text and
    // revalidates the whole form.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        FormField2 field = findFormFieldForView(v);
        if (field != null && !focusSuppressed) {
            if (hasFocus) {
                if (!focusSuppressed) {
                    currentItem = field;
                }
                focusedView = v;
            }
            if (!hasFocus && v instanceof EditText) {
                readFieldValue(field, false);
				revalidate(field);
            }

            if (!hasFocus && focusedView == v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    // Adds a borderless button that opens EmployeesActivity with request code 11; onActivityResult
    // writes the chosen employee into currentItem.
    void createEmployeeButton(FormField2 field, LinearLayout layout) {
        Button button = new Button(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                currentItem = field;
                revalidate(field);
                Intent i = new Intent(AdvancedListSearchActivity.this, EmployeesActivity.class);
                i.setAction("pick_work_reassignment");
                startActivityForResult(i, 11);
            }
        });

        layout.addView(button, fieldLayoutParams);
        field.setView(button);

        View divider = createDivider();
        layout.addView(divider);

        AppUtils.applyFieldStyle(layout, button, appContext);
    }

    // Adds an empty spinner and a divider for bindValueSpinner to fill.
    void createValueSpinner(FormField2 field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        View divider = createDivider();
        layout.addView(divider);
        AppUtils.applyFieldStyle(layout, spinner, appContext);
    }

    // Adds a borderless button that opens a time dialog; onTimeSet writes the result into
    // currentItem.
    void createTimeButton(FormField2 field, LinearLayout layout) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentItem = field;
                revalidate(field);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentTimeOfDay());
                String remoteValue = field.getRemoteValue();
                if (!TextUtils.isEmpty(remoteValue)) {
                    remoteValue = field.getRemoteValue();
                    // The stored value is read by position as "HH:mm", so "09:45" gives hour 9 and
                    // minute 45; this relies on the zero-padded form that storageTimeFormat
                    // writes.
                    int hour = Integer.parseInt(remoteValue.substring(0, 2));
                    int minute = Integer.parseInt(remoteValue.substring(3, 5));
                    calendar.setTime(AppUtils.dateForTime(hour, minute));
                }
                timeDialog = new TaggedTimePickerDialog(0, AdvancedListSearchActivity.this,
                        AdvancedListSearchActivity.this, calendar);
                timeDialog.show();

            }
        });

        layout.addView(button, fieldLayoutParams);
        field.setView(button);
        View divider = createDivider();
        layout.addView(divider);

        AppUtils.applyFieldStyle(layout, button, appContext);

    }

    // Adds an empty spinner and a divider for bindBooleanSpinner to fill.
    void createBooleanSpinner(FormField2 field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        View divider = createDivider();
        layout.addView(divider);
        AppUtils.applyFieldStyle(layout, spinner, appContext);

    }

    @Override
    public void onClick(View view) {

    }

    // Writes the picked date into currentItem: a plain date button stores it with
    // formatStoredDate, while a date-time layout keeps its existing time (or the current time when
    // empty) and replaces only the day.
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // clear() removes the time of day, so a plain date is stored as midnight of the chosen
        // day; month is zero-based as DatePicker supplies it.
        Calendar dd = Calendar.getInstance();
        dd.clear();
        dd.set(year, month, day);

        if (currentItem != null && currentItem.getView() != null
                && currentItem.getView() instanceof Button) {
            currentItem.setRemoteValue(AppUtils.formatStoredDate(dd.getTime()));
            ((Button) currentItem.getView()).setText(dateFormat.format(dd.getTime()));
            revalidate(currentItem);
        } else if (currentItem != null && currentItem.getView() != null
                && currentItem.getView() instanceof LinearLayout) {
            // The existing date-time is parsed again so that only year, month and day change and
            // the chosen time is kept.
            String existingValue = currentItem.getRemoteValue();
            Date d;
            if (!TextUtils.isEmpty(existingValue)) {
                d = DateUtils2.parseDate(existingValue);
            } else {
                d = Calendar.getInstance().getTime();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            currentItem.setRemoteValue(DateUtils2.formatStorageDateTime(cal.getTime()));
            LinearLayout layout = (LinearLayout) currentItem.getView();
            Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(currentItem.getRemoteValue())) {
                dateButton.setText(getString(R.string.pick_date_text));
                timeButton.setText(getString(R.string.pick_time_text));
            } else {
                d = DateUtils2.parseDate(currentItem.getRemoteValue());
                SimpleDateFormat df = AppUtils.getDateFormat(getApplicationContext());
                SimpleDateFormat tf = AppUtils.getTimeFormat(getApplicationContext());
                dateButton.setText(df.format(d));
                timeButton.setText(tf.format(d));
            }
        }

    }

    // Writes the picked time into currentItem: a time button stores "HH:mm", so 9:05 becomes
    // "09:05", and a date-time layout keeps its date and replaces the time.
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        if (currentItem != null && currentItem.getView() != null
                && currentItem.getView() instanceof Button) {

            currentItem.setRemoteValue(storageTimeFormat
                    .format(AppUtils.dateForTime(hourOfDay, minute)));
            ((Button) currentItem.getView()).setText(timeFormat.format(AppUtils.dateForTime(
                    hourOfDay, minute)));
            revalidate(currentItem);

        } else if (currentItem != null && currentItem.getView() != null
                && currentItem.getView() instanceof LinearLayout) {
            String existingValue = currentItem.getRemoteValue();
            Date d;
            if (!TextUtils.isEmpty(existingValue)) {
                d = DateUtils2.parseDate(existingValue);
            } else {
                d = Calendar.getInstance().getTime();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed so the stored date-time always ends in ":00",
            // matching what applyPreviousValues rebuilds.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            currentItem.setRemoteValue(DateUtils2.formatStorageDateTime(cal.getTime()));
            LinearLayout layout = (LinearLayout) currentItem.getView();
            Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(currentItem.getRemoteValue())) {
                dateButton.setText(getString(R.string.pick_date_text));
                timeButton.setText(getString(R.string.pick_time_text));
            } else {
                d = DateUtils2.parseDate(currentItem.getRemoteValue());

                SimpleDateFormat tf = AppUtils.getTimeFormat(getApplicationContext());
                dateButton.setText(dateFormat.format(d));
                timeButton.setText(tf.format(d));
            }
        }

    }

    // Builds the date-time input as a horizontal row of date and time buttons that split the
    // width, each opening its dialog for this field.
    void createDateTimeFields(FormField2 field, LinearLayout layout) {
        Button dateButton = new Button(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dateButton.setAllCaps(true);
        }
        dateButton.setBackgroundResource(0);
        dateButton.setTextColor(getPrimaryColor());

        Button timeButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());

        // The fixed ids let bindDateTimeLayout, onDateSet and onTimeSet find the two buttons
        // inside the row.
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);

        dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentItem = field;
                revalidate(field);

                Calendar calendar = Calendar.getInstance();
                String remoteValue = field.getRemoteValue();
                if (!TextUtils.isEmpty(remoteValue)) {
                    // An unparsable stored value falls back to the current date for the dialog.
                    Date parsed = DateUtils2.parseDate(field.getRemoteValue());
                    calendar.setTime(parsed != null ? parsed : new Date());

                }
                dateDialog = new TaggedDatePickerDialog(0, AdvancedListSearchActivity.this,
                        AdvancedListSearchActivity.this, calendar);
                dateDialog.show();

            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentItem = field;
                revalidate(field);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentTimeOfDay());
                String remoteValue = field.getRemoteValue();

                if (!TextUtils.isEmpty(remoteValue)) {
                    Date d = DateUtils2.parseDate(field.getRemoteValue());
                    calendar.setTime(d);

                }
                timeDialog = new TaggedTimePickerDialog(0, AdvancedListSearchActivity.this,
                        AdvancedListSearchActivity.this, calendar);
                timeDialog.show();

            }
        });

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(dateButton, weightedLayoutParams());
        ll.addView(timeButton, weightedLayoutParams());
        // The row, not a button, becomes the field's view, which routes onDateSet and onTimeSet to
        // their date-time branch; the time button is stored as the sub view only the first time.
        layout.addView(ll, fieldLayoutParams);
        // keep the time button as sub view
        if (field.getSubView() == null) {
            field.setSubViewId(defaultOrder);
            field.setSubView(timeButton);
        }
        // save layout as view
        field.setView(ll);

        View divider = createDivider();
        layout.addView(divider);

    }

    // Gives the text a field should show: ids for types 7, 15 and 14 become names, type 17's
    // comma-separated entity ids become names joined by ", ", stored codes become labels, and any
    // runtime failure gives "".
    public String displayValue(FormField2 field) {
        try {
            if (field.getType() == 7
                    && !TextUtils.isEmpty(field.getLocalValue())) {
                return customerStore.getCustomerName(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 15
                    && !TextUtils.isEmpty(field.getLocalValue())) {
                return employeeStore.getEmployeeFullName(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 14
                    && !TextUtils.isEmpty(field.getLocalValue())) {
                return lookupStore.getEntityName(Long.parseLong(field.getLocalValue()));
            } else if (field.getType() == 17) {
                String parentEntityIds = field.getLocalValue();
                String commaSeparated = null;
                if (!TextUtils.isEmpty(parentEntityIds)) {
                    String parts[] = parentEntityIds.split(",");
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = parts[i].trim();
                        String id = parts[i];
                        String name = lookupStore.getEntityName(Long.parseLong(id));
                        names.add(name);
                    }
                    commaSeparated = TextUtils.join(", ", names);
                }
                return commaSeparated;
            } else if (field.getType() == 28) {
                return field.getRemoteValue();
            } else if (field.getType() == 12
                    || field.getType() == 13) {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    return field.getLocalValue();
                }
                return field.getRemoteValue();
            } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                switch (field.getType()) {
                    // The stored date is shown in the user's date format.
                    case 3:
                        Date d = AppUtils.parseStoredDate(field.getRemoteValue());
                        return AppUtils.getDateFormat(this).format(d);
                    case 4:
                        return Boolean.parseBoolean(field.getRemoteValue()) ? "Yes" : "No";
                    case 5:
                        return entityFieldValueDao.getValueById(Long.parseLong(field.getRemoteValue()));

                    // For section fields the split parts are not turned into names, so any
                    // non-empty value gives an empty string; elsewhere each value id is turned
                    // into its text, so "3,7" gives "Red, Blue".
                    case 6:
                        if (field instanceof SectionViewField) {
                            String multiValues = field.getRemoteValue();
                            String commaSeparated = null;
                            if (!TextUtils.isEmpty(multiValues)) {
                                String parts[] = multiValues.split(",");
                                List<String> names = new ArrayList<String>();
                                for (int i = 0; i < parts.length; i++) {
                                    parts[i] = parts[i].trim();
                                }
                                commaSeparated = TextUtils.join(", ", names);
                            }
                            return commaSeparated;
                        } else {
                            String multiValues = field.getRemoteValue();
                            String commaSeparated = null;
                            if (!TextUtils.isEmpty(multiValues)) {
                                String parts[] = multiValues.split(",");
                                List<String> names = new ArrayList<String>();
                                for (int i = 0; i < parts.length; i++) {
                                    parts[i] = parts[i].trim();
                                    String id = parts[i];
                                    String name = entityFieldValueDao.getValueById(Long.parseLong(id));

                                    names.add(name);
                                }
                                commaSeparated = TextUtils.join(", ", names);
                            }
                            return commaSeparated;
                        }

                    // The stored "HH:mm" is cut by position and shown in the user's time format,
                    // for example "14:05" as a 12-hour time where that format is set.
                    case 11:
                        String time = field.getRemoteValue();
                        int hour = Integer.parseInt(time.substring(0, 2));
                        int minute = Integer.parseInt(time.substring(3, 5));
                        return AppUtils.getTimeFormat(this).format(
                                AppUtils.dateForTime(hour, minute));
                    case 24:
                        return customerTypeStore.getNameById(Integer.parseInt(field.getRemoteValue()));

                }
            }

        } catch (RuntimeException e) {
            return "";
        }

        // Types without a case, and coded types with an empty remote value, return the raw remote
        // value, which may be null.
        return field.getRemoteValue();
    }

    // Looks up the customer filter for this field spec; when its value is empty, the referenced
    // field's current remote value is copied into the returned condition, taken from the same
    // section instance for section fields.
    private FormFieldCondition getFieldConfig(FormField2 field) {
        FormFieldCondition fConfig = CustomerFilterStore.getInstance(activity)
                .getCriteriaForFieldSpec(field.getFieldSpecId());
		if (fConfig != null && TextUtils.isEmpty(fConfig.getValue())) {
            // the filter value comes from another field of the form
            String fieldSelector = fConfig.getReferenceFieldExpressionId();
            FormField2 fieldInSameInstance;
			if (field instanceof SectionViewField) {
				fieldInSameInstance = findFormField(fieldSelector,
						((SectionViewField) field).getSectionInstanceId());
			} else {
				fieldInSameInstance = findFormField(fieldSelector, null);
            }
            if (fieldInSameInstance != null) {
                fConfig.setValue(fieldInSameInstance.getRemoteValue());
            }
        }
        return fConfig;
    }

    // Loads specs and builds the field lists on a background thread, then builds the views on the
    // UI thread.
    class LoadFormTask extends AsyncTask<Void, Void, Void> {

        public LoadFormTask(Bundle savedInstanceState) {
        }

        @Override
        @SuppressLint("UseSparseArrays")
        protected Void doInBackground(Void... params) {

            // Both lists are only built when still null, so running the task again keeps the
            // existing field objects and their values.
            specFields = entityFieldStore.getAllBySpec(entitySpecId);

            if (cachedFormFields == null) {
                cachedFormFields = buildFormFields(specFields);
            }

            if (null == formFields) {
                formFields = buildFormFields(specFields);

            }
            return null;
        }

        /**
         * Runs on the UI thread after the fields exist, sets up the action bar and toolbar scroll
         * behaviour, and creates the form views for the first time.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActionBar actionBar = getSupportActionBar();
            AppUtils.configureActionBar(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar
                    .getLayoutParams();
            params.setScrollFlags(4);
            toolbar.setLayoutParams(params);

            buildForm(false);

        }

    }

}
