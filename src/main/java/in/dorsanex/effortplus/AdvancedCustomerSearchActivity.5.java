/*
 * Builds and refreshes the input widgets of a dynamic customer search form. For each kind of
 * field, an add method creates a widget, stores it on the FormField2 with setView and attaches it
 * to the layout. A matching update method later casts getView() back to that widget and sets its
 * text, selection, enabled state and colour from a display string (fieldHint). The add call must
 * therefore come before the update call for the same field, or the cast fails. Click handlers
 * record the field in activeField before opening a date picker, a time picker or
 * CustomersActivity, and the activity itself is passed as the dialogs' listener. Entity option
 * lists are cached in entityCache between refreshes.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ParseException;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdvancedCustomerSearchActivity extends BaseActivity implements b.o.a.a_2.a_3<Cursor>,
        View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {
    /**
     * Chooses between bold HTML labels and hints (true) and plain text (false) in createLabelView
     * and addTextField.
     */
    private boolean editMode;
    /**
     * The customer whose text fields isSearchEmpty inspects.
     */
    private Customer currentCustomer;
    private VisibilityCriteriaStore brandLookup;
    private CustomerRepository customerStore;
    private SettingsStore labelStore;
    /**
     * The field whose picker or chooser was opened most recently; every click handler sets it
     * before showing a dialog or starting an activity.
     */
    FormField2 activeField;
    private TaggedDatePickerDialog contextHelper;
    private TaggedTimePickerDialog dateFormatHelper;
    private EntityDao entityLookup;
    private FieldSpecDao customerQuery;
    private EmployeeDao employeeLookup;
    /**
     * Cached option holders for entity fields, keyed by the field selector, or by
     * "selector[instanceId]" for section fields; see updateEntityButton.
     */
    HashMap<String, StringListHolder> entityCache;
    /**
     * Together with autoRefreshOnEdit, decides whether addDatePickerButton registers this activity
     * as the button's focus listener.
     */
    boolean autoRefreshEnabled;
    boolean autoRefreshOnEdit;
    /**
     * One shared LayoutParams instance, passed to addView for every widget these methods create.
     */
    LinearLayout.LayoutParams fieldLayoutParams;
    /**
     * Written as the sub-view id of a date-time field the first time its buttons are built.
     */
    private Integer viewAction = 1;
    private ArrayList<FormField> formFieldList;
    private View anchorView, dividerView;
    private CustomerTypeDao customerTypeRepository;
    /**
     * spinnerSetupCount grows on every spinner refresh; dropdownSetupCount grows only when
     * defaultFilteringApproach is 1.
     */
    int spinnerSetupCount = 0, dropdownSetupCount = 0;
    /**
     * Gates the verbose log in updateEntityButton when a cached entity list is reused.
     */
    boolean debugLogging = true;
    Context appContext;

    /**
     * Adds a small-text label to the layout with margins read from dimension resources, gives it
     * the id label_for_view and returns it.
     */
    public TextView createLabelView(Context context, FormField2 formField, LinearLayout layout, boolean regCheck) {

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        ll.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        ll.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        ll.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

        TextView label = new TextView(context);
        label.setTextAppearance(context, android.R.style.TextAppearance_Small);

        if (formField.getComputed() != null) {
            formField.getComputed().booleanValue();
        }

        // In edit mode the label is parsed as HTML so that the surrounding b tags render it bold;
        // otherwise the text is set as is.
        if (editMode) {
            label.setText(Html.fromHtml("<b>" + formField.getLabel() + (regCheck ? (formField.getRequired() ? "" : "")
                    : "") + "</b>"));
        } else {
            label.setText(formField.getLabel() + (regCheck ? (formField.getRequired() ? "" : "") : ""));
        }
        label.setId(R.id.label_for_view);
        // The label takes the field's own colour, not the primary colour used for the buttons.
        label.setTextColor(formField.getColor());
        layout.addView(label, ll);
        return label;
    }

    /**
     * Fills the field's spinner with country names and selects the one matching fieldHint;
     * processingOption is not read here.
     */
    void updateCountrySpinner(FormField2 formField, int defaultFilteringApproach, String fieldHint,
                              int processingOption) {
        spinnerSetupCount = spinnerSetupCount + 1;
        if (defaultFilteringApproach == 1) {
            dropdownSetupCount = dropdownSetupCount + 1;
        }
        Spinner spinner = (Spinner) formField.getView();
        // A prompt is inserted at index 0, so every country moves up one position; with
        // ["India","Nepal"] the adapter shows the prompt at 0, India at 1 and Nepal at 2.
        List<String> countries = CountryDao.getInstance(appContext).getCountryNames();
        countries.add(0, "Pick a country");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Whether to select the prompt depends on the remote value, but the item to select is
        // looked up by fieldHint.
        if (TextUtils.isEmpty(formField.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            int selection = AppUtils.indexOfValue(countries, fieldHint);
            spinner.setSelection(selection);
        }
        // Shared enabling rule, repeated in every update method: the widget is enabled only when
        // editable is null or nonzero, defaultFilteringApproach is not 2 and remoteField is null
        // or not 1. For example, editable 0, or approach 2, or remoteField 1 each disables it.
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            spinner.setEnabled(true);
        } else {
            spinner.setEnabled(false);
        }
        // getSelectedView() can be null before the spinner has laid out a row; the check avoids
        // casting or colouring a missing view.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(formField.getColor());
        }
    }

    /**
     * Returns true only when every Customer text property listed below is null or empty;
     * TextUtils.isEmpty treats both the same, and one non-empty property makes the result false.
     */
    public boolean isSearchEmpty() {
        return TextUtils.isEmpty(currentCustomer.getName()) && TextUtils.isEmpty(currentCustomer.getAddress())
                && TextUtils.isEmpty(currentCustomer.getCity()) && TextUtils.isEmpty(currentCustomer.getPhone())
                && TextUtils.isEmpty(currentCustomer.getEmail()) && TextUtils.isEmpty(currentCustomer.getState())
                && TextUtils.isEmpty(currentCustomer.getPostalCode()) && TextUtils.isEmpty(currentCustomer.getCountry())
                && TextUtils.isEmpty(currentCustomer.getArea()) && TextUtils.isEmpty(currentCustomer.getLandmark())
                && TextUtils.isEmpty(currentCustomer.getNotes()) && TextUtils.isEmpty(currentCustomer.getGstNumber())
                && TextUtils.isEmpty(currentCustomer.getPanNumber())
                && TextUtils.isEmpty(currentCustomer.getContactPerson())
                && TextUtils.isEmpty(currentCustomer.getWebsite()) && TextUtils.isEmpty(currentCustomer.getCategory())
                && TextUtils.isEmpty(currentCustomer.getRegion()) && TextUtils.isEmpty(currentCustomer.getBrand())
                && TextUtils.isEmpty(currentCustomer.getZone()) && TextUtils.isEmpty(currentCustomer.getCode())
                && TextUtils.isEmpty(currentCustomer.getTerritory())
                && TextUtils.isEmpty(currentCustomer.getCode());
    }

    /**
     * Sets the customer picker's text and enabled state. When exactly one customer passes the
     * field's cached type filter, that customer is chosen automatically.
     */
    void updateCustomerButton(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        Button button = (Button) formField.getView();
        FormFieldCondition fifld = loadCachedValue(formField);
        List<Long> customers;
        // The cached condition's value is parsed as an int type filter, so a non-numeric value
        // makes Integer.parseInt throw; without a value, the lookup uses 0 and 0.
        if (fifld != null && !TextUtils.isEmpty(fifld.getValue())) {
            customers = customerStore.getFilteredCustomerIds(Integer.parseInt(fifld.getValue()), fifld.getCondition());
        } else {
            customers = customerStore.getFilteredCustomerIds(0, 0);
        }
        boolean dependent = formField instanceof SectionViewField;
        // With a single match, for example ids [42], the customer is marked in use, the local
        // value becomes "42" and fieldHint is recomputed from it by formatValue.
        if (customers != null && customers.size() == 1) {
            Long customerId = customers.get(0);
            customerStore.setInUse(customerId, true);
            formField.setLocalValue(customers.get(0) + "");
            fieldHint = formatValue(formField);
        }
        if (TextUtils.isEmpty(fieldHint)) {
            // The placeholder uses the configured singular customer label, lowercased, with
            // "Customer" as the fallback.
            button.setText("Pick a " + labelStore.getHtmlString("label_customer_singular", "Customer").toLowerCase());
        } else {
            button.setText(fieldHint);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(getPrimaryColor());
    }

    /**
     * True only when the field has a selector, is editable and visible, is not hidden from the
     * client (null counts as visible), passes both visibility and enabling criteria, is not
     * computed and already has a view.
     */
    boolean isRenderable(FormField2 formField) {
        if (formField.getSelector() != null && formField.getEditable() != 0 && formField.getVisible() != 0
                && (formField.getVisibleForClient() == null || (formField.getVisibleForClient() != null && formField.getVisibleForClient()))
                && formField.isItVisibleByCriteria()
                && formField.isItEnabledByCriteria()
                && !formField.getComputed()
                && formField.getView() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flow as updateCountrySpinner, but the options are customer type names.
     */
    void updateDropdown(FormField2 formField, int defaultFilteringApproach, String fieldHint, int processingOption) {
        spinnerSetupCount = spinnerSetupCount + 1;
        if (defaultFilteringApproach == 1) {
            dropdownSetupCount = dropdownSetupCount + 1;
        }
        Spinner spinner = (Spinner) formField.getView();
        List<String> list = customerTypeRepository.getNames();
        // An empty name list is replaced by a new one-item list holding "No customer types".
        // Otherwise a prompt is inserted at 0, so ["Retail","Wholesale"] becomes prompt, Retail,
        // Wholesale.
        if (!list.isEmpty()) {
            list.add(0, "Pick customer type");
        } else {
            list = new ArrayList<String>();
            list.add(0, "No customer types");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(formField.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            int selection = AppUtils.indexOfValue(list, fieldHint);
            spinner.setSelection(selection);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            spinner.setEnabled(true);
        } else {
            spinner.setEnabled(false);
        }
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(formField.getColor());
        }
    }

    /**
     * Creates an empty spinner; its items are filled in later by updateCountrySpinner. The view is
     * stored on the field before the spinner listener is attached.
     */
    void addCountrySpinnerField(FormField2 formField, LinearLayout layout) {
        Spinner option = new Spinner(this);
        layout.addView(option, fieldLayoutParams);
        formField.setView(option);
        setSpinnerListener(option, formField);
        AppUtils.attachToLayout(layout, option, appContext);
    }

    /**
     * Shows fieldHint, or the pick_date string when fieldHint is empty, then applies the shared
     * enabling rule and text colours.
     */
    void updateDateButton(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        Button button = (Button) formField.getView();
        if (TextUtils.isEmpty(fieldHint)) {
            button.setText(R.string.pick_date);
        } else {
            button.setText(fieldHint);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        applyTextColors(formField);
    }

    /**
     * Adds a customer picker button. A click opens CustomersActivity in "pick" mode with request
     * code 1.
     */
    void addCustomerPickButton(final FormField2 formField, LinearLayout layout) {
        Button option = new Button(this);
        // setAllCaps exists only from API 14, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            option.setAllCaps(true);
        }
        // A background resource of 0 removes the button background, so the button looks like link
        // text.
        option.setBackgroundResource(0);
        option.setTextColor(getPrimaryColor());
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = formField;
                resetAndRefresh(formField);
                FormFieldCondition fffld = loadCachedValue(formField);
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, CustomersActivity.class);
                intent.setAction("pick");
                // The type filter and condition extras are sent only when the cached condition has
                // a non-empty value; otherwise the chooser gets no filter.
                if (fffld != null && !TextUtils.isEmpty(fffld.getValue())) {
                    intent.putExtra("typeFilter", fffld.getValue());
                    intent.putExtra("condition", fffld.getCondition());
                }
                startActivityForResult(intent, 1);
            }
        });
        layout.addView(option, fieldLayoutParams);
        formField.setView(option);
        AppUtils.attachToLayout(layout, option, appContext);
    }

    /**
     * Expects the LinearLayout built by addDateTimeButtons and finds both buttons by the ids
     * assigned there. It parses fieldHint once and shows its date and time parts in the app's date
     * and time formats.
     */
    void updateDateTimeText(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        LinearLayout option = (LinearLayout) formField.getView();
        Button pickDateButton = (Button) option.findViewById(R.id.pick_date_button);
        Button pickTimeButton = (Button) option.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(fieldHint)) {
            pickDateButton.setText(getString(R.string.pick_date_text));
            pickTimeButton.setText(getString(R.string.pick_time_text));
        } else {
            Date remoteValue = DateUtils2.parseDate(fieldHint);
            SimpleDateFormat dateFormat = AppUtils.createDateFormat(getApplicationContext());
            SimpleDateFormat timeFormat = AppUtils.createTimeFormat(getApplicationContext());
            pickDateButton.setText(dateFormat.format(remoteValue));
            pickTimeButton.setText(timeFormat.format(remoteValue));
        }
    }

    /**
     * Generic spinner creation, the same as addCountrySpinnerField; updateDropdown later supplies
     * the customer type items.
     */
    void addSpinnerField(FormField2 formField, LinearLayout layout) {
        Spinner option = new Spinner(this);
        layout.addView(option, fieldLayoutParams);
        formField.setView(option);
        setSpinnerListener(option, formField);
        AppUtils.attachToLayout(layout, option, appContext);
    }

    /**
     * A null computed flag counts as false. Computed fields stay disabled whatever the other
     * enabling conditions say.
     */
    void updateTextField(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        boolean fieldComputed = (formField.getComputed() != null) ? formField.getComputed() : false;
        EditText option = (EditText) formField.getView();
        // fieldHint becomes the editable text itself, not a hint.
        option.setText(fieldHint);
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && !fieldComputed
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            option.setEnabled(true);
        } else {
            option.setEnabled(false);
        }
        option.setTextColor(formField.getColor());
    }

    /**
     * Adds a date button whose click opens a date picker, with this activity as its date listener.
     */
    void addDatePickerButton(final FormField2 formField, LinearLayout layout) {
        Button option = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            option.setAllCaps(true);
        }
        option.setBackgroundResource(0);
        option.setTextColor(getPrimaryColor());
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = formField;
                resetAndRefresh(formField);
                // The calendar starts at now and is replaced by the parsed remote value when there
                // is one, so an empty field opens on today.
                Calendar cal = Calendar.getInstance();
                if (!TextUtils.isEmpty(formField.getRemoteValue())) {
                    cal.setTime(AppUtils.parseDate(formField.getRemoteValue()));
                }
                contextHelper = new TaggedDatePickerDialog(0, AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this,
                        cal);
                contextHelper.show();
            }
        });
        // The focus listener is attached only when other fields' filtering depends on this one
        // (and autoRefreshOnEdit is on), or their visibility does (and autoRefreshEnabled is on).
        if ((autoRefreshOnEdit && formField.isFilteringOfOtherFieldsDependsOnThis())
                || (autoRefreshEnabled && formField.isVisibilityOfOtherFieldsDependsOnThis())) {
            option.setOnFocusChangeListener(this);
        }
        layout.addView(option, fieldLayoutParams);
        formField.setView(option);
        AppUtils.attachToLayout(layout, option, appContext);
    }

    /**
     * Shows fieldHint, or a lowercased "Pick a" employee label, then applies the shared enabling
     * rule and text colours.
     */
    void updateEmployeeButton(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        Button empButton = (Button) formField.getView();
        employeeLookup.getUnderEmpIds();
        if (TextUtils.isEmpty(fieldHint)) {
            empButton.setText("Pick a " + labelStore.getHtmlString("label_employee_singular", "Employee").toLowerCase());
        } else {
            empButton.setText(fieldHint);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            empButton.setEnabled(true);
        } else {
            empButton.setEnabled(false);
        }
        applyTextColors(formField);
    }

    /**
     * Builds a date button and a time button side by side with weighted widths. The field's view
     * is their horizontal container, which is what updateDateTimeText expects.
     */
    void addDateTimeButtons(final FormField2 fld, LinearLayout layout) {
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
        // These ids let updateDateTimeText find the buttons inside the container later.
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeField = fld;
                resetAndRefresh(fld);
                Calendar cal = Calendar.getInstance();

                if (!TextUtils.isEmpty(fld.getRemoteValue())) {
                    // If the remote value cannot be parsed as android.net.ParseException, the date
                    // picker falls back to the current date.
                    try {
                        cal.setTime(DateUtils2.parseDate(fld.getRemoteValue()));
                    } catch (ParseException e) {
                        cal.setTime(new Date());
                    }
                }
                contextHelper = new TaggedDatePickerDialog(0, AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this,
                        cal);
                contextHelper.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeField = fld;
                resetAndRefresh(fld);
                Calendar cal = Calendar.getInstance();
                // The time picker starts at getCurrentTime() unless a remote value is present, in
                // which case the parsed value is used.
                cal.setTime(getCurrentTime());
                if (!TextUtils.isEmpty(fld.getRemoteValue())) {
                    cal.setTime(DateUtils2.parseDate(fld.getRemoteValue()));
                }
                dateFormatHelper = new TaggedTimePickerDialog(0, AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this,
                        cal);
                dateFormatHelper.show();
            }
        });
        LinearLayout dateTimeButtonLayout = new LinearLayout(this);
        dateTimeButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        dateTimeButtonLayout.addView(dateButton, createWeightedLayoutParams());
        dateTimeButtonLayout.addView(timeButton, createWeightedLayoutParams());
        layout.addView(dateTimeButtonLayout, fieldLayoutParams);
        // The sub-view is assigned only once, so rebuilding keeps the first time button and id.
        if (fld.getSubView() == null) {
            fld.setSubViewId(viewAction);
            fld.setSubView(timeButton);
        }
        fld.setView(dateTimeButtonLayout);
    }

    /**
     * Refreshes an entity picker. It clears the selection when the field is hidden by criteria;
     * otherwise it builds or reuses the cached option list and clears a selection that is no
     * longer in it.
     */
    void updateEntityButton(FormField2 formField, int defaultFilteringApproach, String fieldHint, int processingOption, int mode) {
        Button button = (Button) formField.getView();
        if (!formField.isItVisibleByCriteria()) {
            formField.setLocalValue(null);
            formField.setRemoteValue(null);
            fieldHint = "";
        } else {
            List<String> hints = new ArrayList<>();
            // Option 1 caches by selector alone. A cached holder is dropped when the current local
            // id falls outside all of its item bounds, and it is rebuilt when missing or when its
            // title differs (ignoring case) from the title built from the current lookup values.
            if (processingOption == 1) {
                String titleExp = entityLookup.joinValues((ArrayList) loadLookupValues(formField, 1, null),
                        "", Long.parseLong(formField.getTypeExtra()));
                StringListHolder itemsHolder = entityCache.get(formField.getSelector());
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    if (itemsHolder != null) {
                        if (!AdvancedWorkSearchActivity.isWithinAnyBound(itemsHolder.getItems(), Long.parseLong(formField.getLocalValue()))) {
                            itemsHolder = null;
                        }
                    }
                }
                if ((itemsHolder == null) || itemsHolder != null && !(titleExp.equalsIgnoreCase(itemsHolder.getTitle()))) {
                    itemsHolder = entityLookup.buildHolder(titleExp, Long.parseLong(formField.getTypeExtra()));
                }
                // handleInput runs whether the holder was cached or rebuilt, and the result is
                // stored back under the same key.
                itemsHolder.handleInput(formField.getSelector());
                entityCache.put(formField.getSelector(), itemsHolder);
                hints = itemsHolder.getItems();
            } else if (processingOption == 2) {
                String key;
                if (formField.getLocalValue() == null && formField.getRemoteValue() == null) {
                    key = formField.getSelector() + "[" + -1 + "]";
                } else {
                    key = formField.getSelector() + "[" + ((SectionViewField) formField).getSectionInstanceId() + "]";
                }

                String titleExp = entityLookup.joinValues((ArrayList) loadLookupValues(formField, 2, mode),
                        "", Long.parseLong(formField.getTypeExtra()));

                StringListHolder itemsHolder = entityCache.get(key);
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    if (itemsHolder != null) {
                        boolean withinLimits = isWithinLimits(itemsHolder.getItems(), Long.parseLong(formField.getLocalValue()));
                        if (!withinLimits) {
                            itemsHolder = null;
                        }
                    }
                }
                // The same reuse rule as option 1, except that the bound check uses isWithinLimits
                // instead of isWithinAnyBound.
                if ((itemsHolder == null) || itemsHolder != null && !((titleExp).equalsIgnoreCase(itemsHolder.getTitle()))) {
                    itemsHolder = entityLookup.buildHolder(titleExp, Long.parseLong(formField.getTypeExtra()));
                } else {
                    if (debugLogging) {
                        Log.v("delay", "in entities fetching section not executing " + key);
                    }
                }
                itemsHolder.handleInput(key);
                entityCache.put(key, itemsHolder);
                hints = itemsHolder.getItems();
            }

            // The selection is cleared when the list is null or has more than one item and does
            // not contain the local value. A one-item list keeps it. Any other processingOption
            // leaves an empty list of size 0, which clears nothing.
            if ((hints == null || hints.size() > 1)
                    && AppUtils.findIndexOf(hints, formField.getLocalValue()) == -1) {
                formField.setLocalValue(null);
                formField.setRemoteValue(null);
                fieldHint = "";
            }
        }

        // An empty or cleared hint shows "Pick" plus the field label.
        if (TextUtils.isEmpty(fieldHint)) {
            button.setText("Pick " + formField.getLabel());
        } else {
            button.setText(fieldHint);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(formField.getColor());
    }

    /**
     * Adds an EditText inside a TextInputLayout. The field's view is the EditText itself, so
     * updateTextField can cast it directly.
     */
    void addTextField(final FormField2 formField, LinearLayout layout) {
        boolean fieldComputed = (formField.getComputed() != null) ? formField.getComputed() : false;
        TextInputLayout tiLayout = new TextInputLayout(this);
        EditText option = new EditText(this);
        // In edit mode the hint is bold HTML followed by the AppUtils hint text in parentheses
        // when that text is non-empty; for example, "Amount" with hint "max 10" becomes
        // "Amount(max 10)".
        if (editMode) {
            String min = AppUtils.getHintText(formField);
            min = TextUtils.isEmpty(min) ? "" : ("(" + min + ")");
            option.setHint(Html.fromHtml("<b>" + formField.getLabel() + (editMode ? (formField.getRequired() ? "" : "")
                    : "") + min + "</b>"));
        } else {
            option.setHint(formField.getLabel() + (editMode ? (formField.getRequired() ? "" : "") : ""));
        }
        // A computed field is disabled and its hint is replaced, overriding the label set just
        // above.
        if (fieldComputed) {
            option.setEnabled(false);
            option.setHint("Computed field");
        }
        int fieldType = formField.getType();
        // Maps the field type to a keyboard: 2 and 16 get signed decimals, 28 plain text, 8 email,
        // 9 phone, 10 URI; other types keep the EditText's default input type.
        switch (fieldType) {
            case 2:
            case 16: {
                // signed decimal number input
                option.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                // Only non-computed numeric fields get a watcher, so typing in them triggers
                // recalculation.
                if (!fieldComputed) {
                    TextChangeWatcher watcher = new TextChangeWatcher();
                    option.addTextChangedListener(watcher);
                }
                break;
            }
            case 28:
                option.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 8:
                option.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                option.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                option.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }
        tiLayout.addView(option, fieldLayoutParams);
        layout.addView(tiLayout, fieldLayoutParams);
        formField.setView(option);
        // The tag keeps the field reachable from the view, and this activity handles the view's
        // focus changes.
        option.setTag(formField);
        option.setOnFocusChangeListener(this);
        // The wrapper gets the same label_for_view id that createLabelView gives labels.
        tiLayout.setId(R.id.label_for_view);
        AppUtils.attachToLayout(layout, tiLayout, appContext);
        AppUtils.applyInputStyle(option, getApplicationContext());
        addEditorActionListener(option, formField);
    }

    /**
     * Shows fieldHint, or a lowercased "Pick a" form label, applies the shared enabling rule and
     * uses the field colour.
     */
    void updateFormButton(FormField2 formField, int defaultFilteringApproach, String fieldHint) {
        Button button = (Button) formField.getView();
        if (TextUtils.isEmpty(fieldHint)) {
            button.setText("Pick a " + labelStore.getHtmlString("label_form_singular", "Form").toLowerCase());
        } else {
            button.setText(fieldHint);
        }
        if ((formField.getEditable() == null || formField.getEditable() != 0)
                && defaultFilteringApproach != 2
                && (formField.getRemoteField() == null || formField.getRemoteField() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(formField.getColor());
    }

    /**
     * Recalculates form values with false on every text change unless ignoreFocusChanges is set;
     * the before and after callbacks do nothing.
     */
    class TextChangeWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            if (!ignoreFocusChanges) {
                recalculateFormValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }

}
